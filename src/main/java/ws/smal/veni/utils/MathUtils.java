package ws.smal.veni.utils;

import Jama.Matrix;

/**
 * Sub-pixel centroid and parameter errors shared by the multithreaded fitters.
 */
public class MathUtils {

	/**
	 * Gaussian-weighted centre of mass {x, y} of the background-subtracted size x size window around
	 * (x, y), with the corrected kernel GaussND[s][y bin][x bin] of the sub-pixel offset (Nxy bins
	 * per pixel).
	 */
	public static double[] getSubresolutionPositionLUT(int s, double x, double y, double bg, int size,
			double[][] imageZ, float[][][][][] GaussND, int Nxy) {
		double sum_x = 0.0;
		double sum_y = 0.0;
		double sum = 0.0;
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);

		int x_id = (int) ((x - xi + 0.5) * Nxy);
		int y_id = (int) ((y - yi + 0.5) * Nxy);
		float[][] tempGaussMask = GaussND[s][y_id][x_id];

		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				int xii = xi + i - size / 2;
				int yii = yi + j - size / 2;
				double temp = (imageZ[yii][xii] - bg) * tempGaussMask[j][i];
				sum_x += xii * temp;
				sum_y += yii * temp;
				sum += temp;
			}
		}
		return new double[] { sum_x / sum, sum_y / sum };
	}

	/**
	 * {sd x, sd y, sd I, sd sigma} of a fitted spot: the diagonal of (J'J)^-1 times the residual
	 * variance sse / (size*size - 4), J the Jacobian of I*kernel over the window.
	 */
	public static double[] getStdevForParametersJama(double x, double y, double I, double sigma, int size,
			double[][] GKernel, double error) {
		int s2 = size / 2;
		Matrix A = new Matrix(size * size, 4);
		double dx = x - Math.round(x);
		double dy = y - Math.round(y);
		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				double xx = (double) i - dx;
				double yy = (double) j - dy;
				double Ikern = I * GKernel[j + s2][i + s2];
				int row = i + s2 + (j + s2) * size;
				A.set(row, 0, -Ikern * xx / sigma / sigma);
				A.set(row, 1, -Ikern * yy / sigma / sigma);
				A.set(row, 2, GKernel[j + s2][i + s2]);
				A.set(row, 3, Ikern * (xx * xx + yy * yy) / (sigma * sigma * sigma));
			}
		}
		return stdev(A, error / (double) (size * size - 4));
	}

	/**
	 * {sd x, sd y, sd I, sd sigma x, sd sigma y} of a fitted elliptical spot, as
	 * getStdevForParametersJama with the two widths as separate parameters.
	 */
	public static double[] getStdevForParametersJamaAsymmetric(double x, double y, double I, double sigmaX,
			double sigmaY, int size, double[][] GKernel, double error) {
		int s2 = size / 2;
		Matrix A = new Matrix(size * size, 5);
		double dx = x - Math.round(x);
		double dy = y - Math.round(y);
		for (int j = -s2; j <= s2; j++) {
			for (int i = -s2; i <= s2; i++) {
				double xx = (double) i - dx;
				double yy = (double) j - dy;
				double Ikern = I * GKernel[j + s2][i + s2];
				int row = i + s2 + (j + s2) * size;
				A.set(row, 0, -Ikern * xx / sigmaX / sigmaX);
				A.set(row, 1, -Ikern * yy / sigmaY / sigmaY);
				A.set(row, 2, GKernel[j + s2][i + s2]);
				A.set(row, 3, Ikern * xx * xx / (sigmaX * sigmaX * sigmaX));
				A.set(row, 4, Ikern * yy * yy / (sigmaY * sigmaY * sigmaY));
			}
		}
		return stdev(A, error / (double) (size * size - 5));
	}

	private static double[] stdev(Matrix A, double est_s) {
		Matrix B = A.transpose().times(A).inverse();
		double[] params = new double[A.getColumnDimension()];
		for (int k = 0; k < params.length; k++) {
			params[k] = Math.sqrt(B.get(k, k) * est_s);
		}
		return params;
	}
}
