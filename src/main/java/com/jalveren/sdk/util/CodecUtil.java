/*
 * Stateless helpers. It URL-encodes single values and whole JSON objects into forms, which
 * HttpUtil uses for signing and posting. It builds module class names and tags, reads the device
 * id and manifest meta-data, and merges the two WeChat user-info replies.
 */
package com.jalveren.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 编码与设备、应用信息的工具方法。
 */
public class CodecUtil {

    private static final String MODULE_PACKAGE = "com.jalveren.sdk.module.";

    /**
     * Example: version 1.0.0 and name TouTiao give TouTiao_1.0.0.
     */
    public static String buildSdkTag(String version, String name) {
        return name + "_" + version;
    }

    /**
     * URL 编码，null 编为空串。
     */
    public static String encode(String value) {
        // UTF-8 is always supported, so the catch only satisfies the checked exception. URLEncoder
        // turns a space into '+'.
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 把所有字段编成表单：k1=v1&k2=v2。
     */
    public static String encode(JSONObject jsonObject) {
        StringBuilder form = new StringBuilder();
        // Entry order follows the map inside the JSONObject; sign passes a TreeMap to get keys in
        // sorted order.
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Example: {"a":"x y","b":null} becomes a=x+y&b=, because a null value converts to
            // null and is encoded as an empty string.
            form.append(encode(entry.getKey())).append('=').append(encode(TypeUtils.castToString(entry.getValue())));
        }
        return form.toString();
    }

    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Throws NameNotFoundException only if the app's own package is not found.
     */
    public static String getMetaValue(Context context, String key) throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(key);
    }

    /**
     * Example: AllPay gives com.jalveren.sdk.module.AllPay, the key JalverenSDK uses for its
     * module and flow maps.
     */
    public static String getSdkClass(String moduleName) {
        return MODULE_PACKAGE + moduleName;
    }

    /**
     * 合并 access_token 接口与 userinfo 接口的结果，后者的字段优先。
     */
    public static JSONObject mergeUserInfo(JSONObject tokenJson, JSONObject userInfoJson) {
        // Example: tokenJson {openid:a, access_token:t} and userInfoJson {openid:b, nickname:n}
        // give openid b, access_token t and nickname n.
        JSONObject merged = new JSONObject();
        merged.putAll(tokenJson);
        merged.putAll(userInfoJson);
        return merged;
    }
}
