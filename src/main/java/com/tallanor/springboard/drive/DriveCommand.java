/*
 * Mutable command record passed between the drive classes. The four main constructors funnel into
 * the reset overloads and update, and update is the only method that writes every field. Any reset
 * or update therefore sets pram1, pram2, pram11, pram12, value, amount, selectFlag, flag,
 * boardType and dataBytes back to their defaults, so those must be set after it. The copy
 * constructor gives an independent snapshot, which MdbPay keeps as the ship in progress while the
 * handler's own command moves on.
 */
package com.tallanor.springboard.drive;

/**
 * A command for a drive board, shared by the drives under several names: each field below
 * answers to every name listed with it.
 */
public class DriveCommand
{
    /** serial port group 1-4, 6 = MDB: getSerialType, getSerialPortGroup, getCmdSendType */
    private int serialType = -1;
    /**
     * There is no setter, so only construction, reset or update changes it.
     */
    private int cmdType = -1;
    /**
     * MdbPay fills it with the full slot number and addrNo with slotNo % 100; for example, slot
     * 215 has address 15.
     */
    private int slotNo = -1;
    /** slot % 100: getAddrNo, setAddrNo, getAddrNum */
    private int addrNo = -1;
    /** getRetryCount, setRetryCount, getCurrentCount, setCurrentCount */
    private int retryCount = 0;
    /** getRetryLimit, setRetryLimit, getMaxCount, getCounter */
    private int retryLimit = 0;
    /** setStatus, setErrCode, getErrCode */
    private int status = -1;
    /** isControl, setControl, isShipCheck, setShipCheck */
    private boolean control = false;
    /**
     * A byte that MdbPay takes from GroupManager.encode of the group number; only construction,
     * reset or update changes it.
     */
    private byte boardGroup = 0;
    /** getSendTime, getCreateTime */
    private long sendTime = 0;
    /** getTimeout, getOverTimeSpan */
    private long timeout = 0;
    /** getData1, setData, getPayMethod */
    private String data1 = null;
    /** getData2, getTradeNo */
    private String data2 = null;
    /**
     * pram1 and pram2 have setters and Param aliases. pram3 to pram10 are set only through update,
     * including the constructors and resets that call it. pram11 and pram12 are set only through
     * their setters. -1 means unset.
     */
    private int pram1 = -1;
    private int pram2 = -1;
    private int pram3 = -1;
    private int pram4 = -1;
    private int pram5 = -1;
    private int pram6 = -1;
    private int pram7 = -1;
    private int pram8 = -1;
    private int pram9 = -1;
    private int pram10 = -1;
    private int pram11 = -1;
    private int pram12 = -1;
    private String value = null;
    /**
     * Amount of the trade as text; every constructor leaves it null, so MdbPay sets it afterwards,
     * for example in queueMdbCommand and onShip.
     */
    private String amount = null;
    private boolean selectFlag = false;
    /** setFlag, isGroupQuery */
    private boolean flag = false;
    private int boardType = -1;
    /**
     * Only the copy constructor gives it a non-null value, by cloning the source's array.
     */
    private byte[] dataBytes = null;

    public DriveCommand()
    {
    }

    /**
     * Copies field by field. Strings are shared because they are immutable, while dataBytes is
     * cloned so the copy and the original never share one array. MdbPay.onShip uses this to keep
     * shipCmd unchanged when the reported command is edited later, and onNoReply uses it to build
     * an error result from shipCmd without altering it.
     */
    public DriveCommand(DriveCommand other)
    {
        serialType = other.serialType;
        cmdType = other.cmdType;
        slotNo = other.slotNo;
        addrNo = other.addrNo;
        retryCount = other.retryCount;
        retryLimit = other.retryLimit;
        status = other.status;
        control = other.control;
        boardGroup = other.boardGroup;
        sendTime = other.sendTime;
        timeout = other.timeout;
        data1 = other.data1;
        data2 = other.data2;
        pram1 = other.pram1;
        pram2 = other.pram2;
        pram3 = other.pram3;
        pram4 = other.pram4;
        pram5 = other.pram5;
        pram6 = other.pram6;
        pram7 = other.pram7;
        pram8 = other.pram8;
        pram9 = other.pram9;
        pram10 = other.pram10;
        pram11 = other.pram11;
        pram12 = other.pram12;
        value = other.value;
        amount = other.amount;
        selectFlag = other.selectFlag;
        flag = other.flag;
        boardType = other.boardType;
        dataBytes = (other.dataBytes == null) ? null : other.dataBytes.clone();
    }

