/*
 * Lets the user drag rectangles over the main image view, turns each one into a region of interest
 * of the original or cropped OpenCV Mat, and hands those regions to yellow-box detection or to
 * saving. A left press starts a 250 ms timer; only if no release, double click or newer press
 * arrives first does the FX thread begin a yellow rectangle, which drags then resize and a release
 * either keeps in the shared rectangle list or drops. Coordinates go from the view's parent space,
 * through truePoint, into Mat pixels. All lists and Mats live in the data model taken from the
 * main controller, so that controller must exist before construction, and
 * enableExtractionBoxes(true) must be called before any mouse input is handled.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class ExtractionBoxes {
    // Class that controls the manually selected image crops from the user

    // Reference singletons
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    /**
     * Taken once in the constructor, so every list read or written here is the one shared with the
     * main controller.
     */
    private final dataModel dataModelInstance;

    // View objects
    private ImageView ivMainView;
    private ImageView ivMainViewRect;
    private ImageView ivMainViewRectBlue;
    public Mat extractedMat;

    private ToggleButton tglbManualModeAdd;

    @FXML
    private Pane paneCroppingPane;
    @FXML
    private StackPane spMainView;

    /**
     * Every mouse handler checks this flag as well as whether it is attached;
     * enableExtractionBoxes sets both.
     */
    private boolean enableExtraction = false;

    /**
     * True from the moment a rectangle is placed until the release; while true,
     * startDrawingRectangle will not begin a second rectangle.
     */
    public boolean isDrawing = false;
    /**
     * Fixed corner of the rectangle in parent coordinates; each drag rebuilds the rectangle from
     * this corner and the pointer.
     */
    private double anchorX, anchorY;
    private Rectangle extractionBox;
    /**
     * The pending start, if any; the timer task compares itself to this field to learn whether it
     * has been superseded.
     */
    private Timer timer;

    /**
     * Copies view references from the main controller's fields, so they reflect whatever that
     * controller holds at this moment.
     */
    public ExtractionBoxes() {
        this.dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        this.ivMainView = mainControllerSingletonInstance.getMainControllerInstance().ivMainView;
        this.ivMainViewRect = mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRect;
        this.ivMainViewRectBlue = mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRectBlue;
        this.tglbManualModeAdd = mainControllerSingletonInstance.getMainControllerInstance().tglbManualModeAdd;
        this.paneCroppingPane = mainControllerSingletonInstance.getMainControllerInstance().paneCroppingPane;
    }

    private void handleMousePressed(MouseEvent event) {
        if (enableExtraction && event.getButton() == MouseButton.PRIMARY) {
            // The second press of a double click cancels whatever start is still pending and
            // schedules nothing new.
            if (event.getClickCount() == 2) {
                // Cancel the rectangle drawing if double left-click
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                return;
            }

            // Reset the timer only on a single click, allowing the rectangle to begin drawing
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // Kept in a local so the task can compare identity with the field later; each
            // java.util.Timer runs its own background thread.
            Timer pendingTimer = new Timer();
            timer = pendingTimer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer thread, so the check and the scene change are
                    // moved to the FX thread, where the handlers also change the timer field.
                    Platform.runLater(() -> {
                        // A release, a double click or a newer press in the meantime has dropped
                        // this start.
                        if (timer == pendingTimer) {
                            startDrawingRectangle(event);
                            timer = null;
                        }
                        // Cancelled in both branches so the Timer's background thread always ends
                        // after this single run.
                        pendingTimer.cancel();
                    });
                }
            }, 250);  // Delay to distinguish between click and double-click
        }
    }

    /**
     * Uses the press event captured 250 ms earlier, so the corner is where the button went down,
     * not where the pointer is now. The event is local to the view; adding the view's min corner
     * in its parent gives parent coordinates, e.g. view at (40,20) and click at (10,5) gives
     * (50,25).
     */
    private void startDrawingRectangle(MouseEvent event) {
        if (!isDrawing) {
            // Get image bounds and calculate initial start point relative to the image
            Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

            double adjBoundsX = imageViewBounds.getMinX();
            double adjBoundsY = imageViewBounds.getMinY();
            double startX = event.getX() + adjBoundsX;
            double startY = event.getY() + adjBoundsY;

            // Check if the start point is within image bounds
            if (imageViewBounds.contains(startX, startY)) {
                // Create rectangle with adjusted starting coordinates
                extractionBox = new Rectangle(startX, startY, 0, 0);
                extractionBox.setFill(Color.TRANSPARENT);  // Make the rectangle transparent
                extractionBox.setStroke(Color.YELLOW);     // Set border color to yellow
                extractionBox.setStrokeWidth(3);           // Set border width to 3

                // Add rectangle to pane and enable drawing mode
                ((Pane) ivMainViewRect.getParent().getParent()).getChildren().add(extractionBox);
                isDrawing = true;
                anchorX = startX;
                anchorY = startY;
            }
            // If startX and startY are outside of image bounds, do not start drawing
        }
    }

    /**
     * Normalises the rectangle so width and height are never negative: anchor (50,25) and pointer
     * (30,60) give x=30, y=25, width 20, height 35.
     */
    private void handleMouseDragged(MouseEvent event) {
        if (enableExtraction && event.getButton() == MouseButton.PRIMARY && isDrawing && extractionBox != null) {
            // Get image bounds for constraint
            Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

            // Calculate adjusted current position
            double currentX = event.getX() + imageViewBounds.getMinX();
            double currentY = event.getY() + imageViewBounds.getMinY();

            // Calculate the bounding box coordinates
            double x = Math.min(anchorX, currentX);
            double y = Math.min(anchorY, currentY);
            double width = Math.abs(currentX - anchorX);
            double height = Math.abs(currentY - anchorY);

            // Update rectangle dimensions
            extractionBox.setX(x);
            extractionBox.setY(y);
            extractionBox.setWidth(width);
            extractionBox.setHeight(height);
            // Without this the rectangle could take the mouse events meant for the image view
            // underneath it.
            extractionBox.setMouseTransparent(true);
        }
    }

    private void handleMouseReleased(MouseEvent event) {
        // A release before the 250 ms are up is a click: the pending start is dropped.
        if (enableExtraction && event.getButton() == MouseButton.PRIMARY && timer != null) {
            timer.cancel();
            timer = null;
        }
        if (enableExtraction && event.getButton() == MouseButton.PRIMARY && isDrawing) {
            Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

            double releaseX = event.getX();
            double releaseY = event.getY();


            double adjustedReleaseX = releaseX + imageViewBounds.getMinX();
            double adjustedReleaseY = releaseY + imageViewBounds.getMinY();

            // Check if the release point is within the image bounds
            if (imageViewBounds.contains(adjustedReleaseX, adjustedReleaseY)) {
                // If within bounds, add rectangle to list and close out drawing
                dataModelInstance.getDMextractionRectangles().add(extractionBox);
                convertForSubImaging(dataModelInstance.getDMextractionRectangles().size() - 1);
                ProcessAutodetectSingleFile processAutodetectSingleFile = new ProcessAutodetectSingleFile();
                processAutodetectSingleFile.reorderLoop();
                mainControllerSingletonInstance.getMainControllerInstance().setDataModelValues();
            } else {
                // If out of bounds, remove the rectangle from the pane
                paneCroppingPane.getChildren().remove(extractionBox);
            }

            // Reset drawing state
            isDrawing = false;
            // Clearing the reference makes later drags do nothing until a new rectangle is
            // started.
            extractionBox = null;
        }
    }

    /**
     * Rebuilds all yellow-box results from scratch: empties the yellow image list and the four
     * dimension lists, creating them on first use, then reruns detection for each stored rectangle
     * in list order. The else branch expects the list to already hold at least four inner lists.
     */
    public void readdYellowAfterGreenRecalc() {
        // Clear old list
        dataModelInstance.getDMbboxImgYellow().clear();

        // Clear all previous rects
        if (dataModelInstance.getDMbboxDimensionsArrayY().isEmpty()) {
            List<Integer> firstList = new ArrayList<>();
            dataModelInstance.getDMbboxDimensionsArrayY().add(firstList);

            List<Integer> secondList = new ArrayList<>();
            dataModelInstance.getDMbboxDimensionsArrayY().add(secondList);

            List<Integer> thirdList = new ArrayList<>();
            dataModelInstance.getDMbboxDimensionsArrayY().add(thirdList);

            List<Integer> fourthList = new ArrayList<>();
            dataModelInstance.getDMbboxDimensionsArrayY().add(fourthList);
        } else {
            dataModelInstance.getDMbboxDimensionsArrayY().get(0).clear();
            dataModelInstance.getDMbboxDimensionsArrayY().get(1).clear();
            dataModelInstance.getDMbboxDimensionsArrayY().get(2).clear();
            dataModelInstance.getDMbboxDimensionsArrayY().get(3).clear();
        }

        // Find array dimensions
        for (int index = 0; index < dataModelInstance.getDMextractionRectangles().size(); index ++) {
            convertForSubImaging(index);
        }
    }

    /**
     * Subtracts the view's min corner to get view-local coordinates, maps both corners through
     * truePoint to Mat pixels, and truncates to ints. Example: rectangle at (50,25), 20 by 35,
     * view at (40,20) gives corners (10,5) and (30,40) before mapping.
     */
    public void convertForSubImaging(int rectIndex) {
        ProcessAutodetectYellowBoxes processAutodetectYellowBoxes = new ProcessAutodetectYellowBoxes();

        // Convert pane location to Mat row and col
        // Get image bounds for constraint
        Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

        Rectangle rect = dataModelInstance.getDMextractionRectangles().get(rectIndex);
        double x1 = rect.getX() - imageViewBounds.getMinX();
        double y1 = rect.getY() - imageViewBounds.getMinY();
        double x2 = x1 + rect.getWidth();
        double y2 = y1 + rect.getHeight();
        Point pt1 = mainControllerSingletonInstance.getMainControllerInstance().truePoint(x1, y1);
        Point pt2 = mainControllerSingletonInstance.getMainControllerInstance().truePoint(x2, y2);
        // Width and height come from the mapped corners, so a zero-size rectangle yields an empty
        // ROI.
        Rect roi = new Rect((int) pt1.x, (int) pt1.y, (int) (pt2.x - pt1.x), (int) (pt2.y - pt1.y));
        Mat extractedMat;
        // The cropped Mat is used whenever one exists, so ROI coordinates are taken to be in that
        // Mat's pixel space.
        if (dataModelInstance.getDMMatCropped() == null) {
            extractedMat = new Mat(dataModelInstance.getDMMatOriginal(), roi);
        } else {
            extractedMat = new Mat(dataModelInstance.getDMMatCropped(), roi);
        }
        // The ROI's top-left is passed with the sub-image so the detector receives its offset
        // within the full Mat.
        processAutodetectYellowBoxes.processImageAutoDetect(extractedMat, pt1.x, pt1.y);
    }

    /**
     * Records how many order entries existed before manual crops are appended, then adds one Mat
     * and one order number for each rectangle.
     */
    public void extractExtractionBoxes() {
        dataModelInstance.setDMpreExtractionBoxesFromImgOrder(dataModelInstance.getDMbboxOrder().size());

        // Append the extraction rectangle crops to the main data model lists
        // Get image bounds for constraint
        Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

        for (int i = 0; i < dataModelInstance.getDMextractionRectangles().size(); i++) {
            Rectangle rect = dataModelInstance.getDMextractionRectangles().get(i);
            double x1 = rect.getX() - imageViewBounds.getMinX();
            double y1 = rect.getY() - imageViewBounds.getMinY();
            double x2 = x1 + rect.getWidth();
            double y2 = y1 + rect.getHeight();
            Point pt1 = mainControllerSingletonInstance.getMainControllerInstance().truePoint(x1, y1);
            Point pt2 = mainControllerSingletonInstance.getMainControllerInstance().truePoint(x2, y2);
            Rect roi = new Rect((int) pt1.x, (int) pt1.y, (int) (pt2.x - pt1.x), (int) (pt2.y - pt1.y));
            Mat extractedMat;
            if (dataModelInstance.getDMMatCropped() == null) {
                // The OpenCV Mat(Mat, Rect) constructor makes a header onto the source pixels
                // rather than a copy.
                extractedMat = new Mat(dataModelInstance.getDMMatOriginal(), roi);
            } else {
                extractedMat = new Mat(dataModelInstance.getDMMatCropped(), roi);
            }
            dataModelInstance.getDMbboxImg().add(extractedMat);

            // Image Number
            int orderSize = dataModelInstance.getDMbboxOrder().size();
            // With fewer than two entries the new number is the current size; otherwise it is the
            // largest plus one. Empty gives 0, [0] gives 1, [3,1,2] gives 4.
            if (orderSize < 2) {
                dataModelInstance.getDMbboxOrder().add(orderSize);
            } else {
                int max = dataModelInstance.getDMbboxOrder().get(0);
                for (int orderIndex = 1; orderIndex < dataModelInstance.getDMbboxOrder().size(); orderIndex++) {
                    if (dataModelInstance.getDMbboxOrder().get(orderIndex) > max) {
                        max = dataModelInstance.getDMbboxOrder().get(orderIndex);
                    }
                }
                dataModelInstance.getDMbboxOrder().add(max + 1);
            }

        }
        // Set the clean extract flag to true
        dataModelInstance.setDMcleanExtract(true);
        dataModelInstance.setDMtoSubimage(false);
        ImageSave imageSave = new ImageSave();
        String[] fileComponents = FileChooserClass.FilePathComponents(dataModelInstance.getDMSelectedFile());
        String filepath = fileComponents[0];
        imageSave.saveMultiFromMain(filepath);
    }

    /**
     * Attaches or detaches the three handlers on ivMainViewRect; detaching leaves any pending
     * timer or half-drawn rectangle as it is.
     */
    public void enableExtractionBoxes(boolean enable) {
        enableExtraction = enable;

        if (enable) {
            ivMainViewRect.setOnMousePressed(this::handleMousePressed);
            ivMainViewRect.setOnMouseDragged(this::handleMouseDragged);
            ivMainViewRect.setOnMouseReleased(this::handleMouseReleased);
        } else {
            ivMainViewRect.setOnMousePressed(null);
            ivMainViewRect.setOnMouseDragged(null);
            ivMainViewRect.setOnMouseReleased(null);

        }
    }

    /**
     * Turning the mode off also deselects the toggle before disabling it, so it cannot stay
     * selected while unusable.
     */
    public void enableManualModeAdd(boolean enable) {
        if (enable) {
            tglbManualModeAdd.setDisable(false);
        } else {
            tglbManualModeAdd.setSelected(false);
            tglbManualModeAdd.setDisable(true);
        }
    }

    public void clearRectanglesFromPane() {
        // Removes every Rectangle child of paneCroppingPane, whichever list it belongs to.
        paneCroppingPane.getChildren().removeIf(node -> node instanceof Rectangle);

        // Remove extraction rectangles if present
        dataModelInstance.getDMextractionRectangles().clear();
        // Blanks the blue overlay image; the blue lists and Mat below are then emptied.
        mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRectBlue.setImage(null);

        // Remove blue rectangles (marking omitted areas), their points and their Mat
        if (!dataModelInstance.getDMblueRectangles().isEmpty()) {
            dataModelInstance.getDMblueRectangles().clear();
        }
        if (!dataModelInstance.getDMomitPointBlue().isEmpty()) {
            dataModelInstance.getDMomitPointBlue().clear();
        }
        if (!(dataModelInstance.getDMMatRectanglesBlue() == null)) {
            dataModelInstance.setDMMatRectanglesBlue(null);
        }


        // Finally resets the bbox lists, which does not touch the screen.
        clearRectanglesFromListsNotScreen();
    }

    /**
     * Restores the image and order lists from their pre-combine copies; when a copy is empty the
     * matching list is left unchanged.
     */
    public void clearRectanglesFromListsNotScreen() {
        // Restore the bbox image list from its pre-combine copy
        if (!dataModelInstance.getDMbboxImgPreCombine().isEmpty()) {
        dataModelInstance.getDMbboxImg().clear();
        dataModelInstance.getDMbboxImg().addAll(dataModelInstance.getDMbboxImgPreCombine());
        }

        // Reset the bbox order list
        if (!dataModelInstance.getDMbboxOrderPreCombine().isEmpty()) {
        dataModelInstance.getDMbboxOrder().clear();
        dataModelInstance.getDMbboxOrder().addAll(dataModelInstance.getDMbboxOrderPreCombine());
        }

    }
}
