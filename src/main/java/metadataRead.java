import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.bmp.BmpHeaderDirectory;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * metadataRead is responsible for reading in a file and
 * extracting DPI values so they can be read by metadataWrite.
 * <p>
 * <p> DPI values are being read from the ORIGINAL file to ensure its meta-data is maintained.
 *
 */
public class metadataRead {

    private dataModel dataModelInstance;

    // mainControllerSingleton instance uses the Singleton pattern to ensure only one instance of mainControllerSingleton is created throughout the application's lifecycle
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    /*
     * Default constructor
     */
    public metadataRead() {
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
    }

    /**
     * Calls specific readDPI for the file type and then returns its DPI values.
     *
     * @return Integer[] array of DPI height and width values
     */
    public Integer[] readDpiFromImage() throws IOException {

        // Access the currently selected file from the data model
        File imageFile = dataModelInstance.getDMSelectedFile();
        // Index 3 holds the extension without a leading dot, compared case-insensitively below;
        // the PNG branch opens the path at index 0 instead of imageFile.
        String[] fileComponents = FileChooserClass.FilePathComponents(imageFile);
        String origExt = fileComponents[3];

        try {

            // BMP DPI retrieval
            if (origExt.equalsIgnoreCase("bmp")) {

                // A read failure here ends in the catch below, so the caller gets null rather than
                // an exception.
                Metadata metadata = ImageMetadataReader.readMetadata(imageFile);

                return readDPIfromBMP(metadata);
            }
            // .jp2 DPI retrieval
            else if (origExt.equalsIgnoreCase("jp2")) {
                // DPI values are not read for jp2 files
                return null;
            }
            // PNG DPI retrieval
            else if (origExt.equalsIgnoreCase("png")) {
                // Create image input stream from file; it is closed, and the reader disposed, once
                // the DPI is read or the read fails
                try (ImageInputStream iis = ImageIO.createImageInputStream(new File(fileComponents[0]))) {
                    // Get an iterator for image readers
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

                    // If ImageIO finds no reader for the stream, both entries stay null and the array
                    // is returned as is.
                    Integer[] intDPI = new Integer[2];
                    if (readers.hasNext()) {
                        // Get the first image reader (assuming it's a PNG reader)
                        ImageReader reader = readers.next();
                        try {
                            // Set the input for the reader
                            reader.setInput(iis, true);

                            // Get metadata hierarchy from the image
                            IIOMetadata metadataPNG = reader.getImageMetadata(0);
                            intDPI = readDPIfromPNG(metadataPNG);
                        } finally {
                            reader.dispose();
                        }
                    }

                    return intDPI;
                }
            }
            // readDPI for other formats
            else {
                // Read metadata using the metadata-extractor API
                Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
                return readDPIfromOthers(metadata);
            }

        } catch (Exception e) {
            // Any failure, including the RuntimeException thrown by readDPIfromBMP, is swallowed,
            // and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads and returns the DPI values from the original file.
     * DPI values will then be used to ensure the new output file's
     * meta-data is maintained.
     *
     * Specific to BMP.
     * @param metadata File's metadata directories, currently BMP
     * @return DPI values as an Integer array
     */
    public Integer[] readDPIfromBMP(Metadata metadata) {

        try {
            // Obtain the BMP header directory of original file from
            // BMP Directory, used to maintain meta-data connected to file's DPI.
            BmpHeaderDirectory bmpDirectory = metadata.getFirstDirectoryOfType(BmpHeaderDirectory.class);

            // With no BMP header directory, or without both density tags, the result is {0, 0}.
            if (bmpDirectory != null) {
                // Ensure height and width values are stored before accessing them
                if (bmpDirectory.containsTag(BmpHeaderDirectory.TAG_X_PIXELS_PER_METER)
                        && bmpDirectory.containsTag(BmpHeaderDirectory.TAG_Y_PIXELS_PER_METER)) {
                    // Convert from pixels/meter to DPI (pixels/inch), then round to truncate decimal,
                    // then convert to Integer
                    int xDPI = (int) Math.round(bmpDirectory.getInt(BmpHeaderDirectory.TAG_X_PIXELS_PER_METER) * 0.0254);
                    // BMP stores pixels per metre and an inch is 0.0254 m, so 3780 px/m * 0.0254 =
                    // 96.012, which rounds to 96 DPI.
                    int yDPI = (int) Math.round(bmpDirectory.getInt(BmpHeaderDirectory.TAG_Y_PIXELS_PER_METER) * 0.0254);
                    return new Integer[]{xDPI, yDPI};
                } else {
                    System.out.println("BMP header directory not found in the metadata.");
                }

            }
        } catch (MetadataException e) {
            // Wrapped as unchecked so the method signature stays free of MetadataException.
            throw new RuntimeException(e);
        }
        // If no DPI values can be extracted, return 0.
        return new Integer[]{0, 0};
    }

    /**
     * Reads and returns the DPI values from the original file.
     * DPI values will then be used to ensure the new output file's
     * meta-data is maintained.
     *
     * Specific to PNG.
     * @param metadata File's metadata directories, currently PNG
     * @return DPI values as an Integer array
     */
    public Integer[] readDPIfromPNG(IIOMetadata metadata) {

        // Parse errors, or a missing VerticalPixelSize node that makes item(0) null, end in the
        // catch and a null result.
        try {
            // Retrieve the root node for javax
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
            // Get all child elements with the nodeName HorizontalPixelSize.
            NodeList nodes = root.getElementsByTagName("HorizontalPixelSize");

            // These defaults are returned as they are when there is no HorizontalPixelSize (no
            // pHYs chunk): the file holds no DPI.
            int intDPIw = 0;
            int intDPIh = 0;

            // Process the first node if available
            if (nodes.getLength() > 0) {
                // Typecast the first node item as an IIOMetadataNode
                IIOMetadataNode dpcWidth = (IIOMetadataNode) nodes.item(0);
                // Retrieve attributes of the current node
                NamedNodeMap nnm = dpcWidth.getAttributes();
                // Get the first attribute in the list
                Node item = nnm.item(0);
                // Convert the millimetres per pixel value to DPI, rounded as for BMP: 3780 px/m
                // gives 96.01, which is 96 DPI
                intDPIw = Math.round(25.4F / Float.parseFloat(item.getNodeValue()));
            }
            if (nodes.getLength() > 0) {
                // Fetch the VerticalPixelSize, as above
                nodes = root.getElementsByTagName("VerticalPixelSize");
                IIOMetadataNode dpcHeight = (IIOMetadataNode) nodes.item(0);
                NamedNodeMap nnm = dpcHeight.getAttributes();
                Node item = nnm.item(0);
                intDPIh = Math.round(25.4F / Float.parseFloat(item.getNodeValue()));
                return new Integer[]{intDPIw, intDPIh};
            }
            return new Integer[]{intDPIw, intDPIh};

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads and returns the DPI values from the original file.
     * DPI values will then be used to ensure the new output file's
     * meta-data is maintained.
     *
     * Specific to formats other than PNG and BMP which include extracting
     * DPI values, such as jpg.
     * @param  metadata File's metadata directories
     * @return DPI values as an Integer array
     */
    public Integer[] readDPIfromOthers(Metadata metadata) {

        try {
            // Retrieve the Exif IFD0 directory of original file
            ExifIFD0Directory exifIFD0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (exifIFD0Directory != null) {
                // If either resolution tag is absent, the result is {0, 0} rather than null.
                if (exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_X_RESOLUTION)
                        && exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_Y_RESOLUTION)) {
                    // ResolutionUnit is not read, so the stored rational is taken as DPI as it
                    // stands: 72/1 gives 72, and 299.5 rounds to 300.
                    int xResolution = (int) Math.round(exifIFD0Directory.getDouble(ExifIFD0Directory.TAG_X_RESOLUTION));
                    int yResolution = (int) Math.round(exifIFD0Directory.getDouble(ExifIFD0Directory.TAG_Y_RESOLUTION));
                    return new Integer[]{xResolution, yResolution};
                }
                return new Integer[]{0, 0};
            } else {
                // A file without Exif IFD0 yields {0, 0}, the same as missing tags.
                System.out.println("Exif directory not found in the metadata.");
                return new Integer[]{0, 0};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers must handle null as well as {0, 0}.
        return null;
    }

}