    /**
     * Twelve-argument form: data2 and all pram and extra fields start at their defaults.
     */
    public DriveCommand(int serialType, int cmdType, int slotNo, int addrNo, int retryCount, int retryLimit, int status,
            boolean control, byte boardGroup, long sendTime, long timeout, String data1)
    {
        reset(serialType, cmdType, slotNo, addrNo, retryCount, retryLimit, status, control, boardGroup, sendTime, timeout, data1);
    }

    public DriveCommand(int serialType, int cmdType, int slotNo, int addrNo, int retryCount, int retryLimit, int status,
            boolean control, byte boardGroup, long sendTime, long timeout, String data1, String data2)
    {
        reset(serialType, cmdType, slotNo, addrNo, retryCount, retryLimit, status, control, boardGroup, sendTime, timeout, data1, data2);
    }

    /**
     * Takes retryCount third, before slotNo and addrNo, unlike the other constructors; reset moves
     * them to their places. Example: new DriveCommand(1, 2, 0, 105, 5, 3, g, t, 500) gives slotNo
     * 105, addrNo 5, retryCount 0, retryLimit 3, status -1 and control false.
     */
    public DriveCommand(int serialType, int cmdType, int retryCount, int slotNo, int addrNo, int retryLimit,
            byte boardGroup, long sendTime, long timeout)
    {
        reset(serialType, cmdType, retryCount, slotNo, addrNo, retryLimit, boardGroup, sendTime, timeout);
    }

    /**
     * Twenty-one-argument form used by MdbPay.queueMdbCommand, which passes serialType 6,
     * retryLimit 20, a 10000 ms timeout, the pay method as data1, the trade number as data2, and 0
     * for pram3 to pram10.
     */
    public DriveCommand(int serialType, int cmdType, int slotNo, int addrNo, int retryCount, int retryLimit, int status,
            boolean control, byte boardGroup, long sendTime, long timeout, String data1, String data2,
            int pram3, int pram4, int pram5, int pram6, int pram7, int pram8, int pram9, int pram10)
    {
        update(serialType, cmdType, slotNo, addrNo, retryCount, retryLimit, status, control, boardGroup, sendTime, timeout,
                data1, data2, pram3, pram4, pram5, pram6, pram7, pram8, pram9, pram10);
    }

    public void reset(int serialType, int cmdType, int slotNo, int addrNo, int retryCount, int retryLimit, int status,
            boolean control, byte boardGroup, long sendTime, long timeout, String data1)
    {
        reset(serialType, cmdType, slotNo, addrNo, retryCount, retryLimit, status, control, boardGroup, sendTime, timeout, data1, null);
    }

    public void reset(int serialType, int cmdType, int slotNo, int addrNo, int retryCount, int retryLimit, int status,
            boolean control, byte boardGroup, long sendTime, long timeout, String data1, String data2)
    {
        update(serialType, cmdType, slotNo, addrNo, retryCount, retryLimit, status, control, boardGroup, sendTime, timeout,
                data1, data2, -1, -1, -1, -1, -1, -1, -1, -1);
    }

    public void reset(int serialType, int cmdType, int retryCount, int slotNo, int addrNo, int retryLimit,
            byte boardGroup, long sendTime, long timeout)
    {
        // Fills the fields this overload has no parameter for: status -1, control false, and both
        // data strings null.
        reset(serialType, cmdType, slotNo, addrNo, retryCount, retryLimit, -1, false, boardGroup, sendTime, timeout, null, null);
    }

    /**
     * Sets every field: positions 0-20 from the arguments, the others back to their defaults.
     */
    public void update(int serialType, int cmdType, int slotNo, int addrNo, int retryCount, int retryLimit, int status,
            boolean control, byte boardGroup, long sendTime, long timeout, String data1, String data2,
            int pram3, int pram4, int pram5, int pram6, int pram7, int pram8, int pram9, int pram10)
    {
        // Assigns in parameter order; the resets below run afterwards, so a caller cannot keep
        // amount, value or the flags across an update.
        this.serialType = serialType;
        this.cmdType = cmdType;
        this.slotNo = slotNo;
        this.addrNo = addrNo;
        this.retryCount = retryCount;
        this.retryLimit = retryLimit;
        this.status = status;
        this.control = control;
        this.boardGroup = boardGroup;
        this.sendTime = sendTime;
        this.timeout = timeout;
        this.data1 = data1;
        this.data2 = data2;
        this.pram3 = pram3;
        this.pram4 = pram4;
        this.pram5 = pram5;
        this.pram6 = pram6;
        this.pram7 = pram7;
        this.pram8 = pram8;
        this.pram9 = pram9;
        this.pram10 = pram10;
        pram1 = -1;
        pram2 = -1;
        pram11 = -1;
        pram12 = -1;
        value = null;
        amount = null;
        selectFlag = false;
        flag = false;
        boardType = -1;
        // Dropped, not cloned, so a reused command never carries bytes from its previous use.
        dataBytes = null;
    }

