/*
 * Static helpers around the WeChat OpenSDK. appId and appKey are shared static state and must be
 * set before getWxApi is used. Every call builds and registers a fresh api on the application
 * context, and handleIntent feeds the activity's intent to such an api.
 */
package com.jalveren.sdk.module.weixin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信 OpenSDK 的入口：appId 与 appKey（应用密钥）由各微信模块设置。
 */
public class WXApiHelper {

    public static String appId;
    public static String appKey;

    /**
     * 每次新建并注册 api：停止登录模块会 detach 之前的 api。
     */
    public static IWXAPI getWxApi(Context context) {
        // Uses the application context so the api does not hold on to the activity.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        api.registerApp(appId);
        return api;
    }

    public static boolean handleIntent(Activity activity, IWXAPIEventHandler handler) {
        return getWxApi(activity).handleIntent(activity.getIntent(), handler);
    }

    /**
     * 压成 JPEG，质量逐步降低直到不超过 maxKb。
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle, int maxKb) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // Example: with maxKb 32 the limit is 32768 bytes, and quality steps 100, 90 … down to 10.
        // The loop stops at 10 even if the image is still larger, so the result can exceed maxKb.
        while (output.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            output.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        // When needRecycle is true the bitmap is recycled, and the caller must not use it again.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
