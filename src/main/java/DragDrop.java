/*
 * Accepts files dragged onto the main view and loads the supported images into the shared data
 * model. On a drop, the main view and all bounding-box and extraction data are reset. The file
 * list then goes to DragDropProcessing, deferred through afterRunningBatch while an earlier batch
 * thread is still alive. DragDropProcessing splits the dropped files and folders into supported
 * and unsupported entries. It loads a single image directly, or hands several to a background Task
 * that loads them in turn and drives a progress bar. The static batch thread is the shared state
 * that keeps two batches from overlapping.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class DragDrop {

    /**
     * References fetched once from the main controller in the constructor; every later drop
     * handled by this instance reuses these same objects.
     */
    private dataModel dataModelInstance;
    private ProgressBar progressBarMain;
    private DDTargetController ddTargetController;
    // --------------------------------------------------- Threads -------------------------------------------------------------
    private static Thread backgroundThread6;

    /**
     * Field initializers run before the constructor body, so this singleton is already set when
     * the constructor reads from it.
     */
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    public DragDrop() {

        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        progressBarMain = mainControllerSingletonInstance.getMainControllerInstance().progressBarMain;
        ddTargetController = mainControllerSingletonInstance.getMainControllerInstance().getDDTargetController();
    }

    // -------------------------------------------------- main-view ---------------------------------------------------------
    public void DragDropMain(VBox vbMainView) {

        // The view is only marked as a COPY target when the dragboard carries files; drags that
        // are not accepted never reach the drop handler below.
        vbMainView.setOnDragOver(new EventHandler<DragEvent>() {
            @Override public void handle(DragEvent event) {
                //data is dragged over the target

                Dragboard dragboard = event.getDragboard();

                if (dragboard.hasFiles()) {

                    // only copying is accepted
                    event.acceptTransferModes(TransferMode.COPY);
                }

                // Consumed in both cases so parent nodes do not also handle the drag-over.
                event.consume();
            }
        });

        vbMainView.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override public void handle(DragEvent event) {

                Dragboard dragboard = event.getDragboard();
                // Stays false for drops without files, which reports the drop as not completed to
                // the drag source.
                boolean success = false;

                if (dragboard.hasFiles()) {

                    // A drop during a batch that is still loading is taken once that batch has
                    // finished.
                    List<File> listDragFiles = dragboard.getFiles();
                    // The file list is read from the dragboard now and captured by the lambda,
                    // which may run later on the FX thread once the running batch has ended.
                    afterRunningBatch(() -> {
                        // reset the main view if an image is currently shown
                        if (mainControllerSingletonInstance.getMainControllerInstance().ivMainView.getImage() != null) {
                            // The manual add/remove, clean-extract and crop controls are disabled
                            // and the three image layers emptied only when an image is shown; the
                            // data reset below runs either way.
                            mainControllerSingletonInstance.getMainControllerInstance().disableManualAddButton(true);
                            mainControllerSingletonInstance.getMainControllerInstance().disableManualRemoveButton(true);
                            mainControllerSingletonInstance.getMainControllerInstance().disableCleanExtract(true);
                            mainControllerSingletonInstance.getMainControllerInstance().setToggleCropTo(false);
                            mainControllerSingletonInstance.getMainControllerInstance().ivMainView.setImage(null);
                            mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRect.setImage(null);
                            mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRectBlue.setImage(null);
                        }

                        // clear bounding box and extraction data from the previous drop
                        dataModelInstance.getDMomitPoint().clear();
                        dataModelInstance.getDMbboxOrder().clear();
                        dataModelInstance.getDMbboxImg().clear();
                        dataModelInstance.getDMbboxDimensionsArrayY().clear();
                        dataModelInstance.getDMbboxDimensionsArrayG().clear();
                        dataModelInstance.getDMbboxImgYellow().clear();
                        dataModelInstance.getDMextractionRectangles().clear();
                        // Together with the list clears, the box count goes back to 0 so it
                        // matches the now-empty box lists before the new files load.
                        dataModelInstance.setDMbboxCount(0);
                        dataModelInstance.getDMbboxOrderPreCombine().clear();
                        dataModelInstance.getDMbboxImgPreCombine().clear();

                        // Fresh helper instances remove the drawn extraction and cropping
                        // rectangles from the pane and switch manual box adding and extraction
                        // boxes off.
                        ExtractionBoxes extractionBoxes = new ExtractionBoxes();
                        extractionBoxes.clearRectanglesFromPane();
                        extractionBoxes.enableManualModeAdd(false);
                        extractionBoxes.enableExtractionBoxes(false);

                        CroppingBoxes croppingBoxes = new CroppingBoxes();
                        croppingBoxes.clearRectanglesFromPane();

                        // viaTarget is forced false here, so DragDropProcessing binds the main
                        // progress bar rather than the dd-target bar for drops on the main view.
                        mainControllerSingletonInstance.getMainControllerInstance().tglbCrop.setDisable(true);
                        dataModelInstance.setDMviaTarget(false);

                        DragDropProcessing(listDragFiles);
                    });
                    // True as soon as files are present, even when loading is deferred; it reports
                    // acceptance, not that the images finished loading.
                    success = true;
                }

                event.setDropCompleted(success);
                event.consume();
            }
        });
    }

    // after dropping files in main view or directly in ddTarget
    public void DragDropProcessing(List<File> listDragFiles) {

        // initialize counter for copied, processed and unprocessed files
        List<Integer> listCompletion = new ArrayList<>(List.of(0, 0, 0));
        // Fresh counts for each call: index 0 is raised once per file handed to ImageLoad, index 2
        // once per unsupported file. Crop and clean-extract state from earlier work is reset too.
        dataModelInstance.setDMcompletionCounts(listCompletion);
        dataModelInstance.setDMMatCropped(null);
        dataModelInstance.setDMcomingFromCrop(false);
        dataModelInstance.setDMcleanExtract(false);
        // allowed extensions
        List<String> validExtensions = List.of("jpg", "jpeg", "tif", "tiff", "png", "bmp");

        // stores absolute and relative paths for validated files
        List<Path> absolutePaths = new ArrayList<>();
        // Filled in the same order as absolutePaths, so index i of both lists refers to the same
        // file.
        List<Path> relativePaths = new ArrayList<>();
        List<Pair<Path, Path>> pairPaths = new ArrayList<>();

        // file management for relative paths
        FileManagement fileManagement = new FileManagement();

        // clear unprocessed file list
        dataModelInstance.getDMunprocessedFiles().clear();

        // Collect paths for valid extensions
        for (File dragFile : listDragFiles) {

            // The dropped item's parent is the base for relative paths: dropping photos/a.png
            // records a.png as its relative path.
            Path topLevelDirectory = dragFile.toPath().getParent();

            Path itemPath = Paths.get(dragFile.getAbsolutePath());

            // single file
            if (Files.isRegularFile(itemPath)) {

                // Only regular files are checked here; anything else, including directories, goes
                // to getFilesWithExtensions below.
                boolean validExt = fileManagement.isValidExtension(itemPath, validExtensions);

                if (validExt) {
                    pairPaths.add(new Pair<Path, Path>(itemPath, topLevelDirectory.relativize(itemPath)));
                } else {
                    // Rejected files are listed with an e01 prefix and counted in index 2; they
                    // never reach absolutePaths.
                    dataModelInstance.getDMunprocessedFiles().add("(e01: Unsupported file format) – "+dragFile.getAbsolutePath());
                    dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);
                }

            } else {
                // directory

                // used for valid paths
                Pair<List<Pair<Path, Path>>, List<String>> resultPair = fileManagement.getFilesWithExtensions(topLevelDirectory, itemPath, validExtensions);

                // The helper returns accepted (absolute, relative) pairs and the rejected paths,
                // using the dropped item's parent as base.
                List<Pair<Path, Path>> validPairPaths = resultPair.getKey();
                List<String> invalidFilePaths = resultPair.getValue();

                // record invalid paths
                for (int f = 0; f < invalidFilePaths.size(); f++) {

                    dataModelInstance.getDMunprocessedFiles().add("(e01: Unsupported file format) – " + invalidFilePaths.get(f));
                    dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);

                }

                // Pairs from a folder are appended after those already collected, so the load
                // order follows the order of the dropped items.
                pairPaths.addAll(validPairPaths);
            }
        }

        // Separate absolute and relative paths
        absolutePaths.addAll(pairPaths.stream().map(pairPath -> pairPath.getKey()).collect(Collectors.toList()));
        relativePaths.addAll(pairPaths.stream().map(pairPath -> pairPath.getValue()).collect(Collectors.toList()));
        // Stored before any image loads, indexed like the fileCounter set for each file.
        dataModelInstance.setDMrelativeFilepaths(relativePaths);

        // Process valid files
        if (absolutePaths.size() == 1) {
            // Single Image View
            dataModelInstance.setDMinitiallyMulti(false);
            // Exactly one valid file is loaded right away on the calling thread, with fileCounter
            // 0 and dropLoopFinished true since it is both first and last.
            dataModelInstance.setDMviaTarget(false);
            dataModelInstance.setDMsingleFile(true);
            dataModelInstance.setDMfileCounter(0);
            dataModelInstance.setDMboolInitialLoad(true);
            dataModelInstance.setDMdropLoopFinished(true);

            // format conversion after everything related to Path, before going into File-only environment
            File file = absolutePaths.get(0).toFile();
            // Set before loadImage, which is called without arguments.
            dataModelInstance.setDMSelectedFile(file);

            // reset omitted points
            dataModelInstance.getDMomitPoint().clear();

            ImageLoad imageLoad = new ImageLoad();
            imageLoad.loadImage();

            // Counted only after loadImage returns.
            dataModelInstance.getDMcompletionCounts().set(0, dataModelInstance.getDMcompletionCounts().get(0) + 1);

        } else {
            // multiple files
            dataModelInstance.setDMsingleFile(false);

            // --------------------------------------------------- Threads -------------------------------------------------------------

            Task<Integer> task = new Task<Integer>() {
                // call() runs on backgroundThread6, not on the FX thread.
                @Override
                protected Integer call() throws Exception {

                    // The previous ddBypass value is saved and restored after the loop, so a flag
                    // that was already set before the batch stays set afterwards.
                    boolean b = dataModelInstance.getDMddBypass();

                    // set the bypass flag while the files are loaded
                    if (!b) {
                        dataModelInstance.setDMddBypass(true);
                    }

                    // With zero valid files the loop body never runs; the task still sleeps,
                    // restores the flag and completes.
                    for (int i = 0; i < absolutePaths.size(); i++) {

                        int currentFileIndex = i + 1;

                        // format conversion after everything related to Path, before going into File-only environment
                        File file = absolutePaths.get(i).toFile();
                        dataModelInstance.setDMSelectedFile(file);
                        dataModelInstance.setDMboolInitialLoad(true);
                        // For each file the data model is pointed at that file before loadImage;
                        // fileCounter i matches the index in the stored relative paths.
                        dataModelInstance.setDMfileCounter(i);

                        // dropLoopFinished is true only for the last file: with 3 files it is
                        // false for i = 0 and 1 and true for i = 2.
                        if (currentFileIndex == absolutePaths.size()) {
                            dataModelInstance.setDMdropLoopFinished(true);
                        } else {
                            dataModelInstance.setDMdropLoopFinished(false);
                        }

                        dataModelInstance.getDMcompletionCounts().set(0, dataModelInstance.getDMcompletionCounts().get(0) + 1);

                        // reset omitted points
                        dataModelInstance.getDMomitPoint().clear();

                        ImageLoad imageLoad = new ImageLoad();
                        imageLoad.loadImage();

                        int totalFiles = absolutePaths.size();
                        // Fraction of files done after this one; with 3 files the bar goes 0.333,
                        // 0.667, 1.0. updateProgress may be called from the worker thread and Task
                        // passes the value on to the FX thread.
                        double progress = (double) currentFileIndex / totalFiles;
                        updateProgress(progress, 1);

                    }

                    // The bypass flag stays set for one more second after the last load before it
                    // is restored.
                    Thread.sleep(1000);

                    // restore the previous bypass flag
                    dataModelInstance.setDMddBypass(b);

                    return null;
                }
            };

            // progress bar in main
            if (!dataModelInstance.getDMviaTarget()) {

                // Unbound first because a bound property cannot be set directly; it is then reset
                // to 0 and bound to the task's progress.
                progressBarMain.progressProperty().unbind();
                progressBarMain.progressProperty().setValue(0);
                progressBarMain.progressProperty().bind(task.progressProperty());

                // progress bar in embedded dd-target
            } else {

                // The dd-target bar is rebound on the FX thread and shown while the batch runs.
                Platform.runLater(() -> {

                    ddTargetController.getDdTargetProgressBar().progressProperty().unbind();
                    ddTargetController.getDdTargetProgressBar().progressProperty().setValue(0);
                    ddTargetController.getDdTargetProgressBar().setVisible(true);
                    ddTargetController.getDdTargetProgressBar().progressProperty().bind(task.progressProperty());
                });
            }

            // Task events are delivered on the FX thread; this handler runs only when call()
            // returns normally, unbinding and zeroing the bar picked by the same viaTarget check
            // and hiding the dd-target bar.
            task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {

                            // reset progressbar
                            if (!dataModelInstance.getDMviaTarget()) {

                                progressBarMain.progressProperty().unbind();
                                progressBarMain.progressProperty().setValue(0);

                                // reset ddTarget progressbar
                            } else {

                                ddTargetController.getDdTargetProgressBar().progressProperty().unbind();
                                ddTargetController.getDdTargetProgressBar().progressProperty().setValue(0);
                                ddTargetController.getDdTargetProgressBar().setVisible(false);
                            }

                        }
                    }

            );

            // The new thread replaces the static reference, so the next drop's afterRunningBatch
            // waits for this batch.
            backgroundThread6 = new Thread(task);
            backgroundThread6.start();
        }
    }

    /**
     * Runs the drop at once, or, while a batch is still loading, once that batch has finished, so
     * two batches never share the data model, its counters or the bypass flag.
     */
    public void afterRunningBatch(Runnable drop) {
        // Read once into a local so the check and the join use the same thread even if a new batch
        // replaces the field meanwhile.
        Thread runningBatch = backgroundThread6;
        // No batch yet, or the last one has ended: the drop runs now on the caller's thread.
        if (runningBatch == null || !runningBatch.isAlive()) {
            drop.run();
            return;
        }
        // Otherwise a helper thread blocks on join so the FX thread is not held up; several
        // waiting drops each get their own helper.
        new Thread(() -> {
            try {
                runningBatch.join();
                // Checked again on the JavaFX thread: another waiting drop may have started a batch.
                Platform.runLater(() -> afterRunningBatch(drop));
            } catch (InterruptedException e) {
                // An interrupted wait restores the interrupt flag, and the pending drop is not
                // run.
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /**
     * Returns the latest batch thread, shared by all instances, or null before any multi-file
     * drop.
     */
    public Thread getBackgroundThread6(){
        return backgroundThread6;
    }
}
