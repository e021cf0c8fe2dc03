/*
 * Writes a small recording of three channels and four samples to a temporary HDF5 file and starts
 * the program with the connection cancelled. It then loads the file through
 * MainController.addFiles on the event thread. The test checks each channel's signal against the
 * device conversion of its raw samples.
 */
package de.dalrero.javagui.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.simulator.EfpRecording;
import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableDataset;

/**
 * An EPI recording written with jhdf in the layout Hdf5Loader reads, loaded into the data tree of
 * the program (started without a device) by MainController.addFiles, the path of drag and drop and
 * "load data".
 */
class DataTreeHdf5Test {

	@Test
	void loadsTheSamplesOfARecordingIntoTheTree(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("rec.h5");
		// Rows are samples in time and columns are channels; -2, 300 and -6 add negative values
		// and one beyond a byte's range.
		short[][] samples = {{1, -2, 300}, {4, 5, -6}, {7, 8, 9}, {10, 11, 12}};
		try (WritableHdfFile h5 = HdfFile.write(file)) {
			h5.putAttribute("device ID", "");
			WritableDataset acquisition = h5.putDataset("acquisition", samples);
			acquisition.putAttribute("setup type", "EPI");
			acquisition.putAttribute("sample rate", new float[] {1000f});
			acquisition.putAttribute("selected channel", new byte[] {7}); // channels 1 to 3
		}
		EfpRecording.makeByteAttributeUnsigned(file);

		Signal[] signals;
		// Closing the driver disposes its windows before the assertions run, but the signals
		// already read stay in the local array.
		try (ProgramDriver program = new ProgramDriver(-1)) {
			DataTree tree = program.window.getDeviceView().getData();
			DefaultMutableTreeNode unsorted = ProgramDriver.onEdt(() -> {
				program.controller.addFiles(new File[] {file.toFile()});
				// The node is read in the same event-thread call as addFiles, so the test expects
				// it to exist when addFiles returns.
				return (DefaultMutableTreeNode) tree.rootNode.getChildAt(0);
			});
			assertEquals("Unsorted", unsorted.getUserObject());
			signals = ((Hdf5Loader) ((DefaultMutableTreeNode) unsorted.getChildAt(0)).getUserObject()).getSignals();
		}
		assertEquals(3, signals.length);
		for (int ch = 0; ch < 3; ch++) {
			double[] expected = new double[samples.length];
			// Column ch of each row goes through MeaDevice.convertRawValue; for example, channel 2
			// expects the conversions of 300, -6, 9 and 12, and delta 0 demands exact equality.
			for (int row = 0; row < samples.length; row++) expected[row] = MeaDevice.convertRawValue(samples[row][ch]);
			assertArrayEquals(expected, signals[ch].getY(), 0);
		}
	}
}
