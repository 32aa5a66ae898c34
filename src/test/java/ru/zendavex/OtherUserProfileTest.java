/*
 * Robolectric tests in which one signed-in account finds a second account through the search and
 * acts on its photo screen, its profile and its albums. Results are checked in the test server's
 * store or on screen. The @Before method creates both accounts and one photo for the second, so
 * the search has something to show. openBob signs in and opens the photo screen, and openProfile
 * goes one step further through the action bar. Most steps end in waitFor polls, because requests
 * and fragment changes finish asynchronously.
 */
package ru.zendavex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.ComplainsFragment;
import ru.zendavex.ui.OtherUserAlbumsFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.ui.ViewUserFragment;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zendavex.SearchTest.clickCell;
import static ru.zendavex.SearchTest.find;
import static ru.zendavex.SearchTest.visible;

/**
 * Another user's profile, opened from the search: the photo screen (like, menu with
 * complain and block), the profile (gift, location on the map), and the albums with a locked one.
 */
public class OtherUserProfileTest extends AppTestBase {

    /** A 1x1 PNG. */
    static final byte[] PHOTO = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Store-side accounts. Assertions read their counters, contacts, balances and gifts as the
     * server updates them.
     */
    private Store.Account anna;
    private Store.Account bob;
    private UserHomeActivity home;

    @Before
    public void accounts() {
        anna = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        bob = SearchTest.person(server.store, "Bob", 1, 32, true);
        // One photo in album 0 gives the second account a picture for the search grid, the photo
        // screen and the album viewer's count.
        server.store.addPhoto(bob, 0, PHOTO, "me");
    }

    @Test
    public void likeOnThePhotoScreenMakesAMutualSympathy() throws Exception {
        // The second account already liked this one, so liking it back makes the sympathy mutual.
        server.store.like(bob, anna, 1, 0);
        openBob();

        tap(R.id.otheruser_photoalbum_fullscreen_btn_like);
        waitFor("the mutual sympathy popup", () -> LPApplication.currentPopupWindow != null
                && LPApplication.currentPopupWindow.getContentView().findViewById(R.id.btn_mutual_sympathy) != null);
        // Both counters reach 1: the like and the mutual match each count as new for the second
        // account.
        assertEquals(1, bob.likeNew);
        assertEquals(1, bob.mutualNew);
    }

    @Test
    public void complainAboutAUser() throws Exception {
        openBob();
        choose(ViewUserFragment.MENU_ID_POPUP_MENU, R.id.user_show_complain);
        waitFor("the complaint screen", () -> visible(home, ComplainsFragment.class.getName()));

        // the default reason is "other", which needs a text
        home.findViewById(R.id.complain_btn_ok).performClick();
        // The looper is run only once and nothing is waited for, because the report count is
        // expected to stay at 0.
        ShadowLooper.idleMainLooper();
        assertEquals(0, complaints());

        ListView reasons = home.findViewById(R.id.complain_lv);
        // Choosing row 1 gives reason 2 in the report, so the stored reason is the row position
        // plus one.
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        home.findViewById(R.id.complain_btn_ok).performClick();
        waitFor("back on the photo screen", () -> visible(home, ViewUserFragment.class.getName()));
        assertEquals(1, complaints());
        assertEquals(2, complaint.optInt("reason"));
    }

