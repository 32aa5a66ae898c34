/*
 * Shows search results as list rows that each hold columnsCount user cells: rows for the near-me
 * list come first, capped at five, followed by rows for the other list. getItem turns a row
 * position into a slice of one of the two lists, and getView binds that slice to a row view. Row
 * views are kept in a cache with twelve slots keyed by position modulo twelve, not through
 * convertView. Within a row, initItemView skips any cell already showing the same login and
 * otherwise starts image loading through ImageLoaderHelper. Photo touches and clicks go back to
 * the SearchFragment, whose isAllowItemClick flag decides whether they are acted on.
 */
package ru.zendavex.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.SearchFragment;

public class GridSectionAdapter extends BaseAdapter implements IAddData<OtherUser> {

    private static final String TAG = "GridSectionAdapter";
    /**
     * Upper bound on near-me rows: near-me users beyond MAX_PEOPLE_NEAR_ROWS_COUNT * columnsCount
     * stay in the list but are never shown.
     */
    private final int MAX_PEOPLE_NEAR_ROWS_COUNT = 5;
    /**
     * Number of cache slots in upperViews and upperConverViews; a row position p uses slot p % 12,
     * so rows 3 and 15 share slot 3.
     */
    private final int CACHED_ROWS_NUMBER = 12;
    /**
     * Stored rather than computed, so it must be updated whenever listPeopleNear changes, as
     * addDataPeopleNear and clearDataPeopleNear do.
     */
    private int peopleNearRowsCount;
    private String titlePeopleNear;
    private String titlePeopleOther;
    private ArrayList<OtherUser> listPeopleNear;
    private ArrayList<OtherUser> listPeopleOther;
    private LayoutInflater layoutInflater;
    private WeakReference<Fragment> parentFragment;
    public int photoWidth;
    public int columnsCount;
    public boolean hideTitles;
    private SearchFragment searchFragment;
    /**
     * Shared by every photo cell in the adapter, so a press on one cell blocks ACTION_DOWN
     * handling on any cell until it is cleared.
     */
    private boolean alreadyTouchedDown = false;
    public HashMap<Integer, ArrayList<Holder>> upperViews = new HashMap<>();
    public HashMap<Integer, View> upperConverViews = new HashMap<>();
    public HashMap<Integer, Integer> adContainsViews = new HashMap<>();

