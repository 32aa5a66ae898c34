// Stand-in for woxthebox's DragListView: a RecyclerView whose items (from a DragItemAdapter) the
// user reorders by dragging their handle. The item moves in the adapter's list as it is dragged;
// when it is dropped the listener hears where it came from and where it ended up.
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DragListView extends FrameLayout {

    public interface DragListListener {
        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public static abstract class DragListListenerAdapter implements DragListListener {
        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
        }
    }

    private final RecyclerView recyclerView;
    private final ItemTouchHelper itemTouchHelper;
    private DragItemAdapter<?, ?> adapter;
    private DragListListener dragListListener;
    private boolean canDragHorizontally = true;
    private int dragFromPosition = RecyclerView.NO_POSITION;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                if (canDragHorizontally) {
                    dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                int from = holder.getAdapterPosition();
                int to = target.getAdapterPosition();
                if (adapter == null || from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                    return false;
                }
                adapter.moveItem(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                super.onSelectedChanged(holder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null) {
                    dragFromPosition = holder.getAdapterPosition();
                }
            }

            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
                super.clearView(rv, holder);
                int from = dragFromPosition;
                dragFromPosition = RecyclerView.NO_POSITION;
                if (from != RecyclerView.NO_POSITION && dragListListener != null) {
                    dragListListener.onItemDragEnded(from, holder.getAdapterPosition());
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setDragListListener(DragListListener listener) {
        dragListListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        this.adapter = adapter;
        recyclerView.setHasFixedSize(hasFixedItemSize);
        recyclerView.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        this.canDragHorizontally = canDragHorizontally;
    }

    boolean startDrag(RecyclerView.ViewHolder holder) {
        if (holder.itemView.getParent() != recyclerView) {
            return false;
        }
        itemTouchHelper.startDrag(holder);
        return true;
    }
}
