/*
 * Reads ground-truth and detected points from two CSV files, groups them by frame, and matches
 * them frame by frame with a greedy pass over sorted candidate pairs. From the matches it computes
 * precision, recall, F-score, Jaccard index and RMSE. All work runs in the constructor, in this
 * order: find the last frame, read both files, match, count, score and print. Matching sets each
 * point's matching flag, so a point joins at most one pair per frame. Scores go into the static
 * results array, which getResults returns and every instance shares.
 */
package ws.smal.ISBI2013.evaluation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

public class CopyOfPerformanceMeasures_old {

	// ================================================================================  class fields

	private static ArrayList<ArrayList<Fluorophore>> allPoints_Ref;
	private static ArrayList<ArrayList<Fluorophore>> allPoints_Test;
	/**
	 * Once filled, it holds eight entries: tolerance, matches, Jaccard, F-score, precision,
	 * recall, lateral RMSE and detected count. Because it is static, the last constructor to reach
	 * scoring overwrites it for all instances.
	 */
	private static double[] results = new double[8];

	int intersection = 0;
	int union = 0;
	double rmseLateral = 0;
	double rmseAxial = 0;
	double jaccard = 0;
	double fscore = 0;	
	private double tolLateral = Double.MAX_VALUE;
	/**
	 * Never changed from Double.MAX_VALUE, so in practice only the lateral tolerance rejects
	 * candidates.
	 */
	private double tolAxial = Double.MAX_VALUE;

	// ================================================================================  class methods

	public CopyOfPerformanceMeasures_old(String path_to_gt, String path_to_results, double tolLateral) {

		System.out.println("");
		System.out.println("... reading " + path_to_gt);

		// Set first, so that both the matching and the printed first column use the caller's
		// tolerance.
		this.tolLateral = tolLateral;

		// determine last frame number
		int max_fr_nr = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(path_to_gt));
			String line, token;
			line = br.readLine();
			// The first read discards the header row.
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

		// No frame exceeds max_fr_nr from the first pass, so get(frame) always finds a list.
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

		///////////////////////////////////////////////////////////////////////

		System.out.println("... reading " + path_to_results);
		System.out.println("--------------------------------------------------------------------------------------------------");
		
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
				// The preceding loop extends the list for detected frames beyond the last
				// reference frame; those frames count in the totals but are never matched.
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

		for(int t=1; t<=max_fr_nr; t++) {

			// The loop starts at frame 1, so points in frame 0 are never matched yet still count
			// toward FP and FN below.
			ArrayList<Fluorophore> ref = allPoints_Ref.get(t);	
			ArrayList<Fluorophore> test = allPoints_Test.get(t);

			// Flags are cleared for this frame only; the greedy pass below reads them to keep each
			// point in at most one pair.
			for(int i=0; i<ref.size(); i++) {
				ref.get(i).matching = false;
			}
			for(int i=0; i<test.size(); i++) {
				test.get(i).matching = false;
			}

			// Every reference–detected pair within both tolerances becomes a candidate, e.g. 30
			// reference and 40 detected points need 1200 distance checks.
			Vector<FluorophorePair> candidates = new Vector<FluorophorePair>();
			for(int i=0; i<ref.size(); i++) {
				for(int j=0; j<test.size(); j++) {
					double d = ref.get(i).distanceLateral(test.get(j));
					if(d > tolLateral) continue;
					double z = ref.get(i).distanceAxial(test.get(j));
					if(z > tolAxial) continue;					
					candidates.add(new FluorophorePair(ref.get(i), test.get(j)));
				}
			}

			// Candidates are visited in their natural sort order, and the pass accepts the first
			// pair whose two points are both still free.
			Collections.sort(candidates);

			Vector<FluorophorePair> pairs = new Vector<FluorophorePair>();				
			for(int i=0; i<candidates.size(); i++) {
				FluorophorePair pair = candidates.get(i);
				
				if(!pair.ref.matching && !pair.test.matching) {
					pair.ref.matching = true;
					pair.test.matching = true;
					pairs.add(pair);
					// Squared distances are summed across all frames and turned into root mean
					// squares after the loop.
					intersection++;
					rmseLateral += pair.ref.distanceLateral(pair.test) * pair.ref.distanceLateral(pair.test);
					rmseAxial += pair.ref.distanceAxial(pair.test) * pair.ref.distanceAxial(pair.test);
				}
			}
		}
		
		// The totals cover every frame list, including frames the matching loop skipped.
		int numbOfFluo_Ref = 0;
		for(int i=0; i<allPoints_Ref.size(); i++) {
			if(allPoints_Ref.get(i).size()>0)
				numbOfFluo_Ref += allPoints_Ref.get(i).size();
		}
		
		int numbOfFluo_Test = 0;
		for(int i=0; i<allPoints_Test.size(); i++) {
			if(allPoints_Test.get(i).size()>0)
				numbOfFluo_Test += allPoints_Test.get(i).size();
		}
		
		int TP = intersection;
		double FP = numbOfFluo_Test-TP;
		double FN = numbOfFluo_Ref-TP;
		
		// TP is an int but FP is a double, so the division is floating point: 6 matches with 8
		// detected and 10 reference points give precision 0.75 and recall 0.6.
		double precision = TP / (TP + FP);
		double recall = TP / (TP + FN);

		//jaccard = intersection /(numbOfFluo_1+numbOfFluo_2-intersection)
		union = numbOfFluo_Ref+numbOfFluo_Test-intersection;
		// With no matches, RMSE, Jaccard and F-score stay 0. In the example, F-score is 2 x 0.45 /
		// 1.35 ≈ 0.667 and Jaccard is 100 x 6 / 12 = 50; distances of 3 and 4 give an RMSE of
		// sqrt(12.5) ≈ 3.54.
		if(intersection>0) {
			rmseLateral = Math.sqrt(rmseLateral / intersection);
			rmseAxial = Math.sqrt(rmseAxial / intersection);
			jaccard = 100.0 * intersection / union;
			fscore = 2.0 * (precision * recall) / (precision + recall);
		}

		// The eighth slot holds the detected point count.
		results = new double[]{tolLateral, intersection, jaccard, fscore, precision, recall, rmseLateral, numbOfFluo_Test};
		
		System.out.println("");
		System.out.println(results[0] + "\t" + numbOfFluo_Test + "\t" + (int)results[1] + "\t\t"
			       + myRound(results[2]) + "\t\t"+ myRound(results[3]) + "\t"
			       + myRound(results[4]) + "\t" + myRound(results[5]) + "\t\t" + myRound(results[6]) + "");
		System.out.println("--------------------------------------------------------------------------------------------------");

	}

	/**
	 * Returns the shared static array, which holds zeros until a constructor has reached the
	 * scoring step.
	 */
	public double[] getResults () {
		return results;
	}
	
	public static void main(String[] args) {
		// The third argument is the lateral tolerance in nanometres.
		if(args.length==3) {
			CopyOfPerformanceMeasures_old pm = new CopyOfPerformanceMeasures_old(args[0], args[1], Double.valueOf(args[2]));
			
		}
		else {
			System.out.println("### Usage: pathToGroundTruth pathToResults tolLevel[nm]");
		}
	}
	
	/**
	 * Four-decimal rounding used for the printed row, e.g. 0.66667 becomes 0.6667.
	 */
	private double myRound(double x) {
		return ((double)Math.round(x*10000))/10000;
	}	

}
