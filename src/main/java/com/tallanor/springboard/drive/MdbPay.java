package com.tallanor.springboard.drive;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import android_serialport_api.SerialPortController;

import com.google.gson.JsonObject;
import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.control.GroupInfo;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.drive2.Stand5inchDrive;
import com.tallanor.springboard.engine.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The drive hub between VendControl and the boards. The spring and lattice boards of GroupManager's
 * groups (serial ports 1-4) are driven by DriveController, whose messages come to MdbPay's own
 * drive thread; the MDB/5-inch board (MDB board type 256) by Stand5inchDrive, which posts straight
 * to VendControl's dispatch handler. Results reach that handler as the codes VendControl reads.
 * Requests run on the drive thread, one board command at a time.
 */
public class MdbPay
{
    private static final String TAG = "MdbPay";

    /** Drive handler's own message: read the first board's status (its door) again. */
    private static final int POLL_DOOR = 116;

    /**
     * The poll runs every 2 s, but a query goes out only when isIdle, so it never comes between a
     * request and its answer.
     */
    private static final long POLL_DOOR_MS = 2000L;

    /** Fault status 01 in a board's status reply (frame 0x00): its door is open. */
    private static final int FAULT_DOOR_OPEN = 1;

    /** Error code of a board that did not answer, or of a number no board owns. */
    private static final int ERR_NO_ANSWER = 0xFF;

    // Functions of the board's config frame (0x30) in its param1; param2 carries the value, and the
    // frame's on/off byte is 01 (sendSetConfigOne) or 00 (sendSetConfigTwo).
    private static final int FN_STOP = 1;
    private static final int FN_RESET = 2;
    private static final int FN_SWITCH = 3;
    private static final int FN_LIGHT = 4;
    private static final int FN_HEAT = 5;
    private static final int FN_COOL = 6;
    private static final int FN_LOCK = 7;
    private static final int FN_CLEAN = 8;
    private static final int FN_SELF_TEST = 9;
    private static final int FN_SETTING = 10;
    private static final int FN_SLOT_ENABLE = 11;
    private static final int FN_SPRING_PAIR = 12;
    private static final int FN_SPRING_PAIR_ALT = 13;
    private static final int FN_PAYOUT = 14;
    /** Not a config function: the device info query (0x20), param1 the value. */
    private static final int FN_QUERY = -1;

    private static MdbPay instance = null;

    /**
     * unlocked gates ship, testSlots, slotTest and the motor checks; only setUnlocked changes it.
     */
    private volatile boolean unlocked = false;
    private volatile boolean started = false;
    private volatile boolean springDrive = false;
    private volatile boolean mdbDrive = false;
    /**
     * These handlers are volatile because they are set on the caller's thread and read on the
     * drive thread.
     */
    private volatile Handler dispatchHandler = null;
    private volatile Handler driveHandler = null;

    /**
     * ship sets shipping on the caller's thread before posting, so isCannotShipNext refuses a
     * second ship at once.
     */
    private volatile boolean shipping = false;
    /** The ship in progress as DriveController reported its start, and its amount. */
    private volatile DriveCommand shipCmd = null;
    private volatile String shipAmount = null;
    /**
     * -1 means no select is pending. It is cleared by the select answer (109) or by a no reply.
     */
    private volatile int selectSlotNo = -1;
    private volatile GroupInfo noticeGroup = null;
    /**
     * This is the index in getGroups of the group whose slots are being scanned; -1 means no scan
     * is running.
     */
    private volatile int scanGroup = -1;
    private volatile boolean doorSwitch = false;
    /** Slots to test and slots to query, the head in progress. */
    private final List<Integer> testQueue = new CopyOnWriteArrayList<Integer>();
    private final List<Integer> statusQueue = new CopyOnWriteArrayList<Integer>();
    /** Board commands, the head sent and waiting for its reply. */
    private final List<BoardCommand> commands = new CopyOnWriteArrayList<BoardCommand>();

    public static synchronized MdbPay getInstance()
    {
        if (instance == null)
        {
            instance = new MdbPay();
        }
        return instance;
    }

    public void setUnlocked(boolean unlocked)
    {
        this.unlocked = unlocked;
    }

