/*
 * Describes one RFID inventory run as a set of public fields, plus enums that map between
 * constants and the integer codes they carry. A configuration comes either from
 * Jni.rfidConfigurationFromInventoryType, which returns the defaults for an inventory type code,
 * or from Builder, which copies a prototype's values, lets callers replace single values, and
 * copies them back into a new instance on build. The field list is written out three times, as
 * instance fields, as Builder fields and in the two copying constructors, so the three must be
 * changed together. Static methods read allowed limits, the inventory type count and type names
 * from Jni on each call.
 */
package com.nordalio.api;

import java.util.Arrays;

/**
 * RFID interface configuration values.  To allocate, use one of {@link InventoryTypes} with
 * {@link #forInventoryType}.
 */
public class UgiRfidConfiguration
{
    /**
     * Each of these six constants is created during class initialization by its own Jni call, so
     * the first use of this class makes those calls. The references are final but the instances'
     * public fields are not, so a change made through one of these constants is seen by every
     * later reader of it.
     */
    @Deprecated
    public static final UgiRfidConfiguration LOCATE_DISTANCE = forInventoryType(InventoryTypes.LOCATE_DISTANCE);
    @Deprecated
    public static final UgiRfidConfiguration INVENTORY_SHORT_RANGE = forInventoryType(InventoryTypes.INVENTORY_SHORT_RANGE);
    @Deprecated
    public static final UgiRfidConfiguration INVENTORY_DISTANCE = forInventoryType(InventoryTypes.INVENTORY_DISTANCE);
    @Deprecated
    public static final UgiRfidConfiguration LOCATE_SHORT_RANGE = forInventoryType(InventoryTypes.LOCATE_SHORT_RANGE);
    @Deprecated
    public static final UgiRfidConfiguration LOCATE_VERY_SHORT_RANGE = forInventoryType(InventoryTypes.LOCATE_VERY_SHORT_RANGE);
    @Deprecated
    public static final UgiRfidConfiguration SINGLE_FIND = forInventoryType(InventoryTypes.SINGLE_FIND);

    /**
     * Leaves every field at its Java default of zero, false or null; being package-private, code
     * outside the package gets instances through forInventoryType or Builder instead.
     */
    UgiRfidConfiguration() { }
    /**
     * Construct a configuration with its default values, for the specified {@link InventoryTypes}
     * @param inventoryType The inventory type
     * @return an instance with the default values
     */
    public static UgiRfidConfiguration forInventoryType(InventoryTypes inventoryType)
    {
        // Passes the enum's code, not its ordinal: INVENTORY_DISTANCE has ordinal 2 but sends 3,
        // and the native layer returns a configuration filled with that type's defaults.
        return Jni.rfidConfigurationFromInventoryType(inventoryType.getInternalCode());
    }
    public static UgiRfidConfiguration forInventoryType(int inventoryType)
    {
        // Hands the raw code to Jni without checking it against the enum, so codes the enum does
        // not list reach the native layer unchanged.
        return Jni.rfidConfigurationFromInventoryType(inventoryType);
    }
    /**
     * Inventory type codes run from 1 to 8 in declaration order, one higher than each constant's
     * ordinal.
     */
    public enum InventoryTypes
    {
        LOCATE_DISTANCE(1),
        INVENTORY_SHORT_RANGE(2),
        INVENTORY_DISTANCE(3),
        LOCATE_SHORT_RANGE(4),
        LOCATE_VERY_SHORT_RANGE(5),
        SINGLE_FIND(6),
        /**
         * Inventory for HF tags
         */
        HF_INVENTORY(7),
        /**
         * Single find for HF tags
         */
        HF_SINGLE_FIND(8),
        /**
         * The trailing comma after HF_SINGLE_FIND is legal, and the lone semicolon ends the
         * constant list before the members.
         */
        ;

        private final int value;
        public int getInternalCode() {return value;}
        private InventoryTypes(int value) { this.value = value;}

        // Internal codes start at 1
        public static InventoryTypes fromInt(int inId)
        {
            // Shifts the code down by one for the zero-based table: fromInt(3) reads TABLE[2],
            // which is INVENTORY_DISTANCE; fromInt(0) reads TABLE[-1] and fromInt(9) reads
            // TABLE[8], and both throw ArrayIndexOutOfBoundsException.
            return TABLE[inId-1];
        }
        /**
         * Position i must hold the constant whose code is i + 1, so a new inventory type has to be
         * placed here in code order as well as declared above. The enum constants are created
         * before this array in class initialization, so every entry is non-null.
         */
        private static final InventoryTypes[] TABLE =
        {
           LOCATE_DISTANCE, INVENTORY_SHORT_RANGE, INVENTORY_DISTANCE,
                LOCATE_SHORT_RANGE, LOCATE_VERY_SHORT_RANGE, SINGLE_FIND,
                HF_INVENTORY, HF_SINGLE_FIND,
        };

    }
    /**
     * Ramp codes start at 0 and match each constant's position, so fromInt can index its table
     * without an offset.
     */
    public enum SingleFindRampPowerModes
    {
        /**
         * Don't vary power during single find mode (default)
         */
        NoRamp(0),
        Slow(1),
        Medium(2),
        Fast(3)
        ;

