/*
 * Frames outgoing commands for a serial-attached drive board, sends them through a
 * SerialWriteThread, and reassembles the hex text of incoming data into complete reply frames.
 * startThread starts a HandlerThread whose looper owns the MessageDispatcher. That dispatcher is
 * handed to SerialPortController, so received bytes come back as messages 70, 74, 75, 76 and 80
 * and are parsed on that thread. A typical send is buildCommand to fill pendingCmd, then
 * sendCommand or writeData. Hooks with do-nothing defaults (onCommand, isCommandValid, filterData,
 * buildPayload, onTimeout) shape sending and receive each parsed frame.
 */
package com.tallanor.springboard.drive2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.drive.DriveCommand;
import com.tallanor.springboard.drive.FrameEncoder;
import com.tallanor.springboard.drive.SerialWriteThread;
import com.tallanor.springboard.engine.Logger2;

import java.util.Arrays;

public class DriveProtocol {
    public volatile int m_iStatusA = -1;
    public volatile int m_iStatusB = -1;
    public volatile int cmdType = -1;
    public volatile int m_iNextCmd = -1;
    public volatile int m_iReplyCmd = -1;
    public volatile int m_iReplyStatus = -1;
    public volatile int m_iErrorCode = -1;
    public volatile int m_iRetryTimes = -1;
    /**
     * Last destination id passed to sendCommand; m_iFrameByte below holds the last message level.
     */
    public volatile int m_iFrameByteB = 0;

    public volatile int m_iFrameByte = 0;
    public volatile int m_iReplyCommand = -1;
    public volatile int m_iDeviceCount = 0;

    public volatile int bCurrentIsOn = -1;

    public volatile boolean m_bIsInited = false;
    public volatile boolean m_bIsSending = false;
    public volatile boolean m_bIsUpdating = false;
    public volatile boolean m_bIsPause = false;

    public volatile boolean m_bIsBusy = false;

    private volatile boolean m_bIsAnalysed = false;

    public volatile int seqno = 0;
    public volatile int m_iLastCmdType = -1;

    public volatile int m_iSendDeviceNo = 1;

    public volatile int m_iRetryTime = 100;
    public volatile long m_lRetryDelayTime = 1;
    public volatile long m_lSendTimeOut = 1000;
    public volatile byte[] m_bLastSendBytes = null;

    public String m_sLastReplyHex = null;
    /**
     * Accumulates received hex text across messages until a whole frame is present; writeData
     * empties it before each send so leftover bytes are not read as the new reply.
     */
    public volatile StringBuffer m_read_sbuff = new StringBuffer();
    /**
     * Shared command object reused by buildCommand; writeData reads its send type and builds a new
     * DriveCommand from it for each request.
     */
    public volatile DriveCommand pendingCmd = new DriveCommand();

    public Handler driveHandler = null;
    public Handler serialHandler = null;
    public SerialWriteThread serialWriter = null;

    /**
     * Static, so one drive thread is shared by every instance; starting again quits the previous
     * one.
     */
    private static DriveThread mDriveThread;
    /**
     * Does nothing once m_bIsInited is set, which happens only about one second after the thread's
     * looper is ready (message 3600), so a second call before then replaces the thread.
     */
    public void startThread(Handler handler) {
        Logger2.getInstance().logDebug("StandBase", "init  m_isInited: " + m_bIsInited);
        if(!m_bIsInited){
            driveHandler = handler;
            if(mDriveThread != null){
                mDriveThread.quit();
                mDriveThread = null;
            }
            mDriveThread = new DriveThread("ThreadDrive");
            mDriveThread.setPriority(Thread.MAX_PRIORITY);
            mDriveThread.start();
        }
    }

    public void onStop() {
        Logger2.getInstance().logDebug("StandBase", "onStop m_isInited: " + m_bIsInited);
        if(mDriveThread != null){
            mDriveThread.quit();
            mDriveThread = null;
        }
        // Cleared so that no further board messages target the stopped looper.
        serialHandler = null;
        m_bIsInited = false;
    }

