/*
 * Groups an OfdInfo and a DeviceInfo, each created eagerly so neither starts null.
 */
package ru.obvonex.drivers10.service.objects;

public class Statistics {
    public OfdInfo ofd = new OfdInfo();
    public DeviceInfo device = new DeviceInfo();
}
