/*
 * Splits delimited text into fields line by line, handling quoted fields that contain separators,
 * doubled quotes or line breaks, after skipping a set number of leading lines. Static helpers
 * alongside it turn integer values into characters keyed by this machine's UUID and back, parse
 * hex digit pairs into values and resolve backslash escapes.
 */
package de.dalrero.mathdsp.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {
	private BufferedReader reader;
	
	/**
	 * Each value becomes one character whose code point is the key character at the same position
	 * plus twice the value, e.g. key '0' (48) and value 5 give ':' (58), so the data may not be
	 * longer than the key.
	 */
	public static String encode(int[] data, int multiplier) {
		String encodedStr = "";
		char[] chars;
		
		try {
			chars = toCharArray( getMachineId() );
		} catch (IOException e) {
			MathDspUtils.printWithCaller("Exception for generate chars.");
			return encodedStr; 
		}
		
		for(int i = 0; i < data.length; i++) {
			int codePoint = Character.toString( chars[i] ).codePointAt(0) + data[i] * 2;
			char[] encoded = Character.toChars(codePoint);
			
			encodedStr += encoded[0];
		}
		return encodedStr;
	}
	
	public static int[] decode(String input) {
		int[] decodedStr = new int[ input.length() ];
		char[] chars;
		try {
			chars = toCharArray( getMachineId() );
		} catch (IOException e) {
			MathDspUtils.printWithCaller("It was not possible to get process to found out UUID.");
			return decodedStr; 
		}
		
		for (int i=0; i<input.length(); i++){
			int ch = Character.toString( input.charAt(i) ).codePointAt(0);
			int base = Character.toString( chars[i] ).codePointAt(0);
			// Reverses encode, e.g. (58 - 48) / 2 gives 5 again, which only works with the same
			// machine's key.
			int value = ( ch-base )/2;
			decodedStr[i] = value;
		}
		
		return decodedStr;
	}
	
		/**
		 * On Windows this runs wmic, falling back to PowerShell only if starting wmic throws, then
		 * takes the first output line made of 36 hex digits and hyphens and removes the hyphens to
		 * leave 32 characters.
		 */
		private static String getMachineId() throws IOException {
			String os = System.getProperty("os.name").toLowerCase();
			String MachineID = "";
			
			if (os.indexOf("win") >= 0) {
				BufferedReader br = null;
				try {
					Process process = Runtime.getRuntime().exec("wmic csproduct get UUID");
					br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				} catch (Exception e) {
					try {
						Process process = Runtime.getRuntime().exec("powershell.exe -Command \"(Get-CimInstance -Class Win32_ComputerSystemProduct).UUID\"");
						br = new BufferedReader(new InputStreamReader(process.getInputStream()));
					} catch (Exception e2){
						MathDspUtils.printWithCaller("It was not possible to get process to found out UUID.");
						return MachineID;
					}
				}
			    StringBuffer output = new StringBuffer();
			    String line;
			    while ((line = br.readLine()) != null) {
			        output.append(line + "\n");
			    }
			    String[] lines = output.toString().split("\n");
			    for (String ln : lines) {
			        String t = ln.trim();
			        if (t.matches("^[0-9A-Fa-f-]{36}$")) {
			        	MachineID = t.replace("-", "");
			        	break;
			        }
			    }
				
			}
			return MachineID;
		}
	
	public static int[] parseHexBytes( String devId ){
		// Each pair of hex digits becomes one value, e.g. "0A1F" gives {10, 31}, so the input
		// length must be even.
		int[] bytes = new int[ devId.length()/2 ];
		int i=0;
		int count=0;
		while ( count<devId.length() ){
			String twoStrs = Character.toString( devId.charAt(count) ) + Character.toString( devId.charAt(count+1) );
			bytes[i++] = Integer.parseInt(twoStrs, 16);
			count += 2;
		}
		return bytes;
	}
	
	private static char[] toCharArray(String str) {
		char[] result = new char[str.length()];
		for(int i = 0; i < str.length(); i++) {
			result[i] = str.charAt(i);
		}
		return result;
	}
	
	public static String unescape(String input) {
		String output = "";
		for(int i = 0; i < input.length(); i++) {
			// A backslash, u and four hex digits yield that one character, and the index skips the
			// five characters after the backslash; a backslash before any other character yields
			// that character alone, so the input must not end in a backslash.
			if(Character.toString(input.charAt(i)).equals("\\") && Character.toString(input.charAt(i + 1)).equals("u")) {
				String s = "";
				for(int k = 0; k < 4; k++) {
					s += Character.toString(input.charAt(i + 2 + k));
				}
				char decoded = (char)Integer.parseInt(s, 16);
				output += Character.toString(decoded);
				i+=5;
			} else if(Character.toString(input.charAt(i)).equals("\\")) {
				output+=Character.toString(input.charAt(i+1));
				i++;
			} else {
				output+=Character.toString(input.charAt(i));
			}
		}
		return output;
	}
	
	
	public CsvReader(Reader reader) {
	this(reader, ',');
	}
	
	public CsvReader(Reader reader, char separator) {
	this(reader, separator, '"');
	}
	
	private CsvReader(Reader reader, char separator, char quoteChar) {
	this(reader, separator, '"', 0);
	}
	
	/**
	 * skipLines is applied once, on the first read, and hasMoreLines turns false for good once the
	 * reader reaches the end.
	 */
	private char separator;
	private char quoteChar;
	private int skipLines;
	private boolean linesSkipped;
	private boolean hasMoreLines = true;
	
	public CsvReader(Reader reader, char separator, char quoteChar, int line) {
	this.reader = new BufferedReader(reader);
	this.separator = separator;
	this.quoteChar = quoteChar;
	this.skipLines = line;
	}
	
	
	public String[] readNext() throws IOException {
	
		String nextLine = readRawLine();
		// Null marks the end of the input.
		if(!hasMoreLines || nextLine == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		// The loop runs again only while a quoted field continues past the end of a line, and the
		// line break is kept inside the field.
		do {
			if(inQuotes) {
				sb.append("\n");
				nextLine = readRawLine();
				// If the input ends inside an open quote, the field collected so far is returned.
				if(nextLine == null)
					break;
			}
			for(int i = 0; i < nextLine.length(); i++) {
				char c = nextLine.charAt(i);
				if(c == quoteChar) {
					// Inside quotes a doubled quote gives one literal quote, e.g. a,"b""c",d
					// yields a, b"c and d.
					if(inQuotes  && nextLine.length() > (i + 1) && nextLine.charAt(i+1) == quoteChar){
						sb.append(nextLine.charAt(i+1));
						i++;
					}else {
						inQuotes = !inQuotes;
						// A quote that toggles the state is also kept as text when it sits past
						// index 2, is not the last character and has no separator on either side.
						if(i>2 && nextLine.charAt(i-1) != this.separator && nextLine.length()>(i+1) && nextLine.charAt(i+1) != this.separator ) {
							sb.append(c);
						}
					}
				}else if(c == separator && !inQuotes) {
					result.add(sb.toString());
					sb = new StringBuffer(); // start work on next column
				}else {
					sb.append(c);
				}
			}
		}while(inQuotes);
		// The last field has no trailing separator, so it is added after the loop, and an empty
		// line yields one empty field.
		result.add(sb.toString());
		return result.toArray(new String[0]);
	}
	
	private String readRawLine() throws IOException {
		if(!linesSkipped) {
			for(int i = 0; i < skipLines; i++) {
				reader.readLine();
			}
			linesSkipped = true;
		}
		String line = reader.readLine();
		if(line == null) {
			hasMoreLines = false;
		}
		return hasMoreLines ? line : null;
	}
	
	public void close() throws IOException{
		reader.close();
	}
}
