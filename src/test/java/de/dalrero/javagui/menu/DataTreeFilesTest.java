/*
 * Round-trips data through the files that the data tree writes and reads, with one simulated EIT
 * system and one program shared by all tests. Each test empties the tree and selects its data on
 * the event thread. It starts a save from the tree or its context menu without waiting, then
 * drives the file chooser and any option dialog. The files written are read back by handing them
 * to the tree's transfer handler as a dropped file list. Arrays taken from what was saved and from
 * what was loaded are compared within 1e-9.
 */
package de.dalrero.javagui.menu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.NeitFile;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.ExcelFileFilter;
import de.dalrero.mathdsp.utility.MatrixFileFilter;
import de.dalrero.mathdsp.utility.MeasFileFilter;
import de.dalrero.mathdsp.utility.SetUpFileFilter;
import de.dalrero.mathdsp.utility.SignalFileFilter;
import de.dalrero.mathdsp.utility.SpecFileFilter;
import de.dalrero.mathdsp.utility.SpectrumDataFileFilter;
import de.dalrero.simulator.InstrumentSimulator;

/**
 * Each format the data tree saves: the data is selected in the tree of the program (connected to
 * the simulated EIT system, whose setups need the device), saved through the tree's "save" with
 * the chooser's filter, dropped back onto the tree as a file and compared with what was saved.
 * The tree's context menu saves spectra, their Leicester table and the compensation data of a
 * PGStat setup (loaded back into another), and plots the time stamps of the EIT frames selected.
 */
class DataTreeFilesTest {

	/**
	 * Started once in start and closed in stop; every test shares them, so each test clears the
	 * tree before filling it.
	 */
	static InstrumentSimulator simulator;
	static ProgramDriver program;
	static DataTree tree;
	static Device device;

	@BeforeAll
	static void start() throws Exception {
		// The program below connects to whatever port the simulator reports through getPort.
		simulator = InstrumentSimulator.start("--device", "eit", "--port", "0", "--search-port", "0");
		program = new ProgramDriver(simulator.getPort());
		tree = program.window.getDeviceView().getData();
		// The connected device, which eitSetup and the nEIT test need to build their setups.
		device = program.controller.getConnection().getHandler();
	}

	@AfterAll
	static void stop() throws Exception {
		// Closes the program before the simulator it is connected to.
		program.close();
		simulator.close();
	}

