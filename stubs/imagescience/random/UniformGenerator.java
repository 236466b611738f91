// Stand-in for imagescience.random.UniformGenerator (imagescience cannot be had here): uniform draws
// between min and max, in either order.
package imagescience.random;

import java.util.Random;

public class UniformGenerator {
	private final Random random = new Random();
	private final double min, max;

	public UniformGenerator(double min, double max) { this.min = min; this.max = max; }

	public double next() { return min + (max - min) * random.nextDouble(); }
}
