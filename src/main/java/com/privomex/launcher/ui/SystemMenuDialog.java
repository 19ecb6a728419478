package com.privomex.launcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Home's "Sistema" menu: home style, licence, store, updates, help and exit. Each row
 * dismisses the menu, then runs its action. render may be called again while the menu is open.
 */
final class SystemMenuDialog extends Dialog {
    private static final int GOLD = 0xffe3c07c;
    private static final int WHITE = 0xfff7f4ee;
    private static final int MUTED = 0xff93a0b4;
    private static final int LINE = 0xff26313f;

    private final Typeface font;
    private final float density;
    private final TextView licenseNote;
    private final TextView updateNote;

    SystemMenuDialog(Context context, Typeface font, Runnable styles, Runnable activation, Runnable store,
                     Runnable checkUpdates, Runnable diagnostics, Runnable exit) {
        super(context);
        this.font = font;
        density = context.getResources().getDisplayMetrics().density;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(20), dp(24), dp(18));
        root.setBackground(surface(0xff101927, 0xff324054, 18));
        root.addView(text("SISTEMA", 9, true, GOLD));
        root.addView(text("Aparência, licença, atualizações e ajuda", 12, false, MUTED));

        View first = row(root, "Estilo da Home", "Escolha o fundo da tela inicial", WHITE, styles);
        licenseNote = (TextView) row(root, "Licença", "", GOLD, activation).getChildAt(1);
        row(root, "Loja", "Aplicativos disponíveis para instalar", WHITE, store);
        updateNote = (TextView) row(root, "Atualizações", "", WHITE, checkUpdates).getChildAt(1);
        row(root, "Ajuda e diagnóstico", "Coletar e enviar uma análise", WHITE, diagnostics);
        row(root, "Sair", "Encerrar o LUX ISO", 0xffe0a99a, exit);
        setContentView(root);

        Window window = getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnShowListener(d -> first.requestFocus());
    }

    /** updateState: 0 idle, 1 checking, 2 current, 3 available, 4 failed. */
    void render(String versionName, String licenseLabel, int updateState) {
        licenseNote.setText(licenseLabel);
        String state = updateState == 1 ? "consultando…"
                : updateState == 2 ? "atualizado"
                : updateState == 3 ? "nova versão disponível"
                : updateState == 4 ? "consulta indisponível"
                : "verificar nova versão";
        updateNote.setText("Versão " + versionName + " · " + state);
    }

    /** A focusable row of a title and its note (child 1). */
    private LinearLayout row(LinearLayout parent, String label, String note, int accent, Runnable action) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(13), dp(9), dp(13), dp(9));
        TextView title = text(label, 14, true, accent);
        TextView description = text(note, 10, false, MUTED);
        row.addView(title);
        row.addView(description);
        row.setContentDescription(label);
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnClickListener(v -> {
            dismiss();
            action.run();
        });
        row.setBackground(surface(0xff182330, LINE, 10));
        row.setOnFocusChangeListener((v, focused) -> v.setBackground(surface(
                focused ? 0xff27313f : 0xff182330, focused ? WHITE : LINE, 10)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(420), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(7);
        parent.addView(row, lp);
        return row;
    }

    private TextView text(String value, int sp, boolean bold, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(font, bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setGravity(Gravity.START);
        return view;
    }

    private GradientDrawable surface(int color, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(float value) {
        return Math.round(value * density);
    }
}
