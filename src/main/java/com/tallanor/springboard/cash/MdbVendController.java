package com.tallanor.springboard.cash;

import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.drive.DriveCommand;
import com.tallanor.springboard.engine.Logger2;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Drives the MDB bill acceptor and coin changer (and a card reader on the same bus) for
 * VendMdbControl. Work runs on the MdbThread through the handler given to init; events for the
 * caller go to that handler under the codes VendMdbControl forwards.
 *
 * The line carries text, one command or answer a line, each ending in '\n'. To the devices:
 * "PAPER n", "COIN n" (take bills or coins of value up to n, 0 none), "CHANGE n" (non-zero: bills
 * are kept for change), "ENABLE", "DISABLE", "RESET", "STATUS", "PAYOUT n", and for the card
 * reader "SESSION n" (ask for n), "REQUEST n item", "SUCCESS", "FAILURE", "CANCEL". Answers:
 * "OK word", "STATUS b c" (1: bill / coin unit present), "PAYOUT p c" (paid in bills, in coins),
 * "REQUEST 1|0" (approved or not); unasked: "BILL v", "COIN v" (money taken), "RETURN v" (money
 * handed back). One command waits for its answer at a time (sent again on silence); the others
 * queue.
 */
public class MdbVendController {
    private static final String TAG = "MdbVendController";
    /**
     * Indexed by the CMD_ constants below, so this order must match them; indexOf maps an answer
     * word back to its command.
     */
    private static final String[] WORDS = {"PAPER", "COIN", "CHANGE", "ENABLE", "DISABLE", "RESET", "STATUS",
            "PAYOUT", "SESSION", "REQUEST", "SUCCESS", "FAILURE", "CANCEL"};
    private static final int CMD_PAPER = 0;
    private static final int CMD_COIN = 1;
    private static final int CMD_CHANGE = 2;
    private static final int CMD_ENABLE = 3;
    private static final int CMD_DISABLE = 4;
    private static final int CMD_RESET = 5;
    private static final int CMD_STATUS = 6;
    private static final int CMD_PAYOUT = 7;
    private static final int CMD_SESSION = 8;
    private static final int CMD_REQUEST = 9;
    private static final int CMD_SUCCESS = 10;
    private static final int CMD_FAILURE = 11;
    private static final int CMD_CANCEL = 12;
    private static final int SERIAL_MDB = 6;
    /**
     * Milliseconds an answer may take before the 84 message that write schedules comes due.
     */
    private static final long REPLY_TIMEOUT = 1000L;
    private static final int RETRY_LIMIT = 2;

    private static MdbVendController instance;

    private Handler handler = null;
    private int paperChange = 0;
    // money the units hold for change: coins in the tubes, bills kept for change
    private BigDecimal coinFloat = BigDecimal.ZERO;
    private BigDecimal paperFloat = BigDecimal.ZERO;
    private int payTime = 0;
    private BigDecimal paperAmount = BigDecimal.ZERO;
    private BigDecimal coinAmount = BigDecimal.ZERO;
    private BigDecimal paidOut = BigDecimal.ZERO;
    private boolean paperUnit = false;
    private boolean coinUnit = false;
    private boolean payingOut = false;
    /**
     * Non-null while a card session is open; startTrade stores "" for a missing trade number so a
     * session is never null.
     */
    private String cardTradeNo = null;
    /**
     * The one command sent and awaiting its answer; null lets sendNext take the next one from the
     * queue.
     */
    private DriveCommand current = null;
    private final LinkedList<DriveCommand> queue = new LinkedList<>();
    /**
     * Holds a partial line until its '\n' arrives in a later chunk.
     */
    private final StringBuilder input = new StringBuilder();

    public static synchronized MdbVendController getInstance() {
        if (instance == null) {
            instance = new MdbVendController();
        }
        return instance;
    }

    /**
     * Runs on the MdbThread. coinStore and paperStore are the money loaded into the units for
     * change; paperLimit and coinLimit the largest bill and coin taken; payTime the seconds a card
     * payment may wait.
     */
    public synchronized void init(Handler handler, int paperChange, BigDecimal coinStore, BigDecimal paperStore, int paperLimit, int coinLimit, int payTime) {
        this.handler = handler;
        this.paperChange = paperChange;
        this.coinFloat = coinStore;
        this.paperFloat = paperStore;
        this.payTime = payTime;
        // Earlier commands are dropped, and their late timeouts no longer match current, so they
        // are ignored.
        current = null;
        queue.clear();
        post(38, paperLimit, coinLimit, Boolean.TRUE);
    }

