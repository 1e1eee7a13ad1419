/*
 * Runs a web-page payment. On creation it reads the order fields from the launching intent and
 * posts an order request to an address derived from notifyUrl. It then loads the returned
 * mweb_url, with a redirect_url appended, into a WebView. The WebView client hands alipays, weixin
 * and intent links to other apps, and treats navigation to the redirect host as a finished
 * payment. Every exit (failed order, back, cancel button, completion, destroy) sets result code
 * AllPay.REQUEST_CODE + 1 with a "payCallback" extra of the form {"result":n}, where 0 means paid
 * and 1 means failed or cancelled, and then finishes. JavaScript is enabled while the activity is
 * visible and disabled in onStop.
 */
package com.jalveren.sdk.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.sdk.util.HttpUtil2;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * h5 微信支付页面
 *
 */
public class FYH5PayActivity extends Activity implements View.OnClickListener {

    /**
     * Set in bindViews and nulled in onDestroy. Every other method assumes it is non-null.
     */
    private WebView webView;
    private TextView promptView;
    private Button cancelButton;
    private TextView loadingView;

    /**
     * Static, so it is shared by all instances of this activity and kept after one is destroyed.
     * initPay overwrites it from each launching intent.
     */
    private static String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fypay);
        bindViews();
        // Must follow bindViews, because the page this starts is loaded into webView.
        initPay();
        Log.w("pu_FYH5PayActivity", "onCreate: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onStop, so page scripts run only while the activity is in the foreground.
        webView.getSettings().setJavaScriptEnabled(true);
        Log.w("pu_FYH5PayActivity", "onResume: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.getSettings().setJavaScriptEnabled(false);
        Log.w("pu_FYH5PayActivity", "onStop: ");
    }

    @Override
    protected void onDestroy() {
        //释放dom节点
        if (webView != null) {
            // A blank page is loaded and the history cleared before the view is detached from its
            // parent and destroyed. The cast assumes the layout places webView inside a ViewGroup.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
        Log.w("pu_FYH5PayActivity", "onDestroy: ");
        // Runs on every destroy, whichever path finished the activity.
        returnToApp(1, "pay cancel");
    }



    @Override
    public void onBackPressed() {
        // super is not called. Back always reports 1 ("pay cancel") and finishes through
        // returnToApp.
        returnToApp(1, "pay cancel");
    }

    @Override
    public void onClick(View view) {
        // Only the cancel button is registered with this listener.
        if (view.getId() == R.id.btn_cancle) {
            returnToApp(1, "onClick");
        }
    }

    private void bindViews() {
        promptView = findViewById(R.id.tv_prompt);
        loadingView = findViewById(R.id.tv_loading);
        webView = findViewById(R.id.view_web);
        cancelButton = findViewById(R.id.btn_cancle);
        cancelButton.setOnClickListener(this);
    }

    private void loadPayPage(final String data) {
        final Map<String, String> extraHeaders = new HashMap<>();
        // These headers go only with the first loadUrl below. Later navigations loaded through
        // view.loadUrl(url) in the client do not carry them.
        extraHeaders.put("Referer", "http://www.sample-pay.example");

        // This can be reached from the HTTP callback, while WebView methods must be called on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @SuppressLint("JavascriptInterface")
            @Override
            public void run() {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                if (Build.VERSION.SDK_INT >= 21) {
                    // setMixedContentMode exists only from API 21, so older devices skip it.
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }

                webView.requestFocus();
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.loadUrl(data, extraHeaders);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        Log.w("pu_FYH5PayActivity", "onReceivedSslError: err->" + error.toString());
                        // The certificate error is not overridden: the load stops and no result is
                        // sent until the user backs out or cancels.
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.w("pu_FYH5PayActivity", "shouldOverrideUrlLoading url=" + url);
                        // App-scheme links are parsed as intents and forced to BROWSABLE and
                        // ACTION_VIEW, with component and selector cleared, so the scheme and data
                        // choose the target app. A failure, such as no app handling the link, is
                        // only logged. Returning true keeps the WebView from loading the scheme
                        // itself.
                        if (url.startsWith("alipays://") || url.startsWith("weixin://") || url.startsWith("intent://")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                // 设置 Intent 动作
                                intent.setAction(Intent.ACTION_VIEW);
                                // 不经 selector 跳转
                                intent.setSelector(null);
                                Log.w("pu_FYH5PayActivity", "shouldOverrideUrlLoading: intent->" + intent);
                                // 执行跳转
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }

                        //支付完成后的回跳地址：返回应用
                        if (isReturnUrl(url)) {
                            Log.w("pu_FYH5PayActivity", "backToAppAct: 111");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Looked up by name, so this module has no compile-time
                                        // dependency on that class. If the class is missing, no
                                        // result is set but the activity still finishes.
                                        Class tclass = Class.forName("com.jalveren.fyplatform.AppActivity");
                                        Intent intent = new Intent(FYH5PayActivity.this, tclass);
                                        intent.putExtra("payCallback", buildPayCallback(0));
                                        setResult(AllPay.REQUEST_CODE + 1, intent);
                                        Log.w("pu_FYH5PayActivity", "backToAppAct: back to main act:");
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                        Log.w("pu_FYH5PayActivity", "backToAppAct: class not found:");
                                    }
                                    finish();
                                }
                            });
                        }

                        // Ordinary links are loaded in this same WebView, and returning true keeps
                        // the navigation from leaving it.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }

                });
            }
        });


    }

    private void initPay() {
        try {
            HashMap<String, String> paramObj = new HashMap<>();

            Intent intent = getIntent();
            String userId = intent.getStringExtra("userId");
            double itemPrice = intent.getDoubleExtra("itemPrice", 0);
            orderNo = intent.getStringExtra("orderNo");
            String notifyUrl = intent.getStringExtra("notifyUrl");
            String point = intent.getStringExtra("point");

            String itemName = intent.getStringExtra("itemName");
            Log.d("pu_FYH5PayActivity", "initPay itemName = " + itemName);

            String reqUrl = "";
            String payId = "";
            // Example: notifyUrl "x/api/notify/77" gives payId "77", parentUrl "x/api/notify",
            // baseUrl "x/api" and reqUrl "x/api/wechatOrderCommon". A URL with one slash, such as
            // "a/b", makes substring(0, -1) throw, which is reported below as code 1. Without any
            // slash, payId and reqUrl stay "".
            if (!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")) {
                //从 notifyUrl 取出 payId，并去掉最后两段路径得到下单地址
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/") + 1);

                String parentUrl = notifyUrl.substring(0, notifyUrl.lastIndexOf("/"));
                String baseUrl = parentUrl.substring(0, parentUrl.lastIndexOf("/"));

                reqUrl = baseUrl + "/wechatOrderCommon";
            }
            String appName = getAppName(FYH5PayActivity.this);

            paramObj.put("payId", payId);
            paramObj.put("appName", appName);
            paramObj.put("detail", itemName);
            // Sent as the double's string form. For example, 6 becomes "6.0", and a missing extra
            // becomes "0.0".
            paramObj.put("money", String.valueOf(itemPrice));
            paramObj.put("url", notifyUrl);
            // MWEB is paired with scene_info. That value is a nested JSON object,
            // {"h5_info":{"type":"Android","app_name":...,"package_name":...}}, serialized into
            // one form value.
            paramObj.put("trade_type", "MWEB");
            paramObj.put("sn", orderNo);

            JSONObject h5InfoObj = new JSONObject();
            h5InfoObj.put("type", "Android");
            h5InfoObj.put("app_name", appName);
            h5InfoObj.put("package_name", getPackageName());

            JSONObject sceneInfoObj = new JSONObject();
            sceneInfoObj.put("h5_info", h5InfoObj);

            paramObj.put("scene_info", sceneInfoObj.toJSONString());

            Log.d("pu_FYH5PayActivity", "initPay reqUrl = " + reqUrl);
            Log.d("pu_FYH5PayActivity", "initPay paramObj = " + paramObj.toString());

            HttpUtil2.post(reqUrl, paramObj, new HttpUtil2.HttpCallback() {
                @Override
                public void onResponse(int code, String msg) {
                    Log.d("pu_FYH5PayActivity", "weixin pay order: code=" + code + ", msg=" + msg);

                    // A non-zero code here is a failure of the request itself. The body's own
                    // "code" is checked next.
                    if (code != 0) {
                        returnToApp(1, "pay order failed: " + msg);
                        return;
                    }
                    try {
                        JSONObject resultObj = JSON.parseObject(msg);
                        if (resultObj.getIntValue("code") == 0 ){
                            JSONObject dataObj = resultObj.getJSONObject("data");
                            Log.d("pu_FYH5PayActivity", "weixin pay dataObj = " + dataObj);

                            // The redirect address is appended URL-encoded with the platform
                            // default charset. It is the same host that isReturnUrl recognises
                            // when the payment page sends the user back.
                            String data = dataObj.getString("mweb_url") + "&redirect_url=" + URLEncoder.encode("http://www.sample-pay.example");
                            Log.d("pu_FYH5PayActivity", "weixin pay 1 mweb_url = " + data);

                            loadPayPage(data);

                        } else {
                            returnToApp(1, "pay order failed: " + msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        returnToApp(1, "pay order failed: " + e.getMessage());
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            // Failures before the request is sent, such as the substring case above, end here with
            // code 1.
            returnToApp(1, "pay failed: " + e.getMessage());
        }
    }

    private void returnToApp(final int payResult, final String message) {
        // Posted to the UI thread so it can also be called from the HTTP callback. The message is
        // only logged, and the caller sees nothing but the {"result":n} extra.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    Class tclass = Class.forName("com.jalveren.fyplatform.AppActivity");
                    Intent intent = new Intent(FYH5PayActivity.this, tclass);
                    intent.putExtra("payCallback", buildPayCallback(payResult));
                    setResult(AllPay.REQUEST_CODE + 1, intent);
                    Log.w("pu_FYH5PayActivity", "backToAppAct: back to main act:" + message);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.w("pu_FYH5PayActivity", "backToAppAct: class not found:" + message);
                }
                finish();
            }
        });

    }

    private static boolean isReturnUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri returnUri = Uri.parse("http://www.sample-pay.example");
        // A URL with no scheme gives null, and equalsIgnoreCase(null) is false, so such URLs never
        // count as the return.
        return returnUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && returnUri.getHost().equalsIgnoreCase(uri.getHost());
    }

    public String buildPayCallback(int msgCode){
        // For example, 0 gives {"result":0} and 1 gives {"result":1}.
        return "{\"result\":"+ msgCode+"}";
    }

    /**
     * 获取应用名称
     *
     * @param context 上下文
     */
    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // If the package lookup fails, null is returned and "appName" is sent as null in the
            // order request.
            return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

}
