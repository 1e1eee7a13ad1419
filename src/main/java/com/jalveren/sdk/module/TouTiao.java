/*
 * Plugs the Toutiao analytics SDK into the host Module lifecycle. setSDKTag stores a tag built
 * from this module's name and version strings in ParamStore, and start only reports success.
 * doAction reads a JSON "type" and runs one of five actions: init, a register event log, a pay
 * event log, pause or resume. Every action needs "toutiao_appid" in ParamStore. Init also needs
 * the READ_PHONE_STATE permission.
 */
package com.jalveren.sdk.module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.applog.sdk.core.agent.ToutiaoLifecycle;
import com.applog.sdk.core.agent.ToutiaoSdkBuilder;
import com.applog.sdk.core.event.ToutiaoEventLogger;
import com.toutiaomodule.ToutiaoRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.sdk.ParamStore;
import com.jalveren.sdk.core.Module;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.util.CodecUtil;
import com.jalveren.sdk.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class TouTiao extends Module {

    public static final String TAG = TouTiao.class.getSimpleName();

    /**
     * Only READ_PHONE_STATE is listed, matching the permission checked before init in doAction.
     */
    private List<String> permissions = new ArrayList<String>() {{
        add(Manifest.permission.READ_PHONE_STATE);
    }};

    public TouTiao() {
    }

    @Override
    public void setSDKTag(Context context) {
        Log.i(TAG, "Toutiao sdk setSDKTag taotiaoModuleVersion =" + context.getResources().getString(ToutiaoRes.StringRes
                .taotiaoModuleVersion));
        ParamStore.getInstance().put("sdkTag", CodecUtil.buildSdkTag(
                context.getResources().getString(ToutiaoRes.StringRes.taotiaoModuleVersion), context.getResources().getString(ToutiaoRes.StringRes
                        .taotiaoModuleName)));
    }

    @Override
    public void start(Activity activity, String params, SDKCallback callback) {
        Log.i(TAG, "Toutiao sdk  start  params =" + params);
        // Nothing is set up here; the SDK is initialised only by doAction with type 0.
        callback.onResult(0, "Toutiao module start succ");
    }

    @Override
    public void doAction(Activity activity, String params, SDKCallback callback) {
        Log.i(TAG, "Toutiao sdk doAction params =" + params);
        try {
            ParamStore paramStore = ParamStore.getInstance();
            String appid = (String) paramStore.get("toutiao_appid");
            Log.d(TAG, "Toutiao sdk appid =" + appid);
            // The appid check runs before params are parsed, so every type, pause and resume
            // included, fails with code 1 when appid is missing or empty.
            if (TextUtils.isEmpty(appid)) {
                callback.onResult(1, "toutiao sdk appid is null");
                return;
            }
            JSONObject jsonObject = JSON.parseObject(params);
            // fastjson's getIntValue yields 0 for an absent key, so params without "type" are
            // treated as an init request.
            int type = jsonObject.getIntValue("type");
            switch (type) {
                case 0:
                    // init
                    // 如果允许才进行初始化
                    if (!PermissionUtil.hasPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
                        Log.d(TAG, "start to request READ_PHONE_STATE permission");
                        // Returns after asking for the permission without calling callback, so the
                        // caller gets no result for this call. Nothing here re-runs init after the
                        // permission is granted, so type 0 must be sent again.
                        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 40000);
                        return;
                    }
                    Log.d(TAG, "Toutiao sdk init start");
                    ToutiaoLifecycle.init(
                            ToutiaoSdkBuilder.create(activity)
                                    .setDeviceId(CodecUtil.getDeviceId(activity))
                                    .setRegId(CodecUtil.encode(String.valueOf(paramStore.get("regId"))))
                                    .setAppId(Integer.parseInt(appid))
                                    .build());
                    callback.onResult(0, "Toutiao sdk init succ");
                    break;
                case 1:
                    // register
                    String regMethod = jsonObject.getString("regMethod");
                    int regResult = jsonObject.getIntValue("regResult");
                    // A regResult of 0 counts as success, and so does an absent regResult, because
                    // it also reads as 0.
                    ToutiaoEventLogger.logRegister(regMethod, regResult == 0);
                    callback.onResult(0, "Toutiao sdk register log succ");
                    break;
                case 2:
                    // pay
                    int payResult = jsonObject.getIntValue("payResult");
                    int itemPrice = jsonObject.getIntValue("itemPrice");
                    // Only the success flag and the integer price are forwarded; a missing
                    // payResult reads as 0 and is logged as a successful payment.
                    ToutiaoEventLogger.logPay(null, null, null, 1, null, null, payResult == 0, itemPrice);
                    callback.onResult(0, "Toutiao sdk pay log succ");
                    break;
                case 3:
                    // onPause
                    ToutiaoLifecycle.onPause(activity);
                    Log.d(TAG, "Toutiao on pause");
                    break;
                case 4:
                    // onResume
                    ToutiaoLifecycle.onResume(activity);
                    Log.d(TAG, "Toutiao on resume");
                    break;
                default:
                    callback.onResult(1, "toutiao doAction failed: invalid type=" + type);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed or null params end here, because the null result of parsing fails at
            // getIntValue.
            callback.onResult(1, "toutiao doAction failed: errmsge=" + e.getMessage());
        }
    }

    @Override
    public void stop(Activity activity, SDKCallback callback) {
    }
}
