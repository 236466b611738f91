package ws.smal.veni.sos2;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import Jama.Matrix;

/**
 * Resolves wide ("suspicious") spots into single emitters. Each spot {x, y, frame, ...} (image
 * pixels, 0-based frame) is fitted in its own frame, in a (size + 2) x (size + 2) window around it,
 * by a background plus 1..maxComponents Gaussians of width sigma0, integrated over the pixel as the
 * fitting kernels are (variance sigma0^2 + 1/12) (Levenberg-Marquardt, each new component
 * started at the largest residual with intensity I0). The number of components with the
 * lowest BIC, among the fits whose intensities are positive and whose centres stay in the window,
 * is kept. The spot list, image and window size are shared through setStaticParameters, which must
 * be called before the threads are built.
 */
public class GaussianMixtureFitting_mth extends Thread {
	private static ImagePlus imp;
	private static ArrayList<double[]> spots;
	private static int size;
	private static double sigma0static;
	private static List<float[][]> debugImages = Collections.synchronizedList(new ArrayList<float[][]>());

	private int first, last, maxComponents;
	private double I0, sigma0;
	private LinkedList<double[]> detections = new LinkedList<double[]>();

	public static void setStaticParameters(ImagePlus imp, LinkedList<double[]> spots, int size, double sigma0) {
		GaussianMixtureFitting_mth.imp = imp;
		GaussianMixtureFitting_mth.spots = new ArrayList<double[]>(spots);
		GaussianMixtureFitting_mth.size = size;
		GaussianMixtureFitting_mth.sigma0static = sigma0;
		debugImages.clear();
	}

	/**
	 * Fits the spots first..last (inclusive) of the shared list; none when last < first.
	 */
	public GaussianMixtureFitting_mth(int first, int last, double I0, double sigma0, int maxComponents) {
		this.first = first;
		this.last = last;
		this.I0 = I0;
		this.sigma0 = sigma0;
		this.maxComponents = maxComponents;
	}

	/**
	 * One record per resolved emitter: x, y, frame, I, sigma (= sigma0), rms error of the window,
	 * sd x, sd y, sd I, sd sigma (0, sigma is not fitted).
	 */
	public LinkedList<double[]> getDetections() {
		return detections;
	}

	@Override
	public void run() {
		for (int n = first; n <= last; n++) {
			fitSpot(spots.get(n));
		}
	}

	private void fitSpot(double[] spot) {
		ImageProcessor ip = imp.getStack().getProcessor((int) Math.round(spot[2]) + 1);
		int half = size / 2 + 1;
		int xc = (int) Math.round(spot[0]);
		int yc = (int) Math.round(spot[1]);
		int x0 = Math.max(0, xc - half), x1 = Math.min(ip.getWidth() - 1, xc + half);
		int y0 = Math.max(0, yc - half), y1 = Math.min(ip.getHeight() - 1, yc + half);
		int nPix = (x1 - x0 + 1) * (y1 - y0 + 1);
		double[] xs = new double[nPix], ys = new double[nPix], v = new double[nPix];
		double bg = Double.MAX_VALUE;
		for (int y = y0, k = 0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++, k++) {
				xs[k] = x;
				ys[k] = y;
				v[k] = ip.getf(x, y);
				bg = Math.min(bg, v[k]);
			}
		}

		double[] p = new double[] { bg };
		double[] best = null;
		double bestBic = Double.MAX_VALUE;
		for (int K = 1; K <= maxComponents; K++) {
			// the new component starts at the largest residual of the previous fit
			double[] m = model(p, xs, ys);
			int kmax = 0;
			for (int k = 1; k < nPix; k++) {
				if (v[k] - m[k] > v[kmax] - m[kmax]) kmax = k;
			}
			double[] q = new double[p.length + 3];
			System.arraycopy(p, 0, q, 0, p.length);
			q[p.length] = xs[kmax];
			q[p.length + 1] = ys[kmax];
			q[p.length + 2] = I0;
			p = fit(q, xs, ys, v);
			boolean valid = true;
			for (int c = 1; c < p.length; c += 3) {
				valid &= p[c] >= x0 && p[c] <= x1 && p[c + 1] >= y0 && p[c + 1] <= y1 && p[c + 2] > 0;
			}
			double bic = nPix * Math.log(sse(p, xs, ys, v) / nPix) + p.length * Math.log(nPix);
			if (valid && bic < bestBic) {
				bestBic = bic;
				best = p;
			}
		}
		if (best == null) return;

