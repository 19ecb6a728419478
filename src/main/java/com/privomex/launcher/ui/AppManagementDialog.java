package com.privomex.launcher.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with the Gerenciar actions for one app: stop, repair, clear data
 * and uninstall, with DPAD focus handling and keyboard activation.
 */
final class AppManagementDialog extends Dialog {
    private static final int GOLD = 0xffe3c07c;
    private static final int WHITE = 0xfff7f4ee;
    private static final int MUTED = 0xff93a0b4;
    private static final int LINE = 0xff26313f;

    private final Typeface font;
    private final float density;
    private final boolean compact;
    private boolean activationArmed;

    AppManagementDialog(
            View parent,
            String appName,
            Drawable icon,
            Typeface font,
            Runnable stop,
            Runnable repair,
            Runnable clear,
            Runnable uninstall,
            Runnable dismissed) {
        // Compact is chosen when the parent's height in dp is under 470. For example, 1000px at
        // density 2.5 is 400dp, so the dialog is compact. A parent not yet laid out reports 0, so
        // the display height is used instead.
        super(parent.getContext());
        this.font = font;
        density = parent.getResources().getDisplayMetrics().density;
        int parentHeight = parent.getHeight() > 0 ? parent.getHeight() :
                parent.getResources().getDisplayMetrics().heightPixels;
        compact = parentHeight / density < 470f;

        // Window features must be requested before setContentView; Android rejects the request
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        LinearLayout root = column();
        root.setPadding(dp(compact ? 20 : 26), dp(compact ? 16 : 22),
                dp(compact ? 20 : 26), dp(compact ? 14 : 20));
        root.setBackground(surface(0xff101927, 0xff324054, 18));

        View accent = new View(getContext());
        accent.setBackground(surface(GOLD, GOLD, 2));
        LinearLayout.LayoutParams accentLp = new LinearLayout.LayoutParams(dp(42), dp(3));
        accentLp.bottomMargin = dp(compact ? 10 : 16);
        root.addView(accent, accentLp);

        LinearLayout heading = new LinearLayout(getContext());
        heading.setGravity(Gravity.CENTER_VERTICAL);
        ImageView preview = new ImageView(getContext());
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is copied and mutated when it has a constant state, so this preview never
        // shares mutable state with other users of the drawable. Without a constant state the same
        // drawable is shown as is.
        preview.setImageDrawable(icon == null || icon.getConstantState() == null
                ? icon : icon.getConstantState().newDrawable(parent.getResources()).mutate());
        int iconSize = dp(compact ? 44 : 52);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.rightMargin = dp(compact ? 12 : 14);
        heading.addView(preview, iconLp);

        LinearLayout titles = column();
        TextView eyebrow = text("GERENCIAR APLICATIVO", compact ? 8 : 9, true, GOLD);
        eyebrow.setLetterSpacing(0.14f);
        titles.addView(eyebrow);
        TextView title = text(appName, compact ? 21 : 24, true, WHITE);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(title);
        heading.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView headerClose = null;
        // Compact mode gets a header close button instead of the bottom Voltar button; it is first
        // in the focus order.
        if (compact) {
            headerClose = text("✕", 16, true, WHITE);
            headerClose.setContentDescription("Fechar Gerenciar");
            headerClose.setGravity(Gravity.CENTER);
            // rowFocus is false, so this button does not take focus in touch mode and a tap clicks
            // it immediately.
            interactive(headerClose, false, this::dismiss);
            headerClose.setBackground(surface(0xffa63f45, 0xffcf6a70, 16));
            headerClose.setOnFocusChangeListener((v, focused) -> v.setBackground(surface(
                    focused ? 0xffcf4a52 : 0xffa63f45,
                    focused ? 0xfff7f4ee : 0xffcf6a70, 16)));
            LinearLayout.LayoutParams closeLp =
                    new LinearLayout.LayoutParams(dp(32), dp(32));
            closeLp.leftMargin = dp(8);
            heading.addView(headerClose, closeLp);
        }
        root.addView(heading);

        LinearLayout menu = column();
        menu.setPadding(0, dp(compact ? 10 : 14), 0, dp(2));
        List<View> focusOrder = new ArrayList<>();
        if (headerClose != null) {
            focusOrder.add(headerClose);
        }
        View stop_action = menuRow(12, "Parar",
                "Encerra o app sem apagar seus dados", 0xfff7f4ee, stop);
        View[] actions = new View[]{stop_action,
                menuRow(1, "Resolver problemas",
                        "Troca o número interno do container", GOLD, repair),
                menuRow(13, "Limpar dados",
                        "Apaga os dados internos do container", 0xfff7f4ee, clear),
                menuRow(14, "Desinstalar",
                        "Remove o aplicativo do container", 0xffe0a99a, uninstall)};
        for (View action : actions) {
            LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionLp.bottomMargin = dp(compact ? 5 : 7);
            menu.addView(action, actionLp);
            focusOrder.add(action);
        }
        root.addView(menu);

        if (!compact) {
            TextView back = text("Voltar", 13, true, WHITE);
            back.setGravity(Gravity.CENTER);
            back.setPadding(dp(16), 0, dp(16), 0);
            interactive(back, true, this::dismiss);
            paintFocus(back);
            LinearLayout.LayoutParams backLp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
            backLp.gravity = Gravity.END;
            backLp.topMargin = dp(12);
            root.addView(back, backLp);
            focusOrder.add(back);
        }
        // These views need ids before this loop, because focus links are by id. interactive()
        // assigns them, so every view in focusOrder must pass through it first.
        for (int index = 0; index < focusOrder.size(); index++) {
            View current = focusOrder.get(index);
            // Neighbours are clamped at both ends, so Up on the first view and Down on the last
            // stay put. Left and Right always point at the view itself, keeping DPAD focus inside
            // the column.
            current.setNextFocusUpId(focusOrder.get(Math.max(0, index - 1)).getId());
            current.setNextFocusDownId(focusOrder.get(Math.min(
                    focusOrder.size() - 1, index + 1)).getId());
            current.setNextFocusLeftId(current.getId());
            current.setNextFocusRightId(current.getId());
        }

        // The content is wrapped in a ScrollView so it can still be reached when the window is
        // shorter than the content.
        ScrollView scroller = new ScrollView(getContext());
        scroller.setFillViewport(false);
        scroller.addView(root);
        setContentView(scroller);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded surface visible over the
            // 0.74 dim.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.74f;
            window.setAttributes(attrs);
            // The dialog draws edge to edge with system bars hidden; a swipe shows them only
            // transiently.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat insets =
                    new WindowInsetsControllerCompat(window, window.getDecorView());
            insets.hide(WindowInsetsCompat.Type.systemBars());
            insets.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        setOnShowListener(v -> {
            Window current = getWindow();
            if (current == null) return;
            // Width is fixed once the dialog is shown: the smaller of the cap and the parent width
            // minus 24dp per side. At density 2 with an 800px parent: min(1120, 704) = 704px.
            int parentWidth = parent.getWidth() > 0 ? parent.getWidth() :
                    parent.getResources().getDisplayMetrics().widthPixels;
            int maxWidth = dp(compact ? 460 : 560);
            current.setLayout(Math.min(maxWidth, parentWidth - dp(48)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focus is requested after the window has laid out. The isShowing check skips it if
            // the dialog was dismissed in the meantime.
            stop_action.post(() -> {
                if (isShowing()) stop_action.requestFocus();
            });
        });
        // Runs on every dismissal: a menu action, either close control, the back key or a touch
        // outside.
        setOnDismissListener(v -> dismissed.run());
    }

    private View menuRow(int glyph, String label, String note,
                         int accent, Runnable action) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(compact ? 11 : 13), dp(compact ? 7 : 9),
                dp(compact ? 11 : 13), dp(compact ? 7 : 9));

        ImageView glyphView = new ImageView(getContext());
        glyphView.setImageDrawable(new LuxGlyph(glyph, accent, dp(compact ? 17 : 20)));
        glyphView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int glyphSize = dp(compact ? 24 : 28);
        row.addView(glyphView, new LinearLayout.LayoutParams(glyphSize, glyphSize));

        LinearLayout texts = column();
        texts.setPadding(dp(compact ? 10 : 12), 0, 0, 0);
        texts.addView(text(label, compact ? 13 : 14, true, accent));
        if (!compact) {
            TextView description = text(note, 10, false, MUTED);
            description.setPadding(0, dp(2), 0, 0);
            description.setSingleLine(true);
            description.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(description);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        row.setContentDescription(label);
        // Every menu action dismisses first, so choosing one also leads to the dismissed callback.
        interactive(row, true, () -> {
            dismiss();
            action.run();
        });
        paintFocus(row);
        return row;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void interactive(View view, boolean rowFocus, Runnable action) {
        // A generated id is required for the nextFocus links built in the constructor.
        view.setId(View.generateViewId());
        view.setFocusable(true);
        view.setFocusableInTouchMode(rowFocus);
        view.setClickable(true);
        view.setOnClickListener(v -> action.run());
        // A touch-down moves focus to the view itself.
        if (rowFocus) view.setOnTouchListener((v, event) -> {
            // Taking focus on press means the view already holds focus at release, so the first
            // tap clicks instead of only moving focus. Returning false keeps normal touch
            // handling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.requestFocus();
            }
            return false;
        });
        view.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                    && keyCode != KeyEvent.KEYCODE_ENTER
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Other keys, including DPAD arrows, fall through to default focus navigation.
                return false;
            }
            // Click only on a release that follows a fresh, non-repeated press.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                // activationArmed is one field shared by every view in the dialog. A release whose
                // press went elsewhere, such as a key held down before this view had focus, finds
                // it unarmed and does not click.
                activationArmed = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                boolean intentional = activationArmed;
                activationArmed = false;
                if (intentional && !event.isCanceled()) {
                    v.performClick();
                }
            }
            // Both press and release of the activation keys are consumed, so the view's default
            // key handling cannot fire a second click.
            return true;
        });
    }

    /**
     * This replaces any focus-change listener already set on the view.
     */
    private void paintFocus(View view) {
        view.setBackground(surface(0xff182330, LINE, 10));
        view.setOnFocusChangeListener((v, focused) -> v.setBackground(surface(
                focused ? 0xff27313f : 0xff182330,
                focused ? WHITE : LINE, 10)));
    }

    private TextView text(String value, int sp, boolean bold, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(font, bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private GradientDrawable surface(int color, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. For example, 26dp at density 2.625 is 68.25, giving 68px.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }
}
