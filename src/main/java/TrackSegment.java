import java.util.ArrayList;

/**
 * One track: its detections in the order they were added.
 */
public class TrackSegment {

	public ArrayList<Detection> detectionList = new ArrayList<Detection>();

	public void addDetection(Detection detection) {
		detectionList.add(detection);
	}
}
