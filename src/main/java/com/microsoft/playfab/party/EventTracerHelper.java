package com.microsoft.playfab.party;

import android.content.Context;

/**
 * Holds the application Context that PartyLibInitializationProvider hands on at app start.
 */
public class EventTracerHelper {
    /**
     * Static, so it outlives any one caller; null until setContext runs.
     */
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }
}
