/*
 * Shows one user on an embedded Google map, with a marker whose icon is the user's avatar clipped
 * into a marker shape. onCreateView restores the user from saved state if none was set, checks
 * Play Services and, on success, requests the map asynchronously. onMapReady then places the
 * camera, adds the marker, draws it once with a default bitmap and again when Glide delivers the
 * avatar. The user id and camera are written in onSaveInstanceState and read back on recreation,
 * and the fragment lifecycle callbacks are forwarded to the MapView. onMapReady dereferences user
 * without a check, so setUser or a saved id must supply it first.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.MercatorHelper;

public class MapViewFragment extends BaseFragment implements OnMapReadyCallback {

		private static final String TAG = "MapViewFragment";
		public static final int MENU_ID_MAPS = 1;

		private Context mContext;
		private MapView mapView;
		private GoogleMap map;
		/**
		 * Set through setUser or reloaded from the saved "other_user_id"; onMapReady reads it
		 * without a null check.
		 */
		private AbstractUser user;
		/**
		 * Kept because onMapReady runs later, after onCreateView has returned, and needs the
		 * bundle to restore the saved camera.
		 */
		private Bundle savedInstanceState;
		/**
		 * Camera update applied when the map became ready, which the menu item animates back to;
		 * after a restore this is the saved camera, not the user's point.
		 */
		private CameraUpdate userInitialPosition;
		private Marker userMarker;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			this.savedInstanceState = savedInstanceState;
			LPApplication.sendGoogleAnalyticsScreenView("GoogleMapsView");
			root = inflater.inflate(R.layout.fragment_map_view, container, false);
			mContext = getActivity();

			// Only when no user was injected through setUser; a missing database row leaves user
			// null.
			if (savedInstanceState != null &&
					savedInstanceState.containsKey("other_user_id") &&
					user == null) {
				OtherUser u = Model.load(OtherUser.class,
						savedInstanceState.getLong("other_user_id", 0L));
				if (u != null) {
					u.initORMData();
					user = u;
				}
			}

			/* init maps google play services */
			try {
				// A failure here only shows a toast; the availability check below still decides
				// whether the map is created.
				MapsInitializer.initialize(getActivity());
			} catch (Exception e) {
				LPApplication.getInstance().showToast(mContext.getResources().getString(R.string.err_maps_init_error), Toast.LENGTH_SHORT);
				Log.e("Address Map", "Could not initialize google play", e);
			}
			// Only SUCCESS creates the map; every other result shows a toast and returns the
			// layout with mapView still null, so the lifecycle forwards below do nothing.
			switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())) {
				case ConnectionResult.SUCCESS:
					mapView = (MapView)root.findViewById(R.id.map_container);
					// MapView needs its own onCreate with the saved bundle before getMapAsync; the
					// callback arrives in onMapReady.
					mapView.onCreate(savedInstanceState);
					if (mapView!= null) {
						mapView.getMapAsync(this);
					}
					break;
				case ConnectionResult.SERVICE_MISSING:
					LPApplication.getInstance().showToast(mContext.getResources().getString(R.string.err_play_google_is_absent), Toast.LENGTH_SHORT);
					break;
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					LPApplication.getInstance().showToast(mContext.getResources().getString(R.string.err_play_google_need_update), Toast.LENGTH_SHORT);
					break;
				default:
					LPApplication.getInstance().showToast(GooglePlayServicesUtil.getErrorString(
							GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())), Toast.LENGTH_SHORT);
					break;
			}
			return root;
		}

		@Override
		public void onMapReady(GoogleMap googleMap) {
			this.map = googleMap;
			// Updates the location and zoom of the MapView
			final PointF point = MercatorHelper.fromPixelToLatLng(user.map_x,  user.map_y, 20.0F);
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(point.x, point.y), 17);

			// restore saved camera position
			if (savedInstanceState != null && savedInstanceState.containsKey("bearing")) {
				cu = CameraUpdateFactory.newCameraPosition(
						new CameraPosition(new LatLng(savedInstanceState.getDouble("latitude"), savedInstanceState.getDouble("longitude")),
								savedInstanceState.getFloat("zoom"), savedInstanceState.getFloat("tilt"), savedInstanceState.getFloat("bearing")));
			}
			map.moveCamera(cu);
			userInitialPosition = cu;

			// Creates a marker user
			userMarker = map.addMarker(new MarkerOptions()
					.title(user.name)
					.snippet(user.getStatus().toString())
					.position(new LatLng(point.x, point.y)));
			// fill marker
			Bitmap defaultBmp = ImageLoaderHelper.getInstance().getDefaultResBitmap(ImageLoaderHelper.getInstance().getDefaultResId(user));
			// The default icon is drawn at once so the marker is never bare while Glide loads;
			// both listener methods return false, leaving Glide's own handling of results in
			// place.
			drawMarker(defaultBmp);
			Glide.with(getActivity())
					.load(user.getAvatar())
					.asBitmap()
					.listener(new RequestListener<String, Bitmap>() {
						@Override
						public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
							return false;}
						@Override
						public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
							return false;
						}
					})
					.into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
							drawMarker(resource);
						}
					});
		}

		/**
		 * Builds the icon in layers on one canvas (mask, avatar clipped to the mask, frame on
		 * top), scales it to 80 dp wide and sets it on userMarker, which must already exist.
		 */
		private void drawMarker(Bitmap bitmap) {
			Bitmap baseMarkerMask = LPApplication.getInstance().loadRawBitmap(R.drawable.img_map_marker_mask);
			Bitmap resultBitmap = Bitmap.createBitmap(baseMarkerMask.getWidth(), baseMarkerMask.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);
			Paint paint = new Paint();
			canvas.drawBitmap(baseMarkerMask, 0f, 0f, paint);

			// searching for the rectangle of drawing avatar
			int centerX = resultBitmap.getWidth()/2;
			int rectTop = 0;
			int rectBottom = 0;
			for (int i = 0; i < resultBitmap.getHeight(); i++) {
				int currentY = i;
				int comparedPixel = resultBitmap.getPixel(centerX, currentY);
				if (comparedPixel == 0) {
					if (rectTop != 0 && comparedPixel == 0) {
						rectBottom = currentY;
						break;
					}
				} else {
					if (rectTop == 0) {
						rectTop = currentY;
					}
				}
			}
			int rectSide = rectBottom - rectTop;
			int rectSideLeft = (resultBitmap.getWidth()-rectSide)/2;
			Rect source = new Rect(rectSideLeft, rectTop, rectSide+rectSideLeft, rectTop+rectSide);

			// draw user`s avatar
			final Paint sourcePaint = new Paint();
			sourcePaint.setAntiAlias(true);
			// SRC_IN keeps avatar pixels only where the mask already drew opaque pixels, so the
			// avatar takes the mask's shape.
			sourcePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// A null or recycled bitmap is replaced by the bundled stub image.
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), R.drawable.stub_default_user_male);
			}
			// The whole avatar is stretched into the square, whatever its aspect ratio.
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), source, sourcePaint);

			// draw marker frame over the avatar
			Paint destPaint = new Paint();
			final Bitmap currentMarkerBitmap = LPApplication.getInstance().loadRawBitmap(R.drawable.img_map_marker);
			canvas.drawBitmap(currentMarkerBitmap, 0f, 0f, destPaint);

			// resize user`s marker
			float wishWidth = LPApplication.getInstance().convertDPtoPX(80) * 100f/resultBitmap.getWidth()/100f;
			resultBitmap = Bitmap.createScaledBitmap(resultBitmap, (int) (resultBitmap.getWidth() * wishWidth), (int) (resultBitmap.getHeight() * wishWidth),
					true);
			userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(resultBitmap));
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only the id is stored; onCreateView reloads the user from the database with it.
			if (user != null && user.getId() != null) {
				outState.putLong("other_user_id", user.getId());
			}
			// These keys are exactly the ones onMapReady reads back when restoring the camera.
			if (map != null && map.getCameraPosition() != null) {
				outState.putFloat("bearing", map.getCameraPosition().bearing);
				outState.putFloat("tilt", map.getCameraPosition().tilt);
				outState.putFloat("zoom", map.getCameraPosition().zoom);
				outState.putDouble("latitude", map.getCameraPosition().target.latitude);
				outState.putDouble("longitude", map.getCameraPosition().target.longitude);
			}
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			/* add back-to-user-location menu item */
			if (getActivity() != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) {
				menu.add(Menu.NONE, MENU_ID_MAPS, Menu.NONE, getString(R.string.str_action_bar_menu_map))
						.setIcon(R.drawable.img_back_to_user_location)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The click is consumed even when animation is not allowed; after one animation the
			// flag is cleared, so further taps do nothing until it is set true again.
			if (item.getItemId() == MENU_ID_MAPS && map != null) {
				if (isAllowItemClick()) {
					map.animateCamera(userInitialPosition);
					setAllowItemClick(false);
				}
				return true;
			}
			return false;
		}

		@Override
		public String getActionBarTitle() {
			// Returns null while detached, since getString needs an attached context.
			if (getActivity() != null) {
				return getString(R.string.str_map);
			}
			return null;
		}

		@Override
		public void cleanUp() { }

		public View getRoot() {
			return root;
		}

		public void setUser(AbstractUser user) {
			this.user = user;
		}

		@Override
		public void onResume() {
			// The null check covers the case where Play Services was unavailable and no MapView
			// was created.
			if (mapView != null) {
				mapView.onResume();
			}
			super.onResume();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (mapView != null) {
				mapView.onDestroy();
			}
		}

		@Override
		public void onLowMemory() {
			super.onLowMemory();
			if (mapView != null) {
				mapView.onLowMemory();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (mapView != null) {
				mapView.onPause();
			}
		}
	}
