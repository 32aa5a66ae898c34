/*
 * Drives the login form against the test server: each test seeds an account in server.store,
 * starts a screen, types into its fields and taps OK, then checks the next started intent, a toast
 * or the application status. The main path goes from LoginMainActivity to the form, then to
 * SplashActivity, then to UserHomeActivity. The error paths check that the form stays open. The
 * captcha test lowers the store's failure threshold, reads the form's private token by reflection
 * and gets the matching answer from the store.
 */
package ru.zendavex;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.LoginAuthorizationActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Log in with login and password, and its error paths (empty field, wrong password, captcha). */
public class LoginTest extends AppTestBase {

    @Test
    public void logsInWithLoginAndPasswordToTheHomeScreen() throws Exception {
        // The status given here, 2, is the value the test later expects from
        // app.getApplicationStatus().
        server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        LoginMainActivity main = start(LoginMainActivity.class, null);
        click(main, R.id.login_btn_auth);
        // The form is started with the intent the main screen launched, so it gets the same extras
        // a real tap would give it.
        LoginAuthorizationActivity login = start(LoginAuthorizationActivity.class, nextStarted("the login form"));

        type(login, R.id.user_login, "anna@example.com");
        type(login, R.id.user_password, "secret1");
        click(login, R.id.login_auth_btn_ok);

        // A successful login must both start the splash and finish the form, and the two
        // assertions after this check each one.
        Intent splash = nextStarted("the splash after the login");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(2, app.getApplicationStatus());
        assertEquals("Anna", app.getAccountService().getUser().name);

        // The home screen starts only after the splash itself has run with the intent it was
        // given.
        start(SplashActivity.class, splash);
        assertEquals(UserHomeActivity.class.getName(), nextStarted("the home screen").getComponent().getClassName());
    }

    @Test
    public void anEmptyPasswordIsNotSent() throws Exception {
        LoginAuthorizationActivity login = start(LoginAuthorizationActivity.class, null);
        type(login, R.id.user_login, "anna@example.com");
        // Two spaces count as an empty password. No account exists in this test, so any rejection
        // must come from the form itself.
        type(login, R.id.user_password, "  ");
        click(login, R.id.login_auth_btn_ok);

        // The toast is checked at once, without waitFor, so it must come from the click and not
        // from a network reply.
        assertEquals(app.getString(R.string.err_username_password_null), ShadowToast.getTextOfLatestToast());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        LoginAuthorizationActivity login = start(LoginAuthorizationActivity.class, null);
        type(login, R.id.user_login, "anna@example.com");
        type(login, R.id.user_password, "wrong11");
        click(login, R.id.login_auth_btn_ok);

        // The reply arrives later, so the test waits for it. The toast shows the server's own
        // message text.
        waitFor("the error toast", () -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!login.isFinishing());
        assertTrue(app.getApplicationStatus() < 2);
    }

    @Test
    public void repeatedFailuresAskForACaptchaThatCanBeSent() throws Exception {
        server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        // With the threshold at one, the single failed attempt below makes the next try meet a
        // captcha, even with the right password.
        server.store.captchaAfterFailures = 1;
        LoginAuthorizationActivity login = start(LoginAuthorizationActivity.class, null);
        type(login, R.id.user_login, "anna@example.com");
        type(login, R.id.user_password, "wrong11");
        click(login, R.id.login_auth_btn_ok);
        waitFor("the error toast", () -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.user_password, "secret1");
        click(login, R.id.login_auth_btn_ok);
        waitFor("the captcha popup", () -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
        EditText code = (EditText) LPApplication.currentPopupWindow.getContentView().findViewById(R.id.activity_captcha_code);
        waitFor("the captcha picture", code::isEnabled);

        // The token is kept only in a private field of the form, so it is read by reflection. The
        // store returns the code it issued for that token.
        String answer = server.store.captchaCode(field(login, "captchaToken"));
        assertNotNull(answer);
        code.setText(answer);
        LPApplication.currentPopupWindow.getContentView().findViewById(R.id.activity_captcha_btn_ok).performClick();
        // Either a cleared reference or a hidden popup counts as closed.
        waitFor("the popup to close", () -> LPApplication.currentPopupWindow == null || !LPApplication.currentPopupWindow.isShowing());

        // the captcha is solved: the login now goes through
        click(login, R.id.login_auth_btn_ok);
        assertEquals(SplashActivity.class.getName(), nextStarted("the splash").getComponent().getClassName());
    }

    /**
     * getDeclaredField does not search superclasses, so the field must be declared on the runtime
     * class of the target. If the field is not a String, the cast throws ClassCastException.
     */
    private static String field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(target);
    }
}
