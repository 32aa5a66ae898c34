/*
 * Drives my profile's albums through the UI and checks each result in the server's store. The
 * @Before method gives Anna two photos in her main album (id 0) and one, beach, in a "Holidays"
 * album. Each test opens the albums screen, acts on a grid cell or on the full-screen viewer, then
 * polls with waitFor until both the store and the screen show the outcome. The helpers find album
 * grids by their order in the list, so album 0 is the main album and album 1 is Holidays. In each
 * grid, cell 0 is the add cell and the photos follow from cell 1.
 */
package ru.zendavex;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import ru.dom2.app.R;
import ru.zendavex.ui.UserCurrentAlbumViewFragment;
import ru.zendavex.ui.UserHomeActivity;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zendavex.MyProfileTest.answerPicker;
import static ru.zendavex.MyProfileTest.choose;
import static ru.zendavex.MyProfileTest.fragment;
import static ru.zendavex.MyProfileTest.idle;
import static ru.zendavex.MyProfileTest.png;

/**
 * My albums, opened from my profile's photo strip: the grids, the full-screen viewer and
 * its menu (make avatar, hide, delete), and adding a photo to an album with the camera.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest extends AppTestBase {

    /**
     * Tags under which the albums list and the photo viewer are looked up through
     * MyProfileTest.fragment.
     */
    private static final String ALBUMS = "ru.zendavex.ui.UserAlbumsFragment";
    private static final String VIEWER = "ru.zendavex.ui.UserCurrentAlbumViewFragment";

    private Store.Account me;
    /**
     * Set by openAlbums, which every test calls before it touches the screen.
     */
    private UserHomeActivity home;
    private Store.Album holidays;
    /**
     * Photo ids made in photos(): first and second in the main album, beach in Holidays; tests
     * compare them with the store's avatar and photo records.
     */
    private int first, second, beach;

    @Before
    public void photos() {
        me = MyProfileTest.anna(server.store);
        // Album id 0 is the main album, the first grid on screen.
        first = server.store.addPhoto(me, 0, png(40, 30, Color.RED), "first").id;
        second = server.store.addPhoto(me, 0, png(40, 30, Color.GREEN), "second").id;
        holidays = server.store.addAlbum(me, "Holidays", null);
        beach = server.store.addPhoto(me, holidays.id, png(40, 30, Color.BLUE), "beach").id;
    }

    @Test
    public void showsMyAlbumsAndAPhotoFullScreen() throws Exception {
        openAlbums();
        GridView main = grid(0), other = grid(1);
        assertEquals(3, main.getAdapter().getCount()); // the "add" cell and two photos
        // Holidays shows its add cell plus beach.
        assertEquals(2, other.getAdapter().getCount());
        // The album's title sits in the header of the grid's parent view, not in the grid itself.
        assertEquals("Holidays", ((TextView) ((View) other.getParent()).findViewById(R.id.view_albums_header)).getText().toString());

        // Position 2 of the main grid is the second photo, so the viewer reads "2 <from> 2", the
        // second of the album's two photos.
        openPhoto(0, 2);
        String position = ((TextView) home.findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position)).getText().toString();
        assertEquals("2 " + app.getString(R.string.str_from) + " 2", position);
    }

    @Test
    public void aPhotoWhoseFileIsGoneStopsItsProgress() throws Exception {
        // a photo of its own: an image that an earlier test's screen still shows stays loaded
        server.store.addPhoto(me, holidays.id, png(40, 30, Color.BLACK), "gone").bytes = null; // the server answers 404 for it
        openAlbums();
        // In Holidays, cell 1 is beach and cell 2 is the photo whose bytes are gone.
        openPhoto(1, 2);

        // The pager also keeps pages beside the current one, so every child is checked; the wait
        // succeeds on a page whose spinner is gone and whose loading stub shows in its place.
        waitFor("the failed load reported", () -> {
            ViewGroup pager = (ViewGroup) fragment(home, VIEWER).getView().findViewById(R.id.user_photoalbum_pag_view_image);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (page.findViewById(R.id.image_loader_progress).getVisibility() == View.GONE
                        && page.findViewById(R.id.loading_stub).getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void makesAPhotoTheAvatar() throws Exception {
        // The test expects the first photo as the avatar at the start, so a switch to second shows
        // the menu action reached the server.
        assertEquals(first, me.avatarPhotoId);
        openAlbums();
        openPhoto(0, 2);
        manage(R.id.make_avatar);
        waitFor("the new avatar", () -> me.avatarPhotoId == second);
        // The store changes first; the viewer's position line then gets the avatar mark.
        waitFor("the avatar mark", () -> positionText().contains(app.getString(R.string.str_avatar)));
    }

    @Test
    public void hidesAndShowsAPhoto() throws Exception {
        openAlbums();
        openPhoto(0, 2);
        // hidden() reads the photo's state in the store, not the screen.
        manage(R.id.hide);
        waitFor("hidden on the server", () -> hidden(second));
        waitFor("the hidden mark", () -> positionText().contains(app.getString(R.string.str_hidden)));

        // Unhide is in the same manage menu once the photo is hidden; manage asserts the item is
        // offered before choosing it.
        manage(R.id.unhide);
        waitFor("shown again", () -> !hidden(second));
    }

    @Test
    public void deletesTheLastPhotoOfAnAlbumAndGoesBack() throws Exception {
        openAlbums();
        // Holidays' cell 1 is beach, the album's only photo, so deleting it empties the album.
        openPhoto(1, 1);
        manage(R.id.delete);
        waitFor("deleted on the server", () -> server.store.photo(beach) == null);
        // With no photo left, the viewer closes and the albums list is visible again.
        waitFor("back to the albums", () -> fragment(home, VIEWER) == null && fragment(home, ALBUMS).isVisible());
        // One cell means only the add cell is left.
        waitFor("the album redrawn empty", () -> cells(1) == 1);
    }

    @Test
    public void addsACameraShotToAnAlbum() throws Exception {
        openAlbums();
        // Granted before the tap, so the camera path is reached without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Registers a FileProvider under that authority so that the output Uri the app hands the
        // camera resolves and can be written below.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "ru.dom2.app.provider";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        // Cell 0 of Holidays is the add cell, which offers a camera shot or a gallery pick.
        tapCell(1, 0);
        choose(R.id.take_camera_shot);

        // the camera writes its picture where the app asked
        Intent camera = shadowOf(home).peekNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            out.write(png(320, 240, Color.YELLOW));
        }
        // The camera result carries no data Intent; the picture is already in the output file.
        answerPicker(home, MediaStore.ACTION_IMAGE_CAPTURE, null);

        // Three cells: the add cell, beach and the new shot; the store then holds two Holidays
        // photos.
        waitFor("the album redrawn with the shot", () -> cells(1) == 3);
        assertEquals(2, countPhotos(holidays.id));
    }

    @Test
    public void aFullAlbumRefusesTheUpload() throws Exception {
        // The loop runs 49 times, so with beach Holidays holds 50 photos before the upload.
        for (int i = 1; i < 50; i++) {
            server.store.addPhoto(me, holidays.id, png(4, 3, Color.BLUE), "more");
        }
        openAlbums();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A gallery Uri whose content the shadow resolver serves as a 200x150 PNG.
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(200, 150, Color.RED)));
        tapCell(1, 0);
        choose(R.id.select_from_gallery);
        answerPicker(home, Intent.ACTION_CHOOSER, new Intent().setData(picked));

        // The server refuses the upload, and its error message reaches the user as a toast.
        waitFor("the server's refusal", () -> "The album is full".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50, countPhotos(holidays.id));
        // Redrawn with the add cell and the 50 photos: 51 cells.
        waitFor("the add cell back", () -> cells(1) == 51);
    }

    // ------------------------------------------------------------------ helpers

    private void openAlbums() throws Exception {
        // Signs Anna in and opens her profile through MyProfileTest's helpers; home is the
        // activity every later lookup uses.
        home = MyProfileTest.signIn(this, me);
        MyProfileTest.openProfile(home);
        // Waits until the photo strip shows and its count no longer starts with "0 ", so the
        // photos have loaded before the tap.
        waitFor("the photo strip", () -> home.findViewById(R.id.photos_container).isShown()
                && !((TextView) home.findViewById(R.id.profile_header_photos_count)).getText().toString().startsWith("0 "));
        click(home, R.id.photos_container);
        // cells(1) > 1 means Holidays shows more than its add cell, so both grids are filled.
        waitFor("my albums", () -> fragment(home, ALBUMS) != null && albumList() != null && cells(1) > 1);
    }

    private ViewGroup albumList() {
        return (ViewGroup) home.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
    }

    /** The grid of the n-th album shown (the main album first), or null while the list is rebuilt. */
    private GridView grid(int album) {
        // n counts only the children that hold a grid. The post-increment compares before
        // counting, so album 1 returns the second grid found. A null here makes cells() return -1,
        // which matches no expected count, so waitFor keeps polling.
        int n = 0;
        for (int i = 0; i < albumList().getChildCount(); i++) {
            View grid = albumList().getChildAt(i).findViewById(R.id.gridview);
            if (grid != null && n++ == album) {
                return (GridView) grid;
            }
        }
        return null;
    }

    private int cells(int album) {
        GridView grid = grid(album);
        return grid == null ? -1 : grid.getAdapter().getCount();
    }

    private void tapCell(int album, int position) throws Exception {
        GridView grid = grid(album);
        // performItemClick needs the cell's view, so it is built from the adapter; the position
        // doubles as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Runs the main-thread work the click posted.
        idle();
    }

    private void openPhoto(int album, int number) throws Exception {
        tapCell(album, number);
        // Resumed, not just added, so the viewer's menu and views are ready for manage().
        waitFor("the photo", () -> fragment(home, VIEWER) != null && fragment(home, VIEWER).isResumed());
    }

    /** Chooses an action of the viewer's manage menu (the action bar's settings icon). */
    private void manage(int action) throws Exception {
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.my_awesome_toolbar);
        // The manage item appears only after the viewer has built its menu, so it is awaited
        // before it is used.
        waitFor("the manage icon", () -> toolbar.getMenu().findItem(UserCurrentAlbumViewFragment.MENU_ID_MANAGE_PHOTO) != null);
        toolbar.getMenu().performIdentifierAction(UserCurrentAlbumViewFragment.MENU_ID_MANAGE_PHOTO, 0);
        idle();
        // Fails early if the popup does not offer the requested action.
        assertNotNull(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(action));
        choose(action);
    }

    private String positionText() {
        return ((TextView) home.findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position)).getText().toString();
    }

    private boolean hidden(int photoId) {
        // State 2 is what these tests read as hidden in the store.
        return server.store.photo(photoId).state == 2;
    }

    private int countPhotos(int album) {
        return server.store.photos(me, album).size();
    }
}
