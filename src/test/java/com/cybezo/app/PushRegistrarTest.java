/*
 * Tests PushRegistrar.sync against a local ShopPushServer and provides the helpers the other tests
 * reuse. startShop and stopShop manage the server and the gero.server property, and awaitResult
 * polls the static lastResult that sync's background thread sets. The tests check that a failing
 * reply keeps the earlier saved token and that an empty token sends nothing.
 */
package com.cybezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopPushServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {

    private ShopPushServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    /** Waits (10 s at most) for sync's thread to set lastResult, and returns it, clearing it for the next call. */
    static String awaitResult() throws InterruptedException {
        // 200 rounds of 50 ms give 10 s; on timeout it returns null, which then fails the caller's
        // assertEquals.
        for (int i = 0; i < 200 && PushRegistrar.lastResult == null; i++) Thread.sleep(50);
        String result = PushRegistrar.lastResult;
        // Clearing makes the next call wait for a fresh result instead of seeing this one.
        PushRegistrar.lastResult = null;
        return result;
    }

    /** Starts the stub shop server on a free port and points gero.server at it. */
    static ShopPushServer startShop() throws IOException {
        // Port 0 lets the system pick a free port, so tests do not clash over a fixed one.
        ShopPushServer server = ShopPushServer.start(0);
        System.setProperty("gero.server", "http://127.0.0.1:" + server.port() + "/");
        // Drops any result left over from an earlier test, so the first await waits for this
        // test's sync.
        PushRegistrar.lastResult = null;
        return server;
    }

    static void stopShop(ShopPushServer server) {
        server.stop();
        // Clearing the property stops later tests from reaching a stopped server.
        System.clearProperty("gero.server");
    }

    @Before
    public void startServer() throws Exception {
        server = startShop();
    }

    @After
    public void stopServer() {
        stopShop(server);
    }

    @Test
    public void nonSuccessReplyKeepsTheSavedToken() throws Exception {
        PushRegistrar.sync(context, "first");
        assertEquals("تم 200", awaitResult());

        // The server only handles POST on "/", so this path makes it reply 404.
        System.setProperty("gero.server", "http://127.0.0.1:" + server.port() + "/missing/");
        PushRegistrar.sync(context, "second");
        assertEquals("فشل 404", awaitResult());
        // The failed reply leaves the saved token at "first".
        assertEquals("first", PushRegistrar.savedToken(context));
        assertTrue(server.tokens().containsKey("first"));
    }

    @Test
    public void emptyTokenSendsNothing() throws Exception {
        // The result is set without a request reaching the shop, as the empty token list below
        // shows.
        PushRegistrar.sync(context, "");
        assertEquals("مفيش توكن", awaitResult());
        // Nothing is saved for an empty token.
        assertEquals(null, PushRegistrar.savedToken(context));
        assertTrue(server.tokens().isEmpty());
    }
}
