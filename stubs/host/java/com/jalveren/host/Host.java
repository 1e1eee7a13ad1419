// The host side of one run (host side, for the tests): the game's server stand-in, the device with the app launched,
// and the WeChat stand-in installed on it; the server stops after the test.
package com.jalveren.host;

import org.junit.rules.ExternalResource;

public class Host extends ExternalResource {

    public GameServerStandIn server;
    public Device device;
    public WeChatStandIn weChat;

    @Override
    protected void before() throws Exception {
        server = new GameServerStandIn();
        device = new Device();
        weChat = WeChatStandIn.install(device);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
