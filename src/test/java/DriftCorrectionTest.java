import static org.junit.Assert.*;

import ij.ImagePlus;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ws.smal.ImageJFixture;

/**
 * Drift correction from fiducials in detections.mask-control.txt, each class from main,
 * runFromImageJasBatch and runFromImageJ, on detections shifted by a known drift.
 */
public class DriftCorrectionTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void start() throws Exception { ImageJFixture.start(); }

	@Before public void reset() { ImageJFixture.reset(); }

	private static final double[] DX = { 0, 0.4, 1.1, 1.5, 2.3 }, DY = { 0, -0.3, -0.2, -0.9, -1.2 };
	// x, y, frames where present: three fiducials seen throughout, one missing in frame 2, one
	// seen in frame 3 only
	private static final int[][] FIDUCIALS = { { 10, 10, 0, 1, 2, 3, 4 }, { 50, 12, 0, 1, 2, 3, 4 }, { 20, 50, 0, 1, 2, 3, 4 }, { 40, 40, 0, 1, 3, 4 }, { 5, 58, 3 } };
	private static final int[][] MOLECULES = { { 30, 30, 0, 1, 2, 3, 4 }, { 12, 40, 1, 3 } };

	private String dir;

	/** parameters.txt (sigma_D 1, deltaT 2, frames 0: all 5) and both detection files, shifted by the drift. */
	@Before public void folder() throws Exception {
		dir = tmp.getRoot().getPath() + File.separator;
		FileWriter w = new FileWriter(dir + "parameters.txt");
		w.write("// parameters\n0.1\n50\n1\n1\n0\n100000\n0\n10\n0\n7\n1\n1\n0\n0\n2\n0\n1\n0.02\n");
		w.close();
		write("detections.mask-control.txt", FIDUCIALS);
		write("detections.txt", MOLECULES);
	}

	private void write(String name, int[][] spots) throws Exception {
		FileWriter w = new FileWriter(dir + name);
		for (int t = 0; t < 5; t++)
			for (int[] s : spots)
				for (int k = 2; k < s.length; k++)
					if (s[k] == t) w.write(String.format("%.2f\t%.2f\t%d\t500\t1.3\t0.1\t0.01\t0.01\t5\t0.05\n", s[0] + DX[t], s[1] + DY[t], t));
		w.close();
	}

	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(dir + name).toPath());
	}

	/** Per frame, the first two columns undo the drift. */
	private void assertDrift(String name, int header) throws Exception {
		List<String> lines = read(name);
		assertEquals(5 + header, lines.size());
		for (int t = 0; t < 5; t++) {
			String[] v = lines.get(t + header).split("\t");
			assertEquals(-DX[t], Double.parseDouble(v[0]), 1e-4);
			assertEquals(-DY[t], Double.parseDouble(v[1]), 1e-4);
		}
	}

	/** Every molecule is back at its unshifted place; the file is removed for the next start. */
	private void assertCorrected(String name) throws Exception {
		List<String> lines = read(name);
		assertEquals(7, lines.size());
		for (String line : lines) {
			String[] v = line.split("\t");
			double x = Double.parseDouble(v[0]), y = Double.parseDouble(v[1]);
			assertTrue(line, Math.abs(x - 30) + Math.abs(y - 30) < 0.02 || Math.abs(x - 12) + Math.abs(y - 40) < 0.02);
		}
		assertTrue(new File(dir + name + ".mdf").exists());
		new File(dir + name).delete();
	}

	private ImagePlus image() {
		return ImageJFixture.show(ImageJFixture.movie(64, 64, 5, 100, 0, 1));
	}

	@Test public void trackerDriftFromEachStart() throws Exception {
		SM_Tracker_Drift.main(new String[] { dir + "movie.tif", dir + "parameters.txt", "none", "0", "5" });
		assertDrift("driftdisplacements.mask-control.txt", 0);
		assertCorrected("detections.driftcorrected.txt");
		// only the three fiducials seen in every frame make tracks
		List<String> mdf = read("tracks.mask-control.mdf");
		assertEquals(3, mdf.stream().filter(l -> l.startsWith("Track ")).count());
		assertTrue(mdf.contains("Point 5 12.30 8.80 1.0 5 1.0"));
		assertEquals(15, read("tracks.mask-control.txt").size());

		SM_Tracker_Drift.runFromImageJasBatch(dir, "");
		assertCorrected("detections.driftcorrected.txt");

		ImagePlus imp = image();
		SM_Tracker_Drift.runFromImageJ(dir, "");
		assertCorrected("detections.driftcorrected.txt");
		assertEquals(18, imp.getOverlay().size()); // MTrackJ: 15 points and 3 track lines
		assertTrue(ImageJFixture.log().contains("found 3 tracks"));
	}

	/** A detection after the last fiducial frame takes the drift of that frame. */
	@Test public void laterFramesTakeTheLastDrift() throws Exception {
		FileWriter w = new FileWriter(dir + "detections.txt", true);
		w.write(String.format("%.2f\t%.2f\t5\t500\t1.3\t0.1\t0.01\t0.01\t5\t0.05\n", 30 + DX[4], 30 + DY[4]));
		w.close();
		String[] args = { dir + "movie.tif", dir + "parameters.txt", "none", "0", "5" };
		SM_Tracker_Drift.main(args);
		assertTrue(read("detections.driftcorrected.txt").get(7).startsWith("30.00\t30.00\t5.00"));
		SM_Tracker_Drift_Universal.main(args);
		assertTrue(read("detections.drift-corrected.txt").get(7).startsWith("30.00\t30.00\t5.00"));
	}

	/** No fiducial seen in every frame, or no fiducial file: an error and no corrected detections. */
	@Test public void noDriftWithoutFiducials() throws Exception {
		write("detections.mask-control.txt", new int[][] { FIDUCIALS[3], FIDUCIALS[4] });
		String[] args = { dir + "movie.tif", dir + "parameters.txt", "none", "0", "5" };
		SM_Tracker_Drift.main(args);
		new File(dir + "detections.mask-control.txt").delete();
		SM_Tracker_Drift_Universal.main(args);
		String shown = ImageJFixture.dialogs().toString();
		assertTrue(shown, shown.contains("No track spans all 5 frames") && shown.contains("Unable to read"));
		assertFalse(new File(dir + "detections.driftcorrected.txt").exists());
		assertFalse(new File(dir + "detections.drift-corrected.txt").exists());
	}

	@Test public void universalDriftFromEachStart() throws Exception {
		SM_Tracker_Drift_Universal.main(new String[] { dir + "movie.tif", dir + "parameters.txt", "none", "0", "5" });
		assertDrift("drift.mask-control.txt", 1);
		assertTrue(read("drift.mask-control.txt").get(3).endsWith("\t-0.69999949\t-0.09999975"));
		assertCorrected("detections.drift-corrected.txt");
		assertTrue(read("drift.mask-control.mdf").contains("Point 5 2.30 -1.20 1.0 5 1.0"));

		SM_Tracker_Drift_Universal.runFromImageJasBatch(dir, "");
		assertCorrected("detections.drift-corrected.txt");

		ImagePlus imp = image();
		SM_Tracker_Drift_Universal.runFromImageJ(dir, "");
		assertCorrected("detections.drift-corrected.txt");
		// drawn around the image centre, and shown by MTrackJ: 5 points and the track line
		assertTrue(read("drift.mask-control.mdf").contains("Point 5 34.30 30.80 1.0 5 1.0"));
		assertEquals(6, imp.getOverlay().size());
	}
}
