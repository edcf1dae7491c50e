package ru.obvonex.drivers10.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.obvonex.drivers10.fptr.Fptr;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out (use it as a JUnit @Rule): prepare() creates DriverService and
 * RpcService and hands their binders to the app's next bindService calls; the app's own code still binds.
 * destroyServices() destroys them as the host does once the app has unbound them; it also runs after each test.
 */
public class TestHost extends ExternalResource {
    /**
     * Controllers created by prepare(), destroyed in after() or by destroyServices().
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    public CustomApplication app() {
        return (CustomApplication) RuntimeEnvironment.getApplication();
    }

    /** The emulated register behind the app's driver. */
    public Fptr register() {
        return (Fptr) app().fptr();
    }

    /**
     * Must run before the app binds; each call adds a fresh pair of services.
     */
    public void prepare() {
        offer(DriverService.class);
        offer(RpcService.class);
    }

    private void offer(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app(), serviceClass);
        // Only created: the binder comes from a direct onBind call and is registered for the app's
        // bind.
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
        services.add(controller);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), controller.get().onBind(intent));
    }

    /**
     * Switches the driver on as the main screen's switch does and waits until the service has opened the register
     * and its monitoring's first pass has reported it (a "disconnect" during that pass may see the register reopened).
     */
    public DriverService enableDriver() {
        prepare();
        app().enable();
        // First the service must be bound and connected, then its first statistics broadcast must
        // report the connection.
        waitFor(() -> app().isServiceActive() && app().service().isConnected());
        waitFor(() -> sentBroadcasts().stream().anyMatch(intent ->
                String.valueOf(intent.getStringExtra(Consts.PARAM_STATISTICS)).contains("\"connectionStatus\":true")));
        return app().service();
    }

    /** A copy of the broadcasts sent so far, taken under the list's lock: the service's threads add to it. */
    public List<Intent> sentBroadcasts() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public void destroyServices() {
        for (ServiceController<? extends Service> controller : services) {
            controller.destroy();
        }
        // Cleared so after() does not destroy services a test has already destroyed.
        services.clear();
    }

    @Override
    protected void after() {
        destroyServices();
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // 15 000 ms deadline; the condition is checked once more after each idle before timing
        // out.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs main-looper tasks posted by the service's threads; this thread is the main
            // looper's.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Waits 10 ms between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
