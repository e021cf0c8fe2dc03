/*
 * Describes a 40-pin extension connector laid out in two rows of 20. For each pin it holds a
 * tooltip label, a bank, an IO number and the functions the pin may take. The base constructor
 * calls initBanks and initFunctions to fill the static bank and function tables, and this
 * constructor then fills the static IO table. All three tables are therefore shared by every
 * instance and rebuilt on each construction. buildLabels turns the tables into JavaFX labels and
 * records which labels can be configured. Reserved pins all have bank -1 and IO 0.
 */
package de.dalrero.mathdsp.hardware.battery;

import java.util.HashMap;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class ExtensionPinLayout extends PinLayout {

	private static int pinCount = 40;
	
	/**
	 * buildLabels' pin-number formula relies on both rows having the same size.
	 */
	private static int[] rowSizes = new int[] {
		(pinCount / 2),
		pinCount / 2
	};
	
	/**
	 * Tooltip text in pin order; index 0 is pin 1.
	 */
	private static String[] pinLabels = new String[] {
		"GND iso", "GND iso", "reserved", "reserved", "reserved", "reserved", "Power Plug Detect", "I\u00B2C SCL", "I\u00B2C SDA", "In 8", "In 7", "In 6", "In 5", "In 4", "In 3", "In 2", // 1-16

		"reserved", "reserved", "GND iso", "GND iso", "GND iso", "GND iso", "VDD iso", "GND iso", "VDD iso", "I\u00B2C SCL", "I\u00B2C SDA", "n.c.", "In 1", "Out 8", "Out 7", "Out 6", "Out 5", "Out 4", "Out 3", "Out 2", "Out 1", "reserved", "GND iso", "GND iso", // 17-40
	};
	
	
	/** The array of pin banks. Every index corresponds to a pin, where zero-indexing is used. */
	private static int[] pinBanks;
	
	/** The array of pin IO numbers. Every index corresponds to a pin, where zero-indexing is used. */
	private static int[] pinIos;
	
	/**
	 * Allowed functions per pin, zero-indexed. Each entry is one of the shared arrays, which
	 * getInputPins and getOutputPins match by identity.
	 */
	private static PinFunction[][] pinFunctions;
	
	/**
	 * Index 0 styles pins 1-20 and index 1 styles pins 21-40.
	 */
	private String[] rowStyles = { "object-bottom", "object-top" };
	
	/**
	 * Bank of each configurable label made by buildLabels; getLabelBanks stays empty until that
	 * has run.
	 */
	private HashMap<Label, Integer> rBankTable;
	
	private static PinFunction[] sclFunctions = { PinFunction.I2cScl, PinFunction.NotUsed };
	private static PinFunction[] sdaFunctions = { PinFunction.I2cSda, PinFunction.NotUsed };
	private static PinFunction[] reservedFunctions = { PinFunction.Reserved };
	
	
	public ExtensionPinLayout() {
		
		super(rowSizes, pinLabels);
		
		rBankTable = new HashMap<Label, Integer>();
		// IO number within the pin's bank, from 1 to 8; pins not listed below keep 0. With
		// pinBanks this lets findPin map bank 3, IO 1 back to pin 8. Bank 2 IO 4 occurs on pins 26
		// and 30, and IO 3 on pins 27 and 31; findPin returns the lower pin of each pair.
		pinIos = new int[pinCount];
		
		for (int i = 0; i < pinIos.length; i++) {
			if (i == 7 || i == 32 || i == 36) {
				pinIos[i] = 1;
			} else if (i == 8 || i == 31 || i == 35) {
				pinIos[i] = 2;
			} else if (i == 26 || i == 30 || i == 34) {
				pinIos[i] = 3;
			} else if (i == 25 || i == 29 || i == 33) {
				pinIos[i] = 4;
			} else if (i == 12 || i == 28) {
				pinIos[i] = 5;
			} else if (i == 11 || i == 15) {
				pinIos[i] = 6;
			} else if (i == 10 || i == 14) {
				pinIos[i] = 7;
			} else if (i == 9 || i == 13) {
				pinIos[i] = 8;
			}
		}
	}
	
	/**
	 * Runs from the base constructor, before this class's instance fields are set, which is why
	 * the table is static. Pins 8-9 are bank 3, pins 10-13, 26-27 and 30-33 are bank 2, and pins
	 * 14-16, 29 and 34-37 are bank 1.
	 */
	@Override
	protected final void initBanks() {
		pinBanks = new int[pinCount];
		int i = 0;
		while (i < 7) {
			pinBanks[i++] = -1;
		}
		while (i < 9)	{
			pinBanks[i++] = 3;
		}
		while (i < 13) {
			pinBanks[i++] = 2;
		}
		while (i < 16) {
			pinBanks[i++] = 1;
		}
		while (i < 25) {
			pinBanks[i++] = -1;
		}
		while (i < 27) {
			pinBanks[i++] = 2;
		}
		while (i < 28) {
			pinBanks[i++] = -1;
		}
		while (i < 29) {
			pinBanks[i++] = 1;
		}
		while (i < 33) {
			pinBanks[i++] = 2;
		}
		while (i < 37) {
			pinBanks[i++] = 1;
		}
		while (i < 40) {
			pinBanks[i++] = -1;
		}
	}
	
	/**
	 * Also runs during base construction; it can read the static function arrays because they are
	 * set when the class loads. Pins 8 and 26 get the SCL set, 9 and 27 the SDA set, 10-16 and 29
	 * the input set, 30-37 the output set, and all others the reserved set.
	 */
	@Override
	protected final void initFunctions() {
		pinFunctions = new PinFunction[pinCount][];
		int i = 0;
		while (i < 7) {
			pinFunctions[i++] = reservedFunctions;
		}
		while (i < 8) {
			pinFunctions[i++] = sclFunctions;
		}
		while (i < 9) {
			pinFunctions[i++] = sdaFunctions;
		}
		while (i < 16) {
			pinFunctions[i++] = inputFunctions;
		}
		while (i < 25) {
			pinFunctions[i++] = reservedFunctions;
		}
		while (i < 26) {
			pinFunctions[i++] = sclFunctions;
		}
		while (i < 27) {
			pinFunctions[i++] = sdaFunctions;
		}
		while (i < 28) {
			pinFunctions[i++] = reservedFunctions;
		}
		while (i < 29) {
			pinFunctions[i++] = inputFunctions;
		}
		while (i < 37) {
			pinFunctions[i++] = outputFunctions;
		}
		while (i < 40) {
			pinFunctions[i++] = reservedFunctions;
		}
	}
	
	@Override
	public final PinFunction[][] getPinFunctions() {
		return pinFunctions;
	}
	
	/**
	 * Adds one HBox per row to the box and returns each non-reserved pin's label mapped to its
	 * allowed functions. For row i the first pin is (2 - i - 1) × 20 + 1. So the first HBox holds
	 * pins 21-40 with object-top, and the second holds pins 1-20 with object-bottom.
	 */
	@Override
	public final HashMap<Label, PinFunction[]> buildLabels(VBox boxConnector) {
		HashMap<Label, PinFunction[]> labelList = new HashMap<Label, PinFunction[]>();
		int index;
		
		for (int i = 0; i < rowSizes.length; i++) {
			HBox rowBox = new HBox();
			rowBox.alignmentProperty().setValue(Pos.CENTER);
			boxConnector.getChildren().add(rowBox);
			for (int j = 0; j < rowSizes[i]; j++) {
				index = (rowSizes.length - i - 1) * rowSizes[i] + j + 1;
				Label lbl = new Label(Integer.toString(index));
				lbl.setPrefSize(30, 28);
				lbl.setAlignment(Pos.CENTER);
				lbl.setTooltip(new Tooltip(pinLabels[index - 1]));
				lbl.getStyleClass().add(rowStyles[(rowSizes.length - i - 1)]);
				// Reserved pins get the reserved style and are left out of both maps, so they
				// can't be configured. Every other pin starts in the Not used style.
				if (pinFunctions[index - 1][0] == PinFunction.Reserved) {
					lbl.getStyleClass().add(getStyleClass(pinFunctions[index - 1][0]));
				} else {
					lbl.getStyleClass().add(getStyleClass(PinFunction.NotUsed));
					labelList.put(lbl, pinFunctions[index - 1]);
					rBankTable.put(lbl, pinBanks[index - 1]);
				}
				rowBox.getChildren().add(lbl);
			}
		}
		return labelList;
	}
	
	@Override
	public final HashMap<Label, Integer> getLabelBanks() {
		return rBankTable;
	}
	
	/**
	 * pinindex is 1-based; 0, or any value above 40, throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public final int getPinBank(int pinindex) {
		return pinBanks[pinindex - 1];
	}
	
	@Override
	public final int getPinIo(int pinindex) {
		return pinIos[pinindex - 1];
	}
	
	@Override
	public final int getPinCount() {
		return pinCount;
	}
}
