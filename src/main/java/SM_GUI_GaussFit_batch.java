/*
 * Runs a batch job over a set of folders, each expected to hold an image named after the folder
 * plus a parameters.txt file. Folders and job switches come either from a directory chooser and a
 * checkbox dialog or, when run from a macro, from macro options naming a single folder. For every
 * folder that has both files, detection runs first (single- or multi-threaded Gauss fitting, with
 * the lookup-table flag pushed into the chosen class), then tracking, then clustering, the last
 * two receiving the folder path and the detections file name. The switches are static, so the
 * dialog reopens with the last choices made in the session.
 */
import ij.IJ;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;

import ws.smal.veni.sos2.SM_Clustering_Simple;

public class SM_GUI_GaussFit_batch implements PlugIn {

    /**
     * Folders to process: the chosen directories in dialog mode, or one folder built from the
     * imagefolder option in macro mode.
     */
    File[] omFiles;
    /**
     * Parent directory of the chosen folders, ending in a separator; it becomes dir in dialog
     * mode.
     */
    String omDirectory;
    
    private String plugins_name = IJ.getDirectory("plugins");
    
    /**
     * Static, so a later run in the same session starts from the previous choices; macro mode
     * overwrites them from options with its own defaults, where tracking defaults to false rather
     * than this initial true.
     */
    private static boolean doTracking = true;
    private static boolean doDetection = true;
    private static boolean doClustering = false;
    private static boolean isLUTused = true;
    private static boolean isMultithrededUsed = false;
    
    /**
     * Collects folders and flags, logs them, then processes the folders in order, running the
     * enabled steps in the fixed order detection, tracking, clustering.
     */
    public void run(String args) {        
        
        String dir = "";
        // Default detections file name; only macro mode can change it, and it is passed only to
        // tracking and clustering.
        String detectionsName = "detections.txt";
        
        // No macro options means an interactive run with the chooser and dialog.
        if (Macro.getOptions()==null) 
        {

                try  
                {                                        
                    // The chooser starts at the directory stored under sos.path.batch, which is
                    // updated to the new parent directory after each approved choice.
                    String path = Prefs.get("sos.path.batch","dir.image");
                    path.substring(0, path.length()-1).lastIndexOf(File.separator);
                    JFileChooser fc = new JFileChooser(path);
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);        
                    fc.setMultiSelectionEnabled(true);
                    int returnVal;

                    returnVal = fc.showOpenDialog(null);

                    // Any result other than approval ends the plugin without processing anything.
                    if(returnVal == JFileChooser.APPROVE_OPTION) 
                        ;
                    else 
                        return;      

                    omFiles = fc.getSelectedFiles();
                    // When the multi-selection array is empty, the single selected directory is
                    // used instead, so the loop below still has one entry.
                    if(omFiles.length == 0)
                    {
                        omFiles = new File[1];
                        omFiles[0] = fc.getSelectedFile();
                    }

                    // Folder paths are later rebuilt as this directory plus each folder name, so
                    // all selected folders must sit directly in the chooser's current directory.
                    omDirectory = fc.getCurrentDirectory().getPath() + File.separator;
                    
                    Prefs.set("sos.path.batch",omDirectory);

                } 
                catch(Exception ee)
                {
                    // A chooser failure is shown but does not return; the job dialog below still
                    // opens.
                    IJ.error(stack2string(ee));
                }
 
                GenericDialog gd = new GenericDialog("JOBS:");
                
                gd.addCheckbox("Do detection ? ",doDetection);
                gd.addCheckbox("Do tracking ?",doTracking);
                gd.addCheckbox("Do clustering ?",doClustering);
                gd.addCheckbox("Use lookup table? (faster but less accurate)",isLUTused);
                gd.addCheckbox("Use multithreded (faster) version of the method (BETA)?",isMultithrededUsed);
                
                gd.showDialog();
                if (gd.wasCanceled())
                {
                    return;
                }           

                // Values are read back in the order the checkboxes were added, so the two
                // sequences must be changed together.
                doDetection     = gd.getNextBoolean();
                doTracking      = gd.getNextBoolean();
                doClustering    = gd.getNextBoolean();                
                isLUTused       = gd.getNextBoolean();
                isMultithrededUsed = gd.getNextBoolean();
                
                dir = omDirectory;
        }
        else
        {
            // A trailing separator is stripped so the last path component is the folder name.
            String path = String.valueOf(Macro.getValue( Macro.getOptions(),"imagefolder", ""));
            
            if(path.lastIndexOf(File.separator) == (path.length()-1))
            {
                path = path.substring(0,path.length()-1);
            }
            
            if(path.lastIndexOf(File.separator) == -1)
            {
                IJ.error("Specified in macro folder does not exist!")                ;
            }
            
            // Keeps everything up to and including the last separator, e.g. /data/run1/ becomes
            // /data/run1, giving dir /data/ and folder name run1.
            dir = path.substring(0,path.lastIndexOf(File.separator)+1);
            
            detectionsName  = Macro.getValue(Macro.getOptions(),"detections_name","detections.txt");
            
            // Missing options give detection on, tracking and clustering off, lookup table on and
            // single-threaded; Boolean.valueOf yields false for any text other than true, ignoring
            // case.
            doDetection      = Boolean.valueOf(Macro.getValue(Macro.getOptions(),"dodetection","true"));
            doTracking       = Boolean.valueOf(Macro.getValue(Macro.getOptions(),"dotracking","false"));
            doClustering     = Boolean.valueOf(Macro.getValue(Macro.getOptions(),"doclustering","false"));
            
            isLUTused        = Boolean.valueOf(Macro.getValue(Macro.getOptions(),"uselut","true"));
            isMultithrededUsed = Boolean.valueOf(Macro.getValue(Macro.getOptions(),"usemultithreading","false"));
            
            omFiles = new File[1];
            omFiles[0] = new File(path);
            
            // A missing folder stops the plugin before any logging or processing.
            if(!omFiles[0].exists()){IJ.error("Specified in macro folder does not exist!");return;}                
                
        }
        
