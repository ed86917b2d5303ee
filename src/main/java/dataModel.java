import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.Rectangle;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/*

the data model (just a class, not a controller) holds references and manipulates data able to be manipulated by 
either mainController or any other controller (possibly all of them). 
this allows mainController to set and get/etc variables for green and yellow bounding boxes and etc 
 */

// private variables are being instantiated and given default values

public class dataModel {

// ------------------------------------------------------------------------------------------------
// import tab variables 

    private File selectedFile;
    /**
     * Fields with no initializer start as null, or as false and 0 for the primitive boolean and
     * int fields, until their setter runs. The boxed Boolean and Integer fields throw
     * NullPointerException if they are unboxed before being set.
     */
    private String processingPath;
// tab Main
    private Boolean ddBypass;
// tab Digital Darkroom
    private String ddTgl;
// tab Background
    private String bgTgl;
// tab Processing
    private String pThresh;
    /**
     * Rotation and pad values are stored as text, so any numeric use must parse them and cope with
     * non-numeric input.
     */
    private String pRotI;
    private String pRotF;
    private String pPad;
// tab Detection
    private String dThresh;
    /**
     * Detection values are strings as well and need parsing before numeric use.
     */
    private String dTol;
    private String dMin;
    private String dMax;
// tab Output
    private Boolean oCoreName;
    /**
     * These flags are boxed Booleans and stay null until set, so testing a getter result in a
     * plain if throws NullPointerException before then.
     */
    private Boolean oIncPrefix;
    private Boolean oIncCore;
    private Boolean oIncSuffix;
    private String oPrefix;
    private String oCore;
    private String oSuffix;
    private String oSep1;
    private String oSep2;
    private String oFileFormat;
    /**
     * ResizeImage compares oResizeOpt exactly to "None", "Percentage", "Max H", "Max W" and
     * "Longest Side". Any other text leaves the size unchanged.
     */
    private String oResizeOpt;
    private String oResizeSize;
    private Boolean oOverwrite;
    private Boolean oOutput;
    private String oOutputLoc;

// global mat for use for all things
    private Mat matFinal;

// ------------------------------------------------------------------------------------------------

// count files held in mainController --  
    private List<Path> relativeFilepaths; 

// keeps track if the first image loaded is a single file    
    private boolean boolInitialLoad;
// file counter
    private Integer fileCounter;

// ------------------------------------------------------------------------------------------------

// set when the drop loop has finished
    private boolean dropLoopFinished;

// boolean for if the file name counter can be 'reset' to false
    private boolean singleFile;

// ------------------------------------------------------------------------------------------------

// for the potential unprocessed files that the checkFile method will return (preImportErrorHandling)
    private ArrayList<String> unprocessedFiles = new ArrayList<>();

// for the boolean set when a drop or browse occurs and a target is what calls the first part of file import methods 
    private boolean viaTarget;

// ------------------------------------------------------------------------------------------------    

// for all bounding boxes -- hold grayscale bounding box mats    
    private List<Mat> bboxImg = new ArrayList<>();

// for reordering when bounding box rows are detected - holds the index number of the corresponding Mat    
    private List<Integer> bboxOrder = new ArrayList<>();

// holds the number of bounding boxes detected 
    private Integer bboxCount;

// for all cropped image dimensions
    private List<List<Integer>> bboxDimensionsArrayG = new ArrayList<>();

// for mat images that have yellow boxes
    private List<List<Integer>> bboxDimensionsArrayY = new ArrayList<>();
    /**
     * List fields with initializers start empty, not null. A setter swaps in a new list object, so
     * a list fetched earlier from a getter stays the old one.
     */
    private List<Mat> bboxImgYellow = new ArrayList<>();
  
// for holding pre-combined pre-scaled mat and their order when creating the combined mat
    private List<Mat> bboxImgPreCombine = new ArrayList<>();
    private List<Integer> bboxOrderPreCombine = new ArrayList<>();

// holds a value when the subimage splitter is activated
    private int subimageNumber;

// if subimage detection was successful, this is true
    private boolean toSubimage;

// ------------------------------------------------------------------------------------------------

// holds the subimage Mats for processing
    private List<Mat> finalSubimagesMat = new ArrayList<>();
// holds the subimage paths for processing
    private List<String> finalSubimagesPath = new ArrayList<>();

// holds the selected subimage Mat (used for either threshold or rotation slider)
    private Mat reprocessSubimageMat;
// holds the selected subimage threshold 
    private String reprocessSubimageThreshold;
// holds the selected subimage rotatation variables 
    private String reprocessSubimageRotI;
    /**
     * Reprocess rotation values are strings like the tab values and need parsing before use.
     */
    private String reprocessSubimageRotF;
// holds the selected subimage pad variables 
    private String reprocessSubimagePad;
// refresh this boolean after the above array values have been changed (processSlidersAndTF in the crop tab)
    private boolean reprocessSubimage;

// holds the number to keep track if a subimage has been treated and is fixed for an export
    private int subimagesWithErrors;
// this boolean will keep track if a subimage is not a 'true' boundingbox (so to prevent it from saved in findCountoursAndSubimages)
// this boolean is set to true in the handleButtonFix(...) method and is referenced in preprocessImages method
    private boolean subimageHasError;

// array of subimages that need to be fixed. this array is set in the dialogSavePageAndSubimages method and popped from in the 
// handleButtonSave method
    private List<Integer> subimagesWithErrorsList = new ArrayList<>();

// ------------------------------------------------------------------------------------------------

// holds the matImageFinal Mat to be run in the ResizeImage class   
    private Mat finalSubimageMatForResize;

//-- global mats. instantiated in the mainController
// for the preview (to display)
// mats for the rectangle drawings  -- these should be all the same dimensions as matCropped  
    private Mat matRectangles;
    /**
     * Both rectangle mats are null until assigned. The model keeps only references and does not
     * compare their dimensions with matCropped.
     */
    private Mat matRectanglesBlue;
// original mat for all mats to be built from
    private Mat matOriginal;
// mat for when cropped image is performed on
    private Mat matCropped;

// ---

// holds the image dimensions for all completion checks
    private List<Integer> completionCounts; 

// ------------------------------------------------------------------------------------------------

