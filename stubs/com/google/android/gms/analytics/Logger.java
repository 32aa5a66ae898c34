// Stand-in for Google Analytics' Logger: its verbosity.
package com.google.android.gms.analytics;

public class Logger {

    private int logLevel;

    Logger() { }

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
