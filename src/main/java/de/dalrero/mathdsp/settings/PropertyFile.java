package de.dalrero.mathdsp.settings;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

public class PropertyFile extends Properties {

    private String filePath;

    public PropertyFile(String fileName) {

        // The path is a plain string concatenation, so the data directory value must already end
        // with a separator or the file name is glued onto the last directory name.
        this.filePath = MathDspUtils.dalreroDataDir + fileName;

    }

    // Methods to store and load settings

    /**
     * The saveFile method saves the properties that are held within the
     * Properties class to an appropriate, local, storage file.
     */
    public final void saveFile() {

        // An existing file is overwritten. An IOException is only logged, so callers cannot tell
        // whether the save succeeded.
        try (FileOutputStream out = new FileOutputStream(new File(this.filePath))) {

            // A null comment writes no comment line, only the timestamp header that
            // Properties.store always adds.
            this.store(out, null);

        } catch (IOException e) {

            MathDspUtils.printTimestamped(
                    "IOExceptionin saveProps method ");
        }

    }

    /**
     * The loadFile method loads the properties from an appropriate, local,
     * storage file into the Properties object, if that file exists.
     */
    public final void loadFile() {

        FileInputStream in = null;

        File propFile = new File(this.filePath);

        // A missing file leaves the current properties untouched and logs nothing, so a first run
        // starts empty.
        if (propFile.exists()) {

            try {

                in = new FileInputStream(propFile);

                // Loaded entries are merged into existing ones; keys in the file replace the same
                // keys in memory, and other keys stay.
                this.load(in);

            } catch (IOException e) {

                MathDspUtils.printTimestamped("IOException in loadProps method.");

            } finally {

                if (in != null) {

                    try {

                        in.close();
                    } catch (IOException e) {

                        MathDspUtils.printTimestamped(
                                "IOException for close stream in loadProps method.");
                    }
                }

            }

        }

    }


    // Methods to find and return lists of specific property key fragments

    /**
     * The findKeys method uses a particular key fragment, given as a
     * method argument, to search through the existing and loaded properties
     * keys for this fragment.  If this fragment is found as the start of a
     * properties key, then a sorted list of these keys is returned to the
     * calling method.
     *
     * @param searchValue The String-based key search fragment
     * @return An ArrayList of String-based keys that match the search value
     */
    public final ArrayList<String> findKeys(String searchValue) {

        Set keys = this.keySet();

        ArrayList<String> keyList = new ArrayList<>();

        for (Object o : keys) {

            // The cast assumes every key is a String; a non-String key added through the Hashtable
            // API throws ClassCastException here.
            String s = (String) o;
            if (s.startsWith(searchValue)) {
                keyList.add(s);
            }
        }

        // Sorting makes the order independent of hash order, so key lists and the value lists
        // built from them line up the same way each time.
        Collections.sort(keyList);

        return keyList;

    }

    /**
     * The getValues method takes a list of String keys, looks up each of
     * these keys in the properties, and returns a list of the property
     * values in the same order as the keys.
     *
     * @param keyList An ArrayList of String property keys
     * @return An ArrayList of String property values
     */
    public final ArrayList<String> getValues(ArrayList<String> keyList) {

        ArrayList<String> valueList = new ArrayList<>();

        for (int i = 0; i < keyList.size(); i++) {

            String key = keyList.get(i);

            // A key absent from the properties adds null, so the value list always keeps the same
            // size and order as the key list.
            valueList.add(this.getProperty(key));
        }

        return valueList;

    }

}
