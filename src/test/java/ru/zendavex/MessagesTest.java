/*
 * Drives the home screen's conversation list and one-to-one chat against the test server's store:
 * opening and reading a conversation, the bottom menu and its unread badge, sending text, a
 * sticker and a gallery photo, deleting a conversation by swipe, and the premium restriction and
 * captcha flows for new dialogs. Each test first calls home, which creates Anna and Bob, logs Anna
 * in and waits for the search fragment. Tests then reach the list through openDrawerRow and a chat
 * through openChat. Server-side checks read the store's message list through lastMessage, and
 * waits use await, which advances the main looper's clock 50 ms on each check so delayed posts
 * run.
 */
package ru.zendavex;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list of conversations (MessagesFragment) and a one-to-one chat (CurrentChatFragment),
 * reached from the drawer's Messages row as a user reaches them.
 */
public class MessagesTest extends AppTestBase {

    /**
     * Filled by home at the start of each test.
     */
    private Store.Account me;
    private Store.Account bob;

    @Test
    public void opensAConversationFromTheListAndMarksItRead() throws Exception {
        UserHomeActivity home = home();
        Store.Message hello = server.store.sendMessage(bob, me, "Hello Anna", null);

        ListView list = openMessages(home);
        // getChildAt(0) is the first visible row; with one message from Bob it is his
        // conversation.
        View row = list.getChildAt(0);
        assertEquals("Bob, 36", text(row, R.id.view_row_chat_users_list_tv_name));
        assertEquals("Hello Anna", text(row, R.id.view_row_chat_users_list_tv_message));
        // msg_indicator shows the unread count, here the one message Bob sent.
        assertEquals("1", text(row, R.id.msg_indicator));

        CurrentChatFragment chat = openChat(home, list, "Bob, 36");
        await("the history", () -> chatShows(chat, "Hello Anna"));
        // hello is the Message object the store returned, and its read flag is polled directly to
        // see the server mark it read once the chat opens.
        await("the read mark on the server", () -> hello.read);
    }

    @Test
    public void theBottomMenuOpensTheConversations() throws Exception {
        UserHomeActivity home = home();
        server.store.sendMessage(bob, me, "Hello Anna", null);

        home.bottomMenuView.setSelectedItemId(R.id.action_messages);
        await("the conversation list", () -> {
            ListView list = (ListView) home.findViewById(R.id.all_messages);
            return list != null && list.getChildCount() > 0;
        });

        // the badge of an unread conversation shows once a screen redraws the menu's indicators
        UserHomeActivity.newmess = 1;
        // Selecting another item makes a screen redraw the indicators from the newmess value set
        // just above.
        home.bottomMenuView.setSelectedItemId(R.id.action_my_profile);
        await("the unread badge", () -> "1".contentEquals(home.msgBadge.getText()) && home.msgBadge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void sendsATextMessage() throws Exception {
        UserHomeActivity home = home();
        server.store.sendMessage(bob, me, "Hello Anna", null);
        CurrentChatFragment chat = openChat(home, openMessages(home), "Bob, 36");

        send(chat, "Hi Bob");

        // from is compared with ==, so this relies on the store keeping the same Account object
        // that home created.
        await("the message on the server", () -> lastMessage() != null && lastMessage().from == me);
        assertEquals("Hi Bob", lastMessage().text);
        assertEquals(bob, lastMessage().to);
        await("the message on the screen", () -> chatShows(chat, "Hi Bob"));
        // The input field is expected to be empty once the message is sent.
        assertEquals("", ((TextView) chat.getView().findViewById(R.id.chat_send_te_message_send)).getText().toString());
    }

    @Test
    public void sendsASticker() throws Exception {
        UserHomeActivity home = home();
        server.store.sendMessage(bob, me, "Hello Anna", null);
        CurrentChatFragment chat = openChat(home, openMessages(home), "Bob, 36");

        // The wait below lasts until the sticker grid has laid out at least one child to click.
        chat.getView().findViewById(R.id.btn_show_attach_menu).performClick();
        await("the stickers of the free set", () -> {
            RecyclerView grid = (RecyclerView) chat.getView().findViewById(R.id.stickers_list);
            return grid != null && grid.getChildCount() > 0;
        });
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.smiles_root).getVisibility());
        ((RecyclerView) chat.getView().findViewById(R.id.stickers_list)).getChildAt(0).performClick();

        await("the sticker on the server", () -> lastMessage() != null && lastMessage().from == me);
        JSONObject attach = lastMessage().attach.getJSONObject(0);
        assertEquals("stick", attach.getString("type"));
        // Only a positive sticker id is required, not a particular one.
        assertTrue(attach.getInt("id") > 0);
        // The smiles panel is expected to hide again after the sticker is sent.
        assertEquals(View.GONE, chat.getView().findViewById(R.id.smiles_root).getVisibility());
    }

