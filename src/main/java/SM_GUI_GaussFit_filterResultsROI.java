/*
 * Filters detections by regions drawn in the ROI Manager over a sigma-intensity histogram. It
 * loads every line of detections.txt from the image's folder, maps each detection's sigma and
 * intensity to a histogram pixel using the bounds and bin widths in parameters.txt, and keeps it
 * only if some area ROI contains that pixel. Survivors are written to detections.filtered.txt,
 * which is converted to MDF and shown on the image window by a fresh MTrackJ_ instance. The ROIs
 * are saved to parameters.roi.zip, and the MTrackJ preferences are replaced by fixed display
 * settings around the launch and then restored.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import ws.smal.sos.tools.SM_Tools_IO;

public class SM_GUI_GaussFit_filterResultsROI implements PlugInFilter
{    
    /**
     * Set by setup, so run works on the image passed to the most recent setup call.
     */
    private static ImagePlus imp;
    private static double I_min;
    private static double I_max;
    /**
     * Histogram bin widths for intensity and sigma, read from parameter entries 16 and 17.
     */
    private static double dI;
    private static double dS;
    private static double s_min;
    private static double s_max;    
    
    private static MTrackJ_ mtj = null;

    /**
     * Besides needing an image stack, this also requires the ROI Manager to be open, because run
     * uses its ROIs as the filter regions.
     */
    public int setup(String arg, ImagePlus imp) 
    {
        this.imp = imp;
        if (imp == null) {
            IJ.error("Input image required!");
            return DONE;
        }
        if(RoiManager.getInstance() == null){
            IJ.error("Roi Manager is not opened!");
            return DONE;
        }
        
        return DOES_8G+DOES_16+DOES_32+STACK_REQUIRED;
    }

    
    public void run(ImageProcessor ip_old)
    {
        if(imp.getOriginalFileInfo()==null){IJ.error("First save the image and create parameters.txt file"); return;}
        String filename = imp.getTitle();

        int winid = imp.getID();

        String filenamenoext = filename.substring(0,filename.length()-4);
        String dirname = imp.getOriginalFileInfo().directory;          
                
        //  read the stored parameters from the file
        double params[] = SM_Tools_IO.readParametersFromFile(dirname);

        I_min = params[4];
        I_max = params[5];
        s_min = params[6];
        s_max = params[7];
        
        dI = params[16];
        dS = params[17];
        
        // Each detection is stored as ten values in file column order, with intensity at index 3
        // and sigma at index 4.
        ArrayList<double[]> allDetectyions = new ArrayList<>();
        
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(dirname + File.separatorChar + "detections.txt"));

            String str;

            str = br.readLine();

            while (str != null)
            {                    
                StringTokenizer items = new StringTokenizer(str,"\t");

                double x = Double.valueOf(items.nextToken());
                double y = Double.valueOf(items.nextToken());
                double t = Double.valueOf(items.nextToken());
                double I = Double.valueOf(items.nextToken());
                double s = Double.valueOf(items.nextToken());
                double er = Double.valueOf(items.nextToken());
                double dx = Double.valueOf(items.nextToken());
                double dy = Double.valueOf(items.nextToken());
                // This local dI is the per-detection intensity uncertainty and hides the static
                // bin width only inside the loop.
                double dI = Double.valueOf(items.nextToken());  
                double ds = Double.valueOf(items.nextToken());

                allDetectyions.add(new double[]{x,y,t,I,s,er,dx,dy,dI,ds});
                    
                str = br.readLine();
            }

            br.close();
        }
        catch (IOException ex)
        {
            // Returning here skips filtering, the ROI save and the display.
            IJ.error("Unable to load particle positions (3)");
            return;
        }
        finally
        {
            try { if (br != null) br.close(); } catch (IOException ex) { }
        }
        
        RoiManager rm = RoiManager.getInstance();
        
        Roi roi[] = rm.getRoisAsArray();
        
        // Stores the current ROIs beside parameters.txt on every run, replacing any earlier file.
        rm.runCommand("Save", dirname + File.separatorChar + "parameters.roi.zip"); //std saving
        
        // Bin counts along each axis, e.g. intensity 0 to 1000 with dI 50 gives 21 rows, and sigma
        // 0.5 to 2.5 with dS 0.5 gives 5 columns.
        int dimsI = (int)((I_max-I_min)/dI) + 1;
        int dimsS = (int)((s_max-s_min)/dS) + 1;       
        
        // keep only detections whose (sigma, intensity) histogram bin lies inside one of the ROIs
        for(int i = 0; i < allDetectyions.size(); i++)
        {    
            double sI[] = allDetectyions.get(i);
            
            // The column comes from sigma and the row from intensity; the 1e-6 keeps a value lying
            // exactly on a bin edge in that bin despite rounding, and out-of-range values clamp to
            // the first or last bin.
            int hist_x = (int)((sI[4]-s_min + 1e-6)/dS);
            int hist_y = (int)((sI[3]-I_min + 1e-6)/dI);
            
            hist_x = hist_x < 0 ? 0 : hist_x;
            hist_x = hist_x >= dimsS ? dimsS - 1 : hist_x;            
            
            hist_y = hist_y < 0 ? 0 : hist_y;
            hist_y = hist_y >= dimsI ? dimsI - 1 : hist_y; 
            
            // Flips the row so the highest intensity bin maps to row 0 at the top, e.g. I_min 0,
            // dI 50 and 21 rows put intensity 120 in bin 2 and row 18.
            hist_y = dimsI - 1 - hist_y;
        
            boolean found = false;
            for(int r = 0; r < roi.length; r++)
            {
                Roi r_ = roi[r];
                
                // Only area types up to TRACED_ROI in ImageJ's numbering (rectangle, oval,
                // polygon, freehand, traced) are tested; line and point selections are ignored.
                if(r_.getType() <= Roi.TRACED_ROI)
                {
                    // A detection is kept if any ROI holds its bin; the loop continues after a
                    // match, which leaves the result unchanged.
                    if(r_.contains(hist_x, hist_y))
                    {
                        found = true;
                    }
                }
            }
            
            // Rejects are marked null rather than removed, so this index loop stays in step with
            // the list.
            if(!found)
                allDetectyions.set(i, null);
        }
        
        // Removes from the end so each removal leaves the indices still to be visited unchanged.
        for(int i = allDetectyions.size()-1; i >= 0; i--)
        {   //remove nulls
            if(allDetectyions.get(i) == null)
                allDetectyions.remove(i);
        }
        
        String tempfn = dirname + File.separatorChar + "detections.filtered.txt";
        
        BufferedWriter writer = null;
        
        try
        {
            writer = new BufferedWriter(new FileWriter(tempfn));

            for(int i = 0; i < allDetectyions.size(); i++)
            {
                double part[] = allDetectyions.get(i);

                writer.write(IJ.d2s(part[0],2) + "\t" 
                          + IJ.d2s(part[1],2) + "\t"
                          + IJ.d2s(part[2],2) + "\t"
                          + IJ.d2s(part[3],2) + "\t" 
                          + IJ.d2s(part[4],2) + "\t"
                          + IJ.d2s(part[5],2) + "\t"
                          + IJ.d2s(part[6],2) + "\t"
                          + IJ.d2s(part[7],2) + "\t"
                          + IJ.d2s(part[8],2) + "\t"
                          + IJ.d2s(part[9],2));
                    
                writer.newLine();
            }

            writer.close();
        }
        catch (IOException ex)
        {
            IJ.error("Unable to save particle positions (3)");
        }
        finally
        {
            try { if (writer != null) writer.close(); } catch (IOException ex) { }
        }
        
        // Conversion gets limits from 0 to Double.MAX_VALUE, since the selection was already made
        // by the ROIs above.
        SM_Tools_IO.convertDetectionsToMDF(dirname + File.separatorChar + "detections.filtered.txt", 0, Double.MAX_VALUE,0,Double.MAX_VALUE, Double.MAX_VALUE);
        
        // Picks the image window whose title contains .tif but not histogram.tif; if several
        // match, the last in the ID list wins, and if none match, the current image is used.
        int[] winIDs = WindowManager.getIDList();
        
        int imWinID = 0;
        
        for(int i = 0; i < winIDs.length; i++)
        {
            if(WindowManager.getImage(winIDs[i]).getTitle().toLowerCase().contains(".tif") && !WindowManager.getImage(winIDs[i]).getTitle().toLowerCase().contains("histogram.tif"))
            {
                imWinID = winIDs[i];
            }
        }
        
        ImageWindow window;

        if(imWinID == 0)
            window = WindowManager.getCurrentImage().getWindow();
        else
            window = WindowManager.getImage(imWinID).getWindow();           
        
        boolean mtj_runs = false;
        WindowListener[] wls = window.getListeners(WindowListener.class);
        for(int i=0; i<wls.length; i++)
            if(wls[i] instanceof MTrackJ)
                mtj_runs = true;          
            
        if(mtj_runs && mtj != null)
            mtj.quit();

        mtj =  new MTrackJ_();
        
        // Saves the user's MTrackJ preferences so they can be put back after launch, while the
        // viewer opens with fixed settings such as usedispmdf on and font size 14.
        boolean mtj_savechanges = Prefs.get("mtj.savechanges",false);
        boolean mtj_showonlytrackscurrentchannel = Prefs.get("mtj.showonlytrackscurrentchannel",true);
        boolean mtj_showonlypointscurrenttime = Prefs.get("mtj.showonlypointscurrenttime",true);
        boolean mtj_showonlytrackscurrenttime = Prefs.get("mtj.showonlytrackscurrenttime",true);
        boolean mtj_confirmquit = Prefs.get("mtj.confirmquit",false);
        boolean mtj_showactivetrack = Prefs.get("mtj.showactivetrack",true);
        boolean mtj_showfinishedtracks = Prefs.get("mtj.showfinishedtracks",true);       
        boolean mtj_usedispmdf = Prefs.get("mtj.usedispmdf",false);
        
        int mtj_trackwidth = (int)Prefs.get("mtj.trackwidth",1);
        int mtj_coloring = (int)Prefs.get("mtj.coloring",1);
        int mtj_fontsize = (int)Prefs.get("mtj.fontsize",0);
        int mtj_pointsize = (int)Prefs.get("mtj.pointsize",24);
        int mtj_pointshape = (int)Prefs.get("mtj.pointshape",0);
        int mtj_pointstyle = (int)Prefs.get("mtj.pointstyle",0);
        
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

        // Runs with the chosen window ID and the filtered MDF path as "id,path"; the saved
        // preferences are restored once this call returns.
        mtj.run(imWinID + "," + dirname + File.separatorChar + "detections.filtered.txt" + ".mdf");
        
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
