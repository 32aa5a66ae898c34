// Stand-in for woxthebox's DragItemAdapter: a RecyclerView adapter over a list of items that a
// DragListView lets the user reorder. Each ViewHolder names a handle view: touching it (or, with
// dragOnLongPress, long-pressing it) starts dragging the item.
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<T> mItemList = new ArrayList<T>();

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    /** The id of the item at a position (by default the position itself). */
    public long getUniqueItemId(int position) {
        // Falls back to the position here; in the library this method is abstract, so each adapter
        // supplies its own stable ids.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Binds nothing here, whereas the library's version stores each holder's item id and hides the
     * row being dragged.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
    }

    void moveItem(int fromPosition, int toPosition) {
        T item = mItemList.remove(fromPosition);
        mItemList.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            View grabView = handle != null ? handle : itemView;
            if (dragOnLongPress) {
                grabView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return startDrag();
                    }
                });
            } else {
                grabView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag();
                    }
                });
            }
        }

        private boolean startDrag() {
            ViewParent parent = itemView.getParent();
            while (parent != null && !(parent instanceof DragListView)) {
                parent = parent.getParent();
            }
            return parent != null && ((DragListView) parent).startDrag(this);
        }
    }
}
