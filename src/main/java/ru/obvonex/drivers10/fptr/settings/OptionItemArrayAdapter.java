/*
 * Builds one row view per settings option, picking a layout from the item's type, filling the
 * label and hint, and then binding a widget that writes user changes back into the same OptionItem
 * objects held in the list. That list is the shared state: other code reads the edited values from
 * it. Text fields commit their value only when they lose focus, and the keyboard's Done action
 * clears focus to trigger that commit. Spinner changes also call the activity's onContentChanged.
 * Folder rows hand off to SettingsActivity when focused.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.fptr.R;

/**
 * Адаптер для списка опций
 */
public class OptionItemArrayAdapter extends ArrayAdapter<OptionItem> {
    /**
     * Used to get system services, as the context for spinner adapters, for onContentChanged, and
     * as a SettingsActivity for folder rows.
     */
    private final Activity activity;
    /**
     * The same list given to the superclass; getView reads items from it by position, and the row
     * listeners change those items in place.
     */
    private final List<OptionItem> list;
    /**
     * Position of the row last touched (a checkbox toggled or an edit field focused); it stays -1
     * until the first such event.
     */
    private int focusedPosition = -1;

    public OptionItemArrayAdapter(Activity context, List<OptionItem> list) {
        // The text-row layout given here is only the default; getView chooses the real layout per
        // item.
        super(context, R.layout.fptr_option_item_text, list);
        this.activity = context;
        this.list = list;
    }

