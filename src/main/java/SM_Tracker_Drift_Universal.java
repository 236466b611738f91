/*
 * Estimates the stage drift of a single-molecule movie from its filtered detections, writes it
 * out, and applies it to all detections. run reads the parameters and detections.mask-control.txt
 * from one folder. It links the particles of each pair of consecutive frames with a Hungarian
 * assignment that allows births and deaths. The mean link displacement, negated, becomes that
 * frame's drift step, and the steps are summed from frame 0. The cumulative drift is written as a
 * text table and as an MTrackJ track, which is shown on the current image outside batch mode, and
 * is then added to every row of detections.txt. The three entry points only set the static flags
 * isFromImageJ and isRunAsBatch before calling run, so all state lives in static fields and two
 * runs at once would share it.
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

import ws.smal.Colin.HungarianMatching;
import ws.smal.sos.tools.SM_Particle;
import ws.smal.sos.tools.SM_Tools_IO;

public class SM_Tracker_Drift_Universal {
    /**
     * sigma_D is compared, squared and scaled, with squared coordinate distances, so it is in the
     * units of the detection coordinates; it and the limits below are overwritten from the
     * parameter file on every run.
     */
    private static double sigma_D = 0.0; //defaults
    private static double stdev_scale = 0.0;
    private static int N_frames = 0;
    private static boolean debug = true;

    /**
     * True when started through runFromImageJ or runFromImageJasBatch; when it is false, run only
     * prints a blank line instead of logging a start time to the ImageJ log.
     */
    private static boolean isFromImageJ = false;

    private static double r_D2;
    private static double r_D2_tr;
    /**
     * Read from the parameter file; the detection filter in run tests I_min, s_min and s_max.
     */
    private static double I_min;
    private static double I_max;
    private static double s_min;
    private static double s_max;

    /**
     * When true, no image window is used: no window ID is read, no MTrackJ view is opened, and the
     * drift track is centred on (0, 0).
     */
    public static boolean isRunAsBatch = false;
    private static MTrackJ_ mtj = null;

    /**
     * Cost of forbidden entries of the assignment matrix: pairs farther apart than the linking
     * radius, and the off-diagonal cells of the birth and death blocks.
     */
    public static double MAX_COST = 1000.0;
    /**
     * Birth and death costs are reset to r_D2 in each run, so leaving a particle unlinked costs
     * the same as a link at the edge of the radius.
     */
    public static double COST_BIRTH = 45.0;
    public static double COST_DEATH = 45.0;
    /**
     * Cost of the block where a birth dummy meets a death dummy, which lets unused dummies pair up
     * at no cost.
     */
    public static double DUMMY_COST = 0.0;

    public SM_Tracker_Drift_Universal() {
    }

    /**
     * Command-line entry: expects five arguments and treats the folder of the first one, kept with
     * its trailing separator, as the folder holding the parameter and detection files.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 5)
            System.out.println("ERROR: wrong number of parameters\r\n   Usage: SM_TRacker imagefilename parameterfilename roifile Nparticles Nframesforprocessing");
        else {
            System.out.println("----------------------------------------------------");
            System.out.println("Single Molecule Tracker (running on " + Runtime.getRuntime().availableProcessors() + " CPUs)");
            System.out.println("----------------------------------------------------");
            N_frames = Integer.valueOf(args[4]).intValue();
            // run as batch on the folder of the image, whose parameters.txt is read
            isRunAsBatch = true;
            // Substring up to lastIndexOf + 1 keeps the separator, e.g. "/data/run1/movie.tif"
            // gives "/data/run1/", to which run appends the file names directly.
            run(args[0].substring(0, args[0].lastIndexOf(File.separator) + 1), args[1]);
        }
    }


    /**
     * Interactive ImageJ entry: logs the start time, reads the current image, and finally displays
     * the drift track on it with MTrackJ, so an image must be open.
     */
    public static void runFromImageJ(String dirName, String strParameters)
            throws Exception {

        isFromImageJ = true;
        isRunAsBatch = false;
        run(dirName, strParameters);
    }

    /**
     * ImageJ entry without a window: no start log, no current image and no MTrackJ display, but
     * all output files are still written.
     */
    public static void runFromImageJasBatch(String dirName, String strParameters)
            throws Exception {

        isFromImageJ = true;
        isRunAsBatch = true;
        run(dirName, strParameters);

    }

    /**
     * Does the whole job in one pass: parameters, two reads of the filtered detections,
     * frame-by-frame assignment, then the drift table, the MTrackJ file, the optional display and
     * the corrected detections. A read failure on the mask-control file ends the run with an
     * ImageJ error before anything is written.
     */
    public static void run(String dirName, String strParameters)
            throws Exception {

        /* Read the tracking parameters from the directory */
        String filename = dirName + "detections.mask-control.txt";
        // Indices 2 to 8 of the returned array give sigma_D, stdev_scale, the intensity and width
        // limits, and a frame count; the frame count is replaced below by the one found in the
        // detections.
        double result[] = SM_Tools_IO.readParametersFromFile(dirName);
        sigma_D = result[2];
        I_min = result[4];
        I_max = result[5];
        s_min = result[6];
        s_max = result[7];
        N_frames = (int) result[8];
        stdev_scale = result[3];
        if (isFromImageJ == false) {
            System.out.println(" ");
        }
        else if (isFromImageJ == true && isRunAsBatch == false) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            IJ.log(" ... drift correction started on " + sdf.format(cal.getTime()));
        }


        // squared linking radius of 3 * sigma_D
        r_D2 = 9.0 * sigma_D * sigma_D;

        r_D2_tr = r_D2 * stdev_scale * stdev_scale;

        // birth and death costs equal to the maximal squared linking distance
        COST_BIRTH = r_D2;
        // A link of squared distance dd costs dd, while leaving both of its particles unlinked
        // costs 2 * r_D2; with r_D2 = 9, a link at dd = 8 therefore saves 10.
        COST_DEATH = r_D2;

        // the current image is only used outside batch mode
        int winid = 0;
        ImagePlus imp = null;

        if (isRunAsBatch == false){
            // The active image's ID is later passed to MTrackJ, and its size centres the drift
            // track.
            imp = WindowManager.getCurrentImage();
            winid = imp.getID();
        }


        long time_0 = -System.currentTimeMillis();

        // the number of frames is taken from the frame of the last detection
        try {
            BufferedReader br = new BufferedReader(new FileReader(filename));
            String str = br.readLine();
            while (str != null) {
                // Each line must hold at least six tab-separated numbers: x, y, frame, intensity,
                // width and an error value; the frame is rounded, so 3.0 and 2.6 both give frame
                // 3.
                StringTokenizer items = new StringTokenizer(str, "\t");
                float x = Float.valueOf(items.nextToken()).floatValue();
                float y = Float.valueOf(items.nextToken()).floatValue();
                int t = (int) Math.round(Double.valueOf(items.nextToken()).doubleValue());
                float I = Float.valueOf(items.nextToken()).floatValue();
                float s = Float.valueOf(items.nextToken()).floatValue();
                float err = Float.valueOf(items.nextToken()).floatValue();
                // Overwritten on every line, so N_frames becomes the last line's frame plus one,
                // e.g. a last line in frame 499 gives 500 frames. The arrays below are sized from
                // it, so the file must end with its highest frame.
                N_frames = t+1;
                str = br.readLine();
            }
            br.close();
        } catch (IOException ex) {
            IJ.error("Unable to read " + filename);
            return;
        }

        // initialize
        ArrayList<SM_Particle> Sm[] = new ArrayList[N_frames];
        // One list per frame, so Sm[t] holds the kept detections of frame t in file order; a frame
        // with no kept detections stays an empty list.
        for (int i = 0; i < Sm.length; i++) {
            Sm[i] = new ArrayList<SM_Particle>();
        }


        try {
            BufferedReader br = new BufferedReader(new FileReader(filename));
            String str = br.readLine();
            while (str != null) {
                StringTokenizer items = new StringTokenizer(str, "\t");
                float x = Float.valueOf(items.nextToken()).floatValue();
                float y = Float.valueOf(items.nextToken()).floatValue();
                int t = (int) Math.round(Double.valueOf(items.nextToken()).doubleValue());
                float I = Float.valueOf(items.nextToken()).floatValue();
                float s = Float.valueOf(items.nextToken()).floatValue();
                float err = Float.valueOf(items.nextToken()).floatValue();

                if (I >= I_min && s >= s_min && s <= s_max) {    // limits on intensity and std
                    // Sm is indexed by the rounded frame, which must lie below N_frames as found
                    // in the first pass.
                    Sm[t].add(new SM_Particle(x, y, -1, I, s, err));
                }
                str = br.readLine();
            }
            br.close();
        } catch (IOException ex) {
            IJ.error("Unable to read " + filename);
            return;
        }

        // cumulative drift per frame
        double xy_drift[][] = new double[N_frames][2]; // 0 index == first frame
        // Frame 0 is the reference, so its drift is zero and each later entry adds one
        // frame-to-frame step.
        xy_drift[0] = new double[]{0.0, 0.0};
        double displacementVectorX, displacementVectorY;
        // Each iteration matches frame tt to frame tt+1; with N_frames = 1 the loop is skipped and
        // only the zero drift of frame 0 is written.
        for (int tt = 0; tt < N_frames-1; tt++) {

            // prepare for the cost matrix creation
            int n0 = Sm[tt].size();
            int n1 = Sm[tt+1].size();
            // The square matrix has n0 + n1 rows and columns. Rows 0..n0-1 are particles of frame
            // tt and rows from n0 are birth dummies. Columns 0..n1-1 are particles of frame tt+1
            // and columns from n1 are death dummies.
            int n = n1+n0;
            {
                double[][] costMatrix = new double[n][n];
                for (int j = 0; j < n; j++) {
                    for (int i = 0; i < n; i++) {
                        //fill everything with the maximal cost before assigning allowable costs
                        costMatrix[j][i] = MAX_COST;
                    }
                }

                for (int i = 0; i < n0; i++) {
                    SM_Particle from = Sm[tt].get(i);
                    for (int j = 0; j < n1; j++) {
                        SM_Particle to = Sm[tt+1].get(j);

                        // dd is the square distance between the particles
                        // if that is greater than r_D2, the cost is set to MAX_COST

                        double dd = (Math.pow(from.x - to.x, 2.0) + Math.pow(from.y - to.y, 2.0));
                        // Example with r_D2 = 9: a move of (2, 1) gives dd = 5 and cost 5, while a
                        // move of (3, 1) gives dd = 10 and MAX_COST.
                        double cost = (dd - r_D2) > 0.0 ? MAX_COST : dd;
                        costMatrix[i][j] = cost;
                        // The swapped indices make the pair loop cover every cell of the n1 by n0
                        // block of birth-dummy rows and death-dummy columns exactly once.
                        costMatrix[j + n0][i + n1] = DUMMY_COST;


                        }
                    }

                // dummy rows for birth
                for (int i = 0; i < n1; i++) {
                    // Only the diagonal of the birth block is allowed, so particle j of frame tt+1
                    // can stay unmatched only through birth row n0 + j; the other cells keep
                    // MAX_COST.
                    costMatrix[i + n0][i] = COST_BIRTH;
                }
                // dummy columns for death
                for (int i = 0; i < n0; i++) {
                    // Likewise, particle i of frame tt can stay unmatched only through death
                    // column n1 + i.
                    costMatrix[i][i + n1] = COST_DEATH;
                }


                // finish creating the cost matrix, run hungarian matching to optimize
                displacementVectorX = 0.0;
                displacementVectorY = 0.0;
                int nDispVector = 0;
                // When both frames are empty, n is 0 and the step stays (0, 0), so the drift
                // carries over unchanged.
                if (n > 0) {
                    boolean[][] assignments = null;
                    try {
                        HungarianMatching HM = new HungarianMatching(costMatrix);
                        // optimize yields an n by n boolean matrix; only its top-left n0 by n1
                        // block, the real links, is read below.
                        assignments = HM.optimize();
                    }
                    catch (Exception ex) {
                        System.out.println("ERROR");
                    }

                    //string representation of the assignment matrix
                    String temp = "";
                    for (int i = 0; i < n0; i++) {
                        for (int j = 0; j < n1; j++) {
                            if (assignments[i][j]) {
                                temp = temp + "x";
                                // The displacement is accumulated with a minus sign, so drift is
                                // the opposite of the particles' motion. Example: a particle going
                                // from (10, 10) to (12, 11) adds (-2, -1).
                                displacementVectorX = displacementVectorX - (Sm[tt+1].get(j).x - Sm[tt].get(i).x);
                                displacementVectorY = displacementVectorY - (Sm[tt+1].get(j).y - Sm[tt].get(i).y);

                                nDispVector += 1;
                            } else
                                temp = temp + ".";
                        }
                        temp = temp + "\n";
                    }

                }  // end of nr of particles in this frame >0

                // Mean over all links of this frame pair; with no links the step stays zero.
                if (nDispVector > 0) {
                    displacementVectorX = displacementVectorX / nDispVector;
                    displacementVectorY = displacementVectorY / nDispVector;
                }

                // Example: steps of (-2, -1) and then (-1, 0) give a drift of (-2, -1) at frame 1
                // and (-3, -1) at frame 2.
                xy_drift[tt+1][0] = xy_drift[tt][0] + displacementVectorX;
                xy_drift[tt+1][1] = xy_drift[tt][1] + displacementVectorY;
        }
    }  // end of frame


        /* write drift to file
        disp(0-->t)X:   displacement of measurement referred to frame1, x
        disp(0-->t)Y:   displacement of measurement referred to frame1, y
        disp(t-->t+1)X: displacement of measurement referred to previous frame, x
        disp(t-->t+1)Y: displacement of measurement referred to previous frame, y

        If there is already such a drift.mask-control.txt, it should be overridden
        */
        String driftname = dirName + "drift.mask-control.txt";
        BufferedWriter writer2 = null;
        try {
            writer2 = new BufferedWriter(new FileWriter(driftname));
            writer2.write("disp(0->t)X \tdisp(0->t)Y \tdisp(t->t+1)X \tdisp(t->t+1)Y");
            writer2.newLine();
            // repeat N frames times
            for (int i=0; i < xy_drift.length; i++) {
                // Row i holds the cumulative drift and the step from frame i-1, recovered as a
                // difference; with drifts (-2, -1) and (-3, -1), row 2 reads -3, -1, -1, 0. Row 0
                // has no previous frame and writes literal zeros.
                if (i > 0)
                    writer2.write(IJ.d2s(xy_drift[i][0], 8) + "\t" + IJ.d2s(xy_drift[i][1], 8) +"\t"+ IJ.d2s(-xy_drift[i-1][0] + xy_drift[i][0], 8) + "\t" + IJ.d2s(-xy_drift[i-1][1] + xy_drift[i][1], 8));
                else
                    writer2.write(IJ.d2s(xy_drift[i][0], 8) + "\t" + IJ.d2s(xy_drift[i][1], 8) +"\t"+ "0.0" + "\t" + "0.0");

                writer2.newLine();
                }

            writer2.close();
        }
        catch (IOException e) {
            IJ.error("Unable to save particle positions (1)");
        }

        // write the drift as a single MTrackJ track around the image center
        BufferedWriter writer = null;
        String mdfname = dirName + "drift.mask-control.mdf";

        try {
            // The header, display, assembly and cluster lines come before the track. If opening or
            // writing them fails, the run stops here, so neither the MTrackJ view nor the
            // corrected detections are produced.
            writer = new BufferedWriter(new FileWriter(mdfname));
            writer.write("MTrackJ 1.4.1 Data File");
            writer.newLine();
            //display options
            writer.write("Displaying true true true 1 1 0 0 100 24 0 0 0 1 1 14 0 true true true false");
            writer.newLine();
            writer.write("Assembly 1 FF0000");
            writer.newLine();
            writer.write("Cluster 1 FFFF00");
            writer.newLine();
        } catch (IOException e) {
            IJ.error("Unable to save center of mass drift");
            return;
        }
        try {
            writer.write("Track 1 00ff00");
            writer.newLine();
            // no image is open in batch mode
            int centerX = imp != null ? imp.getWidth()/2 : 0;
            int centerY = imp != null ? imp.getHeight()/2 : 0;
            for (int t = 0; t < N_frames; t++) {
                //mid position
                double x = (centerX - xy_drift[t][0]);
                double y = (centerY - xy_drift[t][1]);
                writer.write("Point" + " " + (t + 1) + " " + IJ.d2s(x,2) + " " + IJ.d2s(y,2) + " " + "1.0" + " " + (t + 1) + " " + "1.0");
                writer.newLine();
            }
        } catch (IOException ex) {
            IJ.error("Unable to save tracks");
        }
        try {
            writer.write("End of MTrackJ Data File");
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            IJ.error("Unable to save particle positions (2)");
        }

        //save old prefs for MTJ
        boolean mtj_savechanges = Prefs.get("mtj.savechanges", false);
        boolean mtj_showonlytrackscurrentchannel = Prefs.get("mtj.showonlytrackscurrentchannel", true);
        boolean mtj_showonlypointscurrenttime = Prefs.get("mtj.showonlypointscurrenttime", true);
        boolean mtj_showonlytrackscurrenttime = Prefs.get("mtj.showonlytrackscurrenttime", true);
        boolean mtj_confirmquit  = Prefs.get("mtj.confirmquit", false);
        boolean mtj_showactivetrack = Prefs.get("mtj.showactivetrack", true);
        boolean mtj_showfinishedtracks = Prefs.get("mtj.showfinishedtracks", true);
        boolean mtj_usedispmdf = Prefs.get("mtj.usedispmdf", false);

        int mtj_trackwidth = (int) Prefs.get("mtj.trackwidth", 1.0);
        int mtj_coloring = (int) Prefs.get("mtj.coloring", 1.0);
        int mtj_fontsize = (int) Prefs.get("mtj.fontsize", 0.0);
        int mtj_pointsize = (int) Prefs.get("mtj.pointsize", 24.0);
        int mtj_pointshape = (int)  Prefs.get("mtj.pointshape", 0.0);
        int mtj_pointstyle = (int) Prefs.get("mtj.pointstyle", 0.0);

        Prefs.set("mtj.savechanges", false);
        Prefs.set("mtj.showonlytrackscurrentchannel", true);
        Prefs.set("mtj.showonlypointscurrenttime", true);
        Prefs.set("mtj.showonlytrackscurrenttime", true);

        // no message box asking for confirmation to quit
        Prefs.set("mtj.confirmquit", false);

        Prefs.set("mtj.showactivetrack", true);
        Prefs.set("mtj.showfinishedtracks", true);

        // use the display settings stored in the mdf
        Prefs.set("mtj.usedispmdf", true);
        Prefs.set("mtj.trackwidth", 1);
        Prefs.set("mtj.coloring", 1);
        Prefs.set("mtj.fontsize", 14);
        Prefs.set("mtj.pointsize", 24);
        Prefs.set("mtj.pointshape", 0);
        Prefs.set("mtj.pointstyle", 0);

        // show the drift track on the current image
        if (isRunAsBatch == false) {
                MTrackJ_ mtj = new MTrackJ_();
                // The argument string joins the window ID and the MDF path with a comma; the
                // overridden preferences must already be set before this call.
                mtj.run(winid + "," + mdfname);
            }

        // restore the old prefs

        Prefs.set("mtj.savechanges", mtj_savechanges);
        Prefs.set("mtj.showonlytrackscurrentchannel", mtj_showonlytrackscurrentchannel);
        Prefs.set("mtj.showonlypointscurrenttime", mtj_showonlypointscurrenttime);
        Prefs.set("mtj.showonlytrackscurrenttime", mtj_showonlytrackscurrenttime);

        Prefs.set("mtj.confirmquit", mtj_confirmquit);
        Prefs.set("mtj.showactivetrack", mtj_showactivetrack);
        Prefs.set("mtj.showfinishedtracks",mtj_showfinishedtracks);
        Prefs.set("mtj.usedispmdf",mtj_usedispmdf);

        Prefs.set("mtj.trackwidth",mtj_trackwidth);
        Prefs.set("mtj.coloring", mtj_coloring);
        Prefs.set("mtj.fontsize", mtj_fontsize);
        Prefs.set("mtj.pointsize", mtj_pointsize);
        Prefs.set("mtj.pointshape", mtj_pointshape);
        Prefs.set("mtj.pointstyle", mtj_pointstyle);


        // save a drift-corrected detections file
        String tempfn = dirName +File.separatorChar+"detections.drift-corrected.txt";
        int c = 0;
        writer = null;
        BufferedReader br = null;
        try {
            writer = new BufferedWriter(new FileWriter(tempfn));
            // All detections from detections.txt are corrected, without the intensity or width
            // filter. Each line needs ten tab-separated columns. Frames at or after N_frames take
            // the drift of the last frame, as a frame without matches keeps the drift before it.
            br = new BufferedReader(
                    new FileReader(dirName + File.separatorChar + "detections.txt")
            );

            String str = br.readLine();
            while (str != null) {
                StringTokenizer items = new StringTokenizer(str, "\t");
                double x = Double.valueOf(items.nextToken()).doubleValue();
                double y = Double.valueOf(items.nextToken()).doubleValue();
                double t = Double.valueOf(items.nextToken()).doubleValue();
                double I = Double.valueOf(items.nextToken()).doubleValue();
                double s = Double.valueOf(items.nextToken()).doubleValue();
                double er = Double.valueOf(items.nextToken()).doubleValue();
                double dx = Double.valueOf(items.nextToken()).doubleValue();
                double dy = Double.valueOf(items.nextToken()).doubleValue();
                double dI = Double.valueOf(items.nextToken()).doubleValue();
                double ds = Double.valueOf(items.nextToken()).doubleValue();

                // Example: a row at t = 2.4 rounds to frame 2 and takes the drift (-3, -1), so
                // (100, 50) becomes (97, 49).
                x = x + xy_drift[Math.min((int) Math.round(t), N_frames-1)][0];
                y = y + xy_drift[Math.min((int) Math.round(t), N_frames-1)][1];
                c++;

                // All ten values are written with two decimals, so the frame column and the
                // uncertainty columns are rounded as well.
                writer.write(IJ.d2s(x,2) + "\t" + IJ.d2s(y,2) + "\t" +
                        IJ.d2s(t,2) + "\t" + IJ.d2s(I,2) + "\t" +
                        IJ.d2s(s,2) + "\t" + IJ.d2s(er,2) + "\t" +
                        IJ.d2s(dx,2) + "\t" + IJ.d2s(dy,2) + "\t" +
                        IJ.d2s(dI,2) + "\t" + IJ.d2s(ds,2));
                writer.newLine();
                str = br.readLine();
                }
            writer.close();
        }
        catch (IOException ex) {
            IJ.error("Unable to save particle positions (3)");
        }
        finally {
            // The finally block closes the reader even when reading fails; the writer is closed
            // only on success.
            if (br != null) br.close();
        }

        // The corrected file is handed on to SM_Tools_IO.convertDetectionsToMDF, with 0.0 and
        // Double.MAX_VALUE as its limits.
        SM_Tools_IO.convertDetectionsToMDF(dirName + File.separatorChar+"detections.drift-corrected.txt",
                0.0, Double.MAX_VALUE,
                0.0, Double.MAX_VALUE,
                Double.MAX_VALUE);

    }

}
