/*
 * Crops one box and, on success, appends it and its output name to the model's parallel subimage
 * lists; on failure it records the box index and an e06 entry.
 */
import org.opencv.core.Mat;

/**
 * Rotates and crops one detected box as ProcessSingleStamp does, and keeps the result with its
 * output name for the subimage window instead of writing it.
 */
public class ProcessSingleFromSubimage extends ProcessSingleStamp {

    private final mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();
    private final dataModel dataModelInstance = mainControllerInstance.getDataModel();

    public void processImageSingleFromSubimage(Mat subImageMat, String filePath, int i) {
        // A null or empty Mat counts as a failed rotation or crop.
        Mat croppedMat = initialRotationCropSingleStamp(subImageMat);
        if (croppedMat != null && !croppedMat.empty()) {
            // Mat and path are appended together, so index k of both lists always names the same
            // subimage.
            dataModelInstance.getDMfinalSubimagesMat().add(croppedMat);
            dataModelInstance.getDMfinalSubimagesPath().add(new ImageSave().renameOutput(dataModelInstance.getDMfileCounter(), i));
        } else {
            // ImageSave drops the boxes listed here before the subimage window opens.
            dataModelInstance.getDMsubimagesWithErrorsList().add(i);
            // addErrorToLog adds the subimage suffix only when the model's subimage number is
            // above zero.
            mainControllerInstance.addErrorToLog("(e06: Unable to perform rotation/crop) – ", dataModelInstance.getDMsubimageNumber());
        }
    }
}
