/*
 * Runs a WeChat app payment in two steps. First it posts the order JSON to a server URL derived
 * from notifyUrl. When that server answers with code 0, it builds a PayReq from the response's
 * "data" object and sends it to WeChat on the UI thread. Checks run in this order: app id present,
 * API available, client installed, notifyUrl non-empty. Failures are reported through callback
 * with code 1, or -102 for a missing client; a sent pay request reports nothing here.
 */
package com.jalveren.sdk.module;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.wechat.login.WeixinLoginRes;
import com.jalveren.sdk.ParamStore;
import com.jalveren.sdk.core.Module;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.module.weixin.WXApiHelper;
import com.jalveren.sdk.util.CodecUtil;
import com.jalveren.sdk.util.HttpUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WeiXinPay extends Module {
    private static final String TAG = WeiXinPay.class.getSimpleName();

    @Override
    public void setSDKTag(Context context) {
        // Builds the tag from the login module's name and version resources, so it matches the tag
        // WeiXinLogin sets.
        ParamStore.getInstance().put("sdkTag", CodecUtil.buildSdkTag(
                context.getResources().getString(WeixinLoginRes.StringRes.weixinLoginModuleVersion),
                context.getResources().getString(WeixinLoginRes.StringRes.weixinLoginModuleName)
        ));
    }

    @Override
    public void start(Activity activity, String params, SDKCallback callback) {
        callback.onResult(0, "weixin pay module start succ");
    }

    @Override
    public void doAction(final Activity activity, String params, final SDKCallback callback) {
        try {
            if (ParamStore.getInstance().get("weixin_appId") == null) {
                Log.e(TAG, "weixin appId is null");
                callback.onResult(1, "weixin appId is null");
                return;
            }

            // Unlike WeiXinLogin, only the app id is copied; appKey in WXApiHelper is left
            // unchanged.
            WXApiHelper.appId = (String) ParamStore.getInstance().get("weixin_appId");

            final IWXAPI api = WXApiHelper.getWxApi(activity);
            if (null == api) {
                callback.onResult(1, "wxapi is null");
                return;
            }

            boolean isWxInstalled = api.isWXAppInstalled();
            if (!isWxInstalled) {
                callback.onResult(-102, "weixin client not installed");
                Log.w(TAG, "weixin login failed: weixin client not installed");
                return;
            }

            final JSONObject jsonObject = JSON.parseObject(params);

            String notifyUrl = jsonObject.getString("notifyUrl");
            if (TextUtils.isEmpty(notifyUrl)) {
                callback.onResult(1, "weixin pay failed: notifyUrl is null");
                return;
            }

            // itemName arrives Base64 encoded and is decoded with the default charset back into
            // the same object, so the server receives plain text. A missing itemName throws inside
            // Base64.decode, and the outer catch reports it.
            jsonObject.put("itemName", new String(Base64.decode(jsonObject.getString("itemName"), Base64.NO_WRAP)));

            // Kept final so the UI runnable can put it in extData, which ties the pay request to
            // this order.
            final String orderNo = jsonObject.getString("orderNo");

            // replace changes every occurrence; for example a path ending "/PuWechatNotify"
            // becomes "/PuWechatNotifyOrder". Only this local variable changes, so the posted JSON
            // still carries the original notifyUrl.
            notifyUrl = notifyUrl.replace("PuWechatNotify", "PuWechatNotifyOrder");

            HttpUtil.post(notifyUrl, CodecUtil.encode(jsonObject), null, new HttpUtil.HttpCallback() {
                @Override
                public void onResult(int code, String msg) {
                    Log.d(TAG, "get weixin pay order: code=" + code + ", msg=" + msg);
                    // There are two failure layers. A non-zero transport code comes first. Then
                    // comes a non-zero "code" in the server JSON, whose "data" field is then used
                    // as the error text.
                    if (code != 0) {
                        callback.onResult(1, "weixin pay failed: errmsg=" + msg);
                        return;
                    }

                    try {
                        final JSONObject json = JSON.parseObject(msg);
                        if (json.getIntValue("code") != 0) {
                            callback.onResult(1, "weixin pay failed: errmsg=" + json.getString("data"));
                            return;
                        }

                        // The runnable runs later, outside the surrounding try, so it needs its
                        // own catch to report errors through callback.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    JSONObject dataObj = json.getJSONObject("data");

                                    PayReq req = new PayReq();
                                    // 微信分配的公众账号 ID（企业号 corpid 即为此 appId）
                                    req.appId = dataObj.getString("appid");
                                    // 商户号
                                    req.partnerId = dataObj.getString("partnerid");
                                    // 预支付交易会话 ID
                                    req.prepayId = dataObj.getString("prepayid");
                                    // 随机字符串
                                    req.nonceStr = dataObj.getString("noncestr");
                                    // 时间戳
                                    req.timeStamp = dataObj.getString("timestamp");
                                    req.packageValue = dataObj.getString("package");
                                    // 签名
                                    req.sign = dataObj.getString("sign");

                                    req.extData = orderNo;

                                    api.sendReq(req);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onResult(1, "weixin pay failed: errmsg=" + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResult(1, "weixin pay failed: errmsg=" + e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // This catch only covers errors raised before the HTTP callback runs.
            callback.onResult(1, e.getMessage());
        }
    }

    @Override
    public void stop(Activity activity, SDKCallback callback) {
    }
}