    /**
     * MDB input as text, from the serial thread: whole lines go to the MdbThread.
     */
    public synchronized void handleSerialData(String data) {
        input.append(data);
        int end;
        while ((end = input.indexOf("\n")) >= 0) {
            // trim also removes a '\r', so CRLF lines parse the same.
            String line = input.substring(0, end).trim();
            input.delete(0, end + 1);
            String[] f = line.split(" ");
            if (f.length == 2 && ("BILL".equals(f[0]) || "COIN".equals(f[0]))) {
                // arg1 is the kind handleBoardData takes (28 bill, 29 coin); the value stays text.
                post(59, "BILL".equals(f[0]) ? 28 : 29, -1, f[1].getBytes(StandardCharsets.ISO_8859_1));
            } else if (f.length == 2 && "RETURN".equals(f[0])) {
                // A value that is not a number gives 0, and intValue cuts off decimals.
                post(60, parse(f[1]).intValue(), -1, null);
            } else if (!line.isEmpty()) {
                // An "OK word" answer is matched by its word and others by their first word. An
                // unknown word gives -1, which no waiting command has.
                int cmd = indexOf("OK".equals(f[0]) && f.length > 1 ? f[1] : f[0]);
                post(45, cmd, -1, line.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    /**
     * After money came in or went out: a session paid back in full ends; otherwise the caller is
     * told when the units cannot give the balance back as change.
     */
    public synchronized void updateMoney() {
        BigDecimal balance = getPayoutAmount();
        // Nothing is left to pay back, so the session's counters start over.
        if (balance.signum() <= 0) {
            paperAmount = BigDecimal.ZERO;
            coinAmount = BigDecimal.ZERO;
            paidOut = BigDecimal.ZERO;
            return;
        }
        // E.g. balance 5 with coinFloat 3 and paperFloat 5: without paper change, 5 > 3 is
        // reported; with it, 5 < 8 is not.
        BigDecimal change = paperChange != 0 ? coinFloat.add(paperFloat) : coinFloat;
        if (balance.compareTo(change) > 0) {
            post(paperChange != 0 ? 42 : 41, -1, -1, null);
        }
    }

    /**
     * Queues a command and sends it when none is waiting for its answer.
     */
    public synchronized void handleCommand(DriveCommand command) {
        queue.add(command);
        sendNext();
    }

    /**
     * No answer in time: the command goes again, up to its retry limit, then is given up.
     */
    public synchronized void handleDeviceCommand(int cmdType, DriveCommand command) {
        // A timeout for a command already answered or dropped is stale and ignored.
        if (command == null || command != current) {
            return;
        }
        if (command.getRetryCount() < command.getRetryLimit()) {
            command.setRetryCount(command.getRetryCount() + 1);
            write(command);
            return;
        }
        Logger2.getInstance().warn(TAG, "no answer to " + command.getData1());
        // Given up: the slot is freed and state is reset by command type before the next command
        // goes.
        current = null;
        if (cmdType == CMD_PAYOUT) {
            payingOut = false;
            // A lost payout is reported like a failed one (arg1 -1), and a new payout is allowed
            // again.
            post(30, -1, 0, null);
        } else if (cmdType == CMD_STATUS) {
            // With no status answer, neither unit counts as present.
            paperUnit = false;
            coinUnit = false;
        } else if (cmdType == CMD_SESSION) {
            closeSession();
        } else if (cmdType == CMD_REQUEST) {
            post(48, -1, 0, command.getData2());
        }
        sendNext();
    }

    /**
     * Asks which units are there; with open, also sets the bill and coin limits and the change
     * mode.
     */
    public synchronized void queryDeviceStatus(boolean open, int paperLimit, int coinLimit) {
        // Queued in order; each one goes only after the previous one is answered or given up.
        handleCommand(command(CMD_STATUS, "", null));
        if (open) {
            handleCommand(command(CMD_PAPER, String.valueOf(paperLimit), null));
            handleCommand(command(CMD_COIN, String.valueOf(coinLimit), null));
            handleCommand(command(CMD_CHANGE, String.valueOf(paperChange), null));
        }
    }

    /**
     * The card payment waited its pay time: the session is cancelled; unless quiet, the caller
     * is told of the timeout.
     */
    public synchronized void handleOvertime(boolean quiet) {
        if (cardTradeNo == null) {
            return;
        }
        cancelTrade();
        if (!quiet) {
            post(65, -1, -1, null);
        }
    }

    /**
     * The answer to the command waiting for one.
     */
    public synchronized void handleBoardReply(int cmdType, byte[] data) {
        // An answer not for the waiting command changes nothing; this includes unknown words (-1).
        if (current == null || current.getCmdType() != cmdType) {
            Logger2.getInstance().warn(TAG, "unexpected answer " + new String(data, StandardCharsets.ISO_8859_1));
            return;
        }
        // Cancels the pending timeout so the answered command is not sent again.
        handler.removeMessages(84);
        DriveCommand done = current;
        // The command is done even when the answer below is malformed and changes no state.
        current = null;
        String[] f = new String(data, StandardCharsets.ISO_8859_1).split(" ");
        if (cmdType == CMD_STATUS && f.length == 3) {
            paperUnit = "1".equals(f[1]);
            coinUnit = "1".equals(f[2]);
        } else if (cmdType == CMD_PAYOUT && f.length == 3) {
            BigDecimal paper = parse(f[1]);
            BigDecimal coin = parse(f[2]);
            BigDecimal paid = paper.add(coin);
            paidOut = paidOut.add(paid);
            // The floats never go below zero, even if more is paid than they recorded.
            paperFloat = paperFloat.subtract(paper).max(BigDecimal.ZERO);
            coinFloat = coinFloat.subtract(coin).max(BigDecimal.ZERO);
            payingOut = false;
            // arg1 is 0 when exactly the requested amount was paid, else 1. compareTo ignores
            // scale, so 5.0 equals 5.
            post(30, paid.compareTo(done.getAmount() == null ? BigDecimal.ZERO : new BigDecimal(done.getAmount())) == 0 ? 0 : 1, 0, null);
            // A payout that brings the balance to zero clears the session's counters.
            updateMoney();
        } else if (cmdType == CMD_REQUEST && f.length == 2) {
            // An approval (1) gives arg1 0 and anything else -1; obj is the trade number.
            post(48, "1".equals(f[1]) ? 0 : -1, 0, done.getData2());
        }
        sendNext();
    }

    /**
     * Money taken by a unit: kind 28 bill, 29 coin; data the value.
     */
    public synchronized void handleBoardData(int kind, byte[] data) {
        // A value that is not a number counts as 0 but is still reported.
        BigDecimal value = parse(new String(data, StandardCharsets.ISO_8859_1));
        if (kind == 28) {
            paperAmount = paperAmount.add(value);
            // Bills add to the change float only when kept for change; coins always do.
            if (paperChange != 0) {
                paperFloat = paperFloat.add(value);
            }
        } else {
            coinAmount = coinAmount.add(value);
            coinFloat = coinFloat.add(value);
        }
        // toPlainString keeps exponent notation out, e.g. 1E+1 is sent as "10".
        post(kind, 0, -1, value.toPlainString());
        post(53, -1, -1, null);
    }

    /**
     * A unit handed money back (refused: over the limit or not taking money).
     */
    public void handleBoardEvent(int value) {
        Logger2.getInstance().info(TAG, "money handed back: " + value);
    }

    /**
     * A card session is open or a payout is running.
     */
    public synchronized boolean isBusy() {
        return cardTradeNo != null || payingOut;
    }

    public synchronized BigDecimal getPaperAmount() {
        return paperAmount;
    }

    public synchronized BigDecimal getCoinAmount() {
        return coinAmount;
    }

    public synchronized BigDecimal getTotalAmount() {
        return paperAmount.add(coinAmount);
    }

    /**
     * The balance: money taken and not yet paid out.
     */
    public synchronized BigDecimal getPayoutAmount() {
        // E.g. 10 in bills and 2 in coins with 5 paid out gives 7.
        return getTotalAmount().subtract(paidOut);
    }

    /**
     * Only the counters are cleared; the change floats stay.
     */
    public synchronized void reset() {
        paperAmount = BigDecimal.ZERO;
        coinAmount = BigDecimal.ZERO;
        paidOut = BigDecimal.ZERO;
        send(CMD_RESET, "", null);
    }

    public void enableDevice() {
        send(CMD_ENABLE, "", null);
    }

    public void disableDevice() {
        send(CMD_DISABLE, "", null);
    }

    /**
     * No bill unit answered.
     */
    public synchronized boolean isPaperEmpty() {
        return !paperUnit;
    }

    /**
     * No coin unit answered.
     */
    public synchronized boolean isCoinEmpty() {
        return !coinUnit;
    }

    public synchronized void setPaperChange(int paperChangeType) {
        paperChange = paperChangeType;
        send(CMD_CHANGE, String.valueOf(paperChangeType), null);
    }

    public void openPaperMoney(int data) {
        send(CMD_PAPER, String.valueOf(data), null);
    }

    public void openCoinMoney(int data) {
        send(CMD_COIN, String.valueOf(data), null);
    }

    /**
     * Opens a card session asking for price; it is cancelled when the pay time runs out.
     */
    public synchronized void startTrade(int price, String tradeNo) {
        // Refused before init (no handler) and while a session or payout runs.
        if (handler == null || isBusy()) {
            Logger2.getInstance().warn(TAG, "startTrade refused, busy: " + isBusy());
            return;
        }
        cardTradeNo = tradeNo == null ? "" : tradeNo;
        send(CMD_SESSION, String.valueOf(price), tradeNo);
        post(46, price, -1, tradeNo);
        // Restarts the pay timer. payTime is in seconds, e.g. 30 gives 30000 ms.
        handler.removeMessages(39);
        handler.sendEmptyMessageDelayed(39, payTime * 1000L);
    }

    public synchronized void cancelTrade() {
        if (cardTradeNo == null) {
            return;
        }
        // CANCEL takes the trade number before closeSession clears it.
        send(CMD_CANCEL, "", cardTradeNo);
        closeSession();
    }

    /**
     * Asks the card reader to approve price for item; the answer goes to the caller as 48.
     */
    public void startPay(int price, String tradeNo, String item) {
        send(CMD_REQUEST, price + " " + item, tradeNo);
    }

    /**
     * The item was vended: the card payment stands.
     */
    public void startVend(int price, String tradeNo) {
        send(CMD_SUCCESS, "", tradeNo);
    }

    /**
     * The vend failed: the reader refunds the card.
     */
    public void startRefund(int price, String tradeNo) {
        send(CMD_FAILURE, "", tradeNo);
    }

    /**
     * Pays out amount, at most the balance, one payout at a time.
     */
    public synchronized void payOutCash(BigDecimal amount) {
        if (payingOut) {
            Logger2.getInstance().warn(TAG, "payOutCash refused, paying out already: " + amount);
            return;
        }
        // The amount must be positive and at most the balance; a refusal is reported like a failed
        // payout.
        if (amount.signum() <= 0 || amount.compareTo(getPayoutAmount()) > 0) {
            Logger2.getInstance().warn(TAG, "payOutCash refused: " + amount + " balance: " + getPayoutAmount());
            post(30, -1, 0, null);
            return;
        }
        // Set before the command goes, so a second call is refused until the answer or give-up
        // clears it.
        payingOut = true;
        DriveCommand command = command(CMD_PAYOUT, amount.toPlainString(), null);
        // Kept for the paid-versus-asked check when the answer comes.
        command.setAmount(amount.toPlainString());
        post(30, 0, -1, null);
        // Goes through the handler like send, not straight into the queue.
        post(70, -1, -1, command);
    }

    /**
     * Settles the session: the balance is paid out.
     */
    public synchronized void endTrade() {
        if (getPayoutAmount().signum() > 0) {
            payOutCash(getPayoutAmount());
        }
    }

    /**
     * Cancels the card session and stops the units taking money.
     */
    public synchronized void stopDevice() {
        cancelTrade();
        send(CMD_DISABLE, "", null);
    }

    public void queryStatus() {
        send(CMD_STATUS, "", null);
    }

    private void closeSession() {
        cardTradeNo = null;
        if (handler != null) {
            handler.removeMessages(39);
        }
        post(47, -1, -1, null);
    }

    private static DriveCommand command(int cmdType, String args, String tradeNo) {
        // E.g. "PAYOUT 2.50" or "STATUS".
        String line = args.isEmpty() ? WORDS[cmdType] : WORDS[cmdType] + " " + args;
        return new DriveCommand(SERIAL_MDB, cmdType, -1, -1, 0, RETRY_LIMIT, -1, false, (byte) 0,
                System.currentTimeMillis(), REPLY_TIMEOUT, line, tradeNo);
    }

    private void send(int cmdType, String args, String tradeNo) {
        post(70, -1, -1, command(cmdType, args, tradeNo));
    }

    private void sendNext() {
        if (current != null || queue.isEmpty()) {
            return;
        }
        current = queue.poll();
        write(current);
    }

    private void write(DriveCommand command) {
        try {
            // A failed write is only logged; the timeout below still runs, so it is handled like a
            // missing answer.
            SerialPortController.getInstance().writeDataImmediatelyMDB((command.getData1() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            Logger2.getInstance().error(TAG, "write " + command.getData1() + ": " + e.getMessage());
        }
        handler.sendMessageDelayed(handler.obtainMessage(84, command.getCmdType(), -1, command), command.getTimeout());
    }

    private void post(int what, int arg1, int arg2, Object obj) {
        // Before init, events are logged and dropped.
        if (handler == null) {
            Logger2.getInstance().warn(TAG, "not started, dropped " + what);
            return;
        }
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        handler.sendMessage(msg);
    }

    private static int indexOf(String word) {
        for (int i = 0; i < WORDS.length; i++) {
            if (WORDS[i].equals(word)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Text that is not a number counts as 0.
     */
    private static BigDecimal parse(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
