/*
 * Copies the two entries out of the raw map when constructed. A missing key leaves that field
 * null, and a null map throws NullPointerException.
 */
package com.jalveren.sdk.module;

import java.util.Map;

/**
 * 支付宝 payV2 的结果：resultStatus 为状态码，result 为结果串。
 */
public class PayResult {

    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultInfo() {
        return result;
    }
}
