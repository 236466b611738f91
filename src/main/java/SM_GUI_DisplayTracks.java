import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import ws.smal.sos.tools.SM_Tools_IO;

/**
 * Displays tracks as a stack in ImageJ
 *
 */
public class SM_GUI_DisplayTracks implements PlugInFilter {
	private ImagePlus imp;

	
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;		
		if (imp == null) {
			IJ.error("Input image required!");
			return DONE;
		}		
		return DOES_8G+DOES_16+DOES_32+NO_CHANGES;
		
	}
	
	public void run(ImageProcessor ip) {
		String filename = imp.getTitle();
		int winid = imp.getID();

		// Assumes the title ends in a 4-character extension, e.g. "movie.tif" gives "movie".
		String filenamebase = filename.substring(0,filename.length()-4);
	
		// Tracks are read from ImageJ's current directory, not from the image's own directory.
		String dirname = IJ.getDirectory("current");
		filenamebase = dirname + filenamebase;
		String path_tracks = dirname+"RoiSet.txt";

		int color  = 255; 
		String ftype = "track";
		
		// tracks as a stack
		SM_Tools_IO.getIntensityInTime(path_tracks, imp, ftype, color);
		// Each call moves whichever window is current at that moment, so these calls must stay
		// right after the window they are meant to place.
		WindowManager.getCurrentWindow().setLocation(100, 600);
		
		// display position of tracks in time
		SM_Tools_IO.plotTrackExistence(path_tracks, false, ftype);				
		WindowManager.getCurrentWindow().setLocation(100, 600);
		IJ.setTool("zoom");
		WindowManager.getCurrentWindow().setLocation(100, 100);
		
		// convert IJ tracks to MTrackJ format
		SM_Tools_IO.convertTracksToMDF(path_tracks);
		
		// show tracks in MTrackJ		
		IJ.runPlugIn("MTrackJ_", winid +","+path_tracks+".mdf");
			
		return;
	}

	
	
}
