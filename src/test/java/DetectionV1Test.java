/*
 * Drives the single-molecule detection commands end to end through ImageJFixture. Each test builds
 * a synthetic 48x48 movie with spots A and B, a parameters.txt and sometimes a detections.txt in a
 * fresh temporary folder. It then runs a menu command or the console entry point and reads back
 * the files, overlays and dialogs left behind. The fixture is started once per class and reset
 * before each test. After every test the recorded dialogs are checked for the caught-exception
 * message, so a run that passes its own assertions still fails if the fit reported an error.
 * assertSpots is the shared check that ties each detection row to A or B by position.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ws.smal.ImageJFixture;
import ws.smal.sos.tools.SM_Tools_IO;

/** Detection v1: prepare data, Gaussian fit (menu command and main), histogram, filters, ROI split. */
public class DetectionV1Test {
	/**
	 * Each test gets its own root folder, removed afterwards by the rule, so output files such as
	 * detections.txt never carry over from one test to another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Spot A in all 6 frames, spot B in frames 2..5; peak about 141 over a background of 100, sigma 1.3. */
	private static final double[] A = { 12.3, 15.6, 0, 5, 1500, 1.3 }, B = { 33.7, 30.2, 2, 5, 1500, 1.3 };

	/**
	 * Runs once for the whole class, while reset runs before every test;
	 * gaussFitKeepsSpotsInTheMaskAndMovesControlSpotsAside also calls reset mid-test between its
	 * two runs.
	 */
	@BeforeClass public static void start() throws Exception { ImageJFixture.start(); }

	@Before public void reset() { ImageJFixture.reset(); }

	/** SM_GUI_GaussFit shows an exception it catches as "SOS error". */
	@After public void noException() {
		// The dialog text doubles as the failure message, so a failing check prints every dialog
		// recorded during the test.
		assertFalse(ImageJFixture.dialogs().toString(), ImageJFixture.dialogs().toString().contains("SOS error"));
	}

	/** A folder with movie.tif (48x48, 6 frames), parameters.txt and the given detections.txt rows; ends with a separator. */
	private String data(String name, String... detections) throws IOException {
		// The path ends with File.separator, so file names are appended directly here and by
		// callers.
		String dir = tmp.newFolder(name).getPath() + File.separator;
		// The movie is written to disk rather than only shown, because the commands need a saved
		// image and write their results beside it.
		IJ.saveAsTiff(ImageJFixture.movie(48, 48, 6, 100, 3, 1, A, B), dir + "movie.tif");
		// Eighteen values whose positions the tests rely on: indices 4 and 5 bound the intensity
		// and 6 and 7 the sigma (see filterResults), 13 switches debug output, and 16 and 17 are
		// the intensity and sigma steps of the histogram.
		SM_Tools_IO.saveParametersToFile(new double[] { 0.1, 50, 0.4, 1, 10, 270, 0.8, 1.8, 0, 5, 1, 1.8, 0, 0, 5, 2, 1, 0.02 }, dir);
		// With no rows given, no detections.txt exists, so a fit test never starts from old
		// results.
		if (detections.length > 0) write(dir + "detections.txt", detections);
		return dir;
	}

	/**
	 * Shown so that the menu command run next finds it as its input image.
	 */
	private static ImagePlus open(String dir) { return ImageJFixture.show(IJ.openImage(dir + "movie.tif")); }

	private static void write(String path, String... lines) throws IOException { Files.write(new File(path).toPath(), java.util.Arrays.asList(lines)); }

	private static List<String> lines(String path) throws IOException { return Files.readAllLines(new File(path).toPath()); }

	/**
	 * Keeps only lines starting with "Point", the point records of an .mdf file, so header and
	 * track lines do not enter the counts.
	 */
	private static List<String> points(String mdf) throws IOException {
		List<String> points = new ArrayList<String>();
		for (String line : lines(mdf)) if (line.startsWith("Point")) points.add(line);
		return points;
	}

