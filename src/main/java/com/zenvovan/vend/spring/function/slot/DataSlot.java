package com.zenvovan.vend.spring.function.slot;

/**
 * One slot as the customer grid shows it.
 */
public class DataSlot {

    public String image;
    /**
     * Filled unchanged from SlotModel in Main.showSlots; nothing here parses these strings.
     */
    public String aktif;
    public String name;
    public String slot;
    public String price;
}
