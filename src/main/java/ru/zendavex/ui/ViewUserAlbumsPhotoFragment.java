/*
 * Callers set the user, the album and the starting index through the setters before the view is
 * created, because onCreateView reads them once. The pager gets a stub image chosen for that user
 * and the album's photos, and then jumps to the starting index. The label reads "n from total" and
 * is refreshed on every page change and once after set-up.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dom2.app.R;
import ru.zendavex.adapter.PhotoViewPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.view.LPViewPager;

/**
 * Full-screen pager over another user's photos: an album, all the photos of a profile, or the
 * photos sent in a chat. A single tap on a photo hides or shows the panels.
 */
public class ViewUserAlbumsPhotoFragment extends BaseFragment {

    private OtherUser user;
    private Album userAlbum;
    /**
     * Index of the photo to open first; -1 is clamped to 0 when the pager is positioned.
     */
    private int currentPosInAlbum = 0;

    private LPViewPager mPager;
    private PhotoViewPagerAdapter mPhotoAdapter;
    private TextView tvPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_user_photoalbum_fullscreen, null);
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);
        // Keeps the top panel drawn above the pager that fills the screen.
        root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).bringToFront();

        // user may still be null when setUser was not called; it is passed on as is.
        int stubResId = LPApplication.getInstance().getDefaultBigPhotoStubResId(user);
        ((ImageView) root.findViewById(R.id.stub)).setImageResource(stubResId);

        tvPosition = (TextView) root.findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position);
        mPager = (LPViewPager) root.findViewById(R.id.user_photoalbum_pag_view_image);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                updateNumPhotoText();
            }
        });

        mPhotoAdapter = new PhotoViewPagerAdapter(getActivity(), root, this, mPager, stubResId);
        mPhotoAdapter.setPhotoStubResId(stubResId);
        mPager.setAdapter(mPhotoAdapter);

        // Without an album the adapter stays empty and the label shows the no-photo text.
        if (userAlbum != null) {
            mPhotoAdapter.setPhotos(userAlbum, currentPosInAlbum);
            // The adapter is notified before setCurrentItem, so the pager knows the page count
            // before it jumps.
            mPhotoAdapter.notifyDataSetChanged();
            // callers pass -1 when the tapped photo was not found
            mPager.setCurrentItem(Math.max(0, currentPosInAlbum), false);
        }
        updateNumPhotoText();

        return root;
    }

    private void updateNumPhotoText() {
        // A page-change call can arrive after the fragment is detached, when getResources would
        // fail.
        if (getActivity() == null || tvPosition == null) return;
        int cnt = mPhotoAdapter.getCount();
        if (cnt != 0) {
            // With the third of five photos showing, item 2 gives "3 <str_from> 5".
            tvPosition.setText((mPager.getCurrentItem() + 1) + " " + getResources().getText(R.string.str_from) + " " + cnt);
        } else {
            tvPosition.setText(R.string.str_cant_photo);
        }
    }

    public void setUser(OtherUser user) {
        this.user = user;
    }

    public void setUserAlbum(Album userAlbum) {
        this.userAlbum = userAlbum;
    }

    public void setCurrentPosInAlbum(int currentPosInAlbum) {
        this.currentPosInAlbum = currentPosInAlbum;
    }

    @Override
    public String getActionBarTitle() {
        // An empty or missing name gives a null title.
        if (getActivity() != null && user != null && user.name != null && !user.name.isEmpty()) {
            return user.name;
        }
        return null;
    }

    @Override
    public void cleanUp() {
    }
}
