import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;

import ws.smal.sos.tools.SM_About;
import ws.smal.sos.tools.SM_Tools_IO;

/**
 * ImageJ plugin that asks once for the detection and tracking parameters and applies them to every
 * image file chosen next. For each file it creates a folder named after the file, saves the image
 * there as a TIFF and writes parameters.txt.
 */
public class SM_GUI_PrepareData_batch implements PlugIn{
	
	//the acquisition parameters
	private ImagePlus imp;
	private double dx = 0.067; //pixel pitch (in um)
	private double dt = 50; //interframe time step (in ms)
	private double sigma_D=0.4;
	private double sigma_L=1.0; //scale factor sc for the short track displacement stdev
	private double sigma_gauss=1.8; //stdev for wavelet-filtering
	private double I_min=10, I_max=270;
	private double s_min=.4, s_max=1.8; // in units of pixels
	private FileWriter fw;
	private int TT=0;
	private int sizeFitWindow = 5;
	private int binningSize = 1; // number of multiple PSFs to fit within one spot, 0 - no multifit
	private boolean isUseFirstMaskFrameOnly=false; //if there is only first frame in the mask stack, then set this variable to "true"
	private boolean isDebug = false; //create additional output image, showing synthetic frames with added spots
	private boolean isTo8bit = true; //whether to convert images to 8-bit (faster processing and less memory consumption)
	private int deltaT=5;//the mimimal stretch of time for which a given track exists
	private int gapT=2;//how many 'empty frames' are allowed in between for a trajectory
	private double dI= 1.0;
	private double dS = 0.02;
	File[] omFiles;
	String omDirectory;
	private String plugins_name=ij.IJ.getDirectory("plugins"); //plugins dir
	
