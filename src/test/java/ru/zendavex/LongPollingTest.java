/*
 * Drives the logged-in home screen against the test server's store and waits for long-poll updates
 * to show up in the UI or the local database: an unread count on the drawer's Messages badge, a
 * new row in an open chat, a read mark on a sent message, new gallery entries in the trends list,
 * and polling registering again after the server expires the session. Each test first calls
 * openHome, which fills the shared me, bob and home fields that the other helpers read. Screens
 * are reached through the drawer adapter, and rows are found by matching text in views built fresh
 * from list adapters.
 */
package ru.zendavex;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;

import org.junit.Test;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.TrendsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.Settings;
import server.Store;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The long poll brings new messages, counters, read marks and gallery photos to the open
 * home screen. The home screen starts the poll service on resume; it is run here as the system
 * runs a started service.
 */
public class LongPollingTest extends AppTestBase {
    /**
     * Filled by openHome at the start of each test and null until it runs.
     */
    private Store.Account me, bob;
    private UserHomeActivity home;

    @Test
    public void newMessageReachesTheBadgeAndTheOpenChat() throws Exception {
        openHome();
        server.store.sendMessage(bob, me, "Hello Anna", null);
        // drawerBadge rebuilds the row on each check, so the condition sees the adapter's current
        // count and visibility rather than a stale view.
        waitFor("the messages badge", () -> "1".contentEquals(drawerBadge("Messages").getText())
                && drawerBadge("Messages").getVisibility() == View.VISIBLE);

        openChatWithBob();
        server.store.sendMessage(bob, me, "How are you?", null);
        // The text is searched in the dump of the whole window, so it counts wherever the open
        // chat draws it.
        waitFor("the new message in the open chat", () -> dump(home.getWindow().getDecorView()).contains("How are you?"));

        // a message from someone the app has not stored yet keeps its sender
        Store.Account carol = server.store.createAccount("carol@example.com", "secret3", "Carol", 2, "1.2.1992");
        server.store.sendMessage(carol, me, "Hi from Carol", null);
        waitFor("Carol's message stored with her", () -> {
            // The stored message is found by its text, and its otherUser is reloaded by id through
            // Model.load so the login is read from the stored row.
            ChatMessage stored = new Select().from(ChatMessage.class).where("message = ?", "Hi from Carol").executeSingle();
            return stored != null && carol.login.equals(Model.load(OtherUser.class, stored.otherUser.getId()).login);
        });
    }

    @Test
    public void readMarkReachesTheOpenChat() throws Exception {
        openHome();
        server.store.sendMessage(me, bob, "Hi Bob", null);
        openChatWithBob();
        waitFor("Hi Bob in the chat", () -> rowWith(chatList(), "Hi Bob") != null);
        // The read icon must start hidden here, so the later check proves the change came from
        // markRead.
        View readIcon = chatRowView("Hi Bob").findViewById(R.id.is_readed_status);
        assertEquals(View.GONE, readIcon.getVisibility());

        server.store.markRead(bob, me);
        // chatRowView builds the row again from the adapter on each check, so the updated read
        // state is seen.
        waitFor("the read mark", () -> chatRowView("Hi Bob").findViewById(R.id.is_readed_status).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newGalleryPhotoReachesTheOpenTrends() throws Exception {
        openHome();
        // The photo is uploaded before Trends opens, but it joins the gallery only after the count
        // is taken, so any growth comes from the poll.
        Store.Photo photo = server.store.addPhoto(bob, 0, png(), "");
        openFromDrawer("Trends");
        waitFor("the trends screen", () -> home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.TRENDING_TAG) != null);
        TrendsFragment trends = (TrendsFragment) home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.TRENDING_TAG);
        RecyclerView list = trends.getView().findViewById(R.id.trends_list);
        // Baseline count: addToGallery below is called with 2, and the wait expects the list to
        // grow by exactly that, for example from 5 items to 7.
        int before = list.getAdapter().getItemCount();

        server.store.addToGallery(bob, photo.id, "Look at me", 2);
        waitFor("bob's two places in the gallery", () -> list.getAdapter().getItemCount() == before + 2);
    }

