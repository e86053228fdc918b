/*
 * Shows the administrator settings menu, where each menu handler opens one settings screen and the
 * toolbar back and exit buttons leave the menu. A door-open flag decides whether back may close
 * the menu. The launching intent sets the flag first, and after that door events from the
 * TcnVendIF singleton keep it current. The listener is registered in onResume and removed in
 * onPause and onDestroy, so the flag only follows the door while this screen is in the foreground.
 */
package com.zenvovan.vend.spring.settings.settingmenu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.helper.CrashReporter;
import com.zenvovan.vend.spring.settings.FunctionSet;
import com.zenvovan.vend.spring.settings.InformationSet;
import com.zenvovan.vend.spring.settings.PasswordSettings;
import com.zenvovan.vend.spring.settings.ProgramUpdate;
import com.zenvovan.vend.spring.settings.SerialPortSetting;
import com.zenvovan.vend.spring.settings.setuptool.SetupToolAlternative;
import com.zenvovan.vend.spring.settings.slotmanagement.SlotManagement;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;

public class SettingMenuAdmin extends TcnFunction {

	private static final String TAG = "SettingMenuAdmin";

	TextView title;

	Button back;

	Button exit_system;

	Context ctx;

	/**
	 * True while the door is taken to be open. The back handler reads it and the vend listener
	 * writes it.
	 */
	boolean isdoorOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installs the crash reporter as the process-wide default handler, so it receives any
		// uncaught exception on a thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
				"/mnt/sdcard/", this));
		setContentView(R.layout.activity_setting_menu_admin);

		title = (TextView) this.findViewById(R.id.toolbar_title);
		title.setText(R.string.menu);

		back = (Button) findViewById(R.id.back);
		exit_system = (Button) findViewById(R.id.exit_system);
		ctx = this;

		// Defaults to false when the launcher sent no such extra, so back then finishes at once
		// until a door-open event arrives.
		isdoorOpen = getIntent().getBooleanExtra("isdoorOpen", false);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // With the door open the user cannot leave. The dialog cannot be cancelled, and
                // its only button just dismisses it, so this activity stays showing.
                if (isdoorOpen) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingMenuAdmin.this);
                    builder.setTitle("Warning")
                            .setMessage("Please close the vending machine door tightly!").setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    finish();
                }
			}
		});
		exit_system.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the home launcher as a new task, closes this menu, and then asks the
				// vending controller to show the system bar again.
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
				setIntent.addCategory(Intent.CATEGORY_HOME);
				setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(setIntent);
				finish();
				TcnVendIF.getInstance().showSystembar();
			}
		});
	}

	/**
	 * Each menu handler ignores the clicked view and starts its screen on top of this one with no
	 * flags, so finishing that screen returns here.
	 */
	public void slotmanagement(View v) {
		Intent i = new Intent(this, SlotManagement.class);
		startActivity(i);
	}

	public void password(View v) {
		Intent i = new Intent(this, PasswordSettings.class);
		startActivity(i);
	}

	public void informationset(View v) {
		Intent i = new Intent(this, InformationSet.class);
		startActivity(i);
	}

	public void functionset(View v) {
		Intent i = new Intent(this, FunctionSet.class);
		startActivity(i);
	}

	public void setuptool(View v) {
		Intent i = new Intent(this, SetupToolAlternative.class);
		startActivity(i);
	}

	public void serialportset(View v) {
		Intent i = new Intent(this, SerialPortSetting.class);
		startActivity(i);
	}

	public void programupdate(View v) {
		Intent i = new Intent(this, ProgramUpdate.class);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so events are only handled while this screen is visible, and the
		// unregister in onDestroy covers teardown.
		TcnVendIF.getInstance().registerListener(m_vendListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TcnVendIF.getInstance().unregisterListener(m_vendListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TcnVendIF.getInstance().unregisterListener(m_vendListener);
	}

	/**
	 * Built with the activity, before onResume registers it, so the same instance reaches
	 * unregisterListener later.
	 */
	public VendListener m_vendListener = new VendListener();

	public class VendListener implements TcnVendIF.VendEventListener {

		@Override
		public void VendEvent(VendEventInfo cEventInfo) {
			if (null == cEventInfo) {
				TcnVendIF.getInstance().LoggerError(TAG, "VendListener cEventInfo is null");
				return;
			}

			// 371: door status event from the IO board
			if (cEventInfo.m_iEventID == 371){
				// Any other parameter value, such as 0, leaves the flag as it was.
				if (2 == cEventInfo.m_lParam1) { // door close
					Log.e("READ DOOR STATUS", "Door Closed");
					isdoorOpen = false;
				} else if (1 == cEventInfo.m_lParam1) { // door open
					Log.e("READ DOOR STATUS", "Door Opened");
					isdoorOpen = true;
				}
			}
		}
	}
}