	@Override
	public void run(String arg) {
		
		//gui dialog
		GenericDialog dlg = new GenericDialog("Parameters:");
		dlg.addMessage("ACQUISITION PARAMETERS----------------------------------------------", Font.getFont("Helvetica"), Color.black);
		dlg.addNumericField("Lateral pixel size [um] : ", dx, 3, 5, "*");
		dlg.addNumericField("Interframe time step [ms] : ", dt, 1, 5, "*");
		dlg.addMessage("DETECTION / LOCALIZATION PARAMETERS---------------------------------", Font.getFont("Helvetica"), Color.black);
		dlg.addMessage("", Font.getFont("Helvetica"), Color.black);
		dlg.addNumericField("Minimum spot intensity (above the background) : ", I_min, 1, 5, "***");
		dlg.addNumericField("Maximum spot intensity (above the background) : ", I_max, 1, 5, "***");
		dlg.addNumericField("Minimum stdev (sigma) of Gaussian PSF : ", s_min, 1, 5, "***");
		dlg.addNumericField("Maximum stdev (sigma) of Gaussian PSF : ", s_max, 1, 5, "***");
		dlg.addNumericField("Step in the spot intesity range (for greedy search) : ", dI, 3, 5, "***");
		dlg.addNumericField("Step in the PSF sigma range (for greedy search) : ", dS, 3, 5, "***");
		dlg.addNumericField("Size of (n x n)-patch for Gaussian PSF fit, n = 3, 5, 7... : ", sizeFitWindow, 0, 5, "");
		dlg.addNumericField("Number of multiple PSFs to fit within one blob (spot), (0 - no multifit) : ", binningSize, 0, 5, "");
		dlg.addNumericField("Stdev for wavelet-filtering (for local max. search) : ", sigma_gauss, 2, 5, "");
		dlg.addMessage("TRACKING / CLUSTERING PARAMETERS------------------------------------", Font.getFont("Helvetica"), Color.black);
		dlg.addMessage("", Font.getFont("Helvetica"), Color.black);
		dlg.addNumericField("Stdev in interframe displacement (random walk model): ", sigma_D, 1, 5, "");
		dlg.addNumericField("sc * Stdev for short track displacement, sc = : ", sigma_L, 1, 5, "");
		dlg.addNumericField("Remove tracks shorter than dt frames, dt = : ", deltaT, 0, 5, "");
		dlg.addNumericField("Time-gap for splitting tracks [frames] : ", gapT, 0, 5, "");
		dlg.addMessage("OTHER PARAMETERS----------------------------------------------------", Font.getFont("Helvetica"), Color.black);
		dlg.addMessage("", Font.getFont("Helvetica"), Color.black);
		dlg.addNumericField("Number of frames to process (0 - process the whole stack) : ", TT, 0, 5, "");
		dlg.addCheckbox("If the mask-image is used, use only the first frame from the mask-stack? ", isUseFirstMaskFrameOnly);
		dlg.addCheckbox("Create debug windows with synthetic spots ? ", isDebug);
		dlg.addCheckbox("Convert to 8-bit images ? (faster processing and less memory consumption)", isTo8bit);
		dlg.addMessage("--------------------------------------------------------------------", Font.getFont("Helvetica"), Color.black);
		dlg.addMessage("* not used in the current version", Font.getFont("Helvetica"), Color.gray);
		dlg.addMessage("*** main parameters to change", Font.getFont("Helvetica"), Color.blue);
		dlg.showDialog();
		
		//retrieve parameters
		dx = dlg.getNextNumber();
		// GenericDialog returns values in the order the fields were added, so these reads must
		// follow the dialog order exactly.
		dt = dlg.getNextNumber();
		I_min = dlg.getNextNumber();
		I_max = dlg.getNextNumber();
		// Zero or negative sigma is replaced by 0.1.
		s_min = dlg.getNextNumber(); if (s_min<=0) {IJ.log("sigma_min=0 is not allowed, instead sigma_min=0.1 will be used"); s_min=0.1;}
		s_max = dlg.getNextNumber();
		dI = dlg.getNextNumber();
		dS = dlg.getNextNumber();
		// The cast truncates, so 5.7 becomes 5.
		sizeFitWindow = (int) dlg.getNextNumber();
		binningSize = (int) dlg.getNextNumber();
		sigma_gauss = dlg.getNextNumber();
		sigma_D = dlg.getNextNumber();
		sigma_L = dlg.getNextNumber();
		deltaT = (int) dlg.getNextNumber();
		gapT = (int) dlg.getNextNumber();
		TT = (int) dlg.getNextNumber();
		isUseFirstMaskFrameOnly = dlg.getNextBoolean();
		isDebug = dlg.getNextBoolean();
		isTo8bit = dlg.getNextBoolean();
		
		//return
		if (dlg.wasCanceled()) return;
		// ask for image flie 
		 IJ.showMessage("These parameters will be used for ALL the files that you select next! Now select (multiple) image files.");
		
	      //get directories
			try {
				    // The last chosen folder is remembered between runs; the first run starts from
				    // the plugins folder.
				    String path = Prefs.get("sos.path.batch", IJ.getDirectory("plugins") );
				    path = path == null ? plugins_name : path;
				    // Skips the final character (the trailing separator) and finds the previous
				    // separator, so the chooser opens in the parent folder. For example,
				    // "/data/run1/" gives "/data".
				    int index = path.substring(0,path.length()-1).lastIndexOf(File.separator);                 
				    String initPath = path.substring(0,index);
					JFileChooser fc = new JFileChooser(initPath);
				    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				    fc.setMultiSelectionEnabled(true);
				    int returnVal = fc.showOpenDialog(null);
				    if (returnVal != JFileChooser.APPROVE_OPTION) 
				    	return;
				    	
				    // Falls back to getSelectedFile when the multi-selection array comes back
				    // empty.
				    omFiles = fc.getSelectedFiles();
				    	if (omFiles.length==0) {
							 omFiles = new File[1]; omFiles[0] = fc.getSelectedFile();
							
						}
				    
					 // Ends with a separator because file names are appended to it directly below.
					 omDirectory = fc.getCurrentDirectory().getPath() + File.separator; 
					
			}
			catch(Exception ee){IJ.error(stack2string(ee)); return;}	
	
			//save the current path
			Prefs.set("sos.path.batch", omDirectory);
	
		String dir = omDirectory;
		IJ.log(omFiles.length + " files were selected for pre-processing");
		
		IJ.log("BATCH PRE-PROCESSING STARTED at "+getDateTime());
		
		//loop over all the files
       WindowManager.getFrame("Log").setLocation(30, 30);
       // Moves and resizes the Log window, which the IJ.log calls above have opened.
       WindowManager.getFrame("Log").setSize(600, 300);
		// The dialog values are shared by all files; frames 0 is recorded as each file's stack size.
		for (int i=0; i<omFiles.length; i++){
			
			String fileName = omFiles[i].getName();
			// Drops the last four characters, which assumes a three-letter extension: "cell1.tif"
			// gives "cell1", but "cell1.tiff" gives "cell1.".
			String fileNameTiffBase = fileName.substring(0, fileName.length()-4);
			IJ.log("processing file: "+fileName);

			String inputImagePath = dir + fileNameTiffBase + File.separator + fileNameTiffBase + ".tif";
			String outputParametersName = dir + fileNameTiffBase + File.separator + "parameters" + ".txt";
	
			//open image	
			imp = IJ.openImage(dir + File.separator + fileName); 
			if (imp == null) {IJ.log(" ##### cannot open " + fileName); continue;}

			//we make a new path for all the produced files
			imp.show();
			// imp.show() makes this the active image, which IJ.run("8-bit") below acts on. The
			// output folder sits next to the source file, e.g. "/data/cell1.tif" gives
			// "/data/cell1".
			String filename = imp.getTitle();
			String filenamebase = filename.substring(0, filename.length()-4);
			String dirname = imp.getOriginalFileInfo().directory;
			String newpath = dirname + filenamebase;
			File file = new File(newpath);
			boolean result=true;
			// An existing folder is reused. If mkdir fails, an error is shown and the file is
			// skipped.
			if(!file.exists()) 
				{result = file.mkdir();}
			if(!result) 
				{IJ.error("ERROR : cannot create dir : "+newpath); imp.close(); continue;}

			//moving the stack if it is (z, no_of_frames, 1)
			imp.unlock();
			int Nt=imp.getNFrames();
			int Nz=imp.getNSlices();

			// A stack with more slices than frames is taken as a time series: 500 slices and 1
			// frame become 1 slice and 500 frames.
			if (Nz>1 && Nz > Nt) {
				imp.setDimensions(imp.getNChannels(), 1, Nz);
				}
			
			//convert to 8-bit (makes detection faster and less memory-intensive)
			if (isTo8bit) {IJ.run("8-bit");}
			//saves the image into the folder we just created
			
			IJ.saveAs(imp, "Tiff", newpath + File.separator + filenamebase +".tif");
				// Records the dialog value; 0 (the whole stack) is recorded as the stack size.
				int frames = TT==0 ? imp.getStackSize() : TT;

			//here we save the parameters as a new.txt file into the same folder
				
			file = new File(newpath + File.separator + "parameters" + ".txt");
			// One value per CRLF-terminated line, in the order the header lists them (18 values).
			// Booleans are written as 1/0, and isTo8bit is not written.
			String tmp = 
					"// " + SM_About.version + " :: parameters for the tracking: dx, dt, sigma_D, stdev_scale, I_min, I_max, s_min, s_max, T_max, masksize, binning, gaussianFilteringStdev isUseFirstMaskFrame isCreadeDebugOutput, deltaT, gapT, step_dI, step_dS" + "\r\n"
					+dx + "\r\n"
					+dt + "\r\n"
					+sigma_D + "\r\n"
					+sigma_L + "\r\n"
					+I_min + "\r\n"
					+I_max + "\r\n"
					+s_min + "\r\n"
					+s_max + "\r\n"
					+frames + "\r\n"
					+sizeFitWindow + "\r\n"
					+binningSize + "\r\n"
					+sigma_gauss + "\r\n"
					+ (isUseFirstMaskFrameOnly?1:0) + "\r\n"
					+ (isDebug?1:0)  + "\r\n"
					+deltaT +"\r\n"
					+gapT +"\r\n"
					+dI + "\r\n"
					+dS + "\r\n";
			
			//write the parameters file, overwriting any existing one
			try {
				
				// FileWriter truncates any existing parameters.txt.
				fw= new FileWriter(file);
				fw.write(tmp);
				fw.close();
				
			} catch(IOException e) {IJ.error("ERROR : cannot write file : " + file);}
			
			//save all the final parameters in that folder as well
			SM_Tools_IO.saveParametersToReportFile(newpath + File.separator, 0);
			
			// Closing each image before the next one keeps only one stack in memory.
			imp.close();
		} //end of the for loop
		
		IJ.log("BATCH PRE-PROCESSING FINISHED at "+getDateTime());
		
	}
	
		//---------- Service functions --------------------------------------------
		private String getDateTime() {
		    // A new formatter is made per call because SimpleDateFormat is not thread-safe.
		    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		    Date date = new Date();
		    return dateFormat.format(date);
		}
		/**
		 * Formats the full stack trace between "---SOS error---" markers. If printing fails, it
		 * returns a fixed text instead.
		 */
		public static String stack2string(Exception e) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				return "---SOS error---\r\n" + sw.toString() + "------\r\n";
			}
			catch(Exception e2) {
				return "bad stack2string";
			}
		}	
		
}
