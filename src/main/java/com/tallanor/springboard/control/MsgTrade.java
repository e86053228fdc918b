/*
 * Immutable ship result whose four values are fixed by the constructor; the getters hand back the
 * error code, trade number and amount as they were given.
 */
package com.tallanor.springboard.control;

/**
 * Result of a ship, as the UI gets it with events 15/16/17.
 */
public class MsgTrade
{
    private final int slotNo;
    private final int errCode;
    private final String tradeNo;
    private final String amount;

    public MsgTrade(int slotNo, int errCode, String tradeNo, String amount)
    {
        this.slotNo = slotNo;
        this.errCode = errCode;
        this.tradeNo = tradeNo;
        this.amount = amount;
    }

    public int getErrCode()
    {
        return errCode;
    }

    public String getTradeNo()
    {
        return tradeNo;
    }

    public String getAmount()
    {
        return amount;
    }
}
