/*
 * Sends one request per call over HttpURLConnection with the given method, a JSON content type,
 * extra headers and an optional UTF-8 body. It returns the response body read as UTF-8 text,
 * whatever the status.
 */
package kd.ssc.task.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP(S) 请求：JSON 请求体，返回响应体文本
 */
public class HttpsClientUtil {
    private static final Log log = LogFactory.getLog(HttpsClientUtil.class);

    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    public static String executeGet(String url, Map<String, String> headerMap) throws IOException {
        return execute("GET", url, null, headerMap);
    }

    public static String executePost(String url, String body, Map<String, String> headerMap) throws IOException {
        return execute("POST", url, body, headerMap);
    }

    public static String executePut(String url, String body, Map<String, String> headerMap) throws IOException {
        return execute("PUT", url, body, headerMap);
    }

    private static String execute(String method, String url, String body, Map<String, String> headerMap) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Set before the caller's headers, so a Content-Type in headerMap replaces it.
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headerMap != null) {
                for (Map.Entry<String, String> header : headerMap.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A null body, as from executeGet, writes nothing and leaves output off.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A status of 400 or above reads the error stream, so the error body comes back as the
            // result with no exception, and callers must check it themselves.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The error stream can be null when the server sent no body, and the result is then
            // null.
            if (in == null) {
                log.info("HttpsClientUtil: " + method + " " + url + " status " + status + " without body");
                return null;
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                stream.transferTo(out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnect runs even when a step above throws.
            connection.disconnect();
        }
    }
}
