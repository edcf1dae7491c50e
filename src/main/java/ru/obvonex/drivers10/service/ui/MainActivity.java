/*
 * Drives the service's main screen: it shows app and driver versions, the live connection and
 * fiscal-storage status, the transport settings and any internal firmware versions, and it hosts
 * the settings, device-properties and log-archive actions. Status reaches the screen in two ways:
 * on resume the cached statistics are drawn, and then a broadcast receiver, registered only
 * between onResume and onPause, parses each update, redraws it and writes it to the cache.
 * Returning from the settings screen saves the edited JSON and arms two warning flags, which the
 * next device redraw turns into an HTML notice. The log archive is built first and then either
 * moved into a chosen folder or shared.
 */
package ru.obvonex.drivers10.service.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import ru.obvonex.drivers10.fptr.settings.SettingsActivity;
import ru.obvonex.drivers10.service.Consts;
import ru.obvonex.drivers10.service.CustomApplication;
import ru.obvonex.drivers10.service.DriverService;
import ru.obvonex.drivers10.service.InternalFirmwareInfo;
import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.objects.AppInfo;
import ru.obvonex.drivers10.service.objects.DeviceInfo;
import ru.obvonex.drivers10.service.objects.OfdInfo;
import ru.obvonex.drivers10.service.objects.Statistics;
import ru.obvonex.drivers10.service.ui.device_parameters.DevicePropertiesActivity;
import ru.obvonex.drivers10.service.utils.CreateArchiveTask;
import ru.obvonex.drivers10.service.utils.CustomGsonBuilder;
import ru.obvonex.drivers10.service.utils.MoveFileTask;

/**
 * Implements the folder-chooser callback so that the folder picked in the "save" branch of
 * createZipLogs comes back to onFolderSelection.
 */
public class MainActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback
{
    /**
     * Set only in onActivityResult, from the saved settings JSON, and cleared each time the
     * settings screen is opened; applyDeviceInfo reads them to decide which warnings to show.
     */
    private boolean checkMergeReceiptItems = false, checkAutoTimeSync = false;

    /**
     * PERMISSION_REQUEST shares the value 1 with SHOW_SETTINGS_REQUEST; permission results come
     * back through a different callback than activity results, so onActivityResult never sees this
     * code.
     */
    private static final int SHOW_SETTINGS_REQUEST = 1, PERMISSION_REQUEST = 1, SHOW_DEVICE_PROPERTIES_REQUEST = 2;

    /**
     * Formats dates as year.month.day hour:minute on a 24-hour clock, in the default time zone; it
     * is used for both the device clock and the first unsent document.
     */
    private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    /**
     * The payload is a JSON string under Consts.PARAM_STATISTICS; registerReceiver in onResume
     * requires the sender to hold DriverService.PERMISSION_UPDATE_STATISTICS.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Deserialised first so the screen updates before the raw JSON is cached.
            Statistics statistics = new CustomGsonBuilder().create().fromJson(intent.getStringExtra(Consts.PARAM_STATISTICS), Statistics.class);
            applyStatistics(statistics);
            // The raw string is cached under "statistics" so that a later onResume can redraw from
            // it through getLastStatistics before the next broadcast arrives.
            app().writeCache("statistics", intent.getStringExtra(Consts.PARAM_STATISTICS));
        }
    };

    /**
     * Runs getprop for one property and returns the last line it printed, or "" if nothing was
     * printed or the process could not start. For example, if the output is the single line
     * "sigma7", the result is "sigma7".
     */
    private String readProp(String propName)
    {
        String result = "";

        try
        {
            // Merging stderr into stdout means an error message would also be read as the value.
            Process process = new ProcessBuilder().command("/system/bin/getprop", propName).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Each new line overwrites result, so only the final line is kept.
            while ((line = reader.readLine()) != null)
                result = line;
            process.destroy();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each of these device checks starts its own getprop process and compares ro.product.device
     * against a fixed list of identifiers.
     */
    private boolean is150F()
    {
        String device = readProp("ro.product.device");
        return device.equals("c111") || device.equals("sigma10") || device.equals("sigma10wl");
    }

    private boolean isSigma7()
    {
        String device = readProp("ro.product.device");
        return device.equals("sigma7") || device.equals("sigma7wl");
    }

    private boolean isSigma8()
    {
        String device = readProp("ro.product.device");
        return device.equals("sigma8") || device.equals("sigma8wl");
    }

    private boolean isStb6()
    {
        String device = readProp("ro.product.device");
        return device.equals("stb6") || device.equals("tb8766p1_bsp_ztk");
    }

    private boolean isPIPO()
    {
        String device = readProp("ro.product.device");
        return device.equals("X9D");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Switch switcher = findViewById(R.id.switch_enabled);

        // The switch only forwards the user's choice to the application; its starting state comes
        // from applyAppInfo.
        switcher.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                app().enable();
            }
            else
            {
                app().disable();
            }
        });