        private final int mInternalCode;
        private SingleFindRampPowerModes(int inInternalCode)
        {
            mInternalCode = inInternalCode;
        }
        public static SingleFindRampPowerModes fromInt(int inId)
        {
            // Code equals index, so fromInt(2) returns Medium; a code below 0 or above 3 throws
            // ArrayIndexOutOfBoundsException.
            return TABLE[inId];
        }
        public int getInternalCode() { return mInternalCode; }
        /**
         * Entries must stay in code order; fromInt(m.getInternalCode()) returns m for each of the
         * four modes only while this holds.
         */
        private static final SingleFindRampPowerModes[] TABLE =
        {
                NoRamp, Slow, Medium, Fast
        };
    }
    /**
     * Bank codes 0 to 3 equal the constants' positions, and fromInt relies on that to index its
     * table directly.
     */
    public enum MemoryBank
    {
        Reserved(0),
        Epc(1),
        Tid(2),
        User(3);

        private final int mInternalCode;
        private MemoryBank(int inInternalCode)
        {
            mInternalCode = inInternalCode;
        }
        public static MemoryBank fromInt(int inId)
        {
            // fromInt(1) returns Epc and fromInt(3) returns User; any other value outside 0 to 3
            // throws ArrayIndexOutOfBoundsException.
            return TABLE[inId];
        }
        public int getInternalCode() { return mInternalCode; }
        /**
         * Same order as the codes, so fromInt(b.getInternalCode()) returns b for every bank.
         */
        private static final MemoryBank[] TABLE =
        {
            Reserved,Epc, Tid, User
        };
    }
    /**
     * Sound codes are not contiguous: 0, 1, 2 and 6, which is why the lookup table below has gaps.
     */
    public enum SoundTypes {
        NONE(0),
        GEIGER_COUNTER(1),
        FIRST_FIND(2),
        FIRST_FIND_AND_LAST(6),

        ;
        /**
         * Left package-private rather than private, so code in this package may read the code
         * directly as well as through getInternalCode.
         */
        final int value;

        public int getInternalCode() {return value;}
        private SoundTypes(int value) {this.value = value;}
        // Indexed by internal code; unused codes map to NONE
        public static SoundTypes fromInt (int inId) {
            // Indexes by the raw code: fromInt(6) gives FIRST_FIND_AND_LAST, fromInt(4) gives
            // NONE, and fromInt(7) or a negative code throws ArrayIndexOutOfBoundsException.
            return TABLE[inId];
        }
        /**
         * Seven entries cover codes 0 to 6, with NONE placed at positions 3, 4 and 5 so that
         * FIRST_FIND_AND_LAST lands at position 6. Because of those filler slots, fromInt returns
         * NONE for four different codes, and only code 0 round-trips back to it through
         * getInternalCode.
         */
        private static final SoundTypes[] TABLE = {
                NONE, GEIGER_COUNTER, FIRST_FIND,
                NONE,NONE,NONE,
                FIRST_FIND_AND_LAST,
        };
    }
    public static final int MAX_RFID_CONFIGURATION_MASK_LENGTH_BYTES = 12;

    /**
     * Power levels are doubles, while the allowed range comes from the native limits through
     * getMinAllowablePowerLevel and getMaxAllowablePowerLevel; assigning a field here does not
     * consult those limits.
     */
    public double initialPowerLevel;
    public double minPowerLevel;
    public double maxPowerLevel;
    /**
     * Q values are ints whose allowed range comes from getMinAllowableQValue and
     * getMaxAllowableQValue.
     */
    public int initialQValue;
    public int minQValue;         // Minimum allowed Q value
    public int maxQValue;         // Maximum Q value that can be set by software
    public int session;           // Which session is being inventories (0,1,2,3)

    /**
     * Its upper bound is reported by getMaxAllowableRoundsWithNoFindsToToggleAB; the field itself
     * accepts any int.
     */
    public int roundsWithNoFindsToToggleAB;
    public int sensitivity;
    public double powerLevelWrite;
    public int sensitivityWrite;
    public boolean setListenBeforeTalk;
    public boolean listenBeforeTalk;

    public int maxRoundsPerSecond;