	/**
	 * Each case gives the expected lowercase extension, the data to save, the chooser filter class
	 * to pick, and a function that turns saved or loaded data into the list of double arrays
	 * compared; the .eit case picks SpecFileFilter and still expects .eit.
	 */
	static Stream<Arguments> formats() throws Exception {
		Function<Object, Object> spectrumValues = d -> List.of(((FrequencySpectrum) d).getFrequencies(), ((FrequencySpectrum) d).getReal(), ((FrequencySpectrum) d).getImag());
		// Flattens the values of every block into one array: for measurement() that is {0.25,
		// -0.5, 0.75}.
		Function<Object, Object> measurementValues = d -> List.of(((BioImpMeasurement) d).series.stream().flatMap(b -> b.values.stream()).mapToDouble(Double::doubleValue).toArray());
		// without a date a measurement is saved in version 1, which has no date line
		BioImpMeasurement undated = measurement();
		undated.date = null;
		return Stream.of(
				Arguments.of(".spec", spectrum(), SpecFileFilter.class, spectrumValues),
				Arguments.of(".dat", spectrum(), SpectrumDataFileFilter.class, spectrumValues),
				Arguments.of(".sig", signal(), SignalFileFilter.class, (Function<Object, Object>) d -> List.of(((Signal) d).getX(), ((Signal) d).getY())),
				Arguments.of(".mat", new Matrix(new double[][] {{1, 2}, {3, 4.5}}), MatrixFileFilter.class, (Function<Object, Object>) d -> List.of(((Matrix) d).getRow(0), ((Matrix) d).getRow(1))),
				Arguments.of(".meas", measurement(), MeasFileFilter.class, measurementValues),
				Arguments.of(".meas", undated, MeasFileFilter.class, measurementValues),
				Arguments.of(".eit", eitData(), SpecFileFilter.class, (Function<Object, Object>) d -> List.of(((EitData) d).getSpec(0, 1).getReal(), ((EitData) d).getSpec(1, 2).getImag())),
				Arguments.of(".setup", eitSetup(), SetUpFileFilter.class, (Function<Object, Object>) d -> List.of(((MeasurementSetup3) d).getStartFrequencies(), ((MeasurementSetup3) d).getAmplitudes())));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("formats")
	void savesAndLoadsBack(String extension, Object data, Class<?> filter, Function<Object, Object> values, @TempDir Path dir) throws Exception {
		select(data, "");
		File file = save(dir.resolve("saved").toFile(), filter);
		// The name is lowercased before comparing, so the case of the extension is not checked.
		assertEquals("saved" + extension, file.getName().toLowerCase());
		// The loaded object must have exactly the saved object's class.
		Object loaded = drop(file, data.getClass());
		assertValuesEqual((List<?>) values.apply(data), (List<?>) values.apply(loaded));
	}

	@Test
	void anEitSetupKeepsItsAcCurrentSource(@TempDir Path dir) throws Exception {
		// SetupDialog3's current source "AC"
		MeasurementSetup3 setup = eitSetup();
		// SETTING_TWO is what the setup dialog's AC choice sets; it must survive the save and the
		// load.
		setup.currentSource = EitDevice.SETTING_TWO;
		select(setup, "");
		MeasurementSetup3 loaded = (MeasurementSetup3) drop(save(dir.resolve("saved").toFile(), SetUpFileFilter.class), MeasurementSetup3.class);
		assertEquals(EitDevice.SETTING_TWO, loaded.currentSource);
	}

	@Test
	void savesAFolderWithItsDataAndLoadsItBack(@TempDir Path dir) throws Exception {
		Signal signal = signal();
		FrequencySpectrum spectrum = spectrum();
		select(signal, "run");
		ProgramDriver.onEdt(() -> {
			tree.addObject(spectrum, "run");
			// Selects the folder node run, the signal's parent, so both of its items are saved.
			tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.selectedNode().getParent()).getPath()));
			return null;
		});
		// Runs later on the event thread, so this thread stays free to answer the Save Data dialog
		// and the chooser it opens.
		SwingUtilities.invokeLater(() -> DataTreeActions.saveSelectedData(program.controller));
		// include sub-data makes the folder's children part of the save.
		ProgramDriver.press(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Save Data")), "include sub-data");
		File folder = dir.resolve("saved").toFile();
		// A null filter class matches none of the chooser's filters, so its current filter stays.
		approve(folder, null);
		// The save writes a subfolder named after the tree folder; once it exists, the drop below
		// can find the data.
		ProgramDriver.waitFor(() -> new File(folder, "run").isDirectory());
		// Dropping the saved folder loads its contents; the signal and the spectrum are picked out
		// by class.
		assertValuesEqual(List.of(signal.getY()), List.of(((Signal) drop(folder, Signal.class)).getY()));
		assertValuesEqual(List.of(spectrum.getReal()), List.of(((FrequencySpectrum) drop(folder, FrequencySpectrum.class)).getReal()));
	}

	@Test
	void savesASpectrumToExcel(@TempDir Path dir) throws Exception {
		FrequencySpectrum spectrum = spectrum();
		select(spectrum, "");
		File file = save(dir.resolve("saved").toFile(), ExcelFileFilter.class);
		assertEquals("saved.xls", file.getName());
		jxl.Workbook book = jxl.Workbook.getWorkbook(file);
		jxl.Sheet sheet = book.getSheet(0);
		for (int i = 0; i < 3; i++) {
			// The first data row is at index 5, with frequency, real part and imaginary part in
			// columns 0 to 2.
			assertEquals(spectrum.getFrequencies()[i], ((jxl.NumberCell) sheet.getCell(0, 5 + i)).getValue());
			assertEquals(spectrum.getReal()[i], ((jxl.NumberCell) sheet.getCell(1, 5 + i)).getValue());
			assertEquals(spectrum.getImag()[i], ((jxl.NumberCell) sheet.getCell(2, 5 + i)).getValue());
		}
		book.close();
	}

	@Test
	void loadsTheChosenChannelsOfAnNeitRecording(@TempDir Path dir) throws Exception {
		// nEIT: one injection pair, frames written by NeitFile (no measurement of the program writes one)
		MeasurementSetup3 setup = new MeasurementSetup3(device, 0, -1, "EIT", new int[][] {{-1}, {-1}}, 1, 1, 0, new int[][] {{1}, {2}}, 16);
		setup.addBlock(1000, 1000, 1, 0, 10, 1, 1, 0, 0, 0);
		setup.setMeasureMode(MeasurementSetup3.MeasureMode.SINGLE_ENDED);
		setup.setBoundary(MeasurementSetup3.Boundary.INTERNAL);
		setup.setSwitchType(MeasurementSetup3.SwitchType.REED_RELAY);
		File file = dir.resolve("run.neit").toFile();
		// Writes three frames stamped 1000000, 1000100 and 1000200; channel ch of frame t holds
		// the real value ch + t.
		NeitFile recording = new NeitFile(file.toString(), setup, 0);
		for (int t = 0; t < 3; t++) {
			EitData frame = new EitData(16, setup);
			frame.setTimeStamp(1000000 + 100 * t);
			FrequencySpectrum[][] specs = new FrequencySpectrum[1][16];
			for (int ch = 0; ch < 16; ch++) {
				specs[0][ch] = new FrequencySpectrum(new double[] {ch + t}, new double[] {0}, new double[] {1000});
			}
			frame.setSpecs(specs);
			recording.writeRecord(frame);
		}
		recording.close();
		ProgramDriver.onEdt(() -> {
			// An empty tree makes the first signal found below the one loaded from the recording.
			clearTree();
			return null;
		});
		// addFiles shows the channel dialog, so it runs later on the event thread while this
		// thread presses the dialog's buttons.
		SwingUtilities.invokeLater(() -> program.controller.addFiles(new File[] {file}));
		Dialog channels = ProgramDriver.waitFor(() -> ProgramDriver.dialog("eit data channel selection - run.neit"));
		ProgramDriver.press(channels, "3");
		ProgramDriver.press(channels, "OK");
		Signal channel3 = (Signal) ProgramDriver.waitFor(() -> tree.allDescendants(tree.rootNode).stream()
				.map(DefaultMutableTreeNode::getUserObject).filter(o -> o instanceof Signal).findFirst().orElse(null));
		// Channel 3 is index 2, so its values are 2 + t = {2, 3, 4}; x is each time stamp less the
		// first, {0, 100, 200}.
		assertValuesEqual(List.of(new double[] {0, 100, 200}, new double[] {2, 3, 4}), List.of(channel3.getX(), channel3.getY()));
	}

	@Test
	void contextMenuSaveWritesTheSelectedSpectra(@TempDir Path dir) throws Exception {
		FrequencySpectrum[] spectra = {spectrum(), spectrum(2)};
		selectAll(spectra);
		ProgramDriver.treeMenu(tree, "save");
		approve(dir.resolve("saved").toFile(), SpecFileFilter.class);
		// single file puts both selected spectra into the one file saved.spec checked below.
		ProgramDriver.press(ProgramDriver.waitFor(() -> ProgramDriver.dialog("Save Option")), "single file");
		File file = dir.resolve("saved.spec").toFile();
		// The file is written after the dialog closes, so the test waits for content before
		// dropping it.
		ProgramDriver.waitFor(() -> file.length() > 0);
		drop(file, FrequencySpectrum.class);
		// Dropping loads both spectra; they are compared in tree order against the order in which
		// they were saved.
		Object[] loaded = tree.allDescendants(tree.rootNode).stream().map(DefaultMutableTreeNode::getUserObject)
				.filter(o -> o instanceof FrequencySpectrum).toArray();
		assertEquals(2, loaded.length);
		for (int i = 0; i < 2; i++) {
			assertValuesEqual(List.of(spectra[i].getReal(), spectra[i].getImag()),
					List.of(((FrequencySpectrum) loaded[i]).getReal(), ((FrequencySpectrum) loaded[i]).getImag()));
		}
	}

	@Test
	void saveLeicesterWritesMagnitudeAndPhaseOfTheSelectedSpectra(@TempDir Path dir) throws Exception {
		FrequencySpectrum[] spectra = {spectrum(), spectrum(2)};
		selectAll(spectra);
		ProgramDriver.treeMenu(tree, "save Leicester");
		approve(dir.resolve("table").toFile(), null);
		// The name typed, table, gets the .csv extension.
		File file = dir.resolve("table.csv").toFile();
		ProgramDriver.waitFor(() -> file.length() > 0);
		List<String> lines = java.nio.file.Files.readAllLines(file.toPath());
		assertEquals(4, lines.size(), "the header and a line per frequency");
		for (int i = 0; i < 3; i++) {
			// Each line after the header holds the frequency, then the magnitude and phase in
			// degrees of the first spectrum, then those of the second.
			double[] row = java.util.Arrays.stream(lines.get(i + 1).split(",")).mapToDouble(Double::parseDouble).toArray();
			assertArrayEquals(new double[] {spectra[0].getFrequencies()[i], spectra[0].getMagnitudes()[i], spectra[0].getPhaseDegrees()[i],
					spectra[1].getMagnitudes()[i], spectra[1].getPhaseDegrees()[i]}, row, 1e-9);
		}
	}

	@Test
	void compensationDataIsSavedAndLoadedIntoAnotherSetup(@TempDir Path dir) throws Exception {
		// two setups of a PGStat device, as loaded from setup files that name it
		Device pgStat = new Device2(new DeviceFirmwareInfo("01-001F-00D4-080B-02-0044-0000")).getHandler();
		PgStatSetup compensated = new PgStatSetup(pgStat);
		PgStatSetup other = new PgStatSetup(pgStat);
		// Two compensation spectra at different index triples, [0][0][0] and [1][0][2], so the
		// load must put each back in its own slot.
		compensated.setCompensation(0, 0, 0, spectrum());
		compensated.setCompensation(1, 0, 2, spectrum(2));
		// Both setups end up in the tree: other first, then compensated, whose data the assertions
		// below expect to be saved.
		select(other, "");
		ProgramDriver.onEdt(() -> {
			tree.addSetup(compensated);
			return null;
		});
		ProgramDriver.treeMenu(tree, "save compensation data");
		File folder = dir.resolve("compensation").toFile();
		approve(folder, null);
		// Waits until the chosen folder holds two entries before loading.
		ProgramDriver.waitFor(() -> folder.list() != null && folder.list().length == 2);
		// The load fills the selected setup, so other is selected again.
		select(other);
		ProgramDriver.treeMenu(tree, "load compensation data");
		approve(folder, null);
		// Waits until slot [1][0][2] of other is filled, then compares it with spectrum(2).
		FrequencySpectrum loaded = ProgramDriver.waitFor(() -> other.getCompensation()[1][0][2]);
		assertValuesEqual(List.of(spectrum(2).getReal(), spectrum(2).getImag()), List.of(loaded.getReal(), loaded.getImag()));
		assertValuesEqual(List.of(spectrum().getReal()), List.of(other.getCompensation()[0][0][0].getReal()));
	}

	@Test
	void eitStatisticsPlotsTheTimeStampsInSeconds() throws Exception {
		EitData[] frames = {eitData(), eitData(), eitData()};
		for (int i = 0; i < frames.length; i++) {
			frames[i].setTimeStamp(1000 + 500 * i);
		}
		selectAll(frames);
		ProgramDriver.onEdt(() -> {
			ProgramDriver.menuItem(program.window.getJMenuBar(), "advanced").doClick();
			return null;
		});
		ProgramDriver.treeMenu(tree, "statistics");
		PlotWindow window = ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof PlotWindow && w.isShowing() && "Time Stamp".equals(((PlotWindow) w).getTitle())) {
					return (PlotWindow) w;
				}
			}
			return null;
		});
		// both plots draw (with the time as the label of their x axis)
		ProgramDriver.onEdt(() -> {
			for (BasePlotter plotter : window.getPlotters()) {
				plotter.setSize(400, 300);
				// Painting into an offscreen image after setting a size runs each plotter's
				// drawing code.
				plotter.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics());
				assertEquals("second", plotter.getXAxisLabel());
			}
			return null;
		});
		// The stamps 1000, 1500 and 2000 set above come out as 0, 0.5 and 1, the time since the
		// first frame in seconds.
		assertArrayEquals(new double[] {0, 0.5, 1}, ((Signal) window.getPlotters().get(0).getSignals().get(0)).getY(), 1e-12);
	}

	/** Empties the tree, puts the data into "Unsorted" and selects all of it. */
	static void selectAll(Object... data) throws Exception {
		ProgramDriver.onEdt(() -> {
			clearTree();
			for (Object d : data) {
				tree.addObject(d, "");
			}
			// List.of(data).contains compares with equals; List.of throws on a null element, so no
			// null may be passed in.
			tree.setSelectionPaths(tree.allDescendants(tree.rootNode).stream().filter(n -> List.of(data).contains(n.getUserObject()))
					.map(n -> new TreePath(n.getPath())).toArray(TreePath[]::new));
			return null;
		});
	}

	/** A spectrum of three points whose values are scaled by the factor. */
	static FrequencySpectrum spectrum(double factor) {
		// The factor scales the first real part and the second imaginary part: spectrum(2) has
		// real {200, 90.5, 80.25}, imaginary {-1, -5, -3.75} and the name spectrum 2.0.
		FrequencySpectrum spectrum = new FrequencySpectrum(new double[] {100 * factor, 90.5, 80.25}, new double[] {-1, -2.5 * factor, -3.75},
				new double[] {10, 100, 1000});
		spectrum.setName("spectrum " + factor);
		return spectrum;
	}

	static FrequencySpectrum spectrum() {
		FrequencySpectrum spectrum = new FrequencySpectrum(new double[] {100, 90.5, 80.25}, new double[] {-1, -2.5, -3.75}, new double[] {10, 100, 1000});
		spectrum.setName("spectrum");
		return spectrum;
	}

	static Signal signal() {
		return new Signal(new double[] {0, 0.5, 1}, new double[] {3, -4, 5.5}, "sig");
	}

	static BioImpMeasurement measurement() {
		BioImpMeasurement m = new BioImpMeasurement("m");
		// Two blocks holding two values and one value, {0.25, -0.5} and {0.75}.
		m.addBlock(1000, 50000, 2, 6, 2, new Vector<Double>(List.of(0.25, -0.5)));
		m.addBlock(2000, 50000, 2, 6, 1, new Vector<Double>(List.of(0.75)));
		return m;
	}

	static MeasurementSetup3 eitSetup() throws Exception {
		// as SetupDialog3 makes it: 4 electrodes, adjacent injection
		MeasurementSetup3 setup = new MeasurementSetup3(device, 0, -1, "EIT", new int[][] {{-1}, {-1}}, 1, 1, 0, 0, new int[] {1, 2, 3, 4});
		setup.addBlock(1000, 1000, 1, 0, 10, 1, 1, 0, 0, 0);
		setup.setMeasureMode(MeasurementSetup3.MeasureMode.SINGLE_ENDED);
		setup.setBoundary(MeasurementSetup3.Boundary.INTERNAL);
		setup.setSwitchType(MeasurementSetup3.SwitchType.REED_RELAY);
		return setup;
	}

	static EitData eitData() throws Exception {
		EitData eit = new EitData(4, eitSetup());
		eit.setLabel("frame");
		FrequencySpectrum[][] specs = new FrequencySpectrum[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Each of the 4 x 4 spectra has one point at 1000, with real part i + 0.5 j and
				// imaginary part -0.25 i - j, so no two spectra are alike.
				specs[i][j] = new FrequencySpectrum(new double[] {i + j * 0.5}, new double[] {-i * 0.25 - j}, new double[] {1000});
			}
		}
		eit.setSpecs(specs);
		return eit;
	}

	/** Empties the tree. */
	static void clearTree() {
		// removeAllChildren alone does not notify the model's listeners; reload makes the tree
		// show the emptied root.
		tree.rootNode.removeAllChildren();
		((DefaultTreeModel) tree.getModel()).reload();
	}

	/** Empties the tree, puts data into the folder ("" for "Unsorted") and selects it. */
	static void select(Object data, String folder) throws Exception {
		ProgramDriver.onEdt(() -> {
			clearTree();
			// Setups go through addSetup, which places them itself; folder applies only to other
			// data.
			if (data instanceof BaseSetup) {
				tree.addSetup(data);
			} else {
				tree.addObject(data, folder);
			}
			return null;
		});
		// The selection goes by identity, so the node found is the one just added.
		select(data);
	}

	/** Selects the data in the tree. */
	static void select(Object data) throws Exception {
		ProgramDriver.onEdt(() -> {
			// findFirst().get() throws if no node holds this exact object.
			DefaultMutableTreeNode node = tree.allDescendants(tree.rootNode).stream().filter(n -> n.getUserObject() == data).findFirst().get();
			tree.setSelectionPath(new TreePath(node.getPath()));
			return null;
		});
	}

	/**
	 * The tree's "save" of the selection under the name typed into the chooser, with the chooser's
	 * filter of that class; returns the one file written.
	 */
	static File save(File file, Class<?> filter) throws Exception {
		SwingUtilities.invokeLater(() -> DataTreeActions.saveSelectedData(program.controller));
		// The directory must be empty beforehand, as a fresh temporary directory is, because the
		// first file listed is taken as the one written.
		approve(file, filter);
		// the measurement file is written by a SwingWorker: wait until it is written
		File[] written = ProgramDriver.waitFor(() -> file.getParentFile().listFiles().length > 0 && file.getParentFile().listFiles()[0].length() > 0
				? file.getParentFile().listFiles() : null);
		// Exactly one file must be in the directory after the save.
		assertEquals(1, written.length);
		return written[0];
	}

	static void approve(File file, Class<?> filter) throws Exception {
		// Yields the chooser of the first showing window that contains one, or null until such a
		// window exists.
		JFileChooser chooser = ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && ProgramDriver.find(w, c -> c instanceof JFileChooser) != null) {
					return (JFileChooser) ProgramDriver.find(w, c -> c instanceof JFileChooser);
				}
			}
			return null;
		});
		ProgramDriver.onEdt(() -> {
			for (FileFilter f : chooser.getChoosableFileFilters()) {
				// The filter classes must match exactly; a null filter matches none and leaves the
				// chooser's filter as it is.
				if (f.getClass() == filter) {
					chooser.setFileFilter(f);
				}
			}
			// Does on the event thread what typing the name and pressing the approve button would
			// do.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	/** Empties the tree, drops the file onto it and returns the first loaded object of the type. */
	static Object drop(File file, Class<?> type) throws Exception {
		// Offers only the Java file list flavor, holding just this file, as a drop from a file
		// manager does.
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return DataFlavor.javaFileListFlavor.equals(f);
			}

			public Object getTransferData(DataFlavor f) {
				return List.of(file);
			}
		};
		// Each attempt empties the tree and imports again, so a load that has produced nothing yet
		// is retried without earlier results piling up.
		return ProgramDriver.waitFor(() -> {
			clearTree();
			// importData is called directly with a TransferSupport for the tree, without any drag
			// gesture.
			tree.getTransferHandler().importData(new TransferHandler.TransferSupport(tree, files));
			return tree.allDescendants(tree.rootNode).stream().map(DefaultMutableTreeNode::getUserObject)
					.filter(o -> o.getClass() == type).findFirst().orElse(null);
		});
	}

	static void assertValuesEqual(List<?> expected, List<?> actual) {
		// Compares the sizes first, then casts each element to double[] and compares the pairs
		// within 1e-9.
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertArrayEquals((double[]) expected.get(i), (double[]) actual.get(i), 1e-9);
		}
	}
}
