/*
 * Precomputes, as a thread, Gaussian point-spread kernels for one pair of x and y widths and fills
 * slot [ssy][ssx] of the shared static tables GaussNDsym and GaussND. run visits an Nxy by Nxy
 * grid of sub-pixel centre offsets. For each offset it stores a pixel-integrated kernel, plus a
 * copy whose edge row and column are rewritten so that its centroid equals the offset. Both tables
 * must be allocated down to the [ssy][ssx][jj] arrays before the thread starts, and each thread
 * writes only its own slot.
 */
package ws.smal.veni.sos2;

public class GaussMaskGeneratorAsymmetric_mth extends Thread {
    
    public static float[][][][][][] GaussNDsym;
    public static float[][][][][][] GaussND;

    private int size;
    private int ssx;
    private int ssy;           
    private int Nxy;
    /**
     * Width table shared with the caller; ssx and ssy index into it.
     */
    private double[] arrS;

    public GaussMaskGeneratorAsymmetric_mth(int size, int Nxy, int ssx, int ssy, double[] arrS) {
        this.size = size;
        this.Nxy = Nxy;
        this.ssx = ssx;
        this.ssy = ssy;
        this.arrS = arrS;
    }

    private float[][][] makeTwoGaussianKernelFloat(double sigmaX, double sigmaY, double x, double y) {
        
        // size must be odd: for size 7, s2 is 3 and the loops cover indices 0 to 6, while an even
        // size would index one past the array.
        int s2 = size / 2;
        double sX2d = 2 * sigmaX * sigmaX;
        double sY2d = 2 * sigmaY * sigmaY;
        // run only passes offsets inside (-0.5, 0.5), which round to 0, so dx and dy equal x and y
        // there.
        double dx = x - Math.round(x);
        double dy = y - Math.round(y);

        float[][][] GKernel = new float[2][size][size];     // [0] - symmetric, [1] - asymmetric
        
        // calculate sum of gaussian in pixel area to regulate correction factor
        int nn = 5;
        // Integral over the centre pixel of a centred Gaussian, sampled at five points per axis
        // (-0.4, -0.2, 0, 0.2, 0.4); dividing by it gives an unshifted kernel a centre value of
        // exactly 1.
        double sumM = 0;
        double sumMX = 0;
        double sumMY = 0;
        for (int ii = 0; ii < nn; ii++) {
            double xx = -0.5 + (1 + 2 * ii) / (2.0 * nn);
            sumMX += Math.exp(-xx * xx / sX2d);
            sumMY += Math.exp(-xx * xx / sY2d);
        }
        sumM = sumMX * sumMY;

        for (int j = -s2; j <= s2; j++) {
            for (int i = -s2; i <= s2; i++) {     
                double sumGx = 0;
                double sumGy = 0;
                // calculate sum of gaussian in pixel, for accuracy
                for (int ii = 0; ii < nn; ii++) {
                    // Samples pixel i at the same five points shifted by -dx, which moves the
                    // kernel's peak toward +dx.
                    double xx = i - dx - 0.5 + (1 + 2 * ii) / (2.0 * nn);
                    sumGx += Math.exp(-xx * xx / sX2d);
                }
                for (int jj = 0; jj < nn; jj++) {
                    double yy = j - dy - 0.5 + (1 + 2 * jj) / (2.0 * nn);
                    sumGy += Math.exp(-yy * yy/ sY2d);
                }    
                // Separable product; the x and y widths may differ, so each axis keeps its own
                // sum.
                GKernel[0][j + s2][i + s2] = (float) (sumGx * sumGy / sumM);
                GKernel[1][j + s2][i + s2] = GKernel[0][j + s2][i + s2];
            }
        }
        
        // Rewrites column 0 of each row so that the sum of K times (i - dx) over the row is zero,
        // which puts the row's centroid exactly at dx; solving for the edge value gives (sum_i -
        // dx*sum)/(dx + s2).
        if (dx >= 0) {  // right
            for (int j = -s2; j <= s2; j++) {
                double sum_i = 0;
                double sum = 0;
                for (int i = -s2 + 1; i <= s2; i++) {
                    sum_i = sum_i + GKernel[1][j + s2][i + s2] * i;
                    sum = sum + GKernel[1][j + s2][i + s2];
                }
                GKernel[1][j + s2][0] = (float) ((sum_i - dx * sum) / (dx + s2));
            }
                
        }
        // Mirror case: the last column is solved instead, from K*(s2 - dx) + sum_i - dx*sum = 0.
        if (dx < 0) { // left
            for (int j = -s2; j <= s2; j++) {
                double sum_i = 0;
                double sum = 0;
                for (int i = -s2; i <= s2 - 1; i++) {
                    sum_i = sum_i + GKernel[1][j + s2][i + s2] * i;
                    sum = sum + GKernel[1][j + s2][i + s2];
                }
                GKernel[1][j + s2][size - 1] = (float) ((sum_i - dx * sum) / (dx - s2));
            }
                
        }
        // Applies the same centroid fix along y by solving row 0 of each column, with i walking
        // rows and j walking columns. It runs after the x pass, so it reads the rewritten edge
        // column, and corner pixels keep this pass's value.
        if (dy >= 0) { // up
            for (int j = -s2; j <= s2; j++) {
                double sum_i = 0;
                double sum = 0;
                for (int i = -s2 + 1; i <= s2; i++) {    
                    sum_i = sum_i + GKernel[1][i + s2][j + s2] * i;
                    sum = sum + GKernel[1][i + s2][j + s2];
                }
                GKernel[1][0][j + s2] = (float) ((sum_i - dy * sum) / (dy + s2));
            }
                
        }
        if (dy < 0) { // down
            for (int j = -s2; j <= s2; j++) {
                double sum_i = 0;
                double sum = 0;
                for (int i = -s2; i <= s2 - 1; i++) {
                    sum_i = sum_i + GKernel[1][i + s2][j + s2] * i;
                    sum = sum + GKernel[1][i + s2][j + s2];
                }
                GKernel[1][size - 1][j + s2] = (float) ((sum_i - dy * sum) / (dy - s2));
            }
                
        }
        
        return GKernel;
    }

    /**
     * Offsets are cell centres of an Nxy grid over one pixel: for Nxy = 4, dd = 0.25 and x and y
     * take -0.375, -0.125, 0.125 and 0.375.
     */
    public void run() {
        
        double dd = 1.0 / Nxy;
        double dd_na_2 = dd / 2;
        for (int ii = 0; ii < Nxy; ii++) {
                for (int jj = 0; jj < Nxy; jj++) {
                    float[][][] kernel = makeTwoGaussianKernelFloat(arrS[ssx], arrS[ssy], -0.5 + ii * dd +  dd_na_2,  -0.5 + jj * dd +  dd_na_2);
                    // Index order is [y width][x width][y offset][x offset]; readers must use the
                    // same order.
                    GaussNDsym[ssy][ssx][jj][ii] = kernel[0];
                    GaussND[ssy][ssx][jj][ii] = kernel[1];
            }
        }
        
    }
    
    
}
