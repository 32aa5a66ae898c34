/*
 * Shows another user's photos in a swipeable pager, with like, favourite or chat, and album
 * buttons, and an action-bar menu for opening the profile or a popup to favourite, block or
 * complain. Before onCreateView runs, the caller sets the user with setUser (or the state bundle
 * supplies one), and optionally sets the album, mode and start position. onCreateView restores
 * saved state, wires the views, and then, unless mode is MODE_FROM_OTHER_USER, starts background
 * loads of the photos or profile and of the contact data. Those loads set profileIsReady and
 * contactDataIsReady and invalidate the options menu, so onCreateOptionsMenu can enable the
 * matching items. The busyNow flag is shared by the like button and the popup actions, and keeps
 * them from overlapping.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.PhotoViewPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.sympathy.IManagerSympathyCallback;
import ru.zendavex.manager.sympathy.SympathyManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.LPViewPager;

public class ViewUserFragment extends BaseFragment {
	public static final String TAG = ViewUserFragment.class.getSimpleName();
    /**
     * These values equal the fid numbers that loadUserContactData tests (2, 3 and 4), although
     * that method compares against the literals rather than these constants.
     */
    public static final int FOLDER_FAVOURITE_ID = 2;
    public static final int FOLDER_BLOCKED_ID = 3;
    public static final int FOLDER_DELETED_ID = 4;

    /**
     * This request code is only checked in onActivityResult, which does nothing but log on
     * RESULT_OK.
     */
    private static final int COMPLAINS_REQUEST = 120;

    /**
     * Callers choose a mode with setMode. In this class, MODE_FROM_OTHER_USER hides the panels,
     * skips the network loads and moves the photo counter into the action bar. MODE_FROM_CHAT
     * swaps the chat button for the favourite button. MODE_FROM_DATINGS adds no menu items.
     * MODE_FROM_MENU_GALLERY marks the opened profile as a root fragment. The GIFTS and STREAM
     * modes are not tested here.
     */
    public static final int MODE_FROM_CHAT = 1;
    public static final int MODE_FROM_OTHER_USER = 2;
    public static final int MODE_FROM_DATINGS = 3;
    public static final int MODE_FROM_GIFTS = 4;
    public static final int MODE_FROM_MENU_GALLERY = 5;
    public static final int MODE_FROM_STREAM = 6;

	/**
	 * This is restored from the state bundle only when a saved user id is also present, and it is
	 * passed on to OtherUserProfileFragment.
	 */
	protected int mode;

	private OtherUser user;
	/**
	 * This album feeds the pager. It comes from setUserAlbum, from setUser (the cached main
	 * album), from saved state, or from the result of loadUserPhotos.
	 */
	private Album userAlbum = null;
	private Activity context;
	
	/**
	 * This holds text such as "2 / 5". It is built only in MODE_FROM_OTHER_USER and is shown in
	 * the action-bar view created by onCreateOptionsMenu.
	 */
	private String photosQty;
	private PhotoViewPagerAdapter photoAdapter;
           
	private TextView tvPosition;
	private LPViewPager photoPager;
	private ImageButton btnLike;
	private ImageView btnLikeIcon;
	private ImageButton btnFav;
	private ImageView btnFavIcon;

    /**
     * updateUi jumps to this page every time it runs. Swiping does not change it, so a later
     * refresh returns to the position first set through setCurrentPosInAlbum.
     */
    private int currentPosInAlbum = 0;
    /**
     * These flags gate the profile and popup menu items. They become true when setUser finds a
     * cached row, or when the profile or contact load succeeds.
     */
    private boolean profileIsReady = false;
    private boolean contactDataIsReady = false;
    /**
     * This is true while a like vote or a popup favourite or block request is in flight; the click
     * handlers return early while it is set. fav() itself does not set it.
     */
    private boolean busyNow;

	/**
	 * These are the photo ids of the album that was shown before a reload. checkAlbumEquality
	 * compares against them so the pager is only rebuilt when the ids changed.
	 */
	private ArrayList<Integer> currentPhotoIDs = new ArrayList<Integer>();

	/**
	 * These are the item ids for menu.add. The view-user-album id is not referenced in this class.
	 */
	public static final int MENU_ID_VIEW_USER_ALBUM = 1;
	public static final int MENU_ID_VIEW_USER_HEADER = 2;
	public static final int MENU_ID_POPUP_MENU = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.e(TAG, "onCreateView");

		// The user is restored from its stored row id only when no user is already set, for
		// example when setUser ran on this instance. Loaded rows get initORMData before use, the
		// same as in setUser.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("other_user_id") && user == null) {
                OtherUser user = OtherUser.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
                if (user != null) {
                    user.initORMData();
                    this.user = user;
                }
				// The mode is restored only inside this branch, so a bundle without a user id
				// leaves the mode as the caller set it.
				this.mode = savedInstanceState.getInt("mode", this.mode);
			}
        }

        ((UserHomeActivity) UserHomeActivity.getInstance()).getSupportActionBar().show();

        // The album key is written only when the album had a row id at save time, so a missing key
        // simply keeps the current userAlbum.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("other_user_album_id") && userAlbum == null) {
                Album album = Album.load(Album.class, savedInstanceState.getLong("other_user_album_id", 0));
                if (album != null) {
                    album.initORMData();
                    userAlbum = album;
                }
            }
        }

		// root is the inherited view field. It is also published to
		// UserHomeActivity.currentInflatedRoot before the activity rebuilds its menu indicator.
		root = inflater.inflate(R.layout.fragment_view_user, null);
		context = getActivity();
        UserHomeActivity.currentInflatedRoot = root;
        ((UserHomeActivity)UserHomeActivity.getInstance()).recreateMenuIndicator();

        // For an anonymous user, the bare layout is returned without wiring. After 200 ms the
        // activity's back action closes the screen, and the null check covers a fragment that was
        // detached during that delay.
        if (this.user.isAnonymousUser) {
            new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Activity activity = getActivity();
					if (activity != null) activity.onBackPressed();
				}
			}, 200);

			return root;
		} 

        // These panels are raised above the pager so they draw on top of the photos.
        root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).bringToFront();
        root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).bringToFront();

        ImageView stub = (ImageView) root.findViewById(R.id.stub);
        stub.setImageResource(LPApplication.getInstance().getDefaultBigPhotoStubResId(this.user));

        // This needs root to be inflated first, because onConfigurationChanged looks up views in
        // it. It is applied again near the end with LPApplication.currentConfig.
        onConfigurationChanged(getResources().getConfiguration());

        // This fills the name, distance and status views from whatever user data is present now;
        // the profile load calls it again with fresh data.
        setUserData();

        initButtons();

        tvPosition = (TextView) root.findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position);

        photoPager = (LPViewPager) root.findViewById(R.id.otheruser_photoalbum_pag_view_image);
        // Only page selection matters here: it refreshes the "position/count" text.
        // currentPosInAlbum is left unchanged.
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateNumPhotoText();

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter needs root and this fragment for its own view handling. The stub resource id
        // depends on the user and is passed both here and through setPhotoStubResId.
        photoAdapter = new PhotoViewPagerAdapter(getActivity(), root, this, 
        		photoPager, LPApplication.getInstance().getDefaultBigPhotoStubResId(this.user));
        photoPager.setAdapter(photoAdapter);

        photoAdapter.setPhotoStubResId(LPApplication.getInstance().getDefaultBigPhotoStubResId(this.user));

        // INVISIBLE, not GONE, so the hidden panels still take up their layout space.
        if (this.mode == MODE_FROM_OTHER_USER) {
    		root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).setVisibility(View.INVISIBLE);
        }

        // An album that is already cached with photos is shown at once; a later network result
        // replaces it only if its photo ids differ.
        if (userAlbum != null && userAlbum.photos.size() > 0) {
            updateUi();
        } 

        // A null userAlbum makes loadUserPhotos fetch the whole profile instead of one album. In
        // MODE_FROM_OTHER_USER nothing is loaded, so only the album that was passed in is shown.
        if (this.mode != MODE_FROM_OTHER_USER) {
            loadUserPhotos(userAlbum);
            loadUserContactData(user.login);
        }
        onConfigurationChanged(LPApplication.currentConfig);

        LPApplication.sendFireBaseEvent("profile_show", null);

        return root;
	}
	
	/**
	 * Wires the albums, like, and favourite or chat buttons. It reads user directly, so it must
	 * run after user is set.
	 */
	private void initButtons() {
        ImageButton btnGoToAlbums = (ImageButton) root.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_albums);
        btnGoToAlbums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Не отрабатываем нажатие на кнопку, если она еще не видна
                View wrapperView = root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
                if (wrapperView.getAlpha() < 0.1f) {
                    return;
                }

				// isAllowItemClick and setAllowItemClick throttle taps, so one tap cannot open the
				// albums screen twice.
				if (isAllowItemClick()) {
                    OtherUserAlbumsFragment fragment = new OtherUserAlbumsFragment();
                    fragment.setUser(user);
                    UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
					setAllowItemClick(false);
		    	}
			}
		});
        btnLike =  (ImageButton) root.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_like);
        btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Не отрабатываем нажатие на кнопку, если она еще не видна
                View wrapperView = root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
                if (wrapperView.getAlpha() < 0.1f) {
                    return;
                }
                // busyNow is checked before the throttle, so taps during a vote are dropped
                // without blocking the next click.
                if (busyNow) return;
                if (user == null) return;
                if (isAllowItemClick()) {
                    // The vote value is "2" when isLike() is already true and "1" otherwise. The
                    // server's answer becomes the new ownLike.
                    like(user.isLike() ? "2" : "1");
                    setAllowItemClick(false);
                }
			}
		});

        btnLikeIcon  = (ImageView) root.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_like_icon);
        // The initial look comes from ownLike == LIKE_YES; later refreshes in setLike use
        // isLike().
        setButtonActive(btnLikeIcon, btnLike,
                user.ownLike == OtherUser.LIKE_YES ? R.drawable.circle_blue_button_active : R.drawable.circle_blue_button,
                user.ownLike == OtherUser.LIKE_YES ? true : false);

        ViewGroup chatContainer = (ViewGroup) root.findViewById(R.id.btn_chat_container);
        ViewGroup favContainer = (ViewGroup) root.findViewById(R.id.btn_fav_container);
        btnFavIcon =  (ImageView) root.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_favourite_icon);
        btnFav =  (ImageButton) root.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_favourite);
        // Only one of the favourite and chat containers is visible, and a listener is attached
        // only to the button of the visible one.
        if (mode == MODE_FROM_CHAT) {
            favContainer.setVisibility(View.VISIBLE);
            chatContainer.setVisibility(View.GONE);
        } else {
            favContainer.setVisibility(View.GONE);
            chatContainer.setVisibility(View.VISIBLE);
        }

        if (mode == MODE_FROM_CHAT) {
            btnFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Не отрабатываем нажатие на кнопку, если она еще не видна
                    View wrapperView = root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
                    if (wrapperView.getAlpha() < 0.1f) {
                        return;
                    }
                    if (busyNow) return;
                    if (isAllowItemClick()) {
                        // This passes the opposite of the current flag; fav() turns true into
                        // "fav" and false into "res".
                        fav(!user.isFavourite);
                        setAllowItemClick(false);
                    }
                }
            });
            setButtonActive(btnFavIcon, btnFav,
                    user.isFav() ? R.drawable.circle_green_button_active : R.drawable.circle_green_button,
                    user.isFav() ? true : false);
        } else {
            ImageButton btnChat = (ImageButton) root.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_chat);
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Не отрабатываем нажатие на кнопку, если она еще не видна
                    View wrapperView = root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
                    if (wrapperView.getAlpha() < 0.1f) {
                        return;
                    }
                    if (isAllowItemClick()) {
                        UserHomeActivity userHomeActivity = (UserHomeActivity)(UserHomeActivity.getInstance());
                        // The checks run in order: first the own account's chatWithoutLiveIsAllow,
                        // which leads to showGetLive; then, for a non-star account, the other
                        // user's chatIsAllow, which leads to the blocked popup. Neither branch
                        // calls setAllowItemClick, so a refused tap does not throttle the next
                        // one.
                        if (!LPApplication.getInstance().getAccountService().getUser().chatWithoutLiveIsAllow()) {
                            userHomeActivity.showGetLive();
                        } else {
                            if (!LPApplication.getInstance().getAccountService().getUser().isStar && !user.chatIsAllow()) {
                                userHomeActivity.showChatIsBlockedPopup(user);
                                return;
                            }
                            CurrentChatFragment fragment = new CurrentChatFragment();
                            fragment.setOtherUser(user);
                            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.CurrentChatFragment", false);
                            setAllowItemClick(false);
                            LPApplication.sendFireBaseEvent("profile_message", null);
                        }
                    }
                }
            });
        }
    }

    /**
     * An active icon gets alpha 255 and an inactive one 150, and the button's drawable is swapped
     * to resButton. Null views are skipped.
     */
    private void setButtonActive(ImageView ibIcon, ImageButton ibButton, int resButton, boolean isActive) {
        if (ibIcon != null) {
            if (isActive) {
                ibIcon.setAlpha(255);
            } else {
                ibIcon.setAlpha(150);
            }
        }
        if (ibButton != null) {
            ibButton.setImageResource(resButton);
        }
    }

    /**
     * The work is posted to the UI thread because this runs from network callbacks. It does
     * nothing once the fragment is detached.
     */
    private void setLike() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    setButtonActive(btnLikeIcon, btnLike,
                            user.isLike() ? R.drawable.circle_blue_button_active : R.drawable.circle_blue_button,
                            user.isLike() ? true : false);
                }
            }
        });
    }

    /**
     * Updates only in MODE_FROM_CHAT, the only mode whose favourite button is visible. The contact
     * load and the popup actions call it after changing isFavourite.
     */
    private void setFav() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mode == MODE_FROM_CHAT) {
                    if (user != null) {
                        setButtonActive(btnFavIcon, btnFav,
                                user.isFav() ? R.drawable.circle_green_button_active : R.drawable.circle_green_button,
                                user.isFav() ? true : false);
                    }
                }
            }
        });
    }

    /**
     * Shows the like spinner, sets busyNow and sends the vote together with the id of the photo on
     * screen. The id is 0 when the adapter has no item at the current page.
     */
    private void like(String likeNum) {
        Log.e(TAG, "start like:" + likeNum);
        if (user == null || user.login == null || likeNum == null) return;
        final View roundLike =  root.findViewById(R.id.loading_round_like);
        busyNow = true;
        roundLike.setVisibility(View.VISIBLE);
        Log.e(TAG, "start like, likeNum " + likeNum + " user.ownLike:" + user.ownLike);

        SympathyManager manager = new SympathyManager();
        int index = photoPager.getCurrentItem();
        // getItem is called twice: once for the null check and once to read the id.
        int photoId = photoAdapter.getItem(index) != null ? photoAdapter.getItem(index).id : 0;
        manager.voteSympathy(context, new IManagerSympathyCallback() {

            @Override
            public void onFinish(String result) {
                user.ownLike = Integer.valueOf(result);
                Log.e(TAG, "end like, user.ownLike " + user.ownLike);
                hideLoadingProgress(roundLike);
                setLike();

                LPApplication.sendFireBaseEvent("profile_like", null);

                // Clicks are re-enabled here on success. After a failure onException clears
                // busyNow, and BaseFragment re-enables clicks 1500 ms after they were blocked.
                setAllowItemClick(true);

                // The mutual-sympathy popup appears only when, after this vote, both ownLike and
                // usrLike equal LIKE_YES.
                if (user.ownLike == OtherUser.LIKE_YES && user.usrLike == OtherUser.LIKE_YES) {
                    UserHomeActivity userHomeActivity = (UserHomeActivity)(UserHomeActivity.getInstance());
                    userHomeActivity.showMutualSympathyPopup(user);
                }
                busyNow = false;
            }

            @Override
            public void onException(LPResponse result) {
                hideLoadingProgress(roundLike);
                busyNow = false;
            }
        }, user.login, likeNum, String.valueOf(photoId));
    }

    /**
     * Runs on the UI thread and then through view.post, so the spinner hides after the view's
     * pending messages. INVISIBLE keeps its layout slot.
     */
    private void hideLoadingProgress(final View view) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Shows the favourite spinner and sends the move in the background. onPostExecute refreshes
     * the button, re-allows clicks and hides the spinner whether or not the request succeeded.
     */
    private void fav(final boolean isFav) {
        Log.e(TAG, "start fav");
        if (user == null || user.login == null) return;
        final View roundFav =  root.findViewById(R.id.loading_round_fav);
        roundFav.setVisibility(View.VISIBLE);
        Log.e(TAG, "start fav, fav " + isFav);

        new LPAsyncTask<String, Void, String>(null) {
            private LPResponse response = null;

            @Override
            protected String doInBackground(String... params) {
                // params[0] is the login and params[1] is "fav" or "res", as passed to execute
                // below.
                response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                if (!response.ok) {
                    Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                } else {
                    // On success the current flag is flipped rather than set to isFav; the two
                    // agree as long as the flag has not changed since the tap.
                    user.isFavourite = !user.isFavourite;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String string) {
                super.onPostExecute(string);
                Log.e(TAG, "end fav, fav " + isFav);
                setFav();
                setAllowItemClick(true);
                hideLoadingProgress(roundFav);
            }

        }.execute(user.login, isFav ? "fav" : "res");
    }

    /**
     * In landscape, the buttons get the landscape size. On phones, the top and bottom panels also
     * get a 90 dp right margin, and the button wrapper is re-anchored from the top panel's top
     * down to the parent's bottom. Portrait reverses this: no margins, and the wrapper sits
     * between the two panels. Tablets only get the button resize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (getActivity() == null || newConfig == null) return;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View wrapperView = root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
            ViewGroup btnContainer = (ViewGroup) wrapperView;
            setButtonSize(btnContainer, getResources().getDimensionPixelSize(R.dimen.view_user_button_size_land));
            if (!LPApplication.isTablet) {
            	((ViewGroup.MarginLayoutParams) root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).getLayoutParams()).rightMargin = LPApplication.getInstance().convertDPtoPX(90);
            	((ViewGroup.MarginLayoutParams) root.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel).getLayoutParams()).rightMargin = LPApplication.getInstance().convertDPtoPX(90);

            	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) wrapperView.getLayoutParams(); 
            	// RelativeLayout.removeRule exists only from API 17. On older versions the earlier
            	// rule is not removed before the new rules are added.
            	if (Build.VERSION.SDK_INT >= 17) {
                	layoutParams.removeRule(RelativeLayout.ABOVE);
                }
            	layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel);
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            	wrapperView.setLayoutParams(layoutParams);
            }

        } else {
            View wrapperView = root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
            ViewGroup btnContainer = (ViewGroup) wrapperView;
            setButtonSize(btnContainer, getResources().getDimensionPixelSize(R.dimen.view_user_button_size_port));
            if (!LPApplication.isTablet) {
            	((ViewGroup.MarginLayoutParams) root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).getLayoutParams()).rightMargin = LPApplication.getInstance().convertDPtoPX(0);
            	((ViewGroup.MarginLayoutParams) root.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel).getLayoutParams()).rightMargin = LPApplication.getInstance().convertDPtoPX(0);

            	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) wrapperView.getLayoutParams(); 
            	if (Build.VERSION.SDK_INT >= 17) {
                	layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            	layoutParams.addRule(RelativeLayout.BELOW, R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel);
            	layoutParams.addRule(RelativeLayout.ABOVE, R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel);
            	wrapperView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Walks the tree recursively and gives every ImageButton at any depth the same square size.
     * Other leaf views are untouched. For example, a wrapper holding a FrameLayout with two
     * ImageButtons inside ends up with both buttons at buttonSizePx by buttonSizePx.
     */
    private void setButtonSize(ViewGroup groupView, int buttonSizePx) {
        int count = groupView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = groupView.getChildAt(i);
            if (view instanceof ImageButton) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = buttonSizePx;
                lp.height = buttonSizePx;
                view.setLayoutParams(lp);
            } else if (view instanceof ViewGroup) {
                setButtonSize((ViewGroup) view, buttonSizePx);
            }
        }
    }

    /**
     * Records the ids of the album shown before the reload, then takes one of two paths. A
     * non-main album reloads only that album. A null or main album reloads the whole profile,
     * whose main album is then shown. Both paths rebuild the pager only when checkAlbumEquality
     * finds the ids changed.
     */
    private void loadUserPhotos(final Album album) {
		if (user == null) {
			Log.e(TAG, "loadUserPhotos: user is null");
			return;
		}

        currentPhotoIDs.clear();
        if (album != null) {
            for (Photo photo : album.photos) {
                currentPhotoIDs.add(photo.id);
            }
        }

        if (album != null && !album.isMain) {
            // пользователь хочет посмотреть какой-то альбом
            this.userAlbum = album;
            new LPAsyncTask<Void, Void, LPResponse>(null) {
                @Override
                protected LPResponse doInBackground(Void... params) {
                    LPResponse response = LPApplication.getInstance().getAccountService().loadCurrentAlbum(user, album, null);
                    if (response.ok) {
                        Log.v("TEST", "album.size:" + album.photos.size());
                        // The album is linked to this user before it is saved, so the stored row
                        // points back to its owner.
                        album.otherUser = user;
                        album.saveAlbum();
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(LPResponse response) {
                    super.onPostExecute(response);
                    if (response.ok) {
                        userAlbum = album;
                        if (!checkAlbumEquality(userAlbum)) {
                            updateUi();
                        }
                    }
                }

            }.executeInThreadPool();
            return;
        } else {
            new LPAsyncTask<Void, Void, LPResponse>(null) {
                @Override
                protected LPResponse doInBackground(Void... params) {
                    LPResponse response = LPApplication.getInstance().getAccountService().loadOtherUserProfile(user);
                    if (response.ok) {
                        user.saveUser();
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(LPResponse response) {
                    super.onPostExecute(response);
                    if (response.ok) {
                        // After a profile load, the main album replaces whatever was shown. An
                        // empty album hides the loading stub at once, because updateUi may not
                        // run.
                        userAlbum = user.mainAlbum;

                        if (userAlbum.photos.size() == 0) {
                            root.findViewById(R.id.image_loader_progress_stub).setVisibility(View.INVISIBLE);
                        }


                        // Only a LIKE_YES answer needs a refresh here; otherwise the button keeps
                        // the look set in initButtons.
                        if (user.ownLike == OtherUser.LIKE_YES) {
                            setLike();
                        }

                        setUserData();

                        // Setting the flag and then invalidating the menu makes
                        // onCreateOptionsMenu enable the profile item and draw its icon at full
                        // alpha.
                        profileIsReady = true;
                        if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();

                        if (!checkAlbumEquality(userAlbum)) {
                            updateUi();
                        }
                    }
                }

            }.executeInThreadPool();
        }
    }

    /**
     * Returns true only when both lists have the same length and the same ids in the same order.
     * For example, a snapshot of [5, 7] against album ids [7, 5] returns false, which triggers
     * updateUi.
     */
    private boolean checkAlbumEquality(Album album) {
        if (currentPhotoIDs.size() != album.photos.size()) {
            return false;
        }
        for (int i = 0; i < currentPhotoIDs.size(); i++) {
            if (currentPhotoIDs.get(i) != album.photos.get(i).id) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the contact record without a dialog. The fid of the first "user" entry sets the
     * favourite, blocked and deleted flags, with at most one of them true. The favourite button is
     * refreshed on the UI thread through stateHandler. contactDataIsReady turns true only when
     * that array has an entry. Any exception is logged and replaced by an empty LPResponse, and
     * the menu is invalidated in every case.
     */
    private void loadUserContactData(final String userLogin) {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... params) {
				try {
					LPResponse response = LPApplication.getInstance().getAccountService().loadContacts(userLogin);
					if (!response.ok) {
						Log.e(TAG, "can not load contact, " + response.strErr);
					} else {
                        JSONObject json = new JSONObject(response.strServerResponse);
						if (json.has("user")){
                            JSONArray userArray  = json.optJSONArray("user");
                            if (userArray.length() > 0) {
                                // A missing fid reads as 0, which leaves all three flags false.
                                int fid = userArray.getJSONObject(0).optInt("fid", 0);
                                user.isFavourite = fid == 2;
                                user.isBlocked = fid == 3;
                                user.isDeleted = fid == 4;
                                if (UserHomeActivity.getInstance() != null) {
                                    UserHomeActivity.getInstance().stateHandler.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setFav();
                                        }
                                    });
                                }

                                contactDataIsReady = true;
                            }
                        }
					}
					return response;
				} catch (Exception e) {
					Log.e(TAG, "", e);
					return new LPResponse();
				}
			}

			@Override
			protected void onPostExecute(LPResponse response) {
				super.onPostExecute(response);
                if (ViewUserFragment.this.getActivity() != null)
                    ViewUserFragment.this.getActivity().supportInvalidateOptionsMenu();
			}

        }.executeInThreadPool();
	}

	/**
	 * The position is 1-based: the current item 0 of 3 photos gives "1/3". In MODE_FROM_OTHER_USER
	 * it gives "1 / 3" in the action bar instead. With no photos, the no-photos string is shown.
	 * The button row and the counter layout are made visible on every call.
	 */
	private void updateNumPhotoText() {
		root.findViewById(R.id.otheruser_photoalbum_buttons).setVisibility(View.VISIBLE);
        int position = photoPager.getCurrentItem() + 1;
        int count = photoAdapter.getCount();
		if (count != 0) {
            if (mode == MODE_FROM_OTHER_USER) {
                photosQty = position + " / " + count;
                if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
            } else {
                tvPosition.setText(position + "/" + count);
            }
        } else {
            tvPosition.setText(R.string.str_cant_photo);
        }
        root.findViewById(R.id.countPhotosLayout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns when the home activity instance is gone. Everything else is wrapped in try/catch, so
	 * a failure while filling the pager is only logged. The adapter gets the album along with the
	 * avatar photo id, and the pager then jumps to currentPosInAlbum.
	 */
	private void updateUi() {
        if (UserHomeActivity.getInstance() == null) return;

		try {
            if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();

			if (userAlbum == null) {
				Log.e(TAG, "updateUi: album is null");
				return;
			}
			Log.e(TAG, "updateUi: userAlbum.photos.size() " + userAlbum.photos.size());
			photoAdapter.setPhotos(userAlbum, user.avatarPhotoId);
			photoAdapter.notifyDataSetChanged();

            photoPager.setCurrentItem(currentPosInAlbum);

            updateNumPhotoText();

			// The big stub is hidden only when there are photos. The progress stub is hidden in
			// both cases.
			if (userAlbum.photos.size() > 0) {
				root.findViewById(R.id.stub).setVisibility(View.GONE);
				root.findViewById(R.id.image_loader_progress_stub).setVisibility(View.GONE);
	        }
					
			root.findViewById(R.id.image_loader_progress_stub).setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}
	
	/**
	 * A null name gives a fixed fallback text; otherwise the text is the trimmed name, a comma and
	 * the age. The online icon is set only when the signed-in account is a star. The distance is
	 * shown only when its text is non-blank, and INVISIBLE keeps its space.
	 */
	private void setUserData() {
        String statusRowText =  user.name == null ? "имя неизвестно" :
                user.name.trim() + ", " + user.age;
		TextView tvUserStatusRow = (TextView) root.findViewById(R.id.action_bar_user_name_status_row);
        tvUserStatusRow.setText(statusRowText);

        if (LPApplication.getInstance().getAccountService().getUser().isStar) {
            ImageView ivOnline = (ImageView)root.findViewById(R.id.search_online);
            ivOnline.setImageResource(user.getUserOnlineStatusResId(false));
        }

        TextView tvDistance = (TextView) root.findViewById(R.id.otheuser_photoalbum_fullscreen_tv_distance);
        String distance = LPApplication.getInstance().getDistanceText(user.distance);
        if (distance != null && distance.trim().length() > 0) {
            tvDistance.setText(distance);
            tvDistance.setVisibility(View.VISIBLE);
        } else {
            tvDistance.setVisibility(View.INVISIBLE);
        }

		TextView tvStatus = (TextView) root.findViewById(R.id.otheuser_photoalbum_fullscreen_tv_status);
		tvStatus.setText(user.getStatus());

        if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COMPLAINS_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "complain send");
        }
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}

    /**
     * When navigation comes back to this fragment, the orientation layout is re-applied 150 ms
     * later with the stored configuration.
     */
    @Override
    public void onBackEvent() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onConfigurationChanged(LPApplication.getInstance().currentConfig);
            }
        }, 150);
    }

    /**
     * This runs again on every supportInvalidateOptionsMenu. It adds nothing when the fragment is
     * detached or has no user. Outside the other-user and datings modes, two icon items are added,
     * each enabled and drawn at alpha 255 or 100 according to its readiness flag. In
     * MODE_FROM_OTHER_USER a single item holds a custom view with the photosQty text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        if (activity == null || user == null) return true;

		if (this.mode != MODE_FROM_OTHER_USER) {
            if (mode != MODE_FROM_DATINGS) {
                menu.add(0, MENU_ID_VIEW_USER_HEADER, 0, LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile))
                        .setIcon(R.drawable.img_profile_tab_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(MENU_ID_VIEW_USER_HEADER).setEnabled(profileIsReady);
                menu.findItem(MENU_ID_VIEW_USER_HEADER).getIcon().setAlpha(profileIsReady ? 255 : 100);

                menu.add(0, MENU_ID_POPUP_MENU, 0, LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile))
                        .setIcon(R.drawable.profile_popup_menu_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(MENU_ID_POPUP_MENU).setEnabled(contactDataIsReady);
                menu.findItem(MENU_ID_POPUP_MENU).getIcon().setAlpha(contactDataIsReady ? 255 : 100);
            }
		} else {
			MenuItem item = menu.add(0, MENU_ID_VIEW_USER_HEADER, 0, getString(R.string.str_action_bar_menu_user_profile));
            View view = activity.getLayoutInflater().inflate(
                    R.layout.action_bar_view_user, null);
			item.setActionView(view);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            TextView tvAlbumCount = (TextView) view.findViewById(R.id.album_count);
            tvAlbumCount.setText(photosQty);
            tvAlbumCount.setVisibility(View.VISIBLE);
		}
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the full profile with the same mode. In gallery mode it is flagged as the root
        // fragment, and unlike the other screens opened here it is added with the third argument
        // true.
        if (item.getItemId() == MENU_ID_VIEW_USER_HEADER) {
            if (!profileIsReady || user == null) return true;
            if (isAllowItemClick()) {
                OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                fragment.setUser(user);
                fragment.setMode(mode);
                if (mode == MODE_FROM_MENU_GALLERY) {
                    fragment.isRootFragment = true;
                }
                UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", true);
                setAllowItemClick(false);
            }
            return true;
        } else if (item.getItemId() == MENU_ID_POPUP_MENU) {
            // Returns false, without showing the popup, while a request is busy, before contact
            // data is ready, or while taps are throttled.
            if (busyNow || !contactDataIsReady || user == null) return false;
            if (!isAllowItemClick()) return false;

            // The popup is anchored to the action-bar view found by the menu item's id in the
            // activity.
            PopupMenu popupMenu = new PopupMenu(context, getActivity().findViewById(item.getItemId()));
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.manage_user_menu, popupMenu.getMenu());
            // Each pair has one entry removed, so the popup shows exactly one favourite action and
            // one block action, matching the current state.
            if (user.isFav()) {
                popupMenu.getMenu().removeItem(R.id.user_to_favorite);
            } else {
                popupMenu.getMenu().removeItem(R.id.user_from_favorite);
            }
            if (user.isBlocked()) {
                popupMenu.getMenu().removeItem(R.id.user_block);
            } else {
                popupMenu.getMenu().removeItem(R.id.user_unblock);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.user_show_complain: {
                            ComplainsFragment fragment = new ComplainsFragment();
                            fragment.setLogin(user.login);
                            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.ComplainsFragment", false);
                            LPApplication.sendFireBaseEvent("messenger_complain", null);
                            break;
                        }
                        // Both favourite entries flip isFavourite on success and clear the blocked
                        // and deleted flags, mirroring the single-folder rule of the contact data.
                        // busyNow is set only after super.onPreExecute.
                        case R.id.user_from_favorite:
                        case R.id.user_to_favorite: {
                            new LPAsyncTask<String, Void, String>(null) {
                                private LPResponse response = null;

                                @Override
                                protected void onPreExecute() {
                                    showDialog = false;
                                    setCancelable(false);
                                    super.onPreExecute();
                                    busyNow = true;
                                }

                                @Override
                                protected String doInBackground(String... params) {
                                    response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                                    if (!response.ok) {
                                        Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                                    } else {
                                        user.isFavourite = !user.isFavourite;
                                        user.isBlocked = false;
                                        user.isDeleted = false;
                                        LPApplication.sendFireBaseEvent("messenger_fav", null);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String string) {
                                    super.onPostExecute(string);
                                    setFav();
                                    busyNow = false;
                                }

                            }.execute(user.login, item.getItemId() == R.id.user_to_favorite ? "fav" : "res");
                            break;
                        }
                        // Both block entries flip isBlocked on success and clear the favourite and
                        // deleted flags. "blk" is sent to block and "res" to unblock.
                        case R.id.user_unblock:
                        case R.id.user_block: {
                            new LPAsyncTask<String, Void, String>(null) {
                                private LPResponse response = null;

                                @Override
                                protected void onPreExecute() {
                                    showDialog = false;
                                    setCancelable(false);
                                    super.onPreExecute();
                                    busyNow = true;
                                }

                                @Override
                                protected String doInBackground(String... params) {
                                    response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
                                    if (!response.ok) {
                                        Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                                    } else {
                                        user.isBlocked = !user.isBlocked;
                                        user.isFavourite = false;
                                        user.isDeleted = false;

                                        LPApplication.sendFireBaseEvent("messenger_ban", null);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String string) {
                                    super.onPostExecute(string);
                                    setFav();
                                    busyNow = false;
                                }

                            }.execute(user.login, item.getItemId() == R.id.user_block ? "blk" : "res");
                            break;

                        }
                    }
                    return true;
                }
            });
            popupMenu.show();
            return false;
        } else {
            return false;
        }
    }
	
	/**
	 * The age is appended only when it is 18 or more: a user aged 17 shows just the name, while
	 * one aged 25 shows the name followed by ", 25". Without an activity or a name the result is
	 * null.
	 */
	@Override
	public String getActionBarTitle() {
        Activity activity = getActivity();
        if (activity != null && user != null && user.name != null) {
            return user.name + ((user.age >= 18) ? ", " + user.age : "");
        }
        return null;
	}
	
	public OtherUser getOtherUser() {
		return user;
	}

    /**
     * Looks up the cached row by uid. If found, it is used with its main album and both readiness
     * flags start true. Otherwise the given object is kept, both flags start false, and it is
     * saved, so onSaveInstanceState can later store its row id.
     */
    public void setUser(OtherUser mainUser) {
        OtherUser currentUser = new Select()
                .from(OtherUser.class)
                .where("uid = ?", mainUser.uid)
                .executeSingle();
        if (currentUser != null) {
            currentUser.initORMData();
            user = currentUser;
            profileIsReady = true;
            contactDataIsReady = true;
            if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
            userAlbum = user.mainAlbum;
        } else {
            user = mainUser;
            profileIsReady = false;
            contactDataIsReady = false;
            user.saveUser();
        }
    }

	/**
	 * Ids are written only for rows that have been saved, because getId is null before that. The
	 * mode is always written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (user != null && user.getId() != null)
            outState.putLong("other_user_id", user.getId());
        if (userAlbum != null && userAlbum.getId() != null)
            outState.putLong("other_user_album_id", userAlbum.getId());
        outState.putInt("mode", this.mode);
	}

    public void setPasswords(Map<Integer, String> id2password) {
    }

    public void setUserAlbum(Album userAlbum) {
        this.userAlbum = userAlbum;
    }

    /**
     * Read only by updateUi, which jumps the pager to this page each time it refreshes.
     */
    public void setCurrentPosInAlbum(int currentPosInAlbum) {
        this.currentPosInAlbum = currentPosInAlbum;
    }

    @Override
    public void cleanUp() {    }
}
