/*
 * Base for the mux codecs: subclasses supply the encoder and the channel, range and mode lists,
 * and this class turns range names into display labels and names measurement modes.
 */
package de.dalrero.mathdsp.mux;

public abstract class AbstractMuxConfig implements MuxConfig {

	@Override
	public abstract String[] rangeNames();
	
	/**
	 * Numbers 1 to 3 map to labels, and any other value, including 0, yields null.
	 */
	public static String pointModeName(int measureConfig) {
		switch(measureConfig) {
		case 1: return "2 Point";
		case 2: return "4 Point";
		case 3: return "3 Point";
		default: return null;
		}
	}
	
	@Override
	public final String[] displayRanges() {
		String[] orig; 
		if((orig = rangeNames()) == null) return null;
		// A new array keeps the subclass's rangeNames untouched; e.g. "1k" becomes "± 1 mA", while
		// unlisted names such as "DISABLE" are copied unchanged.
		String[] tmp = new String[orig.length];
		for(int i=0; i<orig.length; i++) {
			if( orig[i].equals("100m") ) tmp[i] = "\u00b1 10 A";
			else if( orig[i].equals("1") ) tmp[i] = "\u00b1 1 A";
			else if( orig[i].equals("10") ) tmp[i] = "\u00b1 100 mA";
			else if( orig[i].equals("100") ) tmp[i] = "\u00b1 10 mA";
			else if( orig[i].equals("1k") ) tmp[i] = "\u00b1 1 mA";
			else if( orig[i].equals("10k") ) tmp[i] = "\u00b1 100 \u00b5A";
			else if( orig[i].equals("100k") ) tmp[i] = "\u00b1 10 \u00b5A";
			else if( orig[i].equals("1M") ) tmp[i] = "\u00b1 1 \u00b5A";
			else if( orig[i].equals("10M") ) tmp[i] = "\u00b1 100 nA";
			else if( orig[i].equals("100M") ) tmp[i] = "\u00b1 10 nA";
			else tmp[i] = orig[i];
		}
		return tmp;
	}
}
