/*
 * Stand-in for the KKT driver library's interface (the real library and the register are not to be had here).
 * Only the members that the app calls; Fptr beside it emulates the driver and one register in memory.
 */
package ru.obvonex.drivers10.fptr;

import java.util.Date;

public interface IFptr {
    String version();

    int open();

    int close();

    boolean isOpened();

    int errorCode();

    String errorDescription();

    String getSettings();

    int setSettings(String settings);

    String getSingleSetting(String key);

    void setSingleSetting(String key, String value);

    int applySingleSettings();

    void setParam(int paramId, int value);

    void setParam(int paramId, String value);

    void setParam(int paramId, boolean value);

    void setParam(int paramId, byte[] value);

    String getParamString(int paramId);

    long getParamInt(int paramId);

    boolean getParamBool(int paramId);

    Date getParamDateTime(int paramId);

    byte[] getParamByteArray(int paramId);

    int queryData();

    int fnQueryData();

    int runCommand();

    int processJson();

    int readDeviceSetting();

    int writeDeviceSetting();

    int commitSettings();

    int utilMapping();

    int logWrite(String tag, int level, String message);

    int uploadDriverScript();

    String validateMergePositionsSupport();
}