    private List<Point> omitPoint = new ArrayList<>();
    /**
     * Both omit point lists start empty, and their setters replace the list object rather than its
     * contents.
     */
    private List<Point> omitPointBlue = new ArrayList<>();

// for checks

// for when a crop was initiated as a raw image
    private boolean initiallyMulti;

// for when a crop is being re-entered by the btnEdit button
    private boolean comingFromCrop;

// will be marked as true when the crop is good for extraction
    private boolean cleanExtract;

// for check if there is more than one cropped area
    private List<Rectangle> extractionRectangles = new ArrayList<>();

// ------------------------------------------------------------------------------------------------

// for finding subimages without needing the preprocessImages method

    private List<Rectangle> blueRectangles = new ArrayList<>();
    private List<Rectangle> autodetectedRectangles = new ArrayList<>();
    /**
     * Defaults to 0 until set.
     */
    private int preExtractionBoxesFromImgOrder;

// ------------------------------------------------------------------------------------------------

    public void setDMSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
    }

    public File getDMSelectedFile() {
        return selectedFile;
    }

    public void setDMprocessingPath(String processingPath) {
        this.processingPath = processingPath;     
    }

    public String getDMprocessingPath() {
        return processingPath;
    }

// tab Main
    public void setDMddBypass(Boolean ddBypass) {
        this.ddBypass = ddBypass;     
    }

    public Boolean getDMddBypass() {
        // Returns null if setDMddBypass has not run yet.
        return ddBypass;
    }    

// tab Digital Darkroom
    public void setDMddTgl(String ddTgl) {
        this.ddTgl = ddTgl;     
    }

    public String getDMddTgl() {
        return ddTgl;
    }

// tab Background
    public void setDMbgTgl(String bgTgl) {
        this.bgTgl = bgTgl;     
    }

    public String getDMbgTgl() {
        return bgTgl;
    }

// tab Processing
    public void setDMpThreshold(String pThresh) {
        this.pThresh = pThresh;     
    }

    public String getDMpThreshold() {
        return pThresh;
    }  

    public void setDMpRotI(String pRotI) {
        this.pRotI = pRotI;     
    }

    public String getDMpRotI() {
        return pRotI;
    }    

    public void setDMpRotF(String pRotF) {
        this.pRotF = pRotF;     
    }

    public String getDMpRotF() {
        return pRotF;
    }        

    public void setDMpPad(String pPad) {
        this.pPad = pPad;     
    }

    public String getDMpPad() {
        return pPad;
    }        

