package ws.smal.sos.tools;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.HistogramWindow;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.io.RoiDecoder;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import imagescience.image.Coordinates;
import imagescience.image.Image;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class contains some tools for file import an export, required by the SOS project
 * 
 * It is a part of the SOS ImageJ plugin
 *
 */
public class SM_Tools_IO {

	/** shared writer for the output files */
	public static FileWriter fw;

	/** 
	 * This function reads ROIs from ZIP file
	 * @param path
	 * @return
	 */	
	public static Roi[] openZipRoi (String path) {

		// The Hashtable maps each unique name to its ROI, and the list keeps archive order, which
		// the returned array follows. Entries that are not ".roi" or do not decode are skipped.
		// After a read error, the ROIs read so far are still returned. An archive without ROIs
		// gives an empty array.
		Hashtable rois = new Hashtable();
		ArrayList<String> list = new ArrayList<String>();
		ZipInputStream in = null;
		ByteArrayOutputStream out;
		int nRois = 0;
		try {
			in = new ZipInputStream(new FileInputStream(path));
			byte[] buf = new byte[1024];
			int len;
			ZipEntry entry = in.getNextEntry();
			while (entry!=null) {
				String name = entry.getName();
				if (name.endsWith(".roi")) {
					out = new ByteArrayOutputStream();
					// Drains the current entry only: read returns -1 at its end, and the next
					// getNextEntry moves on.
					while ((len = in.read(buf)) > 0)
						out.write(buf, 0, len);
					out.close();
					byte[] bytes = out.toByteArray();
					RoiDecoder rd = new RoiDecoder(bytes, name);
					Roi roi = rd.getRoi();
					
					if (roi!=null) {
						// Drops the 4-character ".roi" extension. Duplicate names then get a
						// numeric suffix.
						name = name.substring(0, name.length()-4);
						name = getUniqueName(name, rois);
						list.add(name);
						rois.put(name, roi);
						nRois++;
					}
				}
				entry = in.getNextEntry();
			}
			in.close();
		}catch (IOException e) {
			System.out.println(e.toString());
		}
		if (nRois==0)
			System.out.println("This ZIP archive does not appear to contain \".roi\" files");

		int n = list.size();
		Roi array[] = new Roi[n];
		for (int i=0;i<n; i++){
			String label = list.get(i);
			array[i]= (Roi)rois.get(label);
		}
		return (array);

	}
	
	/**
	 * This function converts a multiplicated non-unique name to a unique name by added a number
	 * @param name - any string
	 * @param rois - 
	 * @return
	 */
	private static String getUniqueName(String name, Hashtable rois) {
		// Appends -1, -2, ... until the name is not a key of rois. A dash within the last four
		// characters is taken as an earlier suffix and cut first, so "a" goes to "a-1" and then
		// "a-2", not "a-1-2". This also cuts a short ending of the name itself: "a-b" becomes
		// "a-1".
		String name2 = name;
		int n = 1;
		Roi r2;
		for(;;) {
			r2 = (Roi)rois.get(name2);
			if (r2==null)
				break;
			r2 = (Roi)rois.get(name2);
			if (r2!=null) {
				int lastDash = name2.lastIndexOf("-");
				if (lastDash!=-1&&name2.length()-lastDash<5)
					name2 = name2.substring(0, lastDash);
				name2 = name2+"-"+n;
				n++;
			}
		}
		return name2;
	}
	

	/**
	 * This function appends the estimate terms to a text file
	 * @param path - path to output file
	 * @param S_estim_total - particle array
	 * @returns boolean - true if saving was successiful, false if not
	 */
	public static boolean saveEstimatesToTXTFile(String path, SM_Particle S_estim_total[][]) {
		
		boolean ok = false;
		try {
			fw = new FileWriter(path);
			// The outer loop runs over particles and the inner over time steps, so each particle
			// becomes a block of consecutive lines, one per step, in the layout the track readers
			// expect. Every row must be at least as long as row 0. Columns: x, y, c, e, I, s, q.
			for (int i = 0; i < S_estim_total[0].length; i++) {
				for (int t = 0; t < S_estim_total.length; t++) {
					SM_Particle S = S_estim_total[t][i];
					fw.write(IJ.d2s(S.x,2)+"\t"+IJ.d2s(S.y,2)+"\t"+IJ.d2s(S.c,0)+
							"\t"+(S.e ? 1 : 0)+"\t"+IJ.d2s(S.I,2)+
							"\t"+IJ.d2s(S.s,2)+"\t"+IJ.d2s(S.q,2)+"\r\n");				
				}
			}
			fw.close();
			ok = true;
		}
		catch (IOException e) {}
		return ok;
	}
	
