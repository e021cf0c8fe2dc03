/*
 * Stand-in for the HDF object API (package hdf.object), which no registry serves: only the members
 * that de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader calls. The reading is handed on to
 * io.jhdf (pure Java HDF5).
 */
package hdf.object;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Paths;

import io.jhdf.HdfFile;

/**
 * An HDF5 file, opened for reading.
 */
public class FileFormat {

	public static final int READ = 0;
	public static final String FILE_TYPE_HDF5 = "HDF5";

	private static final byte[] SIGNATURE = {(byte) 0x89, 'H', 'D', 'F', '\r', '\n', 0x1a, '\n'};

	private final String path;
	private HdfFile file;

	private FileFormat(String path) {
		this.path = path;
	}

	/**
	 * @return the format for the file type (only HDF5), or null
	 */
	public static FileFormat getFileFormat(String fileType) {
		return FILE_TYPE_HDF5.equals(fileType) ? new FileFormat(null) : null;
	}

	/**
	 * @return true if the file starts with the HDF5 signature (at 0, 512, 1024, 2048 ...)
	 */
	public boolean isThisType(String filename) {
		try (RandomAccessFile raf = new RandomAccessFile(filename, "r")) {
			byte[] head = new byte[SIGNATURE.length];
			for (long offset = 0; offset + head.length <= raf.length(); offset = offset == 0 ? 512 : offset * 2) {
				raf.seek(offset);
				raf.readFully(head);
				if (java.util.Arrays.equals(head, SIGNATURE)) return true;
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	public FileFormat createInstance(String filename, int access) {
		return new FileFormat(filename);
	}

	/**
	 * Opens the file.
	 * @return 0
	 */
	public long open() throws Exception {
		file = new HdfFile(Paths.get(path));
		// Always 0 in this stub, unlike the HDF object API, which returns the native file
		// identifier.
		return 0;
	}

	/**
	 * @return the root group, named like the file
	 */
	public HObject getRootObject() {
		return file == null ? null : new Group(file, Paths.get(path).getFileName().toString());
	}
}
