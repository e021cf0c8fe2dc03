package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.PlotWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * MathDspUtils class; offers different kind of functions for methods in this project<br>
 */
public final class MathDspUtils
{
    
    public enum DeviceType
    {
        ISX3,
        ISX5,
        ELECTROCHEM,
        ECX2_32,
        PGEIS,
        PGSTAT
    }
    
    public enum Manufacturer
    {
        MIMETAS,
        MICRONAS,
        MINCE,
        IBIDI,
        NULL;
    }
    
    public static boolean isSameHeader(int[] arrOne, int[] arrTwo)
    {
        // Only the first three elements are compared. Arrays shorter than 3 throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 3; i++)
        {
            if (arrOne[i] != arrTwo[i])
            {
                return false;
            }
        }
        return true;
    }
    
    public static String manufacturerName(Manufacturer manufacturer)
    {
        String tmp = "";
        if (manufacturer == Manufacturer.MIMETAS)
        {
            tmp += "Northwind TissueMeter";
        }
        else
        {
            // Every manufacturer other than MIMETAS is shown by its enum name. A null argument
            // yields "null" through string concatenation.
            tmp += manufacturer;
        }
        return tmp;
    }
    
    /**
     * Joins ints to a String using a separator.
     * 
     * @param input ints to convert
     * @param separator specified separator
     * @return string representation of ints
     */
    public static String joinInts(int[] input, String separator)
    {
        String output = "";
        
        for (int i = 0; i < input.length; i++)
        {
            output += Integer.toString(input[i]);
            if (i < input.length - 1)
            {
                output += separator;
            }
        }
        
        return output;
    }
    
    /**
     * Joins ints to a upper case hex String using a separator.
     * 
     * @param input ints to convert
     * @param separator specified separator
     * @return string representation of ints
     */
    public static String joinHexUpper(int[] input, String separator)
    {
        String output = "";
        String s;
        
        for (int i = 0; i < input.length; i++)
        {
            // Values 0..15 are padded to two digits. Negative values produce eight hex digits,
            // because toHexString treats them as unsigned.
            s = Integer.toHexString(input[i]);
            if (s.length() < 2)
            {
                s = "0" + s;
            }
            
            output += s.toUpperCase();
            
            if (i < input.length - 1)
            {
                output += separator;
            }
        }
        
        return output;
    }
    
    /**
     * Parse hex ints from a separated string.
     * 
     * @param input string input to parse
     * @param separator separator
     * @return int array of input
     */
    public static int[] parseHexInts(String input, String separator)
    {
        if (input == null)
        {
            return null;
        }
        
        // separate input by separator.
        String[] tmp = input.split(separator);
        int[] output = new int[tmp.length];
        
        // Parse to integers.
        for (int i = 0; i < output.length; i++)
        {
            output[i] = Integer.parseInt(tmp[i], 16);
        }
        
        return output;
    }
    
    /**
     * Returns the value as a hex string.
     * 
     * @param val int value to convert
     * @param length target length (when shorter, pad front with 0)
     * @return padded hex string
     */
    public static String toHexPadded(int val, int length)
    {
        String ret = Integer.toHexString(val);
        // The string is padded on the left only; a value longer than length is never truncated.
        while (ret.length() < length)
        {
            ret = "0" + ret;
        }
        return ret;
    }
    
    /**
     * Wraps the array with a tag in front and at the end and its length after the first tag.
     *
     * @param arrToSend
     * @param wrapFrameTag - integer decimal code wrap frame tag
     * @return wrapped frame
     */
    public static int[] wrapFrame(int[] arrToSend, int wrapFrameTag)
    {
        // The frame layout is [tag, length, payload..., tag], so the result is 3 elements longer
        // than the payload. Example: payload {5, 6} with tag 7 gives {7, 2, 5, 6, 7}.
        int[] newArray = new int[arrToSend.length + 3];
        System.arraycopy(arrToSend, 0, newArray, 2, arrToSend.length);
        
        newArray[0] = wrapFrameTag;
        newArray[newArray.length - 1] = newArray[0];
        newArray[1] = arrToSend.length;
        
        return newArray;
    }
    
    /**
     * Wraps the array with a tag in front and at the end and its length after the first tag.
     *
     * @param arrToSend
     * @param wrapFrameTag - integer decimal code wrap frame tag
     * @return wrapped frame
     */
    public static byte[] wrapFrame(byte[] arrToSend, int wrapFrameTag)
    {
        // This is the same layout as the int version. Both the tag and the length are narrowed to
        // one byte by the cast, so only their low 8 bits are kept.
        byte[] newArray = new byte[arrToSend.length + 3];
        System.arraycopy(arrToSend, 0, newArray, 2, arrToSend.length);
        
        newArray[0] = (byte) wrapFrameTag;
        newArray[newArray.length - 1] = newArray[0];
        newArray[1] = (byte) arrToSend.length;
        
        return newArray;
    }
    
    
    /**
     * Reads bytesToRead bytes beginning at index 2. Shifts the bytes,
     * so that the last read value is the LSB. Other values get shifted 8 bit each.
     *
     * @param data - Fullset
     * @param startValue - not used, reading always starts at index 2
     * @param bytesToRead - Numbers of bytes to shift together unsigned.
     * @return - Returns unsigned long
     */
    public static long readUnsignedValue(int[] data, int startValue, int bytesToRead)
    {
        long tmp = 0;
        
        if (data.length <= 2)
        {
            throw new IllegalArgumentException("startValue should be less than data length.");
        }
        
        if (data.length < bytesToRead + 2)
        {
            throw new IllegalArgumentException("startValue plus bytesToRead should be less than or equal to data length.");
        }
        
        if (bytesToRead >= 8)
        {
            throw new IllegalArgumentException("bytesToRead should be less than 8, otherwise the values get shifted too much resulting in negative output.");
        }
        
        // The bytes are combined big-endian from index 2: the first byte read ends up most
        // significant, and each later byte sits 8 bits lower. Example: data {t, n, 0x01, 0x02}
        // with bytesToRead 2 gives 0x0102 = 258. Each element is expected to hold 0..255. A
        // negative element sign-extends when cast to long.
        for (int i = 0; i < bytesToRead; i++)
        {
            tmp += (long) data[i + 2] << (((bytesToRead - i - 1) << 3));
        }
        
        return tmp;
    }
    
    /**
     * Reinterprets received (possibly unsigned) long as a signed long.
     *
     * @param rawValue
     * @param bitlength
     * @return Signed long object image of the received value.
     */
    public static long toSignedLong(long rawValue, int bitlength)
    {
        // The value is masked to bitlength bits, then read as two's complement. If the top bit is
        // set, the result is the remaining lower bits minus 2^(bitlength-1). Example with
        // bitlength 12: 0xFFF becomes -2048 + 2047 = -1, and 0x800 becomes -2048.
        long bitMask = 1L << bitlength;
        
        rawValue &= (bitMask - 1);
        
        if (rawValue >> (bitlength - 1) == 0)
        {
            return rawValue;
        }
        
        // value is negative
        rawValue &= ((1l << (bitlength - 1)) - 1); // get lower values.
        
        long val = -1 * (bitMask >> 1) + rawValue;
        
        return val;
    }
    
