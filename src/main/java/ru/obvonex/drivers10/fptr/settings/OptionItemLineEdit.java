/*
 * Free-text option whose edited string is its value; SettingsActivity also sets it directly when a
 * device or folder is picked.
 */
package ru.obvonex.drivers10.fptr.settings;

public class OptionItemLineEdit extends OptionItem {
    private String edit;

    public OptionItemLineEdit(String value, String text, String textHint) {
        super(value, text, textHint);
        type = itemType.itLineEdit;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public String getValueAsString() {
        return edit;
    }

    public void setValueAsString(String value) {
        edit = value;
    }
}