    /**
     * Compares raw bytes with m_bLastSendBytes, which holds the bytes actually sent after
     * buildPayload; false when either side is null.
     */
    public boolean isSameAsLastSent(byte[] bSendBytes){
        if(bSendBytes == null ){
            return false;
        }
        if(m_bLastSendBytes == null ) {
            return false;
        }
        return Arrays.equals(bSendBytes, m_bLastSendBytes);
    }
    /**
     * Posts to the caller-supplied handler given to startThread; silently dropped before that
     * handler is set.
     */
    public void sendMessageToMdb(int what,int arg1,int arg2, Object obj) {
        if(driveHandler == null){
            return;
        }
        Message msg = driveHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        driveHandler.sendMessage(msg);
    }

    public void sendDelayedText(int what,int arg1,int arg2, long iDelayTime, Object obj) {
        if(driveHandler == null){
            return;
        }
        Message msg = driveHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        driveHandler.sendMessageDelayed(msg, iDelayTime);
    }

    /**
     * True when either status value equals 1; the initial -1 counts as off.
     */
    public boolean isStatusOn() {
        return 1 == m_iStatusA || 1 == m_iStatusB;
    }

    public boolean isAnalysed() {
        return m_bIsAnalysed;
    }

    /**
     * Updates pendingCmd in place when it exists, so every caller gets back the same object. The
     * fifth argument is fixed at 0, the seventh at -1 and the flag at false, and the timestamp is
     * the current time.
     */
    public DriveCommand buildCommand(int serialPortGrp, int cmdType, int slotNo, int addrNum, int maxCount, byte boardGroup,
                                    long overTimeSpan, String payMethod, String tradeNo,
                                    int pram3, int pram4, int pram5, int pram6, int pram7, int pram8,
                                    int pram9, int pram10, int pram1, int pram2, int pram11, int pram12,
                                    String value) {
        long timeStamp = System.currentTimeMillis();
        if(pendingCmd == null ){
            pendingCmd = new DriveCommand(serialPortGrp, cmdType, slotNo, addrNum, 0, maxCount, -1,
                    false, boardGroup, timeStamp, overTimeSpan, payMethod, tradeNo,
                    pram3, pram4, pram5, pram6, pram7, pram8, pram9, pram10);
        }else{
            pendingCmd.update(serialPortGrp, cmdType, slotNo, addrNum, 0, maxCount, -1,
                    false, boardGroup, timeStamp, overTimeSpan, payMethod, tradeNo,
                    pram3, pram4, pram5, pram6, pram7, pram8, pram9, pram10);
        }
        pendingCmd.setPram1(pram1);
        pendingCmd.setPram2(pram2);
        pendingCmd.setPram11(pram11);
        pendingCmd.setPram12(pram12);
        pendingCmd.setValue(value);
        return pendingCmd;
    }

    /**
     * Records level and destination before framing so later code can tell which target the pending
     * reply belongs to.
     */
    public void sendCommand(int cmdID,byte regionId, byte msgLevel, byte destId, byte[] command) {
        m_iFrameByte = msgLevel;
        m_iFrameByteB = destId;
        byte[] fullCommand = packFrame(regionId, msgLevel, destId, command);
        writeData(cmdID, fullCommand);
    }

    /**
     * For an n-byte payload the frame has n + 9 bytes and the length field holds n + 3, the header
     * plus payload. For example, a 4-byte payload gives 13 bytes, length bytes 0x00 0x07, payload
     * at 6..9, 0x03 at index 10, and two zero bytes at 11 and 12 before encoding.
     */
    public byte[] packFrame(byte regionId, byte msgLevel, byte destId, byte[] command) {
        byte[] fullCommand;
        if (command != null && command.length > 0) {
            fullCommand = new byte[command.length + 9];
            System.arraycopy(command, 0, fullCommand, 6, command.length);
        } else {
            fullCommand = new byte[9];
        }

        // STX, two length bytes, three header bytes, payload, then ETX three bytes before the end
        fullCommand[0] = (byte) 0x02;
        // High and low bytes of the length, big-endian.
        fullCommand[1] = (byte) ((fullCommand.length - 6) / 256);
        fullCommand[2] = (byte) ((fullCommand.length - 6) % 256);
        fullCommand[3] = regionId;
        fullCommand[4] = msgLevel;
        fullCommand[5] = destId;
        fullCommand[fullCommand.length - 3] = (byte) 0x03;

        return encodeFrame(fullCommand);
    }