    /**
     * Reinterprets received (possibly unsigned) int as a signed int.
     *
     * @param rawValue
     * @param bitlength
     * @return Signed int image of the received value.
     */
    public static int toSignedInt(int rawValue, int bitlength)
    {
        // Same two's-complement reading as toSignedLong, but in int arithmetic. Example with
        // bitlength 8: 0x80 gives -128 and 0x7F stays 127.
        int bitMask = 1 << bitlength;
        
        rawValue &= (bitMask - 1);
        
        if (rawValue >> (bitlength - 1) == 0)
        {
            return rawValue;
        }
        
        // value is negatve
        rawValue &= ((1 << (bitlength - 1)) - 1); // get lower values.
        
        int val = -1 * (bitMask >> 1) + rawValue;
        
        return val;
    }
    
    /**
     * Converts a value of "bitlength"-bits to an unsigned 16 bit value.
     * Do NOT send a positive value already encoded as signed value again!
     *
     * @param value
     * @param bitlength
     * @return unsigned 16 bit value
     */
    public static long toUnsigned16(long value, int bitlength)
    {
        // A negative value becomes its 16-bit two's-complement pattern. Example: -1 gives (~1 &
        // 0xFFFF) + 1 = 0xFFFF, and -2 gives 0xFFFE. A non-negative value is returned unchanged,
        // so it must already be in range.
        if (value < 0)
        {
            return ((~Math.abs(value) & 0xFFFF) + 1);
        }
        else
        {
            return value;
        }
    }
    
    public static final String desktopDir = System.getProperty("user.home") + File.separator + "Desktop" + File.separator;
    
    public static final String dalreroDataDir = System.getenv("APPDATA") + File.separator + "AcmelabSoftware" + File.separator;
    
    public static final String minceDataDir = System.getenv("APPDATA") + File.separator + "ContosoSoftware" + File.separator;
    
    public static final String ibidiDataDir = System.getenv("APPDATA") + File.separator + "FabrikamSoftware" + File.separator;
    
    public static final String mimetasDataDir = System.getenv("APPDATA") + File.separator + "Northwind" + File.separator;
    
    /**
     * Get an non-existing filename
     *
     * @param saveDir
     * @param name
     * @param extension
     * @return filename that does not exist yet
     */
    public static String uniqueFilename(String saveDir, String name, String extension)
    {
        int counter = 0;
        String filename = saveDir + File.separator + name + extension;
        
        // Numbering starts at _1. Example: with "data.csv" present, the result is "data_1.csv".
        while (new File(filename).exists())
        {
            counter++;
            filename = saveDir + File.separator + name + "_" + counter + extension;
        }
        
        return filename;
    }
    
    private static PlotWindow createPlotterWindow(int plotterCount, String name, boolean fullScreen)
    {
        // A count of zero or less returns null, so callers must check the result.
        if (plotterCount <= 0)
        {
            System.err.println("PlotterWindow has to contain at least one Plotter");
            return null;
        }
        
        PlotWindow pw = new PlotWindow();
        pw.setMinimumSize(new Dimension(500, 500));
        pw.setVisible(true);
        if (fullScreen)
        {
            pw.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        pw.setIconImage(loadLogoImage());
        pw.setTitle(name);
        // plotterCount - 1 further plotters are added to whatever the new window already holds.
        for (int i = 0; i < (plotterCount - 1); i++)
        {
            pw.addEmptyPlotter();
        }
        
        return pw;
    }
    
    public static PlotWindow createPlotterWindow(int plotterCount, String name)
    {
        return createPlotterWindow(plotterCount, name, true);
    }
    
    public static PlotWindow createPlotterWindow(int plotterCount)
    {
        return createPlotterWindow(plotterCount, "Acmelab", true);
    }
    
    public static PlotWindow createPlotterWindow(boolean fullScreen)
    {
        return createPlotterWindow(1, "Acmelab", fullScreen);
    }
    
    public static PlotWindow createPlotterWindow()
    {
        return createPlotterWindow(1, "Acmelab", true);
    }
    
    /*
     * Load 'logo' image and return it.
     * @return Image
     */
    public static Image loadLogoImage()
    {
        Image icon = null;
        
        try
        {
            // A missing resource or an unreadable image returns null instead of throwing.
            icon = ImageIO.read(testerSW.class.getResource("icons/logoWaves.gif"));
        }
        catch (IllegalArgumentException | IOException e)
        {
            icon = null;
            e.printStackTrace();
        }
        
        return icon;
    }
    
    /**
     * Returns the Logo as an Icon.
     *
     * @return Icon with the logo if it can be loaded, null otherwise
     */
    public static Icon loadLogoIcon()
    {
        try
        {
            // The ImageIcon constructor is wrapped so that a null image from loadLogoImage yields
            // null instead of an exception.
            return new ImageIcon(loadLogoImage());
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public static boolean sleepMillis(int millis)
    {
        return sleepQuietly(millis);
    }
    
    /**
     * Calls {Thread#sleep(long)} within a try/catch block.<br>
     * Catches the {InterruptedException} and restores the status of the
     * current thread using Thread.currentThread().interrupt().<br>
     *
     * @param millis
     *            sleep time in milliseconds
     * @return true if the sleep was not interrupted
     */
    private static boolean sleepQuietly(long millis)
    {
        try
        {
            Thread.sleep(millis);
            return true;
        }
        catch (InterruptedException e)
        {
            // ignore and reset is-interrupted flag
            Thread.currentThread().interrupt();
            return false;
        }
    }
    
    public static void addToGridBag(Container cont, Component component, int x, int y)
    {
        addToGridBag(cont, component, x, y, 1, 1, 1.0, 1.0);
    }
    
    /**
     * Converts an ArrayList of Integer to String Array.
     *
     * @param input ArrayList<Integer>
     * @return String[]
     */
    public static String[] toStringArray(ArrayList<Integer> input)
    {
        String[] output = new String[input.size()];
        
        for (int i = 0; i < input.size(); i++)
        {
            output[i] = Integer.toString(input.get(i));
        }
        
        return output;
    }
    
    /**
     * Converts an Array of Integers to int Array.
     *
     * @param input Integer[]
     * @return int[]
     */
    public static int[] toIntArray(Integer[] input)
    {
        int[] output = new int[input.length];
        
        for (int i = 0; i < input.length; i++)
        {
            output[i] = input[i];
        }
        
        return output;
    }
    
    /**
     * Return string array of integers.
     *
     * @param input Integer[]
     * @return String[]
     */
    public static String[] integersToStrings(Integer[] input)
    {
        String[] output = new String[input.length];
        
        for (int i = 0; i < input.length; i++)
        {
            output[i] = Integer.toString(input[i]);
        }
        
        return output;
    }
    
    /**
     * Return new single frame.
     *
     * @param tag
     * @param length
     * @return empty frame with tags and length set
     */
    public static int[] newFrame(int tag, int length)
    {
        // The payload slots between index 2 and the closing tag start as 0. The caller fills them
        // in.
        int[] ret = new int[length + 3];
        ret[0] = tag;
        ret[1] = length;
        ret[ret.length - 1] = tag;
        return ret;
    }
    
    /**
     * Creates a new nested frame.
     *
     * @param outerTag
     * @param innerTag
     * @param length
     * @return empty nested frame with tags and lengths set
     */
    public static int[] newNestedFrame(int outerTag, int innerTag, int length)
    {
        // The outer length counts everything inside the outer tags: the inner tag, the inner
        // length, the payload and the inner end tag, which is length + 3. Example: length 4 gives
        // 10 elements, [outer, 7, inner, 4, 0, 0, 0, 0, inner, outer].
        int[] ret = new int[length + 6];
        // Outer frame.
        ret[0] = outerTag;
        ret[1] = length + 3;
        // Inner frame.
        ret[2] = innerTag;
        ret[3] = length;
        ret[ret.length - 2] = innerTag;
        // End outer frame.
        ret[ret.length - 1] = outerTag;
        return ret;
    }
    
    /**
     * Converts the int bit representation to a Float.
     *
     * @param integerValue
     * @return float value
     */
    public static float rawBitsToFloat(long integerValue)
    {
        if (integerValue == 0)
        {
            return 0;
        }
        
        // Picks the sign bit and sets sign value.
        double sig = (integerValue >> 31 == 1) ? -1 : 1;
        
        // Gets exponent bits by shifting to right by 23 bits.
        int exp = ((int) ((integerValue >> 23) & 0xFF));
        
        // Gets a mantissa bits and multiplies by *2^-23
        double m = (integerValue & 0x7FFFFF);
        
        float ret;
        
        // The exponent is applied as a power of two in the direction that keeps the power
        // non-negative. Example: 0x40400000 has exp 128 and m 0x400000, so the result is (1 + 0.5)
        // * 2 = 3.0f. 0x3F800000 has exp 127 and m 0, so the result is 1.0f.
        if (exp >= 127)
        {
            // sig*(1+m*0.00000011920928955078125)*2^(exp-127)
            ret = (float) (sig * (1.0 + m / (1 << 23)) * Math.pow(2, exp - 127));
        }
        else
        {
            ret = (float) (sig * (1.0 + m / (1 << 23)) / Math.pow(2, 127 - exp));
        }
        
        return ret;
    }
    
    /**
     * addToGridBag
     *
     * @param cont      Container
     * @param component Component
     * @param x
     * @param y
     * @param width
     * @param height
     * @param weightx
     * @param weighty
     */
    public static void addToGridBag(Container cont, Component component, int x, int y, int width, int height, double weightx, double weighty)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.fill = GridBagConstraints.BOTH;
        cont.add(component, gbc);
    }
    
    public static void addToGridBag(Container cont, Component component, int x, int y, Insets ins)
    {
        addToGridBag(cont, component, x, y, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, ins);
    }
    
    /**
     * addToGridBag
     *
     * @param cont
     * @param component
     * @param x
     * @param y
     * @param width
     * @param height
     * @param weightx
     * @param weighty
     * @param fill
     */
    public static void addToGridBag(Container cont, Component component, int x, int y, int width, int height, double weightx, double weighty, int fill)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.fill = fill;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        
        cont.add(component, gbc);
    }
    
    /**
     * addToGridBag
     *
     * @param cont
     * @param component
     * @param x
     * @param y
     * @param width
     * @param height
     * @param weightx
     * @param weighty
     * @param fill
     * @param anchor
     */
    public static void addToGridBag(Container cont, Component component, int x, int y, int width, int height, double weightx, double weighty, int fill, int anchor)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.fill = fill;
        gbc.anchor = anchor;
        
        cont.add(component, gbc);
    }
    
