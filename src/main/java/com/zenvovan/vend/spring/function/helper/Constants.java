/*
 * Static settings and change flags shared across the app, read and written directly.
 */
package com.zenvovan.vend.spring.function.helper;

public class Constants {

    public static int LENGTH_LONG = 2000;
    public static int max_stock_in_slot = 7;
    public static boolean hasChangedDetailSlotManagement = false;
    public static boolean hasChangedDefaultVideo = false;

}
