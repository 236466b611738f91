// Stand-in for imagescience.image.Dimensions (imagescience cannot be had here): sizes along x, y, z, t, c.
package imagescience.image;

public class Dimensions {
	public final int x, y, z, t, c;

	public Dimensions(int x, int y) { this(x, y, 1, 1, 1); }

	public Dimensions(int x, int y, int z, int t, int c) { this.x = x; this.y = y; this.z = z; this.t = t; this.c = c; }
}
