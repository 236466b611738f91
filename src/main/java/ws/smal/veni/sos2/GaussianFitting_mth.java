package ws.smal.veni.sos2;

import java.util.LinkedList;
import java.util.ListIterator;

import ws.smal.veni.utils.MathUtils;

/**
 * One instance fits the candidates of one frame. The static lookup tables are shared by every
 * instance and are only read here, so they must be filled before any thread starts.
 */
public class GaussianFitting_mth extends Thread {

	public static float[][][][][] GaussNDsym;
	public static float[][][][][] GaussND;
	private LinkedList<double[]> xy, detectedSpots;
	private double s_min, s_max, I_min, I_max;
	private int n_I, n_S, Nxy, sizeFitWindow, dimsx;
	private int dimsy, padX, padY, t;
	private double[] arrI, arrS;
	private double[][] imageZ;

	/**
	 * The fitting used here is the brute force (wiggling and binary sorting
	 * up-down) search for the best width, intensity, and position of the fitting
	 * function (Gaussian).
	 * 
	 * This thread fits the PSFs of the candidate spots in xy, all belonging to
	 * one frame. Fits whose centre lies too close to an already accepted spot
	 * are discarded.
	 * 
	 * GaussNDsym and GaussND are the pre-computed lookup-tables of Gaussians
	 * with different widths; they must be set before the thread is started.
	 * 
	 * @param xy is the list of candidate spots {x, y, intensity, local background}
	 * @param s_min minimal possible PSF sigma (one dim.) in image px for optimisation
	 * @param s_max maximal possible PSF sigma (one dim.) in image px for optimisation
	 * @param I_min minimal possible intensity in image px for optimisation
	 * @param I_max maximal possible intensity in image px for optimisation
	 * @param n_I the number of PSF amplitudes to probe for optimisation
	 * @param n_S the number of PSF sigmas to probe for optimisation
	 * @param Nxy the number of subpixel bins per pixel in the lookup-tables
	 * @param sizeFitWindow is the actual size of the fitting window
	 * @param arrI intensity array including borders
	 * @param arrS PSF sigma array including borders
	 * @param imageZ the original image (2D) with which the slices of the PSFs are
	 *            compared
	 * @param dimsx the size of imageZ in x
	 * @param dimsy the size of imageZ in y
	 * @param padX padding in x due to sizeFitWindow
	 * @param padY padding in y due to sizeFitWindow
	 * @param t the frame no.
	 */
	public GaussianFitting_mth(LinkedList<double[]> xy, double s_min, double s_max,
			double I_min, double I_max,int n_I, int n_S, int Nxy, int sizeFitWindow,
			double[] arrI, double[] arrS, double[][] imageZ, int dimsx, int dimsy, int padX, int padY, int t) {
		this.xy = xy;
		this.s_max = s_max;
		this.s_min = s_min;
		this.I_max = I_max;
		this.I_min = I_min;
		this.n_I = n_I;
		this.n_S = n_S;
		this.Nxy = Nxy;
		this.sizeFitWindow = sizeFitWindow ;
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
	 * Returns the spots detected by this thread.
	 * 
	 * @return a link list of detected spots
	 */
	public LinkedList<double[]> getDetectedSpots() {
		return detectedSpots;
	}

	/**
	 * Run fitGaussian/getDetectedSpots only after this has finished. Until run starts,
	 * getDetectedSpots returns null.
	 */
	@Override
	public void run() {
        // The detected localizations per thread.
		detectedSpots = new LinkedList<double[]>();
		ListIterator<double[]> it = xy.listIterator();
		while (it.hasNext()) {
			double[] point = it.next();
			double x0 = point[0];
			double y0 = point[1];
			double I0 = point[2];
			int i = (int) Math.round(x0);
			int j = (int) Math.round(y0);

			double locbg = point[3];

			double min_err = Double.MAX_VALUE;
			double opt_I = I_min;
			double opt_s = s_min;
			double opt_x = x0;
			double opt_y = y0;

			// starting values
			int ss = 1;
			// Maps the candidate intensity onto the arrI grid. Example: n_I=100, I_min=0,
			// I_max=1000, I0=250 gives ii=25. The clamp to [1, n_I-2] keeps ii-1 and ii+1 inside
			// arrI for the first wiggle step.
			int ii = Math.max(1, (int) (n_I * (I0 - I_min) / (I_max - I_min))); // filter out
																				// spots with low
																				// intensities
			ii = Math.min(n_I -2 , ii); // catch high initial intensity values

			// Now try to optimize central position and PSF parameters by trial and error.
			
			// 1. iterate on s and I keeping location fixed//
			boolean isErrorLowered = true;
			// Subpixel bin x0.
			int x_id = (int) ((x0 - i + 0.5) * Nxy);
			// x0-i lies in [-0.5, 0.5) because Math.round rounds halves up, so the bin lies in [0,
			// Nxy-1]. Example: Nxy=10, x0=12.34 gives i=12 and bin (0.34+0.5)*10 = 8.
			int y_id = (int) ((y0 - j + 0.5) * Nxy);
			// Starting at ss=1 makes ss-1=0 the smallest valid sigma index.
			float[][] GKernelF = GaussNDsym[ss][y_id][x_id];
			min_err = fitGaussianFloat(i, j, arrI[ii], locbg, sizeFitWindow, imageZ,
					GKernelF);
			opt_I = arrI[ii];
			opt_s = arrS[ss];
			// wiggle width and intensity until error is not lowered anymore
			while (isErrorLowered) {
				GKernelF = GaussNDsym[ss][y_id][x_id];
				double err_up = fitGaussianFloat(i, j, arrI[ii + 1], locbg,
						sizeFitWindow, imageZ, GKernelF);
				double err_down = fitGaussianFloat(i, j, arrI[ii - 1], locbg,
						sizeFitWindow, imageZ, GKernelF);
				GKernelF = GaussNDsym[ss + 1][y_id][x_id];
				double err_forward = fitGaussianFloat(i, j, arrI[ii], locbg,
						sizeFitWindow, imageZ, GKernelF);
				GKernelF = GaussNDsym[ss - 1][y_id][x_id];
				double err_backward = fitGaussianFloat(i, j, arrI[ii], locbg,
						sizeFitWindow, imageZ, GKernelF);

				double min = Math.min(Math.min(err_up, err_down), Math.min(err_forward,
						err_backward)); // find the minimum
				// Ties resolve in the order up, down, backward, forward. Each step moves one index
				// by one. The loop stops as soon as an index reaches a table edge, so the ±1
				// probes of the next pass stay in bounds.
				if (min_err > min) {
					min_err = min;
					if (min == err_up) {
						// no chance that out of frame here!!
						ii++;
						opt_I = arrI[ii];
						opt_s = arrS[ss];
					} else if (min == err_down) {
						// no chance that out of frame here!!
						ii--;
						opt_I = arrI[ii];
						opt_s = arrS[ss];
					} else if (min == err_backward) {
						// no chance that out of frame here!!
						ss--;
						opt_I = arrI[ii];
						opt_s = arrS[ss];
					} else {
						// no chance that out of frame here!!
						ss++;
						opt_I = arrI[ii];
						opt_s = arrS[ss];
					}
					// detect the edge of sigma and I range
					if (ii == 0 || ii == n_I -1 || ss == n_S -1 || ss == 0)
						isErrorLowered = false;
				} else {
					isErrorLowered = false;
				}
			}

			// First exclude spots that fall out of range after optimisation loop.
			if (opt_s > s_min && opt_s <= s_max && opt_I <= I_max && opt_I > I_min) {
				int count_n = 0;
				boolean isOut = false;
				// Spots roaming out of the selected image are marked as out here
				// instead of during the optimisation loop.
				double[] xy_sub;

				// Centroid refinement with the lookup kernel and the sigma index ss from the first
				// loop. It ends after 200 moves, on a move below 0.001 px in both axes, or when
				// the window would leave the padded image.
				do {
					// iterate on position keeping intensity and s fixed//
					xy_sub = getSubresolutionPositionLUT(ss, opt_x,
							opt_y, locbg, sizeFitWindow, dimsx, dimsy,
							imageZ, Nxy);
					// out of frame?
					if ((int) xy_sub[0] - padX < 0
							|| (int) xy_sub[0] + 1 + padX >= dimsx
							|| (int) xy_sub[1] - padY < 0
							|| (int) xy_sub[1] + 1 + padY >= dimsy) {
						isOut = true;
						break;
					}
					// Check if position changed at least 1/1000 pixel, else local maximum.
					if (Math.abs(xy_sub[0] - opt_x) < 1.0 * 0.001
							&& Math.abs(xy_sub[1] - opt_y) < 1.0 * 0.001) {
						break;
					}
					opt_x = xy_sub[0];
					opt_y = xy_sub[1];
					count_n++;
				} while (count_n < 200); // local maximum not found in 200 iterations?

				// Refine the position with the exact kernel unless already out of frame.
				if (!isOut) {
					// Second pass with the exact kernel for opt_s. It starts from the lookup
					// result and has its own 200-move budget.
					count_n = 0;
					do {
						// iterate on position keeping intensity and s fixed//
						xy_sub = getSubresolutionPosition(opt_x, opt_y,
								locbg, opt_s, sizeFitWindow, dimsx,
								dimsy, imageZ);
						// out of frame?
						if ((int) xy_sub[0] - padX < 0
								|| (int) xy_sub[0] + 1 + padX >= dimsx
								|| (int) xy_sub[1] - padY < 0
								|| (int) xy_sub[1] + 1 + padY >= dimsy) {
							isOut = true;
							break;
						}
						// Check if position changed at least 1/1000 pixel, else local maximum.
						if (Math.abs(xy_sub[0] - opt_x) < 1.0 * 0.001
								&& Math.abs(xy_sub[1] - opt_y) < 1.0 * 0.001) {
							break;
						}
						opt_x = xy_sub[0];
						opt_y = xy_sub[1];
						count_n++;
					} while (count_n < 200); // local maximum not found in 200 iterations?
				}

				// Now check if the squared distance of the center to an already found particle is below 1.35.
				ListIterator<double[]> it1 = detectedSpots.listIterator();
				while (it1.hasNext()) { // cycle all detected ROIs within this frame
					double[] xy_pos = it1.next();
					if ((xy_pos[0] - opt_x) * (xy_pos[0] - opt_x) + 
							(xy_pos[1] - opt_y) * (xy_pos[1] - opt_y) < 1.35) {
						isOut = true;
					}
				}

				if (!isOut) {
					// 2. iterate on s and I keeping location fixed//
					isErrorLowered = true;

					// The first loop may stop on a table edge. The indices are clamped again so
					// the ±1 probes below stay inside arrS and arrI.
					ss = Math.max(1, ss); // filter out low s - within one interval
					ss = Math.min(n_S -2 , ss); // catch high s values (not otherwise calculated)
        
					ii = Math.max(1, ii); // filter out low I within intervals
					ii = Math.min(n_I -2 , ii); // catch high I (not otherwise calculated)

					double[][] GKernel = makeSymmetricGaussianKernel(arrS[ss],
							opt_x, opt_y, sizeFitWindow);
					// The window is centred on the rounded position. The subpixel remainder is
					// carried by the kernel built from opt_x and opt_y.
					int opt_xi = (int) Math.round(opt_x);
					int opt_yi = (int) Math.round(opt_y);
					min_err = fitGaussian(opt_xi, opt_yi, arrI[ii], locbg,
							sizeFitWindow, imageZ, GKernel);
					// wiggle width and intensity until error is not lowered anymore
					while (isErrorLowered) {
						GKernel = makeSymmetricGaussianKernel(arrS[ss],
								opt_x, opt_y, sizeFitWindow);
						double err_up = fitGaussian(opt_xi, opt_yi, arrI[ii + 1],
								locbg, sizeFitWindow, imageZ, GKernel);
						double err_down = fitGaussian(opt_xi, opt_yi, arrI[ii - 1],
								locbg, sizeFitWindow, imageZ, GKernel);
						GKernel = makeSymmetricGaussianKernel(arrS[ss + 1],
								opt_x, opt_y, sizeFitWindow);
						double err_forward = fitGaussian(opt_xi, opt_yi, arrI[ii],
								locbg, sizeFitWindow, imageZ, GKernel);
						GKernel = makeSymmetricGaussianKernel(arrS[ss - 1],
								opt_x, opt_y, sizeFitWindow);
						double err_backward = fitGaussian(opt_xi, opt_yi, arrI[ii],
								locbg, sizeFitWindow, imageZ, GKernel);

						double min = Math.min(Math.min(err_up, err_down), Math
								.min(err_forward, err_backward)); // find the minimum
						if (min_err > min) {
							min_err = min;
							if (min == err_up) {
								// no chance that out of frame here!!
								ii++;
								opt_I = arrI[ii];
								opt_s = arrS[ss];
							} else if (min == err_down) {
								// no chance that out of frame here!!
								ii--;
								opt_I = arrI[ii];
								opt_s = arrS[ss];
							} else if (min == err_backward) {
								// no chance that out of frame here!!
								ss--;
								opt_I = arrI[ii];
								opt_s = arrS[ss];
							} else {
								// no chance that out of frame here!!
								ss++;
								opt_I = arrI[ii];
								opt_s = arrS[ss];
							}
							// detect the edge of sigma and I range
							if (ii == 0 || ii == n_I -1 || ss == n_S -1 || ss == 0)
								isErrorLowered = false;
						} else {
							isErrorLowered = false;
						}
					}

					// The amplitude is re-estimated as the background-subtracted window sum over
					// the sum of the kernel of the fitted sigma. This replaces the grid value.
					// Example: 5000 / 2.5 = 2000.
					GKernel = makeSymmetricGaussianKernel(opt_s, opt_x, opt_y, sizeFitWindow);
					double I_sum = 0.0;
					double I_sum_G = 0.0;
					for (int jjj = 0; jjj < sizeFitWindow; jjj++) {
						for (int iii = 0; iii < sizeFitWindow; iii++) {
							I_sum += (imageZ[(int) Math.round(opt_y) + jjj - sizeFitWindow / 2][(int) Math
									.round(opt_x)
									+ iii - sizeFitWindow / 2] - locbg);
							I_sum_G += GKernel[jjj][iii];
						}
					}
					opt_I = (I_sum) / I_sum_G;

					// Check that parameters are still in the acceptable range, because this was
					// not ensured in the previous iterations.
					if (opt_s > s_min && opt_s <= s_max && opt_I <= I_max && opt_I > I_min) {
						GKernel = makeSymmetricGaussianKernel(opt_s, opt_x, opt_y, sizeFitWindow);
						// Uses the raw sum of squared residuals, so it must run before min_err is
						// normalised below.
						double[] stdevParams = MathUtils.getStdevForParametersJama(opt_x, opt_y, 
								opt_I, opt_s, sizeFitWindow, GKernel, min_err);

						// Turns the sum of squared residuals into the RMS residual per pixel.
						// Example: size 7 and error 490 give sqrt(490/49) ≈ 3.16.
						min_err /= (sizeFitWindow * sizeFitWindow);
						min_err = Math.sqrt(min_err);
						// Add this detected spot to this thread's list of detections.
						detectedSpots.add(new double[] {opt_x, opt_y, t, opt_I, opt_s, 
								min_err, stdevParams[0], stdevParams[1], stdevParams[2], stdevParams[3]});
					}
				}
			}// if in parameters range

		} // loop for each window/queue point
	}



	// compute fitting error - output for constant intensity
	public static double fitGaussian(int xi, int yi, double I, double bg, int size,
			double[][] imageZ, double[][] GKernel) {
		double error = 0.0;
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				// here subtracting the local background
				error += Math.pow((subtrBG(imageZ[yi + j - size / 2][xi + i
						- size / 2], bg) - (I * GKernel[j][i])), 2);
			}
		}

