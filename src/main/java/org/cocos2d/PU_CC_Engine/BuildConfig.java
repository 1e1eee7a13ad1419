package org.cocos2d.PU_CC_Engine;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.bianshen.hymmx";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "weixinAllpayHlfjdr100003";
    public static final int VERSION_CODE = 10040001;
    public static final String VERSION_NAME = "1.4.1";
    // Fields from product flavor: weixinAllpayHlfjdr100003
    public static final String FLAVOR_channel = "hlfjdr100003";
    public static final String FLAVOR_login = "weixin";
    public static final String FLAVOR_pay = "allpay";
}
