/*
 * Draws a full-screen tinted backdrop behind the home screen, coloured from the selected entry's
 * artwork. `show` derives and caches a colour per entry, plus a hero bitmap in CINEMA style, and
 * wraps it in an immutable Frame. It then cross-fades from the outgoing frame over 360 ms by
 * animating `progress`. `onDraw` paints black, then the artwork frames, then optionally the movie
 * player's image with fixed scrims on top. `show`, `enableImdbBackgrounds` and the attach and
 * visibility callbacks all re-evaluate whether the player should run, so it plays only while the
 * current frame is CINEMA and the view is on screen.
 */
package com.privomex.launcher.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;

/** Soft backdrop drawn behind the launcher home screen. */
final class HomeBackdropView extends View {

    /**
     * MINIMAL frames draw nothing, leaving plain black. Only CINEMA decodes a hero bitmap and
     * enables movie playback.
     */
    static final int CLASSIC = 0;
    static final int CINEMA = 1;
    static final int MINIMAL = 2;

    /**
     * Keyed by `id:artworkKey` and limited to 16 entries, so colour extraction runs once per key
     * until that key is evicted.
     */
    private final LruCache<String, Artwork> cache = new LruCache<>(16);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF screen = new RectF();
    /**
     * `previous` is non-null only while a cross-fade runs. `progress` goes from 0 to 1 and weights
     * `current` against it.
     */
    private Frame previous;
    private Frame current;
    private ValueAnimator transition;
    private float progress = 1f;
    /**
     * Holds the `key:style` of the last `show`; a repeat call with the same key and style leaves
     * the frames and any running fade untouched.
     */
    private String signature = "";
    /**
     * Stays null until `enableImdbBackgrounds`, and `onDraw` then skips the movie layer entirely.
     */
    private ImdbBackgroundPlayer movies;
    // The shaders are laid out on a 480x270 canvas that is scaled to the view,
    // so they are built once and reused by every frame.
    private final Shader movieShade = new LinearGradient(0f, 0f, 0f, 270f,
            new int[] {0x8C000000, 0x18000000, 0xEC000000},
            new float[] {0f, .42f, 1f}, Shader.TileMode.CLAMP);
    /**
     * Darkens the left edge, fading to fully transparent at 70% of the width.
     */
    private final Shader movieSide = new LinearGradient(0f, 0f, 480f, 0f,
            new int[] {0xA6000000, 0x00000000}, new float[] {0f, .70f}, Shader.TileMode.CLAMP);

