/*
 * Renders an app store screen as a FrameLayout: a painted backdrop, a header row with search, home
 * and diagnostics pills and a live clock, and one RecyclerView. The list's first three rows are a
 * featured banner, a category selector and a heading, followed by one card per visible entry, or
 * by a single empty-state item when nothing matches. The host pushes data in through render, which
 * refilters only when an entry signature changes, and user choices go back out through Listener
 * callbacks that carry the entry id. Filter, query and the last focused element are saved in
 * SharedPreferences and restored once the view is attached and has a width. D-pad movement is
 * routed by hand between header, banner, categories and cards, and activation keys act on key up
 * so that a long press can cancel the click.
 */
package com.privomex.launcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privomex.launcher.R;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds all screen state: entries as received, the filtered visible list, the current filter and
 * query, busy and install progress, the size-class flags and the one tracked dialog.
 */
public final class CleanStoreView extends FrameLayout {
    /**
     * Every callback except onBack and onOpenDiagnostics receives a StoreEntry id; the view
     * changes no install or access state itself, and the new state comes back through render.
     */
    public interface Listener {
        void onOpen(String id);

        void onInstall(String id);

        void onRequestAccess(String id);

        void onBack();

        void onOpenDiagnostics();

        void onStop(String id);

        void onResolve(String id);

        void onClean(String id);

        void onUninstall(String id);
    }

    /**
     * Palette shared by cards, dialogs, pills and holders; INK is the text and glyph colour on
     * gold primary buttons.
     */
    private static final int INK = 0xff17130c;
    private static final int SURFACE = 0xff101927;
    private static final int CARD = 0xff15171d;
    private static final int CARD_FOCUS = 0xff22252c;
    private static final int LINE = 0xff26313f;
    private static final int CARD_LINE = 0xff2b2e36;
    private static final int WHITE = 0xfff7f4ee;
    private static final int BODY_TEXT = 0xffb9c3d2;
    private static final int MUTED = 0xff93a0b4;
    private static final int GOLD = 0xffe3c07c;
    private static final int GREEN = 0xff8fd0ae;
    /**
     * Icon backgrounds for the category tiles, indexed like FILTERS, so both arrays must keep the
     * same length and order.
     */
    private static final int[] ACCENTS = {
            0xff4f7cff, 0xffa26bff, 0xffe3c07c, 0xff46c08a
    };

    /**
     * Parallel arrays indexed by tile position: filter key, tile title, tile hint and glyph type;
     * filterIndex maps a saved key back to this index, and "installed" is matched by
     * entry.installed rather than by category.
     */
    private static final String[] FILTERS = {"all", "entertainment", "utilities", "installed"};
    private static final String[] FILTER_NAMES = {"Todos os apps", "Filmes e TV", "Utilitários", "Instalados"};
    private static final String[] FILTER_HINTS = {"Ver tudo", "Streaming e canais", "Sistema e leitura", "Prontos para usar"};
    private static final int[] FILTER_ICONS = {
            Glyph.GRID, Glyph.TV, Glyph.TOOLS, Glyph.CHECK
    };

    /**
     * Main-looper handler that only carries the clock tick; onDetachedFromWindow clears every
     * callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Typeface typeface;
    private final SharedPreferences preferences;
    /**
     * The clock follows the device locale, while the date line always uses the Portuguese (Brazil)
     * locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d 'de' MMM", new Locale("pt", "BR"));
    /**
     * Maps an entry id to a RecyclerView stable id; ids start at 1 and are never removed, so an
     * app keeps its number across renders and filters and can't collide with the negative ids of
     * the fixed rows.
     */
    private final Map<String, Long> stableIds = new LinkedHashMap<>();
    /**
     * entries is the last full list accepted by render; visible is the subset that passes filter
     * and query and backs adapter positions from 3 onward.
     */
    private final List<StoreEntry> entries = new ArrayList<>();
    private final List<StoreEntry> visible = new ArrayList<>();
    private final float density = getResources().getDisplayMetrics().density;

    private LinearLayout body;
    private LinearLayout header;
    private final TextView search;
    private final TextView home;
    private final TextView diagnostics;
    private final TextView clock;
    private final TextView day;
    private final RecyclerView grid;
    private final GridLayoutManager layout;
    private final StoreAdapter adapter;
    private final TextView status;
    private final TextView footer;

