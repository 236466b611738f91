/*
 * Filters the Gauss-fit detections of the current saved image stack by intensity and sigma ranges.
 * The ranges start from parameters.txt in the image's folder (entries 4 to 7) and can be changed
 * through macro options or a slider dialog. Valid ranges are written back to parameters.txt and a
 * report, the detections are converted to an MDF file with those limits and shown on the image by
 * a new MTrackJ_ instance, and the detections inside the ranges are rewritten, rounded to two
 * decimals, to detections.filtered.txt. State lives in static fields, so the last ranges and the
 * MTrackJ_ instance persist between runs.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import ws.smal.sos.tools.SM_Tools_IO;

public class SM_GUI_GaussFit_filterResults implements PlugInFilter
{    
    /**
     * Set by setup, so run works on the image passed to the most recent setup call.
     */
    private static ImagePlus imp;
    private static double I_min;
    private static double I_max;
    private static double s_min;
    private static double s_max;
    /**
     * Fixed value passed as the last argument of the MDF conversion; no input path changes it.
     */
    private static double err = 800;

    /**
     * Kept across runs so an earlier viewer can be quit before a new one is opened.
     */
    private static MTrackJ_ mtj = null;

    /**
     * Rejects a missing image; otherwise accepts only 8-bit gray, 16-bit and 32-bit stacks, so
     * ImageJ refuses single images before run is called.
     */
    public int setup(String arg, ImagePlus imp) 
    {
        this.imp = imp;
        if (imp == null) {
            IJ.error("Input image required!");
            return DONE;
        }
        return DOES_8G+DOES_16+DOES_32+STACK_REQUIRED;
    }

    
    public void run(ImageProcessor ip_old)
    {
        // The original file's folder is where parameters.txt and detections.txt are read and
        // written, so an image never saved to disk is refused.
        if(imp.getOriginalFileInfo()==null){IJ.error("First save the image and create parameters.txt file"); return;}
        String filename = imp.getTitle();

        int winid = imp.getID();

        String filenamenoext = filename.substring(0,filename.length()-4);
        String dirname = imp.getOriginalFileInfo().directory;          
                
        //  read the stored parameters from the file
        double params[] = SM_Tools_IO.readParametersFromFile(dirname);

        // Indices 4 to 7 hold intensity min/max and sigma min/max; the other stored values are
        // passed through unchanged when saving.
        I_min = params[4];
        I_max = params[5];
        s_min = params[6];
        s_max = params[7];

        // Each macro key overrides one bound; an absent key keeps the stored value because that
        // value is passed back as the default.
        if(Macro.getOptions()!=null)
        {
            I_min = Double.valueOf(Macro.getValue(Macro.getOptions(),"intensity_min",String.valueOf(I_min)));
            I_max = Double.valueOf(Macro.getValue(Macro.getOptions(),"intensity_max",String.valueOf(I_max)));

            s_min = Double.valueOf(Macro.getValue(Macro.getOptions(),"sigma_min",String.valueOf(s_min)));
            s_max = Double.valueOf(Macro.getValue(Macro.getOptions(),"sigma_max",String.valueOf(s_max)));
        }
        else
        {            
            GenericDialog gd=new GenericDialog("Parameters");
            
            // Slider ranges scale with the stored maxima: with I_max 1000 the intensity sliders
            // run from 0 to 1300, and with s_max 2 the sigma sliders run from 0.2 to 3.
            gd.addSlider("Intensity_min",0.0, 1.3*I_max, I_min);
            gd.addSlider("Intensity_max",0.0, 1.3*I_max, I_max);
            
            gd.addSlider("Sigma_min",0.2, 1.5*s_max, s_min);
            gd.addSlider("Sigma_max",0.2, 1.5*s_max, s_max);
            
            gd.showDialog();     

            if (gd.wasCanceled())
                return;
                    
            // Read in the order the sliders were added.
            I_min = gd.getNextNumber() ;
            I_max = gd.getNextNumber() ;
            
            s_min = gd.getNextNumber() ;
            s_max = gd.getNextNumber() ;
            
        }
        
        // Inverted ranges only show a message, and nothing is saved or filtered; equal bounds are
        // accepted.
        if(I_min > I_max || s_min > s_max)
            IJ.showMessage("Check the parameter values!");
        else
        {
            // Rebuilds an 18-value parameter array with the new bounds at positions 4 to 7, so the
            // stored file must supply at least 18 values.
            SM_Tools_IO.saveParametersToFile(new double[]{params[0],params[1],params[2],params[3],I_min,I_max,s_min,s_max,params[8],params[9],params[10],params[11],params[12],params[13],params[14],params[15],params[16],params[17]},dirname);

            SM_Tools_IO.saveParametersToReportFile(dirname, 2);
            
            ImageWindow window;

            // A window ID of 0 falls back to the current image's window.
            if(winid==0)
                window = WindowManager.getCurrentImage().getWindow();
            else
                window = WindowManager.getImage(winid).getWindow();            

            boolean mtj_runs = false;
            // Looks for an MTrackJ listener attached to the image window; the held instance is
            // quit only when such a listener is found and an earlier instance exists.
            WindowListener[] wls = window.getListeners(WindowListener.class);
            for(int i=0; i < wls.length; i++)
                if(wls[i] instanceof MTrackJ)
                    mtj_runs = true;          

            if(mtj_runs && mtj != null)
                mtj.quit();
            
            mtj =  new MTrackJ_();
            
            // The MDF file is written beside detections.txt with .mdf appended, and that path is
            // handed to mtj.run together with the window ID as "id,path".
            SM_Tools_IO.convertDetectionsToMDF(dirname + File.separatorChar + "detections.txt", I_min, I_max,s_min,s_max,err);

            mtj.run(winid + "," + dirname + File.separatorChar + "detections.txt" + ".mdf");
            
            String tempfn = dirname + File.separatorChar + "detections.filtered.txt";
            
            BufferedWriter writer = null;
            BufferedReader br = null;

            try
            {
                int c = 0;

                writer = new BufferedWriter(new FileWriter(tempfn));

                br = new BufferedReader(new FileReader(dirname + File.separatorChar + "detections.txt"));

                String str;

                str = br.readLine();

                // Each line must hold at least ten tab-separated numbers: x, y, t, intensity,
                // sigma, error and four uncertainties; too few tokens raise an unchecked exception
                // that the IOException handler below does not catch.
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
                    double dI = Double.valueOf(items.nextToken());                    
                    double ds = Double.valueOf(items.nextToken());

                    // Bounds are inclusive: with intensity range 100 to 500, a detection at 500 is
                    // kept and one at 500.01 is dropped.
                    if(!(I >= I_min && I <= I_max && s >= s_min && s <= s_max))
                    {
                        str = br.readLine();
                        continue;
                    }
                    
                    c++;
                    writer.write(IJ.d2s(x,2) + "\t" 
                               + IJ.d2s(y,2) + "\t"
                               + IJ.d2s(t,2) + "\t"
                               + IJ.d2s(I,2) + "\t" 
                               + IJ.d2s(s,2) + "\t"
                               + IJ.d2s(er,2) + "\t"
                               + IJ.d2s(dx,2) + "\t"
                               + IJ.d2s(dy,2) + "\t"
                               + IJ.d2s(dI,2) + "\t"
                               + IJ.d2s(ds,2));

                    writer.newLine();
                    str = br.readLine();
                }

                br.close();

                writer.close();

                writer.close();
            }
            catch (IOException ex)
            {
                IJ.error("Unable to save particle positions (3)");
            }
            finally
            {
                // Closing again in finally also covers the IOException path; errors raised while
                // closing are ignored.
                try { if (br != null) br.close(); } catch (IOException ex) { }
                try { if (writer != null) writer.close(); } catch (IOException ex) { }
            }
        }
    }
}
