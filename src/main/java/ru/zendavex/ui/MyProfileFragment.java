/*
 * Shows the signed-in user's own profile: a header with name, status, location, premium state,
 * rank, wallet and avatar, then horizontal strips of photos and gifts, then a list of
 * questionnaire blocks. onCreateView wires the header and buttons, then calls refreshAndUpdateUi,
 * which redraws cached photos, reloads the account and albums in the background, and rebuilds the
 * info list from the user's blocks on a second background task. The same refresh runs again after
 * a successful upload and on back navigation. Upload state from the base class (albumToUpload,
 * currentUploadingTask) decides whether the add-photo button opens a picker or cancels the running
 * upload. startMode lets a caller open the camera or gallery once the reload has finished.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.dom2.app.R;
import ru.zendavex.adapter.BlocksAdapter;
import ru.zendavex.adapter.IAddData;
import ru.zendavex.adapter.UserGiftHorizontalAdapter;
import ru.zendavex.adapter.UserPhotoHorizontalAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.gift.UserGift;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.GiftManager;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Most click handlers here check isAllowItemClick and then call setAllowItemClick(false), so a
 * quick second tap cannot open the same screen twice.
 */
public class MyProfileFragment extends BaseUploadPhotoFragment {

	/**
	 * Inflated header view; it is filled by setUserInfo and added as the list's header, so it
	 * scrolls together with the info blocks.
	 */
	private View header;
	private ImageButton uploadButton;
	/**
	 * Receives the flat list of titles and attributes that the second background task in
	 * refreshAndUpdateUi builds.
	 */
	private BlocksAdapter mInfoAdapter;
	public HListView photoListView;
	/**
	 * Account user, read in onCreateView; every view here reads from it and the status editor
	 * writes back into it.
	 */
	private User user;
	public static final int MENU_ID_USER_PROFILE_HEADER = Menu.FIRST;
	public static final int START_MODE_NORMAL = 0;
	public static final int START_MODE_TAKE_SHOT_FROM_CAMERA = 1;
	public static final int START_MODE_TAKE_SHOT_FROM_GALLERY = 2;
	/**
	 * Read after the account reload: CAMERA or GALLERY opens that picker for the main album, and
	 * it then goes back to NORMAL, so it applies to one refresh only.
	 */
	private int startMode = START_MODE_NORMAL;
	private UserGiftListAdapter giftListEndlessAdapter;
	public UserPhotoHorizontalAdapter photosListAdapter;
	private WeakReference<Fragment> currentFragment = new WeakReference<Fragment>(this);

