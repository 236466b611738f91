/*
 * Fits 2D Gaussian spots, with separate widths along x and y, to candidate positions in an image,
 * with one thread handling one list of candidates. run takes each candidate (x, y, intensity
 * guess, local background) through four steps: a greedy search over index grids of intensity
 * (arrI) and sigma (arrS) using kernels from the shared static tables, a sub-pixel position
 * refinement by repeated weighted centroids, a second grid search with kernels computed exactly at
 * the refined position, and finally acceptance into detectedSpots. GaussNDsym and GaussND must be
 * filled before run starts, and getDetectedSpots returns results only once run has finished.
 */
package ws.smal.veni.sos2;

import java.util.LinkedList;
import java.util.ListIterator;

import ws.smal.veni.utils.MathUtils;

/**
 * Fits asymmetric gaussians to 2D images by a local search over
 * precomputed intensity and sigma grids.
 */
public class GaussianFittingAsymmetric_mth extends Thread{
 	
	/**
	 * Precomputed float kernels indexed [sigmaY index][sigmaX index][y sub-pixel bin][x sub-pixel
	 * bin], each a sizeFitWindow square read as [row][col]; shared by all instances and used in
	 * the coarse intensity and sigma search.
	 */
	public static float[][][][][][] GaussNDsym;
	/**
	 * Same indexing as GaussNDsym; used as weighting masks by getSubresolutionPositionLUT.
	 */
	public static float[][][][][][] GaussND;
	
	
	//localization parameters
	private LinkedList<double[]> xy;
	/**
	 * Created afresh at the start of run; each entry is {x, y, t, I, sigmaX, sigmaY, five values
	 * from MathUtils}, and new spots are checked against it for duplicates.
	 */
	private LinkedList<double[]> detectedSpots;
	private double s_min;
	private double s_max;
	private double I_min;
	private double I_max;
	private int n_I;
	private int n_S;
	/**
	 * Number of sub-pixel bins per pixel: an offset d from the rounded pixel maps to bin
	 * (int)((d+0.5)*Nxy), e.g. Nxy=10 and d=0.23 give bin 7.
	 */
	private int Nxy;
	/**
	 * Side of the square fit window, centred on the rounded position and spanning -size/2 to
	 * size-1-size/2; the image must extend that far around every position fitted.
	 */
	private int sizeFitWindow;
	private int dimsx;
	private int dimsy;
	/**
	 * Border margins: a refined position is rejected when its integer part minus padX is below 0,
	 * or plus 1 plus padX reaches dimsx (likewise for y).
	 */
	private int padX;
	private int padY;
	/**
	 * Copied unchanged as the third element of every result.
	 */
	private int t;
	/**
	 * Intensity grid with n_I values; the searches move an index ii through it one step at a time.
	 */
	private double[] arrI;
	/**
	 * Sigma grid with n_S values, shared by the x and y widths through indices ssX and ssY.
	 */
	private double arrS[];
	/**
	 * Image indexed [y][x].
	 */
	private double[][] imageZ;
	
	public GaussianFittingAsymmetric_mth(LinkedList<double[]> xy, double s_min, double s_max, double I_min, double I_max, int n_I, int n_S, int Nxy, int sizeFitWindow,
										 double[] arrI, double[] arrS, double[][] imageZ, int dimsx, int dimsy, int padX, int padY, int t) {
		this.xy = xy;
		this.s_max = s_max;
		this.s_min = s_min;
		this.I_max = I_max;
		this.I_min = I_min;
		this.n_I = n_I;
		this.n_S = n_S;
		this.Nxy = Nxy;
		this.sizeFitWindow = sizeFitWindow;
		this.arrI = arrI;
		this.arrS = arrS;
		this.imageZ = imageZ;
		this.dimsx = dimsx;
		this.dimsy = dimsy;
		this.padX = padX;
		this.padY = padY;
		this.t = t;
	}
	
	
	/**
	 * Returns null if run has not started.
	 */
	public LinkedList<double[]> getDetectedSpots() {
		return detectedSpots;
	}


