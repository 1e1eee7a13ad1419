/*
 * Receives WeChat's responses and forwards each result unchanged to JalverenSDK.sendResult, where
 * the from value picks the waiting flow's callback.
 */
package com.bianshen.hymmx.wxapi;

import com.jalveren.sdk.JalverenSDK;
import com.jalveren.sdk.module.view.WXEntryActivityBase;

/**
 * 微信对登录、分享的应答从这里回到应用。
 */
public class WXEntryActivity extends WXEntryActivityBase {

    /**
     * 应用密钥只在登录服务器上：授权码总是经登录服务器换取用户信息。
     */
    @Override
    public boolean useLocalApi() {
        return false;
    }

    @Override
    public void sendResult(String from, int code, Object o) {
        JalverenSDK.sendResult(from, code, o);
    }
}
