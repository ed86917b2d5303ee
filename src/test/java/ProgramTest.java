/*
 * Each test class extends the base below, and all of them share one JavaFX toolkit and one loaded
 * OpenCV library, set up once per JVM. Before each test it resets the preferences, opens the main
 * window and stores the stage, the controller from the singleton and its data model in fields.
 * Tests reach nodes only through fx and run, which move onto the JavaFX thread and block for the
 * result; waitFor polls conditions the same way so that background tasks can finish in between.
 * The image helpers draw scans with OpenCV into a temporary folder made for each test, and drop,
 * drag and menu feed them in as a user would.
 */
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Starts the program as Launcher does (Main.start on a new stage, headless), from installation
 * defaults, before each test, and gives the tests small helpers: running code on the JavaFX thread,
 * waiting for background work, and drawing stamp images with OpenCV.
 */
abstract class ProgramTest {

    /**
     * JUnit makes a new temporary folder for each test; drawn scans, saved images and the output
     * folder all go there.
     */
    @TempDir
    Path dir;

    Stage stage;
    mainController controller;
    dataModel model;

    @BeforeAll
    static void startToolkit() throws Exception {
        // startup throws IllegalStateException when the toolkit is already running, as it is for
        // every test class after the first in the same JVM.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // One toolkit serves every test class.
        }
        // Without this, hiding every window after a test would end the toolkit, and the next test
        // could not open a stage.
        Platform.setImplicitExit(false);
        // Main's static block loads the OpenCV native library.
        Class.forName("Main");
    }

    @BeforeEach
    void startProgram() {
        // Runs before Main.start, so a subclass can change the preferences the program reads while
        // it starts.
        beforeStart();
        // start builds the scene and shows the stage, so it must run on the JavaFX thread.
        stage = fx(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        // The assertion fails the test at once if the singleton holds no controller after start.
        controller = mainControllerSingleton.getInstance().getMainControllerInstance();
        assertNotNull(controller);
        model = controller.getDataModel();
    }

    /** Runs before the program starts; the preferences start from the installation defaults. */
    void beforeStart() {
        new PreferencesInit().resetInitialPrefs();
    }

    @AfterEach
    void closeProgram() throws InterruptedException {
        // Detection and save tasks pause a second before they finish.
        Thread.sleep(1500);
        // The window list is copied because hiding a window removes it from Window.getWindows
        // during the loop; dialogs and the subimage window close too.
        run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /**
     * On the JavaFX thread the callable runs directly, since waiting on a task queued behind the
     * current one would never end. Elsewhere it is queued and the caller blocks up to 30 s. Any
     * failure, a timeout included, becomes an AssertionError that fails the test.
     */
    static <T> T fx(Callable<T> callable) {
        if (Platform.isFxApplicationThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void run(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /** Polls the condition on the JavaFX thread, so work queued there has run in between. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 s, with a 50 ms sleep between polls; an interrupt is flagged again
        // and polling carries on until the deadline.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Closes the alerts and dialogs that are open and returns their texts. */
    static List<String> closeDialogs() {
        // A window counts as a dialog when its scene root is a DialogPane. The texts come back in
        // window-list order, and the list is empty when no dialog is open.
        return fx(() -> {
            List<String> texts = new ArrayList<>();
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                    texts.add(((DialogPane) window.getScene().getRoot()).getContentText());
                    window.hide();
                }
            }
            return texts;
        });
    }

    /** Alerts show one at a time (each waits for the one before): closes them in turn, returning their texts. */
    static List<String> closeAlertsInTurn(int count) {
        List<String> texts = new ArrayList<>();
        // Each pass waits for at least one dialog and closes all that are open, since closing one
        // can let the next appear; more than count texts come back when several were open at once.
        while (texts.size() < count) {
            waitFor("an alert", () -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane));
            texts.addAll(closeDialogs());
        }
        return texts;
    }

    /**
     * Returns the first showing Stage with exactly this title, or null, so tests poll it with
     * waitFor.
     */
    static Stage window(String title) {
        return fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .map(w -> (Stage) w).findFirst().orElse(null));
    }

    <T extends Node> T node(String id) {
        // The lookup uses the CSS id inside the main scene only; the cast is unchecked, so a wrong
        // type fails as a ClassCastException in the caller.
        @SuppressWarnings("unchecked")
        T node = (T) fx(() -> stage.getScene().lookup("#" + id));
        assertNotNull(node, id);
        return node;
    }

    /** Stamps drawn light on a dark background; each stamp is {centre x, centre y, width, height, angle}. */
    static Mat drawStamps(int width, int height, double[]... stamps) {
        // A three-channel 8-bit image filled with grey 30 in every channel.
        Mat mat = new Mat(height, width, CvType.CV_8UC3, new Scalar(30, 30, 30));
        for (double[] s : stamps) {
            Point[] corners = new Point[4];
            // RotatedRect gives the four corners of a width by height rectangle turned by the
            // angle in degrees about its centre, and fillConvexPoly fills them with the stamp
            // colour.
            new RotatedRect(new Point(s[0], s[1]), new Size(s[2], s[3]), s[4]).points(corners);
            Imgproc.fillConvexPoly(mat, new MatOfPoint(corners), new Scalar(200, 190, 180));
        }
        return mat;
    }

    /**
     * STAMP_A and STAMP_B sit side by side in the upper half and STAMP_C below them; all three are
     * wider than high, which assertUpright depends on.
     */
    static final double[] STAMP_A = {150, 150, 200, 150, 8};
    static final double[] STAMP_B = {450, 160, 200, 150, -6};
    static final double[] STAMP_C = {300, 420, 140, 110, 5};

    File writeImage(String name, Mat mat) {
        // The name's extension picks the format imwrite writes.
        File file = dir.resolve(name).toFile();
        file.getParentFile().mkdirs();
        Imgcodecs.imwrite(file.getAbsolutePath(), mat);
        return file;
    }

    /** Loads the files as a drop on the main view does, and waits for the shown result. */
    void drop(File... files) {
        // The call runs on the JavaFX thread and returns once DragDropProcessing returns; callers
        // wait for its results themselves.
        run(() -> new DragDrop().DragDropProcessing(List.of(files)));
    }

    void waitForBoxes(int count) {
        // Both the model's box count and the overlay image must be ready, since the count can be
        // set before the overlay is drawn.
        waitFor(count + " boxes", () -> model.getDMbboxImg().size() == count && controller.ivMainViewRect.getImage() != null);
    }

    /** A mouse event at a point given in ivMainViewRect's coordinates, sent to it. */
    void mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
        run(() -> {
            // The MouseEvent constructor takes scene coordinates. The event has screen point (0,
            // 0), the primary button held, one click, no modifier keys and still-since-press set.
            Point2D scene = controller.ivMainViewRect.localToScene(x, y);
            Event.fireEvent(controller.ivMainViewRect, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
        });
    }

    /** Drags from one pixel of the shown image to another, as a user does on the main view. */
    void drag(double x1, double y1, double x2, double y2) throws InterruptedException {
        // Both ends are converted to view coordinates before the press, so the sleep falls only
        // between press and drag.
        Point2D start = viewPoint(x1, y1);
        Point2D end = viewPoint(x2, y2);
        mouse(MouseEvent.MOUSE_PRESSED, start.getX(), start.getY());
        // A press starts a box only after 250 ms, so that a double click starts none.
        Thread.sleep(500);
        // An empty task blocks until the JavaFX queue has run, including any work the press
        // queued, before the drag is sent.
        run(() -> { });
        mouse(MouseEvent.MOUSE_DRAGGED, end.getX(), end.getY());
        mouse(MouseEvent.MOUSE_RELEASED, end.getX(), end.getY());
    }

    /** The point of ivMainViewRect's coordinates that shows the given pixel of the shown image. */
    Point2D viewPoint(double px, double py) {
        return fx(() -> {
            // scale is the shown width over the image's pixel width: a 600 px image shown 300 px
            // wide gives 0.5, so pixel (300, 290) becomes (150, 145) in ivMainView before it is
            // moved into ivMainViewRect's coordinates.
            double scale = controller.ivMainView.getLayoutBounds().getWidth() / controller.ivMainView.getImage().getWidth();
            return controller.ivMainViewRect.parentToLocal(controller.ivMainView.localToParent(px * scale, py * scale));
        });
    }

    /** Fires the menu command with this text. */
    void menu(String text) {
        // Searches the items of every menu in the first node with the menu-bar style class, top
        // level only; orElseThrow fails when no item has this text.
        run(() -> ((javafx.scene.control.MenuBar) stage.getScene().lookup(".menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().orElseThrow().fire());
    }

    /** Points the Output tab at a folder of its own, as a user sets it there. */
    Path outputFolder() {
        // The folder is made before the path is committed with an ActionEvent, as pressing Enter
        // in the field does.
        Path out = dir.resolve("out");
        out.toFile().mkdirs();
        run(() -> {
            tabOutputController output = controller.getTabOutputController();
            output.chkOutputLocation.setSelected(true);
            output.txtOutputLocation.setText(out.toString());
            output.txtOutputLocation.fireEvent(new javafx.event.ActionEvent());
        });
        return out;
    }

    static List<String> names(Path folder) throws Exception {
        // The stream is closed by the try, and names are sorted so that assertions can compare a
        // fixed order.
        try (var files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
