/*
 * Detects bright spots in every frame of an image stack and fits each one with a pixel-integrated
 * 2D Gaussian. For each kept spot it writes position, frame, intensity, width, RMS residual and
 * four standard deviations to tab-separated text, plus an MDF file. run drives everything: it
 * reads settings from the parameter file in the image's directory, builds intensity and sigma
 * grids, optionally fills kernel lookup tables, then per frame calls getLocalMaximums, filters by
 * optional masks, searches the grid, refines the centre by repeated kernel-weighted centroids and
 * re-fits. All state is static and shared: sizeFitWindow, delta, the grid bounds and the lookup
 * tables must be set before the helpers that read them, and every kernel builder overwrites size
 * and nn.
 */
import Jama.Matrix;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.io.FileSaver;
import ij.process.ImageProcessor;

import imagescience.image.Axes;
import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.Image;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.ListIterator;

import ws.smal.sos.tools.SM_Tools_IO;
import ws.smal.sos.tools.SM_Tools_Image;

/**
 * Every field is static, so runs in one JVM share them and each run overwrites the settings, masks
 * and tables of the previous one; helpers read sizeFitWindow, delta and the tables directly
 * instead of taking them as arguments.
 */
public class SM_GaussFit {
	// GUI parameters
	private static ImagePlus imp,impMask,impMaskControl;
	/**
	 * Search bounds for the fit; run snaps I_max and s_max to the last grid level, and a spot is
	 * kept only if its sigma lies strictly between s_min and s_max and its intensity is above
	 * I_min and at most I_max.
	 */
	private static double I_min,I_max,s_min,s_max;
	/**
	 * size is scratch state overwritten by each kernel builder; delta is the border margin
	 * sizeFitWindow/2+1, the half-window plus one ring pixel, so a 5-pixel window gives delta 3
	 * and a centre needs at least 3 pixels to the left and top edges.
	 */
	private static int size,TT,sizeFitWindow=5,delta;
	private static boolean isFromImageJ=false;
	/**
	 * When true, intensity and sigma come from the greedy grid search; when false, they come from
	 * gradientDescent and a per-spot test image is allocated.
	 */
	private static boolean bruteforce = true;
	private static boolean isDebug=false;
	/**
	 * run overwrites this with 1 right after reading it from the parameter file, so in run every
	 * binned-to-original mapping x*b+(b-1)/2 reduces to x.
	 */
	private static byte binningSize=1; 
	public static boolean isMaskFileExists=false;
	public static boolean isMaskControlExists=false;
	/**
	 * When set, slice 1 of each mask stack is applied to every frame; otherwise frame t uses slice
	 * t+1, so the mask stacks need at least TT slices.
	 */
	public static boolean isUseFirstMaskFrameOnly=false;
	public static boolean isRunAsBatch=false;
	/**
	 * Gaussian taps and their half-width, filled by setSigmaGauss and read by Gauss; filter has
	 * 2*sizeF+1 entries.
	 */
	public static double[] filter;
	public static int sizeF;

	//gaussian kernel
	private static int Nxy=100;
	/**
	 * Nxy (just above) and Nxysmax are the numbers of subpixel offset bins per axis in the lookup
	 * tables: 100 bins of 0.01 pixel for the per-sigma tables, 400 bins of 0.0025 pixel for
	 * GaussNDSigmaMax.
	 */
	private static int Nxysmax=400;
	/**
	 * Samples per pixel axis used to integrate the Gaussian over a pixel; every kernel builder
	 * resets it to 5.
	 */
	private static int nn = 5;
	/**
	 * Selects table lookups instead of building kernels on each call; when true, run must fill the
	 * tables before getLocalMaximums and the fitting loop read them.
	 */
	public static boolean isLUTused=true;
	/**
	 * Indexed [sigma index][y offset bin][x offset bin]; GaussNDsym holds plain window kernels for
	 * the error search, GaussND the edge-corrected kernels used as centroid weights.
	 */
	public static float[][][][][] GaussNDsym;
	public static float[][][][][] GaussND;
	/**
	 * Indexed [y offset bin][x offset bin]; built once at the middle sigma of the grid,
	 * arrS[n_S/2], and read only by the seven-argument getSubresolutionPositionLUT.
	 */
	public static float[][][][] GaussNDSigmaMax;	
	
