/*
 * Groups up to eight prefix searches over one properties file, each slot holding a sorted key list
 * and the values looked up for those keys. The order of calls is fixed: loadFile from the parent
 * fills the properties, a setXxxKeys call picks the keys for a prefix, the matching
 * resolveXxxValues looks them up, and getXxxValues returns them. Resolving a slot before its keys
 * are set hands getValues a null list, which throws NullPointerException at size(). Slots share no
 * state except the underlying properties.
 */
package de.dalrero.mathdsp.settings;

import java.util.ArrayList;

public final class PropertyIndex extends PropertyFile {

    // Key lists and their resolved value lists
    private ArrayList<String> firstKeys;
    private ArrayList<String> firstValues;
    private ArrayList<String> secondKeys;
    private ArrayList<String> secondValues;
    private ArrayList<String> thirdKeys;
    private ArrayList<String> thirdValues;
    private ArrayList<String> fourthKeys;
    private ArrayList<String> fourthValues;
    private ArrayList<String> fifthKeys;
    private ArrayList<String> fifthValues;
    private ArrayList<String> sixthKeys; 
    private ArrayList<String> sixthValues; 
    private ArrayList<String> seventhKeys; 
    private ArrayList<String> seventhValues;
    private ArrayList<String> eighthKeys; 
    private ArrayList<String> eighthValues;


    public PropertyIndex(String fileName) {

        // The suffix is added before the parent prepends the data directory, so "index" is stored
        // as dalreroDataDir + "index.prop".
        super(fileName + ".prop");

    }


    // Resolve the keys

    public final void setFirstKeys(String searchValue) {

        // findKeys matches by startsWith and sorts, so an empty prefix takes every key and no
        // match gives an empty list. The list is a snapshot, so keys loaded later appear only
        // after this is called again.
        this.firstKeys = new ArrayList<>(this.findKeys(searchValue));
    }

    public final void setSecondKeys(String searchValue) {

        this.secondKeys = new ArrayList<>(this.findKeys(searchValue));
    }

    public final void setThirdKeys(String searchValue) {

        this.thirdKeys = new ArrayList<>(this.findKeys(searchValue));
    }

    /**
     * Same as the other setters, written on one line.
     */
    public final void setFourthKeys(String searchValue) { this.fourthKeys = new ArrayList<>(this.findKeys(searchValue)); }

    public final void setFifthKeys(String searchValue) {

        this.fifthKeys = new ArrayList<>(this.findKeys(searchValue));
    }

    public final void setSixthKeys(String searchValue) {

        this.sixthKeys = new ArrayList<>(this.findKeys(searchValue));
    }

    public final void setSeventhKeys(String searchValue) {

        this.seventhKeys = new ArrayList<>(this.findKeys(searchValue));
    }

    public final void setEighthKeys(String searchValue) {

        this.eighthKeys = new ArrayList<>(this.findKeys(searchValue));
    }


    // Resolve valueList methods for each key list

    public final void resolveFirstValues() {

        // getValues keeps key order, so entry i here belongs to firstKeys entry i, and a key
        // removed since setFirstKeys yields null.
        this.firstValues = new ArrayList<>(this.getValues(this.firstKeys));

    }

    public final void resolveSecondValues() {

        this.secondValues = new ArrayList<>(this.getValues(this.secondKeys));

    }

    public final void resolveThirdValues() {

        this.thirdValues = new ArrayList<>(this.getValues(this.thirdKeys));

    }

    public final void resolveFourthValues() {

        this.fourthValues = new ArrayList<>(this.getValues(this.fourthKeys));

    }

    public final void resolveFifthValues() {

        this.fifthValues = new ArrayList<>(this.getValues(this.fifthKeys));
    }

    public final void resolveSixthValues() {

        this.sixthValues = new ArrayList<>(this.getValues(this.sixthKeys));
    }

    public final void resolveSeventhValues() {

        this.seventhValues = new ArrayList<>(this.getValues(this.seventhKeys));
    }

    public final void resolveEighthValues() {

        // Each resolve replaces the earlier list, so an old getter result no longer reflects the
        // slot.
        this.eighthValues = new ArrayList<>(this.getValues(this.eighthKeys));
    }

    // Return the resolved value lists

    public final ArrayList<String> getFirstValues() {

        // Returns the stored list itself, so a caller's changes alter this slot; null until
        // resolveFirstValues has run.
        return this.firstValues;
    }

    public final ArrayList<String> getThirdValues() {

        return this.thirdValues;
    }

    public final ArrayList<String> getFifthValues() {

        return this.fifthValues;
    }

    public final ArrayList<String> getSeventhValues() {

        return this.seventhValues;
    }

    public final ArrayList<String> getSecondValues() {

        return this.secondValues;
    }

    public final ArrayList<String> getFourthValues() {

        return this.fourthValues;
    }

    public final ArrayList<String> getSixthValues() {

        return this.sixthValues;
    }

    public final ArrayList<String> getEighthValues() {

        return this.eighthValues;
    }
	
}
