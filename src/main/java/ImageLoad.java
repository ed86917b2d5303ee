/*
 * Reads the model's selected image file, decodes it with OpenCV into a Mat stored as the original,
 * and passes that Mat, or the model's cropped Mat when one is set, to one of three processing
 * classes chosen by model flags. The processing path name it records is what saveFileChooser later
 * uses to pick a saver. Each instance also listens for data update events and reloads when the
 * main view already shows an image. A failure anywhere in the load is logged to the main
 * controller as error e02.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageLoad {
    private dataModel dataModelInstance;
    private SharedContext sharedContext = SharedContext.getInstance();
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    /**
     * Registering happens during construction, so each new ImageLoad adds its own handler to the
     * event bus.
     */
    public ImageLoad() {
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance()
                .getDataModel();

        // Subscribe to DataUpdateEvent
        EventBus.addListener(DataUpdateEvent.DATA_UPDATE, this::handleDataUpdateEvent);
    }

    /**
     * Reloads only when the main view already shows an image; an update before any image is
     * displayed does nothing.
     */
    public void handleDataUpdateEvent(DataUpdateEvent event) {

        ImageView imageView = sharedContext.getImageView("mainView");
        Image img = imageView.getImage();
        if (img != null) {
            loadImage();
        }
    }


    public void loadImage() {

        // Without a selected file nothing is loaded and nothing is logged.
        File file = dataModelInstance.getDMSelectedFile();

        if (file != null) {
            try {
                // Get the path, extract filename
                Path path = file.toPath();
                String origFilename = path.getFileName().toString();

                byte[] bytes;
                // The whole file is read into memory and decoded from those bytes rather than from
                // a path.
                try (InputStream is = Files.newInputStream(path)) {
                    bytes = is.readAllBytes();
                }
                MatOfByte matOfByte = new MatOfByte(bytes);
                // IMREAD_COLOR asks OpenCV for a three-channel colour image.
                Mat mat = Imgcodecs.imdecode(matOfByte, Imgcodecs.IMREAD_COLOR);

                Mat originalMat = new Mat();

// Check the image type and convert if needed
                if (mat.type() != CvType.CV_8UC3) {
                    // Convert with a BGR to RGB channel swap
                    Imgproc.cvtColor(mat, originalMat, Imgproc.COLOR_BGR2RGB);
                } else {
                    // Clone the original image without conversion
                    originalMat = mat.clone();
                }


                // Stored before any processing, so the uncropped image stays in the model
                // whichever path runs.
                dataModelInstance.setDMMatOriginal(originalMat);

                // Objects.equals accepts a null toggle value, which simply fails this test;
                // single-stamp mode treats the whole image as one box numbered 0.
                if (Objects.equals(dataModelInstance.getDMddTgl(), "tglbDDSingle")) {
                    dataModelInstance.setDMbboxCount(1);
                    dataModelInstance.setDMsubimageNumber(0);
                    dataModelInstance.setDMprocessingPath("ProcessSingleStamp");

                    ProcessSingleStamp processSingleStamp = new ProcessSingleStamp();
                    // A cropped Mat held in the model is processed in place of the fresh decode;
                    // loads from the file chooser clear it first.
                    if (dataModelInstance.getDMMatCropped() == null) {
                        processSingleStamp.processImageSingleStamp(originalMat, origFilename);
                    } else {
                        processSingleStamp.processImageSingleStamp(dataModelInstance.getDMMatCropped(), origFilename);
                    }
                } else if ((dataModelInstance.getDMsingleFile()) && (!dataModelInstance.getDMddBypass())) {
                    dataModelInstance.setDMprocessingPath("ProcessAutodetectSingleFile");
                    dataModelInstance.setDMsubimageNumber(0);

                    ProcessAutodetectSingleFile processAutodetectSingleFile = new ProcessAutodetectSingleFile();
                    if (dataModelInstance.getDMMatCropped() == null) {
                        processAutodetectSingleFile.processImageAutoDetectSingleFile(originalMat, origFilename);
                    } else {
                        processAutodetectSingleFile.processImageAutoDetectSingleFile(dataModelInstance.getDMMatCropped(), origFilename);
                    }
                } else {
                    dataModelInstance.setDMprocessingPath("ProcessAutodetect");
                    ProcessAutodetect processAutodetect = new ProcessAutodetect();
                    if (dataModelInstance.getDMMatCropped() == null) {
                        processAutodetect.processImageAutoDetect(originalMat, origFilename);
                    } else {
                        processAutodetect.processImageAutoDetect(dataModelInstance.getDMMatCropped(), origFilename);
                    }
                }
            } catch (Exception e) {
                // Any exception from reading, decoding or processing ends here; the entry carries
                // whatever subimage number the model holds at that moment.
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e02: Unable to load image) \u2013 ", dataModelInstance.getDMsubimageNumber());
            }
        }
    }
}
