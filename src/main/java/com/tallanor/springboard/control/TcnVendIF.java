/*
 * Acts as a single shared entry point, reached through getInstance, that the app uses for vending
 * hardware, cash and card payments, device housekeeping and events for the UI. init must run
 * first: it stores the Context that most methods need, reads the screen orientation, and sets up
 * logging, shared settings and the serial-port controller. Machine commands go to a VendControl
 * worker that startWorkThread creates and stopWorkThread quits; while no worker exists, each
 * request method does nothing or returns null or -1. Payment calls go to MdbPay when the stored
 * MDB board type is 256 and to VendMdbControl otherwise. Events for the UI are packed into
 * Messages, handled by two Handlers and passed on to the registered VendEventListener objects.
 */
package com.tallanor.springboard.control;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import android_serialport_api.SerialPortController;
import android_serialport_api.SerialPortFinder;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tallanor.sdk_auth_lib.auth.TcnAuthSdk;
import com.tallanor.springboard.BoardConfig;
import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.display.DisplayManager;
import com.tallanor.springboard.cash.VendMdbControl;
import com.tallanor.springboard.drive.MdbPay;
import com.tallanor.springboard.engine.Logger2;
import com.tallanor.springboard.engine.VendControl;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class TcnVendIF 
{
    private final static String TAG = "TcnVendIF";
    //同一个Msg.what
    private volatile int m_iEventIDTemp = -1;
    /**
     * Paired with m_iEventIDTemp, it holds the lP1 of the last event sent by sendMsgToUI. When a
     * new call repeats both values, the pending message for that event ID is removed before the
     * new one is queued. Both fields start at -1.
     */
    private volatile int m_ilParam1 = -1;
    
    /**
     * Static, so every TcnVendIF object shares it. It is null until startWorkThread runs and null
     * again after stopWorkThread, which is why each method that delegates to it checks for null
     * first.
     */
    private static VendControl m_VendControl = null; //机器控制
    
    /**
     * Starts at 1 and is replaced in init by the Configuration orientation constant.
     * getScreenOrientation returns this stored value without reading it again, so a rotation after
     * init is not reflected.
     */
    private volatile int m_orientation = 1; //屏幕方向
    
    /**
     * Only setNewVerionName writes it and only getNewVerionName reads it. Nothing else in this
     * class reads it.
     */
    private String m_newVersionName = "";
    
    /**
     * Set only by init. Until then, methods that check it return early with false, null or -1.
     * isHasPermission, isAppForeground and startWorkThread use it without a check, so init must
     * come before them.
     */
    private Context m_context = null;
    
    /**
     * Created on first use by addMountedDevicePath, so getMountedDevicePathList returns null until
     * a path has been added.
     */
    private List<String> m_strMountedPathList = null; //挂载的设备目录
    
    
    /**
     * Returns the instance held by the nested holder class. The public constructor can still build
     * separate objects; they share the static worker field but each gets its own context, handlers
     * and listeners.
     */
    public static TcnVendIF getInstance() 
    {
        return SingletonHolder.instance;
    }
    
    
    /**
     * The holder class is initialised on the first getInstance call, so the instance is built
     * lazily. The JVM initialises a class only once, so concurrent first calls still get a single
     * instance.
     */
    private static class SingletonHolder 
    {
        private static TcnVendIF instance = new TcnVendIF();
    }
    
    
    public TcnVendIF()
    {
        
    }
    
    
    /**
     * A null context makes this return with nothing stored. The order matters: m_context is stored
     * before the closing log line calls getVersionName and getVersionCode, which return null and
     * -1 without it. Logger2 is also initialised before LoggerDebug writes through it.
     */
    public void init(Context context)
    {
        if (null == context)
        {
            return;
        }
        m_context = context;
        
        m_orientation = context.getResources().getConfiguration().orientation;

        Logger2.getInstance().init(context);
        
        TcnShareUseData.getInstance().init(context);

        SerialPortController.getInstance().init(context);

        LoggerDebug(TAG, "init getVersionName: " + getVersionName()
                + " getVersionCode: " + getVersionCode() + " m_orientation: " + m_orientation);
    }
    
    
    public boolean isAuth()
    {
        boolean b = TcnAuthSdk.getInstance().isAuth();
        
        return b;
    }


    /**
     * Checks only that the stored digital-display port path looks like a known serial device name,
     * using isVaildSeriPort. It neither opens nor probes the port, so true does not prove the
     * display is connected.
     */
    public boolean isDigtDisplayOpen()
    {
        boolean bSuc = false;
        
        String path = TcnShareUseData.getInstance().getBoardSerPortDgtDsp();

        bSuc = isVaildSeriPort(path);
        
        return bSuc;
    }
    
    
    /**
     * Android 6.0 请求权限
     * @return
     */
    public boolean isHasPermission()
    {
        // Below API 23, permissions are granted at install time, so the method returns true at
        // once. From API 23 on, both storage permissions must be granted for true. It reads
        // m_context without a null check, so it needs init.
        boolean bSuc = true;
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        
        int readPermission = ContextCompat.checkSelfPermission(m_context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED)
        {
            bSuc = false;
        }
        
        return bSuc;
    }
    
    
    /**
     * Joins the two storage permission names with a '|' separator. getPermission(String) splits
     * such a string back into an array, for example to request the permissions at runtime.
     */
    public String getPermission()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Manifest.permission.READ_EXTERNAL_STORAGE);
        buffer.append("|");
        buffer.append(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        return buffer.toString();
    }
    
    
    /**
     * Returns null for null or empty input. A string without '|' becomes a one-element array. The
     * pipe is escaped because split takes a regular expression. For example, 'A|B' gives {A, B},
     * and 'A||B' gives {A, "", B}.
     */
    public String[] getPermission(String permission)
    {
        if (null == permission || permission.length() < 1)
        {
            return null;
        }
        
        String[] allPermission = null;
        
        if (permission.contains("|"))
        {
            allPermission = permission.split("\\|");
        }
        else
        {
            allPermission = new String[1];
            allPermission[0] = permission;
        }
        
        return allPermission;
    }
    


    /**
     * Forces the board baud rate back to 9600 on every call and then derives the data type from
     * the stored board types. startWorkThread calls it before creating VendControl, so these
     * settings are written before the worker starts.
     */
    public void setConfig()
    {
        TcnShareUseData.getInstance().setBoardBaudRate("9600");

        String boardType = TcnShareUseData.getInstance().getBoardType();
        String boardType2 = TcnShareUseData.getInstance().getBoardTypeSecond();
        String boardType3 = TcnShareUseData.getInstance().getBoardTypeThird();
        
        // The data type depends on the first three board types. For example, first =
        // BOARD_TYPES[1], second = BOARD_TYPES[1], third = BOARD_TYPES[2] gives TCN_DATA_TYPE[2].
        // First = BOARD_TYPES[1] alone gives TCN_DATA_TYPE[0]. First = BOARD_TYPES[2] gives
        // TCN_DATA_TYPE[1]. Any other first type leaves the stored data type unchanged.
        if (BoardConfig.BOARD_TYPES[1].equals(boardType))
        {
            TcnShareUseData.getInstance().setTcnDataType(BoardConfig.TCN_DATA_TYPE[0]);

            if (BoardConfig.BOARD_TYPES[1].equals(boardType2))
            {
                if (BoardConfig.BOARD_TYPES[2].equals(boardType3))
                {
                    TcnShareUseData.getInstance().setTcnDataType(BoardConfig.TCN_DATA_TYPE[2]);
                }
            }
            else if (BoardConfig.BOARD_TYPES[2].equals(boardType2))
            {
                TcnShareUseData.getInstance().setTcnDataType(BoardConfig.TCN_DATA_TYPE[2]);
            }
        }
        else if (BoardConfig.BOARD_TYPES[2].equals(boardType))
        {
            TcnShareUseData.getInstance().setTcnDataType(BoardConfig.TCN_DATA_TYPE[1]);
        }
    }
    
    
    /**
     * 机器服务是否运行
     * @return
     */
    public boolean isServiceRunning()
    {
        boolean flag = false;
        
        if (null == m_context)
        {
            return flag;
        }
        
        ActivityManager myManager = (ActivityManager)m_context.getSystemService(Context.ACTIVITY_SERVICE);
        // The service list is capped at 1000 entries. Each entry is matched against one exact
        // class-name string, and the loop stops at the first match.
        List<RunningServiceInfo> runningService = myManager.getRunningServices(1000);
        for (int i = 0; i < runningService.size(); i++)
        {
            if ("controller.VendService".equals(runningService.get(i).service.getClassName()))
            {
                flag = true;
                break;
            }
        }
        
        return flag;
    }
    
    
    public void payOutCash(final String cashAmount)
    {
        // Always goes to VendMdbControl, whatever the board type, unlike the balance and card
        // methods that switch on it.
        VendMdbControl.getInstance().payOutCash(cashAmount);
    }
    
    
    //结算余额
    public void payOutCashBalance()
    {
        // Board type 256 routes the request to MdbPay and any other value routes it to
        // VendMdbControl. The same test picks the path in reqCardPay, the two-argument
        // payOutCashBalance, isCardCanPay, reqStopCardPay, payCardSuccess, payCardFail,
        // reqSelectCancel and the coin and paper device checks.
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            MdbPay.getInstance().payOutCashBalance();
        }
        else
        {
            VendMdbControl.getInstance().endTrade();
        }
    }
    
    
    /**
     * Looks only at the single top task from getRunningTasks(1) and compares its top activity's
     * package with this app's package. m_context must already be set by init.
     */
    public boolean isAppForeground()
    {
        ActivityManager am = (ActivityManager)m_context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (!runningTasks.isEmpty())
        {
            ComponentName topActivity = runningTasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(m_context.getPackageName()))
            {
                return true;
            }
        }
        
        return false;
    }
    

    /**
     * Quits any existing worker before creating a new one, so repeated calls replace the
     * VendControl thread rather than adding a second one. setConfig runs first, so the worker
     * starts after the baud rate and data type have been written.
     */
    public void startWorkThread()
    {
        LoggerDebug(TAG, "startWorkThread");
        
        setConfig();
        
        if (null != m_VendControl)
        {
            m_VendControl.quit();
            m_VendControl = null;
        }
        
        m_VendControl = new VendControl(m_context, "VendControl");
        m_VendControl.start();
    }
    
    
    /**
     * After this, every method that needs the worker becomes a silent no-op, and the getters
     * return null or -1, until startWorkThread is called again.
     */
    public void stopWorkThread()
    {
        LoggerDebug(TAG, "stopWorkThread");
        
        if (null != m_VendControl)
        {
            m_VendControl.quit();
            m_VendControl = null;
        }
    }

    
    //返回所有组别
    public List<GroupInfo> getGroupListAll()
    {
        // These group-list getters return exactly what MdbPay supplies. isMutiGrpLattice treats a
        // null list as having no groups.
        return MdbPay.getInstance().getGroupListAll();
    }
    
    //返回弹簧组
    public List<GroupInfo> getGroupListSpring()
    {
        return MdbPay.getInstance().getGroupListSpring();
    }
    
    //格子柜是否有多个组
    public boolean isMutiGrpLattice()
    {
        // True only when the lattice list has two or more entries. A null list, an empty list or a
        // single group all give false.
        boolean mutiGrp = false;
        
        List<GroupInfo> groupList = MdbPay.getInstance().getGroupListLattice();
        if (null != groupList && groupList.size() > 1)
        {
            mutiGrp = true;
        }
        
        return mutiGrp;
    }
    
    //返回格子柜组
    public List<GroupInfo> getGroupListLattice()
    {
        return MdbPay.getInstance().getGroupListLattice();
    }
    
    
    //卸载apk
    public boolean uninstallDataAPPBySilent(String packageName) 
    {
        LoggerDebug(TAG, "-------uninstallDataAPPBySilent------");
        
        if (TextUtils.isEmpty(packageName))
        {
            return false;
        }
        
        LoggerDebug(TAG, "packageName: " + packageName);

        //包名只允许字母、数字、下划线和点，防止命令注入
        if (!Pattern.matches("[A-Za-z0-9_.]+", packageName))
        {
            LoggerDebug(TAG, "uninstall: " + packageName + " failed");
            return false;
        }

        if (execRootCmd("pm uninstall " + packageName + "\n") == 0)
        {
            LoggerError(TAG, "uninstall: " + packageName + "success");
            return true;
        }

        LoggerDebug(TAG, "uninstall: " + packageName + " failed");
        return false;
    }
    
    
    /**
     * Runs 'pm install -r' on the update APK path through a su shell. The -r flag replaces an
     * already installed package. The method waits for the shell to exit and then drains its stdout
     * and stderr. True means the steps completed without an exception; the collected output and
     * the exit value are not examined. An empty update path returns false before any process
     * starts.
     */
    private boolean installSlientSuRyd()
    {
        String path = TcnUtils.getUpdateApkPath();
        if (TextUtils.isEmpty(path))
        {
            return false;
        }
        
        String pmCmd = "pm install -r " + path;
        
        DataOutputStream dataOutputStream = null;
        
        Process process = null;

        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        
        String s;
        
        int result = -1;
        try 
        {
            process = Runtime.getRuntime().exec("su");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            //执行静默安装指令
            dataOutputStream.write(pmCmd.getBytes());
            
            //提交命令
            dataOutputStream.writeBytes("\n");
            
            //退出
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            
            process.waitFor();
            
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));//执行命令的输出信息
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));//执行命令的错误信息

            while ((s = successResult.readLine()) != null) 
            {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) 
            {
                errorMsg.append(s);
            }
            result = 1;
        } 
        catch (Exception e) 
        {
            ThrowableExtension.printStackTrace(e);
            result = -1;
        } 
        finally 
        {
            try
            {
                if (dataOutputStream != null)
                {
                    dataOutputStream.close();
                }
                
                if (null != process)
                {
                    process.destroy();
                }
                
                if (successResult != null)
                {
                    successResult.close();
                }
                
                if (errorResult != null)
                {
                    errorResult.close();
                }
                
            }
            catch(Exception e)
            {
                ThrowableExtension.printStackTrace(e);
            }

        }
        
        boolean bSuc = false;
        if (1 == result)
        {
            bSuc = true;
        }
        
        return bSuc;
    }
    

    /**
     * Fallback that hands the install to whichever receiver listens for this action, sending the
     * APK path and a type value of 1 as extras. The broadcast returns no answer, so this method
     * cannot tell whether an install happened.
     */
    private void installSlientSuYht() 
    {
        if (null == m_context)
        {
            return;
        }

        String path = TcnUtils.getUpdateApkPath();
        //通过广播安装
        Intent intent = new Intent("com.box.intent.OPENAPI_INSTALL_APP"); 
        intent.putExtra("path", path);
        intent.putExtra("type", 1);
        m_context.sendBroadcast(intent);
    }
    
    
    /**
     * Tries the su-based install first and sends the broadcast only when that returns false.
     * TcnUtils.afterInstallApp runs after either path, whatever the outcome.
     */
    public void installAppSlient()
    {
        if (installSlientSuRyd())
        {
            LoggerDebug(TAG, "installSlientSuRyd");
        }
        else
        {
            installSlientSuYht();
        }
        
        TcnUtils.afterInstallApp();
    }
    
    
    /**
     * Writes the command and then 'exit' to a su shell so that the shell ends, waits for it, and
     * returns its exit value. The result stays -1 when starting, writing or waiting throws. Each
     * flush pushes the buffered bytes to the shell before waitFor blocks.
     */
    private int execRootCmd(String cmd) 
    {
        LoggerDebug(TAG, "execRootCmd: " + cmd);
        int result = -1;
        DataOutputStream dos = null;
        
        Process process = null;
        try 
        {
            process = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(process.getOutputStream());
            //执行指令
            dos.writeBytes(cmd + "\n");
            dos.flush();
            
            //退出
            dos.writeBytes("exit\n");
            dos.flush();
            process.waitFor();

            LoggerError(TAG, "process.exitValue(): " + process.exitValue());
            result = process.exitValue();
        } 
        catch (Exception e) 
        {
            LoggerError(TAG, "exception: " + e.getMessage());
        } 
        finally 
        {
            try 
            {
                if (dos != null) 
                {
                    dos.close();
                }
                process.destroy();
            } 
            catch (Exception e) 
            {
                ThrowableExtension.printStackTrace(e);
            }
        }
        
        return result;
    }
    
    
    public void updateVersion()
    {
        if (null == m_context)
        {
            return;
        }

        int versionCode = getVersionCode();
        if (versionCode < 1)
        {
            return;
        }
        
        String vName = getVersionName();
        if (vName != null && vName.length() >= 6)
        {
            return;
        }
    }
    
    
    /**
     * Accepts any path that contains one of the listed tty name fragments anywhere in the string.
     * For example, '/dev/ttyS3' and '/dev/ttyXRUSB0' pass, while '/dev/ttyUSB0' and '/dev/ttyACM0'
     * do not. It does not check that the device exists.
     */
    public boolean isVaildSeriPort(String path)
    {
        boolean bSuc = false;

        if (null == path || path.isEmpty())
        {
            return bSuc;
        }
        
        if (path.contains("ttyS")
                || path.contains("ttyO")
                || path.contains("ttymxc") 
                || path.contains("ttyES") 
                || path.contains("ttysWK")
                || path.contains("ttyCOM")
                || path.contains("ttyHSL")
                || path.contains("ttyXRUSB"))
        {
            bSuc = true;
        }
        
        return bSuc;
    }


    /**
     * With a suffix, everything after the last '/' is kept, so '/x/arch.tar.gz' gives
     * 'arch.tar.gz'. Without a suffix, the cut is at the first dot after that slash, so the same
     * path gives 'arch': the slash is at index 2, the dot at index 7, and the substring runs from
     * 3 to 7.
     */
    public String getFileName(boolean hasSuffix, String fileWithPath)
    {
        if (null == fileWithPath || fileWithPath.length() < 1)
        {
            return null;
        }
        
        String result = null;
        
        //查找指定字符在此字符串中最后一次出现处的索引
        int index = fileWithPath.lastIndexOf("/");

        if (index >= 0)
        {
            if (fileWithPath.length() > index + 1)
            {
                if (false == hasSuffix)
                {
                    // Without a suffix, the name runs from after the last '/' up to the next '.',
                    // or to the end when there is none. Paths with no '/' or ending in '/' return
                    // null.
                    int dot = fileWithPath.indexOf(".", index + 1);
                    result = fileWithPath.substring(index + 1, (dot < 0) ? fileWithPath.length() : dot);
                }
                else
                {
                    result = fileWithPath.substring(index + 1);
                }
            }
        }
        
        return result;
    }

    
    /**
     * Reads this app's own PackageInfo. It returns null before init or when the package lookup
     * throws.
     */
    public String getVersionName()
    {
        if (null == m_context)
        {
            return null;
        }

        String versionStr = null;

        try 
        {
            PackageInfo pi = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            if (pi != null)
            {
                versionStr = pi.versionName;
            }
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            ThrowableExtension.printStackTrace(e);
        }

        return versionStr;
    }


    /**
     * Returns -1 before init or when the package lookup fails. Otherwise it returns the
     * versionCode from this app's own PackageInfo.
     */
    public int getVersionCode()
    {
        if (null == m_context)
        {
            return -1;
        }

        int versionCode = -1;

        try 
        {
            PackageInfo pi = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            if (pi != null)
            {
                versionCode = pi.versionCode;
            }
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            ThrowableExtension.printStackTrace(e);
        }

        return versionCode;
    }
    
    
    public Context getContext()
    {
        return m_context;
    }
    
    
    /**
     * A lock threshold of 9 or more turns locking off entirely. Below that, the machine counts as
     * locked once the stored count of consecutive ship failures reaches the threshold. With
     * threshold 3, a count of 3 locks and a count of 2 does not. With threshold 0, any count of
     * zero or more locks.
     */
    public boolean isMachineLocked()
    {
        boolean bSuc = false;
        
        int shipFailCountLock = TcnShareUseData.getInstance().getShipFailCountLock();
        
        if (shipFailCountLock < 9)
        {
            int shipContinFailCount = TcnShareUseData.getInstance().getShipContinFailCount();
            
            if (shipContinFailCount >= shipFailCountLock)
            {
                bSuc = true;
            }
        }
        
        return bSuc;
    }
    

    /**
     * Sends a reboot broadcast when a context exists, and then also runs 'su -c reboot' whether or
     * not the broadcast was sent, so either route can take effect. The su command runs even before
     * init.
     */
    public void rebootDevice()
    {
        if (m_context != null)
        {
            //重启广播  
            Intent intent = new Intent("com.android.action.REBOOT");  
            m_context.sendBroadcast(intent);  
        }
        
        rebootDeviceCmd();
    }


    /**
     * exec returns without waiting for the command. An IOException, such as when no su binary
     * exists, is caught and ignored, so the caller gets no sign of failure.
     */
    private void rebootDeviceCmd() 
    {
        try 
        {
            Runtime.getRuntime().exec("su -c reboot");
        } 
        catch (IOException e) 
        {

        }
    }
    
    
    public int getScreenOrientation()
    {
        return m_orientation;
    }


    /**
     * 获取外接U盘等磁盘路径集合
     * @return
     */
    public List<String> getMountedDevicePathList()
    {
        return m_strMountedPathList;
    }
    

    /**
     * 添加外接磁盘路径
     * @param path
     */
    public void addMountedDevicePath(final String path)
    {
        if (null == m_strMountedPathList)
        {
            m_strMountedPathList = new ArrayList<String>();
        }
        
        if (false == m_strMountedPathList.contains(path))
        {
            m_strMountedPathList.add(path);
        }
    }
    
    
    // 通过广播隐藏状态栏和导航栏
    public void hideSystemBar()
    {
        if (null == m_context)
        {
            return;
        }

        Intent intentBar = new Intent();
        intentBar.setAction("elc_hide_systembar");
        m_context.sendBroadcast(intentBar);

        Intent intentBar2 = new Intent();
        intentBar2.setAction("com.outform.hidebar");
        m_context.sendBroadcast(intentBar2);

        Intent intentStatus2 = new Intent();
        intentStatus2.putExtra("hideorshow", "hide");
        intentStatus2.setAction("com.android.systemui.statusbar.phone.navigationbar.hide.or.show");
        m_context.sendBroadcast(intentStatus2);
        
        Intent intentStatus = new Intent();
        intentStatus.setAction("com.android.action.hide_all_statusbar");
        m_context.sendBroadcast(intentStatus);
        
        Intent intentHome = new Intent();
        intentHome.setAction("android.navigationbar.state");
        intentHome.putExtra("state", "off");
        m_context.sendBroadcast(intentHome);
        
        Intent intentHome2 = new Intent();
        intentHome2.putExtra("enable", "false");
        intentHome2.setAction("android.intent.action.NAVIGATIONBAR");
        m_context.sendBroadcast(intentHome2);
        
        if (TcnShareUseData.getInstance().getBoardSerPortFirst().contains("ttymxc"))
        {
            hideBottomUIMenu();
        }
    }
    
    
    // 通过广播显示状态栏和导航栏
    public void showSystembar()
    {
        if (null == m_context)
        {
            return;
        }
        
        Intent intentBar = new Intent();
        intentBar.setAction("elc_unhide_systembar");
        m_context.sendBroadcast(intentBar);
        
        Intent intentBar2 = new Intent();
        intentBar2.setAction("com.outform.unhidebar");
        m_context.sendBroadcast(intentBar2);
        
        Intent intentStatus2 = new Intent();
        intentStatus2.putExtra("hideorshow", "show");
        intentStatus2.setAction("com.android.systemui.statusbar.phone.navigationbar.hide.or.show");
        m_context.sendBroadcast(intentStatus2);
         
        Intent intentStatus = new Intent();
        intentStatus.setAction("com.android.action.show_all_statusbar");
        m_context.sendBroadcast(intentStatus);
        
        Intent intentHome = new Intent();
        intentHome.setAction("android.navigationbar.state");
        intentHome.putExtra("state", "on");
        m_context.sendBroadcast(intentHome);
        
        Intent intentHome2 = new Intent();
        intentHome2.putExtra("enable", "true");
        intentHome2.setAction("android.intent.action.NAVIGATIONBAR");
        m_context.sendBroadcast(intentHome2);
        
        showBar();
    }
    
    
    /**
     * 隐藏底部导航栏
     */
    private void hideBottomUIMenu() 
    {
        // waitFor blocks the calling thread until the su command ends. Any exception, including a
        // missing su binary, is discarded, so hiding simply does nothing in that case.
        try 
        {
            // 仅 Android 4.2 及以下版本执行
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                Runtime.getRuntime().exec("su -c service call activity 42 s16 com.android.systemui").waitFor();
            }
        } 
        catch (Exception e) 
        {

        }
    }
    
    
    /**
     * Unlike the hide path, this command runs without su. execCmd already discards its own
     * exceptions.
     */
    private void showBar() 
    {
        try 
        {
            execCmd("am startservice -n com.android.systemui/.SystemUIService");
        } 
        catch (Exception e) 
        {
            ThrowableExtension.printStackTrace(e);
        }
    }
    
    
    /**
     * Runtime.exec(String) splits the command on whitespace and runs it without a shell, so pipes
     * and redirection do not apply. It blocks until the process exits, and every exception is
     * discarded, so callers cannot tell whether the command ran.
     */
    private void execCmd(String cmd)
    {
        try 
        {
            Runtime.getRuntime().exec(cmd).waitFor();
        }
        catch (Exception e) 
        {

        }
    }
    
    
    public void setCoinPreStorageStart()
    {
        VendMdbControl.getInstance().reset();
    }
    
    
    public void setCoinPreStorageEnd()
    {
        VendMdbControl.getInstance().enableDevice();
    }
    
    
    //清除预存
    public void clearCoinPreStorage()
    {
        TcnShareUseData.getInstance().setCoinPreStorage(String.valueOf(0));
        TcnShareUseData.getInstance().setPaperPreStorage(String.valueOf(0));
        
        VendMdbControl.getInstance().disableDevice();
    }
    
    
    //预存现金总金额
    public BigDecimal getMoneyPreStorage()
    {
        // These three pre-storage totals always come from VendMdbControl, even when board type 256
        // routes the other payment calls to MdbPay.
        return VendMdbControl.getInstance().getTotalAmount();
    }
    
    
    //预存硬币总金额
    public BigDecimal getMoneyCoinPreStorage()
    {
        return VendMdbControl.getInstance().getCoinAmount();
    }
    
    
    //预存纸币总金额
    public BigDecimal getMoneyPaperPreStorage()
    {
        return VendMdbControl.getInstance().getPaperAmount();
    }
    
    
    /**
     * Passes the integer amount and the order number unchanged. With board type 256, MdbPay is
     * asked for a card payment; any other board type starts a VendMdbControl trade with the same
     * values.
     */
    public void reqCardPay(int cent, final String orderNo) 
    {
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            MdbPay.getInstance().reqCardPay(cent, orderNo);
        }
        else
        {
            VendMdbControl.getInstance().startTrade(cent, orderNo);
        }
    }
    
    public void setPayBalanceMinus(int slotNo, String amount, String tradeNo)
    {
        MdbPay.getInstance().setPayBalanceMinus(slotNo, amount, tradeNo);
    }

    public void setPayBalancePlus(int slotNo, String orderno)
    {
        MdbPay.getInstance().setPayBalancePlus(slotNo, orderno);
    }
    
    //结算余额
    public void payOutCashBalance(int rc, String orderno)
    {
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            MdbPay.getInstance().payOutCashBalance(rc, orderno);
        }
        else
        {
            VendMdbControl.getInstance().finishTrade(rc, orderno);
        }
    }
    
    
    public void remove(int slotNo, String orderno)
    {
        MdbPay.getInstance().remove(slotNo, orderno);
    }
    
    public boolean isPayOuting()
    {
        return MdbPay.getInstance().isPayOuting();
    }
    

    
    //取消刷卡。
    public void reqCardPayCancel()
    {
        MdbPay.getInstance().reqCardPayCancel();
    }
    
    //上传刷卡数据
    public void reqUploadMDBCardPay(final boolean result, final int slotNo, 
            final String amount, final String tradeNo)
    {
        MdbPay.getInstance().reqUploadMDBCardPay(result, slotNo, amount, tradeNo);
    }
    
    
    //上传纸币数据 
    public void reqUploadMDBCashPay(final boolean result, final int slotNo, 
            final String amount, final String tradeNo)
    {
        MdbPay.getInstance().reqUploadMDBCashPay(result, slotNo, amount, tradeNo);
    }
    
    //刷卡器是否存在 
    public boolean isCardDeviceExist()
    {
        return MdbPay.getInstance().isCardDeviceExist();
    }
    
    
    //纸币器存在 
    public boolean isCashDeviceExist()
    {
        return MdbPay.getInstance().isCashDeviceExist();
    }
    
    
    //是否处于上发MDB支付状态 
    public boolean isUploadingMDBPay()
    {
        return MdbPay.getInstance().isUploadingMDBPay();
    }
    
    
    //是否只使用现金设备
    public boolean isOnlyUseCashDevice()
    {
        return MdbPay.getInstance().isOnlyUseCashDevice();
    }
    
    
    //获取刷卡状态
    public int getSwipeStatus()
    {
        return MdbPay.getInstance().getSwipeStatus();
    }

    
    /**
     * For board type 256, MdbPay decides. For other boards, a card counts as payable whenever
     * VendMdbControl does not report the device as busy.
     */
    public boolean isCardCanPay()
    {
        boolean bSuc = false;
        
        //判断支付设备是否可用
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            bSuc = MdbPay.getInstance().isCardCanPay();
        }
        else
        {
            bSuc = !VendMdbControl.getInstance().isDeviceBusy();
        }
        
        return bSuc;
    }
    
    
    //停止刷卡支付
    public void reqStopCardPay()
    {
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            MdbPay.getInstance().reqCardPayCancel();
        }
        else
        {
            VendMdbControl.getInstance().cancelTrade();
        }
    }
    
    
    /**
     * Accepts only a non-empty string of ASCII digits, so '500' passes while '-5', '5.0' and ''
     * return with nothing changed. The parsed value is saved in settings first and then sent to
     * the paper-money acceptor.
     */
    public void openPaperMoney(String price)
    {
        if (!isDigital(price))
        {
            return;
        }
        
        int priceTemp = TcnUtils.parseInt(price);
        
        TcnShareUseData.getInstance().setPaperOpenSet(priceTemp);
        
        VendMdbControl.getInstance().openPaperMoney2(priceTemp);
    }
    
    
    /**
     * Uses the same digit check and the same save-then-send order as openPaperMoney, but with the
     * coin setting and the coin acceptor.
     */
    public void openCoinMoney(String price)
    {
        if (!isDigital(price))
        {
            return;
        }
        
        int priceTemp = TcnUtils.parseInt(price);
        
        TcnShareUseData.getInstance().setCoinOpenSet(priceTemp);
        
        VendMdbControl.getInstance().openCoinMoney2(priceTemp);
    }
    
    
    /**
     * queryPaperMoney and queryCoin both call the same queryStatus, so both kinds of status come
     * back through one request.
     */
    public void queryPaperMoney()
    {
        VendMdbControl.getInstance().queryStatus();
    }
    
    
    public void queryCoin()
    {
        VendMdbControl.getInstance().queryStatus();
    }
    
    /**
     * Always goes to VendMdbControl.startPay, whatever the board type, passing the amount, order
     * number and goods name.
     */
    public void upLoadMoneyToCard(int cent, final String orderNo, final String goodsName)
    {
        VendMdbControl.getInstance().startPay(cent, orderNo, goodsName);
    }
    

    /**
     * With board type 256, the result is uploaded to MdbPay as a success. Otherwise
     * VendMdbControl.startVend gets only the amount and the slot, and orderNo is not used on that
     * path.
     */
    public void payCardSuccess(int cent, final String orderNo, final String slotNo) 
    {
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            MdbPay.getInstance().reqUploadMDBCardPay(true, cent, orderNo, slotNo);
        }
        else
        {
            VendMdbControl.getInstance().startVend(cent, slotNo);
        }
    }


    /**
     * With board type 256, the result is uploaded to MdbPay as a failure. Otherwise
     * VendMdbControl.startRefund gets the amount and the slot, again without orderNo.
     */
    public void payCardFail(int cent, final String orderNo, final String slotNo) 
    {
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            MdbPay.getInstance().reqUploadMDBCardPay(false, cent, orderNo, slotNo);
        }
        else
        {
            VendMdbControl.getInstance().startRefund(cent, slotNo);
        }
    }


    /**
     * A path already under the app's SD root, or under /mnt/, is used as given; any other path is
     * placed under that root. For example, with root '/sdcard/app', 'pics' becomes
     * '/sdcard/app/pics'. The result of mkdirs is ignored; success is judged by a directory
     * existing afterwards, so a folder that already existed also gives true.
     */
    public boolean createFoldersAndExist(String folderPath)
    {
        boolean bSuc = false;
        
        if (null == folderPath || folderPath.length() < 1)
        {
            return bSuc;
        }
     
        try 
        {
            String appSdRootPath = TcnUtils.getAppSdRootPath();

            String appSdFilePath = folderPath;
            
            if (!appSdFilePath.startsWith(appSdRootPath) 
                    && !appSdFilePath.startsWith("/mnt/"))
            {
                appSdFilePath = appSdRootPath + "/" + folderPath;
            }

            File pictureFile = new File(appSdFilePath);
            
            pictureFile.mkdirs();
            
            if (pictureFile.exists() 
                    && pictureFile.isDirectory())
            {
                bSuc = true;
            }
        }
        catch (Exception e) 
        {
            ThrowableExtension.printStackTrace(e);
        }
        
        return bSuc;
    }
    
    
    public String getResPath(int resId)
    {
        if (null == m_context)
        {
            return null;
        }

        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + m_context.getResources().getResourcePackageName(resId) 
                + "/" + m_context.getResources().getResourceTypeName(resId) + "/" + m_context.getResources().getResourceEntryName(resId));

        if (null == uri)
        {
            return null;
        }
        
        return uri.toString();
    }
    
    
    /**
     * Removes any pending event 47 and posts a fresh one 60 000 ms ahead, so a second call
     * restarts the countdown instead of queuing another event. When it fires, listeners receive
     * event 47 with -1 parameters and a null string.
     */
    public void startGoBackShopTimer()
    {
        long delayTime = 60000L;
        
        removeMsgToUI(47);
        sendMsgToUIDelay(47, delayTime);
    }
    

    /**
     * Removes the pending event 47, so listeners do not receive it unless the timer is started
     * again.
     */
    public void stopGoBackShopTimer()
    {
        removeMsgToUI(47);
    }


    public void reqSlotNoInfoOpenSerialPort()
    {
        MdbPay.getInstance().reqSlotNoInfoOpenSerialPort();
    }
    
    
    public SerialPortFinder getSerialPortFinder()
    {
        return SerialPortController.getInstance().getSerialPortFinder();
    }
    

    /**
     * Returns null when no SerialPortFinder is available; otherwise it returns the finder's list
     * unchanged.
     */
    public String[] getAllDevicesPath()
    {
        String[] allDevicesPath = null;
        
        SerialPortFinder cSerialPortFinder = getSerialPortFinder();
        if (null != cSerialPortFinder)
        {
            allDevicesPath = cSerialPortFinder.getAllDevicesPath();
        }

        return allDevicesPath;
    }
    
    
    public boolean isContainChinese(String str) 
    {
        return TcnUtils.isContainChinese(str);
    }


    /**
     * True only for exactly one dot, not in first position, with only digits once it is removed.
     * '12.5' and '12.' pass; '.5' fails because indexOf returns 0, which is not greater than 0;
     * '1.2.3' fails on the second dot; '12' fails because it has no dot.
     */
    public boolean isContainDeciPoint(String str)
    {
        boolean bSuc = false;
        
        if (null == str || str.length() < 1)
        {
            return bSuc;
        }
        
        try
        {
            int first = str.indexOf(".");
            if (first > 0)
            {
                int second = str.lastIndexOf(".");
                if (second > first)
                {
                    bSuc = false;
                }
                else
                {
                    bSuc = isDigital(str.replace(".", ""));
                }
            }
            
        }
        catch(Exception e)
        {
            
        }
        
        return bSuc;
    }
    
    
    /**
     * Accepts ASCII 0-9 only. The '*' in the pattern would also match an empty string, but the
     * length check has already returned false for that case. Signs, spaces and decimal points all
     * fail.
     */
    public boolean isDigital(String str)
    {
        boolean bSuc = false;
        
        if (null == str || str.length() < 1)
        {
            return bSuc;
        }
        
        try
        {
            bSuc = Pattern.compile("^[0-9]*$").matcher(str).matches();
        }
        catch(Exception e)
        {
            
        }
        
        return bSuc;
    }
    
    
    /**
     * Allows one optional leading '+' or '-' followed by digits: '-12' and '+7' pass, '1.0' fails.
     * Because the digit part may be empty, a lone sign such as '-' also matches.
     */
    public boolean isNumeric(String str)
    {
        boolean bSuc = false;
        
        if (null == str || str.length() < 1)
        {
            return bSuc;
        }
        
        try
        {
            bSuc = Pattern.compile("^[-\\+]?[\\d]*$").matcher(str).matches();
        }
        catch(Exception e)
        {
            
        }
        
        return bSuc;
    }


    public void setNewVerionName(String newVerionName)
    {
        m_newVersionName = newVerionName;
    }
    
    
    public String getNewVerionName()
    {
        return m_newVersionName;
    }
    
    
    /**
     * 调试日志
     * @param TAG
     * @param log
     */
    public void LoggerDebug(final String TAG, final String log)
    {
        Logger2.getInstance().debug(TAG, log);
    }
    
    
    /**
     * 日志文件检测
     */
    public void logFileCheck()
    {
        Logger2.getInstance().checkLogFile();
    }


    /**
     * 信息日志
     * @param TAG
     * @param log
     */
    public void LoggerInfo(final String TAG, final String log)
    {
        Logger2.getInstance().info(TAG, log);
    }
    
    
    /**
     * 强制信息日志
     * @param TAG
     * @param log
     */
    public void LoggerInfoForce(final String TAG, final String log)
    {
        Logger2.getInstance().infoForce(TAG, log);
    }
    
    
    /**
     * 错误日志
     * @param TAG
     * @param log
     */
    public void LoggerError(final String TAG, final String log)
    {
        Logger2.getInstance().error(TAG, log);
    }
    
    
    public void LoggerErrorForce(final String TAG, final String log)
    {
        Logger2.getInstance().errorForce(TAG, log);
    }
    
    
    /**
     * UI 返回键与取消按键
     */
    public void reqSelectCancel()
    {
        boolean smallMdbEnable = TcnShareUseData.getInstance().isCashPayOpen();

        if (!smallMdbEnable)
        {
            return;
        }
        
        boolean bShipping = MdbPay.getInstance().isShipping();
        if (!bShipping)
        {
            if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
            {
                MdbPay.getInstance().payOutCashBalance();
            }
            else
            {
                VendMdbControl.getInstance().endTrade();
            }
        }
    }
    
    
    public void showWaitPayMenu(int price, String billmount, String coinmount) 
    {
        MdbPay.getInstance().showWaitPayMenu(price, billmount, coinmount);
    }
    

    public void inputKey(final String key) 
    {
        MdbPay.getInstance().inputKey(key);
    }

    
    /**
     * 是否存在硬币器设备
     * @return
     */
    public boolean isCoinDeviceExist()
    {
        boolean exist = false;
        
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            exist = MdbPay.getInstance().isCoinDeviceExist();
        }
        else
        {
            exist = !VendMdbControl.getInstance().isCoinEmpty();
        }
        
        return exist;
    }
    
    
    /**
     * 是否存在纸币器设备
     * @return
     */
    public boolean isPaperDeviceExist()
    {
        boolean exist = false;
        
        if (TcnShareUseData.getInstance().getMdbBoardType() == 256)
        {
            exist = MdbPay.getInstance().isPaperDeviceExist();
        }
        else
        {
            exist = !VendMdbControl.getInstance().isPaperEmpty();
        }
        
        return exist;
    }
    
    
    /**
     * 检查金额格式是否有效
     * @param price
     * @return
     */
    public boolean isValidAmount(String price)
    {
        return TcnUtils.isIntegerAmount(price) || TcnUtils.isDecimalAmount(price);
    }
    
    
    //机器编号+货道号+时间
    public String getTradeNoNew(int slotNo)
    {
        String machineName = TcnShareUseData.getInstance().getMachineID();
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(machineName)) {
            stringBuilder.append(machineName);
        }
        return (stringBuilder.append(slotNo) + TcnUtils.getCurrentTime("yyMMddHHmmss"));
    }
    
    
    /**
     * 出货
     * @param slotNo
     * @param payMethod
     * @param amount
     * @param tradeNo
     */
    public void ship(int slotNo, final String payMethod, final String amount, final String tradeNo) 
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.requestShip(slotNo, payMethod, amount, tradeNo);
    }
    
    
    // slotNo payMethod amount tradeNo
    public void reqShip(int slotNo, final String payMethod, final String amount, final String tradeNo) 
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.requestShip(slotNo, payMethod, amount, tradeNo);
    }


    //打开制冷
    public void reqOpenCoolSpring(final int slotNo,
            final int tempTarget, 
            final int tempRangeHigh,
            final int tempRangeLow)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.requestCoolSpring(slotNo, tempTarget, tempRangeHigh, tempRangeLow);
    }
    

    //打开加热
    public void reqHeatSpring(final int slotNo,
            final int tempTarget, 
            final int tempRangeHigh,
            final int tempRangeLow)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.requestHeatSpring(slotNo, tempTarget, tempRangeHigh, tempRangeLow);
    }
    

    //关闭制冷与加热
    public void reqCloseCoolHeatSpring(final int slotNo)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqCloseCoolHeatSpring(slotNo);
    }
    
    
    //温度控制
    public void reqTemperControlSpring(final int slotNo, final String tempControlStyle,
            final int tempTarget, 
            final int tempRangeHigh,
            final int tempRangeLow)
    {
        if (null == tempControlStyle 
                || tempControlStyle.length() < 1)
        {
            return;
        }
        
        if (BoardConfig.TEMP_CONTROL_STYLE[0].equals(tempControlStyle)) //制冷
        {
            reqOpenCoolSpring(slotNo, tempTarget, tempRangeHigh, tempRangeLow);
        }
        else if (BoardConfig.TEMP_CONTROL_STYLE[1].equals(tempControlStyle)) //加热
        {
            reqHeatSpring(slotNo, tempTarget, tempRangeHigh, tempRangeLow);
        }
        else if (BoardConfig.TEMP_CONTROL_STYLE[2].equals(tempControlStyle)) //关闭
        {
            reqCloseCoolHeatSpring(slotNo);
        }
    }
    
    
    //设置目标温度
    public void reqSetTemp(final int temp, int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.requestBoardSetting(slot, temp);
    }
    

    //控制加热丝开关
    public void reqSetGlassHeatEnable(final int slotNo, boolean isEnable)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqSetGlassHeatEnable(slotNo, isEnable);
    }
    

    //控制照明LED开关
    public void reqSetLedOpen(final int slotNo, boolean isEnable)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.setSlotLight(slotNo, isEnable);
    }
    

    //控制蜂鸣器开关
    public void reqSetBuzzerOpen(final int slotNo, boolean isEnable)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqSetBuzzerOpen(slotNo, isEnable);
    }
    
    
    /**
     * 请求余额
     * @return
     */
    public String getBalance()
    {
        if (null == m_VendControl)
        {
            return null;
        }
        
        return m_VendControl.getBalance();
    }
    
    
    //找零
    public void setPaperChange(int paperChangeType)
    {
        TcnShareUseData.getInstance().setPaperChange(paperChangeType);
        VendMdbControl.getInstance().setPaperChange2(paperChangeType);
    }
    
    
    //查询温度控制
    public int getTempControl()
    {
        if (null == m_VendControl)
        {
            return -1;
        }
        
        return m_VendControl.getTempControl();
    }
    

    //查询温度控制
    /**
     * @return 温度
     */
    public int getTempControlTemp()
    {
        if (null == m_VendControl)
        {
            return -1;
        }
        
        return m_VendControl.getTempControlTemp();
    }
    

    //查询温度控制开始时间
    public int getTempControlStartTime()
    {
        if (null == m_VendControl)
        {
            return -1;
        }
        
        return m_VendControl.getTempControlStartTime();
    }
    

    //查询温度控制结束时间
    public int getTempControlEndTime()
    {
        if (null == m_VendControl)
        {
            return -1;
        }
        
        return m_VendControl.getTempControlEndTime();
    }
    
    
    /**
     * 外部改变温度
     */
    public void setTemperature(String temperature)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.setTemperature(temperature);
    }
    
    
    /**
     * 请求温度
     * @return
     */
    public String getTemp()
    {
        if (null == m_VendControl)
        {
            return null;
        }
        
        return m_VendControl.getTemperature();
    }
    
    
    public void reqCmdDisplay(final int nCommand, final String value)
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.showNotice(nCommand, value);
    }
    
    
    /**
     * Unlike most display and machine calls, this one does not need the worker and goes straight
     * to DisplayManager.
     */
    public void reqModifyDisplay(List<Coil_info> localCoilList, List<Coil_info> remoCoilList)
    {
        DisplayManager.getInstance().modifyDisplay(localCoilList, remoCoilList);
    }

    
    public boolean isShipping()
    {
        return MdbPay.getInstance().isShipping();
    }
    
    
    public boolean isCannotShipNext(int slotno)
    {
        return MdbPay.getInstance().isCannotShipNext(slotno);
    }
    

    public void reqSlotNoInfo()
    {
        MdbPay.getInstance().reqSlotNoInfo();
    }
    
    
    public boolean haveDoorSwitch()
    {
        return MdbPay.getInstance().haveDoorSwitch();
    }
    

    /**
     * With inJustDecodeBounds set, decodeFile reads only the header and allocates no pixels. A
     * file that cannot be decoded leaves outWidth or outHeight at -1, which gives false. A null
     * filePath makes the File constructor throw NullPointerException.
     */
    public boolean isImageOK(String filePath)
    {
        if (!new File(filePath).exists())
        {
            return false;
        }
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;//只读取图片尺寸  
        BitmapFactory.decodeFile(filePath, opt);

        if (opt.mCancel 
                || opt.outWidth == -1 
                || opt.outHeight == -1)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    
    /**
     * 查询单个货道状态
     * @param slot
     */
    public void reqQuerySlotStatus(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.requestSlotStatus(slot, slot, slot);
    }
    
    
    /**
     * 自检
     */
    public void reqSelfCheck(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.requestSlotTest(slot);
    }
    
    
    /**
     * 复位
     */
    public void reqReset(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.requestSlotReset(slot);
    }
    
    
    /**
     * 弹簧给货
     */
    public void reqSetSpringSlot(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqSetSpringSlot(slot);
    }
    
    
    /**
     * 升降机构给货
     */
    public void reqSetBeltsSlot(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqSetBeltsSlot(slot);
    }
    
    
    /**
     * 全部弹簧给货
     */
    public void reqSpringAllSlot(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqSpringAllSlot(slot);
    }
    
    
    /**
     * 全部升降机构给货
     */
    public void reqBeltsAllSlot(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqBeltsAllSlot(slot);
    }
    
    
    /**
     * 单电机检测
     */
    public void reqSingleSlot(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqSingleSlot(slot);
    }
    
    
    /**
     * 双电机检测
     */
    public void reqDoubleSlot(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqDoubleSlot(slot);
    }
    
    
    /**
     * 全部单电机检测
     */
    public void reqSingleAllSlot(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqSingleAllSlot(slot);
    }
    
    
    /**
     * 进入测试模式
     */
    public void reqTestMode(int slot)
    {
        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.reqTestMode(slot);
    }
    
    
    /**
     * 货道测试(单货道) 
     */
    public void reqShipTest(int slot)
    {
        reqWriteDataShipTest(slot, slot);
    }
    
    
    /**
     * 货道测试(多货道)
     * @param start 开始货道编号
     * @param end 结束货道编号
     */
    private void reqWriteDataShipTest(int start, int end)
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.testSlotRange(start, end);
    }


    public void reqSelectSlotNo(int orderSlotNo) 
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.requestSpringSet(orderSlotNo);
    }
    
    
    public void reqEndEffectiveTime()
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.requestVendStart();
    }

    
    /**
     * Shorthand for closeTrade(true).
     */
    public void closeTrade()
    {
        closeTrade(true);
    }
    
    
    //说明:交易后关闭交易.
    public void closeTrade(final boolean isVend) {

        if (null == m_VendControl)
        {
            return;
        }
        
        m_VendControl.closeTrade(isVend);
    }
    
    
    public void reqQueryAddress(final int orderSlotNo)
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.reqQueryAddress(orderSlotNo);
    }
    
    
    public void reqSetLight(final int alarm, final int flash, final int operator)
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.reqSetLight(alarm, flash, operator);
    }
    
    
    public void reqLatticeNumSetVaild(final int cabinet, final int layer, final int column, final int art)
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.reqLatticeNumSetVaild(cabinet, layer, column, art);
    }
    
    
    public void reqLatticeNumSetInVaild(final int cabinet, final int layer, final int column, final int art)
    {
        if (null == m_VendControl)
        {
            return;
        }

        m_VendControl.reqLatticeNumSetInVaild(cabinet, layer, column, art);
    }
    
    
    /**
     * Unpacks the Bundle built by sendMsgToUI or sendMsgToUIDelay. The event ID comes from the
     * 'eID' key, not from what. A missing key reads as 0, or null for lP4, following the Bundle
     * defaults.
     */
    public void handleMessageToUI(final int what, Bundle obj)
    {
        notifyUI(obj.getInt("eID"),
                obj.getInt("lP1"),
                obj.getInt("lP2"),
                    obj.getLong("lP3"),
                    obj.getString("lP4"));
    }


    /**
     * Created with the no-argument Handler constructor during object construction, so it binds to
     * the Looper of the thread that first calls getInstance. That thread needs a Looper, normally
     * the main thread, or construction throws. Callbacks posted through either handler run on that
     * thread.
     */
    private final Handler m_cEventHandlerForUI = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            TcnVendIF.this.handleMessageToUI(msg.what,  (Bundle)msg.obj);
        }
    };
    
    
    /**
     * Unlike the Bundle path, this passes lP3 as -1 and lP4 as null, and delivers the object as
     * lParam5.
     */
    public void handleMessageToUIObj(final int what, final int arg1, final int arg2, Object obj)
    {
        notifyUI(what, arg1, arg2, -1L, null, obj);
    }
    
    
    /**
     * A second handler on the same Looper for messages that carry any Object. removeMsgToUI and
     * the de-duplication in sendMsgToUI act only on the Bundle handler, so they never cancel these
     * messages.
     */
    private final Handler m_cEventHandlerForUIObj = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            TcnVendIF.this.handleMessageToUIObj(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    };
    
    
    /**
     * When a call repeats both the EventID and the lP1 of the previous call, pending messages for
     * that ID are removed through TcnUtils.removeMessage before the new one is queued, so a run of
     * identical updates collapses to the latest. A new ID or lP1 only records the new pair: (5,1)
     * followed by (5,2) keeps both messages queued.
     */
    public void sendMsgToUI(final int EventID, int lP1, int lP2, long lP3, String lP4)
    {
        if ((m_iEventIDTemp == EventID) && (m_ilParam1 == lP1))
        {
            TcnUtils.removeMessage(m_cEventHandlerForUI, EventID); //先移除
        }
        else
        {
            m_iEventIDTemp = EventID; //保存本次EventID
            m_ilParam1 = lP1;
        }
        
        Bundle b = new Bundle();
        b.putInt("eID", EventID);
        b.putInt("lP1", lP1);
        b.putInt("lP2", lP2);
        b.putLong("lP3", lP3);
        b.putString("lP4", lP4);
        // arg1 and arg2 are sent as -1 because all the values travel in the Bundle.
        TcnUtils.sendMessage(m_cEventHandlerForUI, EventID, -1, -1, b);
    }
    
    
    /**
     * Any pending message with this ID is removed first, so the most recent delay wins. The other
     * parameters are sent as -1 and the string as null.
     */
    public void sendMsgToUIDelay(final int EventID, long delayMillis)
    {
        Bundle b = new Bundle();
        b.putInt("eID", EventID);
        b.putInt("lP1", -1);
        b.putInt("lP2", -1);
        b.putLong("lP3", -1L);
        b.putString("lP4", null);
        
        TcnUtils.removeMessage(m_cEventHandlerForUI, EventID);
        TcnUtils.sendMessageDelayed(m_cEventHandlerForUI, EventID, -1, -1, delayMillis, b);
    }


    /**
     * Follows the same remove-then-post rule as the short form, but carries the caller's
     * parameters. In this overload the delay comes before lP4.
     */
    public void sendMsgToUIDelay(final int EventID, int lP1, int lP2, long lP3, long delayMillis, String lP4)
    {
        Bundle b = new Bundle();
        b.putInt("eID", EventID);
        b.putInt("lP1", lP1);
        b.putInt("lP2", lP2);
        b.putLong("lP3", lP3);
        b.putString("lP4", lP4);
        TcnUtils.removeMessage(m_cEventHandlerForUI, EventID);
        TcnUtils.sendMessageDelayed(m_cEventHandlerForUI, EventID, -1, -1, delayMillis, b);
    }
    
    
    /**
     * Posts to the object handler with no de-duplication, so every call is delivered.
     */
    public void sendMsgToUI(final int what, int arg1, int arg2, Object obj) 
    {
        TcnUtils.sendMessage(m_cEventHandlerForUIObj, what, arg1, arg2, obj);
    }
    
    
    
    /**
     * Cancels only messages on the Bundle handler; messages sent with an Object are left
     * untouched.
     */
    public void removeMsgToUI(final int what)
    {
        TcnUtils.removeMessage(m_cEventHandlerForUI, what);
    }
    

    /**
     * 注册监听器
     * @param event 监听
     */
    private final CopyOnWriteArrayList<VendEventListener> m_Callbacks 
        = new CopyOnWriteArrayList<VendEventListener>();
    /**
     * Ignores null and duplicates, so registering the same listener twice still gives one callback
     * per event. The lock on m_Callbacks makes the contains-then-add pair atomic with respect to
     * unregisterListener and sendNotifyToUI.
     */
    public void registerListener(VendEventListener event) 
    {
        synchronized (m_Callbacks) 
        {
            if (null == event)
            {
                return;
            }

            if (m_Callbacks.contains(event) == false) 
            {
                m_Callbacks.add(event);
            }
        }
    }

    
    /**
     * Null or unregistered listeners are ignored. A call from another thread during a notification
     * waits for the lock, because sendNotifyToUI holds it while iterating.
     */
    public void unregisterListener(VendEventListener event) 
    {
        synchronized (m_Callbacks) 
        {
            if (null == event)
            {
                return;
            }

            if (m_Callbacks.contains(event) == true) 
            {
                m_Callbacks.remove(event);
            }
        }
    }
    
    
    /**
     * Receives each UI event as a VendEventInfo. It is called while the listener list lock is
     * held, so a slow callback delays the other listeners and any register or unregister call from
     * another thread.
     */
    public interface VendEventListener 
    {
        void VendEvent(final VendEventInfo cVendEventInfo);
    }
    
    
    /**
     * Calls listeners in registration order. An exception thrown by one listener stops the
     * remaining ones and propagates to the handler that delivered the event.
     */
    private void sendNotifyToUI(final VendEventInfo cVendEventInfo)
    {
        synchronized (m_Callbacks) 
        {
            for (VendEventListener event : m_Callbacks) 
            {
                event.VendEvent(cVendEventInfo);
            }
        }
    }
    
    
    /**
     * Builds a new VendEventInfo for each event, so listeners never share one instance across
     * events. lParam5 is not set on this path.
     */
    private void notifyUI(int eventID, int lParam1, int lParam2, long lParam3, String lParam4) 
    {
        VendEventInfo cVendEventInfo = new VendEventInfo();
        cVendEventInfo.SetEventID(eventID);
        cVendEventInfo.SetlParam1(lParam1);
        cVendEventInfo.SetlParam2(lParam2);
        cVendEventInfo.SetlParam3(lParam3);
        cVendEventInfo.SetlParam4(lParam4);
        
        sendNotifyToUI(cVendEventInfo);
    }
    
    
    private void notifyUI(int eventID, int lParam1, int lParam2, long lParam3, String lParam4, Object lParam5) 
    {
        VendEventInfo cVendEventInfo = new VendEventInfo();
        cVendEventInfo.SetEventID(eventID);
        cVendEventInfo.SetlParam1(lParam1);
        cVendEventInfo.SetlParam2(lParam2);
        cVendEventInfo.SetlParam3(lParam3);
        cVendEventInfo.SetlParam4(lParam4);
        cVendEventInfo.SetlParam5(lParam5);

        sendNotifyToUI(cVendEventInfo);
    }
    
    

    private boolean m_bVendNotUseDefault = false;
    /**
     * Receives raw Messages passed to handleVendMessage. There is a single slot, so setting a new
     * listener replaces the previous one.
     */
    public interface VendListener 
    {
        public void handleMessage(Message msg);
    }
    private VendListener m_VendListener = null;

    
    /**
     * Drops the message when no listener is set. The listener runs on the caller's thread, not
     * through a handler.
     */
    public void handleVendMessage(Message msg)
    {
        if (m_VendListener != null)
        {
            m_VendListener.handleMessage(msg);
        }
    }
    
    
    /**
     * Receives the Messages passed to handleCommunicationMessage. Like the vend listener, it has
     * one slot, and a null listener means messages are dropped.
     */
    public interface CommunicationListener 
    {
        public void handleMessage(Message msg);
    }
    private CommunicationListener m_CommunicationListener = null;
    
    
    public void handleCommunicationMessage(Message msg)
    {
        if (m_CommunicationListener != null)
        {
            m_CommunicationListener.handleMessage(msg);
        }
    }
    
    
    /**
     * Single-slot callback used by handleShip; a new listener replaces the previous one.
     */
    public interface ShipListener 
    {
        public void onShip(int slotNo, final String tradeNo, final String orderno);
    }
    private ShipListener m_ShipListener = null;

    /**
     * Returns true as soon as a listener exists, before onShip runs, so true means the request was
     * handed off, not that goods were shipped. False means no listener took it.
     */
    public boolean handleShip(int slotNo, final String tradeNo, final String orderno)
    {
        boolean bSuc = false;
        
        if (m_ShipListener != null)
        {
            bSuc = true;
            m_ShipListener.onShip(slotNo, tradeNo, orderno);
        }

        return bSuc;
    }
    
    
    public interface ShipTestListener 
    {
        public void onShipTest(int start, int end);
    }
    private ShipTestListener m_ShipTestListener = null;

    
    /**
     * Follows the same rule as handleShip: true means a test listener received the start and end
     * values, false means none is set.
     */
    public boolean handleShipTest(int start, int end) 
    {
        boolean bSuc = false;
        
        if (m_ShipTestListener != null) 
        {
            bSuc = true;
            m_ShipTestListener.onShipTest(start, end);
        }

        return bSuc;
    }


    /**
     * 设置消息监听器
     * @param listener 监听对象
     * @param isNotDefault true：不使用默认处理  false：使用默认处理
     */
    public void setOnVendListener(VendListener listener, boolean isNotDefault) 
    {
        m_VendListener = listener;
        m_bVendNotUseDefault = isNotDefault;
    }
    
    
    public void setOnCommunicationListener(CommunicationListener listener)
    {
        m_CommunicationListener = listener;
    }
    
    
    public void setOnShipListener(ShipListener listener)
    {
        m_ShipListener = listener;
    }
    
    
    public void setOnShipTestListener(ShipTestListener listener)
    {
        m_ShipTestListener = listener;
    }

    
    
    /**
     * 格式化界面布局
     * @param size
     * @return
     */
    public int getFitScreenSize(int size)
    {
        return size;
    }
    
}
