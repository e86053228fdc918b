/*
 * Connects an MDB cash device to the app through two Android handlers and the MdbVendController
 * singleton. start stores the caller's handler, opens the MDB serial port with a
 * SerialMessageHandler, and starts a HandlerThread whose looper hosts MdbMessageHandler, which is
 * passed to MdbVendController.init. Raw serial bytes become a string for
 * MdbVendController.handleSerialData. Messages arriving on the MDB thread are either dispatched
 * into the controller or relayed to the caller's handler, some renumbered or with arg1 normalized.
 * Most public methods forward straight to the controller. VendMdbControl itself is a lazily
 * created singleton.
 */
package com.tallanor.springboard.cash;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.drive.DigitUtil;
import com.tallanor.springboard.drive.DriveCommand;
import com.tallanor.springboard.drive.PendingPay;
import com.tallanor.springboard.engine.Logger2;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendMdbControl {
    /**
     * Assigned on the MDB thread in onLooperPrepared, so it stays null until that looper is ready;
     * volatile so other threads see the assignment, and sendDelayedMessage drops messages while it
     * is null.
     */
    private volatile Handler messageHandler = null;
    /**
     * The app's handler, set by start; sendMessage silently drops output while it is null, so
     * nothing is reported before start.
     */
    private volatile Handler callerHandler = null;
    /**
     * Pending payments matched by tradeNo and requestId in removeTrade; copy-on-write so iterating
     * it does not throw if another thread modifies the list meanwhile.
     */
    private CopyOnWriteArrayList<PendingPay> trades = new CopyOnWriteArrayList<>();
    private static VendMdbControl instance;
    private static SerialMessageHandler serialHandler;
    /**
     * Static, so each start replaces it, quitting the previous thread first.
     */
    private static VendMdbControl.MdbThread mdbThread;

    /**
     * Handles message codes on the MDB thread's looper; it is the handler given to
     * MdbVendController.init. Some codes call into the controller, some are relayed unchanged,
     * some renumbered (56→55, 57→56, 58→60, 61→57, 62–66→90–94, 67→96) and the rest are ignored.
     */
    private class MdbMessageHandler extends Handler {
        /**
         * Handler already declares sendMessage, so an unqualified call in this class only sees
         * Handler's overloads; this helper routes the four-argument form to the outer method,
         * which posts to callerHandler rather than to this handler.
         */
        private void sendMessage(int what, int arg1, int arg2, Object obj) { VendMdbControl.this.sendMessage(what, arg1, arg2, obj); }
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // These codes are accepted and deliberately produce no action.
                case 6:
                case 10:
                case 15:
                case 20:
                    break;
                case 53:
                    MdbVendController.getInstance().updateMoney();
                    break;
                case 70: {
                    MdbVendController.getInstance().handleCommand((DriveCommand)msg.obj);
                    break;
                }
                case 84: {
                    MdbVendController.getInstance().handleDeviceCommand(msg.arg1, (DriveCommand)msg.obj);
                    break;
                }
                case 25:
                    sendMessage(25, msg.arg1, msg.arg2, msg.obj);
                    break;
                case 26:
                    sendMessage(26, msg.arg1, msg.arg2, msg.obj);
                    break;
                case 27:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    break;
                case 28:
                    onPaperInput(msg.arg1, (String) msg.obj);
                    break;
                case 29:
                    onCoinInput(msg.arg1, (String) msg.obj);
                    break;
                // With arg2 -1, arg1 passes through; with arg2 0, arg1 collapses to 0 when zero
                // and -1 otherwise, e.g. (arg1 3, arg2 0) relays (30, -1, 0). Any other arg2
                // relays nothing.
                case 30:
                    if (msg.arg2 == -1) {
                        sendMessage(30, msg.arg1, -1, (String) msg.obj);
                    } else if (msg.arg2 == 0) {
                        if (msg.arg1 == 0) {
                            sendMessage(30, 0, 0, (String) msg.obj);
                        } else {
                            sendMessage(30, -1, 0, (String) msg.obj);
                        }
                    }
                    break;
                // Same normalization as code 30, relayed as 31.
                case 31:
                    if (msg.arg2 == -1) {
                        sendMessage(31, msg.arg1, -1, (String) msg.obj);
                    } else if (msg.arg2 == 0) {
                        if (msg.arg1 == 0) {
                            sendMessage(31, 0, 0, (String) msg.obj);
                        } else {
                            sendMessage(31, -1, 0, (String) msg.obj);
                        }
                    }
                    break;
                case 38:
                    // obj is unboxed from Boolean, so a null obj would throw here on the MDB
                    // thread.
                    MdbVendController.getInstance().queryDeviceStatus((Boolean) msg.obj, msg.arg1, msg.arg2);
                    break;
                case 39:
                    Logger2.getInstance().info("VendMdbControl", "CMD_OVERTIME()");
                    MdbVendController.getInstance().handleOvertime(false);
                    break;
                case 40:
                    sendMessage(40, msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 41:
                    sendMessage(41, msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 42:
                    sendMessage(42, msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 43:
                    sendMessage(43, msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 45: {
                    MdbVendController.getInstance().handleBoardReply(msg.arg1, (byte[])msg.obj);
                    break;
                }
                case 46:
                    sendMessage(46, msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 47:
                    sendMessage(47, msg.arg1, msg.arg2, null);
                    break;
                // Only arg1 is normalized: 0 stays 0, anything else becomes -1, e.g. arg1 2 relays
                // (48, -1, arg2); arg2 and obj pass through.
                case 48:
                    if (msg.arg1 == 0) {
                        sendMessage(48, 0, msg.arg2, (String) msg.obj);
                    } else {
                        sendMessage(48, -1, msg.arg2, (String) msg.obj);
                    }
                    break;
                case 56:
                    sendMessage(55, msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 57:
                    sendMessage(56, msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 58:
                    sendMessage(60, msg.arg1, msg.arg2, null);
                    break;
                case 59: {
                    MdbVendController.getInstance().handleBoardData(msg.arg1, (byte[])msg.obj);
                    break;
                }
                case 60: {
                    MdbVendController.getInstance().handleBoardEvent(msg.arg1);
                    break;
                }
                case 61:
                    sendMessage(57, msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 62:
                    sendMessage(90, msg.arg1, msg.arg2, null);
                    break;
                case 63:
                    sendMessage(91, msg.arg1, msg.arg2, null);
                    break;
                case 64:
                    sendMessage(92, msg.arg1, msg.arg2, null);
                    break;
                case 65:
                    sendMessage(93, msg.arg1, msg.arg2, null);
                    break;
                case 66:
                    sendMessage(94, msg.arg1, msg.arg2, null);
                    break;
                // A polling loop with no limit: while the controller is not busy, the same message
                // is reposted on messageHandler with the same args, so it repeats until
                // isDeviceBusy returns true and then relays 96 once.
                case 67:
                    if (isDeviceBusy()) {
                        sendMessage(96, msg.arg1, msg.arg2, msg.obj);
                    } else {
                        // not busy yet: check again in two seconds
                        sendDelayedMessage(67, msg.arg1, msg.arg2, 2000L, msg.obj);
                    }
                    break;
                case 68: {
                    MdbVendController.getInstance().cancelTrade();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Carries the configuration from start until its looper is ready, because the controller can
     * only be initialised once a handler exists on this thread.
     */
    public class MdbThread extends HandlerThread {
        int deviceMode = -1;
        BigDecimal amountLimit = null;
        BigDecimal changeLimit = null;
        int paperLimit = -1;
        int coinLimit = -1;

        public MdbThread(int vendMoneyType, BigDecimal amountLimit, BigDecimal changeLimit, int paperLimit, int coinLimit, String name) {
            super(name);

            this.deviceMode = vendMoneyType;
            this.amountLimit = amountLimit;
            this.changeLimit = changeLimit;
            this.paperLimit = paperLimit;
            this.coinLimit = coinLimit;
        }

        public void run() {

            super.run();

        }

        /**
         * Runs on the new thread before its loop starts, so the no-arg Handler constructor binds
         * MdbMessageHandler to this thread's looper; the controller receives it together with the
         * limits and the pay time from TcnShareUseData.
         */
        protected void onLooperPrepared() {
            messageHandler = new VendMdbControl.MdbMessageHandler();
            MdbVendController.getInstance().init(messageHandler, deviceMode, amountLimit, changeLimit, paperLimit, coinLimit, TcnShareUseData.getInstance().getPayTime());

            super.onLooperPrepared();
        }

        public Looper getLooper() {
            return super.getLooper();
        }

        public boolean quit() {
            return super.quit();
        }

        public boolean quitSafely() {
            return super.quitSafely();
        }

        public int getThreadId() {
            return super.getThreadId();
        }

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized VendMdbControl getInstance() {
        if (instance == null) {
            instance = new VendMdbControl();
        }
        return instance;
    }

    /**
     * Builds the message from callerHandler's pool and queues it on the caller's thread; with no
     * caller handler the event is lost without any error.
     */
    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (callerHandler == null) {
            return;
        }
        Message msg = callerHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        callerHandler.sendMessage(msg);
    }

    /**
     * Posts back to the MDB thread's own handler after the delay, which is how code 67 reschedules
     * itself.
     */
    private void sendDelayedMessage(int what, int arg1, int arg2, long delay, Object obj) {
        if (messageHandler == null) {
            return;
        }
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        messageHandler.sendMessageDelayed(msg, delay);
    }

    private void openSerialPort() {
        // The handler is registered before the port is opened so data read immediately after
        // opening has a receiver.
        SerialPortController.getInstance().setHandlerMDB(serialHandler);
        SerialPortController.getInstance().openSerialPortMDB("DEVICEMDB", "MDBBAUDRATE");
    }

    /**
     * Order matters: callerHandler is set first so relayed events have a target,
     * SerialMessageHandler is built on the calling thread and so needs that thread's Looper, then
     * the port is opened and any previous MDB thread is quit before a new one starts.
     * messageHandler is set only later, when the new thread's looper is prepared.
     */
    public void start(Handler handler, int vendMoneyType, BigDecimal amountLimit, BigDecimal changeLimit, int paperLimit, int coinLimit) {
        callerHandler = handler;

        serialHandler = new SerialMessageHandler();

        openSerialPort();

        if (mdbThread != null) {
            mdbThread.quit();
            mdbThread = null;
        }

        mdbThread = new VendMdbControl.MdbThread(vendMoneyType, amountLimit, changeLimit, paperLimit, coinLimit, "ThreadMdb");
        mdbThread.start();

    }

    public boolean isDeviceBusy() {
        return MdbVendController.getInstance().isBusy();
    }

    /**
     * Guards the BigDecimal constructor in payOutCash, which would throw NumberFormatException on
     * text DigitUtil rejects.
     */
    public boolean isValidAmount(String amount) {
        return DigitUtil.isDigits(amount) || DigitUtil.isDecimal(amount);
    }

    public BigDecimal getPaperAmount() {
        return MdbVendController.getInstance().getPaperAmount();
    }

    public BigDecimal getCoinAmount() {
        return MdbVendController.getInstance().getCoinAmount();
    }

    public BigDecimal getTotalAmount() {
        return MdbVendController.getInstance().getTotalAmount();
    }

    public void reset() {
        MdbVendController.getInstance().reset();
    }

    public void enableDevice() {
        MdbVendController.getInstance().enableDevice();
    }

    public void disableDevice() {
        MdbVendController.getInstance().disableDevice();
    }

    public boolean isPaperEmpty() {
        return MdbVendController.getInstance().isPaperEmpty();
    }

    public boolean isCoinEmpty() {
        return MdbVendController.getInstance().isCoinEmpty();
    }

    public BigDecimal getPayoutAmount() {
        return MdbVendController.getInstance().getPayoutAmount();
    }

    public void setPaperChange2(int paperChangeType) {
        Logger2.getInstance().info("VendMdbControl", "setPaperChange() paperChangeType: " + paperChangeType);
        MdbVendController.getInstance().setPaperChange(paperChangeType);
    }

    public void startTrade(int vendId, String tradeNo) {
        MdbVendController.getInstance().startTrade(vendId, tradeNo);
    }

    public void cancelTrade() {
        MdbVendController.getInstance().cancelTrade();
    }

    public void startPay(int vendId, String tradeNo, String amount) {
        MdbVendController.getInstance().startPay(vendId, tradeNo, amount);
    }


    public void startVend(int requestId, String tradeNo) {
        MdbVendController.getInstance().startVend(requestId, tradeNo);
    }
    
    public void startRefund(int requestId, String tradeNo) {
        MdbVendController.getInstance().startRefund(requestId, tradeNo);
    }

    public void payOutCash(String amount) {
        // Invalid amounts are only logged as a warning; the caller gets no message or return value
        // telling it the payout was skipped.
        if (!isValidAmount(amount)) {
            Logger2.getInstance().warn("VendMdbControl", "payOutCash money: " + amount);
            return;
        }

        MdbVendController.getInstance().payOutCash(new BigDecimal(amount));
    }

    public void endTrade() {
        MdbVendController.getInstance().endTrade();
    }

    /**
     * Unlike endTrade, also drops the local pending record for this requestId and tradeNo before
     * ending the trade in the controller.
     */
    public void finishTrade(int requestId, String tradeNo) {
        removeTrade(requestId, tradeNo);

        MdbVendController.getInstance().endTrade();
    }

    public void stopDevice() {
        MdbVendController.getInstance().stopDevice();
    }

    public void queryStatus() {
        MdbVendController.getInstance().queryStatus();
    }

    public void openPaperMoney2(int data) {
        Logger2.getInstance().info("VendMdbControl", "openPaperMoney() data: " + data);
        MdbVendController.getInstance().openPaperMoney(data);
    }

    public void openCoinMoney2(int data) {
        Logger2.getInstance().info("VendMdbControl", "openCoinMoney() data: " + data);
        MdbVendController.getInstance().openCoinMoney(data);
    }

    /**
     * Logs before validating, so empty trade numbers are logged too. Only the first entry matching
     * both tradeNo and requestId is removed, so duplicates beyond it remain; no match leaves the
     * list unchanged.
     */
    public void removeTrade(int requestId, String tradeNo) {
        Logger2.getInstance().info("VendMdbControl", "remove tradeNo: " + tradeNo);
        if (TextUtils.isEmpty(tradeNo)) {
            return;
        }
        if (trades == null || trades.size() < 1) {
            return;
        }
        PendingPay pendingPay = null;
        Iterator<PendingPay> i = trades.iterator();
        while (i.hasNext()) {
            PendingPay pending = i.next();
            if (tradeNo.equals(pending.getTradeNo()) && pending.getRequestId() == requestId) {
                pendingPay = pending;
                break;
            }
        }
        if (pendingPay != null) {
            trades.remove(pendingPay);
        }
    }

    private void onPaperInput(int status, String amount) {
        Logger2.getInstance().info("VendMdbControl", "OnInputPaper status: " + status + " amount: " + amount);
        // arg2 is fixed at -1 for paper input; coin input is relayed the same way under code 29.
        sendMessage(28, status, -1, amount);
    }

    private void onCoinInput(int status, String amount) {
        Logger2.getInstance().info("VendMdbControl", "OnInputCoin status: " + status + " amount: " + amount);

        sendMessage(29, status, -1, amount);
    }

    /**
     * Created in start on the caller's thread and given to SerialPortController; only code 80,
     * carrying a byte count in arg1 and bytes in obj, is handled.
     */
    private class SerialMessageHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // data read from the MDB serial port
            if (msg.what == 80) {
                onSerialData(msg.arg1, (byte[])msg.obj);
            }
        }
    }

    /**
     * A null or empty buffer is ignored; otherwise the byte count from arg1 is passed along when
     * converting the bytes to a string for the controller.
     */
    private void onSerialData(int length, byte[] values) {
        if (values == null || values.length < 1) {
            return;
        }
        String message = TcnUtils.bytesToString(values, length);
        MdbVendController.getInstance().handleSerialData(message);
    }
}
