/*
 * Holds one tag seen by an inventory: its EPC, the memory banks read from it, when it was first
 * read, its latest read state, and, for HF tags, a type with values specific to that type. The
 * package-private constructor unpacks hfTagData: element 0 picks the HfTagTypes value, and the
 * following elements are read in a fixed order for that type. update replaces the memory banks and
 * builds a new UgiTagReadState on each call, and changeEpc swaps the EPC. The read state stays
 * null until update has run at least once.
 */
package com.nordalio.api;

import java.util.Date;

/**
 * A tag found by an inventory.
 */
public class UgiTag {
    /**
     * HF tag kinds with the integer codes used for serialized tag data. Unknown also covers any
     * code that is not listed.
     */
    public enum HfTagTypes {
        Unknown(0),
        Iso15693(1),//ISO/IEC 15693 tag
        Iso14443A(2),//ISO/IEC 14443 Type A
        Topaz(4),//ISO/IEC 14443A (Topaz protocol)
        Felica(8);//ISO/IEC 18092, JIS x 6319

        private final int mInternalCode;
        HfTagTypes(int code) { mInternalCode = code; }

        /**
         * Converts a serialized int code to the corresponding HfTagTypes view.
         *
         * @param code int code to convert
         * @return the corresponding HfTagTypes view
         */
        public static HfTagTypes fromInt(int code) {
            // Only an exact code match counts. A combined value such as 3, or any other code,
            // gives Unknown.
            if (code == Iso15693.getInternalCode())
                return Iso15693;
            else if (code == Iso14443A.getInternalCode())
                return Iso14443A;
            else if (code == Topaz.getInternalCode())
                return Topaz;
            else if (code == Felica.getInternalCode())
                return Felica;
            else
                return Unknown;
        }

        /**
         * Provides the serialized int code for the view.
         *
         * @return serialized int code
         */
        public int getInternalCode() { return mInternalCode; }
    }

    /**
     * The owning inventory. The read history view reads historyDepth from its RFID configuration.
     */
    private final UgiInventory inventory;
    private UgiEpc epc;
    private byte[] tidBytes;
    private byte[] userBytes;
    private byte[] reservedBytes;
    /**
     * Null until update is first called, so getTagReadState and isVisible need update to have run
     * first.
     */
    private UgiTagReadState tagReadState;
    /**
     * Kept private and copied out in getFirstRead, so callers cannot move the stored time.
     */
    private final Date firstRead;

    // simple elements
    private HfTagTypes hfTagType;
    private String hfName;
    private String hfShortDescription;
    private String hfLongDescription;

    // type-specific elements
    private int hfFelicaIcCode;//Felica
    private int hfFelicaSystemCode;//Felica
    private int hfTopazAtqa;//Topaz
    private int hfTopazHr;//Topaz
    private int hfIso14443Aatqa;//Iso14443A
    private int hfIso14443Asak;//Iso14443A
    private int hfIso14443AmemorySize;//Iso14443A
    private int hfIso15693dsfid;//Iso15693
    private int hfIso15693afi;//Iso15693
    private int hfIso15693infoFlags;//Iso15693
    private int hfIso15693icReference;//Iso15693
    private int hfIso15693numBlocks;//Iso15693
    private int hfIso15693blockSize;//Iso15693

    public UgiEpc getEpc() { return epc; }

    /**
     * Returns a new Date built from the stored milliseconds, so changing the result leaves this
     * tag unchanged.
     */
    public Date getFirstRead() { return new Date(firstRead.getTime()); }

    public byte[] getTidBytes() { return Util.copyByteArray(tidBytes); }

    public byte[] getUserBytes() { return Util.copyByteArray(userBytes); }

    public byte[] getReservedBytes() { return Util.copyByteArray(reservedBytes); }

    public HfTagTypes getHfTagType() { return hfTagType; }
    public String getHfName() { return hfName; }
    public String getHfShortDescription() { return hfShortDescription; }
    public String getHfLongDescription() { return hfLongDescription; }
    public int getHfIso15693dsfid() { return hfIso15693dsfid; }
    public int getHfIso15693afi() { return hfIso15693afi; }
    public int getHfIso15693infoFlags() { return hfIso15693infoFlags; }
    public int getHfIso15693icReference() { return hfIso15693icReference; }
    public int getHfIso15693numBlocks() { return hfIso15693numBlocks; }
    public int getHfIso15693blockSize() { return hfIso15693blockSize; }
    public int getHfIso14443Aatqa() { return hfIso14443Aatqa; }
    public int getHfIso14443Asak() { return hfIso14443Asak; }
    public int getHfIso14443AmemorySize() { return hfIso14443AmemorySize; }
    public int getHfTopazAtqa() { return hfTopazAtqa; }
    public int getHfTopazHr() { return hfTopazHr; }
    public int getHfFelicaIcCode() { return hfFelicaIcCode; }
    public int getHfFelicaSystemCode() { return hfFelicaSystemCode; }

