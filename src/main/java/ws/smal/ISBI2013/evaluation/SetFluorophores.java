package ws.smal.ISBI2013.evaluation;

import java.util.Vector;

/**
 * A set of fluorophores, kept per frame: get(t) holds the fluorophores of frame t.
 */
public class SetFluorophores {

	// ================================================================================  fields

	private Vector<Vector<Fluorophore>> frames = new Vector<Vector<Fluorophore>>();

	// ================================================================================  methods

	/** Adds the fluorophore to the list of its frame t. */
	public void add(Fluorophore fluo) {
		while(frames.size() <= fluo.t) frames.add(new Vector<Fluorophore>());
		frames.get(fluo.t).add(fluo);
	}

	/** Number of frames (last frame + 1). */
	public int size() {
		return frames.size();
	}

	public Vector<Fluorophore> get(int frame) {
		return frames.get(frame);
	}

	public int getNumberOfFluorophores() {
		int n = 0;
		for(int i=0; i<frames.size(); i++) n += frames.get(i).size();
		return n;
	}

}
