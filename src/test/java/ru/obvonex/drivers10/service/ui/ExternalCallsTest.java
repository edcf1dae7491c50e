/*
 * Covers the ways other apps reach the driver. TaskActivity takes a JSON request in the
 * PARAM_REQUEST extra and returns the answer in PARAM_RESULT. GetInfoActivity answers at once with
 * versions and service state. A socket server on port 15000 exchanges NUL-terminated strings;
 * connect() and call() form a small client for it. The last test uses that client for tasks, for
 * the getLastResult, connect and disconnect commands, and for a method call that drops the
 * connection.
 */
package ru.obvonex.drivers10.service.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.drivers10.service.TestHost.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ExternalCallsTest {
    @Rule
    public TestHost host = new TestHost();

    /**
     * Waits until the activity has finished itself; result() then reads what it returned.
     */
    private Activity runTask(String request) {
        Intent intent = new Intent(host.app(), TaskActivity.class).putExtra("PARAM_REQUEST", request);
        Activity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        return activity;
    }

    private static JsonObject result(Activity activity) {
        return JsonParser.parseString(shadowOf(activity).getResultIntent().getStringExtra("PARAM_RESULT")).getAsJsonObject();
    }

    @Test
    public void taskActivityRunsTheTaskOnlyWhileTheDriverIsOn() {
        // With the driver off, the request is not run: the caller gets RESULT_CANCELED and an
        // error object with code 1 and the message that the service is not active.
        Activity off = runTask("{\"type\": \"getDeviceStatus\"}");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(off).getResultCode());
        assertEquals(1, result(off).getAsJsonObject("result").get("error").getAsInt());
        assertEquals("Сервис драйвера ККТ не активен", result(off).getAsJsonObject("result").get("description").getAsString());

        host.enableDriver();
        Activity on = runTask("{\"type\": \"getDeviceStatus\"}");
        assertEquals(Activity.RESULT_OK, shadowOf(on).getResultCode());
        assertEquals("closed", result(on).getAsJsonObject("deviceStatus").get("shift").getAsString());

        // The register refuses to close a shift that is not open, and its own error code passes
        // through to the caller.
        Activity refused = runTask("{\"type\": \"closeShift\"}");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals(host.register().errorCode(), result(refused).getAsJsonObject("result").get("error").getAsInt());
    }

    @Test
    public void getInfoActivityGivesTheAppInfo() {
        host.enableDriver();
        // No waiting is needed here: the result is already set when setup() returns.
        Activity activity = Robolectric.buildActivity(GetInfoActivity.class).setup().get();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonObject info = result(activity);
        assertEquals("10.10.7.0", info.getAsJsonObject("data").get("serviceVersion").getAsString());
        assertEquals(host.app().fptr().version(), info.getAsJsonObject("data").get("driverVersion").getAsString());
        assertTrue(info.getAsJsonObject("data").get("serviceActive").getAsBoolean());
        assertEquals(0, info.getAsJsonObject("result").get("error").getAsInt());
    }

    private static Socket connect() throws InterruptedException {
        // The server may not be listening yet after the driver is enabled. The connect is retried
        // every 10 ms, 500 times, for about 5 s in all.
        for (int i = 0; i < 500; i++) {
            try {
                return new Socket("127.0.0.1", 15000);
            } catch (IOException e) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("port 15000 is not listening");
    }

    /**
     * Sends the request plus a NUL byte, then reads byte by byte up to the next NUL. A return of
     * null means the server closed the stream first. The bytes are decoded together at the end, so
     * a multi-byte UTF-8 character is never split.
     */
    private static String call(Socket socket, String request) throws IOException {
        socket.getOutputStream().write((request + "\0").getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int b = in.read(); b != 0; b = in.read()) {
            if (b == -1) {
                return null;
            }
            answer.write(b);
        }
        return answer.toString("UTF-8");
    }

    /** Other hosts reach this machine through its addresses other than loopback. */
    private static void assertClosedToTheNetwork() throws IOException {
        // Tries port 15000 on each non-loopback address with a 1 s timeout. An accepted connection
        // fails the test; a refusal or a timeout passes.
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (!address.isLoopbackAddress()) {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, 15000), 1000);
                        fail("port 15000 answers on " + address);
                    } catch (IOException refused) {
                        // only apps on this device may call
                    }
                }
            }
        }
    }

    @Test
    public void socketServerAnswersTasksAndReopensAfterAConnectionLosingMethod() throws Exception {
        host.enableDriver();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (Socket socket = connect()) {
            assertClosedToTheNetwork();
            // Before any task there is no last result, and the server answers with this error
            // code.
            assertEquals(241, JsonParser.parseString(call(socket, "getLastResult")).getAsJsonObject()
                    .getAsJsonObject("result").get("error").getAsInt());
            String info = call(socket, "{\"type\": \"getDeviceInfo\"}");
            assertTrue(info.contains(host.register().serial));
            assertEquals(info, call(socket, "getLastResult"));
            // Malformed JSON gets an error answer, and the same connection still serves the
            // commands that follow.
            assertTrue(call(socket, "{\"type\": ").contains("\"error\""));

            call(socket, "disconnect");
            // The disconnect command has closed the register by the time its answer arrives.
            assertFalse(host.register().isOpened());
            // the next monitoring pass (every 10 s) tells the main screen
            waitFor(() -> ((TextView) main.findViewById(R.id.connection_status)).getText().toString().equals("Отключено пользователем"));
            assertTrue(call(socket, "connect").contains("Successfully connected"));
            assertTrue(host.register().isOpened());

            String dropped;
            try {
                // Rebooting the device drops this connection. It ends either with end of stream,
                // which gives null, or with a reset, which is counted the same way.
                dropped = call(socket, "{\"type\": \"methodCall\", \"methodName\": \"libfptr_device_reboot\"}");
            } catch (SocketException reset) {
                dropped = null;
            }
            assertEquals(null, dropped);
        }
        // the server opens the port again
        String status = null;
        // Makes up to 100 fresh connections, each retried for about 5 s by connect(). A reset
        // means the attempt reached the old port while it was still closing.
        for (int i = 0; status == null && i < 100; i++) {
            try (Socket socket = connect()) {
                status = call(socket, "{\"type\": \"getDeviceStatus\"}");
            } catch (SocketException reset) {
                // made while the old port was closing
            }
        }
        assertTrue(status.contains("deviceStatus"));
    }
}
