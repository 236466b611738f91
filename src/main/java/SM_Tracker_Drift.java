import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import ws.smal.sos.tools.SM_Particle;
import ws.smal.sos.tools.SM_Tools_IO;

/**
 * Central class - implements the tracking algorithm
 */
public class SM_Tracker_Drift {
	
	private static double dx; // pixel size, px (scale)
	private static double dt; // exposure time, msec
	private static double sigma_D; // sigma, pixels
	private static double sigma_L; // estimated localization precision (for scale=1.0)
	private static double stdev_scale; // scale factor, related to localization precision

	private static int N_frames = 0; // number of frames which were detected
	private static int deltaT = 2; // minimal track length (in frames)
	private static int gapT;
	private static boolean debug = true; // show debug messages
	private static boolean isFromImageJ = false; // true => we run ImageJ
	private static double r_D2; // square of search radius (theoretical sigma) [for temporal images!]
	private static double r_D2_tr; // square of tracking radius (theoritical sigma) [for final processing]
	
	private static double I_min; // minimal inetnsity threshold
	private static double I_max; // maximum inetnsity threshold
	private static double s_min; // minimal size threshold
	private static double s_max; // maximum size threshold
	public static boolean isRunAsBatch = false;
	private static MTrackJ_ mtj = null;

	/**
	 * Central procedure
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		// Exactly five arguments are required; the tracker runs as batch on the folder of args[0],
		// whose parameters.txt it reads.
		if(args.length != 5) {
			System.out.println("ERROR: wrong number of parameters\r\n   Usage: SM_TRacker imagefilename parameterfilename roifile Nparticles Nframesforprocessing");
		} else {

			/* Print header */
			System.out.println("----------------------------------------------------");
			System.out.println("Single Molecule Tracker (running on " + Runtime.getRuntime().availableProcessors() +" CPUs)");
			System.out.println("----------------------------------------------------");
			
			/* Read parameters from command line */
			N_frames = Integer.valueOf(args[4]);