// tab Detection
    public void setDMdThreshold(String dThresh) {
        this.dThresh = dThresh;     
    }

    public String getDMdThreshold() {
        return dThresh;
    }   

    public void setDMdTol(String dTol) {
        this.dTol = dTol;     
    }

    public String getDMdTol() {
        return dTol;
    }

    public void setDMdMin(String dMin) {
        this.dMin = dMin;     
    }

    public String getDMdMin() {
        return dMin;
    }   

    public void setDMdMax(String dMax) {
        this.dMax = dMax;     
    }

    public String getDMdMax() {
        return dMax;
    }  

// tab Output
    public void setDMoCoreName(Boolean oCoreName) {
        this.oCoreName = oCoreName;     
    }

    public Boolean getDMoCoreName() {
        return oCoreName;
    }   

    public void setDMoIncPrefix(Boolean oIncPrefix) {
        this.oIncPrefix = oIncPrefix;     
    }

    public Boolean getDMoIncPrefix() {
        return oIncPrefix;
    }

    public void setDMoIncCore(Boolean oIncCore) {
        this.oIncCore = oIncCore;     
    }

    public Boolean getDMoIncCore() {
        return oIncCore;
    }   

    public void setDMoIncSuffix(Boolean oIncSuffix) {
        this.oIncSuffix = oIncSuffix;     
    }

    public Boolean getDMoIncSuffix() {
        return oIncSuffix;
    }     

    public void setDMoPrefix(String oPrefix) {
        this.oPrefix = oPrefix;     
    }

    public String getDMoPrefix() {
        return oPrefix;
    }  

    public void setDMoCore(String oCore) {
        this.oCore = oCore;     
    }

    public String getDMoCore() {
        return oCore;
    }  

    public void setDMoSuffix(String oSuffix) {
        this.oSuffix = oSuffix;     
    }

    public String getDMoSuffix() {
        return oSuffix;
    }  

    public void setDMoSep1(String oSep1) {
        this.oSep1 = oSep1;     
    }

    public String getDMoSep1() {
        return oSep1;
    }  

    public void setDMoSep2(String oSep2) {
        this.oSep2 = oSep2;     
    }

    public String getDMoSep2() {
        return oSep2;
    }  

    public void setDMoFileFormat(String oFileFormat) {
        this.oFileFormat = oFileFormat;     
    }

    public String getDMoFileFormat() {
        return oFileFormat;
    }  

    public void setDMoResizeOpt(String oResizeOpt) {
        this.oResizeOpt = oResizeOpt;     
    }

    public String getDMoResizeOpt() {
        return oResizeOpt;
    }    

    public void setDMoResizeSize(String oResizeSize) {
        this.oResizeSize = oResizeSize;     
    }

    /**
     * Returned exactly as stored. ResizeImage parses it with Double.parseDouble, so null or text
     * such as "50%" makes the resize return null.
     */
    public String getDMoResizeSize() {
        return oResizeSize;
    }    

    public void setDMoOverwrite(Boolean oOverwrite) {
        this.oOverwrite = oOverwrite;     
    }

    public Boolean getDMoOverwrite() {
        return oOverwrite;
    }   

    public void setDMoOutput(Boolean oOutput) {
        this.oOutput = oOutput;     
    }

    public Boolean getDMoOutput() {
        return oOutput;
    }  

    public void setDMoOutputLoc(String oOutputLoc) {
        this.oOutputLoc = oOutputLoc;     
    }

    public String getDMoOutputLoc() {
        return oOutputLoc;
    }      

// ------------------------------------------------------------------------------------------------

// global mat for use for all things
    public void setDMMatFinal(Mat matFinal) {
        // ResizeImage reads this when toSubimage is false. The model keeps the caller's Mat
        // itself, so later edits to that Mat show through getDMMatFinal.
        this.matFinal = matFinal;     
    }

    public Mat getDMMatFinal() {
        return matFinal;
    }    

// ------------------------------------------------------------------------------------------------

// a list of the new relative file paths created when loading several file in a directory or folder(s) 
    public void setDMrelativeFilepaths(List<Path> relativeFilepaths) {
        // This field has no initializer, so it stays null until the first set.
        this.relativeFilepaths = relativeFilepaths;     
    }

    public List<Path> getDMrelativeFilepaths() {
        return relativeFilepaths;
    }    

// ------------------------------------------------------------------------------------------------

// used to check when a process is initially performed (aka when a single file is imported, for example)
    public void setDMboolInitialLoad(boolean boolInitialLoad) {
        this.boolInitialLoad = boolInitialLoad;     
    }

    public boolean getDMboolInitialLoad() {
        return boolInitialLoad;
    } 

