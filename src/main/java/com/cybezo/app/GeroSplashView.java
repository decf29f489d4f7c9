/*
 * Draws an animated launch screen on a fixed navy background, driven only by the time elapsed
 * since the first frame after attach. Each onDraw derives eased progress values from that time. It
 * paints a glow and a badge that appear and then fade, then a wordmark that settles into place
 * with a single light sweep, and last a bottom bar with a repeating shine. Drawing continues by
 * requesting the next animation frame while running is set; detaching or calling stop clears it.
 */
package com.cybezo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/**
 * Gero brand splash: the GERO badge fades/zooms in with a soft cold glow, then gives way to
 * the wordmark, across which a light "wash" sweeps; a shine runs along the bottom accent bar.
 */
public class GeroSplashView extends View {

    private static final float WORD_ASPECT = 0.5078329f; // wordmark height / width
    private static final int NAVY = 0xFF031E4A;

    private final Paint wordPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Matrix glowMatrix = new Matrix();

    private final RadialGradient glowShader;
    private final Bitmap wordmark;
    private final Bitmap badge;
    /**
     * Screen density, used to turn dp distances into pixels.
     */
    private final float dp;

    /**
     * 0 means no frame has been drawn yet; the first onDraw stores its clock reading here.
     */
    private long t0 = 0;
    private boolean running = true;

