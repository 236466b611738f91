/*
 * Runs the multithreaded Gaussian-fit detection through its batch entry on a two-frame 32x32 movie
 * with one spot per frame, then reads detections.txt. isLUTused is a static flag set before the
 * call, so it stays set for any later code in the same JVM. The third line must hold the frame-1
 * spot at (22.5, 20.2), within about a tenth of a pixel, with its frame written as 1.00.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ws.smal.ImageJFixture;

/** The multithreaded detection as SM_GUI_GaussFit_batch starts it. */
public class SMGaussFitMTHTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void start() throws Exception { ImageJFixture.start(); }

	@Test public void batchEntryWritesTheDetectionsOfTheSOS2Pipeline() throws Exception {
		File dir = tmp.newFolder("b");
		ij.ImagePlus imp = ImageJFixture.movie(32, 32, 2, 100, 3, 1, new double[] { 10.3, 12.6, 0, 1, 1810, 1.2 }, new double[] { 22.5, 20.2, 1, 1, 1810, 1.2 });
		ij.IJ.saveAsTiff(imp, new File(dir, "b.tif").getPath());
		ws.smal.sos.tools.SM_Tools_IO.saveParametersToFile(new double[] { 0.1, 50, 0.4, 1, 20, 400, 0.8, 1.6, 0, 5, 0, 1.8, 0, 0, 5, 2, 5, 0.05 }, dir.getPath() + File.separator);
		SM_GaussFit_MTH.isLUTused = true;
		SM_GaussFit_MTH.runFromImageJasBatch(new File(dir, "b.tif").getPath(), new File(dir, "parameters.txt").getPath());
		java.util.List<String> detections = Files.readAllLines(new File(dir, "detections.txt").toPath());
		assertEquals(detections.toString(), 3, detections.size());
		assertTrue(detections.get(2), detections.get(2).matches("22\\.[4-6]\\d\t20\\.[1-3]\\d\t1\\.00\t.*"));
	}
}
