/*
 * Both methods pass their arguments unchanged to the inherited ProcessSingleStamp methods and add
 * no state, checks or handling of their own; an IOException from saving goes straight to the
 * caller.
 */
import java.io.IOException;

import org.opencv.core.Mat;

/**
 * The single-stamp path taken when auto detection finds exactly one stamp. It is the same work as
 * ProcessSingleStamp, under the names the autodetect classes and the Save dialog call.
 */
public class ProcessSingleFromAuto extends ProcessSingleStamp {

    public void processImageSingleAuto(Mat originalMat, String origFilename) {
        processImageSingleStamp(originalMat, origFilename);
    }

    public void saveImageSingleAuto(String filePath) throws IOException {
        saveImageSingleStamp(filePath);
    }
}
