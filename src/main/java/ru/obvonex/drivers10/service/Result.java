/*
 * Outcome of a driver call: error code 0 means success with an optional data string, and any other
 * code is an error with a description. toString gives success as the raw data and an error as a
 * JSON object with a "result" member holding code and description, plus the data under "data" when
 * present.
 */
package ru.obvonex.drivers10.service;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class Result {
    private final int errorCode;
    private final String errorDescription;
    private final String data;

    public Result(String data) {
        this(0, "", data);
    }

    public Result(Exception e) {
        this(e, null);
    }

    public Result(Exception e, String data) {
        // A DriverException keeps its own code and any other exception becomes -1; a null message
        // becomes the text "null" through String.valueOf.
        this(e instanceof DriverException ? ((DriverException) e).getCode() : -1, String.valueOf(e.getMessage()), data);
    }

    public Result(int code, String description, String data) {
        this.errorCode = code;
        this.errorDescription = description;
        this.data = data;
    }

    public boolean isError() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getData() {
        return data;
    }

    public int getActivityResultCode() {
        return isError() ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    }

    @Override
    public String toString() {
        if (!isError()) {
            // Success is never wrapped in JSON, and null data becomes an empty string.
            return data == null ? "" : data;
        }
        JsonObject error = new JsonObject();
        error.addProperty("error", errorCode);
        error.addProperty("description", errorDescription);
        JsonObject root = new JsonObject();
        root.add("result", error);
        // E.g. error 1 with description "x" and no data gives
        // {"result":{"error":1,"description":"x"}}; data that fails to parse is added as a JSON
        // string instead.
        if (data != null && !data.isEmpty()) {
            JsonElement answer;
            try {
                answer = JsonParser.parseString(data);
            } catch (Exception e) {
                answer = new JsonPrimitive(data);
            }
            root.add("data", answer);
        }
        return root.toString();
    }
}
