/*
 * Builds a two-dimensional histogram of fitted PSF sigma against spot intensity from
 * detections.txt, using the ranges and step sizes saved in parameters.txt. Counts are log-scaled,
 * and the image is shown with the Fire lookup table and saved as parameters.histogram.tif. Its
 * calibration maps pixels back to sigma and intensity values.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import ws.smal.sos.tools.SM_Tools_IO;

public class SM_GUI_GaussFit_ParameterHistogram implements PlugInFilter {
	private static ImagePlus imp;
	private static double I_min, I_max, dI, dS, s_min, s_max;
	private static MTrackJ_ mtj=null;
	
	
	public int setup(String arg, ImagePlus imp1) {
		imp = imp1;		
		if (imp == null) {
			IJ.error("Input image required!");
			return DONE;
		}
		
		return DOES_8G+DOES_16+DOES_32+NO_CHANGES;
		
	}

	
	public void run(ImageProcessor ip) {
		if(imp.getOriginalFileInfo()==null){IJ.error("First save the image and create parameters.txt file"); return;}
		String filename = imp.getTitle();
		int winid = imp.getID();

		String filenamebase = filename.substring(0,filename.length()-4);	
		
		String dirname = imp.getOriginalFileInfo().directory;
						
		/*
		 * Read data from parameters file
		 */
		double[] params=SM_Tools_IO.readParametersFromFile(dirname);
			
		I_min=params[4];
		I_max=params[5];
		s_min=params[6];
		s_max=params[7];
		dI=params[16];
		dS=params[17];
		
		
		/*
		 * Read detections (sigma and intensity of each spot)
		 */
		ArrayList<double[]> allDetectyions = new ArrayList<double[]>(); 
		try{
			// Each line needs at least ten tab-separated numbers. Only the fourth (intensity) and
			// fifth (sigma) are kept, stored as {sigma, intensity}.
			BufferedReader br = new BufferedReader(new FileReader(dirname+File.separatorChar+"detections.txt"));				         
	        String line = br.readLine();	        
	        while (line != null) {
	        StringTokenizer items = new StringTokenizer(line,"\t");
	        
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
	            allDetectyions.add(new double[]{s,I});		            
	            // read next line
	            line = br.readLine();
	        } 
	        br.close();
		}catch(IOException ex){
			IJ.error("Unable to load particle positions (3)");
			return;
		}
		
		// Both range ends get a bin: I_min 0, I_max 100 and dI 10 give 11 intensity bins.
		int dimsI=(int) ((I_max-I_min)/dI)+1, dimsS=(int) ((s_max-s_min)/dS)+1;
		float  [][] histIS = new float[dimsS][dimsI];
		
		double sum=0;
		for(int i=0;i<allDetectyions.size();i++){
			double[] sI = allDetectyions.get(i);
			// The tiny offset stops values lying exactly on a bin edge from dropping one bin
			// through rounding. Values outside the range are clamped into the first or last bin.
			int hist_x = (int)((sI[0]-s_min+0.000001)/dS), hist_y=(int)((sI[1]-I_min+0.000001)/dI);
			hist_x=hist_x<0?0:hist_x;
			hist_x=hist_x>=dimsS?dimsS-1:hist_x;
			hist_y=hist_y<0?0:hist_y;
			hist_y=hist_y>=dimsI?dimsI-1:hist_y;
			// The intensity index is flipped so that high intensities land in the top row. The
			// first array index is the image x axis, so sigma runs horizontally.
			histIS[hist_x][dimsI-1-hist_y]++;
			sum++;
		}
		
		
		// logscale normalization
		sum=0;
		for(int i=0;i<dimsS;i++){
			for(int j=0;j<dimsI;j++)
				sum+=Math.log(histIS[i][j]+1);
		}
		
		// Each bin becomes 255 times log(count+1) divided by the sum of those logs, so empty bins
		// stay at 0.
		for(int i=0;i<dimsS;i++){
			for(int j=0;j<dimsI;j++)
				histIS[i][j]=(float) (255*Math.log(histIS[i][j]+1)/sum);
		}
		
		FloatProcessor hist_ip = new FloatProcessor(histIS);
		ByteProcessor hist_ipb = hist_ip.convertToByteProcessor();
		ImagePlus hist_imp = new ImagePlus("histogram s vs I", hist_ipb);
		hist_imp.getCalibration().pixelWidth=dS;
		hist_imp.getCalibration().pixelHeight=-dI;
		// These origins undo the flip: calibrated y at row 0 is (dimsI-1)*dI+I_min, for example
		// 100 for 11 bins of 10 starting at 0. Calibrated x is column*dS+s_min.
		hist_imp.getCalibration().xOrigin=-s_min/dS;
		hist_imp.getCalibration().yOrigin=dimsI-1+I_min/dI;
		hist_imp.show();
		IJ.run("Fire");
		IJ.saveAs(hist_imp, "Tiff",dirname+File.separatorChar+"parameters.histogram.tif");
			  
		return;
	}

	

}
