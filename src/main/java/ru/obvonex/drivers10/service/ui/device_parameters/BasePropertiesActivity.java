/*
 * Shows an edit dialog for a device property, chosen by the property's type, and stores each
 * accepted value under the property id in two preference files: PROPERTIES_STORAGE and
 * CHANGED_ITEMS. Boolean and list changes on items with warning text go through a confirmation
 * dialog before they are stored. Color choices come back later through the ColorCallback, so the
 * clicked item is kept in cachedItem or found again through a PropertiesFragment by the dialog
 * tag. Text and number dialogs validate on every edit, either dropping the last typed character or
 * disabling OK; one string property gets a dedicated cliche editor that builds marker-delimited
 * text.
 */
package ru.obvonex.drivers10.service.ui.device_parameters;

import android.content.SharedPreferences;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

import java.util.Arrays;

import ru.obvonex.drivers10.service.Consts;
import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.ui.device_parameters.section.PropertiesFragment;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.ListProperty;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.NumberProperty;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.Property;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.StringProperty;

public class BasePropertiesActivity extends AppCompatActivity implements ColorChooserDialog.ColorCallback {

    /**
     * Property whose color chooser is open; set in the TYPE_COLOR branch and read in
     * onColorSelection, where it is null if the activity was recreated in between.
     */
    Property cachedItem;

    /**
     * Suffix for the picture marker in the cliche dialog: "left", "center", "right", or the pixel
     * field's text ("0" when that field is empty); kept current by the radio group and pixel field
     * listeners.
     */
    private String picAlign = "left";

    /**
     * onPositive runs only when OK is pressed; cancelling leaves the item and both preference
     * files untouched.
     */
    protected void showOnChangeWarningDialog(Property item, MaterialDialog.SingleButtonCallback onPositive) {
        new MaterialDialog.Builder(this)
                .title(item.title())
                .content(item.getOnChangeWarningText())
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(onPositive)
                .show();
    }

