/*
 * Keeps a plate identifier and an ordered list of setup collections, and writes them to or reads
 * them from line-based text. write emits the "Plate", "Version: 1" and "PlateID: " lines, then
 * each setup writes itself. read begins at the version line, so the caller must already have
 * consumed the "Plate" line.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public final class Plate {
	
	private Vector<MeasurementSetupCollection> setups = new Vector<MeasurementSetupCollection>();
	private String plateId;
	
	public Plate (String plateID){
		this.plateId = plateID;
	}
	
	private Plate(){
		this.plateId = "";
	}
	
	public final void addSetup(MeasurementSetupCollection setup){
		setups.add(setup);
	}
	
	public final void setPlateId(String plateID){
		this.plateId = plateID;
	}
	
	public final String getPlateId(){
		return plateId;
	}
	
	public final MeasurementSetupCollection getFirstSetup(){
		return getSetup(0);
	}
	
	/**
	 * An index past the end gives null, but a negative index still reaches Vector.get and throws.
	 */
	public final MeasurementSetupCollection getSetup(int idx){
		if (setups.size() > idx){
			return setups.get(idx);
		}
		return null;
	}
	
	public final Vector<MeasurementSetupCollection> getSetups(){
		return setups;
	}
	
	public final void write( BufferedWriter bw ){
		try {
			bw.write("Plate");
			bw.newLine();			
			bw.write("Version: 1");
			bw.newLine();
			bw.write("PlateID: " + this.plateId);
			bw.newLine();
			for (int i=0; i<setups.size(); i++){
				setups.get(i).writeTo(bw);
			}
			// Flushes without closing, so the caller keeps ownership of the writer.
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public final static Plate read (BufferedReader br, Device connectedDevice){
		String currentLine;
		try {
			currentLine = br.readLine();
			if (currentLine.startsWith("Version")){
				// Strips "Version" plus one non-word character and all whitespace, so "Version: 1"
				// becomes "1".
				currentLine = currentLine.replaceAll("Version\\W|\\s", "");
				int version = Integer.parseInt(currentLine);
				// Other versions, or a first line not starting with "Version", fall through to
				// null.
				switch (version) {
				case 1:
					return readPlate(br, connectedDevice);
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private final static Plate readPlate(BufferedReader br, Device connectedDevice){
		Plate plate = new Plate();
		MeasurementSetupCollection setupColl = null;
		
		try {
			String currentLine;
			
			currentLine = br.readLine();
			if (currentLine.startsWith("PlateID")){
				currentLine = currentLine.replaceAll("PlateID: |[^"+FxUtils.allowedChars+"]", "");
				plate.plateId = currentLine;
			}
			
			while ((currentLine = br.readLine()) != null){
				if (currentLine.startsWith("Setup")) {
			    	// The first twelve characters are skipped before the type name is checked.
			    	if (currentLine.substring(12).startsWith("MeasurementSetupColl")){
			    		// The same reader is handed over, so lines it consumes are not seen by
			    		// this loop.
			    		setupColl = MeasurementSetupCollection.readFrom(br, connectedDevice);
			    	} else {
			    		System.err.println("load setup type in plate is not implemented: "+currentLine);
			    		setupColl = null;
			    	}
			    	// setupColl is cleared for an unsupported setup line, so nothing is added for it.
			    	if (setupColl != null){
			    		plate.setups.add(setupColl);
			    	}
			    } else {
			    	System.err.println("setup structure is unknown");
			    }
			}
			
		} catch (IOException e) {
		}
		// After an IOException the setups read so far are still returned.
		return plate;
	}
}
