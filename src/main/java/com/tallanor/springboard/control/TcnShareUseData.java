/*
 * Typed getters and setters over one private SharedPreferences store, reached through a lazily
 * made singleton. init must run with a non-null Context before anything is saved: until then prefs
 * is null, every getter returns its default and every setter drops its value without error. Each
 * accessor reads prefs into a local once, so a concurrent init cannot change the store between its
 * null check and its use. Writes go through apply, which updates the in-memory values at once and
 * the file in the background.
 */
package com.tallanor.springboard.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallanor.springboard.BoardConfig;

/**
 * The SDK's settings, kept in SharedPreferences. Until init has run, and for every value never
 * set, the defaults leave the machine usable: one spring drive board (group 0) on the first port
 * /dev/ttyS1 at 9600 baud, no other port, machine not locked, cash and card off.
 */
public class TcnShareUseData
{
    /**
     * File name of the store; renaming it leaves earlier saved values in the old file, so every
     * getter would fall back to its default.
     */
    private static final String PREFS_NAME = "TcnShareUseData";

    private static TcnShareUseData instance = null;

    /**
     * Volatile so the store set by init on one thread is seen by accessors on other threads
     * without locking.
     */
    private volatile SharedPreferences prefs = null;

    /**
     * Synchronized on the class, so two threads calling at once still get the same single
     * instance.
     */
    public static synchronized TcnShareUseData getInstance()
    {
        if (null == instance)
        {
            instance = new TcnShareUseData();
        }
        return instance;
    }

    /**
     * A null context is ignored, and the previous store, or none, stays in place. The store is
     * fetched through the application context under MODE_PRIVATE; calling init again reassigns the
     * same-named store.
     */
    public void init(Context context)
    {
        if (null == context)
        {
            return;
        }
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key, String def)
    {
        SharedPreferences p = prefs;
        // Falls back to def both before init and when the key was never stored; a key stored with
        // another type makes SharedPreferences throw ClassCastException.
        return (null == p) ? def : p.getString(key, def);
    }

    private int getInt(String key, int def)
    {
        SharedPreferences p = prefs;
        return (null == p) ? def : p.getInt(key, def);
    }

    private boolean getBoolean(String key, boolean def)
    {
        SharedPreferences p = prefs;
        return (null == p) ? def : p.getBoolean(key, def);
    }

    private void putString(String key, String value)
    {
        SharedPreferences p = prefs;
        if (null != p)
        {
            // apply returns at once and reports no failure; the getters read the new value back
            // right away, even before it reaches disk.
            p.edit().putString(key, value).apply();
        }
    }

    private void putInt(String key, int value)
    {
        SharedPreferences p = prefs;
        if (null != p)
        {
            p.edit().putInt(key, value).apply();
        }
    }

    private void putBoolean(String key, boolean value)
    {
        SharedPreferences p = prefs;
        if (null != p)
        {
            p.edit().putBoolean(key, value).apply();
        }
    }

    // =======boards and their ports=======

    public String getBoardType()
    {
        // The first port defaults to entry 1 of BoardConfig.BOARD_TYPES; the second to fourth
        // ports default to entry 0.
        return getString("BoardType", BoardConfig.BOARD_TYPES[1]);
    }

    public String getBoardTypeSecond()
    {
        return getString("BoardTypeSecond", BoardConfig.BOARD_TYPES[0]);
    }

    public String getBoardTypeThird()
    {
        return getString("BoardTypeThird", BoardConfig.BOARD_TYPES[0]);
    }

    public String getBoardTypeFourth()
    {
        return getString("BoardTypeFourth", BoardConfig.BOARD_TYPES[0]);
    }

    /**
     * Board group numbers on the first port, "N" or "N|M|...".
     */
    public String getSerPortGroupMapFirst()
    {
        // Only the first port's map has a non-empty default; the other three start as empty
        // strings.
        return getString("SerPortGroupMapFirst", "0");
    }

    public String getSerPortGroupMapSecond()
    {
        return getString("SerPortGroupMapSecond", "");
    }

    public String getSerPortGroupMapThird()
    {
        return getString("SerPortGroupMapThird", "");
    }

    public String getSerPortGroupMapFourth()
    {
        return getString("SerPortGroupMapFourth", "");
    }

    /**
     * Kept as text, not an int, so callers parse it; the MDB port's rate has the same default,
     * "9600".
     */
    public String getBoardBaudRate()
    {
        return getString("BoardBaudRate", "9600");
    }

    public void setBoardBaudRate(String baudRate)
    {
        putString("BoardBaudRate", baudRate);
    }

    /**
     * One of BoardConfig.TCN_DATA_TYPE.
     */
    public void setTcnDataType(String dataType)
    {
        putString("TcnDataType", dataType);
    }

