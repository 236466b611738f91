// Stand-in for imagescience.image.Axes (imagescience cannot be had here): the axis bits the callers combine.
package imagescience.image;

public class Axes {
	public static final int X = 1, Y = 2, Z = 4, T = 8, C = 16;
}
