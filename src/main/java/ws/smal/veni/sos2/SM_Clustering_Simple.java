/*
 * Groups single-molecule detections into clusters and writes them as two tables and an MTrackJ
 * data file. run reads parameters and a tab-separated detections file, links each spot to its
 * nearest spot in the previous frame, follows those links backwards into tracks, then greedily
 * merges tracks whose centres of mass lie close and whose time gap is small. The entry points only
 * set the static mode flags and the detections name that run reads. MTrackJ preferences are saved,
 * overridden while results are shown, then restored.
 */
package ws.smal.veni.sos2;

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
 * All settings live in static fields, so each call to run overwrites the previous call's values,
 * and isFromImageJ stays true once an ImageJ entry point has set it.
 */
public class SM_Clustering_Simple {

	private static double dx, dt, sigma_D, sigma_L, stdev_scale;
	private static int N_frames = 0;
	/**
	 * A track is kept only if it has more than deltaT points; gapT is the largest number of empty
	 * frames allowed between two merged tracks. Both are replaced from the parameter file in run.
	 */
	private static int deltaT=2, gapT;
	private static boolean debug = true;
	private static boolean isFromImageJ = false;
	/**
	 * Squared linking radius, compared against squared distances so no square root is needed.
	 */
	private static double r_D2;
	/**
	 * Squared merge radius for track centres: r_D2 scaled by stdev_scale squared, e.g. sigma_D=1
	 * and stdev_scale=2 give 9*4=36, a radius of 6.
	 */
	private static double r_D2_tr;
	/**
	 * Inclusive intensity and size bounds a detection must meet to be used.
	 */
	private static double I_min;
	private static double I_max;
	private static double s_min;
	private static double s_max;
	
	/**
	 * When true, no image window is needed and the MTrackJ display and intensity routine are
	 * skipped.
	 */
	public static boolean isRunAsBatch=false;

	public static void main(String[] args) throws Exception {

		// Only the first, second and fifth arguments are read; the directory of the first becomes
		// the working directory.
		if (args.length != 5) {
			System.out.println("ERROR: wrong number of parameters\r\n   Usage: SM_TRacker imagefilename parameterfilename roifile Nparticles Nframesforprocessing");
		} else {
			System.out.println("----------------------------------------------------");
			System.out.println("Single Molecule Tracker (running on " + Runtime.getRuntime().availableProcessors() + " CPUs)");
			System.out.println("----------------------------------------------------");
			// This frame count is replaced in run by params[8].
			N_frames = Integer.valueOf(args[4]).intValue();
			isRunAsBatch = true;
			run(new File(args[0]).getAbsoluteFile().getParent() + File.separator, args[1], "detections.txt");
		}

	}




	/**
	 * Overloads without a detections name fall back to detections.txt in dirName.
	 */
	public static void runFromImageJ (String dirName, String strParameters)
			throws Exception {
		runFromImageJ(dirName,strParameters,"detections.txt");
	}
	
	public static void runFromImageJasBatch (String dirName, String strParameters)
			throws Exception {
		runFromImageJasBatch(dirName,strParameters,"detections.txt");
	}

	public static void runFromImageJ (String dirName, String strParameters, String detectionsName)
			throws Exception {
		isFromImageJ = true;
		isRunAsBatch = false;
		run(dirName,strParameters,detectionsName);
	}
	
	public static void runFromImageJasBatch (String dirName, String strParameters, String detectionsName)
			throws Exception {
		isFromImageJ = true;
		isRunAsBatch = true;
		run(dirName,strParameters,detectionsName);
	}



