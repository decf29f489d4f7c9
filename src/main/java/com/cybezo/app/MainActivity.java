/*
 * The app's start: shows the shop in a WebView wrapped in PullRefreshLayout, with GeroSplashView on
 * top until the first page has finished loading. It loads the deeplink of the intent that started
 * it (or of a later notification tap through onNewIntent), else the shop's start page. On each
 * launch it asks once for the notification permission (API 33+) and hands the current push token to
 * PushRegistrar.sync.
 */
package com.cybezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends Activity {

    private WebView web;
    private PullRefreshLayout refresh;
    private GeroSplashView splash;
    private FrameLayout root;

    /** Initializes the Firebase app unless it already exists. */
    public static void ensureFirebase(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureFirebase(getApplicationContext());
        GeroMessagingService.ensureChannel(this);

        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page removes the splash; every finished page ends a refresh.
                if (splash != null) {
                    splash.stop();
                    root.removeView(splash);
                    splash = null;
                }
                refresh.endRefresh();
            }
        });

        refresh = new PullRefreshLayout(this, web);
        refresh.setListener(new PullRefreshLayout.Listener() {
            @Override
            public void onRefresh() {
                web.reload();
            }
        });
        splash = new GeroSplashView(this);
        root = new FrameLayout(this);
        root.addView(refresh);
        root.addView(splash);
        setContentView(root);

        String link = deeplink(getIntent());
        web.loadUrl(link != null ? link : PushRegistrar.server());

        if (Build.VERSION.SDK_INT >= 33 && !PushRegistrar.askedPermission(this)) {
            PushRegistrar.markPermissionAsked(this);
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                PushRegistrar.sync(MainActivity.this, token);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String link = deeplink(intent);
        if (link != null) web.loadUrl(link);
    }

    /** The gero_deeplink extra, else the intent's data, else null. */
    private static String deeplink(Intent intent) {
        if (intent == null) return null;
        String link = intent.getStringExtra("gero_deeplink");
        if ((link == null || link.length() == 0) && intent.getData() != null) link = intent.getData().toString();
        return link == null || link.length() == 0 ? null : link;
    }
}
