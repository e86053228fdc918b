/*
 * Runs the device authorization flow. init creates the HTTP client, the shared response callback,
 * Gson and a main-thread handler. setVendType stores a type tag, and build starts the check. With
 * a network, build waits 10 seconds, shows a floating help page keyed by serial and vend type, and
 * sends the request. The callback then sets the auth flag and marker file, or waits and retries
 * through sleepThread. Without a network, only a valid marker file grants auth. init must run
 * before build, because build reads the context, handler, client and callback that init sets.
 */
package com.tallanor.sdk_auth_lib.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tallanor.sdk_auth_lib.bean.AuthBean;
import com.tallanor.sdk_auth_lib.floatwindow.AppHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class TcnAuthSdk {

    private boolean auth = false;
    private Context context;
    private String vendType = "";
    private AuthRequester getAuth;
    private OkHttpClient okHttpClient;

    private static TcnAuthSdk instance;

    /**
     * The first call creates the instance. init returns that same object, so
     * getInstance().init(ctx).setVendType(t).build() can be chained.
     */
    public static com.tallanor.sdk_auth_lib.auth.TcnAuthSdk getInstance() {
        if (instance == null) {
            instance = new com.tallanor.sdk_auth_lib.auth.TcnAuthSdk();
        }
        return instance;
    }

    private Gson gson = null;
    private Handler mainHandler;
    private Callback callbacks;
    /**
     * p1 goes after bu and before the serial in the auth request. p2 goes between the serial and
     * the vend type in the help-page URL.
     */
    private String p1 = "/DeviceManage/GetSDKInfoBySN?SN=",
            p2 = "&vendtype=";
    /**
     * The system property sdkauth.url, if set, replaces the default base URL.
     */
    private static String bu = System.getProperty("sdkauth.url", "https://api.sdkauth.example");
    private static String h5 = "https://help.sdkauth.example/#/help/Sdk?sn=";

    public com.tallanor.sdk_auth_lib.auth.TcnAuthSdk init(Context context) {
        this.context = context;
        initHttpHelper();
        gson = new Gson();
        // UI work from the callback's background thread is posted through this handler.
        mainHandler = new Handler(context.getMainLooper());
        return instance;
    }

    private void initHttpHelper() {
        okHttpClient = new OkHttpClient.Builder().build();
        initCallBack();
    }

    public com.tallanor.sdk_auth_lib.auth.TcnAuthSdk setVendType(String vendType) {
        this.vendType = vendType;
        return this;
    }

    /**
     * If vendType was never set, the help URL ends with an empty vend type.
     */
    public void build() {
        // 校验授权
        getAuth = new AuthRequester(bu, p1, AuthRequester.getSerial(), okHttpClient, mainHandler, callbacks);

        if (isNetworkConnected(context)) {
            // Delays both the help window and the first request by 10 seconds on the main thread.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("TcnAuthSdk", "授权校验中...");
                    AppHelper.showAppHelper(context, h5 + AuthRequester.getSerial() + p2 + vendType);
                    getAuth.sendRequest();
                }
            }, 10 * 1000);

        } else {
            // Offline, auth becomes true only if the marker holds md5(serial). Otherwise it stays
            // false and the user is asked to connect.
            if (AuthRequester.isAuthFileValid()) {
                auth = true;
            } else {
                Toast.makeText(context, "请链接网络后重试", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * 是否授权
     */
    public boolean isAuth() {
        return auth;
    }

    /**
     * Returns false for a null context or when there is no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Counts every finished attempt, whether it failed or got a response. It is shared with
     * sleepThread and never reset, so it picks the next wait.
     */
    private int count = 0;

    private void initCallBack() {
        callbacks = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Increments before sleepThread, so the first failure waits 10 seconds before
                // retrying.
                count++;
                sleepThread();
                Log.d("TcnAuthSdk", "网络链接失败...");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String responseBody = response.body()
                        .string();
                // Gson returns null for an empty body, which the else branch below treats as a
                // failure and retries.
                AuthBean authBean = gson.fromJson(responseBody, AuthBean.class);
                count++;
                // If build has not created the requester, the reply is ignored.
                if (getAuth == null) return;
                if (authBean != null) {
                    if (authBean.getData() != null) {
                        if (authBean.getData().isSdkStatus()) {
                            Log.d("TcnAuthSdk", "授权成功...");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "sdk auth success!", Toast.LENGTH_LONG).show();
                                    AppHelper.destroyAppHelper();
                                }
                            });
                            // On success, sleepThread is not called, so no further requests are
                            // sent.
                            auth = true;
                            // 保存授权文件
                            AuthRequester.saveAuthState(true);
                        } else {
                            Log.d("TcnAuthSdk", "授权失败，需扫码授权...");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppHelper.updateFloatWindow("机器审核中");
                                }
                            });
                            // The marker is overwritten with the raw serial only after the wait in
                            // sleepThread, which can last hours.
                            sleepThread();
                            AuthRequester.saveAuthState(false);
                        }
                    } else {
                        sleepThread();
                        Log.d("TcnAuthSdk", "授权失败，需扫码授权...");
                    }

                } else {
                    sleepThread();
                }
            }
        };
    }

    /**
     * Sleeps on the calling OkHttp thread, then sends again. Waits by count are 1: 10 s, 2: 60 s,
     * 3: 10 min, 4: 1 h, 5: 4 h, 6: 8 h. From 7 on nothing is sent, so retrying stops after six
     * waits. The longest wait, 28,800,000 ms, still fits in an int.
     */
    private void sleepThread() {
        if (getAuth == null) return;
        Log.d("TcnAuthSdk", "授权校验中..." + count);
        try {
            if (count == 1) {
                Thread.sleep(10 * 1000);
                getAuth.sendRequest();
            } else if (count == 2) {
                Thread.sleep(60 * 1000);
                getAuth.sendRequest();
            } else if (count == 3) {
                Thread.sleep(10 * 60 * 1000);
                getAuth.sendRequest();
            } else if (count == 4) {
                Thread.sleep(60 * 60 * 1000);
                getAuth.sendRequest();
            } else if (count == 5) {
                Thread.sleep(4 * 60 * 60 * 1000);
                getAuth.sendRequest();
            }else if (count == 6) {
                Thread.sleep(8 * 60 * 60 * 1000);
                getAuth.sendRequest();
            }
        } catch (Exception e) {
        }
    }
}
