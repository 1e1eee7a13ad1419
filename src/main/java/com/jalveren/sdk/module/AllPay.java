/*
 * Reads a JSON payment request and routes it, by the IMID and IPAYTYPE fields, to AlipayCtrlUtil,
 * WxPayController, HuichaoPayCtrlUtil or the web-page flow in FYH5PayActivity. setSDKTag stores a
 * tag in the shared ParamStore, start only reports success, doAction does all the dispatch, and
 * stop does nothing. The native WeChat route takes its app id from ParamStore under
 * "weixin_appId", so that value must be stored before doAction runs. Results come back through the
 * SDKCallback. For the web-page route they come back as an activity result instead.
 */
package com.jalveren.sdk.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.jalveren.sdk.ParamStore;
import com.jalveren.sdk.core.Module;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.util.CodecUtil;

/**
 * 支付模块：按 IMID 与 IPAYTYPE 分发到支付宝或微信支付。
 */
public class AllPay extends Module {

    private static final String TAG = AllPay.class.getSimpleName();

    /**
     * Request code used to launch FYH5PayActivity. That activity replies with result code
     * REQUEST_CODE + 1 (20101), not with RESULT_OK.
     */
    public static final int REQUEST_CODE = 20100;

    @Override
    public void setSDKTag(Context context) {
        // Builds the tag from the module version and name string resources and stores it under
        // "sdkTag" in the ParamStore singleton, where other code can read it.
        ParamStore.getInstance().put("sdkTag", CodecUtil.buildSdkTag(context.getResources().getString(R.string.hybridModuleVersion), context.getResources().getString(R.string.hybridModuleName)));
    }

    @Override
    public void start(Activity activity, String args, SDKCallback callback) {
        // No setup is needed here, so code 0 is reported at once.
        callback.onResult(0, "AllPay start succ");
    }

    @Override
    public void doAction(Activity activity, String params, SDKCallback callback) {
        Log.i(TAG, "AllPay doAction params= " + params);
        try {
            // A parse failure, or an itemPrice that is absent or not numeric, throws inside this
            // try. The catch at the bottom then reports it as code 1.
            JSONObject paramObj = JSON.parseObject(params);
            String userId = paramObj.getString("userId");
            double itemPrice = paramObj.getDouble("itemPrice");
            String orderNo = paramObj.getString("orderNo");
            String notifyUrl = paramObj.getString("notifyUrl");
            String point = paramObj.getString("point");
            String itemName = paramObj.getString("itemName");

            // itemName arrives Base64-encoded and is decoded with the platform default charset.
            // The decoded name is used only by the web-page route.
            itemName = new String(Base64.decodeFast(itemName));

            // The optional fields default to "" so the equals checks below fall through instead of
            // failing. With no IMID, the request reaches the final else and is only logged.
            String ipayType = "";
            String appXCX = "";
            String appId = "";
            if (paramObj.containsKey("IPAYTYPE")) {
                ipayType = paramObj.getString("IPAYTYPE");
            }
            if (paramObj.containsKey("IMID")) {
                appXCX = paramObj.getString("IMID");
            }
            if (paramObj.containsKey("IAPPID")) {
                appId = paramObj.getString("IAPPID");
            }

            // Under IMID "2", IPAYTYPE "1" goes to AlipayCtrlUtil and "2" goes to WeChat. Any
            // other IPAYTYPE does nothing, and the callback is never called.
            if ("2".equals(appXCX)) {

                //IPAYTYPE=1: 支付宝
                if ("1".equals(ipayType)) {
                    AlipayCtrlUtil.getInstance().payByAlipay(activity, params, callback);
                }
                else if ("2".equals(ipayType)) {
                    String appid_xcx = "";
                    // This lowercase "appId" is a different key from "IAPPID" read above.
                    if (paramObj.containsKey("appId")) {
                        appid_xcx = paramObj.getString("appId");
                    }
                    String weixin_appid = (String) ParamStore.getInstance().get("weixin_appId");
                    Log.w(TAG, "AllPay: appId_xcx->" + appid_xcx);
                    Log.w(TAG, "AllPay: appId->" + weixin_appid);
                    //如果本应用的 appid 和支付中心传过来的 appid 不同，则使用 h5 支付
                    if (TextUtils.isEmpty(appid_xcx) || appid_xcx.equals(weixin_appid)) {
                        WxPayController.getInstance().pay(activity, params, weixin_appid, callback);
                    } else {
                        // h5支付
                        Intent intent = new Intent(activity, FYH5PayActivity.class);
                        intent.putExtra("userId", userId);
                        intent.putExtra("itemPrice", itemPrice);
                        intent.putExtra("orderNo", orderNo);
                        intent.putExtra("notifyUrl", notifyUrl);
                        intent.putExtra("point", point);
                        intent.putExtra("itemName", itemName);

                        activity.startActivityForResult(intent, REQUEST_CODE);
                    }
                }
            }
            else if ("4".equals(appXCX)) {
                // ipayType 2 微信支付
                if ("2".equals(ipayType)) {
                    HuichaoPayCtrlUtil.getInstance().payByWeixin(activity, params, callback);
                } else {
                    HuichaoPayCtrlUtil.getInstance().payByAlipay(activity, params, callback);
                }
            }
            else if ("6".equals(appXCX)){
                // 2微信支付
                if ("2".equals(ipayType)) {
                    String weixin_appid = (String) ParamStore.getInstance().get("weixin_appId");
                    WxPayController.getInstance().pay(activity, params, weixin_appid, callback);
                }
                // 3 使用 IAPPID 的微信支付
                else if ("3".equals(ipayType)) {
                    WxPayController.getInstance().pay(activity, params, appId, callback);
                }
                else {
                    HuichaoPayCtrlUtil.getInstance().payByAlipay(activity, params, callback);
                }
            } else {
                // An unknown IMID is only logged, and the caller gets no callback.
                Log.e(TAG, "支付类型不对， 爱贝支付 未接入。 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from parsing, decoding or dispatch is reported as code 1 with its
            // message.
            callback.onResult(1, "pay failed: errmsg=" + e.getMessage());
        }
    }

    @Override
    public void stop(Activity activity, SDKCallback callback) {

    }

}
