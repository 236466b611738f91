/*
 * Runs the simple tracker and clusterer end to end through ImageJ commands, their main methods and
 * their batch entry points. Each test writes parameters.txt and a detection table into a fresh
 * temporary folder, then reads back the tracks, clusters, MDF and length files the run wrote.
 * parameters fills the numeric parameter file, detections turns {frame, x, y, I} rows into tab
 * lines, scene lays out a hand-made set of moving spots, and members condenses an output table to
 * "frame:index" pairs for comparison. ImageJFixture is started once for the class and reset before
 * every test.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ws.smal.ImageJFixture;
import ws.smal.veni.sos2.SM_Clustering_Simple;

/** Nearest-neighbour tracking and clustering of detections, and the track display. */
public class SimpleTrackingClusteringTest {
	/**
	 * JUnit gives each test a new empty folder, so a tracks.simple.txt or clusters file left by
	 * one test never exists at the start of another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void start() throws Exception { ImageJFixture.start(); }

	@Before public void reset() { ImageJFixture.reset(); }

	/** parameters.txt: sigma_D 1 (link radius 3), scale 2 (gap radius 6), I >= 10, 12 frames, deltaT 2, then gapT. */
	static void parameters(File dir, int deltaT, int gapT) throws Exception { parameters(dir, deltaT, gapT, 10, 12); }

	/**
	 * deltaT goes to entry 14, gapT to 15, iMin to 4 and frames to 8 of the 18 values; every other
	 * entry is the same in all tests. Each value is written in Double's string form, one per line,
	 * after a comment line, so 2 becomes "2.0".
	 */
	static void parameters(File dir, int deltaT, int gapT, double iMin, int frames) throws Exception {
		double[] p = { 0.1, 0.05, 1, 2, iMin, 1e5, 0.5, 3, frames, 7, 0, 1.8, 0, 0, deltaT, gapT, 10, 0.1 };
		StringBuilder s = new StringBuilder("// parameters\n");
		for (double v : p) s.append(v).append('\n');
		write(dir, "parameters.txt", s.toString());
	}

	/** Detection lines (10 columns) of {frame, x, y, I}, in the given order. */
	static String detections(double[]... d) {
		StringBuilder s = new StringBuilder();
		// Columns are x, y, frame (cut to an int), I, then six constant values; for {0, 2, 5, 100}
		// the line starts "2.0\t5.0\t0\t100.0".
		for (double[] r : d) s.append(r[1] + "\t" + r[2] + "\t" + (int) r[0] + "\t" + r[3] + "\t1.2\t0.01\t0.1\t0.1\t5\t0.05\n");
		return s.toString();
	}

	/**
	 * A1 frames 0-3 moving right (2..8, 5), A2 frames 5-8 moving right (1..7, 5): head 7 px from A1's tail
	 * but centre 1 px from A1's; B frames 0-5 near (20, 20); C only 2 frames; D too dim.
	 */
	static String scene() {
		List<double[]> d = new ArrayList<double[]>();
		// Over t 0-10, A1 has x 2, 4, 6, 8 in frames 0-3 and A2 has x 1, 3, 5, 7 in frames 5-8, so
		// frame 4 is empty. Steps of 2 px stay under the link radius of 3, and the centres are x 5
		// and x 4.
		for (int t = 0; t < 11; t++) {
			if (t < 4) d.add(new double[] { t, 2 + 2 * t, 5, 100 });
			if (t >= 5 && t < 9) d.add(new double[] { t, 1 + 2 * (t - 5), 5, 100 });
			if (t < 6) d.add(new double[] { t, 20 + 0.1 * t, 20, 100 });
			if (t >= 9) d.add(new double[] { t, 25, 5, 100 });
			if (t < 6) d.add(new double[] { t, 25, 25, 5 });
		}
		return detections(d.toArray(new double[0][]));
	}

