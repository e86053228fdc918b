/*
 * Builds each board command as a JSON object, or as raw chunk bytes for a firmware update, and
 * writes it through sendFrame. sendFrame records the frame on the line in sentType and sentCmd,
 * arms the answer timeout and a 3601 watchdog message, then calls sendCommand. onCommand matches
 * an answer to that record by region, frees the line and dispatches on the sent type. onTimeout
 * counts frames the board leaves unanswered and fails a pending ship, ship test or update. Every
 * outcome goes back as a sendMessageToMdb message. Delayed tasks on driveHandler check the shared
 * volatile flags under lock, then either write or hand their work back as a message while the line
 * is busy.
 */
package com.tallanor.springboard.drive2;

import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.drive.DriveCommand;
import com.tallanor.springboard.engine.Logger2;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * The MDB/5-inch board's drive: board state, command frames and reply decoding on top of the
 * DriveProtocol transport.
 *
 * Every command is one DriveProtocol frame: region = command code & 0xFF, msgLevel = board group,
 * dest = 1 (the board), payload = JSON text; only a firmware chunk (3623) carries bytes: chunk
 * number and chunk count (two bytes each, big-endian), then the 256 data bytes. The board answers
 * each frame with the same region and dest 0, payload JSON with "RES" 0 for done. Its status
 * answer (2505) also carries what happened since the last one (cash, keys, card, temperature).
 */
public abstract class BaseDrive extends DriveProtocol {

    /**
     * In this class it guards resendJsonCmd, sendUpdateChunk and the three delayed tasks, so each
     * busy check and the write that follows it happen together.
     */
    final Object lock = new Object();

    volatile boolean mdbBoard = false;
    volatile boolean payingOut = false;
    volatile boolean uploadingPayResult = false;
    volatile boolean cardPayImmediately = false;
    volatile int payoutState = 0;                     // 0 idle, 2 payout given up, outcome unknown
    volatile int shipState = 0;                       // 1 running, 2 done, 3 failed
    volatile int shipTestState = 0;
    volatile int slotNoDigitCount = 2;
    volatile int pricePointCount = 0;
    volatile String temperature = null;

    volatile boolean cardPaySending = false;          // the reader has a card payment open
    volatile boolean cardPayHasQueryed = false;
    volatile boolean queryReady = false;              // the board answered a status query
    volatile boolean queryPending = false;            // the board has more events to report
    volatile boolean pageReady = false;
    volatile boolean timeSynced = false;
    volatile boolean isTitleSending = false;
    volatile boolean coinReady = false;
    volatile boolean billReady = false;
    volatile boolean cardReaderReady = false;
    volatile boolean cashDisabled = false;
    volatile int swipeStatus = 0;
    volatile int payFailCount = 0;                    // payout frames sent without an answer
    volatile long selectTime = 0;                     // last status or select answer
    volatile long lastKeyTime = 0;
    volatile StringBuffer keyBuffer = new StringBuffer();

    /**
     * Credited by COININ and BILLIN in status answers and debited by a settled payout; it changes
     * only under this object's monitor.
     */
    private BigDecimal balance = BigDecimal.ZERO;

    private volatile int sentType = -1;               // the frame on the line and its command
    private volatile DriveCommand sentCmd = null;
    private volatile JsonObject sentJson = null;
    private volatile JsonObject sentUpload = null;
    private volatile int unanswered = 0;              // frames in a row the board left unanswered
    /**
     * Set by sendCancelCardPay and cleared only by a 190 answer with RES 0.
     */
    private volatile boolean cancelPending = false;
    /**
     * Makes the VER report (message 101) happen at most once for this object.
     */
    private volatile boolean boardInfoPosted = false;

    /**
     * Each token groups one kind of delayed task, so a unique post removes only the earlier task
     * of the same kind.
     */
    private final Object swipeToken = new Object();
    private final Object payResultToken = new Object();
    private final Object cancelToken = new Object();

    // ---余额--------------------------------------------------------------------------------↓

    public synchronized BigDecimal getBalance() {
        return balance;
    }

