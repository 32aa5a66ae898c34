/*
 * Lays out album photos as square grid cells. For the current user's own albums, position 0 is an
 * add-photo cell that becomes a cancel-upload cell while uploading, and the photos start at
 * position 1. For another user's albums, positions map straight to photos. getView works out the
 * cell size from the parent's width and the screen orientation each time it runs, and stores it in
 * imgW and the shared static PADDING, which getItemSize then returns. setAlbum swaps the album,
 * and even a null album still yields one cell.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;

public class UserPhotoAdapter extends BaseAdapter {

    /**
     * Number of columns in portrait; it is public and static, so it is shared by every instance.
     */
    public static int ALBUM_PHOTOS_NUMBER_IN_ROW = 4;
    /**
     * Overwritten by every getView call with one twentieth of the cell width.
     */
    public static int PADDING = 3;

    private final LayoutInflater mInflater;
    private Album currentAlbum;

    /**
     * Switches cell 0 between the add-photo and cancel-upload images.
     */
    public boolean inUploadingState = false;
    private boolean otherUserAlbums;
    /**
     * Copied into a Holder only when its view is inflated, not on reuse.
     */
    public int startPos = 0;

    private int imgW;

    public class Holder {
        ImageView img;
        public int startPos;
    }

    public UserPhotoAdapter(AbstractUser user) {
        // Only an OtherUser counts as someone else's albums; any other AbstractUser is treated as
        // the current user's own.
        otherUserAlbums = (user instanceof OtherUser);
        mInflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setAlbum(Album album) {
        currentAlbum = album;
    }

    public int getItemSize() {
        return imgW;
    }

    @Override
    public int getCount() {
        if(otherUserAlbums) {
            // With no album this still reports 1 cell, which getView fills with the stub photo.
            return currentAlbum != null ? currentAlbum.photos.size() : 1;
        }
        else {
            // The extra 1 is the add-photo cell at position 0.
            return currentAlbum != null ? 1 + currentAlbum.photos.size() : 1;
        }
    }

    @Override
    public Photo getItem(int position) {
        // Takes a photo index, not an adapter position; for own albums callers subtract 1, as
        // getView does.
        if (currentAlbum == null || position >= currentAlbum.photos.size()) return null;
        return currentAlbum.photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // the "add photo" cell at position 0 is always inflated anew
        if (convertView == null || (position == 0 && !otherUserAlbums)) {
            convertView = mInflater.inflate(R.layout.view_photo, parent, false);
            holder = new Holder();
            holder.img = (ImageView) convertView.findViewById(R.id.view_photo_iv);
            holder.startPos = startPos;
            convertView.setTag(holder);
        }
        else {
            holder = (Holder) convertView.getTag();
        }

        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        // Example: a 1080px-wide parent in portrait gives 1080/4 = 270; in landscape it divides by
        // 7 on a phone or 5 on a tablet.
        imgW = parent.getWidth() / (ALBUM_PHOTOS_NUMBER_IN_ROW + ((LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE) ? (LPApplication.isTablet ? 1 : 3) : 0));
        // With imgW 270, PADDING is 13 and the inner size becomes 257.
        PADDING = imgW / 20;
        params.height = imgW - PADDING;
        params.width = imgW - PADDING;
        ViewGroup.LayoutParams imgParams = holder.img.getLayoutParams();
        imgParams.height = imgW - PADDING;
        imgParams.width = imgW - PADDING;

        // The cell's outer size is the full imgW, in both directions.
        convertView.setLayoutParams(new AbsListView.LayoutParams(imgW, imgW));
        // Keeping the cell and image non-clickable leaves touches for the grid's own item click
        // handling.
        convertView.setClickable(false);
        convertView.setFocusable(false);
        holder.img.setClickable(false);
        holder.img.setFocusable(false);
        if(position == 0 && !otherUserAlbums) {
            if(inUploadingState) {
                holder.img.setImageResource(R.drawable.img_cancel_photo_upload);
                holder.img.setAlpha(.5f);
                convertView.findViewById(R.id.photo_loader_progress).setVisibility(View.VISIBLE);
            }
            else {
                holder.img.setImageResource(R.drawable.img_add_photo);
                holder.img.setAlpha(1f);
                convertView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
            }
        }
        else {
            convertView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
            // For own albums, position 1 maps to photo 0 to skip the add-photo cell.
            Photo photo = getItem(!otherUserAlbums ? position - 1 : position);
            if (photo != null) {
                String photo_url = photo.getImage100x100();
                ImageLoaderHelper.getInstance().loadAndDisplayImage(photo_url, holder.img, R.drawable.stub_default_photo, true, 300, null, null, 5);
                // Alpha is set in both branches because recycled cells keep the alpha from their
                // last photo.
                if(photo.state == Photo.PHOTO_STATE_HIDDEN) {
                    holder.img.setAlpha(.5f);
                }
                else {
                    holder.img.setAlpha(1f);
                }
            } else {
                // A missing photo, for example when the album is null, shows the default stub.
                holder.img.setImageResource(R.drawable.stub_default_photo);
            }
        }

        return convertView;
    }
}
