package com.google.android.gms.common.internal.safeparcel;

import android.os.BadParcelableException;
import android.os.Parcel;

/**
 * Reads the SafeParcel layout: every field, and the object around them, opens with an int header
 * whose low 16 bits are the id and whose high 16 bits are the byte length; where those are 0xFFFF,
 * the length is the next int.
 */
public final class SafeParcelReader {
    private static final int OBJECT_HEADER = 0x4F45;

    private SafeParcelReader() {
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    /** Reads the length that follows a header and returns the position where the field ends. */
    private static int readFieldEnd(Parcel parcel, int header) {
        // Short form 0x00080004 has id 4 and length 8. When the high half is 0xFFFF, the length is
        // the next int, so the end is counted from after that int.
        int size = (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
        return parcel.dataPosition() + size;
    }

    /** Reads the object's header and returns the position where the object ends. */
    public static int validateObjectHeader(Parcel parcel) {
        int header = readHeader(parcel);
        int end = readFieldEnd(parcel, header);
        if (getFieldId(header) != OBJECT_HEADER) {
            throw new BadParcelableException(
                    "Expected object header, got 0x" + Integer.toHexString(header));
        }
        // A long-form length can be negative or run past dataSize; either is refused before any
        // field is read.
        if (end < parcel.dataPosition() || end > parcel.dataSize()) {
            throw new BadParcelableException("Object ends at " + end + ", past the parcel's "
                    + parcel.dataSize() + " bytes");
        }
        return end;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        parcel.setDataPosition(readFieldEnd(parcel, header));
    }

    public static int readInt(Parcel parcel, int header) {
        int end = readFieldEnd(parcel, header);
        int value = parcel.readInt();
        // Jumping to the field's end, rather than to whatever the read consumed, keeps the next
        // header aligned even when the body holds more bytes than the value.
        parcel.setDataPosition(end);
        return value;
    }

    public static long readLong(Parcel parcel, int header) {
        int end = readFieldEnd(parcel, header);
        long value = parcel.readLong();
        parcel.setDataPosition(end);
        return value;
    }

    public static byte[] createByteArray(Parcel parcel, int header) {
        int end = readFieldEnd(parcel, header);
        byte[] value = parcel.createByteArray();
        parcel.setDataPosition(end);
        return value;
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        // Fails when the last field read ended short of or past the object's end.
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException(
                    "Read to " + parcel.dataPosition() + ", but the object ends at " + end);
        }
    }
}
