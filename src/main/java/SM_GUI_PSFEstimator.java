/*
 * An ImageJ filter that estimates the Gaussian PSF width and amplitude of one spot, picked with a
 * point selection on the current plane. run copies the plane into a double array and takes a ring
 * median as the local background. It then walks a grid of (sigma, amplitude) pairs by greedy
 * neighbour descent, using makeSymmetricGaussianKernel as the model and fitGaussian as the squared
 * error. If the result is not at the lower sigma or amplitude limit or the upper sigma limit, the
 * position is refined by repeated Gaussian-weighted centroids from getSubresolutionPosition, and
 * the descent runs again at the new position. The full log-error map is shown, and both fits are
 * written to the log.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.PointRoi;
import ij.plugin.filter.PlugInFilter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import imagescience.image.Axes;
import imagescience.image.Coordinates;
import imagescience.image.Image;

import java.util.Arrays;

public class SM_GUI_PSFEstimator implements PlugInFilter{
	private ImagePlus imp;
	/**
	 * Shared by run and both kernel builders, so the size passed to fitGaussian and
	 * getSubresolutionPosition must equal it; an even value would make the kernel loops index one
	 * past the array.
	 */
	static int sizeFitWindow = 5; // matrix size for fitting the gaussian kernel "sizexsize" pixels
	
	@Override
	public int setup(String arg, ImagePlus imp) 
	{
		this.imp = imp;
		if (imp==null){IJ.error("Input image required!"); return DONE;}
		return DOES_8G+DOES_16+DOES_32+NO_CHANGES;   
	}

	@Override
	public void run(ImageProcessor ip) 
	{	
		
	    int slice = imp.getCurrentSlice();
		// Only the first point of the selection is used.
		if (!(imp.getRoi() instanceof PointRoi)){ IJ.error("First select the Point ROI from the menu and click on the image..."); return;}
		PointRoi roi = (PointRoi) imp.getRoi();
		int x = roi.getPolygon().xpoints[0];
		int y = roi.getPolygon().ypoints[0];
		
		final double dI = 100.;
		final double dS = 0.01;
		
		final double I_min = 100.;
		final double I_max = 30000.;
					    
		final double s_min = 0.3;
		final double s_max = 2.5;
		
		
		
		// For size 5 this is 3: the fit window reaches two pixels from the centre and the
		// background ring three, so the border test below keeps every read of the clicked point in
		// bounds.
		final int delta = sizeFitWindow/2 + 1; // == border for saving
		
		
		final int dimsx = imp.getWidth();
		final int dimsy = imp.getHeight();
		if (x-delta<0 || x+delta>=dimsx || y-delta<0 || y+delta>=dimsy){ IJ.error("The point is too close to the image border..."); return;}
			
		// Indexed [y][x]; fitGaussian and getSubresolutionPosition read it the same way.
		final double[][] imageZ = new double[dimsy][dimsx];		
		final int dimsx_binned = imageZ[0].length;
		final int dimsy_binned = imageZ.length;
		
		final Image inimg = Image.wrap(imp);
		inimg.dimensions();
		inimg.axes(Axes.X | Axes.Y);
			
		Coordinates cin = null;
		// The current slice index goes to z when the stack has more slices than frames, otherwise
		// to time.
		if(imp.getNSlices() > imp.getNFrames()) // if slices are spanned in z
		{
			cin = new Coordinates(0, 0, slice-1);	
		}
		else
		{
			cin = new Coordinates(0, 0, 0, slice-1);	// slice in this case corresponds to time, otherwise the time index has to be set as parameter 
		}
		inimg.get(cin, imageZ);
				
		
		// With these constants n_I = 300 (100 to 30000 in steps of 100) and n_S = 221 (0.3 to 2.5
		// in steps of 0.01).
		final int n_I = (int)Math.round((I_max-I_min) / dI) +1;
		final double[] arrI = new double[n_I];
		for(int i=0; i<n_I; i++)
		{
			arrI[i] = I_min + i*dI;
		}
		final double I_max_ = arrI[n_I-1]; // updated according to n_I and dI
		
		final int n_S = (int)Math.round((s_max-s_min) / dS) +1;
		final double[] arrS = new double[n_S];
		for(int i=0; i<n_S; i++)
		{
			arrS[i] = s_min + i*dS;
		}
		final double s_max_ = arrS[n_S-1]; // updated according to n_S and dS
		
		
		double x0		= x;		
		double y0		= y;
					
		final int i = (int)Math.round(x0);
		final int j = (int)Math.round(y0);
											
		// local background subtraction [ip is the initial image]
		// <<< regularization is needed for bg estimates
		final double[] locbgarra = new double[sizeFitWindow*4];
		// Collects the one-pixel ring just outside the window (rows y±3 and columns x±3 for size
		// 5, corners excluded); with 20 values, index 10 after sorting is the upper of the two
		// middle ones.
		for(int k=0; k<sizeFitWindow; k++)
		{
			locbgarra[k]                   = ip.getPixelValue(x+k-sizeFitWindow/2, y+sizeFitWindow/2+1);
			locbgarra[k+sizeFitWindow]     = ip.getPixelValue(x+k-sizeFitWindow/2, y-sizeFitWindow/2-1);
			locbgarra[k+2*sizeFitWindow]   = ip.getPixelValue(x-sizeFitWindow/2-1, y-sizeFitWindow/2+k);
			locbgarra[k+3*sizeFitWindow]   = ip.getPixelValue(x+sizeFitWindow/2+1, y-sizeFitWindow/2+k);
		}
		Arrays.sort(locbgarra);
		final double locbg  = locbgarra[locbgarra.length/2];
		
		
		
		// initial guess after local background subtraction
		double I0 = (ip.getPixelValue(x,y+1) + ip.getPixelValue(x,y-1) + ip.getPixelValue(x+1,y) + ip.getPixelValue(x-1,y) + ip.getPixelValue(x,y))/5.f - locbg;
		// !! corresponds to the integral intensity of the spot accounting for the local subtracted background	

				
		/// localization
		/// optimization for sigma, I, x0, y0
		
		double min_err 		= Double.POSITIVE_INFINITY;
		
		double opt_I 		= I_min;
		double opt_s 		= s_min;
		double opt_x 		= x0;
		double opt_y 		= y0;
		
		double[][] GKernel;
				
		
		// Starting at index 1 keeps ss-1 valid in the first descent step.
		int ss =  1;
		// Places I0 proportionally on the amplitude grid, e.g. I0 = 1000 gives
		// (int)(300·900/29900) = 9, so arrI[9] = 1000; clamping to 1..n_I-2 keeps ii±1 in range.
		int ii =  Math.max(1,((int)(n_I * (I0-I_min)/(I_max_-I_min))));
		ii = Math.min(n_I-2,ii);
		
		// print cost function map:
		final float[][] debug_image = new float[n_S][n_I];
		// Rows are sigma, columns amplitude; every one of the 221×300 pairs is scored at the
		// clicked pixel, where the kernel offset is zero.
		for(int sss = 0; sss<n_S; sss++)
		{
				for(int iii = 0; iii<n_I; iii++)
				{
					GKernel = makeSymmetricGaussianKernel(arrS[sss],x0,y0); 
					final double err = fitGaussian(i,j,arrI[iii],locbg,sizeFitWindow,imageZ,GKernel);
					debug_image[sss][iii] = (float)Math.log(err);
				}
		}
		
		
		FloatProcessor ip_debug = new FloatProcessor(debug_image);
		ImagePlus imp_debug = new ImagePlus("debug",ip_debug);
		imp_debug.show();
		IJ.run("Fire");
		
		
		
		// greedy search!!!
		boolean isErrorLowered = true;
		// Coordinate descent: each pass scores the four grid neighbours (amplitude ±1 step, sigma
		// ±1 step) and moves to the best only if it lowers the error.
		GKernel = makeSymmetricGaussianKernel(arrS[ss],x0,y0);
		min_err = fitGaussian(i,j,arrI[ii],locbg,sizeFitWindow,imageZ,GKernel);
		opt_I = arrI[ii];
		opt_s = arrS[ss];
		while(isErrorLowered)
		{
				GKernel = makeSymmetricGaussianKernel(arrS[ss],x0,y0);
				final double err_up   = fitGaussian(i,j,arrI[ii+1],locbg,sizeFitWindow,imageZ,GKernel);
				final double err_down = fitGaussian(i,j,arrI[ii-1],locbg,sizeFitWindow,imageZ,GKernel);
				
				GKernel = makeSymmetricGaussianKernel(arrS[ss+1],x0,y0);
				final double err_forward  = fitGaussian(i,j,arrI[ii],locbg,sizeFitWindow,imageZ,GKernel);
				GKernel = makeSymmetricGaussianKernel(arrS[ss-1],x0,y0);
				final double err_backward = fitGaussian(i,j,arrI[ii],locbg,sizeFitWindow,imageZ,GKernel);
				
				final double min = Math.min(Math.min(err_up, err_down),Math.min(err_forward, err_backward));
				
				if(min_err>min)
				{
					min_err = min;
					// On ties the order up, down, backward, forward decides the move.
					if(min == err_up){
						ii++;
						opt_I = arrI[ii];
						opt_s = arrS[ss];
					}
					else if(min == err_down){
						ii--;
						opt_I = arrI[ii];
						opt_s = arrS[ss];								
					}
					else if(min == err_backward){
						ss--;
						opt_I = arrI[ii];
						opt_s = arrS[ss];
					}
					else{
						ss++;
						opt_I = arrI[ii];
						opt_s = arrS[ss];
					}
				// Stopping at any grid edge keeps the ±1 neighbours of the next pass inside the
				// arrays.
				if(ii==0 || ii==n_I-1 || ss==n_S-1 || ss==0){isErrorLowered = false;}		
				}
				else
				{
					isErrorLowered = false;
				}
				
		}
		
		// opt_x and opt_y are still the clicked pixel here.
		IJ.log("(initial) sigma : " + opt_s + " intensity+bg : " +  opt_I + "  lcobg: " + locbg +
							"    coordinates : " + opt_x + "  " + opt_y);
		
		
		// subresolution position localization
		// 		+ combined fit
		
		boolean isOut = false;

		// if sigma is out of range, do not change the position
		if(opt_s<=s_min ||
		   opt_s>=s_max_ ||
		   opt_I>I_max_ ||
		   opt_I<=I_min)
		{
									
		}
		else
		{
			
			
			// subresolution position localization
			
			if(!isOut)
			{
				int count_n = 0;
				// At most 200 centroid steps; it stops early once both coordinates move by less
				// than 0.001 pixel.
				while(count_n < 200)
				{
					final double opt_x_ = opt_x, opt_y_ = opt_y;			
							
					// gaussian 'mask' 
					final double[] xy_sub = getSubresolutionPosition(opt_x,opt_y,locbg,opt_s,sizeFitWindow,dimsx_binned,dimsy_binned,imageZ);
									
					// do not use local max if it is too close to the edge 
					if((int)xy_sub[0]-delta<0 || (int)xy_sub[0]+1+delta>=dimsx_binned || (int)xy_sub[1]-delta<0 || (int)xy_sub[1]+1+delta>=dimsy_binned)
					{
						// The last in-bounds estimate is kept and the second sigma fit is skipped.
						isOut=true;
						break;
					}
					else
					{						
						if(Math.abs(xy_sub[0] - opt_x_)<0.001 && Math.abs(xy_sub[1] - opt_y_)<0.001) 
						{		
							break;
						}
						else
						{		
							opt_x = xy_sub[0];
							opt_y = xy_sub[1];
							count_n++;
						}
					}
				}	
			}
			
			if(!isOut)
			{
				// fit sigma once more with new coordinates:
				ss =  Math.max(1,ss);
				// Pulls both indices back to 1..n-2 so the neighbour lookups stay valid, since the
				// first descent may have stopped on an edge.
				ss =  Math.min(n_S-2,ss);
				ii =  Math.max(1,ii);
				ii =  Math.min(n_I-2,ii);
				
				isErrorLowered = true;			
				// The model now carries the sub-pixel offset, while the error window stays centred
				// on the rounded pixel.
				GKernel = makeSymmetricGaussianKernel(arrS[ss],opt_x,opt_y);
				int opt_xi = (int)Math.round(opt_x);
				int opt_yi = (int)Math.round(opt_y); 
				min_err = fitGaussian(opt_xi,opt_yi,arrI[ii],locbg,sizeFitWindow,imageZ,GKernel);
				
				while(isErrorLowered)
				{
					GKernel = makeSymmetricGaussianKernel(arrS[ss],opt_x,opt_y);;
					final double err_up    = fitGaussian(opt_xi,opt_yi,arrI[ii+1],locbg,sizeFitWindow,imageZ,GKernel);
					final double err_down  = fitGaussian(opt_xi,opt_yi,arrI[ii-1],locbg,sizeFitWindow,imageZ,GKernel);
					
					GKernel = makeSymmetricGaussianKernel(arrS[ss+1],opt_x,opt_y);;
					final double err_forward  = fitGaussian(opt_xi,opt_yi,arrI[ii],locbg,sizeFitWindow,imageZ,GKernel);
					GKernel = makeSymmetricGaussianKernel(arrS[ss-1],opt_x,opt_y);;
					final double err_backward = fitGaussian(opt_xi,opt_yi,arrI[ii],locbg,sizeFitWindow,imageZ,GKernel);
					
					final double min = Math.min(Math.min(err_up, err_down),Math.min(err_forward, err_backward));
					
					if(min_err>min)
					{
						min_err = min;
						if(min == err_up){
							ii++;
							opt_I = arrI[ii];
							opt_s = arrS[ss]; 
						}
						else if(min == err_down){
							ii--;
							opt_I = arrI[ii];
							opt_s = arrS[ss];
						}
						else if(min == err_backward){
							ss--;
							opt_I = arrI[ii];
							opt_s = arrS[ss];
						}
						else{
							ss++;
							opt_I = arrI[ii];
							opt_s = arrS[ss];
						}
					if(ii==0 || ii==n_I-1 || ss==n_S-1 || ss==0){isErrorLowered = false;}		
					}
					else
					{
						isErrorLowered = false;
					}
					
				}
				
			}
					
				
		}
		// When refinement was skipped this repeats the initial values.
		IJ.log("sigma : " + opt_s + " intensity+bg : " +  opt_I + "  lcobg: " + locbg +
				"    coordinates : " + opt_x + "  " + opt_y);
		
		
	}
	
	
	
	
	
	/**
	 * Builds a size×size Gaussian whose centre lies at the fractional offset of (x, y) from the
	 * nearest pixel; each pixel value is its Gaussian averaged over five sample points per axis,
	 * and x and y factor into a product.
	 */
	public static double[][] makeSymmetricGaussianKernel(final double sigma, final double x, final double y)
	{
		final int size = sizeFitWindow;
		final int s2 = size/2;
		final double s2d = 2.f*sigma*sigma;
				
		final double dx = x - Math.round(x);
		final double dy = y - Math.round(y);
		
		double sumM = 0., xx;
		
		double[][] GKernel = new double[size][size];	
		
		final int nn = 5;
		
		
		for(int ii=0; ii<nn; ii++)
		{
			// Sample offsets within a pixel are -0.4, -0.2, 0, 0.2 and 0.4.
			xx = -0.5 + (1 + 2*ii)/(2.0*nn);
			sumM += Math.exp(- xx*xx/s2d);
		}
		sumM *= sumM;
		
		
		
		for(int j=-s2;j<=s2;j++)
		{
			for(int i=-s2;i<=s2;i++)			
			{
				double sumGx = 0.;
				double sumGy = 0.;
				
				for(int ii=0; ii<nn; ii++)
				{
					xx = i - dx -0.5 + (1 + 2*ii)/(2.0*nn);
					sumGx += Math.exp(- xx*xx/s2d);
				}
				for(int jj=0; jj<nn; jj++)
				{
					xx = j - dy -0.5 + (1 + 2*jj)/(2.0*nn);
					sumGy += Math.exp(- xx*xx/s2d);
				}
										
				// Row index is y, column index x.
				GKernel[j+s2][i+s2]=sumGx*sumGy/sumM;
								
			}
		}
						
				
		return GKernel;
		
	}
	
	
	/**
	 * Sum of squared residuals over the size×size patch centred at (xi, yi) against bg + I·kernel;
	 * the caller must keep the whole patch inside imageZ.
	 */
	public static double fitGaussian(int xi, int yi, double I, double bg, int size, double[][] imageZ, double[][] GKernel)
	{
		
		double error = 0.;

		for(int j=0;j<size;j++)
		{	
			for(int i=0;i<size;i++)			
			{
				error += Math.pow(imageZ[yi+j-size/2][xi+i-size/2] - bg - I*GKernel[j][i],2);
			}					
		}
						
		return error;
	}
	
	
	
	/**
	 * Gaussian-weighted centroid of the background-subtracted patch around the rounded position;
	 * pixels below bg get negative weight.
	 */
	public static double[] getSubresolutionPosition(double x, double y, double bg, double sigma, int size, int dimssx, int dimssy, double[][] imageZ)
	{
		double sum_x = 0., sum_y = 0., sum = 0.;
				
		int xi = (int)Math.round(x);
		int yi = (int)Math.round(y);
						
		// The mask's moments are corrected to sit at the current sub-pixel offset, which weakens
		// the pull of the centroid back to the pixel centre.
		double[][] tempGaussMask = makeGaussianKernel(sigma,x,y);		
		double temp;
		
		
		
		for(int j=0;j<size;j++)
		{	
			for(int i=0;i<size;i++)			
			{
				temp = (imageZ[yi+j-size/2][xi+i-size/2]-bg)*tempGaussMask[j][i];
				sum_x += (xi+i-size/2)*temp;
				sum_y += (yi+j-size/2)*temp;
				sum   +=	  temp;
			}					
		}
			
		// A zero total weight makes both results NaN or infinite.
		sum_x/=sum; sum_y/=sum;
		
		return new double[]{sum_x,sum_y};
	}
	
	
	
	
	
	/**
	 * Same pixel-averaged Gaussian as makeSymmetricGaussianKernel, followed by moment corrections
	 * of one edge column and one edge row.
	 */
	public static double[][] makeGaussianKernel(final double sigma, final double x, final double y)
	{
		final int size = sizeFitWindow;
		final int s2 = size/2;
		final double s2d = 2.f*sigma*sigma;
		
		
		final double dx = x - Math.round(x);
		final double dy = y - Math.round(y);
		
		double sumM = 0., xx;
		
		double[][] GKernel = new double[size][size];	
		
		final int nn = 5;
		
		
		for(int ii=0; ii<nn; ii++)
		{
			xx = -0.5 + (1 + 2*ii)/(2.0*nn);
			sumM += Math.exp(- xx*xx/s2d);
		}
		sumM *= sumM;
		
		
		// calculate the mask
		for(int j=-s2;j<=s2;j++)
		{
			for(int i=-s2;i<=s2;i++)			
			{
				double sumGx = 0.;
				double sumGy = 0.;
				
				for(int ii=0; ii<nn; ii++)
				{
					xx = i - dx -0.5 + (1 + 2*ii)/(2.0*nn);
					sumGx += Math.exp(- xx*xx/s2d);
				}
				for(int jj=0; jj<nn; jj++)
				{
					xx = j - dy -0.5 + (1 + 2*jj)/(2.0*nn);
					sumGy += Math.exp(- xx*xx/s2d);
				}
								
				GKernel[j+s2][i+s2]=sumGx*sumGy/sumM;
											
			}
		}
		
		
		// correct the boundaries:
		if(dx >= 0)
		{
			// Rewrites column 0 of each row so that the row's first moment about dx is zero:
			// K0·(-s2-dx) + sum_i - dx·sum = 0. At dx = 0 a symmetric row gives sum_i = 2·K(2), so
			// K0 = K(2) and nothing changes.
			for(int j=-s2;j<=s2;j++)
			{
				double sum_i = 0., sum = 0.;
				for(int i=-s2+1;i<=s2;i++)
				{
					sum_i+=GKernel[j+s2][i+s2]*i;
					sum+=GKernel[j+s2][i+s2];
				}
				GKernel[j+s2][0] = (sum_i-dx*sum)/(dx+s2);
			}
		}
		if(dx < 0)
		{
			// For negative dx the last column is solved instead, from K·(s2-dx) + sum_i - dx·sum =
			// 0.
			for(int j=-s2;j<=s2;j++)
			{
				double sum_i = 0., sum = 0.;
				for(int i=-s2;i<=s2-1;i++)
				{
					sum_i+=GKernel[j+s2][i+s2]*i;
					sum+=GKernel[j+s2][i+s2];
				}
				GKernel[j+s2][size-1] = (sum_i-dx*sum)/(dx-s2);
			}
		}
		
		if(dy >= 0)
		{
			// Same balancing along y for each column; it runs after the x step and rewrites row 0
			// (or the last row), so the rows balanced above may shift slightly.
			for(int j=-s2;j<=s2;j++)
			{
				double sum_i = 0., sum = 0.;
				for(int i=-s2+1;i<=s2;i++)
				{
					sum_i+=GKernel[i+s2][j+s2]*i;
					sum+=GKernel[i+s2][j+s2];
				}
				GKernel[0][j+s2] = (sum_i-dy*sum)/(dy+s2);
			}
		}
		if(dy < 0)
		{
			for(int j=-s2;j<=s2;j++)
			{
				double sum_i = 0., sum = 0.;
				for(int i=-s2;i<=s2-1;i++)
				{
					sum_i+=GKernel[i+s2][j+s2]*i;
					sum+=GKernel[i+s2][j+s2];
				}
				GKernel[size-1][j+s2] = (sum_i-dy*sum)/(dy-s2);
			}
		}
				
		return GKernel;
		
	}
	
	
	
	
}