    @Test
    public void pollingRegistersAgainAfterTheSessionEnds() throws Exception {
        openHome();
        // as the login screen keeps them, for the silent re-login
        Settings.setLastUserLogin(me.login);
        // Both values are set before the sessions are expired, so they are already in place
        // whenever the app reacts to the expiry.
        Settings.setLastUserPassword("secret1");
        server.store.expireSessions(me);
        waitFor("polling registered again", () -> server.store.isPolling(me));

        server.store.sendMessage(bob, me, "Still there?", null);
        // newmess is a static field of UserHomeActivity and is read directly; 1 is the single
        // message sent after registering again.
        waitFor("the counter after registering again", () -> UserHomeActivity.newmess == 1);
    }

    /** Anna logs in, opens the home screen, and its long-poll service registers with the server. */
    private void openHome() throws Exception {
        me = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        bob = server.store.createAccount("bob@example.com", "secret2", "Bob", 1, "1.2.1990");
        assertTrue(app.getAccountService().authUser(me.login, "secret1", false, false, false, false, null, null).ok);
        // The splash screen is started with the launcher intent, and the home screen with the
        // intent the splash started next.
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        home = start(UserHomeActivity.class, nextStarted("the home screen"));

        // startPolling for me runs after the home screen exists, so updates from the poll reach a
        // live screen.
        startPolling(me);
        // Drawer taps within a second of onResumeClickProtectionTimer are ignored, so this wait
        // keeps openFromDrawer's tap from being dropped.
        waitFor("the drawer to take taps after resume", () -> System.currentTimeMillis() > home.onResumeClickProtectionTimer + 1000);
    }

    private void openChatWithBob() throws Exception {
        openFromDrawer("Messages");
        ListView contacts = home.findViewById(R.id.all_messages);
        waitFor("bob in the messages list", () -> contacts.getAdapter().getCount() > 0 && rowWith(contacts, "Bob") != null);
        // The click goes to the row's flinge_container, the same view openChat in MessagesTest
        // clicks.
        rowWith(contacts, "Bob").findViewById(R.id.flinge_container).performClick();
        waitFor("the chat with bob", () -> home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.CHAT_TAG) != null
                && chatList() != null && chatList().getAdapter().getCount() > 0);
    }

    /**
     * Builds each drawer row with the adapter's getView to read its title, then calls onItemClick
     * directly with that row and position; the test fails if no row has the label.
     */
    private void openFromDrawer(String label) {
        DrawerLayoutAdapter drawer = UserHomeActivity.drawerAdapter;
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getView(i, null, drawer.drawerList);
            TextView name = row.findViewById(R.id.drawer_item_name);
            if (name != null && label.contentEquals(name.getText())) {
                // a tap on a row reaches the adapter through the drawer's touch listener
                drawer.onItemClick(drawer.drawerList, row, i, 0);
                // Runs what the click posted to the main thread before returning, so callers see
                // its effect.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no drawer row " + label);
    }

    /**
     * Uses the same row search as openFromDrawer but returns the matching row's badge view; it
     * throws AssertionError instead of calling fail because it has to return a value.
     */
    private TextView drawerBadge(String label) {
        DrawerLayoutAdapter drawer = UserHomeActivity.drawerAdapter;
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getView(i, null, drawer.drawerList);
            TextView name = row.findViewById(R.id.drawer_item_name);
            if (name != null && label.contentEquals(name.getText())) {
                return row.findViewById(R.id.drawer_item_badge);
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    private ListView chatList() {
        CurrentChatFragment chat = (CurrentChatFragment) home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.CHAT_TAG);
        // Gives null while the chat fragment is absent or has no view yet, so waitFor conditions
        // can call it before the chat opens.
        return chat == null || chat.getView() == null ? null : (ListView) chat.getView().findViewById(R.id.current_chat_list);
    }

    /** The chat row showing the text, built as the list builds it. */
    private View chatRowView(String text) {
        View row = rowWith(chatList(), text);
        if (row == null) {
            throw new AssertionError("no chat row " + text);
        }
        return row;
    }

    /**
     * Builds every row fresh with getView and a null convertView, so rows outside the visible area
     * are checked too, and returns the first row whose dump contains the text, or null.
     */
    private static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null && dump(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed as PNG gives small image bytes for addPhoto.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
