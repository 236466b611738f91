package ws.smal.ISBI2013.evaluation;

/**
 * A candidate pair (reference, test) of fluorophores; pairs sort by increasing lateral distance.
 */
public class FluorophorePair implements Comparable<FluorophorePair> {

	// ================================================================================  class fields
	
	public Fluorophore ref = null;
	public Fluorophore test = null;
	
	// ================================================================================  class methods
	
	public FluorophorePair(Fluorophore ref, Fluorophore test) {
		this.ref = ref;
		this.test = test;
	}

	public int compareTo(FluorophorePair pair) {
		return Double.compare(ref.distanceLateral(test), pair.ref.distanceLateral(pair.test));
	}

}
