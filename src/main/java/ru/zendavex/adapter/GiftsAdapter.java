package ru.zendavex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.gift.Gift;

/**
 * Adapter for a grid of gift images from one group; cell size is recomputed from the parent width
 * on every getView call.
 */
public class GiftsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    public static int GIFTS_NUMBER_IN_ROW = 4;
    public static int PADDING = 3;
    public int startPos;
    private int imgW;
    private ArrayList<Gift> giftGroup;
    private int groupId;
    public boolean inUploadingState = false;

    public GiftsAdapter(Context context) {
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setGiftsGroup(int groupId, ArrayList<Gift> giftGroup) {
        this.groupId = groupId;
        this.giftGroup = giftGroup;
    }

    public int getItemSize() {
        return imgW;
    }

    @Override
    public int getCount() {
        // With no group set the count is 1, so getItem returns null for that single cell.
        return giftGroup != null ? giftGroup.size() : 1;
    }

    @Override
    public Gift getItem(int position) {
        // Positions past the end of the list yield null instead of throwing.
        return giftGroup != null && position < giftGroup.size() ? giftGroup.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        Holder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_gift, parent, false);
            convertView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
            // Creates a ViewHolder and store a reference to the child view
            // we want to bind data to.
            holder = new Holder();
            holder.img = (ImageView) convertView.findViewById(R.id.gift_image);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the ImageView.
            holder = (Holder) convertView.getTag();
        }

        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
        int width = parent.getWidth();
        int columnsInPortrait = GIFTS_NUMBER_IN_ROW;
        int columnsDelta = 0;
        if (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            columnsDelta = LPApplication.isTablet ? 1 : 2;
        // Example: a 720 px wide parent in portrait with 4 columns gives imgW 180; a landscape
        // phone adds 2 columns, so 6.
        imgW = width / (columnsInPortrait + columnsDelta);
        // PADDING is static, so this write changes the value seen by every GiftsAdapter instance;
        // with imgW 180 it becomes 9.
        PADDING = imgW/20;
        layoutParams.height = imgW - PADDING; // Устанавливаем нужную высоту
        layoutParams.width = imgW - PADDING;  // Устанавливаем нужную ширину
        ViewGroup.LayoutParams imgLayoutParams = holder.img.getLayoutParams();
        imgLayoutParams.height = imgW - PADDING; // Устанавливаем нужную высоту
        imgLayoutParams.width = imgW - PADDING;  // Устанавливаем нужную ширину

        // The row is given the full imgW square, while the inner image keeps imgW minus PADDING,
        // leaving the difference as a gap.
        convertView.setLayoutParams(new AbsListView.LayoutParams(imgW, imgW));
        convertView.setClickable(false);
        convertView.setFocusable(false);
        holder.img.setClickable(false);
        holder.img.setFocusable(false);

        // Bind the data efficiently with the holder.
        Gift gift = getItem(position);
        // With no gift for this cell the stub image is shown instead.
        if (gift != null) {
            ImageLoaderHelper.getInstance().loadAndDisplayImage(gift.getGiftImageURL(1),
                    holder.img, R.drawable.img_attach_gift_stub, true, 300, null, null, 5);
        } else {
            holder.img.setImageResource(R.drawable.img_attach_gift_stub);
        }

        return convertView;
    }

    public class Holder {
        ImageView img;
    }


}
