/*
 * Detects fluorescent spots in every frame of an image stack and fits Gaussian PSFs to them,
 * writing the detections to text and MDF files next to the image. Each entry point (ImageJ's
 * run(String), main, runFromGUI, runAsBatch) sets path and mode flags, then calls
 * initializeParameters, which loads parameters.txt and derives padX, padY and Nxy, before the
 * static run() does the work. run() precomputes Gaussian kernels for each sigma level, then
 * processes frames in groups of one frame per processor: a local-maxima job per frame feeds a
 * fitting job. Spots with a large sigma are refit as mixtures, and mask-control hits go to a
 * separate file. All state is held in static fields shared with the worker classes, so
 * initializeParameters must run before run().
 */
package ws.smal.veni.sos2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.ListIterator;

import ws.smal.ISBI2013.evaluation.PerformanceMeasures;
import ws.smal.sos.tools.SM_Tools_IO;
import ws.smal.veni.io.IOTools;
import ws.smal.veni.io.StringUtils;

/**
 * ImageJ plugin for Single-molecule experiments using the Gaussian Fitting
 * approach. Supports a multifitting.
 */
public class SOS2_GaussFit implements PlugIn {

  /**
   * All state is static, so values persist between runs in the same JVM. Mask flags and images are
   * reset on each run; isRunAsBatch and isRunFromConsole are set by each start for its own mode.
   */
  private static ImagePlus imp;
  /**
   * Opened from mask.tif in the image's folder by run(); null when that file is absent.
   */
  private static ImagePlus impMask = null;
  private static ImagePlus impMaskControl = null;
  /**
   * Image width; together with dimsy it bounds the resolved spots accepted after mixture fitting.
   */
  private static int dimsx;
  private static int dimsy;
  /**
   * Frame count to process; run() later cuts it down to a multiple of the processor count and
   * keeps the remainder in a local variable.
   */
  private static int dimsz;
  private static int dimst;
  /**
   * Kernel tables indexed first by sigma level, then by two Nxy-sized indexes; run() hands the
   * same references to the worker classes' static fields.
   */
  private static float[][][][][] GaussNDsym;
  private static float[][][][][] GaussND;
  // values below are default vals. They will be overwritten by parameters.txt values
  static double w_thresh = 1.8;
  /**
   * Multiplied by pixelSubresolutionFactor for the super-resolution image and CSV export, e.g.
   * 0.067 * 1000 = 67.
   */
  static double pixelSize = 0.067;
  static double pixelSubresolutionFactor = 1000.0;
  static double samplingTime = 50.0;
  static double stdev_D = 0.4;
  static double stdev_scale = 1.0;

  /**
   * Side n of the n x n fit patch; initializeParameters derives the padding from it as n/2 + 1, so
   * 5 gives 3.
   */
  static int sizeFitWindow = 5;
  /**
   * padX and padY are subtracted from fitted coordinates to bring them back to image coordinates;
   * Nxy is fixed at 100 by initializeParameters and sizes the kernel tables.
   */
  static int padX, padY, Nxy;
  /**
   * Sigma search range; run() replaces s_max with the last value on the dS grid.
   */
  static double s_min = 0.4;
  static double s_max = 1.8;
  static double I_min = 10.0;
  static double I_max = 270.0;
  /**
   * Grid steps for intensity and sigma; run() needs each grid to have at least 3 values.
   */
  static double dI = 1.0;
  static double dS = 0.02;
  private static int gapT = 2;
  private static int deltaT = 5;
  // nrOfCPUCores=0 means that all available resourses will be used
  // else, the maximal number of CPU cores is specified
  static int nrOfCPUCores = 0;
  /**
   * 0 means every frame of the stack; a larger value than the stack holds is clamped to the
   * stack's frame count.
   */
  static int nrOfFrames = 0;
  static boolean isMaskFileExists = false;
  static boolean isMaskControlExists = false;
  /**
   * When true, frame 1 of mask.tif and mask-control.tif is reused for every image frame; otherwise
   * slice t+1 is used for frame t.
   */
  static boolean isUseFirstMaskFrameOnly = false;
  /**
   * When true, the multifit debug images and the super-resolution image are not shown.
   */
  public static boolean isRunAsBatch = false;
  /**
   * Copied into IOTools.debugMode at the start of run(); value 1 selects a single updating
   * progress line in the log, any other value prints one star per processor for each group.
   */
  static int debugMode = 0; // 0-disable all debug messages, 1-enable debug messages for a single dataset,
  // 2-enable debug messages for multiple datasets
  static boolean isDebug = true;
  /**
   * Full image path; its directory is where parameters.txt, the masks and every output file are
   * read or written.
   */
  static String path = "";
  /**
   * False only after run(String); then run() shows the image and opens the MDF result in MTrackJ_.
   */
  static boolean isRunFromConsole = true;
  /**
   * Upper limit on the number of PSFs per blob; 0 skips the mixture-fitting stage entirely.
   */
  static int maxNofGaussMixtureComponents = 0;
  /**
   * Set by run() to s_max - 0.1; detections with sigma at or above it are sent to mixture fitting.
   */
  static double s_threshold;
  static boolean isShowMultifitDebugImages = false;
  static boolean isShowSuperresolutionImage = false;

  public SOS2_GaussFit() {
  }
  File omFiles[];
  String omDirectory;

  /**
   * args[0] is the image path, so calling with no arguments throws ArrayIndexOutOfBoundsException.
   * With exactly four arguments, args[1..3] replace s_min, I_min and w_thresh.
   */
  public static void main(String[] args) {
    path = args[0];
    debugMode = 2;
    isRunAsBatch = false;
    isRunFromConsole = true;
    // The overrides are applied after initializeParameters, so the command-line values take
    // precedence over parameters.txt.
    if (initializeParameters()) {
      if (args.length == 4) {
        s_min = Double.valueOf(args[1]).doubleValue();
        I_min = Double.valueOf(args[2]).doubleValue();
        w_thresh = Double.valueOf(args[3]).doubleValue();
        run();
      } else {
        run();
      }
    }
  }

  /**
   * Runs on the given image path with the values in parameters.txt and no dialog; because
   * isRunFromConsole stays true, no image window or MTrackJ_ is opened.
   */
  public static void runFromGUI(String args) {
    path = args;
    debugMode = 1;
    isRunAsBatch = false;
    isRunFromConsole = true;
    if (initializeParameters()) {
      run();
    }
  }

