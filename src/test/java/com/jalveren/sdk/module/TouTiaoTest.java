/*
 * Robolectric tests of the TouTiao module through Device. ToutiaoLifecycle.records logs each call
 * the module makes. The tests show the order of init, register, pay, pause and resume. They show
 * that init happens only after permission is granted, and that a bad type or appid answers with
 * code 1 or an error message.
 */
package com.jalveren.sdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.applog.sdk.core.agent.ToutiaoLifecycle;
import com.jalveren.host.Device;
import com.jalveren.host.GameCallback;
import com.jalveren.sdk.ParamStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TouTiaoTest {

    private Device device;

    @Before
    public void launch() {
        // records is static and collects entries across tests, so it is cleared before each one.
        ToutiaoLifecycle.records.clear();
        device = new Device();
    }

    @Test
    public void initAfterGrantThenEvents() throws Exception {
        // The first type 0 only asks for permission: no answer and no init.
        GameCallback asked = device.call("TouTiao", "doAction", "{\"type\":0}");
        assertTrue(asked.codes.isEmpty());
        assertTrue(ToutiaoLifecycle.records.isEmpty());

        // The second type 0, with permission granted, initialises and answers 0.
        assertEquals(0, device.call("TouTiao", "doAction", "{\"type\":0}").lastCode());
        // regResult 2 is logged as success=false, and payResult 0 as success=true. itemPrice 6.5
        // is logged as amount 6, the whole part.
        assertEquals(0, device.call("TouTiao", "doAction", "{\"type\":1,\"regMethod\":\"weixin\",\"regResult\":2}").lastCode());
        assertEquals(0, device.call("TouTiao", "doAction", "{\"type\":2,\"payResult\":0,\"itemPrice\":6.5}").lastCode());
        // Type 3 (pause) sends no answer. Type 4 logs resume.
        assertTrue(device.call("TouTiao", "doAction", "{\"type\":3}").codes.isEmpty());
        device.call("TouTiao", "doAction", "{\"type\":4}");

        String deviceId = Settings.Secure.getString(device.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The init entry carries the toutiao appId and regId that init read from resources, plus
        // the device's ANDROID_ID.
        assertEquals(Arrays.asList(
                "init appId=100001 deviceId=" + deviceId + " regId=1",
                "register method=weixin success=false",
                "pay number=1 success=true amount=6",
                "pause",
                "resume"), ToutiaoLifecycle.records);
    }

    @Test
    public void deniedPermissionNeverInits() throws Exception {
        device.grantPermissions = false;
        // With permission denied, a second type 0 still answers nothing and never initialises.
        device.call("TouTiao", "doAction", "{\"type\":0}");
        GameCallback again = device.call("TouTiao", "doAction", "{\"type\":0}");
        assertTrue(again.codes.isEmpty());
        assertTrue(ToutiaoLifecycle.records.isEmpty());
    }

    @Test
    public void invalidTypeMissingOrBadAppIdAnswerOne() throws Exception {
        GameCallback invalid = device.call("TouTiao", "doAction", "{\"type\":9}");
        // An unknown type answers with its number in the message.
        assertEquals("toutiao doAction failed: invalid type=9", invalid.lastMessage());

        ParamStore.getInstance().put("toutiao_appid", "app");
        device.grantPermissions = true;
        device.call("TouTiao", "doAction", "{\"type\":0}");
        // A non-numeric appid makes init answer code 1.
        assertEquals(1, device.call("TouTiao", "doAction", "{\"type\":0}").lastCode());

        ParamStore.getInstance().put("toutiao_appid", null);
        GameCallback noAppId = device.call("TouTiao", "doAction", "{\"type\":1}");
        // With no appid, even a register call fails with this message. The empty records confirm
        // that none of these calls produced an init.
        assertEquals("toutiao sdk appid is null", noAppId.lastMessage());
        assertTrue(ToutiaoLifecycle.records.isEmpty());
    }
}
