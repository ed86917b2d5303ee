/*
 * Keeps the threshold and the two box-size limits in step between sliders and text fields and
 * commits them to the model; setupListeners must run after initialize has restored the stored
 * values. Each pair keeps its own last accepted text, which is used to revert invalid input and to
 * skip commits that change nothing. A commit copies all four detection values into the model and
 * fires DATA_UPDATE. Extract saves every box directly. Individual fills the model's parallel
 * subimage lists, which buildSubimageStage shows and saveSubimages writes with subimage mode on.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Controller for the detection tab. The threshold and the two box size limits are kept in step
 * between each slider and its text field; each commit pushes the four detection values and fires
 * DATA_UPDATE, so the shown image is detected again. Its two buttons save the detected boxes.
 */
public class tabDetectionController implements Initializable {

    //------------------------------------------------------------------------------------------------------------------
    //Variables:
    @FXML
    public TextField txtThresholdDetection;

    @FXML
    public Slider sliderThresholdDetection;

    // The size tolerance, a multiplier such as 1.1.
    @FXML
    public Slider sliderBoxSize;

    @FXML
    public Slider sliderBoxSizeMin;

    @FXML
    public TextField txtMinBoxSize;

    @FXML
    public Slider sliderBoxSizeMax;

    @FXML
    public TextField txtMaxBoxSize;

    @FXML
    private Button btnIndividual;

    @FXML
    private Button btnExtract;

    //------------------------------------------------------------------------------------------------------------------
    //Data Model:
    private dataModel dataModel;

    /**
     * mainController.initialize calls this before any listener here runs.
     */
    public void setDataModel(dataModel dataModel){
        this.dataModel = dataModel;
    }

    //------------------------------------------------------------------------------------------------------------------
    //Preferences

    PreferencesInit prefInit = new PreferencesInit();

    //------------------------------------------------------------------------------------------------------------------
    //Operations:

    @Override
    public void initialize(URL location, ResourceBundle resources){

        //Restores defaults from previous session
        txtThresholdDetection.setText(prefInit.lookupPrefString("MULTITHRESHOLD", "75"));
        // No listener exists yet, so restoring the values here commits nothing.
        sliderThresholdDetection.setValue(Double.parseDouble(txtThresholdDetection.getText()));
        sliderBoxSize.setValue(Double.parseDouble(prefInit.lookupPrefString("MULTITOLERANCE", "1.1")));
        // Both size sliders reach the stored maximum size, as a workspace reset sets them.
        int max = (int) Double.parseDouble(prefInit.lookupPrefString("MULTIMAXSIZE", "3000"));
        // The maxima are raised before the values are set because a Slider clamps its value: at
        // the default maximum of 100, a stored 3000 would become 100.
        sliderBoxSizeMin.setMax(max);
        sliderBoxSizeMax.setMax(max);
        txtMinBoxSize.setText(prefInit.lookupPrefString("MULTIMINSIZE", "100"));
        sliderBoxSizeMin.setValue(Double.parseDouble(txtMinBoxSize.getText()));
        txtMaxBoxSize.setText(prefInit.lookupPrefString("MULTIMAXSIZE", "3000"));
        sliderBoxSizeMax.setValue(Double.parseDouble(txtMaxBoxSize.getText()));
    }

    //Listeners for user input
    public void setupListeners(){
        // Called from mainController.setMainStage after the defaults are loaded.
        setupSliderAndText(sliderThresholdDetection, txtThresholdDetection, "Threshold");
        setupSliderAndText(sliderBoxSizeMin, txtMinBoxSize, "Minimum Box Size");
        setupSliderAndText(sliderBoxSizeMax, txtMaxBoxSize, "Maximum Box Size");

        // The tolerance has no text field: it commits when a drag ends or the value is set at once.
        sliderBoxSize.valueProperty().addListener((observable, oldValue, newValue) -> {
            // A drag commits only once, when valueChanging drops to false. A click on the track
            // changes the value without a drag and commits straight away.
            if (!sliderBoxSize.isValueChanging()) {
                setDataModelValues();
            }
        });
        sliderBoxSize.valueChangingProperty().addListener((observable, oldValue, changing) -> {
            if (!changing) {
                setDataModelValues();
            }
        });
    }

