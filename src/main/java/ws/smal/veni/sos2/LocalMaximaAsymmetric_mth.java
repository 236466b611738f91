package ws.smal.veni.sos2;

import ij.process.ImageProcessor;

/**
 * LocalMaxima_mth for the asymmetric fit: its table is indexed [sigma y][sigma x][Nxy][Nxy], and
 * the local-maximum search uses the round kernels of the middle sigma pair.
 */
public class LocalMaximaAsymmetric_mth extends LocalMaxima_mth {
	public static float[][][][][][] GaussND;

	public LocalMaximaAsymmetric_mth(Object pixels, int dimsx, int dimsy, int impType, double w_thresh, int sizeFitWindow, int padX, int padY, int Nxy, ImageProcessor ipMask, ImageProcessor ipMaskControl) {
		super(pixels, dimsx, dimsy, impType, w_thresh, sizeFitWindow, padX, padY, Nxy, ipMask, ipMaskControl);
	}

	@Override
	public void run() {
		// LocalMaxima_mth takes the middle level of its table, so the middle sigma-y row gives the
		// middle (sigma y, sigma x) pair.
		LocalMaxima_mth.GaussND = GaussND[GaussND.length / 2];
		super.run();
	}
}
