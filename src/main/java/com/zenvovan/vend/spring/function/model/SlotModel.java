/*
 * Holds one slot row as nine strings that only the constructor sets and the getters return, so
 * prices, stock and capacity reach callers as text they must parse themselves. Main.showSlots
 * copies the slot number, active flag, name, price and image into a DataSlot.
 */
package com.zenvovan.vend.spring.function.model;

/**
 * One row of the Slot table joined with its product, in SQLiteManager's column order.
 */
public class SlotModel {

    private String slotNumber;
    private String aktif;
    private String productName;
    private String productPrice;
    private String productCode;
    private String productImage;
    private String productStock;
    private String slotCapacity;
    private String mergedSlot;

    /**
     * The arguments are matched by position only, and all nine are Strings, so passing two of them
     * in swapped order still compiles and silently stores the wrong values.
     */
    public SlotModel(String slotNumber, String aktif, String productName, String productPrice, String productCode,
                     String productImage, String productStock, String slotCapacity, String mergedSlot) {
        this.slotNumber = slotNumber;
        this.aktif = aktif;
        this.productName = productName;
        this.productPrice = productPrice;
        this.productCode = productCode;
        this.productImage = productImage;
        this.productStock = productStock;
        this.slotCapacity = slotCapacity;
        this.mergedSlot = mergedSlot;
    }

    public String getSlotNumber() {
        return slotNumber;
    }

    public String getAktif() {
        return aktif;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductImage() {
        return productImage;
    }

    public String getProductStock() {
        return productStock;
    }

    public String getSlotCapacity() {
        return slotCapacity;
    }

    public String getMergedSlot() {
        return mergedSlot;
    }
}
