// Stand-in for the Toutiao analytics SDK (the real SDK is not served): it records the init config and every event,
// and prints each, instead of reporting them to Toutiao.
package com.applog.sdk.core.agent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ToutiaoLifecycle {

    /** Every config and event, in order, as printed. */
    public static final List<String> records = new ArrayList<String>();

    public static void init(ToutiaoSdkBuilder config) {
        record("init appId=" + config.appId + " deviceId=" + config.deviceId + " regId=" + config.regId);
    }

    public static void onPause(Context context) {
        record("pause");
    }

    public static void onResume(Context context) {
        record("resume");
    }

    public static synchronized void record(String entry) {
        records.add(entry);
        System.out.println("[Toutiao SDK] " + entry);
    }
}