	/**
	 * This function reads the tracks and overlays them with the video sequence
	 * 
	 * @param path_tracks: - string containing the path to tracks file	
	 * @param T: - the number of time steps (recomputed from the tracks file)
	 * @param imp: - return ImagePlus
	 */
	public static void overlayTracks(String path_tracks, int T, ImagePlus imp)  {
		
		int TT = 0;
		int c = 0;
		
		// determine the number of time steps in the track
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				c = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				if (c != 0) {
					break;
				}
				TT++;
				str = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {}	
		// Only the local copy changes. The caller's T keeps its value because Java passes ints by
		// value.
		T = TT;
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				// Reads T lines per outer pass, one block per track. The file's line count must be
				// a whole multiple of T.
				for (int t = 0; t < T; t++) {
					StringTokenizer items = new StringTokenizer(str, "\t");
					int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					items.nextToken(); // c
					int e = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					items.nextToken(); // I
					
					int w = 3; // half-width of the square drawn around each particle
					for (int i = -w; i <= w; i++) {
						for (int j = -w; j <= w; j++) {
							// Only pixels on the border of the 7x7 square pass, which draws an
							// outline rather than a filled box: 255 for alive, 150 for dead.
							if (Math.abs(i) == w || Math.abs(j) == w) {
								if (e == 1) { // alive
									// Slices are numbered from 1, so frame t goes to slice t+1.
									imp.getStack().getProcessor(t+1).putPixel(x+i, y+j, 255);
								}
								else // dead
									{imp.getStack().getProcessor(t+1).putPixel(x+i, y+j, 150);}
							}
						}
					}
					str = br.readLine();
				}		
			}
			br.close();
		}
		catch (IOException e) {}
	}
	

	/**
	 * This function converts the track output file to an MTrackJ v.1.4.0 readable mdf file
	 * 
	 * @param path_tracks: string containing the path to tracks file	
	 */
	public static void convertTracksToMDF(String path_tracks) {
	
		// The output goes next to the input, with ".mdf" appended to the full name.
		String mdfname = path_tracks + ".mdf";
		// determine the number of time steps in the track
		int TT = 0;
		int c = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				c = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				if (c != 0) {
					break;
				}
				TT++;
				str = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {}
		
		try {
			fw = new FileWriter(mdfname);
			fw.write("MTrackJ 1.4.0 Data File\r\n");
			fw.write("Displaying true true true 1 1 0 0 100 24 0 0 0 0 1 0 0 true true true false\r\n");
			fw.write("Assembly 1 FF0000\r\n");
			fw.write("Cluster 1 FFFF00\r\n");					
		}
		catch (IOException e) {IJ.error("Unable to save particle positions (1)"); return;}
		
		// one "Track" line per track, followed by one "Point" line per alive frame
		c = 0;
		int track = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				// Tracks are labelled 1, 2, 3... in the order of their blocks.
				fw.write("Track "+(++track)+" "+"00ff00"+"\r\n");
				// Points are numbered per track and only alive frames get one, so the numbering
				// has no gaps even when frames are skipped.
				int nn = 1;
				for (int t = 0; t < TT; t++) {
					StringTokenizer items = new StringTokenizer(str, "\t");
					double x = Double.valueOf (items.nextToken ()).doubleValue ();
					double y = Double.valueOf (items.nextToken ()).doubleValue ();
					c = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					int e = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					
					if (e == 1) {
						try {
							// Frames are written as t+1 because t counts from 0. The other two
							// values are fixed at 1.0.
							fw.write("Point "+nn+" "+x+" "+y+" 1.0 "+(t+1)+" "+"1.0"+"\r\n");
						}
						catch (IOException e1) {IJ.error(""+e1);}
						nn++;
					}
					str = br.readLine();
				}				
				
			}
			br.close();
		}
		catch (IOException e) {}
		
		try {
			fw.write("End of MTrackJ Data File\r\n");		
			fw.close();
		}
		catch (IOException e) {IJ.error("Unable to save particle positions (2)");}
	}
	
	
	/**
	 * This function converts the the fit output file ("detections") to an MTrackJ v.1.5.0 readable mdf file
	 * 
	 * @param path_tracks: string containing the path to tracks file
	 */
	public static void convertDetectionsToMDF(String path_tracks, double minI, double maxI, double minS, double maxS, double error) {
	
		String mdfname = path_tracks + ".mdf";
		BufferedWriter writer = null;
		
		try{
			writer = new BufferedWriter(new FileWriter(mdfname));
			writer.write("MTrackJ 1.5.0 Data File");
			writer.newLine();
			writer.write("Displaying true true true 1 1 0 0 100 24 0 0 1 1 1 0 0 true true true false");
			writer.newLine();
			writer.write("Assembly 1 FF0000");
			writer.newLine();
			writer.write("Cluster 1 FFFF00");
			writer.newLine();					
		}
		catch (IOException e) {IJ.error("Unable to save particle positions (1)"); return;}
		
		
		// now only append two lines per note to the file
		// format:
		// Track 1 00ff00 true - color format: RRGGBB 100..
		// Point 1 190.5593554778773 2.9804983831274504 1.0 1 0.907088047834244	
		
		int c = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				// Detection lines need at least six tab-separated columns: x, y, t, I, s and one
				// more that is read and discarded.
				double x = Double.valueOf (items.nextToken ()).doubleValue ();
				double y = Double.valueOf (items.nextToken ()).doubleValue ();
				double t = Double.valueOf (items.nextToken ()).doubleValue ();
				double I = Double.valueOf (items.nextToken ()).doubleValue ();
				double s = Double.valueOf (items.nextToken ()).doubleValue ();
				Double.valueOf (items.nextToken ()).doubleValue ();
				
				// Both ranges are inclusive. Each accepted detection becomes its own single-point
				// track, and c counts only accepted ones, so track numbers have no gaps.
				if(I >= minI && I <= maxI && s >= minS && s <= maxS) {
					c++;
					writer.write("Track "+c+" "+"00ff00 true");
					writer.newLine();					
					// t is shifted by one so that frame 0 is written as frame 1.
					writer.write("Point 1 "+x+" "+y+" 1.0"+" "+(t+1.0)+" "+"1.0");
					writer.newLine();
				}
				str = br.readLine();	
			}
			br.close();
		}
		
		catch (IOException ex) {IJ.error("Unable to read particle positions (2)");}
		
		try {
			writer.write("End of MTrackJ Data File");	
			writer.newLine();
			writer.flush();
			writer.close();	
		}
		catch (IOException e) {IJ.error("Unable to save particle positions (2)");}
	}

	/**
	 * This function returns the intensity of particle in time (for every track)
	 * 
	 * @param path_tracks: - file containing the track positions, format: "Track"
	 * @param imp: - the image sequence
	 * @param suffix: - "track" or "cluster"
	 * @param MAX_INTENSITY_VALUE: - MAXIMUM_INTENSITY_VALUE, specific for the image depth
	 */
	public static void getIntensityInTime(String path_tracks, ImagePlus imp, String suffix, int MAX_INTENSITY_VALUE) {
	
		int c = 0;
		int T = 0;
		// determine the number of time steps in the track
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				c = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				if (c != 0) {
					break;
				}
				T++;
				str = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {}	
		// one stack for showing intensity of all tracks in one plot
		int plot_width = 1000;
		int plot_height = 255;
		ImageStack imstack = new ImageStack(plot_width, plot_height);
		double[][] xy = new double[2][T];
		ArrayList<Double> arrAllTrIntensities = new ArrayList<Double>();
		ArrayList<ArrayList<Double>> arrAvrgTrIntensities = new ArrayList<ArrayList<Double>>();
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			String roi_label = "";
			while (str != null) {
			
				// initial arrays for alive & dead particles
				ArrayList <double[]> points_alive = new ArrayList <double[]> ();
				ArrayList <double[]> points_dead = new ArrayList <double[]> ();
				ArrayList <Double> oneTrackIntensities = new ArrayList<Double>();
				
				for (int t = 0; t < T; t++) {
					StringTokenizer items = new StringTokenizer(str, "\t");
					int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					items.nextToken(); // c
					int e = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					double I = Double.valueOf (items.nextToken ()).doubleValue ();
					
					// Only alive frames with positive intensity enter the mean, the stdev and the
					// histogram. The per-frame plot still shows every frame.
					if(e == 1 && I > 0) {
						arrAllTrIntensities.add(I);
						oneTrackIntensities.add(I);
					}
					Double.valueOf (items.nextToken ()).doubleValue (); // s
					xy[0][t] = t;
					xy[1][t] = I;
					
					// color intervals in different colors depending on particle motion state (alive, dead)
					if(e == 1) {
						// Each frame goes into both series, with 0 in the one it does not belong
						// to, so both curves span all T frames: alive in red, dead in blue.
						points_alive.add(new double[]{t, xy[1][t]}); 
						points_dead.add(new double[]{t, 0});
					}
					else {
						points_dead.add(new double[]{t, xy[1][t]}); 
						points_alive.add(new double[]{t, 0});
					}
					// read the very first coordinates (from the first frame) to mark this plots with unique labels
					if (t == 0) {   
						// The slice label comes from the rounded first-frame position, e.g. "12,
						// 40".
						roi_label = x+", "+y;
					}
					str = br.readLine();
				}
				
				arrAvrgTrIntensities.add(oneTrackIntensities);
				double[][] xya = new double[2][points_alive.size()];
				double[][] xyd = new double[2][points_dead.size()];

				for (int i = 0; i < points_alive.size(); i++) {
					xya[0][i] = points_alive.get(i)[0]; 
					xya[1][i] = points_alive.get(i)[1]; 
				}
				for (int i = 0; i < points_dead.size(); i++) {
					xyd[0][i] = points_dead.get(i)[0]; 
					xyd[1][i] = points_dead.get(i)[1]; 
				}
					
				Plot pl = new Plot("", "time", "intensity", new double[]{0}, new double[]{0});
				imp.getType();
				pl.setSize(plot_width,plot_height);
				// All track plots share the axes 0..T by 0..MAX_INTENSITY_VALUE so that slices are
				// comparable. Higher intensities lie beyond the plotted range.
				pl.setLimits(0, T, 0, MAX_INTENSITY_VALUE);
				pl.setLineWidth(2);
				pl.setColor(Color.red);
				if (points_alive.size() > 0)
					pl.addPoints(xya[0], xya[1], 2);
				if (points_dead.size() > 0) {
					pl.setColor(Color.blue);
					pl.addPoints(xyd[0], xyd[1], 2);
				}
				pl.setColor(Color.black);	
				imstack.addSlice(roi_label, pl.getProcessor());
		
			}
			br.close();
		}
		catch (IOException e) {}
		
		// export the histogram of all track intensities

		FloatProcessor ip_allintensity_hist = new FloatProcessor(arrAllTrIntensities.size(), 1); 
		for(int i=0; i < arrAllTrIntensities.size(); i++) {
			double intensity = arrAllTrIntensities.get(i);
			ip_allintensity_hist.putPixelValue(i, 0, intensity);
		}	
		ImagePlus imp_hist = new ImagePlus("Intensity Distribution", ip_allintensity_hist);
		new HistogramWindow("Intensity Distribution", imp_hist, 40);
		// The window is found by its title, so this must match the title given just above.
		WindowManager.getFrame("Intensity Distribution").setLocation(350, 530);
		
		// path_tracks must contain File.separator. The result file goes into the same directory.
		String path_parameters = path_tracks.substring(0, path_tracks.lastIndexOf(File.separator))+ File.separator + "results."+suffix+".intensity.txt";
		
		double[] track_avr_intensity = new double[arrAvrgTrIntensities.size()];			// for plotting
		double[] track_stdev = new double[arrAvrgTrIntensities.size()];					// for plotting
		double[] track_nframes = new double[arrAvrgTrIntensities.size()];				// for plotting
		double[] track_plotX = new double[arrAvrgTrIntensities.size()];					// for plotting
		
		for(int i=0; i < arrAvrgTrIntensities.size(); i++) {
			for(int j=0; j < arrAvrgTrIntensities.get(i).size(); j++) {
				track_avr_intensity[i] += arrAvrgTrIntensities.get(i).get(j);
			}
			// A track with no counted frame divides 0 by 0 and gets NaN for both mean and stdev.
			track_avr_intensity[i] /= arrAvrgTrIntensities.get(i).size();
			track_plotX[i] = i+1;
		}
		for(int i=0; i < arrAvrgTrIntensities.size(); i++) {
			for(int j=0; j < arrAvrgTrIntensities.get(i).size(); j++) {
				track_stdev[i] += Math.pow(arrAvrgTrIntensities.get(i).get(j) - track_avr_intensity[i], 2);
			}
			// Population stdev, divided by n: the values 2 and 4 give mean 3 and stdev 1.
			track_stdev[i] = Math.sqrt(track_stdev[i]/arrAvrgTrIntensities.get(i).size()); // standard deviation for the clusters
			track_nframes[i] = arrAvrgTrIntensities.get(i).size();
		}
		try {	
			fw = new FileWriter(path_parameters);
			for(int i=0; i < track_avr_intensity.length; i++) {
					fw.write(IJ.d2s(track_avr_intensity[i],3) + "\t" + IJ.d2s(track_stdev[i],3) + "\t" + IJ.d2s(track_nframes[i],0)+ "\n");
			}		
			fw.close();
		}
		catch (IOException e) {}
		
		ImagePlus imp_trint = new ImagePlus(suffix+ " intensities", imstack);
		imp_trint.show();
		Plot plot = new Plot("Intensity of "+suffix+"s", suffix+" nr.", "Intensity",
        							track_plotX, track_avr_intensity);
		// x runs from 0 to n+1 so that the first and last tracks, at 1 and n, are not drawn on the
		// border. The green frame counts share the intensity axis.
		plot.setLimits(0, track_plotX.length+1, 0, MAX_INTENSITY_VALUE);
		plot.setLineWidth(2);
		plot.setColor(Color.red);
		plot.addPoints(track_plotX, track_avr_intensity, Plot.CIRCLE);
		plot.setColor(Color.green);
		plot.addPoints(track_plotX, track_nframes, Plot.CIRCLE);
		plot.setColor(Color.blue);
		plot.addErrorBars(track_stdev);
		plot.show();
					

	
	}
	

	/**
	 * This function returns the frame existence for every particle
	 * 
	 * @param path_tracks: - file containing the track positions, format: "Track"
	 * @param isRunAsBatch: - false->debug information enabled, true->debug information disabled
	 * @param suffix: - "track" or "cluster"
	 */
	public static void plotTrackExistence(String path_tracks, boolean isRunAsBatch, String suffix) {
	
		int c = 0;
		int T = 0;
		// determine the number of time steps in the track
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				c = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				// Unlike the other readers, this counts every line with c 0, not only the leading
				// ones. c ends as the last line's track index, which sizes the image, so the last
				// block must hold the highest index.
				if (c == 0) {
					T++;
				}
				str = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {}	

		int dtrack = 10;
		// The width is T plus a 30-pixel strip for labels. The height gives each track index a
		// band of dtrack = 10 rows.
		ImageProcessor ip = new ByteProcessor(T + 30, dtrack * (c + 1));
		Font biggerFont = new Font("Arial", Font.PLAIN, 9);
		ip.setColor(Color.white);
		ip.setFont(biggerFont);
		ArrayList<Integer> track_lenghts = new ArrayList<Integer>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			int tr_id = 0;
			while (str != null) {
				// track_begin and track_end become the first and last alive frames. The stored
				// length spans both and counts the off frames between them: alive at 3 and 7 gives
				// 5. With no alive frame both stay -1 and the length is 1.
				int track_begin = -1;
				int track_end = -1;
				for (int t = 0; t < T; t++) {
					StringTokenizer items = new StringTokenizer(str, "\t");
					int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					int m = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					if(t == 0 && !isRunAsBatch) {
						IJ.log("track:"+(m+1) + "  initial position ("+x+", "+y+")");
					}
					if(t == 0) {
						tr_id = m;
					}
					int e = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
					items.nextToken(); 		// I
					// check if we are at the begin of an alive phase
					if (e == 1 && track_begin == -1) {
						 track_begin = t;
					}
					// check if we are at the end of an alive phase
					if (e == 1) {
						track_end = t;
					}
					// In each 10-row band, rows 0 and 9 are set to 0, rows 1 and 8 keep the
					// image's zero fill, and rows 2..7 show 255 when alive and 50 otherwise.
					ip.putPixelValue(t, dtrack * m + 0, 0);
					for (int k = 2; k < dtrack - 2; k++) {
						ip.putPixelValue(t, dtrack * m + k, e == 1 ? 255 : 50);
					}
					ip.putPixelValue(t, dtrack * m + dtrack - 1, 0);
					
					str = br.readLine();
				}
				// Fills this band's part of the label strip with the dim off value.
				for (int t = T; t < T + 30; t++) {
					for (int k = 2; k < dtrack - 2; k++) {
						ip.putPixelValue(t, dtrack * tr_id + k, 50);
					}
					ip.putPixelValue(t, dtrack * tr_id + dtrack - 1, 0);
				}
				ip.drawString("" + (tr_id + 1), T + 10, dtrack * tr_id + 10);
				// this track alive part is stored
				track_lenghts.add(track_end-track_begin+1);
			}
			br.close();
		}
		catch (IOException e) {}
		// Vertical separator at x = T, between the frame columns and the label strip.
		ip.drawLine(T, 0, T, ip.getHeight());
		FloatProcessor ip_length_hist = new FloatProcessor(track_lenghts.size(), 1); 
		
		String path_parameters = path_tracks.substring(0, path_tracks.lastIndexOf(File.separator))+ File.separator + "results."+suffix+".length.txt";
		
		try {	
			fw = new FileWriter(path_parameters);
			for(int i=0; i < track_lenghts.size(); i++) {
				int length = track_lenghts.get(i);
				fw.write(length + "\n");
				ip_length_hist.putPixelValue(i, 0, length);
			}		
			fw.close();
		}
		catch (IOException e) {}
		
		ImagePlus imp = new ImagePlus("existence in time", ip);
		if(isRunAsBatch) {
			// The TIFF is written in both modes; only interactive runs open windows.
			IJ.saveAs(imp, "Tiff", path_tracks + ".existenceimage.tif");
		}
		else {
			IJ.saveAs(imp, "Tiff", path_tracks + ".existenceimage.tif");
			imp.show();
			ImagePlus imp_hist = new ImagePlus("Length Distribution", ip_length_hist);
			new HistogramWindow("Length Distribution", imp_hist, 40);
			WindowManager.getFrame("Length Distribution").setLocation(10, 530);				
		}
		
	}	

	
	/**
	 * This function plots all detected particles in a particle array
	 * 
	 * @param S: - array of particles
	 * @param M: - the number of assemblies
	 * @param N: - the number of detections
	 */
	public static void plotParticles(SM_Particle[][] S, int M, int N, Image debugimage, int dimsx, int dimsy, Coordinates cin) {
	
		// Indexed [y][x], with rows as image lines. Every rounded position must lie inside dimsx
		// by dimsy. A pixel hit more than once just stays 255.
		double[][] imageD = new double[dimsy][dimsx];
		for(int m = 0; m < M; m++) {
			for(int i = 0; i < N; i++) {				
				int x = Math.round(S[m][i].x);
				int y = Math.round(S[m][i].y);
				imageD[y][x] = 255;
			}
		}
		debugimage.set(cin, imageD);
	}
	

	/**
	 * This function returns the MSD in time (for every track)
	 * 
	 * @param path_tracks: - file containing the track positions, format: "Track"
	 * @param Tmax: - maximum lagtime distance for MSD averaging
	 * @param isRunAsBatch: - false->debug information enabled, true->debug information disabled
	 */
	public static void getMSDinTime(String path_tracks, int Tmax, boolean isRunAsBatch) {
	
		// Replaces the last four characters: "tracks.txt" becomes "tracks.diff.txt".
		String diff_file = path_tracks.substring(0,path_tracks.length()-4)+".diff.txt";
		int c = 0;
		int T = 0;
		// determine the number of time steps in the track
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				c = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				if (c != 0) {
					break;
				}
				T++;
				str = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {}	
		
		// one stack for showing MSD of all tracks in one plot
		int plot_width = 512; 
		int plot_height = 512;
		ImageStack imstack = new ImageStack(plot_width, plot_height);
		double xy[][] = new double[2][Tmax];
		double MSD[][] = new double[2][Tmax];
		ArrayList <Plot> plots = new ArrayList <Plot> ();
		ArrayList <String> roi_labels = new ArrayList <String> ();
		double maxMSD = 0;
		double minMSD = Double.MAX_VALUE;
		BufferedWriter writer = null;
		try {
			int cc = 0;
			writer = new BufferedWriter(new FileWriter(diff_file));	
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			String roi_label = "";
			while (str != null) {
				// initial array for alive particles
				ArrayList <double[]> points_alive = new ArrayList <double[]> ();
				
				for (int t = 0; t < T; t++) {
					StringTokenizer items = new StringTokenizer(str, "\t");
					double x = Double.valueOf (items.nextToken ()).doubleValue ();
					double y = Double.valueOf (items.nextToken ()).doubleValue ();
					
					// Truncated rather than rounded, unlike the other readers.
					cc = (int)Double.valueOf (items.nextToken ()).doubleValue ();
					int e = (int)Double.valueOf (items.nextToken ()).doubleValue ();
					Double.valueOf (items.nextToken ()).doubleValue ();
					Double.valueOf (items.nextToken ()).doubleValue ();						
					
					if(e == 1) { // particle alive
						points_alive.add(new double[]{t, x, y}); 
					}
					if (t == 0) {   
						roi_label = x+", "+y;
					}
					str = br.readLine();
				}	
				
				double[][] MSD_one = new double[2][Tmax];
				// Every pair of alive frames counts, including pairs across gaps, and the lag is
				// their frame distance. Alive at 0, 1 and 3 gives lags 1, 3 and 2. Each lag must
				// be below Tmax, which holds whenever Tmax is at least T.
				for (int j = 0; j < points_alive.size()-1; j++) {
					for (int i = j+1; i < points_alive.size(); i++) {
						final double t0 = points_alive.get(j)[0]; 
						final double x0 = points_alive.get(j)[1]; 
						final double y0 = points_alive.get(j)[2]; 
						final double tk = points_alive.get(i)[0]; 
						final double xk = points_alive.get(i)[1]; 
						final double yk = points_alive.get(i)[2]; 
						final int k = (int) (tk - t0);
						MSD_one[0][k]++;		// counter
						MSD_one[1][k] += (xk-x0)*(xk-x0) + (yk-y0)*(yk-y0);
						MSD[0][k]++;			// counter
						MSD[1][k] += (xk-x0)*(xk-x0) + (yk-y0)*(yk-y0);
					}
				}
				for (int i = 0; i < Tmax; i++) {
					// Lags without any pair, lag 0 included, divide 0 by 0 and become NaN. The
					// count check below keeps them out of the file and out of min and max.
					MSD_one[1][i] /= MSD_one[0][i];		// average
					xy[0][i] = i;
	
					if(MSD_one[0][i] != 0) {
						if(MSD_one[1][i] < minMSD) minMSD = MSD_one[1][i];
						if(MSD_one[1][i] > maxMSD) maxMSD = MSD_one[1][i];
						// Columns: track index from the block's last line, lag, mean squared
						// displacement, number of pairs.
						writer.write(cc+"\t"+i+"\t"+IJ.d2s(MSD_one[1][i],4)+"\t"+IJ.d2s(MSD_one[0][i],4));
						writer.newLine();
					}				
				}
								
				// Plots are collected first and get their axis limits later, once min and max over
				// all tracks are known, so every slice uses the same scale.
				if(!isRunAsBatch) {
					Plot pl = new Plot("", "time", "MSD", xy[0], MSD_one[1]);
					pl.setSize(plot_width,plot_height);
					pl.setColor(Color.red);
					plots.add(pl);
					roi_labels.add(roi_label);
				}
			}
			br.close();
			writer.flush();
			writer.close();
			
			for (int i = 0; i < Tmax; i++) {
				// Divides by the pair count pooled over all tracks, so tracks with more pairs
				// weigh more.
				MSD[1][i] /= MSD[0][i];				// average over all tracks
				xy[0][i] = i;
			}
			
			if(!isRunAsBatch) {
				// now add all tracks to one image stacks, before that have obtained the real MSD bounds
				for(int p=0;p<plots.size();p++) {
					plots.get(p).setLimits(0, Tmax, minMSD, maxMSD);
					plots.get(p).setColor(Color.red);
					imstack.addSlice(roi_labels.get(p), plots.get(p).getProcessor());
				}
				Plot pl = new Plot("", "time", "MSD", new double[]{0}, new double[]{0});
				pl.setSize(plot_width,plot_height);
				pl.setLimits(0, Tmax, minMSD, maxMSD);
				pl.setColor(Color.blue);
				pl.addPoints(xy[0], MSD[1], Plot.CIRCLE);
				pl.setColor(Color.black);	
				// Index 0 puts the average plot first in the stack.
				imstack.addSlice("average", pl.getProcessor(), 0);
			}
		}
		catch (IOException e) {}
		if(!isRunAsBatch)
		new ImagePlus("intensities", imstack).show();
	}
	
	/**
	 * This function reads the basic parameters for the fit (not if they are changed by a filter)
	 * and for the tracking (min max colors and errors)
	 * @param dirname - the path to the directory containing the parameters file
	 * @return readParametersFromFile - an array with read parameters
	 */
	public static double[] readParametersFromFile(String dirname) {
		// dirname is joined without a separator, so it must end with one. The first line is a
		// header and is skipped, and each of the next 18 lines holds one number. A file with fewer
		// value lines throws, since readLine then returns null. On a read error the remaining
		// entries stay 0.
		String path_parameters = dirname + "parameters.txt";
		int params_size = 18;
		double[] params = new double[params_size];
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_parameters));
			br.readLine();
			for(int i=0; i < params.length; i++) {
				String str = br.readLine();
				params[i] = Double.valueOf (str);
			}
			br.close();
			return(params);
		}
		catch (IOException e) {}
		return(params);
	}

	/**
	 * Number of frames in a detections file: its highest (rounded, 0-based) frame plus one; 0 if it cannot be read.
	 * Tracking, clustering and drift correction take it when parameters.txt stores 0 frames (the whole stack).
	 */
	public static int readNumberOfFrames(String filename) {
		int n = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			for (String str = br.readLine(); str != null; str = br.readLine()) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				items.nextToken();
				items.nextToken();
				n = Math.max(n, (int) Math.round(Double.valueOf(items.nextToken()).doubleValue()) + 1);
			}
			br.close();
		} catch (IOException e) {}
		return n;
	}

	/**
	 * This function saves the given parameters to a file. This file is later read by the "fit" and "track" steps.
	 * @param params - the array containing the parameters
	 * @param dirname - the path to the directory containing the parameters file
	 * 
	 * Parameters:
	 *  double dx             	edgelength square for image interpolation
	 *  double dt             	deltaT for the Interpolation
	 *  double sigma_D        	guessed standard deviation for Gaussian-PSF
	 *	double stdev_scale		scaling levels for stdev from image pyramid (like in SIFT)
	 *	double I_min,         	minimum intensity (percentage over background) to be accepted
	 *	double I_max,         	maximum intensity (percentage over background) to be accepted
	 *	double s_min,         	minimum size s (pixel^2) to be accepted
	 *	double s_max,         	maximum size s (pixel^2) to be accepted	
	 * 	double T_max,			how many timesteps the fit should take
	 * 	double masksize, 		dimension of the generated masks	
	 * 	double binning,			how many pixels to bind together	
	 * 	double gaussianFilteringStdev, - how much to blur the image before processing
	 * 	double isUseFirstMaskFrame,	if the mask for fitting should be generated by the first frame only
	 * 	double isCreadeDebugOutput,	if the debug info images should be generated or not
	 *  
	 */
	public static void saveParametersToFile(double[] params, String dirname) {
		String path_parameters = dirname + "parameters.txt";
		try {
			fw = new FileWriter(path_parameters);
			// This single header line is the one the readers skip before the values. One value per
			// line follows.
			fw.write("// " + SM_About.version + " :: parameters for the tracking: dx, dt, sigma_D, stdev_scale, I_min, I_max, s_min, s_max, T_max, masksize, binning, gaussianFilteringStdev isUseFirstMaskFrame isCreadeDebugOutput, deltaT, gapT, step_dI, step_dS"  + "\r\n");
			
			// Writes params.length values, while the readers take 18.
			for(int i=0; i < params.length; i++) {
				fw.write(params[i] + "\r\n");
			}
			fw.close();
			
		}
		catch (IOException e) {}
	}
	

	/**
	 * This function writes the current parameter set to the report file.
	 * The parameters are read back from the whole settings (e.g. moved down if there is a new parameter)
	 * and are then written to their respective part of the report file.
	 * 
	 * @param dirname - the path to the directory containing the "report.txt" file
	 * @param state - how much to go back in the string array and where to write the parameters (the smaller, the further back)
	 */
	public static void saveParametersToReportFile(String dirname, int state) {
		String path_report = dirname + "report.txt";
		String path_parameters = dirname + "parameters.txt";
		int params_size = 18; 
		// The report holds 58 lines: a version line, then three sections of one header line and 18
		// values each. Section headers sit at indices 1, 20 and 39, with their values at 2..19,
		// 21..38 and 40..57.
		String[] report = new String[4+params_size*3];
		String[] parameters = new String[params_size];
		Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(cal.getTime());
				
		try {	
			// State 0 starts a new report and fills all three sections with the current
			// parameters.
			if(state == 0) { 	// fit process ==============================================================
				fw = new FileWriter(path_report);
				BufferedReader br = new BufferedReader(new FileReader(path_parameters));
				br.readLine();
				for(int i=0; i < params_size; i++) {
					parameters[i] = br.readLine();
				}
				br.close();		

				fw.write("// " + SM_About.version + " \r\n" + "// [" + time + "] :: parameters used for SM_Gauss_Fit" +"\r\n"); 
				for(int i=0; i < params_size; i++) {
					fw.write(parameters[i] + "\r\n"); 
				}
				fw.write("// [" + time + "] :: parameters used for SM_Gauss_Fit (Filter Results)" +"\r\n"); 
				for(int i=0; i < params_size; i++) {				
					fw.write(parameters[i] + "\r\n");				
				}
				fw.write("// [" + time + "] :: parameters used for SM Simple Tracking " +"\r\n");
				for(int i=0; i < params_size; i++) {	 				
					fw.write(parameters[i] + "\r\n"); 
				}
			}
			else if(state == 1) { 		// filter process ================================================================
				BufferedReader br = new BufferedReader(new FileReader(path_parameters));
				br.readLine();
				for(int i=0; i < params_size; i++) {
					parameters[i] = br.readLine();
				}
				br.close();	
				
				BufferedReader brr = new BufferedReader(new FileReader(path_report));
				for(int i=0;i < report.length; i++) {
					report[i] =  brr.readLine();
				}
				brr.close();	
				
				fw = new FileWriter(path_report);
								
				fw.write("// " + SM_About.version + " \r\n" + "// [" + time + "] :: parameters used for SM_Gauss_Fit" +"\r\n");
				for(int i=2; i < 2+params_size; i++) {
					fw.write(parameters[i-2] + "\r\n");
				}
							
				for(int i=2+params_size; i < report.length; i++) {				
					fw.write(report[i]+"\r\n");				
				}
			}
			else if(state == 2) { 	// save process =================================================================
				BufferedReader br = new BufferedReader(new FileReader(path_parameters));
				br.readLine();
				for(int i=0; i < params_size; i++) {
					parameters[i] = br.readLine();
				}
				br.close();
				
				BufferedReader brr = new BufferedReader(new FileReader(path_report));
				for(int i=0;i < report.length; i++) {
					report[i] =  brr.readLine();
				}
				brr.close();	
				
				fw = new FileWriter(path_report);
				fw.write("// " + SM_About.version + " \r\n");
				for(int i=1; i < params_size+2; i++) {
					fw.write(report[i]+"\r\n");			
				}
				fw.write("// [" + time + "] :: parameters used for SM_Gauss_Fit (Filter Results)" +"\r\n");	
				for(int i=0; i < params_size; i++) {
					fw.write(parameters[i] + "\r\n");			
				}
				for(int i=3+2*params_size; i<report.length; i++) {							
					fw.write(report[i]+"\r\n");				
				}
			}
			else if(state == 3) { 			// tracking process =========================================================
				BufferedReader br = new BufferedReader(new FileReader(path_parameters));
				br.readLine();
				for(int i=0; i < params_size; i++) {
					parameters[i] = br.readLine();
				}
				br.close();	
				
				BufferedReader brr = new BufferedReader(new FileReader(path_report));
				for(int i=0;i < report.length; i++) {
					report[i] =  brr.readLine();
				}
				brr.close();	
				fw = new FileWriter(path_report);
				fw.write("// " + SM_About.version + " \r\n");
				for(int i=1; i < 2*params_size+3; i++) {
					fw.write(report[i]+"\r\n");			
				}
				
				fw.write("// [" + time + "] :: parameters used for SM Simple Tracking " +"\r\n");
				for(int i=0; i < params_size; i++) {	
					fw.write(parameters[i] + "\r\n");
				}		
			}
			fw.close();
		}
		catch (IOException e) {}
	}

	/**
	 * @param path_tracks - file containing the track positions
	 * @param suffix - identifier for tracks or clusters
	 */
	public static void saveDetectionsDriftGrouped(String path_tracks, String suffix) {
		
		// determine the number of time steps in the track
		int c = 0;
		int T = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");
				int x = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				int y = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				c = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
				if (c != 0) {
					break;
				}
				T++;
				str = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {}	
		
		
			ArrayList <ArrayList <SM_Particle>> allTracks = new ArrayList <ArrayList <SM_Particle>> ();
			SM_Particle pt;
			try {
				BufferedReader br = new BufferedReader(new FileReader(path_tracks));
				String str = br.readLine();
				while (str!=null) {
					ArrayList <SM_Particle> one_track = new ArrayList <SM_Particle>();
					for (int t = 0; t < T; t++) {
						pt = new SM_Particle();
						StringTokenizer items = new StringTokenizer(str, "\t");
						double x = Double.valueOf (items.nextToken ()).doubleValue ();
						double y = Double.valueOf (items.nextToken ()).doubleValue ();
						int cc = (int)Math.round (Double.valueOf (items.nextToken ()).doubleValue ());
						// Any value above 0 counts as alive here, while the other readers test e
						// == 1.
						boolean e = Double.valueOf (items.nextToken ()).intValue () > 0;
						double I = Double.valueOf (items.nextToken ()).doubleValue ();
						double s = Double.valueOf (items.nextToken ()).doubleValue ();
						pt.x = (float)x;
						pt.y = (float)y;
						pt.c = cc;
						pt.e = e;
						pt.I = (float)I;
						pt.s = (float)s;
						one_track.add(pt);
						str = br.readLine();
					}
					allTracks.add(one_track);
				}
				br.close();
			}
			catch (IOException e) {}
			int nClusters = allTracks.size();
			
				// data structure: mean(x), mean(y), sigma(x), sigma(y), sem(x), sem(y,), , I, stdev, s, stdev
			ArrayList<ArrayList<Integer> > offDurations = new ArrayList<ArrayList<Integer> >();
			ArrayList<int[]> nPoints_OffTimes_etc = new ArrayList<int[]>();
			// for every cluster find its first detection, the number of detections
			// and the durations of the off-periods between detections
			boolean[] array_trace = new boolean[T];
			for(int j=0; j<allTracks.size(); j++) {
				ArrayList<SM_Particle> one_track = allTracks.get(j);
				ArrayList<Integer> arrDurations = new ArrayList<Integer>();
				int t0 = -1;
				boolean t0_found = false;
				int n_points = 0;
				boolean offEven_found = false;
				for(int i=0; i<one_track.size(); i++) {
					pt = one_track.get(i);	
					array_trace[i] = pt.e;
					if(pt.e){
						if(!t0_found) {
							t0 = i;
							t0_found = true;
						}
						n_points++;	
					}										
				}  
				// mark the leading off-frames as on, so they do not count as an off-period
				int ii = 0;
				// Each track must have at least one alive frame, otherwise this scan runs past the
				// end of the array.
				while(!array_trace[ii])	{
					array_trace[ii] = true;
					ii++;
				}
				// mark the trailing off-frames as on, so they do not count as an off-period
				ii = array_trace.length-1;
				while(!array_trace[ii])	{
					array_trace[ii] = true;
					ii--;
				}			
				int n_off = 0;
				int off_duration = 0;
				int tt0 = 0, tt1 = 0;
				boolean found_down = false, found_up = false;
				// Example: the trace on,off,off,on gives a falling edge at i=0 (tt0=1) and a
				// rising edge at i=2 (tt1=2), so one off-period of 2 frames. With the leading
				// frames forced on, a falling edge always comes before its rising edge.
				for (int i = 0; i < one_track.size()-1; i++) {
					if(array_trace[i] && !array_trace[i+1]) {	// falling edge
						found_down = true;
						tt0 = i+1;
					}
					else if(!array_trace[i] && array_trace[i+1]) {	// rising edge
						found_up = true;
						tt1 = i;
					}
					if(found_up && found_down) {
						found_down = false;
						found_up = false;
						arrDurations.add(tt1-tt0+1);
						n_off++;
					}
				}
				// Per cluster: number of alive frames, first alive frame (-1 if none), and number
				// of off-periods.
				nPoints_OffTimes_etc.add(new int[]{n_points,t0,n_off});
				offDurations.add(arrDurations);
			}
		
			// Columns: 0 mean x, 1 mean y, 2 sd x, 3 sd y, 4 sem x, 5 sem y, 6 mean I, 7 sd I, 8
			// mean s, 9 sd s, 10 signed root of the mean x-y product. Only alive frames count, and every
			// sd divides by n.
			double[][] statistics = new double[nClusters][11];
			for(int j=0; j<allTracks.size(); j++) {
				ArrayList<SM_Particle> one_track = allTracks.get(j);
				int n_points = 0;
				for(int i=0; i<one_track.size(); i++) {
					pt = one_track.get(i);		
					if(pt.e){
						statistics[j][0] += pt.x;	// mean(x) 
						statistics[j][1] += pt.y;	// mean(y)
						statistics[j][6] += pt.I;	// mean(I)
						statistics[j][8] += pt.s;	// mean(sigma)
						n_points++;
					}
				}  
				statistics[j][0] /= n_points;
				statistics[j][1] /= n_points;
				statistics[j][6] /= n_points;
				statistics[j][8] /= n_points;
		
				for(int i=0; i<one_track.size(); i++) {
					pt = one_track.get(i);	
					if(pt.e){
						// calculate the stdeviation and the standard error of the mean (sem) for every point in our cluster
						statistics[j][2] += (pt.x-statistics[j][0])*(pt.x-statistics[j][0]);
						statistics[j][3] += (pt.y-statistics[j][1])*(pt.y-statistics[j][1]);
						statistics[j][10] += (pt.y-statistics[j][1])*(pt.x-statistics[j][0]);
						statistics[j][7] += (pt.I-statistics[j][6])*(pt.I-statistics[j][6]);
						statistics[j][9] += (pt.s-statistics[j][8])*(pt.s-statistics[j][8]);
					}
					}  
				statistics[j][2] = Math.sqrt(statistics[j][2]/n_points);	// stdev(x)
				statistics[j][3] = Math.sqrt(statistics[j][3]/n_points);	// stdev(y)	
				statistics[j][10] = Math.signum(statistics[j][10])*Math.sqrt(Math.abs(statistics[j][10])/n_points);	// stdev(x,y), signed	
				statistics[j][7] = Math.sqrt(statistics[j][7]/n_points);	// stdev(I)	
				statistics[j][9] = Math.sqrt(statistics[j][9]/n_points);	// stdev(sigma)					
				// sem = sd / sqrt(n): an sd of 2 over 4 points gives 1.
				statistics[j][4] = statistics[j][2]/Math.sqrt(n_points);	// sem(x)
				statistics[j][5] = statistics[j][3]/Math.sqrt(n_points);	// sem(y)				
			}

			
			// Written next to the track file as "detections" + suffix + ".grouped.txt", with no
			// dot before the suffix.
			String path_statistics = path_tracks.substring(0, path_tracks.lastIndexOf(File.separator))+ File.separator + "detections"+suffix+".grouped.txt";
			
			try {	
				fw = new FileWriter(path_statistics);
				// header
				fw.write("gr_ID \t" + "n_detections \t" + "mean_x \t" + "mean_y \t" + "sd_x \t" + "sd_y \t" + "sd_xy \t" +
						"SEM_x \t" + "SEM_y \t" + "mean_I \t" + "sd_I \t" + "mean_sig \t" + "sd_sig \t" + "first_frame \t" + "nr_off_times \t" +
						"offTimeDurations" + "\r\n");
				for(int i=0; i<statistics.length; i++)
					{
					fw.write(     
							i +"\t"+
							nPoints_OffTimes_etc.get(i)[0]+"\t"+ 
							roundDecimals2(statistics[i][0]) +"\t"+  
							roundDecimals2(statistics[i][1]) +"\t"+ 
							roundDecimals2(statistics[i][2]) +"\t"+ 
							roundDecimals2(statistics[i][3]) +"\t"+
							roundDecimals2(statistics[i][10]) +"\t"+
							roundDecimals2(statistics[i][4]) +"\t"+ 
							roundDecimals2(statistics[i][5]) +"\t"+
							roundDecimals2(statistics[i][6]) +"\t"+
							roundDecimals2(statistics[i][7]) + "\t"+
							roundDecimals2(statistics[i][8]) + "\t"+
							roundDecimals2(statistics[i][9]) + "\t"+
							nPoints_OffTimes_etc.get(i)[1]+"\t"+ 
							nPoints_OffTimes_etc.get(i)[2]+"\t"+
							"");
					
					// Off-period durations follow as one field, each ending in ';', e.g. "2;5;".
					for(Integer dur : offDurations.get(i)) {
						if(dur != null) {
							fw.write(dur+";");
						}
					}
					fw.write("\r\n");					
				}
				fw.close();
			}
			catch (IOException e) {				
				e.printStackTrace();
				}
	}
	
	/**
	 * Rounds to three decimals: 1.23456 gives 1.235.
	 */
	private static double roundDecimals2(double value){
        value = value*1000;
        value = Math.round(value);
        return  (value/1000);
    }
	
	/**
	 * Generates a random color
	 * @return Random color
	 */
    public static Color randomColor() {
      Random random = new Random();
      // nextInt(256) yields 0..255, the full range of each channel. A new Random is made on every
      // call.
      int red = random.nextInt(256);
      int green = random.nextInt(256);
      int blue = random.nextInt(256);
      return new Color(red, green, blue);
    }
    
    /**
     * Indices 0..3 get fixed colors. Any other index gets a random one, different on every call.
     */
    public static Color clusterColor(int n) {
        if(n == 0)
        	return new Color(251,236,93);
        else if(n == 1) 
        	return new Color(179,238,58); 
        else if(n == 2) 
        	return new Color(204, 222, 255); 
        else if(n == 3) 
        	return new Color(255, 128, 0); 
        else
        	return randomColor();
    }
	
}