	/**
	 * dirName must end with a separator, since file names are appended to it directly.
	 */
	public static void run (String dirName, String strParameters, String detectionsName)
			throws Exception {
		// Index 2 is the linking sigma, 3 the merge scale, 4-5 and 6-7 the intensity and size
		// bounds, 8 the frame count, 14 the minimum track length and 15 the allowed gap.
		double params[] = SM_Tools_IO.readParametersFromFile(dirName);
		sigma_D = params[2];
		I_min = params[4];
		I_max = params[5];
		s_min = params[6];
		s_max = params[7];
		N_frames=(int)params[8];
		gapT=(int)params[15];
		deltaT=(int)params[14];
		
		stdev_scale = params[3];
		
		if (!isFromImageJ) {
			System.out.println(" ");
		} else if (isFromImageJ && !isRunAsBatch) {

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			IJ.log(" ... clustering started on " + sdf.format(cal.getTime()));
		}


		// Three sigma_D, squared: with sigma_D=1.5 the linking radius is 4.5 and r_D2 is 20.25.
		r_D2 = 9.0 * sigma_D * sigma_D;
		r_D2_tr = r_D2*stdev_scale*stdev_scale;
		
		String filename = dirName + detectionsName;
		// A frame count of zero in the parameters means the count is taken from the detections
		// file.
		if (N_frames == 0) N_frames = SM_Tools_IO.readNumberOfFrames(filename);


		int winid=0;
		
		ImagePlus	imp = null;
		// Interactive runs need an open image; its ID goes to MTrackJ and the image to the
		// intensity routine.
		if (!isRunAsBatch) {
			imp = WindowManager.getCurrentImage();
			winid= imp.getID();
		}
		// Start time is stored negated, so adding the current time later yields elapsed
		// milliseconds.
		long time_0 = -System.currentTimeMillis();

		ArrayList<SM_Particle>[] Sm = new ArrayList[N_frames]; // particles detected in each frame
		// Each track is a list of {frame, index into Sm[frame]} pairs.
		ArrayList<ArrayList<int[]>> tracks = new ArrayList<ArrayList<int[]>>();
		for (int i = 0; i < Sm.length; i++) Sm[i] = new ArrayList<SM_Particle>();
		String str;
		try {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			// Each line holds tab-separated x, y, frame, intensity, size and error; the frame is
			// rounded to an int.
			for (str = br.readLine(); str != null; str = br.readLine()) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				float x = Float.valueOf(items.nextToken()).floatValue();
				float y = Float.valueOf(items.nextToken()).floatValue();
				int t = (int)Math.round(Double.valueOf(items.nextToken()).doubleValue());
				float I1 = Float.valueOf(items.nextToken()).floatValue();
				float s = Float.valueOf(items.nextToken()).floatValue();
				float err = Float.valueOf(items.nextToken()).floatValue();
				// Reading stops at the first line whose frame is out of range, so every later line
				// is ignored whatever its frame.
				if (t>=N_frames) break;
				// Keep only spots with I_min <= I1 <= I_max and s_min <= s <= s_max.
				if (!((I1 >= I_min) && (I1 <= I_max) && (s >= s_min) && (s <= s_max))) continue; // skip spots if outside
				// the allowed range of their spots
				Sm[t].add(new SM_Particle(x, y, -1, I1, s,
						err));
			}
			br.close();
		} catch (IOException e) {
			IJ.error("Unable to read " + filename);
			return;
		}

		// Frame 0 has no previous frame, so its particles keep the link value set at construction.
		for (int t = 1; t < N_frames; t++) {
			for (int i = 0; i < Sm[t].size(); i++) {
				float x = Sm[t].get(i).x;
				float y = Sm[t].get(i).y;

				double min_d = Double.MAX_VALUE;
				int min_j = -1;

				// Searches over all particles in the previous frame
				for (int j = 0; j < Sm[t - 1].size(); j++) {
					float xi = Sm[t-1].get(j).x;
					float yi = Sm[t-1].get(j).y;
					double d = (x - xi) * (x - xi) + (y - yi) * (y - yi);

					// Strict comparison means a spot exactly at the radius is not linked, and ties
					// keep the lower index. Several spots may link to the same predecessor.
					if ((d < r_D2) && (d < min_d)) {
						min_d = d;
						min_j = j;
					}
				}
				// c holds an index into the previous frame's list, not a global ID.
				if (min_j != -1)
					Sm[t].get(i).c = min_j;
			}
		}

