/*
 * Converts one or more ISBI 2012 XML track files into a single MTrackJ MDF text file, named after
 * the first input with its extension swapped. The main method checks the arguments and calls
 * convert, which loads each XML file through XMLUtil into a list of TrackSegment objects holding
 * Detection points. It then writes that file's tracks as a numbered cluster, with coordinates
 * rounded and z and t shifted to start at one. The colour helpers produce hex strings that are
 * computed but not written to the file.
 */
import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ws.smal.veni.io.XMLUtil;

/**
 * This utility can be used to convert tracks from the XML file format 
 * (defined for the ISBI 2012 Tracking Challenge, see http://bioimageanalysis.org/track/)
 * to MDF file format which is used by MTrackJ (an ImageJ plugin for manual tracking, 
 * see http://www.imagescience.org/meijering/software/mtrackj/)
 * 
 * For more details see the ISBI'2012 Tracking Challenge website
 */

public class TrackConvertorXMLtoMDF {
		
	/**
	 * With no arguments, prints usage and exits. Otherwise every argument must end in ".xml"
	 * before convert runs.
	 */
	public static void main(String[] args) {
			
		/*--- few checks of input parameters ---*/
		if(args.length==0){
			System.out.println
			(
				"\n"+
				"This utility can be used to convert tracks from the XML file format\n" +
				"(defined for the ISBI 2012 Tracking Challenge, see http://bioimageanalysis.org/track/)\n" +
				"to MDF file format, which is used by MTrackJ (an ImageJ plugin for manual tracking,\n" +
				"see http://www.imagescience.org/meijering/software/mtrackj/)"+"\n\n"+
				
				"Examples of usage:\n\n" +				
				"java -jar TrackConvertorXMLtoMDF.jar filename.xml \n"  +
				"\t Creates the corresponding filename.mdf file\n\n" +				
				
				"java -jar TrackConvertorXMLtoMDF.jar filename1.xml filename2.xml\n" +
				"\t Creates the filename1.mdf file, where the tracks from filename1.xml\n" +
				"\t are placed in Cluster 1 and the tracks from filename2.xml\n" +
				"\t (for example the ground truth) are placed in Cluster 2\n\n"+
				
				"java -jar TrackConvertorXMLtoMDF.jar filename1.xml filename2.xml ... filenameN.xml\n" +
				"\t Creates the filename1.mdf file, where the tracks from filename1.xml\n" +
				"\t are placed in Cluster 1 and so on, where the last Cluster N is formed\n" +
				"\t using the tracks from filenameN.xml" +
				"\n\n" +
				
				"For more details visit the ISBI'2012 Tracking Challenge website or contact the organizers\n"+
				"Author: Alex Sample\n" +
				"Date: Feb 5 2012" +"\n"
			);
			return;
		}
		else {
			boolean isRun = true;
			
			for(int i=0; i<args.length; i++){
				// The check keeps going after the first failure, so one bad name blocks the whole
				// run.
				if(!args[i].endsWith(".xml")) isRun = false;  
			}
			
			if(!isRun){
				System.out.println(""+
				"ERROR: one or more files do not end with .xml"
				);
				return;
			}
						
			/*--- parsing the tracks and saving it to mdf file ---*/
			boolean b = convert(args);	
			// convert returns false only on an IOException. A parse error is thrown as
			// IllegalArgumentException and leaves main uncaught.
			if(!b){
				System.out.println(""+
						"ERROR:");
				return;
			}
		}			
		
	}	
	
