// Stand-in for imagescience.utility.Progressor (imagescience cannot be had here): drives ImageJ's progress bar.
package imagescience.utility;

import ij.IJ;

public class Progressor {
	private int steps = 1, done = 0;
	private boolean display = true;

	public void steps(int steps) { this.steps = Math.max(1, steps); done = 0; }

	public void display(boolean display) { this.display = display; }

	public void step() { if (display) IJ.showProgress(++done, steps); }

	public void stop() { IJ.showProgress(1.0); }
}
