/*
 * Base entry of a settings list: it holds the JSON key under which the option is stored, a label,
 * a hint and a type tag that each subclass sets in its constructor. The string get and set pair is
 * how values are loaded and saved; this base reads as empty and ignores writes.
 */
package ru.obvonex.drivers10.fptr.settings;

/**
 * Базовый элемент списка опций
 */
public class OptionItem {
    /**
     * Each subclass assigns its own constant in its constructor, and plain items keep itText.
     */
    public enum itemType {
        itText, itLineEdit, itLineChooseFolder, itNumericEdit, itCheckBox, itDevice, itHeader, itSpinner
    }

    protected itemType type = itemType.itText;
    private final String value;
    private final String text;
    private final String textHint;

    public OptionItem(String value, String text, String textHint) {
        this.value = value;
        this.text = text;
        this.textHint = textHint;
    }

    public itemType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public String getTextHint() {
        return textHint;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * SettingsActivity loads and saves only items whose key is non-null.
     */
    public String getValueAsString() {
        return "";
    }

    public void setValueAsString(String value) {
    }
}
