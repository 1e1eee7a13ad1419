/*
 * Singleton that performs a WeChat app payment outside the Module interface. pay delegates to
 * payWithWX, which does the work in four steps. It creates and registers an IWXAPI for the given
 * appId and stores it in the api field. It then builds a parameter map from the JSON params,
 * posting it to an order URL derived from notifyUrl. When the response carries code 0, it sends a
 * PayReq on the UI thread. Every failure is reported as code 1 with the same message, and success
 * is not reported through callback.
 */
package com.jalveren.sdk.module;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.util.HttpUtil2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信支付功能
 */
public class WxPayController {

    /**
     * 单例模式.
     */
    private static WxPayController instance = null;
    /**
     * Replaced on each payWithWX call. The UI runnable reads this field when it runs, not the
     * instance created for its own call, so an overlapping second payment changes which instance
     * sends the request.
     */
    public IWXAPI api;

    /**
     * 私有构造
     */
    private WxPayController() {
    }

    /**
     * 单实例
     *
     * @return the unique instance
     */
    public static synchronized WxPayController getInstance() {
        // Created lazily under the class lock, so concurrent first calls still share one instance.
        if (null == instance) {
            instance = new WxPayController();
        }
        return instance;
    }

    public void pay(final Activity activity, String params, final String appId, final SDKCallback callback) {

        Log.e("pu_WxPayCtrl", "weixin pay params= " + params);
        try {
            // payWithWX catches Exception itself, so the following log line runs even when the
            // payment failed through callback.
            payWithWX(activity, params, appId, callback);
            Log.w("pu_WxPayCtrl", "微信支付");
        } catch (Exception e) {
            e.printStackTrace();
            //调用失败回调
            callback.onResult(1, "微信支付失败");
            Log.w("pu_WxPayCtrl", "微信支付失败");

        }
    }

    /**
     * 调起微信支付
     *
     * @param activity
     */
    private void payWithWX(final Activity activity, String params, final String appId, final SDKCallback callback) {

        Log.e("pu_WxPayCtrl", "weixin payWithWX params= " + params);
        Log.e("pu_WxPayCtrl", "payWithWX appId= " + appId);

        try {

            // The false flag turns off the open SDK's signature check; the app is registered again
            // with the same id on every call.
            api = WXAPIFactory.createWXAPI(activity, appId, false);
            api.registerApp(appId);
            Log.w("pu_WxPayCtrl", "registerApp success:api ==>" + api.toString());

            if (!api.isWXAppInstalled()) {
                Log.w("pu_WxPayCtrl", "no_thr_app");
                // A missing client is reported as code 1 here, not the -102 used by WeiXinPay.
                callback.onResult(1, "未安装微信客户端");
                return;
            }

            final Map<String, Object> paramObj = new HashMap<String, Object>();
            JSONObject jsonObject = JSON.parseObject(params);
            // getFloat returns a boxed Float; a missing itemPrice unboxes null, throws, and is
            // reported as code 1 by the catch below.
            float itemPrice = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            String itemName = jsonObject.getString("itemName");
            String newItemName = new String(Base64.decodeFast(itemName));

            String reqUrl = "";
            String payId = "";
            // Example: notifyUrl "/a/b/notify/7" gives payId "7" and parentUrl "/a/b/notify", so
            // reqUrl is "/a/b/wechatOrderCommon". With only one slash, as in "x/7", the second
            // lastIndexOf returns -1 and substring throws, which is reported as code 1. With no
            // slash, payId and reqUrl stay empty.
            if (!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")) {
                // the last path segment of the notify url is the pay id
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/") + 1);
                String parentUrl = notifyUrl.substring(0, notifyUrl.lastIndexOf("/"));
                // the order url replaces the last two path segments
                reqUrl = parentUrl.substring(0, parentUrl.lastIndexOf("/")) + "/wechatOrderCommon";
            }
            paramObj.put("payId", payId);
            paramObj.put("appName", getAppName(activity));
            paramObj.put("detail", newItemName);
            // String.valueOf on a float always carries a decimal part, so a price of 6 is sent as
            // "6.0".
            paramObj.put("money", String.valueOf(itemPrice));
            // The full original notifyUrl is sent, not the derived reqUrl.
            paramObj.put("url", notifyUrl);
            paramObj.put("trade_type", "APP");
            paramObj.put("sn", orderNo);

            Log.d("pu_WxPayCtrl", "reqUrl = " + reqUrl);
            Log.d("pu_WxPayCtrl", "paramObj = " + paramObj.toString());
            //调用http方法
            HttpUtil2.post(reqUrl, paramObj, new HttpUtil2.HttpCallback() {
                @Override
                public void onResponse(int code, final String msg) {

                    Log.d("pu_WxPayCtrl", "weixin pay order: code=" + code + ", msg=" + msg);
                    if (code != 0) {
                        callback.onResult(1, "微信支付失败");
                        return;
                    }

                    try {
                        final JSONObject rspJsonObj = JSON.parseObject(msg);
                        // This second check covers a server answer that arrived but carries a
                        // non-zero "code".
                        if (rspJsonObj.getIntValue("code") != 0) {
                            callback.onResult(1, "微信支付失败");
                            return;
                        }

                        //获取数据成功
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    JSONObject dataObj = rspJsonObj.getJSONObject("data");
                                    Log.d("pu_WxPayCtrl", "weixin pay dataObj = " + dataObj);
                                    PayReq req = new PayReq();
                                    // The app id comes from the caller, not the response, and no
                                    // extData is set, unlike WeiXinPay.
                                    req.appId = appId;
                                    req.partnerId = dataObj.getString("partnerid");
                                    req.prepayId = dataObj.getString("prepayid");
                                    req.nonceStr = dataObj.getString("noncestr");
                                    req.timeStamp = dataObj.getString("timestamp");
                                    req.packageValue = dataObj.getString("package");
                                    req.sign = dataObj.getString("sign");

                                    // Sends through the api field as it stands when the runnable
                                    // executes.
                                    api.sendReq(req);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    //请求支付失败
                                    callback.onResult(1, "微信支付失败");
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        //调用失败回调
                        callback.onResult(1, "微信支付失败");
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            //调用失败回调
            callback.onResult(1, "微信支付失败");
        }
    }

    // 获取app名字
    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The label comes from the app's own ApplicationInfo; the flags value 0 requests no
            // extra package data.
            return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reached only when the package lookup fails; payWithWX then puts null into the map as
        // appName.
        return null;
    }
}