	static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes());
	}

	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	/** "frame:index" per line of a tracks/clusters .filtered.txt file. */
	static String members(File dir, String name) throws Exception {
		StringBuilder s = new StringBuilder();
		for (String line : Files.readAllLines(new File(dir, name).toPath())) {
			String[] c = line.split("\t");
			// Column 0 is the frame, parsed as a double and cut to an int; column 3 is kept as
			// written. An empty file gives an empty string.
			s.append((int) Double.parseDouble(c[0])).append(':').append(c[3]).append(' ');
		}
		return s.toString().trim();
	}

	static ImagePlus openMovie(File dir, String name) {
		// Saves the fixture's movie into dir and shows the reopened file, so the commands find an
		// open image whose folder holds the inputs.
		IJ.saveAsTiff(ImageJFixture.movie(32, 32, 12, 100, 0, 1), new File(dir, name).getPath());
		return ImageJFixture.show(IJ.openImage(new File(dir, name).getPath()));
	}

	/**
	 * Expected clustering of scene(): cluster 0 holds A1 and A2, frames 0-3 and 5-8; cluster 1
	 * holds B, frames 0-5; C and D appear nowhere.
	 */
	static final String A_AND_B = "0:0 1:0 2:0 3:0 5:0 6:0 7:0 8:0 0:1 1:1 2:1 3:1 4:1 5:1";

	@Test public void clusteringCommandByMacroClustersTheNamedDetectionsFile() throws Exception {
		File dir = tmp.getRoot();
		parameters(dir, 2, 1);
		write(dir, "detections.txt", scene());
		write(dir, "detections.filtered.txt", detections(new double[] { 0, 20, 20, 100 }, new double[] { 1, 20, 20.5, 100 }, new double[] { 2, 20, 21, 100 }));
		openMovie(dir, "movie.tif");
		// With gapT 1, A2 starts two frames after A1 ends and its centre is 1 px from A1's, so
		// both fall into one cluster.
		ImageJFixture.run("SM GUI Clustering Simple", "detections_name=detections.txt");
		assertEquals(A_AND_B, members(dir, "clusters.simple.filtered.txt"));
		assertEquals(24, Files.readAllLines(new File(dir, "clusters.simple.txt").toPath()).size());
		// B's first point at (20, 20) in frame 0 is written as track 2, with frames counted from
		// 1.
		assertTrue(read(dir, "clusters.simple.mdf").contains("Track 2 00ff00\nPoint 1 20.00 20.00 1.0 1 1.0\n"));
		// The joined A cluster spans frames 0-8, 9 frames, although frame 4 is empty; B spans 6.
		assertEquals("9\n6\n", read(dir, "results.cluster.length.txt"));
		assertEquals(42, IJ.openImage(new File(dir, "clusters.simple.txt.existenceimage.tif").getPath()).getWidth());
		// Clustering writes no tracking output of its own.
		assertFalse(new File(dir, "tracks.simple.txt").exists());

		// A second run on another file replaces clusters.simple.filtered.txt; its three points 0.5
		// px apart form one cluster.
		ImageJFixture.run("SM GUI Clustering Simple", "detections_name=detections.filtered.txt");
		assertEquals("0:0 1:0 2:0", members(dir, "clusters.simple.filtered.txt"));
	}

	@Test public void clusteringCommandReportsAnUnreadableDetectionsFile() throws Exception {
		File dir = tmp.getRoot();
		parameters(dir, 2, 1);
		// The header line is not numeric, so reading fails and the exception surfaces in a dialog
		// instead of escaping to the test.
		write(dir, "detections.txt", "x\ty\tframe\n" + scene());
		openMovie(dir, "movie.tif");
		ImageJFixture.run("SM GUI Clustering Simple", "detections_name=detections.txt");
		String shown = ImageJFixture.dialogs().toString();
		assertTrue(shown, shown.contains("Clustering of detections.txt failed: java.lang.NumberFormatException"));
	}

	@Test public void commandsWithoutImageOnlyReportIt() {
		ImageJFixture.run("SM GUI Clustering Simple", "detections_name=detections.txt");
		ImageJFixture.run("SM GUI DisplayTracks", "");
		String shown = ImageJFixture.dialogs().toString();
		// With no image open, each of the two commands shows the message once; splitting with
		// limit -1 counts each occurrence, including one at the very end.
		assertEquals(shown, 2, shown.split("Input image required!", -1).length - 1);
	}

	@Test public void displayTracksShowsRoiSetTracksOverTheImage() throws Exception {
		File dir = tmp.getRoot();
		StringBuilder roiset = new StringBuilder();
		// For track 0, only frames 2-6 carry a 1 in the fourth column, with x 12 to 16 and I 150;
		// the other frames hold zeros, which gives the length of 5.
		for (int t = 0; t < 12; t++) roiset.append(t >= 2 && t <= 6 ? (10 + t) + "\t10\t0\t1\t150\t1.2\t0.5\n" : "10\t10\t0\t0\t0\t0\t0.5\n");
		for (int t = 0; t < 12; t++) roiset.append("20\t" + (5 + t) + "\t1\t1\t" + (200 + 10 * t) + "\t1.3\t0.5\n");
		write(dir, "RoiSet.txt", roiset.toString());
		ImagePlus imp = openMovie(dir, "cells.tif");
		// Sets the directory the command's file dialog starts in, so RoiSet.txt is taken from dir.
		OpenDialog.setDefaultDirectory(dir.getPath());
		ImageJFixture.run("SM GUI DisplayTracks", "");
		String mdf = read(dir, "RoiSet.txt.mdf");
		// These lines end in \r\n, unlike the cluster MDF; track 1 starts at x 12 in frame 3, the
		// 1-based number of frame 2.
		assertTrue(mdf, mdf.contains("Track 1 00ff00\r\nPoint 1 12.0 10.0 1.0 3 1.0\r\n"));
		assertTrue(mdf, mdf.contains("Track 2 00ff00\r\nPoint 1 20.0 5.0 1.0 1 1.0\r\n"));
		assertEquals("5\n12\n", read(dir, "results.track.length.txt"));
		assertEquals("150.000\t0.000\t5\n255.000\t34.521\t12\n", read(dir, "results.track.intensity.txt"));
		assertTrue(new File(dir, "RoiSet.txt.existenceimage.tif").exists());
		// 17 = 5 + 12 track points, plus two more overlay items.
		assertEquals(17 + 2, imp.getOverlay().size());
	}

	@Test public void trackerMainTracksTheDetectionsBesideTheImage() throws Exception {
		File dir = tmp.getRoot();
		parameters(dir, 2, 1);
		write(dir, "detections.txt", scene());
		// movie.tif is never created in this test, and the outputs land in its folder. Tracking
		// alone keeps A1 (track 0) and A2 (track 2) apart: A2's head at x 1 is 7 px from A1's tail
		// at x 8, past the gap radius of 6.
		SM_Tracker_Simple.main(new String[] { new File(dir, "movie.tif").getPath(), new File(dir, "parameters.txt").getPath(), "RoiSet.zip", "3", "12" });
		assertEquals("0:0 1:0 2:0 3:0 0:1 1:1 2:1 3:1 4:1 5:1 5:2 6:2 7:2 8:2", members(dir, "tracks.simple.filtered.txt"));
		// A2 is track 3 in 1-based MDF numbering, and its first point (1, 5) is in 1-based frame
		// 6.
		assertTrue(read(dir, "tracks.simple.mdf").contains("Track 3 00ff00\nPoint 1 1.00 5.00 1.0 6 1.0\n"));
		assertEquals("4\n6\n4\n", read(dir, "results.track.length.txt"));
	}

	@Test public void sos2TrackerAndClusteringMainsWorkBesideTheImage() throws Exception {
		File dir = tmp.getRoot();
		parameters(dir, 2, 1);
		write(dir, "detections.txt", scene());
		String[] args = { new File(dir, "movie.tif").getPath(), new File(dir, "parameters.txt").getPath(), "RoiSet.zip", "3", "12" };
		// The sos2 tracker and clusterer take the same arguments and must match the results of the
		// classes above on scene().
		ws.smal.veni.sos2.SM_Tracker_Simple.main(args);
		assertEquals("0:0 1:0 2:0 3:0 0:1 1:1 2:1 3:1 4:1 5:1 5:2 6:2 7:2 8:2", members(dir, "tracks.simple.filtered.txt"));
		assertEquals("4\n6\n4\n", read(dir, "results.track.length.txt"));
		SM_Clustering_Simple.main(args);
		assertEquals(A_AND_B, members(dir, "clusters.simple.filtered.txt"));
		assertEquals("9\n6\n", read(dir, "results.cluster.length.txt"));
	}

	/**
	 * folder/folder.tif: spot A moving right from (8, 10) by 1 px a frame over 6 frames, spot B still at
	 * (24, 24) in frames 0-3; parameters as above with I >= 50, frames 0 (the whole stack).
	 */
	static File batchFolder(File root, String name) throws Exception {
		File dir = new File(root, name);
		dir.mkdirs();
		double[][] spots = new double[7][];
		for (int t = 0; t < 6; t++) spots[t] = new double[] { 8 + t, 10, t, t, 3000, 1.3 };
		spots[6] = new double[] { 24, 24, 0, 3, 3000, 1.3 };
		ImagePlus movie = ImageJFixture.movie(32, 32, 6, 100, 0, 1, spots);
		movie.resetDisplayRange();
		IJ.saveAsTiff(movie, new File(dir, name + ".tif").getPath());
		parameters(dir, 2, 1, 50, 0);
		return dir;
	}

	/** Tracks and clusters: B (frames 0-3) then A (frames 0-5, x 8 to 13). */
	static void assertChained(File dir) throws Exception {
		// B comes first in both outputs; A has no frame gap, so clustering joins nothing and
		// equals tracking.
		String bThenA = "0:0 1:0 2:0 3:0 0:1 1:1 2:1 3:1 4:1 5:1";
		assertEquals(bThenA, members(dir, "tracks.simple.filtered.txt"));
		// A's frame-5 point, recovered by detection at (13, 10), belongs to track 1.
		assertTrue(read(dir, "tracks.simple.filtered.txt").contains("5.00\t13.00\t10.00\t1\t1.00\t"));
		assertEquals("4\n6\n", read(dir, "results.track.length.txt"));
		assertEquals(bThenA, members(dir, "clusters.simple.filtered.txt"));
		assertEquals("4\n6\n", read(dir, "results.cluster.length.txt"));
	}

	@Test public void batchRunsDetectionTrackingAndClusteringPerFolder() throws Exception {
		// Runs once without and once with multithreading, each in its own folder.
		for (String mth : new String[] { "false", "true" }) {
			File dir = batchFolder(tmp.getRoot(), "cell" + mth);
			ImageJFixture.run("SM GUI GaussFit batch", "imagefolder=[" + dir + "] detections_name=detections.txt dodetection=true dotracking=true doclustering=true uselut=true usemultithreading=" + mth);
			// 6 detections of A plus 4 of B.
			assertEquals(10, Files.readAllLines(new File(dir, "detections.txt").toPath()).size());
			assertChained(dir);
		}
	}

	@Test public void sos2BatchesTrackAndClusterThroughTheSos2Classes() throws Exception {
		File dir = batchFolder(tmp.getRoot(), "cell");
		ImageJFixture.run("Batch GaussFit", "imagefolder=[" + dir + "] dodetection=true dotracking=true doclustering=true");
		assertChained(dir);
		// SOS2_ISBI2013: its tracking switch has no dialog; set it as its code does
		File seq = tmp.newFolder("seq");
		ImagePlus movie = IJ.openImage(new File(dir, "cell.tif").getPath());
		// ImageJ stacks count from 1, so processors 1-6 become img00001-img00006, one single-frame
		// file each.
		for (int t = 1; t <= 6; t++) IJ.saveAsTiff(new ImagePlus("f", movie.getStack().getProcessor(t)), new File(seq, "img0000" + t + ".tif").getPath());
		Files.copy(new File(dir, "parameters.txt").toPath(), new File(seq, "parameters.txt").toPath());
		java.lang.reflect.Field doTracking = ws.smal.veni.sos2.SOS2_ISBI2013.class.getDeclaredField("doTracking");
		doTracking.setAccessible(true);
		doTracking.set(null, true);
		ImageJFixture.choose(seq);
		ImageJFixture.run("SOS2 ISBI2013", "");
		// The field is static, so it is put back to false for the tests that follow.
		doTracking.set(null, false);
		assertEquals("0:0 1:0 2:0 3:0 0:1 1:1 2:1 3:1 4:1 5:1", members(seq, "tracks.simple.filtered.txt"));
	}

	/** Batch tracking of detections in dir; returns the frame:track members. */
	static String track(File dir, int deltaT, int gapT, String detections) throws Exception {
		parameters(dir, deltaT, gapT);
		write(dir, "detections.txt", detections);
		// dir must end with a separator, because the path is passed as a folder prefix.
		SM_Tracker_Simple.runFromImageJasBatch(dir.getPath() + File.separator, "", "detections.txt");
		return members(dir, "tracks.simple.filtered.txt");
	}

	@Test public void linkingRadiusMinimumLengthAndGapClosing() throws Exception {
		File dir = tmp.getRoot();
		// a step of exactly the radius (3 sigma_D) does not link; a shorter one does
		assertEquals("", track(dir, 2, 1, detections(new double[] { 0, 2, 5, 100 }, new double[] { 1, 5, 5, 100 }, new double[] { 2, 8, 5, 100 })));
		// Steps of 2.9 px stay under the radius and link all three points.
		String three = detections(new double[] { 0, 2, 5, 100 }, new double[] { 1, 4.9, 5, 100 }, new double[] { 2, 7.8, 5, 100 });
		assertEquals("0:0 1:0 2:0", track(dir, 2, 1, three));
		// a track needs more than deltaT points
		assertEquals("", track(dir, 3, 1, three));
		// a track starting within gapT + 1 frames of another's end, its head near that tail, joins it
		String broken = detections(new double[] { 0, 2, 5, 100 }, new double[] { 1, 3, 5, 100 }, new double[] { 2, 4, 5, 100 },
				new double[] { 4, 6, 5, 100 }, new double[] { 5, 7, 5, 100 }, new double[] { 6, 8, 5, 100 });
		// In broken, frames 0-2 have x 2 to 4, frame 3 is empty, and frames 4-6 have x 6 to 8, so
		// the head at x 6 is 2 px from the tail at x 4. With gapT 1 the jump from frame 2 to frame
		// 4 is allowed and both halves become track 0; with gapT 0 they stay tracks 0 and 1.
		assertEquals("0:0 1:0 2:0 4:0 5:0 6:0", track(dir, 2, 1, broken));
		assertEquals("0:0 1:0 2:0 4:1 5:1 6:1", track(dir, 2, 0, broken));
	}

	@Test public void trackerSkipsTooBrightDetectionsAndStopsWithoutDetectionsFile() throws Exception {
		File dir = tmp.getRoot();
		// I_max is 1e5: a too bright middle point leaves no track of three
		assertEquals("", track(dir, 2, 1, detections(new double[] { 0, 2, 5, 100 }, new double[] { 1, 3, 5, 2e5 }, new double[] { 2, 4, 5, 100 })));
		new File(dir, "detections.txt").delete();
		new File(dir, "tracks.simple.txt").delete();
		// tracks.simple.txt was deleted first, so a leftover file cannot satisfy the check; the
		// run stops at the read and shows a dialog.
		SM_Tracker_Simple.runFromImageJasBatch(dir.getPath() + File.separator, "", "detections.txt");
		assertTrue(ImageJFixture.dialogs().toString().contains("Unable to read detections from "));
		assertFalse(new File(dir, "tracks.simple.txt").exists());
	}

	@Test public void clustersMergeTracksByCentreWithinTheGap() throws Exception {
		File dir = tmp.getRoot();
		parameters(dir, 2, 0);
		write(dir, "detections.txt", scene());
		SM_Clustering_Simple.runFromImageJasBatch(dir.getPath() + File.separator, "", "detections.txt");
		// With gapT 0, A2 starts two frames after A1 ends and is not joined despite the 1 px
		// centre distance, so the clusters equal the tracks.
		assertEquals("0:0 1:0 2:0 3:0 0:1 1:1 2:1 3:1 4:1 5:1 5:2 6:2 7:2 8:2", members(dir, "clusters.simple.filtered.txt"));
	}

	/** One cluster moving right and up: x and y anti-correlated, mean product -0.3125. */
	@Test public void groupedClusterStatisticsKeepTheSignOfSdXY() throws Exception {
		File dir = tmp.getRoot();
		parameters(dir, 2, 0);
		write(dir, "detections.txt", detections(new double[] { 0, 2, 8, 100 }, new double[] { 1, 2.5, 7.5, 100 }, new double[] { 2, 3, 7, 100 }, new double[] { 3, 3.5, 6.5, 100 }));
		SM_Clustering_Simple.runFromImageJasBatch(dir.getPath() + File.separator, "", "detections.txt");
		// The centre is (2.75, 7.25). The x offsets -0.75, -0.25, 0.25, 0.75 meet y offsets of
		// opposite sign, so the products sum to -1.25 with mean -0.3125, and the column holds the
		// signed root -0.559.
		assertEquals("-0.559", Files.readAllLines(new File(dir, "detections.grouped.txt").toPath()).get(1).split("\t")[6]);
	}

	@Test public void clustersWeighJoinedTracksByPointsDropTooBrightSpotsAndReportAMissingFile() throws Exception {
		File dir = tmp.getRoot();
		// tracks of 4 frames at x 4, 8, 10, 13.6: the first three join, centred at 7.33, over 6 px from
		// the last; a track brighter than I_max (1e5) is left out
		List<double[]> d = new ArrayList<double[]>();
		for (int t = 0; t < 19; t++) {
			// This gives four tracks in frames 0-3, 5-8, 10-13 and 15-18, at x 4, 8, 10 and 13.6,
			// each starting two frames after the previous one ends, within gapT 1.
			if (t % 5 < 4) d.add(new double[] { t, new double[] { 4, 8, 10, 13.6 }[t / 5], 5, 100 });
			if (t < 4) d.add(new double[] { t, 25, 25, 2e5 });
		}
		parameters(dir, 2, 1, 10, 19);
		write(dir, "detections.txt", detections(d.toArray(new double[0][])));
		SM_Clustering_Simple.runFromImageJasBatch(dir.getPath() + File.separator, "", "detections.txt");
		// 4 and 8 join at centre 6 over 8 points. Weighing that against 4 points at 10 gives 7.33,
		// which is 6.27 px from 13.6, so the last track stays apart. An unweighted mean of 6 and
		// 10 would be 8, only 5.6 px away.
		assertEquals("0:0 1:0 2:0 3:0 5:0 6:0 7:0 8:0 10:0 11:0 12:0 13:0 15:1 16:1 17:1 18:1", members(dir, "clusters.simple.filtered.txt"));
		new File(dir, "detections.txt").delete();
		new File(dir, "clusters.simple.txt").delete();
		// Second run without the input: no clusters.simple.txt is written, and a dialog names the
		// file.
		SM_Clustering_Simple.runFromImageJasBatch(dir.getPath() + File.separator, "", "detections.txt");
		assertFalse(new File(dir, "clusters.simple.txt").exists());
		assertTrue(ImageJFixture.dialogs().toString(), ImageJFixture.dialogs().toString().contains("detections.txt"));
	}
}