// file counter
    public void setDMfileCounter(Integer fileCounter) {
        this.fileCounter = fileCounter;     
    }

    public Integer getDMfileCounter() {
        // Returns null until a counter value has been set.
        return fileCounter;
    }     

// ------------------------------------------------------------------------------------------------

// set when the drop loop has finished
    public void setDMdropLoopFinished(boolean dropLoopFinished) {
        this.dropLoopFinished = dropLoopFinished;     
    }

    public boolean getDMdropLoopFinished() {
        return dropLoopFinished;
    } 

// ------------------------------------------------------------------------------------------------

// boolean for if the file name counter can be 'reset' to false
    public void setDMsingleFile(boolean singleFile) {
        this.singleFile = singleFile;     
    }

    public boolean getDMsingleFile() {
        return singleFile;
    }      

// ------------------------------------------------------------------------------------------------

// for the potential unprocessed files that the checkFile method will return (preImportErrorHandling)
    public void setDMunprocessedFiles(ArrayList<String> unprocessedFiles) {
        // Passing null here makes getDMunprocessedFiles return null instead of the starting empty
        // list.
        this.unprocessedFiles = unprocessedFiles;     
    }

    public ArrayList<String> getDMunprocessedFiles() {
        return unprocessedFiles;
    }      

// boolean for if a file is being imported via target or method -- for the checkFile method(s)
    public void setDMviaTarget(boolean viaTarget) {
        this.viaTarget = viaTarget;     
    }

    public boolean getDMviaTarget() {
        return viaTarget;
    }     

// ------------------------------------------------------------------------------------------------

// for all bounding boxes
    public void setDMbboxImg(ArrayList<Mat> bboxImg) {
        // Takes an ArrayList although the getter returns List, so a list from getDMbboxImg needs a
        // cast or a copy before it is passed back. The other ArrayList setters work the same way.
        this.bboxImg = bboxImg;     
    }

    public List<Mat> getDMbboxImg() {
        // Returns the live list, so adding, removing or clearing through it changes what every
        // other caller of this getter sees.
        return bboxImg;
    }         

// ---

// for reordering when bounding box rows are detected
    public void setDMbboxOrder(ArrayList<Integer> bboxOrder) {
        this.bboxOrder = bboxOrder;     
    }

    public List<Integer> getDMbboxOrder() {
        return bboxOrder;
    }  

// holds the number of bounding boxes detected 
    public void setDMbboxCount(Integer bboxCount) {
        this.bboxCount = bboxCount;     
    }

    /**
     * Stored separately from bboxImg, so it changes only through this setter and does not follow
     * that list's size.
     */
    public Integer getDMbboxCount() {
        return bboxCount;
    }   

// for all cropped image dimensions
    public void setDMbboxDimensionsArrayG(List<List<Integer>> bboxDimensionsArrayG) {
        this.bboxDimensionsArrayG = bboxDimensionsArrayG;     
    }

    public List<List<Integer>>  getDMbboxDimensionsArrayG() {
        return bboxDimensionsArrayG;
    }       

// ---

// for mat images that have yellow boxes
    public void setDMbboxDimensionsArrayY(List<List<Integer>> bboxDimensionsArrayY) {
        this.bboxDimensionsArrayY = bboxDimensionsArrayY;     
    }

    public List<List<Integer>> getDMbboxDimensionsArrayY() {
        return bboxDimensionsArrayY;
    } 

    public void setDMbboxImgYellow(ArrayList<Mat> bboxImgYellow) {
        this.bboxImgYellow = bboxImgYellow;     
    }

    public List<Mat> getDMbboxImgYellow() {
        return bboxImgYellow;
    }    

// ---

// holding pre-combined pre-scaled mat and their order when creating the combined mat
    public void setDMbboxImgPreCombine (ArrayList<Mat> bboxImgPreCombine) {
        this.bboxImgPreCombine = bboxImgPreCombine;     
    }

    public List<Mat> getDMbboxImgPreCombine() {
        return bboxImgPreCombine;
    }  

    public void setDMbboxOrderPreCombine (ArrayList<Integer> bboxOrderPreCombine) {
        this.bboxOrderPreCombine = bboxOrderPreCombine;     
    }

    public List<Integer> getDMbboxOrderPreCombine() {
        return bboxOrderPreCombine;
    } 

// ---

// holds a value when the subimage splitter is activated
    public void setDMsubimageNumber(int subimageNumber) {
        this.subimageNumber = subimageNumber;     
    }

    public int getDMsubimageNumber() {
        return subimageNumber;
    }     

