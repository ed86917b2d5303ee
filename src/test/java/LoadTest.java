/*
 * Drives the running program through its loading paths and checks both the image it shows and the
 * values it commits to the data model. Each test picks a mode or keeps the Auto default, drops a
 * drawn scan through the shared drop helper, and then polls on the JavaFX thread until the main
 * view or the box list shows the finished background work. Field tests set text and fire an
 * ActionEvent, as pressing Enter does. They then close, in the order they appear, the alerts that
 * a refused value opens.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;

import org.junit.jupiter.api.Test;

/** Loading: Single and Auto modes, the mode toggles, and the Processing and Detection tabs' settings. */
class LoadTest extends ProgramTest {

    @Test
    void singleModeShowsTheStampUprightAndCropped() {
        // Selecting the toggle before the drop sends the scan down the single-stamp path instead
        // of the default Auto one.
        run(() -> controller.getTglgDD().selectToggle(node("tglbDDSingle")));
        // One stamp centred at (300, 250), 240 by 160 px, tilted 10 degrees on a 600 by 500 scan.
        File file = writeImage("one.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 10}));
        drop(file);
        // The drop returns before processing ends, so the view's image is polled rather than read
        // at once.
        waitFor("the cropped stamp", () -> controller.ivMainView.getImage() != null);
        Image shown = fx(controller.ivMainView::getImage);
        // 240 x 160 turned level, with 20 px of padding on each side.
        assertEquals(280, shown.getWidth(), 6);
        // The 6 px tolerance lets the detected outline differ by a few pixels from the drawn
        // rectangle.
        assertEquals(200, shown.getHeight(), 6);
        assertEquals("ProcessSingleStamp", model.getDMprocessingPath());
        // A processed image on show leaves the Save button enabled.
        assertFalse(fx(() -> ((Button) node("btnSave")).isDisable()));
    }

    @Test
    void processingPaddingProcessesTheShownStampAgainAndRefusesABlank() {
        run(() -> controller.getTglgDD().selectToggle(node("tglbDDSingle")));
        drop(writeImage("one.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 10})));
        waitFor("the cropped stamp", () -> controller.ivMainView.getImage() != null);
        TextField padding = controller.getTabProcessingController().txtPadding;
        run(() -> {
            padding.setText("40");
            padding.fireEvent(new ActionEvent());
        });
        // The commit runs inside the handler, so the model is checked at once; the redrawn crop
        // comes later: 240 + 2 × 40 = 320 px.
        assertEquals("40", model.getDMpPad());
        waitFor("40 px of padding on each side", () -> Math.abs(controller.ivMainView.getImage().getWidth() - 320) <= 6);

        // The alert blocks the handler until it is closed, so the blank is entered without waiting.
        Platform.runLater(() -> {
            padding.setText("");
            padding.fireEvent(new ActionEvent());
        });
        // The helper waits for the alert window to appear, and closing it releases the blocked
        // handler.
        assertEquals(List.of("You must enter a value in the Padding blank."), closeAlertsInTurn(1));
        // A refused blank puts the last accepted text back and leaves the model value unchanged.
        assertEquals("40", fx(padding::getText));
        assertEquals("40", model.getDMpPad());
    }

    @Test
    void processingThresholdRefusesTextThatIsNotANumberAndTakesTheNextValue() {
        // No image is loaded here, so only the field and the model value are checked.
        TextField threshold = controller.getTabProcessingController().txtThresholdProcessing;
        enter(threshold, "120");
        waitFor("120 committed", () -> "120".equals(model.getDMpThreshold()));

        // Text that does not parse as an integer is refused with an alert.
        enter(threshold, "abc");
        assertEquals(List.of("Please enter a valid integer."), closeAlertsInTurn(1));
        assertEquals("120", fx(threshold::getText));
        assertEquals("120", model.getDMpThreshold());
        // The next value typed in the same field is taken again.
        enter(threshold, "90");
        waitFor("90 committed", () -> "90".equals(model.getDMpThreshold()));

        // The same text left by a focus change instead of Enter.
        run(threshold::requestFocus);
        // Focus is granted through the window, not at once, so it is polled first; the later focus
        // move then counts as the threshold field losing focus.
        waitFor("the threshold focused", threshold::isFocused);
        run(() -> threshold.setText("abc"));
        // Moving focus to Padding makes the threshold field lose focus, which commits its text the
        // way Enter does.
        run(() -> controller.getTabProcessingController().txtPadding.requestFocus());
        assertEquals(List.of("Please enter a valid integer."), closeAlertsInTurn(1));
        assertEquals("90", fx(threshold::getText));
        assertEquals("90", model.getDMpThreshold());
    }

    /**
     * Sets the text and fires the action event in one JavaFX-thread task, as typing a value and
     * pressing Enter does.
     */
    private static void enter(TextField field, String text) {
        run(() -> {
            field.setText(text);
            field.fireEvent(new ActionEvent());
        });
    }

    @Test
    void autoModeBoxesEveryStampAndOpensTheDetectionTab() {
        // No toggle is chosen, so the scan takes the default Auto path.
        drop(writeImage("three.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForBoxes(3);
        Button extract = node("btnExtract");
        // Extract and Individual are enabled only after the boxes exist, so both are polled.
        waitFor("Extract enabled", () -> !extract.isDisable() && !((Button) node("btnIndividual")).isDisable());
        TabPane tabs = node("tabPaneMain");
        // A finished detection selects the Detection tab.
        assertEquals("tabDetectionTab", fx(() -> tabs.getSelectionModel().getSelectedItem().getId()));
        assertEquals("ProcessAutodetectSingleFile", model.getDMprocessingPath());
    }

    @Test
    void aFrameAroundTheWholeScanIsDroppedAndTheStampsInsideAreKept() throws Exception {
        org.opencv.core.Mat scan = drawStamps(600, 560, STAMP_A, STAMP_B);
        // An 8 px frame in the stamp colour, drawn 4 px inside the edges, surrounds the whole scan
        // and both stamps.
        org.opencv.imgproc.Imgproc.rectangle(scan, new org.opencv.core.Point(4, 4), new org.opencv.core.Point(595, 555),
                new org.opencv.core.Scalar(200, 190, 180), 8);
        File file = writeImage("framed.png", scan);
        drop(file);
        // Only two boxes appear: the frame is not counted as a stamp.
        waitForBoxes(2);
        // A manual box over a corner: the part of the frame in it is no stamp, and the stamp in it
        // is found already.
        javafx.scene.control.ToggleButton add = node("tglbManualModeAdd");
        waitFor("manual add enabled", () -> !add.isDisable());
        run(() -> add.setSelected(true));
        // Drags over image pixels (2, 2) to (300, 290), a box that holds the top-left corner of
        // the frame and STAMP_A.
        drag(2, 2, 300, 290);
        // The entry at index 3 stays an empty list, so the manual box adds no stamp.
        assertEquals(java.util.List.of(), model.getDMbboxDimensionsArrayY().get(3));
        run(() -> add.setSelected(false));
        // The batch path, taken with bypass, saves the two stamps.
        java.nio.file.Path out = outputFolder();
        // With bypass on, the second drop of the same file writes the stamps straight to the
        // output folder.
        run(() -> controller.getTglBypass().setSelected(true));
        drop(file);
        waitFor("two files", () -> out.toFile().list().length == 2);
        assertEquals("ProcessAutodetect", model.getDMprocessingPath());
    }

    @Test
    void modeToggleReprocessesTheShownImage() {
        drop(writeImage("three.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForBoxes(3);
        // fire() acts as a click: the model records the toggle at once and the shown scan is
        // processed again in the background.
        run(() -> ((ToggleButton) node("tglbDDSingle")).fire());
        assertEquals("tglbDDSingle", model.getDMddTgl());
        // The toggle value is set by the handler itself, while the processing path changes only
        // after the reprocess, hence the wait.
        waitFor("the single-stamp path", () -> "ProcessSingleStamp".equals(model.getDMprocessingPath()));
        run(() -> ((ToggleButton) node("tglbBGWhite")).fire());
        assertEquals("tglbBGWhite", model.getDMbgTgl());
    }

    @Test
    void detectionSliderChangeDetectsTheShownImageAgain() {
        drop(writeImage("three.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForBoxes(3);
        tabDetectionController detection = controller.getTabDetectionController();
        // The smallest stamp is about 122 px high once tilted: a minimum of 130 drops it.
        run(() -> detection.sliderBoxSizeMin.setValue(130));
        // The slider listener copies the value into the text field and the model before returning;
        // the new detection runs later, so the box count is polled.
        assertEquals("130", fx(detection.txtMinBoxSize::getText));
        assertEquals("130", model.getDMdMin());
        waitForBoxes(2);
    }

    @Test
    void detectionThresholdAcceptsOnlyWholeNumbersFrom0To255() {
        tabDetectionController detection = controller.getTabDetectionController();
        // Each bad value is refused in its own way: 300 is above the range, -1 below it, the blank
        // is empty and abc is not a number.
        for (String bad : List.of("300", "-1", "", "abc")) {
            run(() -> {
                detection.txtThresholdDetection.setText(bad);
                detection.txtThresholdDetection.fireEvent(new ActionEvent());
            });
            // The field and the slider keep the default 75 after each refusal; the bad value
            // labels a failing assertion.
            assertEquals("75", fx(detection.txtThresholdDetection::getText), bad);
            assertEquals(75, fx(detection.sliderThresholdDetection::getValue), bad);
        }
        // The condition is true on its first poll, which runs on the JavaFX thread after the tasks
        // queued before it.
        waitFor("the four alerts", () -> true);
        // The alerts follow the input order: two range errors, then the blank, then the parse
        // error.
        assertEquals(List.of("Threshold must be between 0 and 255.", "Threshold must be between 0 and 255.",
                "You must enter a value in the Threshold blank.", "Please enter a valid integer."), closeAlertsInTurn(4));
        assertEquals("75", model.getDMdThreshold());

        run(() -> {
            // A decimal is not refused like abc: 90.7 is cut to its whole part, 90, in the field,
            // the slider and the model.
            detection.txtThresholdDetection.setText("90.7");
            detection.txtThresholdDetection.fireEvent(new ActionEvent());
        });
        assertEquals("90", fx(detection.txtThresholdDetection::getText));
        assertEquals(90, fx(detection.sliderThresholdDetection::getValue));
        assertEquals("90", model.getDMdThreshold());
        // A box size beyond the slider's reach widens the slider instead of being clamped.
        run(() -> {
            detection.txtMaxBoxSize.setText("5000");
            detection.txtMaxBoxSize.fireEvent(new ActionEvent());
        });
        assertEquals("5000", model.getDMdMax());
        // The slider's value is 5000, the typed size, not its old maximum.
        assertEquals(5000, fx(detection.sliderBoxSizeMax::getValue));
    }
}