    public UgiTagReadState getTagReadState() { return tagReadState; }

    /**
     * Delegates to the latest read state and needs update to have been called before.
     */
    public boolean isVisible() { return tagReadState.isVisible(); }

    public UgiInventory getInventory() { return inventory; }

    /** @ugi.suppress **/
    @Override public String toString() {
        // Starts from the EPC, so epc must not be null. Each bank that is present adds its length
        // and contents. For example, 4 user bytes add ", 4 user bytes: " followed by
        // Util.byteArrayToString of those bytes.
        String s = epc.toString();
        if (userBytes != null)
            s += ", " + userBytes.length + " user bytes: " + Util.byteArrayToString(userBytes);
        if (tidBytes != null)
            s += ", " + tidBytes.length + " tid bytes: " + Util.byteArrayToString(tidBytes);
        if (reservedBytes != null)
            s += ", " + reservedBytes.length + " reserved bytes: " + Util.byteArrayToString(reservedBytes);
        return s;
    }

    /**
     * firstRead is in epoch milliseconds. hfTagData is null for tags that are not HF; in that case
     * the HF fields keep their default null or 0 values.
     */
    UgiTag(UgiInventory inventory, UgiEpc epc, byte[] tidBytes, byte[] userBytes, byte[] reservedBytes, long firstRead, int[] hfTagData, String hfTagName, String hfShortDescription, String hfLongDescription) {
        this.inventory = inventory;
        this.epc = epc;
        this.tidBytes = tidBytes;
        this.userBytes = userBytes;
        this.reservedBytes = reservedBytes;
        this.firstRead = new Date(firstRead);

        if (hfTagData != null) {
            // Element 0 is the type code. The layout of the elements after it depends on the type.
            hfTagType = HfTagTypes.fromInt(hfTagData[0]);
            hfName = hfTagName;
            this.hfShortDescription = hfShortDescription;
            this.hfLongDescription = hfLongDescription;

            // Each type reads a fixed number of entries: Iso15693 needs 7 elements, Iso14443A
            // needs 4, Topaz and Felica need 3 each. A shorter array throws
            // ArrayIndexOutOfBoundsException.
            switch (hfTagType) {
                case Iso15693:
                    hfIso15693dsfid = hfTagData[1];
                    hfIso15693afi = hfTagData[2];
                    hfIso15693infoFlags = hfTagData[3];
                    hfIso15693icReference = hfTagData[4];
                    hfIso15693numBlocks = hfTagData[5];
                    hfIso15693blockSize = hfTagData[6];
                    break;

                case Iso14443A:
                    hfIso14443Aatqa = hfTagData[1];
                    hfIso14443Asak = hfTagData[2];
                    hfIso14443AmemorySize = hfTagData[3];
                    break;

                case Topaz:
                    hfTopazAtqa = hfTagData[1];
                    hfTopazHr = hfTagData[2];
                    break;

                case Felica:
                    hfFelicaIcCode = hfTagData[1];
                    hfFelicaSystemCode = hfTagData[2];
                    break;

                // For Unknown, only the name and descriptions are stored, and all type-specific
                // values stay 0.
                default:
                    break;
            }
        }
    }

    /** @ugi.suppress **/
    void update(byte[] tidBytes, byte[] userBytes, byte[] reservedBytes, boolean isVisible, int totalReads, long mostRecentReadTimeMillis, double mostRecentRssiI, double mostRecentRssiQ, int[] readHistoryArray) {
        // The arrays are stored as given. A null argument clears that bank, and toString then
        // leaves it out.
        this.tidBytes = tidBytes;
        this.userBytes = userBytes;
        this.reservedBytes = reservedBytes;
        // Builds a new read state on every update instead of changing the old one, and passes this
        // tag as its owner.
        tagReadState = new UgiTagReadState(this, isVisible, totalReads, mostRecentReadTimeMillis, mostRecentRssiI, mostRecentRssiQ, readHistoryArray);
    }

    /** @ugi.suppress **/
    void changeEpc(UgiEpc newEpc) { epc = newEpc; }
}
