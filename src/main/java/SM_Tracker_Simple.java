/*
 * Builds single-molecule trajectories from a table of per-frame detections and writes them out in
 * several formats. run reads tracking parameters and loads the detections that pass intensity and
 * size limits into per-frame lists. It links each detection to its nearest predecessor in the
 * previous frame, then walks those links backwards from the last frame to form tracks. Short
 * tracks are dropped, the rest are chained across small frame gaps, and optional first/last-frame
 * filters apply. Results go to two tab-separated files and an MTrackJ data file before follow-up
 * routines run; the public entry points differ only in the static isFromImageJ and isRunAsBatch
 * flags that steer logging and display.
 */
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
 * All state is static, so runs share these fields; each run reassigns the parameter fields from
 * the parameter file before using them.
 */
public class SM_Tracker_Simple {

  private static double dx;
  private static double dt;
  private static double sigma_D;
  private static double sigma_L;
  private static double stdev_scale;
  private static int N_frames = 0;
  /**
   * Minimum track length: a track is kept only when it has more than deltaT points; replaced by
   * each run.
   */
  private static int deltaT = 2;
  /**
   * Largest number of missing frames allowed between the tail of one track and the head of the
   * track joined to it.
   */
  private static int gapT;
  private static boolean debug = true;
  private static boolean isFromImageJ = false;
  /**
   * Squared linking radius between consecutive frames, compared against squared distances so no
   * square root is needed.
   */
  private static double r_D2;
  /**
   * Squared radius for joining tracks across gaps.
   */
  private static double r_D2_tr;
  private static double I_min;
  private static double I_max;
  private static double s_min;
  private static double s_max;
  /**
   * When true, no current image is fetched, and MTrackJ and the intensity-in-time routine are
   * skipped.
   */
  public static boolean isRunAsBatch = false;
  private static   MTrackJ_ mtj = null;

  /**
   * Command-line entry that expects exactly five arguments. Detections are read from
   * detections.txt in the directory of the image file named first, and isFromImageJ is left as it
   * is, so the start time is not logged.
   */
  public static void main(String args[]) throws Exception {
    if (args.length != 5) {
      System.out.println("ERROR: wrong number of parameters\r\n" + 
		  "   Usage: SM_TRacker imagefilename parameterfilename roifile Nparticles Nframesforprocessing");
    } else {
      System.out.println("----------------------------------------------------"); 
      System.out.println("Single Molecule Tracker (running on " + Runtime.getRuntime().availableProcessors() + " CPUs)"); 
      System.out.println("----------------------------------------------------"); 
      // run later replaces this with the frame count from the parameter file.
      N_frames = Integer.valueOf(args[4]);
      isRunAsBatch = true;
      run(new File(args[0]).getAbsoluteFile().getParent() + File.separator, args[1], "detections.txt");
    }

  }

  
  /**
   * Interactive entry: an image must be open, because its window ID is passed to MTrackJ and the
   * image itself goes to the intensity routine.
   */
  public static void runFromImageJ(String dirName, String strParameters, String detectionsName) throws Exception {
    isFromImageJ = true;
    isRunAsBatch = false;
    run(dirName, strParameters, detectionsName);

  }
  
  /**
   * Same flags as runFromImageJasBatch: logging is on, while the current image and MTrackJ are not
   * used.
   */
  public static void runFromMacro(String dirName, String strParameters, String detectionsName) throws Exception {
    isFromImageJ = true;
    isRunAsBatch = true;
    run(dirName, strParameters, detectionsName);

  }
  
  public static void runFromImageJasBatch(String dirName, String strParameters, String detectionsName) throws Exception {
    isFromImageJ = true;
    isRunAsBatch = true;
    run(dirName, strParameters, detectionsName);
  }
  
  
  public static void run(String dirName, String strParameters, String detectionsName) throws Exception {
    // load a bit of parameters
    double[] params = 
        SM_Tools_IO.readParametersFromFile(dirName);

    // Parameter slots used here: 2 sigma_D, 3 stdev_scale, 4–5 intensity range, 6–7 size range, 8
    // frame count, 14 deltaT, 15 gapT.
    sigma_D = params[2];
    I_min = params[4];
    I_max = params[5];
    s_min = params[6];
    s_max = params[7];
    N_frames = (int) params[8];
    gapT = (int) params[15];
    deltaT = (int)params[14];
    stdev_scale = params[3];
    
    if( !isFromImageJ ) {
      System.out.println(" ");
    } else {
      if( isFromImageJ && !isRunAsBatch ) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        IJ.log(" ... tracking started on " + sdf.format(cal.getTime()));
      }
    }
    
