/*
 * Shows sticker sets as a horizontal strip of square icons and tracks which one is selected. Each
 * icon is an ImageView built in code, 48 dp square with 6 dp padding. Binding highlights the
 * selected position and loads the set's panel icon. A tap moves the selection, redraws every row
 * and passes the set id to the select callback. The list belongs to the caller and addData refills
 * it in place.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.StickerSet;

/**
 * The row of sticker set icons over the sticker panel of a chat. A tap selects the set and tells
 * the chat, which then shows that set's stickers.
 */
public class StickerSetHorizontalAdapter extends RecyclerView.Adapter<StickerSetHorizontalAdapter.ViewHolder> {

    public interface ISelectStickerSet {
        void onStickerSetSelected(int stickerSetId);
    }

    private final Context context;
    private final ArrayList<StickerSet> stickerSets;
    private final IStickerSend stickerSendCallback;
    private final ISelectStickerSet selectCallback;
    /**
     * A position in stickerSets, not a set id. addData does not adjust it, so after a reload it
     * points at whichever set now sits at that index.
     */
    private int selectedItem = 0;

    public StickerSetHorizontalAdapter(Context context, ArrayList<StickerSet> stickerSets,
                                       IStickerSend stickerSendCallback, ISelectStickerSet selectCallback) {
        this.context = context;
        this.stickerSets = stickerSets;
        this.stickerSendCallback = stickerSendCallback;
        this.selectCallback = selectCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Sizes are given in dp and converted to pixels once per holder, so the icon follows the
        // screen density.
        int size = LPApplication.getInstance().convertDPtoPX(48);
        int padding = LPApplication.getInstance().convertDPtoPX(6);
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        icon.setPadding(padding, padding, padding, padding);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ViewHolder(icon);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        StickerSet stickerSet = stickerSets.get(position);
        // The background is set on every bind because holders are recycled. Without the
        // transparent branch, a reused holder would keep an old highlight.
        holder.icon.setBackgroundResource(position == selectedItem ? android.R.color.darker_gray : android.R.color.transparent);
        ImageLoaderHelper.getInstance().loadAndDisplayImage(stickerSet.getStickerSetPanelIconURL(), holder.icon,
                R.drawable.img_attach_photo_stub, true, 0, null, null, 5);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at tap time, since the position captured at bind
                // time may be stale. A missing position (negative) or one past the list is
                // dropped.
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= stickerSets.size()) {
                    return;
                }
                setSelectedItem(pos);
                // A full redraw, so both the previously selected icon and the new one repaint.
                notifyDataSetChanged();
                if (selectCallback != null) {
                    selectCallback.onStickerSetSelected(stickerSets.get(pos).stickerSetId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return stickerSets.size();
    }

    public StickerSet getItem(int position) {
        return stickerSets.get(position);
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Replaces the sets shown (the chat reloads them all from the database).
     */
    public void addData(List<StickerSet> data) {
        // Keeps the same list object and refills it, because the caller may hold that reference. A
        // null argument just empties it. Nothing is notified, so the caller must call
        // notifyDataSetChanged afterwards.
        stickerSets.clear();
        if (data != null) {
            stickerSets.addAll(data);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;

        ViewHolder(ImageView itemView) {
            super(itemView);
            icon = itemView;
        }
    }
}
