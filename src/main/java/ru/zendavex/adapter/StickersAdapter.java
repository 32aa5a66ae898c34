/*
 * Binds a list of stickers into image views, each sized from the sticker's own width and height
 * multiplied by the StickerSet density. The mode, taken from StickersFragment, decides whether a
 * tap does anything. In use mode, the tap asks the fragment for its send callback at that moment
 * and passes the sticker id. The list belongs to the caller and is read directly.
 */
package ru.zendavex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.dom2.app.R;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.Sticker;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.StickersFragment;

/**
 * Grid of the stickers of one set. In use mode a tap sends the sticker through the fragment's
 * send callback; in buy mode the stickers are only shown.
 */
public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.ViewHolder> {

    private final ArrayList<Sticker> stickers;
    private final int mode;
    private final StickersFragment fragment;

    public StickersAdapter(ArrayList<Sticker> stickers, int mode, StickersFragment fragment) {
        this.stickers = stickers;
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Together with FIT_CENTER, this keeps the image in proportion inside the size set at bind
        // time.
        imageView.setAdjustViewBounds(true);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Sticker sticker = stickers.get(position);
        // Sticker sizes are stored unscaled and multiplied by this factor. For example, a 64 by 64
        // sticker at density 2 takes 128 by 128 pixels.
        int density = StickerSet.getDensity();
        ViewGroup.LayoutParams params = holder.image.getLayoutParams();
        // A view not yet laid out has no params, so new ones are made. Otherwise the existing ones
        // are resized and set again, so the view lays itself out anew.
        if (params == null) {
            params = new RecyclerView.LayoutParams(sticker.width * density, sticker.height * density);
        } else {
            params.width = sticker.width * density;
            params.height = sticker.height * density;
        }
        holder.image.setLayoutParams(params);
        ImageLoaderHelper.getInstance().loadAndDisplayImage(sticker.getStickerImageURL(), holder.image,
                R.drawable.img_attach_photo_stub, true, 300, null, null, 5);

        if (mode == StickersFragment.MODE_USE_STICKER_SET) {
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is fetched on each tap rather than at bind time, so one set
                    // after the grid was built is still used. When none is set, the tap is
                    // ignored.
                    IStickerSend callback = fragment.getStickerSendCallback();
                    if (callback != null) {
                        callback.onStickerSend(sticker.stickerId);
                    }
                }
            });
        } else {
            // In buy mode the stickers have no click action.
            holder.image.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(ImageView itemView) {
            super(itemView);
            image = itemView;
        }
    }
}