    /**
     * Only the first port has a device path by default; the second to fourth, MDB and
     * digit-display paths default to an empty string.
     */
    public String getBoardSerPortFirst()
    {
        return getString("BoardSerPortFirst", "/dev/ttyS1");
    }

    public void setBoardSerPortFirst(String path)
    {
        putString("BoardSerPortFirst", path);
    }

    public String getBoardSerPortSecond()
    {
        return getString("BoardSerPortSecond", "");
    }

    public void setBoardSerPortSecond(String path)
    {
        putString("BoardSerPortSecond", path);
    }

    public String getBoardSerPortThird()
    {
        return getString("BoardSerPortThird", "");
    }

    public void setBoardSerPortThird(String path)
    {
        putString("BoardSerPortThird", path);
    }

    public String getBoardSerPortFourth()
    {
        return getString("BoardSerPortFourth", "");
    }

    public void setBoardSerPortFourth(String path)
    {
        putString("BoardSerPortFourth", path);
    }

    public String getBoardSerPortMDB()
    {
        return getString("BoardSerPortMDB", "");
    }

    public void setBoardSerPortMDB(String path)
    {
        putString("BoardSerPortMDB", path);
    }

    public String getBoardSerPortDgtDsp()
    {
        return getString("BoardSerPortDgtDsp", "");
    }

    public void setBoardSerPortDgtDsp(String path)
    {
        putString("BoardSerPortDgtDsp", path);
    }

    public String getMdbBaudRate()
    {
        return getString("MdbBaudRate", "9600");
    }

    /**
     * 256 = the MDB board drives payment (MdbPay); 0 = none.
     */
    public int getMdbBoardType()
    {
        return getInt("MdbBoardType", 0);
    }

    public void setMdbBoardType(int type)
    {
        putInt("MdbBoardType", type);
    }

    // =======cash and card=======

    public boolean isCashPayOpen()
    {
        return getBoolean("CashPayOpen", false);
    }

    public void setCashPayOpen(boolean open)
    {
        putBoolean("CashPayOpen", open);
    }

    /**
     * Change mode of the note acceptor, handed to the cash device at start.
     */
    public int getPaperChangeOpen()
    {
        // Reads key "PaperChange", the same key setPaperChange writes, although the getter's name
        // differs.
        return getInt("PaperChange", 0);
    }

    public void setPaperChange(int paperChangeType)
    {
        putInt("PaperChange", paperChangeType);
    }

    /**
     * Pre-stored coin and note amounts are kept as text with default "0", while the open-set
     * prices below are ints defaulting to 0.
     */
    public String getCoinPreStorage()
    {
        return getString("CoinPreStorage", "0");
    }

    public void setCoinPreStorage(String amount)
    {
        putString("CoinPreStorage", amount);
    }

    public String getPaperPreStorage()
    {
        return getString("PaperPreStorage", "0");
    }

    public void setPaperPreStorage(String amount)
    {
        putString("PaperPreStorage", amount);
    }

    public int getPaperOpenSet()
    {
        return getInt("PaperOpenSet", 0);
    }

    public void setPaperOpenSet(int price)
    {
        putInt("PaperOpenSet", price);
    }

    public int getCoinOpenSet()
    {
        return getInt("CoinOpenSet", 0);
    }

    public void setCoinOpenSet(int price)
    {
        putInt("CoinOpenSet", price);
    }

    /**
     * Seconds a card payment may wait.
     */
    public int getPayTime()
    {
        return getInt("PayTime", 60);
    }

    // =======machine=======

    public void setDeviceID(String deviceId)
    {
        putString("DeviceID", deviceId);
    }

    public String getMachineID()
    {
        return getString("MachineID", "");
    }

    /**
     * Consecutive failed ships that lock the machine; 9 or more turns locking off.
     */
    public int getShipFailCountLock()
    {
        // Defaults to 9, so with no saved value the lock is off.
        return getInt("ShipFailCountLock", 9);
    }

    public int getShipContinFailCount()
    {
        // Starts at 0; callers keep the running count through this getter and
        // setShipContinFailCount, and each write replaces the stored value.
        return getInt("ShipContinFailCount", 0);
    }

    public void setShipContinFailCount(int count)
    {
        putInt("ShipContinFailCount", count);
    }

    public int getSlotNoDigitCount()
    {
        return getInt("SlotNoDigitCount", 2);
    }

    public void setSlotNoDigitCount(int count)
    {
        putInt("SlotNoDigitCount", count);
    }

    /**
     * Digits after the decimal point in prices.
     */
    public int getPricePointCount()
    {
        return getInt("PricePointCount", 2);
    }

    public boolean isDropSensorCheck()
    {
        // Defaults to false; MdbPay.queueMdbCommand copies it into each MDB command's control
        // flag, which isShipCheck reads.
        return getBoolean("DropSensorCheck", false);
    }
}
