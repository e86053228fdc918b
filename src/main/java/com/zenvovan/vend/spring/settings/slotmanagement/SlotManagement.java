/*
 * Shows every slot from sqLiteManager.dataSlot() in a six-column grid through
 * RecyclerViewSlotAdapter. It rebuilds that adapter on resume only when the detail screen has
 * raised Constants.hasChangedDetailSlotManagement.
 */
package com.zenvovan.vend.spring.settings.slotmanagement;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.adapter.RecyclerViewSlotAdapter;
import com.zenvovan.vend.spring.function.helper.Constants;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;

/**
 * Lists every slot; tapping one opens its detail. The list is read again when the detail saved a change.
 */
public class SlotManagement extends TcnFunction {

    RecyclerView recyclerView;
    SQLiteManager sqLiteManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slot_management);

        setToolbar(R.string.slot_management);

        sqLiteManager = new SQLiteManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.slot_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 6));
        showSlots();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Constants.hasChangedDetailSlotManagement) {
            // The flag is cleared before reloading, so later resumes without a new save skip the
            // query.
            Constants.hasChangedDetailSlotManagement = false;
            showSlots();
        }
    }

    private void showSlots() {
        // A new adapter is built from a fresh query each time instead of updating the old one.
        recyclerView.setAdapter(new RecyclerViewSlotAdapter(sqLiteManager.dataSlot(), this));
    }
}
