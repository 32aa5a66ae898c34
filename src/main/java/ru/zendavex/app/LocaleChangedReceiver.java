/*
 * Restarts the app when the broadcast arrives, by scheduling the splash intent through
 * AlarmManager and then ending the process.
 */
package ru.zendavex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocaleChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "TEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        //перезапускаем приложение через AlarmManager
        try {
            Intent launchIntent = LPApplication.getInstance().getSplashIntent();
            // A fixed request code with FLAG_CANCEL_CURRENT replaces any restart still pending
            // from an earlier broadcast.
            PendingIntent pendingIntent = PendingIntent.getActivity(LPApplication.getInstance(),
                    123456, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) LPApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 200 ms after the current wall-clock time. System.exit then ends the
            // process, so the splash screen starts in a new one.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
            System.exit(0);

            Log.v(TAG, "LocaleChangedReceiver LPApplication.currentLocale:" + LPApplication.currentLocale);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
