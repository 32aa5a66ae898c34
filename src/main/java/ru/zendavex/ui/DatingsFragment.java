/*
 * Runs a one-at-a-time rating screen: showNext takes the next person from the candidates queue and
 * shows it, and loadMore refills the queue in the background when it runs dry. The background load
 * keeps requesting search pages until it finds people not yet rated. vote sends the rating for the
 * person on screen and moves on without waiting for the reply. The queue, the person shown and the
 * search manager are fields of the fragment, so they outlive a rebuilt view and paging picks up
 * where it stopped.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.search.SearchManager;
import ru.zendavex.manager.sympathy.IManagerSympathyCallback;
import ru.zendavex.manager.sympathy.SympathyManager;
import ru.zendavex.utill.LPAsyncTask;

/**
 * The dating game: people from the search settings are shown one at a time, full screen, and
 * each gets a "yes" or a "no" like. A tap on the photo opens the profile. A mutual like shows the
 * mutual sympathy popup.
 */
public class DatingsFragment extends BaseFragment {
    private static final String TAG = "DatingsFragment";

    private SearchManager searchManager;
    /**
     * People already fetched but not yet shown, in search order; showing someone removes them from
     * the head.
     */
    private final List<OtherUser> candidates = new ArrayList<OtherUser>();
    /**
     * The person on screen, or null while loading or when nobody is left; it is kept so a rebuilt
     * view shows the same person again.
     */
    private OtherUser current;
    /**
     * False until a first search request has been made, so showNext loads once before it trusts
     * isNext.
     */
    private boolean loadedOnce = false;
    /**
     * Kept so a second load cannot start while one runs, and so cleanUp can cancel it.
     */
    private LPAsyncTask<Void, Void, List<OtherUser>> loadTask;

    private ImageView photoView;
    private TextView nameView;
    private View progressView;
    private View emptyView;
    private View buttonsView;

    public DatingsFragment() {
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_datings, null);
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();
        LPApplication.sendGoogleAnalyticsScreenView("Datings");

        photoView = (ImageView) root.findViewById(R.id.datings_photo);
        nameView = (TextView) root.findViewById(R.id.datings_name);
        progressView = root.findViewById(R.id.datings_progress);
        emptyView = root.findViewById(R.id.datings_empty);
        buttonsView = root.findViewById(R.id.datings_buttons);

