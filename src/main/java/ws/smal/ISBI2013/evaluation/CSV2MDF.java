/*
 * Converts a CSV of point positions into an MTrackJ data file, written next to the input with
 * ".mdf" appended. The constructor scans the CSV once for the highest frame and then reads it
 * again into per-frame lists. It then writes a header, one single-point track per point in frame
 * order, and a closing line. Coordinates are divided by the pixel size given on the command line.
 */
package ws.smal.ISBI2013.evaluation;

import ij.IJ;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CSV2MDF {
	
	// ================================================================================  class fields

	private static ArrayList<ArrayList<Fluorophore>> allPoints_Ref;

	// ================================================================================  class methods

	public CSV2MDF(String path_to_gt, double pixelSize) {

		System.out.println("");
		System.out.println("... reading " + path_to_gt);

		// determine last frame number
		int max_fr_nr = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_to_gt));
			String line, token;
			line = br.readLine();
			// Discards the header row before the loop.
			line = br.readLine();
			while (line != null) {
				StringTokenizer items = new StringTokenizer(line, ",");
				token = items.nextToken();//id
				int frame = Math.round(Integer.valueOf(items.nextToken().trim()));
				if(max_fr_nr < frame) 
					max_fr_nr = frame;
				line = br.readLine();
			}
			br.close();
		}
		catch (IOException ioe) {
			System.out.println("### Unable to read " + path_to_gt);
			return;
		}

		System.out.println("... last frame number is " + max_fr_nr);

		// list of lists to store all points	
		allPoints_Ref = new ArrayList<ArrayList<Fluorophore>>(max_fr_nr);

		// create empty lists [0-max_fr_nr]
		for(int i=0;i<=max_fr_nr;i++) allPoints_Ref.add(new ArrayList<Fluorophore>());		

		// No frame exceeds max_fr_nr from the first pass, so get(frame) finds one of the lists 0
		// to max_fr_nr.
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_to_gt));
			String line, token;
			line = br.readLine();
			line = br.readLine();
			while (line != null) {
				StringTokenizer items = new StringTokenizer(line, ",");
				token = items.nextToken();//id 
				int frame = Math.round(Integer.valueOf(items.nextToken().trim()));
				double x = Double.valueOf(items.nextToken().trim());
				double y = Double.valueOf(items.nextToken().trim());

				Fluorophore fl = new Fluorophore(x, y, 0, new int[]{frame}, new double[]{0}, 0);

				// store point in the corresponding frame list
				allPoints_Ref.get(frame).add(fl);

				line = br.readLine();
			}
			br.close();
		}
		catch (IOException ioe) {}

		System.out.println("... saving to .mdf");

		///////////////////////////////////////////////////////////////////////

		String mdfname = path_to_gt + ".mdf";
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
		}
		catch (IOException ex) {
			// A failure while writing the header stops the conversion before any track is written.
			IJ.error("Unable to save particle positions (1)");
			return;
		}

		// Track numbers start at 1 and increase by one per point across all frames.
		int c = 0;

		for(int i=0; i<allPoints_Ref.size(); i++) {	
			for(int j=0; j<allPoints_Ref.get(i).size(); j++) {
				// An IOException on one point is printed and the loop moves on to the next point.
				try {

					c++;

					Fluorophore f = allPoints_Ref.get(i).get(j);

					// Each point becomes its own track holding a single point, so no links between
					// frames are written.
					writer.write("Track" + " " + c + " " + "00ff00" + " " + "true");
					writer.newLine();
					// Converts to pixels and shifts by half a pixel, e.g. x = 250 with pixel size
					// 100 gives 2.0; the list index i is written as the frame.
					writer.write("Point" + " " + 1 + " " + ((f.xnano/pixelSize)-0.5) + " " +  ((f.ynano/pixelSize)-0.5) + " " + 1.0 + " " + i + " " + 1.0);
					writer.newLine();

				}
				catch (IOException ex) {
					System.out.println("Unable to read particle positions (2)");
				}

			}
		}

		try {
			// The closing line, flush and close come only after all tracks; an error here is
			// printed, not raised.
			writer.write("End of MTrackJ Data File");
			writer.newLine(); 
			writer.flush();
			writer.close();
		}
		catch (IOException ex) {

			System.out.println("Unable to save particle positions (2)");
		}

		////////////////////////////////////////////////////////////////////////

	}


	/**
	 * The second argument is the pixel size, parsed with Double.valueOf.
	 */
	public static void main(String[] args) {
		if(args.length==2) {
			CSV2MDF pm = new CSV2MDF(args[0], Double.valueOf(args[1]));

		}
		else {
			System.out.println("### Usage: CSV2MDF pathToCSV pixelSize");
		}
	}
	
	private double myRound(double x) {
		return ((double)Math.round(x*10000))/10000;
	}

}
