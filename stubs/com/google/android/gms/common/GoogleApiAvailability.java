// Stand-in for Google Play services' GoogleApiAvailability: availability is SUCCESS, so there is
// never an error to resolve and no dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Null for every code, where the real one gives a dialog for an error the user can
        // resolve.
        return null;
    }
}
