package ru.zendavex.ui;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.google.firebase.appindexing.FirebaseAppIndex;
import java.util.Observer;

import ru.dom2.app.R;
import ru.zendavex.adapter.DrawerLayoutAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

/**
 * Home screen that hosts the current BaseFragment and the navigation drawer, and runs the logout
 * sequence; on tablets the drawer list is laid out inline instead of sliding.
 */
public class UserHomeActivity extends AppCompatActivity implements Observer {

    /**
     * Static so other screens can reach the drawer adapter; it is replaced every time initGui
     * runs.
     */
    public static volatile DrawerLayoutAdapter drawerAdapter = null;

    /**
     * Shared by every instance; it drives the options menu and gets item selections passed on.
     */
    public static BaseFragment fragment;

    public LPAsyncTask<Void, Void, LPResponse> logoutTask;

    public FrameLayout frame = null;

    public FrameLayout loadingMask;

    public LPDrawer drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    private boolean drawerIsOpened = false;

    private final Activity mContext = this;

    /**
     * Looks up the views, wires the drawer adapter and, on phones only, sets up the sliding drawer
     * with its toggle; the views must exist in the layout before this is called.
     */
    private void initGui() {
        drawerLayout = (LPDrawer) findViewById(R.id.drawer_layout);
        frame = (FrameLayout) findViewById(R.id.profile_root);
        loadingMask = (FrameLayout) findViewById(R.id.root_loading);

        LPApplication.getInstance().setDrawerLayout(drawerLayout);

        // The adapter keeps the list and navigation view itself, so both fields must be set before
        // the list is given this adapter.
        drawerAdapter = new ru.zendavex.adapter.DrawerLayoutAdapter(this,
                drawerLayout);

        //inside access of list and nav
        drawerAdapter.drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerAdapter.drawerNav = (NavigationView) findViewById(R.id.navigation_view);

        // Phones get the sliding drawer; on tablets the list width depends on orientation.
        if (!LPApplication.isTablet) {
            //drawer settings
            drawerLayout.setDrawer(drawerAdapter.drawerList);
            drawerLayout.setFrame((FrameLayout) findViewById(R.id.profile_root));
            drawerLayout.setNavView(drawerAdapter.drawerNav);
            drawerLayout.setActivity(this);

            drawerLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A tap is only acted on when the finger lifts. lastTouchedPosition is reset
                    // to -1 before onItemClick so that a second ACTION_UP cannot fire the same
                    // item again.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (drawerAdapter.lastTouchedPosition >= 0) {
                            final int lastTouchedPosition = drawerAdapter.lastTouchedPosition;
                            drawerAdapter.lastTouchedPosition = -1;
                            drawerAdapter.onItemClick(drawerAdapter.drawerList, drawerAdapter.getView(
                                    lastTouchedPosition,
                                    null,
                                    drawerAdapter.drawerList),
                                    lastTouchedPosition, 0);
                            drawerAdapter.notifyDataSetChanged();
                        }
                    }
                    // Returning false lets the touch reach normal handling, so drag and scroll
                    // still work.
                    return false;
                }
            });
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) drawerAdapter.drawerList.getLayoutParams();
            // Landscape gets the full drawer width and portrait only the narrow icon row width.
            params.width = getResources().getDimensionPixelSize(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.dimen.nav_drawer_width : R.dimen.nav_driver_icon_row_width);
            drawerAdapter.drawerList.setLayoutParams(params);
        }

        drawerAdapter.drawerList.setAdapter(drawerAdapter);
        drawerAdapter.drawerList.setOnItemClickListener(drawerAdapter);
        // Checks position 50, whatever item that is, as the starting checked state.
        drawerAdapter.drawerList.setItemChecked(50, true);

        // Same pending-tap handling as the drawer touch listener, for touches that land on the
        // list itself.
        drawerAdapter.drawerList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (drawerAdapter.lastTouchedPosition >= 0) {
                        final int lastTouchedPosition = drawerAdapter.lastTouchedPosition;
                        drawerAdapter.lastTouchedPosition = -1;
                        drawerAdapter.onItemClick(drawerAdapter.drawerList, drawerAdapter.getView(
                                lastTouchedPosition,
                                null,
                                drawerAdapter.drawerList),
                                lastTouchedPosition, 0);
                        drawerAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });

        drawerAdapter.drawerList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll drops the pending tap, so a drag is never taken as a selection.
                if (drawerAdapter.lastTouchedPosition >= 0) {
                    drawerAdapter.lastTouchedPosition = -1;
                    drawerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });

        // The action bar's home button and the toggle only exist in phone mode, so drawerToggle
        // stays null on tablets.
        if (!LPApplication.isTablet) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                    GravityCompat.START);

            drawerToggle = new ActionBarDrawerToggle(
                    this,                  /* Host activity */
                    drawerLayout,         /* DrawerLayout object */
                    null,
                    0,  /* "open drawer" description */
                    0  /* "close drawer" description */
            ) {

                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {
                    drawerIsOpened = false;
                    supportInvalidateOptionsMenu();
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View view) {
                    // The keyboard is hidden once the drawer is fully open so it doesn't cover the
                    // menu.
                    LPApplication.hideSoftKeyboard(UserHomeActivity.this, 0);
                    drawerIsOpened = true;
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super
                            .onDrawerSlide(drawerView,
                                    slideOffset);
                    // The menu counts as open once the drawer shows more than 5% of its width. The
                    // drawer also has to reach 96% before a pending tap survives. For example,
                    // with a 300 px drawer the menu switches state at 15 px, and a pending tap is
                    // dropped below 288 px.
                    double margin = 0.05;
                    double special_margin = 0.96;
                    double drawerWidth = drawerAdapter.drawerNav
                            .getWidth() * slideOffset;

                    // The menu is rebuilt only when the state flips, not on every slide frame.
                    if (drawerWidth > drawerAdapter.drawerNav
                            .getWidth() * margin) {
                        if (!drawerIsOpened) {
                            drawerIsOpened = true;
                            supportInvalidateOptionsMenu();
                        }
                    } else {
                        if (drawerIsOpened) {
                            drawerIsOpened = false;
                            supportInvalidateOptionsMenu();
                        }
                    }

                    if (drawerWidth < drawerAdapter.drawerNav
                            .getWidth() * special_margin) {
                        if (drawerAdapter.lastTouchedPosition >= 0) {
                            drawerAdapter.lastTouchedPosition = -1;
                            drawerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };

            // Set the drawer toggle as the DrawerListener
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(drawerToggle);
            // Closes the drawer 100 ms later, after the first layout, so the screen starts with it
            // shut.
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerAdapter.closeDrawer();
                }
            }, 100);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The fragment builds the menu only while it is attached, and its title replaces the
        // action bar title only when it is not null.
        if (fragment != null && fragment.isAdded()) {

            synchronized (fragment) {

                fragment.onCreateOptionsMenu(menu);

                String title = fragment.getActionBarTitle();

                if (title != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the home button; on tablets it is null, so
        // home goes to onBackPressed.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            this.onBackPressed();
        }

        // The fragment is always told about the item, even after home was handled above.
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
            }

        }, 500);
    }

    /**
     * Builds a logout task that can't be cancelled. It stops HTTP traffic, fades the screen out,
     * clears local state in the background, then fetches a new API token and opens login.
     */
    private void createLogoutTask() {
        logoutTask = new LPAsyncTask<Void, Void, LPResponse>(
                this.mContext) {

            @Override
            protected void onPreExecute() {
                // Made non-cancelable before super.onPreExecute so the progress UI it may show
                // picks up the setting.
                this.setCancelable(false);
                super.onPreExecute();
                LPApplication.getInstance().getAccountService().cancelAllHttpRequests();
                Log.e("TEST", "Logout is STARTED");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (frame != null) {
                            Animation animationFadeOut = AnimationUtils.loadAnimation(
                                    getBaseContext(),
                                    R.anim.fadein);

                            // Runs the fadein resource for 1500 ms, and the frame is set fully
                            // transparent when it ends so it stays hidden.
                            animationFadeOut.setDuration(1500);
                            animationFadeOut
                                    .setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                            if (getActionBar() != null) {
                                                getActionBar().hide();
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            if (frame != null) {
                                                frame.setAlpha(0);
                                            }
                                        }
                                    });

                            frame.startAnimation(animationFadeOut);
                        }
                    }
                });
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                // Status 1 is set for the whole logout and set back to 0 only after the token
                // request finishes.
                LPApplication.getInstance().setApplicationStatus(1);
                ((NotificationManager) UserHomeActivity.this
                        .getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                LPApplication.clearDBandMaps();
                LPApplication.clearPushCounterData();

                // removing all associated app actions with the app.
                FirebaseAppIndex.getInstance().removeAll();

                return LPApplication.getInstance().getAccountService()
                        .logoutUser();
            }

            @SuppressLint({"InlinedApi", "Override", "NewApi"})
            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                // Local state is marked logged out after the server call, whatever the result of
                // that call.
                Settings.setLoggedIn(false);
                UserHomeActivity.this.cleanUp();

                LPApplication.getInstance().getAccountService()
                        .getHttpUtil()
                        .resetState();
                LPApplication.getInstance().clearSocialAuthData();

                // The saved base URL is reused only if it is non-empty and contains the REFERRER
                // string followed by "/api/".
                if (Settings.getLastBaseUrl()!=null && !Settings.getLastBaseUrl().isEmpty() && Settings.getLastBaseUrl().contains(getString(R.string.REFERRER) + "/api/")) {
                    LPApplication.BASE_SERVER_API_URL = Settings.getLastBaseUrl();
                }

                // The token request is queued 500 ms later while this activity is already
                // finishing, and no progress dialog is shown for it.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new LPAsyncTask<Void, Void, LPResponse>(
                                UserHomeActivity.getInstance()) {
                            @Override
                            protected void onPreExecute() {
                                this.showDialog = false;
                                super.onPreExecute();
                            }

                            @Override
                            protected LPResponse doInBackground(
                                    Void... params) {
                                LPApplication.getInstance().getAccountService()
                                        .getHttpUtil()
                                        .resetState();
                                return LPApplication.getInstance()
                                        .getAccountService().sendAPIToken();
                            }

                            @Override
                            protected void onPostExecute(final LPResponse result) {
                                super.onPostExecute(result);

                                LPApplication.getInstance().getAccountService()
                                        .cancelAllHttpRequests();
                                LPApplication.getInstance().setApplicationStatus(0);

                                Intent intent = LPApplication
                                        .getInstance()
                                        .getLoginIntent();
                                UserHomeActivity.this.startActivity(intent);
                            }
                        }.executeInThreadPool();
                    }
                }, 500);

                // Finishes right after queuing; the login screen is started later from the delayed
                // task.
                UserHomeActivity.this.finish();

                // The account user is cleared last, after cleanUp and the reset of the HTTP state.
                LPApplication.getInstance().getAccountService().mUser = null;

            }
        };
        logoutTask.setCancelable(false);
    }

}