	// step sizes for intensity and sigma
	private static double dI=1,dS=0.02;
	
	
    /**
     * Command-line entry, which needs exactly five arguments. args[0] is the image; args[1] is
     * passed on, but run reads parameters from the image's own directory. args[3] and args[4] set
     * the window size and frame count, and run then overwrites both from that file.
     */
    public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.out.println("ERROR: wrong number of parameters\r\n   Usage: SM_GaussFit imagefilename parameterfilename ");
		} else {
			//run from command line
			sizeFitWindow=Integer.valueOf(args[3]);
			// Same margin formula as in run, e.g. window 7 gives delta 4.
			delta=sizeFitWindow/2+1;
			TT=Integer.valueOf(args[4]);

			System.out.println("----------------------------------------------------");
			System.out.println("Gaussian Spot Fitting (running on "+Runtime.getRuntime().availableProcessors() +" CPUs)");
			System.out.println("----------------------------------------------------");
			System.out.println("params:  " + "gmask="+sizeFitWindow);
			System.out.println("----------------------------------------------------");
			
			run(args[0], args[1]);
		}
	}
    



	/**
	 * Marks the call as coming from ImageJ, so progress goes to IJ.log rather than standard output
	 * and, outside batch mode, the detections are opened in MTrackJ at the end; the flags stay set
	 * for later calls because they are static.
	 */
	public static void runFromImageJ(String strImage, String strParameters) throws Exception { 
		isFromImageJ=true;
		isRunAsBatch=false;
		run(strImage, strParameters);
	}
	
	/**
	 * Like runFromImageJ but in batch mode: the image window is not shown, the final timing is a
	 * single Log line and MTrackJ is not launched.
	 */
	public static void runFromImageJasBatch(String strImage, String strParameters) throws Exception { 
		isFromImageJ=true;
		isRunAsBatch=true;
		run(strImage, strParameters);
	}

	/**
	 * Whole pipeline for one image file: setup, per-frame detection and fitting, then output
	 * files. It returns without writing detections if a per-frame mask is a single image, either
	 * grid has fewer than 3 levels, a lookup table runs out of memory, or the debug file cannot be
	 * opened or written.
	 */
	public static void run(String imageName, String parametersName) {
		//get image
		imp=IJ.openImage(imageName);
		
		if (!isRunAsBatch){
			imp.show();
		}

		// force image to contain only one z-slice
		if (imp.getNSlices() != 1) {
			IJ.log("... the number of Z-slices in the current sequence is "+ imp.getNSlices()+ " but SHOULD BE 1... fixing...");
			imp.unlock();
			// When there are more slices than frames, the slices are reinterpreted as time points;
			// the file is overwritten whenever there is more than one slice, even if frames
			// already outnumber slices and the dimensions stay unchanged.
			int Nt = imp.getNFrames(); /* assume that the right number might be in the frames */
			int Nz = imp.getNSlices();
			if ((Nz > 1) && (Nz > Nt))
				imp.setDimensions(imp.getNChannels(), 1, Nz);
			IJ.saveAs(imp, "Tiff", imageName);
		}
		// Title and ID are kept so the window can be found again when MTrackJ is launched at the
		// end.
		int winid =  imp.getID();
		String imName = imp.getTitle();
				
		// extract working directory
		int srtind = imageName.lastIndexOf(File.separator);
		// Keeps the trailing separator so file names can be appended directly; a bare file name
		// gives lastIndexOf -1 and an empty directory, so all files resolve against the current
		// directory.
		String working_dir = imageName.substring(0, srtind + 1);
		
		// read parameters file
		double[] params = SM_Tools_IO.readParametersFromFile(working_dir);
					
		// set GUI parameters
		// skip indices 0-3
		I_min = params[4];
		// Parameter positions 4 to 17 carry the fit settings; 14 and 15 are not read here, and the
		// two flags below are stored as 1 for true.
		I_max = params[5];
		s_min = params[6];
		s_max = params[7];
		TT = (int) params[8];
		sizeFitWindow = (int) params[9];
		binningSize = (byte)  params[10];
		binningSize=1;
		
		float sigma_gauss = (float)  params[11];
		isUseFirstMaskFrameOnly = (int) params[12]==1; 
		isDebug = (int) params[13] == 1;
		dI=params[16];
		dS=params[17];
		
		// delta must follow the window size read from the file before getLocalMaximums and the
		// border tests use it.
		delta = sizeFitWindow / 2 + 1;
		// Fills filter and sizeF; the same sigma is also passed to ATrousTransform as its third
		// argument when maxima are searched.
		setSigmaGauss(sigma_gauss);
		
		// read BINARY mask tiff-file
		// mask has to be a single file named "mask.tif"
			String maskFile=  working_dir +"mask"+".tif";
			// The mask must be a file called mask.tif beside the image; a zero pixel marks a place
			// where detections are removed.
			File file = new File (maskFile);
            if(file.exists()){
                isMaskFileExists=true;
         		impMask=IJ.openImage(maskFile);
         		impMask.show();
         		// warn user in case "use only the first frame" is not used but a single mask-tif exists		
         		if(!isUseFirstMaskFrameOnly){
	 	       		// Per-frame masks need a stack, so a single mask image without the first-frame
	 	       		// option stops the run before anything is fitted.
	 	       		if ( impMask.getStackSize()==1){
	 	       			IJ.showMessage("The mask-image is a single image (not a stack)!\n Select *use only the first frame* in the configuration dialog");	
	 	       			return;
	 	       		}
         		}
            }else{
             	isMaskFileExists=false;
            }
       
        // optional control mask named "mask-control.tif"
		String maskControlFile = working_dir + "mask-control.tif";
		File fileControl = new File(maskControlFile);
			// Optional second mask: detections under it survive the mask filter even outside
			// mask.tif, and at the end they are moved from detections.txt to
			// detections.mask-control.txt.
			if(fileControl.exists()){
				isMaskControlExists=true;
         		impMaskControl=IJ.openImage(maskControlFile);
         		impMaskControl.show();
         		// warn user in case "use only the first frame" is not used but a single mask-tif exists		
         		if(!isUseFirstMaskFrameOnly){
	 	       		if ( impMaskControl.getStackSize()==1){
	 	       			IJ.showMessage("The mask-image is a single image (not a stack)!\n Select *use only the first frame* in the configuration dialog");	
	 	       			return;
	 	       		}
         		}
            }else{
            	isMaskControlExists=false;
            }

    
		// set and check the number of frames of data 
		if (TT == 0) {
			// TT of 0 means all frames, and larger values are clamped to the stack size.
			TT = imp.getStackSize();
		}
		if (TT > imp.getStackSize()) {
			TT = imp.getStackSize();
		}
		
		Image inimg = Image.wrap(imp);
		Dimensions dims = inimg.dimensions();
		Coordinates cin = new Coordinates();
		Coordinates cout = new Coordinates();
		// Restricting the axes to X and Y makes get and set move one whole 2D plane, selected by
		// the coordinate's t field.
		inimg.axes(Axes.X | Axes.Y);

		if (!isFromImageJ) {
			System.out.println(" ");
		} else {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			IJ.log(" ... started on " + sdf.format(cal.getTime()));
			IJ.log("");
			// The IJ.log calls just above open the Log window, so getFrame finds it here.
			WindowManager.getFrame("Log").setLocation(30, 30);
			WindowManager.getFrame("Log").setSize(600, 300);			
		}

		// output images
		Image outimg = null;
		Image outimg1 = null;
		Image outimg2 = null;

		if (!isFromImageJ) {
			System.out.println(" ");
		}
		
			// Debug images: outimg receives each filtered frame, and outimg1 and outimg2 receive
			// the fitted intensity and sigma written at each spot's local-maximum pixel.
			if(isDebug){
				try {
					outimg = Image.create(dims, "imagescience.image.FloatImage");
					outimg.axes(Axes.X | Axes.Y);
				} catch (Error e) {
				
					// Error is caught rather than OutOfMemoryError alone, so any Error from
					// allocating the float stack ends the run here.
					IJ.log("[ERROR (imagescience)]:\n\tWith your apparently unrealistic demands and this poor computer\n\tyou just hit the memory limit and crashed, nice job!\n[SOLUTION]:\n\t-increase RAM size in ImageJ\n\t-use 8bit (instead of 16bit) images\n\t-buy and install more RAM");
					
					return;
				}
			}
		if(isDebug){		
			outimg1 = Image.create(dims, "imagescience.image.FloatImage");
			outimg2 = Image.create(dims, "imagescience.image.FloatImage");
			outimg1.axes(Axes.X | Axes.Y);
			outimg2.axes(Axes.X | Axes.Y);
		}

		// intensity levels
		int n_I = (int) (Math.round((I_max - I_min) / dI) + 1);
		// At least 3 levels are needed because the search always reads the neighbours ii-1, ii+1,
		// ss-1 and ss+1; e.g. I_min 100, I_max 1000 and dI 1 give round(900)+1 = 901 levels.
		if (n_I < 3) {
			IJ.error("Number of steps for Intensity is low, descrease the step size dI or broaden the Intensity range\n" + "(I_max - I_min) / dI="+ n_I);
			return;
		}
		double [] arrI = new double[n_I];
		for (int i = 0; i < n_I; i++) {
			arrI[i] = I_min + i * dI;
		}
		// Snaps I_max to the last grid level, e.g. I_min 0, I_max 10.4 and dI 1 give 11 levels and
		// I_max 10.
		I_max = arrI[n_I - 1];

		// sigma levels
		int n_S = (int) (Math.round((s_max - s_min) / dS) + 1);
		// Example: s_min 1, s_max 2 and dS 0.02 give round(50)+1 = 51 sigma levels.
		if (n_S < 3) {
			IJ.error("Number of steps for sigma is low, descrease the step size dS or broaden the sigma range\n" + "(s_max - s_min) / dS=" + n_S);
			return;
		}
		double[] arrS = new double[n_S];
		for (int i = 0; i < n_S; i++) {
			arrS[i] = s_min + i * dS;

		}
		s_max = arrS[n_S - 1];

		if (isLUTused) {
			// gaussian kernel LUT: allocation of kernels
			double dd = (double) 1 / (Nxy);
			// Bin k is represented by its centre offset -0.5 + k*0.01 + 0.005, from -0.495 for k 0
			// to 0.495 for k 99.
			double dd_na_2 = dd / 2;
			
			if (!isFromImageJ) {
				System.out.println(" ");	
			}
			// Memory grows as n_S*100*100 kernels of window*window floats per table; 51 sigmas
			// with a 5-pixel window need about 51 MB of floats for each of the two tables, before
			// array overhead.
			GaussNDsym = new float[n_S][Nxy][Nxy][][];
			GaussND = new float[n_S][Nxy][Nxy][][];
			GaussNDSigmaMax = new float[Nxysmax][Nxysmax][][];
			
			try {
				for (int ss = 0; ss < n_S; ss++) {
					if (!isFromImageJ) {
						System.out.println(" ");	
					}else{
						// The \\Update: prefix replaces the last Log line instead of appending,
						// giving an in-place progress counter.
						IJ.log("\\Update: ... allocating kernels (for " + n_S + " levels of sigma) : " + (ss + 1) );
					}
					for (int ii = 0; ii < Nxy; ii++) {
						for (int jj = 0; jj < Nxy; jj++) {
							
							// offset of 0 pixel is 0.5*delta_size
							float kernel[][][] = makeTwoGaussianKernelFloat(arrS[ss], -0.5 + ii * dd + dd_na_2, -0.5 + jj * dd + dd_na_2);
							// Stored as [y bin][x bin], the same order the lookups use, with y_id
							// first and x_id second.
							GaussNDsym[ss][jj][ii] = kernel[0];
							// Element 0 is the plain kernel read by fitGaussianFloat; element 1
							// carries the edge corrections and is read by
							// getSubresolutionPositionLUT with a sigma index.
							GaussND[ss][jj][ii] = kernel[1];
						}
					}
				}	
				
				
			} catch (OutOfMemoryError e) {
				IJ.log("[ERROR]:\n\tWith your apparently unrealistic demands and this poor computer\n\tyou just hit the memory limit and crashed, nice job!\n[SOLUTION]:\n\t-increase RAM size in ImageJ\n\t-increase the sigma-step size\n\t-increase the intensity-step size\n\t-decrease the sigma range\n\t-decrease the intensity range\n\t-check out option 'Use lookup tables' in the GUI dialog\n\t-buy and install more RAM");
				return;
			}		
			
			if (!isFromImageJ) {
				System.out.println(" ");	
			}else{			
				IJ.log("");
				IJ.log("\\Update: ... allocating superresolution kernel for local max");
			}
	
			// Finer grid for the single-sigma table: 400 bins of 0.0025 pixel, with bin centres
			// from -0.49875 to 0.49875.
			dd = (double) 1 / (Nxysmax);
			dd_na_2 = dd / 2;
			// Middle index, e.g. 51 levels give index 25.
			int ss_mid=n_S/2;
	
			try {
				
				for (int ii = 0; ii < Nxysmax; ii++) {
					for (int jj = 0; jj < Nxysmax; jj++) {
						
						// offset of 0 pixel is 0.5*delta_size
						GaussNDSigmaMax[jj][ii] = makeGaussianKernelFloat(arrS[ss_mid], -0.5 + ii * dd + dd_na_2, -0.5 + jj * dd + dd_na_2);
					}
				}
				
			} catch (OutOfMemoryError e) {
				IJ.log("[ERROR]:\n\tWith your apparently unrealistic demands and this poor computer\n\tyou just hit the memory limit and crashed, nice job!\n[SOLUTION]:\n\t-increase RAM size in ImageJ\n\t-increase the sigma-step size\n\t-increase the intensity-step size\n\t-decrease the sigma range\n\t-decrease the intensity range\n\t-check out option 'Use lookup tables' in the GUI dialog\n\t-buy and install more RAM");	
				return;
			}
			if (!isFromImageJ) {
				System.out.println(" ");	
			}else{				
				IJ.log("\\Update: ... allocating superresolution kernel for local max"+" ... done\n");
				IJ.log("");
			}

		}

		// output detections
		LinkedList<double[]> detectedSpots = new LinkedList<double[]>() ;

		// start running ...
		long time_0 = -System.currentTimeMillis();
		
		// detection per frame
		double[][][] imageF = null;
		
		// temp image for non-binned detected spots
		double[][] imageSpots = null;
		
		//write all local maximums in the detections
		String tempfn1 = working_dir + "detections.locmax.txt";
		// Debug file listing every local maximum that passed the mask, as x, y and frame per line.
		BufferedWriter writer_debug = null;
		if (isDebug) {
			try {
			    writer_debug = new BufferedWriter(new FileWriter(tempfn1));
			} catch (IOException ex) {
	
			    IJ.log("[ERROR]: Cannot save file detections.locmax.txt");
			    return;
			}
	    }
		
		// Reused for every frame when not binning, because inimg.get overwrites it in place.
		double[][] imageZ = new double[dims.y][dims.x];
		
		// original image 
		int dimsx_binned = imageZ[0].length;
		int dimsy_binned = imageZ.length;
		
			// Frames are processed in order; detections accumulate in detectedSpots, while
			// detectedPerFRAMESpots is reset each frame for the proximity test.
			for (int t = 0; t < TT; t++) {
				LinkedList<double[]> detectedPerFRAMESpots = new LinkedList<double[]>() ;
				cin.t = t;
				// Starts negative so that adding the current time later yields the elapsed
				// milliseconds; time_0 uses the same trick.
				long time_loop =-System.currentTimeMillis();
		
				if (binningSize>1){
					
					// get image
					imageZ = new double[dims.y][dims.x];
					inimg.get(cin, imageZ);
		
					// binning
					imageZ = getBinnedImage(imageZ,dims.x,dims.y,binningSize); 
					
					// binned image size 
					dimsx_binned = imageZ[0].length;
					dimsy_binned = imageZ.length;
					
				}else{
					
					// get image
					inimg.get(cin, imageZ);
					
				}
						
				// Detection
				if(isDebug){
	                // Plane 0 holds intensities and plane 1 sigmas, at the original image size.
	                imageF = new double[2][dims.y][dims.x];
				}
		
				// init spot counter
				int nSpots = 0;
				//find local maximums
				LinkedList<double[]> xy = getLocalMaximums(imageZ, imageZ[0].length, imageZ.length,sigma_gauss);
				
				// remove spots outside the mask (unless they lie inside the control mask)
				if(isMaskFileExists){
					
					ImageProcessor ipMask;
					// Stack processors are numbered from 1, so frame t reads slice t+1.
					if (isUseFirstMaskFrameOnly){
						ipMask = impMask.getStack().getProcessor(1);
					}else{
						ipMask = impMask.getStack().getProcessor(t+1);
					}
	
					ImageProcessor ipMaskControl=null;
					if(isMaskControlExists){
						if (isUseFirstMaskFrameOnly){
							ipMaskControl = impMaskControl.getStack().getProcessor(1);
						}else{
							ipMaskControl = impMaskControl.getStack().getProcessor(t+1);
						}
					}
	
					// A maximum is dropped only when its pixel is zero in mask.tif and either no
					// control mask exists or the pixel is also zero there.
					ListIterator<double[]> it = xy.listIterator();
	                while (it.hasNext()) {
					    double[] xy_pos = it.next();
					    // Maps a binned position to the original pixel grid, e.g. binning 2 and x
					    // 3 give 6.5, rounded to 7; with binning 1 the position is only rounded.
					    int xi=(int) Math.round(xy_pos[0]*binningSize+(binningSize-1)/2.0);
						int yi=(int) Math.round(xy_pos[1]*binningSize+(binningSize-1)/2.0);
						// remove what is outside the mask and outside the control mask
						if ( (ipMask.get(xi,yi)==0) && (!isMaskControlExists || ipMaskControl.get(xi,yi)==0 )){
							it.remove();	
						}
					}
	                
				}	

				//write all local detections
				if (isDebug) {
					try {
						ListIterator<double[]> it = xy.listIterator();
						while (it.hasNext()) {
							double[] xy_pos = it.next();
							writer_debug.write(IJ.d2s(xy_pos[0]*binningSize+(binningSize-1)/2.0, 2)
									+ "\t"
									+ IJ.d2s(xy_pos[1]*binningSize+(binningSize-1)/2.0, 2) + "\t" + t);
							writer_debug.newLine();
						}
					} catch (IOException ex) {

						IJ.log("[ERROR]: Cannot save local detections into detections.locmax.txt");
						return;
					}
				}

				Dimensions dims_test = null;
				Image outimg_test = null;
				// Only in gradient-descent mode: an n_I by n_S plane per local maximum for storing
				// error maps.
				if (!bruteforce) {
					dims_test = new Dimensions(n_I, n_S, 1, xy.size(), 1);
					outimg_test = Image.create(dims_test,
							"imagescience.image.FloatImage");
					outimg_test.axes(Axes.X | Axes.Y);
				}

				Coordinates cout_test = new Coordinates();

				// init min_err image
				double im_test[][] = new double[n_S][n_I]; 
				
				// init detections image (not binned)
				imageSpots = new double[dimsy_binned][dimsx_binned];
				
				// Each element from getLocalMaximums is {subpixel x, subpixel y, peak pixel minus
				// background, local background}.
				ListIterator<double[]> it = xy.listIterator();				
				while (it.hasNext()) {
					double[] point = it.next();
					
					double x0 = point[0];
					double y0 = point[1];
					double I0 = point[2];
					// Fits are centred on the nearest pixel, and the subpixel remainder goes into
					// the kernel instead.
					int i = (int) (Math.round(x0));
					int j = (int) (Math.round(y0));
					double locbg= point[3];
					
					// this is minimum error achieved
					double min_err = Double.MAX_VALUE;

					// these are input parameters
					double opt_I = I_min;
					double opt_s = s_min;
					// positions where the optimum is searched (here we assume
					// that local maximum is the most probable position)
					double opt_x = x0;
					double opt_y = y0;
					
					int ss,ii;
					// Sigma search starts at index 1, the lowest index whose lower neighbour
					// exists.
					ss = 1;
					// Starts intensity at the spot's relative height in the range, clamped to
					// 1..n_I-2. Example: I_min 0, I_max 1000, n_I 1001 and I0 250 give
					// (int)(1001*0.25) = 250; an I0 below I_min gives a negative index, clamped to
					// 1.
					ii= Math.max(1, (int) (n_I * ((I0 - I_min) / (I_max - I_min))));		
					ii= Math.min(n_I-2,ii);
// seek min err
					if (bruteforce) {
						if (!isLUTused) {
// use gaussian kernel
							boolean isErrorLowered = true;
							// The kernel uses the local-maximum offset; the position stays fixed
							// during the search, so only the sigma changes the kernel.
							double[][] GKernel = makeSymmetricGaussianKernel(arrS[ss], x0, y0);			
				
							min_err = fitGaussian(i, j, arrI[ii], locbg,sizeFitWindow, imageZ, GKernel);
							opt_I = arrI[ii];
							opt_s = arrS[ss];

							while (isErrorLowered) {
								GKernel = makeSymmetricGaussianKernel(arrS[ss], x0,y0);
								double err_up = fitGaussian(i, j, arrI[ii + 1], locbg,sizeFitWindow, imageZ, GKernel);
								double err_down = fitGaussian(i, j, arrI[ii - 1], locbg,sizeFitWindow, imageZ, GKernel);
								GKernel = makeSymmetricGaussianKernel(arrS[ss + 1],x0, y0);
								double err_forward = fitGaussian(i, j, arrI[ii], locbg,sizeFitWindow, imageZ, GKernel);
								GKernel =makeSymmetricGaussianKernel(arrS[ss - 1],x0, y0);
								double err_backward = fitGaussian(i, j, arrI[ii], locbg,sizeFitWindow, imageZ, GKernel);
	
								// On ties the first matching branch wins: intensity up, then down,
								// then smaller sigma, then larger sigma.
								double min = Math.min(Math.min(err_up, err_down),Math.min(err_forward, err_backward));
								if (min_err > min) {
									min_err = min;
									if (min == err_up) {
										ii++;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else if (min == err_down) {
										ii--;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else if (min == err_backward) {
										ss--;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else {
										ss++;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									}
									// Stops on reaching any grid edge, since the next pass would
									// read one level beyond the array.
									if (ii == 0 || ii == n_I - 1 || ss== n_S - 1 || ss == 0) {
										isErrorLowered = false;
									}
								} else
									isErrorLowered = false;
							}
						} else {
// use gaussian kernel look up table 	
							boolean isErrorLowered = true;
							// Math.round rounds halves up, so x0 - i lies in [-0.5, 0.5) and the
							// bin (x0 - i + 0.5)*100 falls in 0..99; e.g. x0 12.237 gives i 12 and
							// bin 73.
							int x_id = (int) ((x0 - i + 0.5) * Nxy);
							int y_id = (int) ((y0 - j + 0.5) * Nxy);
							float[][] GKernel = GaussNDsym[ss][y_id][x_id];
							
							min_err = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ, GKernel);
							opt_I = arrI[ii];
							opt_s = arrS[ss];
							
							while (isErrorLowered) {
								// Same search as the non-table branch, but kernels come from
								// GaussNDsym with the fixed offset bins.
								GKernel = GaussNDsym[ss][y_id][x_id];
								double err_up = fitGaussianFloat(i, j, arrI[ii + 1], locbg, sizeFitWindow, imageZ, GKernel);
								double err_down = fitGaussianFloat(i, j, arrI[ii - 1], locbg, sizeFitWindow, imageZ, GKernel);
								GKernel = GaussNDsym[ss + 1][y_id][x_id];
								double err_forward = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ, GKernel);
								GKernel = GaussNDsym[ss - 1][y_id][x_id];
								double err_backward = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ, GKernel);
	
								double min = Math.min(Math.min(err_up, err_down),Math.min(err_forward, err_backward));
	
								if (min_err > min) {
									min_err = min;
									if (min == err_up) {
										ii++;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else if (min == err_down) {
										ii--;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else if (min == err_backward) {
										ss--;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else {
										ss++;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									}
									if (ii == 0 || ii == n_I - 1 || ss== n_S - 1 || ss == 0) {
										isErrorLowered = false;
									}
								} else
									isErrorLowered = false;
							}
						}
					}else{
						 // Starts from the peak height and the smallest sigma; the returned third
						 // value replaces min_err.
						 double [] estim = gradientDescent(i, j, point[2], s_min, locbg, imageZ);
						 opt_I=estim[0];
						 opt_s=estim[1];
						 min_err=estim[2];
					}
					// Keeps only fits strictly inside the sigma range and above I_min. A search
					// that stopped on the lowest intensity or on either sigma edge is rejected
					// here; one that stopped on the highest intensity passes.
					if (opt_s > s_min && opt_s < s_max && opt_I <= I_max
							&& opt_I > I_min) {
						boolean isOut=false;
						int count_n =0;
						// get subresolution estimators . . .
						double xy_sub[];
						// Centre refinement: in table mode a coarse pass uses GaussND at the
						// search's sigma index, then a pass with an exact kernel at opt_s always
						// follows; each pass starts from the previous result.
						if (isLUTused) {
							for (; count_n < 200; count_n++) {
								// Up to 200 centroid steps, stopping when both coordinates move
								// less than 0.001 pixel, or when the window plus its margin would
								// leave the image, which marks the spot as out.
								xy_sub = getSubresolutionPositionLUT(ss, opt_x, opt_y, locbg,sizeFitWindow, dimsx_binned, dimsy_binned, imageZ);
								if ( (int) (xy_sub[0]) - delta<0 || (int) (xy_sub[0]) + 1 + delta >= dimsx_binned 
										|| (int) (xy_sub[1]) -delta<0 || (int) (xy_sub[1]) + 1 +delta >= dimsy_binned ){
									isOut=true;
									break;
								}else{
									if ( Math.abs(xy_sub[0]-opt_x) < 0.001 && Math.abs(xy_sub[1]-opt_y)<0.001){
										break;
									}else{
										opt_x = xy_sub[0];
										opt_y = xy_sub[1];
									}
								}
							}
						}
						if (!isOut){
							for (count_n =0;count_n<200;count_n++){
								// Exact-kernel pass with the fitted sigma; the same convergence
								// and border rules apply.
								xy_sub = getSubresolutionPosition(opt_x, opt_y,locbg, opt_s,sizeFitWindow, dimsx_binned, dimsy_binned, imageZ);
								if ((int) (xy_sub[0]) - delta<0 || (int) (xy_sub[0]) + 1 +delta >= dimsx_binned 
										|| (int) (xy_sub[1]) -delta<0 || (int) (xy_sub[1]) + 1 +delta >= dimsy_binned ){
									isOut=true;
									break;
								}else{
									if ( (Math.abs(xy_sub[0]-opt_x) < 0.001) && (Math.abs(xy_sub[1]-opt_y)<0.001) ){
										break;
									}else{
										opt_x = xy_sub[0];
										opt_y = xy_sub[1];
									}
								}
							}
						}						

						// back to original (non-binned) coordinates
						if (binningSize > 1) {
							opt_x = opt_x * binningSize + (binningSize - 1) / 2.0;
							opt_y = opt_y * binningSize + (binningSize - 1) / 2.0;
						}

						if (!bruteforce) {
							cout_test.t = it.nextIndex();
							outimg_test.set(cout_test, im_test);
						}

						// A spot closer than sqrt(2.05), about 1.43 pixels, to one already
						// accepted in this frame is discarded, so diagonal neighbours at 1.41
						// count as duplicates and the earlier one in list order wins.
						ListIterator<double[]> it1 = detectedPerFRAMESpots.listIterator();
						// if too close to a spot already detected in this frame -> skip
						while (it1.hasNext()) {
						    double[] xy_pos = it1.next();
						    double xi=xy_pos[0]*binningSize+(binningSize-1)/2.0;
							double yi=xy_pos[1]*binningSize+(binningSize-1)/2.0;
						    if( (xi-opt_x)*(xi-opt_x) + (yi-opt_y)*(yi-opt_y) < 2.05  ){
						    	isOut=true;
						    	break;
						    }
						}
	
						if (!isOut) {
	
							//chop values -> for kernel computation
							ss = Math.max(1, ss);
							ss = Math.min(n_S - 2, ss);
							ii = Math.max(1, ii);
							ii = Math.min(n_I - 2, ii);
	
							boolean isErrorLowered = true;
							// The kernel now uses the refined centre, so intensity and sigma are
							// searched again starting from the previous indices.
							double[][] GKernel = makeSymmetricGaussianKernel(arrS[ss],
									opt_x, opt_y);
							// The window is centred on the pixel nearest the refined position.
							int opt_xi = (int) Math.round(opt_x);
							int opt_yi = (int) Math.round(opt_y);
	
							
							min_err = fitGaussian(opt_xi, opt_yi, arrI[ii], locbg,sizeFitWindow, imageZ, GKernel);
	
							while (isErrorLowered) {
								GKernel = makeSymmetricGaussianKernel(arrS[ss],opt_x, opt_y);
								double err_up = fitGaussian(opt_xi, opt_yi, arrI[ii + 1],locbg, sizeFitWindow, imageZ, GKernel);
								double err_down = fitGaussian(opt_xi, opt_yi, arrI[ii - 1],locbg, sizeFitWindow, imageZ, GKernel);
								GKernel = makeSymmetricGaussianKernel(arrS[ss + 1],opt_x, opt_y);
								double err_forward = fitGaussian(opt_xi, opt_yi, arrI[ii],locbg, sizeFitWindow, imageZ, GKernel);
								GKernel =makeSymmetricGaussianKernel(arrS[ss - 1],opt_x, opt_y);
								double err_backward = fitGaussian(opt_xi, opt_yi, arrI[ii],locbg, sizeFitWindow, imageZ, GKernel);
	
								double min = Math.min(Math.min(err_up, err_down),Math.min(err_forward, err_backward));
	
								if (min_err > min) {
									min_err = min;
									if (min == err_up) {
										ii++;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else if (min == err_down) {
										ii--;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else if (min == err_backward) {
										ss--;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									} else {
										ss++;
										opt_I = arrI[ii];
										opt_s = arrS[ss];
									}
									if (ii == 0 || ii == n_I - 1|| ss == n_S - 1 || ss == 0) {
										isErrorLowered = false;
									}
								} else
									isErrorLowered = false;
							}

							// intensity estimate from the window sum
							GKernel = makeSymmetricGaussianKernel(opt_s, opt_x, opt_y);
							// Final intensity is the background-subtracted window sum divided by
							// the kernel sum, e.g. a window sum of 900 with a kernel sum of 0.9
							// gives 1000; this replaces the grid value from the search.
							double I_sum = 0;
							double I_sum_G = 0;
							for (int jjj = 0; jjj < sizeFitWindow; jjj++) {
								for (int iii = 0; iii < sizeFitWindow; iii++) {
									I_sum = I_sum
											+ (imageZ[(int) Math.round(opt_y)
													+ jjj - sizeFitWindow/ 2][(int)Math.round(opt_x)
													+ iii - sizeFitWindow / 2] - locbg);
									I_sum_G = I_sum_G + GKernel[jjj][iii];
								}
							}
							opt_I = I_sum / I_sum_G;
							// final sigma and intensity estimates
							if (opt_s > s_min && opt_s < s_max && opt_I <= I_max && opt_I > I_min) {
								GKernel = makeSymmetricGaussianKernel(opt_s,
										opt_x, opt_y);
								// Uncertainties use the raw sum of squared residuals from the
								// second search, before it is turned into an RMS below.
								double[] stdevParams = getStdevForParameters(opt_x, opt_y, opt_I, opt_s, GKernel,min_err);

								// RMS residual per pixel, e.g. a sum of 250 over a 5x5 window
								// gives sqrt(10), about 3.16.
								min_err = min_err / (double) (sizeFitWindow* sizeFitWindow);
								min_err = Math.sqrt(min_err);

								// Record layout written to the files: x, y, frame, intensity,
								// sigma, RMS residual, then the standard deviations of x, y,
								// intensity and sigma.
								detectedSpots.add(
										new double[] { opt_x, opt_y, (double) t,opt_I, opt_s, min_err, stdevParams[0],stdevParams[1], stdevParams[2],stdevParams[3] });
								detectedPerFRAMESpots.add(new double[] { opt_x, opt_y, (double) t,opt_I, opt_s, min_err, stdevParams[0],stdevParams[1], stdevParams[2],stdevParams[3] });
								nSpots++;

							}
						}
					}
	
				if (isDebug) {
					// Written for every maximum reaching this point, at its local-maximum pixel,
					// even when the spot was rejected.
					imageF[0][j][i] = opt_I;
					imageF[1][j][i] = opt_s;
				}
	
			}
		if (isFromImageJ){
			// Per-frame summary, replacing the previous Log line through \\Update:.
			IJ.log("\\Update:t = " + (t + 1) + "("+TT+")"
					+ "   # of local max: " + xy.size() + "   # of true spots: "
					+ nSpots + " processed in "
					+ ((time_loop+System.currentTimeMillis()) / 1000.0) + " sec");

		} else {
			System.out.println("t = " + (t + 1) + "   # of local max: " + xy.size());
		}
	
		// display?
		if (isDebug) {
			cout.t = t;
			// Uses the same ATrousTransform arguments as getLocalMaximums, so the saved frames
			// show what the maxima were searched on.
			imageSpots = SM_Tools_Image.ATrousTransform(imageZ, 3, sigma_gauss);			
			outimg.set(cout, imageSpots);
			outimg1.set(cout, imageF[0]);
			outimg2.set(cout, imageF[1]);
		}

		}

		// finished running
		time_0 += System.currentTimeMillis();

		if (isDebug) {
			try {
			    writer_debug.flush();
			    writer_debug.close();
			} catch (IOException ex) {
	
			    IJ.log("[ERROR]: Cannot close file detections.locmax.txt");
			    return;
			}
		}

		if (isFromImageJ && (!isRunAsBatch)) {
			IJ.log("----------------------------------------------------");
			// Average per frame over TT frames; time_0 is in milliseconds.
			IJ.log("... average execution time (per frame): "
					+ IJ.d2s(time_0 / (1000.0 * TT), 6) + " s.");
			IJ.log("----------------------------------------------------");
			IJ.log("... full execution time : " + (time_0 / 1000.0) + " s.");
			IJ.log("----------------------------------------------------");
		}else if (isFromImageJ && isRunAsBatch){
			IJ.log("\\Update: " + "... processed "+TT+" frames in : "+IJ.d2s((time_0 / 1000.0)/60.0,4) +" min.");
		} 
		else {
			System.out.println("----------------------------------------------------");
			// Integer arithmetic here, e.g. 2500 ms for one frame prints 2.
			System.out.println("... average execution time (per frame): "
					+ (time_0 / TT / 1000) + " s.");
			System.out.println("----------------------------------------------------");

		}

		// display?
		if (isDebug) {
			// The stack name includes the window size, e.g. detections_gmask_5.tif.
			new FileSaver(outimg.imageplus()).saveAsTiffStack(working_dir
					+ "detections_gmask_" + sizeFitWindow + ".tif");
		}

		if (!isRunAsBatch && isDebug) {
		ImagePlus tip = outimg.imageplus();
		tip.show();

		tip.setTitle("Wavelet-thresholded image");
		} else {
		outimg = null;
		}

		if (isDebug) {
			outimg1.imageplus().show();
			outimg2.imageplus().show();
		}
	
		if(isMaskFileExists){
			impMask.close();
		}
		
		String tempfn = working_dir+ "detections.txt";
	
		// move detections lying inside mask-control into a separate list and file
		if (isMaskControlExists){
			String tempfn_maskControl=working_dir+"detections.mask-control.txt";	
	
			// list with removed detections
			LinkedList<double[]> detectedSpotsMaskControl =	new LinkedList<double[]>() ;
			ListIterator <double[]> it=detectedSpots.listIterator();
			// With the first-frame option, slice 1 is used for all records; otherwise each
			// record's frame field (element 2) selects slice frame+1.
			ImageProcessor ipMaskControl= impMaskControl.getStack().getProcessor(1);
			
	        while (it.hasNext()) {
			    double[] xy_pos = it.next();
			    if(!isUseFirstMaskFrameOnly){
			    	ipMaskControl= impMaskControl.getStack().getProcessor(1+(int) Math.round(xy_pos[2]));
	        	}
			    int xi=(int) Math.round(xy_pos[0]*binningSize+(binningSize-1)/2.0);
				int yi=(int) Math.round(xy_pos[1]*binningSize+(binningSize-1)/2.0);
				// Records over a nonzero control pixel are moved to the separate list and removed
				// from detectedSpots, so each spot ends up in exactly one of the two files.
				if ( ipMaskControl.get(xi,yi)!=0){
					detectedSpotsMaskControl.add(xy_pos);
					it.remove();
				}
			}
			
			//save removed detections
			BufferedWriter writer = null;
            try {				    
		        writer = new BufferedWriter(new FileWriter(tempfn_maskControl));				   
					ListIterator<double[]> it1 = detectedSpotsMaskControl.listIterator();
		            while (it1.hasNext()) {
		               double[] det = it1.next();
		               // Every column is written with two decimals, the frame number included.
		               writer.write(   IJ.d2s(det[0],2) + "\t" + 
			                            IJ.d2s(det[1],2) + "\t" + 
			                            IJ.d2s(det[2],2) + "\t" + 
			                            IJ.d2s(det[3],2) + "\t" + 
			                            IJ.d2s(det[4],2) + "\t" + 
			                            IJ.d2s(det[5],2) + "\t" + 
			                            IJ.d2s(det[6],2) + "\t" + 
			                            IJ.d2s(det[7],2) + "\t" +
			                            IJ.d2s(det[8],2) + "\t" +
			                            IJ.d2s(det[9],2)
		            		);
		               writer.newLine();
		            }   
				   
		        writer.flush();
		    }catch (IOException ex) {				      
				    IJ.log("[ERROR]: Cannot save detections into detections.txt");
				    IJ.log(ex.getMessage());
				    String stk=stack2string(ex);
				    IJ.log(stk);
				    return;
				    
		    } finally {
		        try {
		            // Closing happens in finally, so the file is released even after a write
		            // error.
		            if (writer != null) {
		                writer.close();
		            }
		        } catch (IOException ex) {
					IJ.log("[ERROR]: Cannot close detections.txt");
					String stk=stack2string(ex);
					IJ.log(stk);
		        }
		    }
            
            impMaskControl.close();
		} // END OF SAVING REMOVED DETECTIONS
		
		long timeSaveDetections0 = System.currentTimeMillis();
		IJ.log(" ... saving detections to .txt file");
				
		// save detectedSpots as .txt
		BufferedWriter writer = null;
	         try {
	            // Main output; FileWriter replaces any earlier detections.txt in the directory.
	            writer = new BufferedWriter(new FileWriter(tempfn));
	
	            ListIterator<double[]> it = detectedSpots.listIterator();
                while (it.hasNext()) {
                double[] det = it.next();
                writer.write( 
                        IJ.d2s(det[0],2) + "\t" + 
                        IJ.d2s(det[1],2) + "\t" + 
                        IJ.d2s(det[2],2) + "\t" + 
                        IJ.d2s(det[3],2) + "\t" + 
                        IJ.d2s(det[4],2) + "\t" + 
                        IJ.d2s(det[5],2) + "\t" + 
                        IJ.d2s(det[6],2) + "\t" + 
                        IJ.d2s(det[7],2) + "\t" +
                        IJ.d2s(det[8],2) + "\t" +
                        IJ.d2s(det[9],2)
                    );
                writer.newLine();
                }
	            
	            writer.flush();
	        } catch (IOException ex) {
	
	            IJ.log("[ERROR]: Cannot save detections into detections.txt");
	            IJ.log(ex.getMessage());
	            String stk=stack2string(ex);
	            IJ.log(stk);
	            return;
	        } finally {
	            try {
	                if (writer != null) {
	                    writer.close();
	                }
	            } catch (IOException ex) {
	                IJ.log("[ERROR]: Cannot close detections.txt");
					String stk=stack2string(ex);
					IJ.log(stk);
	            }
	        }
	
		// Duration is reported in minutes.
		IJ.log("\\Update: ... saving detections to .txt file"+" ... done in "+IJ.d2s((-timeSaveDetections0 + System.currentTimeMillis())/1000.0/60.0,4) +" min.");
	
		// write MDF file (detections.txt.mdf)
		SM_Tools_IO.convertDetectionsToMDF( tempfn, I_min, I_max, s_min, s_max, Double.MAX_VALUE );
		
		// The MDF file written just above, detections.txt.mdf, is opened in MTrackJ only for
		// interactive ImageJ runs; batch and command-line runs stop here.
		if (isFromImageJ) {
			if (!isRunAsBatch){
				
				// *************  Start calling MTrackJ
				ImagePlus imp = WindowManager.getImage( imName );
				// Finds the window again by title and refreshes its ID; this local imp hides the
				// static field.
				winid = imp.getID(); 
	
				//*********** temp - saving the user parameters
				
				boolean mtj_savechanges = Prefs.get( "mtj.savechanges", false );
				// The current MTrackJ preferences are saved first so they can be restored after
				// the plugin call.
				boolean mtj_showonlytrackscurrentchannel = Prefs.get( "mtj.showonlytrackscurrentchannel", true );
				boolean mtj_showonlypointscurrenttime = Prefs.get( "mtj.showonlypointscurrenttime", true );
				boolean mtj_showonlytrackscurrenttime = Prefs.get( "mtj.showonlytrackscurrenttime", true );
				boolean mtj_confirmquit = Prefs.get( "mtj.confirmquit", false );
				boolean mtj_showactivetrack = Prefs.get( "mtj.showactivetrack", true );
				boolean mtj_showfinishedtracks = Prefs.get( "mtj.showfinishedtracks", true );
				boolean mtj_usedispmdf = Prefs.get( "mtj.usedispmdf", false );
				
				int mtj_trackwidth = (int) Prefs.get( "mtj.trackwidth", 1 );
				int mtj_coloring =  (int) Prefs.get( "mtj.coloring", 1 );
				int mtj_fontsize = (int) Prefs.get( "mtj.fontsize", 0 );
				int mtj_pointsize = (int) Prefs.get( "mtj.pointsize", 24 );
				int mtj_pointshape = (int) Prefs.get( "mtj.pointshape", 0 );
				int mtj_pointstyle = (int) Prefs.get( "mtj.pointstyle", 0 );
				
				// *********** set mtj options 
				Prefs.set( "mtj.savechanges", false );
				// Forces display settings for viewing the detections, notably showing only the
				// current time point and using the displayed MDF, with font size 14.
				Prefs.set( "mtj.showonlytrackscurrentchannel", true );
				Prefs.set( "mtj.showonlypointscurrenttime", true );
				Prefs.set( "mtj.showonlytrackscurrenttime", true );
				Prefs.set( "mtj.confirmquit", false );
				Prefs.set( "mtj.showactivetrack", true );
				Prefs.set( "mtj.showfinishedtracks", true );
				Prefs.set( "mtj.usedispmdf", true );
				
				Prefs.set( "mtj.trackwidth", 1 );
				Prefs.set( "mtj.coloring", 1 );
				Prefs.set( "mtj.fontsize", 14 );
				Prefs.set( "mtj.pointsize", 24 );
				Prefs.set( "mtj.pointshape", 0 );
				Prefs.set( "mtj.pointstyle", 0 );
				
				//******************* call mtj		
				
				IJ.runPlugIn("MTrackJ_", winid+","+tempfn+ ".mdf");
	
				//********* RECOVER mtj old options
				
				Prefs.set( "mtj.savechanges", mtj_savechanges );
				// Restores every preference saved above, whatever the plugin call changed.
				Prefs.set( "mtj.showonlytrackscurrentchannel", mtj_showonlytrackscurrentchannel );
				Prefs.set( "mtj.showonlypointscurrenttime", mtj_showonlypointscurrenttime );
				Prefs.set( "mtj.showonlytrackscurrenttime", mtj_showonlytrackscurrenttime );
				Prefs.set( "mtj.confirmquit", mtj_confirmquit );
				Prefs.set( "mtj.showactivetrack", mtj_showactivetrack );
				Prefs.set( "mtj.showfinishedtracks", mtj_showfinishedtracks );
				Prefs.set( "mtj.usedispmdf", mtj_usedispmdf );
				
				Prefs.set( "mtj.trackwidth", mtj_trackwidth );
				Prefs.set( "mtj.coloring", mtj_coloring);
				Prefs.set( "mtj.fontsize", mtj_fontsize );
				Prefs.set( "mtj.pointsize", mtj_pointsize );
				Prefs.set( "mtj.pointshape", mtj_pointshape );
				Prefs.set( "mtj.pointstyle", mtj_pointstyle );
		
			} // end: if (!isRunAsBatch){
					
		} else {
			System.out.println("... saved as: "+tempfn);
		}
	
	}

	/**
	 * Builds a sizeFitWindow-square kernel of a Gaussian integrated over each pixel and shifted by
	 * the offset of (x, y) from its nearest pixel. It then rewrites one edge column and one edge
	 * row so that the kernel's centroid sits exactly at that offset. getSubresolutionPosition uses
	 * it as centroid weights.
	 */
	public static double[][] makeGaussianKernel(double sigma, double x, double y) {

		size = sizeFitWindow;
		int s2 = size / 2;
		double s2d = 2.0 * sigma * sigma;

		// Offset from the nearest pixel; Math.round rounds halves up, so dx and dy lie in [-0.5,
		// 0.5).
		double dx = x - Math.round(x);
		double dy = y - Math.round(y);

		double[][] GKernel = new double[size][size];

		nn = 5;
		// sumM is the squared sum of the five samples of the centre pixel at zero offset, so an
		// unshifted kernel has centre value 1; samples sit at -0.4, -0.2, 0, 0.2 and 0.4 pixel.
		double sumM = 0;
		for (int ii = 0; ii < nn; ii++) {
			double xx = -0.5 + (double) (1 + 2 * ii) / (2 * nn);
			sumM = sumM + Math.exp(-(xx * xx) / (s2d));
		}
		sumM = sumM * sumM;

		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				double sumGx = 0;
				double sumGy = 0;

				for (int ii = 0; ii < nn; ii++) {
					// Sample positions for column i are i - dx plus -0.4, -0.2, 0, 0.2 and 0.4;
					// the x and y sums multiply, making the kernel separable.
					double xx = (double) i - dx - 0.5 + (double) (1 + 2 * ii)
							/ (2 * nn);
					sumGx = sumGx + Math.exp(-(xx * xx) / (s2d));
				}

				for (int jj = 0; jj < nn; jj++) {
					double yy = (double) j - dy - 0.5 + (double) (1 + 2 * jj)
							/ (2 * nn);
					sumGy = sumGy + Math.exp(-(yy * yy) / (s2d));
				}
				GKernel[j + s2][i + s2] = (sumGx * sumGy) / sumM;
			}
		}

		// left
		if (dx >= 0) {
			// For dx >= 0 the leftmost column is replaced so that each row's moment, the sum of (i
			// - dx)*G, becomes zero; solving (-s2 - dx)*G[left] + sum_i - dx*sum = 0 gives the
			// formula below, e.g. denominator dx+2 for a 5-pixel window.
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2 + 1; i <= s2; i++) {
					sum_i = sum_i + GKernel[j + s2][i + s2] * (i);
					sum = sum + GKernel[j + s2][i + s2];
				}
				GKernel[j + s2][0] = (sum_i - dx * sum) / (dx + s2);

			}
		}

		// right
		if (dx < 0) {
			// Mirror case for dx < 0: the rightmost column solves (s2 - dx)*G[right] + sum_i -
			// dx*sum = 0, giving denominator dx - s2.
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2; i <= s2 - 1; i++) {
					sum_i = sum_i + GKernel[j + s2][i + s2] * (i);
					sum = sum + GKernel[j + s2][i + s2];
				}
				GKernel[j + s2][size - 1] = (sum_i - dx * sum) / (dx - s2);

			}
		}

		// up
		if (dy >= 0) {
			// Same rule down the columns with dy, rewriting the top row; it runs after the column
			// fix and reads those corrected values, so every column's moment is zero while the row
			// rule holds for all rows except the rewritten edge row.
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2 + 1; i <= s2; i++) {
					sum_i = sum_i + GKernel[i + s2][j + s2] * (i);
					sum = sum + GKernel[i + s2][j + s2];
				}
				GKernel[0][j + s2] = (sum_i - dy * sum) / (dy + s2);

			}
		}
		// down
		if (dy < 0) {
			// Mirror case for dy < 0, rewriting the bottom row with denominator dy - s2.
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2; i <= s2 - 1; i++) {
					sum_i = sum_i + GKernel[i + s2][j + s2] * (i);
					sum = sum + GKernel[i + s2][j + s2];
				}
				GKernel[size - 1][j + s2] = (sum_i - dy * sum) / (dy - s2);
			}
		}
		return GKernel;
	}

	/**
	 * Float version of makeGaussianKernel with the same sampling and edge corrections; run fills
	 * GaussNDSigmaMax with it.
	 */
	public static float[][] makeGaussianKernelFloat(double sigma, double x, double y) {

		size = sizeFitWindow;
		int s2 = size / 2;
		double s2d = 2.0 * sigma * sigma;

		double dx = x - Math.round(x);
		double dy = y - Math.round(y);

		float[][] GKernel = new float[size][size];

		nn = 5;
		double sumM = 0;
		for (int ii = 0; ii < nn; ii++) {
			double xx = -0.5 + (double) (1 + 2 * ii) / (2 * nn);
			sumM = sumM + Math.exp(-(xx * xx) / (s2d));
		}
		sumM = sumM * sumM;

		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				double sumGx = 0;
				double sumGy = 0;

				for (int ii = 0; ii < nn; ii++) {
					double xx = (double) i - dx - 0.5 + (double) (1 + 2 * ii)
							/ (2 * nn);
					sumGx = sumGx + Math.exp(-(xx * xx) / (s2d));
				}

				for (int jj = 0; jj < nn; jj++) {
					double yy = (double) j - dy - 0.5 + (double) (1 + 2 * jj)
							/ (2 * nn);
					sumGy = sumGy + Math.exp(-(yy * yy) / (s2d));
				}
				GKernel[j + s2][i + s2] = (float) ((sumGx * sumGy) / sumM);
			}
		}
		// left
		if (dx >= 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2 + 1; i <= s2; i++) {
					// The correction sums read float entries but accumulate in double before the
					// result is cast back.
					sum_i = sum_i + GKernel[j + s2][i + s2] * (i);
					sum = sum + GKernel[j + s2][i + s2];
				}
				GKernel[j + s2][0] = (float) ((sum_i - dx * sum) / (dx + s2));

			}
		}
		// right
		if (dx < 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2; i <= s2 - 1; i++) {
					sum_i = sum_i + GKernel[j + s2][i + s2] * (i);
					sum = sum + GKernel[j + s2][i + s2];
				}
				GKernel[j + s2][size - 1] = (float) ((sum_i - dx * sum) / (dx - s2));
			}
		}
		// up
		if (dy >= 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2 + 1; i <= s2; i++) {
					sum_i = sum_i + GKernel[i + s2][j + s2] * (i);
					sum = sum + GKernel[i + s2][j + s2];
				}
				GKernel[0][j + s2] = (float) ((sum_i - dy * sum) / (dy + s2));

			}
		}
		// down
		if (dy < 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2; i <= s2 - 1; i++) {
					sum_i = sum_i + GKernel[i + s2][j + s2] * (i);
					sum = sum + GKernel[i + s2][j + s2];
				}
				GKernel[size - 1][j + s2] = (float) ((sum_i - dy * sum) / (dy - s2));
			}

		}
		return GKernel;
	}

	/**
	 * Builds both variants in one pass. Element 0 is the plain integrated Gaussian, as in
	 * makeSymmetricGaussianKernel; element 1 adds the edge corrections of makeGaussianKernel. run
	 * stores them in GaussNDsym and GaussND.
	 */
	public static float[][][] makeTwoGaussianKernelFloat(double sigma, double x, double y) {

		size = sizeFitWindow;
		int s2 = size / 2;
		double s2d = 2.0 * sigma * sigma;

		double dx = x - Math.round(x);
		double dy = y - Math.round(y);

		float[][][] GKernel = new float[2][size][size];

		nn = 5;
		double sumM = 0;
		for (int ii = 0; ii < nn; ii++) {
			double xx = -0.5 + (double) (1 + 2 * ii) / (2 * nn);
			sumM = sumM + Math.exp(-(xx * xx) / (s2d));
		}
		sumM = sumM * sumM;

		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				double sumGx = 0;
				double sumGy = 0;

				for (int ii = 0; ii < nn; ii++) {
					double xx = (double) i - dx - 0.5 + (double) (1 + 2 * ii)
							/ (2 * nn);
					sumGx = sumGx + Math.exp(-(xx * xx) / (s2d));
				}

				for (int jj = 0; jj < nn; jj++) {
					double yy = (double) j - dy - 0.5 + (double) (1 + 2 * jj)
							/ (2 * nn);
					sumGy = sumGy + Math.exp(-(yy * yy) / (s2d));
				}
				GKernel[0][j + s2][i + s2] = (float) ((sumGx * sumGy) / sumM);
				// The copy is made before any correction, so element 0 stays uncorrected.
				GKernel[1][j + s2][i + s2] = GKernel[0][j + s2][i + s2];
			}
		}

		// left
		if (dx >= 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2 + 1; i <= s2; i++) {
					sum_i = sum_i + GKernel[1][j + s2][i + s2] * (i);
					sum = sum + GKernel[1][j + s2][i + s2];
				}
				GKernel[1][j + s2][0] = (float) ((sum_i - dx * sum) / (dx + s2));

			}
		}
		// right
		if (dx < 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2; i <= s2 - 1; i++) {
					sum_i = sum_i + GKernel[1][j + s2][i + s2] * (i);
					sum = sum + GKernel[1][j + s2][i + s2];
				}
				GKernel[1][j + s2][size - 1] = (float) ((sum_i - dx * sum) / (dx - s2));
			}
		}
		// up
		if (dy >= 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2 + 1; i <= s2; i++) {
					sum_i = sum_i + GKernel[1][i + s2][j + s2] * (i);
					sum = sum + GKernel[1][i + s2][j + s2];
				}
				GKernel[1][0][j + s2] = (float) ((sum_i - dy * sum) / (dy + s2));

			}
		}
		// down
		if (dy < 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2; i <= s2 - 1; i++) {
					sum_i = sum_i + GKernel[1][i + s2][j + s2] * (i);
					sum = sum + GKernel[1][i + s2][j + s2];
				}
				GKernel[1][size - 1][j + s2] = (float) ((sum_i - dy * sum) / (dy - s2));
			}

		}
		return GKernel;
	}

	/**
	 * Plain pixel-integrated Gaussian without edge correction; used for the error searches, the
	 * window-sum intensity and the uncertainties.
	 */
	public static double[][] makeSymmetricGaussianKernel(double sigma, double x,
			double y) {

		size = sizeFitWindow;
		int s2 = size / 2;
		double s2d = 2.0 * sigma * sigma;

		double dx = x - Math.round(x);
		double dy = y - Math.round(y);

		double[][] GKernel = new double[size][size];

		nn = 5;
		double sumM = 0;
		for (int ii = 0; ii < nn; ii++) {
			double xx = -0.5 + (double) (1 + 2 * ii) / (2 * nn);
			sumM = sumM + Math.exp(-(xx * xx) / (s2d));
		}
		sumM = sumM * sumM;

		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				double sumGx = 0;
				double sumGy = 0;

				for (int ii = 0; ii < nn; ii++) {
					double xx = (double) i - dx - 0.5 + (double) (1 + 2 * ii)
							/ (2 * nn);
					sumGx = sumGx + Math.exp(-(xx * xx) / (s2d));
				}

				for (int jj = 0; jj < nn; jj++) {
					double yy = (double) j - dy - 0.5 + (double) (1 + 2 * jj)
							/ (2 * nn);
					sumGy = sumGy + Math.exp(-(yy * yy) / (s2d));
				}
				GKernel[j + s2][i + s2] = (sumGx * sumGy) / sumM;
			}
		}
		return GKernel;
	}

	/**
	 * Returns standard deviations of x, y, intensity and sigma from the linearised least-squares
	 * covariance (A^T A)^-1 times the residual variance error/(N-4), with N the number of window
	 * pixels; a 5x5 window gives 21 degrees of freedom.
	 */
	public static double[] getStdevForParameters(double x, double y, double I,
			double sigma, double[][] GKernel, double error) {
		double[] params = new double[4];
		size = sizeFitWindow;
		int s2 = size / 2;
		Matrix A = new Matrix(size * size, 4);

		double dx = x - Math.round(x);
		double dy = y - Math.round(y);
		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				double xx = (double) i - dx;
				double yy = (double) j - dy;
				double Ikern = I * GKernel[j + s2][i + s2];
				A.set(i + s2 + (j + s2) * size, 0, -Ikern * xx / sigma / sigma);
				A.set(i + s2 + (j + s2) * size, 1, -Ikern * yy / sigma / sigma);
				A.set(i + s2 + (j + s2) * size, 2, GKernel[j + s2][i + s2]);
				A.set(i + s2 + (j + s2) * size, 3, Ikern * (xx * xx + yy * yy)
						/ (sigma * sigma * sigma));
			}
		}

		double est_s = error / (double) (size * size - 4);
		Matrix B = A.transpose().times(A).inverse();
		params[0] = Math.sqrt(B.get(0, 0) * est_s);
		params[1] = Math.sqrt(B.get(1, 1) * est_s);
		params[2] = Math.sqrt(B.get(2, 2) * est_s);
		params[3] = Math.sqrt(B.get(3, 3) * est_s);
		return params;
	}

	public static void makeGaussianSpot(double sigma, double I, double bg,
			double x, double y, double[][] imageD, int dimsx, int dimsy) {

		size = (int) (2 * Math.round(sigma * 2)) + 1;
		size = size < sizeFitWindow ? sizeFitWindow : size;
		int s2 = size / 2;

		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);
		double dx = x - xi;
		double dy = y - yi;

		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				if (!((yi + j < 0) || (yi + j >= dimsy) || (xi + i < 0) || (xi
						+ i >= dimsx))) {
					imageD[yi + j][xi + i] = imageD[yi + j][xi + i]
							+ I * Math.exp(-((i - dx) * (i - dx) + (j - dy)
									* (j - dy)) / (2 * sigma * sigma));
				}
			}
		}

	}

	/**
	 * Returns the mean and sample variance of the one-pixel ring just outside the fit window. A
	 * 5-pixel window gives 4*7 = 28 values, each corner counted twice. The ring reaches size/2+1 =
	 * delta pixels from the centre, so the centre must lie at least that far from every edge.
	 */
	public static double[] getLocalBackgroundMUandSTDEV(int xi, int yi,
			double[][] imageZ) {
		// values on the border one pixel outside the fit window
		size = sizeFitWindow;
		double[] a = new double[(size+2)*4]; 
		
		for (int i=0;i<(size+2);i++){
			a[i] = imageZ[yi-size/2-1][xi-size/2-1+i];			// up row
			a[i+size+2] = imageZ[yi+size/2+1][xi-size/2-1+i];   // down row
			a[i+2*(size+2)] = imageZ[yi-size/2-1+i][xi-size/2-1];     // left column
			a[i+3*(size+2)] = imageZ[yi-size/2-1+i][xi+size/2+1];     // right column
		}
		// find mean and variance (Welford algorithm)
		int n = 0;
	    double mean = 0;
	    double M2 = 0;
	    // Single-pass update of the mean and of M2, the running sum of squared deviations; the
	    // variance divides M2 by n-1.
	    for (int i=0; i< a.length;i++) {
	        double x = a[i];
	        n = n + 1;
	        double delta = x - mean;
	        mean = mean + delta / n;
	        M2 = M2 + delta * (x - mean);
	    }
	    double variance = M2 / (n - 1);
	    
	    return new double[] {mean,variance};
		
	}

	/**
	 * Sum of squared residuals between the window centred on (xi, yi) and bg + I*kernel; the
	 * kernel must be size by size, and the window must fit in the image, which callers ensure
	 * through delta.
	 */
	public static double fitGaussian(int xi, int yi, double I, double bg,
			int size, double[][] imageZ, double[][] GKernel) {
		double error = 0;

		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				error = error + Math.pow(imageZ[yi + j - size / 2][xi + i
						- size / 2]
						- bg - I * GKernel[j][i], 2);
			}
		}
		return error;
	}

	/**
	 * Same sum for the float kernels from the lookup tables.
	 */
	public static double fitGaussianFloat(int xi, int yi, double I, double bg,
			int size, double[][] imageZ, float[][] GKernel) {
		double error = 0;

		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				error = error + Math.pow(imageZ[yi + j - size / 2][xi + i
						- size / 2]
						- bg - I * GKernel[j][i], 2);
			}
		}
		return error;
	}

	/**
	 * One centroid step: background-subtracted window pixels are weighted by an edge-corrected
	 * kernel centred at (x, y), giving absolute image coordinates; callers repeat it until the
	 * position settles, and a weighted sum of zero gives a non-finite result.
	 */
	public static double[] getSubresolutionPosition(double x, double y,
			double bg, double sigma, int size, int dimssx, int dimssy,
			double[][] imageZ) {
		double sum_x = 0;
		double sum_y = 0;
		double sum = 0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);

		double[][] tempGaussMask = makeGaussianKernel(sigma, x, y);
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				double temp = (imageZ[yi + j - size / 2][xi + i - size / 2] - bg)
						* tempGaussMask[j][i];
				sum_x = sum_x + ((xi + i - size / 2) * temp);
				sum_y = sum_y + ((yi + j - size / 2) * temp);
				sum = sum + temp;
			}
		}
		sum_x = sum_x / sum;
		sum_y = sum_y / sum;
		double[] xy = new double[] { sum_x, sum_y };
		return xy;
	}

	/**
	 * Same step with the kernel taken from GaussND at sigma index s and the 100-bin offset of (x,
	 * y).
	 */
	public static double[] getSubresolutionPositionLUT(int s, double x, double y,
			double bg, int size, int dimssx, int dimssy, double[][] imageZ) {

		double sum_x = 0;
		double sum_y = 0;
		double sum = 0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);

		int x_id = (int) ((x - xi + 0.5) * Nxy);
		int y_id = (int) ((y - yi + 0.5) * Nxy);
		float[][] tempGaussMask = GaussND[s][y_id][x_id];

		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {

				double temp = (imageZ[yi + j - size / 2][xi + i - size / 2] - bg)
						* tempGaussMask[j][i];
				sum_x = sum_x + ((xi + i - size / 2) * temp);
				sum_y = sum_y + ((yi + j - size / 2) * temp);
				sum = sum + temp;

			}
		}

		sum_x = sum_x / sum;
		sum_y = sum_y / sum;

		double[] xy = new double[] { sum_x, sum_y };
		return xy;
	}

	/**
	 * Same step with the kernel taken from GaussNDSigmaMax at the 400-bin offset, e.g. an offset
	 * of 0.1 pixel gives bin (0.1+0.5)*400 = 240.
	 */
	public static double[] getSubresolutionPositionLUT(double x, double y,
			double bg, int size, int dimssx,
			int dimssy, double[][] imageZ) {

		double sum_x = 0;
		double sum_y = 0;
		double sum = 0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);

		int x_id = (int) ((x - xi + 0.5) * Nxysmax);
		int y_id = (int) ((y - yi + 0.5) * Nxysmax);
		float[][] tempGaussMask = GaussNDSigmaMax[y_id][x_id];

		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				double temp = (imageZ[yi + j - size / 2][xi + i - size / 2] - bg)
						* tempGaussMask[j][i];
				sum_x = sum_x + ((xi + i - size / 2) * temp);
				sum_y = sum_y + ((yi + j - size / 2) * temp);
				sum = sum + temp;
			}
		}
		sum_x = sum_x / sum;
		sum_y = sum_y / sum;

		double[] xy = new double[] { sum_x, sum_y };
		return xy;
	}

	/**
	 * Finds candidate spots: pixels at least delta from the border where the ATrous-filtered image
	 * is nonzero and equals its dilation. For each, local background is subtracted, the centroid
	 * of the positive remainder taken and refined, and the candidate kept unless it lies within 1
	 * pixel of one already kept.
	 */
	public static LinkedList<double[]> getLocalMaximums(double[][] imageZ,
			int dimsx, int dimsy, double w_thresh) {

		LinkedList<double[]> xy = new LinkedList<double[]>();
		double[][] imageF = SM_Tools_Image.ATrousTransform(imageZ, 3, w_thresh);
		double[][] imageD = SM_Tools_Image.dilateImage(imageF, dimsx, dimsy);
		
		for (int j = 1; j < dimsy - 1; j++) {
			for (int i = 1; i < dimsx - 1; i++) {

				// Zero filtered pixels are skipped, so regions removed by the filter give no
				// maxima.
				if ((imageF[j][i] != 0) && (imageD[j][i] != 0)) {
					if ((imageD[j][i] == imageF[j][i])
							&& !((i - delta < 0) || (i + delta >= dimsx)
									|| (j - delta < 0) || (j + delta >= dimsy))) {
						
						// get local background (i.e. average intensity at 		
						// local neigbhourhood of this point)	
						double locbg = SM_Tools_Image.getLocalBackground(i, j, imageZ, sizeFitWindow);
												
				        // find new subpixel position
						double sum_x = 0;
						double sum_y = 0;
						double sum = 0;
						for (int jj = 0; jj < sizeFitWindow; jj++) {
							for (int ii = 0; ii < sizeFitWindow; ii++) {
								
								// Values below background are clipped to 0, so the centroid uses
								// only the part above background.
								double temp = imageZ[j + jj - sizeFitWindow/ 2][i + ii- sizeFitWindow/ 2]- locbg;
								temp = (temp > 0) ? temp : 0;
								sum_x = sum_x + ((i + ii-sizeFitWindow/2)) * temp;
								sum_y = sum_y + ((j + jj-sizeFitWindow/2)) * temp;
								sum = sum + temp;
							}
						}
						
						// A window entirely at or below background has sum 0 and yields no
						// candidate.
						if (sum>0){
							double new_x = sum_x / sum;
							double new_y = sum_y / sum;
							double [] xysub = null;
							
							// get subresolution estimators
							if (isLUTused) {
								int nni = 0;
								// Five refinement steps with the single-sigma table, which run
								// must have filled; a step is skipped while the position is too
								// close to the border, leaving the position unchanged.
								do {
									// The cast truncates, unlike the Math.round inside the
									// refinement, so the border test uses the floor of the
									// position.
									int xi = (int) (new_x);
									int yi = (int) (new_y);
									if (!((xi - delta < 0) || (xi + 1 + delta >= dimsx)
											|| (yi - delta < 0) || (yi + 1 + delta >= dimsy))) {
											xysub = getSubresolutionPositionLUT(new_x,new_y, locbg, sizeFitWindow,dimsx,dimsy, imageZ);
											
											new_x = xysub[0];
											new_y = xysub[1];
									}
								} while (++nni < 5); 
							} else {
								int xi = (int) (new_x);
								int yi = (int) (new_y);
								if (!((xi - delta < 0) || (xi + 1 + delta >= dimsx)
										|| (yi - delta < 0) || (yi + 1 + delta >= dimsy))) {

										// Without tables, one step is made with an exact kernel at
										// the largest grid sigma, s_max.
										xysub = getSubresolutionPosition(new_x,new_y, locbg, s_max,
												sizeFitWindow,dimsx,
												dimsy, imageZ);
										
										new_x = xysub[0];
										new_y = xysub[1];
								}
							}
							
							int xi = (int) (new_x);
							int yi = (int) (new_y);
			
							// The refined position must still leave room for the window plus its
							// margin.
							if (!((xi - delta < 0)   || (xi + 1 + delta >= dimsx)
									   || (yi - delta < 0) || (yi + 1 + delta >= dimsy))) {
								
								// check if some other spot is sufficiently close, if yes then skip this one
								boolean foundCloseOne = false;
								
								ListIterator<double[]> it = xy.listIterator();
	                            while (it.hasNext()) {
	                                double [] xy_old = it.next();
	                                // Squared distance at most 1: a candidate within one pixel of
	                                // an earlier one in row-major scan order is dropped.
	                                if (((xy_old[0]-new_x)*(xy_old[0]-new_x) + (xy_old[1]-new_y)*(xy_old[1]-new_y)) <=1){
	                                	foundCloseOne =true;
	                                	break;
	                                }
	                            }						                                
								
	                            // Element 2 is the height at the integer maximum pixel, not at the
	                            // refined position.
	                            if(!foundCloseOne){
	                            	// subpixel position, intensity above background, local background
	                            	xy.add(new double[] { new_x,new_y, imageZ[j][i] - locbg, locbg} ); 
	                            }
							}
								
						}
					}
				}
			}
		}
		return xy;
	}

	public static double[] gradientDescent(double x, double y,
			double I_init, double sigma_init, double locbg,
			double[][] imageZ) {
		double gamma = 0.0000001;
		int s2 = sizeFitWindow / 2;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);
		double dx = x - xi;
		double dy = y - yi;
		double sigma = sigma_init;
		double I = I_init;
		double sum;
		double sumx;
		double sum0;
		double err = Double.MAX_VALUE;

		int count = 0;
		while (err > 0.0000000001) {
			sum = 0;
			sum0 = 0;
			sumx = 0;
			for (int j = -s2; j <= s2; j++) {
				for (int i = -s2; i <= s2; i++) {
					double exp = Math.exp(-((i - dx) * (i - dx) + (j - dy)
							* (j - dy)) / (2 * sigma * sigma));
					// Indexing yi+j and xi+i with offsets -s2..s2 covers the same pixels as
					// fitGaussian.
					sum += I * exp - (imageZ[yi + j][xi + i] - locbg);
					sum0 += exp;
					sumx += I
							* exp
							* ((i - dx) * (i - dx) + (j - dy) * (j - dy))
							/ (sigma * sigma * sigma);
				}
			}

			double a1 = sum * sum0;
			double a2 = sum * sumx;

			I = I - gamma * a1;
			sigma = sigma - gamma * a2;
			if (count > 100000) {
				sigma = s_max;
				break;
			}

			err = gamma * gamma * (a1 * a1 + a2 * a2);

			count++;
		}
		return new double[] { I, sigma, err };
	}

	public static double[] computeGradient(double x, double y, double I,
			double sigma, double locbg, double[][] imageZ) {
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);
		double dx = x - xi;
		double dy = y - yi;

		double sum;
		double sumx;
		double sum0;

		int s2 = sizeFitWindow / 2;
		sum = 0;
		sum0 = 0;
		sumx = 0;
		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				double exp = Math.exp(-((i - dx) * (i - dx) + (j - dy)
						* (j - dy)) / (2 * sigma * sigma));
				sum += I * exp - (imageZ[yi + j][xi + i] - locbg);
				sum0 += exp;
				sumx += I * exp * ((i - dx) * (i - dx) + (j - dy) * (j - dy))
						/ (sigma * sigma * sigma);
			}
		}

		double a1 = sum * sum0;
		double a2 = sum * sumx;

		return new double[] { a1, a2 };
	}
	
	
	/**
	 * Averages non-overlapping binningSize by binningSize blocks; trailing rows or columns that do
	 * not fill a block are dropped, e.g. 101 columns with binning 2 give 50.
	 */
	public static double[][] getBinnedImage(double[][] imageZ,int dimsx,int dimsy,byte binningSize){
		//binned image coordinates = [0, xsteps-1;0,ysteps-1]
		int xsteps=dimsx / (binningSize);
		int ysteps=dimsy / (binningSize);
		double imageB[][] = new double[ysteps][xsteps];
		for (int j = 0; j < ysteps; j++) {
		for (int i = 0; i < xsteps; i++) {
							int mi = i * (binningSize);
							int mj = j * (binningSize);
		
							for (int jj = 0; jj < binningSize; jj++) {
								for (int ii = 0; ii < binningSize; ii++) {
									imageB[j][i]+= imageZ[mj + jj][mi + ii];
								}
							}
							imageB[j][i] = imageB[j][i]/ (double) (binningSize * binningSize);
							
			}
		 }
		return imageB;
	}
	
	
	public static void setSigmaGauss(float sigma) {
		// Half-width is 3*(floor(sigma)+1), e.g. sigma 1.5 gives 6 and 13 taps; taps are the
		// normal density at integer offsets and are not renormalised afterwards.
		sizeF = 3 * ((int) (sigma) + 1);
		filter = new double[2 * sizeF + 1];
		for (int i = -sizeF; i <= sizeF; i++) {
			filter[sizeF + i] = Math.exp(-Math.pow(i / sigma, 2) / 2) / Math.sqrt(2 * Math.PI) / sigma;
		}
	}

	/**
	 * Separable Gaussian blur with the taps from setSigmaGauss, which must run first: rows are
	 * filtered into imageZ_Gx, then columns into imageZ_G. Interior pixels use direct convolution
	 * and the size pixels at each end use mirrored indices, so each dimension must be at least
	 * 2*size.
	 */
	public static double[][] Gauss(double[][] imageZ) {
		int dimsx = imageZ[0].length;
		int dimsy = imageZ.length;
		double[][] imageZ_Gx = new double[dimsy][dimsx];
		double[][] imageZ_G = new double[dimsy][dimsx];
		int size = (filter.length - 1) / 2;
		for (int j = 0; j < dimsy; j++) {
			for (int i = size; i < dimsx - size; i++) {
				for (int k = -size; k <= size; k++) {
					imageZ_Gx[j][i] += imageZ[j][i + k] * filter[size + k];
				}
			}
			// for i<sizeF
			for (int i = 0; i < size; i++) {
				for (int k = -size; k <= size; k++) {
					// same for both of them
					int tempx = i + dimsx - size + k;
					// Right-end mirror: with width 100, index 100 maps to 99 and 101 to 98,
					// repeating the edge pixel, while the left end uses |i+k|, mapping -1 to 1
					// without repeating it.
					tempx = (tempx >= dimsx) ? dimsx - tempx % dimsx - 1: tempx;
					// mirror symmetry
					imageZ_Gx[j][i] += imageZ[j][Math.abs(i + k)]* filter[size + k];
					// mirror at the right border
					imageZ_Gx[j][i + dimsx - size] += imageZ[j][tempx]* filter[size + k];
				}
			}
		}
		for (int i = 0; i < dimsx; i++) {
			for (int j = size; j < dimsy - size; j++) {
				for (int k = -size; k <= size; k++) {
					imageZ_G[j][i] += imageZ_Gx[j + k][i] * filter[size + k];
				}
			}
			// for j<sizeF
			for (int j = 0; j < size; j++) {
				for (int k = -size; k <= size; k++) {
					int tempy = j + dimsy - size + k;
					tempy = (tempy >= dimsy) ? dimsy - tempy % dimsy - 1: tempy;
					// mirror symmetry
					imageZ_G[j][i] += imageZ_Gx[Math.abs(j + k)][i]*filter[size + k];
					// mirror at the bottom border
					imageZ_G[j + dimsy - size][i] += imageZ_Gx[tempy][i]* filter[size + k];
				}
			}
		}
		return imageZ_G;
	}

	
	/**
	 * Renders the stack trace as text between marker lines for IJ.log; any failure while
	 * formatting returns a fixed string instead.
	 */
	private static String stack2string(Exception e) {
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
