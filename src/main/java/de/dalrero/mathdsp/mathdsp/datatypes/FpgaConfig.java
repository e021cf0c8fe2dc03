/*
 * Serializable configuration type with no fields, built either with no arguments or with nine
 * arrays.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import java.io.Serializable;

public final class FpgaConfig implements Serializable {

	public FpgaConfig(){}
	
	public FpgaConfig(int[] profile,
					int[] addressStd,
					int[] addressBckUp, 
					long[] size, 
					int[] slotSelect, 
					int[] revStd, 
					int[] revBckUp,
					int[] fpgaType,
					int[] confBus 
					){}
	
	
}
