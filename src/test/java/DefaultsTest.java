import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

/** The start loads the stored user defaults into the controls and the data model. */
class DefaultsTest extends ProgramTest {
    @Override
    void beforeStart() {
        super.beforeStart();
        PreferencesInit.setPrefString("DDTOGGLE", "Single");
        PreferencesInit.setPrefString("MULTITHRESHOLD", "90");
        PreferencesInit.setPrefBoolean("COREITERATE", true);
        PreferencesInit.setPrefBoolean("DDBYPASS", true);
    }

    @Test
    void startLoadsTheStoredDefaults() {
        assertTrue(fx(() -> ((ToggleButton) node("tglbDDSingle")).isSelected()));
        assertEquals("tglbDDSingle", model.getDMddTgl());
        assertEquals("90", model.getDMdThreshold());
        assertEquals("90", fx(controller.getTabDetectionController().txtThresholdDetection::getText));
        assertTrue(model.getDMoIncCore());
        assertFalse(model.getDMoIncSuffix());
        assertTrue(model.getDMddBypass());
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
