/*
 * Handles the install referrer broadcast. It reads affiliate values from the referrer query, keeps
 * them in AccountService and Settings, and opens AfterPushLauncher when a deep link is given. Any
 * exception is reported as an analytics event instead of being thrown.
 */
package ru.zendavex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import ru.zendavex.backend.AccountService;
import ru.zendavex.utill.Settings;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "TEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");

            // A missing or empty referrer leaves nothing to record.
            if (referrer == null || referrer.isEmpty()) {
                return;
            }

            //вытаскиваем из install referrer параметры и deeplink
            referrer = LPApplication.BASE_SERVER_API_URL + "?" + URLDecoder.decode(referrer);
            Log.v(TAG, "referrer:" + referrer);

            Uri uri = Uri.parse(referrer);

            // These static fields keep the values for AccountService; only the affiliate id is
            // also persisted through Settings.
            AccountService.REFERRER = referrer;
            AccountService.AFFILIATE_ID = uri.getQueryParameter("af_sub3");
            AccountService.AFFILIATE_TRACK = uri.getQueryParameter("af_sub2");

            Log.v(TAG, "referrer: AFFILIATE_ID:" + AccountService.AFFILIATE_ID);
            Log.v(TAG, "referrer: AFFILIATE_TRACK:" + AccountService.AFFILIATE_TRACK);
            Settings.setAffiliateId(AccountService.AFFILIATE_ID);

            //открываем deeplink из install referrer
            String deepLinkInstall = uri.getQueryParameter("af_sub5");
            Log.v(TAG, "install deeplink:" + deepLinkInstall);

            if (deepLinkInstall != null) {
                // The activity is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK. The same launch flag and deep link extra as a tapped
                // push let AfterPushLauncher handle it the same way.
                Intent notifyIntent = new Intent(LPApplication.getInstance(), AfterPushLauncher.class)
                        .putExtra(GCMIntentService.PARAM_NOTIFICATION, true)
                        .putExtra(GCMIntentService.PARAM_DEEPLINK, deepLinkInstall)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                LPApplication.getInstance().startActivity(notifyIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // The event records the intent extras (or "null"), the exception message and the
            // exception text.
            Map<String, String> messageMap = new HashMap<>();
            messageMap.put("intent", (intent.getExtras() != null) ? intent.getExtras().toString() : "null");
            messageMap.put("error", e.getMessage());
            messageMap.put("error_2", e.toString());

            FlurryAgent.logEvent("INSTALL_REFERRER_3", messageMap);
        }

    }
}
