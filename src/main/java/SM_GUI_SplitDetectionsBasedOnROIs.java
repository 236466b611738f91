/*
 * For each chosen folder, or the single folder named by the macro option "imagefolder", reads a
 * tab-separated detections file and RoiSet.zip. It puts each detection into every area ROI that
 * contains its rounded position. It then writes one text file and one MTrackJ .mdf file per ROI,
 * plus NumROIs.txt, into a detectionsPerROIs subfolder. The folder selection fills omFiles and
 * dir, which the loop then reads, and each entry of omFiles is joined to dir to form a folder
 * path.
 */
import ij.IJ;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import ws.smal.sos.tools.SM_Tools_IO;

public class SM_GUI_SplitDetectionsBasedOnROIs implements PlugIn{
	FileWriter fw;
	File[] omFiles;
	String omDirectory;
	private String plugins_name=IJ.getDirectory("plugins");
	
	@Override
	public void run(String args) {
		
		//parse macro options/arguments
		String dir="";
		// Only the detections name can be changed, through the macro option detections_name; the
		// ROI set name stays fixed.
		String detectionsName = "detections.txt";
		String roiSetName = "RoiSet.zip";
		//without macro options, open gui folder selection
		if ( Macro.getOptions() == null){
		      //get directories
					try {
						    // The last directory used is kept in ImageJ preferences, and the
						    // chooser opens there.
						    String path = Prefs.get("sos.path.detections.roi", "dir.image");
						    int index = path.substring(0,path.length()-1).lastIndexOf(File.separator);                 
							JFileChooser fc = new JFileChooser(path);
						    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
						    fc.setMultiSelectionEnabled(true);
						    int returnVal = fc.showOpenDialog(null);
						    if (returnVal != JFileChooser.APPROVE_OPTION) 
						    	return;
						    	
						    omFiles = fc.getSelectedFiles();
						    	// If the chooser returns an empty multi-selection, the single
						    	// selected file is used, so the loop gets one entry.
						    	if (omFiles.length==0) {
									 omFiles = new File[1]; omFiles[0] = fc.getSelectedFile();
									
								}
						    
							 // The chooser's current directory is the parent of the selected
							 // folders, so dir + folder name gives each folder's path.
							 omDirectory = fc.getCurrentDirectory().getPath() + File.separator; 
							 Prefs.set("sos.path.detections.roi", omDirectory);
							
					}
					catch(Exception ee){IJ.error(stack2string(ee));}
					
					dir = omDirectory;
				   
				  
		} 
				//in other case parse argument and call for this folder
				else {
					String path = Macro.getValue(Macro.getOptions(), "imagefolder", "");
					// A trailing separator is cut so that the parent can be split off. For
					// example, "/data/cell1/" becomes "/data/cell1", giving dir "/data/" and
					// folder "cell1".
					if (path.lastIndexOf(File.separator) == path.length()-1) { //cut last slash
						path = path.substring(0, path.length()-1);
					}
					if (path.lastIndexOf(File.separator) == -1){
						IJ.error("Specified in macro folder does not exist!");
					}
					dir = path.substring(0, path.lastIndexOf(File.separator)+1);
					detectionsName = Macro.getValue(Macro.getOptions(), "detections_name", "detections.txt");
					
					// In macro mode the folder itself is the single entry, and its name is joined
					// back to dir inside the loop.
					omFiles = new File[1];
					omFiles[0] = new File(path);
					if (!omFiles[0].exists()){
						IJ.error("Specified in macro folder does not exist!");
						return;
					}
					
				}
				
				IJ.log(omFiles.length + " files were selected for processing");
				
				IJ.log("BATCH PROCESSING STARTED at "+getDateTime());
				
				//loop over all the files
		       WindowManager.getFrame("Log").setLocation(30, 30);
		       WindowManager.getFrame("Log").setSize(600, 300);
				for (int i=0; i<omFiles.length; i++){
					
					String fileName = omFiles[i].getName();		
					IJ.log("Open folder: "+fileName);

					//paths to the detections and to the ROI set used to split them
					String detections_path = dir + fileName + File.separator + detectionsName;
					String roiset_path = dir + fileName + File.separator + roiSetName;

					
					
					File f_detections = new File(detections_path);
					File f_roiset = new File(roiset_path);
					// A folder that lacks either input file is logged and skipped.
					if ( !f_detections.exists() || !f_roiset.exists() ){
						IJ.log(" ##### Cannot find either detections.txt or RoiSet.zip in folder " + fileName);
						continue;
					}
					
					//create output directory for splitted detections
					File file = new File(dir + fileName + File.separator + "detectionsPerROIs");
					boolean result=true;
					// An existing detectionsPerROIs folder is reused, and files in it with the
					// same names are overwritten.
					if(!file.exists()) 
						{result = file.mkdir();}
					if(!result) 
						IJ.error("ERROR : cannot create dir : "+fileName+File.separator+"detectionsPerROIs");

					//open RoiSet					
					Roi[] rois = SM_Tools_IO.openZipRoi(roiset_path);
					
					//read detections
					ArrayList<double[]> detections = new ArrayList();
					
					try{
						String str;
						BufferedReader br = new BufferedReader(new FileReader(f_detections));
					  	
						str = br.readLine();
						while (str != null) {
								
							//retrieve tokens
							StringTokenizer items = new StringTokenizer(str, "\t");
								// Each line needs at least ten tab-separated tokens, and any extra
								// tokens are ignored. A missing or non-numeric token throws a
								// RuntimeException, which is caught below, and the whole folder is
								// skipped.
								float x=Float.valueOf(items.nextToken());
								float y=Float.valueOf(items.nextToken());
								// The frame value is parsed as a double and rounded, so "3.0" and
								// "2.6" both become frame 3.
								int t=(int)Math.round(Double.valueOf(items.nextToken()));
								float I=Float.valueOf(items.nextToken());
								float s=Float.valueOf(items.nextToken());
								float err=Float.valueOf(items.nextToken());
								float dx=Float.valueOf(items.nextToken());
								float dy=Float.valueOf(items.nextToken());
								float dI=Float.valueOf(items.nextToken());
								float ds=Float.valueOf(items.nextToken());
									
							detections.add(new double[]{ x, y, t, I, s, err, dx, dy, dI, ds});

							//goto the next line
							str = br.readLine();
						}
						br.close();
					}catch(IOException | RuntimeException e){IJ.log(" ##### Cannot read " + detectionsName + " in folder " + fileName); continue;}					
					IJ.log("folder "+fileName+" contains "+detections.size()+" detections and "+rois.length+" ROIs");
					
					//Assign detections to ROIs

					ArrayList<ArrayList<double[]>> split_detections = new ArrayList(); 
					// One list per ROI, with the same index as rois, so ROI ri collects into
					// split_detections.get(ri).
					for (int ri=0; ri<rois.length; ri++) split_detections.add(new ArrayList<double[]>());
					for (int di=0; di<detections.size(); di++){
						
						double[] p = detections.get(di);	
						for (int ri=0; ri<rois.length; ri++){
							Roi r = rois[ri];
							// Types up to TRACED_ROI are the area ROIs (rectangle, oval, polygon,
							// freehand, traced), so line and point ROIs never collect detections.
							// The test uses the rounded pixel, so (10.6, 3.4) is checked as (11,
							// 3). Overlapping ROIs can each receive the same detection.
							if (r.getType() <=  Roi.TRACED_ROI && r.contains((int)Math.round(p[0]), (int)Math.round(p[1]))){ //non-accurate but faster ROI-contains check
								split_detections.get(ri).add( detections.get(di) );
							}
							
						}
					}

					
					//save detections from each ROI
					
					for (int ri=0; ri<rois.length; ri++){
						String roiName = rois[ri].getName();
						//zero-padded three-digit ROI number
						String roi_nr = "0000000000" + String.valueOf((ri+1) );
						roi_nr = roi_nr.substring(roi_nr.length()-3, roi_nr.length());
						
						String tempfn=dir + fileName + File.separator + "detectionsPerROIs" + File.separator + "detections."+roi_nr + ".txt"; 
						String mdfname = dir + fileName + File.separator +  "detectionsPerROIs" + File.separator + "detections." + roi_nr + ".mdf";
						BufferedWriter writer = null, writer1 = null;
					    
					    //write the mdf file header
					    try 
					    {
							// The .mdf header is written before any tracks. If the file cannot be
							// opened, this ROI is skipped.
							writer1 = new BufferedWriter(new FileWriter(mdfname));
							writer1.write("MTrackJ 1.5.0 Data File");writer1.newLine();
							writer1.write("Displaying true true true 1 1 0 0 100 24 0 0 1 1 1 0 0 true true true false");writer1.newLine();
							writer1.write("Assembly 1 FF0000");writer1.newLine();
							writer1.write("Cluster 1 FFFF00");writer1.newLine();
					    } catch (IOException e) {
							IJ.error("Unable to save particle positions (1)"); continue;}
					     
					    try 
					    {
							writer = new BufferedWriter(new FileWriter(tempfn));

							//one single-point track per detection
							for (int j=0; j<split_detections.get(ri).size(); j++){

								double[] part = split_detections.get(ri).get(j);
								// Columns are written in the order they were read, with two
								// decimals each, so frame 3 is written as "3.00".
								writer.write(  IJ.d2s(part[0],2) +"\t"+ IJ.d2s(part[1],2) +"\t"+ IJ.d2s(part[2],2) +"\t"+ IJ.d2s(part[3],2)+"\t"+ IJ.d2s(part[4],2) 
												+"\t"+ IJ.d2s(part[5],2) +"\t"+ IJ.d2s(part[6],2) +"\t"+ IJ.d2s(part[7],2) +"\t"+ IJ.d2s(part[8],2) +"\t"+ IJ.d2s(part[9],2));
								writer.newLine();
								
					    
								// Each detection becomes its own one-point track, numbered from 1
								// within this ROI.
								writer1.write("Track " + (j+1)  + " " + "00ff00 true"); writer1.newLine();
								// The frame column is t+1 as a double, so frame 0 is written as
								// 1.0.
								writer1.write("Point 1 " + part[0] + " " + part[1] +" 1.0" + " " + (part[2]+1) + " " + "1.0");
								writer1.newLine();
							}
							writer.flush();
							writer.close();
						
						} catch (IOException ex) {
							IJ.error("Unable to save particle positions (3)");
						}
					    try 
					    {
							// The trailer is written after the track loop, even when the text file
							// failed, so the .mdf file is still closed.
							writer1.write("End of MTrackJ Data File"); writer1.newLine();
							writer1.flush();writer1.close();
					    } catch (IOException e) {
							IJ.error("Unable to save particle positions (2)");}

						tempfn = dir + fileName + File.separator + "detectionsPerROIs" + File.separator + "NumROIs" + ".txt";
						   try {
								writer = new BufferedWriter(new FileWriter(tempfn));
									// The count is the number of ROIs, not detections. It is
									// rewritten with the same value for every ROI.
									writer.write(split_detections.size()+"");							
								writer.flush();
								writer.close();
							} catch (IOException ex) {
								IJ.error("Unable to save particle positions (3)");
							}
					}	
				} //end of the for loop
				
				IJ.log("BATCH PROCESSING FINISHED at "+getDateTime());
				
			}
	
	//---------- Service functions --------------------------------------------
	private String getDateTime() {
	    // Timestamp for the start and end log lines, in local time.
	    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	/**
	 * Turns an exception's full stack trace into text wrapped in SOS markers, ready for an error
	 * dialog.
	 */
	public static String stack2string(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return "---SOS error---\r\n" + sw.toString() + "------\r\n";
		}
		catch(Exception e2) {
			// Fallback text returned if printing the trace itself fails.
			return "bad stack2string";
		}
	}
	
}
