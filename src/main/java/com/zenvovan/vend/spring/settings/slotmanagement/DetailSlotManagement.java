/*
 * Lets one slot be edited and saved. onCreate fills the form from the intent extras and the
 * spinner from sqLiteManager.dataNamaProduk(). saveSlot checks the entered stock and looks up the
 * chosen product's code. It then writes the slot through one of SQLiteManager's update calls,
 * picked by the merge box and the slot's previous merged flag. Merged flags arrive as strings and
 * are compared case-insensitively with "TRUE". A save that gets through raises
 * Constants.hasChangedDetailSlotManagement and closes the screen.
 */
package com.zenvovan.vend.spring.settings.slotmanagement;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.helper.Constants;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;

import java.util.ArrayList;

/**
 * Edits one slot: its product, the stock in it, active or not, and merging with the next slot.
 * A merged pair keeps the product and stock in its first slot; the second is held non-active.
 */
public class DetailSlotManagement extends TcnFunction {

    TextView slot_number, product_price, product_stock;
    Button save;
    Spinner product_name;
    EditText stock_in_slot;
    RadioButton active, nonactive;
    CheckBox merge_next;
    SQLiteManager sqLiteManager;
    ArrayList<String> productNames;

    /**
     * Neighbour slot numbers and their merged flags come straight from the extras and may be null;
     * nextSlotNumber is the slot that a new merge writes into.
     */
    String slotNumber, merged, nextSlotNumber, nextMerged, prevSlotNumber, prevMerged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_slot_management);

        setToolbar(R.string.slot_detail_title);

        slotNumber = getIntent().getStringExtra("slot_number");
        merged = getIntent().getStringExtra("slot_merged");
        nextSlotNumber = getIntent().getStringExtra("next_slot_number");
        nextMerged = getIntent().getStringExtra("next_slot_merged");
        prevSlotNumber = getIntent().getStringExtra("prev_slot_number");
        prevMerged = getIntent().getStringExtra("prev_slot_merged");

        sqLiteManager = new SQLiteManager(this);
        slot_number = (TextView) findViewById(R.id.detail_slot_number);
        product_price = (TextView) findViewById(R.id.detail_product_price);
        product_stock = (TextView) findViewById(R.id.detail_product_stock);
        product_name = (Spinner) findViewById(R.id.detail_product_name);
        stock_in_slot = (EditText) findViewById(R.id.detail_stock_in_slot);
        active = (RadioButton) findViewById(R.id.detail_active);
        nonactive = (RadioButton) findViewById(R.id.detail_nonactive);
        merge_next = (CheckBox) findViewById(R.id.detail_merge_next);
        save = (Button) findViewById(R.id.detail_save);

        slot_number.setText(slotNumber);
        product_price.setText(getIntent().getStringExtra("product_price"));
        product_stock.setText(getIntent().getStringExtra("product_stock"));
        stock_in_slot.setText(getIntent().getStringExtra("stock_in_slot"));
        // Any value of the aktif extra other than exactly "Active", null included, selects the
        // non-active button.
        if ("Active".equals(getIntent().getStringExtra("aktif"))) {
            active.setChecked(true);
        } else {
            nonactive.setChecked(true);
        }

        productNames = sqLiteManager.dataNamaProduk();
        product_name.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, productNames));
        // indexOf gives -1 when the extra is null or names no listed product, so the spinner stays
        // on its first entry.
        int current = productNames.indexOf(getIntent().getStringExtra("product_name"));
        if (current >= 0) {
            product_name.setSelection(current);
        }

        // A merged slot can be split; an unmerged one can merge only with an unmerged next slot.
        merge_next.setChecked("TRUE".equalsIgnoreCase(merged));
        // Example: an unmerged slot whose next slot is "4" with flag "FALSE" gets an enabled box;
        // if the next slot number is null or its flag is "TRUE", the box is disabled and
        // unchecked.
        merge_next.setEnabled("TRUE".equalsIgnoreCase(merged)
                || (nextSlotNumber != null && !"TRUE".equalsIgnoreCase(nextMerged)));

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSlot();
            }
        });
    }

    private void saveSlot() {
        int slot = Integer.parseInt(slotNumber);
        String text = stock_in_slot.getText().toString();
        // An empty field becomes -1, so the range check below rejects it the same way as a
        // negative number.
        int stock = text.isEmpty() ? -1 : Integer.parseInt(text);
        // Both bounds are inclusive: 0 up to Constants.max_stock_in_slot are accepted.
        if (stock < 0 || stock > Constants.max_stock_in_slot) {
            stock_in_slot.setError(getString(R.string.slot_stock_max, Constants.max_stock_in_slot));
            return;
        }

        String kode = "";
        String name = (String) product_name.getSelectedItem();
        if (name != null) {
            // Column 0 of the product row is taken as its code and column 3 as its stock; with no
            // row, kode stays empty.
            Cursor cursor = sqLiteManager.getDataItemBarang(name);
            if (cursor.moveToFirst()) {
                kode = cursor.getString(0);
                int productStock = cursor.getInt(3);
                // Example: product stock 10 and getSumStockInSlot returns 8 for this code and
                // slot; entering 3 gives 11 > 10, which is refused with 10 in the message.
                if (stock + sqLiteManager.getSumStockInSlot(kode, slot) > productStock) {
                    cursor.close();
                    stock_in_slot.setError(getString(R.string.slot_stock_over_product, productStock));
                    return;
                }
            }
            cursor.close();
        }
        // An active slot needs a product code, while a non-active slot may be saved without one.
        if (active.isChecked() && kode.isEmpty()) {
            stock_in_slot.setError(getString(R.string.slot_no_product));
            return;
        }

        boolean isMerged = "TRUE".equalsIgnoreCase(merged);
        // Merging happens only when the box is checked on a slot not yet merged. The box can be
        // checked there only if it was enabled, which required nextSlotNumber to be non-null.
        if (merge_next.isChecked() && !isMerged) {
            sqLiteManager.updateSlotWithMergeOrSplit(slot, active.isChecked() ? "Active" : "Non-active", kode, stock, "TRUE");
            // The second slot of the pair gets the same code, zero stock and non-active, so the
            // pair's stock is held in the first slot.
            sqLiteManager.updateSlotWithMergeOrSplit(Integer.parseInt(nextSlotNumber), "Non-active", kode, 0, "TRUE");
        } else {
            // Splitting: the box was unchecked on a merged slot. This slot is split, then
            // whichever neighbour carries "TRUE", with the next slot tried before the previous.
            if (!merge_next.isChecked() && isMerged) {
                sqLiteManager.splitSlot(slotNumber);
                if ("TRUE".equalsIgnoreCase(nextMerged)) {
                    sqLiteManager.splitSlot(nextSlotNumber);
                } else if ("TRUE".equalsIgnoreCase(prevMerged)) {
                    sqLiteManager.splitSlot(prevSlotNumber);
                }
            }
            // This is also reached when the merge state did not change; the active or non-active
            // write comes after any split.
            if (active.isChecked()) {
                sqLiteManager.updateSlot(slot, "Active", kode, stock);
            } else {
                // Only the slot number is passed here, so the product and stock chosen on the form
                // are not written for a non-active slot.
                sqLiteManager.nonActiveSlot(slotNumber);
            }
        }

        // SlotManagement.onResume reads and clears this flag to reload its grid.
        Constants.hasChangedDetailSlotManagement = true;
        finish();
    }
}
