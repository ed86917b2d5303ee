/*
 * Shows a dialog for choosing how the file chooser opens and which folder it starts in, and keeps
 * both choices in the stored preferences "CHOOSEROPT" and "CHOOSER". The static entry point loads
 * the FXML pane, and that load runs initialize on a new controller. initialize fills the choice
 * box and the text field from the stored keys, then adds listeners. A change to either control
 * rewrites both keys. The folder button only sets the text field, so its text listener does the
 * saving.
 */
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class settingsInterfaceController implements Initializable{

    static String os =  System.getProperty("os.name");

    @FXML
    private ChoiceBox<String> chbFileChooserBehavior;
    /**
     * These three strings are the only items put in the choice box, and the "CHOOSEROPT" default
     * used in initialize is the third of them.
     */
    private String[] filechooserbehaviors = {"Open to OS Default Folder", "Open to User Default Folder", "Open to Last Folder"};
    
    @FXML
    private TextField txtFileChooserLocation;

    
    private Stage mainStage;

    public void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }

    /**
     * Read once, when FXMLLoader constructs the controller inside load(), so the singleton is
     * queried each time the dialog opens.
     */
    private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

    PreferencesInit prefInit = new PreferencesInit();


    //Entry point
    public static void showInterfaceSettingsDialog(mainController mainController) {

        try {
            // getResource resolves the name relative to this class's location on the classpath.
            FXMLLoader loader = new FXMLLoader(settingsInterfaceController.class.getResource("settingsInterface.fxml"));
            // load() builds the pane and calls initialize on the new controller before it returns,
            // so the controls are already filled here.
            DialogPane dialogPane = loader.load();
            settingsInterfaceController controller = loader.getController();

            //Creates the dialog
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Interface Settings");
            // The loaded pane is nested as content of the dialog's own pane, and the OK button is
            // added to that outer pane, where it closes the dialog.
            dialog.getDialogPane().setContent(dialogPane);
            dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

            // Center the dialog on the primary stage
            dialog.setOnShown(event -> {
                // Deferred so the dialog window is shown and sized before its width and height are
                // read. For example, a main stage at x=100 with width 1200 and a dialog 400 wide
                // gives x = 100 + (1200 - 400) / 2 = 500.
                Platform.runLater(() -> {
                    Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
                    double centerXPosition = mainController.mainStage.getX() + (mainController.mainStage.getWidth() - dialogStage.getWidth()) / 2d;
                    double centerYPosition = mainController.mainStage.getY() + (mainController.mainStage.getHeight() - dialogStage.getHeight()) / 2d;
                    dialogStage.setX(centerXPosition);
                    dialogStage.setY(centerYPosition);
                });
            });

            // Blocks until the dialog closes; the listeners have already stored every change, so
            // nothing is saved afterwards.
            dialog.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void initialize (URL location, ResourceBundle resources){
        chbFileChooserBehavior.getItems().addAll(filechooserbehaviors);
        // Falls back to "Open to Last Folder" when no value is stored.
        chbFileChooserBehavior.setValue(prefInit.lookupPrefString("CHOOSEROPT", "Open to Last Folder"));

        // The default folder is the user's home with "/Desktop/" appended, using a forward slash
        // on every OS.
        txtFileChooserLocation.setText(prefInit.lookupPrefString("CHOOSER", System.getProperty("user.home") + "/Desktop/"));

        //Listeners:
        chbFileChooserBehavior.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Both keys are written even when only one control changed, which keeps the pair in
            // step. The listeners are added after the initial values are set, so restoring the
            // values does not save them again.
            PreferencesInit.setPrefString("CHOOSEROPT", chbFileChooserBehavior.getValue());
            PreferencesInit.setPrefString("CHOOSER", txtFileChooserLocation.getText());
        });

        txtFileChooserLocation.textProperty().addListener((observable, oldValue, newValue) -> {
            PreferencesInit.setPrefString("CHOOSEROPT", chbFileChooserBehavior.getValue());
            PreferencesInit.setPrefString("CHOOSER", txtFileChooserLocation.getText());
        });

    }

    /**
     * Writes the same two keys that the listeners write.
     */
    private void handleCloseRequest() {
        PreferencesInit.setPrefString("CHOOSEROPT", chbFileChooserBehavior.getValue());
        PreferencesInit.setPrefString("CHOOSER", txtFileChooserLocation.getText());
    }



    /**
     * Cancelling the chooser returns null and leaves the field unchanged. A selection changes the
     * text, and the text listener then saves it.
     */
    @FXML
    private void btnFileChooserLocation(ActionEvent event){
        // Instantiates a Directory Chooser (for folder selection)
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // Sets window title
        directoryChooser.setTitle("Select Folder");
        // Opens window for user to select folder
        File selectedDirectory = directoryChooser.showDialog(new Stage());  //Needs to be able to get MainStage
        // If a Directory is selected
        if (selectedDirectory != null) {
            // display selected directory
            txtFileChooserLocation.setText(selectedDirectory.getAbsolutePath());
        }
    }
}
