/*
 * Precomputes pixel-integrated Gaussian masks in a worker thread, one sigma (arrS[ss]) per
 * instance, over an Nxy by Nxy grid of subpixel offsets. run stores results in the ss slice of the
 * static arrays GaussNDsym and GaussND, which must be allocated before start. Threads with
 * different ss write disjoint slices.
 */
package ws.smal.sos.MultiThreded;

public class GaussMaskGenerator_MTH extends Thread {	
	
	public static float [][][] GKernel=null;
	
	private double x;
	private double y;
	private int size;
	
	public static float [][][][][] GaussNDsym;
	public static float [][][][][] GaussND;
	
	private int ss;
	private int Nxy;
	
	private double[] arrS;
	
	
	public GaussMaskGenerator_MTH (int size, int Nxy, int ss, double[] arrS){
		this.size=size;
		this.Nxy=Nxy;
		this.ss=ss;
		this.arrS=arrS;
	}
	
	
	private float[][][] makeTwoGaussianKernelFloat(double sigma, double x,double y) {
		// creates two gaussian kernels with side length `size` for the given sigma and subpixel offset
		// kernel size should be odd
		int s2=size/2;
		double s2d=2*sigma*sigma;
		
		// Offsets from the nearest whole pixel; the kernel is centred this far from its middle
		// element.
		double dx=(x-Math.round(x));
		double dy=(y-Math.round(y));
		
		float[][][] GKernel=new float[2][size][size];
		int nn=5;
		// sumM is the squared integral of the centred pixel, so with zero offset the middle
		// element of kernel 0 comes out as 1.
		double sumM=0;
		
		for (int ii=0;ii<nn;ii++){
			double xx=-0.5+(1+2*ii)/(2.0*nn);
			sumM+=Math.exp(-(xx*xx)/(s2d));
		}
		sumM=sumM*sumM;
		for (int j=-s2; j<=s2; j++) 
			for (int i=-s2; i<=s2; i++) {
				double sumGx=0.0;
				double sumGy=0.0;
				for (int ii=0;ii<nn;ii++){
					// Each pixel is the mean of nn evenly spaced samples per axis, at -0.4, -0.2,
					// 0, 0.2 and 0.4 of a pixel when nn is 5.
					double xx=i-dx-0.5+(1+2*ii)/(2.0*nn);
					sumGx+=Math.exp(-(xx*xx)/(s2d));
				}
				for (int jj=0;jj<nn;jj++){
					double yy=j-dy-0.5+(1+2*jj)/(2.0*nn);
					sumGy+=Math.exp(-(yy*yy)/(s2d));
				}
				GKernel[0][j+s2][i+s2]=(float) (sumGx*sumGy/sumM);
				GKernel[1][j+s2][i+s2]=(GKernel[0][j+s2][i+s2]);
			}
		
		if (dx>=0.0)
			for (int j=-s2; j<=s2; j++) {
				double sum_i=0.0;
				double sum=0.0;
				for (int i=-s2+1; i<=s2; i++) {
					sum_i+=GKernel[1][j+s2][i+s2]*i;
					sum+=GKernel[1][j+s2][i+s2];
				}
				// Chosen so that K times (i-dx), summed over the row, is zero, putting the row
				// centroid exactly at dx.
				GKernel[1][j+s2][0]=(float) ((sum_i-dx*sum)/(dx+s2));
			}
		
		if (dx<0.0)
			for (int j=-s2; j<=s2; j++) {
				double sum_i=0.0;
				double sum=0.0;
				for (int i=-s2; i<=s2-1; i++) {
					sum_i+=GKernel[1][j+s2][i+s2]*i;
					sum+=GKernel[1][j+s2][i+s2];
				}
				GKernel[1][j+s2][size-1]=(float) ((sum_i-dx*sum)/(dx-s2));
			}

		// The y pass reads kernel 1 after its edge column was rewritten, so this order matters.
		if (dy>=0.0)
			for (int j=-s2; j<=s2; j++) {
				double sum_i=0.0;
				double sum=0.0;
				for (int i=-s2+1; i<=s2; i++) {
					sum_i+=GKernel[1][i+s2][j+s2]*i;
					sum+=GKernel[1][i+s2][j+s2];
				}
				GKernel[1][0][j+s2]=(float) ((sum_i-dy*sum)/(dy+s2));
			}
		
		if (dy<0.0)
			for (int j=-s2; j<=s2; j++) {
				double sum_i=0.0;
				double sum=0.0;
				for (int i=-s2; i<=s2-1; i++) {
					sum_i+=GKernel[1][i+s2][j+s2]*i;
					sum+=GKernel[1][i+s2][j+s2];
				}
				GKernel[1][size-1][j+s2]=(float) ((sum_i-dy*sum)/(dy-s2));
			}
		
		return GKernel;
		}
	public void run() {
		// Offsets are cell centres over [-0.5,0.5); Nxy 4 gives -0.375, -0.125, 0.125 and 0.375.
		double dd=1/(double)(Nxy);
		double dd_na_2=dd/2.0;
		float[][][] kernel;
		for (int ii=0;ii<Nxy;ii++)
			for (int jj=0;jj<Nxy;jj++){
				kernel=this.makeTwoGaussianKernelFloat(arrS[ss], -0.5+ii*dd+dd_na_2,-0.5+jj*dd+dd_na_2);
				GaussNDsym[ss][jj][ii]=kernel[0];
				GaussND[ss][jj][ii]=kernel[1];
			}
		
	}
}
