package com.tallanor.sdk_auth_lib.bean;

/**
 * The licence server's answer (Gson body): {"data": {"sdkStatus": true|false}}.
 */
public class AuthBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * False when the answer has no sdkStatus, since Gson leaves the Java default.
         */
        private boolean sdkStatus;

        public boolean isSdkStatus() {
            return sdkStatus;
        }
    }
}
