// Stand-in for imagescience.random.GaussianGenerator (imagescience cannot be had here): normal draws.
package imagescience.random;

import java.util.Random;

public class GaussianGenerator {
	private final Random random = new Random();
	private final double mean, stdev;

	public GaussianGenerator(double mean, double stdev) { this.mean = mean; this.stdev = stdev; }

	public double next() { return mean + stdev * random.nextGaussian(); }
}
