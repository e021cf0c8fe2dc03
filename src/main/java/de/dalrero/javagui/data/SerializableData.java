package de.dalrero.javagui.data;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializes the whole setup object graph; every field reachable from this object must itself be
 * serializable or the write fails.
 */
public final class SerializableData extends BaseSetup implements Serializable {

	//methods
	@Override
	public final void saveToFile(File file) {
		
		//no file selected
		if (file == null) {return;} //exit method
		
		// The stream is closed when the try block exits, releasing the file handle.
		try (ObjectOutputStream objectOutStream = new ObjectOutputStream(new FileOutputStream(file))) { //object output stream
			
			objectOutStream.writeObject(this); //write object to stream
			
		} 
		catch(IOException e) {e.printStackTrace();}
		
	}
}
