/*
 * Shows the plugin's version text in an ImageJ message dialog when run from the menu.
 */
package ws.smal.veni.sos2;

import ij.IJ;
import ij.plugin.PlugIn;

public class About_ implements PlugIn {
    
	
	public  static String version = "Version 2.0.0 build 13-02-2013 \nMultithreaded / Gaussian Mixture";
	
	public void run(String args) {
			    
	    IJ.showMessage(version);
		
	}

	

	
}
