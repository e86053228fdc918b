/*
 * The spinner lists the paths from getAllDevicesPath, or nothing when that returns null. The
 * stored port is preselected when it is among those paths. Save writes the chosen path to SQLite
 * first and then to TcnShareUseData.setBoardSerPortFirst.
 */
package com.zenvovan.vend.spring.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Chooses the drive board's serial port among those the SDK lists; the next startWorkThread opens it.
 */
public class SerialPortSetting extends TcnFunction {

    Button save;
    Spinner serial_port;
    SQLiteManager sqLiteManager;
    /**
     * Backs the spinner adapter, so a path's index in this list is its spinner position.
     */
    ArrayList<String> ports = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_port_setting);

        setToolbar(R.string.serial_port_set);

        sqLiteManager = new SQLiteManager(this);
        serial_port = (Spinner) findViewById(R.id.serial_port);
        save = (Button) findViewById(R.id.save_serial_port);

        String[] paths = TcnVendIF.getInstance().getAllDevicesPath();
        if (paths != null) {
            ports.addAll(Arrays.asList(paths));
        }
        serial_port.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ports));

        Cursor cursor = sqLiteManager.readSettingsForSerialPort();
        // A stored port that is not in the list leaves the first entry selected, so saving without
        // changing anything would store that first path instead.
        if (cursor.moveToFirst() && ports.indexOf(cursor.getString(0)) >= 0) {
            serial_port.setSelection(ports.indexOf(cursor.getString(0)));
        }
        cursor.close();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the list is empty, in which case nothing is saved and no toast is
                // shown.
                String port = (String) serial_port.getSelectedItem();
                if (port == null) {
                    return;
                }
                sqLiteManager.updateSettingsSerialPort(port);
                TcnShareUseData.getInstance().setBoardSerPortFirst(port);
                Toast.makeText(SerialPortSetting.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
