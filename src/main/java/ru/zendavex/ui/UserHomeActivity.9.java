package ru.zendavex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Observer;
import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.StateHandler;

/**
 * Activity that offers the rate-the-app prompt and the phone confirmation flow.
 * LPApplication.popupWindowInProgress keeps these popups from stacking on each other, so every
 * path that opens one has to clear the flag when it closes.
 */
@SuppressWarnings("deprecation")
public class UserHomeActivity extends AppCompatActivity implements Observer {

	public StateHandler stateHandler = new StateHandler();

	public void showVote() {

		stateHandler.run(new Runnable() {

			@Override
			public void run() {

				// Zero means no first login time is stored yet, so the time is recorded once here.
				// Later calls keep it until a dialog or send path resets it.
				if (Settings.getVoteFirstLoginTime() == 0)
					Settings.setVoteFirstLoginTime();

				// Ask for a vote once a day has passed since the first login, or on the tenth activation within that day
				if (!LPApplication.popupWindowInProgress
						&& Settings.getVoteStatus() == Settings.VOTE_STATUS_NOT_VOTED
						&& (System.currentTimeMillis() > Settings.getVoteFirstLoginTime() + 24 * 60 * 60 * 1000
						|| System.currentTimeMillis() < Settings.getVoteFirstLoginTime() + 24 * 60 * 60 * 1000 && Settings.addAndGetVoteActiveCounter() == 10) ) {

					// The flag is set before the dialog is built, so a second showVote or
					// showGetLive queued meanwhile skips instead of opening a second popup.
					LPApplication.popupWindowInProgress = true;
					LPApplication.sendGoogleAnalyticsEvent("event", "promo", "vote", null);

					final AlertDialog alertDialog = new AlertDialog.Builder(UserHomeActivity.this, R.style.AlertDialogStyle).create();
					alertDialog.setTitle(getString(R.string.str_action_bar_vote));
					alertDialog.setMessage(getString(R.string.str_action_bar_vote_msg, getString(R.string.app_name)));


					alertDialog.setButton(android.app.Dialog.BUTTON_NEGATIVE, getString(R.string.str_action_btn_vote_never), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Once the status is no longer VOTE_STATUS_NOT_VOTED, the condition
							// above is never true again, so the prompt is not shown any more.
							Settings.setVoteStatus(Settings.VOTE_STATUS_USER_DENIED);

							alertDialog.dismiss();
							LPApplication.popupWindowInProgress = false;
						}
					});

					alertDialog.setButton(android.app.Dialog.BUTTON_NEUTRAL, getString(R.string.str_action_btn_vote_later), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							LPApplication.popupWindowInProgress = false;

							// Setting the counter to 1000 pushes it past 10, so the "tenth
							// activation" branch cannot fire again. Resetting the first login time
							// restarts the 24 hour wait, so the prompt comes back a day after
							// "later".
							Settings.setVoteActiveCounter(1000);
							Settings.setVoteFirstLoginTime();
						}
					});

					alertDialog.setButton(android.app.Dialog.BUTTON_POSITIVE, getString(R.string.str_action_btn_vote), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stateHandler.run(new Runnable() {
								@Override
								public void run() {
									final LPPopupWindow voteScreenPopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.getInstance(), R.id.screen_popup, R.layout.popup_vote_1, null, new PopupWindow.OnDismissListener() {

										@Override
										public void onDismiss() {

											LPApplication.popupWindowInProgress = false;
											LPApplication.currentPopupWindow = null;

											Settings.setVoteActiveCounter(1000);
											Settings.setVoteFirstLoginTime();
										}
									});

									voteScreenPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {

										@SuppressWarnings("ConstantConditions")
										@Override
										public void onConfigurationChanged() {

											final ViewGroup voteButtonGroup = (ViewGroup) voteScreenPopup.getContentView().findViewById(R.id.vote_buttons);

											for (int i = 0; i < voteButtonGroup.getChildCount(); i++) {
												final Button btn = (Button) voteButtonGroup.getChildAt(i);

												btn.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {

														final ViewGroup voteButtonGroup = (ViewGroup) voteScreenPopup.getContentView().findViewById(R.id.vote_buttons);

														// Stars up to and including the tapped one get the
														// selected drawable; those after it get the
														// unselected one. For example, tapping the third of
														// five buttons gives rating 3 and highlights the
														// first three.
														int rating = 0;
														int btnDrawable = R.drawable.vote_star_selected;

														for (int i = 0; i < voteButtonGroup.getChildCount(); i++) {
															final Button btn = (Button) voteButtonGroup.getChildAt(i);
															btn.setBackgroundResource(btnDrawable);
															if (btn.equals(v)) {
																rating = i + 1;
																btnDrawable = R.drawable.vote_star_unselected;
															}
															v.setEnabled(false);
														}

														// Ratings 1 to 4 lead to the comment popup. Only a 5
														// leads to the store popup and is sent at once with
														// an empty comment.
														if (rating < 5) {
														// Captured as final so the inner classes can pass it
														// to voteApp.
														final int fRating = rating;

															// The 300 ms delay leaves the highlighted stars on
															// screen briefly before the popup closes.
															new Handler().postDelayed(new Runnable() {
																@Override
																public void run() {
																	voteScreenPopup.dismiss();

																	LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_NOT_ALWAYS);
																	// The keyboard is hidden and the window switched to
																	// resize first. The keyboard is then shown 200 ms
																	// later, and ADJUST_NOTHING is set before the
																	// comment popup opens, so the popup is not pushed by
																	// the keyboard.
																	UserHomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

																	new Handler().postDelayed(new Runnable() {
																		@Override
																		public void run() {
																			//noinspection ConstantConditions
																			LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
																		}
																	}, 200L);

																	UserHomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);


																	stateHandler.run(new Runnable() {
																		@Override
																		public void run() {
																			final LPPopupWindow sendVoteCommentPopup = LPApplication.getInstance().showPopup(UserHomeActivity.this, R.id.screen_status_popup, R.layout.popup_vote_2, null, new PopupWindow.OnDismissListener() {

																				@Override
																				public void onDismiss() {

																					// Cleanup waits 500 ms after dismiss before
																					// restoring resize mode and clearing the popup
																					// state, so the keyboard is hidden first.
																					new Handler().postDelayed(new Runnable() {
																						@Override
																						public void run() {
																							LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_NOT_ALWAYS);
																							UserHomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

																							LPApplication.popupWindowInProgress = false;
																							LPApplication.currentPopupWindow = null;

																							Settings.setVoteActiveCounter(1000);
																							Settings.setVoteFirstLoginTime();
																						}
																					}, 500);

																				}
																			});


																			sendVoteCommentPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
																				@Override
																				public void onConfigurationChanged() {
																					int popupWidth = LPApplication.displayMetrics.widthPixels;
																					// By default the popup takes two thirds of the
																					// screen height; for a 1920 px screen that is 1280.
																					// If a keyboard is showing and is shorter than half
																					// the screen, the popup fills the rest instead: 1920
																					// - 700 = 1220.
																					int popupHeight = LPApplication.displayMetrics.heightPixels / 3 * 2;

																					if (LPApplication.getInstance().getCurrentKeyboardHeight() > 0 && LPApplication.getInstance().getCurrentKeyboardHeight() < LPApplication.displayMetrics.heightPixels / 2)
																						popupHeight = LPApplication.displayMetrics.heightPixels - LPApplication.getInstance().getCurrentKeyboardHeight();

																					sendVoteCommentPopup.setWidth(popupWidth);
																					sendVoteCommentPopup.setHeight(popupHeight);
																					sendVoteCommentPopup.setPosX(0);
																					// The popup is placed just below the status bar, so
																					// its height plus this offset is measured from the
																					// top of the screen.
																					sendVoteCommentPopup.setPosY(LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()));

																					Log.v("TEST", "popupWidth:" + popupWidth + " popupHeight:" + popupHeight);
																				}
																			});


																			sendVoteCommentPopup.addViewListener(R.id.vote_send_comment, new View.OnClickListener() {

																				@Override
																				public void onClick(View v) {

																					String commentMsg = ((TextView) sendVoteCommentPopup.getContentView().findViewById(R.id.vote_comment)).getText().toString().trim();
																					// A final copy is needed because the anonymous task
																					// reads it from another thread.
																					final String commentMsgF = new String(commentMsg);

																					// The popup is closed before sending. Its own
																					// dismiss listener also resets the counter and first
																					// login time after 500 ms.
																					sendVoteCommentPopup.dismiss();

																					new LPAsyncTask<Void, Void, LPResponse>(null) {
																						@Override
																						protected LPResponse doInBackground(Void... unused) {
																							return LPApplication.getInstance().getAccountService().voteApp(fRating, commentMsgF);
																						}

																						@Override
																						protected void onPostExecute(LPResponse result) {
																							super.onPostExecute(result);

																							// On failure the status stays not voted. The first
																							// login time is reset, so the prompt is offered
																							// again a day later.
																							if (!result.ok) {
																								LPApplication.getInstance().showToast(R.string.str_vote_2_cant_send);

																								Settings.setVoteFirstLoginTime();
																							} else {
																								Settings.setVoteStatus(Settings.VOTE_STATUS_ALREADY_VOTED);
																							}

																							LPApplication.popupWindowInProgress = false;

																							// Both outcomes end with the counter at 1000, so
																							// only the 24 hour rule can trigger the prompt
																							// again.
																							Settings.setVoteActiveCounter(1000);
																							Log.i("TEST", "app rating < 5 is completed");
																						}
																					}.executeInThreadPool();
																				}
																			});
																			sendVoteCommentPopup.show();
																		}
																	});
																}
															}, 300L);


														} else {
															new Handler().postDelayed(new Runnable() {
																@Override
																public void run() {
																	voteScreenPopup.dismiss();

																	stateHandler.run(new Runnable() {
																		@Override
																		public void run() {
																			final LPPopupWindow voteMarketScreenPopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.getInstance(), R.id.screen_popup, R.layout.popup_vote_3, null, new PopupWindow.OnDismissListener() {

																				@Override
																				public void onDismiss() {

																					LPApplication.popupWindowInProgress = false;
																					LPApplication.currentPopupWindow = null;

																				}
																			});

																			voteMarketScreenPopup.addViewListener(R.id.btn_rate_in_market, new View.OnClickListener() {

																				@Override
																				public void onClick(View v) {

																					voteMarketScreenPopup.dismiss();

																					// Opens the store page for this app's package.
																					// NEW_TASK is required because the activity is
																					// started from the application context, not from an
																					// activity.
																					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_name)));
																					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																					LPApplication.getInstance().startActivity(marketIntent);

																					LPApplication.popupWindowInProgress = false;
																				}
																			});

																			voteMarketScreenPopup.show();
																		}
																	});

																	// The 5-star vote is sent right away, whether or not
																	// the user goes on to the store button.
																	new LPAsyncTask<Void, Void, LPResponse>(null){

																		@Override
																		protected LPResponse doInBackground(Void... voids) {
																			return LPApplication.getInstance().getAccountService().voteApp(5, "");
																		}

																		@Override
																		protected void onPostExecute(LPResponse lpResponse) {
																			super.onPostExecute(lpResponse);

																			if (!lpResponse.ok) {
																				LPApplication.getInstance().showToast(R.string.str_vote_2_cant_send);

																				// Same retry rule as the comment path: failure
																				// restarts the one-day wait without changing the
																				// vote status.
																				Settings.setVoteFirstLoginTime();
																			} else {
																				Settings.setVoteStatus(Settings.VOTE_STATUS_ALREADY_VOTED);
																			}

																			LPApplication.popupWindowInProgress = false;

																			Settings.setVoteActiveCounter(1000);
																			Log.i("TEST", "app 5 rating is completed");
																		}
																	}.executeInThreadPool();
																}
															}, 300L);																		}
													}
												});

											}
										}
									});

									voteScreenPopup.show();
								}
							});

							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Runs the confirmation flow: the user enters a phone number, the server sends a code, and the
	 * user enters that code. Nothing opens if another popup is already showing.
	 */
	public void showGetLive() {

		stateHandler.run(new Runnable() {

			@Override
			public void run() {

				if (!LPApplication.popupWindowInProgress) {
					LPApplication.popupWindowInProgress = true;

					// ADJUST_NOTHING is set before the keyboard is raised 200 ms later, so the
					// full-screen popup does not resize. Resize mode is restored 500 ms after
					// dismiss.
					UserHomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							//noinspection ConstantConditions
							LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
						};
					}, 200L);

					final LPPopupWindow enterPhonePopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.getInstance(), R.id.enter_phone_number_popup,
							R.layout.popup_live_enter_phone, null, new PopupWindow.OnDismissListener() {

								@Override
								public void onDismiss() {
									LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_NOT_ALWAYS);

									LPApplication.popupWindowInProgress = false;
									LPApplication.currentPopupWindow = null;

									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											UserHomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
										}}, 500L);
								}
							});

					enterPhonePopup.addViewListener(R.id.enter_phone_btn_ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							enterPhonePopup.dismiss();

							// All non-digits are removed before sending, so "+1 (234) 56" becomes
							// "123456".
							final String phone = ((EditText) enterPhonePopup.getContentView().findViewById(R.id.phone_number)).getText().toString().replaceAll("\\D", "");

							// The popup is already closed at this point, so an empty number only
							// shows a toast and the user has to start over.
							if (phone.length() == 0) {
								LPApplication.getInstance().showToast(UserHomeActivity.this.getString(R.string.err_no_phone), Toast.LENGTH_LONG);
								return;
							}

							new LPAsyncTask<String, Void, LPResponse>(UserHomeActivity.getInstance()) {


								@Override
								protected void onPreExecute() {
									// showDialog is cleared and the task made non-cancelable
									// before the base onPreExecute runs, so it sees these values.
									showDialog = false;

									setCancelable(false);

									super.onPreExecute();
								}

								protected LPResponse doInBackground(String... phone) {
									LPResponse result;

									result = LPApplication.getInstance().getAccountService().sendPhoneForLive(phone[0]);

									// A null result from the service is replaced with errno -1 and
									// a generic error, so onPostExecute can read result.ok.
									if (result != null)
										return result;

									return new LPResponse(-1, getString(R.string.err_sending), "");
								}

								protected void onPostExecute(LPResponse result) {
									super.onPostExecute(result);
									if (result.ok) {
										stateHandler.run(new Runnable() {

											@Override
											public void run() {

												// The phone popup's dismiss listener has already
												// cleared the flag, so this normally passes. It
												// still guards against another popup opened in the
												// meantime.
												if (!LPApplication.popupWindowInProgress) {
													LPApplication.popupWindowInProgress = true;

													UserHomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
													new Handler().postDelayed(new Runnable() {
														@Override
														public void run() {
															//noinspection ConstantConditions
															LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
														};
													}, 200L);

													final LPPopupWindow enterCodePopup = LPApplication.getInstance().showFullScreenPopup(UserHomeActivity.getInstance(), R.id.enter_code_popup, R.layout.popup_live_enter_code, null, new PopupWindow.OnDismissListener() {

														@Override
														public void onDismiss() {
															LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_NOT_ALWAYS);

															LPApplication.popupWindowInProgress = false;
															LPApplication.currentPopupWindow = null;
															new Handler().postDelayed(new Runnable() {
																@Override
																public void run() {
																	UserHomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
																}}, 500L);
														}
													});

													enterCodePopup.addViewListener(R.id.enter_code_btn_ok, new View.OnClickListener() {

														@Override
														public void onClick(View v) {

															enterCodePopup.dismiss();

															String code = ((EditText) enterCodePopup.getContentView().findViewById(R.id.code_number)).getText().toString().trim();

															if (code.length() == 0) {
																LPApplication.getInstance().showToast(UserHomeActivity.this.getString(R.string.err_no_code), Toast.LENGTH_LONG);
																return;
															}

															new LPAsyncTask<String, Void, LPResponse>(UserHomeActivity.getInstance()) {

																@Override
																protected void onPreExecute() {
																	showDialog = false;

																	setCancelable(false);

																	super.onPreExecute();
																}

																protected LPResponse doInBackground(String... code) {
																	LPResponse result;

																	// The code is sent together with the digits-only
																	// phone captured from the first step.
																	result = LPApplication.getInstance().getAccountService().sendCodeForLive(phone, code[0]);

																	return result;
																}

																protected void onPostExecute(LPResponse result) {
																	super.onPostExecute(result);
																	if (result.ok) {
																		LPApplication.getInstance().showToast(UserHomeActivity.this.getString(R.string.str_live_confirmed), Toast.LENGTH_LONG);
																	} else {
																		LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
																	}
																}
															}.executeInThreadPool(code);
														}
													});
													enterCodePopup.addViewListener(R.id.code_number, new TextWatcher() {

														@Override
														public void onTextChanged(CharSequence s, int start, int before, int count) {

															Button btnOk = (Button) enterCodePopup.getContentView().findViewById(R.id.enter_code_btn_ok);

															// Only exactly four characters enable OK. Any other
															// length disables it and dims it to half opacity.
															if (s.length() == 4) {
																btnOk.setEnabled(true);
																btnOk.setAlpha(1);
															} else {
																btnOk.setEnabled(false);
																btnOk.setAlpha(0.5f);
															}
														}

														@Override
														public void beforeTextChanged(CharSequence s, int start, int count, int after) {
														}

														@Override
														public void afterTextChanged(Editable s) {
														}
													});
													enterCodePopup.show();
												}
											}
										});
									} else {
										// For errno 4 the failure is silent and the activity stays
										// open. Any other error shows its message and finishes the
										// activity.
										if (result.errno != 4) {
											LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
											UserHomeActivity.this.finish();
										}
									}
								}
							}.executeInThreadPool(phone);


						}
					});

					enterPhonePopup.addViewListener(R.id.phone_number, new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

							Button btnOk = (Button) enterPhonePopup.getContentView().findViewById(R.id.enter_phone_btn_ok);

							// This counts the raw field text, including any non-digit characters,
							// while the value sent is digits only. So 11 typed characters can
							// yield fewer digits.
							if (s.length() >= 11) {
								btnOk.setEnabled(true);
								btnOk.setAlpha(1);
							} else {
								btnOk.setEnabled(false);
								btnOk.setAlpha(0.5f);
							}

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					// The analytics event is sent once per popup actually opened, not on every
					// call.
					LPApplication.sendGoogleAnalyticsEvent("event", "promo", "get_live", null);

					enterPhonePopup.show();
				}
			}
		});
	}

}