    public int getSwipeStatus() {
        return swipeStatus;
    }

    synchronized void subtractBalance(BigDecimal amount) {
        // Floored at zero. Example: 1.50 minus 2.00 gives -0.50, which becomes 0.
        balance = balance.subtract(amount);
        if (balance.compareTo(BigDecimal.ZERO) < 0) {
            balance = BigDecimal.ZERO;
        }
    }

    synchronized void addToBalance(BigDecimal amount) {
        balance = balance.add(amount);
    }

    // ---忙检测------------------------------------------------------------------------------↓

    // a frame is written or its answer awaited
    boolean isMainBusy() {
        // With no writer yet the line counts as busy, so nothing is written before serialWriter
        // exists.
        return null == serialWriter || serialWriter.isBusy();
    }

    // busy for card, upload, ship, test, params and action commands: also while a ship or ship test runs
    boolean isMdbBusy() {
        return isMainBusy() || 1 == shipState || 1 == shipTestState;
    }

    // busy, or the board left the last `unansweredLimit` frames unanswered
    boolean isQueueBusy(int unansweredLimit) {
        return isMdbBusy() || unanswered >= unansweredLimit;
    }

    // busy for a payout: the line is busy, or at least `openPayouts` payouts have no known outcome
    boolean isBoardBusy(int openPayouts) {
        // At most one payout is counted as open: payoutState 2 counts as 1. Example:
        // isBoardBusy(1) is true while the state is 2, but isBoardBusy(2) can be true only through
        // isMainBusy.
        return isMainBusy() || (2 == payoutState ? 1 : 0) >= openPayouts;
    }

    // a screen command (160-165) awaits its answer
    boolean isPageBusy() {
        return isMainBusy() && sentType >= 160 && sentType <= 165;
    }

    // a cancel of the open card payment was sent and not yet confirmed
    boolean isCancelPending() {
        return cancelPending && cardPaySending;
    }

    boolean isOlderThan(long time, int seconds) {
        // Takes the absolute difference, so a time in the future also counts once it is far enough
        // away. Example: seconds 5 means more than 5000 ms.
        return Math.abs(System.currentTimeMillis() - time) > seconds * 1000L;
    }

    // ---命令--------------------------------------------------------------------------------↓

    // 2505 status query (check), 14 select (pendingCmd's slot)
    void sendCmd(int cmdType, int check) {
        JsonObject o = new JsonObject();
        // The slot is read from pendingCmd, so pendingCmd must already name the slot in question.
        o.addProperty("SLOT", pendingCmd.getSlotNo());
        o.addProperty("CK", check);
        sendJson(cmdType, o);
    }

    void sendShipCmd(int cmdType, int slotNo, int check, int payCode, String amount, String tradeNo) {
        JsonObject o = new JsonObject();
        o.addProperty("SLOT", slotNo);
        o.addProperty("CK", check);
        o.addProperty("PAY", payCode);
        o.addProperty("AMOUNT", amount);
        o.addProperty("TRADE", tradeNo);
        sendJson(cmdType, o);
    }

    void sendShipTestCmd(int cmdType, int slotNo, int check, String tradeNo) {
        JsonObject o = new JsonObject();
        o.addProperty("SLOT", slotNo);
        o.addProperty("CK", check);
        o.addProperty("TRADE", tradeNo);
        sendJson(cmdType, o);
    }

    // 150 payout
    void sendPayoutCmd(int cmdType, String tradeNo, String amount) {
        JsonObject o = new JsonObject();
        o.addProperty("TRADE", tradeNo);
        o.addProperty("AMOUNT", amount);
        // Counted before the write. A 150 or 151 answer that settles the payout resets it to 0, so
        // it grows by one for each payout frame without a settling answer.
        payFailCount++;
        sendJson(cmdType, o);
    }

    void sendQueryParamsCmd(int cmdType, JsonObject params) {
        sendJson(cmdType, params);
    }

    void sendSetParamsCmd(int cmdType, JsonObject params) {
        sendJson(cmdType, params);
    }