    /**
     * Configures GroupManager with the four ports' board types and group numbers, and starts the
     * drives they name: DriveController when there are groups, Stand5inchDrive for MDB board type 256.
     */
    public void init(String boardType1, String boardType2, String boardType3, String boardType4,
            String groupMap1, String groupMap2, String groupMap3, String groupMap4, Handler dispatchHandler)
    {
        this.dispatchHandler = dispatchHandler;
        GroupManager.getInstance().configure(boardType1, boardType2, boardType3, boardType4,
                groupMap1, groupMap2, groupMap3, groupMap4);
        // The spring drive is used only when at least one group is configured.
        springDrive = !GroupManager.getInstance().getGroups().isEmpty();
        mdbDrive = TcnShareUseData.getInstance().getMdbBoardType() == 256;
        Logger2.getInstance().info(TAG, "init groups: " + GroupManager.getInstance().getGroups().size() + " mdb: " + mdbDrive);

        // One drive thread for the app's life: DriveController keeps the handler of its first init.
        if (driveHandler == null)
        {
            HandlerThread thread = new HandlerThread("MdbPayDrive");
            thread.start();
            // A later init reuses this thread and handler and only changes the configuration and
            // drive flags.
            driveHandler = new DriveHandler(thread.getLooper());
        }
        if (springDrive)
        {
            DriveController.getInstance().init(driveHandler);
            // The handler is set before the port opens, so the port's reads (70, 74-76) reach the
            // drive thread.
            SerialPortController.getInstance().setHandler(driveHandler);
            SerialPortController.getInstance().openSerialPort(GroupManager.getInstance().getGroup1BoardType(), "MAINDEVICE", "MAINBAUDRATE");
            // Each POLL_DOOR reschedules itself, so removing it first keeps a repeated init from
            // starting a second poll loop.
            driveHandler.removeMessages(POLL_DOOR);
            driveHandler.sendEmptyMessage(POLL_DOOR);
        }
        if (mdbDrive)
        {
            // Stand5inchDrive gets dispatchHandler itself, so its results never pass through
            // MdbPay.
            Stand5inchDrive.getInstance().init(dispatchHandler);
        }
    }

