package ru.zendavex.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.ArrayList;
import java.util.Observer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.AfterPushLauncher;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.AdHelperAdMob;
import ru.zendavex.utill.AdHelperAppodeal;
import ru.zendavex.utill.AdHelperMyTarget;
import ru.zendavex.utill.AdHelperYandex;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.StateHandler;

public class UserHomeActivity extends AppCompatActivity implements Observer {
    private static final String TAG = UserHomeActivity.class.getSimpleName();

    public static BaseFragment fragment;

    private ActionBarDrawerToggle drawerToggle;
    public  AdHelperAdMob        adMobAdHelperInstance;
    public  AdHelperYandex       adHelperYandexInstance;
    public  AdHelperMyTarget     adHelperMyTargetInstance;
    public  AdHelperAppodeal     appodealAdHelperInstance;
    public  static String        fragmentTag;
    public  StateHandler         stateHandler = new StateHandler();
    public  boolean              isStartedFromNotification;
    public  String               deeplink = "";
    public  long                 onResumeClickProtectionTimer;
    private CountDownTimer       timerSaveProfile;
    public  static Action        fireBaseIndexingAction;
    private SettingsContentObserver settingsContentObserver;
    private BroadcastReceiver FireBaseRegistrationBroadcastReceiver;

    public String pushRegistrationToken;

    public boolean isAdMobInterstitialAdReady    = false;
    public boolean isYandexInterstitialAdReady   = false;
    public boolean isMyTargetNativeAdReady       = false;
    public boolean isAppodealInterstitialAdReady = false;

    public volatile static DrawerLayoutAdapter drawerAdapter;

