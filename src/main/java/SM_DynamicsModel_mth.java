import imagescience.random.GaussianGenerator;

import ws.smal.sos.tools.SM_Particle;

/**
 * Dynamics model of the SMC tracker (multi-threaded): each thread propagates the particles
 * S[from..to) one frame by a random-walk step of std. dev. sigma_D. The walk is not bound to the
 * spot's start point C; a step that would leave the measured image (of the likelihood model) is
 * not taken, so the particles, and their mean, stay on its pixels.
 */
public class SM_DynamicsModel_mth extends Thread {

	/* Dynamics process noise [std. dev. of the random-walk step, pixels] */
	private static double sigma_D;

	private int from;
	private int to;
	private SM_Particle[] S;

	public static void setParameters(double sigma_D) {
		SM_DynamicsModel_mth.sigma_D = sigma_D;
	}

	public SM_DynamicsModel_mth(int from, int to, SM_Particle[] S, SM_Particle C) {
		this.from = from;
		this.to = to;
		this.S = S;
	}

	public void run() {
		GaussianGenerator GG = new GaussianGenerator(0, sigma_D);
		int dimsy = SM_LikelihoodModel_mth.image.length;
		int dimsx = SM_LikelihoodModel_mth.image[0].length;
		for (int i=from; i<to; i++) {
			double x = S[i].x + GG.next();
			double y = S[i].y + GG.next();
			if (x >= 0 && x <= dimsx-1 && y >= 0 && y <= dimsy-1) {
				S[i].x = (float)x;
				S[i].y = (float)y;
			}
		}
	}
}
