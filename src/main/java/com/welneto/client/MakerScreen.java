/*
 * Builds a client-side editor for made invaders from one server tag, and sends saves, deletes,
 * fights and eggs back as small tagged messages through MakerClient. The constructor turns the
 * census data (attack ids, per-grip weapon kits, weapons, arts) and the made list into lookup
 * tables that stay fixed afterwards; receive later swaps in a fresh made list and a status
 * message. Every frame drawPanel clears the hots list and re-registers each clickable rectangle as
 * it draws it, and the click handler runs the first hot under the mouse, so clicks always match
 * what was last drawn. The picker drawer, opened by openPicker with a slot index or one of the
 * codes 100, 101 or 102, takes over the right-hand area until choose or closePicker resets picking
 * to -1.
 */
package com.welneto.client;

import com.welneto.colosseum.ColosseumOptions;
import com.welneto.entity.InvaderSkins;
import com.welneto.invader.Archetype;
import com.welneto.invader.Arms;
import com.welneto.invader.MadeInvader;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The maker's own screen: three pages; saves, deletes, fights and eggs
 * go to the server as small messages. */
public class MakerScreen extends Screen {
    private static final int GOLD = 0xFFD8B04A;
    private static final int TEXT = 0xFFE8E0D0;
    private static final int DIM = 0xFF9A9080;
    private static final int GOOD = 0xFF7CC070;
    private static final int BAD = 0xFFD06050;
    /**
     * Width of the left made-list column; scroll also uses x0 + LEFT to tell a wheel turn over the
     * list from one over the right-hand area.
     */
    private static final int LEFT = 124;
    /**
     * The value of page indexes this array: 0 draws the moves page, 1 the mind page, anything else
     * the arms page.
     */
    private static final String[] PAGES = {"Moves", "Mind", "Arms"};

    /* Attacks the census found: kinds are the codes the census
     * stamped (A jumping heavy, C crouch, D dash, H heavy, J jump,
     * K skill, L auto, R running heavy, S second heavy). */
    private record Atk(String id, String mod, String name, String kinds, float contact, float reach, String tags) {}
    /**
     * Kept sorted by mod, then short name, once the constructor has read them; buildRows walks
     * this order for slot pickers.
     */
    private final List<Atk> attacks = new ArrayList<>();
    /**
     * Looks up census data by full id when drawing a slot or a tooltip; an id missing here still
     * shows, by its short name only.
     */
    private final Map<String, Atk> byId = new HashMap<>();
    /** The weapon's own kit per grip: weapon|GRIP -> 12 ids (or ""). */
    private final Map<String, String[]> kits = new HashMap<>();
    private final List<String> weapons = new ArrayList<>();
    private final List<String> arts = new ArrayList<>();
    private final List<MadeInvader> made = new ArrayList<>();
    /**
     * Starts as the known styles; load appends an unknown saved style so the style arrows can step
     * from it.
     */
    private final List<String> styles = new ArrayList<>(ColosseumOptions.styles());
    /**
     * Index 0 always holds "", meaning no mod filter; modIdx selects an entry through floorMod, so
     * it may grow without bound.
     */
    private final List<String> mods = new ArrayList<>(); // "" = every mod
    private final boolean creative;
    private final boolean census;
    private final boolean running;
    private final int skins;
    private final int max;
    /**
     * Null when the tag had no stone; a null stone disables the Fight button and changes the hint
     * on the status line.
     */
    private final @Nullable Long stone;

    /**
     * The invader being edited; the name box writes into cur.name directly as the text changes.
     */
    private MadeInvader cur;
    private String was = ""; // the saved name it is editing, "" for a new one
    private int page;
    /**
     * Fight mode index, cycled over 0..3 and sent with a fight request.
     */
    private int mode;
    private int picking = -1; // -1 none, slot index 0..11, 100 weapon, 101 art, 102 a weapon's moves
    private boolean fitOnly = true;
    private int modIdx;
    private int pickScroll;
    private int listScroll;
    private String status = "";
    private int statusColour = DIM;
    /**
     * Time of the first Delete click; a second click within 3000 ms sends the delete, and after
     * that the button falls back to its first state.
     */
    private long deleteArmedAt;

    private EditBox nameBox;
    private EditBox searchBox;

    /**
     * Click spots for the current frame, rebuilt by every draw pass and read by the mouse-click
     * handler in the order they were added.
     */
    private final List<Hot> hots = new ArrayList<>();

    /**
     * A clickable rectangle (x, y, width, height) and the action it runs.
     */
    private record Hot(int x, int y, int w, int h, Runnable act) {}

    public MakerScreen(CompoundTag t) {
        super(Component.m_237113_("Invader maker"));
        ListTag ids = t.m_128437_("ids", 8);
        // Attacks and kits name their ids by position in this table, which keeps the tag small;
        // byNum maps each number back to its id.
        String[] byNum = new String[ids.size()];
        for (int i = 0; i < byNum.length; i++) byNum[i] = ids.m_128778_(i);
        ListTag list = t.m_128437_("attacks", 10);
        TreeSet<String> modset = new TreeSet<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag a = list.m_128728_(i);
            int n = a.m_128451_("n");
            // An attack whose number falls outside the id table is skipped rather than failing the
            // whole screen.
            if (n < 0 || n >= byNum.length) continue;
            String id = byNum[n];
            // The mod is the part before the first colon, or "?" without one; for "foo:bar/baz"
            // that is mod "foo" and short name "baz".
            Atk x = new Atk(id, id.contains(":") ? id.substring(0, id.indexOf(':')) : "?",
                    shortName(id), a.m_128461_("k"), a.m_128457_("c"), a.m_128457_("r"), a.m_128461_("t"));
            attacks.add(x);
            byId.put(id, x);
            modset.add(x.mod());
        }
        attacks.sort(Comparator.comparing(Atk::mod).thenComparing(Atk::name));
        // The empty entry goes first so the mod filter cycle starts on every mod, followed by the
        // distinct mods in sorted order.
        mods.add("");
        mods.addAll(modset);

