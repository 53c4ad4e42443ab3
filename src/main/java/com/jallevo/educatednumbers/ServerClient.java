package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Every HTTP request of the app goes through here. When the system property server.url is set,
 * it replaces the scheme and host of each URL (the path stays).
 */
public class ServerClient {

    /** Applies server.url to the scheme and host of url. */
    public static String resolve(String url) {
        String base = System.getProperty("server.url");
        if (base == null || base.length() == 0) return url;
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
    }

    /** Appends path when url names only a host. */
    static String withPath(String url, String path) {
        int hostStart = url.indexOf("://");
        return url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3) < 0 ? url + path : url;
    }

    /** URL-encoded form body from key, value pairs; null values are sent empty. */
    public static String form(Object... keysAndValues) {
        StringBuilder body = new StringBuilder();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(String.valueOf(keysAndValues[i]), "UTF-8")).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1] == null ? "" : String.valueOf(keysAndValues[i + 1]), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    /** POSTs body (a form) to url; the answer text, or null when the request failed. Not on the UI thread. */
    public static String post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write((body == null ? "" : body).getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() / 100 != 2) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            in.close();
            return answer.toString("UTF-8");
        } catch (IOException e) {
            PrefsUtil.logError("ServerClient " + url, e.toString());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** POSTs body and parses the answer; null when the request failed or the answer is no JSON object. */
    public static JSONObject postForJson(Context context, String url, String body) {
        String answer = post(url, body);
        if (answer == null) return null;
        try {
            return new JSONObject(answer);
        } catch (JSONException e) {
            PrefsUtil.logError("ServerClient " + url, e.toString());
            return null;
        }
    }

    /**
     * Asks the server for the draws after lastDrawId. The answer holds them, oldest first, in the
     * array "JsonRespDrawData": JSON draws, or with asLines the lines of the bundled data file.
     */
    public static JSONObject fetchNewDraws(Context context, String url, String token, Object lastDrawId, Object fromDrawId, Object lastDrawDate, boolean asLines) {
        return postForJson(context, withPath(url, "/getnewdraws.php"), form("regID", token, "lastDrawID", lastDrawId,
                "fromDrawID", fromDrawId, "lastDrawDate", lastDrawDate, "format", asLines ? "line" : "json"));
    }

    /** Asks the server, in the background, to send this device its data again. */
    public void requestRefresh(Activity activity, final String url, final Object services, final String token, final String version) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                post(withPath(url, "/refresh.php"), form("regID", token, "services", services, "appVersion", version));
            }
        });
    }
}