// if subimage detection was successful, this is true
    public void setDMtoSubimage(boolean toSubimage) {
        // Decides which mat ResizeImage resizes: finalSubimageMatForResize when true, matFinal
        // when false.
        this.toSubimage = toSubimage;     
    }

    public boolean getDMtoSubimage() {
        return toSubimage;
    }      

// ------------------------------------------------------------------------------------------------

// holds the subimage Mats for processing
    public void setDMfinalSubimagesMat(ArrayList<Mat> finalSubimagesMat) {
        // The paths list is set separately, and nothing here keeps the Mat list and the path list
        // the same length.
        this.finalSubimagesMat = finalSubimagesMat;     
    }

    public List<Mat> getDMfinalSubimagesMat() {
        return finalSubimagesMat;
    } 

// holds the subimage paths for processing
    public void setDMfinalSubimagesPath(ArrayList<String> finalSubimagesPath) {
        this.finalSubimagesPath = finalSubimagesPath;     
    }

    public List<String> getDMfinalSubimagesPath() {
        return finalSubimagesPath;
    }      

// ---

// holds the selected subimage Mat (used for either threshold or rotation slider)
    public void setDMreprocessSubimageMat(Mat reprocessSubimageMat) {
        // Holds the caller's Mat reference, so changes made to that Mat elsewhere show up here.
        this.reprocessSubimageMat = reprocessSubimageMat;     
    }

    public Mat getDMreprocessSubimageMat() {
        return reprocessSubimageMat;
    }   

// holds the selected subimage threshold
    public void setDMreprocessSubimageThreshold(String reprocessSubimageThreshold) {
        this.reprocessSubimageThreshold = reprocessSubimageThreshold;     
    }

    public String getDMreprocessSubimageThreshold() {
        return reprocessSubimageThreshold;
    }        

// holds the selected subimage rotatation variables
    public void setDMreprocessSubimageRotI(String reprocessSubimageRotI) {
        this.reprocessSubimageRotI = reprocessSubimageRotI;     
    }

    public String getDMreprocessSubimageRotI() {
        return reprocessSubimageRotI;
    }  

    public void setDMreprocessSubimageRotF(String reprocessSubimageRotF) {
        this.reprocessSubimageRotF = reprocessSubimageRotF;     
    }

    public String getDMreprocessSubimageRotF() {
        return reprocessSubimageRotF;
    }  

// holds the selected subimage pad variables
    public void setDMreprocessSubimagePad(String reprocessSubimagePad) {
        this.reprocessSubimagePad = reprocessSubimagePad;     
    }

    public String getDMreprocessSubimagePad() {
        return reprocessSubimagePad;
    }  

// refresh this boolean after the above array values have been changed (processSlidersAndTF in the crop tab)
    public void setDMreprocessSubimage(boolean reprocessSubimage) {
        // Only stores the flag. Nothing in the model resets it when the reprocess values change.
        this.reprocessSubimage = reprocessSubimage;     
    }

    public boolean getDMreprocessSubimage() {
        return reprocessSubimage;
    }    

// holds the number to keep track if a subimage has been treated and is fixed for an export
    public void setDMsubimagesWithErrors(int subimagesWithErrors) {
        // This counter is separate from subimagesWithErrorsList, and changing one does not change
        // the other.
        this.subimagesWithErrors = subimagesWithErrors;     
    }

    public int getDMsubimagesWithErrors() {
        return subimagesWithErrors;
    }   

// this boolean will keep track if a subimage is not a 'true' boundingbox (so to prevent it from saved in findCountoursAndSubimages)
// this boolean is set to true in the handleButtonFix(...) method and is referenced in preprocessImages method
    public void setDMsubimageHasError(boolean subimageHasError) {
        this.subimageHasError = subimageHasError;     
    }

    public boolean getDMsubimageHasError() {
        return subimageHasError;
    }     

// array of subimages that need to be fixed. this array is set in the dialogSavePageAndSubimages method and popped from in the 
// handleButtonSave method
    public void setDMsubimagesWithErrorsList(ArrayList<Integer> subimagesWithErrorsList) {
        // Accepts only an ArrayList, so passing back the List from the getter needs a cast or a
        // copy.
        this.subimagesWithErrorsList = subimagesWithErrorsList;     
    }

    /**
     * Returns the live list, so popping through this getter removes the entry from the model.
     */
    public List<Integer> getDMsubimagesWithErrorsList() {
        return subimagesWithErrorsList;
    } 

// ------------------------------------------------------------------------------------------------

