package com.bravavex.intelligentpow.tool;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.util.Map;

/**
 * One shared AsyncHttpClient for every request of the app. The handler's callbacks run on the
 * Looper of the thread that made the request.
 */
public class HttpRestClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        client.get(url, responseHandler);
    }

    public static void post(String url, AsyncHttpResponseHandler responseHandler) {
        client.post(url, responseHandler);
    }

    public static void put(String url, AsyncHttpResponseHandler responseHandler) {
        client.put(url, responseHandler);
    }

    public static void delete(String url, AsyncHttpResponseHandler responseHandler) {
        client.delete(url, responseHandler);
    }

    /**
     * Sends the map as a JSON body. String, Integer, JSONObject and JSONArray values go in as
     * they are; a nested Map becomes a JSON object, e.g. {"user":{"mobile":..,"password":..}}.
     */
    public static void post(Context context, String url, Map<String, Object> params,
                            AsyncHttpResponseHandler responseHandler) {
        StringEntity entity = null;
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Map) {
                    value = new JSONObject((Map) value);
                }
                json.put(entry.getKey(), value);
            }
            entity = new StringEntity(json.toString(), "UTF-8");
            // The entity's own type is what the client sends; it would say text/plain.
            entity.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.post(context, url, entity, "application/json", responseHandler);
    }
}
