import ws.smal.sos.tools.SM_Particle;

/**
 * Resampling step of the SMC tracker: draws a new, equally weighted particle set in proportion to
 * the weights (systematic resampling).
 */
public class SM_Resampler_mth {

	/**
	 * Normalises the weights of S and draws N particles, each a new copy (the next step moves the
	 * particles in place) with weight 1/N.
	 */
	public static SM_Particle[] resample(SM_Particle[] S, int N) {
		double sum = 0;
		for (int i=0; i<S.length; i++) sum += S[i].q;
		for (int i=0; i<S.length; i++) S[i].q /= sum;

		SM_Particle[] R = new SM_Particle[N];
		double u = Math.random()/N;
		double cumsum = S[0].q;
		int i = 0;
		for (int n=0; n<N; n++) {
			while (u > cumsum && i < S.length-1) {
				i++;
				cumsum += S[i].q;
			}
			R[n] = new SM_Particle(S[i].x, S[i].y, S[i].c, S[i].I, S[i].s);
			R[n].e = S[i].e;
			R[n].q = 1.0/N;
			u += 1.0/N;
		}
		return R;
	}
}
