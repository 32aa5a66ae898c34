// Stand-in for it.sephiroth's HListView: a horizontally scrolling list over a ListAdapter. The
// item views sit in a row inside a HorizontalScrollView; views are asked of the adapter only as
// far as the visible width (and one more width) reaches, and further as the user scrolls, so an
// endless adapter's pending row is asked for only when it comes near. A data change rebuilds the
// row, handing each old view back to the adapter for reuse when its view type matches.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends HorizontalScrollView {

    private final LinearLayout row;
    private final List<Integer> rowViewTypes = new ArrayList<Integer>();
    private ListAdapter adapter;
    private int rowWidth;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        row.removeAllViews();
        rowViewTypes.clear();
        rowWidth = 0;
        scrollTo(0, 0);
        fill();
    }

    /** The stand-in keeps no drawing cache while scrolling, so there is nothing to switch. */
    public void setScrollingCacheEnabled(boolean enabled) {
    }

    private void rebuild() {
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < row.getChildCount(); i++) {
            old.add(row.getChildAt(i));
        }
        List<Integer> oldTypes = new ArrayList<Integer>(rowViewTypes);
        row.removeAllViews();
        rowViewTypes.clear();
        rowWidth = 0;
        if (adapter == null) {
            return;
        }
        int count = Math.min(old.size(), adapter.getCount());
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            boolean reusable = type != Adapter.IGNORE_ITEM_VIEW_TYPE && oldTypes.get(i) == type;
            addItem(i, reusable ? old.get(i) : null);
        }
        fill();
    }

    /** Adds item views until they reach one width past the visible part. */
    private void fill() {
        if (adapter == null) {
            return;
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        while (row.getChildCount() < adapter.getCount() && rowWidth <= getScrollX() + 2 * width) {
            addItem(row.getChildCount(), null);
        }
    }

    private void addItem(int position, View convertView) {
        View view = adapter.getView(position, convertView, row);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        LinearLayout.LayoutParams rowParams;
        if (params instanceof LinearLayout.LayoutParams) {
            rowParams = (LinearLayout.LayoutParams) params;
        } else if (params == null) {
            rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        } else if (params instanceof MarginLayoutParams) {
            rowParams = new LinearLayout.LayoutParams((MarginLayoutParams) params);
        } else {
            rowParams = new LinearLayout.LayoutParams(params);
        }
        row.addView(view, rowParams);
        rowViewTypes.add(adapter.getItemViewType(position));
        if (view.getVisibility() != GONE) {
            int height = getHeight() > 0 ? MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), height);
            rowWidth += view.getMeasuredWidth();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                fill();
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        fill();
    }
}
