/*
 * Holds shared string constants: three parameter keys, base names for firmware, OTP and boot
 * updater files, four update status values with their storage name, and a device properties
 * storage name with a changed items key.
 */
package ru.obvonex.drivers10.service;

public class Consts {
    public static final String PARAM_REQUEST = "PARAM_REQUEST";
    public static final String PARAM_RESULT = "PARAM_RESULT";
    public static final String PARAM_STATISTICS = "PARAM_STATISTICS";

    public static final String FIRMWARE_FILE_BASE = "firmware";
    public static final String OTP_FILE_BASE = "otp";
    public static final String BOOT_UPDATER_FILE_BASE = "boot_updater";

    public static final String UPDATE_STATUS_STORAGE = "update_status";
    /**
     * Each status constant is a distinct literal, so values can be compared by string equality.
     */
    public static final String STATUS_IN_BOOT = "in_boot";
    public static final String STATUS_UPDATING = "updating";
    public static final String STATUS_FLASHED_IN_BOOT = "flashed_in_boot";
    public static final String STATUS_MIGRATING = "migrating";

    public static final String PROPERTIES_STORAGE = "device_properties";
    public static final String CHANGED_ITEMS = "changed_items";

}
