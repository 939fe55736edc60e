package com.solmenix.core.sensors;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.solmenix.core.internal.DeviceUtils;

/**
 * {@link ScanRecord} can parse out specific packet types by calling
 * {@link ScanRecord#getKind()}.
 * <br>
 * <br>
 * A {@link ScanRecord} is a parcelable wrapper around a {@link ScanResult}.
 * It keeps the raw advertisement bytes, the RSSI and the timestamps, and
 * parses the record type from the packet header.
 */
public class ScanRecord implements Parcelable {

    /**
     * Lowercase digits, so each payload byte becomes two lowercase hex characters.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Stays -1 unless parseHeader finds a known header marker.
     */
    private int recordType = -1;
    private byte[] rawBytes;
    private int rssi;
    private long timestampMillis, receivedAtMillis;
    /**
     * Both stay 0 for record types that parseHeader does not recognise.
     */
    private int packetId = 0, sequenceNumber = 0;
    /* MAC address of the advertising device, only returned for extended records */
    private String macAddress = null;

    /**
     * With no bytes, parseHeader returns at once, so the record keeps type -1 and reports itself
     * as unknown.
     */
    protected ScanRecord() {
        this.rawBytes = new byte[0];
        this.rssi = 0;
        this.timestampMillis = 0L;
        parseHeader();
    }

    public ScanRecord(ScanResult scanResult) {
        this.rawBytes = scanResult.getScanRecord().getBytes();
        this.rssi = scanResult.getRssi();
        // The scan timestamp is in nanoseconds, so 5,000,000,000 ns becomes 5000 ms.
        // receivedAtMillis is wall-clock time taken when the record is built.
        this.timestampMillis = scanResult.getTimestampNanos() / 1000000;
        this.receivedAtMillis = System.currentTimeMillis();
        this.macAddress = scanResult.getDevice().getAddress();
        // Strips the separators, so the address is twelve hex characters with no colons.
        this.macAddress = this.macAddress.replaceAll(":", "");
        parseHeader();
    }

    /**
     * Must read fields in the same order writeToParcel writes them. macAddress is not in the
     * parcel, so an extended record rebuilt here returns null from getAddress2.
     */
    protected ScanRecord(Parcel in) {
        rawBytes = new byte[in.readInt()];
        in.readByteArray(rawBytes);
        rssi = in.readInt();
        timestampMillis = in.readLong();
        receivedAtMillis = in.readLong();
        parseHeader();
    }

    private void parseHeader() {
        // Bytes up to index 25 are read below, so shorter records keep type -1.
        if (this.rawBytes.length < 26) {
            return;
        }

        /* check for the "WLAB" header marker at bytes 7-10 */
        if (rawBytes[7] == 0x57
                && rawBytes[8] == 0x4C
                && rawBytes[9] == 0x41
                && rawBytes[10] == 0x42) {
            // Reads byte 25, where 0xAB counts as version 1. The byte is signed, so values from
            // 0x80 upward are negative and also give type 1. For example, 0x05 gives type 2, 0x0A
            // gives 10 and 0x0B gives 11.
            int version = getTypeByte(1);
            if (version <= 1) {
                this.recordType = 1;
            } else if (version < 10) {
                this.recordType = 2;
            } else if (version == 10) {
                this.recordType = 10;
            } else {
                this.recordType = 11;
            }
        } else if ((this.rawBytes.length > 27) && (rawBytes[9] == 0x57)
                && (rawBytes[10] == 0x4C)
                && (rawBytes[11] == 0x41)
                && (rawBytes[12] == 0x42)) {
            this.recordType = 0;
        } else {
            /* ignore this, its a record for something else */
            this.recordType = -1;
        }

        if (this.recordType == 1 || this.recordType == 2 || isExtended()) {
            // Big-endian packet id, so bytes 0x01 and 0x02 give 258. The sequence number is a
            // signed byte and is not masked, so 0x80 to 0xFF come out negative.
            this.packetId = ((this.rawBytes[22] & 0xFF)*256 + (this.rawBytes[23] & 0xFF));
            this.sequenceNumber = this.rawBytes[24];

        } else if(this.recordType == 0) {
            // The shifted layout puts these fields two bytes later, matching the shifted marker.
            this.packetId = ((this.rawBytes[24] & 0xFF)*256 + (this.rawBytes[25] & 0xFF));
            this.sequenceNumber = this.rawBytes[26];
        }
    }

