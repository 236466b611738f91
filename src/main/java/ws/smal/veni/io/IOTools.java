/*
 * Writes particle detections to tab-separated text or to CSV, and turns a tab-separated detection
 * file into an .mdf track file after filtering by intensity, size and error. Debug messages are
 * routed according to the shared static debugMode. Write and read failures are shown in ImageJ
 * error dialogs, while further details go through log, so they appear only when debugMode is 1 or
 * 2.
 */
package ws.smal.veni.io;

import ij.IJ;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class IOTools {
	/**
	 * 0 silences log, print and println. 1 sends log to the ImageJ log window, where print and
	 * println write nothing. 2 sends all three to standard output. Any other value acts like 0.
	 */
	public static int debugMode = 0;

	public static void log(String msg) {
		if (debugMode > 0) {
			if (debugMode == 1) {
				IJ.log(msg);
			} else if (debugMode == 2) {
				System.out.println(msg);
			}
		}
	}

	public static void print(String msg) {
		if (debugMode > 0) {
			if (debugMode == 1) {

			} else if (debugMode == 2) {
				System.out.print(msg);
			}
		}
	}

	public static void println(String msg) {
		if (debugMode > 0) {
			if (debugMode == 1) {

			} else if (debugMode == 2) {
				System.out.println(msg);
			}
		}
	}

	/**
	 * Each entry needs at least ten values, and each line writes the first ten with two decimals,
	 * separated by tabs. A shorter array throws ArrayIndexOutOfBoundsException, which the
	 * IOException handler does not catch.
	 */
	public static void saveDetectionsToTXTFile(String tempfn,
			LinkedList<double[]> detectedSpots) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(tempfn));
			ListIterator<double[]> it = detectedSpots.listIterator();
			while (it.hasNext()) {
				double[] det = it.next();
				writer.write(IJ.d2s(det[0], 2) + "\t" + IJ.d2s(det[1], 2)
						+ "\t" + IJ.d2s(det[2], 2) + "\t" + IJ.d2s(det[3], 2)
						+ "\t" + IJ.d2s(det[4], 2) + "\t" + IJ.d2s(det[5], 2)
						+ "\t" + IJ.d2s(det[6], 2) + "\t" + IJ.d2s(det[7], 2)
						+ "\t" + IJ.d2s(det[8], 2) + "\t" + IJ.d2s(det[9], 2));
				writer.newLine();
			}
			writer.flush();
		} catch (IOException ex) {
			IJ.error("[ERROR]: Cannot save detections into detections.txt");
			log(ex.getMessage());
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				log("[ERROR]: Cannot close detections.txt");
				log(e.getMessage());
			}
		}
	}

	public static void saveDetectionsToCSV(String tempfn,
			LinkedList<double[]> detectedSpots, double pixelSize) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(tempfn));
			writer.write("SOS,frame,xnano,ynano");
			writer.newLine();
			ListIterator<double[]> it = detectedSpots.listIterator();
			while (it.hasNext()) {
				double[] det = it.next();
				// After next(), nextIndex() gives the 1-based position of the entry. Entries 0 and
				// 1 are pixel x and y, shifted to the pixel centre and scaled, and entry 2 is a
				// 0-based frame. For example, x=3 with pixelSize=100 gives 350.000, and frame 0 is
				// written as 1.
				writer.write(it.nextIndex() + ", " + IJ.d2s(det[2] + 1, 0)
						+ ", " + IJ.d2s(pixelSize * (det[0] + 0.5), 3) + ", "
						+ IJ.d2s(pixelSize * (det[1] + 0.5), 3));
				writer.newLine();
			}
			writer.flush();
		} catch (IOException ex) {
			IJ.error("[ERROR]: Cannot save detections into detections.csv");
			log(ex.getMessage());
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				log("[ERROR]: Cannot close detections.txt");
				log(e.getMessage());
			}
		}
	}

	public static void convertDetectionsToMDF(final String path_tracks,
			final double minI, final double maxI, final double minS,
			final double maxS, final double error) {
		// The output is written next to the input, with .mdf appended to the input path.
		String mdfname = path_tracks + ".mdf";
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(mdfname));
			writer.write("MTrackJ 1.5.0 Data File");
			writer.newLine();
			writer.write("Displaying true true true 1 1 0 0 100 24 0 0 1 1 1 0 0 true true true false");
			writer.newLine();
			writer.write("Assembly 1 FF0000");
			writer.newLine();
			writer.write("Cluster 1 FFFF00");
			writer.newLine();
		} catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
			return;
		}
		BufferedReader br = null;
		try {
			int c = 0;

			br = new BufferedReader(
					new FileReader(path_tracks));
			String str = br.readLine();
			while (str != null) {
				StringTokenizer items = new StringTokenizer(str, "\t");

				// Each line needs at least six tab-separated numbers: x, y, frame, intensity, size
				// and error. A missing or non-numeric token throws an unchecked exception that
				// leaves this method.
				double x = Double.valueOf(items.nextToken()), y = Double
						.valueOf(items.nextToken()), t = Double.valueOf(items
						.nextToken()), I = Double.valueOf(items.nextToken()), s = Double
						.valueOf(items.nextToken()), err = Double.valueOf(items
						.nextToken());

				// The intensity and size bounds are inclusive, but the error must be strictly
				// below the limit. Each accepted detection becomes its own one-point track,
				// numbered from 1 by c, with its 0-based frame written 1-based.
				if (I >= minI && I <= maxI && s >= minS && s <= maxS
						&& err < error) {
					c++;
					writer.write("Track " + c + " " + "00ff00 true");
					writer.newLine();
					writer.write("Point " + 1 + " " + x + " " + y + " " + 1.0
							+ " " + (t + 1.0) + " " + 1.0);
					writer.newLine();
				}
				str = br.readLine();
			}
			br.close();
		} catch (IOException ex) {
			IJ.error("Unable to read particle positions (2)");
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				log(e.getMessage());
			}
		}

		// The footer is still written when reading failed, so the file ends with its closing line
		// in either case.
		try {
			writer.write("End of MTrackJ Data File");
			writer.newLine();
			writer.flush();
			writer.close();
		} catch (IOException e) {
			IJ.error("Unable to save particle positions (2)");
		}
	}
}
