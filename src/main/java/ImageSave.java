import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Label;

import org.opencv.core.Mat;

public class ImageSave {
    private dataModel dataModelInstance;
    private metadataRead metadataRead;
    private Label lblCompletionReport;
    private static Thread backgroundThread;
    private static Thread backgroundThread2;
    private static Thread backgroundThread3;
    private static Thread backgroundThread4;
    private mainControllerSingleton mainControllerSingletonInstance;
    /**
     * Field initializers run before the constructor body, and both read the same singleton's
     * controller.
     */
    private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

    public ImageSave() {
        mainControllerSingletonInstance = mainControllerSingleton.getInstance();
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        lblCompletionReport = mainControllerSingletonInstance.getMainControllerInstance().lblCompletionReport;
        metadataRead = new metadataRead();
    }

    /**
     * Runs on the caller's thread, with no progress updates and no error report.
     */
    public void saveMultiFromAuto(String filePath){
        for (int i = 0; i < dataModelInstance.getDMbboxImg().size(); i++) {
            int currentFileIndex = i + 1;
            // The i-th order entry picks which image is processed, but the loop position i is what
            // gets passed on.
            int m = dataModelInstance.getDMbboxOrder().get(i);
            Mat subImageMat = dataModelInstance.getDMbboxImg().get(m);
            // DMddBypass is forced on while one subimage is processed and then put back to its
            // earlier value, so the setting is unchanged after each iteration.
            boolean initBypass = dataModelInstance.getDMddBypass();
            if (initBypass == false) {
                dataModelInstance.setDMddBypass(true);
            }
            dataModelInstance.setDMsubimageNumber(currentFileIndex);
            ProcessSingleFromMulti processSingleFromMulti = new ProcessSingleFromMulti();
            processSingleFromMulti.processImageSingleFromMulti(subImageMat, filePath, i);
            dataModelInstance.setDMddBypass(initBypass);
        }
    }

    public void saveMultiFromMain(String filePath) {
        Task task = new Task() {
            @Override
            protected Void call() throws Exception {
                // Every count is consumed inside the loop before the waiting thread is created, so
                // its await returns straight away.
                CountDownLatch latch = new CountDownLatch(dataModelInstance.getDMbboxImg().size());

                //subimage errors
                dataModelInstance.setDMsubimagesWithErrors(0);

                for (int i = 0; i < dataModelInstance.getDMbboxImg().size(); i++) {
                    //reset subimage error bool to false
                    dataModelInstance.setDMsubimageHasError(false);

                    int currentFileIndex = i + 1;

                    int m = dataModelInstance.getDMbboxOrder().get(i);
                    Mat subImageMat = dataModelInstance.getDMbboxImg().get(m);
                    boolean initBypass = dataModelInstance.getDMddBypass();
                    if (initBypass == false) {
                        dataModelInstance.setDMddBypass(true);
                    }
                    dataModelInstance.setDMsubimageNumber(currentFileIndex);
                    ProcessSingleFromMulti processSingleFromMulti = new ProcessSingleFromMulti();
                    processSingleFromMulti.processImageSingleFromMulti(subImageMat, filePath, i);
                    dataModelInstance.setDMddBypass(initBypass);
                    int totalFiles = dataModelInstance.getDMbboxImg().size();
                    // The 1-based index gives a fraction of the total. For example, the 3rd of 4
                    // files gives 0.75.
                    double progress = (double) currentFileIndex / totalFiles;
                    updateProgress(progress, 1.0);
                    latch.countDown();
                }
                // Started through a local, since the field is shared with saves that run at the
                // same time.
                Thread reportThread = new Thread(()->{
                    //once saving is finished, show the error report if any files failed
                    try {
                        latch.await();
                        Platform.runLater(() -> {
                            if (!dataModelInstance.getDMunprocessedFiles().isEmpty()) {
                                //clear progressbar
                                mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
                                mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);
                                //launch error report
                                mainControllerInstance.errorReportTriggered(null);
                                //redirect list to errorReportController
                                String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                                mainControllerInstance.getErrorReportController().updateErrorReport(errorReportString);
                            }
                        });
                        // The pause keeps the bar at its final value for a second before task
                        // progress goes back to 0.
                        Thread.sleep(1000);
                        updateProgress(0,1.0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                });
                backgroundThread = reportThread;
                reportThread.start();
                return null;
            }
        };
        //clear progressbar
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);

        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().bind(task.progressProperty());
        // This runs on the FX thread after call() returns, which can be before the follow-up
        // thread has finished.
        task.setOnSucceeded(event -> {
            //clear progressbar
            mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
            mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);

            if (dataModelInstance.getDMcleanExtract() == true){
                int k = dataModelInstance.getDMbboxOrder().size();
                int f = dataModelInstance.getDMpreExtractionBoxesFromImgOrder();

                // Walks back from the last index to f, so DMbboxOrder and DMbboxImg keep only
                // their first f entries. For example, k = 5 and f = 3 removes indices 4 and 3.
                for (int o = k-1; o>f-1; o--){
                    dataModelInstance.getDMbboxOrder().remove(o);
                    dataModelInstance.getDMbboxImg().remove(o);
                }
            }

            // The flag is cleared after every successful run, whether or not trimming happened.
            dataModelInstance.setDMcleanExtract(false);
        });

