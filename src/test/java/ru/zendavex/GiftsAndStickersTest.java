/*
 * Drives the signed-in home activity through gifts and sticker sets and checks the results against
 * the server store's account objects. `accounts()` recreates both users before every test. Each
 * test opens a screen from a profile, clicks through it, then uses `waitFor` until the store or
 * the UI reflects the action. Balances and gift lists are read straight from `Store.Account`, so
 * each assertion checks what the server recorded as well as what the screen shows. The helpers
 * force a layout of lists so new rows exist, and climb from a matched text to its clickable row.
 */
package ru.zendavex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zendavex.MyProfileTest.fragment;
import static ru.zendavex.MyProfileTest.idle;
import static ru.zendavex.MyProfileTest.withText;

/**
 * My gifts and the send-gift popup; the sticker sets and buying one. Purchases are
 * paid from the wallet: without money the wallet opens, with money the server delivers.
 */
public class GiftsAndStickersTest extends AppTestBase {

    /**
     * `me` is the signed-in user and `boris` the other party; both are fresh for each test, so
     * gifts, balances and sticker sets start empty apart from what a test sets.
     */
    private Store.Account me, boris;
    private UserHomeActivity home;

    @Before
    public void accounts() {
        me = MyProfileTest.anna(server.store);
        boris = server.store.createAccount("boris@example.com", "secret1", "Boris", 1, "3.4.1990");
    }

    @Test
    public void listsMyGiftsWithTheirSenders() throws Exception {
        // The entry takes the shape the server returns: the date is in seconds, and `from` is
        // Boris's id, so the list can resolve his name, which the last assertion checks.
        me.gifts.add(new JSONObject().put("id_gift", 6).put("date", System.currentTimeMillis() / 1000)
                .put("text", "For you").put("private", 0).put("from", boris.id));
        home = MyProfileTest.signIn(this, me);
        MyProfileTest.openProfile(home);
        assertTrue(home.findViewById(R.id.all_gifts_container).isShown());
        click(home, R.id.all_gifts_container);

        // `shows` returns false until the list has been laid out, so this wait covers both the
        // fragment transaction and the list's first layout.
        waitFor("my gifts", () -> fragment(home, "ru.zendavex.ui.MyGiftsFragment") != null && shows(gifts(), "For you"));
        assertTrue(shows(gifts(), "Boris"));
    }

    @Test
    public void sendsAGiftFromAnotherUsersProfile() throws Exception {
        // With 25 before and 15 after, the first gift in the grid costs 10.
        me.balance = 25;
        openSendGiftPopup();
        choose("Hi Boris");
        waitFor("the gift delivered", () -> boris.gifts.size() == 1);
        assertEquals("Hi Boris", boris.gifts.get(0).getString("text"));
        assertEquals(15, me.balance);
        waitFor("the popup closed", () -> LPApplication.currentPopupWindow == null);
    }

    @Test
    public void aGiftWithoutMoneyOpensTheWallet() throws Exception {
        // No balance is set, and the final assertion shows it starts at 0, so the send is refused:
        // the wallet opens, nothing is delivered and nothing is charged.
        openSendGiftPopup();
        choose("Hi Boris");
        waitFor("the wallet", () -> fragment(home, UserHomeActivity.WALLET_TAG) != null);
        assertTrue(boris.gifts.isEmpty());
        assertEquals(0, me.balance);
    }

