/*
 * Describes a reader firmware update made of a host file and an optional HF file. The constructor
 * asks native code (Jni.FirmwareCheckCompatibility) for a compatibility code, version numbers and
 * date strings, then fixes the version fields for the life of the object. updateCompatibility then
 * sets the one mutable field, compatibilityValue: if the reader's serial number is not in the
 * update's list, the result is INCOMPATIBLE; otherwise the native check is run again and its code
 * is mapped through Ugi.CompatibilityValues.TABLE.
 */
package com.nordalio.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/// Holds information about the compatibility of a reader firmware update. The update
/// consists of host and HF firmware files.
public class UgiFirmwareUpdateInfo {
    private final Ugi ugi;

    private final String name;
    private final String hfName;
    private final int protocol;
    private final String notes;
    /**
     * A null list disables the serial check, so compatibility then comes only from the native
     * check.
     */
    private final Collection<Integer> readerSerialNumbers;

    public String getName() {
        return name;
    }

    public String getHfName() {
        return hfName;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getNotes() {
        return notes;
    }

    private final int  softwareVersionMajor;
    private final int  softwareVersionMinor;
    private final int  softwareVersionBuild;
    private final Date sofwareVersionDate;
    private final int  hfVersionMajor;
    private final int  hfVersionMinor;
    private final int  hfVersionBuild;
    private final Date hfVersionDate;

    /**
     * Not final, because updateCompatibility reassigns it each time it runs.
     */
    private Ugi.CompatibilityValues compatibilityValue;

    public Ugi.CompatibilityValues getCompatibilityValue() { return compatibilityValue; }

    /// Version information of the firmware files.
    public int getSoftwareVersionMajor() {
        return softwareVersionMajor;
    }
    public int getSoftwareVersionMinor() {
        return softwareVersionMinor;
    }
    public int getSoftwareVersionBuild() {
        return softwareVersionBuild;
    }
    public Date getSofwareVersionDate() {
        return sofwareVersionDate;
    }
    public int getHfVersionMajor() { return hfVersionMajor; }
    public int getHfVersionMinor() { return hfVersionMinor; }
    public int getHfVersionBuild() { return hfVersionBuild; }
    public Date getHfVersionDate() { return hfVersionDate; }

    /// Constructs a compatibility object from a set of firmware files.
    public static UgiFirmwareUpdateInfo fromFiles(String name, String hfName) {
        // Passing null serial numbers means the result depends only on the native file check.
        return new UgiFirmwareUpdateInfo(Ugi.getSingleton(), name, hfName, 0, null, null);
    }

    UgiFirmwareUpdateInfo(Ugi owner, String name, String hfName, int protocol, String notes, Collection<Integer> readerSerialNumbers) {
        this.ugi = owner;
        this.name = name;
        this.hfName = hfName;
        this.protocol = protocol;
        this.notes = notes;
        this.readerSerialNumbers = readerSerialNumbers;

        // The array is read by position: [0] is the TABLE index, [2]..[4] and [5] are the host
        // version and date string, and [7]..[10] are the HF version and date.
        Object [] values = Jni.FirmwareCheckCompatibility(name, hfName);
        // A code mapping to INVALID leaves every version field at 0 and both dates null.
        if (Ugi.CompatibilityValues.TABLE[(Integer)values[0]] == Ugi.CompatibilityValues.INVALID) {
            softwareVersionMajor = 0;
            softwareVersionMinor = 0;
            softwareVersionBuild = 0;
            sofwareVersionDate   = null;
            hfVersionMajor       = 0;
            hfVersionMinor       = 0;
            hfVersionBuild       = 0;
            hfVersionDate        = null;
        } else {
            softwareVersionMajor = (Integer)values[2];
            softwareVersionMinor = (Integer)values[3];
            softwareVersionBuild = (Integer)values[4];

            // Use a fixed time zone so the parsed dates don't depend on the device's time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("America/Denver"));

            String dateString = (String)values[5];
            Date d;
            try {
                d = formatter.parse(dateString);
            } catch (ParseException e) {
                Ugi.log("Can't parse firmware update date: " + dateString, e);
                // If the date string can't be parsed, the current time is used, so the host date
                // is non-null in this branch.
                d = new Date();
            }
            sofwareVersionDate = d;

            // HF fields are read only when an HF file name was given; otherwise they stay at 0 and
            // null.
            if (hfName != null) {
                hfVersionMajor = (Integer)values[7];
                hfVersionMinor = (Integer)values[8];
                hfVersionBuild = (Integer)values[9];

                String hfDateString = (String)values[10];
                Date hfDate;
                try {
                    hfDate = formatter.parse(hfDateString);
                } catch (ParseException e) {
                    Ugi.log("Can't parse firmware update date: " + hfDateString, e);
                    hfDate = new Date();
                }
                hfVersionDate = hfDate;
            } else {
                hfVersionMajor = 0;
                hfVersionMinor = 0;
                hfVersionBuild = 0;
                hfVersionDate  = null;
            }
        }

        // Runs last because it reads the version fields, which must already be assigned.
        updateCompatibility();
    }

    /**
     * Package-private, and can be called again to refresh the result; each call with a matching
     * serial number repeats the native check.
     */
    void updateCompatibility() {
        boolean compatible = true;

        if (readerSerialNumbers != null) {
            compatible = readerSerialNumbers.contains(ugi.getReaderSerialNumber());

            // If a required firmware version is set, serial number 1 in the list also accepts
            // firmware whose version starts with it.
            if (!compatible && ugi.requiredFirmwareVersion != null &&
                readerSerialNumbers.contains(1) &&
                (softwareVersionMajor + "." +
                 softwareVersionMinor + "." +
                 softwareVersionBuild + ".").startsWith(ugi.requiredFirmwareVersion + ".")) {
                // The match ends on a whole part: a required "1.2" accepts 1.2.5, but not 1.20.0.
                compatible = true;
            }
        }

        if (compatible) {
            // Compare the new firmware with the reader's current firmware.
            Object [] values = Jni.FirmwareCheckCompatibility(name, hfName);

            // The code indexes TABLE directly, so a code outside the table's range throws
            // ArrayIndexOutOfBoundsException.
            compatibilityValue = Ugi.CompatibilityValues.TABLE[(Integer)values[0]];
        } else {
            // The update is intended for a different reader.
            compatibilityValue = Ugi.CompatibilityValues.INCOMPATIBLE;
        }
    }

    @Override
    public String toString() {
        return "UgiFirmwareUpdateInfo: " + name + ", " + protocol + ", " + notes;
    }
}