    /**
     * Add to Grid.
     *
     * @param cont      Container
     * @param component Component
     * @param x         X
     * @param y         Y
     * @param width     WIDTH
     * @param height    HEIGHT
     * @param weightx   Weight X
     * @param weighty   Weight Y
     * @param fill      Fill constraints.
     * @param anchor    Anchor constraints.
     * @param inset     Inset to apply.
     */
    public static void addToGridBag(Container cont, Component component, int x, int y, int width, int height, double weightx, double weighty, int fill, int anchor, Insets inset)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.fill = fill;
        gbc.anchor = anchor;
        gbc.insets = inset;
        
        cont.add(component, gbc);
    }
    
    /**
     * Converts a byte array to a space separated hex string.
     *
     * @param array a byte array
     * @return the byte array as a hex encoded string
     */
    public static String bytesToHex(byte[] array)
    {
        if (array == null)
        {
            return "";
        }
        
        String tmp;
        String s = "";
        for (int i = 0; i < array.length; i++)
        {
            // Adding 256 maps a signed byte to 0..255, so -1 prints as "FF" and not as "FFFFFFFF".
            tmp = Integer.toHexString(array[i] < 0 ? array[i] + 256 : array[i]).toUpperCase();
            if (tmp.length() == 1)
            {
                tmp = "0" + tmp;
            }
            s = s + tmp;
            if (i < array.length - 1)
            {
                s += " ";
            }
        }
        return s;
    }
    
    /**
     * ints to hex string.
     *
     * @param array
     * @return space separated hex string
     */
    public static String intsToHex(int[] array)
    {
        String tmp;
        String s = "";
        for (int i = 0; i < array.length; i++)
        {
            // Only values from -256 to -1 map to a single byte. Smaller values still produce eight
            // hex digits.
            tmp = Integer.toHexString(array[i] < 0 ? array[i] + 256 : array[i]).toUpperCase();
            if (tmp.length() == 1)
            {
                tmp = "0" + tmp;
            }
            s = s + tmp;
            if (i < array.length - 1)
            {
                s += " ";
            }
        }
        return s;
    }
    
    /**
     * ints to binary string.
     *
     * @param array
     * @return space separated binary string
     */
    public static String intsToBinary(int[] array)
    {
        String tmp;
        String s = "";
        for (int i = 0; i < array.length; i++)
        {
            tmp = Integer.toBinaryString(array[i] < 0 ? array[i] + 256 : array[i]);
            
            // Each value is left-padded to at least 8 bits. Longer values are kept in full.
            while (tmp.length() < 8)
            {
                tmp = "0" + tmp;
            }
            
            s += tmp;
            if (i < array.length - 1)
            {
                s += " ";
            }
        }
        return s;
    }	
    
    
    public static String formatSiPrefix(double number)
    {
        if ((int) Math.signum(number) == 0)
        {
            return "0";
        }
        
        // The exponent of 1000 is chosen by flooring log10 divided by 3. Example: 0.0047 has log10
        // ≈ -2.33, /3 ≈ -0.78, floor -1, so the prefix is "m" and the printed result is "4.7 m".
        int l = (int) Math.floor((Math.log10(Math.abs(number))) / 3);
        String e;
        switch (l)
        {
            case -6:
                e = "a";
                break;
            
            case -5:
                e = "f";
                break;
            
            case -4:
                e = "p";
                break;
            
            case -3:
                e = "n";
                break;
            
            case -2:
                e = "\u00b5";
                break;
            
            case -1:
                e = "m";
                break;
            
            case 0:
                e = "";
                break;
            
            case 1:
                e = "k";
                break;
            
            case 2:
                e = "M";
                break;
            
            case 3:
                e = "G";
                break;
            
            case 4:
                e = "T";
                break;
            
            case 5:
                e = "P";
                break;
            
            case 6:
                e = "E";
                break;
            
            default:
                // Magnitudes outside atto..exa are pinned to the end prefix instead of being
                // rejected. The number then keeps its extra powers of ten in the mantissa, so 1e21
                // prints as "1000 E".
                if (l < (-6))
                {
                    l = -6;
                    e = "a";
                    break;
                }
                else if (l > 6)
                {
                    l = 6;
                    e = "E";
                    break;
                }
                
                return Double.valueOf(number).toString();
        }
        
        double n = number * Math.pow(10, -3 * l);
        
        // A whole mantissa is printed as an int so that no ".0" appears. This version puts a space
        // before the prefix.
        if (n % 1 == 0)
        {
            return ((int) n) + " " + e;
        }
        else
        {
            return n + " " + e;
        }
    }
    
    /**
     * we assume that decimal places and metric prefixes come in a sensible combination
     *
     * @param number
     * @param digits
     * @return number with SI prefix
     */
    public static String formatSiPrefix(double number, int digits)
    {
        int i = (int) Math.signum(number);
        if (i == 0)
        {
            return "0";
        }
        
        int l = (int) Math.floor((Math.log10(Math.abs(number))) / 3);
        String e;
        switch (l)
        {
            case -6:
                e = "a";
                break;
            
            case -5:
                e = "f";
                break;
            
            case -4:
                e = "p";
                break;
            
            case -3:
                e = "n";
                break;
            
            case -2:
                e = "\u00b5";
                break;
            
            case -1:
                e = "m";
                break;
            
            case 0:
                e = "";
                break;
            
            case 1:
                e = "k";
                break;
            
            case 2:
                e = "M";
                break;
            
            case 3:
                e = "G";
                break;
            
            case 4:
                e = "T";
                break;
            
            case 5:
                e = "P";
                break;
            
            case 6:
                e = "E";
                break;
            
            default:
                if (l < (-6))
                {
                    l = -6;
                    e = "a";
                    break;
                }
                else if (l > 6)
                {
                    l = 6;
                    e = "E";
                    break;
                }
                
                return Double.valueOf(number).toString();
        }
        
        double n = number * Math.pow(10, -3 * l);
        
        // Unlike the one-argument version, there is no space before the prefix here, and a
        // fractional mantissa is rounded to the given number of decimals.
        if (n % 1 == 0)
        {
            return ((int) n) + e;
        }
        else
        {
            return roundToDigits(n, digits) + e;
        }
    }
    
    /**
     * Format a given duration in seconds and appends a fitting SI prefix or time unit
     *
     * @param number
     * @param digits
     * @return formatted duration
     */
    public static String formatDuration(double number, int digits)
    {
        int i = (int) Math.signum(number);
        // The sign is kept in i and the magnitude is formatted. That is why every return below
        // re-adds the "-" itself.
        number = Math.abs(number);
        if (i == 0)
        {
            return "0";
        }
        
        int l = (int) Math.floor((Math.log10(Math.abs(number))) / 3);
        String e = null;
        double n = 0;
        boolean calculated = false;
        // Only the sub-second decades from femto to milli get an SI prefix followed by "s". Every
        // other decade, including atto, drops to the default branch and uses calendar units
        // instead: a year is 365 days (31536000 s), and the thresholds are day 86400, hour 3600
        // and minute 60.
        switch (l)
        {
            
            case -1:
                e = "m";
                break;
            
            case -5:
                e = "f";
                break;
            
            case -4:
                e = "p";
                break;
            
            case -3:
                e = "n";
                break;
            
            case -2:
                e = "\u00b5";
                break;
            
            default:
                if (number >= 31536000)
                {
                    e = "a";
                    n = number / (31536000); // 365 days
                    calculated = true;
                }
                else if (number >= 86400)
                {
                    e = "d";
                    n = number / (86400);
                    calculated = true;
                }
                else if (number >= 3600)
                {
                    e = "h";
                    n = number / (3600);
                    calculated = true;
                }
                else if (number >= 60)
                {
                    e = "min";
                    n = number / (60);
                    calculated = true;
                }
                else
                {
                    e = "s";
                    n = number;
                    calculated = true;
                }
                break;
        }
        
        if (calculated)
        {
            
            if (n % 1 == 0)
            {
                if (i == -1)
                {
                    return "-" + ((int) n) + e;
                }
                else
                {
                    return ((int) n) + e;
                }
            }
            else
            {
                if (i == -1)
                {
                    return "-" + roundToDigits(n, digits) + e;
                }
                else
                {
                    return roundToDigits(n, digits) + e;
                }
            }
        }
        
        n = number * Math.pow(10, -3 * l);
        
        if (n % 1 == 0)
        {
            if (i == -1)
            {
                return "-" + ((int) n) + e + "s";
            }
            else
            {
                return ((int) n) + e + "s";
            }
        }
        else
        {
            if (i == -1)
            {
                return "-" + roundToDigits(n, digits) + e + "s";
            }
            else
            {
                return roundToDigits(n, digits) + e + "s";
            }
        }
    }
    
    /**
     * Overload for formatTimeSpan
     *
     * @param number
     * @param digits
     * @param timeUnit
     * @return Returns a rounded string with precision digits for a given number and time unit or higher
     */
    public static String formatTimeSpan(double number, int digits, int timeUnit)
    {
        return formatTimeSpan(number, digits, timeUnit, true);
    }
    
    /**
     * Formats a number to a two-part String with a minimal time unit. E.g. 65.1632 seconds via tu=0, d=4 ->
     * 1min 5s 163.2ms ; via tu=1, d=4 -> 1min 5.1632s
     *
     * @param number  The time span
     * @param digits  The desired digits
     * @param timeUnit The minimal time unit which should be shown: tu=0 -> ms, tu=1 -> s, tu=2 -> m ...
     * @param withUnit boolean indicating if the unit should be appended
     * @return String presentation of the time span
     */
    public static String formatTimeSpan(double number, int digits, int timeUnit, boolean withUnit)
    {
        int i = (int) Math.signum(number);
        number = Math.abs(number);
        
        if (i == 0)
        {
            return "0";
        }
        
        String e = null;
        
        double n;
        
        int unit;
        
        // With withUnit, the largest unit that the number reaches is picked. Without it, timeUnit
        // alone selects the unit, and no suffix is printed for a single-unit result. Unit codes
        // are 0 = ms, 1 = s, 2 = min, 3 = h, 4 = d and 5 = a.
        if ((number >= 31536000 && withUnit) || (!withUnit && timeUnit == 5))
        {
            
            e = "a";
            n = number / (31536000); // 365 days
            unit = 5;
        }
        else if ((number >= 86400 && withUnit) || (!withUnit && timeUnit == 4))
        {
            e = "d";
            n = number / (86400);
            unit = 4;
        }
        else if ((number >= 3600 && withUnit) || (!withUnit && timeUnit == 3))
        {
            e = "h";
            n = number / (3600);
            unit = 3;
        }
        else if ((number >= 60 && withUnit) || (!withUnit && timeUnit == 2))
        {
            e = "min";
            n = number / (60);
            unit = 2;
        }
        else if ((number >= 1 && withUnit) || (!withUnit && timeUnit == 1))
        {
            e = "s";
            n = number;
            unit = 1;
        }
        else
        {
            e = "ms";
            n = number * 1000;
            unit = 0;
        }
        
        String tmp;
        
        // A whole value in the chosen unit is returned as-is, and timeUnit is never consulted on
        // this path. Example: 120 s with withUnit gives "2min".
        if (n % 1 == 0)
        {
            tmp = "" + ((int) n);
            if (withUnit)
            {
                tmp += e;
            }
            if (i == -1)
            {
                return "-" + tmp;
            }
            else
            {
                return "" + tmp;
            }
        }
        else
        {
            
            if (i == -1)
            {
                tmp = "-";
            }
            else
            {
                tmp = "";
            }
            
            // The top unit is printed as an integer. After each step, n keeps only the fraction of
            // the top unit that is left, and the next field is taken from it. The divisors are the
            // number of smaller units per top unit: 8760 hours, 525600 minutes or 31536000 seconds
            // per year, 1440 minutes per day, and so on. Example: 65.1632 s with timeUnit 1 gives
            // n ≈ 1.086 min, which prints "1min " + "5.1632s".
            switch (unit)
            {
                case 5: // years
                    if (timeUnit == 5)
                    {
                        tmp += formatRounded(n, digits);
                        if (withUnit)
                        {
                            tmp += "a";
                        }
                    }
                    else if (timeUnit == 4) // with days
                    {
                        tmp += ((int) n) + "a";
                        n = n - ((int) n);
                        tmp += formatRounded(n * 365, digits) + "d";
                    }
                    else if (timeUnit == 3) // with hours
                    {
                        tmp += ((int) n) + "a";
                        n = n - ((int) n);
                        tmp += ((int) (n * 365)) + "d";
                        n = n - (((int) (n * 365)) / 365.0);
                        tmp += formatRounded(n * 365 * 24, digits) + "h";
                    }
                    else if (timeUnit == 2) // with minutes
                    {
                        tmp += ((int) n) + "a";
                        n = n - ((int) n);
                        tmp += ((int) (n * 365)) + "d";
                        n = n - (((int) (n * 365)) / 365.0);
                        tmp += ((int) (n * 365 * 24)) + "h";
                        n = n - (((int) (n * 365 * 24)) / 8760.0);
                        tmp += formatRounded(n * 365 * 24 * 60, digits) + "min";
                    }
                    else if (timeUnit == 1) // with seconds
                    {
                        tmp += ((int) n) + "a";
                        n = n - ((int) n);
                        tmp += ((int) (n * 365)) + "d";
                        n = n - (((int) (n * 365)) / 365.0);
                        tmp += ((int) (n * 365 * 24)) + "h";
                        n = n - (((int) (n * 365 * 24)) / 8760.0);
                        tmp += ((int) (n * 365 * 24 * 60)) + "min";
                        n = n - (((int) (n * 365 * 24 * 60)) / 525600.0);
                        tmp += formatRounded(n * 365 * 24 * 60 * 60, digits) + "s";
                    }
                    else if (timeUnit == 0) // with milliseconds
                    {
                        tmp += ((int) n) + "a";
                        n = n - ((int) n);
                        tmp += ((int) (n * 365)) + "d";
                        n = n - (((int) (n * 365)) / 365.0);
                        tmp += ((int) (n * 365 * 24)) + "h";
                        n = n - (((int) (n * 365 * 24)) / 8760.0);
                        tmp += ((int) (n * 365 * 24 * 60)) + "min";
                        n = n - (((int) (n * 365 * 24 * 60)) / 525600.0);
                        tmp += ((int) (n * 365 * 24 * 60 * 60)) + "s";
                        n = n - (((int) (n * 365 * 24 * 60 * 60)) / 31536000.0);
                        tmp += formatRounded(n * 365 * 24 * 60 * 60 * 1000, digits) + "ms";
                    }
                    break;
                case 4: // days
                    if (timeUnit >= 4)
                    {
                        tmp += formatRounded(n, digits);
                        if (withUnit)
                        {
                            tmp += "d";
                        }
                    }
                    else if (timeUnit == 3) // with hours
                    {
                        tmp += ((int) n) + "d ";
                        n = n - ((int) n);
                        tmp += formatRounded(n * 24, digits) + "h";
                    }
                    else if (timeUnit == 2) // with minutes
                    {
                        tmp += ((int) n) + "d ";
                        n = n - ((int) n);
                        tmp += ((int) (n * 24)) + "h ";
                        n = n - (((int) (n * 24)) / 24.0);
                        tmp += formatRounded(n * 24 * 60, digits) + "min";
                    }
                    else if (timeUnit == 1) // with seconds
                    {
                        tmp += ((int) n) + "d ";
                        n = n - ((int) n);
                        tmp += ((int) (n * 24)) + "h ";
                        n = n - (((int) (n * 24)) / 24.0);
                        tmp += ((int) (n * 24 * 60)) + "min ";
                        n = n - (((int) (n * 24 * 60)) / 1440.0);
                        tmp += formatRounded(n * 24 * 60 * 60, digits) + "s";
                    }
                    else if (timeUnit == 0) // with milliseconds
                    {
                        tmp += ((int) n) + "d ";
                        n = n - ((int) n);
                        tmp += ((int) (n * 24)) + "h ";
                        n = n - (((int) (n * 24)) / 24.0);
                        tmp += ((int) (n * 24 * 60)) + "min ";
                        n = n - (((int) (n * 24 * 60)) / 1440.0);
                        tmp += ((int) (n * 24 * 60 * 60)) + "s";
                        n = n - (((int) (n * 24 * 60 * 60)) / 86400.0);
                        tmp += formatRounded(n * 24 * 60 * 60 * 1000, digits) + "ms";
                    }
                    break;
                case 3: // hours
                    if (timeUnit >= 3)
                    {
                        tmp += formatRounded(n, digits);
                        if (withUnit)
                        {
                            tmp += "h";
                        }
                    }
                    else if (timeUnit == 2) // wth minutes
                    {
                        tmp += ((int) n) + "h ";
                        n = n - ((int) n);
                        tmp += formatRounded(n * 60, digits) + "min";
                    }
                    else if (timeUnit == 1) // with seconds
                    {
                        tmp += ((int) n) + "h ";
                        n = n - ((int) n);
                        tmp += ((int) (n * 60)) + "min ";
                        n = n - (((int) (n * 60)) / 60.0);
                        tmp += formatRounded(n * 60 * 60, digits) + "s";
                    }
                    else if (timeUnit == 0) // with milliseconds
                    {
                        tmp += ((int) n) + "h ";
                        n = n - ((int) n);
                        tmp += ((int) (n * 60)) + "min ";
                        n = n - (((int) (n * 60)) / 60.0);
                        tmp += ((int) (n * 60 * 60)) + "s ";
                        n = n - (((int) (n * 60 * 60)) / 3600.0);
                        tmp += formatRounded(n * 60 * 60 * 1000, digits) + "ms";
                    }
                    break;
                case 2: // minutes
                    if (timeUnit >= 2)
                    {
                        tmp += formatRounded(n, digits);
                        if (withUnit)
                        {
                            tmp += "min";
                        }
                    }
                    else if (timeUnit == 1) // with seconds
                    {
                        tmp += ((int) n) + "min ";
                        n = n - ((int) n);
                        tmp += formatRounded(n * 60, digits) + "s";
                    }
                    else if (timeUnit == 0) // with milliseconds
                    {
                        tmp += ((int) n) + "min ";
                        n = n - ((int) n);
                        tmp += ((int) (n * 60)) + "s ";
                        n = n - (((int) (n * 60)) / 60.0);
                        tmp += formatRounded(n * 60 * 1000, digits) + "ms";
                    }
                    break;
                case 1: // seconds
                    if (timeUnit > 0)
                    {
                        tmp += formatRounded(n, digits);
                        if (withUnit)
                        {
                            tmp += "s";
                        }
                    }
                    else if (timeUnit == 0) // with milliseconds
                    {
                        tmp += ((int) n) + "s ";
                        n = n - ((int) n);
                        tmp += formatRounded(n * 1000, digits) + "ms";
                    }
                    break;
                default: // ms
                    tmp += formatRounded(n, digits);
                    if (withUnit)
                    {
                        tmp += "ms";
                    }
                    break;
            }
            
            return tmp;
        }
    }
    
    /**
     * Round the double value n to the number of digits digital after decimal point
     *
     * @param n       Input double value
     * @param digits  Digits (rounded)
     * @return Rounded double value
     */
    public static double roundToDigits(double n, int digits)
    {
        if (Double.isNaN(n))
        {
            return n;
        }
        
        double factor = Math.pow(10, digits);
        
        // Math.round(double) saturates at the long range. A product beyond it is therefore
        // returned unrounded instead of being clamped to Long.MAX_VALUE / factor.
        if ((n * factor) > Long.MAX_VALUE || (n * factor) < -Long.MAX_VALUE)
        {
            return n;
        }
        else
        {
            return Math.round(n * factor) / factor;
        }
    }
    
    private static String formatRounded(double n, int digits)
    {
        if (Double.isNaN(n))
        {
            return "" + n;
        }
        
        double factor = Math.pow(10, digits);
        // With zero digits the value is printed as an int so that no ".0" is appended. Otherwise
        // the result is rounded half-up to the given number of decimals.
        if (digits == 0)
        {
            return "" + (int) Math.round(n);
        }
        else
        {
            return "" + Math.round(n * factor) / factor;
        }
    }
    
    /**
     * parse a String into a double value - recognizes SI-Prefixes and takes care about different comma or dot notations
     *
     * @param numberString e.g. 213.42 k
     * @return parsed value
     */
    public static double parseSiNumber(String numberString)
    {
        String s;
        // Commas become dots and all whitespace is dropped. The last character then decides
        // whether a prefix is present. Example: "213,42 k" becomes "213.42k", which is parsed as
        // "213.42e3" = 213420.0. An empty string throws at charAt.
        s = numberString.replaceAll("\\,", "\\.");
        
        String tmpNumber = s.replaceAll("\\s", "");
        
        Character tmp = tmpNumber.charAt(tmpNumber.length() - 1);
        
        // there is a unit
        // check if there is a number at the end
        if (tmp.toString().matches("\\d|\\."))
        {
            return Double.parseDouble(s);
        }
        else
        {
            int scale;
            switch (tmp)
            {
                case 'u':
                case '\u00b5':
                    scale = -2;
                    break;
                
                case 'm':
                    scale = -1;
                    break;
                
                case 'k':
                    scale = 1;
                    break;
                
                case 'M':
                    scale = 2;
                    break;
                
                case 'G':
                    scale = 3;
                    break;
                
                case 'T':
                    scale = 4;
                    break;
                
                case 'E':
                    scale = 5;
                    break;
                
                case 'n':
                    scale = -3;
                    break;
                
                case 'p':
                    scale = -4;
                    break;
                
                case 'f':
                    scale = -5;
                    break;
                
                case 'a':
                    scale = -6;
                    break;
                
                // An unknown suffix falls back to parsing the whole string. Double.parseDouble
                // throws NumberFormatException when that string ends in a letter.
                default:
                    System.err.println("Could not parse " + s);
                    return Double.parseDouble(s);
            }
            
            // A mantissa that already has an exponent, such as "1.5E3k", cannot take a second "e"
            // suffix, so it is multiplied by the power of ten instead. A bare trailing 'E' is read
            // as the exa prefix, not as an exponent.
            if (tmpNumber.substring(0, tmpNumber.length() - 1).contains("E"))
            {
                return Double.parseDouble(tmpNumber.substring(0, tmpNumber.length() - 1)) * (Math.pow(10, (3 * scale)));
            }
            else
            {
                return Double.parseDouble(tmpNumber.substring(0, tmpNumber.length() - 1) + "e" + (3 * scale));
            }
        }
    }
    
    /**
     * parse a = years, d = days, h = hours, m = minutes, s = seconds
     *
     * @param numberString e.g. 5d
     * @return number in seconds
     */
    public static double parseDuration(String numberString)
    {
        String s;
        s = numberString.replaceAll("\\,", "\\.");
        
        String tmpNumber = s.replaceAll("\\s", "");
        
        Character tmp = tmpNumber.charAt(tmpNumber.length() - 1);
        
        // check if there is a number at the end
        if (tmp.toString().matches("\\d|\\."))
        {
            return Double.parseDouble(s);
        }
        else
        {
            double factor;
            switch (tmp)
            {
                case 's':
                    factor = 1;
                    break;
                
                // In durations, 'm' means minutes, not milli. 'a' is a 365-day year.
                case 'm':
                    factor = 60;
                    break;
                
                case 'h':
                    factor = 3600;
                    break;
                
                case 'd':
                    factor = 86400;
                    break;
                
                case 'a':
                    factor = 86400 * 365;
                    break;
                
                default:
                    System.err.println("Could not parse " + s);
                    return Double.parseDouble(s);
            }
            
            return Double.parseDouble(tmpNumber.substring(0, tmpNumber.length() - 1)) * factor;
        }
    }
    
    /**
     * Converts a time value (given in oldUnit) into another unit
     *
     * @param timeValue
     * @param oldUnit
     * @param newUnit
     * @return value in new unit without unit tag (e.g. s or min)
     */
    public static double convertTime(double timeValue, String oldUnit, String newUnit)
    {
        // Both conversions go through milliseconds. Any unit string not listed, in either
        // direction, is treated as years.
        if (!oldUnit.equals("") && !oldUnit.equals("ms"))
        {
            timeValue = toMilliseconds(timeValue, oldUnit);
        }
        
        if (newUnit.equals("ms") || newUnit.equals(""))
        {
            return timeValue;
        }
        else if (newUnit.equals("s"))
        {
            return timeValue / 1000;
        }
        else if (newUnit.equals("min"))
        {
            return timeValue / (1000 * 60);
        }
        else if (newUnit.equals("h"))
        {
            return timeValue / (1000 * 60 * 60);
        }
        else if (newUnit.equals("d"))
        {
            return timeValue / (1000 * 60 * 60 * 24);
        }
        else
        {
            // The cast makes the product long. A year in ms is 31,536,000,000, which exceeds the
            // int range.
            return timeValue / ((long) 1000 * 60 * 60 * 24 * 365);
        }
    }
    
    /**
     * Converts a quantized value (given in oldUnit)
     * into another unit.
     *
     * @param value    The value to be multiplied by the scale of the new unit
     * @param oldUnit  The unit of the value given
     * @param newUnit  The new desired unit
     * @return The value as a double without the unit (example: 1 MHz . 1 GHz . 1000)
     */
    public static double convertUnitValue(double value, String oldUnit, String newUnit)
    {
        if (!oldUnit.equals(""))
        {
            // The first step brings the value to the base unit. The second step uses the inverse
            // table below: appending the target prefix and negating its scale divides by that
            // prefix. Example: 1 with oldUnit "M" and newUnit "G" gives 1e6, then "1000000.0G"
            // gives 1000000.0e-9 = 0.001.
            value = parseSiNumber(value + oldUnit);
        }
        
        if (newUnit.equals(""))
        {
            return value;
        }
        
        String s;
        String tmpNumber;
        s = (value + newUnit).replaceAll("\\,", "\\.");
        
        tmpNumber = s.replaceAll("\\s", "");
        
        Character tmp = tmpNumber.charAt(tmpNumber.length() - 1);
        
        // check if there is a number at the end
        if (tmp.toString().matches("\\d|\\."))
        {
            return Double.parseDouble(s);
        }
        else
        {
            int scale;
            switch (tmp)
            {
                case 'u':
                case '\u00b5':
                    scale = 2;
                    break;
                
                case 'm':
                    scale = 1;
                    break;
                
                case 'k':
                    scale = -1;
                    break;
                
                case 'M':
                    scale = -2;
                    break;
                
                case 'G':
                    scale = -3;
                    break;
                
                case 'T':
                    scale = -4;
                    break;
                
                case 'E':
                    scale = -5;
                    break;
                
                case 'n':
                    scale = 3;
                    break;
                
                case 'p':
                    scale = 4;
                    break;
                
                case 'f':
                    scale = 5;
                    break;
                
                case 'a':
                    scale = 6;
                    break;
                
                default:
                    System.err.println("Could not parse " + s);
                    return Double.parseDouble(s);
            }
            
            // Double.toString writes large and small values with an "E" exponent, such as "1.0E9".
            // Such a string cannot take another "e" suffix, so this branch multiplies instead.
            if (tmpNumber.substring(0, tmpNumber.length() - 1).contains("E"))
            {
                return Double.parseDouble(tmpNumber.substring(0, tmpNumber.length() - 1)) * (Math.pow(10, (3 * scale)));
            }
            else
            {
                return Double.parseDouble(tmpNumber.substring(0, tmpNumber.length() - 1) + "e" + (3 * scale));
            }
        }
    }
    
    public static double toMilliseconds(double value, String valueType)
    {
        
        if (valueType.equals("ms") || valueType.equals(""))
        {
            return value;
        }
        else if (valueType.equals("s"))
        {
            return value * 1000;
        }
        else if (valueType.equals("min"))
        {
            return value * 1000 * 60;
        }
        else if (valueType.equals("h"))
        {
            return value * 1000 * 60 * 60;
        }
        else if (valueType.equals("d"))
        {
            return value * 1000 * 60 * 60 * 24;
        }
        else
        {
            // The long cast keeps the year factor of 31,536,000,000 ms from overflowing int
            // arithmetic.
            return value * ((long) 1000 * 60 * 60 * 24 * 365);
        }
    }
    
    /**
     * Returns the current date and time as a string that may safely be used in filenames.
     *
     * @return timestamp string
     */
    @Deprecated
    public static String timestampForFileName()
    {
        // The result has the form yyyyMMdd_HH.mm.ss, with every field zero-padded to two digits.
        // There are no colons, so the string can be used in file names.
        String dateString = "" + GregorianCalendar.getInstance().get(Calendar.YEAR);
        
        if ((GregorianCalendar.getInstance().get(Calendar.MONTH) + 1) < 10)
        {
            dateString += "0" + (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1);
        }
        else
        {
            dateString += (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1);
        }
        
        if ((GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH)) < 10)
        {
            dateString += "0" + (GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH));
        }
        else
        {
            dateString += (GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH));
        }
        
        dateString += "_";
        
        int tmp = GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (tmp < 10)
        {
            dateString += "0" + tmp;
        }
        else
        {
            dateString += tmp;
        }
        
        dateString += ".";
        
        tmp = GregorianCalendar.getInstance().get(Calendar.MINUTE);
        if (tmp < 10)
        {
            dateString += "0" + tmp;
        }
        else
        {
            dateString += tmp;
        }
        
        dateString += ".";
        
        tmp = GregorianCalendar.getInstance().get(Calendar.SECOND);
        if (tmp < 10)
        {
            dateString += "0" + tmp;
        }
        else
        {
            dateString += tmp;
        }
        
        return dateString;
    }
    
    
    /**
     * Returns a string representation of a given timeStamp
     *
     * @param timeStamp The time stamp
     * @return String representation of the time stamp
     */
    public static String formatDateTime(long timeStamp)
    {
        // A new SimpleDateFormat is created per call, because instances of that class are not
        // thread-safe.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");
        return sf.format(new Date(timeStamp));
    }
    
    /**
     * Returns a string representation of a given timeStamp in milliseconds
     *
     * @param timeStamp The time stamp
     * @return String representation of the time stamp in milliseconds
     */
    public static String formatDateTimeMillis(long timeStamp)
    {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss.SSS");
        return sf.format(new Date(timeStamp));
    }
    
    /**
     * Returns a string representation of a given timeStamp
     *
     * @param timeStamp The time stamp
     * @return String representation of the time stamp
     */
    public static String formatFileTimestamp(long timeStamp)
    {
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd HH.mm.ss");
        return sf.format(new Date(timeStamp));
    }
    
    public static double clampToTenth(double value, double min, double max)
    {
        double ret = value;
        if (value < -0.1)
        {
            ret = -0.1;
        }
        else if (value > 0.1)
        {
            ret = 0.1;
        }
        return ret;
    }
    
    /**
     * Plots the given statistics in a Plotterwindow with four Plotters.<br>
     * Plot1: Abs Mean Values<br>
     * Plot2: Abs rel. standard deviation<br>
     * Plot3: Phase Mean Values<br>
     * Plot4: Phase standard deviation<br>
     *
     * @param statRes SpectrumStatistics contain averaged spectra
     * @param name    Name of the PlotterWindow
     */
    public static void plotStatistics(SpectrumStatistics statRes, String name)
    {
        PlotWindow pw;
        // The window is created with 4 plotters, which keeps the indices 0..3 used below valid.
        pw = createPlotterWindow(4, name, true);
        ((Plotter) pw.getPlotters().get(0)).setCaption("Abs");
        ((Plotter) pw.getPlotters().get(1)).setCaption("relative standard deviation of Abs");
        ((Plotter) pw.getPlotters().get(2)).setCaption("Phase");
        ((Plotter) pw.getPlotters().get(3)).setCaption("standard deviation of Phase");
        
        pw.updateSignal(0, new Signal(statRes.getFrequency(), statRes.getAbsMean(), "[Abs]"));
        pw.updateSignal(1, new Signal(statRes.getFrequency(), statRes.getRelativeAbsSD(), "[%]"));
        pw.updateSignal(2, new Signal(statRes.getFrequency(), statRes.getPhaseMean(), "[\u00b0]"));
        pw.updateSignal(3, new Signal(statRes.getFrequency(), statRes.getPhaseSD(), "[\u00b0]"));
        
        ((Plotter) pw.getPlotters().get(0)).setCoordinateSystem(CoordinateSystem.doppelLog);
        ((Plotter) pw.getPlotters().get(1)).setCoordinateSystem(CoordinateSystem.doppelLog);
        ((Plotter) pw.getPlotters().get(2)).setCoordinateSystem(CoordinateSystem.xLog);
        ((Plotter) pw.getPlotters().get(3)).setCoordinateSystem(CoordinateSystem.xLog);
    }
    
    public static void plotStatistics(SpectrumStatistics statRes)
    {
        plotStatistics(statRes, "Acmelab - Statistical Result");
    }
    
    public static byte[] hexToBytes(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // Each output byte is built from two hex characters, high nibble first, so the input
            // must have an even length. With an odd length, charAt(i + 1) throws on the last pass.
            // Character.digit returns -1 for a non-hex character, which then corrupts the byte.
            // Example: "0AFF" gives {0x0A, (byte) 0xFF}.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + (Character.digit(s.charAt(i + 1), 16)));
        }
        return data;
    }
    
    public static String formatScientific(double input, int digits)
    {
        String placeholder = "0.0";
        for (int i = 0; i < digits; i++)
        {
            placeholder += "#";
        }
        placeholder += "E0";
        
        // Locale.CANADA symbols make the decimal separator '.', regardless of the default locale.
        // Example: with digits 2 the pattern is "0.0##E0", and 12340 formats as "1.234E4".
        DecimalFormat format = new DecimalFormat(placeholder, DecimalFormatSymbols.getInstance(Locale.CANADA));
        String s = format.format(input);
        return s;
    }
    
    /**
     * Logs the given String at the given level and prints it with a timestamp to stderr.
     *
     * @param info   String to log
     * @param logger Logger to use
     * @param level  log level
     */
    public static void logMessage(String info, Logger logger, Level level)
    {
        logMessage(info, logger, level, null);
    }
    
    /**
     * Logs the given String at the given level and prints it with a timestamp to stderr.
     *
     * @param info   String to log
     * @param logger Logger to use
     * @param level  log level
     * @param e      Exception to log as a stack trace, may be null
     */
    public static void logMessage(String info, Logger logger, Level level, Exception e)
    {
        // Every message is also written to stderr with a timestamp, whatever its level. A passed
        // exception is only logged at debug level.
        switch (level)
        {
            case INFO:
                logger.info(info);
                break;
            
            case DEBUG:
                logger.debug(info);
                break;
            
            case WARN:
                logger.warn(info);
                break;
            
            case ERROR:
                logger.error(info);
                break;
            
            case TRACE:
                logger.trace(info);
                break;
        }
        
        if (e != null)
        {
            logger.debug("Stack trace:", e);
        }
        
        printTimestamped(info);
    }
    
    
    private static String timestampPattern = "dd.MM.yyyy HH:mm:ss:SSS";
    
    
    public static void printTimestamped(String text)
    {
        System.err.println(new SimpleDateFormat(timestampPattern).format(new Date().getTime()) + " " + text);
    }
    
    public static void printWithCaller(String text)
    {
        // skip(1) drops the frame of this method, so the frame reported is the direct caller.
        String[] callerDetails = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()
                .map(frame -> new String[] { frame.getClassName(), frame.getMethodName() }))
                .orElseGet(() -> new String[] { "unknown", "unknown" });
        System.err.printf("%s [%s.%s] %s%n", new SimpleDateFormat(timestampPattern).format(new Date().getTime()), callerDetails[0],callerDetails[1],text);
    }
    
    public static String removeLastSegment(String original, String separator, String pattern)
    {
        // The separator is a regular expression, because String.split is used. Trailing empty
        // segments are dropped by split.
        String[] substringArray = original.toString().split(separator);
        
        // The printf pattern "%05d" is swapped for a regex that matches exactly five digits. This
        // way a counter suffix such as "run_00012" can be recognised and removed, which gives
        // "run".
        if (pattern != null && pattern.equals("%05d"))
        {
            // a bit of a hack
            pattern = "[0-9][0-9][0-9][0-9][0-9]";
        }
        
        if ((substringArray != null) && (pattern != null) && (substringArray.length > 1))
        {
            // When a pattern is given and the last segment does not match it, the input is
            // returned untouched.
            if (!substringArray[substringArray.length - 1].matches(pattern))
            {
                return original;
            }
        }
        
        String result = original;
        
        if (substringArray != null)
        {
            result = substringArray[0];
            // The loop rejoins every segment except the last. Input with a single segment
            // therefore comes back as that segment.
            for (int i = 1; i < (substringArray.length - 1); i++)
            {
                result += separator + substringArray[i];
            }
        }
        
        return result;
    }
    
    public static String removeLastSegment(String original, String separator)
    {
        return removeLastSegment(original, separator, null);
    }
    
    /**
     * Checks if we can save to the given Path.
     *
     * @param path (absolute)Path to save in, must end with a '/'
     * @return boolean whether a file could be created in path
     **/
    public static boolean canWriteToDirectory(String path)
    {
        if (path == null)
        {
            return false;
        }
        
        File tmp = new File(path);
        if (!tmp.isDirectory())
        {
            tmp.mkdirs();
        }
        
        // The probe file name is appended directly to path, so path must already end with a
        // separator. The probe is created and deleted again. If a file with that name already
        // exists, createNewFile returns false and so does this method.
        File file = new File(path + "checkWritePermission.txt");
        boolean successfull = false;
        try
        {
            successfull = file.createNewFile();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        if (successfull)
        {
            file.delete();
        }
        
        System.out.println("user have write permission in " + path + " " + successfull);
        return successfull;
    }
}
