/*
 * Tests the SOS2 detection commands by building small synthetic movies with known spot positions,
 * running each command through ImageJFixture or its main method, and reading back the files it
 * writes. Most tests call folder to write a 48×48 two-frame TIFF and parameters.txt into a fresh
 * temporary folder, then use assertFound on detections.txt. The lower-level tests fill the static
 * Gaussian kernel tables themselves before calling the fitting or lookup code. ImageJ starts once
 * per class, and reset runs before every test, because the image windows, log, dialog record and
 * static batch flags outlive a single test.
 */
package ws.smal.veni.sos2;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ws.smal.ImageJFixture;
import ws.smal.sos.tools.SM_Tools_IO;
import ws.smal.veni.utils.ImageUtils;
import ws.smal.veni.utils.MathUtils;

/** SOS2 detection: each job from its start on a small movie, then the rules they rest on. */
public class SOS2DetectionTest {
	/**
	 * Gives each test its own empty root folder, which JUnit deletes afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** x, y of three single spots and an overlapping pair (2.6 px apart), sigma 1.2, peak 200. */
	static final double[][] SPOTS = { { 12.3, 14.6 }, { 34.5, 12.2 }, { 33.7, 35.1 }, { 14, 34 }, { 16.6, 34 } };

	/**
	 * ImageJFixture.start returns at once if ImageJ is already running, so test classes in one JVM
	 * share one instance.
	 */
	@BeforeClass public static void start() throws Exception { ImageJFixture.start(); }

	/**
	 * Clears the images, the log, the recorded dialog texts and any file choices still queued.
	 */
	@Before public void reset() {
		ImageJFixture.reset();
		// Both flags are static fields, so a value set by an earlier test would otherwise still
		// apply.
		SOS2_GaussFit.isRunAsBatch = false;
		SOS2_GaussFitAsymmetric.isRunAsBatch = false;
	}

	/** Folder dir/name/ with name.tif (2 frames of the spots {x, y, sigma x, sigma y}) and parameters.txt. */
	static String folder(File root, String name, double s_max, double dS, double[]... spots) {
		File dir = new File(root, name);
		dir.mkdirs();
		ImageStack stack = ImageStack.create(48, 48, 2, 16);
		// The seed is fixed, so each call draws the same noise sequence; the two frames still get
		// different noise.
		java.util.Random random = new java.util.Random(1);
		for (int t = 1; t <= 2; t++) {
			ImageProcessor ip = stack.getProcessor(t);
			for (int y = 0; y < 48; y++)
				for (int x = 0; x < 48; x++) {
					double v = 100 + 3 * random.nextGaussian();
					for (double[] s : spots) {
						// A spot given only as {x, y} gets sigma 1.2 on both axes.
						double sx = s.length > 2 ? s[2] : 1.2, sy = s.length > 2 ? s[3] : 1.2;
						// The amplitude is not normalised by sigma, so each spot peaks at about
						// 200 above the background of 100.
						v += 200 * Math.exp(-(x - s[0]) * (x - s[0]) / (2 * sx * sx) - (y - s[1]) * (y - s[1]) / (2 * sy * sy));
					}
					ip.putPixelValue(x, y, v);
				}
		}
		ImagePlus imp = new ImagePlus(name, stack);
		// Marks the two planes as frames rather than z slices.
		imp.setDimensions(1, 1, 2);
		IJ.saveAsTiff(imp, new File(dir, name + ".tif").getPath());
		// pixel 0.1 um, I 20..400 step 5, sigma 0.8..s_max step dS, window 5, 2 multifit components
		SM_Tools_IO.saveParametersToFile(new double[] { 0.1, 50, 0.4, 1, 20, 400, 0.8, s_max, 0, 5, 2, 1.8, 0, 0, 5, 2, 5, dS }, dir.getPath() + File.separator);
		// The parent of the returned path is the job folder that the commands scan.
		return new File(dir, name + ".tif").getPath();
	}

	static List<String> lines(String dir, String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}