    public GridSectionAdapter(SearchFragment searchFragment) {
        this.parentFragment = new WeakReference<Fragment>(searchFragment);
        this.searchFragment = searchFragment;
        Context context = searchFragment.getActivity();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int columnsDelta = 0;
        // Landscape adds one column on tablets and three on other devices, e.g. a base of 3 gives
        // 4 or 6 columns.
        if (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            columnsDelta = LPApplication.isTablet ? 1 : 3;
        columnsCount = LPApplication.SEARCH_COLUMNS_COUNT + columnsDelta;
        photoWidth = LPApplication.getInstance().getSearchPhotoWidth(6, 1, columnsCount);
        titlePeopleNear = context.getString(R.string.str_near_me);

        listPeopleNear = new ArrayList<>();
        listPeopleOther = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<Holder> holderList;

        View result;
        List<OtherUser> item = getItem(position);
        // A cached row is reused only when it was built for the current number of columns
        if (this.upperViews.get(position % CACHED_ROWS_NUMBER) == null ||
                this.upperViews.get(position % CACHED_ROWS_NUMBER).size() != columnsCount) {
            result = layoutInflater.inflate(R.layout.view_row_search_grid_section, parent, false);
            ViewGroup viewRow = (ViewGroup) result.findViewById(R.id.search_grid_section_row_root);
            holderList = new ArrayList<>();
            for(int i = 0; i < columnsCount; i++) {
                // Each cell is inflated with no parent, so the cell gets its size from
                // setLayoutParams on its photo view rather than from the row.
                View itemView = layoutInflater.inflate(R.layout.view_row_search_item, null, false);
                // The tags carry the column index so findViewWithTag below picks out this cell's
                // children; the photo tag marks a container whose first child is the ImageView.
                itemView.findViewById(R.id.search_grid_section_row_photo).setTag("idPhoto_" + i);
                itemView.findViewById(R.id.search_grid_section_row_name).setTag("idName_" + i);
                itemView.findViewById(R.id.search_grid_section_row_age).setTag("idAge_" + i);
                itemView.findViewById(R.id.distance_container).setTag("idDistanceContainer_" + i);
                itemView.findViewById(R.id.search_grid_section_online).setTag("idOnline_" + i);
                itemView.findViewById(R.id.search_grid_section_row_distance).setTag("idDistance_" + i);
                Holder holder = new Holder();
                holder.viewPhoto = ((ImageView) ((ViewGroup) itemView.findViewWithTag("idPhoto_" + i)).getChildAt(0));
                holder.viewName = (TextView) itemView.findViewWithTag("idName_" + i);
                holder.viewAge = (TextView) itemView.findViewWithTag("idAge_" + i);
                holder.viewDistanceContainer = (ViewGroup) itemView.findViewWithTag("idDistanceContainer_" + i);
                holder.viewOnline = (ImageView) itemView.findViewWithTag("idOnline_" + i);
                holder.viewDistance = (TextView) itemView.findViewWithTag("idDistance_" + i);
                holder.isVisible = true;
                // Every new cell starts with the default drawable for the current user until
                // initItemView binds a user or resets it.
                holder.viewPhoto.setImageDrawable(ImageLoaderHelper.getInstance()
                        .getDefaultResDrawableInverted(LPApplication.getInstance().getAccountService().getUser()));
                setLayoutParams(holder.viewPhoto);
                viewRow.addView(itemView);
                holderList.add(holder);

                holder.viewPhoto.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        // While the fragment disallows item clicks, touches get no pressed
                        // feedback; returning false leaves the event to other handlers.
                        if (!searchFragment.isAllowItemClick())
                            return false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (alreadyTouchedDown)
                                    return false;
                                v.setAlpha(.5f);
                                alreadyTouchedDown = true;
                                // The flag is also cleared after 100 ms, so a missing UP or CANCEL
                                // cannot block presses for good.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alreadyTouchedDown = false;
                                    }
                                }, 100);
                                break;
                            case MotionEvent.ACTION_UP:
                                // Without a break, ACTION_UP continues into the ACTION_CANCEL
                                // case, so after the click the alpha is restored and the flag
                                // cleared.
                                v.callOnClick();
                            case MotionEvent.ACTION_CANCEL: {
                                v.setAlpha(1f);
                                alreadyTouchedDown = false;
                                break;
                            }
                        }
                        v.requestLayout();
                        // Returning false lets the ImageView go on handling the event as usual.
                        return false;
                    }
                });
            }
            result.findViewById(R.id.search_grid_section_row).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true for ACTION_DOWN claims touches that start on the row, so the
                    // rest of that gesture goes to it; every other action returns false.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    return false;
                }
            });

        } else {
            holderList = this.upperViews.get(position % CACHED_ROWS_NUMBER);
            result = this.upperConverViews.get(position % CACHED_ROWS_NUMBER);

            // A reused row may have had its alpha changed elsewhere, so it is set back to fully
            // opaque before binding.
            result.setAlpha(1);

        }
        // The slot is written again even on reuse, so a rebuilt row replaces the old views for
        // that slot.
        this.upperViews.put(position % CACHED_ROWS_NUMBER, holderList);
        this.upperConverViews.put(position % CACHED_ROWS_NUMBER, result);

        TextView titleView = (TextView) result.findViewById(R.id.search_grid_section_row_title);
        if (isViewTitleVisible(position)) {
            titleView.setText(getViewTitle(position));
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        ViewGroup viewAD = (ViewGroup) result.findViewById(R.id.search_grid_section_row_ad_placeholder);
        // The ad placeholder is hidden on every bind, whether the row is new or reused.
        viewAD.setVisibility(View.GONE);
        viewAD.invalidate();
        viewAD.requestLayout();

        for (int i = 0; i < columnsCount; i++) {
            // Columns past the end of a short last row get null, which initItemView shows as an
            // empty white cell.
            initItemView(i, item != null && item.size() > i ? item.get(i) : null, holderList);
        }
        return result;
    }

    @Override
    public int getCount() {
        // Near rows plus the rounded-up row count of the other list, e.g. 10 other users in 3
        // columns give 3 + 1 = 4 rows.
        return peopleNearRowsCount + (listPeopleOther.size() / columnsCount + ((listPeopleOther.size() % columnsCount) > 0 ? 1 : 0));
    }

    @Override
    public List<OtherUser> getItem(int position) {
        // An empty adapter returns null before any index arithmetic.
        int size = getCount();
        if (size == 0) {
            return null;
        }
        List list;
        if (position < peopleNearRowsCount) {
            list = listPeopleNear;
        } else {
            // Positions after the near section are moved to start at zero in the other list, e.g.
            // with 2 near rows position 3 becomes row 1 of listPeopleOther.
            position -= peopleNearRowsCount;
            list = listPeopleOther;
        }
        return getItem(position, list);
    }

    private List<OtherUser> getItem(int position, List list) {
        // Row r covers list indices r * columnsCount up to the next row's start, e.g. row 1 in 3
        // columns takes indices 3 to 5.
        int startIndex = position * columnsCount;
        int endIndex = startIndex + columnsCount;
        if (startIndex >= list.size()) {
            return null;
        }
        // The last row is clipped to the list end, so with 10 users and 3 columns row 3 holds only
        // index 9.
        if (endIndex > list.size()) {
            endIndex = list.size();
        }
        // subList is a view backed by the list, not a copy.
        return list.subList(startIndex, endIndex);
    }

    private boolean isViewTitleVisible(int position) {
        if (getItem(position) == null || hideTitles) {
            return false;
        }
        // A title shows only on the first row and on the first other-people row; when no near rows
        // exist both are position 0.
        return position == 0 || position == peopleNearRowsCount;
    }

    private String getViewTitle(int position) {
        if (getItem(position) == null) {
            return null;
        }
        String title = null;
        if (position == 0) {
            // Position 0 is titled near-me only when near people exist; otherwise the first row
            // belongs to the other list.
            title = listPeopleNear.size() > 0 ? getTitlePeopleNear() : getTitlePeopleOther();
        } else if (isViewTitleVisible(position)) {
            title = getTitlePeopleOther();
        }
        return title;
    }

    private String getTitlePeopleNear() {
        return titlePeopleNear;
    }

    private String getTitlePeopleOther() {
        // Stays null until setTitlePeopleOther is called, so the other-section title is null until
        // then.
        return titlePeopleOther;
    }

    public void setTitlePeopleOther(String titlePeopleOther) {
        this.titlePeopleOther = titlePeopleOther;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void setLayoutParams(View itemView) {
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();

        layoutParams.height = photoWidth;
        layoutParams.width = photoWidth;
    }

    /**
     * View.setAlpha is available from API 11, which the annotation marks for lint.
     */
    @TargetApi(11)
    public static void setAlpha(float alpha, TextView... viewArray) {
        for (TextView view : viewArray) {
            if (view == null)
                continue;
            view.setAlpha(alpha);
        }
    }

    /**
     * Sets the alpha of each ImageView's drawable rather than the view, on the Drawable scale of 0
     * to 255; views without a drawable and null entries are skipped.
     */
    public static void setAlpha(int alpha, ImageView... viewArray) {
        for (ImageView view : viewArray) {
            if (view == null)
                continue;
            Drawable drawable = view.getDrawable();
            if (drawable != null)
                drawable.setAlpha(alpha);
        }
    }

    public static void setVisibility(int visibility, View... viewArray) {
        for (View view : viewArray) {
            if (view == null)
                continue;
            view.setVisibility(visibility);
        }
    }

    private void initItemView(final int position, final OtherUser item, ArrayList<Holder> holder) {
        // A cell already bound to the same login is left as it is, which avoids reloading the
        // photo when a cached row is bound again.
        if (item != null && holder.get(position).login != null && holder.get(position).login.equals(item.login)) {
            // уже загружено
            return;
        }

        ImageView viewPhoto = holder.get(position).viewPhoto;
        TextView viewName = holder.get(position).viewName;
        TextView viewAge = holder.get(position).viewAge;
        ViewGroup viewDistanceContainer = holder.get(position).viewDistanceContainer;
        ImageView viewOnline = holder.get(position).viewOnline;
        TextView viewDistance = holder.get(position).viewDistance;

        if (item == null) {
            // Clearing the stored Glide request stops a pending load from landing in a cell that
            // is now empty.
            if (holder.get(position).glideTarget != null) {
                holder.get(position).glideTarget.getRequest().clear();
                holder.get(position).glideTarget = null;
            }

            // isVisible records the current state so the text views and click listener are changed
            // only when a cell switches between empty and filled.
            if (holder.get(position).isVisible) {
                setVisibility(View.INVISIBLE, viewName,
                        viewAge, viewDistanceContainer,
                        viewOnline, viewDistance);
                holder.get(position).isVisible = false;

                viewPhoto.setPadding(0, 0, 0, 0);
                viewPhoto.setBackgroundResource(R.color.white);
                // Removing the listener keeps an empty cell from opening a profile.
                viewPhoto.setOnClickListener(null);
            }
            holder.get(position).viewPhoto.setImageDrawable(ImageLoaderHelper.getInstance().getDefaultResDrawableInverted(LPApplication.getInstance().getAccountService().getUser()));
            holder.get(position).login = null;
        } else {
            // The login is stored so the check at the top of initItemView can recognise this user
            // on the next bind.
            holder.get(position).login = new String(item.login);

            if (!holder.get(position).isVisible) {
                setVisibility(View.VISIBLE, viewName,
                        viewAge, viewDistanceContainer,
                        viewOnline, viewDistance
                );
                holder.get(position).isVisible = true;
            }

            // A null name shows a fixed placeholder; otherwise the trimmed name gets ", " only
            // when an age will follow in viewAge.
            viewName.setText(item.name == null ? "имя неизвестно" : item.name.trim() + (item.age > 0 ? ", " : ""));
            viewAge.setText(item.age > 0 ?  String.valueOf(item.age) : "");
            // The online indicator is shown only when the signed-in user has isStar set; otherwise
            // it is removed from the layout.
            if (LPApplication.getInstance().getAccountService().getUser().isStar) {
                viewOnline.setImageResource(item.getUserOnlineStatusResId(false));
                viewOnline.setVisibility(View.VISIBLE);
            } else {
                viewOnline.setVisibility(View.GONE);
            }
            // A null distance text hides the whole distance container, icon included.
            String distanceText = LPApplication.getInstance().getDistanceText(item.distance);
            if (distanceText != null) {
                viewDistanceContainer.setVisibility(View.VISIBLE);
                viewDistance.setText(distanceText);
            } else {
                viewDistanceContainer.setVisibility(View.GONE);
            }

            viewPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment's flag is turned off after opening a profile, so further photo
                    // clicks do nothing until the fragment allows them again.
                    if (searchFragment.isAllowItemClick()) {
                        searchFragment.addViewUserFragment(item);
                        searchFragment.setAllowItemClick(false);
                    }
                }
            });

            // The returned target is kept so the request can be cleared when the cell later
            // becomes empty.
            holder.get(position).glideTarget = ImageLoaderHelper.getInstance().setNormalAvatar(item, viewPhoto, 300, false, null);
        }
    }

    @Override
    public void addData(Collection<? extends OtherUser> collection) {
        // Other people need no stored row count, because getCount derives it from the list size.
        addData(collection, listPeopleOther);
    }

    public void addDataPeopleNear(Collection<? extends OtherUser> collection) {
        addData(collection, listPeopleNear);
        // Rows round up, e.g. 7 users in 3 columns make 2 + 1 = 3 rows, then the count is capped
        // at MAX_PEOPLE_NEAR_ROWS_COUNT.
        peopleNearRowsCount = listPeopleNear.size() / columnsCount + (listPeopleNear.size() % columnsCount != 0 ? 1 : 0);
        if (peopleNearRowsCount > MAX_PEOPLE_NEAR_ROWS_COUNT) {
            peopleNearRowsCount = MAX_PEOPLE_NEAR_ROWS_COUNT;
        }
    }

    private void addData(Collection<? extends OtherUser> collection, List list) {
        // A null collection is ignored; entries are appended without any duplicate check.
        if (collection != null) {
            list.addAll(collection);
        }
    }

    private boolean isAdVisible(int position) {
        return false;
    }

    public void clearData() {
        // Only the other list is cleared; the near list and its row count stay.
        listPeopleOther.clear();
    }

    public void clearDataPeopleNear() {
        listPeopleNear.clear();
        // The row count is reset together with the list because getCount and getItem read it.
        peopleNearRowsCount = 0;
    }

    public void clearAdViewAtPosition(Integer integer) {
        this.adContainsViews.remove(integer);
    }

    public ArrayList<OtherUser> getNearMePeopleList() {
        // Returns the live list, so changes made through it do not update peopleNearRowsCount.
        return listPeopleNear;
    }

    public ArrayList<OtherUser> getOtherPeopleList() {
        return listPeopleOther;
    }

    /**
     * Per-cell state for a cached row: the child views, whether the text views are shown, the
     * login bound, and the pending Glide target.
     */
    public class Holder {
        TextView viewAge;
        TextView viewName;
        ImageView viewPhoto;
        ImageView viewOnline;
        TextView viewDistance;
        ViewGroup viewDistanceContainer;
        boolean isVisible;
        String login;
        Target<GlideDrawable> glideTarget;
    }
}
