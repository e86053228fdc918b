/*
 * Talks to a serial-attached controller board: it builds binary request frames, hands them to a
 * SerialWriteThread, reassembles hex-string replies, and reports every outcome to an Android
 * Handler as Message codes. A single shared instance holds the state all paths depend on: the
 * reusable currentCmd, cmdType for the request awaiting a reply, nextCmdType for the follow-up
 * step, the reply buffer and the list of answering boards. Each public sender either queues a
 * fresh DriveCommand as message 110 when the link is running, or rebuilds currentCmd and writes a
 * frame at once; dispatchCommand later replays queued commands under their retry and timeout
 * limits. Cabinet open, test, close and select first send a data-exist query, and analyseCommand
 * uses nextCmdType on that reply to send the real frame or report the result. init must run first,
 * because handler and link stay null until then.
 */
package com.tallanor.springboard.drive;

import android.os.Handler;
import android.os.Message;

import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.engine.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DriveController {
	private static final String TAG = "DriveControlLattice";

	/**
	 * Created lazily by getInstance; every caller shares this one object and so shares currentCmd,
	 * cmdType and the reply buffer.
	 */
	private static DriveController instance = null;
	
	/**
	 * Holds the action that analyseCommand performs when the next data-exist (102) reply arrives;
	 * set to 107, 108, 109 or 113 by the matching sender and reset to -1 as soon as that reply is
	 * handled.
	 */
	private volatile int nextCmdType = -1;	//-1: 不等待; 
	/**
	 * Set just before each frame is written and handed by analyseStream to analyseCommand, so a
	 * reply is decoded by what was last sent, not by any byte in the reply; analyseCommand resets
	 * it to -1 once a frame passes its length and checksum checks.
	 */
	private volatile int cmdType = -1; 			//当前请求: -1:空闲 100:查询基本板 101:获取从机地址 102:获取数据是否存在 103:获取货道柜号 104:获取配置 105:配置1 106:配置2 107:控柜 108:测试控柜 113:关柜
	private volatile int retryCount = 0;
	private volatile boolean isStarted = false;
	private volatile boolean isQueryDone = false; 			//查询是否结束
	private volatile boolean hasPendingAck = false;
	private volatile boolean isPolling = false;
	private volatile boolean isFaultLatched = false;
	private volatile boolean isRetrying = false;
	private volatile boolean isAbortRequested = false;
	private volatile int pendingParam1 = -1;
	private volatile int pendingParam2 = -1;
	/**
	 * Written only by the cabinet-open senders, and only while the drive is enabled.
	 */
	private volatile long lastSelectTime = -1; //上次控货时间
	/**
	 * While true, every data-exist reply makes analyseCommand query the next address, walking up
	 * to 0x50 before the flag is cleared.
	 */
	private volatile boolean isQueryingAllSlots = false; //查询全部指定货道标志
	private volatile boolean enabled = false; //驱动功能是否打开
	private volatile boolean isInited = false; //驱动是否初始化了

	/**
	 * Accumulates reply text as hex characters, two per byte; writeData2 empties it before each
	 * request so a new reply is never joined to leftovers of an earlier one.
	 */
	private volatile StringBuffer readBuffer = new StringBuffer();
	/**
	 * Boards whose basic query answered with status 00, each stored once; the same list object is
	 * passed as obj in messages 100 and 111, so receivers see later additions and the clear done
	 * by resetSlotQuery.
	 */
	private volatile List<Integer> addressList = new ArrayList<Integer>();
	
	/**
	 * Receives every result and every delayed re-post; null until init, and the post and build
	 * helpers return early on null.
	 */
	private Handler handler = null;
	/**
	 * Shared, mutable command describing the request in flight; the build helpers overwrite it in
	 * place, so any message that must keep its values gets a new DriveCommand copy instead of this
	 * object.
	 */
	private volatile DriveCommand currentCmd = new DriveCommand();
	/**
	 * Writer thread created in init; its isRunning state decides whether a request is sent now or
	 * queued.
	 */
	private SerialWriteThread link = null;

	/**
	 * Synchronized so two threads calling at once cannot create two instances.
	 */
	public static synchronized DriveController getInstance() {
		if (instance == null) {
			instance = new DriveController();
		}

		return instance;
	}

	/**
	 * Runs its body only once; a second call logs and does nothing, even if a different handler is
	 * passed.
	 */
	public void init(Handler threadHandler) {
		Logger2.getInstance().debug(TAG, "init m_isInited: " + isInited);
		if (isInited == false)
		{
			isInited = true;

			// The handler is assigned before enabled becomes true, so methods guarded by enabled
			// can use handler without checking it for null.
			handler = threadHandler;
			link = new SerialWriteThread();
			link.setHandler(handler);
			link.startWriter();

			// init enables the drive: closes, status queries and the 10-minute poll (message 115) run
			enabled = true;
			int polltime = 10*60*1000; //缺省10分钟
			// Posted once here after 600000 ms (10 × 60 × 1000).
			handler.sendEmptyMessageDelayed(115, polltime);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Reports false when init has not run, letting dispatchCommand fall through to send methods
	 * that then return because link is null.
	 */
	public boolean isLinkBusy() {
		boolean isBusy = false;
		if (link != null)
		{
			isBusy = link.isRunning();
		}
		return isBusy;
	}
	
	public long getLastSelectTime() {
		return lastSelectTime;
	}
	
	/**
	 * Replays a queued command: first the retry limit, then the wall-clock timeout, and only then
	 * a send attempt, so an expired command is reported and never written. A failure posts 110
	 * with arg2 -1 and no obj, and for 107 or 108 also posts that code with arg2 1 and a copy of
	 * the command.
	 */
	public void dispatchCommand(DriveCommand cmd) {
		if (handler != null && cmd != null)
		{
			Logger2.getInstance().debug(TAG, "handleBusyMessage cmdType: " + cmd.getCmdType() + " slotNo: " + cmd.getSlotNo());
			// A count equal to the limit still dispatches; only a count above it fails, so with a
			// limit of 20 the failure is reported when the count reaches 21.
			if (cmd.getRetryCount() > cmd.getRetryLimit()) //超过次数返回
			{
				Message msgs = handler.obtainMessage();
				msgs.what = 110;
				msgs.arg1 = cmd.getCmdType();
				msgs.arg2 = -1;
				handler.sendMessage(msgs);

				// Status -1 is stored only on this retry path, before the copy is made, so the
				// copy carries it.
				cmd.setStatus(-1);
				if (107 == cmd.getCmdType())
				{
					Message msg = handler.obtainMessage();
					msg.what = 107;
					msg.arg1 = cmd.getSlotNo();
					msg.arg2 = 1;
					msg.obj = new DriveCommand(cmd);
					handler.sendMessage(msg);
				}else if(108 == cmd.getCmdType())
				{
					Message msg = handler.obtainMessage();
					msg.what = 108;
					msg.arg1 = cmd.getSlotNo();
					msg.arg2 = 1;
					msg.obj = new DriveCommand(cmd);
					handler.sendMessage(msg);
				}
		
				return;
			}
			
			long lSendTime = cmd.getSendTime();
			long lTaskTime = System.currentTimeMillis();
			// Age is measured from the command's creation time; Math.abs keeps a clock stepped
			// backwards from hiding an old command. For an open with a 10000 ms timeout, 50 ms
			// busy re-posts keep going until ten seconds have passed.
			if (cmd.getTimeout() < Math.abs(lTaskTime-lSendTime))
			{
				Message msgs = handler.obtainMessage();
				msgs.what = 110;
				msgs.arg1 = cmd.getCmdType();
				msgs.arg2 = -1;
				handler.sendMessage(msgs);
				if (107 == cmd.getCmdType())
				{
					Message msg = handler.obtainMessage();
					msg.what = 107;
					msg.arg1 = cmd.getSlotNo();
					msg.arg2 = 1;
					msg.obj = new DriveCommand(cmd);
					handler.sendMessage(msg);
				}
				else if(108 == cmd.getCmdType())
				{
					Message msg = handler.obtainMessage();
					msg.what = 108;
					msg.arg1 = cmd.getSlotNo();
					msg.arg2 = 1;
					msg.obj = new DriveCommand(cmd);
					handler.sendMessage(msg);
				}
					
				return;
			}
			
			// Incremented before the busy check, so every 50 ms re-post while the link is busy
			// counts as an attempt.
			cmd.setRetryCount(cmd.getRetryCount() + 1);
			
			if(isLinkBusy())
			{
				// Re-posts the same object, not a copy, so its retry count and creation time carry
				// over to the next pass.
				Message msg = handler.obtainMessage();
				msg.what = 110;
				msg.arg1 = cmd.getCmdType();
				msg.arg2 = cmd.getSerialType();	
				msg.obj = cmd;
				handler.sendMessageDelayed(msg, 50L);
			}
			else
			{
				if (107 == cmd.getCmdType())
				{
					// Opens go through sendCabinetOnWithTimeout so the command's own limit and
					// timeout are reused; if the link is busy again there, it queues a fresh
					// command whose count starts over.
					sendCabinetOnWithTimeout(cmd.getSerialType(), cmd.getSlotNo(), cmd.getAddrNo(), cmd.getBoardGroup(), cmd.getData1(), cmd.getData2(), cmd.getRetryCount(),  cmd.getRetryLimit(),  cmd.getTimeout());
				}
				else if (108 == cmd.getCmdType())
				{
					sendCabinetOnTest(cmd.getSerialType(), cmd.getSlotNo(), cmd.getAddrNo(), cmd.getBoardGroup());
				}
				else if (100 == cmd.getCmdType())
				{
					sendQueryBasic(cmd.getSerialType(), cmd.getBoardGroup());
				}
				else if (101 == cmd.getCmdType())
				{
					sendQueryAddress(cmd.getSerialType(), cmd.getBoardGroup());
				}
				else if (102 == cmd.getCmdType())
				{
					sendQueryDataExist(cmd.getSerialType(), cmd.getSlotNo(), cmd.getAddrNo(), cmd.getBoardGroup());
				}
				else if (103 == cmd.getCmdType())
				{
					sendQueryCabinetNo(cmd.getSerialType(), cmd.getSlotNo(), cmd.getAddrNo(), cmd.getBoardGroup());
				}
				else if (104 == cmd.getCmdType())
				{
					sendQueryDeviceInfo(cmd.getSerialType(), cmd.getParam1(), cmd.getParam2(), cmd.getBoardGroup());
				}
				else if (105 == cmd.getCmdType())
				{
					sendSetConfigOne(cmd.getSerialType(), cmd.getParam1(), cmd.getParam2(), cmd.getBoardGroup());
				}
				else if (106 == cmd.getCmdType())
				{
					sendSetConfigTwo(cmd.getSerialType(), cmd.getParam1(), cmd.getParam2(), cmd.getBoardGroup());
				}
				else if (109 == cmd.getCmdType())
				{
					sendSelectSlot(cmd.getSerialType(), cmd.getSlotNo(), cmd.getAddrNo(), cmd.getBoardGroup());
				}
				else if (113 == cmd.getCmdType())
				{
					sendCabinetOff(cmd.getSerialType(), cmd.getSlotNo(), cmd.getAddrNo(), cmd.getBoardGroup());
				}
			}
		}
	}

	/**
	 * Creates a new command stamped with the current time and queues it as message 110 after 50
	 * ms, the same route dispatchCommand uses when the link is busy; with no handler the request
	 * is dropped.
	 */
	public void postCommand(int serialType,int cmdType, int slotNo, int addrNo, int boardGroupNum, boolean isControl, byte boardGroup, long timeout, String value1) {
		if (handler == null)
		{
			return;
		}
		long lTaskTime = System.currentTimeMillis();
		DriveCommand cmd = new DriveCommand(serialType, cmdType, slotNo, addrNo, 0, boardGroupNum, -1, isControl, boardGroup, lTaskTime, timeout, value1);
		
		Message msg = handler.obtainMessage();
		msg.what = 110;
		msg.arg1 = cmdType;
		msg.arg2 = serialType;	
		msg.obj = cmd;
		handler.sendMessageDelayed(msg, 50L);
	}
	
	public void postCommandWithData(int serialType,int cmdType, int slotNo, int addrNo, int boardGroupNum, boolean isControl, byte boardGroup, long timeout, String value1, String value2) {
		if (handler == null)
		{
			return;
		}
		long lTaskTime = System.currentTimeMillis();
		DriveCommand cmd = new DriveCommand(serialType, cmdType, slotNo, addrNo, 0, boardGroupNum, -1, isControl, boardGroup, lTaskTime, timeout, value1, value2);
		
		Message msg = handler.obtainMessage();
		msg.what = 110;
		msg.arg1 = cmdType;
		msg.arg2 = serialType;
		msg.obj = cmd;
		handler.sendMessageDelayed(msg, 50L);
	}	

	/**
	 * The command's slot becomes slotNoSlave and its address slotNoSlave % 100, so slot 205 gives
	 * address 5. Returns the queued command so callers can attach parameters, or null when there
	 * is no handler.
	 */
	public DriveCommand postCommandWithAddr(int slotNoSlave,String value1, int serialType,int cmdType, int slotNo, int addrNo, int boardGroupNum, byte boardGroup, long timeout) {
		if (handler == null)
		{
			return null;
		}
		long lTaskTime = System.currentTimeMillis();
		DriveCommand cmd = new DriveCommand(serialType, cmdType, 0, slotNo, addrNo, boardGroupNum, boardGroup, lTaskTime, timeout);
		cmd.setSlotNo(slotNoSlave);
		cmd.setAddrNo(slotNoSlave % 100);
		cmd.setData(value1);
		
		Message msg = handler.obtainMessage();
		msg.what = 110;
		msg.arg1 = cmdType;
		msg.arg2 = serialType;
		msg.obj = cmd;
		handler.sendMessageDelayed(msg, 50L);
		return cmd;
	}
	
	/**
	 * Returns currentCmd itself after resetting it, creating it only if it is null, so the
	 * previous request's values are lost once this returns.
	 */
	public DriveCommand buildCommand(int serialType,int cmdType, int slotNo, int addrNo, int boardGroupNum, boolean isControl, byte boardGroup, long timeout, String value1) {
		long lTaskTime = System.currentTimeMillis();
		
		if(currentCmd == null)
		{
			currentCmd = new DriveCommand(serialType, cmdType, slotNo, addrNo, 0, boardGroupNum, -1, isControl, boardGroup, lTaskTime, timeout, value1);
		}//先有空的空间，再设置
		else
		{
			currentCmd.reset(serialType, cmdType, slotNo, addrNo, 0, boardGroupNum, -1, isControl, boardGroup, lTaskTime, timeout, value1);
		}//先有空的空间，再设置
		
		return currentCmd;
	}
	
	public DriveCommand buildCommandWithData(int serialType,int cmdType, int slotNo, int addrNo, int boardGroupNum, boolean isControl, byte boardGroup, long timeout, String value1, String value2) {
		long lTaskTime = System.currentTimeMillis();
		
		if(currentCmd == null)
		{
			currentCmd = new DriveCommand(serialType, cmdType, slotNo, addrNo, 0, boardGroupNum, -1, isControl, boardGroup, lTaskTime, timeout, value1, value2);
		}//先有空的空间，再设置
		else
		{
			currentCmd.reset(serialType, cmdType, slotNo, addrNo, 0, boardGroupNum, -1, isControl, boardGroup, lTaskTime, timeout, value1, value2);
		}//先有空的空间，再设置

		return currentCmd;
	}	
	
	/**
	 * Callers pass currentCmd.getSlotNo() and getData1() as arguments; Java evaluates them before
	 * reset runs, so the old slot and data survive into the rebuilt command.
	 */
	public DriveCommand buildCommandWithAddr(int slotNoSlave, String value1,int serialType,int cmdType, int slotNo, int addrNo, int boardGroupNum, byte boardGroup, long timeout) {
		long lTaskTime = System.currentTimeMillis();
		
		if(currentCmd == null)
		{
			currentCmd = new DriveCommand(serialType, cmdType, 0, slotNo, addrNo, boardGroupNum, boardGroup, lTaskTime, timeout);
		}//先有空的空间，再设置
		else
		{
			currentCmd.reset(serialType, cmdType, 0, slotNo, addrNo, boardGroupNum, boardGroup, lTaskTime, timeout);
		}
		
		currentCmd.setSlotNo(slotNoSlave);
		currentCmd.setAddrNo(slotNoSlave % 100);
		currentCmd.setData(value1);

		return currentCmd;
	}
	
    /**
     * nextInt(0xFF) yields 0 to 254, cast to a byte; these fill the random positions of request
     * frames.
     */
    private byte randomByte() {
        return (byte) (new Random().nextInt(0xFF));
    }

	public boolean isQueryingAllSlotsFlag() {
		return isQueryingAllSlots;
	}
	
	/**
	 * 选货：先查询指定货道数据是否存在
	 * @param serialType 
	 * @param slotNo 
	 * @param addrNo 
	 * @param boardGroup 
	 */
	public void sendSelectSlot(int serialType,int slotNo,int addrNo,byte boardGroup) 
	{
		if (link == null) {
			return;
		}

		if(link.isRunning()) {
			postCommand(serialType, 109, slotNo, addrNo, 20, false, boardGroup, 1000L, null);
		} else {
			// A select writes no select frame; it records 109 as the follow-up and sends a
			// data-exist query, and analyseCommand posts message 109 when the reply arrives.
			currentCmd = buildCommand(serialType,109, slotNo, addrNo, 20, false, boardGroup, 1000L, null);

			nextCmdType = 109;
			sendQueryDataExist(serialType, slotNo, addrNo, boardGroup);
		}
	}
	
  
	/**
	 * 控货发送命令
	 * @param serialType
	 * @param slotNo
	 * @param addrNo
	 * @param boardGroup
	 * @param runMode
	 * @param tradeNo
	 */
	public void sendCabinetOn(int serialType,int slotNo,int addrNo,byte boardGroup, String runMode, String tradeNo) 
	{
		if (link == null) {
			return;
		}

		if(link.isRunning()) {
			postCommandWithData(serialType, 107, slotNo, addrNo, 100, false, boardGroup, 10000L, runMode, tradeNo);
		} else {
			currentCmd = buildCommandWithData(serialType, 107, slotNo, addrNo, 100, false, boardGroup, 10000L, runMode, tradeNo);

			nextCmdType = 107;
			
			// Message 107 with arg2 -1 goes out before any frame is written, carrying a copy so
			// the later reset of currentCmd does not change what the receiver sees.
			Message msg = handler.obtainMessage();
			msg.what = 107;
			msg.arg1 = slotNo;
			msg.arg2 = -1;
			msg.obj = new DriveCommand(currentCmd);
			handler.sendMessage(msg);
			
			// Recording the time and cancelling the pending 114 status query happen only when
			// enabled; the query below is sent either way.
			if (enabled) {
				lastSelectTime = System.currentTimeMillis();
				cancelStatusQuery();
			}
			sendQueryDataExist(serialType, slotNo, addrNo, boardGroup);
		}
	}

	/**
	 * 控货重发，使用命令原有的重试上限和超时时间
	 */
	private void sendCabinetOnWithTimeout(int serialType,int slotNo,int addrNo,byte boardGroup, String runMode, String tradeNo, int retryCount, int retryLimit, long timeout) 
	{
		if (link == null) {
			return;
		}

		if(link.isRunning()) {
			postCommandWithData(serialType, 107, slotNo, addrNo, retryLimit, false, boardGroup, timeout, runMode, tradeNo);
		} else {
			currentCmd = buildCommandWithData(serialType, 107, slotNo, addrNo, retryLimit, false, boardGroup, timeout, runMode, tradeNo);

			nextCmdType = 107;
			
			Message msg = handler.obtainMessage();
			msg.what = 107;
			msg.arg1 = slotNo;
			msg.arg2 = -1;
			msg.obj = new DriveCommand(currentCmd);
			handler.sendMessage(msg);
			
			if (enabled) {
				lastSelectTime = System.currentTimeMillis();
				cancelStatusQuery();
			}
			sendQueryDataExist(serialType, slotNo, addrNo, boardGroup);
		}
	}
	
	/**
	 * 控货测试
	 * @param serialType 
	 * @param slotNo 
	 * @param addrNo 
	 * @param boardGroup 
	 */
	public void sendCabinetOnTest(int serialType,int slotNo,int addrNo,byte boardGroup) 
	{
		if (link == null) {
			return;
		}

		if(link.isRunning()) {
			postCommand(serialType, 108, slotNo, addrNo, 100, false, boardGroup, 6000L, null);
		} else {
			// Unlike the open path, the pending 114 status query is cancelled here whether or not
			// the drive is enabled.
			cancelStatusQuery();

			currentCmd = buildCommand(serialType,108, slotNo, addrNo, 100, false, boardGroup, 6000L, null);

			nextCmdType = 108;

			Message msg = handler.obtainMessage();
			msg.what = 108;
			msg.arg1 = slotNo;
			msg.arg2 = -1;
			msg.obj = new DriveCommand(currentCmd);
			handler.sendMessage(msg);

			sendQueryDataExist(serialType, slotNo, addrNo, boardGroup);
		}
	}

	/**
	 * 关柜发送命令
	 */
	public void sendCabinetOff(int serialType,int slotNo,int addrNo,byte boardGroup) 
	{
		// Returns before any queuing when the drive is disabled, so a close requested before init
		// is dropped, not deferred.
		if (!enabled) {
			return;
		}

		if (link == null) {
			return;
		}

		if(link.isRunning()) {
			postCommand(serialType,113, slotNo, addrNo, 200, false, boardGroup, 8000L, null);
		} else {
			currentCmd = buildCommand(serialType,113, slotNo, addrNo, 200, false, boardGroup, 8000L, null);

			nextCmdType = 113;
			Message msg = handler.obtainMessage();
			msg.what = 113;
			msg.arg1 = currentCmd.getSlotNo();
			msg.arg2 = -1;							
			currentCmd.setStatus(-1);
			// This message carries currentCmd itself rather than a copy, so later resets of
			// currentCmd show through to the receiver.
			msg.obj = currentCmd;
			handler.sendMessage(msg);
			
			sendQueryDataExist(serialType, slotNo, addrNo, boardGroup);
		}

	}

	/**
	 * 安排延迟查询货道信息
	 * @param serialType
	 * @param slotNo
	 * @param addrNo
	 * @param boardGroup
	 * @param timeoutSec 延迟秒数
	 */
	public void scheduleStatusQuery(int serialType, int slotNo, int addrNo, byte boardGroup, int timeoutSec) {
		// The enabled check also guards the handler, since enabled is set only after init stores
		// it.
		if (!enabled) {
			return;
		}
		DriveCommand cmd = new DriveCommand(serialType, 114, slotNo, addrNo, 0, 100, -1, false, boardGroup, System.currentTimeMillis(), 2000L, null);
		Message msg = handler.obtainMessage();
		msg.what = 114;
		msg.arg1 = slotNo;
		msg.obj = cmd;
		// Removing pending 114 messages first leaves at most one status query scheduled; the
		// newest call wins.
		handler.removeMessages(114);
		// The delay is timeoutSec × 1000 in int arithmetic, so 30 gives 30000 ms.
		handler.sendMessageDelayed(msg, timeoutSec * 1000);
	}

	/**
	 * Same as scheduleStatusQuery but reuses a command the caller already built, so its fields
	 * reach the receiver unchanged.
	 */
	public void scheduleStatusQueryFor(DriveCommand command, int timeoutSec) {
		if (!enabled) {
			return;
		}
		if (command == null) {
			return;
		}
		Message msg = handler.obtainMessage();
		msg.what = 114;
		msg.arg1 = command.getSlotNo();
		msg.obj = command;
		handler.removeMessages(114);
		handler.sendMessageDelayed(msg, timeoutSec * 1000);
	}

	private void cancelStatusQuery() {
		if (handler != null) {
			handler.removeMessages(114);
		}
	}
	
	/**
	 * 获取柜号
	 * @param serialType
	 * @param slotNo
	 * @param addrNo
	 * @param boardGroup
	 */
	public void sendQueryCabinetNo(int serialType,int slotNo,int addrNo,byte boardGroup) {
		if (link == null) {
			return;
		}
		
		if(link.isRunning()) {
			postCommand(serialType,103, slotNo, addrNo, 10, false, boardGroup, 500L, null);
		} else {
			currentCmd = buildCommand(serialType,103, slotNo, addrNo, 10, false, boardGroup, 500L, null);

			cmdType = 103;
			// A cabinet-number query clears any pending follow-up, so a data-exist style reply to
			// it is not taken as the second step of an open or close.
			nextCmdType = -1;

			// Third byte is (boardGroup + addrNo) × 2 truncated to a byte; boardGroup 1 and
			// address 5 give 12 (0x0C). Command byte 0x10 is shared with the data-exist query, and
			// only cmdType 103 tells the replies apart.
			byte[] frameBytes = { boardGroup, (byte) addrNo,
					(byte) ((boardGroup + addrNo) * 2), randomByte(), randomByte() };
			sendFrame(cmdType, (byte) 0x10, frameBytes);
		}
	}

	/**
	 * 写数据到串口
	 */
	public void writeData2(int cmd, byte[] data) {
		Logger2.getInstance().debug(TAG, "writeData() cmdType: " + cmd + " bytessMsg: " + TcnUtils.bytesToHexString(data));

		// Wait time given to the writer: 5000 ms for open and test-open, 10000 ms for close, 1000
		// ms for all else.
		long lTimeout = 1000L;
		if (107 == cmd || 108 == cmd) {
			lTimeout = 5000L;
		} else if (113 == cmd) {
			lTimeout = 10000L;
		}

		readBuffer.delete(0, readBuffer.length()); //需要清buf

		// The port comes from currentCmd, not from an argument, so currentCmd must already
		// describe this request; serial types outside 1 to 4 go to port 1.
		if (1 == currentCmd.getSerialType()) {
			link.sendRequest(1, cmd, lTimeout, data, false);
		} else if (2 == currentCmd.getSerialType()) {
			link.sendRequest(2, cmd, lTimeout, data, false);
		} else if (3 == currentCmd.getSerialType()) {
			link.sendRequest(3, cmd, lTimeout, data, false);
		} else if (4 == currentCmd.getSerialType()) {
			link.sendRequest(4, cmd, lTimeout, data, false);
		} else {
			link.sendRequest(1, cmd, lTimeout, data, false);
		}
	}

	/**
	 * Sums signed bytes in an int and keeps the low 8 bits, which equal the unsigned sum modulo
	 * 256; {0x01, 0x02, 0x06} gives 0x09.
	 */
	public byte sumBytes(byte[] data) {
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum += data[i];
		}
		return (byte) sum;
	}
	/**
	 * Returns 0 for null or empty input and the byte itself for one byte; otherwise XORs all bytes
	 * in order.
	 */
	private byte xorBytes(byte[] data) {
		if (data == null) return 0;
		int len = data.length;
		if (len == 0) return 0;
		if (len == 1) return data[0];
		byte result = data[0];
		for (int i = 1; i < len; i++) {
			result ^= data[i];
		}
		return result;
	}

	/**
	 * With an n-byte payload the frame is n + 6 bytes: 0x02, length, command, payload, payload
	 * sum, 0x03, then an XOR of everything before it. A 5-byte payload gives 11 bytes with length
	 * byte 7. Without a payload the frame is 5 bytes with no sum byte.
	 */
	private byte[] buildFrame(byte cmd, byte[] payload) {
		byte[] frameReq;
		if (payload != null) {
			frameReq = new byte[payload.length + 6];
			System.arraycopy(payload, 0, frameReq, 3, payload.length);
			frameReq[frameReq.length - 3] = sumBytes(payload);
		} else {
			frameReq = new byte[5];
		}
		frameReq[0] = 0x02;
		// The length byte is the frame size minus 4, which analyseStream reverses as (length + 4)
		// × 2 hex characters.
		frameReq[1] = (byte) (frameReq.length - 4);
		frameReq[2] = cmd;
		frameReq[frameReq.length - 2] = 0x03;

		byte[] bytes = new byte[frameReq.length - 1];
		System.arraycopy(frameReq, 0, bytes, 0, bytes.length);
		// The XOR covers every byte except itself, including header, length and trailer.
		frameReq[frameReq.length - 1] = xorBytes(bytes);
		return frameReq;
	}

	private void sendFrame(int qcmd, byte cmd, byte[] payload) {
		writeData2(qcmd, buildFrame(cmd, payload));
	}
	
	/**
	 * 获取从机地址
	 */
	public void sendQueryAddress(int serialType, byte boardGroup) {
		if (link == null) {
			return;
		}
		
		if(link.isRunning()) {
			// While queued, the slot and data of the current command are copied into the new one,
			// so the select in progress is not lost when this query runs later.
			postCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,101, 20, 1, 1, boardGroup, 2000L);
		} else {
			currentCmd = buildCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,101, 20, 1, 1, boardGroup, 2000L);

            cmdType = 101;

            // Address queries always target address 0x01, so the third byte is (boardGroup + 1) ×
            // 2; the basic query sends the same bytes, and only cmdType (101 or 100) tells their
            // replies apart.
            byte[] frameBytes = { boardGroup, (byte) 0x01,
                    (byte) ((boardGroup + 0x01) * 2), randomByte(), randomByte() };
            sendFrame(cmdType, (byte) 0x00, frameBytes);
		}
	}
	
	/**
	 * 获取基本板板号
	 * @param serialType
	 * @param boardGroup
	 */
	public void sendQueryBasic(int serialType, byte boardGroup) {
		if (link == null) {
			return;
		}
		
		if(link.isRunning()) {
			postCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,100, 20, 1, 1, boardGroup, 2000L);
		} else {
			currentCmd = buildCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,100, 20, 1, 1, boardGroup, 2000L);

            cmdType = 100;

            byte[] frameBytes = { boardGroup, (byte) 0x01,
                    (byte) ((boardGroup + 0x01) * 2), randomByte(), randomByte() };
            sendFrame(cmdType, (byte) 0x00, frameBytes);

			if(handler!= null)
			{
				// Any earlier 111 is removed first, so while analyseCommand chains queries from
				// board to board only the timer from the last query survives, firing 500 ms after
				// it with the shared addressList.
				handler.removeMessages(111);
				
				Message msg = handler.obtainMessage();
				msg.what = 111;
				msg.arg1 = serialType;
				msg.arg2 = toSlotNo(boardGroup);
				msg.obj = addressList;
				handler.sendMessageDelayed(msg, 500L);
			}
		}   
	}
	
	/**
	 * 查询指定货道的数据是否存在
	 * 
	 * @param slotNo
	 *            货道号
	 */
	private void sendQueryDataExist(int serialType, int slotNo, int addrNo, byte boardGroup) {
		if (link == null) {
			return;
		}

		// Unlike the public senders this one does not queue; when the link is busy the query is
		// not sent at all.
		if(link.isRunning()) {
			return;
		} 

		cmdType = 102;

		byte[] frameBytes = { boardGroup, (byte) addrNo,
				(byte) ((boardGroup + addrNo) * 2), randomByte(), randomByte() };
		sendFrame(cmdType, (byte) 0x10, frameBytes);
	}
	
	/**
	 * 获取从机内部信息
	 */
	public void sendQueryDeviceInfo(int serialType, int param1, int param2, byte boardGroup) 
	{
		if (link == null) {
			return;
		}
		
		if(link.isRunning()) {
			DriveCommand cmd = postCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,104, 20, 1, 1, boardGroup, 2000L);
			cmd.setPram1(param1);
			cmd.setPram2(param2);
		} else {
			currentCmd = buildCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,104, 20, 1, 1, boardGroup, 2000L);
			cmdType = 104;

			byte[] frameBytes = {boardGroup, (byte) param1, (byte) param2, 0x00, randomByte(), randomByte() };
			// Check byte is ((boardGroup + param1) × 2 + param2) × 4, truncated; boardGroup 1,
			// param1 2, param2 3 give (3 × 2 + 3) × 4 = 36 (0x24).
			frameBytes[3] = (byte) (((boardGroup + param1) * 2 + frameBytes[2]) * 4);
			sendFrame(cmdType, (byte) 0x20, frameBytes);
		}
	}    
	public void sendSetConfigOne(int serialType, int param1, int param2, byte boardGroup) {
		if (link == null) {
			return;
		}
		
		if(link.isRunning()) {
			DriveCommand cmd = postCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,105, 20, 1, 1, boardGroup, 2000L);
			cmd.setPram1(param1);
			cmd.setPram2(param2);
		} else {
			currentCmd = buildCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,105, 20, 1, 1, boardGroup, 2000L);
			cmdType = 105;

			// Saved here because analyseCommand reports these values with the 105 and 106 replies.
			pendingParam1 = param1;
			pendingParam2 = param2;

			byte[] frameBytes = { boardGroup, (byte) param1, (byte) param2, 0x01, 0x00,
					randomByte(), randomByte() };
			// Check byte is (((boardGroup + param1) × 2 + param2) × 4 + 0x01) × 8, truncated; with
			// 1, 2, 3 that is (36 + 1) × 8 = 296, stored as 0x28.
			frameBytes[4] = (byte) (((((boardGroup + param1) * 2 + frameBytes[2])
					* 4 + frameBytes[3])) * 8);
			sendFrame(cmdType, (byte) 0x30, frameBytes);
		}
	}
	public void sendSetConfigTwo(int serialType, int param1, int param2, byte boardGroup) {
		if (link == null) {
			return;
		}

		if(link.isRunning()) {
			DriveCommand cmd = postCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,106, 20, 1, 1, boardGroup, 2000L);
			cmd.setPram1(param1);
			cmd.setPram2(param2);
		} else {
			currentCmd = buildCommandWithAddr(currentCmd.getSlotNo(), currentCmd.getData1(), serialType,106, 20, 1, 1, boardGroup, 2000L);
			cmdType = 106;

			pendingParam1 = param1;
			pendingParam2 = param2;

			byte[] frameBytes = { boardGroup, (byte) param1, (byte) param2, 0x00, 0x00,
					randomByte(), randomByte() };
			// Same rule as config one but with 0x00 in the fourth byte, so 1, 2, 3 give 36 × 8 =
			// 288, stored as 0x20; both use command byte 0x30.
			frameBytes[4] = (byte) (((((boardGroup + param1) * 2 + frameBytes[2])
					* 4 + frameBytes[3])) * 8);
			sendFrame(cmdType, (byte) 0x30, frameBytes);
		}
	}	

  	/**
	 * 发送出货命令
	 * @param serialType
	 * @param slotNo
	 * @param addrNo
	 * @param boardGroup
	 */
	private void sendCabinetOnAck(int serialType,int slotNo ,int addrNo, byte boardGroup) 
	{
		if (link == null) {
			return;
		}

		// Called only from analyseCommand as the second step of an open; when the link is busy
		// nothing is sent or queued, and the open gets no reply of its own.
		if(link.isRunning()) {
			//不添加
		} else {
			cmdType = 107;

			byte[] frameBytes = { boardGroup, (byte) addrNo, randomByte(), randomByte(), 0x00,
					randomByte(), randomByte() };
			// Check byte folds both random bytes in: (((boardGroup + addrNo) × 2 + r1) × 4 + r2) ×
			// 8, truncated to a byte; command byte 0x40 is shared by open, test-open and close.
			frameBytes[4] = (byte) (((((boardGroup + addrNo) * 2 + frameBytes[2])
					* 4 + frameBytes[3])) * 8);
			sendFrame(cmdType, (byte) 0x40, frameBytes);
		}
	}
	
	/**
	 * 发送测试出货命令
	 * @param serialType
	 * @param slotNo
	 * @param addrNo
	 * @param boardGroup
	 */
	private void sendCabinetOnTestAck(int serialType,int slotNo,int addrNo,byte boardGroup) 
	{
		if (link == null) {
			return;
		}

		if(link.isRunning()) {
			//不添加
		} else {
			cmdType = 108;

			byte[] frameBytes = { boardGroup, (byte) addrNo, randomByte(), randomByte(), 0x00,
					randomByte(), randomByte() };
			frameBytes[4] = (byte) (((((boardGroup + addrNo) * 2 + frameBytes[2])
					* 4 + frameBytes[3])) * 8);
			sendFrame(cmdType, (byte) 0x40, frameBytes);
		}
	}
	
	private void sendCabinetOffAck(int serialType,int slotNo,int addrNo,byte boardGroup)
	{
		if (link == null) {
			return;
		}

		if(link.isRunning()) {
			//不添加
		} else {
			cmdType = 113;

			// The close frame adds 0x50 to the address, so address 3 is sent as 0x53, and the
			// check byte below is computed from that offset value rather than the raw address.
			byte[] frameBytes = { boardGroup, (byte) (addrNo + 0x50), randomByte(),
					randomByte(), 0x00, randomByte(), randomByte() }; // 0x50 用于关柜
			frameBytes[4] = (byte) (((((boardGroup + frameBytes[1]) * 2 + frameBytes[2])
					* 4 + frameBytes[3])) * 8);

			sendFrame(cmdType, (byte) 0x40, frameBytes);
		}
	}

	/**
	 * 获取当前选中货道信息
	 */
	public void requestSlotInfo(int serialType,int slotNoSlave,int addrSlotNo,byte boardGroup) 
	{
		if (link == null) {
			return;
		}
		
		Logger2.getInstance().debug(TAG, "reqSlotNoInfo() serptGrp: " + serialType + " slotNo: " + slotNoSlave + " addrSlotNo: " + addrSlotNo + " boardGrpNo: " + boardGroup);
		// The flag is raised before the boardGroup check, so a call with group -1 returns with it
		// already set.
		readBuffer.delete(0, readBuffer.length()); //需要清buf
		isQueryingAllSlots = true;
		
		if (-1 == boardGroup)
		{
			Logger2.getInstance().debug(TAG, "reqSlotNoInfo() boardGrpNo: " + boardGroup);
			return;
		}
		
		if(link.isRunning())
		{
			// The queued command takes data1 from the current command, while the direct path below
			// builds with null data.
			postCommand(serialType, 102, slotNoSlave, addrSlotNo, 20, false, boardGroup, 2000L, currentCmd.getData1());
		}
		else
		{ 
			currentCmd = buildCommand(serialType, 102, slotNoSlave, addrSlotNo, 20, false, boardGroup, 2000L, null);
			sendQueryDataExist(serialType, slotNoSlave, addrSlotNo, boardGroup);
		}

	}


	private void resetSlotQuery(int serialType,int slotNoSlave,int addrSlotNo,byte boardGroup) 
	{
		if (link == null)
		{
			return;
		}
		
		if(link.isRunning())
		{
			return;
		} else {
			// Forgets previously found boards before restarting the board-by-board basic query, so
			// addressList is rebuilt from the replies that follow; a busy link skips the reset
			// entirely.
			addressList.clear();
			readBuffer.delete(0, readBuffer.length()); //需要清buf
			sendQueryBasic(serialType, boardGroup);
		}
	}


    /**
     * Both getters read currentCmd, so they reflect whichever request was built or reset last.
     */
    public int getSerialType() {
		return currentCmd.getSerialType();
	}
	
	public byte getBoardGroup() {
		return currentCmd.getBoardGroup();
	}
	
    /**
     * 发送询问请求
     */
    public void sendQueryAllSlots(boolean flag, boolean control, int serialType, int slotNo, int addrNo, byte boardGroup)
    {
    	// Marks the query unfinished and schedules the first completion check as message 112 after
    	// 3 s, replacing any earlier check; a data-exist or basic reply with status 00 sets
    	// isQueryDone and cancels it.
    	isQueryingAllSlots = true;
        isQueryDone = false;
        currentCmd = buildCommand(serialType,112, slotNo, addrNo, 10, false, boardGroup, 1000L, null);
        
        if(handler != null)
        {
        	Message msg = handler.obtainMessage();
        	msg.what = 112;
			if (control)
			{
				// In control mode the check object starts with a retry limit of 0, which the
				// checks in sendGetData raise step by step.
				currentCmd.setRetryLimit(0);
				currentCmd.setControl(control);
			}
        	currentCmd.setFlag(flag);
            // a copy: the re-queries rebuild currentCmd, and the check keeps its own control and counter
            msg.obj = new DriveCommand(currentCmd);
        	handler.removeMessages(112);
        	  
            handler.sendMessageDelayed(msg, 3000L);
        }
    }

	private void cancelQueryAllSlots() {
		if (handler != null) {
			handler.removeMessages(112);
		}
	}
	
	/**
	 * 判断是否查询完成发送命令
	 */
	public void sendGetData(DriveCommand cmdGet) {
		if (handler == null || cmdGet == null) {
			return;
		}

		Logger2.getInstance().debug(TAG,
				"sendCmdGetData getSerialType: " + cmdGet.getSerialType() + " getBoardGrp: " + cmdGet.getBoardGroup() + " isControl: "+ cmdGet.isControl() + " getValueInt: " + cmdGet.getCounter() );

		// Three outcomes: a reply already arrived, so the pending check is cancelled; a control
		// query that has passed the counter limit of 2 gives up and posts 102 with arg1 -1 and
		// flag false; otherwise the query is sent again and another check is scheduled.
		if (isQueryDone) {
			cancelQueryAllSlots();
		} else if (cmdGet.isControl() && cmdGet.getCounter() > 2) {
			cancelQueryAllSlots();
			if (handler != null) {
				isQueryingAllSlots = false;
				Message msg = handler.obtainMessage();
				msg.what = 102;
				msg.arg1 = -1;
				cmdGet.setFlag(false);
				msg.obj = cmdGet;
				handler.sendMessage(msg);
			}
		} else {
			// Group queries restart the basic-board walk, and others re-ask the single slot, which
			// also turns address walking back on.
			if (cmdGet.isGroupQuery()) {
				resetSlotQuery(cmdGet.getSerialType(),
						cmdGet.getSlotNo(), cmdGet.getAddrNo(), cmdGet.getBoardGroup());
			} else {
				requestSlotInfo(cmdGet.getSerialType(),
						cmdGet.getSlotNo(), cmdGet.getAddrNo(), cmdGet.getBoardGroup());
			}

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 112;
				// In control mode counter + 1 is stored through setRetryLimit and also put in arg1
				// before the check is rescheduled.
				if (cmdGet.isControl()){
					cmdGet.setRetryLimit(cmdGet.getCounter() + 1); //增加次数
					msg.arg1 = cmdGet.getCounter();
				}

				msg.obj = cmdGet;

				handler.removeMessages(112);
				// Any earlier 112 is removed so only one check is pending, due 10 s after this
				// resend.
				handler.sendMessageDelayed(msg, 10000L); //重发后超时10s
			}
		}

	}
	

	/**
	 * Null yields 0; "00" to "06" map directly and anything else is parsed as hex, so "0A" gives
	 * 10 and non-hex text throws, which analyseStream catches by clearing its buffer.
	 */
	private int parseSerialHex(String bhex)
	{
		int value = 0;
		if(bhex == null)
			return value;
		if(bhex.equals("00"))
			value = 0;
		else if(bhex.equals("01"))
			value = 1;
		else if(bhex.equals("02"))
			value = 2;
		else if(bhex.equals("03"))
			value = 3;
		else if(bhex.equals("04"))
			value = 4;
		else if(bhex.equals("05"))
			value = 5;
		else if(bhex.equals("06"))
			value = 6;
		else
		{
			value = Integer.parseInt(bhex, 16);
		}
		return value;
	}

	/**
	 * 解析一帧回复数据
	 * @param iCmdType 类型
	 * @param strCmdData 数据
	 */
	private void analyseCommand(int iCmdType, String strCmdData)
	{
		Logger2.getInstance().info(TAG, "commondAnalyse() cmdType: " + iCmdType + " cmdData: " + strCmdData);
		if (strCmdData == null){
			Logger2.getInstance().error(TAG, "commondAnalyse() cmdData null");
			return;
		}

		int iCmdLength = strCmdData.length();
		// Accepts 20 to 26 hex characters, frames of 10 to 13 bytes carrying 4 to 7 payload bytes,
		// since a frame is (payload + 6) × 2 characters.
		if (iCmdLength < 20 || iCmdLength > 26)
		{
			Logger2.getInstance().error(TAG, "commondAnalyse() iCmdLength: " + iCmdLength);
			return;
		}

		// The sum is taken over the payload characters after 02, length and command, and compared
		// with the byte just before 03; in a 22-character frame the payload spans characters 6 to
		// 16 and the sum sits at 16 to 18.
		String strCheck = HexChecksum.checksum(strCmdData.substring(6, iCmdLength-6)); //检验和计算
		if(!(strCmdData.substring(iCmdLength-6, iCmdLength-4).equalsIgnoreCase(strCheck)))
		{
			Logger2.getInstance().error(TAG, "commondAnalyse() strCheck: " + strCheck);
			return;
		}

		// The pending type and the busy flag are cleared before any branch below writes a
		// follow-up frame, and those senders set cmdType again.
		cmdType = -1; //表示本次回复命令接收完成
		link.setBusy(false); //回复命令接收完成，可以接收讯息了

		// iAddr is the first payload byte; the follow-up branches compare it with the board group
		// to decide whether the reply belongs to the request in flight.
		String strAddrHex = strCmdData.substring(6, 8);
		int iAddr = Integer.valueOf(strAddrHex, 16);
		if (100 == iCmdType) //查询从机地址和板号
		{
			Message msg = handler.obtainMessage();
			msg.what = 100;
			msg.arg1 = currentCmd.getSerialType();
			String strFaultStatus = strCmdData.substring(10, 12);
			Logger2.getInstance().debug(TAG, "commondAnalyse() CMD_QUERY_BASIC addrHex: " + strAddrHex + " faultStatus: " + strFaultStatus);

			// Status 00 ends the completion check, records the board once, and queries the next
			// board while the address is below 0x09, so a reply from board 3 triggers board 4 and
			// board 9 ends the chain.
			if (strFaultStatus.equals("00"))
			{
				isQueryDone = true;
				cancelQueryAllSlots();
				msg.arg2 = 0;
				if (!addressList.contains(iAddr)){
					addressList.add(iAddr);
				}//需要把查到的有效地址存放到列表
				
				
				if(iAddr < 0x09) //继续查询下一个地址
				{
					byte addrBoard = Integer.valueOf(iAddr + 0x01).byteValue();
					sendQueryBasic(currentCmd.getSerialType(), addrBoard);
				}
			}
			else if (strFaultStatus.equals("01"))
			{
				msg.arg2 = 1;
			}
			else if (strFaultStatus.equals("02"))
			{
				msg.arg2 = 2;
			}
			else if (strFaultStatus.equals("04"))
			{
				msg.arg2 = 4;
			}
			// Any status other than 00, 01, 02 or 04 leaves arg2 at the obtained message's default
			// of 0.
			msg.obj = addressList;
			
			handler.sendMessage(msg);
		}
		else if (101 == iCmdType)
		{
			Message msg = handler.obtainMessage();
			msg.what = 101;
			msg.arg1 = iAddr;
			String strFaultStatus = strCmdData.substring(10, 12);
			Logger2.getInstance().debug(TAG, "commondAnalyse() CMD_QUERY_ADDRESS addrHex: " + strAddrHex + " faultStatus: " + strFaultStatus);
			
			if (strFaultStatus.equals("00"))
			{
				msg.arg2 = 0;
			}
			else if (strFaultStatus.equals("01"))
			{
				msg.arg2 = 1;
			}
			else if (strFaultStatus.equals("02"))
			{
				msg.arg2 = 2;
			}
			else if (strFaultStatus.equals("04"))
			{
				msg.arg2 = 4;
			}
			msg.obj = strFaultStatus;
			
			handler.sendMessage(msg);
		}
		else if (102 == iCmdType)
		{
			isQueryDone = true; //查询结束
			cancelQueryAllSlots();
		
			// The second payload byte says whether slot data exists; only "01" counts as present.
			String strDataExist = strCmdData.substring(8, 10);
			Logger2.getInstance().debug(TAG, "commondAnalyse() dataExist: " + strDataExist + " getSlotNo: " + currentCmd.getSlotNo() + " getAddrNum: " + currentCmd.getAddrNo() + " m_iNextCmd: " + nextCmdType + " iAddr: " + iAddr);
			boolean isDataExist = strDataExist.equals("01");
			boolean flag = false; //选货、控货、测试控货时为true
			if (isDataExist) //存在数据
			{
				if (109 == nextCmdType)
				{
					nextCmdType = -1;
					if (currentCmd.getSlotNo() > 0) {
						// A select answers with message 109 only when the reply's board matches;
						// otherwise it only logs, yet the follow-up is still consumed and flag is
						// still set.
						if(Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGroup()) {
							Message msg = handler.obtainMessage();
							msg.what = 109;
							msg.arg1 = currentCmd.getSlotNo();
							msg.arg2 = 0;
							handler.sendMessage(msg); 
							currentCmd.setSlotNo(0);
						} else {
							Logger2.getInstance().error(TAG, "commondAnalyse() CMD_SELECT_SLOTNO getBoardGrp: " + currentCmd.getBoardGroup());
						}
					}
					flag = true;
				}
				else if (107 == nextCmdType)
				{
					Logger2.getInstance().debug(TAG, "commondAnalyse() getSlotNo: " + currentCmd.getSlotNo() + " getBoardGrp: " + currentCmd.getBoardGroup()
 + " getTradeNo: " + currentCmd.getData2());
					nextCmdType = -1;
					// When data exists and the board matches, the open frame is written now; a
					// mismatch reports the open as failed with arg2 1 on a copy and clears the
					// slot number.
					if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGroup())
					{
						sendCabinetOnAck(currentCmd.getSerialType(), currentCmd.getSlotNo(), currentCmd.getAddrNo(), currentCmd.getBoardGroup());
					}
					else {
						nextCmdType = -1;
						if (currentCmd.getSlotNo() > 0) {
							Message msg = handler.obtainMessage();
							msg.what = 107;
							msg.arg1 = currentCmd.getSlotNo();
							msg.arg2 = 1;
							currentCmd.setStatus(0);
							msg.obj = new DriveCommand(currentCmd);
							handler.sendMessage(msg);
							currentCmd.setSlotNo(0);
						}
					}
					flag = true;
				}
				else if (108 == nextCmdType)
				{
					Logger2.getInstance().debug(TAG, "commondAnalyse() getSlotNo: " + currentCmd.getSlotNo() + " getBoardGrp: " + currentCmd.getBoardGroup());
					nextCmdType = -1;
					if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGroup())
					{
						sendCabinetOnTestAck(currentCmd.getSerialType(), currentCmd.getSlotNo(), currentCmd.getAddrNo(), currentCmd.getBoardGroup()); 
					}
					else {
						nextCmdType = -1;
						if (currentCmd.getSlotNo() > 0) {
							Message msg = handler.obtainMessage();
							msg.what = 108;
							msg.arg1 = currentCmd.getSlotNo();
							msg.arg2 = 1;
							currentCmd.setStatus(0);
							msg.obj = new DriveCommand(currentCmd);
							handler.sendMessage(msg);
							currentCmd.setSlotNo(0);
						}
					}
					flag = true;
				}
				else if (113 == nextCmdType)
				{
					nextCmdType = -1;
					// The close frame goes out on a matching board whether or not data exists; a
					// mismatch posts 113 with arg2 0 on currentCmd itself.
					if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGroup()) //相等才有效
					{
						sendCabinetOffAck(currentCmd.getSerialType(), currentCmd.getSlotNo(), currentCmd.getAddrNo(), currentCmd.getBoardGroup());
					} else {
						nextCmdType = -1;
						if (currentCmd.getSlotNo() > 0) {
							Message msg = handler.obtainMessage();
							msg.what = 113;
							msg.arg1 = currentCmd.getSlotNo();
							msg.arg2 = 0;
							currentCmd.setStatus(0);
							msg.obj = currentCmd;
							handler.sendMessage(msg);
							currentCmd.setSlotNo(0);
						}
					}
				}

			}
			else //没有数据
			{
				// With no data, a select on a matching board gets arg2 -1, and an open on a
				// matching board is reported failed; on a board mismatch both only log.
				if (109 == nextCmdType)
				{
					nextCmdType = -1;
					if (currentCmd.getSlotNo() > 0) {
						if(Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGroup()) {
							Message msg = handler.obtainMessage();
							msg.what = 109;
							msg.arg1 = currentCmd.getSlotNo();
							msg.arg2 = -1; //没有找到相应货道板或者找到了没有相应板子数据
							handler.sendMessage(msg); 
							currentCmd.setSlotNo(0);
						} else {
							Logger2.getInstance().error(TAG, "commondAnalyse() STATUS_DO_SELECT not exit getBoardGrp: " + currentCmd.getBoardGroup());
						}
					}
					flag = true;
				}
				else if (107 == nextCmdType)
				{
					nextCmdType = -1;
					if (currentCmd.getSlotNo() > 0) {
						if(Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGroup()) {
							Message msg = handler.obtainMessage();
							msg.what = 107; 
							msg.arg1 = currentCmd.getSlotNo();
							msg.arg2 = 1;
							currentCmd.setStatus(0);
							msg.obj = new DriveCommand(currentCmd);
							handler.sendMessage(msg);
							currentCmd.setSlotNo(0);
						} else {
							Logger2.getInstance().error(TAG, "commondAnalyse() not exist getSlotNo: " + currentCmd.getSlotNo() + " m_bGroupNumber: " + currentCmd.getBoardGroup());
						}
					}
					flag = true;
				}
				else if (108 == nextCmdType)
				{
					Logger2.getInstance().debug(TAG, "commondAnalyse() not exist getSlotNo: " + currentCmd.getSlotNo() + " getBoardGrp: " + currentCmd.getBoardGroup());
					nextCmdType = -1;
					// Unlike the open, a test-open on a matching board still writes its frame when
					// no data exists.
					if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGroup())
					{
						sendCabinetOnTestAck(currentCmd.getSerialType(), currentCmd.getSlotNo(), currentCmd.getAddrNo(), currentCmd.getBoardGroup());
					}
					else {
						nextCmdType = -1;
						if (currentCmd.getSlotNo() > 0) {
							Message msg = handler.obtainMessage();
							msg.what = 108;
							msg.arg1 = currentCmd.getSlotNo();
							msg.arg2 = 1;
							currentCmd.setStatus(0);
							msg.obj = new DriveCommand(currentCmd);
							handler.sendMessage(msg);
							currentCmd.setSlotNo(0);
						}
					}
					flag = true;
				}
				else if (113 == nextCmdType)
				{
					nextCmdType = -1;
					if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGroup()) {
						sendCabinetOffAck(currentCmd.getSerialType(), currentCmd.getSlotNo(), currentCmd.getAddrNo(), currentCmd.getBoardGroup());
					} else {
						nextCmdType = -1;
						if (currentCmd.getSlotNo() > 0) {
							Message msg = handler.obtainMessage();
							msg.what = 113;
							msg.arg1 = currentCmd.getSlotNo();
							msg.arg2 = 0;
							currentCmd.setStatus(0);
							msg.obj = currentCmd;
							handler.sendMessage(msg);
							currentCmd.setSlotNo(0);
						}
					}
				}
			}
			  
			//转发查询数据及结果
			Message msg = handler.obtainMessage();
			msg.what = 102;
			// arg1 is read before the address walk below advances the slot, but obj is currentCmd
			// itself, so the receiver sees the advanced slot and address.
			msg.arg1 = currentCmd.getSlotNo();
			if (isDataExist) {
				msg.arg2 = 0;
			} else {
				msg.arg2 = 255;
			}
			currentCmd.setFlag(flag);
			msg.obj = currentCmd;
			
			isQueryDone = true;
			if (isQueryingAllSlots) { 
				// Walks one address at a time: after address 5 answers, address 6 and the next
				// slot are queried; once address 0x50 answers, both are zeroed and the walk stops.
				if (currentCmd.getAddrNo() < 0x50) //依次轮巡到地址0x50为止
				{
					currentCmd.setAddrNo(currentCmd.getAddrNo() + 1);
					currentCmd.setSlotNo(currentCmd.getSlotNo() + 1);
					sendQueryDataExist(currentCmd.getSerialType(), currentCmd.getSlotNo(), currentCmd.getAddrNo(), currentCmd.getBoardGroup());
				} else {
					currentCmd.setAddrNo(0);
					currentCmd.setSlotNo(0);
					
					link.setBusy(false);
					isQueryingAllSlots = false;
				}
			}

			handler.sendMessage(msg);
			Logger2.getInstance().debug(TAG, "commondAnalyse() end not m_bQueryingAllSlotNo: " + isQueryingAllSlots + " m_iCmdType: " + cmdType);
		}
		else if (103 == iCmdType)
		{
			String strDataExist = strCmdData.substring(8, 10);
			Logger2.getInstance().debug(TAG, "commondAnalyse() CMD_QUERY_CABINETNO dataExist: " + strDataExist);
			
			Message msg = handler.obtainMessage();
			msg.what = 103;
			msg.arg1 = currentCmd.getSlotNo();
			if (strDataExist.equals("01")) 
			{
				msg.arg2 = 0;
			}
			else
			{
				msg.arg2 = 255;
			}
			
			handler.sendMessage(msg);
		}
		else if (104 == iCmdType)
		{
			Message msg = handler.obtainMessage();
			msg.what = 104;
			msg.arg1 = iAddr;
			
			handler.sendMessage(msg);
		}
		else if (105 == iCmdType)
		{
			Message msg = handler.obtainMessage();
			msg.what = 105;
			msg.arg1 = iAddr;
			// pendingParam1 and pendingParam2 are saved when the config frame is sent, because the
			// reply does not carry these values back.
			msg.arg2 = pendingParam2;
			msg.obj = pendingParam1;
			
			handler.sendMessage(msg);
		}
		else if (106 == iCmdType)
		{
			Message msg = handler.obtainMessage();
			msg.what = 106;
			msg.arg1 = iAddr;
			msg.arg2 = pendingParam2;
			msg.obj = pendingParam1;
			
			handler.sendMessage(msg);
		}
		else if (107 == iCmdType)
		{
			String shipStatus = strCmdData.substring(8, 10); //取2位数值
			Logger2.getInstance().debug(TAG, "commondAnalyse() CMD_CABINETNO_ON getSlotNo : " + currentCmd.getSlotNo() + " shipStatus: " + shipStatus);
		
			Message msg = handler.obtainMessage();
			msg.what = 107;
			msg.arg1 = currentCmd.getSlotNo();
			
			// Status values 0 and 4 report success as arg2 0; any other value reports 1.
			int data = parseSerialHex(shipStatus); 
			if (data == 0 || data == 4) {
				msg.arg2 = 0;
			} else {
				msg.arg2 = 1;
			}
			
			// Status 0 is set before the copy, so the copy carries it while currentCmd keeps later
			// changes separate.
			currentCmd.setStatus(0); 
			msg.obj = new DriveCommand(currentCmd);
			handler.sendMessage(msg);
		}
		else if (108 == iCmdType)
		{
			String shipStatus = strCmdData.substring(8, 10); //取2位数值
			Logger2.getInstance().debug(TAG, "commondAnalyse() CMD_CABINETNO_ON_TEST getSlotNo : " + currentCmd.getSlotNo() + " shipStatus: " + shipStatus);
			
			Message msg = handler.obtainMessage();
			msg.what = 108;
			msg.arg1 = currentCmd.getSlotNo();
			
			int data = parseSerialHex(shipStatus); 
			if (data == 0 || data == 4) {
				msg.arg2 = 0;
			} else {
				msg.arg2 = 1;
			}
			
			currentCmd.setStatus(0);
			msg.obj = new DriveCommand(currentCmd);
			handler.sendMessage(msg);
		}
		else if (113 == iCmdType)
		{
			String shipStatus = strCmdData.substring(8, 10);
			Logger2.getInstance().debug(TAG, "commondAnalyse() CMD_CABINETNO_OFF getSlotNo : " + currentCmd.getSlotNo() + " shipStatus: " + shipStatus);
			
			Message msg = handler.obtainMessage();
			msg.what = 113;
			msg.arg1 = currentCmd.getSlotNo();
	
			int data = parseSerialHex(shipStatus); 
			if (data == 0 || data == 4) {
				msg.arg2 = 1;
			} else {
				msg.arg2 = 1;
			}
			
			currentCmd.setStatus(0);
			msg.obj = currentCmd;
			handler.sendMessage(msg);
		}
		
	}

	public void analyseStream(String strData)
	{
		// Null or empty input is logged and ignored, leaving the buffer as it was.
		if(strData == null || strData.length() <= 0) {
			Logger2.getInstance().error(TAG, "protocolAnalyse() strCmdData: " + strData + " m_read_sbuff: " + readBuffer);
			return;
		}
		readBuffer.append(strData);

		// Twenty characters, ten bytes, is the smallest reply analyseCommand accepts, so nothing
		// is parsed before that much has arrived.
		final int FRAME_MIN = 5 + 15;
		if(readBuffer.length() < FRAME_MIN) {
			return;
		}

		try
		{
			while (true)
			{
				if(readBuffer.length() < FRAME_MIN) {
					break;
				}

				// 1) 找帧头 02（字符串模式）
				int iFrameStart = readBuffer.indexOf("02");
				if (iFrameStart < 0) {
					readBuffer.delete(0, readBuffer.length());
					return;
				}

				// 2) 找帧尾 03（字符串模式，出现多个只取第一个）
				int iFrameEnd = readBuffer.indexOf("03");
				// The first "03" anywhere in the buffer is used, even one before the frame start
				// or inside the payload text, only to decide whether enough data has arrived to
				// try.
				if (iFrameEnd < 0) {
					return; // 等待后续拼包
				}

				// Requires the two characters after the 03 marker, the XOR byte, to be present as
				// well.
				if (readBuffer.length() < iFrameEnd + 4) {
					return; // 尾标记后的数据还没到全，等数据
				}

				// Text before the frame start is discarded for good.
				readBuffer.delete(0, iFrameStart);

				// 3) 读取长度：02后面的2个hex字符为长度字节，整帧字节数为长度+4
				int iLength = Integer.valueOf(readBuffer.substring(2, 4), 16);

				// 4) 计算这一帧在 readBuffer 中需要的总长度（字符数）
				int iFrameCharLen = (iLength + 4) * 2;
				// A length byte of 07 needs (7 + 4) × 2 = 22 characters; with fewer, the partial
				// frame stays in the buffer for the next call.
				if (readBuffer.length() < iFrameCharLen) {
					Logger2.getInstance().debug(TAG, "protocolAnalyse() iLength: " + iLength);
					return; // 数据不够整帧，等下次
				}

				// 5) 截取完整一帧（按长度）
				String strCmdData = readBuffer.substring(0, iFrameCharLen);

				// 6) 倒数第二个字节必须是 03
				if (!strCmdData.substring(strCmdData.length() - 4,strCmdData.length() - 2).equals("03")){
					// Searching from index 2 skips the rejected 02 itself, so the loop cannot stop
					// on the same bad start twice.
					int next = readBuffer.indexOf("02", 2); // 从第2位开始找下一帧头部
					if (next < 0) {
						readBuffer.delete(0, readBuffer.length());
						return; // 缓冲区里已没有帧头，清空后等待新数据
					}

					readBuffer.delete(0, next);           // 删掉“坏头”
					continue;
				}

				// 7) 解析这一帧
				analyseCommand(cmdType, strCmdData);

				// 8) 只删除“这一帧”，后面的残片继续留在 readBuffer 里
				if (readBuffer.length() > strCmdData.length())
				{
					// Removes only the parsed frame so a following frame in the same chunk is
					// handled by the next pass; if nothing is left, the buffer is emptied and the
					// loop ends.
					readBuffer.delete(0,strCmdData.length());
				}
				else{
					readBuffer.delete(0, readBuffer.length());
					break;
				}

				// 继续检查剩余数据里是否还有下一帧
			}
		}catch (Exception e) {
			// Any exception while parsing, such as non-hex length characters, empties the whole
			// buffer so the next reply starts clean.
			e.printStackTrace();
			if (readBuffer != null) {
				readBuffer.delete(0, readBuffer.length());
			}
			Logger2.getInstance().error(TAG, "protocolAnalyse() Exception e: " + e);
		}
	}
	
	
	/**
	 * Board groups 0 to 9 map to the same number, and any other value, including negative bytes,
	 * maps to -1.
	 */
	private int toSlotNo(byte boardGroup)
	{
		int result = 0;
        switch (boardGroup) {
		case 0:
			result =0;
			break;
		case 1:
			result =1;
			break;
		case 2:
			result =2;
			break;
		case 3:
			result =3;
			break;
		case 4:
			result =4;
			break;
		case 5:
			result =5;
			break;
		case 6:
			result =6;
			break;
		case 7:
			result =7;
			break;
		case 8:
			result =8;
			break;
		case 9:
			result =9;
			break;
		default:
			result = -1;
			break;
		}
		
        return result;
	}
}
