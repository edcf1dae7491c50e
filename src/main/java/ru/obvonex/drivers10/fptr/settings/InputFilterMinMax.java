/*
 * Limits a text field to whole numbers in an inclusive range by building the text an edit would
 * produce and checking it before the edit is applied.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Пропускает только ввод, при котором число остаётся в пределах [min, max]
 */
public class InputFilterMinMax implements InputFilter {
    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The candidate text is the kept prefix, then the inserted part, then the kept suffix;
        // e.g. with min 1 and max 65535, typing 7 after 6553 gives 65537, which is rejected.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        try {
            int input = Integer.parseInt(result);
            if (input >= min && input <= max) {
                // Returning null tells the framework to accept the edit unchanged.
                return null;
            }
        } catch (NumberFormatException e) {
            // не число
        }
        // An empty replacement drops the edit, so text that does not parse, such as a field
        // emptied by deletion, is refused.
        return "";
    }
}
