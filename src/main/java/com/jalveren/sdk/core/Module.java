/*
 * Subclasses need a public no-argument constructor, since JalverenSDK creates each one
 * reflectively once and then reuses it for every call.
 */
package com.jalveren.sdk.core;

import android.app.Activity;
import android.content.Context;

/**
 * SDK 模块基类：JalverenSDK 按类名创建一次，然后调用 start、doAction、stop。
 */
public abstract class Module {

    public abstract void setSDKTag(Context context);

    public abstract void start(Activity activity, String params, SDKCallback callback);

    public abstract void doAction(Activity activity, String params, SDKCallback callback);

    public abstract void stop(Activity activity, SDKCallback callback);
}
