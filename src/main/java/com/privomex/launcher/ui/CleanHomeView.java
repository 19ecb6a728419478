package com.privomex.launcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Television home screen with a four-column app grid. Secondary header items
 * are hidden and tab labels shortened as the width shrinks.
 */
public final class CleanHomeView extends FrameLayout implements LauncherAdapter.Actions {
    public interface Listener {
        void onOpenApp(String packageName);

        void onOpenStore();

        void onOpenActivation();

        void onCheckUpdates();

        void onOpenDiagnostics();

        void onExit();

        void onResolveApp(String packageName);

        void onCleanApp(String packageName);

        void onUninstallApp(String packageName);

        void onStopApp(String packageName);
    }

    private static final int LINE = 0xff2b2d34;
    private static final int BODY = 0xffbdbab2;
    private static final int MUTED = 0xff9a9fa8;
    private static final int GOLD = 0xffe3c07c;
    private static final int SURFACE = 0xff15171d;

    private static Typeface cachedFont;

    private final float density;
    private final Typeface font;
    private final SharedPreferences preferences;
    private final Handler clockHandler = new Handler(Looper.getMainLooper());

    private final HomeBackdropView backdrop;
    private final LinearLayout header;
    private final LinearLayout brandBlock;
    private final LinearLayout timeBox;
    private final TextView time;
    private final TextView date;
    private final UpdateButton updates;
    private final LinearLayout navigation;
    private final TextView home;
    private final TextView store;
    private final TextView system;
    private final View headerDivider;
    private final TextView heroKicker;
    private final TextView heroName;
    private final TextView heroSubtitle;
    private final FrameLayout gridFrame;
    private final RecyclerView grid;
    private final GridLayoutManager layout;
    private final LauncherAdapter adapter;
    private final GlassView glass;
    private final SpringAnimation glassX;
    private final SpringAnimation glassY;
    private final TextView footer;

    private Listener listener;
    private String focusedId;
    private String pendingFocusId;
    private boolean initialFocusDone;
    private boolean authorized;
    private boolean busy;
    private String message;
    private boolean compactHeight;
    private boolean tightHeight;
    private String contentKey = "";
    private Dialog stylesDialog;
    private Dialog managementDialog;

    // Estilo 0 Clássico, 1 Cinema, 2 Minimalista. Persistido entre sessões.
    private int style;