    @Override
    protected void onResume() {
        super.onResume();
        long t1 = System.currentTimeMillis();
        Log.e(TAG, "*** UserHomeActivity.onResume() started:" + this);

        // Status -1 sends the user to the WorksOnServerStub screen instead of the home screen.
        // Clearing the task drops this activity from the back stack, and the return skips all
        // registration below. onPause still runs afterwards and unregisters the observer and
        // receiver that were never registered here.
        if (LPApplication.getInstance().getApplicationStatus() == -1) {
            Intent intent = new Intent(this, WorksOnServerStub.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        LPApplication.getInstance().getGeoLocation().checkIsLocationServicesEnabled(this, false);
        LPApplication.getInstance().setUserHomeActivity(this);

        if (fragmentTag != null) {
            final FragmentManager fm = getSupportFragmentManager();
            final Fragment f = fm.findFragmentByTag(fragmentTag);
            if (f != null) {
                // hide all other fragments and bring the last one to the front
                for (Fragment fra : fm.getFragments()) {
                    // Only views are faded; the fragments stay attached. Fragments with no view or
                    // a null entry in the list are skipped.
                    if (fra != null && fra.getView() != null && !fra.getTag().equals(f.getTag())) {
                        fra.getView().setAlpha(0);
                    }
                }
                if (f.getView() != null) {
                    // Bringing the view to front is deferred 250 ms, and the view is re-checked
                    // because the fragment may have lost its view by the time the runnable fires.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (f != null && f.getView() != null) {
                                f.getView().bringToFront();
                            }
                        }
                    }, 250);
                }
            }
            if (fragment != null && drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(fragment.isRootFragment);
            }
        }

        supportInvalidateOptionsMenu();

        getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsContentObserver);

        LPApplication.getInstance().setAsyncTask(new LPAsyncTask<Void, Void, Void>(null) {
            private long t;
            @Override
            protected Void doInBackground(Void... args) {
                Log.i(TAG, "*** UserHomeActivity.onResume() async started");
                t = System.currentTimeMillis();

                Log.i("TEST", "sendPendingMessages async started");
                sendPendingMessages(0);

                return null;
            }

            @Override
            protected void onPostExecute(Void arg0) {
                // The background work can finish after onPause; GUI updates and registrations are
                // done only while the app is still marked resumed.
                if (LPApplication.getInstance().getResumed()) {
                    Log.i(TAG, "about to update GUI");
                    updateGuiWithUserInfo();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (drawerAdapter != null) {
                                drawerAdapter.notifyDataSetChanged();
                                User user = LPApplication.getInstance().getAccountService().getUser();
                                if (LPApplication.getInstance() != null && user != null) {
                                    String avatarURL = user.avatarURL;
                                    if (!LPApplication.popupWindowInProgress && fragment != null) {
                                        if (avatarURL == null || avatarURL.length() == 0) {
                                            if (!(fragment instanceof MyProfileFragment)) {
                                                // The first time no photo is seen, the clock is
                                                // started rather than the promo shown, so the first
                                                // promo appears an hour later, not at once.
                                                if (Settings.getAppLastUploadPhotoShowPromoTime() == 0) {
                                                    Settings.setAppLastUploadPhotoShowPromoTime();
                                                }
                                                // promo upload photo shows every 60 min
                                                if (System.currentTimeMillis() > Settings.getAppLastUploadPhotoShowPromoTime() + 60 * 60 * 1000) {
                                                    Settings.setAppLastUploadPhotoShowPromoTime();
                                                    showUploadPhoto();
                                                }
                                            }
                                        } else {
                                            showVote();
                                        }
                                    }
                                }
                            }
                        }
                    }, 1500);

                    User user = LPApplication.getInstance().getAccountService().getUser();
                    if (user != null) {
                        processEvents();
                    }

                    LocalBroadcastManager.getInstance(UserHomeActivity.this).registerReceiver(FireBaseRegistrationBroadcastReceiver,
                            new IntentFilter("registrationComplete"));

                    // onPause cancels and nulls the timer, so each resume builds a fresh one. A
                    // timer that ran its full 24 hours also nulls itself in onFinish.
                    if (timerSaveProfile == null) {
                        timerSaveProfile = getTimerSaveProfile();
                    }
                    timerSaveProfile.start();
                    Log.i("TEST", "about to call startLongPollingClientService() " + this);
                    LPApplication.getInstance().startLongPollingClientService();
                    Log.i("TEST", "about to send statistics " + this);

                    new LPAsyncTask<Object, Void, Void>(null) {
                        @Override
                        protected Void doInBackground(Object... params) {
                            SharedPreferences appPreferences;
                            String newStat = "";

                            // The read and the clear happen under AfterPushLauncher.statWriteLock,
                            // so a push arriving meanwhile cannot append to the queue between the
                            // two steps and then have its entry wiped by the clear.
                            synchronized (AfterPushLauncher.statWriteLock) {
                                appPreferences = getSharedPreferences("push_statistics_queue", 0);
                                newStat = appPreferences.getString("push_statistics_queue", "");
                                appPreferences.edit().putString("push_statistics_queue", "").commit();
                            }// load cur & clear stat

                            JSONArray newStatJSONArray = new JSONArray();

                            // An empty queue string is not valid JSON, so parsing throws and the
                            // array stays empty; the send below is then skipped.
                            try {
                                newStatJSONArray = new JSONArray(newStat);
                                try { Log.v("TEST", "SEND STAT:" + newStat.toString()); } catch (Exception e) { }
                            }
                            catch(Exception e) { // there is no newStat
                            }

                            if (newStatJSONArray.length() > 0) {
                                LPResponse resp = LPApplication.getInstance().getAccountService().sendStatistics(newStatJSONArray.toString());
                                // Add new stat to saved if send fail
                                if (!resp.ok && resp.errno != 3) {
                                    synchronized (AfterPushLauncher.statWriteLock) {
                                        appPreferences = getSharedPreferences("push_statistics_queue", 0);
                                        String saveStatStr = appPreferences.getString("push_statistics_queue", "");

                                        JSONArray saveStatJSONArray = new JSONArray();

                                        // An empty or unparsable saved value starts a fresh array,
                                        // so the failed batch is still written back alone.
                                        if (saveStatStr.length() > 0) {
                                            try {
                                                saveStatJSONArray = new JSONArray(saveStatStr);
                                                try { Log.v("TEST", "NEW STAT IN:" + saveStatStr.toString() + " " + this); } catch (Exception e) { e.printStackTrace(); }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        try {
                                            for (int i = 0; i < newStatJSONArray.length(); i++) {
                                                saveStatJSONArray.put(newStatJSONArray.getJSONObject(i));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }// add new stat to saved stat

                                        appPreferences.edit().putString("push_statistics_queue", saveStatJSONArray.toString()).commit();
                                    }
                                }
                            }

                            return null;
                        }
                    }.executeInThreadPool();

                    Log.i(TAG, "*** UserHomeActivity.onResume() async completed in " + (System.currentTimeMillis() - t) + " ms");
                }
            }
        });

        // The flag is set after the async task is handed off. onPostExecute reads it later on the
        // main thread, so it is already true when that check runs.
        LPApplication.getInstance().setResumed(true);

        // Records the resume time so clicks that arrive right after resuming can be told apart.
        onResumeClickProtectionTimer = System.currentTimeMillis();

        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... voids) {
                // The token is fetched off the main thread and reported only when non-empty.
                // "appactivity" 2 is sent on every resume, paired with 1 in onStop.
                if (UserHomeActivity.getInstance() != null) {
                    UserHomeActivity.getInstance().pushRegistrationToken = FirebaseInstanceId.getInstance().getToken();
                    if (UserHomeActivity.getInstance().pushRegistrationToken != null && UserHomeActivity.getInstance().pushRegistrationToken.length() > 0) {
                        LPApplication.getInstance().getAccountService().sendServerNotify("fb_token", pushRegistrationToken);
                    }
                    LPApplication.getInstance().getAccountService().sendServerNotify("appactivity", "2");
                }
                return null;
            }
        }.executeInThreadPool();

        // Waits 2 seconds after resume, then requests a new ad only from helpers that exist and
        // whose ad is not already marked ready, so no ad is loaded twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UserHomeActivity.this.adMobAdHelperInstance != null && !UserHomeActivity.this.isAdMobInterstitialAdReady) {
                    adMobAdHelperInstance.requestNewInterstitial(UserHomeActivity.this);
                }
                if (UserHomeActivity.this.adHelperYandexInstance != null && !UserHomeActivity.this.isYandexInterstitialAdReady) {
                    adHelperYandexInstance.requestNewInterstitial(UserHomeActivity.this);
                }
                if (UserHomeActivity.this.adHelperMyTargetInstance != null && !UserHomeActivity.this.isMyTargetNativeAdReady) {
                    adHelperMyTargetInstance.requestNewNativeBanner();
                }

            }
        }, 2000);

        Log.e(TAG, "*** UserHomeActivity.onResume() completed in " + (System.currentTimeMillis() - t1) + " ms");
    }

    /**
     * Counts a page view, then shows at most one offer, in priority order: trial promo, premium
     * promo, AdMob interstitial, then Appodeal interstitial. Only the first branch whose
     * conditions hold runs. The current user is dereferenced without a null check, so a user must
     * be signed in.
     */
    private static void processPageChangeEvent() {
        FireBaseRemoteConfigHelper.increasePageViewCounts();

        User currentUser = LPApplication.getInstance().getAccountService().getUser();
        if (currentUser.isTrialSubscribeEnabled   && FireBaseRemoteConfigHelper.canShowTrialPromo(currentUser.isStar)) {
            final ArrayList<NameValuePair> statParams = new ArrayList<NameValuePair>();
            statParams.add(new BasicNameValuePair("origin", "promotrial"));
            statParams.add(new BasicNameValuePair("event", "purchase"));
            // The payment request is delayed by the remote-config ad timeout. The statistics
            // events are sent right away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite_trial", statParams);
                }
            }, FireBaseRemoteConfigHelper.getAdverShowTimeout());
            LPApplication.sendGoogleAnalyticsEvent("event", "promo", "elite", null);
            LPApplication.sendFireBaseEvent("trial_premium_promo", null);
        } else
        if (FireBaseRemoteConfigHelper.canShowPremiumPromo(currentUser.isStar)) {
            final ArrayList<NameValuePair> statParams = new ArrayList<NameValuePair>();
            statParams.add(new BasicNameValuePair("origin", "organic"));
            statParams.add(new BasicNameValuePair("event", "purchase"));
            LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "19");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LPApplication.getInstance().getAccountService().setBuyPremiumListener(null, 0, false, statParams).run();
                }
            }, FireBaseRemoteConfigHelper.getAdverShowTimeout());
            LPApplication.sendFireBaseEvent("show_premium_promo", null);
        } else
        if (getInstance() != null && getInstance().adMobAdHelperInstance != null && FireBaseRemoteConfigHelper.canShowOnPageChangedAd(LPApplication.getInstance().getAccountService().getUser().isStar) && getInstance().isAdMobInterstitialAdReady
                && getInstance().adMobAdHelperInstance.mPublisherInterstitialAd != null) {
            getInstance().adMobAdHelperInstance.mPublisherInterstitialAd.show();
        } else
        if (getInstance() != null && getInstance().appodealAdHelperInstance != null && FireBaseRemoteConfigHelper.canShowOnPageChangedAd(LPApplication.getInstance().getAccountService().getUser().isStar) && getInstance().isAppodealInterstitialAdReady) {
            // Appodeal is shown after the remote-config timeout. The instance is re-read at that
            // moment because the activity may have gone away, and exceptions from show are
            // swallowed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getInstance() != null) {
                            getInstance().appodealAdHelperInstance.show();
                        }
                    } catch (Exception e) {}
                }
            }, FireBaseRemoteConfigHelper.getAdverShowTimeout());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared first so any resume callbacks still pending see the activity as paused and skip
        // GUI work.
        LPApplication.getInstance().setResumed(false);

        stateHandler.pause();

        // The periodic timer is stopped before the final save; saveProfile(true) is the pause-time
        // save, while ticks call saveProfile(false).
        if (timerSaveProfile != null) {
            timerSaveProfile.cancel();
            timerSaveProfile = null;
        }
        saveProfile(true);
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);

        if (LPApplication.getInstance().getGeoLocation() != null) {
            LPApplication.getInstance().getGeoLocation().stopLocationUpdates();
        }

        Log.i(TAG, "about to call stopLongPollingClientService()");
        LPApplication.getInstance().stopLongPollingClientService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(FireBaseRegistrationBroadcastReceiver);

        // Ends the indexing action started for the current content and clears it so it is not
        // ended twice.
        if (fireBaseIndexingAction != null) {
            FirebaseUserActions.getInstance().end(fireBaseIndexingAction);
            fireBaseIndexingAction = null;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The state handler is resumed in onPostResume, after fragments have resumed, and paused
        // in onPause.
        stateHandler.resume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Reports "appactivity" 1 on stop, the counterpart of the 2 sent on each resume.
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... voids) {
                LPApplication.getInstance().getAccountService().sendServerNotify("appactivity", "1");
                return null;
            }
        }.executeInThreadPool();
    }

    private void checkStartFromNotification() {
        Bundle extras = getIntent().getExtras();
        // A missing extras bundle means not started from a notification and no deeplink. deeplink
        // becomes null here, not the empty string it starts as.
        isStartedFromNotification = extras != null ? extras.getBoolean("isStartedFromNotification") : false;
        deeplink = extras != null ? extras.getString("deeplink") : null;
        Log.v("TEST", "checkStartFromNotification:" + isStartedFromNotification);
    }

    private CountDownTimer getTimerSaveProfile() {
        // saves the profile every 10 seconds for up to 24 hours
        return new CountDownTimer(1000 * 60 * 60 * 24, 1000 * 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A failing save is logged so one bad tick does not stop the timer.
                try {
                    saveProfile(false);
                } catch (final Exception e) {
                    Log.e(TAG, "", e);
                }
            }

            @Override
            public void onFinish() {
                timerSaveProfile = null;
            }
        };
    }
}
