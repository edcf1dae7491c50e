/*
 * Application object that owns one Fptr instance and keeps the driver and RPC services bound while
 * a stored enabled flag is on. Device settings are kept as a JSON string in a private preferences
 * file and passed to the driver at startup and on each save; a save then reconnects a running
 * service. The service field is set only once the driver binding connects, so callers must treat a
 * null service() as not running. A separate cache file holds entries such as the last statistics
 * JSON.
 */
package ru.obvonex.drivers10.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.service.objects.AppInfo;
import ru.obvonex.drivers10.service.objects.GetInfoResult;
import ru.obvonex.drivers10.service.objects.ResultInfo;
import ru.obvonex.drivers10.service.objects.Statistics;
import ru.obvonex.drivers10.service.utils.CustomGsonBuilder;

public class CustomApplication extends Application {
    private static final String SETTINGS_STORAGE = "settings";
    private static final String CACHE_STORAGE = "cache";
    private static final String SERVICE_ENABLED = "serviceEnabled";
    private static final String DEVICE_SETTINGS = "deviceSettings";

    private IFptr fptr;
    private DriverService service;
    private boolean bound = false;

    /**
     * On connection it takes the local service instance and starts its device connection at once.
     */
    private final ServiceConnection driverConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((DriverService.DriverServiceBinder) binder).getService();
            service.connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * The RPC service is bound only so BIND_AUTO_CREATE starts it and keeps it running; no
     * reference to it is kept.
     */
    private final ServiceConnection rpcConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        fptr = new Fptr(this);
        // With no saved settings string, setSettings is not called here.
        String deviceSettings = settings().getString(DEVICE_SETTINGS, null);
        if (deviceSettings != null) {
            fptr.setSettings(deviceSettings);
        }
        // a new start of the process (e.g. at boot, see BootCompleteReceiver) brings the service back
        if (readSettingBool(SERVICE_ENABLED, false)) {
            bindServices();
        }
    }

    public IFptr fptr() {
        return fptr;
    }

    public DriverService service() {
        return service;
    }

    /**
     * True only between the driver binding's connection callback and its disconnection or
     * disable().
     */
    public boolean isServiceActive() {
        return service != null;
    }

    public void enable() {
        // The flag is written first, so a later process start binds again even if this binding
        // fails.
        writeSetting(SERVICE_ENABLED, true);
        bindServices();
    }

    public void disable() {
        writeSetting(SERVICE_ENABLED, false);
        // Unbinding only when bound avoids the exception unbindService throws for an unregistered
        // connection; service is cleared by hand because onServiceDisconnected is not called for a
        // deliberate unbind.
        if (bound) {
            unbindService(rpcConnection);
            unbindService(driverConnection);
            bound = false;
            service = null;
        }
    }

    private void bindServices() {
        if (!bound) {
            // The non-short-circuit & makes both bindService calls run even if the first fails;
            // bound is true only if both succeed.
            bound = bindService(new Intent(this, DriverService.class), driverConnection, Context.BIND_AUTO_CREATE)
                    & bindService(new Intent(this, RpcService.class), rpcConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void serviceConnect() {
        if (service != null) {
            service.connect();
        }
    }

    public void serviceDisconnect() {
        if (service != null) {
            service.disconnect();
        }
    }

    /**
     * Builds a success reply with the app's version name, the driver's version and whether the
     * service is connected; ResultInfo keeps its defaults.
     */
    public GetInfoResult getInfo() {
        GetInfoResult info = new GetInfoResult();
        info.data = new AppInfo();
        info.data.serviceVersion = BuildConfig.VERSION_NAME;
        info.data.driverVersion = fptr.version();
        info.data.serviceActive = isServiceActive();
        info.result = new ResultInfo();
        return info;
    }

    /**
     * A null string is ignored; otherwise the driver gets the settings, they are persisted, and
     * the service is disconnected and reconnected, a step skipped when no service is connected.
     */
    public void saveDeviceSettings(String deviceSettings) {
        if (deviceSettings == null) {
            return;
        }
        fptr.setSettings(deviceSettings);
        settings().edit().putString(DEVICE_SETTINGS, deviceSettings).apply();
        serviceDisconnect();
        serviceConnect();
    }

    public boolean readSettingBool(String key, boolean defaultValue) {
        return settings().getBoolean(key, defaultValue);
    }

    public void writeSetting(String key, boolean value) {
        settings().edit().putBoolean(key, value).apply();
    }

    public void writeCache(String key, String value) {
        getSharedPreferences(CACHE_STORAGE, MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public Statistics getLastStatistics() {
        String statistics = getSharedPreferences(CACHE_STORAGE, MODE_PRIVATE).getString("statistics", null);
        // Returns null when nothing is cached under "statistics"; otherwise it parses with the
        // date format from CustomGsonBuilder.
        return statistics == null ? null : new CustomGsonBuilder().create().fromJson(statistics, Statistics.class);
    }

    private SharedPreferences settings() {
        return getSharedPreferences(SETTINGS_STORAGE, MODE_PRIVATE);
    }
}
