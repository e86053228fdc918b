/*
 * Checks slot editing in Slot Management. A card in the list opens DetailSlotManagement for that
 * slot, and saving there enforces a per-slot stock range, a product's total stock across slots,
 * and merging with the next slot. Before each test the 60 slot rows are reset and two products are
 * added: Cola as P1 with stock 10, and Tea as P2 with stock 4. The list is built from the intent
 * the admin menu starts. The helpers read cards through RecyclerView view holders and read results
 * back through SQLiteManager.
 */
package com.zenvovan.vend.spring.settings.slotmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;
import com.zenvovan.vend.spring.settings.settingmenu.SettingMenuAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SlotManagementTest {

    SQLiteManager db;
    ActivityController<SlotManagement> list;

    @Before
    public void twoProductsAndTheListFromTheAdminMenu() {
        db = new SQLiteManager(RuntimeEnvironment.getApplication());
        db.initDataSlot();
        db.addBarang("P1", "Cola", "", "5000", null, "", "10", "0", "0");
        db.addBarang("P2", "Tea", "", "4000", null, "", "4", "0", "0");
        SettingMenuAdmin menu = Robolectric.buildActivity(SettingMenuAdmin.class).setup().get();
        menu.slotmanagement(null);
        list = Robolectric.buildActivity(SlotManagement.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    /**
     * Adapter position is slot - 1. Scrolling and idling first gets the holder bound, since an
     * unbound position gives null.
     */
    private RecyclerView.ViewHolder card(int slot) {
        RecyclerView slots = list.get().findViewById(R.id.slot_list);
        slots.scrollToPosition(slot - 1);
        shadowOf(Looper.getMainLooper()).idle();
        return slots.findViewHolderForAdapterPosition(slot - 1);
    }

    private String cardText(int slot, int id) {
        return ((TextView) card(slot).itemView.findViewById(id)).getText().toString();
    }

    private DetailSlotManagement open(int slot) {
        card(slot).itemView.performClick();
        // The detail screen is built from the intent the card click started on the list.
        return Robolectric.buildActivity(DetailSlotManagement.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
    }

    private static void save(DetailSlotManagement detail, String stock) {
        ((EditText) detail.findViewById(R.id.detail_stock_in_slot)).setText(stock);
        detail.findViewById(R.id.detail_save).performClick();
    }

    private static String stockError(DetailSlotManagement detail) {
        return ((EditText) detail.findViewById(R.id.detail_stock_in_slot)).getError().toString();
    }

    @Test
    public void slotIsEditedFromTheList() {
        // One card for each of the 60 initialised slots.
        assertEquals(60, ((RecyclerView) list.get().findViewById(R.id.slot_list)).getAdapter().getItemCount());

        DetailSlotManagement detail = open(5);
        assertEquals("5", ((TextView) detail.findViewById(R.id.detail_slot_number)).getText().toString());
        // Slot 5 opens with Cola selected, the first product in the spinner.
        assertEquals("Cola", ((Spinner) detail.findViewById(R.id.detail_product_name)).getSelectedItem());
        detail.findViewById(R.id.detail_active).performClick();
        save(detail, "8");
        // 8 is above the allowed 0 to 7, so the error is set and the screen stays open.
        assertEquals("Stock in slot must be from 0 to 7", stockError(detail));
        assertFalse(detail.isFinishing());
        save(detail, "3");
        assertTrue(detail.isFinishing());

        // Pausing and resuming reloads the list, so the card shows what was saved.
        list.pause().resume();
        assertEquals("Cola", cardText(5, R.id.product_name));
        assertEquals("P1", cardText(5, R.id.product_code));
        assertEquals("Active", cardText(5, R.id.aktif));

        // Tea has 4 in stock: 3 in slot 7 leave room for 1 more in the other slots
        detail = open(7);
        ((Spinner) detail.findViewById(R.id.detail_product_name)).setSelection(1);
        // Spinner position 1 is Tea, the second product added.
        detail.findViewById(R.id.detail_active).performClick();
        save(detail, "3");
        detail = open(8);
        ((Spinner) detail.findViewById(R.id.detail_product_name)).setSelection(1);
        detail.findViewById(R.id.detail_active).performClick();
        save(detail, "2");
        // Slot 7 already holds 3 of Tea, and 3 + 2 = 5 is more than the stock of 4. The save is
        // refused and slot 8 stays "Non-active".
        assertEquals("The slots would hold more than the product's stock (4)", stockError(detail));
        assertEquals("Non-active", db.dataSlotBySlotNumber("8").get(0).getAktif());

        detail = open(5);
        // Checking merge-next and saving marks both slot 5 and slot 6 as merged, and slot 5 stays
        // "Active".
        detail.findViewById(R.id.detail_merge_next).performClick();
        save(detail, "3");
        assertEquals("TRUE", db.dataSlotBySlotNumber("5").get(0).getMergedSlot());
        assertEquals("TRUE", db.dataSlotBySlotNumber("6").get(0).getMergedSlot());
        assertEquals("Active", db.dataSlotBySlotNumber("5").get(0).getAktif());

        detail = open(5);
        CheckBox merged = detail.findViewById(R.id.detail_merge_next);
        // Reopened, the box shows the stored merge. Unchecking and saving clears it on both slots.
        assertTrue(merged.isChecked());
        merged.performClick();
        save(detail, "3");
        assertEquals("FALSE", db.dataSlotBySlotNumber("5").get(0).getMergedSlot());
        assertEquals("FALSE", db.dataSlotBySlotNumber("6").get(0).getMergedSlot());

        detail = open(60);
        // Slot 60 has no next slot, so no next-slot extra is sent and the merge box is disabled.
        assertNull(detail.getIntent().getStringExtra("next_slot_number"));
        assertFalse(detail.findViewById(R.id.detail_merge_next).isEnabled());
    }
}
