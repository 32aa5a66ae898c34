/*
 * Full-screen pager over one album's photos, opened from UserAlbumsFragment, which calls
 * setUserAlbum before setStartPos because the latter clamps against the album's photo count.
 * onCreateView restores album and position from saved state when no album was set, wires the pager
 * to a PhotoViewPagerAdapter, and updateUi loads the album into the adapter and jumps to startPos.
 * The single options item opens a popup trimmed to the actions that fit the visible photo; the
 * chosen action runs on a thread pool while busyNow blocks another menu, and on success the pager
 * is reloaded or, if the album became empty, the screen is closed.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;

import ru.dom2.app.R;
import ru.zendavex.adapter.PhotoViewPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.LPViewPager;

public class UserCurrentAlbumViewFragment extends BaseFragment {

    /**
     * Id of the only menu item, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    public static final int MENU_ID_MANAGE_PHOTO = 1;

    private Activity mContext;
    private User user;
    private float x = -2.1474836E9F;
    private float y = -2.1474836E9F;
    private TextView tvPosition;
    private Album currentAlbum;
    private LPViewPager mPager;
    /**
     * Zero-based photo index shown first; kept within the album's size by setStartPos and saved
     * across recreation.
     */
    private int startPos = 0;
    private boolean busyNow; // set while a photo action is running, blocks the manage menu
    private PhotoViewPagerAdapter mPhotoAdapter;

    public UserCurrentAlbumViewFragment() {
        super();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        user = LPApplication.getInstance().getAccountService().getUser();

        // Saved state is used only when the caller set no album; the album is loaded by its
        // ActiveAndroid id and initORMData is called on it before use.
        if (savedInstanceState != null && savedInstanceState.containsKey("user_album_id") && currentAlbum == null){
            currentAlbum = Model.load(Album.class, savedInstanceState.getLong("user_album_id", 0));
            if (currentAlbum != null) currentAlbum.initORMData();
            startPos = savedInstanceState.getInt("startPos");
        }

        root = inflater.inflate(R.layout.fragment_user_photoalbum_fullscreen, null);
        mContext = getActivity();
        // Reset on each new view so a flag left by an earlier view does not block the manage menu.
        busyNow = false;

        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        // ensure the loading stub is hidden
        root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);

        // Keeps the top panel drawn above the pager.
        root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).bringToFront();

        ((ImageView) root.findViewById(R.id.stub)).setImageResource(LPApplication.getInstance().getDefaultBigPhotoStubResId(user));

        mPager = (LPViewPager) root.findViewById(R.id.user_photoalbum_pag_view_image);
        // Only page selection matters here: it refreshes the counter text.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int position) {
                updateNumPhotoText();
            }
        });

        mPhotoAdapter = new PhotoViewPagerAdapter(getActivity(), root, this, mPager, LPApplication.getInstance().getDefaultBigPhotoStubResId(user));

        mPager.setAdapter(mPhotoAdapter);
        tvPosition = (TextView) root.findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position);

        updateUi();
        return root;
    }

    /**
     * Reloads the whole album into the adapter, then jumps without animation to startPos and
     * refreshes the counter.
     */
    private void updateUi() {
        if (getActivity() == null) return;

        mPhotoAdapter.setPhotos(currentAlbum, 0);
        mPhotoAdapter.notifyDataSetChanged();
        mPager.setCurrentItem(startPos, false);

        updateNumPhotoText();
    }

    /**
     * Builds the counter as position, the "from" word and the count, with a suffix for the avatar
     * or hidden state in the main album, or the cover in other albums; a photo that is both avatar
     * and hidden gets avatar, the "and" word and hidden inside parentheses.
     */
    private void updateNumPhotoText() {
        if (getActivity() == null) return;
        int position = mPager.getCurrentItem() + 1;
        int cnt = mPhotoAdapter.getCount();
        String thumbnail = "";

        // The bounds check and the null-photo check keep getItem and getPhoto from being used past
        // the end or without a photo.
        if (currentAlbum != null && mPager.getCurrentItem() < cnt && mPhotoAdapter.getItem(mPager.getCurrentItem()).getPhoto() != null){
            if (currentAlbum.isMain == true) {
                boolean showAvatar = user.avatarPhotoId == mPhotoAdapter.getItem(mPager.getCurrentItem()).getPhoto().id;
                // state 2 marks a hidden photo
                boolean showHidden = mPhotoAdapter.getItem(mPager.getCurrentItem()).getPhoto().state == Photo.PHOTO_STATE_HIDDEN;

                if (showAvatar || showHidden) {
                    thumbnail = " (" + (showAvatar ? getResources().getText(R.string.str_avatar) : "") + (showAvatar && showHidden ? " " + getResources().getText(R.string.str_and) + " " : "") + (showHidden ? getResources().getText(R.string.str_hidden) : "") + ")";
                }
            } else {
                // A negative cover_id means no photo is marked as the cover.
                if (currentAlbum.cover_id >= 0 && mPhotoAdapter.getItem(mPager.getCurrentItem()).getPhoto().id == currentAlbum.cover_id) {
                    thumbnail = "(" + getResources().getText(R.string.str_thumbnail) + ")";
                }
            }
        }
        // An empty album shows the no-photos string instead of a counter.
        if (cnt!=0) tvPosition.setText(position + " " + getResources().getText(R.string.str_from) + " " + cnt + thumbnail);
        else tvPosition.setText(R.string.str_cant_photo);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item){
        int itemId = item.getItemId();
        switch(itemId){
            case MENU_ID_MANAGE_PHOTO: {
                // The item's icon is kept so it can be dimmed while an action runs and restored
                // afterwards.
                final Drawable busyIcon = item.getIcon();

                PopupMenu pum = new PopupMenu(mContext, root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper));
                MenuInflater inflater = pum.getMenuInflater();
                inflater.inflate(R.menu.manage_photo_popup_menu, pum.getMenu());

                // The popup is built only when a photo is visible and no action is running;
                // otherwise the tap is consumed by returning true without showing anything.
                if (!(currentAlbum == null || mPager == null || mPager.getAdapter().getCount() == 0 || mPhotoAdapter == null || mPhotoAdapter.getCount() == 0 || busyNow)) {
                    // state 1 marks a photo still in process
                    boolean isProcessed = mPhotoAdapter.getItem(mPager.getCurrentItem()).getPhoto().state == Photo.PHOTO_STATE_UNDER_MODERATION;

                    // show only if:
                    //  - we are viewing the main album
                    //  - photo is not an avatar
                    //  - photo is not in process
                    if (currentAlbum.isMain == false || user.avatarPhotoId == mPhotoAdapter.getItem(mPager.getCurrentItem()).getPhoto().id || isProcessed) {
                        pum.getMenu().removeItem(R.id.make_avatar);
                    }

                    // hide/unhide only for a main album photo that is not in process,
                    // offering whichever of the two applies
                    if (currentAlbum.isMain == true && isProcessed == false) {
                        // In this branch the photo is in the main album and not in process, so
                        // exactly one of hide or unhide stays.
                        boolean isHidden = mPhotoAdapter.getItem(mPager.getCurrentItem()).getPhoto().state == Photo.PHOTO_STATE_HIDDEN;

                        if (isHidden == true){
                            pum.getMenu().removeItem(R.id.hide);
                        }
                        else {
                            pum.getMenu().removeItem(R.id.unhide);
                        }

                        pum.getMenu().removeItem(R.id.make_thumbnail);
                    } else {
                        pum.getMenu().removeItem(R.id.unhide);
                        pum.getMenu().removeItem(R.id.hide);
                    }

                    // make_avatar only in the main album;
                    // make_thumbnail only in other albums and not for the current cover
                    if (currentAlbum.isMain == false) {
                        pum.getMenu().removeItem(R.id.make_avatar);

                        if (currentAlbum.cover_id >= 0 && mPhotoAdapter.getItem(mPager.getCurrentItem()).getPhoto().id == currentAlbum.cover_id){
                            pum.getMenu().removeItem(R.id.make_thumbnail);
                        }
                    } else {
                        pum.getMenu().removeItem(R.id.make_thumbnail);
                    }
                } else {
                    // nothing to manage right now
                    return true;
                }

                // Example: a visible main-album photo that is not the avatar, not in process and
                // not hidden loses unhide and make_thumbnail and keeps make_avatar and hide.
                pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        final int action = menuItem.getItemId();
                        // The index is captured at tap time so that every action and the restored
                        // position refer to the photo that was chosen.
                        final int currentPhotoIndex = mPager.getCurrentItem();
                        // The icon dims until onPostExecute restores it, whatever the result.
                        busyIcon.setAlpha(50);
                        new LPAsyncTask<Void, Void, LPResponse>(mContext){
                            @Override
                            protected void onPreExecute() {
                                showDialog = false;
                                setCancelable(false);

                                super.onPreExecute();

                                // busyNow is set here and cleared only in onPostExecute, so the
                                // manage menu stays blocked for the whole request.
                                busyNow = true;
                            }

                            protected LPResponse doInBackground(Void... voids) {
                                // An action id not matched below leaves this default response
                                // unchanged.
                                LPResponse response = new LPResponse(-1, "", null);

                                switch (action) {
                                    case R.id.make_avatar:
                                        response = LPApplication.getInstance().getAccountService().setAvatar(mPhotoAdapter.getItem(currentPhotoIndex).getPhoto());
                                        break;

                                    case R.id.unhide:
                                    case R.id.hide:
                                        // The same call serves both entries; the flag is true only
                                        // for hide.
                                        response = LPApplication.getInstance().getAccountService().hidePhoto(mPhotoAdapter.getItem(currentPhotoIndex).getPhoto(), action == R.id.hide ? true : false);
                                        break;

                                    case R.id.make_thumbnail:
                                        response = LPApplication.getInstance().getAccountService().setThumbnail(currentAlbum, mPhotoAdapter.getItem(currentPhotoIndex).getPhoto());
                                        break;

                                    case R.id.delete:
                                        response = LPApplication.getInstance().getAccountService().deletePhotoFromAlbum(currentAlbum, mPhotoAdapter.getItem(currentPhotoIndex).getPhoto());
                                        break;
                                }

                                if (response.ok){
                                    // The user is persisted only after a successful action.
                                    LPApplication.getInstance().getAccountService().getUser().saveUser();
                                }
                                return response;
                            }

                            @Override
                            protected void onPostExecute(LPResponse response) {
                                super.onPostExecute(response);

                                if (isAdded() && response.ok) {
                                    // A delete that emptied the album closes the viewer instead of
                                    // showing an empty pager.
                                    if (currentAlbum.photos.size() == 0) {
                                        getActivity().onBackPressed();
                                    } else {
                                        // Example: deleting the last of 5 photos at index 4 leaves
                                        // 4 photos, so setStartPos clamps the index to 3.
                                        setStartPos(currentPhotoIndex);
                                        updateUi();
                                        if (UserHomeActivity.getInstance() != null) UserHomeActivity.getInstance().drawerAdapter.notifyDataSetChanged();
                                    }
                                }

                                // Runs on both success and failure, so the icon and the menu
                                // always come back.
                                busyIcon.setAlpha(255);
                                busyNow = false;
                            }
                        }.executeInThreadPool();

                        return true;
                    }
                });

                pum.show();

                return true;
            }

            // Other item ids are left to the activity or other handlers.
            default: return false;
        }
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null ) {
            if (currentAlbum != null && currentAlbum.name != null && currentAlbum.name.length() > 0){
                return currentAlbum.name;
            }
            else {
                // An album without a name falls back to the same string the album list uses.
                return getActivity().getResources().getString(R.string.str_name_album_null);
            }
        }
        return null;
    }

    public View getRoot() {
        return root;
    }

    public Album getUserAlbum() {
        return  currentAlbum;
    }

    public void setUserAlbum(final Album paramAlbum) {
        currentAlbum = paramAlbum;
    }

    public int getStartPos(){
        return startPos;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

        if (user != null && user.getId() != null) {
            savedInstanceState.putLong("user_id", user.getId());
        }

        if (currentAlbum != null && currentAlbum.getId() != null){
            // Only user_album_id and startPos are read back in onCreateView.
            savedInstanceState.putLong("user_album_id", currentAlbum.getId());
        }

        savedInstanceState.putInt("startPos", startPos);
    }

    // clamps the position to the last photo of the album
    public void setStartPos(int position){
        // Example: with 4 photos, position 7 becomes 3; with an empty album any too-large position
        // becomes 0. currentAlbum must be set before this is called.
        if (position >= currentAlbum.photos.size()) {
            if (currentAlbum.photos.size() != 0) {
                position = currentAlbum.photos.size() - 1;
            } else {
                position = 0;
            }
        }

        startPos = position;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        if (getActivity() != null) {
            // The manage item is added only while the drawer is closed, so the drawer has no photo
            // actions.
            if (UserHomeActivity.getInstance().isDrawerIsOpened() == false){
                menu.add(0, MENU_ID_MANAGE_PHOTO, 0, getString(R.string.str_action_bar_menu_title_search)).setIcon(R.drawable.img_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        return true;
    }
}