	/** Asserts 10 columns per row, each row at spot A or B in a frame where it shines, with its fitted sigma and peak; returns rows at A, B. */
	private static int[] assertSpots(List<String> rows) {
		int[] found = new int[2];
		for (String row : rows) {
			String[] c = row.split("\t");
			assertEquals(row, 10, c.length);
			double x = Double.parseDouble(c[0]), y = Double.parseDouble(c[1]), t = Double.parseDouble(c[2]);
			// A row counts as A when both coordinates are within 0.2 of A; otherwise it is taken
			// as B and must then pass B's own checks. For example, (33.6, 30.3) fails the A test
			// and is checked against B at 33.7, 30.2.
			double[] s = Math.abs(x - A[0]) < 0.2 && Math.abs(y - A[1]) < 0.2 ? A : B;
			assertEquals(row, s[0], x, 0.2);
			assertEquals(row, s[1], y, 0.2);
			// The frame column must lie in the spot's inclusive first..last range, so a B row in
			// frame 0 or 1 fails.
			assertTrue(row, t >= s[2] && t <= s[3]);
			// Column 3 is the fitted peak, 141 plus or minus 20, and column 4 the fitted sigma,
			// 1.3 plus or minus 0.15.
			assertEquals(row, 141, Double.parseDouble(c[3]), 20);
			assertEquals(row, 1.3, Double.parseDouble(c[4]), 0.15);
			// s is one of the two arrays themselves, so reference comparison picks the A or B
			// slot.
			found[s == A ? 0 : 1]++;
		}
		return found;
	}

	@Test public void prepareDataWritesMovieFolderParametersAndReport() throws Exception {
		// The movie sits in the root folder; the command writes its results into a new subfolder
		// named after the movie without its extension.
		String dir = tmp.getRoot().getPath() + File.separator;
		IJ.saveAsTiff(ImageJFixture.movie(48, 48, 6, 100, 3, 1, A, B), dir + "movie.tif");
		open(dir);
		// The option string stands in for the dialog; with convert the output is 8-bit, whereas
		// the batch run without it keeps 16 bits.
		ImageJFixture.run("SM GUI PrepareData", "lateral=0.2 interframe=20 minimum=15 maximum=250 size=7 convert");
		ImagePlus out = IJ.openImage(dir + "movie" + File.separator + "movie.tif");
		assertEquals(8, out.getBitDepth());
		assertEquals(6, out.getNFrames());
		out.setT(1);
		// In frame 1, a pixel at spot A must stand more than 100 above a far corner pixel, so the
		// conversion kept the spot's contrast.
		assertTrue(out.getProcessor().get(12, 16) > out.getProcessor().get(40, 5) + 100);
		// Dialog values land at their indices: lateral 0.2 at 0, interframe 20 at 1, minimum 15
		// and maximum 250 at 4 and 5, and size 7 at 9. Indices 6 and 8 (0.4 and 6) also come from
		// the command, since no parameters.txt existed before.
		double[] expected = { 0.2, 20, 0.4, 1, 15, 250, 0.4, 1.8, 6, 7, 1, 1.8, 0, 0, 5, 2, 1, 0.02 };
		String folder = dir + "movie" + File.separator;
		assertArrayEquals(expected, SM_Tools_IO.readParametersFromFile(folder), 1e-9);
		List<String> report = lines(folder + "report.txt");
		// The report has 58 lines, and the maximum intensity 250 appears at two fixed positions in
		// it.
		assertEquals(58, report.size());
		assertEquals("250.0", report.get(7));
		assertEquals("250.0", report.get(45));
		assertTrue(ImageJFixture.dialogs().toString().contains("Preprocessing is finished"));
	}