	/** Asserts that each spot is found in both frames within 0.3 px, and nothing else. */
	static void assertFound(List<String> detections, double[][] spots) {
		// Requires exactly two rows per spot, so a missed or extra detection fails here before any
		// position is matched.
		assertEquals(detections.toString(), 2 * spots.length, detections.size());
		for (int t = 0; t < 2; t++)
			for (double[] s : spots) {
				boolean found = false;
				for (String line : detections) {
					String[] d = line.split("\t");
					// Columns 0, 1 and 2 are x, y and the 0-based frame; any single matching row
					// is enough.
					found |= Double.parseDouble(d[2]) == t && Math.hypot(Double.parseDouble(d[0]) - s[0], Double.parseDouble(d[1]) - s[1]) < 0.3;
				}
				assertTrue(s[0] + "," + s[1] + " in frame " + t + ": " + detections, found);
			}
	}

	@Test public void gaussFitResolvesOverlappingSpotsRendersAndScoresEveryRun() throws Exception {
		// sigma 1.0, the pair 2.0 px apart: a model narrower than the fitted sigma splits it in three
		double[][] spots = { { 12.3, 14.6, 1, 1 }, { 34.5, 12.2, 1, 1 }, { 33.7, 35.1, 1, 1 }, { 14, 34, 1, 1 }, { 16, 34, 1, 1 } };
		String tif = folder(tmp.getRoot(), "sym", 1.2, 0.05, spots);
		String dir = new File(tif).getParent();
		StringBuilder csv = new StringBuilder("id,frame,x,y\n");
		for (int t = 1; t <= 2; t++)
			for (double[] s : spots) csv.append("0,").append(t).append(',').append((s[0] + 0.5) * 100).append(',').append((s[1] + 0.5) * 100).append('\n');
		Files.write(new File(dir, "activation.csv").toPath(), csv.toString().getBytes());

		ImageJFixture.run("SOS2 GaussFit", "select=[" + tif + "] minimum=20 maximum=400 minimum_0=0.8 maximum_0=1.2 step=5 step_0=0.05 size=5 number=3 stdev=1.8 number_0=0 show_1");
		assertFound(lines(dir, "detections.txt"), spots);
		String mdf = String.join("\n", lines(dir, "detections.txt.mdf"));
		// Counts the MDF lines for point 1: five spots in two frames give 10.
		assertEquals(10, mdf.split("\nPoint 1 ").length - 1);
		assertTrue(mdf.endsWith("End of MTrackJ Data File"));
		ImagePlus sr = WindowManager.getImage("Super-resolution image (10.0 nm per pixel)");
		// 48 px × 100 nm / 10 nm per pixel = 480.
		assertEquals(480, sr.getWidth());
		// Mean × 480 × 480 is the summed intensity, so each of the 10 detections adds 1.
		assertEquals(10, sr.getStatistics().mean * 480 * 480, 1e-3);
		assertEquals("SOS,frame,xnano,ynano", lines(dir, "detections.sos.csv").get(0));
		assertTrue(ImageJFixture.log(), ImageJFixture.log().contains("100.0\t10.0\t10\t\t100.0\t\t1.0\t1.0\t1.0"));
		// main(path) appends its row under the one header
		SOS2_GaussFit.main(new String[] { tif });
		List<String> results = lines(dir, "results.txt");
		// One header row plus one row each from the menu run and from main.
		assertEquals(3, results.size());
		assertTrue(results.get(0).startsWith("Tol"));
		assertTrue(results.get(1).startsWith("100.0\t10.0\t10\t100.0\t1.0"));
		assertEquals(results.get(1), results.get(2));
	}

	@Test public void failedSavesOfDetectionsAreShownWithoutDebug() {
		ws.smal.veni.io.IOTools.debugMode = 0;
		// The dialogs these calls open are closed by the fixture's closer thread, which records
		// the title and label texts joined by ": ".
		ws.smal.veni.io.IOTools.saveDetectionsToTXTFile(tmp.getRoot().getPath(), new java.util.LinkedList<double[]>());
		ws.smal.veni.io.IOTools.saveDetectionsToCSV(tmp.getRoot().getPath(), new java.util.LinkedList<double[]>(), 100);
		assertEquals("[ImageJ: [ERROR]: Cannot save detections into detections.txt, ImageJ: [ERROR]: Cannot save detections into detections.csv]",
				ImageJFixture.dialogs().toString());
	}

