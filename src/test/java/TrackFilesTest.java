/*
 * Builds a small particle set with two tracks before each test, saves it as XML through
 * TrackSaver, and checks that XML and the MDF, TXT and 0/1 matrix formats line by line. The XML
 * saved in setup then feeds the XML-to-MDF and XML-to-TXT converters. Further checks cover other
 * file names, an empty set, a missing t and text that is not XML. The XML file name supplies the
 * scenario, snr and density attributes.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import ws.smal.veni.atom.ZParticle;
import ws.smal.veni.io.TrackSaver;
import ws.smal.veni.io.XMLUtil;

/** Track files: TrackSaver's four formats and the XML converters to MDF and TXT. */
public class TrackFilesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tp[t] lists frame t's particles in index order.
	 */
	private ArrayList<ZParticle>[] Tp;
	/**
	 * Each track is a list of {frame, index into Tp[frame]} pairs in frame order.
	 */
	private ArrayList<ArrayList<int[]>> tracks = new ArrayList<ArrayList<int[]>>();
	private File xml;

	private static ZParticle particle(double x, double y, double z, double I, double s) {
		ZParticle p = new ZParticle();
		p.x = x; p.y = y; p.z = z; p.I = I; p.s = s;
		return p;
	}

	/** Frames with 2, 1 and 2 particles; track 1 runs through frames 0-2, track 2 skips frame 1. */
	@SuppressWarnings("unchecked")
	@Before public void tracks() throws Exception {
		Tp = new ArrayList[3];
		for (int t = 0; t < 3; t++) Tp[t] = new ArrayList<ZParticle>();
		Tp[0].add(particle(10.12345, 5.5, 0, 100, 1.5));
		Tp[0].add(particle(20, 30.25, 8.955223880597014, 200, 2));
		Tp[1].add(particle(11, 6, 0, 110, 1.25));
		Tp[2].add(particle(21.5, 31, 4.477611940298507, 210, 2.5));
		Tp[2].add(particle(12, 7.0005, 0, 120, 1));
		// Track 1 is (10.12345, 5.5), (11, 6), (12, 7.0005); track 2 is (20, 30.25) and then
		// (21.5, 31), with no point in frame 1.
		tracks.add(new ArrayList<int[]>(Arrays.asList(new int[] { 0, 0 }, new int[] { 1, 0 }, new int[] { 2, 1 })));
		tracks.add(new ArrayList<int[]>(Arrays.asList(new int[] { 0, 1 }, new int[] { 2, 0 })));
		xml = new File(tmp.getRoot(), "Virus snr 4 density Low.xml");
		// From the name, the set gets scenario virus, snr 4 and density low.
		TrackSaver.saveTracksToXML(xml, ".xml", tracks, Tp);
	}

	private static List<String> read(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	private static File write(String name, String text) throws Exception {
		File f = new File(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test public void trackSaverWritesXmlMdfTxtAndMatrix() throws Exception {
		Element set = XMLUtil.getSubElements(XMLUtil.getRootElement(XMLUtil.loadDocument(xml, true)), "TrackContestISBI2012").get(0);
		assertEquals(4, XMLUtil.getAttributeIntValue(set, "snr", 0));
		assertEquals("low", set.getAttribute("density"));
		assertEquals("virus", set.getAttribute("scenario"));
		List<Element> particles = XMLUtil.getSubElements(set, "particle");
		assertEquals(2, particles.size());
		Element d = XMLUtil.getSubElements(particles.get(1), "detection").get(0);
		assertEquals(20, XMLUtil.getAttributeDoubleValue(d, "x", -1), 0);
		assertEquals(30.25, XMLUtil.getAttributeDoubleValue(d, "y", -1), 0);
		// For the input z of 8.955223880597014 the saved z is 2; t is the frame.
		assertEquals(2, XMLUtil.getAttributeDoubleValue(d, "z", -1), 0);
		assertEquals(0, XMLUtil.getAttributeIntValue(d, "t", -1));

		File mdf = tmp.newFile("t.mdf"), txt = tmp.newFile("t.txt"), mat = tmp.newFile("m.txt");
		TrackSaver.saveTracksToMDF(mdf, tracks, Tp);
		TrackSaver.saveTracksToTXT(txt, tracks, Tp);
		TrackSaver.saveFeasibleTracksAs01Matrix(mat, tracks, Tp);
		// Positions have two decimals and frames count from 1, so track 2's point in frame 2 is
		// numbered 3.
		assertEquals(Arrays.asList("MTrackJ 1.5.0 Data File",
				"Displaying true true true 1 1 0 0 100 24 0 0 0 1 1 12 0 true true true false",
				"Assembly 1 FF0000", "Cluster 1 FFFF00", "Track 1 00ff00 true",
				"Point 1 10.12 5.50 1.0 1 1.0", "Point 2 11.00 6.00 1.0 2 1.0", "Point 3 12.00 7.00 1.0 3 1.0",
				"Track 2 00ff00 true", "Point 1 20.00 30.25 1.0 1 1.0", "Point 2 21.50 31.00 1.0 3 1.0",
				"End of MTrackJ Data File"), read(mdf));
		List<String> lines = read(txt);
		assertEquals(6, lines.size());
		assertEquals("10.12\t5.50\t0\t1\t100.00\t1.50\t0", lines.get(0));
		assertEquals("20.00\t30.25\t1\t0\t0.00\t0.00\t0", lines.get(4));
		assertEquals("21.50\t31.00\t1\t1\t210.00\t2.50\t0", lines.get(5));
		// One row per particle, frame by frame and index by index, and one column per track:
		// Tp[0][0] is on track 1, Tp[0][1] on track 2, Tp[1][0] on 1, Tp[2][0] on 2 and Tp[2][1]
		// on 1.
		assertEquals(Arrays.asList("1 0 ", "0 1 ", "1 0 ", "0 1 ", "1 0 "), read(mat));
	}

	@Test public void trackSaverStopsAfterTheErrorWhenTheMdfCannotBeCreated() throws Exception {
		// A directory cannot be opened as the MDF file; the test passes as long as the failure
		// does not escape as an exception.
		TrackSaver.saveTracksToMDF(tmp.newFolder("f.mdf"), tracks, Tp);
	}

	@Test public void xmlToMdfPutsEachFileInAClusterAtTheSavedPositions() throws Exception {
		File other = write(tmp.getRoot() + "/gt.xml", "<root><TrackContestISBI2012><particle>"
				+ "<detection t=\"4\" x=\"1.5\" y=\"2\"/></particle><particle/></TrackContestISBI2012></root>");
		// The output takes the first file's name with .mdf, and each input becomes one cluster.
		// Positions keep three decimals, z prints one more than the stored value (2 gives 3.0,
		// absent gives 1.0), and the frame is t + 1, so t 4 gives 5. The empty particle yields an
		// empty track.
		TrackConvertorXMLtoMDF.main(new String[] { xml.getPath(), other.getPath() });
		assertEquals(Arrays.asList("MTrackJ 1.5.0 Data File", "Assembly 1 FF0000", "Cluster 1",
				"Track 1", "Point 1 10.123 5.5 1.0 1 1.0", "Point 2 11.0 6.0 1.0 2 1.0", "Point 3 12.0 7.001 1.0 3 1.0",
				"Track 2", "Point 1 20.0 30.25 3.0 1 1.0", "Point 2 21.5 31.0 2.0 3 1.0",
				"Cluster 2", "Track 1", "Point 1 1.5 2.0 1.0 5 1.0", "Track 2",
				"End of MTrackJ Data File"), read(new File(tmp.getRoot(), "Virus snr 4 density Low.mdf")));
	}

	@Test public void xmlToTxtWritesOneLinePerDetectionAtTheSavedPositions() throws Exception {
		TrackConvertorXMLtoTXT.main(new String[] { xml.getPath() });
		// The columns are x, y, t, z and six zeros, in the XML's particle order, with positions at
		// three decimals.
		assertEquals(Arrays.asList("10.123\t5.5\t0\t0.0\t0\t0\t0\t0\t0\t0", "11.0\t6.0\t1\t0.0\t0\t0\t0\t0\t0\t0",
				"12.0\t7.001\t2\t0.0\t0\t0\t0\t0\t0\t0", "20.0\t30.25\t0\t2.0\t0\t0\t0\t0\t0\t0",
				"21.5\t31.0\t2\t1.0\t0\t0\t0\t0\t0\t0"), read(new File(xml.getPath() + ".txt")));
	}

	@Test public void convertersRejectOtherNamesMissingFramesAndReadEmptyFiles() throws Exception {
		String dir = tmp.getRoot() + "/";
		// One input that is not .xml stops the whole run: neither the MDF for the valid first file
		// nor a TXT is written.
		TrackConvertorXMLtoMDF.main(new String[] { xml.getPath(), dir + "b.txt" });
		TrackConvertorXMLtoTXT.main(new String[] { dir + "b.txt" });
		assertFalse(new File(dir + "Virus snr 4 density Low.mdf").exists());
		assertFalse(new File(dir + "b.txt.txt").exists());

		write(dir + "e.xml", "<root><TrackContestISBI2012 snr=\"x\"/></root>");
		// An empty set with an unreadable snr still yields a header-only MDF and an empty TXT.
		TrackConvertorXMLtoMDF.main(new String[] { dir + "e.xml" });
		TrackConvertorXMLtoTXT.main(new String[] { dir + "e.xml" });
		assertEquals(Arrays.asList("MTrackJ 1.5.0 Data File", "Assembly 1 FF0000", "Cluster 1", "End of MTrackJ Data File"),
				read(new File(dir + "e.mdf")));
		assertEquals(0, read(new File(dir + "e.xml.txt")).size());

		write(dir + "n.xml", "<root><TrackContestISBI2012><particle><detection x=\"1\"/></particle></TrackContestISBI2012></root>");
		try {
			// convert, unlike main, lets the error out; a missing t reads as -1 and is refused.
			TrackConvertorXMLtoTXT.convert(new String[] { dir + "n.xml" });
			fail("a detection without t must be rejected");
		} catch (IllegalArgumentException e) {
			assertEquals("invalid t value: -1", e.getMessage());
		}
		write(dir + "r.xml", "not xml");
		try {
			TrackConvertorXMLtoMDF.convert(new String[] { dir + "r.xml" });
			fail("a file that is no XML must be rejected");
		} catch (IllegalArgumentException e) {
			assertEquals("can't find: <root> tag.", e.getMessage());
		}
	}
}
