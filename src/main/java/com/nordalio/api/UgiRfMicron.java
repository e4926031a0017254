package com.nordalio.api;

/**
 * Support for MAGNUS™ sensor tags.
 */
public class UgiRfMicron {
    /**
     * Compute and return configuration that is appropriate for reading the sensor value in
     *   MAGNUS™ sensor tags.
     *
     * Optionally filters the tags in the inventory by their on-chip RSSI.
     *
     * @param config        UgiRfidConfiguration; must not be null
     * @param model         MagnusModels; must not be null
     * @param rssiLimitType RssiLimitTypes
     * @param rssiLimit     int
     * @return UgiRfidConfiguration
     */
    public static UgiRfidConfiguration configToReadMagnusSensorValue(UgiRfidConfiguration config,
                                                                     MagnusModels model,
                                                                     RssiLimitTypes rssiLimitType,
                                                                     int rssiLimit) {
        // Every configuration built here forces Tari 25.
        config.forceTari25 = true;

        config.detailedPerReadData = true;

        // read the sensor code
        config.detailedPerReadNumReads = 1;
        // There is no default branch, so a model not listed here leaves memory bank 1 and word
        // offset 1 as they already were in the config.
        switch (model) {
            case Model401:
                config.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.User;
                config.detailedPerReadWordOffset1 = 11;
                break;
            case Model402:
                config.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
                config.detailedPerReadWordOffset1 = 11;
                break;
            case Model403:
                config.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
                config.detailedPerReadWordOffset1 = 12;
                break;
        }

        // With None, the select fields are left untouched and only the sensor code is read (one
        // read).
        if (rssiLimitType != RssiLimitTypes.None) {
            // Use a Select mask to filter the read population based on the on-chip RSSI.
            // Bit 5 of the mask byte is the comparison mode (0=LessThanOrEqual, 1=GreaterThanOrEqual),
            //   the lower bits are the limit.

            // compute the values we will need
            int rssiMode = (rssiLimitType == RssiLimitTypes.LessThanOrEqual ? 0 : 1);
            // rssiLimit must fit in bits 0-4 (0..31), or it spills into the mode bit. Example:
            // GreaterThanOrEqual with limit 13 gives (1 << 5) | 13 = 45 (0x2D).
            int selectRssiLimit = (rssiMode << 5) | rssiLimit;
            // Model403 keeps its on-chip RSSI at a different user-memory select offset than the
            // other two models.
            int rssiAddress = (model == MagnusModels.Model403 ? 0xD0 : 0xA0);
            config.selectMask = new byte[]{(byte) selectRssiLimit};
            config.selectMaskBitLength = 8;
            config.selectOffset = rssiAddress;
            config.selectBank = UgiRfidConfiguration.MemoryBank.User;

            // also read the on-chip RSSI since there is a filter being applied
            config.detailedPerReadNumReads = 2;
            // Model402 and Model403 share the same Reserved-bank word for on-chip RSSI; only
            // Model401 reads it from User memory.
            if (model == MagnusModels.Model401) {
                config.detailedPerReadMemoryBank2 = UgiRfidConfiguration.MemoryBank.User;
                config.detailedPerReadWordOffset2 = 9;
            } else {
                config.detailedPerReadMemoryBank2 = UgiRfidConfiguration.MemoryBank.Reserved;
                config.detailedPerReadWordOffset2 = 13;
            }
        }

        // The same config object is modified in place and returned, not a copy.
        return config;
    }

    /**
     * Get the raw sensor code from the given inventory result where that information has been
     *   read (read data 1 of the configuration provided by configToReadMagnusSensorValue).
     *
     * @param reads UgiInventory.DetailedPerReadData; must not be null
     * @return int
     */
    public static int getMagnusSensorCode(UgiInventory.DetailedPerReadData reads) {
        // Valid only if config was built by configToReadMagnusSensorValue, which puts the sensor
        // code in read slot 1.
        return reads.getReadData1();
    }

