/*
 * Declares what every mux codec provides, a frame encoder plus the channel, range and mode lists,
 * and adds static helpers for label strings and plate identifier strings. The plate helpers share
 * one set of eighteen identifiers: isKnownBis tests membership, toCanonicalBis restores spaces to
 * a spaceless form, and getOrganoPlateLabel and getShortLabel turn an identifier into display
 * text. All comparisons are exact and case-sensitive, and a null argument to any static helper
 * throws NullPointerException.
 */
package de.dalrero.mathdsp.mux;

import de.dalrero.mathdsp.utility.MathDspUtils;

public interface MuxConfig {

	/**
	 * Returns the frame for the given channel and reference names; the implementations shown
	 * return null for a channel outside channelNames.
	 */
	byte[] encodeMux(String channel, String zRef);
		
	String[] channelNames();
	
	String[] rangeNames();
	
	/**
	 * In AbstractMuxConfig this holds labels in the same order as rangeNames, so an index chosen
	 * in one list selects the same range in the other.
	 */
	String[] displayRanges();
	
	int[] modes();
	
	/**
	 * True for "EXT2" or for a label that both starts with "MUX" and ends with "(Int)", e.g. "MUX1
	 * (Int)".
	 */
	public static boolean isInternalLabel(String label) {
		if(label.equals("EXT2") || (label.startsWith("MUX") && label.endsWith("(Int)"))) return true;
		return false;
	}
	
	/**
	 * Mirrors isInternalLabel with "MUX32" and the "(Ext)" suffix; no label can satisfy both
	 * methods, since the fixed names and suffixes differ.
	 */
	public static boolean isExternalLabel(String label) {
		if(label.equals("MUX32") || (label.startsWith("MUX") && label.endsWith("(Ext)"))) return true;
		return false;
	}
	
	/**
	 * Appends a short suffix to "OrganoPlate ", e.g. "ORGANO PLATE 3LANE 4003" gives "OrganoPlate
	 * 3-lane 40"; an unknown identifier is logged with a timestamp and yields the bare prefix with
	 * its trailing space.
	 */
	public static String getOrganoPlateLabel(String bis) {
		String label = "OrganoPlate ";
		if(bis.equals("ORGANO PLATE TESTADAPTER")) {
			label += "testadapter";
		} else if(bis.equals("ORGANO PLATE 2LANE")) {
			label += "2-lane";
		} else if(bis.equals("ORGANO PLATE ALIEB 2212")) {
			label += "alieb";
		} else if(bis.equals("ORGANO PLATE 2LANE 9603")) {
			label += "2-lane 9603";
		} else if(bis.equals("ORGANO PLATE 3LANE")) {
			label += "3-lane";
		} else if(bis.equals("ORGANO PLATE 3LANE 4003")) {
			label += "3-lane 40";
		} else if(bis.equals("ORGANO PLATE 3LANE 6405")) {
			label += "3-lane 64";
		} else if(bis.equals("ORGANO PLATE 3LANE HD")) {
			label += "3-lane HD";
		} else if(bis.equals("ORGANO PLATE 640X")) {
			label += "640X";
		} else if(bis.equals("ORGANO PLATE 640I")) {
			label += "640I";
		} else if(bis.equals("ORGANO PLATE UNIFLOW1 2307")) {
			label += "uniflow1";
		} else if(bis.equals("ORGANO PLATE UNIFLOW1 2307 GRAFT")) {
			label += "uniflow1 graft";
		} else if(bis.equals("ORGANO PLATE UNIFLOW2 2307")) {
			label += "uniflow2";
		} else if(bis.equals("ORGANO PLATE UNIFLOW3PO 2405")) {
			label += "uniflow3";
		} else if(bis.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE")) {
			label += "uniflow3 double";
		} else if(bis.equals("ORGANO PLATE UNIFLOW32 2508")) {
			label += "uniflow32";
		} else if(bis.equals("ORGANO PLATE UNIFLOW3LANE32COMBINED")) {
			label += "uniflow3Lane32 combined";
		} else if(bis.equals("ORGANO PLATE TRANSWELL 1711")) {
			label += "transwell 1711";
		} else {
			MathDspUtils.printTimestamped("Found no label for " + bis + " in getPlateStringforBISString.");
		}
		return label;
	}
	
	/**
	 * Checks the identifiers that have a compact form first and falls back to the full label for
	 * the rest, so unknown identifiers are logged there.
	 */
	public static String getShortLabel(String bis) {
		if(bis.equals("ORGANO PLATE 3LANE 4003")) {
			return "3L40";
		}
		if(bis.equals("ORGANO PLATE 3LANE 6405")) {
			return "3L64";
		}
		if(bis.equals("ORGANO PLATE UNIFLOW3LANE32COMBINED")) {
			return "3L32 UF";
		}
		if(bis.equals("ORGANO PLATE UNIFLOW32 2508")) {
			return "Graft 32 UF";
		}
		if(bis.equals("ORGANO PLATE UNIFLOW1 2307")) {
			return "UF 1";
		}
		if(bis.equals("ORGANO PLATE UNIFLOW1 2307 GRAFT")) {
			return "Graft UF 1";
		}
		if(bis.equals("ORGANO PLATE UNIFLOW2 2307")) {
			return "UF 2";
		}
		if(bis.equals("ORGANO PLATE UNIFLOW3PO 2405")) {
			return "UF 3";
		}
		if(bis.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE")) {
			return "UF 3 double";
		}
		return getOrganoPlateLabel(bis);
	}
	
