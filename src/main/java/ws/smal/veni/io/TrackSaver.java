/*
 * Writes particle tracks in four formats: a 0/1 incidence matrix, XML, an .mdf track file and a
 * per-frame tab-separated table. Every method takes the same structure. Each track is a list of
 * int pairs {frame, index}, and Tp[frame] lists that frame's ZParticle detections, so a pair
 * resolves to Tp[frame].get(index). The XML writer builds its document through XMLUtil. The other
 * writers use BufferedWriter and report IOExceptions in ImageJ error dialogs.
 */
package ws.smal.veni.io;

import ij.IJ;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ws.smal.veni.atom.ZParticle;

public class TrackSaver {
	public static void saveFeasibleTracksAs01Matrix(final File txtname,
			ArrayList<ArrayList<int[]>> tracks, ArrayList<ZParticle>[] Tp) {
		// n counts the detections over all frames and sets the number of matrix rows; r, the track
		// count, sets the number of columns.
		int r = tracks.size(), n = 0, dimst = Tp.length;

		int[][] mat = new int[dimst][];
		for(int i=0; i< dimst; i++) n = n + Tp[i].size();

		double[][] A = new double[n][r];

		// Column i marks with 1 each detection that track i uses. Rows run in frame order, then by
		// index within the frame, so with frame sizes 2 and 3, detection 1 of frame 1 maps to row
		// 2+1=3.
		for (int i = 0; i < r; i++) {
			// mat is reallocated for each track, so marks from an earlier track do not carry into
			// this column.
			for (int ii = 0; ii < dimst; ii++) {
				mat[ii] = new int[Tp[ii].size()];
			}

			for (int j = 0; j < tracks.get(i).size(); j++) {
				int id = tracks.get(i).get(j)[1];
				int t = tracks.get(i).get(j)[0];
				mat[t][id] = 1;
			}
			int row = 0;
			for (int k = 0; k < mat.length; k++) {
				for (int s = 0; s < mat[k].length; s++) {
					A[row + s][i] = mat[k][s];
				}
				row += mat[k].length;
			}
		}

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(txtname));
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < r; j++) {
					// Values are written as integers, one matrix row per line, each followed by a
					// space.
					writer.write(IJ.d2s(A[i][j], 0) + " ");
				}
				writer.newLine();
			}
			writer.flush();
			writer.close();

		} catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
		}
	}

	public static void saveTracksToXML(final File XMLFile,String suffix, ArrayList<ArrayList<int[]>> tracks, ArrayList<ZParticle>[] Tp) {
		Document document = XMLUtil.createDocument(true);

		String strXMLFile = XMLFile.toString();

		// Metadata comes from the file path, which must contain the markers used below. For
		// example, ".../tracking snr 4 density low.xml" with suffix ".xml" gives scenario
		// "tracking", SNR 4 and density "low". If a marker is missing, lastIndexOf returns -1 and
		// substring or Integer.valueOf throws.
		String densityLabel = strXMLFile.substring(
				strXMLFile.lastIndexOf("density ") + 8, strXMLFile.lastIndexOf(suffix)).toLowerCase();
		String scenario = strXMLFile
				.substring(strXMLFile.lastIndexOf(File.separator) + 1,
						strXMLFile.lastIndexOf(" snr ")).toLowerCase();

		int snr = Integer.valueOf(strXMLFile.substring(
				strXMLFile.lastIndexOf("snr ") + 4,
				strXMLFile.lastIndexOf(" density")));

		IOTools.log(" ... saving results for scenario:" + scenario
				+ " density:" + densityLabel + " SNR:" + snr);

		Element dataSetElement = document.createElement("TrackContestISBI2012");

		XMLUtil.getRootElement(document).appendChild(dataSetElement);

		XMLUtil.setAttributeIntValue(dataSetElement, "snr", snr);
		XMLUtil.setAttributeValue(dataSetElement, "density", densityLabel);
		Date now = new Date();
		XMLUtil.setAttributeValue(dataSetElement, "generationDateTime",
				now.toString());
		XMLUtil.setAttributeValue(dataSetElement, "info",
				"http://bioimageanalysis.org/track/");
		XMLUtil.setAttributeValue(dataSetElement, "scenario", scenario);

		// z is divided by this fixed ratio, while x and y are written unscaled; roundDecimals2
		// rounds all three.
		double dz_dxy = 4.477611940298507;

		for (int i = 0; i < tracks.size(); i++) {
			final Element particleElement = document.createElement("particle");
			dataSetElement.appendChild(particleElement);
			for (int j = 0; j < tracks.get(i).size(); j++) {
				int id = tracks.get(i).get(j)[1];
				int t = tracks.get(i).get(j)[0];
				final Element detectionElement = document
						.createElement("detection");
				particleElement.appendChild(detectionElement);
				XMLUtil.setAttributeDoubleValue(detectionElement, "x",
						roundDecimals2(Tp[t].get(id).x));
				XMLUtil.setAttributeDoubleValue(detectionElement, "y",
						roundDecimals2(Tp[t].get(id).y));
				XMLUtil.setAttributeDoubleValue(detectionElement, "z",
						roundDecimals2(Tp[t].get(id).z / dz_dxy));
				XMLUtil.setAttributeIntValue(detectionElement, "t", t);
			}
		}

		XMLUtil.saveDocument(document, XMLFile);
	}

	/**
	 * Scales by 1000, applies Math.round and scales back, keeping three decimals: 1.23456 gives
	 * 1.235.
	 */
	public static double roundDecimals2(double value) {
		value = value * 1000;
		value = Math.round(value);
		return value / 1000;
	}

	public static void saveTracksToMDF(final File mdfname,
			ArrayList<ArrayList<int[]>> tracks, ArrayList<ZParticle>[] Tp) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(mdfname));

			writer.write("MTrackJ 1.5.0 Data File");
			writer.newLine();
			writer.write("Displaying true true true 1 1 0 0 100 24 0 0 0 1 1 12 0 true true true false");
			writer.newLine();
			writer.write("Assembly 1 FF0000");
			writer.newLine();
			writer.write("Cluster 1 FFFF00");
			writer.newLine();

		} catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
			return;
		}
		// Tracks and the points within each track are numbered from 1, and the 0-based frame is
		// written 1-based.
		try {
			for (int i = 0; i < tracks.size(); i++) {
				writer.write("Track " + (i + 1) + " " + "00ff00 true");
				writer.newLine();

				for (int j = 0; j < tracks.get(i).size(); j++) {
					int t = tracks.get(i).get(j)[0];
					int id = tracks.get(i).get(j)[1];
					double x = Tp[t].get(id).x;
					double y = Tp[t].get(id).y;
					writer.write("Point " + (j + 1) + " " + IJ.d2s(x, 2) + " "
							+ IJ.d2s(y, 2) + " " + 1.0 + " " + (t + 1) + " "
							+ 1.0);
					writer.newLine();
				}

			}
		} catch (IOException ex) {
			IJ.error("Unable to save tracks");
		}

		try {
			writer.write("End of MTrackJ Data File");
			writer.newLine();
			writer.close();
		} catch (IOException e) {
			IJ.error("Unable to save particle positions (2)");
		}
	}

	public static void saveTracksToTXT(final File txtname,
			ArrayList<ArrayList<int[]>> tracks, ArrayList<ZParticle>[] Tp) {
		// Writes N_frames lines for each track, one per frame, so every track spans the whole time
		// range.
		int N_tracks = tracks.size(), N_frames = Tp.length;

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(txtname));
			for (int i = 0; i < N_tracks; i++) {
				boolean[] mat = new boolean[N_frames];
				int[] mat_id = new int[N_frames];

				// Frames that the track misses reuse the coordinates of its first detection, so
				// each track must be non-empty.
				double x_fake = Tp[tracks.get(i).get(0)[0]].get(tracks.get(i)
						.get(0)[1]).x;
				double y_fake = Tp[tracks.get(i).get(0)[0]].get(tracks.get(i)
						.get(0)[1]).y;
				// mat flags the frames the track visits, and mat_id holds the detection index in
				// each of them. If a track has two detections in one frame, only the later one is
				// kept.
				for (int j = 0; j < tracks.get(i).size(); j++) {
					int tt = tracks.get(i).get(j)[0];
					mat[tt] = true;
					mat_id[tt] = tracks.get(i).get(j)[1];
				}

				double prevFrameDisp = -1, x_prev = x_fake, y_prev = y_fake;
				int prev_id = 0;

				for (int j = 0; j < N_frames; j++) {
					if (mat[j]) {
						double x = Tp[j].get(mat_id[j]).x, y = Tp[j]
								.get(mat_id[j]).y;

						if (j - prev_id == 1)
							prevFrameDisp = Math.sqrt((x - x_prev) * (x - x_prev)
									+ (y - y_prev) * (y - y_prev));
						else
							prevFrameDisp = -1;

						prev_id = j;
						x_prev = x;
						y_prev = y;
						// The columns are x, y, track index, presence flag 1, intensity I, size s
						// and a constant 0. Absent frames write flag 0 with zero intensity and
						// size instead.
						writer.write(IJ.d2s(x, 2) + "\t" + IJ.d2s(y, 2) + "\t" + i
								+ "\t" + "1\t" + IJ.d2s(Tp[j].get(mat_id[j]).I, 2)
								+ "\t" + IJ.d2s(Tp[j].get(mat_id[j]).s, 2) + "\t"
								+ 0);
						writer.newLine();
					} else {
						writer.write(IJ.d2s(x_fake, 2) + "\t" + IJ.d2s(y_fake, 2)
								+ "\t" + i + "\t" + "0\t" + IJ.d2s(0, 2) + "\t"
								+ IJ.d2s(0, 2) + "\t" + 0);
						writer.newLine();
					}
				}
			}

			writer.flush();
			writer.close();
		} catch (IOException e) {
			IJ.error("Unable to save particle positions (1)");
		}
	}
}