    // Radius of three sigma_D, squared; with sigma_D = 1.5, r_D2 = 20.25, so detections link only
    // when closer than 4.5 pixels.
    r_D2 = 9*sigma_D*sigma_D;
    // Scaling a radius by stdev_scale scales its square by stdev_scale squared; stdev_scale = 2
    // makes the gap-closing area four times r_D2.
    r_D2_tr = r_D2*stdev_scale*stdev_scale;
    
    boolean bRemoveTracksExistingInFirstFrame = Prefs.get("sos.RemoveTracksExistingInFirstFrame", false);
    boolean bRemoveTracksExistingInLastFrame = Prefs.get("sos.RemoveTracksExistingInLastFrame", false);
    String filename = dirName + detectionsName;
    // A frame count of zero means take it from the detection file.
    if (N_frames == 0) N_frames = SM_Tools_IO.readNumberOfFrames(filename);
    
    int winid = 0;
    ImagePlus imp = null;
    if( !isRunAsBatch ) {
      imp = WindowManager.getCurrentImage();
      winid = imp.getID();
    }
    // Stored negated so that adding the current time later gives the elapsed milliseconds.
    long time_0 = -System.currentTimeMillis();
    // One list per frame; the index of a particle in its frame's list is what the c links and the
    // track pairs refer to.
    ArrayList<SM_Particle>[] Sm = new ArrayList[N_frames];
    ArrayList<int[]> one_track;
    // Each track is a list of {frame, index in that frame's list} pairs in frame order.
    ArrayList<ArrayList<int[]>> tracks = new ArrayList<ArrayList<int[]>>();
    for(int i=0; i < Sm.length; i++) {
      Sm[i] = new ArrayList<SM_Particle>();
    }
    BufferedReader br = null;
    try{
      br = new BufferedReader(new FileReader(filename));
      String str;
      float x, y, I, s, err;
      int t;
      StringTokenizer items;
      // Each row is tab-separated as x, y, frame, intensity, size and error, with the frame
      // rounded from a decimal.
      for (str = br.readLine(); str != null; str = br.readLine()) {
        items = new StringTokenizer(str, "\t");
        x = Float.valueOf(items.nextToken()).floatValue();
        y = Float.valueOf(items.nextToken()).floatValue();
        t = (int)Math.round(Double.valueOf(items.nextToken()).doubleValue());
        I = Float.valueOf(items.nextToken()).floatValue();
        s = Float.valueOf(items.nextToken()).floatValue();
        err = Float.valueOf(items.nextToken()).floatValue();
        // Reading stops at the first row whose frame is out of range, so every later row is
        // ignored, whatever its frame.
        if(t >= N_frames ) break;
        // Limits are inclusive at both ends; rejected detections never enter any list.
        if(I >= I_min && I <= I_max && s >= s_min && s <= s_max ) Sm[t].add(new SM_Particle(x, y, -1, I, s, err));
      }
      br.close();
    } catch (IOException e){
      IJ.error("Unable to read detections from " + filename);
      return;
    } finally {
      if( br != null ) br.close();
    }
    
    int c;
    double d, d_min;
    int j_min;
    // Links each detection to the closest detection in the previous frame within r_D2. Several
    // detections may pick the same predecessor; frame 0 has no predecessor.
    for(int t=1; t < N_frames; t++) {
      for(int i=0; i < Sm[t].size(); i++) {
        float x = Sm[t].get(i).x;
        float y = Sm[t].get(i).y;
        d_min = Double.MAX_VALUE;
        j_min = -1;
        for(int j=0; j < Sm[t-1].size(); j++) {
          float xi = Sm[t-1].get(j).x;
          float yi = Sm[t-1].get(j).y;
          d = (x-xi)*(x-xi) + (y-yi)*(y-yi);
          // Strict comparison: a predecessor at exactly the radius is not linked, and on equal
          // distances the first one found wins.
          if(d < r_D2 && d < d_min) {
            d_min = d;
            j_min = j;
          }
        }
        // Without a match, c keeps the value given at construction, which later steps test against
        // -1.
        if(j_min != -1) {
          Sm[t].get(i).c = j_min;
        }
      }
    }

