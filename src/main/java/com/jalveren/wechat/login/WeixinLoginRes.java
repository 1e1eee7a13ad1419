/*
 * The two string resource ids of the WeChat login module, as int constants under StringRes. Java
 * inlines such constants into the classes that use them, so those classes must be recompiled after
 * a change.
 */
package com.jalveren.wechat.login;

/**
 * Each constant must equal the id the build assigned to the matching resource.
 */
public final class WeixinLoginRes {

    public static final class StringRes {
        public static final int weixinLoginModuleName = 2131361829;
        public static final int weixinLoginModuleVersion = 2131361830;
    }
}