    private byte[] encodeFrame(byte[] rawData) {
        return FrameEncoder.encode(rawData);
    }

    /**
     * Command type 3623 gets 6000 ms; every other type gets 3000 ms.
     */
    public void setTimeout(int cmdType) {
        if (3623 == cmdType) {
            m_lSendTimeOut = 6000;
        } else {
            m_lSendTimeOut = 3000;
        }
    }

    /**
     * While an update is running, only command type 3623 is written; all others are dropped with a
     * log line.
     */
    public void writeData(int cmdType, byte[] commandBytes) {
        if(m_bIsUpdating){
            if(cmdType != 3623){
                Logger2.getInstance().logDebug("StandBase", "writeData m_bIsUpdating return cmdType: " + cmdType);
                return;
            }
        }
        setTimeout(cmdType);
        byte[] finalCommand = commandBytes;
        // filterData decides whether this send is left out of the log; type 3635 is always left
        // out.
        boolean isLogHidden = filterData(cmdType, false, finalCommand);
        m_read_sbuff.delete(0, m_read_sbuff.length());
        if(3635 == cmdType){
            isLogHidden = true;
        }
        boolean bIsSameWithLast = isSameAsLastSent(finalCommand);
        // buildPayload may replace the bytes; a null or empty result falls back to the caller's
        // bytes.
        finalCommand = buildPayload(pendingCmd.getCmdSendType(), cmdType, finalCommand, bIsSameWithLast);
        if (finalCommand == null || finalCommand.length <= 0) {
            finalCommand = commandBytes;
        }
        if(!isLogHidden){
            Logger2.getInstance().logDebug("StandBase", "writeData cmdType: " + cmdType + " bSendBytes: " + TcnUtils.bytesToHexString(finalCommand));
        }
        m_bLastSendBytes = finalCommand;
        // A new DriveCommand is built from pendingCmd at send time and passed with the request.
        DriveCommand newCmd = new DriveCommand(pendingCmd);
        // Send types 1, 2, 3, 4 and 6 are passed to the writer as they are; any other value is
        // sent as type 1.
        if (1 == pendingCmd.getCmdSendType()) {
            serialWriter.sendRequest(1, cmdType, m_lSendTimeOut, finalCommand, isLogHidden, newCmd);
        } else if (2 == pendingCmd.getCmdSendType()) {
            serialWriter.sendRequest(2, cmdType, m_lSendTimeOut, finalCommand, isLogHidden, newCmd);
        } else if (3 == pendingCmd.getCmdSendType()) {
            serialWriter.sendRequest(3, cmdType, m_lSendTimeOut, finalCommand, isLogHidden, newCmd);
        } else if (4 == pendingCmd.getCmdSendType()) {
            serialWriter.sendRequest(4, cmdType, m_lSendTimeOut, finalCommand, isLogHidden, newCmd);
        } else if (6 == pendingCmd.getCmdSendType()) {
            serialWriter.sendRequest(6, cmdType, m_lSendTimeOut, finalCommand, isLogHidden, newCmd);
        } else {
            serialWriter.sendRequest(1, cmdType, m_lSendTimeOut, finalCommand, isLogHidden, newCmd);
        }
    }
    /**
     * The cmdType passed to analyseProtocol comes from the field, not from this argument.
     */
    private void appendHexData(int cmdType, int nextCmdType, byte[] value) {
        String hexString = TcnUtils.bytesToHexString(value, cmdType);
        analyseProtocol(hexString);
    }
    private void appendHexReply(int cmdType, int nextCmdType, byte[] value) {
        String hexString = TcnUtils.bytesToHexString(value, cmdType);
        analyseProtocol(hexString);
    }

