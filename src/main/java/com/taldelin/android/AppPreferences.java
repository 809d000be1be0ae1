package com.taldelin.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Static accessors over the default shared preferences. Getter and setter must use identical key
 * strings.
 */
public class AppPreferences {

    // Retrieves the persistFlags preference and returns the result
    public static int getPersistFlags(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no flags have ever been saved.
        int persistFlags = prefs.getInt("pref_persist_flags", 0);
        return persistFlags;
    }

    // Receives an integer for the persistFlags preference and saves it to settings
    public static void setPersistFlags(Context context, int persistFlags){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("pref_persist_flags", persistFlags);
        prefsEditor.commit(); // Guarantees that data is stored synchronously
    }

    public static boolean isStretchedDisplay(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false until a value has been stored.
        boolean stretchedDisplay = prefs.getBoolean("pref_stretched_display", false);
        return stretchedDisplay;

    }
}
