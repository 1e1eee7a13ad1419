/*
 * The two string resource ids of the toutiao module, as inlined int constants under StringRes;
 * names are spelled taotiao.
 */
package com.toutiaomodule;

/**
 * Each constant must equal the id the build assigned to the matching resource.
 */
public final class ToutiaoRes {

    public static final class StringRes {
        public static final int taotiaoModuleName = 2131361822;
        public static final int taotiaoModuleVersion = 2131361823;
    }
}
