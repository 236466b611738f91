/*
 * Collects clustering parameters for the detections stored beside the open image and passes them,
 * with a chosen detections file, to SM_Clustering_Simple. run reads parameters.txt from the image
 * folder through SM_Tools_IO, shows a dialog prefilled from it, saves the edited values and then
 * starts clustering. When a macro supplies options, the dialog is skipped and the batch entry
 * point uses the parameters already on disk.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import ws.smal.sos.tools.SM_Tools_IO;
import ws.smal.veni.sos2.SM_Clustering_Simple;

/**
 * GUI for the simplified clustering algorithm
 */
public class SM_GUI_Clustering_Simple implements PlugInFilter {
	private static ImagePlus imp;
	private static double stdev_D;
	private static double stdev_L;
	private static FileWriter fw;
	private static int gapT=2;
	private static double I_min, I_max, s_min, s_max,stdev_scale=1.0;
	private static int Nt,T=100,deltaT=4, winID;
	
	
	/**
	 * Returning DONE when there is no image stops ImageJ from calling run. Otherwise the filter
	 * accepts 8-bit grey, 16-bit and 32-bit images and leaves their pixels unchanged.
	 */
	public int setup(String arg, ImagePlus image) {
		imp = image;		
		if (imp == null) {
			IJ.error("Input image required!");
			return DONE;
		}
		winID=image.getID();
			
		return DOES_8G+DOES_16+DOES_32+NO_CHANGES;
	}

	
	public void run(ImageProcessor ip) {
		
		String dirname = imp.getOriginalFileInfo().directory;
		// Nt is the frame count of the stack. It is both the default for T and the upper end of
		// the frame slider.
		Nt=imp.getNFrames();	
		T=Nt;	
		String path_parameters = dirname+"parameters.txt";
		String detectionsName="";
		
		
		// MAIN DIALOG			
		if(Macro.getOptions()==null){
			// check available detections files
			File folder = new File(dirname);
			File[] listOfFiles = folder.listFiles();
			ArrayList<String> detectionsFileNames=new ArrayList<String>();
			// Only names that start with detections and end in .txt are offered, so parameters.txt
			// and other text files never appear in the choice list.
			for(int i = 0; i < listOfFiles.length; i++){
			  if(listOfFiles[i].getName().startsWith("detections")&&listOfFiles[i].getName().endsWith(".txt")){
				  detectionsFileNames.add(listOfFiles[i].getName());
			  }
			}
			folder = new File(dirname+"detectionsPerROIs");
			if (folder.exists()) {
				listOfFiles = folder.listFiles();
				for(int i = 0; i < listOfFiles.length; i++){
					if(listOfFiles[i].getName().startsWith("detections")&&listOfFiles[i].getName().endsWith(".txt")){
						// Subfolder entries keep the folder prefix, so dirname plus the chosen
						// name still resolves for the existence check and the clustering call.
						detectionsFileNames.add("detectionsPerROIs"+File.separator+listOfFiles[i].getName());
					}
				}
			}
			String[] choices=new String[detectionsFileNames.size()];

			
			for(int i=0; i<detectionsFileNames.size();i++){
				choices[i]=detectionsFileNames.get(i);
			}

			// Slots follow the shared parameters layout: 2 and 3 hold the displacement stdev and
			// its scale, 4 to 7 hold the intensity and sigma ranges, 8 holds the frame count, and
			// 14 and 15 hold the minimum track length and the time gap.
			double[] params=SM_Tools_IO.readParametersFromFile(dirname);
			stdev_D=params[2];
			I_min=params[4];
			I_max=params[5];
			s_min=params[6];
			s_max=params[7];
			T=(int)params[8];
			// A stored frame count of 0 means the whole stack, so the slider starts at Nt.
			if(T==0)T=Nt;
			gapT=(int)params[15];
			deltaT=(int)params[14];
			stdev_scale=params[3];
			
			String[] detectionFileTypes={"detections.txt","detections.filtered.txt","detections.driftcorrected.txt"};
			GenericDialog gd = new GenericDialog("Parameters for clustering: ");
			gd.addNumericField("Remove tracks shorter than dt frames, dt = ", deltaT, 0, 5,"***");
			gd.addNumericField("Stdev in interframe displacement", stdev_D,2,5,"***");
			gd.addNumericField("sc * Stdev for short track displacement, sc = ", stdev_scale, 2, 5,"***");
			gd.addNumericField("Time-gap for splitting tracks [frames] : ", gapT, 0, 5,"***");
			// Sliders are read back with getNextNumber, so the reads below must follow the order
			// in which fields and sliders are added here. The range reaches 30 percent above the
			// saved maximum; for example, I_max 1000 gives a slider up to 1300.
			gd.addSlider("Minimum spot intensity (above the background) : ", 0, 1.3*I_max, I_min);			
			gd.addSlider("Maximum spot intensity (above the background) : ", 0, 1.3*I_max, I_max);
			gd.addSlider("Minimum stdev (sigma) of Gaussian PSF : ", 0.1, s_max*1.5, s_min);
			gd.addSlider("Maximum stdev (sigma) of Gaussian PSF : ", 0.1, s_max*1.5, s_max);
			gd.addSlider("Number of frames to process : ", 2, Nt, T);
			gd.addChoice("Select file with detections: ", choices, "detections.txt");
			gd.addMessage("*** main parameters to change",Font.getFont("Helvetica"),Color.blue);
			gd.showDialog();
			if(gd.wasCanceled())  return;
			
			deltaT=(int) gd.getNextNumber();
			stdev_D=gd.getNextNumber();
			stdev_scale=gd.getNextNumber();
			gapT=(int) gd.getNextNumber();
			I_min=gd.getNextNumber();
			I_max=gd.getNextNumber();
			s_min=gd.getNextNumber();
			s_max=gd.getNextNumber();
			T=(int) gd.getNextNumber();
			detectionsName=gd.getNextChoice();
			
			// save parameters
			SM_Tools_IO.saveParametersToFile(
					new double[]{params[0],params[1],stdev_D,stdev_scale,I_min, I_max, s_min, s_max, T, params[9],params[10],params[11],params[12],params[13],deltaT,gapT,params[16],params[17]},
					dirname);
			// The array written above copies the slots this dialog does not edit straight from
			// params, so the Gaussian-fit settings survive.
			SM_Tools_IO.saveParametersToReportFile(dirname, 3);
			
			
			try {
				// check if input file exists
				File test_file = new File(dirname+detectionsName);
				// This check means a missing file gets a message that names it.
				if(!test_file.exists()) {
					IJ.error("File "+detectionsName+" cannot be found!");
					return;
				}
				
				SM_Clustering_Simple.runFromImageJ(dirname, path_parameters,detectionsName);
								
			}catch(Exception ex) {
				IJ.error("Clustering of "+detectionsName+" failed: "+ex);
			}
		}else{	 // running from macro
			
			// Only detections_name is taken from the macro options, and it defaults to
			// detections.txt.
			detectionsName=Macro.getValue(Macro.getOptions(), "detections_name", "detections.txt");
			try {					
				
				SM_Clustering_Simple.runFromImageJasBatch(dirname, path_parameters, detectionsName);
				
			}catch(Exception ex) {
				// In a macro the error also ends the macro.
				IJ.error("Clustering of "+detectionsName+" failed: "+ex);
			}
		}
		
		
	}

	


}