    private boolean isExtended() {
        // Covers types 10 to 19, although parseHeader only ever assigns 10 or 11.
        return this.recordType >= 10 && this.recordType < 20;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    /**
     * Get the packet payload as hex characters.
     *
     * @return <code>char[]</code> hex representation of packet payload.
     */
    public char[] getPayloadHex() {
        if (this.recordType == 1 || this.recordType == 2 || this.isExtended()) {
            // Arguments are (length, offset), so this hex-encodes the 25 bytes starting at index
            // 3. That needs at least 28 bytes, otherwise the result is null.
            return toHexChars(this.rawBytes, 25, 3);
        }
        // Encodes the 25 bytes from index 5, which needs at least 30 bytes, otherwise the result
        // is null.
        return toHexChars(this.rawBytes, 25, 5);
    }

    public int getVersion() {
        // Returns -1 for unknown records. Extended records return byte 25 through the isExtended
        // branch of getTypeByte.
        return getTypeByte(this.recordType);
    }

    /**
     * Get the kind of packet the record corresponds to.
     *
     * @return 2 for extended records, -1 for unknown record types of 20 and above,
     * otherwise 1
     */
    public int getKind() {
        // Types -1, 0, 1 and 2 all fall through to kind 1, including unknown records.
        if (this.recordType >= 10) {
            if (this.recordType < 20) {
                /* this is kind 2 */
                return 2;
            }
            return -1;
        }
        return 1;
    }

    /**
     * Builds the identifier of an extended record from its raw bytes.
     *
     * @return the hex identifier, or an empty string if the record is not extended
     */
    public String getUuidString() {
        // The 31-byte minimum covers the highest range read below.
        if (this.isExtended() && this.rawBytes.length >= 31)
            return DeviceUtils.toHex(this.rawBytes, 14, 22)
                    + DeviceUtils.toHex(this.rawBytes, 24, 25)
                    + DeviceUtils.toHex(this.rawBytes, 26, 27)
                    + DeviceUtils.toHex(this.rawBytes, 28, 31);

        return "";
    }

    /**
     * Get the address of the scan record. Extended records return the MAC address
     * of the advertising device, other known records return the address bytes
     * contained in the packet.
     *
     * @return the address associated with this scan record or "Invalid"
     * if the record type is unknown
     */
    public String getAddress2() {
        if (this.isExtended()) {
            return this.macAddress;
        }

        if (this.recordType == 1 || this.recordType == 2) {
            // Types 1 and 2 carry the address from byte 11. Type 0 carries it two bytes later,
            // like its other fields.
            return DeviceUtils.toHex(this.rawBytes, 11, 17);
        } else if (this.recordType == 0) {
            return DeviceUtils.toHex(this.rawBytes, 13, 19);
        }
        return "Invalid";
    }

    public int getPacketId() {
        return packetId;
    }

    public int getMajor() {
        // Only type 11 qualifies, because type 10 returns -1. The value is big-endian from bytes
        // 12 and 13, so 0x01 and 0x00 give 256.
        if (this.recordType >= 11 && this.recordType < 20) {
            return 256 * (this.rawBytes[12] & 0xFF) + (this.rawBytes[13] & 0xFF);
        }

        return -1;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * When the event was recorded
     * @return event timestamp in milliseconds, as reported by the scan result
     */
    public long getTimestampMillis() {
        return timestampMillis;
    }

    /**
     * When the record was created from the scan result
     * @return Unix timestamp in milliseconds when the record was created
     */
    public long getReceivedAtMillis() {
        return receivedAtMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The length is written first so that the Parcel constructor can size the array before
        // reading the bytes.
        parcel.writeInt(rawBytes.length);
        parcel.writeByteArray(rawBytes);
        parcel.writeInt(rssi);
        parcel.writeLong(timestampMillis);
        parcel.writeLong(receivedAtMillis);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new ScanRecord(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new ScanRecord[size];
        }
    };

    /**
     * The extended check uses this record's type rather than the argument. For an extended record,
     * any argument other than 1 returns byte 25. Returned bytes are signed.
     */
    public int getTypeByte(int type) {
        if (type == 1) {
            if (!hasIndex(25)) {
                return -1;
            }
            if (this.rawBytes[25] == (byte)0xAB) {
                return 1;
            } else {
                return this.rawBytes[25];
            }
        }
        if (type == 2 || this.isExtended()) {
            if (!hasIndex(25)) {
                return -1;
            }
            return this.rawBytes[25];
        }

        if (type == 0){
            if (!hasIndex(27)) {
                return -1;
            }
            // In the shifted layout, 0xAB at byte 27 maps to version 0.
            if (this.rawBytes[27] == (byte)0xAB) {
                return 0;
            } else {
                return this.rawBytes[27];
            }
        }
        return -1;
    }

    private boolean hasIndex(int index) {
        return index >= 0 && index < this.rawBytes.length;
    }

    /**
     * Converts bytes into &lt;char[]&gt; for printing to a human-friendly representation
     * @param bytes <code>byte[]</code> bytes to convert into <code>char[]</code>
     * @param length number of bytes to convert. Returns null if not positive or if
     *               the requested range is not contained in the byte array
     * @param offset where to start in byte array when converting
     * @return hex representation of provided data
     */
    private char[] toHexChars(byte[] bytes, int length, int offset) {
        if (length <= 0) {
            return null;
        }
        // Written as offset > length - count so the bounds test cannot overflow the way offset +
        // length could.
        if (bytes == null || offset < 0 || offset > bytes.length - length) {
            return null;
        }

        char[] value = new char[length * 2];
        for (int i = offset; i < offset + length; i++) {
            // Masking avoids sign extension, so 0x3C becomes the characters '3' and 'c'.
            int v = bytes[i] & 0xFF;
            int valPos = (i - offset) * 2;
            /* bit-wise div by 16 (right shift by 4) */
            value[valPos] = HEX_DIGITS[v >>> 4];
            /* bit-wise AND with 0x0F (everything under a nibble) */
            value[valPos + 1] = HEX_DIGITS[v & 0x0F];
        }

        return value;
    }
}
