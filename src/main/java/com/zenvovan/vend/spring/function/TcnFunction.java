package com.zenvovan.vend.spring.function;

import android.app.Activity;

/**
 * Base of the app's screens: a plain Activity (the support lifecycle classes are not available,
 * so no support-library Activity can be used here).
 */
public class TcnFunction extends Activity {
}
