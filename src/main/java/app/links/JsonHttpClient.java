/*
 * Encodes a string map as an application/x-www-form-urlencoded query and sends it in the URL for
 * any method but an exact "POST", or as the body for "POST". It then reads the whole response as
 * text and parses it as one JSON object.
 */
package app.links;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends params as URL query parameters (GET) or as a url-encoded form (POST) and returns the JSON
 * object of the answer; a failed request or an answer that is no JSON object gives an empty one.
 */
public class JsonHttpClient {

    public JSONObject makeHttpRequest(String url, String method, Map<String, String> params) {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The separator goes before every pair but the first, so an empty map gives an
                // empty query and no "?" is added.
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            boolean post = method.equals("POST");
            if (!post && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (post) {
                // setDoOutput must come before getOutputStream. The stream is closed before the
                // response is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes("UTF-8"));
                }
            }
            StringBuilder answer = new StringBuilder();
            // An HTTP error status makes getInputStream throw IOException, which lands in the
            // catch below; disconnect still runs first.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) answer.append(line).append('\n');
            } finally {
                connection.disconnect();
            }
            return new JSONObject(answer.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public JSONObject request(String url, String method, Map<String, String> params) {
        return makeHttpRequest(url, method, params);
    }
}
