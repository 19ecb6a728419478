/*
 * Cycles through JPEG backgrounds listed in an asset catalog, decoding one at a time on a shared
 * background thread and fading the owner view between them. `setActive` starts or stops the cycle.
 * `loadNext` submits a decode, and `accept` receives the bitmap back on the main handler. `accept`
 * then starts an 1800 ms cross-fade, or a 450 ms entrance for the first image, and schedules the
 * next load 18 s after it settles. The shown index is saved to preferences, so a fresh start
 * resumes there. A generation counter makes results from an earlier active period be discarded.
 */
package com.privomex.launcher.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decodes one bundled background at a time and cross-fades directly to the
 * next.
 */
final class ImdbBackgroundPlayer {
    private static final String TAG = "LUX-Backdrop";
    private static final long FADE_MS = 1800;
    private static final long ENTRANCE_MS = 450;
    private static final long INTERVAL_MS = 18000;

    /** One reusable low-priority daemon thread decodes the backgrounds. */
    private static final ExecutorService DECODER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(() -> {
                    android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }, "LUX-BackdropDecode");
                t.setDaemon(true);
                return t;
            });
    private final View owner;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG);
    private final RectF destination = new RectF();
    private final boolean lowRam;
    /**
     * Stays null until the first accepted image; after that the catalog is not read again.
     */
    private List<String> slides;
    private Bitmap current;
    private Bitmap incoming;
    private ValueAnimator transition;
    private ValueAnimator entrance;
    private Future<?> decoding;
    /**
     * -1 until an image has been shown.
     */
    private int index = -1;
    private int incomingIndex = -1;
    private float progress = 1f;
    private float entranceProgress = 1f;
    private boolean active;
    private boolean loading;
    // A background decode can finish after a pause or detach. Each resume/pause
    // boundary bumps the generation so that stale results are dropped.
    private int generation;
    /**
     * A single instance, so `removeCallbacks` can cancel the pending advance.
     */
    private final Runnable advance = this::loadNext;

    ImdbBackgroundPlayer(View owner) {
        this.owner = owner;
        context = owner.getContext().getApplicationContext();
        // A missing activity service is treated as not low-RAM.
        preferences = context.getSharedPreferences("lux-clean-home", Context.MODE_PRIVATE);
        ActivityManager activity = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        lowRam = activity != null && activity.isLowRamDevice();
    }

    /**
     * Does nothing unless the state changes. Every change bumps the generation, drops the pending
     * advance and interrupts any decode in flight.
     */
    void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        generation++;
        main.removeCallbacks(advance);
        if (decoding != null) decoding.cancel(true);
        decoding = null;
        loading = false;
        if (!this.active) {
            // The field is cleared before `cancel`, so the end listener's identity check returns
            // early. Pausing then completes the fade by hand: the incoming image becomes current
            // and its index is saved.
            if (transition != null) {
                ValueAnimator old = transition;
                transition = null;
                old.cancel();
                settleIncoming();
            }
            if (entrance != null) {
                ValueAnimator old = entrance;
                entrance = null;
                old.cancel();
                entranceProgress = 1f;
                shown();
            }
            Log.d(TAG, "paused");
        } else {
            Log.d(TAG, "resumed");
            // On resume, a fresh load starts at once if there is no image; otherwise the current
            // one stays up for a full interval.
            if (current == null) loadNext();
            else main.postDelayed(advance, INTERVAL_MS);
        }
    }

    /**
     * Only the references are dropped. `hasImage` becomes false, and the next activation starts
     * again from the saved index.
     */
    void detach() {
        setActive(false);
        incoming = null;
        current = null;
    }

    boolean hasImage() { return current != null; }
    float opacity() { return entranceProgress; }

    /**
     * The current image is drawn opaque and the incoming one on top at `progress` alpha. Nothing
     * is drawn while the owner has no size.
     */
    void draw(Canvas canvas) {
        if (current == null || owner.getWidth() == 0 || owner.getHeight() == 0) return;
        drawImage(canvas, current, 255);
        if (incoming != null) {
            drawImage(canvas, incoming, Math.round(progress * 255f));
        }
        paint.setAlpha(255);
    }

    /**
     * For example, a 1920×1080 bitmap in a 1280×800 view gets scale max(.667, .741) = .741. That
     * gives 1422×800, placed at left -71.
     */
    private void drawImage(Canvas canvas, Bitmap bitmap, int alpha) {
        // Scale to cover the whole view and center the crop.
        float scale = Math.max(owner.getWidth() / (float) bitmap.getWidth(),
                owner.getHeight() / (float) bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (owner.getWidth() - width) / 2f;
        float top = (owner.getHeight() - height) / 2f;
        destination.set(left, top, left + width, top + height);
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, destination, paint);
    }

    /**
     * A fresh start uses the saved slide, with negative values treated as 0; otherwise it uses the
     * slide after the current one. `serial` pins the generation, so results landing after a pause
     * are discarded.
     */
    private void loadNext() {
        if (!active || loading) return;
        loading = true;
        int serial = generation;
        int first = current == null ? Math.max(0, preferences.getInt("imdb-slide", 0))
                : index + 1;
        List<String> knownSlides = slides;
        decoding = DECODER.submit(() -> {
            try {
                // On the first load the catalog is read on the decoder thread.
                List<String> files = knownSlides == null ? readCatalog() : knownSlides;
                for (int offset = 0; offset < files.size(); offset++) {
                    // Interrupted by `cancel(true)` in `setActive`.
                    if (Thread.currentThread().isInterrupted()) return;
                    // Wraps around the list. With 5 files and `first` 7, the candidates tried are
                    // 2, 3, 4, 0, 1.
                    int candidate = (Math.floorMod(first, files.size()) + offset) % files.size();
                    Bitmap decoded;
                    try {
                        decoded = decode(files.get(candidate));
                        if (decoded == null) continue;
                    } catch (IOException unreadableArtwork) {
                        Log.w(TAG, "Skipping an unreadable background", unreadableArtwork);
                        continue;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        decoded.recycle();
                        return;
                    }
                    main.post(() -> accept(serial, files, candidate, decoded));
                    return;
                }
                // Reached only when every file failed to decode, which sends control to the
                // failure path.
                throw new IOException("No readable background in the collection");
            } catch (Exception | OutOfMemoryError failure) {
                Log.w(TAG, "Keeping the current background", failure);
                main.post(() -> {
                    if (generation != serial) return;
                    loading = false;
                    // Retry a failed decode after a longer pause.
                    if (active) main.postDelayed(advance, 60000L);
                });
            }
        });
    }

    /**
     * A stale or inactive result is recycled and otherwise ignored.
     */
    private void accept(int serial, List<String> files, int slide, Bitmap bitmap) {
        if (!active || generation != serial) {
            bitmap.recycle();
            return;
        }
        slides = files;
        loading = false;
        decoding = null;
        boolean first = current == null;
        // `areAnimatorsEnabled` exists only from API 26, so older devices always animate.
        boolean animate = Build.VERSION.SDK_INT < 26
                || ValueAnimator.areAnimatorsEnabled();
        // Later images cross-fade. The first image, or any image when animators are off, is
        // swapped in directly.
        if (!first && animate) {
            incoming = bitmap;
            incomingIndex = slide;
            progress = 0f;
            Log.d(TAG, "transition " + slides.get(index) + " -> "
                    + slides.get(incomingIndex) + " duration=" + FADE_MS);
            transition = ValueAnimator.ofFloat(0f, 1f).setDuration(FADE_MS);
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            transition.addUpdateListener(animation -> {
                progress = (Float) animation.getAnimatedValue();
                owner.invalidate();
            });
            transition.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator finished) {
                    // Ignores the end of an animator that `setActive` already replaced or
                    // cancelled.
                    if (transition != finished) return;
                    transition = null;
                    settleIncoming();
                    // The next load is scheduled only after the fade ends, so the interval counts
                    // from when the image is fully shown.
                    if (active) main.postDelayed(advance, INTERVAL_MS);
                }
            });
            transition.start();
        } else {
            current = bitmap;
            index = slide;
            if (first && animate) {
                entranceProgress = 0f;
                entrance = ValueAnimator.ofFloat(0f, 1f).setDuration(ENTRANCE_MS);
                entrance.setInterpolator(new AccelerateDecelerateInterpolator());
                entrance.addUpdateListener(animation -> {
                    entranceProgress = (Float) animation.getAnimatedValue();
                    owner.invalidate();
                });
                entrance.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator finished) {
                        if (entrance != finished) return;
                        entrance = null;
                        entranceProgress = 1f;
                        shown();
                        if (active) main.postDelayed(advance, INTERVAL_MS);
                    }
                });
                Log.d(TAG, "entrance " + slides.get(index) + " duration=" + ENTRANCE_MS);
                entrance.start();
            } else {
                // Without animation the image is final at once, and the owner is asked to redraw.
                entranceProgress = 1f;
                shown();
                main.postDelayed(advance, INTERVAL_MS);
                owner.invalidate();
            }
        }
    }

    /**
     * Promotes the incoming image to current, saves its index and redraws. Does nothing if no fade
     * is pending.
     */
    private void settleIncoming() {
        if (incoming == null) return;
        current = incoming;
        index = incomingIndex;
        incoming = null;
        progress = 1f;
        shown();
        owner.invalidate();
    }

    private void shown() {
        // `apply` writes asynchronously, so this runs on the main thread without waiting on
        // storage.
        preferences.edit().putInt("imdb-slide", index).apply();
        Log.d(TAG, "shown " + slides.get(index));
    }

    /**
     * Rejects a catalog over 64 KiB, more than 12 entries, an empty list, or any file name outside
     * lowercase letters, digits and hyphens plus `.jpg`. Names therefore cannot contain path
     * separators. The result is unmodifiable because it is shared across threads.
     */
    private List<String> readCatalog() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets()
                .open("imdb-backgrounds/catalog.json")) {
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1;) {
                bytes.write(chunk, 0, read);
                if (bytes.size() > 64 * 1024) throw new IOException("Background catalog too large");
            }
        }
        JSONArray array = new JSONObject(new String(bytes.toByteArray(),
                StandardCharsets.UTF_8)).getJSONArray("slides");
        if (array.length() > 12) throw new IOException("Background collection exceeds 12 images");
        List<String> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            String file = array.getJSONObject(index).getString("file");
            if (!file.matches("[a-z0-9-]+\\.jpg")) {
                throw new IOException("Invalid background filename");
            }
            result.add(file);
        }
        if (result.isEmpty()) throw new IOException("Empty background catalog");
        return Collections.unmodifiableList(result);
    }

    /**
     * Reads the image size first, then decodes with a power-of-two sample size that fits the pixel
     * budget. Null means the file could not be read, and the caller skips it.
     */
    private Bitmap decode(String file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getAssets().open("imdb-backgrounds/" + file)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
        // Low-RAM devices get a smaller pixel budget.
        bounds.inSampleSize = 1;
        long budget = lowRam ? 400_000L : 1_300_000L;
        // Halves both sides until the pixel count fits the budget. For 3840×2160, a sample size of
        // 2 gives 2,073,600 pixels, still too many, so the normal budget settles at 4 (518,400).
        // The low-RAM budget goes on to 8 (129,600).
        while ((long) bounds.outWidth * bounds.outHeight
                / bounds.inSampleSize / bounds.inSampleSize > budget) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = context.getAssets().open("imdb-backgrounds/" + file)) {
            return BitmapFactory.decodeStream(input, null, bounds);
        }
    }
}
