/*
 * Tests the particle-filter tracker at three levels. SM_Tracker.main runs in full on a synthetic
 * movie with moving spots, followed by the track display command. The SM_Resampler_mth step runs
 * on hand-set weights, and one SM_LikelihoodModel_mth thread scores particles against a Gaussian
 * spot. The full run reads the movie, parameters.txt and a RoiSet.zip of start points, and writes
 * RoiSet.txt and three image stacks beside them; the display then reads them from the same folder.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.io.FileSaver;
import ij.io.OpenDialog;
import ij.io.RoiEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ws.smal.ImageJFixture;
import ws.smal.sos.tools.SM_Particle;

/** The particle-filter tracker SM_Tracker and the display of its tracks. */
public class SM_TrackerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void start() throws Exception { ImageJFixture.start(); }

	@Test public void trackerFollowsMovingSpotsThatAppearAndVanish() throws Exception {
		ImageJFixture.reset();
		String dir = tmp.getRoot().getPath() + File.separator;
		// x, y, first frame, last frame, photons (peak 150), sigma, vx, vy: each moves farther than
		// 3 sigma_D from its start, apart from the others; one stays, one vanishes, one appears
		double[][] spots = { { 12.4, 14.3, 0, 19, 1600, 1.3, 0.7, 0.3 }, { 33.6, 29.7, 0, 9, 1600, 1.3, 0.5, -0.6 },
				{ 24.2, 38.5, 8, 19, 1600, 1.3, -0.5, -0.4 } };
		new FileSaver(ImageJFixture.movie(48, 48, 20, 100, 10, 3, spots)).saveAsTiffStack(dir + "movie.tif");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "RoiSet.zip"));
		for (int m = 0; m < spots.length; m++) {
			zip.putNextEntry(new ZipEntry("spot" + m + ".roi"));
			// Each spot's rounded start becomes a point ROI, stored in spot order, which is the
			// order of the rows in RoiSet.txt.
			zip.write(RoiEncoder.saveAsByteArray(new PointRoi((int) Math.round(spots[m][0]), (int) Math.round(spots[m][1]))));
		}
		zip.close();
		Files.write(new File(dir, "parameters.txt").toPath(), Arrays.asList("dx dt sigma_D sigma_L", "0.1", "50", "1.0", "1.3"));

		SM_Tracker.main(new String[] { dir + "movie.tif", dir + "parameters.txt", dir + "RoiSet.zip", "1000", "20" });

		List<String> lines = Files.readAllLines(new File(dir, "RoiSet.txt").toPath());
		// Rows are grouped by spot, 20 frames each: row 20m + t is spot m in frame t, so 3 x 20 =
		// 60 rows.
		assertEquals(60, lines.size());
		for (int m = 0; m < 3; m++)
			for (int t = 0; t < 20; t++) {
				String[] v = lines.get(20 * m + t).split("\t");
				boolean present = t >= spots[m][2] && t <= spots[m][3];
				// Column 3 is 1 while the spot is present (spot 1 in frames 0..9, for example) and
				// 0 otherwise.
				assertEquals("spot " + m + " frame " + t, present ? "1" : "0", v[3]);
				if (present) {
					// Present positions must follow the linear motion within one pixel; spot 0 in
					// frame 10 is expected at 12.4 + 0.7*10 = 19.4 and 14.3 + 0.3*10 = 17.3.
					assertEquals(spots[m][0] + spots[m][6] * (t - spots[m][2]), Double.parseDouble(v[0]), 1);
					assertEquals(spots[m][1] + spots[m][7] * (t - spots[m][2]), Double.parseDouble(v[1]), 1);
				}
			}
		for (String out : new String[] { "RoiSet.tif", "RoiSet.likelihood.tif", "RoiSet.debug.tif" })
			assertEquals(out, 20, IJ.openImage(dir + out).getStackSize());

		OpenDialog.setDefaultDirectory(dir);
		ImagePlus imp = ImageJFixture.show(IJ.openImage(dir + "movie.tif"));
		ImageJFixture.run("SM GUI DisplayTracks", "");
		// Track lengths match each spot's frames: 20, then 10 for frames 0..9, then 12 for frames
		// 8..19.
		assertEquals(Arrays.asList("20", "10", "12"), Files.readAllLines(new File(dir, "results.track.length.txt").toPath()));
		assertEquals(3, WindowManager.getImage("track intensities").getStackSize());
		// 42 = 20 + 10 + 12 points, plus one line per track.
		assertEquals(42 + 3, imp.getOverlay().size());
	}

	@Test public void trackerStopsWithoutParameters() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		new FileSaver(ImageJFixture.movie(16, 16, 2, 100, 0, 1)).saveAsTiffStack(dir + "movie.tif");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "RoiSet.zip"));
		zip.putNextEntry(new ZipEntry("spot.roi"));
		zip.write(RoiEncoder.saveAsByteArray(new PointRoi(8, 8)));
		zip.close();
		// parameters.txt is never written, so main must stop before producing RoiSet.txt.
		SM_Tracker.main(new String[] { dir + "movie.tif", dir + "parameters.txt", dir + "RoiSet.zip", "1000", "2" });
		assertFalse(new File(dir, "RoiSet.txt").exists());
	}

	@Test public void resamplerDrawsInProportionToTheWeights() {
		SM_Particle[] S = new SM_Particle[4];
		for (int i = 0; i < 4; i++) {
			// Particle i has x = i, so each copy's x shows which original it came from; the other
			// fields get distinct values so that copying them can be checked.
			S[i] = new SM_Particle(i, 10 + i, 7, 50 + i, 0.5f);
			S[i].e = i % 2 == 1;
		}
		// The weights 0, 2, 6 and 0 sum to 8, so drawing 8 particles must give exactly 0, 2, 6 and
		// 0 copies, each a new object with weight 1/8.
		S[0].q = 0; S[1].q = 2; S[2].q = 6; S[3].q = 0;
		SM_Particle[] R = SM_Resampler_mth.resample(S, 8);
		int[] counts = new int[4];
		for (SM_Particle p : R) {
			int i = (int) p.x;
			counts[i]++;
			assertNotSame(S[i], p);
			assertEquals(10 + i, p.y, 0);
			assertEquals(50 + i, p.I, 0);
			assertEquals(0.5f, p.s, 0);
			assertEquals(7, p.c);
			assertEquals(S[i].e, p.e);
			assertEquals(1.0 / 8, p.q, 0);
		}
		assertArrayEquals(new int[] { 0, 2, 6, 0 }, counts);
		assertNotSame(R[0], R[1]);
	}

	@Test public void likelihoodFavoursAnExistingParticleOnTheSpotOnly() throws Exception {
		double[][] image = new double[24][24];
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 24; x++)
				image[y][x] = 100 + 50 * Math.exp(-((x - 16) * (x - 16) + (y - 16) * (y - 16)) / (2 * 1.3 * 1.3));
		SM_Particle on = new SM_Particle(16, 16, 0, true), absent = new SM_Particle(16, 16, 0, false);
		SM_Particle off = new SM_Particle(5, 5, 0, true), near = new SM_Particle(17.5f, 16, 0, true);
		// The absent particle keeps its constructed intensity; the others get 50, the spot's
		// amplitude.
		for (SM_Particle p : new SM_Particle[] { on, off, near }) p.I = 50;
		SM_LikelihoodModel_mth.setParameters(1.3);
		SM_LikelihoodModel_mth.setMeasurements(image, 100);
		Thread thread = new SM_LikelihoodModel_mth(0, 4, new SM_Particle[] { on, absent, off, near });
		thread.start();
		// Started and joined, so the weights are written before the assertions read q.
		thread.join();
		// An absent particle scores exactly 1. The particle on the spot must beat the one 1.5
		// pixels off, and the far one must score below the absent one.
		assertEquals(1, absent.q, 0);
		assertTrue(on.q > near.q);
		assertTrue(off.q < absent.q);
	}
}
