/*
 * Checks that binding a preference sets its summary from the value already stored in the default
 * shared preferences, showing a list preference's entry rather than its stored value, and that the
 * change listener the binding installs keeps the summary current.
 */
package ru.obvonex.drivers10.service.utils;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BindPreferenceSummaryToValueListenerTest {
    @Test
    public void summaryShowsTheStoredValueOrTheListEntry() {
        // commit() writes synchronously, so both values are stored before binding reads them for
        // the first summary.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("channel", "2").putString("address", "localhost").commit();
        ListPreference list = new ListPreference(RuntimeEnvironment.getApplication());
        list.setKey("channel");
        list.setEntries(new CharSequence[]{"USB", "TCP/IP"});
        list.setEntryValues(new CharSequence[]{"1", "2"});
        EditTextPreference text = new EditTextPreference(RuntimeEnvironment.getApplication());
        text.setKey("address");

        BindPreferenceSummaryToValueListener.bindPreferenceSummaryToValue(list);
        BindPreferenceSummaryToValueListener.bindPreferenceSummaryToValue(text);

        // Stored 2 is the second entry value, so the summary is its entry TCP/IP.
        assertEquals("TCP/IP", list.getSummary());
        assertEquals("localhost", text.getSummary());
        // Calls the listener the binding set, as a change of value would; the summary follows the
        // new value 1 to its entry USB.
        list.getOnPreferenceChangeListener().onPreferenceChange(list, "1");
        assertEquals("USB", list.getSummary());
    }
}
