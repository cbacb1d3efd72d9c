/*
 * Rebuilds a DtdiAttribution from a SafeParcel-encoded Parcel: the object header gives the end
 * position, then each field header is read in turn until that end. Field ids 1 to 3 are byte
 * arrays, 4 is an int and 5 is a long. Any other id is skipped, so extra fields do not stop
 * reading. A field that is absent keeps its null or zero default.
 */
package com.google.android.gms.nearby.presence.log;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DtdiAttributionCreator implements Parcelable.Creator<DtdiAttribution> {
    @Override
    public final DtdiAttribution createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        byte[] field1 = null;
        byte[] field2 = null;
        byte[] field3 = null;
        int field4 = 0;
        long field5 = 0;
        // Fields may arrive in any order or repeat; a repeated id simply overwrites the earlier
        // value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                SafeParcelReader.skipUnknownField(parcel, header);
                            } else {
                                field5 = SafeParcelReader.readLong(parcel, header);
                            }
                        } else {
                            field4 = SafeParcelReader.readInt(parcel, header);
                        }
                    } else {
                        field3 = SafeParcelReader.createByteArray(parcel, header);
                    }
                } else {
                    field2 = SafeParcelReader.createByteArray(parcel, header);
                }
            } else {
                field1 = SafeParcelReader.createByteArray(parcel, header);
            }
        }
        // Confirms the reads stopped exactly at the end taken from the header, so a malformed
        // length is caught here rather than leaking into the next object in the parcel.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new DtdiAttribution(field1, field2, field3, field4, field5);
    }

    @Override
    public final DtdiAttribution[] newArray(int size) {
        // Used by the Parcelable framework when reading typed arrays; the slots start as null.
        return new DtdiAttribution[size];
    }
}