		// Walking from the last frame down builds each track from its end, so tracks ending later
		// claim shared predecessors first; e marks a particle as assigned.
		for (int t = N_frames - 1; t > 0; t--){
			for (int i = 0; i < Sm[t].size(); i++) {
				int id = Sm[t].get(i).c;
				// Unlinked or already claimed particles cannot start a track.
				if (id == -1 || Sm[t].get(i).e) continue;
				Sm[t].get(i).e = true; // flag as used
				ArrayList<int[]> one_track = new ArrayList<int[]>();
				one_track.add(new int[]{t,i}); // start a new track from this particle
				// Follows c backwards, prepending so the track stays in time order, and stops at a
				// particle already in another track or at one with no link.
				for (int tt = t - 1; tt >= 0; tt--)
					if (Sm[tt].get(id).e) break;
					else {
						Sm[tt].get(id).e = true;
						one_track.add(0, new int[]{tt,id});
						id = Sm[tt].get(id).c;
						if (id == -1) break;
					}	
				// Chains of deltaT points or fewer are dropped but their particles stay flagged;
				// e.g. deltaT=2 keeps tracks of 3 or more points.
				if (one_track.size()>deltaT)
					tracks.add(one_track);
			}
		}
		//- consider the case when deltaT = 0, say we want to see all detections as "tracks"
		if (deltaT==0){
			// With deltaT 0, every particle no chain reached becomes a one-point track.
			for (int t = 0; t < N_frames; t++) // build lists.
				for (int i = 0; i < Sm[t].size(); i++){ // search all available points
					if (Sm[t].get(i).e) continue; // the point is already used
					ArrayList<int[]> one_track = new ArrayList<int[]>();
					Sm[t].get(i).e = true;
					one_track.add(0, new int[]{t,i});
					tracks.add(one_track);
				}
		}

		// now CoM of each track
		ArrayList<double[]> track_CoM = new ArrayList<double[]>(tracks.size());
		// Every track has at least one point, so the divisions below never divide by zero.
		for (ArrayList<int[]> one_track : tracks){
			double[] CoM = new double[2];
			int n_points=0;
			for (int[] tr:one_track){
				SM_Particle pt = Sm[tr[0]].get(tr[1]);
				CoM[0]+=pt.x;
				CoM[1]+=pt.y;
				n_points++;
			}
			CoM[0]/=n_points;
			CoM[1]/=n_points;

			track_CoM.add(CoM);
		}
		ArrayList<ArrayList<int[]>> tracks_new = new ArrayList<ArrayList<int[]>>();
		// then search over all tracks and link the close ones to build cluster trajectories
		// very expensive ... 
		int totalTrackCounter = tracks.size();
		int last=tracks.size()-1;
		// Ends once every track is a seed or merged; with no tracks the loop never runs.
		while (totalTrackCounter>0){
			while (tracks.get(last)==null) last--;
			ArrayList<int[]> one_track = tracks.get(last);
			ArrayList<int[]> one_track_new = new ArrayList<int[]>();
			for (int ii=0;ii<one_track.size();ii++)one_track_new.add(one_track.get(ii));
			int n_points_track0 = one_track.size();
			int last_point = one_track.size()-1;
			// Frame of the seed's last point; tracks are time-ordered, so this is where it ends.
			int t = one_track.get(last_point)[0];
			double[] cluster_pos= track_CoM.get(last);
			
			double x_tail = cluster_pos[0];
			double y_tail = cluster_pos[1];
			tracks.set(last, null);
			totalTrackCounter--;
			for (int index=last-1; index>=0; index--){
				ArrayList<int[]> one_track_temp = tracks.get(index);
				if (one_track_temp == null) continue;
				int tt = one_track_temp.get(0)[0];
				double[] cluster_pos_temp= track_CoM.get(index);
				double x_head = cluster_pos_temp[0];
				double y_head = cluster_pos_temp[1];
				double d = (x_tail-x_head)*(x_tail-x_head)+(y_tail-y_head)*(y_tail-y_head);
				// Example: with gapT=2 and the cluster ending at frame 10, a track starting at
				// frame 13 has gap 2 and qualifies, one at 14 does not. Requiring a strictly later
				// start keeps frames unique and ascending within a cluster.
				if (t<tt && (tt-t-1)<=gapT)
					if (d<r_D2_tr){
					// accept
						int n_points_track1 = one_track_temp.size();
						for (int ii=0;ii<one_track_temp.size();ii++)one_track_new.add(one_track_temp.get(ii));
						last_point = one_track_temp.size()-1;
						// The cluster now ends where the appended track ends, so later candidates
						// must start after that.
						t = one_track_temp.get(last_point)[0];
						// Running centre is the point-count weighted mean of centres: 4 points at
						// x=10 plus 2 at x=13 give (40+26)/6 = 11.
						x_tail = (n_points_track0*x_tail+n_points_track1*x_head)/(n_points_track0+n_points_track1);
						y_tail = (n_points_track0*y_tail+n_points_track1*y_head)/(n_points_track0+n_points_track1);
						n_points_track0 += n_points_track1;
						tracks.set(index, null);
						totalTrackCounter--;
					}
			}
			tracks_new.add(one_track_new);
			
		}
		tracks = tracks_new;
		
