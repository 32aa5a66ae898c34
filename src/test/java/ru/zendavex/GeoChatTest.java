/*
 * Drives geo chats through the home screen and checks the server's store. home() places Anna and
 * Bob at the same map coordinates and gives Bob a popular chat, Summer, with his message "Hi all".
 * It then signs Anna in with the chat agreement already accepted and keeps the activity controller
 * so that one test can recreate the activity. Each test opens the chat lists from the drawer,
 * opens a chat from a row and works its menus. Changes are checked in the store's chat records
 * (members, messages, bans, invited) with await, and the popup menus are driven through
 * Robolectric's popup shadow.
 */
package ru.zendavex;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.dom2.app.R;
import ru.zendavex.ui.CurrentGeoChatFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.Settings;
import server.Store;

import static ru.zendavex.MessagesTest.await;
import static ru.zendavex.MyProfileTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geo chats — the lists, creating a chat, the chat itself, inviting, a member's profile,
 * moderating, blocking and leaving — reached from the drawer's "Anonymous chats" row.
 */
public class GeoChatTest extends AppTestBase {

    /**
     * Anna is the user signed in; set by home().
     */
    private Store.Account me;
    /**
     * Bob owns Summer and posts its first message; set by home().
     */
    private Store.Account bob;
    /**
     * Summer, set by home(); tests read its members and messages directly in the store.
     */
    private Store.GeoChat summer;
    /**
     * Kept by home() so that recreate() can rebuild the activity the way a screen turn does.
     */
    private ActivityController<UserHomeActivity> controller;

    @Test
    public void opensAChatFromTheListAndReadsIt() throws Exception {
        UserHomeActivity home = home();
        ListView popular = openGeoChats(home);
        // The popular list's first row is Summer, the only popular chat in this test.
        View row = popular.getChildAt(0);
        assertEquals("Summer", MessagesTest.text(row, R.id.geo_chat_title));

        CurrentGeoChatFragment chat = openChat(home, row);
        await("the messages", () -> chatShows(chat, "Hi all"));
        // the bubble holds the text first and keeps its time
        View bubble = messageRow(chat, "Hi all").findViewById(R.id.message_bubble_container);
        assertEquals(R.id.geoChatMessage, ((android.view.ViewGroup) bubble).getChildAt(0).getId());
        assertNotNull(bubble.findViewById(R.id.geoChatTime));
        // Reading must not subscribe Anna; she may have no member record at all, so both cases
        // pass.
        Store.Member mine = summer.members.get(me.id);
        assertTrue(mine == null || !mine.subscribed); // reading does not join the chat

        // opened again, the list shows the app's cache and reloads it: each chat stays there once
        ListView again = openGeoChats(home);
        // The list's parent is the SwipeRefreshLayout, and its spinner stopping marks the end of
        // the reload.
        await("the reload done", () -> !((android.support.v4.widget.SwipeRefreshLayout) again.getParent()).isRefreshing());
        // A short pause and one more idle let any late list update land before the rows are
        // counted.
        Thread.sleep(500);
        waitForIdle();
        // Exactly one Summer: the cached row and the reloaded row must not both show.
        assertEquals(java.util.Arrays.asList("Summer"), titles(again));
    }

    @Test
    public void sendsAMessageAndJoinsTheChat() throws Exception {
        UserHomeActivity home = home();
        CurrentGeoChatFragment chat = openChat(home, openGeoChats(home).getChildAt(0));
        await("the messages", () -> chatShows(chat, "Hi all"));

        // MessagesTest.send types the text into the chat and sends it.
        MessagesTest.send(chat, "Hello, Summer");

        // Two messages: Bob's "Hi all" and the one just sent. Sending also makes Anna a subscribed
        // member.
        await("the message on the server", () -> summer.messages.size() == 2);
        Store.GeoMessage sent = summer.messages.get(1);
        assertEquals(me, sent.from);
        assertEquals("Hello, Summer", sent.text);
        assertTrue(summer.members.get(me.id).subscribed);
        await("the message on the screen", () -> chatShows(chat, "Hello, Summer"));
    }

    @Test
    public void createsAChatAndOpensIt() throws Exception {
        UserHomeActivity home = home();
        openGeoChats(home);
        // The create item is awaited until it is both present and enabled before it is clicked.
        await("the create button enabled", () -> createItem(home) != null && createItem(home).isEnabled());
        // Robolectric clicks the options item by its id, as a tap on the toolbar would.
        shadowOf(home).clickMenuItem(GeoChatFragment.MENU_CREATE_GEO_CHAT);
        await("the create screen", () -> fragment(home, "ru.zendavex.ui.GeoChatCreateFragment") != null
                && fragment(home, "ru.zendavex.ui.GeoChatCreateFragment").getView() != null);
        View create = fragment(home, "ru.zendavex.ui.GeoChatCreateFragment").getView();

        ((TextView) create.findViewById(R.id.geo_chat_name)).setText("Beach party");
        create.findViewById(R.id.create_chat_button).performClick();

        // The chat is found by its title because the server assigns its id; Anna must own it, and
        // the chat opened must carry that id.
        await("the chat on the server", () -> chatTitled("Beach party") != null);
        Store.GeoChat created = chatTitled("Beach party");
        assertEquals(me, created.owner);
        await("the new chat opened", () -> currentChat(home) != null && currentChat(home).getGeoChat() != null
                && currentChat(home).getGeoChat().chat_id == created.id);
    }