        backgroundThread2 = new Thread(task);
        backgroundThread2.start();

    }

    public void saveMultiFromSubimage(String filePath){
        Task task = new Task() {
            @Override
            protected Void call() throws Exception {
                // Every count is consumed inside the loop before the waiting thread is created, so
                // its await returns straight away.
                CountDownLatch latch = new CountDownLatch(dataModelInstance.getDMbboxImg().size());

                //subimage errors
                dataModelInstance.setDMsubimagesWithErrors(0);

                for (int i = 0; i < dataModelInstance.getDMbboxImg().size(); i++) {
                    //reset subimage error bool to false
                    dataModelInstance.setDMsubimageHasError(false);
                    int currentFileIndex = i + 1;

                    int m = dataModelInstance.getDMbboxOrder().get(i);
                    Mat subImageMat = dataModelInstance.getDMbboxImg().get(m);
                    boolean initBypass = dataModelInstance.getDMddBypass();
                    if (initBypass == false) {
                        dataModelInstance.setDMddBypass(true);
                    }
                    dataModelInstance.setDMsubimageNumber(currentFileIndex);
                    ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                    processSingleFromSubimage.processImageSingleFromSubimage(subImageMat, filePath, i);
                    dataModelInstance.setDMddBypass(initBypass);
                    int totalFiles = dataModelInstance.getDMbboxImg().size();
                    double progress = (double) currentFileIndex / totalFiles;
                    updateProgress(progress, 1.0);
                    latch.countDown();
                }
                //continue with sub image extraction
                // order items in descending order, so we can remove index from the end
                Collections.sort(dataModelInstance.getDMsubimagesWithErrorsList(), Comparator.reverseOrder());
                for(int j = 0; j<dataModelInstance.getDMsubimagesWithErrorsList().size();j++) {
                    int k = dataModelInstance.getDMsubimagesWithErrorsList().get(j);
                    // k is the loop position, so the failed image is the one its order entry
                    // names.
                    int failedImg = dataModelInstance.getDMbboxOrder().get(k);
                    //remove subimage with errors from dataModel.DMbboxImg and dataModel.DMbboxOrder
                    dataModelInstance.getDMbboxImg().remove(failedImg);
                    dataModelInstance.getDMbboxOrder().remove(k);
                    // Order entries point into DMbboxImg, so every entry above the removed image
                    // drops by one to keep pointing at the same image. For example, with the
                    // image 1 removed the order [2, 0, 3] becomes [1, 0, 2].
                    for(int l = 0; l<dataModelInstance.getDMbboxOrder().size();l++){
                       int m = dataModelInstance.getDMbboxOrder().get(l);
                       if(m>failedImg){
                           m--;
                           dataModelInstance.getDMbboxOrder().set(l, m);
                       }
                    }
                }

                Thread reportThread = new Thread(() -> {
                    //once saving is finished, show the error report or the subimage stage
                    try {
                        latch.await();
                        Platform.runLater(() -> {
                            // The error report is shown only outside subimage mode. In subimage
                            // mode the subimage stage opens if any subimages were produced,
                            // otherwise the error report is shown if there were errors.
                            if (!dataModelInstance.getDMunprocessedFiles().isEmpty() && !dataModelInstance.getDMtoSubimage()) {
                                //clear progressbar
                                mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
                                mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);
                                //launch error report
                                mainControllerInstance.errorReportTriggered(null);
                                //redirect list to errorReportController
                                String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                                mainControllerInstance.getErrorReportController().updateErrorReport(errorReportString);

                                //if bypass is off, reload the image
                                if (dataModelInstance.getDMddBypass() != true) {
                                    ImageLoad imageLoad = new ImageLoad();
                                    imageLoad.loadImage();
                                }
                            }
                            else{
                                if (dataModelInstance.getDMtoSubimage()) {
                                    if (!dataModelInstance.getDMfinalSubimagesMat().isEmpty()) {
                                        //clear progressbar
                                        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
                                        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);
                                        //load subimages in new stage
                                        mainControllerSingletonInstance.getMainControllerInstance().getTabDetectionController().buildSubimageStage();
                                    }
                                    else{
                                        //no subimages were produced and there were errors, so the error report must be displayed
                                        if (!dataModelInstance.getDMunprocessedFiles().isEmpty()) {
                                            Platform.runLater(() -> {
                                                //clear progressbar
                                                mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
                                                mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);
                                                //launch error report
                                                mainControllerSingletonInstance.getMainControllerInstance().errorReportTriggered(null);
                                                //redirect list to errorReportController
                                                String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                                                mainControllerSingletonInstance.getMainControllerInstance().getErrorReportController().updateErrorReport(errorReportString);
                                            });
                                        }
                                    }
                                }
                            }
                        });
                        Thread.sleep(1000);
                        updateProgress(0,1.0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                });
                backgroundThread3 = reportThread;
                reportThread.start();
                return null;
            }
        };
        //clear progressbar
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);

        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().bind(task.progressProperty());
        // This only unbinds, and unlike saveMultiFromMain the bar value is not reset here.
        task.setOnSucceeded(event -> {
            //clear progressbar
            mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
        });

        backgroundThread4 = new Thread(task);
        backgroundThread4.start();

    }

    //rename output file, for when there are multiple boxes on image, OPTIONAL output increment of prefix,
    //core and suffix
    public String renameOutput(int fileCounter, int subIntOfMulti) {
        System.out.println("old rename on ImageSave");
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
        int boxCount = dataModelInstance.getDMbboxCount();
        List<Path> relativePaths = dataModelInstance.getDMrelativeFilepaths();
        File file = dataModelInstance.getDMSelectedFile();
        // Index 2 is used here as the name without extension, 3 as the extension and 4 as the
        // folder.
        String[] fileComponents = FileChooserClass.FilePathComponents(file);
        String filenameWOext = fileComponents[2];

        String ext = "";

        if (dataModelInstance.getDMoFileFormat().matches("(.*)Source(.*)")) {
            ext = fileComponents[3];
        }
        else {
            // Drops the first character of the format string, so ".png" gives "png".
            ext = dataModelInstance.getDMoFileFormat().substring(1);
        }

        //if prefix is numerical and increment on add increment
        if (incrPref && pref.matches( "[0-9]+" )) {
            // With several boxes the subimage index drives the numbering, otherwise the file
            // counter does.
            if(boxCount>1) {
                pref = String.valueOf(Integer.parseInt(pref) + subIntOfMulti);
            }
            else{
                pref = String.valueOf(Integer.parseInt(pref) + fileCounter);
            }
        }
        //if prefix is NOT numerical and increment is ON, add incrementing number
        else if (incrPref && !pref.matches( "[0-9]+")) {
            if(boxCount>1) {
                pref += String.valueOf(subIntOfMulti + 1);
            }
            else {
                pref += String.valueOf(fileCounter + 1);
            }
        }
        //if suffix is numerical and INCREMENT is on increment
        if (incrSuff && suff.matches( "[0-9]+" )) {
            if(boxCount>1) {
                suff = String.valueOf(Integer.parseInt(suff) + subIntOfMulti);
            }
            else {
                suff = String.valueOf(Integer.parseInt(suff) + fileCounter);
            }
        }
        //if suffix is NOT numerical and INCREMENT is on, add incrementing number
        else if (incrSuff && !suff.matches( "[0-9]+")) {
            if(boxCount>1) {
                suff += String.valueOf(subIntOfMulti + 1);
            }
            else {
                suff += String.valueOf(fileCounter + 1);
            }
        }
        // With several boxes and no increment chosen, the core is incremented so that subimages of
        // one file get distinct names.
        if (boxCount > 1 && !incrPref && !incrCore && !incrSuff) {
            incrCore = true;
        }
        //if multiboxextraction AND output option is "use filename as output core", then set corename title as filename
        if (boxCount>1 && coreName) {
            coreN = filenameWOext;
        }
        //if a single box is extracted and use coreName is ON
        //set coreName as filename
        else if (boxCount == 1 && coreName) {
            coreN = filenameWOext;
        }
        //if original boxcount is more than 1, the core is incremented by the subimage index
        if(boxCount>1){
            //if core is numerical
            if (incrCore && core.matches( "[0-9]+" )) {
                // Any coreN text comes before the number. For example, filename "scan" and core
                // "10" with index 1 give "scan11".
                core = coreN + String.valueOf(Integer.parseInt(core) + subIntOfMulti);
            }
            //if core is not numerical and increment the core
            else if (incrCore) {
                core = coreN + core + String.valueOf(subIntOfMulti + 1);
            }
            //increment is off, prepend coreN to the core
            else if (!incrCore) {
                core = coreN + core;
            }
        }
        //else core is numerical and increment the core
        else {
            if (incrCore && core.matches("[0-9]+")) {
                core = coreN + String.valueOf(Integer.parseInt(core) + fileCounter);
            }
            //else core is not numerical and increment the core
            else if (incrCore && !core.matches("[0-9]+")) {
                // As with several boxes, the core text is kept and counter + 1 appended. For
                // example, core "abc", counter 0 and no coreName give "abc1".
                core = coreN + core + String.valueOf(fileCounter + 1);
            }
            //if increment is off and core is set, prepend coreN to the core
            else if (!incrCore && !Objects.equals(core, "")) {
                core = coreN + core;
            }
            //if increment is off and core name is empty use original name
            else if (Objects.equals(core, "")) {
                core = filenameWOext;
            }
        }

        String folderPath = "";
        String fullPathWext = "";
        //select the folder where files will be saved
        //if dataModelInstance.getDMoOutput = false --> use location of source file
        if (!outputOpt) {
            folderPath = fileComponents[4];
        }
        //else if dataModelInstance.getDMoOutput = true --> use location provided placed in dataModelInstance.getDMoOutputLoc
        //remove trailing separator from outputLoc string
        else {
            // Removes just one trailing separator so that joining below does not double it.
            if (outputLoc.endsWith(File.separator)) {
                outputLoc = outputLoc.substring(0, outputLoc.length() - 1);
                folderPath = outputLoc;
            }
            else {
                folderPath = outputLoc;
            }
        }

        // Relative paths mirror the source subfolders under the output folder, and fileCounter
        // must be a valid index into that list.
        if(relativePaths!=null) {
            Path relativePath = relativePaths.get(fileCounter);
            Path relativePathwoFilename = relativePath.getParent();
            File outputFile = new File(folderPath, String.valueOf(relativePath));
            // Creates the subfolders that the relative path needs under the output folder before a
            // name is chosen.
            outputFile.getParentFile().mkdirs();

            if (relativePathwoFilename != null) {
                fullPathWext = folderPath + File.separator + relativePathwoFilename + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;
            }
            else{
                fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;
            }
            //check is file exists
            File newFile = new File(fullPathWext);
            //if file exists and overwriteOpt is true
            if (overwriteOpt && newFile.exists() && newFile.isFile()) {
                //loop over numbers, until a number that doesn't exists is found
                for (int i = 2; i<100000; i++) {
                    if (relativePathwoFilename != null) {
                        fullPathWext = folderPath + File.separator + relativePathwoFilename + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    }
                    else{
                        fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    }
                    //check if fullPathWExt file exists
                    File fileNew = new File(fullPathWext);
                    //if fullPathWExt file does not exist, break out of the loop and save the file with name in fullPathWext
                    if (!fileNew.exists() || !fileNew.isFile()) {
                        break;
                    }
                }
            }
        }
        else {
            fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;
            //check is file exists
            File newFile = new File(fullPathWext);
            //if file exists and overwriteOpt is true
            if (overwriteOpt && newFile.exists() && newFile.isFile()) {
                //loop over numbers, until a number that doesn't exists is found
                for (int i = 2; i < 100000; i++) {
                    fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    //check if fullPathWExt file exists
                    File fileNew = new File(fullPathWext);
                    //if fullPathWExt file does not exist, break out of the loop and save the file with name in fullPathWext
                    if (!fileNew.exists() || !fileNew.isFile()) {
                        break;
                    }
                }
            }
        }
        return fullPathWext;
    }

    /**
     * Each thread is null until the method that creates it has run.
     */
    public Thread getBackgroundThread(){return backgroundThread;}
    public Thread getBackgroundThread2(){return backgroundThread2;}
    public Thread getBackgroundThread3(){return backgroundThread3;}
    public Thread getBackgroundThread4(){return backgroundThread4;}

}
