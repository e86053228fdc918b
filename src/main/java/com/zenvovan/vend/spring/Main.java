/*
 * On create it installs a CrashReporter, checks the table columns and initialises settings and
 * slot data through SQLiteManager, then initialises and starts the TcnVendIF work thread and hides
 * the system bar. Each onResume rebuilds the grid pages from the filtered slots and registers the
 * vend listener, which onPause and onDestroy unregister. VendListener stores the door state from
 * event 371 in isdoorOpen. The delayed openLogin Runnable passes that value to Login as the
 * "isdoorOpen" extra.
 */
package com.zenvovan.vend.spring;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.adapter.GridViewAdapter;
import com.zenvovan.vend.spring.function.adapter.ViewPagerAdapter;
import com.zenvovan.vend.spring.function.helper.CrashReporter;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;
import com.zenvovan.vend.spring.function.model.SlotModel;
import com.zenvovan.vend.spring.function.slot.DataSlot;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer screen and the app's start: it prepares the database and the board SDK, shows the
 * slots page by page, and opens Login when the logo is held for the set number of seconds.
 */
public class Main extends TcnFunction {

    private static final String TAG = "Main";

    // slots per grid page
    public static int item_grid_num = 12;

    SQLiteManager sqLiteManager;
    ViewPagerAdapter viewPagerAdapter;
    /**
     * False until a door event arrives. It is written by VendListener and read only when openLogin
     * runs.
     */
    boolean isdoorOpen;

    public VendListener m_vendListener = new VendListener();

    private final Handler handler = new Handler();

    /**
     * One Runnable instance, so that removeCallbacks on touch up, on cancel and in onDestroy can
     * find the post and drop it.
     */
    private final Runnable openLogin = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(Main.this, Login.class);
            intent.putExtra("isdoorOpen", isdoorOpen);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("/mnt/sdcard/", this));
        setContentView(R.layout.activity_main);

        sqLiteManager = new SQLiteManager(this);
        sqLiteManager.cekKolomTabel(sqLiteManager.getWritableDatabase());
        sqLiteManager.initSettings();
        sqLiteManager.initDataSlot();

        // The SDK is initialised before its work thread is started. The listener is only
        // registered later, in onResume.
        TcnVendIF.getInstance().init(this);
        TcnVendIF.getInstance().startWorkThread();
        TcnVendIF.getInstance().hideSystemBar();

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(viewPagerAdapter);

        // Held down for the set seconds opens Login; lifting earlier cancels it.
        View logo = findViewById(R.id.logo);
        logo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The delay comes from the stored setting, for example 3 seconds becomes 3000
                    // ms. Returning true on ACTION_DOWN is what lets this view receive the UP or
                    // CANCEL that follows.
                    handler.postDelayed(openLogin, sqLiteManager.getSecondLongPressLogo() * 1000L);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // If the delay has already elapsed, Login has been started and this has no
                    // effect.
                    handler.removeCallbacks(openLogin);
                    return true;
                }
                return false;
            }
        });
    }

    private void showSlots() {
        List<DataSlot> dataSlots = new ArrayList<>();
        for (SlotModel slotModel : sqLiteManager.dataSlotFilter()) {
            DataSlot dataSlot = new DataSlot();
            dataSlot.slot = slotModel.getSlotNumber();
            dataSlot.aktif = slotModel.getAktif();
            dataSlot.name = slotModel.getProductName();
            dataSlot.price = slotModel.getProductPrice();
            dataSlot.image = slotModel.getProductImage();
            dataSlots.add(dataSlot);
        }

        List<GridView> gridViews = new ArrayList<>();
        // Makes one grid per started block of item_grid_num slots. With 25 slots and 12 per page,
        // pages 0, 1 and 2 are made (0, 12 and 24 are below 25). With no slots, no grid is made.
        for (int page = 0; page * item_grid_num < dataSlots.size(); page++) {
            GridView gridView = new GridView(this);
            gridView.setNumColumns(item_grid_num / 3);
            // Each grid's adapter gets the whole slot list together with its page index.
            gridView.setAdapter(new GridViewAdapter(dataSlots, page));
            gridViews.add(gridView);
        }
        viewPagerAdapter.add(gridViews);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // built on each return, so slots edited in the settings show
        showSlots();
        // Registered only while the screen is in front, in step with onPause.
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
        handler.removeCallbacks(openLogin);
        TcnVendIF.getInstance().unregisterListener(m_vendListener);
    }

    // Keeps the door state that Login is given.
    public class VendListener implements TcnVendIF.VendEventListener {
        @Override
        public void VendEvent(VendEventInfo cEventInfo) {
            if (null == cEventInfo) {
                TcnVendIF.getInstance().LoggerError(TAG, "VendListener cEventInfo is null");
                return;
            }
            // 371: door status, 2 closed, 1 open
            if (cEventInfo.m_iEventID == 371) {
                // A parameter other than 1 or 2 leaves the last known door state unchanged.
                if (2 == cEventInfo.m_lParam1) {
                    Log.e("READ DOOR STATUS", "Door Closed");
                    isdoorOpen = false;
                } else if (1 == cEventInfo.m_lParam1) {
                    Log.e("READ DOOR STATUS", "Door Opened");
                    isdoorOpen = true;
                }
            }
        }
    }
}
