package com.cybezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shop.ShopPushServer;

/**
 * The README's start example (not part of the test run): starts the stub shop server, points
 * gero.server at it, starts MainActivity as the launcher does (with the deeplink given in the
 * system property gero.deeplink, if any), waits for the token sync and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopPushServer server = PushRegistrarTest.startShop();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String deeplink = System.getProperty("gero.deeplink");
        if (deeplink != null) intent.putExtra("gero_deeplink", deeplink);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("PushRegistrar.lastResult: " + PushRegistrarTest.awaitResult());
        System.out.println("tokens at the shop: " + server.tokens());
        PushRegistrarTest.stopShop(server);
    }
}
