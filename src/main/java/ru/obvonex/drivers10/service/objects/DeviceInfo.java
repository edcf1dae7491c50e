/*
 * Plain mutable snapshot of device state: connection flags, identity strings, cover and paper
 * flags, a clock reading and two state strings.
 */
package ru.obvonex.drivers10.service.objects;

import java.util.Date;

public class DeviceInfo {
    public boolean connectionStatus = false;
    public boolean userDisconnect = false;   
    public String name = "";
    public String serial = "";
    public boolean coverOpened = false;
    public boolean paperPresent = false;
    /**
     * Unlike the other fields here, this starts as null, so readers must check it before use.
     */
    public Date currentDateTime = null;
    public String mergeReceiptItemsState = "";
    public String autoTimeSyncState = "";
}