    /**
     * The view is purely decorative: it cannot take focus or clicks and is hidden from
     * accessibility services.
     */
    HomeBackdropView(Context context) {
        super(context);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The player is created once; later calls only re-evaluate whether it should be running.
     */
    void enableImdbBackgrounds() {
        if (movies == null) movies = new ImdbBackgroundPlayer(this);
        updatePlayback();
    }

    /**
     * The player runs only while the current frame is CINEMA and the view is attached, its window
     * is visible and it is shown.
     */
    private void updatePlayback() {
        if (movies != null) movies.setActive(current != null
                && current.style == CINEMA && isAttachedToWindow()
                && getWindowVisibility() == VISIBLE && isShown());
    }

    int show(LauncherEntry entry, int style) {
        String key = entry.id + ':' + entry.artworkKey;
        Artwork artwork = cache.get(key);
        if (artwork == null) {
            // A banner is preferred over the icon when both exist.
            Drawable art = entry.banner != null ? entry.banner : entry.icon;
            int color;
            // If colour extraction throws, a fixed fallback colour is used so `show` still
            // succeeds.
            try {
                color = vividColor(art);
            } catch (RuntimeException ignored) {
                color = 0xFF4D5362;
            }
            // The entry with id `lux:store` always gets a fixed colour, overriding the extracted
            // one.
            if ("lux:store".equals(entry.id)) color = 0xFF32647A;
            artwork = new Artwork(art, color);
            cache.put(key, artwork);
        }
        // The hero bitmap is decoded lazily, the first time this artwork is shown in CINEMA style.
        // `decoded` is set even when decoding fails, so a failing drawable is not retried.
        if (style == CINEMA && !artwork.decoded) {
            try {
                artwork.bitmap = HeroArt.from(artwork.drawable);
            } catch (RuntimeException ignored) {
                // Without hero art the frame is drawn from its color alone.
            }
            artwork.decoded = true;
        }
        String nextSignature = key + ':' + style;
        if (!signature.equals(nextSignature)) {
            signature = nextSignature;
            // When a fade is interrupted, the outgoing frame takes the colour currently on screen,
            // so nothing jumps. For example, a red-to-blue fade at progress .5 becomes a purple
            // outgoing frame that keeps `current`'s style and bitmap.
            Frame old = previous != null && current != null
                    ? new Frame(current.style, mix(previous.color, current.color, progress),
                            current.bitmap) : current;
            // `cancel` fires the old animator's end listener, which clears `previous`. Cancelling
            // before `previous` is reassigned keeps that listener from wiping out the new outgoing
            // frame.
            if (transition != null) transition.cancel();
            previous = old;
            current = new Frame(style, artwork.color, artwork.bitmap);
            // With nothing to fade from, or while detached, the new frame appears at once.
            if (previous == null || !isAttachedToWindow()) {
                previous = null;
                progress = 1f;
                invalidate();
            } else {
                progress = 0f;
                transition = ValueAnimator.ofFloat(0f, 1f).setDuration(360);
                transition.addUpdateListener(animation -> {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                });
                transition.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        previous = null;
                        progress = 1f;
                        invalidate();
                    }
                });
                transition.start();
            }
        }
        updatePlayback();
        // The cached colour is returned even when the signature is unchanged and nothing is
        // redrawn.
        return artwork.color;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        // Once the movie background is fully opaque, the artwork frames
        // beneath it are skipped.
        float cinema = previous != null && previous.style == CINEMA ? 1f - progress : 0f;
        if (current != null && current.style == CINEMA) {
            cinema += previous == null ? 1f : progress;
        }
        // Scaled by the player's entrance opacity, so the first image fades in instead of popping.
        float cinemaOpacity = cinema * (movies == null ? 0f : movies.opacity());
        boolean movie = movies != null && movies.hasImage() && cinemaOpacity > 0f;
        // The frames underneath are drawn unless the movie covers them completely; the .999
        // threshold absorbs float rounding.
        if (!movie || cinemaOpacity < .999f) {
            if (previous != null) drawFrame(canvas, previous, 1f - progress, false);
            if (current != null) {
                drawFrame(canvas, current, previous == null ? 1f : progress, false);
            }
        }
        if (movie) {
            screen.set(0, 0, getWidth(), getHeight());
            // An alpha layer fades the movie and its scrims as one group. At full opacity no layer
            // is saved, and `-1` marks that nothing needs restoring.
            int layer = cinemaOpacity < .999f
                    ? canvas.saveLayerAlpha(screen, Math.round(cinemaOpacity * 255f)) : -1;
            movies.draw(canvas);
            canvas.save();
            canvas.scale(getWidth() / 480f, getHeight() / 270f);
            paint.setAlpha(255);
            paint.setShader(movieShade);
            canvas.drawRect(0, 0, 480f, 270f, paint);
            paint.setShader(movieSide);
            canvas.drawRect(0, 0, 480f, 270f, paint);
            canvas.restore();
            paint.setShader(null);
            // CINEMA frames add only a faint colour glow over the movie.
            if (previous != null && previous.style == CINEMA) {
                drawFrame(canvas, previous, 1f - progress, true);
            }
            if (current != null && current.style == CINEMA) {
                drawFrame(canvas, current, previous == null ? 1f : progress, true);
            }
            if (layer >= 0) canvas.restoreToCount(layer);
        }
    }

    /**
     * Nothing is drawn at zero opacity or for MINIMAL. Under a movie, a CINEMA frame draws its
     * hero bitmap at alpha up to 110, then the glow, then the scrim. Over a movie it draws the
     * glow alone, at 16%.
     */
    private void drawFrame(Canvas canvas, Frame frame, float opacity,
            boolean overMovie) {
        if (opacity <= 0f || frame.style == MINIMAL) return;
        screen.set(0, 0, getWidth(), getHeight());
        if (frame.style == CINEMA && frame.bitmap != null && !overMovie) {
            paint.setShader(null);
            paint.setAlpha(Math.round(110f * opacity));
            canvas.drawBitmap(frame.bitmap, null, screen, paint);
        }
        canvas.save();
        canvas.scale(getWidth() / 480f, getHeight() / 270f);
        // For example, opacity .5 over a movie in CINEMA gives round(.5 × 255 × .16) = 20.
        paint.setAlpha(Math.round(opacity * 255f
                * (overMovie && frame.style == CINEMA ? .16f : 1f)));
        paint.setShader(frame.glow);
        canvas.drawRect(0, 0, 480f, 270f, paint);
        if (frame.style == CINEMA && !overMovie) {
            paint.setShader(frame.scrim);
            canvas.drawRect(0, 0, 480f, 270f, paint);
        }
        canvas.restore();
        paint.setShader(null);
        // The paint is shared with `onDraw`, so shader and alpha are reset for the next user.
        paint.setAlpha(255);
    }

    /**
     * Renders the drawable into a 12×12 bitmap and picks the pixel with the highest saturation
     * times capped brightness. If even that scores under .25, it uses the average colour with
     * value raised to at least .55. Otherwise it boosts the winner's saturation by 10% and raises
     * its value to at least .50. A null drawable gets a fixed gray.
     */
    private static int vividColor(Drawable drawable) {
        if (drawable == null) return 0xFF444444;
        // Drawing goes through a mutated copy where possible. The original bounds are still
        // restored in `finally`, since the drawable itself is drawn when it has no constant state.
        Drawable copy = drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate() : drawable;
        Rect bounds = new Rect(copy.getBounds());
        Bitmap bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[144];
        try {
            copy.setBounds(0, 0, 12, 12);
            copy.draw(new Canvas(bitmap));
            bitmap.getPixels(pixels, 0, 12, 0, 0, 12, 12);
        } finally {
            copy.setBounds(bounds);
            bitmap.recycle();
        }
        int best = 0xFF444444;
        float bestScore = -1f;
        long red = 0, green = 0, blue = 0;
        for (int index = 0; index < pixels.length; index++) {
            int color = pixels[index];
            int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
            red += r; green += g; blue += b;
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            float saturation = max == 0 ? 0f : (max - min) / (float) max;
            float brightness = max / 255f;
            // Pure red (255,0,0) scores 1. Dark red (100,0,0) scores 1 × min(1, .392 × 1.4) =
            // .549. Any gray scores 0.
            float score = saturation * Math.min(1f, brightness * 1.4f);
            if (score > bestScore) {
                bestScore = score;
                best = color;
            }
        }
        float[] hsv = new float[3];
        if (bestScore < .25f) {
            int average = Color.rgb((int) (red / 144), (int) (green / 144), (int) (blue / 144));
            Color.colorToHSV(average, hsv);
            hsv[2] = Math.max(hsv[2], .55f);
        } else {
            Color.colorToHSV(best, hsv);
            hsv[1] = Math.min(1f, hsv[1] * 1.10f);
            hsv[2] = Math.max(.50f, hsv[2]);
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Interpolates each channel linearly and drops alpha, so the result is opaque. Red 0 to 200 at
     * .5 gives 100.
     */
    private static int mix(int from, int to, float amount) {
        int red = Math.round(Color.red(from)
                + (Color.red(to) - Color.red(from)) * amount);
        int green = Math.round(Color.green(from)
                + (Color.green(to) - Color.green(from)) * amount);
        int blue = Math.round(Color.blue(from)
                + (Color.blue(to) - Color.blue(from)) * amount);
        return Color.rgb(red, green, blue);
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the player and any fade. Cancelling runs the end listener, which leaves only
        // `current`.
        if (movies != null) movies.detach();
        if (transition != null) transition.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePlayback();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePlayback();
    }

    @Override public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        updatePlayback();
    }

    /**
     * An immutable snapshot of one backdrop state whose shaders are built once here. CINEMA puts a
     * stronger glow near the top right; other styles use a weaker glow left of centre.
     */
    private static final class Frame {
        final int style, color;
        final Bitmap bitmap;
        final Shader glow, scrim;
        Frame(int style, int color, Bitmap bitmap) {
            this.style = style;
            this.color = color;
            this.bitmap = bitmap;
            // Alpha is stripped so each gradient stop's alpha can be OR-ed onto the same RGB.
            int base = color & 0x00FFFFFF;
            boolean cinema = style == HomeBackdropView.CINEMA;
            // Positions are fractions of the 480x270 canvas.
            float centerX = 480f * (cinema ? .8f : .32f);
            float centerY = 270f * (cinema ? .06f : .42f);
            float radius = 480f * (cinema ? .78f : .62f);
            int core = cinema ? 0xA6000000 : 0x5C000000;
            int middle = cinema ? 0x47000000 : 0x26000000;
            glow = new RadialGradient(centerX, centerY, radius,
                    new int[] {core | base, middle | base, base},
                    new float[] {0f, cinema ? .50f : .45f, 1f},
                    Shader.TileMode.CLAMP);
            // Darkening wash that deepens toward the bottom of the screen.
            scrim = new LinearGradient(0, 0, 0, 270f,
                    new int[] {0x18000000, 0x44000000, 0xC9000000},
                    new float[] {0f, .55f, 1f}, Shader.TileMode.CLAMP);
        }
    }

    /**
     * `bitmap` and `decoded` are filled in later by `show`, the first time the artwork is needed
     * in CINEMA style.
     */
    private static final class Artwork {
        final Drawable drawable;
        final int color;
        Bitmap bitmap;
        boolean decoded;
        Artwork(Drawable drawable, int color) {
            this.drawable = drawable;
            this.color = color;
        }
    }
}
