/*
 * Checks that each admin-menu button, found by its text, starts its own settings screen. It also
 * checks that Back is held by a warning dialog after message 371 from the engine, and that Exit
 * System starts the home screen and finishes the menu. open is package-visible and static so the
 * replenish menu's test can reuse it.
 */
package com.zenvovan.vend.spring.settings.settingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tallanor.springboard.control.TcnVendIF;
import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.settings.FunctionSet;
import com.zenvovan.vend.spring.settings.InformationSet;
import com.zenvovan.vend.spring.settings.PasswordSettings;
import com.zenvovan.vend.spring.settings.ProgramUpdate;
import com.zenvovan.vend.spring.settings.SerialPortSetting;
import com.zenvovan.vend.spring.settings.setuptool.SetupToolAlternative;
import com.zenvovan.vend.spring.settings.slotmanagement.SlotManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingMenuAdminTest {

    /** Clicks the button showing the text and returns the class of the screen it started. */
    static String open(Activity menu, String text) {
        // TextView matches the searched text as a contained string ignoring case, and the first
        // match in view order is clicked. Two buttons sharing a text would therefore open the
        // earlier one.
        ArrayList<View> found = new ArrayList<>();
        menu.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Each click must start one activity, which is taken off the queue here, so the next call
        // sees only its own.
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreensAndBackWaitsForTheDoor() {
        SettingMenuAdmin menu = Robolectric.buildActivity(SettingMenuAdmin.class).setup().get();
        assertEquals("Menu", ((TextView) menu.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(SlotManagement.class.getName(), open(menu, "Slot Management"));
        assertEquals(PasswordSettings.class.getName(), open(menu, "Password"));
        assertEquals(InformationSet.class.getName(), open(menu, "Information Set"));
        assertEquals(FunctionSet.class.getName(), open(menu, "Function Set"));
        assertEquals(SetupToolAlternative.class.getName(), open(menu, "Setup Tool"));
        assertEquals(SerialPortSetting.class.getName(), open(menu, "Serial Port Setting"));
        assertEquals(ProgramUpdate.class.getName(), open(menu, "Program Update"));

        // The engine message is posted to the main looper, so idling is needed before Back is
        // pressed.
        TcnVendIF.getInstance().sendMsgToUI(371, 1, -1, -1, null);
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.back).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Please close the vending machine door tightly!",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The dialog holds Back, so the menu stays open.
        assertFalse(menu.isFinishing());

        // The exit button starts ACTION_MAIN with CATEGORY_HOME and finishes the menu.
        menu.findViewById(R.id.exit_system).performClick();
        Intent home = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(menu.isFinishing());
    }
}
