package com.zenvovan.vend.spring.function.model;

/**
 * A product whose stock differs from the stock held in its active slots.
 */
public class StockSelisih {

    private String kode;
    private String nama;
    private int stockAll;
    private int stockVending;
    private int selisih;

    /**
     * selisih is stored as given; nothing here checks it against stockAll minus stockVending.
     */
    public StockSelisih(String kode, String nama, int stockAll, int stockVending, int selisih) {
        this.kode = kode;
        this.nama = nama;
        this.stockAll = stockAll;
        this.stockVending = stockVending;
        this.selisih = selisih;
    }
}
