package ru.obvonex.drivers10.service;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.obvonex.drivers10.service.ui.MainActivity;

/**
 * Starts the app as a user does, under Robolectric (the app's host here): CustomApplication and MainActivity,
 * the driver stand-in behind them; prints the main screen, switches the driver on and prints it again.
 * Not part of the test run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Rule
    public TestHost host = new TestHost();

    /**
     * Prints each visible text with its resource id name, and a switch's state; a hidden view's
     * whole subtree is skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print their text alone.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(id + ((TextView) view).getText() + (view instanceof android.widget.Switch
                    ? ": " + (((android.widget.Switch) view).isChecked() ? "вкл." : "выкл.") : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void mainScreen() {
        // Only offers the services; the switch click below is what enables the driver.
        host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("=== Главный экран");
        print(activity.findViewById(android.R.id.content));

        activity.findViewById(R.id.switch_enabled).performClick();
        // Connecting runs on background threads, so the screen is polled until it reports the
        // connection.
        TestHost.waitFor(() -> ((TextView) activity.findViewById(R.id.connection_status)).getText().toString().startsWith("Подключено"));
        System.out.println("=== Драйвер включён");
        print(activity.findViewById(android.R.id.content));
    }
}
