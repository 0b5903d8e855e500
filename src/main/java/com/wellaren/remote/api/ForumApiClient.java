/*
 * call builds a URL-encoded form from name-value pairs, posts it over one connection per call and
 * turns the JSON answer into a ServiceResult.
 */
package com.wellaren.remote.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Posts a form to the forum server's URL + "/" + call and reads its JSON answer: success, message, data. */
public final class ForumApiClient {
    private final String baseUrl;

    public ForumApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** params: names and values in turn. */
    public ServiceResult<JSONObject> call(String call, String... params) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time, so params needs an even length and non-null values. Only
        // values are encoded: ("name", "a b", "password", "x") gives name=a+b&password=x.
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/" + call).openConnection();
        try {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            // A status of 400 or above reads the error stream, so a server error's JSON message
            // still arrives.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            ServiceResult<JSONObject> result = new ServiceResult<>();
            // A missing success counts as false; a missing message, or data that is absent or not
            // an object, becomes null.
            result.success = answer.optBoolean("success");
            result.message = answer.optString("message", null);
            result.data = answer.optJSONObject("data");
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
