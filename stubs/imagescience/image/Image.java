// Stand-in for imagescience.image.Image (imagescience cannot be had here): a 5-D view (x, y, z, t, c)
// of an ImageJ hyperstack. get/set move blocks of the axes chosen by axes(int) between the image and
// the caller's arrays, [y][x] for two axes and [z|t|c][y][x] for three.
package imagescience.image;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

public class Image {
	private final ImagePlus imp;
	private final Dimensions dims;
	private int axes = Axes.X;

	private Image(ImagePlus imp) {
		this.imp = imp;
		dims = new Dimensions(imp.getWidth(), imp.getHeight(), imp.getNSlices(), imp.getNFrames(), imp.getNChannels());
	}

	public static Image wrap(ImagePlus imp) { return new Image(imp); }

	/** typeName is "imagescience.image.ByteImage", "...ShortImage" or "...FloatImage". */
	public static Image create(Dimensions dims, String typeName) {
		int depth = typeName.endsWith("ByteImage") ? 8 : typeName.endsWith("ShortImage") ? 16 : 32;
		ImageStack stack = ImageStack.create(dims.x, dims.y, dims.z * dims.t * dims.c, depth);
		ImagePlus imp = new ImagePlus("", stack);
		imp.setDimensions(dims.c, dims.z, dims.t);
		if (dims.c * dims.z * dims.t > 1) imp.setOpenAsHyperStack(true);
		return new Image(imp);
	}

	public Dimensions dimensions() { return dims; }

	public String type() {
		int bits = imp.getBitDepth();
		return "imagescience.image." + (bits == 8 ? "ByteImage" : bits == 16 ? "ShortImage" : "FloatImage");
	}

	public String name() { return imp.getTitle(); }

	public void name(String name) { imp.setTitle(name); }

	public void axes(int axes) { this.axes = axes; }

	public ImagePlus imageplus() { return imp; }

	public void get(Coordinates c, double[][] block) { move(c, new double[][][] { block }, false); }

	public void get(Coordinates c, double[][][] block) { move(c, block, false); }

	public void set(Coordinates c, double[][] block) { move(c, new double[][][] { block }, true); }

	public void set(Coordinates c, double[][][] block) { move(c, block, true); }

	/** Copies block[k][j][i] from or to (c.x + i, c.y + j) of the k-th plane along the third axis. */
	private void move(Coordinates c, double[][][] block, boolean write) {
		int third = axes & (Axes.Z | Axes.T | Axes.C);
		ImageStack stack = imp.getStack();
		for (int k = 0; k < block.length; k++) {
			int z = c.z + (third == Axes.Z ? k : 0);
			int t = c.t + (third == Axes.T ? k : 0);
			int ch = c.c + (third == Axes.C ? k : 0);
			if (z < 0 || z >= dims.z || t < 0 || t >= dims.t || ch < 0 || ch >= dims.c)
				throw new IndexOutOfBoundsException("coordinates outside the image: z=" + z + " t=" + t + " c=" + ch);
			ImageProcessor ip = stack.getProcessor(1 + ch + dims.c * (z + dims.z * t));
			for (int j = 0; j < block[k].length; j++)
				for (int i = 0; i < block[k][j].length; i++) {
					if (write) ip.putPixelValue(c.x + i, c.y + j, block[k][j][i]);
					else block[k][j][i] = ip.getPixelValue(c.x + i, c.y + j);
				}
		}
	}
}
