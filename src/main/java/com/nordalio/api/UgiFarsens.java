/*
 * Reads sensor values from Farsens tags through a tag's inventory. The temperature, pressure and
 * KINÉO readers first run doSetup, which writes a list of 16-bit setup words into user memory one
 * at a time; only after every write succeeds do they read sensor bytes back and convert them to
 * floats. The TITAN methods skip setup and issue a single user-memory read. Every result is
 * delivered asynchronously through the caller's completion, and the optional status callback
 * receives a UI string before each write or read.
 */
package com.nordalio.api;

import java.util.Locale;

/**
 * Utility to read Farsens sensor tags.
 */
public class UgiFarsens {
    private static final int RangeSpan = 4;

    // Internal class used for temporary Farsens register settings.
    private static class UgiFarsensSetup {
        /**
         * User-memory offset passed to writeTag for this word.
         */
        final int offset;
        /**
         * Word to write; dataFromWord keeps only its low 16 bits.
         */
        final int data;
        /**
         * Label inserted into the "writing" status string shown while this word is written.
         */
        final String name;
        UgiFarsensSetup(int offset, int data, String name) {
            this.offset = offset;
            this.data = data;
            this.name = name;
        }
    }

    /// Callback used for status during Farsens tag operations. Provides
    /// information to be displayed as the operation is performed.
    public interface UgiFarsensStatusCallback {
        /**
         * Each method checks for a null callback before calling it, so null means no status
         * updates.
         */
        void run(String statusStringForUi);
    }

    // -------------------------------------------------------------------------- Read Fenix Vortex Temperature sensor
    /// Type for callback used by readFenixVortexTemperature().
    public interface UgiFarsensReadFenixVortexTemperatureCompletion {
        /**
         * On any failure, temperature is 0, so check status before using the value.
         */
        void run(UgiInventory.TagAccessReturnValues status, float temperature);
    }

