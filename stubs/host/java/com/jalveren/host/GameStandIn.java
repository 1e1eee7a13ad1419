// Stand-in for the game (host side; the engine's scripts are not rebuilt), and the start of the app here:
//   mvn -q test -Dtest=GameStandIn -Dcalls=FILE
// Robolectric launches AppActivity, then each line "Module method {json}" of FILE goes to
// JalverenSDK.invokeSDKMethod(activity, CodecUtil.getSdkClass(Module), method, json, callback), and each callback is
// printed. Blank lines and lines starting with # are skipped.
package com.jalveren.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class GameStandIn {

    @Test
    public void play() throws Exception {
        Device device = new Device();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            device.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
        }
    }
}