    int t;
    int id;

    // Starts tracks from the newest frame down, following c links backwards. Detections in frame 0
    // only ever join tracks and never start one.
    for(t = N_frames-1; t > 0; t--) {
      for(int i=0; i < Sm[t].size(); i++) {
        id = Sm[t].get(i).c;
        if(id != -1) {
          // The e flag marks a detection as already placed in a track, whether or not that track
          // is kept.
          if(!Sm[t].get(i).e) {
            one_track = new ArrayList<int[]>();
            Sm[t].get(i).e = true;
            one_track.add(new int[] {t,i});
            for(int tt = t-1; tt >= 0; tt--) {
              // Stops at a predecessor already claimed by a later-starting walk, so each detection
              // ends up in at most one track.
              if(Sm[tt].get(id).e) break;
              Sm[tt].get(id).e = true;
              one_track.add(0,new int[] {tt,id});
              id = Sm[tt].get(id).c;
              if(id == -1) break;
            }
            // With deltaT = 2, tracks of 3 or more points are kept; points of a dropped track stay
            // marked and cannot join any other track.
            if(one_track.size() > deltaT) {
              tracks.add(one_track);
            }
          }
        }
      }
    }
    // Gap closing: repeatedly takes the highest-index remaining track, appends any lower-index
    // tracks that start shortly after its current tail, and nulls out every track it consumes.
    // totalTrackCounter counts the non-null entries left.
    ArrayList<ArrayList<int[]>> tracks_new = new ArrayList<ArrayList<int[]>>();
    int last = tracks.size()-1;
    int totalTrackCounter = tracks.size();
    int index;
    while(totalTrackCounter > 0) {
      // Skips entries already consumed; a non-null one exists because the counter is still
      // positive.
      while(tracks.get(last) == null) {
        last--;
      }

      one_track = tracks.get(last);
      ArrayList<int[]> one_track_new = new ArrayList<int[]>();
      for(int ii=0; ii < one_track.size(); ii++) {
        one_track_new.add(one_track.get(ii));
      }
      int last_point = one_track.size()-1;
      t = one_track.get(last_point)[0];
      c = one_track.get(last_point)[1];
      double x_tail = Sm[t].get(c).x;
      double y_tail = Sm[t].get(c).y;
      // Removed before the scan so it cannot be matched against itself.
      tracks.set(last, null);
      totalTrackCounter--;
      // Single downward pass: after a join, the scan continues at the next lower index with the
      // new tail, and indices above it are not revisited.
      for(index = last-1; index>=0; index--) {
        ArrayList<int[]> one_track_temp = tracks.get(index);
        if(one_track_temp == null) continue;
        int tt = one_track_temp.get(0)[0];
        int ct = one_track_temp.get(0)[1];
        double x_head = Sm[tt].get(ct).x;
        double y_head = Sm[tt].get(ct).y;
        d = (x_tail - x_head)*(x_tail - x_head) + (y_tail - y_head)*(y_tail - y_head);
        // The head must come strictly after the tail; with gapT = 1, a tail at frame 10 accepts a
        // head at frame 11 or 12 but not 13.
        if(t < tt && tt-t <= gapT+1 && d < r_D2_tr) {
          for(int ii=0; ii < one_track_temp.size(); ii++) {
            one_track_new.add(one_track_temp.get(ii));
          }
          last_point = one_track_temp.size()-1;
          t = one_track_temp.get(last_point)[0];
          c = one_track_temp.get(last_point)[1];
          x_tail = Sm[t].get(c).x;
          y_tail = Sm[t].get(c).y;
          tracks.set(index, null);
          totalTrackCounter--;
        }
      }
      tracks_new.add(one_track_new);
    }
    tracks = tracks_new;
    
