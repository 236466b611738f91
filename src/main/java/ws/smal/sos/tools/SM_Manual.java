/*
 * ImageJ plugin that opens the manual page in the default browser, showing an error dialog if
 * anything is thrown.
 */
package ws.smal.sos.tools;

import ij.IJ;
import ij.plugin.BrowserLauncher;
import ij.plugin.PlugIn;

public class SM_Manual implements PlugIn {

	public void run(String arg) {

		try {
			BrowserLauncher.openURL("http://plugin-docs.example/manual/");
		} catch (Throwable e) {
			IJ.error("Could not open default internet browser");
		}
	}
}
