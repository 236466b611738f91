/*
 * Detects and fits single-molecule spots in every frame of the image stack at path, over a grid of
 * intensity and sigma values, and writes the detections as text and MDF files. Each entry point
 * sets path and the mode flags. initializeParameters then reads parameters.txt from the same
 * folder into static fields, and run() does the work in stages. The stages are: precompute the
 * kernel tables; find local maxima and fit them in parallel rounds of one frame per core; move
 * spots whose sigma lies within 0.1 of s_max to a Gaussian-mixture fitter; merge its resolved
 * spots back. Optional mask.tif and mask-control.tif next to the image are passed to the detector
 * per frame, and the control mask also splits off a second detection file. When activation.csv is
 * present, the detections are scored against it and a row is appended to results.txt.
 */
package ws.smal.veni.sos2;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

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
import ws.smal.veni.io.IOTools;
import ws.smal.veni.io.StringUtils;

/**
 * All run state is held in static fields, so a run depends on two earlier steps: an entry point
 * sets path and the mode flags, and initializeParameters fills the numeric settings before run()
 * reads them.
 */
public class SOS2_GaussFitAsymmetric implements PlugIn {
    private static ImagePlus imp;
    private static ImagePlus impMask = null;
    private static ImagePlus impMaskControl = null;
    /**
     * dimst starts as the number of frames to process. Inside run() it is cut down to a multiple
     * of the core count, and the remainder is kept separately as dimst_rest.
     */
    private static int dimsx, dimsy, dimsz, dimst;
    /**
     * Kernel tables are indexed [sigma x level][sigma y level][Nxy][Nxy]. The innermost 2-D arrays
     * are left null at allocation and are filled by the generator threads in run(). The tables are
     * then handed to the detector and fitter classes through their static fields.
     */
    private static float[][][][][][] GaussNDsym;
    private static float[][][][][][] GaussND;
    /**
     * w_thresh, s_min and I_min can be overridden from the command line after parameters.txt is
     * read. pixelSize is the file value times 1000.
     */
    static double w_thresh, pixelSize;
    static int sizeFitWindow;
    /**
     * Detections are shifted back by padX and padY after fitting. Nxy is fixed at 50 and sizes the
     * kernel tables.
     */
    static int padX, padY, Nxy;
    /**
     * The intensity and sigma ranges with their grid steps. run() overwrites I_max and s_max with
     * the last grid value actually reached.
     */
    static double s_min, s_max, I_min, I_max, dI, dS;
    /**
     * Zero means use all available processors; initializeParameters always sets it to 0.
     */
    static int nrOfCPUCores;
    /**
     * Zero means process every frame. Larger values are capped at the stack's frame count.
     */
    static int nrOfFrames;
    static boolean isMaskFileExists = false, isMaskControlExists = false;
    static boolean isUseFirstMaskFrameOnly = false;
    public static boolean isRunAsBatch = false;
    /**
     * Set to 1 by the ImageJ entry points, where progress lines overwrite each other in the Log
     * window. main uses 2, and then progress is printed as one star per frame.
     */
    static int debugMode;
    static boolean isDebug = false;

    static String path = "";
    /**
     * Only run(String) sets this to false. It gates showing the image, MTrackJ, the mixture-fitter
     * debug images and the super-resolution image.
     */
    static boolean isRunFromConsole = true;
    static int  maxNofGaussMixtureComponents;
    /**
     * A detection whose point[4] is at or above this value is treated as suspicious. run() sets it
     * to s_max - 0.1.
     */
    static double s_threshold;
    private String plugins_name = IJ.getDirectory("plugins");
    File[] omFiles;
    String omDirectory;

    /**
     * Console entry: args[0] is the image path. With exactly four arguments, args 1 to 3 replace
     * s_min, I_min and w_thresh after parameters.txt has been read, so they win over the file.
     */
    public static void main(String[] args) {
        path = args[0];
        debugMode = 2;
        isRunAsBatch = false;
        isRunFromConsole = true;
        if (initializeParameters()) {
            if (args.length == 4) {
                s_min = Double.valueOf(args[1]);
                I_min = Double.valueOf(args[2]);
                w_thresh = Double.valueOf(args[3]);
                run();
            } else {
                run();
            }
        }
    }

    /**
     * Like main without overrides, but debugMode 1 sends progress to the ImageJ Log window. No
     * windows are shown, because isRunFromConsole stays true.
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
     * Like runFromGUI, but isRunAsBatch also skips building the super-resolution image and showing
     * the mixture debug images.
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

    /**
     * ImageJ plugin entry: asks for the image and stores its folder in the sos2.lastDir preference
     * for the next dialog. Cancelling returns before anything is read.
     */
    public void run(String arg) {
        path = Prefs.get("sos2.lastDir", IJ.getDirectory("plugins"));
        OpenDialog od = new OpenDialog("Select Image", path, "");
        if (od.getFileName() == null) return;
        Prefs.set("sos2.lastDir", od.getDirectory());
        path = od.getDirectory() + od.getFileName();
        debugMode = 1;
        // Clearing this flag makes the run show the image, MTrackJ with the detections and the
        // super-resolution image at the end.
        isRunFromConsole = false;
        isRunAsBatch = false;

        if (initializeParameters()) {
            run();
        }
    }



