/*
 * Lazily created, process-wide record of whether a raw resource named Consts.FIRMWARE_FILE_BASE
 * exists in the app package; the version getters all return empty strings.
 */
package ru.obvonex.drivers10.service;

import android.content.Context;

/**
 * The firmware of a built-in register that the app may carry as the raw resource Consts.FIRMWARE_FILE_BASE.
 * This build carries none.
 */
public class InternalFirmwareInfo {
    private static InternalFirmwareInfo instance;
    private final boolean hasInternalFirmware;

    private InternalFirmwareInfo(Context context) {
        // getIdentifier returns 0 when no such resource exists, and the lookup runs once per
        // process.
        hasInternalFirmware = context.getResources().getIdentifier(Consts.FIRMWARE_FILE_BASE, "raw", context.getPackageName()) != 0;
    }

    public static synchronized InternalFirmwareInfo getInstance(Context context) {
        if (instance == null) {
            // The application context is used instead of the caller's, so an activity passed in is
            // not held by the static instance; synchronized stops concurrent first calls from
            // creating two.
            instance = new InternalFirmwareInfo(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isHasInternalFirmware() {
        return hasInternalFirmware;
    }

    public String getInternalFirmwareVersion() {
        return "";
    }

    public String getInternalFirmwareConfigurationVersion() {
        return "";
    }

    public String getInternalFirmwareBootloaderVersion() {
        return "";
    }

    public String getInternalFirmwareScriptsVersion() {
        return "";
    }
}
