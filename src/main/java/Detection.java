/**
 * One detection of a track: position and frame.
 */
public class Detection {

	public double x, y, z;
	public int t;

	public Detection(double x, double y, double z, int t) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.t = t;
	}
}
