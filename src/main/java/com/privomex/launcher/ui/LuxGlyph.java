/*
 * A Drawable that strokes one of several line icons, chosen by a type constant. Each icon is drawn
 * on a 24-unit grid that is scaled to the bounds. The constructor fixes the color and stroke style
 * and sets square bounds of the given size. draw() translates and scales the canvas, draws the
 * chosen figure with the single shared Paint, and then restores the canvas. INFO, and any value
 * with no branch of its own, falls through to the final circle figure.
 */
package com.privomex.launcher.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class LuxGlyph extends Drawable {
    static final int GRID = 0;
    static final int TOOLS = 1;
    static final int CHECK = 2;
    static final int SLIDERS = 3;
    static final int PLAY = 4;
    static final int SEARCH = 5;
    static final int HOME = 6;
    static final int CHEVRON = 7;
    static final int DOWNLOAD = 8;
    static final int INFO = 9;
    static final int TV = 10;
    static final int LOCK = 11;
    static final int STOP = 12;
    static final int CLEAN = 13;
    static final int TRASH = 14;
    static final int DEBUG = 15;
    static final int SETTINGS = 16;
    static final int POWER = 17;

    private final int type;
    /**
     * A single anti-aliased stroke paint is shared by every figure. SLIDERS switches it to fill
     * only for a moment.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The 1.7 stroke width is in grid units, so it scales with the size. At 48 px the scale is 2,
     * which draws about 3.4 px lines.
     */
    LuxGlyph(int type, int color, int sizePx) {
        this.type = type;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setBounds(0, 0, sizePx, sizePx);
    }

    @Override
    public void draw(Canvas canvas) {
        // The save and the restoreToCount below keep the translate and scale from leaking into the
        // caller's canvas.
        int restore = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Width and height are scaled separately, so non-square bounds stretch the figure.
        float scale = getBounds().width() / 24f;
        canvas.scale(scale, getBounds().height() / 24f);
        if (type == SEARCH) {
            canvas.drawCircle(10, 10, 6, paint);
            canvas.drawLine(15, 15, 21, 21, paint);
        } else if (type == GRID) {
            // Draws four 6-unit squares at (4,4), (4,14), (14,4) and (14,14).
            for (int x : new int[]{4, 14})
                for (int y : new int[]{4, 14})
                    canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
        } else if (type == HOME) {
            Path home = new Path();
            home.moveTo(3, 11);
            home.lineTo(12, 3);
            home.lineTo(21, 11);
            // moveTo starts a separate subpath, so the walls do not join the roof line.
            home.moveTo(6, 9);
            home.lineTo(6, 21);
            home.lineTo(18, 21);
            home.lineTo(18, 9);
            canvas.drawPath(home, paint);
        } else if (type == TV) {
            canvas.drawRoundRect(3, 6, 21, 19, 2, 2, paint);
            canvas.drawLine(8, 2, 12, 6, paint);
            canvas.drawLine(16, 2, 12, 6, paint);
        } else if (type == SETTINGS) {
            Path gear = new Path();
            // 32 points, one every 11.25 degrees, starting at the top. Points i%4 of 0 and 1 sit
            // on the outer radius and 2 and 3 on the inner one, which gives 8 teeth.
            for (int i = 0; i < 32; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 16;
                float radius = i % 4 < 2 ? 9.5f : 7.4f;
                float x = 12 + (float) Math.cos(angle) * radius;
                float y = 12 + (float) Math.sin(angle) * radius;
                if (i == 0) gear.moveTo(x, y);
                else gear.lineTo(x, y);
            }
            gear.close();
            canvas.drawPath(gear, paint);
            canvas.drawCircle(12, 12, 3f, paint);
        } else if (type == POWER) {
            // The 280 degree sweep starts at -50 degrees, leaving an 80 degree gap centered on the
            // top, where the vertical line is drawn.
            canvas.drawArc(4, 4, 20, 20, -50, 280, false, paint);
            canvas.drawLine(12, 2, 12, 12, paint);
        } else if (type == TOOLS) {
            canvas.drawLine(5, 20, 17, 8, paint);
            canvas.drawCircle(18, 6, 3, paint);
            canvas.drawLine(4, 5, 19, 20, paint);
            canvas.drawLine(3, 4, 7, 5, paint);
        } else if (type == CHECK) {
            canvas.drawCircle(12, 12, 9, paint);
            Path check = new Path();
            check.moveTo(7, 12);
            check.lineTo(10, 15);
            check.lineTo(17, 8);
            canvas.drawPath(check, paint);
        } else if (type == SLIDERS) {
            canvas.drawLine(3, 6, 21, 6, paint);
            canvas.drawLine(3, 12, 21, 12, paint);
            canvas.drawLine(3, 18, 21, 18, paint);
            // Fills the slider knobs, then switches back to stroke, because later draws reuse the
            // same paint.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(9, 6, 2.2f, paint);
            canvas.drawCircle(16, 12, 2.2f, paint);
            canvas.drawCircle(11, 18, 2.2f, paint);
            paint.setStyle(Paint.Style.STROKE);
        } else if (type == PLAY) {
            Path play = new Path();
            play.moveTo(8, 4);
            play.lineTo(20, 12);
            play.lineTo(8, 20);
            play.close();
            canvas.drawPath(play, paint);
        } else if (type == DOWNLOAD) {
            canvas.drawLine(12, 3, 12, 15, paint);
            Path arrow = new Path();
            arrow.moveTo(7, 10);
            arrow.lineTo(12, 15);
            arrow.lineTo(17, 10);
            canvas.drawPath(arrow, paint);
            canvas.drawLine(4, 20, 20, 20, paint);
            canvas.drawLine(4, 17, 4, 20, paint);
            canvas.drawLine(20, 17, 20, 20, paint);
        } else if (type == CHEVRON) {
            Path chevron = new Path();
            chevron.moveTo(9, 5);
            chevron.lineTo(16, 12);
            chevron.lineTo(9, 19);
            canvas.drawPath(chevron, paint);
        } else if (type == STOP) {
            canvas.drawRoundRect(5, 5, 19, 19, 2, 2, paint);
        } else if (type == CLEAN) {
            Path broom = new Path();
            broom.moveTo(14, 3);
            broom.lineTo(21, 10);
            broom.lineTo(10, 21);
            broom.lineTo(4, 21);
            broom.lineTo(1, 18);
            broom.close();
            canvas.drawPath(broom, paint);
            canvas.drawLine(8, 11, 15, 18, paint);
        } else if (type == TRASH) {
            canvas.drawLine(4, 6, 20, 6, paint);
            canvas.drawLine(9, 3, 15, 3, paint);
            Path bin = new Path();
            bin.moveTo(6, 6);
            bin.lineTo(7, 21);
            bin.lineTo(17, 21);
            bin.lineTo(18, 6);
            canvas.drawPath(bin, paint);
            canvas.drawLine(10, 10, 10, 17, paint);
            canvas.drawLine(14, 10, 14, 17, paint);
        } else if (type == DEBUG) {
            canvas.drawRoundRect(7, 7, 17, 21, 5, 5, paint);
            // A sweep from 180 to 360 degrees draws the upper half of the ellipse.
            canvas.drawArc(9, 2, 15, 10, 180, 180, false, paint);
            canvas.drawLine(12, 8, 12, 20, paint);
            // Draws three pairs of side legs, at y = 9, 14 and 19.
            for (int y : new int[]{9, 14, 19}) {
                canvas.drawLine(3, y, 7, y, paint);
                canvas.drawLine(17, y, 21, y, paint);
            }
        } else if (type == LOCK) {
            canvas.drawRoundRect(5, 11, 19, 21, 3, 3, paint);
            Path shackle = new Path();
            shackle.moveTo(8, 11);
            shackle.lineTo(8, 8);
            // The control point at (12,3) bows the shackle upward between its two legs.
            shackle.quadTo(12, 3, 16, 8);
            shackle.lineTo(16, 11);
            canvas.drawPath(shackle, paint);
            canvas.drawCircle(12, 15.5f, 1.2f, paint);
            canvas.drawLine(12, 16.7f, 12, 18.5f, paint);
        } else {
            canvas.drawCircle(12, 12, 9, paint);
            canvas.drawLine(12, 11, 12, 17, paint);
            canvas.drawCircle(12, 7, .6f, paint);
        }
        canvas.restoreToCount(restore);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is applied to the shared paint, so it affects every stroke.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the strokes cover only part of the bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
