/*
 * Runs HTTP requests on a background thread and hands the parsed JSON reply to a listener. Each
 * public execute overload builds an ExecuteHttpTask and starts it. In the background step the task
 * opens the connection, appends query parameters or writes a JSON body, and reads the reply. The
 * post-execute step then reports success or failure to the listener. A static counter shared by
 * every task decides when the installed response cache is flushed.
 */
package com.pelvedex.core.network;

import android.net.http.HttpResponseCache;
import android.os.AsyncTask;

import com.pelvedex.core.PelveDexTechApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE = "DELETE";

    public static final int ERROR_SUCCESS = 0;

    /**
     * In the shown code the task passes HTTP_BAD_REQUEST (400) to onFailure for every failure,
     * whether the server sent another status, the reply was not JSON, or an I/O error occurred.
     */
    public interface OnResponseListener {
        void onSuccess(JSONObject response);
        void onFailure(int errorCode);
    }

    private static class ExecuteHttpTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Shared by all tasks; counts only requests that ended without an exception.
         */
        private static int requestCount = 0;

        private String method;
        private String url;
        private String body;
        private Map<String, String> params;
        private OnResponseListener listener;

        /**
         * GET shortcut with no body, so request() never sets doOutput, and the params become the
         * query string.
         */
        private ExecuteHttpTask(String url, Map<String, String> params, OnResponseListener listener) {
            this(METHOD_GET, url, params, null, listener);
        }

        private ExecuteHttpTask(String method, String url,
                                Map<String, String> params, String body, OnResponseListener listener) {
            this.method = method;
            this.url = url;
            this.params = params;
            this.body = body;
            this.listener = listener;
        }

        /**
         * Returns the parsed JSON object, or null when the status is not 200, when the reply is
         * not valid JSON, or when the URL or the connection fails; deliverResult turns null into
         * onFailure.
         */
        protected JSONObject request(Void... params) {
            JSONObject response = null;
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                String totalUrl = url;
                // Parameters are appended only when the map is non-empty; a null or empty map
                // leaves the URL as given.
                if (this.params != null && this.params.size() > 0) totalUrl = buildUrl(url, this.params);
                URL requestUrl = new URL(totalUrl);
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setRequestMethod(method);
                // Every request carries these two headers, whatever its method; the second holds
                // the app's package name.
                connection.setRequestProperty("p", "1");
                connection.setRequestProperty("pn", PelveDexTechApp.getInstance().getApplicationContext().getPackageName());
                // doOutput must be set before getOutputStream is called; getBytes() encodes the
                // body with the platform default charset.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");

                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(body.getBytes());
                    outputStream.close();
                }
                connection.connect();
                // Only a 200 reply is read. Any other status leaves response null, yet the request
                // still counts toward requestCount.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder responseData = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with newlines, which the JSON parser treats as
                        // whitespace.
                        responseData.append(line).append("\n");
                    }
                    reader.close();
                    try {
                        response = new JSONObject(responseData.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                // Reached only when no exception was thrown, so a failed connection does not
                // advance the counter.
                requestCount++;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) connection.disconnect();
                // Flush the installed HTTP response cache every fifth request
                if (requestCount % 5 == 0) {
                    // This check sits in finally, so failed requests also reach it with the count
                    // unchanged. While the count is 0, or stays on any multiple of 5, each of
                    // those requests flushes again.
                    HttpResponseCache cache = HttpResponseCache.getInstalled();
                    if (cache != null) cache.flush();
                }
            }
            return response;
        }

        /**
         * Runs on the main thread through onPostExecute. With a null listener the result is
         * dropped.
         */
        protected void deliverResult(JSONObject resultData) {
            if (listener != null) {
                if (resultData != null) listener.onSuccess(resultData);
                else listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            deliverResult(jsonObject);
        }
    }

    private static String buildUrl(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        boolean start = true;
        for (String key : params.keySet()) {
            if (start) {
                builder.append("?");
                start = false;
            } else builder.append("&");
            builder.append(key).append("=");
            try {
                // Java requires every runtime to support UTF-8, so the catch should not run; if it
                // did, the key would be left with an empty value.
                builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Sends any method with an optional JSON object body; a null body sends no payload and no
     * Content-Type header.
     */
    public static void execute(String method, String url, JSONObject body, OnResponseListener listener) {
        ExecuteHttpTask task = new ExecuteHttpTask(method, url, null, body != null ? body.toString() : null, listener);
        task.execute();
    }

    /**
     * GET request with URL-encoded query parameters.
     */
    public static void execute(String url, Map<String, String> params, OnResponseListener listener) {
        ExecuteHttpTask task = new ExecuteHttpTask(url, params, listener);
        task.execute();
    }

    /**
     * POST request with a JSON object body.
     */
    public static void execute(String url, JSONObject body, OnResponseListener listener) {
        ExecuteHttpTask task = new ExecuteHttpTask(METHOD_POST, url, null, body != null ? body.toString() : null, listener);
        task.execute();
    }

    /**
     * POST request with a JSON array body. The reply must still parse as a JSON object, so a reply
     * that is an array ends in onFailure.
     */
    public static void execute(String url, JSONArray body, OnResponseListener listener) {
        ExecuteHttpTask task = new ExecuteHttpTask(METHOD_POST, url, null, body != null ? body.toString() : null, listener);
        task.execute();
    }
}
