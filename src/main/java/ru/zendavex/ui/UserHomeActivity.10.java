package ru.zendavex.ui;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Observer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import ru.dom2.app.R;
import ru.zendavex.adapter.GiftsAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.gift.Gift;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.StateHandler;

public class UserHomeActivity extends AppCompatActivity implements Observer  {

	private static final String TAG = UserHomeActivity.class.getSimpleName();

	public StateHandler stateHandler = new StateHandler();

	public static BaseFragment fragment;

	public void showSendGiftPopup(final OtherUser targetUser) {

		stateHandler.run(new Runnable() {

			@Override
			public void run() {
// открываем попап с подарками				
				final LPPopupWindow sendGiftPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.send_gift_popup, R.layout.popup_send_gift, null, new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						// Clears the application-wide popup markers when this popup closes.
						LPApplication.popupWindowInProgress = false;
						LPApplication.currentPopupWindow = null;
					}
				});
				
				sendGiftPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {

					@Override
					public void onConfigurationChanged() {
					
						sendGiftPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
						final View giftListPageView = sendGiftPopup.getContentView().findViewById(R.id.gift_list);
						
						final View giftPageView = sendGiftPopup.getContentView().findViewById(R.id.send_gift_screen);

						LinearLayout linLayView = (LinearLayout) sendGiftPopup.getContentView().findViewById(R.id.gift_lin_lay_list);
						// The group grids are rebuilt from scratch each time, so the column count
						// follows the current orientation and no grids from the earlier layout
						// stay behind.
						linLayView.removeAllViews();
						
						for (Integer giftGroupId : LPApplication.giftGroupMap.keySet()) {
							View giftGroupGridViewView = getGiftGroupGridView(giftGroupId, LPApplication.giftGroupMap.get(giftGroupId), sendGiftPopup);
							// Empty groups and groups whose build threw come back as null and are
							// left out.
							if (giftGroupGridViewView != null) {
								linLayView.addView(giftGroupGridViewView);
							}
						}
						sendGiftPopup.getContentView().requestLayout();
						
						final ImageView backButton = (ImageView) sendGiftPopup.getContentView().findViewById(R.id.btn_back);
						final TextView giftComment = (TextView) giftPageView.findViewById(R.id.gift_comment);
						final SwitchCompat privateGift = (SwitchCompat) giftPageView.findViewById(R.id.toggle_private_gift);

						// On a rebuild after a configuration change, the saved page decides the
						// view: "gift_send" restores the chosen gift, the comment, the private
						// flag and the back icon, otherwise the list stays shown.
						if ("gift_send".equals(sendGiftPopup.stateKeeper.getString("page"))) {
							Gift gift = LPApplication.giftMap.get(sendGiftPopup.stateKeeper.getInt("gift_id"));
							
							final ImageView giftImageView = (ImageView) sendGiftPopup.getContentView().findViewById(R.id.send_gift_image);
							ImageLoaderHelper.getInstance().loadAndDisplayImage(gift.getGiftImageURL(2), giftImageView, R.drawable.img_attach_gift_stub, true, 300, null, null, 5);
							
							giftComment.setText(sendGiftPopup.stateKeeper.getString("gift_comment"));
							privateGift.setChecked(sendGiftPopup.stateKeeper.getBoolean("gift_private"));	
							
							giftListPageView.setVisibility(View.GONE);
							giftPageView.setVisibility(View.VISIBLE);
							
							backButton.setImageResource(R.drawable.img_back_to_login_btn);
						}

						// Scroll positions are restored for both pages on every rebuild; they come
						// from onSaveState, which records both regardless of the page.
						giftListPageView.scrollTo(0, sendGiftPopup.stateKeeper.getInt("gift_list_scroll_y"));
						giftPageView.scrollTo(0, sendGiftPopup.stateKeeper.getInt("gift_send_scroll_y"));

						backButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// On the send page, back returns to the list and drops every key
								// tied to the chosen gift, so a later rebuild shows the list. On
								// the list page, back closes the popup.
								if ("gift_send".equals(sendGiftPopup.stateKeeper.getString("page"))) {
									sendGiftPopup.stateKeeper.putString("page", "gift_list");
									sendGiftPopup.stateKeeper.remove("gift_id");
									sendGiftPopup.stateKeeper.remove("gift_comment");
									sendGiftPopup.stateKeeper.remove("gift_private");
									sendGiftPopup.stateKeeper.remove("gift_send_in_progress");

									
									Animation slideInLeftHalf = AnimationUtils.loadAnimation(UserHomeActivity.this, R.anim.slide_in_right_low);

									Animation slideInLeft = AnimationUtils.loadAnimation(UserHomeActivity.this, R.anim.slide_in_right);

									giftListPageView.clearAnimation();
									giftPageView.clearAnimation();

									// Only the list page's animation carries a listener; it shows
									// the list at its start and hides the send page and switches
									// to the close icon at its end, so both pages are visible
									// while sliding.
									slideInLeftHalf.setAnimationListener(new Animation.AnimationListener() {
										
										@Override
										public void onAnimationStart(Animation a) {
											giftListPageView.setVisibility(View.VISIBLE);
										}
										
										@Override
										public void onAnimationRepeat(Animation a) {}
										
										@Override
										public void onAnimationEnd(Animation a) {
											giftPageView.setVisibility(View.GONE);

											giftListPageView.clearAnimation();
											giftPageView.clearAnimation();
											
											backButton.setImageResource(R.drawable.img_close_btn);
											
										}

									});				
									
									giftListPageView.setAnimation(slideInLeftHalf);
									giftPageView.setAnimation(slideInLeft);
									
									
									slideInLeftHalf.start();									
									slideInLeft.start();
								} else {
									sendGiftPopup.dismiss();
								}	
							}
						});

