/*
 * Tests the rules, no-connection and maintenance screens by following the chain of activities the
 * app starts. An action fires, `nextStarted` yields the next Intent the app launched, and the test
 * starts that activity itself with `start`. Network loss is produced through Robolectric's
 * `ShadowConnectivityManager`, and server downtime through the store's `maintenance` flag. Each
 * test then restores the condition and checks that the screen finishes and the flow moves on.
 * `clickButton` and `find` locate buttons by their label.
 */
package ru.zendavex;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.concurrent.atomic.AtomicReference;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.LoginCreateUserActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.NoConnectionActivity;
import ru.zendavex.ui.RulesActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.WorksOnServerStub;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, the no-connection screen and the server-maintenance screen (errno 1000). */
public class InfoScreensTest extends AppTestBase {

    @Test
    public void theRulesOpenFromTheRegistrationForm() throws Exception {
        LoginCreateUserActivity create = start(LoginCreateUserActivity.class, null);
        click(create, R.id.terms_and_conditions);
        Intent rules;
        do {
            rules = nextStarted("the rules");
        } while (rules.getComponent() == null); // past the permission requests of the form
        assertEquals(RulesActivity.class.getName(), rules.getComponent().getClassName());

        RulesActivity screen = start(RulesActivity.class, rules);
        // The rules are handed to the WebView as data; the shadow records the last `loadData`
        // call, so the check reads the HTML passed in rather than anything rendered.
        String page = shadowOf((WebView) screen.findViewById(R.id.txt_rules)).getLastLoadData().data;
        assertTrue(page, page.contains("Terms of use") && page.contains("18 years old"));
    }

    @Test
    public void aLostConnectionShowsTheNoConnectionScreenUntilItIsBack() throws Exception {
        Store.Account anna = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        // Signing in through the service and setting the auth status directly makes the request
        // below run as a signed-in user without going through the login screens.
        assertTrue(app.getAccountService().authUser(anna.login, "secret1", false, false, false, false, null, null).ok);
        app.setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class));
        // The current network info is kept so it can be restored later, which is what lets the
        // stub close.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        AtomicReference<LPResponse> reply = new AtomicReference<>();
        // The request runs off the main thread because it does not return while offline; the
        // AtomicReference carries its reply back to the test thread.
        new Thread(() -> reply.set(app.getAccountService().initUser())).start(); // any request of the home screen

        Intent stub = nextStarted("the no-connection screen");
        assertEquals(NoConnectionActivity.class.getName(), stub.getComponent().getClassName());
        NoConnectionActivity screen = start(NoConnectionActivity.class, stub);
        // Neither Back nor Retry may close the screen while there is no network, which the next
        // assertion checks.
        screen.onBackPressed();
        clickButton(screen, "Retry");
        assertFalse("it stays while offline", screen.isFinishing());

        connectivity.setActiveNetworkInfo(network);
        // Restoring the active network makes the screen finish by itself, after which the waiting
        // request completes with `ok`.
        waitFor("the screen to close", screen::isFinishing);
        waitFor("the request to go through", () -> reply.get() != null);
        assertTrue(reply.get().ok);
    }

    @Test
    public void maintenanceShowsTheStubUntilTheServerIsBack() throws Exception {
        server.store.maintenance = true;
        // The launcher intent from the package manager starts the splash as a launcher tap would.
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent stub = nextStarted("the maintenance screen");
        assertEquals(WorksOnServerStub.class.getName(), stub.getComponent().getClassName());
        assertEquals(LPApplication.APP_STATUS_STUB, app.getApplicationStatus());

        // Maintenance is cleared before Retry, so the splash that follows can reach the login
        // screen.
        server.store.maintenance = false;
        WorksOnServerStub screen = start(WorksOnServerStub.class, stub);
        clickButton(screen, "Retry");
        Intent splash = nextStarted("the splash");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        start(SplashActivity.class, splash);
        // No one is signed in, so the splash continues to `LoginMainActivity`.
        assertEquals(LoginMainActivity.class.getName(), nextStarted("the login screen").getComponent().getClassName());
    }

    /** Clicks the button with this text (the stub screens' buttons have no id). */
    private static void clickButton(Activity activity, String text) {
        Button button = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        // Draining the main looper makes the activity starts and finish triggered by the click
        // visible to the caller's next check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Button find(View view, String text) {
        // `contentEquals` compares the label as a CharSequence whatever its concrete type. The
        // search is depth-first and returns the first match in child order.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
