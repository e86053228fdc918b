/*
 * Finds a firmware file whose name contains a given prefix and ends in .bin, looking on USB
 * storage, then the SD card, then external storage. It reads the file into one hex string and
 * splits it into numbered 256-byte chunks for an upgrade transfer. initUpdate must run first: it
 * resets state, locates and loads the file, and pads it. getHexChunk, getTotalCount and
 * getProgress then read the shared hex buffer through a single process-wide instance.
 */
package com.tallanor.springboard.drive2;

import android.text.TextUtils;
import android.util.Log;

import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.engine.Logger2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UpgradeFileLoader {

    private static UpgradeFileLoader mUpgradeFileLoader;
    public static synchronized UpgradeFileLoader getInstance() {
        if (mUpgradeFileLoader == null) {
            mUpgradeFileLoader = new UpgradeFileLoader();
        }
        return mUpgradeFileLoader;
    }
    private volatile int m_iTotalCount = 0;
    /**
     * Uppercase-or-lowercase hex text of the whole file, padded to a multiple of 512 characters;
     * null when no file was loaded.
     */
    private volatile StringBuffer m_sbHexSend = null;

    /**
     * On any failure the count stays 0 and the buffer stays null or empty, so getHexChunk returns
     * null.
     */
    public void initUpdate(String driveFilePrefix) {
        m_iTotalCount = 0;
        m_sbHexSend = null;
        String filePathAndName = locateUpdateFile(driveFilePrefix);
        Logger2.getInstance().logInfo("DriveUpgradeStand", "initUpdata filePathAndName "+ filePathAndName+" driveFilePrefix: "+driveFilePrefix);
        if (TextUtils.isEmpty(filePathAndName)) {
            return;
        }
        m_sbHexSend = readHexFile(filePathAndName);
        if (TextUtils.isEmpty(m_sbHexSend)) {
            return;
        }
        // one frame carries 256 bytes (512 hex characters); the last frame is padded with 0xFF
        m_iTotalCount = m_sbHexSend.length() / 2 / 256;
        int m_iZhenYu = m_sbHexSend.length() / 2 % 256;
        if (m_iZhenYu > 0) {
            m_iTotalCount = m_iTotalCount + 1;
            for (int i = 0; i < (256 - m_iZhenYu); i++) {
                m_sbHexSend.append("FF");
            }
        }
        Logger2.getInstance().logInfo("DriveUpgradeStand", "initUpdata iTotalCount " + m_iTotalCount + " iZhenYu: " + m_iZhenYu + " textHexSend length: " + m_sbHexSend.length() +" textHexSend: " +m_sbHexSend);
    }

    public int getTotalCount() {
        return m_iTotalCount;
    }

    /**
     * Chunk numbers start at 1: number 1 is characters 0 to 512. A number past the padded end
     * returns null.
     */
    public String getHexChunk(int dataAddress) {
        if(TextUtils.isEmpty(m_sbHexSend)){
            return null;
        }
        int iLen = m_sbHexSend.length();
        int iMax= dataAddress*512;
        if (iLen < iMax) {
            return null;
        }
        String strRet = m_sbHexSend.substring((dataAddress-1)* 512, iMax);
        Logger2.getInstance().logVerbose("DriveUpgradeStand", "getZhenData index: " + dataAddress+" strRet: " + strRet);
        return strRet;
    }

    /**
     * For example, chunk 2 of 4 gives 50; the fraction is computed in double and truncated.
     */
    public int getProgress(int dataAddress) {
        return (int) (1.0 * dataAddress / m_iTotalCount * 100);
    }

    /**
     * Looks only at the top level of the folder and returns the first match in listFiles order. A
     * match is a visible, non-folder entry whose name contains the prefix and whose extension is
     * .bin in any case.
     */
    private String findUpdateFile(String searchPath, String driveFilePrefix) {
        if (TextUtils.isEmpty(searchPath)) {
            return null;
        }
        if (TextUtils.isEmpty(driveFilePrefix)) {
            return null;
        }
        File mFileDir = new File(searchPath);
        Logger2.getInstance().logInfo("DriveUpgradeStand", "getUpdateFile ........ folderPath " + searchPath + " containFileName: " + driveFilePrefix+" exists: " + mFileDir.exists() + " isDirectory: " + mFileDir.isDirectory());
        if (mFileDir.exists() && mFileDir.isDirectory()) {
            File[] mFiles = mFileDir.listFiles();
            if(mFiles == null){
                Logger2.getInstance().logError("DriveUpgradeStand", "getUpdateFile ....... files is null");
                return null;
            }
            for (int i = 0; i < mFiles.length; i++) {
                File tempFile = mFiles[i];
                if (tempFile.isHidden() || tempFile.getName().equals("LOST.DIR")) {
                    continue;
                }
                if(tempFile.isFile()){
                    if(tempFile.getName().contains(".")){
                        String extensionString = null;
                        int extensionIndex = tempFile.getName().lastIndexOf(".");
                        extensionString = tempFile.getName().substring(extensionIndex);
                        if(!TextUtils.isEmpty(extensionString)){
                            extensionString = extensionString.toLowerCase();
                            if(tempFile.getName().contains(driveFilePrefix) && extensionString.endsWith(".bin")){
                                return tempFile.getAbsolutePath();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Search order: /mnt/usb_storage, then its USB_DISK1/udisk0 folder, then the SD card path,
     * then external storage, and last the TcnFolder folder under external storage. An SD card path
     * under /storage/emulated is skipped, since findUpdateFile returns null for a null folder.
     */
    private String locateUpdateFile(String driveFilePrefix) {
        String filePathAndName = null;
        filePathAndName = findUpdateFile("/mnt/usb_storage", driveFilePrefix);
        if (TextUtils.isEmpty(filePathAndName)) {
            filePathAndName =  findUpdateFile("/mnt/usb_storage/USB_DISK1/udisk0", driveFilePrefix);
            if (TextUtils.isEmpty(filePathAndName)) {
                String folderPath = TcnUtils.getSdCardPath();
                if (!TextUtils.isEmpty(folderPath) && folderPath.startsWith("/storage/emulated")) {
                    folderPath = null;
                }
                filePathAndName = findUpdateFile(folderPath, driveFilePrefix);
                Logger2.getInstance().logInfo("DriveUpgradeStand", "getUpdateFile folderPath "+ folderPath + " filePathAndName: "+ filePathAndName);
                if(TextUtils.isEmpty(filePathAndName)){
                    filePathAndName = findUpdateFile(TcnUtils.getExternalStoragePath(), driveFilePrefix);
                    if(!TextUtils.isEmpty(filePathAndName)) {
                        return filePathAndName;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(filePathAndName)) {
            filePathAndName =  findUpdateFile(TcnUtils.getExternalStoragePath()+ "/TcnFolder", driveFilePrefix);
        }
        return filePathAndName;
    }

    /**
     * Returns null when the path is missing or is a folder. A read error returns the buffer as
     * filled so far, usually empty, and initUpdate then stops.
     */
    private StringBuffer readHexFile(String mfile) {
        Logger2.getInstance().logInfo("DriveUpgradeStand", "readFile mfile "+ mfile);
        StringBuffer textRead = new StringBuffer();
        File mFile = new File(mfile);
        if (mFile == null || !mFile.exists() || mFile.isDirectory()) {
            Log.e("file", "readFile return.");
            return null;
        }
        try (InputStream is = new FileInputStream(new File(mfile))) {
            // The byte array is sized from available() and filled with a single read call.
            int iSize = is.available();
            Logger2.getInstance().logInfo("DriveUpgradeStand", "readFile iSize "+iSize);
            byte[] fileData = new byte[iSize];
            DataInputStream dis = new DataInputStream(is);
            dis.read(fileData);
            dis.close();
            String strHex = TcnUtils.bytesToHexString(fileData);
            Logger2.getInstance().logInfo("DriveUpgradeStand", "readFile hexData length "+strHex.length());
            textRead.append(strHex);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("file", "readFile FileNotFoundException e: " + e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("file", "readFile IOException e: " + e);
        }
        return textRead;
    }
}