						giftPageView.findViewById(R.id.btn_send_gift).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								ArrayList<NameValuePair> params =  new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("login", sendGiftPopup.stateKeeper.getString("login")));
								params.add(new BasicNameValuePair("id", String.valueOf(sendGiftPopup.stateKeeper.getInt("gift_id"))));
								// The private flag is sent as 1 when checked and 0 otherwise.
								params.add(new BasicNameValuePair("private", String.valueOf((privateGift.isChecked() ? 1 : 0))));
								params.add(new BasicNameValuePair("comment", giftComment.getText().toString()));
								// The group id is read through giftMap with the stored gift id, so
								// the gift must still be present there when the button is pressed.
								params.add(new BasicNameValuePair("group_id", String.valueOf(LPApplication.giftMap.get(sendGiftPopup.stateKeeper.getInt("gift_id")).groupId)));
								
								// The popup is dismissed before the payment request is made, so
								// the request uses only the values already copied into params.
								sendGiftPopup.dismiss();
								LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "gift", params);

							}
						});
						
					}
					

				});
				
				sendGiftPopup.addOnSaveStateListener(new LPPopupWindow.onSaveState() {
					
					@Override
					public void onSaveState() {
						final View giftListPageView = sendGiftPopup.getContentView().findViewById(R.id.gift_list);
						final View giftPageView = sendGiftPopup.getContentView().findViewById(R.id.send_gift_screen);
						
						// Comment and private flag exist only on the send page, so they are saved
						// only while that page is shown.
						if ("gift_send".equals(sendGiftPopup.stateKeeper.getString("page"))) {
							String giftComment = ((TextView)giftPageView.findViewById(R.id.gift_comment)).getText().toString();
							sendGiftPopup.stateKeeper.putString("gift_comment",  giftComment);
							Boolean privateGift = ((SwitchCompat)giftPageView.findViewById(R.id.toggle_private_gift)).isChecked();
							sendGiftPopup.stateKeeper.putBoolean("gift_private", privateGift);		
						}
						sendGiftPopup.stateKeeper.putInt("gift_list_scroll_y", giftListPageView.getScrollY());
						sendGiftPopup.stateKeeper.putInt("gift_send_scroll_y", giftPageView.getScrollY());

						
					}
				});
				
				// The starting page and the target login are stored before show(), because the
				// configuration listener and the send button read them from stateKeeper.
				sendGiftPopup.stateKeeper.putString("page", "gift_list");
				sendGiftPopup.stateKeeper.putString("login", targetUser.login);
				sendGiftPopup.show();


				LPApplication.sendGoogleAnalyticsEvent("event", "promo", "send_gift", null);

			}
		});	
		
	}
	
	/**
	 * Builds one grid of gifts for a group, with a header. Returns null for an empty group or when
	 * any step throws, and the caller skips that group.
	 */
	private View getGiftGroupGridView(final int groupId, final ArrayList<Gift> giftGroup, final LPPopupWindow sendGiftPopup) {
    	try {
			if (giftGroup.size() > 0) {
				View view = getLayoutInflater().inflate(R.layout.view_gifts_listview, null);
				final GridView gridview = (GridView) view.findViewById(R.id.gridview);				
				// Landscape adds columns to the base count: one on a tablet, two on a phone. For
				// example, with a base of 4 a landscape phone shows 6 columns.
				int numColumns = GiftsAdapter.GIFTS_NUMBER_IN_ROW + (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? (LPApplication.isTablet ? 1 : 2) : 0);		
				gridview.setNumColumns(numColumns);				

				gridview.setClickable(true);
				gridview.setFocusable(true);


				TextView groupHeaderView = (TextView) view.findViewById(R.id.gift_group_header);
				groupHeaderView.setClickable(false);
				groupHeaderView.setFocusable(false);
				
				final GiftsAdapter giftGroupAdapter = new GiftsAdapter(this);
				giftGroupAdapter.setGiftsGroup(groupId, giftGroup);
				gridview.setAdapter(giftGroupAdapter);
				
				// добавляем название группы подарков
				groupHeaderView.setText(LPApplication.giftGroupNameMap.get(groupId));
				
		        int width = LPApplication.displayMetrics.widthPixels;
		        // On a tablet the popup is inset on both sides, so twice the horizontal offset is
		        // subtracted from the screen width.
		        width = LPApplication.isTablet ? width - LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_horizontal_offset)*2 : width;			
				int gridOneItemWidth = LPApplication.getInstance().getSearchPhotoWidthInWindow(10, 0, numColumns, width);
				
				// кол-во строк: по формуле ceil(количество_предметов/ количество_столбцов) 
				if (gridview != null) {
					// The grid height is set to hold every row: ceil(items / columns) rows, each
					// one item width tall, so the items are square. For example, 7 gifts in 3
					// columns give 3 rows, which is 3 * item width. This sizes the grid to its
					// full content, since it is placed in a list of groups.
					gridview.getLayoutParams().height = (int) Math.ceil((double)giftGroupAdapter.getCount()/numColumns) * gridOneItemWidth;
				}
				
				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
						final Gift gift = (Gift) parent.getAdapter().getItem(position);
						
						// The page and gift id are stored before the animation, so a configuration
						// change during the slide rebuilds on the send page.
						sendGiftPopup.stateKeeper.putString("page", "gift_send");
						sendGiftPopup.stateKeeper.putInt("gift_id", gift.giftId);
								
						final View contentView = sendGiftPopup.getContentView();
						final View giftListPageView = contentView.findViewById(R.id.gift_list);
						final View giftPageView = contentView.findViewById(R.id.send_gift_screen);
					
						giftListPageView.clearAnimation();
						giftPageView.clearAnimation();
						
						Animation slideOutLeftHalf = AnimationUtils.loadAnimation(UserHomeActivity.this, R.anim.slide_in_left_low);
						
						Animation slideInhLeft = AnimationUtils.loadAnimation(UserHomeActivity.this, R.anim.slide_in_left);

						// Mirrors the back animation: the send page appears at the start, and at
						// the end the list hides and the back icon replaces the close icon.
						slideOutLeftHalf.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation a) {
								giftPageView.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onAnimationRepeat(Animation a) {}
							
							@Override
							public void onAnimationEnd(Animation a) {
								giftListPageView.setVisibility(View.GONE);

								giftListPageView.clearAnimation();
								giftPageView.clearAnimation();
								
								((ImageView)sendGiftPopup.getContentView().findViewById(R.id.btn_back)).setImageResource(R.drawable.img_back_to_login_btn);
							}

						});				
						

						giftListPageView.setAnimation(slideOutLeftHalf);
						giftPageView.setAnimation(slideInhLeft);
						
						
						slideOutLeftHalf.start();
						slideInhLeft.start();

						final ImageView giftImageView = (ImageView) contentView.findViewById(R.id.send_gift_image);
						ImageLoaderHelper.getInstance().loadAndDisplayImage(gift.getGiftImageURL(2), giftImageView, R.drawable.img_attach_gift_stub, true, 300, null, null, 5);
						
 
					}
				});		
				
				giftGroupAdapter.notifyDataSetChanged();	

			    return view;
			}				
    	} catch (Exception e) {
    		Log.e(TAG, "", e);
    		return null;
    	}
    	return null;
    }

	public void showChatIsBlockedPopup(final OtherUser otherUser)
	{
		final LPPopupWindow chatRestrictionPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.chat_rectriction_popup, R.layout.popup_chat_restriction, null, null);

		chatRestrictionPopup.setAnimStyle(android.R.style.Animation);
		chatRestrictionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		chatRestrictionPopup.setReduceWindowSize(false);

		chatRestrictionPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {

			@Override
			public void onConfigurationChanged()
			{
				// заголовок в чате
				((TextView) chatRestrictionPopup.getContentView().findViewById(R.id.dating_request_chat_title)).setText(otherUser.name + ", " + otherUser.age);

				ImageView userProfilePhotoView = (ImageView) chatRestrictionPopup.getContentView().findViewById(R.id.dating_request_round_photo);
				// A block message with a line break is split: the first line goes to the header
				// text and the second to the description. Any further lines are dropped. Without a
				// break, the whole message goes to the description.
				String[] resultMsg = otherUser.blockMsg.split("\\n");
				if (resultMsg.length > 1)
				{
					((TextView) chatRestrictionPopup.getContentView().findViewById(R.id.chat_restriction_search_who)).setText(resultMsg[0]);
					((TextView) chatRestrictionPopup.getContentView().findViewById(R.id.chat_restriction_description)).setText(resultMsg[1]);
				}
				else {
					((TextView)chatRestrictionPopup.getContentView().findViewById(R.id.chat_restriction_description)).setText(otherUser.blockMsg);
				}

				ImageLoaderHelper.getInstance().loadCircleImageDom2(otherUser.getBigAvatar(), userProfilePhotoView, otherUser, 300, null);
			}
		});

		final ArrayList<NameValuePair> reachGoalParams = new ArrayList<NameValuePair>();
		reachGoalParams.add(new BasicNameValuePair("origin", "usermessagesblocked"));
		reachGoalParams.add(new BasicNameValuePair("login", otherUser.login));
		reachGoalParams.add(new BasicNameValuePair("event", "purchase"));
		reachGoalParams.add(new BasicNameValuePair("track", otherUser.track));

		// For fake users the tracking parameters differ: fakeType -1000 adds winked=1, and any
		// other value is sent as fake.
		if (otherUser.isFakeUser)
		{
			if (otherUser.fakeType == -1000)
			{
				reachGoalParams.add(new BasicNameValuePair("winked", "1"));
			}
			else
			{
				reachGoalParams.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
			}

		}

		// The buy-premium button is wired before show(), with the tracking parameters built above.
		LPApplication.getInstance().getAccountService().setBuyPremiumListener(chatRestrictionPopup, R.id.btn_chat_restriction_buy_premium, false, reachGoalParams);
		chatRestrictionPopup.show();

	}

	public void showMutualSympathyPopup(final OtherUser otherUser)
	{
		// Reuses the chat restriction variable name and tracking setup, but this one inflates the
		// mutual sympathy layout.
		final LPPopupWindow chatRestrictionPopup = LPApplication.getInstance().showFullScreenPopup(getInstance(), R.id.mutual_sympathy_popup_root, R.layout.popup_mutual_sympathy, null, null);

		chatRestrictionPopup.setAnimStyle(android.R.style.Animation);
		chatRestrictionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		chatRestrictionPopup.setReduceWindowSize(false);

		chatRestrictionPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {

			@Override
			public void onConfigurationChanged()
			{
				// заголовок в чате
				((TextView) chatRestrictionPopup.getContentView().findViewById(R.id.dating_request_chat_title)).setText(otherUser.name + ", " + otherUser.age);

				ImageView userProfilePhotoView = (ImageView) chatRestrictionPopup.getContentView().findViewById(R.id.dating_request_round_photo);

				ImageLoaderHelper.getInstance().loadCircleImage(otherUser.getBigAvatar(), (ImageView) userProfilePhotoView, 0, null, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_restriction_user_avatar_size), LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_restriction_user_avatar_size), null, 300, null);

				View contactSympathyBtn = chatRestrictionPopup.getContentView().findViewById(R.id.btn_mutual_sympathy);
				contactSympathyBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// The popup is dismissed before the chat fragment is added.
						chatRestrictionPopup.dismiss();
						CurrentChatFragment currentChatFragment = new CurrentChatFragment();
						currentChatFragment.setOtherUser(otherUser);
						UserHomeActivity.addFragment(currentChatFragment, CurrentChatFragment.class.getName(), false);
					}
				});
			}
		});

		final ArrayList<NameValuePair> reachGoalParams = new ArrayList<NameValuePair>();
		reachGoalParams.add(new BasicNameValuePair("origin", "usermessagesblocked"));
		reachGoalParams.add(new BasicNameValuePair("login", otherUser.login));
		reachGoalParams.add(new BasicNameValuePair("event", "purchase"));
		reachGoalParams.add(new BasicNameValuePair("track", otherUser.track));

		if (otherUser.isFakeUser)
		{
			if (otherUser.fakeType == -1000)
			{
				reachGoalParams.add(new BasicNameValuePair("winked", "1"));
			}
			else
			{
				reachGoalParams.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
			}

		}

		// The purchase listener is bound to btn_mutual_sympathy, the same button that also gets
		// the click handler that opens the chat.
		LPApplication.getInstance().getAccountService().setBuyPremiumListener(chatRestrictionPopup, R.id.btn_mutual_sympathy, false, reachGoalParams);
		chatRestrictionPopup.show();
	}
}