		return error;
	}

	// compute fitting error - output for constant intensity
	public static double fitGaussianFloat(int xi, int yi, double I, double bg, int size,
			double[][] imageZ, float[][] GKernel) {
		// Same as fitGaussian, but with a float lookup kernel.
		double error = 0.0;
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				// here subtracting the local background
				error += Math.pow((subtrBG(imageZ[yi + j - size / 2][xi + i
						- size / 2], bg) - I * GKernel[j][i]), 2);
			}
		}

		return error;
	}

	// compute the Gaussian-weighted center of mass, using the pre-calculated lookup table
	public static double[] getSubresolutionPositionLUT(int s, double x,
			double y, double bg, int size, int dimssx, int dimssy,
			double[][] imageZ, int Nxy) {
		{
			// Gaussian-weighted centroid of the background-subtracted window. If the weights sum
			// to zero, the result is NaN or infinite.
			double sum_x = 0.0;
			double sum_y = 0.0;
			double sum = 0.0;
			int xi = (int) Math.round(x);
			int yi = (int) Math.round(y);

			int x_id = (int) ((x - xi + 0.5) * Nxy);
			int y_id = (int) ((y - yi + 0.5) * Nxy);
			// The bin index follows the same rule as in run: the remainder x-xi lies in [-0.5,
			// 0.5), giving a bin in [0, Nxy-1].
			float[][] tempGaussMask = GaussND[s][y_id][x_id];

			for (int j = 0; j < size; j++) {
				for (int i = 0; i < size; i++) {

					int xii = xi + i - size / 2;
					int yii = yi + j - size / 2;
					double temp = subtrBG(imageZ[yii][xii], bg) * tempGaussMask[j][i];
					sum_x += xii * temp;
					sum_y += yii * temp;
					sum += temp;
				}
			}

			sum_x = sum_x / sum;
			sum_y = sum_y / sum;
			return new double[] { sum_x, sum_y };
		}
	}

	public static double[] getSubresolutionPosition(double x, double y,
			double bg, double sigma, int size, int dimssx, int dimssy,
			double[][] imageZ) {
		double sum_x = 0.0;
		double sum_y = 0.0;
		double sum = 0.0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);

		// Uses the centroid-corrected kernel, so the weights are centred on the subpixel position
		// itself.
		double[][] tempGaussMask = makeGaussianKernel(sigma, x, y, size);

		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {

				int xii = xi + i - size / 2;
				int yii = yi + j - size / 2;
				double temp = subtrBG(imageZ[yii][xii], bg) * tempGaussMask[j][i];
				sum_x += xii * temp;
				sum_y += yii * temp;
				sum += temp;
			}
		}

		sum_x = sum_x / sum;
		sum_y = sum_y / sum;
		return new double[] { sum_x, sum_y };
	}

	// Position estimate from the one-dimensional Gaussian integrals along x and y
	public static double[] getSubresolutionPositionPPT(double x, double y,
			double bg, double sigma, int size, int dimssx, int dimssy,
			double[][] imageZ) {
		double sum_x_left1 = 0.0;
		double sum_x_left2 = 0.0;
		double sum_x_left = 0.0;
		double sum_y_left1 = 0.0;
		double sum_y_left2 = 0.0;
		double sum_y_left = 0.0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);

		// Rows 0 and 2 hold the mean Gaussian per column and row. Rows 1 and 3 hold the mean of
		// offset times Gaussian.
		double[][] tempGaussIntegrals = computeGaussianIntegralsPPT(sigma, x, y, size);
		// compute N and M
		for (int i = 0; i < size; i++) {
			sum_x_left1 += tempGaussIntegrals[1][i];
			sum_x_left2 += tempGaussIntegrals[0][i];
			sum_y_left1 += tempGaussIntegrals[3][i];
			sum_y_left2 += tempGaussIntegrals[2][i];
		}
		// Ratio of first moment to area of the sampled 1-D Gaussian, i.e. the model's own centroid
		// offset within the window.
		sum_x_left = sum_x_left1 / sum_x_left2;
		sum_y_left = sum_y_left1 / sum_y_left2;

		double sum_x_right = 0.0;
		double sum_y_right = 0.0;

		for (int j = 0; j < size; j++) {
			int yii = yi + j - size / 2;
			for (int i = 0; i < size; i++) {
				int xii = xi + i - size / 2;
				// attention if tempGaussIntegrals is 0 -> zero division
				sum_x_right += subtrBG(imageZ[yii][xii], bg) * tempGaussIntegrals[1][i] /
						tempGaussIntegrals[0][i];
			}
		}
		for (int i = 0; i < size; i++) {
			int xii = xi + i - size / 2;
			for (int j = 0; j < size; j++) {
				int yii = yi + j - size / 2;
				sum_y_right += subtrBG(imageZ[yii][xii], bg) * tempGaussIntegrals[3][j] /
						tempGaussIntegrals[2][j];
			}
		}
		// Averaged over all window pixels, not weighted by intensity.
		sum_x_right /= (size * size);
		sum_y_right /= (size * size);
		return new double[] { sum_x_left, sum_x_right, sum_y_left, sum_y_right };
	}

	public static double[][] computeGaussianIntegralsPPT(double sigma, double x,
			double y, int size) {
		int s2 = size / 2;
		double s2d = 2 * sigma * sigma; // two in denominator

		double dx = x - Math.round(x);
		double dy = y - Math.round(y);

		// The samples sit at -0.4, -0.2, 0, 0.2 and 0.4 px from each pixel centre, shifted by the
		// subpixel offset.
		int nn = 5; // number of subpixel samples per pixel

		double[][] GKernel = new double[4][size];

		double[][] Gx = new double[2][size];
		double[][] Gy = new double[2][size];

		for (int j = -s2; j <= s2; j++) {
			double sumGy = 0; // Gaussian
			double sumyGy = 0; // y*Gaussian

			for (int jj = 0; jj < nn; jj++) {
				// Y with subpixel shortage, -0.5+ (1+2*jj)/(2.0*nn)
				// evaluate 1/pixel (-0.5+1/pixel, -0.5+3/pixel, -0.5+5/pixel ... )
				double yy = (j - dy - 0.5) + ((1 + 2 * jj) / (2.0 * nn));
				sumGy += Math.exp(-(yy * yy) / s2d);
				sumyGy += yy * Math.exp(-(yy * yy) / s2d);
			}
			// Divided by nn, so each entry is a mean over the pixel rather than a sum.
			Gy[0][j + s2] = sumGy / nn;
			Gy[1][j + s2] = sumyGy / nn;
		}

		for (int i = -s2; i <= s2; i++) {
			double sumGx = 0;
			double sumxGx = 0;

			for (int ii = 0; ii < nn; ii++) {
				// X with subpixel shortage, -0.5+ (1+2*jj)/(2.0*nn)
				// evaluate 1/pixel (-0.5+1/pixel, -0.5+3/pixel, -0.5+5/pixel ... )
				double xx = (i - dx - 0.5) + ((1 + 2 * ii) / (2.0 * nn));
				sumGx += Math.exp(-(xx * xx) / s2d);
				sumxGx += xx * Math.exp(-(xx * xx) / s2d);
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

	public static double[][] makeGaussianKernel(double sigma, double x, double y,
			int size) {
		int s2 = size / 2;
		double s2d = 2 * sigma * sigma; // two in denominator

		double dx = x - Math.round(x);
		double dy = y - Math.round(y);

		double[][] GKernel = new double[size][size];

		int nn = 5; // number of subpixel samples per pixel
		// precompute appropriate normalization term at x0 == 0,
		// where the Gaussian matrix is symmetric
		double sumM = 0; // Gaussian, integer values, normalization term
		for (int ii = 0; ii < nn; ii++) {
			// X with subpixel shortage, (-0.5+1/pixel, -0.5+3/pixel, -0.5+5/pixel ... )
			double xx = (-0.5) + ((1 + 2 * ii) / (2.0 * nn));
			sumM += Math.exp(-(xx * xx) / s2d);
		}
		sumM = sumM * sumM; // square actually, normalisation term to preserve the height
		// of the Gaussian even if subpixel shortage is set

		double[] Gx = new double[size];
		double[] Gy = new double[size];

		for (int j = -s2; j <= s2; j++) {
			double sumGy = 0; // Gaussian
			for (int jj = 0; jj < nn; jj++) {
				// Y with subpixel shortage, -0.5+ (1+2*jj)/(2.0*nn)
				// evaluate 1/pixel (-0.5+1/pixel, -0.5+3/pixel, -0.5+5/pixel ... )
				double yy = (j - dy - 0.5) + ((1 + 2 * jj) / (2.0 * nn));
				sumGy += Math.exp(-(yy * yy) / s2d);
			}
			Gy[j + s2] = sumGy;
		}
		for (int i = -s2; i <= s2; i++) {
			double sumGx = 0;

			for (int ii = 0; ii < nn; ii++) {
				// X with subpixel shortage, -0.5+ (1+2*jj)/(2.0*nn)
				// evaluate 1/pixel (-0.5+1/pixel, -0.5+3/pixel, -0.5+5/pixel ... )
				double xx = (i - dx - 0.5) + ((1 + 2 * ii) / (2.0 * nn));
				sumGx += Math.exp(-(xx * xx) / s2d);
			}
			Gx[i + s2] = sumGx;
		}

		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				GKernel[j][i] = Gx[i] * Gy[j] / sumM;
			}
		}

		// Correct the border column/row opposite to the subpixel shift so that
		// the kernel's center of mass matches the shift.
		if (dx >= 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2 + 1; i <= s2; i++) {
					sum_i += GKernel[j + s2][i + s2] * (i);
					sum += GKernel[j + s2][i + s2];
				}
				// The first column is set so that the row's first moment over the columns equals
				// dx: sum of G_i*i = dx * sum of G_i. It uses only the other columns. For size 1,
				// s2=0 and dx=0 give a division by zero.
				GKernel[j + s2][0] = (sum_i - dx * sum) / (dx + s2);
			}
		}

		if (dx < 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2; i <= s2 - 1; i++) {
					sum_i += GKernel[j + s2][i + s2] * (i);
					sum += GKernel[j + s2][i + s2];
				}
				// Mirror case: the last column is chosen so the row centroid equals the negative
				// dx.
				GKernel[j + s2][size - 1] = (sum_i - dx * sum) / (dx - s2);
			}
		}
		// Runs after the x correction, so the corner pixels end up from the y correction. The y
		// moments include the x-corrected border values.
		if (dy >= 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2 + 1; i <= s2; i++) {
					sum_i += GKernel[i + s2][j + s2] * (i);
					sum += GKernel[i + s2][j + s2];
				}
				GKernel[0][j + s2] = (sum_i - dy * sum) / (dy + s2);
			}
		}

		if (dy < 0) {
			for (int j = -s2; j <= s2; j++) {
				double sum_i = 0;
				double sum = 0;
				for (int i = -s2; i <= s2 - 1; i++) {
					sum_i += GKernel[i + s2][j + s2] * (i);
					sum += GKernel[i + s2][j + s2];
				}
				GKernel[size - 1][j + s2] = (sum_i - dy * sum) / (dy - s2);
			}
		}
		return GKernel;
	}

	/**
	 * Same sampling and peak normalisation as makeGaussianKernel, but without centroid correction.
	 */
	public static double[][] makeSymmetricGaussianKernel(double sigma, double x,
			double y, int size) {
		int s2 = size / 2;
		double s2d = 2 * sigma * sigma; // two in denominator

		double dx = x - Math.round(x);
		double dy = y - Math.round(y);

		double[][] GKernel = new double[size][size];

		int nn = 5; // number of subpixel samples per pixel
		// precompute appropriate normalization term at x0 == 0,
		// where the Gaussian matrix is symmetric
		double sumM = 0; // Gaussian, integer values
		for (int ii = 0; ii < nn; ii++) {
			// x with subpixel shortage, (-0.5+1/pixel, -0.5+3/pixel, -0.5+5/pixel ... )
			double xx = (-0.5) + ((1 + 2 * ii) / (2.0 * nn));
			sumM += Math.exp(-(xx * xx) / s2d);
		}
		sumM = sumM * sumM; // square

		double[] Gx = new double[size];
		double[] Gy = new double[size];

		for (int j = -s2; j <= s2; j++) {
			double sumGy = 0; // Gaussian
			for (int jj = 0; jj < nn; jj++) {
				double yy = (j - dy - 0.5) + ((1 + 2 * jj) / (2.0 * nn));
				sumGy += Math.exp(-(yy * yy) / s2d);
			}
			Gy[j + s2] = sumGy;
		}

		for (int i = -s2; i <= s2; i++) {
			double sumGx = 0; // Gaussian

			for (int ii = 0; ii < nn; ii++) {
				double xx = (i - dx - 0.5) + ((1 + 2 * ii) / (2.0 * nn));
				sumGx += Math.exp(-(xx * xx) / s2d);
			}
			Gx[i + s2] = sumGx;
		}

		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {

				GKernel[j][i] = Gx[i] * Gy[j] / sumM;
			}
		}
		return GKernel;
	}

	private static double subtrBG(double pixelValue, double bg) {
		return pixelValue - bg;
	}
  
} // end class GaussianFitting_mth
