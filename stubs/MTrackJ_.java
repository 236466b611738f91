// Stand-in for the MTrackJ plugin (it cannot be had here). run("<imageID>,<file.mdf>") reads the MDF
// file and shows its points and tracks as an overlay on that image (ID 0: the current image), using
// the mtj.pointsize, mtj.trackwidth and mtj.showonlypointscurrenttime preferences, and attaches an
// MTrackJ window listener; quit() removes both. There is no editing and no MTrackJ window.
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MTrackJ_ implements PlugIn {
	private static final Color[] COLORS = { Color.red, Color.green, Color.blue, Color.yellow, Color.cyan, Color.magenta, Color.orange, Color.pink };
	private ImagePlus imp;
	private MTrackJ listener;

	public void run(String arg) {
		int comma = arg.indexOf(',');
		int id = Integer.parseInt(arg.substring(0, comma).trim());
		imp = id == 0 ? WindowManager.getCurrentImage() : WindowManager.getImage(id);
		if (imp == null) { IJ.error("MTrackJ", "No image with ID " + id); return; }
		Overlay overlay = new Overlay();
		try {
			read(arg.substring(comma + 1).trim(), overlay);
		} catch (IOException | RuntimeException e) {
			IJ.error("MTrackJ", "Cannot read " + arg.substring(comma + 1) + ": " + e);
			return;
		}
		imp.setOverlay(overlay);
		ImageWindow window = imp.getWindow();
		if (window != null) {
			listener = new MTrackJ(this);
			window.addWindowListener(listener);
		}
	}

	/** Adds a circle per point and a line per track of the MDF file to the overlay; MDF x, y count pixel centres from 0. */
	private void read(String path, Overlay overlay) throws IOException {
		double size = Prefs.get("mtj.pointsize", 10.0);
		double magnification = imp.getCanvas() == null ? 1 : imp.getCanvas().getMagnification();
		double d = Math.max(1, size / magnification);
		float width = (float) Prefs.get("mtj.trackwidth", 1.0);
		boolean pointsAtTimeOnly = Prefs.get("mtj.showonlypointscurrenttime", true);
		BufferedReader br = new BufferedReader(new FileReader(path));
		Color color = COLORS[0];
		int tracks = 0;
		java.util.ArrayList<float[]> track = new java.util.ArrayList<float[]>();
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("Track") || w[0].equals("End")) {
				addTrack(track, color, width, overlay);
				color = w.length > 2 && w[2].matches("[0-9A-Fa-f]{6}") ? new Color(Integer.parseInt(w[2], 16)) : COLORS[tracks++ % COLORS.length];
			} else if (w[0].equals("Point")) {
				float x = Float.parseFloat(w[2]), y = Float.parseFloat(w[3]);
				int z = (int) Math.round(Double.parseDouble(w[4])), t = (int) Math.round(Double.parseDouble(w[5]));
				int c = w.length > 6 ? (int) Math.round(Double.parseDouble(w[6])) : 1;
				track.add(new float[] { x + 0.5f, y + 0.5f });
				Roi point = new OvalRoi(x + 0.5 - d / 2, y + 0.5 - d / 2, d, d);
				point.setStrokeColor(color);
				if (pointsAtTimeOnly) {
					if (imp.isHyperStack()) point.setPosition(c, z, t);
					else point.setPosition(imp.getNFrames() > 1 ? t : z);
				}
				overlay.add(point);
			}
		}
		br.close();
	}

	private static void addTrack(java.util.ArrayList<float[]> track, Color color, float width, Overlay overlay) {
		if (track.size() > 1) {
			float[] xs = new float[track.size()], ys = new float[track.size()];
			for (int i = 0; i < xs.length; i++) { xs[i] = track.get(i)[0]; ys[i] = track.get(i)[1]; }
			Roi line = new PolygonRoi(xs, ys, Roi.POLYLINE);
			line.setStrokeColor(color);
			line.setStrokeWidth(width);
			overlay.add(line);
		}
		track.clear();
	}

	/** Removes what run showed. */
	public void quit() {
		if (imp == null) return;
		imp.setOverlay(null);
		if (imp.getWindow() != null && listener != null) imp.getWindow().removeWindowListener(listener);
		listener = null;
	}
}