  /**
   * Same as runFromGUI but sets isRunAsBatch, which suppresses the multifit debug images and the
   * super-resolution image.
   */
  public static void runAsBatch(String args) {
    path = args;
    debugMode = 1;
    isRunAsBatch = true;
    isRunFromConsole = true;
    if (initializeParameters()) {
      run();
    }
  }

  private String plugins_name = ij.IJ.getDirectory("plugins");

  /**
   * ImageJ entry point; arg is not read. It asks for an image, loads parameters.txt from that
   * image's folder as dialog defaults, writes the edited values back to parameters.txt, then runs
   * the detection.
   */
  public void run(String arg) {
    // start save/load "working dir" for SOS
    path = Prefs.get("sos2.lastDir", IJ.getDirectory("plugins"));
    isShowMultifitDebugImages = Prefs.get("sos2.debug.showmultifitdebugimage", isShowMultifitDebugImages);
    isShowSuperresolutionImage = Prefs.get("sos2.debug.showsuperresolutionimage", isShowSuperresolutionImage);
    OpenDialog od = new OpenDialog("Select Image", path, "");
    // A null file name means the user cancelled, so nothing is loaded or saved.
    if (od.getFileName() == null) {
      return; // cancel selected
    }
    Prefs.set("sos2.lastDir", od.getDirectory());
    path = od.getDirectory() + od.getFileName();
    isRunFromConsole = false; // enable the gui.
    isRunAsBatch = false;
    // initializeParameters runs before the dialog so the fields show the saved values rather than
    // the static defaults.
    if (initializeParameters()) {
      //************************************* START GUI_PARAMETERS DIALOG *********
      GenericDialog gd = new GenericDialog("Parameters");
      // Fields are read back with getNextNumber/getNextBoolean in the order they are added, so
      // both lists must be reordered together.
      gd.addNumericField("Minimum spot intensity (above the background) : ", I_min, 1, 5, "***");
      gd.addNumericField("Maximum spot intensity (above the background) : ", I_max, 1, 5, "***");
      gd.addNumericField("Minimum stdev (sigma) of Gaussian PSF : ", s_min, 2, 5, "***");
      gd.addNumericField("Maximum stdev (sigma) of Gaussian PSF : ", s_max, 2, 5, "***");
      gd.addNumericField("Step in the spot intesity range (for greedy search) : ", dI, 3, 5, "");
      gd.addNumericField("Step in the PSF sigma range (for greedy search) : ", dS, 3, 5, "");
      gd.addNumericField("Size of (n x n)-patch for Gaussian PSF fit, n = 3, 5, 7... : ", sizeFitWindow, 0, 5, "");
      gd.addNumericField("Number of multiple PSFs to fit within one blob (spot), (0 - no multifit) : ", maxNofGaussMixtureComponents, 0, 5, "");
      gd.addNumericField("Stdev for wavelet-filtering (for local max. search) : ", w_thresh, 2, 5, "");
      gd.addNumericField("Number of frames to process (0 - process the whole stack) : ", nrOfFrames, 0, 5, "");
      gd.addCheckbox("If the mask-image is used, use only the first frame from the mask-stack? ", isUseFirstMaskFrameOnly);
      gd.addCheckbox("Show debug info in log window?", isDebug);
      gd.addCheckbox("Show debug images with the results of multifitting?", isShowMultifitDebugImages);
      gd.addCheckbox("Show debug reconstructed super-resolution image?", isShowSuperresolutionImage);
      gd.addMessage("*** main parameters to change", Font.getFont("Helvetica"), Color.blue);

      gd.showDialog();
      if (gd.wasCanceled()) {
        return;
      }

      // Values are read in the same order as the fields above.
      I_min = gd.getNextNumber();
      I_max = gd.getNextNumber();
      s_min = gd.getNextNumber();
      // A sigma of zero or less is replaced by 0.1.
      if (s_min <= 0) {
        IJ.log("sigma_min=0 is not allowed, instead sigma_min=0.1 will be used");
        s_min = 0.1;
      }
      s_max = gd.getNextNumber();
      dI = gd.getNextNumber();
      dS = gd.getNextNumber();
      // The casts truncate, so an entry of 5.7 gives a window size of 5.
      sizeFitWindow = (int) gd.getNextNumber();
      maxNofGaussMixtureComponents = (int) gd.getNextNumber();
      w_thresh = (float) gd.getNextNumber();
      nrOfFrames = (int) gd.getNextNumber();
      isUseFirstMaskFrameOnly = gd.getNextBoolean();
      isDebug = gd.getNextBoolean();
      debugMode = (isDebug) ? 1 : 0;
      isShowMultifitDebugImages = gd.getNextBoolean();
      isShowSuperresolutionImage = gd.getNextBoolean();
      Prefs.set("sos2.debug.showmultifitdebugimage", isShowMultifitDebugImages);
      Prefs.set("sos2.debug.showsuperresolutionimage", isShowSuperresolutionImage);

      // The array order must match the indexes initializeParameters reads back: 0 pixelSize
      // through 8 nrOfFrames, 9 window size, 10 mixture count, 11 w_thresh, 12 and 13 the two
      // flags, 14 deltaT, 15 gapT, 16 dI, 17 dS, for 18 values in all.
      SM_Tools_IO.saveParametersToFile(new double[]{pixelSize, samplingTime, stdev_D, stdev_scale, I_min, I_max, s_min, s_max, nrOfFrames,
                sizeFitWindow, maxNofGaussMixtureComponents, w_thresh, (isUseFirstMaskFrameOnly) ? 1 : 0, (isDebug) ? 1 : 0, deltaT, gapT, dI, dS}, od.getDirectory());
      SM_Tools_IO.saveParametersToReportFile(od.getDirectory(), 1);
      // ************************************* END GUI_PARAMETERS DIALOG *********
      run();
    }
  }

