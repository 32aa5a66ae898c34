/*
 * Builds the form for creating a new geo chat or editing an existing one: a name field with a
 * remaining-characters counter, a cover picker that steps through LPApplication.coverMap or takes
 * an uploaded photo, and optional sex and age limits. onCreateView wires every control, and the
 * create/edit button runs a background call to the account service whose onPostExecute either
 * hands the new chat id to the parent GeoChatFragment, starts a payment request, or re-enables the
 * form. The click handlers, the upload callbacks and the request share systemCoverId,
 * currentChatColorIndex and customUploadedCoverId. setMode and, for edit mode, setEditGeochat must
 * be called before onCreateView, because it reads both.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.RangeSeekBar;

/**
 * Fields used here but not declared in this class, such as root, context, bitmap, parentFragment
 * and preSelectedAlbumToUpload, come from the superclass, which also drives openCamera,
 * openGallery and the photo upload callbacks.
 */
public class GeoChatCreateFragment extends BaseUploadPhotoFragment{
	private static final String TAG = "MapViewFragment";

	/**
	 * The limit is not enforced while typing: longer text is accepted, the counter turns red and
	 * goes negative, and the create click is refused with a toast.
	 */
	private static final int MAX_CHAT_NAME_LENGTH = 128;

	public  static final int MENU_CHANGE_GEO_CHAT_COLOR = 1;

	
	// Chat mode
	public static final int GEO_CHAT_MODE_STANDART = 0;
	/**
	 * The mode field defaults to GEO_CHAT_MODE_STANDART (0). Restrictions mode shows the
	 * restriction controls and sends their values, and edit mode calls editGeoChat instead of
	 * createGeoChat.
	 */
	public static final int GEO_CHAT_MODE_WITH_RESTRICTIONS = 1; // With restrictions
	public static final int GEO_CHAT_MODE_EDIT = 2;

	/**
	 * SEARCH_SEX_IGNORE is what gets sent whenever the mode is not restricted. In restricted mode,
	 * male only gives 1, both boxes give 3, and female only or no box at all gives 2.
	 */
	public static final int SEARCH_SEX_IGNORE = 0;
	public static final int SEARCH_SEX_MALE= 1;
	public static final int SEARCH_SEX_FEMALE = 2;
	public static final int SEARCH_SEX_BOTH = 3;
	
	EditText chatName;
	private int currentChatColorIndex = 0;
	/**
	 * Zero-based index into the covers; coverMap is looked up with systemCoverId+1, and the same
	 * +1 value is sent to the server.
	 */
	private int systemCoverId = 0; // System cover id
	/**
	 * 0 means no uploaded cover. It holds the uploaded photo id after an upload, is -1 in edit
	 * mode when the chat already has a cover URL, and is reset to 0 when a system cover is chosen
	 * or an upload fails.
	 */
	private int customUploadedCoverId = 0; // Custom uploaded cover id;
	private Context mContext;
	private int mode;
	private ImageView photoBackground;
	private ImageView photoBackgroundUnder;
	Bitmap bitmapUnder;
	
    /**
     * Set when the fragment is constructed, so a cover-change click within 400 ms of construction
     * is also ignored.
     */
    private long lastCoverChangedTime = System.currentTimeMillis();
    private GeoChat editGeochat;
    
    /**
     * Karma cost shown if an edit response asks for karma but carries no "karmacost" value.
     */
    private int minKarmaToEditChat = 20;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("Create_chat");
        LPApplication.sendFireBaseEvent("\u0421hats_new_Create_new_chat ", null);
		context = getActivity();
		// Math.random() is below 1, so the cast gives an index from 0 to size-1; with 10 covers
		// and 0.57 the index is 5.
		systemCoverId = (int)(Math.random()*LPApplication.coverMap.size());
		// The color follows the cover index modulo 8, so index 13 gives color 5.
		currentChatColorIndex = systemCoverId%8;

