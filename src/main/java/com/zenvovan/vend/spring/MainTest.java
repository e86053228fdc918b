/*
 * Test screen that asks TcnVendIF to dispense and then shows the results. Three buttons call
 * reqShipTest for slots 1 to 3. Three others call reqShip with the same slot numbers, a letter,
 * the string 0.1 and a fixed digit string. Results come back two ways. The communication listener
 * is installed from onCreate to onDestroy and routes messages by msg.what to handlers that log and
 * toast. The static VendListener is registered only while the screen is resumed and toasts through
 * the static ctx field.
 */
package com.zenvovan.vend.spring;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.helper.CrashReporter;
import com.zenvovan.vend.spring.settings.setuptool.ui.TcnUtilityUI;
import com.tallanor.springboard.control.MsgTrade;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;

public class MainTest extends TcnFunction {

    private static final String TAG = "MainActivity";
    /**
     * Static because the static VendListener has no outer instance to reach. It points at the most
     * recently created MainTest.
     */
    static Context ctx;

    Button slot1, slot2, slot3, slot11, slot21, slot31, exit;

    boolean isPaused = false;
    private VendCommunicationListener m_CommunicationListener = new VendCommunicationListener();

    /**
     * Static, so every MainTest instance registers and unregisters the same listener object.
     */
    public static VendListener m_vendListener = new VendListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("/mnt/sdcard/", this));
        // Must be set before the listeners can fire, since both show toasts through ctx.
        ctx = this;
        setContentView(R.layout.activity_main_test);

        slot1 = (Button) findViewById(R.id.slot1);
        slot2 = (Button) findViewById(R.id.slot2);
        slot3 = (Button) findViewById(R.id.slot3);
        slot11 = (Button) findViewById(R.id.slot11);
        slot21 = (Button) findViewById(R.id.slot21);
        slot31 = (Button) findViewById(R.id.slot31);
        exit = (Button) findViewById(R.id.exit);

        slot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a test dispense of slot 1. The outcome arrives later as message 182 and
                // event 338, not as a return value.
                TcnVendIF.getInstance().reqShipTest(1);
                TcnVendIF.getInstance().LoggerInfoForce(TAG, "reqshiptest_s1");
            }
        });

        slot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TcnVendIF.getInstance().reqShipTest(2);
                TcnVendIF.getInstance().LoggerInfoForce(TAG, "reqshiptest_s2");
            }
        });

        slot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TcnVendIF.getInstance().reqShipTest(3);
                TcnVendIF.getInstance().LoggerInfoForce(TAG, "reqshiptest_s3");
            }
        });

        slot11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome of this dispense arrives later as message 130 and event 16.
                TcnVendIF.getInstance().reqShip(1, "A", "0.1", "1811020095201811150126888");
                TcnVendIF.getInstance().LoggerInfoForce(TAG, "reqship_s3");
            }
        });

        slot21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TcnVendIF.getInstance().reqShip(2, "B", "0.1", "1811020095201811150126888");
                TcnVendIF.getInstance().LoggerInfoForce(TAG, "reqship_s3");
            }
        });

        slot31.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TcnVendIF.getInstance().reqShip(3, "C", "0.1", "1811020095201811150126888");
                TcnVendIF.getInstance().LoggerInfoForce(TAG, "reqship_s3");
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The communication listener set here stays until onDestroy, unlike the vend listener,
        // which follows onResume and onPause.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        TcnVendIF.getInstance().registerListener(m_vendListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        TcnVendIF.getInstance().unregisterListener(m_vendListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deInitialize();
    }

    /**
     * Called for message 130. Status 1, 2 and 3 each show a toast, and any other status is only
     * logged.
     */
    private void OnShipWithMethod(int slotNo,int shipStatus, int errCode, String strTradeNo,String strAmount)
    {
        Log.i(TAG,"OnShipWithMethod slotNo: "+slotNo+" shipStatus: "+shipStatus+" errCode: "+errCode+" tradeNo: "+strTradeNo+" amount: "+strAmount);
        if(1 == shipStatus)
        {
            Toast.makeText(ctx,"Shipping", Toast.LENGTH_SHORT).show();
        }
        else if(2 == shipStatus)
        {
            Toast.makeText(ctx,"Shipment Successful", Toast.LENGTH_SHORT).show();
        }
        else if(3 == shipStatus)
        {
            Toast.makeText(ctx,"Shipment Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * errCode comes before shipStatus here, matching the dispatcher, which passes msg.arg2 as
     * errCode and msg.obj as the status. Status 1 gets no toast, unlike OnShipWithMethod.
     */
    private void OnShipForTestSlot(int slotNo,int errCode, int shipStatus)
    {
        Log.i(TAG,"OnShipForTestSlot slotNo: "+slotNo+" errCode: "+errCode+" shipStatus: "+shipStatus);
        if(2 == shipStatus)
        {
            Toast.makeText(ctx,"Shipment Successful", Toast.LENGTH_SHORT).show();
        }
        if(3 == shipStatus)
        {
            Toast.makeText(ctx,"Shipment Failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void OnSelectedSlotNo(int slotNo)
    {
    }
    private void OnSelectedGoods(int param1, String param2)
    {
    }

    private void OnDoorSwitch(int cabinetno){
    }

    /**
     * initialize and deInitialize pair the set and clear of the communication listener across
     * onCreate and onDestroy.
     */
    public void initialize() {
        registerListener();
    }

    public void deInitialize() {
        unregisterListener();
    }

    public void registerListener() {
        TcnVendIF.getInstance().setOnCommunicationListener(m_CommunicationListener);
    }

    public void unregisterListener() {
        // Passing null clears the listener, so no further messages reach this screen after
        // onDestroy.
        TcnVendIF.getInstance().setOnCommunicationListener(null);
    }

    /**
     * Only logs the upload for message 145. isLast comes from msg.obj.
     */
    public void OnUploadSlotNoInfoSingle(boolean isLast,int slotNo,int status)
    {
        Log.i(TAG,"OnUploadSlotNoInfoSingle finish: "+isLast+" slotNo: "+slotNo+" status: "+status);
    }

    public void OnUploadSlotNoInfo(boolean isLast,int slotNo,int status)
    {
    }

    /**
     * Dispatches on msg.what. Values with no case are ignored, and each case reads arg1, arg2 and
     * obj in its own way.
     */
    private class VendCommunicationListener implements TcnVendIF.CommunicationListener
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // shipment result with trade info
                case 130: {
                    // msg.obj is cast to MsgTrade. arg1 is passed as the slot number and arg2 as
                    // the ship status.
                    MsgTrade tradeInfo = (MsgTrade) msg.obj;
                    OnShipWithMethod(msg.arg1,msg.arg2,tradeInfo.getErrCode(),tradeInfo.getTradeNo(),tradeInfo.getAmount());
                    break;
                }
                // selected slot number
                case 150: {
                    OnSelectedSlotNo(msg.arg1);
                    break;
                }
                // door status
                case 240: {
                    Log.i(TAG, "CMD_READ_DOOR_STATUS msg.arg1: " + msg.arg1 + " msg.arg2: " + msg.arg2);
                    // For this message, 1 means closed and 0 means opened. Other values are only
                    // logged above, and no field is updated.
                    if (1 == msg.arg1) {
                        Log.e("READ DOOR STATUS", "Door Closed");

                    } else if (msg.arg1 == 0) {
                        Log.e("READ DOOR STATUS", "Door Opened");

                    }
                    break;
                }
                // test shipment report
                case 182:{
                    // msg.obj must be an Integer. Any other object makes the cast throw, and a
                    // null makes intValue throw.
                    OnShipForTestSlot(msg.arg1,msg.arg2,((Integer) msg.obj).intValue());
                    break;
                }
                // slot info upload
                case 144:
                    // msg.obj is unboxed as a Boolean, so a null or non-Boolean object throws
                    // here.
                    OnUploadSlotNoInfo((Boolean) msg.obj,msg.arg1,msg.arg2);
                    break;
                // single slot info upload
                case 145:
                    OnUploadSlotNoInfoSingle((Boolean) msg.obj,msg.arg1,msg.arg2);
                    break;
            }
        }
    }


    /*Callback for vending events*/
    public static class VendListener implements TcnVendIF.VendEventListener {
        @Override
        public void VendEvent(VendEventInfo cEventInfo) {
            // A null event is logged under TAG and ignored.
            if (null == cEventInfo) {
                TcnVendIF.getInstance().LoggerError(TAG, "VendListener cEventInfo is null");
                return;
            }
            switch (cEventInfo.m_iEventID) {
                case 280:
                    //Slot is busy
                    TcnUtilityUI.getToast(ctx, "System is busy", 20).show();
                    break;
                // For this event, m_lParam3 1 means shipping and 2 means success. Any other value,
                // including 0, is reported as failed.
                case 16: {
                    if (cEventInfo.m_lParam3 == 1) {
                        TcnUtilityUI.getToast(ctx, "The slot is shipping", 20).show();
                    }
                    //shipment success
                    else if (cEventInfo.m_lParam3 == 2) {
                        TcnUtilityUI.getToast(ctx, "Shipping success", 20).show();
                    }
                    //shipment failed
                    else {
                        TcnUtilityUI.getToast(ctx, "Shipping failed", 20).show();
                    }
                }
                break;
                // Uses the same three-way split on m_lParam3 as event 16, but for slot tests.
                case 338: {
                    if (cEventInfo.m_lParam3 == 1) {
                        TcnUtilityUI.getToast(ctx, "The slot is testing", 20).show();
                    }
                    //test success
                    else if (cEventInfo.m_lParam3 == 2) {
                        TcnUtilityUI.getToast(ctx, "Slot testing success", 20).show();
                    }
                    //test failed
                    else {
                        TcnUtilityUI.getToast(ctx, "The slot failed", 20).show();
                    }
                }
                break;
                //Serial port config error
                case 40:
                    TcnUtilityUI.getToast(ctx, "Serial Port Config Error", 20).show();
                    break;
                //Serial port security error
                case 41:
                    TcnUtilityUI.getToast(ctx, "Serial Port Security Error", 20).show();
                    break;
                case 42:
                    TcnUtilityUI.getToast(ctx, "Error unknown", 20).show();
                    break;

                default:
                    break;
            }
        }
    }

}
