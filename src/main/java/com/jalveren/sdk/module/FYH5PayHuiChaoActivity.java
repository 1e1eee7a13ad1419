/*
 * Runs an H5 payment inside a WebView. initPay reads the order from the launching Intent and posts
 * it to an order endpoint derived from notifyUrl, then loadPayPage opens the returned mweb_url
 * with a fixed redirect address appended. The WebViewClient hands custom-scheme links to other
 * apps and treats any navigation to the redirect host as a finished payment. Every exit goes
 * through setResult with AllPay.REQUEST_CODE + 1 and a payCallback extra shaped like {"result":N},
 * followed by finish. N is 0 for the redirect and 1 for order failure, back press, the cancel
 * button and destroy.
 */
package com.jalveren.sdk.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class FYH5PayHuiChaoActivity extends Activity  implements View.OnClickListener{

    private  TextView promptView;
    private  TextView loadingView;
    private WebView webView;
    private Button cancelButton;

    /**
     * Static, so it outlives each activity instance and is overwritten by every launch. Only
     * initPay writes it.
     */
    private static String orderNo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SdkRes.LayoutRes.activity_fypay);
        initViews();
        initPay();
        Log.w("pu_FYH5PayHuiChaoAct", "onCreate: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.getSettings().setJavaScriptEnabled(true);
        Log.w("pu_FYH5PayHuiChaoAct", "onResume: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.getSettings().setJavaScriptEnabled(false);
        Log.w("pu_FYH5PayHuiChaoAct", "onStop: ");
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
        Log.w("pu_FYH5PayHuiChaoAct", "onDestroy: ");

        // Requests result 1 with "pay cancel" as the activity goes away. The message only reaches
        // the log.
        backToApp(1,"pay cancel");
    }

    @Override
    public void onBackPressed() {
        backToApp(1, "pay cancel");
    }

    @Override
    public void onClick(View v) {
        // The cancel button is the only view registered with this listener in initViews.
        if(v.getId() == SdkRes.IdRes.btn_cancle){
            backToApp(1,"onClick");
        }
    }

    private void initViews() {
        promptView=findViewById(SdkRes.IdRes.tv_prompt);
        loadingView=findViewById(SdkRes.IdRes.tv_loading);
        webView=findViewById(SdkRes.IdRes.view_web);                  //支付WebView
        cancelButton=findViewById(SdkRes.IdRes.btn_cancle);
        cancelButton.setOnClickListener(this);
    }

    private void loadPayPage(final String url) {
        // The Referer header goes only with this first load. Pages loaded later from
        // shouldOverrideUrlLoading carry no extra headers.
        final Map<String, String> headers = new HashMap<>();

        headers.put("Referer", "http://www.paycenter.example");

        runOnUiThread(new Runnable() {
            @SuppressLint("JavascriptInterface")
            @Override
            public void run() {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                // setMixedContentMode exists only from API 21. On older versions the WebView
                // default applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //设置混合模式
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                webView.requestFocus();
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.loadUrl(url, headers);
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                                   SslError err) {
                        Log.w("pu_FYH5PayHuiChaoAct", "onReceivedSslError: err->" + err.toString());
                        // Cancelling refuses the page on any certificate error, so loading stops
                        // instead of going on.
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.w("pu_FYH5PayHuiChaoAct", "shouldOverrideUrlLoading url=" + url);
                        if (!url.startsWith("alipays://") && !url.startsWith("weixin://") && !url.startsWith("intent://")) {
                            // 支付完成后回跳到redirect_url，返回成功结果
                            if(isPayRedirect(url)){
                                Log.w("pu_FYH5PayHuiChaoAct", "backToAppAct: 111");
                                // shouldOverrideUrlLoading runs on the UI thread, so runOnUiThread
                                // executes this at once. Result 0 is set and finish is requested
                                // before the loadUrl below runs.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Intent intent = new Intent(FYH5PayHuiChaoActivity.this, Class.forName("com.jalveren.fyplatform.AppActivity"));
                                            intent.putExtra("payCallback",buildPayCallback(0));
                                            FYH5PayHuiChaoActivity.this.setResult(AllPay.REQUEST_CODE + 1, intent);
                                            Log.w("pu_FYH5PayHuiChaoAct", "backToAppAct: back to main act:");
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                            Log.w("pu_FYH5PayHuiChaoAct", "backToAppAct: class not found:");
                                        }
                                        finish();
                                    }
                                });
                            }
                            // Returning true cancels the WebView's own handling, so this explicit
                            // loadUrl is what actually navigates.
                            view.loadUrl(url);
                            return true;
                        }

                        // 支付宝、微信等自定义协议交给外部应用处理
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setSelector(null);
                            Log.w("pu_FYH5PayHuiChaoAct", "shouldOverrideUrlLoading: intent->" + intent);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Returns true in every case, so the WebView never tries to open these
                        // schemes itself.
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }

                });
            }
        });

    }

    private void initPay(){
        try {
            final Map<String, String> paramObj = new HashMap<>();
            Intent intent = getIntent();
            String userId = intent.getStringExtra("userId");
            // A missing itemPrice defaults to 0, which is sent as "0.0".
            double price = intent.getDoubleExtra("itemPrice",0);
            orderNo = intent.getStringExtra("orderNo");
            String notifyUrl = intent.getStringExtra("notifyUrl");            //特殊处理
            String point = intent.getStringExtra("point");
            String itemName = intent.getStringExtra("itemName");
            Log.d("pu_FYH5PayHuiChaoAct", "initPay itemName = " + itemName);

            String reqUrl= "";
            String payId="";
            // This is the same split as the Alipay path, but with a different endpoint: "a/b/c/42"
            // gives payId "42" and reqUrl "a/b/wechatOrderCommon". A notifyUrl with a single slash
            // throws here and ends in the outer catch with result 1.
            if(!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")) {
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/")+1);
                String parentUrl = notifyUrl.substring(0,notifyUrl.lastIndexOf("/"));
                String baseUrl = parentUrl.substring(0,parentUrl.lastIndexOf("/"));
                reqUrl = baseUrl+"/wechatOrderCommon";
            }

            // getAppName can return null, and that null is then stored both in the form and in
            // h5_info.
            String appName = getAppName(this);
            paramObj.put("payId", payId);
            paramObj.put("appName", appName);
            paramObj.put("detail", itemName);
            paramObj.put("money", String.valueOf(price));
            paramObj.put("url", notifyUrl);
            paramObj.put("trade_type", "MWEB");
            paramObj.put("sn", orderNo);

            JSONObject h5InfoObj = new JSONObject();
            h5InfoObj.put("type","Android");
            h5InfoObj.put("app_name",appName);
            h5InfoObj.put("package_name",getPackageName());

            // scene_info travels as one JSON string, with h5_info nested inside holding type,
            // app_name and package_name.
            JSONObject sceneInfoObj = new JSONObject();
            sceneInfoObj.put("h5_info",h5InfoObj);
            paramObj.put("scene_info",sceneInfoObj.toJSONString());


            Log.d("pu_FYH5PayHuiChaoAct", "initPay reqUrl = " + reqUrl);
            Log.d("pu_FYH5PayHuiChaoAct", "initPay paramObj = " + paramObj.toString());
            HttpUtil2.post(reqUrl, paramObj,new HttpUtil2.HttpCallback(){

                @Override
                public void onResponse(int code, String msg) {
                    Log.d("pu_FYH5PayHuiChaoAct", "weixin pay order: code=" + code + ", msg=" + msg);
                    // There are two checks: first the transport code from HttpUtil2, then the code
                    // field inside the body.
                    if(code != 0) {
                        backToApp(1, "pay order failed: " + msg);
                        return;
                    }

                    try{
                        JSONObject resultObj = JSON.parseObject(msg);
                        // getIntValue yields 0 for a missing key, so a body without a code field
                        // passes this check.
                        int ret = resultObj.getIntValue("code");
                        if(ret != 0) {     //0: 完成
                            backToApp(1, "pay order failed: " + msg);
                            return;
                        }

                        JSONObject dataObj = resultObj.getJSONObject("data");
                        Log.d("pu_FYH5PayHuiChaoAct", "weixin pay dataObj = " + dataObj);
                        // A missing data object makes this call throw, and the catch reports it. A
                        // missing mweb_url becomes the text "null" in the concatenation below.
                        String mwebUrl = dataObj.getString("mweb_url");
                        // The redirect is joined with '&', so mweb_url must already carry a query
                        // string. isPayRedirect later matches this same address.
                        mwebUrl += "&redirect_url="+ URLEncoder.encode("http://www.paycenter.example");
                        Log.d("pu_FYH5PayHuiChaoAct", "weixin pay 1 mweb_url = " + mwebUrl);
                        loadPayPage(mwebUrl);
                    } catch(Exception e){
                        e.printStackTrace();
                        backToApp(1, "pay order failed: " + e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            backToApp(1, "pay failed: " + e.getMessage());
        }
    }

    /**
     * The work is wrapped in runOnUiThread, so backToApp can be called from the HTTP callback and
     * from lifecycle methods alike. If the host activity class cannot be loaded, no result is set,
     * but the activity still finishes. msg only reaches the log.
     */
    private void backToApp(final int code, final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(FYH5PayHuiChaoActivity.this, Class.forName("com.jalveren.fyplatform.AppActivity"));
                    intent.putExtra("payCallback", buildPayCallback(code));
                    FYH5PayHuiChaoActivity.this.setResult(AllPay.REQUEST_CODE + 1, intent);
                    Log.w("pu_FYH5PayHuiChaoAct", "backToAppAct: back to main act:" + msg);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.w("pu_FYH5PayHuiChaoAct", "backToAppAct: class not found:" + msg);
                }
                FYH5PayHuiChaoActivity.this.finish();
            }
        });
    }

    /**
     * Matches on scheme and host only, ignoring case, port, path and query, so the redirect
     * address with any path or query counts. A URL without a scheme or host yields null, which
     * equalsIgnoreCase treats as no match.
     */
    private static boolean isPayRedirect(String url) {
        Uri target = Uri.parse(url);
        Uri redirect = Uri.parse("http://www.paycenter.example");
        return redirect.getScheme().equalsIgnoreCase(target.getScheme())
                && redirect.getHost().equalsIgnoreCase(target.getHost());
    }

    /**
     * Builds the JSON text by hand: 0 gives {"result":0}.
     */
    public String buildPayCallback(int result){
        return "{\"result\":" + result + "}";
    }

//获取App名字
    public static String getAppName(Context context) {
        // appName stays null only when the package lookup throws.
        PackageManager pm = context.getPackageManager();
        String appName = null;
        try {
            appName = pm.getApplicationLabel(pm.getPackageInfo(context.getPackageName(), 0).applicationInfo).toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return appName;

    }


}
