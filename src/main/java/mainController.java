/*
 * Wires the main window around one data model. FXMLLoader calls initialize, which binds the three
 * stacked image views to the cropping pane, registers them in SharedContext, hands the model to
 * the tab controllers and attaches this class's own listeners. Main must then call setMainStage,
 * which loads the stored defaults before the tabs attach their listeners. Crop, manual add and
 * manual remove are mutually exclusive mouse modes on ivMainViewRect, and manual remove turns
 * clicks into omit points through truePoint. Setters used by other classes route control changes
 * through onFxThread, and the report and drop-target windows are built once and then reused.
 */
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * Controller of the main window (main.fxml). It owns the program's one data model, hands it to the
 * three tab controllers and the windows it opens, and wires the main view's commands. Methods that
 * other classes call from worker threads change the controls on the JavaFX thread.
 */
public class mainController implements Initializable {

    //------------------------------------------------------------------------------------------------------------------
    //Main view:
    @FXML public VBox vbMainView;
    @FXML public Pane paneCroppingPane;
    @FXML private StackPane spMainView;
    @FXML public ImageView ivMainView;
    @FXML public ImageView ivMainViewRectBlue;
    /**
     * ivMainViewRect takes the clicks of manual remove; truePoint maps them into ivMainView's
     * image pixels.
     */
    @FXML public ImageView ivMainViewRect;

    //Controls:
    @FXML public Button btnLoad;
    @FXML private Button btnSave;
    @FXML public ProgressBar progressBarMain;
    @FXML public Label lblLoaded;
    @FXML public Label lblCompletionReport;
    @FXML public Label lblRecalculating;
    @FXML public ToggleButton tglBypass;
    @FXML public ToggleGroup tglgDD;
    @FXML public ToggleGroup tglgBG;
    @FXML public ToggleButton tglbCrop;
    @FXML public ToggleButton tglbManualModeAdd;
    @FXML private ToggleButton tglbManualModeRemove;
    @FXML private Button btnCleanExtract;
    @FXML private TabPane tabPaneMain;

    //Tab controllers, injected from the fx:include elements of main.fxml:
    @FXML private tabProcessingController tabProcessingController;
    @FXML private tabDetectionController tabDetectionController;
    @FXML private tabOutputController tabOutputController;

    //Other windows:
    private Stage errorReportStage;
    /**
     * Both stay null until errorReportTriggered first builds the window, so
     * getErrorReportController returns null before then; after that the same stage and controller
     * are reused.
     */
    private ErrorReportController errorReportController;
    private Stage ddTargetStage;
    /**
     * Built on the first btnDDTarget call and reused after that, like the error report window;
     * getDDTargetController returns null until then.
     */
    private DDTargetController ddTargetController;

    /**
     * newWindow copies this stage's icons, so the extra windows can only be built after
     * setMainStage has run.
     */
    public Stage mainStage;
    private Parent root;

    //Data Model:
    private final dataModel dataModel = new dataModel();

    //------------------------------------------------------------------------------------------------------------------
    //Operations:

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // This runs before the DefaultOps load in setMainStage, which comes later in the start
        // sequence.
        new PreferencesInit().setInitialPrefs();

        // The key strings are the names SharedContext holds the views under, so a lookup elsewhere
        // must use the same spelling.
        SharedContext.getInstance().setImageView("mainView", ivMainView);
        SharedContext.getInstance().setImageView("mainViewRect", ivMainViewRect);
        SharedContext.getInstance().setImageView("mainViewRectBlue", ivMainViewRectBlue);

        // The three views fill the cropping pane, centred over each other by the StackPane, which
        // sits at the pane's origin so the boxes drawn on the pane line up with them.
        spMainView.prefWidthProperty().bind(paneCroppingPane.widthProperty());
        spMainView.prefHeightProperty().bind(paneCroppingPane.heightProperty());
        // All three views get the same fit size, so they scale alike and a point on one lies over
        // the same image pixel on the others.
        for (ImageView imageView : List.of(ivMainView, ivMainViewRectBlue, ivMainViewRect)) {
            imageView.fitWidthProperty().bind(paneCroppingPane.widthProperty());
            imageView.fitHeightProperty().bind(paneCroppingPane.heightProperty());
        }

