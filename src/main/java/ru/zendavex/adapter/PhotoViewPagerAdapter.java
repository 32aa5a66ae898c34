/*
 * Feeds a ViewPager with full-screen, zoomable pages, one per photo in mPhotos. setPhotos or
 * addPhotos fill that list. instantiateItem inflates a page, configures its LPImageViewTouch and
 * starts loading the 640x480 image through ImageLoaderHelper. A per-page listener toggles the
 * progress indicator and stub image and retries failed loads. Because getItemPosition always
 * returns POSITION_NONE, every notifyDataSetChanged makes the pager rebuild all of its pages. Call
 * setPhotoStubResId before pages load so the stub has an image.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.ui.LPImageViewTouch;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.ui.ViewUserFragment;
import ru.zendavex.view.LPViewPager;

public class PhotoViewPagerAdapter extends PagerAdapter{
	private List<Photo>mPhotos=new ArrayList<>();
	/**
	 * Fixed in the constructor; when true, only the drawer list is handed to the zoom view.
	 */
	private boolean isViewAlbumMode=false;
	private final LayoutInflater mInflater;
	private Activity mContext;
	/**
	 * Held weakly so the adapter does not keep the fragment or pager alive; get() may return null
	 * later.
	 */
	private WeakReference<Fragment>parentFragment;
	private WeakReference<LPViewPager>parentPager;
	private View root;
	private int photoStubResId;
	
	public PhotoViewPagerAdapter(Activity context, View root, Fragment parentFragment, LPViewPager parentPager, int photoId){
		this.mInflater = context.getLayoutInflater();
		this.mContext=context;
		this.root=root;
		this.parentFragment=new WeakReference<>(parentFragment);
		this.parentPager=new WeakReference<>(parentPager);
		if(parentFragment instanceof ViewUserFragment){
			// mode 2: viewing album photos
			if((((ViewUserFragment)parentFragment).getMode()==2)){
				isViewAlbumMode=true;
			} else {
				isViewAlbumMode=false;
			}
		}else{
			isViewAlbumMode=false;
		}
	}
	
	@Override
	public  View instantiateItem(ViewGroup container, int position) {
		// Out-of-range positions add no page and return null.
		if (mPhotos!=null && position<mPhotos.size()) {
			final Photo photo = (Photo)mPhotos.get(position);
			View v=mInflater.inflate(R.layout.view_user_photo, null);
			final LPImageViewTouch icon=(LPImageViewTouch)v.findViewById(R.id.view_user_photo_img_view_touch_photo);
			// Zoom stays off until the image arrives: display type NONE with double tap disabled,
			// switched on in onLoadingComplete.
			icon.setMinScale(1.0f);
			icon.setMaxScale(12.0f);
			icon.setDoubleTapEnabled(false);
			icon.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
			if(root!=null){
				if(isViewAlbumMode){
					// On phones the array entry is null rather than the drawer list.
					icon.setViews(new View[]{LPApplication.isTablet?UserHomeActivity.getInstance().drawerAdapter.drawerList:null});
				}else{
					icon.setViews(new View[]{LPApplication.isTablet?UserHomeActivity.getInstance().drawerAdapter.drawerList:null, root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper), root.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel), root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel)});
					}
				}
			ImageLoadingListener imageLoadingListener = new ImageLoadingListener(){
				// Shared by all retries of this page because the listener passes itself again. The
				// post-decrement allows three retries: 3, 2 and 1 pass and 0 stops.
				int tryCount=3;
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					icon.setDoubleTapEnabled(false);
					v.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
					ImageView stub=(ImageView)v.findViewById(R.id.loading_stub);
					stub.setVisibility(View.VISIBLE);
					stub.setImageResource(photoStubResId);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view) {
					// On failure the progress indicator is hidden but the stub stays visible.
					turnOffLoadingMessage(v, true);
					if(tryCount--> 0){
					ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(),icon, 0 ,true, 300 , null, this, 5);
					}
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, GlideDrawable resource) {
					turnOffLoadingMessage(v, false);
					icon.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
					icon.setDoubleTapEnabled(true);
					}
				};
		
		ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(),icon, 0, true, 300 , null, imageLoadingListener, 5);
		container.addView(v);
		return v;
		}
		return null;
	}

	@Override
	public int getCount() {
		return mPhotos!=null?mPhotos.size():0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}
	
	 @Override
	 public void destroyItem(ViewGroup container, int position, Object object) {
	     ((ViewPager) container).removeView((View) object);
	 }
	 
	/**
	 * Returns true when nothing changed and the current list was kept, false when mPhotos was
	 * replaced. The caller decides whether to notify.
	 */
	public  boolean setPhotos(Album album, int currentPosInAlbum) {
			boolean changeNotNeeded=false;
			// Works on a copy so reordering leaves album.photos untouched.
			List<Photo>photos=new ArrayList<>(album.photos);
			Log.v("TEST","parentFragment.get():"+parentFragment.get());
			// Outside ViewUserAlbumsPhotoFragment, and also when the weak reference is already
			// cleared, the photo found by getPhotoById(currentPosInAlbum) is moved to the front.
			// Example: [a, b, c] with b found becomes [b, a, c].
			if(!(parentFragment.get() instanceof ViewUserAlbumsPhotoFragment)){
				Photo photo=album.getPhotoById(currentPosInAlbum);
				if(photo!=null){
				int index=photos.indexOf(photo);
				photos.remove(index);
				photos.add(0,photo);
			}
			}
			// The lists count as equal only with the same size and the same mUrl at every index.
			// [a, b] against [b, a] is a change.
			if(mPhotos.size()==photos.size()){
			changeNotNeeded=true;
				for(int i=0;i<mPhotos.size();i++){
					if(!(mPhotos.get(i).mUrl.equals(photos.get(i).mUrl))){
						changeNotNeeded=false;
						break;
					}
				}
			}
			if(!changeNotNeeded){
			 this.mPhotos.clear();
			 this.mPhotos.addAll(photos);
			}
			return changeNotNeeded;
	}
	public void clearPhotos() {
		if(mPhotos!=null){
			mPhotos.clear();
		}
	}
	public void addPhotos(List<Photo> photos) {
		mPhotos.addAll(photos);
	}
	
	public Photo getItem(int position) {
		// Returns null past the end instead of throwing.
		return position>=getCount()?null:mPhotos.get(position);
	}
	@Override
	public int getItemPosition(Object object){
		// Forces the pager to discard and re-instantiate every page on notifyDataSetChanged, so
		// reordered lists never show stale pages.
		return POSITION_NONE;
	}
	/**
	 * Always hides the progress indicator; hides the stub only on success, leaving it as the error
	 * image.
	 */
	private void turnOffLoadingMessage(View v, boolean showErrorMessage){
		if(v!=null){
		View progress=v.findViewById(R.id.image_loader_progress);
		if(progress!=null){
			progress.setVisibility(View.GONE);
		}
		if(!showErrorMessage){
			View stub=v.findViewById(R.id.loading_stub);
			if(stub!=null){
				stub.setVisibility(View.GONE);
			}
			}
		}
	}
	/**
	 * Read each time a page starts loading, so a new value only affects pages loaded afterwards.
	 */
	public void setPhotoStubResId(int photoNoPhotoResId) {
		this.photoStubResId=photoNoPhotoResId;
	}
}
