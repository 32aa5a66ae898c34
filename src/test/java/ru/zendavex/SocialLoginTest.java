/*
 * Drives the social sign-in flow screen by screen. Each test prepares server.store and the social
 * SDK's next login, taps a button on the login screen through tapOnLoginScreen, and checks which
 * screen comes next. Each step starts its screen with the Intent the previous step returned, so
 * the order of calls follows the order of the flow. The flows are: registering a new VK identity,
 * linking a Facebook identity to an existing login by e-mail and then signing in directly, signing
 * in on the Odnoklassniki web page, and falling back to that page for a refused VK token.
 */
package ru.zendavex;

import android.content.Intent;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import ru.dom2.app.R;
import ru.zendavex.ui.LoginAuthorizationActivity;
import ru.zendavex.ui.LoginCreateUserActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.LoginSocialAuthorizationActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Social login. VK and Facebook hand a token to a-oauth_token/; Odnoklassniki (and Mail.ru)
 * go through the network's web page. A known identity goes home, one whose e-mail has a login
 * links to it, a new one registers.
 */
public class SocialLoginTest extends AppTestBase {

    @Test
    public void aNewVkUserRegistersAndLandsHome() throws Exception {
        // The profile key joins a prefix to the id the VK login hands over (555 below). The birth
        // fields 5, 3 and 1990 are what the new account's birth date must be built from.
        server.store.socialProfiles.put("3:555", new JSONObject().put("name", "Vera").put("pol", 2).put("looksex", 1)
                .put("bday", 5).put("bmonth", 3).put("byear", 1990));
        // Queues the next VK login: a token, user id 555, and null as the third argument.
        VKSdk.setNextLogin("vk-token-555", "555", null);

        Intent social = tapOnLoginScreen(R.id.login_btn_login_vkontakte);
        start(LoginSocialAuthorizationActivity.class, social);
        // No account exists for this identity, so the flow must go to registration rather than
        // home.
        Intent register = nextScreen("the registration form");
        assertEquals(LoginCreateUserActivity.class.getName(), register.getComponent().getClassName());

        LoginCreateUserActivity create = start(LoginCreateUserActivity.class, register);
        // The nickname field comes prefilled with the stored profile's name.
        assertEquals("Vera", ((android.widget.TextView) create.findViewById(R.id.userCreateNickname)).getText().toString());
        click(create, R.id.login_create_new_btn_ok);

        assertEquals(UserHomeActivity.class.getName(), nextScreen("the home screen").getComponent().getClassName());
        Store.Account vera = null;
        for (Store.Account a : server.store.accounts.values()) {
            // Keeps the last account named Vera. If there is none, vera stays null and the
            // assertNotNull below fails, rather than a NullPointerException.
            vera = "Vera".equals(a.name) ? a : vera;
        }
        assertNotNull(vera);
        // Worked example: bday 5, bmonth 3 and byear 1990 give "5.3.1990", day first and with no
        // zero padding.
        assertEquals("5.3.1990", vera.birth);
        // Registration also leaves the app signed in as the new user.
        assertEquals("Vera", app.getAccountService().getUser().name);
    }

