/*
 * Runs a bound foreground Android service that funnels all work with a fiscal register driver,
 * taken from the application object, through one shared lock. Requests come in through processJson
 * and the settings methods. Each opens the device on demand, passes values in and reads results
 * out by numeric parameter IDs, and wraps the output or the thrown exception in a Result. connect
 * starts a monitoring thread that sleeps ten seconds between passes, reopens a closed connection
 * unless the user disconnected, and broadcasts a JSON Statistics snapshot. Shift events reach
 * other apps as package-prefixed broadcasts, and while the update flags mark boot or update,
 * device info and status answers are placeholders.
 */
package ru.obvonex.drivers10.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.service.objects.Statistics;
import ru.obvonex.drivers10.service.ui.MainActivity;
import ru.obvonex.drivers10.service.utils.CustomGsonBuilder;

/**
 * Subclasses supply the binder handed out by onBind and the firmware flashing; all driver access
 * below is shared.
 */
public abstract class BaseDriverService extends Service {
    public static final String BROADCAST_UPDATE_STATISTICS = "UPDATE_STATISTICS";
    // held only by apps signed as this one (see the manifest): no other app sends or reads the statistics
    public static final String PERMISSION_UPDATE_STATISTICS = BuildConfig.APPLICATION_ID + ".permission.UPDATE_STATISTICS";
    /**
     * Threshold for the 32-bit total read in checkFn; a total below 100 switches the foreground
     * notification to fn_size_done.
     */
    private static final int SIZE_FN_KB = 100;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "drivers10_channel";
    /**
     * Suffixes for externBroadcast, which prefixes the package name, so the action becomes the
     * package name followed by this text.
     */
    private static final String SHIFT_OPENED_NOTIFICATION = ".EVENT_SHIFT_OPENED";
    private static final String SHIFT_CLOSED_NOTIFICATION = ".EVENT_SHIFT_CLOSED";
    /**
     * Milliseconds slept between monitoring passes: 10 * 1000 = 10000, ten seconds.
     */
    private static final int MONITORING_INTERVAL = 10 * 1000;
    private static final int SEC_TO_DAY = 24 * 60 * 60;

    /**
     * Guards every driver call, because the driver object is shared through the application by
     * binder threads, the connect thread and the monitoring thread.
     */
    protected final Object lock = new Object();
    /**
     * Static, and true only while a monitoring pass is inside its try block; reset in finally,
     * read through isFptrBusy.
     */
    protected static boolean fptrBusy = false;
    private Thread monitoringThread = null;
    /**
     * Loop condition of MonitoringWorker; stopMonitoring clears it before interrupting and joining
     * the thread.
     */
    private boolean monitoringEnabled = false;
    private PendingIntent intent;
    private Notification.Builder notificationBuilder;
    /**
     * Set by the "disconnect" command and cleared by "connect"; while true, neither
     * connectIfNeeded nor a monitoring pass reopens the device.
     */
    private boolean userDisconnect = false;
    abstract IBinder getBinder();
    public abstract Result flashInternalFirmware();

    /**
     * Fetched from the application on each call, so every method here works on the same driver
     * instance.
     */
    protected IFptr fptr() {
        return ((CustomApplication) getApplication()).fptr();
    }

