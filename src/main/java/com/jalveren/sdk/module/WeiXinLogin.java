/*
 * Starts a WeChat OAuth login through the open SDK. doAction accepts only loginType 3. It copies
 * the app id, and the app key when one is set, from ParamStore into WXApiHelper's static fields,
 * then gets the IWXAPI and checks that the WeChat client is installed. After that it sends a
 * SendAuth request. callback is called only on failure paths; sending the request reports nothing
 * here. stop unregisters and detaches the API obtained from the same helper.
 */
package com.jalveren.sdk.module;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jalveren.wechat.login.WeixinLoginRes;
import com.jalveren.sdk.ParamStore;
import com.jalveren.sdk.core.Module;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.module.weixin.WXApiHelper;
import com.jalveren.sdk.util.CodecUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WeiXinLogin extends Module {

    private static final String TAG = WeiXinLogin.class.getSimpleName();

    @Override
    public void setSDKTag(Context context) {
        ParamStore.getInstance().put("sdkTag", CodecUtil.buildSdkTag(
                context.getResources().getString(WeixinLoginRes.StringRes.weixinLoginModuleVersion),
                context.getResources().getString(WeixinLoginRes.StringRes.weixinLoginModuleName)
        ));
    }

    @Override
    public void start(Activity activity, String params, SDKCallback callback) {
        callback.onResult(0, "weixin login module start succ");
    }

    @Override
    public void doAction(Activity activity, String params, SDKCallback callback) {
        Log.i(TAG, "login using weixin account");
        try {
            JSONObject jsonObject = JSONObject.parseObject(params);
            int loginType = jsonObject.getIntValue("loginType");
            // 3 is the weixin login type
            if (3 != loginType) {
                callback.onResult(1, "invalid login type: loginType=" + loginType);
                return;
            }

            if (ParamStore.getInstance().get("weixin_appId") == null) {
                Log.e(TAG, "weixin appId is null");
                callback.onResult(1, "weixin appId is null");
                return;
            }

            // These are static fields, so the values stay for later calls, including stop. appKey
            // keeps its earlier value when ParamStore holds none.
            WXApiHelper.appId = (String) ParamStore.getInstance().get("weixin_appId");
            if (ParamStore.getInstance().get("weixin_appKey") != null) {
                WXApiHelper.appKey = (String) ParamStore.getInstance().get("weixin_appKey");
            }

            IWXAPI api = WXApiHelper.getWxApi(activity);
            if (null == api) {
                callback.onResult(1, "wxapi is null");
                return;
            }

            boolean isWxInstalled = api.isWXAppInstalled();
            if (!isWxInstalled) {
                // Code -102 marks a missing client, separate from the generic failure code 1;
                // WeiXinPay uses the same code.
                callback.onResult(-102, "weixin client not installed");
                Log.w(TAG, "weixin login failed: weixin client not installed");
                return;
            }
            final SendAuth.Req sendAuthReq = new SendAuth.Req();
            sendAuthReq.scope = "snsapi_userinfo";
            // WeChat returns state unchanged in its auth response, so this fixed string lets the
            // response be matched to this request.
            sendAuthReq.state = "jalveren_wechat_login";
            api.sendReq(sendAuthReq);
        } catch (Exception e) {
            callback.onResult(1, e.getMessage());
        }

    }

    @Override
    public void stop(Activity activity, SDKCallback callback) {
        IWXAPI api = WXApiHelper.getWxApi(activity);
        if (null == api) {
            callback.onResult(1, "wxapi is null");
            return;
        }
        // unregisterApp runs before detach on the same instance; success is reported with code 0
        // and an empty message.
        api.unregisterApp();
        api.detach();
        callback.onResult(0, "");
    }

}
