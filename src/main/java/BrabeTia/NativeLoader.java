/*
 * Loads a native library for the running platform, either by base name from the system library
 * path on 32-bit Windows or by copying a classpath resource into a temporary directory and loading
 * it by absolute path.
 */
package BrabeTia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class NativeLoader {
	
	
	/**
	 * Each constant pairs a base name with an optional version that is placed into the file name.
	 */
	public static enum NativeLibrary{
		COM("com", null), COM_USB3("comUsb3", null), HDF5("hdf5", "310"), HDF5_JAVA("hdf5_java", null);
		
		final String libName;
		final String version;
		
		/**
		 * @param libName name without prefix (like 'lib') or suffix (like 'dll')
		 * @param version version part of the file name, or null if there is none
		 */
		private NativeLibrary(String libName, String version){
			this.libName = libName;
			this.version = version;
		}
	}

	private static String osName = System.getProperty("os.name")
			.toLowerCase();
	private static String archModel = System.getProperty("sun.arch.data.model");

	public static void loadNativeLibrary(NativeLibrary type) throws IOException {

		boolean isMac = osName.contains("mac")
				|| osName.contains("darwin");
		boolean isWin = osName.contains("win");
		boolean isLinux = osName.contains("linux");
		boolean isX64 = archModel.endsWith("64");
		
		String libPath = null;
		String libFileName = null;

		if (isWin) {
			if (isX64) {
				libPath = "natives/windows/x64/";
			} else {
				libPath = "natives/windows/x86/";
			}

			// Windows ignores the version, e.g. COM gives com.dll.
			libFileName = "%s.dll".formatted(type.libName);
		} else if (isMac) {
			// macOS always uses the aarch64 folder; HDF5 here becomes libhdf5.310.dylib.
			libPath = "natives/macos/aarch64/";
			
			if(type.version == null){
				libFileName = "lib%s.dylib".formatted(type.libName);
			}
			else {
				libFileName = "lib%s.%s.dylib".formatted(type.libName, type.version);
			}
		} else if (isLinux) {
			libPath = "natives/linux/x64/";
			
			if(type.version == null){
				libFileName = "lib%s.so".formatted(type.libName);
			}
			else {
				// On Linux the version follows the suffix, so HDF5 becomes libhdf5.so.310.
				libFileName = "lib%s.so.%s".formatted(type.libName, type.version);
			}
		}
		
		if (isWin && !isX64) {
			// 32-bit Windows loads by base name from java.library.path instead of from a classpath
			// resource.
			System.loadLibrary(type.libName);
		} else {
			InputStream library = NativeLoader.class.getResourceAsStream("/" + libPath + libFileName);
			if (library == null) {
				throw new IOException("Native library " + libPath + libFileName + " not found");
			}
			File tempDir = Files.createTempDirectory("nativeLibs")
					.toFile();
			// deleteOnExit removes entries in reverse registration order, so the file registered
			// after this directory is deleted first and the directory can then be removed.
			tempDir.deleteOnExit();

			File libFile = new File(tempDir, libFileName);

			libFile.deleteOnExit();

			// Copy the resource from the JAR to the temporary directory
			Files.copy(library, libFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);

			// Now load native library
			System.load(libFile.getAbsolutePath());
		}
		
	}
}
