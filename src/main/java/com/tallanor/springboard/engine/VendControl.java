/*
 * Runs the vending engine on its own looper thread. Once start() has prepared the looper,
 * initialize sets up the auth SDK, the three handlers, the device ID file, MdbPay and, when
 * configured, the separate cash control, then schedules the auth and permission polls. The public
 * request methods only pack their arguments into coded messages for dispatchHandler or
 * vendHandler, so the work runs on this thread. MdbPay and the cash control receive
 * dispatchHandler and payHandler, and the handlers turn the result codes that arrive there into
 * sendMsgToUI calls. The unlock flag, last trade number, last ship time and temperature strings
 * sit in volatile fields that UI getters read. Message codes belong to one handler: 231 ships in
 * VendHandler but switches a slot light off in DispatchHandler.
 */
package com.tallanor.springboard.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import android_serialport_api.SerialPortController;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tallanor.sdk_auth_lib.auth.TcnAuthSdk;
import com.tallanor.springboard.BoardConfig;
import com.tallanor.springboard.R;
import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.cash.VendMdbControl;
import com.tallanor.springboard.control.MsgTrade;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.display.DisplayManager;
import com.tallanor.springboard.drive.DigitUtil;
import com.tallanor.springboard.drive.DriveCommand;
import com.tallanor.springboard.drive.MdbPay;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 控制器，业务处理框架，业务运行的绝大部分内容
 */
public class VendControl extends HandlerThread {

    /**
     * Handles ship requests, the auth and permission polls, timed messages and notices. It is
     * static, so every VendControl shares it, and release sets it to null. It is created in
     * initialize, so it stays null until the thread has started and prepared its looper.
     */
    static VendHandler vendHandler = null;

    /**
     * Handed to VendMdbControl.start in initialize, so bill, coin, refund and card payment codes
     * from the cash control are handled here. When the MDB board type is 0x100 the cash control is
     * never started and this handler gets nothing from it.
     */
    private static PayHandler payHandler = null;

    /**
     * Handed to MdbPay.init. It runs the board commands that the request methods post, mostly as
     * even codes. It turns board results, mostly the odd code after each command, into UI messages
     * with getErrCodeMessageSpring.
     */
    private static DispatchHandler dispatchHandler = null;

    /**
     * 当前温度的值，String类型
     */
    private volatile String tempReading = "";

    /**
     * 温度传感器读取的温度，String类型
     */
    private volatile String latestTemp = "";

    volatile int maxTemp = 90;

    /**
     * 温度控制：方式为 BoardConfig.TEMP_CONTROL_STYLE 的下标（0制冷 1加热 2关闭，-1未设置），
     * 以及温度、开始时间、结束时间，由制冷、加热、关闭请求设置
     */
    private volatile int tempControl = -1;

    /**
     * The target temperature, start time and end time of the last cooling or heating request are
     * written together by setTempControl. reqCloseCoolHeatSpring changes only tempControl, so
     * these three fields keep their last values.
     */
    private volatile int tempControlTemp = -1;

    private volatile int tempControlStartTime = -1;

    private volatile int tempControlEndTime = -1;

    /**
     * 需要授权之后，才能运行交易代码
     */
    private volatile boolean unlocked = false;

    /**
     * 当前运行状态
     */
    private volatile int status = -1;

    /**
     * 当前的错误代码
     */
    private volatile int errorCode = -100;

    /**
     * 出货后的状态
     */
    private volatile int shipStatus = -1;

    /**
     * 门状态
     */
    private volatile int doorStatus = -1;

    /**
     * 上一次出货的时间
     */
    private volatile long lastShipTime = -1;

    /**
     * 上一次出货的订单号
     */
    private volatile String lastTradeNo = null;

    /**
     * 设备ID
     */
    private volatile String deviceId = null;

    /**
     * Used for string resources, the auth SDK and the device ID read. run clears it after the
     * looper ends, so handler code that runs after that point cannot use it.
     */
    private Context context = null;

    /**
     * Cancelled and dropped by cancelTimers. That happens on release, on each non-null ship result
     * and when the effective time ends.
     */
    private Timer timer = null;

    private TimerTask timerTask = null;

    /**
     * Stores only the context. The handlers and modules are built later in initialize, after
     * start() has launched the thread, so calling a request method before that posts to a null
     * handler field.
     */
    public VendControl(Context context, String name) {
        super(name);
        this.context = context;
    }

    /**
     * 本线程的Looper初始化完毕
     */
    @Override
    protected void onLooperPrepared() {
        // initialize runs here on the new thread. The handlers it builds with the no-argument
        // Handler constructor therefore attach to this thread's Looper, and every message they
        // receive is handled on it.
        Logger2.getInstance().info("VendControl", "onLooperPrepared()");
        initialize();
        super.onLooperPrepared();
    }

    @Override
    public void run() {
        Logger2.getInstance().info("VendControl", "run()");
        super.run();
        // context is cleared once the looper has ended, so a message still being handled when
        // quit is called from another thread can finish with it
        context = null;
    }

    @Override
    public boolean quit() {
        // release runs on the caller's thread before the looper is asked to stop. It clears the
        // queued messages of all three handlers first, so no pending request is handled after the
        // serial ports close. A message that is already running still finishes.
        Logger2.getInstance().info("VendControl", "quit()");
        release();
        return super.quit();
    }

    /**
     * 初始化
     */
    private void initialize() {

        // Vend type "5" is used for BOARD_TYPES[1] and for any other or unknown board type; only
        // BOARD_TYPES[2] gets "6". The SDK is set up before anything reads isAuth below.
        String board_type = TcnShareUseData.getInstance().getBoardType();
        if (BoardConfig.BOARD_TYPES[1].equals(board_type)) {
            TcnAuthSdk.getInstance().init(context).setVendType("5").build();
        } else if (BoardConfig.BOARD_TYPES[2].equals(board_type)) {
            TcnAuthSdk.getInstance().init(context).setVendType("6").build();
        } else {
            TcnAuthSdk.getInstance().init(context).setVendType("5").build();
        }

        // 线程的 Handler
        vendHandler = new VendHandler();
        // All three handlers are built on this thread before saveDeviceId and the module setup,
        // because MdbPay.init and VendMdbControl.start below take dispatchHandler and payHandler
        // as their result channels.
        payHandler = new PayHandler();
        dispatchHandler = new DispatchHandler();

        // 首先保存所读取的设备ID
        saveDeviceId();

        // Auth is read only after saveDeviceId has refreshed the stored device ID. If it is false
        // here, the 221 poll keeps checking every 10 s and calls MdbPay.startVend once it turns
        // true.
        unlocked = TcnAuthSdk.getInstance().isAuth();
        // hashKey runs three MD5 hex rounds over its argument. The result is used only in the log
        // line below.
        String key = hashKey("YOUR_AUTH_KEY");
        Logger2.getInstance().info("VendControl", "initialize 1 key:" + key);
        Logger2.getInstance().info("VendControl", "m_context " + readDeviceId(context) + " m_bIsUnlock: " + unlocked);

        // 模块初始化
        MdbPay.getInstance()
                .setUnlocked(
                        unlocked
                );
        // MdbPay gets the unlock state before init. init then gets the four board types, the four
        // serial-port group maps and dispatchHandler, where its result codes are handled.
        MdbPay.getInstance()
                .init(
                        TcnShareUseData.getInstance().getBoardType(),
                        TcnShareUseData.getInstance().getBoardTypeSecond(),
                        TcnShareUseData.getInstance().getBoardTypeThird(),
                        TcnShareUseData.getInstance().getBoardTypeFourth(),
                        TcnShareUseData.getInstance().getSerPortGroupMapFirst(),
                        TcnShareUseData.getInstance().getSerPortGroupMapSecond(),
                        TcnShareUseData.getInstance().getSerPortGroupMapThird(),
                        TcnShareUseData.getInstance().getSerPortGroupMapFourth(),
                        dispatchHandler
                );

        // With MDB board type 0x100, getBalance reads MdbPay and this cash control is not started.
        // For any other type it starts only when cash pay is open, and gets payHandler plus the
        // coin and paper preset storage values converted to BigDecimal.
        if (TcnShareUseData.getInstance().isCashPayOpen() && TcnShareUseData.getInstance().getMdbBoardType() != 0x100) {
            VendMdbControl.getInstance().start(payHandler, TcnShareUseData.getInstance().getPaperChangeOpen(), new BigDecimal(TcnShareUseData.getInstance().getCoinPreStorage()), new BigDecimal(TcnShareUseData.getInstance().getPaperPreStorage()), TcnShareUseData.getInstance().getPaperOpenSet(), TcnShareUseData.getInstance().getCoinOpenSet());
        }

        // Code 220 has no case in VendHandler, so it only reaches TcnVendIF.handleVendMessage.
        // Removing it first leaves a single copy queued.
        vendHandler.removeMessages(220);
        vendHandler.sendEmptyMessage(220);

        // Starts the auth poll 10 s after start-up. See case 221 in VendHandler, which reposts
        // itself every 10 s while unlocked is false.
        vendHandler.removeMessages(221);
        vendHandler.sendEmptyMessageDelayed(221, 10000);

        // Queues code 265 after 60 s, with -1 for cabinet and key. VendHandler has no case for
        // 265, so only handleVendMessage acts on it.
        startTimedVend(-1, -1, 60000);

        // Code 260 repeats every 10 s until permission is granted. Then it reloads the device ID
        // and the auth state.
        if (!TcnVendIF.getInstance().isHasPermission()) {
            // 申请文件读写权限
            vendHandler.sendEmptyMessageDelayed(260, 10000);
        }

        // 数码显示初始化
        if (TcnVendIF.getInstance().isDigtDisplayOpen()) {
            DisplayManager.getInstance().open();
        }

        // 检查日志文件
        TcnVendIF.getInstance().logFileCheck();

    }

