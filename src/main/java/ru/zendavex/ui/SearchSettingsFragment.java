/*
 * Builds the form from a new SearchManager's stored values and keeps the suggestion the user picks
 * in selectedLocation, the only state shared between the location listener and saveSettings. The
 * find button clears the allow-click flag, saves, and leaves through the activity's back handling,
 * so only one tap goes through while that flag stays false. saveSettings writes every choice under
 * login-prefixed keys, commits, and then asks the parent search screen's manager to read the
 * preferences again before the screen is shown.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import ru.dom2.app.R;
import ru.zendavex.adapter.LocationAutoCompleteAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.location.LocationManager;
import ru.zendavex.manager.search.SearchManager;

/**
 * Search criteria: who, ages, location, online only, people near. "Find" writes them to the
 * "searchData" preferences SearchManager reads (keys prefixed with the login), lets the search
 * screen under it reload its settings and goes back to it. Back without "Find" keeps the old
 * criteria.
 */
public class SearchSettingsFragment extends BaseFragment {
    private static final String TAG = "SearchSettingsFragment";

    /**
     * Range of both age pickers; a stored age outside it is clamped for display and then saved
     * clamped.
     */
    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 80;

    private RadioGroup whoGroup;
    private NumberPicker ageFrom;
    private NumberPicker ageTo;
    /**
     * The location text and selectedLocation are compared on save, so the field's text matters as
     * well as the pick.
     */
    private AutoCompleteTextView locationView;
    private CheckBox onlineCheck;
    private CheckBox nearCheck;

    /**
     * The location picked from the suggestions; null while the user has not picked one.
     */
    private Location selectedLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_search_settings, null);
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        // A fresh manager reads the stored settings with their defaults from the profile.
        SearchManager current = new SearchManager(LPApplication.getInstance().getAccountService().getUser());

        whoGroup = (RadioGroup) root.findViewById(R.id.search_settings_who);
        // spol 1 selects men, 2 women, and any other value, unset included, selects both;
        // saveSettings writes 3 for both, so the choice reads back the same way.
        whoGroup.check(current.spol == 1 ? R.id.search_settings_who_men
                : current.spol == 2 ? R.id.search_settings_who_women : R.id.search_settings_who_both);

        ageFrom = (NumberPicker) root.findViewById(R.id.search_settings_age_from);
        ageTo = (NumberPicker) root.findViewById(R.id.search_settings_age_to);
        // Each picker is set on its own, so "from" may end up above "to"; saveSettings sorts the
        // two values.
        initAgePicker(ageFrom, current.startAge);
        initAgePicker(ageTo, current.endAge);

        locationView = (AutoCompleteTextView) root.findViewById(R.id.search_settings_location);
        // Only the stored name is shown and selectedLocation stays null, so unless the user picks
        // a suggestion or empties the field, saving leaves the stored location ids as they were.
        locationView.setText(current.getSearchLocationName());
        // Suggestions are asked for only after three characters are typed.
        locationView.setThreshold(3);
        locationView.setAdapter(new LocationAutoCompleteAdapter(getActivity(), LocationManager.TYPE_FILTER_ANY));
        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedLocation = (Location) adapterView.getItemAtPosition(position);
                // The text is set to the pick's toString so that the equality check in
                // saveSettings holds until the user edits the text again.
                locationView.setText(selectedLocation.toString());
                LPApplication.hideSoftKeyboard(getActivity(), 0);
            }
        });

        onlineCheck = (CheckBox) root.findViewById(R.id.search_settings_online);
        onlineCheck.setChecked(current.online);
        nearCheck = (CheckBox) root.findViewById(R.id.search_settings_near);
        nearCheck.setChecked(current.showNearMe);

        root.findViewById(R.id.search_settings_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    setAllowItemClick(false);
                    saveSettings();
                    UserHomeActivity.getInstance().onBackPressed();
                }
            }
        });

        return root;
    }

    private void initAgePicker(NumberPicker picker, int value) {
        picker.setMinValue(MIN_AGE);
        picker.setMaxValue(MAX_AGE);
        picker.setWrapSelectorWheel(false);
        // Bounds go first so setValue can accept the value; a stored 16 shows as 18 and a stored
        // 99 as 80.
        picker.setValue(Math.max(MIN_AGE, Math.min(MAX_AGE, value)));
    }

    private void saveSettings() {
        User user = LPApplication.getInstance().getAccountService().getUser();
        String key = user.login;

        // Both and any unchecked state are stored as 3.
        int searchWho = whoGroup.getCheckedRadioButtonId() == R.id.search_settings_who_men ? 1
                : whoGroup.getCheckedRadioButtonId() == R.id.search_settings_who_women ? 2 : 3;
        // Picking from 40 to 25 stores _bage 25 and _tage 40.
        int startAge = Math.min(ageFrom.getValue(), ageTo.getValue());
        int endAge = Math.max(ageFrom.getValue(), ageTo.getValue());

        SharedPreferences.Editor editor = LPApplication.getInstance()
                .getSharedPreferences("searchData", Context.MODE_PRIVATE).edit();
        editor.putInt(key + "_searchWho", searchWho);
        editor.putInt(key + "_bage", startAge);
        editor.putInt(key + "_tage", endAge);
        editor.putBoolean(key + "_searchOnline", onlineCheck.isChecked());
        editor.putBoolean(key + "_searchNear", nearCheck.isChecked());

        // A pick is stored only while the text still equals it; missing country, region or city
        // parts are stored as id 0 with an empty name. Edited text that is not empty matches
        // neither branch, so the old stored location is kept.
        if (selectedLocation != null && selectedLocation.toString().equals(locationView.getText().toString())) {
            editor.putInt(key + "_countryID", selectedLocation.getCountry() != null ? selectedLocation.getCountry().id : 0);
            editor.putString(key + "_countryName", selectedLocation.getCountry() != null ? selectedLocation.getCountry().getName() : "");
            editor.putInt(key + "_regionID", selectedLocation.getRegion() != null ? selectedLocation.getRegion().id : 0);
            editor.putString(key + "_regionName", selectedLocation.getRegion() != null ? selectedLocation.getRegion().getName() : "");
            editor.putInt(key + "_citiID", selectedLocation.getCity() != null ? selectedLocation.getCity().id : 0);
            editor.putString(key + "_citiName", selectedLocation.getCity() != null ? selectedLocation.getCity().getName() : "");
        } else if (locationView.getText().toString().trim().isEmpty()) {
            // an emptied field searches everywhere
            editor.putInt(key + "_countryID", 0);
            editor.putString(key + "_countryName", "");
            editor.putInt(key + "_regionID", 0);
            editor.putString(key + "_regionName", "");
            editor.putInt(key + "_citiID", 0);
            editor.putString(key + "_citiName", "");
        }
        // commit writes synchronously, so initSearchPreferences below already reads the new
        // values.
        editor.commit();

        // The search screen reads isSearchSettingsUpdated in its onBackEvent.
        if (parentFragment instanceof SearchFragment && ((SearchFragment) parentFragment).searchManager != null) {
            ((SearchFragment) parentFragment).searchManager.initSearchPreferences();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard may still be up from the location field when the screen is left.
        LPApplication.hideSoftKeyboard(getActivity(), 0);
    }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity; while detached the title is null.
        if (getActivity() != null) {
            return getString(R.string.scr_search_settings_title);
        }
        return null;
    }

    @Override
    public void cleanUp() {
    }
}
