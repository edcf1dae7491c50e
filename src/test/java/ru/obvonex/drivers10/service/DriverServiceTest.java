/*
 * Exercises DriverService against the emulated register behind TestHost. It covers warnings in the
 * foreground notification, a reconnect racing the monitoring thread, script upload from the
 * library folder, shift broadcasts, errors for bad tasks, and the fake answers given during boot
 * or update. Each test first calls enableDriver(), which waits until the register is open and the
 * first monitoring pass has reported it.
 */
package ru.obvonex.drivers10.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.obvonex.drivers10.fptr.Fptr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.drivers10.service.TestHost.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {
    private static final String OPENED = "ru.obvonex.drivers10.service.EVENT_SHIFT_OPENED";
    private static final String CLOSED = "ru.obvonex.drivers10.service.EVENT_SHIFT_CLOSED";

    @Rule
    public TestHost host = new TestHost();

    /**
     * Keeps the broadcast actions in send order, but only the shift events, so statistics
     * broadcasts don't get in the way.
     */
    private List<String> shiftEvents() {
        return host.sentBroadcasts().stream().map(Intent::getAction)
                .filter(action -> action.contains("EVENT_SHIFT")).collect(Collectors.toList());
    }

    private static String notificationText(DriverService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void warnsWhenTheFnIsNearlyFullOrExpires() {
        Fptr register = host.register();
        // 99 kB of FN memory left triggers the size warning. The 100 kB set below does not, so the
        // second warning can only come from the validity date.
        register.fnMemoryLeftKb = 99;
        DriverService service = host.enableDriver();
        waitFor(() -> notificationText(service).equals(service.getString(R.string.fn_size_done)));

        register.fnMemoryLeftKb = 100;
        // 29 days ahead: 29 × 24 × 60 × 60 × 1000 = 2 505 600 000 ms. That is above int's maximum,
        // hence the long literal.
        register.fnValidTill = new Date(System.currentTimeMillis() + 29L * 24 * 60 * 60 * 1000);
        // The notification follows a new connect, so the service reconnects to read the changed
        // register.
        service.disconnect();
        service.connect();
        waitFor(() -> notificationText(service).equals(service.getString(R.string.fn_done)));
    }

    /**
     * Returns a thread whose current stack holds a frame of the named method, or null. It is used
     * to see that a background connect has reached connectIfNeeded.
     */
    private static Thread threadRunning(String method) {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(frame -> frame.getMethodName().equals(method)))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    @Test
    public void reconnectingWhileAMonitoringPassWaitsForTheServiceDoesNotHang() throws Exception {
        DriverService service = host.enableDriver();
        Thread monitoring = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("MonitoringThread")).findFirst().get();
        // While the test holds the register's monitor, code that synchronizes on the register
        // waits, so the connect started here cannot finish before this block ends.
        synchronized (host.register()) { // the register is busy
            service.connect();
            waitFor(() -> threadRunning("connectIfNeeded") != null); // the connect holds the service's lock and waits
            monitoring.interrupt(); // the next monitoring pass starts now and waits for that lock
            waitFor(() -> monitoring.getState() == Thread.State.BLOCKED);
        }
        // Once the register is released, the monitoring thread that was blocked on the service's
        // lock must end within 5 s instead of staying stuck.
        monitoring.join(5000);
        assertFalse(monitoring.isAlive());
    }

    @Test
    public void uploadsTheScriptsOfTheLibraryFolderOnConnect() throws Exception {
        File folder = new File(host.app().getFilesDir(), "scripts");
        folder.mkdirs();
        try (FileWriter json = new FileWriter(new File(folder, "json_report.js"));
             FileWriter other = new FileWriter(new File(folder, "beep.lua"))) {
            json.write("report();");
            other.write("beep()");
        }
        // The folder is set and applied before the driver starts, so the first connect uploads
        // from it.
        host.app().fptr().setSingleSetting("LibraryPath", folder.getPath());
        host.app().fptr().applySingleSettings();

        host.enableDriver();

        Fptr register = host.register();
        // The file name gives the script name: json_report.js becomes report and beep.lua becomes
        // beep. Each is read back with a trailing newline and its own kind number.
        assertEquals("report();\n", register.scripts.get("report"));
        assertEquals(Integer.valueOf(1), register.scriptKinds.get("report"));
        assertEquals("beep()\n", register.scripts.get("beep"));
        assertEquals(Integer.valueOf(3), register.scriptKinds.get("beep"));
    }

    @Test
    public void shiftTasksAnnounceTheShiftToOtherApps() {
        DriverService service = host.enableDriver();

        assertFalse(service.processJson("{\"type\": \"openShift\"}").isError());
        // A second open fails while the shift is open, and a failed task broadcasts nothing, so
        // only two events are listed.
        assertTrue(service.processJson("{\"type\": \"openShift\"}").isError());
        assertFalse(service.processJson("{\"type\": \"closeShift\"}").isError());
        assertEquals(List.of(OPENED, CLOSED), shiftEvents());

        // a receipt with the shift closed opens it by itself
        assertFalse(service.processJson("{\"type\": \"sell\", \"items\": []}").isError());
        assertEquals(List.of(OPENED, CLOSED, OPENED), shiftEvents());
    }

    @Test
    public void malformedOrUnknownTasksGiveTheDriversError() {
        DriverService service = host.enableDriver();

        // The request is cut off inside the JSON. Only the unknown type is checked for its
        // specific error code.
        Result malformed = service.processJson("{\"type\": ");
        Result unknown = service.processJson("{\"type\": \"noSuchTask\"}");

        assertTrue(malformed.isError());
        assertTrue(unknown.isError());
        assertEquals(Fptr.E_UNKNOWN_TASK, unknown.getErrorCode());
    }

    @Test
    public void inBootOrUpdateTheDeviceInfoAndStatusAreFake() {
        DriverService service = host.enableDriver();
        // commit() writes the flag at once, so the very next task already sees an update in
        // progress.
        host.app().getSharedPreferences(Consts.UPDATE_STATUS_STORAGE, Context.MODE_PRIVATE).edit()
                .putBoolean(Consts.STATUS_UPDATING, true).commit();
        assertTrue(service.processJson("{\"type\": \"getDeviceInfo\"}").getData().contains("\"modelName\":\"BOOT\""));

        host.app().getSharedPreferences(Consts.UPDATE_STATUS_STORAGE, Context.MODE_PRIVATE).edit().clear().commit();
        // With the flag cleared, the register's own boot mode makes the status report blocked.
        host.register().bootMode = true;
        assertTrue(service.processJson("{\"type\": \"getDeviceStatus\"}").getData().contains("\"blocked\":true"));
        host.register().bootMode = false;
        assertFalse(service.processJson("{\"type\": \"getDeviceInfo\"}").getData().contains("BOOT"));
    }
}
