package ws.smal.veni.utils;

import ij.ImagePlus;

public class ImageUtils {

	/**
	 * The pixels of one plane as double[h + 2*padY][w + 2*padX] with the image at (padX, padY);
	 * the border mirrors the image about its edge rows and columns (padded x = padX - k holds image
	 * x = k). Byte and short pixels are read unsigned.
	 */
	public static double[][] getPaddedImageWithPlusOnePadding(Object pixels, int dimsx, int dimsy, int impType,
			int padX, int padY) {
		double[][] imageZ = new double[dimsy + 2 * padY][dimsx + 2 * padX];
		for (int j = 0; j < dimsy + 2 * padY; j++) {
			int y = mirror(j - padY, dimsy);
			for (int i = 0; i < dimsx + 2 * padX; i++) {
				int k = y * dimsx + mirror(i - padX, dimsx);
				if (impType == ImagePlus.GRAY8 || impType == ImagePlus.COLOR_256) {
					imageZ[j][i] = ((byte[]) pixels)[k] & 0xff;
				} else if (impType == ImagePlus.GRAY16) {
					imageZ[j][i] = ((short[]) pixels)[k] & 0xffff;
				} else {
					imageZ[j][i] = ((float[]) pixels)[k];
				}
			}
		}
		return imageZ;
	}

	private static int mirror(int x, int n) {
		x = Math.abs(x);
		return (x >= n) ? 2 * (n - 1) - x : x;
	}
}
