import ws.smal.veni.sos2.SOS2_GaussFit;

/**
 * The multithreaded detection under the name SM_GUI_GaussFit_batch calls it by: the SOS2_GaussFit
 * pipeline, which reads parameters.txt from the image folder.
 */
public class SM_GaussFit_MTH extends SOS2_GaussFit {
	/**
	 * Kept for the batch dialog; the multithreaded pipeline always starts from its lookup tables.
	 */
	public static boolean isLUTused = true;

	public static void runFromImageJasBatch(String strImage, String strParameters) throws Exception {
		runAsBatch(strImage);
	}
}
