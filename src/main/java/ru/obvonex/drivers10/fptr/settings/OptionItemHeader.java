/*
 * Group heading with no settings key; its string value is its label.
 */
package ru.obvonex.drivers10.fptr.settings;

/**
 * Заголовок группы опций
 */
public class OptionItemHeader extends OptionItem {
    public OptionItemHeader(String text) {
        super(null, text, null);
        type = itemType.itHeader;
    }

    public String getValueAsString() {
        return getText();
    }
}
