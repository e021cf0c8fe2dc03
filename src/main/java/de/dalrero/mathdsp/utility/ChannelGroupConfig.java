/*
 * Holds one channel group's configuration: the group number, its channel order and that order's
 * code from ChannelOrders, the excitation settings, and optional injection rows. Each constructor
 * fills in the other half of the excitation data. Given a pattern index, it builds the settings
 * with MeasurementSetup3.createPatternWithGroup; given settings, it searches for the matching
 * pattern index. The static zipDirectory helpers write a directory recursively into a zip archive
 * beside it and can then delete what was zipped.
 */
package de.dalrero.mathdsp.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.dalrero.mathdsp.mathdsp.ChannelOrders;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;

public class ChannelGroupConfig
{
  private int group = 0;
  private int[ ] channelOrder = null;
  private int excitationPatternIndex = -1;
  private int[ ][ ] excitationSettings = null;
  private int channelOrderCode = -1;
  private int[ ] injectionRows = null;
  
  public ChannelGroupConfig( int group, int[ ] channelOrder, int excitationPatternIndex )
  {
    this.group = group;
    this.channelOrder = channelOrder;
    this.excitationPatternIndex = excitationPatternIndex;
    this.channelOrderCode = ChannelOrders.toCode( channelOrder );
    // Settings are built only when both a pattern index and a channel order are given; otherwise
    // excitationSettings stays null.
    if( ( excitationPatternIndex != -1 ) && ( channelOrder != null ) )
      this.excitationSettings = MeasurementSetup3.createPatternWithGroup( excitationPatternIndex, channelOrder, group );
  }
  
  public ChannelGroupConfig( int group, int[ ] channelOrder, int[ ][ ] excitationSettings )
  {
    this.group = group;
    this.channelOrder = channelOrder;
    this.channelOrderCode = ChannelOrders.toCode( channelOrder );
    this.excitationSettings = excitationSettings;
    // This must run after group, channelOrder and excitationSettings are assigned, because the
    // search reads all three.
    this.excitationPatternIndex = computeExcitationPatternIndex( );
  }
  
  public int getGroup( )
  {
    return this.group;
  }

  public int[] getChannelOrder( )
  {
    return channelOrder;
  }

  public int getExcitationPatternIndex( )
  {
    return excitationPatternIndex;
  }

  public int[][] getExcitationSettings( )
  {
    return excitationSettings;
  }

  public int getChannelOrderCode( )
  {
    return channelOrderCode;
  }
  
  public int[] getInjectionRows( )
  {
    return injectionRows;
  }

  public void setInjectionRows( int[] injectionRows )
  {
    this.injectionRows = injectionRows;
  }

  // finds the predefined pattern whose first two rows match the current settings
  private int computeExcitationPatternIndex( )
  {
    if( this.excitationSettings == null )
      return -1;
    // Pattern indices 0 to 7 are tried in order and the first match wins; -1 means no settings or
    // no match.
    for( int i = 0; i < 8; i++ )
    {
      int[][] testPattern = MeasurementSetup3.createPatternWithGroup( i, this.channelOrder, this.group );
      // a group of few channels has no patterns past half its channel count
      if( testPattern == null )
        return -1;
      // Only the first two rows are compared, so the settings need at least two rows. For example,
      // settings whose rows 0 and 1 equal those of pattern 3 yield index 3 even if later rows
      // differ.
      int[][] srcPattern = new int[][ ]{ this.excitationSettings[ 0 ], this.excitationSettings[ 1 ] };
      int[][] compPattern = new int[][ ]{ testPattern[ 0 ], testPattern[ 1 ] };
      if( Arrays.deepEquals( srcPattern, compPattern  ) )
        return i;
    }
    return -1;
  }
  
  public static File zipDirectory( String directoryToZip, boolean isThenDeleteOriginal )
  {
    File zipDirectoryFile = new File( directoryToZip );
    // The archive is named after the last path element, e.g. "/data/run7" becomes
    // "/data/run7.zip".
    String zipFileName = zipDirectoryFile.getName( );
    return zipDirectoryNamed( directoryToZip, zipFileName, isThenDeleteOriginal );
  }

  private static File zipDirectoryNamed( String directoryToZip, String zipFileNameWithoutExtension, boolean isThenDeleteOriginal )
  {
    String parentDirectory = new File( directoryToZip ).getParentFile( ).getAbsolutePath( );
    FileOutputStream fos = null;
    try
    {
      // The archive lands beside the zipped directory, named after it with a ".zip" suffix.
      fos = new FileOutputStream( parentDirectory + File.separator + zipFileNameWithoutExtension + ".zip" );
    } catch( FileNotFoundException e )
    {
      e.printStackTrace( );
      return null;
    }
    // If the output file could not be opened, null was returned in the catch above.
    ZipOutputStream zipOut = new ZipOutputStream( fos );
    File fileToZip = new File( directoryToZip );

    try
    {
      addToZip( fileToZip, fileToZip.getName( ), zipOut );
    } catch( IOException e )
    {
      e.printStackTrace( );
      // A failed write cancels the deletion, so the original files stay when the archive may be
      // incomplete.
      isThenDeleteOriginal = false;
    }
    try
    {
      // Closing zipOut finishes the archive and writes its closing directory before the file
      // stream is closed.
      zipOut.close( );
    } catch( IOException e )
    {
      e.printStackTrace( );
    }
    try
    {
      fos.close( );
    } catch( IOException e )
    {
      e.printStackTrace( );
    }
    
    if( isThenDeleteOriginal == true )
    {
      // Deletion reaches two levels: the files inside each subdirectory, then each direct entry,
      // then the directory itself.
      for( String x : new File( directoryToZip ).list( ) )
      {
        File xFile;
        if( ( xFile = new File( directoryToZip, x ) ).isDirectory( ) )
          for( String y : xFile.list( ) )
          {
            File yFile;
            ( yFile = new File( xFile.getAbsolutePath( ), y ) ).delete( );
          }
        xFile.delete( );
      }
      new File( directoryToZip ).delete( );
    }

    return fileToZip; 
  }

  private static void addToZip( File fileToZip, String fileName, ZipOutputStream zipOut ) throws IOException
  {
    // A hidden file or directory is skipped together with everything below it.
    if( fileToZip.isHidden( ) )
      return;

    if( fileToZip.isDirectory( ) )
    {
      // Directory entries carry a trailing slash so zip readers treat them as folders. Children
      // are named parent + "/" + child, e.g. "run7/sub/a.dat".
      if( fileName.endsWith( "/" ) )
      {
        zipOut.putNextEntry( new ZipEntry( fileName ) );
        zipOut.closeEntry( );
      } else
      {
        zipOut.putNextEntry( new ZipEntry( fileName + "/" ) );
        zipOut.closeEntry( );
      }
      File[ ] children = fileToZip.listFiles( );
      for( File childFile : children )
      {
        addToZip( childFile, fileName + "/" + childFile.getName( ), zipOut );
      }
      return;
    }
    FileInputStream fis = new FileInputStream( fileToZip );
    ZipEntry zipEntry = new ZipEntry( fileName );
    zipOut.putNextEntry( zipEntry );
    byte[] bytes = new byte[ 1024 ];
    int length;
    // read returns -1 at end of file, which ends the loop; a zero-length read writes nothing.
    while( ( length = fis.read( bytes ) ) >= 0 )
    {
      zipOut.write( bytes, 0, length );
    }
    fis.close( );
  }

}
