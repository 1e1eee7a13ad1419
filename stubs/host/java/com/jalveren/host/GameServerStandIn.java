// Stand-in for the game's server (host side), one small HTTP server on 127.0.0.1 at the port that the manifest's
// JALVEREN_STRONGAUTH_URL_KEY points at. Every answer is worked out from the request:
//   POST /login                          login server: service "wechatLogin", checks HttpUtil.sign's digest
//   POST .../PuWechatNotifyOrder/<payId> WeChat app pay order for WeiXinPay
//   POST .../wechatOrderCommon           WeChat pay order, trade_type APP (PayReq fields) or MWEB (mweb_url below)
//   POST .../alipayAppOrder              Alipay app pay order string for PayTask
//   POST .../HuiChaoScanPayGetOrderServlet Huichao Alipay QR code
//   GET  /h5pay                          the H5 pay page, a billing stand-in: the order stays unpaid unless a test's own
//                                        call to setH5Paid(true) pays it; then it redirects to the redirect_url
package com.jalveren.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class GameServerStandIn {

    public static final int PORT = 28741;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** The server's own settings for the app: its WeChat app id and merchant, its Alipay app id. */
    public static final String WECHAT_APP_ID = "wx0000000000000001";
    public static final String MCH_ID = "1900000001";
    public static final String ALIPAY_APP_ID = "2021000000000001";

    /** Every request: its path, its parameters and the body answered. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private volatile boolean h5Paid;

    public GameServerStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Only a test's own call pays the H5 page's orders. */
    public void setH5Paid(boolean paid) {
        h5Paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    /** What the login server and the app both compute: SHA-256 hex of path + "?" + the sorted form. */
    public static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String raw = "GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery() : read(exchange.getRequestBody());
            Map<String, String> params = parseForm(raw);
            paths.add(path);
            requests.add(params);
            System.out.println("server " + exchange.getRequestMethod() + " " + path + " " + params);
            String[] answer = answer(path, params, raw);
            System.out.println("server answers " + answer[0] + " " + answer[1]);
            answers.add(answer[1]);
            int status = Integer.parseInt(answer[0]);
            if (status == 302) {
                exchange.getResponseHeaders().add("Location", answer[1]);
            }
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** Status and body. */
    private String[] answer(String path, Map<String, String> params, String raw) throws Exception {
        if (path.equals("/login")) {
            return ok(login(path, params, raw));
        }
        if (path.equals("/h5pay")) {
            return h5Paid ? new String[]{"302", params.get("redirect_url")}
                    : ok("<html><body>order " + params.get("prepay_id") + ": not paid</body></html>");
        }
        String[] segments = path.split("/");
        String payId = segments[segments.length - 1];
        if (path.contains("/PuWechatNotifyOrder/")) {
            return ok(wechatOrder(params.get("orderNo"), params.get("itemPrice"), payId, "APP"));
        }
        if (path.endsWith("/wechatOrderCommon")) {
            return ok(wechatOrder(params.get("sn"), params.get("money"), params.get("payId"), params.get("trade_type")));
        }
        if (path.endsWith("/alipayAppOrder")) {
            return alipayOrder(params);
        }
        if (path.endsWith("/HuiChaoScanPayGetOrderServlet")) {
            return ok(huichaoQrCode(params));
        }
        return new String[]{"404", "no such service: " + path};
    }

    private String login(String path, Map<String, String> params, String raw) throws Exception {
        String unsigned = raw.substring(0, Math.max(raw.lastIndexOf("&sign="), 0));
        if (!"wechatLogin".equals(params.get("service")) || !sha256(path + "?" + unsigned).equals(params.get("sign"))) {
            return error(2, "bad service or sign");
        }
        JSONObject dataInfo = JSON.parseObject(params.get("dataInfo"));
        String code = dataInfo.getString("code");
        String appId = URLDecoder.decode(dataInfo.getString("appId"), "UTF-8");
        if (code == null || code.isEmpty()) {
            return error(3, "no code");
        }
        // No WeChat account is looked up. The user is a SHA-256 of appId and code, so the same
        // code always gives the same ids, nickname, head URL and token, and any non-empty code is
        // accepted. WeChat itself takes a code only once, and only if it issued it.
        String user = sha256(appId + ":" + code);
        JSONObject data = new JSONObject(true);
        data.put("unionid", "u" + user.substring(0, 28));
        data.put("openid", "o" + sha256(appId + user).substring(0, 27));
        data.put("nickname", "玩家" + user.substring(0, 6));
        data.put("headimgurl", BASE + "/head/" + user.substring(0, 16) + ".png");
        data.put("access_token", sha256("token:" + user));
        return success(data);
    }

    private String wechatOrder(String orderNo, String money, String payId, String tradeType) throws Exception {
        if (isEmpty(orderNo) || isEmpty(money) || isEmpty(payId)) {
            return error(1, "order needs its number, money and pay id");
        }
        String prepayId = "wx" + sha256(orderNo + ":" + money + ":" + payId).substring(0, 30);
        JSONObject data = new JSONObject(true);
        if ("MWEB".equals(tradeType)) {
            data.put("mweb_url", BASE + "/h5pay?prepay_id=" + prepayId + "&package=" + payId);
            return success(data);
        }
        data.put("appid", WECHAT_APP_ID);
        data.put("partnerid", MCH_ID);
        data.put("prepayid", prepayId);
        data.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("package", "Sign=WXPay");
        // The sign is the first 32 hex digits of a SHA-256 of the JSON, upper-cased. It is not
        // WeChat Pay's keyed signature over the sorted fields, so it cannot be checked against a
        // merchant key.
        data.put("sign", sha256(data.toJSONString()).substring(0, 32).toUpperCase());
        return success(data);
    }

    private String[] alipayOrder(Map<String, String> params) throws Exception {
        if (isEmpty(params.get("orderId")) || isEmpty(params.get("money")) || isEmpty(params.get("payId"))) {
            return new String[]{"400", "order needs orderId, money and payId"};
        }
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", params.get("orderId"));
        biz.put("total_amount", params.get("money"));
        biz.put("subject", params.get("subject"));
        biz.put("passback_params", params.get("payId"));
        String order = "app_id=" + ALIPAY_APP_ID + "&biz_content=" + URLEncoder.encode(biz.toJSONString(), "UTF-8")
                + "&charset=utf-8&method=alipay.trade.app.pay&notify_url="
                + URLEncoder.encode(params.get("notifyUrl"), "UTF-8") + "&sign_type=RSA2&version=1.0";
        // sign_type says RSA2, but the sign is a plain SHA-256 hex of the order string rather than
        // an RSA signature made with a private key.
        return ok(order + "&sign=" + sha256(order));
    }

    private String huichaoQrCode(Map<String, String> params) {
        if (isEmpty(params.get("BillNo")) || isEmpty(params.get("Amount")) || isEmpty(params.get("payId"))) {
            return error(1, "order needs BillNo, Amount and payId");
        }
        JSONObject answer = new JSONObject(true);
        answer.put("code", 0);
        answer.put("qrCode", BASE + "/qr/" + params.get("payId") + "/" + params.get("BillNo") + "?amount=" + params.get("Amount"));
        return answer.toJSONString();
    }

    private static String success(JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", 0);
        answer.put("data", data);
        return answer.toJSONString();
    }

    private static String error(int code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("data", message);
        return answer.toJSONString();
    }

    private static String[] ok(String body) {
        return new String[]{"200", body};
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parseForm(String form) throws Exception {
        Map<String, String> params = new TreeMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The whole stream as UTF-8 text. */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
