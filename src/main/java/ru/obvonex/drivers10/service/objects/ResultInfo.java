/*
 * Status record holding an integer error code, zero by default, and a description.
 */
package ru.obvonex.drivers10.service.objects;

public class ResultInfo {
    public int error = 0;
    public String description = "";
}
