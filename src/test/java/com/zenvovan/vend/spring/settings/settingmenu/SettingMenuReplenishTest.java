/*
 * Checks that the replenish menu's three buttons start Slot Management, Setup Tool and Program
 * Update, using the text-matching open from SettingMenuAdminTest.
 */
package com.zenvovan.vend.spring.settings.settingmenu;

import static com.zenvovan.vend.spring.settings.settingmenu.SettingMenuAdminTest.open;
import static org.junit.Assert.assertEquals;

import com.zenvovan.vend.spring.settings.ProgramUpdate;
import com.zenvovan.vend.spring.settings.setuptool.SetupToolAlternative;
import com.zenvovan.vend.spring.settings.slotmanagement.SlotManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingMenuReplenishTest {

    @Test
    public void buttonsOpenTheirScreens() {
        // Each open call clicks one button and takes its started intent off the queue, so the
        // three checks do not see each other's intents.
        SettingMenuReplenish menu = Robolectric.buildActivity(SettingMenuReplenish.class).setup().get();
        assertEquals(SlotManagement.class.getName(), open(menu, "Slot Management"));
        assertEquals(SetupToolAlternative.class.getName(), open(menu, "Setup Tool"));
        assertEquals(ProgramUpdate.class.getName(), open(menu, "Program Update"));
    }
}
