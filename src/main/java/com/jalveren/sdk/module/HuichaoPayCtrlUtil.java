/*
 * Starts payments in outside apps from order JSON. payByWeixin launches a WeChat mini program with
 * the order encoded into its page path. payByAlipay posts the order to a server endpoint derived
 * from notifyUrl and opens Alipay on the returned qrCode. In both methods the callback is called
 * only on failure, so once the other app is launched nothing more is reported here. The shared
 * instance keeps the activity from the latest call in its activity field.
 */
package com.jalveren.sdk.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.jalveren.sdk.ParamStore;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.util.HttpUtil2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HuichaoPayCtrlUtil {
    private static HuichaoPayCtrlUtil instance = null;

    Activity activity;

	private HuichaoPayCtrlUtil() {
	}

	public synchronized static HuichaoPayCtrlUtil getInstance() {
		if (instance == null) {
			instance = new HuichaoPayCtrlUtil();
		}
		return instance;
	}


    /**
     * The appId field of argData is used as the mini program's id, while the app id given to the
     * SDK comes from the ParamStore key weixin_appId. That key must be stored before this call.
     */
    public void payByWeixin(final Activity activity, String argData, final SDKCallback callback) {
        Log.d("pu_HuichaopayCtrlUtil", "payByWeixin start argData = " + argData);
        this.activity = activity;

        try {
            JSONObject jsonObject = JSON.parseObject(argData);

            float price = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            // Decoded as in the Alipay path: Base64 bytes turned into a String in the platform
            // default charset.
            String itemName = new String(Base64.decodeFast(jsonObject.getString("itemName")));
            Log.d("pu_HuichaopayCtrlUtil", "itemName = " + itemName);
            String userName = jsonObject.getString("appId");                //原始id

            String payId="";
            // Only the last path segment is needed here, so unlike payByAlipay a notifyUrl with a
            // single slash does not throw. Without any slash, payId stays empty.
            if(!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")) {
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/")+1);
            }

            if(ParamStore.getInstance().get("weixin_appId") == null){
                Log.e("pu_HuichaopayCtrlUtil", "weixin appId is null");
                callback.onResult(1, "weixin appId is null");
                return;
            }


            String appId = (String)ParamStore.getInstance().get("weixin_appId");                 //appid


            Log.i("pu_HuichaopayCtrlUtil", "微信小程序 payByWeixin appId= " + appId);
            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, false);

            // The app is registered before the install check. A missing WeChat app produces both a
            // toast and callback 1.
            api.registerApp(appId);
            if (!api.isWXAppInstalled()) {
                Log.e("pu_HuichaopayCtrlUtil", "没有安装微信");
                Toast.makeText(activity, "没有安装微信", Toast.LENGTH_LONG).show();
                callback.onResult(1, "没有安装微信");
                return;
            }

            // Example: a price of 6 becomes Amount "6.0". Each call also draws a fresh UUID for
            // RandomStr.
            String totalAmount = String.valueOf(price);
            String randomStr  = UUID.randomUUID().toString();
            // Values are URL-encoded as UTF-8, except AdviceUrl and PayPlatFrom, which are
            // appended as they are. The path starts with '?', so it is a query string only.
            String miniPath = "?MerchantOrderNo="+ URLEncoder.encode(orderNo,"UTF-8")
                    +"&Amount=" +URLEncoder.encode(totalAmount,"UTF-8")
                    +"&Subject="+URLEncoder.encode(itemName,"UTF-8")
                    +"&Desc="+URLEncoder.encode(itemName,"UTF-8")
                    +"&RandomStr="+URLEncoder.encode(randomStr,"UTF-8")
                    +"&AdviceUrl="+notifyUrl
                    +"&PayPlatFrom="+"WeChat"
                    +"&payId="+URLEncoder.encode(payId,"UTF-8")
                    +"&PayType="+URLEncoder.encode("WxJsapi_OnLine","UTF-8");
            Log.d("pu_HuichaopayCtrlUtil", "微信小程序 path= " + miniPath);

            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 填小程序原始id
            req.path = miniPath; // 拉起小程序页面的可带参路径
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版

            // The return value of sendReq is not checked, and no callback follows a launch.
            api.sendReq(req);



        } catch (Exception e){
            e.printStackTrace();
            callback.onResult(1, "alipay pay failed: errmsg=" + e.getMessage());
        }

    }




    /**
     * Results reach callback only as failures. A successful order ends with Alipay being opened
     * and no callback.
     */
    public void payByAlipay(final Activity activity, String argData, final SDKCallback callback) {
        Log.d("pu_HuichaopayCtrlUtil", "payByAlipay start argData = " + argData);
        this.activity = activity;

        try {
            JSONObject jsonObject = JSON.parseObject(argData);

            float price = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            String itemName = new String(Base64.decodeFast(jsonObject.getString("itemName")));
            Log.d("pu_HuichaopayCtrlUtil", "itemName = " + itemName);

            String reqUrl= "";
            String payId="";
            // Example: "a/b/c/42" gives payId "42" and reqUrl "a/b/HuiChaoScanPayGetOrderServlet".
            // A single-slash notifyUrl throws here and is reported by the catch below.
            if(!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")) {
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/")+1);
                String parentUrl = notifyUrl.substring(0,notifyUrl.lastIndexOf("/"));
                String baseUrl = parentUrl.substring(0,parentUrl.lastIndexOf("/"));
                reqUrl = baseUrl+"/HuiChaoScanPayGetOrderServlet";
            }

            String orderTime = getOrderTime();
            String totalAmount = String.valueOf(price);
            String randomStr  = UUID.randomUUID().toString();
            Map<String, String> paramObj = new HashMap<>();
            paramObj.put("BillNo", orderNo);
            paramObj.put("PayType","AliScanPay");
            paramObj.put("Amount",totalAmount);
            paramObj.put("OrderTime",orderTime);
            // ReturnUrl is sent as an empty string rather than left out.
            paramObj.put("ReturnUrl","");
            paramObj.put("AdviceUrl",notifyUrl);
            paramObj.put("RandomStr",randomStr);
            paramObj.put("payId", payId);
            Log.d("pu_HuichaopayCtrlUtil", "startPayHuichaoZhifubaoAPI reqUrl = " + reqUrl);
            Log.d("pu_HuichaopayCtrlUtil", "startPayHuichaoZhifubaoAPI paramObj = " + paramObj.toString());
            HttpUtil2.post(reqUrl, paramObj,new HttpUtil2.HttpCallback(){

                @Override
                public void onResponse(int code, String msg) {
                    Log.d("pu_HuichaopayCtrlUtil", "startPayHuichaoZhifubaoAPI onResult pay order: code=" + code + ", msg=" + msg);

                    // The transport code is only logged, and the body alone decides. The literal
                    // text FAIL, a body that parses to null, or a nonzero code field each end in
                    // callback 1. A missing code field reads as 0 and passes.
                    if("FAIL".equals(msg)) {
                        callback.onResult(1, "alipay pay failed: errmsg=" + msg);
                        return;
                    }

                    JSONObject jsonObject = JSON.parseObject(msg);
                    if(jsonObject == null) {
                        callback.onResult(1, "alipay pay failed: errmsg=" + msg);
                        return;
                    }

                    int ret = jsonObject.getIntValue("code");
                    if(ret != 0) {
                        callback.onResult(1, "alipay pay failed: errmsg=" + msg);
                        return;
                    }

                    final String qrCode = jsonObject.getString("qrCode");

                    Log.d("pu_HuichaopayCtrlUtil", " pay qrCode = " + qrCode);

                    // A qrCode that is null, empty or the literal text "null" ends the flow here
                    // without any callback.
                    if(!"null".equals(qrCode) && !TextUtils.isEmpty(qrCode)) {
                        // The launch and any dialog run on the activity's UI thread.
                        // FLAG_ACTIVITY_NEW_TASK starts Alipay as its own task.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                try {
                                    Uri uri = Uri.parse("alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(qrCode,"UTF-8")) ;   //跳往支付宝
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new AlertDialog.Builder(activity)
                                            .setMessage("未检测到支付宝客户端，请安装后重试。")
                                            .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                                    activity.startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
                                                }
                                            }).setNegativeButton("取消", null).show();
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            callback.onResult(1, "alipay pay failed: errmsg=" + e.getMessage());
        }
    }

    /**
     * Formats the current time as 14 digits, from year down to seconds on a 24-hour clock, in the
     * device's default time zone. A new formatter is made per call, so no SimpleDateFormat is
     * shared between threads.
     */
    public static String getOrderTime(){
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        return df.format(new Date());
    }
}
