/*
 * Loads the HDF5 Java native library through NativeLoader at most once; an IOException is only
 * logged, leaving the flag false so a later call retries.
 */
package hdf.hdf5lib;

import BrabeTia.NativeLoader;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;

public class HDF5LibraryLoader {

	private static boolean isLoaded = false;
	
	 public static synchronized void loadLibrary() {
        if (!isLoaded) {
            try {
                NativeLoader.loadNativeLibrary(NativeLoader.NativeLibrary.HDF5_JAVA);
                // Set only after success; synchronization keeps concurrent callers from loading
                // twice.
                isLoaded = true;
            } catch (IOException e) {
                MathDspUtils.printTimestamped("Could not load 'hdf5_java' library");
            }
        }
    }
}
