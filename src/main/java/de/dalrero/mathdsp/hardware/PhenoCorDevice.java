/*
 * Extends MeaDevice with a fixed channel-name table: after the base constructor runs, a name array
 * is installed and each name is tied to its 1-based position in that array across several lookup
 * maps. Both constructors and copy follow the same order: base constructor, then
 * buildStackBuffers, then initLookupTables. Every instance therefore ends up with identical
 * tables. Channel number n always stands for the n-th name, and the sensor and hybrid-amp
 * numbering are the same.
 */
package de.dalrero.mathdsp.hardware;

import java.util.HashMap;

public final class PhenoCorDevice extends MeaDevice {

    
    public PhenoCorDevice(int tag, DeviceHardwareInfo deviceID) {
        // The tag goes straight to the base class. Tables are built only after super returns,
        // because the maps being filled must already exist.
        super(tag, deviceID);
        buildStackBuffers();
    }

    public PhenoCorDevice(int tag, DeviceFirmwareInfo deviceID) {
        // Unlike the other constructor, the first base argument here is the project id read from
        // DeviceType (51), not the tag parameter.
        super(DeviceType.EPIX_PHENOCOR.getProjectId(), deviceID);
        buildStackBuffers();
    }
    
    private void buildStackBuffers() {
        // Array order defines the channel numbering: index 0 "V05" becomes channel 1, index 1
        // "S05" channel 2, and so on. Reordering entries renumbers channels in every map.
        channelNames =
            new String[]{
                "V05", "S05", "P08", "S10", "U08", "V06", "Q06", "P07",
                "P01", "V11", "S06", "Q07", "W11", "T10", "W12", "V12",
                "V08", "U12", "P02", "W10", "I04", "R01", "V10", "X08",
                "W06", "U10", "W08", "T03", "R04", "P05", "P04", "O07",
                "S03", "R07", "Q02", "M03", "U06", "U03", "S01", "Q01",
                "P09", "P11", "U05", "O05", "Q04", "S12", "N12", "Q11",
                "V04", "O12", "P10", "T12", "Q09", "R11", "Q12", "Q10",
                "Q05", "R12", "T11", "P12", "S04", "X12", "U11", "S11",
                "E04", "R02", "S07", "J12", "I10", "C09", "C07", "D04",
                "I12", "G11", "B09", "B07", "D05", "H12", "F11", "A09",
                "A07", "D06", "G12", "E11", "G09", "F08", "R08", "X11",
                "T04", "R03", "O01", "N10", "K10", "J01", "G04", "T02",
                "J06", "T06", "M04", "N01", "M08", "X07", "Q08", "R06",
                "L08", "U07", "T08", "S08", "F03", "W09", "W07", "V07",
                "Q03", "T09", "T07", "X09", "S02", "X10", "V09", "U09",
                "R09", "N02", "R10", "N11", "O06", "O04", "O11", "U04",
                "B06", "A08", "G08", "C10", "F12", "E12", "I11", "H11",
                "B10", "J11", "A10", "F09", "A06", "E05", "K11", "G10",
                "E09", "E07", "E06", "K12", "H10", "D09", "D07", "D03",
                "N09", "M06", "L01", "K09", "J07", "I05", "G03", "E03",
                "J05", "N04", "M01", "N05", "K03", "F05", "K06", "I08",
                "N06", "H06", "N03", "K07", "F01", "I07", "F04", "L09",
                "F02", "I01", "H05", "M02", "K04", "G01", "L10", "J10",
                "H03", "L11", "H07", "F06", "L06", "O03", "I02", "J09",
                "A12", "D11", "H09", "E08", "C05", "B12", "C11", "F10",
                "D08", "C06", "C12", "B11", "E10", "C08", "F07", "D12",
                "A11", "D10", "B08", "E02", "G02", "I03", "J08", "L12",
                "M05", "N08", "O02", "P06", "R05", "T05", "X06", "S09",
                "F24", "H23", "K22", "L23", "L14", "N18", "G18", "J21",
                "I23", "K23", "L02", "P03", "I06", "H08", "L04", "M10",
                "M11", "J03", "O10", "H01", "K02", "G07", "L05", "J04",
                "H02", "H04", "L07", "M09", "I09", "M07", "K05", "N07",
                "M21", "M17", "L24", "J19", "N24", "O22", "H22", "N20",
                "M18", "R19", "G06", "C04", "K01", "L03", "O09", "G05",
                "J02", "K08", "M12", "O08", "A16", "H13", "F14", "D20",
                "B18", "B16", "H20", "Q17", "N21", "I16", "F22", "K20",
                "I22", "G23", "R18", "E23", "G24", "B17", "J16", "D15",
                "L16", "A14", "D13", "F18", "C17", "E15", "B14", "C13",
                "C19", "D17", "C14", "B13", "C20", "E17", "H16", "D14",
                "A13", "C21", "F17", "G16", "E14", "G13", "D19", "A18",
                "W14", "I18", "L15", "F20", "P23", "T15", "W13", "U13",
                "V14", "V17", "R24", "V13", "M23", "P24", "K18", "I21",
                "F21", "M24", "N22", "F15", "K21", "F23", "L18", "H21",
                "H24", "M16", "J20", "N19", "L17", "K19", "I17", "L22",
                "E18", "E19", "G15", "E16", "E20", "K14", "F16", "A19",
                "J24", "E22", "A15", "I20", "B15", "J14", "I14", "H14",
                "F13", "E13", "G17", "C15", "B19", "A17", "X19", "S16",
                "R20", "T20", "O23", "P19", "M20", "N17", "J17", "L13",
                "V18", "V16", "W16", "X16", "R15", "T16", "U16", "O14",
                "X15", "N14", "N13", "Q15", "O13", "P15", "P13", "R14",
                "R13", "U14", "P14", "S14", "X13", "T13", "Q13", "T14",
                "S13", "V20", "S15", "P17", "U17", "P18", "Q19", "S20",
                "O21", "N23", "M22", "U21", "S24", "Q23", "O20", "U20",
                "S23", "Q22", "O19", "R16", "U19", "S22", "Q21", "P16",
                "Q16", "V21", "S21", "Q20", "H19", "H18", "I24", "J15",
                "T17", "T19", "F19", "W18", "X18", "S17", "T18", "U18",
                "V15", "Q18", "S19", "V19", "O18", "P21", "N16", "W19",
                "M19", "R22", "O24", "P20", "G21", "K15", "K16", "N15",
                "P22", "O17", "T23", "R23", "I19", "G20", "L20", "K17",
                "J22", "H17", "M14", "L21", "M15", "O15", "U22", "Q24",
                "H15", "K13", "D18", "D16", "Q14", "W15", "R17", "X17",
                "W17", "R21", "U15", "T22", "X14", "T21", "J18", "L19",
                "E21", "G22", "M13", "S18", "O16", "J23", "G19", "K24",
                "J13", "D22", "C16", "I15", "D21", "C18", "G14", "I13"
            };
        
        // Must run after channelNames is assigned, because the loop reads the names through
        // getChannelNames().
        initLookupTables();
    }

    
    private void initLookupTables() {
        // Only this map is created fresh; the other four are filled in place, so they must be
        // non-null before this runs or the first put throws NullPointerException. Entries they
        // already hold under the same keys are overwritten.
        channelNameChNumberMap = new HashMap<>();

        for(int i = 0; i < getChannelNames().length; ++i) {
            // For "S05" at i = 1, each map ties the name to channel 2. A repeated name would keep
            // only its higher number in the name-keyed maps, while both numbers would still map
            // back to it.
            channelNameChNumberMap.put(getChannelNames()[i], i+1);
            chNumberHybridAmpNameMap.put(i+1, getChannelNames()[i]);
            // Sensor and hybrid-amp numbering are identical, so each number n maps to itself.
            chNumberSensorChNumberHybridAmp.put(i+1, i+1);
            channelNameChNumberSensorMap.put(getChannelNames()[i], i+1);
            chNumberSensorChannelNameMap.put(i+1, getChannelNames()[i]);
        }
        // chNumberHybridAmpMap shares the same map instance as chNumberSensorChNumberHybridAmp, not a copy. A
        // change through either field is visible through the other.
        chNumberHybridAmpMap = chNumberSensorChNumberHybridAmp;
    }


    /**
     * Returns a fixed string that does not depend on the tag or the channel table.
     */
    @Override
    public final String toString() {
        return "PhenoCor";
    }

    @Override
    public final Device copy() { return new PhenoCorDevice(tag, firmwareInfo); }
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
