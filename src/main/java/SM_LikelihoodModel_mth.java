import ws.smal.sos.tools.SM_Particle;

/**
 * Likelihood model of the SMC tracker (multi-threaded): each thread sets the weight q of the
 * particles S[from..to) to the likelihood of the measured image around the particle. The model is
 * the background plus I times a Gaussian spot of std. dev. sigma_L at (x, y) where the particle
 * exists, the background alone where it does not; the pixel noise is Gaussian with a variance equal
 * to the background (photon counts). The likelihood is taken relative to the background-only image,
 * a factor shared by all particles, so a non-existing particle gets q = 1.
 */
public class SM_LikelihoodModel_mth extends Thread {

	/* Std. dev. of the Gaussian spot [pixels] */
	private static double sigma_L;
	/* Measured image [y][x] (its size also bounds the dynamics model) and its background level */
	static double[][] image;
	private static float background;

	private int from;
	private int to;
	private SM_Particle[] S;

	public static void setParameters(double sigma_L) {
		SM_LikelihoodModel_mth.sigma_L = sigma_L;
	}

	public static void setMeasurements(double[][] image, float background) {
		SM_LikelihoodModel_mth.image = image;
		SM_LikelihoodModel_mth.background = background;
	}

	public SM_LikelihoodModel_mth(int from, int to, SM_Particle[] S) {
		this.from = from;
		this.to = to;
		this.S = S;
	}

	public void run() {
		int dimsy = image.length;
		int dimsx = image[0].length;
		// the spot is compared within 3 sigma_L of the particle
		int w = (int)Math.ceil(3*sigma_L);
		double s2 = 2*sigma_L*sigma_L;
		for (int i=from; i<to; i++) {
			double logL = 0;
			if (S[i].e) {
				int x0 = Math.round(S[i].x);
				int y0 = Math.round(S[i].y);
				for (int y=Math.max(0, y0-w); y<=Math.min(dimsy-1, y0+w); y++)
					for (int x=Math.max(0, x0-w); x<=Math.min(dimsx-1, x0+w); x++) {
						double spot = S[i].I*Math.exp(-((x-S[i].x)*(x-S[i].x) + (y-S[i].y)*(y-S[i].y))/s2);
						double z = image[y][x] - background;
						logL += (z*z - (z-spot)*(z-spot))/(2*background);
					}
			}
			// capped so that very bright spots do not overflow the weight
			S[i].q = Math.exp(Math.min(logL, 700));
		}
	}
}
