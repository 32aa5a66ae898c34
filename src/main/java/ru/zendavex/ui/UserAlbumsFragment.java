/*
 * Shows the signed-in user's main album and other albums as stacked photo grids, one grid per
 * album, and lets the user open a photo or add one to an album. onCreateView draws whatever albums
 * the account service already holds, then posts loadUserAlbums, which fetches all albums on a
 * thread pool and rebuilds the list through updatePhotoAlbumUI. updatePhotoAlbumUI clears the
 * container and adapterList, then calls initHorizontalScroll for the main album followed by each
 * other album, so after a rebuild adapterList holds one adapter per grid on screen. Upload state
 * from the base class (albumToUpload, currentUploadingTask, preSelectedAlbumToUpload) decides
 * whether the first cell of a grid opens the add-photo menu or cancels the running upload, and the
 * upload callbacks refresh the grids.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.dom2.app.R;
import ru.zendavex.adapter.UserPhotoAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;

public class UserAlbumsFragment extends BaseUploadPhotoFragment {
    public static final String TAG = OtherUserAlbumsFragment.class.getSimpleName();
    private User user;
    private View loadingFooterPhotos;
    private Album allPhotos = new Album(false);
    private int photosNumber;
    /**
     * Adapters of the grids currently on screen; onPhotoUploadStarted walks this list to switch
     * each grid into uploading state without rebuilding.
     */
    private ArrayList<UserPhotoAdapter> adapterList = new ArrayList<UserPhotoAdapter>();


    public UserAlbumsFragment() {
        super();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.e(TAG, "onCreateView");

        context = getActivity();
        user = LPApplication.getInstance().getAccountService().getUser();

        root = inflater.inflate(R.layout.fragment_other_user_albums, null);
        // The column count is a static field of UserPhotoAdapter, so this change also holds for
        // every grid built afterwards in the process, not just this fragment.
        if (LPApplication.isTablet) {
            UserPhotoAdapter.ALBUM_PHOTOS_NUMBER_IN_ROW = 5;
        }

        // Publishes this root on UserHomeActivity before asking it to rebuild its menu indicator.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        loadingFooterPhotos = inflater.inflate(R.layout.simple_loading, null);

        // Cached albums are drawn at once so the screen is not blank while the network load runs;
        // with no main-album photos and no other albums, the first draw waits for loadUserAlbums.
        if (user.mainAlbum.photos.size() > 0 || user.albums.size() > 0){
            updatePhotoAlbumUI();
        }

        // Posting defers the load until after onCreateView has returned root, so onPreExecute adds
        // the loading footer to a view the fragment already owns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadUserAlbums();
            }
        });

        return root;
    }

    /**
     * Fetches every album in the background and persists the user only on success; on the UI
     * thread it either rebuilds the grids, which drops the footer, or on failure just removes the
     * footer.
     */
    public void loadUserAlbums() {

        new LPAsyncTask<Void, Void, LPResponse>(null){
            @Override
            protected void onPreExecute() {
                showDialog = false;

                super.onPreExecute();
                LinearLayout ll = (LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
                // The footer stays at the end of the list until updatePhotoAlbumUI's
                // removeAllViews or the failure branch takes it out.
                ll.addView(loadingFooterPhotos);
            }

            @Override
            protected LPResponse doInBackground(Void... voids) {
                LPResponse response = LPApplication.getInstance().getAccountService().loadUserAllAlbum();
                if (response.ok) {
                    user.saveUser();
                }
                return response;
            }

            protected void onPostExecute(LPResponse response){
                super.onPostExecute(response);

                if (response.ok){
                    updatePhotoAlbumUI();
                } else {
                    ((LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list)).removeView(loadingFooterPhotos);
                }
            }
        }.executeInThreadPool();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        if (getActivity() != null) {
            if (null != newConfig) {
                updatePhotoAlbumUI();
            }
        }
    }

    /**
     * Redraws cached albums first, then reloads the main album and, only if that succeeded, all
     * albums; while albumToUpload is set no request is made and a default LPResponse is returned
     * instead.
     */
    private void refreshAndUpdateUi() {
        if (getActivity() == null) return;

        // show the albums already loaded before reloading them
        if (user != null && (user.mainAlbum.photos.size() > 0 || user.albums.size() > 0)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePhotoAlbumUI();
                }
            });
        }

        new LPAsyncTask<Void, Void, LPResponse>(context){
            @Override
            protected void onPreExecute() {
                showDialog = false;
                setCancelable(false);

                // With no upload running the list is replaced by the loading footer alone; during
                // an upload the existing grids stay visible.
                if (albumToUpload == null) {
                    LinearLayout ll = (LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
                    if (ll.getChildCount()>0) ll.removeAllViews();
                    ll.addView(loadingFooterPhotos, 0);
                }

                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                if (albumToUpload == null) {
                    LPResponse response = LPApplication.getInstance().getAccountService().loadUserMainAlbum();
                    if (response.ok) {
                        response = LPApplication.getInstance().getAccountService().loadUserAllAlbum();
                    }
                    // The user is saved whether or not the loads succeeded.
                    LPApplication.getInstance().getAccountService().getUser().saveUser();
                    return response;
                }
                else {
                    return new LPResponse();
                }
            }

            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);

                // isAdded keeps a late result from touching a fragment that has left its activity;
                // both branches rebuild the grids, and only success also refreshes the drawer
                // adapter.
                if (response.ok && isAdded()) {
                    if (albumToUpload == null) {
                        LinearLayout ll = (LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
                        ll.removeAllViews();
                        ll.addView(loadingFooterPhotos, 0);
                    }
                    updatePhotoAlbumUI();
                    if (UserHomeActivity.getInstance() != null) UserHomeActivity.getInstance().drawerAdapter.notifyDataSetChanged();
                } else if (isAdded()) {
                    updatePhotoAlbumUI();
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Builds one album block: a header and a GridView whose adapter is registered in adapterList
     * and whose height is set so every cell shows without inner scrolling.
     */
    private View initHorizontalScroll(final Album album){
        View albumsListView;
        GridView gv;
        UserPhotoAdapter pa;

        albumsListView = context.getLayoutInflater().inflate(R.layout.view_albums_listview, null);
        gv = (GridView) albumsListView.findViewById(R.id.gridview);
        int currentOrientation = LPApplication.currentOrientation;
        int numCol = UserPhotoAdapter.ALBUM_PHOTOS_NUMBER_IN_ROW;
        // Landscape adds columns: on a tablet the base of 5 becomes 6, on a phone the base gains
        // 3.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            numCol += LPApplication.isTablet ? 1 : 3;
        }
        gv.setNumColumns(numCol);
        gv.setClickable(true);
        gv.setFocusable(true);
        TextView tvAlbumHeader = (TextView)albumsListView.findViewById(R.id.view_albums_header);
        tvAlbumHeader.setClickable(false);
        tvAlbumHeader.setFocusable(false);

        pa = new UserPhotoAdapter(user);
        // New grids inherit the upload state, so a rebuild during an upload keeps every grid in
        // uploading mode.
        pa.inUploadingState = albumToUpload != null;
        adapterList.add(pa);
        pa.setAlbum(album);
        gv.setAdapter(pa);

        if (album.name != null && album.name.length() > 0) {
            tvAlbumHeader.setText("" + album.name);
        }
        else {
            String nameAlbumNull = context.getResources().getString(R.string.str_name_album_null);
            tvAlbumHeader.setText("" + nameAlbumNull);
        }

        // grid height: number of rows times the photo cell size
        int maxWidth = 10;
        int size = LPApplication.getInstance().getSearchPhotoWidth(maxWidth, 0, numCol);
        if (gv != null) {
            // Example: 13 cells over 6 columns gives ceil(13/6) = 3 rows, so the height is 3 times
            // the cell size from getSearchPhotoWidth.
            gv.getLayoutParams().height = (int)Math.ceil((double)pa.getCount()/numCol) * size;
        }

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View v, final int position, long id) {

                if (isAllowItemClick() == false) return;

                // Cell 0 is the action cell, so photo positions are shifted by one: tapping
                // position 3 opens the viewer at photo index 2.
                if (position > 0) {
                    UserCurrentAlbumViewFragment ucavf;
                    ucavf = new UserCurrentAlbumViewFragment();
                    ucavf.setUserAlbum(album);
                    ucavf.setStartPos(position - 1);
                    UserHomeActivity.addFragment(ucavf, UserCurrentAlbumViewFragment.class.getCanonicalName(), false);
                    // Further taps are refused through isAllowItemClick until the flag is turned
                    // back on, which keeps a quick second tap from pushing another viewer.
                    setAllowItemClick(false);
                } else {
                    // Without an upload the action cell offers camera or gallery; during an upload
                    // it cancels the task instead, but only when the task reports itself
                    // cancelable.
                    if (UserAlbumsFragment.this.albumToUpload == null) {
                        // The header of this same album block serves as the popup anchor, reached
                        // through the grid's parent.
                        View anchor = ((View) adapter.getParent()).findViewById(R.id.view_albums_header);
                        PopupMenu pum = new PopupMenu(UserAlbumsFragment.this.context, anchor);
                        MenuInflater inflater = pum.getMenuInflater();
                        inflater.inflate(R.menu.add_photo_popup_menu, pum.getMenu());
                        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // remember the target album before picking a photo

                                preSelectedAlbumToUpload = album;

                                int itemId = menuItem.getItemId();
                                switch (itemId) {

                                    case R.id.take_camera_shot:
                                        UserAlbumsFragment.this.openCamera();
                                        break;
                                    case R.id.select_from_gallery:
                                        UserAlbumsFragment.this.openGallery();
                                        break;

                                }

                                return true;
                            }
                        });
                        pum.show();
                    } else if (currentUploadingTask != null && currentUploadingTask.isCancelable()) {
                        // The cancel runs on a later turn of the main looper, after the click
                        // handler returns; it clears the upload target and rebuilds every grid so
                        // they leave uploading state.
                        new Handler().post(new Runnable(){
                            @Override
                            public void run(){
                                currentUploadingTask.lpCancel();
                                albumToUpload = null;
                                setAllowItemClick(false);
                                LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);

                                albumToUpload = null;
                                setAllowItemClick(false);
                                updatePhotoAlbumUI();
                            }
                        });
                    }
                }
            }
        });

        pa.notifyDataSetChanged();

        return albumsListView;
    }

    /**
     * Synchronized because several callbacks can call it; it does nothing once detached and
     * re-reads the user so the grids match the account service's current object.
     */
    private synchronized void updatePhotoAlbumUI() {
        if (isDetached()) return;

        user = LPApplication.getInstance().getAccountService().getUser();

        LinearLayout ll = (LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
        ll.removeAllViews();
        adapterList.clear();

        // The main album always gets the first block, before the other albums in list order.
        ll.addView(initHorizontalScroll(user.mainAlbum));

        for (Album album : user.albums) ll.addView(initHorizontalScroll(album));

        // skip a couple of draw frames after rebuilding the list
        onDrawSkipFrameCountdown = 2;
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            String s;
            s = getString(R.string.str_name_albums);
            return s;
        }
        return null;

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void cleanUp() {

    }

    public void onPhotoUploadFinished(Photo uploadedPhoto) {
        // Reloading picks up the new photo from the server; the user is persisted again
        // afterwards.
        refreshAndUpdateUi();
        LPApplication.getInstance().getAccountService().getUser().saveUser();
    }

    @Override
    public void onPhotoUploadFailed() {
        // Rebuilding gives each new adapter the upload state implied by albumToUpload at that
        // moment.
        updatePhotoAlbumUI();
    }

    @Override
    public void onPhotoUploadStarted() {
        // Existing adapters are flagged in place, so the grids switch to uploading mode without a
        // rebuild.
        for (UserPhotoAdapter adp : adapterList) {
            adp.inUploadingState = true;
            adp.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackEvent() {
        // Returning to this screen reloads the albums, so changes made in the photo viewer show
        // up.
        refreshAndUpdateUi();
    }

}