    /**
     * 释放资源
     */
    public void release() {

        // Each handler drops its queued messages before its static field is set to null. A later
        // request method therefore passes null to TcnUtils instead of reaching a stale handler.
        if (vendHandler != null) {
            vendHandler.removeCallbacksAndMessages(null);
            vendHandler = null;
        }

        if (payHandler != null) {
            payHandler.removeCallbacksAndMessages(null);
            payHandler = null;
        }

        if (dispatchHandler != null) {
            dispatchHandler.removeCallbacksAndMessages(null);
            dispatchHandler = null;
        }

        // Handlers are cleared before the ports close and before MdbPay.release, so no queued
        // board command can reach MdbPay after its ports are gone.
        cancelTimers();

        closeSerialPorts();

        MdbPay.getInstance().release();

    }

    /**
     * 供UI读取当前运行状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * 供UI读取最后一次错误代码
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 出货状态
     */
    public int getShipStatus() {
        return shipStatus;
    }

    /**
     * 门状态
     */
    public int getDoorStatus() {
        return doorStatus;
    }

    /**
     * 获取当前余额
     */
    public String getBalance() {
        // Uses the same 0x100 test as initialize. That board type reads the balance from MdbPay as
        // text; any other reads the cash control's payout amount and turns it into text with
        // String.valueOf.
        if (TcnShareUseData.getInstance().getMdbBoardType() == 0x100) {
            return MdbPay.getInstance().getBalance();
        } else {
            return String.valueOf(VendMdbControl.getInstance().getPayoutAmount());
        }
    }

    /**
     * 记录当前温度
     */
    public void setTemperature(String temperature) {
        // Sets both strings, so getTemperature returns this value whether or not it contains "|".
        tempReading = temperature;
        latestTemp = temperature;
    }

    /**
     * 供UI读取当前的温度值
     */
    public String getTemperature() {
        // Example: latestTemp "4|6" is returned as it is. latestTemp "4" or "" falls through to
        // tempReading, which case 228 may have cleared to "" for an out-of-range reading.
        if (latestTemp.contains("|")) {
            return latestTemp;
        }
        return tempReading;
    }

    public int getTempControl() {
        return tempControl;
    }

    public int getTempControlTemp() {
        return tempControlTemp;
    }

    public int getTempControlStartTime() {
        return tempControlStartTime;
    }

    public int getTempControlEndTime() {
        return tempControlEndTime;
    }

    private void closeSerialPorts() {
        // 关闭串口
        SerialPortController.getInstance().closeSerialPort();
        // Closes all six serial ports held by SerialPortController, including the MDB and digit
        // display ports, one after another.
        SerialPortController.getInstance().closeSerialPortNew();
        SerialPortController.getInstance().closeSerialPortThird();
        SerialPortController.getInstance().closeSerialPortFourth();
        SerialPortController.getInstance().closeSerialPortMDB();
        SerialPortController.getInstance().closeSerialPortDgtDsp();
    }

    public void startPayout(int pos) {
        // Code 350 in DispatchHandler calls MdbPay.startPayout with pos from arg1. The board
        // result comes back as 351, which is reported with getErrCodeMessageLattice.
        TcnUtils.removeMessage(dispatchHandler, 350);
        TcnUtils.sendMessage(dispatchHandler, 350, pos, -1, null);
    }

    // =======弹簧机用的部分命令=======

    public void requestSlotStatus(int pos, int from, int to) {
        // Argument layout: from goes in arg1, to in arg2, and pos in obj. Case 352 skips the query
        // when obj is null.
        TcnUtils.removeMessage(dispatchHandler, 352);
        TcnUtils.sendMessage(dispatchHandler, 352, from, to, pos);
    }

    public void setSpringPair(int pos, int pairNumber, int slot1, int slot2) {
        // The two slot numbers travel as strings in obj. Cases 354 and 356 parse them back with
        // Integer.valueOf before calling MdbPay.
        String[] slots = {String.valueOf(slot1), String.valueOf(slot2)};
        TcnUtils.removeMessage(dispatchHandler, 354);
        TcnUtils.sendMessage(dispatchHandler, 354, pos, pairNumber, slots);
    }

    public void setSpringPairAlt(int pos, int pairNumber, int slot1, int slot2) {
        String[] slots = {String.valueOf(slot1), String.valueOf(slot2)};
        TcnUtils.removeMessage(dispatchHandler, 356);
        TcnUtils.sendMessage(dispatchHandler, 356, pos, pairNumber, slots);
    }

    /**
     * @param time 延时，单位为 ms
     */
    public void startTimedVend(int cabinet, int keyLeft, long time) {
        // Code 265 carries cabinet in arg1 and keyLeft in arg2 and is delivered after time ms.
        // Only handleVendMessage acts on it, since VendHandler has no case for it.
        TcnUtils.removeMessage(vendHandler, 265);
        TcnUtils.sendMessageDelayed(vendHandler, 265, cabinet, keyLeft, time, null);
    }

    /**
     * 显示通知
     *
     * @param message 通知消息内容
     */
    public void showNotice(int count, String message) {
        TcnUtils.removeMessage(vendHandler, 280);
        // Code 280 carries count in arg1 and the message in obj. VendHandler hands both to
        // DisplayManager.show on this thread.
        TcnUtils.sendMessageDelayed(vendHandler, 280, count, -1, -1L, message);
    }

    // =======出货命令=======

    /**
     * 请求出货
     *
     * @param slotNo     出货的货道号码
     * @param method     出货方式
     * @param amount     金额
     * @param strTradeNo 出货的订单号
     */
    public void requestShip(int slotNo,
                            String method,
                            String amount,
                            String strTradeNo) {
        // The three fields are joined with "|" and split again in the VendHandler case 231. None
        // of them may contain "|", and a null method becomes the literal text "null".
        String shipMsg = method + "|" + amount + "|" + strTradeNo;
        // Unlike most requests, nothing is removed before sending, so several ship requests can
        // wait in the queue. Case 231 takes them one at a time and holds each back while the 2 s
        // spacing or isCannotShipNext applies.
        TcnUtils.sendMessage(vendHandler, 231, slotNo, -1, shipMsg);
    }

    /**
     * 出货
     *
     * @param slotNo     出货的货道号码
     * @param tradeNo    出货的订单号
     */
    private void shipIfAllowed(int slotNo,
                               String method,
                               String amount,
                               String tradeNo) {

        // Checks run in this order: auth, machine lock, slot number, trade number, duplicate. Only
        // the lock and duplicate checks tell the UI; a failed auth or slot check returns silently.
        if (!unlocked) {
            return;
        }

        Logger2.getInstance()
                .info("VendControl", "ship slotNo: " + slotNo + " shipMethod: " + method + " amount: " + amount + " tradeNo: " + tradeNo);

        if (TcnVendIF.getInstance().isMachineLocked()) {
            TcnVendIF.getInstance()
                    .sendMsgToUI(451, -1, -1, -1, context.getString(R.string.board_tip_machine_locked));
            return;
        }

        // Slot numbers start at 1, so 0 or a negative slot ends here with no UI message.
        if (slotNo < 1) {
            return;
        }

        // requestShip turns a null trade number into the text "null", so the equalsIgnoreCase test
        // catches it. An empty number, from a "120|3.50|" message, is caught as well. Both get a
        // new number from getTradeNoNew for this slot.
        if (null == tradeNo || tradeNo.length() < 1 || tradeNo.equalsIgnoreCase("null")) {
            // 生成新的订单号
            tradeNo = TcnVendIF.getInstance()
                    .getTradeNoNew(slotNo);
        }

        // Only the latest trade number is kept, so a repeat is caught only when it matches the
        // previous ship. A then A is refused, but A, B, A ships again.
        if (tradeNo.equals(lastTradeNo)) {
            Logger2.getInstance().info("VendControl", "ship 订单号已存在!");
            TcnVendIF.getInstance()
                    .sendMsgToUI(190, -1, -1, -1, context.getString(R.string.board_tip_order_used));
            return;
        }

        shipOrder(slotNo, method, amount, tradeNo);

    }

    /**
     * 线程内执行出货流程
     *
     * @param method    出货方式
     * @param amount    出货金额
     * @param strTradeNo 出货的订单号
     */
    private void shipOrder(int slotNo,
                           String method,
                           String amount,
                           String strTradeNo) {

        // shipOrder makes the same slot, empty and duplicate checks against its own arguments,
        // logging an error for the first two. That matters because the trade number it stores
        // below is what later duplicate tests compare against.
        if (slotNo < 1) {
            Logger2.getInstance().error("VendControl", "shipTcn shipMethod: " + method + " amount: " + amount + " tradeNo: " + strTradeNo);
            return;
        }

        if (TextUtils.isEmpty(strTradeNo)) {
            Logger2.getInstance().error("VendControl", "shipTcn tradeNo: " + strTradeNo);
            return;
        }

        if (strTradeNo.equals(lastTradeNo)) {
            Logger2.getInstance().info("VendControl", "ship 订单号已存在!");
            TcnVendIF.getInstance()
                    .sendMsgToUI(190, -1, -1, -1, context.getString(R.string.board_tip_order_used));
            return;
        }

        // lastTradeNo is set before the unlocked test and before MdbPay.ship. The number therefore
        // counts as used even if no ship follows.
        lastTradeNo = strTradeNo;

        if (!unlocked) {
            return;
        }

        // MdbPay.ship takes the trade number before the amount, the reverse of this method's
        // parameter order.
        MdbPay.getInstance()
                .ship(slotNo, method, strTradeNo, amount);

    }

    public void setCashPayEnabled(boolean open) {
        // VendHandler has no case for 29, so the open flag in obj reaches only
        // TcnVendIF.handleVendMessage.
        TcnUtils.removeMessage(vendHandler, 29);
        TcnUtils.sendMessage(vendHandler, 29, -1, -1, open);
    }

    /**
     * 交易后关闭交易，isVend 表示本次交易是否已出货
     */
    public void closeTrade(boolean isVend) {
        TcnUtils.removeMessage(dispatchHandler, 844);
        // isVend travels as arg1 1 or 0, and case 844 turns it back into a boolean with 1 == arg1.
        TcnUtils.sendMessage(dispatchHandler, 844, isVend ? 1 : 0, -1, null);
    }

