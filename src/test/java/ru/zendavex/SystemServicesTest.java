/*
 * Exercises services that work outside a single screen. Location updates fed through Robolectric's
 * location shadow must reach the signed-in account on the server, unless sending is turned off. An
 * install-referrer broadcast must store the affiliate and open its deep link, a locale change must
 * schedule a restart of the splash, and the indexing service must publish a saved user. Most tests
 * first call openHome, which creates the accounts me and bob and signs in. The referrer state the
 * tests touch is static, so forgetReferrer clears it after every test.
 */
package ru.zendavex;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.security.Permission;

import ru.zendavex.app.AfterPushLauncher;
import ru.zendavex.app.GCMIntentService;
import ru.zendavex.app.InstallReferrerReceiver;
import ru.zendavex.app.LocaleChangedReceiver;
import ru.zendavex.backend.AccountService;
import ru.zendavex.backend.IndexingService;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.Settings;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location upload, the install-referrer and locale-change receivers, and app
 * indexing. (Ads are off in this build.)
 */
public class SystemServicesTest extends AppTestBase {
    /**
     * Set by openHome: me is the signed-in account whose mapX and mapY the location tests read,
     * and bob is a second user for indexing. Both stay null in a test that never calls openHome.
     */
    private Store.Account me, bob;

    @After
    public void forgetReferrer() {
        // process-wide state the referrer sets, which a new process would not have
        AccountService.REFERRER = null;
        AccountService.AFFILIATE_ID = null;
        AccountService.AFFILIATE_TRACK = null;
        // The demo flag is cleared too, since the referrer test drives the home screen into demo
        // mode.
        UserHomeActivity.demoModeIsActive = false;
    }

    @Test
    public void newLocationReachesTheServer() throws Exception {
        ShadowLocationManager locations = gpsAllowed();
        openHome();
        // Waiting for a registered GPS request makes sure simulateLocation below has a listener to
        // reach.
        waitFor("location updates requested", () -> !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        locations.simulateLocation(moscow());

        // Waiting until both coordinates are non-zero shows the upload arrived. The test with
        // sending off shows a new account's position stays at 0.
        waitFor("the position on the server", () -> me.mapX != 0 && me.mapY != 0);
        // The server must hold exactly the app's last X and Y, with no change the assertions would
        // notice.
        assertEquals(app.getGeoLocation().getLastX(), me.mapX);
        assertEquals(app.getGeoLocation().getLastY(), me.mapY);
    }

    @Test
    public void noLocationReachesTheServerWhenSendingIsOff() throws Exception {
        // The last known fix is set before the app starts, so the app has a position without any
        // simulated update.
        gpsAllowed().setLastKnownLocation(LocationManager.GPS_PROVIDER, moscow());
        Settings.setSendUserLocationPermissionIsEnabled(false);

        openHome();
        waitFor("the fix read on connecting", () -> app.getGeoLocation() != null && app.getGeoLocation().getLastX() != 0);
        // The sleep and the main-looper idle give any upload time to run before the zero checks.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, me.mapX);
        assertEquals(0, me.mapY);
    }

    @Test
    public void installReferrerKeepsTheAffiliateAndOpensItsDeepLink() throws Exception {
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setClass(app, InstallReferrerReceiver.class)
                .putExtra("referrer", "af_sub3%3D115928%26af_sub2%3Dspring%26af_sub5%3Ddom2app%3A%2F%2Fuser%2Fview%3Flogin%3Du1001");
        app.sendBroadcast(install);
        // The receiver hands the deep link to AfterPushLauncher in the PARAM_DEEPLINK extra.
        Intent launched = nextStarted("the deep link of the install");
        assertEquals(AfterPushLauncher.class.getName(), launched.getComponent().getClassName());
        assertEquals("dom2app://user/view?login=u1001", launched.getStringExtra(GCMIntentService.PARAM_DEEPLINK));
        // The affiliate id is read back through Settings, while the track is read from the static
        // field that forgetReferrer clears.
        assertEquals("115928", Settings.getAffiliateId());
        assertEquals("spring", AccountService.AFFILIATE_TRACK);

        // this affiliate's users get the demo: the home screen starts on the own profile
        UserHomeActivity home = openHome();
        // The demo shows as the fragment tagged MY_PROFILE_TAG on the home screen.
        waitFor("the own profile", () -> home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MY_PROFILE_TAG) != null);
    }

    @Test
    public void localeChangeRestartsTheAppFromTheSplash() throws Exception {
        SecurityManager before = System.getSecurityManager();
        // The replacement manager lets every permission check through, including the one for
        // restoring the old manager in finally. Only a process exit is turned into a
        // SecurityException, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the process would end here");
            }
        });
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).setClass(app, LocaleChangedReceiver.class));
            // Idling the main looper runs what the receiver posted, while the exit block is still
            // in place.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        } finally {
            // Restored whatever happens, so later tests run without the exit block.
            System.setSecurityManager(before);
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertNotNull(restart);
        // The restart is scheduled as an alarm whose PendingIntent holds an Intent for
        // SplashActivity.
        Intent splash = shadowOf(restart.operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void indexingPublishesTheKnownUsers() throws Exception {
        openHome();
        OtherUser known = app.getAccountService().loadOtherUser(bob.login);
        // Saving bob locally is what makes him a known user for the indexing service.
        known.saveUser();

        Robolectric.buildService(IndexingService.class, new Intent("com.google.firebase.appindexing.UPDATE_INDEX")
                .setClass(app, IndexingService.class)).create().startCommand(0, 1);
        waitFor("bob in the index", () -> {
            for (Indexable indexable : FirebaseAppIndex.getInstance().getIndexed()) {
                // Matches on the Indexable's text, which must contain both bob's /user/ path and
                // his name.
                if (indexable.toString().contains("/user/" + bob.login) && indexable.toString().contains("Bob")) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Grants the location permissions and turns GPS on; returns the location manager's shadow. */
    private ShadowLocationManager gpsAllowed() {
        // Both location permissions are granted so that neither permission check stands in the way
        // of location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    /** A fresh GPS fix in Moscow. */
    private static Location moscow() {
        Location moscow = new Location(LocationManager.GPS_PROVIDER);
        moscow.setLatitude(55.7558);
        moscow.setLongitude(37.6173);
        // Stamped with the current time so the fix counts as recent.
        moscow.setTime(System.currentTimeMillis());
        return moscow;
    }

    /**
     * Creates fresh accounts for me and bob, signs in as me, and starts the home screen that the
     * splash opens.
     */
    private UserHomeActivity openHome() throws Exception {
        me = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        bob = server.store.createAccount("bob@example.com", "secret2", "Bob", 1, "1.2.1990");
        assertTrue(app.getAccountService().authUser(me.login, "secret1", false, false, false, false, null, null).ok);
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return start(UserHomeActivity.class, nextStarted("the home screen"));
    }
}
