/*
 * Stores defaults in preferences before the program starts, then checks three things: that the
 * controls and the model pick them up, that saving defaults keeps a mode that was clicked off, and
 * that the output tab restores its own check boxes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

/** The start loads the stored user defaults into the controls and the data model. */
class DefaultsTest extends ProgramTest {
    @Override
    void beforeStart() {
        // The base setup runs first, then these preferences are written so the start reads them.
        super.beforeStart();
        PreferencesInit.setPrefString("DDTOGGLE", "Single");
        PreferencesInit.setPrefString("MULTITHRESHOLD", "90");
        PreferencesInit.setPrefBoolean("COREITERATE", true);
        PreferencesInit.setPrefBoolean("DDBYPASS", true);
    }

    @Test
    void startLoadsTheStoredDefaults() {
        // The stored "Single" selects tglbDDSingle, and the model holds that button id rather than
        // the stored word.
        assertTrue(fx(() -> ((ToggleButton) node("tglbDDSingle")).isSelected()));
        assertEquals("tglbDDSingle", model.getDMddTgl());
        assertEquals("90", model.getDMdThreshold());
        assertEquals("90", fx(controller.getTabDetectionController().txtThresholdDetection::getText));
        assertTrue(model.getDMoIncCore());
        // Only COREITERATE was stored, so the suffix box keeps its off state.
        assertFalse(model.getDMoIncSuffix());
        assertTrue(model.getDMddBypass());
    }

    @Test
    void savingTheDefaultsWithTheModeToggleClickedOffKeepsTheModeInUse() {
        run(() -> {
            ((ToggleButton) node("tglbDDSingle")).fire();
            controller.getTglBypass().setSelected(false);
        });
        assertNull(fx(controller.getTglgDD()::getSelectedToggle));

        // The menu action is queued on the JavaFX thread so this thread can wait for the
        // confirmation window.
        javafx.application.Platform.runLater(() -> menu("Save as User Defaults"));
        waitFor("the confirmation", () -> window("Save as User Defaults") != null);
        run(() -> ((javafx.scene.control.Button) ((javafx.scene.control.DialogPane) window("Save as User Defaults").getScene().getRoot())
                .lookupButton(javafx.scene.control.ButtonType.OK)).fire());
        PreferencesInit prefs = new PreferencesInit();
        // The test waits until DDBYPASS reads false, which shows the save has been written.
        waitFor("the main settings saved", () -> !prefs.lookupPrefBoolean("DDBYPASS", true));
        // The mode stays "Single" although no toggle is selected.
        assertEquals("Single", prefs.lookupPrefString("DDTOGGLE", ""));
        assertEquals("Auto", prefs.lookupPrefString("BGTOGGLE", ""));
    }

    @Test
    void outputTabRestoresEachIncrementBoxFromItsOwnPreference() throws Exception {
        // Only the controllers' own restore runs here, before the stored defaults are loaded.
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("main.fxml"));
        run(() -> {
            try {
                loader.load();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        tabOutputController output = ((mainController) loader.getController()).getTabOutputController();
        assertTrue(output.chkIncrementCore.isSelected());
        assertFalse(output.chkIncrementSuffix.isSelected());
    }
}
