// Stand-in for the game's side of an SDK call (host side): prints every callback and keeps it for the caller.
package com.jalveren.host;

import com.alibaba.fastjson.JSON;
import com.jalveren.sdk.core.SDKCallback;

import java.util.ArrayList;
import java.util.List;

public class GameCallback implements SDKCallback {

    private final String call;
    public final List<Integer> codes = new ArrayList<Integer>();
    public final List<Object> messages = new ArrayList<Object>();

    public GameCallback(String call) {
        this.call = call;
    }

    @Override
    public synchronized void onResult(int code, Object msg) {
        codes.add(code);
        messages.add(msg);
        System.out.println("callback " + call + " -> " + code + " "
                + (msg == null || msg instanceof String ? msg : JSON.toJSONString(msg)));
    }

    /**
     * Returns only the latest callback; earlier ones stay in codes and messages. With no callback
     * yet, the get call throws IndexOutOfBoundsException.
     */
    public synchronized int lastCode() {
        return codes.get(codes.size() - 1);
    }

    public synchronized Object lastMessage() {
        return messages.get(messages.size() - 1);
    }
}
