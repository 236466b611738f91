/*
 * Runs as a thread that finds spot candidates in one image. It pads the image, filters it with an
 * à trous wavelet transform, and marks a pixel as a local maximum when it equals its dilated
 * value. Each maximum is located by a background-subtracted centroid and then refined by five LUT
 * fitting passes. Positions that fall near the border, lie within one pixel of an earlier find, or
 * fall outside the masks are dropped. Set GaussND before start(), and read the getters after the
 * thread ends.
 */
package ws.smal.veni.sos2;

import ij.process.ImageProcessor;

import java.util.LinkedList;
import java.util.ListIterator;

import ws.smal.sos.tools.SM_Tools_Image;
import ws.smal.veni.utils.ImageUtils;
import ws.smal.veni.utils.MathUtils;

public class LocalMaxima_mth extends Thread{
	/**
	 * Static, so all threads share it; half its first-dimension length becomes the ss passed to
	 * the LUT fit.
	 */
	public static float[][][][][] GaussND;
	private double[][] imageZ, imageF;
	private LinkedList<double[]> xy;
	private double w_thresh;
	private int sizeFitWindow, padX, padY, dimsx, dimsy, impType, Nxy;
	private Object pixels;
	private ImageProcessor ipMask, ipMaskControl;
	
	public LocalMaxima_mth(Object pixels, int dimsx, int dimsy, int impType, double w_thresh, int sizeFitWindow, int padX, int padY, int Nxy, ImageProcessor ipMask, ImageProcessor ipMaskControl){
		this.dimsx=dimsx;
		this.dimsy=dimsy;
		this.pixels = pixels;
		this.w_thresh=w_thresh;
		this.sizeFitWindow=sizeFitWindow;
		this.padX=padX;
		this.padY=padY;
		this.impType=impType;
		this.Nxy=Nxy;
		this.ipMask=ipMask;
		this.ipMaskControl=ipMaskControl;
	}
	
	@Override
	public void run(){

		imageZ = ImageUtils.getPaddedImageWithPlusOnePadding(pixels, dimsx, dimsy, impType, padX, padY);
		// Overwritten with the padded sizes, so every later bounds check works in padded
		// coordinates.
		dimsx=imageZ[0].length;
		dimsy=imageZ.length;
		int ss = GaussND.length/2;
		xy = new LinkedList<double[]>();
		
		// ----Find local maxima----
		
		imageF=SM_Tools_Image.ATrousTransform(imageZ, 3, w_thresh);
		double[][] imageD = SM_Tools_Image.dilateImage(imageF, dimsx, dimsy);
		
		for (int j=1;j<dimsy-1;j++){
			for (int i=1;i<dimsx-1;i++){
				// A plateau of equal nonzero values gives several hits here; the one-pixel
				// distance check below thins them.
				if ((imageF[j][i]!=0.f)&&(imageD[j][i]!=0.f)&&(imageD[j][i]==imageF[j][i])){
					if (i-padX>=0 && i+padX<dimsx && j-padY>=0 && j+padY <dimsy ){
						//Get local background
						double locbg = SM_Tools_Image.getLocalBackground(i, j, imageZ, sizeFitWindow);

						// ----Calculate approx. x/y position with 1st moment.----				
						double sum_x=0., sum_y=0., sum=0.;
						for (int jj=0;jj<sizeFitWindow;jj++){
							for (int ii=0;ii<sizeFitWindow;ii++){
								int xii = i+ii-sizeFitWindow/2;
								int yii = j+jj-sizeFitWindow/2;
								//eliminate the local background
								double temp = imageZ[yii][xii]-locbg;
								//negative values are set to zero
								temp = temp>0.?temp:0.;
								sum_x+=xii*temp;
								sum_y+=yii*temp;
								sum+=temp;
							}
						}
						// A zero sum means no window pixel rose above the background, so the
						// centroid would divide by zero.
						if (sum>0.){
							double new_x=sum_x/sum;
							double new_y=sum_y/sum;

							// ----LUT Fitting----
							double[] xysub = null;
							int nn=0;			
							// Always makes five passes; a pass whose position lacks border room
							// leaves the estimate unchanged.
							do{
								int xi = (int) new_x;
								int yi = (int) new_y;
								if (xi-padX>=0 && xi+ 1+padX<dimsx && yi-padY>=0 && yi+1+padY <dimsy){
									xysub = MathUtils.getSubresolutionPositionLUT(ss, new_x, new_y, locbg, sizeFitWindow, imageZ, GaussND, Nxy);
									new_x=xysub[0];
									new_y=xysub[1];
								}
							}
							while (++nn<5);
							
							//check again if molecule is too close to the border 
							int xi = (int) new_x;
							int yi = (int) new_y;
							if (xi-padX>=0 && xi+ 1+padX<dimsx && yi-padY>=0 && yi+1+padY <dimsy){
								// ----Skip if a maximum within one pixel distance was already found----
								boolean foundCloseOne=false;
								ListIterator<double[]> it = xy.listIterator();
								while(it.hasNext()){
									double[] xy_old = it.next();
									// Compares squared distance with 1, so no square root is
									// needed; the earlier find in raster order wins.
									if ((xy_old[0]-new_x)*(xy_old[0]-new_x)+(xy_old[1]-new_y)*(xy_old[1]-new_y)<=1.){
										foundCloseOne=true;
										break;
									}
								}
								if (!foundCloseOne){
									//keep the coordinate only if it lies inside the mask or the control mask
									if (ipMask==null){
										// Stores x and y in padded coordinates, the amplitude
										// above background at the integer maximum, and the
										// background.
										xy.add(new double[]{new_x, new_y, imageZ[j][i]-locbg, locbg});
									}
									else if (ipMask.get((int)(new_x-padX +0.5), (int)(new_y-padY +0.5))!=0 || (ipMaskControl!=null &&  ipMaskControl.get((int)(new_x-padX +0.5), (int)(new_y-padY +0.5))!=0)){
										xy.add(new double[]{new_x, new_y, imageZ[j][i]-locbg, locbg});
									}
								}
							}
						}
					} // end if border
				}
			}
		}
	}
	
	/**
	 * Null until run() has executed.
	 */
	public LinkedList<double[]> getLocalMaxima(){
		return xy;
	}
	
	public double[][] getPaddedImage(){
		return(imageZ);
	}
	
	public double[][] getWaveletImage(){
		return(imageF);
	}
}
