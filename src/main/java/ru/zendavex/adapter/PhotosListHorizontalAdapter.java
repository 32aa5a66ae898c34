/*
 * Shows a user's photos as a horizontal list of thumbnails. A tap opens
 * ViewUserAlbumsPhotoFragment on a new Album holding every current item, starting at the tapped
 * position. The list is the caller's ArrayList, held by reference, so addData and clearData change
 * the caller's list too. Neither method calls notifyDataSetChanged, so the caller refreshes the
 * list.
 */
package ru.zendavex.adapter;

import android.content.Context;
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
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;

public class PhotosListHorizontalAdapter extends BaseAdapter implements IAddData<Photo>{
    private static final String TAG = "PhotosListHorizontalAdapter";
    private ArrayList<Photo> list;
    /**
     * Kept at least one slot past the highest position requested by getView, padded with null, and
     * emptied whenever addData adds photos.
     */
    private ArrayList<WeakReference<View>> views = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final Context mContext;
	private OtherUser otherUser;
	private HListView viewList;

    public PhotosListHorizontalAdapter(final Context context, final ArrayList<Photo> arrayList, final OtherUser otherUser, final HListView viewList) {
        list = arrayList;
        mContext=context;
        this.otherUser=otherUser;
        this.viewList=viewList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        views.ensureCapacity(arrayList.size());
    }

    public ArrayList<Photo> getItems(){
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Photo getItem(int position) {
        // Positions past the end, and negative ones via the caught exception, yield null.
        if(position>=list.size())
        	return null;
        Photo photo = null;
        try {
            photo = list.get(position);
        }
        catch (IndexOutOfBoundsException ignored) {}
        return photo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public android.view.View getView(int position, View convertView, ViewGroup parent) {
        final Photo item = getItem(position);
        // Pads with null so index position exists for later use.
        while(views.size()<=position)
            views.add(null);
		Holder holder;
		
            // A fresh row is inflated on every call; convertView is never reused.
            convertView = mInflater.inflate(R.layout.view_row_photo_list_horiz,parent, false);
            holder = new Holder();
            holder.img = (ImageView)convertView.findViewById(R.id.search_result_horiz_item_btn_image);
            convertView.setTag(holder);
		
		// The thumbnail is fitted to a height of 100 dp converted to pixels, with a stub drawable
		// shown until the image loads.
		ImageLoaderHelper.getInstance().loadFittedImage(item.getImage640x480(),holder.img, R.drawable.img_photos_icon_stub, true, 0, LPApplication.getInstance().convertDPtoPX(100), 300, null);
		holder.img.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						ViewUserAlbumsPhotoFragment frg=new ViewUserAlbumsPhotoFragment();
						frg.setUser(otherUser);
						Album album= new Album();
						// The album is built when the thumbnail is tapped, so photos added later
						// through addData are included.
						album.photos.addAll(getItems());
						frg.setUserAlbum(album);
						frg.setCurrentPosInAlbum(position);
						UserHomeActivity.addFragment(frg, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
					}
			});
				
        return convertView;
    }

    @Override
    public void addData(final Collection<? extends Photo> collection) {
        if(collection!=null){
            list.addAll(collection);
            // Cleared because positions now refer to the grown list; capacity is reserved for its
            // new size.
            views.clear();
            views.ensureCapacity(list.size());
        }
    }

    /**
     * Leaves views untouched.
     */
    public void clearData() {
        list.clear();
    }

    private class Holder {
        ImageView img;
    }
}
