package com.zenvovan.vend.spring.settings.slotmanagement;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.adapter.RecyclerViewSlotAdapter;
import com.zenvovan.vend.spring.function.helper.Constants;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;

/**
 * Lists every slot; tapping one opens its detail. The list is read again when the detail saved a change.
 */
public class SlotManagement extends TcnFunction {

    TextView title;
    Button back;
    RecyclerView recyclerView;
    SQLiteManager sqLiteManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slot_management);

        title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.slot_management);
        findViewById(R.id.exit_system).setVisibility(View.GONE);
        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sqLiteManager = new SQLiteManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.slot_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 6));
        showSlots();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Constants.hasChangedDetailSlotManagement) {
            Constants.hasChangedDetailSlotManagement = false;
            showSlots();
        }
    }

    private void showSlots() {
        recyclerView.setAdapter(new RecyclerViewSlotAdapter(sqLiteManager.dataSlot(), this));
    }
}
