/*
 * Drives the settings screens the way the admin menu opens them, and checks what each saves in
 * SQLiteManager's store. It also checks how Login and Main then behave. Before each test the
 * settings and slot tables are initialised and TcnVendIF is bound to the application, as Main does
 * at start. fromMenu calls one menu handler and builds the screen from the intent that handler
 * started. login and loginAsAdmin go through Login's admin path, so saved passwords and lock
 * counts are checked from the user's side.
 */
package com.zenvovan.vend.spring.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import android_serialport_api.BoardStandIn;
import android_serialport_api.SerialPort;

import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.zenvovan.vend.spring.Login;
import com.zenvovan.vend.spring.Main;
import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.helper.Constants;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;
import com.zenvovan.vend.spring.function.slot.DataSlot;
import com.zenvovan.vend.spring.settings.settingmenu.SettingMenuAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Created anew for each test instance, both on the Robolectric application.
     */
    Application app = RuntimeEnvironment.getApplication();
    SQLiteManager db = new SQLiteManager(app);

    @Before
    public void startedAsMainDoes() {
        db.initSettings();
        db.initDataSlot();
        TcnVendIF.getInstance().init(app);
    }

    /** Opens the screen with the admin menu's button handler. */
    private static <T extends Activity> T fromMenu(Consumer<SettingMenuAdmin> button, Class<T> screen) {
        // The menu is set up on its own; the handler must start an activity, or the intent passed
        // on is null.
        SettingMenuAdmin menu = Robolectric.buildActivity(SettingMenuAdmin.class).setup().get();
        button.accept(menu);
        return Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the same Login so that several tries can be chained on one screen.
     */
    private static Login loginAsAdmin(Login login, String password) {
        ((EditText) login.findViewById(R.id.edt_pass_admin)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    private static Login login() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The admin button is clicked before any password is typed.
        login.findViewById(R.id.admin).performClick();
        return login;
    }

    @Test
    public void newAdminPasswordOpensTheAdminMenu() {
        // Handlers take a View, and null is passed because none of them read it here.
        PasswordSettings screen = fromMenu(m -> m.password(null), PasswordSettings.class);
        EditText admin = screen.findViewById(R.id.edt_new_pass_admin);
        screen.findViewById(R.id.save_pass_admin).performClick();
        // Saving an empty field sets this error and the password is not changed.
        assertEquals("Password cannot be empty!", admin.getError().toString());
        admin.setText("4321");
        screen.findViewById(R.id.save_pass_admin).performClick();

        // Once "4321" is saved, the old default "000000" starts nothing.
        Login login = loginAsAdmin(login(), "000000");
        assertNull(shadowOf(login).getNextStartedActivity());
        login = loginAsAdmin(login(), "4321");
        assertEquals(SettingMenuAdmin.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void threeLoginTriesGiveThreeAttempts() {
        // This static flag is reset so that the assertion after saving shows the save set it.
        Constants.hasChangedDefaultVideo = false;
        FunctionSet screen = fromMenu(m -> m.functionset(null), FunctionSet.class);
        // The defaults shown on a fresh install are 9 and 3.
        assertEquals("9", ((EditText) screen.findViewById(R.id.edt_countlock)).getText().toString());
        assertEquals("3", ((EditText) screen.findViewById(R.id.edt_longpress)).getText().toString());
        ((EditText) screen.findViewById(R.id.edt_countlock)).setText("3");
        ((EditText) screen.findViewById(R.id.edt_longpress)).setText("5");
        // The click turns the stored default-video status from "TRUE" to "FALSE".
        screen.findViewById(R.id.default_video).performClick();
        screen.findViewById(R.id.save_function_set).performClick();
        assertEquals(5, db.getSecondLongPressLogo());
        assertEquals("FALSE", db.getDefaultVideoStatus());
        assertTrue(Constants.hasChangedDefaultVideo);

        // With the lock count saved as 3, the field is still enabled after three wrong passwords.
        // The fourth try, even with the right one, starts nothing and disables the field.
        Login login = loginAsAdmin(loginAsAdmin(loginAsAdmin(login(), "1"), "2"), "3");
        assertTrue(login.findViewById(R.id.edt_pass_admin).isEnabled());
        loginAsAdmin(login, "000000");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.findViewById(R.id.edt_pass_admin).isEnabled());
    }

    @Test
    public void slotActiveOnlyLeavesMainOnlyTheActiveSlots() {
        // Adds product P1 and assigns it to slot 5 as "Active", leaving the other 59 slots as
        // initialised.
        db.addBarang("P1", "Cola", "", "5000", null, "", "10", "0", "0");
        db.updateSlot(5, "Active", "P1", 3);
        InformationSet screen = fromMenu(m -> m.informationset(null), InformationSet.class);
        ((EditText) screen.findViewById(R.id.edt_cabang)).setText("B01");
        ((EditText) screen.findViewById(R.id.edt_machine_id)).setText("M7");
        // Checks the active-only box, which is unchecked on a fresh install.
        screen.findViewById(R.id.slot_active_only).performClick();
        screen.findViewById(R.id.save_information_set).performClick();

        Cursor outlet = db.DataCabang();
        assertTrue(outlet.moveToFirst());
        assertEquals("M7", outlet.getString(outlet.getColumnIndex("machine_id")));
        assertEquals("TRUE", db.getFilterSlotActiveOnly());
        // the outlet's branch code has its row; another has none
        assertFalse(db.cekIsiKolom("B01"));
        assertTrue(db.cekIsiKolom("B02"));

        // With the filter on, Main lists only slot 5: one page holding one item.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        GridView grid = (GridView) pager.getChildAt(0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("5", ((DataSlot) grid.getAdapter().getItem(0)).slot);

        // reopened, the record is updated in place
        screen = fromMenu(m -> m.informationset(null), InformationSet.class);
        // Once the outlet is saved, its branch code can no longer be edited, and the box shows the
        // stored filter.
        assertFalse(screen.findViewById(R.id.edt_cabang).isEnabled());
        assertTrue(((CheckBox) screen.findViewById(R.id.slot_active_only)).isChecked());
        // Unchecking and saving again writes "FALSE" into the same record.
        screen.findViewById(R.id.slot_active_only).performClick();
        screen.findViewById(R.id.save_information_set).performClick();
        assertEquals("FALSE", db.getFilterSlotActiveOnly());
    }

    @Test
    public void chosenPortIsTheOneTheSdkOpensNext() throws Exception {
        final CountDownLatch written = new CountDownLatch(1);
        SerialPort.attach("/dev/ttyScreens", new BoardStandIn() {
            @Override
            protected void onReceive(byte[] data) {
                written.countDown();
            }
        });
        try {
            SerialPortSetting screen = fromMenu(m -> m.serialportset(null), SerialPortSetting.class);
            Spinner ports = screen.findViewById(R.id.serial_port);
            // Selects the spinner entry whose text equals the attached port, so the spinner must
            // list it.
            for (int i = 0; i < ports.getCount(); i++) {
                if ("/dev/ttyScreens".equals(ports.getItemAtPosition(i))) {
                    ports.setSelection(i);
                }
            }
            screen.findViewById(R.id.save_serial_port).performClick();
            // Saving writes the port both to TcnShareUseData and to column 0 of the serial-port
            // settings row.
            assertEquals("/dev/ttyScreens", TcnShareUseData.getInstance().getBoardSerPortFirst());
            Cursor saved = db.readSettingsForSerialPort();
            assertTrue(saved.moveToFirst());
            assertEquals("/dev/ttyScreens", saved.getString(0));

            // The work thread opens the chosen port and must write to it within 10 s.
            TcnVendIF.getInstance().startWorkThread();
            assertTrue(written.await(10, TimeUnit.SECONDS));
        } finally {
            // Stops the engine and empties the port even when an assertion fails.
            TcnVendIF.getInstance().stopWorkThread();
            SerialPort.attach("/dev/ttyScreens", null);
        }
    }

    @Test
    public void programUpdateShowsTheVersion() {
        ProgramUpdate screen = fromMenu(m -> m.programupdate(null), ProgramUpdate.class);
        // The screen shows "Version: " followed by the version name.
        assertEquals("Version: 1.0", ((TextView) screen.findViewById(R.id.version_name)).getText().toString());
    }
}
