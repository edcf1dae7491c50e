/*
 * Checks the main screen: what it shows from cached statistics and driver settings, and the switch
 * that starts and stops the service. It also covers ignoring statistics broadcast by another
 * package, the service coming back in a new process, the log archive dialog with its save and send
 * choices, and the hidden Wi-Fi address toast. Statistics objects are serialized with
 * CustomGsonBuilder before they reach the app. TestHost supplies the service bindings that
 * Robolectric lacks.
 */
package ru.obvonex.drivers10.service.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.service.CustomApplication;
import ru.obvonex.drivers10.service.DriverService;
import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.TestHost;
import ru.obvonex.drivers10.service.objects.Statistics;
import ru.obvonex.drivers10.service.utils.CustomGsonBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.drivers10.service.TestHost.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The screen's date pattern. Expected dates are built with it in the JVM's default zone rather
     * than written as literals, so they follow the zone the test runs in.
     */
    private static final SimpleDateFormat SCREEN_DATE = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    @Rule
    public TestHost host = new TestHost();

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionsDriverSettingsAndLastStatistics() {
        // Only the fields set here differ from a fresh Statistics. Cover and paper keep their
        // defaults and show as closed and no paper.
        Statistics last = new Statistics();
        last.device.connectionStatus = true;
        last.device.name = "Модель";
        last.device.serial = "123";
        last.device.currentDateTime = new Date(1700000000000L);
        last.ofd.notSentReceiptsCount = 2;
        last.ofd.firstNotSentReceiptNumber = 7;
        last.ofd.firstNotSentReceiptDate = new Date(1690000000000L);
        // Written before the activity is built, with the driver still off, so the screen can only
        // get these values from the cache.
        host.app().writeCache("statistics", new CustomGsonBuilder().create().toJson(last));
        // Port 0 shows as RS232 / UART with the COM file and baud rate; OfdChannel 2 shows as the
        // register's own protocol.
        host.app().fptr().setSettings("{\"Port\": 0, \"ComFile\": \"/dev/ttyS1\", \"BaudRate\": 57600, \"OfdChannel\": 2}");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("10.10.7.0", text(activity, R.id.service_version));
        assertEquals(host.app().fptr().version(), text(activity, R.id.driver_version));
        assertFalse(((Switch) activity.findViewById(R.id.switch_enabled)).isChecked());
        assertEquals("Канал связи: RS232 / UART\nПорт: /dev/ttyS1\nСкорость: 57600\nКанал обмена с ОФД: по протоколу ККТ",
                text(activity, R.id.driver_settings));
        assertEquals("Подключено: Модель, №123", text(activity, R.id.connection_status));
        assertEquals("Крышка закрыта", text(activity, R.id.device_cover));
        assertEquals("Нет бумаги", text(activity, R.id.device_paper));
        assertEquals(SCREEN_DATE.format(new Date(1700000000000L)), text(activity, R.id.device_datetime));
        assertEquals("2", text(activity, R.id.ofd_documents_count));
        assertEquals("№7 (" + SCREEN_DATE.format(new Date(1690000000000L)) + ")", text(activity, R.id.ofd_first_document_info));
        // The internal firmware card stays hidden for this data.
        assertEquals(View.GONE, activity.findViewById(R.id.card_internal_firmware).getVisibility());
    }

    @Test
    public void switchRunsTheServiceWhoseStatisticsReachTheScreen() {
        Fptr register = host.register();
        // The register's state is set before the service connects, so the first statistics already
        // show the open cover.
        register.paperPresent = false;
        register.coverOpened = true;
        // prepare() only offers the services; the switch's own code starts and binds them.
        host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.switch_enabled).performClick();
        waitFor(() -> text(activity, R.id.connection_status).startsWith("Подключено"));

        DriverService service = host.app().service();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Драйвер ККТ запущен", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Подключено: " + register.modelName + ", №" + register.serial, text(activity, R.id.connection_status));
        assertEquals("Крышка открыта", text(activity, R.id.device_cover));
        assertEquals("Нет бумаги", text(activity, R.id.device_paper));
        assertFalse(text(activity, R.id.device_datetime).isEmpty());
        assertEquals("Нет неотправленных документов", text(activity, R.id.ofd_first_document_info));

        // Switching off leaves two unbound connections, one for each service prepare() offered.
        // The register is checked only after destroyServices, which plays the host's part once the
        // app has unbound.
        activity.findViewById(R.id.switch_enabled).performClick();
        assertFalse(host.app().isServiceActive());
        assertEquals(2, shadowOf(host.app()).getUnboundServiceConnections().size());
        host.destroyServices();
        assertFalse(register.isOpened());
    }

    @Test
    public void statisticsBroadcastByAnotherAppAreIgnored() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The package must be installed for createPackageContext to give a context whose
        // broadcasts come from another app.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(activity.getPackageManager()).installPackage(other);
        Statistics forged = new Statistics();
        forged.device.connectionStatus = true;
        forged.device.name = "Чужая ККТ";
        host.app().createPackageContext("org.example.other", 0).sendBroadcast(new Intent("UPDATE_STATISTICS")
                .putExtra("PARAM_STATISTICS", new CustomGsonBuilder().create().toJson(forged)));
        // Delivers the broadcast. The screen keeps its empty state, and the app stores no
        // statistics from it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Нет связи с ККТ", text(activity, R.id.connection_status));
        assertNull(host.app().getLastStatistics());
    }

    @Test
    public void aNewStartOfTheProcessBringsTheServiceBackWhenItWasOn() {
        host.enableDriver();
        // Destroys the services as when the process ends.
        host.destroyServices();

        host.prepare();
        // The fresh CustomApplication uses the same base context, so it reads what the first one
        // stored; only its onCreate can bring the service back.
        CustomApplication restarted = new CustomApplication();
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, host.app().getBaseContext()));
        restarted.onCreate();
        waitFor(() -> restarted.isServiceActive() && restarted.service().isConnected());
    }

    @Test
    public void archivesTheLogsThenSavesOrSendsTheArchive() throws Exception {
        // Writes one log line, so the archive has an fptr10.log to hold.
        host.app().fptr().logWrite("test", 0, "строка лога");
        shadowOf(host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The archive is built in the app's external files folder first. Saving moves it to the
        // storage root, as the last two assertions show.
        File zip = new File(activity.getExternalFilesDir(null), "drivers10.zip");

        activity.findViewById(R.id.zip_logs).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        try (ZipFile archive = new ZipFile(zip)) {
            assertNotNull(archive.getEntry("fptr10.log"));
        }

        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        // NEGATIVE sends the archive. With no app resolving ACTION_SEND for application/zip, only
        // a toast appears; once one is registered, a chooser is started.
        choice.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("Файл невозможно отправить. Нет доступных приложений", ShadowToast.getTextOfLatestToast());

        Intent share = new Intent(Intent.ACTION_SEND).setType("application/zip");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "Send";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, mail);
        choice.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // POSITIVE saves the archive: it opens a second dialog whose POSITIVE starts the copy. A
        // progress dialog comes first, then the AlertDialog with the result.
        choice.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != choice);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "drivers10.zip");
        waitFor(() -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class); // the message after the progress
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("успешно записан"));
        assertTrue(saved.exists());
        assertFalse(zip.exists());
    }

    @Test
    public void tenTapsOnTheInfoCardShowTheWifiAddress() throws Exception {
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) host.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Nine taps show nothing; the toast comes on the tenth.
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.info_card).performClick();
        }
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.info_card).performClick();
        assertEquals("WiFi: 127.0.0.1", ShadowToast.getTextOfLatestToast());
    }
}