    @Test
    public void buysAStickerSet() throws Exception {
        me.balance = 40;
        openStickerSet("Cats");
        assertEquals("Cats", ((TextView) home.findViewById(R.id.sticker_set_name)).getText().toString());
        click(home, R.id.buy_sticker_set);
        // The store records bought sets by id; with 40 before and 10 after, the Cats set costs 30.
        waitFor("the set bought", () -> me.stickerSets.contains(2));
        assertEquals(10, me.balance);
        // Success is confirmed only by a toast whose text is the app's own string resource.
        waitFor("the purchase shown", () -> app.getString(R.string.str_sticker_set_buy_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStickerSetWithoutMoneyOpensTheWallet() throws Exception {
        openStickerSet("Love");
        click(home, R.id.buy_sticker_set);
        waitFor("the wallet", () -> fragment(home, UserHomeActivity.WALLET_TAG) != null);
        assertTrue(!me.stickerSets.contains(3));
    }

    // ------------------------------------------------------------------ helpers

    /** Whether the list, laid out as on screen, shows the text. */
    private static boolean shows(ListView list, String text) {
        // A list with zero width has never been laid out and has no rows, so a text search would
        // find nothing; returning false keeps `waitFor` waiting.
        if (list == null || list.getWidth() == 0) {
            return false;
        }
        // Re-measuring and laying out at the current size, EXACTLY, makes the ListView create rows
        // for adapter items that arrived after its last layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return withText(list, text) != null;
    }

    private ListView gifts() {
        // Called only after the fragment was found; `getView` is null before its view is created,
        // and the resulting null list counts as not shown.
        View screen = fragment(home, "ru.zendavex.ui.MyGiftsFragment").getView();
        return screen == null ? null : (ListView) screen.findViewById(R.id.gifts);
    }

    private void openSendGiftPopup() throws Exception {
        home = MyProfileTest.signIn(this, me);
        // Boris is loaded through the app's own account service, so the profile gets the same
        // `OtherUser` a real navigation would produce.
        OtherUser user = app.getAccountService().loadOtherUser(boris.login);
        OtherUserProfileFragment profile = new OtherUserProfileFragment();
        profile.setUser(user);
        UserHomeActivity.addFragment(profile, "ru.zendavex.ui.OtherUserProfileFragment", false);
        waitFor("Boris's profile", () -> profile.isResumed() && home.findViewById(R.id.button_send_gift) != null);
        click(home, R.id.button_send_gift);
        // The gift list fills in asynchronously, so the wait requires at least one child; `choose`
        // reads child 0 of it without checking.
        waitFor("the gift popup", () -> LPApplication.currentPopupWindow != null
                && LPApplication.currentPopupWindow.getContentView().findViewById(R.id.gift_lin_lay_list) != null
                && ((ViewGroup) LPApplication.currentPopupWindow.getContentView().findViewById(R.id.gift_lin_lay_list)).getChildCount() > 0);
    }

    /** Picks the first gift, writes the comment and sends it. */
    private void choose(String comment) throws Exception {
        View popup = LPApplication.currentPopupWindow.getContentView();
        // The first child of the gift list holds a grid, and position 0 of that grid is the gift
        // that gets sent.
        GridView grid = (GridView) ((ViewGroup) popup.findViewById(R.id.gift_lin_lay_list)).getChildAt(0).findViewById(R.id.gridview);
        // A fresh row from the adapter with position 0 and id 0 fires the grid's item listener as
        // a tap would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Idling lets the selection take effect before the comment is typed and send is pressed.
        idle();
        ((TextView) popup.findViewById(R.id.gift_comment)).setText(comment);
        popup.findViewById(R.id.btn_send_gift).performClick();
        idle();
    }

    /** Opens the sticker sets from my profile and the named set from the list of all sets. */
    private void openStickerSet(String name) throws Exception {
        home = MyProfileTest.signIn(this, me);
        MyProfileTest.openProfile(home);
        click(home, R.id.stickers);
        waitFor("the sticker sets", () -> fragment(home, "ru.zendavex.ui.StickerSetFragment") != null
                && ((RecyclerView) ((ViewGroup) home.findViewById(R.id.sticker_set_list)).getChildAt(0)) != null
                && withText(home.findViewById(R.id.sticker_set_list), name) != null);
        View row = withText(home.findViewById(R.id.sticker_set_list), name);
        // The match is usually a text inside the row, so the loop climbs parents until it reaches
        // the view that owns the click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Only once the set's fragment is resumed do its views, such as `sticker_set_name`, exist
        // in the activity.
        waitFor("the set", () -> fragment(home, UserHomeActivity.STICKERS_TAG) != null
                && fragment(home, UserHomeActivity.STICKERS_TAG).isResumed());
    }
}
