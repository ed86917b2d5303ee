import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;

import java.util.Optional;

/**
 * DefaultOps contains methods for altering default values
 */
public class DefaultOps {

    // PreferencesInit instance for lookups
    static PreferencesInit prefInit = new PreferencesInit();

    // Creating instances
    // create singleton
    private static mainControllerSingleton mainControllerSingletonInstance;
    // Creating dataModel instance
    private final dataModel dataModelInstance;
    // Creating tabProcessingController instance
    private final tabProcessingController tabProcessingController;
    // Creating tabDetectionController instance
    private final tabDetectionController tabDetectionController;
    // Creating tabOutputController instance
    private final tabOutputController tabOutputController;

    // Instantiation constructor
    public DefaultOps() {
        // Instantiate singleton first
        mainControllerSingletonInstance = mainControllerSingleton.getInstance();

        // Getting DataModel instance from main controller
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        // Getting tabProcessingController instance from main controller
        tabProcessingController = mainControllerSingletonInstance.getMainControllerInstance().getTabProcessingController();
        // Getting tabDetectionController instance from main controller
        tabDetectionController = mainControllerSingletonInstance.getMainControllerInstance().getTabDetectionController();
        // Getting tabOutputController instance from main controller
        tabOutputController = mainControllerSingletonInstance.getMainControllerInstance().getTabOutputController();
    }

