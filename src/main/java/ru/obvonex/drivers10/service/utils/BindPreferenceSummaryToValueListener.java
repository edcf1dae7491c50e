/*
 * Keeps a preference's summary in step with its value through one shared change listener:
 * bindPreferenceSummaryToValue registers it and then runs it once with the stored string, so the
 * summary is filled before any edit.
 */
package ru.obvonex.drivers10.service.utils;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

public class BindPreferenceSummaryToValueListener implements Preference.OnPreferenceChangeListener {
    private static BindPreferenceSummaryToValueListener instance;
    

    public static synchronized BindPreferenceSummaryToValueListener getInstance() {
        if (instance == null) {
            instance = new BindPreferenceSummaryToValueListener();
        }
        return instance;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            String stringValue = value.toString();
            // Maps the stored value to its position, e.g. value "1" in values {"0","1"} gives
            // index 1 and the label entries[1]; an unknown value gives -1 and clears the summary.
            int index = listPreference.findIndexOfValue(stringValue);
            CharSequence summary = index >= 0
                    ? listPreference.getEntries()[index]
                    : null;
            preference.setSummary(summary);
        } else if (preference instanceof CheckBoxPreference) {
            preference.setSummary(value.toString());
        } else {
            preference.setSummary(value.toString());
        }
        // Returning true lets the new value be saved.
        return true;
    }

    public static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(getInstance());
        getInstance().onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }
}
