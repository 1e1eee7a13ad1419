package com.bianshen.hymmx.wxapi;

import android.text.TextUtils;

import com.jalveren.sdk.JalverenSDK;
import com.jalveren.sdk.module.view.WXEntryActivityBase;
import com.jalveren.sdk.module.weixin.WXApiHelper;

/**
 * 微信对登录、分享的应答从这里回到应用。
 */
public class WXEntryActivity extends WXEntryActivityBase {

    /**
     * 配置了应用密钥时直接向微信换取用户信息，否则经登录服务器。
     */
    @Override
    public boolean useLocalApi() {
        return !TextUtils.isEmpty(WXApiHelper.appKey);
    }

    @Override
    public void sendResult(String from, int code, Object o) {
        JalverenSDK.sendResult(from, code, o);
    }
}