			/* Run tracker as batch on the folder of the image */
			isRunAsBatch = true;
			run(args[0].substring(0, args[0].lastIndexOf(File.separator) + 1), args[1]);
		}
	} // main()
	
	/**
	 * Talks to ImageJ plugin, input: parameters are from file
	 * @param dirName - name of directory which contains particle detections
	 * @param strParameters - parameters, not used
	 * @throws Exception
	 */
	public static void runFromImageJ(String dirName, String strParameters) throws Exception {
		
		/* Flag */
		isFromImageJ = true;
		isRunAsBatch = false;
		
		/* Run tracker */
		run(dirName, strParameters);
		
	} // runFromImageJ()
	
	/**
	 * Talks to ImageJ plugin, input: parameters are from file, run program as batch
	 * @param dirName - name of directory which contains particle detections
	 * @param strParameters - parameters, not used
	 * @throws Exception
	 */
	public static void runFromImageJasBatch(String dirName, String strParameters) throws Exception {
		isFromImageJ = true;
		isRunAsBatch = true;
		run(dirName, strParameters);
	}

	
	/**
	 * Method that does actual work
	 * @param dirName - name of directory which contains particle detections
	 * @param strParameters - parameters, not used
	 * @throws Exception
	 */
	public static void run(String dirName, String strParameters) throws Exception {
		
		String filename = dirName + "detections.mask-control.txt";
		double[] params = SM_Tools_IO.readParametersFromFile(dirName);
		
		sigma_D = params[2]; // sigma, pixels
		
		I_min = params[4]; // min intensity
		I_max = params[5]; // max intensity
		s_min = params[6]; // min size
		s_max = params[7]; // max size
		
		N_frames = (int) params[8]; // N_frames - short or long sequence
		if (N_frames == 0) N_frames = SM_Tools_IO.readNumberOfFrames(filename);
		gapT = (int) params[15]; // how many images you can skip over (gapT)
		deltaT = (int) params[14]; // choose the sequence length (MaximalLifetime)
		
		stdev_scale = params[3]; // stdev scale
		// gapT is forced to 0 after reading, so linking below only joins a track whose head sits
		// in the frame right after the other track's tail (tt == t + 1).
		gapT = 0;
		

		/* Print parameters */
		if(!isFromImageJ) {
			System.out.println(" ");
		} else if(isFromImageJ && !isRunAsBatch) { // print things to the log window of ImageJ
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			IJ.log(" ... tracking started on " + sdf.format(cal.getTime()));
		}
		
		/* Initialize */
		r_D2 = 9 * sigma_D * sigma_D; // search radius (theoretical sigma)
		r_D2_tr = r_D2 * stdev_scale * stdev_scale; // search radius (theoretical sigma multiplied on stdev scale)
		
		/** Get current working image to add tracks (later!) */
		int winid = 0;
		ImagePlus imp = null;
		// Batch runs never touch the current image. Otherwise an image window must be open, since
		// getCurrentImage returns null when none is.
		if(!isRunAsBatch) {
			imp = WindowManager.getCurrentImage();
			winid = imp.getID();
		}
		
		/************************************************************************************/
		/************************************ READ FILE *************************************/
		/************************************************************************************/
		long time_0 = -System.currentTimeMillis();

		// One candidate list per frame; N_frames (params[8], or from the detections when 0) fixes
		// every frame index used below.
		ArrayList<SM_Particle>[] Sm = new ArrayList[N_frames];
		ArrayList<ArrayList<int[]>> tracks = new ArrayList<ArrayList<int[]>>();
		for(int i = 0; i < Sm.length; i++) Sm[i] = new ArrayList<SM_Particle>(); // each frame is represented by a list of candidates

		try {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			String str;

			str = br.readLine ();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");

				float x = Float.valueOf(items.nextToken()).floatValue();
				float y = Float.valueOf(items.nextToken()).floatValue();
				// The frame is rounded from a decimal value and used directly as an index into Sm.
				int t = (int) Math.round(Double.valueOf(items.nextToken()).doubleValue());
				float I = Float.valueOf(items.nextToken()).floatValue();
				float s = Float.valueOf(items.nextToken()).floatValue();
				float err = Float.valueOf(items.nextToken()).floatValue();
				
				// The loop stops at the first line with t >= N_frames, so the file is expected in
				// frame order; later lines are never read.
				if(t >= N_frames) { // only N_frames - read for tracking!
					break;
				}

				/* Filter */
				if( I >= I_min &&
					s >= s_min &&
					s <= s_max ) {
					/* Add object to the list ... */
					Sm[t].add( new SM_Particle(x, y, -1, I, s, err) );
				}
				str = br.readLine ();
			}

			br.close ();
		}
		catch (IOException e) {
			IJ.error("Unable to read " + filename);
			return;
		}

		/************************************************************************************/
		/*********************** LOOK for closest particles ... ****************************/
		/************************************************************************************/
		for(int t = 1; t < N_frames; t++) {
			// Each particle points, through c, to its nearest predecessor in frame t-1 inside the
			// search radius. Several particles may point to the same predecessor, and the backward
			// read below decides which one keeps it.
			for(int i = 0; i < Sm[t].size(); i++) {
				float x = Sm[t].get(i).x;
				float y = Sm[t].get(i).y;

				double min_d = Double.MAX_VALUE;
				int min_j = -1;
				for(int j = 0; j < Sm[t-1].size(); j++) {
					float xi = Sm[t-1].get(j).x;
					float yi = Sm[t-1].get(j).y;

					double d = (x - xi) * (x - xi) + (y - yi) * (y - yi);
					// The comparison is strict, so a distance equal to r_D2 is rejected and a tie
					// keeps the lower j.
					if(d < r_D2 && d < min_d) {
						min_d = d;
						min_j = j;
					}
				}

				/* assign proper index to the object c ... */
				if(min_j != -1) {
					Sm[t].get(i).c = min_j;
				}
			}
		}

		/************************************************************************************/
		/*************************** READ TRAJECTORIES from MATRIX **************************/
		/************************************************************************************/
		for(int t = N_frames-1; t > 0; t--) {
		 	for(int i = 0; i < Sm[t].size(); i++) {
		 		int id = Sm[t].get(i).c;

		 		if(id != -1 && !Sm[t].get(i).e) { // not connected yet and exist
		 			ArrayList<int[]> one_track = new ArrayList<int[]>();

		 			Sm[t].get(i).e = true;
		 			one_track.add(new int[]{t, i});
		 			for(int tt = t-1; tt >= 0; tt--) {
		 				// The first track to reach a particle claims it. A later chain meeting an
		 				// already claimed predecessor stops there, so overlapping tracks are cut
		 				// rather than shared.
		 				if(Sm[tt].get(id).e) break; // problem, two tracks overlap, exit

		 				Sm[tt].get(id).e = true;
		 				// Points are prepended, so each track is ordered by increasing frame.
		 				// Linking relies on get(0) being the head and the last entry being the
		 				// tail.
		 				one_track.add(0, new int[]{tt, id});
		 				id = Sm[tt].get(id).c;

		 				// The point whose c is -1 is still added before stopping; it is the
		 				// track's first point.
		 				if(id == -1) break;
		 			}

		 			/* If track is longer that deltaT, we add it to collection! */
		 			if(one_track.size() > deltaT) {
		 				tracks.add(one_track);
		 			}
		 		}
		 	}
		}

		/************************************************************************************/
		/************************* LINK TRAJECTOES BT SPASES ********************************/
		/************************************************************************************/

		ArrayList<ArrayList<int[]>> tracks_new = new ArrayList<ArrayList<int[]>>();

		while(tracks.size() > 0) {
			int first = 0; 
			// Tracks were added in order of decreasing end frame, so the last one ends earliest
			// and later candidates sit at lower indices.
			int last = tracks.size()-1; // we try to look closely to the last segments
			ArrayList<int[]> one_track = tracks.get(last);
			ArrayList<int[]> one_track_new = new ArrayList<int[]>();
			for(int ii = 0; ii < one_track.size(); ii++) {
				one_track_new.add( one_track.get(ii) );
			}

			int last_point = one_track.size()-1; // we look at the last point of the track
			int t = one_track.get(last_point)[0];
			int c = one_track.get(last_point)[1];
			double x_tail = Sm[t].get(c).x;
			double y_tail = Sm[t].get(c).y;

			tracks.remove(last);

			// Walking down from last-1 and removing at index leaves the lower indices valid for
			// the rest of the loop.
			for(int index = last-1; index >= first; index--) { // looking backwards
				ArrayList<int[]> one_track_temp = tracks.get(index);

				int tt = one_track_temp.get(0)[0]; // find first element
				int ct = one_track_temp.get(0)[1];
				double x_head = Sm[tt].get(ct).x;
				double y_head = Sm[tt].get(ct).y;

				double d = (x_tail - x_head) * (x_tail - x_head) + (y_tail - y_head) * (y_tail - y_head);

				if (t < tt && tt - t <= gapT+1 && d < r_D2_tr) { // connect two tracks
					for(int ii = 0; ii < one_track_temp.size(); ii++) {
						one_track_new.add( one_track_temp.get(ii) );
					}
					// now update
					last_point = one_track_temp.size()-1;
					// After a join the tail moves to the appended track's end, so further tracks
					// can chain onto it in the same pass.
					t = one_track_temp.get(last_point)[0];
					c = one_track_temp.get(last_point)[1];
					x_tail = Sm[t].get(c).x;
					y_tail = Sm[t].get(c).y;

					tracks.remove(index);
				}
			}

			tracks_new.add(one_track_new);
		}

		/* Keep only the tracks that span all frames! */
		tracks = tracks_new;
		for (int i = tracks.size()-1; i >= 0; i--) {
 			ArrayList<int[]> t = tracks.get(i);
 			if (t.size() != N_frames) {
 				tracks.remove(i);
 			}
 		}
		// Without a track in every frame there is no drift to measure.
		if (tracks.size() == 0) {
			IJ.error("No track spans all " + N_frames + " frames: the drift cannot be measured");
			return;
		}

 		/* Calculate drift displacement */
 		double[][] xy_drift = new double[N_frames][2]; // x, y
 		for (int tt = 0; tt < N_frames; tt++) {
 			for (int i = 0; i < tracks.size(); i++) {
 				int t = tracks.get(i).get(tt)[0];
				int c = tracks.get(i).get(tt)[1];
 				xy_drift[tt][0] += Sm[t].get(c).x;
 				xy_drift[tt][1] += Sm[t].get(c).y; 
 			}

 			// Mean over the full-length tracks, of which there is at least one here.
 			xy_drift[tt][0] /= tracks.size();
 			xy_drift[tt][1] /= tracks.size();
 		}

 		/* Calculate relative displacement (with frame 0 as reference) */
 		for (int i = 1; i < N_frames; i++) {
 			// Drift is mean(frame 0) minus mean(frame i), the shift that moves frame i back onto
 			// frame 0. For example, mean x of 10.0 in frame 0 and 10.4 in frame 5 gives -0.4. The
 			// loop starts at 1 so that xy_drift[0] still holds the frame-0 mean here; it is zeroed
 			// only afterwards.
 			xy_drift[i][0] = xy_drift[0][0] - xy_drift[i][0];
 			xy_drift[i][1] = xy_drift[0][1] - xy_drift[i][1];
 		}
 		xy_drift[0][0] = 0; xy_drift[0][1] = 0; // displacement in frame 0 is zero


		/************************************************************************************/
		/************************** WRITING OUT DRIFT PER FRAME *****************************/
		/************************************************************************************/
		String driftname = dirName + "driftdisplacements.mask-control.txt";
		BufferedWriter writer2 = null;
		
		try {
			writer2 = new BufferedWriter(new FileWriter(driftname));

			for(int i = 0; i < xy_drift.length; i++) {
				// One line per frame, frame 0 first, with 8 decimals.
				writer2.write( "" + IJ.d2s(xy_drift[i][0], 8) + "\t" + IJ.d2s(xy_drift[i][1], 8) );
				writer2.newLine();
			}

			writer2.close();
		}
		catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
		}

		/************************************************************************************/
		/************************ WRITING OUT TO "tracks.txt" file **************************/
		/************************************************************************************/
		int N_tracks = tracks.size();
		// tracks max length = N_frames
		// total number of particles = Sm[t].size()

		String txtname = dirName + "tracks.mask-control.txt";
		String txtname1 = dirName + "tracks.mask-control.filtered.txt";

		BufferedWriter writer = null;
		BufferedWriter writer1 = null;
		
		try {
			writer = new BufferedWriter(new FileWriter(txtname));
			writer1 = new BufferedWriter(new FileWriter(txtname1));

			for(int i = 0; i < N_tracks; i++) {
				boolean[] mat = new boolean[N_frames]; // detection of each particle in the track at each frame
				int[] mat_id = new int[N_frames]; // id of each particle in the track at each frame
				
				// Frames without a detection repeat the track's first position, flagged 0 in the
				// fourth column.
				double x_fake = Sm[ tracks.get(i).get(0)[0] ].get(tracks.get(i).get(0)[1]).x;
				double y_fake = Sm[ tracks.get(i).get(0)[0] ].get(tracks.get(i).get(0)[1]).y;
				
				for(int j = 0; j < tracks.get(i).size(); j++) {
					int tt  = tracks.get(i).get(j)[0]; // frame
					mat[tt] = true;
					mat_id[tt] = tracks.get(i).get(j)[1]; // index within the frame
				}				

				// prev_id starts at 0, so frame 0 gets -1, and -1 marks any point without a
				// detection in the frame before.
				int prev_id = 0;
				double prevFrameDisp = -1;
				double x_prev = x_fake, y_prev = y_fake;

				for(int j = 0; j < N_frames; j++) { // writing out the particle track
					if(mat[j]) {
						double x = Sm[j].get(mat_id[j]).x;
						double y = Sm[j].get(mat_id[j]).y;

						if (j - prev_id == 1) { // only if the particle detected in the previous frame too!!!!
							prevFrameDisp = Math.sqrt((x - x_prev) * (x - x_prev) + (y - y_prev) * (y - y_prev));
						} else {
							prevFrameDisp = -1;
						}

						prev_id = j;
						x_prev = x;
						y_prev = y;
						
						/* MDF */
						writer.write( IJ.d2s(x, 2) + "\t" + IJ.d2s(y, 2) 
							+ "\t" + i + "\t" + "1\t" 
							+ IJ.d2s(Sm[j].get(mat_id[j]).I, 2) + "\t" +  IJ.d2s(Sm[j].get(mat_id[j]).s, 2)
							+ "\t" + 0);
						writer.newLine();

						/* TXT */
						writer1.write( IJ.d2s(j, 2) + "\t" + IJ.d2s(x, 2) + "\t" + IJ.d2s(y, 2) 
							+ "\t" + i + "\t"
							+ IJ.d2s(prevFrameDisp, 2) + "\t"
							+ IJ.d2s(Sm[j].get(mat_id[j]).I, 2) + "\t" 
							+ IJ.d2s(Sm[j].get(mat_id[j]).s, 2) + "\t"
							+ IJ.d2s(Sm[j].get(mat_id[j]).error, 2) );
						writer1.newLine();
					} else { // all fake values ...
						
						/* MDF */
						writer.write( IJ.d2s(x_fake, 2) + "\t" + IJ.d2s(y_fake, 2) 
							+ "\t" + i + "\t" + "0\t" 
							+ IJ.d2s(0.0, 2) + "\t" +  IJ.d2s(0.0, 2)
							+ "\t" + 0);
						writer.newLine();
					}
				}

			}

			writer1.flush();
			writer.flush();
			
			writer1.close();
			writer.close();
		}
		catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
		}	
		
		/************************************************************************************/
		/******************************* PRINTING TRACS *************************************/
		/************************************************************************************/
		String mdfname = dirName + "tracks.mask-control.mdf";
		
		/* MDF */
		try {
			// writer was closed above and is reopened here for the MDF file; the header, the
			// tracks and the end line below all go through it in this order.
			writer = new BufferedWriter(new FileWriter(mdfname));

			writer.write("MTrackJ 1.4.1 Data File");
			writer.newLine();
			writer.write("Displaying true true true 1 1 0 0 100 24 0 0 0 1 1 14 0 true true true false");
			writer.newLine();
			writer.write("Assembly 1 FF0000");
			writer.newLine();
			writer.write("Cluster 1 FFFF00");
			writer.newLine();
		}
		catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
			return;
		}

		/* MDF: tracks*/
		try {

			for(int i = 0; i < tracks.size(); i++){
				/* Set new track */
				writer.write( "Track " + (i + 1) + " " + "00ff00");
				writer.newLine();
				
				/* Add points */
				for(int j = 0; j < tracks.get(i).size(); j++) {
					int t = tracks.get(i).get(j)[0]; 
					int id = tracks.get(i).get(j)[1];
					double x = Sm[t].get(id).x;
					double y = Sm[t].get(id).y;
									
					writer.write("Point " + (j + 1) + " " + 
							IJ.d2s(x, 2) + " " + IJ.d2s(y, 2) + " " + "1.0" + " " + 
							 (t + 1) + " " + "1.0");
					writer.newLine();
				}
			}		
		}
		catch (IOException ex) {
			IJ.error("Unable to save tracks");
		}
		
		/* MDF */
		try {
			writer.write("End of MTrackJ Data File");
			writer.newLine();

			writer.close();
		}
		catch (IOException e) {
			IJ.error("Unable to save particle positions (2)");
		}
		

		/************************************************************************************/
		/***********************************  DISPLAY DATA **********************************/
		/************************************************************************************/

		/* Set prefs */
		boolean mtj_savechanges = Prefs.get("mtj.savechanges", false);
		boolean mtj_showonlytrackscurrentchannel = Prefs.get("mtj.showonlytrackscurrentchannel", true);
		boolean mtj_showonlypointscurrenttime = Prefs.get("mtj.showonlypointscurrenttime", true);
		boolean mtj_showonlytrackscurrenttime = Prefs.get("mtj.showonlytrackscurrenttime", true);
		
		boolean mtj_confirmquit = Prefs.get("mtj.confirmquit", false);
		boolean mtj_showactivetrack = Prefs.get("mtj.showactivetrack", true);
		boolean mtj_showfinishedtracks = Prefs.get("mtj.showfinishedtracks", true);
		boolean mtj_usedispmdf = Prefs.get("mtj.usedispmdf", false);
		
		int mtj_trackwidth = (int) Prefs.get("mtj.trackwidth", 1);
		int mtj_coloring = (int) Prefs.get("mtj.coloring", 1);
		int mtj_fontsize = (int) Prefs.get("mtj.fontsize", 0);
		int mtj_pointsize = (int) Prefs.get("mtj.pointsize", 24);
		int mtj_pointshape = (int) Prefs.get("mtj.pointshape", 0);
		int mtj_pointstyle = (int) Prefs.get("mtj.pointstyle", 0);

		Prefs.set("mtj.savechanges", false);
		Prefs.set("mtj.showonlytrackscurrentchannel", true);
		Prefs.set("mtj.showonlypointscurrenttime", true);
		Prefs.set("mtj.showonlytrackscurrenttime", true);
		
		Prefs.set("mtj.confirmquit", false);
		Prefs.set("mtj.showactivetrack", true);
		Prefs.set("mtj.showfinishedtracks", true);
		// This is the only setting forced to a value other than its saved default.
		Prefs.set("mtj.usedispmdf", true);
		
		Prefs.set("mtj.trackwidth", 1);
		Prefs.set("mtj.coloring", 1);
		Prefs.set("mtj.fontsize", 14);
		Prefs.set("mtj.pointsize", 24);
		Prefs.set("mtj.pointshape", 0);
		Prefs.set("mtj.pointstyle", 0);

		if (tracks.size() != 0) {
			if(!isRunAsBatch) {
				IJ.log(" ... found " + tracks.size() + " tracks ... done in " + (time_0 + System.currentTimeMillis()) / 1000. + " sec."); // print to the available log window
				
				/* Here we must display the result */
				
				MTrackJ_ mtj = new MTrackJ_();
				mtj.run(winid + "," + mdfname);
			} else {
				IJ.log(" ... found " + tracks.size() + " tracks ... tracking is finished in " + (time_0 + System.currentTimeMillis()) / 1000.  + " sec."); // print to the available log window
			}
		} else {
				IJ.log(" ... found " + tracks.size() + " tracks ... tracking is finished in " + (time_0 + System.currentTimeMillis()) / 1000.  + " sec."); // print to the available log window	
		}

		/* Clean things */
		Prefs.set("mtj.savechanges", mtj_savechanges);
		Prefs.set("mtj.showonlytrackscurrentchannel", mtj_showonlytrackscurrentchannel);
		Prefs.set("mtj.showonlypointscurrenttime", mtj_showonlypointscurrenttime);
		Prefs.set("mtj.showonlytrackscurrenttime", mtj_showonlytrackscurrenttime);

		Prefs.set("mtj.confirmquit", mtj_confirmquit);
		Prefs.set("mtj.showactivetrack", mtj_showactivetrack);
		Prefs.set("mtj.showfinishedtracks", mtj_showfinishedtracks);
		Prefs.set("mtj.usedispmdf", mtj_usedispmdf);

		Prefs.set("mtj.trackwidth", mtj_trackwidth);
		Prefs.set("mtj.coloring", mtj_coloring);
		Prefs.set("mtj.fontsize", mtj_fontsize);
		Prefs.set("mtj.pointsize", mtj_pointsize);
		Prefs.set("mtj.pointshape", mtj_pointshape);
		Prefs.set("mtj.pointstyle", mtj_pointstyle);

				//--save drift-corrected detection file
		String tempfn = dirName + File.separatorChar + "detections.driftcorrected.txt";
		int c = 0;
		writer = null;
		BufferedReader br1 = null;
		try {
			writer = new BufferedWriter (new FileWriter (tempfn));
 			br1 = new BufferedReader(new FileReader(dirName + File.separatorChar + "detections.txt"));
 			for (String str1 = br1.readLine(); str1 != null; str1 = br1.readLine()) {
 				StringTokenizer items1 = new StringTokenizer(str1, "\t");
 				double x1 = Double.valueOf(items1.nextToken()).doubleValue(); 
 				double y1 = Double.valueOf(items1.nextToken()).doubleValue(); 
 				double t1 = Double.valueOf(items1.nextToken()).doubleValue();
 				double I1 = Double.valueOf(items1.nextToken()).doubleValue(); 
 				double s1 = Double.valueOf(items1.nextToken()).doubleValue(); 
 				double er1 = Double.valueOf(items1.nextToken()).doubleValue();
 				double dx1 = Double.valueOf(items1.nextToken()).doubleValue();
 				double dy1 = Double.valueOf(items1.nextToken()).doubleValue();
 				double dI1 = Double.valueOf(items1.nextToken()).doubleValue();
 				double ds1 = Double.valueOf(items1.nextToken()).doubleValue();
 				// Adding the drift undoes the shift: x 10.4 in frame 5 plus -0.4 gives 10.0. The
 				// frame is truncated here but rounded above. Frames at or after N_frames take the
 				// drift of the last measured frame.
 				x1 += xy_drift[ Math.min((int) t1, N_frames-1)][0]; y1 += xy_drift[ Math.min((int) t1, N_frames-1)][1];
 				c++;
 				writer.write(IJ.d2s(x1, 2) + "\t" + IJ.d2s(y1, 2) + "\t" + IJ.d2s(t1, 2) + "\t" + IJ.d2s(I1, 2) + "\t" + IJ.d2s(s1, 2) + "\t" + IJ.d2s(er1, 2) + "\t" + IJ.d2s(dx1, 2) + "\t" + IJ.d2s(dy1, 2) + "\t" + IJ.d2s(dI1, 2) + "\t" + IJ.d2s(ds1, 2) );
 				writer.newLine();
 			}
 			writer.close();
 		}
 		catch (IOException ex) {
 			IJ.error("Unable to save particle positions (3)");
 		}
 		finally {
 			if (br1 != null) br1.close();
 		}
 		// The bounds passed are wide open, so every corrected detection goes into the MDF.
 		SM_Tools_IO.convertDetectionsToMDF(dirName + File.separatorChar + "detections.driftcorrected.txt", 0.0, Double.MAX_VALUE, 0.0, Double.MAX_VALUE, Double.MAX_VALUE);

	} // run ()
	
}
