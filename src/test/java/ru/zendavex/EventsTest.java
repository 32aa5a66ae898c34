/*
 * Checks the events the server queues for Anna. Each test queues one or more events in the store,
 * with Bob as sender where the event names one. It then signs Anna in, opens the home screen and
 * waits for the popup or screen the event shows. Finally it answers the event and polls the store
 * until Anna's event queue is empty. popup() finds the window on screen through
 * LPApplication.currentPopupWindow, and one test overrides the server's a-eventaction method so
 * that the answer fails.
 */
package ru.zendavex;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserFragment;
import server.ApiServer;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Events the server queues for the user (UserHomeActivity.processEvents) show their popup
 * or screen, and the user's answer goes back to the server (onEventAction), which drops the event.
 */
public class EventsTest extends AppTestBase {
    /**
     * Anna, whose events are tested, and Bob, who sends them; both are set by accounts().
     */
    private Store.Account me, bob;
    /**
     * Set by openHome, from the intent the splash screen starts.
     */
    private UserHomeActivity home;

    @Test
    public void giftShowsItsPopupAndAcceptingOpensTheMessagesWithTheSender() throws Exception {
        accounts();
        // The third argument is the sender; the popup takes Bob's name from it.
        server.store.queueEvent(me, new JSONObject().put("type", "gift").put("id_gift", 1).put("text", "For you"), bob);
        openHome();

        View popup = popup("the gift popup", R.id.receive_gift_comment);
        assertEquals("For you", text(popup, R.id.receive_gift_comment));
        assertEquals("Bob", text(popup, R.id.receive_gift_user_name));
        // Accepting the gift answers the event, opens the messages with Bob and files a report.
        popup.findViewById(R.id.btn_accept_dating_request).performClick();

        waitFor("the event answered", () -> me.events.isEmpty());
        waitFor("the messages screen", () -> home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MESSAGES_TAG) != null);
        // The report is matched on its report, key and value fields in the store's reports list.
        waitFor("the pay source reported", () -> reported("notify", "paysource", "27"));
    }

    @Test
    public void geoChatInviteConfirmedJoinsAndOpensTheChat() throws Exception {
        accounts();
        // Cafe is the chat the invitation comes from and Park the one it leads to; Anna is put on
        // Park's invite list before the popup is confirmed.
        Store.GeoChat cafe = server.store.createGeoChat(bob, "Cafe");
        Store.GeoChat park = server.store.createGeoChat(bob, "Park");
        park.invited.add(me.id);
        // The popup takes the chat titles from "chat" and "chat_to" in the event, not from the
        // store.
        server.store.queueEvent(me, new JSONObject().put("type", "gcinvite").put("avaurl", "").put("user_id", 1)
                .put("chat", new JSONObject().put("title", "Cafe").put("chat_id", cafe.id))
                .put("chat_to", new JSONObject().put("title", "Park").put("chat_id", park.id)), bob);
        openHome();

        View popup = popup("the invite popup", R.id.invite_from_chat_name);
        assertEquals("Cafe", text(popup, R.id.invite_from_chat_name));
        assertEquals("Park", text(popup, R.id.invite_to_chat_name));
        popup.findViewById(R.id.confirm_chat_invite_button).performClick();

        // Confirming makes Anna a subscribed member of Park, the chat_to chat, not of Cafe.
        waitFor("anna in the park chat", () -> park.members.containsKey(me.id) && park.members.get(me.id).subscribed);
        waitFor("the event answered", () -> me.events.isEmpty());
        // The geo chats screen is found by its tag for the "my" list.
        waitFor("the geo chats screen", () -> home.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.GeoChatFragment.my") != null);
    }

    @Test
    public void moderatorEventTellsTheNewRole() throws Exception {
        accounts();
        Store.GeoChat cafe = server.store.createGeoChat(bob, "Cafe");
        // A gcmoderadd event names only the chat; the popup builds its status line from
        // str_moderator_popup_moderator_add and the chat's title.
        server.store.queueEvent(me, new JSONObject().put("type", "gcmoderadd")
                .put("chat", new JSONObject().put("title", "Cafe").put("chat_id", cafe.id)), bob);
        openHome();

        View popup = popup("the moderator popup", R.id.moderator_from_chat_name);
        assertEquals("Cafe", text(popup, R.id.moderator_from_chat_name));
        assertEquals(home.getString(R.string.str_moderator_popup_moderator_add, "Cafe"), text(popup, R.id.moderator_from_chat_moder_status));
        // The open-chat button both answers the event and opens the geo chats screen.
        popup.findViewById(R.id.moderator_open_chat_button).performClick();

        waitFor("the event answered", () -> me.events.isEmpty());
        waitFor("the geo chats screen", () -> home.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.GeoChatFragment.my") != null);
    }

    @Test
    public void paymentForTheGalleryUpdatesThePlaceOnTheSite() throws Exception {
        accounts();
        // No sender: a payment event carries the user's place on the site (pstn_site) and the new
        // balance.
        server.store.queueEvent(me, new JSONObject().put("type", "payment").put("payment", 1).put("pstn_site", 3).put("balance", 70), null);
        openHome();

        // No popup is awaited here: once the event is answered, the account and the drawer are
        // checked.
        waitFor("the event answered", () -> me.events.isEmpty());
        assertEquals(3, app.getAccountService().getUser().positionOnSite);
        assertEquals(70, (int) app.getAccountService().getUser().balance);
        // drawerAdapter is static on UserHomeActivity; row 0 is the profile row, and its name text
        // must carry the new place, 3.
        DrawerLayoutAdapter drawer = UserHomeActivity.drawerAdapter;
        TextView profileRow = drawer.getView(0, null, drawer.drawerList).findViewById(R.id.drawer_item_name);
        assertTrue(profileRow.getText().toString(), profileRow.getText().toString().contains("3"));
    }

    @Test
    public void bannerIsShownAndClosingItDropsTheEvent() throws Exception {
        accounts();
        // The banner page is served by the test server under /web/banner/.
        server.store.queueEvent(me, new JSONObject().put("type", "banner").put("url", server.base() + "/web/banner/@.html"), null);
        openHome();

        View popup = popup("the banner popup", R.id.banner_webview);
        assertTrue(popup.findViewById(R.id.banner_webview).isShown());
        // btn_back closes the banner, and closing it answers the event.
        popup.findViewById(R.id.btn_back).performClick();

        waitFor("the event answered", () -> me.events.isEmpty());
    }

    @Test
    public void bannerWhosePageFailsToDownloadLoadsItsAddress() throws Exception {
        accounts();
        // An address under /img/ that the server cannot serve as a page; the WebView must then be
        // handed the address itself.
        server.store.queueEvent(me, new JSONObject().put("type", "banner").put("url", server.base() + "/img/@999.html"), null);
        openHome();

        View popup = popup("the banner popup", R.id.banner_webview);
        // Robolectric's WebView shadow records the last URL loaded; only the prefix is checked.
        assertTrue(shadowOf((WebView) popup.findViewById(R.id.banner_webview)).getLastLoadedUrl().startsWith(server.base() + "/img/"));
        popup.findViewById(R.id.btn_back).performClick();

        waitFor("the event answered", () -> me.events.isEmpty());
    }

    @Test
    public void anAnswerTheServerFailsLetsTheNextEventThroughLater() throws Exception {
        accounts();
        queueDatingRequestFromBob();
        server.store.queueEvent(me, new JSONObject().put("type", "webpage").put("alert", 1).put("msg", "Site news"), null);
        // Every eventaction call fails with an API error, so the answer to the dating popup is
        // refused.
        server.add("a-eventaction", r -> {
            throw new ApiServer.ApiError(10, "Try again later");
        });
        openHome();

        popup("the dating popup", R.id.dating_request_chat_title).findViewById(R.id.btn_back).performClick();
        // The refused event still leaves the user's events in the app, which then no longer
        // mention Cafe.
        waitFor("the refused answer", () -> !String.valueOf(app.getAccountService().getUser().events).contains("Cafe"));
        // Advances the main looper's clock by 30 s so that delayed main-thread work runs; the next
        // event, the site news, then shows as a toast.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor("the next event's message", () -> "Site news".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deepLinkEventOpensTheProfileItNames() throws Exception {
        accounts();
        // The deep link names Bob's login, so the profile screen must show his name.
        server.store.queueEvent(me, new JSONObject().put("type", "deeplink").put("deeplink", "dom2app://user/view?login=" + bob.login), null);
        openHome();

        waitFor("bob's profile", () -> {
            ViewUserFragment profile = (ViewUserFragment) home.getSupportFragmentManager().findFragmentByTag(ViewUserFragment.class.getName());
            // dump renders the profile's visible views as text, so Bob's name is found in
            // whichever TextView holds it.
            return profile != null && profile.getView() != null && dump(profile.getView()).contains("Bob");
        });
        waitFor("the event answered", () -> me.events.isEmpty());
    }

    @Test
    public void declinedDatingRequestIsDeletedWithoutMakingContacts() throws Exception {
        accounts();
        queueDatingRequestFromBob();
        openHome();

        View popup = popup("the dating popup", R.id.dating_request_chat_title);
        assertEquals("Cafe", text(popup, R.id.dating_request_chat_title));
        // btn_back on the dating popup declines the request.
        popup.findViewById(R.id.btn_back).performClick();

        waitFor("the event answered", () -> me.events.isEmpty());
        // Declining answers the event without making Bob a contact.
        assertFalse(me.contacts.containsKey(bob.id));
    }

    @Test
    public void eventByLongPollWaitsUntilTheOpenPopupIsAnswered() throws Exception {
        accounts();
        queueDatingRequestFromBob();
        openHome();
        View popup = popup("the dating popup", R.id.dating_request_chat_title);
        // Long polling starts only after the popup is up, so the next event arrives while that
        // popup is still open.
        startPolling(me);

        server.store.queueEvent(me, new JSONObject().put("type", "webpage").put("alert", 1).put("msg", "Site news"), null);
        // The event reaches the app's user state, but its toast must wait while the popup is open.
        waitFor("the event by long poll", () -> app.getAccountService().getUser().events.contains("Site news"));
        assertTrue(ShadowToast.getTextOfLatestToast() == null || !"Site news".equals(ShadowToast.getTextOfLatestToast()));

        // Accepting this time: the popup closes, the queued event's toast follows, and Bob becomes
        // a contact.
        popup.findViewById(R.id.btn_accept_dating_request).performClick();
        waitFor("the next event's message", () -> "Site news".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("both events answered", () -> me.events.isEmpty());
        assertTrue(me.contacts.containsKey(bob.id));
    }

    private void accounts() {
        // openHome signs in with the password given to Anna here, so the two must match.
        me = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        bob = server.store.createAccount("bob@example.com", "secret2", "Bob", 1, "1.2.1990");
    }

    /** Bob asks Anna to a date in his geo chat "Cafe". */
    private void queueDatingRequestFromBob() throws Exception {
        Store.GeoChat cafe = server.store.createGeoChat(bob, "Cafe");
        server.store.queueEvent(me, new JSONObject().put("type", "dating").put("avaurl", "").put("user_id", 1)
                .put("chat", new JSONObject().put("title", "Cafe").put("chat_id", cafe.id)), bob);
    }

    private void openHome() throws Exception {
        // Signs in through the account service first, so the splash screen's next activity is the
        // home screen.
        assertTrue(app.getAccountService().authUser(me.login, "secret1", false, false, false, false, null, null).ok);
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        home = start(UserHomeActivity.class, nextStarted("the home screen"));
    }

    /** The popup on screen that holds the view with that id. */
    private static View popup(String what, int id) throws Exception {
        // The id is checked as well as the window, so some other popup on screen does not end the
        // wait.
        waitFor(what, () -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing()
                && LPApplication.currentPopupWindow.getContentView() != null
                && LPApplication.currentPopupWindow.getContentView().findViewById(id) != null);
        return LPApplication.currentPopupWindow.getContentView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean reported(String report, String key, String value) {
        // Iterates over a copy, so a report the server adds meanwhile does not disturb the loop.
        for (JSONObject r : new java.util.ArrayList<>(server.store.reports)) {
            if (report.equals(r.optString("report")) && key.equals(r.optString("key")) && value.equals(r.optString("value"))) {
                return true;
            }
        }
        return false;
    }
}