    private Listener listener;
    /**
     * Only one dialog is tracked; showing a new one overwrites this reference, and dismissDialog
     * or detaching closes whichever is tracked.
     */
    private Dialog dialog;
    /**
     * Signature of the last accepted list; an empty list also yields an empty signature, so a
     * first render with no entries leaves visible untouched.
     */
    private String contentKey = "";
    private String filter;
    private String query;
    /**
     * Saved focus token: "search", "home", "hero", "hero-details", "filter:" plus a key, or an
     * entry id; restoreFocus turns it back into a focused view.
     */
    private String focusedId;
    /**
     * While busy, activate and every management action do nothing, and buttons of entries other
     * than installingId are dimmed.
     */
    private boolean busy;
    /**
     * Set by the first restoreFocus that runs with the view attached and measured; until then
     * render and onSizeChanged keep posting restoreFocus.
     */
    private boolean initialFocusDone;
    /**
     * Set by a long press so that the key up ending that press is consumed by activation instead
     * of also clicking; shared by every view that uses activation.
     */
    private boolean swallowActivationUp;
    /**
     * Grid span count, read by the span lookup and by moveCard for up, down and edge moves;
     * refreshColumns recomputes it once the width is known.
     */
    private int columns = 3;
    /**
     * phone means under 640dp wide and compact means under 470dp tall, both set in onSizeChanged
     * and read by every holder's bind.
     */
    private boolean phone;
    private boolean compact;
    /**
     * Next stable id to hand out; only increases.
     */
    private long nextStableId = 1;
    /**
     * Only the entry whose id equals installingId shows progress: null means preparing, below 100
     * downloading, and 100 or more installing.
     */
    private String installingId;
    private Integer progress;
    /**
     * Updates clock and date, then reschedules itself at the next 30-second boundary.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Date now = new Date();
            clock.setText(timeFormat.format(now));
            String date = dateFormat.format(now);
            // Capitalises only the first character, so a formatted "seg, 3 de mar" shows as "Seg,
            // 3 de mar"; an empty string is skipped to avoid charAt(0) failing.
            if (!date.isEmpty()) day.setText(Character.toUpperCase(date.charAt(0)) + date.substring(1));
            // Example: if the current millisecond count modulo 30000 is 12000, the next tick runs
            // after 18000 ms, landing on the boundary so the minute change shows within 30
            // seconds.
            handler.postDelayed(this, 30_000 - (System.currentTimeMillis() % 30_000));
        }
    };

    /**
     * Builds the whole widget tree once; the holders later use the header pills as focus targets,
     * which is why those fields are final.
     */
    public CleanStoreView(Context context) {
        super(context);
        // Falls back to the system sans-serif when the bundled font resource can't be loaded.
        Typeface loaded = ResourcesCompat.getFont(context, R.font.cytv_outfit);
        typeface = loaded == null ? Typeface.create("sans-serif", Typeface.NORMAL) : loaded;
        preferences = context.getSharedPreferences("lux-store", Context.MODE_PRIVATE);
        // A saved filter that is no longer one of the FILTERS keys is replaced by "all", so
        // FILTERS lookups elsewhere see a known key.
        filter = preferences.getString("filter", "all");
        if (filterIndex() < 0) filter = "all";
        query = preferences.getString("query", "");
        // Without a saved token, the first focus goes to the banner's primary button.
        focusedId = preferences.getString("focused", "hero");

        // Solid base colour behind the backdrop view, which stays empty until it receives a size.
        setBackgroundColor(0xff06090f);
        setFocusable(false);
        // Added before body so the gradients draw beneath all content.
        addView(new StoreAtmosphere(context), new LayoutParams(-1, -1));

        body = column();
        body.setPadding(dp(30), dp(8), dp(30), dp(6));
        addView(body, new LayoutParams(-1, -1));

        header = row();
        header.setPadding(dp(4), 0, dp(4), dp(4));
        final LuxLoadingView logo = new LuxLoadingView(context, true);
        header.addView(logo, new LinearLayout.LayoutParams(dp(60), dp(60)));
        LinearLayout identity = column();
        identity.setPadding(dp(10), 0, 0, 0);
        TextView title = text("LUX ISO", 20, 600, WHITE);
        title.setLetterSpacing(.10f);
        TextView subtitle = text("LOJA DE APLICATIVOS", 9, 500, GOLD);
        subtitle.setLetterSpacing(.18f);
        identity.addView(title);
        identity.addView(subtitle);
        header.addView(identity, new LinearLayout.LayoutParams(0, -2, 1f));
        // pill assigns a generated id to each pill, which the next-focus links below depend on.
        search = pill("Buscar", Glyph.SEARCH, this::showSearch);
        home = pill("Início", Glyph.HOME, () -> {
            if (listener != null) listener.onBack();
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-2, dp(32));
        searchParams.rightMargin = dp(8);
        header.addView(search, searchParams);
        header.addView(home, new LinearLayout.LayoutParams(-2, dp(32)));
        diagnostics = pill("", Glyph.TOOLS, () -> {
            if (listener != null) listener.onOpenDiagnostics();
        });
        diagnostics.setContentDescription("Ajuda e diagnóstico");
        diagnostics.setCompoundDrawables(new LuxGlyph(15, GOLD, dp(19)), null, null, null);
        LinearLayout.LayoutParams diagnosticsParams = new LinearLayout.LayoutParams(dp(44), dp(32));
        diagnosticsParams.leftMargin = dp(8);
        header.addView(diagnostics, diagnosticsParams);
        LinearLayout clockBox = column();
        clockBox.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        clockBox.setPadding(dp(16), 0, dp(2), 0);
        clock = text("", 17, 500, WHITE);
        clock.setGravity(Gravity.END);
        day = text("", 9, 400, MUTED);
        day.setGravity(Gravity.END);
        clockBox.addView(clock);
        clockBox.addView(day);
        header.addView(clockBox, new LinearLayout.LayoutParams(dp(106), -2));
        body.addView(header, new LinearLayout.LayoutParams(-1, dp(46)));

        // These listeners replace the ones installed inside pill, so they repeat the restyling and
        // also save focus; the diagnostics pill is restyled but never saved as a focus target.
        search.setOnFocusChangeListener((v, hasFocus) -> {
            stylePill(search, hasFocus);
            if (hasFocus) rememberFocus("search");
        });
        home.setOnFocusChangeListener((v, hasFocus) -> {
            stylePill(home, hasFocus);
            if (hasFocus) rememberFocus("home");
        });
        diagnostics.setOnFocusChangeListener((v, hasFocus) -> stylePill(diagnostics, hasFocus));
        // Horizontal order in the header is search, home, diagnostics; there is no right link out
        // of diagnostics.
        search.setNextFocusRightId(home.getId());
        home.setNextFocusLeftId(search.getId());
        home.setNextFocusRightId(diagnostics.getId());
        diagnostics.setNextFocusLeftId(home.getId());
        for (TextView action : new TextView[]{search, home, diagnostics}) {
            // Header pills: down leaves for the hero (or for the category row when the hero is
            // hidden), and up is consumed so focus cannot leave the top of the screen.
            action.setOnKeyListener((v, keyCode, event) -> {
                if (activation(v, keyCode, event)) return true;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    focusPosition(query.isEmpty() && !compact ? 0 : 1, false);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
                return false;
            });
        }

        // The grid gets a generated id so it can take part in focus search like the other views.
        grid = new RecyclerView(context);
        grid.setId(View.generateViewId());
        grid.setContentDescription("Catálogo da loja LUX");
        grid.setClipToPadding(false);
        grid.setClipChildren(false);
        grid.setPadding(dp(4), dp(2), dp(4), dp(8));
        // Without an item animator, notifyDataSetChanged swaps rows with no fade or move
        // animation.
        grid.setItemAnimator(null);
        // Keeps the focused card focused when notifyDataSetChanged relays the grid.
        grid.setPreserveFocusAfterLayout(true);
        layout = new GridLayoutManager(context, columns);
        // Positions 0 to 2 and the empty-state item at position 3 span the full row; each card
        // takes one span. Example with 3 columns: positions 3, 4, 5 share the first card row.
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position >= 3 && !visible.isEmpty() ? 1 : columns;
            }
        });
        grid.setLayoutManager(layout);
        adapter = new StoreAdapter();
        grid.setAdapter(adapter);
        // Spacing per position: the category row gets 18dp above it only while the banner is
        // shown, cards get 4dp top, 6dp bottom and 12dp sides (6dp when compact), and fixed rows
        // get 6dp sides.
        grid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                boolean heading = !compact && query.isEmpty();
                // Example on a 960x540dp screen with no query: position 1 gets top 18dp, position
                // 2 gets 0, position 5 gets 4dp; a view not yet bound reports position -1 and
                // falls into the zero-top, 6dp-side case.
                int top = position == 1 && heading ? dp(18) : position >= 3 ? dp(4) : 0;
                int side = position >= 3 ? dp(compact ? 6 : 12) : dp(6);
                outRect.set(side, top, side, position >= 3 ? dp(6) : 0);
            }
        });
        body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Hidden until render receives non-blank text; the polite live region makes accessibility
        // services announce its changes.
        status = text("", 12, 400, GOLD);
        status.setMaxLines(2);
        status.setVisibility(GONE);
        status.setPadding(dp(6), dp(3), dp(6), dp(3));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status, new LinearLayout.LayoutParams(-1, -2));

        // This text only holds until the first onSizeChanged, which replaces it with a phone or
        // wide variant.
        footer = text("SETAS  navegar     OK  abrir ou instalar     MENU  detalhes     VOLTAR  início", 10, 400, MUTED);
        footer.setPadding(dp(6), dp(3), dp(6), 0);
        footer.setMaxLines(1);
        footer.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(footer, new LinearLayout.LayoutParams(-1, dp(16)));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called by the host with the full state each time something changes; install state and status
     * text are always applied, while the entry list is only refiltered when its content signature
     * differs.
     */
    public void render(List<StoreEntry> nextEntries, boolean nextBusy, String nextInstalling,
                       Integer nextProgress, String nextStatus) {
        busy = nextBusy;
        installingId = nextInstalling;
        progress = nextProgress;
        // A null status becomes empty text; a null, empty or whitespace-only status hides the
        // line.
        status.setText(nextStatus == null ? "" : nextStatus);
        status.setVisibility(nextStatus == null || nextStatus.isBlank() ? GONE : VISIBLE);

        // The signature joins every shown field of every entry plus the icon's identity hash, so a
        // new icon object, a reordered list or any changed field triggers a full refilter.
        StringBuilder key = new StringBuilder();
        for (StoreEntry entry : nextEntries) {
            key.append(entry.id).append('|').append(entry.name).append('|').append(entry.category).append('|')
                    .append(entry.description).append('|').append(entry.version).append('|').append(entry.size).append('|')
                    .append(entry.installed).append('|').append(entry.visibility).append('|').append(entry.accessStatus)
                    .append('|').append(System.identityHashCode(entry.icon));
            // Stable ids are assigned here for any new id even when the signature matches.
            if (!stableIds.containsKey(entry.id)) {
                stableIds.put(entry.id, nextStableId++);
            }
        }
        String signature = key.toString();
        // Only a changed signature replaces entries and calls applyFilter; an unchanged list just
        // refreshes the buttons of cards already on screen, avoiding a full rebind on progress
        // updates.
        if (!contentKey.equals(signature)) {
            contentKey = signature;
            entries.clear();
            entries.addAll(nextEntries);
            applyFilter(false);
        } else {
            updateActions();
        }
        // Focus can't be restored until the view is attached and measured, so each render posts a
        // retry until restoreFocus succeeds once.
        if (!initialFocusDone) post(this::restoreFocus);
    }

    /**
     * Rebuilds visible from entries using filter and query, updates columns and the search pill,
     * saves both values, and rebinds every row; with focusResults true it then moves focus to
     * position 3, the first card or the empty item.
     */
    private void applyFilter(boolean focusResults) {
        visible.clear();
        // An empty query normalises to an empty needle, and contains("") is true, so then only the
        // category test decides.
        String needle = normalized(query);
        for (StoreEntry entry : entries) {
            boolean categoryMatches = filter.equals("all") || filter.equals(entry.category)
                    || (filter.equals("installed") && entry.installed);
            // The query is matched against name and description together, both without accents and
            // lower-cased: "utilitario" matches a description containing "Utilitários".
            boolean queryMatches = normalized(entry.name + " " + entry.description).contains(needle);
            if (categoryMatches && queryMatches) visible.add(entry);
        }
        refreshColumns();
        adapter.notifyDataSetChanged();
        // The pill shows the active query, for example "Busca: tv", and is capped at 230dp so a
        // long query is ellipsised.
        search.setText(query.isEmpty() ? "Buscar" : "Busca: " + query);
        search.setMaxWidth(dp(230));
        preferences.edit().putString("filter", filter).putString("query", query).apply();
        // Runs after notifyDataSetChanged; focusPosition waits for the new layout before
        // requesting focus.
        if (focusResults) focusPosition(3, false);
    }

    /**
     * Picks a span count from the view width in dp: subtract 56, divide by 250, round, and clamp
     * to 1..4. Example: 1280dp gives 1224/250 = 4.9, rounded to 5, clamped to 4.
     */
    private void refreshColumns() {
        int pageWidth = Math.round(getWidth() / density);
        // Before the first layout the width is 0 and the current columns value is kept.
        if (pageWidth <= 0) return;
        pageWidth -= 56;
        int wanted = Math.max(1, Math.min(4, Math.round(pageWidth / 250f)));
        // With one to four results the count is limited to the number of results but not below 2
        // (1 on phone). Example: one result at 4 columns on a TV gives min(4, max(2, 1)) = 2.
        if (visible.size() > 0 && visible.size() <= 4) {
            wanted = Math.min(wanted, Math.max(phone ? 1 : 2, visible.size()));
        }
        if (wanted != columns) {
            columns = wanted;
            layout.setSpanCount(columns);
        }
    }

    /**
     * Refreshes button labels, styles and progress on card and banner holders currently on screen,
     * without rebinding; off-screen holders pick up the new state when bound.
     */
    private void updateActions() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder child = grid.getChildViewHolder(grid.getChildAt(i));
            if (child instanceof CardHolder) ((CardHolder) child).actions();
            else if (child instanceof HeroHolder) ((HeroHolder) child).actions();
        }
    }

    /**
     * Uses the full entries list, not visible, so the banner doesn't change with filter or query:
     * the entry whose id has the fixed package suffix, else the first entry, else null for an
     * empty list.
     */
    private StoreEntry featured() {
        for (StoreEntry entry : entries) {
            if (entry.id.endsWith(":com.world.youcinetv")) return entry;
        }
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Chooses one callback: installed opens, early access without approval requests access unless
     * a request is already pending, and everything else installs. Nothing happens while busy or
     * with no listener.
     */
    private void activate(StoreEntry entry) {
        if (busy || listener == null) return;
        if (entry.installed) listener.onOpen(entry.id);
        else if (earlyAccess(entry) && !accessApproved(entry)) {
            // A pending request is not submitted again.
            if (!accessPending(entry)) listener.onRequestAccess(entry.id);
        } else listener.onInstall(entry.id);
    }

    private boolean earlyAccess(StoreEntry entry) {
        return entry != null && "early_access".equals(entry.visibility);
    }

    private boolean accessApproved(StoreEntry entry) {
        return entry != null && "approved".equals(entry.accessStatus);
    }

    private boolean accessPending(StoreEntry entry) {
        return entry != null && ("requested".equals(entry.accessStatus) || "invited".equals(entry.accessStatus));
    }

    /**
     * Example: accessStatus "requested" or "invited" gives "Aguardando", "denied" or "revoked"
     * gives "Solicitar de novo", and any other value, null included, gives "Solicitar acesso".
     */
    private String earlyAccessLabel(StoreEntry entry) {
        if (accessPending(entry)) return "Aguardando";
        if ("denied".equals(entry.accessStatus) || "revoked".equals(entry.accessStatus)) {
            return "Solicitar de novo";
        }
        return "Solicitar acesso";
    }

    /**
     * Example while busy with this entry: progress null gives "Preparando…", 42 gives "Baixando
     * 42%", 100 gives "Instalando…". Other entries fall through to open, the early-access label or
     * install.
     */
    private String actionLabel(StoreEntry entry) {
        if (busy && entry.id.equals(installingId)) {
            return progress == null ? "Preparando…"
                    : progress < 100 ? "Baixando " + progress + "%" : "Instalando…";
        }
        if (entry.installed) return "Abrir";
        if (earlyAccess(entry) && !accessApproved(entry)) return earlyAccessLabel(entry);
        return "Instalar";
    }

    /**
     * Saves the token both in memory and in preferences, so the last focus survives recreation of
     * the view.
     */
    private void rememberFocus(String id) {
        focusedId = id;
        preferences.edit().putString("focused", id).apply();
    }

    /**
     * Runs only when attached and measured; after that it can also be posted again, as
     * showManage's close callback does, to move focus back to the saved target.
     */
    private void restoreFocus() {
        if (!isAttachedToWindow() || getWidth() == 0) return;
        initialFocusDone = true;
        if ("search".equals(focusedId)) search.requestFocus();
        else if ("home".equals(focusedId)) home.requestFocus();
        else if (focusedId.startsWith("filter:")) focusPosition(1, false);
        else {
            // A saved entry id that is still visible at index i maps to adapter position i + 3; an
            // id no longer visible falls back to the banner.
            for (int i = 0; i < visible.size(); i++) {
                if (visible.get(i).id.equals(focusedId)) {
                    focusPosition(i + 3, false);
                    return;
                }
            }
            focusHero("hero-details".equals(focusedId));
        }
    }

    /**
     * While the banner is hidden (a query is active or the screen is compact), focus goes to the
     * search pill instead.
     */
    private void focusHero(boolean details) {
        if (!query.isEmpty() || compact) search.requestFocus();
        else focusPosition(0, details);
    }

    /**
     * Positions past the end are ignored; the grid first scrolls so the holder gets created, and
     * focus follows once it has been laid out.
     */
    private void focusPosition(int position, boolean details) {
        if (position >= adapter.getItemCount()) return;
        grid.scrollToPosition(position);
        focusWhenLaidOut(position, details, 0);
    }

    /**
     * Tries once per animation frame to find the holder and focus the right child; an attempt
     * whose target is missing or not shown schedules another, up to six tries in all (attempts 0
     * to 5).
     */
    private void focusWhenLaidOut(int position, boolean details, int attempt) {
        grid.postOnAnimation(() -> {
            if (!isAttachedToWindow()) return;
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
            View target = null;
            if (holder instanceof HeroHolder) {
                HeroHolder hero = (HeroHolder) holder;
                target = details ? hero.details : hero.primary;
            } else if (holder instanceof CategoriesHolder) {
                CategoriesHolder categories = (CategoriesHolder) holder;
                // The category row focuses the tile of the current filter; an unknown filter falls
                // back to the first tile.
                target = categories.buttons[Math.max(0, filterIndex())];
            } else if (holder instanceof CardHolder || holder instanceof EmptyHolder) {
                // A card focuses its whole root view, while the empty item focuses its clear
                // button.
                target = holder instanceof EmptyHolder
                        ? ((EmptyHolder) holder).clear : holder.itemView;
            }
            if (target != null && target.isShown()) target.requestFocus();
            else if (attempt < 5) focusWhenLaidOut(position, details, attempt + 1);
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Example: 960x540dp is neither phone (960 >= 640) nor compact (540 >= 470); a 360x640dp
        // phone is phone only.
        boolean nextPhone = Math.round(width / density) < 640;
        boolean nextCompact = height / density < 470;
        boolean changed = nextPhone != phone || nextCompact != compact;
        phone = nextPhone;
        compact = nextCompact;

        body.setPadding(dp(phone ? 18 : 32), dp(phone ? 6 : 8), dp(phone ? 18 : 32), dp(6));
        footer.setText(phone
                ? "OK  ações     MENU  opções"
                : "SETAS  navegar     OK  ações     MENU  opções     VOLTAR  início");
        if (width > 0) refreshColumns();
        // Holder binds read phone and compact for heights and visibility, so a class change needs
        // a full rebind; it is posted rather than run during the size pass.
        if (changed) {
            layout.setSpanCount(columns);
            grid.post(adapter::notifyDataSetChanged);
        }
        if (!initialFocusDone) post(this::restoreFocus);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(tick);
        tick.run();
        post(this::restoreFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Opens a search dialog with a text field and cancel, clear and search buttons; search runs
     * from the keyboard's search action or the button, both through runSearch.
     */
    private void showSearch() {
        final EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTypeface(typeface);
        input.setTextColor(WHITE);
        input.setTextSize(18);
        input.setHintTextColor(MUTED);
        input.setHint("Nome do aplicativo");
        input.setText(query);
        // Select-all on focus lets the first typed character replace the previous query.
        input.setSelectAllOnFocus(true);
        input.setBackground(null);
        input.setPadding(dp(2), 0, dp(2), 0);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the IME search action is handled; returning false for other actions leaves them to
        // the default handling.
        input.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch(input);
                return true;
            }
            return false;
        });

        LinearLayout content = panel();
        content.addView(text("Buscar na loja", 24, 600, WHITE));
        TextView help = text("Digite parte do nome do aplicativo.", 12, 400, MUTED);
        help.setPadding(0, dp(4), 0, dp(16));
        content.addView(help);
        LinearLayout line = row();
        line.setPadding(dp(14), 0, dp(14), 0);
        line.setBackground(surface(0xff0c131d, 0xff26313f, 10));
        line.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
        content.addView(line, new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout actions = row();
        actions.setGravity(Gravity.END);
        actions.setPadding(0, dp(18), 0, 0);
        TextView cancel = button("Cancelar", -1, false, this::dismissDialog);
        TextView clear = button("Limpar", -1, false, () -> input.setText(""));
        TextView ok = button("Buscar", Glyph.SEARCH, true, () -> runSearch(input));
        actions.addView(cancel, buttonParams());
        actions.addView(clear, buttonParams());
        actions.addView(ok, buttonParams());
        content.addView(actions);
        // Links the field and the search button vertically and the three buttons horizontally, so
        // a D-pad can reach every control.
        input.setNextFocusDownId(ok.getId());
        ok.setNextFocusUpId(input.getId());
        cancel.setNextFocusRightId(clear.getId());
        clear.setNextFocusLeftId(cancel.getId());
        clear.setNextFocusRightId(ok.getId());
        ok.setNextFocusLeftId(clear.getId());
        // Up from the search button returns to the field explicitly, and activation keys still
        // click through activation.
        ok.setOnKeyListener((v, keyCode, event) -> {
            if (activation(v, keyCode, event)) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                input.requestFocus();
                return true;
            }
            return false;
        });

        // The field is the initial focus; adjust-resize keeps the dialog above the on-screen
        // keyboard.
        dialog = makeDialog(content, 560, input);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // The keyboard is requested in a post after show, once the field belongs to a showing
        // window.
        input.post(() -> {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * The trimmed text becomes the query and the filter resets to "all", so a search always covers
     * the whole catalogue; focus then moves to the first result or the empty item.
     */
    private void runSearch(EditText input) {
        query = input.getText().toString().trim();
        filter = "all";
        dismissDialog();
        applyFilter(true);
    }

    /**
     * Shows a dialog with icon, name, category and meta line, description, a state chip and back,
     * manage and primary buttons; a null entry shows nothing.
     */
    private void showDetails(StoreEntry entry) {
        if (entry == null) return;
        LinearLayout content = panel();
        LinearLayout header = row();
        ImageView image = logo(entry.icon);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(64), dp(64));
        logoParams.rightMargin = dp(16);
        header.addView(image, logoParams);
        LinearLayout titleBox = column();
        titleBox.addView(text(entry.name, 26, 600, WHITE));
        TextView meta = text(categoryName(entry) + "  ·  " + metaLine(entry), 11, 400, MUTED);
        meta.setPadding(0, dp(4), 0, 0);
        titleBox.addView(meta);
        header.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1f));
        content.addView(header);

        TextView description = text(entry.description, 15, 400, BODY_TEXT);
        description.setMaxLines(4);
        description.setPadding(0, dp(18), 0, 0);
        content.addView(description);

        boolean earlyAccess = earlyAccess(entry);
        boolean available = entry.installed || (earlyAccess && accessApproved(entry));
        // The first matching case wins: installed, then approved early access, then pending early
        // access, then other early access, then a plain install offer; green is used only for the
        // first two.
        String stateText = entry.installed ? "INSTALADO NO LUX ISO"
                : earlyAccess && accessApproved(entry) ? "ACESSO ANTECIPADO LIBERADO"
                : earlyAccess && accessPending(entry) ? "SOLICITAÇÃO EM ANÁLISE"
                : earlyAccess ? "EM BREVE · ACESSO ANTECIPADO"
                : "DISPONÍVEL PARA INSTALAR";
        TextView state = text(stateText, 10, 600,
                available ? GREEN : GOLD);
        state.setLetterSpacing(.12f);
        state.setPadding(dp(10), dp(4), dp(10), dp(4));
        state.setBackground(surface(available ? 0x1f8fd0ae : 0x1fe3c07c,
                available ? 0x558fd0ae : 0x55e3c07c, 20));
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(-2, -2);
        stateParams.topMargin = dp(16);
        content.addView(state, stateParams);

        LinearLayout actions = row();
        actions.setGravity(Gravity.END);
        actions.setPadding(0, dp(20), 0, 0);
        TextView back = button("Voltar", -1, false, this::dismissDialog);
        TextView manage = button("Gerenciar", Glyph.GEAR, false, () -> showManage(entry));
        manage.setVisibility(entry.installed ? VISIBLE : GONE);
        // Installed uses the play glyph, a pending access request the info glyph, and all other
        // cases the download glyph; the button closes the dialog before calling activate.
        TextView primary = button(actionLabel(entry),
                entry.installed ? Glyph.PLAY : earlyAccess && !accessApproved(entry) && accessPending(entry)
                        ? Glyph.INFO : Glyph.DOWNLOAD, true,
                () -> {
                    dismissDialog();
                    activate(entry);
                });
        actions.addView(back, buttonParams());
        actions.addView(manage, buttonParams());
        actions.addView(primary, buttonParams());
        content.addView(actions);
        // While busy the buttons are only dimmed; activate and showManage ignore them then.
        manage.setAlpha(busy ? 0.5f : 1f);
        primary.setAlpha(busy ? 0.5f : 1f);
        // When not installed, the manage button is gone, so back and primary link directly to each
        // other.
        back.setNextFocusRightId(entry.installed ? manage.getId() : primary.getId());
        manage.setNextFocusLeftId(back.getId());
        manage.setNextFocusRightId(primary.getId());
        primary.setNextFocusLeftId(entry.installed ? manage.getId() : back.getId());
        // Up from the primary button stays on it, keeping focus inside the button row.
        primary.setNextFocusUpId(primary.getId());

        dialog = makeDialog(content, 600, primary);
        dialog.show();
    }

    /**
     * Opens the management dialog for an installed entry when not busy; the current dialog is
     * closed first because the dialog field tracks only one.
     */
    private void showManage(StoreEntry entry) {
        if (entry == null || !entry.installed || busy) return;
        dismissDialog();
        // Saving this entry as the focus target lets the close callback's restoreFocus return to
        // this card if it is still visible.
        rememberFocus(entry.id);
        // Each action callback checks busy and listener again when pressed, since state can change
        // while the dialog is open.
        dialog = new AppManagementDialog(
                this,
                entry.name,
                entry.icon,
                typeface,
                () -> {
                    if (!busy && listener != null) listener.onStop(entry.id);
                },
                () -> {
                    if (!busy && listener != null) listener.onResolve(entry.id);
                },
                () -> {
                    if (!busy && listener != null) listener.onClean(entry.id);
                },
                () -> {
                    if (!busy && listener != null) listener.onUninstall(entry.id);
                },
                () -> post(this::restoreFocus)
        );
        dialog.show();
    }

    /**
     * Column with the shared dialog padding, rounded background and a short gold accent bar as its
     * first child.
     */
    private LinearLayout panel() {
        LinearLayout panel = column();
        panel.setPadding(dp(26), dp(22), dp(26), dp(20));
        panel.setBackground(surface(0xff101927, 0xff324054, 18));
        View accent = new View(getContext());
        accent.setBackground(surface(GOLD, GOLD, 2));
        LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(dp(42), dp(3));
        line.bottomMargin = dp(16);
        panel.addView(accent, line);
        return panel;
    }

    /**
     * Creates a borderless dialog with a transparent window, a dimmed backdrop and hidden system
     * bars that come back temporarily on swipe; the width and initial focus are applied once it is
     * shown.
     */
    private Dialog makeDialog(View content, int maxWidth, View initialFocus) {
        Dialog created = new Dialog(getContext());
        created.requestWindowFeature(Window.FEATURE_NO_TITLE);
        created.setContentView(content);
        created.setCanceledOnTouchOutside(true);
        Window window = created.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .74f;
            window.setAttributes(params);
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        created.setOnShowListener(opened -> {
            Window shown = created.getWindow();
            if (shown == null) return;
            // Width in pixels is max(300dp, min(maxWidth, view width minus 48dp)). Example at
            // density 1 on a 360dp view with maxWidth 560: min(560, 312) = 312, above 300, so 312;
            // before layout the maxWidth is used.
            int available = getWidth() > 0 ? getWidth() - dp(48) : dp(maxWidth);
            shown.setLayout(Math.max(dp(300), Math.min(dp(maxWidth), available)), -2);
            if (initialFocus != null) {
                // Focus is requested in a post and only if the dialog is still showing, so a
                // dialog closed in the meantime is left alone.
                initialFocus.post(() -> {
                    if (created.isShowing()) initialFocus.requestFocus();
                });
            }
        });
        return created;
    }

    /**
     * Closing a tracked dialog clears the reference, so later calls do nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(38));
        params.leftMargin = dp(10);
        return params;
    }

    /**
     * Builds a focusable header pill whose click runs the action; touching moves focus to it
     * before the click, and activation keys click on key up.
     */
    private TextView pill(String value, int icon, Runnable action) {
        TextView view = text(value, 12, 500, WHITE);
        view.setId(View.generateViewId());
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), 0, dp(14), 0);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setCompoundDrawables(new Glyph(icon, WHITE, dp(15)), null, null, null);
        view.setCompoundDrawablePadding(dp(7));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setOnClickListener(v -> action.run());
        // Returning false lets the normal click still happen after the focus request.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) v.requestFocus();
            return false;
        });
        view.setOnKeyListener(this::activation);
        view.setOnFocusChangeListener((v, hasFocus) -> stylePill(view, hasFocus));
        stylePill(view, false);
        return view;
    }

    /**
     * Builds a rounded dialog or banner button; an icon of -1 (any negative value) means no glyph,
     * and a primary button uses ink text on gold.
     */
    private TextView button(String value, int icon, boolean primary, Runnable action) {
        TextView view = text(value, 13, 600, primary ? INK : WHITE);
        view.setId(View.generateViewId());
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), 0, dp(16), 0);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (icon >= 0) {
            view.setCompoundDrawables(new Glyph(icon, primary ? INK : WHITE, dp(15)), null, null, null);
            view.setCompoundDrawablePadding(dp(7));
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setOnClickListener(v -> action.run());
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) v.requestFocus();
            return false;
        });
        view.setOnKeyListener(this::activation);
        view.setOnFocusChangeListener((v, hasFocus) -> styleButton(view, hasFocus, primary));
        styleButton(view, false, primary);
        return view;
    }

    /**
     * A primary button keeps its gold fill and only its border turns white on focus; a secondary
     * button gets a lighter fill and a white border on focus.
     */
    private void styleButton(TextView view, boolean focused, boolean primary) {
        view.setScaleX(focused ? 1f : 1f);
        view.setScaleY(focused ? 1f : 1f);
        if (primary) {
            view.setTextColor(INK);
            view.setBackground(surface(GOLD, focused ? WHITE : GOLD, 9));
        } else {
            view.setTextColor(WHITE);
            view.setBackground(surface(focused ? 0xff27313f : 0xff182330,
                    focused ? WHITE : 0xff26313f, 9));
        }
    }

    /**
     * Focused pills get white text, a lighter fill and a white border; unfocused pills get a dark
     * fill and a muted border.
     */
    private void stylePill(TextView view, boolean focused) {
        view.setTextColor(focused ? WHITE : 0xffdbe2ec);
        view.setBackground(surface(focused ? 0xff26313f : 0xff141e2b,
                focused ? WHITE : 0xff26313f, 17));
    }

    /**
     * Adapter position 0: the featured banner with a primary action and a details button for the
     * entry chosen by featured.
     */
    private final class HeroHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView caption;
        final TextView primary;
        final TextView details;
        final ImageView art;
        StoreEntry entry;

        HeroHolder() {
            super(new FrameLayout(getContext()));
            FrameLayout root = (FrameLayout) itemView;
            // Clipping to the outline keeps the decoration view inside the rounded background.
            root.setBackground(surface(0xff121b29, 0xff26313f, 18));
            root.setClipToOutline(true);
            root.addView(new HeroDecoration(getContext()), new FrameLayout.LayoutParams(-1, -1));

            LinearLayout content = row();
            content.setPadding(dp(26), dp(12), dp(22), dp(12));
            LinearLayout copy = column();
            TextView label = text("APP EM DESTAQUE", 9, 600, GOLD);
            label.setLetterSpacing(.16f);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(10), dp(2), dp(10), dp(2));
            label.setBackground(surface(0x1ae3c07c, 0x55e3c07c, 20));
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
            tagParams.bottomMargin = dp(4);
            copy.addView(label, tagParams);
            title = text("", 32, 600, WHITE);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(title);
            description = text("", 13, 400, BODY_TEXT);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            description.setPadding(0, dp(2), 0, 0);
            copy.addView(description);
            LinearLayout actions = row();
            actions.setPadding(0, dp(8), 0, 0);
            primary = button("Abrir", Glyph.PLAY, true, () -> {
                if (entry != null) activate(entry);
            });
            details = button("Detalhes", Glyph.INFO, false, () -> showDetails(entry));
            LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(-2, dp(34));
            primaryParams.rightMargin = dp(10);
            actions.addView(primary, primaryParams);
            actions.addView(details, new LinearLayout.LayoutParams(-2, dp(34)));
            copy.addView(actions);
            content.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));

            LinearLayout visual = column();
            visual.setGravity(Gravity.CENTER);
            art = logo(null);
            visual.addView(art, new LinearLayout.LayoutParams(dp(96), dp(96)));
            caption = text("PARA SUA TELA", 9, 500, 0xffc3cddb);
            caption.setLetterSpacing(.14f);
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setPadding(0, dp(8), 0, 0);
            visual.addView(caption);
            content.addView(visual, new LinearLayout.LayoutParams(dp(140), -1));
            root.addView(content, new FrameLayout.LayoutParams(-1, -1));

            // These listeners replace the ones set in button, keep the same styling and also save
            // the "hero" or "hero-details" token for restoreFocus.
            primary.setOnFocusChangeListener((v, hasFocus) -> {
                styleButton(primary, hasFocus, true);
                if (hasFocus) rememberFocus("hero");
            });
            details.setOnFocusChangeListener((v, hasFocus) -> {
                styleButton(details, hasFocus, false);
                if (hasFocus) rememberFocus("hero-details");
            });
            primary.setNextFocusRightId(details.getId());
            details.setNextFocusLeftId(primary.getId());
            for (TextView action : new TextView[]{primary, details}) {
                // Down goes to the category row and up to the home pill; left and right fall
                // through to the default focus search between the two buttons.
                action.setOnKeyListener((v, keyCode, event) -> {
                    if (activation(v, keyCode, event)) return true;
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        focusPosition(1, false);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        home.requestFocus();
                        return true;
                    }
                    return false;
                });
            }
        }

        /**
         * Reads compact, phone and query at bind time, so a full rebind is needed when any of them
         * changes.
         */
        void bind() {
            int height = compact ? 136 : phone ? 184 : 160;
            boolean hidden = !query.isEmpty() || compact;
            itemView.setVisibility(hidden ? GONE : VISIBLE);
            // Besides being GONE, the hidden banner gets zero height so the grid leaves no gap for
            // it.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, dp(hidden ? 0 : height)));
            itemView.setContentDescription("Destaque da loja");
            // With no entries the banner shows placeholder text, no art and no action buttons.
            entry = featured();
            title.setText(entry == null ? "Sua próxima descoberta" : entry.name);
            title.setTextSize(phone ? 27 : compact ? 25 : 30);
            description.setText(entry == null ? "Seus aplicativos em um só lugar." : entry.description);
            description.setTextSize(phone ? 12.5f : compact ? 12 : 12.5f);
            description.setMaxLines(compact ? 1 : 2);
            art.setImageDrawable(entry == null ? null : privateDrawable(entry.icon));
            LinearLayout.LayoutParams artParams = (LinearLayout.LayoutParams) art.getLayoutParams();
            artParams.width = dp(phone ? 68 : compact ? 62 : 96);
            artParams.height = dp(phone ? 68 : compact ? 62 : 96);
            ((View) art.getParent()).getLayoutParams().width = dp(phone ? 92 : compact ? 84 : 140);
            caption.setVisibility(compact ? GONE : VISIBLE);
            primary.setVisibility(entry == null ? GONE : VISIBLE);
            details.setVisibility(entry == null ? GONE : VISIBLE);
            actions();
            art.requestLayout();
        }

        /**
         * Sets the primary label as action plus name, for example "Instalar  App"; only while
         * another entry is installing is it dimmed to half opacity.
         */
        void actions() {
            if (entry == null) return;
            boolean installing = busy && entry.id.equals(installingId);
            primary.setText(actionLabel(entry) + "  " + entry.name);
            primary.setAlpha(busy && !installing ? .5f : 1f);
            primary.setCompoundDrawables(new Glyph(entry.installed ? Glyph.PLAY : Glyph.DOWNLOAD, INK, dp(16)),
                    null, null, null);
        }
    }

    /**
     * Paints the banner background: a diagonal dark gradient, a gold glow near the top right, a
     * blue glow below the bottom left, and faint diagonal lines.
     */
    private final class HeroDecoration extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HeroDecoration(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Shaders are rebuilt on every draw because they depend on the current size.
            paint.setShader(new LinearGradient(0, 0, width, height, new int[]{
                    0xff1a2638, 0xff141e2d, 0xff0f1723
            }, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(new RadialGradient(width * .88f, height * .08f, height * 1.35f,
                    new int[]{0x30e3c07c, 0x00e3c07c}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(new RadialGradient(width * .18f, height * 1.2f, height * .95f,
                    new int[]{0x284f7cff, 0x004f7cff}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
            paint.setColor(0x14ffffff);
            paint.setStrokeWidth(dp(1));
            for (int i = 0; i < 6; i++) {
                canvas.drawLine(dp(i * 44) + width * .54f, height,
                        width * .72f + dp(i * 44), 0, paint);
            }
        }
    }

    /**
     * Adapter position 1: four category tiles in one row, or two rows of two on phone, each
     * setting the filter when clicked.
     */
    private final class CategoriesHolder extends RecyclerView.ViewHolder {
        final LinearLayout[] buttons = new LinearLayout[FILTERS.length];
        final TextView[] names = new TextView[FILTERS.length];
        final TextView[] hints = new TextView[FILTERS.length];
        final ImageView[] chevrons = new ImageView[FILTERS.length];
        final ImageView[] icons = new ImageView[FILTERS.length];
        /**
         * False until the first arrange; bind uses it together with the current child count to
         * decide whether to rebuild the rows.
         */
        boolean arranged;

        CategoriesHolder() {
            super(column());
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(0, dp(2), 0, dp(2));
            root.setClipChildren(false);
            root.setClipToPadding(false);
            for (int i = 0; i < FILTERS.length; i++) {
                final LinearLayout tile = row();
                final int position = i;
                tile.setPadding(dp(11), dp(8), dp(11), dp(8));
                tile.setFocusable(true);
                tile.setFocusableInTouchMode(true);
                tile.setClickable(true);
                tile.setClipToOutline(true);
                ImageView icon = new ImageView(getContext());
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setPadding(dp(8), dp(8), dp(8), dp(8));
                icon.setImageDrawable(new Glyph(FILTER_ICONS[i], WHITE, dp(19)));
                icon.setBackground(surface(ACCENTS[i], ACCENTS[i], 10));
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(36), dp(36));
                iconParams.rightMargin = dp(10);
                tile.addView(icon, iconParams);
                LinearLayout texts = column();
                TextView name = text(FILTER_NAMES[i], 13, 500, WHITE);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                TextView hint = text(FILTER_HINTS[i], 9, 400, MUTED);
                hint.setSingleLine(true);
                texts.addView(name);
                texts.addView(hint);
                tile.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
                ImageView arrow = new ImageView(getContext());
                arrow.setImageDrawable(new Glyph(Glyph.CHEVRON, MUTED, dp(15)));
                arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
                tile.addView(arrow, new LinearLayout.LayoutParams(dp(16), dp(16)));
                // Clicking sets the filter, saves that tile as the focus target, and refilters;
                // focusing position 1 is posted because the rebind replaces the holder's views'
                // state.
                tile.setOnClickListener(v -> {
                    filter = FILTERS[position];
                    rememberFocus("filter:" + filter);
                    applyFilter(false);
                    post(() -> focusPosition(1, false));
                });
                tile.setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) v.requestFocus();
                    return false;
                });
                // A focused tile grows by 2% over 120 ms and is repainted, since paintTile reads
                // hasFocus for its colours.
                tile.setOnFocusChangeListener((v, hasFocus) -> {
                    v.animate().scaleX(hasFocus ? 1.02f : 1f).scaleY(hasFocus ? 1.02f : 1f)
                            .setDuration(120).start();
                    paintTile(position);
                    if (hasFocus) rememberFocus("filter:" + FILTERS[position]);
                });
                // Routes D-pad moves within the tile grid by position; activation keys are
                // consumed and click on key up.
                tile.setOnKeyListener((v, keyCode, event) -> {
                    if (activation(v, keyCode, event)) return true;
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    // Example on phone with two tiles per row: tile 3 moves left to 2 (3 % 2 = 1),
                    // up to 1, and down leaves to the first card; tile 0 moves down to 2 and up
                    // leaves the row.
                    int tileColumns = phone ? 2 : 1;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && position % tileColumns > 0) {
                        buttons[position - 1].requestFocus();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && position % tileColumns < tileColumns - 1) {
                        buttons[position + 1].requestFocus();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (phone && position >= 2) {
                            buttons[position - 2].requestFocus();
                            return true;
                        }
                        // Leaving the row upward goes to the search pill while the banner is
                        // hidden, otherwise to the banner's primary button.
                        if (compact || !query.isEmpty()) {
                            search.requestFocus();
                        } else {
                            focusHero(false);
                        }
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (phone && position < 2) {
                            buttons[position + 2].requestFocus();
                            return true;
                        }
                        focusPosition(3, false);
                        return true;
                    }
                    return false;
                });
                buttons[i] = tile;
                names[i] = name;
                hints[i] = hint;
                chevrons[i] = arrow;
                icons[i] = icon;
            }
        }

        /**
         * Phone tiles are 118dp tall for two rows; other sizes use one row of 56dp when compact or
         * 68dp otherwise.
         */
        void bind() {
            int height = phone ? 118 : compact ? 56 : 68;
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, dp(height)));
            boolean wantedPhone = phone;
            // More than one child means the two-row layout is in place; the rows are rebuilt only
            // when that disagrees with the current phone flag.
            if (!arranged || wantedPhone != ((ViewGroup) itemView).getChildCount() > 1) {
                arrange(wantedPhone);
                arranged = true;
            }
            for (int i = 0; i < buttons.length; i++) {
                hints[i].setVisibility(phone ? GONE : VISIBLE);
                chevrons[i].setVisibility(phone ? GONE : VISIBLE);
                paintTile(i);
            }
        }

        /**
         * Removes the current rows and lays out the tiles again, each row filling an equal share
         * of the height with 8dp between tiles and 7dp between rows.
         */
        private void arrange(boolean compactLayout) {
            LinearLayout root = (LinearLayout) itemView;
            root.removeAllViews();
            int columnsForTiles = compactLayout ? 2 : 4;
            int rows = compactLayout ? 2 : 1;
            for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                LinearLayout rowLayout = row();
                rowLayout.setClipChildren(false);
                rowLayout.setClipToPadding(false);
                rowLayout.setPadding(dp(2), 0, dp(2), 0);
                for (int column = 0; column < columnsForTiles; column++) {
                    // Tiles fill rows left to right: on phone, row 1 column 0 is index 2.
                    int index = rowIndex * columnsForTiles + column;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
                    if (column < columnsForTiles - 1) params.rightMargin = dp(8);
                    rowLayout.addView(buttons[index], params);
                }
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, 0, 1f);
                if (rowIndex < rows - 1) rowParams.bottomMargin = dp(7);
                root.addView(rowLayout, rowParams);
            }
        }

        /**
         * Focus takes priority over selection: a focused tile gets a white border, the selected
         * filter a gold border and gold title, and others a muted border.
         */
        private void paintTile(int position) {
            boolean selected = filter.equals(FILTERS[position]);
            boolean focused = buttons[position].hasFocus();
            buttons[position].setBackground(surface(focused ? 0xff202c3b : selected ? 0xff1b2534 : 0xff101927,
                    focused ? WHITE : selected ? GOLD : 0xff26313f, 12));
            names[position].setTextColor(selected ? GOLD : WHITE);
            chevrons[position].setImageDrawable(new Glyph(Glyph.CHEVRON, focused ? WHITE : MUTED, dp(15)));
        }
    }

    /**
     * Adapter position 2: a heading naming the current search or filter, with a count of visible
     * apps.
     */
    private final class HeadingHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView count;

        HeadingHolder() {
            super(row());
            LinearLayout root = (LinearLayout) itemView;
            root.setPadding(dp(2), 0, dp(2), 0);
            View accent = new View(getContext());
            accent.setBackground(surface(GOLD, GOLD, 2));
            LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(3), dp(18));
            accentParams.rightMargin = dp(10);
            root.addView(accent, accentParams);
            label = text("", 20, 500, WHITE);
            root.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
            count = text("", 10, 500, MUTED);
            count.setGravity(Gravity.CENTER);
            count.setPadding(dp(10), dp(3), dp(10), dp(3));
            count.setBackground(surface(0xff101927, 0xff26313f, 20));
            root.addView(count);
        }

        void bind() {
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, dp(30)));
            label.setText(!query.isEmpty() ? "Resultados da busca"
                    : filter.equals("all") ? "Aplicativos disponíveis"
                    : FILTER_NAMES[Math.max(0, filterIndex())]);
            // Zero-padded to two digits: 7 results give "07 apps" and one result gives "01 app".
            count.setText(String.format(Locale.getDefault(), "%02d", visible.size()) + (visible.size() == 1 ? " app" : " apps"));
        }
    }

    /**
     * Line-drawn icon picked by type and drawn with a round-capped 1.7-unit stroke on a 24-unit
     * grid; any type without its own branch, INFO included, draws the info circle.
     */
    private static final class Glyph extends Drawable {
        static final int SEARCH = 0;
        static final int HOME = 1;
        static final int GRID = 2;
        static final int TV = 3;
        static final int TOOLS = 4;
        static final int CHECK = 5;
        static final int PLAY = 6;
        static final int INFO = 7;
        static final int DOWNLOAD = 8;
        static final int CHEVRON = 9;
        static final int GEAR = 10;
        static final int TRASH = 11;
        static final int CLEAN = 12;

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int type;

        /**
         * Bounds are fixed to a square of the given size here, because setCompoundDrawables and
         * ImageSpan use the drawable's bounds for placement.
         */
        Glyph(int type, int color, int size) {
            this.type = type;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setBounds(0, 0, size, size);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            int save = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Shapes are drawn on a 24x24 grid scaled to the bounds.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            if (type == SEARCH) {
                canvas.drawCircle(10, 10, 6, paint);
                canvas.drawLine(15, 15, 21, 21, paint);
            } else if (type == GRID) {
                for (int x : new int[]{4, 14}) {
                    for (int y : new int[]{4, 14}) {
                        canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
                    }
                }
            } else if (type == HOME) {
                Path path = new Path();
                path.moveTo(3, 11);
                path.lineTo(12, 3);
                path.lineTo(21, 11);
                path.moveTo(6, 9);
                path.lineTo(6, 21);
                path.lineTo(18, 21);
                path.lineTo(18, 9);
                canvas.drawPath(path, paint);
            } else if (type == TV) {
                canvas.drawRoundRect(3, 6, 21, 19, 2, 2, paint);
                canvas.drawLine(8, 2, 12, 6, paint);
                canvas.drawLine(16, 2, 12, 6, paint);
            } else if (type == TOOLS) {
                canvas.drawLine(5, 20, 17, 8, paint);
                canvas.drawCircle(18, 6, 3, paint);
                canvas.drawLine(4, 5, 19, 20, paint);
                canvas.drawLine(3, 4, 7, 5, paint);
            } else if (type == CHECK) {
                canvas.drawCircle(12, 12, 9, paint);
                Path path = new Path();
                path.moveTo(7, 12);
                path.lineTo(10, 15);
                path.lineTo(17, 8);
                canvas.drawPath(path, paint);
            } else if (type == PLAY) {
                Path path = new Path();
                path.moveTo(8, 4);
                path.lineTo(20, 12);
                path.lineTo(8, 20);
                path.close();
                canvas.drawPath(path, paint);
            } else if (type == DOWNLOAD) {
                canvas.drawLine(12, 3, 12, 15, paint);
                Path path = new Path();
                path.moveTo(7, 10);
                path.lineTo(12, 15);
                path.lineTo(17, 10);
                canvas.drawPath(path, paint);
                canvas.drawLine(4, 20, 20, 20, paint);
                canvas.drawLine(4, 17, 4, 20, paint);
                canvas.drawLine(20, 17, 20, 20, paint);
            } else if (type == CHEVRON) {
                Path path = new Path();
                path.moveTo(9, 5);
                path.lineTo(16, 12);
                path.lineTo(9, 19);
                canvas.drawPath(path, paint);
            } else if (type == GEAR) {
                // Six filled teeth around a punched-out hub.
                paint.setStyle(Paint.Style.FILL);
                Path path = new Path();
                // Each tooth is four points at angle offsets ±0.17 and ±0.34 radians, with the
                // outer pair on radius 9.4 and the inner pair on 6.6; joining all 24 points gives
                // one outline.
                double[] offsets = {-0.34, -0.17, 0.17, 0.34};
                float[] radii = {6.6f, 9.4f, 9.4f, 6.6f};
                for (int tooth = 0; tooth < 6; tooth++) {
                    double angle = tooth * Math.PI * 2.0 / 6;
                    for (int corner = 0; corner < 4; corner++) {
                        float x = (float) Math.cos(offsets[corner] + angle) * radii[corner] + 12;
                        float y = (float) Math.sin(angle + offsets[corner]) * radii[corner] + 12;
                        if (tooth == 0 && corner == 0) path.moveTo(x, y);
                        else path.lineTo(x, y);
                    }
                }
                path.close();
                path.addCircle(12, 12, 2.7f, Path.Direction.CW);
                // Even-odd filling cuts the 2.7-unit hub circle out of the filled gear.
                path.setFillType(Path.FillType.EVEN_ODD);
                canvas.drawPath(path, paint);
                // The paint is shared by every draw of this glyph, so the stroke style is set back
                // after the filled shape.
                paint.setStyle(Paint.Style.STROKE);
            } else if (type == TRASH) {
                canvas.drawLine(4, 6, 20, 6, paint);
                canvas.drawLine(9, 4, 15, 4, paint);
                canvas.drawLine(6, 7, 6, 20, paint);
                canvas.drawLine(18, 7, 18, 20, paint);
                canvas.drawLine(6, 20, 18, 20, paint);
                canvas.drawLine(10, 10, 10, 17, paint);
                canvas.drawLine(14, 10, 14, 17, paint);
            } else if (type == CLEAN) {
                canvas.drawLine(5, 20, 14, 11, paint);
                canvas.drawLine(9, 20, 19, 10, paint);
                canvas.drawLine(14, 11, 19, 10, paint);
                canvas.drawLine(5, 20, 9, 20, paint);
                canvas.drawLine(17, 5, 19, 3, paint);
                canvas.drawCircle(19.5f, 2.5f, 0.7f, paint);
            } else {
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawLine(12, 11, 12, 17, paint);
                canvas.drawCircle(12, 7, 0.6f, paint);
            }
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        /**
         * The intrinsic size matches the bounds set in the constructor.
         */
        @Override
        public int getIntrinsicWidth() {
            return getBounds().width();
        }

        @Override
        public int getIntrinsicHeight() {
            return getBounds().height();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * One app card per visible entry, from adapter position 3: icon, name, category, badge,
     * description, meta line, an action button, a manage button for installed apps, and a progress
     * bar.
     */
    private final class CardHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView category;
        final TextView badge;
        final TextView metadata;
        final TextView description;
        final LinearLayout info;
        final View gap;
        final ProgressBar bar;
        TextView action;
        TextView manage;
        StoreEntry entry;

        CardHolder() {
            // The root itself is focusable, so a card can hold focus as a whole before focus moves
            // to its buttons.
            super(column());
            LinearLayout root = (LinearLayout) itemView;
            root.setPadding(dp(15), dp(13), dp(15), dp(11));
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            root.setClickable(true);
            root.setClipToOutline(true);
            LinearLayout top = row();
            icon = logo(null);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(52), dp(52));
            iconParams.rightMargin = dp(12);
            top.addView(icon, iconParams);
            LinearLayout identity = column();
            name = text("", 19, 500, WHITE);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            category = text("", 10, 500, MUTED);
            category.setLetterSpacing(.09f);
            category.setMaxLines(1);
            identity.addView(name);
            identity.addView(category);
            top.addView(identity, new LinearLayout.LayoutParams(0, -2, 1f));
            badge = text("INSTALADO", 8, 600, GREEN);
            badge.setLetterSpacing(.08f);
            badge.setPadding(dp(8), dp(3), dp(8), dp(3));
            badge.setBackground(surface(0x1f8fd0ae, 0x558fd0ae, 20));
            top.addView(badge);
            root.addView(top, new LinearLayout.LayoutParams(-1, dp(52)));

            description = text("", 12, 400, BODY_TEXT);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            description.setPadding(0, dp(8), 0, 0);
            // The description takes the remaining height, which keeps the action row at the bottom
            // of a fixed-height card.
            root.addView(description, new LinearLayout.LayoutParams(-1, 0, 1f));

            info = row();
            info.setPadding(0, dp(4), 0, dp(7));
            metadata = text("", 10, 400, MUTED);
            metadata.setMaxLines(1);
            metadata.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(metadata, new LinearLayout.LayoutParams(0, -2, 1f));
            root.addView(info);
            // The gap is visible only in compact mode, where description and info are hidden, so
            // the actions still sit at the bottom.
            gap = new View(getContext());
            root.addView(gap, new LinearLayout.LayoutParams(-1, 0, 1f));

            LinearLayout actions = row();
            actions.setClipChildren(false);
            actions.setClipToPadding(false);
            action = text("", 13, 500, WHITE);
            action.setGravity(Gravity.CENTER);
            action.setSingleLine(true);
            action.setEllipsize(TextUtils.TruncateAt.END);
            action.setFocusable(true);
            action.setFocusableInTouchMode(true);
            action.setClickable(true);
            action.setPadding(dp(8), 0, dp(8), 0);
            action.setOnClickListener(v -> {
                if (entry != null) activate(entry);
            });
            action.setOnFocusChangeListener((v, hasFocus) -> actions());
            // Activation keys are left to the default handling, so a held key can reach the
            // long-click listener; MENU opens management on key up; arrows move through moveCard.
            action.setOnKeyListener((v, keyCode, event) -> {
                if (isActivationKey(keyCode)) return false;
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (event.getAction() == KeyEvent.ACTION_UP && entry != null) {
                        showManage(entry);
                    }
                    return true;
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Right from the action goes to manage when it is visible, otherwise to the next
                // card.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (manage.getVisibility() == VISIBLE) {
                        manage.requestFocus();
                        return true;
                    }
                    return moveCard(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                return moveCard(keyCode);
            });
            // Long press opens management; swallowActivationUp keeps the matching key up from also
            // clicking where activation is used.
            action.setOnLongClickListener(v -> {
                if (entry != null) {
                    showManage(entry);
                    swallowActivationUp = true;
                }
                return true;
            });
            actions.addView(action, new LinearLayout.LayoutParams(0, -1, 1f));
            manage = button("Gerenciar", Glyph.GEAR, false, () -> {
                if (entry != null) showManage(entry);
            });
            manage.setTextSize(12);
            manage.setPadding(dp(12), 0, dp(12), 0);
            manage.setOnFocusChangeListener((v, hasFocus) -> {
                styleButton(manage, hasFocus, false);
                actions();
            });
            manage.setOnKeyListener((v, keyCode, event) -> {
                if (isActivationKey(keyCode)) return false;
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (event.getAction() == KeyEvent.ACTION_UP && entry != null) {
                        showManage(entry);
                    }
                    return true;
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    action.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return moveCard(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                return moveCard(keyCode);
            });
            manage.setOnLongClickListener(v -> {
                if (entry != null) {
                    showManage(entry);
                    swallowActivationUp = true;
                }
                return true;
            });
            LinearLayout.LayoutParams manageParams = new LinearLayout.LayoutParams(-2, -1);
            manageParams.leftMargin = dp(8);
            actions.addView(manage, manageParams);
            root.addView(actions, new LinearLayout.LayoutParams(-1, dp(32)));

            // Thin horizontal bar under the actions, kept laid out but made transparent while this
            // entry isn't installing, so card heights don't change.
            bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setProgressTintList(ColorStateList.valueOf(GOLD));
            bar.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(3));
            barParams.topMargin = dp(4);
            root.addView(bar, barParams);

            // Clicking the card moves focus into its action button instead of running the action.
            root.setOnClickListener(v -> {
                if (entry != null) action.requestFocus();
            });
            // Long press opens management for installed apps and the details dialog otherwise.
            root.setOnLongClickListener(v -> {
                if (entry != null) {
                    if (entry.installed) showManage(entry);
                    else showDetails(entry);
                    swallowActivationUp = true;
                }
                return true;
            });
            root.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) v.requestFocus();
                return false;
            });
            root.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && entry != null) rememberFocus(entry.id);
                actions();
            });
            // MENU is consumed on both down and up and acts on up, opening management or details
            // like a long press.
            root.setOnKeyListener((v, keyCode, event) -> {
                if (isActivationKey(keyCode)) return false;
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (event.getAction() == KeyEvent.ACTION_UP && entry != null) {
                        if (entry.installed) showManage(entry);
                        else showDetails(entry);
                    }
                    return true;
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                return moveCard(keyCode);
            });
        }

        /**
         * Fills the card from an entry; heights are 132dp compact, 168dp phone and 180dp
         * otherwise, and every view depending on compact is toggled here.
         */
        void bind(StoreEntry value) {
            entry = value;
            int height = compact ? 132 : phone ? 168 : 180;
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, dp(height)));
            name.setText(value.name);
            category.setText(categoryName(value).toUpperCase(Locale.getDefault()));
            description.setText(value.description);
            description.setMaxLines(compact ? 1 : 2);
            description.setVisibility(compact ? GONE : VISIBLE);
            info.setVisibility(compact ? GONE : VISIBLE);
            gap.setVisibility(compact ? VISIBLE : GONE);
            icon.setImageDrawable(privateDrawable(value.icon));
            metadata.setText(metaLine(value));
            boolean earlyAccess = earlyAccess(value);
            // Badge cases in order: installed, approved early access, other early access; plain
            // install offers show no badge.
            if (value.installed) {
                badge.setText("INSTALADO");
                badge.setTextColor(GREEN);
                badge.setBackground(surface(0x1f8fd0ae, 0x558fd0ae, 20));
                badge.setVisibility(VISIBLE);
            } else if (earlyAccess && accessApproved(value)) {
                badge.setText("LIBERADO");
                badge.setTextColor(GREEN);
                badge.setBackground(surface(0x1f8fd0ae, 0x558fd0ae, 20));
                badge.setVisibility(VISIBLE);
            } else if (earlyAccess) {
                badge.setText("EM BREVE");
                badge.setTextColor(GOLD);
                badge.setBackground(surface(0x22e3c07c, 0x66e3c07c, 20));
                badge.setVisibility(VISIBLE);
            } else {
                badge.setVisibility(GONE);
            }
            // The spoken description joins name, category, meta line and action label, adding the
            // manage option for installed apps.
            itemView.setContentDescription(value.name + ", " + categoryName(value)
                    + ", " + metaLine(value) + ", " + actionLabel(value)
                    + (value.installed ? ", Gerenciar" : ""));
            actions();
        }

        /**
         * Restyles the card from focus, busy and install state; it runs on bind, on focus changes
         * of the card and its buttons, and from updateActions.
         */
        void actions() {
            if (entry == null) return;
            // The card counts as focused when the root or either button is focused, so the
            // highlight stays while moving between buttons.
            boolean focused = itemView.isFocused() || action.isFocused() || manage.isFocused();
            boolean installing = busy && entry.id.equals(installingId);
            itemView.setBackground(surface(focused ? CARD_FOCUS : CARD,
                    focused ? GOLD : CARD_LINE, 12));
            // The animation starts on every call, even when the scale doesn't change.
            itemView.animate().scaleX(focused ? 1.02f : 1f).scaleY(focused ? 1.02f : 1f)
                    .setDuration(140).start();
            itemView.setElevation(dp(focused ? 8 : 0));
            description.setTextColor(focused ? 0xffd2dae6 : BODY_TEXT);
            manage.setVisibility(entry.installed ? VISIBLE : GONE);
            manage.setAlpha(busy ? .55f : 1f);
            if (!manage.hasFocus()) styleButton(manage, false, false);
            int actionIcon = entry.installed ? Glyph.PLAY
                    : earlyAccess(entry) && !accessApproved(entry) && accessPending(entry)
                    ? Glyph.INFO : Glyph.DOWNLOAD;
            // A focused action is always gold with ink text; otherwise installing is gold-tinted,
            // installed green, a pending request muted, and the rest gold-tinted.
            if (action.hasFocus()) {
                action.setBackground(surface(GOLD, GOLD, 9));
                action.setTextColor(INK);
            } else if (installing) {
                action.setBackground(surface(0x22e3c07c, 0x66e3c07c, 9));
                action.setTextColor(GOLD);
            } else if (entry.installed) {
                action.setBackground(surface(0xff1b1d23, 0xff33363d, 9));
                action.setTextColor(GREEN);
            } else if (earlyAccess(entry) && !accessApproved(entry) && accessPending(entry)) {
                // Pending access requests get a neutral style.
                action.setBackground(surface(0xff1b1d23, 0xff33363d, 9));
                action.setTextColor(MUTED);
            } else {
                action.setBackground(surface(0x22e3c07c, 0x66e3c07c, 9));
                action.setTextColor(GOLD);
            }
            // The glyph takes the text colour just set above, so it must be created after the
            // styling branch.
            Glyph actionGlyph = new Glyph(actionIcon, action.getCurrentTextColor(), dp(16));
            // U+FFFC is replaced by an ImageSpan holding the glyph, so the icon flows with the
            // text; the plain label is set as content description to keep it out of speech.
            SpannableString actionText = new SpannableString("\uFFFC  " + actionLabel(entry));
            actionText.setSpan(new ImageSpan(actionGlyph, ImageSpan.ALIGN_CENTER), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            action.setText(actionText);
            action.setContentDescription(actionLabel(entry));
            // Compound drawables are cleared because the icon now lives inside the text.
            action.setCompoundDrawables(null, null, null, null);
            action.setCompoundDrawablePadding(0);
            action.setAlpha(busy && !installing ? .55f : 1f);
            bar.setAlpha(installing ? 1f : 0f);
            // The bar is indeterminate while preparing (progress null) or installing (100) and
            // otherwise shows the download percentage.
            bar.setIndeterminate(installing && (progress == null || progress == 100));
            if (progress != null) bar.setProgress(progress);
        }

        /**
         * Grid navigation on index = position - 3. Example with 3 columns and index 4 (position
         * 7): up goes to position 4, down to 10 if index 7 exists, left to 6, right to 8 if index
         * 5 exists; up from the first card row goes to the categories.
         */
        private boolean moveCard(int keyCode) {
            int position = getBindingAdapterPosition();
            int index = position - 3;
            if (index < 0) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (index < columns) focusPosition(1, false);
                else focusPosition(index - columns + 3, false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down on the last row does nothing but is consumed, so focus stays in the grid.
                if (index + columns < visible.size()) focusPosition(index + columns + 3, false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (index % columns > 0) focusPosition(position - 1, false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // index % columns keeps the move inside the row, and position - 2 equals the next
                // index, which must exist in visible.
                if (index % columns < columns - 1 && position - 2 < visible.size()) {
                    focusPosition(position + 1, false);
                }
                return true;
            }
            // Keys other than arrows return false and go to the default handling.
            return false;
        }
    }

    /**
     * Shown at position 3 when nothing matches; it has no bind, so its content never changes.
     */
    private final class EmptyHolder extends RecyclerView.ViewHolder {
        final TextView clear;

        EmptyHolder() {
            super(column());
            LinearLayout root = (LinearLayout) itemView;
            root.setPadding(dp(26), dp(20), dp(26), dp(20));
            root.setBackground(surface(CARD, CARD_LINE, 12));
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(new Glyph(Glyph.SEARCH, GOLD, dp(24)));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setPadding(dp(12), dp(12), dp(12), dp(12));
            icon.setBackground(surface(0x1ae3c07c, 0x44e3c07c, 22));
            root.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
            TextView title = text("Nenhum aplicativo nesta seleção", 21, 500, WHITE);
            title.setPadding(0, dp(14), 0, 0);
            root.addView(title);
            TextView hint = text("Tente outro nome ou volte para todos os apps.", 13, 400, MUTED);
            hint.setPadding(0, dp(5), 0, dp(14));
            root.addView(hint);
            // Clears both query and filter and focuses the first card of the full list.
            clear = button("Ver todos os apps", Glyph.GRID, false, () -> {
                query = "";
                filter = "all";
                applyFilter(true);
            });
            root.addView(clear, new LinearLayout.LayoutParams(-2, dp(36)));
            clear.setOnKeyListener((v, keyCode, event) -> {
                if (activation(v, keyCode, event)) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                    focusPosition(1, false);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Row layout: 0 banner, 1 categories, 2 heading, then one card per visible entry, or one empty
     * item when visible is empty.
     */
    private final class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        StoreAdapter() {
            // Stable ids let the grid match cards across notifyDataSetChanged, which keeps focus
            // on the same app after refiltering.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // Always at least four rows: the three fixed ones plus cards or the empty item.
            return 3 + Math.max(1, visible.size());
        }

        @Override
        public int getItemViewType(int position) {
            // View types equal the position for rows 0 to 2; type 3 is a card and type 4 the empty
            // item.
            return position < 3 ? position : visible.isEmpty() ? 4 : 3;
        }

        @Override
        public long getItemId(int position) {
            // Fixed rows use ids -1 to -3 and the empty item -4, while cards use the positive
            // numbers from stableIds.
            return position < 3 ? -1 - position : visible.isEmpty() ? -4
                    : stableIds.get(visible.get(position - 3).id);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) return new HeroHolder();
            if (viewType == 1) return new CategoriesHolder();
            if (viewType == 2) return new HeadingHolder();
            if (viewType == 4) return new EmptyHolder();
            return new CardHolder();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The empty item has nothing to bind, so it falls through every branch.
            if (holder instanceof HeroHolder) ((HeroHolder) holder).bind();
            else if (holder instanceof CategoriesHolder) ((CategoriesHolder) holder).bind();
            else if (holder instanceof HeadingHolder) ((HeadingHolder) holder).bind();
            else if (holder instanceof CardHolder) ((CardHolder) holder).bind(visible.get(position - 3));
        }
    }

    /**
     * Full-screen backdrop: a dark diagonal gradient, a gold glow above the top left and a blue
     * glow below the bottom right.
     */
    private final class StoreAtmosphere extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int width;
        int height;
        Shader base;
        Shader gold;
        Shader blue;

        StoreAtmosphere(Context context) {
            super(context);
        }

        /**
         * Shaders are built once per size here instead of on every draw.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            width = w;
            height = h;
            base = new LinearGradient(0, 0, w, h, new int[]{0xff0c1524, 0xff080e18, 0xff06090f},
                    null, Shader.TileMode.CLAMP);
            gold = new RadialGradient(w * .16f, -h * .10f, Math.max(w, h) * .72f,
                    new int[]{0x22e3c07c, 0x00e3c07c}, null, Shader.TileMode.CLAMP);
            blue = new RadialGradient(w * .92f, h * 1.05f, Math.max(w, h) * .62f,
                    new int[]{0x224f7cff, 0x004f7cff}, null, Shader.TileMode.CLAMP);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn before the first size, when the shaders don't exist yet.
            if (base == null) return;
            paint.setShader(base);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(gold);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(blue);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
        }
    }

    /**
     * Shared key handler for activation keys: key down only clears the long-press flag, and key up
     * clicks unless a long press set the flag or the event was cancelled; both are consumed.
     */
    private boolean activation(View view, int keyCode, android.view.KeyEvent event) {
        if (!isActivationKey(keyCode)) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Activation happens on key up; the down event is only consumed.
            swallowActivationUp = false;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (swallowActivationUp) {
                swallowActivationUp = false;
            } else if (!event.isCanceled()) {
                view.performClick();
            }
        }
        return true;
    }

    /**
     * Centre, Enter and numeric-keypad Enter all count as activation.
     */
    private boolean isActivationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Weights of 500 and above map to bold and lower weights to normal, since only those two
     * styles are derived from the typeface; font padding is dropped for tighter alignment.
     */
    private TextView text(String value, float size, int weight, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(Typeface.create(typeface, weight >= 500 ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    private ImageView logo(Drawable drawable) {
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageDrawable(privateDrawable(drawable));
        view.setBackground(surface(0xff0c131d, 0x33e3c07c, 13));
        view.setClipToOutline(true);
        // The app name is carried by the neighbouring text.
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private Drawable privateDrawable(Drawable drawable) {
        // Each displayed icon gets its own mutable state, so tint or alpha
        // changes on one view do not affect others sharing the drawable.
        return drawable == null || drawable.getConstantState() == null
                ? drawable : drawable.getConstantState().newDrawable().mutate();
    }

    /**
     * Rounded rectangle with a 1dp border; the radius is given in dp. Every call returns a new
     * drawable, so no views share one.
     */
    private GradientDrawable surface(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Returns the index of filter in FILTERS, or -1 when the key is unknown.
     */
    private int filterIndex() {
        for (int i = 0; i < FILTERS.length; i++) {
            if (FILTERS[i].equals(filter)) return i;
        }
        return -1;
    }

    /**
     * Only "utilities" and "entertainment" have their own names; any other category shows the
     * generic name.
     */
    private String categoryName(StoreEntry entry) {
        return entry.category.equals("utilities") ? "Utilitários"
                : entry.category.equals("entertainment") ? "Filmes e TV" : "Aplicativos";
    }

    /**
     * Example: version "2.1" and size "18 MB" give "v2.1  ·  18 MB"; if both are empty the
     * category name is used.
     */
    private String metaLine(StoreEntry entry) {
        StringBuilder out = new StringBuilder();
        if (!entry.version.isEmpty()) out.append("v").append(entry.version);
        if (!entry.size.isEmpty()) {
            if (out.length() > 0) out.append("  ·  ");
            out.append(entry.size);
        }
        return out.length() == 0 ? categoryName(entry) : out.toString();
    }

    /**
     * Decomposes to NFD, drops combining marks and lower-cases with the root locale: "Filmes e TV
     * Ação" becomes "filmes e tv acao".
     */
    private static String normalized(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Converts dp to pixels with rounding: at density 2, dp(15) is 30 and dp(0.3f) rounds to 1.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }
}
