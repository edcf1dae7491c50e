/*
 * Stands in for the KKT driver library and the register: the real library and hardware cannot be had here,
 * so this class is the driver plus ONE register emulated in memory (its state is in the public fields).
 */
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Fptr implements IFptr {
    // Error codes of this stand-in (descriptions are set with them).
    public static final int E_NO_CONNECTION = 2, E_BOOT_MODE = 11, E_NOT_SUPPORTED = 13, E_INVALID_PARAM = 21,
            E_UNKNOWN_SETTING = 22, E_JSON = 30, E_UNKNOWN_TASK = 31, E_NO_FN = 40, E_NO_PAPER = 44,
            E_COVER_OPENED = 45, E_SHIFT_OPENED = 68, E_SHIFT_CLOSED = 69, E_LOG = 99;

    // Parameter ids.
    private static final int P_DATA_TYPE = 65587, P_MODEL_NAME = 65603, P_SERIAL = 65559, P_PAPER = 65594,
            P_COVER = 65595, P_DATE_TIME = 65590, P_FN_PRESENT = 65662, P_LICENSE_NUMBER = 65610,
            P_RECORD_INDEX = 65933, P_LICENSE_ENTERED = 65611, P_LICENSE_VALID = 65934, P_RECORDS_COUNT = 65614,
            P_FN_DATA_TYPE = 65622, P_DOCUMENTS_COUNT = 65625, P_DOCUMENT_NUMBER = 65598,
            P_COMMAND_BUFFER = 65557, P_ANSWER_BUFFER = 65558, P_JSON = 65645, P_SHIFT_AUTO_OPENED = 65743,
            P_SETTING_ID = 65650, P_SETTING_VALUE = 65651, P_MAPPING_NAME = 65652, P_MAPPING_VALUE = 65653,
            P_SCRIPT_CODE = 65773, P_SCRIPT_NAME = 65762, P_SCRIPT_TYPE = 65775;

    private static final Gson GSON = new Gson();
    private static final String LOG_TAG = "FiscalPrinter";
    private static final String FIRMWARE_VERSION = "5.8.0";

    // The emulated register's state.
    public boolean online = true;
    public boolean bootMode = false;
    public String modelName = "Эмулятор ККТ";
    public String serial = "00000000000001";
    public boolean paperPresent = true;
    public boolean coverOpened = false;
    public boolean fnPresent = true;
    public long fnMemoryLeftKb = 2048;
    public Date fnValidTill = new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
    public Set<Integer> licences = new HashSet<>();
    public boolean canMergeItems = true;
    public boolean shiftOpened = false;
    public int notSentCount = 0;
    public final Map<String, String> scripts = new HashMap<>();
    public final Map<String, Integer> scriptKinds = new HashMap<>();
    public final Map<String, String> deviceSettings = new LinkedHashMap<>();

    private final Context context;
    private final Map<Integer, Object> params = new HashMap<>();
    private final Map<String, String> stagedSingleSettings = new LinkedHashMap<>();
    private final Map<String, String> stagedDeviceSettings = new LinkedHashMap<>();
    private final Map<String, JsonObject> parametersByNumber = new HashMap<>();
    private final JsonArray guiMapping;
    private JsonObject settings = defaultSettings();
    private boolean opened = false;
    private int errorCode = 0;
    private String errorDescription = "";
    private long documentNumber = 0, shiftNumber = 0, receiptNumber = 0, firstNotSentNumber = 0;
    private Date firstNotSentDate = null;

    public Fptr(Context context) {
        this.context = context;
        guiMapping = buildMapping();
    }

    public String version() { return "10.10.7.0"; }

    // ---- connection and errors ----

    public synchronized int open() {
        if (!online) {
            log(LOG_TAG, 0, "open: ККТ не отвечает");
            return fail(E_NO_CONNECTION, "Соединение с ККТ не установлено");
        }
        opened = true;
        log(LOG_TAG, 2, "open: соединение установлено, настройки " + settings);
        return ok();
    }

    public synchronized int close() {
        opened = false;
        log(LOG_TAG, 2, "close: соединение закрыто");
        return ok();
    }

    public synchronized boolean isOpened() { return opened; }
    public synchronized int errorCode() { return errorCode; }
    public synchronized String errorDescription() { return errorDescription; }

    private int ok() {
        errorCode = 0;
        errorDescription = "";
        return 0;
    }

    private int fail(int code, String description) {
        errorCode = code;
        errorDescription = description;
        return -1;
    }

    /** 0 when the register can be talked to in its normal mode, else -1 with the error set. */
    private int checkRegister() {
        if (!opened || !online) return fail(E_NO_CONNECTION, "Соединение с ККТ не установлено");
        if (bootMode) return fail(E_BOOT_MODE, "Нет связи с ККТ: ККТ находится в режиме загрузчика");
        return ok();
    }

    // ---- driver settings ----

    private static JsonObject defaultSettings() {
        return JsonParser.parseString("{'Port': 1, 'ComFile': '/dev/ttyS0', 'BaudRate': 115200,"
                + "'IPAddress': '127.0.0.1', 'IPPort': 5555, 'MACAddress': '', 'OfdChannel': 0,"
                + "'MergeReceiptItems': 0, 'AutoTimeSync': false, 'LibraryPath': ''}").getAsJsonObject();
    }

    public synchronized String getSettings() { return settings.toString(); }

    public synchronized int setSettings(String json) {
        JsonObject given;
        try {
            given = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(E_INVALID_PARAM, "Неверные настройки драйвера: ожидается JSON-объект");
        }
        settings = defaultSettings();
        for (Map.Entry<String, JsonElement> e : given.entrySet()) {
            settings.add(e.getKey(), e.getValue());
        }
        return ok();
    }

    public synchronized String getSingleSetting(String key) {
        JsonElement e = settings.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public synchronized void setSingleSetting(String key, String value) {
        stagedSingleSettings.put(key, value == null ? "" : value);
    }

    public synchronized int applySingleSettings() {
        JsonObject next = settings.deepCopy();
        Map<String, String> staged = new LinkedHashMap<>(stagedSingleSettings);
        stagedSingleSettings.clear();
        for (Map.Entry<String, String> e : staged.entrySet()) {
            // the value keeps the JSON type the key already has (number, boolean, else string)
            JsonElement current = next.get(e.getKey());
            JsonPrimitive old = current instanceof JsonPrimitive ? (JsonPrimitive) current : null;
            String value = e.getValue();
            Number number = parseNumber(value);
            if (old != null && old.isNumber() && number != null) {
                next.addProperty(e.getKey(), number);
            } else if (old != null && old.isBoolean() && value.matches("true|false|1|0")) {
                next.addProperty(e.getKey(), value.equals("true") || value.equals("1"));
            } else if (old == null || old.isString()) {
                next.addProperty(e.getKey(), value);
            } else {
                return fail(E_INVALID_PARAM, "Неверное значение настройки " + e.getKey() + ": " + value);
            }
        }
        settings = next;
        return ok();
    }

    private static Number parseNumber(String value) {
        try {
            if (value.trim().matches("-?\\d{1,18}")) return Long.valueOf(value.trim());
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- parameters (inputs and outputs share one map) ----

    public synchronized void setParam(int paramId, int value) { params.put(paramId, (long) value); }
    public synchronized void setParam(int paramId, String value) { params.put(paramId, value == null ? "" : value); }
    public synchronized void setParam(int paramId, boolean value) { params.put(paramId, value); }

    public synchronized void setParam(int paramId, byte[] value) {
        params.put(paramId, value == null ? new byte[0] : value.clone());
    }

    public synchronized String getParamString(int paramId) {
        Object o = params.get(paramId);
        return o instanceof String || o instanceof Number || o instanceof Boolean ? String.valueOf(o) : "";
    }

    public synchronized long getParamInt(int paramId) {
        Object o = params.get(paramId);
        Number n = o instanceof Number ? (Number) o : o instanceof String ? parseNumber((String) o) : null;
        return n != null ? n.longValue() : Boolean.TRUE.equals(o) ? 1 : 0;
    }

    public synchronized boolean getParamBool(int paramId) {
        Object o = params.get(paramId);
        return o instanceof Boolean ? (Boolean) o : o instanceof Number && ((Number) o).longValue() != 0;
    }

    public synchronized Date getParamDateTime(int paramId) {
        Object o = params.get(paramId);
        return o instanceof Date ? new Date(((Date) o).getTime()) : new Date(0);
    }

    public synchronized byte[] getParamByteArray(int paramId) {
        Object o = params.get(paramId);
        return o instanceof byte[] ? ((byte[]) o).clone() : new byte[0];
    }

    // ---- queries and commands ----

    public synchronized int queryData() {
        if (checkRegister() < 0) return -1;
        long type = getParamInt(P_DATA_TYPE);
        if (type == 0) {
            params.put(P_MODEL_NAME, modelName == null ? "" : modelName);
            params.put(P_SERIAL, serial == null ? "" : serial);
            params.put(P_PAPER, paperPresent);
            params.put(P_COVER, coverOpened);
            params.put(P_DATE_TIME, new Date());
            params.put(P_FN_PRESENT, fnPresent);
        } else if (type == 4) {
            boolean present = licences != null && licences.contains((int) getParamInt(P_LICENSE_NUMBER));
            boolean found = present && getParamInt(P_RECORD_INDEX) == 0;
            params.put(P_RECORDS_COUNT, present ? 1L : 0L);
            params.put(P_LICENSE_ENTERED, found);
            params.put(P_LICENSE_VALID, found);
        } else if (type != 41) {
            return fail(E_INVALID_PARAM, "Неверный тип запроса (параметр 65587): " + type);
        }
        return ok();
    }

    public synchronized int fnQueryData() {
        if (checkRegister() < 0) return -1;
        if (!fnPresent) return fail(E_NO_FN, "ФН отсутствует");
        long type = getParamInt(P_FN_DATA_TYPE);
        if (type == 1) {
            // the first not sent document is remembered when it is made; else (count set from outside) guessed
            boolean any = notSentCount > 0, known = any && firstNotSentDate != null;
            params.put(P_DOCUMENTS_COUNT, (long) Math.max(0, notSentCount));
            params.put(P_DOCUMENT_NUMBER,
                    !any ? 0 : known ? firstNotSentNumber : Math.max(1, documentNumber - notSentCount + 1));
            // no document: 1970-01-01 00:00 of the register's local clock, as the main screen reads it
            params.put(P_DATE_TIME, !any ? new Date(-java.util.TimeZone.getDefault().getRawOffset()) : known ? new Date(firstNotSentDate.getTime()) : new Date());
        } else if (type == 8) {
            params.put(P_DATE_TIME, fnValidTill == null ? new Date(0) : new Date(fnValidTill.getTime()));
        } else {
            return fail(E_INVALID_PARAM, "Неверный тип запроса к ФН (параметр 65622): " + type);
        }
        return ok();
    }

    public synchronized int runCommand() {
        byte[] command = getParamByteArray(P_COMMAND_BUFFER);
        params.put(P_ANSWER_BUFFER, new byte[0]);
        if (!opened || !online) return fail(E_NO_CONNECTION, "Соединение с ККТ не установлено");
        boolean bootQuery = command.length == 2 && (command[0] & 0xff) == 0xE4 && command[1] == 0x31;
        if (bootMode) {
            if (!bootQuery) return checkRegister();
            // result 0, bootloader version 5.0.0.1, the rest reserved
            params.put(P_ANSWER_BUFFER, new byte[]{0, 5, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0});
            return ok();
        }
        if (command.length == 2 && command[0] == 0x34 && command[1] == 0x3D) {
            if (!fnPresent) return fail(E_NO_FN, "ФН отсутствует");
            byte[] answer = new byte[11];
            for (int i = 0; i < 4; i++) {
                answer[6 + i] = (byte) (fnMemoryLeftKb >>> (8 * i));
            }
            params.put(P_ANSWER_BUFFER, answer);
            return ok();
        }
        return fail(E_NOT_SUPPORTED, "Команда не поддерживается ККТ");
    }

    // ---- JSON tasks ----

    public synchronized int processJson() {
        String task = getParamString(P_JSON);
        params.put(P_SHIFT_AUTO_OPENED, false);
        params.put(P_JSON, "");
        log(LOG_TAG, 2, "processJson: " + task);
        int result = executeJson(task);
        log(LOG_TAG, result == 0 ? 2 : 0, result == 0 ? "processJson: ответ " + getParamString(P_JSON)
                : "processJson: ошибка " + errorCode + " (" + errorDescription + ")");
        return result;
    }

    private int executeJson(String task) {
        if (checkRegister() < 0) return -1;
        JsonObject json;
        try {
            json = JsonParser.parseString(task).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(E_JSON, "Неверный формат JSON-задания");
        }
        JsonElement typeElement = json.get("type");
        if (!(typeElement instanceof JsonPrimitive)) return fail(E_JSON, "В JSON-задании не указан тип (\"type\")");
        String type = typeElement.getAsString();
        JsonObject answer = new JsonObject();
        switch (type) {
            case "getDeviceInfo":
                answer.add("deviceInfo", deviceInfo());
                break;
            case "getDeviceStatus":
                answer.add("deviceStatus", deviceStatus());
                break;
            case "openShift":
                if (shiftOpened) return fail(E_SHIFT_OPENED, "Смена открыта - операция невозможна");
                if (checkPrinting() < 0) return -1;
                answer.add("fiscalParams", openShiftDocument());
                break;
            case "closeShift":
                if (!shiftOpened) return fail(E_SHIFT_CLOSED, "Смена закрыта - операция невозможна");
                if (checkPrinting() < 0) return -1;
                shiftOpened = false;
                answer.add("fiscalParams", newDocument());
                break;
            case "sell":
            case "sellReturn":
            case "buy":
            case "buyReturn":
                if (checkPrinting() < 0) return -1;
                if (!shiftOpened) {
                    openShiftDocument();
                    params.put(P_SHIFT_AUTO_OPENED, true);
                }
                JsonObject fiscalParams = newDocument();
                fiscalParams.addProperty("fiscalReceiptNumber", ++receiptNumber);
                answer.add("fiscalParams", fiscalParams);
                break;
            default:
                return fail(E_UNKNOWN_TASK, "Неизвестный тип JSON-задания: " + type);
        }
        params.put(P_JSON, answer.toString());
        return ok();
    }

    /** Fiscal documents need the FN, a closed cover and paper. */
    private int checkPrinting() {
        if (!fnPresent) return fail(E_NO_FN, "ФН отсутствует");
        if (coverOpened) return fail(E_COVER_OPENED, "Открыта крышка ККТ");
        return paperPresent ? ok() : fail(E_NO_PAPER, "Нет бумаги");
    }

    private JsonObject openShiftDocument() {
        shiftOpened = true;
        shiftNumber++;
        receiptNumber = 0;
        return newDocument();
    }

    /** Registers the next fiscal document; it stays not sent to the OFD. */
    private JsonObject newDocument() {
        Date now = new Date();
        documentNumber++;
        if (notSentCount <= 0) {
            notSentCount = 0;
            firstNotSentNumber = documentNumber;
            firstNotSentDate = now;
        }
        notSentCount++;
        return object("fiscalDocumentNumber", documentNumber, "fiscalDocumentDateTime", isoDate(now),
                "fnNumber", "9999000000000001", "shiftNumber", shiftNumber);
    }

    private JsonObject deviceInfo() {
        return object("modelName", modelName, "serial", serial, "firmwareVersion", FIRMWARE_VERSION,
                "configurationVersion", FIRMWARE_VERSION, "ffdVersion", "1.2", "fnFfdVersion", "1.2",
                "receiptLineLength", 48, "receiptLineLengthPix", 576);
    }

    private JsonObject deviceStatus() {
        return object("shift", shiftOpened ? "opened" : "closed", "shiftNumber", shiftNumber,
                "paperPresent", paperPresent, "coverOpened", coverOpened, "fnPresent", fnPresent,
                "fnFiscal", fnPresent, "fiscal", true, "blocked", false, "cashDrawerOpened", false,
                "currentDateTime", isoDate(new Date()));
    }

    /** A JSON object from key, value, key, value, ... */
    private static JsonObject object(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return object;
    }

    private static String isoDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(date);
    }

    // ---- the register's parameter table ----

    public synchronized int readDeviceSetting() {
        if (checkRegister() < 0) return -1;
        String number = getParamString(P_SETTING_ID);
        String value = deviceSettings.get(number);
        if (value == null) return fail(E_UNKNOWN_SETTING, "Неизвестный параметр ККТ: " + number);
        params.put(P_SETTING_VALUE, value);
        return ok();
    }

    public synchronized int writeDeviceSetting() {
        if (checkRegister() < 0) return -1;
        String number = getParamString(P_SETTING_ID);
        if (!deviceSettings.containsKey(number)) return fail(E_UNKNOWN_SETTING, "Неизвестный параметр ККТ: " + number);
        Object value = params.get(P_SETTING_VALUE);
        if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        } else if (!(value instanceof String) && !(value instanceof Number)) {
            return fail(E_INVALID_PARAM, "Не задано значение параметра ККТ " + number);
        }
        stagedDeviceSettings.put(number, String.valueOf(value));
        return ok();
    }

    public synchronized int commitSettings() {
        if (checkRegister() < 0) return -1;
        for (Map.Entry<String, String> e : stagedDeviceSettings.entrySet()) {
            JsonObject parameter = parametersByNumber.get(e.getKey());
            if (parameter != null && !isValid(parameter, e.getValue())) {
                stagedDeviceSettings.clear();
                return fail(E_INVALID_PARAM, "Недопустимое значение параметра ККТ " + e.getKey() + " ("
                        + parameter.get("name").getAsString() + "): \"" + e.getValue() + "\"");
            }
        }
        deviceSettings.putAll(stagedDeviceSettings);
        stagedDeviceSettings.clear();
        return ok();
    }

    private static boolean isValid(JsonObject parameter, String value) {
        try {
            switch (parameter.get("type").getAsString()) {
                case "int":
                    long number = Long.parseLong(value);
                    return (!parameter.has("min") || number >= parameter.get("min").getAsLong())
                            && (!parameter.has("max") || number <= parameter.get("max").getAsLong());
                case "list":
                    for (JsonElement item : parameter.getAsJsonArray("values")) {
                        String key = item.getAsJsonObject().get("key").getAsString();
                        if (key.equals(value) || Double.parseDouble(key) == Double.parseDouble(value)) return true;
                    }
                    return false;
                case "bool":
                    return value.equals("0") || value.equals("1");
                case "color":
                    long color = Long.parseLong(value);
                    return color >= 0 && color <= 0xFFFFFF;
                case "string":
                    if (parameter.has("max_length") && value.length() > parameter.get("max_length").getAsInt()) {
                        return false;
                    }
                    return !parameter.has("validator") || !"IPv4".equals(parameter.get("validator").getAsString())
                            || isIpV4(value);
                default:
                    return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isIpV4(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    public synchronized int utilMapping() {
        String name = getParamString(P_MAPPING_NAME);
        params.put(P_MAPPING_VALUE, "");
        if (!"GuiParametersMapping".equals(name)) return fail(E_INVALID_PARAM, "Неизвестная таблица: " + name);
        params.put(P_MAPPING_VALUE, guiMapping.toString());
        return ok();
    }

    /** The mapping (gson reads the single quotes); "value" is a parameter's initial value in the table. */
    private static final String MAPPING = "["
            + "{'section': 'Основные', 'parameters': ["
            + "{'type': 'list', 'number': '1', 'name': 'Скорость обмена с ПК', 'value': '3', 'values': ["
            + "{'key': '0', 'description': '9600 бод'}, {'key': '1', 'description': '19200 бод'},"
            + "{'key': '2', 'description': '57600 бод'}, {'key': '3', 'description': '115200 бод'}],"
            + "'on_change_warning': 'После смены скорости связь с ККТ будет потеряна. "
            + "Измените скорость и в настройках драйвера.'},"
            + "{'type': 'int', 'number': '2', 'name': 'Яркость печати', 'min': 1, 'max': 15, 'value': '8'},"
            + "{'type': 'bool', 'number': '3', 'name': 'Звуковой сигнал', 'value': '1'}]},"
            + "{'section': 'Клише', 'parameters': ["
            + "{'type': 'string', 'number': '10', 'name': 'Строка клише 1', 'max_length': 48,"
            + "'value': 'Добро пожаловать!'},"
            + "{'type': 'string', 'number': '11', 'name': 'Строка клише 2', 'max_length': 48, 'value': ''}]},"
            + "{'section': 'Сеть', 'parameters': ["
            + "{'type': 'string', 'number': '20', 'name': 'IP-адрес ККТ', 'validator': 'IPv4', 'value': '127.0.0.1'},"
            + "{'type': 'string', 'number': '21', 'name': 'Сетевое имя ККТ', 'max_length': 32, 'value': 'kkt'}]},"
            + "{'section': 'Индикация', 'parameters': ["
            + "{'type': 'color', 'number': '30', 'name': 'Цвет подсветки дисплея', 'value': '0'}]},"
            + "{'section': 'Дополнительно', 'parameters': ["
            + "{'type': 'string', 'number': '40', 'name': 'Имя кассира', 'value': 'Кассир'},"
            + "{'type': 'int', 'number': '41', 'name': 'Смещение времени, ч', 'min': -12, 'max': 14, 'value': '3'},"
            + "{'type': 'int', 'number': '42', 'name': 'Таймаут обмена с ОФД, с', 'min': 10, 'max': 60, 'value': '30'}]}]";

    private JsonArray buildMapping() {
        JsonArray mapping = JsonParser.parseString(MAPPING).getAsJsonArray();
        for (JsonElement section : mapping) {
            for (JsonElement element : section.getAsJsonObject().getAsJsonArray("parameters")) {
                JsonObject parameter = element.getAsJsonObject();
                String number = parameter.get("number").getAsString();
                parametersByNumber.put(number, parameter);
                deviceSettings.put(number, parameter.remove("value").getAsString());
            }
        }
        return mapping;
    }

    // ---- log, scripts, merging ----

    /** Appends to the driver's log; leaves the error of the last call as it is unless writing fails. */
    public synchronized int logWrite(String tag, int level, String message) {
        return log(tag, level, message) ? 0 : fail(E_LOG, "Ошибка записи в лог драйвера");
    }

    private boolean log(String tag, int level, String message) {
        String[] levels = {"ERROR", "WARN", "INFO", "DEBUG"};
        String line = String.format(Locale.US, "%s [%s] [%s] %s%n",
                new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US).format(new Date()),
                level >= 0 && level < levels.length ? levels[level] : String.valueOf(level), tag, message);
        try {
            File base = context.getExternalFilesDir(null);
            File dir = new File(base != null ? base : context.getFilesDir(), "drivers10");
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(new File(dir, "fptr10.log"), true), StandardCharsets.UTF_8)) {
                writer.write(line);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public synchronized int uploadDriverScript() {
        String name = getParamString(P_SCRIPT_NAME);
        if (name.isEmpty()) return fail(E_INVALID_PARAM, "Не задано имя скрипта");
        scripts.put(name, getParamString(P_SCRIPT_CODE));
        scriptKinds.put(name, (int) getParamInt(P_SCRIPT_TYPE));
        log(LOG_TAG, 2, "uploadDriverScript: загружен скрипт " + name);
        return ok();
    }

    public synchronized String validateMergePositionsSupport() {
        return canMergeItems ? "" : "ККТ не поддерживает объединение позиций в печатной форме.";
    }
}
