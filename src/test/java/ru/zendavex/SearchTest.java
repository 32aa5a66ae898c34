/*
 * Tests the search screens and provides the static helpers the other home-screen tests use. The
 * helpers create accounts of a given age, log in and launch to the home screen, tap a drawer row,
 * check whether a fragment is visible and find shown text by prefix. Each search test creates the
 * server-side accounts first, then opens the home screen, where search is the first fragment, and
 * waits on its rows. The helpers idle Robolectric's main looper after each action, so posted work
 * and layout run before the next check.
 */
package ru.zendavex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.dom2.app.R;
import ru.zendavex.ui.CampaignSearchFragment;
import ru.zendavex.ui.SearchFragment;
import ru.zendavex.ui.SearchSettingsFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserFragment;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Search people, search settings and the campaign search, reached from the home screen.
 * Anna (a woman of 31) searches; by default she is shown online men of her age to age + 3.
 */
public class SearchTest extends AppTestBase {

    private Store.Account anna;
    private UserHomeActivity home;

    private void openHome() throws Exception {
        home = openHome(this, anna, "secret1");
    }

    /**
     * The instance overloads delegate to the static helpers with this test's store or home screen.
     */
    private Store.Account person(String name, int sex, int age, boolean online) {
        return person(server.store, name, sex, age, online);
    }

    private boolean visible(String tag) {
        return visible(home, tag);
    }

    private void openFromDrawer(String name) {
        openFromDrawer(home, name);
    }

    @Before
    public void accounts() {
        anna = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
    }

    @Test
    public void searchShowsMatchingPeopleAndOpensOne() throws Exception {
        // Bob matches on sex, age and being online; the next three each break exactly one of those
        // rules.
        Store.Account bob = person("Bob", 1, 32, true);
        person("Carl", 1, 50, true);
        person("Dora", 2, 32, true);
        person("Egor", 1, 33, false);
        openHome();

        waitFor("Bob in the results", () -> find(home, "Bob, ") != null);
        // Search is the fragment shown first on the home screen.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.SEARCH_TAG).isVisible());
        assertNull("too old", find(home, "Carl, "));
        assertNull("a woman", find(home, "Dora, "));
        assertNull("offline", find(home, "Egor, "));

        // The tap goes to the photo in the cell of Bob's grid item.
        clickCell(find(home, "Bob, "), R.id.search_grid_section_row_photo);
        // Opening the profile counts as a view: Bob's lookNew reaching 1 shows the server recorded
        // it.
        waitFor("Bob's profile", () -> visible(ViewUserFragment.class.getName()) && bob.lookNew == 1);
    }

    @Test
    public void theFacesStripShowsTheGalleryAndOpensAFace() throws Exception {
        Store.Account carl = person("Carl", 1, 50, true);
        // Carl is too old for the search but in the gallery, so only the faces strip can show him.
        server.store.addToGallery(carl, server.store.addPhoto(carl, 0, OtherUserProfileTest.PHOTO, "").id, "Hello", 1);
        openHome();

        ViewGroup faces = home.findViewById(R.id.search_gallery_faces);
        // Exactly one face, since only Carl is in the gallery.
        waitFor("Carl's face", () -> faces.getChildCount() == 1);
        faces.getChildAt(0).performClick();
        waitFor("Carl's profile", () -> visible(ViewUserFragment.class.getName()) && carl.lookNew == 1);
    }

    @Test
    public void settingsWidenTheSearch() throws Exception {
        person("Bob", 1, 32, true);
        person("Carl", 1, 50, false);
        openHome();
        waitFor("Bob in the results", () -> find(home, "Bob, ") != null);

        home.findViewById(R.id.my_awesome_toolbar).findViewById(SearchFragment.MENU_ID_SEARCH_SETTINGS).performClick();
        waitFor("the settings", () -> visible(SearchSettingsFragment.class.getName()));
        ((NumberPicker) home.findViewById(R.id.search_settings_age_to)).setValue(55);
        ((CheckBox) home.findViewById(R.id.search_settings_online)).setChecked(false);
        home.findViewById(R.id.search_settings_find).performClick();

        waitFor("back to the search, with Carl", () -> visible(UserHomeActivity.SEARCH_TAG) && find(home, "Carl, ") != null);
        // Bob still matches the wider settings.
        assertNotNull(find(home, "Bob, "));
    }

    @Test
    public void backFromSettingsWithoutFindKeepsTheSearch() throws Exception {
        person("Bob", 1, 32, true);
        person("Carl", 1, 50, true);
        openHome();
        waitFor("Bob in the results", () -> find(home, "Bob, ") != null);

        home.findViewById(R.id.my_awesome_toolbar).findViewById(SearchFragment.MENU_ID_SEARCH_SETTINGS).performClick();
        waitFor("the settings", () -> visible(SearchSettingsFragment.class.getName()));
        ((NumberPicker) home.findViewById(R.id.search_settings_age_to)).setValue(55);
        // Back without the find button leaves the changed age unapplied, so the online Carl at 50
        // stays out.
        home.onBackPressed();

        waitFor("back to the search", () -> visible(UserHomeActivity.SEARCH_TAG) && find(home, "Bob, ") != null);
        assertNull(find(home, "Carl, "));
    }

