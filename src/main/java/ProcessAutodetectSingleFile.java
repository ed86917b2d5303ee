/*
 * Finds object regions in one image on a background thread and stores them as bounding boxes in
 * the shared data model. processImageAutoDetectSingleFile decides whether the background is dark
 * or light from the mean pixel value and the background toggle. It then thresholds a blurred
 * grayscale copy, turns contours into boxes and drops nested ones, keeping boxes within the size
 * limits that no omit point touches. Kept boxes are drawn onto transparent overlays, and their
 * crops and dimensions are stored. A lone box in automatic mode goes to ProcessSingleFromAuto;
 * otherwise stored yellow boxes are redrawn and reorderLoopGreenOnly then reorderLoop set a
 * reading order, which setDataModelValues publishes through an event.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Each run's results live in the shared data model, not in this object; the only thing kept
 * between calls is the launched thread, in a static field.
 */
public class ProcessAutodetectSingleFile {

    /**
     * Shared data model: source of thresholds, tolerances, toggles and omit points, and target of
     * every box list written here.
     */
    private dataModel dataModelInstance;
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    /**
     * Overlay views taken from the controller at construction.
     */
    private ImageView ivMainViewRect, ivMainViewRectBlue;
    /**
     * Static, so it refers to the thread started by the latest call on any instance, which
     * getBackgroundThread5 returns.
     */
    private static Thread backgroundThread5;
    
    public File file;
        
    /**
     * The main controller must already exist, since the data model and overlay views are read from
     * it here.
     */
    public ProcessAutodetectSingleFile() {
        
        this.dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        this.ivMainViewRect = mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRect;
        this.ivMainViewRectBlue = mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRectBlue;

    }    
        
