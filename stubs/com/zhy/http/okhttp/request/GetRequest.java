package com.zhy.http.okhttp.request;

import java.util.Map;

import okhttp3.Request;

/**
 * Replacement for okhttputils' GET request: the url already carries its query parameters (the
 * builder appends them), so params are kept only as given; headers and tag go on the request.
 */
public class GetRequest {

    public final String url;
    public final Object tag;
    public final Map<String, String> params;
    public final Map<String, String> headers;
    public final int id;

    public GetRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;
    }

    Request generateRequest() {
        Request.Builder builder = new Request.Builder().url(url).tag(tag).get();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder.build();
    }
}
