/*
 * Checks the two ways a signed-in user ends the session: the logout row in the settings, and the
 * dev menu's server URL field. That field rejects a malformed URL with a toast; a valid URL is
 * stored and logs the user out. Both tests end in assertLoggedOut. It waits for the home screen to
 * finish, skips intents until it reaches the login screen, checks the login flag and status 0, and
 * then relaunches through the splash. Sign-in and view helpers come from MyProfileTest.
 */
package ru.zendavex;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.Settings;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.zendavex.MyProfileTest.fragment;
import static ru.zendavex.MyProfileTest.signIn;
import static ru.zendavex.MyProfileTest.tap;
import static ru.zendavex.MyProfileTest.withText;

/** Log out from the settings, and the dev menu's change of the server URL, which logs out. */
public class LogoutTest extends AppTestBase {

    private static final String NEW_URL = "http://api.zendavex.ru:8080/api/v2/";

    @Test
    public void logsOutFromTheSettingsToTheLoginScreen() throws Exception {
        UserHomeActivity home = signIn(this, account());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.getChildAt(0).findViewById(R.id.profile_settings).performClick();
        // The settings screen is the fragment under EDIT_PROFILE_TAG. The logout row is then found
        // in its list by its text.
        waitFor("the settings", () -> fragment(home, UserHomeActivity.EDIT_PROFILE_TAG) != null);

        tap(withText(home.findViewById(R.id.my_profile_personal_list), app.getString(R.string.scr_settings_logout)));
        assertLoggedOut(home);
    }

    @Test
    public void theDevMenuChangesTheServerAndLogsOut() throws Exception {
        UserHomeActivity home = signIn(this, account());
        openDevMenu(home);
        idleFor(1500); // the menu takes taps a moment after it opens

        TextView url = (TextView) home.findViewById(R.id.complain_text);
        url.setText("http://example.com/api/");
        click(home, R.id.complain_btn_ok);
        // The first URL is refused and the home screen stays open, so the format check runs before
        // any logout.
        waitFor("the format toast", () -> "Неверный формат URL".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(home.isFinishing());

        url.setText(NEW_URL);
        click(home, R.id.complain_btn_ok);
        assertLoggedOut(home);
        // Both the stored URL and the live static must change.
        assertEquals(NEW_URL, Settings.getLastBaseUrl());
        assertEquals(NEW_URL, LPApplication.BASE_SERVER_API_URL);
    }

    private Store.Account account() {
        return server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
    }

    /** The home screen closes, the login screen opens, and a new start finds no session. */
    private void assertLoggedOut(UserHomeActivity home) throws Exception {
        waitFor("the home screen to close", home::isFinishing);
        idleFor(500); // the login screen opens after the API token is sent, half a second later
        Intent next;
        // Intents come back in start order, so this loop drops those started earlier, including
        // any without a component, until it reaches the login screen's.
        do {
            next = nextStarted("the login screen"); // past anything the home screen started before
        } while (next.getComponent() == null || !LoginMainActivity.class.getName().equals(next.getComponent().getClassName()));
        assertFalse(Settings.isLoggedIn());
        assertEquals(0, app.getApplicationStatus());

        // The launcher intent replays a cold start. With the login flag cleared, the splash must
        // route to the login screen.
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        next = nextScreen("the login screen after a new start");
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Opens my karma profile from the anonymous chats and taps its hidden corner until the dev menu opens. */
    private void openDevMenu(UserHomeActivity home) throws Exception {
        MyProfileTest.openMyKarmaProfile(home);
        waitFor("my karma", () -> home.findViewById(R.id.dm) != null);

        View corner = home.findViewById(R.id.dm);
        // The loop makes eleven taps, i from 0 to 10 inclusive. Each is a down and an up at the
        // same instant at point (1, 1) of the view. The wait below, not the loop, checks that they
        // were enough.
        for (int i = 0; i <= 10; i++) {
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
            corner.dispatchTouchEvent(down);
            MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0);
            corner.dispatchTouchEvent(up);
        }
        waitFor("the dev menu", () -> fragment(home, UserHomeActivity.DEV_MENU_TAG) != null && home.findViewById(R.id.complain_btn_ok) != null);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs whatever was posted with a
        // delay up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
