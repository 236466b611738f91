import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.Toolbar;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ws.smal.sos.tools.SM_About;
import ws.smal.sos.tools.SM_Tools_IO;

public class SM_GUI_PrepareData implements PlugInFilter{
	private ImagePlus imp;
	
	private double	dx 			 = 0.067; 	// image pixel size in um 
	private double 	dt 			 = 50;		// exposure time between the frames in ms

	private double	sigma_D 	 = 0.4;		
	private double 	sigma_L 	 = 1.0;	// for sorting trivial "too-short" tracks (from missing detections)

	private double 	sigma_gauss  = 1.8;		// for wavelet filtering (LoG), change to ~1.2 if needed 
	
											// intensity refers to N = Isingle-molecule x Poisson PSF amplitude, not to counts (Gauss-Poisson ==> (L-FOCUSS) NLLS 
											// that is referred to as MLE in the paper). To make it more understandable, we can put the rough estimate: 
	private double	I_min 		 = 10;;		// Imin = Is-m x Amp
	private double	I_max 		 = 270;		// Imax = Is-m x Amp
	
	private double	s_min 		 = 0.4;		// rough range for the sigma of a Gaussian PSF (in pixels)
	private double	s_max 		 = 1.8;
	
	private FileWriter fw;
	/**
	 * Overwritten in setup by the stack size before the dialog.
	 */
	private int TT 				 =   0		; // final frame to track; '0' means that we do not set any limitations for tracking section of the movie
	
	private int sizeFitWindow	 =   5	   ; // size n of the (n x n) window to fit PSFs
	
	private int binningSize 	 = 	 1     ; // the window size to search for the local max. ==> 0 - no binning/no multi-fit
	
	private boolean isUseFirstMaskFrameOnly = false; // can only be used when the 2D mask is used (i.e. single image)
	
	private boolean isDebug		 = false; // create debug windows with the list of spots and results
	
	private boolean isTo8bit	 = true;
	
	private int deltaT = 5;		// number of frames that we need for the track to be accepted
	private int gapT   = 2;		// number of frames to be missing/allowed in the track
	
	/**
	 * Grid steps for the intensity and sigma greedy search.
	 */
	private double dI = 1;
	private double dS = 0.02;
	
	@Override
	public int setup(String arg, ImagePlus imp) 
	{
		this.imp = imp;
		if (imp==null){IJ.error("Input image required!"); return DONE;}
		// Defaults the frame limit to the whole stack, so the dialog shows the full length.
		TT = imp.getStackSize();

			// The values below must be read back in the same order they are added, because
			// getNext* is sequential.
			GenericDialog dlg = new GenericDialog("Parameters:");
			  dlg.addMessage("ACQUISITION PARAMETERS----------------------------------------------", Font.getFont("Helvetica"), Color.black);
			  dlg.addNumericField("Lateral pixel size [um] : ", 		dx, 3,5,"*");
			  dlg.addNumericField("Interframe time step [ms] : ", 		dt, 1,5,"*");
			  dlg.addMessage("DETECTION / LOCALIZATION PARAMETERS---------------------------------", Font.getFont("Helvetica"), Color.black);
			  dlg.addMessage("", Font.getFont("Helvetica"), Color.black);
			  dlg.addNumericField("Minimum spot intensity (above the background) : ", I_min, 1,5,"***");
			  dlg.addNumericField("Maximum spot intensity (above the background) : ", I_max, 1,5,"***");
			  dlg.addNumericField("Minimum stdev (sigma) of Gaussian PSF : ", 		  s_min, 2,5,"***");
			  dlg.addNumericField("Maximum stdev (sigma) of Gaussian PSF : ", 		  s_max, 2,5,"***");
			  dlg.addNumericField("Step in the spot intesity range (for greedy search) : ", dI, 3,5,"***");
			  dlg.addNumericField("Step in the PSF sigma range (for greedy search) : ", dS, 3,5,"***");
			  dlg.addNumericField("Size of (n x n)-patch for Gaussian PSF fit, n = 3, 5, 7... : ", sizeFitWindow, 0,5,"");
			  dlg.addNumericField("Number of multiple PSFs to fit within one blob (spot), (0 - no multifit) : ", binningSize, 0,5,"");
			  dlg.addNumericField("Stdev for wavelet-filtering (for local max. search) : ", sigma_gauss, 2,5,"");
			  dlg.addMessage("TRACKING / CLUSTERING PARAMETERS------------------------------------", Font.getFont("Helvetica"), Color.black);
			  dlg.addMessage("", Font.getFont("Helvetica"), Color.black);
			  dlg.addNumericField("Stdev in interframe displacement (random walk model): ", 		  sigma_D, 1,5,"");
			  dlg.addNumericField("sc * Stdev for short track displacement, sc = : ", 		  sigma_L, 1,5,"");
			  dlg.addNumericField("Remove tracks shorter than dt frames, dt = : ", deltaT,0,5,"");
			  dlg.addNumericField("Time-gap for splitting tracks [frames] : ", gapT,0,5,"");
			  dlg.addMessage("OTHER PARAMETERS----------------------------------------------------", Font.getFont("Helvetica"), Color.black);
			  dlg.addMessage("", Font.getFont("Helvetica"), Color.black);
			  dlg.addNumericField("Number of frames to process (0 - process the whole stack) : ", TT,0,5,"");
			  dlg.addCheckbox("If the mask-image is used, use only the first frame from the mask-stack? ", isUseFirstMaskFrameOnly);
			  dlg.addCheckbox("Create debug windows with synthetic spots ? ", isDebug);
			  dlg.addCheckbox("Convert to 8-bit images ? (faster processing and less memory consumption)", isTo8bit);
			  dlg.addMessage("--------------------------------------------------------------------", Font.getFont("Helvetica"), Color.black);
			  dlg.addMessage("* not used in the current version", Font.getFont("Helvetica"), Color.gray);
			  dlg.addMessage("*** main parameters to change", Font.getFont("Helvetica"), Color.blue);
			  
			  dlg.showDialog();
			
			  dx 	  = dlg.getNextNumber(); 
			  dt 	  = dlg.getNextNumber();
			  I_min   = dlg.getNextNumber(); 
			  I_max   = dlg.getNextNumber();
			  s_min   = dlg.getNextNumber();
			  // A zero sigma would make the 2*sigma^2 term of the Gaussian zero.
			  if(s_min<=0){IJ.log("sigma_min=0 is not allowed, instead sigma_min=0.1 will be used"); s_min = 0.1;};
			  s_max   = dlg.getNextNumber();
			  dI = dlg.getNextNumber();
			  dS = dlg.getNextNumber();
			  sizeFitWindow = (int)dlg.getNextNumber();
			  binningSize   = (int)dlg.getNextNumber();
			  sigma_gauss = dlg.getNextNumber();
			  sigma_D 	  = dlg.getNextNumber();
			  sigma_L 	  = dlg.getNextNumber();		 	  
			  deltaT = (int)dlg.getNextNumber();
			  gapT   = (int)dlg.getNextNumber();
			  TT 	  = (int)dlg.getNextNumber();
			  isUseFirstMaskFrameOnly = dlg.getNextBoolean();	  
			  isDebug = dlg.getNextBoolean();	  
			  isTo8bit = dlg.getNextBoolean();	  
			  
			  // Checked after reading; the fields hold dialog values but setup returns DONE, so
			  // run is never called.
			  if (dlg.wasCanceled()) return DONE;  
		
		return DOES_8G+DOES_16+DOES_32+NO_CHANGES;   
			
	}