    /**
     * A negative return code means failure; the exception takes the driver's current error code
     * and text, so this must run right after the failing call, before another driver call replaces
     * them.
     */
    protected void checkResult(int result) throws DriverException {
        if (result < 0) {
            throw new DriverException(fptr().errorCode(), fptr().errorDescription());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The pending intent and the builder must exist before notify runs, since notify reuses
        // both for every later text change.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.intent = PendingIntent.getActivity(
            getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Android 8 and later require a notification channel, and the builder is bound to its ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        // Puts the service in the foreground before the binder is returned.
        notify(R.string.notification_text);

        return getBinder();
    }

    @Override
    public void onDestroy() {
        // Stops monitoring, broadcasts a disconnected snapshot and closes the device before the
        // service goes away.
        disconnect();
        super.onDestroy();
    }

    public boolean isConnected() {
        synchronized (lock) {
            return fptr().isOpened();
        }
    }

    /**
     * Success yields an empty Result. Any failure, including a negative queryData code turned into
     * a DriverException, yields an error Result.
     */
    public Result checkConnectionState() {
        Result result;
        try {
            synchronized (lock) {
                fptr().setParam(65587, 41);
                checkResult(fptr().queryData());
                result = new Result("");
            }
        } catch (Exception e) {
            result = new Result(e);
        }
        return result;
    }

    /**
     * The open runs on a new thread so the caller does not wait on the device. An open failure is
     * swallowed, and monitoring is restarted anyway, so its passes keep retrying the open.
     */
    public void connect() {
        try {
            Thread thread = new Thread(() -> {
                synchronized (lock) {
                    try {
                        connectIfNeeded();
                    } catch (DriverException ignored) {
                    }
                }
                // not under the lock: stopMonitoring() waits for a monitoring pass, which may be waiting for the lock
                synchronized (this) {
                    // Stopping first keeps a single monitoring thread; the restart also broadcasts
                    // a disconnected snapshot before the first real one.
                    stopMonitoring();
                    startMonitoring();
                }
            });
            thread.start();
        }  catch (Exception ignored) {
        }
    }

    public void disconnect() {
        try {
            synchronized (this) {
                stopMonitoring(); // not under the lock, as in connect()
                synchronized (lock) {
                    // The disconnected snapshot goes out before the close, so listeners show the
                    // device as down.
                    sendInitMonitoring();
                    fptr().close();
                    // Both states are recomputed by connectIfNeeded on the next open.
                    autoTimeSyncState = "";
                    mergeReceiptItemsState = "";
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copied into every monitoring snapshot. For time sync, an empty string means an active
     * license was found; otherwise it holds the message from checkAutoTimeSyncState.
     */
    public String autoTimeSyncState = "";
    public String mergeReceiptItemsState = "";

    /**
     * Callers hold the lock. It does nothing when the device is open or the user disconnected.
     * Otherwise it opens, uploads scripts, may clear the update flags and recomputes both state
     * strings; a failed open throws before any of this.
     */
    private void connectIfNeeded() throws DriverException {
        if (!fptr().isOpened()) {
            if (!userDisconnect) {
                checkResult(fptr().open());
                loadScript();

                // Skipped while the migrating flag is set. Otherwise, when the query ends with any
                // error code but 11, both update flags are cleared with commit, so isInBoot and
                // isUpdating read false at once.
                if (!getSharedPreferences(Consts.UPDATE_STATUS_STORAGE, Context.MODE_PRIVATE).getBoolean(Consts.STATUS_MIGRATING, false)) {
                    fptr().setParam(65587, 0);
                    fptr().queryData();
                    if (fptr().errorCode() != 11) {
                        getSharedPreferences(Consts.UPDATE_STATUS_STORAGE, Context.MODE_PRIVATE).edit().
                                putBoolean(Consts.STATUS_IN_BOOT, false).
                                putBoolean(Consts.STATUS_UPDATING, false).commit();
                    }
                }

                mergeReceiptItemsState = checkMergeReceiptItemsState();
                autoTimeSyncState = checkAutoTimeSyncState();
            }
        }
    }

    /**
     * Sends the implicit broadcast. On Android 8 and later, manifest-declared receivers do not get
     * implicit broadcasts, so an explicit copy also goes to each receiver the package manager
     * resolves. A failure for one receiver is logged and the loop goes on.
     */
    private void externBroadcast(String action) {
        action = this.getPackageName() +  action;
        Intent intent = new Intent(action);
        sendBroadcast(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = this.getPackageManager();
            for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0)) {
                String packageName = info.activityInfo.packageName;
                String className = info.activityInfo.name;
                Intent intentTarget = new Intent(intent);
                intentTarget.setComponent(new ComponentName(packageName, className));
                try {
                    sendBroadcast(intentTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void notifyShiftOpened() {
        externBroadcast(SHIFT_OPENED_NOTIFICATION);
    }

    private void notifyShiftClosed() {
        externBroadcast(SHIFT_CLOSED_NOTIFICATION);
    }

    /**
     * Read from shared preferences on every call, with false when the key is absent.
     */
    public boolean isInBoot() {
        return getSharedPreferences(Consts.UPDATE_STATUS_STORAGE, Context.MODE_PRIVATE).getBoolean(Consts.STATUS_IN_BOOT, false);
    }

    public boolean isUpdating() {
        return getSharedPreferences(Consts.UPDATE_STATUS_STORAGE, Context.MODE_PRIVATE).getBoolean(Consts.STATUS_UPDATING, false);
    }

    /**
     * Placeholder info with modelName BOOT and zeroed sizes, written to the driver log and
     * returned as a successful result.
     */
    private Result getFakeInfo() {
        JsonObject jInfo = new JsonObject();
        JsonObject deviceInfo = new JsonObject();
        deviceInfo.addProperty("configurationVersion", "5.0.0");
        deviceInfo.addProperty("ffdVersion", "1.05");
        deviceInfo.addProperty("firmwareVersion", "5.0.0");
        deviceInfo.addProperty("fnFfdVersion", "1.0");
        deviceInfo.addProperty("model", 0);
        deviceInfo.addProperty("modelName", "BOOT");
        deviceInfo.addProperty("receiptLineLength", 0);
        deviceInfo.addProperty("receiptLineLengthPix", 0);
        deviceInfo.addProperty("serial", "");
        jInfo.add("deviceInfo", deviceInfo);
        fptr().logWrite("S10Update", 0, jInfo.toString());

        return new Result(jInfo.toString());
    }

    private Result getFakeStatus() {
        JsonObject jStatus = new JsonObject();
        JsonObject deviceStatus = new JsonObject();
        // The current time in the device's default zone with a numeric offset, for example
        // 2024-01-31T12:00:00+0300.
        deviceStatus.addProperty("currentDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).format(new Date()));
        deviceStatus.addProperty("shift", "closed");
        deviceStatus.addProperty("blocked", true);
        deviceStatus.addProperty("coverOpened", false);
        deviceStatus.addProperty("paperPresent", true);
        deviceStatus.addProperty("fiscal", false);
        deviceStatus.addProperty("fnFiscal", false);
        deviceStatus.addProperty("fnPresent", false);
        deviceStatus.addProperty("cashDrawerOpened", false);
        jStatus.add("deviceStatus", deviceStatus);
        fptr().logWrite("S10Update", 0, jStatus.toString());

        return new Result(jStatus.toString());
    }

    /**
     * The plain strings "disconnect" and "connect" are handled before any JSON parsing. For
     * example, {"type":"openShift"} sets openShift, and once the driver succeeds the shift-opened
     * broadcast is sent.
     */
    public Result processJson(String json) {
        String type = "";
        String result = null;

        // The user flag is set only after the driver reports the device closed; otherwise error 11
        // with a localized message is returned.
        synchronized (lock) { // connect and disconnect too: the monitoring thread must not open the register in between
            if (json.equals("disconnect")) {
                try {
                    checkResult(fptr().close());
                    if (!fptr().isOpened()) {
                        userDisconnect = true;
                        return new Result(fptr().getSettings());
                    } else {
                        return new Result(new DriverException(11,
                                getString(R.string.error_disconnect_ecr)));
                    }
                } catch (Exception e) {
                    return new Result(e);
                }
            } else if (json.equals("connect")) {
                try {
                    checkResult(fptr().open());
                    if (fptr().isOpened()) {
                        userDisconnect  = false;
                        return new Result("{\"connectionState\":  \"Successfully connected\"}");
                    } else {
                        return new Result(new DriverException(11,
                                getString(R.string.error_connect_ecr)));
                    }
                } catch (Exception e) {
                    return new Result(e);
                }
            }

            try {
                connectIfNeeded();

                boolean closeShift = false;
                boolean openShift = false;
                try {
                    // Bad JSON or a missing type is ignored here, leaving type empty and both
                    // flags false; the raw text still goes to the driver, which reports its own
                    // error.
                    JsonObject jJson = JsonParser.parseString(json).getAsJsonObject();
                    type = jJson.get("type").getAsString();
                    closeShift = type.equals("closeShift");
                    openShift = type.equals("openShift");
                } catch (Exception ignored) {
                }

                // Only getDeviceInfo and getDeviceStatus are faked; every other type goes to the
                // driver even during boot or update.
                if (isInBoot() || isUpdating()) { // Use fake functions
                    if (type.equals("getDeviceInfo")) {
                        return getFakeInfo();
                    } else if (type.equals("getDeviceStatus")) {
                        return getFakeStatus();
                    }
                }

                // Request and response share one parameter, and the response is read before
                // checkResult, so a failed call's reply still travels in Result(e, result).
                fptr().setParam(65645, json);
                int res = fptr().processJson();
                result = fptr().getParamString(65645);

                // Read before checkResult, so when set the shift-opened broadcast goes out even if
                // res is negative.
                if (fptr().getParamBool(65743)) {
                    notifyShiftOpened();
                }

                checkResult(res);

                if (openShift) {
                    notifyShiftOpened();
                } else if (closeShift) {
                    notifyShiftClosed();
                }

                return new Result(result);
            } catch (Exception e) {
                // If connectIfNeeded threw, type is still empty, so neither fallback runs.
                if (e instanceof DriverException) {
                    if ((((DriverException) e).getCode() == 11) && type.equals("getDeviceInfo")) {
                        fptr().setParam(65557, new byte[]{(byte) 0xe4, 0x31});
                        fptr().setParam(65646, 224);
                        int result_driverCommand = fptr().runCommand();
                        // A zero return or a 12-byte answer from the raw command turns error 11
                        // into the placeholder answer.
                        if ((result_driverCommand == 0) || (fptr().getParamByteArray(65558).length == 12)) {
                            return getFakeInfo();
                        }
                    } else if ((((DriverException) e).getCode() == 11) && type.equals("getDeviceStatus")) {
                        fptr().setParam(65557, new byte[]{(byte) 0xe4, 0x31});
                        fptr().setParam(65646, 224);
                        int result_driverCommand = fptr().runCommand();
                        if ((result_driverCommand == 0) || (fptr().getParamByteArray(65558).length == 12)) {
                            return getFakeStatus();
                        }
                    }

                }

                // result is null here when the failure came before the driver processed the
                // request.
                return new Result(e, result);
            }
        }
    }

    /**
     * Copies a raw resource into an app-private file in 1024-byte chunks, replacing any earlier
     * file; try-with-resources closes both streams on every path, and IOException reaches the
     * caller.
     */
    protected void saveFileFromResources(int resource, String filename) throws IOException {
        try (InputStream is = getResources().openRawResource(resource);
             FileOutputStream file = openFileOutput(filename, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[1024];
            int b;
            while ((b = is.read(buffer, 0, 1024)) != -1) {
                file.write(buffer, 0, b);
            }
        }
    }

    /**
     * Returns the driver's output string without checking the return code of utilMapping.
     */
    public String getMapping(String id) {
        synchronized (lock) {
            fptr().setParam(65652, id);
            fptr().utilMapping();
            return fptr().getParamString(65653);
        }
    }

    public Result readSetting(String name) {
        Result result;
        try {
            synchronized (lock) {
                fptr().setParam(65650, name);
                checkResult(fptr().readDeviceSetting());
                result = new Result(fptr().getParamString(65651));
            }
        } catch (Exception e) {
            result = new Result(e);
        }
        return result;
    }

    /**
     * Only String and Boolean values are passed to the driver before the write.
     */
    public Result writeSetting(String name, Object value) {
        Result result;
        try {
            synchronized (lock) {
                fptr().setParam(65650, name);
                if (value instanceof String) {
                    fptr().setParam(65651, (String) value);
                } else if (value instanceof Boolean) {
                    fptr().setParam(65651, (boolean) value);
                }
                checkResult(fptr().writeDeviceSetting());
                result = new Result("");
            }
        } catch (Exception e) {
            result = new Result(e);
        }
        return result;
    }

    /**
     * Applies the settings written through writeSetting; a negative code becomes an error Result.
     */
    public Result commitSettings() {
        Result result;
        try {
            synchronized (lock) {
                checkResult(fptr().commitSettings());
                result = new Result("");
            }
        } catch (Exception e) {
            result = new Result(e);
        }
        return result;
    }

    private class MonitoringWorker implements Runnable {
        @Override
        public void run() {
            while (monitoringEnabled) {
                sendMonitoring();
                try {
                    Thread.sleep(MONITORING_INTERVAL);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag after the sleep is cut short; the loop then
                    // ends, because stopMonitoring cleared monitoringEnabled before interrupting.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * A snapshot whose only set field is connectionStatus false, sent under the same permission as
     * full snapshots.
     */
    private void sendInitMonitoring() {
        Statistics stats = new Statistics();

        stats.device.connectionStatus = false;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_UPDATE_STATISTICS);
        intent.putExtra(Consts.PARAM_STATISTICS, new CustomGsonBuilder().create().toJson(stats));

        sendBroadcast(intent, PERMISSION_UPDATE_STATISTICS);
    }

    private void sendMonitoring() {
        Statistics stats = new Statistics();

        // The whole pass holds the lock, so no request can run between the reopen, the query and
        // the reads.
        synchronized (lock) {
            stats.device.userDisconnect = userDisconnect;
            stats.device.connectionStatus = fptr().isOpened();
            stats.device.mergeReceiptItemsState = mergeReceiptItemsState;
            stats.device.autoTimeSyncState = autoTimeSyncState;

            try {
                fptrBusy = true;
                // A closed device is reopened here unless the user disconnected; a failed open
                // jumps to the catch.
                if (!stats.device.connectionStatus && !userDisconnect) {
                    checkResult(fptr().open());
                    stats.device.connectionStatus = fptr().isOpened();
                }

                if (stats.device.connectionStatus) {
                    fptr().setParam(65587, 0);
                    checkResult(fptr().queryData());

                    stats.device.name = fptr().getParamString(65603);
                    stats.device.serial = fptr().getParamString(65559);
                    stats.device.paperPresent = fptr().getParamBool(65594);
                    stats.device.coverOpened = fptr().getParamBool(65595);
                    stats.device.currentDateTime = fptr().getParamDateTime(65590);

                    // Storage data is read only when the driver sets this flag. When fnQueryData
                    // fails, the fields fall back to zeros and Date(0), the epoch.
                    if (fptr().getParamBool(65662)) {
                        fptr().setParam(65622, 1);
                        if (fptr().fnQueryData() == 0) {
                            stats.ofd.firstNotSentReceiptDate = fptr().getParamDateTime(65590);
                            stats.ofd.firstNotSentReceiptNumber = fptr().getParamInt(65598);
                            stats.ofd.notSentReceiptsCount = fptr().getParamInt(65625);
                        } else {
                            stats.ofd.firstNotSentReceiptDate = new Date(0);
                            stats.ofd.firstNotSentReceiptNumber = 0;
                            stats.ofd.notSentReceiptsCount = 0;
                        }
                        checkFn();
                    }
                }

                Intent intent = new Intent();
                intent.setAction(BROADCAST_UPDATE_STATISTICS);
                intent.putExtra(Consts.PARAM_STATISTICS, new CustomGsonBuilder().create().toJson(stats));

                sendBroadcast(intent, PERMISSION_UPDATE_STATISTICS);
            } catch (DriverException e) {
                // Any DriverException turns the pass into a disconnected snapshot instead of a
                // partial one.
                sendInitMonitoring();
            } finally {
                fptrBusy = false;
            }
        }
    }

    /**
     * The flag is set before the thread starts, so the worker's first check sees true.
     */
    private void startMonitoring() {
        sendInitMonitoring();
        monitoringEnabled = true;
        monitoringThread = new Thread(new MonitoringWorker(), "MonitoringThread");
        monitoringThread.start();
    }

    /**
     * join waits for the running pass to finish; with monitoring off it does nothing.
     */
    private void stopMonitoring() {
        if (monitoringEnabled) {
            monitoringEnabled = false;
            try {
                monitoringThread.interrupt();
                monitoringThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            monitoringThread = null;
        }
    }

    /**
     * Reuses the same ID and builder, so each call replaces the foreground notification's text in
     * place; onBind must have run first.
     */
    private void notify(int resId) {
        startForeground(NOTIFICATION_ID,
                notificationBuilder
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getString(resId))
                        .setContentIntent(intent)
                        .setSmallIcon(R.mipmap.ic_notification_icon)
                        .setWhen(System.currentTimeMillis())
                        .build()
        );
    }

    /**
     * Runs a raw command, and on an 11-byte answer joins bytes 6 to 9 little-endian. For example,
     * 0x50 0x00 0x00 0x00 gives 80, below 100, so fn_size_done is shown. It then checks the expiry
     * date, and that notice replaces the first if both apply.
     */
    private void checkFn() {
        fptr().setParam(65557, new byte[]{0x34, 0x3d});
        int res = fptr().runCommand();
        if (res == 0) {
            byte[] ans = fptr().getParamByteArray(65558);
            if (ans.length == 11) {
                int total = ((ans[6] & 0xff) +
                        ((ans[7] & 0xff) << 8) +
                        ((ans[8] & 0xff) << 16) +
                        ((ans[9] & 0xff) << 24));
                if (total < SIZE_FN_KB) {
                    notify(R.string.fn_size_done);
                }
            }
        }

        fptr().setParam(65622, 8);
        if (fptr().fnQueryData() == 0) {
            Date fnExpiryDate = fptr().getParamDateTime(65590);
            long currentTime = Calendar.getInstance().getTime().getTime();
            // convert truncates toward zero: 29 days 23 hours gives 29, minus 12 hours gives 0,
            // and both are below 30.
            long days = TimeUnit.DAYS.convert(fnExpiryDate.getTime() - currentTime, TimeUnit.MILLISECONDS);
            if (days < 30) {
                notify(R.string.fn_done);
            }
        }
    }

    public static boolean isFptrBusy() {
        return fptrBusy;
    }

    /**
     * Uploads each file in the LibraryPath directory, with its lines joined by "\n". The name is
     * cut at its first dot, then after "json_" when present: "my_json_receipt.js" becomes
     * "receipt" with type 1, and "helper.js" becomes "helper" with type 3.
     */
    private void loadScript() {
        if (!fptr().getSingleSetting("LibraryPath").isEmpty()) {
            File dir = new File(fptr().getSingleSetting("LibraryPath"));
            if (dir.exists()) {
                File[] lst = dir.listFiles();
                for (int i = 0; i < lst.length; i++) {
                    String script = "";
                    try (FileReader fileReader = new FileReader(lst[i]);
                         BufferedReader reader = new BufferedReader(fileReader)) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            script += line;
                            script += "\n";
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue; // an unread script is not uploaded
                    }

                    String filename = lst[i].getName();
                    int index = filename.indexOf('.');
                    if (index != -1) {
                        filename = filename.substring(0, index);
                    }

                    index = filename.indexOf("json_");
                    if (index != -1) {
                        filename = filename.substring(index + 5);
                        fptr().setParam(65775, 1);
                    } else {
                        fptr().setParam(65775, 3);
                    }

                    fptr().setParam(65773, script);
                    fptr().setParam(65762, filename);
                    // The upload's return code is not checked, so one rejected script does not
                    // stop the rest.
                    fptr().uploadDriverScript();
                }
            }
        }
    }

    /**
     * The count is read after each query, so at least one query runs even with zero licenses. With
     * three licenses and index 1 active, two queries run and "" is returned; a failed query stops
     * the loop with licensed false.
     */
    private String checkAutoTimeSyncState() {
        boolean licensed = false;
        int index = 0;
        // Look through the device licenses for an active auto time sync license (type 19)
        do {
            fptr().setParam(65587, 4);
            fptr().setParam(65610, 19);
            fptr().setParam(65933, index);
            if (fptr().queryData() < 0)
                break;

            licensed = fptr().getParamBool(65611) &&
                    fptr().getParamBool(65934);
        } while (++index < fptr().getParamInt(65614) && !licensed);


        if (!licensed) {
            // A non-empty message that monitoring snapshots then carry as autoTimeSyncState.
            return "Лицензия 19 отсутствует или неактивна.";
        }

        return "";
    }

    private String checkMergeReceiptItemsState() {
        // Passes the driver's answer through unchanged; it is stored as mergeReceiptItemsState on
        // each open.
        return fptr().validateMergePositionsSupport();
    }
}