    // Iterates backwards so that removing an entry does not shift entries not yet checked.
    if( bRemoveTracksExistingInLastFrame ) {
      for(int i=tracks.size()-1; i >= 0; i--) {
        if( tracks.get(i).get(tracks.get(i).size()-1)[0] == N_frames-1 ) tracks.remove(i);
      }
    }
    
    if( bRemoveTracksExistingInFirstFrame ) {
      for(int i=tracks.size()-1; i >= 0; i--) {
        if( tracks.get(i).get(0)[0] == 0 ) tracks.remove(i);
      }
    }
    
    
    int N_tracks = tracks.size();
    
    String txtname = dirName + "tracks.simple.txt";
    String txtname1 = dirName + "tracks.simple.filtered.txt";
    BufferedWriter writer = null;
    BufferedWriter writer1 = null;
    double x_fake;
    double y_fake;
    double x_prev;
    double y_prev;
    boolean mat[];
    int mat_id[];
    int prev_id;
    int tt;
    double x, y;
    double prevFrameDisp = -1.0;
    int MAX_INTENSITY_VALUE = 255;
    try {
      writer = new BufferedWriter(new FileWriter(txtname));
      writer1 = new BufferedWriter(new FileWriter(txtname1));
      // tracks.simple.txt gets one row per frame for every track, flagged 1 where the track has a
      // point and 0 otherwise. tracks.simple.filtered.txt gets only the real points, each with its
      // frame number.
      for( int i=0; i< N_tracks; i++ ) {
        mat = new boolean[N_frames];
        mat_id = new int[N_frames];
        // The first point's position is used for frames the track does not cover.
        x_fake = Sm[tracks.get(i).get(0)[0]].get(tracks.get(i).get(0)[1])
                    .x;
        y_fake = Sm[tracks.get(i).get(0)[0]].get(tracks.get(i).get(0)[1])
                    .y;
        for( int j=0;j< tracks.get(i).size();j++ ) {
          tt = tracks.get(i).get(j)[0];
          mat[tt] = true;
          mat_id[tt] = tracks.get(i).get(j)[1];
        }
        
        x_prev = x_fake;
        y_prev = y_fake;
        prevFrameDisp = -1.0;
        prev_id = 0;
    
        for( int j=0;j< N_frames;j++ ) {
          if( mat[j] ) {
            x = Sm[j].get(mat_id[j]).x;
            y = Sm[j].get(mat_id[j]).y;
            
            // Displacement is written only when the previous point lies in the directly preceding
            // frame; otherwise -1. For a track starting at frame 0, prev_id is also 0, so -1 is
            // written.
            if(j - prev_id == 1) {
              prevFrameDisp = Math.sqrt((x - x_prev)*(x - x_prev) + (y - y_prev)*(y - y_prev));
            } else {
              prevFrameDisp = -1.0;
            }
            prev_id = j;
            x_prev = x;
            y_prev = y;
        
            writer.write( IJ.d2s(x, 2) + "\t" + IJ.d2s(y, 2) + "\t" + 
                    i + "\t" + "1" + "\t" + IJ.d2s(Sm[j].get(mat_id[j]).I, 2) + "\t" + IJ.d2s(Sm[j].get(mat_id[j]).s, 2) + "\t" + 
                    0 
            );
            writer.newLine();
          
            writer1.write( IJ.d2s(j, 2) + "\t" + IJ.d2s(x, 2) + "\t" + IJ.d2s(y, 2) + "\t" + 
                    i + "\t" + IJ.d2s(prevFrameDisp, 2) + "\t" + IJ.d2s(Sm[j].get(mat_id[j]).I, 2) + "\t" + 
                    IJ.d2s(Sm[j].get(mat_id[j]).s, 2) + "\t" + IJ.d2s(Sm[j].get(mat_id[j]).error, 2) 
            );
            writer1.newLine();

            // Running maximum of point intensity, starting at 255 and truncated to int, later
            // passed to the intensity-in-time routine.
            MAX_INTENSITY_VALUE = (int)(MAX_INTENSITY_VALUE < Sm[j].get(mat_id[j]).I ? Sm[j].get(mat_id[j]).I : MAX_INTENSITY_VALUE);
            
          } else {
            // Filler row: first-point position, presence flag 0, zero intensity and size.
            writer.write( IJ.d2s(x_fake, 2) + "\t" + IJ.d2s(y_fake, 2) + "\t" + 
                    i + "\t" + "0" + "\t" + IJ.d2s(0, 2) + "\t" + IJ.d2s(0, 2) + "\t" + 
                    0 
            );
            writer.newLine();
          } 
        }
      }
      writer1.flush();
      writer.flush();
      writer1.close();
      writer.close();
    } catch ( IOException e ){
      IJ.error("Unable to save particle positions (1)");
    }  
    