    @Override
    public View getView(final int currentPosition, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // определяем вид из ресурса
        int layoutResource = R.layout.fptr_option_item_text;

        // Types not listed keep the plain text layout set above; for example an itCheckBox item
        // gets fptr_option_item_checkbox.
        switch (list.get(currentPosition).getType()) {
            case itLineEdit:
                layoutResource = R.layout.fptr_option_item_line_edit;
                break;
            case itLineChooseFolder:
                layoutResource = R.layout.fptr_option_item_choose_folder;
                break;
            case itNumericEdit:
                layoutResource = R.layout.fptr_option_item_numeric_edit;
                break;
            case itCheckBox:
                layoutResource = R.layout.fptr_option_item_checkbox;
                break;
            case itDevice:
                layoutResource = R.layout.fptr_option_item_device;
                break;
            case itHeader:
                layoutResource = R.layout.fptr_option_item_header;
                break;
            case itSpinner:
                layoutResource = R.layout.fptr_option_item_spinner;
                break;
        }

        // A fresh view is inflated on every call, so each row's tags and listeners refer only to
        // the item at currentPosition.
        rowView = inflater.inflate(layoutResource, parent, false);

        // The header layout shows its text in R.id.header instead, so this is skipped for headers;
        // every other layout must contain both text and textHint, or setText hits a null view.
        if (list.get(currentPosition).getType() != OptionItem.itemType.itHeader) {
            // настраиваем текст
            TextView textView = rowView.findViewById(R.id.text);
            TextView textHint = rowView.findViewById(R.id.textHint);

            textView.setText(list.get(currentPosition).getText());
            textHint.setText(list.get(currentPosition).getTextHint());
        }

        switch (list.get(currentPosition).getType()) {
            case itDevice: {
                // Each cast below expects the item's type tag to match its class; a mismatch
                // throws ClassCastException.
                OptionItemDevice device = (OptionItemDevice) list.get(currentPosition);
                String deviceAddr = device.getDeviceAddr();
                TextView textDeviceAddr = rowView.findViewById(R.id.textDeviceAddr);
                textDeviceAddr.setText(deviceAddr);
            }
            break;

            case itCheckBox: {
                OptionItemCheckbox checkBox = (OptionItemCheckbox) list.get(currentPosition);
                CompoundButton checkBoxView = rowView.findViewById(R.id.checkBox);
                checkBoxView.setChecked(checkBox.isChecked());
                checkBoxView.setEnabled(checkBox.isEnabled());
                // The tag carries the item, so the listener updates the item through the view.
                checkBoxView.setTag(checkBox);
                // The listener is attached after setChecked, so setting the stored state above
                // does not write it back.
                checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        OptionItemCheckbox item = (OptionItemCheckbox) buttonView.getTag();
                        item.setChecked(isChecked);
                        focusedPosition = currentPosition;
                    }
                });
            }
            break;

            case itSpinner: {
                final OptionItemSpinner pos = (OptionItemSpinner) list.get(currentPosition);
                final Spinner spinner = rowView.findViewById(R.id.spinner);
                // Spinner entries come from getNames, and the stored selection is an index into
                // that list.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, pos.getNames());
                dataAdapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);
                spinner.setEnabled(pos.isEnabled());
                spinner.setPrompt(pos.getPrompt());
                spinner.setSelection(pos.getSelectedItem());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Saves the chosen index in the item and tells the activity that the
                        // content changed.
                        pos.setSelectedItem(position);
                        activity.onContentChanged();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Stores INVALID_POSITION (-1) when the spinner reports no selection.
                        pos.setSelectedItem(AdapterView.INVALID_POSITION);
                    }
                });
            }
            break;

            case itLineEdit: {
                final OptionItemLineEdit lineEdit = (OptionItemLineEdit) list.get(currentPosition);
                EditText editView = rowView.findViewById(R.id.edit);
                editView.setEnabled(lineEdit.isEnabled());
                editView.setText(lineEdit.getEdit());
                editView.setTag(lineEdit);
                // On Done the keyboard is hidden and focus is cleared, and losing focus makes the
                // listener below save the text. It returns true for every action, so the event is
                // always consumed.
                editView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        return true;
                    }
                });
                // The text reaches the item only when focus is lost, not on each keystroke, so a
                // value still being typed is not yet in the item.
                editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText editView = (EditText) v;
                        if (!hasFocus) {
                            OptionItemLineEdit lineEdit = (OptionItemLineEdit) v.getTag();
                            lineEdit.setEdit(editView.getText().toString());
                        } else {
                            focusedPosition = currentPosition;
                        }
                    }
                });
            }
            break;

            case itLineChooseFolder: {
                final OptionItemLineChooseFolder pos = (OptionItemLineChooseFolder) list.get(currentPosition);
                final EditText edText = rowView.findViewById(R.id.edit);
                edText.setText(pos.getEdit());
                edText.setEnabled(pos.isEnabled());
                edText.setTag(pos);
                // Focusing the field opens folder choice through
                // SettingsActivity.ChooseFolderClick, so this cast fails if the activity is
                // another class. On focus loss the tag and pos are the same item, so its stored
                // path is kept.
                edText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((SettingsActivity) activity).ChooseFolderClick(v);
                        } else {
                            OptionItemLineChooseFolder lineEdit = (OptionItemLineChooseFolder) v.getTag();
                            lineEdit.setEdit(pos.getEdit());
                        }
                    }
                });
                final Button clrBtn = rowView.findViewById(R.id.clear_btn);
                clrBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears both the field and the item at once, so they agree without
                        // waiting for a focus change.
                        edText.setText("");
                        pos.setEdit("");
                    }
                });
            }
            break;

            case itNumericEdit: {
                final OptionItemNumericEdit lineEdit = (OptionItemNumericEdit) list.get(currentPosition);
                EditText editView = rowView.findViewById(R.id.edit);

                // The range filter is added only when both bounds are set; -1 for either bound
                // means no limit. For example, min 1 and max 100 give InputFilterMinMax(1, 100).
                if ((lineEdit.getMin() != -1) && (lineEdit.getMax() != -1)) {
                    InputFilter[] filters = new InputFilter[1];
                    filters[0] = new InputFilterMinMax(lineEdit.getMin(), lineEdit.getMax());

                    editView.setFilters(filters);
                }
                editView.setText(lineEdit.getEdit());
                editView.setEnabled(lineEdit.isEnabled());
                editView.setTag(lineEdit);
                // Same Done handling as the line edit: the keyboard is hidden and clearing focus
                // saves the value.
                editView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        return true;
                    }
                });

                // The typed text is saved on focus loss; on focus gain this row is recorded as the
                // focused one.
                editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText editView = (EditText) v;
                        if (!hasFocus) {
                            OptionItemNumericEdit lineEdit = (OptionItemNumericEdit) v.getTag();
                            lineEdit.setEdit(editView.getText().toString());
                        } else {
                            focusedPosition = currentPosition;
                        }
                    }
                });
            }
            break;

            case itHeader: {
                OptionItemHeader header = (OptionItemHeader) list.get(currentPosition);
                // Clears click and long-click handling, so header rows do not react to taps.
                rowView.setOnClickListener(null);
                rowView.setOnLongClickListener(null);
                rowView.setLongClickable(false);
                TextView headerText = rowView.findViewById(R.id.header);
                // The header caption comes from the item's value string, not from getText.
                headerText.setText(header.getValueAsString());
            }
            break;
        }
        return rowView;
    }
}