    // Slider and text field commit on a finished drag, on Enter and on focus loss. The last
    // accepted value is kept to revert an invalid entry and to skip a commit that changes nothing.
    private void setupSliderAndText(Slider slider, TextField txt, String name) {
        // Each pair gets its own holder, shared by its lambdas; the AtomicReference gives them a
        // mutable value they can capture.
        AtomicReference<String> oldValue = new AtomicReference<>(txt.getText());
        Runnable fromSlider = () -> {
            // When code has just set text and slider to the same integer, nothing happens.
            if (!slider.isValueChanging() && !txt.getText().equals(Integer.toString((int) slider.getValue()))) {
                txt.setText(Integer.toString((int) slider.getValue()));
                commitValue(slider, txt, name, oldValue);
            }
        };
        slider.valueProperty().addListener((observable, oldV, newV) -> fromSlider.run());
        // The changing listener covers the end of a drag, where the value may not change again.
        slider.valueChangingProperty().addListener((observable, oldV, newV) -> fromSlider.run());

        txt.focusedProperty().addListener((observable, oldV, focused) -> {
            if (!focused) {
                commitValue(slider, txt, name, oldValue);
            }
        });
        // Enter commits. Leaving the field commits again, but the unchanged text then fires no
        // update.
        txt.setOnAction(event -> commitValue(slider, txt, name, oldValue));
    }

    // The threshold runs from 0 to 255; box sizes are pixels, 0 or more. Decimals are truncated.
    private void commitValue(Slider slider, TextField txt, String name, AtomicReference<String> oldValue) {
        String v = txt.getText();
        // Only the threshold has a fixed upper bound; both size fields accept any non-negative
        // int.
        int max = slider == sliderThresholdDetection ? 255 : Integer.MAX_VALUE;
        String problem;
        try {
            // The cast truncates toward zero, so "12.9" gives 12 and "-0.5" gives 0, which passes
            // the range check.
            int i = (int) Double.parseDouble(v);
            if (i >= 0 && i <= max) {
                String s = String.valueOf(i);
                // The text is rewritten as the plain integer, so "075" shows as "75".
                txt.setText(s);
                // A size beyond the slider's reach widens it, so the slider never clamps the value.
                slider.setMax(Math.max(slider.getMax(), i));
                slider.setValue(i);
                // With "75" last accepted, entering "75.4" rewrites the text to "75" and fires no
                // update.
                if (!s.equals(oldValue.get())) {
                    oldValue.set(s);
                    setDataModelValues();
                }
                return;
            }
            problem = max == 255 ? "Threshold must be between 0 and 255." : name + " must be 0 or more.";
        } catch (NumberFormatException e) {
            // An empty or blank field gets its own message; any other text that cannot be parsed
            // gets the integer message.
            problem = v.trim().isEmpty() ? "You must enter a value in the " + name + " blank." : "Please enter a valid integer.";
        }
        // Setting the slider back makes it match the text again, so the revert itself triggers no
        // commit.
        txt.setText(oldValue.get());
        slider.setValue(Double.parseDouble(oldValue.get()));
        // Shown after the revert, like the Processing tab's alerts.
        String message = problem;
        Platform.runLater(() -> DefaultOps.showAlert("Invalid Input", message));
    }

