/*
 * Static image helpers on arrays indexed [y][x]: averaging, a trous wavelet filtering and
 * thresholding, 3x3 dilation, ring background, two median finders and particle entropy.
 * ATrousTransform calls ATrousWaveletsFilter once per level, and getLocalBackground hands its ring
 * samples to median_Wirth.
 */
package ws.smal.sos.tools;

import java.util.ArrayList;

public class SM_Tools_Image {



	public static double[][] getTimeAverage(double [][][] imageZ, int dimsx, int dimsy,int deltaT ){
		double[][] imageF = new double[dimsy][dimsx];
		for (int i = 0; i < dimsx; i++) 
				for (int j = 0; j < dimsy; j++) {
					for (int t=0; t < deltaT;t++)
						imageF[j][i]+=imageZ[t][j][i];
					// Averages only the first deltaT frames.
					imageF[j][i]/=deltaT;
				}
		return imageF;
	}
	public static float getImageAverage(double [][] imageZ, int dimsx, int dimsy){
		double mean=0;
		for (int i = 0; i < dimsx; i++) 
			for (int j = 0; j < dimsy; j++) {
				mean+=imageZ[j][i];
			}
		return (float) (mean/(dimsx*dimsy));
	}
	public static double[][] AverageWithRotation(double [][] imageZ, ArrayList<double[]> xy){
		int dimsx =imageZ[0].length;
		int dimsy =imageZ.length;
		double[][] imageF = new double[dimsy][dimsx];
		int x0,y0;
		int maskSize=5;
		int d2=maskSize/2;
		double locbg;
		for (int i = 0; i < xy.size(); i++) {
			x0=(int)Math.round(xy.get(i)[0]);
			y0=(int)Math.round(xy.get(i)[1]);
			locbg=xy.get(i)[3];
			for (int jj=-d2; jj<=d2; jj++)
				for (int ii=-d2; ii<=d2; ii++) {
					// Each output pixel in the 5x5 window is the mean of that pixel and its 90,
					// 180 and 270 degree rotations about the rounded centre. Pixels outside every
					// window stay 0, and centres need two pixels of margin.
					imageF[y0+jj][x0+ii]= (
							   imageZ[y0+jj][x0+ii]
							  +imageZ[y0+ii][x0-jj]
							  +imageZ[y0-jj][x0-ii]
							  +imageZ[y0-ii][x0+jj])/4.0;
				}
			
			
		}
		return imageF;
	}
	public static double[][] ATrousTransform(double[][] imageZ, int J, double w_thresh) {
		
		int dimsx =imageZ[0].length;
		int dimsy =imageZ.length;	
	
		double[][] imageF = new double[dimsy][dimsx];// filtered - initially all 0
		double[][][] imageW = new double[J+1][dimsy][dimsx];// wavelets images on different levels
			
		//make the wavelets transformation ----------------------------------
		for (int i = 1; i <= J; i++){
			// Each level smooths the previous level's result, and the plane is the detail that
			// smoothing removed.
			imageF=ATrousWaveletsFilter(imageZ, i);
			
			for (int jj=0; jj<dimsy; jj++)
				for (int ii=0; ii<dimsx; ii++)// w_i=imageZ-imageF
					imageW[i][jj][ii]=imageZ[jj][ii]-imageF[jj][ii];													
			
			imageZ=imageF; //imageZ next level* from imageF								
		}
		
		//last filtered images --------------------------------------------
		for (int jj=0; jj<dimsy; jj++)
			System.arraycopy(imageF[jj], 0, imageW[0][jj], 0, dimsx);
		
		//calculate sdev of each level of the wavelets images ---------
		double[] sdev = new double[J + 1];
		
		for (int i = 1; i <= J; i++){
			//get std dev of wavelets ~sigma ci=[1..J]
			for (int jj=0; jj<dimsy; jj++)
				for (int ii=0; ii<dimsx; ii++)
					sdev[i]+=imageW[i][jj][ii]*imageW[i][jj][ii];
			// Root mean square of the plane, not mean-subtracted.
			sdev[i]=Math.sqrt(sdev[i]/(dimsx*dimsy));
		}
		
		//thresholding - all (all level)
		for (int jj=0; jj<dimsy; jj++)
			for (int ii=0; ii<dimsx; ii++) {
				boolean kill=true;
				for (int i = 1; i <= J; i++) {//Sparsity - cut also pixel in the first level
						// Coefficients below the level threshold are zeroed, negative ones
						// included.
						if (imageW[i][jj][ii]<w_thresh*sdev[i])
							imageW[i][jj][ii]=0;
				}
			}
		
		for (int jj=0; jj<dimsy; jj++)//sum
			for (int ii=0; ii<dimsx; ii++) {
				imageF[jj][ii]=0;
				// Sums planes 2..J only, leaving out plane 1 and the smooth residual in imageW[0];
				// with J below 2 the result is all zero.
				for (int i = 2; i <= J; i++) {
					if (i!=1)//skip level 1
						imageF[jj][ii]+=imageW[i][jj][ii];
				}	
			}

		return imageF;
		
	}

