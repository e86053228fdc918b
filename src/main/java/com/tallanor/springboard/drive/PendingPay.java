package com.tallanor.springboard.drive;

/**
 * A paid trade waiting for its ship result: slot (or request id), trade number and amount.
 */
public class PendingPay
{
    private final int slotNo;
    private final boolean recorded;
    private final String tradeNo;
    private final String amount;

    public PendingPay(int slotNo, boolean recorded, String tradeNo, String amount)
    {
        this.slotNo = slotNo;
        this.recorded = recorded;
        this.tradeNo = tradeNo;
        this.amount = amount;
    }

    public int getSlotNo()
    {
        return slotNo;
    }

    /**
     * The request id and the slot number share one field, so both getters return whatever the
     * constructor received as slotNo.
     */
    public int getRequestId()
    {
        return slotNo;
    }

    public boolean isRecorded()
    {
        return recorded;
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
