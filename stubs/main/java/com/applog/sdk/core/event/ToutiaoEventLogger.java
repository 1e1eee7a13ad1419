// Stand-in for the Toutiao analytics SDK's event logger (the real SDK is not served): it records each event.
package com.applog.sdk.core.event;

import com.applog.sdk.core.agent.ToutiaoLifecycle;

public class ToutiaoEventLogger {

    public static void logRegister(String method, boolean success) {
        ToutiaoLifecycle.record("register method=" + method + " success=" + success);
    }

    public static void logPay(String contentType, String contentName, String contentId, int contentNumber,
                              String paymentChannel, String currency, boolean success, int amount) {
        ToutiaoLifecycle.record("pay number=" + contentNumber + " success=" + success + " amount=" + amount);
    }
}
