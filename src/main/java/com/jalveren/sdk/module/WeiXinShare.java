/*
 * Shares content to WeChat through the Tencent open SDK as a pluggable Module. doAction reads the
 * app id from ParamStore and copies it into the static WXApiHelper.appId, which the entry activity
 * also reads. It then checks that the client is installed, parses the JSON params, builds a
 * webpage, text or image message and sends it. doAction's callback receives only failures; the
 * outcome of a sent request arrives later through the entry activity's onResp.
 */
package com.jalveren.sdk.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jalveren.wechat.login.WeixinLoginRes;
import com.jalveren.sdk.ParamStore;
import com.jalveren.sdk.core.Module;
import com.jalveren.sdk.core.SDKCallback;
import com.jalveren.sdk.module.weixin.WXApiHelper;
import com.jalveren.sdk.util.CodecUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.InputStream;
import java.net.URL;

public class WeiXinShare extends Module {

    private static final String TAG = WeiXinShare.class.getSimpleName();
    /**
     * Thumbnail width in pixels, and also the height of square webpage thumbnails; image
     * thumbnails are 150 by 150*9/16 = 84.
     */
    private static int THUMB_SIZE = 150;

    @Override
    public void setSDKTag(Context context) {
        // Builds the module tag from the version and name strings in the login module's resources
        // and stores it under sdkTag in the shared ParamStore.
        ParamStore.getInstance().put("sdkTag", CodecUtil.buildSdkTag(
                context.getResources().getString(WeixinLoginRes.StringRes.weixinLoginModuleVersion),
                context.getResources().getString(WeixinLoginRes.StringRes.weixinLoginModuleName)
        ));
    }

    @Override
    public void start(Activity activity, String params, SDKCallback callback) {
        // Nothing is initialised here, so start always reports code 0.
        callback.onResult(0, "weixin share module start succ");
    }

