/*
 * Runs the detection, tracking and clustering steps over a batch of data folders, which are either
 * picked by hand or named by a macro. Runs started by hand use a directory chooser, which
 * remembers the last folder in the preference sos.path.batch, and then a dialog to pick the jobs.
 * Macro runs take one folder from the imagefolder key and the job flags from the dodetection,
 * dotracking and doclustering keys. Each folder must hold an image named after the folder plus
 * parameters.txt. The chosen steps run in that fixed order for each folder, and the log records
 * the start and finish times.
 */
package ws.smal.veni.sos2;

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

public class Batch_GaussFit implements PlugIn {
    
    FileWriter fw;
    /**
     * Folders to process; each name is joined to the dir computed in run to build its paths.
     */
    File[] omFiles;

    String omDirectory;

    /**
     * Start folder for the chooser when neither a saved batch path nor an image directory exists.
     */
    private String plugins_name = IJ.getDirectory("plugins");
    /**
     * Static, so the dialog's choices carry over to the next interactive run in the same session;
     * macro runs overwrite them.
     */
    private static boolean doTracking = true;
    private static boolean doDetection = true;
    private static boolean doClustering = false;
	
	public void run(String args) {
	    
	    String dir = "";
	    
	    // No macro options means the plugin was started by hand, so this branch asks for the
	    // folders and the jobs.
	    if (Macro.getOptions() == null) {
	        try {
                String path =
                    Prefs.get("sos.path.batch",
                        Prefs.getString("dir.image"));
                path = (path == null) ? plugins_name : path;
                
                // Drops the trailing character before searching, so a saved "/data/run/" gives
                // initPath "/data", the parent of the last batch directory; a path with no parent
                // gives "", the chooser's default folder.
                int index = path.substring(0, path.length() - 1).lastIndexOf(
                    File.separator);
                String initPath = path.substring(0, Math.max(index, 0));
                
                JFileChooser fc = new JFileChooser(initPath);
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setMultiSelectionEnabled(true);
                
                int returnVal = fc.showOpenDialog(null);
                if (returnVal != JFileChooser.APPROVE_OPTION)
                    return;
                
                omFiles = fc.getSelectedFiles();
                // When the chooser reports no multiple selection, the single selected folder is
                // used instead.
                if (omFiles.length == 0) {
                    omFiles = new File[1];
                    omFiles[0] = fc.getSelectedFile();
                }
                // Later paths join this parent folder with each folder name, so the selected
                // folders must sit directly inside it.
                omDirectory = fc.getCurrentDirectory().getPath() + File.separator;
                Prefs.set("sos.path.batch", omDirectory);
	            
	        } catch (Exception ee) {
                IJ.error(stack2string(ee));
                return;
          }
	        
	        GenericDialog gd = new GenericDialog("JOBS:");
	        gd.addCheckbox("Do detection ? ", doDetection);
	        gd.addCheckbox("Do tracking ?", doTracking);
	        gd.addCheckbox("Do clustering ?", doClustering);
	        gd.showDialog();
	        if (gd.wasCanceled()) return;
	        // getNextBoolean reads the checkboxes in the order they were added, so this order must
	        // match the addCheckbox calls above.
	        doDetection = gd.getNextBoolean();
	        doTracking =  gd.getNextBoolean();
	        doClustering = gd.getNextBoolean();
	        dir = omDirectory;
	    
	    } else {
	        String path = String.valueOf(Macro.getValue(Macro.getOptions(), "imagefolder", ""));
	        
	        // Strips a trailing separator so that the last component is the folder: "/data/run1/"
	        // gives dir "/data/" and folder "run1".
	        if (path.lastIndexOf(File.separator) == path.length() - 1) {
	            path = path.substring(0, path.length() - 1);
	        }
	        if (path.lastIndexOf(File.separator) == -1) {
	            IJ.error("Specified in macro folder does not exist!");
	        }
	        dir = path.substring(0, path.lastIndexOf(File.separator) + 1);
	        // Boolean.valueOf gives true only for "true" in any letter case; without these keys a
	        // macro run does detection only, unlike the interactive defaults.
	        doDetection = Boolean.valueOf(Macro.getValue(Macro.getOptions(), "dodetection", "true"));
	        doTracking = Boolean.valueOf(Macro.getValue(Macro.getOptions(), "dotracking", "false"));
	        doClustering = Boolean.valueOf(Macro.getValue(Macro.getOptions(), "doclustering", "false"));
	        
	        omFiles = new File[1];
	        omFiles[0] = new File(path);
	        if (!omFiles[0].exists()) {
	            IJ.error("Specified in macro folder does not exist!");    
	            return;
	        }
	    }
	    
	    IJ.log(omFiles.length + " files were selected for processing");
	    IJ.log("BATCH PROCESSING STARTED at " + getDateTime());
		WindowManager.getFrame("Log").setLocation(30,30);
		WindowManager.getFrame("Log").setSize(600, 300);		
		
		for (int i = 0; i < omFiles.length; i ++) {
		    
		    String fileName = omFiles[i].getName();
		    // Keeps the whole name, so folder run1 must contain run1.tif and parameters.txt.
		    String fileNameTiffBase = fileName.substring(0, fileName.length());
		    
		    IJ.log("Open folder: " + fileName);
		    String tiff_path = dir + fileNameTiffBase + File.separator + fileNameTiffBase + ".tif";
		    String params_path = dir + fileNameTiffBase + File.separator + "parameters" + ".txt";
		    File f_tiff = new File(tiff_path);
		    File f_params = new File(params_path);
		    if (f_tiff.exists() && f_params.exists()) {
		        // A failure is reported and the loop moves on to the next folder; within this
		        // folder, steps after the failing one are skipped.
		        try {    
		            if (doDetection) {
		            SOS2_GaussFit.runAsBatch(tiff_path);
		            System.gc();
		            }
		            if (doTracking) {
                        // Tracking and clustering get the folder path with a trailing separator,
                        // plus the path of the parameters file.
                        SM_Tracker_Simple.runFromImageJasBatch(dir + fileNameTiffBase + File.separator, params_path);
		          System.gc();
		            }
		            if (doClustering) {
	                        SM_Clustering_Simple.runFromImageJasBatch(dir + fileNameTiffBase + File.separator, params_path);
	                        System.gc();
		            }
		            
		          } catch (Exception ex) {
		                IJ.error(stack2string(ex));
		          }     
		    } else {
		        // Missing files only skip this folder; the batch carries on.
		        IJ.showMessage("cannot find either image file or parameters.txt in folder /" + fileName);
		    }
		}
		

        IJ.log("BATCH PROCESSING FINISHED at " + getDateTime() );
	}
  
	/**
	 * Formats the current local time as year/month/day hours:minutes:seconds for the start and
	 * finish log lines.
	 */
	private String getDateTime() {
	    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	   
    /**
     * Renders the full stack trace between "---SOS error---" markers so that IJ.error can show it;
     * if rendering fails, a fixed short text is returned.
     */
    public static String stack2string(Exception e) {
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
