/*
 * Binds sticker set rows for a drag-sortable list from the draglistview library, in one of two
 * modes fixed at construction. The item list lives in the DragItemAdapter base class, starts
 * empty, and gives each row its set id as the row id. In MODE_MY, rows show the drag handle and a
 * panel-visibility check box whose change is saved on the set at once. In MODE_ALL, both are
 * hidden and a tap opens StickersFragment in buy mode, gated by the fragment's click flag.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import ru.dom2.app.R;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.StickerSetFragment;
import ru.zendavex.ui.StickersFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Rows of sticker sets. Mode 0 lists the sets not owned: a tap opens the set to buy it. Mode 1
 * lists the own sets: they are reordered by their drag handle, and a check box shows or hides a
 * set on the chat sticker panel.
 */
public class StickerSetListAdapter extends DragItemAdapter<StickerSet, StickerSetListAdapter.ViewHolder> {

    /**
     * Passed to the constructor. Any value other than MODE_MY behaves as MODE_ALL.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_MY = 1;

    private final Activity activity;
    private final int mode;
    private final StickerSetFragment fragment;

    public StickerSetListAdapter(Activity activity, int mode, StickerSetFragment fragment) {
        super();
        this.activity = activity;
        this.mode = mode;
        this.fragment = fragment;
        // An empty list is set at once, so getItemList is not null before the first data arrives.
        setItemList(new ArrayList<StickerSet>());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.view_row_sticker_set_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The base class binds its own part of the holder first. This method then overwrites the
        // row contents.
        super.onBindViewHolder(holder, position);
        final StickerSet stickerSet = getItemList().get(position);

        holder.name.setText(stickerSet.stickerSetName);
        ImageLoaderHelper.getInstance().loadAndDisplayImage(stickerSet.getStickerSetImageURL(), holder.cover,
                R.drawable.stub_default_photo, true, 300, null, null, 5);

        if (mode == MODE_MY) {
            holder.handle.setVisibility(View.VISIBLE);
            holder.visibleOnPanel.setVisibility(View.VISIBLE);
            // The listener is cleared before setChecked. Otherwise, restoring the stored state on
            // a recycled box would fire the previous row's listener and save that row's set.
            holder.visibleOnPanel.setOnCheckedChangeListener(null);
            holder.visibleOnPanel.setChecked(stickerSet.isVisibleOnPanel);
            holder.visibleOnPanel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    stickerSet.isVisibleOnPanel = isChecked;
                    stickerSet.save();
                }
            });
            // Rows in this mode do nothing on tap. Reordering goes through the handle.
            holder.itemView.setOnClickListener(null);
        } else {
            holder.handle.setVisibility(View.GONE);
            holder.visibleOnPanel.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click flag blocks a second open while the first one is being shown. It
                    // is cleared right after the fragment is added.
                    if (fragment.isAllowItemClick()) {
                        StickersFragment stickersFragment = new StickersFragment();
                        stickersFragment.setStickerSetId(stickerSet.stickerSetId);
                        stickersFragment.setMode(StickersFragment.MODE_BUY_STICKER_SET);
                        UserHomeActivity.addFragment(stickersFragment, UserHomeActivity.STICKERS_TAG, false);
                        fragment.setAllowItemClick(false);
                    }
                }
            });
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        // Set ids double as the stable row ids the drag list uses, so they must be unique within
        // the list.
        return getItemList().get(position).stickerSetId;
    }

    @Override
    public int getItemCount() {
        return getItemList() != null ? getItemList().size() : 0;
    }

    public static class ViewHolder extends DragItemAdapter.ViewHolder {
        final ImageView cover;
        final TextView name;
        final CheckBox visibleOnPanel;
        final View handle;

        ViewHolder(View itemView) {
            // Passing the handle id makes that view the grip for dragging the row.
            super(itemView, R.id.sticker_set_row_handle, false);
            cover = (ImageView) itemView.findViewById(R.id.sticker_set_row_cover);
            name = (TextView) itemView.findViewById(R.id.sticker_set_row_name);
            visibleOnPanel = (CheckBox) itemView.findViewById(R.id.sticker_set_row_visible);
            handle = itemView.findViewById(R.id.sticker_set_row_handle);
        }
    }
}
