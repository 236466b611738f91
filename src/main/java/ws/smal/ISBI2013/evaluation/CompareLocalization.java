package ws.smal.ISBI2013.evaluation;

import java.util.Collections;
import java.util.Vector;

/**
 * Compares two sets of fluorophore positions. Return the result of the comparison in results (see below).
 * <br><br>
 * <b>usage:</b> {@code CompareLocalization compareLoc = new CompareLocalization(set1, set2, tolLateral);} 
 * <br>
 * {@code double[] results = compareLoc.getResults();}
 * <br>
 * <b>results</b> double array length=12 with [tolerance (nm, tolLateral), number of matched fluorophores, jaccard index, f-measure, precision, recall, rmseLateral, rmseAxial, deltaX, deltaY, deltaZ, mean intensity difference]
 * @see SetFluorophores, FluorophorePair
 */
public class CompareLocalization implements Runnable {

	// ================================================================================  fields

	private SetFluorophores setRef;
	private SetFluorophores setTest;
	private double tolLateral = Double.MAX_VALUE;
	private double tolAxial = Double.MAX_VALUE;
	private double[] results;//array with results, see getResults()
	private Vector<FluorophorePair>[] pairs;

	// ================================================================================  methods

	public CompareLocalization(SetFluorophores setRef, SetFluorophores setTest, double tolLateral) {
		this.setTest = setTest;
		this.setRef = setRef;
		this.tolLateral = tolLateral;
	}

	/**
	 * Gets the results of the two datasets comparison.
	 * @return 1-dimension array of double values of length equal to 12 (length 7 filled with zeros before run)
	 * <br>0: tolerance (nm, tolLateral)
	 * <br>1: number of matched fluorophores
	 * <br>2: jaccard index
	 * <br>3: f-measure
	 * <br>4: precision
	 * <br>5: recall
	 * <br>6: rmseLateral
	 * <br>7: rmseAxial
	 * <br>8: mean deltaX
	 * <br>9: mean deltaY
	 * <br>10: mean deltaZ
	 * <br>11: mean intensity difference
	 */
	public double[] getResults () {
		if(results==null) 
			return new double[7];
		else return results;
	}

	/**
	 * Gets the matched pairs of fluorophores, computed during the compare process.
	 * @return Vector array of Vector of FluorophorePair, same length as number of frames, one Vector per frame.
	 * @see FluorophorePair
	 */
	public Vector<FluorophorePair>[] getPairs () {
		return pairs;
	}

	// ================================================================================  class methods

	@SuppressWarnings("unchecked")
	public void run() {

		if(setRef==null) return;
		if(setTest==null) return;

		// to compute the number of common fluorophores in setRef and setTest 
		int nbframes = Math.min(setRef.size(), setTest.size());

		int intersection = 0;
		int union = 0;
		double rmseLateral = 0;
		double rmseAxial = 0;
		double jaccard = 0;
		double fscore = 0;	

		double deltaX = 0.0;
		double deltaY = 0.0;
		double deltaZ = 0.0;
		double mdIntensity = 0.0;

		pairs = new Vector[nbframes];

		for(int f=0; f<nbframes; f++) {

			Vector<Fluorophore> ref = setRef.get(f);	
			Vector<Fluorophore> test = setTest.get(f);			

			for(int i=0; i<ref.size(); i++) {
				ref.get(i).matching = false;
			}
			for(int i=0; i<test.size(); i++) {
				test.get(i).matching = false;
			}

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

			Collections.sort(candidates);

			// greedy matching: each fluorophore is used in at most one pair
			Vector<FluorophorePair> pairsFrame = new Vector<FluorophorePair>();
			for(int i=0; i<candidates.size(); i++) {
				FluorophorePair pair = candidates.get(i);

				if(!pair.ref.matching && !pair.test.matching) {

					pair.ref.matching = true;
					pair.test.matching = true;
					pairsFrame.add(pair);
					intersection++;
					
					deltaX += pair.ref.deltaX(pair.test);
					deltaY += pair.ref.deltaY(pair.test);
					deltaZ += pair.ref.deltaZ(pair.test);
					
					mdIntensity += pair.ref.differenceIntensity(pair.test);

					rmseLateral += pair.ref.distanceLateral(pair.test) * pair.ref.distanceLateral(pair.test);
					rmseAxial += pair.ref.distanceAxial(pair.test) * pair.ref.distanceAxial(pair.test);
				}
			}
			pairs[f] = pairsFrame;
		}

		int TP = intersection;
		double FP = setTest.getNumberOfFluorophores()-TP;
		double FN = setRef.getNumberOfFluorophores()-TP;
		
		double precision = TP / (TP + FP);
		double recall = TP / (TP + FN);

		//jaccard = intersection /(numbOfFluo_1+numbOfFluo_2-intersection)
		union = setRef.getNumberOfFluorophores()+setTest.getNumberOfFluorophores()-intersection;
		if(intersection>0) {
			
			deltaX /= intersection;
			deltaY /= intersection;
			deltaZ /= intersection;
			mdIntensity /= intersection;
						
			rmseLateral = Math.sqrt(rmseLateral / intersection);
			rmseAxial = Math.sqrt(rmseAxial / intersection);
			jaccard = 100.0 * intersection / union;
			fscore = 2.0 * (precision * recall) / (precision + recall);
		}

		results = new double[]{tolLateral, intersection, jaccard, fscore, precision, recall, rmseLateral, rmseAxial, deltaX, deltaY, deltaZ, mdIntensity};

	}

}
