// Stand-in for the Toutiao analytics SDK's init config builder (the real SDK is not served): it holds what TouTiao sets.
package com.applog.sdk.core.agent;

import android.content.Context;

public class ToutiaoSdkBuilder {

    String deviceId;
    String regId;
    int appId;

    public static ToutiaoSdkBuilder create(Context context) {
        return new ToutiaoSdkBuilder();
    }

    public ToutiaoSdkBuilder setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public ToutiaoSdkBuilder setRegId(String regId) {
        this.regId = regId;
        return this;
    }

    public ToutiaoSdkBuilder setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public ToutiaoSdkBuilder build() {
        return this;
    }
}