	public MyProfileFragment() {
		super();
		// Marks this fragment as a root screen for the hosting activity's navigation.
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LPApplication.sendGoogleAnalyticsScreenView("Profile");

		// The whole setup below is in one try block, so an exception leaves the listeners after
		// that point unset and still returns root.
		root = inflater.inflate(R.layout.fragment_my_profile, null);
		try {
			context = getActivity();

			// Publishes this root to the host activity before the menu indicator is rebuilt, so
			// the rebuild sees this screen.
			UserHomeActivity.currentInflatedRoot = root;
			UserHomeActivity.getInstance().recreateMenuIndicator();

			user = LPApplication.getInstance().getAccountService().getUser();
			// The header must be filled before addHeaderView, because the list shows it as it is
			// when added.
			header = inflater.inflate(R.layout.include_my_profile_header, null);
			setUserInfo(header);

			final ListView userListView = (ListView) root.findViewById(R.id.user_profile_list);
			mInfoAdapter = new BlocksAdapter(context, R.layout.view_otheruser_profile_chapter_header, R.layout.view_otheruser_profile_block_attribut);

			userListView.addHeaderView(header);
			userListView.setAdapter(mInfoAdapter);

			// Tints the view with a mostly transparent colour (alpha 0x1f) while pressed or
			// dragged and turns it white on any other action; returning false lets the click
			// listener still fire.
			final OnTouchListener touchListener = new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
						v.setBackgroundColor(0x1f33b5e5);
					} else {
						v.setBackgroundColor(Color.WHITE);
					}
					return false;
				}
			};

			View btn = root.findViewById(R.id.wallet);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isAllowItemClick()) {
						LPApplication.sendFireBaseEvent("myprofile_show_wallet", null);
						LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "18");
						LPApplication.getInstance().getAccountService().showRefillWallet();
						setAllowItemClick(false);
					}
				}
			});

			// The gift strip is set up only for users who have gifts; otherwise the whole gift
			// container is hidden.
			if (user.hasGifts) {
				GiftManager manager = new GiftManager(user.login);
				HListView listView = (HListView) root.findViewById(R.id.gifts);
				// The horizontal adapter starts empty; the endless wrapper below fills it page by
				// page through GiftManager.
				UserGiftHorizontalAdapter adapter = new UserGiftHorizontalAdapter(getActivity(), new ArrayList<UserGift>(), this, listView);
				giftListEndlessAdapter = new UserGiftListAdapter(getActivity(), adapter, manager, listView);
				listView.setAdapter(giftListEndlessAdapter);
				root.findViewById(R.id.all_gifts_container).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isAllowItemClick()) {
							MyGiftsFragment fragment = new MyGiftsFragment();
							fragment.setMode(1);
							fragment.setUserLogin(user.login);
							UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.MyGiftsFragment", false);
							setAllowItemClick(false);
						}
					}
				});
			} else {
				root.findViewById(R.id.all_gifts_container).setVisibility(View.GONE);
			}
			root.findViewById(R.id.stickers).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isAllowItemClick()) {
						UserHomeActivity.addFragment(new StickerSetFragment(), "ru.zendavex.ui.StickerSetFragment", false);
						setAllowItemClick(false);
					}
				}
			});

			btn.setOnTouchListener(touchListener);

			// The buy handler is attached only for non-premium users; setUserInfo also hides this
			// button for premium users.
			if (!user.isStar) {
				root.findViewById(R.id.button_premium).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isAllowItemClick()) {
							ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
							postData.add(new BasicNameValuePair("origin", "organic"));
							postData.add(new BasicNameValuePair("event", "purchase"));
							
							LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "19");
							// Builds the purchase runnable with origin and event parameters and
							// runs it straight away.
							LPApplication.getInstance().getAccountService().setBuyPremiumListener(null, 0, false, postData).run();

							setAllowItemClick(false);
							LPApplication.sendFireBaseEvent("myprofile_show_premium", null);
						}
					}
				});
			}

			uploadButton = (ImageButton) root.findViewById(R.id.button_add_photo);

			uploadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// No album being uploaded means idle: show the camera/gallery menu. Otherwise
					// a tap cancels the current upload, but only when the task says it can be
					// cancelled.
					if (albumToUpload == null) {
						PopupMenu popup = new PopupMenu(context, v);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.add_photo_popup_menu, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// Uploads started from this menu always go to the main album.
								preSelectedAlbumToUpload = user.mainAlbum;
								switch (item.getItemId()) {
									case R.id.take_camera_shot:
										openCamera();
										break;
									case R.id.select_from_gallery:
										openGallery();
										break;
								}
								return true;
							}
						});
						popup.show();
					} else if (currentUploadingTask != null && currentUploadingTask.isCancelable()) {
						// The cancel work is posted to the handler instead of done inside the
						// click, then clears albumToUpload so the next tap shows the menu again
						// and puts the button and spinner back to idle.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								currentUploadingTask.lpCancel();
								albumToUpload = null;
								setAllowItemClick(false);
								updatePhotoUI();
								LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
								uploadButton.setImageResource(R.drawable.img_add_photo);
								uploadButton.setAlpha(1.0f);
								root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
							}
						});
					}
				}
			});

			// Only users with a geo position get a map link; setUserInfo makes the location icons
			// invisible for the rest.
			if (user.hasGeoPos()) {
				root.findViewById(R.id.profile_header_location).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isAllowItemClick()) {
							MapViewFragment fragment = new MapViewFragment();
							fragment.setUser(user);
							UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.MapViewFragment", false);
							setAllowItemClick(false);
						}
					}
				});
			}

			refreshAndUpdateUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}

	/**
	 * Needs an attached activity, because both tasks and the photo redraw use it.
	 */
	private void refreshAndUpdateUi() {
		if (getActivity() == null) {
			return;
		}

		// Draws whatever photos are already cached right away, so the strip is not empty while the
		// reload runs.
		if (user != null && (user.mainAlbum.photos.size() > 0 || user.albums.size() > 0)) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updatePhotoUI();
				}
			});
		}

		// Reload task with no progress dialog and no cancel; it runs on the thread pool.
		new LPAsyncTask<Void, Void, LPResponse>(context) {

			@Override
			protected void onPreExecute() {
				showDialog = false;
				setCancelable(false);
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... params) {
				// While an upload album is set, the network reload is skipped and a new LPResponse
				// is returned as it is.
				if (albumToUpload != null) {
					return new LPResponse();
				}

				// Starts as an internet-failure error, so when a pending profile change cannot be
				// saved, initUser is skipped and this error is returned.
				LPResponse response = new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
				// Local edits, such as the status text, are saved first so that initUser does not
				// overwrite them with server data.
				if (LPApplication.getInstance().isProfileChanged()) {
					UserHomeActivity.getInstance().saveProfileSync();
				}

				if (!LPApplication.getInstance().isProfileChanged()){
					response = LPApplication.getInstance().getAccountService().initUser();
				}

				// Each load runs only if the one before it succeeded: initUser, then main album,
				// then all albums.
				if (response.ok)
					response = LPApplication.getInstance().getAccountService().loadUserMainAlbum();
				if (response.ok)
					response = LPApplication.getInstance().getAccountService().loadUserAllAlbum();
				// The user is saved locally only in normal mode.
				if (response.ok && startMode == START_MODE_NORMAL)
					LPApplication.getInstance().getAccountService().getUser().saveUser();

				return response;
			}

			@Override
			protected void onPostExecute(LPResponse response) {
				super.onPostExecute(response);
				// Ignored when the load failed or the fragment is detached; startMode then stays
				// as it was for the next refresh.
				if (response.ok && isAdded()) {
					Album album = albumToUpload;
					if (startMode == START_MODE_TAKE_SHOT_FROM_CAMERA) {
						// The picker is opened through the activity's state handler with the main
						// album preselected, the same as choosing it from the add-photo menu.
						UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
							@Override
							public void run() {
								preSelectedAlbumToUpload = user.mainAlbum;
								openCamera();
							}
						});
					} else if (startMode == START_MODE_TAKE_SHOT_FROM_GALLERY) {
						UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
							@Override
							public void run() {
								preSelectedAlbumToUpload = user.mainAlbum;
								openGallery();
							}
						});
					} else {
						// In normal mode the photo strip, header and drawer items are redrawn from
						// the reloaded user.
						updatePhotoUI();
						setUserInfo(header);
						if (UserHomeActivity.getInstance() != null) {
							UserHomeActivity.getInstance().drawerAdapter.notifyDataSetChanged();
						}
					}
					setStartMode(START_MODE_NORMAL);
				}
			}
		}.executeInThreadPool();


		// Builds the info list off the UI thread from the user passed to executeInThreadPool; any
		// exception is logged and the blocks built so far are returned.
		new LPAsyncTask<User, String, List<BlocksAdapter.BlockElement>>(null) {
			@Override
			protected List<BlocksAdapter.BlockElement> doInBackground(User... params) {
				List<BlocksAdapter.BlockElement> blocks = new ArrayList<BlocksAdapter.BlockElement>();
				try {
					User user = params[0];
					List<UserBlock> blocksList = user.getBlocks();
					String pol = "";
					String bage = "";
					String tage = "";
					String purp = "";
					String who = "";
					String selfwr = "";
					StringBuilder strPersonalBlock = new StringBuilder();

					// Index where the first "me" attribute was added; the combined personal entry
					// goes there, or at 1 if there was none.
					int mainMeetBlockPos = -1;

					// Добавляю основные параметры моего профиля
					UserBlock block = user.getBlocksMap().get("meet");
					ProfileBlock profileBlock = ProfileManager.getBlocks().get("meet");
					// The "meet" title always goes first at index 0, even before the loop; inserts
					// below at fixed positions 1 to 3 count on that.
					blocks.add(new BlocksAdapter.BlockTitle(block, profileBlock.getChapterHeader(), null));

					for (UserBlock blk : blocksList) {
						// Balance and photo blocks and disabled blocks add nothing to the list.
						if (blk.name.equals("balance") || blk.name.equals("photo") || !blk.isEnable()) {
							continue;
						}
						// Every other block with a chapter header gets its own title; only "self"
						// has a title whose tap opens the self-description editor.
						if (!"meet".equals(blk.name) && ProfileManager.getBlocks().get(blk.name).hasChapterHeader()) {
							final boolean needButtons = "self".equals(blk.name);
							final OnClickListener listener = needButtons ? new OnClickListener() {
								@Override
								public void onClick(View view) {
									if (isAllowItemClick()) {
										MyQuestionnaireFragment fragment = new MyQuestionnaireFragment();
										fragment.setMode(MyQuestionnaireFragment.MODE_EDIT_SELF);
										UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.MyQuestionnaireFragment", false);
										setAllowItemClick(false);
										LPApplication.sendFireBaseEvent("myprofile_form_show_about", null);
									}
								}
							} : null;
							block = user.getBlocksMap().get(blk.name);
							profileBlock = ProfileManager.getBlocks().get(blk.name);
							blocks.add(new BlocksAdapter.BlockTitle(block, profileBlock.getChapterHeader(), listener));
						}
						profileBlock = ProfileManager.getBlocks().get(blk.name);
						for (UserBlockAttr attr : blk.getListAttr()) {
							// Attributes with empty raw values are skipped before any formatting.
							if (attr.getValue().length() == 0){
								continue;
							}

							ProfileAttrAbstract paa = profileBlock.getElements().get(attr.name);
							String attrDescription = ProfileManager.getBlocks().get(blk.name).getElements().get(attr.name).description;
							// When the profile attribute has a non-empty format string, the
							// converted value is placed into it; otherwise the converted value is
							// used as it is.
							String attrValue = (paa.format != null && paa.format.length() > 0 ? String.format(paa.format, paa.convertValueToString(user, attr)) : paa.convertValueToString(user, attr));
							BlocksAdapter.BlockAttribut blockAttribut = new BlocksAdapter.BlockAttribut(blk, attr, attrDescription, attrValue, null);
							// These meet attributes are not listed one by one; they are saved here
							// and combined into the search summary after the loop.
							if (attr.name.equals("m_pol")) {
								pol = blockAttribut.value;
								// Swaps resource phrases in the gender text for other resource
								// phrases so that it reads right inside the summary.
								pol = pol.replace(getString(R.string.str_man_for_replace), getString(R.string.str_man_replacement)).replace(getString(R.string.str_women_for_replace), getString(R.string.str_women_replacement));
							} else if (attr.name.equals("m_bage")) {
								bage = blockAttribut.value;
							} else if (attr.name.equals("m_tage")) {
								tage = blockAttribut.value;
							} else if (attr.name.equals("m_purp")) {
								purp = blockAttribut.value;
								// Turns the stored purpose list into commas, e.g. "a;b" becomes
								// "a,b".
								purp = purp.replace(";", ",");
							} else if (attr.name.equals("m_purp_new")) {
								// not listed on its own
							} else if (attr.name.equals("m_who")) {
								who = blockAttribut.value;
							} else if (attr.name.equals("selfwr")) {
								selfwr = blockAttribut.value;
							} else if ("type".equals(blk.name)) {
								if (blockAttribut.value.length() > 0) {
									strPersonalBlock.append(blockAttribut.value);
									strPersonalBlock.append(", ");
								}
							} else {
								// "me" attributes are shown under the "personal" block with an
								// empty-valued copy of the attribute, keeping the original title
								// and value.
								if ("me".equals(blk.name)) {
									UserBlock fakeBlock = user.getBlocksMap().get("personal");
									UserBlockAttr fakeAttr = new UserBlockAttr(attr.name, "");
									blockAttribut = new BlocksAdapter.BlockAttribut(fakeBlock, fakeAttr, blockAttribut.title, blockAttribut.value, null);
									if (mainMeetBlockPos < 0) {
										mainMeetBlockPos = blocks.size();
									}
								}
								// Blank formatted values are dropped even though the raw value was
								// not empty.
								if (blockAttribut.value != null && blockAttribut.value.trim().length() > 0) {
									blocks.add(blockAttribut);
								}
							}
						}
					}

					// Tapping the combined personal line or its placeholder opens the
					// questionnaire in about-edit mode.
					final OnClickListener mainProfileListener = new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (isAllowItemClick()) {
								MyQuestionnaireFragment fragment = new MyQuestionnaireFragment();
								fragment.setMode(MyQuestionnaireFragment.MODE_EDIT_ABOUT);
								UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.MyQuestionnaireFragment", false);
								setAllowItemClick(false);
								LPApplication.sendFireBaseEvent("myprofile_form_show_main", null);
							}
						}
					};
					if (strPersonalBlock.length() > 0) {
						UserBlockAttr attrType = new UserBlockAttr("type", "");
						// Cuts off the trailing separator, e.g. "calm, tall, " becomes "calm,
						// tall".
						BlocksAdapter.BlockAttribut blockAttribut = new BlocksAdapter.BlockAttribut(user.getBlocksMap().get("personal"), attrType, ProfileManager.getBlocks().get("type").getDescription(), strPersonalBlock.toString().substring(0, strPersonalBlock.length() - 2), mainProfileListener);
						blocks.add(mainMeetBlockPos < 0 ? 1 : mainMeetBlockPos, blockAttribut);
					} else {
						// With no type values, an empty placeholder under "personal" is still
						// added, so there is always a line that opens the editor.
						UserBlockAttr attrType = new UserBlockAttr("personal", "");
						BlocksAdapter.BlockAttribut blockAttributStub = new BlocksAdapter.BlockAttribut(user.getBlocksMap().get("personal"), attrType, "", "", mainProfileListener);
						blocks.add(mainMeetBlockPos < 0 ? 1 : mainMeetBlockPos, blockAttributStub);
					}

					// The "looking for" summary is added only when a gender was given; one of four
					// templates is picked by which ages are non-blank, e.g. both ages give the
					// full template and only the lower age gives the "from" one.
					if (pol != null && pol.trim().length() > 0) {
						String str;
						if (bage != null && bage.trim().length() > 0) {
							if (tage != null && tage.trim().length() > 0) {
								str = getString(R.string.str_other_user_profile_look_for_value_full, pol, bage.trim(), tage.trim());
							} else {
								str = getString(R.string.str_other_user_profile_look_for_value_from, pol, bage.trim());
							}
						} else {
							if (tage != null && tage.trim().length() > 0) {
								str = getString(R.string.str_other_user_profile_look_for_value_to, pol, tage.trim());
							} else {
								str = getString(R.string.str_other_user_profile_look_for_value_low, pol);
							}
						}
						// The comma-separated purposes are appended straight onto the summary
						// text.
						str = str + (purp.length() > 0 ? purp : "");
						SpannableString spanText = new SpannableString(str);

						final OnClickListener searchParamsListener = new OnClickListener() {
							@Override
							public void onClick(View view) {
								if (isAllowItemClick()) {
									MyQuestionnaireFragment fragment = new MyQuestionnaireFragment();
									fragment.setMode(MyQuestionnaireFragment.MODE_EDIT_MEET);
									UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.MyQuestionnaireFragment", false);
									setAllowItemClick(false);
									LPApplication.sendFireBaseEvent("myprofile_form_show_main", null);
								}
							}
						};

						UserBlock fakeBlock = user.getBlocksMap().get("meet");
						UserBlockAttr fakeAttr = new UserBlockAttr("m_search_params", "");
						String fName = getString(R.string.str_other_user_profile_look_for_name);
						// This attribute holds spannable text instead of a plain value, and its
						// tap opens the meet-edit questionnaire.
						BlocksAdapter.BlockAttribut blockAttribut = new BlocksAdapter.BlockAttribut(fakeBlock, fakeAttr, fName, null, spanText, searchParamsListener);
						// Goes to index 1, right under the meet title, and pushes the personal
						// entry inserted earlier one place down.
						blocks.add(1, blockAttribut);

						if (who != null && who.trim().length() > 0) {
							fName = "";
							fakeBlock = user.getBlocksMap().get("find");
							fakeAttr = new UserBlockAttr("find", "");
							blockAttribut = new BlocksAdapter.BlockAttribut(fakeBlock, fakeAttr, fName, who, null);
							// "who" goes right below the summary; the self description then takes
							// index 3 when "who" is present and 2 when it is not, so the order
							// stays summary, who, about.
							blocks.add(2, blockAttribut);
						}
						if (selfwr != null && selfwr.trim().length() > 0) {
							fName = "";
							fakeBlock = user.getBlocksMap().get("about");
							fakeAttr = new UserBlockAttr("about", "");
							blockAttribut = new BlocksAdapter.BlockAttribut(fakeBlock, fakeAttr, fName, selfwr, null);
							blocks.add((who != null && who.trim().length() > 0) ? 3 : 2, blockAttribut);
						}
					}
				} catch (Exception e) {
					Log.e("BaseFragment", "", e);
				}
				return blocks;
			}


			@Override
			protected void onPostExecute(List<BlocksAdapter.BlockElement> blockElements) {
				super.onPostExecute(blockElements);
				// Replaces the list contents on the UI thread, skipping elements that have no
				// block or belong to the "settings" block.
				mInfoAdapter.clear();
				for (BlocksAdapter.BlockElement element: blockElements) {
					if (element.block == null || "settings".equals(element.block.name)){
						continue;
					}
					mInfoAdapter.addElement(element);
				}
				mInfoAdapter.notifyDataSetChanged();
			}
		}.executeInThreadPool(user);
	}

	/**
	 * Fills the header from the user field; any exception is logged and leaves the rest of the
	 * header as it was.
	 */
	private void setUserInfo(View header) {
		try {
			String tmpName;
			if (user.name == null) {
				tmpName = "имя неизвестно";
			} else {
				// Shows the trimmed name with the age, e.g. "Anna, 25"; a null name shows a fixed
				// placeholder instead.
				tmpName = user.name.trim() + ", " + user.age;
			}
			((TextView) header.findViewById(R.id.profile_header_name)).setText(tmpName);
			((TextView) header.findViewById(R.id.profile_header_name)).requestFocus();

			final String currentStatus = user.getStatus().toString();
			final EditText status = (EditText) header.findViewById(R.id.status);
			status.setText(currentStatus);
			status.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// When the field loses focus, the trimmed text is compared with the stored
					// status; if they differ the user is updated and the profile marked changed,
					// so the next reload saves it before calling initUser.
					if (!hasFocus && !user.status.equals(status.getText().toString().trim())) {
						Log.v("TEST", "status is changed!");
						user.status = status.getText().toString().trim();
						LPApplication.getInstance().setProfileIsChanged(true);
					}
				}
			});

			status.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					LPApplication.showSoftKeyboard(getActivity(), InputMethodManager.SHOW_IMPLICIT, 0);
					// Shows the keyboard at once but moves focus into the field only 1500 ms
					// later.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							status.requestFocus();
							status.requestFocusFromTouch();
						}
					}, 1500);
					LPApplication.sendFireBaseEvent("myprofile_show_status", null);
				}
			});

			View container = header.findViewById(R.id.status_container);
			OnTouchListener touchListener = new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
						v.setBackgroundColor(0x1f33b5e5);
					} else {
						v.setBackgroundColor(Color.WHITE);
					}
					return false;
				}
			};
			// The status container uses the same pressed-tint behaviour as the wallet button.
			container.setOnTouchListener(touchListener);

			((TextView) header.findViewById(R.id.profile_header_city)).setText(user.getLocationName(context));
			if (!user.hasGeoPos()) {
				header.findViewById(R.id.profile_header_location_item_1).setVisibility(View.INVISIBLE);
				header.findViewById(R.id.profile_header_location_item_2).setVisibility(View.INVISIBLE);
			}
			Button premium = ((Button) header.findViewById(R.id.button_premium));
			TextView expire = ((TextView) header.findViewById(R.id.premium_expire));
			// Non-premium users see an enabled buy button; premium users see the expiry text
			// instead.
			if (!user.isStar) {
				premium.setVisibility(View.VISIBLE);
				expire.setVisibility(View.GONE);
				premium.setEnabled(true);
			} else {
				expire.setVisibility(View.VISIBLE);
				premium.setVisibility(View.GONE);
				expire.setText(context.getString(R.string.str_premium_active_until, user.getPremiumExpireDate()));
			}

			float rankBarWidth = 0f;
			int rankIndex = 0;
			// Maps rank to a tier and a bar fraction, e.g. rank 30 gives tier 2 and 60% of the
			// base width. A rank outside 0..100 keeps tier 0 and width 0.
			if (user.rank >= 0 && user.rank <= 1) {
				rankIndex = 0;
				rankBarWidth = 1f;
			} else if (user.rank >= 2 && user.rank <= 10) {
				rankIndex = 1;
				rankBarWidth = 0.8f;
			} else if (user.rank >= 11 && user.rank <= 50) {
				rankIndex = 2;
				rankBarWidth = 0.6f;
			} else if (user.rank >= 51 && user.rank <= 80) {
				rankIndex = 3;
				rankBarWidth = 0.4f;
			} else if (user.rank >= 81 && user.rank <= 100) {
				rankIndex = 4;
				rankBarWidth = 0.09f;
			}

			TextView rankText = (TextView) header.findViewById(R.id.profile_rank_text);
			ImageView rankBar = (ImageView) header.findViewById(R.id.profile_rank_bar);
			ImageView rankBase = (ImageView) header.findViewById(R.id.profile_rank_base);
			ImageView rankIcon = (ImageView) header.findViewById(R.id.profile_rank_icon);

			// The tier indexes the rank names array and also builds the icon name, e.g.
			// "rank_icon_2", looked up in the package given by a string resource.
			rankText.setText(LPApplication.getInstance().getResources().getTextArray(R.array.rank)[rankIndex]);
			rankIcon.setImageResource(LPApplication.getInstance().getResources().getIdentifier("rank_icon_" + rankIndex, "drawable",
				LPApplication.getInstance().getString(R.string.package_name)));

			ViewGroup.LayoutParams lp = rankBar.getLayoutParams();
			// Sets the bar width as a fraction of the base width; only the layout params object is
			// changed here.
			lp.width = (int) (rankBase.getLayoutParams().width * rankBarWidth);

			// The top tier (4) uses the red bar drawable.
			if (rankIndex < 4) {
				rankBar.setImageResource(R.drawable.rank_background);
			} else {
				rankBar.setImageResource(R.drawable.rank_background_red);
			}

			((TextView) header.findViewById(R.id.wallet_amount)).setText(user.balance + " " + context.getString(R.string.str_wallet_units));

			ImageView avatarImage = (ImageView) header.findViewById(R.id.profile_header_photo);
			// The avatar is square; its side is the search photo width for the search column
			// count, plus 2 columns in landscape, so it is smaller there.
			int sizePx = LPApplication.getInstance().getSearchPhotoWidth(0, 0, LPApplication.SEARCH_COLUMNS_COUNT + (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 0));
			ViewGroup.LayoutParams params = avatarImage.getLayoutParams();
			params.height = sizePx;
			params.width = sizePx;
			ImageLoaderHelper.getInstance().setCircleAvatar(user, avatarImage, true, sizePx, sizePx, null, true, 300, null, null);
		} catch (Exception e) {
			Log.e("BaseFragment", "", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the photo strip so its adapter is made again for the new configuration.
		if (getActivity() != null && newConfig != null) {
			updatePhotoUI();
		}
	}

	/**
	 * Synchronized because it runs both from UI callbacks and from a runnable posted by
	 * refreshAndUpdateUi.
	 */
	public synchronized void updatePhotoUI() {
		// Main album photos come first, then each other album in list order; a new adapter is made
		// on every call.
		ArrayList<Photo> allPhotos = new ArrayList<Photo>();
		allPhotos.addAll(user.mainAlbum.photos);
		for (Album album : user.albums) {
			allPhotos.addAll(album.photos);
		}
		photoListView = (HListView) root.findViewById(R.id.photoHorizontalList);
		photoListView.setAnimationCacheEnabled(false);
		photoListView.setScrollingCacheEnabled(false);
		photosListAdapter = new UserPhotoHorizontalAdapter(context, allPhotos, photoListView, this);
		final View container = root.findViewById(R.id.photos_container);
		// The photo container is made visible with a link to the albums screen only when there is
		// at least one photo.
		if (allPhotos.size() > 0) {
			container.setVisibility(View.VISIBLE);
			container.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isAllowItemClick()) {
						UserHomeActivity.addFragment(new UserAlbumsFragment(), "ru.zendavex.ui.UserAlbumsFragment", false);
						setAllowItemClick(false);
					}
				}
			});
		}
		photoListView.setAdapter(photosListAdapter);
		((TextView) root.findViewById(R.id.profile_header_photos_count)).setText(String.valueOf(photosListAdapter.getCount()) + " "
			+ LPApplication.getInstance().getString(R.string.str_other_user_profile_photo_count));
	}

	/**
	 * Counts photos in the main album and all other albums, the same set updatePhotoUI shows;
	 * gives 0 when there is no user.
	 */
	private int getTotalPhotoNumber() {
		int res = 0;
		if (user != null) {
			res += user.mainAlbum.photos.size();
			for (Album album : user.albums) {
				res += album.photos.size();
			}
		}
		return res;
	}

	@Override
	public String getActionBarTitle() {
		// Returns null while detached, because getString needs an attached activity.
		return getActivity() != null ? getString(R.string.str_user_profile) : null;
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void onBackEvent() {
		// Coming back to this screen reloads the account and rebuilds the info list, so edits made
		// on a pushed screen show up.
		refreshAndUpdateUi();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pre-draw listeners are added only while the fragment is visible; the gallery listener is
		// added only if that layout exists in root.
		if (!isHidden()) {
			addPreDrawListener();
			LinearLayout gallery = (LinearLayout) root.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
			if (gallery != null) {
				gallery.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
		}
	}

	/**
	 * Asks the media store for the file path of a content URI, reading the first row's DATA
	 * column; when the query gives no cursor it falls back to the URI's own path.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		@SuppressWarnings("deprecation") Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
		if (cursor == null) {
			return contentUri.getPath();
		} else {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
	}

	public void setStartMode(int startMode) {
		this.startMode = startMode;
	}

	@Override
	public void onPhotoUploadFinished(Photo photo) {
		uploadButton.setImageResource(R.drawable.img_add_photo);
		uploadButton.setAlpha(1.0f);
		root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
		refreshAndUpdateUi();
		LPApplication.getInstance().getAccountService().getUser().saveUser();
	}

	@Override
	public void onPhotoUploadFailed() {
		uploadButton.setImageResource(R.drawable.img_add_photo);
		uploadButton.setAlpha(1.0f);
		root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
		updatePhotoUI();
	}

	@Override
	public void onPhotoUploadStarted() {
		// Dims the button and shows the cancel icon, which matches the cancel branch of the upload
		// button's click handler.
		uploadButton.setAlpha(0.5f);
		uploadButton.setImageResource(R.drawable.img_cancel_photo_upload);
		root.findViewById(R.id.photo_loader_progress).setVisibility(View.VISIBLE);
	}

	@Override
	public void cleanUp() {
	}

	/**
	 * Pages gifts into the wrapped horizontal adapter: cacheInBackground fetches one page into
	 * data, appendCachedData moves it into the visible list, and is1stPage decides whether old
	 * items are cleared first.
	 */
	public class UserGiftListAdapter extends LPEndlessAdapter {

		private HListView view;
		private GiftManager manager;
		private List<UserGift> data = new ArrayList<UserGift>();
		/**
		 * Atomic because it is set on the background fetch and read when the data is appended.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public UserGiftListAdapter(Context context, ListAdapter wrapped, GiftManager manager, HListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		public GiftManager getManager() {
			return manager;
		}

		public HListView getView() {
			return view;
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// Hides the loading row, so no spinner shows at the end of the strip.
			View res = super.getPendingView(parent);
			if (res != null) {
				res.setVisibility(View.GONE);
			}
			return res;
		}

		@Override
		public void prepareAppendTask() {
			// Marks the next append as a first page and sets loading from the top.
			is1stPage.set(true);
			setFromTop(true);
		}

		@Override
		protected void cleanUpAppendTask() {
			setFromTop(false);
		}

		@Override
		public boolean cacheInBackground() {
			// A page counts as first only when the manager's offset is 0.
			is1stPage.set(manager.offset == 0);
			manager.loadGifts(new IManagerUsersCallback() {
				@Override
				public int onFinish(List arrayList) {
					// A null result keeps the last buffer; otherwise the returned list becomes the
					// buffer, and its size is handed back to the manager.
					if (arrayList != null) {
						data = arrayList;
					}
					Log.e("BaseFragment", "loadGifts: " + (arrayList != null ? arrayList.size() : 0) + " items");
					return data.size();
				}

				@Override
				public void onException(LPResponse response) {
					Log.e("BaseFragment", "loadGifts error: " + response.strErr);
				}
			});
			// Whether the manager reports another page decides whether the endless adapter asks
			// for more.
			return manager.isNext();
		}

		@Override
		public void appendCachedData() {
			// A first page replaces the strip's items instead of adding to them.
			if (is1stPage.get()) {
				((UserGiftHorizontalAdapter) getWrappedAdapter()).getItems().clear();
			}
			if (data.size() > 0) {
				((IAddData) getWrappedAdapter()).addData(data);
				// Clearing the buffer after appending keeps the same page from being added twice.
				data.clear();
			}
		}
	}
}