    /**
     * Get the raw on-chip RSSI from the given inventory result where that information has
     *   been read (read data 2 of the configuration provided by configToReadMagnusSensorValue).
     *
     * @param reads            UgiInventory.DetailedPerReadData; must not be null
     * @return int
     */
    public static int getMagnusOnChipRssi(UgiInventory.DetailedPerReadData reads) {
        // return the value with no processing
        return reads.getReadData2();
    }

    /**
     * Compute and return configuration that is appropriate for reading the temperature in MAGNUS™
     *   sensor tags.
     *
     * @param config        UgiRfidConfiguration; must not be null
     * @return UgiRfidConfiguration
     */
    public static UgiRfidConfiguration configToReadMagnusTemperature(UgiRfidConfiguration config) {
        // Every call overwrites the select, user-byte, per-read and power settings, discarding any
        // earlier values.
        config.forceTari25 = true;

        config.delayAfterSelect = true;

        // the calibration data is read from user memory
        config.minUserBytes = 24;
        config.maxUserBytes = 24;

        // An empty mask with bit length 0 is used, with offset and bank still set.
        config.selectMask = new byte[0];
        config.selectMaskBitLength = 0;
        config.selectOffset = 224;
        config.selectBank = UgiRfidConfiguration.MemoryBank.User;

        config.detailedPerReadData = true;

        // read the temperature code
        config.detailedPerReadNumReads = 1;
        config.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
        config.detailedPerReadWordOffset1 = 14;

        // Power starts at 25 and is kept within the range 23-27.
        config.initialPowerLevel = 25;
        config.minPowerLevel = 23;
        config.maxPowerLevel = 27;

        return config;
    }

    /**
     * Get the temperature in degrees Celsius from the given inventory result and tag where that
     *   information has been read.
     * Returns -999 if the raw temperature code is 0.
     *
     * @param tag UgiTag; must not be null
     * @param reads UgiInventory.DetailedPerReadData; must not be null
     * @return double
     */
    public static double getMagnusTemperature(UgiTag tag, UgiInventory.DetailedPerReadData reads) {
        // gotta have a real temperature value
        if (reads.getReadData1() == 0) {
            // -999 is the sentinel for an unread temperature code, since a raw code of 0 is
            // treated as invalid.
            Ugi.log("UgiRfMicron.getMagnusTemperature: raw data is 0, invalid");
            return -999;
        }

        // Two calibration points (code, temperature in tenths of a degree plus 800) are packed
        //   into user bytes 18-23; the temperature is interpolated linearly between them.
        byte[] user = tag.getUserBytes();
        // Bit layout of user bytes 18-23: code1 is the top 12 bits of word1. temp1 is the low 4
        // bits of word1 followed by the top 7 bits of word2. code2 is the low 9 bits of word2
        // followed by the top 3 bits of word3. temp2 is bits 2-12 of word3.
        int word1 = (user[18] & 0xff) << 8 | user[19] & 0xff;
        int word2 = (user[20] & 0xff) << 8 | user[21] & 0xff;
        int word3 = (user[22] & 0xff) << 8 | user[23] & 0xff;
        int code1 = word1 >> 4;
        int temp1 = (word1 & 0xf) << 7 | word2 >> 9;
        // The arithmetic is all integer, so the division truncates before Math.round. Example:
        // code1=1000, temp1=1050, code2=2000, temp2=1300, read=1500 gives 250*500/1000 = 125, then
        // 125 + 1050 - 800 = 375, which returns 37.5.
        return Math.round(((word3 >> 2 & 0x7ff) - temp1) * (reads.getReadData1() - code1) / (((word2 & 0x1ff) << 3 | word3 >> 13) - code1)
                + temp1 - 800) / 10.0;
    }

    /**
     * Supported tag models.
     */
    public enum MagnusModels {
        Model401,
        Model402,
        Model403,
    }

    /**
     * Types of filtering of the inventory by on-chip RSSI.
     */
    public enum RssiLimitTypes {
        /** Do not filter the population based on on-chip RSSI. */
        None,

        /** Filter the population to on-chip RSSI less than or equal to the limit. */
        LessThanOrEqual,

        /** Filter the population to on-chip RSSI greater than or equal to the limit. */
        GreaterThanOrEqual,
    }
}