	@Override
	public void run(ImageProcessor ip) 
	{	
		if(imp.getOriginalFileInfo()==null){IJ.error("First save the image to a file"); return;}
		String filename = imp.getTitle(); 			
		// Drops a four-character extension such as ".tif". A title shorter than 4 characters
		// throws.
		final String filenamebase = filename.substring(0,filename.length()-4);
		final String dirname = imp.getOriginalFileInfo().directory;

		// Check if dir exist
		
		String newpath = dirname + filenamebase;
		File file = new File(newpath);
		boolean result = true;

		// If the directory does not exist, create it

		if (!file.exists()) {
		 // mkdir creates only the last folder level. On failure an error is shown and processing
		 // stops.
		 result = file.mkdir();         
		}

		if (!result) {IJ.error("ERROR : cannot create dir : " + newpath); return;}
		
		
			
			// IJ.run commands act on the current image and need it unlocked while this filter
			// runs.
			imp.unlock();
			
			// if it is a time stack, try to convert to the time stack
			final int Nt = imp.getNFrames();
			final int Nz = imp.getNSlices();
			// A stack whose planes are in z is relabelled as a time series, so later steps read
			// planes as frames.
			if(Nz>1 && Nz>Nt)
			{
				imp.setDimensions(imp.getNChannels(), 1, Nz); 
			}
			
			if(isTo8bit)
			{
				// linear stretching for 8-bit
				IJ.run("8-bit");
			}
			
			// Overwrites a TIFF of the same name in that folder.
			IJ.saveAs(imp, "Tiff", newpath + File.separator + filenamebase + ".tif");		
			
			
			
		// Saving parameter file if it did not exist		
			
		file = new  File(newpath + File.separator+"parameters.txt");
		// Written only when absent, so an existing, possibly edited, parameter file is kept.
		if(!file.exists())
		{
			// Values follow the header order, one per line with CRLF endings, and booleans are
			// written as 1/0. isTo8bit is not stored.
			String tmp = "// " + SM_About.version + " :: parameters for the tracking: "
				+ "dx, dt, sigma_D, stdev_scale, I_min, I_max, s_min, s_max, T_max, masksize, binning, gaussianFilteringStdev isUseFirstMaskFrame isCreadeDebugOutput, deltaT, gapT, step_dI, step_dS" + "\r\n"
				+ dx + "\r\n" + dt  + "\r\n" + sigma_D  + "\r\n" + sigma_L  + "\r\n"
				+ I_min  + "\r\n" + I_max  + "\r\n" + s_min  + "\r\n" + s_max  + "\r\n"
				+ TT  + "\r\n" + sizeFitWindow + "\r\n" + binningSize + "\r\n" + sigma_gauss + "\r\n"
				+ (isUseFirstMaskFrameOnly?1:0) + "\r\n" + (isDebug?1:0) + "\r\n" + deltaT + "\r\n" + gapT + "\r\n" + dI + "\r\n" + dS + "\r\n";
					
			try{
				fw = new FileWriter(file);				
				fw.write(tmp);
				fw.close();
				}catch(IOException e){IJ.error("ERROR : cannot write file : " + file); return;}
		}
		
		SM_Tools_IO.saveParametersToReportFile(newpath + File.separator,0);
		
		IJ.showMessage("Preprocessing is finished, now close the image and open the .tif file from the newly created folder");
		IJ.setTool(Toolbar.POINT);

		
		
		
		
		
	}

	
	
	

	
	
}
