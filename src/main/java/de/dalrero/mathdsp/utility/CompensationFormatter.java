package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;

/**
 * Converts a directory of raw compensation measurements into numbered compData folders.
 */
public class CompensationFormatter {

	/**
	 * Main method of the CompensationFormatter.
	 * 
	 * @param args not used.
	 */
	public static void main(String[] args) {

		// print the software version
		final String version = "0.0.2";
		MathDspUtils.printTimestamped("CompensationFormatter version " + version);

		// search for a path the user want to use as source directory.
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showDialog(null, "Select as source directory");
		// 0 is JFileChooser.APPROVE_OPTION; cancel or error ends the run with nothing written.
		if (returnVal != 0) {
			return;
		}
		String originalPath = chooser.getSelectedFile().toString();

		// search for a path the user want to use as target directory.
		returnVal = chooser.showDialog(null, "Select as target directory");
		if (returnVal != 0) {
			return;
		}
		String targetPath = chooser.getSelectedFile().toString();
		
		// run for all types of compensation the convert method.
		CompensationFormatter.convert(originalPath + "/24k", targetPath + "/compData1", false);
		CompensationFormatter.convert(originalPath + "/30k", targetPath + "/compData2", false);
		CompensationFormatter.convert(originalPath + "/36k", targetPath + "/compData3", false);
		// the last two get fake compensation data
		CompensationFormatter.convert(originalPath + "/30k", targetPath + "/compData4", true);
		CompensationFormatter.convert(originalPath + "/36k", targetPath + "/compData5", true);
		
		MathDspUtils.printTimestamped("Create the formatted compensation folder is done.");
	}

	// ------------------------ private methods -------------------------- //
	private static void convert(final String sourcePath, final String targetPath, final boolean fakeComData) {
		// All folders of one convert call share this timestamp as their output subfolder.
		String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());

		// Null when the path is missing or not a directory; only the first listed entry is used,
		// and the listing order is not defined.
		String[] subDir = new File(sourcePath).list();
		if (subDir == null) {
			MathDspUtils.printTimestamped("No files found under " + sourcePath);
			return;
		}

		// create name for the source path for the individual compensation directory
		String path = sourcePath + "/" + subDir[0] + "/raw data/";
		// break if a comp folder has another structure
		File src = new File(path);
		if (!src.exists()) {
			MathDspUtils.printTimestamped("structure problems: path " + path + " not exist.");
			return;
		}

		// convert the spectrum of every entry in the raw data folder, which is no
		// .xml, .xls or .setup file.
		String names[] = src.list();
		// Names are excluded by containing the extension anywhere, not just at the end.
		for (int j = 0; j < names.length; j++) {
			if (!names[j].contains(".xml") && !names[j].contains(".xls") && !names[j].contains(".setup")) {
				String srcFile = src + "/" + names[j] + "/raw data_1_queue1_measure1.spec";
				File srcFileObj = new File(srcFile);
				if (!srcFileObj.exists()) {
					srcFile = src + "/" + names[j] + "/setup_1_queue1_measure1.spec";
				}
				MathDspUtils.printTimestamped("Copy that file " + srcFile);
				String targetFile = targetPath + "/" + timestamp + "/" + names[j];

				// reads the first spectrum and moves the last frequency point to one MHz.
				FrequencySpectrum newSpectrum = FrequencySpectrum.readSpectra(srcFile)[0];
				double[] newFrequencies = newSpectrum.getFrequencies();
				// The last frequency is overwritten with 1e6 Hz (1 MHz); an empty frequency array
				// would throw here.
				newFrequencies[newFrequencies.length - 1] = 1e6;
				newSpectrum.setFrequencies(newFrequencies);

				// change the all phasors to represent a compensation file with no correction.
				// Necessary in fakeComData
				if(fakeComData) {
					for (int i = 0; i < newSpectrum.phasors.length; i++) {
						// Zero phasors give a compensation file that applies no correction.
						newSpectrum.phasors[i] = new Complex(0.0, 0.0);
					}			
				}

				// save the spectrum in the target directory
				new File(targetFile).mkdirs();
				newSpectrum.save(targetFile + "/setup_1_queue1_measure1.spec");
			}
		}

		// copy all files of the compensation directory, except the sub directories.
		for (String file : new File(sourcePath + "/" + subDir[0]).list()) {
			// Directories are skipped; only loose files sit next to the converted measurement
			// folders.
			if (!new File(sourcePath + "/" + subDir[0] + "/" + file).isDirectory()) {
				Path completeSourcePath = Paths.get(sourcePath + "/" + subDir[0] + "/" + file);
				Path completeTargetPath = Paths.get(targetPath + "/" + timestamp + "/" + file);
				try {
					Files.copy(completeSourcePath, completeTargetPath, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					// A failed copy is only logged and the remaining files are still processed.
					MathDspUtils.printTimestamped("IOException for copy files in CompensationFormatter.");
				}
			}
		}
		System.out.println();
	}
}
