// Stand-in for the WeChat app (host side): installed on the Robolectric device as com.tencent.mm, it reads each
// request that the OpenSDK sends (login, share, pay, and the mini-program launch through its provider), prints it, and
// answers the way WeChat does: it starts the app's .wxapi.WXEntryActivity (pay: .wxapi.WXPayEntryActivity) with an
// intent that the SDK's handleIntent accepts. Login answers a code made for that request, share answers success. Pay is
// a billing stand-in: it answers "cancelled" (not paid) unless a test's own call to setPaid(true) pays.
package com.jalveren.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bianshen.hymmx.wxapi.WXEntryActivity;
import com.bianshen.hymmx.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class WeChatStandIn {

    public static final String PACKAGE = "com.tencent.mm";
    private static final String ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
    private static final String PAY_ENTRY = "com.tencent.mm.plugin.base.stub.WXPayEntryActivity";
    private static final int SDK_VERSION = 0x28000000;

    /** Every request, as the SDK sent it: SendAuth.Req, SendMessageToWX.Req or PayReq. */
    public final List<Object> requests = new ArrayList<Object>();
    /** Every answer, in the same order. */
    public final List<BaseResp> answers = new ArrayList<BaseResp>();
    /** The selection args of every mini-program launch: appId, userName, path, type, extData. */
    public static final List<String[]> miniProgramLaunches = Collections.synchronizedList(new ArrayList<String[]>());
    /** The user answers login with cancel. */
    public boolean userCancels;
    private boolean paid;

    /** Installs WeChat on the device. */
    public static WeChatStandIn install(Device device) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageInfo.applicationInfo.metaData = new Bundle();
        packageInfo.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        shadowOf(device.application.getPackageManager()).installPackage(packageInfo);
        shadowOf(device.application.getPackageManager()).addActivityIfNotPresent(new ComponentName(PACKAGE, ENTRY));
        shadowOf(device.application.getPackageManager()).addActivityIfNotPresent(new ComponentName(PACKAGE, PAY_ENTRY));
        Robolectric.buildContentProvider(MiniProgramProvider.class).create("com.tencent.mm.sdk.comm.provider");
        miniProgramLaunches.clear();
        device.weChat = new WeChatStandIn();
        return device.weChat;
    }

    /** Only a test's own call pays. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Takes an intent meant for WeChat and answers it; false when the intent is not WeChat's. */
    boolean receive(Device device, Intent intent) {
        if (intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
            return false;
        }
        Bundle extras = intent.getExtras();
        BaseResp resp;
        switch (extras.getInt("_wxapi_command_type")) {
            case 1:
                SendAuth.Req auth = new SendAuth.Req(extras);
                requests.add(auth);
                System.out.println("WeChat got login: scope=" + auth.scope + " state=" + auth.state);
                SendAuth.Resp authResp = new SendAuth.Resp();
                authResp.state = auth.state;
                authResp.code = userCancels ? null : UUID.randomUUID().toString().replace("-", "");
                resp = authResp;
                resp.errCode = userCancels ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
                break;
            case 2:
                SendMessageToWX.Req share = new SendMessageToWX.Req(extras);
                requests.add(share);
                System.out.println("WeChat got share: scene=" + share.scene + " type=" + share.message.getType()
                        + " title=" + share.message.title + " description=" + share.message.description
                        + " thumb=" + (share.message.thumbData == null ? 0 : share.message.thumbData.length) + " bytes");
                resp = new SendMessageToWX.Resp();
                break;
            case 5:
                PayReq pay = new PayReq();
                pay.fromBundle(extras);
                requests.add(pay);
                System.out.println("WeChat got pay: appId=" + pay.appId + " partnerId=" + pay.partnerId + " prepayId="
                        + pay.prepayId + " extData=" + pay.extData + (paid ? ": paid" : ": not paid, cancelled"));
                PayResp payResp = new PayResp();
                payResp.prepayId = pay.prepayId;
                payResp.extData = pay.extData;
                resp = payResp;
                resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
                break;
            default:
                System.out.println("WeChat got an unknown request: " + extras.keySet());
                return true;
        }
        resp.transaction = extras.getString("_wxapi_basereq_transaction");
        answers.add(resp);
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String content = "weixin://sendresp?appid=" + extras.getString("_mmessage_appPackage");
        Intent reply = new Intent().putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_sdkVersion", SDK_VERSION)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", b.a(content, SDK_VERSION, PACKAGE));
        // This always starts the two fixed entry classes, whatever package the request named in
        // _mmessage_appPackage, while the real WeChat app opens the .wxapi entry activity of the
        // package that sent the request.
        device.startFromOutside(resp instanceof PayResp ? WXPayEntryActivity.class : WXEntryActivity.class, reply);
        return true;
    }

    /** WeChat's provider for mini-program launches: it records what the SDK asks for. */
    public static class MiniProgramProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPath().endsWith("launchWXMiniprogram")) {
                System.out.println("WeChat got mini-program launch: " + Arrays.toString(selectionArgs));
                miniProgramLaunches.add(selectionArgs);
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