		// A saved state replaces the random pick, so the same cover and mode come back after
		// recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey("currentChatColorIndex")){
			currentChatColorIndex = savedInstanceState.getInt("currentChatColorIndex", currentChatColorIndex);
			systemCoverId = savedInstanceState.getInt("systemCoverId", systemCoverId);
			mode =  savedInstanceState.getInt("mode", mode);
		}
	    
		
		
	    root = inflater.inflate(R.layout.fragment_geo_chat_create, container, false);
	    mContext = getActivity();

	    photoBackground = (ImageView)root.findViewById(R.id.photo_background);
	    photoBackgroundUnder = (ImageView)root.findViewById(R.id.photo_background_under);

	    chatName = (EditText)root.findViewById(R.id.geo_chat_name);
	    Cover coverSystem = LPApplication.coverMap.get(systemCoverId+1);
		if (coverSystem!=null){
		    // Both layers get the same cover, so the under view already holds a picture when the
		    // first cover change swaps the foreground.
		    ImageLoaderHelper.getInstance().loadAndDisplayImage(coverSystem.getCoverImageURL(), photoBackground, 0, false, 300, null, null, 5);
		    ImageLoaderHelper.getInstance().loadAndDisplayImage(coverSystem.getCoverImageURL(), photoBackgroundUnder, 0, false, 0, null, null, 5);

		}else{
			// Without a cover for this key, a plain chat color from GeoChat.chatColors is shown
			// instead.
			photoBackground.setBackgroundColor(GeoChat.chatColors[currentChatColorIndex]);
		}
		
	    final TextView chatNameLength = (TextView)root.findViewById(R.id.geo_chat_name_length);
	    // Starts at full capacity, for example "128/128", before any text is typed.
	    chatNameLength.setText(String.valueOf(MAX_CHAT_NAME_LENGTH) + "/"+String.valueOf(MAX_CHAT_NAME_LENGTH));
	    final Button createEditChatButton = (Button)root.findViewById(R.id.create_chat_button);
	   
	    chatName.addTextChangedListener(new TextWatcher(){
	    	public void onTextChanged(CharSequence s, int start, int before, int count){
	    		// A name of 130 characters turns the counter red and shows "-2/128".
	    		if (s.length() > MAX_CHAT_NAME_LENGTH) {
	    			chatNameLength.setTextColor(getResources().getColor(R.color.red));
	    		}else{
	    			chatNameLength.setTextColor(getResources().getColor(R.color.dark_gray));
	    		}
	    		
	    		// The button is enabled only while the name is non-empty. In edit mode, the
	    		// setText further down fires this watcher, so a non-empty title enables the
	    		// button.
	    		if (s.length() > 0){
	    			createEditChatButton.setEnabled(true);
	    			createEditChatButton.setAlpha(1.0f);
	    		}else{
	    			createEditChatButton.setEnabled(false);
	    			createEditChatButton.setAlpha(0.5f);
	    		}
	    		chatNameLength.setText(String.valueOf(MAX_CHAT_NAME_LENGTH - s.length()) + "/"+String.valueOf(MAX_CHAT_NAME_LENGTH));
	    		
	    	}

	    	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	    	public void afterTextChanged(Editable s){}

	    }); 

          
        final View btnAttachFromPhoto = root.findViewById(R.id.btn_attach_from_photo);
        btnAttachFromPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LPApplication.hideSoftKeyboard((Activity)mContext, 0);
				// Both attach buttons set the same preselected album before opening their picker;
				// the uploaded photo later arrives in onPhotoUploadFinished.
				preSelectedAlbumToUpload = new Album(true, 6);
				openCamera();
			}
		});
        final View btnAttachFromAlbum = root.findViewById(R.id.btn_attach_from_album);
        btnAttachFromAlbum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LPApplication.hideSoftKeyboard((Activity)mContext, 0);
				preSelectedAlbumToUpload = new Album(true, 6);
				openGallery();
			}
		});
        
       
        View btnChangeChatColor = root.findViewById(R.id.change_chat_color);
        btnChangeChatColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // ignore clicks that come too soon after the previous cover change
	            if (lastCoverChangedTime + 300L + 100L > System.currentTimeMillis() ){
                    return;
                }
                lastCoverChangedTime = System.currentTimeMillis();

                // chatName is disabled while a request is running, so the cover cannot change
                // then, although the timestamp and setAllowItemClick still run.
                if (chatName.isEnabled()){
					systemCoverId++;
					// Wraps to the first cover: with 10 covers, index 9 advances to 10 and becomes
					// 0.
					if (systemCoverId >= LPApplication.coverMap.size()){
						systemCoverId = 0;
					}
					
					Cover coverSystemRandom = LPApplication.coverMap.get(systemCoverId+1);
					if (coverSystemRandom!=null){
						// The previous under bitmap is recycled before a new one is taken from the
						// foreground.
						if (bitmapUnder != null){
							bitmapUnder.recycle();
						}
                        // The cover now on screen is moved to the under view, so it stays visible
                        // beneath the foreground while the next cover loads. Glide's drawable and
                        // a plain BitmapDrawable are the two types checked.
                        Drawable current = photoBackground.getDrawable();
                        Bitmap resource = null;
                        if (current instanceof GlideBitmapDrawable){
                            resource = ((GlideBitmapDrawable)current).getBitmap();
                        }else if (current instanceof BitmapDrawable){
                            resource = ((BitmapDrawable)current).getBitmap();
                        }

                        if (resource != null){
                            bitmapUnder = Bitmap.createBitmap(resource);
                        }else{
                            // can happen if coverSystem has not been displayed yet during this session.
                            // in this case we just set underBitmap to null and show the same cover
                            bitmapUnder = null;
                        }

						photoBackgroundUnder.setImageBitmap(bitmapUnder);
					    photoBackgroundUnder.setVisibility(View.VISIBLE);
					    ImageLoaderHelper.getInstance().loadAndDisplayImage(coverSystemRandom.getCoverImageURL(), photoBackground, 0, false, 300, null, null, 5);
					}else{
						photoBackground.setBackgroundColor(GeoChat.chatColors[currentChatColorIndex]);
					}
	
					// Keeps the chat color tied to the new cover index, so create requests send a
					// matching pair.
					currentChatColorIndex = systemCoverId%8;
	
					chatName.invalidate();
					// Picking a system cover drops any uploaded photo, so the request uses the
					// system cover.
					customUploadedCoverId = 0;
                }
				setAllowItemClick(false);
			}

					
		});
        
    	((TextView)root.findViewById(R.id.txt_age_from_value)).setText(String.valueOf(18));
    	((TextView)root.findViewById(R.id.txt_age_to_value)).setText(String.valueOf(79));
    	
		final RelativeLayout layout = (RelativeLayout)root.findViewById(R.id.age_pickers_layout);
		final TextView ageFromText = (TextView)root.findViewById(R.id.txt_age_from_value);
    	final TextView ageToText = (TextView)root.findViewById(R.id.txt_age_to_value);

    	((TextView)root.findViewById(R.id.txt_age_from_value)).setText(String.valueOf(18));
    	((TextView)root.findViewById(R.id.txt_age_to_value)).setText(String.valueOf(79));
		
		// The age range is 18 to 79, with both thumbs starting at the ends; the listener keeps the
		// two labels in step with the thumbs.
		final RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(18 , 79, getActivity(),
				R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);
		rangeSeekBar.setMinimumHeight(12);
		
		rangeSeekBar.setSelectedMinValue(18);
		rangeSeekBar.setSelectedMaxValue(79);
		
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
		        @Override
		        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
		        	ageFromText.setText(String.valueOf(minValue));
		        	ageToText.setText(String.valueOf(maxValue));
		        }
		});
		layout.addView(rangeSeekBar);
	    
	    
	    // The sex and age controls are shown only in restrictions mode, the same mode in which
	    // doInBackground reads them.
	    root.findViewById(R.id.create_geo_chat_with_restrictions_container).setVisibility(mode == GEO_CHAT_MODE_WITH_RESTRICTIONS ? View.VISIBLE : View.GONE);
	    
        createEditChatButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final String newChatName = chatName.getText().toString();
				// The check runs before any control is disabled, so a refused name leaves the form
				// usable.
				if ( newChatName.length()> MAX_CHAT_NAME_LENGTH){
					LPApplication.getInstance().showToast(getString(R.string.str_geo_chat_create_chat_name_too_long,  MAX_CHAT_NAME_LENGTH), Toast.LENGTH_LONG);
					return;
				}
				
				// Every input is locked while the request runs. Disabling chatName also stops
				// cover changes through the isEnabled check, and the controls are unlocked again
				// only on failure or on a payment-needed reply.
				createEditChatButton.setEnabled(false);
				createEditChatButton.setAlpha(0.5f);
				chatName.setEnabled(false);
				chatName.setAlpha(0.5f);
				btnAttachFromPhoto.setEnabled(false);
				btnAttachFromPhoto.setAlpha(0.5f);
				btnAttachFromAlbum.setEnabled(false);
				btnAttachFromAlbum.setAlpha(0.5f);
				btnChangeChatColor.setEnabled(false);
				btnChangeChatColor.setAlpha(0.5f);
				
	        	new LPAsyncTask<Void, Void, LPResponse>(null){

					@Override 
					protected LPResponse doInBackground(Void... params) {
						// These zeros are sent unchanged when the mode is not restricted.
						boolean findMale = false;
						boolean findFemale = false;
						int sexSearch = 0;
						int minAge = 0;
						int maxAge = 0;
						
						if (mode  == GEO_CHAT_MODE_WITH_RESTRICTIONS){
							
							findMale = ((CheckBox)root.findViewById(R.id.radio_male)).isChecked();
							findFemale = ((CheckBox)root.findViewById(R.id.radio_female)).isChecked();
							
							sexSearch = SEARCH_SEX_FEMALE;
							if (findFemale && findMale){
								sexSearch = SEARCH_SEX_BOTH;
							}else if (findMale){
								sexSearch = SEARCH_SEX_MALE;
							}

							minAge = rangeSeekBar.getSelectedMinValue();
							maxAge = rangeSeekBar.getSelectedMaxValue();
						}
						// Edit sends the chat id, name, uploaded cover id and cover key. Create
						// also sends the color index, sex and age limits and a false flag.
						if (mode == GEO_CHAT_MODE_EDIT){
							return LPApplication.getInstance().getAccountService().editGeoChat(editGeochat.chat_id, newChatName, customUploadedCoverId, systemCoverId+1);

						}else{
							return LPApplication.getInstance().getAccountService().createGeoChat(newChatName, currentChatColorIndex, sexSearch, minAge, maxAge, customUploadedCoverId, false, systemCoverId+1);
						}
						
					}

					@Override
					protected void onPostExecute(LPResponse result) {
						super.onPostExecute(result);
						// If the activity or parent fragment is gone, the result is dropped and
						// the form stays locked.
						GeoChatFragment geoChatFragment = (GeoChatFragment)GeoChatCreateFragment.this.parentFragment;
						if (UserHomeActivity.getInstance() == null || geoChatFragment== null)
							return;

						if (result.ok){
							if (mode == GEO_CHAT_MODE_EDIT){
								int karmaOldCost = minKarmaToEditChat;
								// A "needpay_karma" reply shows the karma popup with the server's
								// cost, or 20 if none is given; the fragment is closed either way.
								if (result.jsResponse.optInt("needpay_karma",0) == 1) {
								    int karmaCost = result.jsResponse.optInt("karmacost", karmaOldCost);
								    UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_edit_chat_title), karmaCost);
                                }
                                UserHomeActivity.getInstance().onBackPressed();
							}else{
								// A "needpay" reply unlocks the form and starts the "crgchat"
								// payment with the returned chat id. openChatAfterPayment does the
								// same navigation as the branch below for a given id.
								if (result.jsResponse.optInt("needpay",0) == 1){
									
									createEditChatButton.setEnabled(true);
									createEditChatButton.setAlpha(1f);
									chatName.setEnabled(true);
									chatName.setAlpha(1f);
									btnAttachFromPhoto.setEnabled(true);
									btnAttachFromPhoto.setAlpha(1f);
									btnAttachFromAlbum.setEnabled(true);
									btnAttachFromAlbum.setAlpha(1f);
									btnChangeChatColor.setEnabled(true);
									btnChangeChatColor.setAlpha(1f);
									
									long chatId = result.jsResponse.optLong("chat_id", 0);
									
									List<BasicNameValuePair> paymentParams = new ArrayList<BasicNameValuePair>();
						        	paymentParams.add(new BasicNameValuePair("id",  String.valueOf(chatId)));
						        	
						        	LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "crgchat", paymentParams);
							        
								}else{
									// The chat id and open mode are set on the parent before going
									// back, so the parent is ready to open the new chat when it
									// shows again.
									geoChatFragment.chatIdToOpen = result.jsResponse.optLong("chat_id", 0);
									
									geoChatFragment.setMode(GeoChatFragment.MODE_OPEN_GEO_CHAT);
									UserHomeActivity.getInstance().onBackPressed();
								}
							}
						}else{
							
							createEditChatButton.setEnabled(true);
							createEditChatButton.setAlpha(1f);
							chatName.setEnabled(true);
							chatName.setAlpha(1f);
							btnAttachFromPhoto.setEnabled(true);
							btnAttachFromPhoto.setAlpha(1f);
							btnAttachFromAlbum.setEnabled(true);
							btnAttachFromAlbum.setAlpha(1f);
							btnChangeChatColor.setEnabled(true);
							btnChangeChatColor.setAlpha(1f);
							
					        // Error 8 starts the "elite" payment request, error 4 shows a toast
					        // and leaves the screen, and any other error shows the server's
					        // message if there is one.
					        if (result.errno == 8){
								List<BasicNameValuePair> paymentParams = new ArrayList<BasicNameValuePair>();
					        	paymentParams.add(new BasicNameValuePair("origin",  "create geo chat"));
								paymentParams.add(new BasicNameValuePair("event",  "purchase"));
								LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", paymentParams);
					        }else if (result.errno == 4){
								LPApplication.getInstance().showToast(R.string.str_geo_chat_cant_create_chat, Toast.LENGTH_LONG);
								if (UserHomeActivity.getInstance()!=null){
									UserHomeActivity.getInstance().onBackPressed();
								}
					        }else if ((result.strErr != null) && (result.strErr.length()>0)){
								LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
				        	}
						}
					}
	        	}.executeInThreadPool();


				// The keyboard is hidden as soon as the task starts, without waiting for the
				// result.
				LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
			}
		});
        
        // Edit mode fills the form from editGeochat: the title with the caret at its end, then the
        // cover. A custom cover URL takes precedence and sets customUploadedCoverId to -1.
        if (mode == GEO_CHAT_MODE_EDIT){
            createEditChatButton.setText(R.string.str_enter_code_btn);

            chatName.setText(editGeochat.title);
            chatName.setSelection(chatName.getText().length());
            coverSystem = LPApplication.coverMap.get(this.editGeochat.coverId);
            if (this.editGeochat.coverUrl != null){
                ImageLoaderHelper.getInstance().loadAndDisplayImage(this.editGeochat.coverUrl, photoBackground, 0, true, 300, null, null, 5);
                photoBackground.setVisibility(View.VISIBLE);
                customUploadedCoverId = -1;
            }else if (coverSystem != null){
                ImageLoaderHelper.getInstance().loadAndDisplayImage(coverSystem.getCoverImageURL(), photoBackground, 0, false, 300, null, null, 5);
                ImageLoaderHelper.getInstance().loadAndDisplayImage(coverSystem.getCoverImageURL(), photoBackgroundUnder, 0, false, 0, null, null, 5);
                photoBackground.setVisibility(View.VISIBLE);

                // The stored key is turned back into an index, so coverId 3 gives index 2 and is
                // sent back as 3. Key 0 gives -1, which wraps to the last cover.
                systemCoverId = this.editGeochat.coverId-1;

                if (systemCoverId <0){
                    systemCoverId =  LPApplication.coverMap.size()-1;
                }

            }else{
                photoBackground.setVisibility(View.INVISIBLE);
            }

            root.findViewById(R.id.get_chat_description).setVisibility(View.GONE);
        }
		LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 0);
		return root;
	}
	
	@Override
	public void onPhotoUploadFailed(){
		// After a failed upload, the request falls back to the system cover.
		customUploadedCoverId = 0;
	}
	
	@Override
	public void onPhotoUploadStarted(){
		
	}
	@Override
	public void onPhotoUploadFinished(Photo newPhoto) {
		// A null photo is ignored and the previous cover id is kept. Otherwise the photo id
		// becomes the cover and the superclass's bitmap is shown in the foreground.
		if (newPhoto != null){
			Log.v("TEST", "photo:"+newPhoto.id);
		    customUploadedCoverId = newPhoto.id;
		    
		    chatName.setBackgroundColor(Color.TRANSPARENT);
		    chatName.requestFocus();
		    LPApplication.showSoftKeyboard(getActivity(), 1, 0);
		    photoBackground.setImageBitmap(bitmap);
		}
	}

	/**
	 * Given a chat id, this goes back to the parent and opens that chat, with the same steps as
	 * the normal create result.
	 */
	public void openChatAfterPayment(long chatId){
		GeoChatFragment geoChatFragment = (GeoChatFragment)GeoChatCreateFragment.this.parentFragment;
        if (UserHomeActivity.getInstance() == null || geoChatFragment== null)
            return;

        geoChatFragment.chatIdToOpen = chatId;
        geoChatFragment.setMode(GeoChatFragment.MODE_OPEN_GEO_CHAT);
        UserHomeActivity.getInstance().onBackPressed();
	}
	
	
	 @Override
	 public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// These three values are the ones onCreateView reads back when a saved state contains
		// them.
		outState.putInt("currentChatColorIndex", currentChatColorIndex);
		outState.putInt("systemCoverId", systemCoverId);
		outState.putInt("mode", mode);
	 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public String getActionBarTitle() {
		// Without an attached activity, getString cannot be called, so null is returned.
		if (this.getActivity() != null)
			return getString(mode == GEO_CHAT_MODE_EDIT ? R.string.str_geo_chat_edit_chat_title: R.string.str_geo_chat_create_chat_title);
		else
			return null;
	}
	
    public View getRoot()
    {
    	return root;
    }

	public int getMode() {
		return mode;
	}

	/**
	 * Must be set before onCreateView; a saved state can override it there.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void cleanUp() {
		
	}

	/**
	 * Needed before onCreateView in edit mode, because the form is filled from this chat and the
	 * edit request sends its chat_id.
	 */
	public void setEditGeochat(GeoChat currentChat) {
		this.editGeochat = currentChat;
	}



}
