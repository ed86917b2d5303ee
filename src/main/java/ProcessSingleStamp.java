/*
 * Crops a single item out of a scanned image and saves or previews it. processImageSingleStamp
 * calls initialRotationCropSingleStamp, which applies the user's initial rotation to a padded copy
 * and thresholds a blurred grayscale version against the background tone. It then fits a
 * minimum-area rectangle to contour points away from the image edges, straightens the image and
 * crops it. When a final rotation is set, it hands off instead to finalRotationCropSingleStamp for
 * a second rotation and an axis-aligned crop. The result goes into the shared data model and is
 * either previewed or named by renameOutputSingleStamp and written by saveImageSingleStamp.
 * Settings, counters and the unprocessed-file list all live in the data model reached through the
 * main controller singleton, and summaries are posted on the JavaFX thread.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.util.Duration;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ProcessSingleStamp {

    /**
     * Used only when saving, to read the image DPI that decides which metadata writer runs.
     */
    private metadataRead metadataRead;
    /**
     * Summary label shown after bypassed batches; it is made visible and then faded out over seven
     * seconds.
     */
    private Label lblCompletionReport;
    private dataModel dataModelInstance;
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    public File file;

    /**
     * The data model and completion label are fetched once here, so every method of this instance
     * works on the objects present at construction time.
     */
    public ProcessSingleStamp() {
        this.dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        this.lblCompletionReport = mainControllerSingletonInstance.getMainControllerInstance().lblCompletionReport;
        this.metadataRead = new metadataRead();
    }

    /**
     * Exceptions inside initialRotationCropSingleStamp are caught there, so this catch sees
     * failures from the preview, naming or saving steps; it logs e06 for the selected file and
     * adds one to the error count at index 2.
     */
    public void processImageSingleStamp(Mat originalMat, String origFilename) {

        Mat croppedMat;

            croppedMat = initialRotationCropSingleStamp(originalMat);

            dataModelInstance.setDMMatFinal(croppedMat);

            try {

                if (!dataModelInstance.getDMddBypass()) {
                    //If the ddBypass option is not selected, launch the preview
                    mainControllerSingletonInstance.getMainControllerInstance().disableSaveButton(false);
                    MainImageView mainImageView = new MainImageView();
                    mainImageView.updateImageView(dataModelInstance.getDMMatFinal(), null, null);
                } else {
                    //If the ddBypass option is selected, bypass the preview
                    saveImageSingleStamp(renameOutputSingleStamp(dataModelInstance.getDMfileCounter()));
                }

                // The error report opens only after the drop loop has finished and at least one
                // file was logged as unprocessed; entries are joined one per line.
                if (!dataModelInstance.getDMunprocessedFiles().isEmpty() && dataModelInstance.getDMdropLoopFinished()) {
                    Platform.runLater(() -> {
                        mainControllerSingletonInstance.getMainControllerInstance().errorReportTriggered(null);
                        String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                        mainControllerSingletonInstance.getMainControllerInstance().getErrorReportController().updateErrorReport(errorReportString);
                    });
                }

                // The summary label is shown only for bypassed batches, and only once the whole
                // drop loop is done.
                if (dataModelInstance.getDMddBypass() && dataModelInstance.getDMdropLoopFinished()) {

                    Platform.runLater(
                        () -> {

                            // Index 0 counts files, 1 images and 2 errors, and each gets a
                            // singular or plural noun; counts 1, 3, 0 give "1 file processed   |
                            // 3 images extracted   |   0 errors".
                            String a = dataModelInstance.getDMcompletionCounts().get(0).toString();
                            if (Integer.parseInt(a) == 1) {
                                a = a + " file ";
                            } else {
                                a = a + " files ";
                            }
                            String b = dataModelInstance.getDMcompletionCounts().get(1).toString();
                            if (Integer.parseInt(b) == 1) {
                                b = b + " image ";
                            } else {
                                b = b + " images ";
                            }
                            String c = dataModelInstance.getDMcompletionCounts().get(2).toString();
                            if (Integer.parseInt(c) == 1) {
                                c = c + " error";
                            } else {
                                c = c + " errors";
                            }
                            FadeTransition fadeOut = new FadeTransition(Duration.seconds(7), lblCompletionReport);
                            fadeOut.setFromValue(1);
                            fadeOut.setToValue(0);
                            lblCompletionReport.setText(a + "processed   |   " + b + "extracted   |   " + c);
                            lblCompletionReport.setVisible(true);

                            fadeOut.play();

                            // The counts are replaced with a mutable list of zeros for the next
                            // batch; wrapping List.of in an ArrayList keeps set() usable for the
                            // error increment in the catch below.
                            List<Integer> listCompletion = new ArrayList<>(List.of(0, 0, 0));
                            dataModelInstance.setDMcompletionCounts(listCompletion);
                        }
                    );

                }

            } catch (Exception e) {
                addErrorToLogSingleStamp("(e06: Unable to perform rotation/crop) – ");
                dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);
            }
    }

    /**
     * Treats a point within 3 pixels of any edge as a boundary point; for an 800-pixel-wide image,
     * x = 798.5 gives |798.5 - 800| = 1.5 < 3, so it counts as on the boundary.
     */
    private boolean isOnBoundary(Point p, Mat image) {
        double boundingThreshold = 3;
        double x = p.x;
        double y = p.y;
        if (Math.abs(x) < boundingThreshold || Math.abs(x-image.width()) < boundingThreshold) {
            return true;
        } else return Math.abs(y) < boundingThreshold || Math.abs(y - image.height()) < boundingThreshold;
    }

    /**
     * If a step in this method throws, the catch only logs, so the caller gets the empty Mat
     * created at the start; if the final-rotation path fails, it gets null instead.
     */
    public Mat initialRotationCropSingleStamp(Mat originalMat) {
        Mat croppedMat = new Mat();
        try {

            int pThresh = 100;
            double pRotI = 0.0;
            double pRotF = 0.0;
            double pPad = 0.0;

            //Read in preview values to parameter variables
            pThresh = Integer.parseInt(dataModelInstance.getDMpThreshold());
            pRotI = Double.parseDouble(dataModelInstance.getDMpRotI());
            pRotF = Double.parseDouble(dataModelInstance.getDMpRotF());
            pPad = Double.parseDouble(dataModelInstance.getDMpPad());

            //Invert the sign of the initial rotation
            if (pRotI > 0) {
                pRotI = -pRotI;
            } else if (pRotI < 0) {
                pRotI = Math.abs(pRotI);
            }

            //Get background color
            double[] bgPtTL = originalMat.get(0, 0);

            //Initialize other relevant variables
            String tgl;
            // This value of 50 is kept when the sample has fewer than three channels, which
            // selects the dark-background branch under Auto.
            double avgBGColor = 50;
            int threshType;
            Scalar bgScalarBin;
            Scalar dbgRect;

            //Find out if background color is closer to white or to black
            if (bgPtTL != null && bgPtTL.length >= 3) {
                avgBGColor = (bgPtTL[0] + bgPtTL[1] + bgPtTL[2]) / 3.0;
            }

            tgl = dataModelInstance.getDMbgTgl();

            // Because && binds before ||, a toggle ending in "Black" always takes this branch, and
            // Auto takes it only when the average is at most 175; an average of 200 under Auto
            // goes to the light branch.
            if ((avgBGColor <= 175 && tgl.endsWith("Auto")) || tgl.endsWith("Black")) {
                //Background is closer to black tone, define other variables
                threshType = Imgproc.THRESH_BINARY_INV;
                bgScalarBin = new Scalar(0);
                dbgRect = new Scalar(0, 255, 0);
            } else {
                //Background is closer to white tone, define other variables
                threshType = Imgproc.THRESH_TOZERO;
                bgScalarBin = new Scalar(255);
                dbgRect = new Scalar(255, 0, 0);
            }

            double binaryImageThreshold = pThresh;

            assert bgPtTL != null;
            Scalar bgScalar = new Scalar(bgPtTL[0], bgPtTL[1], bgPtTL[2]);

            double oH = originalMat.rows();
            double oW = originalMat.cols();
            // Padding each side by the diagonal minus the shorter side leaves room for any
            // rotation; for 300x400, the diagonal is 500, diffH is 200, diffW is 100, and 200
            // pixels per side give an 800x700 working image.
            double rect_diag1 = Math.sqrt((oH*oH) + (oW*oW));
            int diffH = (int)rect_diag1 - (int)oH;
            int diffW = (int)rect_diag1 - (int)oW;
            int diffMax = Math.max(diffH, diffW);

            Mat workingMat = new Mat();

            int bType = Core.BORDER_CONSTANT;
            int blurRange = 11;

            //Initial padding to prevent possible rotate/crop cropping
            Core.copyMakeBorder(originalMat, workingMat, (diffMax), (diffMax), (diffMax), (diffMax), bType, bgScalar);

            oH = workingMat.rows();
            oW = workingMat.cols();
            // Rotating about the centre of the padded image with an unchanged output size keeps
            // the content inside the added border.
            Point center = new Point(oW / 2.0, oH / 2.0);

            Mat rotatedMatrixMat = Imgproc.getRotationMatrix2D(center, pRotI, 1.0);

            Size pyt_size1 = new Size(workingMat.width(), workingMat.height());

            //Perform rotation
            Imgproc.warpAffine(workingMat, workingMat, rotatedMatrixMat, pyt_size1, Imgproc.INTER_CUBIC, bType, bgScalar);

            rotatedMatrixMat.release();

            //Clone the rotated original (without any changes) for use later
            Mat preblurryMat = workingMat.clone();

            //Apply median blur to prevent "salt and pepper" noise
            Imgproc.medianBlur(workingMat, workingMat, blurRange);

            //Create mat filled with the background tone
            Mat binaryMatI = new Mat();
            binaryMatI.create(new Size(workingMat.cols(), workingMat.rows()), CvType.CV_8UC1);

            binaryMatI.setTo(bgScalarBin);

            //Create gray mat version of original image
            Mat grayMatI = new Mat();
            Imgproc.cvtColor(workingMat, grayMatI, Imgproc.COLOR_BGR2GRAY);

            //Apply binary threshold
            Imgproc.threshold(grayMatI, binaryMatI, binaryImageThreshold, 255, threshType);

            List<MatOfPoint> contours = new ArrayList<>();
            // RETR_LIST returns every contour without a hierarchy, and CHAIN_APPROX_SIMPLE keeps
            // only the end points of straight runs, which is enough for a rectangle fit.
            Imgproc.findContours(binaryMatI, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            binaryMatI.release();

            List<Point> pt = new ArrayList<>();
            //========================================================
            //Loop through contours, edges, and points that are not on the boundary

            for (int i = 0; i < contours.size(); i++) {
                for (int j = 0; j < contours.get(i).toArray().length; j++) {

                    Point p = contours.get(i).toArray()[j];

                    if (!isOnBoundary(p, workingMat)) {
                        pt.add(p);

                    }
                }
            }

            MatOfPoint2f pts = new MatOfPoint2f();
            pts.fromList(pt);

            // The rectangle is fitted to the pooled points of all contours, so it encloses every
            // interior edge point and not one contour alone.
            RotatedRect minRect = Imgproc.minAreaRect(pts);
            //Draw rotated rect for visualization
            Point[] point = new Point[4];
            minRect.points(point);
            for (int i = 0; i < 4; ++i) {
                // The outline is drawn on the blurred working copy only, so it never appears in
                // the cropped output.
                Imgproc.line(workingMat, point[i], point[(i + 1) % 4], new Scalar(255, 0, 0));
            }

            Mat rotatedOrigMat = new Mat();

            double angle = minRect.angle;
            // rect_size refers to the same Size object as minRect.size, so the swap below also
            // changes the rectangle's own size.
            Size rect_size = minRect.size;

            // Angles above 45 are folded back by 90 degrees with width and height swapped; an
            // angle of 80 becomes -10, so the item is turned by the smaller amount.
            if (minRect.angle > 45.0) {
                angle = angle - 90.0;
                double tmp = rect_size.width;
                rect_size.width = rect_size.height;
                rect_size.height = tmp;
            }

            //------------------------------------------------------------------------------------------------------
                //Rotate original (without median blur)
                //--------------------------------------------------------------------------

                Mat rotatedMatrixMat2 = Imgproc.getRotationMatrix2D(minRect.center, angle, 1.0);

                //Perform rotation
                Imgproc.warpAffine(preblurryMat, rotatedOrigMat, rotatedMatrixMat2, preblurryMat.size(), Imgproc.INTER_CUBIC, bType, bgScalar);

                preblurryMat.release();

                rotatedMatrixMat2.release();

            //------------------------------------------------------------------------------------------------------

            //Skip secondary rotate/crop and just crop original rotated image
            if (pRotF == 0.0) {

                rect_size.width = rect_size.width + (pPad * 2);
                rect_size.height = rect_size.height + (pPad * 2);

                //Crop to minimum rectangle
                Imgproc.getRectSubPix(rotatedOrigMat, rect_size, minRect.center, croppedMat);

            } else {
                //Perform secondary rotate and crop

                croppedMat = finalRotationCropSingleStamp(rotatedOrigMat, workingMat, bgScalarBin, bgScalar, threshType, pt);

            }

        } catch (Exception e) {
            // The file is logged at most once, and croppedMat is still the empty Mat created at
            // the start.
            addErrorToLogSingleStamp("(e06: Unable to perform rotation/crop) – ");
        }

        return croppedMat;
    }

    /**
     * This method re-detects the item in the straightened image, turns it by the final rotation
     * about the item's own centre, then detects it again and crops its axis-aligned bounding box
     * plus padding; on any exception it logs e05 and returns null.
     */
    public Mat finalRotationCropSingleStamp(Mat rotatedOrigMat, Mat workingMat, Scalar bgScalarBin, Scalar bgScalar, Integer threshType, List<Point> pt) {

        Mat croppedMat;

        try {

            // Blurring a clone leaves rotatedOrigMat sharp for the crop.
            Mat blurMat = rotatedOrigMat.clone();

            int blurRange = 11;
            //Apply median blur to prevent "salt and pepper" noise
            Imgproc.medianBlur(blurMat, blurMat, blurRange);

            //Create mat filled with the background tone
            Mat binaryMatF = new Mat();
            binaryMatF.create(new Size(blurMat.cols(), blurMat.rows()), CvType.CV_8UC1);
            binaryMatF.setTo(bgScalarBin);

            //Create gray mat version of original image
            Mat grayMatF = new Mat();
            Imgproc.cvtColor(blurMat, grayMatF, Imgproc.COLOR_BGR2GRAY);

            double binaryImageThreshold = 100;

            double pRotF = 0.0;
            double pPad = 0.0;

            //Read in preview values to parameter variables
            binaryImageThreshold = Double.parseDouble(dataModelInstance.getDMpThreshold());
            pRotF = Double.parseDouble(dataModelInstance.getDMpRotF());
            pPad = Double.parseDouble(dataModelInstance.getDMpPad());

            //Apply threshold to gray mat
            Imgproc.threshold(grayMatF, binaryMatF, binaryImageThreshold, 255, threshType);
            grayMatF.release();

            List<MatOfPoint> contoursC = new ArrayList<>();
            Imgproc.findContours(binaryMatF, contoursC, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            binaryMatF.release();

            // minXC starts at 0 and rises to the largest interior x, while maxXC starts at the
            // width and falls to the smallest; minYC and maxYC work the same way for y.
            double minXC = 0;
            double maxXC = blurMat.width();
            double minYC = 0;
            double maxYC = blurMat.height();

            blurMat.release();

            for (int i = 0; i < contoursC.size(); i++) {
                for (int j = 0; j < contoursC.get(i).toArray().length; j++) {

                    Point pC = contoursC.get(i).toArray()[j];

                    // workingMat has the same size as rotatedOrigMat, because both derive from the
                    // same padded image, so the 3-pixel edge test matches this image.
                    if (!isOnBoundary(pC, workingMat)) {
                        pt.add(pC);

                        //Track the bounds of the interior (non-boundary) points
                        if (pC.x > minXC) {
                            minXC = pC.x;
                        }
                        if (pC.x < maxXC) {
                            maxXC = pC.x;
                        }

                        if (pC.y > minYC) {
                            minYC = pC.y;
                        }
                        if (pC.y < maxYC) {
                            maxYC = pC.y;
                        }
                    }
                }
            }
            // Released only once every point has been checked against its size.
            workingMat.release();

            // The midpoint of the interior bounds becomes the centre of rotation; interior x from
            // 40 to 160 gives maxXC 40 and minXC 160, so the centre x is 40 + 120/2 = 100.
            Point frCenterC = new Point(maxXC + ((minXC - maxXC)/2.0), maxYC + ((minYC - maxYC)/2.0));

            //Rotation must be opposite sign
            pRotF = -pRotF;

            double oH = rotatedOrigMat.rows();
            double oW = rotatedOrigMat.cols();
            double rect_diag1 = Math.sqrt((oH*oH) + (oW*oW));
            // The output is a square with the side of the input's diagonal; an 800x700 input (rows
            // x cols) has a diagonal of about 1063, so it becomes about 1063x1063.
            Size pyt_size1 = new Size(rect_diag1, rect_diag1);

            Mat rotatedMatrixFMat = Imgproc.getRotationMatrix2D(frCenterC, pRotF, 1.0);

            int bType = Core.BORDER_CONSTANT;

            //Perform second rotation
            Imgproc.warpAffine(rotatedOrigMat, rotatedOrigMat, rotatedMatrixFMat, pyt_size1, Imgproc.INTER_CUBIC, bType, bgScalar);

            rotatedMatrixFMat.release();

            //Clone the rotated original
            Mat blurMatF = rotatedOrigMat.clone();

            //Apply median blur to prevent "salt and pepper" noise
            Imgproc.medianBlur(blurMatF, blurMatF, blurRange);

            //Create mat filled with the background tone
            Mat binaryMatF2 = new Mat();
            binaryMatF2.create(new Size(blurMatF.cols(), blurMatF.rows()), CvType.CV_8UC1);
            binaryMatF2.setTo(bgScalarBin);

            //Create gray mat version of original image
            Mat grayMatF2 = new Mat();
            Imgproc.cvtColor(blurMatF, grayMatF2, Imgproc.COLOR_BGR2GRAY);

            //Apply threshold to gray mat
            Imgproc.threshold(grayMatF2, binaryMatF2, binaryImageThreshold, 255, threshType);
            grayMatF2.release();

            List<MatOfPoint> contours = new ArrayList<>();
            Imgproc.findContours(binaryMatF2, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            binaryMatF2.release();

            double minX = 0;
            double maxX = blurMatF.width();
            double minY = 0;
            double maxY = blurMatF.height();

            for (int i = 0; i < contours.size(); i++) {
                for (int j = 0; j < contours.get(i).toArray().length; j++) {

                    Point p = contours.get(i).toArray()[j];

                    // The edge test now uses blurMatF, whose square size differs from the earlier
                    // working image.
                    if (!isOnBoundary(p, blurMatF)) {
                        pt.add(p);

                        //Track the bounds of the interior (non-boundary) points
                        if (p.x > minX) {
                            minX = p.x;
                        }
                        if (p.x < maxX) {
                            maxX = p.x;
                        }

                        if (p.y > minY) {
                            minY = p.y;
                        }
                        if (p.y < maxY) {
                            maxY = p.y;
                        }
                    }
                }
            }

            blurMatF.release();

            //Use bounds to define RECTANGLE for rotated original
            double bbw = (minX - maxX) + (pPad * 2);
            double bbh = (minY - maxY) + (pPad * 2);

            Size flatRectSize = new Size(bbw, bbh);
            Point frCenter = new Point(maxX + ((minX - maxX) / 2.0), maxY + ((minY - maxY) / 2.0));

            croppedMat = new Mat();
            // getRectSubPix takes a window of the given size centred on frCenter, filling any part
            // that falls outside the image from the border pixels.
            Imgproc.getRectSubPix(rotatedOrigMat, flatRectSize, frCenter, croppedMat);

            rotatedOrigMat.release();

        } catch (Exception e) {
            // Returning null tells the caller this pass failed; the caller stores that null as the
            // final Mat.
            addErrorToLogSingleStamp("(e05: Unable to perform rotation/crop) – ");
            croppedMat = null;
        }

        return croppedMat;

    }

    /**
     * Records one entry per source file, in the form prefix plus absolute path; if any existing
     * entry already contains that path, later errors for the same file add nothing.
     */
    public void addErrorToLogSingleStamp(String s) {

        boolean matchFound = false;
        String t = dataModelInstance.getDMSelectedFile().getAbsolutePath();

        for (int a = 0; a < dataModelInstance.getDMunprocessedFiles().size(); a++) {
            // A substring match is used, so an entry for a longer path that contains this one also
            // counts as a match.
            if (dataModelInstance.getDMunprocessedFiles().get(a).contains(t)) {
                matchFound = true;
                break;
            }
        }

        if (!matchFound) {
            dataModelInstance.getDMunprocessedFiles().add(s + t);
        }

    }

    /**
     * Builds the output path from the export settings and the zero-based fileCounter, and picks a
     * free numbered name when overwriteOpt is true and the target file already exists.
     */
    public String renameOutputSingleStamp(int fileCounter) {

        Boolean outputOpt = dataModelInstance.getDMoOutput();
        String outputLoc = dataModelInstance.getDMoOutputLoc();
        Boolean overwriteOpt = dataModelInstance.getDMoOverwrite();
        String pref = dataModelInstance.getDMoPrefix();
        String core = dataModelInstance.getDMoCore();
        String coreN = "";
        String suff = dataModelInstance.getDMoSuffix();
        String sep1 = dataModelInstance.getDMoSep1();
        String sep2 = dataModelInstance.getDMoSep2();
        boolean coreName = dataModelInstance.getDMoCoreName();
        boolean incrPref = dataModelInstance.getDMoIncPrefix();
        boolean incrCore = dataModelInstance.getDMoIncCore();
        boolean incrSuff = dataModelInstance.getDMoIncSuffix();
        List<Path> relativePaths = dataModelInstance.getDMrelativeFilepaths();

        //Read path components of the selected file
        File file = dataModelInstance.getDMSelectedFile();
        // The result of FilePathComponents is used with index 2 as the name without extension,
        // index 3 as the source extension and index 4 as the source folder.
        String[] fileComponents = FileChooserClass.FilePathComponents(file);
        String filenameWOext = fileComponents[2];

        String ext = "";

        // Any format containing "Source" keeps the input's extension; otherwise the first
        // character is dropped, so ".png" gives "png".
        if (dataModelInstance.getDMoFileFormat().matches("(.*)Source(.*)")) { //If "Source" file format in Export Settings menu
            ext = fileComponents[3];
        } else {
            ext = dataModelInstance.getDMoFileFormat().substring(1); // Strip out . from file format
        }


        //Update prefix and suffix if increment is selected
        if (incrPref && pref.matches("[0-9]+")) {
            pref = String.valueOf(Integer.parseInt(pref) + fileCounter);
        } else if (incrPref && !pref.matches("[0-9]+")) {
            pref = pref + String.valueOf(fileCounter + 1);
        }

        if (incrSuff && suff.matches("[0-9]+")) {
            suff = String.valueOf(Integer.parseInt(suff) + fileCounter);
        } else if (incrSuff && !suff.matches("[0-9]+")) {
            suff = suff + String.valueOf(fileCounter + 1);
        }

        if (coreName) { //If "Retain core name" is selected in Export Settings menu
            coreN = filenameWOext;
        }

        //Update core if it is numeric
        if (incrCore && core.matches("[0-9]+")) {
            core = coreN + String.valueOf(Integer.parseInt(core) + fileCounter);
        } else if (incrCore && !core.matches("[0-9]+")) { //If "Increment" is selected and core is a string
            core = coreN + core + String.valueOf(fileCounter + 1);
        } else if (!incrCore && !Objects.equals(core, "")) {
            core = coreN + core;
        } else if (Objects.equals(core, "")) { //If core has not been assigned a value by user
            core = filenameWOext;
        }

        //Get output folder path
        String folderPath = "";
        String fullPathWext = "";
        // With outputOpt false, the output goes beside the source file; otherwise one trailing
        // separator is trimmed from the chosen location so the join below does not double it.
        if (!outputOpt) { //If "same folder" selected, use same folder
            folderPath = fileComponents[4];
        } else if (outputLoc.endsWith(File.separator)) { //If it ends in "/" or "\" then remove it
            outputLoc = outputLoc.substring(0, outputLoc.length() - 1);
            folderPath = outputLoc;
        } else {
            folderPath = outputLoc;
        }

        //Construct the filename while preserving "." for last part of extension
        fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;

        //If a directory was drag/dropped, recreate the folder structure with new/old output names in the output location
        if (relativePaths != null) {
            Path relativePath = relativePaths.get(fileCounter);
            Path relativePathwoFilename = relativePath.getParent();

            //Make the folder structure in the output location
            File outputFile = new File(folderPath, String.valueOf(relativePath));
            // Creating the parent directories of folderPath/relativePath recreates the dropped
            // tree, so "scans/a.tif" yields folderPath/scans before the new name is placed inside
            // it.
            outputFile.getParentFile().mkdirs();

            //Recreate the folder/file path with the correct new output name
            if (relativePathwoFilename!=null) { //If the dropped within directory/folder structure exists
                fullPathWext = folderPath + File.separator + relativePathwoFilename + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;
            } else { //If the dropped directory only contained one level of folder (the dropped level)
                fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;
            }

            File newFile = new File(fullPathWext);

            //Check for overwrite option and if the file already exists, cycle through suffixes until no match is found
            if (overwriteOpt && newFile.exists() && newFile.isFile()) {
                for (int i = 2; i < 100000; i++) {
                    //Recalculate new path with new filename
                    if (relativePathwoFilename!=null) { //If the dropped within directory/folder structure exists
                        fullPathWext = folderPath + File.separator + relativePathwoFilename + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    } else { //If the dropped directory only contained one level of folder (the dropped level)
                        fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    }

                    File fileNew = new File(fullPathWext);
                    if (fileNew.exists() && fileNew.isFile()) {
                        continue;
                    } else {
                        break;
                    }
                }
            }
        } else { //No directory was dropped

            fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;

            File newFile = new File(fullPathWext);


            // This is the same free-name search as above, but without the relative folder part.
            if (overwriteOpt && newFile.exists() && newFile.isFile()) {
                for (int i = 2; i < 100000; i++) {
                    //Recalculate new path with new filename
                    fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    File fileNew = new File(fullPathWext);
                    if (fileNew.exists() && fileNew.isFile()) {
                        continue;
                    } else {
                        break;
                    }
                }
            }

        }

        return fullPathWext;

    }

    /**
     * The written file's format comes from the export setting or, for "Source", from the target
     * path's own extension. Each metadata writer's IOException is printed and logged as e10
     * against the current subimage number, not passed to the caller.
     */
    public void saveImageSingleStamp(String filePath) throws IOException {

        metadataWrite metadataWrite = new metadataWrite();

        File newFile = new File(filePath);
        String[] fileComponents = FileChooserClass.FilePathComponents(newFile);
        String ext = "";

        if (dataModelInstance.getDMoFileFormat().matches("(.*)Source(.*)")) { //If "Source" file format in Export Settings menu
            ext = fileComponents[3];
        } else {
            ext = dataModelInstance.getDMoFileFormat().substring(1); // Strip out . from file format
        }

        // Slot 0 of the DPI array decides whether metadata can be written; null means no DPI was
        // read.
        Integer[] intDPI = metadataRead.readDpiFromImage();

        //Write metadata when possible
        if ((ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) && intDPI[0] != null && intDPI[0] != 0) {
            try {
                metadataWrite.writeJPG(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        } else if (ext.equalsIgnoreCase("png") && intDPI[0] != null) {
            try {
                metadataWrite.writePNG(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        } else if ((ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")) && intDPI[0] != null && intDPI[0] != 0) {
            try {
                metadataWrite.writeTIFF(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        } else if (ext.equalsIgnoreCase("bmp")) {
            try {
                metadataWrite.writeBMP(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        } else {
            try {
                metadataWrite.writeNoMeta(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        }
    }

}
