/*
 * Holds a drop-down option whose choices are JSON objects with "key" and "description" strings,
 * selected by index. Selection is set by index or by key, and the key and description of the
 * selected entry are read back. The first selection made becomes a baseline for detecting a
 * change.
 */
package ru.obvonex.drivers10.fptr.settings;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Выпадающий список
 */
public class OptionItemSpinner extends OptionItem {
    private JSONArray values;
    private int selectedItem;
    private String prompt;
    /**
     * -1 means no selection recorded yet; the first call to setSelectedItem or a matching
     * setValueAsString fixes the baseline.
     */
    private int firstValue = -1;

    public OptionItemSpinner(String value, String text, String textHint, JSONArray values) {
        super(value, text, textHint);
        type = itemType.itSpinner;
        this.values = values;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int item) {
        if (firstValue == -1) {
            firstValue = item;
        }
        selectedItem = item;
    }

    public String[] getNames() {
        List<String> list = new LinkedList<>();
        for (int n = 0; n < values.length(); n++)
            try {
                // Entries without a readable "description" are skipped, so a name's position can
                // differ from its entry's index in values.
                list.add(values.getJSONObject(n).getString("description"));
            } catch (JSONException e) {
                // не делаем ничего
            }

        String[] out = new String[list.size()];
        return list.toArray(out);
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String value) {
        prompt = value;
    }

    public String getValueAsString() {
        String result = "";
        // An index outside the array, such as -1, or a missing "key" yields an empty string.
        if ((selectedItem >= 0) && (selectedItem < values.length()))
            try {
                result = values.getJSONObject(selectedItem).getString("key");
            } catch (JSONException e) {
            }
        return result;
    }

    public String getLabel() {
        String result = "";
        if ((selectedItem >= 0) && (selectedItem < values.length()))
            try {
                result = values.getJSONObject(selectedItem).getString("description");
            } catch (JSONException e) {
            }
        return result;
    }

    public void setValueAsString(String value) {
        try {
            for (int n = 0; n < values.length(); n++) {
                // When no key matches, the selection and baseline stay unchanged.
                if (values.getJSONObject(n).getString("key").equals(value)) {
                    if (firstValue == -1) {
                        firstValue = n;
                    }
                    selectedItem = n;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            selectedItem = 0;
            firstValue = 0;
        } catch (JSONException e) {
        }
    }

    public boolean isValueChanged() {
        // For example, baseline 2 with selection 2 gives false, and moving to 3 gives true.
        return ((firstValue != -1) && (firstValue != selectedItem));
    }

}