    @Test
    public void campaignSearchAsksOnceAndShowsWhoSaidYes() throws Exception {
        Store.Account bob = person("Bob", 1, 32, true);
        person("Carl", 1, 33, true);
        // Only Bob has answered yes to the campaign, so Carl is not shown.
        bob.campaignAnswer = 1;
        openHome();

        openFromDrawer("Summer walks");
        // The campaign row first asks with a dialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the campaign search with Bob", () -> visible(CampaignSearchFragment.class.getName()) && find(home, "Bob, ") != null);
        // Agreeing stores Anna's answer, 1, on the server.
        assertEquals(1, anna.campaignAnswer);
        assertEquals("Summer walks", home.getSupportActionBar().getTitle());
        assertNull(find(home, "Carl, "));
    }

    // ---------------------------------------------------------------- helpers, shared with the other tests of the home screen

    /** Another user of that age; online ones have just been seen. */
    static Store.Account person(Store store, String name, int sex, int age, boolean online) {
        // The birth year is the current year minus the age, on 1 January: in year Y, age 32 gives
        // "1.1.(Y-32)", so the age holds for the whole year.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - age;
        Store.Account a = store.createAccount(name.toLowerCase() + "@example.com", "secret", name, sex, "1.1." + year);
        // lastSeen is in Unix seconds; 0 marks the account as offline.
        a.lastSeen = online ? System.currentTimeMillis() / 1000 : 0;
        return a;
    }

    /** Logs the account in and starts the app from its launcher to the home screen (search first). */
    static UserHomeActivity openHome(AppTestBase test, Store.Account me, String password) throws Exception {
        assertTrue(test.app.getAccountService().authUser(me.login, password, false, false, false, false, null, null).ok);
        // The launcher intent starts the splash, which, with the user logged in, starts the home
        // screen that nextStarted picks up.
        start(SplashActivity.class, test.app.getPackageManager().getLaunchIntentForPackage(test.app.getPackageName()));
        UserHomeActivity home = start(UserHomeActivity.class, test.nextStarted("the home screen"));
        waitFor("the first screen", () -> visible(home, UserHomeActivity.SEARCH_TAG));
        return home;
    }

    /** Taps the drawer row with that name, as a user does once the screen has settled. */
    static void openFromDrawer(UserHomeActivity home, String name) {
        // Clears the activity's tap-protection timer so the tap is not ignored; PopupsTest sleeps
        // past it instead.
        home.onResumeClickProtectionTimer = 0;
        ListView list = home.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are made fresh from the adapter, so a row the list has not laid out is still
            // found.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.drawer_item_name);
            if (text != null && name.contentEquals(text.getText())) {
                // The down event goes to the fresh row and the up event to the list, both at (10,
                // 10).
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row with that name fails the test, naming the missing row.
        throw new AssertionError("no drawer row " + name);
    }

    /** Whether the fragment with the tag is on the screen (after letting the screen settle). */
    static boolean visible(UserHomeActivity home, String tag) {
        // Settles first, so pending fragment work and layout run before the check.
        settle();
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    /** Lets the screen lay itself out (lists make their rows, and so load their pages). */
    static void settle() {
        // Advances the main looper by 100 ms, running whatever falls due in that time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The shown text view whose text starts with the text, or null. */
    static TextView find(UserHomeActivity activity, String text) {
        // Searches from profile_root, the home screen's root view.
        return find(activity.findViewById(R.id.profile_root), text);
    }

    private static TextView find(View view, String text) {
        // Hidden subtrees are skipped whole, so text inside hidden views is never found.
        if (view == null || !view.isShown()) {
            return null;
        }
        // A prefix match, so "Bob, " matches "Bob, 32"; the depth-first walk returns the first
        // match in child order.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view with the id (or what in it takes the tap) in the cell that holds the text. */
    static void clickCell(View text, int id) {
        View cell = text;
        // Climbs from the text to the first ancestor that contains the id, which is the cell. The
        // id must exist above the text; otherwise the climb runs past the root and fails.
        while (cell.findViewById(id) == null) {
            cell = (View) cell.getParent();
        }
        View target = cell.findViewById(id);
        // Descends through first children until one has a click listener; a view with no children
        // gets the click anyway.
        while (!target.hasOnClickListeners() && target instanceof ViewGroup) {
            target = ((ViewGroup) target).getChildAt(0);
        }
        target.performClick();
        ShadowLooper.idleMainLooper();
    }
}
