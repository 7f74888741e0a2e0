/*
 * Stand-in for the image-search client's request sender (com.tal.ailab.d), which no package
 * registry serves and whose signing no served package does: the search is not sent anywhere, and
 * the callback gets, from a worker thread, a reply with no hits (code "20000", empty data).
 */
package com.tal.ailab.d;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class b_2 {

    public static void a(String key, String data, Map<String, Object> query, final String url,
            Map<String, Object> headers, Map<String, Object> body, com.tal.ailab.c.a_2 method,
            String contentType, String time, String nonce, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(url).build();
                Response response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                        .code(200).message("OK")
                        .body(ResponseBody.create(MediaType.parse("application/json"), "{\"code\":\"20000\",\"data\":[]}"))
                        .build();
                try {
                    callback.onResponse(new OkHttpClient().newCall(request), response);
                }
                catch (java.io.IOException e) {
                    callback.onFailure(new OkHttpClient().newCall(request), e);
                }
            }
        }).start();
    }
}