    /**
     * btnDefaultsLoadConfirm prompts user if they want to replace current settings with loaded user defaults
     *
     * @param - none
     * @return - none
     */
    public void btnDefaultsLoadConfirm() {
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);      // Confirmation alert
        confirmationAlert.setTitle("Load User Defaults");               // Setting alert title
        confirmationAlert.setHeaderText("Replace current settings with user defaults?");       // Setting header text
        // setAll replaces the alert's default buttons, so only OK and Cancel are offered.
        confirmationAlert.getButtonTypes().setAll(ButtonType.OK,ButtonType.CANCEL);  // Adding buttons
        // Event listener on dialog.showing property
        confirmationAlert.showingProperty().addListener(
                (ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    // When preview is shown, center it relative to stage
                    if(newValue) {
                        // Runs when showing turns true, so the alert's own width and height are
                        // known. Example: stage x 100, stage width 1000, alert width 400 gives 100
                        // + (1000 - 400) / 2 = 400.
                        double newX = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getX() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getWidth() - confirmationAlert.getWidth())/2;
                        // Same centering vertically. Stage y 50, height 800 and alert height 200
                        // give 50 + 300 = 350.
                        double newY = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getY() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getHeight() - confirmationAlert.getHeight())/2;
                        confirmationAlert.setX(newX);
                        confirmationAlert.setY(newY);
                    }
                });
        // showAndWait blocks until the dialog closes. Closing it without a button gives an empty
        // Optional, and then nothing is loaded.
        Optional<ButtonType> response = confirmationAlert.showAndWait();     // Show confirmation alert

        // Acting on button press; only OK does anything
        response.ifPresent((ButtonType b) -> {
            // User chose OK
            if (response.get() == ButtonType.OK) {
                // Only OK reaches the load. Cancel does nothing.
                btnDefaultsLoad();
            }
        });
    }

    /**
     * btnDefaultsLoad loads user default values into GUI
     *
     * @param - none
     * @return - none
     */
    public void btnDefaultsLoad() {
        // Setting main default values using PreferencesInit object
        loadProcessingDefaultValuesFromPreferencesInit();
        loadDetectionDefaultValuesFromPreferencesInit();
        loadOutputDefaultValuesFromPreferencesInit();
        // setDataModelValues below copies from the controls, so all four loads must finish before
        // it runs.
        loadMainDefaultValuesFromPreferencesInit();

        // Setting variables in the datamodel
        setDataModelValues();
    }

    /**
     * btnDefaultsSave confirms user wants to save current settings as user defaults
     *
     * @param - none
     * @return - none
     */
    public void btnDefaultsSave() {
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);      // Confirmation alert
        confirmationAlert.setTitle("Save as User Defaults");               // Setting alert title
        confirmationAlert.setHeaderText("Save current settings as new user defaults?");       // Setting header text
        confirmationAlert.getButtonTypes().setAll(ButtonType.OK,ButtonType.CANCEL);  // Adding buttons
        // Event listener on dialog.showing property
        confirmationAlert.showingProperty().addListener(
                (ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    // When preview is shown, center it relative to stage
                    if(newValue) {
                        double newX = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getX() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getWidth() - confirmationAlert.getWidth())/2;
                        double newY = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getY() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getHeight() - confirmationAlert.getHeight())/2;
                        confirmationAlert.setX(newX);
                        confirmationAlert.setY(newY);
                    }
                });
        // Nothing is written to the preferences unless OK is pressed. Cancel or an empty result
        // leaves the stored defaults as they were.
        Optional<ButtonType> response = confirmationAlert.showAndWait();     // Show confirmation alert

        // Acting on button press; only OK does anything
        response.ifPresent((ButtonType b) -> {
            // User chose OK
            if (response.get() == ButtonType.OK) {
                // Saving current values to user defaults
                saveProcessingDefaultValuesToPreferencesInit();
                saveDetectionDefaultValuesToPreferencesInit();
                saveOutputDefaultValuesToPreferencesInit();
                // Main
                Boolean b1 = mainControllerSingletonInstance.getMainControllerInstance().getTglBypass().isSelected();
                Toggle selToggleDD = mainControllerSingletonInstance.getMainControllerInstance().getTglgDD().getSelectedToggle();
                ToggleButton selToggleButtonDD = (ToggleButton) selToggleDD;
                // With no toggle selected (the active one clicked off), the mode still in use, which
                // the data model keeps, is saved. substring(6) drops the six-character "tglbDD"
                // prefix, so "tglbDDAuto" is saved as "Auto", and
                // loadMainDefaultValuesFromPreferencesInit adds the prefix back when it loads.
                String s1 = (selToggleButtonDD != null ? selToggleButtonDD.getId() : dataModelInstance.getDMddTgl()).substring(6);
                Toggle selToggleBG = mainControllerSingletonInstance.getMainControllerInstance().getTglgBG().getSelectedToggle();
                ToggleButton selToggleButtonBG = (ToggleButton) selToggleBG;
                // Same rule for the background group: "tglbBG" is six characters, so "tglbBGAuto"
                // is saved as "Auto".
                String s2 = (selToggleButtonBG != null ? selToggleButtonBG.getId() : dataModelInstance.getDMbgTgl()).substring(6);
                // Saving
                PreferencesInit.saveDefaultValuesFromMain(b1, s1, s2);
            }
        });
    }

    /**
     * btnDefaultsReset confirms user wants to remove all user defaults (revert to installation defaults)
     *
     * @param - none
     * @return - none
     */
    public static void btnDefaultsReset() {
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);      // Confirmation alert
        confirmationAlert.setTitle("Reset User Defaults");               // Setting alert title
        confirmationAlert.setHeaderText("Reset User Defaults to the Installation Defaults?");       // Setting header text
        confirmationAlert.getButtonTypes().setAll(ButtonType.OK,ButtonType.CANCEL);  // Adding buttons
        // Event listener on dialog.showing property
        confirmationAlert.showingProperty().addListener(
                (ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    // When preview is shown, center it relative to stage
                    if(newValue) {
                        // This static method reads the static singleton field, and only the
                        // DefaultOps constructor sets that field. So at least one DefaultOps must
                        // have been constructed before the dialog is shown.
                        double newX = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getX() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getWidth() - confirmationAlert.getWidth())/2;
                        double newY = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getY() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getHeight() - confirmationAlert.getHeight())/2;
                        confirmationAlert.setX(newX);
                        confirmationAlert.setY(newY);
                    }
                });
        Optional<ButtonType> response = confirmationAlert.showAndWait();     // Show confirmation alert

        // Acting on button press; only OK does anything
        response.ifPresent((ButtonType b) -> {
            // User chose OK
            if (response.get() == ButtonType.OK) {
                // Returning preferences to defaults using preferenceInit
                prefInit.resetInitialPrefs();

                // Loading installation defaults
                DefaultOps defaultOps = new DefaultOps();
                // Runs after resetInitialPrefs, so the controls and the data model are refilled
                // from the reset preferences. A fresh instance is needed because this method is
                // static.
                defaultOps.btnDefaultsLoad();
            }
        });
    }


    /**
     * btnWorkspaceReset resets the mat and buffered images, and clears the GUI interface
     *
     * @param - none
     * @return - none
     */
    public void btnWorkspaceReset() {

        // Clean out each matrix Mat
        // Checking if matRectangles exists
        if (dataModelInstance.getDMMatRectangles() != null) {
            // release frees the Mat's native memory. Setting the field to null afterwards makes
            // the null check skip it next time, so no Mat is released twice.
            dataModelInstance.getDMMatRectangles().release();
            dataModelInstance.setDMMatRectangles(null);
        }

        // Checking if matRectanglesBlue exists
        if (dataModelInstance.getDMMatRectanglesBlue() != null) {
            dataModelInstance.getDMMatRectanglesBlue().release();
            dataModelInstance.setDMMatRectanglesBlue(null);
        }

        // Checking if matFinal exists
        if (dataModelInstance.getDMMatFinal() != null) {
            dataModelInstance.getDMMatFinal().release();
            dataModelInstance.setDMMatFinal(null);
        }

        // Checking if matOriginal exists
        if (dataModelInstance.getDMMatOriginal() != null) {
            dataModelInstance.getDMMatOriginal().release();
            dataModelInstance.setDMMatOriginal(null);
        }

        // Checking if matCropped exists
        if (dataModelInstance.getDMMatCropped() != null) {
            dataModelInstance.getDMMatCropped().release();
            dataModelInstance.setDMMatCropped(null);
        }

        // Clear out the file
        dataModelInstance.setDMSelectedFile(null);

        // Clear out the image
        mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRectBlue.setImage(null);

        // Disable save button
        mainControllerSingletonInstance.getMainControllerInstance().disableSaveButton(true);

        // Setting slider max to max box size
        int max = (int) Double.parseDouble(prefInit.lookupPrefString("MULTIMAXSIZE", "3000"));
        // Both box-size sliders get the same maximum. The stored value is parsed as a double and
        // truncated, so "2999.9" gives 2999, and a non-numeric value throws NumberFormatException.
        mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMin", max);
        mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", max);

        // Loading default values
        btnDefaultsLoad();

        // Updating the image view with the cleared mats
        MainImageView mainImageView = new MainImageView();
        // The mats passed here are null, since they were released and cleared above. The view is
        // refreshed with nothing to draw.
        mainImageView.updateImageView(dataModelInstance.getDMMatFinal(), dataModelInstance.getDMMatRectangles(), null);


        // Resetting booleans
        dataModelInstance.setDMboolInitialLoad(false);

        // Disabling manual mode buttons
        mainControllerSingletonInstance.getMainControllerInstance().disableManualAddButton(true);
        mainControllerSingletonInstance.getMainControllerInstance().disableManualRemoveButton(true);

        // Disable Clean Extraction button
        mainControllerSingletonInstance.getMainControllerInstance().disableCleanExtract(true);

        // Fully clearing extraction and cropping boxes
        ExtractionBoxes extractionBoxes = new ExtractionBoxes();
        // Rectangles are removed from the pane before manual add mode and the extraction boxes are
        // turned off.
        extractionBoxes.clearRectanglesFromPane();
        extractionBoxes.enableManualModeAdd(false);
        extractionBoxes.enableExtractionBoxes(false);

        // A new CroppingBoxes is created only to clear its rectangles from the pane.
        CroppingBoxes croppingBoxes = new CroppingBoxes();
        croppingBoxes.clearRectanglesFromPane();

        // These lists and the box count are reset together. The count is set to 0 so it matches
        // the emptied lists.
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

        // Set progress bar to 0%
        // Removing bindings
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
        // The progress property must be unbound first, because setting a bound JavaFX property
        // throws a RuntimeException.
        mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0);


        // Resetting variables
        // Creating a processAutodetect instance
        ProcessAutodetect processAutodetect = new ProcessAutodetect();

        // Setting data model values
        processAutodetect.setDataModelValues();

    }









    /**
     * loadMainDefaultValuesFromPreferencesInit sets the default values for the main menu
     *
     * @return          none
     */
    public void loadMainDefaultValuesFromPreferencesInit() {
        // Setting bypass switch to user default value
        mainControllerSingletonInstance.getMainControllerInstance().tglBypass.setSelected(prefInit.lookupPrefBoolean("DDBYPASS", false));

        // DARK DETECT
        // Getting default preference
        String t1 = "tglbDD" + prefInit.lookupPrefString("DDTOGGLE", "Auto");
        // Setting default toggle
        mainControllerSingletonInstance.getMainControllerInstance().getTglgDD().getToggles().stream()
                .filter((Toggle toggle) -> t1.equals(((ToggleButton) toggle).getId()))
                .findFirst()
                .ifPresent(mainControllerSingletonInstance.getMainControllerInstance().getTglgDD()::selectToggle);

        // BACKGROUND
        // Getting default preference
        String t2 = "tglbBG" + prefInit.lookupPrefString("BGTOGGLE", "Auto");
        // Setting default toggle
        mainControllerSingletonInstance.getMainControllerInstance().getTglgBG().getToggles().stream()
                .filter((Toggle toggle) -> t2.equals(((ToggleButton) toggle).getId()))
                .findFirst()
                .ifPresent(mainControllerSingletonInstance.getMainControllerInstance().getTglgBG()::selectToggle);
    }





    /**
     * loadProcessingDefaultValuesFromPreferencesInit sets the default values for the processing tab
     *
     * @return          none
     */
    public void loadProcessingDefaultValuesFromPreferencesInit() {
        // Setting processing tab values
        tabProcessingController.txtThresholdProcessing.setText(prefInit.lookupPrefString("THRESHOLD", "100"));
        tabProcessingController.txtRotationInitial.setText(prefInit.lookupPrefString("PREROTATION", "0"));
        tabProcessingController.txtRotationFinal.setText(prefInit.lookupPrefString("ROTATION", "0"));
        tabProcessingController.txtPadding.setText(prefInit.lookupPrefString("PADDING", "20"));

        // Setting slider
        tabProcessingController.sliderThresholdProcessing.setValue(Integer.parseInt(prefInit.lookupPrefString("THRESHOLD", "100")));

    }

    /**
     * saveProcessingDefaultValuesToPreferencesInit saves the default values for the processing tab
     *
     * @return          none
     */
    public void saveProcessingDefaultValuesToPreferencesInit() {
        // Creating variables
        // Getting values for processing tab
        String v1 = tabProcessingController.txtThresholdProcessing.getText();
        // Field text is passed on as typed, with no parsing. A non-numeric threshold saved here
        // makes the Integer.parseInt on load throw.
        String v2 = tabProcessingController.txtRotationInitial.getText();
        String v3 = tabProcessingController.txtRotationFinal.getText();
        String v4 = tabProcessingController.txtPadding.getText();

        // Saving to preferencesInit
        PreferencesInit.saveDefaultValuesFromTabProcessing(v1, v2, v3, v4);
    }




    /**
     * loadDetectionDefaultValuesFromPreferencesInit sets the default values for the detection tab
     *
     * @return          none
     */
    public void loadDetectionDefaultValuesFromPreferencesInit() {
        // Setting slider text
        tabDetectionController.txtThresholdDetection.setText(prefInit.lookupPrefString("MULTITHRESHOLD", "75"));

        // Setting default values for the slider
        tabDetectionController.sliderBoxSize.setValue(Double.parseDouble(prefInit.lookupPrefString("MULTITOLERANCE", "1.1")));
        // Box sizes are parsed as doubles, so a stored "100.5" is accepted. The threshold slider
        // below uses Integer.parseInt and throws on a decimal such as "75.0".
        tabDetectionController.sliderBoxSizeMin.setValue(Double.parseDouble(prefInit.lookupPrefString("MULTIMINSIZE", "100")));
        // The text field below reads the same key, so the slider and the field start in agreement.
        tabDetectionController.sliderBoxSizeMax.setValue(Double.parseDouble(prefInit.lookupPrefString("MULTIMAXSIZE", "3000")));

        // Setting default values for the textfields
        tabDetectionController.txtMinBoxSize.setText(prefInit.lookupPrefString("MULTIMINSIZE", "100"));
        tabDetectionController.txtMaxBoxSize.setText(prefInit.lookupPrefString("MULTIMAXSIZE", "3000"));

        // Loading default values for detection threshold
        tabDetectionController.sliderThresholdDetection.setValue(Integer.parseInt(prefInit.lookupPrefString("MULTITHRESHOLD", "75")));

    }

    /**
     * saveDetectionDefaultValuesToPreferencesInit saves the default values for the detection tab
     *
     * @return          none
     */
    public void saveDetectionDefaultValuesToPreferencesInit() {
        // Creating variables
        // Getting values for detection tab
        String v1 = tabDetectionController.txtThresholdDetection.getText();
        // The tolerance is taken from the slider, not a text field. String.valueOf always gives a
        // decimal form, so 2 is saved as "2.0", which Double.parseDouble reads back when loading.
        String v2 = String.valueOf(tabDetectionController.sliderBoxSize.getValue());
        String v3 = tabDetectionController.txtMinBoxSize.getText();
        String v4 = tabDetectionController.txtMaxBoxSize.getText();
        // Saving to preferencesInit
        PreferencesInit.saveDefaultValuesFromTabDetection(v1, v2, v3, v4);
    }




    /**
     * loadOutputDefaultValuesFromPreferencesInit sets the default values for the output tab
     *
     * @return          none
     */
    public void loadOutputDefaultValuesFromPreferencesInit() {
        // Loading default output tab values
        tabOutputController.chkFilenameAsCore.setSelected(prefInit.lookupPrefBoolean("CORENAME", false));
        tabOutputController.chkIncrementPrefix.setSelected(prefInit.lookupPrefBoolean("PREFIXITERATE", false));
        tabOutputController.chkIncrementCore.setSelected(prefInit.lookupPrefBoolean("COREITERATE", false));
        tabOutputController.chkIncrementSuffix.setSelected(prefInit.lookupPrefBoolean("SUFFIXITERATE", false));
        // Empty-string fallbacks leave the naming fields blank when nothing is stored.
        tabOutputController.txtNamingPrefix.setText(prefInit.lookupPrefString("PREFIX", ""));
        tabOutputController.txtNamingCore.setText(prefInit.lookupPrefString("CORE", ""));
        tabOutputController.txtNamingSuffix.setText(prefInit.lookupPrefString("SUFFIX", ""));
        tabOutputController.txtNamingSep1.setText(prefInit.lookupPrefString("NAMESEP1", ""));
        tabOutputController.txtNamingSep2.setText(prefInit.lookupPrefString("NAMESEP2", ""));
        tabOutputController.chbFileFormats.setValue(prefInit.lookupPrefString("FORMAT", "Same as Source"));
        tabOutputController.chbResizeOptions.setValue(prefInit.lookupPrefString("SIZEOPT", "None"));
        tabOutputController.txtResizeSize.setText(prefInit.lookupPrefString("SIZE", "500"));
        // Overwrite protection is the only output checkbox whose fallback is true. All the others
        // fall back to false.
        tabOutputController.chkOverwriteProtection.setSelected(prefInit.lookupPrefBoolean("OVERWRITE", true));
        tabOutputController.chkOutputLocation.setSelected(prefInit.lookupPrefBoolean("USEBATCHPATH", false));
        // The fallback path is built from the user.home system property followed by "/Desktop/".
        tabOutputController.txtOutputLocation.setText(prefInit.lookupPrefString("BATCHPATH", System.getProperty("user.home") + "/Desktop/"));
    }

    /**
     * saveOutputDefaultValuesToPreferencesInit saves the default values for the output tab
     *
     * @return          none
     */
    public void saveOutputDefaultValuesToPreferencesInit() {

        // Creating variables
        // Getting values for output tab
        Boolean v1 = tabOutputController.chkFilenameAsCore.isSelected();
        Boolean v2 = tabOutputController.chkIncrementPrefix.isSelected();
        Boolean v3 = tabOutputController.chkIncrementCore.isSelected();
        Boolean v4 = tabOutputController.chkIncrementSuffix.isSelected();
        String v5 = tabOutputController.txtNamingPrefix.getText();
        String v6 = tabOutputController.txtNamingCore.getText();
        String v7 = tabOutputController.txtNamingSuffix.getText();
        String v8 = tabOutputController.txtNamingSep1.getText();
        String v9 = tabOutputController.txtNamingSep2.getText();
        String v10 = tabOutputController.chbFileFormats.getValue();
        String v11 = tabOutputController.chbResizeOptions.getValue();
        String v12 = tabOutputController.txtResizeSize.getText();
        Boolean v13 = tabOutputController.chkOverwriteProtection.isSelected();
        Boolean v14 = tabOutputController.chkOutputLocation.isSelected();
        String v15 = tabOutputController.txtOutputLocation.getText();

        // Saving to preferencesInit
        PreferencesInit.saveDefaultValuesFromTabOutput(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15);

    }









    /**
     * setDataModelValues copies the current GUI settings into the data model
     *
     * @param           none
     * @return          none
     */
    public void setDataModelValues() {
        // Creating variables
        // Main page
        // Bypass
        Boolean bDDBypass = mainControllerSingletonInstance.getMainControllerInstance().tglBypass.isSelected();
        // Directional Dark Detection
        Toggle selectedToggleDD = mainControllerSingletonInstance.getMainControllerInstance().tglgDD.getSelectedToggle();
        // This stored value is kept only when the group has no selected ToggleButton. instanceof
        // is false for null, so an empty selection also falls through to it.
        String tglDDid = prefInit.lookupPrefString("DDTOGGLE", "tglbDDAuto");
        // Checks if selection is a ToggleButton
        if (selectedToggleDD instanceof ToggleButton) {
            // Gets ID of selected Toggle
            tglDDid = ((ToggleButton) selectedToggleDD).getId();
        }
        // Background Setting
        Toggle selectedToggleBG = mainControllerSingletonInstance.getMainControllerInstance().tglgBG.getSelectedToggle();
        // Same fallback rule for the background group.
        String tglBGid = prefInit.lookupPrefString("BGTOGGLE", "tglbBGAuto");
        // Checks if selection is a ToggleButton
        if (selectedToggleBG instanceof ToggleButton) {
            // Gets ID of selected Toggle
            tglBGid = ((ToggleButton) selectedToggleBG).getId();
        }

        // Processing tab
        String pThresh = tabProcessingController.txtThresholdProcessing.getText();
        // The processing values are read from the text fields, not the slider, matching what
        // saveProcessingDefaultValuesToPreferencesInit stores.
        String pRotI = tabProcessingController.txtRotationInitial.getText();
        String pRotF = tabProcessingController.txtRotationFinal.getText();
        String pPad = tabProcessingController.txtPadding.getText();

        // Detection tab
        String dThresh = tabDetectionController.txtThresholdDetection.getText();
        // Same slider-based tolerance as in the save path, for example "1.1".
        String dTol = String.valueOf(tabDetectionController.sliderBoxSize.getValue());
        String dMin = tabDetectionController.txtMinBoxSize.getText();
        String dMax = tabDetectionController.txtMaxBoxSize.getText();

        // Output tab
        Boolean oCoreName = tabOutputController.chkFilenameAsCore.isSelected();
        // Checkbox states are copied as Boolean values, taken at the moment this method runs, so
        // later changes to the controls are not seen until it runs again.
        Boolean oIncPrefix = tabOutputController.chkIncrementPrefix.isSelected();
        Boolean oIncCore = tabOutputController.chkIncrementCore.isSelected();
        Boolean oIncSuffix = tabOutputController.chkIncrementSuffix.isSelected();
        String oPrefix = tabOutputController.txtNamingPrefix.getText();
        String oCore = tabOutputController.txtNamingCore.getText();
        String oSuffix = tabOutputController.txtNamingSuffix.getText();
        String oSep1 = tabOutputController.txtNamingSep1.getText();
        String oSep2 = tabOutputController.txtNamingSep2.getText();
        String oFileFormat = tabOutputController.chbFileFormats.getValue();
        String oResizeOpt = tabOutputController.chbResizeOptions.getValue();
        String oResizeSize = tabOutputController.txtResizeSize.getText();
        Boolean oOverwrite = tabOutputController.chkOverwriteProtection.isSelected();
        Boolean oOutput = tabOutputController.chkOutputLocation.isSelected();
        String oOutputLoc = tabOutputController.txtOutputLocation.getText();

        // Setting variables in DataModel
        dataModelInstance.setDMddBypass(bDDBypass);
        // The data model keeps the full toggle id here, such as "tglbDDAuto", while
        // btnDefaultsSave stores only the part after the prefix.
        dataModelInstance.setDMddTgl(tglDDid);
        dataModelInstance.setDMbgTgl(tglBGid);

        // Tab values go into the data model as the raw strings from the fields. Any parsing
        // happens elsewhere.
        dataModelInstance.setDMpThreshold(pThresh);
        dataModelInstance.setDMpRotI(pRotI);
        dataModelInstance.setDMpRotF(pRotF);
        dataModelInstance.setDMpPad(pPad);

        dataModelInstance.setDMdThreshold(dThresh);
        dataModelInstance.setDMdTol(dTol);
        dataModelInstance.setDMdMin(dMin);
        dataModelInstance.setDMdMax(dMax);

        dataModelInstance.setDMoCoreName(oCoreName);
        dataModelInstance.setDMoIncPrefix(oIncPrefix);
        dataModelInstance.setDMoIncCore(oIncCore);
        dataModelInstance.setDMoIncSuffix(oIncSuffix);
        dataModelInstance.setDMoPrefix(oPrefix);
        dataModelInstance.setDMoCore(oCore);
        dataModelInstance.setDMoSuffix(oSuffix);
        dataModelInstance.setDMoSep1(oSep1);
        dataModelInstance.setDMoSep2(oSep2);
        dataModelInstance.setDMoFileFormat(oFileFormat);
        dataModelInstance.setDMoResizeOpt(oResizeOpt);
        dataModelInstance.setDMoResizeSize(oResizeSize);
        dataModelInstance.setDMoOverwrite(oOverwrite);
        dataModelInstance.setDMoOutput(oOutput);
        dataModelInstance.setDMoOutputLoc(oOutputLoc);

    }








    // General methods
    /**
     * showAlert shows an error alert with the given title and content, centered on the main stage
     *
     * @param       title string title of the alert
     * @param       content string content for the alert
     * @return      none
     */
    public static void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        // A null header drops the header area, so only the content text is shown.
        alert.setHeaderText(null);
        alert.setContentText(content);
        // Event listener on dialog.showing property
        alert.showingProperty().addListener(
                (ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    // When preview is shown, center it relative to stage
                    if(newValue) {
                        // Static like btnDefaultsReset, so it also needs the constructor to have
                        // filled the singleton field first.
                        double newX = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getX() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getWidth() - alert.getWidth())/2;
                        double newY = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getY() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getHeight() - alert.getHeight())/2;
                        alert.setX(newX);
                        alert.setY(newY);
                    }
                });
        // Blocks until the alert is dismissed. Which button closed it is ignored.
        alert.showAndWait();
    }


}
