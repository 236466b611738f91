package ws.smal.Colin;

import java.util.Arrays;

/**
 * Hungarian matching: the minimum-cost one-to-one assignment of the rows of a square cost matrix
 * to its columns.
 */
public class HungarianMatching {
	private final double[][] cost;

	/**
	 * @param cost - square matrix, cost[row][col] is the cost of assigning row to col
	 */
	public HungarianMatching(double[][] cost) {
		this.cost = cost;
	}

	/**
	 * Solves the assignment with row and column potentials, adding one row at a time along a
	 * shortest augmenting path.
	 * @return [row][col] true where row is assigned to col
	 */
	public boolean[][] optimize() {
		int n = cost.length;
		double[] u = new double[n + 1]; // row potentials, 1-based
		double[] v = new double[n + 1]; // column potentials, 1-based; column 0 is the free start
		int[] p = new int[n + 1]; // p[col] = row assigned to col, 0 = none
		int[] way = new int[n + 1]; // previous column on the augmenting path
		double[] minv = new double[n + 1];
		boolean[] used = new boolean[n + 1];

		for (int i = 1; i <= n; i++) {
			p[0] = i;
			int j0 = 0;
			Arrays.fill(minv, Double.POSITIVE_INFINITY);
			Arrays.fill(used, false);
			do {
				used[j0] = true;
				int i0 = p[j0];
				int j1 = 0;
				double delta = Double.POSITIVE_INFINITY;
				for (int j = 1; j <= n; j++) {
					if (!used[j]) {
						double cur = cost[i0 - 1][j - 1] - u[i0] - v[j];
						if (cur < minv[j]) {
							minv[j] = cur;
							way[j] = j0;
						}
						if (minv[j] < delta) {
							delta = minv[j];
							j1 = j;
						}
					}
				}
				for (int j = 0; j <= n; j++) {
					if (used[j]) {
						u[p[j]] += delta;
						v[j] -= delta;
					} else {
						minv[j] -= delta;
					}
				}
				j0 = j1;
			} while (p[j0] != 0);
			// flip the assignments along the path back to the free start
			do {
				int j1 = way[j0];
				p[j0] = p[j1];
				j0 = j1;
			} while (j0 != 0);
		}

		boolean[][] assignments = new boolean[n][n];
		for (int j = 1; j <= n; j++) {
			assignments[p[j] - 1][j - 1] = true;
		}
		return assignments;
	}
}