    @Override
    public void doAction(final Activity activity, String params, final SDKCallback callback) {
        Log.i(TAG, "share using weixin");

        try {
            // The app id must be configured before any share; without it the call fails with code
            // 1 before the SDK is touched.
            if(ParamStore.getInstance().get("weixin_appId") == null) {
                Log.e(TAG, "weixin share failed: weixin appId is null");
                callback.onResult(1, "weixin share failed: weixin appId is null");
                return;
            }

            // This is set before getWxApi is called; the entry activity reads the same static
            // field when it builds login requests.
            WXApiHelper.appId = (String)ParamStore.getInstance().get("weixin_appId");

            final IWXAPI wxapi = WXApiHelper.getWxApi(activity);
            if(wxapi == null) {
                Log.e(TAG, "weixin share failed: wxapi is null");
                callback.onResult(1, "weixin share failed: wxapi is null");
                return;
            }

            // A missing client gets its own code, -102, so callers can tell it apart from the
            // generic failure code 1.
            if(!wxapi.isWXAppInstalled()) {
                Log.e(TAG, "weixin share failed: weixin client not installed");
                callback.onResult(-102, "weixin share failed: weixin client not installed");
                return;
            }

            // A null or malformed params string leads either to a null jo or to a parse exception;
            // both end in the catch block below with code 1.
            JSONObject jo = JSONObject.parseObject(params);

            // getIntValue yields 0 for an absent key, so a missing shareType falls to the default
            // branch and a missing shareScene means a chat-session share.
            int shareType = jo.getIntValue("shareType");
            String shareTitle = jo.getString("shareTitle");
            String shareDesc = jo.getString("shareDesc");
            String shareWebUrl = jo.getString("shareWebUrl");
            String shareImageUrl = jo.getString("shareImageUrl");
            int shareScene = jo.getIntValue("shareScene");

            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            WXMediaMessage msg = new WXMediaMessage();
            // Type 1 is a webpage card, type 2 is plain text from shareDesc and type 3 is an
            // image. Each branch validates only the fields it uses and tags the transaction with a
            // type prefix plus the current time in milliseconds.
            switch (shareType) {
                case 1:
                    if(TextUtils.isEmpty(shareTitle) || TextUtils.isEmpty(shareDesc) || TextUtils.isEmpty(shareWebUrl) || TextUtils.isEmpty(shareImageUrl)) {
                        Log.e(TAG, "weixin share failed: invalid params: " +
                                "title=" + shareTitle +
                                ", desc=" + shareDesc +
                                ", webUrl=" + shareWebUrl +
                                ", imageUrl=" + shareImageUrl);
                        callback.onResult(1, "weixin share failed: invalid params: " +
                                "title=" + shareTitle +
                                ", desc=" + shareDesc +
                                ", webUrl=" + shareWebUrl +
                                ", imageUrl=" + shareImageUrl);
                        return;
                    }

                    WXWebpageObject webPage = new WXWebpageObject();
                    webPage.webpageUrl = shareWebUrl;
                    msg = new WXMediaMessage(webPage);
                    msg.title = shareTitle;
                    msg.description = shareDesc;

                    // The image is downloaded synchronously on the calling thread and serves only
                    // as the card's thumbnail.
                    InputStream in = new URL(shareImageUrl).openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    if(bmp == null) {
                        Log.e(TAG, "weixin share failed: image not found");
                        callback.onResult(1, "weixin share failed: image not found");
                        return;
                    }

                    // Webpage thumbnails are forced to 150x150 whatever the source aspect ratio,
                    // and the full bitmap is freed once a separate copy exists.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    // createScaledBitmap returns the source itself when no scaling is needed
                    if(thumbBmp != bmp) {
                        bmp.recycle();
                    }
                    msg.thumbData = WXApiHelper.bmpToByteArray(thumbBmp, true, 32);

                    req.transaction = "webpage" + System.currentTimeMillis();
                    break;
                case 2:
                    if(TextUtils.isEmpty(shareDesc)) {
                        Log.e(TAG, "weixin share failed: desc is null");
                        callback.onResult(1, "weixin share failed: desc is null");
                        return;
                    }

                    WXTextObject textObj = new WXTextObject();
                    textObj.text = shareDesc;
                    msg.mediaObject = textObj;

                    req.transaction = "text" + System.currentTimeMillis();
                    break;
                case 3:
                    if(TextUtils.isEmpty(shareImageUrl)) {
                        Log.e(TAG, "weixin share failed: imageUrl is null");
                        callback.onResult(1, "weixin share failed: imageUrl is null");
                        return;
                    }

                    Bitmap bmp2;
                    // Values that do not start with http are decoded as local file paths; http and
                    // https URLs are downloaded synchronously.
                    if(!shareImageUrl.startsWith("http") && !shareImageUrl.startsWith("https")) {
                        bmp2 = BitmapFactory.decodeFile(shareImageUrl);
                    } else {
                        InputStream in2 = new URL(shareImageUrl).openStream();
                        bmp2 = BitmapFactory.decodeStream(in2);
                        in2.close();
                    }

                    if(bmp2 == null) {
                        Log.e(TAG, "weixin share failed: image not found");
                        callback.onResult(1, "weixin share failed: image not found");
                        return;
                    }

                    // The image object is created from bmp2 before the thumbnail step, which may
                    // recycle bmp2; moving this after that step would hand a recycled bitmap to
                    // the SDK.
                    WXImageObject imgObj = new WXImageObject(bmp2);
                    msg.mediaObject = imgObj;

                    // Image thumbnails use a 16:9 landscape box: 150 wide and 1350/16 = 84 high
                    // after integer division.
                    Bitmap thumbBmp2 = Bitmap.createScaledBitmap(bmp2, THUMB_SIZE, THUMB_SIZE * 9 / 16, true);
                    // createScaledBitmap returns the source itself when no scaling is needed
                    if(thumbBmp2 != bmp2) {
                        bmp2.recycle();
                    }
                    msg.thumbData = WXApiHelper.bmpToByteArray(thumbBmp2, true, 32);

                    req.transaction = "img" + System.currentTimeMillis();
                    break;
                default:
                    Log.e(TAG, "weixin share failed: invalid share type=" + shareType);
                    callback.onResult(1, "weixin share failed: invalid share type=" + shareType);
                    return;
            }

            req.message = msg;
            // shareScene 0 targets a chat session; every other value, not just 1, posts to the
            // timeline.
            req.scene = shareScene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            // No success is reported here; the result of the share reaches the caller through the
            // entry activity's onResp.
            wxapi.sendReq(req);

        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(1, "weixin share failed: errmsg=" + e.getMessage());
        }
    }

    /**
     * The module holds no resources, so stopping does nothing.
     */
    @Override
    public void stop(Activity activity, SDKCallback callback) {

    }
}