  // ********************************        THE BIG METHOD         ***************************
  public static void run() {

    // Every later step reads the stack from this ImagePlus, and it is also the image shown at the
    // end.
    imp = IJ.openImage(path);

    // When the stack carries Z-slices, the slices are turned into time frames if they outnumber
    // the frames (e.g. 500 slices and 1 frame become 1 slice and 500 frames). The file at path is
    // then overwritten with the result.
    if (imp.getNSlices() != 1) {
      IJ.log("... the number of Z-slices in the current sequence is " + imp.getNSlices() + " but SHOULD BE 1.. fixing...");
      imp.unlock();
      int Nt = imp.getNFrames();
      int Nz = imp.getNSlices();

      if (Nz > 1 && Nz > Nt) {
        imp.setDimensions(imp.getNChannels(), 1, Nz);
      }
      IJ.saveAs(imp, "Tiff", path);
    }

    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    int nrOfProcessors = Runtime.getRuntime().availableProcessors();
    // initializeParameters resets nrOfCPUCores to 0, so this uses every available processor unless
    // the field is changed between the two calls.
    nrOfProcessors = (nrOfCPUCores == 0) ? nrOfProcessors : nrOfCPUCores;

    IOTools.debugMode = debugMode; // debugMode is a static field in IOTools
    IOTools.log("----------------------------------------------------------------------------------------------------");
    if (debugMode == 1) {
      WindowManager.getFrame("Log").setLocation(30, 90);
      WindowManager.getFrame("Log").setSize(600, 500);
    }
    IOTools.log(" ... Gaussian Fitting started on " + sdf.format(cal.getTime()));
    IOTools.log(" ... running using " + nrOfProcessors + " CPU cores");
    IOTools.log(" ... opening " + StringUtils.getFileName(path));

    dimsx = imp.getWidth();
    dimsy = imp.getHeight();
    dimsz = imp.getNSlices();
    // Example: with nrOfFrames 1000 and a 300-frame stack, dimst becomes 300; with nrOfFrames 0,
    // all frames are used.
    dimst = (nrOfFrames == 0) ? imp.getNFrames() : nrOfFrames;
    dimst = (dimst > imp.getNFrames()) ? imp.getNFrames() : dimst;
    ImageProcessor ipMask = null;
    ImageProcessor ipMaskControl = null;

    // The mask is looked up only in the image's own folder under the fixed name mask.tif.
    String maskFile = StringUtils.getFileDirectoryWithFileSeparator(path) + "mask.tif";
    File file = new File(maskFile);
    if (file.exists()) {
      isMaskFileExists = true;
      impMask = IJ.openImage(maskFile);
      IOTools.log(" ... mask.tif is found, specified ROI will be used");
      // Per-frame masks need a stack; a single-image mask without the first-frame option stops the
      // run before any work is done.
      if (!isUseFirstMaskFrameOnly && impMask.getStackSize() == 1) {
        IJ.showMessage("The mask-image is a single image (not a stack)!\n Select *use only the first frame* in the configuration dialog");
        IJ.showMessage("!!! FIX THE PROBLEM AND RERUN PLUGIN !!!" + isUseFirstMaskFrameOnly);
        return;
      }
      // With the first-frame option, the one processor chosen here is reused for all frames;
      // otherwise the frame loops pick a slice per frame.
      ipMask = (isUseFirstMaskFrameOnly) ? impMask.getStack().getProcessor(1) : null;
    } else {
      isMaskFileExists = false;
      impMask = null;
    }


    // Same lookup and checks as for mask.tif, for mask-control.tif.
    String maskControlFile = StringUtils.getFileDirectoryWithFileSeparator(path) + "mask-control.tif";
    File fileControl = new File(maskControlFile);
    if (fileControl.exists()) {
      isMaskControlExists = true;
      impMaskControl = IJ.openImage(maskControlFile);
      IOTools.log(" ... mask-control.tif is found, detections for drift correction will be saved to detections-control.txt");
      if (!isUseFirstMaskFrameOnly && impMaskControl.getStackSize() == 1) {
        IJ.showMessage("The mask-image is a single image (not a stack)!\n Select *use only the first frame* in the configuration dialog");
        IJ.showMessage("!!! FIX THE PROBLEM AND RERUN PLUGIN !!!");
        return;
      }
      ipMaskControl = (isUseFirstMaskFrameOnly) ? impMaskControl.getStack().getProcessor(1) : null;
    } else {
      isMaskControlExists = false;
      impMaskControl = null;
    }

    // Splits the frames into full groups and a remainder, e.g. 103 frames on 8 processors give
    // dimst = 96 and dimst_rest = 7.
    int dimst_rest = dimst - (dimst / nrOfProcessors) * nrOfProcessors;
    dimst = (dimst / nrOfProcessors) * nrOfProcessors;
    // Intensity grid size, e.g. I_min 10, I_max 270, dI 1 give 261 values from 10 to 270.
    int n_I = (int) Math.round((I_max - I_min) / dI) + 1;
    if (n_I < 3) {
      IJ.error("Number of steps for Intensity is low, descrease the step size dI or broaden the Intensity range\n" + "(I_max - I_min) / dI=" + n_I);
      return;
    }
    double[] arrI = new double[n_I];
    for (int i = 0; i < n_I; i++) {
      arrI[i] = I_min + i * dI;
    }

    // Snaps I_max to the grid, e.g. I_min 10, I_max 15.4, dI 2: round(2.7) + 1 = 4 values (10, 12,
    // 14, 16), so I_max becomes 16.
    I_max = arrI[n_I - 1]; // recalculate the Imax: maybe it doesn't coinside w/ the one entered
    // Example: s_min 0.4, s_max 1.8, dS 0.02 give round(70) + 1 = 71 sigma levels.
    int n_S = (int) Math.round((s_max - s_min) / dS) + 1;
    if (n_S < 3) {
      IJ.error("Number of steps for sigma is low, descrease the step size dS or broaden the sigma range\n" + "(s_max - s_min) / dS=" + n_S);
      return;
    }
    double[] arrS = new double[n_S];
    for (int i = 0; i < n_S; i++) {
      arrS[i] = s_min + i * dS;
    }
    s_max = arrS[n_S - 1];  // recalculate the Smax: maybe it doesn't coinside w/ the one entered, maybe differs by +-dS

    // Stored negated so that adding currentTimeMillis later yields the elapsed milliseconds.
    long time0 = -System.currentTimeMillis(); // time
    IOTools.log(" ... allocating kernels (for " + n_S + " levels of sigma) ");

    // THE PART TO RE-CHECK THE OPTIMIZATION
    GaussNDsym = new float[n_S][Nxy][Nxy][][];
    GaussND = new float[n_S][Nxy][Nxy][][];

    GaussMaskGenerator_mth.GaussND = GaussND; // this is a field for storing the pre-calculated kernels
    GaussMaskGenerator_mth.GaussNDsym = GaussNDsym; // symmetrized version

    // One thread per sigma level regardless of the processor count; every one is joined before
    // fitting starts, because the fitting jobs read these kernels.
    GaussMaskGenerator_mth[] task = new GaussMaskGenerator_mth[n_S];
    Thread[] thr = new Thread[n_S];

    for (int ss = 0; ss < n_S; ss++) {
      task[ss] = new GaussMaskGenerator_mth(sizeFitWindow, Nxy, ss, arrS);
      thr[ss] = new Thread(task[ss]);
      thr[ss].start();
    }
    for (int ss = 0; ss < n_S; ss++) {
      try {
        // An interrupt only prints a message; the loop continues with the next thread.
        thr[ss].join();
      } catch (InterruptedException e) {
        System.out.println("Interrupted Exception caught");
      }
    }
    IOTools.log(" ... allocating kernels (for " + n_S + " levels of sigma) ... done in " + ((time0 + System.currentTimeMillis()) / 1000.0) + " sec");
    IOTools.log(" ... running the main part ");
    time0 = -System.currentTimeMillis();


    // Worker arrays sized to the processor count and reused by every group; the static kernels are
    // set before any job is built.
    LocalMaxima_mth[] jobs = new LocalMaxima_mth[nrOfProcessors];
    LocalMaxima_mth.GaussND = GaussND;
    GaussianFitting_mth[] jobsOptimization = new GaussianFitting_mth[nrOfProcessors];
    GaussianFitting_mth.GaussND = GaussND; // set the static kernel
    GaussianFitting_mth.GaussNDsym = GaussNDsym; // set the symmetrized kernel


    // Each double[] holds x and y at 0 and 1, the frame index at 2, intensity at 3 and sigma at 4,
    // as read below.
    LinkedList<double[]> allDetections = new LinkedList();
    LinkedList<double[]> suspiciousDetections = new LinkedList(); // suspicious for multifitting

    // Each pass handles frames t to t + nrOfProcessors - 1; stack processors are 1-based, hence t
    // + jt + 1.
    for (int t = 0; t < dimst; t += nrOfProcessors) {  // main LOOP starts here

      long time_loop = -System.currentTimeMillis(); // time-20

      for (int jt = 0; jt < nrOfProcessors; jt++) { // nrOfProcessors
        if (!isUseFirstMaskFrameOnly) {
          ipMask = (isMaskFileExists) ? impMask.getStack().getProcessor(t + 1 + jt) : null;
          ipMaskControl = (isMaskControlExists) ? impMaskControl.getStack().getProcessor(t + 1 + jt) : null;
        }
        // Each LocalMaxima_mth gets one frame's pixels and masks, and later provides a padded
        // image and its local maxima.
        jobs[jt] = new LocalMaxima_mth(
                imp.getStack().getProcessor(t + jt + 1).getPixels(), dimsx, dimsy, imp.getType(), w_thresh, sizeFitWindow, padX, padY, Nxy, ipMask, ipMaskControl);
        jobs[jt].start();
      }
      // All detection jobs are joined before fitting, because each fitting job consumes its job's
      // padded image and maxima.
      for (int jt = 0; jt < nrOfProcessors; jt++) { // nrOfProcessors
        try {
          jobs[jt].join();
        } catch (InterruptedException ex) {
          System.out.print("Exception: cannot finish jobs ");
        }
      }

      for (int jt = 0; jt < nrOfProcessors; jt++) { // nrOfProcessors
        // The padded image is indexed [row][column], so its width is the row length and its height
        // is the row count.
        double[][] imageZZ = jobs[jt].getPaddedImage();
        int dimsx_padded = imageZZ[0].length;
        int dimsy_padded = imageZZ.length;
        // The frame index t + jt passed here is the value that later appears as the detection's
        // frame.
        jobsOptimization[jt] = new GaussianFitting_mth(jobs[jt].getLocalMaxima(), s_min, s_max, I_min, I_max, n_I, n_S, Nxy, sizeFitWindow,
                arrI, arrS, jobs[jt].getPaddedImage(), dimsx_padded, dimsy_padded, padX, padY, t + jt);
        jobsOptimization[jt].start();
      }
      for (int jt = 0; jt < nrOfProcessors; jt++) { // nrOfProcessors
        try {
          jobsOptimization[jt].join();
        } catch (InterruptedException ex) {
          System.out.print("Exception: cannot finish jobs ");
        }
      }
      // Removes the padding in place, e.g. padX 3 turns a fitted x of 12.4 into 9.4.
      for (int i = 0; i < jobsOptimization.length; i++) {
        LinkedList<double[]> xy = jobsOptimization[i].getDetectedSpots();
        ListIterator<double[]> it = xy.listIterator();
        while (it.hasNext()) {
          double[] point = it.next();
          point[0] -= padX;
          point[1] -= padY;

          allDetections.add(point);
        }
      }

      if (debugMode != 1) {
        for (int iii = 0; iii < nrOfProcessors; iii++) {
          IOTools.print("*");
        }
      } else {
        // The counts shown come only from the first job of the group.
        IJ.log("\\Update: ... processed frames: " + (t + nrOfProcessors) + " (" + (dimst + dimst_rest) + ") "
                + " with speed " + ((time_loop + System.currentTimeMillis()) / 1000.0) + " sec per " + nrOfProcessors
                + " frames, found " + jobsOptimization[0].getDetectedSpots().size() + " (" + jobs[0].getLocalMaxima().size() + ")");
      }

    } // main LOOP ends here
    //********** REST PART OF THE LOOP
    long time_loop = -System.currentTimeMillis(); // time-20

    // Remainder frames dimst to dimst + dimst_rest - 1, using only the first dimst_rest worker
    // slots; nothing runs when the frame count divides evenly.
    for (int jt = 0; jt < dimst_rest; jt++) { // dimst_rest
      if (!isUseFirstMaskFrameOnly) {
        ipMask = (isMaskFileExists) ? impMask.getStack().getProcessor(dimst + 1 + jt) : null;
        ipMaskControl = (isMaskControlExists) ? impMaskControl.getStack().getProcessor(dimst + 1 + jt) : null;
      }
      jobs[jt] = new LocalMaxima_mth(
              imp.getStack().getProcessor(dimst + jt + 1).getPixels(), dimsx, dimsy, imp.getType(), w_thresh, sizeFitWindow, padX, padY, Nxy, ipMask, ipMaskControl);
      jobs[jt].start();
    }
    for (int jt = 0; jt < dimst_rest; jt++) { // dimst_rest
      try {
        jobs[jt].join();
      } catch (InterruptedException ex) {
        System.out.print("Exception: cannot finish jobs ");
      }
    }

    for (int jt = 0; jt < dimst_rest; jt++) { // dimst_rest
      double[][] imageZZ = jobs[jt].getPaddedImage();
      int dimsx_padded = imageZZ[0].length;
      int dimsy_padded = imageZZ.length;
      jobsOptimization[jt] = new GaussianFitting_mth(jobs[jt].getLocalMaxima(), s_min, s_max, I_min, I_max, n_I, n_S, Nxy, sizeFitWindow,
              arrI, arrS, jobs[jt].getPaddedImage(), dimsx_padded, dimsy_padded, padX, padY, dimst + jt);
      jobsOptimization[jt].start();
    }
    for (int jt = 0; jt < dimst_rest; jt++) { // dimst_rest
      try {
        jobsOptimization[jt].join();
      } catch (InterruptedException ex) {
        System.out.print("Exception: cannot finish jobs ");
      }
    }
    // Same padding removal as in the main loop, for the remainder frames.
    for (int i = 0; i < (dimst_rest); i++) { // dimst_rest
      LinkedList<double[]> xy = jobsOptimization[i].getDetectedSpots();
      ListIterator<double[]> it = xy.listIterator();
      while (it.hasNext()) {
        double[] point = it.next();
        point[0] -= padX;
        point[1] -= padY;
        allDetections.add(point);
      }
    }

    if (debugMode != 1) {
      for (int iii = 0; iii < nrOfProcessors; iii++) {
        IOTools.print("*");
      }
    } else {
      // Slot 0 may still hold the last full group's job when there is no remainder, so the counts
      // can come from that group.
      IJ.log("\\Update: ... processed frames: " + (dimst + dimst_rest) + " (" + (dimst + dimst_rest) + ") "
              + " with speed " + ((time_loop + System.currentTimeMillis()) / 1000.0) + " sec per " + nrOfProcessors
              + " frames, found " + jobsOptimization[0].getDetectedSpots().size() + " (" + jobs[0].getLocalMaxima().size() + ")");
    }


    // *** FIRST * estimate the mean values of I0, sigma0
    // ******* A.VERY IMPORTANT PROBLEM. IF THERE ARE A LOT OF SPOTS THAT WERE DETECTED ON THE BOUNDARIES
    // ******* (BE IT ARBITRARY) THE PARAMETERS (I0, sigma0) WILL BE MOVED FURTHER FROM THE ACTUAL VALS.

    // Let us cout how many spots touched the Smax, Smin, Imax, Imin

    s_threshold = s_max - 0.1; // if the spot was detected with sigma more that s_threshold
    // Counts of detections within one grid step of each search limit; they are only logged.
    int N_touch_Smax = 0, N_touch_Smin = 0, N_touch_Imax = 0, N_touch_Imin = 0;
    int nAll = allDetections.size();
    for (ListIterator<double[]> it = allDetections.listIterator(); it.hasNext();) {
      double[] point = it.next();
      // Example: s_min 0.4 and dS 0.02 count every sigma below 0.42.
      if (point[4] < s_min + dS) {
        N_touch_Smin++;
      }
      if (point[4] > s_max - dS) {
        N_touch_Smax++;
      }
      if (point[3] < I_min + dI) {
        N_touch_Imin++;
      }
      if (point[3] > I_max - dI) {
        N_touch_Imax++;
      }

      // Moves the spot out of allDetections through the iterator, so the mean below excludes it;
      // nAll was taken before removal and still includes it.
      if (point[4] >= s_threshold) {  // if sigma > s_threshold = s_max-0.1
        suspiciousDetections.add(point);
        it.remove();
      }
    }
    IOTools.log(" ... nr. of spots (out of " + nAll + ") that touched smin, smax, Imin, Imax: " + N_touch_Smin + " " + N_touch_Smax + " " + N_touch_Imin + " " + N_touch_Imax);


    // Welford's running mean and sum of squared deviations, turned into sample standard deviations
    // afterwards. Example: intensities 10 then 20 give I0 = 15 and M2 = 0 + 10 * 5 = 50, so
    // sqrt(50 / 1) ≈ 7.07. A single detection gives 0 / 0, i.e. NaN.
    double I0 = 0.0, sigma0 = 0.0, M2_I0 = 0.0, M2_sigma0 = 0.0;
    int n = 0;
    for (ListIterator<double[]> it = allDetections.listIterator(); it.hasNext();) {
      n++;
      double[] point = it.next();
      double deltaI = point[3] - I0;
      double deltaS = point[4] - sigma0;
      I0 += deltaI / n;
      sigma0 += deltaS / n;
      M2_I0 += deltaI * (point[3] - I0);
      M2_sigma0 += deltaS * (point[4] - sigma0);
    }
    M2_I0 = Math.sqrt(M2_I0 / (n - 1));
    M2_sigma0 = Math.sqrt(M2_sigma0 / (n - 1));
    IOTools.log("\n ... estimated parameters for single molecule (I, sigma) " + myRound(I0) + "+/-" + myRound(M2_I0)
            + "   " + myRound(sigma0) + "+/-" + myRound(M2_sigma0));
    LinkedList<double[]> resolvedDetections = new LinkedList();

    // Each mixture job covers 10 consecutive suspicious spots, so one round covers nrOfProcessors
    // * 10 spots.
    int sizeOfBatch = 10;
    if (maxNofGaussMixtureComponents > 0 && suspiciousDetections.size() > 0) {
      // Example: 8 processors and 175 suspicious spots give blocks of 80, so NN = 2 rounds and
      // NN_rest = 15 spots.
      int NN_rest = suspiciousDetections.size() - ((suspiciousDetections.size() / (nrOfProcessors * sizeOfBatch)) * nrOfProcessors * sizeOfBatch);
      int NN = suspiciousDetections.size() / (nrOfProcessors * sizeOfBatch);
      GaussianMixtureFitting_mth[] jobsGMM = new GaussianMixtureFitting_mth[nrOfProcessors];
      // Shared inputs are set once as statics; each job only receives an inclusive index range
      // into suspiciousDetections.
      GaussianMixtureFitting_mth.setStaticParameters(imp, suspiciousDetections, sizeFitWindow, sigma0);
      IOTools.log(" ... resolving mixtures for = " + (NN * nrOfProcessors * sizeOfBatch) + " + "
              + NN_rest + " spots\n\n");
      if (NN > 0) {
        for (int t = 0; t < (NN); t++) { // main LOOP starts here

          time_loop = -System.currentTimeMillis(); // time-20

          for (int jt = 0; jt < nrOfProcessors; jt++) { // nrOfProcessors
            // With 8 processors, job jt in round t covers indexes t * 80 + jt * 10 through that
            // value + 9.
            jobsGMM[jt] = new GaussianMixtureFitting_mth(t * (nrOfProcessors * sizeOfBatch) + jt * sizeOfBatch,
                    t * (nrOfProcessors * sizeOfBatch) + jt * sizeOfBatch + sizeOfBatch - 1, I0, sigma0, maxNofGaussMixtureComponents);
            jobsGMM[jt].start();
          }

          for (int jt = 0; jt < nrOfProcessors; jt++) { // nrOfProcessors
            try {
              jobsGMM[jt].join();
            } catch (InterruptedException ex) {
              System.out.print("Exception: cannot finish jobs ");
            }
          }
          if (debugMode != 1) {
            for (int iii = 0; iii < nrOfProcessors; iii++) {
              IOTools.print("*");
            }
          } else {
            IJ.log("\\Update: ... processed spots: " + ((t + 1) * (nrOfProcessors * sizeOfBatch) + sizeOfBatch) + " (" + (suspiciousDetections.size()) + ") "
                    + " with speed " + ((time_loop + System.currentTimeMillis()) / 1000.0) + " sec per " + (nrOfProcessors * sizeOfBatch)
                    + " spots");
          }

          // Results are collected only after every job of the round has been joined.
          for (int i = 0; i < nrOfProcessors; i++) {
            LinkedList<double[]> xy = jobsGMM[i].getDetections();
            ListIterator<double[]> it = xy.listIterator();
            while (it.hasNext()) {
              resolvedDetections.add(it.next());
            }
          }
        } // main LOOP0 ends here
      }
      //********** REST PART OF THE LOOP // resolves the rest of the spots (not multiple of nrOfProcessors)

      jobsGMM[0] = new GaussianMixtureFitting_mth(NN * (nrOfProcessors * sizeOfBatch), NN * (nrOfProcessors * sizeOfBatch) + NN_rest - 1, I0, sigma0, maxNofGaussMixtureComponents);
      jobsGMM[0].start();
      try {
        jobsGMM[0].join();
      } catch (InterruptedException ex) {
        System.out.print("Exception: cannot finish jobs ");
      }
      if (debugMode != 1) {
        for (int iii = 0; iii < nrOfProcessors; iii++) {
          IOTools.print("*");
        }
      } else {
        IJ.log("\\Update: ... processed spots: " + (suspiciousDetections.size()) + " (" + (suspiciousDetections.size()) + ") "
                + " with speed " + ((time_loop + System.currentTimeMillis()) / 1000.0) + " sec per " + (nrOfProcessors * sizeOfBatch)
                + " spots");
      }

      LinkedList<double[]> xy = jobsGMM[0].getDetections();
      ListIterator<double[]> it = xy.listIterator();
      while (it.hasNext()) {
        resolvedDetections.add(it.next());
      }

      IOTools.log(" ... resolved spots received ...");
      // show images the multifit plugin is run not from batch and multifit is active
      if (!isRunAsBatch && isShowMultifitDebugImages) {
        GaussianMixtureFitting_mth.showDebugImages();
      }


      // One bucket per frame, indexed by the rounded frame value at point[2], so a resolved spot's
      // frame must lie in 0 to dimst + dimst_rest - 1.
      ArrayList<ArrayList<double[]>> allDetectionsArray = new ArrayList<ArrayList<double[]>>();
      for (int i = 0; i < (dimst + dimst_rest); i++) {
        allDetectionsArray.add(new ArrayList<double[]>());
      }
      for (ListIterator<double[]> it1 = allDetections.listIterator(); it1.hasNext();) {
        double[] point = it1.next();
        allDetectionsArray.get((int) Math.round(point[2])).add(point);
      }
      // A resolved spot is kept only if its rounded position lies inside the image and, for every
      // detection already in its frame, the squared distance is at least point0[9]. The buckets
      // are filled before this loop, so resolved spots are not compared with one another.
      for (ListIterator<double[]> it1 = resolvedDetections.listIterator(); it1.hasNext();) {
        double[] point0 = it1.next();
        boolean add = Math.round(point0[0]) >= 0 && Math.round(point0[0]) < dimsx && Math.round(point0[1]) >= 0 && Math.round(point0[1]) < dimsy;
        for (double[] point1 : allDetectionsArray.get((int) Math.round(point0[2]))) {
          // following code checks for all detections, maybe it should check only against the spot that was being split, or
          // all spots resulted from the split !! => it adds an uneccessary check
          double distance = Math.pow(point0[0] - point1[0], 2.0) + Math.pow(point0[1] - point1[1], 2.0);
          if (distance < point0[9]) {
            add = false;
            break;
          }
        }
        if (add) {
          // Accepted spots join allDetections, so the mask-control split and all outputs include
          // them.
          allDetections.add(point0);
        }
      }

    }
    //*********************************************
    //* SEPARATE THE SPOTS (DETECTED) IN OR BEYOND MASK-CONTROL AREA
    LinkedList<double[]> detectedSpotsMaskControl = new LinkedList(); // detections that belong to the mask-control area
    // Spots whose rounded position hits a non-zero pixel of mask-control are moved out of
    // allDetections into their own output file. With per-frame masks, the slice is 1 + the spot's
    // frame index. Each frame of mask-control is first taken as 8 bits and eroded twice, which grows
    // its non-zero area by 2 pixels.
    if (isMaskControlExists) {
      ImageStack masksControl = new ImageStack(impMaskControl.getWidth(), impMaskControl.getHeight());
      for (int s = 1; s <= impMaskControl.getStackSize(); s++) {
        // Converts to 8 bits without scaling before eroding.
        ipMaskControl = impMaskControl.getStack().getProcessor(s).convertToByte(false);
        ipMaskControl.erode();
        ipMaskControl.erode();
        masksControl.addSlice(ipMaskControl);
      }
      // Replaces the stack of impMaskControl with the eroded masks, so later reads of that field
      // see the processed version.
      impMaskControl.setStack(masksControl);
      String maskControlCoordinatesPerFrame = StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.mask-control.txt";
      // Slice 1 is used for every spot when only the first mask frame is used.
      ipMaskControl = impMaskControl.getStack().getProcessor(1); // also set the debug-copy: first frame
      for (ListIterator<double[]> it = allDetections.listIterator(); it.hasNext();) {
        double[] xy_pos = it.next();
        if (!isUseFirstMaskFrameOnly) {
          // Per-frame masks use the slice at 1 + the spot's rounded frame index.
          ipMaskControl = impMaskControl.getStack().getProcessor(1 + (int) Math.round(xy_pos[2])); // move to the next debug-copy
        }
        int xi = (int) Math.round(xy_pos[0]);
        int yi = (int) Math.round(xy_pos[1]);
        if (ipMaskControl.get(xi, yi) != 0) {
          detectedSpotsMaskControl.add(xy_pos);
          it.remove();
        }
      }
    }

    // ********      SAVE THE RESULTS DETECTIONS TO THE TXT FILE AND TO MDF FILE *******************
    IOTools.saveDetectionsToTXTFile(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.txt", allDetections);
    IOTools.convertDetectionsToMDF(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.txt", I_min, Double.MAX_VALUE, s_min, s_max, Double.MAX_VALUE);
    if (isMaskControlExists) {
      IOTools.saveDetectionsToTXTFile(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.mask-control.txt", detectedSpotsMaskControl);
      IOTools.convertDetectionsToMDF(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.mask-control.txt", I_min, Double.MAX_VALUE, s_min, s_max, Double.MAX_VALUE);
    }



    // Only after run(String): it saves the user's MTrackJ_ preferences, sets display values, opens
    // the MDF file, then restores the saved values. The set must come before runPlugIn and the
    // restore after it.
    if (!isRunFromConsole) {
      imp.show(); // show the image
      int winid = ij.WindowManager.getCurrentImage().getID();
      boolean mtj_savechanges = Prefs.get("mtj.savechanges", false);
      boolean mtj_showonlytrackscurrentchannel = Prefs.get("mtj.showonlytrackscurrentchannel", true);
      boolean mtj_showonlypointscurrenttime = Prefs.get("mtj.showonlypointscurrenttime", true);
      boolean mtj_showonlytrackscurrenttime = Prefs.get("mtj.showonlytrackscurrenttime", true);
      boolean mtj_confirmquit = Prefs.get("mtj.confirmquit", false);
      boolean mtj_showactivetrack = Prefs.get("mtj.showactivetrack", true);
      boolean mtj_showfinishedtracks = Prefs.get("mtj.showfinishedtracks", true);
      boolean mtj_usedispmdf = Prefs.get("mtj.usedispmdf", false);
      int mtj_trackwidth = (int) Prefs.get("mtj.trackwidth", 1);
      int mtj_coloring = (int) Prefs.get("mtj.coloring", 1);
      int mtj_fontsize = (int) Prefs.get("mtj.fontsize", 0);
      int mtj_pointsize = (int) Prefs.get("mtj.pointsize", 24);
      int mtj_pointshape = (int) Prefs.get("mtj.pointshape", 0);
      int mtj_pointstyle = (int) Prefs.get("mtj.pointstyle", 0);
      Prefs.set("mtj.savechanges", false);
      Prefs.set("mtj.showonlytrackscurrentchannel", true);
      Prefs.set("mtj.showonlypointscurrenttime", true);
      Prefs.set("mtj.showonlytrackscurrenttime", true);
      Prefs.set("mtj.confirmquit", false);
      Prefs.set("mtj.showactivetrack", true);
      Prefs.set("mtj.showfinishedtracks", true);
      Prefs.set("mtj.usedispmdf", true);
      Prefs.set("mtj.trackwidth", 1);
      Prefs.set("mtj.coloring", 1);
      Prefs.set("mtj.fontsize", 14);
      Prefs.set("mtj.pointsize", 24);
      Prefs.set("mtj.pointshape", 0);
      Prefs.set("mtj.pointstyle", 0);
      // The argument is the window id and the MDF path, joined by a comma; the file name is
      // detections.txt.mdf.
      IJ.runPlugIn("MTrackJ_", winid + "," + StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.txt" + ".mdf");
      Prefs.set("mtj.savechanges", mtj_savechanges);
      Prefs.set("mtj.showonlytrackscurrentchannel", mtj_showonlytrackscurrentchannel);
      Prefs.set("mtj.showonlypointscurrenttime", mtj_showonlypointscurrenttime);
      Prefs.set("mtj.showonlytrackscurrenttime", mtj_showonlytrackscurrenttime);
      Prefs.set("mtj.confirmquit", mtj_confirmquit);
      Prefs.set("mtj.showactivetrack", mtj_showactivetrack);
      Prefs.set("mtj.showfinishedtracks", mtj_showfinishedtracks);
      Prefs.set("mtj.usedispmdf", mtj_usedispmdf);
      Prefs.set("mtj.trackwidth", mtj_trackwidth);
      Prefs.set("mtj.coloring", mtj_coloring);
      Prefs.set("mtj.fontsize", mtj_fontsize);
      Prefs.set("mtj.pointsize", mtj_pointsize);
      Prefs.set("mtj.pointshape", mtj_pointshape);
      Prefs.set("mtj.pointstyle", mtj_pointstyle);
    }

    // time0 was reset when the main part started, so this covers frame processing onward, not
    // kernel allocation; e.g. 90500 ms logs 90.50 sec and 1.51 min.
    time0 += System.currentTimeMillis();
    IOTools.log(" ... done in " + IJ.d2s((double) time0 / 1000, 2) + " sec, or in " + IJ.d2s((double) time0 / 1000 / 60, 2) + " min.");
    IOTools.log("----------------------------------------------------------------------------------------------------");


    // show rendered high quality images
    if (!isRunAsBatch && isShowSuperresolutionImage) {
      // Example: with the defaults the scale argument is 0.067 * 1000 = 67.
      SuperResolutionImage imgSuperResolution = new SuperResolutionImage(allDetections, dimsx, dimsy, pixelSize * pixelSubresolutionFactor, 10.0, true);
      imgSuperResolution.showSuperResolutionImage();
    }

    // The presence of activation.csv in the image folder switches on the comparison: the
    // detections are exported to CSV and scored against it with 100.0 as the last argument.
    File gt_file = new File(StringUtils.getFileDirectoryWithFileSeparator(path) + "activation.csv");
    if (gt_file.exists()) {
      IOTools.saveDetectionsToCSV(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.sos.csv", allDetections, pixelSize * pixelSubresolutionFactor);
      PerformanceMeasures PM = new PerformanceMeasures(StringUtils.getFileDirectoryWithFileSeparator(path) + "activation.csv",
              StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.sos.csv", 100.0);
      double[] results = PM.getResults();

      IJ.log("\nTol.\tTotal \tIntersec.\tJacc \t\tF-sc\tPrec\tRecall\t\tRMSD \ts_min \tI_min \tw_thresh");
      // Prints result indexes 0, 12, 1 and then 2 to 6, in the order of the header above, followed
      // by the three detection parameters.
      IJ.log(results[0] + "\t" + results[12] + "\t" + (int) results[1] + "\t\t" + myRound(results[2]) + "\t\t" + myRound(results[3])
              + "\t" + myRound(results[4]) + "\t" + myRound(results[5]) + "\t\t" + myRound(results[6]) + "\t" + s_min + "\t" + I_min
              + "\t" + w_thresh + "\n");
      IJ.log("--------------------------------------------------------------------------------------------------");

      String res_file_name = StringUtils.getFileDirectoryWithFileSeparator(path) + "results.txt";

      // The run that creates results.txt writes the header line first; every run appends its row.
      File res_file = new File(res_file_name); // first check if the file results.txt exists or not
      // The header is written only when results.txt does not exist yet; if that write fails, the
      // run returns before appending its row.
      if (!res_file.exists()) {
        BufferedWriter writer = null;
        try {
          writer = new BufferedWriter(new FileWriter(res_file_name));
          writer.write("Tol " + "\t" + "Total " + "\t" + "Intersec " + "\t" + " Jacc " + "\t" + "F-sc " + "\t" + "Prec " + "\t" + "Recall " + "\t" + "RMSD " + "\t" + "s_min " + "\t" + "I_min " + "\t" + "w_thresh");
          writer.newLine();
          writer.flush();
          writer.close();
        } catch (IOException ex) {
          IOTools.log("[ERROR]: Cannot save results into results.txt");
          IOTools.log(ex.getMessage());
          return; // exit the program
        }
      }
      {
        BufferedWriter writer = null;
        try {
          // Opened in append mode, so each run adds one row below the earlier ones.
          writer = new BufferedWriter(new FileWriter(res_file_name, true));
          writer.write(results[0]
                  + "\t"
                  + results[12]
                  + "\t"
                  + (int) results[1]
                  + "\t"
                  + myRound(results[2])
                  + "\t"
                  + myRound(results[3])
                  + "\t"
                  + myRound(results[4])
                  + "\t"
                  + myRound(results[5])
                  + "\t"
                  + myRound(results[6])
                  + "\t" + s_min + "\t" + I_min + "\t" + w_thresh);
          writer.newLine();
          writer.flush();
          writer.close();
        } catch (IOException e) {
          IOTools.log("[ERROR]: Cannot save results into results.txt");
          IOTools.log(e.getMessage());
        }
      }
    }
  }

// **********************          LITTLE METHODS          ***************************
  private static boolean initializeParameters() {

    // Set before reading, so the logging inside this method follows the current debugMode.
    IOTools.debugMode = debugMode; // debugMode is a static field in IOTools

    // Keeps everything up to and including the last separator; a path without a separator gives an
    // empty directory, so parameters.txt is looked up by its bare name.
    int srtind = path.lastIndexOf(File.separator);
    String working_dir = path.substring(0, srtind + 1);
    String path_parameters = working_dir + "parameters.txt";
    // Must match the 18 values written in run(String).
    double[] params = new double[18];  // ATTENTION: number depends on how many parameters are saved !!!


//************************** RECOGNIZE AND LOAD ALL PREVIOUS PARAMETERS ****************
    try {
      BufferedReader br = new BufferedReader(new FileReader(path_parameters));
      // The first line is skipped as a label; each of the next 18 lines must hold one number. A
      // missing line or a non-number throws an exception other than IOException, which the catch
      // below does not handle.
      String str = br.readLine(); // skip the label
      for (int i = 0; i < params.length; i++) {
        str = br.readLine();
        params[i] = Double.valueOf(str).doubleValue();
      }
      br.close();
      // assign the values of parameters
      pixelSize = params[0];
      samplingTime = params[1];
      stdev_D = params[2];
      stdev_scale = params[3];
      I_min = params[4];
      I_max = params[5];
      s_min = params[6];
      s_max = params[7];
      nrOfFrames = (int) params[8];
      sizeFitWindow = (int) params[9];
      // The byte cast keeps only the low 8 bits, so values from 0 to 127 pass unchanged.
      maxNofGaussMixtureComponents = (byte) (int) params[10];
      w_thresh = (float) params[11];
      deltaT = (int) params[14];
      gapT = (int) params[15];
      dI = params[16];
      dS = params[17];
      // Parameter 12 is rounded and parameter 13 truncated; only a result of 1 means true.
      isUseFirstMaskFrameOnly = (((int) Math.round(params[12])) == 1) ? true : false;
      isDebug = ((int) params[13] == 1) ? true : false;
    } catch (IOException ex) {               // IF parameters.txt doesn't exist use default values
      IJ.error("parameters.txt file was not found in the same folder as the selected image!\n"
              + "The new parameters.txt will be proposed next (with default values)!");
    }
    // Example: window size 5 gives padding 3 and 7 gives 4.
    padX = sizeFitWindow / 2 + 1;
    padY = sizeFitWindow / 2 + 1;
    // Nxy and nrOfCPUCores are fixed here whatever parameters.txt holds.
    Nxy = 100;
    nrOfCPUCores = 0;
    // Every normal path returns true, so the entry points always go on to run().
    return true;
  }

  /**
   * Rounds to four decimals, e.g. 1.234567 becomes 1.2346.
   */
  private static double myRound(double x) {
    return Math.round(x * 10000.0) / 10000.0;
  }
}