    //------------------------------------------------------------------------------------------------------------------
    //Action Functions:
    //1) Set Data Model Values
    public void setDataModelValues(){
        // Threshold and sizes are read from the text fields, and the tolerance from the slider as
        // a double string such as "1.1".
        String dThresh = txtThresholdDetection.getText();
        String dTol = String.valueOf(sliderBoxSize.getValue());
        String dMin = txtMinBoxSize.getText();
        String dMax = txtMaxBoxSize.getText();

        dataModel.setDMdThreshold(dThresh);
        dataModel.setDMdTol(dTol);
        dataModel.setDMdMin(dMin);
        dataModel.setDMdMax(dMax);

        // Threshold, tolerance, minimum and maximum size fill slots 8 to 11.
        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(dThresh),
                                                                Optional.of(dTol), Optional.of(dMin), Optional.of(dMax), Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                                                                Optional.empty(), Optional.empty()
                                                            );
        // Fired even when only one of the four values changed.
        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);
    }

    //2) Extract: every detected box of the shown image is saved at once, named by the Output tab.
    @FXML
    private void btnExtract(ActionEvent event) {
        // With the flag off, ResizeImage does not read finalSubimageMatForResize during this save.
        dataModel.setDMtoSubimage(false);
        new ImageSave().saveMultiFromMain(dataModel.getDMSelectedFile().getAbsolutePath());
    }

    //3) Individual: each box is processed on its own, then shown in the subimage window.
    @FXML
    private void btnIndividual(ActionEvent event) {
        dataModel.setDMtoSubimage(true);
        // The lists are cleared so the indices of this run start at 0 and stay paired;
        // ProcessSingleFromSubimage fills them.
        dataModel.getDMfinalSubimagesMat().clear();
        dataModel.getDMfinalSubimagesPath().clear();
        dataModel.getDMsubimagesWithErrorsList().clear();
        new ImageSave().saveMultiFromSubimage(dataModel.getDMSelectedFile().getAbsolutePath());
    }

    public void disableButtonIndividual(boolean disable) {
        // Routed through onFxThread because callers may run on worker threads.
        mainController.onFxThread(() -> btnIndividual.setDisable(disable));
    }

    public void disableButtonExtract(boolean disable) {
        mainController.onFxThread(() -> btnExtract.setDisable(disable));
    }

    /**
     * Shows the processed subimages with the names they will be saved under, and a command that
     * saves them. Closing the window leaves subimage mode.
     */
    public void buildSubimageStage() {
        List<Mat> mats = dataModel.getDMfinalSubimagesMat();
        List<String> paths = dataModel.getDMfinalSubimagesPath();

        FlowPane tiles = new FlowPane(10, 10);
        tiles.setPadding(new Insets(10));
        // paths must be at least as long as mats, since entry k of each is shown together.
        for (int k = 0; k < mats.size(); k++) {
            MatOfByte byteMat = new MatOfByte();
            // Each Mat is encoded to BMP bytes, a format JavaFX Image can read, to make the
            // thumbnail.
            Imgcodecs.imencode(".bmp", mats.get(k), byteMat);
            ImageView imageView = new ImageView(new Image(new ByteArrayInputStream(byteMat.toArray())));
            imageView.setFitWidth(200);
            imageView.setFitHeight(200);
            imageView.setPreserveRatio(true);
            // The label shows only the file name of the output path.
            tiles.getChildren().add(new VBox(5, imageView, new Label(new File(paths.get(k)).getName())));
        }

        Stage stage = new Stage();
        Button btnSaveSubimages = new Button("Save All");
        btnSaveSubimages.setId("btnSaveSubimages");
        // Closing after the save also fires the onHidden handler below.
        btnSaveSubimages.setOnAction(event -> {
            saveSubimages(mats, paths);
            stage.close();
        });
        // Any way of closing the window, including the close box, leaves subimage mode.
        stage.setOnHidden(event -> dataModel.setDMtoSubimage(false));

        ScrollPane scrollPane = new ScrollPane(tiles);
        scrollPane.setFitToWidth(true);
        VBox root = new VBox(10, scrollPane, btnSaveSubimages);
        root.setPadding(new Insets(10));
        stage.setTitle("Subimages");
        stage.setScene(new Scene(root, 700, 500));
        stage.show();
    }

    // ResizeImage reads finalSubimageMatForResize while toSubimage is true, so each subimage goes
    // through the writer that ProcessSingleStamp chooses.
    private void saveSubimages(List<Mat> mats, List<String> paths) {
        ProcessSingleStamp processSingleStamp = new ProcessSingleStamp();
        for (int k = 0; k < mats.size(); k++) {
            // saveImageSingleStamp takes only the path, so each Mat goes through the model first
            // while the flag is still on.
            dataModel.setDMfinalSubimageMatForResize(mats.get(k));
            // Numbers start at 1, so addErrorToLog adds the subimage suffix.
            dataModel.setDMsubimageNumber(k + 1);
            try {
                processSingleStamp.saveImageSingleStamp(paths.get(k));
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write is logged and the loop goes on with the next subimage.
                mainControllerSingleton.getInstance().getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", k + 1);
            }
        }
        // Cleared once all are written; closing the window clears it again.
        dataModel.setDMtoSubimage(false);
    }

    /**
     * Main reads these for its shutdown hook. This class starts no threads of its own: the saves
     * run on ImageSave's threads, and the subimage window saves on the JavaFX thread.
     */
    public Thread getBackgroundThread8() {
        // Always null, so a caller gets no thread to wait for or stop.
        return null;
    }

    public Thread getBackgroundThread9() {
        return null;
    }
}