    /// Reads the temperature from a Farsens Fenix Vortex sensor.
    static public void readFenixVortexTemperature(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensReadFenixVortexTemperatureCompletion completion) {
        // Both words are written in array order, offset 0 first, before any read.
        UgiFarsensSetup[] data = new UgiFarsensSetup[] {new UgiFarsensSetup(0,     0x0017, Ugi.getString(R.string.UgiFarsensTagAveragingMode)),  // Averaging mode
                                                        new UgiFarsensSetup(0x040, 0x0094, Ugi.getString(R.string.UgiFarsensTagPowerMode))}; // Power mode

        // The read is nested in the setup completion, so it starts only after every setup write
        // has succeeded; a failed write ends the operation with that status and 0.
        doSetup(tag, statusCallback, data, new DoSetupCompletion() {
            @Override
            public void run(UgiInventory.TagAccessReturnValues status) {
                if (status != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(status, 0);
                } else {
                    if (statusCallback != null) {
                        statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingTemperature));
                    }

                    // Reads at offset 22 * 4 = 88; the completion uses only data[1] and data[3].
                    tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 22 * 4, 4, 4, new UgiInventory.TagReadCompletion() {
                        @Override
                        public void exec(UgiTag tag, byte[] data, UgiInventory.TagAccessReturnValues status) {
                            if (status != UgiInventory.TagAccessReturnValues.OK) {
                                completion.run(status, 0);
                            } else {
                                // data[3] is a signed byte, so shifting it keeps its sign and
                                // gives a signed 16-bit value; data[1] is masked to its unsigned
                                // low byte. Example: data[3] = 0xFF, data[1] = 0x10 gives
                                // 0xFFFFFF10 = -240.
                                int rawTemp = (data[3] << 8) | (data[1] & 0xFF);
                                // Each 480 raw counts is one unit, offset by 42.5; -240 gives -0.5
                                // + 42.5 = 42.0, and 0 gives 42.5.
                                float tempC = (float)(((double)rawTemp / 480.0) + 42.5);

                                System.out.println(String.format(Locale.ENGLISH, "readFenixVortexTemperature: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawTemp: %d >> tempC: %.1f", data[0], data[1], data[2], data[3], rawTemp, tempC));

                                // The temperature is passed as a float, so precision beyond float
                                // is lost.
                                completion.run(UgiInventory.TagAccessReturnValues.OK, tempC);
                            }
                        }
                    });
                }
            }
        });
    }

    // -------------------------------------------------------------------------- Read Fenix Vortex Pressure sensor
    /// Type for callback used by readFenixVortexPressure().
    public interface UgiFarsensReadFenixVortexPressureCompletion {
        void run(UgiInventory.TagAccessReturnValues status, float pressure);
    }

    /// Reads the pressure from a Farsens Fenix Vortex sensor.
    static public void readFenixVortexPressure(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensReadFenixVortexPressureCompletion completion) {
        // Uses the same two setup words as the temperature read.
        UgiFarsensSetup[] data = new UgiFarsensSetup[] {new UgiFarsensSetup(0,     0x0017, Ugi.getString(R.string.UgiFarsensTagAveragingMode)),  // Averaging mode
                                                        new UgiFarsensSetup(0x040, 0x0094, Ugi.getString(R.string.UgiFarsensTagPowerMode))}; // Power mode

        doSetup(tag, statusCallback, data, new DoSetupCompletion() {
            @Override
            public void run(UgiInventory.TagAccessReturnValues status) {
                if (status != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(status, 0);
                } else {
                    if (statusCallback != null) {
                        statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingPressure));
                    }

                    // Reads six bytes at offset 20 * 4 = 80; the odd bytes hold the value, high
                    // byte last.
                    tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 20 * 4, 6, 6, new UgiInventory.TagReadCompletion() {
                        @Override
                        public void exec(UgiTag tag, byte[] data, UgiInventory.TagAccessReturnValues status) {
                            if (status != UgiInventory.TagAccessReturnValues.OK) {
                                completion.run(status, 0);
                            } else {
                                // Signed 24-bit value, sign-extended by the arithmetic shift
                                int rawPres = (data[5] << 24) | ((data[3] & 0xFF) << 16) | ((data[1] & 0xFF) << 8);
                                // The bytes are first packed into the top 24 bits, so this
                                // arithmetic shift drops the empty low byte and copies the sign
                                // bit. Example: data[5] = 0x00, data[3] = 0x10, data[1] = 0x00
                                // gives 0x100000 >> 8 = 4096.
                                rawPres >>= 8;
                                // Each 4096 raw counts is one unit, so 4096 gives 1.0 and -4096
                                // gives -1.0.
                                float pres = (float)((double)rawPres / 4096.0);

                                System.out.println(String.format(Locale.ENGLISH, "readFenixVortexPressure: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawPres: %d >> pres: %.1f", data[0], data[1], data[2], data[3], data[4], data[5], rawPres, pres));

                                completion.run(UgiInventory.TagAccessReturnValues.OK, pres);
                            }
                        }
                    });
                }
            }
        });
    }


    // -------------------------------------------------------------------------- Read KINÉO tag
    /// Type for callback used by readKineo().
    public interface UgiFarsensReadKineoCompletion {
        void run(UgiInventory.TagAccessReturnValues status, float x, float y, float z);
    }

    /// Reads the X/Y/Z orientation from a Farsens KINÉO device.
    static public void readKineo(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensReadKineoCompletion completion) {
        // Writes 0x0000 to offset 0x046 and then 0x005F to 0x040, in that order.
        UgiFarsensSetup[] data = new UgiFarsensSetup[] {new UgiFarsensSetup(0x046, 0x0000, Ugi.getString(R.string.UgiFarsensTagRange)),                // Range
                                                        new UgiFarsensSetup(0x040, 0x005F, Ugi.getString(R.string.UgiFarsensTagPowerMode))}; // Power mode

        doSetup(tag, statusCallback, data, new DoSetupCompletion() {
            @Override
            public void run(UgiInventory.TagAccessReturnValues status) {
                if (status != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(status, 0, 0, 0);
                } else {
                    if (statusCallback != null) {
                        statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingOrientation));
                    }

                    // Reads twelve bytes at offset 80: one 4-byte group each for X, Y and Z, in
                    // that order.
                    tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 20 * 4, 12, 12, new UgiInventory.TagReadCompletion() {
                        @Override
                        public void exec(UgiTag tag, byte[] data, UgiInventory.TagAccessReturnValues status) {
                            if (status != UgiInventory.TagAccessReturnValues.OK) {
                                completion.run(status, 0, 0, 0);
                            } else {
                                // As with temperature, the odd byte of each group is sign-extended
                                // into a signed 16-bit value.
                                int rawX = (data[3] << 8) | (data[1] & 0xFF);
                                int rawY = (data[7] << 8) | (data[5] & 0xFF);
                                int rawZ = (data[11] << 8) | (data[9] & 0xFF);

                                // Scales the signed 16-bit range onto -2 to just under 2: rawX =
                                // 16384 gives 16384 * 4 / 65536 = 1.0, and -32768 gives -2.0.
                                float x = ((float) ((double) rawX * 4 / 65536.0)); // 2^16 = 65536
                                float y = ((float) ((double) rawY * 4 / 65536.0));
                                float z = ((float) ((double) rawZ * 4 / 65536.0));

                                System.out.println(String.format(Locale.ENGLISH, "readKineo: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawX: %d, rawY: %d, rawZ: %d >> X: %.2f, Y: %.2f, Z: %.2f", data[0], data[1], data[2], data[3], data[4], data[5], rawX, rawY, rawZ, x, y, z));

                                completion.run(UgiInventory.TagAccessReturnValues.OK, x, y, z);
                            }
                        }
                    });
                }
            }
        });
    }

    // -------------------------------------------------------------------------- Read TITAN tag
    /// Type for callback used by readTitan().
    public interface UgiFarsensReadTitanCompletion {
        void run(UgiInventory.TagAccessReturnValues status, boolean isValid, boolean isPosition1);
    }

    // Reads the status for a Farsens TITAN sensor tag.
    static public void readTitan(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensReadTitanCompletion completion) {
        // No setup words are written for TITAN; the read is the only tag access.
        if (statusCallback != null) {
            statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingRelay));
        }

        // The relay state is taken from the fourth byte read at user memory offset 12.
        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 3 * 4, 4, 4, new UgiInventory.TagReadCompletion() {
            @Override
            public void exec(UgiTag resultTag, byte[] data, UgiInventory.TagAccessReturnValues status) {
                if (status != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(status, false, false);
                } else {
                    // The cast is needed because data[3] is a signed byte: compared with the int
                    // 0xFF (255) it would never match. Any byte other than 0x00 or 0xFF is
                    // reported as not valid.
                    boolean isValid = (data[3] == 0x00 || data[3] == (byte)0xFF);
                    // isPosition1 is true only for 0x00, so 0xFF means valid but not position 1.
                    boolean isPosition1 = (data[3] == 0x00);

                    System.out.println(String.format("readKineo: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x >> isValid: %s, isPosition1: %s", data[0], data[1], data[2], data[3], isValid ? "YES" : "NO", isPosition1 ? "YES" : "NO"));

                    completion.run(UgiInventory.TagAccessReturnValues.OK, isValid, isPosition1);
                }
            }
        });
    }

    // -------------------------------------------------------------------------- Write TITAN tag
    /// Type for callback used by writeTitan().
    public interface UgiFarsensWriteTitanCompletion {
        void run(UgiInventory.TagAccessReturnValues status);
    }

    // Writes the status for a Farsens TITAN sensor tag.
    static public void writeTitan(final UgiTag tag, final boolean position1, final UgiFarsensStatusCallback statusCallback, final UgiFarsensWriteTitanCompletion completion) {
        // Only the status callback runs before the read; no write is issued.
        if (statusCallback != null) {
            statusCallback.run(Ugi.getString(R.string.UgiFarsensTagSettingRelay));
        }

        // The relay position is selected by reading from the address for that position.
        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User,  position1 ? 16 : 14, 4, 4, new UgiInventory.TagReadCompletion() {
            @Override
            public void exec(UgiTag resultTag, byte[] data, UgiInventory.TagAccessReturnValues status) {
                // The bytes read are ignored; only the access status reaches the caller.
                completion.run(status);
            }
        });
    }


    // -------------------------------------------------------------------------- Utility functions
    // Writes each setup word to user memory in order, then calls the completion.
    private interface DoSetupCompletion {
        /**
         * Called once, with the first failing status or with OK after the last word is written.
         */
        void run(UgiInventory.TagAccessReturnValues status);
    }

    /**
     * Entry point that starts the write chain at index 0. data must hold at least one entry,
     * because data[0] is read unconditionally.
     */
    private static void doSetup(UgiTag tag, UgiFarsensStatusCallback statusCallback, UgiFarsensSetup [] data, DoSetupCompletion completion) {
        doSetup(tag, statusCallback, data, 0, completion);
    }
    /**
     * Writes data[index] and, on success, calls itself with index + 1 from inside the write
     * completion. The writes therefore run strictly in sequence, each starting only after the
     * previous one finishes, and the chain stops at the first failure without writing the rest.
     */
    private static void doSetup(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensSetup[] data, final int index, final DoSetupCompletion completion) {
        final UgiFarsensSetup setup = data[index];
        if (statusCallback != null) {
            statusCallback.run(String.format(Ugi.getString(R.string.UgiFarsensTagWriting), setup.name));
        }

        tag.getInventory().writeTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, setup.offset, dataFromWord(setup.data), null, 0, new UgiInventory.TagAccessCompletion() {
            @Override
            public void exec(UgiTag tag, UgiInventory.TagAccessReturnValues status) {
                if (status != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(status);
                } else if (index < data.length - 1) {
                    doSetup(tag, statusCallback, data, index + 1, completion);
                } else {
                    completion.run(status);
                }
            }
        });
    }

    /**
     * Splits a word into two bytes, high byte first: 0x0094 becomes {0x00, 0x94}, and 0x005F
     * becomes {0x00, 0x5F}.
     */
    private static byte [] dataFromWord(int value) {
        byte [] data = new byte[2];
        data[0] = (byte)((value >> 8) & 0xFF);
        data[1] = (byte)((value >> 0) & 0xFF);
        return data;
    }
}
