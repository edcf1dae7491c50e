/*
 * Shows the driver connection settings as an editable list, reading them from a JSON string in the
 * launching intent's DEVICE_SETTINGS extra and returning the edited JSON under the same extra when
 * the user goes back. onCreate builds the items, fills each keyed item from the JSON and attaches
 * an adapter. Device-row clicks and the folder chooser callback write into the shared MAC and
 * folder items, then refresh the adapter. onBackPressed takes in any still-focused edit, writes
 * every keyed item back into the same JSONObject and sets the result.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.obvonex.drivers10.fptr.R;

/**
 * Настройки драйвера: получает JSON настроек в DEVICE_SETTINGS и возвращает изменённый там же
 */
public class SettingsActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback {
    /**
     * Edited in place, so keys with no matching item pass through to the result unchanged.
     */
    private JSONObject settings;
    /**
     * List order matches display order, so click positions index into it directly.
     */
    private final List<OptionItem> items = new ArrayList<>();
    private OptionItemArrayAdapter adapter;
    /**
     * Kept as fields because device clicks and folder selection must update these exact items
     * after the list is built.
     */
    private OptionItemLineEdit macAddress;
    private OptionItemLineChooseFolder libraryPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Malformed JSON falls back to an empty object, so fields start blank and, with no
            // earlier value types to follow, everything is saved back as strings.
            settings = new JSONObject(getIntent().getStringExtra("DEVICE_SETTINGS"));
        } catch (JSONException e) {
            settings = new JSONObject();
        }

        macAddress = new OptionItemLineEdit("MACAddress", "MAC-адрес", "Для канала Bluetooth; выберите устройство ниже");
        libraryPath = new OptionItemLineChooseFolder("LibraryPath", "Папка скриптов",
                "Скрипты из папки загружаются в драйвер при подключении");

        items.add(new OptionItemHeader("Связь с ККТ"));
        // Choices are built as key and description pairs, e.g. key "3" described as Bluetooth.
        items.add(new OptionItemSpinner("Port", "Канал связи", "",
                choices("0", "RS232 / UART", "1", "USB", "2", "TCP/IP", "3", "Bluetooth")));
        items.add(new OptionItemLineEdit("ComFile", "COM-порт", "Для канала RS232 / UART"));
        items.add(new OptionItemSpinner("BaudRate", "Скорость", "Для канала RS232 / UART",
                choices("1200", "1200", "2400", "2400", "4800", "4800", "9600", "9600", "19200", "19200",
                        "38400", "38400", "57600", "57600", "115200", "115200")));
        items.add(new OptionItemLineEdit("IPAddress", "IP-адрес", "Для канала TCP/IP"));
        items.add(new OptionItemNumericEdit("IPPort", "IP-порт", "Для канала TCP/IP", 1, 65535));
        items.add(macAddress);
        // Rows come only from already bonded devices; without a Bluetooth adapter the list simply
        // has no device rows.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null) {
            for (BluetoothDevice device : bluetooth.getBondedDevices()) {
                items.add(new OptionItemDevice(device.getName(), "Сопряжённое устройство", device.getAddress()));
            }
        }
        items.add(new OptionItemHeader("ОФД"));
        items.add(new OptionItemSpinner("OfdChannel", "Канал обмена с ОФД", "",
                choices("0", "Не используется", "1", "USB", "2", "По протоколу ККТ")));
        items.add(new OptionItemHeader("Дополнительно"));
        items.add(new OptionItemSpinner("MergeReceiptItems", "Объединять позиции в печатной форме", "",
                choices("0", "Нет", "1", "Да")));
        items.add(new OptionItemCheckbox("AutoTimeSync", "Автоматическая синхронизация времени",
                "При открытии смены"));
        items.add(libraryPath);

        // Headers and devices have null keys and are skipped; a key missing from the JSON reads as
        // an empty string through optString.
        for (OptionItem item : items) {
            if (item.getValue() != null) {
                item.setValueAsString(settings.optString(item.getValue()));
            }
        }

        adapter = new OptionItemArrayAdapter(this, items);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        // Only device rows react to clicks; notifyDataSetChanged redraws the list so the MAC field
        // shows the new address.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (items.get(position) instanceof OptionItemDevice) {
                macAddress.setEdit(((OptionItemDevice) items.get(position)).getDeviceAddr());
                adapter.notifyDataSetChanged();
            }
        });
        setContentView(listView);
    }

    /**
     * Arguments alternate key and description, so four arguments give two objects with "key" and
     * "description"; an odd count throws ArrayIndexOutOfBoundsException on the last pair.
     */
    private static JSONArray choices(String... keysAndDescriptions) {
        JSONArray result = new JSONArray();
        try {
            for (int n = 0; n < keysAndDescriptions.length; n += 2) {
                result.put(new JSONObject().put("key", keysAndDescriptions[n])
                        .put("description", keysAndDescriptions[n + 1]));
            }
        } catch (JSONException e) {
            // ключи не пустые, не бывает
        }
        return result;
    }

    /**
     * Opens a folder chooser at the external storage root; the pick comes back through
     * onFolderSelection because this activity is the FolderCallback.
     */
    public void ChooseFolderClick(View view) {
        new FolderChooserDialog.Builder(this)
                .chooseButton(R.string.settings_choose)
                .initialPath(Environment.getExternalStorageDirectory().toString())
                .show(getSupportFragmentManager());
    }

    @Override
    public void onFolderSelection(FolderChooserDialog dialog, File folder) {
        // The absolute path goes into the folder item, and the list is redrawn to show it.
        libraryPath.setEdit(folder.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate follows the same save-and-return path as the back
        // button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // поле, не потерявшее фокус, ещё не сохранено адаптером
        View focused = getWindow().getCurrentFocus();
        // The focused view's tag is expected to be its line-edit item, which gets the view's
        // current text.
        if (focused != null && focused.getTag() instanceof OptionItemLineEdit) {
            ((OptionItemLineEdit) focused.getTag()).setEdit(((EditText) focused).getText().toString());
        }
        for (OptionItem item : items) {
            String key = item.getValue();
            if (key == null) {
                continue;
            }
            // The earlier JSON value picks the stored type: e.g. if IPPort was the number 5555,
            // the field text "5555" is written back as 5555 rather than as a string.
            Object old = settings.opt(key);
            try {
                // тип значения в JSON сохраняется
                if (old instanceof Boolean) {
                    settings.put(key, Boolean.parseBoolean(item.getValueAsString()));
                } else if (old instanceof Number) {
                    settings.put(key, Long.parseLong(item.getValueAsString()));
                } else {
                    settings.put(key, item.getValueAsString());
                }
            } catch (JSONException | NumberFormatException e) {
                // пустое число: остаётся прежнее значение
            }
        }
        // The whole object, untouched keys included, is serialized into the same extra name it
        // arrived in.
        setResult(RESULT_OK, new Intent().putExtra("DEVICE_SETTINGS", settings.toString()));
        // The result is set before super finishes the activity, so the caller receives it.
        super.onBackPressed();
    }
}
