/*
 * Denoises each time frame of an image with an à trous wavelet decomposition. setup stores the
 * number of scales, the threshold factor and the output options in static fields, which keep their
 * values for the next run. For each frame, run smooths the plane again and again with
 * ATrousWaveletsFilter at growing dilation. It keeps each difference as a detail scale and the
 * last smoothed plane as background. Details below w_thresh times their RMS are zeroed, the chosen
 * planes are summed into a float output image, and a stack of all planes can also be shown.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import imagescience.image.Axes;
import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.Image;
import imagescience.utility.Progressor;

public class ATrousJ_Filter implements PlugInFilter {
	
	private ImagePlus imp;
	/**
	 * Number of detail scales; per-frame arrays hold J+1 planes, with index 0 being the smoothed
	 * background.
	 */
	private static int J = 3;
	private static float w_thresh = 3.0f;
	private static boolean debug = false;
	private static boolean isIncludeBackground = true;
	private static boolean isScale0Include = false;


	public int setup( final String arg, final ImagePlus imp ) {
	
		this.imp = imp;
		
		if ( imp == null ) {
			IJ.error("Input image required!");
			return DONE;
		}
		final GenericDialog dlg = new GenericDialog("ATrous Filtering ");
		dlg.addNumericField("Scales: ", J, 0);
		dlg.addNumericField("Wavelet threshold w (w x stdev of the coeffs): ", w_thresh, 2);
		dlg.addCheckbox("Output all the wavelet-scale images", debug);
		dlg.addCheckbox("Include the background in the reconstructed image ?", isIncludeBackground);
		dlg.addCheckbox("Include the first (noisiest) scale in the reconstructed image ?", isScale0Include);
		dlg.showDialog();		
		// The values are stored in the static fields even when the dialog is then cancelled.
		J = ( int ) dlg.getNextNumber();
		w_thresh = (float) dlg.getNextNumber();
		debug =dlg.getNextBoolean();
		isIncludeBackground = dlg.getNextBoolean();
		isScale0Include = dlg.getNextBoolean();
		if ( dlg.wasCanceled() ) return DONE;
		// NO_CHANGES because the result is shown as a new image and the input is left as is.
		return DOES_8G | DOES_16 | DOES_32 | NO_CHANGES;
	}
	

	public void run( final ImageProcessor arg0 ) {
		
		final Image inimg = Image.wrap(imp);
		final Dimensions dims = inimg.dimensions();
		Dimensions outdims = new Dimensions(dims.x, dims.y, dims.z, dims.t, 1);
		final Image outimg = Image.create(outdims, "imagescience.image.FloatImage");
		final Coordinates cin = new Coordinates();
		final Progressor pgs = new Progressor();
		inimg.axes(Axes.X | Axes.Y);
		outimg.axes(Axes.X | Axes.Y);
		pgs.steps(dims.t);
		pgs.display(true);
		
		final int dimsx = dims.x;
		final int dimsy = dims.y;
		double[][] imageZ = new double[dimsy][dimsx];
		
		Image outimgW = null;
		// The channel axis holds J+1 planes: background at channel 0, then scales 1..J.
		Dimensions outdimsW = new Dimensions(dims.x, dims.y, dims.z, dims.t, J+1);
		if ( debug ) {
			outimgW = Image.create(outdimsW, "imagescience.image.FloatImage");
			outimgW.axes(Axes.X | Axes.Y | Axes.C);
		}

		for (int t = 0; t < dims.t; ++t) {
			cin.t = t;
			inimg.get(cin, imageZ);
			
			double[][] imageF = new double[dimsy][dimsx]; 
			final double[][][] imageW = new double[J+1][dimsy][dimsx];
			// Scale i smooths the previous smoothed plane with a kernel dilated by 2^(i-1); the
			// detail is what that smoothing removed, so background plus all details sums back to
			// the input plane.
			for (int i=1; i<=J; ++i){
				imageF = ATrousWaveletsFilter(imageZ, i);
				for (int jj=0; jj<dimsy; ++jj) {
					for (int ii=0; ii<dimsx; ++ii) {
						imageW[i][jj][ii] = imageZ[jj][ii] - imageF[jj][ii];
					}
				}
				// imageZ now refers to the smoothed plane, and the next frame's get writes into
				// this same array.
				imageZ = imageF;
			}
			for (int jj=0; jj<dimsy; ++jj) {
				for (int ii=0; ii<dimsx; ++ii) {
					imageW[0][jj][ii] = imageF[jj][ii];
				}
			}
			
			// Thresholding the coefficients				
			final double[] sdev = new double[J+1];		
			for (int i=1; i<=J; ++i) {
				for (int jj=0; jj<dimsy; ++jj) {
					for (int ii=0; ii<dimsx; ++ii) {
						sdev[i] += imageW[i][jj][ii] * imageW[i][jj][ii];
					}
				}
				// Root mean square of the detail plane, used as its noise level for thresholding.
				sdev[i] = Math.sqrt(sdev[i] / (dimsx*dimsy));
			}
			
			for (int jj=0; jj<dimsy; ++jj) {
				for (int ii=0; ii<dimsx; ++ii) {
					for (int i=1; i<=J; ++i) {
						// The comparison is signed, so every negative coefficient is zeroed as
						// well as positive ones below w_thresh times sdev.
						if(imageW[i][jj][ii]<w_thresh * sdev[i]){
							imageW[i][jj][ii] = 0;
						}
					}
				}
			}

			// Reconstructed image
			final int iscale = ( isScale0Include ) ? 1 : 2;
			for (int jj=0; jj<dimsy; ++jj) {
				for (int ii=0; ii<dimsx; ++ii) {
					if ( isIncludeBackground){
						imageF[jj][ii] = imageW[0][jj][ii];
					}else {
						imageF[jj][ii] = 0;
					}
					for (int i=iscale; i<=J; ++i) {
						imageF[jj][ii] = imageF[jj][ii] + imageW[i][jj][ii];
					}
				}
			}
			
			outimg.set(cin, imageF);

			if ( debug ) {	
				outimgW.set(cin, imageW);
			}
			
			pgs.step();
		}
		
		pgs.stop();
		final ImagePlus outimp = outimg.imageplus();
		outimp.setTitle("Output");
		outimp.show();
		
		if ( debug ) {
			final ImagePlus outimpW = outimgW.imageplus();
			outimpW.setTitle("Wavelet coefficients (lowpass, scale 1, 2, 3...J)");
			outimpW.show();
		}			
	}
	
	private double[][] ATrousWaveletsFilter(final double[][] imageZ, int J) {
		// The kernel is 1/16, 1/4, 3/8, 1/4, 1/16 with 2^(J-1)-1 zeros between taps; J=1 gives
		// length 5 and size 2, J=2 gives length 9 and size 4, J=3 gives length 17 and size 8.
		int nzeros = ( int ) Math.pow(2, J-1) - 1;
		double[] filter = new double[4*nzeros+5];
		filter[0] = 1.0/16.0;
		filter[1+nzeros] = 1.0/4.0;
		filter[2*(1+nzeros)] = 3.0/8.0;
		filter[3*(1+nzeros)] = 1.0/4.0;
		filter[filter.length-1] = 1.0/16.0;
		
		final int dimsx = imageZ[0].length;
		final int dimsy = imageZ.length;
		final double[][] imageZ_Gx = new double[dimsy][dimsx];
		final double[][] imageZ_G = new double[dimsy][dimsx];
		
		final int size = (filter.length-1)/2;
		
		// Separable convolution: rows are filtered into imageZ_Gx first, then columns into
		// imageZ_G.
		for (int j=0; j<dimsy; ++j) {
			for (int i=size; i<dimsx-size; ++i) {
				for (int k=-size; k<=size; ++k) {
					imageZ_Gx[j][i] += imageZ[j][i+k]*filter[size+k] ;
				}
			}
			// Border pixels mirror the signal: on the left, index -k reads k through Math.abs; on
			// the right, with dimsx 10, index 10 reads 9 and index 11 reads 8.
			for(int i=0; i<size; ++i){
				for(int k=-size; k<=size; ++k){
					int tempx=i+dimsx-size+k;
					tempx = tempx >= dimsx ? dimsx-(tempx%dimsx)-1 : tempx ;
					imageZ_Gx[j][i] += imageZ[j][Math.abs(i+k)]*filter[size+k];
					imageZ_Gx[j][i+dimsx-size] += imageZ[j][tempx]*filter[size+k];
				}
			}
		}
		
		// Same scheme down the columns, reading the row-filtered result.
		for (int i=0; i<dimsx; ++i) {
			for (int j=size; j<dimsy-size; ++j) {
				for (int k=-size; k<=size; ++k) {
					imageZ_G[j][i] += imageZ_Gx[j+k][i]*filter[size+k];
				}
			}
			for(int j=0; j<size; ++j){
				for(int k=-size; k<=size; ++k){
					int tempy=j+dimsy-size+k;
					tempy = tempy >= dimsy ? dimsy-(tempy%dimsy)-1 : tempy ;
					imageZ_G[j][i] += imageZ_Gx[Math.abs(j+k)][i]*filter[size+k] ;
					imageZ_G[j+dimsy-size][i] += imageZ_Gx[tempy][i]*filter[size+k];
				}
			}
		}
		return imageZ_G;
	}
}
