/*
 * Holds fixed network settings as static fields: connection parts for a remote database, and the
 * service endpoints for login, stock checks, payment, void, refund, outlet information, media and
 * app updates. All fields except the direct IP address are final, so that address is the only one
 * that can be reassigned at runtime.
 */
package com.zenvovan.vend.spring.function.helper;

/**
 * Has only static members, so callers read them through the class name without creating an
 * instance.
 */
public class Server {
    //Database Settings
    public static String ip_langsung = "203.0.113.10";
    /**
     * These connection parts are plain strings, including the port, so any caller that needs a
     * number must parse it.
     */
    public static final String s_nama ="CloudDb";
    public static final String s_instance = "OPC";
    public static final String s_port ="49317";
    public static final String s_username ="db_user";
    public static final String s_password ="YOUR_DB_PASSWORD";

    /**
     * Each endpoint is a complete address; the v1 paths cover lookup, login and stock checks, and
     * the v3 paths cover payment, void, refund and transaction responses.
     */
    public static final String URLGetIPAddress = "http://api.vendor.example/v1/apinew/getipomg";
    public static final String URLGetLogin = "https://api.vendor.example/v1/payment/iot-vending/cekloginvendingmachine";
    public static final String URLGetStock = "https://api.vendor.example/v1/payment/iot-vending/cekstokvendingmachine";
    public static final String URLQueryWebService = "https://api.vendor.example/v1/apinew/webservice";
    public static final String URLPaymentQRCode = "https://api.vendor.example/v3/payment/iot-vending/signon";
    public static final String URLGetVoidTrx = "https://api.vendor.example/v3/payment/iot-vending/void";
    public static final String URLGetVoidTrx2 = "https://api.vendor.example/v3/payment/iot-vending/void2";
    public static final String URLGetVoidTrxKodeNotaJual = "https://api.vendor.example/v3/payment/iot-vending/void2";
    public static final String URLGetInformationOutlet = "https://api.vendor.example/v3/payment/iot-vending/getoutletinformation";
    public static final String URLGetRefund = "https://api.vendor.example/v3/payment/iot-vending/refund2";
    public static final String URLGetResponTrx = "https://api.vendor.example/v3/payment/iot-vending/response";

    //Product Image URL
    public static final String URLImage = "http://vendor.example/images/";

    //Replenish Video URL
    public static final String URLVideoPath = "api.vendor.example/video/";
    /**
     * Full address of the upload script, whereas URLVideoPath above is a prefix without a scheme.
     */
    public static final String URLVideoUpload = "http://api.vendor.example/video/video.php";

    //Installer APK URL
    public static final String URLUpdate = "http://api.vendor.example/apk/update.php";
    /**
     * Directory prefix for installer files, used alongside URLUpdate, which names a script.
     */
    public static final String URLUpdateAPK = "http://api.vendor.example/apk/";

    //URL Send to Owner
    public static final String URLSendWAToOwner = "http://sms-api.gateway.example/v1/message/send";


    //Get Barang
    public static final String getBarang = "http://bo.customer.example/apinew/getbarang";
}
