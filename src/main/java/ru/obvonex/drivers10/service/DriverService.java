/*
 * Driver service that hands out a local binder returning the service itself, so code in the same
 * process can call it directly; a firmware flash request always gets error 1, saying the app holds
 * no built-in firmware.
 */
package ru.obvonex.drivers10.service;

import android.os.Binder;
import android.os.IBinder;

public class DriverService extends BaseDriverService {
    private final DriverServiceBinder binder = new DriverServiceBinder();

    public class DriverServiceBinder extends Binder {
        public DriverService getService() {
            return DriverService.this;
        }
    }

    @Override
    IBinder getBinder() {
        return binder;
    }

    @Override
    public Result flashInternalFirmware() {
        return new Result(new DriverException(1, "Приложение не содержит встроенной прошивки ККТ"));
    }
}