        findViewById(R.id.app_settings).setOnClickListener(view -> startDriverSettingsActivity());

        findViewById(R.id.device_parameters).setOnClickListener(view -> startDeviceParametersActivity());

        findViewById(R.id.zip_logs).setOnClickListener(view -> createZipLogs(view));

        findViewById(R.id.info_card).setOnClickListener(view -> showCurrentIp(view));

        // Called after the listener is set, so setChecked here also runs enable() or disable()
        // whenever the stored state differs from the switch's default.
        applyAppInfo(app().getInfo().data);

        // Only the first matching device branch runs, and writing "deviceChecked" makes sure the
        // first-run message appears at most once per installation. For example, on a device whose
        // identifier is "sigma8", the first launch shows the message and later launches skip every
        // branch.
        if (is150F() && !app().readSettingBool("deviceChecked", false))
        {
            app().writeSetting("deviceChecked", true);

            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "Запущено на АТОЛ Sigma 10. Применены настройки по умолчанию.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if (isSigma7() && !app().readSettingBool("deviceChecked", false))
        {
            app().writeSetting("deviceChecked", true);

            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "Запущено на АТОЛ Sigma 7Ф. Применены настройки по умолчанию.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if (isSigma8() && !app().readSettingBool("deviceChecked", false))
        {
            app().writeSetting("deviceChecked", true);

            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "Запущено на АТОЛ Sigma 8Ф. Применены настройки по умолчанию.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if (isStb6() && !app().readSettingBool("deviceChecked", false))
        {
            app().writeSetting("deviceChecked", true);

            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "Запущено на АТОЛ СТБ6. Применены настройки по умолчанию.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if (isPIPO() && !app().readSettingBool("deviceChecked", false))
        {
            // port 1 is USB
            app().fptr().setSingleSetting("Port", String.valueOf(1));
            // The port change is written to the driver's single-setting store and then applied,
            // before updateDeviceSettingsView reads "Port" back.
            app().fptr().applySingleSettings();
            app().writeSetting("deviceChecked", true);

            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "Запущено на MultiPOS X9. Применены настройки по умолчанию.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        // Runs after the device-specific defaults so that the summary shows the port just set.
        updateDeviceSettingsView();

        // Each version row is filled in and then hidden when its string is empty; the whole card
        // is hidden when there is no internal firmware.
        if (InternalFirmwareInfo.getInstance(this).isHasInternalFirmware())
        {
            String firmwareVersion = InternalFirmwareInfo.getInstance(this).getInternalFirmwareVersion();
            ((TextView)findViewById(R.id.internal_firmware_version)).setText(firmwareVersion);
            if (firmwareVersion.isEmpty())
            {
                findViewById(R.id.internal_firmware_version_layout).setVisibility(View.GONE);
            }

            String firmwareConfigurationVersion = InternalFirmwareInfo.getInstance(this).getInternalFirmwareConfigurationVersion();
            ((TextView)findViewById(R.id.internal_firmware_configuration_version)).setText(firmwareConfigurationVersion);
            if (firmwareConfigurationVersion.isEmpty())
            {
                findViewById(R.id.internal_firmware_configuration_version_layout).setVisibility(View.GONE);
            }

            String firmwareBootloaderVersion = InternalFirmwareInfo.getInstance(this).getInternalFirmwareBootloaderVersion();
            ((TextView)findViewById(R.id.internal_firmware_bootloader_version)).setText(firmwareBootloaderVersion);
            if (firmwareBootloaderVersion.isEmpty())
            {
                findViewById(R.id.internal_firmware_bootloader_version_layout).setVisibility(View.GONE);
            }

            String internalFirmwareScriptsVersion = InternalFirmwareInfo.getInstance(this).getInternalFirmwareScriptsVersion();
            ((TextView)findViewById(R.id.internal_firmware_scripts_version)).setText(internalFirmwareScriptsVersion);
            if (internalFirmwareScriptsVersion.isEmpty())
            {
                findViewById(R.id.internal_firmware_scripts_version_layout).setVisibility(View.GONE);
            }
        }
        else
        {
            findViewById(R.id.card_internal_firmware).setVisibility(View.GONE);
        }

        // The log archive and the folder copy live on external storage, so write access is
        // requested at startup if it is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Draws the last cached statistics right away, so the screen is not blank while waiting
        // for the first broadcast.
        applyStatistics(app().getLastStatistics());
        IntentFilter intentFilter = new IntentFilter(DriverService.BROADCAST_UPDATE_STATISTICS);
        // Registered here and unregistered in onPause, so updates are handled only while the
        // screen is in the foreground, and each register has exactly one matching unregister.
        registerReceiver(broadcastReceiver, intentFilter, DriverService.PERMISSION_UPDATE_STATISTICS, null);
    }

    @Override
    protected void onPause()
    {
        // Unregistered before super.onPause, which pairs it with the registerReceiver call in
        // onResume; calling it without a matching registration would throw.
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    private CustomApplication app()
    {
        return (CustomApplication) getApplication();
    }

    /**
     * Fills in the version labels and the enable switch from the application's stored info.
     */
    private void applyAppInfo(AppInfo info)
    {
        ((TextView) findViewById(R.id.service_version)).setText(info.serviceVersion);
        ((TextView) findViewById(R.id.driver_version)).setText(info.driverVersion);
        ((Switch) findViewById(R.id.switch_enabled)).setChecked(info.serviceActive);
    }

    /**
     * With no statistics, a default DeviceInfo is drawn and the OFD section keeps whatever it
     * showed before.
     */
    private void applyStatistics(Statistics s)
    {
        if (s == null)
        {
            applyDeviceInfo(new DeviceInfo());
            return;
        }
        applyDeviceInfo(s.device);
        applyOfdInfo(s.ofd);
    }

    private void applyDeviceInfo(DeviceInfo info)
    {
        // A user-initiated disconnect takes priority: connectionStatus is ignored and the
        // disconnect text and colour are shown.
        if (!info.userDisconnect)
        {
            if (info.connectionStatus)
            {
                ((TextView) findViewById(R.id.connection_status)).setText(getResources().getString(R.string.connection_status_ok, info.name, info.serial));
            }
            else
            {
                ((TextView) findViewById(R.id.connection_status)).setText(R.string.connection_status_bad);
            }
            ((TextView) findViewById(R.id.connection_status)).setTextColor(getResources().getColor(
                    info.connectionStatus ? R.color.colorConnectionOk : R.color.colorConnectionError));
        }
        else
        {
            ((TextView) findViewById(R.id.connection_status)).setText(R.string.connection_status_user_disconnect);
            ((TextView) findViewById(R.id.connection_status)).setTextColor(getResources().getColor(R.color.colorUserDisconnect));
        }

        ((TextView) findViewById(R.id.device_cover)).setText(getString(info.coverOpened ? R.string.cover_opened : R.string.cover_closed));

        ((TextView) findViewById(R.id.device_paper)).setText(getString(info.paperPresent ? R.string.paper_present : R.string.paper_empty));

        // A missing device clock is shown as an empty field.
        if (info.currentDateTime == null)
        {
            ((TextView) findViewById(R.id.device_datetime)).setText("");
        }
        else
        {
            ((TextView) findViewById(R.id.device_datetime)).setText(DATETIME_FORMAT.format(info.currentDateTime));
        }

        // Built as HTML, since the warnings use <b> and <br>, and rendered through Html.fromHtml
        // below.
        String settingsText = "";

        // A warning appears only when the flag was armed by the last settings save and the device
        // reported a non-empty state text for that setting.
        if (checkAutoTimeSync && !info.autoTimeSyncState.isEmpty())
        {
            settingsText += "Настройка <b>\"Автоматическая синхронизация времени при открытии смены\"</b> будет отключена.<br>";
            settingsText += info.autoTimeSyncState;
        }

        if (checkMergeReceiptItems && !info.mergeReceiptItemsState.isEmpty())
        {
            // The blank-line separator is added only when both warnings are present. For example,
            // with both flags set, the text is the time-sync sentence and its state, then
            // <br><br>, then the merge sentence and its state.
            if (!settingsText.isEmpty())
            {
                settingsText += "<br><br>";
            }
            settingsText += "Настройка <b>\"Объединять позиции в печатной форме\"</b> будет отключена.<br>";
            settingsText += info.mergeReceiptItemsState;
        }

        ((TextView) findViewById(R.id.settings_state_info)).setText(Html.fromHtml(settingsText));
        ((TextView) findViewById(R.id.settings_state_info)).setTextColor(getResources().getColor(R.color.colorsSettingsState));
    }

    /**
     * Shows the count of unsent fiscal documents and the number and date of the first one.
     */
    private void applyOfdInfo(OfdInfo info)
    {
        ((TextView) findViewById(R.id.ofd_documents_count)).setText(String.valueOf(info.notSentReceiptsCount));
        // Adding the zone's raw offset makes this true exactly when the date reads as 1970.01.01
        // 00:00 on the local clock, which is treated as "no unsent documents". For example, at
        // UTC+3 the raw offset is 10,800,000 ms, so a getTime() of -10,800,000 matches.
        if (info.firstNotSentReceiptDate.getTime() + TimeZone.getDefault().getRawOffset() == 0)
        {
            ((TextView) findViewById(R.id.ofd_first_document_info)).setText(R.string.no_unsent_documents);
        }
        else
        {
            // For example, document 57 is shown as "№57 (" followed by its formatted date and ")".
            String firstReceiptInfo = String.format("№%d (%s)", info.firstNotSentReceiptNumber, DATETIME_FORMAT.format(info.firstNotSentReceiptDate));
            ((TextView) findViewById(R.id.ofd_first_document_info)).setText(firstReceiptInfo);
        }
    }

    /**
     * Returns true and shows a short toast when the driver is busy; callers stop at that point so
     * that no other screen opens while it is working.
     */
    private boolean FptrIsBusy()
    {
        if (DriverService.isFptrBusy() )
        {
            Toast.makeText(getApplicationContext(), "Драйвер занят", Toast.LENGTH_SHORT).show();
            return true;
        }
        else
        {
            return false;
        }
    }

    private void startDriverSettingsActivity()
    {
        if(FptrIsBusy())
        {
            return;
        }
        // Cleared so that warnings from an earlier save are not shown again unless this visit
        // saves settings that arm them.
        checkMergeReceiptItems = false;
        checkAutoTimeSync = false;
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        // The current settings are passed under "DEVICE_SETTINGS", the same key onActivityResult
        // reads the edited settings from.
        intent.putExtra("DEVICE_SETTINGS", app().fptr().getSettings());
        startActivityForResult(intent, SHOW_SETTINGS_REQUEST);
    }

    private void startDeviceParametersActivity()
    {
        if(FptrIsBusy())
        {
            return;
        }
        Intent intent = new Intent(MainActivity.this, DevicePropertiesActivity.class);
        startActivityForResult(intent, SHOW_DEVICE_PROPERTIES_REQUEST);
    }

    /**
     * Moves the archive that createZipLogs wrote into the chosen folder under the same file name,
     * "drivers10.zip"; if resolving the canonical path fails, the stack trace is printed and
     * nothing is moved.
     */
    @Override
    public void onFolderSelection(FolderChooserDialog dialog, File folder)
    {
        try
        {
            // This must match pathZip in createZipLogs, because the file is found by name and not
            // handed over by the dialog.
            File zip = new File(this.getExternalFilesDir(null), "drivers10.zip");
            File zipPath = new File(folder.getCanonicalPath(), zip.getName());
            MoveFileTask task = new MoveFileTask(dialog.getContext(), zip, zipPath);
            task.execute();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closing the chooser without choosing needs no action: the archive stays in the app's
     * external files directory.
     */
    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog)
    {
    }

    /**
     * Zips the "drivers10" folder from the app's external files directory into drivers10.zip
     * beside it. Once the zip succeeds, a dialog offers either saving, which opens the folder
     * chooser that leads to onFolderSelection, or sending, which shares the file.
     */
    private void createZipLogs(View v)
    {
        File dir = new File(this.getExternalFilesDir(null), "drivers10");
        final File pathZip = new File(this.getExternalFilesDir(null), "drivers10.zip");

        // The dialog is built in onSuccess, so it appears only after the archive has been written.
        new CreateArchiveTask(v.getContext(), dir, pathZip)
        {
            @Override
            public void onSuccess()
            {
                new MaterialDialog.Builder(v.getContext())
                        .title("Сообщение")
                        .content("Архив успешно создан. Сохранить на диск или отправить?")
                        .contentColor(Color.BLACK)
                        .widgetColor(MainActivity.this.getResources().getColor(R.color.colorAccent))
                        .positiveText("Сохранить")
                        .onPositive((dialog, action) -> new FolderChooserDialog.Builder(v.getContext())
                                .chooseButton(R.string.btn_choose)
                                .initialPath(Environment.getExternalStorageDirectory().toString())
                                .tag("optional-identifier")
                                .show(MainActivity.this.getSupportFragmentManager()))
                        .negativeText("Отправить")
                        .onNegative((dialog, action) ->
                        {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("application/zip");
                            // A plain file URI pointing at the archive, which is why the
                            // StrictMode policy is replaced just above.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pathZip));

                            PackageManager pm = MainActivity.this.getPackageManager();

                            // The chooser is started only if at least one activity can take
                            // ACTION_SEND with a zip; otherwise a toast explains that no app is
                            // available.
                            boolean availability = pm.queryIntentActivities(shareIntent, 0).size() > 0;

                            if (availability)
                            {
                                MainActivity.this.startActivity(Intent.createChooser(shareIntent, "Выполнить действие с помощью"));
                            }
                            else
                            {
                                Toast.makeText(v.getContext(), "Файл невозможно отправить. Нет доступных приложений", Toast.LENGTH_LONG).show();
                            }
                        }).show();
            }
        }.execute();
    }

    /**
     * Maps the numeric OfdChannel setting to a label: 1 uses the USB label, 2 the proto label, 0
     * the none label, and any other number the unknown label. A value that is not a number,
     * including "", makes parseInt throw NumberFormatException.
     */
    private String ofdChannelToString(String channel)
    {
        switch (Integer.parseInt(channel))
        {
            case 1:
                return getString(R.string.ofd_channel_usb);
            case 2:
                return getString(R.string.ofd_channel_proto);
            case 0:
                return getString(R.string.ofd_channel_none);
            default:
                return getString(R.string.ofd_channel_unknown);
        }
    }

    /**
     * Builds a multi-line summary of the transport chosen by the "Port" setting and its
     * parameters, followed by the OFD channel.
     */
    private void updateDeviceSettingsView()
    {
        String deviceSettings = "";

        String port = app().fptr().getSingleSetting("Port");

        // Port values are compared as strings: 3 gives Bluetooth with a MAC address, 2 gives
        // TCP/IP with address and port, 0 gives a serial line with file and baud rate, and 1 gives
        // USB. Any other value adds no channel line, so the text then starts with the newline
        // before the OFD line.
        if (port.equals(String.valueOf(3)))
        {
            String macAddress = app().fptr().getSingleSetting("MACAddress");

            deviceSettings += getString(R.string.device_channel, "Bluetooth");
            deviceSettings += "\n" + getString(R.string.device_mac_address, macAddress);
        }
        else if (port.equals(String.valueOf(2)))
        {
            String ipAddress = app().fptr().getSingleSetting("IPAddress");
            String ipPort = app().fptr().getSingleSetting("IPPort");

            deviceSettings += getString(R.string.device_channel, "TCP/IP");
            deviceSettings += "\n" + getString(R.string.device_ip_address, ipAddress, ipPort);
        }
        else if (port.equals(String.valueOf(0)))
        {
            String baudrate = app().fptr().getSingleSetting("BaudRate");
            String com = app().fptr().getSingleSetting("ComFile");

            deviceSettings += getString(R.string.device_channel, "RS232 / UART");
            deviceSettings += "\n" + getString(R.string.device_serial_port, com);
            deviceSettings += "\n" + getString(R.string.device_serial_baudrate, baudrate);
        }
        else if (port.equals(String.valueOf(1)))
        {
            deviceSettings += getString(R.string.device_channel, "USB");
        }

        // Always appended, whatever the port is.
        String ofdChannel = app().fptr().getSingleSetting("OfdChannel");

        deviceSettings += "\n" + getString(R.string.ofd_channel, ofdChannelToString(ofdChannel));

        ((TextView) findViewById(R.id.driver_settings)).setText(deviceSettings);
    }

    /**
     * Returning false means no options menu is shown; the same actions are reached through the
     * click listeners set in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    /**
     * Both menu ids lead to the same busy-checked launchers that the on-screen buttons use, and
     * the event is then passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.action_driver_settings)
        {
            startDriverSettingsActivity();
        }
        else if (itemId == R.id.action_device_parameters)
        {
            startDeviceParametersActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A settings result saves the returned JSON and refreshes the summary; a device-properties
     * result restarts the service connection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SHOW_SETTINGS_REQUEST)
        {
            if (data != null && data.getExtras() != null)
            {
                String deviceSettings = data.getExtras().getString("DEVICE_SETTINGS");
                // Saved before being parsed.
                app().saveDeviceSettings(deviceSettings);

                if (deviceSettings != null)
                {
                    // The JSON must have MergeReceiptItems and AutoTimeSync at its top level; get
                    // returns null for a missing key, and the next call on it would then throw.
                    JsonObject rootSettings = JsonParser.parseString(deviceSettings).getAsJsonObject();
                    // Flags are only ever set here, never cleared, so a value of 0 or false leaves
                    // whatever startDriverSettingsActivity reset them to.
                    if (rootSettings.get("MergeReceiptItems").getAsInt() > 0)
                    {
                        checkMergeReceiptItems = true;
                    }
                    if (rootSettings.get("AutoTimeSync").getAsBoolean())
                    {
                        checkAutoTimeSync = true;
                    }
                }
            }

            updateDeviceSettingsView();
        }
        // Disconnecting and then reconnecting makes the service pick up whatever the properties
        // screen changed.
        if (requestCode == SHOW_DEVICE_PROPERTIES_REQUEST)
        {
            app().serviceDisconnect();
            app().serviceConnect();
        }
    }

    /**
     * Counts taps on the info card; it is reset only when it reaches the threshold in
     * showCurrentIp.
     */
    private int clickCounter = 0;

    /**
     * Every tenth tap shows the current Wi-Fi IPv4 address in a toast and resets the counter, so
     * taps one through nine do nothing.
     */
    private void showCurrentIp(View view)
    {
        if (++clickCounter >= 10)
        {
            clickCounter = 0;

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            int[] byteAddress = new int[4];
            // WifiManager stores the address with the first octet in the lowest byte, so shifting
            // by 0, 8, 16 and 24 yields the octets in order. For example, ip = 0x0101A8C0 gives
            // 0xC0, 0xA8, 0x01, 0x01, which is 192.168.1.1.
            for (int i = 0; i < 4; ++i) byteAddress[i] = ((ip >> 8 * i) & 0xff);

            // %d is used for each octet because the masking keeps every value in the range 0 to
            // 255.
            Toast.makeText(getApplicationContext(), String.format("WiFi: %d.%d.%d.%d", byteAddress[0], byteAddress[1], byteAddress[2], byteAddress[3]), Toast.LENGTH_LONG).show();
        }
    }
}
