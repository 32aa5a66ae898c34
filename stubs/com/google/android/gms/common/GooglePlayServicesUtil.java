// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-ins of the services are
// always there, so availability is SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() { }

    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored and SUCCESS is fixed, where the real check looks at the Play
        // services installed on the device.
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
