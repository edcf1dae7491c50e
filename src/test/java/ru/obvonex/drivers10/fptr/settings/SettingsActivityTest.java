/*
 * Drives the driver settings screen end to end. The main screen starts it for a result, the test
 * edits rows found by their labels, then leaves with Back. The result is handed back to the main
 * screen, and the test checks the JSON types, the main screen's summary and the values the driver
 * now holds.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.TestHost;
import ru.obvonex.drivers10.service.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.drivers10.service.TestHost.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsActivityTest {
    @Rule
    public TestHost host = new TestHost();

    private static View row(SettingsActivity activity, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().equals(label)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("нет строки " + label);
    }

    private static void type(SettingsActivity activity, String label, String value) {
        TextView edit = row(activity, label).findViewById(R.id.edit);
        // The field gets focus before its text changes, as with a tap. Focusing a field can act by
        // itself, as the script folder's field shows below.
        edit.requestFocus();
        edit.setText(value);
    }

    @Test
    public void editedSettingsReachTheDriverAndTheMainScreen() {
        host.enableDriver();
        shadowOf(host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.app_settings).performClick();
        // Building SettingsActivity from the very intent MainActivity started lets receiveResult
        // below match that request.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        ((Spinner) row(settings, "Канал связи").findViewById(R.id.spinner)).setSelection(2);
        type(settings, "IP-адрес", "127.0.0.2");
        type(settings, "IP-порт", "7777");
        row(settings, "Автоматическая синхронизация времени").findViewById(R.id.checkBox).performClick();
        // Focusing this field opens a folder dialog instead of taking text. Its positive button
        // keeps the offered folder, which is the external storage root checked at the end.
        row(settings, "Папка скриптов").findViewById(R.id.edit).requestFocus();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        type(settings, "COM-порт", "/dev/ttyS3");
        settings.onBackPressed();

        assertTrue(settings.isFinishing());
        Intent result = shadowOf(settings).getResultIntent();
        JsonObject json = JsonParser.parseString(result.getStringExtra("DEVICE_SETTINGS")).getAsJsonObject();
        // The typed ports and the checkbox must reach the JSON as numbers and a boolean, not as
        // strings.
        assertTrue(json.get("IPPort").getAsJsonPrimitive().isNumber() && json.get("Port").getAsJsonPrimitive().isNumber()
                && json.get("AutoTimeSync").getAsJsonPrimitive().isBoolean());
        // Delivers the result as the host would; after this the summary and the driver's settings
        // both show the edits.
        shadowOf(main).receiveResult(started, shadowOf(settings).getResultCode(), result);

        assertEquals("Канал связи: TCP/IP\nIP-адрес: 127.0.0.2:7777\nКанал обмена с ОФД: не используется",
                ((TextView) main.findViewById(R.id.driver_settings)).getText().toString());
        assertEquals("127.0.0.2", host.app().fptr().getSingleSetting("IPAddress"));
        assertEquals("/dev/ttyS3", host.app().fptr().getSingleSetting("ComFile"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                host.app().fptr().getSingleSetting("LibraryPath"));
        // This message arrives later than the summary, so it is awaited rather than asserted at
        // once.
        waitFor(() -> ((TextView) main.findViewById(R.id.settings_state_info)).getText().toString()
                .contains("Лицензия 19 отсутствует или неактивна."));
    }
}