	public void run() {
		int i;
		int j;
		double x0;
		double y0;
		double I0;
		double min_err;
		
	detectedSpots = new LinkedList<double[]>(); 
	
	ListIterator<double[]> it = xy.listIterator();
	while (it.hasNext()) {
		// Each candidate needs at least four entries: x, y, intensity guess and local background.
		double[] point = it.next();
		x0 = point[0];
		y0 = point[1];
		I0 = point[2];
		i = (int) Math.round(x0);
		j = (int) Math.round(y0);
		
		// Subtracted from every pixel before it is compared with a kernel or used as a centroid
		// weight.
		double locbg = point[3];
		
		//local minimization
		//init
		min_err = Double.MAX_VALUE;
		double opt_I = I_min;
		double opt_sX = s_min;
		double opt_sY = s_min;
		double[][] GKernel = null;
		double opt_x = x0;
		double opt_y = y0;
		// Start at sigma index 1, the lowest index from which a step down still stays in the grid.
		int ssX = 1;
		int ssY = 1;
		// Maps I0 linearly onto the grid and clamps to [1, n_I-2] so that ii±1 is valid; e.g.
		// n_I=100, I_min=0, I_max=1000, I0=250 gives 25, and I0 below I_min gives 1.
		int ii = Math.max(1, (int) (n_I * ((I0 - I_min)/(I_max - I_min))));
		ii = Math.min(n_I - 2, ii);
		float[][] GKernelF = null;
		
		boolean isErrorLowered = true;
		
		//minimization without subresolution precision
		
		int x_id = (int)((x0 - i + 0.5)*Nxy);
		int y_id = (int)((y0 - j + 0.5)*Nxy);
		GKernelF = GaussNDsym[ssY][ssX][y_id][x_id];
	
		// Error at the starting grid point, so the loop below moves only on a strict improvement.
		min_err = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ, GKernelF);
		opt_I = arrI[ii];
		opt_sX = arrS[ssX];
		opt_sY = arrS[ssY];
		
		// Greedy descent: each pass scores the six neighbours (I±1, sigmaY±1, sigmaX±1) and moves
		// to the best one if it lowers the error; it stops when nothing improves or an index
		// reaches a grid edge.
		while (isErrorLowered) {
			//max steps
			GKernelF = GaussNDsym[ssY][ssX][y_id][x_id];
			double err_up_I = fitGaussianFloat(i, j, arrI[ii+1], locbg, sizeFitWindow, imageZ, GKernelF);
			double err_down_I = fitGaussianFloat(i, j, arrI[ii-1], locbg, sizeFitWindow, imageZ, GKernelF);
			
			GKernelF = GaussNDsym[ssY + 1][ssX][y_id][x_id];
			double err_up_sY = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ, GKernelF);
			GKernelF = GaussNDsym[ssY - 1][ssX][y_id][x_id];
			double err_down_sY = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ, GKernelF);
			
