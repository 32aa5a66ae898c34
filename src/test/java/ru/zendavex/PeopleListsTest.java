/*
 * Drives the home screen's people lists end to end against the in-process test server. Each test
 * seeds the shared Store with accounts, likes, views or gallery entries, logs the searcher in
 * through SearchTest.openHome, opens a list by tapping its drawer row, and then waits for rows and
 * fragments to appear. Assertions check both the screen and the server-side counters that the
 * client's requests change, such as the new-like and new-look counts. The fields are rebuilt
 * before every test, and the drawer, visibility and text-finding helpers are shared with
 * SearchTest.
 */
package ru.zendavex;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.Dom2promoFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserFragment;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zendavex.SearchTest.find;
import static ru.zendavex.SearchTest.openFromDrawer;
import static ru.zendavex.SearchTest.visible;

/**
 * Datings, trends with the paid promotion, sympathy, views and the promo
 * list, each opened from the drawer of the home screen.
 */
public class PeopleListsTest extends AppTestBase {

    /**
     * The searcher. She is created with sex 2 and the others with sex 1, so the lists show her the
     * men.
     */
    private Store.Account anna;
    private Store.Account bob;
    private Store.Account carl;
    /**
     * Set only by openHome; a test must call that before any drawer or view lookup, or those
     * lookups meet a null.
     */
    private UserHomeActivity home;

    @Before
    public void accounts() {
        // The password here must match the one openHome passes later.
        anna = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        // Online at age 32, so his rows read "Bob, 32", which the prefix lookups below match.
        bob = SearchTest.person(server.store, "Bob", 1, 32, true);
        carl = SearchTest.person(server.store, "Carl", 1, 33, true);
    }

    @Test
    public void datingsVoteYesAndNo() throws Exception {
        // Bob already likes Anna, so her yes on him makes the sympathy mutual, which is what
        // raises his mutualNew to 1 and brings up the popup.
        server.store.like(bob, anna, 1, 0);
        // person() gives both the same current second, so moving Carl one second back fixes the
        // order the game shows.
        carl.lastSeen = bob.lastSeen - 1; // the game shows the last seen first: Bob, then Carl
        openHome();

        openFromDrawer(home, "Datings");
        waitFor("Bob in the datings", () -> visible(home, DatingsFragment.class.getName()) && find(home, "Bob, 32") != null);
        home.findViewById(R.id.datings_yes).performClick();
        // Waiting for both the popup and Carl's card means the vote has been handled and the next
        // card loaded before the counter is read.
        waitFor("the mutual sympathy popup and Carl", () -> LPApplication.currentPopupWindow != null && find(home, "Carl, 33") != null);
        assertEquals(1, bob.mutualNew);
        LPApplication.currentPopupWindow.dismiss();

        home.findViewById(R.id.datings_no).performClick();
        waitFor("nobody left", () -> home.findViewById(R.id.datings_empty).isShown());
        // A no vote must leave Carl's new-like counter at zero, unlike the yes on Bob.
        assertEquals(0, carl.likeNew);

        // the next game has nobody new: both were rated on the server
        openFromDrawer(home, "Search");
        // Leaving for another screen first makes the reopened datings screen start a new game.
        waitFor("the search", () -> visible(home, UserHomeActivity.SEARCH_TAG));
        openFromDrawer(home, "Datings");
        waitFor("nobody in a new game", () -> visible(home, DatingsFragment.class.getName()) && home.findViewById(R.id.datings_empty).isShown());
    }

    @Test
    public void trendsShowTheGalleryAndPromotionNeedsMoney() throws Exception {
        // The id that addPhoto returns links Bob's photo to his gallery entry with that notice.
        server.store.addToGallery(bob, server.store.addPhoto(bob, 0, OtherUserProfileTest.PHOTO, "").id, "Hello from Bob", 1);
        server.store.addPhoto(anna, 0, OtherUserProfileTest.PHOTO, "");
        openHome();
        // Must run before the paid attempt, because closing the promotion screen after paying
        // waits on events delivered to this account.
        startPolling(anna);

        openFromDrawer(home, "Trends");
        waitFor("Bob in the trends", () -> visible(home, UserHomeActivity.TRENDING_TAG) && find(home, "Hello from Bob") != null);

        home.findViewById(R.id.go_trends_btn).performClick();
        waitFor("the promotion screen", () -> visible(home, UserHomeActivity.GO_TREND_TAG));
        ((EditText) home.findViewById(R.id.gallery_notice)).setText("Anna is here");
        home.findViewById(R.id.go_trend_btn).performClick();
        // Without the balance set later, the click lands on the wallet instead of placing the
        // notice.
        waitFor("the wallet, as nothing is paid", () -> visible(home, UserHomeActivity.WALLET_TAG));
        // it asks for the promotion's price rather than showing the plain wallet
        assertTrue(((android.widget.TextView) home.findViewById(R.id.wallet_title)).getText().toString().startsWith("Units for "));
        // The unpaid attempt must not have put the notice in the trends.
        assertNull(find(home, "Anna is here"));

        // with money in the wallet the promotion goes through; the server's payment event (by long
        // poll) closes the promotion screen and the trends show Anna
        anna.balance = 100;
        // Back from the wallet returns to the promotion screen; the notice is not typed again and
        // is expected to still be in the field.
        home.onBackPressed();
        waitFor("the promotion screen again", () -> visible(home, UserHomeActivity.GO_TREND_TAG));
        home.findViewById(R.id.go_trend_btn).performClick();
        waitFor("Anna in the trends", () -> visible(home, UserHomeActivity.TRENDING_TAG) && find(home, "Anna is here") != null);
        // The 100 given above less the 80 charged leaves 20.
        assertEquals(20, anna.balance); // one place, at the 80 the slider prices it
    }

