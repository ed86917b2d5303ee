/*
 * Loads the OpenCV native library for the running operating system and architecture when the class
 * initializes, then builds the JavaFX window from main.fxml. In start, the loaded controller, its
 * root node and the stage are handed to the shared controller singleton, and the data model is
 * read back from it, so the FXML load has to come before any of those calls. Start also applies
 * the stylesheet, icon and fonts, and registers a shutdown hook. That hook interrupts and joins
 * background worker threads one at a time, then releases the data model's native image matrices
 * and clears its lists.
 */
import java.io.File;
import java.io.InputStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * JavaFX entry point. The launch call in main creates an instance and calls start on the JavaFX
 * application thread, and by then the static initializer below has already loaded the native
 * library.
 */
public class Main extends Application{

    /**
     * Filled at the top of start and only read there, to reach the main controller.
     */
    private static mainControllerSingleton controllerSingleton;

    /**
     * Must stay declared above the static block, because static initializers run in source order
     * and the block reads it. It is matched case-insensitively by upper-casing, so "Windows 11"
     * contains "WINDOWS".
     */
    static String os = System.getProperty("os.name");
    /**
     * Static so getLoader can hand out the FXMLLoader that loaded main.fxml; it is null until
     * start has run.
     */
    private static FXMLLoader loader;
    /**
     * Set in start to CRLF on Windows and LF elsewhere; it is empty before start runs.
     */
    public String linebreak = "";
    /**
     * Taken from the main controller in start and read by the shutdown hook to free native
     * matrices.
     */
    private dataModel dataModelInstance;
    static {
        // Runs once when the class is initialized, before launch, so any OpenCV call made later
        // finds its native code already loaded.
        File lib = null;
        // This property gives the JVM's bit width as text, such as "64" or "32", so a 32-bit JVM
        // on 64-bit Windows still takes the x86 folder.
        String bitness = System.getProperty("sun.arch.data.model");
        if (os.toUpperCase().contains("WINDOWS")) {
            if (bitness.endsWith("64")) {
                // mapLibraryName adds the platform prefix and suffix, so on Windows the name
                // becomes opencv_java490.dll.
                lib = new File("lib/lib_win/x64/"+System.mapLibraryName("opencv_java490"));
            } else {
                lib = new File("lib/lib_win/x86/"+System.mapLibraryName("opencv_java490"));
            }
        } else if (os.toUpperCase().contains("OS X")) {
            // On macOS the folder is chosen by os.arch, which reports x86_64 or amd64 on Intel
            // JVMs and aarch64 or arm on ARM JVMs.
            String arch = System.getProperty("os.arch").toLowerCase();
            if (arch.equals("x86_64") || arch.equals("amd64")) {
                lib = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_java490"));
                // On macOS the separate OpenCV module libraries are loaded before the Java
                // binding; mapLibraryName turns each name into a file such as
                // libopencv_core.4.9.0.dylib.
                File lib1 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_photo.4.9.0"));
                File lib2 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_video.4.9.0"));
                File lib3 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_objdetect.4.9.0"));
                File lib4 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_calib3d.4.9.0"));
                File lib5 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_features2d.4.9.0"));
                File lib6 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_flann.4.9.0"));
                File lib7 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_ml.4.9.0"));
                File lib8 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_highgui.4.9.0"));
                File lib9 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_videoio.4.9.0"));
                File lib10 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_imgcodecs.4.9.0"));
                File lib11 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_imgproc.4.9.0"));
                File lib12 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_core.4.9.0"));
                File lib13 = new File("lib/lib_osx/x86_64/"+System.mapLibraryName("opencv_dnn.4.9.0"));
                // Loaded in dependency order: core first, then imgproc and the modules built on
                // them, with highgui last. If a module's dependency is neither loaded yet nor on
                // the library search path, its load fails with UnsatisfiedLinkError, so reordering
                // these calls can break startup.
                System.load(lib12.getAbsolutePath());
                System.load(lib11.getAbsolutePath());
                System.load(lib1.getAbsolutePath());
                System.load(lib13.getAbsolutePath());
                System.load(lib6.getAbsolutePath());
                System.load(lib5.getAbsolutePath());
                System.load(lib4.getAbsolutePath());
                System.load(lib2.getAbsolutePath());
                System.load(lib3.getAbsolutePath());
                System.load(lib7.getAbsolutePath());
                System.load(lib10.getAbsolutePath());
                System.load(lib9.getAbsolutePath());
                System.load(lib8.getAbsolutePath());
            } else if (arch.equals("arm") || arch.equals("aarch64")) {
                // Same set of modules and same load order as the Intel branch, taken from the
                // arm64 folder.
                lib = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_java490"));
                File lib1 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_photo.4.9.0"));
                File lib2 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_video.4.9.0"));
                File lib3 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_objdetect.4.9.0"));
                File lib4 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_calib3d.4.9.0"));
                File lib5 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_features2d.4.9.0"));
                File lib6 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_flann.4.9.0"));
                File lib7 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_ml.4.9.0"));
                File lib8 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_highgui.4.9.0"));
                File lib9 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_videoio.4.9.0"));
                File lib10 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_imgcodecs.4.9.0"));
                File lib11 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_imgproc.4.9.0"));
                File lib12 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_core.4.9.0"));
                File lib13 = new File("lib/lib_osx/arm64/"+System.mapLibraryName("opencv_dnn.4.9.0"));
                System.load(lib12.getAbsolutePath());
                System.load(lib11.getAbsolutePath());
                System.load(lib1.getAbsolutePath());
                System.load(lib13.getAbsolutePath());
                System.load(lib6.getAbsolutePath());
                System.load(lib5.getAbsolutePath());
                System.load(lib4.getAbsolutePath());
                System.load(lib2.getAbsolutePath());
                System.load(lib3.getAbsolutePath());
                System.load(lib7.getAbsolutePath());
                System.load(lib10.getAbsolutePath());
                System.load(lib9.getAbsolutePath());
                System.load(lib8.getAbsolutePath());
            }
        } else if (os.toUpperCase().contains("LINUX")) {
            // On Linux only the binding library is loaded here; no module libraries are loaded one
            // by one.
            lib = new File("lib/lib_linux/"+System.mapLibraryName("opencv_java490"));
        }
        // The Java binding is loaded last on each path. getAbsolutePath resolves the relative lib
        // folder against the working directory, so the program must be started from the folder
        // that contains lib.
        System.load(lib.getAbsolutePath());
    }

