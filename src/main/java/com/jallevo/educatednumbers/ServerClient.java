/*
 * Posts URL-encoded forms to the app's server and reads each answer as one JSON object. form
 * builds the body, withPath and resolve settle the address, and postForJson sends the request on
 * the calling thread. postForJson returns null on any failure, so work on the main thread has to
 * go through a background executor, as requestRefresh does.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ServerClient {

    // server.url, when set, replaces scheme and host of every URL.
    public static String resolve(String url) {
        String base = System.getProperty("server.url");
        if (base == null || base.length() == 0) return url;
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return base.replaceFirst("/$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    static String withPath(String url, String path) {
        return url.indexOf('/', url.indexOf("://") + 3) < 0 ? url + path : url;
    }

    public static String form(Object... keysAndValues) {
        StringBuilder body = new StringBuilder();
        // Reads the arguments two at a time, dropping an odd trailing key. Keys are not encoded
        // and null values become empty. Example: form("a", 1, "b", null) gives "a=1&b=".
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(keysAndValues[i]).append('=')
                    .append(Uri.encode(keysAndValues[i + 1] == null ? "" : String.valueOf(keysAndValues[i + 1])));
        }
        return body.toString();
    }

    public static JSONObject postForJson(Context context, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // The "\A" delimiter makes the scanner return the whole stream as one token. An empty
            // body gives "", which JSONObject rejects, so that case also ends in null.
            Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(in.hasNext() ? in.next() : "");
        } catch (IOException | JSONException e) {
            PrefsUtil.logError("ServerClient " + url, e.toString());
            return null;
        } finally {
            // The connection is released on both success and failure.
            if (connection != null) connection.disconnect();
        }
    }

    public static JSONObject fetchNewDraws(Context context, String url, String token, Object lastDrawId, Object fromDrawId, Object lastDrawDate, boolean asLines) {
        return postForJson(context, withPath(url, "/getnewdraws.php"), form("regID", token, "lastDrawID", lastDrawId,
                "fromDrawID", fromDrawId, "lastDrawDate", lastDrawDate, "format", asLines ? "line" : "json"));
    }

    public void requestRefresh(final Activity activity, final String url, final Object services, final String token, final String version) {
        // The answer is discarded; only a failure is logged, inside postForJson.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                postForJson(activity, withPath(url, "/refresh.php"), form("regID", token, "services", services, "appVersion", version));
            }
        });
    }
}