    @Test
    public void deletesAConversationBySwipingItsRow() throws Exception {
        UserHomeActivity home = home();
        server.store.sendMessage(bob, me, "Hello Anna", null);
        ListView list = openMessages(home);
        View row = list.getChildAt(0);
        // at receives the row's screen x and y; y is the row's vertical middle and right is its
        // right edge, e.g. a row at (0, 100) sized 480 by 80 gives y 140 and right 480.
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float y = at[1] + row.getHeight() / 2f, right = at[0] + row.getWidth();

        // swipe the row to the left, which uncovers its delete button at the right edge, and tap it
        touch(home, MotionEvent.ACTION_DOWN, right - 40, y);
        // Fifteen moves of 20 px drag the finger from right - 40 to right - 340, for example from
        // 440 to 140 on a 480 px row.
        for (int dx = 20; dx <= 300; dx += 20) {
            touch(home, MotionEvent.ACTION_MOVE, right - 40 - dx, y);
        }
        touch(home, MotionEvent.ACTION_UP, right - 340, y);
        // A separate down and up at right - 10 form the tap on the uncovered button.
        touch(home, MotionEvent.ACTION_DOWN, right - 10, y);
        touch(home, MotionEvent.ACTION_UP, right - 10, y);

        // The server's contact record for Bob is checked, not only the screen.
        await("the conversation deleted on the server", () -> me.contacts.get(bob.id).fid == 4);
        // The list's adapter wraps another adapter, so the count is read from the wrapped one.
        await("the list emptied", () -> ((MessagesFragment.MessagesAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 0);
    }

    @Test
    public void aMessageRefusedUntilPremiumShowsTheRestriction() throws Exception {
        UserHomeActivity home = home();
        // With no free dialogs allowed, the first message to Bob, who has no dialog yet, is
        // refused.
        server.store.freeDialogsPerDay = 0;
        me.contacts.put(bob.id, new Store.Contact()); // Bob is in the list, no dialog yet
        CurrentChatFragment chat = openChat(home, openMessages(home), "Bob, 36");

        send(chat, "Hi Bob");

        await("the restricted row", () -> restrictedRow(chat) != null);
        View row = restrictedRow(chat);
        assertEquals("Hi Bob", text(row, R.id.view_row_chat_me_tv_message));
        assertTrue(text(row, R.id.restriction_text).startsWith("Premium is needed"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.str_chat_need_premium_get_btn).getVisibility());
        // Nothing reached the store's message list, so the refused text is shown only locally.
        assertNull(lastMessage());

        // its buy button opens the premium offer (Bob has no subscription track to send with it)
        row.findViewById(R.id.str_chat_need_premium_get_btn).performClick();
        // The premium offer is recognised by the Google Play payment button in the popup's
        // content.
        await("the premium offer", () -> LPApplication.currentPopupWindow != null
                && LPApplication.currentPopupWindow.getContentView().findViewById(R.id.method_google_play_btn) != null);
    }

    @Test
    public void sendsAPhotoFromTheGallery() throws Exception {
        UserHomeActivity home = home();
        server.store.sendMessage(bob, me, "Hello Anna", null);
        CurrentChatFragment chat = openChat(home, openMessages(home), "Bob, 36");
        // Storage and camera permissions are granted up front so no permission request stands
        // between the tap and the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // The picked content URI is backed by a 200 by 150 blue PNG from MyProfileTest, so the app
        // has an image to read from it.
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(MyProfileTest.png(200, 150, Color.BLUE)));

        chat.getView().findViewById(R.id.btn_attach_from_album).performClick();
        // answerPicker returns the picked URI as the result of the chooser intent the button
        // started.
        MyProfileTest.answerPicker(home, Intent.ACTION_CHOOSER, new Intent().setData(picked));

        await("the photo message on the server", () -> lastMessage() != null && lastMessage().from == me);
        JSONObject attach = lastMessage().attach.getJSONObject(0);
        assertEquals("image", attach.getString("type"));
        // The attachment's url is fetched back from the server to check what was stored.
        byte[] served = MyProfileTest.get(attach.getString("url"));
        assertEquals((byte) 0xFF, served[0]); // the uploaded JPEG is served back
        assertEquals((byte) 0xD8, served[1]);
    }

    @Test
    public void aNewDialogBeyondTheHourlyLimitAsksForACaptcha() throws Exception {
        UserHomeActivity home = home();
        // With dialogsBeforeCaptcha at 0, the very first new dialog needs a captcha.
        server.store.dialogsBeforeCaptcha = 0;
        me.contacts.put(bob.id, new Store.Contact()); // Bob is in the list, no dialog yet
        CurrentChatFragment chat = openChat(home, openMessages(home), "Bob, 36");

        send(chat, "Hi Bob");

        await("the captcha popup", () -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
        // The message is held back while the captcha is open.
        assertNull(lastMessage());
        answerCaptcha();

        await("the message on the server", () -> lastMessage() != null && lastMessage().from == me);
        assertEquals("Hi Bob", lastMessage().text);
        // currentPopupWindow is expected to go back to null when the popup closes.
        await("the popup closed", () -> LPApplication.currentPopupWindow == null);
    }

    @Test
    public void aMessageRefusedAfterItsCaptchaWaitsAndIsSentWithTheNextOne() throws Exception {
        UserHomeActivity home = home();
        server.store.dialogsBeforeCaptcha = 0;
        // Both limits are zero, so the first message needs a captcha and is then refused for lack
        // of premium.
        server.store.freeDialogsPerDay = 0;
        me.contacts.put(bob.id, new Store.Contact()); // Bob is in the list, no dialog yet
        CurrentChatFragment chat = openChat(home, openMessages(home), "Bob, 36");

        // the captcha is answered, but the server then refuses the message until premium
        send(chat, "Hi Bob");
        answerCaptcha();
        await("the popup closed", () -> LPApplication.currentPopupWindow == null);
        // The refused message is still not on the server.
        assertNull(lastMessage());

        // with premium, the next message sends the waiting one first, which asks for a captcha again
        me.elite = true;
        send(chat, "Are you there?");
        answerCaptcha();
        // Exactly two messages, checked in order below, show the waiting one was sent before the
        // new one.
        await("both messages on the server", () -> server.store.messages.size() == 2);
        assertEquals("Hi Bob", server.store.messages.get(0).text);
        assertEquals("Are you there?", server.store.messages.get(1).text);
    }

    // ---------------------------------------------------------------- helpers

    /** Types the message into the chat's field and taps send (a one-to-one or a geo chat). */
    static void send(Fragment chat, String message) {
        ((TextView) chat.getView().findViewById(R.id.chat_send_te_message_send)).setText(message);
        // Works for any fragment whose view has these two ids.
        chat.getView().findViewById(R.id.chat_send_btn_send).performClick();
    }

    /** Types the code of the captcha on screen and sends it. */
    private void answerCaptcha() throws Exception {
        // answerCaptcha waits for the popup itself, so callers can invoke it right after send.
        await("the captcha popup", () -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
        View popup = LPApplication.currentPopupWindow.getContentView();
        EditText code = (EditText) popup.findViewById(R.id.activity_captcha_code);
        await("the captcha picture", code::isEnabled);
        // The code is taken from the store for the pending captcha token, so no picture is read.
        code.setText(server.store.captchaCode(pendingCaptchaToken()));
        popup.findViewById(R.id.activity_captcha_btn_ok).performClick();
    }

    /**
     * A row counts as restricted when it contains a restriction_text view; only the list's visible
     * children are searched, and null means none yet.
     */
    private static View restrictedRow(CurrentChatFragment chat) {
        ListView list = (ListView) chat.getView().findViewById(R.id.current_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.restriction_text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Builds a single-pointer event at (x, y) with down time and event time both now, sends it
     * through the activity so the window's views receive it, recycles it, then advances the main
     * looper 20 ms so posts made while handling the gesture run between steps.
     */
    private static void touch(UserHomeActivity home, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        home.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates the two accounts and asserts that Anna's login succeeds, then starts the splash from
     * the launcher intent and the home screen from the intent the splash started.
     */
    private UserHomeActivity home() throws Exception {
        me = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        bob = server.store.createAccount("bob@example.com", "secret2", "Bob", 1, "1.2.1990");
        assertTrue(app.getAccountService().authUser(me.login, "secret1", false, false, false, false, null, null).ok);
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = nextStarted("home");
        UserHomeActivity home = start(UserHomeActivity.class, next);
        // The search fragment being present is what marks the home screen as ready.
        await("home ready", () -> home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.SEARCH_TAG) != null);
        return home;
    }

    /** Taps a drawer row by its title (taps within a second after resume are ignored by the app). */
    static void openDrawerRow(UserHomeActivity home, String name) throws Exception {
        // Sleeps until 1100 ms after onResumeClickProtectionTimer, 100 ms past the one-second
        // guard, or not at all if that moment has passed; a timer of 1000 and a clock of 1500 give
        // a 600 ms sleep. Real time is used because the timer is compared with
        // System.currentTimeMillis.
        Thread.sleep(Math.max(0, home.onResumeClickProtectionTimer + 1100 - System.currentTimeMillis()));
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Rows are matched by the adapter item equalling the name, so the items are taken to
            // be the row titles.
            if (name.equals(drawer.getAdapter().getItem(i))) {
                // performItemClick is given a null view and goes straight to the list's item click
                // handling.
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + name);
    }

    private static ListView openMessages(UserHomeActivity home) throws Exception {
        openDrawerRow(home, "Messages");
        await("the conversation list", () -> {
            ListView list = (ListView) home.findViewById(R.id.all_messages);
            // The wait also requires the first row to have its flinge_container, which openChat
            // clicks.
            return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.flinge_container) != null;
        });
        return (ListView) home.findViewById(R.id.all_messages);
    }

    private static CurrentChatFragment openChat(UserHomeActivity home, ListView list, String name) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by their name text, e.g. "Bob, 36"; only visible children are
            // searched.
            if (name.equals(text(row, R.id.view_row_chat_users_list_tv_name))) {
                row.findViewById(R.id.flinge_container).performClick();
                // The chat counts as open only once its fragment has a view, because callers use
                // that view at once.
                await("the chat", () -> chat(home) != null && chat(home).getView() != null);
                return chat(home);
            }
        }
        throw new AssertionError("no conversation with " + name);
    }

    private static CurrentChatFragment chat(UserHomeActivity home) {
        return (CurrentChatFragment) home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.CHAT_TAG);
    }

    /** Whether a row of the chat shows the text. */
    private static boolean chatShows(CurrentChatFragment chat, String message) {
        ListView list = (ListView) chat.getView().findViewById(R.id.current_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows with a view_row_chat_me_tv_message TextView can match; text gives null for
            // other rows and equals then fails.
            if (message.equals(text(list.getChildAt(i), R.id.view_row_chat_me_tv_message))) {
                return true;
            }
        }
        return false;
    }

    private Store.Message lastMessage() {
        // The empty check and the get run in one synchronized block on the store, so no other
        // holder of that lock can change the list between them; an empty list gives null.
        synchronized (server.store) {
            return server.store.messages.isEmpty() ? null : server.store.messages.get(server.store.messages.size() - 1);
        }
    }

    /**
     * Waits as AppTestBase.waitFor does, but lets the app's clock run on meanwhile (50 ms a step),
     * so what the app posts with a delay (Handler.postDelayed) happens too.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Each check first runs the main looper for 50 ms of its clock and then evaluates the
        // condition; how long to keep trying is left to waitFor.
        waitFor(what, () -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    static String text(View root, int id) {
        View v = root.findViewById(id);
        // Gives null when the id is absent or not a TextView, so callers can compare with equals
        // without a cast failing.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }
}