	public static double[][] dilateImage (double [][] imageZ, int dimsx, int dimsy){
				
		double [][] imageD = new double [dimsy][dimsx];//dilated
					
		// Max over the 3x3 neighbourhood; the one-pixel border stays 0.
		for (int j=1; j<dimsy-1; j++)
			for (int i=1; i<dimsx-1; i++) {
				double max=imageZ[j][i];
				for (int jj=-1; jj<=1; jj++)
					for (int ii=-1; ii<=1; ii++)
						max=(max<imageZ[j+jj][i+ii])?imageZ[j+jj][i+ii]:max;
				imageD[j][i]=max;
			}
			
		return imageD;
	}
	public static double getLocalBackground(double x, double y, double [][] imageZ, int size){
		int xi=(int)Math.round(x);
		int yi=(int)Math.round(y);
		// Samples the square ring just outside a size by size box. For size 5 each edge runs from
		// -3 to +3, giving 28 samples with the corners counted twice. The point needs size/2+1
		// pixels of margin.
		double a[]=new double[(size+2)*4];
		for (int i=0; i<size+2;i++) {
			a[i]=imageZ[yi-size/2-1][xi-size/2-1+i];
			a[i+size+2]=imageZ[yi+size/2+1][xi-size/2-1+i];
			a[i+2*(size+2)]=imageZ[yi-size/2-1+i][xi-size/2-1];
			a[i+3*(size+2)]=imageZ[yi-size/2-1+i][xi+size/2+1];
		}
		return median_Wirth(a);
	}
	/**
	 * Quickselect that reorders a in place. For even n it returns the lower middle value, so for n
	 * 28, k is 13.
	 */
	public static double median_Wirth( double[] a) {
		int n=a.length; 
		int k; 
		if(n%2 == 0)// Even number
			k= n/2 - 1;
		else // Odd number
			k= n/2;
	    int l=0, m=n-1;
	    int i,j;
	    while (l<m) {
	        final double x=a[k] ;
	        i=l;
	        j=m;
	        do {
	            while (a[i]<x) i++;
	            while (x<a[j]) j--;
	            if (i<=j) {
	                double temp=a[i];
					a[i]=a[j];
					a[j]=temp;
	                i++; 
	                j--;
	            }
	        } while (i<=j);
	        // Narrows [l,m] to the side that still holds index k.
	        if (j<k) l=i;
	        if (k<i) m=j;
	    }
	    return a[k];
	}
	/**
	 * Bisects the value range without changing the array, and returns a value with no more than
	 * halfPoint elements on either side.
	 */
	public static double median_Torben(double[] m) {
		// Find the min and max of the matrix.
		int n=m.length; 
		double min=m[0];
		double max=m[0];
		for (int i=1;i<n;i++) {
			if (m[i]<min) min=m[i];
			if (m[i]>max) max=m[i];
		}
		// Integer division before widening, so n 4 gives 2.0.
		double halfPoint=(n+1)/ 2;
		while (true) {
			double guess=(min+max)/2;
			int less=0;
			int greater=0;
			int equal=0;
			double maxltguess=min;
			double mingtguess=max;
			for (int i=0;i<n;i++) {
				if (m[i]<guess) {
					less++;
					if (m[i]>maxltguess) maxltguess=m[i];
				} else if (m[i]>guess) {
					greater++;
					if (m[i]<mingtguess) mingtguess=m[i];
				} else equal++;
			}
			if (less<=halfPoint && greater<=halfPoint) {
				if (less>=halfPoint) return maxltguess;
				if (less+equal>=halfPoint) return guess;
				return mingtguess;
			}
			else if (less>greater) max=maxltguess; 
			else min=mingtguess;
		}
	}

