/*
 * Holds the output-tab controls for naming, file format, resizing and saving. It restores them
 * from stored preferences and pushes changes to the shared data model and the event bus.
 * initialize fills the two choice boxes and sets each control from its preference key or a
 * default. setupListeners is a separate public call that attaches the listeners, so restoring
 * values triggers no updates. setDataModel must be called before any listener fires, because every
 * listener ends in setDataModelValues. That method reads all controls, copies them into the model
 * and fires a DATA_UPDATE_O event.
 */
import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class tabOutputController implements Initializable{

    //------------------------------------------------------------------------------------------------------------------
    //Section 2 of UI: File Renaming & Numbering - Variables:
    @FXML
    public CheckBox chkFilenameAsCore;
    
    @FXML 
    public CheckBox chkIncrementPrefix;

    @FXML 
    public CheckBox chkIncrementCore;

    @FXML 
    public CheckBox chkIncrementSuffix;

    @FXML
    public TextField txtNamingPrefix;

    @FXML
    public TextField txtNamingCore;

    @FXML
    public TextField txtNamingSuffix;

    @FXML
    public TextField txtNamingSep1;

    @FXML
    public TextField txtNamingSep2;

    //------------------------------------------------------------------------------------------------------------------
    //Section 3 of UI: File Formatting & Resizing - Variables:
    @FXML
    public ChoiceBox<String> chbFileFormats;
    /**
     * The chosen string, including the leading dot or "Same as Source", goes to the data model
     * unchanged as the file format.
     */
    private String[] fileformats = {"Same as Source", ".jpg", ".jpeg", ".tif", ".tiff", ".png", ".bmp"};

    @FXML
    public ChoiceBox<String> chbResizeOptions;
    /**
     * The chosen option string goes to the model unchanged, paired with the text of txtResizeSize.
     */
    private String[] resizingoptions = {"None", "Percentage", "Max H", "Max W", "Longest Side"};

    @FXML
    public TextField txtResizeSize;

    //------------------------------------------------------------------------------------------------------------------
    //Section 4 of UI: Saving Options - Variables:
    @FXML
    public CheckBox chkOverwriteProtection;

    @FXML
    public CheckBox chkOutputLocation;
    
    @FXML
    public TextField txtOutputLocation;

    @FXML
    private Button btnOutputLocationChooser;
    

    //------------------------------------------------------------------------------------------------------------------
    //Main Controller:
    private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

    //Data Model:
    private dataModel dataModel;

    /**
     * Until this is called, dataModel is null, and any listener reaching setDataModelValues would
     * throw a NullPointerException.
     */
    public void setDataModel(dataModel dataModel){
        this.dataModel = dataModel;
    }

    //------------------------------------------------------------------------------------------------------------------
    //Preferences

    PreferencesInit prefInit = new PreferencesInit();

    static String os =  System.getProperty("os.name");

    //------------------------------------------------------------------------------------------------------------------
    
    @Override
    public void initialize(URL location, ResourceBundle resources){
        //Sets up choice boxes
        chbFileFormats.getItems().addAll(fileformats);
        // Items are appended, not replaced, so this relies on initialize running once per loaded
        // FXML.
        chbResizeOptions.getItems().addAll(resizingoptions);


        //Restores defaults from previous session
        chkFilenameAsCore.setSelected(prefInit.lookupPrefBoolean("CORENAME", false));
        chkIncrementPrefix.setSelected(prefInit.lookupPrefBoolean("PREFIXITERATE", false));
        chkIncrementCore.setSelected(prefInit.lookupPrefBoolean("COREITERATE", false));
        chkIncrementSuffix.setSelected(prefInit.lookupPrefBoolean("SUFFIXITERATE", false));
        txtNamingPrefix.setText(prefInit.lookupPrefString("PREFIX", ""));
        txtNamingCore.setText(prefInit.lookupPrefString("CORE", ""));
        txtNamingSuffix.setText(prefInit.lookupPrefString("SUFFIX", ""));
        txtNamingSep1.setText(prefInit.lookupPrefString("NAMESEP1", ""));
        txtNamingSep2.setText(prefInit.lookupPrefString("NAMESEP2", ""));
        chbFileFormats.setValue(prefInit.lookupPrefString("FORMAT", "Same as Source"));
        chbResizeOptions.setValue(prefInit.lookupPrefString("SIZEOPT", "None"));
        // The size is kept as text with default "500". Nothing here checks that it is numeric.
        txtResizeSize.setText(prefInit.lookupPrefString("SIZE", "500"));
        // Overwrite protection defaults to selected, unlike the other checkboxes, which default to
        // cleared.
        chkOverwriteProtection.setSelected(prefInit.lookupPrefBoolean("OVERWRITE", true));
        chkOutputLocation.setSelected(prefInit.lookupPrefBoolean("USEBATCHPATH", false));
        // The default output location is "/".
        txtOutputLocation.setText(prefInit.lookupPrefString("BATCHPATH", "/"));
    }

    //Listeners for user input
    public void setupListeners(){
        
        //Section 2 --------------------------
        chkFilenameAsCore.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Checkboxes commit on every toggle, with no baseline comparison.
            setDataModelValues();
        });

        chkIncrementPrefix.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setDataModelValues();
        });

        chkIncrementCore.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setDataModelValues();
        });

        chkIncrementSuffix.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setDataModelValues();
        });

        txtNamingPrefix.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Runs only when focus is lost. Unlike the resize and location fields, it updates on
            // every focus loss, even if the text did not change.
            if (!newValue) {
                // The field just lost focus (focused property changed to false)
                setDataModelValues();
            }
        });

        // Enter also commits, so pressing Enter and then tabbing away sends two identical updates.
        txtNamingPrefix.setOnAction(event -> {
            setDataModelValues();
        });

        txtNamingCore.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // The field just lost focus (focused property changed to false)
                setDataModelValues();
            }
        });

        txtNamingCore.setOnAction(event -> {
            setDataModelValues();
        });

        txtNamingSuffix.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // The field just lost focus (focused property changed to false)
                setDataModelValues();
            }
        });

        txtNamingSuffix.setOnAction(event -> {
            setDataModelValues();
        });

        txtNamingSep1.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // The field just lost focus (focused property changed to false)
                setDataModelValues();
            }
        });

        txtNamingSep1.setOnAction(event -> {
            setDataModelValues();
        });

        txtNamingSep2.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // The field just lost focus (focused property changed to false)
                setDataModelValues();
            }
        });

        txtNamingSep2.setOnAction(event -> {
            setDataModelValues();
        });

        //Section 3 --------------------------
        //ChoiceBoxes = listen to selection
        chbFileFormats.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A cleared selection gives null, and setDataModelValues passes this value to
            // Optional.of, which would throw a NullPointerException.
            if (newValue != null) {
                setDataModelValues();
            }
        });

        chbResizeOptions.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                setDataModelValues();
            }
        });

        //TextField
        AtomicReference<String> oldResizeSizeValue = new AtomicReference<>("");
        // The baseline is captured when focus is gained and compared when focus is lost, so
        // leaving the field unchanged sends nothing. A blank or whitespace-only value is replaced
        // by the baseline, and the update still runs with the restored text. Example: the field
        // holds "500" on entry, the user clears it and tabs away, the text returns to "500" and
        // "500" is pushed.
        txtResizeSize.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // Check if the value has changed since the last focus out
                String currentValue = txtResizeSize.getText();
                // The reference starts as "", but a focus gain always sets it before a focus loss
                // can read it.
                if (!currentValue.equals(oldResizeSizeValue.get())) {
                    // The field just lost focus (focused property changed to false)
                    String v = txtResizeSize.getText();
                    // Check if the text field is empty
                    if (v == null || v.trim().isEmpty()) {
                        // Restore the old value
                        txtResizeSize.setText(oldResizeSizeValue.get());
                    }
                    setDataModelValues();
                }
            } else{
                // Store the old value when focus is gained
                oldResizeSizeValue.set(txtResizeSize.getText());
            }
        });

        // Enter commits without the blank check, so empty text can reach the model this way. The
        // baseline is not updated here, so a later focus loss with the same text differs from the
        // baseline and sends the update again.
        txtResizeSize.setOnAction(event -> {
            setDataModelValues();
        });

        //Section 4 --------------------------
        //Checkboxes:
        chkOverwriteProtection.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setDataModelValues();
        });

        chkOutputLocation.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setDataModelValues();
        });

        //TextField
        AtomicReference<String> oldOutputLoc = new AtomicReference<>("");
        // Same baseline pattern as the resize field. A blank path is reverted to the text the
        // field held when it gained focus.
        txtOutputLocation.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // Check if the value has changed since the last focus out
                String currentValue = txtOutputLocation.getText();
                if (!currentValue.equals(oldOutputLoc.get())) {
                    // The field just lost focus (focused property changed to false)
                    String v = txtOutputLocation.getText();
                    // Check if the text field is empty
                    if (v == null || v.trim().isEmpty()) {
                        // Restore the old value
                        txtOutputLocation.setText(oldOutputLoc.get());
                    }
                    setDataModelValues();
                }
            } else{ 
                // Store the old value when focus is gained
                oldOutputLoc.set(txtOutputLocation.getText());
            }
            
        });

        // As with the resize field, Enter sends the text without reverting a blank value.
        txtOutputLocation.setOnAction(event -> {
            setDataModelValues();
        });

    }

    @FXML
    private void btnOutputLocationChooser (ActionEvent event){
        // Instantiates a Directory Chooser (for folder selection)
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // Sets window title
        directoryChooser.setTitle("Select Folder");
        // Opens window for user to select folder
        File selectedDirectory = directoryChooser.showDialog(new Stage());  
        // If a Directory is selected
        if (selectedDirectory != null) {
            // display selected directory
            txtOutputLocation.setText(selectedDirectory.getAbsolutePath());
            // Called directly, because a path set by the chooser never passes through the field's
            // focus-loss comparison when the field was not focused.
            setDataModelValues();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //Actions:

    public void setDataModelValues(){
        //Gui values:
        //Section 2 ----------------------------
        Boolean oCoreName = chkFilenameAsCore.isSelected();
        Boolean oIncPrefix = chkIncrementPrefix.isSelected();
        Boolean oIncCore = chkIncrementCore.isSelected();
        Boolean oIncSuffix = chkIncrementSuffix.isSelected();
        String oPrefix = txtNamingPrefix.getText();
        String oCore = txtNamingCore.getText();
        String oSuffix = txtNamingSuffix.getText();
        String oSep1 = txtNamingSep1.getText();
        String oSep2 = txtNamingSep2.getText();
        //Section 3 ----------------------------
        String oFileFormat = chbFileFormats.getValue();
        String oResizeOpt = chbResizeOptions.getValue();
        String oResizeSize = txtResizeSize.getText();
        //Section 4 ----------------------------
        Boolean oOverwrite = chkOverwriteProtection.isSelected();                               
        Boolean oOutput = chkOutputLocation.isSelected();
        String oOutputLoc = txtOutputLocation.getText();


        //Set data model values
        dataModel.setDMoCoreName(oCoreName);
        dataModel.setDMoIncPrefix(oIncPrefix);
        dataModel.setDMoIncCore(oIncCore);
        dataModel.setDMoIncSuffix(oIncSuffix);
        dataModel.setDMoPrefix(oPrefix);

        dataModel.setDMoCore(oCore);
        dataModel.setDMoSuffix(oSuffix);
        dataModel.setDMoSep1(oSep1);
        dataModel.setDMoSep2(oSep2);
        dataModel.setDMoFileFormat(oFileFormat);

        dataModel.setDMoResizeOpt(oResizeOpt);
        // Passed as raw text. No parsing or range check happens in this class.
        dataModel.setDMoResizeSize(oResizeSize);
        dataModel.setDMoOverwrite(oOverwrite);
        dataModel.setDMoOutput(oOutput);

        dataModel.setDMoOutputLoc(oOutputLoc);


        // The constructor takes 26 Optionals by position. The first 11 are left empty here, and
        // the last 15 carry this tab's values in the same order as the setters above. Optional.of
        // throws on null, so every control must yield a non-null value. The processing tab fills
        // positions 4 to 7 instead and fires DATA_UPDATE rather than DATA_UPDATE_O.
        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(Optional.empty(), Optional.empty(), Optional.empty(), 
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 
                                                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 
                                                                Optional.of(oCoreName), Optional.of(oIncPrefix), Optional.of(oIncCore), 
                                                                Optional.of(oIncSuffix), Optional.of(oPrefix), Optional.of(oCore), 
                                                                Optional.of(oSuffix), Optional.of(oSep1), Optional.of(oSep2),
                                                                Optional.of(oFileFormat), Optional.of(oResizeOpt), Optional.of(oResizeSize), 
                                                                Optional.of(oOverwrite), Optional.of(oOutput), Optional.of(oOutputLoc)
                                                            );
        // Fired on every call, whether or not any value actually changed.
        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE_O, dataUpdateEvent);
    }

}
