/*
 * Lets the user edit spot-detection and Gaussian PSF fitting parameters for a saved image, stores
 * them in parameters.txt in its folder, and then runs SM_GaussFit on the image file. The image
 * must have file info, because both paths come from its directory. After the dialog is accepted,
 * MTrackJ windows are closed and all canvas mouse listeners are removed. The new values are then
 * read and saved, the image is closed, and the fit starts.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;

import ws.smal.sos.tools.SM_Tools_IO;

/**
 * GUI for Gaussian fitting
 *
 */
public class SM_GUI_GaussFit implements PlugInFilter {
	private static ImagePlus imp;
	private static double I_min,  I_max,  s_min,  s_max;
	private static int sizeFitWindow=5,TT;
	private static boolean isDebug=false;
	private static byte binningSize=1;
	private static float sigma_gauss=1.5f;
	private static boolean isUseFirstMaskFrameOnly=false;	
	private double dI=1.0,dS=0.02;
	/**
	 * This value is read from ImageJ preferences once, when the class loads, and written back
	 * after each accepted dialog, so the checkbox keeps its last state between sessions.
	 */
	private static boolean isLUTused = Prefs.get("sos.isLUTused", false);
	private static int winID;
	
	
	public int setup(String arg, ImagePlus image) {
		imp = image;		
		if (imp == null) {
			IJ.error("Input image required!");
			return DONE;
		}
		winID=image.getID();
			
		// Unlike the clustering dialog, this filter does not accept 32-bit images.
		return DOES_8G+DOES_16+NO_CHANGES;
	}

	
	public void run(ImageProcessor ip) {		
		if(imp.getOriginalFileInfo()==null){IJ.error("First save the image and create parameters.txt file"); return;};
		String im_dir = imp.getOriginalFileInfo().directory;
		String im_name = imp.getOriginalFileInfo().fileName;


		double[] params=SM_Tools_IO.readParametersFromFile(im_dir);			
		I_min=params[4];
		I_max=params[5];
		s_min=params[6];
		s_max=params[7];
		TT=(int)params[8];
		sizeFitWindow=(int)params[9];
		binningSize=(byte)params[10];
		sigma_gauss=(float)params[11];
		// Flags are stored as numbers: 1 means true, and any other value reads back as false.
		isUseFirstMaskFrameOnly=(int)params[12]==1?true:false;
		isDebug=(int)params[13]==1?true:false;
		dI=params[16];
		dS=params[17];
		
			
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addNumericField("Minimum spot intensity (above the background) : ", I_min, 1,5,"***");
		gd.addNumericField("Maximum spot intensity (above the background) : ", I_max, 1,5,"***");
		gd.addNumericField("Minimum stdev (sigma) of Gaussian PSF : ", s_min, 2, 5,"***");
		gd.addNumericField("Maximum stdev (sigma) of Gaussian PSF : ", s_max, 2, 5,"***");
		gd.addNumericField("Step in the spot intesity range (for greedy search) : ", dI, 3,5,"");
		gd.addNumericField("Step in the PSF sigma range (for greedy search) : ", dS,3, 5,"");
		gd.addNumericField("Size of (n x n)-patch for Gaussian PSF fit, n = 3, 5, 7... : ",sizeFitWindow, 0,5,"");
		gd.addNumericField("Stdev for wavelet-filtering (for local max. search) : ",sigma_gauss, 2,5,"");
		gd.addNumericField("Number of frames to process (0 - process the whole stack) : ", TT, 0,5,"");
		gd.addCheckbox("If the mask-image is used, use only the first frame from the mask-stack? ", isUseFirstMaskFrameOnly);
		gd.addCheckbox("Create debug windows with synthetic spots ? ",isDebug);
		gd.addCheckbox("Use lookup table? (faster)", isLUTused);		
		gd.addMessage("*** main parameters to change",Font.getFont("Helvetica"),Color.blue);
		gd.showDialog();
		if(gd.wasCanceled())  return;


		// close MTrackJ
		Frame[] frm = Frame.getFrames();	
		for(int i=0;i<frm.length;i++){
			if(frm[i].getTitle().equals("MTrackJ")){
				// Closing works by calling the first registered window listener with a null event.
				frm[i].getWindowListeners()[0].windowClosing(null);
			}
		}
		
		// disable other MouseListener for selecting Spots and generating Tracks
		
		int wl = WindowManager.getImage(winID).getWindow().getCanvas().getMouseListeners().length;
		// The loop counts down because each removal shrinks the listener array that is fetched
		// again on the next pass. With three listeners, indices 2, 1 and 0 each stay valid.
		for(int i=wl-1;i>=0;i--)
			WindowManager.getImage(winID).getWindow().getCanvas().removeMouseListener(WindowManager.getImage(winID).getWindow().getCanvas().getMouseListeners()[i]);



		I_min=gd.getNextNumber();
		I_max=gd.getNextNumber();
		s_min=gd.getNextNumber();
		// A zero or negative lower sigma bound is replaced by 0.1, which is also the lower end of
		// the clustering dialog's sigma sliders.
		if(s_min<=0){
			IJ.log("sigma_min=0 is not allowed, instead sigma_min=0.1 will be used");
			s_min=0.1;
		}
		s_max=gd.getNextNumber();
		dI=gd.getNextNumber();
		dS=gd.getNextNumber();
		sizeFitWindow=(int)gd.getNextNumber();
		sigma_gauss=(float)gd.getNextNumber();
		TT=(int)gd.getNextNumber();
		isUseFirstMaskFrameOnly = gd.getNextBoolean();
		isDebug=gd.getNextBoolean();
		isLUTused=gd.getNextBoolean();
		Prefs.set("sos.isLUTused", isLUTused);		
				
		// binningSize has no dialog field, so the value read from the file is written back
		// unchanged, as are slots 0 to 3, 14 and 15.
		SM_Tools_IO.saveParametersToFile(
				new double []{params[0],params[1],params[2],params[3],I_min, I_max, s_min, s_max, TT, sizeFitWindow,binningSize,sigma_gauss,isUseFirstMaskFrameOnly?1:0,isDebug?1:0,params[14],params[15],dI,dS}, im_dir);
		SM_Tools_IO.saveParametersToReportFile(im_dir,1);

		
		// RUN GAUSSIAN FITTING
		try {
			// The lookup-table choice reaches the fitter through a static field, so it must be set
			// before runFromImageJ. The fitter gets the image path, not this ImagePlus, which is
			// closed first.
			SM_GaussFit.isLUTused=isLUTused;
			imp.close();
			System.gc();
			SM_GaussFit.runFromImageJ(im_dir+im_name, im_dir+"parameters.txt");
			
		}catch(Exception ex) {
			IJ.error(stack2string(ex));
		}
		
		
		
		
	}
	
	/**
	 * Formats an exception's full stack trace as one string framed by SOS marker lines with CRLF
	 * breaks, for an error dialog. If writing the trace fails, a fixed short message is returned
	 * instead.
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
