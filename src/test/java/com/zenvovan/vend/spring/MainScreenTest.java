/*
 * Starts Main under Robolectric on an 800x1280dp screen and checks what it seeds and shows. It
 * checks the settings row, the 60 slot rows, and five pager pages of twelve slots, each showing
 * the slot's number, status and image. It then drives GridViewAdapter by itself to check that a
 * recycled row clears its colour filter. Last, it sends touch events to the logo: a two-second
 * press opens nothing, and a three-second hold starts Login. The SQLiteManager built here reads
 * the store Main wrote during setup, so setup must run before any assertion.
 */
package com.zenvovan.vend.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallanor.springboard.control.TcnVendIF;
import com.zenvovan.vend.spring.function.adapter.GridViewAdapter;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;
import com.zenvovan.vend.spring.function.slot.DataSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class MainScreenTest {

    @Test
    public void startShowsTheFirstPageAndTheHeldLogoOpensLogin() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Idling runs what Main posted while starting, so the pager and its grids are laid out
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteManager db = new SQLiteManager(main);
        Cursor settings = db.readSettings();
        // A fresh install has exactly this seeded row: column 0 holds "000000" and column 2 holds
        // 9.
        assertTrue(settings.moveToFirst());
        assertEquals("000000", settings.getString(0));
        assertEquals(9, settings.getInt(2));
        assertEquals(60, db.dataSlot().size());

        ViewPager pager = main.findViewById(R.id.viewpager);
        // With 60 slots at 12 per grid, 60 / 12 gives the 5 pages counted here.
        assertEquals(5, pager.getAdapter().getCount());
        GridView first = null;
        // The pager holds only some pages as children, and child order need not follow page order.
        // So the first page is found by its first item being slot "1", not by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if ("1".equals(((DataSlot) grid.getAdapter().getItem(0)).slot)) {
                first = grid;
            }
        }
        // At this screen size all 12 items of the page are laid out as children, so child 11 is
        // the twelfth slot.
        assertEquals(12, first.getAdapter().getCount());
        assertEquals(12, first.getChildCount());
        View item = first.getChildAt(11);
        assertEquals("12", ((TextView) item.findViewById(R.id.tv_text_slot)).getText().toString());
        assertEquals("Non-active", ((TextView) item.findViewById(R.id.tv_status)).getText().toString());
        ImageView image = item.findViewById(R.id.iv_img);
        // The drawable's shadow records which resource it was created from, which shows the row
        // used R.drawable.soda.
        assertEquals(R.drawable.soda, shadowOf(image.getDrawable()).getCreatedFromResId());

        // a row that showed a non-active slot, reused for an active one, is no longer grey
        Glide.with(main).pauseRequests();
        GridViewAdapter adapter = new GridViewAdapter(Arrays.asList(slot("Non-active"), slot("Active")), 0);
        View row = adapter.getView(0, null, first);
        // Passing the row back as the convert view must return that same view, which proves the
        // reuse path ran before the filter is checked.
        assertSame(row, adapter.getView(1, row, first));
        assertNull(((ImageView) row.findViewById(R.id.iv_img)).getColorFilter());

        // a fresh install holds the logo for 3 s and plays the default video; the door is reported open
        assertEquals("TRUE", db.getDefaultVideoStatus());
        TcnVendIF.getInstance().sendMsgToUI(371, 1, -1, -1, null);
        View logo = main.findViewById(R.id.logo);
        // The press is released after 2 s and then 5 s more pass with nothing started, so
        // releasing early drops the hold.
        press(logo, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        press(logo, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A new press is never released. Once 3 s pass, the next started activity is Login.
        press(logo, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // This extra is true because message 371 was sent before the hold.
        assertTrue(login.getBooleanExtra("isdoorOpen", false));
    }

    /**
     * Only image and aktif are set; every other field keeps its default.
     */
    private static DataSlot slot(String aktif) {
        DataSlot slot = new DataSlot();
        slot.image = "cola.png";
        slot.aktif = aktif;
        return slot;
    }

    /**
     * Sends one touch event at (10, 10) with equal down and event times, which is enough for the
     * view's own press handling.
     */
    private static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }
}
