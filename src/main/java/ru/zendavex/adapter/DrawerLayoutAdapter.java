/*
 * Runs the side navigation drawer: it builds one row view per menu entry, highlights the entry
 * that matches the fragment on screen, and turns row clicks into fragment switches. Three lists
 * kept index for index (row views, tag characters and titles) come from string array resources,
 * and the first 'z' tag marks where gallery rows begin. A lookup table from fragment tags or class
 * names to row indexes lets the host check the right row when a fragment is shown. checkCampaign
 * can insert or remove one campaign row just before the search row, so it shifts every later index
 * by one. Badge counters come from the activity's counters, and some clicks go to a trial payment
 * request instead of navigating.
 */
package ru.zendavex.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.CampaignSearchFragment;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.Dom2promoFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.LPDrawer;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.ProfileSettingsFragment;
import ru.zendavex.ui.SearchFragment;
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.TrendsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewsFragment;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

/**
 * Serves both as the drawer list's adapter and as its item click listener. The owner must assign
 * drawerList and drawerNav, because getView, onItemClick and the drawer calls use them and nothing
 * here sets them.
 */
public class DrawerLayoutAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = "DrawerLayoutAdapter";

    /**
     * The badge fields point at badge views inside the prebuilt rows. The constructor assigns them
     * only for rows whose tag is messages, views, sympathy or anonymous chat and that come before
     * the gallery rows, so any of them can stay null.
     */
    public BadgeView msgBadge;
    public BadgeView viewsBadge;
    public BadgeView likesBadge;
    public BadgeView msgGeoBadge;
    /**
     * Read by getView, the click handlers and the checked-row bookkeeping. It is also passed as
     * the inflate parent during construction, when it may still be null.
     */
    public ListView drawerList;
    public NavigationView drawerNav;

    private LayoutInflater mInflater;
    /**
     * Row titles, kept at the same indexes as views and tag_list. getCount and getItem read this
     * list.
     */
    private ArrayList<String> menuItemList;
    /**
     * One prebuilt view per position. getView hands these back and never inflates or recycles
     * rows.
     */
    private ArrayList<View> views;

    private LPDrawer drawerLayout;
    private int desiredGallerySizePx;
    /**
     * Tag characters compared with the first character of each entry in the drawer tag array
     * resource to decide a row's icon, badge and click action.
     */
    public static final char ITEM_PROFILE = '0';
    private static final char ITEM_TRENDING = '1';
    public static final char ITEM_SEARCH = '2';
    public static final char ITEM_DATING = '3';
    public static final char ITEM_VIDEO_STREAMING = '4';
    public static final char ITEM_ANONYMOUS_CHAT = '5';
    public static final char ITEM_MESSAGES = '6';
    public static final char ITEM_VIEWS = '7';
    public static final char ITEM_SYMPATHY = '8';
    public static final char ITEM_DOM2_PROMO = '9';

    /**
     * 'y' never comes from resources: checkCampaign inserts it at runtime. 'z' marks the first
     * gallery row, and every row from there on is built as a gallery row.
     */
    private static final char ITEM_CAMPAIGN_ROW = 'y';
    private static final char ITEM_GALLERY_ROW = 'z';
    // define fragments tags and theirs main menu index
    private static final String[][] fragmentsIndexData = new String[][]{
            // my profile
            new String[]{
                    String.valueOf(ITEM_PROFILE),
                    UserHomeActivity.MY_PROFILE_TAG,
                    "ru.zendavex.ui.EditMyProfileFragment",
                    "ru.zendavex.ui.MyQuestionnaireFragment"
            },
            // trendz
            new String[]{
                    String.valueOf(ITEM_TRENDING),
                    UserHomeActivity.TRENDING_TAG
            },
            // search
            new String[]{
                    String.valueOf(ITEM_SEARCH),
                    UserHomeActivity.SEARCH_TAG
            },
            // dating
            new String[]{
                    String.valueOf(ITEM_DATING),
                    DatingsFragment.class.getName()
            },
            // anonymous chat
            new String[]{
                    String.valueOf(ITEM_ANONYMOUS_CHAT),
                    "my.ru.zendavex.ui.GeoChatCreateFragment.my",
                    "ru.zendavex.ui.GeoChatCreateFragment",
                    UserHomeActivity.GEO_CHAT_NEAR_TAG,
                    "ru.zendavex.ui.CurrentGeoChatFragment",
                    "ru.zendavex.ui.GeoChatFragment.my",
                    "my.ru.zendavex.ui.CurrentGeoChatFragment.my",
            },
            // messages
            new String[]{
                    String.valueOf(ITEM_MESSAGES),
                    UserHomeActivity.MESSAGES_TAG,
                    "ru.zendavex.ui.CurrentChatFragment"
            },
            // views
            new String[]{
                    String.valueOf(ITEM_VIEWS),
                    UserHomeActivity.VIEWS_TAG
            },
            // sympathy
            new String[]{
                    String.valueOf(ITEM_SYMPATHY),
                    UserHomeActivity.SYMP_TAG
            },
            // dom2 promo
            new String[]{
                    String.valueOf(ITEM_DOM2_PROMO),
                    Dom2promoFragment.class.getName()
            }
    };


    /**
     * Static, so every adapter instance shares it. It holds the index of the first gallery row and
     * stays -1 until detectGalleryRow finds a 'z' tag. Any position below it counts as a regular
     * menu row.
     */
    private static int GALLERY_ROWS_START_TAG = -1;
    private static int GALLERY_ROWS_SIZE = 3;

    /**
     * Tag character per position, parallel to menuItemList and views. onItemClick switches on it
     * to pick the action.
     */
    private ArrayList<Character> tag_list;
    /**
     * Maps a fragment tag or class name to the row index it had before any campaign row was
     * inserted. setItemCheckedByFragmentTag adds the campaign offset when it reads a value.
     */
    private Hashtable<String, Integer> menuIndexFragmentHashList = new Hashtable<String, Integer>();
    private UserHomeActivity activity;
    private static final int CAMPAIGN_ID_NEW_YEAR_2015 = 1, CAMPAIGN_ID_NEW_YEAR_2016 = 2;
    private static final int CAMPAIGN_ROW_INSERT_BEFORE = 50;
    /**
     * Static and set once, by the first constructor run, to the index of the first search tag. The
     * campaign row is inserted at this index, so it lands right before the search row, and it is
     * removed from the same index.
     */
    private static int CAMPAIGN_ROW_INDEX = -1;
    private static String GALLERY_ICON_TAG_BASE = "gallery_face_";
    /**
     * Written by each row's touch listener on press. A value of -1 means no row is currently
     * pressed, and the top and bottom fields keep the pressed row's bounds within its parent.
     */
    public int lastTouchedPosition = -1;
    public int lastTouchedPositionTop = -1;
    public int lastTouchedPositionBottom = -1;
    /**
     * A value of 0 means no campaign row is in the lists. A positive value is the id of the
     * campaign whose row was inserted, and it keys the stored ask-once flags.
     */
    public int currentCampaignId = 0;
    private String currentCampaignTitle = "";
    private String currentCampaignAsk = "";

    /**
     * Everything is built up front, so the lists and the gallery start index are final before
     * checkCampaign may add the campaign row. The lock field is an instance field, so it already
     * exists when this body synchronizes on it.
     */
    public DrawerLayoutAdapter(UserHomeActivity activity, LPDrawer drawerLayout) {
        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // List of the items in the side drawer
        menuItemList = new ArrayList<String>(Arrays.asList(LPApplication.getInstance().getResources().getStringArray(R.array.drawer_items)));
        this.drawerLayout = drawerLayout;
        this.activity = activity;

        desiredGallerySizePx = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.nav_driver_gallery_row_height);

        // get list tags
        synchronized(lock) {
            // Only the first character of each tag string is kept as the row's tag. An empty
            // string in the resource would throw here.
            String[] tmp_tag_list = LPApplication.getInstance().getResources().getStringArray(R.array.drawer_items_tag_array);
            tag_list = new ArrayList<Character>(tmp_tag_list.length);
            for (int i = 0; i < tmp_tag_list.length; i++) {
                tag_list.add(i, tmp_tag_list[i].charAt(0));
                // Remembers the first search row's index as the campaign insertion point. Because
                // the field is static, later instances keep the value the first instance found.
                if (tag_list.get(i) == ITEM_SEARCH) {
                    if (CAMPAIGN_ROW_INDEX < 0) {
                        CAMPAIGN_ROW_INDEX = i; // only if not set
                    }
                }
                // create bindings between tag and fragments classnames to set up selected navdrawer item
                for (int j = 0; j < fragmentsIndexData.length; j++) {
                    // Matches the full tag string against the first element of each
                    // fragmentsIndexData entry, then maps each remaining name to row i. For
                    // example, if the messages tag "6" is at index 4, both MESSAGES_TAG and the
                    // current chat fragment's class name map to 4.
                    if (tmp_tag_list[i].equals(fragmentsIndexData[j][0])) {
                        // add all fragments from array to main hash table
                        for (int k = 1; k < fragmentsIndexData[j].length; k++) {
                            menuIndexFragmentHashList.put(fragmentsIndexData[j][k], i);
                        }
                    }
                }
            }
            // locate the gallery row
            detectGalleryRow();

            // Sized from the titles so that views gets exactly one entry per title, in the same
            // order.
            views = new ArrayList<View>(menuItemList.size());

            for (int i = 0; i < menuItemList.size(); i++) {
                // Row 0 is always the profile header, whatever its tag. getView later fills it
                // with user data.
                if (i == 0) {
                    views.add(i, mInflater.inflate(R.layout.view_drawer_profile_item, drawerList, false));
                    TextView name = (TextView)views.get(i).findViewById(R.id.drawer_item_name);
                    name.setText(menuItemList.get(i));
                } else if (i < GALLERY_ROWS_START_TAG) {
                    // Regular rows get a title, an icon picked by tag and a hidden badge. Tags
                    // without a case keep the layout's default icon.
                    View row = mInflater.inflate(R.layout.view_drawer_item, drawerList, false);
                    views.add(i, row);
                    TextView name = (TextView)row.findViewById(R.id.drawer_item_name);
                    ImageView icon = (ImageView)row.findViewById(R.id.drawer_item_icon);
                    BadgeView badge = (BadgeView)row.findViewById(R.id.drawer_item_badge);
                    badge.setBadgeBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.badge_color));
                    name.setText(menuItemList.get(i));
                    badge.updateBackGroundColor();
                    badge.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.badge_text_color));
                    // INVISIBLE keeps the badge's space in the layout. updateMenuEventsIndicators
                    // later shows it when its counter is positive.
                    badge.setVisibility(View.INVISIBLE);
                    // Besides setting icons, this switch captures the badge views for the four
                    // counters. If a row appears more than once, the last one wins.
                    switch (tag_list.get(i)) {
                        case ITEM_DATING:
                            icon.setImageResource(R.drawable.menu_game);
                            break;
                        case ITEM_ANONYMOUS_CHAT:
                            msgGeoBadge = badge;
                            icon.setImageResource(R.drawable.menu_anonymous_chat);
                            break;
                        case ITEM_MESSAGES:
                            msgBadge = badge;
                            icon.setImageResource(R.drawable.menu_chat);
                            break;
                        case ITEM_VIEWS:
                            viewsBadge = badge;
                            icon.setImageResource(R.drawable.menu_views);
                            break;
                        case ITEM_SYMPATHY:
                            likesBadge = badge;
                            icon.setImageResource(R.drawable.menu_sympathy);
                            break;
                        case ITEM_SEARCH:
                            icon.setImageResource(R.drawable.menu_search);
                            break;
                        case ITEM_TRENDING:
                            icon.setImageResource(R.drawable.menu_up);
                            break;
                        case ITEM_DOM2_PROMO:
                            icon.setImageResource(R.drawable.menu_dom2_promo);
                            break;
                    }
                } else {
                    // Gallery rows are inflated with no parent and get no content here.
                    views.add(i, mInflater.inflate(R.layout.view_drawer_gallery_item, null, false));
                }
            }

        }
        // add the campaign row if a campaign is going on
        checkCampaign();
    }

    /**
     * Scans the current tag_list for the first 'z' and stores its index in the static field. If
     * there is no 'z', the old value stays. It must run again after every insert or removal,
     * because those shift the gallery start by one.
     */
    private void detectGalleryRow() {
        for (int i = 0; i < tag_list.size(); i++) {
            if (tag_list.get(i) == ITEM_GALLERY_ROW) {
                GALLERY_ROWS_START_TAG = i;
                break;
            }
        }
    }

    /**
     * Only the constructor and checkCampaign synchronize on this object. The adapter getters and
     * click handlers read the lists without it.
     */
    public Object lock = new Object();
    /**
     * Adds or removes the campaign row based on the "campaign" object in the application's
     * constant dictionary. It changes the lists but does not call notifyDataSetChanged, so the
     * caller must refresh the list afterwards.
     */
    public void checkCampaign() {
        synchronized(lock) {
        if (LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("campaign")) {
                try {
                    // getJSONObject throws if "campaign" is not a JSON object. The catch below
                    // logs that and leaves the drawer unchanged.
                    JSONObject campaignObj = LPApplication.constantDictionary.getJSONObject("campaign");
                    int campaignId = campaignObj.optInt("id", 0);
                    String newCampaignTitle = campaignObj.optString("title", "");
                    String newCampaignAsk = campaignObj.optString("ask", "");
                    // A row is added only for a positive id and a non-empty title, and only while
                    // no campaign row exists. A second campaign therefore cannot replace the first
                    // without removing it first.
                    if (campaignId > 0 && newCampaignTitle.length() > 0 && currentCampaignId == 0) {
                        currentCampaignId = campaignId;
                        currentCampaignAsk = newCampaignAsk;
                        currentCampaignTitle = newCampaignTitle;
                        View row = mInflater.inflate(R.layout.view_drawer_item, drawerList, false);
                        // Inserting at the search row's index pushes the search row and every
                        // later row down by one. For example, with search at 2, the campaign
                        // becomes row 2 and search becomes row 3.
                        views.add(CAMPAIGN_ROW_INDEX, row);
                        TextView name = (TextView)row.findViewById(R.id.drawer_item_name);
                        name.setText(newCampaignTitle);
                        menuIndexFragmentHashList.put(CampaignSearchFragment.class.getName(), CAMPAIGN_ROW_INDEX);
                        ImageView icon = (ImageView)row.findViewById(R.id.drawer_item_icon);
                        icon.setImageResource(R.drawable.menu_campaign);
                        View badge = row.findViewById(R.id.drawer_item_badge);
                        badge.setVisibility(View.INVISIBLE);

                        // The tag and title go in at the same index as the view, so all three
                        // lists stay aligned and getCount stays equal to the number of views.
                        tag_list.add(CAMPAIGN_ROW_INDEX, ITEM_CAMPAIGN_ROW);
                        menuItemList.add(CAMPAIGN_ROW_INDEX, newCampaignTitle);
                        // The gallery start moves down by one after the insertion, so it is looked
                        // up again.
                        detectGalleryRow();
                        // Keeps the same item highlighted after the shift. A checked position of 3
                        // (with the campaign index at 2) becomes 4.
                        if (drawerList != null && drawerList.getCheckedItemPosition() >= CAMPAIGN_ROW_INDEX) {
                            int index = drawerList.getCheckedItemPosition() + 1;
                            drawerList.setItemChecked(index, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else {
            // Removal happens only when the dictionary is missing or has no "campaign" key. A
            // present key with id 0 or an empty title leaves an existing row in place.
            if (currentCampaignId > 0 && CAMPAIGN_ROW_INDEX >= 0) {
                // campaign is over
                views.remove(CAMPAIGN_ROW_INDEX);
                tag_list.remove(CAMPAIGN_ROW_INDEX);
                menuItemList.remove(CAMPAIGN_ROW_INDEX);
                menuIndexFragmentHashList.remove(UserHomeActivity.SEARCH_TAG);
                currentCampaignId = 0;
                detectGalleryRow();
                // Moves the checked mark back up by one, but only for rows that were below the
                // removed campaign row.
                if (drawerList != null && drawerList.getCheckedItemPosition() > CAMPAIGN_ROW_INDEX) {
                    drawerList.setItemChecked(drawerList.getCheckedItemPosition() - 1, true);
                }
            }
        }
        }
    }

    @Override
    public int getCount() {
        // Includes the campaign row while one is inserted, because menuItemList is updated
        // together with views.
        return menuItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids change when the campaign row shifts rows.
        return position;
    }

    @Override
    public String getItem(int position) {
        return menuItemList.get(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Returns the prebuilt view for this position and ignores the recycled view argument. Each
        // position therefore keeps its own view object.
        View row = views.get(position);

        // Only regular rows can show the selected background. Gallery rows always get the plain
        // drawer background, and drawerList is read only when the position is below the gallery
        // start.
        if (position < GALLERY_ROWS_START_TAG && position == drawerList.getCheckedItemPosition()) {
            row.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.side_drawer_selected_item));
        } else {
            row.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.side_drawer_background));
        }

        User user = LPApplication.getInstance().getAccountService().getUser();
        if (user != null) {
            if (position == 0) { // patch the header with user data
                TextView nameView = (TextView)row.findViewById(R.id.drawer_item_name);
                ImageView iconView = (ImageView)row.findViewById(R.id.drawer_item_icon);
                // The header title is used as a format string, and the user's site position is the
                // argument, formatted with the default locale's grouping. For example, 1234 is
                // rendered as "1,234" in an English locale.
                String menuString = String.format(menuItemList.get(position), NumberFormat.getNumberInstance().format(user.positionOnSite));
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(menuString);
                // The header text must contain a newline. Everything from the newline to the end
                // is the place line that gets the separate color and the 14sp size.
                int fromIndex = menuString.indexOf("\n");
                if (user.positionOnSite > 0) {
                    builder.setSpan(new ForegroundColorSpan(LPApplication.getInstance().getResources().getColor(R.color.drawer_item_user_place_color)), fromIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, LPApplication.getInstance().getResources().getDisplayMetrics())), fromIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(builder);
                } else {
                    // When positionOnSite is zero or negative, only the text before the newline is
                    // shown, so the place line disappears.
                    nameView.setText(menuString.substring(0, fromIndex));
                }

                View profileContainer = row.findViewById(R.id.profile_container);
                // Listeners are set on every bind. Each new one replaces the previous one on the
                // same prebuilt view.
                profileContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerList.setItemChecked(position, true);
                        switchToFragment(new MyProfileFragment(), UserHomeActivity.MY_PROFILE_TAG, false);
                        LPApplication.sendFireBaseEvent("myprofile_show", null);
                    }
                });
                row.findViewById(R.id.profile_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!LPApplication.isTablet) {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                        drawerList.setItemChecked(position, true);
                        ProfileSettingsFragment profileSettingsFragment = new ProfileSettingsFragment();
                        profileSettingsFragment.isRootFragment = true;
                        // Uses the edit profile tag, which the lookup table maps to the profile
                        // row. Showing this fragment therefore keeps row 0 highlighted.
                        UserHomeActivity.addFragment(profileSettingsFragment, "ru.zendavex.ui.EditMyProfileFragment", false);
                        closeDrawer();
                        if (!LPApplication.isTablet) {
                            drawerLayout.closeDrawer(drawerNav);
                        }
                    }
                });
                if (LPApplication.isTablet) {
                    // On tablets the name and the settings button show only in landscape, read
                    // from the application's stored orientation.
                    nameView.setVisibility(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
                    row.findViewById(R.id.profile_settings).setVisibility(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
                }

                // user avatar
                ImageLoaderHelper.getInstance().setCircleAvatar(user, iconView, true, desiredGallerySizePx / 2, desiredGallerySizePx / 2,
                        null, true, 300, null, null);
            } else if (position < GALLERY_ROWS_START_TAG) {
                // just hide title in tablet in portrait
                TextView nameView = (TextView)row.findViewById(R.id.drawer_item_name);
                if (LPApplication.isTablet) {
                    nameView.setVisibility(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
                }
            }
        }

        final DrawerLayoutAdapter drawerAdapter = this;
        // Records which row is pressed and where it sits, then refreshes the list on both press
        // and release. Other actions, such as a cancel, leave lastTouchedPosition unchanged.
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchedPosition = position;
                    lastTouchedPositionTop = v.getTop();
                    lastTouchedPositionBottom = v.getBottom();
                    drawerAdapter.notifyDataSetChanged();
                    // Returning false on a press lets the event continue to the row and the list.
                    return false;
                case MotionEvent.ACTION_UP:
                    lastTouchedPosition = -1;
                    drawerAdapter.notifyDataSetChanged();
                    // A release resets the pressed position to -1 and returns true, which marks
                    // the event as handled by this listener.
                    return true;
                }
                return false;
            }
        });
        return row;
    }

    public void switchToFragment(BaseFragment fragment, String tag, boolean addToBackStack) {
        // In demo mode, for a user with trial subscription enabled, every target except the
        // profile, messages and nearby geo chat starts a trial purchase request and logs analytics
        // instead of navigating. getUser must return a user here, because its field is read
        // directly.
        if (UserHomeActivity.demoModeIsActive && LPApplication.getInstance().getAccountService().getUser().isTrialSubscribeEnabled && !tag.equals(UserHomeActivity.MY_PROFILE_TAG) && !tag.equals(UserHomeActivity.MESSAGES_TAG) && !tag.equals(UserHomeActivity.GEO_CHAT_NEAR_TAG)) {

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("origin", "promotrial"));
            params.add(new BasicNameValuePair("event", "purchase"));
            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null,
                    "elite_trial",
                            params);
            LPApplication.sendGoogleAnalyticsEvent("event", "promo", "elite", null);
            LPApplication.sendFireBaseEvent("premium_promo", null);
            return;
        }
        if (!LPApplication.isTablet) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // On phones, the drawer is unlocked before the fragment is added and closed afterwards. On
        // tablets it stays as it is.
        UserHomeActivity.addFragment(fragment, tag, addToBackStack);
        if (!LPApplication.isTablet) {
            drawerLayout.closeDrawer(drawerNav);
        }
    }

    public void closeDrawer() {
        // do not close drawer in tablet mode or when it is locked open
        if (!LPApplication.isTablet && drawerLayout.getDrawerLockMode(drawerNav) != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
            drawerLayout.closeDrawer(drawerNav);
        }
    }

    public void setItemCheckedByFragmentTag(String fragmentClassName) {
        // Names missing from the table leave the checked row unchanged.
        if (menuIndexFragmentHashList.get(fragmentClassName) != null) {
            int targetIndex = menuIndexFragmentHashList.get(fragmentClassName);
            // Stored indexes ignore the campaign row, so any index at or after its insertion point
            // moves down by one. The campaign fragment itself is the exception, since its entry
            // was stored with the campaign index. For example, search stored as 2 with the
            // campaign at 2 is checked as 3.
            if (currentCampaignId > 0 && targetIndex >= CAMPAIGN_ROW_INDEX && !CampaignSearchFragment.class.getName().equals(fragmentClassName)) {
                targetIndex += 1;
            }
            drawerList.setItemChecked(targetIndex, true);
        }
    }

    @Override
    public void onItemClick(final AdapterView parent, View v, final int position, long id) {
        // Clicks within 1000 ms of the activity's resume timestamp, and clicks on the row that is
        // already checked, only close the drawer.
        if (System.currentTimeMillis() < activity.onResumeClickProtectionTimer + 1000 || position == drawerList.getCheckedItemPosition()) {
            closeDrawer();
            return;
        }
        // trending item and gallery rows are not marked as checked
        if (tag_list.get(position) != ITEM_TRENDING && position < GALLERY_ROWS_START_TAG) {
            drawerList.setItemChecked(position, true);
        }
        // The action depends on the row's tag, not its position, so the campaign shift does not
        // change which action a row triggers.
        switch (tag_list.get(position)) {
            case ITEM_SEARCH:
                switchToFragment(new SearchFragment(), UserHomeActivity.SEARCH_TAG, false);
                break;
            case ITEM_TRENDING:
                switchToFragment(new TrendsFragment(), UserHomeActivity.TRENDING_TAG, false);
                break;
            case ITEM_DATING:
                switchToFragment(new DatingsFragment(), DatingsFragment.class.getName(), false);
                break;
            case ITEM_ANONYMOUS_CHAT:
                // check if user has already accepted the anonymous chat agreement
                if (!Settings.getAnonymousChatAgreement()) {
                    activity.showGeoChatAgreementPopup();
                } else {
                    switchToFragment(new GeoChatFragment(), UserHomeActivity.GEO_CHAT_NEAR_TAG, false);
                }
                break;
            case ITEM_MESSAGES:
                switchToFragment(new MessagesFragment(), UserHomeActivity.MESSAGES_TAG, false);
                break;
            case ITEM_VIEWS:
                switchToFragment(new ViewsFragment(), UserHomeActivity.VIEWS_TAG, false);
                LPApplication.sendFireBaseEvent("looks_show", null);
                break;
            case ITEM_SYMPATHY:
                switchToFragment(new SympathyFragment(), UserHomeActivity.SYMP_TAG, false);
                LPApplication.sendFireBaseEvent("sympathy_show_likeme", null);
                break;
            case ITEM_DOM2_PROMO:
                switchToFragment(new Dom2promoFragment(), Dom2promoFragment.class.getName(), false);
                break;
            case ITEM_CAMPAIGN_ROW:
                final CampaignSearchFragment campaignSearchFragment = new CampaignSearchFragment();
                campaignSearchFragment.setCampaignTitle(currentCampaignTitle);
                // The campaign question is asked once per campaign id. Once an answer has been
                // saved, later clicks go straight to the campaign search.
                if (!Settings.getCampaignWasAsked(currentCampaignId)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
                    builder.setMessage(currentCampaignAsk)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Each answer is sent on the thread pool. The ask-once flag
                                    // and the stored answer are written only when the response
                                    // reports ok.
                                    new LPAsyncTask<String, Void, LPResponse>(null) {
                                        @Override
                                        protected LPResponse doInBackground(String... params) {
                                            return LPApplication.getInstance().getAccountService().saveCampaignAnswer(currentCampaignId, 1);
                                        }

                                        @Override
                                        protected void onPostExecute(LPResponse response) {
                                            super.onPostExecute(response);
                                            if (response.ok) {
                                                Settings.setCampaignWasAsked(currentCampaignId);
                                                Settings.setCampaignWasAskedAnswer(currentCampaignId, 1);
                                            }
                                            // Navigation happens whether or not saving the answer
                                            // succeeded. A failed save means the question is asked
                                            // again on the next click.
                                            switchToFragment(campaignSearchFragment, CampaignSearchFragment.class.getName(), false);
                                        }
                                    }.executeInThreadPool();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    new LPAsyncTask<String, Void, LPResponse>(null) {
                                        @Override
                                        protected LPResponse doInBackground(String... params) {
                                            return LPApplication.getInstance().getAccountService().saveCampaignAnswer(currentCampaignId, 0);
                                        }

                                        @Override
                                        protected void onPostExecute(LPResponse response) {
                                            super.onPostExecute(response);
                                            if (response.ok) {
                                                Settings.setCampaignWasAsked(currentCampaignId);
                                                Settings.setCampaignWasAskedAnswer(currentCampaignId, 0);
                                            }
                                            switchToFragment(campaignSearchFragment, CampaignSearchFragment.class.getName(), false);
                                        }
                                    }.executeInThreadPool();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    switchToFragment(campaignSearchFragment, CampaignSearchFragment.class.getName(), false);
                }

                break;
            // Tags without a case end up here. That covers the profile row's tag, video streaming
            // and gallery rows, which only log and close the drawer on phones.
            default:
                Log.e(TAG, "DrawerLayout no action defined for position " + position);
                if (!LPApplication.isTablet) {
                    drawerLayout.closeDrawer(drawerNav);
                }
                break;
        }
    }

    public void updateMenuEventsIndicators() {
        // Does nothing until all four counter badges have been captured from rows.
        if (msgBadge == null || viewsBadge == null || likesBadge == null || msgGeoBadge == null) {
            return;
        }

        // A positive count shows the number. Zero or a negative count clears the text and hides
        // the badge while keeping its space.
        if (activity.newmess > 0) {
            msgBadge.setText(String.valueOf(activity.newmess));
            msgBadge.setVisibility(View.VISIBLE);
        } else {
            msgBadge.setText("");
            msgBadge.setVisibility(View.INVISIBLE);
        }
        if (msgGeoBadge != null) {
            if (activity.newgeochatmess > 0) {
                msgGeoBadge.setText(String.valueOf(activity.newgeochatmess));
                msgGeoBadge.setVisibility(View.VISIBLE);
            } else {
                msgGeoBadge.setText("");
                msgGeoBadge.setVisibility(View.INVISIBLE);
            }
        }
        if (activity.newviews > 0) {
            viewsBadge.setText(String.valueOf(activity.newviews));
            viewsBadge.setVisibility(View.VISIBLE);
        } else {
            viewsBadge.setText("");
            viewsBadge.setVisibility(View.INVISIBLE);
        }
        if (activity.newsymp > 0) {
            likesBadge.setText(String.valueOf(activity.newsymp));
            likesBadge.setVisibility(View.VISIBLE);
        } else {
            likesBadge.setText("");
            likesBadge.setVisibility(View.INVISIBLE);
        }

        // The badges live inside the prebuilt row views, so the list is refreshed to redraw them.
        notifyDataSetChanged();
    }

    /**
     * Tablets keep the drawer as it is, so opening and closing only apply on phones.
     */
    public void toggleDrawer() {
        if (LPApplication.isTablet) {
            return;
        }
        if (drawerLayout.isDrawerOpen(drawerNav)) {
            drawerLayout.closeDrawer(drawerNav);
        } else {
            drawerLayout.openDrawer(drawerNav);
        }
    }

    /**
     * A null view is ignored. An ImageView has its own animation cleared. Any other view has the
     * animation cleared on its drawer icon child, if it has one.
     */
    public void stopDrawerItemAnimation(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ImageView) {
            view.clearAnimation();
        } else {
            View icon = view.findViewById(R.id.drawer_item_icon);
            if (icon != null) {
                icon.clearAnimation();
            }
        }
        // The view is enabled again and redrawn whichever branch ran, and the list is then
        // refreshed.
        view.setEnabled(true);
        view.invalidate();
        // notify
        notifyDataSetChanged();
    }

}
