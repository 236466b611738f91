package ws.smal.sos.tools;

/**
 * Holds one detected spot. Constructors leave the fields they do not take at zero.
 */
public class SM_Particle {	
	
	public float x;			//x coordinate
	public float y;			//y coordinate 
	
	public int c;			//region assignment
	
	public boolean e;		//eliminated from the list 
	
	//optional
	public float I;			//intensity of the max. pixel
	public float s; 		//std. dev. related to bandwith
	public double q;		//fraction related to I/sum of I
	
	public float error;
	
	
	/**
	 * Leaves I, s, q and error at 0.
	 */
	public SM_Particle (float x,float y, int c, boolean e) {
		this.x=x;
		this.y=y;
		this.c=c;
		this.e=e;
	}
	public SM_Particle () {
		this.x=0;
		this.y=0;
		this.c=0;
		this.I=0;
		this.s=0;
		this.e=false;
	}
	public SM_Particle (float x,float y, int c, float I, float s) {
		this.x=x;
		this.y=y;
		this.c=c;
		this.I=I;
		this.s=s;
		this.e=false;
	}
	/**
	 * Only this constructor sets error. No constructor sets q.
	 */
	public SM_Particle (float x,float y, int c, float I, float s, float error) {
		this.x=x;
		this.y=y;
		this.c=c;
		this.I=I;
		this.s=s;
		this.e=false;
		this.error=error;
	}
}
