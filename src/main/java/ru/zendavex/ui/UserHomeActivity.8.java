package ru.zendavex.ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.StateHandler;
import ru.zendavex.utill.vending.SkuDetails;

/**
 * Home screen activity, including the popups for buying the angel guardian subscription and buying karma.
 */
public class UserHomeActivity extends AppCompatActivity implements Observer {

	public LPDrawer drawerLayout;

	public StateHandler stateHandler  = new StateHandler();

	/**
	 * Shows the angel guardian subscription popup unless another popup is already open. The popup
	 * content is filled in from the configuration change listener, so the button text and click
	 * handlers are set each time that listener fires.
	 */
	public void showBuyAngelGuardianPopup(){
		// Only one popup may be open at a time; the dismiss listener clears this field again.
		if (LPApplication.currentPopupWindow != null)
			return;
		LPApplication.sendFireBaseEvent("pay_start", null);
		// This value is read here but not used by the popup.
		final int karma = LPApplication.getInstance().getAccountService().getUser().karma;

		// The popup is built through the state handler rather than directly.
		stateHandler.run(new Runnable() {
			@Override
			public void run() {
				final LPPopupWindow buyAngelGuardianPopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.getInstance(), R.id.buy_angel_guardian_karma_popup, R.layout.popup_angel_guardian_subs, null, new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Clearing both flags on dismiss lets the next popup open; without this,
						// every later call would return early at the null check.
						LPApplication.popupWindowInProgress = false;
						LPApplication.currentPopupWindow = null;
						// On phones the drawer goes back to locked closed once the popup is gone;
						// tablets are left unchanged.
						if (!LPApplication.isTablet) {
							drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
						}
					}
				});
				buyAngelGuardianPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
					@Override
					public void onConfigurationChanged() {
						SkuDetails skuDetails = LPApplication.getInstance().googleInventory.getSkuDetails(LPApplication.GOOGLE_SKU_SUBS_LIST[LPApplication.ANGEL_GUARDIAN_SKU_INDEX]);
						Button buyAngelGuardianBtn = (Button)buyAngelGuardianPopup.getContentView().findViewById(R.id.btn_buy_angel_guardian);
						// Price per day is the SKU price in micros cut to whole units, then split
						// over the subscription days; both are integer divisions, so fractions are
						// dropped. For example, 4990000 micros over 7 days gives 4990000 / 1000000
						// = 4, then 4 / 7 = 0.
						buyAngelGuardianBtn.setText(LPApplication.getInstance().getAccountService().getUser().isStar ? getString(R.string.str_karma_angel_cost_per_day_btn_owned) : getString(R.string.str_karma_angel_cost_per_day_btn, skuDetails.getCurrencyCode() + (skuDetails.getPriceMicros() / 1000000 / LPApplication.ANGEL_GUARDIAN_SKU_DAYS)));
						buyAngelGuardianBtn = (Button)buyAngelGuardianPopup.getContentView().findViewById(R.id.btn_buy_angel_guardian);
						buyAngelGuardianBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								buyAngelGuardianPopup.dismiss();
								List<NameValuePair> additionalParams = new ArrayList<>();
								additionalParams.add(new BasicNameValuePair("origin", "geochat"));
								additionalParams.add(new BasicNameValuePair("event", "purchase"));
								LPApplication.getInstance().getAccountService().sendServerNotify("paysource","23");
								LPApplication.getInstance().getAccountService().setBuyPremiumListener(null, 0, false, additionalParams).run();
							}
						});
						Button buyKarmaBtn = (Button)buyAngelGuardianPopup.getContentView().findViewById(R.id.btn_buy_karma);
						buyKarmaBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								buyAngelGuardianPopup.dismiss();
								LPApplication.getInstance().getAccountService().sendServerNotify("paysource","23");
								showBuyKarmaPopup();
								LPApplication.sendFireBaseEvent("pay_try_refill", null);
							}
						});
					}
				});

				// This is set before show() so that a second call arriving meanwhile returns at
				// the null check.
				LPApplication.currentPopupWindow = buyAngelGuardianPopup;
				buyAngelGuardianPopup.show();
			}
		});
	}

	/**
	 * Shows the karma purchase popup with two paid packs and, depending on the user's free karma
	 * state, a free option.
	 */
	public void showBuyKarmaPopup(){
		if (LPApplication.currentPopupWindow != null)
			return;
		// The user is captured once, so the free karma state shown is the one current when the
		// popup opens.
		final User user = LPApplication.getInstance().getAccountService().getUser();

		stateHandler.run(new Runnable() {
            @Override
            public void run() {
                final LPPopupWindow buyKarmaPopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.getInstance(), R.id.buy_karma_popup, R.layout.popup_buy_karma, null, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        LPApplication.popupWindowInProgress = false;
                        LPApplication.currentPopupWindow = null;
                        if (!LPApplication.isTablet) {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                    }
                });
                buyKarmaPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                    @Override
                    public void onConfigurationChanged() {
                        buyKarmaPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        SkuDetails skuDetails3000 = LPApplication.getInstance().googleInventory.getSkuDetails(LPApplication.GOOGLE_SKU_LIST[0]);
                        // The result of this lookup is discarded; the 500 pack's price is not
                        // shown.
                        LPApplication.getInstance().googleInventory.getSkuDetails(LPApplication.GOOGLE_SKU_LIST[1]);
                        Button button3000 = (Button) buyKarmaPopup.getContentView().findViewById(R.id.btn_buy_3000_karma);
                        // The button named 3000 is labelled and charged as 1000 karma, and the one
                        // named 1000 as 500, matching the units sent on click.
                        button3000.setText(getString(R.string.str_karma_buy_cos_btn, "1000"));
                        Button button1000 = (Button) buyKarmaPopup.getContentView().findViewById(R.id.btn_buy_1000_karma);
                        button1000.setText(getString(R.string.str_karma_buy_cos_btn, "500"));
                        TextView buy3000KarmaDesc = (TextView)buyKarmaPopup.getContentView().findViewById(R.id.buy_3000_karma_desc);
                        // Only whole currency units are shown, because the integer division drops
                        // the fraction; 2990000 micros becomes 2.
                        buy3000KarmaDesc.setText(getString(R.string.str_karma_buy_cost, skuDetails3000.getCurrencyCode() + skuDetails3000.getPriceMicros() / 1000000));
                        Button buyKarmaForFreeBtn = (Button)buyKarmaPopup.getContentView().findViewById(R.id.btn_buy_karma_for_free);
                        // A free karma state of 0 means the offer is available. A positive state
                        // shows the button as checking and disabled. A state of -1 or below hides
                        // both the button and its description.
                        buyKarmaForFreeBtn.setText(user.freeKarmaState == 0 ? R.string.str_karma_buy_for_free : R.string.str_karma_buy_review_on_checking);
                        buyKarmaForFreeBtn.setEnabled(user.freeKarmaState == 0);
                        buyKarmaForFreeBtn.setAlpha(user.freeKarmaState == 0 ? 1.0f : 0.5f);
                        buyKarmaForFreeBtn.setVisibility(user.freeKarmaState <= -1 ? View.GONE : View.VISIBLE);
                        buyKarmaPopup.getContentView().findViewById(R.id.buy_karma_for_free_desc).setVisibility(user.freeKarmaState <= -1 ? View.GONE : View.VISIBLE);
                        buyKarmaForFreeBtn = (Button) buyKarmaPopup.getContentView().findViewById(R.id.btn_buy_karma_for_free);
                        buyKarmaForFreeBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                buyKarmaPopup.dismiss();
                                // The free offer opens the store page for this app's package. The
                                // new-task flag is needed because the activity is started from the
                                // application context.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_name)));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LPApplication.getInstance().startActivity(intent);
                                LPApplication.sendFireBaseEvent("pay_try_free", null);
                                // The free karma request is sent after the store page opens, with
                                // no wait for the user to act. The profile is updated only when
                                // the response is ok.
                                new LPAsyncTask<Void, Void, LPResponse>(null) {
                                    @Override
                                    protected LPResponse doInBackground(Void... params) {
                                        return LPApplication.getInstance().getAccountService().requestFreeKarma();
                                    }

                                    @Override
                                    protected void onPostExecute(LPResponse response) {
                                        super.onPostExecute(response);
                                        if (response.ok) {
                                            try {
                                                // A missing or bad profile in the response is
                                                // ignored, and the cached user stays as it was.
                                                user.updateUserData(response.jsResponse.optJSONObject("profile"));
                                                user.saveUser();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }.executeInThreadPool();
                            }
                        });
                        button3000 = (Button) buyKarmaPopup.getContentView().findViewById(R.id.btn_buy_3000_karma);
                        button3000.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                buyKarmaPopup.dismiss();
                                LPApplication.sendFireBaseEvent("karma_pay_try_1000", null);
                                List<NameValuePair> additionalParams = new ArrayList<>();
                                // The unit count must match the pack named in the event above and
                                // on the button label.
                                additionalParams.add(new BasicNameValuePair("unit", String.valueOf(1000)));
                                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "karma", additionalParams);
                            }
                        });
                        button1000 = (Button) buyKarmaPopup.getContentView().findViewById(R.id.btn_buy_1000_karma);
                        button1000.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                buyKarmaPopup.dismiss();
                                LPApplication.sendFireBaseEvent("karma_pay_try_500", null);
                                List<NameValuePair> additionalParams = new ArrayList<>();
                                additionalParams.add(new BasicNameValuePair("unit", String.valueOf(500)));
                                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "karma", additionalParams);
                            }
                        });
                    }
                });

                // This is set before show() for the same single-popup rule as above.
                LPApplication.currentPopupWindow = buyKarmaPopup;
                buyKarmaPopup.addViewListener(R.id.btn_geo_chat_rules_agree, new View.OnClickListener() {
                    public void onClick(View v) {
                        buyKarmaPopup.dismiss();
                    }
                });
                buyKarmaPopup.show();
            }
        });
	}
}
