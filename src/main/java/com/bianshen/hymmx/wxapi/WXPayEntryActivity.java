package com.bianshen.hymmx.wxapi;

/**
 * 微信对支付的应答从这里回到应用。
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
