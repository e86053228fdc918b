package com.tallanor.springboard.control;

/**
 * A slot entry as the digit display shows it: the slot number and its price text.
 */
public class Coil_info
{
    private final int slotNo;
    private final String price;

    /**
     * Price stays text; DisplayManager compares it with equals, with null equal only to null.
     */
    public Coil_info(int slotNo, String price)
    {
        this.slotNo = slotNo;
        this.price = price;
    }

    public int getSlotNo()
    {
        return slotNo;
    }

    public String getPrice()
    {
        return price;
    }
}