    /**
     * Paired minimum and maximum byte counts for the TID, user and reserved banks; a Builder made
     * with its no-argument constructor starts all six at 0.
     */
    public int minTidBytes;
    public int maxTidBytes;
    public int minUserBytes;
    public int maxUserBytes;
    public int minReservedBytes;
    public int maxReservedBytes;

    public boolean continual; // otherwise return after a single round
    /**
     * Like every other field here, this is public and read directly, so the deprecated wants and
     * get methods below return the same value a caller can read or overwrite itself.
     */
    public boolean reportRssi;

    public boolean detailedPerReadData;        // Walk a set of read commands through the tag
    public int detailedPerReadNumReads;        // 0, 1 or 2
    /**
     * Held as MemoryBank constants, not codes; getInternalCode turns them into 0 to 3 when a
     * numeric bank is needed.
     */
    public MemoryBank detailedPerReadMemoryBank1;
    public int detailedPerReadWordOffset1;
    public MemoryBank detailedPerReadMemoryBank2;
    public int detailedPerReadWordOffset2;


    public boolean reportSubsequentFinds;
    public boolean forceTari25;
    public boolean delayAfterSelect;
    public boolean singleFindMode;            // Single find library wrapper will return after first tag found (or nothing found)
    public boolean singleFindContinueInventory;
    /**
     * Builder() starts this at NoRamp, soundType at GEIGER_COUNTER and volume at 1; configurations
     * from Jni carry whatever the native defaults are.
     */
    public SingleFindRampPowerModes singleFindRampPowerMode;
    public SoundTypes soundType;
    public double volume;
    public int historyIntervalMSec;
    public int historyDepth;

    /**
     * The array reference is taken from the builder without copying, so a configuration, its
     * builder and the array passed to withSelectMask all share one array until something replaces
     * it.
     */
    public byte[] selectMask;
    /**
     * Counted in bits, separately from the byte length of selectMask; a 3-byte mask, for example,
     * holds up to 24 bits.
     */
    public int selectMaskBitLength;
    public int selectOffset;
    public MemoryBank selectBank;

    /**
     * A Builder made with Builder() leaves these six flags false, so a built configuration carries
     * true values here only when the builder was started from a prototype or an inventory type.
     */
    public boolean hf;
    public boolean hfIso15693use16slots;
    public boolean hfInventoryISO14443A;
    public boolean hfInventoryISO15693;
    public boolean hfInventoryFelica;
    public boolean hfInventoryTopaz;

    public boolean useLocalSoundIfPossible;
    // WARNING:  If you are adding a field here, add it to the corresponding Builder as well, as well as
    // the JNI tables

    protected UgiRfidConfiguration(Builder builder) {
        // Reads each value through the builder's package-private getters; each getter returns its
        // field with no checks, so no value is validated or adjusted on the way in.
        initialPowerLevel = builder.getInitialPowerLevel();
        minPowerLevel = builder.getMinPowerLevel();
        maxPowerLevel = builder.getMaxPowerLevel();
        initialQValue = builder.getInitialQValue();
        minQValue = builder.getMinQValue();
        maxQValue = builder.getMaxQValue();
        session = builder.getSession();
        roundsWithNoFindsToToggleAB = builder.getRoundsWithNoFindsToToggleAB();
        sensitivity = builder.getSensitivity();
        powerLevelWrite = builder.getPowerLevelWrite();
        sensitivityWrite = builder.getSensitivityWrite();
        setListenBeforeTalk = builder.getSetListenBeforeTalk();
        listenBeforeTalk = builder.getListenBeforeTalk();
        maxRoundsPerSecond = builder.getMaxRoundsPerSecond();
        minTidBytes = builder.getMinTidBytes();
        maxTidBytes = builder.getMaxTidBytes();
        minUserBytes = builder.getMinUserBytes();
        maxUserBytes = builder.getMaxUserBytes();
        minReservedBytes = builder.getMinReservedBytes();
        maxReservedBytes = builder.getMaxReservedBytes();
        continual = builder.wantsContinual();
        reportRssi = builder.wantsReportRssi();
        detailedPerReadData = builder.wantsDetailedPerReadData();
        detailedPerReadNumReads = builder.getDetailedPerReadNumReads();
        detailedPerReadMemoryBank1 = builder.getDetailedPerReadMemoryBank1();
        detailedPerReadWordOffset1 = builder.getDetailedPerReadWordOffset1();
        detailedPerReadMemoryBank2 = builder.getDetailedPerReadMemoryBank2();
        detailedPerReadWordOffset2 = builder.getDetailedPerReadWordOffset2();
        reportSubsequentFinds = builder.wantsReportSubsequentFinds();
        forceTari25 = builder.wantsForceTari25();
        delayAfterSelect = builder.wantsDelayAfterSelect();
        singleFindMode = builder.wantsSingleFindMode();
        singleFindContinueInventory = builder.wantsSingleFindContinueInventory();
        singleFindRampPowerMode = builder.getSingleFindRampPowerMode();
        soundType = builder.getSoundType();
        volume = builder.getVolume();
        historyIntervalMSec = builder.getHistoryIntervalMSec();
        historyDepth = builder.getHistoryDepth();
        // Takes the builder's array itself, not a copy, so two configurations built from one
        // builder share the same mask bytes.
        selectMask = builder.getSelectMask();
        selectMaskBitLength = builder.getSelectMaskBitLength();
        selectOffset = builder.getSelectOffset();
        selectBank = builder.getSelectBank();
        // The HF fields and useLocalSoundIfPossible have no builder methods; they are kept from
        // the builder's prototype.
        hf = builder.hf;
        hfIso15693use16slots = builder.hfIso15693use16slots;
        hfInventoryISO14443A = builder.hfInventoryISO14443A;
        hfInventoryISO15693 = builder.hfInventoryISO15693;
        hfInventoryFelica = builder.hfInventoryFelica;
        hfInventoryTopaz = builder.hfInventoryTopaz;
        useLocalSoundIfPossible = builder.useLocalSoundIfPossible;
    }


