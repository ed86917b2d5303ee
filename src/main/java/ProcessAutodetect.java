import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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
 * This class is responsible for processing a source image to keep regions of interest
 * within set thresholds. Detected rectangular regions are modified and labeled with
 * enclosed rectangles and captured into the data model.
 */
public class ProcessAutodetect {

    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private dataModel dataModelInstance;
    public File file;

    /**
     * Constructs a ProcessAutodetect object and initializes the data model instance
     * from the main controller.
     */
    public ProcessAutodetect() {
        // The data model is fetched once per instance.
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
    }

    /**
     * Processes the given image and detects rectangular regions of interest within it.
     * The detected rectangles are modified and labeled, and the enclosed images are
     * added to the data model. The processed image is then passed to the image saving
     * or display logic.
     *
     * @param originalMat   the original image matrix to process
     * @param origFilename  the original filename (used for output)
     */
    public void processImageAutoDetect(Mat originalMat, String origFilename) {

        // All steps, including parsing the text settings, share one try. Any exception is logged
        // as e03 with the current sub-image number, and the method returns normally, leaving the
        // data model lists as far as they were filled.
        try {

            // Blurring and box drawing happen on clones, so originalMat stays untouched for
            // getRectSubPix and for ProcessSingleFromAuto.
            Mat autodetectMat = originalMat.clone();
            Mat rectangleMat = originalMat.clone();


            /* Values specific to determining threshold based on sample image background values */
            double avgBGColor = 50;
            // For an empty image this is 0, so the averages become NaN, and NaN <= 175 is false,
            // so Auto then picks the white branch. Pixels with fewer than three channels add
            // nothing to the sums but still count here.
            int totalPixels = originalMat.rows() * originalMat.cols();
            double totalBlue = 0;
            double totalGreen = 0;
            double totalRed = 0;

            /* Loops through image and adds up all the color values for each pixel */
            for (int row = 0; row < originalMat.rows(); row++) {
                for (int col = 0; col < originalMat.cols(); col++) {
                    double[] pixel = originalMat.get(row, col);

                    if (pixel != null && pixel.length >= 3) {
                        totalBlue += pixel[0]; // Blue
                        totalGreen += pixel[1]; // Green
                        totalRed += pixel[2]; // Red
                    }
                }
            }

            /* Derives the average color values for each channel */
            double avgBlue = totalBlue / totalPixels;
            double avgGreen = totalGreen / totalPixels;
            double avgRed = totalRed / totalPixels;

            /* Obtain the average of all channels */
            avgBGColor = (avgBlue + avgGreen + avgRed) / 3;

            /* Check if user had manually set the data model value for colors from toggle button */
            String tgl = dataModelInstance.getDMbgTgl();

            // The same black-background test decides thresholding, drawing offset and box colour
            // below. All copies must match, or boxes are found for one background and drawn for
            // the other.
            Scalar bgScalarBin;

            /* If BG is black */
            if (((avgBGColor <= 175) && tgl.endsWith("Auto")) || tgl.endsWith("Black")) {
                //set background color of image
                bgScalarBin = new Scalar(0);

            /* If BG is white */
            } else {
                bgScalarBin = new Scalar(255);
            }

            /* Threshold values only used for automated processing */
            double binaryImageThreshold = Double.parseDouble(dataModelInstance.getDMdThreshold());

            /* Apply a median blur filter with a 11x11 kernel size to get rid of noise */
            Imgproc.medianBlur(autodetectMat, autodetectMat, 11);

            /* Binary image built using the threshold from the data model */
            Mat binaryMat = new Mat();

            /* CV_8UC1 is reducing color channels to 1, uniform to other images */
            binaryMat.create(new Size(autodetectMat.cols(),autodetectMat.rows()), CvType.CV_8UC1);

            binaryMat.setTo(bgScalarBin);

            // The two thresholds give different foregrounds for findContours, which treats any
            // nonzero pixel as object. On black, pixels above the threshold become 255. On white,
            // pixels above the threshold become 0 and darker ones 255, so with a threshold of 200
            // a background of 240 drops out while a mark of 120, or of 0, stays.
            Mat grayMat = new Mat();

            /* Convert image to grayscale */
            Imgproc.cvtColor(autodetectMat, grayMat, Imgproc.COLOR_BGR2GRAY);

            /* Release unneeded images for memory management */
            autodetectMat.release();


            /* Code block to evaluate BG color around image */
            if (((avgBGColor <= 175) && tgl.endsWith("Auto")) || (tgl.endsWith("Black"))) {

                /* Threshold all pixels above the threshold to a value of 255.0(white) and all the pixel below the
                threshold to a value of 0.0(black). */
                Imgproc.threshold(grayMat, binaryMat, binaryImageThreshold, 255, Imgproc.THRESH_BINARY);

            } else {

            /* Perform inverse binary thresholding: pixels above the threshold are set to 0.0(black)
            and pixels below the threshold to 255.0(white), black ones included. */
                Imgproc.threshold(grayMat, binaryMat, binaryImageThreshold, 255, Imgproc.THRESH_BINARY_INV);

            }

            grayMat.release();

            /* Find contours present in the image */
            List<MatOfPoint> contours = new ArrayList<>();

            /* Retrieve all contours without hierarchy */
            Imgproc.findContours(binaryMat, contours, new Mat(), Imgproc.RETR_LIST,
                    Imgproc.CHAIN_APPROX_SIMPLE);

            // The contours hold their own points, so the binary image is no longer needed.
            binaryMat.release();

            // The x, y, h and w lists are parallel by box index. bboxes2d holds y values already
            // placed in the order, and bboxes2e holds the indexes of the current row.
            List<Integer> bboxes2x = new ArrayList<>();
            List<Integer> bboxes2y = new ArrayList<>();
            List<Integer> bboxes2h = new ArrayList<>();
            List<Integer> bboxes2w = new ArrayList<>();
            List<Integer> bboxes2d = new ArrayList<>();
            List<Integer> bboxes2e = new ArrayList<>();

            // Reused for every contour; approxPolyDP overwrites it each pass.
            MatOfPoint2f approxCurve = new MatOfPoint2f();

            /* Clear any previous entries for rectangles to save below */
            dataModelInstance.getDMbboxImg().clear();
            // Both lists are emptied even if detection later fails, and the order list is refilled
            // only on the multi-box path.
            dataModelInstance.getDMbboxOrder().clear();

            // Tolerance is a size multiplier: 1 keeps boxes as found, above 1 grows them, and
            // below 1 shrinks them.
            double dblMultiTolerance = Double.parseDouble(dataModelInstance.getDMdTol());

            double dblMinSize = Double.parseDouble(dataModelInstance.getDMdMin());

            double dblMaxSize = Double.parseDouble(dataModelInstance.getDMdMax());

            double dblAdjust;

            /* Count of accepted bounding boxes */

            int j = 0;

            /* Create an array to hold the int values of any bad rectangles */
            ArrayList<Integer> arrBad = new ArrayList<>();

            /* Create an array to hold all of the rectangles pre-processing */
            ArrayList<Rect> arrRect1 = new ArrayList<>();

            /* Loop through the contours extracted */
            for (int i = 0; i < contours.size(); i++) {

                /* Convert contours to MatOfPoint2f to be able to draw the border around the extracted contours */
                MatOfPoint2f contour2f = new MatOfPoint2f(contours.get(i).toArray());

                /* Approximation accuracy based on the contour perimeter */
                double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;

                /* Use the contour points to approximate a polygon and store the points in another MatofPoint2f */
                Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);

                /* Convert the Mat of Point2f containing the contour points to MatOfPoint for drawing */
                MatOfPoint points = new MatOfPoint(approxCurve.toArray());

                /* Creates a bounding rectangle to enclose each contour */
                Rect rect = Imgproc.boundingRect(points);
                contour2f.release();
                points.release();

                // Every contour's box is kept here. Size limits are applied only after nesting, so
                // a box outside the size limits can still cause a box inside it to be dropped.
                arrRect1.add(rect);

            }

            /* Copy the arrRect1 variable into a new array, arrRect2 */
            ArrayList<Rect> arrRect2 = new ArrayList<>(arrRect1);

            /* Loop through arrRect1 order for d */
            for (int d = 0; d < arrRect1.size(); d++) {

                /* Load one of the bounding rectangles */
                Rect rect1 = arrRect1.get(d);

                /* Loop through arrRect2 order for e */
                for (int e = 0; e < arrRect2.size(); e++) {

                    /* Load one of the bounding rectangles */
                    Rect rect2 = arrRect2.get(e);

                    /* Adjust the bounding rectangle by the tolerance given by the user */
                    dblAdjust = (dblMultiTolerance - 1) / 2;

                    // When one expanded box lies inside another, the inner one is marked for
                    // removal. The outer one is marked instead only when it is wider and taller
                    // than 95% of the image.
                    double r1w = rect1.width * dblMultiTolerance;

                    double r1h = rect1.height * dblMultiTolerance;

                    double r2w = rect2.width * dblMultiTolerance;

                    double r2h = rect2.height * dblMultiTolerance;

                    // The box is grown about its centre by the tolerance factor. With tolerance
                    // 1.2, x=100 and width 50, the span becomes 95 to 155. The nesting tests use
                    // strict comparisons, so a box is never nested in itself or in an identical
                    // box.
                    double r1x1 = rect1.x - (rect1.width * dblAdjust);

                    double r1y1 = rect1.y - (rect1.height * dblAdjust);

                    double r1x2 = r1x1 + r1w;

                    double r1y2 = r1y1 + r1h;

                    double r2x1 = rect2.x - (rect2.width * dblAdjust);

                    double r2y1 = rect2.y - (rect2.height * dblAdjust);

                    double r2x2 = r2x1 + r2w;

                    double r2y2 = r2y1 + r2h;

                    /* Determine if rectangle 2 positions are less to the top-left (x1,y1), and
                    higher to bottom-right (x2,y2) than rectangle 1 (therefore nested) */
                    if (r2x1 < r1x1 && r2y1 < r1y1 && r2x2 > r1x2 && r2y2 > r1y2) {

                        /* Check if rectangle 2 is the outer most rectangle: width and height above
                        95% of the image's */
                        if (rect2.width > (originalMat.width() * 0.95) && rect2.height > (originalMat.height() * 0.95)) {

                            /* If bad rectangle array doesn't contain e index already */
                            boolean iPres = arrBad.contains(e);
                            // Each index enters arrBad at most once. The removal below goes by
                            // index from highest to lowest, so a repeated index would remove a
                            // second, unrelated rectangle.
                            if (!iPres) {

                                /* Add this index number to the bad rectangle array */
                                arrBad.add(e);
                            }

                        /* Otherwise remove the nested child */
                        } else {

                            /* If bad rectangle array doesn't contain d index already */
                            boolean iPres = arrBad.contains(d);
                            if (!iPres) {

                                /* Add index number for this rectangle for process removal */
                                arrBad.add(d);
                            }
                        }

                    /* Determine if rectangle 1 positions are less to the top-left (x1,y1), and
                    higher to bottom-right (x2,y2) than rectangle 2 (therefore nested) */
                    } else if (r1x1 < r2x1 && r1y1 < r2y1 && r1x2 > r2x2 && r1y2 > r2y2) {

                        /* Check if rectangle 1 is the outer most rectangle: width and height above
                        95% of the image's */
                        if (rect1.width > (originalMat.width() * 0.95) && rect1.height > (originalMat.height() * 0.95)) {

                            /* If bad rectangle array doesn't contain d index already */
                            boolean iPres = arrBad.contains(d);
                            if (!iPres) {

                                /* Add index for this rectangle for process removal */
                                arrBad.add(d);
                            }

                        /* Otherwise select nested child */
                        } else {

                            /* If bad rectangle array doesn't contain e index already */
                            boolean iPres = arrBad.contains(e);
                            if (!iPres) {

                                /* Add e index number to the bad rectangle array */
                                arrBad.add(e);
                            }
                        }
                    }

                }
            }

            /* Sort the bad array in reverse order so we don't have issues removing entries as the size of arrRect changes */
            arrBad.sort(Collections.reverseOrder());

            /* i is the position in the bad array */
            for (int i = 0; i < arrBad.size(); i++) {

                /* g = index number for rectangle to be removed */
                int g = arrBad.get(i);

                /* Remove index g from arrRect */
                arrRect1.remove(g);

            }


            /* Loop through remaining rectangles (bad removed earlier by index) */
            for (int d = 0; d < arrRect1.size(); d++) {

                // The size limits apply to the box before tolerance scaling and are exclusive: a
                // side equal to the min or max size is rejected.
                Rect rect = arrRect1.get(d);

                /* Sizing rectangles taking into account tolerance given by the user */
                Size rectSize = new Size(rect.width * dblMultiTolerance, rect.height * dblMultiTolerance);
                // Dividing by 2.0 keeps half-pixel centres for odd sizes. With tolerance 1.2, a
                // box at (100,40) of 50x30 gives a 60x36 sub-image centred at (125,55).
                Point rectCenter = new Point(rect.x + rect.width / 2.0, rect.y + rect.height / 2.0);

                /* Offset for drawing the box depends on the background color */
                if (((avgBGColor <= 175) && tgl.endsWith("Auto")) || (tgl.endsWith("Black"))) {
                    // The extracted sub-image is always centred on the box; only the drawn outline
                    // differs. With tolerance 1.2 and width 50, a black background draws from x-5
                    // to x+55, a white one from x-10 to x+50.
                    dblAdjust = (dblMultiTolerance - 1) / 2;
                } else {
                    dblAdjust = dblMultiTolerance - 1;
                }


                /* If rectangle size meets the user given min size and max size */
                if ((rect.size().height > (dblMinSize)) && (rect.size().width > (dblMinSize)) && (rect.size().height < (dblMaxSize)) && rect.size().width < (dblMaxSize)) {

                    /* Create a temporary matrix to hold the retrieved sub image within each bounding box from the original image */
                    Mat originalSubImagesMat = new Mat();

                    /* Retrieve the sub images into originalSubImagesMat */
                    Imgproc.getRectSubPix(originalMat, rectSize, rectCenter, originalSubImagesMat);

                    Scalar boxScalar;

                    /* Choose box color based on the background color */
                    if (((avgBGColor <= 175) && tgl.endsWith("Auto")) || (tgl.endsWith("Black"))) {

                        /* Assign color to the rectangle box (Green) */
                        boxScalar = new Scalar(0, 255, 0);

                    } else {

                        // Colours are in BGR order, so this box is blue and the one above is
                        // green.
                        boxScalar = new Scalar(255, 0, 0);

                    }

                        /* Draw rectangles on the rectangleMat matrix */
                        Imgproc.rectangle(rectangleMat, new Point(rect.x - (rect.width * dblAdjust), rect.y - (rect.height * dblAdjust)),
                                new Point(rect.x - (rect.width * dblAdjust) + rect.width * dblMultiTolerance, rect.y - (rect.height * dblAdjust) + rect.height * dblMultiTolerance), boxScalar, 6);


                    // getDMbboxImg and the bboxes2 lists are filled together, so one index names
                    // the same box in all of them. getDMbboxOrder stores such indexes.
                    dataModelInstance.getDMbboxImg().add(originalSubImagesMat);

                    /* Derive values for saving and populating ListView */
                    int y = rect.y;
                    int x = rect.x;
                    int h = rect.height;
                    int w = rect.width;

                    /* Add to bbox index list */
                    bboxes2y.add(y);
                    bboxes2x.add(x);
                    bboxes2h.add(h);
                    bboxes2w.add(w);

                    // j always equals the number of entries in the bbox lists.
                    j++;

                }

            }

            /* If only 1 image is found and the dropdown setting for auto detect single is toggled */
            if (j == 1 && Objects.equals(dataModelInstance.getDMddTgl(), "tglbDDAuto")) {

                /* Set the size to 1 */
                dataModelInstance.setDMbboxCount(j);

                /* Set index = 0 */
                dataModelInstance.setDMsubimageNumber(0);

                dataModelInstance.setDMprocessingPath("ProcessSingleFromAuto");

                /* Create new instance of ProcessSingleFromAuto and call processing method() for single detection */
                ProcessSingleFromAuto processSingleFromAuto = new ProcessSingleFromAuto();
                processSingleFromAuto.processImageSingleAuto(originalMat, origFilename);

                // The tab switch happens only on the first load and when not saving directly.
                if (dataModelInstance.getDMboolInitialLoad() && !dataModelInstance.getDMddBypass()) {
                    mainControllerSingletonInstance.getMainControllerInstance().tabSwitcher("tabProcessingTab");
                }

                // Get the maximum dimension (width or height)
                int maxDimension = Math.max(rectangleMat.cols(), rectangleMat.rows());

                // Raise the slider maximums if the image is larger than the current max size
                if (maxDimension > (int) Double.parseDouble(dataModelInstance.getDMdMax())) {
                    // The min slider's maximum stays one below the max slider's. For a 4000x3000
                    // image with a max size of 2000, they become 3999 and 4000. The check compares
                    // with the max-size setting, not the slider's current limit.
                    mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMin", maxDimension - 1);
                    mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", maxDimension);
                }

                /* Update data model with the processed info and update listview */
                setDataModelValues();

            /* If more than one image is found in the current source image, or auto single detection is not toggled */
            } else {

                /* This for loop compares the x and y values of the bounding box2s and outputs the
                order in which the bounding box2s should be saved. */
                for (int o = 0; o < dataModelInstance.getDMbboxImg().size() && bboxes2d.size() < bboxes2y.size(); o++) {

                    /* Reset emax, ymax; -1 marks emax as not yet set, as 0 is a valid top */
                    int emax = -1;
                    int ymax = 0;

                    /* Find the smallest y value not yet ordered */
                    for (int p = 0; p < bboxes2y.size(); p++) {

                        /* yy = the y values for the bboxes2 */
                        int yy = bboxes2y.get(p);

                        /* Skip y values that are already ordered */
                        if (bboxes2d.contains(yy)) {

                            continue;

                        } else {

                            /* First value not yet ordered: assign it */
                            if (emax == -1) {
                                emax = yy;

                                /* Otherwise if it is lower/smaller */
                            } else {

                                if (yy < emax) {
                                    emax = yy;
                                }

                            }

                        }

                    }

                    for (int q = 0; q < bboxes2y.size(); q++) {

                        /* Check if value at index q equals emax */
                        if (bboxes2y.get(q) == emax) {

                            /* xd is the height value at the index where y is equal to emax */
                            int xd = bboxes2h.get(q);

                            /* First time through loop assign value */
                            if (ymax == 0) {
                                ymax = xd;

                                /* Otherwise if it is higher/bigger */
                            } else {

                                if (xd > ymax) {
                                    ymax = xd;
                                }
                            }
                        }

                    }

                    // edge is the bottom of the current row: the chosen top y plus the tallest
                    // height among boxes starting at that y. With boxes at y=10 (h 50), y=30 (h
                    // 40) and y=100 (h 20), a row starting at 10 has edge 60 and takes the first
                    // two, and the third starts a later row.
                    int edge = emax + ymax;

                    /* Add index for y values included in the first enclosure */
                    for (int q = 0; q < bboxes2y.size(); q++) {

                        if (bboxes2y.get(q) <= edge && !bboxes2d.contains(bboxes2y.get(q))) {
                            bboxes2e.add(q);
                        }

                    }

                    ArrayList<Integer> arrX = new ArrayList<>();

                    /* Get X values that align with the Y in list */
                    for (int q = 0; q < bboxes2x.size(); q++) {

                        if (bboxes2e.contains(q)) {
                            arrX.add(bboxes2x.get(q));
                        }
                    }

                    /* Get the Y values for the indexes in this enclosure */
                    ArrayList<Integer> arrY = new ArrayList<>();

                    for (int q = 0; q < arrX.size(); q++) {

                        // bboxes2e and arrX are both filled in ascending q, so arrX, arrY and
                        // bboxes2e share positions: entry n in each describes the same box.
                        arrY.add(bboxes2y.get(bboxes2e.get(q)));

                    }

                    /* Sort new arr of X values */
                    ArrayList<Integer> arrXsorted = new ArrayList<>(arrX);
                    Collections.sort(arrXsorted);

                    /* Take sorted arr for Xs and loop through */
                    boolean countOffXdup = false;

                    ArrayList<Integer> indexesXdup = new ArrayList<>();

                    boolean countOffYdup = false;

                    ArrayList<Integer> indexesYdup = new ArrayList<>();

                    for (int q = 0; q < bboxes2e.size(); q++) {

                        int c = arrXsorted.get(q);
                        int count = Collections.frequency(arrXsorted, c);
                        // A new x value starts its own group of equal x values.
                        if (q > 0 && c != arrXsorted.get(q - 1)) {
                            countOffXdup = false;
                            indexesXdup.clear();
                            countOffYdup = false;
                            indexesYdup.clear();
                        }

                        /* If entry is found only once, add to ordered list */
                        if (count == 1) {
                            // indexOf maps the sorted x back to its row position, and bboxes2e
                            // turns that into the index in getDMbboxImg. This only works because
                            // this x occurs once in the row.
                            dataModelInstance.getDMbboxOrder().add(bboxes2e.get(arrX.indexOf(c)));
                            /* Else if there are multiple values of the same X */
                        } else if (!countOffXdup) {
                            // This branch runs once for each repeated x met in sorted order.
                            // Those boxes are then ordered by ascending y.
                            for (int b = 0; b < arrX.size(); b++) {
                                int s = arrX.get(b);
                                if (s == c) {
                                    indexesXdup.add(b);
                                    countOffXdup = true;
                                }
                            }

                            ArrayList<Integer> indexesYval = new ArrayList<>();

                            /* Get the Y values corresponding to each duplicate X so we can sort the values */
                            for (int t = 0; t < indexesXdup.size(); t++) {

                                indexesYval.add(bboxes2y.get(bboxes2e.get(indexesXdup.get(t))));

                            }

                            /* Sort the duplicate Y values */
                            Collections.sort(indexesYval);

                            /* Add the duplicate X entries to the order list by ascending Y value */
                            for (int u = 0; u < indexesYval.size(); u++) {

                                int k = indexesYval.get(u);
                                int countY = Collections.frequency(bboxes2y, k);

                                /* If entry is found only once, add to ordered list */
                                if (countY == 1) {
                                    // countY counts matches over all boxes, not only this row, and
                                    // indexOf returns the first box with that y anywhere in the
                                    // list.
                                    dataModelInstance.getDMbboxOrder().add(bboxes2y.indexOf(k));
                                    /* Else if there are multiple values of the same Y */
                                } else if (!countOffYdup) {
                                    for (int b = 0; b < arrY.size(); b++) {
                                        int v = arrY.get(b);
                                        if (v == k) {
                                            indexesYdup.add(b);
                                            countOffYdup = true;
                                        }
                                    }

                                    for (int m = 0; m < indexesYdup.size(); m++) {
                                        if (indexesXdup.contains(indexesYdup.get(m))) {

                                            // Only boxes that share both the repeated y and the
                                            // repeated x are added here.
                                            dataModelInstance.getDMbboxOrder().add(bboxes2e.get(indexesYdup.get(m)));

                                        }

                                    }
                                }
                            }
                        }

                    }

                    // The row is marked done by its y values, not by index, so any later box with
                    // a y already listed counts as ordered. The outer loop ends once bboxes2d
                    // holds as many entries as bboxes2y, or after one pass per sub-image.
                    bboxes2d.addAll(arrY);
                    // bboxes2e lives outside the row loop, so it must be emptied or the next row
                    // would inherit this row's indexes.
                    bboxes2e.clear();
                    arrX.clear();
                    arrXsorted.clear();
                    indexesXdup.clear();
                }

                /* Saves the number of detected bounding boxes */
                dataModelInstance.setDMbboxCount(j);

                dataModelInstance.setDMMatRectangles(rectangleMat);

                // With bypass set, results are saved straight away and the view, slider and tab
                // updates are skipped.
                if (dataModelInstance.getDMddBypass()) {
                    ImageSave imageSave = new ImageSave();
                    if (dataModelInstance.getDMsingleFile()) {
                        imageSave.saveMultiFromMain(origFilename);
                    } else {
                        imageSave.saveMultiFromAuto(origFilename);
                    }
                } else {
                    MainImageView mainImageView = new MainImageView();
                    mainImageView.updateImageView(dataModelInstance.getDMMatRectangles(), null, null);
                    mainControllerSingletonInstance.getMainControllerInstance().disableSaveButton(false);

                    // Get the maximum dimension (width or height)
                    int maxDimension = Math.max(rectangleMat.cols(), rectangleMat.rows());

                    // Raise the slider maximums if the image is larger than the current max size
                    if (maxDimension > (int) Double.parseDouble(dataModelInstance.getDMdMax())) {
                        // Same slider rule as the single-box path: the min limit stays one below
                        // the max limit.
                        mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMin", maxDimension - 1);
                        mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", maxDimension);
                    }

                    // orElseThrow throws when no box passed the size filter. The catch then logs
                    // e03, and the slider, tab and button updates that follow are skipped.
                    if (dataModelInstance.getDMboolInitialLoad()) {

                        /* Obtain the maximum height value */
                        int maxH = bboxes2h.stream()
                                .mapToInt(Integer::intValue)
                                .max()
                                .orElseThrow();

                        /* Obtain the maximum width value */
                        int maxW = bboxes2w.stream()
                                .mapToInt(Integer::intValue)
                                .max()
                                .orElseThrow();

                        // The max-size slider is set 25% above the largest side, truncated: boxes
                        // of 300x200 give 375.
                        int maxHW = (int) (Math.max(maxH, maxW) * 1.25);


                        mainControllerSingletonInstance.getMainControllerInstance().setValueSliderBoxSizeMax(maxHW);

                        mainControllerSingletonInstance.getMainControllerInstance().tabSwitcher("tabDetectionTab");

                        mainControllerSingletonInstance.getMainControllerInstance().disableManualRemoveButton(false);

                        mainControllerSingletonInstance.getMainControllerInstance().disableCleanExtract(false);

                        mainControllerSingletonInstance.getMainControllerInstance().getTabDetectionController().disableButtonIndividual(false);

                        mainControllerSingletonInstance.getMainControllerInstance().getTabDetectionController().disableButtonExtract(false);


                    }
                }
                // Runs on both the display and bypass paths after the initial-load block, which is
                // why that block still sees the flag set.
                setDataModelValues();

            }

        } catch (Exception e) {

            /* Update the log verbose */
            mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e03: Unable to detect stamp)" + " – ", dataModelInstance.getDMsubimageNumber());
        }

    }

    /**
     * Updates the data model with the current bounding box order and fires
     * an event to notify listeners of the update.
     */
    public void setDataModelValues() {

        /* Disable initial load */
        dataModelInstance.setDMboolInitialLoad(false);
        // Optional.of rejects null, so getDMbboxOrder must not return null.
        DataUpdateEventBBoxes dataUpdateEventBB = new DataUpdateEventBBoxes(Optional.of(dataModelInstance.getDMbboxOrder()));
        // Fired after the initial-load flag is cleared, so the flag is already false when
        // listeners run.
        EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, dataUpdateEventBB);
    }

}