			GKernelF = GaussNDsym[ssY][ssX + 1][y_id][x_id];
			double err_up_sX = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ, GKernelF);
			GKernelF = GaussNDsym[ssY][ssX - 1][y_id][x_id];
			double err_down_sX = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ, GKernelF);
			
			double minSx = Math.min(err_up_sX, err_down_sX);
			double minSy = Math.min(err_up_sY, err_down_sY);
			double minI = Math.min(err_up_I, err_down_I);
			double min_temp = Math.min(minSx, minSy);
			double min = Math.min(minI, min_temp);
			
			if (min_err > min) {
					min_err = min;	
					if (min==err_up_I) {
						ii++;
						opt_I = arrI[ii];
						opt_sX = arrS[ssX];
						opt_sY = arrS[ssY];
					} else if (min==err_down_I) {
						ii--;
						opt_I = arrI[ii];
						opt_sX = arrS[ssX];
						opt_sY = arrS[ssY];
					} else if (min==err_down_sX) {
						ssX--;
						opt_I = arrI[ii];
						opt_sX = arrS[ssX];
						opt_sY = arrS[ssY];
					} else if (min==err_up_sX) {
						ssX++;	
						opt_I = arrI[ii];
						opt_sX = arrS[ssX];
						opt_sY = arrS[ssY];
					} else if (min==err_down_sY) {
						ssY--;
						opt_I = arrI[ii];
						opt_sX = arrS[ssX];
						opt_sY = arrS[ssY];
					} else {
						ssY++;
						opt_I = arrI[ii];
						opt_sX = arrS[ssX];
						opt_sY = arrS[ssY];
					}
				
				// Indices start inside [1, n-2] and move by one per pass, so stopping at an edge
				// keeps index±1 in range for the next pass.
				if (ii == 0 || ii == n_I - 1 || ssX == n_S - 1 || ssX == 0 || ssY == n_S - 1 || ssY == 0){
					isErrorLowered = false;
				}

			} else {
				isErrorLowered = false;
			}
		}
		
		//check whether the found spot is in the ranges allowed
		if (opt_sX > s_min && opt_sX <= s_max && opt_sY > s_min && opt_sY <= s_max && opt_I <= I_max && opt_I > I_min){	
			int count_n;
			boolean isOut = false; //checks that you do not exit of the bounds 
			// Up to 200 LUT-weighted centroid steps from the candidate position; stops when both
			// coordinates move less than 0.001 pixel, or marks the spot as out when the new
			// position is too near the border.
			for (count_n = 0; count_n < 200; count_n++){
				//minimize w.r.t. x and y
				//get x,y estimate
				double[] xy_sub = getSubresolutionPositionLUT(ssX, ssY, opt_x, opt_y, locbg, sizeFitWindow, dimsx, dimsy, imageZ, Nxy);
				// The non-short-circuit | evaluates all four border tests; any one of them
				// discards the spot.
				if ((int) xy_sub[0] - padX < 0 | (int) xy_sub[0] + 1 + padX >= dimsx | (int) xy_sub[1] - padY < 0 | ((int) xy_sub[1] + 1 + padY >= dimsy)) {
					
					isOut = true;
					break;
				} 

				if (Math.abs(xy_sub[0] - opt_x) < 0.001 && Math.abs(xy_sub[1] - opt_y) < 0.001) {
					break; //it converged
				}
				opt_x = xy_sub[0];
				opt_y = xy_sub[1];
			}
			
			// Continues from the LUT result with masks computed exactly for the current sigma
			// values, using the same convergence and border rules.
			if (!isOut) {
				for (count_n = 0; count_n < 200; count_n++){
					double[] xy_sub = getSubresolutionPosition(opt_x, opt_y, locbg, opt_sX, opt_sY, sizeFitWindow, dimsx, dimsy, imageZ);
					if ((int) xy_sub[0] - padX < 0 | (int) xy_sub[0] + 1 + padX >= dimsx | (int) xy_sub[1] - padY < 0 | ((int) xy_sub[1] + 1 + padY >= dimsy)) {
						isOut = true;
						break;
					} 
	
					if (Math.abs(xy_sub[0] - opt_x) < 0.001 && Math.abs(xy_sub[1] - opt_y) < 0.001) {

						break; //it converged

					}
					opt_x = xy_sub[0];
					opt_y = xy_sub[1];
				}
							
			}
			
			//check if this spot or close spots are already there
			ListIterator<double[]> it1 = detectedSpots.listIterator();
			// Discards the spot if its squared distance to any spot this thread already accepted
			// is below 1.35; e.g. (10.8, 10.7) against (10, 10) gives 0.64+0.49=1.13, so it is
			// dropped.
			while (it1.hasNext() && !isOut) {
				double[] xy_pos = it1.next();
				if ((xy_pos[0] - opt_x) * (xy_pos[0] - opt_x) + (xy_pos[1] - opt_y) * (xy_pos[1] - opt_y) < 1.35) {
					isOut = true;
					break;
				}
			}
			
			if (!isOut) {
				
				isErrorLowered = true;
				//start from the fit w.r.t. x and y
				//max steps in sub-resolution
				
				//ensure that the LUT is not used at the boundaries
				ssX = Math.max(1, ssX);
				ssX = Math.min(n_S - 2, ssX);
				ssY = Math.max(1, ssY);
				ssY = Math.min(n_S - 2, ssY);
				ii = Math.max(1,ii);
				ii = Math.min(n_I-2, ii);
				
				isErrorLowered=true;
				GKernel = makeSymmetricGaussianKernel(arrS[ssX], arrS[ssY], opt_x, opt_y, sizeFitWindow);

				// The window is centred on the rounded refined position, while the kernel carries
				// the sub-pixel offset.
				int opt_xi = (int) Math.round(opt_x); int opt_yi = (int) Math.round(opt_y);
				min_err = fitGaussian(opt_xi, opt_yi, arrI[ii], locbg, sizeFitWindow, imageZ, GKernel);

				while (isErrorLowered) {
					//max steps
					// Candidates are fitted at the refined position with its exact kernels, as min_err is.
					GKernel = makeSymmetricGaussianKernel(arrS[ssX], arrS[ssY], opt_x, opt_y, sizeFitWindow);
					double err_up_I = fitGaussian(opt_xi, opt_yi, arrI[ii+1], locbg, sizeFitWindow, imageZ, GKernel);
					double err_down_I = fitGaussian(opt_xi, opt_yi, arrI[ii-1], locbg, sizeFitWindow, imageZ, GKernel);
					
					GKernel = makeSymmetricGaussianKernel(arrS[ssX], arrS[ssY + 1], opt_x, opt_y, sizeFitWindow);
					double err_up_sY = fitGaussian(opt_xi, opt_yi, arrI[ii], locbg, sizeFitWindow, imageZ, GKernel);
					GKernel = makeSymmetricGaussianKernel(arrS[ssX], arrS[ssY - 1], opt_x, opt_y, sizeFitWindow);
					double err_down_sY = fitGaussian(opt_xi, opt_yi, arrI[ii], locbg, sizeFitWindow, imageZ, GKernel);
					
					GKernel = makeSymmetricGaussianKernel(arrS[ssX + 1], arrS[ssY], opt_x, opt_y, sizeFitWindow);
					double err_up_sX = fitGaussian(opt_xi, opt_yi, arrI[ii], locbg, sizeFitWindow, imageZ, GKernel);
					GKernel = makeSymmetricGaussianKernel(arrS[ssX - 1], arrS[ssY], opt_x, opt_y, sizeFitWindow);
					double err_down_sX = fitGaussian(opt_xi, opt_yi, arrI[ii], locbg, sizeFitWindow, imageZ, GKernel);
					
					double minSx = Math.min(err_up_sX, err_down_sX);
					double minSy = Math.min(err_up_sY, err_down_sY);
					double minI = Math.min(err_up_I, err_down_I);
					double min_temp = Math.min(minSx, minSy);
					double min = Math.min(minI, min_temp);
									
					if (min_err > min) {
						min_err = min;	
						if (min==err_up_I) {
							ii++;
							opt_I = arrI[ii];
							opt_sX = arrS[ssX];
							opt_sY = arrS[ssY];
						} else if (min==err_down_I) {
							ii--;
							opt_I = arrI[ii];
							opt_sX = arrS[ssX];
							opt_sY = arrS[ssY];
						} else if (min==err_down_sX) {
							ssX--;
							opt_I = arrI[ii];
							opt_sX = arrS[ssX];
							opt_sY = arrS[ssY];
						} else if (min==err_up_sX) {
							ssX++;	
							opt_I = arrI[ii];
							opt_sX = arrS[ssX];
							opt_sY = arrS[ssY];
						} else if (min==err_down_sY) {
							ssY--;
							opt_I = arrI[ii];
							opt_sX = arrS[ssX];
							opt_sY = arrS[ssY];
						} else {
							ssY++;	
							opt_I = arrI[ii];
							opt_sX = arrS[ssX];
							opt_sY = arrS[ssY];
						}
						if (ii == 0 || ii == n_I - 1 || ssX == n_S - 1 || ssX == 0 || ssY == n_S - 1 || ssY == 0){
							isErrorLowered=false;
						}
	
					} else {
						isErrorLowered = false;
					}
	
				}
				
				// Same range test as before, now applied to the result of the exact-kernel search.
				if (opt_sX > s_min && opt_sX <= s_max && opt_sY > s_min && opt_sY <= s_max && opt_I <= I_max && opt_I > I_min) {
					//this is a spot
					GKernel = makeSymmetricGaussianKernel(opt_sX, opt_sY, opt_x, opt_y, sizeFitWindow);
				
					// Receives min_err as the raw sum of squared residuals over the window.
					double[] stdevParams = MathUtils.getStdevForParametersJamaAsymmetric(opt_x, opt_y, opt_I, opt_sX, opt_sY, sizeFitWindow, GKernel, min_err);
										
					// Converts to root mean square per window pixel, e.g. a sum of 400 over a 5×5
					// window gives sqrt(16)=4.
					min_err /= (sizeFitWindow * sizeFitWindow);
					min_err = Math.sqrt(min_err);
					// Result layout: position, frame t, intensity, the two sigmas, then the five
					// values returned by MathUtils.
					detectedSpots.add(new double[] { opt_x, opt_y, t, opt_I, opt_sX, opt_sY, stdevParams[0], stdevParams[1], stdevParams[2], stdevParams[3], stdevParams[4] });
				}
			}
		}

	}
	
}

	//METHODS	
	//fit Gaussian using error
	
	public static double fitGaussian(int xi, int yi, double I, double bg, int size, double[][] imageZ, double[][] GKernel) {
		double error = 0;
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				error += Math.pow(subtrBG(imageZ[yi+j-size/2][xi+i-size/2], bg)-I*GKernel[j][i],2);
			}
		}
		return error;
	}
	
	/**
	 * Same residual sum as fitGaussian, for float kernels taken from the static tables; each
	 * product is computed in double.
	 */
	public static double fitGaussianFloat(int xi, int yi, double I, double bg, int size, double[][] imageZ, float[][] GKernel) {
		double error = 0;
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				error += Math.pow(subtrBG(imageZ[yi+j-size/2][xi+i-size/2], bg)-I*GKernel[j][i],2);
			}
		}
		return error;
	}

	
	//compute position estimate
	public static double[] getSubresolutionPositionLUT(int sx, int sy, double x, double y, double bg, int size, int dimssx, int dimssy, double[][] imageZ, int Nxy) {
		// Weighted centroid: each background-subtracted pixel is weighted by the GaussND mask
		// picked by the sigma indices and the sub-pixel bin of (x, y), and the weighted mean of
		// absolute pixel coordinates is returned; if the weights sum to zero, the divisions give
		// NaN or infinity.
		double sum_x = 0;
		double sum_y = 0;
		double sum = 0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);
		//compute dx and dy

		int x_id = (int)((x - xi + 0.5)*Nxy);
		int y_id = (int)((y - yi + 0.5)*Nxy);
		float[][] tempGaussMask = GaussND[sy][sx][y_id][x_id];
		int xii, yii;		
		double temp;
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				xii = xi + i - size/2;
				yii = yi + j - size/2;
				temp = subtrBG(imageZ[yii][xii], bg) * tempGaussMask[j][i];
				sum_x += (xii) * temp;
				sum_y += (yii) * temp;
				sum += temp;
			}
		}
		sum_x /= sum;
		sum_y /= sum;
		return new double[] {sum_x, sum_y};
	}
	
	//compute position estimate
	public static double[] getSubresolutionPosition(double x, double y, double bg, double sigmaX, double sigmaY ,int size, int dimssx, int dimssy, double[][] imageZ) {
		// Same weighted centroid as the LUT version, with a mask from makeGaussianKernel at the
		// exact sigmas and position.
		double sum_x = 0;
		double sum_y = 0;
		double sum = 0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);
		//compute dx and dy

		double[][] tempGaussMask = makeGaussianKernel(sigmaX, sigmaY, x, y, size);
		int xii, yii;		
		double temp;
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				xii = xi + i - size/2;
				yii = yi + j - size/2;
				temp = subtrBG(imageZ[yii][xii], bg) * tempGaussMask[j][i];
				sum_x += (xii) * temp;
				sum_y += (yii) * temp;
				sum += temp;
			}
		}
		sum_x /= sum;
		sum_y /= sum;
		return new double[] {sum_x, sum_y};
	
	}	
	
	

	/**
	 * Returns {x left, x right, y left, y right}: the left terms are ratios of summed first
	 * moments to summed averages of the 1D profiles, and the right terms average, over the window,
	 * each background-subtracted pixel times the moment/average ratio of its column (x) or row
	 * (y).
	 */
	public static double[] getSubresolutionPositionPPT(double x, double y, double bg, double sigma ,int size, int dimssx, int dimssy, double[][] imageZ) {
		double sum_x_left1 = 0;
		double sum_x_left2 = 0;
		double sum_x_left = 0;
		double sum_y_left1 = 0;
		double sum_y_left2 = 0;
		double sum_y_left = 0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);
		//compute dx and dy

		double[][] tempGaussIntegrals = computeGaussianIntegralsPPT(sigma, x, y, size);
		for (int i = 0; i < size; i++) {
			sum_x_left1 += tempGaussIntegrals[1][i];
			sum_x_left2 += tempGaussIntegrals[0][i];
			sum_y_left1 += tempGaussIntegrals[3][i];
			sum_y_left2 += tempGaussIntegrals[2][i];
		}
		sum_x_left = sum_x_left1 / sum_x_left2;
		sum_y_left = sum_y_left1 / sum_y_left2;
		double sum_x_right = 0;
		double sum_y_right = 0;
		int xii, yii;
		for (int j = 0; j < size; j++) {
			yii = yi + j - size/2;
			for (int i = 0; i < size; i++) {
				xii = xi + i - size/2;
				sum_x_right += subtrBG(imageZ[yii][xii], bg) * tempGaussIntegrals[1][i] / tempGaussIntegrals[0][i];
			}
		}
		for (int i = 0; i < size; i++) {
			xii = xi + i - size/2;
			for (int j = 0; j < size; j++) {
				yii = yi + j - size/2;
				sum_y_right += subtrBG(imageZ[yii][xii], bg) * tempGaussIntegrals[3][j] / tempGaussIntegrals[2][j];
			}
		}
		sum_x_right /= (size*size);
		sum_y_right /= (size*size);
	
		return new double[] {sum_x_left,  sum_x_right, sum_y_left, sum_y_right};
	}

	/**
	 * Returns four rows of length size: the average of exp(-u²/2σ²) over five points evenly spaced
	 * inside each pixel column, the average of u times that value, and the same two rows for y,
	 * with u measured from the sub-pixel position; size must be odd, since indices run up to
	 * 2*(size/2).
	 */
	public static double[][] computeGaussianIntegralsPPT(double sigma, double x, double y, int size) {
		//averaged 1D Gaussian values and first moments per pixel
		int s2 = size/2;
		double s2d = 2*sigma*sigma;
		double dx = x - Math.round(x);
		double dy = y - Math.round(y);
		int nn = 5; //number of points for integration
		double yy, xx;
		double[][] GKernel = new double[4][size]; //order x, xGx, y, yGy
		double[][] Gx = new double[2][size];
		double[][] Gy = new double[2][size];
		double sumGx, sumxGx;
		double sumGy, sumyGy;

		//for each column
		for (int j = -s2; j <= s2; j++) {
			sumGy = 0;
			sumyGy = 0;
			//average values of y
			for (int jj = 0; jj < nn; jj++) {
				yy = j - dy -0.5 + (1 + 2*jj)/(2.0*nn);
				sumGy += Math.exp(-yy*yy/s2d);
				sumyGy += yy * Math.exp(-yy*yy/s2d);
			}
			Gy[0][j + s2] = (sumGy / nn); 
			Gy[1][j + s2] = (sumyGy / nn); 
		}
		
		//for each row
		for (int i = -s2; i <= s2; i++) {
			sumGx = 0;
			sumxGx = 0;
			//average values of x
			for (int ii = 0; ii < nn; ii++) {
				xx = i - dx -0.5 + (1 + 2*ii)/(2.0*nn);
				sumGx += Math.exp(-xx*xx/s2d);
				sumxGx += xx * Math.exp(-xx*xx/s2d);
			}
			Gx[0][i + s2] = sumGx / nn; 
			Gx[1][i + s2] = sumxGx / nn; 
		}
		
		GKernel[0] = Gx[0]; 
		GKernel[1] = Gx[1]; 
		GKernel[2] = Gy[0]; 
		GKernel[3] = Gy[1]; 

		return GKernel;
	}


	
	//make Gaussian kernel
	public static double[][] makeGaussianKernel(double sigmaX, double sigmaY, double x, double y, int size) {
		//a trick to create asymmetric kernels
		int s2 = size/2;
		// Builds the same separable pixel-averaged Gaussian as makeSymmetricGaussianKernel, then
		// rewrites edge weights so that in every row the x-weighted centroid equals dx, and then
		// rewrites the edge row so that in every column the y-weighted centroid equals dy.
		double sX2d = 2*sigmaX*sigmaX;
		double sY2d = 2*sigmaY*sigmaY;
		double dx = x - Math.round(x);
		double dy = y - Math.round(y);
		double[][] GKernel = new double[size][size];
		//initialization of necessary stuff
		int nn = 5; //number of points for integration
		double sumM = 0;
		double sumMX = 0;
		double sumMY = 0;
		double yy, xx;
		for (int ii = 0; ii < nn; ii++) {
			// Sample offsets inside a pixel are -0.4, -0.2, 0, 0.2 and 0.4 for nn=5.
			xx = -0.5 + (1 + 2*ii)/(2.0*nn);
			sumMX += Math.exp(-xx*xx/sX2d);
			sumMY += Math.exp(-xx*xx/sY2d);
		}
		
		// Product of the sums for an unshifted centre pixel, so with dx=dy=0 the centre kernel
		// value is exactly 1.
		sumM = sumMX * sumMY;
		
		//subpixel
		double[] Gx = new double[size];
		double[] Gy = new double[size];
		double sumGx, sumGy;
		
		//for each column
		for (int j = -s2; j <= s2; j++) {
			sumGy = 0;
			//average values of y
			for (int jj = 0; jj < nn; jj++) {
				yy = j - dy -0.5 + (1 + 2*jj)/(2.0*nn);
				sumGy += Math.exp(-yy*yy/sY2d);
			}
			Gy[j + s2] = sumGy;  
		} 
		
		//for each row
		for (int i = -s2; i <= s2; i++) {
			sumGx = 0;
			//average values of x
			for (int ii = 0; ii < nn; ii++) {
				xx = i - dx -0.5 + (1 + 2*ii)/(2.0*nn);
				sumGx += Math.exp(-xx*xx/sX2d);
			}
			Gx[i + s2] = sumGx;  
		} 
		
		//create mask
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				GKernel[j][i] = (Gx[i] * Gy[j]) / sumM;
			}
		}
	
		//actual asymmetry of the kernel
		double sum_i, sum;
		// Solves Σ G(i−dx)=0 for column 0, the side away from the shift; e.g. dx=0.2, s2=2 gives
		// G0=(Σ_{i=-1..2} G·i − 0.2·ΣG)/2.2.
		if (dx >= 0) {
			for (int j = -s2; j <= s2; j++) {
				sum_i = 0;
				sum = 0;
				for (int i = -s2+1; i <= s2; i++) {
					sum_i += (GKernel[j+s2][i+s2] * i);
					sum += GKernel[j+s2][i+s2];
				}
				GKernel[j+s2][0] = (sum_i - dx * sum) / (dx + s2);
			}
		}
		
		// For a negative shift, the last column is solved instead, with the divisor dx−s2.
		if (dx < 0) {
			for (int j = -s2; j <= s2; j++) {
				sum_i = 0;
				sum = 0;
				for (int i = -s2; i <= s2-1; i++) {
					sum_i += GKernel[j+s2][i+s2] * i;
					sum += GKernel[j+s2][i+s2];
				}
				GKernel[j+s2][size-1] = (sum_i - dx * sum) / (dx - s2);
			}	
		}
		
		// The y pass runs after the x pass and overwrites the whole edge row, corner included,
		// that the x pass touched.
		if (dy >= 0) {
			for (int j = -s2; j <= s2; j++) {
				sum_i = 0;
				sum = 0;
				for (int i = -s2+1; i <= s2; i++) {
					sum_i += GKernel[i+s2][j+s2] * i;
					sum += GKernel[i+s2][j+s2];
				}
				GKernel[0][j+s2] = (sum_i - dy * sum) / (dy + s2);
			}
		}
		
		if (dy < 0) {
			for (int j = -s2; j <= s2; j++) {
				sum_i = 0;
				sum = 0;
				for (int i = -s2; i <= s2-1; i++) {
					sum_i += GKernel[i+s2][j+s2] * i;
					sum += GKernel[i+s2][j+s2];
				}
				GKernel[size-1][j+s2] = (sum_i - dy * sum) / (dy - s2);
			}	
		}
				
		return GKernel;
	}

	
	/**
	 * Separable kernel whose entries are products of five-point sums of exp(-u²/2σ²) over each
	 * pixel, with independent sigmaX and sigmaY, divided by the unshifted centre sums so that an
	 * unshifted kernel peaks at 1; size must be odd.
	 */
	public static double[][] makeSymmetricGaussianKernel(double sigmaX, double sigmaY, double x, double y, int size) {
		int s2 = size/2;
		double sX2d = 2*sigmaX*sigmaX;
		double sY2d = 2*sigmaY*sigmaY;
		double dx = x - Math.round(x);
		double dy = y - Math.round(y);
		double[][] GKernel = new double[size][size];
		//initialization of necessary stuff
		int nn = 5; //number of points for integration
		double sumM = 0;
		double sumMX = 0;
		double sumMY = 0;
		double yy, xx;
		for (int ii = 0; ii < nn; ii++) {
			xx = -0.5 + (1 + 2*ii)/(2.0*nn);
			sumMX += Math.exp(-xx*xx/sX2d);
			sumMY += Math.exp(-xx*xx/sY2d);
		}
		
		sumM = sumMX * sumMY;
		
		//subpixel
		double[] Gx = new double[size];
		double[] Gy = new double[size];
		double sumGx, sumGy;
		
		//for each column
		for (int j = -s2; j <= s2; j++) {
			sumGy = 0;
			//average values of y
			for (int jj = 0; jj < nn; jj++) {
				yy = j - dy -0.5 + (1 + 2*jj)/(2.0*nn);
				sumGy += Math.exp(-yy*yy/sY2d);
			}
			Gy[j + s2] = sumGy;  
		} 
		
		//for each row
		for (int i = -s2; i <= s2; i++) {
			sumGx = 0;
			//average values of x
			for (int ii = 0; ii < nn; ii++) {
				xx = i - dx -0.5 + (1 + 2*ii)/(2.0*nn);
				sumGx += Math.exp(-xx*xx/sX2d);
			}
			Gx[i + s2] = sumGx;  
		} 
		
		
		//create mask
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				GKernel[j][i] = (Gx[i] * Gy[j]) / sumM;
			}
		}
				
		return GKernel;
	}
	
	
	
	//subtract background
	private static double subtrBG(double pixelValue, double bg){
		// Every pixel used by the fits and centroids passes through here.
		return pixelValue - bg;
	}


}
