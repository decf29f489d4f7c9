/*
 * Wraps a WebView in a frame with a round badge and turns a downward drag at the top of the page
 * into a refresh request. onInterceptTouchEvent watches each gesture and claims it only once a
 * vertical pull passes the touch slop while the page is scrolled to the top; onTouchEvent then
 * turns finger travel into a damped pull distance that applyPull shows by moving the page and
 * badge. Releasing past the trigger calls startRefresh, which parks both at a resting offset and
 * notifies the listener; otherwise, and later from endRefresh, settleBack animates them home. The
 * refreshing flag blocks new pulls until endRefresh clears it.
 */
package com.cybezo.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Native pull-to-refresh around a WebView. A clear downward pull while the page is at the
 * very top drags the page down and shows a round badge; releasing past the trigger distance
 * swaps the arrow for a spinner and notifies the listener.
 */
public class PullRefreshLayout extends FrameLayout {

    /**
     * Called once for each refresh that starts; the layout stays refreshing, ignoring new pulls,
     * until endRefresh is called.
     */
    public interface Listener {
        void onRefresh();
    }

    private final WebView web;
    private final FrameLayout bubble;
    private final TextView arrow;
    private final ProgressBar spin;
    private final int slop;
    /**
     * Pull distance in pixels at which a release starts a refresh, for example 200px at density 2.
     */
    private final float trigger;
    /**
     * Upper bound on the pull in pixels, 300px at density 2.
     */
    private final float max;

    private Listener listener;

    /**
     * Finger position and pointer id taken at ACTION_DOWN; move deltas and the pull are measured
     * from here, and an activeId of -1 means no gesture is being tracked.
     */
    private float downX;
    private float downY;
    private int activeId = -1;
    /**
     * True from the moment the intercept claims a gesture until its UP or CANCEL; it routes
     * onTouchEvent into the pull handling.
     */
    private boolean dragging;
    private boolean refreshing;
    /**
     * Displayed pull in pixels, kept between 0 and max.
     */
    private float pull;

    public PullRefreshLayout(Context context, WebView webView) {
        super(context);
        web = webView;

        final float d = getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Trigger distance is 100dp; the pull is capped at 150dp.
        trigger = 100f * d;
        max = 150f * d;

        // The WebView fills the frame and is added first, so the badge added at the end draws on
        // top of it.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bubble = new FrameLayout(context);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0xFF031E4A);
        bubble.setBackground(disc);
        // A 42dp circle, centred horizontally and 14dp below the top edge before any translation.
        LayoutParams bubbleParams = new LayoutParams(dp(d, 42), dp(d, 42), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        bubbleParams.topMargin = dp(d, 14);
        bubble.setLayoutParams(bubbleParams);

        arrow = new TextView(context);
        arrow.setText("↻");
        arrow.setTextColor(0xFFFFFFFF);
        arrow.setTextSize(20);
        arrow.setGravity(Gravity.CENTER);
        bubble.addView(arrow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The arrow and the spinner both fill the badge; startRefresh and endRefresh swap which
        // one is visible.
        spin = new ProgressBar(context);
        int pad = dp(d, 9);
        spin.setPadding(pad, pad, pad, pad);
        spin.setVisibility(GONE);
        bubble.addView(spin, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bubble.setVisibility(GONE);
        addView(bubble);
    }

    /**
     * Converts dp to pixels by truncation; 42dp at density 2.625 gives 110.25, stored as 110.
     */
    private static int dp(float d, int v) {
        return (int) (v * d);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a refresh nothing is intercepted, so every touch reaches the WebView.
        if (refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Only the first pointer is followed; if it leaves, findPointerIndex returns a
                // negative index and the move is skipped.
                activeId = ev.getPointerId(0);
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (activeId == -1) break;
                int idx = ev.findPointerIndex(activeId);
                if (idx < 0) break;
                float dy = ev.getY(idx) - downY;
                float dx = ev.getX(idx) - downX;
                // Only a clear downward, vertical pull with the page already at the top.
                if (dy > slop && Math.abs(dy) > Math.abs(dx) && web.getScrollY() == 0) {
                    dragging = true;
                    // Returning true takes the rest of the gesture from the WebView, which
                    // receives ACTION_CANCEL, and later events go to onTouchEvent.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeId = -1;
                dragging = false;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Outside a claimed pull the frame behaves as a plain FrameLayout.
        if (!dragging) return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int idx = ev.findPointerIndex(activeId);
                if (idx < 0) return true;
                // Subtracting the slop makes the pull begin near zero where interception happened
                // instead of jumping; with slop 16 and the finger 400px below its start, raw is
                // 384 and pull 211.2, past a 200px trigger.
                float raw = ev.getY(idx) - downY - slop;
                // Rubber band: distance shown is a damped fraction of the finger's travel,
                // capped, so it feels elastic instead of tracking 1:1.
                pull = Math.max(0f, Math.min(max, raw * 0.55f));
                applyPull();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Only a real lift past the trigger refreshes; a CANCEL always springs back,
                // whatever the distance.
                boolean go = ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= trigger;
                dragging = false;
                activeId = -1;
                if (go) startRefresh();
                else settleBack();
                return true;
            }
        }
        return true;
    }

    /**
     * The page moves by the full pull and the badge by 35% of it; the badge is fully opaque at
     * half the trigger and the arrow turns 180 degrees at the trigger, so with trigger 200 and
     * pull 50 the badge sits at 17.5px with alpha 0.5 and 45 degrees.
     */
    private void applyPull() {
        web.setTranslationY(pull);
        bubble.setVisibility(VISIBLE);
        bubble.setTranslationY(pull * 0.35f);
        bubble.setAlpha(Math.min(1f, pull / (trigger * 0.5f)));
        arrow.setRotation((pull / trigger) * 180f);
    }

    private void settleBack() {
        // Starting from the current translations lets the same animation follow a drag or the
        // refresh resting position.
        final float fromWeb = web.getTranslationY();
        final float fromBubble = bubble.getTranslationY();
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(180);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator an) {
                float t = (Float) an.getAnimatedValue();
                float k = 1f - t;
                web.setTranslationY(fromWeb * k);
                bubble.setTranslationY(fromBubble * k);
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator an) {
                // The flag is checked at the end, so a refresh that began during the 180ms
                // animation keeps its badge visible.
                if (!refreshing) {
                    bubble.setVisibility(GONE);
                    pull = 0f;
                }
            }
        });
        a.start();
    }

    private void startRefresh() {
        refreshing = true;
        pull = trigger * 0.6f;     // settle the indicator at a calm resting position
        // At density 2 this parks the page at 120px and the badge at 42px.
        web.setTranslationY(pull);
        bubble.setTranslationY(pull * 0.35f);
        bubble.setAlpha(1f);
        arrow.setVisibility(GONE);
        spin.setVisibility(VISIBLE);
        // Runs on the thread delivering the touch event, after the spinner is already showing.
        if (listener != null) listener.onRefresh();
    }

    /** Stops the spinner and slides the page and the indicator back into place. */
    public void endRefresh() {
        // Calls made while not refreshing do nothing.
        if (!refreshing) return;
        // Cleared before settleBack so its end handler hides the badge and resets the pull.
        refreshing = false;
        arrow.setVisibility(VISIBLE);
        spin.setVisibility(GONE);
        settleBack();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setListener(Listener l) {
        listener = l;
    }
}
