/*
 * Holds the error-report text area and exposes the most recently created controller through a
 * static instance, so other code can replace the report text. The instance is set in both the
 * constructor and initialize; a data model and root node can be attached through setters.
 */
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;

public class ErrorReportController implements Initializable {

    @FXML public TextArea textareaErrorReport;

    public TextArea getTextAreaErrorReport() {
        return textareaErrorReport;
    }

    private Parent root;
    private static ErrorReportController instance;
    private dataModel dataModelInstance;

    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    // Constructor
    public ErrorReportController() {

        // Each new controller overwrites the static reference; getInstance returns null until one
        // is created.
        instance = this;
    }

    // Static method to get the instance
    public static ErrorReportController getInstance() {
        return instance;
    }

    // data model
    public void setDataModel(dataModel model) {
        this.dataModelInstance = model;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        instance = this;
    }

    public void setRoot(Parent root) {
        this.root = root;
    }

    public Parent getRoot() {
        return root;
    }

    // ---------------------------------- update Error Report -----------------------------------

    public void updateErrorReport(String err) {

        // Replaces rather than appends: the area shows only the latest report.
        textareaErrorReport.clear(); // Clear existing text
        textareaErrorReport.appendText(err); // Append new text

    }
}
