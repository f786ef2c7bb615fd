// Stand-in for the app's HTTP library: real HTTP requests whose answers are read as JSON. The
// system property api.host (for example http://localhost:8080) takes the place of the
// https://api.messaging.example and https://api.service.example hosts, so that the stand-in
// server in stubs/server answers them.
package com.soltalio.app;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequest {
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private byte[] body;

    public ApiRequest(String url) {
        this.url = url;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void execute(HttpMethod method, Context context) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        String target = url.replaceFirst("^https://api\\.(messaging|service)\\.example",
                System.getProperty("api.host", "https://api.$1.example"));
        if (method == HttpMethod.GET && query.length() > 0) target += "?" + query;

        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method.name());
        if (method == HttpMethod.POST) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream stream = in) {
            body = stream == null ? new byte[0] : stream.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    /** The answer as JSON, or null when there is none or it is not JSON. */
    public JSONObject getJson() {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] getBytes() {
        return body;
    }
}
