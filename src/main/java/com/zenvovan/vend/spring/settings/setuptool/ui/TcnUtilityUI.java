package com.zenvovan.vend.spring.settings.setuptool.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * UI helpers shared by the screens.
 */
public class TcnUtilityUI {

	/**
	 * A toast with the given text; the caller shows it. The duration is passed on as given.
	 */
	public static Toast getToast(Context context, String text, int duration) {
		// makeText only builds the toast; it appears once the caller calls show().
		return Toast.makeText(context, text, duration);
	}
}
