/*
 * Pairs an AppInfo payload with a ResultInfo status; both fields start null.
 */
package ru.obvonex.drivers10.service.objects;

public class GetInfoResult {
    public AppInfo data;
    public ResultInfo result;
}