	@Test public void gaussFitMainOverridesThresholdsAndSplitsMaskedDetections() throws Exception {
		String tif = folder(tmp.getRoot(), "m", 1.6, 0.05, SPOTS[0], SPOTS[1], SPOTS[2]);
		String dir = new File(tif).getParent();
		// The three numbers after the path are passed as overrides to the values in
		// parameters.txt.
		SOS2_GaussFit.main(new String[] { tif, "0.8", "20", "1.8" });
		assertFound(lines(dir, "detections.txt"), new double[][] { SPOTS[0], SPOTS[1], SPOTS[2] });
		// the left half is the mask, a box around the spot at (34.5, 12.2) the control mask
		ImageStack mask = ImageStack.create(48, 48, 2, 8), control = ImageStack.create(48, 48, 2, 8);
		for (int t = 1; t <= 2; t++) {
			ImageProcessor m = mask.getProcessor(t), c = control.getProcessor(t);
			m.setValue(255);
			// Covers x 0..23, so only the spot at x 12.3 lies inside the mask.
			m.fill(new ij.gui.Roi(0, 0, 24, 48));
			c.setValue(255);
			// Covers x 28..41 and y 6..19, which holds the spot at (34.5, 12.2).
			c.fill(new ij.gui.Roi(28, 6, 14, 14));
		}
		IJ.saveAsTiff(new ImagePlus("mask", mask), dir + "/mask.tif");
		IJ.saveAsTiff(new ImagePlus("control", control), dir + "/mask-control.tif");
		SOS2_GaussFit.main(new String[] { tif });
		// The spot at (33.7, 35.1) lies outside both masks and is reported in neither file.
		assertFound(lines(dir, "detections.txt"), new double[][] { SPOTS[0] });
		assertFound(lines(dir, "detections.mask-control.txt"), new double[][] { SPOTS[1] });
		// the control box ends 2 px right of the spot at (12.3, 14.6): eroded twice, it takes the spot in
		// every frame
		for (int t = 1; t <= 2; t++) {
			ImageProcessor c = control.getProcessor(t);
			c.setValue(0);
			// Clears the whole plane first, so the earlier box does not remain.
			c.fill();
			c.setValue(255);
			c.fill(new ij.gui.Roi(14, 10, 10, 10));
		}
		IJ.saveAsTiff(new ImagePlus("control", control), dir + "/mask-control.tif");
		SOS2_GaussFit.main(new String[] { tif });
		// The spot is now inside both masks; the asserts require it in the control file and
		// nothing in detections.txt.
		assertFound(lines(dir, "detections.txt"), new double[0][]);
		assertFound(lines(dir, "detections.mask-control.txt"), new double[][] { SPOTS[0] });
	}

