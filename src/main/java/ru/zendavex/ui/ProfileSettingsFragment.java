/*
 * Builds the profile settings screen as a hand-made expandable list. Views are taken from
 * ProfileSettingsAdapter and added straight into a LinearLayout instead of an adapter-backed list
 * view. It registers its root with UserHomeActivity so that activity can rebuild its menu
 * indicator, and it reports a screen view to Google Analytics.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.dom2.app.R;
import ru.zendavex.adapter.ProfileSettingsAdapter;
import ru.zendavex.app.LPApplication;

public class ProfileSettingsFragment extends BaseFragment{

    private FragmentActivity mActivity;

    public ProfileSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated without a parent, so the layout's root attributes are not turned
        // into layout params; the framework attaches the returned view.
        root = inflater.inflate(R.layout.fragment_edit_profile, null);
        mActivity = getActivity();
        // Tapping the background clears focus, for example from a field that is being edited.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearFocus();
            }
        });

        // UserHomeActivity reads this static root, so it is set before the menu indicator is
        // recreated.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();
        final LinearLayout my_profile_personal_list = (LinearLayout) root.findViewById(R.id.my_profile_personal_list);
        final ProfileSettingsAdapter settingsAdapter = new ProfileSettingsAdapter(getActivity(), this);
        settingsAdapter.notifyDataSetChanged();
        for (int i = 0; i < settingsAdapter.getGroupCount(); i++) {
            final View groupView = settingsAdapter.getGroupView(i, false, null, my_profile_personal_list);
            my_profile_personal_list.addView(groupView);

            if (settingsAdapter.getChildrenCount(i) > 0) {
                // Each group with children gets one child view, requested at child position 1,
                // which starts hidden and is placed right after its group view.
                final View child = settingsAdapter.getChildView(i, 1, true, null, my_profile_personal_list);
                child.setVisibility(View.GONE);

                groupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state is read before collapseGroups runs, so the toggle follows what
                        // the user saw. A hidden child becomes visible with the expanded
                        // indicator; a visible one is hidden.
                        boolean isExpand = (child.getVisibility() == View.GONE);
                        settingsAdapter.collapseGroups(my_profile_personal_list);
                        ((ImageView)groupView.findViewById(R.id.group_indicator)).setImageResource(isExpand ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
                        child.setVisibility(isExpand ? View.VISIBLE : View.GONE);
                    }
                });


                my_profile_personal_list.addView(child);
                // The adapter keeps the child so that later collapseGroups calls on this list can
                // include it.
                settingsAdapter.addChildView(child);
            }
        }
        LPApplication.sendGoogleAnalyticsScreenView("edit_settings");
        return root;
    }

    @Override
    public void cleanUp() {
    }

    public View getRoot() {
        return root;
    }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached fragment, so a detached fragment returns null instead of
        // throwing.
        return getActivity() != null ? getString(R.string.str_settings) : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
