/*
 * Tests the password reminder screens one at a time. Each step starts an activity, types and
 * clicks, then takes the intent it started with nextStarted and starts that activity itself. The
 * server's store supplies the mailed code and shows the password it ends up with. askForACode is
 * the shared first step and returns the intent for the code screen.
 */
package ru.zendavex;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.dom2.app.R;
import ru.zendavex.ui.LoginAuthorizationActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.PasswordReminderMainActivity;
import ru.zendavex.ui.PasswordReminderNewActivity;
import ru.zendavex.ui.PasswordReminderNextActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The password reminder, login → code from the letter → new password → logged in. */
public class PasswordReminderTest extends AppTestBase {

    @Test
    public void aNewPasswordIsSetWithTheCodeAndTheUserIsLoggedIn() throws Exception {
        Store.Account anna = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        LoginAuthorizationActivity login = start(LoginAuthorizationActivity.class, null);
        click(login, R.id.login_auth_btn_pwd_remind);
        Intent remind = nextStarted("the reminder screen");
        assertEquals(PasswordReminderMainActivity.class.getName(), remind.getComponent().getClassName());
        // The code screen's intent carries the login as an extra.
        PasswordReminderNextActivity next = start(PasswordReminderNextActivity.class, askForACode(remind, "anna@example.com"));
        assertEquals(anna.login, next.getIntent().getStringExtra("login"));

        // The code is read from the store, just as the user would read it from the letter.
        type(next, R.id.reminder_next_code, server.store.reminderCode("anna@example.com"));
        click(next, R.id.reminder_next_btn_ok);
        Intent newPassword = nextStarted("the new password screen");
        assertEquals(PasswordReminderNewActivity.class.getName(), newPassword.getComponent().getClassName());

        PasswordReminderNewActivity enter = start(PasswordReminderNewActivity.class, newPassword);
        type(enter, R.id.reminder_new_pwd1, "newsecret2");
        type(enter, R.id.reminder_new_pwd2, "newsecret2");
        click(enter, R.id.reminder_new_btn_ok);

        Intent splash = nextStarted("the splash");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The new password is already in the store when the splash is asked for.
        assertEquals("newsecret2", anna.password);
        start(SplashActivity.class, splash);
        // The splash goes on to the home screen, and the account service holds the user, so
        // setting the password also signed the user in.
        assertEquals(UserHomeActivity.class.getName(), nextStarted("the home screen").getComponent().getClassName());
        assertEquals("Anna", app.getAccountService().getUser().name);
    }

    @Test
    public void anUnknownLoginShowsTheServersError() throws Exception {
        PasswordReminderMainActivity main = start(PasswordReminderMainActivity.class, null);
        type(main, R.id.reminder_login, "nobody@example.com");
        click(main, R.id.reminderBtn);
        waitFor("the error toast", () -> "No user with this login or e-mail".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWrongCodeIsRefusedAndLeadsBack() throws Exception {
        server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        // A null intent starts the reminder screen without an intent from the login screen.
        PasswordReminderNextActivity next = start(PasswordReminderNextActivity.class, askForACode(null, "anna@example.com"));
        String code = server.store.reminderCode("anna@example.com");
        // The code typed always differs from the real one: 2222 if the real code is 1111,
        // otherwise 1111.
        type(next, R.id.reminder_next_code, code.equals("1111") ? "2222" : "1111");
        click(next, R.id.reminder_next_btn_ok);

        waitFor("the wrong code toast", () -> next.getString(R.string.str_reminder_wrong_code).equals(ShadowToast.getTextOfLatestToast()));
        // On a wrong code, the code screen finishes itself, which leads back.
        assertTrue(next.isFinishing());
    }

    @Test
    public void differentNewPasswordsAreNotSent() throws Exception {
        Store.Account anna = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        PasswordReminderNewActivity enter = start(PasswordReminderNewActivity.class,
                new Intent(app, PasswordReminderNewActivity.class).putExtra("login", anna.login));
        type(enter, R.id.reminder_new_pwd1, "newsecret2");
        type(enter, R.id.reminder_new_pwd2, "newsecret3");
        click(enter, R.id.reminder_new_btn_ok);

        // Asserted without waiting, because the mismatch is caught before anything is sent. The
        // stored password stays the one it was created with.
        assertEquals(enter.getString(R.string.err_new_password), ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", anna.password);
    }

    @Test
    public void leavingTheNewPasswordScreenGoesBackToTheLoginScreen() throws Exception {
        PasswordReminderNewActivity enter = start(PasswordReminderNewActivity.class,
                new Intent(app, PasswordReminderNewActivity.class).putExtra("login", "anna@example.com"));
        click(enter, R.id.reminder_new_btn_exit);
        assertEquals(LoginMainActivity.class.getName(), nextStarted("the login screen").getComponent().getClassName());
    }

    /** The first step: the login is sent on the reminder screen, the server mails a code. */
    private Intent askForACode(Intent remind, String login) throws Exception {
        PasswordReminderMainActivity main = start(PasswordReminderMainActivity.class, remind);
        type(main, R.id.reminder_login, login);
        click(main, R.id.reminderBtn);
        Intent next = nextStarted("the code screen");
        assertEquals(PasswordReminderNextActivity.class.getName(), next.getComponent().getClassName());
        // The server must have issued a code for the login before the code screen is used.
        assertNotNull(server.store.reminderCode(login));
        return next;
    }
}