    public void requestVendStart() {
        // Code 28 in VendHandler runs onEffectiveTimeEnd. That cancels the timers and sends UI
        // code 47.
        TcnUtils.removeMessage(vendHandler, 28);
        TcnUtils.sendMessage(vendHandler, 28, -1, -1, null);
    }

    // =======测试函数=======

    /**
     * 请求测试出货
     *
     * @param from 测试货道号码范围为：from ~ to
     * @param to   测试货道号码范围为：from ~ to
     */
    public void testSlotRange(int from, int to) {
        // Nothing is removed first, so every test request is kept. Code 63 leads to onTestSlotNo
        // on this thread, which builds the slot list.
        TcnUtils.sendMessage(vendHandler, 63, from, to, null);
    }

    private void sendSlotList(int start, CopyOnWriteArrayList<Integer> slots) {
        // Code 181 carries the start slot in arg1 and the list, or null, in obj. DispatchHandler
        // passes them to MdbPay.testSlots only when unlocked.
        TcnUtils.sendMessage(dispatchHandler, 181, start, -1, slots);
    }

    public void requestSpringSet(int slotNo) {
        // Code 57 in DispatchHandler runs onPayStart, the same path as code 57 in VendHandler:
        // auth check, machine lock check, then MdbPay.selectSlot.
        TcnUtils.removeMessage(dispatchHandler, 57);
        TcnUtils.sendMessage(dispatchHandler, 57, slotNo, -1, null);
    }

    public void requestNoticeCheck(int cabinet) {
        // In DispatchHandler, code 190 calls MdbPay.noticeCheck for the cabinet when unlocked.
        // Otherwise it sends UI 190 with a literal not-authorized text.
        TcnUtils.removeMessage(dispatchHandler, 190);
        TcnUtils.sendMessage(dispatchHandler, 190, cabinet, -1, null);
    }

    // =======串口传输命令=======

    public void requestSlotStop(int boardNo) {
        // The even codes 194 to 212 each call one MdbPay slot command with the board number in
        // arg1. Each odd code after them turns that command's result into a UI message.
        TcnUtils.removeMessage(dispatchHandler, 194);
        TcnUtils.sendMessage(dispatchHandler, 194, boardNo, -1, null);
    }

