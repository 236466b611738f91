import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ws.smal.veni.io.XMLUtil;

/**
 * This utility can be used to convert tracks from the XML file format 
 * (defined for the ISBI 2012 Tracking Challenge, see http://bioimageanalysis.org/track/)
 * to TXT file format which is basically the list of detections that can be further used for linking procedures
 * 
 * For more details see the ISBI'2012 Tracking Challenge website
 */

public class TrackConvertorXMLtoTXT {
		
	/**
	 * Only files ending in ".xml" are accepted. With no arguments it prints usage and writes
	 * nothing.
	 */
	public static void main(String[] args) {
			
		/*--- few checks of input parameters ---*/
		if(args.length==0){
			System.out.println
			(
				"\n"+
				"This utility can be used to convert tracks from the XML file format\n" +
				"(defined for the ISBI 2012 Tracking Challenge, see http://bioimageanalysis.org/track/)\n" +
				"to TXT file format, which is basically the list of detections that can be further used for linking procedures"+"\n\n"+
				
				"Examples of usage:\n\n" +				
				"java -jar TrackConvertorXMLtoTXT.jar filename.xml \n"  +
				"\t Creates the corresponding filename.xml.txt file\n\n" +	
							
				"For more details visit the ISBI'2012 Tracking Challenge website or contact the organizers\n"+
				"Author: Alex Sample\n" +
				"Date: Feb 5 2012" +"\n"
			);
			return;
		}
		else {
			boolean isRun = true;
			
			for(int i=0; i<args.length; i++){
				if(!args[i].endsWith(".xml")) isRun = false;  
			}
			
			if(!isRun){
				System.out.println(""+
				"ERROR: one or more files do not end with .xml"
				);
				return;
			}
						
			/*--- parsing the tracks and saving it to txt file ---*/
			boolean b = convert(args);	
			if(!b){
				System.out.println(""+
						"ERROR:");
				return;
			}
		}			
		
	}	
	
	/*---------------------------------------------------------------------------------------------*/
	public static boolean convert(String[] args) throws IllegalArgumentException {
		
		// The ".xml" suffix is kept and ".txt" is appended, so "cells.xml" becomes
		// "cells.xml.txt".
		final String outputFile = args[0].substring(0, args[0].length()-4) + ".xml" + ".txt";
		BufferedWriter writer = null;
	
		try{	
			writer = new BufferedWriter(new FileWriter(outputFile));
							
			// Only the first argument is read. Any further arguments are checked for ".xml" in
			// main but never opened.
			for(int k=0; k<1; k++){
		
				File inputFile = new File(args[k]);			
				
				ArrayList<TrackSegment> trackArrayList = new ArrayList<TrackSegment>(); 
				double x, y, z;
				int t;
				
				/*--- load XML file ---*/
	        	Document document = XMLUtil.loadDocument( inputFile, true );
	        	Element root = XMLUtil.getRootElement( document );
	        	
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
					trackArrayList.add(track); 
					
					/*--- obtain all the detection tags for this particle ---*/
					ArrayList<Element> detectionElementArrayList = XMLUtil.getSubElements(particleElement,"detection");					
					
					for(Element detectionElement: detectionElementArrayList) {
						int t_1 = XMLUtil.getAttributeIntValue(detectionElement, "t", -1);
						// A missing t is read as -1 and rejected, so an explicit t="-1" is
						// rejected too.
						if(t_1==-1) throw new IllegalArgumentException("invalid t value: "+t_1);
						
						x = XMLUtil.getAttributeDoubleValue(detectionElement, "x", 0.0);
						y = XMLUtil.getAttributeDoubleValue(detectionElement, "y", 0.0);
						z = XMLUtil.getAttributeDoubleValue(detectionElement, "z", 0.0);										
						
						/*--- add detection to the corresponding track segment ---*/
						track.addDetection(new Detection(x, y, z, t_1));
					}				  
				
				} /*end of particleElementArrayList*/
				
				System.out.println(trackArrayList.size() + " track(s) succesfuly loaded from " + args[k]);
				
				/*---write detections to file ---*/
											
				for(int i=0; i<trackArrayList.size(); i++){									
											
					for(int j=0; j<trackArrayList.get(i).detectionList.size(); j++){
					
						x = roundDecimals2(trackArrayList.get(i).detectionList.get(j).x);
						y = roundDecimals2(trackArrayList.get(i).detectionList.get(j).y);
						z = roundDecimals2(trackArrayList.get(i).detectionList.get(j).z);
						t = trackArrayList.get(i).detectionList.get(j).t;						
						
						// The column order is x, y, t, z followed by six zero columns. Unlike the
						// MDF output, t and z are written unshifted. For example, x=10.5, y=3.25,
						// t=0, z=0.0 gives "10.5 3.25 0 0.0 0 0 0 0 0 0" separated by tabs.
						writer.write(""+x+"\t"+y+"\t"+t+"\t"+z+"\t0\t0\t0\t0\t0\t0");	writer.newLine();		
					}				
				}				
			
			} 
			
		} catch(IOException e){
			System.out.println("ERROR: Unable to save the txt file");
			
			return false;
		} finally {	try { if ( writer != null ) { writer.flush(); writer.close(); }} 
					catch ( IOException e ) { System.out.println("ERROR: Unable to close the txt file"); }}
			
		System.out.println("All track(s) succesfuly saved to " + outputFile);
		
		return true;			
	}
			
	/*---------------------------------------------------------------------------------------------*/
	private static double roundDecimals2(double value)
	{ 	
    	// This keeps three decimals, for example 2.71828 becomes 2718.28, then 2718, then 2.718.
    	value *= 1000;
    	value = Math.round(value);
    	
    	return value/1000;
	}	
}
