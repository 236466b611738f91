/*
 * Precomputes, as a thread, Gaussian point-spread kernels for the single width arrS[ss] and fills
 * slot [ss] of the shared static tables GaussNDsym and GaussND. run visits an Nxy by Nxy grid of
 * sub-pixel centre offsets. For each offset it stores a pixel-integrated kernel, plus a copy whose
 * edge row and column are rewritten so that its centroid equals the offset. Both tables must be
 * allocated down to the [ss][jj] arrays before the thread starts, and each thread writes only its
 * own [ss] slot.
 */
package ws.smal.veni.sos2;

public class GaussMaskGenerator_mth extends Thread {
    
    public static float[][][][][] GaussNDsym;
    public static float[][][][][] GaussND;

    private int size;
    private int ss;           
    private int Nxy;
    private double[] arrS;

    public GaussMaskGenerator_mth(int size, int Nxy, int ss, double[] arrS) {
        this.size = size;
        this.Nxy = Nxy;
        this.ss = ss;
        this.arrS = arrS;
    }

    private float[][][] makeTwoGaussianKernelFloat(double sigma, double x, double y) {
     
        // size must be odd: for size 5, s2 is 2 and the loops cover indices 0 to 4, while an even
        // size would index past the array.
        int s2 = size / 2;
        double s2d = 2 * sigma * sigma;
        // Offsets from run lie in (-0.5, 0.5) and round to 0, so dx and dy equal x and y.
        double dx = x - Math.round(x);
        double dy = y - Math.round(y);

        float[][][] GKernel = new float[2][size][size];     // [0] - symmetric, [1] - asymmetric
        
        // calculate sum of gaussian in pixel area to regulate correction factor
        int nn = 5;
        // Centre-pixel integral of a centred Gaussian at five sample points per axis; both axes
        // share one width, hence the squaring, which gives an unshifted kernel a centre value of
        // 1.
        double sumM = 0;
        for (int ii = 0; ii < nn; ii++) {
            double xx = -0.5 + (1 + 2 * ii) / (2.0 * nn);
            sumM += Math.exp(-xx * xx / s2d);
        }
        sumM *= sumM;   // Nm * Nm

        for (int j = -s2; j <= s2; j++) {
            for (int i = -s2; i <= s2; i++) {     
                double sumGx = 0;
                double sumGy = 0;
                // calculate sum of gaussian in pixel, for accuracy
                for (int ii = 0; ii < nn; ii++) {
                    // Shifting the samples by -dx moves the kernel's peak toward +dx.
                    double xx = i - dx - 0.5 + (1 + 2 * ii) / (2.0 * nn);
                    sumGx += Math.exp(-xx * xx / s2d);
                }
                for (int jj = 0; jj < nn; jj++) {
                    double yy = j - dy - 0.5 + (1 + 2 * jj) / (2.0 * nn);
                    sumGy += Math.exp(-yy * yy/ s2d);
                }    
                GKernel[0][j + s2][i + s2] = (float) (sumGx * sumGy / sumM);
                GKernel[1][j + s2][i + s2] = GKernel[0][j + s2][i + s2];
            }
        }
        
        // Solves column 0 of each row from the sum of K*(i - dx) = 0, so each row's centroid is
        // exactly dx: K = (sum_i - dx*sum)/(dx + s2).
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
        // Otherwise the last column is solved, from K*(s2 - dx) + sum_i - dx*sum = 0.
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
        // Applies the same fix along y on row 0, with i walking rows. It reads the already
        // rewritten edge column, and corner pixels end with this pass's value.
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

    public void run() {
        
        // For Nxy = 2, dd = 0.5 and the offsets are -0.25 and 0.25 on each axis.
        double dd = 1.0 / Nxy;
        double dd_na_2 = dd / 2;
        for (int ii = 0; ii < Nxy; ii++) {
                for (int jj = 0; jj < Nxy; jj++) {
                    float[][][] kernel = makeTwoGaussianKernelFloat(arrS[ss], -0.5 + ii * dd +  dd_na_2,  -0.5 + jj * dd +  dd_na_2);
                    // Index order is [width][y offset][x offset].
                    GaussNDsym[ss][jj][ii] = kernel[0];
                    GaussND[ss][jj][ii] = kernel[1];
            }
        }
        
    }
    
    
}
