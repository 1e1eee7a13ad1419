/*
 * Robolectric tests of the AllPay module, using host.server, host.weChat and host.device. IMID and
 * IPAYTYPE choose among several routes. With IMID 2 and type 1 it makes an Alipay app order; with
 * IMID 2 and types 2 or 3 it makes a WeChat app or h5 payment. IMID 4 leads to a mini program or a
 * QR code, and IMID 9 does nothing. Each test asserts the server requests sent, any WeChat
 * request, and the code and message the game callback receives. The last test covers orders that
 * are refused or incomplete.
 */
package com.jalveren.sdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.util.Base64;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.host.GameCallback;
import com.jalveren.host.Host;
import com.jalveren.host.GameServerStandIn;
import com.jalveren.host.WeChatStandIn;
import com.jalveren.sdk.ParamStore;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AllPayTest {

    @Rule
    public final Host host = new Host();

    /**
     * payId appears both in orderNo as B-payId and at the end of notifyUrl. itemName is sent
     * Base64-encoded, and the server is asserted to receive it decoded.
     */
    private static JSONObject order(String payId, String imid, String ipayType) {
        JSONObject params = new JSONObject();
        params.put("userId", "u1");
        params.put("itemPrice", 6);
        params.put("orderNo", "B-" + payId);
        params.put("point", "60");
        params.put("itemName", Base64.encodeToString("钻石".getBytes(), Base64.NO_WRAP));
        params.put("notifyUrl", GameServerStandIn.BASE + "/pay/notify/" + payId);
        params.put("IMID", imid);
        params.put("IPAYTYPE", ipayType);
        return params;
    }

    private GameCallback pay(JSONObject params) throws Exception {
        // Routes through JalverenSDK, so the returned callback is also registered under the pay
        // flow.
        return host.device.call("AllPay", "doAction", params.toJSONString());
    }

    @Test
    public void alipayAppPayNotPaid() throws Exception {
        GameCallback alipay = pay(order("p1", "2", "1"));
        // IMID 2 with type 1 orders from the Alipay app endpoint. orderNo is sent as orderId and
        // the decoded item name as subject.
        assertEquals("/pay/alipayAppOrder", host.server.paths.get(0));
        Map<String, String> sent = host.server.requests.get(0);
        assertEquals("p1", sent.get("payId"));
        assertEquals("B-p1", sent.get("orderId"));
        assertEquals("钻石", sent.get("subject"));
        // No Alipay payment happens here, so the game gets code 1.
        assertEquals(1, alipay.lastCode());
        assertEquals("支付失败", alipay.lastMessage());
    }

    @Test
    public void weChatAppPayWithTheRightAppId() throws Exception {
        host.weChat.setPaid(true);
        GameCallback own = pay(order("p2", "2", "2"));
        assertEquals(0, own.lastCode());
        Map<String, String> sent = host.server.requests.get(0);
        // Type 2 with no appId of its own orders with trade_type APP and sends orderNo as sn.
        assertEquals("APP", sent.get("trade_type"));
        assertEquals("B-p2", sent.get("sn"));
        assertEquals("p2", sent.get("payId"));
        JSONObject data = JSON.parseObject(host.server.answers.get(0)).getJSONObject("data");
        // The PayReq sent to WeChat copies prepayid, noncestr and sign from the data of the
        // server's first answer.
        PayReq req = (PayReq) host.weChat.requests.get(0);
        assertEquals(ParamStore.getInstance().get("weixin_appId"), req.appId);
        assertEquals(data.getString("prepayid"), req.prepayId);
        assertEquals(data.getString("noncestr"), req.nonceStr);
        assertEquals(data.getString("sign"), req.sign);

        JSONObject iappid = order("p6", "6", "3");
        iappid.put("IAPPID", "wx00000000000000ee");
        pay(iappid);
        // With IMID 6 and type 3, IAPPID overrides the app id in the PayReq. Without it, as in the
        // next order, the store's weixin_appId is used.
        assertEquals("wx00000000000000ee", ((PayReq) host.weChat.requests.get(1)).appId);
        pay(order("p7", "6", "2"));
        assertEquals(ParamStore.getInstance().get("weixin_appId"), ((PayReq) host.weChat.requests.get(2)).appId);

        host.weChat.setPaid(false);
        // When WeChat reports the payment as not done, the game gets -101.
        assertEquals(-101, pay(order("p8", "2", "2")).lastCode());

        // an app whose label is plain text, not a resource
        ApplicationInfo app = shadowOf(host.device.application.getPackageManager())
                .getInternalMutablePackageInfo(host.device.application.getPackageName()).applicationInfo;
        app.labelRes = 0;
        app.nonLocalizedLabel = "hymmx";
        assertEquals(-101, pay(order("p9", "2", "2")).lastCode());
        // Index 4 is the fifth order request, after p2, p6, p7 and p8. appName must come from the
        // plain-text label when the app has no label resource.
        assertEquals("hymmx", host.server.requests.get(4).get("appName"));
    }

    @Test
    public void h5PagePaidAndCancelled() throws Exception {
        JSONObject other = order("p3", "2", "2");
        // An appId differing from the stored one sends the order with trade_type MWEB and pays
        // through the h5 page, not the WeChat SDK.
        other.put("appId", "wx00000000000000ff");
        GameCallback cancelled = pay(other);
        assertEquals(1, cancelled.lastCode());
        // The page's payCallback reaches the game unchanged, and its result field becomes the
        // code.
        assertEquals("{\"result\":1}", cancelled.lastMessage());
        assertEquals("MWEB", host.server.requests.get(0).get("trade_type"));
        // The second server request carries the redirect_url for the h5 flow.
        assertEquals("http://www.sample-pay.example", host.server.requests.get(1).get("redirect_url"));

        host.server.setH5Paid(true);
        GameCallback paid = pay(other);
        assertEquals(0, paid.lastCode());
        assertEquals("{\"result\":0}", paid.lastMessage());
        // The h5 route never sends a request through the WeChat SDK.
        assertTrue(host.weChat.requests.isEmpty());

        host.server.setH5Paid(false);
        // Leaving the page with back reports result 1, the same as a cancel.
        host.device.userPressesBack = true;
        assertEquals("{\"result\":1}", pay(other).lastMessage());
    }

    @Test
    public void unknownImidSendsNothingAndHuichaoPageStartedByIntent() throws Exception {
        GameCallback game = pay(order("p9", "9", "1"));
        // IMID 9 matches no route: nothing is sent and the game gets no answer.
        assertTrue(game.codes.isEmpty());
        assertTrue(host.server.paths.isEmpty());

        host.server.setH5Paid(true);
        Intent intent = new Intent(host.device.activity, FYH5PayHuiChaoActivity.class)
                .putExtra("itemPrice", 6.0).putExtra("orderNo", "B-p10").putExtra("itemName", "钻石")
                .putExtra("notifyUrl", GameServerStandIn.BASE + "/pay/notify/p10");
        // The Huichao page started directly still sends payId p10, taken from the extras. Its
        // result goes through sendResult to the pay flow, which still holds the callback game
        // registered above.
        host.device.start(FYH5PayHuiChaoActivity.class, intent, AllPay.REQUEST_CODE);
        assertEquals("p10", host.server.requests.get(0).get("payId"));
        assertEquals("http://www.paycenter.example", host.server.requests.get(1).get("redirect_url"));
        assertEquals("{\"result\":0}", game.lastMessage());

        host.server.setH5Paid(false);
        host.device.userPressesBack = true;
        host.device.start(FYH5PayHuiChaoActivity.class, intent, AllPay.REQUEST_CODE);
        assertEquals("{\"result\":1}", game.lastMessage());

        // the page opens WeChat by an intent: link
        ComponentName weChat = new ComponentName(WeChatStandIn.PACKAGE, "Pay");
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addCategory(Intent.CATEGORY_BROWSABLE);
        scheme.addDataScheme("weixin");
        shadowOf(host.device.application.getPackageManager()).addActivityIfNotPresent(weChat);
        shadowOf(host.device.application.getPackageManager()).addIntentFilterForActivity(weChat, scheme);
        FYH5PayHuiChaoActivity page = Robolectric.buildActivity(FYH5PayHuiChaoActivity.class, intent).setup().get();
        host.device.settle();
        WebView web = page.findViewById(R.id.view_web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "intent://wap/pay?prepayid=wx1#Intent;scheme=weixin;SEL;scheme=weixin;package=com.example.other;end");
        host.device.settle();
        Intent opened = host.device.otherAppIntents.get(0);
        assertEquals("weixin://wap/pay?prepayid=wx1", opened.getDataString());
        assertNull(opened.getSelector());
    }

    @Test
    public void huichaoMiniProgram() throws Exception {
        JSONObject mini = order("p4", "4", "2");
        mini.put("appId", "gh_0000000000aa");
        GameCallback launched = pay(mini);
        // A mini-program launch answers nothing at once.
        assertTrue(launched.codes.isEmpty());
        String[] args = WeChatStandIn.miniProgramLaunches.get(0);
        assertEquals(ParamStore.getInstance().get("weixin_appId"), args[0]);
        assertEquals("gh_0000000000aa", args[1]);
        // Amount is formatted as 6.0 from itemPrice 6, and Subject is the percent-encoded UTF-8
        // item name. AdviceUrl carries notifyUrl unencoded, followed by payId and PayType.
        assertTrue(args[2].startsWith("?MerchantOrderNo=B-p4&Amount=6.0&Subject=%E9%92%BB%E7%9F%B3"));
        assertTrue(args[2].endsWith("&AdviceUrl=" + GameServerStandIn.BASE + "/pay/notify/p4&PayPlatFrom=WeChat&payId=p4&PayType=WxJsapi_OnLine"));

        ParamStore.getInstance().put("weixin_appId", null);
        // Without a stored weixin_appId, the mini-program route fails with this message.
        assertEquals("weixin appId is null", pay(mini).lastMessage());
    }

    @Test
    public void huichaoAlipayQrCode() throws Exception {
        pay(order("p5", "4", "1"));
        // IMID 4 with type 1 asks this endpoint for a QR order, sending orderNo as BillNo.
        assertEquals("/pay/HuiChaoScanPayGetOrderServlet", host.server.paths.get(0));
        assertEquals("B-p5", host.server.requests.get(0).get("BillNo"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // With no app installed for alipays, a dialog is shown instead of opening another app.
        assertTrue(host.device.otherAppIntents.isEmpty());

        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "Scan");
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addDataScheme("alipays");
        shadowOf(host.device.application.getPackageManager()).addActivityIfNotPresent(alipay);
        shadowOf(host.device.application.getPackageManager()).addIntentFilterForActivity(alipay, scheme);
        pay(order("p6", "6", "1"));
        // answers index 1 is the second order's reply. Its qrCode is URL-encoded into the data of
        // the intent sent to the app that answers the alipays scheme.
        String qrCode = JSON.parseObject(host.server.answers.get(1)).getString("qrCode");
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(qrCode, "UTF-8"),
                host.device.otherAppIntents.get(0).getDataString());
    }

    @Test
    public void badOrdersAnswerOne() throws Exception {
        JSONObject noPrice = order("p1", "2", "2");
        noPrice.remove("itemPrice");
        // A missing itemPrice or itemName is rejected with code 1 before any request is sent.
        assertEquals(1, pay(noPrice).lastCode());
        JSONObject noName = order("p1", "6", "2");
        noName.remove("itemName");
        assertEquals(1, pay(noName).lastCode());
        assertTrue(host.server.paths.isEmpty());

        GameCallback refused = pay(order("", "6", "2"));
        // An empty payId makes the server refuse the order, and each route reports its own failure
        // text without reaching WeChat.
        assertEquals("微信支付失败", refused.lastMessage());
        assertEquals("alipay支付失败", pay(order("", "2", "1")).lastMessage());
        assertTrue(host.weChat.requests.isEmpty());

        // The server's error body is echoed after errmsg=.
        assertEquals("alipay pay failed: errmsg={\"code\":1,\"data\":\"order needs BillNo, Amount and payId\"}",
                pay(order("", "4", "1")).lastMessage());
        JSONObject unreachable = order("p5", "4", "1");
        unreachable.put("notifyUrl", "http://127.0.0.1:1/pay/notify/p5");
        // An unreachable notify target makes HttpUtil2 report FAIL, and no QR dialog is shown.
        assertEquals("alipay pay failed: errmsg=FAIL", pay(unreachable).lastMessage());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
