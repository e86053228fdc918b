/*
 * Runs the password screen that opens the admin or replenish settings menu. The admin password,
 * the replenish password and a starting number of tries come from the settings table through
 * SQLiteManager, and a tries-left value saved in this activity's preferences overrides that
 * number. The Done key and the login button both call prosesLogin, which compares the typed text
 * and starts SettingMenuAdmin or SettingMenuReplenish with the isdoorOpen flag. A 16-second
 * CountDownTimer closes the screen, and VendListener keeps isdoorOpen current from door events
 * while the screen is in the foreground.
 */
package com.zenvovan.vend.spring;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.helper.CrashReporter;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;
import com.zenvovan.vend.spring.function.layout.ExpandableLayout;
import com.zenvovan.vend.spring.settings.settingmenu.SettingMenuAdmin;
import com.zenvovan.vend.spring.settings.settingmenu.SettingMenuReplenish;
import com.zenvovan.vend.spring.settings.setuptool.ui.TcnUtilityUI;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;

public class Login extends TcnFunction {

    LinearLayout replenish,admin;
    Button login, back, exit_system;
    TextView title,warning_login;
    ExpandableLayout expand_replenish, expand_admin;
    ImageView arrow_admin,arrow_replenish;
    SQLiteManager sqLiteManager;
    EditText edt_passadmin, edt_passreplenish;
    /**
     * passadmin and passreplenish come from the settings cursor. The pass_superadmin check comes
     * first in both branches of prosesLogin, so it still opens the admin menu when no tries are
     * left.
     */
    String passadmin, passreplenish,pass_superadmin = "SUPERADMIN_PASSWORD" ;
    Cursor cursor;

    public VendListener m_vendListener = new VendListener();
    /**
     * Holds the tries left. prosesLogin lowers it by one on each non-empty attempt while it is
     * above zero, and at zero only pass_superadmin is accepted.
     */
    int countlock;
    static final String TRIES_LEFT = "tries_left";
    CountDownTimer countDownTimer;
    /**
     * Starts from the intent extra, VendListener changes it on door events, and it is passed on to
     * whichever settings menu opens.
     */
    boolean isdoorOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thread.setDefaultUncaughtExceptionHandler is process-wide, so uncaught exceptions from
        // any thread go to CrashReporter, not only those from this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("/mnt/sdcard/", this));
        setContentView(R.layout.activity_login);

        sqLiteManager = new SQLiteManager(this);
        cursor = sqLiteManager.readSettings();
        // Each row overwrites the three values, so the last row wins. With no rows the passwords
        // stay null, so the equals checks in prosesLogin never match them, and countlock stays 0
        // unless a saved tries-left value exists.
        while (cursor.moveToNext()){
            passadmin = cursor.getString(0);
            passreplenish = cursor.getString(1);
            countlock = cursor.getInt(2);
        }
        cursor.close();
        // the tries left are kept apart from the countlock that Function Set saves, until a right password
        countlock = getPreferences(MODE_PRIVATE).getInt(TRIES_LEFT, countlock);

        Intent startIntent = getIntent();
        // Defaults to false when the caller passes no extra.
        isdoorOpen = startIntent.getBooleanExtra("isdoorOpen",false);