	public static double[][] ATrousWaveletsFilter (double[][] imageZ, int J){
		
		// The B3 taps 1,4,6,4,1 over 16 are spread with 2^(J-1)-1 zeros between them; J 2 gives
		// length 9 with taps at 0, 2, 4, 6 and 8.
		int nzeros=(int)Math.pow(2,J - 1) - 1;			
		
		double [] filter = new double[4 * nzeros + 5];
		
    	filter[0] = (double)1 / 16;
    	filter[1 + nzeros] = (double)1 / 4;
    	filter[2 * (1 + nzeros)] = (double)3 / 8;
    	filter[3 * (1 + nzeros)] = (double)1 / 4;
    	filter[filter.length - 1] = (double)1 / 16;

		int dimsx =imageZ[0].length;
    	int dimsy =imageZ.length;
    	
		double[][] imageZ_Gx = new double[dimsy][dimsx];
		double[][] imageZ_G = new double[dimsy][dimsx];
    	
    	//Filter - X
    	int size=(filter.length-1)/2;
     
      	// Separable: rows first into imageZ_Gx, then columns. Each dimension needs at least 2*size
      	// pixels.
      	for (int j=0; j<dimsy; j++) {
    		for (int i=size; i<dimsx-size; i++) {
    			for (int k=-size; k<=size; k++) {
    				imageZ_Gx[j][i]+=imageZ[j][i+k] * filter[size+k]; 
       			}
    		} 	    			
    		
    		for (int i=0; i<size; i++) {
    			for (int k=-size; k<=size; k++) {
    				int tempx=(i+dimsx-size+k);
    				// Left edge mirrors through index 0 without repeating it, while right indices
    				// fold so that dimsx maps to dimsx-1 and dimsx+1 to dimsx-2.
    				tempx=(tempx>=dimsx)?dimsx-tempx%dimsx-1:tempx;
    				imageZ_Gx[j][i]+=imageZ[j][Math.abs(i+k)] * filter[size+k]; 
    				imageZ_Gx[j][i+dimsx-size]+=imageZ[j][tempx] * filter[size+k];
       			}
    		} 
    	}
    				    				    		
      	//Filter - Y
    	for (int i=0; i<dimsx; i++) {
    		for (int j=size; j<dimsy-size; j++) {
    			for (int k=-size; k<=size; k++) {
    				imageZ_G[j][i]+=imageZ_Gx[j+k][i] * filter[size+k]; 
       			}
    		} 	    			
    		
    		for (int j=0; j<size; j++) {
    			for (int k=-size; k<=size; k++) {
    				int tempy=(j+dimsy-size+k);
    				tempy=(tempy>=dimsy)?dimsy-tempy%dimsy-1:tempy;
    				imageZ_G[j][i]+=imageZ_Gx[Math.abs(j+k)][i] * filter[size+k]; 
    				imageZ_G[j+dimsy-size][i]+=imageZ_Gx[tempy][i] * filter[size+k]; 
       			}
    		} 	    		
    	}
		
		return imageZ_G;		
	}

	public static double computeEntropy(SM_Particle[] S, int alpha){
		
		double sum=0;
		for (int i=0; i<S.length; i++) {
			// Shannon entropy with natural log; two particles with q 0.5 give about 0.693.
			if (alpha==1)
				sum+=S[i].q*Math.log(1.0/S[i].q);
			else
				sum+=Math.pow(S[i].q, alpha);
		}
		if (alpha==1) return sum;
		
		// Renyi entropy of order alpha
		sum=Math.log(sum)/(1-alpha);
		
		return sum;
		
	}
	
	
}
