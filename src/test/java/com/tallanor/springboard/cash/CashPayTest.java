/*
 * Runs one cash session end to end. Cash pay is switched on and the MDB port points at an acceptor
 * object. The session opens bill and coin acceptance, inserts a 5 bill and a 1 coin, asks for a
 * payout of 6, and closes the trade. Every VendEventInfo from the registered listener is kept in
 * events and read back by id through has and last. waitFor runs the main looper until a condition
 * on events or on the acceptor's commands holds.
 */
package com.tallanor.springboard.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tallanor.springboard.R;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;

import android_serialport_api.SerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Cash pay through the started engine (TcnVendIF, VendControl, VendMdbControl,
 * MdbVendController) with the bill and coin acceptor stand-in on the MDB port.
 */
@RunWith(RobolectricTestRunner.class)
public class CashPayTest {

    /**
     * The same name serves as the MDB port in settings and as the path the acceptor is attached
     * to.
     */
    private static final String PORT = "/dev/ttyMdb";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so the test can iterate it while the listener appends.
     */
    private final List<VendEventInfo> events = new CopyOnWriteArrayList<>();
    private final CashAcceptorStandIn acceptor = new CashAcceptorStandIn();

    @After
    public void stop() {
        TcnVendIF.getInstance().stopWorkThread();
        // The port is detached after the thread stops, leaving no acceptor for a later test.
        SerialPort.attach(PORT, null);
    }

    @Test
    public void billAndCoinMakeTheBalanceAndPayOutPaysWhatTheTubesHold() {
        TcnVendIF vend = TcnVendIF.getInstance();
        vend.init(app);
        // Cash pay and the MDB port are written after init and before startWorkThread.
        TcnShareUseData.getInstance().setCashPayOpen(true);
        TcnShareUseData.getInstance().setBoardSerPortMDB(PORT);
        SerialPort.attach(PORT, acceptor);
        vend.registerListener(events::add);
        vend.startWorkThread();
        // "CHANGE 0" among the acceptor's commands marks set-up as done, after which coin, bill
        // and card pay must all be reported present.
        waitFor(() -> acceptor.commands().contains("CHANGE 0"));
        assertTrue(vend.isCoinDeviceExist() && vend.isPaperDeviceExist() && vend.isCardCanPay());

        vend.openPaperMoney("10");
        vend.openCoinMoney("1");
        vend.openPaperMoney("abc");
        // Waits for the coin command from the second call before reading the bill limit set by the
        // first and third.
        waitFor(() -> acceptor.commands().contains("COIN 1"));
        // "abc" fails the digit check: the bill limit stays 10
        assertEquals(10, TcnShareUseData.getInstance().getPaperOpenSet());

        // asked its state, the bill acceptor answers and still takes bills
        long asked = acceptor.commands().stream().filter("STATUS"::equals).count();
        vend.queryPaperMoney();
        // asked is counted first, so a STATUS sent before the query cannot satisfy the wait.
        waitFor(() -> acceptor.commands().stream().filter("STATUS"::equals).count() > asked);

        assertTrue(acceptor.acceptBill(5));
        // Event 312 carries the running balance, 5 after the bill, and 310 reports the bill
        // itself.
        waitFor(() -> has(312, "5"));
        assertTrue(has(310, "5"));
        // no coins in the tubes to change the bill
        assertTrue(has(319, null));

        assertTrue(acceptor.acceptCoin(1));
        // The coin raises the balance from 5 to 6 (312 "6") and is reported as 311 "1". The
        // pre-storage holds 6, of which 5 came from bills.
        waitFor(() -> has(312, "6"));
        assertTrue(has(311, "1"));
        assertEquals("6", vend.getMoneyPreStorage().toString());
        assertEquals("5", vend.getMoneyPaperPreStorage().toString());

        vend.payOutCash("6");
        // Event 313 with lParam1 0 ends the payout. Its text is the failure message followed by
        // what remains: 6 asked, 1 paid, 5 left.
        waitFor(() -> has(313, 0));
        assertTrue(acceptor.commands().contains("PAYOUT 6"));
        // the tubes held the one coin: paid 1 of 6, the payout failed and 5 stays
        String text = last(313).m_lParam4;
        assertTrue(text, text.startsWith(app.getString(R.string.board_notify_coinback_fail)) && text.endsWith("5"));
        assertEquals("5", vend.getBalance());
        // After the failed payout, the acceptor refuses a 20 bill.
        assertFalse(acceptor.acceptBill(20));

        // the trade closed without a vend pays the balance back through the acceptor
        vend.closeTrade(false);
        // The remaining 5 goes out as "PAYOUT 5".
        waitFor(() -> acceptor.commands().contains("PAYOUT 5"));
    }

    /**
     * A null text matches any lParam4 for the given id.
     */
    private boolean has(int id, String text) {
        for (VendEventInfo e : events) {
            if (e.m_iEventID == id && (text == null || text.equals(e.m_lParam4))) {
                return true;
            }
        }
        return false;
    }

    private boolean has(int id, int lParam1) {
        for (VendEventInfo e : events) {
            if (e.m_iEventID == id && e.m_lParam1 == lParam1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each match overwrites the previous one, so the latest event with the id is returned, or null
     * if none arrived.
     */
    private VendEventInfo last(int id) {
        VendEventInfo found = null;
        for (VendEventInfo e : events) {
            if (e.m_iEventID == id) {
                found = e;
            }
        }
        return found;
    }

    /** Runs the main looper (UI events) until the condition holds, up to 10 s real time. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before the first check lets events that are already posted reach the
            // listener.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
