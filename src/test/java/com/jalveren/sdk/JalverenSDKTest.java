/*
 * Robolectric tests of JalverenSDK as a game would use it through Device. They check that starting
 * the app fills ParamStore from resources, and that modules start and stop. They check that an
 * unknown module or method answers code 1. They also check that a late result reaches only the
 * callback of the flow that started it.
 */
package com.jalveren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalveren.host.Device;
import com.jalveren.host.GameCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JalverenSDKTest {

    @Test
    public void appStartFillsSettingsAndModulesStartAndStop() throws Exception {
        // The stored appId is cleared first, so the following assertions can pass only if creating
        // the Device filled the store again.
        ParamStore.getInstance().put("weixin_appId", null);
        Device device = new Device();

        assertEquals("wx0000000000000001", ParamStore.getInstance().get("weixin_appId"));
        assertEquals("", ParamStore.getInstance().get("weixin_appKey"));
        assertEquals("100001", ParamStore.getInstance().get("toutiao_appid"));
        assertEquals(1, ParamStore.getInstance().get("regId"));

        GameCallback start = device.call("TouTiao", "start", "{}");
        assertEquals(0, start.lastCode());
        assertEquals("Toutiao module start succ", start.lastMessage());
        // sdkTag is shared by all modules, so whichever module set it last wins. The pattern
        // accepts any of the three, in the name_version form of buildSdkTag.
        assertTrue(((String) ParamStore.getInstance().get("sdkTag")).matches("(TouTiao|AllPay|WeiXinLogin)_1\\.0\\.0"));
        assertEquals(0, device.call("AllPay", "start", "{}").lastCode());
        assertEquals(0, device.call("WeiXinLogin", "stop", "{}").lastCode());
    }

    @Test
    public void unknownModuleOrMethodAnswersOne() throws Exception {
        Device device = new Device();
        // A module class that cannot be created answers code 1, with a message naming it.
        GameCallback unknownModule = device.call("Umeng", "doAction", "{}");
        assertEquals(1, unknownModule.lastCode());
        assertTrue(unknownModule.lastMessage().toString().contains("Umeng"));
        // AllPay exists, but resume is not one of the three methods.
        assertEquals(1, device.call("AllPay", "resume", "{}").lastCode());
    }

    @Test
    public void lateResultGoesToTheCallbackThatStartedTheFlow() throws Exception {
        Device device = new Device();
        // Share registers under the share flow. TouTiao is not in flowOfModule, so its callback
        // never receives late results, and its pause sends nothing at once.
        GameCallback share = device.call("WeiXinShare", "doAction", "{\"shareType\":0}");
        GameCallback pause = device.call("TouTiao", "doAction", "{\"type\":3}");
        JalverenSDK.sendResult("share", 0, "weixin share succ");
        assertEquals("weixin share succ", share.lastMessage());
        assertTrue(pause.codes.isEmpty());
    }
}
