package com.zenvovan.vend.spring.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallanor.springboard.control.TcnVendIF;
import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;

/**
 * Shows the installed version; update installs the downloaded apk through the SDK.
 */
public class ProgramUpdate extends TcnFunction {

    TextView version;
    Button update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_update);

        setToolbar(R.string.program_update);

        version = (TextView) findViewById(R.id.version_name);
        // The version shown is the one the SDK reports through getVersionName.
        version.setText(getString(R.string.program_update_version, TcnVendIF.getInstance().getVersionName()));

        update = (Button) findViewById(R.id.update_program);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The install waits on a root shell, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each tap starts its own thread. Nothing here waits for the outcome or
                        // reports it on screen.
                        TcnVendIF.getInstance().installAppSlient();
                    }
                }).start();
            }
        });
    }
}