    /**
     * Get default initial read power level
     * @return value
     */
    @Deprecated
    public double getInitialPowerLevel() {
        // Returns the field as stored, so any direct assignment to the public field is reflected
        // here as well.
        return initialPowerLevel;
    }

    /**
     * Get default minimum read power level
     * @return value
     */
    @Deprecated
    public double getMinPowerLevel() {
        return minPowerLevel;
    }

    /**
     * Get default maximum read power level
     * @return value
     */
    @Deprecated
    public double getMaxPowerLevel() {
        return maxPowerLevel;
    }
    /**
     * Get the minimum allowable read power level
     * @return value
     */
    public static double getMinAllowablePowerLevel() {
        // Fetches the whole limits array from Jni on every call and picks the slot at the ordinal
        // of Jni.RfidLimitsFields.MIN_POWER, so the order of that enum must match the layout of
        // the array.
        return Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MIN_POWER.ordinal()];
    }

    /**
     * Get the maximum allowable read power level
     * @return value
     */
    public static double getMaxAllowablePowerLevel() {
        // Same array as getMinAllowablePowerLevel, read at the MAX_POWER slot; nothing is cached
        // between calls.
        return Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MAX_POWER.ordinal()];
    }

    /**
     * Get the initial Q value
     * @return the Q value
     */
    @Deprecated
    public int getInitialQValue() {
        return initialQValue;
    }
    /**
     * Get the minimum Q value
     * @return the Q value
     */
    @Deprecated
    public int getMinQValue() {
        return minQValue;
    }
    /**
     * Get the maximum Q value
     * @return the Q value
     */
    @Deprecated
    public int getMaxQValue() {
        return maxQValue;
    }
    /**
     * Get the minimum allowable Q value
     * @return the Q value
     */
    public static int getMinAllowableQValue() {
        // The cast to int drops any fractional part of the stored limit, so a value of 15.9 would
        // come back as 15.
        return (int)Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MIN_Q.ordinal()];
    }
    /**
     * Get the maximum allowable Q value
     * @return the Q value
     */
    public static int getMaxAllowableQValue() {
        // Reads the MAX_Q slot of a freshly fetched limits array and truncates it to int in the
        // same way.
        return (int)Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MAX_Q.ordinal()];
    }


    @Deprecated
    public int getSession() {
        return session;
    }


    /**
     * Get the number of rounds with no finds before toggling the target flag from
     * A to B or B to A
     * @return the number of rounds
     */
    @Deprecated
    public int getRoundsWithNoFindsToToggleAB() {
        return roundsWithNoFindsToToggleAB;
    }

    /**
     * Get the maximum allowable number of rounds with no finds before toggling A/B
     * @return the max
     */
    public static int getMaxAllowableRoundsWithNoFindsToToggleAB() {
        // Limit fetched anew from Jni at the MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB slot and
        // truncated to int.
        return (int)Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB.ordinal()];
    }

    @Deprecated
    public int getSensitivity() {
        return sensitivity;
    }

    @Deprecated
    public double getPowerLevelWrite() {
        return powerLevelWrite;
    }

    @Deprecated
    public int getSensitivityWrite() {
        return sensitivityWrite;
    }

    @Deprecated
    public boolean getSetListenBeforeTalk() {
        return setListenBeforeTalk;
    }

    @Deprecated
    public boolean getListenBeforeTalk() {
        return listenBeforeTalk;
    }

    @Deprecated
    public int getMaxRoundsPerSecond() { return maxRoundsPerSecond; }

    @Deprecated
    public int getMinTidBytes() {
        return minTidBytes;
    }

    @Deprecated
    public int getMaxTidBytes() {
        return maxTidBytes;
    }

    @Deprecated
    public int getMinUserBytes() {
        return minUserBytes;
    }

    @Deprecated
    public int getMaxUserBytes() {
        return maxUserBytes;
    }

    @Deprecated
    public int getMinReservedBytes() {
        return minReservedBytes;
    }

    @Deprecated
    public int getMaxReservedBytes() {
        return maxReservedBytes;
    }

    /**
     * Make the reader keep looping reading and returning rounds of inventory until you stop.
     * @return true if continual
     */
    @Deprecated
    public boolean wantsContinual() {
        return continual;
    }
    @Deprecated
    public boolean wantsReportRssi() {
        return reportRssi;
    }

    @Deprecated
    public boolean wantsDetailedPerReadData() {
        return detailedPerReadData;
    }

    @Deprecated
    public int getDetailedPerReadNumReads() {
        return detailedPerReadNumReads;
    }

    @Deprecated
    public MemoryBank getDetailedPerReadMemoryBank1() {
        return detailedPerReadMemoryBank1;
    }

    //!< Word offset into memory
    @Deprecated
    public int getDetailedPerReadWordOffset1() {
        return detailedPerReadWordOffset1;
    }

    @Deprecated
    public MemoryBank getDetailedPerReadMemoryBank2() {
        return detailedPerReadMemoryBank2;
    }


    //!< Word offset into memory
    @Deprecated
    public int getDetailedPerReadWordOffset2() {
        return detailedPerReadWordOffset2;
    }


    @Deprecated
    public boolean wantsReportSubsequentFinds() {
        return reportSubsequentFinds;
    }
    @Deprecated
    public boolean wantsForceTari25() {
        return forceTari25;
    }
    @Deprecated
    public boolean wantsDelayAfterSelect () { return delayAfterSelect; }
    @Deprecated
    public boolean wantsSingleFindMode() { return singleFindMode; }
    @Deprecated
    public boolean wantsSingleFindContinueInventory() { return singleFindContinueInventory; }
    @Deprecated
    public SingleFindRampPowerModes getSingleFindRampPowerMode() { return singleFindRampPowerMode; }
    @Deprecated
    public SoundTypes getSoundType() { return soundType; }

    @Deprecated
    public double getVolume() {
        return volume;
    }

    @Deprecated
    public int getHistoryIntervalMSec() {
        return historyIntervalMSec;
    }

    @Deprecated
    public int getHistoryDepth() {
        return historyDepth;
    }

    @Deprecated
    public byte[] getSelectMask() { return selectMask == null ? null : Arrays.copyOf(selectMask, selectMask.length); }
    @Deprecated
    public int getSelectMaskBitLength() {
        return selectMaskBitLength;
    }
    @Deprecated
    public int getSelectOffset() {
        return selectOffset;
    }
    @Deprecated
    public MemoryBank getSelectBank() {
        return selectBank;
    }




    public static int getNumInventoryTypes()
    {
        // Asked from Jni on each call; the result is not stored here.
        return Jni.RfidConfigurationGetNumInventoryTypes();
    }
    public static String getNameForInventoryType(int inventoryTypeId)
    {
        // The code is passed through unchecked, and the returned name comes entirely from the
        // native side.
        return Jni.RfidConfigurationGetInventoryTypeName(inventoryTypeId);
    }

    @Deprecated
    public static class Builder {
        /**
         * A Builder made with Builder() keeps these initializers: zero for the numeric settings,
         * true for reportSubsequentFinds, 500 and 20 for the history settings, Epc for selectBank
         * and User for both read banks. The prototype constructor overwrites every one of them.
         */
        private double initialPowerLevel;
        private double minPowerLevel;
        private double maxPowerLevel;
        private int initialQValue;
        private int minQValue;
        private int maxQValue;
        private int session;
        private int roundsWithNoFindsToToggleAB;
        private int sensitivity;
        private double powerLevelWrite;
        private int sensitivityWrite;
        private boolean setListenBeforeTalk;
        private boolean listenBeforeTalk;
        private int maxRoundsPerSecond = 0;

        private int minTidBytes = 0;
        private int maxTidBytes = 0;
        private int minUserBytes = 0;
        private int maxUserBytes = 0;
        private int minReservedBytes = 0;
        private int maxReservedBytes = 0;

        private boolean continual;
        private boolean reportRssi;

        private boolean detailedPerReadData;        // Walk a set of read commands through the tag
        private int detailedPerReadNumReads;        // 0, 1 or 2
        private MemoryBank detailedPerReadMemoryBank1 = MemoryBank.User;
        private int detailedPerReadWordOffset1;
        private MemoryBank detailedPerReadMemoryBank2 = MemoryBank.User;
        private int detailedPerReadWordOffset2;

        private boolean reportSubsequentFinds = true;
        private boolean forceTari25 = false;
        private boolean delayAfterSelect = false;
        private boolean singleFindMode = false;
        private boolean singleFindContinueInventory = false;
        private SingleFindRampPowerModes singleFindRampPowerMode = SingleFindRampPowerModes.NoRamp;
        private SoundTypes soundType = SoundTypes.GEIGER_COUNTER;
        private double volume = 1;
        private int historyIntervalMSec = 500;
        private int historyDepth = 20;

        private byte[] selectMask;
        private int selectMaskBitLength;

        private int selectOffset;
        private MemoryBank selectBank = MemoryBank.Epc;

        private boolean hf;
        private boolean hfIso15693use16slots;
        private boolean hfInventoryISO14443A;
        private boolean hfInventoryISO15693;
        private boolean hfInventoryFelica;
        private boolean hfInventoryTopaz;

        private boolean useLocalSoundIfPossible;

        protected Builder(int inventoryType) {
            // Fetches the native defaults for the code and copies them through the prototype
            // constructor, so the fetched configuration serves only as a template and is not
            // handed out.
            this(Jni.rfidConfigurationFromInventoryType(inventoryType));
        }

        /**
         * Every builder field is copied from proto, the HF fields and useLocalSoundIfPossible too.
         */
        public Builder(UgiRfidConfiguration proto) {
            initialPowerLevel = proto.initialPowerLevel;
            minPowerLevel = proto.minPowerLevel;
            maxPowerLevel = proto.maxPowerLevel;
            initialQValue = proto.initialQValue;
            minQValue = proto.minQValue;
            maxQValue = proto.maxQValue;
            session = proto.session;
            roundsWithNoFindsToToggleAB = proto.roundsWithNoFindsToToggleAB;
            sensitivity = proto.sensitivity;
            powerLevelWrite = proto.powerLevelWrite;
            sensitivityWrite = proto.sensitivityWrite;
            setListenBeforeTalk = proto.setListenBeforeTalk;
            listenBeforeTalk = proto.listenBeforeTalk;
            maxRoundsPerSecond = proto.maxRoundsPerSecond;
            minTidBytes = proto.minTidBytes;
            maxTidBytes = proto.maxTidBytes;
            minUserBytes = proto.minUserBytes;
            maxUserBytes = proto.maxUserBytes;
            minReservedBytes = proto.minReservedBytes;
            maxReservedBytes = proto.maxReservedBytes;
            continual = proto.continual;
            reportRssi = proto.reportRssi;
            detailedPerReadData = proto.detailedPerReadData;
            detailedPerReadNumReads = proto.detailedPerReadNumReads;
            detailedPerReadMemoryBank1 = proto.detailedPerReadMemoryBank1;
            detailedPerReadWordOffset1 = proto.detailedPerReadWordOffset1;
            detailedPerReadMemoryBank2 = proto.detailedPerReadMemoryBank2;
            detailedPerReadWordOffset2 = proto.detailedPerReadWordOffset2;
            reportSubsequentFinds = proto.reportSubsequentFinds;
            forceTari25 = proto.forceTari25;
            delayAfterSelect = proto.delayAfterSelect;
            singleFindMode = proto.singleFindMode;
            singleFindContinueInventory = proto.singleFindContinueInventory;
            singleFindRampPowerMode = proto.singleFindRampPowerMode;
            soundType = proto.soundType;
            volume = proto.volume;
            historyIntervalMSec = proto.historyIntervalMSec;
            historyDepth = proto.historyDepth;
            // Reads the mask through getSelectMask rather than the field, so the builder starts
            // with its own copy and later mask changes made through the builder do not touch
            // proto.
            selectMask = proto.getSelectMask();
            selectMaskBitLength = proto.selectMaskBitLength;
            selectOffset = proto.selectOffset;
            selectBank = proto.selectBank;
            hf = proto.hf;
            hfIso15693use16slots = proto.hfIso15693use16slots;
            hfInventoryISO14443A = proto.hfInventoryISO14443A;
            hfInventoryISO15693 = proto.hfInventoryISO15693;
            hfInventoryFelica = proto.hfInventoryFelica;
            hfInventoryTopaz = proto.hfInventoryTopaz;
            useLocalSoundIfPossible = proto.useLocalSoundIfPossible;
        }

        /**
         * Relies entirely on the field initializers, so power levels, Q values and session start
         * at 0 unless a setter changes them.
         */
        public Builder() {

        }

        public UgiRfidConfiguration build() {
            // Each call makes a new configuration from the current values and leaves the builder
            // usable, so one builder can produce several configurations that differ only in the
            // values changed between calls.
            return new UgiRfidConfiguration(this);
        }

        public Builder withInitialPowerLevel(double powerLevel) {
            // Every setter stores its argument unchecked and returns this for chaining, for
            // example new Builder(proto).withSession(1).withContinual(true).build().
            this.initialPowerLevel = powerLevel;
            return this;
        }

        public Builder withMinPowerLevel(double powerLevel) {
            this.minPowerLevel = powerLevel;
            return this;
        }

        public Builder withMaxPowerLevel(double powerLevel) {
            this.maxPowerLevel = powerLevel;
            return this;
        }

        public Builder withInitialQValue(int qValue) {
            this.initialQValue = qValue;
            return this;
        }

        public Builder withMinQValue(int qValue) {
            this.minQValue = qValue;
            return this;
        }

        public Builder withMaxQValue(int qValue) {
            this.maxQValue = qValue;
            return this;
        }

        public Builder withSession(int session) {
            this.session = session;
            return this;
        }

        public Builder withRoundsWithNoFindsToToggleAB(int rounds) {
            this.roundsWithNoFindsToToggleAB = rounds;
            return this;
        }

        public Builder withSensitivity(int sensitivity) {
            this.sensitivity = sensitivity;
            return this;
        }

        public Builder withPowerLevelWrite(double powerLevelWrite) {
            this.powerLevelWrite = powerLevelWrite;
            return this;
        }

        public Builder withSensitivityWrite(int sensitivityWrite) {
            this.sensitivityWrite = sensitivityWrite;
            return this;
        }

        public Builder withSetListenBeforeTalk(boolean setListenBeforeTalk) {
            this.setListenBeforeTalk = setListenBeforeTalk;
            return this;
        }

        public Builder withListenBeforeTalk(boolean listenBeforeTalk) {
            this.listenBeforeTalk = listenBeforeTalk;
            return this;
        }

        public Builder withMaxRoundsPerSecond(int roundsPerSecond) {
            this.maxRoundsPerSecond = roundsPerSecond;
            return this;
        }

        public Builder withMinTidBytes(int minTidBytes) {
            this.minTidBytes = minTidBytes;
            return this;
        }

        public Builder withMaxTidBytes(int maxTidBytes) {
            this.maxTidBytes = maxTidBytes;
            return this;
        }

        public Builder withMinUserBytes(int minUserBytes) {
            this.minUserBytes = minUserBytes;
            return this;
        }

        public Builder withMaxUserBytes(int maxUserBytes) {
            this.maxUserBytes = maxUserBytes;
            return this;
        }

        public Builder withMinReservedBytes(int minReservedBytes) {
            this.minReservedBytes = minReservedBytes;
            return this;
        }

        public Builder withMaxReservedBytes(int maxReservedBytes) {
            this.maxReservedBytes = maxReservedBytes;
            return this;
        }

        public Builder withContinual(boolean value) {
            this.continual = value;
            return this;
        }

        public Builder withReportRssi(boolean value) {
            this.reportRssi = value;
            return this;
        }

        public Builder withDetailedPerReadData(boolean value) {
            this.detailedPerReadData = value;
            return this;
        }

        public Builder withDetailedPerReadNumReads(int num) {
            this.detailedPerReadNumReads = num;
            return this;
        }

        public Builder withDetailedPerReadMemoryBank1(MemoryBank bank) {
            this.detailedPerReadMemoryBank1 = bank;
            return this;
        }

        public Builder withDetailedPerReadWordOffset1(int offset) {
            this.detailedPerReadWordOffset1 = offset;
            return this;
        }

        public Builder withDetailedPerReadMemoryBank2(MemoryBank bank) {
            this.detailedPerReadMemoryBank2 = bank;
            return this;
        }

        public Builder withDetailedPerReadWordOffset2(int offset) {
            this.detailedPerReadWordOffset2 = offset;
            return this;
        }

        public Builder withReportSubsequentFinds(boolean value) {
            this.reportSubsequentFinds = value;
            return this;
        }

        public Builder withForceTari25(boolean value) {
            this.forceTari25 = value;
            return this;
        }

        public Builder withDelayAfterSelect(boolean value) {
            this.delayAfterSelect = value;
            return this;
        }

        public Builder withSingleFindMode(boolean value) {
            this.singleFindMode = value;
            return this;
        }

        public Builder withSingleFindContinueInventory(boolean value) {
            this.singleFindContinueInventory = value;
            return this;
        }

        public Builder withSingleFindRampPowerMode(SingleFindRampPowerModes mode) {
            this.singleFindRampPowerMode = mode;
            return this;
        }

        public Builder withSoundType(SoundTypes type) {
            this.soundType = type;
            return this;
        }

        public Builder withVolume(double volume) {
            this.volume = volume;
            return this;
        }

        public Builder withHistoryIntervalMSec(int interval) {
            this.historyIntervalMSec = interval;
            return this;
        }

        public Builder withHistoryDepth(int depth) {
            this.historyDepth = depth;
            return this;
        }

        public Builder withSelectMask(byte[] mask) {
            // Stores the caller's array itself, so bytes the caller changes after this call show
            // up in the builder and in later builds.
            this.selectMask = mask;
            return this;
        }

        public Builder withSelectMaskBitLength(int bitLength) {
            this.selectMaskBitLength = bitLength;
            return this;
        }

        public Builder withSelectOffset(int offset) {
            this.selectOffset = offset;
            return this;
        }

        public Builder withSelectBank(MemoryBank bank) {
            this.selectBank = bank;
            return this;
        }

        double getInitialPowerLevel() {
            // These package-private getters feed the configuration's constructor; each one returns
            // its field unchanged.
            return initialPowerLevel;
        }

        double getMinPowerLevel() {
            return minPowerLevel;
        }

        double getMaxPowerLevel() {
            return maxPowerLevel;
        }

        int getInitialQValue() {
            return initialQValue;
        }

        int getMinQValue() {
            return minQValue;
        }

        int getMaxQValue() {
            return maxQValue;
        }

        int getSession() {
            return session;
        }

        int getRoundsWithNoFindsToToggleAB() {
            return roundsWithNoFindsToToggleAB;
        }

        int getSensitivity() {
            return sensitivity;
        }

        double getPowerLevelWrite() {
            return powerLevelWrite;
        }

        int getSensitivityWrite() {
            return sensitivityWrite;
        }

        boolean getSetListenBeforeTalk() {
            return setListenBeforeTalk;
        }

        boolean getListenBeforeTalk() {
            return listenBeforeTalk;
        }

        int getMaxRoundsPerSecond() {
            return maxRoundsPerSecond;
        }

        int getMinTidBytes() {
            return minTidBytes;
        }

        int getMaxTidBytes() {
            return maxTidBytes;
        }

        int getMinUserBytes() {
            return minUserBytes;
        }

        int getMaxUserBytes() {
            return maxUserBytes;
        }

        int getMinReservedBytes() {
            return minReservedBytes;
        }

        int getMaxReservedBytes() {
            return maxReservedBytes;
        }

        boolean wantsContinual() {
            return continual;
        }

        boolean wantsReportRssi() {
            return reportRssi;
        }

        boolean wantsDetailedPerReadData() {
            return detailedPerReadData;
        }

        int getDetailedPerReadNumReads() {
            return detailedPerReadNumReads;
        }

        MemoryBank getDetailedPerReadMemoryBank1() {
            return detailedPerReadMemoryBank1;
        }

        int getDetailedPerReadWordOffset1() {
            return detailedPerReadWordOffset1;
        }

        MemoryBank getDetailedPerReadMemoryBank2() {
            return detailedPerReadMemoryBank2;
        }

        int getDetailedPerReadWordOffset2() {
            return detailedPerReadWordOffset2;
        }

        boolean wantsReportSubsequentFinds() {
            return reportSubsequentFinds;
        }

        boolean wantsForceTari25() {
            return forceTari25;
        }

        boolean wantsDelayAfterSelect() {
            return delayAfterSelect;
        }

        boolean wantsSingleFindMode() {
            return singleFindMode;
        }

        boolean wantsSingleFindContinueInventory() {
            return singleFindContinueInventory;
        }

        SingleFindRampPowerModes getSingleFindRampPowerMode() {
            return singleFindRampPowerMode;
        }

        SoundTypes getSoundType() {
            return soundType;
        }

        double getVolume() {
            return volume;
        }

        int getHistoryIntervalMSec() {
            return historyIntervalMSec;
        }

        int getHistoryDepth() {
            return historyDepth;
        }

        byte[] getSelectMask() {
            // Returns the stored array without copying, which is why a built configuration shares
            // its mask with this builder.
            return selectMask;
        }

        int getSelectMaskBitLength() {
            return selectMaskBitLength;
        }

        int getSelectOffset() {
            return selectOffset;
        }

        MemoryBank getSelectBank() {
            return selectBank;
        }
    }


};