    public void requestSlotReset(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 196);
        TcnUtils.sendMessage(dispatchHandler, 196, boardNo, -1, null);
    }

    public void requestSlotSwitch(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 198);
        TcnUtils.sendMessage(dispatchHandler, 198, boardNo, -1, null);
    }

    public void requestSlotLight(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 200);
        TcnUtils.sendMessage(dispatchHandler, 200, boardNo, -1, null);
    }

    public void requestSlotHeat(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 202);
        TcnUtils.sendMessage(dispatchHandler, 202, boardNo, -1, null);
    }

    public void requestSlotCool(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 204);
        TcnUtils.sendMessage(dispatchHandler, 204, boardNo, -1, null);
    }

    public void requestSlotLock(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 206);
        TcnUtils.sendMessage(dispatchHandler, 206, boardNo, -1, null);
    }

    public void requestSlotUnlock(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 208);
        TcnUtils.sendMessage(dispatchHandler, 208, boardNo, -1, null);
    }

    public void requestSlotClean(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 210);
        TcnUtils.sendMessage(dispatchHandler, 210, boardNo, -1, null);
    }

    public void requestSlotTest(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 212);
        TcnUtils.sendMessage(dispatchHandler, 212, boardNo, -1, null);
    }

    /**
     * 发送弹簧机制冷指令
     *
     * @param cabinet     柜子编号
     * @param temperature 温度
     * @param startTime   开始时间
     * @param endTime     结束时间
     */
    public void requestCoolSpring(int cabinet,
                                  int temperature,
                                  int startTime,
                                  int endTime) {
        Logger2.getInstance()
                .info("VendControl", "reqOpenCoolSpring temp: " + temperature + " startTime: " + startTime + " endTime: " + endTime);
        // Records style 0 with the temperature and times before posting 217, so the getters report
        // the new setting before the board answers. Case 217 passes cabinet and temperature from
        // arg1 and arg2 to coolSpring.
        setTempControl(0, temperature, startTime, endTime);
        CoolSpringSchedule cs = new CoolSpringSchedule();
        cs.setStartTime(startTime);
        cs.setEndTime(endTime);
        TcnUtils.removeMessage(dispatchHandler, 217);
        TcnUtils.sendMessage(dispatchHandler, 217, cabinet, temperature, cs);
    }

    public void requestHeatSpring(int cabinet,
                                  int temperature,
                                  int startTime,
                                  int endTime) {
        // Same as cooling, but with style 1 and code 219. Case 219 passes the temperature as the
        // third argument to heatSpring.
        setTempControl(1, temperature, startTime, endTime);
        CoolSpringSchedule cs = new CoolSpringSchedule();
        cs.setStartTime(startTime);
        cs.setEndTime(endTime);
        TcnUtils.removeMessage(dispatchHandler, 219);
        TcnUtils.sendMessage(dispatchHandler, 219, cabinet, temperature, cs);
    }

    /**
     * 关闭制冷与加热；温度与时间保持上一次的设置
     */
    public void reqCloseCoolHeatSpring(int cabinet) {
        tempControl = 2;
        // Code 810 calls MdbPay.closeCoolHeatSpring for the cabinet, and the result comes back as
        // 811.
        TcnUtils.removeMessage(dispatchHandler, 810);
        TcnUtils.sendMessage(dispatchHandler, 810, cabinet, -1, null);
    }

    private void setTempControl(int style, int temperature, int startTime, int endTime) {
        tempControl = style;
        tempControlTemp = temperature;
        tempControlStartTime = startTime;
        tempControlEndTime = endTime;
    }

    public void requestSpringStatus(int boardNo) {
        // Code 237 asks MdbPay for the spring status of the board in arg1, and the answer is
        // reported under 238.
        TcnUtils.removeMessage(dispatchHandler, 237);
        TcnUtils.sendMessage(dispatchHandler, 237, boardNo, -1, null);
    }

    public void requestBoardSetting(int boardNo, int value) {
        // This 221 goes to DispatchHandler, where it calls MdbPay.boardSetting with board and
        // value from arg1 and arg2. It is separate from VendHandler's 221 auth poll.
        TcnUtils.removeMessage(dispatchHandler, 221);
        TcnUtils.sendMessage(dispatchHandler, 221, boardNo, value, null);
    }

    public void setSlotEnabled(int slotNo, boolean enable) {
        // Enable and disable use separate codes, 223 and 225, so one of each can be queued
        // together. Both also put the flag in obj, but the handler passes a fixed true or false.
        if (enable) {
            TcnUtils.removeMessage(dispatchHandler, 223);
            TcnUtils.sendMessage(dispatchHandler, 223, slotNo, -1, enable);
        } else {
            TcnUtils.removeMessage(dispatchHandler, 225);
            TcnUtils.sendMessage(dispatchHandler, 225, slotNo, -1, enable);
        }
    }

    public void setSlotLight(int boardNo, boolean open) {
        // 229 turns the light on and 231 turns it off, with results in 230 and 232. In
        // DispatchHandler 231 is not the ship code it is in VendHandler.
        if (open) {
            TcnUtils.removeMessage(dispatchHandler, 229);
            TcnUtils.sendMessage(dispatchHandler, 229, boardNo, -1, null);
        } else {
            TcnUtils.removeMessage(dispatchHandler, 231);
            TcnUtils.sendMessage(dispatchHandler, 231, boardNo, -1, null);
        }
    }

    public void setSlotLock(int boardNo, boolean lock) {
        // 233 locks and 235 unlocks the board in arg1, with results in 234 and 236.
        if (lock) {
            TcnUtils.removeMessage(dispatchHandler, 233);
            TcnUtils.sendMessage(dispatchHandler, 233, boardNo, -1, null);
        } else {
            TcnUtils.removeMessage(dispatchHandler, 235);
            TcnUtils.sendMessage(dispatchHandler, 235, boardNo, -1, null);
        }
    }

    public void reqSetGlassHeatEnable(int boardNo, boolean enable) {
        // 812 turns glass heating on and 814 turns it off, with results in 813 and 815.
        if (enable) {
            TcnUtils.removeMessage(dispatchHandler, 812);
            TcnUtils.sendMessage(dispatchHandler, 812, boardNo, -1, null);
        } else {
            TcnUtils.removeMessage(dispatchHandler, 814);
            TcnUtils.sendMessage(dispatchHandler, 814, boardNo, -1, null);
        }
    }

    public void reqSetBuzzerOpen(int boardNo, boolean open) {
        // 816 and 818 switch the buzzer on and off, with results in 817 and 819.
        if (open) {
            TcnUtils.removeMessage(dispatchHandler, 816);
            TcnUtils.sendMessage(dispatchHandler, 816, boardNo, -1, null);
        } else {
            TcnUtils.removeMessage(dispatchHandler, 818);
            TcnUtils.sendMessage(dispatchHandler, 818, boardNo, -1, null);
        }
    }

    public void reqSetSpringSlot(int slotNo) {
        // The even codes 820 to 836 each pass one board or slot number in arg1 to a single MdbPay
        // call. The result comes back as the next odd code.
        TcnUtils.removeMessage(dispatchHandler, 820);
        TcnUtils.sendMessage(dispatchHandler, 820, slotNo, -1, null);
    }

    public void reqSetBeltsSlot(int slotNo) {
        TcnUtils.removeMessage(dispatchHandler, 822);
        TcnUtils.sendMessage(dispatchHandler, 822, slotNo, -1, null);
    }

    public void reqSpringAllSlot(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 824);
        TcnUtils.sendMessage(dispatchHandler, 824, boardNo, -1, null);
    }

    public void reqBeltsAllSlot(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 826);
        TcnUtils.sendMessage(dispatchHandler, 826, boardNo, -1, null);
    }

    public void reqSingleSlot(int slotNo) {
        TcnUtils.removeMessage(dispatchHandler, 828);
        TcnUtils.sendMessage(dispatchHandler, 828, slotNo, -1, null);
    }

    public void reqDoubleSlot(int slotNo) {
        TcnUtils.removeMessage(dispatchHandler, 830);
        TcnUtils.sendMessage(dispatchHandler, 830, slotNo, -1, null);
    }

    public void reqSingleAllSlot(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 832);
        TcnUtils.sendMessage(dispatchHandler, 832, boardNo, -1, null);
    }

    public void reqTestMode(int boardNo) {
        TcnUtils.removeMessage(dispatchHandler, 834);
        TcnUtils.sendMessage(dispatchHandler, 834, boardNo, -1, null);
    }

    public void reqQueryAddress(int slotNo) {
        TcnUtils.removeMessage(dispatchHandler, 836);
        TcnUtils.sendMessage(dispatchHandler, 836, slotNo, -1, null);
    }

    public void reqSetLight(int alarm, int flash, int operator) {
        // The operator travels in obj, as the pos of requestSlotStatus does.
        TcnUtils.removeMessage(dispatchHandler, 838);
        TcnUtils.sendMessage(dispatchHandler, 838, alarm, flash, operator);
    }

    /**
     * Valid and invalid use different message codes, as setSlotEnabled does. Column and art travel
     * in obj.
     */
    public void reqLatticeNumSetVaild(int cabinet, int layer, int column, int art) {
        TcnUtils.removeMessage(dispatchHandler, 840);
        TcnUtils.sendMessage(dispatchHandler, 840, cabinet, layer, new int[]{column, art});
    }

    public void reqLatticeNumSetInVaild(int cabinet, int layer, int column, int art) {
        TcnUtils.removeMessage(dispatchHandler, 842);
        TcnUtils.sendMessage(dispatchHandler, 842, cabinet, layer, new int[]{column, art});
    }

    private void cancelTimers() {
        // Both fields are null-checked and set to null. After the first call, later calls, such as
        // one from onShipWithMethod followed by one from release, do nothing.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 设备忙
     */
    private void onSystemBusy() {
        Logger2.getInstance().info("VendControl", "OnSystemBusy");
        // Raised by DispatchHandler code 180 and reported as UI 280 with the busy text.
        TcnVendIF.getInstance()
                .sendMsgToUI(280, -1, -1, -1, context.getString(R.string.board_notify_sys_busy));
    }

    /**
     * 无效货道
     */
    private void onInvalidSlot(int slotNo) {
        Logger2.getInstance().info("VendControl", "OnInvalidSlotNo slotNo: " + slotNo);
        // Raised by DispatchHandler code 151. The slot goes in arg1 of UI 20.
        TcnVendIF.getInstance()
                .sendMsgToUI(20, slotNo, -1, -1, context.getString(R.string.board_notify_invalid_slot));
    }

    /**
     * 选货失败
     */
    private void onSelectFail(int slotNo,
                              int errorCode,
                              int commonType) {

        Logger2.getInstance().info("VendControl", "OnSelectFail slotNo: " + slotNo + " errCode: " + errorCode + " boardType: " + commonType);

        // bSuccess is false, so an error code of 0 gives the normal text rather than the success
        // text. commonType is used only in the log line.
        String errCodeString = getErrCodeMessageSpring(false, errorCode);
        TcnVendIF.getInstance()
                .sendMsgToUI(337, slotNo, errorCode, -1, errCodeString);

    }

    /**
     * 选货，需要已授权且机器未锁定
     */
    private void onPayStart(int slotNo) {
        // The not-authorized text here is a literal, not a string resource.
        if (!unlocked) {
            TcnVendIF.getInstance()
                    .sendMsgToUI(190, -1, -1, -1, "请先授权！");
        } else {

            if (TcnVendIF.getInstance().isMachineLocked()) {
                TcnVendIF.getInstance()
                        .sendMsgToUI(451, slotNo, -1, -1, context.getString(R.string.board_tip_machine_locked));
                return;
            }

            // selectSlot is reached only when unlocked and the machine is not locked. A locked
            // machine reports UI 451 with the slot in arg1.
            MdbPay.getInstance().selectSlot(slotNo);
        }
    }

    /**
     * 开始出货
     */
    private void onVendStart(int slotNo) {
        // Raised by DispatchHandler code 150. It tells the UI the slot has started vending with
        // code 19.
        TcnVendIF.getInstance()
                .sendMsgToUI(19, slotNo, -1, -1, null);
    }

    /**
     * 测试出货的结果
     */
    private void onShipForTest(int slotNo,
                               int errorCode,
                               int shipStatus) {

        Logger2.getInstance().info("VendControl", "OnShipForTestSlot slotNo: " + slotNo + " errCode: " + errorCode + " shipStatus: " + shipStatus);

        // Each of stages 1, 2 and 3 becomes UI 338 with the stage as a long in the fourth argument
        // and the error code in arg2. Any other stage sends nothing.
        if (1 == shipStatus) {
            // 出货中
            TcnVendIF.getInstance()
                    .sendMsgToUI(338, slotNo, errorCode, 1L, null);
        } else if (2 == shipStatus) {
            // 出货成功
            TcnVendIF.getInstance()
                    .sendMsgToUI(338, slotNo, errorCode, 2L, null);
        } else if (3 == shipStatus) {
            // 出货失败
            TcnVendIF.getInstance()
                    .sendMsgToUI(338, slotNo, errorCode, 3L, null);
        }

    }

    /**
     * 出货进度：1出货中，2出货成功，3出货失败
     */
    private void onShipProgress(int slotNo,
                                int shipStage,
                                String tradeNo) {
        // Stages 1, 2 and 3 map to UI codes 15, 16 and 17, with the stage also in the fourth
        // argument. Any other stage sends nothing, and tradeNo plays no part in the message.
        if (1 == shipStage) {
            // 出货中
            TcnVendIF.getInstance()
                    .sendMsgToUI(15, slotNo, -1, shipStage, context.getString(R.string.board_notify_shipping));
        } else if (2 == shipStage) {
            // 出货成功
            TcnVendIF.getInstance()
                    .sendMsgToUI(16, slotNo, -1, shipStage, context.getString(R.string.board_notify_shipsuc_rec_notify));
        } else if (3 == shipStage) {
            // 出货失败
            TcnVendIF.getInstance()
                    .sendMsgToUI(17, slotNo, -1, shipStage, context.getString(R.string.board_notify_fail_contact));
        }
    }

    /**
     * 按支付方式处理出货结果，shipData 为空时只记录日志
     */
    private void onShipWithMethod(int method,
                                  int slotNo,
                                  int shipStage,
                                  DriveCommand shipData) {

        // A null DriveCommand is only logged as an error: no timer cancel, no upload and no
        // progress message follow.
        if (shipData == null) {
            Logger2.getInstance().error("VendControl", "OnShipWithMethod slotNo: " + slotNo + " shipStatus: " + shipStage + " shipMethod: " + method);
            return;
        }

        Logger2.getInstance().info("VendControl", "OnShip slotNo: " + slotNo + " shipStatus: " + shipStage + " errCode: " + shipData.getErrCode() +
                " shipMethod: " + method + " PayMethod: " + shipData.getPayMethod() + " TradeNo: " + shipData.getTradeNo());

        // Timers are cancelled on every non-null result, including stage 1, which does nothing
        // else but the progress message below.
        cancelTimers();

        if (1 == shipStage) {
            // 出货中，等待最终结果
        } else if (2 == shipStage) {
            // Only methods 120 and 126 get payment follow-ups. 120 uploads a cash pay and 126
            // reports a card success, each with the amount and trade number from the DriveCommand.
            // The codes 121 to 130 otherwise only reach onShipProgress.
            if (120 == method) {
                TcnVendIF.getInstance()
                        .reqUploadMDBCashPay(true, slotNo, shipData.getAmount(), shipData.getTradeNo());
            } else if (126 == method) {
                TcnVendIF.getInstance()
                        .payCardSuccess(slotNo, shipData.getAmount(), shipData.getTradeNo());

            }
        } else {
            // Every stage other than 1 and 2 takes this failure branch, but onShipProgress reports
            // only stage 3. A stage 4 therefore uploads a failure with no progress message.
            if (120 == method) {
                // 交易失败上传
                TcnVendIF.getInstance()
                        .setPayBalancePlus(slotNo, shipData.getTradeNo());
                // For method 120 the order is setPayBalancePlus, then the failure upload, then UI
                // 312 with getBalance, so the UI gets the balance after setPayBalancePlus has run.
                TcnVendIF.getInstance()
                        .reqUploadMDBCashPay(false, slotNo, shipData.getAmount(), shipData.getTradeNo());

                TcnVendIF.getInstance()
                        .sendMsgToUI(312, -1, -1, -1, String.valueOf(getBalance()));
            } else if (126 == method) {
                TcnVendIF.getInstance()
                        .payCardFail(slotNo, shipData.getAmount(), shipData.getTradeNo());
            }
        }

        onShipProgress(slotNo, shipStage, shipData.getTradeNo());

    }

    private void onEffectiveTimeEnd() {
        Logger2.getInstance().info("VendControl", "OnEndEffectiveTime()");
        // Timers are cancelled before UI code 47 is sent. This runs for VendHandler code 28, which
        // requestVendStart posts.
        cancelTimers();
        TcnVendIF.getInstance()
                .sendMsgToUI(47, -1, -1, -1, null);
    }

    /**
     * 测试货道 start ~ end
     */
    private void onTestSlotNo(int start,
                              int end) {

        Logger2.getInstance().info("VendControl", "OnTestSlotNo start: " + start + " end: " + end);

        // A start below 1 ends here with nothing sent. Next, handleShipTest gets start and end,
        // and a true result means the standard list below is not built.
        if (start < 1) {
            return;
        }

        // 返回true时由外部处理，否则执行标准操作
        if (TcnVendIF.getInstance()
                .handleShipTest(start, end)) {
            return;
        }

        // Example: 3 to 5 gives [3, 4, 5]. 4 to 4, or any end below 1, gives null, so only slot 4
        // in arg1 is tested. 5 to 3 passes this test but the loop adds nothing, leaving an empty
        // list, not null.
        if (start == end || end < 1) {
            sendSlotList(start, null);
        } else {

            CopyOnWriteArrayList<Integer> slots = new CopyOnWriteArrayList<Integer>();
            for (int i = start; i <= end; i++) {
                slots.add(i);
            }

            sendSlotList(start, slots);

        }

    }

    /**
     * 解析错误代码消息
     *
     * @param bSuccess 是否成功，(true成功)
     * @param errCode  错误编号
     */
    private String getErrCodeMessageSpring(boolean bSuccess, int errCode) {
        Logger2.getInstance()
                .info("VendControl", "getErrCodeMessageSpring() errCode: " + errCode);
        // The code is appended in decimal after the prefix. Example: errCode 0x16 gives the
        // prefix, "22 " and the board_spring_errcode_16 text. A code with no branch, such as 5,
        // gives only the prefix and "5 ".
        StringBuffer sbMessage = new StringBuffer();

        // bSuccess matters only when errCode is 0, where it chooses between the success and normal
        // texts.
        if (errCode == 0) {
            if (bSuccess) {
                sbMessage.append(context.getString(R.string.board_drive_success));
            } else {
                sbMessage.append(context.getString(R.string.board_drive_errcode_normal));
            }
        } else {
            sbMessage.append(context.getString(R.string.board_drive_errcode));
            sbMessage.append(errCode);
            sbMessage.append(" ");

            if (errCode == 0x01) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_1));
            } else if (errCode == 0x02) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_2));
            } else if (errCode == 0x03) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_3));
            } else if (errCode == 0x04) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_4));
            } else if (errCode == 0x16) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_16));
            } else if (errCode == 0x17) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_17));
            } else if (errCode == 0x18) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_18));
            } else if (errCode == 0x19) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_19));
            } else if (errCode == 0x32) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_32));
            } else if (errCode == 0x33) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_33));
            } else if (errCode == 0x34) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_34));
            } else if (errCode == 0x35) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_35));
            } else if (errCode == 0x48) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_48));
            } else if (errCode == 0x49) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_49));
            } else if (errCode == 0x50) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_50));
            } else if (errCode == 0x51) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_51));
            } else if (errCode == 0x64) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_64));
            } else if (errCode == 0x65) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_65));
            } else if (errCode == 0x66) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_66));
            } else if (errCode == 0x67) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_67));
            } else if (errCode == 0x80) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_80));
            } else if (errCode == 0x81) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_81));
            } else if (errCode == 0x82) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_82));
            } else if (errCode == 0x83) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_83));
            } else if (errCode == 0x84) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_84));
            } else if (errCode == 0x86) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_86));
            } else if (errCode == 0x87) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_87));
            } else if (errCode == 0x90) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_90));
            } else if (errCode == 0x91) {
                sbMessage.append(context.getString(R.string.board_spring_errcode_91));
            } else if (errCode == 0xFF) {
                sbMessage.append(context.getString(R.string.board_drive_errcode_255));
            }
        }

        return sbMessage.toString();
    }

    /**
     * 解析错误代码消息
     *
     * @param errCode 错误编号
     */
    private String getErrCodeMessageLattice(int errCode) {
        TcnVendIF.getInstance()
                .LoggerInfoForce("VendControl", "getErrCodeMessageLattice() errCode: " + errCode);
        StringBuffer sbMessage = new StringBuffer();

        // -10 returns the busy text at once. 0 gives the normal text and 0xFF the 255 text. Any
        // other code, for example 7, returns an empty string.
        if (errCode == -10) {
            sbMessage.append(context.getString(R.string.board_notify_sys_busy));
            return sbMessage.toString();
        } else if (errCode == 0) {
            sbMessage.append(context.getString(R.string.board_drive_errcode_normal));
        } else if (errCode == 0xFF) {
            sbMessage.append(context.getString(R.string.board_drive_errcode_255));
        }

        return sbMessage.toString();
    }

    // =======文件存取辅助函数=======

    /**
     * 保存 DeviceID
     */
    private void saveDeviceId() {
        // 确保存在对应的文件
        if (ensureFile("TcnKey", "tcn_sdk_device_id.txt")) {

            // The ID is read and written back only when ensureFile reports a usable file. A
            // non-empty ID goes into deviceId and overwrites the file; an empty or null ID leaves
            // both unchanged.
            String strDeviceID = readDeviceId(context);

            Logger2.getInstance().info("VendControl", "saveDeviceID DeviceID: " + strDeviceID);

            if (!TextUtils.isEmpty(strDeviceID)) {
                deviceId = strDeviceID;
                writeFile(strDeviceID, "TcnKey", "tcn_sdk_device_id.txt");
            }

        }

    }

    /**
     * 写入文件
     *
     * @param content  写入的内容
     * @param filePath 目录路径
     * @param fileName 文件名称
     */
    private void writeFile(String content, String filePath, String fileName) {
        FileWriter writer = null;

        String rootPath = TcnUtils.getRootPath();

        // A relative directory goes under TcnUtils.getRootPath(), while a path that already starts
        // with the root is used as given. Example: "TcnKey" becomes root + "/TcnKey".
        if (!filePath.startsWith(rootPath)) {
            filePath = rootPath + "/" + filePath;
        }

        String memoryFilePath = filePath + "/" + fileName;

        try {
            // append is false, so the file is overwritten. Any exception from opening or writing
            // is dropped without a log.
            writer = new FileWriter(memoryFilePath, false);
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            // 写入失败时忽略
        } finally {
            // Closing again in finally also covers the case where write throws before the close
            // inside try.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

    }

    /**
     * 读取 DeviceID
     */
    private String readDeviceId(Context context) {

        String strDeviceId = null;

        try {
            // Reads root + "/TcnKey/tcn_sdk_device_id.txt", the same file saveDeviceId prepares.
            // The method returns null if the read throws, and a non-empty ID is also copied into
            // TcnShareUseData.
            String filePath = TcnUtils.getRootPath() + "/TcnKey";
            String fileName = "tcn_sdk_device_id.txt";

            strDeviceId = DeviceIdStore.read(this.context, filePath, fileName);

            if (!TextUtils.isEmpty(strDeviceId)) {
                // 保留一份
                TcnShareUseData.getInstance().setDeviceID(strDeviceId);
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return strDeviceId;
    }

    private String hashKey(String deviceid) {
        // Hashes "YUNS" + deviceid with MD5 hex twice, then hashes "sdk" + that result once more
        // and trims it. Each later step is skipped when the previous result is empty, so an empty
        // result is returned as it is.
        String ret = DigitUtil.md5Hex(DigitUtil.md5Hex("YUNS" + deviceid));
        if (!TextUtils.isEmpty(ret)) {
            ret = DigitUtil.md5Hex("sdk" + ret);

            if (!TextUtils.isEmpty(ret)) {
                ret = ret.trim();
            }

        }

        return ret;
    }

    /**
     * 确保 DeviceId 的存盘文件存在
     *
     * @return true 表示文件可用
     */
    private boolean ensureFile(String filePath, String fileName) {

        boolean bRet = false;

        try {
            String rootPath = TcnUtils.getRootPath();
            // Same root rule as writeFile: a path that does not start with the root is put under
            // it.
            if (!filePath.startsWith(rootPath)) {
                filePath = rootPath + "/" + filePath;
            }

            File fileParent = new File(filePath.trim());
            if (!fileParent.exists()) {
                // mkdir makes only the last directory. If the root itself is missing, mkdir fails
                // and createNewFile then throws IOException, which makes the result false.
                fileParent.mkdir();
            }

            filePath = filePath + "/" + fileName;

            File fileDeviceID = new File(filePath.trim());
            if (!fileDeviceID.exists()) {
                fileDeviceID.createNewFile();
            }

            // Returns true only when the path exists and is a regular file. A directory with that
            // name gives false, and so does any IOException.
            if (fileDeviceID.exists() && fileDeviceID.isFile()) {
                bRet = true;
            }

        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return bRet;
    }

    /**
     * Runs on this thread. The request methods post board commands here, and MdbPay, given this
     * handler in initialize, is the source of the result codes. Cases that only break, such as 144
     * to 146, 215, 216, 227, 239, 358, 360, 1313 and 1316, do nothing here but still reach
     * handleCommunicationMessage at the end.
     */
    private class DispatchHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // Serial-port configuration, security and unknown errors, codes 102 to 104, map to
                // UI 40 to 42 with no arguments.
                case 102:
                    // 串口配置有问题
                    Logger2.getInstance().info("VendControl", "SERIAL_PORT_CONFIG_ERROR");
                    TcnVendIF.getInstance()
                            .sendMsgToUI(40, -1, -1, -1, null);
                    break;

                case 103:
                    Logger2.getInstance().info("VendControl", "SERIAL_PORT_SECURITY_ERROR");
                    TcnVendIF.getInstance()
                            .sendMsgToUI(41, -1, -1, -1, null);
                    break;

                case 104:
                    // 串口未知错误
                    Logger2.getInstance().info("VendControl", "SERIAL_PORT_UNKNOWN_ERROR");
                    TcnVendIF.getInstance()
                            .sendMsgToUI(42, -1, -1, -1, null);
                    break;

                // 出货结果，what 为出货方式
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 130: {
                    // what is the pay method, arg1 the slot, arg2 the ship stage and obj the
                    // DriveCommand. onShipWithMethod reads these before obj is replaced below.
                    DriveCommand shipData = (DriveCommand) msg.obj;
                    onShipWithMethod(msg.what, msg.arg1, msg.arg2, shipData);
                    if (shipData != null) {
                        // obj is replaced by a MsgTrade of slot, error code, trade number and
                        // amount, which is what handleCommunicationMessage receives after the
                        // switch. A null obj stays null.
                        msg.obj = new MsgTrade(msg.arg1, shipData.getErrCode(), shipData.getTradeNo(), shipData.getAmount());
                    }
                    break;
                }

                case 144:
                case 145:
                case 146:
                    break;

                case 147:
                    // The value is stored even when empty. An empty latestTemp lets case 228 show
                    // its own reading again, and a value containing "|" is what getTemperature
                    // returns as it is.
                    latestTemp = (String) msg.obj;
                    if (!TextUtils.isEmpty(latestTemp)) {
                        StringBuffer sbShow = new StringBuffer();
                        sbShow.append(context.getString(R.string.board_current_temperature));
                        sbShow.append(latestTemp);
                        sbShow.append("℃");

                        TcnVendIF.getInstance()
                                .sendMsgToUI(191, msg.arg1, msg.arg2, -1, sbShow.toString());
                    }
                    break;

                case 150:
                    onVendStart(msg.arg1);
                    break;

                case 151:
                    onInvalidSlot(msg.arg1);
                    break;

                case 180:
                    onSystemBusy();
                    break;

                case 181:
                    if (unlocked) {
                        // The slot list built by onTestSlotNo travels in obj; it is null for a
                        // single slot, so only the start slot in arg1 reaches MdbPay.
                        MdbPay.getInstance().testSlots(msg.arg1, (CopyOnWriteArrayList<Integer>) msg.obj);
                    }
                    break;

                case 182:
                    // obj must be an Integer ship status. It is unboxed and passed to
                    // onShipForTest as the third argument.
                    onShipForTest(msg.arg1, msg.arg2, ((Integer) msg.obj).intValue());
                    break;

                case 190:
                    if (unlocked) {
                        MdbPay.getInstance().noticeCheck(msg.arg1);
                        break;
                    }
                    TcnVendIF.getInstance()
                            .sendMsgToUI(190, -1, -1, -1, "没有授权！");
                    break;

                case 191:
                    // The message is shown only when unlocked and obj is the Integer 5. The error
                    // code comes from arg2.
                    if (unlocked && msg.obj != null && 5 == ((Integer) msg.obj).intValue()) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(342, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(false, msg.arg2));
                    }
                    break;

                case 194:
                    MdbPay.getInstance().slotStop(msg.arg1);
                    break;
                // Result codes pass either arg1 or arg2 to getErrCodeMessageSpring. 195 and 197
                // use arg1 with bSuccess false; 199, 201, 207 and 209 use arg2; most others use
                // arg1 with bSuccess true, so 0 shows the success text.
                case 195:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(344, msg.arg1, -1, -1, getErrCodeMessageSpring(false, msg.arg1));
                    break;
                case 196:
                    MdbPay.getInstance().slotReset(msg.arg1);
                    break;
                case 197:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(345, msg.arg1, -1, -1, getErrCodeMessageSpring(false, msg.arg1));
                    break;
                case 198:
                    MdbPay.getInstance().slotSwitch(msg.arg1);
                    break;
                case 199:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(350, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg2));
                    break;
                case 200:
                    MdbPay.getInstance().slotLight(msg.arg1);
                    break;
                case 201:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(351, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg2));
                    break;
                case 202:
                    MdbPay.getInstance().slotHeat(msg.arg1);
                    break;
                case 203:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(352, msg.arg1, -1, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 204:
                    MdbPay.getInstance().slotCool(msg.arg1);
                    break;
                case 205:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(353, msg.arg1, -1, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 206:
                    MdbPay.getInstance().slotLock(msg.arg1);
                    break;
                case 207:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(354, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg2));
                    break;
                case 208:
                    MdbPay.getInstance().slotUnlock(msg.arg1);
                    break;
                case 209:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(355, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg2));
                    break;
                case 210:
                    MdbPay.getInstance().slotClean(msg.arg1);
                    break;
                case 211:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(356, msg.arg1, -1, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 212:
                    MdbPay.getInstance().slotTest(msg.arg1);
                    break;

                case 215:
                case 216:
                case 227:
                case 239:
                    break;

                case 217:
                    MdbPay.getInstance().coolSpring(msg.arg1, msg.arg2);
                    break;
                case 218:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(361, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 219:
                    // The temperature from arg2 is passed third, after a fixed 5. The cabinet from
                    // arg1 is first.
                    MdbPay.getInstance().heatSpring(msg.arg1, 5, msg.arg2);
                    break;
                case 220:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(362, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 221:
                    MdbPay.getInstance().boardSetting(msg.arg1, msg.arg2);
                    break;
                case 222:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(363, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 223:
                    MdbPay.getInstance().setSlotEnabled(msg.arg1, true);
                    break;
                case 224:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(364, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 225:
                    MdbPay.getInstance().setSlotEnabled(msg.arg1, false);
                    break;
                case 226:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(365, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;

                case 228: {
                    String info = (String) msg.obj;
                    // The reading is shown only while latestTemp is empty. Once case 147 has
                    // stored a sensor value, this case updates tempReading without telling the UI.
                    if (TextUtils.isEmpty(latestTemp)) {
                        if (info != null && info.length() > 0) {
                            StringBuffer sbShow = new StringBuffer();
                            sbShow.append(context.getString(R.string.board_current_temperature));
                            sbShow.append(info);
                            sbShow.append("℃");
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(191, msg.arg1, msg.arg2, -1, sbShow.toString());
                        } else {
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(191, msg.arg1, msg.arg2, -1, "");
                        }
                    }
                    // 温度超出范围时清空
                    if (msg.arg2 > -10 && msg.arg2 < 90) {
                        // Example: arg2 25 keeps obj as tempReading. -10 and 90 both lie outside
                        // the open range -10 to 90, so either clears tempReading to "".
                        tempReading = (String) msg.obj;
                    } else {
                        tempReading = "";
                    }
                    break;
                }

                case 229:
                    MdbPay.getInstance().setSlotLight(msg.arg1, true);
                    break;
                case 230:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(367, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 231:
                    MdbPay.getInstance().setSlotLight(msg.arg1, false);
                    break;
                case 232:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(368, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 233:
                    MdbPay.getInstance().setSlotLock(msg.arg1, true);
                    break;
                case 234:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(369, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 235:
                    MdbPay.getInstance().setSlotLock(msg.arg1, false);
                    break;
                case 236:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(370, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 237:
                    MdbPay.getInstance().querySpringStatus(msg.arg1, 5);
                    break;
                case 238:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(372, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;

                case 240:
                    Logger2.getInstance()
                            .info("VendControl", "CMD_READ_DOOR_STATUS msg.arg1: " + msg.arg1 + " msg.arg2: " + msg.arg2);
                    // arg1 1 is reported as 2 in the UI's first argument, and any other value as
                    // 1. arg2 is passed through as it is.
                    if (1 == msg.arg1) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(371, 2, msg.arg2, -1, null);
                        break;
                    }
                    TcnVendIF.getInstance()
                            .sendMsgToUI(371, 1, msg.arg2, -1, null);
                    break;

                case 350:
                    // startPayout takes pos from arg1. Its result arrives as 351, which uses
                    // getErrCodeMessageLattice with the code from arg2.
                    MdbPay.getInstance().startPayout(msg.arg1);
                    break;
                case 351:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(343, msg.arg1, msg.arg2, -1, getErrCodeMessageLattice(msg.arg2));
                    break;
                case 352:
                    if (msg.obj != null) {
                        // obj carries pos as an Integer, and arg1 and arg2 carry the from and to
                        // range set by requestSlotStatus.
                        MdbPay.getInstance().querySlotStatus(((Integer) msg.obj).intValue(), msg.arg1, msg.arg2);
                    }
                    break;
                case 353:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(430, msg.arg1, msg.arg2, -1, null);
                    break;
                case 354:
                    if (msg.obj != null) {
                        // Both entries are parsed with Integer.valueOf. setSpringPair always puts
                        // two numeric strings here, so slots[0] and slots[1] exist.
                        String[] slots = (String[]) msg.obj;
                        MdbPay.getInstance().setSpringPair(msg.arg1, msg.arg2,
                                Integer.valueOf(slots[0]).intValue(), Integer.valueOf(slots[1]).intValue());
                    }
                    break;
                case 355:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(431, msg.arg1, msg.arg2, -1, String.valueOf(msg.obj));
                    break;
                case 356:
                    if (msg.obj != null) {
                        String[] slots = (String[]) msg.obj;
                        MdbPay.getInstance().setSpringPairAlt(msg.arg1, msg.arg2,
                                Integer.valueOf(slots[0]).intValue(), Integer.valueOf(slots[1]).intValue());
                    }
                    break;
                case 357:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(432, msg.arg1, msg.arg2, -1, String.valueOf(msg.obj));
                    break;
                case 358:
                case 360:
                    break;
                case 359: {
                    // arg1 -1 means closing and 1 means success; any other value is a failure. In
                    // that case obj must be a DriveCommand, whose error code goes in the fourth
                    // argument.
                    if (-1 == msg.arg1) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(433, -1, msg.arg2, -1, context.getString(R.string.board_tip_off_closing));
                        break;
                    }
                    if (1 == msg.arg1) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(433, 1, msg.arg2, -1, context.getString(R.string.board_tip_off_success));
                        break;
                    }
                    DriveCommand offData = (DriveCommand) msg.obj;
                    TcnVendIF.getInstance()
                            .sendMsgToUI(433, 0, msg.arg2, offData.getErrCode(), context.getString(R.string.board_tip_off_fail));
                    break;
                }

                case 1300:
                    // Coin and paper money from MdbPay use UI 311 and 310, the same codes
                    // PayHandler sends for cases 29 and 28 from the cash control.
                    TcnVendIF.getInstance()
                            .sendMsgToUI(311, -1, -1, -1, (String) msg.obj);
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "MDB_RECIVE_COIN_MONEY arg1: " + msg.arg1 + " msg.obj: " + (String) msg.obj);
                    break;
                case 1301:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(310, -1, -1, -1, (String) msg.obj);
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "MDB_RECIVE_PAPER_MONEY arg1: " + msg.arg1 + " msg.obj: " + (String) msg.obj);
                    break;
                case 1302:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(312, -1, -1, -1, (String) msg.obj);
                    break;
                case 1303:
                    // arg1 1 sends UI 323 with 0, arg1 0 sends 323 with -1, and any other arg1
                    // sends nothing.
                    if (1 == msg.arg1) {
                        TcnVendIF.getInstance()
                                .LoggerInfo("VendControl", "CMD_PAYOUT_AMOUNT DO_END obj: " + msg.obj);
                        TcnVendIF.getInstance()
                                .sendMsgToUI(323, 0, -1, -1, null);
                        break;
                    }
                    if (msg.arg1 == 0) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(323, -1, -1, -1, null);
                    }
                    break;

                case 1313:
                case 1316:
                    break;
                case 1314:
                    // Key data is reported only while no ship is running. Code 1317 also skips the
                    // refund during a ship and only logs it.
                    if (!MdbPay.getInstance().isShipping()) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(48, msg.arg1, msg.arg2, -1, null);
                    }
                    break;
                case 1315:
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "CMD_QUERY_KEY_NUMBER_ALL obj: " + msg.obj);
                    TcnVendIF.getInstance()
                            .sendMsgToUI(737, msg.arg1, msg.arg2, -1, (String) msg.obj);
                    break;
                case 1317:
                    if (MdbPay.getInstance().isShipping()) {
                        TcnVendIF.getInstance()
                                .LoggerInfoForce("VendControl", "CMD_QUERY_KEY_REFUND isShiping");
                        break;
                    }
                    MdbPay.getInstance().refund();
                    break;

                case 1320: {
                    int arg1 = msg.arg1;
                    // The chain maps each of 0 to 4 to itself and leaves any other value as it is,
                    // so state always equals arg1.
                    int state = arg1 == 0 ? 0
                            : 1 == arg1 ? 1
                            : 2 == arg1 ? 2
                            : 3 == arg1 ? 3 : 4 == arg1 ? 4 : arg1;
                    TcnVendIF.getInstance()
                            .sendMsgToUI(1630, state, msg.arg2, -1, null);
                    break;
                }
                case 1321:
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "CMD_CARD_SWIPED arg1: " + msg.arg1);
                    break;
                case 1322:
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "CMD_CARD_CONSUMED_SUCCESS arg1: " + msg.arg1);
                    TcnVendIF.getInstance()
                            .sendMsgToUI(1650, msg.arg1, msg.arg2, -1, null);
                    break;
                case 1323:
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "CMD_CARD_CONSUMED_FAIL arg1: " + msg.arg1);
                    TcnVendIF.getInstance()
                            .sendMsgToUI(1651, msg.arg1, msg.arg2, -1, null);
                    break;

                case 57:
                    onPayStart(msg.arg1);
                    break;

                case 153:
                    // obj must be an Integer board type. onSelectFail uses it only in its log
                    // line.
                    onSelectFail(msg.arg1, msg.arg2, ((Integer) msg.obj).intValue());
                    break;

                case 495: {
                    // arg1 1 reports success with 0. Otherwise the text asks to check the serial
                    // port, with the tips from obj appended when they are not empty.
                    if (1 == msg.arg1) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(753, 0, msg.arg2, -1, null);
                        break;
                    }
                    String tips = (String) msg.obj;
                    if (TextUtils.isEmpty(tips)) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(753, -1, msg.arg2, -1, "请检查串口");
                        break;
                    }
                    TcnVendIF.getInstance()
                            .sendMsgToUI(753, -1, msg.arg2, -1, "请检查串口 tips: " + tips);
                    break;
                }

                case 1325:
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "CMD_START_CARD_PAY arg1: " + msg.arg1);
                    TcnVendIF.getInstance()
                            .sendMsgToUI(324, msg.arg1, msg.arg2, -1, null);
                    break;

                // Requests 810-844 even. The board results 811-843 (odd) carry the error code in
                // arg1 and the board or slot in arg2, as 218-238 do.
                case 810:
                    MdbPay.getInstance().closeCoolHeatSpring(msg.arg1);
                    break;
                case 811:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(373, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 812:
                    MdbPay.getInstance().setGlassHeat(msg.arg1, true);
                    break;
                case 813:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(374, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 814:
                    MdbPay.getInstance().setGlassHeat(msg.arg1, false);
                    break;
                case 815:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(375, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 816:
                    MdbPay.getInstance().setBuzzer(msg.arg1, true);
                    break;
                case 817:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(376, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 818:
                    MdbPay.getInstance().setBuzzer(msg.arg1, false);
                    break;
                case 819:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(377, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 820:
                    MdbPay.getInstance().setSpringSlot(msg.arg1);
                    break;
                case 821:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(378, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 822:
                    MdbPay.getInstance().setBeltsSlot(msg.arg1);
                    break;
                case 823:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(379, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 824:
                    MdbPay.getInstance().setSpringAllSlot(msg.arg1);
                    break;
                case 825:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(380, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 826:
                    MdbPay.getInstance().setBeltsAllSlot(msg.arg1);
                    break;
                case 827:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(381, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 828:
                    MdbPay.getInstance().setSingleSlot(msg.arg1);
                    break;
                case 829:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(382, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 830:
                    MdbPay.getInstance().setDoubleSlot(msg.arg1);
                    break;
                case 831:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(383, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 832:
                    MdbPay.getInstance().setSingleAllSlot(msg.arg1);
                    break;
                case 833:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(384, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 834:
                    MdbPay.getInstance().setTestMode(msg.arg1);
                    break;
                case 835:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(385, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 836:
                    MdbPay.getInstance().queryAddress(msg.arg1);
                    break;
                case 837:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(386, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 838:
                    MdbPay.getInstance().setLight(msg.arg1, msg.arg2, ((Integer) msg.obj).intValue());
                    break;
                case 839:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(387, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 840:
                case 842: {
                    int[] columnArt = (int[]) msg.obj;
                    // One case serves both codes. The last argument is true for 840 and false for
                    // 842, and column and art come from the int array in obj.
                    MdbPay.getInstance().setLatticeValid(msg.arg1, msg.arg2, columnArt[0], columnArt[1], 840 == msg.what);
                    break;
                }
                case 841:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(388, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 843:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(389, msg.arg1, msg.arg2, -1, getErrCodeMessageSpring(true, msg.arg1));
                    break;
                case 844:
                    // arg1 1 becomes true; 0, or any other value, becomes false.
                    MdbPay.getInstance().closeTrade(1 == msg.arg1);
                    break;
                case 845:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(390, msg.arg1, msg.arg2, -1, null);
                    break;

                default:
                    break;

            }

            // Runs after every case, default included, so TcnVendIF sees every dispatch message.
            // For 120 to 130 it gets the MsgTrade in place of the DriveCommand.
            TcnVendIF.getInstance()
                    .handleCommunicationMessage(msg);

        }
    }

    /**
     * Handles the codes from VendMdbControl, which received this handler in initialize. It only
     * turns them into UI messages, and unlike the other two handlers it passes nothing on to
     * TcnVendIF afterwards.
     */
    private class PayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 25:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(328, msg.arg1, msg.arg2, -1, (String) msg.obj);
                    break;

                case 26:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(329, msg.arg1, msg.arg2, -1, (String) msg.obj);
                    break;

                case 27:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    break;

                case 28: // 收到纸币
                    TcnVendIF.getInstance()
                            .sendMsgToUI(310, -1, -1, -1, (String) msg.obj);
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "CMD_RECIVE_PAPER_MONEY arg1: " + msg.arg1 + " msg.obj: " + (String) msg.obj);
                    break;

                case 29: // 收到硬币
                    TcnVendIF.getInstance()
                            .sendMsgToUI(311, -1, -1, -1, (String) msg.obj);
                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "CMD_RECIVE_COIN_MONEY arg1: " + msg.arg1 + " msg.obj: " + (String) msg.obj);
                    break;

                case 30:
                    // arg2 -1 marks the start and sends UI 313 followed by the balance. arg2 0
                    // marks the end: arg1 0 is success and anything else is failure, and both send
                    // the balance and then a text ending with the balance after a newline. Any
                    // other arg2 sends nothing.
                    if (msg.arg2 == -1) {
                        // 提示开始退币
                        TcnVendIF.getInstance()
                                .sendMsgToUI(313, -1, -1, -1, null);
                        TcnVendIF.getInstance()
                                .sendMsgToUI(312, -1, -1, -1, getBalance().toString());
                    } else if (msg.arg2 == 0) {
                        // 退款结束
                        if (msg.arg1 == 0) {
                            // 退款成功
                            String balance = getBalance().toString();
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(312, -1, -1, -1, balance);
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(313, 0, -1, -1, context.getString(R.string.board_notify_coinback_success)
                                            + "\n" + context.getString(R.string.board_ui_balance) + balance);

                        } else {
                            // 退款失败
                            String balance = getBalance().toString();
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(312, -1, -1, -1, balance);
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(313, 0, -1, -1, context.getString(R.string.board_notify_coinback_fail)
                                            + "\n" + context.getString(R.string.board_ui_balance) + balance);
                        }
                    }

                    break;

                case 31:
                    // Same steps as case 30 but with UI 314, and the start step sends no balance.
                    if (msg.arg2 == -1) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(314, -1, -1, -1, null);
                    } else if (msg.arg2 == 0) {
                        // 退款结束
                        if (msg.arg1 == 0) {
                            // 退款成功
                            String balance = getBalance().toString();
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(312, -1, -1, -1, balance);
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(314, 0, -1, -1, context.getString(R.string.board_notify_coinback_success)
                                            + "\n" + context.getString(R.string.board_ui_balance) + balance);
                        } else {
                            // 退款失败
                            String balance = getBalance().toString();
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(312, -1, -1, -1, balance);
                            TcnVendIF.getInstance()
                                    .sendMsgToUI(314, 0, -1, -1, context.getString(R.string.board_notify_coinback_fail)
                                            + "\n" + context.getString(R.string.board_ui_balance) + balance);
                        }
                    }
                    break;

                case 40: {
                    // 纸币短缺
                    TcnVendIF.getInstance()
                            .sendMsgToUI(318, -1, -1, -1, context.getString(R.string.board_mdb_short_change_paper));
                    TcnVendIF.getInstance()
                            .sendMsgToUI(312, -1, -1, -1, getBalance().toString());
                    break;
                }

                case 41: {
                    // 硬币短缺
                    TcnVendIF.getInstance()
                            .sendMsgToUI(319, -1, -1, -1, context.getString(R.string.board_mdb_short_change_coin));
                    TcnVendIF.getInstance()
                            .sendMsgToUI(312, -1, -1, -1, getBalance().toString());
                    break;
                }

                case 42: {
                    TcnVendIF.getInstance()
                            .sendMsgToUI(320, -1, -1, -1, context.getString(R.string.board_mdb_short_change));
                    TcnVendIF.getInstance()
                            .sendMsgToUI(312, -1, -1, -1, getBalance().toString());
                    break;
                }

                case 43:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(320, -1, -1, -1, context.getString(R.string.board_mdb_short_availab_change));
                    break;

                case 46: // 启动电子交易
                    Logger2.getInstance()
                            .info("VendControl", "CMD_START_CARD_PAY arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                    TcnVendIF.getInstance()
                            .sendMsgToUI(324, msg.arg1, msg.arg2, -1, (String) msg.obj);
                    break;

                case 47:
                    Logger2.getInstance()
                            .info("VendControl", "CMD_STOP_CARD_PAY");
                    TcnVendIF.getInstance()
                            .sendMsgToUI(325, msg.arg1, msg.arg2, -1, null);
                    break;

                case 48: {
                    int bonus_balance = msg.arg2;

                    TcnVendIF.getInstance()
                            .LoggerInfoForce("VendControl", "CMD_CARD_PAY_FINISH FAIL arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " msg.obj: " + msg.obj);

                    // arg1 0 sends UI 322 with 0, and any other value sends -1. arg2 is passed on
                    // as the bonus balance and obj as the text.
                    if (msg.arg1 == 0) {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(322, 0, bonus_balance, -1, (String) msg.obj);
                    } else {
                        TcnVendIF.getInstance()
                                .LoggerInfoForce("VendControl", "CMD_CARD_PAY_FINISH FAIL arg1: " + msg.arg1 + " arg2: " + msg.arg2);
                        TcnVendIF.getInstance()
                                .sendMsgToUI(322, -1, bonus_balance, -1, (String) msg.obj);
                    }
                    break;
                }

                case 50:
                    break;

                case 51:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(315, -1, -1, -1, context.getString(R.string.board_mdb_buy_contin_or_payout));
                    break;

                case 52:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(190, -1, -1, -1, context.getString(R.string.board_mdb_tips_changing));
                    break;

                case 53: {
                    TcnVendIF.getInstance()
                            .sendMsgToUI(312, -1, -1, -1, getBalance().toString());
                    break;
                }

                case 55:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(190, -1, -1, -1, context.getString(R.string.board_mdb_tips_chang_wait));
                    break;

                case 56:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(190, -1, -1, -1, context.getString(R.string.board_mdb_tips_changing));
                    break;

                case 57:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(190, -1, -1, -1, context.getString(R.string.board_mdb_tips_changing_paper));
                    break;

                case 60:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(190, -1, -1, -1, context.getString(R.string.board_mdb_uploading_card_pay));
                    break;

                case 90:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(1150, msg.arg1, msg.arg2, -1, context.getString(R.string.board_mdb_stoping_card_pay));
                    break;

                case 91:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(1151, msg.arg1, msg.arg2, -1, context.getString(R.string.board_mdb_reqing_card_pay));
                    break;

                case 92:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(1152, msg.arg1, msg.arg2, -1, context.getString(R.string.board_mdb_payout_and_latter_card_pay));
                    break;

                case 93:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(1153, msg.arg1, msg.arg2, -1, context.getString(R.string.board_mdb_waiting_pay_timeout_card_pay));
                    break;

                case 94:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(1154, msg.arg1, msg.arg2, -1, context.getString(R.string.board_mdb_remove_card));
                    break;

                case 96:
                    TcnVendIF.getInstance()
                            .sendMsgToUI(317, msg.arg1, msg.arg2, -1, (String) msg.obj);
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Runs ship requests, the auth and permission polls, test ranges and notices on this thread.
     * After each case, handled or not, the message goes to TcnVendIF.handleVendMessage.
     */
    class VendHandler extends Handler {

        private VendHandler() {
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

                case 28:
                    onEffectiveTimeEnd();
                    break;

                case 57:
                    onPayStart(msg.arg1);
                    break;

                case 63:
                    onTestSlotNo(msg.arg1, msg.arg2);
                    break;

                case 221:

                    // Until unlocked, each pass reloads the device ID, rereads auth and passes it
                    // to MdbPay. It then calls startVend, or reposts 221 in 10 s and sends 50000
                    // to dispatchHandler, which has no case for it. Once unlocked, a later 221
                    // starts MdbPay only if it is not already started.
                    if (!unlocked) {
                        saveDeviceId();

                        unlocked = TcnAuthSdk.getInstance().isAuth();
                        MdbPay.getInstance().setUnlocked(unlocked);
                        if (unlocked) {
                            Logger2.getInstance()
                                    .info("VendControl", "HANDLER_THREAD_VEND_STARED_DELAY m_bIsUnlock: " + unlocked);
                            MdbPay.getInstance().startVend();
                        } else {
                            // 未授权时继续定时检查
                            vendHandler.sendEmptyMessageDelayed(221, 10000);
                            dispatchHandler.sendEmptyMessage(50000);
                        }

                    } else {
                        if (!MdbPay.getInstance().isStarted()) {
                            MdbPay.getInstance().setUnlocked(unlocked);
                            Logger2.getInstance()
                                    .info("VendControl", "HANDLER_THREAD_VEND_STARED_DELAY 22 m_bIsUnlock: " + unlocked);
                            MdbPay.getInstance().startVend();
                        }
                    }

                    break;

                case 230: {
                    String info = (String) msg.obj;

                    // Unlike case 228, this case always shows the text and stores obj without a
                    // range check. An empty or null obj sends an empty string. tempReading gets
                    // the raw obj, not the display text.
                    if (info != null && info.length() > 0) {
                        info = context.getString(R.string.board_current_temperature) + info + "℃";

                        TcnVendIF.getInstance()
                                .sendMsgToUI(191, -1, -1, -1, info);
                    } else {
                        TcnVendIF.getInstance()
                                .sendMsgToUI(191, -1, -1, -1, "");
                    }

                    if (info != null && info.length() > 0) {
                        info.equals(tempReading);
                    }
                    tempReading = (String) msg.obj;

                    break;
                }

                case 231: // 出货
                    // Both wait branches repost 231 after 2000 ms with the same slot and text.
                    // Example: lastShipTime 10000 and now 11500 give a gap of 1500, under 2000, so
                    // the request returns at about 13500. The initial -1 never blocks the first
                    // request.
                    if (MdbPay.getInstance().isCannotShipNext(msg.arg1)) {
                        Logger2.getInstance()
                                .info("VendControl", "REQ_SHIP isCannotShipNext arg1: " + msg.arg1);
                        TcnUtils.sendArg1MessageDelayed(vendHandler, 231, msg.arg1, 2000L, msg.obj);
                    } else if (Math.abs(System.currentTimeMillis() - lastShipTime) < 2000) {
                        Logger2.getInstance()
                                .info("VendControl", "REQ_SHIP m_lShipLastTime: " + lastShipTime + " arg1: " + msg.arg1);
                        TcnUtils.sendArg1MessageDelayed(vendHandler, 231, msg.arg1, 2000L, msg.obj);
                    } else {
                        String methodAmountTradeNo = (String) msg.obj;
                        Logger2.getInstance()
                                .info("VendControl", "REQ_SHIP arg1: " + msg.arg1 + " methodAmountTradeNo: " + methodAmountTradeNo);
                        if (methodAmountTradeNo != null && methodAmountTradeNo.contains("|")) {
                            // 按照 | 符号分割成三个数据：1.method 2.amount 3.tradeNo
                            String[] split = methodAmountTradeNo.split("\\|", -1);
                            // Exactly three fields are required. An empty trade number stays a
                            // field ("120|3.50|" gives three), and shipIfAllowed makes a new one.
                            if (split.length == 3) {

                                // lastShipTime is set before shipIfAllowed, so even a request it
                                // refuses (not unlocked, locked, bad slot, duplicate) starts a new
                                // 2 s window. Text without "|" or with a field count other than
                                // three is dropped without updating it.
                                lastShipTime = System.currentTimeMillis();

                                String myMethod = split[0];
                                String myAmount = split[1];
                                String myTradeNo = split[2];

                                shipIfAllowed(msg.arg1, myMethod, myAmount, myTradeNo);

                            }

                        }

                    }

                    break;

                case 260:

                    // While permission is missing, UI 600 is sent with the permission request and
                    // the check repeats in 10 s. Once permission is granted, the device ID and
                    // auth are reloaded, but startVend is left to the 221 poll.
                    if (!TcnVendIF.getInstance()
                            .isHasPermission()) {
                        Logger2.getInstance().info("VendControl", "CMD_REQ_PERMISSION ");
                        TcnVendIF.getInstance()
                                .sendMsgToUI(600, -1, -1, -1, TcnVendIF.getInstance().getPermission());

                        // 发送延时消息
                        vendHandler.removeMessages(260);
                        vendHandler.sendEmptyMessageDelayed(260, 10000);
                    } else {
                        saveDeviceId();

                        unlocked = TcnAuthSdk.getInstance().isAuth();
                        MdbPay.getInstance().setUnlocked(unlocked);
                        Logger2.getInstance()
                                .info("VendControl", "CMD_REQ_PERMISSION " + readDeviceId(context) + " m_bIsUnlock: " + unlocked);
                    }

                    break;

                case 280:
                    // Shows the notice from showNotice with count from arg1 and the text from obj
                    // on the digit display.
                    DisplayManager.getInstance().show(msg.arg1, (String) msg.obj);
                    break;

                default:
                    break;

            }

            TcnVendIF.getInstance()
                    .handleVendMessage(msg);

        }

    }

}
