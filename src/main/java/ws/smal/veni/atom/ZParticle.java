package ws.smal.veni.atom;

/**
 * Holds one detected spot in 3-D, the counterpart of ws.smal.sos.tools.SM_Particle.
 */
public class ZParticle {

	public double x;	//x coordinate
	public double y;	//y coordinate
	public double z;	//z coordinate

	public double I;	//intensity
	public double s;	//std. dev. of the spot
}
