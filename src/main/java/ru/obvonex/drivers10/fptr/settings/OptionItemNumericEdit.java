/*
 * Line edit tagged as numeric that also carries an inclusive range; the value stays a string until
 * SettingsActivity converts it on save.
 */
package ru.obvonex.drivers10.fptr.settings;

/**
 * Числовое поле; min и max равны -1, если диапазон не задан
 */
public class OptionItemNumericEdit extends OptionItemLineEdit {
    private final int min;
    private final int max;

    public OptionItemNumericEdit(String value, String text, String textHint, int min, int max) {
        super(value, text, textHint);
        type = itemType.itNumericEdit;
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