    public int getSerialType()
    {
        return serialType;
    }

    public int getSerialPortGroup()
    {
        return serialType;
    }

    public int getCmdSendType()
    {
        return serialType;
    }

    public int getCmdType()
    {
        return cmdType;
    }

    public int getSlotNo()
    {
        return slotNo;
    }

    public void setSlotNo(int slotNo)
    {
        this.slotNo = slotNo;
    }

    public int getAddrNo()
    {
        return addrNo;
    }

    public int getAddrNum()
    {
        return addrNo;
    }

    public void setAddrNo(int addrNo)
    {
        this.addrNo = addrNo;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public int getCurrentCount()
    {
        return retryCount;
    }

    public void setCurrentCount(int currentCount)
    {
        this.retryCount = currentCount;
    }

    public int getRetryLimit()
    {
        return retryLimit;
    }

    public void setRetryLimit(int retryLimit)
    {
        this.retryLimit = retryLimit;
    }

    public int getMaxCount()
    {
        return retryLimit;
    }

    public int getCounter()
    {
        return retryLimit;
    }

    /**
     * setStatus and setErrCode write the same field; MdbPay.onShip replaces a failed ship's code
     * with 0xFF when it is 0 or below.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setErrCode(int errCode)
    {
        this.status = errCode;
    }

    public int getErrCode()
    {
        return status;
    }

    public boolean isControl()
    {
        return control;
    }

    public void setControl(boolean control)
    {
        this.control = control;
    }

    /**
     * Same field as isControl; MdbPay's MDB commands set it from the drop sensor setting.
     */
    public boolean isShipCheck()
    {
        return control;
    }

    public void setShipCheck(boolean shipCheck)
    {
        this.control = shipCheck;
    }

    public byte getBoardGroup()
    {
        return boardGroup;
    }

    public long getSendTime()
    {
        return sendTime;
    }

    public long getCreateTime()
    {
        return sendTime;
    }

    /**
     * The unit is whatever the caller passed; MdbPay passes 10000L alongside a
     * System.currentTimeMillis send time, so milliseconds there.
     */
    public long getTimeout()
    {
        return timeout;
    }

    public long getOverTimeSpan()
    {
        return timeout;
    }

    public String getData1()
    {
        return data1;
    }

    /**
     * Writes data1, the same field that getData1 and getPayMethod read.
     */
    public void setData(String data)
    {
        this.data1 = data;
    }

    public String getPayMethod()
    {
        return data1;
    }

    public String getData2()
    {
        return data2;
    }

    public String getTradeNo()
    {
        return data2;
    }

    public int getPram1()
    {
        return pram1;
    }

    public void setPram1(int pram1)
    {
        this.pram1 = pram1;
    }

    /**
     * Alias of getPram1; it is not listed with the field.
     */
    public int getParam1()
    {
        return pram1;
    }

    public int getPram2()
    {
        return pram2;
    }

    public void setPram2(int pram2)
    {
        this.pram2 = pram2;
    }

    public int getParam2()
    {
        return pram2;
    }

    public int getPram3()
    {
        return pram3;
    }

    public int getPram4()
    {
        return pram4;
    }

    public int getPram5()
    {
        return pram5;
    }

    public int getPram6()
    {
        return pram6;
    }

    public int getPram7()
    {
        return pram7;
    }

    public int getPram8()
    {
        return pram8;
    }

    public int getPram9()
    {
        return pram9;
    }

    public int getPram10()
    {
        return pram10;
    }

    public int getPram11()
    {
        return pram11;
    }

    public void setPram11(int pram11)
    {
        this.pram11 = pram11;
    }

    public int getPram12()
    {
        return pram12;
    }

    public void setPram12(int pram12)
    {
        this.pram12 = pram12;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getAmount()
    {
        return amount;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public boolean isSelectFlag()
    {
        return selectFlag;
    }

    public void setSelectFlag(boolean selectFlag)
    {
        this.selectFlag = selectFlag;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    /**
     * Returns the value given to setFlag; MdbPay's slot scan skips 102 results whose command has
     * it set.
     */
    public boolean isGroupQuery()
    {
        return flag;
    }

    public void setBoardType(int boardType)
    {
        this.boardType = boardType;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's writes change this command's
     * bytes.
     */
    public byte[] getDataBytes()
    {
        return dataBytes;
    }
}
