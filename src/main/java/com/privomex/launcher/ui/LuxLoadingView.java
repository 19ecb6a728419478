/*
 * Draws an animated loading emblem from vector artwork that the constructor reads once from a JSON
 * asset into Group and Shape objects. Each Shape holds a path, an optional solid or gradient fill
 * and an optional stroke; each Group keeps the union of its shapes' bounds as a pivot. onDraw
 * works out every position and opacity from seconds elapsed since attach, then schedules its own
 * next frame. A single Paint is reused and reconfigured for every draw call, so each step sets the
 * shader, style and alpha it needs.
 */
package com.privomex.launcher.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.core.graphics.PathParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LuxLoadingView extends View {
    /**
     * One row per group at indices 1 to 4: start x and y offset, start rotation in degrees, then
     * the start and end seconds of that group's assembly ramp.
     */
    private static final float[][] PARTS = {
            {-120f, 50f, -20f, 0.00f, 0.95f}, {-70f, -100f, 25f, 0.15f, 1.10f},
            {110f, -80f, -18f, 0.05f, 1.18f}, {10f, 120f, 40f, 0.32f, 1.28f}
    };
    /**
     * Drawing order of the JSON groups. Index 0 is drawn as is, indices 1 to 4 fly in using PARTS,
     * and indices 5 and up are traced progressively.
     */
    private static final String[] ORDER = {"base", "a3", "a2", "a1", "a4", "n1", "n2", "n3"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Group> groups = new ArrayList<>();
    private final Shader flare = new RadialGradient(235, 200, 130,
            new int[]{0xd98cc8ff, 0x403b8dff, 0x003b8dff}, new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP);
    private final Shader beam = new LinearGradient(0, 40, 0, 290,
            new int[]{0x009fd2ff, 0xd9cfe8ff, 0x009fd2ff}, new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP);
    private long started;
    private boolean active;
    private final boolean compact;

    public LuxLoadingView(Context context) {
        this(context, false);
    }

    public LuxLoadingView(Context context, boolean compact) {
        super(context);
        this.compact = compact;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The asset is read fully into memory before parsing. Any read or parse failure, or a
        // missing group, becomes an IllegalStateException, so the view cannot be built without its
        // artwork.
        try (InputStream input = context.getAssets().open("lux_iso_loader.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) >= 0;) output.write(buffer, 0, count);
            JSONObject root = new JSONObject(output.toString("UTF-8"));
            for (String name : ORDER)
                groups.add(new Group(name, root.getJSONObject("groups").getJSONArray(name), root.getJSONObject("gradients")));
        } catch (Exception error) {
            throw new IllegalStateException("LUX loading artwork unavailable", error);
        }
    }

    private static final class Group {
        final List<Shape> shapes = new ArrayList<>();
        final RectF bounds = new RectF();
        Group(String name, JSONArray nodes, JSONObject gradients) throws Exception {
            for (int i = 0; i < nodes.length(); i++) {
                Shape shape = new Shape(nodes.getJSONObject(i), gradients);
                shapes.add(shape);
                RectF shapeBounds = new RectF();
                shape.path.computeBounds(shapeBounds, true);
                // The first shape seeds the bounds and later shapes grow them by union, so the
                // centre used as the rotation and scale pivot covers the whole group.
                if (i == 0) bounds.set(shapeBounds);
                else bounds.union(shapeBounds);
            }
        }
    }

    private static final class Shape {
        final Path path, segment = new Path();
        final PathMeasure measure;
        final Integer fill, stroke;
        final Shader gradient;
        final float strokeWidth, strokeAlpha;
        Shape(JSONObject node, JSONObject gradients) throws Exception {
            if (node.getString("tag").equals("path")) path = PathParser.createPathFromPathData(node.getString("d"));
            else {
                path = new Path();
                // Numbers are read in x,y pairs split on spaces or commas; the first pair starts
                // the outline and the path is closed back to it.
                String[] points = node.getString("points").trim().split("[ ,]+");
                for (int i = 0; i < points.length; i += 2) {
                    float x = Float.parseFloat(points[i]), y = Float.parseFloat(points[i + 1]);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
            }
            measure = new PathMeasure(path, false);
            String fillName = node.optString("fill", "none");
            if (fillName.startsWith("url(#")) {
                // Opaque white keeps the non-null fill check true, so the fill is drawn through
                // the gradient shader with only the group opacity applied as alpha.
                fill = 0xffffffff;
                // Strips the leading "url(#" and the trailing ")" to get the gradient's key.
                JSONObject gradientSpec = gradients.getJSONObject(fillName.substring(5, fillName.length() - 1));
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                JSONArray stops = gradientSpec.getJSONArray("stops");
                int[] colors = new int[stops.length()];
                float[] offsets = new float[stops.length()];
                for (int i = 0; i < stops.length(); i++) {
                    JSONObject stop = stops.getJSONObject(i);
                    // Stop opacity becomes the alpha byte above the parsed RGB, e.g. an opacity of
                    // 0.5 gives round(127.5) = 128.
                    colors[i] = (Math.round((float) stop.optDouble("stop-opacity", 1.0) * 255f) << 24)
                            | (parseColor(stop.getString("stop-color")) & 0xffffff);
                    offsets[i] = Float.parseFloat(stop.getString("offset"));
                }
                // Gradient endpoints are fractions of the path bounds, e.g. x1 = 0 and x2 = 1 over
                // bounds with left 10 and width 50 run from x 10 to x 60.
                gradient = new LinearGradient(bounds.left + (float) gradientSpec.getDouble("x1") * bounds.width(), bounds.top + (float) gradientSpec.getDouble("y1") * bounds.height(), bounds.left + (float) gradientSpec.getDouble("x2") * bounds.width(), bounds.top + (float) gradientSpec.getDouble("y2") * bounds.height(), colors, offsets, Shader.TileMode.CLAMP);
            } else {
                fill = fillName.equals("none") ? null : parseColor(fillName);
                gradient = null;
            }
            stroke = node.has("stroke") ? parseColor(node.getString("stroke")) : null;
            strokeWidth = (float) node.optDouble("stroke-width", 1.0);
            strokeAlpha = (float) node.optDouble("stroke-opacity", 1.0);
        }
    }

    private static int parseColor(String value) {
        // Expands the four-character short form, e.g. "#abc" becomes "#aabbcc", before handing it
        // to Color.parseColor.
        if (value.length() == 4) value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
        return Color.parseColor(value);
    }
    /**
     * Each attach resets the clock, so the intro plays again, and starts the self-scheduling draw
     * loop.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); active = true; started = SystemClock.uptimeMillis(); invalidate(); }
    /**
     * Clearing active stops onDraw from posting further frames.
     */
    @Override protected void onDetachedFromWindow() { active = false; super.onDetachedFromWindow(); }
    /**
     * onDraw stops posting frames while hidden, so becoming visible again needs a fresh invalidate
     * to restart the loop.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (visibility == View.VISIBLE) invalidate(); }
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) invalidate();
    }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean motionEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
        // With animators disabled, time stays at 3.9 s, past every intro ramp, so one static final
        // frame is drawn. loopMix moves from intro values to looping values between 2.25 s and
        // 2.95 s.
        float t = motionEnabled ? (SystemClock.uptimeMillis() - started) / 1000f : 3.9f, introEase = ease(progress(t, 0f, 0.22f)), loopT = Math.max(0f, t - 2.9f), loopMix = progress(t, 2.25f, 2.95f);
        // Fits a 280 by 320 design box into the view and centres it, e.g. a 560 by 640 view gives
        // scale 2 with zero offsets.
        float scale = Math.min(getWidth() / 280f, getHeight() / 320f);
        canvas.save(); canvas.translate((getWidth() - 280f * scale) / 2f, (getHeight() - 320f * scale) / 2f); canvas.scale(scale, scale); canvas.translate(-95f, -40f);
        float flareOpacity = mix(0.88f * sinPi(progress(t, 1.35f, 2.55f)), 0.58f + 0.2f * (float) Math.sin(loopT * 1.9f), loopMix);
        paint.setStyle(Paint.Style.FILL); paint.setShader(flare); paint.setAlpha(alpha(flareOpacity * introEase)); canvas.drawCircle(235, 200, 130, paint);
        float beamOpacity = mix(0.95f * sinPi(progress(t, 1.05f, 2.45f)), 0.72f + 0.18f * (float) Math.sin(loopT * 2.2f), loopMix);
        float beamGrowth = mix(0.2f + 0.9f * progress(t, 1.05f, 1.6f), 1.08f + 0.08f * (float) Math.sin(loopT * 1.8f), loopMix);
        // Stretches the beam vertically about its top edge at y 40, so growth lengthens it
        // downward.
        canvas.save(); canvas.translate(235f, 40f); canvas.scale(1f, beamGrowth); canvas.translate(-235f, -40f);
        // A wider, faint rectangle at a quarter of the beam opacity sits behind the narrow
        // full-opacity one.
        paint.setShader(beam); paint.setAlpha(alpha(0.25f * beamOpacity * introEase)); canvas.drawRect(227f, 40f, 243f, 290f, paint);
        paint.setAlpha(alpha(beamOpacity * introEase)); canvas.drawRect(230f, 40f, 240f, 290f, paint); canvas.restore();
        float bobAmount, bobScale;
        // Before 2.9 s the bob amplitude ramps in between 2.3 s and 2.8 s; afterwards it follows
        // loopT at full strength.
        if (t < 2.9f) { bobAmount = 1.3f * (float) Math.sin(t * 1.9f); bobScale = progress(t, 2.3f, 2.8f); }
        else { bobAmount = 1.7f * (float) Math.sin(loopT * 1.35f); bobScale = 1f; }
        canvas.translate(0f, bobAmount * bobScale);
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            Group group = groups.get(groupIndex); float groupOpacity = introEase, draw = 1f; canvas.save();
            if (groupIndex >= 1 && groupIndex <= 4) {
                // Example for group 1 at t = 0.475 s: progress is 0.5, ease gives 0.875, reverse
                // is 0.125, so the offset is (-15, 6.25), the rotation is -2.5 degrees and the
                // scale is 0.9625.
                float[] part = PARTS[groupIndex - 1]; float assemble = ease(progress(t, part[3], part[4])), reverse = 1f - assemble;
                canvas.translate(part[0] * reverse, part[1] * reverse);
                canvas.translate(group.bounds.centerX(), group.bounds.centerY()); canvas.rotate(part[2] * reverse); canvas.scale(0.7f + 0.3f * assemble, 0.7f + 0.3f * assemble); canvas.translate(-group.bounds.centerX(), -group.bounds.centerY());
                // Opacity reaches full once assembly passes one third.
                groupOpacity = Math.min(1f, 3f * assemble) * introEase;
            } else if (groupIndex >= 5) {
                // Each traced group starts 0.16 s after the previous one and takes 0.95 s to
                // finish tracing.
                float nodeT = groupIndex - 5, growth = ease(progress(t, 1f + 0.16f * nodeT, 1.95f + 0.16f * nodeT));
                draw = growth;
                // Traced groups stay hidden until tracing begins, then pulse gently once the loop
                // takes over.
                groupOpacity = (growth > 0f ? mix(1f, 0.86f + 0.14f * (float) Math.sin(loopT * 2.7f + nodeT * 0.6f), loopMix) : 0f) * introEase;
            }
            for (Shape shape : group.shapes) drawShape(canvas, shape, groupOpacity, draw, groupIndex >= 5);
            canvas.restore();
        } canvas.restore();
        if (active && motionEnabled && isShown() && getWindowVisibility() == View.VISIBLE
                && (!compact || hasWindowFocus())) {
            // Compact mode redraws about every 66 ms and only while its window has focus;
            // otherwise it redraws on every animation frame.
            if (compact) postInvalidateDelayed(66L);
            else postInvalidateOnAnimation();
        }
    }

    private void drawShape(Canvas canvas, Shape shape, float opacity, float progress, boolean sequential) {
        if (opacity <= 0f) return; Path path = shape.path;
        // Shows only the leading fraction of the outline's length, reusing the shape's own segment
        // path to avoid allocating one each frame.
        if (sequential && progress < 1f) { shape.segment.reset(); shape.measure.getSegment(0f, shape.measure.getLength() * progress, shape.segment, true); path = shape.segment; }
        paint.setShader(shape.gradient); paint.setStyle(Paint.Style.FILL);
        if (shape.fill != null) { paint.setColor(shape.fill); paint.setAlpha(alpha(opacity)); canvas.drawPath(path, paint); }
        // Traced strokes first get three wide halo passes, 12, 8 and 4 units wider at 7% opacity,
        // before the normal stroke at its own width and opacity.
        if (shape.stroke != null) { paint.setShader(null); paint.setColor(shape.stroke); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); if (sequential) { for (int i = 3; i >= 1; i--) { paint.setStrokeWidth(shape.strokeWidth + i * 4f); paint.setAlpha(alpha(opacity * 0.07f)); canvas.drawPath(path, paint); } } paint.setStrokeWidth(shape.strokeWidth); paint.setAlpha(alpha(opacity * shape.strokeAlpha)); canvas.drawPath(path, paint); }
        // Resets the shader so the next draw call on the shared Paint does not inherit this
        // shape's gradient.
        paint.setShader(null);
    }
    /**
     * Linear ramp clamped to 0..1, e.g. progress(1.5, 1, 2) is 0.5.
     */
    private static float progress(float value, float min, float max) { return Math.max(0f, Math.min(1f, (value - min) / (max - min))); }
    /**
     * Cubic ease-out: fast start, slow finish, e.g. ease(0.5) is 0.875.
     */
    private static float ease(float value) { return 1f - (float) Math.pow(1f - value, 3.0); }
    private static float sinPi(float value) { return (float) Math.sin(value * Math.PI); }
    /**
     * Clamps to 0..1 before scaling, so overshooting mixes or negative sines still give a valid
     * alpha from 0 to 255.
     */
    private static int alpha(float value) { return Math.round(Math.max(0f, Math.min(1f, value)) * 255f); }
    private static float mix(float start, float end, float blend) { return start * (1f - blend) + end * blend; }
}
