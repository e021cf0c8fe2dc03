/*
 * Prints byte or int arrays to standard output as uppercase two-digit hex inside brackets, so {-1,
 * 10} gives "[FF 0A]".
 */
package de.dalrero.mathdsp.io;

public class HexDump
{
  public static void printHex(byte[] temp)
  {
    String s = "[";
    for(int j=0;j<temp.length;j++)
    {
      String n;
      // Adding 256 turns a negative byte into its unsigned value. An empty array prints only "["
      // because the closing bracket comes with the last element.
      if(temp[j]<0)
        n=Integer.toHexString(temp[j]+256).toUpperCase();
      else
        n=Integer.toHexString(temp[j]).toUpperCase();
      
      if( n.length() == 1 )
        n = "0"+n;
      
      s+=n;
      
      if(j==temp.length-1)
        s+="]";
      else
        s+=" ";
      
    }
    System.out.println(s);
  }
  public static void printHex(int[] temp)
  {
    String s = "[";
    for(int j=0;j<temp.length;j++)
    {
      String n;
      if(temp[j]<0)
        n=Integer.toHexString(temp[j]+256).toUpperCase();
      else
        n=Integer.toHexString(temp[j]).toUpperCase();
      
      if( n.length() == 1 )
        n = "0"+n;
      
      s+=n;
      
      if(j==temp.length-1)
        s+="]";
      else
        s+=" ";
      
    }
    System.out.println(s);
  }

  public HexDump(double vs) {}
}
