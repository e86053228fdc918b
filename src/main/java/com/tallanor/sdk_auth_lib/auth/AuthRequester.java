/*
 * Builds and sends an authorization GET request for this device, and keeps a local marker file
 * that records the last authorization result. The request URL is the base URL, then the path, then
 * the device serial, and the response goes to an OkHttp callback the caller supplies. The marker
 * holds the MD5 hex of the serial after success, or the raw serial otherwise. isAuthFileValid
 * recomputes that hash and compares, so only a file written with true passes.
 */
package com.tallanor.sdk_auth_lib.auth;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.MessageDigest;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AuthRequester {
    private final String serial;
    private final String baseUrl;
    private final String path;
    private final OkHttpClient client;
    private final Handler handler;
    private final Callback callback;

    public AuthRequester(String baseUrl, String path, String serial, OkHttpClient client, Handler handler, Callback callback) {
        this.serial = serial;
        this.baseUrl = baseUrl;
        this.path = path;
        this.client = client;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * enqueue returns at once, and OkHttp calls the callback later on its own worker thread, not
     * through the stored handler.
     */
    public void sendRequest() {
        Request request = new Request.Builder()
                .url(baseUrl + path + serial).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Every call replaces the whole file. Any exception, such as missing storage access, is only
     * printed, so callers cannot tell whether the write happened.
     */
    public static void saveAuthState(boolean isAuth) {
        FileOutputStream out_put;
        try {
            File file = new File(Environment.getExternalStorageDirectory()
                    .getPath() + "/Android/appConfig.txt");
            if (!file.exists()) {
                // createNewFile fails if the parent directory is missing, so the directories are
                // made first.
                File fileParent = new File(file.getParent());
                fileParent.mkdirs(); // 这个目录要先创建
                file.createNewFile();
                file.mkdirs();
            }
            out_put = new FileOutputStream(file);
            // true stores md5(serial) and false stores the bare serial, which never equals its own
            // 32-character hash, so it reads back as invalid.
            out_put.write((isAuth ? AuthRequester.md5(AuthRequester.getSerial()) : AuthRequester.getSerial()).getBytes());
            out_put.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the file is missing or on any read error.
     */
    public static boolean isAuthFileValid() {
        FileReader fileReader;
        try {
            File file = new File(Environment.getExternalStorageDirectory()
                    .getPath() + "/Android/appConfig.txt");
            if (!file.exists()) return false;
            fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            StringBuffer sb = new StringBuffer();
            String str;
            // readLine drops line breaks, so a trailing newline in the file still matches the
            // hash.
            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }
            fileReader.close();
            reader.close();
            // With a serial "ABC", the file passes only if its joined text equals md5("ABC") in
            // lowercase hex.
            return AuthRequester.md5(AuthRequester.getSerial()).equals(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 32 lowercase hex characters, or an empty string if hashing throws. The input bytes
     * use the platform default charset.
     */
    public static String md5(String string) {
        String restr = "";
        try {
            //指定加密的方式为MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            //进行加密运算
            md.update(string.getBytes());
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so -1 becomes 255 and prints as "ff".
                if (i < 0) {
                    i += 256;
                }
                // Pads single digits so each byte gives two characters, e.g. 10 gives "0a", not
                // "a".
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            restr = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return restr;
    }

    /**
     * Both the request URL and the marker hash come from this value, so they stay consistent on
     * one device.
     */
    public static String getSerial() {
        return Build.SERIAL;
    }
}
