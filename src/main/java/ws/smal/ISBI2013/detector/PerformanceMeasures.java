/*
 * Scores detected positions against ground truth, both read from CSV files. Each file's rows are
 * grouped by frame, then merged into two SetFluorophores and handed to CompareLocalization with a
 * fixed lateral tolerance of 100. All the work happens in the constructor, in this order: find the
 * last frame, read the reference file, read the results file, compare, print. Creating an instance
 * is therefore the whole run. The comparison's scores are copied into instance fields and printed
 * as one tab-separated row.
 */
package ws.smal.ISBI2013.detector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import ws.smal.ISBI2013.evaluation.Fluorophore;
import ws.smal.ISBI2013.evaluation.CompareLocalization;
import ws.smal.ISBI2013.evaluation.SetFluorophores;

public class PerformanceMeasures {
	
	// ================================================================================  class fields

	private static ArrayList<ArrayList<Fluorophore>> allPoints_Ref;
	private static ArrayList<ArrayList<Fluorophore>> allPoints_Test;
	/**
	 * Overwritten by the array from CompareLocalization.getResults() before any index is read.
	 */
	private static double[] results = new double[7];

	int intersection = 0;
	int union = 0;
	double rmseLateral = 0;
	double rmseAxial = 0;
	double jaccard = 0;
	double fscore = 0;	
	/**
	 * Largest lateral distance at which a reference point and a detected point can still be
	 * matched; it is also printed as the first column.
	 */
	private double tolLateral = 100;

	// ================================================================================  class methods

	public PerformanceMeasures(String path_to_gt, String path_to_results) {

		System.out.println("... reading " + path_to_gt);

		// determine last frame number
		int max_fr_nr = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_to_gt));
			String line, token;
			// The first read discards the header row, so the loop starts at the second line.
			line = br.readLine();
			line = br.readLine();
			while (line != null) {
				StringTokenizer items = new StringTokenizer(line, ",");
				token = items.nextToken();//id
				// Column 2 is the frame number; Integer.valueOf accepts only integer text here,
				// e.g. 3 but not 3.0.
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

		// Second pass over the same file: no frame exceeds max_fr_nr, so get(frame) finds one of
		// the lists 0 to max_fr_nr, e.g. a maximum of 3 gives lists 0 to 3.
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_to_gt));
			String line, token;
			line = br.readLine();
			line = br.readLine();
			while (line != null) {
				StringTokenizer items = new StringTokenizer(line, ",");
				token = items.nextToken();//id 
				int frame = Math.round(Integer.valueOf(items.nextToken().trim()));
				// Columns 3 and 4 are x and y; columns after the fourth are not read.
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

		///////////////////////////////////////////////////////////////////////

		System.out.println("... reading " + path_to_results);

		// list of lists to store all points	
		allPoints_Test = new ArrayList<ArrayList<Fluorophore>>(max_fr_nr);

		// create empty lists [0-max_fr_nr]
		for(int i=0;i<=max_fr_nr;i++) allPoints_Test.add(new ArrayList<Fluorophore>());		

		try {
			BufferedReader br = new BufferedReader(new FileReader(path_to_results));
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
				while(allPoints_Test.size() <= frame) allPoints_Test.add(new ArrayList<Fluorophore>());
				// The preceding while loop grows the list when a detected frame exceeds the last
				// reference frame, so such points are kept, e.g. frame 7 with a maximum of 5 adds
				// lists 6 and 7.
				allPoints_Test.get(frame).add(fl);

				line = br.readLine();
			}
			br.close();
		}
		catch (IOException ioe) {
			System.out.println("### Unable to read " + path_to_results);
			return;
		}

		///////////////////////////////////////////////////////////////////////				

		SetFluorophores setRef = new SetFluorophores();
		SetFluorophores setTest = new SetFluorophores();
		for(ArrayList<Fluorophore> frame : allPoints_Ref) for(Fluorophore fl : frame) setRef.add(fl);
		for(ArrayList<Fluorophore> frame : allPoints_Test) for(Fluorophore fl : frame) setTest.add(fl);

		// run() fills the result array synchronously; calling getResults() before run() would
		// return seven zeros.
		CompareLocalization compareLoc = new CompareLocalization(setRef, setTest, tolLateral);
		compareLoc.run();
		results = compareLoc.getResults();

		intersection = (int)results[1];
		// The union counts each matched pair once, e.g. 10 reference points, 8 detected points and
		// 6 matches give 12.
		union = setRef.getNumberOfFluorophores() + setTest.getNumberOfFluorophores() - intersection;
		jaccard = results[2];
		fscore = results[3];
		// Indices follow CompareLocalization's array: 4 precision, 5 recall, 6 lateral RMSE, 7
		// axial RMSE.
		rmseLateral = results[6];
		rmseAxial = results[7];

		System.out.println("");
		// Columns are tolerance, detected count, matched count, Jaccard in percent, F-score,
		// precision, recall and lateral RMSE.
		System.out.println(tolLateral + "\t" + setTest.getNumberOfFluorophores() + "\t" + intersection + "\t\t"
			       + myRound(jaccard) + "\t\t" + myRound(fscore) + "\t"
			       + myRound(results[4]) + "\t" + myRound(results[5]) + "\t\t" + myRound(rmseLateral) + "");
	}

	/**
	 * Needs exactly two arguments; the instance is not kept because the constructor prints the
	 * scores itself.
	 */
	public static void main(String[] args) {
		if(args.length==2) {
			PerformanceMeasures pm = new PerformanceMeasures(args[0], args[1]);
		}
		else {
			System.out.println("### Usage: pathToGroundTruth pathToResults");
		}
	}

	/**
	 * Rounds to four decimals, e.g. 0.123456 becomes 1234.56, rounds to 1235 and yields 0.1235.
	 */
	private static double myRound(double x) {
		return ((double)Math.round(x*10000))/10000;
	}

}
