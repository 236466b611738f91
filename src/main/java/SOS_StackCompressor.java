/*
 * Averages each group of M consecutive slices of the current stack into one slice and shows the
 * shorter stack as a new image. setup asks for M and rejects values below 1; run then reads M
 * slices at a time through the imagescience wrapper, averages them pixel by pixel and writes each
 * mean into the next output slice.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import imagescience.image.Axes;
import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.Image;
import imagescience.utility.Progressor;

//*************************************************************************************************
// STACK COMPRESSOR for GROUPING FRAMES
//*************************************************************************************************
public class SOS_StackCompressor implements PlugInFilter {


  private ImagePlus imp;
  /**
   * Static, so the last value entered is offered again the next time the dialog opens.
   */
  private static int    M      = 10; // Number of frames to group
  String plugins_name = IJ.getDirectory("plugins");

  public int setup(String arg, ImagePlus imp) 
  {

    this.imp = imp;
    if (imp==null) {
      IJ.error("Input image required!");
      return DONE;
    }

    GenericDialog dlg = new GenericDialog("Stack Compressor");

    dlg.addNumericField("Number of frames to group : ", M, 0);

    dlg.showDialog();
    M = (int) dlg.getNextNumber();
    
    if (dlg.wasCanceled())
    {
      return DONE;
    }
    if (M < 1) {
      IJ.error("number of frames for grouping must be at least 1!");
      return DONE;
    }

    // NO_CHANGES: the input image is left untouched; the result is a new image.
    return DOES_8G | DOES_16 | DOES_32 | NO_CHANGES;
    
  }

  public void run(ImageProcessor ip) {
    Image inimg = Image.wrap(imp);    
    Dimensions dims = inimg.dimensions();
    // Integer division drops leftover slices: 105 slices with M = 10 give 10 output slices, and
    // the last 5 are ignored.
    int N = dims.z / M;
    
    if(N < 1 ) {
      IJ.error("number of frames for grouping is larger than the stack size!");
      return;
    }
    
    Dimensions outdims = new Dimensions(dims.x, dims.y, N, 1, 1);
    Image outimg = Image.create(outdims, inimg.type());
    
    Coordinates cin = new Coordinates();
    Coordinates cout = new Coordinates();
    Progressor pgs = new Progressor();

    // read x, y and z together from the input, write x and y planes to the output
    inimg.axes(Axes.X | Axes.Y | Axes.Z);
    outimg.axes(Axes.X | Axes.Y);
    pgs.steps(N);


    // Buffers are reused for every group; imageF is zeroed per pixel before it is summed.
    double[][][] imageZ = new double[M][dims.y][dims.x];
    double[][]   imageF = new double[dims.y][dims.x];
    
    int tt, i, j, k;
    for (tt = 0; tt < N; ++tt) {
      // Group tt covers input slices M*tt through M*tt+M-1.
      cin.z = M*tt;
      cout.z = tt;
      inimg.get(cin, imageZ);
      for (j = 0; j < dims.y; ++j) {
        for (i = 0; i < dims.x; ++i) {
          imageF[j][i] = 0;
          for (k = 0; k < M; ++k) {
            imageF[j][i] += imageZ[k][j][i];
          }
          imageF[j][i] /= M;
        }
      }
      outimg.set(cout, imageF);
      pgs.step();
    }
    pgs.stop();

    outimg.name(inimg.name()+"_downsampled_by_"+M);
    outimg.imageplus().show();
  }

}