	/**
	 * Accepts exactly the identifiers getOrganoPlateLabel has branches for.
	 */
	public static boolean isKnownBis(String bis) {
		boolean returnValue=false;		
		if( bis.equals("ORGANO PLATE TESTADAPTER")
				|| bis.equals("ORGANO PLATE 2LANE")
				|| bis.equals("ORGANO PLATE ALIEB 2212")
				|| bis.equals("ORGANO PLATE 2LANE 9603")
				|| bis.equals("ORGANO PLATE 3LANE")
				|| bis.equals("ORGANO PLATE 3LANE 4003")
				|| bis.equals("ORGANO PLATE 3LANE 6405")
				|| bis.equals("ORGANO PLATE 3LANE HD")
				|| bis.equals("ORGANO PLATE 640X")
				|| bis.equals("ORGANO PLATE 640I")
				|| bis.equals("ORGANO PLATE UNIFLOW1 2307")
				|| bis.equals("ORGANO PLATE UNIFLOW1 2307 GRAFT")
				|| bis.equals("ORGANO PLATE UNIFLOW2 2307")
				|| bis.equals("ORGANO PLATE UNIFLOW3PO 2405")
				|| bis.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE")
				|| bis.equals("ORGANO PLATE UNIFLOW32 2508")
				|| bis.equals("ORGANO PLATE UNIFLOW3LANE32COMBINED")
				|| bis.equals("ORGANO PLATE TRANSWELL 1711")){
			returnValue=true;
		}
		return returnValue;
	}
	
	/**
	 * Compares the input against each identifier with its spaces removed, e.g. "ORGANOPLATE640X"
	 * returns "ORGANO PLATE 640X"; the input must already be free of spaces, since any space in it
	 * prevents a match.
	 */
	public static String toCanonicalBis(String bisWithoutEmptySpace) {
		if(bisWithoutEmptySpace.equals("ORGANO PLATE TESTADAPTER".replaceAll(" ",""))) {
			return "ORGANO PLATE TESTADAPTER";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE 2LANE".replaceAll(" ",""))) {
			return "ORGANO PLATE 2LANE";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE ALIEB 2212".replaceAll(" ",""))) {
			return "ORGANO PLATE ALIEB 2212";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE 2LANE 9603".replaceAll(" ",""))) {
			return "ORGANO PLATE 2LANE 9603";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE 3LANE".replaceAll(" ",""))) {
			return "ORGANO PLATE 3LANE";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE 3LANE 4003".replaceAll(" ",""))) {
			return "ORGANO PLATE 3LANE 4003";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE 3LANE 6405".replaceAll(" ",""))) {
			return "ORGANO PLATE 3LANE 6405";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE 3LANE HD".replaceAll(" ",""))) {
			return "ORGANO PLATE 3LANE HD";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE 640X".replaceAll(" ",""))) {
			return "ORGANO PLATE 640X";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE 640I".replaceAll(" ",""))) {
			return "ORGANO PLATE 640I";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE TRANSWELL 1711".replaceAll(" ",""))) {
			return "ORGANO PLATE TRANSWELL 1711";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE UNIFLOW1 2307".replaceAll(" ",""))) {
			return "ORGANO PLATE UNIFLOW1 2307";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE UNIFLOW2 2307".replaceAll(" ",""))) {
			return "ORGANO PLATE UNIFLOW2 2307";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE UNIFLOW3PO 2405".replaceAll(" ",""))) {
			return "ORGANO PLATE UNIFLOW3PO 2405";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE UNIFLOW1 2307 GRAFT".replaceAll(" ",""))) {
			return "ORGANO PLATE UNIFLOW1 2307 GRAFT";
		}
		// A variant ending in "DOUBLe" is also accepted and mapped to the upper-case identifier.
		if(bisWithoutEmptySpace.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLE".replaceAll(" ",""))
				|| bisWithoutEmptySpace.equals("ORGANO PLATE UNIFLOW3PO 2405 DOUBLe".replaceAll(" ",""))) {
			return "ORGANO PLATE UNIFLOW3PO 2405 DOUBLE";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE UNIFLOW32 2508".replaceAll(" ",""))) {
			return "ORGANO PLATE UNIFLOW32 2508";
		}
		if(bisWithoutEmptySpace.equals("ORGANO PLATE UNIFLOW3LANE32COMBINED".replaceAll(" ",""))) {
			return "ORGANO PLATE UNIFLOW3LANE32COMBINED";
		}
		// No match: logs with caller information and returns null, so callers must check the
		// result before using it.
		MathDspUtils.printWithCaller(bisWithoutEmptySpace + " is not part of getBISStringFromBISStringWithoutEmptySpaces()");
		return null;
	}
}
