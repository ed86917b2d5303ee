/*
 * Lets the user drag a rectangle over the main image view and crops the image to it. A
 * primary-button press arms a 250 ms timer, and only if that timer still stands when it fires does
 * a magenta box appear at the press point. Drags then resize the box from that anchor. A release
 * inside the view's bounds maps the box to image pixels, cuts that region from the current cropped
 * image (or the original if there is none), and stores it in the data model before reloading the
 * image. enableCroppingBoxes must be called with true before any of the mouse handlers are
 * attached.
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

@SuppressWarnings("static-access")
public class CroppingBoxes {
    private final dataModel dataModelInstance;
    private ImageView ivMainView;
    private ImageView ivMainViewRect;
    public Mat extractedMat;
    private ToggleButton tglbCrop;
    @FXML private Pane paneCroppingPane;
    @FXML private StackPane spMainView;

    private boolean enableCropping = false;
    public boolean isDrawing = false;
    /**
     * Press point in the coordinate space of the view's parent, kept fixed while a drag resizes
     * the box.
     */
    private double anchorX, anchorY;
    private Rectangle croppingBox;
    /**
     * Boxes that completed a crop; clearRectanglesFromPane removes exactly these from the pane.
     */
    private List<Rectangle> rectangles = new ArrayList<>();
    /**
     * Non-null only while a press is waiting out its 250 ms delay; handlers compare it by identity
     * to tell whether that press is still current.
     */
    private Timer timer;

    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    /**
     * Reads the data model and controls from the main controller, so that controller must already
     * exist when this object is built.
     */
    public CroppingBoxes() {

        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();

        ivMainView = mainControllerSingletonInstance.getMainControllerInstance().ivMainView;
        ivMainViewRect = mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRect;

        tglbCrop = mainControllerSingletonInstance.getMainControllerInstance().tglbCrop;
    }

    private void handleMousePressed(MouseEvent event) {
        if (enableCropping && event.getButton() == MouseButton.PRIMARY) {
            // The second press of a double-click cancels the start armed by the first and arms
            // nothing itself.
            if (event.getClickCount() == 2) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            } else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // Held in a local variable so the task can later check whether the field still
                // points at its own timer.
                Timer pendingTimer = new Timer();
                timer = pendingTimer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // java.util.Timer runs the task on its own thread, and runLater moves the
                        // check and the drawing onto the FX thread, where the mouse handlers also
                        // read and write these fields.
                        Platform.runLater(() -> {
                            // A release, a double-click or a newer press in the meantime has
                            // dropped this start.
                            if (timer == pendingTimer) {
                                // Uses the captured press event, so the box starts where the
                                // button went down, not where the mouse is 250 ms later.
                                startDrawingRectangle(event);
                                timer = null;
                            }
                            // Cancelling ends the timer's background thread whether the start ran
                            // or was dropped.
                            pendingTimer.cancel();
                        });
                    }
                }, 250);
            }
        }
    }

    private void startDrawingRectangle(MouseEvent event) {
        if (!isDrawing) {
            // Event coordinates are local to the view; adding the view's minimum x and y within
            // its parent gives the position used by the box and anchor.
            Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();
            double adjBoundsX = imageViewBounds.getMinX();
            double adjBoundsY = imageViewBounds.getMinY();
            double startX = event.getX() + adjBoundsX;
            double startY = event.getY() + adjBoundsY;

            // Check if the click is within the image view bounds
            if (imageViewBounds.contains(startX, startY)) {
                croppingBox = new Rectangle(startX, startY, 0, 0);
                croppingBox.setFill(Color.TRANSPARENT);
                croppingBox.setStroke(Color.FUCHSIA);
                croppingBox.setStrokeWidth(3);

                ((Pane) ivMainViewRect.getParent().getParent()).getChildren().add(croppingBox);
                isDrawing = true;
                anchorX = startX;
                anchorY = startY;
            }
        }
    }

    private void handleMouseDragged(MouseEvent event) {
        if (enableCropping && event.getButton() == MouseButton.PRIMARY && isDrawing && croppingBox != null) {
            Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();
            double currentX = event.getX() + imageViewBounds.getMinX();
            double currentY = event.getY() + imageViewBounds.getMinY();

            // Normalises the drag so width and height are never negative: anchor (100,50) dragged
            // to (60,80) gives x=60, y=50, width 40, height 30.
            double x = Math.min(anchorX, currentX);
            double y = Math.min(anchorY, currentY);
            double width = Math.abs(currentX - anchorX);
            double height = Math.abs(currentY - anchorY);

            croppingBox.setX(x);
            croppingBox.setY(y);
            croppingBox.setWidth(width);
            croppingBox.setHeight(height);
        }
    }

    private void handleMouseReleased(MouseEvent event) {
        if (enableCropping && event.getButton() == MouseButton.PRIMARY) {
            // A release before the 250 ms are up is a click: the pending start is dropped.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (isDrawing) {
                Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

                double releaseX = event.getX();
                double releaseY = event.getY();

                // Adjust releaseX and releaseY by adding the parent offsets
                double adjustedReleaseX = releaseX + imageViewBounds.getMinX();
                double adjustedReleaseY = releaseY + imageViewBounds.getMinY();

                // Check if the release is within the image view bounds
                if (imageViewBounds.contains(adjustedReleaseX, adjustedReleaseY)) {
                    rectangles.add(croppingBox);

                    // Subtracting the same offset returns the box to view-local coordinates before
                    // the main controller's truePoint turns its two corners into image points.
                    double x1 = croppingBox.getX() - imageViewBounds.getMinX();
                    double y1 = croppingBox.getY() - imageViewBounds.getMinY();
                    double x2 = x1 + croppingBox.getWidth();
                    double y2 = y1 + croppingBox.getHeight();

                    Point pt1 = mainControllerSingletonInstance.getMainControllerInstance().truePoint(x1, y1);
                    Point pt2 = mainControllerSingletonInstance.getMainControllerInstance().truePoint(x2, y2);

                    // Casts truncate, so corners (10.7,20.2) and (110.9,70.5) give
                    // Rect(10,20,100,50).
                    Rect roi = new Rect((int)pt1.x, (int)pt1.y, (int)(pt2.x - pt1.x), (int)(pt2.y - pt1.y));
                    Mat croppedMat;
                    // When a cropped image already exists the new region is cut from it, so
                    // successive crops narrow the previous result.
                    if(dataModelInstance.getDMMatCropped() == null) {
                        croppedMat = new Mat(dataModelInstance.getDMMatOriginal(), roi);
                    } else {
                        croppedMat = new Mat(dataModelInstance.getDMMatCropped(), roi);
                    }

                    // The ROI Mat is a view into its source's pixels; copying gives the stored
                    // crop its own data before the view is released.
                    Mat croppedOrigMat = new Mat(croppedMat.size(), croppedMat.type());
                    croppedMat.copyTo(croppedOrigMat);
                    croppedMat.release();
                    dataModelInstance.setDMMatCropped(croppedOrigMat);
                    dataModelInstance.setDMinitiallyMulti(false);
                    // The new box was just added to rectangles, so this removes it from the pane
                    // along with any earlier ones.
                    clearRectanglesFromPane();
                    dataModelInstance.setDMboolInitialLoad(true);
                    dataModelInstance.setDMcomingFromCrop(true);
                    ImageLoad imageLoad = new ImageLoad();
                    imageLoad.loadImage();
                    ExtractionBoxes extractionBoxes = new ExtractionBoxes();
                    extractionBoxes.clearRectanglesFromPane();
                } else {
                    ((Pane) ivMainViewRect.getParent().getParent()).getChildren().remove(croppingBox);
                }
                isDrawing = false;
                croppingBox = null;
            }
        }
    }

    /**
     * Attaching or removing all three handlers together keeps a drag from running without its
     * matching press and release.
     */
    public void enableCroppingBoxes(boolean enable) {
        enableCropping = enable;
        if(enable) {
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
     * Disabling also deselects the toggle so it cannot stay on while greyed out.
     */
    public void enableCroppingButton(boolean b) {
        if(b) {
            tglbCrop.setDisable(false);
        } else {
            tglbCrop.setSelected(false);
            tglbCrop.setDisable(true);
        }
    }

    public void clearRectanglesFromPane() {
        for(Rectangle rectangle : rectangles) {
            ((Pane) ivMainViewRect.getParent().getParent()).getChildren().remove(rectangle);
        }
        rectangles.clear();
    }
}
