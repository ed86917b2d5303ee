/*
 * Checks that a start from installation defaults shows one titled main window with an icon and the
 * Processing, Detection and Output tabs in that order, with Auto mode selected and a Detection
 * threshold of 75.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

class MainWindowTest extends ProgramTest {

    @Test
    void launcherStartOpensTheMainWindowWithItsThreeTabs() {
        assertTrue(fx(stage::isShowing));
        assertEquals("PMGS StampFix", stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        TabPane tabs = node("tabPaneMain");
        assertEquals(List.of("tabProcessingTab", "tabDetectionTab", "tabOutputTab"), tabs.getTabs().stream().map(Tab::getId).toList());
        assertEquals("tglbDDAuto", model.getDMddTgl());
        assertEquals("75", model.getDMdThreshold());
    }
}
