package ws.smal.Colin;

import static org.junit.Assert.*;

import org.junit.Test;

/** The minimum-cost assignment the drift correction matches particles with. */
public class HungarianMatchingTest {
	private static double total(double[][] cost, boolean[][] a) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			int n = 0;
			for (int j = 0; j < a.length; j++) if (a[i][j]) { sum += cost[i][j]; n++; }
			assertEquals("one column for row " + i, 1, n);
		}
		return sum;
	}

	@Test public void handSolvedMatrix() {
		double[][] cost = { { 4, 1, 3 }, { 2, 0, 5 }, { 3, 2, 2 } };
		boolean[][] a = new HungarianMatching(cost).optimize();
		assertTrue(a[0][1] && a[1][0] && a[2][2]);
		assertEquals(5, total(cost, a), 0);
	}

	@Test public void beatsTheGreedyChoice() {
		// greedy takes the cheapest 1 first and is left with 100; the optimum pays 2 + 2
		double[][] cost = { { 1, 2 }, { 2, 100 } };
		boolean[][] a = new HungarianMatching(cost).optimize();
		assertTrue(a[0][1] && a[1][0]);
		// a 4x4 with birth/death dummies as SM_Tracker_Drift_Universal builds it: particle 0 of
		// frame t is nearest to particle 0 of frame t+1, yet both links go crosswise
		double M = 1000, b = 9;
		cost = new double[][] { { 1, 4, b, M }, { 4, 8, M, b }, { b, M, 0, 0 }, { M, b, 0, 0 } };
		a = new HungarianMatching(cost).optimize();
		assertTrue(a[0][1] && a[1][0]);
		assertEquals(8, total(cost, a), 0);
	}
}
