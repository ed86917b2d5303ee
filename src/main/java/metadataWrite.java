import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFDirectory;
import com.github.jaiimageio.plugins.tiff.TIFFField;
import com.github.jaiimageio.plugins.tiff.TIFFTag;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.w3c.dom.Element;

/**
 * Each write method re-reads the DPI of the originally selected file and counts its outcome in
 * completion-count slot 1 on success or slot 2 on failure.
 */
public class metadataWrite {

    /**
     * metadataWrite writes an image file and maintains the file's DPI values.
     * <p>
     *  <br> writeFile manipulates an output file's metadata to reflect those of the initially selected image, such as DPI.
     */

    private metadataRead metadataRead;
    private dataModel dataModelInstance;

    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();


    public metadataWrite() {
        // Get dataModel instance
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        // Built after dataModelInstance from the same singleton, so both read the same selected
        // file.
        metadataRead = new metadataRead();
    }



    /**
     * Writes a new .jpg file at filePath and maintains the file's DPI values.
     *
     * @param filePath jpg output file path
     */

    public void writeJPG(String filePath) throws IOException {

        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();

        int matH = matFinal.height();
        int matW = matFinal.width();

        // TYPE_3BYTE_BGR matches OpenCV's byte order, so the Mat bytes copy straight in without
        // channel swapping.
        BufferedImage bImg = new BufferedImage(matW, matH, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
        // The raster array holds width * height * 3 bytes (640 * 480 gives 921,600), so the Mat is
        // expected to be 8-bit, three-channel BGR of the same size.
        matFinal.get(0, 0, data);

        // DPI comes from the source file, not the resized output; a null result makes the
        // attribute writes below throw, and that is counted as a failure.
        Integer[] intDPI = metadataRead.readDpiFromImage();
        // Create a FileOutputStream for writing to the file
        FileOutputStream fos = new FileOutputStream(filePath);
            // Opened before the try, so a failure to create the file propagates as IOException and
            // leaves the counters untouched.
            ImageOutputStream ios = ImageIO.createImageOutputStream(fos);

        ImageWriter writer = null;

        try {
            // Get a .jpg writer
            writer = ImageIO.getImageWritersBySuffix("jpeg").next();
            // Write output stream to ImageIO writer
            writer.setOutput(ios);

            // Set JPEG write parameters
            JPEGImageWriteParam jpegParams = (JPEGImageWriteParam) writer.getDefaultWriteParam();
            // ImageWriteParam only accepts a compression quality once the mode is MODE_EXPLICIT.
            jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            jpegParams.setCompressionQuality(0.95f); // Adjust quality as needed

            // Create metadata for caching and setting JFIF features
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bImg), jpegParams);
            // getAsTree returns a detached DOM, so the edits below take effect only through
            // setFromTree.
            Element tree = (Element) metadata.getAsTree("javax_imageio_jpeg_image_1.0");

            // Configure JFIF node from the specification stored in the IOMetadataNode
            Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
            // If the default tree has no app0JFIF node, jfif is null, and the write is counted as
            // failed.
            jfif.setAttribute("Xdensity", Integer.toString(intDPI[0]));
            jfif.setAttribute("Ydensity", Integer.toString(intDPI[1]));
            jfif.setAttribute("resUnits", "1"); // Set resolution units (1 for dots per inch)
            metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);

            // Write the image data to file
            writer.write(null, new IIOImage(bImg, null, metadata), jpegParams);

            // Close the output stream
            if (ios != null) {
                // Closing the image stream does not close fos, which the finally block closes
                // separately.
                ios.flush();
                ios.close();
            }