    @Test
    public void blockFromTheProfileMenu() throws Exception {
        openProfile();
        choose(OtherUserProfileFragment.MENU_ID_POPUP_MENU, R.id.user_block);
        // The store records the block as a contact entry with fid 3.
        waitFor("Bob blocked", () -> anna.contacts.containsKey(bob.id) && anna.contacts.get(bob.id).fid == 3);

        // once the app has the answer, the menu offers to unblock
        waitFor("the menu offering to unblock", () -> {
            home.findViewById(R.id.my_awesome_toolbar).findViewById(OtherUserProfileFragment.MENU_ID_POPUP_MENU).performClick();
            return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.user_unblock) != null;
        });
        // Once the unblock item is offered, the block item is gone.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.user_block));
    }

    @Test
    public void sendAGiftPaidFromTheWallet() throws Exception {
        // With a starting balance of 50 and an expected 40, the first gift costs the sender 10
        // from the wallet.
        bob.balance = 0;
        anna.balance = 50;
        openProfile();

        home.findViewById(R.id.button_send_gift).performClick();
        waitFor("the gift popup", () -> LPApplication.currentPopupWindow != null);
        View popup = LPApplication.currentPopupWindow.getContentView();
        GridView gifts = popup.findViewById(R.id.gridview);
        // getView builds the first gift cell outside the grid, only to pass it as the clicked
        // view. Position 0 selects the gift.
        gifts.performItemClick(gifts.getAdapter().getView(0, null, gifts), 0, 0);
        ((EditText) popup.findViewById(R.id.gift_comment)).setText("For you");
        popup.findViewById(R.id.btn_send_gift).performClick();

        waitFor("the gift at Bob's", () -> bob.gifts.size() == 1);
        assertEquals("For you", bob.gifts.get(0).optString("text"));
        assertEquals(40, anna.balance);
    }

    @Test
    public void theProfileShowsBobsTextsAndItsLocationOpensTheMap() throws Exception {
        bob.blocks.put("meet", new java.util.HashMap<>(java.util.Map.of("m_pol", "2", "m_who", "Someone kind")));
        bob.blocks.put("self", new java.util.HashMap<>(java.util.Map.of("selfwr", "I like the sea")));
        // Map coordinates are set for both accounts, 500 apart on each axis, so the profile has a
        // location to show and open.
        anna.mapX = 158459000;
        anna.mapY = 82008000;
        bob.mapX = 158459500;
        bob.mapY = 82008500;
        openProfile();
        waitFor("who Bob wants to meet", () -> find(home, "Someone kind") != null);
        assertNotNull(find(home, "I like the sea"));

        home.findViewById(R.id.profile_header_location).performClick();
        waitFor("the map", () -> visible(home, UserHomeActivity.MAPS_VIEW_TAG));
        // The one-element array lets the lambda keep the map handed to the asynchronous callback.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) home.findViewById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        waitFor("Bob's marker", () -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals("Bob", map[0].getMarkers().get(0).getTitle());
        assertNotNull(map[0].getMarkers().get(0).getIcon());
    }

    @Test
    public void albumsWithALockedOne() throws Exception {
        // Summer gets two photos and Secret gets one behind a password, in addition to the photo
        // in album 0.
        Store.Album summer = server.store.addAlbum(bob, "Summer", null);
        server.store.addPhoto(bob, summer.id, PHOTO, "sea");
        server.store.addPhoto(bob, summer.id, PHOTO, "sand");
        Store.Album secret = server.store.addAlbum(bob, "Secret", "open sesame");
        server.store.addPhoto(bob, secret.id, PHOTO, "hidden");
        openProfile();

        waitFor("the photos strip", () -> home.findViewById(R.id.photos_container).isShown());
        home.findViewById(R.id.photos_container).performClick();
        // An album's label shows its name and photo count. The locked album shows no count yet, so
        // "Secret (" must not be found.
        waitFor("the albums", () -> UserHomeActivity.fragment instanceof OtherUserAlbumsFragment && find(home, "Summer (2)") != null);
        assertNull("locked", find(home, "Secret ("));

        clickCell(find(home, "Secret"), R.id.album_root);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.album_password)).setText("wrong");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Any toast will do here. The check that follows shows the album stayed locked.
        waitFor("the wrong password toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(find(home, "Secret ("));

        clickCell(find(home, "Secret"), R.id.album_root);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.album_password)).setText("open sesame");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the secret album open", () -> find(home, "Secret (1)") != null);

        GridView photos = gridOf(find(home, "Summer (2)"));
        // Tapping the second photo of Summer, at index 1, opens the viewer at position 3. That
        // fits the album-0 photo being counted before Summer's two.
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        waitFor("the photo viewer", () -> visible(home, ViewUserAlbumsPhotoFragment.class.getName()));
        assertTrue(((android.widget.TextView) home.findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position)).getText().toString().startsWith("3 "));
    }

    // ---------------------------------------------------------------- helpers

    /** Anna finds Bob in the search and opens his photo screen. */
    private void openBob() throws Exception {
        home = SearchTest.openHome(this, anna, "secret1");
        waitFor("Bob in the results", () -> find(home, "Bob, ") != null);
        clickCell(find(home, "Bob, "), R.id.search_grid_section_row_photo);
        // The screen counts as ready once the buttons wrapper's alpha is above 0.5.
        waitFor("Bob's photo screen", () -> visible(home, ViewUserFragment.class.getName())
                && home.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getAlpha() > 0.5f);
    }

    /** From the photo screen on to Bob's profile, by the action bar. */
    private void openProfile() throws Exception {
        openBob();
        // The header item is polled until it is enabled before it is clicked.
        waitFor("the profile item", () -> {
            View item = home.findViewById(R.id.my_awesome_toolbar).findViewById(ViewUserFragment.MENU_ID_VIEW_USER_HEADER);
            return item != null && item.isEnabled();
        });
        home.findViewById(R.id.my_awesome_toolbar).findViewById(ViewUserFragment.MENU_ID_VIEW_USER_HEADER).performClick();
        waitFor("Bob's profile", () -> visible(home, UserHomeActivity.VIEW_USER_PROFILE_TAG)
                && find(home, "Bob") != null);
    }

    private org.json.JSONObject complaint;

    /**
     * Counts the complaint reports and keeps the last one in complaint for the reason check. Other
     * report kinds are skipped.
     */
    private int complaints() {
        int n = 0;
        for (org.json.JSONObject report : server.store.reports) {
            if ("complain".equals(report.optString("report"))) {
                complaint = report;
                n++;
            }
        }
        return n;
    }

    /**
     * Runs the main looper once without waiting. Callers that need the server's answer poll for it
     * themselves.
     */
    private void tap(int id) {
        home.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the action bar's popup menu and picks the item. */
    private void choose(int menuId, int itemId) throws Exception {
        // The menu item is polled until it is enabled. Its popup is then opened, and the chosen
        // item's listener is called directly.
        waitFor("the menu", () -> {
            View item = home.findViewById(R.id.my_awesome_toolbar).findViewById(menuId);
            return item != null && item.isEnabled();
        });
        home.findViewById(R.id.my_awesome_toolbar).findViewById(menuId).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks up from an album label until an ancestor contains a grid, which is that album's own
     * grid. The label must sit inside one.
     */
    private static GridView gridOf(View header) {
        View album = header;
        while (album.findViewById(R.id.gridview) == null) {
            album = (View) album.getParent();
        }
        return album.findViewById(R.id.gridview);
    }
}
