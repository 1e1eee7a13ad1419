/*
 * Groups integer Android resource identifiers into nested classes for view ids, strings and
 * layouts, so SDK code can pass them to Resources and layout lookups. The same field name can
 * appear in more than one class with a different value, as btn_cancle and tv_prompt do in IdRes
 * and StringRes. The class name picks which one is meant.
 */
package com.jalveren.sdk.module;

public final class SdkRes {

    public static final class IdRes {

        public static final int btn_cancle = 2131099650;
        public static final int desc = 2131099651;
        public static final int dragBar = 2131099652;
        public static final int swipeCaptchaView = 2131099654;
        public static final int tv_loading = 2131099655;
        public static final int tv_prompt = 2131099656;
        public static final int view_web = 2131099657;
    }

    public static final class StringRes {

        public static final int app_name = 2131361792;
        public static final int hybridModuleName = 2131361806;
        public static final int hybridModuleVersion = 2131361807;
        public static final int sdkName = 2131361818;
        public static final int sdkVersion = 2131361819;
        public static final int app_permission_cancel = 2131361797;
        public static final int app_permission_close = 2131361798;
        public static final int app_permission_force_set_hint = 2131361799;
        public static final int app_permission_set = 2131361800;
        public static final int app_permission_set_hint = 2131361801;
        public static final int btn_cancle = 2131361802;
        public static final int tv_prompt = 2131361826;

    }

    public static final class LayoutRes {
        public static final int activity_fypay = 2131230720;
        public static final int dialog = 2131230725;

    }
}
