package ws.smal.ISBI2013.evaluation;

import java.util.Collections;
import java.util.Vector;

/**
 * Compares two sets of fluorophore positions. Return the result of the comparison in results (see below).
 * <br><br>
 * <b>usage:</b> {@code CompareLocalization_old compareLoc = new CompareLocalization_old(set1, set2, tolLateral);} 
 * <br>
 * {@code double[] results = compareLoc.getResults();}
 * <br>
 * <b>results</b> double array length=7 with [tolerance (nm, tolLateral), number of matched fluorophores, jaccard index, f-measure, precision, recall, rmseLateral]
 * @see SetFluorophores, FluorophorePair
 */
public class CompareLocalization_old implements Runnable {

	// ================================================================================  fields
	
	private SetFluorophores setRef;
	private SetFluorophores setTest;
	private double tolLateral = Double.MAX_VALUE;
	private double tolAxial = Double.MAX_VALUE;
	private double[] results;//array with results, see getResults()

	// ================================================================================  methods
	
	public CompareLocalization_old(SetFluorophores setRef, SetFluorophores setTest, double tolLateral) {		
		this.setTest = setTest;
		this.setRef = setRef;
		this.tolLateral = tolLateral;
	}
	
	/**
	 * Gets the results of the two datasets comparison.
	 * @return 1-dimension array of double values of length equal to 7
	 * <br>0: tolerance (nm, tolLateral)
	 * <br>1: number of matched fluorophores
	 * <br>2: jaccard index
	 * <br>3: f-measure
	 * <br>4: precision
	 * <br>5: recall
	 * <br>6: rmseLateral 
	 */
	public double[] getResults () {
		if(results==null) 
			return new double[7];
		else return results;
	}	
	
	
	
	// ================================================================================  class methods
	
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

		for(int f=0; f<nbframes; f++) {
			
			Vector ref = setRef.get(f);	
			Vector test = setTest.get(f);			

			for(int i=0; i<ref.size(); i++) {
				((Fluorophore)ref.get(i)).matching = false;
			}
			for(int i=0; i<test.size(); i++) {
				((Fluorophore)test.get(i)).matching = false;
			}

			Vector candidates = new Vector();
			for(int i=0; i<ref.size(); i++) {
				for(int j=0; j<test.size(); j++) {
					double d = ((Fluorophore)ref.get(i)).distanceLateral((Fluorophore)test.get(j));
					if(d > tolLateral) continue;
					double z = ((Fluorophore)ref.get(i)).distanceAxial((Fluorophore)test.get(j));
					if(z > tolAxial) continue;					
					candidates.add(new FluorophorePair((Fluorophore)ref.get(i), (Fluorophore)test.get(j)));
				}
			}
			
			Collections.sort(candidates);
			
			Vector pairs = new Vector();
			for(int i=0; i<candidates.size(); i++) {
				FluorophorePair pair = (FluorophorePair)candidates.get(i);
				
				if(!pair.ref.matching && !pair.test.matching) {
					pair.ref.matching = true;
					pair.test.matching = true;
					pairs.add(pair);
					intersection++;
					rmseLateral += pair.ref.distanceLateral(pair.test) * pair.ref.distanceLateral(pair.test);
					rmseAxial += pair.ref.distanceAxial(pair.test) * pair.ref.distanceAxial(pair.test);
				}
			}
		}
		
		int TP = intersection;
		double FP = setTest.getNumberOfFluorophores()-TP;
		double FN = setRef.getNumberOfFluorophores()-TP;
		
		double precision = TP / (TP + FP);
		double recall = TP / (TP + FN);

		//jaccard = intersection /(numbOfFluo_1+numbOfFluo_2-intersection)
		union = setRef.getNumberOfFluorophores()+setTest.getNumberOfFluorophores()-intersection;
		if(intersection>0) {
			rmseLateral = Math.sqrt(rmseLateral / intersection);
			rmseAxial = Math.sqrt(rmseAxial / intersection);
			jaccard = 100.0 * intersection / union;
			fscore = 2.0 * (precision * recall) / (precision + recall);
		}

		results = new double[]{tolLateral, intersection, jaccard, fscore, precision, recall, rmseLateral};

	}

}
