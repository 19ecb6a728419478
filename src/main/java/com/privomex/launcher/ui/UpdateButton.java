/*
 * Draws a rounded, self-animating update button whose label, spoken description and accent color
 * follow one of five integer states. Callers change the state through setState, which refreshes
 * the text through updateCopy and redraws. onSizeChanged builds the bounds, clip path and gradient
 * that onDraw then uses. onDraw turns the time since attach into a pulse and a sweeping highlight,
 * and schedules its own next frame only while the view is attached, shown and focused; the
 * visibility and focus callbacks restart that loop by invalidating.
 */
package com.privomex.launcher.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class UpdateButton extends FrameLayout {
    /**
     * setState does not check its argument; any value outside 1..4 falls through every branch and
     * gets the IDLE text and colors.
     */
    public static final int IDLE = 0;
    public static final int CHECKING = 1;
    public static final int CURRENT = 2;
    public static final int AVAILABLE = 3;
    public static final int FAILED = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path clip = new Path();
    private final TextView label;
    private int state = IDLE;
    /**
     * Uptime when the view was attached; onDraw subtracts it, so the animation phase restarts on
     * each attach.
     */
    private long started;
    private boolean attached;
    /**
     * Built in onSizeChanged from the current width and height, and used by onDraw as the
     * background shader.
     */
    private Shader fill;
    private final float density = getResources().getDisplayMetrics().density;

    public UpdateButton(Context context, Typeface font) {
        super(context);
        // A FrameLayout skips onDraw by default, so without this none of the custom drawing
        // appears.
        setWillNotDraw(false);
        setId(View.generateViewId());
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setClipChildren(false);

        LuxLoadingView icon = new LuxLoadingView(context, true);
        LayoutParams iconParams = new LayoutParams(dp(32), dp(38), Gravity.START | Gravity.CENTER_VERTICAL);
        iconParams.leftMargin = dp(6);
        addView(icon, iconParams);

        label = new TextView(context);
        label.setTypeface(font);
        label.setTextSize(11);
        label.setTextColor(0xffddf0ff);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden from accessibility so that the frame's content description is the only text
        // announced.
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams labelParams = new LayoutParams(-1, -1);
        // 43dp is the icon's 6dp margin plus its 32dp width plus a 5dp gap.
        labelParams.leftMargin = dp(43);
        labelParams.rightMargin = dp(10);
        addView(label, labelParams);

        // Applies the IDLE text now, because setState returns early when the state does not
        // change.
        updateCopy();
    }

    public void setState(int next) {
        // The early return also avoids sending repeated accessibility events for the same state.
        if (state == next) return;
        state = next;
        updateCopy();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        invalidate();
    }

    private void updateCopy() {
        String text = state == CHECKING
                ? "Verificando…"
                : state == AVAILABLE
                    ? "Nova versão"
                    : state == CURRENT
                        ? "Atualizado"
                        : state == FAILED
                            ? "Tentar de novo"
                            : "Atualizações";
        label.setText(text);
        setContentDescription(state == CHECKING
                ? "Verificando atualizações do LUX ISO"
                : state == AVAILABLE
                    ? "Nova versão do LUX ISO disponível. Abrir atualização"
                    : state == CURRENT
                        ? "LUX ISO atualizado. Verificar novamente"
                        : state == FAILED
                            ? "Não foi possível verificar. Tentar novamente"
                            : "Verificar atualizações do LUX ISO");
        label.setTextColor(state == AVAILABLE ? 0xffffdea0 : state == FAILED ? 0xffffc7b5 : 0xffddf0ff);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The 1dp inset keeps strokes centered on the border inside the view; the 2dp focus stroke
        // reaches exactly to the edge.
        bounds.set(dp(1), dp(1), w - dp(1), h - dp(1));
        clip.reset();
        clip.addRoundRect(bounds, dp(15), dp(15), Path.Direction.CW);
        fill = new LinearGradient(0, 0, w, h,
                new int[]{0xff182d49, 0xff0b162a, 0xff111d33},
                null,
                Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Honour the system "remove animations" setting by freezing the effects.
        boolean animate = Build.VERSION.SDK_INT < 26
                || ValueAnimator.areAnimatorsEnabled();
        // Elapsed seconds. With animations off, t is fixed at 1.5, which gives pulse = 0.5 +
        // 0.5·sin(2.85) ≈ 0.64.
        float t = animate ? (SystemClock.uptimeMillis() - started) / 1000f : 1.5f;
        // Oscillates between 0 and 1, with a period of about 3.3 s (2π / 1.9).
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 1.9f);
        int accent = state == AVAILABLE
                ? 0xffffd58b
                : state == FAILED ? 0xffffab91 : 0xff8cc8ff;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(fill);
        paint.setAlpha(255);
        canvas.drawRoundRect(bounds, dp(15), dp(15), paint);
        paint.setShader(null);

        canvas.save();
        canvas.clipPath(clip);
        // The sweep position repeats every 1.3 s while CHECKING and every 5 s otherwise, so the
        // highlight moves faster during a check.
        float sweep = animate
                ? ((t / (state == CHECKING ? 1.3f : 5f)) % 1f)
                : .2f;
        // Runs from -20dp to width+20dp, so the 10dp bar starts and ends fully hidden. For
        // example, with a 200dp width and sweep 0.5, x = -20 + 240·0.5 = 100dp.
        float x = -dp(20) + (getWidth() + dp(40)) * sweep;
        paint.setColor(accent);
        paint.setAlpha(state == CHECKING ? 38 : 12);
        canvas.drawRect(x, 0, x + dp(10), getHeight(), paint);
        paint.setAlpha(state == CHECKING ? 70 : 24);
        canvas.drawRect(x + dp(4), 0, x + dp(6), getHeight(), paint);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(accent);
        paint.setStrokeWidth(dp(isFocused() ? 2 : 1));
        // When not focused, the border alpha pulses between 120 and 185.
        paint.setAlpha(isFocused() ? 255 : (int) (120 + 65 * pulse));
        canvas.drawRoundRect(bounds, dp(15), dp(15), paint);
        // A second, wider and fainter stroke forms a glow around the border.
        paint.setStrokeWidth(dp(4));
        paint.setAlpha((int) (10 + 14 * pulse));
        canvas.drawRoundRect(bounds, dp(15), dp(15), paint);

        paint.setStyle(Paint.Style.FILL);
        if (state == AVAILABLE || state == CHECKING) {
            paint.setAlpha((int) (24 + 35 * pulse));
            // Indicator dot in the top-right corner: a pulsing halo and then a solid core.
            canvas.drawCircle(getWidth() - dp(6), dp(6), dp(6), paint);
            paint.setAlpha(255);
            canvas.drawCircle(getWidth() - dp(6), dp(6), dp(2.5f), paint);
        }
        if (isPressed()) {
            paint.setColor(0xffffffff);
            paint.setAlpha(22);
            canvas.drawRoundRect(bounds, dp(15), dp(15), paint);
        }
        // Reschedules a frame about every 66 ms (about 15 fps) only under all these conditions, so
        // hidden or unfocused buttons stop animating.
        if (attached && animate && isShown() && getWindowVisibility() == VISIBLE && hasWindowFocus()) {
            postInvalidateDelayed(66);
        }
    }

    /**
     * onDraw reads isPressed and isFocused, so any state change needs a redraw.
     */
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        started = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) invalidate();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) invalidate();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) invalidate();
    }

    /**
     * Makes accessibility services announce this view as a button.
     */
    @Override public CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }

    private int dp(float value) {
        // Rounds to whole pixels. For example, at density 2.75, dp(2.5f) = round(6.875) = 7.
        return Math.round(value * density);
    }
}