	/**
	 * Spots of the fit's own kernel shape: sigma 0.82 at I 150, the searches' starting sigma level, is kept by both
	 * fits; sigma 1.0 at I 200 takes its intensity from the fitted sigma's kernel.
	 */
	@Test public void fitsKeepTheStartingSigmaLevelAndEstimateIntensityWithTheFittedSigma() throws Exception {
		String dir = tmp.newFolder("k").getPath();
		// No spots and no noise give a flat background of 100.
		ImagePlus imp = ImageJFixture.movie(48, 48, 2, 100, 0, 1);
		double[][] k = GaussianFitting_mth.makeSymmetricGaussianKernel(0.82, 12, 12, 5), k2 = GaussianFitting_mth.makeSymmetricGaussianKernel(1.0, 30, 30, 5);
		for (int t = 1; t <= 2; t++)
			for (int j = 0; j < 5; j++)
				for (int i = 0; i < 5; i++) {
					// Each 5×5 kernel is written at offset 10 and 28, so its centre pixel falls at
					// (12, 12) and (30, 30).
					imp.getStack().getProcessor(t).putPixelValue(10 + i, 10 + j, 100 + 150 * k[j][i]);
					imp.getStack().getProcessor(t).putPixelValue(28 + i, 28 + j, 100 + 200 * k2[j][i]);
				}
		IJ.saveAsTiff(imp, dir + "/k.tif");
		// One multifit component and a sigma step of 0.02.
		SM_Tools_IO.saveParametersToFile(new double[] { 0.1, 50, 0.4, 1, 20, 400, 0.8, 1.6, 0, 5, 1, 1.8, 0, 0, 5, 2, 5, 0.02 }, dir + File.separator);
		SOS2_GaussFit.main(new String[] { dir + "/k.tif" });
		List<String> rows = lines(dir, "detections.txt");
		// Two spots in two frames.
		assertEquals(rows.toString(), 4, rows.size());
		// Rows that start with "12" belong to the spot at x 12, which must give intensity 150 ± 2;
		// the others must give 200.
		for (String row : rows) assertEquals(row.startsWith("12") ? 150 : 200, Double.parseDouble(row.split("\t")[3]), 2);
		SOS2_GaussFitAsymmetric.main(new String[] { dir + "/k.tif" });
		// Columns are x, y, frame, intensity, sigma x and sigma y.
		assertTrue(lines(dir, "detections.txt").toString(), lines(dir, "detections.txt").get(0).startsWith("12.00\t12.00\t0.00\t150.00\t0.82\t0.82"));
	}

	@Test public void asymmetricFitKeepsSigmaXAndYApartAndShowsTheRendering() throws Exception {
		// the pair in the middle is resolved by the mixture fit: sigma x and y both sigma0
		double[][] spots = { { 12.3, 14.6, 1.0, 1.5 }, { 34.5, 12.2, 1.5, 1.0 }, { 22.5, 34, 1.2, 1.2 }, { 25.5, 34, 1.2, 1.2 } };
		String tif = folder(tmp.getRoot(), "asym", 1.8, 0.2, spots);
		ImageJFixture.run("SOS2 GaussFitAsymmetric", "select=[" + tif + "]");
		List<String> detections = lines(new File(tif).getParent(), "detections.txt");
		assertFound(detections, spots);
		for (String line : detections) {
			String[] d = line.split("\t");
			double sx = Double.parseDouble(d[4]), sy = Double.parseDouble(d[5]);
			double x = Double.parseDouble(d[0]);
			// The spot at x 12.3 has sigma x 1.0 below sigma y 1.5, the one at x 34.5 the reverse,
			// and the middle pair must stay round within 0.25.
			assertTrue(line, x < 20 ? sx < sy - 0.2 : x > 30 ? sx > sy + 0.2 : Math.abs(sx - sy) < 0.25);
		}
		assertNotNull(WindowManager.getImage("Super-resolution image (10.0 nm per pixel)"));
	}

