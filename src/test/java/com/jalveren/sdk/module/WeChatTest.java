package com.jalveren.sdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.host.Device;
import com.jalveren.host.GameCallback;
import com.jalveren.host.GameServerStandIn;
import com.jalveren.host.WeChatStandIn;
import com.jalveren.sdk.ParamStore;
import com.jalveren.sdk.model.WxUserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    private static final String PAY = "{\"notifyUrl\":\"" + GameServerStandIn.BASE + "/pay/PuWechatNotify/7\","
            + "\"orderNo\":\"A1001\",\"itemPrice\":6,\"itemName\":\"" + Base64.encodeToString("钻石".getBytes(), Base64.NO_WRAP) + "\"}";

    private GameServerStandIn server;
    private Device device;
    private WeChatStandIn weChat;

    @Before
    public void launch() throws Exception {
        server = new GameServerStandIn();
        device = new Device();
        weChat = WeChatStandIn.install(device);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginThroughLoginServer() throws Exception {
        GameCallback login = device.call("WeiXinLogin", "doAction", "{\"loginType\":3}");

        assertEquals("snsapi_userinfo", ((SendAuth.Req) weChat.requests.get(0)).scope);
        assertEquals("/login", server.paths.get(0));
        assertEquals(((SendAuth.Resp) weChat.answers.get(0)).code,
                JSON.parseObject(server.requests.get(0).get("dataInfo")).getString("code"));
        JSONObject user = JSON.parseObject(server.answers.get(0)).getJSONObject("data");
        assertEquals(0, login.lastCode());
        WxUserInfo info = (WxUserInfo) login.lastMessage();
        assertEquals(user.getString("unionid"), info.getUnionId());
        assertEquals(user.getString("openid"), info.getOpenId());
        assertEquals(user.getString("nickname"), new String(Base64.decode(info.getNickname(), Base64.NO_WRAP)));
        assertEquals(user.getString("headimgurl"), info.getHeadImgUrl());
        assertEquals(user.getString("access_token"), info.getAccessToken());

        assertEquals(0, device.call("WeiXinLogin", "stop", "{}").lastCode());
    }

    @Test
    public void loginRules() throws Exception {
        assertEquals(1, device.call("WeiXinLogin", "doAction", "{\"loginType\":2}").lastCode());

        weChat.userCancels = true;
        assertEquals(-101, device.call("WeiXinLogin", "doAction", "{\"loginType\":3}").lastCode());

        ParamStore.getInstance().put("weixin_appId", null);
        assertEquals(1, device.call("WeiXinLogin", "doAction", "{\"loginType\":3}").lastCode());
        assertEquals(1, weChat.requests.size());
        assertTrue(server.paths.isEmpty());
    }

    @Test
    public void weChatNotInstalled() throws Exception {
        shadowOf(device.application.getPackageManager()).deletePackage(WeChatStandIn.PACKAGE);
        assertEquals(-102, device.call("WeiXinLogin", "doAction", "{\"loginType\":3}").lastCode());
        assertEquals(-102, device.call("WeiXinShare", "doAction", "{\"shareType\":2,\"shareDesc\":\"hi\"}").lastCode());
    }

    @Test
    public void shareTextWebpageAndImage() throws Exception {
        File image = File.createTempFile("share", ".png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", image);

        GameCallback text = device.call("WeiXinShare", "doAction", "{\"shareType\":2,\"shareDesc\":\"hello\"}");
        GameCallback web = device.call("WeiXinShare", "doAction", "{\"shareType\":1,\"shareTitle\":\"t\",\"shareDesc\":\"d\","
                + "\"shareWebUrl\":\"http://127.0.0.1/w\",\"shareImageUrl\":\"" + image.toURI() + "\",\"shareScene\":1}");
        GameCallback img = device.call("WeiXinShare", "doAction", "{\"shareType\":3,\"shareImageUrl\":\"" + image + "\"}");

        for (GameCallback share : new GameCallback[]{text, web, img}) {
            assertEquals("weixin share succ", share.lastMessage());
        }
        SendMessageToWX.Req sentText = (SendMessageToWX.Req) weChat.requests.get(0);
        SendMessageToWX.Req sentWeb = (SendMessageToWX.Req) weChat.requests.get(1);
        SendMessageToWX.Req sentImg = (SendMessageToWX.Req) weChat.requests.get(2);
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
        assertEquals(1, device.call("WeiXinShare", "doAction", "{\"shareType\":1,\"shareTitle\":\"t\"}").lastCode());
        assertEquals(1, device.call("WeiXinShare", "doAction", "{\"shareType\":2}").lastCode());
        assertEquals(1, device.call("WeiXinShare", "doAction", "{\"shareType\":3,\"shareImageUrl\":\"/no/such.png\"}").lastCode());
        assertEquals(1, device.call("WeiXinShare", "doAction", "{\"shareType\":7}").lastCode());
        assertTrue(weChat.requests.isEmpty());
    }

    @Test
    public void payThroughNotifyUrl() throws Exception {
        GameCallback unpaid = device.call("WeiXinPay", "doAction", PAY);
        assertEquals(-101, unpaid.lastCode());

        weChat.setPaid(true);
        GameCallback paid = device.call("WeiXinPay", "doAction", PAY);
        assertEquals(0, paid.lastCode());
        assertEquals("A1001", paid.lastMessage());

        assertEquals("/pay/PuWechatNotifyOrder/7", server.paths.get(1));
        assertEquals("钻石", server.requests.get(1).get("itemName"));
        PayReq req = (PayReq) weChat.requests.get(1);
        assertEquals(GameServerStandIn.WECHAT_APP_ID, req.appId);
        assertEquals(GameServerStandIn.MCH_ID, req.partnerId);
        assertTrue(req.prepayId.startsWith("wx"));
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("A1001", req.extData);
    }

    @Test
    public void payRules() throws Exception {
        assertEquals(1, device.call("WeiXinPay", "doAction", "{\"orderNo\":\"A1\"}").lastCode());
        GameCallback refused = device.call("WeiXinPay", "doAction", PAY.replace("\"orderNo\":\"A1001\",", ""));
        assertEquals("weixin pay failed: errmsg=order needs its number, money and pay id", refused.lastMessage());
        assertTrue(weChat.requests.isEmpty());
    }
}
