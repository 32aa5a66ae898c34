/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid.sebbia): an Application that opens the
 * database when the app starts.
 */
package com.activeandroid.sebbia.app;

import com.activeandroid.sebbia.ActiveAndroid;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
