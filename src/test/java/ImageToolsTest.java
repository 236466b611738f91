/*
 * Exercises the image utility commands through ImageJFixture. Each test builds or opens a small
 * synthetic image, runs one menu command with its options, and checks the window, plot, log line,
 * dialog or file that results. The fixture is started once for the class and reset before each
 * test. One test paints a kernel from SM_GUI_PSFEstimator into the image, so the fit it expects is
 * known exactly.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ws.smal.ImageJFixture;

/** The image tools, each run from its menu command. */
public class ImageToolsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void start() throws Exception { ImageJFixture.start(); }

	@Before public void reset() { ImageJFixture.reset(); }

	/**
	 * A 32x32 movie with one spot at (16,16) over a background of 100, present from frame 0 on.
	 */
	private static ImagePlus spotMovie(int frames) {
		return ImageJFixture.show(ImageJFixture.movie(32, 32, frames, 100, 0, 1, new double[] { 16, 16, 0, frames, 3000, 1.3 }));
	}

	@Test public void atrousFilterKeepsTheSpotAndRemovesTheBackground() {
		spotMovie(2);
		// Three scales give a lowpass plane plus three coefficient planes, the four channels
		// checked below.
		ImageJFixture.run("ATrousJ Filter", "scales=3 wavelet=3 output include_0");
		ImagePlus out = WindowManager.getImage("Output");
		assertEquals(32, out.getBitDepth());
		assertEquals(2, out.getNFrames());
		out.setT(2);
		assertTrue(out.getProcessor().getPixelValue(16, 16) > 100);
		// A corner pixel far from the spot filters to 0, so the background of 100 is removed.
		assertEquals(0, out.getProcessor().getPixelValue(2, 2), 1e-6);
		assertEquals(4, WindowManager.getImage("Wavelet coefficients (lowpass, scale 1, 2, 3...J)").getNChannels());
	}

	@Test public void intensityProfilePlotsRectangleMeanOverPlaneMean() {
		ImagePlus imp = ImageJFixture.show(ImageJFixture.movie(32, 32, 3, 100, 0, 1, new double[] { 16, 16, 1, 2, 3000, 1.3 }));
		// The frames become z-planes: the spot is absent from the first plane and present in the
		// other two.
		imp.setDimensions(1, 3, 1);
		imp.setRoi(new Roi(14, 14, 5, 5));
		ImageJFixture.run("IntensityProfile", "");
		float[] y = ((Plot) WindowManager.getCurrentImage().getProperty(Plot.PROPERTY_KEY)).getYValues();
		// The plane without the spot gives 0, and the two planes with the same spot give equal
		// values.
		assertEquals(0, y[0], 1e-6);
		assertTrue(y[1] > 50);
		assertEquals(y[1], y[2], 1e-6);
		imp.setRoi(new OvalRoi(14, 14, 5, 5));
		// Makes the movie current again, since the plot window from the first run is current now.
		WindowManager.setCurrentWindow(imp.getWindow());
		ImageJFixture.run("IntensityProfile", "");
		assertTrue(ImageJFixture.dialogs().toString().contains("Rectangle selection required"));
	}

	@Test public void stackCompressorAveragesGroupsOfPlanes() {
		ImagePlus imp = ImageJFixture.movie(8, 8, 5, 0, 0, 1);
		imp.setDimensions(1, 5, 1);
		// Plane z holds 10z, so averaging pairs gives (10+20)/2 = 15 and (30+40)/2 = 35; the fifth
		// plane yields no third output plane.
		for (int z = 1; z <= 5; z++) imp.getStack().getProcessor(z).set(z * 10);
		imp.setTitle("planes");
		ImageJFixture.show(imp);
		ImageJFixture.run("SOS StackCompressor", "number=2");
		ImagePlus out = WindowManager.getImage("planes_downsampled_by_2");
		assertEquals(2, out.getStackSize());
		assertEquals(15, out.getStack().getProcessor(1).getPixelValue(3, 3), 1e-6);
		assertEquals(35, out.getStack().getProcessor(2).getPixelValue(3, 3), 1e-6);
	}

	@Test public void simulateImageWritesMovieAndGroundTruth() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		ImageJFixture.run("SM SimulateImage", "choose=[" + dir + "]");
		ImagePlus movie = IJ.openImage(dir + "simtest 1700 64.0 64.0.tif");
		assertEquals(128, movie.getWidth());
		assertEquals(200, movie.getNFrames());
		List<String> truth = Files.readAllLines(new File(dir, "ground_truth.txt").toPath());
		// Ground-truth rows start with x and y to two decimals, followed by the frame, for example
		// a spot at 64,64 in frame 0.
		assertTrue(truth.contains("64.00\t64.00\t0\t1.3\t2.3"));
		assertTrue(truth.contains("82.00\t82.00\t160\t1.3\t2.3"));
		movie.setT(1);
		assertTrue(movie.getProcessor().getPixelValue(64, 64) > 150);
	}

	@Test public void simulateImageGroundTruthHoldsTheTableSpotsOnlyAndMustBeWritable() throws Exception {
		File dir = tmp.newFolder("blocked");
		// A directory named ground_truth.txt blocks the file, so the command must report that it
		// cannot write.
		new File(dir, "ground_truth.txt").mkdir();
		ImageJFixture.run("SM SimulateImage", "choose=[" + dir + File.separator + "]");
		assertTrue(ImageJFixture.dialogs().toString().contains("Cannot write"));
		ImageJFixture.run("SM SimulateImage", "choose=[" + tmp.getRoot() + File.separator + "]");
		List<String> truth = Files.readAllLines(new File(tmp.getRoot(), "ground_truth.txt").toPath());
		// 275 rows and no row at 0,0 in frame 0: only the spots of the command's table are listed.
		assertEquals(275, truth.size());
		assertFalse(truth.contains("0.00\t0.00\t0\t1.3\t2.3"));
	}

	@Test public void psfEstimatorLogsSigmaAndIntensityOfThePointedSpot() {
		ImagePlus imp = spotMovie(1);
		imp.setRoi(new Roi(10, 10, 4, 4));
		ImageJFixture.run("SM GUI PSFEstimator", "");
		// A rectangle is refused, since the estimator needs a point selection.
		assertTrue(ImageJFixture.dialogs().toString().contains("First select the Point ROI"));
		imp.setRoi(new PointRoi(16, 16));
		WindowManager.setCurrentWindow(imp.getWindow());
		ImageJFixture.run("SM GUI PSFEstimator", "");
		// The log holds an initial line and a final line, and the third whitespace-separated field
		// of the final line is the sigma.
		String[] lines = ImageJFixture.log().trim().split("\n");
		assertTrue(lines[0].startsWith("(initial) sigma : "));
		assertTrue(lines[1], lines[1].startsWith("sigma : "));
		double sigma = Double.parseDouble(lines[1].split("\\s+")[2]);
		assertEquals(1.3, sigma, 0.2);
	}

	/** A spot of the estimator's own kernel at its starting grid point (sigma 0.31, intensity 200) keeps those values. */
	@Test public void psfEstimatorKeepsTheStartingGridPointWhenItFitsBest() {
		ImagePlus imp = ImageJFixture.show(IJ.createImage("narrow", "32-bit black", 32, 32, 1));
		double[][] k = SM_GUI_PSFEstimator.makeSymmetricGaussianKernel(0.31, 16, 16);
		for (int j = 0; j < 5; j++) for (int i = 0; i < 5; i++) imp.getProcessor().putPixelValue(14 + i, 14 + j, 200 * k[j][i]);
		imp.getProcessor().add(100);
		imp.setRoi(new PointRoi(16, 16));
		ImageJFixture.run("SM GUI PSFEstimator", "");
		String[] last = ImageJFixture.log().trim().split("\n")[1].split("\\s+");
		// Exact to 1e-9, so the search must keep its starting grid point rather than move off it;
		// the sixth field, the intensity, must stay at 200.
		assertEquals(0.31, Double.parseDouble(last[2]), 1e-9);
		assertEquals(200, Double.parseDouble(last[5]), 1e-9);
	}

	@Test public void psfEstimatorRefusesAPointAtTheBorder() {
		// x = 1 leaves too few pixels to its left for the estimator's window.
		spotMovie(1).setRoi(new PointRoi(1, 16));
		ImageJFixture.run("SM GUI PSFEstimator", "");
		assertTrue(ImageJFixture.dialogs().toString().contains("too close to the image border"));
	}

	@Test public void debugDialogShowsPaddedCopy() {
		ImageJFixture.show(IJ.createImage("small", "8-bit black", 20, 10, 1));
		ImageJFixture.run("DebugDialog", "");
		ImagePlus out = WindowManager.getCurrentImage();
		assertEquals(30, out.getWidth());
		// A 20x10 image comes back as 30x20, 10 pixels larger in each direction.
		assertEquals(20, out.getHeight());
	}

	@Test public void aboutAndManual() throws Exception {
		ImageJFixture.run("SM About", "");
		ImageJFixture.run("SOS2 About", "");
		// The two about boxes may appear later, so this waits up to 50 rounds of 50 ms for both.
		for (int i = 0; i < 50 && ImageJFixture.dialogs().size() < 2; i++) IJ.wait(50);
		String shown = ImageJFixture.dialogs().toString();
		assertTrue(shown.contains("Version 2.0.3 build 02-02-2015"));
		assertTrue(shown.contains("Version 2.0.0 build 13-02-2013"));
		// The manual command's browser call is recorded in the file named by BROWSER_LOG; deleting
		// the file first means its reappearance shows the call was made.
		File browser = new File(System.getenv("BROWSER_LOG"));
		browser.delete();
		ImageJFixture.run("SM Manual", "");
		for (int i = 0; i < 50 && !browser.exists(); i++) IJ.wait(50);
		assertEquals("http://plugin-docs.example/manual/", Files.readAllLines(browser.toPath()).get(0));
	}
}
