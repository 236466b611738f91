package ws.smal.veni.sos2;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.util.LinkedList;

/**
 * Renders detections (x, y in camera pixels, frame, I, sigma, error, sd x, sd y, ...) onto a grid
 * of renderPixelNm pixels, the camera pixel being pixelSizeNm.
 */
public class SuperResolutionImage {
	private ImagePlus imp;

	/**
	 * With isGaussian each detection is drawn as a unit-volume Gaussian of its localisation
	 * precision (sd x, sd y); a precision below one render pixel, and every detection without
	 * isGaussian, adds one count to its render pixel.
	 */
	public SuperResolutionImage(LinkedList<double[]> detections, int dimsx, int dimsy, double pixelSizeNm, double renderPixelNm, boolean isGaussian) {
		double scale = pixelSizeNm / renderPixelNm;
		int w = (int) Math.ceil(dimsx * scale);
		int h = (int) Math.ceil(dimsy * scale);
		float[] pixels = new float[w * h];
		for (double[] d : detections) {
			// pixel x covers [x - 0.5, x + 0.5) on the camera
			double x = (d[0] + 0.5) * scale;
			double y = (d[1] + 0.5) * scale;
			double sx = d[6] * scale;
			double sy = d[7] * scale;
			if (!isGaussian || !(sx >= 1 && sy >= 1)) {
				int xi = (int) Math.floor(x);
				int yi = (int) Math.floor(y);
				if (xi >= 0 && xi < w && yi >= 0 && yi < h) pixels[yi * w + xi] += 1;
				continue;
			}
			for (int j = Math.max(0, (int) (y - 3 * sy)); j <= Math.min(h - 1, (int) (y + 3 * sy)); j++) {
				for (int i = Math.max(0, (int) (x - 3 * sx)); i <= Math.min(w - 1, (int) (x + 3 * sx)); i++) {
					double u = (i + 0.5 - x) / sx;
					double v = (j + 0.5 - y) / sy;
					pixels[j * w + i] += (float) (Math.exp(-(u * u + v * v) / 2) / (2 * Math.PI * sx * sy));
				}
			}
		}
		imp = new ImagePlus("Super-resolution image (" + renderPixelNm + " nm per pixel)", new FloatProcessor(w, h, pixels));
		imp.getCalibration().pixelWidth = renderPixelNm;
		imp.getCalibration().pixelHeight = renderPixelNm;
		imp.getCalibration().setUnit("nm");
	}

	public void showSuperResolutionImage() {
		imp.resetDisplayRange();
		imp.show();
	}
}
