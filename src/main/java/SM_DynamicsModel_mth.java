import imagescience.random.GaussianGenerator;

import ws.smal.sos.tools.SM_Particle;

/**
 * Dynamics model of the SMC tracker (multi-threaded): each thread propagates the particles
 * S[from..to) one frame by a random-walk step. A step that would take a particle farther than
 * 3 C.s from its spot C is not taken, so the particles stay within reach of the spot.
 */
public class SM_DynamicsModel_mth extends Thread {

	/* Dynamics process noise [std. dev. of the random-walk step, pixels] */
	private static double sigma_D;

	private int from;
	private int to;
	private SM_Particle[] S;
	private SM_Particle C;

	public static void setParameters(double sigma_D) {
		SM_DynamicsModel_mth.sigma_D = sigma_D;
	}

	public SM_DynamicsModel_mth(int from, int to, SM_Particle[] S, SM_Particle C) {
		this.from = from;
		this.to = to;
		this.S = S;
		this.C = C;
	}

	public void run() {
		GaussianGenerator GG = new GaussianGenerator(0, sigma_D);
		double reach = 3*C.s;
		for (int i=from; i<to; i++) {
			double x = S[i].x + GG.next();
			double y = S[i].y + GG.next();
			if ((x-C.x)*(x-C.x) + (y-C.y)*(y-C.y) <= reach*reach) {
				S[i].x = (float)x;
				S[i].y = (float)y;
			}
		}
	}
}
