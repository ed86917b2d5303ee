import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;

/**
 * Controller for the processing tab. The threshold is kept in step between the slider and the text
 * field and accepted only within 0 to 255. Each commit pushes all four processing values and fires
 * DATA_UPDATE.
 */
public class tabProcessingController implements Initializable{

    //------------------------------------------------------------------------------------------------------------------
    //Variables:
    @FXML
    public TextField txtThresholdProcessing;

    @FXML
    public TextField txtRotationInitial;

    @FXML
    public TextField txtRotationFinal;

    @FXML
    public TextField txtPadding;

    @FXML
    public Slider sliderThresholdProcessing;

    //------------------------------------------------------------------------------------------------------------------
    //Main Controller:
    private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

    //Data Model:
    private dataModel dataModel;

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
        txtThresholdProcessing.setText(prefInit.lookupPrefString("THRESHOLD", "100"));
        txtRotationInitial.setText(prefInit.lookupPrefString("PREROTATION", "0"));
        txtRotationFinal.setText(prefInit.lookupPrefString("ROTATION", "0"));
        txtPadding.setText(prefInit.lookupPrefString("PADDING", "20"));
        // The slider is restored from the same THRESHOLD preference as the text field. A stored
        // value that is not a number throws NumberFormatException here.
        sliderThresholdProcessing.setValue(Double.parseDouble(prefInit.lookupPrefString("THRESHOLD", "100")));

        

    }

    //Listeners for user input
    private boolean alertShown = false; // Flag to track if alert is shown
    /**
     * Unlike the other baselines, this one is a field, because validateAndProcessInputThresholdP
     * reads it to revert and updates it on success.
     */
    AtomicReference<String> oldThresholdValue = new AtomicReference<>("");
    public void setupListeners(){
        //Threshold adjustment-----------------------------------------------------
        sliderThresholdProcessing.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Runs only once a drag has ended, and only when the slider differs from the text.
            // When code has just set the text and the slider to the same integer, this listener
            // does nothing, which prevents a loop.
            if (!sliderThresholdProcessing.isValueChanging() && sliderThresholdProcessing.getValue() != Double.parseDouble(txtThresholdProcessing.getText())) {
                // The cast truncates, so a slider value of 127.8 becomes "127".
                txtThresholdProcessing.setText(Integer.toString((int) newValue.doubleValue()));
                //If this doesn't occur, the binary image will not reflect the final value
                handleTxtThresholdProcessingAction();
            }
        });

        // Release commits the final drag position. Together with the value listener, one drag can
        // trigger processing twice.
        sliderThresholdProcessing.setOnMouseReleased(event -> {
            txtThresholdProcessing.setText(Integer.toString((int) sliderThresholdProcessing.getValue()));
            //If this doesn't occur, the binary image will not reflect the final value
            handleTxtThresholdProcessingAction();
        });

        txtThresholdProcessing.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                String v = txtThresholdProcessing.getText();
                
                //Check if the new value is different from the old value
                if(!v.equals(oldThresholdValue.get())){
                    //Check if the text field is empty
                    if(v == null || v.trim().isEmpty()){
                        // A blank entry alerts and restores the text captured on focus gain before
                        // it is parsed.
                        DefaultOps.showAlert("Invalid Input", "You must enter a value in the Threshold blank.");
                        txtThresholdProcessing.setText(oldThresholdValue.get());
                    }
                    // Decimals are truncated, so "12.7" becomes 12. Text that is not a number goes
                    // to the validation as it is, which alerts and restores the old value.
                    int i;
                    try {
                        i = (int) Double.parseDouble(txtThresholdProcessing.getText());
                    } catch (NumberFormatException e) {
                        if(!alertShown){
                            validateAndProcessInputThresholdP(txtThresholdProcessing.getText());
                        }
                        return;
                    }
                    String s = String.valueOf(i);
                    txtThresholdProcessing.setText(s);
                    sliderThresholdProcessing.setValue(i);
                    // After an alert, a second validation of the same text would only repeat it,
                    // so validation is skipped until the text is edited.
                    if(!alertShown){
                        validateAndProcessInputThresholdP(s);
                    }
                }

            } else{
                // Store the old value when focus is gained
                oldThresholdValue.set(txtThresholdProcessing.getText());
                // Clearing the flag on focus gain means each new edit is validated again.
                alertShown = false;
            }
        });
        // Any edit, also one made while the field keeps its focus after an alert, is validated
        // again. The reverts set the text before they set the flag, so they keep it.
        txtThresholdProcessing.textProperty().addListener((observable, oldValue, newValue) -> alertShown = false);
        
        // Enter validates through handleTxtThresholdProcessingAction, which defers validation with
        // runLater.
        txtThresholdProcessing.setOnAction(event -> {
            String v = txtThresholdProcessing.getText();
            //Check if the text field is empty
            if(v == null || v.trim().isEmpty()){
                txtThresholdProcessing.setText(oldThresholdValue.get());
                DefaultOps.showAlert("Invalid Input", "You must enter a value in the Threshold blank.");
            }
            // Call the method to handle the threshold processing action
            handleTxtThresholdProcessingAction();
            //Moves cursor to the end of the textfield
            txtThresholdProcessing.positionCaret(txtThresholdProcessing.getText().length());
        });

        AtomicReference<String> oldRotIValue = new AtomicReference<>("");
        txtRotationInitial.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // Check if the value has changed since the last focus out
                String currentValue = txtRotationInitial.getText();
                if (!currentValue.equals(oldRotIValue.get())) {
                    // The field just lost focus (focused property changed to false)
                    String v = txtRotationInitial.getText();
                    // Check if the text field is empty
                    if (v == null || v.trim().isEmpty()) {
                        // Restore the old value
                        txtRotationInitial.setText(oldRotIValue.get());
                        DefaultOps.showAlert("Invalid Input", "You must enter a value in the Initial Rotation blank.");
                    }
                    setDataModelValues();
                }
            } else{
                // Store the old value when focus is gained
                oldRotIValue.set(txtRotationInitial.getText());
            }
            
        });
        
        // Enter commits and stores the committed text as the baseline for the next focus-loss
        // comparison.
        txtRotationInitial.setOnAction(event -> {
            String v = txtRotationInitial.getText();
            // Check if the text field is empty
            if (v == null || v.trim().isEmpty()) {
                // Restore the old value
                txtRotationInitial.setText(oldRotIValue.get());
                DefaultOps.showAlert("Invalid Input", "You must enter a value in the Initial Rotation blank.");
            }
            setDataModelValues();
            //Store old value (the restored one after a blank)
            oldRotIValue.set(txtRotationInitial.getText());
        });

        AtomicReference<String> oldRotFValue = new AtomicReference<>("");
        txtRotationFinal.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // Check if the value has changed since the last focus out
                String currentValue = txtRotationFinal.getText();
                if (!currentValue.equals(oldRotFValue.get())) {
                    String v = txtRotationFinal.getText();
                    // Check if the text field is empty
                    if (v == null || v.trim().isEmpty()) {
                        // Restore the old value
                        txtRotationFinal.setText(oldRotFValue.get());
                        DefaultOps.showAlert("Invalid Input", "You must enter a value in the Fine Tuning blank.");
                    }
                    // The field just lost focus (focused property changed to false)
                    setDataModelValues();
                }
            } else {
                // Store the old value when focus is gained
                oldRotFValue.set(txtRotationFinal.getText());
            }
        });

        // Same Enter handling as the initial rotation field.
        txtRotationFinal.setOnAction(event -> {
            String v = txtRotationFinal.getText();
            // Check if the text field is empty
            if (v == null || v.trim().isEmpty()) {
                // Restore the old value
                txtRotationFinal.setText(oldRotFValue.get());
                DefaultOps.showAlert("Invalid Input", "You must enter a value in the Fine Tuning blank.");
            }
            setDataModelValues();
            oldRotFValue.set(txtRotationFinal.getText()); // Update old value
        });

        AtomicReference<String> oldPadValue = new AtomicReference<>("");
        txtPadding.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue){
                // Check if the value has changed since the last focus out
                String currentValue = txtPadding.getText();
                if (!currentValue.equals(oldPadValue.get())) {
                    String v = txtPadding.getText();
                    // Check if the text field is empty
                    if (v == null || v.trim().isEmpty()) {
                        // Restore the old value
                        txtPadding.setText(oldPadValue.get());
                        DefaultOps.showAlert("Invalid Input", "You must enter a value in the Padding blank.");
                    }
                    // The field just lost focus (focused property changed to false)
                    setDataModelValues();
                }
            } else {
                // Store the old value when focus is gained
                oldPadValue.set(txtPadding.getText());
            }
        });

        // Same Enter handling as the rotation fields.
        txtPadding.setOnAction(event -> {
            String v = txtPadding.getText();
            // Check if the text field is empty
            if (v == null || v.trim().isEmpty()) {
                // Restore the old value
                txtPadding.setText(oldPadValue.get());
                DefaultOps.showAlert("Invalid Input", "You must enter a value in the Padding blank.");
            }
            setDataModelValues();
            oldPadValue.set(txtPadding.getText()); // Update old value
        });
    }
    //--------------EVENT HANDLERS-------------------------------------

    //--------------THRESHOLD (Processing) ADJUSTMENT---------------------------
    // Called when the user presses enter or changes the slider; normalizes the value to an integer, syncs text field and slider, and then validates the value.
    private void handleTxtThresholdProcessingAction() {
        //This code is shared between two listeners. 
        int i;
        try {
            i = (int) Double.parseDouble(txtThresholdProcessing.getText());
        } catch (NumberFormatException e) {
            // Text that is not a number is left to the validation, which alerts and restores it.
            if (!alertShown) {
                validateAndProcessInputThresholdP(txtThresholdProcessing.getText());
            }
            return;
        }
        
        // Convert the integer to a string
        String s = String.valueOf(i);
    
        txtThresholdProcessing.setText(s);
        // The text is set before the slider, so the slider listener finds both equal and does not
        // call back into this method.
        sliderThresholdProcessing.setValue(i);
    
        //Data model values are updated later. 

        // Validate only if no alert has been shown yet
        if (!alertShown) {
            // Validation runs after the current event handling completes, once both text and
            // slider hold the normalized value.
            Platform.runLater(() -> validateAndProcessInputThresholdP(s));
        }

    }
    
    // Check if the value is within the appropriate range (0-255).
    private void validateAndProcessInputThresholdP(String s) {
        try {
            // Callers pass String.valueOf of an int, or the typed text when it is not a number,
            // which the catch handles.
            int value = Integer.parseInt(s); // Parse the value

            // Bounds are inclusive: 0 and 255 pass, while -1 and 256 are reverted.
            if (value >= 0 && value <= 255) {
                setDataModelValues();
                // The baseline moves only when a value is accepted, so a revert always returns to
                // the last accepted threshold.
                oldThresholdValue.set(s);
            } else {
                // Alert the user to input a value within the appropriate range
                Platform.runLater(() -> DefaultOps.showAlert("Invalid Input", "Threshold must be between 0 and 255."));
                // Set the old value to the text area
                txtThresholdProcessing.setText(oldThresholdValue.get());
                // Set the old value to the slider
                sliderThresholdProcessing.setValue(Double.parseDouble(oldThresholdValue.get()));
                // The revert above sets the text before the slider, so the slider listener sees
                // equal values and does not re-run processing. This flag then blocks further
                // validation until the field regains focus.
                alertShown = true; // Set the flag to indicate that the alert is shown
            }
        } catch (NumberFormatException e) {
            // Handle parsing errors if the input value cannot be parsed as an integer
            // Alert the user to input a valid integer
            Platform.runLater(() -> DefaultOps.showAlert("Invalid Input", "Please enter a valid integer."));
            // The text is restored to the last accepted threshold, as for a value out of range.
            txtThresholdProcessing.setText(oldThresholdValue.get());
            //Supress alternate error, with flag
            alertShown = true; // Set the flag to indicate that the alert is shown
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //Action Functions:
    //1) Set Data Model Values
    public void setDataModelValues(){
        //Gui values:
        //------------------------------------------------------------------------------------------------------------------
        //Processing Variables:
        String pThresh = txtThresholdProcessing.getText();
        String pRotI = txtRotationInitial.getText();
        String pRotF = txtRotationFinal.getText();
        String pPad = txtPadding.getText();

        // The model is written before the event fires, so a handler that reads the model sees the
        // same values the event carries.
        dataModel.setDMpThreshold(pThresh);
        dataModel.setDMpRotI(pRotI);
        dataModel.setDMpRotF(pRotF);
        dataModel.setDMpPad(pPad);

        //------------------------------------------------------------------------------------------------------------------
        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(pThresh), 
                                                                Optional.of(pRotI), Optional.of(pRotF), Optional.of(pPad), Optional.empty(), 
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 
                                                                Optional.empty(), Optional.empty()
                                                            );
        // Arguments are positional across 26 slots: threshold, initial rotation, final rotation
        // and padding fill slots 4 to 7, and all other slots are empty.
        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);

    }
}
