package com.privomex.launcher.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Builds a small ambient backdrop from a drawable: the art is rasterised
 * into a 48×27 grid, oversaturated and blurred several times.
 */
final class HeroArt {
    /** Grid width of the generated backdrop. */
    static final int W = 48;
    /** Grid height of the generated backdrop (16:9 at {@link #W}). */
    static final int H = 27;
    /** Factor by which each colour is pushed away from its luminance. */
    private static final float SATURATION = 1.7f;

    private HeroArt() {}

    static Bitmap from(Drawable source) {
        // A null source gives a null result.
        if (source == null) return null;
        Drawable focusedCopy = source.getConstantState() != null
                ? source.getConstantState().newDrawable().mutate() : source;
        // The drawable may be shared; restore its bounds after drawing.
        Rect originalBounds = new Rect(focusedCopy.getBounds());

        // Paint the source into a fixed 16:9 field on black.
        Bitmap full = Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(full);
        // Black fills any transparent areas of the source, so every pixel is opaque before
        // blurring.
        canvas.drawColor(Color.BLACK);
        focusedCopy.setBounds(0, 0, full.getWidth(), full.getHeight());
        focusedCopy.draw(canvas);
        focusedCopy.setBounds(originalBounds);

        // Reduce in two stages down to the grid.
        Bitmap detail = Bitmap.createScaledBitmap(full, 96, 54, true);
        full.recycle();
        Bitmap scaled = Bitmap.createScaledBitmap(detail, W, H, true);
        detail.recycle();
        int[] px = new int[W * H];
        scaled.getPixels(px, 0, W, 0, 0, W, H);
        saturate(px);
        // Three rounds of separable blur (horizontal then vertical).
        for (int i = 0; i < 3; i++) {
            px = boxBlur(px, W, H, 2, true);
            px = boxBlur(px, W, H, 2, false);
        }
        // createScaledBitmap may return an immutable bitmap, and setPixels needs a mutable one, so
        // a copy is made.
        Bitmap artSource = scaled.isMutable() ? scaled
                : scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (artSource != scaled) scaled.recycle();
        artSource.setPixels(px, 0, W, 0, 0, W, H);
        return artSource;
    }

    /** Push each pixel away from its luminance. */
    private static void saturate(int[] px) {
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            float r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            // Grey is left unchanged. Pure red (255,0,0) has luminance 54.2; red pushes to 395.6
            // and clamps to 255, green and blue to -37.9 and clamp to 0.
            float lum = r * 0.2126f + g * 0.7152f + b * 0.0722f;
            // Color.rgb makes every result opaque, dropping any source alpha.
            px[i] = Color.rgb(
                    clamp(lum + (r - lum) * SATURATION),
                    clamp(lum + (g - lum) * SATURATION),
                    clamp(lum + (b - lum) * SATURATION));
        }
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    /**
     * One axis of a box blur of width 2·radius+1, clamped at the edges.
     */
    private static int[] boxBlur(int[] src, int w, int h,
                                 int radius, boolean horizontal) {
        int[] dst = new int[src.length];
        int outer = horizontal ? h : w;
        int inner = horizontal ? w : h;
        // A radius of 2 averages 5 samples. Near an edge the edge pixel repeats; at i = 0 the
        // samples are 0, 0, 0, 1, 2.
        int span = radius * 2 + 1;
        for (int o = 0; o < outer; o++) {
            for (int i = 0; i < inner; i++) {
                int r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int j = Math.max(0, Math.min(inner - 1, i + k));
                    int c = horizontal ? src[o * w + j] : src[j * w + o];
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                }
                int out = horizontal ? o * w + i : i * w + o;
                // Integer division truncates, so each pass can lower a channel by up to one step.
                dst[out] = Color.rgb(r / span, g / span, b / span);
            }
        }
        return dst;
    }
}
