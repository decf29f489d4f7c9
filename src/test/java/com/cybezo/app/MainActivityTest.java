/*
 * Drives MainActivity through Robolectric with a local ShopPushServer behind gero.server, covering
 * the start page and splash removal, pull to refresh, the one-time permission request, deeplinks
 * and token registration. Views are found by position: content holds the FrameLayout root, whose
 * child 0 is the PullRefreshLayout with the WebView at 0, and whose child 1 is the splash while it
 * is shown. Pages never finish loading here, so finishPage calls the WebViewClient's
 * onPageFinished by hand. Every launch starts a token sync on another thread, so launch waits for
 * PushRegistrar's result before the test goes on.
 */
package com.cybezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import shop.ShopPushServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ShopPushServer server;

    @Before
    public void startServer() throws Exception {
        server = PushRegistrarTest.startShop();
    }

    @After
    public void stopServer() {
        PushRegistrarTest.stopShop(server);
    }

    /**
     * The result of the most recent launch's sync, read by launchRegistersTheTokenWithTheShop.
     */
    private String synced;

    /** Starts MainActivity as the launcher does and waits for its token sync. */
    private MainActivity launch(Intent intent) throws InterruptedException {
        // setup runs onCreate, which loads the first page, may request the permission and starts
        // the token sync.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waiting here also keeps a late result from being picked up by a later await.
        synced = PushRegistrarTest.awaitResult();
        return a;
    }

    private static ViewGroup root(MainActivity a) {
        // Relies on MainActivity's setContentView(root) making root the only child of the content
        // view.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static PullRefreshLayout refresh(MainActivity a) {
        return (PullRefreshLayout) root(a).getChildAt(0);
    }

    private static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) refresh(a).getChildAt(0));
    }

    private static void finishPage(MainActivity a) {
        WebView w = (WebView) refresh(a).getChildAt(0);
        // MainActivity's client ignores the URL argument; the last loaded URL is passed only to
        // make the call realistic.
        web(a).getWebViewClient().onPageFinished(w, web(a).getLastLoadedUrl());
    }

    @Test
    public void launchLoadsStartPageAndRemovesSplashOnceLoaded() throws Exception {
        MainActivity a = launch(null);
        // The start page is exactly gero.server as startShop sets it, trailing slash included.
        assertEquals("http://127.0.0.1:" + server.port() + "/", web(a).getLastLoadedUrl());
        assertTrue(root(a).getChildAt(1) instanceof GeroSplashView);

        finishPage(a);
        // The splash has been removed, so only the refresh layout remains.
        assertEquals(1, root(a).getChildCount());
        assertTrue(root(a).getChildAt(0) instanceof PullRefreshLayout);
    }

    /**
     * A pull as ViewGroup.dispatchTouchEvent hands it on when the page takes the touch, as the real
     * WebView does (Robolectric's has no size and takes none): each event goes to
     * onInterceptTouchEvent until the layout claims the gesture, and to onTouchEvent after that.
     */
    private static void drag(PullRefreshLayout layout, float distance) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at y 10, and the last move and the up both sit at 10 + distance, so
        // the pull spans distance pixels.
        layout.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        boolean claimed = false;
        for (MotionEvent e : new MotionEvent[]{
                MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 40, 0),
                MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0),
                MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 10 + distance, 0)}) {
            // If the layout never claims the gesture, every event reaches only
            // onInterceptTouchEvent, as when the page keeps the touch.
            if (claimed) layout.onTouchEvent(e);
            else claimed = layout.onInterceptTouchEvent(e);
        }
    }

    @Test
    public void pullPastTriggerReloadsOnceUntilPageFinishes() throws Exception {
        MainActivity a = launch(null);
        finishPage(a);
        PullRefreshLayout layout = refresh(a);
        // Distances are given in dp times density, so the test holds at any screen density: 60 dp
        // stays short of the trigger and 400 dp passes it.
        float density = a.getResources().getDisplayMetrics().density;

        drag(layout, 60 * density);
        assertEquals(0, web(a).getReloadInvocations());
        assertFalse(layout.isRefreshing());

        drag(layout, 400 * density);
        assertEquals(1, web(a).getReloadInvocations());
        // The layout stays refreshing until a page finishes loading.
        assertTrue(layout.isRefreshing());

        // a pull during the refresh is not taken
        drag(layout, 400 * density);
        // Still one reload: the layout refuses a new pull while a refresh is running.
        assertEquals(1, web(a).getReloadInvocations());

        finishPage(a);
        // onPageFinished calls endRefresh, which clears the refreshing state.
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void notificationPermissionIsAskedOnFirstLaunchOnly() throws Exception {
        // MainActivity asks only on API 33 and higher, so this test depends on running at that
        // level.
        MainActivity first = launch(null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(PushRegistrar.askedPermission(first));

        // Both launches share the app's preferences, so the mark set by the first launch stops the
        // second request.
        MainActivity second = launch(null);
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void deeplinkOpensFromStartingIntentAndFromNewIntent() throws Exception {
        Intent start = new Intent().putExtra("gero_deeplink", "https://shop.example/orders/42");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, start).setup();
        // The sync result is awaited and discarded so it cannot leak into another test.
        PushRegistrarTest.awaitResult();
        assertEquals("https://shop.example/orders/42", web(c.get()).getLastLoadedUrl());

        // a tap on a later notification reaches the running activity with the link as data
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/orders/43")));
        // The new intent has no gero_deeplink extra, so the link comes from its data URI.
        assertEquals("https://shop.example/orders/43", web(c.get()).getLastLoadedUrl());
    }

    @Test
    public void launchRegistersTheTokenWithTheShop() throws Exception {
        MainActivity a = launch(null);
        // The launch's sync ended with the shop's 200 reply.
        assertEquals("تم 200", synced);
        String[] token = new String[1];
        // The Task shown here runs its listener at once, so token[0] is set before the next line,
        // and the token kept in preferences equals the one the launch sent.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> token[0] = t);
        assertNotNull(server.tokens().get(token[0]));
        assertEquals(token[0], PushRegistrar.savedToken(a));
        assertTrue(PushRegistrar.confirmed(a));
    }
}
