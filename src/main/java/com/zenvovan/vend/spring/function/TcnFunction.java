package com.zenvovan.vend.spring.function;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zenvovan.vend.spring.R;

/**
 * Base of the app's screens: a plain Activity (the support lifecycle classes are not available,
 * so no support-library Activity can be used here).
 */
public class TcnFunction extends Activity {

	/** The toolbar of a settings screen: its title, no exit, and back closes the screen. */
	protected void setToolbar(int titleId) {
		((TextView) findViewById(R.id.toolbar_title)).setText(titleId);
		// Settings screens hide the exit button. Back only finishes this screen, returning to the
		// one that opened it.
		findViewById(R.id.exit_system).setVisibility(View.GONE);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