    @Test
    public void sympathyListsForAPremiumUser() throws Exception {
        anna.elite = true;
        // eliteUntil is in Unix seconds: the millisecond clock divided by 1000, plus 86400, puts
        // the expiry one day ahead.
        anna.eliteUntil = System.currentTimeMillis() / 1000 + 86400;
        server.store.like(bob, anna, 1, 0);
        // Bob likes Anna and Anna likes Carl, so each sympathy tab holds exactly one person, and
        // the checks below test both directions.
        server.store.like(anna, carl, 1, 0);
        openHome();

        openFromDrawer(home, "Sympathy");
        waitFor("Bob, who likes Anna", () -> visible(home, UserHomeActivity.SYMP_TAG) && find(home, "Bob, 32") != null);
        assertNull(find(home, "Carl, 33"));
        // Opening the first tab must clear Anna's count of new likes.
        assertEquals(0, anna.likeNew);

        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor("Carl, whom Anna likes", () -> find(home, "Carl, 33") != null);
        assertNull(find(home, "Bob, 32"));

        // The row may handle the tap itself or leave it to the list; clickRow covers both.
        clickRow(find(home, "Carl, 33"));
        waitFor("Carl's photos", () -> visible(home, ViewUserFragment.class.getName()));
    }

    @Test
    public void sympathyIsBlockedWithoutPremium() throws Exception {
        server.store.like(bob, anna, 1, 0);
        openHome();

        openFromDrawer(home, "Sympathy");
        waitFor("the block screen", () -> visible(home, UserHomeActivity.SYMP_TAG)
                && home.findViewById(R.id.sympathy_block_container).isShown());
        // The stub tagged with index 0 is the first blocked avatar; its first child takes the tap.
        View avatar = home.findViewById(R.id.sympathy_block_container).findViewWithTag("sympathy_block_stub_0");
        ((android.view.ViewGroup) avatar).getChildAt(0).performClick();
        waitFor("the premium offer, as nothing is paid", () -> LPApplication.currentPopupWindow != null
                && LPApplication.currentPopupWindow.getContentView().getId() == R.id.buy_premium_popup);
        // The tap leads only to the offer, so nothing is bought and the flag stays false.
        assertFalse(anna.elite);
    }

    @Test
    public void viewsShowWhoLooked() throws Exception {
        server.store.view(bob, anna);
        openHome();

        openFromDrawer(home, "Views");
        waitFor("Bob among today's views", () -> visible(home, UserHomeActivity.VIEWS_TAG) && find(home, "Bob, 32") != null);
        assertNull(find(home, "Carl, 33"));
        // Opening the views list must clear Anna's new-look count.
        assertEquals(0, anna.lookNew);

        clickRow(find(home, "Bob, 32"));
        waitFor("Bob's photos", () -> visible(home, ViewUserFragment.class.getName()));
    }

    @Test
    public void promoListOpensAParticipant() throws Exception {
        // Only Carl is liked; the first-row check below expects him ahead of Bob.
        server.store.like(anna, carl, 1, 0);
        openHome();

        openFromDrawer(home, "Dom2 participants");
        waitFor("the participants", () -> visible(home, Dom2promoFragment.class.getName())
                && find(home, "Carl, 33") != null && find(home, "Bob, 32") != null);

        ListView list = home.findViewById(R.id.dom2_list);
        // The list has just loaded and has not scrolled, so child 0 is the row at position 0.
        View first = list.getChildAt(0);
        assertTrue(((android.widget.TextView) first.findViewById(R.id.view_row_views_tv_name)).getText().toString().startsWith("Carl"));
        // Sends the tap through the list's item listener, with position 0 and id 0.
        list.performItemClick(first, 0, 0);
        waitFor("Carl's photos", () -> visible(home, ViewUserFragment.class.getName()));
    }

    // ---------------------------------------------------------------- helpers

    private void openHome() throws Exception {
        // Keeps the activity in the field for the tests and the helpers.
        home = SearchTest.openHome(this, anna, "secret1");
    }

    /** Taps the list row that holds the text (the row's own click handler, or the list's). */
    private static void clickRow(View text) {
        // Climbs from the text to the ListView's direct child, which is the row. The text must lie
        // inside a ListView; otherwise the climb reaches the top and the cast fails.
        View row = text;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        View target = text;
        // Looks for the nearest view with its own click listener, stopping at the row.
        while (target != row && !target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        if (target.hasOnClickListeners()) {
            target.performClick();
        } else {
            // With no listener anywhere, the tap goes to the list's item click with the row's
            // adapter position and id, as a real tap would.
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        // Runs the posted work so the click's effects are in place before the caller checks.
        ShadowLooper.idleMainLooper();
    }
}
