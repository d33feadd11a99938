/*
 * Calls neither onBefore nor onAfter, unlike okhttputils, which calls onBefore before enqueueing
 * and onAfter after each result; here a non-2xx code or a parse failure both reach onError.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Replacement for okhttputils' RequestCall: runs the request on OkHttp's dispatcher, lets the
 * callback parse the response there, and delivers the result or the error on the main thread.
 */
public class RequestCall {

    public final GetRequest request;

    public RequestCall(GetRequest request) {
        this.request = request;
    }

    public <T> void execute(final Callback<T> callback) {
        final int id = request.id;
        OkHttpUtils.getOkHttpClient().newCall(request.generateRequest()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        sendError(call, new IOException("request failed, response code: " + response.code()), callback, id);
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (Exception e) {
                    sendError(call, e, callback, id);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void sendError(final Call call, final Exception e, final Callback<?> callback, final int id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }
}