    // 100 board action
    void sendRetryDoAction(int cmdType, int actionId, int retry) {
        JsonObject o = new JsonObject();
        o.addProperty("ACT", actionId);
        o.addProperty("RETRY", retry);
        sendJson(cmdType, o);
    }

    // screen commands 160-165: sent now, and again every 2 s until the board answers (armed first: a quick answer removes it)
    void scheduleJsonCmd(int cmdType, JsonObject content) {
        sendDelayedText(5800, cmdType, 0, 2000L, content);
        sendJson(cmdType, content);
    }

    void resendJsonCmd(int cmdType, int retry, JsonObject content) {
        // While the line is busy nothing is written, and the retry is tried again in 200 ms.
        // Otherwise the next 2 s retry is armed and the frame is sent. This method neither changes
        // nor bounds retry.
        synchronized (lock) {
            if (isMainBusy()) {
                sendDelayedText(5800, cmdType, retry, 200L, content);
                return;
            }
            sendDelayedText(5800, cmdType, retry, 2000L, content);
            sendJson(cmdType, content);
        }
    }

    void sendCardPay(int cmdType, int slotNo, int payTime, String price) {
        JsonObject o = new JsonObject();
        o.addProperty("SLOT", slotNo);
        o.addProperty("TIME", payTime);
        o.addProperty("PRICE", price);
        sendJson(cmdType, o);
    }

    void sendCancelCardPay(int cmdType) {
        JsonObject o = new JsonObject();
        o.addProperty("SLOT", pendingCmd.getSlotNo());
        // Set before the write, so isCancelPending is already true while the 190 frame waits for
        // its answer.
        cancelPending = true;
        sendJson(cmdType, o);
    }

    // 195 card, 196 cash: the result of a paid vend
    void sendUploadPayResult(int cmdType, boolean isCard, boolean isSuccess, int slotNo, String amount, String tradeNo) {
        JsonObject o = new JsonObject();
        o.addProperty("CARD", isCard ? 1 : 0);
        o.addProperty("RES", isSuccess ? 0 : 1);
        o.addProperty("SLOT", slotNo);
        o.addProperty("AMOUNT", amount);
        o.addProperty("TRADE", tradeNo);
        // Kept so that sendPayResultDelayed can resend this same object, using its CARD field to
        // choose 195 or 196.
        sentUpload = o;
        sendJson(cmdType, o);
    }

    // 3623: one 256-byte chunk of the firmware (number 1..count)
    void sendUpdateChunk(int number, int count, byte[] data) {
        synchronized (lock) {
            // Chunks are dropped once the update has ended or failed.
            if (!m_bIsUpdating || null == data) {
                return;
            }
            if (isMainBusy()) {
                // Line busy: the same number, count and data are tried again in 20 ms, before any
                // payload is built.
                sendDelayedText(3623, number, count, 20L, data);
                return;
            }
            byte[] payload = new byte[4 + data.length];
            // Example: chunk 300 of 512 gives header bytes 0x01 0x2C 0x02 0x00, followed by the
            // data.
            payload[0] = (byte) (number >> 8);
            payload[1] = (byte) number;
            payload[2] = (byte) (count >> 8);
            payload[3] = (byte) count;
            System.arraycopy(data, 0, payload, 4, data.length);
            sendFrame(3623, payload);
        }
    }

    // ---延时命令----------------------------------------------------------------------------↓

