/*
 * Runs the screen for one geo chat: a message list that loads older messages as you scroll, a
 * message box that grows with its text, a smiles and sticker panel that takes the keyboard's
 * place, photo attachments, and the chat avatar in the action bar. An outgoing message is first
 * saved locally as unsent with a temporary muid and shown at once. It is then sent by a background
 * task and replaced by the server's version, or handed to the activity's pending-send routine when
 * unsent messages already exist. onConfigurationChanged, the pre-draw listener and the soft
 * keyboard callback all read and reset shared flags for keyboard, smiles and orientation, so the
 * input section's margins follow whichever input is open. The scroll position drives an unread
 * badge and the activity's global new-message counter.
 */
package ru.zendavex.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.activeandroid.sebbia.query.Update;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.flurry.android.FlurryAgent;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.CurrentGeoChatMessageAdapter;
import ru.zendavex.adapter.IAddData;
import ru.zendavex.adapter.StickerSetHorizontalAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.geochat.GeoChatMessagesManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.SoftKeyboardUtil;

/**
 * Current geo chat fragment with messages these belongs to one conference
 */
public class CurrentGeoChatFragment extends BaseUploadPhotoFragment implements
        SoftKeyboardUtil.OnSoftKeyBoardHideListener, IStickerSend, StickerSetHorizontalAdapter.ISelectStickerSet {
    private final static String TAG = "CurrentGeoChatFragment";
    /**
     * Line count up to which the text watcher grows the input section one line at a time; crossing
     * it removes half a line instead.
     */
    private final static int MAX_MESSAGE_EDITOR_LINES = 4;
    /**
     * Chooses what onPhotoUploadFinished does with an uploaded photo: ATTACH sends it as an image
     * message, AVATAR makes it the chat avatar.
     */
    private final static int UPLOAD_MODE_ATTACH = 0;
    private final static int UPLOAD_MODE_AVATAR = 1;

    public final static int MENU_ID_LEAVE_GEO_CHAT = 1;
    /**
     * In video stream mode the agreement popup is skipped, onResume shortens the list's height,
     * and outgoing messages carry the user's own avatar URL instead of the chat's.
     */
    public final static int CHAT_MODE_NORMAL = 0;
    public final static int CHAT_MODE_VIDEO_STREAM = 1;
    public int mode = CHAT_MODE_NORMAL;

    private GeoChat geoChat;

    private EditText msgBox;
    private ViewGroup smilesRoot;
    private ListView geoChatMessagesList;
    private ImageButton btnSend;
    private ImageButton btnSendStreamGift;
    private GeoChatMessagesManager geoChatMessagesManager;
    private CurrentGeoChatMessageAdapter geoChatMessagesAdapter;
    private GeoChatMessageAdapter geoChatEndlessAdapter;

    /**
     * Line count the text watcher last accounted for; it moves by exactly one per text change, so
     * height changes follow the line count step by step.
     */
    private int prevLinesCount = 1;

    private View giftContainer;
    private View inputSection;
    /**
     * Lower bound on the input section's height, applied after the text watcher shrinks it.
     */
    private int inputSectionHeight;

    private boolean fromContactList = false;

    private SwipeRefreshLayoutBottom pullToRefreshView;

    /**
     * Set as soon as the keyboard is requested, before it appears; onSoftKeyBoardVisibilityChanged
     * ignores reports that disagree with this flag.
     */
    public boolean isSoftKeyboardVisible = false;
    /**
     * Zero means not yet measured: onSoftKeyBoardVisibilityChanged accepts the next height
     * reported while visible and relays out with it.
     */
    public int currentSoftKeyboardHeight = 0;
    public boolean smilesIsActive = false;
	public boolean isPortrait = true;

	/**
	 * When true, the next onConfigurationChanged only relays out for the current input state,
	 * without comparing or updating isPortrait; that call resets it to false at its end.
	 */
	public boolean skipOrientationUpdate = false;
	/**
	 * Last list height seen by the pre-draw listener, so it acts only when the list was resized.
	 */
	private int prevChatListHeight = 0;
	/**
	 * Set while a rotation with a known keyboard height is being applied; the pre-draw listener
	 * then ignores root height changes and clears it on the next frame that is not skipped.
	 */
	private boolean orientationIsChanged = false;
	/**
	 * Set when the text box gets focus; the next onConfigurationChanged may run a fade-out, stores
	 * currentSoftKeyboardHeight as the app-wide keyboard height, and clears it.
	 */
	public boolean showInputFieldAnimation = false;
	/**
	 * Input section height from the first layout pass; the send button restores it and
	 * onConfigurationChanged uses it as the smiles panel's top margin.
	 */
	public int baseInputFieldHeight = 0;

	/**
	 * Messages that arrived while the list was away from the bottom; unreadMessagePosition is the
	 * adapter index where they start, and unreadedMessagesDelta counts those read but not yet
	 * subtracted from the activity's newmess.
	 */
	public int unreadedMessageCounter;
	private int unreadMessagePosition;
	private BadgeView unreadedMessageCounterBadge;
	public int unreadedMessagesDelta = 0;

	/**
	 * Last configuration passed to onConfigurationChanged, reused for forced relayouts; while
	 * null, the resources' configuration is used instead.
	 */
	private Configuration configuration;

	private int uploadMode = UPLOAD_MODE_ATTACH;
	/**
	 * While true, onCreateOptionsMenu shows a progress bar in place of the avatar and disables the
	 * menu item.
	 */
	private boolean avatarInUpdatingState = false;

	//save data in case karma not enough to set avatar and we need retry updateChatAvatar later
	private String pendingAvaURL = "";
	private int pendingAvaPhotoId = -1;
	private boolean isInlineAdEnabled = false;

	StickerSetHorizontalAdapter stickerSetListAdapter;
	/**
	 * Id of the sticker set shown in the sticker container; it is 0 until the first selection,
	 * which is why that selection gets no back stack entry.
	 */
	private int currentStickerSetId = 0;

	/**
	 * Reload task started by resetData; a new one starts only when this is null or finished.
	 */
	private LPAsyncTask reloadDataTaskList = null;

	/**
	 * Defaults, replaced in onCreateView by the "rulezconst" values from the app's constant
	 * dictionary when those are present.
	 */
	private int minKarmaToPost = 30;
	private int minKarmaToUploadAva = 20;

	private boolean streamGiftModeIsActive = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The chat normally comes in through setGeoChat; after the fragment is recreated it is
		// null, so it is reloaded from the database by the row id that onSaveInstanceState stored.
		if(geoChat == null) { //restore chat after the fragment was recreated
	        if (savedInstanceState != null && savedInstanceState.containsKey("geoChat_id")) {
		        GeoChat geoChatRestored = Model.load(GeoChat.class, savedInstanceState.getLong("geoChat_id", 0));
		        if(geoChatRestored != null) {
			        geoChat = geoChatRestored;
		        }
		    }
		}

        root = inflater.inflate(R.layout.fragment_geo_chat_send_message, null);
	    SoftKeyboardUtil.observeSoftKeyBoard(getActivity(), this); //вешаемся на получение событий клавы
	    Log.e(TAG, "chat onCreateView");
	    UserHomeActivity.currentInflatedRoot = root;

        context = getActivity();
        user = LPApplication.getInstance().getAccountService().getUser();
		UserHomeActivity.getInstance().recreateMenuIndicator();

	    // After a 500 ms delay, the number of chats the user takes part in is fetched
	    // asynchronously and handed to the message adapter, whose menu popup is dismissed before
	    // redrawing.
	    new Handler().postDelayed(
			    new Runnable() {
				    @Override
				    public void run() {
					    LPApplication.getInstance().getAccountService().getInvolvedGeoChatsNumber(
						    new AccountService.OnGetInvolvedGeoChatsNumberListener() {
							    @Override
							    public void onComplete(int totalGeoChatsInvolved) {
								    if (geoChatMessagesAdapter != null) { //check for fragment still here
									    geoChatMessagesAdapter.totalGeoChatsInvolved = totalGeoChatsInvolved;
									    geoChatMessagesAdapter.dismissMenuPopup();
									    geoChatMessagesAdapter.notifyDataSetChanged();
								    }
							    }
						    }
				    );
				    }
	    		}, 500);

	    //listen for layout build
	    root.getViewTreeObserver().addOnGlobalLayoutListener(
			    new ViewTreeObserver.OnGlobalLayoutListener() {
				    @Override
				    public void onGlobalLayout() {
					    try {
						    if (geoChatMessagesAdapter != null) {
							    if (geoChatMessagesAdapter.getCount() > 0) {
							        //jump to the bottom at start
								    listToBottom(0);

									new Handler().postDelayed(
											new Runnable() {
												@Override
												public void run() {
													listToBottom(0); //repeat once more after a short delay
												}
											}, 100);
							    }
						    }

						    //keeping in mind base input height for later use
						    baseInputFieldHeight = ((RelativeLayout.LayoutParams) inputSection.getLayoutParams()).height;
					    } catch (Exception ex) {
					        Log.e(TAG, "", ex);
					    } finally {
					        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					    }
				    }
			    }
	    );

	    //block clicks through layout
	    root.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    //do nothing
		    }
	    });

	    //установка pullToRefresh обработчика
		pullToRefreshView = (SwipeRefreshLayoutBottom) root.findViewById(R.id.chat_messages_container);
		pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.e(TAG, "-------about to pull to refresh");
				if(geoChatEndlessAdapter != null) {
					geoChatEndlessAdapter.fromPull.set(true); //mark this load as started by pull to refresh
					geoChatEndlessAdapter.is1stCall.set(false);
					// resetData ignores the request while an earlier reload task is still running;
					// the spinner is stopped in onDataReady of whichever load finishes.
					resetData();
				}
			}
		});

		geoChatMessagesList = (ListView)root.findViewById(R.id.current_geo_chat_list);

		// Empty map given to the message adapter; the check near the end of this method shows the
		// refresh indicator only if the map is non-empty by then.
		HashMap<Long, GeoChatMessage> map = new HashMap<Long, GeoChatMessage>();
		geoChatMessagesManager = new GeoChatMessagesManager(geoChat, null, this);

        geoChatMessagesAdapter = new CurrentGeoChatMessageAdapter(getActivity(), map, geoChatMessagesManager, this, isInlineAdEnabled);

		// The list shows the endless wrapper, which wraps geoChatMessagesAdapter and uses
		// R.layout.list_loading as its loading row; the manager comes first because both adapters
		// read from it.
		geoChatEndlessAdapter = new GeoChatMessageAdapter(getActivity(), geoChatMessagesAdapter);
        geoChatMessagesList.setAdapter(geoChatEndlessAdapter);
        // Tracks which unread messages have been seen and starts loading older pages when the list
        // stops at the top.
        geoChatMessagesList.setOnScrollListener(new EndlessScrollListener());

	    //set listener
	    geoChatMessagesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
			    try {
				    //check clicked position
				    final GeoChatMessage curMess = geoChatMessagesAdapter.getItem(position);

				    //find message bubble
				    final ViewGroup messageBubble = (ViewGroup)view.findViewById(R.id.message_bubble_container);

				    //allow only plain messages or a single gift with a comment
				    if(messageBubble != null  && curMess != null && curMess.attachList.size() <= 1 &&
						    (curMess.attachList.size() != 1 ||
								    (curMess.attachList.get(0).attachType == AbstractAttach.ATTACH_TYPE_GIFT && !((GiftAttach) curMess.attachList.get(0)).getGiftComment().isEmpty()))) {
					    //change appearance for selected view
					    messageBubble.setAlpha(0.5f);

					    final TextView curMessageTV = (TextView) view.findViewById(R.id.geoChatMessage);
						final String text = curMessageTV.getText().toString(); //text will be needed in popup listener for copy and cite
					    final TextView timeTV = (TextView) view.findViewById(R.id.geoChatTime);
					    final String timeFull = timeTV.getText().toString(); //timeFull will be needed in popup listener for cite (title)
						final String name = geoChat.title; //name will be needed in popup listener for cite (title)

					    UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
						    @Override
						    public void run() {
							    //fill and show popup menu
							    PopupMenu menuPopup = new PopupMenu(context, curMessageTV);
							    MenuInflater inflater = menuPopup.getMenuInflater();
							    inflater.inflate(R.menu.copy_cite_message_popup_menu, menuPopup.getMenu());

								//add listener
								menuPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										switch (item.getItemId()) {
											case R.id.copy_message: {
												ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
												ClipData clip = ClipData.newPlainText("LPGeochat", text);

												clipboard.setPrimaryClip(clip); //putting text to clipboard

											} break;
											case R.id.cite_message: {
												// Example: with "hi" already typed, citing "ok" from
												// chat "Park" at "10:05" gives "hi\n> Park
												// (10:05)\n> ok\n"; an empty box gets no leading
												// newline.
												String startTag = "> ";
												String endTag = "\n";

												//add cite tag message
												String messageText = msgBox.getText().toString();
												if (messageText.length() > 0) {
													messageText += "\n"; //introduce new line
												}
												messageText += startTag + name + " (" + timeFull+ ")" + endTag +
														startTag + text + endTag;

												//put to edit text box
												msgBox.setText(messageText);
												msgBox.setSelection(msgBox.getText().length()); //put cursor to the end

												//resize input box
												RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
												// Adds the line height times (line count + 0.5);
												// with 40 px lines and 3 lines that is 140 px,
												// truncated to int by the compound assignment.
												params.height += (msgBox.getLineHeight() * (msgBox.getLineCount() + 0.5));

											} break;
											default: break;
										}

										return true;
									}
								});

								//set dismiss listener to make appearance back
								menuPopup.setOnDismissListener(new PopupMenu.OnDismissListener() {
									@Override
									public void onDismiss(PopupMenu menu) {
										//change appearance
										messageBubble.setAlpha(1f);
									}
								});

								//show menu
							    menuPopup.show();
						    }
					    });
				    }
			    } catch(Exception ex) {
				    Log.e(TAG, "", ex);
			    }

			    // Always true, so the long press is consumed, no click follows it, and this holds
			    // even when no popup was shown.
			    return true;
		    }
	    });

	    geoChatMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			    //change appearance for selected view
			    if (view != null) {
				    // Resets the alpha of the own-message text view, if this row has one.
				    View curMessageVIew = view.findViewById(R.id.view_row_chat_me_tv_message);

				    if (curMessageVIew != null) {
					    //change appearance back
					    curMessageVIew.setAlpha(1f);
				    }
			    }

			    //hide smiles or keyboard on list click
			    if (smilesIsActive || isSoftKeyboardVisible) {
				    // Tapping any row closes whichever input is open.
				    hideInput();
			    }
		    }
	    });

	    //setup message input field
	    msgBox = (EditText) root.findViewById(R.id.chat_send_te_message_send);
	    smilesRoot = (ViewGroup)root.findViewById(R.id.smiles_root);


	    //add event listeners
	    msgBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
			    // Focus means the keyboard is about to open: smiles are hidden, the keyboard
			    // height is marked unmeasured, and showInputFieldAnimation is set so the next
			    // relayout saves the measured height app-wide.
			    if (hasFocus) {
				    isSoftKeyboardVisible = true;
				    currentSoftKeyboardHeight = 0;
				    showInputFieldAnimation = true;
				    orientationIsChanged = false;
				    prevLinesCount = msgBox.getLineCount();
					msgBox.setSelection(msgBox.getText().length()); //set cursor to the end
				    smilesRoot.setVisibility(View.GONE);
					clearSelectedMenuItem();
			    }
		    };
	    });

	    msgBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				// Same setup as on focus, for taps on a box that already has focus while the
				// keyboard is closed; it does nothing while the keyboard is believed open.
				if (isSoftKeyboardVisible) {
				    return;
				}

			    isSoftKeyboardVisible = true;
			    currentSoftKeyboardHeight = 0;
				showInputFieldAnimation = true;
			    orientationIsChanged = false;
			    prevLinesCount = msgBox.getLineCount();
				msgBox.setSelection(msgBox.getText().length());
			    smilesRoot.setVisibility(View.GONE);
		    };
	    });

	    msgBox.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			    //not needed, will do all in afterTextChanged
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
				//not needed, will do all in afterTextChanged
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
				int textLinesCount = msgBox.getLineCount();
				if (textLinesCount == prevLinesCount) { //nothing has been changed
					return;
				}

				//set new height
				RelativeLayout.LayoutParams msgBoxParams = (RelativeLayout.LayoutParams) inputSection.getLayoutParams(); //parent layout will deal with size change too

			    // Example with 40 px lines: 2 to 3 lines adds 40 px, 4 to 5 removes 20 px, 5 to 4
			    // adds 20 px back, 3 to 2 removes 40 px, while 1 to 2 and 2 to 1 change nothing. A
			    // paste that jumps from 1 to 6 lines counts as one step, from 1 to 2, with no
			    // height change.
			    if (textLinesCount > prevLinesCount) {
						if (textLinesCount == (MAX_MESSAGE_EDITOR_LINES + 1)) { //first line over MAX_MESSAGE_EDITOR_LINES -> reduce height by half a line
							msgBoxParams.height -= (msgBox.getLineHeight() / 2);

					    } else if (textLinesCount <= MAX_MESSAGE_EDITOR_LINES && prevLinesCount > 1) { //grow by one line starting from the 2nd line
							msgBoxParams.height += msgBox.getLineHeight();
					    }

					    prevLinesCount++;
					} else if (textLinesCount < prevLinesCount) {
					    if (textLinesCount == MAX_MESSAGE_EDITOR_LINES) { //back to MAX_MESSAGE_EDITOR_LINES -> increase height by half a line
						    msgBoxParams.height += (msgBox.getLineHeight() / 2);

					    } else if (textLinesCount < MAX_MESSAGE_EDITOR_LINES && textLinesCount > 1) { //shrink by one line
							msgBoxParams.height -= msgBox.getLineHeight();
					    }

					    prevLinesCount--;
				    }

					//check min height
					if (msgBoxParams.height < inputSectionHeight) {
						msgBoxParams.height = inputSectionHeight;
					}

				    Log.v("TEST", "addTextChangedListener prevLinesCount:" + prevLinesCount + " inputSectionHeight:" + inputSectionHeight + " baseInputFieldHeight:" + baseInputFieldHeight + " linesCount:" + textLinesCount);
				    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) smilesRoot.getLayoutParams();
				    params.topMargin = msgBoxParams.height;
		    }
	    });

	    //get element for sending messages
        btnSend = (ImageButton)root.findViewById(R.id.chat_send_btn_send);
		// Closes any open input and restores the input section to its first-layout height before
		// sending; text is trimmed, and text that is blank or only whitespace sends nothing and
		// stays in the box.
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInput(); //close smile or input box

				//restore base size of the input container
				if (baseInputFieldHeight > 0) {
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
					p.height = baseInputFieldHeight;
					inputSection.setLayoutParams(p);
				}

				if (msgBox.getText() != null && msgBox.getText().toString().trim().length() != 0) {
					Log.d("TEST", "about to send: " + msgBox.getText());

					String messageText = msgBox.getText().toString().trim();

					sendMessage(messageText, null);
					msgBox.setText("");
				} else {
					Log.e("TEST", "send message: nothing to send");
				}
			}
	    });

		inputSection = root.findViewById(R.id.input_section);

		//apply layout for the current orientation
		Log.e(TAG, "about to call onConfigChanged from onCreate");
		// Records the current orientation and forces one relayout with skipOrientationUpdate, so
		// this first onConfigurationChanged lays out the input without treating it as a rotation.
		isPortrait = LPApplication.getInstance().isPortrait();
		skipOrientationUpdate = true;
		onConfigurationChanged(configuration != null ? configuration : getResources().getConfiguration());

	    hideInput();//set viewcomponents to default state

	    //switch smile visibility
	    root.findViewById(R.id.btn_show_attach_menu).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    try {
				    // The button is highlighted only when smiles are about to open; the highlight
				    // is cleared when they close.
				    setSelectedMenuItem(v);

					if (!smilesIsActive) {
						orientationIsChanged = false;
				    } else {
						clearSelectedMenuItem();
				    }

				    switchSmileVisibility();
			    } catch(Exception ex) {
			        Log.e(TAG, "", ex);
			    }
		    }
	    });

		if (LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("rulezconst")) {
			JSONObject rules = LPApplication.constantDictionary.optJSONObject("rulezconst");

			if (rules != null) {
				minKarmaToPost = rules.optInt("min_karma_pic_post", minKarmaToPost);
				// Both values keep the field defaults of 30 and 20 when the dictionary or its key
				// is missing; abs turns a value of -20 into 20.
				minKarmaToUploadAva =  Math.abs(rules.optInt("pen_ava_set", minKarmaToUploadAva)); //penalty may be negative, so using abs()
			}
		}

		root.findViewById(R.id.btn_attach_from_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting pictures needs the chat's canPostPictures flag; without it, a karma
				// popup quoting minKarmaToPost is shown. Otherwise the button is highlighted for
				// 500 ms and the camera opens in attach mode, so the upload ends in
				// onPhotoUploadFinished as an image message.
				if (!geoChat.canPostPictures) {
					UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_photo_title), minKarmaToPost);

				} else {
					setSelectedMenuItem(v, 500);
					uploadMode = UPLOAD_MODE_ATTACH;
					preSelectedAlbumToUpload = new Album(true, 4);
					openCamera();
				}
			}
		});

		root.findViewById(R.id.btn_attach_from_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same checks and attach mode as the camera button, but the photo comes from the
				// gallery.
				if (!geoChat.canPostPictures) {
					UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_photo_title), minKarmaToPost);

				} else {
					setSelectedMenuItem(v, 500);
					uploadMode = UPLOAD_MODE_ATTACH;
					preSelectedAlbumToUpload = new Album(true, 4);
					openGallery();
				}
			}
		});

		//badgeview for unreaded messages
		unreadedMessageCounterBadge = (BadgeView)root.findViewById(R.id.unreaded_message_counter);
		// Starts hidden because the unread counter is 0 here.
		updateUnreadedMessagesBadge();

		//init sticker set panel
		RecyclerView stickerSetList = (RecyclerView)root.findViewById(R.id.sticker_set_list);
		stickerSetList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

		// Owned sticker sets marked visible on the panel, in their sort order; the executeSingle
		// query below gives the first of the same sets.
		List<StickerSet> dbList = new Select()
				.from(StickerSet.class)
				.where("isOwned = ? and isVisibleOnPanel = ?", true, true)
				.orderBy("sortPosition ASC")
				.execute();

		stickerSetListAdapter = new StickerSetHorizontalAdapter(context, new ArrayList<>(dbList), this, this);
		stickerSetList.setAdapter(stickerSetListAdapter);

		//select first in set list on run
		StickerSet firstInList = new Select()
				.from(StickerSet.class)
				.where("isOwned = ? and isVisibleOnPanel = ?", true, true)
				.orderBy("sortPosition ASC")
				.executeSingle();

		// Local variable, separate from the field of the same name; the field is still 0 here, so
		// onStickerSetSelected does not return early and shows the first set without a back stack
		// entry. Id 1 is used when no matching set exists in the database.
		int currentStickerSetId = firstInList != null ? firstInList.stickerSetId : 1; //fallback for not initialized DB
		onStickerSetSelected(currentStickerSetId);

		View moreStickers = root.findViewById(R.id.more_stickers_button);
		moreStickers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling item clicks right after the push keeps repeated taps from opening the
				// sticker set screen twice.
				if (isAllowItemClick()) {
					UserHomeActivity.addFragment(new StickerSetFragment(), "ru.zendavex.ui.StickerSetFragment", false);
					setAllowItemClick(false);
				}
			}
		});

		// For the user's own chat, every stored message in this chat with the chat's user id gets
		// the chat's avatar URL, so older own messages show the current avatar.
		if (geoChat != null && geoChat.isOwn) {
			//set own avatar for all own messages of this chat
	        new Update(GeoChatMessage.class).
					set("avaurl = ?", geoChat.avaurl).
					where("parentGeoChat = ? and user_id = ?", geoChat.getId(), geoChat.user_id).
					execute();
	    }

		if (map.size() > 0) {
			pullToRefreshView.setRefreshing(true); //show loading indicator
		}

		//agreement is not asked for stream chat
		if (mode != CHAT_MODE_VIDEO_STREAM && !Settings.getAnonymousChatAgreement()) {
			UserHomeActivity.getInstance().showGeoChatAgreementPopup();
		}

        return root;
    }

	/**
	 * Highlights the button and, if durationMsec is positive, clears the highlight after that many
	 * milliseconds on this thread's Handler.
	 */
	public synchronized void setSelectedMenuItem(View targetView, long durationMsec) {
	    setSelectedMenuItem(targetView);

		if (durationMsec > 0) {
			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							//reset
							clearSelectedMenuItem();
						}
					},
					durationMsec);
	    }
    }

	/**
	 * Icon of the last highlighted button; clearing removes its filter but keeps the reference, so
	 * clearing twice does nothing more.
	 */
	ImageView lastSelected = null;
	public synchronized void setSelectedMenuItem(View targetView) {
		clearSelectedMenuItem();

		// targetView must be a ViewGroup whose first child is an ImageView; that icon's drawable
		// gets a multiply color filter, after any previous highlight is cleared.
		lastSelected = (ImageView) ((ViewGroup) targetView).getChildAt(0);
	    lastSelected.getDrawable().setColorFilter(0x1f2c85d8, PorterDuff.Mode.MULTIPLY);
    }

	public synchronized void clearSelectedMenuItem() {
		if (lastSelected != null && lastSelected instanceof ImageView) {
			lastSelected.getDrawable().clearColorFilter();
		}
    }

	//sticker,  when sticker set is clicked in horizontal list
	@Override
	public void onStickerSetSelected(int stickerSetId) {
		//only when new sticker set is selected
		if (currentStickerSetId == stickerSetId) {
			return;
		}

		//try to get existing fragment in back stack
		StickersFragment needed = (StickersFragment)getChildFragmentManager().findFragmentByTag(String.valueOf(stickerSetId));

		//just in case fragment is not present
		if (needed == null) {
			needed = new StickersFragment();
			needed.setStickerSetId(stickerSetId);
			needed.setMode(0);
			needed.setStickerSendCallback(this);
		}

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.sticker_container, needed, String.valueOf(stickerSetId));

		//add previous set to back stack, but not on the first selection
		if (currentStickerSetId > 0) {
			transaction.addToBackStack(String.valueOf(currentStickerSetId));
		}
		transaction.commit();

		// Updated after the commit, so the next call can compare against it and push this set onto
		// the back stack.
		currentStickerSetId = stickerSetId;
	}

	private void switchSmileVisibility() {
	    // Outcomes after the toggle: smiles on with the keyboard open hides the keyboard and shows
	    // smiles; smiles on with it closed shows smiles at the known keyboard height, or first
	    // opens the keyboard to measure it when that height is still 0; smiles off with it closed
	    // opens the keyboard and hides smiles. Smiles off while the keyboard is open changes
	    // nothing else.
	    smilesIsActive = !smilesIsActive;

		// The pre-draw listener skips the next 14 passes by returning false, which cancels each of
		// those draws while keyboard and panel swap.
		onDrawSkipFrameCountdown = 14;
		Log.w("TEST", "switchSmileVisibility - smilesIsActive go " + smilesIsActive + " keyboardOpen:" + isSoftKeyboardVisible);
		if (smilesIsActive && isSoftKeyboardVisible) { //keyboard is open -> replace it with smiles
			LPApplication.hideSoftKeyboard(getActivity(), 0);
			isSoftKeyboardVisible = false;

			//enable checking to get height
			currentSoftKeyboardHeight = 0;

			//change smiles visibility
			changeSmilesVisibility(false);


		} else if (smilesIsActive && !isSoftKeyboardVisible) {
			if (LPApplication.getInstance().getCurrentKeyboardHeight() != 0) {
				//keyboard height is known -> show smiles in its place
				skipOrientationUpdate = true;
				currentSoftKeyboardHeight = LPApplication.getInstance().getCurrentKeyboardHeight();

				changeSmilesVisibility(false);

				//update layout for the known keyboard height
				onConfigurationChanged(configuration != null ? configuration : getResources().getConfiguration());

			} else {
				//keyboard height is unknown yet -> show keyboard to measure it
				msgBox.requestFocus();
				// Once the keyboard reports its height, onSoftKeyBoardVisibilityChanged sets
				// smilesIsActive back to false, so a second tap is needed to show smiles in its
				// place.
				LPApplication.showSoftKeyboard(getActivity(), 1, 0);
				isSoftKeyboardVisible = true;
				//enable checking to get height
				currentSoftKeyboardHeight = 0;
			}

		} else if (!smilesIsActive && !isSoftKeyboardVisible) { //smiles closed -> show keyboard
			msgBox.requestFocus();
			LPApplication.showSoftKeyboard(getActivity(), 2, 0);
			isSoftKeyboardVisible = true;
			currentSoftKeyboardHeight = 0;

			smilesRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * Change visibility of smiles or sticker container
	 * @param hideNeeded true to hide the container, false to show it with fade in
	 */
	public void changeSmilesVisibility(boolean hideNeeded) {
		if (!hideNeeded) { //show case
			smilesRoot.setVisibility(View.VISIBLE);

			//fade in
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			// A 300 ms fade from transparent to opaque; setAnimation only attaches it, so it runs
			// when the panel is next drawn.
			anim.setDuration(300);
			smilesRoot.setAnimation(anim);
			anim.setAnimationListener( new AlphaAnimation.AnimationListener() {
				public void onAnimationStart (Animation animation){
					//do nothing
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					//do nothing
				}
				@Override
				public void onAnimationEnd(Animation animation){
					//do nothing
				}
			});

		} else {
			//just hide
			if (smilesRoot != null && hideNeeded) {
				smilesRoot.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStickerSend(int stickerID) {
		//send sticker
		hideInput();
		// The sticker goes out as a message with empty text and one StickerAttach, which
		// sendMessage stores in attachData as its type and id.
		changeSmilesVisibility(true);

		//build attach list
		ArrayList<AbstractAttach> attachList = new ArrayList<>();
		attachList.add(new StickerAttach(stickerID));

		//send with empty text
		sendMessage("", attachList);
	}

	@Override
	public void onPhotoUploadStarted() {
		// Only avatar uploads change the menu: the flag makes onCreateOptionsMenu draw a progress
		// bar on the next invalidate.
		if (uploadMode == UPLOAD_MODE_AVATAR) {
			avatarInUpdatingState = true; //show progress instead of avatar
			if (getActivity() !=  null) {
				getActivity().supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onPhotoUploadFailed() {
	    // Restores the avatar menu and re-shows the moderation marker in the fragment layout from
	    // the chat's stored flag.
	    if (uploadMode == UPLOAD_MODE_AVATAR) {
			avatarInUpdatingState = false;//show back icon and menu button
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}

			root.findViewById(R.id.avatar_on_moderation).setVisibility(geoChat.avaOnModeration ? View.VISIBLE : View.GONE);
	    }
	}

	@Override
	public void onPhotoUploadFinished(Photo uploadedPhoto) {
		// A null photo is ignored in both modes; in attach mode the photo's URL and id go out as
		// an image message, and in avatar mode updateChatAvatar sets it on the server.
		if (uploadedPhoto != null) {
			if (uploadMode == UPLOAD_MODE_ATTACH) {
				//send message with image
				ArrayList<AbstractAttach> attachList = new ArrayList<>();
				attachList.add(new ImageAttach(uploadedPhoto.mUrl, uploadedPhoto.id));

				sendMessage("", attachList);

			} else if (uploadMode == UPLOAD_MODE_AVATAR) {
				LPApplication.sendFireBaseEvent("\u0421hats_action_Set_photo", null);

				//set uploaded photo as chat avatar
				updateChatAvatar(uploadedPhoto.mUrl, uploadedPhoto.id);
			}
		}
	}

	@Override
	public void onResume() {
	    super.onResume();

	    // onPause hides the keyboard but leaves this flag set, so the keyboard reopens here if it
	    // was open when the fragment paused.
	    if (isSoftKeyboardVisible) {
		    LPApplication.showSoftKeyboard(getActivity(), 1, 0);
	    }

		//listen for chat list size changes, removed in onPause
		if (geoChatMessagesList != null) {
			// addPreDrawListener creates the listener only once, so each resume registers the same
			// instance that onPause removes.
			addPreDrawListener();
			geoChatMessagesList.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}

		//hide default bottom menu while user is watching chat
		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}

		//для стрима подрезаем высоту, чтобы не перекрывал весь экран
		if (mode == CHAT_MODE_VIDEO_STREAM) {
			ViewGroup.LayoutParams params = pullToRefreshView.getLayoutParams();
			// Divides first in integer math: a display 1920 px tall gives 1920/5*2 = 768 px for
			// the message area.
			params.height = LPApplication.displayMetrics.heightPixels/5*2;
		}
	}

	@Override
	public void onPause() { //hide keyboard when going to background
		super.onPause();
		LPApplication.hideSoftKeyboard(getActivity(), 0);

		//remove listener
		if (geoChatMessagesList != null && preDrawListener != null) {
			geoChatMessagesList.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
			orientationIsChanged = false;
		}
	}

	@Override
	public void onSoftKeyBoardVisibilityChanged(boolean isVisible, int height) {
		// Reports that disagree with the fragment's own flag are ignored, for example a hide event
		// while smiles replace the keyboard, or a show event while the flag says closed.
		if (isVisible != isSoftKeyboardVisible) {
			return;
		}

		// A new height while visible, including the first report after currentSoftKeyboardHeight
		// was reset to 0, closes smiles and forces a relayout with that height.
		if (isVisible && height != currentSoftKeyboardHeight && smilesRoot != null) {
			currentSoftKeyboardHeight = height;

			//keyboard is shown -> smiles are hidden
			smilesIsActive = false;
			smilesRoot.setVisibility(View.GONE);

			//this forcing size update
			skipOrientationUpdate = true;
			onConfigurationChanged(configuration != null ? configuration : getResources().getConfiguration());
		}
	}

	/**
	 * Listener which is used to change view params for geo chat message list and input field
	 */
	private boolean useZeroMargin = true;
	/**
	 * Baseline root height for the pre-draw listener; it is taken on the first pass in portrait
	 * and updated after each detected change.
	 */
	private int rootHeight = 0;
	@Override
	protected void addPreDrawListener() {
			// Built only once; onResume registers it and onPause removes it.
			if (preDrawListener == null && geoChatMessagesList != null) {
				preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if (root != null) {
							//remember root height in portrait
							if (isPortrait && rootHeight == 0) {
								rootHeight = root.getHeight();
							}

							//root became smaller -> reset input margin
							if (rootHeight != 0 && rootHeight > root.getHeight() && !orientationIsChanged) {
								Log.w("TEST", "2 CHANGED rootHeight:" + rootHeight + " root.getHeight():" + root.getHeight() + " smilesIsActive:" + smilesIsActive + " orientationIsChanged:" + orientationIsChanged);
								if (rootHeight > root.getHeight()) {
									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
									params.bottomMargin = 0;

									if (!smilesIsActive && smilesRoot != null) {
										smilesRoot.setVisibility(View.GONE);
									}
								}
								rootHeight = root.getHeight();

							}
							//root became larger -> leave space for smiles if they are open
							if (rootHeight != 0 && rootHeight < root.getHeight() && !orientationIsChanged) {
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
								params.bottomMargin = smilesIsActive ? LPApplication.getInstance().getCurrentKeyboardHeight() - LPApplication.getStatusBarHeight(getActivity()) : 0;

								rootHeight = root.getHeight();
							}
						}
						// Acts only on a change in list height while messages exist: with no input
						// open it clears the rotation flag, otherwise it selects the last row so
						// the newest message stays in view above the keyboard or panel.
						if (geoChatMessagesAdapter != null && prevChatListHeight != geoChatMessagesList.getHeight() && geoChatMessagesAdapter.getCount() > 0) {

							if (!isSoftKeyboardVisible && !smilesIsActive) {
								orientationIsChanged = false;
							} else {
								//keep the last message visible while input is open
								geoChatMessagesList.setSelection(geoChatMessagesList.getAdapter().getCount()-1);
							}

							prevChatListHeight = geoChatMessagesList.getHeight();
						}

						// Countdown set to 14 by switchSmileVisibility and to 2 by restoreListPos;
						// each pass lowers it by one and returns false, which cancels that draw.
						if (onDrawSkipFrameCountdown > 0) {
							onDrawSkipFrameCountdown--;
							return false;
						}

						//orientation change is applied
						if (orientationIsChanged) {
							orientationIsChanged = false;
							rootHeight = root.getHeight();
						}

						return true;
					}
			};
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		this.configuration = newConfig; //keep Configuration object to reuse when the view is recreated
		if (getActivity() != null && configuration != null) {
			// A real rotation is handled only when skipOrientationUpdate is false and the stored
			// orientation differs from the app's current one. With no known keyboard height, all
			// input is closed, the margin reset and the new orientation stored, and the method
			// returns before any other layout work.
			if (isPortrait != LPApplication.getInstance().isPortrait() && !skipOrientationUpdate) {
				if (LPApplication.getInstance().getCurrentKeyboardHeight() == 0) {
					//keyboard height is unknown -> close smiles and keyboard
					smilesIsActive = false;
					smilesRoot.setVisibility(View.GONE);
					msgBox.clearFocus();
					LPApplication.hideSoftKeyboard(getActivity(), 0);
					isSoftKeyboardVisible = false;
					currentSoftKeyboardHeight = 0;

					//reset margin of input layout
					RelativeLayout.LayoutParams smilesParams = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
					smilesParams.bottomMargin = 0;

					//prepare new orientation value
					isPortrait = LPApplication.getInstance().isPortrait();
					return;
				} else {
					// After a rotation, the app-wide keyboard height is reused, unless a focus
					// change is pending; then currentSoftKeyboardHeight stays as the focus handler
					// left it.
					if (!showInputFieldAnimation) {
						currentSoftKeyboardHeight = LPApplication.getInstance().getCurrentKeyboardHeight();
					}

					orientationIsChanged = true;
				}
			}

			DisplayMetrics displayMetrics = LPApplication.displayMetrics;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) smilesRoot.getLayoutParams();
			params.topMargin = baseInputFieldHeight;

			if (!smilesIsActive) {
				smilesRoot.setVisibility(View.GONE);
			}

			//update also input part
			RelativeLayout.LayoutParams smilesParams = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
			// Example: with no input open the margin is 0; with the keyboard or smiles open and an
			// 800 px keyboard under a 60 px status bar it is 740 px.
			smilesParams.bottomMargin = (!smilesIsActive && !isSoftKeyboardVisible) ? 0 : (currentSoftKeyboardHeight - LPApplication.getStatusBarHeight(getActivity())) ; //keep space for keyboard or smiles

			// The fade-out runs only when the input section ended at the bottom edge; either way
			// the current keyboard height is saved app-wide and the flag is cleared, so this
			// happens once per focus.
			if (showInputFieldAnimation) {
				if (smilesParams.bottomMargin == 0) {
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeout);
					inputSection.startAnimation(anim);
				}

				//and disable after
				showInputFieldAnimation = false;
				LPApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);
			}

			//set new orientation value
			if (!skipOrientationUpdate) {
				isPortrait = LPApplication.getInstance().isPortrait();
			}

			skipOrientationUpdate = false;
		}
	}

	/**
	 * Hide input smiles or soft keyboard
	 */
	public void hideInput() {
		// Resets every input state at once: smiles off, focus cleared, keyboard hidden, panel
		// gone, bottom margin 0 and button highlight cleared; the null checks let it run before
		// the views are found.
		smilesIsActive = false;
		if (msgBox != null) {
			msgBox.clearFocus();
		}

		isSoftKeyboardVisible = false;

		LPApplication.getInstance();
		LPApplication.hideSoftKeyboard(getActivity(), 0);

		if (smilesRoot != null) {
			smilesRoot.setVisibility(View.GONE);
		}

		if (inputSection != null) {
			((RelativeLayout.LayoutParams) inputSection.getLayoutParams()).bottomMargin = 0;
		}

		clearSelectedMenuItem();
	}

    /**
     * onCreateView builds the messages manager from this chat, so it has to be set before the view
     * is created; otherwise only the saved-state restore supplies it.
     */
    public void setGeoChat(GeoChat chat) {
    	geoChat = chat;
    }

	public GeoChat getGeoChat() {
		return geoChat;
    }

	/**
	 * Redraws the list and, 100 ms later, either scrolls to the newest message or counts it as
	 * unread, depending on how close the list is to the bottom.
	 */
	public void refresh() {
		geoChatEndlessAdapter.notifyDataSetChanged();

		//delay to let the list update before scrolling
		new Handler().postDelayed(
		new Runnable() {
			@Override
			public void run() {
				scrollToNewMessage();
			}
		},
		100);

		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
    }

    /**
     * messageText may be empty when attachList carries a sticker or an image; attachList may be
     * null for plain text.
     */
    public void sendMessage(final String messageText, final ArrayList<AbstractAttach> attachList) {
		final GeoChatMessage geoChatMessage = new GeoChatMessage();
		// Outgoing messages use type 1, the same value the pending-message count below filters on.
		geoChatMessage.type = 1;
		// Stored in seconds, while lastSendingTryTime below is in milliseconds.
		geoChatMessage.timestamp = System.currentTimeMillis()/1000;
		geoChatMessage.msg = messageText;
		geoChatMessage.parentGeoChat = geoChat;
		geoChatMessage.sent = false;
		geoChatMessage.sendInProgress = true; //set to false if send complete
		geoChatMessage.lastSendingTryTime = System.currentTimeMillis();
		geoChatMessage.userSubscribed = true;
		// Before the user has subscribed, the message carries user id -1; the server's user_id
		// replaces it after a successful send.
		geoChatMessage.user_id = geoChat.subscr ? geoChat.user_id : -1;
		geoChatMessage.avaurl = (mode == CHAT_MODE_VIDEO_STREAM) ? user.avatarURL : geoChat.avaurl;
		geoChatMessage.isModerator = geoChat.canModerate;

		//getting last muid for issuing muid for new message
		GeoChatMessage geoChatLastInMuidSequence = new Select().from(GeoChatMessage.class)
				.where("parentGeoChat = ?", geoChat.getId())
				.limit(1)
				.orderBy("timestamp DESC")
				.executeSingle();
		// Example: a newest stored muid of 500 gives a temporary muid of 500 to 1000499; an empty
		// chat gives 2000000000 plus the same random range, at most 2000999999, which still fits
		// in an int. It identifies the pending row in the adapter until the success path swaps in
		// the server's muid.
		if (geoChatLastInMuidSequence != null) {
			geoChatMessage.muid = geoChatLastInMuidSequence.muid + (int) (Math.random() * 1000000); //temporary muid until the server returns the real one
		} else {
			geoChatMessage.muid = 2000000000 + (int) (Math.random() * 1000000);
        }

		//assign attachList
		if (attachList != null) {
			// The elements are copied into a new CopyOnWriteArrayList instead of keeping the
			// caller's list.
			geoChatMessage.attachList = new CopyOnWriteArrayList<>(attachList);

			try {
				//save attach data as string
				JSONArray attachArray = new JSONArray();
				// Only image and sticker attachments are written to JSON: an image as type, url
				// and photoId, a sticker as type and id. Other types are skipped, and attachData
				// is left unset when nothing was written.
				for (AbstractAttach attachItem : attachList) {
					JSONObject attachObj = new JSONObject();

					if (attachItem.attachType == AbstractAttach.ATTACH_TYPE_IMAGE) {
						attachObj.put("type", attachItem.getAttachType());
						attachObj.put("url", attachItem.getMediaURL());
						attachObj.put("photoId", ((ImageAttach) attachItem).getUploadedPhotoId());

						attachArray.put(attachObj);

						LPApplication.sendFireBaseEvent("\u0421hats_action_Send_photo", null);

					} else if (attachItem.attachType == AbstractAttach.ATTACH_TYPE_STICKER) {
						attachObj.put("type", attachItem.getAttachType());

						StickerAttach stickerAttach = (StickerAttach) attachItem;
						attachObj.put("id", stickerAttach.getStickerID());

						attachArray.put(attachObj);
					}
				}

				Log.v("ActiveAndroid", "attachData:" + attachArray.toString());
				if (attachArray.length() > 0) {
					geoChatMessage.attachData = attachArray.toString();
				}

			} catch(Exception exAttach) {
				//do nothing
				return;
			}
		}

		//count messages still waiting to be sent
        int pendingMessagesCount = new Select()
				.from(GeoChatMessage.class)
				.where("type = ? and sent = ?", 1, false)
				.count();

		//save to DB before send network task
        geoChatMessage.save();
		// Saved first and then shown on the UI thread; without the activity instance the method
		// stops after the save, leaving the row unsent in the database.
		if (UserHomeActivity.getInstance() == null) {
			return;
		}

		//show the local pending message
        getActivity().runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
		        geoChatMessagesAdapter.addMessage(geoChatMessage);
				geoChatEndlessAdapter.notifyDataSetChanged();
		        scrollToBottom(false);
        	}
        });

        if (pendingMessagesCount > 0) {
	        // If a pending run is in progress, a background thread checks every 5 s until it ends
	        // and then starts a new run; it stops if the activity instance goes away.
	        if (UserHomeActivity.getInstance().sendPendingInProgress) {
		        //wait until the current pending sending is finished
		        new Thread(new Runnable() {
			        @Override
			        public void run() {
				        boolean done = false;

				        do {
					        try {
						        Thread.sleep(5000);
					        } catch (Exception sleepEx) {
						        //do nothing
					        }

					        //stop if activity is closed
					        if (UserHomeActivity.getInstance() == null) {
						        return;
					        }

					        if (!UserHomeActivity.getInstance().sendPendingInProgress) {
						        UserHomeActivity.getInstance().sendPendingMessages(2);
						        done = true;
					        }

				        } while (!done);
			        }
		        }).start();

	        } else {
		        UserHomeActivity.getInstance().sendPendingMessages(2);
	        }

        } else {
            new LPAsyncTask<Object, Void, LPResponse>(null) {
    				@Override
    				protected LPResponse doInBackground(Object... params) {
    					Log.e(TAG, "doInBackground: send geochat message task started");
    					return LPApplication.getInstance().getAccountService().sendGeoChatMessage(geoChat.chat_id, geoChatMessage, 0);
    				}

    				@Override
    				protected void onPostExecute(LPResponse lpResponse) {
						Log.e("TEST", "onPostExecute: send task completed, result " + lpResponse);
    					super.onPostExecute(lpResponse);

						// errno 2, 8, 9, 11 or 12 shows the server's "error" text, or a default,
						// and deletes the message; any other value except -1 deletes it without a
						// toast and logs a Flurry event unless it is 0. With errno -1 the message
						// stays stored and shown, with sendInProgress still true.
						if (!lpResponse.ok) {
							//show message about actions in accordance with errno
							if (lpResponse.errno == 8
									|| lpResponse.errno == 2
									|| lpResponse.errno == 9
									|| lpResponse.errno == 12
									|| lpResponse.errno == 11) {

								//show information and do not retry message resending
								String errorText = lpResponse.jsResponse.optString("error", LPApplication.getInstance().getString(R.string.err_message_user_not_found));
								LPApplication.getInstance().showToast(errorText, Toast.LENGTH_LONG);

								//remove message and update the view
								geoChatMessage.delete();
                                getGeoChatMessagesAdapter().removeItem(geoChatMessage.muid);
                                refresh();

							} else if (lpResponse.errno != -1) {
								//remove the failed message
								geoChatMessagesAdapter.removeItem(geoChatMessage.muid);
								geoChatMessagesAdapter.notifyDataSetChanged();
					    		geoChatMessage.delete();

								//flurry logic for error FAILURE
								if (lpResponse.errno != 0) {
									try {
										HashMap<String, String> eventParam = new HashMap<String, String>();
										eventParam.put("user", LPApplication.getInstance().getAccountService().getUser().login);
										eventParam.put("message.length()", String.valueOf(messageText.length()));
										eventParam.put("chatId", String.valueOf(geoChat.chat_id));
										eventParam.put("server answer", lpResponse.strServerResponse);

										FlurryAgent.logEvent("sendGeoChatMessage ERROR", eventParam);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
					    	}
    					} else {
							// The whole success update runs while holding the activity's
							// sendMessageLock.
							synchronized (UserHomeActivity.sendMessageLock) {
								if (lpResponse.jsResponse.optInt("needpay_karma", 0) == 1) {
									// The popup's price falls back to minKarmaToUploadAva when the
									// response has no karmacost.
									int price = lpResponse.jsResponse.optInt("karmacost", minKarmaToUploadAva);
									UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_photo_title), price);
								}

								//extracting message data from response
								JSONObject realMessageResponse = lpResponse.jsResponse.optJSONObject("mess");
								JSONObject callbackObject = realMessageResponse != null ? realMessageResponse : lpResponse.jsResponse;

								if (realMessageResponse != null) { //server returned the message -> take its text, drop local attachments
									geoChatMessage.attachData = "";
									geoChatMessage.attachList.clear();
									geoChatMessage.msg = callbackObject.optString("msg", geoChatMessage.msg);
								}

								//replace pending message with the sent one
								geoChatMessagesAdapter.removeItem(geoChatMessage.muid);
								geoChatMessage.timestamp = callbackObject.optLong("time", geoChatMessage.timestamp);
								geoChatMessage.muid = callbackObject.optLong("muid", geoChatMessage.muid);
								geoChatMessage.sent = true;
								geoChatMessage.sendInProgress = false;
								// A missing user_id becomes -1; a missing avaurl falls back the
								// same way as when the message was created.
								geoChatMessage.user_id = callbackObject.optLong("user_id", -1);
								geoChatMessage.avaurl = callbackObject.optString("avaurl", mode == CHAT_MODE_VIDEO_STREAM ? user.avatarURL : geoChat.avaurl);
								geoChatMessage.save();

								//check flag
								if (!geoChat.subscr) {
									LPApplication.sendGoogleAnalyticsEvent("event", "application", "geochat enter", null);
								}

								//user is subscribed to the chat after sending
								geoChat.subscr = true;
								geoChat.user_id = geoChatMessage.user_id;
								geoChat.avaurl = callbackObject.optString("avaurl", geoChat.avaurl);
								geoChat.save();
								geoChatMessagesManager.setMore(1);

								//add message and move to bottom
								geoChatMessagesAdapter.addMessage(geoChatMessage);
								geoChatEndlessAdapter.notifyDataSetChanged();
								scrollToBottom(false);
							}
    					}

						if (getActivity() != null) {
							getActivity().supportInvalidateOptionsMenu();
						}
    				}
    			}.executeInThreadPool();
        }
    }

	private void scrollToBottom(boolean smoothly) {
		// Example: 100 rows with row 95 last visible leaves 5, under 10, so the list scrolls
		// smoothly; with row 80 last visible it leaves 20 and the list jumps to the last row after
		// 250 ms. Passing smoothly = true always takes the jump, and both paths reset the unread
		// counter and badge.
		if (!smoothly && (geoChatMessagesAdapter.getCount() - geoChatMessagesList.getLastVisiblePosition()) < 10) { //near the bottom -> smooth scroll
			geoChatMessagesList.smoothScrollToPosition(geoChatMessagesAdapter.getCount());
		} else {
							listToBottom(250);
		}

		//reset unread counter
		unreadedMessageCounter = 0;
		unreadMessagePosition = 0;
		updateUnreadedMessagesBadge();
	}

	private void listToBottom(int delay) {
		// Posted on this thread's Handler so the selection runs after pending layout; a delay of 0
		// still waits for the next turn of the message loop.
		new Handler().postDelayed(
			new Runnable() {
				@Override
				public void run() {
					geoChatMessagesList.setSelection(geoChatMessagesAdapter.getCount() - 1);
				}
			},
			delay);
	}

	public boolean checkIsNearBottom() {
		// True when fewer than 10 rows lie between the adapter count and the last visible
		// position.
		return geoChatMessagesAdapter.getCount() - geoChatMessagesList.getLastVisiblePosition() < 10;
	}

	//autoscroll to new message if list is near the bottom, otherwise count it as unread
	public void scrollToNewMessage() {
		// Example: with 60 rows and row 55 last visible the list scrolls down; with row 30 last
		// visible the first new message records position 60 and the counter becomes 1, and later
		// ones only raise the counter.
		if (checkIsNearBottom()) {
			geoChatMessagesList.smoothScrollToPosition(geoChatMessagesAdapter.getCount());
			unreadedMessageCounter = 0;

		} else {
			if (unreadedMessageCounter == 0) { //remember position of the first unread message
				unreadMessagePosition = geoChatMessagesAdapter.getCount();
			}

			//update counter
			unreadedMessageCounter++;
		}

		updateUnreadedMessagesBadge();
	}

	public void updateUnreadedMessagesBadge() {
		// In stream gift mode the badge is left as it is.
		if (streamGiftModeIsActive) {
			return;
		}

		if (unreadedMessageCounterBadge != null) {
			if (unreadedMessageCounter <= 0) {
				unreadedMessageCounterBadge.setVisibility(View.INVISIBLE);
			} else {
				// Three unread messages show as "+ 3".
				unreadedMessageCounterBadge.setText("+ " + String.valueOf(unreadedMessageCounter));
				unreadedMessageCounterBadge.setVisibility(View.VISIBLE);
			}
		}
	}

	public GeoChatMessagesManager getGeoChatMessagesManager() {
	    return geoChatMessagesManager;
	}

	public CurrentGeoChatMessageAdapter getGeoChatMessagesAdapter() {
	    return geoChatMessagesAdapter;
	}

	public GeoChatMessageAdapter getCurrentChatAdapterWrapper() {
		return geoChatEndlessAdapter;
	}

	/**
	 * Reset list, clear data, reload from DB
	 */
	private synchronized void resetData() {
		Log.e(TAG, "about to update (reset) data");

		//start only if no reload task is running
		if (reloadDataTaskList == null || reloadDataTaskList.getStatus() == AsyncTask.Status.FINISHED) {
			// onPreExecute switches the wrapper to bottom mode with prepareAppendTask and shows
			// the swipe spinner; onPostExecute appends, restores top mode with cleanUpAppendTask,
			// and finishes through onDataReady.
			reloadDataTaskList = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
				@Override
				protected void onPreExecute() {
					showDialog = false;
					this.setCancelable(false);
					super.onPreExecute();

					if (!pullToRefreshView.isRefreshing()) {
						pullToRefreshView.setRefreshing(true);
					}
                    geoChatEndlessAdapter.prepareAppendTask();
				}

				@Override
				protected Boolean doInBackground(Object... params) {
					return geoChatEndlessAdapter.cacheInBackground();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// cacheInBackground returns false, so automatic appending stays off; older
					// pages load only through restartAppending in the scroll listener.
					geoChatEndlessAdapter.setKeepOnAppending(result);
					geoChatEndlessAdapter.appendCachedData();
	    			geoChatEndlessAdapter.cleanUpAppendTask();
					geoChatEndlessAdapter.onDataReady();
				}
			};

			reloadDataTaskList.execute();
		}
	}

	public Point getCurrentListPos() {
		Point current = new Point();

	    // x is the first visible index; y is the top pixel of the first child view, or 0 when the
	    // list has no children.
	    int index = geoChatMessagesList.getFirstVisiblePosition();
	    current.x = index;
	    View v = geoChatMessagesList.getChildAt(0);
	    current.y = (v == null) ? 0 : v.getTop();

	    return current;
	}

	public void restoreListPos(final Point pos) {
		// Skips the next two pre-draw passes, then selects row pos.x on the list's message queue;
		// pos.y is not applied.
		onDrawSkipFrameCountdown = 2;

		geoChatMessagesList.post(new Runnable() {
			public void run() {
				geoChatMessagesList.setSelection(pos.x);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getActionBarTitle() {
		if (getActivity() != null) {
			// Falls back to the generic title while no chat is set; returns null when the fragment
			// is detached.
			return (geoChat != null ? geoChat.title : getString(R.string.str_geo_chat_messages_title));
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The whole setup is skipped while the drawer is open; the method returns true either way.
		if (LPApplication.getInstance() != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) { //skip while drawer is opened
			LayoutInflater layoutInflate = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			View menuView = layoutInflate.inflate(R.layout.geo_chat_action_bar_menu_view, null);

			MenuItem menuItem = menu.add(Menu.NONE, MENU_ID_LEAVE_GEO_CHAT, 0, R.string.str_geo_chat_leave_chat_btn);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

 			//add custom view
			menuItem.setActionView(menuView);

			final ImageView avatar = (ImageView) menuView.findViewById(R.id.geoChatAvatar);
			ProgressBar avatarLoadProgress = (ProgressBar) menuView.findViewById(R.id.geoChatAvatarUploadProgress);
			ImageView adminStatusIcon = (ImageView) menuView.findViewById(R.id.adminStatusIcon);

			//check for state
			if (avatarInUpdatingState) {
				//disable clicking
				menuItem.setEnabled(false);

				avatar.setVisibility(View.GONE);
				avatarLoadProgress.setVisibility(View.VISIBLE);

				return true;
			}

			//show admin status if set
			if (geoChat.isOwn || geoChat.canModerate) {
				adminStatusIcon.setVisibility(View.VISIBLE);
				adminStatusIcon.setImageResource(geoChat.isOwn ? R.drawable.geo_chat_0 : R.drawable.geo_chat_21);

			} else {
				adminStatusIcon.setVisibility(View.GONE);
			}

			//load ava
			if (!geoChat.avaurl.isEmpty()) {
				ImageLoaderHelper.getInstance().loadCircleImage(
						LPApplication.replaceFromEnd(geoChat.avaurl, "@", "m_"),
						avatar,
						0,
						null,
						true,
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
						null,
						300,
						null);

				avatar.setBackgroundResource(0);

				// The action view stays invisible (alpha 0) and the item disabled until the user
				// is subscribed.
				menuItem.getActionView().setAlpha(geoChat.subscr ? 1f : 0f);
				menuItem.setEnabled(geoChat.subscr); //disable option if not subscribed

			} else { //load initial geo icon based on user id

				//setup background and generated icon based on user id
				avatar.setImageResource(context.getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIconResourceId(geoChat.user_id), "drawable", context.getResources().getString(R.string.package_name_for_resources)));
				((GradientDrawable) avatar.getBackground()).setColor(GeoChatMessage.getIconColor(geoChat.user_id));

				menuItem.getActionView().setAlpha(geoChat.subscr ? 1f : 0f);
				menuItem.setEnabled(geoChat.subscr); //disable option if not subscribed
            }

			int value = geoChat.avaOnModeration ? View.VISIBLE : View.GONE;
			menuView.findViewById(R.id.avatar_on_moderation).setVisibility(value);

			//add listeners
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!geoChat.subscr) {
						//not subscribed -> ignore
						return;
					}

					UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
						@Override
						public void run() {
							final PopupMenu menuPopup = new PopupMenu(context, avatar);
							MenuInflater inflater = menuPopup.getMenuInflater();
								inflater.inflate(R.menu.geo_chat_avatar_menu, menuPopup.getMenu());
								menuPopup.getMenu().removeItem(R.id.avatar_take_camera_shot);
								menuPopup.getMenu().removeItem(R.id.avatar_select_from_gallery);
								menuPopup.getMenu().removeItem(R.id.geo_chat_remove_avatar);

							menuPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									switch (item.getItemId()) {
										case R.id.avatar_take_camera_shot: {
											uploadMode = UPLOAD_MODE_AVATAR;
											preSelectedAlbumToUpload = new Album(true, 6);
											openCamera();

										} break;
										case R.id.avatar_select_from_gallery: {
											uploadMode = UPLOAD_MODE_AVATAR;
											preSelectedAlbumToUpload = new Album(true, 6);
											openGallery();

										} break;
										case R.id.geo_chat_remove_avatar: {
											updateChatAvatar("", 0);//empty url switches back to default icon

										} break;
										case R.id.geo_chat_leave_chat: {
											// Captured now, so the result is applied to the same
											// chat object even if geoChat changes while the
											// request runs.
											final GeoChat currentChat = geoChat;

											//construct & show popup
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
											builder.setMessage(R.string.str_geo_chat_leave_chat_title)
													.setPositiveButton(R.string.str_geo_chat_leave_chat_btn, new DialogInterface.OnClickListener() {
														 public void onClick(DialogInterface dialog, int id) {
															 //leave chat after confirmation
															 (new LPAsyncTask<Void, Void, LPResponse>(null) {
																 @Override
																 protected void onPreExecute() {
																	 //disable button for doubleclick prevention
																	 avatar.setEnabled(false);
																 }
																 @Override
																 protected LPResponse doInBackground(Void... args) {
																	 return LPApplication.getInstance().getAccountService().geoChatLeaveChat(currentChat.chat_id);
																 }
																 @Override
																 protected void onPostExecute (LPResponse result) {
																	 super.onPostExecute(result);
																	 if (avatar != null) {
																		 avatar.setEnabled(true);
																	 }

																	 if (result.ok && currentChat != null) {
																		 currentChat.subscr = false;
																		 //update menu state
																		 if (getActivity() != null) {
																			 getActivity().supportInvalidateOptionsMenu();
																		 }

																		 geoChatEndlessAdapter.notifyDataSetChanged();
																	 }
																 }
															 }).executeInThreadPool();
														 }
													});

											 AlertDialog dialog = builder.create();

											 // Tapping outside dismisses the dialog; the builder
											 // sets no negative button.
											 dialog.setCanceledOnTouchOutside(true);

											 //show time
											 dialog.show();

										} break;
									}

									return true;
								}
							});

							if (geoChat.avaurl.isEmpty()) {
								menuPopup.getMenu().removeItem(R.id.geo_chat_remove_avatar);
							}

							menuPopup.show();
						}
					});
				}
			});

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v("TEST", "onOptionsItemSelected");
		// Consumes only the leave item's id; taps land on its custom action view, which has its
		// own listener.
		return item.getItemId() == MENU_ID_LEAVE_GEO_CHAT;
	}

	/**
	 * Set avatar that was saved when there was not enough karma
	 */
	public void setPendingAvatar() {
	    Log.v("TEST", "setPendingAvatar:" + pendingAvaPhotoId + " pendingAvaURL:" + pendingAvaURL);
		// Runs only when a karma-blocked avatar request saved both a positive photo id and a URL;
		// the saved pair is cleared as soon as the new request starts, before its result is known.
		if (pendingAvaPhotoId > 0 && !pendingAvaURL.isEmpty()) {
			updateChatAvatar(new String(pendingAvaURL), pendingAvaPhotoId);

			pendingAvaURL = "";
			pendingAvaPhotoId = -1;
		}
	}

	private void updateChatAvatar(final String url, final int photoId) {
		// Ok with needpay_karma saves the url and id for setPendingAvatar and shows a karma popup
		// priced by karmacost. Plain ok stores the URL on the chat, marks it as on moderation, and
		// updates own messages in the database and the adapter. Failure clears any saved avatar
		// and shows the error text. While the activity is attached, every outcome ends the
		// avatar's updating state and redraws the menu.
		new LPAsyncTask<Void, Void, LPResponse>(null) {
			@Override
			protected LPResponse doInBackground(Void... params) {
				return LPApplication.getInstance().getAccountService().geoChatSetAvatar(geoChat.chat_id, photoId);
			}

			@Override
			protected void onPostExecute(final LPResponse lpResponse) {
				super.onPostExecute(lpResponse);

				if (lpResponse.ok) {
					if (lpResponse.jsResponse.optInt("needpay_karma", 0) == 1) {
						//save to set after karma accept and show popup
						pendingAvaPhotoId = photoId;
						pendingAvaURL = url;

						int price = lpResponse.jsResponse.optInt("karmacost", minKarmaToUploadAva);
						UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_set_avatar_title), price);

					} else {
						//save new avatar
						geoChat.avaurl = url;
						geoChat.avaOnModeration = true;
						geoChat.save();

						//update bd and view
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								//set new avatar for own messages
								new Update(GeoChatMessage.class).
										set("avaurl = ?", url).
										where("parentGeoChat = ? and user_id = ?", geoChat.getId(), geoChat.user_id).
										execute();
							}
						});

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								geoChatMessagesAdapter.updateAvatar(geoChat.user_id, url);
								geoChatMessagesAdapter.notifyDataSetChanged(); //redraw visible avatar
							}
						});
					}

				} else {
					//reset pending avatar
					pendingAvaURL = "";
					pendingAvaPhotoId = -1;

					LPApplication.getInstance().showToast(lpResponse.strErr.toString(), Toast.LENGTH_LONG);
				}

				//redraw menu
				if (getActivity() != null) {
					avatarInUpdatingState = false;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							getActivity().supportInvalidateOptionsMenu();
						}
					});
				}
			}
		}.executeInThreadPool();
	}


	@Override
	public void cleanUp() {
	}

	@Override
	public void onInitEvent() {
		// Hides the keyboard through the activity instance, when one exists.
		UserHomeActivity currentActivity = UserHomeActivity.getInstance();
		if (currentActivity != null) {
			LPApplication.hideSoftKeyboard(currentActivity, 0);
		}
	}

	@Override
	public void onBackEvent() {
		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}

		// After 150 ms, if the list is near the bottom, unread messages counted in
		// unreadedMessagesDelta are subtracted from the activity's newmess and the drawer
		// indicators are refreshed.
		new Handler().postDelayed(//wait for list layout and check if it is at the bottom
				new Runnable() {
					@Override
					public void run() {
						if (checkIsNearBottom() && unreadedMessagesDelta > 0) {
							//update menu
							UserHomeActivity.getInstance();
							UserHomeActivity.newmess -= unreadedMessagesDelta;

							unreadedMessagesDelta = 0;

							UserHomeActivity.getInstance();
							UserHomeActivity.drawerAdapter.updateMenuEventsIndicators();
						}
					}
				}, 150);

		//set stickerset position
		if (UserHomeActivity.fragment instanceof StickerSetFragment) {
			//reload sticker sets after they could be changed in StickerSetFragment
			List<StickerSet> dbList = new Select()
					.from(StickerSet.class)
					.where("isOwned = ? and isVisibleOnPanel = ?", true, true)
					.orderBy("sortPosition ASC")
					.execute();

			//get selected stickerSet id to restore, save before we do any changes to list
			int currentSelected = stickerSetListAdapter.getSelectedItem();
			int stickerSetId = stickerSetListAdapter.getItem(currentSelected).stickerSetId;

			Log.v("TEST", "currentSelected:" + currentSelected + " stickerSetId:" + stickerSetId);

			//check that selected set is still visible
			int currentVisibleNumber = new Select()
					.from(StickerSet.class)
					.where("stickerSetId = ? and isVisibleOnPanel = ?", stickerSetId, true)
					.count();
			if (currentVisibleNumber == 0) {
				//select 1st position only for visible ones
				StickerSet firstInList = new Select()
						.from(StickerSet.class)
						.where("isOwned = ? and isVisibleOnPanel = ?", true, true)
						.executeSingle();

				stickerSetId = firstInList != null ? firstInList.stickerSetId : 1; //in case not initialized DB
			}

			//seek for new position id
			for (int nn = 0; nn < dbList.size(); nn++) {
				if (dbList.get(nn).stickerSetId == stickerSetId) {
					currentSelected = nn;
				}
			}

			Log.v("TEST", "currentVisibleNumber:" + currentVisibleNumber + " currentSelected:" + currentSelected + " stickerSetId:" + stickerSetId);
			stickerSetListAdapter.addData(dbList);
			stickerSetListAdapter.setSelectedItem(currentSelected);

			// onStickerSetSelected swaps the sticker fragment only if this id differs from the one
			// shown.
			onStickerSetSelected(stickerSetId);
			stickerSetListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a chat saved in the database has a row id; onCreateView reloads the chat by this
		// id.
		if (geoChat != null && geoChat.getId() != null) {
			outState.putLong("geoChat_id", geoChat.getId());
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	private class EndlessScrollListener implements AbsListView.OnScrollListener { //updates unread messages counter and loads older messages
        private int visibleThreshold = 10;
        /**
         * First visible row from the last onScroll, checked when scrolling stops.
         */
        private int lastFirstVisibleItem;

        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            lastFirstVisibleItem = firstVisibleItem;

            // Example: 5 unread starting at 100 of 105 rows; scrolling to rows 90 to 101 (last
            // visible 102) reads 2, leaving 3 from position 102. Reaching the end reads all 3 at
            // once, sets the delta to 3, subtracts 3 from newmess and brings the delta back to 0.
            if (unreadedMessageCounter > 0) {
				int currentLastVisible = firstVisibleItem + visibleItemCount;
				if (currentLastVisible > unreadMessagePosition || currentLastVisible >= totalItemCount) {
					//number of messages read since last update
					int unreadedMessageReadDiff = currentLastVisible - unreadMessagePosition;

					//at the bottom all unread messages are read
					if (currentLastVisible >= totalItemCount) {
						unreadedMessageReadDiff = unreadedMessageCounter;
						unreadedMessagesDelta = unreadedMessageReadDiff;
					}

					//update positions
					unreadMessagePosition = currentLastVisible;
					unreadedMessageCounter -= unreadedMessageReadDiff;

					if (unreadedMessagesDelta > 0) {

						UserHomeActivity.getInstance();
						UserHomeActivity.newmess -= unreadedMessageReadDiff;
						unreadedMessagesDelta -= unreadedMessageReadDiff;

						UserHomeActivity.getInstance();
						UserHomeActivity.drawerAdapter.updateMenuEventsIndicators();
					}

					updateUnreadedMessagesBadge();
				}
			}
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
			//load older messages when scrolled to the top and a full page is already loaded
			if(scrollState == SCROLL_STATE_IDLE && lastFirstVisibleItem == 0 &&
					(geoChatMessagesManager.currentMessagesNumber >= 50 &&
							geoChatMessagesManager.isNext())) {

            	Log.d("TEST", "... about to load new messages from chat from top");
                geoChatEndlessAdapter.restartAppending();
            }
        }
    }

	/**
	 * Endless wrapper around the message adapter; fromTop is true by default and false only while
	 * a resetData reload runs. Loaded rows go straight into the wrapped adapter inside
	 * cacheInBackground, so appendCachedData only records the scroll position.
	 */
	public class GeoChatMessageAdapter extends LPEndlessAdapter {
		//data loaded by the last request
		private List<GeoChatMessage> data = new ArrayList<GeoChatMessage>();
		/**
		 * Scroll position saved in appendCachedData and reused in onDataReady.
		 */
		Point currPos;

		public GeoChatMessageAdapter(Context context, ListAdapter wrapped) {
			super(context, wrapped, R.layout.list_loading);
			this.setFromTop(true);
		}

		@Override
		public void prepareAppendTask() {
			this.setFromTop(false);
		}

		@Override
		protected void cleanUpAppendTask() {
			this.setFromTop(true);
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return super.getWrappedAdapter();
		}

		@Override
		public boolean cacheInBackground() {
			Log.v("TEST", "cacheInBackground is1stCall:" + is1stCall + " fromPull:" + fromPull.get() + " from top:" + getFromTop());
			//pull to refresh reloads from the start
			if (fromPull.get()) {
				geoChatMessagesManager.currentMessagesNumber = 0;
			}

            // The callback merges the loaded list into the wrapped adapter and returns
            // addedMessagesCount, which onDataReady uses as the number of new rows; a null list
            // reuses the previous data.
            geoChatMessagesManager.loadMessages(
				new IManagerUsersCallback() {
					@Override
					public int onFinish(List callbackData) {

						if (callbackData != null) {
							data = callbackData;
						}

						((CurrentGeoChatMessageAdapter)getWrappedAdapter()).checkMessagesToAdd(data);
						Log.e("TEST", "loadMessages: " + data.size() + " messages  addedMessagesCount:" + ((CurrentGeoChatMessageAdapter) getWrappedAdapter()).addedMessagesCount);

						Log.v("TEST", "! 1 getWrappedAdapter():" + getWrappedAdapter().getCount() + " currentMessagesNumber:" + geoChatMessagesManager.currentMessagesNumber + " currentDBOffset:" + geoChatMessagesManager.currentDBOffset);

						((IAddData) getWrappedAdapter()).addData(data);

						return ((CurrentGeoChatMessageAdapter) getWrappedAdapter()).addedMessagesCount;
					}

					@Override
					public void onException(LPResponse lpResponse) {
						Log.e("TEST", "loadMessages error: " + lpResponse.strErr);
					}
				},
				(CurrentGeoChatMessageAdapter)getWrappedAdapter()
			);

			// Always false, so the wrapper stops appending after this load.
			return false;
		}

		@Override
		public void appendCachedData() {
			//data is added in cacheInBackground, only remember current list position
			currPos = getCurrentListPos();
	    }

		@Override
		public void onDataReady() {
			super.onDataReady();
			// With data, currentMessagesNumber becomes the row count. A load that is neither the
			// first nor a pull added older rows at the top, and selecting row addedMessagesCount
			// keeps the same message first: 20 added rows move it from index 0 to 20, and the
			// unread start shifts by the same amount. First loads and pulls scroll to the bottom
			// instead.
			if(data.size() > 0) {
	        	geoChatMessagesManager.currentMessagesNumber = getWrappedAdapter().getCount();
				Log.v("TEST", "appendCachedData is1stCall:" + is1stCall + " fromPull:" + fromPull.get() + " from top:" + getFromTop() );

				if (!fromPull.get() && !is1stCall.get()) {
					//older messages were added at the top -> keep position
					Log.v("TEST", "data.size:" + data.size() + " getWrappedAdapter():" + getWrappedAdapter().getCount());
					currPos.x =  ((CurrentGeoChatMessageAdapter)getWrappedAdapter()).addedMessagesCount;
					restoreListPos(currPos);

					//shift unread position by the number of added messages
					if (unreadedMessageCounter > 0) {
						unreadMessagePosition = unreadMessagePosition + ((CurrentGeoChatMessageAdapter)getWrappedAdapter()).addedMessagesCount;
					}

				} else { //keep bottom position
		        	// Passes smoothly = true when nothing was added after the first load, which
		        	// makes scrollToBottom jump instead of scrolling smoothly.
		        	scrollToBottom(((CurrentGeoChatMessageAdapter)getWrappedAdapter()).addedMessagesCount <= 0 && !is1stCall.get());
		        }
			}

			Log.v("TEST", "! getWrappedAdapter count after:" + getWrappedAdapter().getCount() + " currentMessagesNumber:" + geoChatMessagesManager.currentMessagesNumber + " currentDBOffset:" + geoChatMessagesManager.currentDBOffset);

			//clear as usual
			data.clear();

			if (fromPull.get()) {
				fromPull.set(false);
			}

			((SwipeRefreshLayoutBottom) geoChatMessagesList.getParent()).setRefreshing(false);
			is1stCall.set(false);
	    }
    }
}
