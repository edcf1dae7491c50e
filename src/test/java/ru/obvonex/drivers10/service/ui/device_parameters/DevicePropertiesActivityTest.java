/*
 * Drives the device parameters screens under Robolectric against the emulated register that
 * host.register() returns, then checks what ends up in its deviceSettings map. A typical test
 * opens the main menu, clicks a menu row, builds the section activity from the intent main
 * started, and edits rows through the MaterialDialog each click opens. It then presses back on
 * main and answers the apply question. Row positions and expected values follow the stub's
 * parameter mapping, whose sections are, in order, basic, cliche, network, indication and more.
 * Helpers must run in order: a row is looked up only once bound, and dialog() means the latest
 * dialog, so each step acts on what the previous click opened.
 */
package ru.obvonex.drivers10.service.ui.device_parameters;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.TestHost;
import ru.obvonex.drivers10.service.ui.device_parameters.section.PropertiesActivity;
import ru.obvonex.drivers10.service.ui.device_parameters.section.PropertiesAdapter;
import ru.obvonex.drivers10.service.ui.device_parameters.section.PropertiesFragment;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.BoolProperty;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.Property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePropertiesActivityTest {
    @Rule
    public TestHost host = new TestHost();

    private static DevicePropertiesActivity openMain() {
        // setup() runs the activity through create, start and resume, so its menu list exists
        // before any row is looked up.
        return Robolectric.buildActivity(DevicePropertiesActivity.class).setup().get();
    }

    private static View menu(DevicePropertiesActivity main) {
        // The menu container holds the list as its first child; row() later casts it to
        // RecyclerView.
        return ((ViewGroup) main.findViewById(R.id.menu)).getChildAt(0);
    }

    private static View row(View list, int position) {
        RecyclerView recyclerView = (RecyclerView) list;
        // findViewHolderForAdapterPosition gives null until the list has laid out and bound that
        // position, so the lookup first waits for a holder; a position past the list's end never
        // satisfies the wait.
        TestHost.waitFor(() -> recyclerView.findViewHolderForAdapterPosition(position) != null);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks menu row i and opens the section screen it starts, once the values are read. */
    private static RecyclerView openSection(DevicePropertiesActivity main, int i) {
        return list(sectionScreen(main, i).get());
    }

    private static ActivityController<PropertiesActivity> sectionScreen(DevicePropertiesActivity main, int i) {
        row(menu(main), i).findViewById(R.id.content).performClick();
        // Robolectric records the intent passed to startActivity but launches nothing, so the
        // section activity is built from the intent main recorded; the controller is returned so a
        // test can recreate the screen.
        return Robolectric.buildActivity(PropertiesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static RecyclerView list(PropertiesActivity section) {
        // The section reads its values behind a fragment tagged TAG_PROGRESS_FRAGMENT; the list is
        // taken only after that fragment is gone.
        TestHost.waitFor(() -> section.getSupportFragmentManager().findFragmentByTag("TAG_PROGRESS_FRAGMENT") == null);
        return (RecyclerView) ((ViewGroup) section.findViewById(R.id.content)).getChildAt(0);
    }

    private static MaterialDialog dialog() {
        // Casts the newest dialog, so it throws if the last dialog shown was a plain AlertDialog
        // rather than a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String value(View row) {
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    private static void input(String text) {
        // Whatever the field's input filters leave of the text is what the positive button
        // confirms.
        dialog().getInputEditText().setText(text);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void backAndAnswer(DevicePropertiesActivity main, int button) {
        // Back on main, not on a section, raises the apply question; checking its message makes
        // sure the clicked button belongs to that question and not to another alert.
        main.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Применить изменения?", shadowOf(question).getMessage().toString());
        question.getButton(button).performClick();
    }

    @Test
    public void editedValuesAreWrittenAndCommittedOnApply() {
        host.enableDriver();
        Fptr register = host.register();
        // Seeds parameter 2 with 9 instead of the mapping's 8, so row 1 must show the register's
        // value, not the table default.
        register.deviceSettings.put("2", "9");
        DevicePropertiesActivity main = openMain();

        RecyclerView basic = openSection(main, 0);
        // Parameter 1 holds key 3, which the list row shows as that key's description.
        assertEquals("115200 бод", value(row(basic, 0)));
        assertEquals("9", value(row(basic, 1)));
        // Parameter 3 is a bool that starts as 1, so its box is checked.
        assertTrue(((CheckBox) row(basic, 2).findViewById(R.id.checkBox)).isChecked());
        row(basic, 0).performClick();
        // Dialog row 2 is key 2 of parameter 1, which is why parameter 1 is expected to become
        // "2".
        row(dialog().getRecyclerView(), 2).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick(); // the on-change warning
        row(basic, 1).performClick();
        input("12");
        // Clicking a bool row toggles it from 1 to 0, matching the expected value of key 3.
        row(basic, 2).performClick();
        ((PropertiesActivity) basic.getContext()).onBackPressed();

        RecyclerView cliche = openSection(main, 1);
        // Cliche row 0 is parameter 10; the picture-from-buffer field and button fill the line,
        // which must equal the exact string expected for key 10.
        row(cliche, 0).performClick();
        View view = dialog().getCustomView();
        ((EditText) view.findViewById(R.id.EditPicFromBuffer)).setText("5");
        view.findViewById(R.id.ButtonPicFromBuffer).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        RecyclerView network = openSection(main, 2);
        // Network row 1 is parameter 21, the name limited to 32 characters.
        row(network, 1).performClick();
        input("pos1");

        // the color chooser stays open while the screen is recreated (e.g. turned)
        ActivityController<PropertiesActivity> indication = sectionScreen(main, 3);
        // Row 0 of the indication section is parameter 30, a color; its click opens the chooser
        // before the recreate.
        row(list(indication.get()), 0).performClick();
        // recreate() builds a new activity instance; the chooser must survive it, because
        // findVisible looks it up in the new fragment manager and the selection is handed to the
        // new activity.
        PropertiesActivity section = indication.recreate().get();
        list(section);
        // 0xFF112233 carries an alpha byte and is negative as an int, outside the stub's color
        // range 0..0xFFFFFF; the expected 1122867 (0x112233) shows only the RGB bytes are written.
        section.onColorSelection(ColorChooserDialog.findVisible(section.getSupportFragmentManager(),
                ColorChooserDialog.TAG_PRIMARY), 0xFF112233);

        backAndAnswer(main, AlertDialog.BUTTON_POSITIVE);
        // Settings are compared only once main is finishing, after the apply answer has been
        // handled.
        TestHost.waitFor(main::isFinishing);
        Map<String, String> expected = new HashMap<>();
        expected.put("1", "2");
        expected.put("2", "12");
        expected.put("3", "0");
        expected.put("10", "¶5,left¶");
        expected.put("21", "pos1");
        expected.put("30", String.valueOf(0x112233));
        for (Map.Entry<String, String> e : expected.entrySet()) {
            // The key is the assertion message, so a failure names the parameter that differs;
            // keys not listed, such as 20 and 40, are not compared.
            assertEquals(e.getKey(), e.getValue(), register.deviceSettings.get(e.getKey()));
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSectionBesideMenu() {
        host.enableDriver();
        DevicePropertiesActivity main = openMain();
        // In landscape the click shows the section in R.id.details instead of starting an
        // activity.
        row(menu(main), 0).findViewById(R.id.content).performClick();
        // Both conditions are needed: the fragment may already be attached while the progress
        // fragment is still shown.
        TestHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TAG_PROGRESS_FRAGMENT") == null
                && main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof PropertiesFragment);
        // 8 is the mapping's initial value of parameter 2, row 1 of the basic section.
        assertEquals("8", value(row(((ViewGroup) main.findViewById(R.id.details)).getChildAt(0), 1)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cancelWritesNothing() {
        host.enableDriver();
        // Copied, because the register's own map is the one a write would change.
        Map<String, String> before = new HashMap<>(host.register().deviceSettings);
        DevicePropertiesActivity main = openMain();
        // Toggles parameter 3 so there is a pending change for the negative answer to discard.
        row(openSection(main, 0), 2).performClick();
        backAndAnswer(main, AlertDialog.BUTTON_NEGATIVE);
        TestHost.waitFor(main::isFinishing);
        // The whole map is compared, so no key may change, not only key 3.
        assertEquals(before, host.register().deviceSettings);
    }

    @Test
    public void validatorsRefuseBadInput() {
        host.enableDriver();
        DevicePropertiesActivity main = openMain();
        row(openSection(main, 0), 1).performClick();
        // Parameter 2 allows 1 to 15; after typing 16 the field keeps only 1.
        dialog().getInputEditText().setText("16"); // max 15
        assertEquals("1", dialog().getInputEditText().getText().toString());

        RecyclerView network = openSection(main, 2);
        row(network, 1).performClick();
        dialog().getInputEditText().setText("abcdefghijklmnopqrstuvwxyz0123456789"); // max 32
        // The 36 characters are cut to the first 32.
        assertEquals("abcdefghijklmnopqrstuvwxyz012345", dialog().getInputEditText().getText().toString());
        row(network, 0).performClick();
        // Row 0 is parameter 20 with the IPv4 validator; 300 exceeds 255, so the field must not
        // keep it and confirming stays disabled.
        dialog().getInputEditText().setText("300.1");
        assertFalse(dialog().getInputEditText().getText().toString().startsWith("300"));
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
    }

    @Test
    public void validatorsLetEveryValidValueIn() {
        host.enableDriver();
        DevicePropertiesActivity main = openMain();
        // Section 4 holds parameters 40, 41 and 42, with the limits named on the clicks below.
        RecyclerView more = openSection(main, 4);
        row(more, 0).performClick(); // a string with no length limit
        dialog().getInputEditText().setText("Иванов");
        assertEquals("Иванов", dialog().getInputEditText().getText().toString());

        row(more, 1).performClick(); // from -12 to 14
        dialog().getInputEditText().setText("5");
        TextView lengths = dialog().getView().findViewById(com.afollestad.materialdialogs.R.id.md_minMax);
        // The min/max label of the dialog must not take the library's error color while 5 lies
        // inside -12..14.
        assertNotEquals(main.getResources().getColor(com.afollestad.materialdialogs.R.color.md_edittext_error),
                lengths.getCurrentTextColor());

        row(more, 2).performClick(); // from 10 to 60, typed digit by digit
        // 4 alone is below the minimum 10, yet must be accepted as the start of 45; a filter
        // checking the range on every keystroke would refuse it.
        dialog().getInputEditText().setText("4");
        dialog().getInputEditText().append("5");
        assertEquals("45", dialog().getInputEditText().getText().toString());
        assertTrue(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
    }

    @Test
    public void aRecycledYesNoRowTakesTheStateOfItsNewProperty() {
        BoolProperty unreadable = new BoolProperty("3", "Звуковой сигнал");
        // The disabled property is bound first, so any state it leaves on the holder would carry
        // into the second binding.
        unreadable.setEnabled(false);
        PropertiesAdapter adapter = new PropertiesAdapter(Arrays.asList(unreadable, new BoolProperty("4", "Отрезчик")), null);
        // One holder is created and bound to both positions, as a RecyclerView does when it
        // recycles a row.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(host.app()), Property.TYPE_BOOL);
        Drawable background = holder.itemView.getBackground();
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertTrue(holder.itemView.isEnabled());
        // assertSame checks the row keeps its original background object after both bindings.
        assertSame(background, holder.itemView.getBackground());
    }

    private static String errorOnOpen() {
        // Returns the message of the alert main shows when it cannot open, after confirming it and
        // waiting until main closes.
        DevicePropertiesActivity main = openMain();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(main::isFinishing);
        return shadowOf(error).getMessage().toString();
    }

    @Test
    public void opensOnlyWithDriverOnAndRegisterReachable() {
        // Without host.enableDriver() main refuses to open.
        assertEquals("Драйвер ККТ не активен", errorOnOpen());
        host.enableDriver().processJson("disconnect");
        assertEquals("Нет соединения с ККТ", errorOnOpen());
        host.app().service().processJson("connect");
        // Set after reconnecting, so this case differs from the disconnected one only in the
        // register not answering; with online false the stub's open and checkRegister fail with
        // E_NO_CONNECTION.
        host.register().online = false;
        assertEquals("Потеряна связь с ККТ", errorOnOpen());
    }

    @Test
    public void refusedCommitShowsError() {
        host.enableDriver();
        DevicePropertiesActivity main = openMain();
        // Section 1 row 1 is parameter 11, whose mapping limit is 48 characters.
        row(openSection(main, 1), 1).performClick();
        ((EditText) dialog().getCustomView().findViewById(R.id.clicheEdit))
                .setText("1234567890123456789012345678901234567890123456789"); // 49 > max 48
        // The test expects the dialog to take all 49 characters, leaving the stub's commit check
        // to refuse them.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        CountDownLatch busy = new CountDownLatch(1);
        // On Android AsyncTask.execute runs tasks one at a time on a serial executor, so while
        // this task waits on the latch, tasks queued after it cannot run.
        new AsyncTask<Void, Void, Void>() { // background work started before holds the writing back
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
        try {
            backAndAnswer(main, AlertDialog.BUTTON_POSITIVE);
            // Idling the main looper runs the UI work queued by the answer, so the progress
            // fragment can be checked while the write is held back.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TAG_PROGRESS_FRAGMENT"));
        } finally {
            // Released in finally so the blocking task ends even when an assertion fails.
            busy.countDown();
        }
        // 21 is the stub's E_INVALID_PARAM, which commitSettings returns when a staged value
        // breaks its parameter's limits.
        TestHost.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Не удалось применить параметры: ошибка 21"));
        // A refused commit clears every staged value, so key 11 keeps the value it had in the
        // mapping.
        assertEquals("", host.register().deviceSettings.get("11"));
    }
}
