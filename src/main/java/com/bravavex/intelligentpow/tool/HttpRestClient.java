/*
 * Wraps one static AsyncHttpClient behind static get, post, put and delete helpers that forward a
 * URL and a response handler, plus a post that turns a map into a JSON body. The client's request
 * factory is overridden so each request runs with a context of its own, layered over the shared
 * one. Every helper goes through that same client and its settings.
 */
package com.bravavex.intelligentpow.tool;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import java.util.Map;

/**
 * One shared AsyncHttpClient for every request of the app. The handler's callbacks run on the
 * Looper of the thread that made the request.
 */
public class HttpRestClient {

    /**
     * Each request gets its own context over the client's shared one: the HTTP client keeps the
     * request's connection in it, so two requests under way at once must not share it.
     */
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
                Context context) {
            // A BasicHttpContext with a parent looks up any attribute it lacks in the parent.
            // Shared settings therefore stay visible to the request, while the attributes it sets
            // itself stay private to it.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest,
                    contentType, responseHandler, context);
        }
    };

    /**
     * These helpers send no parameters or body, so anything the server needs must already be in
     * the URL.
     */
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
                // Only a Map that is a direct value of params is converted. The example above
                // needs params to map "user" to a Map of the two fields.
                if (value instanceof Map) {
                    value = new JSONObject((Map) value);
                }
                json.put(entry.getKey(), value);
            }
            // Encoded as UTF-8, so non-ASCII text such as Chinese characters reaches the server
            // intact.
            entity = new StringEntity(json.toString(), "UTF-8");
            // The entity's own type is what the client sends; it would say text/plain.
            entity.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The context is passed so the library can group this request with others from the same
        // caller.
        client.post(context, url, entity, "application/json", responseHandler);
    }
}