    @Override
    public void start(Stage primaryStage) throws Exception{

        try {
            controllerSingleton = mainControllerSingleton.getInstance();
            loader = new FXMLLoader(getClass().getResource("main.fxml"));

            // load builds the scene graph and creates the controller named in main.fxml.
            // getController returns null before this call, so the lines below depend on it running
            // first.
            Parent root = loader.load();
            // Registers the controller in the singleton so code without a reference to Main can
            // reach it, then gives it the root and stage it works with.
            controllerSingleton.setMainControllerInstance(loader.getController());
            controllerSingleton.getMainControllerInstance().setRoot(root);
            controllerSingleton.getMainControllerInstance().setMainStage(primaryStage);
            // Kept in a field so the shutdown hook can reach it after the window has closed.
            dataModelInstance = controllerSingleton.getMainControllerInstance().getDataModel();

            primaryStage.setTitle("PMGS StampFix");

            // For example, os.name "Windows 10" yields CRLF, while "Mac OS X" or "Linux" yields
            // LF.
            if (os.toUpperCase().contains("WINDOWS")) {
                linebreak = "\r\n";
            } else {
                linebreak = "\n";
            }

            primaryStage.setResizable(true);

            // try-with-resources closes the stream once Image has read it. If the resource is
            // missing, the stream is null, the Image constructor throws, and the outer catch ends
            // the program.
            try (InputStream icon = Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")) {
                primaryStage.getIcons().add(new Image(icon));
            }

            Scene scene = new Scene(root);

            // The leading slash looks from the classpath root. main.fxml has no slash and is
            // looked up next to Main, which sits in the default package, so both end up in the
            // same place.
            scene.getStylesheets().add(getClass().getResource("/pmgssf-styles.css").toExternalForm());

            // Registers the font families with JavaFX before the stage is shown. The size argument
            // only affects the returned Font, which is ignored here, and the family is usable at
            // any size.
            try (InputStream font1 = getClass().getResourceAsStream("/SFProDisplayRegular.ttf");
                 InputStream font2 = getClass().getResourceAsStream("/GenBasR.ttf");
                 InputStream font3 = getClass().getResourceAsStream("/GenBasB.ttf")) {
                Font.loadFont(font1, 12);
                Font.loadFont(font2, 12);
                Font.loadFont(font3, 12);
            }

            primaryStage.setScene(scene);
            // The window stays resizable but cannot shrink below 800 by 760 pixels.
            primaryStage.setMinWidth(800);
            primaryStage.setMinHeight(760);

            // STOP UNNEEDED THREADS ON EXIT

            ImageSave imageSave = new ImageSave();
            // These instances are created only to read thread references. The classes keep their
            // latest thread in a static field, and the getters are read when the hook runs, so the
            // hook sees the threads started last, and a null skips that slot.
            ProcessAutodetectSingleFile processAutodetectSingleFile = new ProcessAutodetectSingleFile();
            DragDrop dragDrop = new DragDrop();
            FileChooserClass fileChooserClass = new FileChooserClass();
            tabDetectionController tabDetectionController = new tabDetectionController();

            // The hook runs on its own thread while the JVM exits. Workers are stopped strictly
            // one after another: each is interrupted, then joined with no time limit, so a worker
            // that does not end holds up every later slot.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                Thread backgroundThread = imageSave.getBackgroundThread();
                Thread backgroundThread2 = imageSave.getBackgroundThread2();
                Thread backgroundThread3 = imageSave.getBackgroundThread3();
                Thread backgroundThread4 = imageSave.getBackgroundThread4();
                Thread backgroundThread5 = processAutodetectSingleFile.getBackgroundThread5();
                Thread backgroundThread6 = dragDrop.getBackgroundThread6();
                Thread backgroundThread7 = fileChooserClass.getBackgroundThread7();
                Thread backgroundThread8 = tabDetectionController.getBackgroundThread8();
                Thread backgroundThread9 = tabDetectionController.getBackgroundThread9();
                try {
                    if (backgroundThread != null) {
                        System.out.println("1 not null");
                        backgroundThread.interrupt();
                        try {
                            backgroundThread.join();
                        } catch (InterruptedException e) {
                            // Restores the hook thread's interrupt flag. Each later join then
                            // throws InterruptedException at once, so the remaining threads are
                            // still interrupted but are no longer waited for.
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (backgroundThread2 != null) {
                        System.out.println("2 not null");
                        backgroundThread2.interrupt();
                        try {
                            backgroundThread2.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (backgroundThread3 != null) {
                        System.out.println("3 not null");
                        backgroundThread3.interrupt();
                        try {
                            backgroundThread3.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (backgroundThread4 != null) {
                        System.out.println("4 not null");
                        backgroundThread4.interrupt();
                        try {
                            backgroundThread4.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (backgroundThread5 != null) {
                        System.out.println("5 not null");
                        backgroundThread5.interrupt();
                        try {
                            backgroundThread5.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (backgroundThread6 != null) {
                        System.out.println("6 not null");
                        backgroundThread6.interrupt();
                        try {
                            backgroundThread6.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (backgroundThread7 != null) {
                        System.out.println("7 not null");
                        backgroundThread7.interrupt();
                        try {
                            backgroundThread7.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (backgroundThread8 != null) {
                        System.out.println("8 not null");
                        backgroundThread8.interrupt();
                        try {
                            backgroundThread8.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (backgroundThread9 != null) {
                        System.out.println("9 not null");
                        backgroundThread9.interrupt();
                        try {
                            backgroundThread9.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                } catch (Exception e) {
                    // Catches anything a getter, interrupt or join throws, so the matrix release
                    // below still runs.
                    System.err.println("Exception during shutdown:");
                    e.printStackTrace();
                }

                // Mats hold native memory outside the Java heap, and release frees it. This
                // happens only after the workers are stopped, so no worker is still reading a Mat
                // while it is freed.
                if(dataModelInstance.getDMMatRectangles() != null){
                    dataModelInstance.getDMMatRectangles().release();
                }
                if(dataModelInstance.getDMMatRectanglesBlue() != null){
                    dataModelInstance.getDMMatRectanglesBlue().release();
                }
                if(dataModelInstance.getDMMatCropped() != null){
                    dataModelInstance.getDMMatCropped().release();
                }
                if(dataModelInstance.getDMMatOriginal() != null){
                    dataModelInstance.getDMMatOriginal().release();
                }
                if(dataModelInstance.getDMMatFinal() != null){
                    dataModelInstance.getDMMatFinal().release();
                }
                if(dataModelInstance.getDMfinalSubimageMatForResize() != null){
                    dataModelInstance.getDMfinalSubimageMatForResize().release();
                }
                if(dataModelInstance.getDMreprocessSubimageMat() != null){
                    dataModelInstance.getDMreprocessSubimageMat().release();
                }
                // clear only drops the references held by these collections; it does not call
                // release on anything they contain.
                dataModelInstance.getDMbboxImg().clear();
                dataModelInstance.getDMbboxImgPreCombine().clear();
                dataModelInstance.getDMbboxImgYellow().clear();
                dataModelInstance.getDMfinalSubimagesMat().clear();
            }));

            // stop program from running in background
            primaryStage.setOnCloseRequest(event -> {
                // Platform.exit makes launch in main return and calls stop on this Application.
                Platform.exit();
            });
            primaryStage.show();
        }catch (Exception e){
            // Without its window the program cannot be used: the cause is shown and it ends.
            e.printStackTrace();
            Platform.exit();
        }
    }

    /**
     * Returns null until start has run.
     */
    public static FXMLLoader getLoader() {
        return loader;
    }

    public static void main(String[] args) {
        // Blocks until the JavaFX runtime exits, and may be called only once per JVM.
        launch(args);
    }
}
