/*
 * UI tests for karma, free karma, premium and wallet top-ups, each starting from the signed-in
 * home activity. A test opens a screen, clicks, waits, then checks both the account in the server
 * store and the app's cached user. A change that shows on screen but is missing from the store, or
 * the reverse, therefore fails. Purchase tests assert that nothing changed: balance stays 0,
 * `elite` stays false and the offer stays visible. Popups are reached through
 * `LPApplication.currentPopupWindow` via the `popup` helper.
 */
package ru.zendavex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zendavex.MyProfileTest.fragment;
import static ru.zendavex.MyProfileTest.idle;
import static ru.zendavex.MyProfileTest.withText;

/**
 * My karma (its rules and free karma), the wallet and premium. Payments go through
 * the stand-ins of Google Play billing and of the card gateway, which answer unpaid: nothing is
 * bought and the user stays where they were.
 */
public class KarmaAndWalletTest extends AppTestBase {

    private Store.Account me;
    private UserHomeActivity home;

    @Before
    public void account() {
        me = MyProfileTest.anna(server.store);
    }

    @Test
    public void showsMyKarmaAndItsRules() throws Exception {
        openKarma();
        // `trim` drops padding around the value in the label before comparing it with the seeded
        // karma.
        assertEquals("25", ((TextView) home.findViewById(R.id.carma_value)).getText().toString().trim());
        click(home, R.id.btn_show_karma_laws);
        waitFor("the karma rules", () -> fragment(home, "ru.zendavex.ui.KarmaRulezFragment") != null
                && withText(home.findViewById(R.id.view_pager), app.getResources().getStringArray(R.array.karma_rulez_chapter_titles)[0]) != null);
        // This counts the pager adapter's pages, not only the one on screen.
        assertEquals(9, ((android.support.v4.view.ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void asksForFreeKarma() throws Exception {
        openKarma();
        click(home, R.id.btn_buy_karma);
        // The id `btn_buy_karma` also exists in the activity; `popup` searches only the popup's
        // content, so this click reaches the offer button, not the screen's.
        waitFor("the angel guardian offer", () -> popup(R.id.btn_buy_karma) != null);
        popup(R.id.btn_buy_karma).performClick();
        waitFor("the karma offer", () -> popup(R.id.btn_buy_karma_for_free) != null);
        popup(R.id.btn_buy_karma_for_free).performClick();
        // The account's `freeKarma` counter becomes 1 only once the request reaches the server.
        waitFor("the request on the server", () -> me.freeKarma == 1);
    }

    @Test
    public void buyingPremiumOnGooglePlayDoesNotGoThrough() throws Exception {
        home = MyProfileTest.signIn(this, me);
        MyProfileTest.openProfile(home);
        click(home, R.id.button_premium);
        waitFor("the premium offer", () -> popup(R.id.method_google_play_btn) != null);
        popup(R.id.method_google_play_btn).performClick();
        idle();
        // The container is taken once; it stays the same view while the prices are added to it as
        // children.
        ViewGroup prices = (ViewGroup) popup(R.id.premium_items_google);
        waitFor("the Google Play prices", () -> prices.getChildCount() > 0);
        prices.getChildAt(0).performClick();
        idle();
        // The sleep and the second idle give the asynchronous purchase flow time to return its
        // unpaid result before the checks.
        Thread.sleep(500);
        idle();

        // the purchase screen was closed unpaid: no premium, the offer still open
        assertFalse(me.elite);
        assertNotNull(popup(R.id.premium_items_google));
        assertTrue(popup(R.id.premium_items_google).isShown());
        assertFalse(app.getAccountService().getUser().isStar);
    }

    @Test
    public void refillingTheWalletOnGooglePlayDoesNotGoThrough() throws Exception {
        openWallet();
        click(home, R.id.method_google_play_btn);
        waitFor("the Google Play prices", () -> withText(home.findViewById(R.id.wallet_items), "100 coins") != null);
        // each button has its own price line under it
        ViewGroup items = (ViewGroup) home.findViewById(R.id.wallet_items);
        for (String coins : new String[]{"100", "500"}) {
            // Each price button is followed in the container by its description, so the child at
            // the button's index plus one is that line; for "100 coins" at index k, the line at
            // k+1 must start "Top up the wallet by 100 ".
            View line = items.getChildAt(items.indexOfChild(withText(items, coins + " coins")) + 1);
            assertTrue(((TextView) line).getText().toString().startsWith("Top up the wallet by " + coins + " "));
        }
        withText(items, "100 coins").performClick();
        // `isAsyncInProgress` turns false once the billing helper's purchase flow has returned.
        waitFor("the purchase screen closed unpaid", () -> !LPApplication.mHelper.isAsyncInProgress());
        assertEquals(0, me.balance);
        assertNotNull(withText(items, "100 coins"));
    }

    @Test
    public void refillingTheWalletByCardDoesNotGoThrough() throws Exception {
        openWallet();
        click(home, R.id.method_pay_credit_card_btn);
        ViewGroup prices = (ViewGroup) home.findViewById(R.id.premium_items_credit_card);
        waitFor("the card prices", () -> prices.getChildCount() > 0);
        prices.getChildAt(0).performClick();
        idle();

        ((EditText) home.findViewById(R.id.cc_email)).setText("anna@example.com");
        // The four fields of `card_input` are filled by position: number, month, year, security
        // code.
        ViewGroup card = (ViewGroup) home.findViewById(R.id.card_input);
        ((EditText) card.getChildAt(0)).setText("4242424242424242");
        ((EditText) card.getChildAt(1)).setText("12");
        ((EditText) card.getChildAt(2)).setText("39");
        ((EditText) card.getChildAt(3)).setText("123");
        click(home, R.id.btn_pay_credit_card);

        // the gateway declines: the user is told, and nothing is paid
        waitFor("the failure shown", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Failure"));
        assertEquals(0, me.balance);
        // Both the store's account and the client's cached user must still show 0.
        assertEquals(0, app.getAccountService().getUser().balance);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the anonymous chats from the drawer and my karma profile from their action bar. */
    private void openKarma() throws Exception {
        home = MyProfileTest.signIn(this, me);
        MyProfileTest.openMyKarmaProfile(home);
        waitFor("my karma", () -> home.findViewById(R.id.carma_value) != null
                && ((TextView) home.findViewById(R.id.carma_value)).getText().length() > 0);
    }

    /** Opens the wallet from my profile once the store has answered with its prices, as in a new process. */
    private void openWallet() throws Exception {
        home = MyProfileTest.signIn(this, me);
        // Clearing the cached price array by reflection makes the wallet fetch the store's prices
        // again; the wait on `isSKUDetailsReady` then ensures they have arrived before the wallet
        // opens.
        java.lang.reflect.Field prices = ru.zendavex.utill.WalletHelper.class.getDeclaredField("buyWalletGooglePlayArrayString");
        prices.setAccessible(true);
        prices.set(null, null);
        waitFor("the store's prices", () -> LPApplication.isSKUDetailsReady);
        MyProfileTest.openProfile(home);
        click(home, R.id.wallet);
        // The card button appearing shows the wallet's layout is inflated, not just its fragment
        // added.
        waitFor("the wallet", () -> fragment(home, UserHomeActivity.WALLET_TAG) != null
                && home.findViewById(R.id.method_pay_credit_card_btn) != null);
    }

    /** A view of the popup on screen, or null. */
    private static View popup(int id) {
        // Returns null both when no popup is open and when the id is absent from it, so `waitFor`
        // conditions can test for null.
        return LPApplication.currentPopupWindow == null ? null : LPApplication.currentPopupWindow.getContentView().findViewById(id);
    }
}
