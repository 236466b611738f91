/*
 * ImageJ plugin that shows the version text in a message dialog.
 */
package ws.smal.sos.tools;

import ij.IJ;
import ij.plugin.PlugIn;

public class SM_About implements PlugIn {

	public static String version="Version 2.0.3 build 02-02-2015";
	
	public void run(String args) {
		IJ.showMessage(version);
	}

}
