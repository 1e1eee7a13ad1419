/*
 * Single static entry point for the game. invokeSDKMethod finds a module by its full class name,
 * creating and tagging it on first use, and routes start, doAction or stop to it. Before a
 * doAction on a module listed in flowOfModule, the caller's callback is recorded under that
 * module's flow. A result that arrives later from another component through sendResult then
 * reaches that callback. init must run first so that modules can read their settings from
 * ParamStore.
 */
package com.jalveren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.jalveren.sdk.core.Module;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.module.R;
import com.jalveren.sdk.util.CodecUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏调用 SDK 的入口：按类名创建模块（每个只建一次），调用其 start、doAction 或 stop。
 * 晚到的结果（微信的应答、h5 支付页的结果）经 sendResult 交给发起该流程的 doAction 的回调。
 */
public class JalverenSDK {

    private static final String TAG = JalverenSDK.class.getSimpleName();

    /**
     * Cache of created modules keyed by class name, guarded by the class lock that getModule
     * holds.
     */
    private static final Map<String, Module> modules = new HashMap<String, Module>();

    /** 模块类名 -> 其 doAction 发起的、结果晚到的流程 */
    private static final Map<String, String> flowOfModule = new HashMap<String, String>();

    /** 流程 -> 最近一次发起它的 doAction 的回调 */
    private static final Map<String, SDKCallback> flowCallbacks = new HashMap<String, SDKCallback>();

    static {
        // WeiXinPay and AllPay share the pay flow, so a late pay result goes to whichever of them
        // ran doAction last.
        flowOfModule.put(CodecUtil.getSdkClass("WeiXinLogin"), "login");
        flowOfModule.put(CodecUtil.getSdkClass("WeiXinShare"), "share");
        flowOfModule.put(CodecUtil.getSdkClass("WeiXinPay"), "pay");
        flowOfModule.put(CodecUtil.getSdkClass("AllPay"), "pay");
    }

    /**
     * 从资源读出各模块的配置，放入 ParamStore。
     */
    public static void init(Context context) {
        Resources res = context.getResources();
        ParamStore paramStore = ParamStore.getInstance();
        paramStore.put("weixin_appId", res.getString(R.string.weixinAppId));
        paramStore.put("weixin_appKey", res.getString(R.string.weixinAppSecret));
        paramStore.put("toutiao_appid", res.getString(R.string.toutiaoAppId));
        // regId is stored as an Integer, not a String.
        paramStore.put("regId", res.getInteger(R.integer.regId));
    }

    public static void invokeSDKMethod(Activity activity, String sdkClass, String method, String params,
                                       SDKCallback callback) {
        Module module;
        try {
            module = getModule(activity, sdkClass);
        } catch (Exception e) {
            Log.e(TAG, "no module " + sdkClass + ": " + e);
            callback.onResult(1, "invokeSDKMethod failed: no module " + sdkClass);
            return;
        }
        if ("start".equals(method)) {
            module.start(activity, params, callback);
        } else if ("doAction".equals(method)) {
            // sdkClass must be the full name built by CodecUtil.getSdkClass to match a flow.
            // Unlisted modules such as TouTiao never replace a stored callback. The callback is
            // stored before doAction runs, so a result sent during doAction already finds it.
            String flow = flowOfModule.get(sdkClass);
            if (flow != null) {
                synchronized (flowCallbacks) {
                    flowCallbacks.put(flow, callback);
                }
            }
            module.doAction(activity, params, callback);
        } else if ("stop".equals(method)) {
            module.stop(activity, callback);
        } else {
            // The module has already been created and cached even when the method name is unknown.
            callback.onResult(1, "invokeSDKMethod failed: no method " + method);
        }
    }

    /**
     * 把晚到的结果交给发起 from 流程（login、share、pay）的回调。
     */
    public static void sendResult(String from, int code, Object msg) {
        SDKCallback callback;
        synchronized (flowCallbacks) {
            // The callback is read, not removed, so a second result for the same flow reaches the
            // same callback again. It is invoked outside the lock.
            callback = flowCallbacks.get(from);
        }
        if (callback == null) {
            Log.w(TAG, "no callback for " + from + ": code=" + code + ", msg=" + msg);
            return;
        }
        callback.onResult(code, msg);
    }

    private static synchronized Module getModule(Context context, String sdkClass) throws Exception {
        Module module = modules.get(sdkClass);
        if (module == null) {
            // Needs a public no-argument constructor. If creation throws, nothing is cached and
            // the next call tries again. setSDKTag runs once, with the first caller's context.
            module = (Module) Class.forName(sdkClass).newInstance();
            module.setSDKTag(context);
            modules.put(sdkClass, module);
        }
        return module;
    }
}
