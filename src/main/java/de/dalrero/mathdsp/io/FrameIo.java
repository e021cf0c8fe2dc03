/*
 * Every typed write method funnels into writeValue, passing its own value and sentinels for the
 * rest. A null BufferedWriter selects big-endian binary output on the DataOutputStream. I/O errors
 * are logged with a timestamp and swallowed, so neither the writers nor readLine report failure to
 * the caller.
 */
package de.dalrero.mathdsp.io;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Writes values either as text (when a writer is given) or as binary data,
 * and reads text lines or binary frames.
 */
public final class FrameIo {
    
    private static byte[] newlineBytes;
    /**
     * noValue marks an unset int argument, and nullByte is the byte argument every non-byte writer
     * passes.
     */
    private static int noValue;
    private static byte nullByte;
    
    static {
        newlineBytes = "\n".getBytes();
        noValue = Integer.MIN_VALUE;
        nullByte = 0;
    }
    
    /**
     * Skips element 0 and writes the rest as floats, with commas between them in text mode only.
     * For example, {t, 1.5, 2.0} gives "1.5,2.0" in text mode or two 4-byte floats in binary mode.
     */
    public static void writeDoubles(double[] values, BufferedWriter bw, DataOutputStream ds) {
        DataOutputStream stream = ds;
        BufferedWriter writer = bw;
        int i=0;
        double[] doubles = values;
        for (int index = 1; index < doubles.length; ++index) {
            FrameIo.writeFloat((float)doubles[index], writer, stream);
            if (index >= doubles.length - 1 || writer == null) continue;
            FrameIo.writeString(",", writer, stream);
        }
    }
    
    public static void writeFloat(float value, BufferedWriter bw, DataOutputStream ds) {
        FrameIo.writeValue(nullByte, value, Double.NaN, noValue, null, bw, ds);
    }
    
    public static void writeDouble(double value, BufferedWriter bw, DataOutputStream ds) {
        FrameIo.writeValue(nullByte, Float.NaN, value, noValue, null, bw, ds);
    }
    
    public static void writeInt(int value, BufferedWriter bw, DataOutputStream ds) {
        FrameIo.writeValue(nullByte, Float.NaN, Double.NaN, value, null, bw, ds);
    }
    
    public static void writeString(String text, BufferedWriter bw, DataOutputStream ds) {
        FrameIo.writeValue(nullByte, Float.NaN, Double.NaN, noValue, text, bw, ds);
    }
    
    public static void writeByte(byte byteValue, BufferedWriter bw, DataOutputStream ds) {
        FrameIo.writeValue(byteValue, Float.NaN, Double.NaN, noValue, null, bw, ds);
    }
    
    /**
     * Precedence is text, double, float, int, then byte. Because the sentinels are real values,
     * writeDouble(NaN), writeFloat(NaN) and writeInt(Integer.MIN_VALUE) all fall through to the
     * byte and write 0, as "0" or as a single zero byte.
     */
    private static void writeValue(byte byteValue, float floatValue, double doubleValue, int value, String text, BufferedWriter bw, DataOutputStream ds) {
        try {
            if (bw != null) {
                String string = "";
                if (text != null) {
                    string = String.valueOf(string) + text;
                } else if (!Double.isNaN(doubleValue)) {
                    string = String.valueOf(string) + doubleValue;
                } else if (!Float.isNaN(floatValue)) {
                    string = String.valueOf(string) + floatValue;
                } else if (value != noValue) {
                    string = String.valueOf(string) + value;
                } else {
                    string = String.valueOf(string) + byteValue;
                }
                bw.write(string);
            } else {
                // Binary sizes: text via writeBytes keeps only the low byte of each char, a double
                // takes 8 bytes, a float 4, an int 4 and a byte 1. No length or type marker is
                // written.
                if (text != null) {
                    ds.writeBytes(text);
                    return;
                }
                if (!Double.isNaN(doubleValue)) {
                    ds.writeDouble(doubleValue);
                    return;
                }
                if (!Float.isNaN(floatValue)) {
                    ds.writeFloat(floatValue);
                    return;
                }
                if (value != noValue) {
                    ds.writeInt(value);
                    return;
                }
                ds.write(new byte[]{byteValue});
            }
        }
        catch (IOException e) {
            MathDspUtils.printTimestamped("IOException in writeToFile " + e.toString());
        }
    }
    
