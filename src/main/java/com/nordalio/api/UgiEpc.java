package com.nordalio.api;

import java.util.Arrays;
import java.util.Locale;

/**
 * Class representing a NordaLio EPC.
 *
 */
public class UgiEpc
{
    /**
     * Maximum raw EPC byte count, enforced by the byte-array constructor.
     */
    public static final int MAX_EPC_LENGTH = 27;
    /**
     * equals and hashCode compare these bytes by content, so instances holding equal bytes act as
     * the same map key.
     */
    private final byte[] _rawEpc;

    public UgiEpc()
    {
        // A new EPC value produced by the native layer.
        this(Jni.UtilGetNewNordaLioEpc());
    }

    public UgiEpc(final byte[] rawEpc)
    {
        // A null array or one longer than 27 bytes is rejected; an empty array is accepted.
        if ((rawEpc == null) || (rawEpc.length > MAX_EPC_LENGTH))
            throw new IllegalArgumentException(String.format(Locale.getDefault(),
                    "Must pass in a byte array with <= %d bytes.",
                    MAX_EPC_LENGTH));

        _rawEpc = com.nordalio.api.Util.copyByteArray(rawEpc);
    }

    /**
     * Constructor from the string representation of an EPC.
     *
     * @param  hexString The EPC as a string.
     */
    public UgiEpc(final String hexString) { _rawEpc = Util.stringToByteArray(hexString); }

    /**
     * Returns a hash code.
     * @return The hash code.
     */
    @Override
    public int hashCode() { return Arrays.hashCode(_rawEpc); }

    /**
     * Tests two EPCs for equality.
     * @param other The other UgiEpc to test.
     * @return true if they are the same, otherwise false.
     */
    @Override
    public boolean equals(final Object other) { return ((other instanceof UgiEpc) && Arrays.equals(_rawEpc, ((UgiEpc)other)._rawEpc)); }

    /**
     * Returns the string representation of the EPC.
     * @return The EPC as a string.
     */
    @Override
    public String toString() { return Util.byteArrayToString(toBytes()); }

    /**
     * Returns the EPC as raw bytes.
     * @return Raw bytes as a byte array copy from the EPC.
     */
    public byte[] toBytes() { return com.nordalio.api.Util.copyByteArray(_rawEpc); }

    /**
     * Returns the tag URI for the EPC.
     * @return Tag URI string.
     */
    public String toTagURI() { return Jni.UtilEpcToTagUri(toBytes()); }

    /**
     * Returns null for a programmed EPC. isUnprogrammedEpc depends on exactly that null.
     */
    public String getManufacturerNameIfUnprogrammed()
    {
        return Jni.UtilEpcGetManufacturerNameIfUnprogrammed(toBytes());
    }

    /**
     * Returns true if the EPC is unprogrammed.
     * @return true if unprogrammed, otherwise false.
     */
    public boolean isUnprogrammedEpc() { return (getManufacturerNameIfUnprogrammed() != null); }

}
