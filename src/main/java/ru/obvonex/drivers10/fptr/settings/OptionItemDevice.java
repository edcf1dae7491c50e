/*
 * Row for one paired Bluetooth device; it has no settings key, so it is never loaded or saved, and
 * clicking it copies its address into the MAC field.
 */
package ru.obvonex.drivers10.fptr.settings;

/**
 * Сопряжённое Bluetooth-устройство
 */
public class OptionItemDevice extends OptionItem {
    private final String deviceAddr;

    public OptionItemDevice(String text, String textHint, String deviceAddr) {
        super(null, text, textHint);
        type = itemType.itDevice;
        this.deviceAddr = deviceAddr;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }
}
