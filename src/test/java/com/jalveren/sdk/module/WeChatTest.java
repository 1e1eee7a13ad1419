/*
 * Robolectric tests that drive the WeiXinLogin, WeiXinShare and WeiXinPay modules the way the game
 * does: each one goes through host.device.call with a module, a method and JSON parameters, then
 * reads the returned GameCallback's last code and message. Each call's side effects are checked in
 * the order they happened. host.weChat.requests and answers hold what went to WeChat and what it
 * answered. host.server.paths, requests and answers hold each HTTP exchange with
 * GameServerStandIn. JUnit builds a new test object, and with it a new Host, for every test, so
 * list indexes start from 0 in each test.
 */
package com.jalveren.sdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.host.GameCallback;
import com.jalveren.host.Host;
import com.jalveren.host.GameServerStandIn;
import com.jalveren.host.WeChatStandIn;
import com.jalveren.sdk.ParamStore;
import com.jalveren.sdk.model.WxUserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /**
     * itemName is sent Base64-encoded with NO_WRAP, and the server receives it decoded, as
     * payThroughNotifyUrl checks. The trailing 7 of notifyUrl is the pay id that comes back in the
     * order path /pay/PuWechatNotifyOrder/7.
     */
    private static final String PAY = "{\"notifyUrl\":\"" + GameServerStandIn.BASE + "/pay/PuWechatNotify/7\","
            + "\"orderNo\":\"A1001\",\"itemPrice\":6,\"itemName\":\"" + Base64.encodeToString("钻石".getBytes(), Base64.NO_WRAP) + "\"}";

    @Rule
    public final Host host = new Host();

    @Test
    public void loginThroughLoginServer() throws Exception {
        // loginType 3 is the type this module accepts; loginRules shows that type 2 is refused
        // with code 1.
        GameCallback login = host.device.call("WeiXinLogin", "doAction", "{\"loginType\":3}");

        assertEquals("snsapi_userinfo", ((SendAuth.Req) host.weChat.requests.get(0)).scope);
        assertEquals("/login", host.server.paths.get(0));
        // The code that WeChat answered with is passed on inside the dataInfo JSON of the first
        // server request. The user fields checked below come from that server's answer, not from
        // WeChat.
        assertEquals(((SendAuth.Resp) host.weChat.answers.get(0)).code,
                JSON.parseObject(host.server.requests.get(0).get("dataInfo")).getString("code"));
        JSONObject user = JSON.parseObject(host.server.answers.get(0)).getJSONObject("data");
        assertEquals(0, login.lastCode());
        WxUserInfo info = (WxUserInfo) login.lastMessage();
        assertEquals(user.getString("unionid"), info.getUnionId());
        assertEquals(user.getString("openid"), info.getOpenId());
        // The nickname reaches the game Base64-encoded, so it is decoded before it is compared
        // with the server's text.
        assertEquals(user.getString("nickname"), new String(Base64.decode(info.getNickname(), Base64.NO_WRAP)));
        assertEquals(user.getString("headimgurl"), info.getHeadImgUrl());
        assertEquals(user.getString("access_token"), info.getAccessToken());

        // an app secret in the settings stays off the device's requests: the code still goes to the login server
        ParamStore.getInstance().put("weixin_appKey", "app-secret");
        // The second login also goes through the server, so its path is at index 1.
        assertEquals(0, host.device.call("WeiXinLogin", "doAction", "{\"loginType\":3}").lastCode());
        assertEquals("/login", host.server.paths.get(1));

        assertEquals(0, host.device.call("WeiXinLogin", "stop", "{}").lastCode());
    }

    @Test
    public void loginRules() throws Exception {
        // Of the four calls in this test, only two reach WeChat and none reaches the server, as
        // the checks at the end show.
        assertEquals(1, host.device.call("WeiXinLogin", "doAction", "{\"loginType\":2}").lastCode());

        host.weChat.userCancels = true;
        assertEquals(-101, host.device.call("WeiXinLogin", "doAction", "{\"loginType\":3}").lastCode());

        host.weChat.userCancels = false;
        String pkg = host.device.application.getPackageName();
        // Removing JALVEREN_STRONGAUTH_URL_KEY from the app's manifest meta-data leaves login
        // without its server address, and the call fails with 1.
        shadowOf(host.device.application.getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.remove("JALVEREN_STRONGAUTH_URL_KEY");
        assertEquals(1, host.device.call("WeiXinLogin", "doAction", "{\"loginType\":3}").lastCode());

        // The meta-data removal above still holds here, so this call runs with both the URL key
        // and weixin_appId missing.
        ParamStore.getInstance().put("weixin_appId", null);
        assertEquals(1, host.device.call("WeiXinLogin", "doAction", "{\"loginType\":3}").lastCode());
        assertEquals(2, host.weChat.requests.size());
        assertTrue(host.server.paths.isEmpty());
    }

    @Test
    public void weChatNotInstalled() throws Exception {
        shadowOf(host.device.application.getPackageManager()).deletePackage(WeChatStandIn.PACKAGE);
        assertEquals(-102, host.device.call("WeiXinLogin", "doAction", "{\"loginType\":3}").lastCode());
        assertEquals(-102, host.device.call("WeiXinShare", "doAction", "{\"shareType\":2,\"shareDesc\":\"hi\"}").lastCode());
    }

    @Test
    public void shareTextWebpageAndImage() throws Exception {
        // A real 300x200 PNG on disk. The webpage share gets it as a file: URI and the image share
        // gets it as a plain path; both produce a non-empty thumbnail.
        File image = File.createTempFile("share", ".png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", image);

        // shareType 2 is text, 1 is a webpage and 3 is an image. shareScene 1 sends to
        // WXSceneTimeline, and with no shareScene the text goes to WXSceneSession.
        GameCallback text = host.device.call("WeiXinShare", "doAction", "{\"shareType\":2,\"shareDesc\":\"hello\"}");
        GameCallback web = host.device.call("WeiXinShare", "doAction", "{\"shareType\":1,\"shareTitle\":\"t\",\"shareDesc\":\"d\","
                + "\"shareWebUrl\":\"http://127.0.0.1/w\",\"shareImageUrl\":\"" + image.toURI() + "\",\"shareScene\":1}");
        GameCallback img = host.device.call("WeiXinShare", "doAction", "{\"shareType\":3,\"shareImageUrl\":\"" + image + "\"}");

        for (GameCallback share : new GameCallback[]{text, web, img}) {
            assertEquals("weixin share succ", share.lastMessage());
        }
        // WeChat received the requests in call order: text, webpage, image.
        SendMessageToWX.Req sentText = (SendMessageToWX.Req) host.weChat.requests.get(0);
        SendMessageToWX.Req sentWeb = (SendMessageToWX.Req) host.weChat.requests.get(1);
        SendMessageToWX.Req sentImg = (SendMessageToWX.Req) host.weChat.requests.get(2);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_TEXT, sentText.message.getType());
        assertEquals(SendMessageToWX.Req.WXSceneSession, sentText.scene);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_URL, sentWeb.message.getType());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sentWeb.scene);
        assertEquals("t", sentWeb.message.title);
        assertTrue(sentWeb.message.thumbData.length > 0);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_IMAGE, sentImg.message.getType());
        assertTrue(sentImg.message.thumbData.length > 0);
    }

    @Test
    public void shareRules() throws Exception {
        // Each call lacks what its type needs (a webpage with only a title, text with no
        // description, an image file that does not exist) or names an unknown type. Each gets 1,
        // and none sends anything to WeChat.
        assertEquals(1, host.device.call("WeiXinShare", "doAction", "{\"shareType\":1,\"shareTitle\":\"t\"}").lastCode());
        assertEquals(1, host.device.call("WeiXinShare", "doAction", "{\"shareType\":2}").lastCode());
        assertEquals(1, host.device.call("WeiXinShare", "doAction", "{\"shareType\":3,\"shareImageUrl\":\"/no/such.png\"}").lastCode());
        assertEquals(1, host.device.call("WeiXinShare", "doAction", "{\"shareType\":7}").lastCode());
        assertTrue(host.weChat.requests.isEmpty());
    }

    @Test
    public void payThroughNotifyUrl() throws Exception {
        // host.weChat starts unpaid, so the first pay returns -101. It still posted its order,
        // which is why the paid call's order sits at server index 1.
        GameCallback unpaid = host.device.call("WeiXinPay", "doAction", PAY);
        assertEquals(-101, unpaid.lastCode());

        host.weChat.setPaid(true);
        GameCallback paid = host.device.call("WeiXinPay", "doAction", PAY);
        assertEquals(0, paid.lastCode());
        // On success the message is the order number.
        assertEquals("A1001", paid.lastMessage());

        assertEquals("/pay/PuWechatNotifyOrder/7", host.server.paths.get(1));
        assertEquals("钻石", host.server.requests.get(1).get("itemName"));
        // The PayReq is filled from the server's order answer: appid, partnerid, a prepay id
        // starting with wx, and package Sign=WXPay. extData carries the order number.
        PayReq req = (PayReq) host.weChat.requests.get(1);
        assertEquals(GameServerStandIn.WECHAT_APP_ID, req.appId);
        assertEquals(GameServerStandIn.MCH_ID, req.partnerId);
        assertTrue(req.prepayId.startsWith("wx"));
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("A1001", req.extData);
    }

    @Test
    public void payRules() throws Exception {
        // An orderNo alone, with no price, item or notify URL, is refused with 1.
        assertEquals(1, host.device.call("WeiXinPay", "doAction", "{\"orderNo\":\"A1\"}").lastCode());
        // Without orderNo the server answers error 1, and its message is passed to the game after
        // "weixin pay failed: errmsg=".
        GameCallback refused = host.device.call("WeiXinPay", "doAction", PAY.replace("\"orderNo\":\"A1001\",", ""));
        assertEquals("weixin pay failed: errmsg=order needs its number, money and pay id", refused.lastMessage());
        assertTrue(host.weChat.requests.isEmpty());
    }
}
