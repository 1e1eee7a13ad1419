/*
 * Starts an Alipay app payment in three hops. payByAlipay parses the order JSON and posts it to an
 * order endpoint derived from notifyUrl. The response body is passed unchanged as the order string
 * to PayTask.payV2 on a new thread, and the resulting map is posted to handler, which turns its
 * status into a callback result. The single shared instance keeps the activity and callback from
 * the latest payByAlipay call, and handler reports to that stored callback, so overlapping
 * payments report to whichever caller came last.
 */
package com.jalveren.sdk.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.alipay.sdk.app.PayTask;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.util.HttpUtil2;

import java.util.HashMap;
import java.util.Map;

public class AlipayCtrlUtil {
    /**
     * Created lazily by getInstance. Its handler field is built in the constructor with the
     * no-argument Handler, so it binds to the looper of the thread that makes the first call, and
     * that thread must have a looper.
     */
    private static AlipayCtrlUtil instance = null;

    Activity activity;
	SDKCallback callback;

	private AlipayCtrlUtil() {
	}

	public synchronized static AlipayCtrlUtil getInstance() {
		if (instance == null) {
			instance = new AlipayCtrlUtil();
		}
		return instance;
	}

    /**
     * Result code 0 means success and 1 means failure or a pending result. Any exception thrown
     * while parsing or building the request ends in callback 1 carrying the exception message.
     */
    public void payByAlipay(final Activity activity, String argData, final SDKCallback callback) {
        Log.d("pu_AlipayCtrlUtil", "payByAlipay start argData = " + argData);
		this.activity = activity;
		this.callback = callback;

        try {
            JSONObject jsonObject = JSON.parseObject(argData);

            // getFloat returns a boxed value, so a missing itemPrice throws on unboxing and is
            // reported by the outer catch.
            float price = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            // itemName arrives Base64-encoded, and the decoded bytes become a String in the
            // platform default charset.
            String itemName = new String(Base64.decodeFast(jsonObject.getString("itemName")));
            Log.d("pu_AlipayCtrlUtil", "itemName = " + itemName);

            String reqUrl= "";
            String payId="";
            // Example: notifyUrl "a/b/c/42" gives payId "42", parentUrl "a/b/c", baseUrl "a/b" and
            // reqUrl "a/b/alipayAppOrder". A notifyUrl with only one slash, such as "x/7", leaves
            // parentUrl with no slash, so substring(0, -1) throws and the catch reports failure.
            // With no slash at all, payId and reqUrl stay empty.
            if(!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")) {
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/")+1);
                String parentUrl = notifyUrl.substring(0,notifyUrl.lastIndexOf("/"));
                String baseUrl = parentUrl.substring(0,parentUrl.lastIndexOf("/"));
                reqUrl = baseUrl+"/alipayAppOrder";
            }

            Map<String, String> paramObj = new HashMap<>();
            paramObj.put("payId", payId);
            paramObj.put("subject",itemName);
            paramObj.put("orderId",orderNo);
            // String.valueOf on the float sends a price of 6 as "6.0".
            paramObj.put("money", String.valueOf(price));
            paramObj.put("notifyUrl",notifyUrl);
            Log.d("pu_AlipayCtrlUtil", "reqUrl = " + reqUrl);
            Log.d("pu_AlipayCtrlUtil", "paramObj = " + paramObj.toString());
            HttpUtil2.post(reqUrl, paramObj,new HttpUtil2.HttpCallback(){

                @Override
                public void onResponse(int code, String msg) {
                    Log.d("pu_AlipayCtrlUtil", "alipay pay order: code=" + code + ", msg=" + msg);
                    // A nonzero code from HttpUtil2 ends the flow here. On zero, the whole body is
                    // taken as the order string handed to payV2.
                    if(code != 0){
                        callback.onResult(1, "alipay支付失败");
                        return;
                    }

                    try{
                        Log.d("pu_AlipayCtrlUtil", "msg = " + msg);

                        final String payInfo = msg;

                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                // payV2 waits for the Alipay flow to return, so it runs on this
                                // separate thread, and its result is handed back through handler.
                                PayTask alipay = new PayTask(activity);

                                Log.d("pu_AlipayCtrlUtil", "payInfo = " + payInfo);
                                Map<String, String> result = alipay.payV2(payInfo, true);

                                Message msg = new Message();
                                // 1 is the only what value that handleMessage acts on.
                                msg.what = 1;
                                msg.obj = result;
                                handler.sendMessage(msg);
                            }
                        };

                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } catch (Exception e){
						e.printStackTrace();
                        callback.onResult(1, "alipay pay failed: errmsg=" + e.getMessage());
                    }
                }
            });
        } catch (Exception e){
			e.printStackTrace();
			callback.onResult(1, "alipay pay failed: errmsg=" + e.getMessage());
		}
    }

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("pu_AlipayCtrlUtil", "handleMessage msg.what = " + msg.what);
            Log.d("pu_AlipayCtrlUtil", "handleMessage msg.obj = " + msg.obj);
			// PayResult is built from the map returned by payV2, and only its status decides the
			// outcome. The pending and failure branches both report code 1 and differ only in the
			// message.
			if (msg.what == 1) {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                Log.i("pu_AlipayCtrlUtil", "handleMessage resultInfo= " + payResult.getResultInfo());

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
                    Log.e("pu_AlipayCtrlUtil", "handleMessage 支付成功");
                    callback.onResult(0, "支付成功");

				} else if (TextUtils.equals(resultStatus, "8000")) { // 支付结果确认中
                    Log.e("pu_AlipayCtrlUtil", "handleMessage 支付结果确认中");
                    callback.onResult(1, "支付结果确认中");

				} else { // 其他值判断为支付失败
                    Log.e("pu_AlipayCtrlUtil", "handleMessage 支付失败");
                    callback.onResult(1, "支付失败");
				}
			}
		}
	};

}
