/*
 * Shows the profile of another geo chat user opened from a geo chat message, with buttons to send
 * an acquaintance request or a complaint. onCreateView binds the views, wires both buttons to
 * account service calls that run on LPAsyncTask, and starts getUserData. getUserData fetches the
 * profile by the message's parent chat id and user_id, and setUserInfo renders it.
 * setGeoChatMessage has to be called before the view is created, because every request and the
 * fallback avatar read that message.
 */
package ru.zendavex.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.LPAsyncTask;

public class GeoChatUserProfileFragment extends BaseFragment {

	public static final int MENU_ID_USER_PROFILE_HEADER = Menu.FIRST;

	private TextView userName;
	private ImageView userSexIcon;
	private TextView karmaValue;
	private ImageView userAvatar;
	private ImageView karmaIcon;

	private Button requestPerson;
	private TextView complainUser;

	private GeoChatMessage geoChatMessage;

	private OtherUser user;
	/**
	 * Read once, when the fragment is constructed; it is used for both avatar dimensions, and a
	 * third of it is used for the icon fallback.
	 */
	private int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.other_user_profile_avatar_size);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LPApplication.sendGoogleAnalyticsScreenView("Profile_view");

		root = inflater.inflate(R.layout.fragment_geo_chat_user_profile, null);
		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();

		karmaValue = (TextView) root.findViewById(R.id.carma_value);
		userAvatar = (ImageView) root.findViewById(R.id.user_avatar);
		userSexIcon = (ImageView) root.findViewById(R.id.user_sex);
		karmaIcon = (ImageView) root.findViewById(R.id.karma_icon);
		userName = (TextView) root.findViewById(R.id.profile_header_name);
		requestPerson = (Button) root.findViewById(R.id.request_person_button);
		requestPerson.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The button stays disabled until the reply arrives, which blocks repeated
				// requests, and onPostExecute re-enables it whatever the result.
				v.setEnabled(false);
				//Send the acquaintance request to the server
				new LPAsyncTask<Void, Void, LPResponse>(null) {

					@Override
					protected LPResponse doInBackground(Void... params) {
						return LPApplication.getInstance().getAccountService().geoChatDatingUser(geoChatMessage.parentGeoChat.chat_id, geoChatMessage.user_id);
					}

					@Override
					protected void onPostExecute(LPResponse result) {
						super.onPostExecute(result);
						if (result.ok) {
							LPApplication.getInstance().showToast(R.string.str_geo_chat_get_acquainted_request_ok);							
						} else if (result.errno == 4) {
							LPApplication.getInstance().showToast(result.strErr.toString());
						}

						v.setEnabled(true);
					}
				}.executeInThreadPool();
			}
		});

		complainUser = (TextView) root.findViewById(R.id.complain_user_button);
		complainUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				new LPAsyncTask<Void, Void, LPResponse>(null) {

					@Override
					protected LPResponse doInBackground(Void... params) {
						return LPApplication.getInstance().getAccountService().geoChatBlockUser(geoChatMessage.parentGeoChat.chat_id, geoChatMessage.user_id);
					}

					@Override
					protected void onPostExecute(LPResponse result) {
						super.onPostExecute(result);
						if (result.ok) {
							LPApplication.getInstance().showToast(R.string.str_geo_chat_block_request_ok);
							// The saved blamed flag makes setUserInfo hide the complain button the
							// next time it renders this message.
							geoChatMessage.blamed = true;
							geoChatMessage.save();
						}
						else
						{
							LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);							
						}
					}
				}.executeInThreadPool();

				// Set to previous page
				UserHomeActivity.getInstance().onBackPressed();
			}
		});
		
		getUserData();
		
		return root;
	}
	
	/**
	 * Reached through onBackEvent, and does nothing once the fragment has no activity.
	 */
	private void refreshAndUpdateUi() {
		// skip when not attached to an activity
		if (getActivity() == null)
			return;

		setUserInfo();

	}

	private void setUserInfo() {

		// user stays null until a profile request succeeds, so nothing is drawn before then.
		if (user == null)
			return;
		
		String name = "";
		String age = "";

		// The real name is shown only when it is non-empty and familiar is non-zero; otherwise the
		// anonymous label is used. An age of 25 adds ", 25", and a zero or negative age adds
		// nothing.
		if(user.name == null || user.name.isEmpty() || user.familiar == 0)
		{
			name = LPApplication.getInstance().getString(R.string.str_other_anonymous_user);
			age = user.age > 0 ? ", " + user.age : "";
		}
		else
		{
			name = user.name.trim();
			age = user.age > 0 ? ", " + user.age : "";
		}

		String userNameAndAge = name + age;

		userName.setText(userNameAndAge);
		// sexId 1 gives the male icon, and any other value gives the female icon.
		userSexIcon.setImageResource(user.sexId == 1 ? R.drawable.icon_sex_male : R.drawable.icon_sex_female); 
		karmaValue.setText(LPApplication.getInstance().getString(R.string.str_other_profile_karma, user.karma));
		// Zero karma counts as positive here.
		karmaIcon.setImageResource(user.karma < 0 ? R.drawable.icon_negative_karma : R.drawable.icon_positive_karma);

		// Avatar priority: the profile's geo chat avatar (a mosaic variant while familiar is 0),
		// then the message's avaurl copied into avatarURL, then a built-in icon chosen from
		// user_id.
		if(user.geoChatAvatarURL != null && !user.geoChatAvatarURL.isEmpty())
		{
			if (user.familiar == 0) 
			{
				ImageLoaderHelper
					.getInstance() 
					.setCircleMozaicAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, 0, 8, user.geoChatAvatarURL, null);
			}
			else
			{
				ImageLoaderHelper
					.getInstance() 
					.setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, user.geoChatAvatarURL, null);
			}
		}
		else if(geoChatMessage.avaurl != null && !geoChatMessage.avaurl.isEmpty())
		{
			user.avatarURL = geoChatMessage.avaurl;
			ImageLoaderHelper
				.getInstance()
				.setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, null, null);
		}
		else if(geoChatMessage.user_id >= 0)
		{
			// Set image view size in pixels to 1/3 from general avatar size.
			userAvatar.getLayoutParams().width = avatarSize/3;
			userAvatar.getLayoutParams().height = avatarSize/3;

			// Get avatar id from <geoChatMessage.user_id>.
			// "geo_chat_" is prefix for name of icon resource.
			int avatarResourceId = LPApplication.getInstance().getResources().getIdentifier("geo_chat_"+geoChatMessage.getIconResourceId(geoChatMessage.user_id), "drawable",
					LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources));
			userAvatar.setImageResource(avatarResourceId);

			// Set background color for image.
			userAvatar.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.round_background));
			GradientDrawable drawable = (GradientDrawable)userAvatar.getBackground(); 
			drawable.setColor(geoChatMessage.getIconColor(geoChatMessage.user_id));
		}

		// The acquaintance request is offered only while familiar is 0 or less.
		requestPerson.setVisibility(user.familiar > 0 ? View.GONE: View.VISIBLE);
		complainUser.setVisibility(geoChatMessage.blamed ? View.GONE: View.VISIBLE);
	}

	@Override
	public String getActionBarTitle() {
		if (getActivity() != null)
			return "";
		else
			return null;
	}

	public View getRoot() {
		return root;
	}

	public void onBackEvent() {
		refreshAndUpdateUi();
	}

	private void getUserData() {
		new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance()) {
			
			@Override
			protected void onPreExecute() {
				// This is cleared before super.onPreExecute runs so the base class sees the new
				// value.
				showDialog = false;
				super.onPreExecute();
			}
		
			@Override
			protected LPResponse doInBackground(Void... params) {

				LPResponse resp = LPApplication.getInstance().getAccountService().getOtherUserProfile(geoChatMessage.parentGeoChat.chat_id, geoChatMessage.user_id);
				Log.v("TEST", "response:" + resp.jsResponse);

				// The user object is created only on success; profile parsing exceptions are
				// swallowed, which can leave a partly filled user. On failure, user keeps its
				// earlier value.
				if (resp.ok) {
					user = new OtherUser();
					try {
						JSONObject profile = resp.jsResponse.optJSONObject("profile");
						user.updateUserData(profile);
					} catch (Exception ignore) {
					}
				}
				return resp;
			}

			@Override
			protected void onPostExecute(LPResponse resp) {
				super.onPostExecute(resp);
				// Runs even after a failed request; setUserInfo returns early when user is still
				// null.
				setUserInfo();
			}
		}.executeInThreadPool();
	}

	public void setGeoChatMessage(GeoChatMessage geoChatMessage) 
	{
		this.geoChatMessage = geoChatMessage;
	}

	@Override
	public void cleanUp() {
	}
}
