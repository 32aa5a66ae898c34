/*
 * Checks the popups the home screen raises without any user action. Each test arranges the account
 * or the stored preferences before signing in, then watches LPApplication.currentPopupWindow or
 * the latest alert dialog. The timed checks need the user to be loaded and the clock moved past
 * their delay, which afterTheUserIsLoaded does. Times are written backdated to the "lpsettings"
 * preferences, so the delayed checks see that enough time has passed.
 */
package ru.zendavex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.Settings;
import server.Store;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zendavex.MyProfileTest.clickRow;
import static ru.zendavex.MyProfileTest.fragment;
import static ru.zendavex.MyProfileTest.png;

/**
 * The popups the home screen shows on its own: the anonymous chats' rules (first visit),
 * rating the app (a day after the first login, for a user with a photo) and the upload-photo promo
 * (a user without a photo, at most once an hour). Both timed ones come 1.5 s after the home screen
 * has loaded the user.
 */
public class PopupsTest extends AppTestBase {

    /**
     * A fresh account from MyProfileTest for each test; a test that needs a photo adds one itself.
     */
    private Store.Account me;
    private UserHomeActivity home;

    @Before
    public void account() {
        me = MyProfileTest.anna(server.store);
    }

    @Test
    public void theAnonymousChatsAskToAgreeToTheirRulesFirst() throws Exception {
        home = MyProfileTest.signIn(this, me);
        Thread.sleep(1100); // the drawer takes no taps in the first second after the screen shows
        clickRow((ListView) home.findViewById(R.id.left_drawer), "Anonymous chats");
        waitFor("the rules", () -> popup(R.id.btn_geo_chat_rules_agree));
        // The rules come before the chats: the chats fragment must not exist while the rules popup
        // is up.
        assertNull(fragment(home, UserHomeActivity.GEO_CHAT_NEAR_TAG));

        LPApplication.currentPopupWindow.getContentView().findViewById(R.id.btn_geo_chat_rules_agree).performClick();
        waitFor("the anonymous chats", () -> fragment(home, UserHomeActivity.GEO_CHAT_NEAR_TAG) != null);
        // Agreeing must be saved in Settings.
        assertTrue(Settings.getAnonymousChatAgreement());
    }

    @Test
    public void asksToRateTheAppADayAfterTheFirstLogin() throws Exception {
        // With a photo the upload promo does not apply, which leaves the rating ask.
        server.store.addPhoto(me, 0, png(40, 30, Color.RED), "me");
        // 25 hours back in milliseconds: 25 * 3600 * 1000 = 90,000,000, more than the day the ask
        // waits for. The L keeps the product in long arithmetic.
        prefs().edit().putLong("app_vote_first_login_time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        home = MyProfileTest.signIn(this, me);
        afterTheUserIsLoaded();

        // The ask is a plain alert dialog, and it comes before the stars popup.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the stars", () -> popup(R.id.vote_buttons));
        ViewGroup stars = (ViewGroup) LPApplication.currentPopupWindow.getContentView().findViewById(R.id.vote_buttons);
        // Child 4 is the fifth star, which is sent as the rating "5" checked below.
        stars.getChildAt(4).performClick();
        MyProfileTest.later(1000);

        // The server collects the app's reports in reports, and a vote report must arrive there.
        waitFor("the rating on the server", () -> server.store.reports.toString().contains("vote"));
        assertTrue(server.store.reports.toString().contains("\"rating\":\"5\""));
        waitFor("the vote recorded", () -> Settings.getVoteStatus() == Settings.VOTE_STATUS_ALREADY_VOTED);
    }

    @Test
    public void offersToUploadAPhotoWhenIHaveNone() throws Exception {
        // The last reminder was two hours ago, more than the hour the promo waits.
        prefs().edit().putLong("app_last_up_and_elite_reminder_time", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        // Granted up front so the camera can start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        home = MyProfileTest.signIn(this, me);
        afterTheUserIsLoaded();

        waitFor("the promo", () -> popup(R.id.take_camera_shot));
        LPApplication.currentPopupWindow.getContentView().findViewById(R.id.take_camera_shot).performClick();
        // cameraStarted drains the queue of started activities, so each poll consumes what it
        // sees.
        waitFor("my profile opening the camera", () -> fragment(home, UserHomeActivity.MY_PROFILE_TAG) != null && cameraStarted());
    }

    @Test
    public void theUploadPromoWaitsAnHourAfterFirstSeeingNoPhoto() throws Exception {
        home = MyProfileTest.signIn(this, me);
        afterTheUserIsLoaded();
        // No popup, or some other popup, passes; only the upload promo is ruled out.
        assertTrue(LPApplication.currentPopupWindow == null || !popup(R.id.take_camera_shot));
        // the first time the clock is only started
        assertTrue(Settings.getAppLastUploadPhotoShowPromoTime() > 0);
    }

    // ------------------------------------------------------------------ helpers

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("lpsettings", Context.MODE_PRIVATE);
    }

    /** Lets the home screen's delayed check (1.5 s after the user is loaded) run. */
    private void afterTheUserIsLoaded() throws Exception {
        // drawerAdapter being set is taken as the sign that the user is loaded.
        waitFor("the user loaded", () -> home.drawerAdapter != null);
        // 2000 ms covers the 1.5 s delay with room to spare.
        MyProfileTest.later(2000);
    }

    private boolean cameraStarted() {
        // Pops started intents until none are left and returns on the first image capture; every
        // intent it pops is gone for later calls.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static boolean popup(int id) {
        // A popup is identified by an id inside its content view, since currentPopupWindow can
        // hold any popup.
        return LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.getContentView().findViewById(id) != null;
    }
}
