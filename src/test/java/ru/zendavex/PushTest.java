/*
 * Tests push handling end to end against the in-process server store. Every test first creates
 * Anna and Bob and signs Anna in. A push is delivered by starting GCMIntentService with the push's
 * key/value pairs as extras, and the notification is read back from the shadow
 * NotificationManager. Its content intent is then replayed through AfterPushLauncher, either to a
 * home screen that was paused and is then resumed, or on a cold start through the splash screen.
 * Other tests fire a token refresh and count the fb_token reports, and check that no notification
 * appears once logged out.
 */
package ru.zendavex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ru.zendavex.app.AfterPushLauncher;
import ru.zendavex.app.GCMIntentService;
import ru.zendavex.backend.FirebaseOnTokenRefreshListenerService;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserFragment;
import ru.zendavex.utill.Settings;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push delivered to GCMIntentService shows a notification; tapping it (AfterPushLauncher)
 * opens the screen it names, on a running app or on a cold start; a refreshed push token reaches
 * the server.
 */
public class PushTest extends AppTestBase {
    /**
     * me is the signed-in receiver of each push, and bob is the sender whose login the pushes
     * carry.
     */
    private Store.Account me, bob;

    @Test
    public void messagePushShowsANotificationAndTappingItOpensTheChat() throws Exception {
        logIn();
        server.store.sendMessage(bob, me, "Hello Anna", null);
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // setup() takes the home activity through create, start and resume. The pause and stop
        // below then leave it in the background before the push arrives.
        ActivityController<UserHomeActivity> home = Robolectric.buildActivity(UserHomeActivity.class, nextStarted("the home screen")).setup();
        waitFor("the home screen settled", () -> UserHomeActivity.fragment != null);
        home.pause().stop();

        // The pid "7" is what the statistics report must later carry as "ext":"7" once the opened
        // push is counted.
        push("type", "1", "sender", bob.login, "message", "Bob: Hello Anna", "pid", "7");
        Notification notification = onlyNotification();
        assertEquals("Bob: Hello Anna", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        start(AfterPushLauncher.class, shadowOf(notification.contentIntent).getSavedIntent());
        // The launcher only brings the existing activity back, so the test drives it through
        // restart to postResume for the chat to be shown.
        home.restart().start().resume().postResume();
        waitFor("the chat with bob", () -> {
            CurrentChatFragment chat = (CurrentChatFragment) home.get().getSupportFragmentManager().findFragmentByTag(UserHomeActivity.CHAT_TAG);
            return chat != null && bob.login.equals(chat.getOtherUser().login);
        });
        waitFor("the opened push counted on the server", () -> {
            // The reports are copied before the loop, so that reports appended while it runs
            // cannot disturb the iteration.
            for (JSONObject report : new java.util.ArrayList<>(server.store.reports)) {
                if ("statistics".equals(report.optString("report")) && report.optString("data").contains("\"ext\":\"7\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void messagePushOpensTheChatOnAColdStart() throws Exception {
        logIn();
        // No pid here; this test only checks which screen a cold start opens.
        push("type", "1", "sender", bob.login, "message", "Bob: Hello Anna");

        UserHomeActivity home = tapOnAColdStart();
        waitFor("the chat with bob", () -> {
            CurrentChatFragment chat = (CurrentChatFragment) home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.CHAT_TAG);
            return chat != null && bob.login.equals(chat.getOtherUser().login);
        });
    }

    @Test
    public void deepLinkPushOpensTheProfileOnAColdStart() throws Exception {
        logIn();
        // Type 9 carries no sender. The screen to open comes only from the deeplink, which names
        // bob's login.
        push("type", "9", "message", "Bob likes you", "deeplink", "dom2app://user/view?login=" + bob.login);

        UserHomeActivity home = tapOnAColdStart();
        waitFor("bob's profile", () -> {
            ViewUserFragment profile = (ViewUserFragment) home.getSupportFragmentManager().findFragmentByTag(ViewUserFragment.class.getName());
            return profile != null && profile.getView() != null && dump(profile.getView()).contains("Bob");
        });
    }

    @Test
    public void refreshedTokenReachesTheServer() throws Exception {
        logIn();
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        start(UserHomeActivity.class, nextStarted("the home screen"));
        waitFor("the token sent on resume", () -> me.pushToken != null);
        // Clearing the token makes the wait below pass only on the send caused by the refresh.
        // before marks where the new reports start.
        me.pushToken = null;
        int before = server.store.reports.size();

        // Flags 0 and start id 1, as a system start of the refresh service would pass them.
        Robolectric.buildService(FirebaseOnTokenRefreshListenerService.class).create().startCommand(0, 1);
        waitFor("the refreshed token on the server", () -> FirebaseInstanceId.getInstance().getToken().equals(me.pushToken));
        // the home screen's receiver is on once, so the token is sent once
        Thread.sleep(1000);
        // The sleep and the looper flush give a second, late send the chance to arrive before the
        // count, so a duplicate would make it 2.
        ShadowLooper.idleMainLooper();
        int sent = 0;
        // The server appends reports under this lock, so the slice is read while no appends
        // happen.
        synchronized (server.store) {
            for (JSONObject report : server.store.reports.subList(before, server.store.reports.size())) {
                sent += "fb_token".equals(report.optString("key")) ? 1 : 0;
            }
        }
        assertEquals(1, sent);
    }

    @Test
    public void noNotificationAfterLoggingOut() throws Exception {
        logIn();
        // Only the logged-in flag is cleared; the account's session from logIn stays in place.
        Settings.setLoggedIn(false);

        push("type", "1", "sender", bob.login, "message", "Bob: Hello Anna");
        assertTrue(notifications().isEmpty());
    }

    private void logIn() {
        me = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        bob = server.store.createAccount("bob@example.com", "secret2", "Bob", 1, "1.2.1990");
        assertTrue(app.getAccountService().authUser(me.login, "secret1", false, false, false, false, null, null).ok);
    }

    /** Taps the only notification with the app not running: the splash, then the home screen. */
    private UserHomeActivity tapOnAColdStart() throws Exception {
        // The tap goes to AfterPushLauncher, which must hand over to the splash screen rather than
        // to the home screen.
        start(AfterPushLauncher.class, shadowOf(onlyNotification().contentIntent).getSavedIntent());
        Intent splash = nextStarted("the splash screen");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        start(SplashActivity.class, splash);
        return start(UserHomeActivity.class, nextStarted("the home screen"));
    }

    /** Delivers a push as Firebase does: the messaging service started with the push's data. */
    private void push(String... data) {
        Intent intent = new Intent(app, GCMIntentService.class);
        // The arguments are read in key/value pairs; for example ("type","1","sender","bob") gives
        // two extras. An odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification onlyNotification() {
        List<Notification> shown = notifications();
        // Exactly one notification must be shown, so a duplicate or a missing one fails here.
        assertEquals(1, shown.size());
        return shown.get(0);
    }
}
