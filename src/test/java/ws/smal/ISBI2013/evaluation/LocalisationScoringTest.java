/*
 * Scores detection results against ground truth in nanometres through the localisation evaluation
 * classes. CSV files built from GT and RES feed CSV2MDF and the command-line scorers, whose
 * printed lines are captured from System.out. set() feeds the same points straight to
 * CompareLocalization and CompareLocalization_old. Each printed line and results array is checked
 * against the hand-counted values in the class comment.
 */
package ws.smal.ISBI2013.evaluation;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Localisation scoring, hand-counted case (tolerance 100 nm). Frame 1: ground truth A(1000,1000), B(1150,1000),
 * C(5000,5000); results p(1090,1000) (90 from A, 60 from B), q(1010,1000) (10 from A), c(5200,5000) (200 from C).
 * Frame 2: D(3000,3000); d(3000,3050), e(8000,8000). Closest first, one to one: A-q, B-p, D-d; C-c is past the
 * tolerance. TP 3, FP 2, FN 1: precision 0.6, recall 0.75, Jaccard 100*3/(4+5-3) = 50, F 2/3, RMSE sqrt(6200/3).
 */
public class LocalisationScoringTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rows are {frame, x, y} in nanometres.
	 */
	private static final double[][] GT = { { 1, 1000, 1000 }, { 1, 1150, 1000 }, { 1, 5000, 5000 }, { 2, 3000, 3000 } };
	private static final double[][] RES = { { 1, 1090, 1000 }, { 1, 1010, 1000 }, { 1, 5200, 5000 }, { 2, 3000, 3050 }, { 2, 8000, 8000 } };
	/**
	 * The squared distances of the three matched pairs sum to 10² + 60² + 50² = 6200.
	 */
	private static final double RMSE = Math.sqrt(6200 / 3.0);

	private String csv(String name, String header, double[][] rows) throws Exception {
		StringBuilder sb = new StringBuilder(header + "\n");
		// Lines read "id, frame, x, y" with ids from 1; only the header row differs between truth
		// and result files.
		for (int i = 0; i < rows.length; i++) sb.append((i + 1) + ", " + (int) rows[i][0] + ", " + rows[i][1] + ", " + rows[i][2] + "\n");
		File f = tmp.newFile(name);
		Files.write(f.toPath(), sb.toString().getBytes());
		return f.getPath();
	}

	private static SetFluorophores set(double[][] rows) {
		SetFluorophores s = new SetFluorophores();
		for (double[] r : rows) s.add(new Fluorophore(r[1], r[2], 0, new int[] { (int) r[0] }, new double[] { 0 }, 0));
		return s;
	}

	private static String stdout(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		// System.out is restored in finally, even if the program throws.
		try { r.run(); } finally { System.setOut(out); }
		return bytes.toString();
	}

	@Test public void csv2mdfWritesOnePointTrackPerLocalisationInPixels() throws Exception {
		String gt = csv("gt.csv", "id,frame,xnano,ynano", GT);
		CSV2MDF.main(new String[] { gt, "100" });
		String mdf = new String(Files.readAllBytes(new File(gt + ".mdf").toPath()));
		assertTrue(mdf.startsWith("MTrackJ 1.5.0 Data File\n"));
		// At 100 nm a pixel, B at (1150, 1000) becomes 1150/100 - 0.5 = 11.0 and 1000/100 - 0.5 =
		// 9.5, and frame 1 is kept as is.
		assertTrue(mdf.contains("Track 2 00ff00 true\nPoint 1 11.0 9.5 1.0 1 1.0\n"));
		assertTrue(mdf.contains("Track 4 00ff00 true\nPoint 1 29.5 29.5 1.0 2 1.0\nEnd of MTrackJ Data File\n"));
	}

	@Test public void csv2mdfWritesNoFileForAMissingInput() throws Exception {
		String missing = tmp.getRoot() + "/missing.csv";
		CSV2MDF.main(new String[] { missing, "100" });
		assertFalse(new File(missing + ".mdf").exists());
	}

	@Test public void copyOfPerformanceMeasuresOldPrintsTheScores() throws Exception {
		final String gt = csv("gt.csv", "id,frame,xnano,ynano", GT), res = csv("res.csv", "SOS,frame,xnano,ynano", RES);
		String out = stdout(new Runnable() { public void run() { CopyOfPerformanceMeasures_old.main(new String[] { gt, res, "100" }); } });
		// The fields are tolerance 100, 5 results, TP 3, Jaccard 50, F, precision, recall, and
		// RMSE sqrt(6200/3) = 45.4606.
		assertTrue(out, out.contains("\n100.0\t5\t3\t\t50.0\t\t0.6667\t0.6\t0.75\t\t45.4606\n"));
	}

	@Test public void detectorPerformanceMeasuresPrintsTheScores() throws Exception {
		final String gt = csv("gt.csv", "id,frame,xnano,ynano", GT), res = csv("res.csv", "SOS,frame,xnano,ynano", RES);
		String out = stdout(new Runnable() { public void run() { ws.smal.ISBI2013.detector.PerformanceMeasures.main(new String[] { gt, res }); } });
		// This scorer takes no tolerance argument yet prints the same line as for 100 nm, after
		// naming each file it reads and the last truth frame.
		assertEquals("... reading " + gt + "\n... last frame number is 2\n... reading " + res + "\n\n100.0\t5\t3\t\t50.0\t\t0.6667\t0.6\t0.75\t\t45.4606\n", out);
	}

	/** A detection in frame 3, after the last truth frame: one more false positive, TP 3, FP 3, FN 1. */
	@Test public void detectionAfterTheLastTruthFrameIsAFalsePositive() throws Exception {
		double[][] late = java.util.Arrays.copyOf(RES, RES.length + 1);
		late[RES.length] = new double[] { 3, 1000, 1000 };
		final String gt = csv("gt.csv", "id,frame,xnano,ynano", GT), res = csv("res.csv", "SOS,frame,xnano,ynano", late);
		String out = stdout(new Runnable() { public void run() {
			CopyOfPerformanceMeasures_old.main(new String[] { gt, res, "100" });
			ws.smal.ISBI2013.detector.PerformanceMeasures.main(new String[] { gt, res });
		} });
		// Jaccard becomes 100*3/(4+6-3) = 42.8571, precision 0.5 and F 2*0.5*0.75/1.25 = 0.6; both
		// programs must print this line, hence the count of 2.
		String score = "\n100.0\t6\t3\t\t42.8571\t\t0.6\t0.5\t0.75\t\t45.4606\n";
		assertEquals(out, 2, out.split(score, -1).length - 1);
	}

	@Test public void performanceMeasuresScoresResultsCsvAgainstGroundTruthCsv() throws Exception {
		double[] r = new PerformanceMeasures(csv("gt.csv", "id,frame,xnano,ynano", GT), csv("res.csv", "SOS,frame,xnano,ynano", RES), 100).getResults();
		assertArrayEquals(new double[] { 100, 3, 50, 2 / 3.0, 0.6, 0.75, RMSE }, java.util.Arrays.copyOf(r, 7), 1e-9);
		// Entry 12 is the number of results, 5.
		assertEquals(5, r[12], 0);
	}

	@Test public void compareLocalizationPairsClosestFirstOneToOne() {
		CompareLocalization cl = new CompareLocalization(set(GT), set(RES), 100);
		// Before run, only the seven score slots exist; run extends the array to twelve.
		assertEquals(7, cl.getResults().length);
		cl.run();
		// The matched x offsets are 10, -60 and 0 and the y offsets 0, 0 and 50, so each averages
		// to a magnitude of 50/3.
		assertArrayEquals(new double[] { 100, 3, 50, 2 / 3.0, 0.6, 0.75, RMSE, 0, 50 / 3.0, -50 / 3.0, 0, 0 }, cl.getResults(), 1e-9);
		Vector<FluorophorePair>[] pairs = cl.getPairs();
		// Pairs are indexed by frame. In frame 1, A-q at 10 nm is taken first and B-p at 60 nm
		// second, although p is also within 100 nm of A.
		assertEquals(2, pairs[1].size());
		assertEquals(1000, pairs[1].get(0).ref.x, 0);
		assertEquals(1010, pairs[1].get(0).test.x, 0);
		assertEquals(1150, pairs[1].get(1).ref.x, 0);
		assertEquals(1090, pairs[1].get(1).test.x, 0);
		assertEquals(3050, pairs[2].get(0).test.y, 0);
	}

	@Test public void compareLocalizationOldGivesTheSevenScores() {
		CompareLocalization_old cl = new CompareLocalization_old(set(GT), set(RES), 100);
		cl.run();
		assertArrayEquals(new double[] { 100, 3, 50, 2 / 3.0, 0.6, 0.75, RMSE }, cl.getResults(), 1e-9);
	}

	@Test public void toleranceKeepsPairsUpToItsDistance() {
		CompareLocalization at = new CompareLocalization(set(GT), set(RES), 200), below = new CompareLocalization(set(GT), set(RES), 199.9);
		at.run();
		below.run();
		// C-c at exactly 200 nm counts at tolerance 200 but not at 199.9.
		assertEquals(4, at.getResults()[1], 0);
		assertEquals(3, below.getResults()[1], 0);
	}
}
