/*
 * Plain mutable holder for two version strings and an active flag, defaulting to empty and false.
 */
package ru.obvonex.drivers10.service.objects;

public class AppInfo {
    public String serviceVersion = "";    
    public String driverVersion = "";
    public boolean serviceActive = false;
}
