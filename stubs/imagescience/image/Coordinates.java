// Stand-in for imagescience.image.Coordinates (imagescience cannot be had here): 0-based x, y, z, t, c.
package imagescience.image;

public class Coordinates {
	public int x, y, z, t, c;

	public Coordinates() { }

	public Coordinates(int x, int y) { this(x, y, 0, 0); }

	public Coordinates(int x, int y, int z) { this(x, y, z, 0); }

	public Coordinates(int x, int y, int z, int t) { this.x = x; this.y = y; this.z = z; this.t = t; }
}