    public GeroSplashView(Context context) {
        super(context);
        dp = getResources().getDisplayMetrics().density;
        setBackgroundColor(NAVY);

        wordmark = BitmapFactory.decodeResource(getResources(), R.drawable.gero_splash_logo);
        badge = BitmapFactory.decodeResource(getResources(), R.drawable.gero_splash_badge);

        // SRC_ATOP paints only where the layer already has pixels, so the sweep tints the wordmark
        // and not the transparent parts of its box.
        sheenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        // soft cold glow behind the badge (radius multiplied per-frame through glowMatrix)
        glowShader = new RadialGradient(0, 0, 1f,
                new int[]{0x332E8FE0, 0x141F6BC0, 0x001F6BC0},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
        glowPaint.setShader(glowShader);
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    /**
     * Starts fast and slows towards 1; for example, 0.5 gives 0.875.
     */
    private static float easeOutCubic(float t) { float s = 1f - t; return 1f - s * s * s; }
    /**
     * Smoothstep curve: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float smooth(float t) { return t * t * (3f - 2f * t); }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        t0 = 0; // time the animation from actual display, not from view creation
        running = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false; // stop the redraw loop once off-screen
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (t0 == 0) t0 = now;
        // Elapsed time in seconds since the first frame.
        float t = (now - t0) / 1000f;

        int w = getWidth();
        int h = getHeight();
        float cx = w * 0.5f;
        float cy = h * 0.45f; // logo sits a bit above center

        // ---- timeline: badge in 0 → 400ms, badge out 550 → 820ms, wordmark in 840 → 1300ms ----
        float logoLife = easeOutCubic(clamp01(t / 0.40f));
        // badgeOut tracks the badge leaving: it is 0 until 0.55s and 1 from 0.82s, and at
        // t=0.685 it is smooth(0.5)=0.5.
        float badgeOut = smooth(clamp01((t - 0.55f) / 0.27f));
        float wordIn = smooth(clamp01((t - 0.84f) / 0.46f));

        // badge fades out while the wordmark arrives so the two never read as overlapping text
        float badgeAlpha = logoLife * (1f - badgeOut);
        // At t=0.685 logoLife is 1, so badgeAlpha is 0.5 and badgeScale is 1 × (1 − 0.075) =
        // 0.925.
        float badgeScale = (0.92f + 0.08f * logoLife) * (1f - 0.15f * badgeOut);
        // As wordIn goes from 0 to 1, the wordmark shrinks from 1.04 to 1.0 and rises 12dp into
        // place.
        float wordScale = 1.04f - 0.04f * wordIn;
        float wordLift = 12f * dp * (1f - wordIn);

        // ---- background glow behind the badge ----
        if (badgeAlpha > 0.01f && badge != null) {
            // The glow radius grows from 95% to 100% of 30% of the width as logoLife reaches 1,
            // and its alpha follows badgeAlpha.
            float r = w * 0.30f * (0.95f + 0.05f * logoLife);
            glowMatrix.reset();
            glowMatrix.setScale(r, r);
            glowMatrix.postTranslate(cx, cy);
            glowShader.setLocalMatrix(glowMatrix);
            glowPaint.setAlpha((int) (badgeAlpha * 255));
            canvas.drawCircle(cx, cy, r, glowPaint);
        }

        // ---- frosty GERO badge ----
        if (badge != null && badgeAlpha > 0.005f) {
            badgePaint.setAlpha((int) (255 * clamp01(badgeAlpha)));
            // The badge is drawn square, 40% of the width times badgeScale, centred on cx, cy.
            float size = w * 0.40f * badgeScale;
            float half = size / 2f;
            canvas.drawBitmap(badge, null, new RectF(cx - half, cy - half, cx + half, cy + half), badgePaint);
        }

        // ---- wordmark (GERO FROZEN FOODS) ----
        if (wordmark != null && wordIn > 0.005f) {
            float ww = w * 0.84f * wordScale;
            // Height follows width through WORD_ASPECT, so the bitmap keeps its proportions inside
            // box.
            float wh = ww * WORD_ASPECT;
            float top = cy - wh / 2f - wordLift;
            box.set(cx - ww / 2f, top, cx + ww / 2f, top + wh);

            wordPaint.setAlpha((int) (255 * clamp01(wordIn)));

            // light "wash" that sweeps once across the wordmark ~1.35–1.95s
            float p = (t - 1.35f) / 0.6f;
            // p runs from 0 to 1 over 1.35–1.95s; the sweep is drawn only inside that window and
            // only once wordIn exceeds 0.9, and otherwise the plain bitmap is drawn.
            if (p <= 0f || p >= 1f || wordIn <= 0.9f) {
                canvas.drawBitmap(wordmark, null, box, wordPaint);
            } else {
                // The separate layer gives SRC_ATOP a destination holding only the wordmark;
                // restoreToCount then composites it back.
                int save = canvas.saveLayer(box, null);
                canvas.drawBitmap(wordmark, null, box, wordPaint);
                float bandW = box.width() * 0.28f;
                // The band start moves from 0.35 box widths left of the box at p=0 to 1.35 widths
                // at p=1, so a band 0.28 wide lies fully outside the box at both ends.
                float x = box.left + box.width() * (p * 1.7f - 0.35f); // travels from off-left to off-right
                sheenPaint.setShader(new LinearGradient(x, box.top, x + bandW, box.bottom,
                        new int[]{0x00FFFFFF, 0x3CFFFFFF, 0x00FFFFFF},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRect(box, sheenPaint);
                canvas.restoreToCount(save);
            }
        }

        // ---- bottom accent bar with a periodic shine ----
        float barH = Math.max(2f, 2f * dp);
        // The bar is at least 2 pixels tall and sits flush with the bottom edge.
        float by = h - barH;
        // Clears the shader left from the previous frame's shine so the base strip draws in a flat
        // colour.
        linePaint.setShader(null);
        linePaint.setColor(0x18FFFFFF);
        canvas.drawRect(0, by, w, h, linePaint);

        float bandW = w * 0.26f;
        float sweep = ((t / 1.5f) % 1f); // a shine passes once every 1.5s
        // bx moves from -bandW to w; for example, t=0.75 gives sweep 0.5 and bx = (w − bandW)/2,
        // which centres the band.
        float bx = -bandW + (w + bandW) * sweep;
        linePaint.setShader(new LinearGradient(bx, by, bx + bandW, by,
                new int[]{0x00FFFFFF, 0x60FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(bx, by, bx + bandW, h, linePaint);

        // ---- keep animating: continuous while visible (idle underline + shine), stops on detach ----
        if (running) postInvalidateOnAnimation();
    }

    /** Stops the animation loop after the current frame. */
    public void stop() {
        running = false;
    }
}