        IJ.log(omFiles.length + " files were selected for processing");
        IJ.log("BATCH PROCESSING STARTED at " + getDateTime());  
        IJ.log("Parameters:\n doDetection: " + doDetection + "\n doTracking: " + doTracking + "\n doClustering: " + doClustering + "\n useLUT: " + isLUTused + "\n use Multithrading: " + isMultithrededUsed);

        // Positions and sizes the Log window that the IJ.log calls above write to.
        WindowManager.getFrame("Log").setLocation(30, 30);
        WindowManager.getFrame("Log").setSize(600,300);            
         
        for(int i = 0; i < omFiles.length; i++)
        {
            String fileName = omFiles[i].getName();
            String fileNameTiffBase = fileName.substring(0,fileName.length());        
            
            IJ.log("Open folder: " + fileName);
            
            // Expects dir/<folder>/<folder>.tif and dir/<folder>/parameters.txt, e.g. folder run1
            // under /data/ gives /data/run1/run1.tif.
            String tiff_path = dir + fileNameTiffBase + File.separator + fileNameTiffBase + ".tif";
            String params_path = dir + fileNameTiffBase + File.separator + "parameters" + ".txt";
            
            File f_tiff = new File(tiff_path);
            File f_params = new File(params_path);
                     
            // Folders lacking either file are reported and skipped; the loop continues with the
            // next folder.
            if(f_tiff.exists() && f_params.exists())
            {                
                try
                {                      
                    if(doDetection)
                    {
                        if(!isMultithrededUsed)
                        {
                            // The lookup-table flag is a static field on the fitting class, so it
                            // is set just before each call.
                            SM_GaussFit.isLUTused = isLUTused; 
                            SM_GaussFit.runFromImageJasBatch(tiff_path,params_path);
                        }
                        else
                        {
                            SM_GaussFit_MTH.isLUTused = isLUTused; 
                            SM_GaussFit_MTH.runFromImageJasBatch(tiff_path,params_path);
                        }
                        
                        System.gc();
                    }
                    
                    if(doTracking)
                    {   
                        // Tracking receives the folder path with a trailing separator, the
                        // parameters file and the detections name.
                        SM_Tracker_Simple.runFromImageJasBatch(dir + fileNameTiffBase + File.separator,params_path,detectionsName);
                        
                        System.gc();
                    }
                    
                    if(doClustering)
                    {   
                        SM_Clustering_Simple.runFromImageJasBatch(dir + fileNameTiffBase + File.separator,params_path,detectionsName);
                        
                        System.gc();
                    }                              
                }
                catch(Exception ex)
                {
                    // An exception in any step skips the remaining steps for this folder only; its
                    // stack trace is shown and the next folder is processed.
                    IJ.error(stack2string(ex));
                }
            }
            else
            {
                IJ.showMessage("cannot find either image file (.tif filename might differ) or parameters.txt in folder /" + fileName);
            }
        }   
        
        IJ.log("BATCH PROCESSING FINISHED at " + getDateTime());        
        
    }    
    
    /**
     * Formats the current local time as year/month/day hours:minutes:seconds on a 24-hour clock,
     * for the start and finish log lines.
     */
    private String getDateTime() 
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }    

        
    FileWriter fw;
    
    /**
     * Renders an exception's full stack trace between SOS error marker lines with CRLF endings for
     * display in IJ.error; if printing the trace throws, a fixed text is returned instead.
     */
    public static String stack2string(Exception e) 
    {
        try 
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return "---SOS error---\r\n" + sw.toString() + "------\r\n";
        } 
        catch(Exception e2) 
        {
            return "bad stack2string";
        }
    }
}