        CompoundTag kitTag = t.m_128469_("kits");
        // Each kit key is weapon|GRIP with twelve slot numbers; a short array or an out-of-range
        // number leaves that slot "", meaning no move of its own.
        for (String key : kitTag.m_128431_()) {
            int[] numbers = kitTag.m_128465_(key);
            String[] kit = new String[12];
            for (int i = 0; i < 12; i++) {
                kit[i] = i < numbers.length && numbers[i] >= 0 && numbers[i] < byNum.length ? byNum[numbers[i]] : "";
            }
            kits.put(key, kit);
        }
        ListTag w = t.m_128437_("weapons", 8);
        for (int i = 0; i < w.size(); i++) {
            // Only weapon ids that resolve to a registered item are offered, so the weapon row can
            // always draw an icon.
            if (item(w.m_128778_(i)) != null) weapons.add(w.m_128778_(i));
        }
        ListTag a = t.m_128437_("arts", 8);
        for (int i = 0; i < a.size(); i++) arts.add(a.m_128778_(i));
        readMade(t.m_128437_("made", 10));

        creative = t.m_128471_("creative");
        census = t.m_128471_("census");
        running = t.m_128471_("running");
        // Kept at least 1 so the skin count shown and the wrap-around in the skin cycler never
        // work with zero skins.
        skins = Math.max(1, t.m_128451_("skins"));
        max = t.m_128451_("max");
        stone = t.m_128441_("stone") ? t.m_128454_("stone") : null;
        cur = fresh();
    }

    private MadeInvader fresh() {
        MadeInvader m = new MadeInvader();
        // Defaults to the first offered weapon, or the iron sword when none were sent.
        m.weapon = weapons.isEmpty() ? "minecraft:iron_sword" : weapons.get(0);
        return m;
    }

    private void readMade(ListTag l) {
        made.clear();
        // Replaces the whole list; nothing from the old list is kept.
        for (int i = 0; i < l.size(); i++) made.add(MadeInvader.load(l.m_128728_(i)));
    }

    /** The server's answer: the made list, maybe a saved name to open,
     *  and a message to show. */
    void receive(CompoundTag t) {
        // A reply carrying "made" replaces the list; when it names a saved invader, that entry
        // opens for editing, matched by MadeInvader.key rather than by the raw name.
        if (t.m_128441_("made")) {
            readMade(t.m_128437_("made", 10));
            String saved = t.m_128461_("saved");
            if (!saved.isEmpty()) {
                for (MadeInvader m : made) {
                    if (m.key().equals(MadeInvader.key(saved))) load(m);
                }
            } else if (!was.isEmpty() && find(was) == null) {
                newOne();
            }
        }
        if (t.m_128441_("msg")) {
            // Green when the reply has a saved name or the message begins with "Deleted" or "An
            // egg"; every other message shows red.
            say(t.m_128461_("msg"), t.m_128441_("saved") || t.m_128461_("msg").startsWith("Deleted")
                    || t.m_128461_("msg").startsWith("An egg") ? GOOD : BAD);
        }
    }

    private @Nullable MadeInvader find(String name) {
        // Names compare through MadeInvader.key on both sides, so two names with the same key
        // count as the same invader.
        for (MadeInvader m : made) if (m.key().equals(MadeInvader.key(name))) return m;
        return null;
    }

    private void say(String text, int colour) {
        status = text;
        statusColour = colour;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Panel capped at 460 by 256 with at least 6 pixels spare on each side, then centred in
        // the screen.
        w = Math.min(460, this.f_96543_ - 12);
        h = Math.min(256, this.f_96544_ - 12);
        x0 = (this.f_96543_ - w) / 2;
        y0 = (this.f_96544_ - h) / 2;
        // Edit boxes are recreated here, so their text is carried over from the old boxes; the
        // first time through, the name comes from cur and the search starts empty.
        String name = nameBox == null ? cur.name : nameBox.m_94155_();
        String search = searchBox == null ? "" : searchBox.m_94155_();
        // Name box width clamped to 60..150 to leave room for the page buttons; with w = 460 that
        // is 460 - 124 - 40 - 162 = 134.
        int nbW = Math.max(60, Math.min(150, w - LEFT - 40 - 162));
        nameBox = new EditBox(this.f_96547_, x0 + LEFT + 40, y0 + 21, nbW, 14, Component.m_237113_("Name"));
        nameBox.m_94199_(32);
        nameBox.m_94144_(name);
        nameBox.m_94151_(s -> cur.name = s);
        this.m_142416_(nameBox);
        searchBox = new EditBox(this.f_96547_, x0 + LEFT + 8, y0 + 58, 130, 14, Component.m_237113_("Search"));
        searchBox.m_94199_(40);
        searchBox.m_94144_(search);
        // Any change to the search text resets the picker scroll, since the filtered rows change.
        searchBox.m_94151_(s -> pickScroll = 0);
        this.m_142416_(searchBox);
        // The search box is only shown while a picker is open.
        searchBox.f_93624_ = picking >= 0;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Panel origin and size, set during layout and read by every draw, hit-test and scroll step.
     */
    private int x0;
    private int y0;
    private int w;
    private int h;

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Order matters: the panel is drawn under the widgets, and drawTop comes last so the
        // tooltip sits above everything, edit boxes included.
        this.m_280273_(g);
        drawPanel(g, mx, my);
        super.m_88315_(g, mx, my, pt);
        drawTop(g, mx, my);
    }

    private void drawPanel(GuiGraphics g, int mx, int my) {
        // Hot spots and the tooltip are cleared before drawing, so each one comes from the frame
        // just drawn.
        hots.clear();
        tip = null;
        int x = x0, y = y0;
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF6A5220);
        g.m_280509_(x, y, x + w, y + h, 0xF0141210);
        g.m_280509_(x + 6, y + 18, x + LEFT, y + h - 6, 0xFF1E1A16);
        g.m_280509_(x + LEFT + 4, y + 38, x + w - 6, y + h - 44, 0xFF1E1A16);
        g.m_280056_(this.f_96547_, "INVADER MAKER", x + 8, y + 6, GOLD, false);
        String tally = made.size() + " of " + max + " made in this world";
        g.m_280056_(this.f_96547_, tally, x + w - 8 - this.f_96547_.m_92895_(tally), y + 6, DIM, false);

        drawList(g, mx, my);

        // Three 50-wide page buttons placed from the right edge, leaving 8 pixels of margin.
        int pgX = x0 + w - 8 - (PAGES.length) * 50;
        // The name box is moved every frame so it tracks the panel position.
        nameBox.m_252865_(x + LEFT + 40);
        nameBox.m_253211_(y + 21);
        g.m_280056_(this.f_96547_, "Name", x + LEFT + 8, y + 24, DIM, false);

        for (int i = 0; i < PAGES.length; i++) {
            int p = i;
            button(g, mx, my, pgX + i * 50, y + 20, 48, PAGES[i], true, () -> {
                page = p;
                closePicker();
            }, page == i && picking < 0);
        }

        searchBox.f_93624_ = picking >= 0;
        // An open picker takes the place of the page content, whichever page is selected.
        if (picking >= 0) {
            drawPicker(g, mx, my);
        } else if (page == 0) {
            drawMoves(g, mx, my);
        } else if (page == 1) {
            drawMind(g, mx, my);
        } else {
            drawArms(g, mx, my);
        }

        drawBar(g, mx, my);
    }

    /**
     * Set during drawPanel by whatever hovered element draws last, and drawn by drawTop.
     */
    private @Nullable List<Component> tip;

    private void drawTop(GuiGraphics g, int mx, int my) {
        if (tip != null) g.m_280666_(this.f_96547_, tip, mx, my);
    }

    // ── Made list ──────────────────────────────────────────────────────

    private void drawList(GuiGraphics g, int mx, int my) {
        int x = x0 + 10, y = y0 + 22;
        g.m_280056_(this.f_96547_, "Made invaders", x, y, GOLD, false);
        // Each list row is 11 pixels tall; with h = 256 that gives (256 - 72) / 11 = 16 rows.
        int rows = (h - 72) / 11;
        // Clamped so the last page of rows stays full and the offset never goes below 0, which
        // also limits the unbounded wheel offset from scroll.
        listScroll = Math.max(0, Math.min(listScroll, made.size() - rows));
        if (made.isEmpty()) g.m_280056_(this.f_96547_, "none yet", x, y + 14, DIM, false);
        for (int i = 0; i < rows && i + listScroll < made.size(); i++) {
            MadeInvader m = made.get(i + listScroll);
            int ry = y + 13 + i * 11;
            // The entry being edited is highlighted by matching its key against was.
            boolean sel = m.key().equals(MadeInvader.key(was));
            boolean hov = over(mx, my, x - 2, ry - 1, 112, 11);
            if (sel || hov) g.m_280509_(x - 2, ry - 1, x + LEFT - 14, ry + 10, sel ? 0xFF4A3C22 : 0xFF2C261E);
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(m.name, 106), x, ry, sel ? GOLD : TEXT, false);
            hots.add(new Hot(x - 2, ry - 1, 112, 11, () -> load(m)));
            // The tooltip's second line is m.line() with the name and the three characters after
            // it cut off, so it relies on line() opening with the name.
            if (hov) tip = List.of(Component.m_237113_(m.name),
                    Component.m_237113_(m.line().substring(m.name.length() + 3)),
                    Component.m_237113_("made by " + (m.ownerName.isEmpty() ? "?" : m.ownerName)));
        }
        int by = y0 + h - 36;
        button(g, mx, my, x - 2, by, 52, "New", true, this::newOne, false);
        // The label turns to "Sure?" for 3000 ms after a first click on Delete.
        boolean armed = System.currentTimeMillis() - deleteArmedAt < 3000;
        // Disabled for an unsaved invader, since was is "" and there would be no saved name to
        // send.
        button(g, mx, my, x + 54, by, 54, armed ? "Sure?" : "Delete", !was.isEmpty(), () -> {
            if (System.currentTimeMillis() - deleteArmedAt < 3000) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("op", "delete");
                t.m_128359_("name", was);
                MakerClient.send(t);
                deleteArmedAt = 0;
            } else {
                deleteArmedAt = System.currentTimeMillis();
            }
        }, false);
        g.m_280056_(this.f_96547_, "wheel: scroll", x, by + 18, 0xFF6A6050, false);
    }

    private void load(MadeInvader m) {
        // The editor works on an object rebuilt through save and load rather than on the list
        // entry.
        cur = MadeInvader.load(m.save());
        was = m.name;
        nameBox.m_94144_(m.name);
        // A saved style missing from the known styles is appended, so styleIndex can find it
        // instead of falling back to index 0.
        if (cur.focuses == null && !styles.contains(cur.minds)) styles.add(cur.minds);
        closePicker();
        say("", DIM);
    }

    private void newOne() {
        cur = fresh();
        // Clearing was makes the next save go out with "" as the old name, so it counts as a new
        // invader.
        was = "";
        nameBox.m_94144_("");
        closePicker();
    }

    // ── Moves ──────────────────────────────────────────────────────────

    /** The weapon's own slot moves for the current grip. */
    private @Nullable String[] kitOf(String weapon) {
        String gripName;
        // SHIELD shares the ONE_HAND kit; the default branch throws for any hold outside the three
        // mapped cases.
        switch (MadeInvader.hold(cur.hold)) {
            case TWO_HAND -> gripName = "TWO_HAND";
            case ONE_HAND, SHIELD -> gripName = "ONE_HAND";
            case POWERSTANCE -> gripName = "POWERSTANCE";
            default -> throw new IllegalStateException();
        }
        String[] k = kits.get(weapon + "|" + gripName);
        // Falls back to the TWO_HAND kit, and returns null when the census has neither, so callers
        // must check for null.
        return k != null ? k : kits.get(weapon + "|TWO_HAND");
    }

    private void drawMoves(GuiGraphics g, int mx, int my) {
        int x = x0 + LEFT + 8, y = y0 + 42, col = x0 + w - 10;
        // Without a finished census there are no attacks to offer, so the page shows only an
        // explanation and stops.
        if (!census) {
            g.m_280056_(this.f_96547_, running
                    ? "The attack census is reading this game's attacks now:"
                    : "The attack census has not read this game's attacks yet:", x, y, BAD, false);
            g.m_280056_(this.f_96547_, "it runs by itself when the server starts (or /invader census).", x, y + 11, DIM, false);
            g.m_280056_(this.f_96547_, "Reopen the maker when it is done.", x, y + 22, DIM, false);
            return;
        }
        button(g, mx, my, x, y, 150, "Take the moves of a weapon...", true, () -> openPicker(102), false);
        button(g, mx, my, x + 154, y, 60, "Clear all", !cur.moves.isEmpty(), () -> cur.moves.clear(), false);
        String[] kit = kitOf(cur.weapon);
        // Row height fitted to twelve slots and clamped to 10..13; with h = 256 it is (256 - 104)
        // / 12 = 12.
        int rowH = Math.max(10, Math.min(13, (h - 44 - 42 - 18) / 12));
        for (int i = 0; i < 12; i++) {
            final int slot = i;
            int ry = y + 18 + i * rowH;
            g.m_280056_(this.f_96547_, MadeInvader.SLOT_LABELS[i], x, ry + 1, DIM, false);
            String chosen = cur.moves.get(MadeInvader.SLOTS[i]);
            int bx = x + 86, bw = col - bx - 14;
            boolean hov = over(mx, my, bx, ry - 1, bw, rowH);
            g.m_280509_(bx, ry - 1, bx + bw, ry + rowH - 2, hov ? 0xFF3A3024 : 0xFF26221C);
            String label;
            int colour;
            // A slot with a chosen move shows it in full text colour; otherwise it shows the
            // weapon's own move for the current grip in a dimmer colour.
            if (chosen != null) {
                Atk a = byId.get(chosen);
                label = (a == null ? shortName(chosen) : a.name()) + "  (" + modOf(chosen) + ")";
                colour = TEXT;
            } else {
                String weaponKit = kit == null ? "" : kit[i];
                label = weaponKit.isEmpty() ? "the weapon's own: none" : "the weapon's own: " + shortName(weaponKit);
                colour = 0xFF7A7060;
            }
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(label, bw - 6), bx + 3, ry + 1, colour, false);
            // Clicking a slot opens the picker with that slot's index 0..11 as picking.
            hots.add(new Hot(bx, ry - 1, bw, rowH, () -> openPicker(slot)));
            if (hov) tip = attackTip(chosen != null ? chosen : kit == null ? "" : kit[i],
                    MadeInvader.SLOT_LABELS[i] + ": click to pick");
            // The x button shows only when the slot has a chosen move, and removing it returns the
            // slot to the weapon's own move.
            if (chosen != null) {
                button(g, mx, my, col - 12, ry - 1, 12, "x", true,
                        () -> cur.moves.remove(MadeInvader.SLOTS[slot]), false);
            }
        }
    }

    /**
     * The first line is always present; an empty id gives just that line, and census details
     * follow only for ids known in byId.
     */
    private @Nullable List<Component> attackTip(String id, String first) {
        List<Component> t = new ArrayList<>();
        t.add(Component.m_237113_(first));
        if (id == null || id.isEmpty()) return t;
        Atk a = byId.get(id);
        t.add(Component.m_237113_(id));
        if (a != null) {
            t.add(Component.m_237113_(String.format(Locale.ROOT, "hits at %.2f s, reaches %.1f blocks", a.contact(), a.reach())));
            t.add(Component.m_237113_("tags: " + a.tags().replace(",", ", ")));
            t.add(Component.m_237113_("found as: " + kindWords(a.kinds())));
        }
        return t;
    }

    /**
     * Turns each census code letter into words joined by commas; "JH" gives "jump attack, heavy",
     * and an unknown letter gives "no weapon or skill here".
     */
    private static String kindWords(String kinds) {
        StringBuilder s = new StringBuilder();
        for (char c : kinds.toCharArray()) {
            String word = switch (c) {
                case 'J' -> "jump attack";
                case 'A' -> "jumping heavy";
                case 'C' -> "crouch attack";
                case 'D' -> "dash attack";
                case 'R' -> "running heavy";
                case 'H' -> "heavy";
                case 'S' -> "second heavy";
                case 'L' -> "auto";
                case 'K' -> "a skill's";
                default -> "no weapon or skill here";
            };
            s.append(s.length() == 0 ? "" : ", ").append(word);
        }
        return s.toString();
    }

    // ── Mind: style and focuses ─────────────────────────────────────────

    private int styleIndex() {
        // An unknown style maps to 0, so the arrows then step from the first style.
        int i = styles.indexOf(cur.minds);
        return i < 0 ? 0 : i;
    }

    private void drawMind(GuiGraphics g, int mx, int my) {
        int x = x0 + LEFT + 8, y = y0 + 44, col = x0 + w - 10;
        g.m_280056_(this.f_96547_, "Style", x, y + 3, DIM, false);
        cycler(g, mx, my, x + 70, y, col - x - 70, ColosseumOptions.styleLabel(cur.minds),
                () -> {
                    // floorMod wraps the index, so stepping back from the first style lands on the
                    // last.
                    cur.minds = styles.get(Math.floorMod(styleIndex() - 1, styles.size()));
                    baseFocusesIfSet();
                },
                () -> {
                    cur.minds = styles.get(Math.floorMod(styleIndex() + 1, styles.size()));
                    baseFocusesIfSet();
                });

        // A non-null focuses array means the values are set by hand; null means the style's own
        // values are shown and used.
        boolean by = cur.focuses != null;
        g.m_280056_(this.f_96547_, "Focuses", x, y + 21, DIM, false);
        button(g, mx, my, x + 70, y + 18, 150, by ? "Set by hand (on)" : "As the style has them", true,
                () -> {
                    // Switching to by-hand copies the current style's values as the starting
                    // point; switching off discards the hand-set values.
                    if (cur.focuses == null) cur.focuses = styleFocuses();
                    else cur.focuses = null;
                }, by);

        double[] show = by ? cur.focuses : styleFocuses();
        int colW = (col - x) / 2;
        for (int i = 0; i < Math.min(show.length, MadeInvader.FOCUS_LABELS.length); i++) {
            final int d = i;
            // Focuses fill two columns of seven rows: index 9 lands at column 1, row 2.
            int dx = x + (i / 7) * colW, dy = y + 40 + (i % 7) * 15;
            g.m_280056_(this.f_96547_, MadeInvader.FOCUS_LABELS[i], dx, dy + 3, by ? TEXT : DIM, false);
            int bx = dx + 70, bw = colW - 70 - 40;
            if (by) {
                button(g, mx, my, bx, dy, 12, "<", true, () -> nudge(d, -0.05), false);
                button(g, mx, my, bx + bw + 14, dy, 12, ">", true, () -> nudge(d, 0.05), false);
            }
            g.m_280509_(bx + 14, dy + 4, bx + 14 + bw, dy + 9, 0xFF3A3228);
            // The bar fills in proportion to the value over that focus's maximum; 0.5 against a
            // maximum of 1.0 fills half of bw.
            g.m_280509_(bx + 14, dy + 4, bx + 14 + (int) (bw * (show[i] / MadeInvader.FOCUS_MAX[i])), dy + 9, by ? GOLD : DIM);
            String v = String.format(Locale.ROOT, "%.2f", show[i]);
            g.m_280056_(this.f_96547_, v, bx + bw + 28, dy + 3, by ? TEXT : DIM, false);
            if (over(mx, my, dx, dy, colW - 4, 14)) {
                tip = List.of(Component.m_237113_(MadeInvader.FOCUS_LABELS[i] + ": " + MadeInvader.FOCUS_HELP[i]));
            }
        }
        Personality p = cur.personality();
        g.m_280056_(this.f_96547_, "It fights as: " + p.label() + ", tier " + p.tier.level(), x, y + 40 + 105 + 4, DIM, false);
    }

    private double[] styleFocuses() {
        // The style string is parsed into shares; an empty result falls back to a pure duelist
        // share, and the tier comes from cur.tier.
        java.util.List<Personality.Share> shares = Personality.parse(cur.minds);
        Personality p = new Personality(shares.isEmpty()
                ? java.util.List.of(new Personality.Share(Archetype.DUELIST, 1.0)) : shares, new Tier(cur.tier));
        // The order of this array must match FOCUS_LABELS and FOCUS_MAX, which drawMind and nudge
        // index with the same i.
        return new double[]{p.aggression, p.patience, p.range, p.risk, p.probe, p.chase, p.heavy,
                p.trade, p.counter, p.jump, p.guard, p.shield, p.parry};
    }

    private void baseFocusesIfSet() {
        // With by-hand focuses on, a style change resets them to the new style's values and
        // discards earlier nudges.
        if (cur.focuses != null) cur.focuses = styleFocuses();
    }

    private void nudge(int i, double by) {
        if (cur.focuses == null) return;
        // Snaps to steps of 0.05: 0.33 + 0.05 = 0.38, times 20 is 7.6, which rounds to 8, giving
        // 0.40; the result is then clamped to 0..FOCUS_MAX[i].
        double v = Math.round((cur.focuses[i] + by) * 20) / 20.0;
        cur.focuses[i] = Math.max(0, Math.min(MadeInvader.FOCUS_MAX[i], v));
    }

    // ── Arms ────────────────────────────────────────────────────────────

    private void drawArms(GuiGraphics g, int mx, int my) {
        int x = x0 + LEFT + 8, y = y0 + 44, col = x0 + w - 10;
        int cw = col - x - 70;
        g.m_280056_(this.f_96547_, "Tier", x, y + 3, DIM, false);
        cycler(g, mx, my, x + 70, y, cw, Integer.toString(cur.tier),
                () -> cur.tier = Math.floorMod(cur.tier - 2, 10) + 1,
                () -> cur.tier = Math.floorMod(cur.tier, 10) + 1);

        g.m_280056_(this.f_96547_, "Weapon", x, y + 23, DIM, false);
        Item wpn = item(cur.weapon);
        boolean wHov = over(mx, my, x + 70, y + 18, cw, 18);
        g.m_280509_(x + 70, y + 18, x + 70 + cw, y + 36, wHov ? 0xFF3A3024 : 0xFF26221C);
        if (wpn != null) g.m_280480_(new ItemStack(wpn), x + 71, y + 19);
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(itemName(cur.weapon) + "  (" + modOf(cur.weapon) + ")", cw - 24),
                x + 90, y + 23, TEXT, false);
        hots.add(new Hot(x + 70, y + 18, cw, 18, () -> openPicker(100)));

        g.m_280056_(this.f_96547_, "Grip", x, y + 43, DIM, false);
        int grip = MadeInvader.hold(cur.hold).ordinal();
        cycler(g, mx, my, x + 70, y + 40, cw, ColosseumOptions.gripLabel(grip),
                () -> cur.hold = Arms.Hold.values()[Math.floorMod(grip - 1, 4)].id(),
                () -> cur.hold = Arms.Hold.values()[Math.floorMod(grip + 1, 4)].id());

        g.m_280056_(this.f_96547_, "Armour", x, y + 61, DIM, false);
        int armour = MadeInvader.armour(cur.armour).ordinal();
        int armours = Arms.Armour.values().length;
        cycler(g, mx, my, x + 70, y + 58, cw, ColosseumOptions.armourLabel(armour),
                () -> cur.armour = Arms.Armour.values()[Math.floorMod(armour - 1, armours)].id(),
                () -> cur.armour = Arms.Armour.values()[Math.floorMod(armour + 1, armours)].id());

        g.m_280056_(this.f_96547_, "Skin", x, y + 79, DIM, false);
        cycler(g, mx, my, x + 70, y + 76, cw - 30,
                cur.skin < 0 ? "any (picked when it comes)" : "skin " + (cur.skin + 1) + " of " + skins
                        + (InvaderSkins.slim(cur.skin) ? " (slim)" : ""),
                () -> cur.skin = cur.skin <= -1 ? skins - 1 : cur.skin - 1,
                () -> cur.skin = cur.skin >= skins - 1 ? -1 : cur.skin + 1);
        if (cur.skin >= 0) { // the skin's face and hat layer, enlarged
            ResourceLocation tex = InvaderSkins.texture(cur.skin);
            // Two 8 by 8 regions of the 64 by 64 skin texture, drawn at 24 by 24, the second over
            // the first.
            g.m_280411_(tex, col - 24, y + 72, 24, 24, 8, 8, 8, 8, 64, 64);
            g.m_280411_(tex, col - 24, y + 72, 24, 24, 40, 8, 8, 8, 64, 64);
        }

        g.m_280056_(this.f_96547_, "Art", x, y + 105, DIM, false);
        boolean aHov = over(mx, my, x + 70, y + 100, cw, 16);
        g.m_280509_(x + 70, y + 100, x + 70 + cw, y + 116, aHov ? 0xFF3A3024 : 0xFF26221C);
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(artLabel(cur.art), cw - 6), x + 73, y + 104, TEXT, false);
        // Clicking the art box opens the art picker, code 101.
        hots.add(new Hot(x + 70, y + 100, cw, 16, () -> openPicker(101)));
        g.m_280056_(this.f_96547_, "A weapon art it casts now and then (tier 3 and up), from BK's Weapon Arts.",
                x, y + 124, DIM, false);
    }

    private String artLabel(String id) {
        // "" means no art and "*" means one rolled for the weapon; any other id shows its short
        // name without the weapon_art_ prefix, with spaces for underscores.
        if (id.isEmpty()) return "none";
        if (id.equals("*")) return "rolled for its weapon, like any invader's";
        return shortName(id).replace("weapon_art_", "").replace('_', ' ');
    }

    // ── The picker drawer ──────────────────────────────────────────────

    private void openPicker(int what) {
        // picking holds 0..11 for a move slot, 100 for the weapon, 101 for the art, or 102 to copy
        // every slot from a weapon.
        picking = what;
        pickScroll = 0;
        // The search starts empty and takes focus, so typing filters the rows at once.
        searchBox.m_94144_("");
        searchBox.f_93624_ = true;
        this.m_7522_(searchBox);
    }

    private void closePicker() {
        picking = -1;
        // Tolerates a null search box, since it only exists once layout has run.
        if (searchBox != null) {
            searchBox.f_93624_ = false;
            searchBox.m_93692_(false);
        }
    }

    /** A picker row; a null value stands for the weapon's own move. */
    private record Row(String label, String right, @Nullable String value, @Nullable Item icon,
                       @Nullable List<Component> tip) {}

    /**
     * Last built rows, and the key of the inputs they were built from.
     */
    private @Nullable List<Row> rowsCache;
    private @Nullable String rowsKey;

    private List<Row> rows() {
        // The key joins every changing input that buildRows reads, so rows rebuild only when one
        // changes; a new filter added to buildRows must also be added here.
        String key = picking + "|" + fitOnly + "|" + modIdx + "|" + searchBox.m_94155_() + "|" + cur.weapon + "|" + cur.hold;
        if (rowsCache == null || !key.equals(rowsKey)) {
            rowsKey = key;
            rowsCache = buildRows();
        }
        return rowsCache;
    }

    private List<Row> buildRows() {
        String q = searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        // floorMod keeps any modIdx inside the mods list.
        String mod = mods.isEmpty() ? "" : mods.get(Math.floorMod(modIdx, mods.size()));
        List<Row> out = new ArrayList<>();

        // The weapon picker and the take-a-weapon's-moves picker share one list of weapons.
        if (picking == 100 || picking == 102) {
            for (String weapon : weapons) {
                if (!mod.isEmpty() && !modOf(weapon).equals(mod)) continue;
                // Matches the lower-case query against the id or the lower-cased display name.
                if (!q.isEmpty() && !weapon.contains(q) && !itemName(weapon).toLowerCase(Locale.ROOT).contains(q)) continue;
                // A weapon counts as in the census when it has a TWO_HAND kit, the grip kitOf
                // falls back to.
                boolean inCensus = kits.containsKey(weapon + "|TWO_HAND");
                out.add(new Row(itemName(weapon), modOf(weapon), weapon, item(weapon),
                        List.of(Component.m_237113_(weapon),
                                Component.m_237113_(inCensus ? "its moves are in the census" : "the census found no moves of its own on it"))));
            }
            return out;
        }
        if (picking == 101) {
            // The fixed None and rolled rows come first and are never filtered; their values ""
            // and "*" are the same ones artLabel reads.
            out.add(new Row("None", "", "", null, null));
            out.add(new Row("Rolled for its weapon, like any invader's", "", "*", null, null));
            for (String a : arts) {
                if (!q.isEmpty() && !a.contains(q)) continue;
                out.add(new Row(artLabel(a), modOf(a), a, null, attackTip(a, "Weapon art")));
            }
            return out;
        }
        // From here picking is a slot index 0..11, used directly to index the kit and the slot
        // tables.
        String[] kit = kitOf(cur.weapon);
        String own = kit == null ? "" : kit[picking];
        // The first row carries a null value, which choose reads as going back to the weapon's own
        // move.
        out.add(new Row("The weapon's own" + (own.isEmpty() ? "" : ": " + shortName(own)), "", null, null, null));
        char kind = MadeInvader.SLOT_KIND[picking];
        for (Atk a : attacks) {
            // With fitOnly on, an attack stays only if the census code string contains this slot's
            // kind letter.
            if (fitOnly && a.kinds().indexOf(kind) < 0) continue;
            if (!mod.isEmpty() && !a.mod().equals(mod)) continue;
            if (!q.isEmpty() && !a.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            // The right column shows mod, contact time and reach, such as "foo  0.45s 3.0m".
            out.add(new Row(a.name(), String.format(Locale.ROOT, "%s  %.2fs %.1fm", a.mod(), a.contact(), a.reach()),
                    a.id(), null, attackTip(a.id(), MadeInvader.SLOT_LABELS[picking])));
        }
        return out;
    }

    private void drawPicker(GuiGraphics g, int mx, int my) {
        int x = x0 + LEFT + 8, y = y0 + 42, col = x0 + w - 10;
        String title = switch (picking) {
            case 100 -> "Pick its weapon";
            case 101 -> "Pick its weapon art";
            case 102 -> "Take every slot from a weapon (" + ColosseumOptions.gripLabel(MadeInvader.hold(cur.hold).ordinal()) + ")";
            default -> "Pick its " + MadeInvader.SLOT_LABELS[picking].toLowerCase(Locale.ROOT);
        };
        g.m_280056_(this.f_96547_, title, x, y, GOLD, false);
        button(g, mx, my, col - 44, y - 3, 44, "Back", true, this::closePicker, false);
        searchBox.m_252865_(x);
        searchBox.m_253211_(y + 13);
        // A placeholder word shows only while the search box is empty and unfocused.
        if (searchBox.m_94155_().isEmpty() && !searchBox.m_93696_()) {
            g.m_280056_(this.f_96547_, "search", x + 4, y + 16, 0xFF6A6050, false);
        }
        int bx = x + 136;
        // The fits-this-slot toggle applies only to the move-slot pickers, below code 100.
        if (picking < 100) {
            button(g, mx, my, bx, y + 13, 86, fitOnly ? "Fits this slot" : "Every attack", true,
                    () -> {
                        fitOnly = !fitOnly;
                        pickScroll = 0;
                    }, fitOnly);
            bx += 90;
        }
        if (picking != 101) {
            String mod = mods.isEmpty() ? "" : mods.get(Math.floorMod(modIdx, mods.size()));
            // The mod button is disabled when the list holds only the every-mod entry.
            button(g, mx, my, bx, y + 13, col - bx, mod.isEmpty() ? "Every mod" : mod, mods.size() > 1,
                    () -> {
                        modIdx = Math.floorMod(modIdx + 1, mods.size());
                        pickScroll = 0;
                    }, false);
        }

        List<Row> list = rows();
        int listTop = y + 32, listBottom = y0 + h - 46;
        int rowH = 11;
        int visible = (listBottom - listTop) / rowH;
        // Clamps the scroll the same way as the made list, which also limits the unbounded offset
        // from scroll.
        pickScroll = Math.max(0, Math.min(pickScroll, list.size() - visible));
        for (int i = 0; i < visible && i + pickScroll < list.size(); i++) {
            Row r = list.get(i + pickScroll);
            int ry = listTop + i * rowH;
            boolean hov = over(mx, my, x, ry - 1, col - x, rowH);
            if (hov) {
                g.m_280509_(x, ry - 1, col, ry + rowH - 1, 0xFF3A3024);
                tip = r.tip();
            }
            int tx = x + 2;
            if (r.icon() != null) {
                // The icon is drawn at 0.6 scale after moving the origin to the row, and the
                // transform is restored so later drawing is not scaled.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 1, ry - 1, 0);
                g.m_280168_().m_85841_(0.6f, 0.6f, 1.0f);
                g.m_280480_(new ItemStack(r.icon()), 0, 0);
                g.m_280168_().m_85849_();
                tx += 12;
            }
            // The label is clipped to the space left after the right column and margins.
            int labelW = col - tx - this.f_96547_.m_92895_(r.right()) - 8;
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(r.label(), labelW), tx, ry + 1,
                    r.value() == null ? GOOD : TEXT, false);
            int rw = this.f_96547_.m_92895_(r.right());
            g.m_280056_(this.f_96547_, r.right(), col - 2 - rw, ry + 1, DIM, false);
            hots.add(new Hot(x, ry - 1, col - x, rowH, () -> choose(r.value())));
        }
        String count = list.size() + (list.size() == 1 ? " row" : " rows") + (list.size() > visible ? " - wheel: scroll" : "");
        g.m_280056_(this.f_96547_, count, col - this.f_96547_.m_92895_(count), y0 + h - 56, 0xFF6A6050, false);
    }

    private void choose(@Nullable String value) {
        // picking is read once here because closePicker resets it at the end.
        int what = picking;
        if (what == 100) {
            // A null value, which only the slot pickers' first row has, leaves the weapon
            // unchanged.
            if (value != null) cur.weapon = value;
        } else if (what == 102) {
            String[] kit = value == null ? null : kitOf(value);
            if (kit == null) say("The census found no moves on that weapon.", BAD);
            else {
                // Taking a weapon's moves replaces every chosen move, then fills only the slots
                // where that kit has a move, so the rest fall back to the weapon's own.
                cur.moves.clear();
                for (int i = 0; i < 12; i++) if (!kit[i].isEmpty()) cur.moves.put(MadeInvader.SLOTS[i], kit[i]);
                say("Every slot now plays " + itemName(value) + "'s moves - change any of them.", GOOD);
            }
        } else if (what == 101) {
            // The art's null maps to "", the same value as no art.
            cur.art = value == null ? "" : value;
        } else if (what >= 0 && what < 12) {
            if (value == null) cur.moves.remove(MadeInvader.SLOTS[what]);
            else cur.moves.put(MadeInvader.SLOTS[what], value);
        }
        // Every choice, even an ignored one, closes the picker.
        closePicker();
    }

    // ── The bottom bar: save, fight, egg ───────────────────────────────

    private void drawBar(GuiGraphics g, int mx, int my) {
        int x = x0 + LEFT + 6, y = y0 + h - 38;
        // Save, Fight and Egg all need a non-blank name.
        boolean named = !nameBox.m_94155_().trim().isEmpty();
        button(g, mx, my, x, y, 60, "Save", named, this::save, false);
        boolean canFight = stone != null && named;
        button(g, mx, my, x + 64, y, 66, "Fight it", canFight, () -> {
            // The invader is saved before the fight request, and both messages go out before the
            // screen closes.
            save();
            CompoundTag t = new CompoundTag();
            t.m_128359_("op", "fight");
            t.m_128359_("name", nameBox.m_94155_().trim());
            t.m_128405_("mode", mode);
            t.m_128356_("stone", stone);
            MakerClient.send(t);
            this.m_7379_();
        }, false);
        // Mode wraps over 0..3; the labels drop their " (trio)" and " (squad)" suffixes to fit the
        // 92-pixel cycler.
        cycler(g, mx, my, x + 134, y, 92, ColosseumOptions.MODES[mode].replace(" (trio)", "").replace(" (squad)", ""),
                () -> mode = Math.floorMod(mode - 1, 4),
                () -> mode = Math.floorMod(mode + 1, 4));
        // Egg is only enabled in creative; it saves first, like Fight.
        button(g, mx, my, x + 230, y, 44, "Egg", creative && named, () -> {
            save();
            CompoundTag t = new CompoundTag();
            t.m_128359_("op", "egg");
            t.m_128359_("name", nameBox.m_94155_().trim());
            MakerClient.send(t);
        }, false);
        int right = x0 + w - 8;
        button(g, mx, my, right - 46, y, 46, "Done", true, this::m_7379_, false);
        String line = status;
        int colour = statusColour;
        // With no status message, the line shows a hint that depends on whether a stone was given.
        if (line.isEmpty()) {
            colour = 0xFF6A6050;
            line = stone == null ? "Opened by command: Fight needs the maker opened from a colosseum's stone."
                    : "Fight: it leads the other side; team places go to your other made invaders.";
        }
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(line, right - x), x, y + 20, colour, false);
    }

    private void save() {
        // The trimmed name is also stored into cur before it is written out.
        cur.name = nameBox.m_94155_().trim();
        CompoundTag t = new CompoundTag();
        t.m_128359_("op", "save");
        t.m_128365_("made", cur.save());
        // was carries the saved name being edited, or "" for a new invader; the server's answer
        // comes back through receive.
        t.m_128359_("was", was);
        MakerClient.send(t);
    }

    // ── Small widgets ──────────────────────────────────────────────────

    private void button(GuiGraphics g, int mx, int my, int x, int y, int bw, String label,
                        boolean on, Runnable act, boolean lit) {
        int bh = 14;
        // Disabled buttons never count as hovered and add no hot spot, so clicks on them do
        // nothing.
        boolean hov = on && over(mx, my, x, y, bw, bh);
        int fill = !on ? 0xFF201C18 : lit ? (hov ? 0xFF8A6A2A : 0xFF6A5220)
                : (hov ? 0xFF4A3E2C : 0xFF3A3024);
        g.m_280509_(x, y, x + bw, y + bh, fill);
        g.m_280509_(x, y + bh - 1, x + bw, y + bh, 0xFF0E0C0A);
        // The label is clipped to the button width less 4 and centred.
        String shown = this.f_96547_.m_92834_(label, bw - 4);
        g.m_280056_(this.f_96547_, shown, x + (bw - this.f_96547_.m_92895_(shown)) / 2, y + 3,
                on ? TEXT : 0xFF5A5448, false);
        if (on) hots.add(new Hot(x, y, bw, bh, act));
    }

    private void cycler(GuiGraphics g, int mx, int my, int x, int y, int bw, String label,
                        Runnable back, Runnable fwd) {
        // Two 14-wide arrows at the ends, with the label clipped to the width less 32 and centred
        // between them.
        button(g, mx, my, x, y, 14, "<", true, back, false);
        button(g, mx, my, x + bw - 14, y, 14, ">", true, fwd, false);
        String shown = this.f_96547_.m_92834_(label, bw - 32);
        g.m_280056_(this.f_96547_, shown, x + (bw - this.f_96547_.m_92895_(shown)) / 2, y + 3, TEXT, false);
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open test: the left and top edges are inside, the right and bottom edges are not.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    private static String shortName(String id) {
        // Drops the namespace, then any path up to the last slash: "mod:attacks/heavy_slash" gives
        // "heavy_slash".
        String s = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id;
        return s.lastIndexOf('/') >= 0 ? s.substring(s.lastIndexOf('/') + 1) : s;
    }

    private static String modOf(String id) {
        // An id without a colon counts as "minecraft", unlike the constructor, which uses "?".
        return id.indexOf(':') >= 0 ? id.substring(0, id.indexOf(':')) : "minecraft";
    }

    private static @Nullable Item item(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // Null for an id that does not parse or is not registered, and for the Items constant
        // checked below.
        if (rl == null || !BuiltInRegistries.f_257033_.m_7804_(rl)) return null;
        Item i = BuiltInRegistries.f_257033_.m_7745_(rl);
        return i == Items.f_41852_ ? null : i;
    }

    private static String itemName(String id) {
        Item i = item(id);
        // Falls back to the short id when the item cannot be found.
        return i == null ? shortName(id) : i.m_41466_().getString();
    }

    // ── Self-test: drive the screen like a user ────────────────────────

    boolean selfTestState(int state) {
        // Each state drives one step of the screen as a user would, and the caller advances state
        // until this returns false after state 7.
        switch (state) {
            case 0 -> {
                if (!made.isEmpty()) load(made.get(0));
                page = 0;
            }
            case 1 -> openPicker(0);
            case 2 -> {
                closePicker();
                page = 1;
                cur.focuses = styleFocuses();
                nudge(0, 0.2);
            }
            case 3 -> {
                page = 2;
                cur.skin = 3;
            }
            case 4 -> openPicker(100);
            case 5 -> openPicker(101);
            case 6 -> {
                // Picks an art, or the rolled-art value when none exist, and then opens the
                // take-a-weapon's-moves picker.
                choose(arts.isEmpty() ? "*" : arts.get(0));
                openPicker(102);
            }
            case 7 -> {
                // Runs under picker 102, so the first weapon's kit replaces the moves; with no
                // weapons the null value gives the no-moves message.
                choose(weapons.isEmpty() ? null : weapons.get(0));
                page = 0;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    String selfTestLine() {
        // A one-line summary of state for checking the self-test steps.
        return "page " + page + ", picking " + picking + ", " + hots.size() + " click spots, "
                + "moves " + cur.moves.size() + ", art '" + cur.art + "', status '" + status + "'";
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Widgets get the click first; otherwise focus is cleared and the hot spots are tried.
        if (super.m_6375_(mx, my, btn)) return true;
        this.m_7522_(null);
        // Runs the first hot spot under the mouse in draw order, iterating a copy so an action
        // cannot disturb the loop.
        for (Hot hot : List.copyOf(hots)) {
            if (over(mx, my, hot.x(), hot.y(), hot.w(), hot.h())) {
                hot.act().run();
                return true;
            }
        }
        return false;
    }

    private void scroll(double mx, double delta) {
        // Three rows per wheel notch, with a positive delta moving up.
        int by = delta > 0 ? -3 : 3;
        // Left of the list column the made list scrolls, and the picker scrolls only while open;
        // the upper clamp is applied on the next draw.
        if (mx < x0 + LEFT) {
            listScroll = Math.max(0, listScroll + by);
        } else if (picking >= 0) {
            pickScroll = Math.max(0, pickScroll + by);
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        scroll(mx, delta);
        // Always reports the wheel as handled.
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Key code 256 closes an open picker instead of being passed on; otherwise the key goes to
        // the default handling.
        if (key == 256 && picking >= 0) {
            closePicker();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
