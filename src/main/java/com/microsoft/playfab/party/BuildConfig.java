package com.microsoft.playfab.party;

/**
 * The BuildConfig that Android's build generates for a library; Maven generates none, so it is
 * kept as source. PartyLibInitializationProvider reads its fields by reflection.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.microsoft.playfab.party";
}