    /**
     * The stages run in a fixed order, and each stage joins all its threads before the next one
     * starts. The order is: kernel tables; local maxima then fitting for each round of frames; the
     * suspicious-spot split; mixture fitting; the mask-control split; saving and display. An early
     * return on a single-image mask or a too-coarse grid leaves no detections written.
     */
    public static void run() {
        imp = IJ.openImage(path);
        //---------------------------------------------------------------------------------

        if (imp.getNSlices() != 1) {
            IJ.log("... the number of Z-slices in the current sequence is " + imp.getNSlices() + " but SHOULD BE 1.. fixing...");
            imp.unlock();
            int Nt = imp.getNFrames();
            int Nz = imp.getNSlices();
            if (Nz>1 && Nz>Nt) imp.setDimensions(imp.getNChannels(), 1, Nz);
            IJ.saveAs(imp, "Tiff", path);
        }

        //---------------------------------------------------------------------------------

        String maskFile;
        File file;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int nrOfProcessors = Runtime.getRuntime().availableProcessors();
        nrOfProcessors = (nrOfCPUCores == 0) ? nrOfProcessors : nrOfCPUCores;

        //--------------------------------------------------------------------------------------
        IOTools.debugMode = debugMode;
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
        // For example, nrOfFrames 0 with 120 frames gives 120, and nrOfFrames 200 with 120 frames
        // is capped to 120.
        dimst = ((nrOfFrames == 0) ? imp.getNFrames() : nrOfFrames);
        dimst = (dimst > imp.getNFrames()) ? imp.getNFrames() : dimst;

        ImageProcessor ipMask = null, ipMaskControl = null;
        maskFile = StringUtils.getFileDirectoryWithFileSeparator(path) + "mask.tif";
        file = new File(maskFile);
        if (file.exists()) {
            isMaskFileExists = true;
            impMask = IJ.openImage(maskFile);
            IOTools.log(" ... mask.tif is found, specified ROI will be used");
            //A single-image mask may only be used if "use only the first frame"
            //is set in the configuration file
            if (isUseFirstMaskFrameOnly == false && impMask.getStackSize() == 1) {
                IJ.showMessage("The mask-image is a single image (not a stack)!\n Select *use only the first frame* in the configuration dialog");
                IJ.showMessage("!!! FIX THE PROBLEM AND RERUN PLUGIN !!!" + isUseFirstMaskFrameOnly);
                return;
            }
            // In first-frame mode ipMask holds frame 1 for the whole run. Otherwise it stays null
            // here and is read per frame inside the loops below.
            ipMask = (isUseFirstMaskFrameOnly) ? impMask.getStack().getProcessor(1) : null;

        } else {
            isMaskFileExists = false;
            impMask = null;
        }
        String maskControlFile = StringUtils.getFileDirectoryWithFileSeparator(path) + "mask-control.tif";
        File fileControl = new File(maskControlFile);
        if (fileControl.exists()) {
            isMaskControlExists = true;
            impMaskControl = IJ.openImage(maskControlFile);
            IOTools.log(" ... mask-control.tif is found, detections for drift correction will be saved to detections-control.txt");
            //A single-image mask may only be used if "use only the first frame"
            //is set in the configuration file
            if (isUseFirstMaskFrameOnly == false && impMaskControl.getStackSize() == 1) {
                IJ.showMessage("The mask-image is a single image (not a stack)!\n Select *use only the first frame* in the configuration dialog");
                IJ.showMessage("!!! FIX THE PROBLEM AND RERUN PLUGIN !!!");
                return;
            }
            ipMaskControl = (isUseFirstMaskFrameOnly) ? impMaskControl.getStack().getProcessor(1) : null;
        } else {
            isMaskControlExists = false;
            impMaskControl = null;
        }
        // Frames are handled in rounds of one frame per core, so dimst is cut to whole rounds and
        // the leftover frames get a final partial round. For example, 103 frames on 8 cores gives
        // dimst 96 and dimst_rest 7.
        int dimst_rest = dimst - (dimst / nrOfProcessors) * nrOfProcessors;
        dimst = (dimst / nrOfProcessors) * nrOfProcessors;

        //----------------------------------------
        //Create grid

        int n_I, n_S;
        // Grid size comes from range and step, rounded. I_min 100, I_max 1020 and dI 50 give
        // round(18.4) + 1 = 19 points from 100 to 1000. I_max is then reset to 1000, so later
        // checks use the grid's real end. Fewer than 3 points stops the run.
        n_I = (int) Math.round((I_max - I_min) / dI) + 1;
        if (n_I < 3) {
            IJ.error("Number of steps for Intensity is low, descrease the step size dI or broaden the Intensity range\n" + "(I_max - I_min) / dI=" + n_I);
            return;
        }
        double[] arrI;
        arrI = new double[n_I];
        for (int i = 0; i < n_I; i++) {
            arrI[i] = I_min + i * dI;
        }
        I_max = arrI[n_I - 1];

        // The same rule applies to sigma, and s_max is likewise snapped to the last grid value.
        n_S = (int) Math.round((s_max - s_min) / dS) + 1;
        if (n_S < 3) {
            IJ.error("Number of steps for sigma is low, descrease the step size dS or broaden the sigma range\n" + "(s_max - s_min) / dS=" + n_S);
            return;
        }
        double[] arrS;
        arrS = new double[n_S];
        for (int i = 0; i < n_S; i++) {
            arrS[i] = s_min + i * dS;
        }
        s_max = arrS[n_S - 1];
        //----------------------------------------
        // Allocate kernels
        //----------------------------------------
        long time0 = -System.currentTimeMillis();
        IOTools.log(" ... allocating kernels (for " + n_S + " levels of sigma) ");
        // Each table holds n_S * n_S * Nxy * Nxy kernel slots, so memory grows with the square of
        // the number of sigma levels.
        GaussNDsym = new float[n_S][n_S][Nxy][Nxy][][];
        GaussND = new float[n_S][n_S][Nxy][Nxy][][];
        // The tables are published to the generator class before any task is built.
        GaussMaskGeneratorAsymmetric_mth.GaussND = GaussND;
        GaussMaskGeneratorAsymmetric_mth.GaussNDsym = GaussNDsym;
        GaussMaskGeneratorAsymmetric_mth[] task = new GaussMaskGeneratorAsymmetric_mth[n_S * n_S];
        Thread[] thr = new Thread[n_S * n_S];
        // One thread runs per (sigma x, sigma y) pair, at task index ssx * n_S + ssy. All n_S
        // threads of one sigma x level are joined before the next level starts, so at most n_S
        // generator threads run at once. An interrupted join is only printed, and the loop carries
        // on.
        for (int ssx = 0; ssx < n_S; ssx++) {
            IOTools.log("\\Update: ... allocating kernel " + ssx + " (out of " + n_S + " levels of sigma) ");
            for (int ssy = 0; ssy < n_S; ssy++) {
                task[ssx * n_S + ssy] = new GaussMaskGeneratorAsymmetric_mth(sizeFitWindow, Nxy, ssx, ssy, arrS);
                thr[ssx * n_S + ssy] = new Thread(task[ssx * n_S + ssy]);
                thr[ssx * n_S + ssy].start();
            }
            for (int ssy = 0; ssy < n_S; ssy++) {
                try {
                    thr[ssx * n_S + ssy].join();
                } catch (InterruptedException e) {
                    System.out.println("Interrupted Exception caught");
                }
            }
        }

        IOTools.log(" ... allocating kernels (for " + n_S + " levels of sigma) ... done in " + (time0 + System.currentTimeMillis()) / 1000.0 + " sec");



        //----------------------------------------
        // Detect local maxima
        //----------------------------------------
        IOTools.log(" ... running the main part ");
        time0 = -System.currentTimeMillis();
        // There is one detector slot and one fitter slot per core, reused every round. The fitter
        // class reads both kernel tables from the static fields set here.
        LocalMaximaAsymmetric_mth[] jobs = new LocalMaximaAsymmetric_mth[nrOfProcessors];
        LocalMaximaAsymmetric_mth.GaussND = GaussND;
        GaussianFittingAsymmetric_mth[] jobsOptimization = new GaussianFittingAsymmetric_mth[nrOfProcessors];
        GaussianFittingAsymmetric_mth.GaussND = GaussND;
        GaussianFittingAsymmetric_mth.GaussNDsym = GaussNDsym;


        LinkedList<double[]> allDetections = new LinkedList<double[]>();
        LinkedList<double[]> suspiciousDetections = new LinkedList<double[]>();


        // Each round handles 0-based frames t to t + nrOfProcessors - 1. ImageJ stack indexes are
        // 1-based, hence t + jt + 1. All detectors of a round are joined before any fitter starts,
        // because each fitter takes its own detector's maxima and padded image.
        for (int t = 0; t < dimst; t = t + nrOfProcessors) {
            long time_loop;
            time_loop = -System.currentTimeMillis();
            for (int jt = 0; jt < nrOfProcessors; jt++) {
                //Read mask frames on-the-fly
                if (isUseFirstMaskFrameOnly == false) {
                    // In per-frame mask mode the mask frame is read at the same index as the image
                    // frame, so a mask stack needs at least as many slices as there are frames
                    // processed.
                    ipMask = (isMaskFileExists) ? impMask.getStack().getProcessor(t + 1 + jt) : null;
                    ipMaskControl = (isMaskControlExists) ? impMaskControl.getStack().getProcessor(t + 1 + jt) : null;
                }
                jobs[jt] = new LocalMaximaAsymmetric_mth(imp.getStack().getProcessor(t + jt + 1).getPixels(), dimsx, dimsy, imp.getType(),
                        w_thresh, sizeFitWindow, padX, padY, Nxy, ipMask, ipMaskControl);
                jobs[jt].start();

            }
            for (int jt = 0; jt < nrOfProcessors; jt++) {
                try {
                    jobs[jt].join();
                } catch (InterruptedException ex) {
                    System.out.print("Exception: cannot finish jobs ");
                }
            }
            //----------------------------------------
            // Nanoscopy
            //----------------------------------------
            for (int jt = 0; jt < nrOfProcessors; jt++) {
                // Padded sizes come from the detector's image: the width is the length of a row,
                // and the height is the number of rows.
                double[][] imageZZ = jobs[jt].getPaddedImage();
                int dimsx_padded = imageZZ[0].length;
                int dimsy_padded = imageZZ.length;
                // The last argument is the 0-based frame index. Later steps read a detection's
                // frame from point[2].
                jobsOptimization[jt] = new GaussianFittingAsymmetric_mth(jobs[jt].getLocalMaxima(), s_min, s_max, I_min, I_max, n_I, n_S, Nxy, sizeFitWindow, arrI, arrS, jobs[jt].getPaddedImage(), dimsx_padded, dimsy_padded, padX, padY, t + jt);
                jobsOptimization[jt].start();
            }
            for (int jt = 0; jt < nrOfProcessors; jt++) {
                try {
                    jobsOptimization[jt].join();
                } catch (InterruptedException ex) {
                    System.out.print("Exception: cannot finish jobs ");
                }
            }

            // Fitted positions are in padded coordinates, and subtracting padX and padY turns them
            // into image coordinates. The arrays are changed in place, so the fitter's own list
            // holds the shifted values too.
            for (int i = 0; i < jobsOptimization.length; i++) {
                LinkedList<double[]> xy = jobsOptimization[i].getDetectedSpots();
                ListIterator<double[]> it = xy.listIterator();
                while (it.hasNext()) {
                    double[] point = it.next();
                    point[0] = point[0] - padX;
                    point[1] = point[1] - padY;
                    allDetections.add(point);
                }
            }

            // In ImageJ, a log line starting with \\Update: replaces the previous Log line, which
            // gives one live progress line. The found counts are for the round's first frame only:
            // fitted spots, then local maxima in brackets.
            if (debugMode != 1) for (int iii = 0; iii < nrOfProcessors; iii++) IOTools.print("*");
            else IJ.log("\\Update: ... processed frames: " + (t + nrOfProcessors) + " (" + (dimst + dimst_rest) + ") " + " with speed " + (time_loop + System.currentTimeMillis()) / 1000.0 + " sec" + " per " + nrOfProcessors + " frames" + ", found " + jobsOptimization[0].getDetectedSpots().size() + " (" + jobs[0].getLocalMaxima().size() + ")");

        }
        //Run through remaining frames
        long time_loop;
        time_loop = -System.currentTimeMillis();
        // The leftover frames get one thread each, reusing the first dimst_rest slots. With
        // dimst_rest 0 these loops do nothing.
        for (int jt = 0; jt < dimst_rest; jt++) {
            //Read mask frames on-the-fly
            if (isUseFirstMaskFrameOnly == false) {
                ipMask = (isMaskFileExists) ? impMask.getStack().getProcessor(dimst + 1 + jt) : null;
                ipMaskControl = (isMaskControlExists) ? impMaskControl.getStack().getProcessor(dimst + 1 + jt) : null;
            }
            jobs[jt] = new LocalMaximaAsymmetric_mth(imp.getStack().getProcessor(dimst + jt + 1).getPixels(), dimsx, dimsy, imp.getType(),
                    w_thresh, sizeFitWindow, padX, padY, Nxy, ipMask, ipMaskControl);
            jobs[jt].start();

        }
        for (int jt = 0; jt < dimst_rest; jt++) {
            try {
                jobs[jt].join();
            } catch (InterruptedException ex) {
                System.out.print("Exception: cannot finish jobs ");
            }
        }
        //----------------------------------------
        // Nanoscopy
        //----------------------------------------
        for (int jt = 0; jt < dimst_rest; jt++) {
            double[][] imageZZ = jobs[jt].getPaddedImage();
            int dimsx_padded = imageZZ[0].length;
            int dimsy_padded = imageZZ.length;
            jobsOptimization[jt] = new GaussianFittingAsymmetric_mth(jobs[jt].getLocalMaxima(), s_min, s_max, I_min, I_max, n_I, n_S, Nxy, sizeFitWindow, arrI, arrS, jobs[jt].getPaddedImage(), dimsx_padded, dimsy_padded, padX, padY, dimst + jt);
            jobsOptimization[jt].start();
        }
        for (int jt = 0; jt < dimst_rest; jt++) {
            try {
                jobsOptimization[jt].join();
            } catch (InterruptedException ex) {
                System.out.print("Exception: cannot finish jobs ");
            }
        }

        for (int i = 0; i < dimst_rest; i++) {
            LinkedList<double[]> xy = jobsOptimization[i].getDetectedSpots();
            ListIterator<double[]> it = xy.listIterator();
            while (it.hasNext()) {
                double[] point = it.next();
                point[0] = point[0] - padX;
                point[1] = point[1] - padY;

                allDetections.add(point);
            }
        }

        // time_loop here measures only the leftover round.
        if (debugMode != 1) for (int iii = 0; iii < nrOfProcessors; iii++) IOTools.print("*");
        else IJ.log("\\Update: ... processed frames: " + (dimst + dimst_rest) + " (" + (dimst + dimst_rest) + ") " + " with speed " + (time_loop + System.currentTimeMillis()) / 1000.0 + " sec" + " per " + nrOfProcessors + " frames" + ", found " + jobsOptimization[0].getDetectedSpots().size() + " (" + jobs[0].getLocalMaxima().size() + ")");


        // For example, s_max 2.0 gives a threshold of 1.9. The touch counts below include every
        // detection, counted before the suspicious ones are moved out.
        s_threshold = s_max - 0.1;
        int N_touch_Smax = 0, N_touch_Smin = 0;
        int N_touch_Imax = 0, N_touch_Imin = 0;
        int nAll = allDetections.size();
        ListIterator<double[]> it = allDetections.listIterator();
        while (it.hasNext()) {
            double[] point = it.next();
            // A value within one grid step of a range end is counted as touching that end. The
            // four counts are only logged.
            if (point[4] < s_min + dS) N_touch_Smin++;
            if (point[4] > s_max - dS) N_touch_Smax++;
            if (point[3] < I_min + dI) N_touch_Imin++;
            if (point[3] > I_max - dI) N_touch_Imax++;
            // Removal goes through the iterator, so allDetections stays consistent while the
            // detection moves to suspiciousDetections for mixture fitting.
            if (point[4] >= s_threshold) {
                suspiciousDetections.add(point);
                it.remove();
            }
        }

        IOTools.log(" ... nr. of spots (out of " + nAll + ") that touched smin, smax, Imin, Imax: " + N_touch_Smin + " " + N_touch_Smax + " " + N_touch_Imin + " " + N_touch_Imax);


        double I0 = 0.0;
        double sigma0 = 0.0;
        double delta_I, delta_S;
        double M2_I0 = 0.0;
        double M2_sigma0 = 0.0;
        int n = 0;
        //-----------------------------------------------------------------------------------------
        //-------------------------- Single Molecule parameters estimation (I,sigma)
        //-----------------------------------------------------------------------------------------
        ListIterator<double[]> it1 = allDetections.listIterator();
        // Welford's running mean and sum of squared deviations over the remaining detections. For
        // point[3] values 2 and 4: after the first, the mean is 2 and M2 is 0. After the second,
        // the mean is 3 and M2 is 0 + 2*(4-3) = 2, and sqrt(2/1) gives a spread of about 1.414.
        while (it1.hasNext()) {
            n++;
            double[] point = it1.next();
            delta_I = point[3] - I0;
            delta_S = point[4] - sigma0;
            I0 = I0 + delta_I / n;
            sigma0 = sigma0 + delta_S / n;
            M2_I0 = M2_I0 + delta_I * (point[3] - I0);
            M2_sigma0 = M2_sigma0 + delta_S * (point[4] - sigma0);
        }
        // The M2 variables now hold sample standard deviations, divided by n - 1. With one
        // detection this is 0/0, which gives NaN. With no detections the means stay 0.
        M2_I0 = Math.sqrt(M2_I0 / (n - 1));
        M2_sigma0 = Math.sqrt(M2_sigma0 / (n - 1));
        IOTools.log("\n ... estimated parameters for single molecule (I, sigma) " + myRound(I0) + "+/-" + myRound(M2_I0) + "   " + myRound(sigma0) + "+/-" + myRound(M2_sigma0));


        //-----------------------------------------------------------------------------------------
        //-------------------------- GaussianMixtureFitting
        //-----------------------------------------------------------------------------------------
        int sizeOfBatch = 10;
        // I0 and sigma0 from above are passed to the mixture fitter. It runs only when mixture
        // components are allowed and suspicious spots exist.
        LinkedList<double[]> resolvedDetections = new LinkedList<double[]>();
        if (maxNofGaussMixtureComponents > 0 && suspiciousDetections.size() > 0) {

            // Spots are split into rounds of 10 per core. For example, 175 spots on 8 cores gives
            // NN = 2 full rounds of 80 spots, and NN_rest = 15 spots handled afterwards by one
            // thread.
            int NN_rest = suspiciousDetections.size() - (suspiciousDetections.size() / (nrOfProcessors * sizeOfBatch)) * nrOfProcessors * sizeOfBatch;
            int NN = suspiciousDetections.size() / (nrOfProcessors * sizeOfBatch);
            GaussianMixtureFitting_mth[] jobsGMM = new GaussianMixtureFitting_mth[nrOfProcessors];
            // The image, spot list, window size and sigma0 are set as static parameters before any
            // worker is created. Each worker receives only an index range into
            // suspiciousDetections.
            GaussianMixtureFitting_mth.setStaticParameters(imp, suspiciousDetections, sizeFitWindow, sigma0);
            IOTools.log(" ... resolving mixtures for = " + NN * nrOfProcessors * sizeOfBatch + " + " + NN_rest + " spots\n\n");


            //Batch run
            if (NN > 0) {
                for (int t = 0; t < NN; t++) {
                    time_loop = -System.currentTimeMillis();
                    for (int jt = 0; jt < nrOfProcessors; jt++) {
                        // With batch size 10 and P cores, worker jt of round t starts at t*P*10 +
                        // jt*10 and ends 9 later, inclusive. For example, P 8, t 1 and jt 2 give
                        // indexes 100 to 109, and the ranges of a round tile P*10 consecutive
                        // spots.
                        jobsGMM[jt] = new GaussianMixtureFitting_mth(t * (nrOfProcessors * sizeOfBatch) + jt * sizeOfBatch, t * (nrOfProcessors * sizeOfBatch) + jt * sizeOfBatch + sizeOfBatch - 1, I0, sigma0, maxNofGaussMixtureComponents);
                        jobsGMM[jt].start();
                    }
                    for (int jt = 0; jt < nrOfProcessors; jt++) {
                        try {
                            jobsGMM[jt].join();
                        } catch (InterruptedException ex) {
                            System.out.print("Exception: cannot finish jobs ");
                        }
                    }

                    if (debugMode != 1) for (int iii = 0; iii < nrOfProcessors; iii++) IOTools.print("*");
                    else
                        IJ.log("\\Update: ... processed spots: " + ((t + 1) * (nrOfProcessors * sizeOfBatch) + sizeOfBatch) + " (" + suspiciousDetections.size() + ") " + " with speed " + (time_loop + System.currentTimeMillis()) / 1000.0 + " sec" + " per " + nrOfProcessors * sizeOfBatch + " spots");
                    // Results are collected only after every worker of the round has been joined.
                    for (int i = 0; i < nrOfProcessors; i++) {
                        LinkedList<double[]> xy = jobsGMM[i].getDetections();
                        ListIterator<double[]> it2 = xy.listIterator();
                        while (it2.hasNext()) {
                            resolvedDetections.add(it2.next());
                        }
                    }

                }
            }
            // The leftover spots go to a single worker covering NN*P*10 to that value plus NN_rest
            // - 1. With 175 spots and 8 cores that is indexes 160 to 174.
            jobsGMM[0] = new GaussianMixtureFitting_mth(NN * (nrOfProcessors * sizeOfBatch), NN * (nrOfProcessors * sizeOfBatch) + NN_rest - 1, I0, sigma0, maxNofGaussMixtureComponents);
            jobsGMM[0].start();
            try {
                jobsGMM[0].join();
            } catch (InterruptedException ex) {
                System.out.print("Exception: cannot finish jobs ");
            }

            if (debugMode != 1) for (int iii = 0; iii < nrOfProcessors; iii++) IOTools.print("*");
            else
                IJ.log("\\Update: ... processed spots: " + (suspiciousDetections.size()) + " (" + suspiciousDetections.size() + ") " + " with speed " + (time_loop + System.currentTimeMillis()) / 1000.0 + " sec" + " per " + nrOfProcessors * sizeOfBatch + " spots");

            LinkedList<double[]> xy = jobsGMM[0].getDetections();
            ListIterator<double[]> it2 = xy.listIterator();
            while (it2.hasNext()) {
                resolvedDetections.add(it2.next());
            }
            IOTools.log(" ... resolved spots received ...");

            // Debug images appear only for the dialog entry point.
            if (isRunAsBatch == false && isRunFromConsole == false) GaussianMixtureFitting_mth.showDebugImages();


            // Detections are bucketed by rounded frame index, with one list per processed frame,
            // so each resolved spot is compared only with detections in its own frame.
            ArrayList<ArrayList<double[]>> allDetectionsArray = new ArrayList<ArrayList<double[]>>();
            for (int i = 0; i < (dimst + dimst_rest); i++) {
                allDetectionsArray.add(new ArrayList<double[]>());
            }
            it = allDetections.listIterator();
            while (it.hasNext()) {
                double[] point = it.next();
                allDetectionsArray.get((int) Math.round(point[2])).add(point);
            }
            // The buckets are not updated as resolved spots are added. Resolved spots are
            // therefore checked against the earlier detections only, not against each other.
            ListIterator<double[]> it4 = resolvedDetections.listIterator();
            while (it4.hasNext()) {
                double[] point0 = it4.next();
                // A resolved spot is dropped if its rounded position falls outside the image, or
                // if it lies within squared distance point0[9] of any detection already in its
                // frame.
                boolean add = Math.round(point0[0]) >= 0 && Math.round(point0[0]) < dimsx && Math.round(point0[1]) >= 0 && Math.round(point0[1]) < dimsy;
                for (double[] point1 : allDetectionsArray.get((int) Math.round(point0[2]))) {
                    //Double check for overlapping by comparing distances between well-resolved and poorly resolved locations
                    //they should be quite distinct
                    if (Math.pow((point0[0] - point1[0]), 2) + Math.pow((point0[1] - point1[1]), 2) < point0[9]) {
                        add = false;
                        break;
                    }
                }
                // The mixture fitter's record {x, y, t, I, sigma, error, sd x, sd y, sd I, sd sigma}
                // goes in as this run's {x, y, t, I, sigma x, sigma y, sd x, sd y, sd I, sd sigma x,
                // sd sigma y}.
                if (add == true) allDetections.add(new double[] { point0[0], point0[1], point0[2], point0[3], point0[4], point0[4], point0[6], point0[7], point0[8], 0, 0 });
            }

        }

        // A detection moves to the control list when the control mask is nonzero at its rounded
        // position. The mask frame used is the detection's own frame, or the first frame in
        // first-frame mode. Moved spots no longer reach detections.txt, the super-resolution image
        // or the evaluation.
        LinkedList<double[]> detectedSpotsMaskControl = new LinkedList<double[]>();
        if (isMaskControlExists) {
            ipMaskControl.convertToByte(false);
            ipMaskControl.erode();
            ipMaskControl.erode();
            String fileMaskControl = StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.mask-control.txt";
            ipMaskControl = impMaskControl.getStack().getProcessor(1);
            ListIterator<double[]> it2 = allDetections.listIterator();
            while (it2.hasNext()) {
                double[] xy_pos = it2.next();
                if (isUseFirstMaskFrameOnly == false)
                    ipMaskControl = impMaskControl.getStack().getProcessor(1 + (int) Math.round(xy_pos[2]));
                int xi = (int) Math.round(xy_pos[0]), yi = (int) Math.round(xy_pos[1]);
                // get() reads the raw pixel value, so any nonzero value counts as inside the
                // control region.
                if (ipMaskControl.get(xi, yi) != 0) {
                    detectedSpotsMaskControl.add(xy_pos);
                    it2.remove();
                }
            }
        }


        // detections.txt is written first and then converted to an MDF file. The MTrackJ call
        // below opens detections.txt.mdf from the same folder.
        IOTools.saveDetectionsToTXTFile(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.txt", allDetections);
        IOTools.convertDetectionsToMDF(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.txt", I_min, Double.MAX_VALUE, s_min, s_max, Double.MAX_VALUE);
        if (isMaskControlExists) {
            IOTools.saveDetectionsToTXTFile(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.mask-control.txt", detectedSpotsMaskControl);
            IOTools.convertDetectionsToMDF(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.mask-control.txt", I_min, Double.MAX_VALUE, s_min, s_max, Double.MAX_VALUE);
        }

        // The current MTrackJ preferences are saved, replaced with fixed display settings for this
        // call, and restored afterwards, so the user's own MTrackJ settings are unchanged once it
        // returns. The image made current by show() is taken as the target window.
        if (isRunFromConsole == false) {
            imp.show();
            int winid = WindowManager.getCurrentImage().getID();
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
            // MTrackJ receives the window id and the MDF path as one comma-separated argument.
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


        // time0 was restarted before the main part, so this total leaves out kernel allocation.
        time0 = time0 + System.currentTimeMillis();
        IOTools.log(" ... done in " + IJ.d2s(time0 / (1000.0), 2) + " sec, or in " + IJ.d2s(time0 / (1000.0) / 60, 2) + " min.");

        IOTools.log("----------------------------------------------------------------------------------------------------");


        /*------------------------------------------------
        ||||||||||||||  SUPER-RESOLUTION IMAGE - Gaussian reconstruction
        -------------------------------------------------*/
        if (isRunAsBatch == false) {
            // The super-resolution image is built in every non-batch run, including runs from
            // main.
            SuperResolutionImage imgSuperResolution = new SuperResolutionImage(allDetections, dimsx, dimsy, pixelSize, 10.0, true);
            // It is shown only with the run's other windows, as MTrackJ is.
            if (isRunFromConsole == false) imgSuperResolution.showSuperResolutionImage();
        }
        /*------------------------------------------------
        ||||||||||||||  Performance Measures: TP, FP, FN...
        -------------------------------------------------*/
        File gt_file = new File(StringUtils.getFileDirectoryWithFileSeparator(path) + "activation.csv");
        // Evaluation runs only when activation.csv sits next to the image. Detections are exported
        // to detections.sos.csv using pixelSize and compared with it. The logged and saved columns
        // are results indexes 0, 12, 1, then 2 to 6, in that order.
        if (gt_file.exists()) {
            IOTools.saveDetectionsToCSV(StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.sos.csv", allDetections, pixelSize);
            PerformanceMeasures PM = new PerformanceMeasures(StringUtils.getFileDirectoryWithFileSeparator(path) + "activation.csv",
                    StringUtils.getFileDirectoryWithFileSeparator(path) + "detections.sos.csv",
                    100.0);
            double[] results = PM.getResults();
            IJ.log("\nTol.\tTotal \tIntersec.\tJacc \t\tF-sc\tPrec\tRecall\t\tRMSD \ts_min \tI_min \tw_thresh");
            IJ.log(results[0] + "\t" + results[12] + "\t" + (int) results[1] + "\t\t" + myRound(results[2]) + "\t\t" + myRound(results[3]) + "\t" + myRound(results[4]) + "\t" + myRound(results[5]) + "\t\t" + myRound(results[6]) + "\t" + s_min + "\t" + I_min + "\t" + w_thresh + "\n");
            IJ.log("--------------------------------------------------------------------------------------------------");

            String res_file_name = StringUtils.getFileDirectoryWithFileSeparator(path) + "results.txt";
            File res_file = new File(res_file_name);
            //if the file does not exist, it is created
            //and the header is added
            if (res_file.exists() == false) {
                // A new results.txt starts with a header line. The row is then appended, so
                // earlier rows are kept.
                BufferedWriter writer = null;
                // If the header cannot be written the method returns, so no row is appended.
                try {
                    writer = new BufferedWriter(new FileWriter(res_file_name));
                    writer.write("Tol \tTotal \tIntersec \t Jacc \tF-sc \tPrec \tRecall \tRMSD \ts_min \tI_min \tw_thresh");
                    writer.newLine();
                    writer.flush();
                    writer.close();
                } catch (IOException ex) {
                    IOTools.log("[ERROR]: Cannot save results into results.txt");
                    IOTools.log(ex.getMessage());
                    return;
                }
            }
            {
                BufferedWriter writer = null;
                try {
                    writer = new BufferedWriter(new FileWriter(res_file_name, true));
                    String str = results[0] + "\t" + results[12] + "\t"
                            + ((int) results[1]) + "\t" + myRound(results[2]) + "\t" + myRound(results[3]) + "\t" + myRound(results[4]) + "\t" + myRound(results[5]) + "\t" + myRound(results[6])
                            + "\t" + s_min + "\t" + I_min + "\t" + w_thresh;
                    writer.write(str);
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

    /**
     * Parameters are read from parameters.txt in the image's directory: one header line, then 18
     * numbers, one per line. A read failure is reported and returns false, so no run starts. A
     * non-numeric line, or a file with too few lines, throws instead; the file is closed either way.
     */
    private static boolean initializeParameters() {
        IOTools.debugMode = debugMode;
        // The folder is everything up to and including the last separator. With no separator in
        // path it is empty, so parameters.txt is looked up relative to the process's working
        // directory.
        int srtind = path.lastIndexOf(File.separator);
        String working_dir = path.substring(0, srtind + 1);
        String path_parameters = working_dir + "parameters.txt";


        double[] params = new double[18];
        try {
            BufferedReader br = new BufferedReader(new FileReader(path_parameters));
            try {
                // the first line is a header
                String str = br.readLine();
                for (int i = 0; i < params.length; i++) {
                    str = br.readLine();
                    params[i] = Double.valueOf(str);
                }
            } finally {
                br.close();
            }
        } catch (IOException ex) {
            IJ.error("parameters.txt file was not found in the same folder as the selected image!");
            return false;
        }

        // params[0] times 1000 gives pixelSize, e.g. 0.1 becomes 100.
        pixelSize = params[0] * 1000;
        I_min = params[4];
        I_max = params[5];
        s_min = params[6];
        s_max = params[7];
        nrOfFrames = (int) (params[8]);
        sizeFitWindow = (int) (params[9]);
        // Values from 0 to 127 pass unchanged. The byte cast wraps larger ones, e.g. 300 becomes
        // 44.
        maxNofGaussMixtureComponents = (byte) ((int) params[10]);
        // The value passes through a float, so w_thresh keeps only float precision.
        w_thresh = (float) (params[11]);

        // params[12] is rounded but params[13] is truncated before the comparison with 1, so a
        // value of 0.6 enables first-frame masks but not debug.
        isUseFirstMaskFrameOnly = ((int) Math.round(params[12]) == 1) ? true : false;
        isDebug = ((int) params[13] == 1) ? true : false;
        dI = params[16];
        dS = params[17];

        // Padding depends on the fit window read above, so it must be computed after
        // sizeFitWindow: a window of 7 gives 7/2 + 1 = 4.
        padX = sizeFitWindow / 2 + 1;
        padY = sizeFitWindow / 2 + 1;
        Nxy = 50;
        nrOfCPUCores = 0;
        return true;
    }

    /**
     * Rounds to four decimals for logging, e.g. 1.234567 becomes 12345.67, rounds to 12346, and
     * ends as 1.2346.
     */
    private static double myRound(double x) {
        return Math.round(x * 10000) / 10000.0;
    }


}
