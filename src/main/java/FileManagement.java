import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

public class FileManagement {
    private dataModel dataModelInstance;
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    public FileManagement() {
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance()
                .getDataModel();
    }

    // Method to check if a file has a valid extension
    public boolean isValidExtension(Path file, List<String> validExtensions) {
        // With no dot, lastIndexOf gives -1, so +1 makes the whole name the extension: "README" is
        // compared as "readme". The name is lowercased, so list entries must be lowercase to
        // match.
        String fileName = file.getFileName().toString();
        String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(); // obtain the extension
        return validExtensions.contains(fileExtension);  // return true if found in list
    }

    // Method to get all files with given extensions from a directory
    public Pair<List<Pair<Path, Path>>, List<String>> getFilesWithExtensions(Path topLevelDirectory, Path currentDirectory, List<String> validExtensions) {
        List<Pair<Path, Path>> pairPaths = new ArrayList<>();
        List<String> invalidFilePaths = new ArrayList<>();

        // Iterate through the provided directory, looking for files and subfolders
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(currentDirectory)) {
            for (Path file : stream) {
                if (Files.isHidden(file)) {
                    // skip invisible or hidden files
                    continue;
                }
                if (Files.isDirectory(file)) {
                    // Recursively call the same function for subfolders
                    Pair<List<Pair<Path, Path>>, List<String>> results = getFilesWithExtensions(topLevelDirectory, file, validExtensions);
                    pairPaths.addAll(results.getKey());
                    invalidFilePaths.addAll(results.getValue());
                } else if (isValidExtension(file, validExtensions)) {
                    // check if file has a valid extension
                    Path relativePath = topLevelDirectory.relativize(file);  // convert to a relative path from the provided directory
                    pairPaths.add(new Pair<>(file, relativePath));
                } else {
                    // add invalid file paths to the list
                    invalidFilePaths.add(file.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Pair<>(pairPaths, invalidFilePaths);
    }

}
