/*
 * Holds a pair of Fluorophore objects, stored exactly as passed to the constructor in two private
 * fields that have no accessors.
 */
package ws.smal.ISBI2013.detector;

import ws.smal.ISBI2013.evaluation.Fluorophore;

public class FluorophorePair {

	// ================================================================================  class fields
	
	private Fluorophore f1 = null;
	private Fluorophore f2 = null;
	
	// ================================================================================  class methods
	
	public FluorophorePair(Fluorophore f1, Fluorophore f2) {
		this.f1 = f1;
		this.f2 = f2;
	}

}
