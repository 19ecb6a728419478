package com.privomex.launcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Full-screen "Abrindo" window shown while a guest app opens: its banner or icon, the loading
 * cube, a hint and a progress bar (indeterminate without a value), and a help button. It cannot be
 * cancelled; every setter may be called again with the same values.
 */
public final class OpeningAppDialog extends Dialog {
    private static final int GOLD = 0xffe3c07c;
    private static final int WHITE = 0xfff7f4ee;
    private static final int MUTED = 0xff93a0b4;

    private final ImageView banner;
    private final ImageView icon;
    private final TextView hint;
    private final ProgressBar progress;
    private Runnable onDiagnostics;

    public OpeningAppDialog(Context context, String appName) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setCancelable(false);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xf204070d);
        int pad = Math.round(24 * density);
        root.setPadding(pad, pad, pad, pad);

        banner = new ImageView(context);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.setVisibility(View.GONE);
        root.addView(banner, new LinearLayout.LayoutParams(Math.round(320 * density), Math.round(180 * density)));
        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        root.addView(icon, new LinearLayout.LayoutParams(Math.round(64 * density), Math.round(64 * density)));
        root.addView(new LuxLoadingView(context, true), new LinearLayout.LayoutParams(Math.round(70 * density), Math.round(80 * density)));

        TextView title = text(context, "Abrindo " + appName, 22, WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        hint = text(context, "", 14, MUTED);
        root.addView(hint);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(true);
        root.addView(progress, new LinearLayout.LayoutParams(Math.round(280 * density), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView help = text(context, "Ajuda e diagnóstico", 14, GOLD);
        help.setContentDescription("Ajuda e diagnóstico");
        help.setFocusable(true);
        help.setClickable(true);
        help.setPadding(pad / 2, pad / 3, pad / 2, pad / 3);
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(18 * density);
        outline.setStroke(Math.round(density), GOLD);
        help.setBackground(outline);
        help.setOnClickListener(v -> { if (onDiagnostics != null) onDiagnostics.run(); });
        root.addView(help, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(window, window.getDecorView());
            insets.hide(WindowInsetsCompat.Type.systemBars());
            insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /** The banner wins over the icon; both null while the artwork loads. */
    public void setArtwork(Drawable bannerArt, Drawable iconArt) {
        banner.setImageDrawable(bannerArt);
        banner.setVisibility(bannerArt != null ? View.VISIBLE : View.GONE);
        icon.setImageDrawable(bannerArt == null ? iconArt : null);
        icon.setVisibility(bannerArt == null && iconArt != null ? View.VISIBLE : View.GONE);
    }

    public void setStatus(String text, Integer percent) {
        hint.setText(text == null ? "" : text);
        progress.setIndeterminate(percent == null);
        if (percent != null) progress.setProgress(Math.max(0, Math.min(100, percent)));
    }

    public void setOnDiagnostics(Runnable action) {
        onDiagnostics = action;
    }

    private static TextView text(Context context, String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, Math.round(8 * context.getResources().getDisplayMetrics().density), 0, 0);
        return view;
    }
}
