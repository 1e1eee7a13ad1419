/*
 * Launch activity that fills the SDK settings on creation and turns the h5 payment page's returned
 * payCallback into the game's pay result.
 */
package com.jalveren.fyplatform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.jalveren.sdk.JalverenSDK;
import com.jalveren.sdk.module.AllPay;

/**
 * 游戏的启动页：初始化 SDK 配置；h5 支付页返回时把 payCallback 交给游戏。
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JalverenSDK.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for AllPay.REQUEST_CODE that carry data are handled. The payCallback text
        // is parsed for its result field and also passed on unchanged, so {"result":1} arrives as
        // code 1 with that same string.
        if (requestCode == AllPay.REQUEST_CODE && data != null) {
            String payCallback = data.getStringExtra("payCallback");
            JalverenSDK.sendResult("pay", JSON.parseObject(payCallback).getIntValue("result"), payCallback);
        }
    }
}