	@Test public void asymmetricFitTakesIntensityAndSigmasAtTheRefinedPosition() {
		double[] arrS = new double[13], arrI = new double[77];
		// Thirteen sigma levels from 0.8 to 2.0 in steps of 0.1.
		for (int i = 0; i < 13; i++) arrS[i] = 0.8 + 0.1 * i;
		// 77 intensity levels from 20 to 20 + 5 × 76 = 400.
		for (int i = 0; i < 77; i++) arrI[i] = 20 + 5 * i;
		// The generator and the fitter read these static tables, so both fields must point to the
		// same arrays.
		GaussianFittingAsymmetric_mth.GaussND = GaussMaskGeneratorAsymmetric_mth.GaussND = new float[13][13][10][10][][];
		GaussianFittingAsymmetric_mth.GaussNDsym = GaussMaskGeneratorAsymmetric_mth.GaussNDsym = new float[13][13][10][10][][];
		for (int sx = 0; sx < 13; sx++)
			for (int sy = 0; sy < 13; sy++) new GaussMaskGeneratorAsymmetric_mth(7, 10, sx, sy, arrS).run();
		double[][] image = new double[40][40];
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++)
				image[y][x] = 10 + 200 * Math.exp(-(x - 20.3) * (x - 20.3) / 2 - (y - 19.6) * (y - 19.6) / (2 * 1.5 * 1.5));
		// the search starts 0.7 px left of the spot and refines its position before the second fit
		java.util.LinkedList<double[]> start = new java.util.LinkedList<double[]>();
		start.add(new double[] { 19.6, 19.6, 200, 10 });
		GaussianFittingAsymmetric_mth fit = new GaussianFittingAsymmetric_mth(start, 0.8, 2.0, 20, 400, 77, 13, 10, 7, arrI, arrS, image, 40, 40, 4, 4, 0);
		fit.run();
		// Index 0 is x, 3 the intensity, and 4 and 5 the two sigmas.
		double[] spot = fit.getDetectedSpots().get(0);
		assertEquals(20.3, spot[0], 0.05);
		assertEquals(200, spot[3], 10);
		assertEquals(1.0, spot[4], 0.1);
		assertEquals(1.5, spot[5], 0.1);
	}

	@Test public void batchDetectsFromMacroKeysAndOpensTheChooserOnAFirstRun() throws Exception {
		String tif = folder(tmp.getRoot(), "b1", 1.6, 0.05, SPOTS);
		ImageJFixture.run("Batch GaussFit", "imagefolder=[" + new File(tif).getParent() + "] dodetection=true dotracking=false doclustering=false");
		assertFound(lines(new File(tif).getParent(), "detections.txt"), SPOTS);
		assertTrue(ImageJFixture.log().contains("BATCH PROCESSING FINISHED"));
		// no saved folder yet: the chooser opens at the default, the job dialog is cancelled
		Prefs.set("sos.path.batch", null);
		ImageJFixture.choose(new File(tif).getParentFile());
		// Empty options make the command show its dialogs, which the fixture closes and records.
		ImageJFixture.run("Batch GaussFit", "");
		assertFalse(ImageJFixture.dialogs().toString(), ImageJFixture.dialogs().toString().contains("SOS error"));
		assertTrue(ImageJFixture.dialogs().toString().contains("JOBS:"));
		// The stored folder is the parent of the chosen job folder b1, ending in a separator.
		assertEquals(tmp.getRoot().getPath() + File.separator, Prefs.get("sos.path.batch", null));
	}

	@Test public void batchOpensTheChooserWhenTheSavedFolderHasNoParent() throws Exception {
		// A relative name with no parent folder.
		Prefs.set("sos.path.batch", "data");
		ImageJFixture.choose(tmp.getRoot());
		ImageJFixture.run("Batch GaussFit", "");
		// Clears the preference so later tests start without a saved folder.
		Prefs.set("sos.path.batch", null);
		String shown = ImageJFixture.dialogs().toString();
		// The chooser must be the first dialog recorded, before the job dialog.
		assertTrue(shown, shown.startsWith("[Open: " + tmp.getRoot()) && shown.contains("JOBS:"));
	}

	@Test public void isbi2013DetectsInEachChosenSequenceFolder() throws Exception {
		// a folder name with a space; the sequence is closed once saved
		String tif = folder(tmp.getRoot(), "seq 1", 1.6, 0.05, SPOTS);
		ImagePlus movie = IJ.openImage(tif);
		for (int t = 1; t <= 2; t++) {
			ImagePlus frame = new ImagePlus("f", movie.getStack().getProcessor(t));
			frame.resetDisplayRange();
			// Writes the frames as img00001.tif and img00002.tif.
			IJ.saveAsTiff(frame, new File(tmp.getRoot(), "seq 1/img0000" + t + ".tif").getPath());
		}
		// Removes the movie so the command has to rebuild it from the frame files.
		new File(tif).delete();
		ImageJFixture.choose(new File(tif).getParentFile());
		ImageJFixture.run("SOS2 ISBI2013", "");
		assertFound(lines(new File(tif).getParent(), "detections.txt"), SPOTS);
		// The rebuilt sequence is saved as 8-bit.
		assertEquals(8, IJ.openImage(tif).getBitDepth());
		assertNull(WindowManager.getImage("seq 1.tif"));
		// a folder without images is skipped; another image open stays as it is
		ImageJFixture.show(IJ.createImage("other", "16-bit", 8, 8, 1));
		ImageJFixture.choose(tmp.newFolder("none"));
		ImageJFixture.run("SOS2 ISBI2013", "");
		assertTrue(ImageJFixture.log().contains("FINISHED"));
		assertFalse(new File(tmp.getRoot(), "none/none.tif").exists());
	}

	@Test public void paddingMirrorsTheBorderAndReadsPixelsUnsigned() {
		// 40000 does not fit in a signed short and is stored as a negative value; the padded image
		// must read it back as 40000.
		short[] pixels = { 1, 2, 3, 4, 5, 6, (short) 40000, 8, 9 };
		// Padding 2 on x and 1 on y turns 3×3 into 7 wide and 5 high.
		double[][] padded = ImageUtils.getPaddedImageWithPlusOnePadding(pixels, 3, 3, ImagePlus.GRAY16, 2, 1);
		assertEquals(5, padded.length);
		assertEquals(7, padded[0].length);
		// Image row 0 mirrored without repeating the edge pixel: 3 2 | 1 2 3 | 2 1.
		assertArrayEquals(new double[] { 3, 2, 1, 2, 3, 2, 1 }, padded[1], 0);
		assertArrayEquals(new double[] { 9, 8, 40000, 8, 9, 8, 40000 }, padded[3], 0);
		// The top padding row mirrors image row 1, which is padded row 2.
		assertArrayEquals(padded[2], padded[0], 0);
		assertArrayEquals(padded[2], padded[4], 0);
		// Byte -1 must read as unsigned 255.
		assertEquals(255, ImageUtils.getPaddedImageWithPlusOnePadding(new byte[] { -1 }, 1, 1, ImagePlus.GRAY8, 0, 0)[0][0], 0);
	}

	@Test public void lookupCentroidConvergesOnTheSubpixelPosition() throws Exception {
		double[] arrS = { 1.0, 1.2, 1.4 };
		GaussMaskGenerator_mth.GaussND = new float[3][20][20][][];
		GaussMaskGenerator_mth.GaussNDsym = new float[3][20][20][][];
		// Builds the tables only for sigma index 1, that is 1.2, the sigma of the test spot.
		new GaussMaskGenerator_mth(5, 20, 1, arrS).run();
		double[][] image = new double[11][11];
		for (int y = 0; y < 11; y++)
			for (int x = 0; x < 11; x++)
				image[y][x] = 10 + 100 * Math.exp(-((x - 5.3) * (x - 5.3) + (y - 4.8) * (y - 4.8)) / (2 * 1.2 * 1.2));
		double[] xy = { 5, 5 };
		// Feeds each estimate back in, 20 times, starting from pixel (5, 5).
		for (int i = 0; i < 20; i++) xy = MathUtils.getSubresolutionPositionLUT(1, xy[0], xy[1], 10, 5, image, GaussMaskGenerator_mth.GaussND, 20);
		assertEquals(5.3, xy[0], 0.05);
		assertEquals(4.8, xy[1], 0.05);
	}

	@Test public void asymmetricTableHoldsSigmaYBeforeSigmaX() {
		GaussMaskGeneratorAsymmetric_mth.GaussND = new float[2][2][1][1][][];
		GaussMaskGeneratorAsymmetric_mth.GaussNDsym = new float[2][2][1][1][][];
		new GaussMaskGeneratorAsymmetric_mth(5, 1, 0, 1, new double[] { 1.0, 2.0 }).run();
		// The first index selects sigma y (index 1, value 2.0) and the second selects sigma x
		// (index 0, value 1.0).
		float[][] k = GaussMaskGeneratorAsymmetric_mth.GaussNDsym[1][0][0][0];
		// sigma x = 1 (column 0 is 2 px left of the centre), sigma y = 2 (row 0 is 2 px above)
		assertEquals(Math.exp(-2), k[2][0], 0.05);
		// A row 2 px off gives exp(-4 / (2 × 2²)) = exp(-0.5).
		assertEquals(Math.exp(-0.5), k[0][2], 0.05);
	}
}