    // frames arrive as hex text: "02", four-digit length, three header bytes, payload, "03" and two trailing bytes
    public void analyseProtocol(String dataHex) {
        if (dataHex != null && dataHex.length() > 0) {
            m_read_sbuff.append(dataHex);
        } else {
            Logger2.getInstance().logError("StandBase", "protocolAnalyse data: " + dataHex + " m_read_sbuff: " + m_read_sbuff);
            return;
        }
        int startIndex = m_read_sbuff.indexOf("02");
        int endIndex = m_read_sbuff.indexOf("03");
        // Waits for more data until both a start and an end marker have appeared somewhere.
        if (startIndex < 0 || endIndex < 0) {
            return;
        }
        try {
            // Twelve characters is the shortest possible frame: the 0x02, two length bytes, three
            // header bytes, the 0x03 and two trailing bytes.
            while (m_read_sbuff.length() >= 12) {
                startIndex = m_read_sbuff.indexOf("02");
                endIndex = m_read_sbuff.indexOf("03");
                if (endIndex >= 0) {
                    // An end marker before an aligned start marker means leftover bytes; they are
                    // discarded up to the start marker.
                    if (startIndex > endIndex && startIndex % 2 == 0 && endIndex % 2 == 0) {
                        m_read_sbuff.delete(0, startIndex);
                        Logger2.getInstance().logInfo("StandBase", "protocolAnalyse Error indexS: " + startIndex + " indexE: " + endIndex + " m_read_sbuff: " + m_read_sbuff);
                        continue;
                    }
                } else {
                    Logger2.getInstance().logInfo("StandBase", "protocolAnalyse break m_read_sbuff: " + m_read_sbuff);
                    return;
                }
                if (startIndex < 0) {
                    m_read_sbuff.delete(0, m_read_sbuff.length());
                    continue;
                } else if (startIndex % 2 != 0) {
                    // A misaligned "02" is skipped by dropping everything through it.
                    if (m_read_sbuff.length() > startIndex + 2) {
                        m_read_sbuff.delete(0, startIndex + 2);
                        continue;
                    }
                    m_read_sbuff.delete(0, m_read_sbuff.length());
                    continue;
                } else {
                    // Keeps the buffer and waits until the length field and header are fully
                    // received.
                    if (m_read_sbuff.length() < startIndex + 12) {
                        return;
                    }
                }
                String dataLength = m_read_sbuff.substring(startIndex + 2, startIndex + 6);
                int commondLength = Integer.valueOf(dataLength, 16);
                // A length above 600 is treated as a false start marker; only that "02" is dropped
                // and the scan goes on.
                if (commondLength > 600) {
                    m_read_sbuff.delete(0, startIndex + 2);
                    continue;
                }
                String subStr = m_read_sbuff.substring(startIndex + 6);
                String cmdData = null;
                // With length L, the header and payload take 2L characters after the length field,
                // followed by "03" and four more characters. For example, L = 7 needs at least 20
                // characters here and a whole frame of 2L + 12 = 26 characters.
                if (subStr.length() >= commondLength + commondLength + 6) {
                    int indexE = subStr.indexOf("03", commondLength + commondLength);
                    // If "03" is not exactly at offset 2L, the frame is rejected and the scan
                    // resumes at the next "02", or the buffer is cleared when none follows.
                    if (indexE != commondLength + commondLength) {
                        int tempIndexS = m_read_sbuff.indexOf("02", startIndex + 2);
                        if (tempIndexS > 0) {
                            m_read_sbuff.delete(0, tempIndexS);
                            continue;
                        }
                        m_read_sbuff.delete(0, m_read_sbuff.length());
                    } else {
                        cmdData = m_read_sbuff.substring(startIndex, startIndex + commondLength + commondLength + 12);
                        // The parsed frame is tagged with the current cmdType and m_iNextCmd
                        // fields, not with values carried in the received data.
                        analyseCommand(cmdType, m_iNextCmd, cmdData);
                        // Removes only the consumed frame, so any bytes after it stay for the next
                        // pass of the loop.
                        if (startIndex + commondLength + commondLength + 12 < m_read_sbuff.length()) {
                            m_read_sbuff.delete(0, startIndex + commondLength + commondLength + 12);
                        } else if (startIndex + commondLength + commondLength + 12 == m_read_sbuff.length()) {
                            m_read_sbuff.delete(0, m_read_sbuff.length());
                        }
                    }
                } else {
                    Logger2.getInstance().logInfo("StandBase", "protocolAnalyse subStr break m_read_sbuff: " + m_read_sbuff);
                    return;
                }
            }
        } catch (Exception e) {
            Logger2.getInstance().logError("StandBase", "protocolAnalyse Exception  e: " + e + " m_read_sbuff: " + m_read_sbuff);
            if (m_read_sbuff != null) {
                m_read_sbuff.delete(0, m_read_sbuff.length());
            }
        }
    }

