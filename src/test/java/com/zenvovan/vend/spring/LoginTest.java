/*
 * Drives the Login activity under Robolectric against a settings row in SQLite. Wrong passwords
 * count down the tries set with updateSettingsCountLock, and the count carries over when the
 * screen is closed and opened again. A right password gives the tries back without changing the
 * stored number, and the screen also closes itself on a timer. Each test builds a fresh activity
 * with setup() and reads the outcome through its views, the latest toast and the next started
 * activity.
 */
package com.zenvovan.vend.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.zenvovan.vend.spring.function.helper.SQLiteManager;
import com.zenvovan.vend.spring.settings.settingmenu.SettingMenuAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void settingsRow() {
        // Runs before every test, so each one has a settings row to read and update.
        new SQLiteManager(RuntimeEnvironment.getApplication()).initSettings();
    }

    @Test
    public void passwordsAreCheckedAgainstTheSettingsRow() {
        // Three tries: the first wrong password leaves 2 and the second leaves 1, as the toasts
        // below show.
        new SQLiteManager(RuntimeEnvironment.getApplication()).updateSettingsCountLock(3);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText admin = login.findViewById(R.id.edt_pass_admin);
        EditText replenish = login.findViewById(R.id.edt_pass_replenish);

        // With both fields empty the error lands on the replenish field, so that field is the one
        // checked until the admin button is clicked.
        login.findViewById(R.id.button_login).performClick();
        assertEquals("Password cannot be empty!", replenish.getError().toString());

        login.findViewById(R.id.admin).performClick();
        admin.setText("123456");
        login.findViewById(R.id.button_login).performClick();
        assertEquals("You have 2 more chance to try login to the machine", ShadowToast.getTextOfLatestToast());
        assertEquals("Wrong password!", admin.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // closed and opened again, the screen goes on counting; the last of the three tries still
        // opens the menu
        login.finish();
        // This is a new instance, so the count of 1 left must come from stored state rather than
        // from the closed activity.
        login = Robolectric.buildActivity(Login.class).setup().get();
        admin = login.findViewById(R.id.edt_pass_admin);
        login.findViewById(R.id.admin).performClick();
        admin.setText("123456");
        login.findViewById(R.id.button_login).performClick();
        assertEquals("You have 1 more chance to try login to the machine", ShadowToast.getTextOfLatestToast());

        // Even with one try left, 000000 is accepted on the admin field and opens
        // SettingMenuAdmin.
        admin.setText("000000");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(SettingMenuAdmin.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aRightPasswordGivesTheTriesBackAndLeavesTheSetNumber() {
        SQLiteManager settings = new SQLiteManager(RuntimeEnvironment.getApplication());
        settings.updateSettingsCountLock(3);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText admin = login.findViewById(R.id.edt_pass_admin);
        login.findViewById(R.id.admin).performClick();
        admin.setText("123456");
        login.findViewById(R.id.button_login).performClick();
        admin.setText("000000");
        login.findViewById(R.id.button_login).performClick();

        login = Robolectric.buildActivity(Login.class).setup().get();
        admin = login.findViewById(R.id.edt_pass_admin);
        login.findViewById(R.id.admin).performClick();
        admin.setText("123456");
        login.findViewById(R.id.button_login).performClick();
        // Had the right password not given the tries back, this wrong one would report 1 left
        // instead of 2.
        assertEquals("You have 2 more chance to try login to the machine", ShadowToast.getTextOfLatestToast());
        Cursor row = settings.readSettings();
        assertTrue(row.moveToNext());
        // Column 2 still holds the 3 set above, so giving the tries back does not overwrite the
        // configured number.
        assertEquals(3, row.getInt(2));
        row.close();
    }

    @Test
    public void closesItselfAfterSixteenSeconds() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The main looper's clock is moved by hand: at 15 s the screen is still open, and one more
        // second closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(login.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(login.isFinishing());
    }
}
