package ru.obvonex.drivers10.service.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CustomGsonBuilder {
    // Gson formats a date pattern with Locale.US, so what it writes reads back in any locale
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public Gson create() {
        return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    }
}
