// Stand-in for the game (host side; the engine's scripts are not rebuilt), and the start of the app here:
//   mvn -q test -Dtest=GameStandIn -Dcalls=FILE
// Robolectric launches AppActivity on a device with the WeChat stand-in installed and the game's server stand-in
// running, then each line "Module method {json}" of FILE goes to
// JalverenSDK.invokeSDKMethod(activity, CodecUtil.getSdkClass(Module), method, json, callback), and each callback is
// printed. A line "start Activity {extras}" starts that activity of com.jalveren.sdk.module by an intent with those
// extras, for AppActivity's result. Blank lines and lines starting with # are skipped.
package com.jalveren.host;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.jalveren.sdk.module.AllPay;
import com.jalveren.sdk.util.CodecUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameStandIn {

    @Rule
    public final Host host = new Host();

    @Test
    @SuppressWarnings("unchecked")
    public void play() throws Exception {
        Device device = host.device;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            String params = parts.length > 2 ? parts[2] : "{}";
            if (!parts[0].equals("start")) {
                device.call(parts[0], parts[1], params);
                continue;
            }
            System.out.println("start " + parts[1] + " " + params);
            Intent intent = new Intent();
            for (Map.Entry<String, Object> extra : JSON.parseObject(params).entrySet()) {
                // Every JSON number becomes a double extra, even 6. An activity that reads it with
                // getIntExtra gets its default value, because Android's Bundle does not convert
                // between number types.
                if (extra.getValue() instanceof Number) {
                    intent.putExtra(extra.getKey(), ((Number) extra.getValue()).doubleValue());
                } else {
                    intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
                }
            }
            Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(CodecUtil.getSdkClass(parts[1]));
            device.start(activity, intent.setClass(device.activity, activity), AllPay.REQUEST_CODE);
        }
    }
}