		int N_tracks = tracks.size();



		// One table gets a row for every frame of every cluster, the filtered one only for frames
		// with a detection.
		String txtname = dirName + "clusters.simple.txt";
		String txtname1 = dirName + "clusters.simple.filtered.txt";
		BufferedWriter writer = null;
		BufferedWriter writer1 = null;
		int MAX_INTENSITY_VALUE=255;
		try {
			writer = new BufferedWriter(new FileWriter(txtname));
			writer1 = new BufferedWriter(new FileWriter(txtname1));
			for (int i = 0; i < N_tracks; i++) {
				// Per-frame lookup of the cluster's detection, which relies on frames being unique
				// within a cluster.
				boolean[] mat = new boolean[N_frames];
				int[] mat_id = new int[N_frames];

				// Position of the cluster's first point, reused for rows in frames without a
				// detection.
				double x_fake = Sm[tracks.get(i).get(0)[0]].get(tracks.get(i).get(0)[1]).x;
				double y_fake = Sm[tracks.get(i).get(0)[0]].get(tracks.get(i).get(0)[1]).y;

				for (int j = 0; j < tracks.get(i).size(); j++) {
					int tt = tracks.get(i).get(j)[0];
					mat[tt] = true;
					mat_id[tt] = tracks.get(i).get(j)[1];
				}
				//- to get consistent distances
				double prevFrameDisp=-1f;
				double x_prev = x_fake;
				double y_prev = y_fake;
				int prev_id=0;
				for (int j = 0; j < N_frames; j++) {
					if (mat[j]) {
						double x = Sm[j].get(mat_id[j]).x;
						double y = Sm[j].get(mat_id[j]).y;
						if (j-prev_id==1)
							prevFrameDisp = Math.sqrt((x-x_prev)*(x- x_prev)+(y-y_prev)*(y-y_prev));
						else
							prevFrameDisp = -1;
						prev_id=j;
						x_prev=x;y_prev=y;
						// Columns: x, y, cluster index, 1 for present, intensity, size, 0.
						writer.write(IJ.d2s(x, 2) + "\t" + 
								IJ.d2s(y, 2) + "\t" + i + "\t" + "1"+"\t"+
								IJ.d2s(Sm[j].get(mat_id[j]).I, 2)+"\t"
								+IJ.d2s(Sm[j].get(mat_id[j]).s, 2)+"\t"+0); 
						writer.newLine();

						// Columns: frame, x, y, cluster index, displacement, intensity, size,
						// error.
						writer1.write(IJ.d2s(j, 2) + "\t" +
								IJ.d2s(x, 2) + "\t" +
								IJ.d2s(y, 2) + "\t" +
								i+"\t" +
								IJ.d2s(prevFrameDisp, 2) + "\t" +
								IJ.d2s(Sm[j].get(mat_id[j]).I, 2)+"\t"
								+IJ.d2s(Sm[j].get(mat_id[j]).s, 2)+"\t"
								+IJ.d2s(Sm[j].get(mat_id[j]).error, 2));
						writer1.newLine();
						// Largest intensity written, truncated to int but never below 255, later
						// passed to the intensity routine.
						MAX_INTENSITY_VALUE = MAX_INTENSITY_VALUE<Sm[j].get(mat_id[j]).I?(int)Sm[j].get(mat_id[j]).I:MAX_INTENSITY_VALUE;
					} else {
						// placeholder row for frames where the track has no detection
						writer.write(IJ.d2s(x_fake, 2) + "\t" + 
								IJ.d2s(y_fake, 2) + "\t" + i + "\t" + "0"+"\t"+
								IJ.d2s(0, 2)+"\t"
								+IJ.d2s(0, 2)+"\t"+0);
						writer.newLine();
					}
				}
			}
			writer1.flush();
			writer.flush();
			writer1.close();
			writer.close();

		} catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
		}
		//- MTRACKJ-like, for tracking
		String mdfname = dirName + "clusters.simple.mdf";
		try {
			// MTrackJ data file: a header, then one Track per cluster numbered from 1.
			writer = new BufferedWriter(new FileWriter(mdfname));
			writer.write("MTrackJ 1.4.1 Data File");
			writer.newLine();
			writer.write("Displaying true true true 1 1 0 0 100 24 0 0 0 1 1 14 0 true true true false");
			writer.newLine();
			writer.write("Assembly 1 FF0000");
			writer.newLine();
			writer.write("Cluster 1 FFFF00");
			writer.newLine();
		}  catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
		}
		try {
			for (int i = 0; i < tracks.size(); i++) {
				writer.write("Track " + (i + 1) + " " + "00ff00");
				writer.newLine();
				for (int j = 0; j < tracks.get(i).size(); j++) {
					int t = tracks.get(i).get(j)[0];
					int id = tracks.get(i).get(j)[1];
					double x = Sm[t].get(id).x;
					double y = Sm[t].get(id).y;
					// Each point gives x, y, then 1.0, the 1-based frame and 1.0.
					writer.write("Point" + " " + (j + 1) + " " +
							IJ.d2s(x, 2) + " " +
							IJ.d2s(y, 2) + " " +
							1.0d + " " + (t + 1) + " " + 1 + ".0");
					writer.newLine();
				}
			}

		}  catch (IOException ex) {
			IJ.error("Unable to save tracks");
		}
		try {
			// The same writer opened for the header is closed here, after all track lines.
			writer.write("End of MTrackJ Data File");
			writer.newLine();
			writer.close();
		}  catch (IOException e) {
			IJ.error("Unable to save particle positions (2)");
		}

		// Current MTrackJ preferences are read so they can be restored after the display settings
		// below are used for this run.
		boolean mtj_savechanges = Prefs.get("mtj.savechanges",false);
		boolean mtj_showonlytrackscurrentchannel = Prefs.get("mtj.showonlytrackscurrentchannel",true);
		boolean mtj_showonlypointscurrenttime = Prefs.get("mtj.showonlypointscurrenttime",true);
		boolean mtj_showonlytrackscurrenttime = Prefs.get("mtj.showonlytrackscurrenttime",true);
		boolean mtj_confirmquit = Prefs.get("mtj.confirmquit",false);
		boolean mtj_showactivetrack = Prefs.get("mtj.showactivetrack",true);
		boolean mtj_showfinishedtracks = Prefs.get("mtj.showfinishedtracks",true);
		boolean mtj_usedispmdf = Prefs.get("mtj.usedispmdf",false);

		int mtj_trackwidth = (int)Prefs.get("mtj.trackwidth",1.0);
		int mtj_coloring = (int)Prefs.get("mtj.coloring",1.0);
		int mtj_fontsize = (int)Prefs.get("mtj.fontsize",0.0);
		int mtj_pointsize = (int)Prefs.get("mtj.pointsize",24.0);
		int mtj_pointshape = (int)Prefs.get("mtj.pointshape",0.0);
		int mtj_pointstyle = (int)Prefs.get("mtj.pointstyle",0.0);

		Prefs.set("mtj.savechanges",false);
		Prefs.set("mtj.showonlytrackscurrentchannel",true);
		Prefs.set("mtj.showonlypointscurrenttime",true);
		Prefs.set("mtj.showonlytrackscurrenttime",true);
		Prefs.set("mtj.confirmquit",false);
		Prefs.set("mtj.showactivetrack",true);
		Prefs.set("mtj.showfinishedtracks",true);
		Prefs.set("mtj.usedispmdf",true);

		Prefs.set("mtj.trackwidth",1);
		Prefs.set("mtj.coloring",1);
		Prefs.set("mtj.fontsize",14);
		Prefs.set("mtj.pointsize",24);
		Prefs.set("mtj.pointshape",0);
		Prefs.set("mtj.pointstyle",0);
		// Follow-up routines run only when at least one cluster was found; MTrackJ and the
		// intensity routine only in interactive runs.
		if (tracks.size()!=0)
		{
			SM_Tools_IO.saveDetectionsDriftGrouped(txtname,"");
			if (!isRunAsBatch) {
				IJ.log(" ... found " + tracks.size() + " tracks ... done in "
						+ ((time_0 + System.currentTimeMillis()) / 1000.0d) + " sec.");
				IJ.runPlugIn("MTrackJ_", winid+","+mdfname);
				IJ.log(" ... running Intensity in time routine");
				SM_Tools_IO.getIntensityInTime(txtname,imp,"cluster",MAX_INTENSITY_VALUE);
				IJ.log("\\Update: ... running Intensity in time routine ... done");
			} else {
				IJ.log(" ... found " + tracks.size() + " clusters ... clustering is finished in "
						+ ((time_0 + System.currentTimeMillis()) / 1000.0d) + " sec.");
			}
			IJ.log(" ... running Plot Track Existence routine ");
			SM_Tools_IO.plotTrackExistence(txtname,isRunAsBatch,"cluster");

			IJ.log("\\Update: ... running Plot Track Existence routine ... done");
		} else {
			IJ.log(" ... found " + tracks.size() + " clusters ... clustering is finished in "
					+ ((time_0 + System.currentTimeMillis()) / 1000.0d) + " sec.");
		}
		// Restoration happens only if every call above returns normally.
		Prefs.set("mtj.savechanges",mtj_savechanges);
		Prefs.set("mtj.showonlytrackscurrentchannel",mtj_showonlytrackscurrentchannel);
		Prefs.set("mtj.showonlypointscurrenttime",mtj_showonlypointscurrenttime);
		Prefs.set("mtj.showonlytrackscurrenttime",mtj_showonlytrackscurrenttime);
		Prefs.set("mtj.confirmquit",mtj_confirmquit);
		Prefs.set("mtj.showactivetrack",mtj_showactivetrack);
		Prefs.set("mtj.showfinishedtracks",mtj_showfinishedtracks);
		Prefs.set("mtj.usedispmdf",mtj_usedispmdf);

		Prefs.set("mtj.trackwidth",mtj_trackwidth);
		Prefs.set("mtj.coloring",mtj_coloring);
		Prefs.set("mtj.fontsize",mtj_fontsize);
		Prefs.set("mtj.pointsize",mtj_pointsize);
		Prefs.set("mtj.pointshape",mtj_pointshape);
		Prefs.set("mtj.pointstyle",mtj_pointstyle);


	}

}
