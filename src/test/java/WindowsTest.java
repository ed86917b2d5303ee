/*
 * Exercises the windows around the main view by firing synthetic file drops and opening windows
 * through the menu or controller calls. It then polls the shared model, the controller's labels
 * and progress bars, and the open stages. Drops go through dropOn, which fires a drop event
 * directly at a node. Several tests check the state left behind once a batch ends, such as an
 * unbound main progress bar and the bypass flag switched back off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Drag and drop, the drop-target, error report and settings windows, and the user defaults. */
class WindowsTest extends ProgramTest {

    /** Drops the files on the node as a drag from the file manager does. */
    private static void dropOn(Node target, List<File> files) {
        run(() -> {
            // The dragboard is built over a local clipboard through internal JavaFX helpers, so no
            // system drag is involved.
            Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent content = new ClipboardContent();
            content.putFiles(files);
            dragboard.setContent(content);
            // DRAG_DROPPED is fired at (5, 5) with COPY mode and no preceding DRAG_OVER, so only
            // the target's drop handler runs.
            Event.fireEvent(target, new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 5, 5, 5, 5, TransferMode.COPY, null, null, null));
        });
    }

    @Test
    void dropOnTheMainViewWalksFoldersAndReportsUnsupportedFiles() throws Exception {
        Path folder = dir.resolve("batch");
        writeImage("batch/a.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 10}));
        // The second image sits one folder deeper, so both are saved only if the drop walks into
        // subfolders.
        writeImage("batch/inner/b.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, -10}));
        Files.writeString(folder.resolve("notes.txt"), "not an image");
        Path out = outputFolder();

        dropOn(controller.vbMainView, List.of(folder.toFile()));
        // Saved files keep their path below the dropped folder, so b.png must appear under
        // batch/inner in the output folder.
        waitFor("both stamps saved", () -> new File(out.toFile(), "batch/a.png").isFile() && new File(out.toFile(), "batch/inner/b.png").isFile());
        waitFor("the error report", () -> window("Error Report") != null);
        TextArea report = (TextArea) fx(() -> window("Error Report").getScene().lookup("#textareaErrorReport"));
        // The report holds one line: the error code and reason, an en dash, then the full path of
        // the text file.
        assertEquals("(e01: Unsupported file format) – " + folder.resolve("notes.txt"), fx(report::getText));
        waitFor("the completion report", () -> controller.lblCompletionReport.isVisible());
        // Only the two images count as processed, and the text file shows up only as the one
        // error.
        assertEquals("2 files processed   |   2 images extracted   |   1 error", fx(controller.lblCompletionReport::getText));
        // The batch left the bypass setting as it was.
        waitFor("bypass restored", () -> !model.getDMddBypass());
    }

    @Test
    void aDropDuringABatchWaitsForItAndLeavesTheBypassAsItWas() {
        Path out = outputFolder();
        List<File> first = List.of(writeImage("a.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 10})),
                writeImage("b.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 4})));
        List<File> second = List.of(writeImage("c.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, -4})),
                writeImage("d.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, -10})));

        dropOn(controller.vbMainView, first);
        // The second drop is fired while the first batch may still be running, and all four images
        // must still be saved in the end.
        dropOn(controller.vbMainView, second);
        waitFor("all four stamps saved", () -> out.toFile().list().length == 4);
        // The final report must describe the second batch alone: two files and two images.
        waitFor("the second batch's report", () -> controller.lblCompletionReport.isVisible()
                && controller.lblCompletionReport.getText().startsWith("2 files processed   |   2 images extracted"));
        waitFor("bypass restored", () -> !model.getDMddBypass() && !controller.progressBarMain.progressProperty().isBound());
    }

    @Test
    void dropTargetWindowProcessesADropWithItsOwnProgressBar() {
        menu("Drop Target");
        Stage target = window("Drop Target");
        assertNotNull(target);
        Path out = outputFolder();
        File a = writeImage("a.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 10}));
        File b = writeImage("b.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 4}));

        dropOn(target.getScene().lookup("#ddTargetVBox"), List.of(a, b));
        // The flag is already set when the drop call returns, before any batch output exists.
        assertTrue(model.getDMviaTarget());
        javafx.scene.control.ProgressBar bar = controller.getDDTargetController().getDdTargetProgressBar();
        waitFor("the window's progress bar", () -> bar.isVisible() && bar.progressProperty().isBound());
        waitFor("both stamps saved", () -> out.toFile().list().length == 2);
        // Once the batch ends, the window's bar is hidden and reset to 0, and the main window's
        // bar is left unbound.
        waitFor("the window's progress bar hidden again", () -> !bar.isVisible() && bar.getProgress() == 0);
        assertFalse(fx(controller.progressBarMain.progressProperty()::isBound));
    }

    @Test
    void errorReportWindowShowsTheErrorList() {
        model.getDMunprocessedFiles().add("(e02: Unable to load image) – /x/broken.png");
        run(() -> controller.errorReportTriggered(null));
        // Triggering twice checks that the second call reuses the open window, since exactly one
        // stage with that title may exist.
        run(() -> controller.errorReportTriggered(null));
        assertEquals(1, fx(() -> javafx.stage.Window.getWindows().stream().filter(w -> w instanceof Stage && "Error Report".equals(((Stage) w).getTitle())).count()));
        assertEquals("(e02: Unable to load image) – /x/broken.png", fx(controller.getErrorReportController().getTextAreaErrorReport()::getText));
    }

    @Test
    void interfaceSettingsDialogStoresTheChoice() {
        // Queued with runLater instead of run, so the test does not wait on the call and polls for
        // the dialog's window instead.
        javafx.application.Platform.runLater(() -> settingsInterfaceController.showInterfaceSettingsDialog(controller));
        waitFor("the settings dialog", () -> window("Interface Settings") != null);
        Stage dialog = window("Interface Settings");
        run(() -> {
            @SuppressWarnings("unchecked")
            ChoiceBox<String> behavior = (ChoiceBox<String>) dialog.getScene().lookup("#chbFileChooserBehavior");
            behavior.setValue("Open to User Default Folder");
        });
        // Choosing a value stores it straight away, with no confirm step; a fresh PreferencesInit
        // reads CHOOSEROPT back with an empty default.
        assertEquals("Open to User Default Folder", new PreferencesInit().lookupPrefString("CHOOSEROPT", ""));
        closeDialogs();
    }

    @Test
    void workspaceResetClearsTheView() {
        // This test loads its own three-stamp scan so the reset has something to clear.
        drop(writeImage("scan.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForBoxes(3);
        ToggleButton remove = node("tglbManualModeRemove");
        // Remove must be enabled before the reset, so that finding it disabled afterwards shows
        // the reset changed it.
        waitFor("manual remove enabled", () -> !remove.isDisable());

        menu("Reset Workspace");
        waitFor("an empty view", () -> controller.ivMainView.getImage() == null);
        assertNull(model.getDMSelectedFile());
        assertTrue(model.getDMbboxImg().isEmpty());
        assertTrue(fx(remove::isDisable));
        assertTrue(fx(() -> ((Button) node("btnSave")).isDisable()));
        // With nothing loaded, the save dialog does nothing.
        run(() -> {
            try {
                new FileChooserClass().saveFileChooser(stage);
            } catch (java.io.IOException e) {
                // saveFileChooser declares IOException, so any such failure is rethrown as an
                // AssertionError and fails the test.
                throw new AssertionError(e);
            }
        });
    }
}