	/*---------------------------------------------------------------------------------------------*/
	public static boolean convert(String[] args) throws IllegalArgumentException {
		
		// Drops the last four characters, which main has checked are ".xml", so "cells.xml"
		// becomes "cells.mdf". All inputs go into this one file.
		final String outputFile = args[0].substring(0, args[0].length()-4) + ".mdf";
		BufferedWriter writer = null;
	
		try{	
			// FileWriter replaces any existing file of the same name.
			writer = new BufferedWriter(new FileWriter(outputFile));
			writer.write("MTrackJ 1.5.0 Data File"); writer.newLine(); 
			writer.write("Assembly 1 "+"FF0000"); writer.newLine();
							
			for(int k=0; k<args.length; k++){				
		
				File inputFile = new File(args[k]);			
				
				// A fresh list per input file, so track numbers restart at 1 in each cluster.
				ArrayList<TrackSegment> trackArrayList = new ArrayList<TrackSegment>(); 
				double x, y, z;
				int t;
				
				/*--- load XML file ---*/
	        	Document document = XMLUtil.loadDocument( inputFile, true );
	        	Element root = XMLUtil.getRootElement( document );
	        	
	        	// Any exception thrown inside the loop still closes the writer in finally, leaving
	        	// a partly written file behind.
	        	if(root == null) throw new IllegalArgumentException("can't find: <root> tag.");
	        
	        
	        	/*--- get elements info from XML file ---*/
	        	ArrayList<Element> trackingSets = XMLUtil.getSubElements(root, "TrackContestISBI2012");
	        	Element trackingSet = trackingSets.isEmpty() ? null : trackingSets.get(0);
	        	if(trackingSet == null) throw new IllegalArgumentException("can't find: <root><TrackContestISBI2012> tag.");
	        		        
				/*--- obtain all particle tags ---*/
				ArrayList<Element> particleElementArrayList = XMLUtil.getSubElements(trackingSet,"particle");
				
				for(Element particleElement: particleElementArrayList) {
					/*--- create the corresponding track segment ---*/
					TrackSegment track = new TrackSegment(); 					
					// The track is added before its detections are read, so a particle with no
					// detection tags still produces an empty "Track" entry.
					trackArrayList.add(track); 
					
					/*--- obtain all the detection tags for this particle ---*/
					ArrayList<Element> detectionElementArrayList = XMLUtil.getSubElements(particleElement,"detection");					
					
					for(Element detectionElement: detectionElementArrayList) {
						// The default of -1 marks a missing or unreadable t attribute. That case
						// aborts the whole conversion, whereas missing x, y or z fall back to 0.0.
						int t_1 = XMLUtil.getAttributeIntValue(detectionElement, "t", -1);
						if(t_1==-1) throw new IllegalArgumentException("invalid t value: "+t_1);
						
						x = XMLUtil.getAttributeDoubleValue(detectionElement, "x", 0.0);
						y = XMLUtil.getAttributeDoubleValue(detectionElement, "y", 0.0);
						z = XMLUtil.getAttributeDoubleValue(detectionElement, "z", 0.0);										
						
						/*--- add detection to the corresponding track segment ---*/
						track.addDetection(new Detection(x, y, z, t_1));
					}				  
				
				} /*end of particleElementArrayList*/
				
				System.out.println(trackArrayList.size() + " track(s) succesfuly loaded from " + args[k]);
				
				/*---write to file the tracks from the current cluster ---*/
				//color of the current cluster (not written to the file)
				String rgb_c = Integer.toHexString(clusterColor(k).getRGB());
				// getRGB includes an opaque alpha byte, so the hex string has eight digits.
				// Dropping the first two leaves RRGGBB, for example "fffbec5d" becomes "fbec5d"
				// for cluster 1.
				rgb_c = rgb_c.substring(2, rgb_c.length());
								
				// Cluster numbers follow argument order: the first file is Cluster 1 and the
				// second is Cluster 2.
				writer.write("Cluster "+(k+1)); writer.newLine();
								
				for(int i=0; i<trackArrayList.size(); i++){					
					//random color of the track (not written to the file)
					String rgb = Integer.toHexString(randomColor().getRGB());
					rgb = rgb.substring(2, rgb.length());
					
					writer.write("Track "+(i+1))	;	writer.newLine();	
											
					for(int j=0; j<trackArrayList.get(i).detectionList.size(); j++){
					
						// Rounds to three decimals; see roundDecimals2.
						x = roundDecimals2(trackArrayList.get(i).detectionList.get(j).x);
						y = roundDecimals2(trackArrayList.get(i).detectionList.get(j).y);
						z = roundDecimals2(trackArrayList.get(i).detectionList.get(j).z);
						t = trackArrayList.get(i).detectionList.get(j).t;
						
						//MDF: frame index starts from 1
						//MDF: slice index starts from 1
						z += 1; t = t+1; 
						
						// Point numbers restart at 1 within each track. The trailing field is
						// written as a constant 1.0 for every point.
						writer.write("Point "+(j+1)+" "+x+" "+y+" "+ z+" "+ t+" "+"1.0");	writer.newLine();		
					}				
				}				
			
			} 
			
			// The footer is written only after every input file has been processed without an
			// exception.
			writer.write("End of MTrackJ Data File");	writer.newLine();
			
		} catch(IOException e){
			System.out.println("ERROR: Unable to save the mdf file");
			
			// The writer is still flushed and closed in finally before this false is returned.
			return false;
		} finally {	try { if ( writer != null ) { writer.flush(); writer.close(); }} 
					catch ( IOException e ) { System.out.println("ERROR: Unable to close the mdf file"); }}
			
		System.out.println("All track(s) succesfuly saved to " + outputFile);
		
		return true;			
	}
			
	/*---------------------------------------------------------------------------------------------*/
	private static double roundDecimals2(double value)
	{ 	
    	// Scales by 1000 before rounding, which keeps three decimals. For example, 1.23456 becomes
    	// 1234.56, rounds to 1235, and returns 1.235.
    	value *= 1000;
    	value = Math.round(value);
    	
    	return value/1000;
	}	
	
	/*---------------------------------------------------------------------------------------------*/
	public static Color randomColor()
	{ 				
		Random random = new Random();				

		int r = random.nextInt(256);
		int g = random.nextInt(256);
		int b = random.nextInt(256);		
		
		return new Color(r,g,b);	
	}

	/*---------------------------------------------------------------------------------------------*/
	public static Color clusterColor(int n)
	{ 	
		// Clusters 0 to 3 get fixed colours. Any higher index gets a random colour, which differs
		// between runs.
		if(n==0) return new Color(251,236,93);				//yellow		
		else if (n==1) return new Color(179,238,58);		//green		
		else if (n==2) return new Color(204,222,255);		//blue
		else if (n==3) return new Color(255,128,0);			//orange
		else return randomColor();
	}
}
