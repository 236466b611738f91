/*
 * ImageJ filter plugin that reads a 2D grayscale image into a row-major array and opens a new,
 * empty image of the same type, enlarged by a fixed border on every side. setup must run first,
 * because it stores the image that run later reads.
 */
package ws.smal.veni.gui;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import imagescience.image.Axes;
import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.Image;

public class DebugDialog_ implements PlugInFilter {
	private static ImagePlus imp;

	public int setup(final String arg, final ImagePlus imp) {
		if (imp == null) {
			IJ.error("Input image required!");
			return DONE;
		}
		DebugDialog_.imp = imp;
		return DOES_8G + DOES_16 + NO_CHANGES;
	}

	public void run(final ImageProcessor ip) {
		final Image inimg = Image.wrap(imp);
		final Dimensions dims = inimg.dimensions();
		final Coordinates cin = new Coordinates();

		inimg.axes(Axes.X + Axes.Y);

		final double[][] imageZ = new double[dims.y][dims.x];
		inimg.get(cin, imageZ);

		final int padX = 5;
		final int padY = 5;

		// Each side gains its pad, so a 100×80 input gives a 110×90 output.
		final Image outimg = Image.create(
				new Dimensions(dims.x + 2 * padX, dims.y + 2 * padY),
				inimg.type());
		outimg.axes(Axes.X + Axes.Y);
		outimg.imageplus().show();

	}
}
