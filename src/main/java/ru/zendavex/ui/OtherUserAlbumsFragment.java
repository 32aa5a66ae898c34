/*
 * Shows another user's photo albums as a vertical list of grids, the main album first, and opens
 * locked albums by password. onCreateView restores the user from a saved id if needed and draws
 * any cached albums at once. It then posts loadUserAlbums, which fetches every album in the
 * background, retries locked albums that have a stored passCRC, saves the user and rebuilds the
 * list. A locked, empty album shows a tap target that opens showPasswordDialog, which feeds
 * loadLockedAlbum. Each rebuild also refills allPhotos and photosNumber, so a tapped cell maps to
 * one index across all albums for the photo viewer.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;

import ru.dom2.app.R;
import ru.zendavex.adapter.UserPhotoAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.LPAsyncTask;

public class OtherUserAlbumsFragment extends BaseFragment {

	public static final String TAG = "OtherUserAlbumsFragment";

	private OtherUser user;
	private Activity mContext;
	private View loadingFooterPhotos;
	/**
	 * Merged list of the photos from every shown album, in display order; the photo viewer
	 * receives it with a global index into it.
	 */
	private Album allPhotos = new Album(false); /* Объединенный альбом всех фоток */
	/**
	 * Running count of photos in the albums already laid out, reset on each rebuild; it gives each
	 * adapter its startPos offset.
	 */
	private int photosNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.e(TAG, "onCreateView");

		// Restores from the saved database id only while the field is still empty, so a user
		// passed through setUser takes precedence.
		if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && user == null) {
			OtherUser ouser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0L));
			if (ouser != null) {
				ouser.initORMData();
				user = ouser;
			}
		}

		root = inflater.inflate(R.layout.fragment_other_user_albums, null);

		if (LPApplication.isTablet) {
			// This is a static field, so the five-per-row value reaches every UserPhotoAdapter,
			// and the column math in initHorizontalScroll as well.
			UserPhotoAdapter.ALBUM_PHOTOS_NUMBER_IN_ROW = 5;
		}

		mContext = getActivity();

		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();

		// Create footer
		loadingFooterPhotos = inflater.inflate(R.layout.simple_loading, null);

		// Draws whatever albums the user object already holds before the network load, so cached
		// data shows at once; user must be set by this point.
		if (user.mainAlbum.photos.size() > 0 || user.albums.size() > 0) {
			updatePhotoAlbumUI(user);
		}

		// Deferred to a later pass of the main looper, so the load starts after onCreateView has
		// returned root.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				loadUserAlbums();
			}

		});

		LPApplication.sendFireBaseEvent("profile_show_album", null);
		return root;
	}

	/**
	 * Load albums here
	 */
	@SuppressWarnings("unchecked")
	public void loadUserAlbums() {
		new LPAsyncTask<Void, Void, LPResponse>(null) {

			@Override
			protected void onPreExecute() {
				// Turns the dialog off before calling super, so the footer added to the album list
				// is the loading indicator.
				showDialog = false;
				super.onPreExecute();
				((LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list)).addView(loadingFooterPhotos);
			}

			@Override
			protected LPResponse doInBackground(Void... params) {
				LPResponse resp = LPApplication.getInstance().getAccountService().loadAllAlbum(user);
				if (resp.ok) {
					// Runs on the worker thread; albums with a stored passCRC are retried without
					// a name or password, so a failure here never prompts.
					for (Album album : user.albums) {
						if (album.isLocked() && album.passCRC != null && album.passCRC.length() > 0) {
							loadLockedAlbum(album, null, null);
						}
					}
					user.saveUser();
				}

				return resp;
			};

			@Override
			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);
				// On success the rebuild clears the list with removeAllViews, which also removes
				// the footer; on failure only the footer is removed.
				if (result.ok && user != null) {
					updatePhotoAlbumUI(user);
				} else {
					((LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list)).removeView(loadingFooterPhotos);
				}
			}
		}.executeInThreadPool();
	}

	private void loadLockedAlbum(final Album album, String password, String albumName) {
		// The query result only serves as an existence check; when a row exists, the album's own
		// ORM data is initialized instead.
		Album dbAlbum = new Select().from(Album.class).where("otherUser = ? and id = ?", user.uid, album.id).executeSingle();
		if (dbAlbum != null) {
			album.initORMData();
		}

		new LPAsyncTask<Object, Void, LPResponse>(null) {

			private Album lockedAlbum;
			private String albumPassword;
			private String albumName;
			private String enteredPassword;

			// The parameter order (album, password, name) matches the executeSerial call below.
			protected LPResponse doInBackground(Object... params) {
				lockedAlbum = (Album) params[0];
				albumName = (String) params[2];
				enteredPassword = (String) params[1];

				// A stored passCRC takes priority over a typed password; the typed password is
				// only converted through getAlbumPass when no hash is stored.
				if (lockedAlbum.passCRC != null && lockedAlbum.passCRC.length() > 0) {
					albumPassword = lockedAlbum.passCRC;
				} else {
					albumPassword = LPApplication.getInstance().getAccountService().getAlbumPass(enteredPassword);
				}

				LPResponse resp = LPApplication.getInstance().getAccountService().loadCurrentAlbum(user, lockedAlbum, albumPassword);

				// A still-locked reply stores the album with passCRC cleared, so later loads stop
				// retrying a rejected hash; success stores the working hash.
				if (resp.ok || resp.errno == LPResponse.CUSTOM_ERR_ALBUM_IS_LOCKED) {
					lockedAlbum.otherUser = user;
					lockedAlbum.passCRC = resp.errno == LPResponse.CUSTOM_ERR_ALBUM_IS_LOCKED ? null : albumPassword;
					lockedAlbum.saveAlbum();
				}

				return resp;
			};

			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);
				if (result.ok) {
					updatePhotoAlbumUI(user);
				} else if (albumName != null && enteredPassword != null) {
					if (result.errno == LPResponse.CUSTOM_ERR_ALBUM_IS_LOCKED) {
						// With the "again" prompt, showPasswordDialog shows just a toast; the
						// album's cached photos are then deleted by database id.
						showPasswordDialog(lockedAlbum, albumName, R.string.str_other_user_profile_password_prompt_again);
						if (lockedAlbum.getId() != null) {
							new Delete().from(Photo.class).where("album = ?", lockedAlbum.getId()).execute();
						}
					}
				}
			};
		}.executeSerial(album, password, albumName);
	}

	private void showPasswordDialog(final Album album, final String albumName, final int promptId) {
		UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
			@Override
			public void run() {
				// No dialog appears for a retry prompt, when no activity exists, or when another
				// fragment is current; a retry prompt produces a toast with the album name
				// instead.
				if (promptId == R.string.str_other_user_profile_password_prompt_again
						|| UserHomeActivity.getInstance() == null
						|| !(UserHomeActivity.getInstance().fragment instanceof OtherUserAlbumsFragment)) {
					if (promptId == R.string.str_other_user_profile_password_prompt_again) {
						LPApplication.getInstance().showToast(getString(R.string.str_other_user_profile_password_prompt_again_toast, albumName));
					}

					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);

				final View viewPassword = UserHomeActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_album_password, null);

				((TextView) viewPassword.findViewById(R.id.album_prompt)).setText(Html.fromHtml(getString(promptId, albumName)));
				builder.setView(viewPassword).setPositiveButton(R.string.str_other_user_profile_password_enter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 0);
								String password = ((EditText) viewPassword
										.findViewById(R.id.album_password)).getText()
										.toString().trim();
								// The password is trimmed; an empty entry re-prompts after 350 ms
								// with the retry id, which results in the toast rather than a new
								// dialog.
								if (password.length() > 0) {
									loadLockedAlbum(album, password, albumName);
									dialog.dismiss();
								} else {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											showPasswordDialog(album,
													albumName,
													R.string.str_other_user_profile_password_prompt_again);
										}
									}, 350);
								}
							}
						}).setNegativeButton(
								R.string.str_other_user_profile_password_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
				final AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Hides the keyboard 250 ms after any dismissal, whether from OK, Cancel
						// or an outside tap.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
							}
						}, 250);
					}
				});
				dialog.show();
				LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 0);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (getActivity() == null) {
			return;
		}
		if (newConfig == null) {
			return;
		}

		// Rebuilds every album grid, so column counts and grid heights are recomputed from the
		// current orientation.
		updatePhotoAlbumUI(user);
	}

	private View initHorizontalScroll(final Album album) {
		View root = null;
		// Returns null for an album that has no photos and is not locked, and the caller skips it.
		if (album.photos.size() > 0 || album.isLocked()) {

			LayoutInflater vi = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = vi.inflate(R.layout.view_albums_listview, null);

			final GridView gridView = (GridView) root.findViewById(R.id.gridview);
			// In landscape the column count grows by 1 on tablets and by 3 otherwise; for example,
			// a tablet with 5 per row gets 6 columns in landscape and 5 in portrait.
			int numColumns = UserPhotoAdapter.ALBUM_PHOTOS_NUMBER_IN_ROW + (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? (LPApplication.isTablet ? 1 : 3) : 0);
			gridView.setNumColumns((LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? (LPApplication.isTablet ? 1 : 3) : 0) + (int) UserPhotoAdapter.ALBUM_PHOTOS_NUMBER_IN_ROW);
			gridView.setClickable(true);
			gridView.setFocusable(true);

			final TextView view = (TextView) root.findViewById(R.id.view_albums_header);
			view.setClickable(false);
			view.setFocusable(false);

			final UserPhotoAdapter adapter = new UserPhotoAdapter(this.user);
			adapter.setAlbum(album);
			gridView.setAdapter(adapter);

			String info = album.photos.size() != 0 ? (" (" + album.photos.size() + ") ") : " ";
			String title = album.name != null && album.name.length() > 0 ? album.name : getString(R.string.str_name_album_null);
			view.setText(title + info);

			int dim = LPApplication.getInstance().getSearchPhotoWidth(10, 0, numColumns);
			if (gridView != null) {
				ViewGroup.LayoutParams params = gridView.getLayoutParams();
				// The grid is sized to hold all its rows; for example, 7 photos in 5 columns give
				// ceil(1.4) = 2 rows, so the height is 2 × dim.
				params.height = (int) Math.ceil((double) adapter.getCount() / numColumns) * dim;
			}

			// The password overlay is shown only for a locked album that has nothing loaded yet.
			if (album.isLocked() && (album.photos == null || album.photos.size() == 0)) {
				root.findViewById(R.id.view_albums_password).setVisibility(View.VISIBLE);

				final View passwordView = root.findViewById(R.id.album_root);
				passwordView.setClickable(true);
				passwordView.setFocusable(true);
				passwordView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Dims the overlay while it is pressed or dragged, and restores it on
						// release, where the click is fired by hand and the event consumed.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
							passwordView.setAlpha(0.5f);
							return false;
						case MotionEvent.ACTION_UP:
							passwordView.performClick();
							passwordView.setAlpha(1f);
							return true;
						default:
							passwordView.setAlpha(1f);
							return false;
						}
					}
				});
				final String title1 = title;
				passwordView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPasswordDialog(album, title1, R.string.str_other_user_profile_password_prompt);
					}
				});
			}

			// startPos is the number of photos in the albums laid out earlier; for example, a main
			// album with 4 photos makes the next album's cell 2 map to index 6 of allPhotos.
			adapter.startPos = photosNumber;
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The flag blocks a second viewer from opening on rapid taps; it is cleared
					// here and restored outside this class.
					if (isAllowItemClick()) {
						ViewUserAlbumsPhotoFragment someFragment = new ViewUserAlbumsPhotoFragment();
						someFragment.setUser(user);
						someFragment.setUserAlbum(allPhotos);
						someFragment.setCurrentPosInAlbum(position + ((UserPhotoAdapter.Holder) v.getTag()).startPos);
						UserHomeActivity.addFragment(someFragment, ViewUserAlbumsPhotoFragment.class.getName(), false);
						setAllowItemClick(false);
					}
				}
			});
			adapter.notifyDataSetChanged();
		}
		return root;
	}

	/**
	 * Synchronized, and the counters are reset first, so each rebuild computes offsets from zero.
	 */
	private synchronized void updatePhotoAlbumUI(final OtherUser user) {
		if (isDetached()) {
			return;
		}
		View fragment = null;
		photosNumber = 0;
		allPhotos.photos.clear();
		LinearLayout linLay = (LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
		if (linLay != null) {
			linLay.removeAllViews();
			// The main album goes first, so its photos occupy allPhotos from index 0 and later
			// albums follow in list order.
			fragment = initHorizontalScroll(user.mainAlbum);
			if (fragment != null) {
				linLay.addView(fragment);
				photosNumber += user.mainAlbum.photos.size();
				allPhotos.photos.addAll(user.mainAlbum.photos);
			}

			for (Album album : user.albums) {
				fragment = initHorizontalScroll(album);
				if (fragment != null) {
					linLay.addView(initHorizontalScroll(album));

					// A locked album with no photos gets a view but adds nothing to the count or
					// to allPhotos.
					if (album.photos.size() > 0) {
						photosNumber += album.photos.size();
						allPhotos.photos.addAll(album.photos);
					}
				}
			}
		}
	}

	public void cleanUp() {
	}

	@Override
	public String getActionBarTitle() {
		if (getActivity() != null) {
			return getString(R.string.str_name_albums);
		}
		return null;
	}

	public void setUser(OtherUser u) {
		// Prefers the stored copy matched by uid; an unknown user is saved first, so it has a
		// database id for onSaveInstanceState.
		OtherUser dbUser = new Select().from(OtherUser.class).where("uid = ?", u.uid).executeSingle();
		if (dbUser != null) {
			dbUser.initORMData();
			user = dbUser;
		} else {
			this.user = u;
			this.user.saveUser();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id exists only after the user has been saved, so an unsaved user is not restored
		// after recreation.
		if (user != null && user.getId() != null) {
			outState.putLong("other_user_id", user.getId());
		}
	}

}