	@Test public void prepareDataStopsWhenParametersCannotBeWritten() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		IJ.saveAsTiff(ImageJFixture.movie(48, 48, 2, 100, 3, 1, A), dir + "movie.tif");
		tmp.newFile("movie"); // a file takes the output folder's name
		open(dir);
		ImageJFixture.run("SM GUI PrepareData", "lateral=0.2");
		// The error is reported in a dialog and the finishing message never appears, so the
		// command stopped early.
		assertTrue(ImageJFixture.dialogs().toString().contains("cannot write"));
		assertFalse(ImageJFixture.dialogs().toString().contains("Preprocessing is finished"));
	}

	@Test public void prepareDataBatchTurnsSlicesIntoFramesAndWritesParameters() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		ImagePlus z = ImageJFixture.movie(48, 48, 6, 100, 3, 1, A, B);
		// setDimensions(1, 6, 1) turns the six frames into six z-slices, so the checks below show
		// the batch command turning slices back into frames.
		z.setDimensions(1, 6, 1);
		IJ.saveAsTiff(z, dir + "zstack.tif");
		// The fixture answers the command's file chooser with this file.
		ImageJFixture.choose(new File(dir + "zstack.tif"));
		// number_0=4 ends up at index 8 of the written parameters, and minimum 20 and maximum 200
		// at indices 4 and 5.
		ImageJFixture.run("SM GUI PrepareData batch", "lateral=0.1 interframe=50 minimum=20 maximum=200 number=3 number_0=4");
		ImagePlus out = IJ.openImage(dir + "zstack" + File.separator + "zstack.tif");
		assertEquals(16, out.getBitDepth());
		assertEquals(6, out.getNFrames());
		assertEquals(1, out.getNSlices());
		double[] p = SM_Tools_IO.readParametersFromFile(dir + "zstack" + File.separator);
		assertEquals(20, p[4], 0);
		assertEquals(200, p[5], 0);
		assertEquals(4, p[8], 0);
		assertEquals(58, lines(dir + "zstack" + File.separator + "report.txt").size());
	}

	@Test public void prepareDataBatchSkipsAFileItCannotOpen() throws Exception {
		// An empty file with a .tif name cannot be opened as an image; the batch logs it and still
		// reaches its end.
		ImageJFixture.choose(tmp.newFile("notes.tif"));
		ImageJFixture.run("SM GUI PrepareData batch", "lateral=0.1");
		assertTrue(ImageJFixture.log(), ImageJFixture.log().contains("cannot open notes.tif"));
		assertTrue(ImageJFixture.log().contains("FINISHED"));
	}

	@Test public void gaussFitFindsTheSpotsWritesMdfAndShowsThem() throws Exception {
		String dir = data("fit");
		open(dir);
		ImageJFixture.run("SM GUI GaussFit", "minimum=10 size=5 use");
		List<String> rows = lines(dir + "detections.txt");
		// Each of A's six frames and B's four frames 2..5 gives one row, ten in all.
		assertArrayEquals(new int[] { 6, 4 }, assertSpots(rows));
		List<String> points = points(dir + "detections.txt.mdf");
		// The .mdf holds one point per detection row.
		assertEquals(10, points.size());
		String[] first = rows.get(0).split("\t");
		// Double.valueOf drops trailing zeros, so a row value of 12.30 appears as 12.3. The value
		// after x, y and 1.0 is the frame plus one (frame 3 shows as 4.0 in filterResults), so the
		// first row, in frame 0, gives 1.0.
		assertEquals("Point 1 " + Double.valueOf(first[0]) + " " + Double.valueOf(first[1]) + " 1.0 1.0 1.0", points.get(0));
		// Each detection also adds one overlay element to the shown movie.
		assertEquals(10, WindowManager.getImage("movie.tif").getOverlay().size());
	}

	/**
	 * Spots of the fit's own kernel shape and peak 200: sigma 1.0 takes its intensity from the fitted sigma's kernel;
	 * sigma 0.82, the search's starting level, is kept.
	 */
	@Test public void gaussFitEstimatesIntensityWithTheFittedSigma() throws Exception {
		String dir = data("kernel");
		SM_Tools_IO.saveParametersToFile(new double[] { 0.1, 50, 0.4, 1, 10, 270, 0.8, 1.8, 0, 5, 1, 1.8, 0, 0, 5, 2, 10, 0.02 }, dir); // dI 10
		// A single fixture frame with no spot arrays, into which the two kernels are painted
		// below.
		ImagePlus imp = ImageJFixture.movie(48, 48, 1, 100, 0, 1);
		// SM_GaussFit's kernel, 5x5 whatever window an earlier run left in SM_GaussFit's static settings
		double[][] k = SM_GUI_PSFEstimator.makeSymmetricGaussianKernel(1.0, 20, 20), k2 = SM_GUI_PSFEstimator.makeSymmetricGaussianKernel(0.82, 30, 30);
		// Only the 5x5 block of each kernel is copied, at 18..22 and 28..32, as peak 200 over 100.
		for (int j = 0; j < 5; j++) for (int i = 0; i < 5; i++) {
			imp.getProcessor().putPixelValue(18 + i, 18 + j, 100 + 200 * k[j][i]);
			imp.getProcessor().putPixelValue(28 + i, 28 + j, 100 + 200 * k2[j][i]);
		}
		IJ.saveAsTiff(imp, dir + "movie.tif");
		open(dir);
		ImageJFixture.run("SM GUI GaussFit", "minimum=10 size=5");
		List<String> rows = lines(dir + "detections.txt");
		// One row per painted spot.
		assertEquals(2, rows.size());
		String[] row = rows.get(0).split("\t");
		// The first row's sigma must be 1.0 within 0.011 and its intensity 200 within 2, the
		// values the spot was painted with.
		assertEquals(1.0, Double.parseDouble(row[4]), 0.011);
		assertEquals(200, Double.parseDouble(row[3]), 2);
	}

	@Test public void gaussFitMainRunsFromTheConsole() throws Exception {
		String dir = data("main");
		SM_Tools_IO.saveParametersToFile(new double[] { 0.1, 50, 0.4, 1, 10, 270, 0.8, 1.8, 0, 5, 1, 1.8, 0, 1, 5, 2, 1, 0.02 }, dir); // debug output on
		File log = new File(dir, "console.txt");
		// Starts SM_GaussFit's main in a separate JVM with this test's classpath, passing the
		// movie, the parameter file and three further arguments.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"SM_GaussFit", dir + "movie.tif", dir + "parameters.txt", "0", "5", "0");
		// Output and errors go into one file, which the loop below polls.
		Process p = pb.redirectErrorStream(true).redirectOutput(log).start();
		try {
			String out = "";
			// the console run keeps the movie shown, so it is stopped once it has saved
			for (int i = 0; i < 600 && !out.contains("saved as") && !out.contains("Exception"); i++) {
				// Polls every 100 ms for at most 600 rounds, about a minute, and stops early on
				// the save message or any exception text.
				Thread.sleep(100);
				out = new String(Files.readAllBytes(log.toPath()));
			}
			assertTrue(out, out.contains("... saved as: " + dir + "detections.txt"));
		} finally {
			// Done in finally, so the child JVM is ended even when the assertion fails.
			p.destroyForcibly();
		}
		assertArrayEquals(new int[] { 6, 4 }, assertSpots(lines(dir + "detections.txt")));
		assertEquals(10, points(dir + "detections.txt.mdf").size());
		// With the debug switch at index 13 set, an extra image with one slice per frame is
		// written beside the detections.
		assertEquals(6, IJ.openImage(dir + "detections_gmask_5.tif").getStackSize());
	}

	@Test public void gaussFitKeepsSpotsInTheMaskAndMovesControlSpotsAside() throws Exception {
		String dir = data("mask");
		ByteProcessor mask = new ByteProcessor(48, 48), control = new ByteProcessor(48, 48);
		mask.setValue(255);
		// The mask covers x 0..23, which holds A at x 12.3 but not B at x 33.7.
		mask.fill(new Roi(0, 0, 24, 48));
		control.setValue(255);
		// The control mask covers x 28..39 and y 25..36, around B at (33.7, 30.2).
		control.fill(new Roi(28, 25, 12, 12));
		IJ.saveAsTiff(new ImagePlus("mask", mask), dir + "mask.tif");
		IJ.saveAsTiff(new ImagePlus("control", control), dir + "mask-control.tif");
		open(dir);
		// Without the if option, the single-image mask is refused with a dialog and no detections
		// are written.
		ImageJFixture.run("SM GUI GaussFit", "minimum=10 size=5");
		assertTrue(ImageJFixture.dialogs().toString().contains("The mask-image is a single image (not a stack)!"));
		assertFalse(new File(dir + "detections.txt").exists());
		// Checks the first run's dialogs for a caught exception before the reset that starts the
		// second run.
		noException();
		ImageJFixture.reset();
		open(dir);
		ImageJFixture.run("SM GUI GaussFit", "minimum=10 size=5 if");
		// A's six rows stay in detections.txt, and B's four go to a file named after
		// mask-control.tif.
		assertArrayEquals(new int[] { 6, 0 }, assertSpots(lines(dir + "detections.txt")));
		assertArrayEquals(new int[] { 0, 4 }, assertSpots(lines(dir + "detections.mask-control.txt")));
	}

	@Test public void withoutAnImageGaussFitAndHistogramOnlySayInputImageRequired() {
		ImageJFixture.run("SM GUI GaussFit", "");
		ImageJFixture.run("SM GUI GaussFit ParameterHistogram", "");
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences: two, one per command.
		assertEquals(2, ImageJFixture.dialogs().toString().split("Input image required!", -1).length - 1);
	}

	@Test public void withoutAFileHistogramPrepareDataAndFiltersAskToSaveFirst() {
		// The image is shown but never saved, so none of the three commands has a file folder to
		// work in.
		ImageJFixture.show(ImageJFixture.movie(48, 48, 2, 100, 3, 1, A));
		ImageJFixture.run("SM GUI GaussFit ParameterHistogram", "");
		ImageJFixture.run("SM GUI PrepareData", "lateral=0.2");
		ImageJFixture.run("SM GUI GaussFit filterResults", "");
		assertEquals(3, ImageJFixture.dialogs().toString().split("First save the image", -1).length - 1);
	}

	/**
	 * Four detections at distinct places in frames 0..3; their intensities (column 3) are 55, 95,
	 * 95 and 50, and their sigmas (column 4) are 1.30, 2.00, 2.00 and 1.50.
	 */
	private static final String[] ROWS = {
		"10.00\t10.00\t0.00\t55.00\t1.30\t1.00\t0.01\t0.01\t1.00\t0.01",
		"20.00\t20.00\t1.00\t95.00\t2.00\t1.00\t0.01\t0.01\t1.00\t0.01",
		"30.00\t30.00\t2.00\t95.00\t2.00\t1.00\t0.01\t0.01\t1.00\t0.01",
		"40.00\t40.00\t3.00\t50.00\t1.50\t1.00\t0.01\t0.01\t1.00\t0.01" };

	/** I 0..100 in steps of 10 (11 rows), sigma 0.5..2.5 in steps of 0.25 (9 columns). */
	private String histogramData(String name) throws IOException {
		String dir = data(name, ROWS);
		// Intensity 0..100 at indices 4 and 5, sigma 0.5..2.5 at 6 and 7, steps 10 and 0.25 at 16
		// and 17. This gives (100-0)/10+1 = 11 rows and (2.5-0.5)/0.25+1 = 9 columns.
		SM_Tools_IO.saveParametersToFile(new double[] { 0.1, 50, 0.4, 1, 0, 100, 0.5, 2.5, 0, 5, 1, 1.8, 0, 0, 5, 2, 10, 0.25 }, dir);
		// A report is written as well, since filterResults later rewrites a line of it.
		SM_Tools_IO.saveParametersToReportFile(dir, 0);
		return dir;
	}

	@Test public void parameterHistogramCountsSigmaAgainstIntensity() throws Exception {
		String dir = histogramData("hist");
		open(dir);
		ImageJFixture.run("SM GUI GaussFit ParameterHistogram", "");
		ImagePlus hist = IJ.openImage(dir + "parameters.histogram.tif");
		// Sigma bins run along x and intensity bins along y.
		assertEquals(9, hist.getWidth());
		assertEquals(11, hist.getHeight());
		// The expected cells fit x = floor((sigma-0.5)/0.25) and y = 10 - floor(I/10). Sigma 2.0
		// at I 95 gives (6, 1), sigma 1.3 at I 55 gives (3, 5), and sigma 1.5 at I 50 gives (4,
		// 5); the two rows at I 95 share one cell, so three cells are filled.
		int cells = 0;
		for (int y = 0; y < 11; y++) for (int x = 0; x < 9; x++) if (hist.getProcessor().get(x, y) > 0) cells++;
		assertEquals(3, cells);
		assertEquals(255, hist.getProcessor().get(6, 1)); // two detections at I 95, sigma 2.0
		assertTrue(hist.getProcessor().get(3, 5) > 0); // I 55, sigma 1.3
		assertTrue(hist.getProcessor().get(4, 5) > 0); // I 50, sigma 1.5: on the bin edges, into the upper bins
	}

	@Test public void filterResultsKeepsTheInclusiveRangesAndShowsThem() throws Exception {
		String dir = histogramData("filter");
		open(dir);
		// The ranges are inclusive. ROWS[0] (I 55, sigma 1.3) and ROWS[3] (I 50, sigma 1.5, on the
		// lower and upper bounds) pass, while ROWS[1] and ROWS[2] fail with I 95 above 94 and
		// sigma 2.0.
		ImageJFixture.run("SM GUI GaussFit filterResults", "intensity_min=50 intensity_max=94 sigma_min=1.0 sigma_max=1.5");
		assertEquals(java.util.Arrays.asList(ROWS[0], ROWS[3]), lines(dir + "detections.filtered.txt"));
		// The .mdf under the unfiltered name is rewritten with the kept points only.
		assertEquals(java.util.Arrays.asList("Point 1 10.0 10.0 1.0 1.0 1.0", "Point 1 40.0 40.0 1.0 4.0 1.0"), points(dir + "detections.txt.mdf"));
		assertEquals(2, WindowManager.getImage("movie.tif").getOverlay().size());
		double[] p = SM_Tools_IO.readParametersFromFile(dir);
		// The chosen bounds are stored back at indices 4..7, and index 8 reads 0.
		assertArrayEquals(new double[] { 50, 94, 1.0, 1.5, 0 }, java.util.Arrays.copyOfRange(p, 4, 9), 1e-9);
		// The report line holding the upper intensity bound now reads 94.0.
		assertEquals("94.0", lines(dir + "report.txt").get(26));
	}

	@Test public void filterResultsRoiKeepsDetectionsWhoseHistogramCellIsInARoi() throws Exception {
		String dir = histogramData("roi");
		open(dir);
		RoiManager rm = new RoiManager();
		try {
			// A 1x1 ROI on histogram cell (3, 5), the cell of ROWS[0] (I 55, sigma 1.3); ROWS[3]
			// falls in (4, 5) and is dropped.
			rm.addRoi(new Roi(3, 5, 1, 1));
			ImageJFixture.run("SM GUI GaussFit filterResultsROI", "");
		} finally {
			// Closed in finally, so the manager window does not stay open for later tests.
			rm.close();
		}
		assertEquals(java.util.Arrays.asList(ROWS[0]), lines(dir + "detections.filtered.txt"));
		assertEquals(java.util.Arrays.asList("Point 1 10.0 10.0 1.0 1.0 1.0"), points(dir + "detections.filtered.txt.mdf"));
		assertEquals(1, WindowManager.getImage("movie.tif").getOverlay().size());
		// The ROIs used are saved as a zip beside the parameters.
		assertTrue(new File(dir + "parameters.roi.zip").exists());
	}

	@Test public void splitDetectionsWritesOneFilePerRoi() throws Exception {
		String dir = data("split", ROWS);
		// The true argument keeps the manager's window hidden; it only serves to write RoiSet.zip.
		RoiManager rm = new RoiManager(true);
		// ROI 1 spans 5..24 and holds ROWS[0] at (10,10) and ROWS[1] at (20,20); ROI 2 spans
		// 35..44 and holds ROWS[3] at (40,40). ROWS[2] at (30,30) lies in neither.
		rm.addRoi(new Roi(5, 5, 20, 20));
		rm.addRoi(new Roi(35, 35, 10, 10));
		rm.save(dir + "RoiSet.zip");
		ImageJFixture.run("SM GUI SplitDetectionsBasedOnROIs", "imagefolder=" + dir);
		String out = dir + "detectionsPerROIs" + File.separator;
		// Output files are numbered from 001 in ROI order.
		assertEquals(java.util.Arrays.asList(ROWS[0], ROWS[1]), lines(out + "detections.001.txt"));
		assertEquals(java.util.Arrays.asList(ROWS[3]), lines(out + "detections.002.txt"));
		assertEquals(java.util.Arrays.asList("Point 1 40.0 40.0 1.0 4.0 1.0"), points(out + "detections.002.mdf"));
		assertEquals("2", lines(out + "NumROIs.txt").get(0));
	}
}