        title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.login);
        back = (Button) findViewById(R.id.back);
        exit_system = (Button) findViewById(R.id.exit_system);

        // The exit button is hidden and disabled on this screen.
        exit_system.setVisibility(View.INVISIBLE);
        exit_system.setEnabled(false);
        expand_admin = (ExpandableLayout) findViewById(R.id.expandable_layout);
        expand_replenish = (ExpandableLayout) findViewById(R.id.expandable_layout1);
        admin = (LinearLayout) findViewById(R.id.admin);
        replenish = (LinearLayout) findViewById(R.id.replenish);
        login = (Button) findViewById(R.id.button_login);
        arrow_admin = (ImageView) findViewById(R.id.img_arrow_admin);
        arrow_replenish = (ImageView) findViewById(R.id.img_arrow_replenish);
        edt_passadmin = (EditText) findViewById(R.id.edt_pass_admin);
        // Returning true only for IME_ACTION_DONE consumes that key so Done runs prosesLogin,
        // while other editor actions get their default handling.
        edt_passadmin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    prosesLogin();
                    handled = true;
                }
                return handled;
            }
        });

        edt_passreplenish = (EditText) findViewById(R.id.edt_pass_replenish);
        edt_passreplenish.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    prosesLogin();
                    handled = true;
                }
                return handled;
            }
        });

        // The replenish field takes focus first when the screen opens.
        edt_passreplenish.requestFocus();
        warning_login = (TextView) findViewById(R.id.warning_login);

        admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a header swaps which section is open. The field of the section being
                // closed is cleared because prosesLogin checks both fields whatever is expanded,
                // so leftover text there could still match.
                if (expand_admin.isExpanded()) {
                    expand_admin.collapse();
                    edt_passadmin.setText("");
                    arrow_admin.setRotation(180);
                    expand_replenish.expand();
                    edt_passreplenish.requestFocus();
                    arrow_replenish.setRotation(360);
                } else {
                    expand_admin.expand();
                    edt_passadmin.requestFocus();
                    arrow_admin.setRotation(360);
                    expand_replenish.collapse();
                    edt_passreplenish.setText("");
                    arrow_replenish.setRotation(180);
                }
            }
        });

        replenish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expand_replenish.isExpanded()) {
                    expand_replenish.collapse();
                    edt_passreplenish.setText("");
                    arrow_replenish.setRotation(180);
                    expand_admin.expand();
                    edt_passadmin.requestFocus();
                    arrow_admin.setRotation(360);
                } else {
                    arrow_replenish.setRotation(360);
                    expand_replenish.expand();
                    edt_passreplenish.requestFocus();
                    arrow_admin.setRotation(180);
                    expand_admin.collapse();
                    edt_passadmin.setText("");
                }
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prosesLogin();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                closeKeyboard();
            }
        });

        // Started once here, so typing or failed attempts do not reset the 16 seconds.
        setCountDownTimerLogin();

    }

    private void setCountDownTimerLogin() {
        // Ticks every 1000 ms for 16000 ms, and integer division shows whole seconds. A first tick
        // at about 15999 ms left shows 15.
        countDownTimer = new CountDownTimer(16000, 1000) {
            public void onTick(long millisUntilFinished) {
                warning_login.setText("This page will automatically closed in " + millisUntilFinished / 1000 + " second(s) remaining");
            }

            public void onFinish() {
                finish();
                closeKeyboard();
            }
        };
        countDownTimer.start();
    }

    /**
     * Consumes a try only when at least one field has text. If both are empty, the field in each
     * expanded section gets an error and countlock is unchanged.
     */
    private void prosesLogin() {
        if (edt_passadmin.getText().toString().equals("") && edt_passreplenish.getText().toString().equals("")) {
            if (expand_admin.isExpanded()) {
                edt_passadmin.setError("Password cannot be empty!");
            }
            if(expand_replenish.isExpanded()){
                edt_passreplenish.setError("Password cannot be empty!");
            }
        } else {
            final Intent intent = new Intent(this, SettingMenuAdmin.class);
            final Intent replenishIntent = new Intent(this, SettingMenuReplenish.class);

            // countlock is lowered before the comparison, so a correct password also uses a try.
            // The saved value is then removed, so the next opening starts again from the settings
            // value.
            if(countlock > 0){
                countlock--;
                intent.putExtra("isdoorOpen",isdoorOpen);
                replenishIntent.putExtra("isdoorOpen",isdoorOpen);
                // The checks run in order: superadmin, then admin, then replenish. Only the first
                // match opens a menu. For example, a correct replenish password with leftover text
                // in the admin field still reaches the replenish check.
                if (edt_passadmin.getText().toString().equals(pass_superadmin)) {
                    // Removing TRIES_LEFT makes the next onCreate fall back to the countlock read
                    // from settings.
                    getPreferences(MODE_PRIVATE).edit().remove(TRIES_LEFT).apply();
                    startActivity(intent);
                    finish();

                } else if ((edt_passadmin.getText().toString().equals(passadmin))) {
                    getPreferences(MODE_PRIVATE).edit().remove(TRIES_LEFT).apply();
                    startActivity(intent);
                    finish();
                } else  if (edt_passreplenish.getText().toString().equals(passreplenish)) {
                    getPreferences(MODE_PRIVATE).edit().remove(TRIES_LEFT).apply();

                    startActivity(replenishIntent);
                    finish();

                }else{
                    // the tries left are kept, so closing and reopening the screen gives no new ones
                    getPreferences(MODE_PRIVATE).edit().putInt(TRIES_LEFT, countlock).apply();
                    // Shows the count after the decrement. For example, starting at 3, the first
                    // wrong password shows 2 and saves 2.
                    TcnUtilityUI.getToast(Login.this,"You have "+countlock+" more chance to try login to the machine", Toast.LENGTH_SHORT).show();
                    if (expand_admin.isExpanded()) {
                        edt_passadmin.setError("Wrong password!");
                    }
                    if(expand_replenish.isExpanded()){
                        edt_passreplenish.setError("Wrong password!");
                    }
                }
            }else{
                // Only the admin intent gets the door flag here, since at zero tries only the
                // superadmin password opens a menu.
                intent.putExtra("isdoorOpen",isdoorOpen);
                if (edt_passadmin.getText().toString().equals(pass_superadmin)) {
                    getPreferences(MODE_PRIVATE).edit().remove(TRIES_LEFT).apply();
                    startActivity(intent);
                    finish();
                } else {
                    // When the tries reach 0, 0 has already been saved under TRIES_LEFT by the
                    // wrong-password branch. Reopening the screen therefore also starts in this
                    // branch until a superadmin login removes it.
                    TcnUtilityUI.getToast(Login.this,"You have used all login opportunities. Try again later!\nIf you forget about the password for login, contact administrator!", Toast.LENGTH_SHORT).show();
                    edt_passadmin.setEnabled(false);
                    edt_passreplenish.setEnabled(false);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for the focused view. The timer's onFinish and the back button both
     * call it after finish().
     */
    private void closeKeyboard() {
        // this will give us the view
        // which is currently focus
        // in this layout
        View view = this.getCurrentFocus();

        // if nothing is currently
        // focus then this will protect
        // the app from crash
        if (view != null) {

            // now assign the system
            // service to InputMethodManager
            InputMethodManager manager
                    = (InputMethodManager)
                    getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            // Needs the focused view's window token, which is why a null focus is skipped.
            manager
                    .hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Door events reach VendListener only while the screen is resumed, so a door change during
        // a pause leaves isdoorOpen unchanged.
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
        // Stops the timer so no more ticks update the warning text and onFinish does not call
        // finish() after the activity is destroyed.
        countDownTimer.cancel();
        TcnVendIF.getInstance().unregisterListener(m_vendListener);
    }

    /**
     * Handles only event 371. A parameter value of 2 marks the door closed, 1 marks it open, and
     * any other value leaves isdoorOpen unchanged. A null event is logged and ignored.
     */
    public class VendListener implements TcnVendIF.VendEventListener {
        @Override
        public void VendEvent(VendEventInfo cEventInfo)
        {
            if (null == cEventInfo)
            {
                TcnVendIF.getInstance().LoggerError("Login Listener for door only", "VendListener cEventInfo is null");
                return;
            }
            switch (cEventInfo.m_iEventID)
            {
                //Door status: Closed or opened etc.
                case 371:
                {
                    if (2 == cEventInfo.m_lParam1) {
                        Log.e("READ DOOR STATUS", "Door Closed");
                        isdoorOpen = false;

                    } else if (1 == cEventInfo.m_lParam1) {
                        Log.e("READ DOOR STATUS", "Door Opened");
                        isdoorOpen = true;

                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
