/*
 * Pairs a single value with a count. Both fields start at -1, but the only constructor overwrites
 * them, and the setters can change either one afterwards.
 */
package com.zenvovan.vend.spring.settings.setuptool.ui;

public class MdbInfoBean {

    private int iSingleValue = -1;
    private int iCount = -1;

    public MdbInfoBean(int iSingleValue, int iCount) {
        this.iSingleValue = iSingleValue;
        this.iCount = iCount;
    }

    public void setSingleValue(int iSingle) {
        this.iSingleValue = iSingle;
    }

    public int getSingleValue() {
        return this.iSingleValue;
    }

    public void setCount(int iCount) {
        this.iCount = iCount;
    }

    public int getCount() {
        return this.iCount;
    }
}
