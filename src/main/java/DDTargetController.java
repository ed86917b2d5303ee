/*
 * Controller for a drop target that accepts files dragged onto its VBox. A drop hands the file
 * list to DragDrop, which runs it after any batch that is still loading, with the data model
 * flagged as fed through this target. The last-constructed controller is kept in a static field
 * for lookup through getInstance.
 */
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;

@SuppressWarnings("static-access")
public class DDTargetController implements Initializable {

    @FXML public ProgressBar ddTargetProgressBar;
    @FXML public VBox ddTargetVBox;
    private Parent root;

    private static DDTargetController instance;
    private dataModel dataModelInstance;

    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    public ProgressBar getDdTargetProgressBar() {
        return ddTargetProgressBar;
    }

    /**
     * Recording the instance at construction lets getInstance return it even before FXML calls
     * initialize.
     */
    public DDTargetController() {
        // Save the instance of this controller.
        instance = this;
    }

    public static DDTargetController getInstance() {
        return instance;
    }

    /**
     * Must be called before a file drop is processed, because the deferred processing calls
     * methods on this model.
     */
    public void setDataModel(dataModel dataModel) {
        this.dataModelInstance = dataModel;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        instance = this;
        setupListeners();
    }

    public void setupListeners() {
        // Set up drag and drop handlers
        ddTargetVBox.setOnDragOver(event -> {
            // Drags that start on this same VBox or carry no files are not accepted.
            if (event.getGestureSource() != ddTargetVBox && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            event.consume();
        });
        ddTargetVBox.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                List<File> listDragFiles = db.getFiles();
                DragDrop dragDrop = new DragDrop();
                // A drop during a batch that is still loading is taken once that batch has finished.
                dragDrop.afterRunningBatch(() -> {
                    dataModelInstance.setDMviaTarget(true);
                    dragDrop.DragDropProcessing(listDragFiles);
                });
                // The drop is reported as completed at once, even though the files are processed
                // later.
                success = true;
            }
            event.setDropCompleted(success);
            event.consume();
        });
    }

    public void setRoot(Parent root) {
        this.root = root;
    }

    public Parent getRoot() {
        return root;
    }
}
