/*
 * Finds firmware update files next to a class's resources, either inside a jar or in a plain
 * directory. For each file prefix it records the release and build numbers parsed from the file
 * name. All scanning happens in the constructor, which picks the jar scan or the directory scan
 * from the resource URL's protocol. Both scans filter names through isUpdateFileName and pass
 * matches to registerFile, which fills two maps keyed by the same prefix. The getters only read
 * those maps, so the results are fixed once the object is built.
 */
package de.dalrero.mathdsp.hardware.tester.firmware;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class FirmwareUpdateScanner {

  /**
   * Maps a prefix to {release, build}, both parsed as hex. registerFile keeps it in step with
   * fileNames, and a later file with the same prefix replaces an earlier one.
   */
  private Map<String, Integer[]> buildVersions = new HashMap<String, Integer[]>();
  private Map<String, String> fileNames = new HashMap<String, String>();
  
  private final String updaterFilePath;
  private final Class<?> basisClass;

  public FirmwareUpdateScanner(final Class<?> resourceBasicClass, final String resourceUpdaterFilePath) {
    this.basisClass = resourceBasicClass;
    this.updaterFilePath = resourceUpdaterFilePath;
    if (basisClass != null && updaterFilePath != null) {
      final URL resource = basisClass.getResource(updaterFilePath);
      // A missing resource also goes to the jar scan, which then falls back to the jar that
      // basisClass was loaded from.
      if (resource == null || resource.getProtocol().equals("jar")) {
        scanJar(resource);
      }
      else if (resource.getProtocol().equals("file")) {
        scanDirectory(resource);
      }
      else {
        MathDspUtils.printTimestamped("Unknown protocol: " + resource.getProtocol());
      }
    }
    else {
      MathDspUtils.printTimestamped("Scanner for firmware build version could not search files. Resources are null.");
    }
  }

  private void scanJar(final URL dirURL) {
    JarFile jar = null;
    try {
      if (dirURL == null) {
        // Without a resource URL, the jar is the code source of basisClass. Its path is
        // URL-decoded so that escapes such as %20 become a usable file name.
        final CodeSource src = this.basisClass.getProtectionDomain().getCodeSource();
        if(src != null) {
          URL jarURL = src.getLocation();
          jar = new JarFile(URLDecoder.decode(jarURL.getPath(), "UTF-8"));
        }
      }
      else {
        String path = dirURL.getPath();
        if (path.startsWith("nested:")) {
          // Remove the "nested:" prefix before locating the jar file
          path = path.substring("nested:".length());
        }
        // For a jar URL the path looks like file:/opt/app.jar!/inner/dir. The part before '!'
        // names the jar on disk, so file:/opt/app.jar is turned into the file /opt/app.jar.
        int separatorIndex = path.indexOf('!');
        if (separatorIndex != -1) {
          String jarFileUriString = path.substring(0, separatorIndex);
          File dir = jarFileUriString.startsWith("file:")
              ? new File(new URI(jarFileUriString)) : new File(jarFileUriString);
          jar = new JarFile(dir);
        }
      }

      if (jar != null) {
        final Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
          final JarEntry entry = entries.nextElement();
          final String name = entry.getName();
          // Only non-directory entries whose full path contains updaterFilePath are considered,
          // and only the part after the last '/' is checked against the name pattern.
          if (name.contains(updaterFilePath) && !entry.isDirectory()) {
            final String fileName = name.substring(name.lastIndexOf('/') + 1);
            if (isUpdateFileName(fileName)) {
              registerFile(fileName);
            }
          }
        }
      }
      else {
        MathDspUtils.printTimestamped("fillResultMapFromBuiltJar error: jar file could not be created");
      }
    }
    catch (final Exception e) {
      MathDspUtils.printTimestamped("read update files from jar file was not successfull : " +e.getMessage());
    }
    finally {
      // Closing in finally releases the jar whether the scan finished or threw.
      if (jar != null) {
        try {
          jar.close();
        }
        catch (final IOException e) {
          MathDspUtils.printTimestamped("Exception for closing jar file : " +e);
        }
      }
    }
  }

  private void scanDirectory(final URL dirURL) {
    try {
      final File dir = new File(dirURL.toURI());
      if (dir.isDirectory()) {
        // Only the directory's direct children are listed, already filtered by name. listFiles
        // returns null on an I/O error, hence the check below.
        File[] files = dir.listFiles((dirString, name) -> isUpdateFileName(name));
        if (files != null) {
          for(final File file : files){
            registerFile(file.getName());
          }
        }
      } else {
        MathDspUtils.printTimestamped("Error: path is not a directory: " + dir.getAbsolutePath());
      }
    } catch (Exception e) {
      MathDspUtils.printTimestamped("Error for searching for update files: " + e.getMessage());
    }
  }

  /**
   * Accepts A.fuf, A_hhhh_hhhh.fuf, and F0 to F9 followed by _hhhh_hhhh.fuf, where h is a hex
   * digit. For example, F3_00A1_0002.fuf passes and F3.fuf does not.
   */
  private static boolean isUpdateFileName(String fileName) {
    // A.fuf und A_xxxx_yyyy.fuf
    // F0..F9 mit _xxxx_yyyy.fuf, aber 'B' nach der Ziffer ausgeschlossen
    return fileName.matches("^A(\\.fuf|_[0-9A-Fa-f]{4}_[0-9A-Fa-f]{4}\\.fuf)$") ||
        fileName.matches("^F[0-9](?!B)(_[0-9A-Fa-f]{4}_[0-9A-Fa-f]{4}\\.fuf)$");
  }

  private void registerFile(String fileName) {
    String prefix = extractPrefix(fileName);
    Integer[] releaseBuild = parseReleaseBuild(fileName);

    // A.fuf passes the name filter but has no version part, so parseReleaseBuild returns null and
    // the file is not stored.
    if (prefix != null && releaseBuild != null) {
      this.buildVersions.put(prefix, releaseBuild);
      this.fileNames.put(prefix, fileName);
    }
  }

  private static String extractPrefix(String fileName) {
    int underscoreIndex = fileName.indexOf('_');
    int dotIndex = fileName.indexOf('.');
    if (underscoreIndex != -1) {
      return fileName.substring(0, underscoreIndex); // z. B. "A"
    } else if (dotIndex != -1) {
      return fileName.substring(0, dotIndex); // z. B. "A" aus "A.fuf"
    }
    return null;
  }

  private static Integer[] parseReleaseBuild(String fileName) {
    try {
      int underscoreIndex = fileName.indexOf('_');
      int dotIndex = fileName.lastIndexOf('.');
      // Example: in F0_0006_0012.fuf the first '_' is at 2 and the last '.' at 12, giving
      // 0006_0012, which is parsed as hex to release 6 and build 18.
      if (underscoreIndex != -1 && dotIndex != -1 && underscoreIndex < dotIndex) {
        String versionPart = fileName.substring(underscoreIndex + 1, dotIndex); // z. B. "0006_0002"
        String[] parts = versionPart.split("_");
        if (parts.length == 2) {
          int release = Integer.parseInt(parts[0], 16);
          int build = Integer.parseInt(parts[1], 16);
          return new Integer[]{release, build};
        }
      }
    } catch (Exception e) {
      MathDspUtils.printTimestamped("Error parsing release/build from: " + fileName);
    }
    return null;
  }

  /**
   * Returns null when no A file with a version was registered; otherwise returns the array held in
   * the map itself.
   */
  public Integer[] getAReleaseBuild() {
    return getReleaseBuild("A");
  }

  public Integer[] getF0ReleaseBuild() {
    return getReleaseBuild("F0");
  }

  private Integer[] getReleaseBuild(final String key) {
    return this.buildVersions.get(key);
  }
  
  /**
   * Looks up the registered file name by prefix, such as A or F0, and returns null if none was
   * registered.
   */
  public String getFileName(final String prexif) {
    return this.fileNames.get(prexif);
  }

}
