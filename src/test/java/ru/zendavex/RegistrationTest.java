/*
 * Walks the sign-up screens in order: the main login screen, the registration form, the optional
 * captcha popup, the location screen and then home. Each screen is started from the intent the
 * previous one launched, taken with nextStarted or nextScreen. The field checks are tested by
 * reading the latest toast after the submit tap, and the outcomes on the server through
 * Store.account. The captcha answer comes from the server store itself, keyed by the token the
 * client is waiting on.
 */
package ru.zendavex;

import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.LoginCreateUserActivity;
import ru.zendavex.ui.LoginCreateUserLocationActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.UserHomeActivity;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register by e-mail, the field checks, and the choice of a location the server asks for (errno 3). */
public class RegistrationTest extends AppTestBase {

    @Test
    public void registersByEmailAnsweringACaptchaChoosingALocationAndLandsHome() throws Exception {
        // Makes the server demand a captcha on registration, so the popup appears after
        // submitting.
        server.store.captchaOnRegistration = true;
        LoginMainActivity main = start(LoginMainActivity.class, null);
        click(main, R.id.login_btn_create_new);
        LoginCreateUserActivity create = start(LoginCreateUserActivity.class, nextStarted("the registration form"));
        fill(create, "bella@example.com", "password1", "Bella");
        click(create, R.id.login_create_new_btn_ok);

        waitFor("the captcha popup", () -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
        EditText code = (EditText) LPApplication.currentPopupWindow.getContentView().findViewById(R.id.activity_captcha_code);
        // The code field is enabled only once the picture has loaded.
        waitFor("the captcha picture", code::isEnabled);
        // The answer is looked up by the pending captcha's token, so it matches the picture shown.
        code.setText(server.store.captchaCode(pendingCaptchaToken()));
        LPApplication.currentPopupWindow.getContentView().findViewById(R.id.activity_captcha_btn_ok).performClick();

        // After the captcha the server asks for a location, so the next screen must be the
        // location one.
        Intent next = nextScreen("the location screen");
        assertEquals(LoginCreateUserLocationActivity.class.getName(), next.getComponent().getClassName());
        LoginCreateUserLocationActivity location = start(LoginCreateUserLocationActivity.class, next);
        // Types a partial name and takes the first suggestion the server returns.
        chooseFirstSuggestion(location, "Мос");
        click(location, R.id.login_enter_location_btn_ok);

        assertEquals(UserHomeActivity.class.getName(), nextScreen("the home screen").getComponent().getClassName());
        Store.Account account = server.store.account("bella@example.com");
        assertNotNull(account);
        assertEquals("Bella", account.name);
        // The city the server stored from the chosen suggestion.
        assertEquals(4400, account.city);
        assertEquals(2, app.getApplicationStatus());
        assertEquals("Bella", app.getAccountService().getUser().name);
    }

    @Test
    public void theFieldsAreCheckedBeforeSending() throws Exception {
        LoginCreateUserActivity create = start(LoginCreateUserActivity.class, null);
        fill(create, "not-an-email", "password1", "Bella");
        // Each bad field gives its own toast, checked in the order email, password, nickname.
        assertToastAfterCreate(create, R.string.err_registration_email_not_valid);

        // "short" has five characters and is refused, while the nine-character "password1" passes.
        fill(create, "bella@example.com", "short", "Bella");
        assertToastAfterCreate(create, R.string.err_registration_pass_not_specified);

        // A single space counts as no name.
        fill(create, "bella@example.com", "password1", " ");
        assertToastAfterCreate(create, R.string.err_registration_name_not_specified);

        // The checks run before any request, so no account was made.
        assertNull(server.store.account("bella@example.com"));
    }

    @Test
    public void anEmailInUseIsRefused() throws Exception {
        server.store.createAccount("bella@example.com", "secret1", "Bella", 2, "1.2.1995");
        LoginCreateUserActivity create = start(LoginCreateUserActivity.class, null);
        fill(create, "bella@example.com", "password1", "Bella");
        click(create, R.id.login_create_new_btn_ok);
        waitFor("the error toast",
                () -> create.getString(R.string.err_registration_user_exists).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is enabled again, so the user can retry.
        assertTrue(create.findViewById(R.id.login_create_new_btn_ok).isEnabled());
    }

    @Test
    public void theLocationMustBeChosen() throws Exception {
        // Every registration extra is given except a location.
        Intent intent = new Intent(app, LoginCreateUserLocationActivity.class)
                .putExtra("login", "bella@example.com").putExtra("pwd", "password1").putExtra("nick", "Bella")
                .putExtra("birthday", "1/2/1995").putExtra("sex", "2").putExtra("lookfor", "1");
        LoginCreateUserLocationActivity location = start(LoginCreateUserLocationActivity.class, intent);
        click(location, R.id.login_enter_location_btn_ok);
        waitFor("the error toast", () -> location.getString(R.string.err_registration_location_not_specified)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Without a location, no account is made.
        assertNull(server.store.account("bella@example.com"));
    }

    private static void fill(LoginCreateUserActivity create, String email, String password, String nick) {
        type(create, R.id.userCreateLogin, email);
        type(create, R.id.userCreatePassword, password);
        type(create, R.id.userCreateNickname, nick);
    }

    private static void assertToastAfterCreate(LoginCreateUserActivity create, int message) throws Exception {
        click(create, R.id.login_create_new_btn_ok);
        // Compares against the string resource's text, so the check follows the app's own wording.
        waitFor("toast " + create.getString(message), () -> create.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types into the location field, waits for the server's suggestions and taps the first one. */
    private static void chooseFirstSuggestion(LoginCreateUserLocationActivity location, String text) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) location.findViewById(R.id.location);
        // Lets the screen finish starting before it takes focus and typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        field.requestFocus();
        type(location, R.id.location, text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // the field waits for the typing to stop
        // The suggestions come from the server, so the adapter's count is polled.
        waitFor("suggestions", () -> field.getAdapter().getCount() > 0);
        // Robolectric's window reports itself GONE, so the field does not open its list itself
        field.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // The dropdown is the ListPopupWindow in AutoCompleteTextView's private mPopup field.
        // Reflection reaches it so its first row can be tapped as a user would; this depends on
        // that field's name.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(field)).performItemClick(0);
    }
}
