/*
 * Links single-molecule detections from detections.txt into tracks and writes them out. Each
 * detection within the intensity and size limits is linked to its nearest neighbour in the
 * previous frame. These links are then walked backwards from the last frame into tracks, short
 * tracks are dropped, and tracks separated by small gaps are joined tail to head. The results go
 * to two tab-separated text files and one MTrackJ data file in the same folder. Settings are kept
 * in static fields that run reloads on every call; outside batch mode the current image window
 * displays the result.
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

public class SM_Tracker_Simple {
	
	/**
	 * sigma_D sets the linking radius and stdev_scale widens it for gap joining; both are reloaded
	 * from the parameters on every run.
	 */
	private static double dx, dt, sigma_D, sigma_L, stdev_scale;
	private static int N_frames  = 0;
	/**
	 * A track is kept only with more than deltaT points, so deltaT = 2 keeps tracks of three or
	 * more points; run replaces this default.
	 */
	private static int deltaT = 2;
	/**
	 * Largest number of missing frames allowed between two tracks that are joined.
	 */
	private static int gapT;
	private static boolean debug = true;
	/**
	 * Nothing in this class sets it back to false, so it stays true for later calls in the same
	 * session.
	 */
	private static boolean isFromImageJ = false; // set to TRUE when called from ImageJ
	
	private static double r_D2, r_D2_tr, I_min, I_max, s_min, s_max; // frame to frame max displacement

	/**
	 * In batch mode the current image window, the track viewer and the intensity routine are all
	 * skipped.
	 */
	public static boolean isRunAsBatch = false;
		
	/**
	 * Command-line entry: expects five arguments, takes the working folder from the parent of the
	 * first one and marks the run as batch.
	 */
	public static void main(String[] args) throws Exception {		
		if (args.length!=5){
			System.out.println("ERROR: wrong number of parameters\r\n   Usage: SM_TRacker imagefilename parameterfilename roifile Nparticles Nframesforprocessing");
		}
		else{
			System.out.println("----------------------------------------------------");
			System.out.println("Single Molecule Tracker "+"(running on "+ Runtime.getRuntime().availableProcessors()+ " CPUs)");
			System.out.println("----------------------------------------------------");			
			
			// run later replaces this with the frame count from the parameter file.
			N_frames = Integer.valueOf(args[4]);
			isRunAsBatch = true;
			run(new File(args[0]).getAbsoluteFile().getParent() + File.separator, args[1]);
		}

	}
	
	/**
	 * Interactive entry: the results are shown on the current image, so an image must be open.
	 */
	public static void runFromImageJ(String dirName, String strParameters) throws Exception{
		isFromImageJ = true; //sets to TRUE if it is called from ImageJ 
		isRunAsBatch = false;
		run(dirName, strParameters);
	}
	
	/**
	 * Batch entry from ImageJ: no image window is used, only log messages and the track existence
	 * plot.
	 */
	public static void runFromImageJasBatch(String dirName, String strParameters) throws Exception{
		isFromImageJ = true; //sets to TRUE if it is called from ImageJ 
		isRunAsBatch = true;
		run(dirName, strParameters);
	}

	/**
	 * Every output name is built as dirName plus a file name, so dirName has to end with a
	 * separator.
	 */
	public static void run(String dirName, String strParameters) throws Exception{
		// Parameters are read from the folder dirName; the indices used below fix their order in
		// that file.
		double[] params = SM_Tools_IO.readParametersFromFile(dirName);
		
		sigma_D = params[2];

		I_min = params[4];
		I_max = params[5];
		s_min = params[6];
		s_max = params[7];
		N_frames = (int)params[8];
		gapT = (int)params[15];
		deltaT = (int)params[14];
		stdev_scale = params[3];
		
		if (!isFromImageJ) System.out.println(" ");
		else if (isFromImageJ && !isRunAsBatch){
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			IJ.log(" ... tracking started on "+sdf.format(cal.getTime()));
		}
		
		// Linking radius is three sigma_D, kept squared: sigma_D = 2 gives r_D2 = 36, so links
		// reach just under 6 units.
		r_D2 = 9*sigma_D*sigma_D;
		// With stdev_scale = 1.5 and r_D2 = 36 this gives 81, so gap joins reach just under 9
		// units.
		r_D2_tr = r_D2*stdev_scale*stdev_scale;
		
		boolean bRemoveTracksExistingInFirstFrame = Prefs.get("sos.RemoveTracksExistingInFirstFrame", false);
		boolean bRemoveTracksExistingInLastFrame = Prefs.get("sos.RemoveTracksExistingInLastFrame", false);
		
		String filename = dirName+"detections.txt";
		// A frame count of zero means the count is taken from the detections file instead.
		if (N_frames == 0) N_frames = SM_Tools_IO.readNumberOfFrames(filename);
		
		int winid = 0;
		ImagePlus imp = null;
		if (!isRunAsBatch){
			imp = WindowManager.getCurrentImage();
			// Non-batch runs need an open image; its id is later passed to the track viewer.
			winid = imp.getID();
		}
		
		// Stored negative so that adding the current time later gives the elapsed milliseconds.
		long time_0 = -System.currentTimeMillis();
		
		// One list of detections per frame; tracks refer to detections by frame and index into
		// these lists, so the lists must not be reordered after reading.
		ArrayList<SM_Particle>[] Sm = new ArrayList[N_frames];
		ArrayList<ArrayList<int[]>> tracks = new ArrayList<ArrayList<int[]>>();
		
		for(int i=0; i<Sm.length; i++) Sm[i] = new ArrayList<SM_Particle>();
        
        // If reading fails, the error is shown and the run stops before any file is written.
        try {       
        	BufferedReader br = new BufferedReader( new FileReader(filename));
        
        	for(String str=br.readLine(); str!=null; str=br.readLine()) {  
        		StringTokenizer items = new StringTokenizer(str,"\t");
        		float x = Float.valueOf(items.nextToken()).floatValue();
        		float y = Float.valueOf(items.nextToken()).floatValue();
        		// The frame may be written as a real number and is rounded, so 4.0 becomes frame
        		// 4.
        		int t = (int)Math.round(Double.valueOf(items.nextToken()).doubleValue());
        		float I1 = Float.valueOf(items.nextToken()).floatValue();
        		float s = Float.valueOf(items.nextToken()).floatValue();
        		float err = Float.valueOf(items.nextToken()).floatValue();
        		// Reading stops at the first line whose frame is at or past N_frames; later lines
        		// are not read at all.
        		if(t>=N_frames) break;
        		if (I1<I_min) continue;
    			if (I1>I_max) continue;
    			if (s<s_min) continue;
    			if (s>s_max) continue;
        		Sm[t].add(new SM_Particle(x, y, -1, I1, s, err));
        	}
        	br.close();
        } catch (IOException e) {
        	IJ.error("Unable to read " + filename);
        	return;
        }
		
		// Look for tracks among points found in each frame separately
		// direction of looking for tracks is upstream!
		
		for(int t=1; t<N_frames; t++){
			// Several detections may pick the same predecessor; that branching is settled when
			// tracks are collected.
			for(int i=0; i<Sm[t].size(); i++){
				float x = Sm[t].get(i).x;
				float y = Sm[t].get(i).y;
				
				double min_d = Double.MAX_VALUE;
				int min_j = -1;
				// Look for all possible predecessors from frame t-1
				for(int j=0; j<Sm[t-1].size(); j++){
					float xi = Sm[t-1].get(j).x;
					float yi = Sm[t-1].get(j).y;
					double d = (x-xi)*(x-xi) + (y-yi)*(y-yi);
					// Strict comparison, so a predecessor lying exactly on the radius is not
					// linked.
					if (d < r_D2){
						if (d < min_d){
							min_d = d;
							min_j = j;
						}
					}
				}			
				if (min_j != -1){
					// link to the nearest particle of the previous frame
					Sm[t].get(i).c = min_j;
				}
			}
		}
		
		// Collect tracks
		for(int t=N_frames-1; t>0; t--){
			// Frame 0 is never the end of a walk, since its detections have no predecessor to link
			// to.
			for(int i=0; i<Sm[t].size(); i++){
				// Track one by one, from the end to beginning
				int id = Sm[t].get(i).c;
				if (id == -1 || Sm[t].get(i).e)
					continue;	// either unidentified or already entered in a track
				ArrayList<int[]> one_track = new ArrayList<int[]>();
				Sm[t].get(i).e = true;	// mark as entered			
				one_track.add(new int[]{t, i});			
				for(int tt=t-1; tt>=0; tt--){
					if (Sm[tt].get(id).e)
						break; // if more particle forms (2 or 3) find in one point of t, choose the first one.
					Sm[tt].get(id).e = true;	// entered!
					// Inserting at index 0 keeps each track in increasing frame order.
					one_track.add(0, new int[]{tt, id});
					id = Sm[tt].get(id).c;
					if (id == -1) break;
				}
				// Add only tracks longer than deltaT
				if(one_track.size()>deltaT)
					tracks.add(one_track);
			}
		}

		// Join broken tracks: a track is appended to another one if it starts at most gapT frames
		// after the other one ends and its head lies within the distance given by r_D2_tr
		ArrayList<ArrayList<int[]>> tracks_new = new ArrayList<ArrayList<int[]>>();
			
		// Tracks were collected by decreasing end frame, so the last entry ends earliest; it is
		// taken as the seed and the remaining ones are searched from the end.
		while (tracks.size()>0){			
			int last = tracks.size()-1;
			ArrayList<int[]> one_track = tracks.get(last);	
			
			ArrayList<int[]> one_track_new = new ArrayList<int[]>();			
			
			// copy one_track into one_track_new			
			for(int ii=0; ii<one_track.size(); ii++)			
				one_track_new.add(one_track.get(ii));
	    	
			int last_point = one_track.size()-1;
			int t = one_track.get(last_point)[0];
			int c = one_track.get(last_point)[1];
			
			double x_tail = Sm[t].get(c).x;
			double y_tail = Sm[t].get(c).y;						
			
			tracks.remove(last);
			
			// Removing entry j leaves the indices below j unchanged, so the downward loop stays
			// valid; because the tail moves after each join, one pass can chain several tracks.
			for (int j = last-1; j>=0; j--){
				ArrayList<int[]> one_track_temp = tracks.get(j);	
					int tt = one_track_temp.get(0)[0];
				    int ct = one_track_temp.get(0)[1];
				    
					double x_head = Sm[tt].get(ct).x;
					double y_head = Sm[tt].get(ct).y;
					
					double d = (x_tail-x_head)*(x_tail-x_head) + (y_tail-y_head)*(y_tail-y_head);
						
					// The head must start 1 to gapT+1 frames after the tail: with gapT = 1 and a
					// tail at frame 10, heads at frames 11 or 12 can join, but frame 13 cannot.
					if (t<tt && tt-t <= (gapT+1) && d < r_D2_tr){
						for(int ii=0; ii<one_track_temp.size(); ii++)
							one_track_new.add(one_track_temp.get(ii));
						
						last_point = one_track_temp.size()-1;
						t = one_track_temp.get(last_point)[0];
						c = one_track_temp.get(last_point)[1];			
						x_tail = Sm[t].get(c).x;
						y_tail = Sm[t].get(c).y;						
						tracks.remove(j);
					}
				}
			
			// A seed that joined nothing is kept as it was.
			tracks_new.add(one_track_new);	
		}										
		tracks = tracks_new;
		
		// PROCESSING TRACKS FOR REMOVAL if requested so
		// delete tracks which are present at the last frame
		for (int i=tracks.size()-1; i>=0; i--) {
			if  (bRemoveTracksExistingInLastFrame)  { 
				if (tracks.get(i).get(tracks.get(i).size()-1)[0] == N_frames-1) {
					tracks.remove(i); 
				} 
			}
		}
		
		// delete tracks which are running from the first frame 		
		for (int i=tracks.size()-1; i>=0; i--) {
		    if  (bRemoveTracksExistingInFirstFrame)  { 
				if (tracks.get(i).get(0)[0] == 0) {
					tracks.remove(i); 
				} 
			}
		}
		
		int N_tracks = tracks.size(); //number of remaining tracks
		String txtname = dirName+"tracks.simple.txt";
		String txtname1 = dirName+"tracks.simple.filtered.txt";
		
		BufferedWriter writer = null;
		BufferedWriter writer1 = null;
		int MAX_INTENSITY_VALUE = 255;
		
		try {
			// tracks.simple.txt gets N_frames rows per track; frames where the track is absent
			// repeat its first position, with a zero presence flag and zero intensity and size.
			writer = new BufferedWriter(new FileWriter(txtname));
			// tracks.simple.filtered.txt gets only the frames where the track is present: frame,
			// position, track index, step length from the previous frame, and intensity, size and
			// error.
			writer1 = new BufferedWriter(new FileWriter(txtname1));
			for(int i=0; i<N_tracks; i++){
				// Fill the track from the first point
				boolean[] mat = new boolean[N_frames];
				int[] mat_id = new int[N_frames];
				
				// fake info if black markers appear
				double x_fake = Sm[tracks.get(i).get(0)[0]].get(tracks.get(i).get(0)[1]).x;
				double y_fake = Sm[tracks.get(i).get(0)[0]].get(tracks.get(i).get(0)[1]).y;
				
				for(int j=0; j<tracks.get(i).size(); j++){
					int tt = tracks.get(i).get(j)[0];
					mat[tt] = true;
					mat_id[tt] = tracks.get(i).get(j)[1];
				}
				
				double prevFrameDisp = -1;
				double x_prev = x_fake, y_prev = y_fake;
				int prev_id = 0;
				for(int j=0; j<N_frames; j++){
					if (mat[j]){
						double x = Sm[j].get(mat_id[j]).x;
						double y = Sm[j].get(mat_id[j]).y;
						// A step length is written only when the previous frame also belongs to
						// the track; otherwise, for example after a gap, the value is -1.
						if (j - prev_id == 1) prevFrameDisp = Math.sqrt((x-x_prev)*(x-x_prev) + (y-y_prev)*(y-y_prev));
						else prevFrameDisp = -1;
						prev_id = j;
						x_prev = x;
						y_prev = y;
						writer.write(IJ.d2s(x, 2) + "\t" + IJ.d2s(y, 2) + "\t" + i + "\t" + 1 + "\t" + IJ.d2s(Sm[j].get(mat_id[j]).I, 2) + "\t" +IJ.d2s(Sm[j].get(mat_id[j]).s, 2) + "\t" + 0);
						writer.newLine();
						writer1.write(IJ.d2s(j, 2) + "\t" + IJ.d2s(x, 2) + "\t" + IJ.d2s(y, 2) + "\t" + i + "\t" + IJ.d2s(prevFrameDisp, 2) + "\t" + IJ.d2s(Sm[j].get(mat_id[j]).I, 2) + "\t" +IJ.d2s(Sm[j].get(mat_id[j]).s, 2) + "\t" + IJ.d2s(Sm[j].get(mat_id[j]).error, 2));
						writer1.newLine();
						// Largest intensity seen, truncated to int and never below 255; it is
						// passed to the intensity-in-time routine.
						MAX_INTENSITY_VALUE = (MAX_INTENSITY_VALUE<Sm[j].get(mat_id[j]).I) ? (int)Sm[j].get(mat_id[j]).I : MAX_INTENSITY_VALUE; 
					}
					else{
						writer.write(IJ.d2s(x_fake, 2) + "\t" + IJ.d2s(y_fake, 2) + "\t" + i + "\t" + 0 + "\t" + IJ.d2s(0.0, 2) + "\t" +IJ.d2s(0.0, 2) + "\t" + 0);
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
		
		String mdfname = dirName+"tracks.simple.mdf";
		try {
			writer = new BufferedWriter(new FileWriter(mdfname));
			// Header lines of the track viewer's data file; the tracks that follow are numbered
			// from 1.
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
		}
		
		try{
			for(int i=0; i<tracks.size(); i++){			
				writer.write("Track "+(i+1)+" "+"00ff00");
	
				writer.newLine();	
				for(int j=0; j<tracks.get(i).size(); j++){
					int t = tracks.get(i).get(j)[0];
					int id = tracks.get(i).get(j)[1];
					double x = Sm[t].get(id).x;
					double y = Sm[t].get(id).y;
					// Points are numbered from 1 and frames are written one-based, so frame 0
					// appears as 1.
					writer.write("Point "+(j+1)+" "+IJ.d2s(x, 2) +" "+IJ.d2s(y, 2) +" "+"1.0"+" "+(t+1)+" "+ "1.0");
		
					writer.newLine();		
				}		
			}			
		}catch(IOException ex){
			IJ.error("Unable to save tracks");
		}
		
		try {
			writer.write("End of MTrackJ Data File");
			writer.newLine();	
			writer.close();
		}
		catch (IOException e) {
			IJ.error("Unable to save particle positions (2)");
		}  
		
		///save defaults  
		boolean mtj_savechanges = Prefs.get("mtj.savechanges", false);               
		// The viewer settings are saved here, replaced with display values for this run, and
		// written back at the end, after the viewer has been started.
		boolean mtj_showonlytrackscurrentchannel = Prefs.get("mtj.showonlytrackscurrentchannel", true);
		boolean mtj_showonlypointscurrenttime = Prefs.get("mtj.showonlypointscurrenttime", true);
		boolean mtj_showonlytrackscurrenttime = Prefs.get("mtj.showonlytrackscurrenttime", true);
		boolean mtj_confirmquit = Prefs.get("mtj.confirmquit", false);
		boolean mtj_showactivetrack = Prefs.get("mtj.showactivetrack", true);
		boolean mtj_showfinishedtracks = Prefs.get("mtj.showfinishedtracks", true);
		boolean mtj_usedispmdf = Prefs.get("mtj.usedispmdf", false);
		
		int mtj_trackwidth = (int)Prefs.get("mtj.trackwidth", 1.0);
		int mtj_coloring = (int)Prefs.get("mtj.coloring", 1.0);
		int mtj_fontsize = (int)Prefs.get("mtj.fontsize", 0.0);
		int mtj_pointsize = (int)Prefs.get("mtj.pointsize", 24.0);
		int mtj_pointshape = (int)Prefs.get("mtj.pointshape", 0.0);
		int mtj_pointstyle = (int)Prefs.get("mtj.pointstyle", 0.0);
				
		Prefs.set("mtj.savechanges", false);               
		Prefs.set("mtj.showonlytrackscurrentchannel", true);
		Prefs.set("mtj.showonlypointscurrenttime", true);
		Prefs.set("mtj.showonlytrackscurrenttime", true);
		Prefs.set("mtj.confirmquit", false);
		Prefs.set("mtj.showactivetrack", true);
		Prefs.set("mtj.showfinishedtracks", true);
		Prefs.set("mtj.usedispmdf", true);
		Prefs.set("mtj.trackwidth", 1);
		Prefs.set("mtj.coloring", 1);
		Prefs.set("mtj.fontsize", 14);
		Prefs.set("mtj.pointsize", 24);
		Prefs.set("mtj.pointshape", 0);
		Prefs.set("mtj.pointstyle",0);
		//end defaults
				
		if (tracks.size()!=0){
			if (!isRunAsBatch){
				IJ.log(" ... found "+tracks.size()+" tracks ... done in "+(time_0+System.currentTimeMillis())/1000.0+" sec.");
				// The argument string is the image id and the data file path, separated by a
				// comma.
				IJ.runPlugIn("MTrackJ_", ""+winid+","+mdfname);
				IJ.log(" ... running Intensity in time routine");
				SM_Tools_IO.getIntensityInTime(txtname, imp, "track", MAX_INTENSITY_VALUE);
				IJ.log("\\Update: ... running Intensity in time routine ... done");
			}
			else{ //it runs as a Batch Job. 
				IJ.log(" ... found "+tracks.size()+" tracks ... tracking is finished in "+(time_0+System.currentTimeMillis())/1000.0+" sec.");
			}
			IJ.log(" ... running Plot Track Existence routine ");
			SM_Tools_IO.plotTrackExistence(txtname, isRunAsBatch, "track");
			IJ.log("\\Update: ... running Plot Track Existence routine ... done");
		}else{		
			IJ.log(" ... found "+tracks.size()+" tracks ... tracking is finished in "+(time_0+System.currentTimeMillis())/1000.0+" sec.");
		}
		
		//write defaults
		Prefs.set("mtj.savechanges", mtj_savechanges);               
		// Restores the settings saved before the viewer was started.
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
		return;
    
	}

}
