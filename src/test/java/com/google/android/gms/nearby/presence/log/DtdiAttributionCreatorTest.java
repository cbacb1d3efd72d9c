/*
 * Builds parcels by hand in the SafeParcel layout and decodes them with DtdiAttributionCreator.
 * The tests check that fields are matched by id in any order, that unknown ids are skipped and
 * absent ones stay null, and that a wrong object id or a field overrunning its object throws
 * BadParcelableException.
 */
package com.google.android.gms.nearby.presence.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.BadParcelableException;
import android.os.Parcel;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtdiAttributionCreatorTest {
    private static final int OBJECT_ID = 0x4F45;

    /** Writes a field in the SafeParcel layout: header (short or long form), then its body. */
    private static void field(Parcel parcel, int id, boolean longForm, Consumer<Parcel> body) {
        // The length is not known yet, so the header goes out with a zero length and is patched
        // after the body. The short form puts the id in the low 16 bits; the long form sets the
        // high 16 bits to 0xFFFF and reserves a following int for the length.
        parcel.writeInt(longForm ? 0xFFFF0000 | id : id);
        if (longForm) {
            parcel.writeInt(0);
        }
        int start = parcel.dataPosition();
        body.accept(parcel);
        int end = parcel.dataPosition();
        // start - 4 is the int just before the body: the length int in the long form, or the
        // header in the short form. For example, a body of writeInt(-7) is 4 bytes and becomes the
        // header 4 << 16 | 4.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(longForm ? end - start : (end - start) << 16 | id);
        parcel.setDataPosition(end);
    }

    private static DtdiAttribution decode(Parcel parcel) {
        // Writing leaves the position at the end, so decoding starts back at 0.
        parcel.setDataPosition(0);
        return new DtdiAttributionCreator().createFromParcel(parcel);
    }

    @Test
    public void decodesFieldsInAnyOrderSkippingUnknownIds() {
        Parcel parcel = Parcel.obtain();
        field(parcel, OBJECT_ID, true, p -> {
            field(p, 5, false, f -> f.writeLong(1L << 40));
            // The string body for unknown id 9 can be skipped only through its recorded length.
            field(p, 9, false, f -> f.writeString("unknown"));
            field(p, 3, true, f -> f.writeByteArray(new byte[] {3, 2, 1}));
            field(p, 4, false, f -> f.writeInt(-7));
            field(p, 1, false, f -> f.writeByteArray(new byte[] {1}));
        });

        DtdiAttribution attribution = decode(parcel);

        assertArrayEquals(new byte[] {1}, attribution.field1);
        assertNull(attribution.field2);
        assertArrayEquals(new byte[] {3, 2, 1}, attribution.field3);
        assertEquals(-7, attribution.field4);
        assertEquals(1L << 40, attribution.field5);
        // The position equals the data size, so decoding consumed the object exactly.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        assertEquals(2, new DtdiAttributionCreator().newArray(2).length);
    }

    @Test
    public void refusesAnotherObjectIdAndAFieldRunningPastTheObject() {
        Parcel wrongId = Parcel.obtain();
        field(wrongId, 0x1234, false, p -> field(p, 4, false, f -> f.writeInt(1)));
        assertThrows(BadParcelableException.class, () -> decode(wrongId));

        Parcel overrun = Parcel.obtain();
        // The object body is a single header claiming 8 bytes for id 4, but the object itself is 4
        // bytes long. The trailing long keeps those 8 bytes inside the parcel's data, so only the
        // object's own bound is exceeded.
        field(overrun, OBJECT_ID, false, p -> p.writeInt(8 << 16 | 4));
        overrun.writeLong(0);
        assertThrows(BadParcelableException.class, () -> decode(overrun));
    }
}
