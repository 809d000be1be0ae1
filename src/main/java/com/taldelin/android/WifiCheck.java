/*
 * Flags devices by manufacturer name, ignoring case, so "Samsung" and "SAMSUNG" both match.
 */
package com.taldelin.android;

import android.content.Context;
import android.os.Build;

class WifiCheck {
    /**
     * True on Samsung devices, the ones the wifi_performance_warning text speaks of.
     */
    static boolean isSamsungWifiAffected(Context context) {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }
}
