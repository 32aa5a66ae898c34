/*
 * Builds the views of a three-group expandable settings list and writes the user's choices back.
 * Group 0 has check boxes for push notifications and sound. Group 1 has one box for sending the
 * location. Group 2 has no child and logs out when tapped. Each child view reads the current state
 * when it is built: the push boxes from the stored User through the account service, the location
 * box from Settings. Toggling a push box changes the User, tells the application and queues the
 * settings block for saving, while toggling location stores the flag and restarts the services.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.ProfileSettingsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.Settings;

/**
 * The rows of the settings screen: push notifications (on/off, sound), sending the own location,
 * and logging out. ProfileSettingsFragment lays the groups out itself and opens one child view per
 * group. Changed notification settings go to the server with the next profile save.
 */
public class ProfileSettingsAdapter extends BaseExpandableListAdapter {

    /**
     * Group positions. getGroup, getGroupId and the child methods all return the position itself,
     * and the ids stay stable because the set of groups never changes.
     */
    private static final int GROUP_NOTIFICATIONS = 0;
    private static final int GROUP_LOCATION = 1;
    private static final int GROUP_LOGOUT = 2;
    /**
     * Must stay one above the last group position: getGroupCount returns it, and getGroupView
     * treats any position that is not notifications or location as logout.
     */
    private static final int GROUP_COUNT = 3;

    /**
     * Push flags for "every kind of notification".
     */
    private static final int ALL_PUSH_FLAGS = 0x7F;

    private final Activity activity;
    private final ProfileSettingsFragment fragment;
    private final LayoutInflater inflater;
    /**
     * Child views the fragment registers through addChildView. Only collapseGroups reads them, and
     * nothing here ever removes one.
     */
    private final List<View> childViews = new ArrayList<View>();

    public ProfileSettingsAdapter(Activity activity, ProfileSettingsFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getGroupCount() {
        return GROUP_COUNT;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the logout group has no child. getGroupView relies on this to hide the indicator
        // and wire the logout tap.
        return groupPosition == GROUP_LOGOUT ? 0 : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is never reused, so the listener
        // and the indicator state set below always start from the layout's defaults.
        View view = inflater.inflate(R.layout.view_settings_group, parent, false);
        TextView title = (TextView) view.findViewById(R.id.settings_group_title);
        ImageView indicator = (ImageView) view.findViewById(R.id.group_indicator);

        switch (groupPosition) {
            case GROUP_NOTIFICATIONS:
                title.setText(R.string.scr_settings_notifications);
                break;
            case GROUP_LOCATION:
                title.setText(R.string.scr_settings_location);
                break;
            default:
                title.setText(R.string.scr_settings_logout);
                break;
        }

        // Groups with a child show the arrow in its open or closed form. The childless logout row
        // hides the arrow and becomes the logout button itself.
        if (getChildrenCount(groupPosition) > 0) {
            indicator.setImageResource(isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
        } else {
            indicator.setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_settings_child, parent, false);
        // The user is read once per child view and captured by both listeners. With no user, the
        // boxes start unchecked and toggling them changes nothing.
        final User user = LPApplication.getInstance().getAccountService().getUser();

        if (groupPosition == GROUP_NOTIFICATIONS) {
            CheckBox push = addCheckBox(view, R.string.scr_settings_push, user != null && user.pushNotifyFlags != 0);
            push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (user == null) return;
                    // Checked writes the whole ALL_PUSH_FLAGS mask and unchecked writes 0, never a
                    // subset. The application gets the same value before the change is queued for
                    // saving.
                    user.pushNotifyFlags = isChecked ? ALL_PUSH_FLAGS : 0;
                    LPApplication.getInstance().setNotification(user.pushNotifyFlags);
                    settingsChanged(user);
                }
            });
            CheckBox sound = addCheckBox(view, R.string.scr_settings_sound, user != null && user.pushSoundFlags != 0);
            sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (user == null) return;
                    user.pushSoundFlags = isChecked ? ALL_PUSH_FLAGS : 0;
                    LPApplication.getInstance().setNotificationSound(user.pushSoundFlags);
                    settingsChanged(user);
                }
            });
        } else if (groupPosition == GROUP_LOCATION) {
            // The location state lives in Settings rather than in the User, so this box needs no
            // user and plays no part in settingsChanged.
            CheckBox location = addCheckBox(view, R.string.scr_settings_send_location, Settings.getSendUserLocationPermissionIsEnabled());
            location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings.setSendUserLocationPermissionIsEnabled(isChecked);
                    // starts or stops the location updates
                    LPApplication.getInstance().resumeServices();
                }
            });
        }
        return view;
    }

    private CheckBox addCheckBox(LinearLayout parent, int textResId, boolean checked) {
        // Boxes are created in code and appended in call order, so the push box always sits above
        // the sound box.
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(textResId);
        checkBox.setChecked(checked);
        parent.addView(checkBox);
        return checkBox;
    }

    /**
     * The settings block is sent by the next profile save.
     */
    private void settingsChanged(User user) {
        // Sets the user's block flag and the application's profile-changed flag, then stores the
        // user locally, so the change is kept until a profile save goes out.
        user.settingsBlockIsChanged = true;
        LPApplication.getInstance().setProfileIsChanged(true);
        user.saveUser();
    }

    private void logout() {
        UserHomeActivity home = UserHomeActivity.getInstance();
        // Starts the home screen's logout task only when that screen exists, the fragment accepts
        // clicks, and the task exists but is neither running nor finished. Clicks are then
        // blocked, so a double tap cannot start it twice.
        if (home != null && fragment.isAllowItemClick()
                && home.logoutTask != null
                && home.logoutTask.getStatus() != AsyncTask.Status.RUNNING
                && home.logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
            fragment.setAllowItemClick(false);
            home.logoutTask.executeInThreadPool();
        }
    }

    public void addChildView(View child) {
        childViews.add(child);
    }

    /**
     * Closes every open child view and resets the indicators of the groups in the list.
     */
    public void collapseGroups(LinearLayout list) {
        // Hides the registered child views directly rather than collapsing through the list's own
        // state.
        for (View child : childViews) {
            child.setVisibility(View.GONE);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View indicator = list.getChildAt(i).findViewById(R.id.group_indicator);
            // Rows whose indicator is hidden, like logout, keep it hidden. Only visible indicators
            // are reset to the closed arrow.
            if (indicator instanceof ImageView && indicator.getVisibility() == View.VISIBLE) {
                ((ImageView) indicator).setImageResource(R.drawable.img_group_indicator);
            }
        }
    }
}
