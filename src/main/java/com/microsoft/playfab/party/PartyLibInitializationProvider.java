/*
 * Holds no data: the query, insert, update, delete and getType methods return null or zero.
 * Android creates content providers at app start, and onCreate uses that to pass the context to
 * AudioDeviceChangeMonitoringService and EventTracerHelper before they need it. attachInfo refuses
 * an authority equal to the library's own package name plus the class suffix; that name is read
 * from BuildConfig by reflection.
 */
package com.microsoft.playfab.party;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PartyLibInitializationProvider extends ContentProvider
{
    /**
     * Computed when the class loads, so an exception from getPackageName surfaces as a class
     * initialization failure.
     */
    static final String LibraryID = getPackageName() + ".PartyLibInitializationProvider";

    /**
     * Looks for a BuildConfig field named LIBRARY_PACKAGE_NAME, falls back to APPLICATION_ID, and
     * throws if neither exists; if reading the field is refused, it returns an empty string.
     */
    public static String getPackageName()
    {
        BuildConfig dummyInstance = new BuildConfig();
        Field[] fieldList = BuildConfig.class.getFields();

        List<String> fieldNames = new ArrayList<String>();
        for (Field field : fieldList) {
            fieldNames.add(field.getName());
        }

        int indexRelease = fieldNames.indexOf("LIBRARY_PACKAGE_NAME");
        if (indexRelease < 0) {
            indexRelease = fieldNames.indexOf("APPLICATION_ID");

            if (indexRelease < 0) {
                throw new IllegalStateException("Could not find Library Package Name in BuildConfig.");
            }
        }

        String value;
        try {
            // String.valueOf turns a null field value into the text "null" instead of throwing.
            value = String.valueOf(fieldList[indexRelease].get(dummyInstance));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            value = "";
        }

        return value;
    }

    @Override
    public boolean onCreate()
    {
        Context context = getContext();
        // Both helpers get the context here, before any code binds the audio service.
        AudioDeviceChangeMonitoringService.setContext(context);
        EventTracerHelper.setContext(context);
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        if (info == null) { throw new NullPointerException("ProviderInfo cannot be null."); }

        // If the library package were a.b, an authority of exactly
        // a.b.PartyLibInitializationProvider is refused, since that means the app's applicationId
        // was not made unique.
        if (LibraryID.equals(info.authority)) {
            throw new IllegalStateException("Provider authority is the same as the library package name. Please set the app's applicationID to a unique value.");
        }
        // The base class attaches only after both checks pass, so a bad authority never gets
        // attached.
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
