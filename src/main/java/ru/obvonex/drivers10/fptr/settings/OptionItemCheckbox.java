/*
 * Option shown as a checkbox and stored as a boolean whose string form is "true" or "false".
 */
package ru.obvonex.drivers10.fptr.settings;

public class OptionItemCheckbox extends OptionItem {
    private boolean checked;

    public OptionItemCheckbox(String value, String text, String textHint) {
        super(value, text, textHint);
        type = itemType.itCheckBox;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getValueAsString() {
        return String.valueOf(checked);
    }

    public void setValueAsString(String value) {
        // Anything other than "true", ignoring case, unchecks the box, so a key absent from the
        // settings reads as false.
        checked = Boolean.parseBoolean(value);
    }
}
