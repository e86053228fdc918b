/*
 * Keeps the vending machine's local SQLite data: products, branch configuration rows with payment
 * values, numbered slots, sale headers and details, and a settings row. Every add, update and
 * delete method opens the writable database, runs its statement and closes it, while methods that
 * return a Cursor leave the database open and hand the cursor to the caller to close. initDataSlot
 * and initSettings seed the slot and settings tables only when they are empty, and cekKolomTabel
 * adds columns that an older schema lacks. Slot listings left-join Slot to Barang on the product
 * code and map each row into a SlotModel.
 */
package com.zenvovan.vend.spring.function.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvovan.vend.spring.function.model.SlotModel;
import com.zenvovan.vend.spring.function.model.StockSelisih;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate on first open and onUpgrade when the
 * version rises. No table has a primary key or foreign key, so callers are responsible for keeping
 * product codes and slot numbers unique.
 */
public class SQLiteManager extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "vendmachine.db";
    /**
     * Raising this value makes the framework call onUpgrade, which drops and recreates every table
     * and loses all stored data.
     */
    public static final int version = 1;

    public SQLiteManager(Context context)
    {
        // The null cursor factory selects the framework's default cursors. The database file is
        // not opened until the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Numeric and datetime columns only get SQLite type affinity, so text values passed in by
        // the add methods are stored as numbers when they look numeric.
        String table1 = "CREATE TABLE Barang (kode varchar (100) not null, nama varchar (250), deskripsi varchar (8000), harga numeric (18,4), gambar varchar (200), tgl_entry datetime, stock numeric (18,4), subpayname varchar (200), recommended int)";
        String table2 = "CREATE TABLE Kategori (cabang varchar (8) not null, staff_code varchar (11) not null, email varchar (250) not null, pwd varchar (250) not null, video_file varchar, machine_id varchar (20) not null, price_unit varchar (20), pay_effective int, jenispayment varchar (255), gudang_pos varchar (255), slot_active_only varchar (255))";
        String table3 = "CREATE TABLE Slot (slot_number int (11) not null, brg varchar (250), stock_in_slot int (11), slot_merged varchar (255), aktif varchar (10))";
        String table4 = "CREATE TABLE MasterSO (kodenota varchar (50) not null, tgl datetime, status varchar(100))";
        String table5 = "CREATE TABLE DetailSO (kodenota varchar (50) not null, brg varchar (50), jml numeric (18,4), harga numeric (18,4))";
        // These defaults matter because addSettings writes only the two passwords and countlock. A
        // new row therefore gets secondlongpress 3 and default_video TRUE from here.
        String table6 = "CREATE TABLE Settings (pass_admin varchar (250), pass_replenish varchar (250), countlock int, secondlongpress int default 3, default_video varchar (10) default 'TRUE', serial_port varchar (250))";

        // The six tables have no constraints linking them, so they can be created in any order.
        db.execSQL(table1);
        db.execSQL(table2);
        db.execSQL(table3);
        db.execSQL(table4);
        db.execSQL(table5);
        db.execSQL(table6);

    }

    // Categories Table Insert Data
    public void addCabang(String cabang, String staff_code, String email, String pwd, String video_file, String machine_id, String price_unit, String pay_effective, String jenispayment, String gudang_pos, String slot_active_only)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cabang", cabang);
        values.put("staff_code", staff_code);
        values.put("email", email);
        values.put("pwd", pwd);
        values.put("video_file", video_file);
        values.put("machine_id", machine_id);
        values.put("price_unit", price_unit);
        // pay_effective arrives as text, and the int column's affinity converts numeric text such
        // as "1" to an integer.
        values.put("pay_effective", pay_effective);
        values.put("jenispayment", jenispayment);
        values.put("gudang_pos", gudang_pos);
        values.put("slot_active_only", slot_active_only);
        // Each call inserts a new row, and nothing prevents several Kategori rows.
        // getFilterSlotActiveOnly reads only the first row returned.
        db.insert("Kategori", null, values);
        db.close();
    }

    public void addBarang(String kode, String nama, String deskripsi, String harga, String gambar, String tgl_entry, String stock, String subpayname, String recommended)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kode", kode);
        values.put("nama", nama);
        values.put("deskripsi", deskripsi);
        values.put("harga", harga);
        values.put("gambar", gambar);
        values.put("tgl_entry", tgl_entry);
        values.put("stock", stock);
        values.put("subpayname", subpayname);
        values.put("recommended", recommended);
        // Duplicate kode values are not rejected. updateStock and updateStockinBarangMin would
        // then change every row with that code.
        db.insert("Barang", null, values);
        db.close();
    }

    public void addSlot(int slot_number, String brg, int stock_in_slot, String aktif)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("slot_number", slot_number);
        values.put("brg", brg);
        values.put("stock_in_slot", stock_in_slot);
        values.put("aktif", aktif);
        db.insert("Slot", null, values);
        db.close();
    }

    public void addMasterSO(String kodenota, String status)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kodenota", kodenota);
        // The header date comes from the device clock at insert time, not from the caller.
        values.put("tgl", getDateTime());
        values.put("status", status);
        db.insert("MasterSO", null, values);
        db.close();
    }

    /**
     * Detail rows link to a MasterSO header only through the shared kodenota text, and nothing
     * checks that the header exists.
     */
    public void addDetailSO(String kodenota, String brg, int jml, String harga)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kodenota", kodenota);
        values.put("brg", brg);
        values.put("jml", jml);
        values.put("harga", harga);
        db.insert("DetailSO", null, values);
        db.close();
    }

    /**
     * initSettings calls this only when Settings is empty. If a second row existed, every
     * updateSettings method would change it along with the first, because those updates have no
     * WHERE clause.
     */
    public void addSettings(String pass_admin, String pass_replenish, int countlock)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pass_admin", pass_admin);
        values.put("pass_replenish", pass_replenish);
        values.put("countlock", countlock);
        db.insert("Settings", null, values);
        db.close();
    }

    public void updateCabang(String cabang, String staff_code, String pwd, String video_file, String machine_id, String price_unit, String pay_effective, String jenispayment, String gudang_pos, String slot_active_only)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cabang", cabang);
        values.put("staff_code", staff_code);
        values.put("pwd", pwd);
        values.put("video_file", video_file);
        values.put("machine_id", machine_id);
        values.put("price_unit", price_unit);
        values.put("pay_effective", pay_effective);
        values.put("jenispayment", jenispayment);
        values.put("gudang_pos", gudang_pos);
        values.put("slot_active_only", slot_active_only);
        // The row is found by the same cabang value this method writes, so it cannot rename a
        // branch. email is left unchanged.
        db.update("Kategori",values,"cabang = ?",new String[]{cabang});
        db.close();
    }

    public void updateSlot(int slot_number, String aktif, String brg, int stock_in_slot)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("slot_number", slot_number);
        values.put("brg", brg);
        values.put("aktif", aktif);
        values.put("stock_in_slot", stock_in_slot);
        // slot_number is an int, so concatenating it into the WHERE clause produces a plain
        // number. Writing slot_number with the value it was matched on leaves it unchanged.
        db.update("Slot",values,"slot_number = " + slot_number,null);
        db.close();
    }

    /**
     * Sets an absolute count, unlike updateStockinSlotMin, which subtracts one.
     */
    public void updateStockInSlot(int slot_number, int stock_in_slot)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("slot_number", slot_number);
        values.put("stock_in_slot", stock_in_slot);
        db.update("Slot",values,"slot_number = " + slot_number,null);
        db.close();
    }

    public void updateSlotWithMergeOrSplit(int slot_number, String aktif, String brg, int stock_in_slot, String slot_merged)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("slot_number", slot_number);
        values.put("brg", brg);
        values.put("aktif", aktif);
        values.put("stock_in_slot", stock_in_slot);
        // Same as updateSlot plus the slot_merged flag. splitSlot below only resets this flag.
        values.put("slot_merged", slot_merged);
        db.update("Slot",values,"slot_number = " + slot_number,null);
        db.close();
    }

    public void nonActiveSlot(String slot_number)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Uses the same Non-active text as initDataSlot. The slot filters in this class compare
        // aktif against the exact text Active.
        values.put("aktif", "Non-active");
        db.update("Slot",values,"slot_number = ?",new String[]{slot_number});
        db.close();
    }

    public void splitSlot(String slot_number)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the merge flag is reset; product, stock and active state stay as they were.
        values.put("slot_merged", "FALSE");
        db.update("Slot",values,"slot_number = ?",new String[]{slot_number});
        db.close();
    }

    public void updateStock(String kode, String stock)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("stock", stock);
        db.update("Barang",values,"kode = ?",new String[]{kode});
        db.close();
    }

    public void updateStockinBarangMin(String kode)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The subtraction runs inside SQLite, so the new value derives from the stored one in a
        // single statement instead of a separate read and write. Example: stock 5 becomes 4. A
        // code that matches no row changes nothing.
        db.execSQL("UPDATE Barang SET stock = stock - 1 where kode = ?", new Object[]{kode});
        db.close();
    }

    public void updateStockinSlotMin(String slot_number, String kode)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Both slot and product must match. If the slot now holds another product, no row is
        // decremented.
        db.execSQL("UPDATE Slot SET stock_in_slot = stock_in_slot - 1 where slot_number = ? and brg = ?", new Object[]{slot_number, kode});
        db.close();
    }

    public void updateSettingsAdmin(String pass_admin)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pass_admin", pass_admin);
        // A null WHERE clause updates every Settings row; the same holds for each updateSettings
        // method below.
        db.update("Settings",values,null,null);
        db.close();
    }

    public void updateSettingsReplenish(String pass_replenish)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pass_replenish", pass_replenish);
        db.update("Settings",values,null,null);
        db.close();
    }

    public void updateSettingsCountLock(int countlock)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("countlock", countlock);
        db.update("Settings",values,null,null);
        db.close();
    }

    public void updateSettingsLongPressLogo(int secondlongpress)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("secondlongpress", secondlongpress);
        db.update("Settings",values,null,null);
        db.close();
    }

    public void updateSettingsDefaultVideo(String default_video)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("default_video", default_video);
        db.update("Settings",values,null,null);
        db.close();
    }

    public void updateSettingsSerialPort(String serial_port)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("serial_port", serial_port);
        db.update("Settings",values,null,null);
        db.close();
    }

    public void hapusCabang()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every Kategori row; hapusBarang below does the same for products.
        db.execSQL("delete from Kategori");
        db.close();
    }

    public void hapusBarang()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from Barang");
        db.close();
    }

    public void initDataSlot()
    {
        // Seeding happens only when the row count is zero, so repeated calls never create
        // duplicate slots.
        boolean getBoolTable = cekTableKosong("Slot");
        if (getBoolTable)
        {
            // Creates slots 1 to 60, each with an empty product, stock 0 and Non-active status.
            // Each addSlot call opens and closes the database on its own, giving 60 separate
            // inserts.
            for (int i = 1; i <= 60; i++)
            {
                addSlot(i, "",0,"Non-active");
            }
            Log.e("Inserting","Inisiasi Data Slot");
        }
        else
        {
            Log.e("Inserting","Gak Usah Inisiasi Data Slot");
        }
    }

    public void initSettings()
    {
        boolean getBoolTable = cekTableKosong("Settings");
        if (getBoolTable)
        {
            // Seeds the row with default admin and replenish passwords and countlock 9; the other
            // columns take their table defaults.
            addSettings("000000","000000", 9);
            Log.e("Inserting","Inisiasi Data Settings");
        }
        else
        {
            Log.e("Inserting","Gak Usah Inisiasi Data Settings");
        }
    }

    public Cursor readSettings()
    {
        // The cursor is returned open and the database stays open, so the caller must close the
        // cursor. The same applies to every method here that returns a Cursor.
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "select * from Settings";
        return db.rawQuery(selectQuery, null);
    }

    public Cursor readSettingsForSerialPort()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "select serial_port from Settings";
        return db.rawQuery(selectQuery, null);
    }

    public Cursor readSettingsForFunctionSet()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The three columns come back in this order, so callers read them at indexes 0, 1 and 2.
        String selectQuery = "select countlock, secondlongpress, default_video from Settings";
        return db.rawQuery(selectQuery, null);
    }

    public Cursor DataCabang()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "select * from Kategori";
        return db.rawQuery(selectQuery,null);
    }

    public Cursor DataStaff()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns only the cabang column of each Kategori row.
        String selectQuery = "select cabang from Kategori";
        return db.rawQuery (selectQuery, null);
    }

    public Cursor dataItemBarang(String slot_number)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The left join keeps the slot row even when brg is empty or matches no product; in that
        // case every b column is null.
        String selectQuery = "SELECT s.slot_number, b.kode, b.nama, b.deskripsi, b.harga, b.gambar, b.stock, b.subpayname, s.stock_in_slot from Slot s left join barang b on b.kode = s.brg where s.slot_number = ?";
        return db.rawQuery (selectQuery, new String[]{slot_number});
    }

    public Cursor getDataItemBarang(String nama)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on product name, so products that share a name are all returned.
        String selectQuery = "SELECT b.kode, b.harga, b.gambar, b.stock, b.subpayname from barang b where b.nama = ?";
        return db.rawQuery (selectQuery, new String[]{nama});
    }

    public Cursor getPriceUnit()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT k.price_unit from Kategori k";
        return db.rawQuery (selectQuery, null);
    }

    public int getTotalQtySlotActive()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The subquery groups active slots by product, so each product's Barang stock is counted
        // once however many active slots it fills. Example: product A with stock 10 in active
        // slots 1 and 2, plus product B with stock 5 in slot 3, gives 15, not 25. This sums
        // overall product stock, not stock_in_slot.
        String selectQuery = "SELECT SUM(b.stock) FROM (select brg from slot where aktif = 'Active' group by brg) s join barang b on b.kode = s.brg";

        Cursor x = db.rawQuery(selectQuery, null);
        int getOut=0;

        // An aggregate without GROUP BY always returns one row, so moveToFirst succeeds even when
        // no slot is active.
        if(x.moveToFirst())
            getOut = x.getInt(0);
        x.close();
        return getOut;
    }

    public Cursor getPaymentType()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT k.jenispayment from Kategori k";
        return db.rawQuery (selectQuery, null);
    }

    public String getFilterSlotActiveOnly()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT k.slot_active_only from Kategori k";

        Cursor x = db.rawQuery(selectQuery, null);
        String getOut = "";

        // Only the first Kategori row is read; an empty table leaves the result as an empty
        // string.
        if(x.moveToFirst())
            getOut = x.getString(0);
        x.close();
        return getOut;
    }

    public int getSumStockInSlot(String kode, int slot_num)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Sums the product's stock across every other slot, active or not, leaving out the given
        // slot. Example: a product in slots 1, 2 and 5 holding 4, 3 and 2, with slot_num 2, gives
        // 6.
        String selectQuery = "SELECT SUM(s.stock_in_slot) FROM Slot s where s.brg = ? and slot_number <> "+slot_num;

        Cursor x = db.rawQuery(selectQuery, new String[]{kode});
        int getOut=0;

        if(x.moveToFirst())
            getOut = x.getInt(0);
        x.close();
        return getOut;
    }

    public int getSecondLongPressLogo()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT secondlongpress FROM Settings";
        Cursor x = db.rawQuery(selectQuery, null);
        int getOut = 0;
        // Returns 0 when Settings has no row.
        if(x.moveToFirst())
            getOut = x.getInt(0);
        x.close();
        return getOut;
    }

    public String getDefaultVideoStatus()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT default_video FROM Settings";
        Cursor x = db.rawQuery(selectQuery, null);
        String getOut = "";
        // An empty Settings table yields an empty string.
        if(x.moveToFirst())
            getOut = x.getString(0);
        x.close();
        return getOut;
    }

    // Cek Table Kosong / Berisi
    public boolean cekTableKosong(String table)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts all rows. Zero rows makes this return true, which the init methods use as their
        // condition for seeding.
        long numRows = DatabaseUtils.queryNumEntries(db, table);
        return numRows == 0;
    }

    //Cek Isi Kolom
    public boolean cekIsiKolom(String cabang)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // LIMIT 1 caps the count at 0 or 1, so the check reads at most one row.
        String Query = "SELECT * FROM Kategori WHERE cabang=? LIMIT 1";
        Cursor x = db.rawQuery(Query, new String[]{cabang});

        // true when no row has that branch code
        int getOut = x.getCount();
        x.close();
        return getOut == 0;
    }

    public ArrayList<SlotModel> dataSlot()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The column order fixes the SlotModel constructor arguments, which read indexes 0 to 8 in
        // this order. The left join lists empty slots with null product fields.
        String selectQuery = "SELECT s.slot_number, s.aktif, b.nama, b.harga, s.brg, b.gambar, b.stock, s.stock_in_slot, s.slot_merged, b.subpayname FROM Slot s left join barang b on b.kode = s.brg";
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<SlotModel> isiSlot = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                isiSlot.add(new SlotModel(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return isiSlot;
    }

    public ArrayList<SlotModel> dataSlotBySlotNumber(String slot_number)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT s.slot_number, s.aktif, b.nama, b.harga, s.brg, b.gambar, b.stock, s.stock_in_slot, s.slot_merged, b.subpayname FROM Slot s left join barang b on b.kode = s.brg where s.slot_number = ?";
        // Returns an empty list when the number matches no slot.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{slot_number});
        ArrayList<SlotModel> isiSlot = new ArrayList<>();
        if (cursor.moveToFirst())
        {
            do {
                isiSlot.add(new SlotModel(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return isiSlot;
    }

    public ArrayList<SlotModel> dataSlotFilter()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        // Each condition calls getFilterSlotActiveOnly again, which runs a fresh query. FALSE
        // lists all slots, TRUE lists only slots whose aktif is Active, and any other value falls
        // back to all slots, including the empty string returned for an empty Kategori table.
        if(getFilterSlotActiveOnly().equalsIgnoreCase("FALSE"))
        {
            String selectQuery = "SELECT s.slot_number, s.aktif, b.nama, b.harga, s.brg, b.gambar, b.stock, s.stock_in_slot, s.slot_merged FROM Slot s left join barang b on b.kode = s.brg";
            cursor = db.rawQuery(selectQuery, null);
        }
        else if(getFilterSlotActiveOnly().equalsIgnoreCase("TRUE"))
        {
            String selectQuery = "SELECT s.slot_number, s.aktif, b.nama, b.harga, s.brg, b.gambar, b.stock, s.stock_in_slot, s.slot_merged FROM Slot s left join barang b on b.kode = s.brg where s.aktif = "+"'Active'";
            cursor = db.rawQuery(selectQuery, null);
        }
        else
        {
            String selectQuery = "SELECT s.slot_number, s.aktif, b.nama, b.harga, s.brg, b.gambar, b.stock, s.stock_in_slot, s.slot_merged FROM Slot s left join barang b on b.kode = s.brg";
            cursor = db.rawQuery(selectQuery, null);
        }

        ArrayList<SlotModel> Slot = new ArrayList<>();
        if (cursor.moveToFirst())
        {
            do {
                // These queries select nine columns, matching the nine SlotModel arguments.
                Slot.add(new SlotModel(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return Slot;
    }

    public ArrayList<String> dataNamaProduk()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns every product name, duplicates included; an empty table yields an empty list.
        String selectQuery = "SELECT b.nama FROM barang b";
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<String> namaBrg = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                namaBrg.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return namaBrg;
    }

    public ArrayList<StockSelisih> dataSelisihStock()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // For each product, StockVending sums stock_in_slot over its active slots, or is 0 when
        // there are none, and Selisih is overall stock minus that. Only products with nonzero
        // stock that differs from the slot total are kept, and the three largest differences come
        // first. Example: stock 20 with active slots holding 7 and 5 gives 12 in slots and a
        // difference of 8. SQLite column names are case-insensitive, so Kode and kode name the
        // same column.
        String selectQuery = "SELECT b.Kode, b.Nama, b.Stock StockAll, COALESCE(x.Stock,0) StockVending, b.Stock-COALESCE(x.Stock,0) Selisih FROM Barang b LEFT JOIN (SELECT Brg, SUM(stock_in_slot) Stock FROM Slot WHERE Aktif='Active' GROUP BY Brg) x ON b.Kode=x.Brg WHERE b.Stock<>COALESCE(x.Stock,0) AND b.Stock<>0 ORDER BY Selisih DESC LIMIT 3";

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<StockSelisih> listSelisihStock = new ArrayList<>();

        if (cursor.moveToFirst())
        {
            do {
                // getInt drops any fractional part of the numeric stock values.
                listSelisihStock.add(new StockSelisih(cursor.getString(0),cursor.getString(1),cursor.getInt(2),cursor.getInt(3),cursor.getInt(4)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return listSelisihStock;
    }

    private String getDateTime() {
        // Uses the device's default time zone. The year-first pattern makes these strings sort in
        // time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drops all six tables, so every product, slot, sale and setting is lost before onCreate
        // rebuilds an empty schema. initDataSlot and initSettings must then run again to restore
        // slots and settings.
        db.execSQL("drop table if exists Kategori");
        db.execSQL("drop table if exists Barang");
        db.execSQL("drop table if exists Slot");
        db.execSQL("drop table if exists MasterSO");
        db.execSQL("drop table if exists DetailSO");
        db.execSQL("drop table if exists Settings");
        onCreate(db);
    }

    /**
     * Uses the database passed in by its caller instead of opening one. Each check adds a column
     * only when the table lacks it, and existing rows receive the given default, for example
     * stock_in_slot 0 and slot_merged FALSE.
     */
    public void cekKolomTabel(SQLiteDatabase db)
    {
        cekAvailableColumn(db, "kategori", "jenispayment", "varchar", "SHOPEEPAY", "NOT NULL");
        cekAvailableColumn(db, "kategori", "slot_active_only", "varchar", "FALSE", "NOT NULL");
        cekAvailableColumn(db, "kategori", "gudang_pos", "varchar", "0", "NOT NULL");
        cekAvailableColumn(db, "slot", "stock_in_slot", "int", "0", "NOT NULL");
        cekAvailableColumn(db, "settings", "secondlongpress", "int", "3", "NOT NULL");
        cekAvailableColumn(db, "settings", "default_video", "varchar", "TRUE", "NOT NULL");
        cekAvailableColumn(db, "slot", "slot_merged", "varchar", "FALSE", "NOT NULL");
        cekAvailableColumn(db, "barang", "subpayname", "varchar", "0", "NOT NULL");
    }

    // Selecting a missing column throws, in which case the column is added
    public void cekAvailableColumn(SQLiteDatabase db, String tblName, String checkColumnName, String columnType, String defaultValue, String attributesColumn){
        try {
            // The loop walks every row only to print a line, so its cost grows with table size.
            // Any exception, not only a missing column, leads to the ALTER below.
            Cursor c = db.rawQuery("select "+checkColumnName+" from "+tblName, null);
            while(c.moveToNext()){
                System.out.println("Column that exist "+checkColumnName);
            }
            c.close();
        } catch (Exception e) {
            // Builds, for example, ALTER TABLE slot ADD COLUMN stock_in_slot int NOT NULL default
            // 0; SQLite needs that default to add a NOT NULL column to a table that already has
            // rows. An attributesColumn of NULL leaves out the default clause.
            db.execSQL("ALTER TABLE "+tblName+" ADD COLUMN "+checkColumnName+" "+columnType+" "+attributesColumn+""+(attributesColumn.equalsIgnoreCase("NULL") ? "" : " default "+defaultValue)+";");
            System.out.println("Successfully added new column "+checkColumnName);
        }
    }
}