        // The model is handed over here, but the tabs attach their listeners only in setMainStage,
        // after the defaults are loaded.
        tabProcessingController.setDataModel(dataModel);
        tabDetectionController.setDataModel(dataModel);
        tabOutputController.setDataModel(dataModel);

        // These listeners are live before setMainStage, so if DefaultOps changes the bypass or
        // mode toggles while it loads the defaults, the model and DATA_UPDATE follow.
        setupListeners();
    }

    /**
     * Main calls this once it has registered this controller in the singleton, which the classes
     * used here read.
     */
    public void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;

        // The stored defaults fill the controls and the data model before the tabs listen to them.
        new DefaultOps().btnDefaultsLoad();
        // Attaching after the defaults load keeps the tabs' own listeners from committing each
        // restored value.
        tabProcessingController.setupListeners();
        tabDetectionController.setupListeners();
        tabOutputController.setupListeners();

        // Drops are accepted anywhere on the main window's VBox.
        new DragDrop().DragDropMain(vbMainView);
    }

    public void setupListeners() {
        // The bypass only updates the model; unlike the two toggle groups it fires no DATA_UPDATE.
        tglBypass.selectedProperty().addListener((observable, oldValue, newValue) -> dataModel.setDMddBypass(newValue));

        // Either toggle group stores the selected id and has the shown image processed again.
        tglgDD.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // A null value means the selected button was clicked off and the group is empty. The
            // model then keeps the last id, so with tglbDDSingle clicked off the model still reads
            // tglbDDSingle.
            if (newValue != null) {
                // The stored value is the button's id, such as tglbDDSingle.
                String id = ((ToggleButton) newValue).getId();
                dataModel.setDMddTgl(id);
                fireToggleUpdate(Optional.of(id), Optional.empty());
            }
        });
        tglgBG.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                String id = ((ToggleButton) newValue).getId();
                dataModel.setDMbgTgl(id);
                fireToggleUpdate(Optional.empty(), Optional.of(id));
            }
        });

        // Crop, manual add and manual remove all take the mouse on ivMainViewRect, so selecting one
        // deselects the others first.
        tglbCrop.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Calling setSelected(false) on a selected partner fires that partner's own listener
            // with false, which turns its mouse handling off before this mode turns on.
            if (newValue) {
                tglbManualModeAdd.setSelected(false);
                tglbManualModeRemove.setSelected(false);
            }
            new CroppingBoxes().enableCroppingBoxes(newValue);
        });
        tglbManualModeAdd.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tglbCrop.setSelected(false);
                tglbManualModeRemove.setSelected(false);
            }
            new ExtractionBoxes().enableExtractionBoxes(newValue);
        });
        tglbManualModeRemove.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tglbCrop.setSelected(false);
                tglbManualModeAdd.setSelected(false);
            }
            // setOnMouseClicked holds one handler, so this replaces any click handler the view
            // had, and turning the mode off leaves none.
            ivMainViewRect.setOnMouseClicked(newValue ? this::removeClickedBox : null);
        });
    }

    private void fireToggleUpdate(Optional<String> ddTgl, Optional<String> bgTgl) {
        // Only the second and third of the 26 positional slots carry values, so their positions
        // must match the order of DataUpdateEvent's constructor.
        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(Optional.empty(), ddTgl, bgTgl, Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty()
                                                            );
        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);
    }

    // Manual remove: the clicked pixel becomes an omit point, of a yellow box when it lies in one,
    // and the detection skips the box holding it.
    private void removeClickedBox(MouseEvent event) {
        Point point = truePoint(event.getX(), event.getY());
        // The yellow boxes' columns hold top, left, height and width.
        List<List<Integer>> yellow = dataModel.getDMbboxDimensionsArrayY();
        // For yellow columns [[10],[20],[30],[40]] the box is Rect(x 20, y 10, width 40, height
        // 30). It holds points with x from 20 up to but not including 60, and y from 10 up to but
        // not including 40. With no boxes the result is false.
        boolean inYellowBox = !yellow.isEmpty() && IntStream.range(0, yellow.get(0).size()).anyMatch(k ->
                new Rect(yellow.get(1).get(k), yellow.get(0).get(k), yellow.get(3).get(k), yellow.get(2).get(k)).contains(point));
        if (inYellowBox) {
            dataModel.getDMomitPointBlue().add(point);
        } else {
            dataModel.getDMomitPoint().add(point);
        }
        // The whole image is loaded again so detection runs with the new omit point.
        new ImageLoad().loadImage();
    }

    /**
     * Maps a point in ivMainViewRect's own coordinates to the pixel of the Mat shown in the main
     * view, which the views show scaled with its ratio kept.
     */
    public Point truePoint(double x, double y) {
        // Both views sit in the same StackPane, so going through parent coordinates removes any
        // centring offset between them.
        Point2D point = ivMainView.parentToLocal(ivMainViewRect.localToParent(x, y));
        Image image = ivMainView.getImage();
        Bounds shown = ivMainView.getLayoutBounds();
        // The image size is divided by the shown size: a 3000-pixel-wide image shown 600 wide
        // scales x by 5, so a click at x 120 becomes pixel 600. An image must be loaded.
        return new Point(point.getX() * image.getWidth() / shown.getWidth(), point.getY() * image.getHeight() / shown.getHeight());
    }

    public void addErrorToLog(String message, int subimageNumber) {
        // For example "(e06: Unable to perform rotation/crop) – /path/a.tif (subimage 2)"; a
        // number of 0 or less adds no suffix. A file must be selected.
        String entry = message + dataModel.getDMSelectedFile().getAbsolutePath();
        if (subimageNumber > 0) {
            entry = entry + " (subimage " + subimageNumber + ")";
        }
        dataModel.getDMunprocessedFiles().add(entry);
    }

    //------------------------------------------------------------------------------------------------------------------
    //Commands:

    @FXML
    private void btnLoad(ActionEvent event) {
        new FileChooserClass().loadFileChooser(mainStage);
    }

    @FXML
    private void btnSave(ActionEvent event) {
        try {
            new FileChooserClass().saveFileChooser(mainStage);
        } catch (IOException e) {
            e.printStackTrace();
            // The save's IOException is logged as e10 with the current subimage number instead of
            // being thrown.
            addErrorToLog("(e10: Error writing file) – ", dataModel.getDMsubimageNumber());
        }
    }

    @FXML
    private void btnCleanExtract(ActionEvent event) {
        new ExtractionBoxes().extractExtractionBoxes();
    }

    @FXML
    private void btnDefaultsLoad(ActionEvent event) {
        new DefaultOps().btnDefaultsLoadConfirm();
    }

    @FXML
    private void btnDefaultsSave(ActionEvent event) {
        new DefaultOps().btnDefaultsSave();
    }

    @FXML
    private void btnDefaultsReset(ActionEvent event) {
        DefaultOps.btnDefaultsReset();
    }

    @FXML
    private void btnWorkspaceReset(ActionEvent event) {
        new DefaultOps().btnWorkspaceReset();
    }

    @FXML
    private void btnInterfaceSettings(ActionEvent event) {
        settingsInterfaceController.showInterfaceSettingsDialog(this);
    }

    /**
     * Opens the error report window, or brings it to the front, showing the current error list.
     */
    @FXML
    public void errorReportTriggered(ActionEvent event) {
        if (errorReportStage == null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("errorReport.fxml"));
            try {
                errorReportStage = newWindow(loader, "Error Report");
            } catch (IOException e) {
                e.printStackTrace();
                // The stage stays null, so the next click tries to load the window again.
                return;
            }
            errorReportController = loader.getController();
            errorReportController.setDataModel(dataModel);
        }
        // The list is read anew each time, one entry per line, so reopening the window shows
        // errors added since.
        errorReportController.updateErrorReport(String.join("\n", dataModel.getDMunprocessedFiles()));
        errorReportStage.show();
        errorReportStage.toFront();
    }

    @FXML
    private void btnDDTarget(ActionEvent event) {
        if (ddTargetStage == null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ddTarget.fxml"));
            try {
                ddTargetStage = newWindow(loader, "Drop Target");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // The drop target stays above other windows.
            ddTargetStage.setAlwaysOnTop(true);
            ddTargetController = loader.getController();
            ddTargetController.setDataModel(dataModel);
        }
        ddTargetStage.show();
        ddTargetStage.toFront();
    }

    /**
     * loader.load runs here, so loader.getController returns the controller only after this method
     * has returned.
     */
    private Stage newWindow(FXMLLoader loader, String title) throws IOException {
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.setScene(new Scene(loader.load()));
        // This reads mainStage, so setMainStage must have run.
        stage.getIcons().addAll(mainStage.getIcons());
        return stage;
    }

    //------------------------------------------------------------------------------------------------------------------
    //Called by the other classes:

    // Several callers run on worker threads; controls are only changed on the JavaFX thread.
    static void onFxThread(Runnable runnable) {
        // On the JavaFX thread the change is made at once. From another thread it is queued, so
        // the caller cannot assume it has happened when the call returns.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    public void tabSwitcher(String tabId) {
        // If no tab id matches, the selection stays as it was.
        onFxThread(() -> tabPaneMain.getTabs().stream()
                .filter(tab -> tabId.equals(tab.getId()))
                .findFirst()
                .ifPresent(tabPaneMain.getSelectionModel()::select));
    }

    public void setSliderMaxValue(String sliderName, int max) {
        // Any name other than sliderBoxSizeMin sets the maximum slider.
        onFxThread(() -> (sliderName.equals("sliderBoxSizeMin") ? tabDetectionController.sliderBoxSizeMin : tabDetectionController.sliderBoxSizeMax).setMax(max));
    }

    public void setValueSliderBoxSizeMax(int value) {
        onFxThread(() -> tabDetectionController.sliderBoxSizeMax.setValue(value));
    }

    public void setVisibilityRecalculating(boolean visible) {
        onFxThread(() -> lblRecalculating.setVisible(visible));
    }

    public void disableSaveButton(boolean disable) {
        onFxThread(() -> btnSave.setDisable(disable));
    }

    // The toggles are deselected before they are disabled, so a disabled one cannot stay on.
    public void disableManualAddButton(boolean disable) {
        onFxThread(() -> {
            if (disable) {
                tglbManualModeAdd.setSelected(false);
            }
            tglbManualModeAdd.setDisable(disable);
        });
    }

    public void disableManualRemoveButton(boolean disable) {
        onFxThread(() -> {
            if (disable) {
                tglbManualModeRemove.setSelected(false);
            }
            tglbManualModeRemove.setDisable(disable);
        });
    }

    public void disableCleanExtract(boolean disable) {
        onFxThread(() -> btnCleanExtract.setDisable(disable));
    }

    public void setToggleCropTo(boolean selected) {
        onFxThread(() -> tglbCrop.setSelected(selected));
    }

    public void setDataModelValues() {
        // Marks the initial load as done and fires the current box order as a DATA_UPDATE_BBOXES
        // event.
        dataModel.setDMboolInitialLoad(false);
        DataUpdateEventBBoxes dataUpdateEventBB = new DataUpdateEventBBoxes(Optional.of(dataModel.getDMbboxOrder()));
        EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, dataUpdateEventBB);
    }

    //------------------------------------------------------------------------------------------------------------------
    //Getters and setters:

    public dataModel getDataModel() {
        return dataModel;
    }

    public void setRoot(Parent root) {
        this.root = root;
    }

    public tabProcessingController getTabProcessingController() {
        return tabProcessingController;
    }

    public tabDetectionController getTabDetectionController() {
        return tabDetectionController;
    }

    public tabOutputController getTabOutputController() {
        return tabOutputController;
    }

    public ToggleButton getTglBypass() {
        return tglBypass;
    }

    public ToggleGroup getTglgDD() {
        return tglgDD;
    }

    public ToggleGroup getTglgBG() {
        return tglgBG;
    }

    public DDTargetController getDDTargetController() {
        return ddTargetController;
    }

    public ErrorReportController getErrorReportController() {
        return errorReportController;
    }
}
