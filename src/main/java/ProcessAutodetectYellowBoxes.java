import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ProcessAutodetectYellowBoxes
{
	private dataModel dataModelInstance;
	/**
	 * Field initialisers run before the constructor body, so this instance is already set when the
	 * constructor reads from it.
	 */
	private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
	public File file;

	// Constructor
	public ProcessAutodetectYellowBoxes()
	{
		this.dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
	}

	/**
	 * Finds bright or dark regions in originalMat and records each new one, offset by xOffset and
	 * yOffset, in the Yellow lists of the data model.
	 */
	public void processImageAutoDetect(Mat originalMat, double xOffset, double yOffset)
	{
		try
		{
			// Initiate OpenCV Mats
			Mat autodetectMat = originalMat.clone();
			Mat rectangleMat = originalMat.clone();
			
			// Get average brightness of image and select appropriate binary scalar bgScalarBin
			double avgBGColor = 50;
			{
				
				// Total number of pixels
		        int totalPixels = originalMat.rows() * originalMat.cols();

		        // Initialize variables to store the sums of Blue, Green, and Red channels
		        double totalBlue = 0;
		        double totalGreen = 0;
		        double totalRed = 0;

		        // Iterate through each pixel and accumulate the RGB channel values
		        for (int row = 0; row < originalMat.rows(); row++) {
		            for (int col = 0; col < originalMat.cols(); col++) {
		                // Get pixel values (B, G, R)
		                double[] pixel = originalMat.get(row, col);

		                // Ensure the pixel has at least 3 channels (B, G, R)
		                if (pixel != null && pixel.length >= 3) {
		                    totalBlue += pixel[0];
		                    totalGreen += pixel[1];
		                    totalRed += pixel[2];
		                }
		            }
		        }

		        // Calculate the average Blue, Green, and Red values
		        double avgBlue = totalBlue / totalPixels;
		        double avgGreen = totalGreen / totalPixels;
		        double avgRed = totalRed / totalPixels;

		        // With an empty image totalPixels is 0 and the average is NaN. NaN fails the <=
		        // 175 test, so only "Black" then selects the dark branch.
		        avgBGColor = (avgBlue + avgGreen + avgRed)/3;
				
			}			
			String tgl = dataModelInstance.getDMbgTgl();
			Scalar bgScalarBin;
			// This dark-background test is repeated below for the threshold type, the shift and
			// the box colour; all copies must stay identical.
			if((avgBGColor <= 175 && tgl.endsWith("Auto")) || tgl.endsWith("Black"))
			{
				bgScalarBin = new Scalar(0);
			}
			else
			{
				bgScalarBin = new Scalar(255);
			}
			
			// Binary image 
			double binaryImageThreshold = Double.parseDouble(dataModelInstance.getDMdThreshold());
		
			// De-noise
			Imgproc.medianBlur(autodetectMat, autodetectMat, 11);

			// Apply binary threshold to autodetectMat
			Mat binaryMat = new Mat();
			binaryMat.create(new Size(autodetectMat.cols(), autodetectMat.rows()), CvType.CV_8UC1);
			binaryMat.setTo(bgScalarBin);
			Mat grayMat = new Mat();
			// BGR2GRAY needs a three- or four-channel input; any other input throws and lands in
			// the catch below.
			Imgproc.cvtColor(autodetectMat, grayMat, Imgproc.COLOR_BGR2GRAY);
			autodetectMat.release();
			if((avgBGColor <= 175 && tgl.endsWith("Auto")) || tgl.endsWith("Black"))
			{
				// THRESH_BINARY sets pixels above the threshold to 255 and the rest to 0.
				// THRESH_BINARY_INV sets pixels above it to 0 and the rest, black included, to
				// 255.
				Imgproc.threshold(grayMat, binaryMat, binaryImageThreshold, 255.0, Imgproc.THRESH_BINARY);
			}
			else
			{
				Imgproc.threshold(grayMat, binaryMat, binaryImageThreshold, 255.0, Imgproc.THRESH_BINARY_INV);
			}
			grayMat.release();

			// Detect contours
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Imgproc.findContours(binaryMat, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
			binaryMat.release();	
			
			// Determine potential bounding boxes from contours
			MatOfPoint2f approxCurve = new MatOfPoint2f();
			
			// Obtain tolerance, min and max numbers from DataModel
			double dblMultiTolerance = Double.parseDouble(dataModelInstance.getDMdTol());
			double dblMinSize = Double.parseDouble(dataModelInstance.getDMdMin());
			double dblMaxSize = Double.parseDouble(dataModelInstance.getDMdMax());
			
			// Remove bounding boxes fully contained by a larger bounding box
			ArrayList<Integer> arrBad = new ArrayList<Integer>();
			ArrayList<Rect> arrRect1 = new ArrayList<Rect>();
			
			int j = 0;
			for (int i = 0; i < contours.size(); i++)
			{
				// Approximate the shape of the contour
				MatOfPoint2f contour2f = new MatOfPoint2f(contours.get(i).toArray());
				// The approximation tolerance is 2% of the perimeter, so a perimeter of 400 px
				// allows an 8 px deviation.
				double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;
				Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);
				MatOfPoint points = new MatOfPoint(approxCurve.toArray());
				Rect rect = Imgproc.boundingRect(points);
				contour2f.release();
				points.release();
				arrRect1.add(rect);
							
			}
			// Copy of arrRect1 to compare each rectangle against every other
			ArrayList<Rect> arrRect2 = new ArrayList<Rect>(arrRect1);
			// Compare arrRect1 & arrRect2 and collect indices of contained rectangles in arrBad
			for(int d = 0; d < arrRect1.size(); d++)
			{
				Rect rect1 = arrRect1.get(d);
				// Determine if rect1 is contained by any rectangle in arrRect2 
				for(int e = 0; e < arrRect2.size(); e++)
				{
					Rect rect2 = arrRect2.get(e);
				
					// Adjust for double dblMultiTolerance
					double dblAdjust = (dblMultiTolerance - 1)/2;
					double r1w = rect1.width * dblMultiTolerance, r1h = rect1.height * dblMultiTolerance;
					double r2w = rect2.width * dblMultiTolerance, r2h = rect2.height * dblMultiTolerance;
					double r1x1 = rect1.x - rect1.width * dblAdjust, r1y1 = rect1.y - rect1.height * dblAdjust;
					double r1x2 = r1x1 + r1w, r1y2 = r1y1 + r1h;
					double r2x1 = rect2.x - rect2.width * dblAdjust, r2y1 = rect2.y - rect2.height * dblAdjust;
					double r2x2 = r2x1 + r2w, r2y2 = r2y1 + r2h;
				

					// rectangle 2 contains rectangle 1, therefore add element d to arrBad (unless already present)
					if (r2x1 < r1x1 && r2y1 < r1y1 && r2x2 > r1x2 && r2y2 > r1y2)
					{
						// If the containing box spans nearly the whole image, drop it instead
						if(rect2.width > originalMat.width() * 0.95 && rect2.height > originalMat.height() * 0.95)
						{
							boolean iPres = arrBad.contains(e);
							if(!iPres)
							{
								arrBad.add(e);
							}
						}
						else
						{
							boolean iPres = arrBad.contains(d);
							if(!iPres)
							{
								arrBad.add(d);
							}
						}
					}
					// rectangle 1 contains rectangle 2, therefore add element e to arrBad (unless already present)
					else if (r1x1 < r2x1 && r1y1 < r2y1 && r1x2 > r2x2 && r1y2 > r2y2)
					{
						// If the containing box spans nearly the whole image, drop it instead
						if(rect1.width > originalMat.width() * 0.95 && rect1.height > originalMat.height() * 0.95)
						{
							boolean iPres = arrBad.contains(d);
							if(!iPres)
							{
								arrBad.add(d);
							}
						}
						else
						{
							boolean iPres = arrBad.contains(e);
							if(!iPres)
							{
								arrBad.add(e);
							}
						}
					}
				}						
			}
			// Sort in descending order
			arrBad.sort(Collections.reverseOrder());
			// Delete elements in declining order, so array count doesn't change
			for(int f = 0; f < arrBad.size(); f++)
			{
				// g is an int, so remove(int) deletes by position. As an Integer it would call
				// remove(Object) and delete nothing.
				int g = arrBad.get(f);
				arrRect1.remove(g);
			}
									
			// Draw bounding boxes around yellow areas
			for(int d = 0; d < arrRect1.size(); d++) 
			{
				Rect rect = arrRect1.get(d);

				// Adjust corner X and Y based upon MultiTolerance
				Size rectSize = new Size(rect.width * dblMultiTolerance, rect.height * dblMultiTolerance);
				Point rectCenter = new Point(rect.x + (rect.width/2.0), rect.y + (rect.height/2.0));
				
				// Adjust for tolerance
				double dblAdjust;
				if((avgBGColor <= 175 && tgl.endsWith("Auto")) || tgl.endsWith("Black"))
				{
					dblAdjust = (dblMultiTolerance - 1)/2;
				}					
				else
				{
					dblAdjust = (dblMultiTolerance - 1);
				}
				
				// Sub-image of the detected box
				Mat originalSubImagesMat;
																						
				// Ensure detected areas are not too big or too small
				if(rect.size().height > dblMinSize && rect.size().width > dblMinSize && rect.size().height < dblMaxSize && rect.size().width < dblMaxSize)
				{
					// Crop out section of original image, scaled by tolerance
					originalSubImagesMat = new Mat();
					Imgproc.getRectSubPix(originalMat, rectSize, rectCenter, originalSubImagesMat);																
															
					// Draw a yellow rectangle around stamp
					Scalar boxScalar;
					if((avgBGColor <= 175 && tgl.endsWith("Auto")) || tgl.endsWith("Black"))
					{
						boxScalar = new Scalar(255, 255, 0);
					}
					else
					{
						boxScalar = new Scalar(255, 0, 0);
					}
					Imgproc.rectangle(rectangleMat, new Point(rect.x - rect.width * dblAdjust, rect.y - rect.height * dblAdjust), new Point(rect.x - rect.width * dblAdjust + rect.width * dblMultiTolerance, rect.y - rect.height * dblAdjust + rect.height * dblMultiTolerance), boxScalar, 6);

					// Position of the box in the full image, shifted by the offsets
					int y = rect.y+(int)yOffset;
					int x = rect.x+(int)xOffset;
					int h = rect.height;
					int w = rect.width;
															
					// Check to see if stamp has previously been detected for Auto Detect function
					List<Integer> posYG = new ArrayList<Integer>();
					// The four lists under index 0 to 3 are parallel columns (y, x, h, w), so a
					// box counts as already found only when one index matches on all four.
					// Matching is exact, so a box shifted by one pixel is stored again. The ==
					// compares a boxed Integer with an int, so it compares values.
					if(dataModelInstance.getDMbboxDimensionsArrayG().get(0).contains(y))
					{
						for(int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayG().get(0).size(); i++)
						{
							if(dataModelInstance.getDMbboxDimensionsArrayG().get(0).get(i) == y)
							{
								posYG.add(i);
							}
						}
					}
					List<Integer> posYY = new ArrayList<Integer>();
					if(dataModelInstance.getDMbboxDimensionsArrayY().get(0).contains(y))
					{
						for(int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayY().get(0).size(); i++)
						{
							if(dataModelInstance.getDMbboxDimensionsArrayY().get(0).get(i) == y)
							{
								posYY.add(i);
							}
						}
					}
					List<Integer> posXG = new ArrayList<Integer>();
					if(dataModelInstance.getDMbboxDimensionsArrayG().get(1).contains(x))
					{
						for(int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayG().get(1).size(); i++)
						{
							if(dataModelInstance.getDMbboxDimensionsArrayG().get(1).get(i) == x)
							{
								posXG.add(i);
							}
						}
					}
					List<Integer> posXY = new ArrayList<Integer>();
					if(dataModelInstance.getDMbboxDimensionsArrayY().get(1).contains(x))
					{
						for(int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayY().get(1).size(); i++)
						{
							if(dataModelInstance.getDMbboxDimensionsArrayY().get(1).get(i) == x)
							{
								posXY.add(i);
							}
						}
					}
					List<Integer> posHG = new ArrayList<Integer>();
					if(dataModelInstance.getDMbboxDimensionsArrayG().get(2).contains(h))
					{
						for(int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayG().get(2).size(); i++)
						{
							if(dataModelInstance.getDMbboxDimensionsArrayG().get(2).get(i) == h)
							{
								posHG.add(i);
							}
						}
					}
					List<Integer> posHY = new ArrayList<Integer>();
					if(dataModelInstance.getDMbboxDimensionsArrayY().get(2).contains(h))
					{
						for(int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayY().get(2).size(); i++)
						{
							if(dataModelInstance.getDMbboxDimensionsArrayY().get(2).get(i) == h)
							{
								posHY.add(i);
							}
						}
					}
					List<Integer> posWG = new ArrayList<Integer>();
					if(dataModelInstance.getDMbboxDimensionsArrayG().get(3).contains(w))
					{
						for(int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayG().get(3).size(); i++)
						{
							if(dataModelInstance.getDMbboxDimensionsArrayG().get(3).get(i) == w)
							{
								posWG.add(i);
							}
						}
					}
					List<Integer> posWY = new ArrayList<Integer>();
					if(dataModelInstance.getDMbboxDimensionsArrayY().get(3).contains(w))
					{
						for(int i = 0; i < dataModelInstance.getDMbboxDimensionsArrayY().get(3).size(); i++)
						{
							if(dataModelInstance.getDMbboxDimensionsArrayY().get(3).get(i) == w)
							{
								posWY.add(i);
							}
						}
					}

					// Check to see if y, h, w are common to any element in posX
					// Find common elements for Green
					Set<Integer> commonElementsG = new HashSet<>(posXG);
					
					// Retain only elements common with each list
					for (List<Integer> incommon : List.of(posYG, posHG, posWG))
					{
						commonElementsG.retainAll(incommon);
					}
					// Find common elements for Yellow
					Set<Integer> commonElementsY = new HashSet<>(posXY);

					// Retain only elements common with each list
					for (List<Integer> incommon : List.of(posYY, posHY, posWY))
					{
						commonElementsY.retainAll(incommon);
					}
					
					// The box is stored only if it matches no earlier entry in either the Green or
					// the Yellow columns.
					if(commonElementsG.isEmpty() && commonElementsY.isEmpty())
					{
						// Define current Yellow box to be drawn
						Rect blueRectangleRect = new Rect(x, y, w, h);
										
						// Implementation of omitPoint
						boolean skipDrawing = false;
						// A single omit point inside the adjusted box is enough to skip it.
						for (Point omitPoint : dataModelInstance.getDMomitPointBlue())
						{
							ProcessAutodetectSingleFile processAutodetectSingleFile = new ProcessAutodetectSingleFile();
							if (processAutodetectSingleFile.omitPointInsideRectangle(omitPoint, blueRectangleRect, dblAdjust, dblMultiTolerance))
							{
								skipDrawing = true;
								break;
							}
						}

						// **************************************************************
						// Finally store the Yellow rectangles
						if (!skipDrawing)
						{
							// The image list and the four columns grow together, so the same index
							// refers to the same box in all of them.
							dataModelInstance.getDMbboxImgYellow().add(originalSubImagesMat);

							// Populate bboxDimensionsArrayY (y followed by x followed by h followed by w)
							dataModelInstance.getDMbboxDimensionsArrayY().get(0).add(y);
							dataModelInstance.getDMbboxDimensionsArrayY().get(1).add(x);
							dataModelInstance.getDMbboxDimensionsArrayY().get(2).add(h);
							dataModelInstance.getDMbboxDimensionsArrayY().get(3).add(w);
						}
					}
					j++;
				}
			}

		}
		catch(Exception e)
		{		
			// Any parse or index failure ends the whole call, but boxes stored before it remain.
			mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e03: Unable to detect stamp) – ", dataModelInstance.getDMsubimageNumber());
		}
	}
	
	public void setDataModelValues()
	{		
		// The flag is cleared before the event fires, so listeners already see it as false.
		dataModelInstance.setDMboolInitialLoad(false);
		
		// Fire bounding box update event
		DataUpdateEventBBoxes dataUpdateEventBB = new DataUpdateEventBBoxes(Optional.of(dataModelInstance.getDMbboxOrder()));
		EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, dataUpdateEventBB);
	}
}
