/*
 * Builds cached device name strings from Build fields and a device-name library, and turns spaces
 * into underscores for the public getters.
 */
package com.brilanex.app_sdk.utils;

import android.os.Build;
import android.text.TextUtils;

import com.jaredrummler.android.device.DeviceName;

/**
 * Devices
 * Fetch device model
 */
public class Devices {
    private static String mDeviceSimpleName = null;
    private static String mDeviceName = null;

    /*
    ---------------------------------------------------------
    --------------------- Private --------------------------
    -------------------------------------------------------
    */

    private static final String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    private Devices() {
    }

    private static String getDeviceName() {
        if (mDeviceName != null)
            return mDeviceName;


        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive, so manufacturer "abc" with model "ABC 1" falls to
        // the last branch and gives "Abc ABC 1".
        if (model.startsWith(manufacturer)) {
            mDeviceName = capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            mDeviceName = "HTC " + model;
        } else {
            mDeviceName = capitalize(manufacturer) + " " + model;
        }

        return mDeviceName;

    }

    /*
    ---------------------------------------------------------
    ---------------------Public --------------------------
    -------------------------------------------------------
    */
    public static String getName() {
        // Shares mDeviceName with getDeviceName, so after this call the cache holds the
        // underscored form, e.g. "Abc ABC 1" becomes "Abc_ABC_1".
        if (mDeviceName == null) {
            mDeviceName = getDeviceName().trim().replace(" ", "_");
        }
        return mDeviceName;
    }

    public static String getSimpleName() {
        if (mDeviceSimpleName == null) {
            mDeviceSimpleName = DeviceName.getDeviceName();
            // Adds the manufacturer only when the library's name does not already start with it,
            // ignoring case.
            if (!mDeviceSimpleName.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase())) {
                mDeviceSimpleName = capitalize(Build.MANUFACTURER) + " " + mDeviceSimpleName;
            }
            // String.replace swaps every space, not just the first.
            mDeviceSimpleName = mDeviceSimpleName.trim().replace(" ", "_");
        }
        return mDeviceSimpleName;
    }
}
