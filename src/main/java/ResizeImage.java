import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ResizeImage{
    
    // holds the data model instance
    private dataModel dataModelInstance;
    
    // get the mainControllerSingleton instance
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    /**
     * The main controller must already be set in the singleton, or this line throws
     * NullPointerException.
     */
    public ResizeImage() {
        // get the data model instance from the singleton mainController
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
    }


// resizes the final mat (or the final subimage mat) using the resize option and size from the data model
// 'None' keeps the original dimensions, 'Percentage' scales both sides,
// 'Max H' / 'Max W' fix one side and keep the aspect ratio, 'Longest Side' fixes the longer side
// returns null if anything fails (e.g. the size is not a number)

public Mat resizedMat() {

    try {

        Mat resizedMat = new Mat();        
        Mat finalMat;

        if ( dataModelInstance.getDMtoSubimage() ){
            finalMat = dataModelInstance.getDMfinalSubimageMatForResize();
        }
        else{
            finalMat = dataModelInstance.getDMMatFinal();
        }

        // Parsed before the option is checked, so even 'None' returns null when the size text is
        // missing or not a number.
        double size = Double.parseDouble(dataModelInstance.getDMoResizeSize());
        double iH = finalMat.height();
        double iW = finalMat.width(); 

        // Starts at the source size, so an option that matches no branch gives a copy at the
        // original size.
        Size sz = new Size(iW, iH);

        if (dataModelInstance.getDMoResizeOpt().equals("None")){
            resizedMat = finalMat.clone();
        }
        else if (dataModelInstance.getDMoResizeOpt().equals("Percentage")){
            sz = new Size( (iW * size)/100 , (iH * size)/100);
        }
        else if (dataModelInstance.getDMoResizeOpt().equals("Max H")){
            // Width keeps the aspect ratio: 800x600 with size 300 gives 400x300.
            sz = new Size( (iW * size)/ iH, size);
        }
        else if (dataModelInstance.getDMoResizeOpt().equals("Max W")){
            sz = new Size(size, (iH * size)/iW );
        }
        else if (dataModelInstance.getDMoResizeOpt().equals("Longest Side")){
            // A square image takes the else branch and gets its width set to size.
            if (iH > iW){
                sz = new Size( (iW * size)/ iH, size);
            }
            else{
                sz = new Size(size, (iH * size)/iW );
            }
        }

        Imgproc.resize(finalMat, resizedMat, sz);

        return resizedMat;

    } catch (Exception e) {
        return null;
    }
    
}

}
