/*
 * Shows the replenishment settings menu, which offers only slot management, the setup tool and
 * program update. The toolbar back button refuses to close the menu while a door-open flag is set,
 * and an exit button returns to the home launcher. The flag comes from the launching intent and is
 * then updated by door events from the TcnVendIF singleton, whose listener is only registered
 * between onResume and onPause.
 */
package com.zenvovan.vend.spring.settings.settingmenu;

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
import com.zenvovan.vend.spring.settings.ProgramUpdate;
import com.zenvovan.vend.spring.settings.setuptool.SetupToolAlternative;
import com.zenvovan.vend.spring.settings.slotmanagement.SlotManagement;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;

public class SettingMenuReplenish extends TcnFunction {

	private static final String TAG = "SettingMenuReplenish";
	TextView title;

	Button back;

	Button exit_system;

	/**
	 * Read by the back handler and written by the vend listener, so a door change seen here at
	 * once decides whether back closes the menu.
	 */
	boolean isdoorOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the process-wide default uncaught-exception handler each time this activity is
		// created.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("/mnt/sdcard/", this));
		setContentView(R.layout.activity_setting_menu_replenish);
		
		title = (TextView)this.findViewById(R.id.toolbar_title);
		title.setText(R.string.menu);
		
		back = (Button) findViewById(R.id.back);
		exit_system = (Button) findViewById(R.id.exit_system);

		// False when the extra is absent, so back then closes the menu until an open-door event
		// arrives.
		isdoorOpen = getIntent().getBooleanExtra("isdoorOpen", false);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The dialog cannot be cancelled and its only button just dismisses it, so the
                // menu stays until the flag becomes false.
                if (isdoorOpen) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingMenuReplenish.this);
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
				// Opens the home launcher in a new task, finishes this menu, then restores the
				// system bar through the vending controller.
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
	 * Starts the screen on top of this one with no flags, so leaving it returns here.
	 */
	public void slotmanagement(View v) {
		Intent i = new Intent(this, SlotManagement.class);
		startActivity(i);
	}

	public void setuptool(View v) {
		Intent i = new Intent(this, SetupToolAlternative.class);
		startActivity(i);
	}

	public void programupdate(View v) {
		Intent i = new Intent(this, ProgramUpdate.class);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Door events that arrive while another screen covers this one are not seen, because
		// onPause has removed the listener.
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
	 * One instance is shared by register and both unregister calls, so removal matches what was
	 * added.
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
			if (cEventInfo.m_iEventID == 371) {
				// Only parameter values 2 and 1 change the flag, and any other value leaves it
				// unchanged.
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
