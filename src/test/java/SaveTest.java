/*
 * Drives the saving paths from start to end and checks the files on disk: pixel sizes read back
 * with OpenCV, DPI read from the PNG pHYs chunk through ImageIO, and the names written to the
 * output folder. Most tests drop a drawn scan, wait for boxes or a shown image, point the Output
 * tab at a temporary folder and save by button, by bypass or by calling a processing class
 * directly. waitForFiles waits until every file decodes, because a file can be listed before it is
 * written whole. assertUpright relies on every drawn stamp being wider than high.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;

/** Saving: DPI kept, bypass, the Detection tab's Extract and Individual, and the processing classes behind them. */
class SaveTest extends ProgramTest {

    @Test
    void oneStampFoundInAutoModeIsShownCroppedAndSavesWithTheSourceDpi() throws Exception {
        // 96 DPI is stored as 3780 px per metre, which reads back as 96.01.
        File source = writePngWithDpi("scan.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, -7}), 96);
        drop(source);
        // Auto mode with only one stamp on the scan takes the ProcessSingleFromAuto path, which
        // shows the crop itself.
        waitFor("the single auto path", () -> "ProcessSingleFromAuto".equals(model.getDMprocessingPath()) && controller.ivMainView.getImage() != null);
        assertEquals(280, fx(controller.ivMainView.getImage()::getWidth), 6);
        // On this path no box overlay is drawn over the crop.
        assertNull(fx(controller.ivMainViewRect::getImage));
        File saved = dir.resolve("saved.png").toFile();
        // Called directly on the test thread with a path; the extension picks the written format.
        new ProcessSingleFromAuto().saveImageSingleAuto(saved.getAbsolutePath());
        // Rounding brings the stored density back to the source's: 3780 × 0.0254 = 96.012, read as
        // 96.
        assertEquals(List.of(96L, 96L), readPngDpi(saved));
        Mat mat = Imgcodecs.imread(saved.getAbsolutePath());
        assertEquals(280, mat.cols(), 6);
        assertEquals(200, mat.rows(), 6);
        // Reading the source's DPI leaves no file open.
        int open = new File("/proc/self/fd").list().length;
        // Fifty reads that each left one file open would add 50 entries, well past the margin of
        // 10 kept for unrelated descriptors.
        for (int i = 0; i < 50; i++) {
            new metadataRead().readDpiFromImage();
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        // The TIFF is written by one writer, so it holds its uncompressed pixels once.
        File tif = dir.resolve("saved.tif").toFile();
        new ProcessSingleFromAuto().saveImageSingleAuto(tif.getAbsolutePath());
        // total() is the pixel count, so the bound is 1.5 times three bytes a pixel: a 280 by 200
        // crop gives 56000 pixels and a limit of 252000 bytes, below the size of two uncompressed
        // copies.
        assertTrue(tif.length() < Imgcodecs.imread(tif.getAbsolutePath()).total() * 3 * 1.5, tif.length() + " bytes");
    }

    @Test
    void stampFromAPngWithoutDpiSavesInEveryFormat() {
        // Single mode is chosen before the drop, so the crop comes from the single-stamp path that
        // saveImageSingleStamp writes.
        run(() -> controller.getTglgDD().selectToggle(node("tglbDDSingle")));
        drop(writeImage("scan.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 10})));
        waitFor("the cropped stamp", () -> controller.ivMainView.getImage() != null);
        for (String ext : List.of("png", "jpg", "tif")) {
            File saved = dir.resolve("saved." + ext).toFile();
            assertDoesNotThrowSave(saved);
            assertTrue(saved.isFile(), ext);
            assertEquals(280, Imgcodecs.imread(saved.getAbsolutePath()).cols(), 6, ext);
        }
        // imwrite wrote the source PNG without a pHYs chunk, so the saved PNG has none either and
        // reads as {0, 0}.
        assertEquals(List.of(0L, 0L), readPngDpi(dir.resolve("saved.png").toFile()));
    }

    /**
     * Wraps any exception with the file's name, so a failure names the format that broke.
     */
    private void assertDoesNotThrowSave(File saved) {
        try {
            new ProcessSingleStamp().saveImageSingleStamp(saved.getAbsolutePath());
        } catch (Exception e) {
            throw new AssertionError(saved.getName(), e);
        }
    }

    @Test
    void bypassSavesEachStampUnderTheOutputNamesAndReportsTheCounts() throws Exception {
        Path out = outputFolder();
        run(() -> {
            // Bypass saves as soon as the file is processed; the filename-as-core box makes each
            // name the source's base name plus a count.
            controller.getTglBypass().setSelected(true);
            controller.getTabOutputController().chkFilenameAsCore.setSelected(true);
        });
        drop(writeImage("scan.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForFiles(out, 3);
        assertEquals(List.of("scan1.png", "scan2.png", "scan3.png"), names(out));
        assertUpright(out);
        Label report = controller.lblCompletionReport;
        waitFor("the completion report", () -> report.isVisible());
        // The report text must match exactly, spacing included: one file, three images, no errors.
        assertEquals("1 file processed   |   3 images extracted   |   0 errors", fx(report::getText));
    }

    @Test
    void extractSavesEveryDetectedBoxOfTheShownImage() throws Exception {
        drop(writeImage("scan.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForBoxes(3);
        Path out = outputFolder();
        run(() -> controller.getTabOutputController().txtNamingCore.setText("stamp"));
        // The core is committed with its own ActionEvent before Extract is pressed, so the saved
        // names use it.
        run(() -> controller.getTabOutputController().txtNamingCore.fireEvent(new javafx.event.ActionEvent()));
        run(() -> ((Button) node("btnExtract")).fire());
        waitForFiles(out, 3);
        // The core text is followed by a count from 1 for each box.
        assertEquals(List.of("stamp1.png", "stamp2.png", "stamp3.png"), names(out));
        assertUpright(out);
    }

    @Test
    void aSingleStampKeepsTheCoreTextWhenTheCoreIsIncremented() throws Exception {
        Path out = outputFolder();
        run(() -> {
            // Multi mode boxes the single stamp, and with the core incremented Extract names it
            // stamp1.
            controller.getTglgDD().selectToggle(node("tglbDDMulti"));
            tabOutputController output = controller.getTabOutputController();
            output.chkIncrementCore.setSelected(true);
            output.txtNamingCore.setText("stamp");
            output.txtNamingCore.fireEvent(new javafx.event.ActionEvent());
        });
        drop(writeImage("one.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, 10})));
        waitForBoxes(1);
        run(() -> ((Button) node("btnExtract")).fire());
        waitForFiles(out, 1);
        assertEquals(List.of("stamp1.png"), names(out));

        // The same name from the single-stamp path, which adds -2 as the name is taken.
        run(() -> {
            controller.getTglgDD().selectToggle(node("tglbDDSingle"));
            // Single mode with bypass saves the next drop straight to the output folder under the
            // same core.
            controller.getTglBypass().setSelected(true);
        });
        drop(writeImage("two.png", drawStamps(600, 500, new double[]{300, 250, 240, 160, -10})));
        waitForFiles(out, 2);
        // Sorted, stamp1-2.png comes first because '-' sorts before '.'.
        assertEquals(List.of("stamp1-2.png", "stamp1.png"), names(out));
    }

    @Test
    void individualLeavesOutAStampThatCannotBeCroppedAndKeepsTheOthers() throws Exception {
        // A faint stamp is found at the Detection threshold (75) but is background at the
        // Processing one (100).
        Mat scan = drawStamps(600, 560, STAMP_A, STAMP_B);
        Point[] corners = new Point[4];
        new org.opencv.core.RotatedRect(new Point(STAMP_C[0], STAMP_C[1]), new org.opencv.core.Size(STAMP_C[2], STAMP_C[3]), STAMP_C[4]).points(corners);
        // STAMP_C's rectangle is filled again in grey 90 over the background of 30.
        org.opencv.imgproc.Imgproc.fillConvexPoly(scan, new org.opencv.core.MatOfPoint(corners), new org.opencv.core.Scalar(90, 90, 90));
        drop(writeImage("scan.png", scan));
        waitForBoxes(3);
        outputFolder();
        run(() -> ((Button) node("btnIndividual")).fire());
        waitFor("the subimage window", () -> window("Subimages") != null);
        // The two stamps are kept, each once, and the order still names each of them.
        assertEquals(2, model.getDMbboxImg().size());
        // Sorting before the comparison checks that indices 0 and 1 each appear once, in any
        // order.
        assertEquals(List.of(0, 1), model.getDMbboxOrder().stream().sorted().toList());
        for (Mat box : model.getDMbboxImg()) {
            // reshape(1) treats the three channels as one, so minMaxLoc sees every value; a
            // maximum above 150 means the box holds a bright stamp, not the grey 90 one.
            assertTrue(org.opencv.core.Core.minMaxLoc(box.reshape(1)).maxVal > 150, box.toString());
        }
    }

    @Test
    void individualShowsTheSubimagesAndSavesThemOnCommand() throws Exception {
        drop(writeImage("scan.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForBoxes(3);
        Path out = outputFolder();
        run(() -> ((Button) node("btnIndividual")).fire());
        waitFor("the subimage window", () -> window("Subimages") != null);
        Stage subimages = window("Subimages");
        // The tile pane is the content of a ScrollPane that is the first child of the window's
        // VBox root; each cast fails if that layout changes.
        FlowPane tiles = fx(() -> (FlowPane) ((javafx.scene.control.ScrollPane) ((javafx.scene.layout.VBox) subimages.getScene().getRoot()).getChildren().get(0)).getContent());
        assertEquals(3, fx(() -> tiles.getChildren().size()));
        // Opening the window saves nothing, and the model marks a subimage step as open.
        assertEquals(0, out.toFile().list().length);
        assertTrue(model.getDMtoSubimage());

        run(() -> ((Button) subimages.getScene().lookup("#btnSaveSubimages")).fire());
        // The names are checked right after the button task, so the files are written inside the
        // handler; with no core set they are plain counts.
        assertEquals(List.of("1.png", "2.png", "3.png"), names(out));
        assertUpright(out);
        // Saving clears the subimage flag and closes the window.
        assertFalse(model.getDMtoSubimage());
        assertFalse(fx(subimages::isShowing));
    }

    @Test
    void subimageThatCannotBeCroppedIsListedAsAnError() {
        drop(writeImage("scan.png", drawStamps(600, 560, STAMP_A, STAMP_B, STAMP_C)));
        waitForBoxes(3);
        // The model's subimage number, 2, is what the unprocessed-files message names, while the
        // error list records the index passed in, 1.
        model.setDMsubimageNumber(2);
        // A blank box holds no stamp outline to turn level.
        new ProcessSingleFromSubimage().processImageSingleFromSubimage(new Mat(150, 200, org.opencv.core.CvType.CV_8UC3, new org.opencv.core.Scalar(30, 30, 30)), "scan.png", 1);
        assertEquals(List.of(1), model.getDMsubimagesWithErrorsList());
        assertTrue(model.getDMfinalSubimagesMat().isEmpty());
        // The message starts with the (e06 code and ends with the file name and the subimage
        // number.
        assertTrue(model.getDMunprocessedFiles().stream().anyMatch(e -> e.startsWith("(e06") && e.endsWith("scan.png (subimage 2)")), model.getDMunprocessedFiles().toString());
    }

    /** Waits for the files to be there and written whole. */
    private static void waitForFiles(Path out, int count) {
        // imread gives an empty Mat for a file that is not yet complete, so the count alone is not
        // enough.
        waitFor(count + " files", () -> out.toFile().list().length == count
                && java.util.Arrays.stream(out.toFile().listFiles()).noneMatch(f -> Imgcodecs.imread(f.getPath()).empty()));
    }

    private static void assertUpright(Path out) throws Exception {
        for (String name : names(out)) {
            Mat mat = Imgcodecs.imread(out.resolve(name).toString());
            // Every drawn stamp is wider than high, so a crop turned level is landscape; one left
            // turned by 90 degrees fails here.
            assertTrue(mat.cols() > mat.rows(), name + " " + mat.size());
        }
    }

    /**
     * OpenCV encodes the PNG, ImageIO decodes it into a BufferedImage, and it is written again
     * through ImageIO with a pHYs chunk added.
     */
    private File writePngWithDpi(String name, Mat mat, int dpi) throws Exception {
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".png", mat, bytes);
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(bytes.toArray()));
        ImageWriter writer = ImageIO.getImageWritersBySuffix("png").next();
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree("javax_imageio_png_1.0");
        IIOMetadataNode phys = new IIOMetadataNode("pHYs");
        // Pixels per metre is dpi / 0.0254, rounded: 96 / 0.0254 = 3779.5, stored as 3780.
        String perMetre = Integer.toString((int) Math.round(dpi / 0.0254));
        phys.setAttribute("pixelsPerUnitXAxis", perMetre);
        phys.setAttribute("pixelsPerUnitYAxis", perMetre);
        phys.setAttribute("unitSpecifier", "meter");
        tree.appendChild(phys);
        metadata.setFromTree("javax_imageio_png_1.0", tree);
        File file = dir.resolve(name).toFile();
        // The try closes the stream, so the file is complete before the test reads it.
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(stream);
            writer.write(new IIOImage(image, null, metadata));
        }
        return file;
    }

    /** The DPI a PNG's pHYs chunk holds, rounded ({0, 0} without the chunk). */
    private static List<Long> readPngDpi(File file) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReaders(stream).next();
            reader.setInput(stream);
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
            // A PNG without a pHYs chunk gives {0, 0}.
            if (root.getElementsByTagName("pHYs").getLength() == 0) {
                return List.of(0L, 0L);
            }
            IIOMetadataNode phys = (IIOMetadataNode) root.getElementsByTagName("pHYs").item(0);
            // Each axis's pixels per metre times 0.0254 is rounded to whole DPI.
            return List.of(Math.round(Long.parseLong(phys.getAttribute("pixelsPerUnitXAxis")) * 0.0254),
                    Math.round(Long.parseLong(phys.getAttribute("pixelsPerUnitYAxis")) * 0.0254));
        } catch (Exception e) {
            // Any read or parse failure fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
