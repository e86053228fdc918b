/*
 * Each of the two buttons has its own handler. A handler reads only its own field, refuses an
 * empty value, writes it through its own SQLiteManager update and clears that field. Saving one
 * password leaves the other one and its field untouched.
 */
package com.zenvovan.vend.spring.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;

/**
 * Changes the admin and the replenish password; an empty one is refused.
 */
public class PasswordSettings extends TcnFunction {

    Button save_admin, save_replenish;
    EditText edt_admin, edt_replenish;
    SQLiteManager sqLiteManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_settings);

        setToolbar(R.string.password_settings);

        sqLiteManager = new SQLiteManager(this);
        edt_admin = (EditText) findViewById(R.id.edt_new_pass_admin);
        edt_replenish = (EditText) findViewById(R.id.edt_new_pass_replenish);
        save_admin = (Button) findViewById(R.id.save_pass_admin);
        save_replenish = (Button) findViewById(R.id.save_pass_replenish);

        save_admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty value is refused. A value of spaces is saved as it is.
                String pass = edt_admin.getText().toString();
                if (pass.isEmpty()) {
                    edt_admin.setError(getString(R.string.password_empty));
                    return;
                }
                sqLiteManager.updateSettingsAdmin(pass);
                // The field is cleared only after the update call. A refused value stays in the
                // field with the error shown.
                edt_admin.setText("");
                Toast.makeText(PasswordSettings.this, R.string.password_saved, Toast.LENGTH_SHORT).show();
            }
        });

        save_replenish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = edt_replenish.getText().toString();
                if (pass.isEmpty()) {
                    edt_replenish.setError(getString(R.string.password_empty));
                    return;
                }
                // Goes to the replenish setting. The admin password is left as it is.
                sqLiteManager.updateSettingsReplenish(pass);
                edt_replenish.setText("");
                Toast.makeText(PasswordSettings.this, R.string.password_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
