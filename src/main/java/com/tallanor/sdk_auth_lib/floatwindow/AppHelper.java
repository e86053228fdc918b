package com.tallanor.sdk_auth_lib.floatwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The floating help window of the licence check: a text view laid over the screen on the window
 * manager. Main thread only.
 */
public class AppHelper {

    private static WindowManager windowManager;
    private static TextView floatView;

    /**
     * Shows the window with the help address; if it is already shown on this window manager, only
     * its text changes.
     */
    public static void showAppHelper(Context context, String url) {
        // The static fields keep the view, so it is built on the application context rather than
        // the caller's.
        Context app = context.getApplicationContext();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Repeated calls on the same window manager only change the text and add no second window.
        if (floatView != null && wm == windowManager) {
            floatView.setText(url);
            return;
        }
        windowManager = wm;
        floatView = new TextView(app);
        floatView.setText(url);
        floatView.setTextColor(Color.WHITE);
        floatView.setBackgroundColor(0xCC000000);
        floatView.setPadding(16, 16, 16, 16);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(floatView, params);
    }

    public static void updateFloatWindow(String text) {
        if (floatView != null) {
            floatView.setText(text);
        }
    }

    public static void destroyAppHelper() {
        if (floatView != null) {
            windowManager.removeView(floatView);
            // Both are cleared so the next show adds a fresh view.
            floatView = null;
            windowManager = null;
        }
    }
}
