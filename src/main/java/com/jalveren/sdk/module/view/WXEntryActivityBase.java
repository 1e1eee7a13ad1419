/*
 * Receives the callbacks that the WeChat client delivers after login, share and pay requests, and
 * turns them into results for the caller through the subclass's sendResult. onCreate and
 * onNewIntent pass the activity to WXApiHelper.handleIntent with itself as handler, so responses
 * come back through onResp. onResp dispatches on the response class and error code, then finishes
 * the activity at once, so login results from the HTTP callbacks arrive after it has finished.
 * useLocalApi decides whether the auth code is exchanged directly with the WeChat endpoints or
 * sent to a remote server.
 */
package com.jalveren.sdk.module.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.jalveren.sdk.JalverenSDK;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.model.WxUserInfo;
import com.jalveren.sdk.module.weixin.WXApiHelper;
import com.jalveren.sdk.util.CodecUtil;
import com.jalveren.sdk.util.HttpUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class WXEntryActivityBase extends Activity implements IWXAPIEventHandler {

    private static final String TAG = WXEntryActivityBase.class.getSimpleName();

    /**
     * Stays null if WXApiHelper cannot provide an API object; in that case incoming intents are
     * ignored in both onCreate and onNewIntent.
     */
    private IWXAPI wxApi = null;

    /**
     * 是否使用本地调用方式获取授权，true:使用本地api方式，false:使用远程api方式
     */
    public abstract boolean useLocalApi();

    /**
     * 返回给cp
     */
    public abstract void sendResult(String from, int code, Object o);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, which is why it comes right
        // after super.onCreate; the activity has no title and is full screen while it waits for
        // callbacks.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        wxApi = WXApiHelper.getWxApi(this);
        if(wxApi != null) {
            WXApiHelper.handleIntent(this, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this delivery instead of the one from onCreate; the
        // handler below receives only the activity, not the intent.
        setIntent(intent);
        if(wxApi != null) {
            WXApiHelper.handleIntent(this, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests that WeChat starts are accepted but ignored, because every case falls through
        // to the default break.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:

            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:

            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "weixin resp errCode = " + resp.errCode);
        // Any non-OK code, including a user cancel, goes to handleErrorResp; only ERR_OK reaches
        // handleResp.
        if(resp.errCode != BaseResp.ErrCode.ERR_OK) {
            handleErrorResp(resp);
        } else {
            handleResp(resp);
        }
        // The activity finishes as soon as dispatch returns and does not wait for the login HTTP
        // calls started in handleResp; their callbacks still call sendResult afterwards.
        finish();
    }

    /**
     * Share success reports code 0 and pay success reports code 0 with the payment's extData. A
     * login yields only an auth code, which must still be exchanged for user info before any
     * result is sent. Other response types produce no result.
     */
    private void handleResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) { //登录授权返回
            final String authCode = ((SendAuth.Resp) resp).code;
            Log.i(TAG, "weixin auth resp code = " + authCode);
            // 1. 使用用户配置的api来通过https方式获取Access_token
            if (useLocalApi()) {
                Log.i(TAG, "weixin auth using local api");
                // The token request sends the app id and app secret from WXApiHelper, both passed
                // through CodecUtil.encode, together with the auth code and the authorization_code
                // grant type.
                Map<String, Object> tokenParams = new HashMap<String, Object>();
                tokenParams.put("appid", CodecUtil.encode(WXApiHelper.appId));
                tokenParams.put("secret", CodecUtil.encode(WXApiHelper.appKey));
                tokenParams.put("code", authCode);
                tokenParams.put("grant_type", "authorization_code");
                HttpUtil.request("https://api.weixin.qq.com/sns/oauth2/access_token",
                        tokenParams, null, new HttpUtil.HttpCallback() {
                    @Override
                    public void onResult(final int code, final String msg) {
                        Log.i(TAG, "weixin get_access_token code = " + code);
                        if(code != 0) {
                            sendResult("login", 1, "weixin login failed: errmsg =" + msg);
                            return;
                        }

                        // Declared final so that the nested user-info callback can read it and
                        // merge it with its own response.
                        final JSONObject tokenJson = JSONObject.parseObject(msg);

                        //2. 使用获取的accessTocken和openid来获取用户信息
                        Map<String, Object> userinfoParams = new HashMap<String, Object>();
                        userinfoParams.put("access_token", CodecUtil.encode(tokenJson.getString("access_token")));
                        userinfoParams.put("openid", CodecUtil.encode(tokenJson.getString("openid")));

                        HttpUtil.request("https://api.weixin.qq.com/sns/userinfo",
                                userinfoParams, null, new HttpUtil.HttpCallback() {
                            @Override
                            public void onResult(int code, String msg1) {
                                Log.i(TAG, "weixin get userinfo code = " + code + ", msg = " + msg1);
                                if (code != 0) {
                                    sendResult("login", 1, msg1);
                                    return;
                                }
                                try {
                                    // Any exception from parsing, merging or reading fields
                                    // becomes a code 1 login failure instead of escaping the HTTP
                                    // callback.
                                    handleUserInfo(CodecUtil.mergeUserInfo(tokenJson, JSONObject.parseObject(msg1)));
                                } catch (Exception e) {
                                    sendResult("login", 1, "weixin login failed: errmsg =" + e.getMessage());
                                }
                            }
                        });
                    }
                });
            } else { //2. 用户未配置api则异步请求认证结果
                Log.i(TAG, "weixin auth using remote api");
                try {
                    // Anything thrown while reading the endpoint, building the payload or starting
                    // the request lands in the outer catch as code 1.
                    String remoteApi = CodecUtil.getMetaValue(WXEntryActivityBase.this, "JALVEREN_STRONGAUTH_URL_KEY");
                    JSONObject jo = new JSONObject();
                    jo.put("code", authCode);
                    jo.put("appId", CodecUtil.encode(WXApiHelper.appId));

                    Map<String, Object> authInfo = new HashMap<String, Object>();
                    authInfo.put("service", "wechatLogin");
                    // The payload holds a service name and a JSON string with the auth code and
                    // the encoded app id; HttpUtil.sign is applied to the URL and this map before
                    // sending.
                    authInfo.put("dataInfo", jo.toJSONString());

                    HttpUtil.request(remoteApi, null, HttpUtil.sign(remoteApi, authInfo), new HttpUtil.HttpCallback() {
                        @Override
                        public void onResult(int code, String msg) {
                            Log.i(TAG, "weixin login auth code = " + code);
                            if(code != 0) {
                                sendResult("login", 1, "weixin login failed: errmsg =" + msg);
                                return;
                            }

                            try {
                                JSONObject jo = JSONObject.parseObject(msg);
                                int resultCode = jo.getIntValue("code");
                                JSONObject userInfoJo = jo.getJSONObject("data");

                                // Success needs both an HTTP code of 0 and a body whose code field
                                // is 0 and which has a data object; for example {"code":0} without
                                // data still fails, and the raw body is returned in the error
                                // text.
                                if(resultCode != 0 || userInfoJo == null) {
                                    sendResult("login", 1, "weixin login failed: errmsg =" + msg);
                                    return;
                                }

                                handleUserInfo(userInfoJo);

                            } catch (Exception e) {
                                sendResult("login", 1, "weixin login failed: errmsg =" + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult("login", 1, "weixin login failed: errmsg =" + e.getMessage());
                }
            }
        } else if(resp instanceof SendMessageToWX.Resp) { //分享回调
            sendResult("share", 0, "weixin share succ");

        } else if(resp instanceof PayResp) { //支付回调
            PayResp payResp = (PayResp)resp;
            sendResult("pay", 0, payResp.extData);
        }
    }
    /**
     * errCode -2, the SDK's user-cancel code, becomes -101 for every response type, so callers can
     * tell a cancel from other failures. Other failures become code 1 with the SDK's errCode and
     * errStr in the message.
     */
    private void handleErrorResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) { //登录授权回调
            if (resp.errCode == -2) {
                sendResult("login", -101, "weixin login failed: login cancel");
            } else {
                sendResult("login", 1, "weixin login failed: errcode=" + resp.errCode + ", errmsg =" + resp.errStr);
            }
        } else if(resp instanceof SendMessageToWX.Resp) { //分享回调
            if (resp.errCode == -2) {
                sendResult("share", -101, "weixin share failed: share cancel");
                return;
            } else {
                sendResult("share", 1, "weixin share failed: errcode=" + resp.errCode + ", errmsg =" + resp.errStr);
            }
        } else if(resp instanceof PayResp) { //支付回调
            if (resp.errCode == -2) {
                sendResult("pay", -101, "weixin pay failed: pay cancel");
            } else {
                sendResult("pay", 1, "weixin pay failed: errcode=" + resp.errCode + ", errmsg =" + resp.errStr);
            }
        }
    }

    /**
     * Builds a WxUserInfo from either the merged local-API object or the server's data object and
     * sends it as a code 0 login result. It then fires a sign-in event, with the union id as user
     * id, through JalverenSDK.invokeSDKMethod on the class returned by CodecUtil.getSdkClass. A
     * missing nickname throws before any result is sent, and both callers report that as code 1.
     */
    private void handleUserInfo(JSONObject userInfoJo) {
        /** 参数示例
         *
         * 示例	                备注
         * unionid	        用户统一标识
         * openid	         用户唯一标识
         * nickname	        用户昵称
         * headimgurl	    用户头像
         * access_token	    用户授权令牌
         */
        String unionId = userInfoJo.getString("unionid");
        WxUserInfo wxUserInfo = new WxUserInfo();
        wxUserInfo.setUnionId(unionId);
        wxUserInfo.setOpenId(userInfoJo.getString("openid"));

        String nickName = userInfoJo.getString("nickname");
        // The nickname is Base64-encoded without line breaks, using the platform default charset;
        // for example "Ann" becomes "QW5u".
        nickName = Base64.encodeToString(nickName.getBytes(), Base64.NO_WRAP);
        wxUserInfo.setNickname(nickName);

        wxUserInfo.setHeadImgUrl(userInfoJo.getString("headimgurl"));
        wxUserInfo.setAccessToken(userInfoJo.getString("access_token"));
        sendResult("login", 0, wxUserInfo);

        JSONObject paramJo = new JSONObject();
        paramJo.put("umengEvent", "onProfileSignIn");
        paramJo.put("provider", "weixin");
        paramJo.put("userId", unionId);
        JalverenSDK.invokeSDKMethod(WXEntryActivityBase.this, CodecUtil.getSdkClass("Umeng"), "doAction",
                paramJo.toJSONString(), new SDKCallback() {
            @Override
            public void onResult(int code, Object msg) {
                // The event's outcome is only logged and never changes the login result already
                // sent.
                Log.i(TAG, (String)msg);
            }
        });
    }
}
