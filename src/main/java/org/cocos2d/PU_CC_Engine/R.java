package org.cocos2d.PU_CC_Engine;

public final class R {
    public static final class style {
        public static final int MyDialog=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f0a0000;
        public static final int app_name_hlfjdr=0x7f0a0001;
        public static final int app_name_hxjyz=0x7f0a0002;
        public static final int app_name_hxswz=0x7f0a0003;
        public static final int app_name_hymmx=0x7f0a0004;
        public static final int app_permission_cancel=0x7f0a0005;
        public static final int app_permission_close=0x7f0a0006;
        public static final int app_permission_force_set_hint=0x7f0a0007;
        public static final int app_permission_set=0x7f0a0008;
        public static final int app_permission_set_hint=0x7f0a0009;
        public static final int btn_cancle=0x7f0a000a;
        public static final int done=0x7f0a000b;
        public static final int go=0x7f0a000c;
        public static final int hours_ago=0x7f0a000d;
        public static final int hybridModuleName=0x7f0a000e;
        public static final int hybridModuleVersion=0x7f0a000f;
        public static final int iapppayAppId=0x7f0a0010;
        public static final int iapppayAppvKey=0x7f0a0011;
        public static final int just_now=0x7f0a0012;
        public static final int loadModules=0x7f0a0013;
        public static final int minutes_ago=0x7f0a0014;
        public static final int next=0x7f0a0015;
        public static final int proxyName=0x7f0a0016;
        public static final int proxyVersion=0x7f0a0017;
        public static final int sdkCommonName=0x7f0a0018;
        public static final int sdkCommonVersion=0x7f0a0019;
        public static final int sdkName=0x7f0a001a;
        public static final int sdkVersion=0x7f0a001b;
        public static final int search=0x7f0a001c;
        public static final int send=0x7f0a001d;
        public static final int taotiaoModuleName=0x7f0a001e;
        public static final int taotiaoModuleVersion=0x7f0a001f;
        public static final int test=0x7f0a0020;
        public static final int toutiaoAppId=0x7f0a0021;
        public static final int tv_prompt=0x7f0a0022;
        public static final int weixinAppId=0x7f0a0023;
        public static final int weixinAppSecret=0x7f0a0024;
        public static final int weixinLoginModuleName=0x7f0a0025;
        public static final int weixinLoginModuleVersion=0x7f0a0026;
    }
    public static final class dimen {
        public static final int ll_btn_margin_r=0x7f040000;
        public static final int ll_btn_text=0x7f040001;
        public static final int ll_title_height=0x7f040002;
        public static final int ll_tv_margin_l=0x7f040003;
        public static final int ll_tv_text=0x7f040004;
        public static final int wv_margin_b=0x7f040005;
        public static final int wv_margin_l=0x7f040006;
        public static final int wv_margin_r=0x7f040007;
        public static final int wv_margin_t=0x7f040008;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f090000;
        public static final int icon_hxjyz=0x7f090001;
        public static final int icon_hxswz=0x7f090002;
        public static final int icon_hymmx=0x7f090003;
        public static final int thumb=0x7f090004;
        public static final int thumb_normal=0x7f090005;
        public static final int thumb_press=0x7f090006;
    }
    public static final class integer {
        public static final int channelId=0x7f070000;
        public static final int inOrOutInternet=0x7f070001;
        public static final int payId=0x7f070002;
        public static final int regId=0x7f070003;
    }
    public static final class xml {
        public static final int file_paths=0x7f0d0000;
        public static final int network_security_config=0x7f0d0001;
    }
    public static final class color {
        public static final int black=0x7f030000;
        public static final int btn_cancle=0x7f030001;
        public static final int gray=0x7f030002;
        public static final int green=0x7f030003;
        public static final int ll_title=0x7f030004;
        public static final int red=0x7f030005;
        public static final int transparent=0x7f030006;
        public static final int tv_prompt=0x7f030007;
        public static final int white=0x7f030008;
    }
    public static final class styleable {
        public static final int[] GifTextureView = {0x7f010003, 0x7f010004};
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int[] GifView = {0x7f010002, 0x7f010005};
        public static final int GifView_freezesAnimation = 0;
        public static final int GifView_loopCount = 1;
        public static final int[] SwipeCaptchaView = {0x7f010000, 0x7f010001, 0x7f010006};
        public static final int SwipeCaptchaView_captchaHeight = 0;
        public static final int SwipeCaptchaView_captchaWidth = 1;
        public static final int SwipeCaptchaView_matchDeviation = 2;
    }
    public static final class drawable {
        public static final int bianfeng=0x7f050000;
        public static final int dragbg=0x7f050001;
        public static final int free_dialog_bg=0x7f050002;
        public static final int jalveren_health_notice_land=0x7f050003;
        public static final int jalveren_health_notice_port=0x7f050004;
        public static final int jalveren_logo=0x7f050005;
        public static final int jalveren_logo_anim=0x7f050006;
        public static final int thumb_bg=0x7f050007;
        public static final int welcome_bg=0x7f050008;
    }
    public static final class bool {
        public static final int isThirdLogin=0x7f020000;
    }
    public static final class id {
        public static final int banhao=0x7f060000;
        public static final int bianfeng=0x7f060001;
        public static final int btn_cancle=0x7f060002;
        public static final int desc=0x7f060003;
        public static final int dragBar=0x7f060004;
        public static final int logo_gif=0x7f060005;
        public static final int swipeCaptchaView=0x7f060006;
        public static final int tv_loading=0x7f060007;
        public static final int tv_prompt=0x7f060008;
        public static final int view_web=0x7f060009;
    }
    public static final class layout {
        public static final int activity_fypay=0x7f080000;
        public static final int default_splash_view=0x7f080001;
        public static final int default_splash_view_gif=0x7f080002;
        public static final int default_splash_view_gif_review=0x7f080003;
        public static final int default_splash_view_review=0x7f080004;
        public static final int dialog=0x7f080005;
        public static final int welcome=0x7f080006;
    }
    public static final class attr {
        public static final int captchaHeight=0x7f010000;
        public static final int captchaWidth=0x7f010001;
        public static final int freezesAnimation=0x7f010002;
        public static final int gifSource=0x7f010003;
        public static final int isOpaque=0x7f010004;
        public static final int loopCount=0x7f010005;
        public static final int matchDeviation=0x7f010006;
    }
}