    public CleanHomeView(Context context) {
        super(context);
        if (cachedFont == null) cachedFont = ResourcesCompat.getFont(context, R.font.cytv_outfit);
        font = cachedFont == null ? Typeface.create("sans-serif", Typeface.NORMAL) : cachedFont;
        preferences = context.getSharedPreferences("lux-clean-home", Context.MODE_PRIVATE);
        focusedId = preferences.getString("focused", "");
        style = Math.max(0, Math.min(2, preferences.getInt("style", HomeBackdropView.CINEMA)));
        density = getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
        setClipChildren(false);
        setClipToPadding(false);
        setFocusable(false);

        backdrop = new HomeBackdropView(context);
        backdrop.enableImdbBackgrounds();
        addView(backdrop, new LayoutParams(-1, -1));

        View topShade = new View(context);
        topShade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xd906090f, 0x6b06090f, 0x0006090f}));
        addView(topShade, new LayoutParams(-1, dp(150)));

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.addView(new LuxLoadingView(context, true), new LinearLayout.LayoutParams(dp(60), dp(60)));
        brandBlock = new LinearLayout(context);
        brandBlock.setOrientation(LinearLayout.VERTICAL);
        brandBlock.setPadding(dp(10), 0, 0, 0);
        TextView brand = text("LUX ISO", 19, 600, 0xffffffff);
        brand.setLetterSpacing(.10f);
        TextView subtitle = text("TELA INICIAL", 9, 500, GOLD);
        subtitle.setLetterSpacing(.18f);
        brandBlock.addView(brand);
        brandBlock.addView(subtitle);
        header.addView(brandBlock, new LinearLayout.LayoutParams(-2, -2));
        header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));

        updates = new UpdateButton(context, font);
        updates.setVisibility(GONE);
        updates.setOnClickListener(v -> {
            if (listener != null) listener.onCheckUpdates();
        });
        updates.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                v.requestFocus();
            }
            return false;
        });
        updates.setOnFocusChangeListener((v, focused) -> {
            if (focused) showUpdateNavigation();
        });
        updates.setOnKeyListener((v, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                restoreGridFocus();
                return true;
            }
            return code == KeyEvent.KEYCODE_DPAD_UP;
        });
        LinearLayout.LayoutParams updateLayout = new LinearLayout.LayoutParams(dp(134), dp(44));
        updateLayout.leftMargin = dp(8);
        header.addView(updates, updateLayout);

        timeBox = new LinearLayout(context);
        timeBox.setOrientation(LinearLayout.VERTICAL);
        timeBox.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        timeBox.setPadding(dp(16), 0, dp(2), 0);
        time = text("", 22, 500, 0xffffffff);
        time.setGravity(Gravity.END);
        date = text("", 9, 400, MUTED);
        date.setGravity(Gravity.END);
        timeBox.addView(time);
        timeBox.addView(date);
        header.addView(timeBox, new LinearLayout.LayoutParams(dp(98), -2));
        addView(header);

        headerDivider = new View(context);
        headerDivider.setBackgroundColor(0x24ffffff);
        addView(headerDivider);

        navigation = new LinearLayout(context);
        navigation.setGravity(Gravity.CENTER);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        navigation.setPadding(dp(4), dp(4), dp(4), dp(4));
        navigation.setBackground(surface(0xb814161b, 0x30ffffff, 23));

        home = tab("Meus apps", 6, this::restoreGridFocus);
        home.setSelected(true);
        home.setContentDescription("Meus aplicativos, tela atual");
        store = tab("Loja", 0, () -> {
            if (listener != null) listener.onOpenStore();
        });
        store.setContentDescription("Loja de aplicativos");
        system = tab("Sistema", 16, this::showSystemMenu);
        system.setContentDescription("Sistema e configurações");

        // Reconstruct the header in visual order: left identity, grouped
        // navigation, optional update action and right clock.
        header.removeView(updates);
        header.removeView(timeBox);
        header.addView(navigation, new LinearLayout.LayoutParams(dp(338), dp(44)));
        header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(updates, updateLayout);
        header.addView(timeBox, new LinearLayout.LayoutParams(dp(98), -2));
        updateHeaderFocus();

        heroKicker = text("APLICATIVO EM DESTAQUE", 9, 600, GOLD);
        heroKicker.setLetterSpacing(.16f);
        heroKicker.setGravity(Gravity.CENTER);
        heroKicker.setSingleLine(true);
        heroKicker.setPadding(dp(10), dp(2), dp(10), dp(2));
        heroKicker.setBackground(surface(0x1ae3c07c, 0x55e3c07c, 20));
        addView(heroKicker);

        heroName = text("Seus aplicativos", style == HomeBackdropView.CINEMA ? 44 : 40, 400, 0xffffffff);
        heroSubtitle = text("Escolha um app para começar", 14, 400, BODY);
        addView(heroName);
        addView(heroSubtitle);

        grid = new RecyclerView(context);
        grid.setId(generateViewId());
        grid.setContentDescription("Aplicativos do LUX ISO");
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        grid.setPadding(0, 0, 0, dp(40));
        layout = new GridLayoutManager(context, 4) {
            @Override
            public boolean requestChildRectangleOnScreen(
                    RecyclerView parent, View child, android.graphics.Rect rect, boolean immediate, boolean focused) {
                if (getPosition(child) < 4) return false;
                int childTop = child.getTop() + rect.top;
                int childBottom = childTop + rect.height();
                int viewTop = 0;
                int viewBottom = getHeight() - getPaddingBottom();
                int scrollY = 0;
                if (childTop < viewTop) scrollY = childTop;
                else if (childBottom > getHeight()) scrollY = Math.min(childTop, childBottom - viewBottom);
                if (scrollY == 0) return false;
                parent.scrollBy(0, scrollY);
                return true;
            }
        };
        grid.setLayoutManager(layout);
        grid.setItemAnimator(null);
        grid.setPreserveFocusAfterLayout(false);
        adapter = new LauncherAdapter(this, font, density);
        grid.setAdapter(adapter);
        grid.addItemDecoration(new DockDecoration());
        gridFrame = new FrameLayout(context);
        gridFrame.setClipChildren(true);
        gridFrame.setClipToPadding(true);
        gridFrame.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        addView(gridFrame);

        glass = new GlassView(context, null);
        glass.setAlpha(0f);
        glass.setFocusable(false);
        glass.setClickable(false);
        glass.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(glass, new LayoutParams(1, 1));
        glassX = spring(glass, DynamicAnimation.TRANSLATION_X);
        glassY = spring(glass, DynamicAnimation.TRANSLATION_Y);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                View current = grid.findFocus();
                if (current != null) placeGlass(current, false);
            }
        });

        footer = text("Carregando aplicativos…", 12, 400, 0xff858b98);
        footer.setMaxLines(2);
        addView(footer);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public void setUpdateState(int state) {
        updateState = state;
        updates.setState(state);
        boolean visible = state == 3;
        if (!visible && updates.hasFocus()) system.requestFocus();
        updates.setVisibility(visible ? VISIBLE : GONE);
        updateHeaderFocus();
        fitHeader();
        // Atualiza o menu Sistema, se estiver aberto, com o novo estado.
        if (systemDialog != null) systemDialog.render(versionName, licenseLabel, updateState);
        if (updates.hasFocus()) showUpdateNavigation();
    }

    private String versionName = "";
    private String licenseLabel = "";
    private int updateState = 0;

    public void setSystemInfo(String versionName, String licenseLabel) {
        this.versionName = versionName;
        this.licenseLabel = licenseLabel;
        if (systemDialog != null) systemDialog.render(versionName, licenseLabel, updateState);
    }

    /**
     * Hides the clock and brand and shortens the tab labels when the header
     * runs out of width.
     */
    private void fitHeader() {
        if (getWidth() == 0) return;
        float width = getWidth() / density;
        boolean hasUpdate = updates.getVisibility() == VISIBLE;
        boolean showTime = width >= (hasUpdate ? 820 : 720);
        boolean showBrand = width >= (hasUpdate ? 740 : 560);
        timeBox.setVisibility(showTime ? VISIBLE : GONE);
        brandBlock.setVisibility(showBrand ? VISIBLE : GONE);
        float sideSpace = width < 720 ? 24 : 40;
        float fixed = sideSpace * 2
                + (showBrand ? 128 : 30)
                + (showTime ? 98 : 0)
                + (hasUpdate ? 142 : 0);
        float available = width - fixed;
        boolean shortLabels = available < 300;
        float targetNavigation = shortLabels ? 280 : 338;
        float minimumNavigation = 180;
        int nav = dp(Math.max(minimumNavigation, Math.min(targetNavigation, available)));
        LinearLayout.LayoutParams navigationParams =
                (LinearLayout.LayoutParams) navigation.getLayoutParams();
        if (navigationParams.width != nav) {
            navigationParams.width = nav;
            navigation.setLayoutParams(navigationParams);
        }
        fitTab(home, shortLabels ? "" : "Meus apps", shortLabels ? .70f : 1.15f, shortLabels);
        fitTab(store, shortLabels ? "" : "Loja", shortLabels ? .70f : .85f, shortLabels);
        fitTab(system, "Sistema", shortLabels ? 1.60f : 1.00f, false);
    }

    private void fitTab(TextView tab, String value, float weight, boolean compact) {
        if (!TextUtils.equals(tab.getText(), value)) tab.setText(value);
        int horizontalPadding = dp(compact ? 10 : 14);
        if (tab.getPaddingLeft() != horizontalPadding) tab.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        tab.setCompoundDrawablePadding(compact ? 0 : dp(8));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
        if (params.weight != weight) {
            params.weight = weight;
            tab.setLayoutParams(params);
        }
    }

    private void updateHeaderFocus() {
        boolean visible = updates.getVisibility() == VISIBLE;
        updates.setNextFocusLeftId(system.getId());
        updates.setNextFocusRightId(updates.getId());
        updates.setNextFocusDownId(home.getId());

        system.setNextFocusLeftId(store.getId());
        system.setNextFocusRightId(visible ? updates.getId() : system.getId());
        system.setNextFocusDownId(home.getId());

        home.setNextFocusUpId(home.getId());
        home.setNextFocusLeftId(home.getId());
        home.setNextFocusRightId(store.getId());

        store.setNextFocusUpId(store.getId());
        store.setNextFocusLeftId(home.getId());
        store.setNextFocusRightId(system.getId());
    }

    private SystemMenuDialog systemDialog;

    private void showSystemMenu() {
        if (systemDialog != null && systemDialog.isShowing()) return;
        systemDialog = new SystemMenuDialog(getContext(), font,
                this::showStyles,
                () -> { if (listener != null) listener.onOpenActivation(); },
                () -> { if (listener != null) listener.onOpenStore(); },
                () -> { if (listener != null) listener.onCheckUpdates(); },
                () -> { if (listener != null) listener.onOpenDiagnostics(); },
                () -> { if (listener != null) listener.onExit(); });
        systemDialog.render(versionName, licenseLabel, updateState);
        systemDialog.setOnDismissListener(d -> {
            systemDialog = null;
            post(() -> { if (isAttachedToWindow()) system.requestFocus(); });
        });
        systemDialog.show();
    }

    private void showUpdateNavigation() {
        String subtitle = updateState == 1
                ? "Consultando a nova versão no servidor…"
                : updateState == 3
                ? "Uma nova versão está pronta para instalar"
                : updateState == 2
                ? "Tudo atualizado · OK para verificar novamente"
                : updateState == 4
                ? "Consulta indisponível · OK para tentar novamente"
                : "Verifique se há uma nova versão para este aparelho";
        showNavigation("Atualizações do LUX ISO", subtitle);
    }

    private void showNavigation(String title, String subtitle) {
        glass.animate().alpha(0f).setDuration(80).start();
        heroKicker.setText("NAVEGAÇÃO");
        heroKicker.setVisibility(compactHeight ? INVISIBLE : VISIBLE);
        heroName.setVisibility(VISIBLE);
        heroSubtitle.setVisibility(VISIBLE);
        heroName.setText(title);
        heroSubtitle.setText(subtitle);
    }

    public void render(boolean launcherAuthorized, boolean loading, List<LauncherEntry> entries, String status) {
        authorized = launcherAuthorized;
        busy = loading;
        message = status;
        adapter.setAuthorized(launcherAuthorized);
        List<LauncherEntry> withStore = new ArrayList<>(entries);
        withStore.add(new LauncherEntry("lux:store", "Loja",
                "Explore os aplicativos disponíveis", "store", null, null));
        StringBuilder key = new StringBuilder();
        for (LauncherEntry entry : withStore) key.append(entry.contentKey()).append('\u0000');
        if (!contentKey.equals(key.toString())) {
            boolean keepFocus = grid.hasFocus() || !initialFocusDone;
            if (keepFocus && pendingFocusId == null) pendingFocusId = focusedId;
            contentKey = key.toString();
            adapter.replace(withStore);
            if (keepFocus) post(this::restoreGridFocus);
        }
        updateFooter();
    }

    private TextView text(String value, int size, int weight, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(font);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 26) {
            view.setFontVariationSettings("'wght' " + weight);
        }
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private TextView tab(String text, int iconResource, Runnable action) {
        TextView tab = text(text, 13, 500, 0xffffffff);
        tab.setId(generateViewId());
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(dp(14), 0, dp(14), 0);
        tab.setCompoundDrawables(new LuxGlyph(iconResource, 0xffe5e7eb, dp(15)), null, null, null);
        tab.setCompoundDrawablePadding(dp(8));
        tab.setFocusable(true);
        tab.setFocusableInTouchMode(true);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, surface(0xff33363e, 0xffffffff, 19));
        states.addState(new int[]{android.R.attr.state_pressed}, surface(0xff30323a, GOLD, 19));
        states.addState(new int[]{android.R.attr.state_selected}, surface(0xff27292f, 0x55ffffff, 19));
        states.addState(new int[]{}, surface(0x00000000, 0x00000000, 19));
        tab.setBackground(states);
        tab.setOnClickListener(v -> action.run());
        tab.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                v.requestFocus();
            }
            return false;
        });
        tab.setOnFocusChangeListener((v, focused) -> {
            if (focused) {
                showNavigation(text,
                        text.equals("Sistema")
                                ? "Aparência, licença, atualizações e ajuda"
                                : text.equals("Loja")
                                ? "Explore os aplicativos disponíveis"
                                : "Escolha um aplicativo para abrir");
            }
        });
        tab.setOnKeyListener((v, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                restoreGridFocus();
                return true;
            }
            return code == KeyEvent.KEYCODE_DPAD_UP;
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -1, text.equals("Loja") ? .85f : 1.15f);
        navigation.addView(tab, params);
        return tab;
    }

    private GradientDrawable surface(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void showStyles() {
        if (stylesDialog != null && stylesDialog.isShowing()) return;
        Dialog dialog = stylesDialog = new Dialog(getContext());
        dialog.setOnDismissListener(d -> stylesDialog = null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps dismiss the panel.
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(26), dp(22), dp(26), dp(20));
        // Rounded corners live in the drawable; the window background is transparent.
        panel.setBackground(surface(SURFACE, 0xff324054, 18));
        View handle = new View(getContext());
        handle.setBackground(surface(GOLD, GOLD, 2));
        LinearLayout.LayoutParams handleLayout = new LinearLayout.LayoutParams(dp(42), dp(3));
        handleLayout.bottomMargin = dp(16);
        panel.addView(handle, handleLayout);
        panel.addView(text("Estilo da Home", 24, 600, 0xffffffff));
        TextView hint = text("Escolha o fundo da tela inicial.", 12, 400, MUTED);
        hint.setPadding(0, dp(4), 0, dp(16));
        panel.addView(hint);

        String[] names = {"Clássico", "Cinema", "Minimalista"};
        String[] descriptions = {
                "Brilho suave na cor do aplicativo.",
                "Imagens do IMDb em rotação lenta.",
                "Fundo preto, foco total nos apps."
        };
        int[] glyphs = {4, 10, 6};
        int[] accents = {0xff4f7cff, 0xffa26bff, GOLD};

        LinearLayout[] rows = new LinearLayout[3];
        TextView[] titles = new TextView[3];
        ImageView[] radios = new ImageView[3];
        TextView close = dialogButton("Voltar", dialog::dismiss);

        for (int index = 0; index < names.length; index++) {
            final int choice = index;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.setClickable(true);
            row.setClipToOutline(true);
            ImageView chip = new ImageView(getContext());
            chip.setImageDrawable(new LuxGlyph(glyphs[index], Color.WHITE, dp(19)));
            chip.setScaleType(ImageView.ScaleType.FIT_CENTER);
            chip.setPadding(dp(8), dp(8), dp(8), dp(8));
            chip.setBackground(surface(accents[index], accents[index], 10));
            LinearLayout.LayoutParams chipLayout = new LinearLayout.LayoutParams(dp(36), dp(36));
            chipLayout.rightMargin = dp(12);
            row.addView(chip, chipLayout);

            LinearLayout labels = new LinearLayout(getContext());
            labels.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(names[index], 14, 500, 0xffffffff);
            TextView description = text(descriptions[index], 10, 400, MUTED);
            labels.addView(title);
            labels.addView(description);
            row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

            ImageView radio = new ImageView(getContext());
            radio.setImageDrawable(new LuxGlyph(2, GOLD, dp(18)));
            radio.setScaleType(ImageView.ScaleType.FIT_CENTER);
            radio.setVisibility(INVISIBLE);
            row.addView(radio, new LinearLayout.LayoutParams(dp(18), dp(18)));

            row.setOnClickListener(v -> applyStyle(choice, dialog));
            row.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    v.requestFocus();
                }
                return false;
            });
            row.setOnFocusChangeListener((v, hasFocus) -> paintStyleRow(
                    choice, rows, titles, radios));
            row.setOnKeyListener((v, code, event) -> {
                if (activate(v, code, event)) return true;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (code == KeyEvent.KEYCODE_DPAD_UP) {
                    rows[Math.max(0, choice - 1)].requestFocus();
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    (choice < 2 ? rows[choice + 1] : close).requestFocus();
                    return true;
                }
                return false;
            });

            rows[index] = row;
            titles[index] = title;
            radios[index] = radio;
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
            if (index < names.length - 1) rowLayout.bottomMargin = dp(8);
            panel.addView(row, rowLayout);
        }
        for (int index = 0; index < rows.length; index++) {
            paintStyleRow(index, rows, titles, radios);
        }

        LinearLayout actions = new LinearLayout(getContext());
        actions.setGravity(Gravity.END);
        actions.setPadding(0, dp(18), 0, 0);
        actions.addView(close, new LinearLayout.LayoutParams(-2, dp(38)));
        panel.addView(actions);
        close.setOnKeyListener((v, code, event) -> {
            if (activate(v, code, event)) return true;
            if (code == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                rows[Math.max(0, Math.min(2, style))].requestFocus();
                return true;
            }
            return false;
        });

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .74f;
            window.setAttributes(params);
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(window, window.getDecorView());
            insets.hide(WindowInsetsCompat.Type.systemBars());
            insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        dialog.setOnShowListener(d -> {
            Window shown = dialog.getWindow();
            if (shown != null) {
                int width = getWidth() > 0 ? getWidth() - dp(48) : dp(560);
                shown.setLayout(Math.max(dp(300), Math.min(dp(560), width)), -2);
            }
            LinearLayout current = rows[Math.max(0, Math.min(2, style))];
            current.post(() -> { if (dialog.isShowing()) current.requestFocus(); });
        });
        dialog.show();
    }

    // Pinta uma linha de estilo conforme foco e seleção.
    private void paintStyleRow(int choice, LinearLayout[] rows,
                               TextView[] titles, ImageView[] radios) {
        boolean selected = style == choice;
        boolean focused = rows[choice].hasFocus();
        rows[choice].setBackground(surface(
                focused ? 0xff22252c : selected ? 0xff1c1f24 : 0xff14161a,
                focused ? Color.WHITE : selected ? GOLD : LINE,
                12));
        titles[choice].setTextColor(selected ? GOLD : Color.WHITE);
        radios[choice].setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    private void applyStyle(int choice, Dialog dialog) {
        style = Math.max(0, Math.min(2, choice));
        preferences.edit().putInt("style", style).apply();
        heroName.setTextSize(heroTitleSize());
        int index = adapter.indexOf(focusedId);
        if (index >= 0) backdrop.show(adapter.entry(index), style);
        dialog.dismiss();
    }

    private TextView dialogButton(String value, Runnable action) {
        TextView button = text(value, 13, 600, Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        button.setBackground(surface(0xff1b1d22, LINE, 9));
        button.setOnFocusChangeListener((v, hasFocus) -> v.setBackground(
                surface(hasFocus ? 0xff26282f : 0xff1b1d22,
                        hasFocus ? Color.WHITE : LINE, 9)));
        button.setOnClickListener(v -> action.run());
        button.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                v.requestFocus();
            }
            return false;
        });
        button.setOnKeyListener((v, code, event) -> activate(v, code, event));
        return button;
    }

    // Consumes confirm keys and clicks only on a completed, uncanceled ACTION_UP.
    private boolean activate(View view, int code, KeyEvent event) {
        if (code != KeyEvent.KEYCODE_DPAD_CENTER
                && code != KeyEvent.KEYCODE_ENTER
                && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) view.performClick();
        return true;
    }

    private static SpringAnimation spring(View view, DynamicAnimation.ViewProperty property) {
        SpringAnimation animation = new SpringAnimation(view, property);
        animation.setSpring(new SpringForce()
                .setDampingRatio(0.85f)
                .setStiffness(700f));
        return animation;
    }

    private float heroTitleSize() {
        if (tightHeight) return 28;
        if (compactHeight) return 36;
        return style == HomeBackdropView.CINEMA ? 44 : 40;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        compactHeight = height / density < 430f;
        tightHeight = height / density < 360f;
        fitHeader();
        float gutter = width / density < 720f ? 24 : 40;
        int horizontalPadding = dp(gutter);
        int headerHeight = dp(tightHeight ? 96 : 112);
        int gridHeight = Math.max(1, height - headerHeight);
        adapter.setCompact(height / density < 470f);
        adapter.fitWidth(width - horizontalPadding * 2);
        int gridPadding = Math.max(0, gridHeight - adapter.itemHeight() - dp(12 + 6) - dp(30));
        int heroY = headerHeight + gridPadding + dp(6) + dp(6);
        grid.setPadding(0, gridPadding, 0, dp(40));

        position(header, width - horizontalPadding * 2, dp(48), horizontalPadding, dp(tightHeight ? 10 : 16));
        position(headerDivider, width - horizontalPadding * 2, dp(1), horizontalPadding, dp(tightHeight ? 64 : 72));
        FrameLayout.LayoutParams kicker = new FrameLayout.LayoutParams(-2, dp(20));
        kicker.leftMargin = horizontalPadding + dp(4);
        kicker.topMargin = heroY - dp(136);
        heroKicker.setLayoutParams(kicker);
        heroKicker.setVisibility(compactHeight ? INVISIBLE : VISIBLE);
        heroName.setTextSize(heroTitleSize());
        position(heroName, width - horizontalPadding * 2, dp(tightHeight ? 36 : compactHeight ? 46 : 54),
                horizontalPadding + dp(4), heroY - dp(tightHeight ? 76 : compactHeight ? 98 : 104));
        position(heroSubtitle, width - horizontalPadding * 2, dp(22), horizontalPadding + dp(5),
                heroY - dp(tightHeight ? 34 : 49));
        position(gridFrame, width - horizontalPadding * 2, gridHeight, horizontalPadding, headerHeight);
        position(footer, width - horizontalPadding * 2, dp(32), horizontalPadding + dp(4), height - dp(34));
        post(() -> { if (!initialFocusDone) restoreGridFocus(); });
    }

    private void position(View view, int width, int height, int left, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    @Override
    public void open(LauncherEntry entry) {
        if (busy) return;
        focusedId = entry.id;
        saveFocus();
        if (listener == null) return;
        if ("lux:store".equals(entry.id)) listener.onOpenStore();
        else if (!authorized) listener.onOpenActivation();
        else listener.onOpenApp(entry.id);
    }

    @Override
    public void manage(LauncherEntry entry) {
        if (busy) return;
        focusedId = entry.id;
        saveFocus();
        if (listener == null) return;
        if ("lux:store".equals(entry.id)) {
            listener.onOpenStore();
            return;
        }
        if (managementDialog != null) managementDialog.dismiss();
        managementDialog = new AppManagementDialog(this, entry.title, entry.icon, font,
                () -> { if (!busy && listener != null) listener.onStopApp(entry.id); },
                () -> { if (!busy && listener != null) listener.onResolveApp(entry.id); },
                () -> { if (!busy && listener != null) listener.onCleanApp(entry.id); },
                () -> { if (!busy && listener != null) listener.onUninstallApp(entry.id); },
                () -> { managementDialog = null; post(this::restoreGridFocus); });
        managementDialog.show();
    }

    @Override
    public void focused(LauncherEntry entry, View card) {
        if (!card.hasFocus()) return;
        // Ignora cards que não são o alvo de um foco pendente.
        if (pendingFocusId != null && !pendingFocusId.equals(entry.id)) return;
        focusedId = entry.id;
        initialFocusDone = true;
        backdrop.show(entry, style);
        glass.setAccent(GOLD);
        int position = adapter.indexOf(entry.id);
        boolean showHero = position < 4;
        heroKicker.setVisibility(showHero && !compactHeight ? VISIBLE : INVISIBLE);
        heroName.setVisibility(showHero ? VISIBLE : INVISIBLE);
        heroSubtitle.setVisibility(showHero ? VISIBLE : INVISIBLE);
        heroKicker.setText(!authorized ? "ATIVAÇÃO NECESSÁRIA"
                : "lux:store".equals(entry.id)
                ? "LOJA DE APLICATIVOS" : "APLICATIVO EM DESTAQUE");
        heroName.setText(entry.title);
        heroSubtitle.setText(entry.subtitle);
        View itemView = (View) card.getParent();
        if (showHero) {
            int targetTop = layout.getDecoratedTop(itemView);
            int delta = targetTop - grid.getPaddingTop();
            if (delta != 0) grid.scrollBy(0, delta);
        } else {
            android.graphics.Rect visible = new android.graphics.Rect(
                    0, -dp(14), itemView.getWidth(), itemView.getHeight() + dp(14));
            grid.requestChildRectangleOnScreen(itemView, visible, true);
        }
        placeGlass(card, true);
    }

    @Override
    public boolean move(int position, int code) {
        pendingFocusId = null;
        int columns = 4;
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            if (position < columns) {
                home.requestFocus();
                return true;
            }
            position -= columns;
        } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) position += columns;
        else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (position % columns == 0) return true;
            position--;
        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (position % columns == columns - 1) return true;
            position++;
        }
        if (position >= 0 && position < adapter.getItemCount()) focusPosition(position);
        return true;
    }

    private void restoreGridFocus() {
        if (adapter.getItemCount() == 0 || !isAttachedToWindow()) return;
        // Aguarda o RecyclerView concluir atualizações pendentes antes de focar.
        if (grid.hasPendingAdapterUpdates() || grid.isComputingLayout()) {
            grid.postOnAnimation(this::restoreGridFocus);
            return;
        }
        String target = pendingFocusId == null ? focusedId : pendingFocusId;
        int position = Math.max(0, adapter.indexOf(target));
        pendingFocusId = adapter.entry(position).id;
        focusPosition(position);
    }

    private void focusPosition(int position) {
        View card = layout.findViewByPosition(position);
        if (card == null) {
            int offset = position < 4 ? 0 : dp(20) - grid.getPaddingTop();
            layout.scrollToPositionWithOffset(position, offset);
            grid.post(() -> {
                View inflated = layout.findViewByPosition(position);
                if (inflated != null) focusCard(position, inflated);
            });
        } else focusCard(position, card);
    }

    private void focusCard(int position, View host) {
        View card = host.findViewById(R.id.cytv_card);
        if (card.requestFocus()) {
            pendingFocusId = null;
            focused(adapter.entry(position), card);
        }
    }

    private void placeGlass(View card, boolean animated) {
        if (!card.isAttachedToWindow() || card.getWidth() == 0 || !grid.hasFocus()) return;
        android.graphics.Rect visible = new android.graphics.Rect();
        card.getDrawingRect(visible);
        offsetDescendantRectToMyCoords(card, visible);
        // The glass covers the card scaled by 6% plus a 7dp border on every side.
        float scaleX = card.getWidth() * (1.06f - 1f) / 2f;
        float scaleY = card.getHeight() * (1.06f - 1f) / 2f;
        int border = dp(7);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glass.getLayoutParams();
        params.width = Math.round(card.getWidth() * 1.06f) + border * 2;
        params.height = Math.round(card.getHeight() * 1.06f) + border * 2;
        glass.setLayoutParams(params);
        glass.setRadius(dp(18));
        float targetX = visible.left - scaleX - border;
        float targetY = visible.top - scaleY - border;
        if (animated && glass.getAlpha() > .5f) {
            glassX.animateToFinalPosition(targetX);
            glassY.animateToFinalPosition(targetY);
        } else {
            glassX.cancel();
            glassY.cancel();
            glass.setTranslationX(targetX);
            glass.setTranslationY(targetY);
        }
        glass.animate().alpha(1f).setDuration(100).start();
    }

    private void updateFooter() {
        footer.setText(message != null && !message.trim().isEmpty()
                ? message : !authorized ? "Ative o launcher para abrir seus aplicativos"
                : "OK para abrir  ·  Segure OK ou Menu para gerenciar");
    }

    private void saveFocus() { preferences.edit().putString("focused", focusedId).apply(); }
    private int dp(float value) { return Math.round(value * density); }

    // Atualiza o relógio e reagenda para a virada do próximo minuto.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Date now = new Date();
            time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now));
            String value = new SimpleDateFormat("EEE, d 'de' MMM", new Locale("pt", "BR")).format(now);
            if (!value.isEmpty()) value = Character.toUpperCase(value.charAt(0)) + value.substring(1);
            date.setText(value);
            clockHandler.postDelayed(this, 60_000L - (System.currentTimeMillis() % 60_000L));
        }
    };

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        clockHandler.removeCallbacks(tick);
        clockHandler.post(tick);
        post(this::restoreGridFocus);
    }

    @Override protected void onDetachedFromWindow() {
        if (stylesDialog != null) {
            stylesDialog.dismiss();
            stylesDialog = null;
        }
        if (systemDialog != null) {
            systemDialog.dismiss();
            systemDialog = null;
        }
        if (managementDialog != null) {
            managementDialog.dismiss();
            managementDialog = null;
        }
        clockHandler.removeCallbacks(tick);
        glassX.cancel();
        glassY.cancel();
        saveFocus();
        super.onDetachedFromWindow();
    }

    private final class DockDecoration extends RecyclerView.ItemDecoration {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();

        @Override
        public void getItemOffsets(android.graphics.Rect target, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position >= 0 && position < 4) {
                target.top = dp(6);
                target.bottom = dp(12);
            }
        }

        @Override
        public void onDraw(android.graphics.Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            boolean found = false;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position < 0 || position >= 4) continue;
                View card = child.findViewById(R.id.cytv_card);
                float left = child.getLeft() + card.getLeft();
                float top = child.getTop() + card.getTop();
                if (!found) {
                    bounds.set(left, top, left + card.getWidth(), top + card.getHeight());
                    found = true;
                } else {
                    bounds.union(left, top, left + card.getWidth(), top + card.getHeight());
                }
            }
            if (!found) return;

            // Widen the dock sideways, limited by the space left to the grid edges.
            float horizontalPadding = Math.max(0, Math.min(dp(22),
                    Math.min(bounds.left, parent.getWidth() - bounds.right) - dp(1)));
            bounds.inset(-horizontalPadding, -dp(14));
            float radius = dp(24);
            paint.setShader(new LinearGradient(
                    0, bounds.top, 0, bounds.bottom,
                    new int[]{0xff1b1d22, 0xff101115, 0xff090a0c},
                    new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(bounds, radius, radius, paint);

            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0x3de3c07c);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(0x16ffffff);
            canvas.drawLine(bounds.left + radius, bounds.top + dp(1), bounds.right - radius, bounds.top + dp(1), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
