import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.FileSaver;

import imagescience.image.Axes;
import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.Image;
import imagescience.random.GaussianGenerator;
import imagescience.random.UniformGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import ws.smal.sos.tools.SM_Particle;
import ws.smal.sos.tools.SM_Tools_IO;
import ws.smal.sos.tools.SM_Tools_Image;

/**
 * Single Molecule Tracking Algorithm 
 * Based on SMC Filtering with Free-Riding Resampling (restart)
 * Multi-threaded implementation
 */
public class SM_Tracker {

//	----------------- Class Attributes  -----------------
	
	/* Spatial resolution of the data points */
	private static double dx;
	/* Temporal resolution of the data points */
	private static double dt;
	
	/* Dynamics process noise [equivalent to the standard deviation of the Brownian motion] */
	private static double sigma_D;
	/* Expected standard deviation of the likelihood model [equivalent to the Point Spread Function (PSF) std. dev.]*/
	private static double sigma_L;	
	/* Number of particles */
	private static int N = 1000;
	/* Number of tracked spots (initial points) */
	private static int M;
	/* Maximum number of frames to process */
	private static int N_frames = 0;
	/* Number of data points */
	private static int T;
	/* Frame averaging to yield the observation image */
	private static int deltaT = 1;

	/* Matrix of particles (2D array: M X N) */
	private static SM_Particle[][] S;
	/* Current particle location */
	private static SM_Particle[] C;
	
	/* Debug mode */
	private static boolean debug = true;
	
	/**
	 * Fractions of particles re-seeded and killed in every frame, e.g. 0.1 of 1000 gives 100 each.
	 */
	private static float p_birth = 0.1f;
	private static float p_death = 0.1f;

	/* run from ImageJ */
	private static boolean isFromImageJ = false;
	
//	----------------- Main Method -----------------

	/**
	 * Single Molecule Tracking Algorithm 
	 * Run the SMC Algorithm for the set of parameters passed
	 * @param args image file, parameter file, ROI zip file, number of particles, number of frames to process
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		
		if (args.length != 5) {
			System.out.println("ERROR: wrong number of parameters\r\n   Usage: SM_TRacker imagefilename parameterfilename roifile Nparticles Nframesforprocessing");
		} else {
			//		Header
			System.out.println("----------------------------------------------------");
			System.out.println("Single Molecule Tracker (running on " + Runtime.getRuntime().availableProcessors() + " CPUs)");
			System.out.println("----------------------------------------------------");

			/* Number of particles */
			N = Integer.valueOf(args[3]);
			N_frames = Integer.valueOf(args[4]);

			run(args[0], args[1], args[2]);
		}
	}
	
	/**
	 * T is the maximum number of frames and Ns the particle count; both are stored in static
	 * fields and persist into later calls.
	 */
	public static void runFromImageJ(String strImage, String strParameters, String strRoi, int T, int Ns) throws Exception {
		isFromImageJ = true;
		N = Ns;
		N_frames = T;
		
		run(strImage, strParameters, strRoi);
		
	}
	
