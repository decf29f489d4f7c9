/*
 * Checks that GeroSplashView draws its glow as a circle whose radial gradient is mapped onto that
 * circle. The view is laid out at a fixed size and drawn once, then the Robolectric clock is moved
 * on 400 ms and a second frame is drawn onto a fresh canvas whose recorded circles are inspected.
 */
package com.cybezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GeroSplashViewTest {

    @Test
    public void glowGradientFillsTheCircleAroundTheBadge() {
        GeroSplashView splash = new GeroSplashView(RuntimeEnvironment.getApplication());
        // An exact 320 by 470 size gives the view a layout to centre the badge in.
        splash.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        splash.layout(0, 0, 320, 470);
        // The first frame only starts the animation; its canvas is discarded, so only the second
        // frame's circles are recorded.
        splash.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        // 0.4 s after the first frame the badge and its glow are fully shown
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        splash.draw(canvas);

        // The legacy canvas shadow records each drawCircle call along with its centre, radius and
        // paint.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertTrue(drawn.hasDrawnCircle());
        // Circle 0 is taken as the glow, so the glow must remain the first circle drawn in a
        // frame.
        ShadowCanvas.CirclePaintHistoryEvent glow = drawn.getDrawnCircle(0);
        Matrix local = new Matrix();
        glow.paint.getShader().getLocalMatrix(local);
        // the unit gradient's centre and rim land on the circle's centre and rim
        float[] points = {0f, 0f, 1f, 0f};
        // A unit gradient's centre (0, 0) and rim point (1, 0) must map onto the circle; for
        // example, with centre (160, 235) and radius 80 they must come out as (160, 235) and (240,
        // 235).
        local.mapPoints(points);
        assertArrayEquals(new float[]{glow.centerX, glow.centerY, glow.centerX + glow.radius, glow.centerY},
                points, 0.01f);
    }
}
