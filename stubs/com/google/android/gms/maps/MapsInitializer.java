// Stand-in for Google Maps' MapsInitializer: the stand-in map needs no setting up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() { }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