            // Counted only after the flush and close succeed, so a failing flush is recorded as a
            // failure.
            dataModelInstance.getDMcompletionCounts().set(1, dataModelInstance.getDMcompletionCounts().get(1) + 1);

        } catch (Exception e) {

            dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);
        } finally {
            // Flushing an already closed stream throws IOException, which is ignored here on
            // purpose.
            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (fos != null) {
                    fos.flush();  // Ensure all data is written to the file
                    fos.close();  // Close the FileOutputStream
                }
            } catch (IOException ignored) {
            }
            try {
                if (writer != null) {
                    writer.dispose();
                }
            } catch (Exception ignored) {
            }
        }
    }



    /**
     * Writes a new .tiff file at filename and maintains the file's DPI values.
     *
     * @param filename tiff output file path
     */
    public void writeTIFF(String filename) throws IOException {

        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();

        int matH = matFinal.height();
        int matW = matFinal.width();

        BufferedImage bImg = new BufferedImage(matW, matH, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
        matFinal.get(0, 0, data);

        FileOutputStream fos = new FileOutputStream(filename);
        ImageOutputStream ios = null;
        ImageWriter writer = null;
        // The type comes from the BufferedImage, so the default metadata describes 3-byte BGR
        // samples.
        ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromBufferedImageType(bImg.getType());

        try {
            // Get all available TIFF writers
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("TIF");

            while (writers.hasNext()) {

                // Read once per candidate writer, so each one gets the same DPI values from the
                // selected file.
                Integer[] intDPI = metadataRead.readDpiFromImage();
                // A writer passed over before this one is released here.
                if (writer != null) {
                    writer.dispose();
                }
                writer = writers.next();


                // Set up the writing parameters
                ImageWriteParam writeParam = writer.getDefaultWriteParam();
                IIOMetadata imageMetadata = writer.getDefaultImageMetadata(
                        imageType,
                        writeParam);

                // Only writers with writable metadata that supports the standard format are used
                // to write.
                if (imageMetadata.isStandardMetadataFormatSupported() && !imageMetadata.isReadOnly()) {
                    // Convert metadata to TIFFDirectory, modify as needed
                    TIFFDirectory dir = TIFFDirectory.createFromMetadata(imageMetadata);
                    BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();

                    TIFFTag tagXRes = base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION);
                    TIFFTag tagYRes = base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION);
                    TIFFTag tagResolutionUnit = base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT);

                    // TIFF RATIONAL is a numerator/denominator pair, so {96, 1} encodes 96/1.
                    long[][] X_DPI = {{intDPI[0], 1}};
                    TIFFField xDPI = new TIFFField(tagXRes, TIFFTag.TIFF_RATIONAL, 1, X_DPI);
                    long[][] Y_DPI = {{intDPI[1], 1}};
                    TIFFField yDPI = new TIFFField(tagYRes, TIFFTag.TIFF_RATIONAL, 1, Y_DPI);
                    // Inch units make the two rationals above DPI values.
                    TIFFField resolutionUnit = new TIFFField(tagResolutionUnit, BaselineTIFFTagSet.RESOLUTION_UNIT_INCH);

                    dir.addTIFFField(xDPI);
                    dir.addTIFFField(yDPI);
                    dir.addTIFFField(resolutionUnit);

                    // Retrieve the stream metadata and append to an image - creates a tree node of necessary specifications
                    IIOMetadata streamMetadata = writer.getDefaultStreamMetadata(null);
                    String tiffMetadataFormatName = streamMetadata.getNativeMetadataFormatName();
                    // Create a new tree node for the stream metadata
                    IIOMetadataNode newTree = new IIOMetadataNode(tiffMetadataFormatName);
                    // Set ByteOrder to be little-endian, could also be big (for example, set to "BIG_ENDIAN")
                    IIOMetadataNode endianNode = new IIOMetadataNode("ByteOrder");
                    endianNode.setAttribute("value", "LITTLE_ENDIAN");
                    newTree.appendChild(endianNode);
                    // Set the new metadata (with ByteOrder) as the stream metadata
                    streamMetadata.setFromTree(tiffMetadataFormatName, newTree);


                    // Combine the image and metadata into an IIOImage
                    IIOImage imageWithMetadata = new IIOImage(bImg, null, dir.getAsMetadata());

                    // Create an ImageOutputStream on top of fos
                    ios = ImageIO.createImageOutputStream(fos);
                    writer.setOutput(ios);
                    writer.write(streamMetadata, imageWithMetadata, writeParam);


                    // Close the  output stream
                    if (ios != null) {
                        ios.flush();  // Ensure all data is written to the file
                        ios.close();  // Close the ImageOutputStream
                    }
                    // One writer writes the file; another would append a second image stream.
                    break;
                }
            }

            dataModelInstance.getDMcompletionCounts().set(1, dataModelInstance.getDMcompletionCounts().get(1) + 1);

        } catch (Exception e) {

            dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);
        } finally {
            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (fos != null) {
                    fos.flush();  // Ensure all data is written to the file
                    fos.close();  // Close the FileOutputStream
                }
            } catch (IOException ignored) {
            }
            try {
                if (writer != null) {
                    writer.dispose();
                }
            } catch (Exception ignored) {
            }

        }

    }



    /**
     * Writes a new .png file at filename and maintains the file's DPI values.
     *
     * @param filename png output file path
     */


    public void writePNG(String filename) throws IOException {

        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();

        int matH = matFinal.height();
        int matW = matFinal.width();

        BufferedImage bImg = new BufferedImage(matW, matH, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
        matFinal.get(0, 0, data);

        FileOutputStream fos = new FileOutputStream(filename);
        ImageOutputStream ios = ImageIO.createImageOutputStream(fos);

        ImageWriter writer = null;
        try {

            Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix("png");

            if (!i.hasNext()) {
                // Thrown inside the try, so the catch counts it as a failure instead of
                // propagating it.
                throw new IOException("cannot get a PNG image writer");
            }

            ImageWriter iw = i.next();
            // Kept in writer as well, so the finally block disposes it.
            writer = iw;
            iw.setOutput(ios);
            ImageWriteParam iwp = iw.getDefaultWriteParam();

            ImageTypeSpecifier its = new ImageTypeSpecifier(bImg);
            IIOMetadata imd = iw.getDefaultImageMetadata(its, iwp);
            // Native PNG format, the one that exposes the pHYs chunk node.
            String format = "javax_imageio_png_1.0";
            IIOMetadataNode tree = (IIOMetadataNode) imd.getAsTree(format);
            IIOMetadataNode node = new IIOMetadataNode("pHYs");


            Integer[] intDPI = metadataRead.readDpiFromImage();
            // pHYs stores pixels per metre: 96 / 0.0254 = 3779.53, which ceil turns into 3780.
            String sinDPIw = Integer.toString((int) Math.ceil((intDPI[0]) / 0.0254)); // ceil 0.0254m = 1 in
            String sinDPIh = Integer.toString((int) Math.ceil((intDPI[1]) / 0.0254)); // ceil 0.0254m = 1 in
            node.setAttribute("pixelsPerUnitXAxis", sinDPIw);
            node.setAttribute("pixelsPerUnitYAxis", sinDPIh);
            // "meter" marks the values as absolute density; without it they would be an aspect
            // ratio only.
            node.setAttribute("unitSpecifier", "meter");
            tree.appendChild(node);

            imd.setFromTree(format, tree);
            // Written with the default parameters.
            iw.write(new IIOImage(bImg, null, imd));

            // Close the output stream
            if (ios != null) {
                ios.flush();
                ios.close();
            }

            dataModelInstance.getDMcompletionCounts().set(1, dataModelInstance.getDMcompletionCounts().get(1) + 1);
        } catch (Exception e) {
            dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);
        } finally {
            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (fos != null) {
                    fos.flush();  // Ensure all data is written to the file
                    fos.close();  // Close the FileOutputStream
                }
            } catch (IOException ignored) {
            }
            try {
                if (writer != null) {
                    writer.dispose();
                }
            } catch (Exception ignored) {
            }
        }
    }



    /**
     * Writes a new .bmp file at filePath using ImageIO's default BMP writer.
     *
     * @param filePath bmp output file path
     */

    public void writeBMP(String filePath) throws IOException {

        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();

        int matH = matFinal.height();
        int matW = matFinal.width();

        File newFile = new File(filePath);
        BufferedImage bImg = new BufferedImage(matW, matH, BufferedImage.TYPE_3BYTE_BGR);

        byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
        matFinal.get(0, 0, data);

        try {
            // No density is written; the BMP header keeps the writer's default.
            ImageIO.write(bImg, "bmp", newFile);
            dataModelInstance.getDMcompletionCounts().set(1, dataModelInstance.getDMcompletionCounts().get(1) + 1);
        } catch (Exception e) {
            dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);
        }
    }

    /**
     * Writes a new file at filePath with OpenCV, without setting any metadata.
     *
     * @param filePath output file path
     */

    public void writeNoMeta(String filePath) throws IOException {

        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();


        try {
            // OpenCV picks the format from the file extension and writes the BGR Mat directly,
            // carrying no DPI.
            Imgcodecs.imwrite(filePath, matFinal);
            dataModelInstance.getDMcompletionCounts().set(1, dataModelInstance.getDMcompletionCounts().get(1) + 1);

        } catch (Exception e) {
            dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);
        }
    }

    // Prints all metadata directories and tags of a file
    public static void displayMetadataStructure(File file) throws IOException, ImageProcessingException {
        // Read metadata from the file
        Metadata metadata = ImageMetadataReader.readMetadata(file);

        // Iterate through all metadata directories
        Iterator<Directory> directoryIterator = metadata.getDirectories().iterator();
        // Prints every directory and tag the metadata reader finds, for inspecting a file by hand.
        while (directoryIterator.hasNext()) {
            Directory directory = directoryIterator.next();

            // Display directory name
            System.out.println("Directory: " + directory.getName());

            // Iterate through tags in the directory
            Iterator<Tag> tagIterator = directory.getTags().iterator();
            while (tagIterator.hasNext()) {
                Tag tag = tagIterator.next();

                // Display tag name and value
                System.out.println("  Tag: " + tag.getTagName() + " - " + tag.getDescription());
            }

            System.out.println(); // Add a newline for better readability
        }
    }

}