    // a payout given up: after ms ask the board for its outcome (151) until it is known
    void sendSwipeDelayed(boolean unique, long ms, final String tradeNo) {
        // Runs after ms on driveHandler. It does nothing once the payout outcome is known, meaning
        // payoutState is no longer 2.
        postDelayed(unique, swipeToken, ms, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (2 != payoutState) {
                        return;
                    }
                    if (isMainBusy()) {
                        // Busy line: the trade number is handed back as message 5300 instead of
                        // being written now.
                        sendMessageToMdb(5300, -1, -1, tradeNo);
                        return;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("TRADE", tradeNo);
                    sendJson(151, o);
                }
            }
        });
    }

    // the board was busy with a pay result: send it again after ms
    void sendPayResultDelayed(boolean unique, long ms, final String tradeNo) {
        postDelayed(unique, payResultToken, ms, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    JsonObject o = sentUpload;
                    // Stops when no upload was ever built, or when a 195 or 196 answer with RES 0
                    // has cleared uploadingPayResult.
                    if (null == o || !uploadingPayResult) {
                        return;
                    }
                    if (isMdbBusy()) {
                        sendMessageToMdb(2572, -1, -1, tradeNo);
                        return;
                    }
                    // Resends the stored object itself, so its fields match the first upload.
                    sendJson(1 == o.get("CARD").getAsInt() ? 195 : 196, o);
                }
            }
        });
    }

    // the reader was busy with a cancel: send it again after ms
    void sendPayResultCancelDelayed(boolean unique, long ms, final String tradeNo) {
        postDelayed(unique, cancelToken, ms, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // A cancel is retried only while the card payment is still open.
                    if (!cardPaySending) {
                        return;
                    }
                    if (isMdbBusy()) {
                        sendMessageToMdb(2573, -1, -1, tradeNo);
                        return;
                    }
                    sendCancelCardPay(190);
                }
            }
        });
    }

    private void postDelayed(boolean unique, Object token, long ms, Runnable task) {
        // Without driveHandler the task is dropped. With unique set, earlier tasks posted under
        // the same token are removed first, so at most one task of that kind waits.
        if (null == driveHandler) {
            return;
        }
        if (unique) {
            driveHandler.removeCallbacksAndMessages(token);
        }
        driveHandler.postAtTime(task, token, SystemClock.uptimeMillis() + ms);
    }

    // ---发送--------------------------------------------------------------------------------↓

    private void sendJson(int type, JsonObject o) {
        // Only screen frames are remembered. onCommand later uses this same object to remove their
        // pending 5800 retries and to read its PAGE.
        if (type >= 160 && type <= 165) {
            sentJson = o;
        }
        sendFrame(type, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendFrame(int type, byte[] payload) {
        // During a firmware update every frame other than a chunk is dropped and logged, and
        // sentType and the timers are left as they were.
        if (m_bIsUpdating && 3623 != type) {
            Logger2.getInstance().logDebug("StandBase", "sendFrame updating, dropped cmdType: " + type);
            return;
        }
        sentType = type;
        cmdType = type;
        // A new DriveCommand built from pendingCmd at send time; onCommand and onTimeout read this
        // one back.
        sentCmd = new DriveCommand(pendingCmd);
        // the answer timer runs from before the write: a quick answer cancels it
        setTimeout(type);
        if (null != serialHandler) {
            // Only one 3601 watchdog is kept. The previous frame's watchdog is removed, and the
            // new one fires 500 ms after the send timeout.
            serialHandler.removeMessages(3601);
            sendBoardMessageDelayed(3601, type, -1, m_lSendTimeOut + 500, null);
        }
        // The region is the low byte of type. Example: 2505 is 0x09C9, so region 0xC9, the same
        // low byte onCommand compares.
        sendCommand(type, (byte) type, pendingCmd.getBoardGroup(), (byte) 1, payload);
    }

    // ---应答--------------------------------------------------------------------------------↓

    @Override
    public void onCommand(int cmdType, int nextCmdType, String sRegionId, String sMsgLevel, String sDestId, String sPayload) {
        int type = sentType;
        DriveCommand cmd = sentCmd;
        JsonObject json = sentJson;                 // the page this answer belongs to
        // The region arrives as hex text. An answer with no frame on the line, or with another
        // region, is logged and ignored, and the timers keep running.
        if (null == cmd || Integer.parseInt(sRegionId, 16) != (type & 0xFF)) {
            Logger2.getInstance().logError("StandBase", "onCommand no command for region: " + sRegionId + " sent: " + type);
            return;
        }
        // After a match, the watchdog is cancelled and the line is freed before the payload is
        // decoded, so even a bad payload frees the line.
        serialHandler.removeMessages(3601);
        unanswered = 0;
        sentType = -1;
        serialWriter.setBusy(false);
        JsonObject o;
        try {
            byte[] bytes = TcnUtils.loadUpdateData(sPayload);
            o = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            Logger2.getInstance().logError("StandBase", "onCommand cmdType: " + type + " bad payload: " + sPayload + " e: " + e);
            return;
        }
        // A missing or non-numeric RES reads as -1, which is never the done value 0.
        int res = getInt(o, "RES", -1);
        Logger2.getInstance().logDebug("StandBase", "onCommand cmdType: " + type + " reply: " + o);
        switch (type) {
            case 2505:
                onStatus(o);
                break;
            case 14: {
                selectTime = System.currentTimeMillis();
                // arg1 is 1 when the select succeeded and 0 otherwise.
                sendMessageToMdb(14, 0 == res ? 1 : 0, cmd.getSlotNo(), cmd);
                break;
            }
            case 4:
            case 16: {
                cmd.setErrCode(res);
                if (4 == type) {
                    // Ship results go out as message 5215 with the slot. The ship test does the
                    // same with 5216.
                    shipState = 0 == res ? 2 : 3;
                    sendMessageToMdb(5215, cmd.getSlotNo(), shipState, cmd);
                } else {
                    shipTestState = 0 == res ? 2 : 3;
                    sendMessageToMdb(5216, cmd.getSlotNo(), shipTestState, cmd);
                }
                break;
            }
            case 150:
            case 151: {
                if (151 == type && 1 == res) {      // the board still pays out
                    sendMessageToMdb(5300, -1, -1, getString(o, "TRADE", cmd.getTradeNo()));
                    break;
                }
                payingOut = false;
                payoutState = 0;
                payFailCount = 0;
                // PAID falls back to the command's amount when absent. Only RES 0 with a readable
                // amount debits the balance. Otherwise message 150 carries arg1 0 and the RES
                // code.
                String paid = getString(o, "PAID", cmd.getAmount());
                if (0 == res && null != amountOf(paid)) {
                    subtractBalance(amountOf(paid));
                    sendMessageToMdb(150, 1, 0, paid);
                } else {
                    sendMessageToMdb(150, 0, res, paid);
                }
                break;
            }
            case 100:
            case 2511:
            case 2512:
                sendMessageToMdb(260, type, res, o);
                break;
            case 160:
            case 162:
            case 163:
            case 164:
            case 165: {
                // Removes the pending 2 s retries armed for this page. They are matched by the
                // object remembered at send time.
                if (null != driveHandler && null != json) {
                    driveHandler.removeMessages(5800, json);
                }
                if (162 == type) {
                    pageReady = true;
                    // arg1 is the PAGE number of the sent page, or -1 when unknown.
                    sendMessageToMdb(162, null == json ? -1 : getInt(json, "PAGE", -1), res, o);
                } else if (163 == type) {
                    isTitleSending = true;
                } else if (165 == type) {
                    timeSynced = true;
                }
                break;
            }
            case 189: {
                if (0 == res) {
                    cardPaySending = true;
                    // SWIPE defaults to 1 when the answer omits it.
                    swipeStatus = getInt(o, "SWIPE", 1);
                    sendMessageToMdb(189, 1, swipeStatus, null);
                } else {                            // the reader is busy: ask again later
                    sendMessageToMdb(197, cmd.getSlotNo(), -1, cmd.getAmount());
                }
                break;
            }
            case 190: {
                if (0 == res) {
                    cancelPending = false;
                    cardPaySending = false;
                    swipeStatus = 0;
                    sendMessageToMdb(189, 2, swipeStatus, null);
                } else {
                    // A refused cancel returns the trade number as 2573, the same message
                    // sendPayResultCancelDelayed posts while the line is busy.
                    sendMessageToMdb(2573, -1, -1, cmd.getTradeNo());
                }
                break;
            }
            case 195:
            case 196: {
                if (0 == res) {
                    uploadingPayResult = false;
                } else {
                    // A refused upload returns the trade number as 2572, the same message
                    // sendPayResultDelayed posts while the line is busy.
                    sendMessageToMdb(2572, -1, -1, getString(o, "TRADE", cmd.getTradeNo()));
                }
                break;
            }
            case 3623:
                // PKG is the chunk number the board confirms, or -1 when missing.
                onUpdateAnswer(getInt(o, "PKG", -1), res);
                break;
            default:
                break;
        }
    }

    private void onStatus(JsonObject o) {
        selectTime = System.currentTimeMillis();
        queryReady = true;
        cardPayHasQueryed = true;
        // A flag missing from the answer reads as 0, so leaving out COIN, BILL, CARD, CASHOFF or
        // MORE turns that flag off.
        coinReady = 1 == getInt(o, "COIN", 0);
        billReady = 1 == getInt(o, "BILL", 0);
        cardReaderReady = 1 == getInt(o, "CARD", 0);
        cashDisabled = 1 == getInt(o, "CASHOFF", 0);
        queryPending = 1 == getInt(o, "MORE", 0);
        if (o.has("VER") && !boardInfoPosted) {
            boardInfoPosted = true;
            sendMessageToMdb(101, -1, -1, getString(o, "VER", ""));
        }
        if (1 == getInt(o, "BOOT", 0)) {                 // the board restarted: screen from the start
            sendMessageToMdb(3000, -1, -1, null);
        }
        if (o.has("TC")) {
            JsonObject tc = new JsonObject();
            // TC is forwarded as read. The value -127 appears only when TC is present but not a
            // number.
            tc.addProperty("TC", getInt(o, "TC", -127));
            sendMessageToMdb(222, 0, -1, tc);
        }
        // A missing SWIPE keeps the current status, so message 189 is posted only on a real
        // change.
        int swipe = getInt(o, "SWIPE", swipeStatus);
        if (swipe != swipeStatus) {
            swipeStatus = swipe;
            sendMessageToMdb(189, 2, swipe, null);
        }
        String coin = getString(o, "COININ", null);
        // Only text that TcnUtils accepts as an integer or decimal amount is credited. Anything
        // else is skipped without a message.
        if (null != amountOf(coin)) {
            addToBalance(amountOf(coin));
            sendMessageToMdb(180, -1, -1, coin);
        }
        String bill = getString(o, "BILLIN", null);
        if (null != amountOf(bill)) {
            addToBalance(amountOf(bill));
            sendMessageToMdb(181, -1, -1, bill);
        }
        // A positive code leaves cardPaySending set, so the payment stays open after a decline;
        // zero or a negative code closes it.
        if (o.has("CARDRES")) {
            int cardRes = getInt(o, "CARDRES", -1);
            int slotNo = getInt(o, "SLOT", -1);
            if (0 == cardRes) {                          // paid
                cardPaySending = false;
                sendMessageToMdb(186, slotNo, 0, getString(o, "AMOUNT", null));
            } else if (cardRes > 0) {                    // declined, with the reader's code
                sendMessageToMdb(187, slotNo, cardRes, null);
            } else {                                     // no card within the pay time (-1), or card taken away
                cardPaySending = false;
                sendMessageToMdb(187, slotNo, cardRes, null);
            }
        }
        String key = getString(o, "KEY", null);
        if (null != key) {
            onKey(key);
        }
    }

    // keys: digits build the slot number, "E" enter, "C" back, "R" payout
    private void onKey(String key) {
        lastKeyTime = System.currentTimeMillis();
        if (TcnUtils.isInteger(key)) {
            // Once the buffer holds slotNoDigitCount digits, the next digit starts a new number.
            // Example with 2: keys 1, 2, 3 give "1", "12", then "3".
            if (keyBuffer.length() >= slotNoDigitCount) {
                keyBuffer.setLength(0);
            }
            keyBuffer.append(key);
            sendMessageToMdb(206, -1, -1, key);
            sendMessageToMdb(200, -1, -1, keyBuffer.toString());
        } else if ("E".equals(key)) {
            // Enter sends the collected digits, which may be empty, and clears the buffer.
            String slotNo = keyBuffer.toString();
            keyBuffer.setLength(0);
            sendMessageToMdb(205, -1, -1, slotNo);
        } else if ("C".equals(key)) {
            // Back removes one digit. On an empty buffer it still reports the empty text.
            if (keyBuffer.length() > 0) {
                keyBuffer.setLength(keyBuffer.length() - 1);
            }
            sendMessageToMdb(207, -1, -1, keyBuffer.toString());
        } else if ("R".equals(key)) {
            sendMessageToMdb(210, -1, -1, key);
        }
    }

    private void onUpdateAnswer(int number, int res) {
        int count = UpgradeFileLoader.getInstance().getTotalCount();
        // A refusal, or a missing or zero PKG, ends the update with 3686 carrying that number.
        if (0 != res || number < 1) {
            m_bIsUpdating = false;
            sendMessageToMdb(3686, -1, number, null);
            return;
        }
        if (1 == number) {
            // The first confirmed chunk also reports the start (3684) with the chunk count.
            sendMessageToMdb(3684, 0, count, null);
        }
        sendMessageToMdb(3683, number, UpgradeFileLoader.getInstance().getProgress(number), null);
        // Example with count 40: the answer for chunk 40 ends the update with 3685, and the answer
        // for chunk 12 posts chunk 13.
        if (number >= count) {
            m_bIsUpdating = false;
            sendMessageToMdb(3685, 0, count, null);
            return;
        }
        String hexData = UpgradeFileLoader.getInstance().getHexChunk(number + 1);
        // The next chunk is not written here. It is posted as message 3623 with its number, the
        // count and the data.
        sendMessageToMdb(3623, number + 1, count, TcnUtils.loadUpdateData(hexData));
    }

    // no answer in time
    @Override
    public void onTimeout() {
        int type = sentType;
        DriveCommand cmd = sentCmd;
        // Acts only while a frame is on the line. onCommand sets sentType to -1, so a timeout that
        // arrives after an answer does nothing.
        if (type < 0 || null == cmd) {
            return;
        }
        sentType = -1;
        unanswered++;
        Logger2.getInstance().logError("StandBase", "onTimeout cmdType: " + type + " unanswered: " + unanswered);
        // Message 0 with code 255 is posted once per run of silence: only for the first unanswered
        // frame after an answer.
        if (1 == unanswered) {
            sendMessageToMdb(0, cmd.getSlotNo(), 255, Boolean.TRUE);
        }
        // A timed-out chunk ends the update, and a ship or ship test is reported failed with error
        // 255. Other types only add to unanswered.
        if (3623 == type) {
            m_bIsUpdating = false;
            sendMessageToMdb(3686, -1, -1, null);
        } else if (4 == type) {
            shipState = 3;
            cmd.setErrCode(255);
            sendMessageToMdb(5215, cmd.getSlotNo(), 3, cmd);
        } else if (16 == type) {
            shipTestState = 3;
            cmd.setErrCode(255);
            sendMessageToMdb(5216, cmd.getSlotNo(), 3, cmd);
        }
    }

    public void showDriveInfo(int indexOfAdvId, int digit, String payCode, String tcInfo, String cabInfo, String retryCount) {
        Logger2.getInstance().logInfo("StandBase", "showDriveInfo advId: " + indexOfAdvId + " digit: " + digit + " payCode: " + payCode + " temperature: " + tcInfo
                + " cabinet: " + cabInfo + " retry: " + retryCount + " balance: " + getBalance() + " query: " + queryReady + " updating: " + m_bIsUpdating);
    }

    private static BigDecimal amountOf(String text) {
        // null means the text is not an amount; callers then credit or debit nothing.
        return (TcnUtils.isIntegerAmount(text) || TcnUtils.isDecimalAmount(text)) ? new BigDecimal(text) : null;
    }

    private static int getInt(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        try {
            // A value that is not a number falls back to def instead of throwing.
            return (null == e || e.isJsonNull()) ? def : e.getAsInt();
        } catch (Exception ex) {
            return def;
        }
    }

    private static String getString(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        // A number comes back as its text. Example: PAID 1.5 gives "1.5".
        return (null == e || e.isJsonNull()) ? def : e.getAsString();
    }
}
