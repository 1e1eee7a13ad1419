/*
 * Minimal HTTP client. request chooses between a GET built from query and a POST of body, and both
 * go through send. send opens a new thread per call, applies headers and 10-second timeouts, and
 * reads either the success or the error stream. It then calls the callback on that same background
 * thread, so callers that touch the UI must switch threads themselves. sign builds the sorted,
 * signed form that callers post.
 */
package com.jalveren.sdk.util;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 在后台线程发 HTTP 请求，并在该线程回调：HTTP 200 时 code 为 0、msg 为应答体，否则 code 非 0。
 */
public class HttpUtil {

    public interface HttpCallback {
        void onResult(int code, String msg);
    }

    /**
     * 没有 body 时把 query（值已编码）拼在 url 后发 GET，否则 POST body。
     */
    public static void request(String url, Map<String, Object> query, String body, HttpCallback callback) {
        // A non-null body takes precedence and query is then ignored.
        if (body != null) {
            post(url, body, null, callback);
            return;
        }
        StringBuilder fullUrl = new StringBuilder(url);
        if (query != null) {
            char separator = '?';
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                // Keys and values are appended as given, without encoding. Example: query
                // {a:1,b:2} on path /p gives /p?a=1&b=2.
                fullUrl.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
                separator = '&';
            }
        }
        send(fullUrl.toString(), null, null, callback);
    }

    public static void post(String url, String body, Map<String, String> headers, HttpCallback callback) {
        send(url, body, headers, callback);
    }

    /**
     * 按键排序的表单，末尾加 sign：url 路径、"?" 与该表单拼接后的 SHA-256 十六进制摘要。
     */
    public static String sign(String url, Map<String, Object> params) throws Exception {
        // Example: for a url with path /pay/x and params {b:2,a:1}, the form is a=1&b=2, the
        // digest is taken over /pay/x?a=1&b=2, and the result is a=1&b=2&sign= followed by 64 hex
        // characters. Any query or host in url is left out of the digest.
        String form = CodecUtil.encode(new JSONObject(new TreeMap<String, Object>(params)));
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((Uri.parse(url).getPath() + "?" + form).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // For a Byte, %02x prints the unsigned value in two digits, so 32 digest bytes give 64
            // characters.
            hex.append(String.format("%02x", b));
        }
        return form + "&sign=" + hex;
    }

    private static void send(final String url, final String body, final Map<String, String> headers,
                             final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    if (body != null) {
                        conn.setDoOutput(true);
                        // Set after the caller's headers, so it replaces any Content-Type passed
                        // in.
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int status = conn.getResponseCode();
                    // Only 200 counts as success. Any other status, such as 201 or 404, becomes
                    // the code itself.
                    code = status == HttpURLConnection.HTTP_OK ? 0 : status;
                    // getErrorStream can return null; read then yields an empty string.
                    msg = read(code == 0 ? conn.getInputStream() : conn.getErrorStream());
                } catch (Exception e) {
                    // A connection or I/O failure reports code -1, with the exception text as msg.
                    code = -1;
                    msg = e.toString();
                }
                callback.onResult(code, msg);
            }
        }, "HttpUtil").start();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
