/*
 * ImageJ plugin that runs the pipeline over folders picked in a directory chooser. For each folder
 * it opens the images in its sequence subfolder as a stack, converts the stack to 8-bit and saves
 * it as a TIFF named after the folder. If both that TIFF and parameters.txt exist, it runs
 * detection and, when enabled, tracking. With the flags as initialised, detection runs and
 * tracking is skipped. An error in one folder is reported and the loop moves on to the next.
 */
package ws.smal.veni.sos2;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;

public class SOS2_ISBI2013 implements PlugIn{

	FileWriter fw;
	File[] omFiles;
	String omDirectory;
	/**
	 * Start folder for the chooser when no image folder is stored in the preferences.
	 */
	private String plugins_name = IJ.getDirectory("plugins");
	
	private static boolean doTracking = false;
	private static boolean doDetection = true;

	public void run(String args) {
		
		//READ THE REQUIRED PATH FROM USER INTERFACE
		try
		{
			String path = Prefs.getString("dir.image");
			path=path==null?plugins_name:path;						
			// path ends with a separator, so the last character is dropped before searching. For
			// example, "/data/set1/" opens the chooser at "/data"; a path with no parent opens it
			// at its default folder.
			int index = path.substring(0,path.length()-1).lastIndexOf(java.io.File.separator);			
			String initPath = path.substring(0,Math.max(index,0));
			
	        JFileChooser fc = new JFileChooser(initPath);	
	        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(true);	
			
			int returnVal = fc.showOpenDialog(null);
			if (returnVal != JFileChooser.APPROVE_OPTION) return;
				// When the selection list is empty, the single selected entry is used instead.
				omFiles = fc.getSelectedFiles();
			
				if (omFiles.length==0){
					omFiles = new File[1];
					omFiles[0] = fc.getSelectedFile();					
				}
				// The tracking folder is built from this directory plus the folder name, so the
				// chosen folders are expected to sit directly inside it.
				omDirectory = fc.getCurrentDirectory().getPath()+java.io.File.separator;		
		}
			catch (Exception ee){
			    IJ.error(stack2string(ee));
			    return;
			}
			
			String dir = omDirectory;
			IJ.log(omFiles.length+" files were selected for processing");
	    	IJ.log("BATCH PROCESSING STARTED at "+getDateTime());
	    	WindowManager.getFrame("Log").setLocation(30, 30);
 	    	WindowManager.getFrame("Log").setSize(600, 300);	    
			    	    	
			for (int i = 0; i < omFiles.length; i++) {
								
				String fileName = this.omFiles[i].getName();
				String fileNameTiffBase = fileName.substring(0,fileName.length());
				
					IJ.log("Open folder: "+fileName);			
					
					// The image shown before opening is kept so that an unchanged current image
					// can be told apart from a newly opened one.
					ImagePlus shown = WindowManager.getCurrentImage();
					IJ.run("Image Sequence...", "open=["+omFiles[i].getPath()+java.io.File.separator+"sequence] starting=1 increment=1 scale=100 file=[] or=[] sort");						
					ImagePlus imp = WindowManager.getCurrentImage();					
					// A folder without readable images opens none; it is skipped with a message.
					if (imp == null || imp == shown) {
						IJ.showMessage("cannot find images in folder /"+fileName);
						continue;
					}
					imp.unlock();

					int Nt = imp.getNFrames();
					int Nz = imp.getNSlices();

					// A sequence read as slices is turned into frames: 100 images read as 100
					// slices and 1 frame become 1 slice and 100 frames.
					if (Nz>1 && Nz > Nt) imp.setDimensions(imp.getNChannels(), 1, Nz);
					
					IJ.run("8-bit");
					IJ.saveAs(imp, "Tiff", omFiles[i].getPath() + java.io.File.separator + fileName + ".tif");								
					// Cleared so that closing the image does not ask to save.
					imp.changes = false;
					imp.close();
					
					String tiff_path = omFiles[i].getPath()+java.io.File.separator+fileName + ".tif";
					String params_path = omFiles[i].getPath()+java.io.File.separator+"parameters" + ".txt";
					File f_tiff = new File (tiff_path);
					File f_params = new File (params_path);
					
					if (f_tiff.exists()&& f_params.exists()){
						try{	
							if (doDetection){						
								SOS2_GaussFit.runFromGUI(tiff_path); 
								System.gc();
							}

							if (doTracking){
								SM_Tracker_Simple.runFromImageJasBatch(dir+fileNameTiffBase+java.io.File.separator, params_path);
								System.gc();
							}
						}catch (Exception ww){
							IJ.error(stack2string(ww));
						}					
					}else{						
						IJ.showMessage("cannot find either image file or parameters.txt in folder /"+fileName);
					}
			}
		IJ.log("BATCH PROCESSING FINISHED at "+getDateTime());	   
	}
 
	private String getDateTime() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	/**
	 * Returns the stack trace framed by marker lines for an error dialog, or a fixed text if
	 * building it fails.
	 */
	public static String stack2string(Exception e) {
    	try {
    		StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw);
    		e.printStackTrace(pw);
    		return "---SOS error---\r\n"+sw.toString() + "------\r\n";
    	}
    	catch(Exception e2) {
    		return "bad stack2string";
    	}
    }
}