    @Test
    public void theBottomMenusMyChatsListsTheChatsIAmIn() throws Exception {
        UserHomeActivity home = home();
        server.store.postGeoMessage(summer, me, "I am here", null, 0); // a member
        // Bob's Beach is popular too, but Anna has not posted there, so "my chats" must leave it
        // out.
        server.store.createGeoChat(bob, "Beach").origin = 2;

        // Selects the bottom menu's "my chats" item directly.
        home.bottomMenuView.setSelectedItemId(R.id.action_my_chats);
        await("my chats, the last tab", () -> {
            ListView list = (ListView) home.findViewById(R.id.myGeoChatList);
            return list != null && list.isShown() && titles(list).contains("Summer");
        });
        assertFalse(titles((ListView) home.findViewById(R.id.myGeoChatList)).contains("Beach"));
    }

    @Test
    public void leavesAChatFromTheRoomMenu() throws Exception {
        UserHomeActivity home = home();
        server.store.postGeoMessage(summer, me, "I am here", null, 0); // a member
        CurrentGeoChatFragment chat = openChat(home, openGeoChats(home).getChildAt(0));
        await("the messages", () -> chatShows(chat, "I am here"));

        // The room menu opens from the chat's avatar in the bar, which is awaited until it shows.
        await("the room menu", () -> home.findViewById(R.id.geoChatAvatar) != null && home.findViewById(R.id.geoChatAvatar).isShown());
        home.findViewById(R.id.geoChatAvatar).performClick();
        await("the room popup", () -> ShadowPopupMenu.getLatestPopupMenu() != null);
        click(ShadowPopupMenu.getLatestPopupMenu(), R.id.geo_chat_leave_chat);
        // Leaving asks for confirmation, and the positive button sends it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Leaving keeps Anna's member record but clears subscribed.
        await("left on the server", () -> !summer.members.get(me.id).subscribed);
    }

