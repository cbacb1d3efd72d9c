package com.google.android.gms.nearby.presence.log;

/**
 * An attribution decoded by DtdiAttributionCreator; fields 1 to 5 are kept as they were read.
 */
public final class DtdiAttribution {
    public final byte[] field1;
    public final byte[] field2;
    public final byte[] field3;
    public final int field4;
    public final long field5;

    /**
     * The arrays are stored as given, not copied. A byte-array field the parcel lacks arrives as
     * null.
     */
    public DtdiAttribution(byte[] field1, byte[] field2, byte[] field3, int field4, long field5) {
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
    }
}