    public void release()
    {
        started = false;
        dispatchHandler = null;
        if (driveHandler != null)
        {
            // This drops pending polls, the 10-minute scan (115) and queued jobs. The thread keeps
            // running for the next init. Polling resumes only with init, and scanning only with
            // startVend.
            driveHandler.removeCallbacksAndMessages(null);
        }
        shipping = false;
        shipCmd = null;
        selectSlotNo = -1;
        noticeGroup = null;
        scanGroup = -1;
        testQueue.clear();
        statusQueue.clear();
        commands.clear();
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().onStop();
        }
    }

    /** Starts vending once licensed: scans the boards now and every 10 minutes (message 115). */
    public void startVend()
    {
        started = true;
        if (springDrive)
        {
            // Without the spring drive nothing is scheduled, though started still becomes true.
            driveHandler.sendEmptyMessage(115);
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    public String getBalance()
    {
        return Stand5inchDrive.getInstance().getBalance().toString();
    }

    public boolean isShipping()
    {
        return shipping;
    }

    public boolean isCannotShipNext(int slotNo)
    {
        // slotNo is not looked at: any ship in progress or queued test blocks every slot.
        return shipping || !testQueue.isEmpty();
    }

    /**
     * Ships a slot on the board that owns it. Results: what = the pay method's code (120-130),
     * arg1 the slot, arg2 the stage (1 shipping, 2 done, 3 failed), obj the DriveCommand.
     */
    public void ship(final int slotNo, final String payMethod, final String tradeNo, final String amount)
    {
        // Nothing ships while the machine is not licensed, as VendControl's own gates.
        if (!unlocked)
        {
            return;
        }
        // The group is looked up on the caller's thread so shipping is set before the job runs;
        // the job uses this same group.
        final GroupInfo group = GroupManager.getInstance().findBySlot(slotNo);
        if (springDrive && group != null)
        {
            shipping = true;
            shipAmount = amount;
        }
        onDrive(() -> {
            if (springDrive && group != null)
            {
                // The address is slot % 100: slot 123 ships address 23 on its group's board.
                DriveController.getInstance().sendCabinetOn(group.getSerGrpNo(), slotNo, slotNo % 100, boardGroup(group), payMethod, tradeNo);
            }
            else if (mdbDrive)
            {
                // shipping stays false on the MDB path; Stand5inchDrive posts the results.
                queueMdbCommand(4, slotNo, payMethod, tradeNo, amount);
            }
            else
            {
                // 151 means no board has the slot; shipping was not set for it.
                dispatch(151, slotNo, -1, null);
            }
        });
    }

    /** Selects a slot: 150 when the board has it, 151 when not. */
    public void selectSlot(final int slotNo)
    {
        onDrive(() -> {
            GroupInfo group = GroupManager.getInstance().findBySlot(slotNo);
            if (springDrive && group != null)
            {
                // Setting selectSlotNo before sending lets the answer (109) or a no reply be
                // matched to this select.
                selectSlotNo = slotNo;
                DriveController.getInstance().sendSelectSlot(group.getSerGrpNo(), slotNo, slotNo % 100, boardGroup(group));
            }
            else if (mdbDrive)
            {
                Stand5inchDrive.getInstance().reqSelectSlotNo(slotNo, false);
            }
            else
            {
                dispatch(151, slotNo, -1, null);
            }
        });
    }

    /** Test-ships start (slots null) or the listed slots one after another; results 182. */
    public void testSlots(final int start, final CopyOnWriteArrayList<Integer> slots)
    {
        if (!unlocked)
        {
            return;
        }
        onDrive(() -> {
            // The queue is checked before adding, so only a call that finds it empty starts
            // testNext. Later calls just append and run after the head ends.
            boolean idle = testQueue.isEmpty();
            if (slots == null)
            {
                testQueue.add(start);
            }
            else
            {
                testQueue.addAll(slots);
            }
            if (idle)
            {
                testNext();
            }
        });
    }

    /** Reads the cabinet's board status; the fault comes back as 191 (arg2), obj its board type. */
    public void noticeCheck(final int cabinet)
    {
        onDrive(() -> {
            GroupInfo group = GroupManager.getInstance().findById(cabinet);
            if (springDrive && group != null)
            {
                // The next board status (101) or its no reply reports 191 for this cabinet. A
                // second noticeCheck before the answer replaces the first. With no group, nothing
                // is posted.
                noticeGroup = group;
                DriveController.getInstance().sendQueryAddress(group.getSerGrpNo(), boardGroup(group));
            }
        });
    }

    public void refund()
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().payOutBalance();
        }
    }

    public void startPayout(int pos)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().payOutBalance();
            return;
        }
        // A slot no group owns gives a null group, which goes to the MDB board or comes back as
        // 255.
        boardCommand(351, pos, GroupManager.getInstance().findBySlot(pos), FN_PAYOUT, pos % 100, true, null);
    }

    public void slotStop(int board)
    {
        boardCommand(195, board, FN_STOP, 0, true);
    }

    public void slotReset(int board)
    {
        boardCommand(197, board, FN_RESET, 0, true);
    }

    public void slotSwitch(int board)
    {
        boardCommand(199, board, FN_SWITCH, 0, true);
    }

    public void slotLight(int board)
    {
        boardCommand(201, board, FN_LIGHT, 0, true);
    }

    public void slotHeat(int board)
    {
        boardCommand(203, board, FN_HEAT, 0, true);
    }

    public void slotCool(int board)
    {
        boardCommand(205, board, FN_COOL, 0, true);
    }

    public void slotLock(int board)
    {
        boardCommand(207, board, FN_LOCK, 0, true);
    }

    public void slotUnlock(int board)
    {
        // Same function as slotLock; on = false sends the config frame with its on/off byte 00.
        boardCommand(209, board, FN_LOCK, 0, false);
    }

    public void slotClean(int board)
    {
        boardCommand(211, board, FN_CLEAN, 0, true);
    }

    /** The board's self test runs its motors: not while unlicensed. */
    public void slotTest(int board)
    {
        if (unlocked)
        {
            boardCommand(213, board, FN_SELF_TEST, 0, true);
        }
    }

    public void coolSpring(int cabinet, int temperature)
    {
        boardCommand(218, cabinet, FN_COOL, temperature, true);
    }

    public void heatSpring(int cabinet, int boardType, int temperature)
    {
        boardCommand(220, cabinet, FN_HEAT, temperature, true);
    }

    public void boardSetting(int board, int value)
    {
        boardCommand(222, board, FN_SETTING, value, true);
    }

    public void setSlotEnabled(int slotNo, boolean enable)
    {
        boardCommand(enable ? 224 : 226, slotNo, GroupManager.getInstance().findBySlot(slotNo), FN_SLOT_ENABLE, slotNo % 100, enable, null);
    }

    public void setSlotLight(int board, boolean open)
    {
        boardCommand(open ? 230 : 232, board, FN_LIGHT, 0, open);
    }

    public void setSlotLock(int board, boolean lock)
    {
        boardCommand(lock ? 234 : 236, board, FN_LOCK, 0, lock);
    }

    public void querySpringStatus(int board, int boardType)
    {
        boardCommand(238, board, FN_QUERY, boardType, true);
    }

    /** Asks the board whether each slot from..to is there; each answer is 353 (slot, 0 or 255). */
    public void querySlotStatus(final int pos, final int from, final int to)
    {
        onDrive(() -> {
            boolean idle = statusQueue.isEmpty();
            // When to is below from, only from is queried: from 5 to 3 asks for slot 5 alone.
            for (int slotNo = from; slotNo <= Math.max(from, to); slotNo++)
            {
                statusQueue.add(slotNo);
            }
            if (idle)
            {
                queryNextStatus();
            }
        });
    }

    public void setSpringPair(int pos, int pairNumber, int slot1, int slot2)
    {
        // The board is chosen by slot1 alone. The text "slot1|slot2" comes back in the result's
        // obj.
        boardCommand(355, pos, GroupManager.getInstance().findBySlot(slot1), FN_SPRING_PAIR, slot1 % 100, true, slot1 + "|" + slot2);
    }

    public void setSpringPairAlt(int pos, int pairNumber, int slot1, int slot2)
    {
        boardCommand(357, pos, GroupManager.getInstance().findBySlot(slot1), FN_SPRING_PAIR_ALT, slot1 % 100, true, slot1 + "|" + slot2);
    }

    // ===== Payment: the MDB board (type 256) through Stand5inchDrive =====

    public void payOutCashBalance()
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().payOutBalance();
        }
    }

    public void payOutCashBalance(int slotNo, String tradeNo)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().payOutForTrade(slotNo, tradeNo);
        }
    }

    public void reqCardPay(int slotNo, String price)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().reqCardPay(slotNo, price);
        }
    }

    public void setPayBalanceMinus(int slotNo, String amount, String tradeNo)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().deductBalance(slotNo, amount, tradeNo);
        }
    }

    public void setPayBalancePlus(int slotNo, String tradeNo)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().addBalance(slotNo, tradeNo);
        }
    }

    public void remove(int slotNo, String tradeNo)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().removePendingPay(slotNo, tradeNo);
        }
    }

    public void reqCardPayCancel()
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().cancelCardPay();
        }
    }

    public void reqUploadMDBCardPay(boolean ok, int slotNo, String amount, String tradeNo)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().reqUploadMDBCardPay(ok, slotNo, amount, tradeNo);
        }
    }

    public void reqUploadMDBCashPay(boolean ok, int slotNo, String amount, String tradeNo)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().reqUploadMDBCashPay(ok, slotNo, amount, tradeNo);
        }
    }

    public int getSwipeStatus()
    {
        return Stand5inchDrive.getInstance().getSwipeStatus();
    }

    public void showWaitPayMenu(int price, String billAmount, String coinAmount)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().sendPayPageWithBalance(0, String.valueOf(price), null);
        }
    }

    public void inputKey(String key)
    {
        if (mdbDrive)
        {
            Stand5inchDrive.getInstance().sendKeyPage(key);
        }
    }

    public boolean isPayOuting()
    {
        // These return false without an MDB board, without asking Stand5inchDrive.
        return mdbDrive && Stand5inchDrive.getInstance().isPayingOut();
    }

    public boolean isCardDeviceExist()
    {
        return mdbDrive && Stand5inchDrive.getInstance().isCardReaderReady();
    }

    public boolean isCashDeviceExist()
    {
        return mdbDrive && Stand5inchDrive.getInstance().isCashReady();
    }

    public boolean isUploadingMDBPay()
    {
        return mdbDrive && Stand5inchDrive.getInstance().isUploadingPayResult();
    }

    public boolean isOnlyUseCashDevice()
    {
        return isCashDeviceExist() && !isCardDeviceExist();
    }

    public boolean isCardCanPay()
    {
        return isCardDeviceExist() && !Stand5inchDrive.getInstance().isPayingOut();
    }

    public boolean isCoinDeviceExist()
    {
        return mdbDrive && Stand5inchDrive.getInstance().isCoinReady();
    }

    public boolean isPaperDeviceExist()
    {
        return mdbDrive && Stand5inchDrive.getInstance().isBillReady();
    }

    // ===== Board state =====

    /** Scans every group's slots; each answer is 144 (slot, 0 or 255, obj true on the last). */
    public void reqSlotNoInfo()
    {
        onDrive(() -> scanSlots(0));
    }

    public void reqSlotNoInfoOpenSerialPort()
    {
        if (springDrive)
        {
            SerialPortController.getInstance().setHandler(driveHandler);
            // Reopens the main port before the scan.
            SerialPortController.getInstance().openSerialPort(GroupManager.getInstance().getGroup1BoardType(), "MAINDEVICE", "MAINBAUDRATE");
        }
        reqSlotNoInfo();
    }

    /** True once a board has reported its door state. */
    public boolean haveDoorSwitch()
    {
        return doorSwitch;
    }

    public List<GroupInfo> getGroupListAll()
    {
        // Returns a copy, so changes to the returned list do not reach GroupManager. The spring
        // and lattice lists are returned as GroupManager gives them.
        return new ArrayList<GroupInfo>(GroupManager.getInstance().getGroups());
    }

    public List<GroupInfo> getGroupListSpring()
    {
        return GroupManager.getInstance().getType5Groups();
    }

    public List<GroupInfo> getGroupListLattice()
    {
        return GroupManager.getInstance().getType6Groups();
    }

    // ===== Inside =====

    private void onDrive(Runnable job)
    {
        // Before the first init there is no drive thread, and jobs are dropped without notice.
        if (driveHandler != null)
        {
            driveHandler.post(job);
        }
    }

    private void dispatch(int what, int arg1, int arg2, Object obj)
    {
        TcnUtils.sendMessage(dispatchHandler, what, arg1, arg2, obj);
    }

    private static byte boardGroup(GroupInfo group)
    {
        return GroupManager.getInstance().encode(group.getBoardGrpNo());
    }

    /** As Stand5inchDrive maps a pay method to the code of its ship results. */
    private static int shipResultCode(String payMethod)
    {
        // A pay method that is not a number, or that is not listed, gets 130.
        if (!TcnUtils.isInteger(payMethod))
        {
            return 130;
        }
        switch (Integer.parseInt(payMethod))
        {
            case 0:
                return 120;
            case 2:
                return 126;
            case 4:
                return 129;
            case 5:
                return 127;
            case 11:
                return 121;
            case 13:
                return 122;
            case 15:
                return 123;
            case 16:
                return 124;
            case 17:
                return 125;
            default:
                return 130;
        }
    }

    /** Stand5inchDrive takes a vend (4) or a ship test (16) from its command queue (what 6000). */
    private void queueMdbCommand(int cmdType, int slotNo, String payMethod, String tradeNo, String amount)
    {
        // serialType 6 is MDB. Retry limit is 20 and timeout 10000 ms. control (isShipCheck)
        // carries the drop-sensor setting, and pram3-pram10 are 0.
        DriveCommand cmd = new DriveCommand(6, cmdType, slotNo, slotNo % 100, 0, 20, -1,
                TcnShareUseData.getInstance().isDropSensorCheck(), (byte) 0, System.currentTimeMillis(), 10000L,
                payMethod, tradeNo, 0, 0, 0, 0, 0, 0, 0, 0);
        cmd.setAmount(amount);
        Stand5inchDrive.getInstance().sendDelayedMessage(false, 6000, cmdType, 6, 0L, cmd);
    }

    private void onShip(int slotNo, int state, DriveCommand cmd)
    {
        // Every report carries the amount that ship saved.
        cmd.setAmount(shipAmount);
        // state below 0 is stage 1 (shipping), 0 is stage 2 (done), above 0 is stage 3 (failed).
        int stage = (state < 0) ? 1 : ((state == 0) ? 2 : 3);
        if (stage == 1)
        {
            // A copy is kept so that later changes to cmd do not reach it. onNoReply reports this
            // copy if the board stops answering.
            shipCmd = new DriveCommand(cmd);
        }
        else
        {
            shipping = false;
            shipCmd = null;
            if (stage == 3 && cmd.getErrCode() <= 0)
            {
                // A failure with no error code of its own gets 255, so the UI always sees a
                // nonzero code.
                cmd.setErrCode(ERR_NO_ANSWER);
            }
        }
        dispatch(shipResultCode(cmd.getPayMethod()), slotNo, stage, cmd);
    }

    private void testNext()
    {
        // Slots no spring board owns are reported (or handed to the MDB board) and removed without
        // waiting. The loop stops at the first spring slot, which stays at the head until its
        // answer (108) arrives.
        while (!testQueue.isEmpty())
        {
            int slotNo = testQueue.get(0);
            GroupInfo group = GroupManager.getInstance().findBySlot(slotNo);
            if (springDrive && group != null)
            {
                DriveController.getInstance().sendCabinetOnTest(group.getSerGrpNo(), slotNo, slotNo % 100, boardGroup(group));
                return;
            }
            if (mdbDrive)
            {
                queueMdbCommand(16, slotNo, null, null, null);
            }
            else
            {
                dispatch(182, slotNo, ERR_NO_ANSWER, Integer.valueOf(3));
            }
            testQueue.remove(0);
        }
    }

    private void onTest(int slotNo, int state)
    {
        int stage = (state < 0) ? 1 : ((state == 0) ? 2 : 3);
        dispatch(182, slotNo, (stage == 3) ? ERR_NO_ANSWER : 0, Integer.valueOf(stage));
        // Stage 1 leaves the head in place; only a final stage removes it and starts the next
        // slot.
        if (stage > 1 && !testQueue.isEmpty())
        {
            testQueue.remove(0);
            testNext();
        }
    }

    private void queryNextStatus()
    {
        while (!statusQueue.isEmpty())
        {
            int slotNo = statusQueue.get(0);
            GroupInfo group = GroupManager.getInstance().findBySlot(slotNo);
            if (springDrive && group != null)
            {
                DriveController.getInstance().sendQueryCabinetNo(group.getSerGrpNo(), slotNo, slotNo % 100, boardGroup(group));
                return;
            }
            // A slot no board owns is answered 255 at once, and the next slot follows.
            dispatch(353, slotNo, ERR_NO_ANSWER, null);
            statusQueue.remove(0);
        }
    }

    private void onSlotStatus(int status)
    {
        if (!statusQueue.isEmpty())
        {
            // The answer belongs to the queue head. A late answer with an empty queue is ignored.
            dispatch(353, statusQueue.remove(0), status, null);
            queryNextStatus();
        }
    }

    private void scanSlots(int index)
    {
        List<GroupInfo> groups = GroupManager.getInstance().getGroups();
        // Going past the last group, or having no spring drive, ends the scan with scanGroup -1.
        scanGroup = (springDrive && index < groups.size()) ? index : -1;
        if (scanGroup >= 0)
        {
            GroupInfo group = groups.get(index);
            int start = GroupManager.getInstance().getStartSlot(group);
            DriveController.getInstance().requestSlotInfo(group.getSerGrpNo(), start, start % 100, boardGroup(group));
        }
    }

    private void onBoardStatus(int boardGroup, int fault)
    {
        GroupInfo group = noticeGroup;
        if (group != null)
        {
            noticeGroup = null;
            // Only a pending noticeCheck gets 191; answers to the door poll post 240 alone.
            dispatch(191, group.getID(), fault, Integer.valueOf(group.getBoardType()));
        }
        // 240: arg1 1 the door is closed, 0 open; sent with every status answer, so a screen that
        // comes back to the front learns the state at the next poll.
        doorSwitch = true;
        dispatch(240, (fault == FAULT_DOOR_OPEN) ? 0 : 1, boardGroup, null);
    }

    /** The board scan's answer (111): boards found on the port that no group lists become groups. */
    private void addFoundBoards(int port, List<Integer> found)
    {
        // The board type comes from the last group listed on the port. If the port has no group
        // yet, it stays -1.
        int type = -1;
        List<Integer> numbers = new ArrayList<Integer>(found);
        for (GroupInfo group : GroupManager.getInstance().getGroups())
        {
            if (group.getSerGrpNo() == port)
            {
                type = group.getBoardType();
                // Integer.valueOf makes this remove by value; an int argument would remove by
                // index.
                numbers.remove(Integer.valueOf(group.getBoardGrpNo()));
            }
        }
        if (!numbers.isEmpty())
        {
            GroupManager.getInstance().addGroups(port, type, numbers);
        }
    }

    /** A request DriveController got no answer for (84), or gave up (110). */
    private void onNoReply(int cmdType)
    {
        if (100 == cmdType)
        {
            // the board scan ends at the first address nobody answers
        }
        else if (101 == cmdType)
        {
            GroupInfo group = noticeGroup;
            noticeGroup = null;
            if (group != null)
            {
                dispatch(191, group.getID(), ERR_NO_ANSWER, Integer.valueOf(group.getBoardType()));
            }
        }
        else if (103 == cmdType)
        {
            onSlotStatus(ERR_NO_ANSWER);
        }
        else if (104 <= cmdType && cmdType <= 106)
        {
            finishBoardCommand(ERR_NO_ANSWER);
        }
        else if (scanGroup >= 0 && !shipping && testQueue.isEmpty() && selectSlotNo < 0)
        {
            // a slot scan ends at a probe nobody answers
            scanGroup = -1;
        }
        else if (shipping && shipCmd != null)
        {
            // A copy is used so shipCmd itself is not changed; onShip then clears shipping and
            // shipCmd.
            DriveCommand cmd = new DriveCommand(shipCmd);
            cmd.setErrCode(ERR_NO_ANSWER);
            onShip(cmd.getSlotNo(), 1, cmd);
        }
        else if (!testQueue.isEmpty())
        {
            onTest(testQueue.get(0), 1);
        }
        else if (selectSlotNo > 0)
        {
            dispatch(151, selectSlotNo, -1, null);
            selectSlotNo = -1;
        }
    }

    /** A command to the board numbered board (GroupManager's id). */
    private void boardCommand(int result, int board, int function, int value, boolean on)
    {
        boardCommand(result, board, GroupManager.getInstance().findById(board), function, value, on, null);
    }

    /**
     * Sends a command to the group's board as a config frame (0x30) or, for FN_QUERY, a device info
     * query (0x20); the answer is posted as result with error code 0, no answer as 255. For a number
     * no group owns, the MDB board takes it as an action or its parameters.
     */
    private void boardCommand(final int result, final int board, final GroupInfo group, final int function,
            final int value, final boolean on, final Object obj)
    {
        // The MDB path runs on the caller's thread without queueing, and MdbPay posts no result
        // for it.
        if ((!springDrive || group == null) && mdbDrive)
        {
            JsonObject params = new JsonObject();
            params.addProperty("FUNC", function);
            params.addProperty("VALUE", value);
            params.addProperty("ON", on ? 1 : 0);
            if (FN_QUERY == function)
            {
                Stand5inchDrive.getInstance().sendQueryParams(board, params);
            }
            else if (value == 0 && on)
            {
                // A value of 0 with on is sent as a plain action; anything else is sent as
                // parameters.
                Stand5inchDrive.getInstance().sendDoAction(board, function);
            }
            else
            {
                Stand5inchDrive.getInstance().sendSetParams(board, params);
            }
            return;
        }
        onDrive(() -> {
            if (!springDrive || group == null)
            {
                // With no group the caller still gets its result, carrying 255.
                postBoardResult(result, board, ERR_NO_ANSWER, obj);
                return;
            }
            commands.add(new BoardCommand(result, board, group, function, value, on, obj));
            // Only a command that finds the queue empty is sent at once. The others go when the
            // head's answer arrives (finishBoardCommand).
            if (commands.size() == 1)
            {
                sendBoardCommand();
            }
        });
    }

    private void sendBoardCommand()
    {
        if (commands.isEmpty())
        {
            return;
        }
        BoardCommand c = commands.get(0);
        if (FN_QUERY == c.function)
        {
            // For a device info query the value is the address: queryAddress for slot 123 asks
            // address 23.
            DriveController.getInstance().sendQueryDeviceInfo(c.group.getSerGrpNo(), c.value, 0, boardGroup(c.group));
        }
        else if (c.on)
        {
            DriveController.getInstance().sendSetConfigOne(c.group.getSerGrpNo(), c.function, c.value, boardGroup(c.group));
        }
        else
        {
            DriveController.getInstance().sendSetConfigTwo(c.group.getSerGrpNo(), c.function, c.value, boardGroup(c.group));
        }
    }

    private void finishBoardCommand(int errCode)
    {
        if (!commands.isEmpty())
        {
            BoardCommand c = commands.remove(0);
            postBoardResult(c.result, c.board, errCode, c.obj);
            // The head is removed before the next command is sent, so each command gets exactly
            // one result.
            sendBoardCommand();
        }
    }

    /** VendControl reads the error code of these results from arg2, of the others from arg1. */
    private void postBoardResult(int what, int board, int errCode, Object obj)
    {
        // This list must match the results VendControl reads arg2 from; a code added on one side
        // only swaps the board and error code.
        if (what == 199 || what == 201 || what == 207 || what == 209 || what == 351 || what == 355 || what == 357)
        {
            dispatch(what, board, errCode, obj);
        }
        else
        {
            dispatch(what, errCode, board, obj);
        }
    }

    private boolean isIdle()
    {
        // The door poll waits for every pending request, including DriveController's own link.
        return !shipping && selectSlotNo < 0 && scanGroup < 0 && noticeGroup == null && testQueue.isEmpty()
                && statusQueue.isEmpty() && commands.isEmpty() && !DriveController.getInstance().isLinkBusy();
    }

    /** A board command waiting to go out, or for its answer. */
    private static class BoardCommand
    {
        final int result;
        final int board;
        final GroupInfo group;
        final int function;
        final int value;
        final boolean on;
        final Object obj;

        BoardCommand(int result, int board, GroupInfo group, int function, int value, boolean on, Object obj)
        {
            this.result = result;
            this.board = board;
            this.group = group;
            this.function = function;
            this.value = value;
            this.on = on;
            this.obj = obj;
        }
    }

    /**
     * DriveController's handler: serial input (70, 74-76) goes to its parser; what it posts to
     * itself (110, 112, 114, 115) goes back into it; its results (100-109, 113) and the writer's
     * timeouts (84) become the dispatch codes, its board scan (111) groups. The serial port's open
     * errors (102-104) go on as such.
     */
    private class DriveHandler extends Handler
    {
        DriveHandler(Looper looper)
        {
            super(looper);
        }

        /** SerialPortController reports a port it cannot open as an empty 102-104. */
        private boolean isPortError(Message msg)
        {
            // An answer with obj null and both args 0 is taken as a port error, not as data.
            return msg.obj == null && msg.arg1 == 0 && msg.arg2 == 0;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 70:
                case 74:
                case 75:
                case 76:
                    // arg1 is the number of bytes read into obj.
                    DriveController.getInstance().analyseStream(TcnUtils.bytesToHexString((byte[]) msg.obj, msg.arg1));
                    break;
                case 84:
                    onNoReply(msg.arg1);
                    break;
                case 101:
                    onBoardStatus(msg.arg1, msg.arg2);
                    break;
                case 102:
                    if (isPortError(msg))
                    {
                        dispatch(102, -1, -1, null);
                    }
                    else if (scanGroup >= 0 && !((DriveCommand) msg.obj).isGroupQuery())
                    {
                        // The scan of a group is done once DriveController stops querying all
                        // slots. Only the last group's final answer carries true.
                        boolean done = !DriveController.getInstance().isQueryingAllSlotsFlag();
                        boolean last = done && scanGroup == GroupManager.getInstance().getGroups().size() - 1;
                        dispatch(144, msg.arg1, msg.arg2, Boolean.valueOf(last));
                        if (done)
                        {
                            scanSlots(scanGroup + 1);
                        }
                    }
                    break;
                case 103:
                    if (isPortError(msg))
                    {
                        dispatch(103, -1, -1, null);
                    }
                    else
                    {
                        onSlotStatus(msg.arg2);
                    }
                    break;
                case 104:
                    // A 104 is first taken as the answer to a pending device info query, because
                    // the port's open error also uses 104.
                    if (!commands.isEmpty() && FN_QUERY == commands.get(0).function)
                    {
                        finishBoardCommand(0);
                    }
                    else if (isPortError(msg))
                    {
                        dispatch(104, -1, -1, null);
                    }
                    break;
                case 105:
                case 106:
                    finishBoardCommand(0);
                    break;
                case 107:
                    onShip(msg.arg1, msg.arg2, (DriveCommand) msg.obj);
                    break;
                case 108:
                    onTest(msg.arg1, msg.arg2);
                    break;
                case 109:
                    selectSlotNo = -1;
                    dispatch((msg.arg2 == 0) ? 150 : 151, msg.arg1, -1, null);
                    break;
                case 110:
                    if (msg.obj != null)
                    {
                        // With obj, DriveController queued this command for itself to send.
                        // Without obj, it gave up on the request type in arg1.
                        DriveController.getInstance().dispatchCommand((DriveCommand) msg.obj);
                    }
                    else if (msg.arg1 != 102 && msg.arg1 != 107 && msg.arg1 != 108)
                    {
                        // 107 and 108 report their own failure; a queued 102 is a slot scan's.
                        onNoReply(msg.arg1);
                    }
                    break;
                case 111:
                    addFoundBoards(msg.arg1, (List<Integer>) msg.obj);
                    break;
                case 112:
                    DriveController.getInstance().sendGetData((DriveCommand) msg.obj);
                    break;
                case 113:
                    // The args are swapped: 359 carries arg2 as arg1.
                    dispatch(359, msg.arg2, msg.arg1, msg.obj);
                    break;
                case 114: {
                    DriveCommand cmd = (DriveCommand) msg.obj;
                    DriveController.getInstance().requestSlotInfo(cmd.getSerialType(), cmd.getSlotNo(), cmd.getAddrNo(), cmd.getBoardGroup());
                    break;
                }
                case 115: {
                    GroupInfo first = GroupManager.getInstance().getFirstGroup();
                    if (first != null)
                    {
                        DriveController.getInstance().sendQueryBasic(first.getSerGrpNo(), boardGroup(first));
                    }
                    // Removing first keeps a repeated startVend from running two 10-minute loops.
                    removeMessages(115);
                    sendEmptyMessageDelayed(115, 10 * 60 * 1000L);
                    break;
                }
                case POLL_DOOR: {
                    GroupInfo first = GroupManager.getInstance().getFirstGroup();
                    if (first != null && isIdle())
                    {
                        DriveController.getInstance().sendQueryAddress(first.getSerGrpNo(), boardGroup(first));
                    }
                    // The poll is rescheduled even when it was skipped for being busy or having no
                    // group.
                    sendEmptyMessageDelayed(POLL_DOOR, POLL_DOOR_MS);
                    break;
                }
                default:
                    break;
            }
        }
    }

    // ===== Further board requests =====

    // Further functions of the config frame (0x30), for VendControl's requests 810-842.
    private static final int FN_TEMP_OFF = 15;
    private static final int FN_GLASS_HEAT = 16;
    private static final int FN_BUZZER = 17;
    private static final int FN_SPRING_SLOT = 18;
    private static final int FN_BELTS_SLOT = 19;
    private static final int FN_SINGLE_MOTOR = 20;
    private static final int FN_DOUBLE_MOTOR = 21;
    private static final int FN_TEST_MODE = 22;
    private static final int FN_SIGNAL_LIGHT = 23;
    private static final int FN_LATTICE_VALID = 24;

    /** Turns the cabinet's cooling and heating off. */
    public void closeCoolHeatSpring(int cabinet)
    {
        boardCommand(811, cabinet, FN_TEMP_OFF, 0, false);
    }

    public void setGlassHeat(int board, boolean enable)
    {
        boardCommand(enable ? 813 : 815, board, FN_GLASS_HEAT, 0, enable);
    }

    public void setBuzzer(int board, boolean open)
    {
        boardCommand(open ? 817 : 819, board, FN_BUZZER, 0, open);
    }

    /** Makes the slot a spring (or belt) slot; the All forms take a board and address 0, all its slots. */
    public void setSpringSlot(int slotNo)
    {
        boardCommand(821, slotNo, GroupManager.getInstance().findBySlot(slotNo), FN_SPRING_SLOT, slotNo % 100, true, null);
    }

    public void setBeltsSlot(int slotNo)
    {
        boardCommand(823, slotNo, GroupManager.getInstance().findBySlot(slotNo), FN_BELTS_SLOT, slotNo % 100, true, null);
    }

    public void setSpringAllSlot(int board)
    {
        boardCommand(825, board, FN_SPRING_SLOT, 0, true);
    }

    public void setBeltsAllSlot(int board)
    {
        boardCommand(827, board, FN_BELTS_SLOT, 0, true);
    }

    /** Motor checks turn the motors: not while unlicensed, as slotTest. */
    public void setSingleSlot(int slotNo)
    {
        if (unlocked)
        {
            boardCommand(829, slotNo, GroupManager.getInstance().findBySlot(slotNo), FN_SINGLE_MOTOR, slotNo % 100, true, null);
        }
    }

    public void setDoubleSlot(int slotNo)
    {
        if (unlocked)
        {
            boardCommand(831, slotNo, GroupManager.getInstance().findBySlot(slotNo), FN_DOUBLE_MOTOR, slotNo % 100, true, null);
        }
    }

    public void setSingleAllSlot(int board)
    {
        if (unlocked)
        {
            boardCommand(833, board, FN_SINGLE_MOTOR, 0, true);
        }
    }

    public void setTestMode(int board)
    {
        boardCommand(835, board, FN_TEST_MODE, 0, true);
    }

    /** Asks the board owning the slot for its device info at the slot's address; 837 0 when it answers. */
    public void queryAddress(int slotNo)
    {
        boardCommand(837, slotNo, GroupManager.getInstance().findBySlot(slotNo), FN_QUERY, slotNo % 100, true, null);
    }

    /** The first board's signal light: alarm in the value's high nibble, flash in the low; operator 0 turns it off. */
    public void setLight(int alarm, int flash, int operator)
    {
        GroupInfo first = GroupManager.getInstance().getFirstGroup();
        // With no groups, board 0 and a null group go to the MDB board or return 255. alarm 2,
        // flash 3 gives 0x23; only flash is masked to 4 bits.
        boardCommand(839, (first == null) ? 0 : first.getID(), first, FN_SIGNAL_LIGHT, (alarm << 4) | (flash & 0x0F), operator != 0, null);
    }

    /** A lattice cell of the cabinet's board: layer in the value's high nibble, column in the low; art goes back in obj. */
    public void setLatticeValid(int cabinet, int layer, int column, int art, boolean valid)
    {
        // layer 3, column 5 gives 0x35. art comes back as the result's obj.
        boardCommand(valid ? 841 : 843, cabinet, GroupManager.getInstance().findById(cabinet), FN_LATTICE_VALID,
                (layer << 4) | (column & 0x0F), valid, Integer.valueOf(art));
    }

    /**
     * Ends the trade: an open card payment is cancelled and, when nothing was vended, the balance
     * is paid back. Result 845, arg1 1 after a vend.
     */
    public void closeTrade(boolean isVend)
    {
        // The card payment is cancelled before any balance is paid back.
        reqCardPayCancel();
        if (!isVend)
        {
            TcnVendIF.getInstance().payOutCashBalance();
        }
        // 845 is posted at once and does not wait for the cancel or the payout.
        dispatch(845, isVend ? 1 : 0, 0, null);
    }
}