    @Test
    public void viewsAMembersProfileAndAsksToGetAcquainted() throws Exception {
        UserHomeActivity home = home();
        server.store.postGeoMessage(summer, me, "I am here", null, 0); // a member
        CurrentGeoChatFragment chat = openChat(home, openGeoChats(home).getChildAt(0));

        // Bob's "Hi all" is another member's message, so it has a message menu; "view profile"
        // opens his chat profile.
        messageMenu(chat, "Hi all", R.id.view_user_profile);
        await("the member's profile", () -> fragment(home, "ru.zendavex.ui.GeoChatUserProfileFragment") != null
                && fragment(home, "ru.zendavex.ui.GeoChatUserProfileFragment").getView() != null);
        View profile = fragment(home, "ru.zendavex.ui.GeoChatUserProfileFragment").getView();
        // Waits until Bob's loaded karma, 25, shows.
        await("the karma loaded", () -> MessagesTest.text(profile, R.id.carma_value).contains("25"));

        profile.findViewById(R.id.request_person_button).performClick();
        // The request is stored on Bob's member record in Summer, as Anna's id in datingFrom.
        await("the request on the server", () -> summer.members.get(bob.id).datingFrom.contains(me.id));
        await("the toast", () -> app.getString(R.string.str_geo_chat_get_acquainted_request_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theOwnerAppointsAModeratorAndBlocksAMember() throws Exception {
        UserHomeActivity home = home();
        // Anna owns Beach, so its message menus offer the moderator and block items; origin 2 puts
        // it on the popular tab like Summer.
        Store.GeoChat beach = server.store.createGeoChat(me, "Beach");
        beach.origin = 2;
        // Bob and Carl each post once, so each has a member record and a message row.
        server.store.postGeoMessage(beach, bob, "Nice beach", null, 0);
        Store.Account carl = server.store.createAccount("carl@example.com", "secret3", "Carl", 1, "1.2.1991");
        server.store.postGeoMessage(beach, carl, "Spam spam", null, 0);
        // rowTitled instead of row 0, since two popular chats now show.
        CurrentGeoChatFragment chat = openChat(home, rowTitled(openGeoChats(home), "Beach"));

        messageMenu(chat, "Nice beach", R.id.set_as_moderator);
        await("the moderator on the server", () -> beach.members.get(bob.id).moderator);
        await("the toast", () -> app.getString(R.string.str_geo_chat_message_set_moderator).equals(ShadowToast.getTextOfLatestToast()));

        messageMenu(chat, "Spam spam", R.id.block_user);
        // Blocking adds Carl to the chat's bans.
        await("the ban on the server", () -> beach.bans.contains(carl.id));
        // Blocking also unsubscribes Carl.
        assertFalse(beach.members.get(carl.id).subscribed);
    }

    @Test
    public void invitesAMemberIntoAnotherOwnChat() throws Exception {
        UserHomeActivity home = home();
        server.store.postGeoMessage(summer, me, "I am here", null, 0); // a member
        Store.GeoChat beach = server.store.createGeoChat(me, "Beach");
        CurrentGeoChatFragment chat = openChat(home, openGeoChats(home).getChildAt(0));
        // the invite item is offered once the app has counted my chats (two)
        await("my chats counted", () -> chat.getGeoChatMessagesAdapter().totalGeoChatsInvolved == 2);

        // Invite opens a list of Anna's own chats to invite Bob into.
        messageMenu(chat, "Hi all", R.id.invite_user);
        await("my chats to invite into", () -> {
            Fragment f = fragment(home, "ru.zendavex.ui.GeoChatInviteFragment");
            // The first row is checked for an invite title, since the list's children can include
            // rows without one.
            ListView list = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.myGeoChatList);
            return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.geo_chat_invite_title) != null;
        });
        ListView mine = (ListView) fragment(home, "ru.zendavex.ui.GeoChatInviteFragment").getView().findViewById(R.id.myGeoChatList);
        View row = mine.getChildAt(0); // the chat the message came from is left out
        // Either Beach is the only child, or the next child is not a chat row.
        assertTrue(mine.getChildCount() == 1 || mine.getChildAt(1).findViewById(R.id.geo_chat_invite_title) == null);
        assertEquals("Beach", MessagesTest.text(row, R.id.geo_chat_invite_title));
        row.findViewById(R.id.geo_chat_invite_button).performClick();

        // Inviting puts Bob's id on Beach's invited list.
        await("the invitation on the server", () -> beach.invited.contains(bob.id));
        await("the toast", () -> app.getString(R.string.str_geo_chat_invite_request_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theInviteScreenIsRebuiltWhenTheScreenTurns() throws Exception {
        UserHomeActivity home = home();
        server.store.postGeoMessage(summer, me, "I am here", null, 0);
        Store.GeoChat beach = server.store.createGeoChat(me, "Beach");
        CurrentGeoChatFragment chat = openChat(home, openGeoChats(home).getChildAt(0));
        await("my chats counted", () -> chat.getGeoChatMessagesAdapter().totalGeoChatsInvolved == 2);
        messageMenu(chat, "Hi all", R.id.invite_user);
        await("the invite screen", () -> fragment(home, "ru.zendavex.ui.GeoChatInviteFragment") != null);

        // the screen turns: the activity and its fragments are made anew from their saved state
        UserHomeActivity again = controller.recreate().get();

        // The lookup now runs in the new activity, because the old activity was destroyed by the
        // recreate.
        await("my chats to invite into", () -> {
            Fragment f = fragment(again, "ru.zendavex.ui.GeoChatInviteFragment");
            ListView list = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.myGeoChatList);
            return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.geo_chat_invite_title) != null;
        });
        ListView mine = (ListView) fragment(again, "ru.zendavex.ui.GeoChatInviteFragment").getView().findViewById(R.id.myGeoChatList);
        // The first row is Beach, the chat to invite into.
        mine.getChildAt(0).findViewById(R.id.geo_chat_invite_button).performClick();

        await("the invitation on the server", () -> beach.invited.contains(bob.id));
        // After inviting, the screen goes back to the chat, in the recreated activity as well.
        await("back in the chat", () -> currentChat(again) != null && currentChat(again).isVisible());
    }

    @Test
    public void aMessageOfABannedMemberIsRefusedAndTakenBack() throws Exception {
        UserHomeActivity home = home();
        // Anna posts first and is banned afterwards, so the send below comes from a member the
        // server refuses.
        server.store.postGeoMessage(summer, me, "I am here", null, 0);
        summer.bans.add(me.id);
        CurrentGeoChatFragment chat = openChat(home, openGeoChats(home).getChildAt(0));
        await("the messages", () -> chatShows(chat, "I am here"));

        MessagesTest.send(chat, "Let me in");

        await("the server's refusal", () -> "You are banned in this chat".equals(ShadowToast.getTextOfLatestToast()));
        // The app removes the refused message from the list.
        await("the message taken back", () -> !chatShows(chat, "Let me in"));
        assertEquals(2, summer.messages.size());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the menu of a message of another member and picks an item. */
    private static void messageMenu(CurrentGeoChatFragment chat, String message, int itemId) throws Exception {
        await("the message " + message, () -> chatShows(chat, message));
        View menu = messageRow(chat, message).findViewById(R.id.message_menu);
        // Fails early if the menu button of that message is not shown.
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        click(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    private static java.util.List<String> titles(ListView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        // Reads only the rows laid out as children, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(MessagesTest.text(list.getChildAt(i), R.id.geo_chat_title));
        }
        return titles;
    }

    private static View rowTitled(ListView list, String title) {
        // The index among the laid-out rows is also the child index, so getChildAt returns that
        // row.
        int row = titles(list).indexOf(title);
        if (row < 0) {
            throw new AssertionError("no chat " + title);
        }
        return list.getChildAt(row);
    }

    private UserHomeActivity home() throws Exception {
        me = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        bob = server.store.createAccount("bob@example.com", "secret2", "Bob", 1, "1.2.1990");
        // Both accounts get the same map coordinates.
        me.mapX = bob.mapX = 158_000_000;
        me.mapY = bob.mapY = 82_000_000;
        summer = server.store.createGeoChat(bob, "Summer");
        summer.origin = 2; // a popular chat, on the first tab
        server.store.postGeoMessage(summer, bob, "Hi all", null, 0);
        // Signs in before the splash screen starts, so the splash's next activity is the home
        // screen.
        assertTrue(app.getAccountService().authUser(me.login, "secret1", false, false, false, false, null, null).ok);
        // the agreement popup of the geo chats is accepted already
        Settings.setAnonymousChatAgreement(true);
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = nextStarted("home");
        // setup() takes the activity through create, start and resume; the controller is kept for
        // recreate().
        controller = Robolectric.buildActivity(UserHomeActivity.class, next).setup();
        UserHomeActivity home = controller.get();
        // The search fragment, found by its tag, marks the home screen as ready.
        await("home ready", () -> home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.SEARCH_TAG) != null);
        return home;
    }

    private static ListView openGeoChats(UserHomeActivity home) throws Exception {
        // Opens the drawer row by its label through the MessagesTest helper.
        MessagesTest.openDrawerRow(home, "Anonymous chats");
        await("the popular chats, the first tab", () -> {
            ListView list = (ListView) home.findViewById(R.id.popularGeoChatList);
            // Waits for a first child that has a chat title, so the list is filled with chat rows.
            return list != null && list.isShown() && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.geo_chat_title) != null;
        });
        return (ListView) home.findViewById(R.id.popularGeoChatList);
    }

    private static CurrentGeoChatFragment openChat(UserHomeActivity home, View row) throws Exception {
        // Clicking the row opens the chat fragment.
        row.performClick();
        await("the chat", () -> currentChat(home) != null && currentChat(home).getView() != null);
        return currentChat(home);
    }

    private static CurrentGeoChatFragment currentChat(UserHomeActivity home) {
        // The chat fragment is added under one of two tags, so both are tried; null if neither is
        // found.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentGeoChatFragment");
        if (f == null) {
            f = home.getSupportFragmentManager().findFragmentByTag("my.ru.zendavex.ui.CurrentGeoChatFragment.my");
        }
        return (CurrentGeoChatFragment) f;
    }

    private static MenuItem createItem(UserHomeActivity home) {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) home.findViewById(R.id.my_awesome_toolbar);
        // The create item lives in the toolbar's menu and is null until that menu holds it.
        return toolbar.getMenu().findItem(GeoChatFragment.MENU_CREATE_GEO_CHAT);
    }

    private static boolean chatShows(CurrentGeoChatFragment chat, String message) {
        return messageRow(chat, message) != null;
    }

    private static View messageRow(CurrentGeoChatFragment chat, String message) {
        ListView list = (ListView) chat.getView().findViewById(R.id.current_geo_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares the whole message text, so a message that only contains it does not match.
            if (message.equals(MessagesTest.text(list.getChildAt(i), R.id.geoChatMessage))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private Store.GeoChat chatTitled(String title) {
        // Iterated while holding the store's lock, as AppTestBase's captcha lookup also does,
        // since requests served while the test runs change the chats.
        synchronized (server.store) {
            for (Store.GeoChat c : server.store.geoChats.values()) {
                if (title.equals(c.title)) {
                    return c;
                }
            }
            return null;
        }
    }

    private static void click(PopupMenu popup, int itemId) {
        MenuItem item = popup.getMenu().findItem(itemId);
        assertNotNull("menu item", item);
        // Calls the popup's click listener through the shadow instead of tapping a shown item,
        // then idles the main looper so the work the action posts runs.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        waitForIdle();
    }

    private static void waitForIdle() {
        // Runs the tasks queued on the main looper.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