        // Created only once per fragment instance, so the search paging position survives when the
        // view is rebuilt.
        if (searchManager == null) {
            searchManager = new SearchManager(LPApplication.getInstance().getAccountService().getUser());
            // the near-me list is a section of the search screen; datings page the main search
            searchManager.showNearMe = false;
        }

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click guard is cleared at once below, so a quick double tap cannot open two
                // profiles.
                if (current != null && isAllowItemClick()) {
                    ViewUserFragment viewUserFragment = new ViewUserFragment();
                    viewUserFragment.setUser(current);
                    viewUserFragment.setMode(ViewUserFragment.MODE_FROM_DATINGS);
                    UserHomeActivity.addFragment(viewUserFragment, ViewUserFragment.class.getName(), false);
                    setAllowItemClick(false);
                }
            }
        });
        root.findViewById(R.id.datings_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote(true);
            }
        });
        root.findViewById(R.id.datings_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote(false);
            }
        });

        // A rebuilt view, for example after coming back from the profile, shows the same person
        // again instead of skipping to the next one.
        if (current != null) {
            showUser(current);
        } else {
            showNext();
        }
        return root;
    }

    /**
     * Shows the next person, loading more when none is left.
     */
    private void showNext() {
        // Cleared first so that vote ignores taps while a load is running.
        current = null;
        if (!candidates.isEmpty()) {
            showUser(candidates.remove(0));
        } else if (!loadedOnce || searchManager.isNext()) {
            loadMore();
        } else {
            showUser(null);
        }
    }

    private void showUser(OtherUser user) {
        current = user;
        // The state is still updated without a view, because onPostExecute can call this after the
        // view is gone.
        if (root == null) {
            return;
        }
        progressView.setVisibility(View.GONE);
        // A null user is the empty state: the empty view shows, the buttons hide, and the photo
        // goes invisible but keeps its space.
        emptyView.setVisibility(user == null ? View.VISIBLE : View.GONE);
        buttonsView.setVisibility(user == null ? View.GONE : View.VISIBLE);
        photoView.setVisibility(user == null ? View.INVISIBLE : View.VISIBLE);
        if (user == null) {
            nameView.setText("");
            return;
        }
        // Gives for example "Anna, 25"; an age of 0 or less leaves out the age, and a null name
        // gives an empty label.
        nameView.setText(user.name != null ? user.name.trim() + (user.age > 0 ? ", " + user.age : "") : "");
        ImageLoaderHelper.getInstance().loadAndDisplayImage(user.getBigAvatar(), photoView,
                LPApplication.getInstance().getDefaultBigPhotoStubResId(user), true, 300, null, null, 5);
    }

    /**
     * Fetches search pages until one brings people not rated yet, or the search ends.
     */
    private void loadMore() {
        // While a load is still running the call does nothing, so repeated calls start no second
        // task.
        if (loadTask != null && loadTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        buttonsView.setVisibility(View.GONE);

        loadTask = new LPAsyncTask<Void, Void, List<OtherUser>>(null) {
            @Override
            protected List<OtherUser> doInBackground(Void... params) {
                final User me = LPApplication.getInstance().getAccountService().getUser();
                final List<OtherUser> fresh = new ArrayList<OtherUser>();
                // A one-element array so the anonymous callback can report a failure to the loop.
                final boolean[] failed = {false};
                // For example, a page on which everyone is already rated leaves fresh empty, so
                // the next page is requested. The loop stops on an error, when no page is left, or
                // on cancel. fresh and failed are read as soon as searchUsers returns.
                do {
                    searchManager.searchUsers(new IManagerUsersCallback() {
                        @Override
                        public int onFinish(List list) {
                            if (list != null) {
                                for (Object o : list) {
                                    OtherUser user = (OtherUser) o;
                                    // people already rated and the own profile are skipped
                                    if (user.ownLike == OtherUser.LIKE_UNKNOW && (me == null || !user.login.equals(me.login))) {
                                        fresh.add(user);
                                    }
                                }
                            }
                            // Returns the total collected over all pages of this load, not the
                            // size of this page.
                            return fresh.size();
                        }

                        @Override
                        public void onException(LPResponse response) {
                            Log.e(TAG, "load datings error: " + response.strErr);
                            failed[0] = true;
                        }
                    });
                    loadedOnce = true;
                } while (fresh.isEmpty() && !failed[0] && searchManager.isNext() && !isCancelled());
                return fresh;
            }

            @Override
            protected void onPostExecute(List<OtherUser> fresh) {
                super.onPostExecute(fresh);
                // The people are queued before the activity check, so a result that arrives while
                // detached is not lost.
                candidates.addAll(fresh);
                if (getActivity() == null) {
                    return;
                }
                // An empty result leads to the empty state.
                showUser(candidates.isEmpty() ? null : candidates.remove(0));
            }
        };
        loadTask.executeInThreadPool();
    }

    /**
     * Sends the like ("1") or dislike ("2") for the person shown and moves on to the next one.
     */
    private void vote(final boolean like) {
        if (current == null || !isAllowItemClick()) {
            return;
        }
        // Captured so the reply updates the person who was rated, even though current moves on
        // right away.
        final OtherUser user = current;
        new SympathyManager().voteSympathy(getActivity(), new IManagerSympathyCallback() {
            @Override
            public void onFinish(String ownLike) {
                try {
                    // The server's answer becomes ownLike; a non-numeric answer leaves the old
                    // value in place.
                    user.ownLike = Integer.valueOf(ownLike);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "", e);
                }
                // The popup appears only when both the own like and the other user's like are
                // LIKE_YES.
                if (user.ownLike == OtherUser.LIKE_YES && user.usrLike == OtherUser.LIKE_YES && UserHomeActivity.getInstance() != null) {
                    UserHomeActivity.getInstance().showMutualSympathyPopup(user);
                }
            }

            @Override
            public void onException(LPResponse response) {
                Log.e(TAG, "vote error: " + (response != null ? response.strErr : null));
            }
        }, user.login, like ? "1" : "2", "0");
        // Moves on at once, without waiting for the vote reply.
        showNext();
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.scr_datings_title);
        }
        return null;
    }

    @Override
    public void cleanUp() {
        if (loadTask != null) {
            // The loop in doInBackground checks isCancelled between pages, so a cancelled load
            // stops requesting further pages.
            loadTask.cancel(true);
        }
    }
}
