/*
 * Lets the user pick one approved photo and a count from a slider, then sends that photo to trends
 * and, on success, issues a payment request for that count. onCreateView builds the horizontal
 * photo list and the button handler, then starts updateUserData, which refreshes the account in
 * the background and ends in setUserInfo; onResume also schedules setUserInfo after three seconds.
 * setUserInfo reloads the photo list, caps the slider by the user's balance and seeds its start
 * position from a remote-config percent. The selected photo id, the slider count and the balance
 * cap are fields shared by the click handler, the slider listener and the adapter.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.dom2.app.R;
import ru.zendavex.adapter.IAddData;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Fragment for promoting one of the user's photos to trends
 *
 */
public class GoTrendFragment extends BaseFragment {
	private static final String TAG = "GoTrendFragment";
	/**
	 * Computed once, when the class loads, from application resources; used as both width and
	 * height of each circular thumbnail.
	 */
	private static int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);

	private static final int MAX_CHAT_NAME_LENGTH = 128;

	EditText galleryNotice;
	private Button goTrendButton;
	private String[] goTrendsList;
	private Context mContext;
	/**
	 * Id of the photo that will be submitted; -1 means none chosen yet, which lets
	 * getApprovedPhotoList pick the first approved photo as the default.
	 */
	private int photoId = -1;
	/**
	 * Adapter position whose selector overlay is shown; the row click handler keeps it in step
	 * with photoId.
	 */
	private int selectedPhotoIndex;

    /**
     * Slider value plus one, sent as the "item" parameter of the payment request after a
     * successful submit.
     */
    private int numPhoto = 1;
    /**
     * Highest count the slider may reach; setUserInfo recomputes it from the balance, and it stays
     * 10 until then.
     */
    private int maxNum = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.sendGoogleAnalyticsScreenView("Go_trend");
		LPApplication.sendFireBaseEvent("go_trends_show", null);

		goTrendsList = getResources().getStringArray(R.array.trending_text_scale);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("currentChatColorIndex")) {
			}
		}

		// Snapshot of the user at view creation; the click handler's avatar check uses this
		// object, not a freshly loaded one.
		final User user = LPApplication.getInstance().getAccountService()
				.getUser();
		root = inflater.inflate(R.layout.fragment_go_trend, container, false);
		mContext = getActivity();

		galleryNotice = (EditText) root
				.findViewById(R.id.gallery_notice);
		goTrendButton = (Button) root
				.findViewById(R.id.go_trend_btn);
		goTrendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LPApplication.getInstance().hideSoftKeyboard(
						getActivity(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

				if (!isAllowItemClick()) {
					return;
				}

                if (LPApplication.getInstance() != null) {
                    if (user != null) {
                        String avatarUrl = user.avatarURL;
                        // A user without an avatar URL is sent to photo upload instead of
                        // submitting.
                        if (avatarUrl == null || avatarUrl.length() == 0) {
                            UserHomeActivity.getInstance().showUploadPhoto();
                            return;
                        }
                    }
                }

				// The notice text is read here on the UI thread, before the task starts, so
				// doInBackground never touches the view.
				final String notice = galleryNotice.getText().toString();
				new LPAsyncTask<Void, Void, LPResponse>(getActivity()) {

					@Override
					protected void onPreExecute() {
						// Set before super.onPreExecute() runs, so the base class already sees the
						// flag cleared.
						showDialog = false;
						super.onPreExecute();
                        // Disabled while the request runs to block repeated submits; onPostExecute
                        // re-enables it on both success and failure.
                        goTrendButton.setEnabled(false);
                        goTrendButton.setAlpha(0.5f);
					}

					@Override
					protected LPResponse doInBackground(Void... params) {
						return LPApplication.getInstance().getAccountService()
								.setGoTrendPhoto(photoId, notice);
					}

					@Override
					protected void onPostExecute(LPResponse res) {
						super.onPostExecute(res);
						if (res.ok) {
                            // Success is followed by a payment request of type "up" whose item is
                            // the slider count, e.g. a slider at progress 2 sends item 3.
                            ArrayList<NameValuePair> params = new ArrayList<>();
                            params.add(new BasicNameValuePair("item", String.valueOf(numPhoto)));
                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "up", params);
                            LPApplication.sendFireBaseEvent("trends_buy", null);
						} else {
							LPApplication
									.getInstance()
									.showToast(
											res.strErr.toString(),
											Toast.LENGTH_LONG);
						}

                        goTrendButton.setEnabled(true);
                        goTrendButton.setAlpha(1.0f);
					}
				}.executeInThreadPool();

			}
		});

        TextView title = (TextView)root.findViewById(R.id.trending_set_photo_num);
        title.setText(LPApplication.getInstance()
                .getString(R.string.str_trending_set_photo_num, 1));

		RecyclerView viewsList = (RecyclerView) root
				.findViewById(R.id.photos_list);

		// Initial list from the creation-time user; setUserInfo later replaces it with the current
		// user's photos.
		viewsListAdapter = new GoTrendPhotoListAdapter(getApprovedPhotoList(user));
		viewsList.setAdapter(viewsListAdapter);
		viewsList.setHasFixedSize(true);

		LinearLayoutManager lm = new LinearLayoutManager(getActivity(),
				LinearLayoutManager.HORIZONTAL, false);
		viewsList.setLayoutManager(lm);

        updateUserData();

		return root;
	}

    /**
     * Rebuilds the list and slider from the current account user; runs when updateUserData
     * finishes and again from the delayed onResume callback, reattaching the slider listener each
     * time.
     */
    private void setUserInfo() {

            User user = LPApplication.getInstance().getAccountService().getUser();

            // addData swaps in the new list, so notifyDataSetChanged is needed for the
            // RecyclerView to redraw.
            viewsListAdapter.addData(getApprovedPhotoList(user));
            viewsListAdapter.notifyDataSetChanged();

            final TextView photoNum = (TextView)root.findViewById(R.id.trending_set_photo_num);
            final TextView trend = (TextView)root.findViewById(R.id.trending_scale);

            // One step per 80 units of balance: a balance of 400 gives maxNum 5, and 850 gives 10.
            maxNum = (int)(user.balance / 80);
            int startNum = 0;
            // The slider starts at its highest allowed position, capped at progress 9 (ten
            // photos).
            if (maxNum < 10) {
                startNum = maxNum - 1;
            } else {
                startNum = 9;
            }

            // The remote-config percent scales the start position down: at 10 or less it becomes
            // 0, below 100 it is scaled with integer division, e.g. startNum 4 at 50 percent gives
            // 4*50/100 = 2, and at 100 or more it is kept as is.
            int percent = FireBaseRemoteConfigHelper.getGoTrendBasePercent();
            if (percent <= 10) {
                startNum = 0;
            } else if (percent < 100) {
                startNum = (startNum * FireBaseRemoteConfigHelper.getGoTrendBasePercent()) / 100;
            }

            Log.v("TEST", "percent:" + percent + " startNum:" + startNum + " base:" + FireBaseRemoteConfigHelper.getGoTrendBasePercent());

            photoNum.setText(LPApplication.getInstance()
                    .getString(R.string.str_trending_set_photo_num, startNum + 1));

            final SeekBar numPhotoBar = (SeekBar)root.findViewById(R.id.trends_slider);
            numPhotoBar.setProgress(startNum);
            trend.setText((getScaledText(startNum + 1)));
            // Kept in step with the seeded position, so a submit without touching the slider sends
            // startNum + 1.
            numPhoto = startNum + 1;

            numPhotoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int val = progress + 1;

                    // Dragging past the balance cap snaps the bar back to maxNum - 1; that
                    // setProgress fires this listener again with the allowed value, which then
                    // updates both labels.
                    if (val > maxNum) {
                        numPhotoBar.setProgress(maxNum - 1);
                        return;
                    }

                    String newText = getScaledText(val);

                    trend.setText(newText);

                    photoNum.setText(LPApplication.getInstance()
                            .getString(R.string.str_trending_set_photo_num, val));

                    numPhoto = val;

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handler() binds to the looper of the calling thread, here the main thread, so
        // setUserInfo runs on the UI thread three seconds after each resume.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                setUserInfo();

            }

        }, 3000);
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public String getActionBarTitle() {
		if (getActivity() != null) {
			getString(R.string.str_geo_chat_create_chat_title);
		}
		return null;
	}

    /**
     * Refreshes the account user off the UI thread and always ends in setUserInfo, whatever the
     * response.
     */
    private void updateUserData() {
        new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance()) {

            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                // Fallback result, returned when the profile still has unsaved changes.
                LPResponse response = new LPResponse(-1, LPApplication
                        .getInstance().getString(R.string.err_internet_failed), "");

                // Pending profile edits are saved first so that initUser does not run over them;
                // if they are still pending afterwards, initUser is skipped and the fallback error
                // is returned.
                if (LPApplication.getInstance().isProfileChanged()) {
                    UserHomeActivity.getInstance().saveProfileSync();
                }

                return !LPApplication.getInstance()
                        .isProfileChanged() ? LPApplication.getInstance()
                        .getAccountService().initUser() : response;
            }

            @SuppressWarnings("rawtypes")
            @Override
            protected void onPostExecute(LPResponse res) {
                super.onPostExecute(res);

                setUserInfo();
            }
        }.executeInThreadPool();
    }

	/**
	 * Keeps, in album order, photos in the normal-and-visible state whose intim flag is not 1; the
	 * first such photo becomes the default selection only while photoId is still -1, so later
	 * calls keep the user's choice.
	 */
	private List<Photo> getApprovedPhotoList(User user) {
		List<Photo> res = new ArrayList<>();
		for (Photo photo : user.mainAlbum.photos) {
			if (photo.state == Photo.PHOTO_STATE_NORMAL_AND_VISIBLE && photo.intim != 1) {
				res.add(photo);
				if (photoId < 0) {
					photoId = photo.id;
					selectedPhotoIndex = 0;
				}
			}
		}
		return res;
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

    /**
     * Maps a count to one of four labels from R.array.trending_text_scale: 1-3 to index 0, 4-5 to
     * 1, 6-8 to 2, and 9 and up to 3, so the array needs at least four entries.
     */
    private String getScaledText(int val) {
        String retStr = "";

        if (val <= 3) {
            retStr = goTrendsList[0];
        } else if (val > 3 && val <= 5) {
            retStr = goTrendsList[1];
        } else if (val > 5 && val <= 8) {
            retStr = goTrendsList[2];
        } else if (val > 8) {
            retStr = goTrendsList[3];
        }

        return retStr;
    }

	/**
	 * Horizontal list of approved photos in which tapping a thumbnail selects it for submission.
	 */
	private class GoTrendPhotoListAdapter extends RecyclerView.Adapter<GoTrendPhotoListAdapter.ViewHolder> implements IAddData<Photo> {
		private List<Photo> photos;
		private final LayoutInflater mInflater;



		public List<Photo> getItems() {
			return photos;
		}

		public GoTrendPhotoListAdapter(List<Photo> photos) {
			this.photos = photos;

			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemCount() {
			return photos.size();
		}

		/**
		 * Returns null for an empty list or for an index at or past the end.
		 */
		public Photo getItem(int i) {
			return getItemCount() == 0 ? null :
					( i < getItemCount() ? photos.get(i) : null);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is replaced.
			return position;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			View layout = mInflater.inflate(R.layout.view_row_trends_select_photo, viewGroup, false);
			ViewHolder holder = new ViewHolder(layout);
            holder.contactContainerInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

			return holder;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			final Photo photo = getItem(position);
			if (photo != null) {
				ImageLoaderHelper.getInstance().setCircleAvatar(
						null,
						holder.img, true, avatarSize, avatarSize,
						null, true, 300, photo.getImage100x100(), null);
				// Only the row at selectedPhotoIndex shows the selector overlay.
				holder.selector.setVisibility(selectedPhotoIndex == position ? View.VISIBLE : View.GONE);
				holder.img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a different photo updates both the index and the id sent on
						// submit, then redraws every row so the old selector hides.
						if (position != selectedPhotoIndex) {
							selectedPhotoIndex = position;
							photoId = photo.id;
							notifyDataSetChanged();
						}
					}
				});
			}

		}

		@Override
		public void addData(Collection<? extends Photo> items) {
			// Replaces the list instead of appending to it, so each setUserInfo call shows the
			// current photos once.
			photos = (ArrayList)items;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView img;
            ImageView selector;
			View contactContainerInner;

			public ViewHolder(View view) {
				super(view);
				img = (ImageView)view.findViewById(R.id.go_trend_photo);
                selector = (ImageView)view.findViewById(R.id.go_trend_photo_selector);
				contactContainerInner = view.findViewById(R.id.contact_container_inner);
			}
		}
	}

	/**
	 * Created in onCreateView; setUserInfo feeds it fresh data.
	 */
	private GoTrendPhotoListAdapter viewsListAdapter;
}
