package com.privomex.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A frosted "glass" tile: a translucent gradient fill, a halo of stacked ring bands
 * around it, a top-bright specular band and a faint rim.
 */
public class GlassView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint specular = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int glowRgb = 0xffffff;
    private int glowAlpha = 0x30;
    private final float density;
    private float radius;

    public GlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        radius = 20f * density;
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(1.5f * density);
        rim.setColor(0xccffffff);
        glow.setStyle(Paint.Style.STROKE);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /** Tints the halo behind the glass (ARGB); 0 restores the neutral white halo and rim. */
    void setAccent(int argb) {
        // Zero is the reset value, so fully transparent black cannot be used as an accent.
        if (argb == 0) {
            glowRgb = 0xffffff;
            glowAlpha = 0x30;
            rim.setColor(0xccffffff);
        } else {
            int r = (argb >> 16) & 0xff;
            int gr = (argb >> 8) & 0xff;
            int b = argb & 0xff;
            // The accent's alpha byte is discarded; the halo's alpha comes from glowAlpha alone.
            glowRgb = argb & 0xffffff;
            glowAlpha = 0x70;
            // A rim pulled toward white so a saturated icon colour still reads as a bright edge.
            int rr = (r + 510) / 3;
            int gg = (gr + 510) / 3;
            int bb = (b + 510) / 3;
            // Each channel is blended 1:2 with white, so 0 becomes 170 and 0x80 becomes 212. The
            // rim alpha is always 0xe6.
            rim.setColor(0xe6000000 | (rr << 16) | (gg << 8) | bb);
        }
        invalidate();
    }

    void setRadius(float dp) {
        radius = dp;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Translucent white fill fading toward the bottom; the specular band covers the top 45%.
        fill.setShader(new LinearGradient(0, 0, 0, h, 0x3dffffff, 0x12ffffff, Shader.TileMode.CLAMP));
        specular.setShader(new LinearGradient(0, 0, 0, h * 0.45f, 0x66ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas canvas) {
        // The inset leaves a 6dp margin inside the view bounds for the halo rings to occupy.
        float inset = 6f * density;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Halo as stacked ring bands of constant stroke width whose alpha fades
        // out with distance from the pane.
        final int bands = 12;
        float ringWidth = inset / bands;
        // The extra half pixel overlaps neighbouring rings so no hairline gaps show between them.
        glow.setStrokeWidth(ringWidth + 0.5f);
        for (int i = 0; i < bands; i++) {
            float out = (i + 0.5f) * ringWidth;
            // Alpha falls linearly by band. With glowAlpha 0x70 (112), band 0 is 112 and band 11
            // is round(112/12) = 9.
            glow.setColor((Math.round(glowAlpha * (1f - (float) i / bands)) << 24) | glowRgb);
            // The corner radius grows with the offset so each ring stays concentric with the pane.
            canvas.drawRoundRect(rect.left - out, rect.top - out, rect.right + out, rect.bottom + out,
                    radius + out, radius + out, glow);
        }
        canvas.drawRoundRect(rect, radius, radius, fill);
        // Top-bright specular band: the pane catches the light near its top edge.
        canvas.save();
        // The clip matches the specular gradient's 45% length, so the band stops where its
        // gradient fades out.
        canvas.clipRect(rect.left, rect.top, rect.right, rect.top + rect.height() * 0.45f);
        canvas.drawRoundRect(rect, radius, radius, specular);
        canvas.restore();
        canvas.drawRoundRect(rect, radius, radius, rim);
    }
}
