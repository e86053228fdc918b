/*
 * Runs the vending driver for a board reached over serial, which means group 6 on the MDB port,
 * because isNo5InchBoard returns true. Public requests cover slot selection, vend tests, coin
 * payout, card-payment start, cancel and result upload, screen pages and content, board parameters
 * and a firmware upload. Each request is built into a DriveCommand under lock and either sent at
 * once, when the relevant busy check passes, or posted as what 6000 to driveHandler for
 * handleBusyMessage to retry. Board answers and timers arrive on CommunicationHandler, which runs
 * on MdbSendThread's looper and turns them into uiHandler messages. init must run first, because
 * it starts that thread and the polls on codes 5, 8 and 2508; onStop ends them.
 */
package com.tallanor.springboard.drive2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import android_serialport_api.SerialPortController;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.control.GroupInfo;
import com.tallanor.springboard.control.MessageFromUI0203Crc;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.drive.DigitUtil;
import com.tallanor.springboard.drive.DriveCommand;
import com.tallanor.springboard.drive.GroupManager;
import com.tallanor.springboard.drive.PendingPay;
import com.tallanor.springboard.drive.SerialWriteThread;
import com.tallanor.springboard.engine.Logger2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A singleton. Most of its state, such as pendingCmd, cmdType, lock, payingOut, swipeStatus and
 * the ready flags, is inherited from BaseDrive and shared across the EventBus worker threads, the
 * UI callers and CommunicationHandler. Every send path therefore builds and swaps pendingCmd only
 * inside synchronized (lock).
 */
public class Stand5inchDrive extends BaseDrive {

    /**
     * Static, so a fresh init can quit a thread left by an earlier cycle. onStop quits it and sets
     * it to null, and the next init creates and starts a new one.
     */
    private static MdbSendThread mdbSendThread;

    /**
     * Created lazily by getInstance. It is never cleared, so every caller shares the same driver
     * and the same pending-pay list for the life of the process.
     */
    private static Stand5inchDrive instance;

    /**
     * Stays null until MdbSendThread.onLooperPrepared runs on the new thread. Until then,
     * sendMessageToMdb and sendDelayedMessage return without posting, so anything sent right after
     * init can be lost.
     */
    private static CommunicationHandler communicationHandler;

    /**
     * Every init call replaces it, even after the first call. sendUiMessage drops messages while
     * it is null, so UI notices before init are simply lost.
     */
    private static Handler uiHandler;

    /**
     * Cleared by closeShippingTestState and by case 5216 when the list of slots to test runs out.
     */
    private volatile boolean m_bShipTestProcessing = false;                  // 是否正在出货检测

    /**
     * Pairs init with onStop. EventBus registration and thread start happen once per cycle, and a
     * second register call, which EventBus rejects with an exception, is avoided.
     */
    private volatile boolean m_bIsInit = false;                                // 是否已经初始化

    /**
     * Set when resumeShip sends a vend and when updateShipStatus sees state 1. updateShipStatus
     * clears it for every other state.
     */
    private volatile boolean m_bIsOutGoodSending = false;                    // 出货命令是否正在发送中

    /**
     * Changed only in updateShipStatus, in step with m_bIsOutGoodSending.
     */
    private volatile boolean m_bIsForTestSending = false;            // 检测命令是否正在发送中

    private volatile int m_OutGoodBackRet = 0;

    /**
     * Holds -1 while the keypad shows no code. isTimeOut(5, -1) compares the current epoch
     * milliseconds with -1, a gap far above 5000, so it counts as timed out at once and the 2508
     * poll is not held back.
     */
    private volatile long m_starttime = -1;                    // 键盘页显示按键编码的时间

    /**
     * Time of the last keypad refresh. refreshKeyPage turns a second refresh inside the
     * isOlderThan window into a card-payment cancel.
     */
    private volatile long m_QueryTime = -1;                // 刷新键盘页的时间

    private volatile StringBuffer m_BufferKey = null;

    /**
     * Slot numbers still to test in a batch vend test. Case 16 of onEventAsync fills it from JSON,
     * case 5216 removes each finished slot and tests the new first element, and
     * closeShippingTestState empties it.
     */
    private CopyOnWriteArrayList<Integer> mTestIDs = null;

    /**
     * One PendingPay per paid slot and trade number, used to give money back to the balance or to
     * pay it out. CopyOnWriteArrayList lets the for-each loops below run while other threads add
     * or remove, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<PendingPay> m_arrayPayRollback = new CopyOnWriteArrayList<PendingPay>();

    /**
     * Synchronized on the class, so two threads calling first at the same time still get a single
     * instance.
     */
    public static synchronized Stand5inchDrive getInstance() {
        if (null == instance) {
            instance = new Stand5inchDrive();
        }
        return instance;
    }

    /**
     * Init runs once until onStop; a later call only hands the UI messages to the new handler. It
     * raises the slot digit count to at least 2, and any earlier send thread is stopped before a new
     * one starts.
     */
    public void init(Handler handler) {
        // Set before the guard, so later calls can point UI traffic at a new handler without
        // restarting anything.
        uiHandler = handler;
        if (m_bIsInit == false) {
            m_bIsInit = true;
            // For example, a stored count of 1 is raised to 2, and 3 is left alone.
            if (TcnShareUseData.getInstance().getSlotNoDigitCount() < 2) {
                TcnShareUseData.getInstance().setSlotNoDigitCount(2);
            }
            // Both values are read only here, so settings changed later are picked up on the next
            // init after an onStop.
            slotNoDigitCount = TcnShareUseData.getInstance().getSlotNoDigitCount();
            pricePointCount = TcnShareUseData.getInstance().getPricePointCount();
            // Makes onEventAsync receive MessageFromUI0203Crc events. EventBus throws if the same
            // subscriber registers twice, which the m_bIsInit guard prevents.
            EventBus.getDefault().register(this);

            // Quits a thread still alive from an earlier init, so two loopers never run the polls
            // against the same port.
            if (null != mdbSendThread) {
                mdbSendThread.quit();
                mdbSendThread = null;
            }
            // Starting the thread leads to onLooperPrepared on that thread. The handler, the
            // serial writer and the first poll messages are all created there, after start
            // returns.
            mdbSendThread = new MdbSendThread("ThreadMdbSend");
            mdbSendThread.start();
        }
    }

    /**
     * 结束出货检测
     */
    private void closeShippingTestState() {
        // Drops the remaining slots, so a later 5216 result finds nothing queued and no further
        // test is started from this list.
        m_bShipTestProcessing = false;
        if (null != mTestIDs) {
            mTestIDs.clear();
        }
    }

    /**
     * 是否正在退币
     *
     * @return
     */
    public boolean isPayingOut() {
        return payingOut;
    }

    // 驱动忙时把命令重新放入队列，稍后再处理
    private void addSendCmdToQueue(int what, int serialPortGrp, int cmdType, int slotNo, int currentCount, int countMax, boolean payOutCheck, byte boardGroup, long timeOverTimeSpan, String payMethod, String tradeNo, int pram3, int pram4, int pram5, int pram6, int pram7, int pram8, int pram9, int pram10, int pram1, int pram2, int pram11, int pram12, String value, String amount, boolean selectFlag) {
        // Wraps a request that could not be sent now and posts it to driveHandler after 50 ms. A
        // 6000 message that reaches CommunicationHandler with arg2 at zero or above goes to
        // handleBusyMessage. A negative serialPortGrp in arg2 would be shown to the UI as code 180
        // instead, which is why callers reject serptGrp < 0 first.
        if (null == driveHandler) {
            return;
        }
        // Keeps the last two digits: slot 123 gives address 23, and slot 7 gives 7.
        int addrNum = slotNo % 100;
        // The creation time is stamped anew each time a command is queued again. The overtime
        // check in handleBusyMessage therefore measures one wait in the queue, not the whole life
        // of the request.
        long timeSpan = System.currentTimeMillis();
        // The parameter order differs from the constructor. pram1, pram2, pram11, pram12, amount,
        // value and selectFlag are not constructor arguments, so they are set one by one below.
        DriveCommand msgToSend = new DriveCommand(serialPortGrp, cmdType, slotNo, addrNum, currentCount, countMax, -1, payOutCheck, boardGroup, timeSpan, timeOverTimeSpan, payMethod, tradeNo, pram3, pram4, pram5, pram6, pram7,
                pram8, pram9, pram10);
        msgToSend.setSelectFlag(selectFlag);
        msgToSend.setPram1(pram1);
        msgToSend.setPram2(pram2);
        msgToSend.setPram11(pram11);
        msgToSend.setPram12(pram12);
        msgToSend.setAmount(amount);
        msgToSend.setValue(value);

        // arg1 and arg2 carry the command type and the serial group only for the handler's own
        // use. handleBusyMessage reads everything else from the DriveCommand in obj.
        Message msg = driveHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = cmdType;
        msg.arg2 = serialPortGrp;
        msg.obj = msgToSend;
        driveHandler.sendMessageDelayed(msg, 50);
    }

    /**
     * 支付结果：成功时扣减余额，然后取消刷卡支付
     *
     * @param slotNo
     * @param amount
     * @param tradeNo
     * @param result
     */
    public void onPayResult(int slotNo, String amount, String tradeNo, String result) {
        // 如果成功就减去余额
        if ("0".equals(result)) {
            // A result of "0" counts as success. Any other result string leaves the balance alone.
            deductBalance(slotNo, amount, tradeNo);
        }
        // Runs for success and failure alike. cancelCardPay itself returns early unless a card
        // payment is being sent.
        cancelCardPay();
    }

    /**
     * 付款成功，支付方式操作余额减法
     */
    public void deductBalance(int slotNo, String amount, String tradeNo) {
        // A non-numeric amount makes the BigDecimal constructor below throw NumberFormatException
        // before anything is recorded or changed.
        Logger2.getInstance().debug("Stand5inchDrive", "setPayBalanceMinus  slotNo: " + slotNo + " amount: " + amount + " tradeNo: " + tradeNo);
        BigDecimal bigDecimalAmount = new BigDecimal(amount);


        // Recorded before the subtraction, so addBalance or payOutForTrade can later find this
        // slot and trade number and restore or pay out the money.
        recordPendingPay(slotNo, amount, tradeNo);

        // After the subtraction, the new balance goes to the UI as a string under code 1302.
        subtractBalance(bigDecimalAmount);
        sendUiMessage(1302, -1, -1, getBalance().toString());
    }

