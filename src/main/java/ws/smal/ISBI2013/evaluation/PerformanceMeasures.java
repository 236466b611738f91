package ws.smal.ISBI2013.evaluation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Scores the localisations of a results CSV against a ground-truth CSV (both: a header line, then
 * id, frame, x (nm), y (nm)) with CompareLocalization.
 * <br>
 * <b>results</b> (getResults()): the 12 values of CompareLocalization.getResults(), then
 * <br>12: number of localisations in the results file
 */
public class PerformanceMeasures {

	// ================================================================================  class fields

	private double[] results;

	// ================================================================================  class methods

	public PerformanceMeasures(String path_to_gt, String path_to_results, double tolLateral) {

		SetFluorophores setRef = read(path_to_gt);
		SetFluorophores setTest = read(path_to_results);

		CompareLocalization compareLoc = new CompareLocalization(setRef, setTest, tolLateral);
		compareLoc.run();

		results = new double[13];
		System.arraycopy(compareLoc.getResults(), 0, results, 0, 12);
		results[12] = setTest.getNumberOfFluorophores();
	}

	public double[] getResults () {
		return results;
	}

	private SetFluorophores read(String path) {

		System.out.println("... reading " + path);

		SetFluorophores set = new SetFluorophores();
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			String line, token;
			line = br.readLine();
			line = br.readLine();
			while (line != null) {
				StringTokenizer items = new StringTokenizer(line, ",");
				token = items.nextToken();//id 
				int frame = Math.round(Integer.valueOf(items.nextToken().trim()));
				double x = Double.valueOf(items.nextToken().trim());
				double y = Double.valueOf(items.nextToken().trim());

				set.add(new Fluorophore(x, y, 0, new int[]{frame}, new double[]{0}, 0));

				line = br.readLine();
			}
			br.close();
		}
		catch (IOException ioe) {}
		return set;
	}

}
