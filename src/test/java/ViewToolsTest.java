/*
 * Drives the crop, manual add and manual remove toggles with synthetic mouse input over one scan
 * of three stamps, then checks the shared model's box lists and the cropping pane. Every test
 * starts from the three boxes found in setup, so the later counts of 2, 4 and 3 are measured
 * against that baseline. Each toggle is waited on until it is enabled and only then selected.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javafx.geometry.Point2D;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tools that work on the main view: crop, manual add with clean extract, and manual remove. */
class ViewToolsTest extends ProgramTest {

    @BeforeEach
    void loadThreeStamps() {
        // The wait for three boxes makes each test begin only after detection of the dropped scan
        // has finished.
        drop(writeImage("scan.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForBoxes(3);
    }

    @Test
    void cropKeepsTheDraggedPartAndDetectsItAgain() throws Exception {
        ToggleButton crop = node("tglbCrop");
        waitFor("crop enabled", () -> !crop.isDisable());
        run(() -> crop.setSelected(true));
        // The upper two stamps only.
        drag(20, 20, 580, 280);
        waitForBoxes(2);
        // The cropped matrix must come out 580 − 20 = 560 columns by 280 − 20 = 260 rows, within 3
        // pixels each way.
        assertEquals(560, model.getDMMatCropped().cols(), 3);
        assertEquals(260, model.getDMMatCropped().rows(), 3);
        waitFor("crop switched off", () -> !crop.isSelected());
    }

    @Test
    void aClickWithoutADragStartsNoBoxForCropOrManualAdd() throws Exception {
        for (String tool : java.util.List.of("tglbCrop", "tglbManualModeAdd")) {
            ToggleButton toggle = node(tool);
            waitFor(tool + " enabled", () -> !toggle.isDisable());
            run(() -> toggle.setSelected(true));
            // The baseline is the number of shapes on the cropping pane before the click, since a
            // started box would add one.
            int shapes = fx(() -> controller.paneCroppingPane.getChildren().size());
            Point2D point = viewPoint(300, 300);
            // Pressed and released well within the 250 ms that a box waits for.
            mouse(MouseEvent.MOUSE_PRESSED, point.getX(), point.getY());
            mouse(MouseEvent.MOUSE_RELEASED, point.getX(), point.getY());
            // Sleeping 500 ms, twice the 250 ms delay, leaves time for any delayed box to appear
            // before the count is compared.
            Thread.sleep(500);
            assertEquals(shapes, fx(() -> controller.paneCroppingPane.getChildren().size()), tool);
        }
        assertEquals(3, model.getDMbboxImg().size());
    }

    /** Manual add over the left part of the first stamp: it is found again as a yellow box of its own. */
    private void addYellowBox() throws InterruptedException {
        ToggleButton add = node("tglbManualModeAdd");
        waitFor("manual add enabled", () -> !add.isDisable());
        run(() -> add.setSelected(true));
        // The drag covers 20..180 by 40..260 in view coordinates, and the wait ends once exactly
        // one yellow box exists.
        drag(20, 40, 180, 260);
        waitFor("a yellow box", () -> model.getDMbboxImgYellow().size() == 1);
    }

    private void removeAt(double x, double y) {
        ToggleButton remove = node("tglbManualModeRemove");
        waitFor("manual remove enabled", () -> !remove.isDisable());
        run(() -> remove.setSelected(true));
        // A MouseEvent built this way takes scene coordinates, so the view point is converted to
        // the scene before firing.
        Point2D point = fx(() -> controller.ivMainViewRect.localToScene(viewPoint(x, y)));
        // The last flag marks the mouse as still since the press, so the event reads as a plain
        // click rather than the end of a drag.
        run(() -> controller.ivMainViewRect.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, point.getX(), point.getY(), 0, 0,
                javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null)));
    }

    @Test
    void manualAddMakesAYellowBoxAndCleanExtractSavesTheBoxes() throws Exception {
        Path out = outputFolder();
        addYellowBox();
        // The yellow box joins the three detected ones, which makes 4.
        assertEquals(1, model.getDMextractionRectangles().size());
        assertEquals(4, model.getDMbboxImg().size());

        run(() -> ((javafx.scene.control.Button) node("btnCleanExtract")).fire());
        waitFor("the saved boxes", () -> out.toFile().list().length == 5);
        assertTrue(names(out).contains("1.png"));
    }

    @Test
    void manualRemoveDropsTheClickedBox() {
        removeAt(STAMP_B[0], STAMP_B[1]);
        assertEquals(1, model.getDMomitPoint().size());
        assertEquals(STAMP_B[0], model.getDMomitPoint().get(0).x, 2);
        assertEquals(STAMP_B[1], model.getDMomitPoint().get(0).y, 2);
        waitForBoxes(2);
    }

    @Test
    void manualRemoveOnAYellowBoxDropsThatBoxOnly() throws Exception {
        addYellowBox();
        // The point (100, 150) lies inside the 20..180 by 40..260 drag of addYellowBox, so the
        // click lands on the yellow box.
        removeAt(100, 150);
        assertEquals(1, model.getDMomitPointBlue().size());
        assertTrue(model.getDMomitPoint().isEmpty());
        // Removing the yellow box brings the total back from 4 to the 3 detected boxes.
        waitFor("the yellow box gone", () -> model.getDMbboxImgYellow().isEmpty() && model.getDMbboxImg().size() == 3);
    }
}