    @Test
    public void facebookLinksToAnExistingLoginThenSignsInDirectly() throws Exception {
        // This login shares its e-mail with the Facebook profile below, which is what sends the
        // flow to linking.
        server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        server.store.socialProfiles.put("4:fb-anna", new JSONObject().put("name", "Anna F").put("email", "anna@example.com"));

        LoginManager.setNextToken("fb-anna");
        start(LoginSocialAuthorizationActivity.class, tapOnLoginScreen(R.id.login_btn_login_facebook));
        Intent link = nextScreen("the screen to link the login");
        assertEquals(LoginAuthorizationActivity.class.getName(), link.getComponent().getClassName());
        // The link screen receives the matching e-mail as the login extra, so the user only types
        // the password.
        assertEquals("anna@example.com", link.getStringExtra("login"));

        LoginAuthorizationActivity login = start(LoginAuthorizationActivity.class, link);
        type(login, R.id.user_password, "secret1");
        click(login, R.id.login_auth_btn_ok);
        // A correct password both links the identity and signs in, ending at the splash.
        assertEquals(SplashActivity.class.getName(), nextScreen("the splash after linking").getComponent().getClassName());

        // the next Facebook login goes straight in
        LoginManager.setNextToken("fb-anna");
        // Same token again: the identity is now linked, so no link screen appears.
        start(LoginSocialAuthorizationActivity.class, tapOnLoginScreen(R.id.login_btn_login_facebook));
        Intent splash = nextScreen("the splash");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        start(SplashActivity.class, splash);
        assertEquals(UserHomeActivity.class.getName(), nextScreen("the home screen").getComponent().getClassName());
        // The signed-in name is the account's "Anna", not the profile's "Anna F", so the linked
        // account is the one in use.
        assertEquals("Anna", app.getAccountService().getUser().name);
    }

    @Test
    public void odnoklassnikiSignsInThroughTheWebPage() throws Exception {
        Intent social = tapOnLoginScreen(R.id.login_btn_login_ok);
        // The Odnoklassniki button asks for web authorization through the usewebauth extra instead
        // of an SDK token.
        assertTrue(social.getBooleanExtra("usewebauth", false));
        LoginSocialAuthorizationActivity page = start(LoginSocialAuthorizationActivity.class, social);
        WebView web = (WebView) page.findViewById(R.id.login_social_auth_webview);
        ShadowWebView shadowWeb = shadowOf(web);
        // Waits until the WebView has loaded a URL ending in /web/oauth/6. The null check avoids
        // calling endsWith before the first load.
        waitFor("the network's page", () -> shadowWeb.getLastLoadedUrl() != null && shadowWeb.getLastLoadedUrl().endsWith("/web/oauth/6"));

        // the user signs in on the page, which redirects back to the app's domain
        String redirect = server.store.webPage("/web/oauth/6", Collections.singletonMap("uid", "777"))[0];
        // Calling the WebViewClient directly plays the redirect as if the WebView were navigating
        // to it. The first element of webPage's result is taken as that URL.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, redirect);

        Intent register = nextScreen("the registration form");
        assertEquals(LoginCreateUserActivity.class.getName(), register.getComponent().getClassName());
        // The registration Intent is flagged as a social sign-up and carries the nick to prefill.
        assertTrue(register.getBooleanExtra("social_auth", false));
        assertEquals("OK user", register.getStringExtra("nick"));
    }

    @Test
    public void aTokenTheServerRefusesFallsBackToTheWebPage() throws Exception {
        // Uid 556 has no stored profile, unlike 555 in the first test.
        VKSdk.setNextLogin("", "556", null);
        start(LoginSocialAuthorizationActivity.class, tapOnLoginScreen(R.id.login_btn_login_vkontakte));
        Intent web = nextScreen("the web login");
        // The refused token reopens the same social screen, this time asking for the web page.
        assertEquals(LoginSocialAuthorizationActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getBooleanExtra("usewebauth", false));
        // Using -1 as the default makes a missing social extra fail the comparison.
        assertEquals(LoginSocialAuthorizationActivity.VK_SOCIAL, web.getIntExtra("social", -1));
    }

    /** Opens the login screen, taps a social button and returns the social sign-in screen it starts. */
    private Intent tapOnLoginScreen(int button) throws Exception {
        // Starts the login screen with a null Intent, as when it opens fresh.
        LoginMainActivity main = start(LoginMainActivity.class, null);
        click(main, button);
        Intent social = nextScreen("the social sign-in screen");
        // Checked once here, so every caller can assume the button led to the social screen.
        assertEquals(LoginSocialAuthorizationActivity.class.getName(), social.getComponent().getClassName());
        return social;
    }
}
