/*
 * Wraps HttpUtil.post for order requests: the params are encoded as a form with CodecUtil.encode,
 * and on failure the body is replaced by FAIL.
 */
package com.jalveren.sdk.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 支付下单用：把参数编成表单 POST，在后台线程回调：成功 code 为 0、msg 为应答体，失败 code 非 0、msg 为 "FAIL"。
 */
public class HttpUtil2 {

    public interface HttpCallback {
        void onResponse(int code, String msg);
    }

    @SuppressWarnings("unchecked")
    public static void post(String url, Map<String, ?> params, final HttpCallback callback) {
        // The map is wrapped, not copied, so field order follows the caller's map.
        HttpUtil.post(url, CodecUtil.encode(new JSONObject((Map<String, Object>) params)), null,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        // Any non-zero code, including -1 for a connection failure, yields the
                        // text FAIL, which callers show after errmsg=.
                        callback.onResponse(code, code == 0 ? msg : "FAIL");
                    }
                });
    }
}