    /**
     * Returns as soon as the task is started; results appear later in the data model and UI. The
     * task reads the caller's Mat and, in the single-box case, passes it on to
     * ProcessSingleFromAuto, so the Mat must stay valid until the task ends.
     */
    public void processImageAutoDetectSingleFile(Mat originalMat, String origFilename) {     
        
        // The task reports progress in tenths, which drives the main progress bar once it is bound
        // below.
        Task task = new Task<Void>() {    
            @Override protected Void call() throws Exception {
                
                try {
                   // The recalculating label is shown for reruns and after a crop, but not for a
                   // first load.
                   if (!dataModelInstance.getDMboolInitialLoad() || dataModelInstance.getDMcomingFromCrop() ) {
                       mainControllerSingletonInstance.getMainControllerInstance().setVisibilityRecalculating(true);
                   }
                    // Working on a clone keeps the blur and conversions below from altering the
                    // caller's Mat.
                    Mat autodetectMat = originalMat.clone();

                    // Fully transparent four-channel overlay the same size as the image; green or
                    // red boxes are drawn onto it.
                    Mat transparentRectangleMat = new Mat(originalMat.rows(), originalMat.cols(), CvType.CV_8UC4, new Scalar(0d, 0d, 0d, 0d));
                    // Separate overlay for the stored yellow or red boxes, so the two sets are
                    // kept apart until the view combines them.
                    Mat transparentRectangleMatBlue = new Mat(originalMat.rows(), originalMat.cols(), CvType.CV_8UC4, new Scalar(0d, 0d, 0d, 0d));
                    updateProgress(1,10);
                    // The pre-combine lists are emptied for this run; the multi-box branch and
                    // reorderLoopGreenOnly refill them.
                    dataModelInstance.getDMbboxOrderPreCombine().clear();
                    dataModelInstance.getDMbboxImgPreCombine().clear();

                    //Background Start----------------------------------------------------------------------------------
                    double avgBGColor = 50d;
                    // The divisor counts every pixel, including any skipped below for having fewer
                    // than three channels.
                    int totalPixels = originalMat.rows() * originalMat.cols();
                    double totalBlue = 0;
                    double totalGreen = 0;
                    double totalRed = 0;
    
                    // Sums each of the first three channels over every pixel, reading one pixel at
                    // a time with Mat.get.
                    for (int row = 0; row < originalMat.rows(); row++) {
                        for (int col = 0; col < originalMat.cols(); col++) {
                            double[] pixel = originalMat.get(row, col);
                            if (pixel != null && pixel.length >= 3) {
                                totalBlue += pixel[0];
                                totalGreen += pixel[1];
                                totalRed += pixel[2];
                            }
                        }
                    }
    
                    double avgBlue = totalBlue / totalPixels;
                    double avgGreen = totalGreen / totalPixels;
                    double avgRed = totalRed / totalPixels;
                    // Mean of the three channel means, on the 0 to 255 scale; for example, channel
                    // means of 40, 60 and 80 give 60, which counts as dark under Auto.
                    avgBGColor = (avgBlue + avgGreen + avgRed) / 3.0;
    
                    // Only the ending of the toggle is tested, for Auto or Black.
                    String tgl = dataModelInstance.getDMbgTgl();
    
                    Scalar bgScalarBin;
    
                    // && binds tighter than ||, so this reads (mean at most 175 and Auto) or
                    // Black. Black forces the dark case at any mean, while Auto with a mean of 200
                    // falls to the light case. The same test recurs below to choose the threshold
                    // mode, colors and offsets.
                    if (avgBGColor <= 175 && tgl.endsWith("Auto") || tgl.endsWith("Black")) {
                      bgScalarBin = new Scalar(0d);
                    } 
                    else {
                      bgScalarBin = new Scalar(255d);
                    }
                    //Background End----------------------------------------------------------------------------------
    
                    double binaryImageThreshold = Double.parseDouble(dataModelInstance.getDMdThreshold());
                    
                    // A median blur with an 11-pixel aperture evens out fine texture before
                    // thresholding, so small specks are less likely to become contours.
                    Imgproc.medianBlur(autodetectMat, autodetectMat, 11);
                    updateProgress(2,10);

                    // Single-channel 8-bit mask the size of the image, which the threshold below
                    // writes into.
                    Mat binaryMat = new Mat();
                    binaryMat.create(new Size(autodetectMat.cols(), autodetectMat.rows()), CvType.CV_8UC1);
                                  // Fill all pixels with the background value
                    binaryMat.setTo(bgScalarBin);
                    updateProgress(3,10);

                    Mat grayMat = new Mat();
                    Imgproc.cvtColor(autodetectMat, grayMat, Imgproc.COLOR_BGR2GRAY);
                    // The blurred clone is released once the grayscale copy exists, since nothing
                    // after this reads it.
                    autodetectMat.release();
                    updateProgress(4,10);
                    if (avgBGColor <= 175 && tgl.endsWith("Auto") || tgl.endsWith("Black")) {
                        // On a dark background, pixels above the threshold become 255 and the rest
                        // become 0, so bright objects form the foreground. On a light background,
                        // BINARY_INV zeroes pixels above the threshold and sets the darker ones,
                        // black included, to 255 for findContours.
                        Imgproc.threshold(grayMat, binaryMat, binaryImageThreshold, 255, Imgproc.THRESH_BINARY);
                    } else {
                        Imgproc.threshold(grayMat, binaryMat, binaryImageThreshold, 255, Imgproc.THRESH_BINARY_INV);
                    }
                    grayMat.release();
                    updateProgress(5,10);
    
                    List<MatOfPoint> contours = new ArrayList<>();
                    // RETR_LIST returns every contour, inner ones included, with no hierarchy;
                    // boxes that lie inside other boxes are removed by the nested-box filter
                    // below. The fresh Mat receives the hierarchy output.
                    Imgproc.findContours(binaryMat, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
                    binaryMat.release();
                    updateProgress(6,10);
    
                    // Heights and widths of the kept boxes, used on first load in the multi-box
                    // branch.
                    List<Integer> bboxes2h = new ArrayList<>();
                    List<Integer> bboxes2w = new ArrayList<>();
                    
                    // One output Mat reused for every contour's simplified polygon.
                    MatOfPoint2f approxCurve = new MatOfPoint2f();
    
                    dataModelInstance.getDMbboxImg().clear();
                    dataModelInstance.getDMbboxOrder().clear();

                    // Tolerance scales each box around a reference point, and 1.0 leaves boxes as
                    // found. Min and max bound the raw width and height. A non-numeric setting
                    // here or above throws NumberFormatException, which the catch logs.
                    double dblMultiTolerance = Double.parseDouble(dataModelInstance.getDMdTol());
                    double dblMinSize = Double.parseDouble(dataModelInstance.getDMdMin());
                    double dblMaxSize = Double.parseDouble(dataModelInstance.getDMdMax());

                    // Indices into arrRect1 of the boxes to drop, each held once.
                    ArrayList<Integer> arrBad = new ArrayList<>();

                    ArrayList<Rect> arrRect1 = new ArrayList<>();
                    // Counts the boxes that are drawn and stored; this count chooses between the
                    // single-box and multi-box branches.
                    int j = 0;

                    // One bounding box per contour, in contour order.
                    for (int i = 0; i < contours.size(); i++) {

                        MatOfPoint2f contour2f = new MatOfPoint2f(contours.get(i).toArray());
                        // The simplification tolerance is 2% of the closed perimeter, so a contour
                        // with a perimeter of 400 is simplified within 8 pixels.
                        double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;
                        Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);
                        MatOfPoint points = new MatOfPoint(approxCurve.toArray());

                        // boundingRect gives the smallest upright integer box around the
                        // simplified polygon.
                        Rect rect = Imgproc.boundingRect(points);
                        contour2f.release();
                        points.release();

                        arrRect1.add(rect);
                    }
                    
                    approxCurve.release();
                    updateProgress(7,10);

                    // The green dimensions are four parallel lists (top, left, height and width),
                    // all indexed by box. They are created on first use and emptied on later runs,
                    // so the outer list keeps its four slots.
                    if (dataModelInstance.getDMbboxDimensionsArrayG().isEmpty() ) {

                        List<Integer> dimTop = new ArrayList<>();
                        dataModelInstance.getDMbboxDimensionsArrayG().add(dimTop);
                        
                        List<Integer> dimLeft = new ArrayList<>();
                        dataModelInstance.getDMbboxDimensionsArrayG().add(dimLeft);
                        
                        List<Integer> dimHeight = new ArrayList<>();
                        dataModelInstance.getDMbboxDimensionsArrayG().add(dimHeight);
                        
                        List<Integer> dimWidth = new ArrayList<>();
                        dataModelInstance.getDMbboxDimensionsArrayG().add(dimWidth);
                    
                    }                
                    else {

                        dataModelInstance.getDMbboxDimensionsArrayG().get(0).clear();
                        dataModelInstance.getDMbboxDimensionsArrayG().get(1).clear();
                        dataModelInstance.getDMbboxDimensionsArrayG().get(2).clear();
                        dataModelInstance.getDMbboxDimensionsArrayG().get(3).clear();

                    }

                    // The copy has the same indices, so d and e both index arrRect1.
                    ArrayList<Rect> arrRect2 = new ArrayList<>(arrRect1);

                    // Every ordered pair is checked, including each box against itself; the strict
                    // comparisons below never match a box with itself.
                    for (int d = 0; d < arrRect1.size(); d++) {

                        Rect rect1 = arrRect1.get(d);

                        for (int e = 0; e < arrRect2.size(); e++) {

                            Rect rect2 = arrRect2.get(e);

                            // Half of the extra size goes on each side, keeping the center. With
                            // tolerance 1.2, a box at x 100 with width 50 gets an adjust of 0.1,
                            // so its expanded span runs from 95 to 155.
                            double dblAdjust = (dblMultiTolerance - 1) / 2;
                            
                            double r1w, r1h, r2w, r2h, r1x1, r1y1, r1x2, r1y2, r2x1, r2y1, r2x2, r2y2;
                            boolean iPres;

                            r1w = rect1.width * dblMultiTolerance;
                            r1h = rect1.height * dblMultiTolerance;
                            r2w = rect2.width * dblMultiTolerance;
                            r2h = rect2.height * dblMultiTolerance;

                            r1x1 = rect1.x - (rect1.width * dblAdjust);
                            r1y1 = rect1.y - (rect1.height * dblAdjust);
                            r1x2 = r1x1 + r1w;
                            r1y2 = r1y1 + r1h;

                            r2x1 = rect2.x - (rect2.width * dblAdjust);
                            r2y1 = rect2.y - (rect2.height * dblAdjust);
                            r2x2 = r2x1 + r2w;
                            r2y2 = r2y1 + r2h;              
                            
                                // Containment requires the outer expanded box to extend strictly
                                // beyond the inner one on all four sides.
                                if (r2x1 < r1x1 && r2y1 < r1y1 && r2x2 > r1x2 && r2y2 > r1y2) {

                                    // Normally the inner box (d) is discarded when another box
                                    // contains it. The outer box is dropped instead only when it
                                    // spans more than 95% of the image width and height.
                                    if (rect2.width > originalMat.width() * 0.95 && rect2.height > originalMat.height() * 0.95) {

                                        // Add the value only if it's not already present
                                        iPres = arrBad.contains(e);
                                        if (!iPres) {
                                            arrBad.add(e);
                                        }
                                    } 
                                    else {

                                        // In the usual case the inner box d is dropped.
                                        iPres = arrBad.contains(d);
                                        if (!iPres) {
                                            arrBad.add(d);
                                        }
                                    }
                                    
                                } 
                                else if (r1x1 < r2x1 && r1y1 < r2y1 && r1x2 > r2x2 && r1y2 > r2y2) {

                                    // Same as the case above with the roles swapped, so rect1 is
                                    // the outer box here.
                                    if (rect1.width > originalMat.width() * 0.95 && rect1.height > originalMat.height() * 0.95) {

                                        iPres = arrBad.contains(d);
                                        if (!iPres) {
                                            arrBad.add(d);
                                        }
                                    } 
                                    else {

                                        // The inner box e is dropped.
                                        iPres = arrBad.contains(e);
                                        if (!iPres) {
                                            arrBad.add(e);
                                        }
                                    }
                                }                                
                        }
                    }

                    // Removing from the highest index down keeps the lower indices valid while the
                    // list shrinks.
                    arrBad.sort(Collections.reverseOrder());

                    for (int f = 0; f < arrBad.size(); f++) {

                        int g = arrBad.get(f);
                        // g is a primitive int, so List.remove(int) deletes by position rather
                        // than searching for an equal Integer.
                        arrRect1.remove(g);

                    }
                    
                    double dblAdjust;

                    if (dataModelInstance.getDMautodetectedRectangles() != null) {
                        dataModelInstance.getDMautodetectedRectangles().clear();
                    }

                    for (int d = 0; d < arrRect1.size(); d++) {

                        Rect rect = arrRect1.get(d);

                        // The crop size is the box scaled by tolerance, and with the center below
                        // the crop is centered on the box in both background modes.
                        Size rectSize = new Size( rect.width * dblMultiTolerance, rect.height * dblMultiTolerance);

                        Point rectCenter = new Point(rect.x + rect.width / 2d, rect.y + rect.height / 2d);

                        // On a dark background the extra size is split evenly around the box; on a
                        // light one the box is shifted up and left by the full excess. With
                        // tolerance 1.2 and width 50, the left edge moves 5 pixels in the dark
                        // case and 10 in the light case, while the drawn width stays 60.
                        if (avgBGColor <= 175 && tgl.endsWith("Auto") || tgl.endsWith("Black")) {
                            dblAdjust = (dblMultiTolerance - 1) / 2;
                        } else {
                            dblAdjust = dblMultiTolerance - 1;
                        }

                        // The limits are strict and apply to the raw box before tolerance scaling,
                        // so a side equal to min or max is rejected.
                        if (rect.size().height > dblMinSize && rect.size().width > dblMinSize
                                                            && rect.size().height < dblMaxSize && rect.size().width < dblMaxSize) {

                            Mat originalSubImagesMat = new Mat();
                            // The crop is taken from the unblurred original, so stored sub-images
                            // keep full detail.
                            Imgproc.getRectSubPix(originalMat, rectSize, rectCenter, originalSubImagesMat);

                            Scalar boxScalar;

                            if (avgBGColor <= 175 && tgl.endsWith("Auto") || tgl.endsWith("Black")) {
                                //Green
                                boxScalar = new Scalar(0d, 255d, 0d, 255d);
                            }
                            else {
                                //Red
                                boxScalar = new Scalar(255d, 0d, 0d, 255d);
                            }
                            // A box that contains any omit point is neither drawn nor stored, and
                            // its crop is dropped.
                            boolean skipDrawing = false;

                            for (Point omitPoint : dataModelInstance.getDMomitPoint()) {
                                if (omitPointInsideRectangle(omitPoint, rect, dblAdjust, dblMultiTolerance)) {
                                    skipDrawing = true;
                                    break;
                                }
                            }

                            if (!skipDrawing) {    

                                // Draws the tolerance-expanded box with a 6-pixel line, covering
                                // the same area that omitPointInsideRectangle tests.
                                Imgproc.rectangle(
                                    transparentRectangleMat,
                                    new Point(rect.x - (rect.width * dblAdjust), rect.y - (rect.height * dblAdjust)),
                                    new Point( rect.x - (rect.width * dblAdjust) + rect.width * dblMultiTolerance, rect.y - (rect.height * dblAdjust) + rect.height * dblMultiTolerance),
                                    boxScalar,
                                    6);
                                
                                // The crop, rectangle and four dimensions are appended together,
                                // so index n in each list refers to the same box.
                                dataModelInstance.getDMbboxImg().add(originalSubImagesMat);
                                                
                                int y = rect.y;
                                int x = rect.x;
                                int h = rect.height;
                                int w = rect.width;
                                                
                                // The stored rectangle is the raw box, without tolerance.
                                Rectangle rectangle = new Rectangle(x, y, w, h);
                                dataModelInstance.getDMautodetectedRectangles().add(rectangle);
                                                
                                bboxes2h.add(h);
                                bboxes2w.add(w);

                                dataModelInstance.getDMbboxDimensionsArrayG().get(0).add(y);
                                dataModelInstance.getDMbboxDimensionsArrayG().get(1).add(x);
                                dataModelInstance.getDMbboxDimensionsArrayG().get(2).add(h);
                                dataModelInstance.getDMbboxDimensionsArrayG().get(3).add(w);
                                    
                                // j rises only for boxes that were drawn and stored.
                                j++;
                            }
                        }
                    }
                
                    // Exactly one kept box, with the automatic toggle on, in a session not yet
                    // marked as multi, goes to single-image processing. Any other count, zero
                    // included, takes the multi-box branch.
                    if (j == 1 && Objects.equals(dataModelInstance.getDMddTgl(), "tglbDDAuto") && dataModelInstance.getDMinitiallyMulti() == false) {
       
                        dataModelInstance.setDMbboxCount(j);  
                        dataModelInstance.setDMsubimageNumber(0);
                        dataModelInstance.setDMprocessingPath("ProcessSingleFromAuto");
 
                        ProcessSingleFromAuto processSingleFromAuto = new ProcessSingleFromAuto();
                        // Called synchronously on this background thread with the original image
                        // and filename.
                        processSingleFromAuto.processImageSingleAuto(originalMat, origFilename);

                        if (dataModelInstance.getDMboolInitialLoad() == true && dataModelInstance.getDMddBypass() == false) {
                            mainControllerSingletonInstance.getMainControllerInstance().tabSwitcher("tabProcessingTab");
                        }

                        // If the image is larger than the current maximum size, the size sliders
                        // are widened: max gets the longer side and min gets one less.
                        int maxDimension = Math.max(transparentRectangleMat.cols(), transparentRectangleMat.rows());

                        if (maxDimension > (int) Double.parseDouble(dataModelInstance.getDMdMax())) {
                            mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMin", maxDimension - 1);
                            mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", maxDimension);                    
                        }
                        updateProgress(10,10);

                        if (mainControllerSingletonInstance.getMainControllerInstance().lblRecalculating.isVisible()) {
                            mainControllerSingletonInstance.getMainControllerInstance().setVisibilityRecalculating(false);   
                        }
                        
                        Thread.sleep(1000);

                        setDataModelValues();
            
                        // Progress resets only after the one-second pause. The return below skips
                        // the closing steps at the end of call, which this branch has already
                        // performed.
                        Platform.runLater(() -> {
                            updateProgress(0,1);
                        });
                                      
                        return null;
                    }
                    else {
                        updateProgress(8,10);

                        // The pre-combine images receive this run's green crops; reorderLoop adds
                        // the yellow crops to the box image list later.
                        dataModelInstance.getDMbboxImgPreCombine().addAll(dataModelInstance.getDMbboxImg());

                        ExtractionBoxes extractionBoxes = new ExtractionBoxes();
                        extractionBoxes.readdYellowAfterGreenRecalc();

                        // Offset and color follow the same background rule as for green boxes,
                        // with yellow replacing green on dark backgrounds.
                        if (avgBGColor <= 175 && tgl.endsWith("Auto") || tgl.endsWith("Black")) {
                            dblAdjust = (dblMultiTolerance - 1) / 2;
                        } 
                        else {
                            dblAdjust = dblMultiTolerance - 1;
                        }

                        Scalar boxScalar;

                        if (avgBGColor <= 175 && tgl.endsWith("Auto") || tgl.endsWith("Black")) {
                            //Yellow
                            boxScalar = new Scalar(255d, 255d, 0d, 255d);
                        }
                        else {
                            //Red
                            boxScalar = new Scalar(255d, 0d, 0d, 255d);
                        }

                        double x, y, w, h;

                        // Yellow dimensions use the same four-list layout as the green ones. The
                        // outer list must already hold four lists, or get(0) throws and the catch
                        // logs the error.
                        for (int z = 0; z < dataModelInstance.getDMbboxDimensionsArrayY().get(0).size(); z++) {

                            y = dataModelInstance.getDMbboxDimensionsArrayY().get(0).get(z);
                            x = dataModelInstance.getDMbboxDimensionsArrayY().get(1).get(z);
                            h = dataModelInstance.getDMbboxDimensionsArrayY().get(2).get(z);
                            w = dataModelInstance.getDMbboxDimensionsArrayY().get(3).get(z);

                            // Rebuilt as an integer Rect so the omit test uses the same geometry
                            // as for green boxes.
                            Rect blueRectangleRect = new Rect((int) x, (int) y, (int) w, (int) h);

                            boolean skipDrawing = false;

                            // Yellow boxes are tested against their own set of omit points.
                            for (Point omitPoint : dataModelInstance.getDMomitPointBlue()) {
                                if (omitPointInsideRectangle(omitPoint, blueRectangleRect, dblAdjust, dblMultiTolerance)) {
                                    skipDrawing = true;
                                    break;
                                }
                            }

                            if (!skipDrawing) {

                                Imgproc.rectangle(
                                    transparentRectangleMatBlue,
                                    new Point((x - (w * dblAdjust)), (y - (h * dblAdjust))),
                                    new Point(x - (w * dblAdjust) + w * dblMultiTolerance, y - (h * dblAdjust) + h * dblMultiTolerance),
                                    boxScalar,
                                    6);

                                Rectangle blueRectangle = new Rectangle(x, y, w, h);
                                dataModelInstance.getDMblueRectangles().add(blueRectangle);

                            }
                        }

                        // The green overlay is stored in the model; the yellow overlay is passed
                        // straight to the image view below.
                        dataModelInstance.setDMMatRectangles(transparentRectangleMat);

                        updateProgress(9,10);

                        // The order of these calls matters. reorderLoopGreenOnly orders the green
                        // boxes alone and copies that order into the pre-combine list. reorderLoop
                        // then replaces the order with one covering green and yellow boxes
                        // together and appends the yellow crops to the box image list.
                        reorderLoopGreenOnly();
                        reorderLoop();
                        
                        // This count therefore includes the yellow crops appended by reorderLoop.
                        int u = dataModelInstance.getDMbboxImg().size();
                        dataModelInstance.setDMbboxCount(u);

                        // In bypass mode the crops are saved at once and the view is not updated.
                        if (dataModelInstance.getDMddBypass()) {

                            ImageSave imageSave = new ImageSave();
                            imageSave.saveMultiFromAuto(origFilename);
                        } 
                        else {
                            // Marking the session as multi keeps later runs out of the single-box
                            // branch.
                            if (u > 1) {
                                dataModelInstance.setDMinitiallyMulti(true);
                            }

                            // The view combines the original image with both overlays.
                            MainImageView mainImageView = new MainImageView();
                            mainImageView.updateImageView(originalMat, dataModelInstance.getDMMatRectangles(), transparentRectangleMatBlue);

                            mainControllerSingletonInstance.getMainControllerInstance().disableSaveButton(true);
                            mainControllerSingletonInstance.getMainControllerInstance().disableManualRemoveButton(false);
                            mainControllerSingletonInstance.getMainControllerInstance().disableCleanExtract(false);

                            mainControllerSingletonInstance.getMainControllerInstance().getTabDetectionController().disableButtonIndividual(false);
                            mainControllerSingletonInstance.getMainControllerInstance().getTabDetectionController().disableButtonExtract(false);

                            // The current maximum size as an int; for example, "300.0" gives 300.
                            int g = (int) Double.parseDouble(dataModelInstance.getDMdMax());

                            // Calculate the maximum dimension
                            int maxDimension = Math.max(g, Math.max(transparentRectangleMat.cols(), transparentRectangleMat.rows()));

                            if (maxDimension > (int) Double.parseDouble(dataModelInstance.getDMdMax())) {
                                mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMin", maxDimension - 1);
                                mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", maxDimension);
                                mainControllerSingletonInstance.getMainControllerInstance().setValueSliderBoxSizeMax(g);
                            }                    

                            if (dataModelInstance.getDMboolInitialLoad() == true) {
                                // If no green box was kept these streams are empty and orElseThrow
                                // throws, so the catch logs the error and the tab switch is
                                // skipped.
                                int maxH = bboxes2h.stream().mapToInt(Integer::intValue).max().orElseThrow();
                                int maxW = bboxes2w.stream().mapToInt(Integer::intValue).max().orElseThrow();
                                mainControllerSingletonInstance.getMainControllerInstance().tabSwitcher("tabDetectionTab");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure above is logged against the current sub-image number, and the
                    // task still completes normally.
                    mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e03: Unable to detect stamp) – ", dataModelInstance.getDMsubimageNumber());
                }
                
                // Reached after the multi-box branch or a caught failure; the single-box branch
                // has already returned.
                updateProgress(10,10);
                setDataModelValues();       
                
                Thread.sleep(1000);
                
                    return null;
                }    
            };       
        
        // Any earlier binding is removed first, because JavaFX does not allow setting a bound
        // property.
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();

        // Set progress to 0
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);

        // Bind progress property of background task to progress-bar-control
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().bind(task.progressProperty());

        // JavaFX delivers task events on the Application Thread, so this handler runs there after
        // call returns normally.
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                @Override public void handle(WorkerStateEvent t) {
                    mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();   
                    mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);

                    if (mainControllerSingletonInstance.getMainControllerInstance().lblRecalculating.isVisible()) {
                        mainControllerSingletonInstance.getMainControllerInstance().setVisibilityRecalculating(false);   
                    }

                    // The error report opens only when the drop loop has finished and some files
                    // were left unprocessed; it lists them one per line.
                    if (!(dataModelInstance.getDMunprocessedFiles().isEmpty()) && dataModelInstance.getDMdropLoopFinished() == true) {

                        mainControllerSingletonInstance.getMainControllerInstance().errorReportTriggered(null);

                        String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());                
                        mainControllerSingletonInstance.getMainControllerInstance().getErrorReportController().updateErrorReport(errorReportString);

                    }
                    // Crop state is reset, so the next run is not treated as coming from a crop.
                    dataModelInstance.setDMcomingFromCrop(false);
                    mainControllerSingletonInstance.getMainControllerInstance().setToggleCropTo(false);
                }
        });
        // Each call starts a new thread and overwrites the static reference to it.
        backgroundThread5 = new Thread(task);
        backgroundThread5.start(); 

    }
    
    /**
     * Inclusive test against the tolerance-expanded box. With x 100, width 50, adjust 0.1 and
     * tolerance 1.2, the x range is 95 to 155, so a point at exactly 155 counts as inside.
     */
    public boolean omitPointInsideRectangle(Point omitPoint, Rect rect, double dblAdjust, double dblMultiTolerance) {
        return (omitPoint.x >= (rect.x - (rect.width * dblAdjust))
                && omitPoint.x <= (rect.x - (rect.width * dblAdjust) + rect.width * dblMultiTolerance)
                && omitPoint.y >= (rect.y - (rect.height * dblAdjust))
                && omitPoint.y <= (rect.y - (rect.height * dblAdjust) + rect.height * dblMultiTolerance));
    }
    
    /**
     * Ends initial-load mode and publishes the current box order; Optional.of requires that the
     * order list is not null.
     */
    public void setDataModelValues() {
        
        dataModelInstance.setDMboolInitialLoad(false);

        DataUpdateEventBBoxes dataUpdateEventBB = new DataUpdateEventBBoxes(Optional.of(dataModelInstance.getDMbboxOrder()));
        EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, dataUpdateEventBB);      
    }
        

    /**
     * Builds a reading order over the green and yellow boxes together: rows from top to bottom,
     * and boxes within a row by left edge. Order entries are indices into the combined list, green
     * first and then yellow, which matches the box image list once the yellow crops are appended
     * below.
     */
    public void reorderLoop() {
                
        List<Integer> bboxes2x = new ArrayList<>();
        List<Integer> bboxes2y = new ArrayList<>();
        List<Integer> bboxes2h = new ArrayList<>();
        List<Integer> bboxes2w = new ArrayList<>();
        List<Mat> bboxesMats = new ArrayList<>();
        // Top values of boxes already placed in a row.
        List<Integer> bboxes2d = new ArrayList<>();
        // Combined indices of the boxes in the current row.
        List<Integer> bboxes2e = new ArrayList<>();
           
        dataModelInstance.getDMbboxOrder().clear();
        
        if (!dataModelInstance.getDMbboxDimensionsArrayG().isEmpty() ) {
            for (int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayG().get(0).size(); i++) { 
                bboxes2y.add(dataModelInstance.getDMbboxDimensionsArrayG().get(0).get(i));
                bboxes2x.add(dataModelInstance.getDMbboxDimensionsArrayG().get(1).get(i));
                bboxes2h.add(dataModelInstance.getDMbboxDimensionsArrayG().get(2).get(i));
                bboxes2w.add(dataModelInstance.getDMbboxDimensionsArrayG().get(3).get(i));
            }
        }

        // Yellow entries follow the green ones, so the yellow box at position i gets combined
        // index green count plus i.
        if (!dataModelInstance.getDMbboxDimensionsArrayY().isEmpty() ) {
            for (int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayY().get(0).size(); i++) { 
                bboxes2y.add(dataModelInstance.getDMbboxDimensionsArrayY().get(0).get(i));
                bboxes2x.add(dataModelInstance.getDMbboxDimensionsArrayY().get(1).get(i));
                bboxes2h.add(dataModelInstance.getDMbboxDimensionsArrayY().get(2).get(i));
                bboxes2w.add(dataModelInstance.getDMbboxDimensionsArrayY().get(3).get(i));
            }
        }
        
        if (!dataModelInstance.getDMbboxImg().isEmpty()) { 
            for (int i = 0; i < dataModelInstance.getDMbboxImg().size(); i++) {
                bboxesMats.add(dataModelInstance.getDMbboxImg().get(i)); 
            }
            
        }
        if (!dataModelInstance.getDMbboxImgYellow().isEmpty()) {
            for (int i = 0; i < dataModelInstance.getDMbboxImgYellow().size(); i++) {
                // Each yellow crop is also appended to the model's box image list, so that its
                // positions line up with the combined indices.
                dataModelInstance.getDMbboxImg().add(dataModelInstance.getDMbboxImgYellow().get(i));
                bboxesMats.add(dataModelInstance.getDMbboxImgYellow().get(i)); 
            }
        }
                      
        int y, h, z, yh, q, count, b, c, t, k, m, countY;
        // -1 marks y as not yet set, as 0 is a valid top.
        y = -1;
        h = 0;
        boolean countOffXdup = false;
        boolean countOffYdup = false;

        // Runs at most one pass per box; the check below ends the loop once every top has been
        // placed.
        for (int r = 0; r < bboxesMats.size(); r++) {

            // bboxes2d holds the tops of placed boxes; when it is as long as the list of tops, no
            // box is left.
            if (!(bboxes2d.size() < bboxes2y.size())) { break; }

            // Finds the smallest top among unplaced boxes. Placement is tracked by top value, so
            // any box whose top equals an already placed top counts as placed.
            for (int i=0; i<bboxes2y.size(); i++) {
                z = bboxes2y.get(i);
                if (!bboxes2d.contains(z)) {
                    if (y == -1) {
                        y = z;
                    }
                    else {
                        if (z < y) { 
                            y = z;
                        }
                    }
                }
            }
                 
            // The tallest box with that top sets the height of the row band.
            for (int i=0; i<bboxes2y.size(); i++) {
                if (bboxes2y.get(i) == y) {
                    z = bboxes2h.get(i);
                    if (h == 0) {
                        h = z;
                    }
                    else {
                        if (z > h) { 
                            h = z;
                        }
                    } 
                }
            }
            // Every unplaced box whose top is at most yh joins the row. For example, tops of 10
            // (height 40), 30 and 60 give yh 50, so the first two form a row and the box at 60
            // waits for the next pass.
            yh = y + h;

            for (int i=0; i<bboxes2y.size(); i++) {
                if (bboxes2y.get(i) <= yh && !bboxes2d.contains(bboxes2y.get(i))) {
                    bboxes2e.add(i);
                }
            }
            
            // Left edges of the row in the same order as bboxes2e; arrY below holds their tops in
            // that order too.
            ArrayList<Integer> arrX = new ArrayList<>();
            
            for (int i=0; i<bboxes2x.size(); i++) {
                if (bboxes2e.contains(i)) {
                    arrX.add(bboxes2x.get(i));
                }
            }

            ArrayList<Integer> arrY = new ArrayList<>();
            
            for (int i=0; i<arrX.size(); i++) {
                arrY.add(bboxes2y.get(bboxes2e.get(i)));
            }
            
            // This sorted copy sets the left-to-right order.
            ArrayList<Integer> arrXsorted = new ArrayList<>(arrX);
            Collections.sort(arrXsorted);

            ArrayList<Integer> indexesXdup = new ArrayList<>();
            countOffXdup = false;

            ArrayList<Integer> indexesYdup = new ArrayList<>();
            countOffYdup = false;

            // Walks the sorted left edges. An edge that occurs once maps back to its combined
            // index through its position in arrX.
            for (int i=0; i<bboxes2e.size(); i++) {            
                
                q = arrXsorted.get(i);       
                count = Collections.frequency(arrXsorted, q);    
                // A new x value starts its own group of equal x values.
                if (i > 0 && q != arrXsorted.get(i - 1)) {
                    countOffXdup = false;
                    indexesXdup.clear();
                    countOffYdup = false;
                    indexesYdup.clear();
                }

                if (count == 1) {                                

                    dataModelInstance.getDMbboxOrder().add(bboxes2e.get(arrX.indexOf(q)));  
                } 
                else {      
                    // For a shared left edge, the boxes with that edge are ordered by top on its
                    // first occurrence; countOffXdup skips later occurrences of the same edge.
                    if (!countOffXdup) {

                        for (b=0; b<arrX.size(); b++) {
                            c = arrX.get(b);
                            if (c == q) {
                                indexesXdup.add(b);
                                countOffXdup  = true;
                            }
                        } 

                        ArrayList<Integer> indexesYval = new ArrayList<>();

                        for(t=0; t<indexesXdup.size(); t++) {
                            indexesYval.add(bboxes2y.get(bboxes2e.get(indexesXdup.get(t))));
                        }

                        Collections.sort(indexesYval);     

                        for (int u2=0; u2<indexesYval.size(); u2++) {

                            k = indexesYval.get(u2);
                            // A top that is unique across all boxes is looked up in the full list
                            // of tops, which gives its combined index directly.
                            countY = Collections.frequency(bboxes2y, k); 

                            if (countY == 1) {
                                dataModelInstance.getDMbboxOrder().add(bboxes2y.indexOf(k));
                            }
                            else if (!countOffYdup) {

                                // For a top shared by several boxes, the row boxes with that top
                                // are added only if they also have the current left edge, once per
                                // group.
                                for (b = 0; b < arrY.size(); b++) {
                                    c = arrY.get(b);
                                    if (c == k) {                                       
                                        indexesYdup.add(b);
                                        countOffYdup = true;
                                        
                                    }
                                } 
                                for (m = 0; m < indexesYdup.size(); m++) {                                    
                                    if(indexesXdup.contains(indexesYdup.get(m)))  {                                   
                                        dataModelInstance.getDMbboxOrder().add(bboxes2e.get(indexesYdup.get(m)));                                    
                                    }                                      
                                }
                            }
                        }
                    }
                }
            }    
            // Marks this row's tops as placed before the next pass.
            bboxes2d.addAll(arrY);
            
            // Reset so the next pass searches the remaining tops from scratch.
            y = -1;
            h = 0;
            
            bboxes2e.clear();
            arrX.clear();
            arrXsorted.clear();
            indexesXdup.clear();
        }
    }
    
    /**
     * Applies the same row and column ordering as reorderLoop, but to green boxes only, and leaves
     * the box image list unchanged.
     */
    public void reorderLoopGreenOnly() {
                
        List<Integer> bboxes2x = new ArrayList<>();
        List<Integer> bboxes2y = new ArrayList<>();
        List<Integer> bboxes2h = new ArrayList<>();
        List<Integer> bboxes2w = new ArrayList<>();
        List<Mat> bboxesMats = new ArrayList<>();
        List<Integer> bboxes2d = new ArrayList<>();
        List<Integer> bboxes2e = new ArrayList<>();
           
        // Shares the order list with reorderLoop, which later overwrites it.
        dataModelInstance.getDMbboxOrder().clear();
        
        if (!dataModelInstance.getDMbboxDimensionsArrayG().isEmpty() ) {
            for (int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayG().get(0).size(); i++) { 
                bboxes2y.add(dataModelInstance.getDMbboxDimensionsArrayG().get(0).get(i));
                bboxes2x.add(dataModelInstance.getDMbboxDimensionsArrayG().get(1).get(i));
                bboxes2h.add(dataModelInstance.getDMbboxDimensionsArrayG().get(2).get(i));
                bboxes2w.add(dataModelInstance.getDMbboxDimensionsArrayG().get(3).get(i));
            }
        }
        
        if (!dataModelInstance.getDMbboxImg().isEmpty()) { 
            for (int i = 0; i < dataModelInstance.getDMbboxImg().size(); i++) {
                bboxesMats.add(dataModelInstance.getDMbboxImg().get(i)); 
            }
            
        }
      
        int y, h, z, yh, q, count, b, c, t, k, m, countY;
        // -1 marks y as not yet set, as 0 is a valid top.
        y = -1;
        h = 0;
        boolean countOffXdup = false;
        boolean countOffYdup = false;

        for (int r = 0; r < bboxesMats.size(); r++) {

            // Same early exit as in reorderLoop: the loop stops once every green top has been
            // placed.
            if (!(bboxes2d.size() < bboxes2y.size())) { break; }

            for (int i=0; i<bboxes2y.size(); i++) {
                z = bboxes2y.get(i);
                if (!bboxes2d.contains(z)) {
                    if (y == -1) {
                        y = z;
                    }
                    else {
                        if (z < y) { 
                            y = z;
                        }
                    }
                }
            }
                 
            for (int i=0; i<bboxes2y.size(); i++) {
                if (bboxes2y.get(i) == y) {
                    z = bboxes2h.get(i);
                    if (h == 0) {
                        h = z;
                    }
                    else {
                        if (z > h) { 
                            h = z;
                        }
                    } 
                }
            }
            // The row band is the smallest unplaced top plus the tallest height among boxes with
            // that top.
            yh = y + h;

            for (int i=0; i<bboxes2y.size(); i++) {
                if (bboxes2y.get(i) <= yh && !bboxes2d.contains(bboxes2y.get(i))) {
                    bboxes2e.add(i);
                }
            }
            
            ArrayList<Integer> arrX = new ArrayList<>();
            
            for (int i=0; i<bboxes2x.size(); i++) {
                if (bboxes2e.contains(i)) {
                    arrX.add(bboxes2x.get(i));
                }
            }

            ArrayList<Integer> arrY = new ArrayList<>();
            
            for (int i=0; i<arrX.size(); i++) {
                arrY.add(bboxes2y.get(bboxes2e.get(i)));
            }
            
            ArrayList<Integer> arrXsorted = new ArrayList<>(arrX);
            Collections.sort(arrXsorted);

            ArrayList<Integer> indexesXdup = new ArrayList<>();
            countOffXdup = false;

            ArrayList<Integer> indexesYdup = new ArrayList<>();
            countOffYdup = false;

            // Orders the row by left edge, with ties on an edge broken by top, exactly as in
            // reorderLoop.
            for (int i=0; i<bboxes2e.size(); i++) {            
                
                q = arrXsorted.get(i);       
                count = Collections.frequency(arrXsorted, q);    
                // A new x value starts its own group of equal x values.
                if (i > 0 && q != arrXsorted.get(i - 1)) {
                    countOffXdup = false;
                    indexesXdup.clear();
                    countOffYdup = false;
                    indexesYdup.clear();
                }

                if (count == 1) {                                

                    dataModelInstance.getDMbboxOrder().add(bboxes2e.get(arrX.indexOf(q)));  
                } 
                else {      
                    if (!countOffXdup) {

                        for (b=0; b<arrX.size(); b++) {
                            c = arrX.get(b);
                            if (c == q) {
                                indexesXdup.add(b);
                                countOffXdup  = true;
                            }
                        } 

                        ArrayList<Integer> indexesYval = new ArrayList<>();

                        for(t=0; t<indexesXdup.size(); t++) {
                            indexesYval.add(bboxes2y.get(bboxes2e.get(indexesXdup.get(t))));
                        }

                        Collections.sort(indexesYval);     

                        for (int u2=0; u2<indexesYval.size(); u2++) {

                            k = indexesYval.get(u2);
                            countY = Collections.frequency(bboxes2y, k); 

                            if (countY == 1) {
                                dataModelInstance.getDMbboxOrder().add(bboxes2y.indexOf(k));
                            }
                            else if (!countOffYdup) {

                                for (b = 0; b < arrY.size(); b++) {
                                    c = arrY.get(b);
                                    if (c == k) {                                       
                                        indexesYdup.add(b);
                                        countOffYdup = true;
                                        
                                    }
                                } 
                                for (m = 0; m < indexesYdup.size(); m++) {                                    
                                    if(indexesXdup.contains(indexesYdup.get(m)))  {                                   
                                        dataModelInstance.getDMbboxOrder().add(bboxes2e.get(indexesYdup.get(m)));                                    
                                    }                                      
                                }
                            }
                        }
                    }
                }
            }    
            // This row's tops are marked as placed, so the next pass starts below them.
            bboxes2d.addAll(arrY);
            
            y = -1;
            h = 0;
            
            bboxes2e.clear();
            arrX.clear();
            arrXsorted.clear();
            indexesXdup.clear();
        }
        // The green-only order is appended to the pre-combine order list, which
        // processImageAutoDetectSingleFile empties at the start of each run.
        for (int i = 0; i < dataModelInstance.getDMbboxOrder().size(); i++) {
            dataModelInstance.getDMbboxOrderPreCombine().add(dataModelInstance.getDMbboxOrder().get(i));
        }
    }           
        
    /**
     * Returns the thread from the most recent call on any instance, or null if none has been
     * started yet.
     */
    public Thread getBackgroundThread5() {
        return backgroundThread5;
    }  
}