//	----------------- Run Method -----------------
	/**
	 * Single Molecule Tracking Algorithm 
	 * Run the SMC Algorithm for the set of parameters passed
	 * @param strImage Full path to 16-bit gray-level tiff image 
	 * @param strParameters Full path to parameter file
	 * @param strRoi Full path to Region-of-Interest zip file
	 * @throws Exception 
	 */
	public static void run(String strImage, String strParameters, String strRoi) throws Exception {
		
		/*
		 * Loading parameters
		 */
		
		int srtind = strImage.lastIndexOf(File.separator);
		String    strDestinationFolder = strImage.substring(0, srtind+1);
		
		/*
		 * Parameters file loading: a header line followed by the spatial resolution,
		 * the sampling interval, the dynamics noise and the PSF std. dev.
		 */
		BufferedReader br = null;
		try {
			// Expected layout: one header line, then dx, dt, sigma_D and sigma_L, one value per
			// line in that order.
			br = new BufferedReader(new FileReader(strParameters));
			String  str = br.readLine();				// header line

			str = br.readLine();
			dx = Double.valueOf(str).doubleValue();	// spatial resolution

			str = br.readLine();
			dt = Double.valueOf(str).doubleValue();	// sampling interval

			str = br.readLine();
			sigma_D = Double.valueOf(str).doubleValue();	// dynamics process noise

			str = br.readLine();
			sigma_L = Double.valueOf(str).doubleValue();	// std. dev. of PSF (likelihood model) [pixels]

			if (!isFromImageJ) {
				System.out.println("Parameters: [" + dx + " um, " + dt + " ms " + sigma_D + "  " + sigma_L + " ], N = "+N);
			} else {
				IJ.log("Parameters: [" + dx + " um, " + dt + " ms " + sigma_D + "  " + sigma_L + " ], N = "+N);
			}
		} catch (IOException ioe){
			if (!isFromImageJ) {
				System.out.println("ERROR: unable to read the parameters from " + strParameters);
			} else {
				IJ.error("Unable to read the parameters from " + strParameters);
			}
			return;
		} finally {
			if (br != null) br.close();
		}

		
		/*
		 * Assessing the imageJ
		 */
	
		ImagePlus  imp = IJ.openImage (strImage);	
		Image inimg = Image.wrap(imp);
		Dimensions dims = inimg.dimensions();
	
		// Holds the time-averaged likelihood image of every frame, with the same dimensions as the
		// input.
		Image outimg = Image.create(dims, "imagescience.image.FloatImage");
	
		Coordinates cin = new Coordinates(); // input coordinates
		Coordinates cout = new Coordinates(); // output coordinates	
		// Setting the axes makes each get/set transfer a whole block at the given coordinate
		// rather than a single value.
		inimg.axes(Axes.X | Axes.Y | Axes.T);
		outimg.axes(Axes.X | Axes.Y);

		int dimsx = dims.x;
		int dimsy = dims.y;
		int dimst = dims.t;

		// debug mode image
		Image debugimage = null;
		byte[][] imageD = null;
		if (debug) {
			debugimage = Image.create(dims, "imagescience.image.ByteImage");
			debugimage.axes(Axes.X | Axes.Y);
		}	

		// putative time point
		double[][][] imageZ= new double[deltaT][dimsy][dimsx];
		// likelihood image
		double[][] imageL= new double[dimsy][dimsx];			
	
			
		/*
		 * ROI file loading
		 */
		Roi[] rois = SM_Tools_IO.openZipRoi(strRoi);
		if (!isFromImageJ) {
			System.out.println("number of frames: \t" + dimst);
			System.out.println("number of ROIs: \t" + rois.length);
		} else {
			IJ.log("number of frames: \t" + dimst);
			IJ.log("number of ROIs: \t" + rois.length);
		}
		// ROI initial positions
		ArrayList<int[]> xy_init = new ArrayList<int[]>();
			
		//check if the ROIs can be read as points using the ImageJ ROIs
		for (int i=0; i<rois.length; ++i){
			// Only point ROIs are used, taking the first vertex as position; other ROI types are
			// skipped and are not counted in M.
			if ( rois[i].getType() == Roi.POINT ){
				int x = rois[i].getPolygon().xpoints[0];
				int y = rois[i].getPolygon().ypoints[0];
				xy_init.add(new int[] {x, y});				
			}
		}

		/*
		 * Parametrization
		 */
		// Number of tracked spots
		M = xy_init.size();

		// Processing stops at whichever is smaller: the stack length or the requested frame count.
		T = Math.min(dimst, N_frames);
									
		long time_0, time_loop;
		time_0 = System.currentTimeMillis(); // computing execution time
		// Stored negated so that time_0 + currentTimeMillis() gives the elapsed time in ms.
		time_0 *= -1;		

		if (!isFromImageJ) {
			System.out.println("----------------------------------------------------");
			System.out.print("... likelihood computation ...");
		} else {
			IJ.log("----------------------------------------------------");
			IJ.log("... likelihood computation ...");
		}
		
		float[] background = new float[T];
		
		float[] initialSpotIntensity = new float[M];			
			
		for (int t=0; t<T; t++) { 	

			cout.t = t;
			// Centres the averaging window on t; e.g. deltaT=5 gives start t-2, moved to 0 at t=0
			// and to T-5 at t=T-1.
			cin.t = t-deltaT/2;
			while (cin.t<0) cin.t++;
			while (cin.t + deltaT>T) cin.t--;	// ensures (cin.t + deltaT) is in frame range				
				
			// simple moving average of deltaT frames					
			inimg.get(cin, imageZ); 				
			// Computing the likelihood image using the SMA
			imageL = SM_Tools_Image.getTimeAverage(imageZ, dimsx, dimsy, deltaT);					

			outimg.set(cout, imageL);					

			// the background is the image average
			background[t] = SM_Tools_Image.getImageAverage(imageL, dimsx, dimsy);
					
			// search the locations of initial points

			for (int m=0; m<M; m++) {
				int x = xy_init.get(m)[0];
				int y = xy_init.get(m)[1];
						
				// get the maximum value within 3x3 kernel
				float max_mask = 0.0f;
				// The 3x3 neighbourhood requires every initial point to lie at least one pixel
				// inside the image border; imageL is indexed [y][x].
				for (int ii=-1;ii<=1; ii++) for (int jj=-1;jj<=1; jj++) {
					if (imageL[y+jj][x+ii]>max_mask) max_mask = (float)imageL[y+jj][x+ii];
						}
						
				// Initial intensity is the largest local maximum above the frame mean over all
				// frames; it stays 0 if never above background.
				if (initialSpotIntensity[m]<(max_mask-background[t])) {
					initialSpotIntensity[m] = (max_mask-background[t]);
				}
			} 			
		}
			
		if (!isFromImageJ) {
			System.out.println(" done");
			System.out.println("----------------------------------------------------");
		} else {
			IJ.log(" done");
			IJ.log("----------------------------------------------------");
		}			

		/*
		 * initialization of the filtering algorithm
		 */

		C = new SM_Particle[M];
		SM_Particle[][] C_all = new SM_Particle[T][M];

		// Set the current point to the given coordinates
		for (int m=0; m<M; m++) {
			C[m] = new SM_Particle(xy_init.get(m)[0], xy_init.get(m)[1], m, true);
					
			C[m].s = (float)sigma_D;
			C[m].I = initialSpotIntensity[m];
					
			if (!isFromImageJ) {
				System.out.println("initial points: (" + C[m].x+",\t"+C[m].y+ ")\t" + "intensity: " + IJ.d2s(C[m].I,2));
			} else {
				IJ.log("initial points: (" + C[m].x+",\t"+C[m].y+ ")\t" + "intensity: " + IJ.d2s(C[m].I,2));
			}
					
		} 	
					
		S = new SM_Particle[M][N];

		GaussianGenerator GG = new GaussianGenerator(0,sigma_D);
				
		// Intensity prior is uniform from 3*sigma_L up to 255 minus the first frame background.
		UniformGenerator UG_I = new UniformGenerator(sigma_L*3,255.0f - background[0]);
						
		// Initialize the sample set by drawing N samples from p(x_0) [equally weighted]
		for (int m=0; m<M; m++) {
			for(int i=0; i<N; i++){
					
				double x = C[m].x + GG.next();
				double y = C[m].y + GG.next();
					
				S[m][i] = new SM_Particle((float)x, (float)y, C[m].c, C[m].e);
					// Initial particles get at least 50; re-seeded particles below are not
					// clamped.
					S[m][i].I = (float)Math.max(UG_I.next(),50.0);
					S[m][i].q = 1.0/N;
			}
		}
			
		for (int m=0; m<M; m++) {
			// Half of each set starts as non-existent, giving an initial existence probability of
			// 0.5.
			for(int i=0; i<N/2; i++){
				S[m][i].e = false;
			}
		}
			
		C_all[0] = C;
			
		if (!isFromImageJ) {
			System.out.println("----------------------------------------------------");
			System.out.println("... initialization is finished in " + (time_0+System.currentTimeMillis()) + " ms");
			System.out.println("----------------------------------------------------");
			System.out.print("|");
		} else {
			IJ.log("----------------------------------------------------");
			IJ.log("... initialization is finished in " + (time_0+System.currentTimeMillis()) + " ms");
			IJ.log("----------------------------------------------------");
		}
		
		int numOfThreads = 4;
		// Thread i handles particles i*range up to (i+1)*range, the last thread up to N; with N=1000
		// that is four blocks of 250, with N=1002 the last block holds 252.
		int range = N/numOfThreads;
		
		Thread[] threads = new Thread[numOfThreads];
		
		SM_DynamicsModel_mth.setParameters(sigma_D);
		SM_LikelihoodModel_mth.setParameters(sigma_L);
		
		/* 
		 * Particle Filtering
		 */
					
		time_loop = System.currentTimeMillis();

		for (int t=0; t<T; t++) {			
						
			cout.t = t;					
			outimg.get(cout, imageL);
					
			// while computing assign q field
			// Calculate the importance weights according to the likelihood model
			SM_LikelihoodModel_mth.setMeasurements(imageL, background[t]);
					
			for (int m=0; m<M; m++) {
				for (int i = 0; i < numOfThreads; i++) {
					threads[i] = new SM_LikelihoodModel_mth(i*range, (i == numOfThreads-1) ? N : (i + 1)*range, S[m]);
					threads[i].start();
				}
				// All weights must be computed before resampling reads them.
				for (int i = 0; i < threads.length; i++) {
					try {threads[i].join();} catch (InterruptedException e) {}
				}
			}

			// Resample
			for (int m=0; m<M; m++) {
				S[m] = SM_Resampler_mth.resample(S[m], N);
			}

			// update the debug image
			SM_Tools_IO.plotParticles(S, M, N, debugimage, dimsx, dimsy, cout);

			// Compute mean sample position and spread of the resampled set
			SM_Particle[] C_mmse = new SM_Particle[M];

			for (int m=0; m<M; m++) {
				C_mmse[m] = new SM_Particle();

				int alive = 0;
				float mean_x = 0;
				float var_x = 0;
				float mean_y = 0;
				float var_y = 0;

				// Running mean and variance update; var_x and var_y accumulate sums of squared
				// deviations over the N particles.
				for (int i=0; i<N; i++) {

					double delta_x = S[m][i].x - mean_x;
					mean_x += delta_x/(i+1);
					var_x += delta_x*(S[m][i].x - mean_x);

					double delta_y = (S[m][i].y) - mean_y;
					mean_y += delta_y/(i+1);
					var_y += delta_y*(S[m][i].y - mean_y);

					if (S[m][i].e) {
						C_mmse[m].I += S[m][i].I;
						alive++;
					}
				} 
				C_mmse[m].x = mean_x;
				C_mmse[m].y = mean_y;
				// Mean intensity over existing particles only, 0 when none exist.
				C_mmse[m].I = (alive!=0) ? (C_mmse[m].I/alive) : 0;
				C_mmse[m].c = m;
				// Spread is the root of the mean of the x and y variances, e.g. sums of 2000 and
				// 2000 with N=1000 give sqrt(2.0).
				C_mmse[m].s = (float)Math.sqrt((var_x + var_y)/(2*N));
				// The spot counts as present only when more than 60% of particles exist, e.g. 601
				// of 1000.
				C_mmse[m].e = ((1.0*alive)/N)>0.6;					
			}
			// At t=0 this replaces the initial points stored in C_all[0].
			C_all[t] = C_mmse;
						
			// Propagate particles using Dynamics Model
			for (int m=0; m<M; m++) {
				for (int i = 0; i < numOfThreads; i++) {
					threads[i] = new SM_DynamicsModel_mth(i*range, (i == numOfThreads-1) ? N : (i + 1)*range, S[m], C[m]);
					threads[i].start();
				}
				for (int i = 0; i < threads.length; i++) {
					try {threads[i].join();} catch (InterruptedException e) {}
				}
			}
						
			// Implement free-riding resampling (restart)
						
			// re-seed particles at the initial location [probability of existence]
			int N_birth = (int)(p_birth*N);
			// Indices are drawn with replacement, so one slot can be re-seeded twice and fewer
			// than N_birth distinct particles may be replaced.
			for (int m=0; m<M; m++) {
				for(int i=0; i<N_birth; i++){
					int index = (int)(Math.random()*N);
					S[m][index] = new SM_Particle(xy_init.get(m)[0], xy_init.get(m)[1],m,true);
					S[m][index].I = (float)UG_I.next();
					S[m][index].q = 1.0/N;
				}
			}
						
			int N_death = (int)(p_death*N);
			// Runs after re-seeding, so a particle just re-seeded can be marked non-existent
			// again.
			for (int m=0; m<M; m++) {
				for(int i=0; i<N_death; i++){
					int index = (int)(Math.random()*N);
					S[m][index].e = false;
				}
			}
						
			if (!isFromImageJ) {
				System.out.print(".");
				if((t+1)%50== 0) System.out.print("| "+(t+1)+"\r\n|");
			} else {
				if((t+1)%50== 0) IJ.log("processed frames " + (t+1));
			}
		}
					
		// Integer division by T gives the per-frame average in whole ms.
		time_loop = System.currentTimeMillis() - time_loop;
		if (!isFromImageJ) {
			System.out.println("\r\n----------------------------------------------------");
			System.out.println("... average execution time (per frame): " + (time_loop/T) +" ms.");
		} else {
			IJ.log("\r\n----------------------------------------------------");
			IJ.log("... average execution time (per frame): " + (time_loop/T) +" ms.");
		}
					
		/*
		 * Saving estimates to a txt file
		 */
		String strTracks = strRoi.substring(0, strRoi.length()-4) + ".txt";
		// Output names drop the last four characters of the ROI path, e.g. cells.zip gives
		// cells.txt and cells.likelihood.tif.
		boolean bEnd = SM_Tools_IO.saveEstimatesToTXTFile(strTracks,C_all);				

		if (bEnd) {
			if (!isFromImageJ) {
				System.out.println("----------------------------------------------------");
				System.out.println("... tracking for " + T + " frames is finished in " + IJ.d2s(((time_0+System.currentTimeMillis())/1000.0),1) +" s");
				System.out.println("----------------------------------------------------");
			} else {
				IJ.log("----------------------------------------------------");
				IJ.log("... tracking for " + T + " frames is finished in " + IJ.d2s(((time_0+System.currentTimeMillis())/1000.0),1) +" s");
				IJ.log("----------------------------------------------------");
			}
		}
					
		/*
		 * Create image with results overlay
		 */
		if (!isFromImageJ) {
			System.out.print("... overlaying the markers ...");
		} else {
			IJ.log("... overlaying the markers ...");
		}
					
		// Reads back the track file just written, so saving must come first.
		SM_Tools_IO.overlayTracks(strTracks,T,imp);				
							
		new FileSaver(outimg.imageplus()).saveAsTiffStack(strRoi.substring(0, strRoi.length()-4) + ".likelihood.tif");
		new FileSaver(imp).saveAsTiffStack(strRoi.substring(0, strRoi.length()-4) + ".tif");

		// save debug output
		if (debug) new FileSaver(debugimage.imageplus()).saveAsTiffStack(strRoi.substring(0, strRoi.length()-4) + ".debug.tif");
		IJ.saveAs(imp,"Tiff", strRoi.substring(0, strRoi.length()-4) + ".tif");

		if (!isFromImageJ) {
			System.out.println(" done");
			System.out.println("----------------------------------------------------");
		} else {
			IJ.log(" done");
			IJ.log("----------------------------------------------------");
		}
	}
}
