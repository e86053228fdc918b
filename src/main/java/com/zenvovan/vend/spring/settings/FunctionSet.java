/*
 * On create it reads the first row of readSettingsForFunctionSet: column 0 goes to the login-tries
 * field, column 1 to the long-press field, and column 2 to the checkbox. Save writes both numbers
 * on every click. It writes the video setting and raises Constants.hasChangedDefaultVideo only
 * when the checkbox differs from the value last loaded or saved.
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
import com.zenvovan.vend.spring.function.helper.Constants;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;

/**
 * Login tries, seconds of the logo long press that opens Login, and the default video on or off.
 */
public class FunctionSet extends TcnFunction {

    Button save;
    EditText edt_countlock, edt_longpress;
    CheckBox default_video;
    SQLiteManager sqLiteManager;
    /**
     * The value last read or saved. Save compares against it so that the video setting is written
     * and flagged only when it was actually toggled.
     */
    boolean defaultVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_set);

        setToolbar(R.string.function_set);

        sqLiteManager = new SQLiteManager(this);
        edt_countlock = (EditText) findViewById(R.id.edt_countlock);
        edt_longpress = (EditText) findViewById(R.id.edt_longpress);
        default_video = (CheckBox) findViewById(R.id.default_video);
        save = (Button) findViewById(R.id.save_function_set);

        Cursor cursor = sqLiteManager.readSettingsForFunctionSet();
        // If there is no row, both fields stay blank and the box stays unchecked.
        if (cursor.moveToFirst()) {
            edt_countlock.setText(cursor.getString(0));
            edt_longpress.setText(cursor.getString(1));
            // Only "TRUE", in any case, counts as on. Null or any other text means off.
            defaultVideo = "TRUE".equalsIgnoreCase(cursor.getString(2));
        }
        cursor.close();
        default_video.setChecked(defaultVideo);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are refused with an error. Integer.parseInt below throws on any
                // text that is not an int, for example a value above 2147483647.
                if (edt_countlock.getText().toString().isEmpty()) {
                    edt_countlock.setError(getString(R.string.function_set_empty));
                    return;
                }
                if (edt_longpress.getText().toString().isEmpty()) {
                    edt_longpress.setError(getString(R.string.function_set_empty));
                    return;
                }
                sqLiteManager.updateSettingsCountLock(Integer.parseInt(edt_countlock.getText().toString()));
                sqLiteManager.updateSettingsLongPressLogo(Integer.parseInt(edt_longpress.getText().toString()));
                if (default_video.isChecked() != defaultVideo) {
                    defaultVideo = default_video.isChecked();
                    sqLiteManager.updateSettingsDefaultVideo(defaultVideo ? "TRUE" : "FALSE");
                    // Raised for any code that reads Constants to see that the default video
                    // setting has changed.
                    Constants.hasChangedDefaultVideo = true;
                }
                Toast.makeText(FunctionSet.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