    /**
     * Splits a complete frame by fixed offsets: header bytes at characters 6 to 12, payload
     * between character 12 and the last six characters. A frame shorter than 20 characters has no
     * payload byte, so sPayload stays null. isCommandValid only controls logging; onCommand is
     * called either way.
     */
    public void analyseCommand(int cmdType, int nextCmdType, String cmdData) {
        m_bIsAnalysed = true;
        if(3635 != cmdType){
            if(isCommandValid(cmdType, nextCmdType,cmdData)){
                Logger2.getInstance().logInfo("StandBase", "commondAnalyse cmdData: " + cmdData + " cmdType: " + cmdType + " nextCmdType: " + nextCmdType);
            }
        }
        String sRegionId = cmdData.substring(6, 8);
        String sMsgLevel = cmdData.substring(8, 10);
        String sDestId = cmdData.substring(10, 12);
        String sPayload = null;
        if(cmdData.length() >= 20){
            sPayload = cmdData.substring(12, cmdData.length() - 6);
        }
        onCommand(cmdType, nextCmdType, sRegionId, sMsgLevel, sDestId, sPayload);
    }

    /**
     * Needs serialHandler, which exists only while the drive thread runs.
     */
    public void sendBoardMessageDelayed(int what,int arg1,int arg2, long iDelayTime, Object obj) {
        Message msg = serialHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        serialHandler.sendMessageDelayed(msg, iDelayTime);
    }

    public class DriveThread extends HandlerThread {
        public DriveThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // Created inside onLooperPrepared, so the handler binds to this thread's looper and
            // all its messages are handled here.
            serialHandler = new MessageDispatcher();
            onInitInHandlerThread();
            // The drive is reported as initialised one second after setup, through message 3600.
            serialHandler.sendEmptyMessageDelayed(3600, 1000);
            super.onLooperPrepared();
        }

        @Override
        public void run() {
            super.run();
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
        public Looper getLooper() {
            return super.getLooper();
        }

        @Override
        public int getThreadId() {
            return super.getThreadId();
        }
    }

    private class MessageDispatcher extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 70, 74, 75 and 76 all append received bytes as data, code 80 appends them as a
            // reply, and 3601 calls onTimeout.
            switch (msg.what) {

                case 70:
                    appendHexData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                case 74:
                    appendHexData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                case 75:
                    appendHexData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                case 76:
                    appendHexData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                case 80:
                    appendHexReply(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                case 3600:
                    m_bIsInited = true;
                    break;
                case 3601:
                    onTimeout();
                    break;
            }
        }
    }

    /**
     * Registers the dispatcher before opening the port so received data has a handler from the
     * start.
     */
    public void onInitInHandlerThread(){
        Logger2.getInstance().logInfo("StandBase", "OnInitInHandlerThread in");
        SerialPortController.getInstance().setHandler(serialHandler);

        SerialPortController.getInstance().openSerialPort(51, "MAINDEVICE", "MAINBAUDRATE");
    }

    public void onCommand(int cmdType,int nextCmdType , String sRegionId, String sMsgLevel, String sDestId, String sPayload) {

    }

    /**
     * Default returns true, so every frame outside command type 3635 is logged.
     */
    public boolean isCommandValid(int cmdType,int nextCmdType, String cmdData) {
        return true;
    }
    public boolean filterData(int cmdType,boolean isLogHidden, byte[] bSendBytes) {
        return isLogHidden;
    }
    /**
     * Default returns null, which makes writeData send the caller's bytes unchanged.
     */
    public byte[] buildPayload(int cmdSendType,int cmdType,byte[] finalCommand, boolean bIsSameWithLast) {
        return null;
    }
    public void onTimeout() {

    }
}
