/*
 * Checks two settings-screen helpers under Robolectric: the numeric input filter, and the spinner
 * item that converts between a stored key and a list position.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.text.SpannedString;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OptionItemTest {
    @Test
    public void minMaxFilterRefusesInputOutOfRange() {
        // The filter judges the text dest would hold with dest[dstart, dend) replaced by source:
        // null keeps the edit, "" drops it. "6553"+"5" gives 65535 and passes, "1234" with "2"
        // replaced by "9" gives 1934 and passes, "65536" is above the upper bound and "0" is below
        // the lower.
        InputFilterMinMax filter = new InputFilterMinMax(1, 65535);
        assertNull(filter.filter("5", 0, 1, new SpannedString("6553"), 4, 4));
        assertNull(filter.filter("9", 0, 1, new SpannedString("1234"), 1, 2));
        assertEquals("", filter.filter("6", 0, 1, new SpannedString("6553"), 4, 4));
        assertEquals("", filter.filter("0", 0, 1, new SpannedString(""), 0, 0));
    }

    @Test
    public void spinnerMapsKeysToItems() throws Exception {
        OptionItemSpinner spinner = new OptionItemSpinner("OfdChannel", "", "", new JSONArray(
                "[{'key': '0', 'description': 'нет'}, {'key': '2', 'description': 'протокол'}]"));
        spinner.setValueAsString("2");
        // Positions follow the JSON array order, not the key values: key "2" is the second entry,
        // so its position is 1.
        assertEquals(1, spinner.getSelectedItem());
        assertEquals("2", spinner.getValueAsString());
        spinner.setSelectedItem(0);
        assertEquals("0", spinner.getValueAsString());
    }
}
