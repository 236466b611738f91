/*
 * Simulates a 128x128, 200-frame 16-bit image stack of Gaussian-shaped spots on a flat background,
 * and writes each spot's centre per frame to a ground-truth file. run asks for an output folder,
 * opens the ground-truth writer, fills every frame with the background, then adds each spot from
 * the spots table, closes the writer and saves the stack as TIFF. The static writer fw must be
 * open before the spot loop writes to it.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.DirectoryChooser;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import imagescience.random.GaussianGenerator;
import imagescience.random.PoissonGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SM_SimulateImage implements PlugIn {
	
	public static  FileWriter    fw;
	private String plugins_name = IJ.getDirectory("plugins");
	
	String			omDirectory;
	File[] omFiles;

	public void run(String arg) {			

		DirectoryChooser dirChoser = new DirectoryChooser("Choose a folder for the output image ");
		if (dirChoser.getDirectory() == null) return;		
		omDirectory=dirChoser.getDirectory();		

		int dims = 128;
		int Nframes = 200;
		
		double bg = 100;
		double sigmaG = 1.0;
		double gamma = 1.0;
		double sigmaPosition = 0.0;

		boolean useDiffusion = false;

		// initial spot position
		double x0 = 64;
		double y0 = 64;

		int N = 1700;
		double sigmaSpot = 1.1;
		double sigmaSpotX = 1.3;
		double sigmaSpotY = 2.3;

		// x0, y0, t0, t1, N
		double[][] spots = new double[6][5];	
		
		// Each row lists centre x, centre y, first frame t0, last frame t1 and sample count,
		// matching the comment above.
		spots[0] = new double[]{64, 64, 0, 60, N};
		spots[1] = new double[]{67, 67, 61, 61, N};
		spots[2] = new double[]{61, 61, 62, 62, N};
		spots[3] = new double[]{81, 81, 0, 60, N};
		spots[4] = new double[]{82, 82, 69, 160, N};
		spots[5] = new double[]{64, 64, 102, 160, N};

		GaussianGenerator GGSpot = new GaussianGenerator(0, 1);
		GaussianGenerator GGPosition = new GaussianGenerator(0, sigmaPosition);
		PoissonGenerator PG = new PoissonGenerator();
		GaussianGenerator GG = new GaussianGenerator(0,sigmaG);

		ImageStack stack = new ImageStack(dims, dims);
		
		try{		
			
			// FileWriter without append truncates any existing ground_truth.txt in the chosen
			// folder.
			fw = new FileWriter(omDirectory + "ground_truth.txt");
			
		} catch(IOException ioe){IJ.error("Cannot write " + omDirectory + "ground_truth.txt"); return;}

		for (int t=1; t<=Nframes;t++) {	
			ShortProcessor processor = new ShortProcessor(dims, dims);
			for (int i=0; i<dims; i++) {
				for (int j=0; j<dims; j++) {
					double bgNoise = GG.next();
					processor.putPixelValue(i, j, bg + 0.0*bgNoise);
				}
			}
			
			stack.addSlice(""+t, processor);
		}				
		
		for (double[] spot : spots) {
			
			int t0 = (int)Math.round(spot[2]);
			int t1 = (int)Math.round(spot[3]);
			x0 = spot[0];
			y0 = spot[1];
			N = (int)Math.round(spot[4]);
		
			// draw the spot in each frame of its time range
			for(int t=t0; t<=t1; t++){
				
				// When enabled, each frame moves the centre by a Gaussian step with deviation
				// sigmaPosition, so the logged position follows a random walk.
				if (useDiffusion) {
					// deviation due to diffusion
					x0 += GGPosition.next();
					y0 += GGPosition.next();
				}
				
				try{				
					// save GT
					fw.write(IJ.d2s(x0,2)+"\t"+IJ.d2s(y0,2)+"\t"+IJ.d2s(t,0)+"\t"+sigmaSpotX+"\t"+sigmaSpotY+"\r\n");
					
				} catch(IOException ioe){}
					
				// Stack slices are 1-based, so spot frame t lands in slice t+1; the largest t1
				// (160) stays within the 200 slices.
				ImageProcessor ip = stack.getProcessor(t+1);
				
				for (int i=0; i<N; i++) {
					
					double tempX = GGSpot.next();
					// The x and y deviations differ (1.3 versus 2.3), so spots come out stretched
					// along y.
					double x = x0 + tempX*sigmaSpotX;
					double tempY = GGSpot.next();
					double y = y0 + tempY*sigmaSpotY;
					
					// Each sample is rounded to the nearest pixel and adds one count, so a
					// 1700-sample spot adds 1700 to its frame.
					int xi = (int)Math.round(x);
					int yi = (int)Math.round(y);
					
					double z = ip.getPixelValue(xi, yi);					
					z += 1.0;	
					ip.putPixelValue(xi, yi, z);
				} 					
			}	
		
		}
		
		try{					
			fw.close();
		} catch(IOException ioe){}

		for (int t=1; t<=Nframes;t++) {					
			ImageProcessor ip = stack.getProcessor(t);
			for (int i=0; i<dims; i++) {
				for (int j=0; j<dims; j++) {
					double d = ip.getPixelValue(i, j);
				}
			}
		}
		
		ImagePlus fimp = new ImagePlus("simtest",stack);
		// One slice and NSlices frames make ImageJ treat the stack as a time series.
		fimp.setDimensions(fimp.getNChannels(), 1, fimp.getNSlices());
		fimp.show();
		IJ.showStatus("files are saved to " +  omDirectory+"simtest.tif");
		// N, x0 and y0 keep the last spot's values, so the file name reflects spots[5].
		IJ.saveAs(fimp,"Tiff", omDirectory+"simtest " + N+" " + x0 + " " + y0 + ".tif");		
	}

}
