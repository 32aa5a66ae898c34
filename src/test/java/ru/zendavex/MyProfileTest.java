package ru.zendavex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.MyQuestionnaireFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;
import server.ApiServer;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My profile (header, status, photo upload from the gallery), the questionnaire and the
 * settings, opened from the drawer as the user opens them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileTest extends AppTestBase {

    private Store.Account me;
    private UserHomeActivity home;

    @Test
    public void showsTheProfileAndSavesTheEditedStatus() throws Exception {
        openProfile();
        assertNotNull(withText(home.findViewById(R.id.user_profile_list), "Anna, "));
        assertEquals("0 " + app.getString(R.string.str_wallet_units), text(R.id.wallet_amount));

        EditText status = (EditText) home.findViewById(R.id.status);
        status.performClick();
        status.requestFocus();
        status.setText("  Out for a walk  ");
        home.findViewById(R.id.user_profile_list).requestFocus();
        status.clearFocus();
        idle();

        // a child screen and back: the profile refreshes, saving the change first
        click(home, R.id.stickers);
        waitFor("stickers", () -> fragment("ru.zendavex.ui.StickerSetFragment") != null);
        home.onBackPressed();
        waitFor("the status saved", () -> "Out for a walk".equals(me.status));
        waitFor("the saved status shown", () -> "Out for a walk".equals(((EditText) home.findViewById(R.id.status)).getText().toString()));
    }

    @Test
    public void uploadsAPhotoFromTheGalleryToTheMainAlbum() throws Exception {
        openProfile();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(200, 150, Color.RED)));

        pickFromGallery(picked);
        waitFor("the photo on the server", () -> me.avatarPhotoId != 0);
        waitFor("the photo strip", () -> text(R.id.profile_header_photos_count).startsWith("1 "));

        // the server serves back the uploaded JPEG: the picture, enlarged as the app sends it
        byte[] served = get(server.store.photoUrl(me.avatarPhotoId));
        assertEquals((byte) 0xFF, served[0]);
        assertEquals((byte) 0xD8, served[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(served, 0, served.length);
        assertEquals(1600, bitmap.getWidth());
        assertEquals(1200, bitmap.getHeight());
        int pixel = bitmap.getPixel(800, 600);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        assertEquals(1, app.getAccountService().getUser().mainAlbum.photos.size());
    }

    @Test
    public void anUploadRefusedForAnEndedSessionTellsAnalyticsNoSession() throws Exception {
        openProfile();
        // as the login screen keeps them, for the silent re-login
        Settings.setLastUserLogin(me.login);
        Settings.setLastUserPassword("secret1");
        String session = LPCookieManager.getInstance().getCookie("ext_session").getValue();
        server.add("a-addphoto", r -> {
            throw new ApiServer.ApiError(1, "Authorization required");
        });
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(200, 150, Color.RED)));

        pickFromGallery(picked);
        waitFor("the refused upload reported", () -> !ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
        String report = ShadowLog.getLogsForTag("FlurryAgent").get(0).msg;
        assertTrue(report, report.contains("AUTH_REQUIRED") && report.contains("during_upload"));
        assertFalse(report, report.contains(session) || report.contains(me.login));
    }

    @Test
    public void aPickedFileThatIsNoPictureIsNotUploaded() throws Exception {
        openProfile();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Uri picked = Uri.parse("content://media/external/file/8");
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("not a picture".getBytes()));

        pickFromGallery(picked);
        waitFor("the error toast", () -> ShadowToast.showedToast(app.getString(R.string.err_cant_add_photo)));
        assertEquals(0, me.avatarPhotoId);
        assertEquals(1.0f, home.findViewById(R.id.button_add_photo).getAlpha(), 0.01f);
    }

    @Test
    public void editsWhatIAmLookingForInTheQuestionnaire() throws Exception {
        openProfile();
        View lookingFor = rowWithText((ListView) home.findViewById(R.id.user_profile_list),
                app.getString(R.string.str_other_user_profile_look_for_name));
        lookingFor.performClick();
        waitFor("the questionnaire", () -> fragment("ru.zendavex.ui.MyQuestionnaireFragment") != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.meet_layout).getVisibility());

        // open "Purpose" and tick "Dating"
        AbsListView meet = (AbsListView) home.findViewById(R.id.meet);
        clickRow(meet, "Purpose");
        checkBox(meet, "Dating").performClick();
        idle();

        home.onBackPressed();
        waitFor("the meet block saved", () -> "2".equals(me.blocks.get("meet").get("m_purp")));
        assertEquals("1", me.blocks.get("meet").get("m_pol"));
    }

    @Test
    public void aChosenOptionTappedAgainIsCleared() throws Exception {
        openProfile();
        rowWithText((ListView) home.findViewById(R.id.user_profile_list),
                app.getString(R.string.str_other_user_profile_look_for_name)).performClick();
        waitFor("the questionnaire", () -> fragment("ru.zendavex.ui.MyQuestionnaireFragment") != null);
        AbsListView meet = (AbsListView) home.findViewById(R.id.meet);
        clickRow(meet, "Looking for", R.id.text_group);
        tap(exactText(rowWithText(meet, "Man", R.id.entry_data), "Man"));

        home.onBackPressed();
        waitFor("the meet block saved without whom I look for", () -> !me.blocks.get("meet").containsKey("m_pol"));
    }

    @Test
    public void thePurposeNeedsOneChoiceAndAtMostTwoWithoutPremium() throws Exception {
        me = account();
        me.blocks.get("meet").put("m_purp", "3"); // friendship and dating
        home = home();
        openProfileFromDrawer();
        rowWithText((ListView) home.findViewById(R.id.user_profile_list),
                app.getString(R.string.str_other_user_profile_look_for_name)).performClick();
        waitFor("the questionnaire", () -> fragment("ru.zendavex.ui.MyQuestionnaireFragment") != null);
        AbsListView meet = (AbsListView) home.findViewById(R.id.meet);
        clickRow(meet, "Purpose");

        // a third purpose is refused and the premium offer is shown
        checkBox(meet, "Marriage").performClick();
        idle();
        assertFalse(checkBox(meet, "Marriage").isChecked());
        assertNotNull(LPApplication.currentPopupWindow);
        LPApplication.currentPopupWindow.dismiss();
        idle();

        // unticking both leaves the last one ticked
        checkBox(meet, "Friendship").performClick();
        idle();
        checkBox(meet, "Dating").performClick();
        idle();
        assertTrue(checkBox(meet, "Dating").isChecked());
        assertEquals("2", app.getAccountService().getUser().getBlocksMap().get("meet").getAttribut("m_purp").getValue());
    }

    @Test
    public void turnsPushNotificationsOffInTheSettings() throws Exception {
        me = account();
        home = home();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.getChildAt(0).findViewById(R.id.profile_settings).performClick();
        waitFor("the settings", () -> fragment("ru.zendavex.ui.EditMyProfileFragment") != null);

        LinearLayout list = (LinearLayout) home.findViewById(R.id.my_profile_personal_list);
        tap(withText(list, app.getString(R.string.scr_settings_notifications)));
        CheckBox push = (CheckBox) withText(list, app.getString(R.string.scr_settings_push));
        assertTrue(push.isShown() && push.isChecked());
        push.performClick();
        idle();

        home.onBackPressed();
        waitFor("the settings saved", () -> me.settings.optInt("pushnotify") == 0);
        assertEquals(0xff, me.settings.optInt("pushsound"));
    }

    // ------------------------------------------------------------------ helpers

    private Store.Account account() {
        return anna(server.store);
    }

    private UserHomeActivity home() throws Exception {
        return signIn(this, me);
    }

    private void openProfile() throws Exception {
        me = account();
        home = home();
        openProfileFromDrawer();
    }

    private void openProfileFromDrawer() throws Exception {
        openProfile(home);
    }

    private Fragment fragment(String tag) {
        return fragment(home, tag);
    }

    /**
     * The app's start-up statics as a new process has them, where AppTestBase leaves the previous
     * test's: no popup on screen, billing to be set up anew (the store's prices are read then).
     */
    /** Runs the main looper's clock on by the given time, as the app's delayed work needs. */
    static void later(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        idle();
    }

    /** Anna, as registration leaves her: looking for a man. */
    static Store.Account anna(Store store) {
        Store.Account a = store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        Map<String, String> meet = new LinkedHashMap<>();
        meet.put("m_pol", "1");
        a.blocks.put("meet", meet);
        return a;
    }

    /** Signs in (password "secret1") and starts the app from its launcher to the home screen's first screen. */
    static UserHomeActivity signIn(AppTestBase test, Store.Account account) throws Exception {
        assertTrue(test.app.getAccountService().authUser(account.login, "secret1", false, false, false, false, null, null).ok);
        start(SplashActivity.class, test.app.getPackageManager().getLaunchIntentForPackage(test.app.getPackageName()));
        UserHomeActivity activity = start(UserHomeActivity.class, test.nextStarted("home"));
        waitFor("the first screen", () -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        return activity;
    }

    /** Opens my profile from the drawer's header and waits for its info list. */
    static void openProfile(UserHomeActivity home) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.getChildAt(0).findViewById(R.id.profile_container).performClick();
        waitFor("my profile", () -> fragment(home, UserHomeActivity.MY_PROFILE_TAG) != null
                && ((ListView) home.findViewById(R.id.user_profile_list)).getAdapter().getCount() > 2);
    }

    /** Opens the anonymous chats from the drawer (their rules agreed) and my karma profile from their action bar. */
    static void openMyKarmaProfile(UserHomeActivity home) throws Exception {
        Settings.setAnonymousChatAgreement(true);
        Thread.sleep(1100); // the drawer takes no taps in the first second after the screen shows
        clickRow((ListView) home.findViewById(R.id.left_drawer), "Anonymous chats");
        waitFor("the anonymous chats", () -> fragment(home, UserHomeActivity.GEO_CHAT_NEAR_TAG) != null);
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.my_awesome_toolbar);
        waitFor("the profile icon", () -> toolbar.getMenu().findItem(GeoChatFragment.MENU_OPEN_GEO_CHAT_PROFILE) != null);
        toolbar.getMenu().performIdentifierAction(GeoChatFragment.MENU_OPEN_GEO_CHAT_PROFILE, 0);
    }

    static Fragment fragment(UserHomeActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps "add photo", chooses the gallery and answers the picker with the picked content. */
    private void pickFromGallery(Uri picked) throws Exception {
        click(home, R.id.button_add_photo);
        choose(R.id.select_from_gallery);
        answerPicker(home, Intent.ACTION_CHOOSER, new Intent().setData(picked));
    }

    /** Chooses an item of the popup menu on screen. */
    static void choose(int itemId) throws Exception {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** Answers the picture picker (gallery or camera) the app started with the result. */
    static void answerPicker(UserHomeActivity home, String action, Intent result) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }


    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    static void idle() throws Exception {
        waitFor("idle", () -> true);
    }

    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The first shown TextView under root whose text contains the given text, or null. */
    static View withText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown TextView under root showing just the given text, or null. */
    static View exactText(View root, String text) {
        View found = withText(root, text);
        if (found == null || ((TextView) found).getText().toString().trim().equals(text)) {
            return found;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = exactText(((ViewGroup) root).getChildAt(i), text);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Scrolls the list to the row showing the text and returns that row. */
    static View rowWithText(AbsListView list, String text) throws Exception {
        return rowWithText(list, text, View.NO_ID);
    }

    /** Scrolls the list to the row showing the text (and holding a view of the id) and returns that row. */
    static View rowWithText(AbsListView list, String text, int holding) throws Exception {
        int count = list.getAdapter().getCount();
        for (int position = 0; position < count; position++) {
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (exactText(row, text) != null && (holding == View.NO_ID || row.findViewById(holding) != null)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows " + text + " in\n" + dump(list));
    }

    /** The check box of the list row showing the text. */
    static CheckBox checkBox(AbsListView list, String text) throws Exception {
        return (CheckBox) rowWithText(list, text, R.id.check_box).findViewById(R.id.check_box);
    }

    /** Taps the list row showing the text, as the list passes a tap on a row. */
    static void clickRow(AbsListView list, String text) throws Exception {
        clickRow(list, text, View.NO_ID);
    }

    /** Taps the list row showing the text and holding a view of the id. */
    static void clickRow(AbsListView list, String text, int holding) throws Exception {
        View row = rowWithText(list, text, holding);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the view, or the nearest of its parents that takes taps. */
    static void tap(View view) throws Exception {
        View v = view;
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }
}
