/*
 * On create it reads the first row of DataCabang. It fills the visible fields and keeps pwd,
 * video_file, pay_effective and gudang_pos in fields, so that save passes them back as they were
 * read. hasRecord decides between updateCabang and addCabang. After the first add the screen
 * switches to update mode and locks the branch and email fields, the same as when a row was found
 * at start.
 */
package com.zenvovan.vend.spring.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;

/**
 * The outlet record of table Kategori. It is added when the table is empty; afterwards the branch
 * (the key updateCabang matches on) and the email (which updateCabang leaves) are shown, not edited.
 */
public class InformationSet extends TcnFunction {

    Button save;
    EditText edt_cabang, edt_staff_code, edt_email, edt_machine_id, edt_price_unit, edt_payment_type;
    CheckBox slot_active_only;
    SQLiteManager sqLiteManager;
    boolean hasRecord;
    /**
     * Used when no row exists, so addCabang gets an empty password and video file and "0" for
     * pay_effective and gudang_pos.
     */
    String pwd = "", video_file = "", pay_effective = "0", gudang_pos = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_set);

        setToolbar(R.string.information_set);

        sqLiteManager = new SQLiteManager(this);
        edt_cabang = (EditText) findViewById(R.id.edt_cabang);
        edt_staff_code = (EditText) findViewById(R.id.edt_staff_code);
        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_machine_id = (EditText) findViewById(R.id.edt_machine_id);
        edt_price_unit = (EditText) findViewById(R.id.edt_price_unit);
        edt_payment_type = (EditText) findViewById(R.id.edt_payment_type);
        slot_active_only = (CheckBox) findViewById(R.id.slot_active_only);
        save = (Button) findViewById(R.id.save_information_set);

        Cursor cursor = sqLiteManager.DataCabang();
        // hasRecord becomes true only when a row exists.
        if (cursor.moveToFirst()) {
            hasRecord = true;
            // Columns are looked up by name, so the order of the query's columns does not matter
            // here.
            edt_cabang.setText(cursor.getString(cursor.getColumnIndex("cabang")));
            edt_staff_code.setText(cursor.getString(cursor.getColumnIndex("staff_code")));
            edt_email.setText(cursor.getString(cursor.getColumnIndex("email")));
            pwd = cursor.getString(cursor.getColumnIndex("pwd"));
            video_file = cursor.getString(cursor.getColumnIndex("video_file"));
            edt_machine_id.setText(cursor.getString(cursor.getColumnIndex("machine_id")));
            edt_price_unit.setText(cursor.getString(cursor.getColumnIndex("price_unit")));
            pay_effective = cursor.getString(cursor.getColumnIndex("pay_effective"));
            edt_payment_type.setText(cursor.getString(cursor.getColumnIndex("jenispayment")));
            gudang_pos = cursor.getString(cursor.getColumnIndex("gudang_pos"));
            // The box is checked only for "TRUE", in any case. It is saved back as "TRUE" or
            // "FALSE", so a read followed by a save keeps the value.
            slot_active_only.setChecked("TRUE".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("slot_active_only"))));
            edt_cabang.setEnabled(false);
            edt_email.setEnabled(false);
        }
        cursor.close();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String slotActiveOnly = slot_active_only.isChecked() ? "TRUE" : "FALSE";
                if (hasRecord) {
                    // Argument order: branch, staff code, pwd, video file, machine ID, price unit,
                    // pay_effective, payment type, gudang_pos, slot-active-only. The four hidden
                    // values go back exactly as they were read.
                    sqLiteManager.updateCabang(edt_cabang.getText().toString(), edt_staff_code.getText().toString(), pwd,
                            video_file, edt_machine_id.getText().toString(), edt_price_unit.getText().toString(),
                            pay_effective, edt_payment_type.getText().toString(), gudang_pos, slotActiveOnly);
                } else {
                    // Same order as updateCabang, with the email as the third argument.
                    sqLiteManager.addCabang(edt_cabang.getText().toString(), edt_staff_code.getText().toString(),
                            edt_email.getText().toString(), pwd, video_file, edt_machine_id.getText().toString(),
                            edt_price_unit.getText().toString(), pay_effective, edt_payment_type.getText().toString(),
                            gudang_pos, slotActiveOnly);
                    // Switching to update mode makes a second save on the same screen update the
                    // row rather than add another.
                    hasRecord = true;
                    edt_cabang.setEnabled(false);
                    edt_email.setEnabled(false);
                }
                Toast.makeText(InformationSet.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
