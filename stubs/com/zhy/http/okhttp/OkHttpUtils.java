package com.zhy.http.okhttp;

import okhttp3.OkHttpClient;

/**
 * Replacement for okhttputils (no registry serves it): holds the OkHttp client that every
 * request goes through.
 */
public class OkHttpUtils {

    private static OkHttpClient client;

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
