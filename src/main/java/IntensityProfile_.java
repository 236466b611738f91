/*
 * Plots how the mean intensity of a rectangular selection differs from the mean of the whole
 * slice, slice by slice. run reads the ROI block and the full slice for every slice from the
 * current one to the end, averages both with getAverage, and plots the differences against slice
 * index.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import imagescience.image.Axes;
import imagescience.image.Coordinates;
import imagescience.image.Image;

public class IntensityProfile_ implements PlugIn {
	

	static boolean processStack;

	@Override
	public void run(String arg) {
		
		final ImagePlus imp = IJ.getImage();
		final Roi roi = imp.getRoi();
		if (roi == null || (roi != null && roi.getType() != Roi.RECTANGLE)) {
			IJ.error("Intensity Profiler", "Rectangle selection required");
			return;
		}
		
		final int init_slice = imp.getSlice();				
		final int roi_width = (int) roi.getBounds().getWidth();
		final int roi_height = (int) roi.getBounds().getHeight();
		final int roi_x = (int) roi.getBounds().getX();
		final int roi_y = (int) roi.getBounds().getY();
		
		final int szz = imp.getStackSize(); // the size of the z dimension
		double[][] imageZ = new double[roi_height][roi_width];
		double[][] imageZ_w = new double[imp.getHeight()][imp.getWidth()];
		
		Image inimg = Image.wrap( imp );
		// Starting at the ROI corner, get fills imageZ with a block of ROI size.
		Coordinates cin = new Coordinates( roi_x, roi_y );
		Coordinates cin_w = new Coordinates( 0, 0 );
		inimg.axes( Axes.X | Axes.Y );
		
		final double[][] arr_xy = new double[2][szz];
				
		// getSlice is 1-based, hence the -1; entries for earlier slices stay zero and are plotted
		// at x = 0.
		for ( int i = init_slice - 1; i < szz; i++ ) { // avoid the slices before the current one
			cin.z = i;
			cin_w.z = i;
			inimg.get( cin, imageZ );
			inimg.get( cin_w, imageZ_w ); // whole image of the current slice
			
			arr_xy[0][i] = i;
			arr_xy[1][i] = getAverage(imageZ) - getAverage(imageZ_w);
			
		}
		
		final Plot pl = new Plot( "", "", "", arr_xy[0], arr_xy[1] );
		pl.show();

	}

	public double getAverage(double[][] imageZ){
		final int szx = imageZ[0].length;
		final int szy = imageZ.length;

		double avr = 0;
		int n = 0;
		for(int j = 0;j<szy;++j){
			for(int i = 0 ;i< szx;++i){
				avr += imageZ[j][i];
				n += 1;
			}
		}
		// n equals the element count, so this is the plain mean.
		return (avr/n);
	}
	
}
