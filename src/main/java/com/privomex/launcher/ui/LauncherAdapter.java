/*
 * Shows LauncherEntry items as focusable tiles in a RecyclerView grid that is driven by D-pad
 * keys, touch and long presses. replace() loads the list and gives each entry id a long item id
 * that it keeps across later loads. fitWidth, setCompact and setAuthorized change the shared tile
 * size and lock state, then rebind every row. onBindViewHolder sizes the card and icon, picks the
 * banner layout or the icon layout, and wires the listeners to the Actions callbacks. paint()
 * applies the focus styling, both at bind time and whenever focus changes.
 */
package com.privomex.launcher.ui;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LauncherAdapter extends RecyclerView.Adapter<LauncherAdapter.Holder> {
    /**
     * Entry id of the store tile. It draws a gold grid glyph instead of its own icon, and its
     * description leaves out the manage hint.
     */
    static final String STORE = "lux:store";
    /**
     * Number of columns that fitWidth divides the available width into.
     */
    static final int COLUMNS = 4;
    /**
     * Scale of a focused card. fitWidth divides by it so that a focused, enlarged tile still fits
     * in its column.
     */
    static final float FOCUS_SCALE = 1.06f;
    /**
     * Largest tile width in dp, which is also the starting width.
     */
    static final int MAX_TILE_DP = 160;
    private static final int LABEL = 0xFFD6D2C9;
    private static final int GOLD = 0xFFE3C07C;

    /**
     * Host callbacks. move returns whether the arrow key was consumed.
     */
    interface Actions {
        void open(LauncherEntry entry);
        void manage(LauncherEntry entry);
        void focused(LauncherEntry entry, View view);
        boolean move(int position, int keyCode);
    }

    private final List<LauncherEntry> entries = new ArrayList<>();
    /**
     * Maps each entry id to a long id that is handed out once and never removed. The same id
     * string therefore keeps its item id across replace calls.
     */
    private final Map<String, Long> stableIds = new HashMap<>();
    private final Actions actions;
    private final Typeface font;
    private final float density;
    private long nextId = 1;
    /**
     * When false, every tile binds as locked, with a half-alpha banner and icon and a lock glyph.
     */
    private boolean authorized = true;

    // Largura do cartão em px; a altura segue uma proporção fixa.
    private int tileWidth;
    // true = cartões mais baixos.
    private boolean compact;

    LauncherAdapter(Actions actions, Typeface font, float density) {
        this.actions = actions;
        this.font = font;
        this.density = density;
        this.tileWidth = dp(MAX_TILE_DP);
        setHasStableIds(true);
    }

    /**
     * Copies the list and registers ids not seen before. Duplicate ids in one list share a single
     * item id. Then every row is rebound.
     */
    void replace(List<LauncherEntry> next) {
        entries.clear();
        entries.addAll(next);
        for (LauncherEntry entry : next) {
            if (!stableIds.containsKey(entry.id)) stableIds.put(entry.id, nextId++);
        }
        notifyDataSetChanged();
    }

    LauncherEntry entry(int position) {
        return entries.get(position);
    }

    /**
     * Linear scan that returns the first match, or -1 if the id is not listed.
     */
    int indexOf(String id) {
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).id.equals(id)) return index;
        }
        return -1;
    }

    /**
     * Returns early when nothing changes, to avoid a full rebind.
     */
    void setCompact(boolean value) {
        if (compact == value) return;
        compact = value;
        notifyDataSetChanged();
    }

    void setAuthorized(boolean value) {
        if (authorized == value) return;
        authorized = value;
        notifyDataSetChanged();
    }

    /**
     * Example: with tileWidth 320, a normal tile is round(179.56) = 180 px and a compact tile is
     * round(153.6) = 154 px.
     */
    int tileHeight() {
        // compacto: proporção mais baixa que a normal.
        return Math.round(tileWidth * (compact ? 0.48f : 0.5611111f));
    }

    /**
     * Adds 20 dp below the tile. At density 2 with a normal 180 px tile, this gives 220 px.
     */
    int itemHeight() {
        return tileHeight() + dp(20);
    }

    /**
     * Example: at density 1 with a width of 600, 600/4 = 150, minus 12 = 138, divided by 1.06 =
     * 130.19, truncated to 130. A width of 1920 at density 2 gives 430, which is clamped to 320.
     */
    void fitWidth(int recyclerWidth) {
        int next = (int) ((recyclerWidth / (float) COLUMNS - dp(12)) / FOCUS_SCALE);
        next = Math.max(dp(80), Math.min(dp(MAX_TILE_DP), next));
        if (next == tileWidth) return;
        tileWidth = next;
        notifyDataSetChanged();
    }

    /**
     * Converts dp to px, rounded to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Unboxes the stored id. Every listed id must have been registered by replace first.
     */
    @Override
    public long getItemId(int position) {
        return stableIds.get(entries.get(position).id);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cytv_item_app, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        LauncherEntry entry = entries.get(position);
        boolean locked = !authorized;
        int tileHeight = tileHeight();

        // The cast requires the card's parent to be a FrameLayout. The params are changed and then
        // set again so the new size takes effect.
        FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) h.card.getLayoutParams();
        cardParams.width = tileWidth;
        cardParams.height = tileHeight;
        h.card.setLayoutParams(cardParams);

        // Banner vira o visual principal, só escurecido na base.
        boolean hero = entry.banner != null;
        // Example with a 180 px tile: the icon is round(68.4) = 68 px with a banner and
        // round(122.4) = 122 px without one.
        float tileH = tileHeight;
        // Tamanho do ícone: menor com banner, maior sem.
        int iconSize = Math.round(tileH * (hero ? (compact ? 0.36f : 0.38f)
                : (compact ? 0.66f : 0.68f)));
        FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) h.icon.getLayoutParams();
        iconParams.width = iconSize;
        iconParams.height = iconSize;
        // Com banner: o ícone vai pro rodapé, alinhado à esquerda; sem banner fica centralizado.
        iconParams.gravity = hero ? Gravity.BOTTOM | Gravity.START : Gravity.CENTER;
        // The margins and gravity are set on every bind, so a recycled view keeps none from an
        // earlier binding.
        iconParams.leftMargin = hero ? dp(10) : 0;
        iconParams.topMargin = 0;
        iconParams.bottomMargin = hero ? dp(9) : 0;
        h.icon.setLayoutParams(iconParams);
        // The scrim spans 46% of the tile height, for example round(82.8) = 83 px on a 180 px
        // tile. It is hidden when there is no banner.
        if (hero) {
            // Scrim cobre a parte de baixo do banner.
            FrameLayout.LayoutParams scrimParams =
                    (FrameLayout.LayoutParams) h.scrim.getLayoutParams();
            scrimParams.height = Math.round(tileH * 0.46f);
            h.scrim.setLayoutParams(scrimParams);
        }
        // Clips the banner to the outline of the card background.
        h.card.setClipToOutline(true);
        // Builds the spoken description: the title, a locked note when locked, and the manage hint
        // on every tile except the store.
        h.card.setContentDescription(entry.title
                + (locked ? " — bloqueado. Ative o launcher." : "")
                + (STORE.equals(entry.id) ? "" : ". Segure para gerenciar."));

        // Rótulo e nome ficam ocultos.
        h.label.setVisibility(View.GONE);
        h.name.setVisibility(View.GONE);
        // Setting null on tiles without a banner drops the image from the previous binding.
        h.banner.setImageDrawable(hero ? entry.banner : null);
        h.banner.setVisibility(hero ? View.VISIBLE : View.GONE);
        h.scrim.setVisibility(hero ? View.VISIBLE : View.GONE);
        h.banner.setAlpha(locked ? 0.5f : 1f);

        // Ícone aparece no lugar do banner (cards sem banner).
        h.icon.setVisibility(hero ? View.GONE : View.VISIBLE);
        h.icon.setAlpha(locked ? 0.5f : 1f);
        h.lock.setVisibility(locked ? View.VISIBLE : View.GONE);
        // Creates a new 15 dp lock glyph on each locked bind.
        if (locked) h.lock.setImageDrawable(new LuxGlyph(LuxGlyph.LOCK, GOLD, dp(15)));
        if (LauncherAdapter.STORE.equals(entry.id)) {
            h.icon.setImageDrawable(new LuxGlyph(LuxGlyph.GRID, GOLD, iconSize));
        } else {
            // Clears any color filter left on the recycled ImageView before setting the entry
            // icon.
            h.icon.clearColorFilter();
            h.icon.setImageDrawable(entry.icon);
        }
        // Must run after the banner visibility is set, because paint reads that visibility.
        paint(h, h.card.hasFocus());

        // Stops any running focus animation, then sets scale and elevation directly from the
        // current focus. A recycled holder would otherwise keep the previous item's scale.
        h.card.animate().cancel();
        h.card.setScaleX(h.card.hasFocus() ? FOCUS_SCALE : 1f);
        h.card.setScaleY(h.card.hasFocus() ? FOCUS_SCALE : 1f);
        h.card.setElevation(h.card.hasFocus() ? dp(8) : 0f);

        // The listeners are replaced on every bind so they capture this entry.
        h.card.setOnClickListener(view -> actions.open(entry));
        h.card.setOnTouchListener((view, event) -> {
            // A touch press moves focus to the card so the focus styling follows touch. Returning
            // false still lets click and long-click fire.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) view.requestFocus();
            return false;
        });
        h.card.setOnLongClickListener(view -> {
            actions.manage(entry);
            return true;
        });
        h.itemView.setOnClickListener(view -> actions.open(entry));
        h.itemView.setOnLongClickListener(view -> {
            actions.manage(entry);
            return true;
        });
        // itemView cannot take focus and is hidden from accessibility, which leaves the card as
        // the single focus and accessibility target.
        h.itemView.setFocusable(false);
        h.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // On a focus change, animates the scale over 170 ms with a slight overshoot, updates
        // elevation and colors, and reports a gain of focus.
        h.card.setOnFocusChangeListener((view, focused) -> {
            view.animate()
                    .scaleX(focused ? FOCUS_SCALE : 1f)
                    .scaleY(focused ? FOCUS_SCALE : 1f)
                    .setDuration(170)
                    .setInterpolator(new OvershootInterpolator(0.65f))
                    .start();
            view.setElevation(focused ? dp(8) : 0f);
            paint(h, focused);
            if (focused) actions.focused(entry, view);
        });
        // Menu abre o gerenciamento; as setas delegam a movimentação.
        h.card.setOnKeyListener((view, keyCode, event) -> {
            // Menu is consumed on both down and up, but manage runs only on an up that was not
            // canceled.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                    actions.manage(entry);
                return true;
            }
            // Numpad Enter is left to default handling.
            if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                    && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
                return false;
            // Reads the live position at key time, because the bound position can shift. When the
            // position is NO_POSITION, the key is not consumed.
            int current = h.getBindingAdapterPosition();
            return current != RecyclerView.NO_POSITION && actions.move(current, keyCode);
        });
        // After rebinding a focused card, reports focus again on the next frame, but only if the
        // holder still shows the same entry id.
        if (h.card.hasFocus()) h.card.post(() -> {
            int current = h.getBindingAdapterPosition();
            if (h.card.hasFocus() && current != RecyclerView.NO_POSITION
                    && entries.get(current).id.equals(entry.id)) actions.focused(entry, h.card);
        });
    }

    private void paint(Holder h, boolean focused) {
        h.card.setBackgroundResource(focused ? R.drawable.cytv_tile_focus : R.drawable.cytv_tile_bg);
        // Borda de foco via foreground só quando há banner; sem banner o fundo
        // de foco já basta.
        boolean banner = h.banner.getVisibility() == View.VISIBLE;
        // The focus border goes in the foreground only when a banner is visible. It is cleared in
        // every other case.
        h.card.setForeground(focused && banner
                ? h.card.getContext().getDrawable(R.drawable.cytv_tile_border_focus) : null);
        // Focused labels are opaque white. Unfocused labels use LABEL at 0.94 alpha.
        h.label.setTextColor(focused ? 0xFFFFFFFF : LABEL);
        h.label.setAlpha(focused ? 1f : 0.94f);
    }

    /**
     * Looks up the child views by id once per inflated row.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final FrameLayout card;
        final ImageView banner;
        final ImageView icon;
        final ImageView lock;
        final View scrim;
        final TextView label;
        final TextView name;

        Holder(View view) {
            super(view);
            card = view.findViewById(R.id.cytv_card);
            banner = view.findViewById(R.id.cytv_banner);
            icon = view.findViewById(R.id.cytv_icon);
            lock = view.findViewById(R.id.cytv_lock);
            scrim = view.findViewById(R.id.cytv_scrim);
            label = view.findViewById(R.id.cytv_label);
            name = view.findViewById(R.id.cytv_name);
        }
    }
}