    /**
     * 退款成功或者上报余额成功时余额加法
     */
    public void addBalance(int slotNo, String tradeNo) {
        Logger2.getInstance().debug("Stand5inchDrive", "setPayBalancePlus  slotNo: " + slotNo + " tradeNo: " + tradeNo);
        // Without a trade number there is no record to look up, so nothing is added.
        if (TextUtils.isEmpty(tradeNo)) {
            return;
        }
        // The amount comes from the stored record, not from the caller. Removing the record right
        // after means a second call with the same slot and trade number finds nothing and cannot
        // credit twice.
        String amount = getPendingPayAmount(slotNo, tradeNo);
        removePendingPay(slotNo, tradeNo);
        if (isValidAmount(amount) == false) {
            return;
        }
        BigDecimal bigDecimalAmount = new BigDecimal(amount);
        // A zero or negative stored amount is dropped, so only positive money is returned to the
        // balance.
        if (bigDecimalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        addToBalance(bigDecimalAmount);

        sendUiMessage(1302, -1, -1, getBalance().toString());
    }


    /**
     * 余额清零方式
     */
    public void payOutBalance() {
        // A payout already in progress blocks another one. sendPayout sets payingOut, and it is
        // cleared when a payout command gives up or a payout answer with no data arrives for an
        // empty trade number.
        if (payingOut) {
            Logger2.getInstance().debug("Stand5inchDrive", "payOutCashBalance m_bIsPayingOut: " + payingOut);
            return;
        }
        BigDecimal bigDecimalBalance = getBalance();
        Logger2.getInstance().debug("Stand5inchDrive", "payOutCashBalance bigDecimalBalance: " + bigDecimalBalance);
        // Nothing is paid when the balance is zero or negative.
        if (bigDecimalBalance.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // The whole balance leaves in this payout, so no pending trade is left to roll back
        // against it.
        clearPendingPays();
        String tradeNo = TcnUtils.generateOrderNo();
        String strBalance = bigDecimalBalance.toString();
        // A fresh order number tags this payout. sendPayout parses the balance string again and
        // returns early if it is not positive.
        sendPayout(tradeNo, strBalance);
    }


    public void payOutForTrade(int slotNo, String tradeNo) {
        Logger2.getInstance().debug("Stand5inchDrive", "payOutCashBalance slotNo: " + slotNo + " tradeNo: " + tradeNo);
        // A payout happens only when this slot and trade number still have a record, which
        // removePendingPay takes out at the same time.
        PendingPay pendingPay = removePendingPay(slotNo, tradeNo);
        if (null == pendingPay) {
            return;
        }
        // The payout amount is the whole current balance, not the amount stored in the removed
        // record.
        sendPayout(tradeNo, getBalance().toString());
    }

    /**
     * 记录支付成功的tradeNo
     *
     * @param amount
     * @param tradeNo
     */
    private void recordPendingPay(int slotNo, String amount, String tradeNo) {
        Logger2.getInstance().debug("Stand5inchDrive", "setAddTradeNoPaySuccess slotNo: " + slotNo + " amount: " + amount + " tradeNo: " + tradeNo);
        // Null or empty trade numbers are never stored, so lookups that reject empty trade numbers
        // stay consistent with this list.
        if (null == tradeNo || tradeNo.length() < 1) {
            return;
        }
        if (null == m_arrayPayRollback) {
            m_arrayPayRollback = new CopyOnWriteArrayList<PendingPay>();
        }

        // A slot and trade number pair is stored once. A repeat deduction for the same trade keeps
        // the first amount.
        if (hasPendingPay(slotNo, tradeNo) == false && tradeNo.length() > 0) {
            m_arrayPayRollback.add(new PendingPay(slotNo, true, tradeNo, amount));
        }
    }

    // 支付成功的返回成功或者失败后，移除数据
    public PendingPay removePendingPay(int slotNo, String tradeNo) {
        Logger2.getInstance().debug("Stand5inchDrive", "remove slotNo: " + slotNo + " tradeNo: " + tradeNo);
        // Returns null for an empty trade number, an empty list or no match. Only the first entry
        // matching both slot and trade number is removed.
        if (TextUtils.isEmpty(tradeNo)) {
            return null;
        }
        if (null == m_arrayPayRollback || m_arrayPayRollback.size() < 1) {
            return null;
        }
        PendingPay oRemoveItem = null;
        for (PendingPay oPayRollback : m_arrayPayRollback) {
            if (tradeNo.equals(oPayRollback.getTradeNo()) && oPayRollback.getSlotNo() == slotNo) {
                oRemoveItem = oPayRollback;
                break;
            }
        }
        if (null != oRemoveItem) {
            m_arrayPayRollback.remove(oRemoveItem);
        }

        return oRemoveItem;
    }

    public void clearPendingPays() {
        // Empties the list without touching the balance. Any records removed here can no longer be
        // refunded through addBalance.
        if (null == m_arrayPayRollback) {
            return;
        }
        m_arrayPayRollback.clear();
    }


    // 获取交易的金额
    public String getPendingPayAmount(int slotNo, String tradeNo) {
        Logger2.getInstance().debug("Stand5inchDrive", "getTradeNoPayAmount slotNo: " + slotNo + " tradeNo: " + tradeNo);
        // The emptiness check comes before the trade-number check, and the result is null when
        // either fails or no entry matches.
        if (m_arrayPayRollback.size() < 1) {
            return null;
        }
        if (null == tradeNo || tradeNo.length() < 1) {
            return null;
        }
        String amount = null;
        for (PendingPay oPayRollback : m_arrayPayRollback) {
            // Only entries flagged as recorded count. recordPendingPay always creates them with
            // that flag set to true.
            if (oPayRollback.isRecorded() && tradeNo.equals(oPayRollback.getTradeNo()) && oPayRollback.getSlotNo() == slotNo) {
                amount = oPayRollback.getAmount();
                break;
            }
        }

        return amount;
    }

    private boolean hasPendingPay(int slotNo, String tradeNo) {
        // Matches on both slot and trade number, so the same trade number stored under another
        // slot counts as a different entry.
        if (null == m_arrayPayRollback || m_arrayPayRollback.size() < 1) {
            return false;
        }
        if (null == tradeNo || tradeNo.length() < 1) {
            return false;
        }
        boolean bRet = false;
        for (PendingPay oPayRollback : m_arrayPayRollback) {
            if (oPayRollback.getSlotNo() == slotNo && tradeNo.equals(oPayRollback.getTradeNo())) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    public boolean isValidAmount(String amount) {
        // Accepts a string when DigitUtil reads it as whole digits or as a decimal. addBalance
        // uses this to skip the null that getPendingPayAmount returns when no record exists.
        return DigitUtil.isDigits(amount) || DigitUtil.isDecimal(amount);
    }

    /**
     * ThreadMode.ASYNC makes EventBus run each event on its own worker thread, apart from the
     * poster. Several events can therefore run at once, alongside CommunicationHandler, and the
     * send methods below take lock.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(MessageFromUI0203Crc crc) {
        Logger2.getInstance().debug("Stand5inchDrive", "onEventAsync getDriveType: " + crc.getDriveType() + " getMsgType: " + crc.getMsgType()
                + " getIntData1: " + crc.getIntData1() + " getIntData2: " + crc.getIntData2() + " getStringData1: "
                + crc.getStringData1() + " getJsonObject: " + crc.getJsonObject());
        // The message type chooses the request. intData1, stringData1, the JSON object and the
        // drive index carry its arguments, and unknown types are ignored.
        switch (crc.getMsgType()) {
            // intData1 is the slot. The boolean is passed on as selectOnly and later comes back as
            // selectFlag in case 14 of CommunicationHandler.
            case 14:
                reqSelectSlotNo(crc.getIntData1(), crc.getBoolean());
                break;
            // stringData1 may hold a JSON array of slot numbers, such as [11,12]. When it is
            // empty, mTestIDs keeps its previous contents. A parse error is only logged, and the
            // single test for intData1 is still sent.
            case 16:
                try {
                    String stringData1 = crc.getStringData1();
                    if (!TextUtils.isEmpty(stringData1)) {
                        ArrayList<Integer> list = new Gson().fromJson(stringData1, new TypeToken<ArrayList<Integer>>() {
                        }.getType());
                        mTestIDs = new CopyOnWriteArrayList<>(list);
                    }
                } catch (Exception e) {
                    Logger2.getInstance().error("Stand5inchDrive", "onEventAsync CMD_SHIP_TEST e: " + e);
                }
                // Starts with the slot in intData1. Case 5216 then moves through whatever is left
                // in mTestIDs.
                sendShipTest(crc.getDriveIndex(), crc.getIntData1(), crc.getBoolean());
                break;
            // The drive index picks the board and intData1 is the action number.
            case 100:
                sendDoAction(crc.getDriveIndex(), crc.getIntData1());
                break;
            case 101:
                sendQueryCmd(0, 10);
                break;
            // stringData1 is the trade number and stringData2 the amount string.
            case 150:
                sendPayout(crc.getStringData1(), crc.getStringData2());
                break;
            case 160:
                sendContent(160, crc.getJsonObject());
                break;
            // A screen test with fixed sample data chosen by intData1: 2 does nothing, 3 shows a
            // price list, 4 a pick page from stringData1, 5 a pay page, 6 the title bar and 7 a
            // tip page. Other values send nothing.
            case 162:
                // 屏幕页面测试
                if (crc.getIntData1() == 2) {
                    break;
                }
                if (crc.getIntData1() == 3) {
                    // One channel with slots 1 to 4 and their prices. The fifth slot number is -1,
                    // so sendPriceList leaves out the fifth pair.
                    sendPriceList(1, 2, "0.50", 2, "7.82", 3, "18.51", 4, "105.51", -1, "0");
                    break;
                }
                if (crc.getIntData1() == 4) {
                    sendPickPage(crc.getStringData1());
                    break;
                }
                if (crc.getIntData1() == 5) {
                    // Slot 6, a price of "3.05", a balance of "60.68" and a sample QR payload.
                    sendPayPage(6, "3.05", "60.68", "https://qr.vendor.example/A?M=TESTQRCODE");
                    break;
                }
                if (crc.getIntData1() == 6) {
                    // Signal 25 and temperature "-12.6" are both kept. The balance "21.05" is
                    // non-zero, so it is shown as given.
                    sendShowTitleContent(25, "1912140089", "-12.6", "21.05",
                            "\u793a\u4f8b\u81ea\u52a8\u552e\u8d27\u673a\u6b22\u8fce\u60a8");
                    break;
                }
                if (crc.getIntData1() == 7) {
                    // All six strings are non-empty, so sendShowTips adds the title and all five
                    // tip lines.
                    sendShowTips("\u8fd9\u662f\u6807\u9898", "\u8fd9\u662f\u63d0\u793a\u5185\u5bb91",
                            "\u8fd9\u662f\u63d0\u793a\u5185\u5bb92", "\u8fd9\u662f\u63d0\u793a\u5185\u5bb93",
                            "\u8fd9\u662f\u63d0\u793a\u5185\u5bb94", "\u8fd9\u662f\u63d0\u793a\u5185\u5bb95");
                }
                break;
            // intData1 is the serial group to update. requestDriveUpdate may replace it with
            // pendingCmd's group.
            case 170:
                requestDriveUpdate(crc.getIntData1());
                break;
            case 2505:
                sendQueryCmd(crc.getDriveIndex(), crc.getIntData1());
                break;
            case 2511:
                sendQueryParams(crc.getDriveIndex(), crc.getJsonObject());
                break;
            case 2512:
                sendSetParams(crc.getDriveIndex(), crc.getJsonObject());
                break;
            default:
                break;
        }
    }

    // 将消息发送至UI线程
    private void sendUiMessage(int what, int arg1, int arg2, Object obj) {
        // Posts right away on the UI handler's own thread. Nothing is sent before init has stored
        // a handler.
        if (null == uiHandler) {
            return;
        }
        Message msg = uiHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        uiHandler.sendMessage(msg);
    }

    private boolean isTimeOut(int seconds, long time) {
        // The absolute value makes a clock moved backwards count too. For example, seconds 10 with
        // a time 12 s in the past gives 12000 > 10000, which is true. A time of -1 is always timed
        // out.
        return Math.abs(System.currentTimeMillis() - time) > seconds * 1000;
    }

    // 处理排队中的命令：超过重试次数或超时则放弃，否则按命令类型重新发送
    private void handleBusyMessage(DriveCommand oDriveCmd) {
        // Runs on the handler thread for every what 6000 message. It gives up once a command has
        // used up its retries or waited too long, and otherwise sends it again through the
        // matching resume method.
        if (null == driveHandler || null == oDriveCmd) {
            return;
        }
        // Each pass adds one to currentCount before resending, so a command queued with count 0
        // and max 20 gives up on the pass where the count has reached 21.
        if (oDriveCmd.getCurrentCount() > oDriveCmd.getMaxCount()) {
            Logger2.getInstance().debug("Stand5inchDrive", "handleBusyMessage cmdType: " + oDriveCmd.getCmdType() + " m_iCmdType: " + cmdType + " slotNo: " + oDriveCmd.getSlotNo()
                    + " getAddrNum: " + oDriveCmd.getAddrNum() + " getCurrentCount: " + oDriveCmd.getCurrentCount() + " getMaxCount: " + oDriveCmd.getMaxCount());
            // Screen pages are not reported as failures. If the MDB side is busy, only the keypad
            // page (pram1 2) is tried again, and only while its code was shown in the last 10 s.
            // If it is idle, the keypad page is resent under the same 10 s rule and any other page
            // is always resent.
            if (162 == oDriveCmd.getCmdType()) {
                // The copy is posted with a 10 ms delay. The copy keeps the exhausted count, so it
                // lands back here.
                if (isMdbBusy()) {
                    if (2 == oDriveCmd.getPram1() && !isTimeOut(10, m_starttime)) {
                        sendDelayedText(6000, oDriveCmd.getCmdType(), oDriveCmd.getSerialPortGroup(), 10L, new DriveCommand(oDriveCmd));
                    }
                } else if (2 == oDriveCmd.getPram1()) {
                    if (!isTimeOut(10, m_starttime)) {
                        resumeShowPage(oDriveCmd);
                    }
                } else {
                    // Pages other than the keypad are resent once more, with no time limit.
                    resumeShowPage(oDriveCmd);
                }
                return;
            }
            // Reports the failed type: arg2 -1 sends it to the else branch of case 6000, which
            // passes cmdType to the UI under code 180. This object is posted before setErrCode
            // runs, and the same object receives errCode -1 before the handler reads it.
            sendMessageToMdb(6000, oDriveCmd.getCmdType(), -1, oDriveCmd);
            // The copies made after this line carry -1. handleShipData posts code 292 only when
            // errCode > 0, so these forced failures add no 292 message.
            oDriveCmd.setErrCode(-1);
            // A vend becomes a state-3 ship result. Through handleShipData this counts a failed
            // vend and uploads a failed cash or card payment when the pay method matches.
            if (4 == oDriveCmd.getCmdType()) {
                sendMessageToMdb(5215, oDriveCmd.getSlotNo(), 3, new DriveCommand(oDriveCmd));
            } else if (16 == oDriveCmd.getCmdType()) {
                sendMessageToMdb(5216, oDriveCmd.getSlotNo(), 3, new DriveCommand(oDriveCmd));
            } else if (150 == oDriveCmd.getCmdType()) {
                payingOut = false;
            } else if (195 == oDriveCmd.getCmdType()) {
                uploadingPayResult = false;
            } else if (196 == oDriveCmd.getCmdType()) {
                uploadingPayResult = false;
            }
            return;
        }
        // The same failure handling as above, for a command that sat longer than its overTimeSpan.
        // This time a copy is posted for the 180 report.
        long abTimeSpan = Math.abs(System.currentTimeMillis() - oDriveCmd.getCreateTime());
        // For example, overTimeSpan 2000 with 2300 ms since creation is timed out. Queuing again
        // restamps the creation time, so this mostly catches a delayed handler.
        if (oDriveCmd.getOverTimeSpan() < abTimeSpan) {
            Logger2.getInstance().debug("Stand5inchDrive", "handleBusyMessage cmdType: " + oDriveCmd.getCmdType() + " abTimeSpan: " + abTimeSpan + " getOverTimeSpan: " + oDriveCmd.getOverTimeSpan());
            sendMessageToMdb(6000, oDriveCmd.getCmdType(), -1, new DriveCommand(oDriveCmd));
            oDriveCmd.setErrCode(-1);
            if (4 == oDriveCmd.getCmdType()) {
                sendMessageToMdb(5215, oDriveCmd.getSlotNo(), 3, new DriveCommand(oDriveCmd));
            } else if (16 == oDriveCmd.getCmdType()) {
                sendMessageToMdb(5216, oDriveCmd.getSlotNo(), 3, new DriveCommand(oDriveCmd));
            } else if (150 == oDriveCmd.getCmdType()) {
                payingOut = false;
            } else if (195 == oDriveCmd.getCmdType()) {
                uploadingPayResult = false;
            } else if (196 == oDriveCmd.getCmdType()) {
                uploadingPayResult = false;
            }
            return;
        }
        // The attempt is counted before the busy check, so waiting for a free main board also uses
        // up retries.
        oDriveCmd.setCurrentCount(oDriveCmd.getCurrentCount() + 1);
        // While the main board is busy, a copy goes back through sendDelayedText as what 6000
        // after 50 ms, bypassing the type-specific resume methods.
        if (isMainBusy()) {
            sendDelayedText(6000, oDriveCmd.getCmdType(), oDriveCmd.getSerialPortGroup(), 50L, new DriveCommand(oDriveCmd));
            return;
        }
        Logger2.getInstance().debug("Stand5inchDrive", "handleBusyMessage cmdType: " + oDriveCmd.getCmdType() + " m_iCmdType: " + cmdType + " slotNo: " + oDriveCmd.getSlotNo()
                + " getAddrNum: " + oDriveCmd.getAddrNum() + " getCurrentCount: " + oDriveCmd.getCurrentCount() + " getMaxCount: " + oDriveCmd.getMaxCount());
        // Each resume method checks its own busy condition and either sends or queues again. A
        // type not listed here is dropped silently.
        if (2505 == oDriveCmd.getCmdType()) {
            resumeQueryCmd(oDriveCmd);
        } else if (14 == oDriveCmd.getCmdType()) {
            resumeSelectSlotNo(oDriveCmd);
        } else if (4 == oDriveCmd.getCmdType()) {
            resumeShip(oDriveCmd);
        } else if (16 == oDriveCmd.getCmdType()) {
            resumeShipTest(oDriveCmd);
        } else if (150 == oDriveCmd.getCmdType()) {
            resumePayout(oDriveCmd);
        } else if (2511 == oDriveCmd.getCmdType()) {
            resumeQueryParams(oDriveCmd);
        } else if (2512 == oDriveCmd.getCmdType()) {
            resumeSetParams(oDriveCmd);
        } else if (100 == oDriveCmd.getCmdType()) {
            resumeDoAction(oDriveCmd);
        } else if (160 == oDriveCmd.getCmdType()) {
            resumeContent(oDriveCmd);
        } else if (162 == oDriveCmd.getCmdType()) {
            resumeShowPage(oDriveCmd);
        } else if (163 == oDriveCmd.getCmdType()) {
            resumeShowTitleContent(oDriveCmd);
        } else if (164 == oDriveCmd.getCmdType()) {
            resumeShowTips(oDriveCmd);
        } else if (165 == oDriveCmd.getCmdType()) {
            resumeTimeSync(oDriveCmd);
        } else if (189 == oDriveCmd.getCmdType()) {
            resumeCardPay(oDriveCmd);
        } else if (190 == oDriveCmd.getCmdType()) {
            resumeCancelCardPay(oDriveCmd);
        } else if (195 == oDriveCmd.getCmdType()) {
            resumeUploadCardPay(oDriveCmd);
        } else if (196 == oDriveCmd.getCmdType()) {
            resumeUploadCashPay(oDriveCmd);
        } else if (3623 == oDriveCmd.getCmdType()) {
            // An update waiting in the queue simply starts again, and requestDriveUpdate runs its
            // own busy and file checks.
            requestDriveUpdate(oDriveCmd.getSerialPortGroup());
        }
    }

    public boolean isCardReaderReady() {
        return cardReaderReady;
    }

    public boolean isCashReady() {
        // True when either the coin or the bill side reports ready.
        return coinReady || billReady;
    }

    public boolean isCoinReady() {
        return coinReady;
    }

    public boolean isBillReady() {
        return billReady;
    }

    public boolean isCashEnabled() {
        return !cashDisabled;
    }

    public boolean isUploadingPayResult() {
        return uploadingPayResult;
    }

    public boolean isMdbBoard() {
        return mdbBoard;
    }

    /**
     * 请求刷卡支付
     *
     * @param slotNo
     * @param price
     */
    public void reqCardPay(int slotNo, String price) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqCardPay slotNo: " + slotNo + " price: " + price + " m_bCardPayHasQueryed: " + cardPayHasQueryed + " m_swipeStatus: " + swipeStatus
                + " m_isCmdCardPaySending: " + cardPaySending);
        // Set first, so a card-pay command already queued and handled later in resumeCardPay is
        // dropped. The flag is cleared only on the queuing path below.
        cardPayImmediately = true;
        synchronized (lock) {
            // A card payment is already running, so it is cancelled. The new request comes back as
            // 5800 with arg1 189 after 2 s. unique true removes every pending 5800, whatever
            // command it carries.
            if (cardPaySending) {
                // 已有刷卡在进行，先取消再延迟重试
                cancelCardPay();
                // Case 5800 turns this into reqCardPay(slotNo, price), with the slot in arg2 and
                // the price in obj.
                sendDelayedMessage(true, 5800, 189, slotNo, 2000L, price);
                return;
            }
            // In payout state 2 a status query goes out first, then the request is retried 2 s
            // later through 5800.
            if (payoutState == 2) {
                sendQueryCmdNoDelay(0, 0);
                sendDelayedMessage(true, 5800, 189, slotNo, 2000L, price);
                return;
            }
            // Before the first status answer, and with swipe status 0, only a query is sent. This
            // request is not rescheduled, so the caller has to ask again.
            if (!cardPayHasQueryed && swipeStatus == 0) {
                sendQueryCmdNoDelay(0, 0);
                return;
            }
            int binGroup = 0;
            int serptGrp = -1;

            // The MDB board always uses serial group 6 and board group 0. Otherwise the group
            // comes from the slot's GroupInfo, and an unknown slot leaves serptGrp at -1.
            if (mdbBoard) {
                serptGrp = 6;
            } else {
                // findBySlot may return null. In that case serptGrp stays -1 and the request ends
                // at the check below.
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findBySlot(slotNo);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "reqCardPay serptGrp: " + serptGrp);
                return;
            }

            // A busy queue makes this request retry up to 150 times with an 8 s overtime limit.
            // cardPayImmediately goes false so resumeCardPay will act on it.
            if (isQueueBusy(3)) {
                cardPayImmediately = false;
                addSendCmdToQueue(6000, serptGrp, 189, slotNo, 0, 150, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 8000L, pendingCmd.getPayMethod(), pendingCmd.getTradeNo(),
                        pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(), pendingCmd.getPram10(),
                        pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue(), price, pendingCmd.isSelectFlag());
                return;
            }
            // The new command copies the trade, pay method and spare parameters from the previous
            // pendingCmd. pendingCmd must already hold a command before any request is made.
            pendingCmd = buildCommand(serptGrp, 189, slotNo, slotNo % 100, 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(), pendingCmd.getTradeNo(),
                    pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(), pendingCmd.getPram10(),
                    pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
            pendingCmd.setAmount(price);
            // The payment timeout passed to the board is the pay time stored in settings.
            sendCardPay(189, slotNo, TcnShareUseData.getInstance().getPayTime(), price);
        }
    }

    private void resumeCardPay(DriveCommand oDriveCmd) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqCardPay slotNo: " + oDriveCmd.getSlotNo() + " getAmount: " + oDriveCmd.getAmount() + " m_bCardPayImmediately: " + cardPayImmediately);
        // A direct reqCardPay has happened since this copy was queued, so the stale copy is
        // dropped.
        if (cardPayImmediately) {
            return;
        }
        synchronized (lock) {
            // Otherwise the queued command becomes pendingCmd and is sent. While the MDB side is
            // busy, it is queued again with its current count and limits.
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                sendCardPay(189, oDriveCmd.getSlotNo(), TcnShareUseData.getInstance().getPayTime(), oDriveCmd.getAmount());
                return;
            }
            addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 189, oDriveCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(),
                    oDriveCmd.getOverTimeSpan(), oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(),
                    oDriveCmd.getPram7(), oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(),
                    oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
        }
    }