		double sse = sse(best, xs, ys, v);
		double[] sd = new double[best.length];
		try {
			Matrix cov = jacobian(best, xs, ys).transpose().times(jacobian(best, xs, ys)).inverse();
			for (int c = 0; c < best.length; c++) {
				sd[c] = Math.sqrt(cov.get(c, c) * sse / (nPix - best.length));
			}
		} catch (RuntimeException singular) {
			java.util.Arrays.fill(sd, Double.NaN);
		}
		for (int c = 1; c < best.length; c += 3) {
			detections.add(new double[] { best[c], best[c + 1], spot[2], best[c + 2], sigma0, Math.sqrt(sse / nPix), sd[c], sd[c + 1], sd[c + 2], 0 });
		}

		// the data beside the fitted model, in a window of fixed size
		int wnd = 2 * half + 1;
		float[][] pair = new float[2][wnd * wnd];
		double[] m = model(best, xs, ys);
		for (int k = 0; k < nPix; k++) {
			int idx = ((int) ys[k] - yc + half) * wnd + (int) xs[k] - xc + half;
			pair[0][idx] = (float) v[k];
			pair[1][idx] = (float) m[k];
		}
		debugImages.add(pair);
	}

	/**
	 * Shows the data (left) beside the fitted model (right), one slice per fitted spot.
	 */
	public static void showDebugImages() {
		if (debugImages.isEmpty()) return;
		int wnd = 2 * (size / 2 + 1) + 1;
		ImageStack stack = new ImageStack(2 * wnd + 1, wnd);
		synchronized (debugImages) {
			for (float[][] pair : debugImages) {
				float[] pixels = new float[(2 * wnd + 1) * wnd];
				for (int j = 0; j < wnd; j++) {
					System.arraycopy(pair[0], j * wnd, pixels, j * (2 * wnd + 1), wnd);
					System.arraycopy(pair[1], j * wnd, pixels, j * (2 * wnd + 1) + wnd + 1, wnd);
				}
				stack.addSlice("sigma0 = " + sigma0static, pixels);
			}
		}
		new ImagePlus("Multifit: data | model", stack).show();
	}

	// p = {background, x1, y1, I1, x2, y2, I2, ...}
	private double[] model(double[] p, double[] xs, double[] ys) {
		double[] m = new double[xs.length];
		for (int k = 0; k < xs.length; k++) {
			m[k] = p[0];
			for (int c = 1; c < p.length; c += 3) {
				m[k] += p[c + 2] * gauss(xs[k] - p[c], ys[k] - p[c + 1]);
			}
		}
		return m;
	}

	private double gauss(double dx, double dy) {
		return Math.exp(-(dx * dx + dy * dy) / (2 * (sigma0 * sigma0 + 1 / 12.0)));
	}

	private double sse(double[] p, double[] xs, double[] ys, double[] v) {
		double[] m = model(p, xs, ys);
		double sse = 0;
		for (int k = 0; k < v.length; k++) {
			sse += (v[k] - m[k]) * (v[k] - m[k]);
		}
		return sse;
	}

	private Matrix jacobian(double[] p, double[] xs, double[] ys) {
		Matrix J = new Matrix(xs.length, p.length);
		double s2 = sigma0 * sigma0 + 1 / 12.0;
		for (int k = 0; k < xs.length; k++) {
			J.set(k, 0, 1);
			for (int c = 1; c < p.length; c += 3) {
				double dx = xs[k] - p[c], dy = ys[k] - p[c + 1];
				double g = gauss(dx, dy);
				J.set(k, c, p[c + 2] * g * dx / s2);
				J.set(k, c + 1, p[c + 2] * g * dy / s2);
				J.set(k, c + 2, g);
			}
		}
		return J;
	}

	// Levenberg-Marquardt on the sum of squared residuals
	private double[] fit(double[] p, double[] xs, double[] ys, double[] v) {
		double lambda = 1e-3;
		double sse = sse(p, xs, ys, v);
		for (int it = 0; it < 200; it++) {
			Matrix J = jacobian(p, xs, ys);
			double[] m = model(p, xs, ys);
			Matrix r = new Matrix(v.length, 1);
			for (int k = 0; k < v.length; k++) r.set(k, 0, v[k] - m[k]);
			Matrix JtJ = J.transpose().times(J);
			Matrix g = J.transpose().times(r);
			double[] q = null;
			double sseNew = sse;
			while (lambda < 1e12) {
				Matrix A = JtJ.copy();
				for (int d = 0; d < p.length; d++) A.set(d, d, JtJ.get(d, d) * (1 + lambda) + 1e-12);
				try {
					Matrix step = A.solve(g);
					q = p.clone();
					for (int d = 0; d < p.length; d++) q[d] += step.get(d, 0);
					sseNew = sse(q, xs, ys, v);
				} catch (RuntimeException singular) {
					sseNew = Double.NaN;
				}
				if (sseNew < sse) break;
				lambda *= 10;
			}
			if (!(sseNew < sse)) break;
			boolean converged = sse - sseNew < 1e-10 * sse;
			p = q;
			sse = sseNew;
			lambda /= 10;
			if (converged) break;
		}
		return p;
	}
}
