/*
 * Enumerates the known device types, each tied to a numeric project id. getProjectId gives a
 * constant's id, and fromProjectId turns an id back into a constant by scanning all constants in
 * declaration order.
 */
package de.dalrero.mathdsp.hardware;

/**
 * Represents all known device types.
 */
public enum DeviceType {
    NONE(0, "None"),
    ISX3V1(1, "ISX-3"),
    ECX8_ELECTROCHEM(8, "ECX 8"),
    TEST(10, "Test"),
    ISX3V2(11, "ISX-3v2"),
    NANION_CARDIO_EXCITE_96_STACK_2019(12, "Acme Cardio Excite 96 Stack 2019"),
    ISX3V2_MINI(13, "ISX-3mini"),
    MIOPAS_SPEKTROMETER_SYSTEM(14, "FabrikamSpektrometerSystem"),
    MUX_MODULES(15, "MuxModules (Mux32x2,Mux16x4,SlideChipAdapter, etc.)"),
    MEA_RACK(16, "MeaRack"),
    ISX5V2(17, "ISX-5v2"),
    ULTRA_SIG(18, "UltraSig"),
    MUX_1408(21, "MUX 1408"),
    ECX2_32(24, "ECX2 32"),
    EITSYSTEM(25, "EITsystem"),
    EPCOS(28, "Contoso"),
    MOTS_ORGANO_TEER_OLD(29, "MOTS OrganoTEER (old)"),
    TVISFE_1705(30, "TVISfe1705"),
    PGSTAT(31, "PGstat"),
    AC_COUPLING_INTERFACE(32, "AC coupling interface"),
    MCOM(33, "MCOM"),
    MINCE_2019(34, "MinCe2019"),
    PCM_1909(36, "PCM 1909"),
    MOTS_ORGANO_TEER(37, "MOTS OrganoTEER"),
    MOTS_CONNECTION_HUB(38, "MOTS Connection Hub"),
    MOTS_EB_4003(39, "MOTS EB 4003"),
    DAQ_BASED_MODULAR_SYSTEMS(40, "DaQ based Modular Systems"),
    F7_BASED_SYSTEMS(41, "F7 based systems"),
    DEVICE_ACCESSORIES(48, "Device Accessories"),
    NACS(49, "NACS"),
    EPIX_PHENOCOR(51, "EpiX / Phenocor"),
    S_PGSTAT(54, "sPGstat"),
    AS_PGSTAT_2103(55, "AsPGStat2103"),
    MOTS_EB_6405(56, "MOTS EB 6405"),
    CONDUCTIVITY_BOX(59, "Conductivity Box"),
    MEDICAL_RESEARCH_ISX3V2(61, "Medical Research ISX-3"),
    ICIS_CONTROL(62, "ICIS Control"),
    ICIS_ADAPTER(63, "ICIS Adapter"),
    MUX_ANY_2_ANY(64, "MUX32, MUX64"),
    BESTFEP_MESSKAMMER(65, "BestFeP Messkammer"),
    CSX_64(67, "CSX-64"),
    MOTS_EB_ALI(68, "MOTS EB ALI"),
    HYDROSCAN_ONE(69, "Hydroscan One"),
    MEARACK(70, "MEArack"),
    LCR1(71, "LCR-1"),
    COMPONENT_TEST_FIXTURE_30_MHZ(72, "Component Test Fixture 30 MHz"),
    COMPONENT_TEST_FIXTURE_10_MHZ(73, "Component Test Fixture 10 MHz"),
    SMD_TEST_FIXTURE(74, "SMD Test fixture"),
    KELVIN_CLIPS_FIXTURE(75, "Kelvin Clips Fixture"),
    DIELECTRIC_TEST_FIXTURE(76, "Dielectric Test Fixture"),
    LIQUID_TEST_FIXTURE(77, "Liquid Test Fixture"),
    MOTS_EB_UNIFLOW(78, "MOTS EB UNIFLOW"),
    ECISADAPTER(79, "ECISadapter"),
    SC_98_TO_SC_50_ADAPTER(80, "SC98toSC50adapter"),
    SDS_ACQUISITION_WOM(81, "0051 - SDS acquisition (WOM)"),
    LUNG_EIT_CABLE(82, "Lung-EIT Cable"),
    EIT_SC98_TANK(83, "EiT-SC98 Tank"),
    PROBENHALTER_EIT_16(84, "Probenhalter EIT16"),
    BNC_TEST_FIXTURE(85, "BNC Test Fixture");
    
    /**
     * Project ids are unique across the constants and leave gaps (for example 2 to 7, 9, 19 and
     * 20), so they cannot serve as array indexes or be derived from ordinal().
     */
    private int projectId;

    private DeviceType(int projectId, String canonicalName) {
        this.projectId = projectId;
    }

    public final int getProjectId() {
        return projectId;
    }
    
    /**
     * Linear search over values(), which builds a new array on each call. With unique ids at most
     * one constant matches; if a duplicate id were added, the one declared first would be
     * returned.
     */
    public static DeviceType fromProjectId(int projectIdInt) {
        for (DeviceType type : values()) {
            if (type.projectId == projectIdInt) {
                return type;
            }
        }
        // Any id without a constant, such as 2 or a negative value, ends here with an
        // IllegalArgumentException rather than a null or a NONE fallback; NONE is only returned
        // for id 0.
        throw new IllegalArgumentException(
                "Unknown project id: " + projectIdInt);
    }
}
