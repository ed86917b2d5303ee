/*
 * Pushes up to three OpenCV images into the main view's three ImageViews and keeps the nearby
 * controls in step with whether an image is loaded. The constructor copies the data model, the
 * loaded-file label, the detection tab controller and two widgets from the main controller held by
 * the singleton. updateImageView encodes each Mat to an in-memory image file and decodes it as a
 * JavaFX Image on the FX thread. A null main Mat instead empties the views, clears the
 * bounding-box lists and the selected file, and sends the emptied order through the event bus.
 */
import java.io.ByteArrayInputStream;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class MainImageView {

    private final dataModel dataModelInstance;

    private final SharedContext sharedContext = SharedContext.getInstance();
    private final Label lblLoaded;
    private final tabDetectionController tabDetectionController;
    private VBox vbMainView;
    private Button btnLoad;
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    /**
     * Reads everything from the main controller held by the singleton, so that controller must
     * already be registered there when this runs.
     */
    public MainImageView(){

        this.dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        this.lblLoaded = mainControllerSingletonInstance.getMainControllerInstance().lblLoaded;
        this.tabDetectionController = mainControllerSingletonInstance.getMainControllerInstance().getTabDetectionController();
        this.vbMainView = mainControllerSingletonInstance.getMainControllerInstance().vbMainView;
        this.btnLoad = mainControllerSingletonInstance.getMainControllerInstance().btnLoad;

    }


    /**
     * Returns at once, and the work runs later on the FX thread through runLater, so callers may
     * be worker threads. The passed Mats must not be released or changed before that runnable has
     * run.
     */
    public void updateImageView(Mat ivMainMat, Mat ivMainMatRect, Mat ivMainMatRectBlue) {
        Platform.runLater(() -> {
            ImageView imageView = sharedContext.getImageView("mainView");
            ImageView imageViewRect = sharedContext.getImageView("mainViewRect");
            ImageView imageViewRectBlue = sharedContext.getImageView("mainViewRectBlue");

            try {
                CroppingBoxes croppingBoxes = new CroppingBoxes();
                ExtractionBoxes extractionBoxes = new ExtractionBoxes();

                // A null main Mat means there is no image: both overlay arguments are ignored and
                // the whole view is reset.
                if (ivMainMat != null) {

                    String[] filenameComponents = new String[0];
                    if (dataModelInstance.getDMSelectedFile() != null) {
                        filenameComponents = FileChooserClass.FilePathComponents(dataModelInstance.getDMSelectedFile());
                    }

                    MatOfByte byteMat = new MatOfByte();
                    // BMP keeps the pixels lossless. The overlays below use PNG, which can carry
                    // an alpha channel, so transparent parts of an overlay let the image
                    // underneath show through.
                    Imgcodecs.imencode(".bmp", ivMainMat, byteMat);
                    Image fixedImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
                    imageView.setPreserveRatio(true);
                    // With smoothing off, scaling uses the faster filter, so pixels stay sharp
                    // when the view is enlarged.
                    imageView.setSmooth(false);
                    imageView.setOpacity(1);
                    imageView.setBlendMode(BlendMode.SRC_OVER);
                    imageView.setImage(fixedImage);

                    // A null overlay clears its view, so boxes from an earlier image don't stay on
                    // top of a new one.
                    if (ivMainMatRect != null) {
                        MatOfByte byteMatRect = new MatOfByte();
                        Imgcodecs.imencode(".png", ivMainMatRect, byteMatRect);
                        Image fixedImageRect = new Image(new ByteArrayInputStream(byteMatRect.toArray()));
                        imageViewRect.setPreserveRatio(true);
                        imageViewRect.setSmooth(false);
                        imageViewRect.setOpacity(1);
                        imageViewRect.setBlendMode(BlendMode.SRC_OVER);
                        imageViewRect.setImage(fixedImageRect);
                    } else {
                        imageViewRect.setImage(null);
                    }

                    if (ivMainMatRectBlue != null) {
                        MatOfByte byteMatRectBlue = new MatOfByte();
                        Imgcodecs.imencode(".png", ivMainMatRectBlue, byteMatRectBlue);
                        Image fixedImageRectBlue = new Image(new ByteArrayInputStream(byteMatRectBlue.toArray()));
                        imageViewRectBlue.setPreserveRatio(true);
                        imageViewRectBlue.setSmooth(false);
                        imageViewRectBlue.setOpacity(1);
                        imageViewRectBlue.setBlendMode(BlendMode.SRC_OVER);
                        imageViewRectBlue.setImage(fixedImageRectBlue);
                    } else {
                        imageViewRectBlue.setImage(null);
                    }

                    if (dataModelInstance.getDMSelectedFile() != null) {
                        // filenameComponents is only filled when a file is selected, which is why
                        // the same check guards reading index 1 here.
                        lblLoaded.setText("Loaded:  " + filenameComponents[1]);
                    } else {
                        lblLoaded.setText("Loaded:  ");
                    }

                    // if a file exists in main ImageView, enable add/remove/cropping
                    croppingBoxes.enableCroppingButton(true);
                    extractionBoxes.enableManualModeAdd(true);
                    // Removes cropping rectangles drawn on the pane, so none carry over onto the
                    // newly shown image.
                    croppingBoxes.clearRectanglesFromPane();

                } else {
                    imageView.setImage(null);
                    imageViewRect.setImage(null);
                    imageViewRectBlue.setImage(null);
                    lblLoaded.setText("Loaded:  ");
                    // The boxes and their order are cleared before the event is built, so
                    // listeners receive the now empty order list.
                    dataModelInstance.getDMbboxImg().clear();
                    dataModelInstance.getDMbboxOrder().clear();
                    dataModelInstance.setDMSelectedFile(null);
                    dataModelInstance.setDMboolInitialLoad(false);
                    DataUpdateEventBBoxes dataUpdateEventBB = new DataUpdateEventBBoxes(Optional.of(dataModelInstance.getDMbboxOrder()));
                    EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, dataUpdateEventBB);
                    // Turns off the detection buttons, and below them the cropping and manual-add
                    // controls that the branch above enables when an image is shown.
                    tabDetectionController.disableButtonIndividual(true);
                    tabDetectionController.disableButtonExtract(true);
                    croppingBoxes.enableCroppingButton(false);
                    extractionBoxes.enableManualModeAdd(false);
                    croppingBoxes.enableCroppingBoxes(false);
                    croppingBoxes.clearRectanglesFromPane();
                }
            } catch (Exception e) {
                // The views may be left half updated: the cause is shown.
                e.printStackTrace();
            }
        });
    }

}