// holds the matImageFinal Mat to be run in the ResizeImage class   
    public void setDMfinalSubimageMatForResize(Mat finalSubimageMatForResize) {
        // ResizeImage reads this instead of matFinal whenever toSubimage is true, so it must hold
        // a Mat by then or the resize returns null.
        this.finalSubimageMatForResize = finalSubimageMatForResize;     
    }

    public Mat getDMfinalSubimageMatForResize() {
        return finalSubimageMatForResize;
    }       

// ------------------------------------------------------------------------------------------------

// -- global mats. instantiated in the mainController
// for the preview (to display)
// mats for the rectangle drawings  -- these should be all the same dimensions as matCropped 

    public void setDMMatRectangles(Mat matRectangles) {
        this.matRectangles = matRectangles;     
    }

    public Mat getDMMatRectangles() {
        return matRectangles;
    } 

    public void setDMMatRectanglesBlue(Mat matRectanglesBlue) {
        this.matRectanglesBlue = matRectanglesBlue;     
    }

    public Mat getDMMatRectanglesBlue() {
        return matRectanglesBlue;
    }     

// original mat for all mats to be built from
    public void setDMMatOriginal(Mat matOriginal) {
        this.matOriginal = matOriginal;     
    }

    public Mat getDMMatOriginal() {
        return matOriginal;
    } 

// mat for when cropped image is performed on
    public void setDMMatCropped(Mat matCropped) {
        this.matCropped = matCropped;     
    }

    public Mat getDMMatCropped() {
        return matCropped;
    } 

// listData of all the current ('completion counts') dimensions of bounding boxes
    public void setDMcompletionCounts(List<Integer> completionCounts) {
        // Unlike most list fields, this one has no initializer and is null until set.
        this.completionCounts = completionCounts;     
    }

    public List<Integer> getDMcompletionCounts() {
        return completionCounts;
    }   

// ------------------------------------------------------------------------------------------------

    // Setter for omitPoint
    public void setDMomitPoint(List<Point> points) {
        this.omitPoint = points;
    }

    // Getter for omitPoint
    public List<Point> getDMomitPoint() {
        return omitPoint;
    }

    // Setter for omitPointBlue
    public void setDMomitPointBlue(List<Point> points) {
        this.omitPointBlue = points;
    }

    // Getter for omitPointBlue
    public List<Point> getDMomitPointBlue() {
        return omitPointBlue;
    }    

    public void setDMinitiallyMulti(boolean initiallyMulti) {
        this.initiallyMulti = initiallyMulti;
    }

    public boolean getDMinitiallyMulti() {
        return initiallyMulti;
    } 

    public void setDMcomingFromCrop(boolean comingFromCrop) {
        this.comingFromCrop = comingFromCrop;
    }

    public boolean getDMcomingFromCrop() {
        return comingFromCrop;
    }      

    public void setDMcleanExtract(boolean cleanExtract) {
        this.cleanExtract = cleanExtract;
    }

    public boolean getDMcleanExtract() {
        return cleanExtract;
    }   

// -------------

    // Setter for list
    public void setDMextractionRectangles(List<Rectangle> rectangles) {
        // Stores the given list itself with no null check, so passing null makes the getter return
        // null.
        this.extractionRectangles = rectangles;
    }    

    // Getter for list
    public List<Rectangle> getDMextractionRectangles() {
        return extractionRectangles;
    }          

    // Setter for list
    public void setDMblueRectangles(List<Rectangle> rectangles) {
        this.blueRectangles = rectangles;
    }    

    // Getter for list
    public List<Rectangle> getDMblueRectangles() {
        return blueRectangles;
    }     

// -------------

    // Setter for list
    public void setDMautodetectedRectangles(List<Rectangle> rectangles) {
        this.autodetectedRectangles = rectangles;
    }    

    // Getter for list
    public List<Rectangle> getDMautodetectedRectangles() {
        return autodetectedRectangles;
    }   

    // Setter for order
    public void setDMpreExtractionBoxesFromImgOrder(int order) {
        this.preExtractionBoxesFromImgOrder = order;
    }    

    // Getter for order
    public int getDMpreExtractionBoxesFromImgOrder() {
        return preExtractionBoxesFromImgOrder;
    }          
// -------------    

// all data holders are private and can only be changed in the data model class (here)

// use call to (dataModel)dataModelInstance.set__() before any button modifiers
// a button modifier can be choiceBox dropdown, button press (checkbox if needed - seperate method if different action), textfield
}
