/*
 * Opens image files through a JavaFX dialog, resets the shared data model and the box overlays,
 * and hands each chosen file to ImageLoad, which reads the selected file back from the model. A
 * single pick is loaded at once on the calling thread. Several picks are loaded one by one by a
 * background Task whose progress is bound to the main progress bar. Saving reuses the loaded
 * file's name and extension to set up the save dialog, then passes the chosen path to the saver
 * matching the model's processing path. Folder preferences decide where the dialogs open, and
 * loads and saves update the last-used folder.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class FileChooserClass {
    /**
     * Preference access for the dialogs' start folder; lookups are instance calls here, while
     * storing the last folder goes through the static setPrefString.
     */
    PreferencesInit prefInit = new PreferencesInit();
    /**
     * Read once when the class loads; saveFileChooser applies the last-folder preference only when
     * this name, upper-cased, contains WINDOWS.
     */
    static String os = System.getProperty("os.name");
    private mainControllerSingleton mainControllerSingletonInstance;
    private dataModel dataModelInstance;
    /**
     * A field initializer, so this controller is fetched from the singleton before the constructor
     * body runs.
     */
    private mainController mainControllerInstance = mainControllerSingleton.getInstance()
            .getMainControllerInstance();

    /**
     * Static, so every instance shares it; it holds the thread of the most recent multi-file load
     * and stays null until such a load starts.
     */
    private static Thread backgroundThread7;

    /**
     * Set only by a single-file load, to the chosen file's name with its extension;
     * saveFileChooser declares its own local of the same name instead.
     */
    public String origFilename;

    public FileChooserClass() {
        mainControllerSingletonInstance = mainControllerSingleton.getInstance();
        // Takes the model from the same singleton controller that the field above was read from.
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance()
                .getDataModel();
    }

    /**
     * Builds the open dialog, lets the user pick files and branches on how many came back; a
     * cancelled dialog returns null, so neither branch runs and nothing changes.
     */
    public void loadFileChooser(Stage stage) {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Image");

        // The combined filter is listed first, followed by one filter per extension.
        FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg",
                "*.tif", "*.tiff", "*.png", "*.bmp");
        FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
        FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
        FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
        FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
        FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
        FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
        fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);

        // The default here is "", so when the preference is unset or holds any other text, no
        // initial directory is set and the dialog picks its own, as it does for the OS default.
        String strFCx = prefInit.lookupPrefString("CHOOSEROPT", "");
        if (strFCx.equals("Open to OS Default Folder")) {
            fileChooser.setInitialDirectory(null);
        } else if (strFCx.equals("Open to User Default Folder")) {
            // The stored path is handed to the dialog as it is, with no existence check here.
            String strFCretx = prefInit.lookupPrefString("CHOOSER", "");
            File fChooser = new File(strFCretx);
            fileChooser.setInitialDirectory(fChooser);
        } else if (strFCx.equals("Open to Last Folder")) {
            String strFCretx = prefInit.lookupPrefString("LASTFOLDER", "");
            File fChooser = new File(strFCretx);
            fileChooser.setInitialDirectory(fChooser);
        }

        List<File> listChooserFiles = fileChooser.showOpenMultipleDialog(stage);

        // One file: reset the per-load state, then load it synchronously.
        if (listChooserFiles != null && listChooserFiles.size() == 1) {

            // Three counters start at zero; index 0 counts loaded files and reaches 1 after this
            // load.
            List<Integer> listCompletion = new ArrayList<>(List.of(0, 0, 0));
            // Clearing the cropped Mat makes ImageLoad process the fresh decode rather than a crop
            // left from an earlier image.
            dataModelInstance.setDMMatCropped(null);
            dataModelInstance.setDMinitiallyMulti(false);
            dataModelInstance.setDMcompletionCounts(listCompletion);
            dataModelInstance.setDMviaTarget(false);
            dataModelInstance.setDMrelativeFilepaths(null);
            // With singleFile true and ddBypass false, ImageLoad takes the single-file autodetect
            // path unless the single-stamp toggle is selected.
            dataModelInstance.setDMsingleFile(true);

            // Counter 0 together with dropLoopFinished true marks this file as both the first and
            // the last of its load.
            dataModelInstance.setDMfileCounter(0);
            dataModelInstance.setDMboolInitialLoad(true);
            dataModelInstance.setDMdropLoopFinished(true);
            dataModelInstance.setDMcomingFromCrop(false);
            dataModelInstance.setDMcleanExtract(false);

            // Empties every box list from the previous image so no stale boxes carry over to the
            // new one.
            dataModelInstance.getDMomitPoint().clear();
            dataModelInstance.getDMbboxOrder().clear();
            dataModelInstance.getDMbboxImg().clear();
            dataModelInstance.getDMbboxDimensionsArrayY().clear();
            dataModelInstance.getDMbboxDimensionsArrayG().clear();
            dataModelInstance.getDMbboxImgYellow().clear();
            dataModelInstance.getDMextractionRectangles().clear();
            dataModelInstance.setDMbboxCount(0);
            dataModelInstance.getDMbboxOrderPreCombine().clear();
            dataModelInstance.getDMbboxImgPreCombine().clear();

            // Fresh helpers remove the drawn rectangles from the pane and switch off manual adding
            // and the extraction boxes before the new image is processed.
            ExtractionBoxes extractionBoxes = new ExtractionBoxes();
            extractionBoxes.clearRectanglesFromPane();
            extractionBoxes.enableManualModeAdd(false);
            extractionBoxes.enableExtractionBoxes(false);

            CroppingBoxes croppingBoxes = new CroppingBoxes();
            croppingBoxes.clearRectanglesFromPane();

            File file = listChooserFiles.get(0);

            Path filePath = file.toPath();
            // Keeps the name with its extension, for example a.png for /scans/a.png.
            origFilename = filePath.getFileName().toString();

            // Must come before loadImage, which reads the file back from the model.
            mainControllerInstance.getDataModel().setDMSelectedFile(file);

            dataModelInstance.getDMomitPoint().clear();

            ImageLoad imageLoad = new ImageLoad();
            // Runs on the calling thread, so this method returns only after decoding and
            // processing finish.
            imageLoad.loadImage();

            dataModelInstance.getDMcompletionCounts().set(0, dataModelInstance.getDMcompletionCounts().get(0) + 1); // increase file counter

            // Here an unset option counts as Open to Last Folder, so LASTFOLDER is still stored,
            // whereas the open dialog above treats an unset option as no start folder.
            String initFolderOpt = prefInit.lookupPrefString("CHOOSEROPT", "Open to Last Folder");
            if (initFolderOpt.equals("Open to Last Folder")) {
                // Stores the file's parent folder, for example /scans for /scans/a.png.
                String dir = file.getParentFile().getPath();
                PreferencesInit.setPrefString("LASTFOLDER", dir);
            }
        } else if (listChooserFiles != null && listChooserFiles.size() > 1) {

            // Several files: the same box and model reset, then a background loop loads each file
            // in turn.
            dataModelInstance.getDMomitPoint().clear();
            dataModelInstance.getDMbboxOrder().clear();
            dataModelInstance.getDMbboxImg().clear();
            dataModelInstance.getDMbboxDimensionsArrayY().clear();
            dataModelInstance.getDMbboxDimensionsArrayG().clear();
            dataModelInstance.getDMbboxImgYellow().clear();
            dataModelInstance.getDMextractionRectangles().clear();
            dataModelInstance.setDMbboxCount(0);
            dataModelInstance.getDMbboxOrderPreCombine().clear();
            dataModelInstance.getDMbboxImgPreCombine().clear();

            ExtractionBoxes extractionBoxes = new ExtractionBoxes();
            extractionBoxes.clearRectanglesFromPane();
            extractionBoxes.enableManualModeAdd(false);
            extractionBoxes.enableExtractionBoxes(false);

            CroppingBoxes croppingBoxes = new CroppingBoxes();
            croppingBoxes.clearRectanglesFromPane();

            List<Integer> listCompletion = new ArrayList<>(List.of(0, 0, 0));
            dataModelInstance.setDMcompletionCounts(listCompletion);
            dataModelInstance.setDMinitiallyMulti(false);
            dataModelInstance.setDMMatCropped(null);
            dataModelInstance.setDMviaTarget(false);
            dataModelInstance.setDMrelativeFilepaths(null);
            dataModelInstance.setDMcomingFromCrop(false);
            // singleFile false keeps ImageLoad off the single-file autodetect path, so each file
            // goes to ProcessAutodetect unless the single-stamp toggle is selected.
            dataModelInstance.setDMsingleFile(false);
            dataModelInstance.setDMcleanExtract(false);

            // The earlier value is kept so the task can put it back; ddBypass stays true for the
            // whole loop.
            boolean ddBypassPrevious = dataModelInstance.getDMddBypass();
            if (!ddBypassPrevious) {
                dataModelInstance.setDMddBypass(true);
            }

            // call() runs on the background thread started below and loads the files strictly in
            // list order.
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    for (int i = 0; i < listChooserFiles.size(); i++) {
                        int currentFileIndex = i + 1; // one-based index of the current file
                        File file = listChooserFiles.get(i);
                        // Set just before loadImage reads it; loads run one after another, so the
                        // selected file never changes during a load.
                        dataModelInstance.setDMSelectedFile(file);

                        dataModelInstance.setDMboolInitialLoad(true);
                        // fileCounter is zero-based, and dropLoopFinished is true only for the
                        // last file: with three files the flag goes false, false, true.
                        dataModelInstance.setDMfileCounter(i);
                        if (currentFileIndex == listChooserFiles.size()) {
                            dataModelInstance.setDMdropLoopFinished(true);
                        } else {
                            dataModelInstance.setDMdropLoopFinished(false);
                        }

                        // By the end of the loop, index 0 equals the number of files.
                        dataModelInstance.getDMcompletionCounts().set(0, dataModelInstance.getDMcompletionCounts().get(0) + 1); // increase file counter
                        dataModelInstance.getDMomitPoint().clear();

                        ImageLoad imageLoad = new ImageLoad();
                        imageLoad.loadImage();

                        int totalFiles = listChooserFiles.size();
                        // Fraction done after this file: with four files, 0.25, 0.5, 0.75, then
                        // 1.0.
                        double progress = (double) currentFileIndex / totalFiles;

                        String initFolderOpt = prefInit.lookupPrefString("CHOOSEROPT", "Open to Last Folder");
                        if (initFolderOpt.equals("Open to Last Folder")) {
                            String dir = file.getParentFile().getPath();
                            PreferencesInit.setPrefString("LASTFOLDER", dir);
                        }

                        // updateProgress may be called from this background thread; the Task
                        // passes the value to its progress property on the JavaFX thread, where
                        // the bound bar picks it up.
                        updateProgress(progress, 1); //this method call for updating the progress of a Task in JavaFX
                    }
                    // The pause comes before the restore, so ddBypass goes back to its earlier
                    // value one second after the last file loads.
                    Thread.sleep(1000);
                    dataModelInstance.setDMddBypass(ddBypassPrevious);
                    // The result is null; the work shows only through the model and the progress
                    // bar.
                    return null;
                }
            };

            // The old binding is removed first because a bound property rejects a direct set.
            mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty()
                    .unbind();
            mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty()
                    .setValue(0.0f);

            // Binding after the reset lets the bar follow this task starting from zero.
            mainControllerInstance.progressBarMain.progressProperty()
                    .bind(task.progressProperty());

            // Runs on the JavaFX thread after call() returns, unbinding the bar and setting it
            // back to zero.
            task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {

                @Override
                public void handle(WorkerStateEvent t) {
                    mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty()
                            .unbind();
                    mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty()
                            .setValue(0.0f);
                }
            });

            // Kept in the static field so getBackgroundThread7 can return it.
            backgroundThread7 = new Thread(task);
            backgroundThread7.start();

        }
    }

    /**
     * Saves the shown image to a path the user picks; returns without a dialog when no file has
     * been loaded or the main view holds no image.
     */
    public void saveFileChooser(Stage stage) throws IOException {

        Image image = mainControllerSingletonInstance.getMainControllerInstance().ivMainView.getImage();
        File file = dataModelInstance.getDMSelectedFile();
        // Before any load there is no file to name the output after.
        if (file == null) {
            return;
        }

        // Order is full path, name with extension, name without extension, extension, folder; for
        // /scans/a.png index 1 is a.png and index 3 is png.
        String[] fileComponents = FilePathComponents(file);
        String origExt = fileComponents[3];
        String origFilename = fileComponents[1];

        if (image != null) {

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Image");

            FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
            fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);

            // Suggests the loaded file's full name, extension included.
            fileChooser.setInitialFileName(origFilename);

            // Preselects the filter matching the loaded extension, ignoring case; any other
            // extension leaves the filter choice to the dialog.
            if (origExt.equalsIgnoreCase("jpg")) {
                fileChooser.setSelectedExtensionFilter(extFilterJPG);
            } else if (origExt.equalsIgnoreCase("jpeg")) {
                fileChooser.setSelectedExtensionFilter(extFilterJPEG);
            } else if (origExt.equalsIgnoreCase("tif")) {
                fileChooser.setSelectedExtensionFilter(extFilterTIF);
            } else if (origExt.equalsIgnoreCase("tiff")) {
                fileChooser.setSelectedExtensionFilter(extFilterTIFF);
            } else if (origExt.equalsIgnoreCase("png")) {
                fileChooser.setSelectedExtensionFilter(extFilterPNG);
            } else if (origExt.equalsIgnoreCase("bmp")) {
                fileChooser.setSelectedExtensionFilter(extFilterBMP);
            }

            // Unlike the open dialog, an unset option counts as Open to Last Folder here.
            String initFolderOpt = prefInit.lookupPrefString("CHOOSEROPT", "Open to Last Folder");
            String initFolderLoc = prefInit.lookupPrefString("CHOOSER", "");
            String initLastFolder = prefInit.lookupPrefString("LASTFOLDER", "");

            if (initFolderOpt.equals("Open to User Default Folder")) {
                File fChooser = new File(initFolderLoc);
                fileChooser.setInitialDirectory(fChooser);
            } else if (initFolderOpt.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                File fChooser = new File(initLastFolder);
                fileChooser.setInitialDirectory(fChooser);
            }

            // Null when the user cancels, in which case nothing is written and the preferences
            // stay as they were.
            File saveFile = fileChooser.showSaveDialog(stage);
            if (saveFile != null) {
                // The saver is chosen by the processing path that ImageLoad recorded for the last
                // load, so it matches how the shown image was produced.
                if (dataModelInstance.getDMprocessingPath().equals("ProcessSingleStamp")) {
                    ProcessSingleStamp processSingleStamp = new ProcessSingleStamp();
                    processSingleStamp.saveImageSingleStamp(saveFile.getAbsolutePath());
                } else if (dataModelInstance.getDMprocessingPath().equals("ProcessSingleFromAuto")) {
                    ProcessSingleFromAuto processSingleFromAuto = new ProcessSingleFromAuto();
                    processSingleFromAuto.saveImageSingleAuto(saveFile.getAbsolutePath());
                } else {
                    System.out.println("Is any other path even possible?");
                }
                // Stores the save folder, so the next dialog can open where this file was written.
                if (initFolderOpt.equals("Open to Last Folder")) {
                    String dir = saveFile.getParentFile().getPath();
                    PreferencesInit.setPrefString("LASTFOLDER", dir);
                }
            }
        }
    }

    /**
     * Splits a path into its parts at the last dot of the file name; getParent() is used directly,
     * so the path needs a parent folder.
     */
    public static String[] FilePathComponents(File file) {
        Path path = file.toPath();

        String filePath = path.toString();
        String fileName = path.getFileName().toString();
        String folderPath = path.getParent().toString();

        // Separating the extension from the file name
        int lastDotIndex = fileName.lastIndexOf('.');
        String fileNameWithoutExtension;
        String extension;

        // A dot at index 0 or no dot at all falls to the else branch: a.b.png gives a.b and png,
        // while .hidden and README keep the whole name with an empty extension.
        if (lastDotIndex > 0) {
            fileNameWithoutExtension = fileName.substring(0, lastDotIndex);
            extension = fileName.substring(lastDotIndex + 1);
        } else {
            // No extension or the filename starts with a dot
            fileNameWithoutExtension = fileName;
            extension = "";
        }
        return new String[]{filePath, fileName, fileNameWithoutExtension, extension, folderPath};
    }

    /**
     * Returns the shared thread of the latest multi-file load, or null if none has started.
     */
    public Thread getBackgroundThread7() {
        return backgroundThread7;
    }

}
