/*
 * Runs one box through the inherited single-stamp path while it holds back the shared drop-loop
 * flag. It also stores the box index that the overridden rename reads.
 */
import org.opencv.core.Mat;

/**
 * Rotates, crops and saves one detected box of a multi-stamp image through ProcessSingleStamp,
 * under the name ImageSave.renameOutput gives box i. ImageSave forces DMddBypass on for each box.
 */
public class ProcessSingleFromMulti extends ProcessSingleStamp {

    private final dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();
    /**
     * renameOutputSingleStamp reads this, so it holds the last box passed to
     * processImageSingleFromMulti.
     */
    private int boxIndex;

    public void processImageSingleFromMulti(Mat subImageMat, String filePath, int i) {
        boxIndex = i;
        // ProcessSingleStamp shows the error and completion reports once the drop loop has
        // finished, so the flag is held back until the last box of the last file.
        boolean dropLoopFinished = dataModelInstance.getDMdropLoopFinished();
        // With three boxes the flag stays true only for i == 2, and only if it was already true;
        // boxes 0 and 1 see false.
        dataModelInstance.setDMdropLoopFinished(dropLoopFinished && i == dataModelInstance.getDMbboxImg().size() - 1);
        processImageSingleStamp(subImageMat, filePath);
        // The saved value is put back, so the caller sees the flag as it was.
        dataModelInstance.setDMdropLoopFinished(dropLoopFinished);
    }

    // Each box is numbered by its index within the image.
    @Override
    public String renameOutputSingleStamp(int fileCounter) {
        return new ImageSave().renameOutput(fileCounter, boxIndex);
    }
}