    /**
     * A null item is ignored; each branch ends by writing item.value() into both preference files
     * with the same id key.
     */
    protected void processPropertyClicked(Property item) {
        if(item == null)
            return;

        SharedPreferences deviceProperties = getSharedPreferences(Consts.PROPERTIES_STORAGE, MODE_PRIVATE);
        SharedPreferences changedItems = getSharedPreferences(Consts.CHANGED_ITEMS, MODE_PRIVATE);

        switch (item.type()){
            case Property.TYPE_BOOL: {
                // Confirmation is needed only when the item has warning text and its pending
                // newValue() differs from initialValue(); otherwise the change is applied and
                // stored at once.
                if(!item.getOnChangeWarningText().isEmpty() && !item.initialValue().equals(item.newValue())) {
                    showOnChangeWarningDialog(item, ( materialDialog,  dialogAction) -> {
                        item.applyValue();
                        item.notifyChanges();
                        deviceProperties.edit().putString(item.id(), item.value()).apply();
                        changedItems.edit().putString(item.id(), item.value()).apply();
                    });
                } else {
                    item.applyValue();
                    item.notifyChanges();
                    deviceProperties.edit().putString(item.id(), item.value()).apply();
                    changedItems.edit().putString(item.id(), item.value()).apply();
                }
                break;
            }

            case Property.TYPE_LIST: {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                        .title(item.title());
                ListProperty listProperty = (ListProperty)item;
                builder.items(listProperty.getEntries())
                        .itemsIds(listProperty.getEntriesValues())
                        .itemsCallbackSingleChoice(Arrays.binarySearch(listProperty.getEntriesValues(), Integer.parseInt(item.value())), (MaterialDialog dialog, View view, int which, CharSequence text) -> {
                            String newValue = String.valueOf(listProperty.getEntriesValues()[which]);
                            // The returned boolean tells the dialog whether to accept the picked
                            // item; it is false while the change still waits for confirmation in
                            // the warning dialog.
                            if(!item.getOnChangeWarningText().isEmpty() && !item.initialValue().equals(newValue)) {
                                showOnChangeWarningDialog(item, ( materialDialog,  dialogAction) -> {
                                    item.setValue(newValue, true);
                                    item.notifyChanges();
                                    deviceProperties.edit().putString(item.id(), item.value()).apply();
                                    changedItems.edit().putString(item.id(), item.value()).apply();
                                });
                                return false;
                            } else {
                                item.setValue(newValue, true);
                                item.notifyChanges();
                                deviceProperties.edit().putString(item.id(), item.value()).apply();
                                changedItems.edit().putString(item.id(), item.value()).apply();
                                return true;
                            }
                        })
                        .show();
                break;
            }

            case Property.TYPE_COLOR: {
                // The chosen color arrives in onColorSelection rather than here, so the item must
                // be remembered; preselect parses the stored value, so color values are kept as
                // decimal int strings.
                cachedItem = item;
                new ColorChooserDialog.Builder(this, R.string.title_color_picker)
                        .tag(item.id()) // the property is found again if the screen is recreated meanwhile
                        .accentMode(false)
                        .doneButton(R.string.btn_choose)
                        .cancelButton(R.string.btn_cancel)
                        .backButton(R.string.btn_back)
                        .customButton(R.string.btn_custom_color)
                        .presetsButton(R.string.btn_preset_color)
                        .allowUserColorInputAlpha(false)
                        .preselect(Integer.parseInt(item.value()))
                        .dynamicButtonColor(true)
                        .show(this);

                break;
            }

            case Property.TYPE_STRING: {
                // Titles containing this text get the cliche editor instead of a plain text input.
                if(item.title().contains("Строка клише")) {
                    dialogForCliche(item, deviceProperties, changedItems);
                } else {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                            .title(item.title())
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .input("", item.value(), (MaterialDialog dialog, CharSequence input) -> {
                                // Only the two listed validators are handled; any other validator
                                // value leaves the input unchecked.
                                int validator = ((StringProperty)item).getValidator();
                                switch (validator){
                                    case StringProperty.VALIDATOR_IPV4:
                                        validateIpV4(dialog, input, item);
                                        break;
                                    case StringProperty.VALIDATOR_NO_VALIDATOR:
                                        validateString(dialog, input, item);
                                        break;
                                }
                            })
                            .onPositive((materialDialog, dialogAction) -> {
                                item.setValue(materialDialog.getInputEditText().getText().toString(), true);
                                item.notifyChanges();
                                deviceProperties.edit().putString(item.id(), item.value()).apply();
                                changedItems.edit().putString(item.id(), item.value()).apply();
                            });
                    // A max length of 0 or less means no limit, so no counter is set.
                    if(((StringProperty)item).getMaxLength() > 0)
                        builder.inputRange(0, ((StringProperty)item).getMaxLength());
                    // Makes the input callback fire on every text change, so the validators can
                    // trim input or toggle OK as the user types.
                    builder.alwaysCallInputCallback();
                    builder.show();
                }
                break;
            }

            case Property.TYPE_NUMBER: {
                NumberProperty numberItem = (NumberProperty)item;
                final int min = numberItem.getMin();
                final int max = numberItem.getMax();
                // Worked example: min -50, max 100 allows 1 to 3 characters ("0" up to "100" or
                // "-50"); min 10, max 999 allows 2 to 3.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                        .title(item.title())
                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        // the shortest and the longest text of a value in [min, max]
                        .inputRange(min < 0 && max >= 0 ? 1 : Math.min(String.valueOf(min).length(), String.valueOf(max).length()),
                                Math.max(String.valueOf(min).length(), String.valueOf(max).length()))
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .input("", item.value(), (MaterialDialog dialog, CharSequence input) -> {
                            validateNumber(dialog, input, item);
                        })
                        .onPositive((materialDialog, dialogAction) -> {
                            // The typed text is stored as is; validateNumber has already kept OK
                            // disabled unless that text parses to a value in [min, max].
                            item.setValue(materialDialog.getInputEditText().getText().toString(), true);
                            item.notifyChanges();
                            deviceProperties.edit().putString(item.id(), item.value()).apply();
                            changedItems.edit().putString(item.id(), item.value()).apply();
                        });
                builder.alwaysCallInputCallback();
                builder.show();
                break;
            }
        }
    }

    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor) {
        SharedPreferences deviceProperties = getSharedPreferences(Consts.PROPERTIES_STORAGE, MODE_PRIVATE);
        SharedPreferences changedItems = getSharedPreferences(Consts.CHANGED_ITEMS, MODE_PRIVATE);

        if (cachedItem == null) { // the screen was recreated while the chooser was open
            // Every PropertiesFragment is asked; the answer from the last one in the list is kept.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PropertiesFragment) {
                    cachedItem = ((PropertiesFragment) fragment).findProperty(dialog.tag());
                }
            }
        }
        cachedItem.setValue(String.valueOf(selectedColor), true);
        cachedItem.notifyChanges();
        deviceProperties.edit().putString(cachedItem.id(), cachedItem.value()).apply();
        changedItems.edit().putString(cachedItem.id(), String.valueOf(Integer.parseInt(cachedItem.value()) & 0x00FFFFFF)).apply();
    }

    /**
     * Nothing is reset here, so cachedItem still holds the previous item until the next color
     * click replaces it.
     */
    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {
    }

    /**
     * Builds the cliche editor from a custom layout; OK stores the text of clicheEdit as the
     * value, and the helper buttons insert marker characters into that text at the cursor.
     */
    private void dialogForCliche(Property item, SharedPreferences deviceProperties, SharedPreferences changedItems) {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(item.title())
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .customView(R.layout.cliche, true)
                .onPositive((materialDialog, dialogAction) -> {
                    CharSequence text = ((EditText)materialDialog.getCustomView().findViewById(R.id.clicheEdit)).getText();
                    item.setValue(String.valueOf(text), true);
                    item.notifyChanges();
                    deviceProperties.edit().putString(item.id(), item.value()).apply();
                    changedItems.edit().putString(item.id(), item.value()).apply();
                })
                .show();

        // Prefilled after show(), once the custom view exists, with the current value.
        EditText clicheAdd = dialog.getCustomView().findViewById(R.id.clicheEdit);
        clicheAdd.setText(item.value());

        final RadioGroup RadioGroupImageFromBuffer = dialog.getCustomView().findViewById(R.id.radio_group);
        final EditText EditImagePixels = dialog.getCustomView().findViewById(R.id.EditImagePixels);
        // picAlign starts from the radio button checked in the layout, using the same mapping as
        // the change listener below; the pixel field is enabled only for the pixel option.
        int selectedId = RadioGroupImageFromBuffer.getCheckedRadioButtonId();
        EditImagePixels.setEnabled(selectedId == R.id.ButtonPicFromBufferPixels);
        switch (selectedId){
            case R.id.ButtonPicFromBufferAlignmentLeft: {
                picAlign = "left";
                break;
            }

            case R.id.ButtonPicFromBufferAlignmentCenter: {
                picAlign = "center";
                break;
            }

            case R.id.ButtonPicFromBufferAlignmentRight: {
                picAlign = "right";
                break;
            }

            case R.id.ButtonPicFromBufferPixels: {
                CharSequence pix = EditImagePixels.getText();
                picAlign = "0";
                if(pix.length() > 0)
                    picAlign = String.valueOf(pix);
                break;
            }
        }
        // Keeps picAlign equal to the pixel text while it is edited, falling back to "0" when the
        // field is cleared.
        EditImagePixels.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CharSequence pix = EditImagePixels.getText();
                picAlign = "0";
                if(pix.length() > 0)
                    picAlign = String.valueOf(pix);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Each alignment button inserts one marker character at the selection start, leaving the
        // rest of the text unchanged.
        View centerButton = dialog.getCustomView().findViewById(R.id.align_center);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicheAdd.getText().insert(clicheAdd.getSelectionStart(), "\u21CC");
            }
        });
        View leftButton = dialog.getCustomView().findViewById(R.id.align_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicheAdd.getText().insert(clicheAdd.getSelectionStart(), "\u21C7");
            }
        });
        View rightButton = dialog.getCustomView().findViewById(R.id.align_right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicheAdd.getText().insert(clicheAdd.getSelectionStart(), "\u21C9");
            }
        });
        View buttonCounter = dialog.getCustomView().findViewById(R.id.buttonCounter);
        buttonCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter marker is a single character inserted at the cursor.
                clicheAdd.getText().insert(clicheAdd.getSelectionStart(), "»");
            }
        });
        View buttonFont = dialog.getCustomView().findViewById(R.id.buttonFont);
        buttonFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The font number is wrapped between two identical markers, e.g. "2" becomes
                // "⤊2⤊"; nothing is inserted while the field is empty.
                final EditText font = dialog.getCustomView().findViewById(R.id.edit_font);
                if(font.length() > 0) {
                    clicheAdd.getText().insert(clicheAdd.getSelectionStart(), "⤊" + font.getText() + "⤊");
                }
            }
        });
        View buttonRewind = dialog.getCustomView().findViewById(R.id.buttonRewind);
        buttonRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same wrapping as the font button, with the rewind marker and field.
                final EditText rewind = dialog.getCustomView().findViewById(R.id.edit_rewind);
                if(rewind.length() > 0) {
                    clicheAdd.getText().insert(clicheAdd.getSelectionStart(), "↓" + rewind.getText() + "↓");
                }
            }
        });
        // Recomputes picAlign whenever the choice changes, and enables the pixel field only for
        // the pixel option.
        RadioGroupImageFromBuffer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final EditText EditImagePixels = dialog.getCustomView().findViewById(R.id.EditImagePixels);
                EditImagePixels.setEnabled(checkedId == R.id.ButtonPicFromBufferPixels);
                switch (checkedId){
                    case R.id.ButtonPicFromBufferAlignmentLeft: {
                        picAlign = "left";
                        break;
                    }

                    case R.id.ButtonPicFromBufferAlignmentCenter: {
                        picAlign = "center";
                        break;
                    }

                    case R.id.ButtonPicFromBufferAlignmentRight: {
                        picAlign = "right";
                        break;
                    }

                    case R.id.ButtonPicFromBufferPixels: {
                        CharSequence pix = EditImagePixels.getText();
                        picAlign = "0";
                        if(pix.length() > 0)
                            picAlign = String.valueOf(pix);
                        break;
                    }
                }
            }
        });
        View buttonPicFromBuffer = dialog.getCustomView().findViewById(R.id.ButtonPicFromBuffer);
        // Replaces the whole cliche text rather than inserting: buffer text "img" with center
        // alignment gives "¶img,center¶". The cursor then moves to the end; an empty buffer field
        // does nothing.
        buttonPicFromBuffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText EditPicFromBuffer = dialog.getCustomView().findViewById(R.id.EditPicFromBuffer);
                CharSequence cliche = EditPicFromBuffer.getText();
                if(cliche.length() > 0) {
                    clicheAdd.setText("¶" + cliche + "," + picAlign + "¶");
                    clicheAdd.requestFocus();
                    clicheAdd.setSelection(clicheAdd.getText().length());
                }
            }
        });
    }

    /**
     * Runs on every edit of the number input; it either rewrites the text and returns, or sets
     * whether OK is enabled.
     */
    private void validateNumber(MaterialDialog dialog, CharSequence input, Property item) {
        EditText editText = dialog.getInputEditText();
        if(editText == null)
            return;

        NumberProperty numberItem = (NumberProperty)item;
        final int min = numberItem.getMin();
        final int max = numberItem.getMax();

        // A lone "-" is allowed while typing a negative number, but it cannot be confirmed.
        if(min < 0 && input.toString().equals("-")) {
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            return;
        }

        try {
            int value = Integer.parseInt(input.toString());
            // Rewrites text to its canonical form, e.g. "007" or "+5" become "7" and "5".
            if(!input.toString().equals(String.valueOf(value))) {
                editText.setText(String.valueOf(value));
                editText.setSelection(editText.length());
                return;
            }

            // Drops the newest digit when out of range: with max 150, "160" becomes "16"; with min
            // -20, "-25" becomes "-2".
            if(value >= 0 ? value > max : value < min) { // more digits only take it further from 0
                String text = input.toString();
                editText.setText(text.substring(0, text.length() - 1));
                editText.setSelection(editText.length());
                return;
            }

            try {
                int realValue = Integer.parseInt(editText.getText().toString());
                // In-range text is still needed for OK: with min 10 and max 99, "5" stays in the
                // field but OK is disabled.
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(realValue >= min && realValue <= max);
            } catch (NumberFormatException e){
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            }
        } catch (NumberFormatException e){
            // Text that cannot be parsed as an int, such as "1.5" (the decimal flag lets it be
            // typed) or a lone "-" when min is not negative, disables OK.
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            return;
        }
    }

    private void validateString(MaterialDialog dialog, CharSequence input, Property item) {
        int maxLength = ((StringProperty)item).getMaxLength();
        // Input one character over the limit has that last character removed.
        if(maxLength > 0 && input.length() > maxLength) { // 0: no limit
            EditText editText = dialog.getInputEditText();
            if(editText == null)
                return;

            String text = input.toString();
            editText.setText(text.substring(0, text.length() - 1));
            editText.setSelection(editText.length());
        }
    }

    /**
     * Accepts partial addresses while typing and removes the last character as soon as the text
     * can no longer become a valid address. OK is enabled only for exactly four non-empty octets.
     */
    private void validateIpV4(MaterialDialog dialog, CharSequence input, Property item) {
        // Local exception used only to jump to the trimming branch.
        class ValidateException extends Exception {
        }

        try {
            String host = input.toString();
            // The -1 limit keeps trailing empty parts: "10.0." splits into ["10", "0", ""], so a
            // trailing dot can be detected.
            String[] octets = host.split("\\.", -1);
            if(octets.length > 4) {
                throw new ValidateException();
            }
            for(int i = 0; i < octets.length; i++) {
                try {
                    // Only the last octet may be empty, which allows a just-typed dot; an empty
                    // inner octet fails parseInt and is rejected.
                    if(i == octets.length - 1 && octets[i].isEmpty())
                        continue;
                    int value = Integer.parseInt(octets[i]);
                    // Rejects leading zeros and signs, since "01" or "+1" do not match the printed
                    // value.
                    if (!octets[i].equals(String.valueOf(value))) {
                        throw new ValidateException();
                    }
                    if(value > 255 || value < 0){
                        throw new ValidateException();
                    }
                } catch (NumberFormatException e) {
                    throw new ValidateException();
                }
            }
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(octets.length == 4 && !octets[3].isEmpty());
        } catch (ValidateException e) {
            EditText editText = dialog.getInputEditText();
            if(editText == null)
                return;

            String text = input.toString();
            editText.setText(text.substring(0, text.length() - 1));
            editText.setSelection(editText.length());
        }
    }
}