    /**
     * 取消刷卡支付
     */
    public void cancelCardPay() {
        Logger2.getInstance().debug("Stand5inchDrive", "reqCardPayCancel m_isCmdCardPaySending: " + cardPaySending + " m_swipeStatus: " + swipeStatus);
        synchronized (lock) {
            // Nothing is cancelled when no card payment is being sent.
            if (!cardPaySending) {
                return;
            }
            // A check runs after 1 s in any case. Through case 5802, checkCancelCardPay sends the
            // cancel again if the payment is still being sent.
            sendDelayedMessage(true, 5802, 190, 0, 1000L, null);
            // The board has not answered a status query yet, so one is sent. The cancel is retried
            // 10 ms later through 5800 with arg1 190.
            if (!cardPayHasQueryed) {
                sendQueryCmdNoDelay(0, 0);
                sendDelayedMessage(true, 5800, 190, 0, 10L, null);
                return;
            }
            // In swipe states 1, 3 and 4 no cancel is sent now. The 5802 check scheduled above
            // still runs.
            if (1 == swipeStatus) {
                return;
            }
            if (3 == swipeStatus) {
                return;
            }
            if (4 == swipeStatus) {
                return;
            }
            // The queued cancel gets up to 100 attempts and a 20 s overtime limit.
            if (isQueueBusy(3)) {
                addSendCmdToQueue(6000, pendingCmd.getSerialPortGroup(), 190, pendingCmd.getSlotNo(), 0, 100, pendingCmd.isShipCheck(), pendingCmd.getBoardGroup(), 20000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue(),
                        pendingCmd.getAmount(), pendingCmd.isSelectFlag());
                return;
            }
            // The new cancel command takes its group, slot and board group from the current
            // pendingCmd, which is normally the card-pay command.
            pendingCmd = buildCommand(pendingCmd.getSerialPortGroup(), 190, pendingCmd.getSlotNo(), pendingCmd.getSlotNo() % 100, 20, pendingCmd.getBoardGroup(), 1000L, pendingCmd.getPayMethod(),
                    pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                    pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
            sendCancelCardPay(190);
        }
    }

    private void retryCancelCardPay(int loopCount) {
        // Reached from case 5800 with arg1 190. loopCount grows by one per pass, and case 5800
        // stops calling once it is past 200.
        Logger2.getInstance().debug("Stand5inchDrive", "reqCardPayCancel m_isCmdCardPaySending: " + cardPaySending + " m_swipeStatus: " + swipeStatus + " loopCount: " + loopCount);
        synchronized (lock) {
            // Unlike cancelCardPay, this does not check cardPaySending. Only the swipe states, the
            // query state and the writer's busy flag decide whether the cancel is sent now.
            if (1 == swipeStatus) {
                return;
            }
            if (3 == swipeStatus) {
                return;
            }
            if (4 == swipeStatus) {
                return;
            }
            // Still no status answer: the query is sent again and this runs again in 10 ms.
            if (!cardPayHasQueryed) {
                sendQueryCmdNoDelay(0, 0);
                sendDelayedMessage(true, 5800, 190, loopCount, 10L, null);
                return;
            }
            // The serial writer is busy, so the cancel waits another 10 ms instead of colliding
            // with the current frame.
            if (serialWriter.isBusy()) {
                sendDelayedMessage(true, 5800, 190, loopCount, 10L, null);
                return;
            }
            sendCancelCardPay(190);
        }
    }

    // 检查取消刷卡是否需要重发
    private void checkCancelCardPay(int loopCount) {
        // Stops once the card payment is no longer being sent. Otherwise the cancel is sent again,
        // or rechecked in 100 ms while the writer is busy.
        synchronized (lock) {
            if (!cardPaySending) {
                return;
            }
            // Each recheck passes a higher loopCount. Case 5802 stops after 100, so the rechecks
            // last about 10 s.
            if (serialWriter.isBusy()) {
                sendDelayedMessage(true, 5802, 190, loopCount, 100L, null);
                return;
            }
            sendCancelCardPay(190);
        }
    }

    private void resumeCancelCardPay(DriveCommand oDriveCmd) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqCardPayCancel getSlotNo: " + oDriveCmd.getSlotNo());
        synchronized (lock) {
            // The queued cancel becomes pendingCmd only when sent. While the MDB side is busy, it
            // keeps its count and overtime limit.
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                sendCancelCardPay(190);
                return;
            }
            addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 190, oDriveCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(),
                    oDriveCmd.getOverTimeSpan(), oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(),
                    oDriveCmd.getPram7(), oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(),
                    oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
        }
    }

    /**
     * 上报刷卡支付结果
     */
    public void reqUploadMDBCardPay(boolean isSuccess, int slotNo, String amount, String tradeNo) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqUploadMDBCardPay isSuccess: " + isSuccess + " slotNo: " + slotNo + " amount: " + amount + " tradeNo: " + tradeNo);
        synchronized (lock) {
            // The board expects 0 for success and 1 for failure. pram11 carries this code, pram12
            // the slot and value the trade number, and resumeUploadCardPay reads them back in that
            // layout.
            int result = !isSuccess ? 1 : 0;
            // The flag is set before sending or queueing. It is cleared by the board's answer and
            // by the failure paths in handleBusyMessage.
            uploadingPayResult = true;
            if (isMdbBusy() == false) {
                // The slot inside the command stays pendingCmd's slot. The slot being reported
                // travels in pram12.
                pendingCmd = buildCommand(pendingCmd.getSerialPortGroup(), 195, pendingCmd.getSlotNo(), pendingCmd.getSlotNo() % 100, 20, pendingCmd.getBoardGroup(), 1000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), result, slotNo, tradeNo);
                pendingCmd.setAmount(amount);
                sendUploadPayResult(195, true, isSuccess, slotNo, amount, tradeNo);
                return;
            }
            // Queued with up to 100 attempts and a 20 s overtime limit, in the same layout as
            // above, with the amount in the amount field.
            addSendCmdToQueue(6000, pendingCmd.getSerialPortGroup(), 195, pendingCmd.getSlotNo(), 0, 100, pendingCmd.isShipCheck(), pendingCmd.getBoardGroup(), 20000L, pendingCmd.getPayMethod(),
                    pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                    pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), result, slotNo, tradeNo, amount, pendingCmd.isSelectFlag());
        }
    }

    private void resumeUploadCardPay(DriveCommand oDriveCmd) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqUploadMDBCardPay getSlotNo: " + oDriveCmd.getSlotNo() + " getValue: " + oDriveCmd.getValue());
        synchronized (lock) {
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                // Turns the stored code back into a flag: pram11 1 means failure and anything else
                // success. pram12 gives the slot and value the trade number.
                sendUploadPayResult(195, true, oDriveCmd.getPram11() != 1, oDriveCmd.getPram12(), oDriveCmd.getAmount(), oDriveCmd.getValue());
                return;
            }
            addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 195, oDriveCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(),
                    oDriveCmd.getOverTimeSpan(), oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(),
                    oDriveCmd.getPram7(), oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(),
                    oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
        }
    }

    /**
     * 上报现金支付结果
     */
    public void reqUploadMDBCashPay(boolean isSuccess, int slotNo, String amount, String tradeNo) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqUploadMDBCashPay isSuccess: " + isSuccess + " slotNo: " + slotNo + " amount: " + amount + " tradeNo: " + tradeNo);
        synchronized (lock) {
            // Same layout as the card upload, under type 196. The second argument to
            // sendUploadPayResult is false instead of true.
            uploadingPayResult = true;
            int result = !isSuccess ? 1 : 0;
            if (isMdbBusy() == false) {
                pendingCmd = buildCommand(pendingCmd.getSerialPortGroup(), 196, pendingCmd.getSlotNo(), pendingCmd.getSlotNo() % 100, 20, pendingCmd.getBoardGroup(), 1000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), result, slotNo, tradeNo);
                pendingCmd.setAmount(amount);
                sendUploadPayResult(196, false, isSuccess, slotNo, amount, tradeNo);
                return;
            }
            addSendCmdToQueue(6000, pendingCmd.getSerialPortGroup(), 196, pendingCmd.getSlotNo(), 0, 100, pendingCmd.isShipCheck(), pendingCmd.getBoardGroup(), 20000L, pendingCmd.getPayMethod(),
                    pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                    pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), result, slotNo, tradeNo, amount, pendingCmd.isSelectFlag());
        }
    }

    private void resumeUploadCashPay(DriveCommand oDriveCmd) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqUploadMDBCardOrCashCmd getSlotNo: " + oDriveCmd.getSlotNo() + " getValue: " + oDriveCmd.getValue());
        synchronized (lock) {
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                // The cash upload is decoded like the card upload. When busy, the requeue below
                // starts the count again at 0.
                sendUploadPayResult(196, false, oDriveCmd.getPram11() != 1, oDriveCmd.getPram12(), oDriveCmd.getAmount(), oDriveCmd.getValue());
                return;
            }
            addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 196, oDriveCmd.getSlotNo(), 0, 100, oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(), oDriveCmd.getOverTimeSpan(),
                    oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(), oDriveCmd.getPram7(),
                    oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(),
                    oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
        }
    }

    /**
     * 选货
     *
     * @param slotNo
     * @param selectOnly
     */
    public void reqSelectSlotNo(int slotNo, boolean selectOnly) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqSelectSlotNo slotNo: " + slotNo);
        synchronized (lock) {
            int binGroup = 0;
            int serptGrp = -1;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findBySlot(slotNo);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "reqSelectSlotNo serptGrp: " + serptGrp);
                return;
            }

            // While the main board is busy, a selection older than the isOlderThan window is
            // answered at once, and a recent one is queued.
            if (isMainBusy()) {
                // This posts what 14 straight to CommunicationHandler with arg1 = payoutState and
                // arg2 = slot. Case 14 treats arg1 1 as its first branch, so the UI gets a
                // selection reply without any board exchange.
                if (isOlderThan(selectTime, 1)) {
                    DriveCommand oDriveCmd = buildCommand(serptGrp, 14, slotNo, slotNo % 100, 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(), pendingCmd.getTradeNo(),
                            pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(),
                            pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
                    oDriveCmd.setSelectFlag(selectOnly);
                    sendMessageToMdb(14, payoutState, oDriveCmd.getSlotNo(), oDriveCmd);
                } else {
                    // The queued selection gets 20 attempts and a 2 s overtime limit, and carries
                    // selectOnly as its selectFlag.
                    addSendCmdToQueue(6000, serptGrp, 14, slotNo, 0, 20, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 2000L, pendingCmd.getPayMethod(), pendingCmd.getTradeNo(),
                            pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(),
                            pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue(), pendingCmd.getAmount(),
                            selectOnly);
                }
                return;
            }
            // The selection sent to the board carries selectOnly in selectFlag. Case 14 uses that
            // flag to choose between the 185 reply and the 150/160 replies.
            pendingCmd = buildCommand(serptGrp, 14, slotNo, slotNo % 100, 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(), pendingCmd.getTradeNo(),
                    pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(),
                    pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
            pendingCmd.setSelectFlag(selectOnly);
            // The second argument is 0 for a selection. Status queries pass their check value
            // there instead.
            sendCmd(14, 0);
        }
    }

    private void resumeSelectSlotNo(DriveCommand oDriveCmd) {
        synchronized (lock) {
            if (isMainBusy() == false) {
                pendingCmd = oDriveCmd;
                sendCmd(14, 0);
                return;
            }
            addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 14, oDriveCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(),
                    2000L, oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(), oDriveCmd.getPram7(),
                    oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(),
                    oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
        }
    }

    /**
     * 发送状态查询命令
     *
     * @param boardId
     * @param check
     */
    public void sendQueryCmd(int boardId, int check) {
        // check goes into pram1, so a queued query can resend it through resumeQueryCmd.
        Logger2.getInstance().debug("Stand5inchDrive", "sendQueryCmd boardId: " + boardId + " ck: " + check);
        synchronized (lock) {
            int binGroup = 0;
            int serptGrp = -1;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(boardId);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "sendQueryCmd serptGrp: " + serptGrp);
                return;
            }

            // While busy, the query is queued with 20 attempts and a 2 s limit, using pendingCmd's
            // slot. A failed GroupInfo lookup has already returned above.
            if (isMainBusy()) {
                addSendCmdToQueue(6000, serptGrp, 2505, pendingCmd.getSlotNo(), 0, 20, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 2000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), check, pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue(),
                        pendingCmd.getAmount(), pendingCmd.isSelectFlag());
                return;
            }
            Logger2.getInstance().debug("Stand5inchDrive", "sendQueryCmd ck: " + check);
            // Keeps pendingCmd's slot and address. A query changes only the group, the type and
            // pram1.
            pendingCmd = buildCommand(serptGrp, 2505, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(),
                    pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                    pendingCmd.getPram9(), pendingCmd.getPram10(), check, pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
            // cmdType is set before sendCmd, so code reading cmdType sees 2505 while the query is
            // out.
            cmdType = 2505;
            sendCmd(cmdType, check);
        }
    }

    private void resumeQueryCmd(DriveCommand oDriveCmd) {
        synchronized (lock) {
            if (isMainBusy() == false) {
                Logger2.getInstance().debug("Stand5inchDrive", "sendQueryCmd getPram1: " + oDriveCmd.getPram1());
                pendingCmd = oDriveCmd;
                cmdType = 2505;
                // The check value saved in pram1 when the query was queued is sent again here.
                sendCmd(cmdType, oDriveCmd.getPram1());
                return;
            }
            addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 2505, oDriveCmd.getSlotNo(), 0, 20, oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(), 2000L, oDriveCmd.getPayMethod(),
                    oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(), oDriveCmd.getPram7(), oDriveCmd.getPram8(),
                    oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(), oDriveCmd.getValue(),
                    oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
        }
    }

    // 主板空闲时立即发送状态查询，忙时不发送
    private void sendQueryCmdNoDelay(int boardId, int check) {
        // For the polling paths. When busy, nothing is sent or queued, and the next poll simply
        // tries again.
        synchronized (lock) {
            // This busy check comes before the board lookup, so a busy board costs no GroupInfo
            // lookup.
            if (isMainBusy()) {
                return;
            }
            int binGroup = 0;
            int serptGrp = -1;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(boardId);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "sendQueryCmdNoDelay serptGrp: " + serptGrp);
                return;
            }
            // Same command shape as sendQueryCmd, sent only when idle.
            pendingCmd = buildCommand(serptGrp, 2505, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(),
                    pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                    pendingCmd.getPram9(), pendingCmd.getPram10(), check, pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
            cmdType = 2505;
            sendCmd(cmdType, check);
        }
    }

    private void sendStatusQuery() {
        synchronized (lock) {
            if (isMainBusy()) {
                return;
            }
            // Cleared before sending. Cases 5, 8 and 2508 keep calling this method while
            // queryReady is false.
            queryReady = false;
            // Check value 200 marks this as the status query, while routine polls send check 0.
            sendQueryCmdNoDelay(0, 200);
        }
    }

    // 支付方式转换成出货命令中的支付代码
    private int payMethodCode(String payMethod) {
        // A numeric string is used as is, so "3" gives 3. The letters A, B and F give their ASCII
        // codes 65, 66 and 70, and any other text gives 256.
        return TcnUtils.isInteger(payMethod) ? Integer.parseInt(payMethod) : "A".equals(payMethod) ? 65 : "B".equals(payMethod) ? 66 : "F".equals(payMethod) ? 70 : 256;
    }

    private void resumeShip(DriveCommand oDriveCmd) {
        Logger2.getInstance().debug("Stand5inchDrive", "sendShip slotNo: " + oDriveCmd.getSlotNo() + " getTradeNo: " + oDriveCmd.getTradeNo() + " payMethod: " + oDriveCmd.getPayMethod());
        synchronized (lock) {
            // A queued vend is sent only when the MDB side is idle, and is queued again otherwise.
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                // cmdType 4 and shipState 1 are set first. The 2508 poll pauses while shipState is
                // 1, and handleNoDataCmd sets it to 3.
                cmdType = 4;
                shipState = 1;
                m_bIsOutGoodSending = true;
                // Posts ship state 1 for this slot through case 5215. handleShipData then raises
                // the sending flags and tells the UI the vend has started.
                sendMessageToMdb(5215, oDriveCmd.getSlotNo(), 1, oDriveCmd);
                // The fourth sendShipCmd argument is this payment code. The third is 1 when the
                // command asks for a drop check and 0 otherwise.
                int payCode = payMethodCode(oDriveCmd.getPayMethod());
                if (oDriveCmd.isShipCheck()) {
                    sendShipCmd(cmdType, oDriveCmd.getSlotNo(), 1, payCode, oDriveCmd.getAmount(), oDriveCmd.getTradeNo());
                } else {
                    sendShipCmd(cmdType, oDriveCmd.getSlotNo(), 0, payCode, oDriveCmd.getAmount(), oDriveCmd.getTradeNo());
                }
                return;
            }
            addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 4, oDriveCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(),
                    oDriveCmd.getOverTimeSpan(), oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(),
                    oDriveCmd.getPram7(), oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(),
                    oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
        }
    }

    /**
     * 发送检测出货请求
     *
     * @param boardId
     * @param slotNo
     * @param payOutCheck
     */
    public void sendShipTest(int boardId, int slotNo, boolean payOutCheck) {
        // The board lookup runs even on the MDB board, because its board group number is used in
        // both branches.
        GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(boardId);
        // A timestamp down to the second serves as the test's trade number, so two tests started
        // in the same second share it.
        String tradeNo = TcnUtils.formatNow("yyyyMMddHHmmss");
        Logger2.getInstance().debug("Stand5inchDrive", "sendShipTest boardId: " + boardId + " slotNo: " + slotNo + " shipCheck: " + payOutCheck + " order: " + tradeNo);
        synchronized (lock) {
            if (isMdbBusy() == false) {
                // The serial group is 6 on the MDB board and otherwise the looked-up group. The
                // payOutCheck flag is stored on the command for resumeShipTest.
                pendingCmd = buildCommand(mdbBoard ? 6 : oBinGrpInfo.getSerGrpNo(), 16, slotNo, pendingCmd.getAddrNum(), 20, Integer.valueOf(oBinGrpInfo.getBoardGrpNo()).byteValue(), 1000L, pendingCmd.getPayMethod(),
                        tradeNo, pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(),
                        pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
                pendingCmd.setShipCheck(payOutCheck);
                cmdType = 16;
                shipTestState = 1;
                // A separate DriveCommand built from pendingCmd goes out as ship-test state 1
                // through case 5216. That case reports it to the UI and, because the state is
                // neither 2 nor 3, does not advance mTestIDs.
                sendMessageToMdb(5216, slotNo, 1, new DriveCommand(pendingCmd));
                if (payOutCheck) {
                    sendShipTestCmd(cmdType, slotNo, 1, tradeNo);
                } else {
                    sendShipTestCmd(cmdType, slotNo, 0, tradeNo);
                }
                return;
            }
            addSendCmdToQueue(6000, mdbBoard ? 6 : oBinGrpInfo.getSerGrpNo(), 16, slotNo, 0, 20, payOutCheck, Integer.valueOf(oBinGrpInfo.getBoardGrpNo()).byteValue(), 2000L, pendingCmd.getPayMethod(), tradeNo,
                    pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(),
                    pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue(), pendingCmd.getAmount(),
                    pendingCmd.isSelectFlag());
        }
    }

    private void resumeShipTest(DriveCommand oDriveCmd) {
        synchronized (lock) {
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                cmdType = 16;
                shipTestState = 1;
                sendMessageToMdb(5216, oDriveCmd.getSlotNo(), 1, oDriveCmd);
                if (oDriveCmd.isShipCheck()) {
                    sendShipTestCmd(cmdType, oDriveCmd.getSlotNo(), 1, oDriveCmd.getTradeNo());
                } else {
                    sendShipTestCmd(cmdType, oDriveCmd.getSlotNo(), 0, oDriveCmd.getTradeNo());
                }
                return;
            }
            addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 16, oDriveCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(),
                    oDriveCmd.getOverTimeSpan(), oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(),
                    oDriveCmd.getPram7(), oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(),
                    oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
        }
    }

    /**
     * 发送退币命令
     *
     * @param tradeNo
     * @param payMoney
     */
    public void sendPayout(String tradeNo, String payMoney) {
        synchronized (lock) {
            // A non-numeric amount throws NumberFormatException here. A zero or negative one
            // returns before payingOut is set.
            BigDecimal bigDecimalAmount = new BigDecimal(payMoney);
            if (bigDecimalAmount.compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }
            Logger2.getInstance().debug("Stand5inchDrive", "sendPayoutCmd order: " + tradeNo + " amount: " + payMoney);
            int serptGrp = -1;
            int binGroup = 0;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                // Payouts always go to board 0's group when the board is not MDB.
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(0);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "sendPayoutCmd serptGrp: " + serptGrp);
                return;
            }
            // Set before queuing too, so payOutBalance and the payout key refuse a second payout
            // while this one is pending.
            payingOut = true;

            // While busy, the payout is queued with 50 attempts and a 10 s limit. The trade number
            // and amount go into the queued command.
            if (isBoardBusy(1)) {
                //如果队列里有退币命令存在，后边的其他退币也不执行下一步
                addSendCmdToQueue(6000, serptGrp, 150, pendingCmd.getSlotNo(), 0, 50, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 10000L, pendingCmd.getPayMethod(), tradeNo,
                        pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(),
                        pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue(), payMoney,
                        pendingCmd.isSelectFlag());
            } else {
                // Sent at once with a 3 s overtime. The amount is kept on pendingCmd so
                // handleNoDataCmd can resend the same payout.
                pendingCmd = buildCommand(serptGrp, 150, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 3000L, pendingCmd.getPayMethod(), tradeNo,
                        pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(),
                        pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
                pendingCmd.setAmount(payMoney);
                cmdType = 150;
                sendPayoutCmd(cmdType, tradeNo, payMoney);
            }
        }
    }

    private void resumePayout(DriveCommand oDriveCmd) {
        synchronized (lock) {
            // A queued payout uses its own busy test, isBoardBusy(1), not the MDB busy check the
            // other resume methods use.
            if (isBoardBusy(1) == false) {
                pendingCmd = oDriveCmd;
                cmdType = 150;
                sendPayoutCmd(cmdType, oDriveCmd.getTradeNo(), oDriveCmd.getAmount());
            } else {
                addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 150, oDriveCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(),
                        oDriveCmd.getBoardGroup(), oDriveCmd.getOverTimeSpan(), oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(),
                        oDriveCmd.getPram6(), oDriveCmd.getPram7(), oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(),
                        oDriveCmd.getPram11(), oDriveCmd.getPram12(), oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
            }
        }
    }

    /**
     * 发送查询某一个板的参数
     *
     * @param boardId
     * @param boardIdSetting
     */
    public void sendQueryParams(int boardId, JsonObject boardIdSetting) {
        synchronized (lock) {
            int binGroup = 0;
            int serptGrp = -1;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(boardId);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                    Logger2.getInstance().debug("Stand5inchDrive", "reqSendQueryParamsCmd getBoardType: " + oBinGrpInfo.getBoardType() + " getID: " + oBinGrpInfo.getID());
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "reqSendQueryParamsCmd serptGrp: " + serptGrp);
                return;
            }

            // The settings JSON is stored as text in value, so a queued copy can be parsed again
            // in resumeQueryParams.
            if (isMdbBusy() == false) {
                pendingCmd = buildCommand(serptGrp, 2511, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), boardIdSetting.toString());
                cmdType = 2511;
                sendQueryParamsCmd(cmdType, boardIdSetting);
            } else {
                addSendCmdToQueue(6000, serptGrp, 2511, pendingCmd.getSlotNo(), 0, 20, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 2000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), boardIdSetting.toString(),
                        pendingCmd.getAmount(), pendingCmd.isSelectFlag());
            }
        }
    }

    private void resumeQueryParams(DriveCommand oDriveCmd) {
        synchronized (lock) {
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                cmdType = 2511;
                try {
                    // A value that does not parse as a JSON object throws here, and the empty
                    // catch drops the request without sending anything.
                    JsonObject boardIdSetting = new JsonParser().parse(oDriveCmd.getValue()).getAsJsonObject();
                    sendQueryParamsCmd(cmdType, boardIdSetting);
                } catch (Exception e) {
                }
            } else {
                addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 2511, oDriveCmd.getSlotNo(), 0, 20, oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(), 2000L, oDriveCmd.getPayMethod(),
                        oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(), oDriveCmd.getPram7(), oDriveCmd.getPram8(),
                        oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(), oDriveCmd.getValue(),
                        oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
            }
        }
    }

    /**
     * 设置某一个板参数
     *
     * @param boardId
     * @param boardIdSetting
     */
    public void sendSetParams(int boardId, JsonObject boardIdSetting) {
        synchronized (lock) {
            int binGroup = 0;
            int serptGrp = -1;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(boardId);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                    Logger2.getInstance().debug("Stand5inchDrive", "reqSendQueryParamsCmd getBoardType: " + oBinGrpInfo.getBoardType() + " getID: " + oBinGrpInfo.getID());
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "reqSendSetParamsCmd serptGrp: " + serptGrp);
                return;
            }

            if (isMdbBusy() == false) {
                // Same pattern as sendQueryParams, with type 2512 and sendSetParamsCmd.
                pendingCmd = buildCommand(serptGrp, 2512, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), boardIdSetting.toString());
                cmdType = 2512;
                sendSetParamsCmd(cmdType, boardIdSetting);
            } else {
                addSendCmdToQueue(6000, serptGrp, 2512, pendingCmd.getSlotNo(), 0, 20, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 2000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), boardIdSetting.toString(),
                        pendingCmd.getAmount(), pendingCmd.isSelectFlag());
            }
        }
    }

    private void resumeSetParams(DriveCommand oDriveCmd) {
        synchronized (lock) {
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                cmdType = 2512;
                try {
                    JsonObject boardIdSetting = new JsonParser().parse(oDriveCmd.getValue()).getAsJsonObject();
                    sendSetParamsCmd(cmdType, boardIdSetting);
                } catch (Exception e) {
                }
            } else {
                addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 2512, oDriveCmd.getSlotNo(), 0, 20, oDriveCmd.isShipCheck(), oDriveCmd.getBoardGroup(), 2000L, oDriveCmd.getPayMethod(),
                        oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(), oDriveCmd.getPram7(), oDriveCmd.getPram8(),
                        oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(), oDriveCmd.getValue(),
                        oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
            }
        }
    }

    /**
     * 发送执行某一个板功能
     *
     * @param boardId
     * @param actionId
     */
    public void sendDoAction(int boardId, int actionId) {
        synchronized (lock) {
            int binGroup = 0;
            int serptGrp = -1;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(boardId);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                    Logger2.getInstance().debug("Stand5inchDrive", "reqSendDoActionCmd getBoardType: " + oBinGrpInfo.getBoardType() + " getID: " + oBinGrpInfo.getID());
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "reqSendDoActionCmd serptGrp: " + serptGrp);
                return;
            }

            if (isMdbBusy() == false) {
                // The action number goes into pram1, where resumeDoAction reads it back.
                pendingCmd = buildCommand(serptGrp, 100, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), actionId, pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());
                cmdType = 100;
                // The last argument starts the retry count at 0.
                sendRetryDoAction(cmdType, actionId, 0);
            } else {
                addSendCmdToQueue(6000, serptGrp, 100, pendingCmd.getSlotNo(), 0, 20, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 2000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), actionId, pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue(),
                        pendingCmd.getAmount(), pendingCmd.isSelectFlag());
            }
        }
    }

    private void resumeDoAction(DriveCommand oDriveCmd) {
        synchronized (lock) {
            // The queued copy's group is looked up from board 0 every time, not taken from the
            // command.
            GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(0);
            if (isMdbBusy() == false) {
                pendingCmd = oDriveCmd;
                cmdType = 100;
                sendRetryDoAction(cmdType, oDriveCmd.getPram1(), 0);
            } else {
                addSendCmdToQueue(6000, oBinGrpInfo.getSerGrpNo(), 100, oDriveCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(),
                        Integer.valueOf(oBinGrpInfo.getBoardGrpNo()).byteValue(), oDriveCmd.getOverTimeSpan(), oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(),
                        oDriveCmd.getPram4(), oDriveCmd.getPram5(), oDriveCmd.getPram6(), oDriveCmd.getPram7(), oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(),
                        oDriveCmd.getPram1(), oDriveCmd.getPram2(), oDriveCmd.getPram11(), oDriveCmd.getPram12(), oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
            }
        }
    }

    /**
     * 发送内容显示命令
     *
     * @param contentType
     * @param content
     */
    public void sendContent(int contentType, JsonObject content) {
        synchronized (lock) {
            int binGroup = 0;
            int serptGrp = -1;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(0);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                    Logger2.getInstance().debug("Stand5inchDrive", "sendContentCmd getBoardType: " + oBinGrpInfo.getBoardType() + " getID: " + oBinGrpInfo.getID());
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "sendContentCmd serptGrp: " + serptGrp);
                return;
            }

            // Content commands wait for the main board, not the MDB busy check. The content type
            // becomes the command type, so 160, 163, 164 and 165 all travel this way.
            if (isMainBusy() == false) {
                pendingCmd = buildCommand(serptGrp, contentType, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), content.toString());
                cmdType = contentType;
                // The same command types, 162 to 165 and 160, come back through case 5800 to
                // resendJsonCmd. Their retry limits are counted there in arg2.
                scheduleJsonCmd(cmdType, content);
            } else {
                // While busy, content is queued with 50 attempts and a 5 s limit, and its JSON is
                // kept as text in value.
                addSendCmdToQueue(6000, serptGrp, contentType, pendingCmd.getSlotNo(), 0, 50, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 5000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), content.toString(),
                        pendingCmd.getAmount(), pendingCmd.isSelectFlag());
            }
        }
    }

    private void resumeContent(DriveCommand oDriveCmd) {
        synchronized (lock) {
            if (isMainBusy() == false) {
                pendingCmd = oDriveCmd;
                // The stored type is kept, so one resume path serves the title, tips, time and
                // generic content commands.
                cmdType = oDriveCmd.getCmdType();
                try {
                    JsonObject content = new JsonParser().parse(oDriveCmd.getValue()).getAsJsonObject();
                    scheduleJsonCmd(cmdType, content);
                } catch (Exception e) {
                }
            } else {
                // The queued copy takes its slot from pendingCmd and everything else from the
                // command being retried.
                addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), oDriveCmd.getCmdType(), pendingCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), oDriveCmd.isShipCheck(),
                        oDriveCmd.getBoardGroup(), oDriveCmd.getOverTimeSpan(), oDriveCmd.getPayMethod(), oDriveCmd.getTradeNo(), oDriveCmd.getPram3(), oDriveCmd.getPram4(), oDriveCmd.getPram5(),
                        oDriveCmd.getPram6(), oDriveCmd.getPram7(), oDriveCmd.getPram8(), oDriveCmd.getPram9(), oDriveCmd.getPram10(), oDriveCmd.getPram1(), oDriveCmd.getPram2(),
                        oDriveCmd.getPram11(), oDriveCmd.getPram12(), oDriveCmd.getValue(), oDriveCmd.getAmount(), oDriveCmd.isSelectFlag());
            }
        }
    }

    /**
     * 显示标题区域内容
     *
     * @param signal
     * @param mid
     * @param strTemp
     * @param strBalance
     * @param strAdText
     */
    public void sendShowTitleContent(int signal, String mid, String strTemp, String strBalance, String strAdText) {
        synchronized (lock) {
            // isTitleSending is cleared before the new title is built.
            isTitleSending = false;
            JsonObject oShowTitleContent = new JsonObject();
            oShowTitleContent.addProperty("MID", mid);
            // An empty temperature is left out. A signal below 0 is left out, as in -1 meaning
            // none.
            if (!TextUtils.isEmpty(strTemp)) {
                oShowTitleContent.addProperty("TEMP", strTemp);
            }
            if (signal > -1) {
                oShowTitleContent.addProperty("SIGNAL", signal); //信号强度
            }
            // The advert text key is always sent, as an empty string when the caller gave none.
            if (TextUtils.isEmpty(strAdText)) {
                strAdText = "";
            }
            oShowTitleContent.addProperty("ADVTXT", strAdText);
            Logger2.getInstance().debug("Stand5inchDrive", "sendShowTitleContentCmd adText: " + strAdText);
            // A balance that reads as zero, such as "0" or "0.00", is sent as "" so the title
            // shows none. Any other value, numeric or not, is sent as given.
            if (TextUtils.isEmpty(strBalance)) {
                strBalance = "";
            } else {
                if (TcnUtils.isInteger(strBalance) || TcnUtils.isDecimal(strBalance)) {
                    BigDecimal bigDecimalAmount = new BigDecimal(strBalance);
                    if (bigDecimalAmount.compareTo(BigDecimal.ZERO) == 0) {
                        strBalance = "";
                    }
                }
            }
            oShowTitleContent.addProperty("BALANCE", strBalance);
            // sendContent takes lock again. A Java monitor is reentrant, so the nested
            // synchronized block does not block itself.
            sendContent(163, oShowTitleContent);
        }
    }

    private void resumeShowTitleContent(DriveCommand oDriveCmd) {
        resumeContent(oDriveCmd);
    }


    /**
     * 显示提示色块页面
     *
     * @param strTitle
     * @param strTip1
     * @param strTip2
     * @param strTip3
     * @param strTip4
     * @param strTip5
     */
    public void sendShowTips(String strTitle, String strTip1, String strTip2, String strTip3, String strTip4, String strTip5) {
        // Only non-empty title and tip lines become keys, so a tip page with only a title sends
        // just TITLE.
        JsonObject oShowTips = new JsonObject();
        if (!TextUtils.isEmpty(strTitle)) {
            oShowTips.addProperty("TITLE", strTitle);
        }
        if (!TextUtils.isEmpty(strTip1)) {
            oShowTips.addProperty("TIPL1", strTip1);   //左侧第一行
        }
        if (!TextUtils.isEmpty(strTip2)) {
            oShowTips.addProperty("TIPL2", strTip2);   //左侧第二行
        }
        if (!TextUtils.isEmpty(strTip3)) {
            oShowTips.addProperty("TIPL3", strTip3);   //左侧第三行
        }
        if (!TextUtils.isEmpty(strTip4)) {
            oShowTips.addProperty("TIPL4", strTip4);   //左侧第四行
        }
        if (!TextUtils.isEmpty(strTip5)) {
            oShowTips.addProperty("TIPL5", strTip5);   //左侧第五行
        }
        sendContent(164, oShowTips);
    }

    private void resumeShowTips(DriveCommand oDriveCmd) {
        resumeContent(oDriveCmd);
    }


    /**
     * 发送时间同步
     */
    public void sendTimeSync() {
        // Whole seconds since the epoch: 12345678 ms becomes 12345.
        long timeNow = System.currentTimeMillis() / 1000;
        JsonObject oShowTime = new JsonObject();
        oShowTime.addProperty("TIME", timeNow);

        sendContent(165, oShowTime);
    }

    private void resumeTimeSync(DriveCommand oDriveCmd) {
        resumeContent(oDriveCmd);
    }

    /**
     * 刷新键盘页，距上次刷新太近时改为取消刷卡支付
     */
    public void refreshKeyPage() {
        // A second refresh inside the isOlderThan window cancels any running card payment instead.
        // pageReady and m_QueryTime stay untouched in that case.
        if (!isOlderThan(m_QueryTime, 1)) {
            cancelCardPay();
            return;
        }
        // Cleared before sending. The 2508 poll keeps calling refreshKeyPage while pageReady is
        // false.
        pageReady = false;
        m_QueryTime = System.currentTimeMillis();
        sendKeyPage("");
    }

    /**
     * 发送键盘页，只显示键盘页面
     *
     * @param keyNumber
     */
    public void sendKeyPage(String keyNumber) {
        Logger2.getInstance().debug("Stand5inchDrive", "sendShowPageKeysCmd  keys: " + keyNumber);
        JsonObject oShowKey = new JsonObject();
        // Page 2 is the keypad, and sendPageCmd also stores this number in pram1.
        // handleBusyMessage checks for 2 to apply its 10-second rule.
        oShowKey.addProperty("PAGE", 2);                //2 数字页
        // An empty code resets m_starttime to -1, so the 10 s keypad window in handleBusyMessage
        // counts as expired and the 2508 poll may query again.
        if (TextUtils.isEmpty(keyNumber)) {
            oShowKey.addProperty("KEYNUMS", "");        //按钮上方显示编码
            m_starttime = -1;
        } else {
            oShowKey.addProperty("KEYNUMS", keyNumber);        //按钮上方显示编码
            // A shown code starts the clock. For 5 s the 2508 poll skips status queries, and for
            // 10 s a busy keypad resend is still allowed.
            m_starttime = System.currentTimeMillis();
        }

        sendPageCmd(2, oShowKey);
    }


    /**
     * 发送价格列表页
     *
     * @param chNum
     * @param slNum1
     * @param price1
     * @param slNum2
     * @param price2
     * @param slNum3
     * @param price3
     * @param slNum4
     * @param price4
     * @param slNum5
     * @param price5
     */
    public void sendPriceList(int chNum, int slNum1, String price1, int slNum2, String price2, int slNum3, String price3, int slNum4, String price4, int slNum5, String price5) {

        JsonObject oShowPriceList = new JsonObject();
        // Page 3 always sends CHNUM. Each of the five slot and price pairs is added only when its
        // slot number is above 0.
        oShowPriceList.addProperty("PAGE", 3);
        oShowPriceList.addProperty("CHNUM", chNum);

        if (slNum1 > 0) {
            oShowPriceList.addProperty("SLNUM1", slNum1);       //货道编码1
            oShowPriceList.addProperty("PRICE1", price1);      //货道价格1
        }

        if (slNum2 > 0) {
            oShowPriceList.addProperty("SLNUM2", slNum2);       //货道编码2
            oShowPriceList.addProperty("PRICE2", price2);      //货道价格2
        }
        if (slNum3 > 0) {
            oShowPriceList.addProperty("SLNUM3", slNum3);       //货道编码3
            oShowPriceList.addProperty("PRICE3", price3);      //货道价格3
        }
        if (slNum4 > 0) {
            oShowPriceList.addProperty("SLNUM4", slNum4);       //货道编码4
            oShowPriceList.addProperty("PRICE4", price4);      //货道价格4
        }
        if (slNum5 > 0) {
            oShowPriceList.addProperty("SLNUM5", slNum5);       //货道编码5
            oShowPriceList.addProperty("PRICE5", price5);      //货道价格5
        }
        sendPageCmd(3, oShowPriceList);
    }

    /**
     * 发送出货页
     *
     * @param strPickCode
     */
    public void sendPickPage(String strPickCode) {
        JsonObject oPickCodePage = new JsonObject();
        // Page 4 shows the pick code text as given.
        oPickCodePage.addProperty("PAGE", 4);                //切换出货页面
        oPickCodePage.addProperty("PICKC", strPickCode);               //显示字
        sendPageCmd(4, oPickCodePage);
    }

    /**
     * 发送选货支付页 页面
     *
     * @param slotNum
     * @param price
     * @param balance
     * @param qrCode
     */
    public void sendPayPage(int slotNum, String price, String balance, String qrCode) {
        JsonObject oShowPay = new JsonObject();
        // Page 5 leaves out the slot when it is 0 or less and the price or balance when empty.
        // QRCODE is always set, and Gson stores a null string as JSON null.
        oShowPay.addProperty("PAGE", 5);

        if (slotNum > 0) {
            oShowPay.addProperty("SLNUM", slotNum);    //显示支付时的货道编码
        }

        if (!TextUtils.isEmpty(price)) {
            oShowPay.addProperty("PRICE", price);    //显示支付时的货道价格
        }

        if (!TextUtils.isEmpty(balance)) {
            oShowPay.addProperty("BALANCE", balance);    //显示支付时的可用余额
        }

        oShowPay.addProperty("QRCODE", qrCode);    //显示支付的二维码内容
        sendPageCmd(5, oShowPay);
    }

    public void sendPayPageWithBalance(int slotNum, String price, String payCode) {
        // The current balance comes from BaseDrive's getBalance and goes in as the page's balance
        // text.
        sendPayPage(slotNum, price, getBalance().toString(), payCode);
    }

    /**
     * 发送显示页面指令
     *
     * @param pageCode 页编号
     * @param content  页内容
     */
    private void sendPageCmd(int pageCode, JsonObject content) {
        synchronized (lock) {
            int binGroup = 0;
            int serptGrp = -1;

            if (mdbBoard) {
                serptGrp = 6;
            } else {
                GroupInfo oBinGrpInfo = GroupManager.getInstance().findById(0);
                if (null != oBinGrpInfo) {
                    serptGrp = oBinGrpInfo.getSerGrpNo();
                    binGroup = oBinGrpInfo.getBoardGrpNo();
                    Logger2.getInstance().debug("Stand5inchDrive", "sendShowPageCmd getBoardType: " + oBinGrpInfo.getBoardType() + " getID: " + oBinGrpInfo.getID());
                }
            }

            if (serptGrp < 0) {
                Logger2.getInstance().error("Stand5inchDrive", "sendShowPageCmd serptGrp: " + serptGrp);
                return;
            }

            if (isMainBusy() == false) {
                // The page number goes into pram1 and the page JSON into value, so a retry through
                // handleBusyMessage or resumeShowPage can rebuild the same page.
                pendingCmd = buildCommand(serptGrp, 162, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pageCode, pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), content.toString());
                cmdType = 162;
                // Every page shares command type 162. CommunicationHandler's cases 162 and 5800
                // with arg1 162 handle its answer and its retries.
                scheduleJsonCmd(cmdType, content);
            } else {
                // While busy, a page is queued with 50 attempts and a 5 s limit.
                addSendCmdToQueue(6000, serptGrp, 162, pendingCmd.getSlotNo(), 0, 50, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 5000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pageCode, pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), content.toString(),
                        pendingCmd.getAmount(), pendingCmd.isSelectFlag());
            }
        }
    }


    private void resumeShowPage(DriveCommand oDriveCmd) {
        synchronized (lock) {
            if (isMainBusy() == false) {
                pendingCmd = oDriveCmd;
                cmdType = 162;
                try {
                    // The stored JSON is parsed again. Bad JSON ends in the empty catch and the
                    // page is not shown.
                    JsonObject oShowContent = new JsonParser().parse(oDriveCmd.getValue()).getAsJsonObject();

                    scheduleJsonCmd(cmdType, oShowContent);
                } catch (Exception e) {
                }
            } else {
                // The queued copy keeps its own page number in pram1 and its JSON in value. The
                // other fields come from the current pendingCmd.
                addSendCmdToQueue(6000, oDriveCmd.getSerialPortGroup(), 162, pendingCmd.getSlotNo(), oDriveCmd.getCurrentCount(), oDriveCmd.getMaxCount(), pendingCmd.isShipCheck(),
                        oDriveCmd.getBoardGroup(), oDriveCmd.getOverTimeSpan(), pendingCmd.getPayMethod(), pendingCmd.getTradeNo(), pendingCmd.getPram3(),
                        pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(), pendingCmd.getPram9(), pendingCmd.getPram10(),
                        oDriveCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), oDriveCmd.getValue(), pendingCmd.getAmount(), pendingCmd.isSelectFlag());
            }
        }
    }

    /**
     * 升级指定驱动板
     *
     * @param serialPortGrp
     */
    public void requestDriveUpdate(int serialPortGrp) {
        Logger2.getInstance().debug("Stand5inchDrive", "reqUpdataDrive serialPortGrp " + serialPortGrp + " m_bIsUpdating: " + m_bIsUpdating);
        synchronized (lock) {
            // Only one update runs at a time. The flag is cleared on the failure paths below.
            if (m_bIsUpdating) {
                return;
            }

            // Fixed upgrade file name passed to UpgradeFileLoader.
            String fileName = "ys_updata_drive_5inch";
            String hexData = null;
            UpgradeFileLoader.getInstance().initUpdate(fileName);
            int totalCount = UpgradeFileLoader.getInstance().getTotalCount();
            // An empty file ends the attempt. 3684 with arg1 -1 reaches case 3684, which tells the
            // UI code 491 with 0 in arg1.
            if (totalCount < 1) {
                m_bIsUpdating = false;
                sendMessageToMdb(3684, -1, -1, null);
                return;
            }
            // Because isNo5InchBoard returns true, the requested group is replaced by pendingCmd's
            // serial group.
            if (isNo5InchBoard()) {
                serialPortGrp = pendingCmd.getSerialPortGroup();
            }
            int binGroup = 0;
            // While the main board is busy, the update is queued as type 3623, and
            // handleBusyMessage restarts it through this method.
            if (isMainBusy()) {
                addSendCmdToQueue(6000, serialPortGrp, 3623, pendingCmd.getSlotNo(), 0, 20, pendingCmd.isShipCheck(), Integer.valueOf(binGroup).byteValue(), 2000L, pendingCmd.getPayMethod(),
                        pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                        pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue(),
                        pendingCmd.getAmount(), pendingCmd.isSelectFlag());
                return;
            }

            pendingCmd = buildCommand(serialPortGrp, 3623, pendingCmd.getSlotNo(), pendingCmd.getAddrNum(), 20, Integer.valueOf(binGroup).byteValue(), 1000L, pendingCmd.getPayMethod(),
                    pendingCmd.getTradeNo(), pendingCmd.getPram3(), pendingCmd.getPram4(), pendingCmd.getPram5(), pendingCmd.getPram6(), pendingCmd.getPram7(), pendingCmd.getPram8(),
                    pendingCmd.getPram9(), pendingCmd.getPram10(), pendingCmd.getPram1(), pendingCmd.getPram2(), pendingCmd.getPram11(), pendingCmd.getPram12(), pendingCmd.getValue());

            // Chunk numbering starts at 1. An empty first chunk is reported as a failure the same
            // way as an empty file.
            hexData = UpgradeFileLoader.getInstance().getHexChunk(1);

            if (TextUtils.isEmpty(hexData)) {
                m_bIsUpdating = false;
                sendMessageToMdb(3684, -1, -1, null);
                return;
            }

            // Shows the chunk count on the UI after 2 s.
            sendDelayedText(3687, -1, -1, 2000L, "TotalCount: " + String.valueOf(UpgradeFileLoader.getInstance().getTotalCount()));

            // Set only once the first chunk is ready, just before it is posted.
            m_bIsUpdating = true;
            // Posts what 3623 with arg1 1 as the chunk number and arg2 as the total. Case 3623
            // hands both and the decoded bytes to sendUpdateChunk.
            sendMessageToMdb(3623, 1, UpgradeFileLoader.getInstance().getTotalCount(), TcnUtils.loadUpdateData(hexData));
        }
    }

    // ---事件--------------------------------------------------------------------------------↓

    @Override
    public void onStop() {
        // The parent stop runs first. Looper.quit then discards any poll or retry messages still
        // queued on the send thread.
        super.onStop();
        // the send thread and its polls end too; the next init starts them anew
        if (m_bIsInit) {
            m_bIsInit = false;
            // Matches the register call in init, so the next init can register again without
            // EventBus rejecting it.
            EventBus.getDefault().unregister(this);
            mdbSendThread.quit();
            mdbSendThread = null;
        }
    }

    @Override
    public void onInitInHandlerThread() {
        Logger2.getInstance().debug("Stand5inchDrive", "OnInitInHandlerThread in isNo5InchBoard(): " + isNo5InchBoard());
        // isNo5InchBoard returns true, so mdbBoard is set and the MDB port is opened with
        // serialHandler. Every request above then uses serial group 6.
        if (isNo5InchBoard()) {
            mdbBoard = true;
            Logger2.getInstance().debug("Stand5inchDrive", "OnInitInHandlerThread getBoardSerPortMDB: " + TcnShareUseData.getInstance().getBoardSerPortMDB());
            SerialPortController.getInstance().setHandlerMDB(serialHandler);
            SerialPortController.getInstance().openSerialPortMDB("DEVICEMDB", "MDBBAUDRATE");
        } else {
            SerialPortController.getInstance().setHandler(serialHandler);
            // The other branch opens the main serial port for board type 52 under the main device
            // and baud-rate keys.
            SerialPortController.getInstance().openSerialPort(52, "MAINDEVICE", "MAINBAUDRATE");
        }

    }

    @Override
    public void showDriveInfo(int indexOfAdvId, int digit, String payCode, String tcInfo, String cabInfo, String retryCount) {
        // Adds nothing to the parent behaviour.
        super.showDriveInfo(indexOfAdvId, digit, payCode, tcInfo, cabInfo, retryCount);
    }

    /**
     * 将消息发送至MDB通讯线程
     *
     * @param what
     * @param arg1
     * @param arg2
     * @param obj
     */
    @Override
    public void sendMessageToMdb(int what, int arg1, int arg2, Object obj) {
        // Posts at once on the send thread. The 5215 and 5216 ship states, the 6000 failure
        // reports and the 3623 upgrade chunks all travel this way.
        if (null == communicationHandler) {
            return;
        }
        Message msg = communicationHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        communicationHandler.sendMessage(msg);
    }

    public void sendDelayedMessage(boolean unique, int what, int arg1, int arg2, long delay, Object obj) {
        if (null == communicationHandler) {
            return;
        }
        // unique removes every queued message with the same what, whatever its arg1. A 5800 for a
        // card payment can therefore replace a pending 5800 cancel retry.
        if (unique) {
            communicationHandler.removeMessages(what);
        }
        Message msg = communicationHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        communicationHandler.sendMessageDelayed(msg, delay);
    }

    private int mapShipDataCode(String payMethod) {
        // 130 is the default for non-numeric methods and for numbers not listed. For example, "2"
        // maps to 126 and "1" to 130.
        int shipSendCode = 130;

        // Only 120 and 126 make handleShipData upload a cash or card result to the board. Every
        // code is also used as the what of the UI message.
        if (TcnUtils.isInteger(payMethod)) {
            int iPayMethod = Integer.valueOf(payMethod);
            if (0 == iPayMethod) {
                shipSendCode = 120;
            } else if (2 == iPayMethod) {
                shipSendCode = 126;
            } else if (4 == iPayMethod) {
                shipSendCode = 129;
            } else if (5 == iPayMethod) {
                shipSendCode = 127;
            } else if (11 == iPayMethod) {
                shipSendCode = 121;
            } else if (13 == iPayMethod) {
                shipSendCode = 122;
            } else if (15 == iPayMethod) {
                shipSendCode = 123;
            } else if (16 == iPayMethod) {
                shipSendCode = 124;
            } else if (17 == iPayMethod) {
                shipSendCode = 125;
            }
        }

        return shipSendCode;
    }

    private int updateShipStatus(int boardType, int shipState) {
        // Returns the state the UI sees: 1 while vending, 2 on success and 3 on failure. Any other
        // input is turned into -1.
        int nShipState = 3;
        if (1 == shipState) {
            m_bIsOutGoodSending = true;
            m_bIsForTestSending = true;
            nShipState = 1;
        } else if (2 == shipState) {
            m_bIsOutGoodSending = false;
            m_bIsForTestSending = false;
            nShipState = 2;
        } else if (3 == shipState) {
            m_bIsOutGoodSending = false;
            m_bIsForTestSending = false;
        } else {
            // Any unknown state clears both sending flags, as success and failure do.
            m_bIsOutGoodSending = false;
            m_bIsForTestSending = false;
            nShipState = -1;
        }

        return nShipState;
    }

    /**
     * Drive返回的出货状态主处理方法
     *
     * @param boardType
     * @param slotNo
     * @param shipState
     * @param msgToSend
     */
    private void handleShipData(int boardType, int slotNo, int shipState, DriveCommand msgToSend) {
        if (null == msgToSend) {
            Logger2.getInstance().error("Stand5inchDrive", "handShipData  msgToSend is null");
            return;
        }

        // The pay method chooses the UI message code, and the board state is turned into 1, 2, 3
        // or -1.
        int shipSendCode = mapShipDataCode(msgToSend.getPayMethod());
        int nShipState = updateShipStatus(boardType, shipState);
        Logger2.getInstance().debug("Stand5inchDrive", "handShipData slotNo: " + slotNo + " shipStatus: " + shipState + " getAmount: " + msgToSend.getAmount() + " sendWhat: " + shipSendCode);
        // On success the run of failures is reset. A cash or card payment then uploads a success
        // result, and other pay methods upload nothing.
        if (2 == nShipState) {
            TcnShareUseData.getInstance().setShipContinFailCount(0);
            if (120 == shipSendCode) {
                reqUploadMDBCashPay(true, slotNo, msgToSend.getAmount(), msgToSend.getTradeNo());
            } else if (126 == shipSendCode) {
                reqUploadMDBCardPay(true, slotNo, msgToSend.getAmount(), msgToSend.getTradeNo());
            }
        } else if (3 == nShipState) {
            // The running failure count grows only while the stored lock value is below 9. It is
            // still read and stored even when the count itself is large.
            if (TcnShareUseData.getInstance().getShipFailCountLock() < 9) {
                int nCount = TcnShareUseData.getInstance().getShipContinFailCount();
                TcnShareUseData.getInstance().setShipContinFailCount(nCount + 1);
            }
            if (120 == shipSendCode) {
                reqUploadMDBCashPay(false, slotNo, msgToSend.getAmount(), msgToSend.getTradeNo());
            } else if (126 == shipSendCode) {
                reqUploadMDBCardPay(false, slotNo, msgToSend.getAmount(), msgToSend.getTradeNo());
            }
        }

        // Read before the UI message, which passes the command object itself to the UI thread.
        int errCode = msgToSend.getErrCode();

        sendUiMessage(shipSendCode, slotNo, nShipState, msgToSend);

        // A second UI message with the board's error code follows only for positive codes. The -1
        // set by handleBusyMessage does not trigger it.
        if (errCode > 0) {
            sendUiMessage(292, slotNo, errCode, null);
        }
    }

    // 出货检测返回结果主处理方法
    private void reportShipTestResult(int boardType, int slotNo, int shipState, DriveCommand msgToSend) {
        if (null == msgToSend) {
            Logger2.getInstance().error("Stand5inchDrive", "shipForTestSlot msgToSend is null");
            return;
        }
        Logger2.getInstance().debug("Stand5inchDrive", "shipForTestSlot() boardType: " + boardType + " slotNo: " + slotNo + " shipStatus: " + shipState + " getErrCode: " + msgToSend.getErrCode());

        int errCode = msgToSend.getErrCode();

        // Only board type 52 is reported, and case 5216 always passes 52. States 1, 2 and 3 go out
        // as code 182 with the state boxed in obj, and other states send nothing.
        if (52 == boardType) {
            if (1 == shipState) {
                sendUiMessage(182, slotNo, errCode, 1);
            } else if (2 == shipState) {
                sendUiMessage(182, slotNo, errCode, 2);
            } else if (3 == shipState) {
                sendUiMessage(182, slotNo, errCode, 3);
            }
        }
    }


    private void handleNoDataCmd(int cmdType, int boardType, DriveCommand oDriveCmd) {
        // An empty reply to a status query needs no follow-up.
        if (2505 == cmdType) {
            return;
        }

        if (null != oDriveCmd) {
            Logger2.getInstance().debug("Stand5inchDrive", "sendNoDataCmd cmdType: " + cmdType + " arg2: " + boardType + " getTradeNo: " + oDriveCmd.getTradeNo() + " getAmount: " + oDriveCmd.getAmount()
                    + " getDataBytes: " + TcnUtils.bytesToHexString(oDriveCmd.getDataBytes()));
        } else {
            Logger2.getInstance().debug("Stand5inchDrive", "sendNoDataCmd cmdType: " + cmdType + " arg2: " + boardType);
        }

        // An empty trade number ends the payout. After more than 3 failures, payoutState 2 and
        // payingOut keep further payouts from starting, and a delayed swipe message is scheduled.
        // Otherwise the same payout is sent again.
        if (150 == cmdType) {
            if (TextUtils.isEmpty(oDriveCmd.getTradeNo())) {
                payingOut = false;
            } else {
                if (payFailCount > 3) {
                    payingOut = true;   //不在向下继续处理了
                    payoutState = 2;
                    sendSwipeDelayed(true, 1000L, oDriveCmd.getTradeNo());
                } else {
                    // Resends with the command's own trade number and amount. sendPayout may queue
                    // it again when the board is busy.
                    sendPayout(oDriveCmd.getTradeNo(), oDriveCmd.getAmount());
                }
            }
        } else if (190 == cmdType) { // 退卡
            // An empty reply to a cancel triggers another cancel while isCancelPending holds.
            if (isCancelPending()) {
                cancelCardPay();
            }
        } else if (4 == cmdType) {
            // Moving shipState or shipTestState off 1 lets the 2508 poll go on past its first
            // check.
            shipState = 3;
        } else if (16 == cmdType) {
            shipTestState = 3;
        }
    }

    /**
     * Returns true unconditionally, so the MDB branches here, in onInitInHandlerThread,
     * requestDriveUpdate and case 101 are the ones taken.
     */
    private boolean isNo5InchBoard() {
        return true;

    }


    /**
     * The thread whose looper runs CommunicationHandler. Its overrides other than onLooperPrepared
     * only delegate to HandlerThread.
     */
    public class MdbSendThread extends HandlerThread {

        public MdbSendThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            Logger2.getInstance().debug("Stand5inchDrive", "ThreadMdbSend onLooperPrepared()");
            // Created on this thread inside onLooperPrepared. The no-argument Handler binds to the
            // current thread's looper, so every message for it runs here.
            communicationHandler = new CommunicationHandler();
            // The serial writer reports to the same handler. Its isBusy flag decides whether
            // cancel retries wait.
            serialWriter = new SerialWriteThread();
            serialWriter.setHandler(communicationHandler);
            serialWriter.startWriter();
            // startThread receives the handler only after the writer has it.
            startThread(communicationHandler);

            // The polls start staggered: the ready-query loop after 1 s, the hourly status and
            // time loop after 1.5 s and the main 2508 poll after 3 s.
            communicationHandler.sendEmptyMessageDelayed(5, 1000L);
            communicationHandler.sendEmptyMessageDelayed(8, 1500L);
            communicationHandler.sendEmptyMessageDelayed(2508, 3000L);

            super.onLooperPrepared();
        }

        @Override
        public void run() {
            super.run();
        }

        @Override
        public Looper getLooper() {
            return super.getLooper();
        }

        @Override
        public boolean quit() {
            return super.quit();
        }

        @Override
        public boolean quitSafely() {
            return super.quitSafely();
        }

        @Override
        public int getThreadId() {
            return super.getThreadId();
        }

    }

    // ---事件--------------------------------------------------------------------------------↓

    private class CommunicationHandler extends Handler {
        /**
         * Runs board answers, timers and retries one at a time on MdbSendThread. Most cases
         * translate a board code into a UI code, and the polling cases reschedule themselves.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Answers from the board share this switch with the internal timers 5, 8 and 2508, the
            // retries 5800, 5802 and 6000, and the upgrade codes 36xx.
            switch (msg.what) {
                // arg1 1 with arg2 0 means success: the new balance and a 1303 success notice go
                // to the UI. arg1 1 with any other arg2 sends nothing. arg1 0 sends a 1303 failure
                // notice.
                case 150: { // 退币结果
                    if (msg.arg1 == 1) {
                        if (msg.arg2 == 0) {
                            sendUiMessage(1302, -1, -1, getBalance().toString());
                            sendUiMessage(1303, 1, -1, (String) msg.obj);
                        }
                        break;
                    }
                    if (msg.arg1 == 0) {
                        sendUiMessage(1303, 0, -1, (String) msg.obj);
                    }
                    break;
                }
                case 151:
                    break;
                // Both 180 and 181 refresh the balance first, then report under 1300 or 1301 with
                // obj as the text.
                case 180: {
                    sendUiMessage(1302, -1, -1, getBalance().toString());
                    sendUiMessage(1300, 0, -1, (String) msg.obj);
                    break;
                }
                case 181: {
                    sendUiMessage(1302, -1, -1, getBalance().toString());
                    sendUiMessage(1301, 0, -1, (String) msg.obj);
                    break;
                }
                case 182:
                    sendUiMessage(1320, msg.arg1, msg.arg2, msg.obj);
                    break;
                case 185:
                    sendUiMessage(1321, -1, -1, null);
                    break;
                case 186:
                    sendUiMessage(1322, msg.arg1, msg.arg2, null);
                    break;
                case 187:
                    sendUiMessage(1323, msg.arg1, msg.arg2, null);
                    break;
                // After the enter key, the keypad is redrawn with keyBuffer's current text, which
                // updates m_starttime.
                case 205: {
                    Logger2.getInstance().debug("Stand5inchDrive", "CommunicationHandler CMD_QUERY_KEY_ENTER msg.obj: " + msg.obj);
                    sendUiMessage(1315, -1, -1, msg.obj);
                    sendUiMessage(1312, msg.arg1, msg.arg2, msg.obj);
                    if (keyBuffer != null) {
                        sendKeyPage(keyBuffer.toString());
                    }
                    break;
                }
                // Every digit goes out as a raw key under 1315. During swipe states 1 and 3 the
                // digit is not passed on as 1314 and no cancel is made.
                case 206: { // 数字键
                    sendUiMessage(1315, -1, -1, msg.obj);
                    if (1 == swipeStatus || 3 == swipeStatus) {
                        break;
                    }
                    // Typing a digit while a card payment is being sent cancels that payment.
                    sendUiMessage(1314, -1, -1, msg.obj);
                    if (cardPaySending) {
                        cancelCardPay();
                    }
                    break;
                }
                // The back key reports 1315 and 1313, then redraws the keypad from keyBuffer.
                case 207: { // 返回键
                    sendUiMessage(1315, -1, -1, msg.obj);
                    sendUiMessage(1313, -1, -1, msg.obj);
                    if (keyBuffer != null) {
                        sendKeyPage(keyBuffer.toString());
                    }
                    break;
                }
                case 208:
                    sendUiMessage(1315, -1, -1, msg.obj);
                    break;
                case 209:
                    sendUiMessage(1316, -1, -1, msg.obj);
                    break;
                // The payout key acts only when isOlderThan(lastKeyTime, 2) is false, no page is
                // being sent and no payout is running.
                case 210: { // 退币键
                    if (!isOlderThan(lastKeyTime, 2) && !isPageBusy() && !payingOut) {
                        // On the MDB board the UI decides through code 1317. Otherwise the whole
                        // balance is paid out at once.
                        if (mdbBoard) {
                            sendUiMessage(1317, -1, -1, msg.obj);
                        } else {
                            payOutBalance();
                        }
                    }
                    break;
                }
                case 220:
                case 221:
                case 223:
                case 224:
                case 225:
                case 226:
                    break;
                // The reading is taken from the TC field as a whole number and stored in
                // temperature.
                case 222: { // 温度
                    if (msg.obj != null) {
                        JsonObject oTemp = (JsonObject) msg.obj;
                        if (oTemp.has("TC")) {
                            int tempValue = oTemp.get("TC").getAsInt();
                            String.valueOf(tempValue).equals(temperature);
                            temperature = String.valueOf(tempValue);
                            // -127 is shown as "--". Any other reading goes out as its number, so
                            // 23 becomes "23".
                            if (tempValue == -127) {
                                sendUiMessage(228, msg.arg1, 0, "--");
                            } else {
                                sendUiMessage(228, msg.arg1, 0, String.valueOf(tempValue));
                            }
                        }
                    }
                    break;
                }
                case 250:
                case 251:
                case 252:
                case 253:
                case 254:
                case 255:
                case 256:
                    break;
                // Both pay-result answers are passed on after 1 s, with unique false, so earlier
                // delayed ones stay queued.
                case 2572:
                    sendPayResultDelayed(false, 1000L, (String) msg.obj);
                    break;
                case 2573:
                    sendPayResultCancelDelayed(false, 1000L, (String) msg.obj);
                    break;
                // Posted by requestDriveUpdate for the first chunk. The comment notes that later
                // chunks follow the board's replies.
                case 3623: // 升级数据包，板子应答后发下一包
                    sendUpdateChunk(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                // Restarts the update through requestDriveUpdate, whose m_bIsUpdating guard blocks
                // it while an update runs.
                case 3682:
                    requestDriveUpdate(msg.arg1);
                    break;
                case 3683:
                    sendUiMessage(490, msg.arg1, msg.arg2, msg.obj);
                    break;
                // 3684 to 3686 flip the board's code into a success flag for the UI: arg1 0 from
                // the board becomes 1, and anything else becomes 0.
                case 3684:
                    if (msg.arg1 == 0) {
                        sendUiMessage(491, 1, msg.arg2, msg.obj);
                    } else {
                        sendUiMessage(491, 0, msg.arg2, msg.obj);
                    }
                    break;
                case 3685:
                    if (msg.arg1 == 0) {
                        sendUiMessage(492, 1, msg.arg2, msg.obj);
                    } else {
                        sendUiMessage(492, 0, msg.arg2, msg.obj);
                    }
                    break;
                case 3686:
                    if (msg.arg1 == 0) {
                        sendUiMessage(493, 1, msg.arg2, msg.obj);
                    } else {
                        sendUiMessage(493, 0, msg.arg2, msg.obj);
                    }
                    break;
                // Every ship state goes through here, both the state 1 posted by resumeShip and
                // the state 3 forced by handleBusyMessage.
                case 5215: // 出货结果
                    handleShipData(52, msg.arg1, msg.arg2, (DriveCommand) msg.obj);
                    break;
                // The UI is always told, but the batch moves on only once this slot ends in state
                // 2 or 3.
                case 5216: { // 出货检测结果，结束后继续检测下一个货道
                    reportShipTestResult(52, msg.arg1, msg.arg2, (DriveCommand) msg.obj);
                    // States 1 and others leave the list unchanged and the test still running.
                    if (msg.arg2 != 2 && msg.arg2 != 3) {
                        break;
                    }
                    if (null != mTestIDs) {
                        if (mTestIDs.contains(msg.arg1)) {
                            // Integer.valueOf makes remove work on the value, not the index. For
                            // [11, 12], removing 12 by index would fail.
                            mTestIDs.remove(Integer.valueOf(msg.arg1));
                        }

                        // For example, [11, 12] with 11 finished becomes [12], and slot 12 is
                        // tested next with the drop-sensor setting from settings.
                        if (mTestIDs.size() > 0) {
                            GroupInfo oBinGrpInfo = GroupManager.getInstance().findBySlot(mTestIDs.get(0).intValue());
                            if (null != oBinGrpInfo) {
                                // A next slot on a board of another type ends the batch and clears
                                // the list. A slot that finds no GroupInfo ends the step and
                                // leaves the list as it is.
                                if (52 == oBinGrpInfo.getBoardType()) {
                                    sendShipTest(oBinGrpInfo.getID(), mTestIDs.get(0).intValue(), TcnShareUseData.getInstance().isDropSensorCheck());
                                } else {
                                    closeShippingTestState();
                                }
                            }
                            break;
                        }
                        // An empty list means the batch is done.
                        m_bShipTestProcessing = false;
                        break;
                    }
                    m_bShipTestProcessing = false;
                    break;
                }
                // obj holds a Boolean. On a timeout below address 60, the timed-out address is
                // reported without the final flag. Then every higher address up to 60 is reported
                // with arg2 255, and only 60 carries true.
                case 0: { // 通讯超时
                    boolean bIsCmdTimeOut = (Boolean) msg.obj;
                    if (bIsCmdTimeOut) {
                        // For example, arg1 58 gives (58, arg2, false), (59, 255, false) and (60,
                        // 255, true).
                        if (msg.arg1 < 60) {
                            sendUiMessage(144, msg.arg1, msg.arg2, false);
                            for (int i = msg.arg1 + 1; i <= 60; i++) {
                                if (i == 60) {
                                    sendUiMessage(144, i, 255, true);
                                } else {
                                    sendUiMessage(144, i, 255, false);
                                }
                            }
                        } else {
                            sendUiMessage(144, msg.arg1, msg.arg2, true);
                        }
                    } else {
                        sendUiMessage(144, msg.arg1, msg.arg2, false);
                    }
                    break;
                }
                // Queries every 2 s until queryReady is set, then stops.
                case 5: {
                    if (!queryReady) {
                        // 查询状态，直到驱动板有回应
                        sendStatusQuery();
                        // Rescheduled only while not ready. The first ready check ends this loop
                        // for good.
                        sendEmptyMessageDelayed(5, 2000L);
                    }
                    break;
                }
                // Runs once an hour, 3,600,000 ms. Before the board is ready it queries, and
                // afterwards it sends a time sync unless a page is being sent.
                case 8: {
                    if (!queryReady) {
                        sendStatusQuery();
                    } else if (!isPageBusy()) {
                        sendTimeSync();
                    }
                    sendEmptyMessageDelayed(8, 3600000L);
                    break;
                }
                // A select-only request replies under 185 with the slot from arg2 and 1 or 0.
                // Other selections reply with 150 and the command's slot on success, or 160 with
                // -1 otherwise.
                case 14: { // 选货命令执行的返回值
                    DriveCommand oDriveCmd = (DriveCommand) msg.obj;
                    // Board type 52 is stamped on the command before the UI sees it.
                    if (null != oDriveCmd && oDriveCmd.isSelectFlag()) {
                        oDriveCmd.setBoardType(52);
                        if (1 == msg.arg1) {
                            sendUiMessage(185, msg.arg2, 1, oDriveCmd);
                        } else {
                            sendUiMessage(185, msg.arg2, 0, oDriveCmd);
                        }
                        break;
                    }
                    if (1 == msg.arg1) {
                        sendUiMessage(150, oDriveCmd.getSlotNo(), 0, oDriveCmd);
                    } else {
                        sendUiMessage(160, oDriveCmd.getSlotNo(), -1, oDriveCmd);
                    }
                    break;
                }
                // An empty reply: arg1 is the command type and arg2 the board type.
                case 84:
                    handleNoDataCmd(msg.arg1, msg.arg2, (DriveCommand) msg.obj);
                    break;
                case 101: { // 驱动板信息
                    // setCashPayOpen runs only when the stored board type was not yet 256, which
                    // is the first report after a change.
                    if (TcnShareUseData.getInstance().getMdbBoardType() != 256) {
                        TcnShareUseData.getInstance().setCashPayOpen(true);
                    }

                    TcnShareUseData.getInstance().setMdbBoardType(256);
                    if (isNo5InchBoard()) {
                        break;
                    }
                    sendUiMessage(1088, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                // A keypad page reply (arg1 2) cancels a card payment that is being sent, except
                // during swipe states 1 and 3.
                case 162: {
                    if (msg.arg1 == 2 && 1 != swipeStatus && 3 != swipeStatus && cardPaySending) {
                        cancelCardPay();
                    }
                    break;
                }
                // Results 1 and 2 both reach the UI as 1325, with the board's arg2.
                case 189: { // 刷卡结果
                    if (msg.arg1 == 1) {
                        sendUiMessage(1325, 0, msg.arg2, null);
                    } else if (msg.arg1 == 2) {
                        sendUiMessage(1325, 0, msg.arg2, null);
                    }
                    break;
                }
                // Retries the card payment 1.5 s later. The message's arg1 becomes the slot in
                // arg2, which case 5800 passes to reqCardPay with the price from obj.
                case 197:
                    sendDelayedMessage(true, 5800, 189, msg.arg1, 1500L, msg.obj);
                    break;
                // After a key code, the keypad is redrawn only when keyBuffer holds something.
                case 200: {
                    String strKey = (String) msg.obj;
                    sendUiMessage(1310, -1, -1, strKey);
                    if (null != keyBuffer && keyBuffer.length() > 0) {
                        sendKeyPage(keyBuffer.toString());
                    }
                    break;
                }
                case 260:
                    sendUiMessage(1340, msg.arg1, msg.arg2, msg.obj);
                    break;
                // Each pass does at most one thing, in a fixed order, then reschedules itself. A
                // vend or vend test in progress pauses it for 1 s.
                case 2508: { // 定时轮询
                    // Waits while a vend or test is at state 1. handleNoDataCmd sets states of 3,
                    // which let the poll go on.
                    if (1 == shipState || 1 == shipTestState) {
                        communicationHandler.sendEmptyMessageDelayed(2508, 1000L);
                        break;
                    }
                    // The board has not answered yet, so the status query is sent every second.
                    if (!queryReady) {
                        sendStatusQuery();
                        communicationHandler.sendEmptyMessageDelayed(2508, 1000L);
                        break;
                    }

                    // In payout state 2 the board is queried every second.
                    if (payoutState == 2) {
                        sendQueryCmdNoDelay(0, 0);
                        communicationHandler.sendEmptyMessageDelayed(2508, 1000L);
                        break;
                    }

                    // isTimeOut(2, selectTime) catches a selection more than 2 s old, or a
                    // selectTime of -1, and sends a routine query.
                    if (isTimeOut(2, selectTime)) {
                        sendQueryCmdNoDelay(0, 0);
                        communicationHandler.sendEmptyMessageDelayed(2508, 1000L);
                        break;
                    }
                    // A time sync and then a keypad refresh are sent while timeSynced and
                    // pageReady are still false.
                    if (!timeSynced) {
                        sendTimeSync();
                        communicationHandler.sendEmptyMessageDelayed(2508, 1000L);
                        break;
                    }
                    if (!pageReady) {
                        refreshKeyPage();
                        communicationHandler.sendEmptyMessageDelayed(2508, 1000L);
                        break;
                    }
                    if (isTimeOut(2, selectTime)) {
                        sendQueryCmdNoDelay(0, 0);
                        communicationHandler.sendEmptyMessageDelayed(2508, 800L);
                        break;
                    }
                    // The routine query runs when no page is being sent, no code has been shown
                    // for 5 s and no payout is running.
                    if (!isPageBusy() && isTimeOut(5, m_starttime) && !payingOut) {
                        if (queryReady) {
                            sendQueryCmdNoDelay(0, 0);
                        } else {
                            sendStatusQuery();
                        }
                        // With a query pending, the next pass comes sooner, 600 ms instead of 800
                        // ms.
                        if (queryPending) {
                            communicationHandler.sendEmptyMessageDelayed(2508, 600L);
                        } else {
                            communicationHandler.sendEmptyMessageDelayed(2508, 800L);
                        }
                    } else {
                        communicationHandler.sendEmptyMessageDelayed(2508, 800L);
                    }
                    break;
                }
                // Resets the ready flags so the 2508 poll repeats the status query, the time sync
                // and the keypad page.
                case 3000: { // 重新初始化
                    pageReady = false;
                    isTitleSending = false;
                    timeSynced = false;
                    queryReady = false;
                    refreshKeyPage();
                    break;
                }
                // Passed on after 1 s, with unique false, so earlier delayed ones stay queued.
                case 5300:
                    sendSwipeDelayed(false, 1000L, (String) msg.obj);
                    break;
                // arg1 is the command to retry and arg2 the attempt count, raised by one on each
                // pass. Pages and cancels stop after 200, and 160, 163, 164 and 165 stop after
                // 100.
                case 5800: { // 延迟重试的命令
                    // No limit applies to card-payment retries. Each one calls reqCardPay with the
                    // slot in arg2.
                    if (189 == msg.arg1) {
                        reqCardPay(msg.arg2, (String) msg.obj);
                        break;
                    }
                    if (162 == msg.arg1) {
                        // For example, arg2 0 becomes a resend with count 1. Once past 200 it is
                        // only logged.
                        if (msg.arg2 > 200) {
                            Logger2.getInstance().debug("Stand5inchDrive", "CMD_TO_DO out time arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }
                        // The pre-increment writes the new count back into the message. The
                        // message is released after this handler returns.
                        resendJsonCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                        break;
                    }
                    if (190 == msg.arg1) {
                        if (msg.arg2 > 200) {
                            Logger2.getInstance().debug("Stand5inchDrive", "CMD_TO_DO out time arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }
                        retryCancelCardPay(++msg.arg2);
                        break;
                    }
                    // Title, tips and time sync retries each stop after 100 passes.
                    if (163 == msg.arg1) {
                        if (msg.arg2 > 100) {
                            Logger2.getInstance().debug("Stand5inchDrive", "CMD_TO_DO out time arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }
                        resendJsonCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                        break;
                    }
                    if (164 == msg.arg1) {
                        if (msg.arg2 > 100) {
                            Logger2.getInstance().debug("Stand5inchDrive", "CMD_TO_DO out time  arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }
                        resendJsonCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                        break;
                    }
                    if (165 == msg.arg1) {
                        if (msg.arg2 > 100) {
                            Logger2.getInstance().debug("Stand5inchDrive", "CMD_TO_DO out time arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }
                        resendJsonCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                        break;
                    }
                    if (160 == msg.arg1) {
                        if (msg.arg2 > 100) {
                            Logger2.getInstance().debug("Stand5inchDrive", "CMD_TO_DO out time arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                        } else {
                            resendJsonCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                        }
                    }
                    break;
                }
                // Rechecks the card cancel. arg2 counts the passes and stops after 100, and only
                // arg1 190 is handled.
                case 5802: { // 检查是否需要重发
                    if (msg.arg2 > 100) {
                        Logger2.getInstance().debug("Stand5inchDrive", "CMD_CHECK_RESEND out time arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                        break;
                    }
                    if (190 == msg.arg1) {
                        checkCancelCardPay(++msg.arg2);
                    }
                    break;
                }
                // Queued commands carry their serial group in arg2, which is zero or above, and go
                // to handleBusyMessage.
                case 6000: { // 排队中的命令
                    // arg2 -1 marks the failure report from handleBusyMessage. The failed command
                    // type in arg1 goes to the UI as code 180.
                    if (msg.arg2 >= 0) {
                        handleBusyMessage((DriveCommand) msg.obj);
                    } else {
                        sendUiMessage(180, msg.arg1, msg.arg2, null);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
