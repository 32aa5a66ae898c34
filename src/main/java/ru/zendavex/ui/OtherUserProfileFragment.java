/*
 * Shows another user's profile: a header with name, zodiac, presence, status, location and avatar,
 * a horizontal strip of album photos, a paged horizontal gift list, and a list of profile
 * attribute rows. onCreateView restores the user from saved state if needed, starts a background
 * album reload, inflates the views, wires the gift adapter, then calls updateUI and updatePhotoUI.
 * updateUI builds the attribute rows on a worker thread and inflates them into a LinearLayout
 * below the header. The user must be set through setUser, or restored from saved state, before the
 * view is created, because onCreateView reads otherUser.login with no null check. The busyNow flag
 * is shared by the like button and the popup menu actions so that a new request cannot start while
 * one is running.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dom2.app.R;
import ru.zendavex.adapter.BlocksAdapter;
import ru.zendavex.adapter.IAddData;
import ru.zendavex.adapter.PhotosListHorizontalAdapter;
import ru.zendavex.adapter.UserGiftHorizontalAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.gift.UserGift;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.GiftManager;
import ru.zendavex.manager.sympathy.IManagerSympathyCallback;
import ru.zendavex.manager.sympathy.SympathyManager;
import ru.zendavex.utill.LPAsyncTask;

public class OtherUserProfileFragment extends BaseFragment {
    public final static int MENU_ID_VIEW_USER_ALBUM = 1;
    /**
     * Ids for the two action bar items added in onCreateOptionsMenu; MENU_ID_POPUP_MENU is also
     * passed to findViewById to find the anchor view for the popup.
     */
    public final static int MENU_ID_VIEW_USER_HEADER = 2;
    public final static int MENU_ID_POPUP_MENU = 3;
    public final static String TAG = OtherUserProfileFragment.class.getSimpleName();
    private BlocksAdapter mInfoAdapter;

    public HListView photoListView;
    public PhotosListHorizontalAdapter photosListAdapter;
    private Activity mContext;

    private View header;

    /**
     * Screen variant, saved and restored with instance state: 1 hides the chat button, 3 hides the
     * action bar items and picks the game event name, and 5 makes the opened ViewUserFragment a
     * root fragment.
     */
    private int mode = 2;

    private OtherUser otherUser;
    private ImageButton btnLike;
    private ImageButton btnChat;
    private ImageButton btnFav;
    /**
     * True while a like vote or a favourite/block request is running; the like click, the like
     * touch dimming and the popup menu check it and do nothing while it is set.
     */
    private boolean busyNow;
    /**
     * Endless wrapper around the gift strip; updateUI resets its manager offset and restarts
     * loading each time it runs.
     */
    private UserGiftListAdapter giftListEndlessAdapter;

    @Override
    public void cleanUp() {
    }

    @Override
    public void onBackEvent() {
        // при возврате обновляемся
        if (otherUser != null)
            loadUserAlbums();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.e(TAG, "onCreateView");

        // Restores only when no user was set on this instance, as happens when the fragment is
        // recreated; the id and mode are always stored together by onSaveInstanceState, so the
        // mode key is present whenever the id key is.
        if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && otherUser == null) {
            OtherUser user = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (user != null) {
                // initORMData runs on the loaded record before it is used, the same step setUser
                // performs for a record found by uid.
                user.initORMData();
                otherUser = user;
            }
            mode = savedInstanceState.getInt("mode");
        }
        // The album reload starts before root is inflated; the only code in it that touches views
        // is updatePhotoUI, which runs from onPostExecute and only on success.
        loadUserAlbums();

        root = inflater.inflate(R.layout.fragment_other_user_profile, null);
        mContext = getActivity();
        // Publishes this fragment's root through a static field on the activity.
        UserHomeActivity.currentInflatedRoot = root;

        // заново рисуем индикаторы в bottom_nav на смене экрана
        UserHomeActivity.getInstance().recreateMenuIndicator();

        // The header is inflated on its own and becomes child 0 of user_profile_list; updateUI's
        // onPostExecute removes every child after index 0, so the header survives each rebuild of
        // the attribute rows.
        header = inflater.inflate(R.layout.include_profile_header, null);
        header.findViewById(R.id.profile_header_location).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isAllowItemClick()) {

                    String distanceText = LPApplication.getInstance().getDistanceText(otherUser.distance);
                    // The map opens only when a distance text can be built for the user; a null
                    // text means the click does nothing and leaves clicks allowed.
                    if (distanceText == null) return;

                    MapViewFragment mapViewFragment = new MapViewFragment();
                    mapViewFragment.setUser(otherUser);

                    UserHomeActivity.addFragment(mapViewFragment, "ru.zendavex.ui.MapViewFragment", false);
                    // Clearing the flag makes isAllowItemClick return false, so a second tap
                    // cannot push the map fragment twice.
                    setAllowItemClick(false);
                }
            }
        });

        LinearLayout profileLayout = (LinearLayout) root.findViewById(R.id.user_profile_list);
        mInfoAdapter = new BlocksAdapter(mContext, R.layout.view_otheruser_profile_chapter_header, R.layout.view_otheruser_profile_block_attribut);

        profileLayout.addView(header);

        // Gifts are paged by the other user's login; the wrapped adapter starts empty and is
        // filled by UserGiftListAdapter.appendCachedData.
        GiftManager giftManager = new GiftManager(otherUser.login);
        HListView listView = (HListView) root.findViewById(R.id.gifts);
        UserGiftHorizontalAdapter adapter = new UserGiftHorizontalAdapter(getActivity(), new ArrayList<UserGift>(), this, listView);
        giftListEndlessAdapter = new UserGiftListAdapter(getActivity(), adapter, giftManager, listView);
        listView.setAdapter(giftListEndlessAdapter);

        View sendGift = root.findViewById(R.id.button_send_gift);
        sendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is shown for the profile's user, and the account service also sends a
                // server notify with fixed key and value.
                UserHomeActivity.getInstance().showSendGiftPopup(otherUser);
                LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "1");
            }
        });

        View allGiftsContainer = root.findViewById(R.id.all_gifts_container);
        allGiftsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllowItemClick()) {
                    MyGiftsFragment myGiftsFragment = new MyGiftsFragment();
                    myGiftsFragment.setMode(0);
                    // The gifts screen is opened for this profile's login rather than the
                    // signed-in user's.
                    myGiftsFragment.setUserLogin(otherUser.login);
                    UserHomeActivity.addFragment(myGiftsFragment, "ru.zendavex.ui.MyGiftsFragment", false);
                    setAllowItemClick(false);
                }
            }
        });

        // updateUI fills the header and buttons and starts the gift and attribute loads;
        // updatePhotoUI then builds the photo strip from whatever albums the stored user already
        // has, before the background reload finishes.
        updateUI();

        updatePhotoUI();

        // The analytics event name depends only on mode: 3 sends game_show_extend_profile, any
        // other value sends profile_show_main.
        LPApplication.sendFireBaseEvent(mode == 3 ? "game_show_extend_profile" : "profile_show_main", null);
        return root;
    }

    /**
     * Reloads every album of the user on a worker thread, re-opens each locked album with its
     * stored password checksum, saves the results and then rebuilds the photo strip.
     */
    public void loadUserAlbums() {

        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected void onPreExecute() {
                // showDialog is cleared before super.onPreExecute so the task runs without a
                // progress dialog.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                LPResponse response = LPApplication.getInstance().getAccountService().loadAllAlbum(otherUser);

                // Locked albums are refreshed only when the album list itself loaded; otherwise
                // the response is returned unchanged and the photo strip is left as it was.
                if (response.ok) {
                    for (Album album : otherUser.albums) {
                        // Unlocked albums already came back with their photos from loadAllAlbum,
                        // so only locked ones with a saved checksum are fetched again.
                        if (!album.isLocked()) {
                            continue;
                        }
                        String passCRC = album.passCRC;
                        if (passCRC == null || passCRC.length() <= 0) {
                            continue;
                        }
                        if (album.passCRC == null || album.passCRC.length() <= 0) {
                            continue;
                        }

                        LPResponse albumResponse = LPApplication.getInstance().getAccountService().loadCurrentAlbum(otherUser, album, passCRC);
                        // Any other error leaves the album as it is and unsaved; on success the
                        // checksum is kept, while an album-locked error clears it, so the next
                        // reload skips that album at the checksum check.
                        if (albumResponse.ok || albumResponse.errno == LPResponse.CUSTOM_ERR_ALBUM_IS_LOCKED) {
                            album.otherUser = otherUser;
                            //если в процессе обновления пароль перестал подходить - обнуляем его
                            album.passCRC = albumResponse.errno == LPResponse.CUSTOM_ERR_ALBUM_IS_LOCKED ? null : passCRC;
                            album.saveAlbum();
                        }
                    }

                    // The user is saved once after the loop, only when the album list call
                    // succeeded.
                    otherUser.saveUser();
                }

                return response;
            }

            @Override
            protected void onPostExecute(LPResponse response) {

                super.onPostExecute(response);

                // The photo strip is rebuilt only when the load succeeded and a user is still
                // held.
                if (response.ok && otherUser != null) {
                    updatePhotoUI();
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Fills the header views from otherUser and sizes the round avatar; returns at once when no
     * user is set.
     */
    private void setUserInfo(View root) {
        if (otherUser == null) return;

        TextView usernameView = (TextView) root.findViewById(R.id.profile_header_name);
        // A null name shows a fixed placeholder with no age; otherwise the name is trimmed and the
        // age is appended, e.g. " Anna " and 25 give "Anna, 25".
        String profileName = (otherUser.name == null ? "имя неизвестно" : otherUser.name.trim() + ", " + otherUser.age);
        usernameView.setText(profileName);

        ImageView zodiacView = (ImageView) root.findViewById(R.id.profile_header_zodiac);
        TextView zodiacTextView = (TextView) root.findViewById(R.id.profile_header_zodiac_text);
        // A zodiac value of 0 or less hides the sign and its text with INVISIBLE, which keeps
        // their space in the layout.
        if (otherUser.zodiac > 0) {
            zodiacTextView.setText(otherUser.getZodiacName());
            zodiacView.setImageResource(otherUser.getZodiacResId());
            zodiacTextView.setVisibility(View.VISIBLE);
            zodiacView.setVisibility(View.VISIBLE);
        } else {
            zodiacTextView.setVisibility(View.INVISIBLE);
            zodiacView.setVisibility(View.INVISIBLE);
        }

        TextView onlineView = (TextView) root.findViewById(R.id.profile_header_online);
        Spanned presenceText = OtherUser.getPresenceText(otherUser);
        User curUser = LPApplication.getInstance().getAccountService().getUser();
        // Presence text is set for star viewers or deleted profiles, green when the user is online
        // and black otherwise.
        if (curUser.isStar || otherUser.isDeleted) {
            onlineView.setText(presenceText);
            onlineView.setTextColor(otherUser.online ? 0xFF39D653 : Color.BLACK);
        }
        // Star viewers also get a device/status icon; for everyone else the whole row holding the
        // presence text is removed with GONE.
        if (curUser.isStar) {
            ImageView deviceView = (ImageView) root.findViewById(R.id.profile_header_device);
            int resId = otherUser.getUserOnlineStatusResId(false);
            BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), resId);
            deviceView.setImageResource(resId);
        } else {
            ((View) onlineView.getParent()).setVisibility(View.GONE);
        }

        View statusEntry = root.findViewById(R.id.profile_header_status);
        TextView statusView = (TextView) root.findViewById(R.id.profile_header_status_text);
        String statusBlockText = otherUser.getStatus().toString();
        // An empty status hides both the status entry and the divider above the location line.
        if (statusBlockText.length() > 0) {
            statusView.setText(statusBlockText);
            statusEntry.setVisibility(View.VISIBLE);
        } else {
            statusEntry.setVisibility(View.GONE);
            root.findViewById(R.id.profile_location_divider).setVisibility(View.GONE);
        }

        TextView locationView = (TextView) root.findViewById(R.id.profile_header_city);
        locationView.setText(otherUser.getLocationName(mContext));

        String distanceText = LPApplication.getInstance().getDistanceText(otherUser.distance);

        // A null distance text hides both distance views; the gifts divider below is hidden only
        // when the distance and the status are both missing.
        if (distanceText == null) {
            root.findViewById(R.id.profile_header_distance_1).setVisibility(View.GONE);
            root.findViewById(R.id.profile_header_distance_2).setVisibility(View.GONE);
        }

        if (distanceText == null && statusBlockText.length() == 0) {
            root.findViewById(R.id.profile_gifts_divider).setVisibility(View.GONE);
        }

        ImageView avatarView = (ImageView) root.findViewById(R.id.profile_header_photo);
        // The avatar uses the same width as a search grid cell: the column count is
        // SEARCH_COLUMNS_COUNT, plus 2 in landscape, so a count of 3 becomes 5 columns there;
        // width and height are both set to that width to keep the image square.
        int numColumns = LPApplication.SEARCH_COLUMNS_COUNT + (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 0);
        int photoWidth = LPApplication.getInstance().getSearchPhotoWidth(0, 0, numColumns);
        ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
        layoutParams.width = photoWidth;
        layoutParams.height = photoWidth;
        ImageLoaderHelper.getInstance().setCircleAvatar(otherUser, avatarView, true, photoWidth, photoWidth, null, true, 300, null, null);
    }

    /**
     * Rebuilds the photo strip with a new adapter on every call; it is synchronized like updateUI
     * and needs root inflated and otherUser with a non-null mainAlbum.
     */
    public synchronized void updatePhotoUI() {

        ArrayList<Photo> photos = new ArrayList<Photo>();
        // Main-album photos come first, followed by each other album's photos in list order;
        // locked albums contribute whatever photos they currently hold.
        photos.addAll(otherUser.mainAlbum.photos);
        for (Album album : otherUser.albums) {
            photos.addAll(album.photos);
        }
        photoListView = (HListView) root.findViewById(R.id.photoHorizontalList);
        photoListView.setAnimationCacheEnabled(false);
        photoListView.setScrollingCacheEnabled(false);
        photosListAdapter = new PhotosListHorizontalAdapter(mContext, photos, otherUser, photoListView);

        View photosContainer = root.findViewById(R.id.photos_container);
        // With no photos the whole container is hidden and no click listener is attached;
        // otherwise a tap opens the albums screen for this user.
        if (photos.size() == 0) {
            photosContainer.setVisibility(View.GONE);
        } else {
            photosContainer.setVisibility(View.VISIBLE);
            photosContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAllowItemClick()) {
                        OtherUserAlbumsFragment otherUserAlbumsFragment = new OtherUserAlbumsFragment();
                        otherUserAlbumsFragment.setUser(otherUser);
                        UserHomeActivity.addFragment(otherUserAlbumsFragment,
                                "ru.zendavex.ui.OtherUserProfileFragment", false);
                        setAllowItemClick(false);
                    }
                }
            });
        }

        photoListView.setAdapter(photosListAdapter);

        TextView countView = ((TextView) root.findViewById(R.id.profile_header_photos_count));
        // The count comes from the adapter rather than the local list, e.g. 4 photos show "4 "
        // followed by the string resource.
        String countViewText = String.valueOf(photosListAdapter.getCount()) + " " + LPApplication.getInstance().getString(R.string.str_other_user_profile_photo_count);
        countView.setText(countViewText);
    }

    @Override
    public synchronized void updateUI() {

        if (otherUser == null) return;

        initButtons();

        setUserInfo(header);

        // Offset 0 makes the next cacheInBackground treat its load as the first page, so
        // appendCachedData clears the old gifts before adding the new ones.
        giftListEndlessAdapter.getManager().offset = 0;
        giftListEndlessAdapter.prepareAppendTask();
        giftListEndlessAdapter.restartAppending();

        new LPAsyncTask<OtherUser, String, List<BlocksAdapter.BlockElement>>(null) {
            @Override
            protected void onPreExecute() {
                // здесь диалог не нужен
                showDialog = false;

                super.onPreExecute();
            }

            @Override
            protected List<BlocksAdapter.BlockElement> doInBackground(OtherUser... params) {

                // The result starts with the "meet" chapter title, then for each shown block an
                // optional chapter title and its non-empty rows; the search summary, partner type,
                // about and merged type rows are inserted at fixed positions afterwards.
                List<BlocksAdapter.BlockElement> listBlockAttr = new ArrayList<BlocksAdapter.BlockElement>();
                try {
                    OtherUser currentUser = params[0];
                    List<UserBlock> listBlock = currentUser.getBlocks();

                    // Values of the "meet" attributes are collected here instead of being added as
                    // rows, and are later merged into one "looking for" row.
                    String lookForSex = "";
                    String lookForFrom = "";
                    String lookForTo = "";
                    String lookForMainGoal = "";
                    String lookForWho = "";
                    String lookForAbout = "";
                    StringBuilder sbLookForType = new StringBuilder();

                    // в Я ищу всегда первый
                    UserBlock block_meets = (UserBlock) currentUser.getBlocksMap().get("meet");
                    // The title is taken from the ProfileManager definition of "meet"; if that
                    // entry or the user's block is missing, the exception is caught below and an
                    // empty list is returned.
                    String titleChapter = ((ProfileBlock) ProfileManager.getBlocks().get("meet")).getChapterHeader();
                    BlocksAdapter.BlockTitle blockTitle = new BlocksAdapter.BlockTitle(block_meets, titleChapter, null);
                    listBlockAttr.add(blockTitle);

                    // Index in the result where the first "me" attribute was placed; the merged
                    // type row is inserted there, or at 1 when it stays -1.
                    int contactsIndex = -1;

                    for (UserBlock block : listBlock) {

                        // Balance and photo blocks and disabled blocks produce no rows and no
                        // chapter title.
                        if (block.name.equals("balance") ||
                                block.name.equals("photo") ||
                                !block.isEnable()) {

                            continue;
                        }

                        // A chapter title is added only for blocks other than "meet" whose
                        // definition has a header, and only when at least one attribute value is
                        // non-empty, so an empty block leaves no orphan title.
                        if (!"meet".equals(block.name)
                                && ((ProfileBlock) ProfileManager.getBlocks().get(block.name)).hasChapterHeader()) {

                            // признак что заголовок блока не нужно показывать
                            boolean isNoShow = true;
                            for (UserBlockAttr blockAttr : block.getListAttr()) {
                                if (blockAttr.getValue().length() != 0) {
                                    isNoShow = false;
                                    break;
                                }
                            }

                            if (!isNoShow) {
                                UserBlock titleBlock = (UserBlock) currentUser.getBlocksMap().get(block.name);
                                String title = ((ProfileBlock) ProfileManager.getBlocks().get(block.name)).getChapterHeader();
                                blockTitle = new BlocksAdapter.BlockTitle(titleBlock, title, null);
                                listBlockAttr.add(blockTitle);
                            }
                        }

                        ProfileBlock profileBlock = (ProfileBlock) ProfileManager.getBlocks().get(block.name);
                        for (UserBlockAttr blockAttr : block.getListAttr()) {

                            // Empty values never become rows, and they are also never captured
                            // into the lookFor strings.
                            if (blockAttr.getValue().length() == 0) {

                                continue;
                            }
                            // The attribute definition is looked up by block name and attribute
                            // name; the same lookup is repeated to read its description, which
                            // becomes the row title.
                            ProfileAttrAbstract profileAttrAbstract = (ProfileAttrAbstract) profileBlock.getElements().get(blockAttr.name);
                            String title = ((ProfileAttrAbstract) ((ProfileBlock) ProfileManager.getBlocks().get(block.name))
                                    .getElements().get(blockAttr.name)).description;
                            String value;
                            // When the definition has a format string, the converted value is
                            // passed through String.format, e.g. a format "%s cm" with value "180"
                            // gives "180 cm"; otherwise the converted value is used as is.
                            if (profileAttrAbstract.format != null && profileAttrAbstract.format.length() > 0) {
                                value = String.format(profileAttrAbstract.format, profileAttrAbstract.convertValueToString(currentUser, blockAttr));
                            } else {
                                value = profileAttrAbstract.convertValueToString(currentUser, blockAttr);
                            }

                            BlocksAdapter.BlockAttribut blockAttribut = new BlocksAdapter.BlockAttribut(block, blockAttr, title, value, null);

                            // Routing by attribute name: m_pol, m_bage, m_tage, m_purp, m_who and
                            // selfwr are only captured, m_purp_new is dropped, attributes of the
                            // "type" block are joined into one string, and every other attribute
                            // becomes a row.
                            if (blockAttr.name.equals("m_pol")) {
                                // Two resource strings inside the sex value are swapped for their
                                // replacement strings before it is put into the summary template.
                                lookForSex = blockAttribut.value
                                    .replace(getString(R.string.str_man_for_replace), getString(R.string.str_man_replacement))
                                    .replace(getString(R.string.str_women_for_replace), getString(R.string.str_women_replacement));
                            } else if (blockAttr.name.equals("m_bage")) {
                                lookForFrom = blockAttribut.value;
                            } else if (blockAttr.name.equals("m_tage")) {
                                lookForTo = blockAttribut.value;
                            } else if (blockAttr.name.equals("m_purp")) {
                                // Semicolons in the main-goal list become commas for display.
                                lookForMainGoal = blockAttribut.value.replace(";", ",");
                            } else if (!blockAttr.name.equals("m_purp_new")) {
                                if (blockAttr.name.equals("m_who"))
                                    lookForWho = blockAttribut.value;
                                else if (blockAttr.name.equals("selfwr")) {
                                    lookForAbout = blockAttribut.value;
                                } else {
                                    if ("type".equals(block.name)) {
                                        if (blockAttribut.value.length() > 0) {
                                            sbLookForType.append(blockAttribut.value);
                                            sbLookForType.append(", ");
                                        }
                                        // Type attributes never become rows of their own; they are
                                        // gathered in sbLookForType and added as one row after the
                                        // loop.
                                        continue;
                                    } else {
                                        // атрибуты блока "me" показываем в блоке "personal"
                                        if ("me".equals(block.name)) {
                                            UserBlock block_cont = (UserBlock) currentUser.getBlocksMap().get("personal");

                                            // A "me" attribute is shown as a row of the "personal"
                                            // block: the row keeps its title and value but carries
                                            // an empty-valued copy of the attribute under the
                                            // personal block.
                                            blockAttr = new UserBlockAttr(blockAttr.name, "");
                                            blockAttribut = new BlocksAdapter.BlockAttribut(block_cont, blockAttr, blockAttribut.title, blockAttribut.value, null);

                                            if (contactsIndex < 0) {
                                                contactsIndex = listBlockAttr.size();
                                            }
                                        }
                                    }
                                    // Values that are null or only whitespace are dropped here,
                                    // even after formatting.
                                    if (blockAttribut.value != null && blockAttribut.value.trim().length() > 0) {
                                        listBlockAttr.add(blockAttribut);
                                    }
                                }
                            }
                        }
                    }

                    // типы собираем в одну строку
                    if (sbLookForType.length() > 0) {
                        UserBlock block_cont = (UserBlock) currentUser.getBlocksMap().get("personal");
                        UserBlockAttr blockAttr_cont = new UserBlockAttr("type", "");
                        String description = ((ProfileBlock) ProfileManager.getBlocks().get("type")).getDescription();
                        // The last two characters, the trailing ", ", are cut off, e.g. "A, B, "
                        // becomes "A, B"; the row goes where the first "me" row was placed, or
                        // right after the meet title.
                        BlocksAdapter.BlockAttribut blockAttribut = new BlocksAdapter.BlockAttribut(block_cont, blockAttr_cont, description, sbLookForType.toString().substring(0, sbLookForType.length() - 2), null);
                        listBlockAttr.add((contactsIndex < 0 ? 1 : contactsIndex), blockAttribut);
                    }

                    // формирование блока Я ищу в виде отдельной строки
                    if (lookForSex != null && lookForSex.trim().length() > 0) {

                        String sexString = lookForSex;
                        String ageString;

                        // The template depends on which age bounds exist: both give the full form,
                        // only "from" the from form, only "to" the to form, neither the form
                        // without ages, e.g. from "20" and an empty to select the from template.
                        if ((lookForFrom != null) && (lookForFrom.trim().length() > 0)) {
                            if ((lookForTo != null) && (lookForTo.trim().length() > 0)) {
                                ageString = getString(R.string.str_other_user_profile_look_for_value_full, sexString, lookForFrom.trim(), lookForTo.trim());
                            } else {
                                ageString = getString(R.string.str_other_user_profile_look_for_value_from, sexString, lookForFrom.trim());
                            }
                        } else {
                            if ((lookForTo != null) && (lookForTo.trim().length() > 0)) {
                                ageString = getString(R.string.str_other_user_profile_look_for_value_to, sexString, lookForTo.trim());
                            } else {
                                ageString = getString(R.string.str_other_user_profile_look_for_value_low, sexString);
                            }
                        }
                        // The main goal is appended right after the age text with no separator.
                        String searchParamsValue = ageString + (lookForMainGoal.length() > 0 ? lookForMainGoal : "");

                        SpannableString spannableString = new SpannableString(searchParamsValue);

                        UserBlock block_cont = (UserBlock) currentUser.getBlocksMap().get("meet");
                        UserBlockAttr blockAttr_cont = new UserBlockAttr("m_search_params", "");
                        String searchParamsTitle = getString(R.string.str_other_user_profile_look_for_name);
                        // This row carries a SpannableString and a null plain value, through a
                        // different BlockAttribut constructor than the other rows.
                        BlocksAdapter.BlockAttribut blockAttribut = new BlocksAdapter.BlockAttribut(block_cont, blockAttr_cont, searchParamsTitle, null, spannableString, null);
                        // Index 1 places the summary right after the meet title; any row inserted
                        // there earlier, such as the merged type row, shifts down by one.
                        listBlockAttr.add(1, blockAttribut);

                        if (lookForWho != null && lookForWho.trim().length() > 0) {
                            block_cont = (UserBlock) currentUser.getBlocksMap().get("find");
                            blockAttr_cont = new UserBlockAttr("find", "");
                            blockAttribut = new BlocksAdapter.BlockAttribut(block_cont, blockAttr_cont, "", lookForWho, null);
                            listBlockAttr.add(2, blockAttribut);
                        }

                        if (lookForAbout != null && lookForAbout.trim().length() > 0) {
                            block_cont = (UserBlock) currentUser.getBlocksMap().get("about");
                            blockAttr_cont = new UserBlockAttr("about", "");
                            blockAttribut = new BlocksAdapter.BlockAttribut(block_cont, blockAttr_cont, "", lookForAbout, null);
                            // About goes to index 3 when a who row was added at 2, and to index 2
                            // otherwise, so the order is summary, who, about.
                            listBlockAttr.add(lookForWho != null && lookForWho.trim().length() > 0 ? 3 : 2, blockAttribut);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building is logged, and the rows collected up to that
                    // point are still returned and shown.
                    Log.e(TAG, "", e);
                }
                return listBlockAttr;
            }

            @Override
            protected void onPostExecute(List<BlocksAdapter.BlockElement> result) {
                super.onPostExecute(result);

                // Elements without a block and elements of the "settings" block are filtered out
                // before display.
                mInfoAdapter.clear();
                for (BlocksAdapter.BlockElement element : result) {
                    if (null != element.block) {
                        if (!"settings".equals(element.block.name)) {
                            mInfoAdapter.addElement(element);
                        }
                    }
                }
                mInfoAdapter.notifyDataSetChanged();
                LinearLayout layout = (LinearLayout) root.findViewById(R.id.user_profile_list);
                int count = layout.getChildCount();
                // Removes children from the end down to index 1, keeping the header at index 0,
                // e.g. 5 children leads to removal at indexes 4, 3, 2 and 1.
                for (int i = count; i > 1; i--) {
                    layout.removeViewAt(i - 1);
                }
                for (int i = 0; i < mInfoAdapter.getCount(); i++) {
                    // Each row is inflated once through the adapter with no recycled view and
                    // added directly, so the rows are plain children of the layout rather than a
                    // scrolling list.
                    layout.addView(mInfoAdapter.getView(i, null, layout));
                }
            }
        }.executeInThreadPool(otherUser);
    }

    /**
     * Sets click, touch and initial alpha on the like and chat buttons; it runs on every updateUI,
     * and each call replaces the previous listeners.
     */
    private void initButtons() {

        btnLike = (ImageButton) root.findViewById(R.id.button_like);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a like or menu request is running or when no user is
                // held.
                if (busyNow || otherUser == null) {
                    return;
                }
                if (isAllowItemClick()) {
                    // The vote value sent depends on the current state: "2" when the user is
                    // already liked, "1" otherwise.
                    like(otherUser.isLike() ? "2" : "1");
                    setAllowItemClick(false);
                }
            }
        });
        // The like icon is fully opaque when ownLike equals LIKE_YES and dimmed to alpha 150
        // otherwise.
        initButton(btnLike, otherUser.ownLike == OtherUser.LIKE_YES);
        btnLike.setOnTouchListener(new View.OnTouchListener() {
            // Holds the view alpha seen on press so it can be restored on release; this dims the
            // whole view, unlike setLike, which changes only the drawable.
            float cur_alpha = 1.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // No dimming while busy; returning false in every case lets the click
                        // listener still receive the tap.
                        if (busyNow) return false;
                        cur_alpha = btnLike.getAlpha();
                        btnLike.setAlpha(cur_alpha - 0.4f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        btnLike.setAlpha(cur_alpha);
                }
                return false;
            }
        });

        btnChat = (ImageButton) root.findViewById(R.id.button_chat);

        if (mode == 1) {
            // Only mode 1 changes visibility, making the chat button INVISIBLE; other modes keep
            // whatever visibility the layout sets.
            btnChat.setVisibility(mode == 1 ? View.INVISIBLE : View.VISIBLE);
        }

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {

                    // The checks run in order: first the signed-in user's chatWithoutLiveIsAllow,
                    // then, for non-star users, the other user's chatIsAllow; each failure shows
                    // its own popup and leaves clicks allowed.
                    if (!LPApplication.getInstance().getAccountService().getUser().chatWithoutLiveIsAllow()) {
                        UserHomeActivity.getInstance().showGetLive();
                        return;
                    }

                    if (!LPApplication.getInstance().getAccountService().getUser().isStar
                            && !otherUser.chatIsAllow()) {
                        UserHomeActivity.getInstance().showChatIsBlockedPopup(otherUser);
                        return;
                    }

                    CurrentChatFragment currentChatFragment = new CurrentChatFragment();
                    currentChatFragment.setOtherUser(otherUser);
                    UserHomeActivity.addFragment(currentChatFragment,
                            "ru.zendavex.ui.CurrentChatFragment", false);
                    setAllowItemClick(false);
                    LPApplication.sendFireBaseEvent("profile_message", null);
                }
            }
        });
        // The chat icon always starts at full alpha; onTouchHandler dims its drawable only while
        // it is pressed.
        initButton(btnChat, true);
        btnChat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchHandler(btnChat, event);
            }
        });
    }

    /**
     * Posts the like icon alpha to the UI thread so it can be called from the vote callback; it
     * does nothing once the fragment is detached from its activity.
     */
    private void setLike() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Drawable d = btnLike.getDrawable();
                if (d != null && otherUser != null) {
                    d.setAlpha(otherUser.isLike() ? 255 : 150);
                }
            }
        });
    }

    /**
     * Sends a vote for the user, shows the round spinner and holds busyNow until the callback
     * finishes or fails; a null user, login or vote returns before any state changes.
     */
    private void like(String likeNum) {

        Log.e(TAG, "start like:" + likeNum);

        if (otherUser == null || otherUser.login == null || likeNum == null) {
            return;
        }
        final View roundLike = root.findViewById(R.id.loading_round_like);

        busyNow = true;
        roundLike.setVisibility(View.VISIBLE);
        Log.e(TAG, "start like, likeNum " + likeNum + " user.ownLike:" + otherUser.ownLike);

        // The login, the vote value and a fixed "0" are passed as the last arguments to
        // voteSympathy.
        new SympathyManager().voteSympathy(mContext, new IManagerSympathyCallback() {
            @Override
            public void onFinish(String vote) {

                // The server's vote string is parsed as a decimal number and becomes the new
                // ownLike.
                otherUser.ownLike = Integer.valueOf(vote);
                Log.e(TAG, "end like, user.ownLike " + otherUser.ownLike);
                hideLoadingProgress(roundLike);
                setLike();
                LPApplication.sendFireBaseEvent("profile_like", null);
                // The mutual sympathy popup appears only when both ownLike and usrLike equal
                // LIKE_YES after this vote.
                if (otherUser.ownLike == OtherUser.LIKE_YES && otherUser.usrLike == OtherUser.LIKE_YES) {
                    UserHomeActivity.getInstance().showMutualSympathyPopup(otherUser);
                }
                busyNow = false;
            }

            @Override
            public void onException(LPResponse response) {
                hideLoadingProgress(roundLike);
                // On failure ownLike is left unchanged and the spinner is hidden, but the icon
                // alpha is not reset.
                busyNow = false;
            }
        }, otherUser.login, likeNum, String.valueOf(0));
    }

    /**
     * Hides the spinner 250 ms later on the UI thread; nothing happens if the fragment is already
     * detached.
     */
    private void hideLoadingProgress(final View roundLike) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                roundLike.postDelayed(new Runnable() {
                    public void run() {
                        roundLike.setVisibility(View.INVISIBLE);
                    }
                }, 250);
            }
        });
    }

    /**
     * Dims the button's drawable to alpha 150 while pressed and restores 255 on release or cancel;
     * returning false lets the click handling continue.
     */
    private boolean onTouchHandler(ImageButton btn, MotionEvent event) {
        Drawable d = btn.getDrawable();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (d != null) d.setAlpha(150);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (d != null) d.setAlpha(255);
        }
        return false;
    }

    /**
     * Sets the initial drawable alpha: 255 when modifyState is true and 150 otherwise; a button
     * without a drawable is left unchanged.
     */
    private void initButton(ImageButton view, boolean modifyState) {
        Drawable d = view.getDrawable();
        Log.v("TEST", "view.getDrawable():" + view.getDrawable() + modifyState);
        if (d != null) {
            if (modifyState) {
                d.setAlpha(255);
            } else {
                d.setAlpha(150);
            }
        }
    }

    // /////////////////////////////////// action bar ///////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items are added only when attached, when a user is held and when mode is not 3; both
        // items share the same title text.
        if (getActivity() != null && otherUser != null && mode != 3) {
            menu.add(Menu.NONE, MENU_ID_VIEW_USER_HEADER, Menu.NONE,
                    LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile))
                    .setIcon(R.drawable.img_my_album_tab_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, MENU_ID_POPUP_MENU, Menu.NONE,
                    LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile))
                    .setIcon(R.drawable.profile_popup_menu_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Nothing is handled without a user or while item clicks are blocked, so the menu cannot
        // open two screens at once.
        if (otherUser == null || !isAllowItemClick()) return false;

        if (item.getItemId() == MENU_ID_VIEW_USER_HEADER) {

            ViewUserFragment viewUserFragment = new ViewUserFragment();
            viewUserFragment.setUser(otherUser);
            viewUserFragment.setMode(mode);

            // Only mode 5 marks the opened fragment as a root fragment; the mode itself is always
            // passed on.
            if (mode == 5) {
                viewUserFragment.isRootFragment = true;
            }

            UserHomeActivity.addFragment(viewUserFragment, "ru.zendavex.ui.ViewUserFragment", true);
            setAllowItemClick(false);

            return true;
        }

        if (item.getItemId() == MENU_ID_POPUP_MENU) {

            // The popup is not shown while a like, favourite or block request is still running.
            if (busyNow) {
                return false;
            }

            // The anchor is looked up with the menu item id, MENU_ID_POPUP_MENU.
            PopupMenu popupMenu = new PopupMenu(mContext, getActivity().findViewById(item.getItemId()));
            popupMenu.getMenuInflater().inflate(R.menu.manage_user_menu, popupMenu.getMenu());
            // One item from each pair is removed so that only the action valid for the current
            // favourite and blocked state is shown.
            if (otherUser.isFav()) {
                popupMenu.getMenu().removeItem(R.id.user_to_favorite);
            } else {
                popupMenu.getMenu().removeItem(R.id.user_from_favorite);
            }
            if (otherUser.isBlocked()) {
                popupMenu.getMenu().removeItem(R.id.user_block);
            } else {
                popupMenu.getMenu().removeItem(R.id.user_unblock);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.user_show_complain:
                            ComplainsFragment complainsFragment = new ComplainsFragment();
                            complainsFragment.setLogin(otherUser.login);

                            UserHomeActivity.addFragment(complainsFragment, "ru.zendavex.ui.ComplainsFragment", false);
                            break;
                        case R.id.user_to_favorite:
                        case R.id.user_from_favorite:
                            new LPAsyncTask<String, Void, String>(null) {

                                private LPResponse response = null;

                                @Override
                                protected void onPreExecute() {
                                    showDialog = false;
                                    // Cancel is turned off before super.onPreExecute, and busyNow
                                    // is set only after it.
                                    setCancelable(false);
                                    super.onPreExecute();
                                    busyNow = true;
                                }

                                @Override
                                protected String doInBackground(String... params) {
                                    // moveToDir is called with the login and "fav" or "res"; on
                                    // success the favourite flag is toggled and the blocked and
                                    // deleted flags are cleared on the held object.
                                    response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);

                                    if (!response.ok) {
                                        Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                                    } else {
                                        otherUser.isFavourite = !otherUser.isFavourite;
                                        otherUser.isBlocked = false;
                                        otherUser.isDeleted = false;
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String data) {
                                    super.onPostExecute(data);
                                    if (getActivity() != null) {
                                        //обновление icon опций в appbar
                                        getActivity().invalidateOptionsMenu();
                                    }
                                    // busyNow is cleared whether or not the request succeeded, and
                                    // the options menu is rebuilt only while still attached.
                                    busyNow = false;
                                }

                            }.execute(otherUser.login, menuItem.getItemId() == R.id.user_to_favorite ? "fav" : "res");
                            break;
                        case R.id.user_block:
                        case R.id.user_unblock:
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
                                    // Same flow as the favourite task, with "blk" or "res":
                                    // success toggles the blocked flag and clears the favourite
                                    // and deleted flags.
                                    response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);

                                    if (!response.ok) {
                                        Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                                    } else {
                                        otherUser.isBlocked = !otherUser.isBlocked;
                                        otherUser.isFavourite = false;
                                        otherUser.isDeleted = false;
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String data) {
                                    super.onPostExecute(data);
                                    if (getActivity() != null) {
                                        //обновление icon опций в appbar
                                        getActivity().invalidateOptionsMenu();
                                    }
                                    busyNow = false;
                                }

                            }.execute(otherUser.login, menuItem.getItemId() == R.id.user_block ?
                                            "blk" : "res");
                            break;
                    }
                    return true;
                }
            });

            popupMenu.show();
        }
        // Returns false even after the popup is shown; true is returned only for the profile
        // header item.
        return false;
    }

    private void setFav() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Drawable d = btnFav.getDrawable();
                if (d != null && otherUser != null) {
                    d.setAlpha(otherUser.isFav() ? 255 : 150);
                }
            }
        });
    }

    @Override
    public String getActionBarTitle() {
        // Returns null while detached or with no user; the age is appended only from 18 up, e.g.
        // "Anna" aged 17 gives just "Anna".
        return (getActivity() != null && otherUser != null ? otherUser.name +
                (otherUser.age >= 18 ? ", " + otherUser.age : "") : null);
    }

    //  ///////////////////////////////////////////////////////////////////////////

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Prefers the stored record with the same uid, prepared with initORMData; when none exists the
     * passed object is kept and saved, so the held instance may not be the argument.
     */
    public void setUser(OtherUser user) {

        OtherUser otherUser = (OtherUser) new Select().from(OtherUser.class)
                .where("uid = ?", user.uid)
                .executeSingle();
        if (otherUser != null) {
            otherUser.initORMData();
            this.otherUser = otherUser;
        } else {
            this.otherUser = user;
            this.otherUser.saveUser();
        }
    }

    /**
     * Id and mode are saved only for a user that has a database id, which is what onCreateView
     * reads to restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (otherUser != null) {
            if (otherUser.getId() != null) {
                outState.putLong("other_user_id", otherUser.getId());
                outState.putInt("mode", mode);
            }
        }
    }

    /**
     * Endless adapter for the gift strip: cacheInBackground fetches a page into data,
     * appendCachedData moves it into the wrapped adapter, and is1stPage tells the append step to
     * clear the old items first.
     */
    public class UserGiftListAdapter extends LPEndlessAdapter {
        private GiftManager manager;
        private HListView view;
        private List<UserGift> data = new ArrayList<UserGift>();
        /**
         * Written when caching starts and read in appendCachedData, which can run on different
         * threads, hence the atomic flag.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public UserGiftListAdapter(Context context, ListAdapter wrapped, GiftManager manager, HListView view) {
            super(context, wrapped, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public GiftManager getManager() {
            return manager;
        }

        public HListView getView() {
            return view;
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View v = super.getPendingView(parent);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        public void prepareAppendTask() {
            // Marks the next append as a first page and turns on setFromTop; cleanUpAppendTask
            // turns setFromTop off again after appending.
            is1stPage.set(true);
            setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        @Override
        public boolean cacheInBackground() {

            // A page counts as the first one only when the manager offset is 0, as updateUI sets
            // before it restarts appending.
            is1stPage.set(manager.offset == 0);

            manager.loadGifts(new IManagerUsersCallback() {
                @Override
                public int onFinish(List data) {
                    // A null result keeps the previous list; the callback returns the size of the
                    // list now held.
                    if (data != null)
                        UserGiftListAdapter.this.data = data;
                    Log.e(TAG, "loadGifts: " + (data == null ? 0 : data.size()) + " items");
                    return UserGiftListAdapter.this.data.size();
                }

                @Override
                public void onException(LPResponse response) {
                    Log.e(TAG, "loadGifts error: " + response.strErr);
                }
            });

            // Whether another page exists comes from manager.isNext and tells the endless adapter
            // whether to keep loading.
            return manager.isNext();
        }

        @Override
        public void appendCachedData() {

            // On a first page the wrapped items are cleared, so a refresh replaces the gifts
            // instead of adding them again after the old ones.
            if (is1stPage.get()) {
                ((UserGiftHorizontalAdapter) getWrappedAdapter()).getItems().clear();
            }
            // Cached gifts are added and the local list is emptied, so an append with no new data
            // adds nothing.
            if (data.size() > 0) {
                ((IAddData) getWrappedAdapter()).addData(data);
                data.clear();
            }
        }
    }
}