    String mdfname = dirName + "tracks.simple.mdf";
    // Writes the MTrackJ data file: header lines, then one Track block per track with one Point
    // line per detection.
    try {
      writer = new BufferedWriter(new FileWriter(mdfname));
      writer.write("MTrackJ 1.4.1 Data File" );
      writer.newLine();
      writer.write("Displaying true true true 1 1 0 0 100 24 0 0 0 1 1 14 0 true true true false" );
      writer.newLine();
      writer.write("Assembly 1 FF0000" );
      writer.newLine();
      writer.write("Cluster 1 FFFF00" );
      writer.newLine();
    } catch ( IOException e ){
      IJ.error("Unable to save particle positions (1)");
      // A failed header aborts everything that follows, including the follow-up routines and the
      // preference handling.
      return;
    }  
    try {
      for( int i=0; i< tracks.size(); i++ ) {
        writer.write("Track " + (i+1) + " " + "00ff00");
        writer.newLine();
        for( int j=0; j< tracks.get(i).size(); j++ ) {
          t = tracks.get(i).get(j)[0];
          id = tracks.get(i).get(j)[1];
          x = Sm[t].get(id).x;
          y = Sm[t].get(id).y;
          // Frames are written 1-based (t+1), while the stored frames are 0-based.
          writer.write("Point " + (j+1) + " " + IJ.d2s(x, 2) + " " + IJ.d2s(y, 2) + " " + 1.0 +
                  " " + (t+1) + " " + "1.0" 
          );
          writer.newLine();
        }
      }
    } catch ( IOException ex ) {
      IJ.error("Unable to save tracks");
    }
    
    try {
      writer.write("End of MTrackJ Data File");
      writer.newLine();
      writer.close();
    } catch ( IOException e ){
      IJ.error("Unable to save particle positions (2)");
    }
    
    MTrackJ_ mtj = null;
    
    // Read some parameters
    boolean mtj_savechanges = Prefs.get("mtj.savechanges", false);
    // The user's MTrackJ preferences are read so they can be restored after the display settings
    // below are forced for this run; if an exception occurs in between, they are not restored.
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
    Prefs.set("mtj.pointstyle", 0);
    
    // Follow-up routines run only when at least one track survived the filters.
    if( tracks.size() != 0 ) {
      SM_Tools_IO.saveDetectionsDriftGrouped(txtname,"");

      if( !isRunAsBatch ) {    
        IJ.log(" ... found "+tracks.size()+" tracks ... done in " + (time_0+System.currentTimeMillis())/1000.0 + " sec.");

        mtj = new MTrackJ_();
        // MTrackJ gets the window ID and the MDF path as a single comma-separated argument.
        mtj.run(""+winid + "," + mdfname);


        IJ.log(" ... running Intensity in time routine");
        // Uses the same imp fetched at the start; it is only fetched in interactive runs.
        SM_Tools_IO.getIntensityInTime(txtname, imp,"track", MAX_INTENSITY_VALUE);
        IJ.log("\\Update: ... running Intensity in time routine ... done");
      } else {
        IJ.log(" ... found "+tracks.size()+" tracks ... tracking is finished in " + (time_0+System.currentTimeMillis())/1000.0 + " sec.");
      }

      IJ.log(" ... running Plot Track Existence routine ");
      SM_Tools_IO.plotTrackExistence(txtname, isRunAsBatch, "track");
      IJ.log("\\Update: ... running Plot Track Existence routine ... done");
    } else {
      IJ.log(" ... found "+tracks.size()+" tracks ... tracking is finished in " + (time_0+System.currentTimeMillis())/1000.0 + " sec.");
    }
      
    // Set back original parameters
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

  }

}
