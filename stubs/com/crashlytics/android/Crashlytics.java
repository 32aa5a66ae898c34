// Stand-in for Crashlytics: the crash reporting kit handed to Fabric; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
