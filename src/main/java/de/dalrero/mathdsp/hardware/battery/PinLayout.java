/*
 * Base for connector pin layouts. It keeps the display name and CSS style class of every pin
 * function, and answers queries across a subclass's per-pin bank, IO and function tables. The
 * constructor builds the name and style maps, then calls initBanks and initFunctions. Subclasses
 * therefore fill their tables before their own instance fields are initialized. findPin and the
 * pin lists use 1-based pin numbers.
 */
package de.dalrero.mathdsp.hardware.battery;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public abstract class PinLayout {
	
	/**
	 * The constructor pairs each constant with functionNames and styleClasses by position, so the
	 * order matters.
	 */
	public enum PinFunction {
		Input, Output, SyncIn, SyncOut,
		SpiMosi, SpiSclk, SpiCs, SpiMiso,
		UartTx, UartRx,
		I2cScl, I2cSda,
		Reserved, NotUsed
	}
	
	private String[] functionNames = { "Input", "Output", "Sync In", "Sync Out", "SPI MOSI", "SPI SCLK", "SPI CS", "SPI MISO", "UART Tx", "UART Rx", "I\u00B2C SCL", "I\u00B2C SDA", "Reserved", "Not used" };
	/**
	 * Twelve classes for fourteen functions: SpiMosi, SpiSclk and SpiCs share object-spi-out, and
	 * SpiMiso gets object-spi-in.
	 */
	private static String[] styleClasses = { "object-input", "object-output", "object-sync-in", "object-sync-out", "object-spi-out", "object-spi-in", "object-uart-tx", "object-uart-rx", "object-i2c-scl", "object-i2c-sda", "object-reserved", "object-not-used" };
	
	/**
	 * Subclasses store these exact arrays in their function tables, and getInputPins and
	 * getOutputPins find pins by comparing references to them.
	 */
	protected static PinFunction[] inputFunctions = { PinFunction.Input, PinFunction.SyncIn, PinFunction.SpiMosi, PinFunction.SpiSclk, PinFunction.SpiCs, PinFunction.SpiMiso, PinFunction.UartRx, PinFunction.NotUsed };
	protected static PinFunction[] outputFunctions = { PinFunction.Output, PinFunction.SyncOut, PinFunction.SpiMosi, PinFunction.SpiSclk, PinFunction.SpiCs, PinFunction.SpiMiso, PinFunction.UartTx, PinFunction.NotUsed };
	
	private HashMap<PinFunction, String> functionStyles = new HashMap<PinFunction, String>();
	private HashMap<PinFunction, String> functionLabels = new HashMap<PinFunction, String>();
	
	/**
	 * Names indexed by an IO functionality code for getPinName, in an order that differs from
	 * PinFunction.
	 */
	private String[] pinNames;
	
	public PinLayout(int[] layout, String[] tooltips) {
		pinNames = new String[functionNames.length];
		int styleCounter = 0;
		// styleCounter does not advance after SpiMosi or SpiSclk. So SpiMosi, SpiSclk and SpiCs
		// all read index 4, SpiMiso reads 5, and NotUsed ends at 11.
		for (int i = 0; i < PinFunction.values().length; i++) {
			functionLabels.put(PinFunction.values()[i], functionNames[i]);
			functionStyles.put(PinFunction.values()[i], styleClasses[styleCounter]);
			if (PinFunction.values()[i] != PinFunction.SpiMosi && PinFunction.values()[i] != PinFunction.SpiSclk) {
				styleCounter++;
			}
		}
		
		// Codes 0-11 give Input, Output, I²C SCL, I²C SDA, SPI SCLK, SPI CS, SPI MOSI, SPI MISO,
		// UART Tx, UART Rx, Sync Out and Sync In; codes 12 and 13 give Not used.
		for (int i = 0; i < pinNames.length; i++) {
			if (i == 0) {
				pinNames[i] = functionLabels.get(PinFunction.Input);
			} else if (i == 1) {
				pinNames[i] = functionLabels.get(PinFunction.Output);
			} else if (i == 2) {
				pinNames[i] = functionLabels.get(PinFunction.I2cScl);
			} else if (i == 3) {
				pinNames[i] = functionLabels.get(PinFunction.I2cSda);
			} else if (i == 4) {
				pinNames[i] = functionLabels.get(PinFunction.SpiSclk);
			} else if (i == 5) {
				pinNames[i] = functionLabels.get(PinFunction.SpiCs);
			} else if (i == 6) {
				pinNames[i] = functionLabels.get(PinFunction.SpiMosi);
			} else if (i == 7) {
				pinNames[i] = functionLabels.get(PinFunction.SpiMiso);
			} else if (i == 8) {
				pinNames[i] = functionLabels.get(PinFunction.UartTx);
			} else if (i == 9) {
				pinNames[i] = functionLabels.get(PinFunction.UartRx);
			} else if (i == 10) {
				pinNames[i] = functionLabels.get(PinFunction.SyncOut);
			} else if (i == 11) {
				pinNames[i] = functionLabels.get(PinFunction.SyncIn);
			} else {
				pinNames[i] = functionLabels.get(PinFunction.NotUsed);
			}
		}
		
		
		// execute abstract functions
		initBanks();
		// These calls come after the maps are built. Subclass instance fields are still unset
		// while they run.
		initFunctions();
	}
	
	/**
	 * Valid codes are 0 to 13; any other code throws ArrayIndexOutOfBoundsException.
	 */
	public final String getPinName(int iofunctionality) {
		return pinNames[iofunctionality];
	}
	
	public final String getFunctionName(PinFunction value) {
		return functionLabels.get(value);
	}
	
	public final String getStyleClass(PinFunction value) {
		return functionStyles.get(value);
	}
	
	/**
	 * Scans from pin 1 upward and returns the first pin whose bank and IO both match, or -1 if
	 * none does.
	 */
	public final int findPin(int bank, int io) {
		int pin = -1;
		
		for (int i = 0; i < getPinCount(); i++) {
			if (getPinBank(i + 1) == bank && getPinIo(i + 1) == io) {
				pin = i + 1;
				break;
			}
		}
		
		return pin;
	}
	
	protected abstract void initBanks();
	
	protected abstract void initFunctions();
	
	public abstract int getPinBank(int pinindex);
	
	public abstract int getPinIo(int pinindex);
	
	public abstract int getPinCount();
	
	public abstract PinFunction[][] getPinFunctions();
	
	public abstract HashMap<Label, PinFunction[]> buildLabels(VBox connectorBox);
	
	public abstract HashMap<Label, Integer> getLabelBanks();
	
	/**
	 * Collects pins whose function array is outputFunctions itself; an equal but separate array
	 * would not match.
	 */
	public final ArrayList<Integer> getOutputPins() {
		ArrayList<Integer> pins = new ArrayList<Integer>();
		for (int i = 0; i < getPinFunctions().length; i++) {
			if (getPinFunctions()[i] == outputFunctions) {
				pins.add(i + 1);
			}
		}
		return pins;
	}
	
	public final ArrayList<Integer> getInputPins() {
		ArrayList<Integer> pins = new ArrayList<Integer>();
		for (int i = 0; i < getPinFunctions().length; i++) {
			if (getPinFunctions()[i] == inputFunctions) {
				pins.add(i + 1);
			}
		}
		return pins;
	}
}
