/*
 * Also receives late results delivered through JalverenSDK.sendResult.
 */
package com.jalveren.sdk.core;

/**
 * 模块调用结果回调：code 0 为成功，其余为失败；msg 为文本或结果对象。
 */
public interface SDKCallback {
    void onResult(int code, Object msg);
}