    /**
     * Text mode writes the platform line separator; binary mode writes the bytes of "\n" in the
     * default charset.
     */
    public static void writeNewLine(BufferedWriter bw, DataOutputStream ds) {
        try {
            if (bw != null) {
                bw.newLine();
            } else {
                ds.write(newlineBytes);
            }
        }
        catch (IOException e) {
            MathDspUtils.printTimestamped("IOException in writeNewLine " + e.toString());
        }
    }
    
    /**
     * Text mode returns BufferedReader.readLine, which is null at end of input. Binary mode
     * returns an empty string at end of stream; otherwise it returns the type, a space and the
     * decoded fields of one frame.
     */
    public static String readLine(BufferedReader br, DataInputStream dis) {
        String line = "";
        try {
            if (br != null) {
                return br.readLine();
            }
            // binary frame: type byte, unsigned length byte, payload, type byte again
            int type;
            if ((type = dis.read()) != -1) {
                byte[] header = new byte[1];
                int check = dis.read(header);
                final byte headerByte = header[0];
                // Rebuilds the unsigned length from the signed byte: 0x90 is read as -112 and
                // gives 128 + 16 = 144.
                int length;
                if (headerByte < 0) {
                    length = 128;
                } else {
                    length = 0;
                }
                length += (headerByte & 0x7F);
                int stop;
                if (check != -1) {
                    line = String.valueOf(line) + type + " ";
                    // Fields are 4-byte floats by default, so 144 bytes give 36 fields. Type 6
                    // starts with a 1-byte field and a 4-byte field, hence 2 fields plus (length -
                    // 5) / 4 floats.
                    stop = length / 4;
                    if (type == 6) {
                        stop = 2 + (length - 5) / 4;
                    }
                    for (int i = 0; i < stop; ++i) {
                        // An EOFException is logged per field and the loop continues, so a
                        // truncated frame yields one log line for each remaining field.
                        try {
                            // Type 5 prints some floats truncated to int: fields 2 and 3 always, 7
                            // and 8 when length is 36, and every field after 7 when length is 56.
                            // Separators are commas, except in type 6, which uses spaces after its
                            // first two fields and tabs between the rest.
                            if (type == 5 && (i == 2 || i == 3 || (length == 36 && (i == 7 || i == 8)) || (length == 56 && i > 7))) {
                                line = String.valueOf(line) + (int)dis.readFloat();
                            } else if (type == 6 && i == 0) {
                                line = String.valueOf(line) + dis.read();
                            } else if (type == 6 && i == 1) {
                                line = String.valueOf(line) + dis.readInt();
                            } else {
                                line = String.valueOf(line) + (double)dis.readFloat();
                            }
                            if (i < stop - 1) {
                                if (type == 6 && i > 1) {
                                    line = String.valueOf(line) + "\t";
                                } else if (type == 6) {
                                    line = String.valueOf(line) + " ";
                                } else {
                                    line = String.valueOf(line) + ",";
                                }
                            }
                        }
                        catch (EOFException e) {
                            MathDspUtils.printTimestamped("EOFException in readLine " + e.toString());
                        }
                    }
                }
                // The frame must end with its type byte again; a mismatch is only logged, and the
                // line is still returned.
                if ((stop = dis.read()) != type) {
                    MathDspUtils.printTimestamped("frame start and end is not the same: " + type + " " + stop);
                }
            }
        }
        catch (IOException e2) {
            MathDspUtils.printTimestamped("IOException in readLine " + e2.toString());
        }
        return line;
    }
}
