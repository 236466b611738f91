package ws.smal.ISBI2013.evaluation;

/**
 * A fluorophore: its position (nm), the frames it is on and its intensity in each of them.
 * <br>
 * {@code matching} marks it as paired during a comparison (see CompareLocalization).
 */
public class Fluorophore {

	// ================================================================================  fields

	public double x;
	public double y;
	public double z;
	public int t;//first frame
	public double xnano;
	public double ynano;
	public int[] frames;
	public double[] intensities;
	public double background;
	public boolean matching = false;

	// ================================================================================  methods

	public Fluorophore() {
	}

	public Fluorophore(double x, double y, double z, int[] frames, double[] intensities, double background) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.xnano = x;
		this.ynano = y;
		this.frames = frames;
		this.t = frames[0];
		this.intensities = intensities;
		this.background = background;
	}

	public double distanceLateral(Fluorophore f) {
		return Math.sqrt(deltaX(f) * deltaX(f) + deltaY(f) * deltaY(f));
	}

	public double distanceAxial(Fluorophore f) {
		return Math.abs(deltaZ(f));
	}

	public double deltaX(Fluorophore f) {
		return x - f.x;
	}

	public double deltaY(Fluorophore f) {
		return y - f.y;
	}

	public double deltaZ(Fluorophore f) {
		return z - f.z;
	}

	/** Difference of the total intensities (summed over the frames). */
	public double differenceIntensity(Fluorophore f) {
		return getIntensity() - f.getIntensity();
	}

	private double getIntensity() {
		double intensity = 0;
		for(int i=0; i<intensities.length; i++) intensity += intensities[i];
		return intensity;
	}

}
