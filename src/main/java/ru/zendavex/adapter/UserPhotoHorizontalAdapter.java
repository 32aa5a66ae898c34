/*
 * Adapter that shows photo thumbnails in a horizontal list, where tapping a photo that belongs to
 * an album opens the album viewer at that photo. Each row is inflated fresh, and its image is
 * loaded asynchronously through the shared image loader. Clicks are gated by the parent fragment's
 * allow-click flag, which is cleared once the viewer has been pushed. The photo list is the
 * caller's own list: addData and clearData change it in place.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Photo;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.UserCurrentAlbumViewFragment;
import ru.zendavex.ui.UserHomeActivity;

public class UserPhotoHorizontalAdapter extends BaseAdapter implements IAddData<Photo> {

    private static final String TAG = PhotosListHorizontalAdapter.class.getSimpleName();

    private final LayoutInflater mInflater;
    private ArrayList<Photo> list;
    private final Context mContext;
    private WeakReference<Fragment> parentFragment;
    private HListView viewList;

    /**
     * Keeps the caller's list by reference, so later changes made through addData or clearData are
     * visible to the caller. The parent is held weakly so the adapter does not keep the fragment
     * alive.
     */
    public UserPhotoHorizontalAdapter(Context context, ArrayList<Photo> addedPhotosList, HListView viewList, Fragment parent) {
        list = addedPhotosList;
        mContext = context;
        this.viewList = viewList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.parentFragment = new WeakReference<>(parent);
        views.ensureCapacity(list.size());
    }

    /**
     * Per-position slots that getView pads up to the requested position and addData resets.
     */
    private ArrayList<WeakReference<View>> views = new ArrayList<>();

    public ArrayList<Photo> getItems() {
        return this.list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return list != null ? list.size() : 0;
    }

    @Override
    public Photo getItem(int position) {
        // Positions past the end return null. A negative index passes this check, but list.get
        // then throws, and that exception is caught below, so null is returned in that case too.
        if (position >= list.size())
            return null;
        Photo result = null;
        try {
            result = list.get(position);
        } catch (IndexOutOfBoundsException e) {
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        final Photo photo = getItem(position);

        // Pads with nulls until the index exists: with an empty list and position 2, three nulls
        // are added.
        while (views.size() <= position) {
            views.add(null);
        }

        // The recycled view is ignored, so every call inflates a new row.
        View view = mInflater.inflate(R.layout.view_row_photo_list_horiz, parent, false);
        Holder holder = new Holder();

        holder.img = (ImageView) view.findViewById(R.id.search_result_horiz_item_btn_image);
        view.setTag(holder);
        // Loads the photo's 640x480 image into the row, passing the stub drawable, 100 dp
        // converted to pixels and 300.
        ImageLoaderHelper.getInstance().loadFittedImage(photo.getImage640x480(), holder.img,
                R.drawable.img_photos_icon_stub, true, 0, LPApplication.getInstance().convertDPtoPX(100), 300, null);

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap if the fragment has been collected or currently disallows
                // clicks. The cast assumes the parent is a BaseFragment.
                if (parentFragment.get() == null || !((BaseFragment)parentFragment.get()).isAllowItemClick())
                    return;
                // Reads the item again at click time, because addData may have replaced the list
                // after the row was built.
                if (getItem(position) == null)
                    return;
                if (getItem(position).album != null) {
                    UserCurrentAlbumViewFragment frag = new UserCurrentAlbumViewFragment();
                    frag.setUserAlbum(getItem(position).album);
                    // start the album at the clicked photo
                    int pos = 0;
                    // Compares by identity, so pos counts the album entries before this exact
                    // object. For example, a photo third in the album gives 2; if it is not found,
                    // pos equals the album size.
                    for (Photo p : getItem(position).album.photos) {
                        if (p == getItem(position))
                            break;
                        pos++;
                    }
                    frag.setStartPos(pos);
                    // After pushing the viewer, the parent's clicks are disabled so further taps
                    // do nothing until the parent re-enables them.
                    UserHomeActivity.addFragment(frag, "ru.zendavex.ui.UserCurrentAlbumViewFragment", false);
                    ((BaseFragment)parentFragment.get()).setAllowItemClick(false);
                }
            }
        });

        return view;
    }

    @Override
    public void addData(Collection<? extends Photo> newItems) {
        if (newItems != null) {
            // A null argument leaves the data untouched. Otherwise the shared list's contents are
            // replaced rather than appended.
            clearData();
            list.addAll(newItems);
            views.clear();
            views.ensureCapacity(list.size());
        }
    }

    /**
     * Empties only the shared list and leaves the view slots as they are.
     */
    public void clearData() {
        list.clear();
    }

    private class Holder {
        ImageView img;
    }
}
