/*
 * Keeps one process-wide encrypted SharedPreferences with typed reads and writes on it. The
 * preferences are created once in a static initializer using a master key from the Android
 * keystore. Writes use apply, so they update memory at once and reach disk in the background. If
 * creation fails, the field stays null and every method falls back to returning null or -1, or to
 * doing nothing.
 */
package com.valvora.ati.fr2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Provides APIs for storing and retrieving values in encrypted shared preferences.
 *
 */
public final class SharedPrefsUtils
{
    /**
     * Null when key or file creation failed in the static block; every method checks it or returns
     * it as is.
     */
    private static SharedPreferences  sharedPreferences;

    private static String             masterKeyAlias;

    private SharedPrefsUtils()
    {
    }

    /**
     * Runs on first use of the class and passes FRApp.getApp() as the context, so it relies on
     * FRApp.onCreate having already set the instance.
     */
    static
    {
        // Create a new Master Key based on the AES256 GCM standards to support encrypted SharedPreferences storage
        try
        {
            masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Key names are encrypted with AES256-SIV, which is deterministic, so contains and
            // lookups by name still work; values use AES256-GCM.
            sharedPreferences = EncryptedSharedPreferences.create(
                                                                "FR_2.0_App_Prefs",
                                                                masterKeyAlias,
                                                                FRApp.getApp(),
                                                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Return the Shared Preference pointer
    public static SharedPreferences getAppSharedPrefs(Context context)
    {
        // Ignores the context and returns the shared instance, which may be null.
        return sharedPreferences;
    }

    // Preferences public APIs

    public static String getSavedPasswordPref(Context ctx)
    {
        if ((sharedPreferences == null) || !sharedPreferences.contains("FR_2.0_PASSWORD_KEY"))
            return null;

        return sharedPreferences.getString("FR_2.0_PASSWORD_KEY", null);
    }

    public static String getSavedUsernamePref(Context ctx)
    {
        if ((sharedPreferences == null) || !sharedPreferences.contains("FR_2.0_USERNAME_KEY"))
            return null;

        return sharedPreferences.getString("FR_2.0_USERNAME_KEY", null);
    }

    /**
     * Returns null for a null context, an empty key, an absent key or missing preferences.
     * Otherwise STRING yields a String, BOOLEAN yields a boxed Boolean, and any other type yields
     * null. Callers cast the result to match the type they pass.
     */
    public static Object getSavedDataFromPref(final Context context, final String keyName, final AppConstants.APP_SHARED_PREF_DATA_TYPE type)
    {
        Object data = null;

        if ((context == null) || (keyName == null) || (keyName.length() == 0))
            return null;

        if (sharedPreferences == null)
            return null;

        if (!sharedPreferences.contains(keyName))
            return null;

        switch (type)
        {
            case STRING:
                data = sharedPreferences.getString(keyName, null);
                break;

            case BOOLEAN:
                // The false default is never returned for an absent key, because contains was
                // checked first.
                data = (boolean) sharedPreferences.getBoolean(keyName, false);
                break;

            default:
                break;
        }
        return data;
    }

    public static void saveInSharedPrefs(Context ctx, String keyPref, String value)
    {
        if ((null == ctx) || (null == keyPref) || (keyPref.length() == 0) || (null == value) || (null == sharedPreferences))
            return;

        // Storing the value in encrypted shared preferences as a string
        sharedPreferences.edit().putString(keyPref, value).apply();
    }

    /**
     * Unlike the String overload this has no value check, since a primitive boolean cannot be
     * null.
     */
    public static void saveInSharedPrefs(Context ctx, String keyPref, boolean value)
    {
        if ((null == ctx) || (null == keyPref) || (keyPref.length() == 0) || (null == sharedPreferences))
            return;

        // Storing the value in encrypted shared preferences as a boolean
        sharedPreferences.edit().putBoolean(keyPref, value).apply();
    }

    /**
     * Returns -1 when no environment was saved or the preferences are unavailable.
     */
    public static int getSavedEnvFromPref(Context ctx)
    {
        if ((sharedPreferences == null) || !sharedPreferences.contains("FR_2.0_SELECTED_ENV"))
            return -1;

        return sharedPreferences.getInt("FR_2.0_SELECTED_ENV", -1);
    }

    public static void saveEnvInSharedPrefs(Context ctx, int env)
    {
        if ((ctx == null) || (sharedPreferences == null))
            return;

        // Storing the environment in encrypted shared preferences as an int
        sharedPreferences.edit().putInt("FR_2.0_SELECTED_ENV", env).apply();
    }
}
