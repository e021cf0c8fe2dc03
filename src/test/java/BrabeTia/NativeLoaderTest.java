package BrabeTia;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Without the vendor's native USB libraries the loader reports an IOException, which the USB
 * transceivers catch, so the Ethernet and serial links still work.
 */
class NativeLoaderTest {

	@Test
	void missingNativeLibraryIsAnIoError() {
		// Passes only where the native library is absent, since otherwise no exception is thrown.
		assertThrows(IOException.class, () -> NativeLoader.loadNativeLibrary(NativeLoader.NativeLibrary.COM));
	}
}
