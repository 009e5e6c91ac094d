/*
 * A container screen for the colosseum menu that takes everything it shows from the menu's data
 * tag and lays it out as six tabbed pages: rank, record, tags, ranked fights, custom fights and
 * the store. Every widget except the tab headers goes into the list for its tab in perTab, and
 * setTab makes only the chosen tab's list visible. On the Ranked, Custom and Store tabs, a choice
 * becomes a sequence of integer ids that press sends to the server as container button clicks.
 * Each frame, render first refreshes the store rows and the solo-only arrows, and renderLabels
 * then hands drawing to the current tab's method. init clears and rebuilds every button list,
 * while the selection fields keep their values across calls.
 */
package com.welneto.client;

import com.welneto.colosseum.ArenaStore;
import com.welneto.colosseum.ColosseumMenu;
import com.welneto.colosseum.ColosseumOptions;
import com.welneto.colosseum.Crowns;
import com.welneto.pvp.PlayerTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

// Six tabs: Rank, Record, Tags, Ranked, Custom and Store. This screen only
// chooses; fights and purchases are sent to the menu as button clicks.
public class ColosseumScreen extends AbstractContainerScreen<ColosseumMenu> {

    /**
     * Opaque ARGB colours shared by all draw calls; LOSS also marks failures and warnings, and DIM
     * marks secondary text.
     */
    private static final int GOLD = 0xFFD8B04A;
    private static final int TEXT = 0xFFE8E0D0;
    private static final int DIM = 0xFF9A9080;
    private static final int WIN = 0xFF7CC070;
    private static final int LOSS = 0xFFD06050;

    /**
     * The position in this array is the tab number used by perTab, setTab and the switch in
     * renderLabels, so 3 is Ranked, 4 is Custom and 5 is Store.
     */
    private static final String[] TABS = {"Rank", "Record", "Tags", "Ranked", "Custom", "Store"};
    /**
     * Starts at 0 (Rank) and is not reset in init, so a rebuild reopens the same tab.
     */
    private int tab;

    /**
     * Index of the store category, 0 to 2, matching the Armours, Weapons and Materials buttons;
     * storePage is a zero-based page within that category's filtered offers.
     */
    private int category;
    private int storePage;
    /**
     * Always four row buttons; refreshStore rewrites their label, tooltip, visibility and enabled
     * state every frame.
     */
    private final List<Button> buyButtons = new ArrayList<>();
    private final List<Button> categoryButtons = new ArrayList<>();

    /**
     * Offers are compound tags (NBT type 10) under "store"; getList gives an empty list when the
     * key is absent, so the store then shows no rows.
     */
    private ListTag storeOffers() { return menu.data.getList("store", 10); }

    /**
     * Collects the positions in the full offer list whose "category" equals the selected one, in
     * list order. For example, categories [0, 1, 0] with category 0 give [0, 2]. Drawing, buying
     * and paging all go through these positions, and a buy sends the position in the full list.
     */
    private List<Integer> storeRows() {
        List<Integer> rows = new ArrayList<>();
        ListTag offers = storeOffers();
        for (int index = 0; index < offers.size(); index++)
            if (offers.getCompound(index).getInt("category") == category) rows.add(index);
        return rows;
    }

    /**
     * Four rows per page, rounded up, with at least one page so the modulo in the page arrows
     * never divides by zero: 5 offers give (5+3)/4 = 2 pages, and 0 offers give 1.
     */
    private int pages() { return Math.max(1, (storeRows().size() + 3) / 4); }

    /**
     * The icon is the first string (NBT type 8) of the offer's "items" list; tryParse returns null
     * for a malformed id, and that case yields an empty stack.
     */
    private ItemStack storeIcon(CompoundTag offer) {
        ResourceLocation id = ResourceLocation.tryParse(offer.getList("items", 8).getString(0));
        return id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
    }

    /**
     * Prefers the offer's own label and falls back to the icon item's display name.
     */
    private String storeName(CompoundTag offer) {
        return offer.getString("label").isEmpty()
                ? storeIcon(offer).getHoverName().getString()
                : offer.getString("label");
    }

    /**
     * Row r shows the offer at storePage*4 + r of the filtered positions. It is enabled only when
     * the player's experience covers the price and no match is running. The loop over
     * categoryButtons disables the selected category's button so it reads as the current choice.
     */
    private void refreshStore() {
        List<Integer> rows = storeRows();
        for (int row = 0; row < buyButtons.size(); row++) {
            Button button = buyButtons.get(row);
            int index = storePage * 4 + row;
            // This overrides the visibility setTab gave, which is why the Store tab is checked
            // again here.
            button.visible = tab == 5 && index < rows.size();
            // Rows past the end keep their old label and tooltip but stay hidden.
            if (index >= rows.size()) continue;
            CompoundTag offer = storeOffers().getCompound(rows.get(index));
            int price = offer.getInt("price");
            button.setMessage(Component.literal("Buy " + price));
            button.active = menu.experience() >= price && !menu.data.getBoolean("inMatch");
            String tooltip = storeName(offer) + " - " + price + " XP";
            if (category == 0) tooltip += "\nHelmet, chestplate, leggings and boots";
            button.setTooltip(Tooltip.create(Component.literal(tooltip)));
        }
        for (int row = 0; row < categoryButtons.size(); row++)
            categoryButtons.get(row).active = row != category;
    }

    /**
     * Coordinates are relative to the panel's corner. Rows at 86 + row*24 line up with the buy
     * buttons placed at topPos + 87 + row*24 in init.
     */
    private void drawStore(GuiGraphics g) {
        g.drawString(font, "XP: " + menu.experience(), 14, 71, GOLD, false);
        String detail = category == 0 ? "Complete armour sets"
                : category == 1 ? "BK's Armaments" : "Price per item";
        g.drawString(font, detail, 286 - font.width(detail), 71, DIM, false);

        List<Integer> rows = storeRows();
        // Stops after four rows or at the end of the filtered list, so the last page may be partly
        // filled.
        for (int row = 0; row < 4 && storePage * 4 + row < rows.size(); row++) {
            CompoundTag offer = storeOffers().getCompound(rows.get(storePage * 4 + row));
            int top = 86 + row * 24;
            g.fill(12, top - 1, 218, top + 21, 0xFF29231C);
            g.renderItem(storeIcon(offer), 16, top + 2);
            String name = storeName(offer);
            // Names wider than 174 px are cut to 164 px plus "...", keeping them left of the buy
            // buttons at x 222.
            if (font.width(name) > 174) name = font.plainSubstrByWidth(name, 164) + "...";
            g.drawString(font, name, 38, top + 6, TEXT, false);
        }
        if (rows.isEmpty())
            g.drawString(font, "No equipment installed in this category.", 14, 105, DIM, false);

        // The page is stored zero-based and shown one-based, for example "1 / 2".
        g.drawCenteredString(font, (storePage + 1) + " / " + pages(), 150, 191, DIM);
        String status;
        // Status codes 1 to 6 each have a message; any other value, including 0, shows the crowns
        // won or lost at the current rank.
        switch (menu.storeStatus()) {
            case 1 -> status = "Purchased. Added to your inventory.";
            case 2 -> status = "Not enough XP.";
            case 3 -> status = "Make room in your inventory first.";
            case 4 -> status = "Finish your fight before shopping.";
            case 5 -> status = "Move closer to the arena stone.";
            case 6 -> status = "That offer is unavailable.";
            default -> status = "Win +" + Crowns.win(menu.data.getInt("rank")) + " / Loss -"
                    + Crowns.loss(menu.data.getInt("rank")) + "  |  Free entry";
        }
        // Only codes above 1 are drawn in the loss colour; a purchase (1) and the default line
        // stay dim.
        g.drawString(font, status, 14, 210, menu.storeStatus() > 1 ? LOSS : DIM, false);
    }

    /**
     * One list per tab, indexed like TABS; setTab shows one list and hides the rest.
     */
    private final List<List<Button>> perTab = new ArrayList<>();

    /**
     * Style names from the menu data, and each weapon class's item names kept in CLASSES order
     * through the LinkedHashMap.
     */
    private final List<String> styles = new ArrayList<>();
    private final Map<String, List<String>> classItems = new LinkedHashMap<>();

    /**
     * Custom-fight choices: tier runs from 1 to 10, and the others are zero-based indices that
     * cycle wraps. The initial style 7 is clamped in the constructor.
     */
    private int style = 7;
    private int tier = 5;
    private int cls;
    private int item;
    private int grip;
    private int armour = 1;

    /**
     * Index into ColosseumOptions.MODES; only mode 0 uses the solo settings. deathmatch decides
     * whether a fight starts with id 25 (deathmatch) or 24 (elimination).
     */
    private int mode;
    private boolean deathmatch;

    // custom-fight arrows that are only usable in mode 0
    private final List<Button> soloChoices = new ArrayList<>();

    /**
     * Sets the panel size and starts in mode 4 when the data asks for the trial by default,
     * otherwise mode 0. It then copies the style list and the per-class item lists out of the
     * data.
     */
    public ColosseumScreen(ColosseumMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = 300;
        imageHeight = 234;
        CompoundTag data = menu.data;
        mode = data.getBoolean("defaultTrial") ? 4 : 0;

        ListTag styleList = data.getList("styles", 8);
        for (int i = 0; i < styleList.size(); i++) styles.add(styleList.getString(i));
        // The fallback keeps styles non-empty, so floorMod by its size and styles.get(style)
        // cannot fail; style is clamped to the last index, so three styles give style 2.
        if (styles.isEmpty()) styles.add("duelist");
        style = Math.min(style, styles.size() - 1);

        CompoundTag classes = data.getCompound("classes");
        // Every class in CLASSES gets a non-empty list, falling back to the class name itself as
        // its only item.
        for (String cls : ColosseumOptions.CLASSES) {
            List<String> items = new ArrayList<>();
            ListTag names = classes.getList(cls, 8);
            for (int i = 0; i < names.size(); i++) items.add(names.getString(i));
            if (items.isEmpty()) items.add(cls);
            classItems.put(cls, items);
        }
    }

    /**
     * Everything is cleared first because init can run more than once; stale button references
     * would otherwise stay in perTab and be toggled along with the new ones.
     */
    @Override
    protected void init() {
        super.init();
        perTab.clear();
        soloChoices.clear();
        buyButtons.clear();
        categoryButtons.clear();
        // Tab headers sit 47 px apart and are not added to perTab, so they stay visible on every
        // tab.
        for (int i = 0; i < TABS.length; i++) {
            perTab.add(new ArrayList<>());
            final int t = i;
            addRenderableWidget(Button.builder(Component.literal(TABS[i]), b -> setTab(t))
                    .bounds(leftPos + 8 + i * 47, topPos + 24, 45, 16).build());
        }

        CompoundTag data = menu.data;
        // Both flags are read only here, so the size and fight buttons keep the enabled state they
        // had when init last ran.
        boolean canFight = data.getBoolean("arena") && !data.getBoolean("inMatch");
        boolean open = data.getBoolean("arena") && data.getBoolean("open")
                && !data.getBoolean("inMatch");
        int size = data.getInt("size");
        // The current size is shown in brackets.
        String[] sizeLabels = {size == 32 ? "[32x32]" : "32x32", size == 48 ? "[48x48]" : "48x48"};
        // The 32x32 and 48x48 buttons send ids 20 and 21.
        int[] sizeIds = {20, 21};
        String[] sizeTips = {
                "The arena: a 32 x 32 square from the stone toward where it was placed from, its border shown in red",
                "The arena: a 48 x 48 square from the stone toward where it was placed from, its border shown in red",
        };
        for (int i = 0; i < 2; i++) {
            final int size0 = sizeIds[i];
            Button button = addRenderableWidget(Button.builder(Component.literal(sizeLabels[i]), b -> press(size0))
                    .bounds(leftPos + 76 + i * 50, topPos + 5, 48, 14)
                    .tooltip(Tooltip.create(Component.literal(sizeTips[i]))).build());
            // A size button is enabled only on open ground and when it is not already the current
            // size; at size 32, only 48x48 can be pressed.
            button.active = open && size != (i == 0 ? 32 : 48);
        }
        // A 64 size appears only as a disabled marker with an empty handler, and sends nothing.
        if (size == 64) {
            Button button = addRenderableWidget(Button.builder(Component.literal("[64x64]"), b -> {})
                    .bounds(leftPos + 176, topPos + 5, 48, 14)
                    .tooltip(Tooltip.create(Component.literal(
                            "Grand colosseum: full 64 x 64 match area; Trial of Seven available")))
                    .build());
            button.active = false;
        }

        // Sends the fight-kind id first and then the ids from rankedClicks for the current mode,
        // all in this order within one click.
        Button ranked = addRenderableWidget(Button.builder(Component.literal("Fight ranked opponents"), b -> {
            press(deathmatch ? 25 : 24);
            for (int id : ColosseumOptions.rankedClicks(mode)) press(id);
        }).bounds(leftPos + 60, topPos + 190, 180, 20).build());
        ranked.active = canFight;
        perTab.get(3).add(ranked);
        // The Ranked tab's arrows cycle part -1, the mode, just like the first row of the Custom
        // tab.
        perTab.get(3).add(addRenderableWidget(Button.builder(Component.literal("<"), b -> cycle(-1, -1))
                .bounds(leftPos + 96, topPos + 166, 16, 16).build()));
        perTab.get(3).add(addRenderableWidget(Button.builder(Component.literal(">"), b -> cycle(-1, +1))
                .bounds(leftPos + 276, topPos + 166, 16, 16).build()));

        String[] rows = {"Mode", "Style", "Tier", "Weapon class", "Weapon", "Grip", "Armour"};
        for (int row = 0; row < rows.length; row++) {
            // Maps rows onto cycle parts: Mode gives -1, Style 0, Tier 1, Weapon class 2, Weapon
            // 3, Grip 4, and Armour 5, which falls to cycle's default branch.
            final int r = row - 1;
            int y = topPos + 52 + row * 18;
            perTab.get(4).add(addRenderableWidget(Button.builder(Component.literal("<"), b -> cycle(r, -1))
                    .bounds(leftPos + 96, y, 16, 16).build()));
            perTab.get(4).add(addRenderableWidget(Button.builder(Component.literal(">"), b -> cycle(r, +1))
                    .bounds(leftPos + 276, y, 16, 16).build()));
            // everything but mode and tier is a solo-mode setting
            if (row != 0 && row != 2) {
                // The two arrows just added are the last two entries of the Custom list.
                soloChoices.add(perTab.get(4).get(perTab.get(4).size() - 2));
                soloChoices.add(perTab.get(4).get(perTab.get(4).size() - 1));
            }
        }

        // Sends the fight-kind id, then the ids produced from the encoded seven choices.
        Button go = addRenderableWidget(Button.builder(Component.literal("Start custom fight"), b -> {
            press(deathmatch ? 25 : 24);
            for (int id : ColosseumOptions.clicks(ColosseumOptions.encode(mode, style, tier, cls, item, grip, armour)))
                press(id);
        }).bounds(leftPos + 60, topPos + 190, 180, 20).build());
        go.active = canFight;
        perTab.get(4).add(go);
        // Closes the container first, then calls MakerClient.request with the menu's stone.
        perTab.get(4).add(addRenderableWidget(Button.builder(Component.literal("Maker"), b -> {
            if (minecraft != null && minecraft.player != null) minecraft.player.closeContainer();
            MakerClient.request(menu.stone);
        }).bounds(leftPos + 244, topPos + 190, 50, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "The invader maker: make your own invaders out of any installed mod's attacks, and fight them here")))
                .build()));

        String[] categories = {"Armours", "Weapons", "Materials"};
        for (int i = 0; i < categories.length; i++) {
            // The index is captured for each button. Choosing a category resets to page 0, so the
            // page cannot point past the new category's last page.
            int choice = i;
            Button button = Button.builder(Component.literal(categories[i]), b -> {
                category = choice;
                storePage = 0;
                refreshStore();
            }).bounds(leftPos + 12 + i * 93, topPos + 48, 90, 18).build();
            categoryButtons.add(button);
            perTab.get(5).add(addRenderableWidget(button));
        }
        for (int row = 0; row < 4; row++) {
            int listRow = row;
            // Recomputes the filtered positions when clicked and sends ArenaStore.clicks for the
            // chosen offer's position in the full list; a click on a row past the end sends
            // nothing.
            Button button = Button.builder(Component.empty(), b -> {
                List<Integer> offers = storeRows();
                int index = storePage * 4 + listRow;
                if (index < offers.size())
                    for (int id : ArenaStore.clicks(offers.get(index))) press(id);
            }).bounds(leftPos + 222, topPos + 87 + row * 24, 64, 19).build();
            buyButtons.add(button);
            perTab.get(5).add(addRenderableWidget(button));
        }
        perTab.get(5).add(addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            // floorMod wraps from the first page to the last: with 3 pages, page 0 becomes 2. The
            // ">" button wraps the last page back to 0.
            storePage = Math.floorMod(storePage - 1, pages());
            refreshStore();
        }).bounds(leftPos + 100, topPos + 187, 20, 18).build()));
        perTab.get(5).add(addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            storePage = (storePage + 1) % pages();
            refreshStore();
        }).bounds(leftPos + 180, topPos + 187, 20, 18).build()));

        // Adds one toggle to each of the Ranked and Custom tabs. Either toggle flips deathmatch,
        // then finds every button on both tabs whose label starts with "Deathmatch:" or
        // "Elimination:" and relabels it, so both tabs stay in step. The starting label follows
        // deathmatch, which survives a rebuild.
        for (int t : new int[]{3, 4}) {
            perTab.get(t).add(addRenderableWidget(Button.builder(Component.literal(deathmatch
                    ? "Deathmatch: 5 minutes" : "Elimination: one life"), b -> {
                deathmatch = !deathmatch;
                for (int t2 : new int[]{3, 4})
                    for (Button ranked2 : perTab.get(t2))
                        if (ranked2.getMessage().getString().startsWith("Deathmatch:")
                                || ranked2.getMessage().getString().startsWith("Elimination:"))
                            ranked2.setMessage(Component.literal(deathmatch
                                    ? "Deathmatch: 5 minutes" : "Elimination: one life"));
            }).bounds(leftPos + 62, topPos + 210, 176, 16).build()));
        }
        // Must run after all buttons exist; otherwise every tab's buttons would show at once.
        setTab(tab);
    }

    /**
     * Shows only the given tab's buttons. On the Store tab, refreshStore narrows the buy buttons
     * further every frame.
     */
    private void setTab(int value) {
        tab = value;
        for (int i = 0; i < perTab.size(); i++)
            for (Button button : perTab.get(i)) button.visible = i == value;
    }

    /**
     * Part -1 steps the mode and keeps stepping past modes that ColosseumOptions.available rejects
     * for the data's "trial" flag. Tier is shifted to 0 to 9, wrapped and shifted back, so 10 + 1
     * gives 1 and 1 - 1 gives 10. Changing the class resets item to 0, since item lists differ in
     * length.
     */
    private void cycle(int part, int direction) {
        switch (part) {
            case -1 -> {
                do { mode = Math.floorMod(mode + direction, ColosseumOptions.MODES.length); }
                while (!ColosseumOptions.available(mode, menu.data.getBoolean("trial")));
            }
            case 0 -> style = Math.floorMod(style + direction, styles.size());
            case 1 -> tier = Math.floorMod((tier - 1) + direction, 10) + 1;
            case 2 -> { cls = Math.floorMod(cls + direction, ColosseumOptions.CLASSES.length); item = 0; }
            // The divisor is never zero, because every class was given a non-empty list in the
            // constructor.
            case 3 -> item = Math.floorMod(item + direction, items().size());
            case 4 -> grip = Math.floorMod(grip + direction, 4);
            default -> armour = Math.floorMod(armour + direction, 4);
        }
    }

    /**
     * The selected class's items; the constructor fills every class in CLASSES, so the "-"
     * fallback is reached only for a class missing from the map.
     */
    private List<String> items() {
        return classItems.getOrDefault(ColosseumOptions.CLASSES[cls], List.of("-"));
    }

    /**
     * Sends the id as a container button click for this menu, and does nothing while the client
     * has no game mode.
     */
    private void press(int id) {
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Store rows and the solo arrows are updated before super.render draws the widgets, so they
     * match the current data and mode within the same frame.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g);
        refreshStore();
        // The arrows for style, weapon class, weapon, grip and armour can be used only in mode 0.
        for (Button button : soloChoices) button.active = mode == 0;
        super.render(g, mx, my, pt);
        renderTooltip(g, mx, my);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int bg = leftPos, bt = topPos;
        // a border, the panel, then the content area below the tabs
        g.fill(bg - 1, bt - 1, bg + imageWidth + 1, bt + imageHeight + 1, 0xFF6A5220);
        g.fill(bg, bt, bg + imageWidth, bt + imageHeight, 0xF0141210);
        g.fill(bg + 6, bt + 44, bg + imageWidth - 6, bt + imageHeight - 6, 0xFF1E1A16);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        CompoundTag data = menu.data;
        g.drawString(font, "COLOSSEUM", 10, 9, GOLD, false);
        // No arena is shown in the loss colour; otherwise the text is open ground or the ring's
        // width and depth from "w" and "d".
        String arena = !data.getBoolean("arena") ? "No room for an arena"
                : data.getBoolean("open") ? "Open ground"
                : "Ring " + data.getInt("w") + " x " + data.getInt("d");
        g.drawString(font, arena, imageWidth - 10 - font.width(arena), 9,
                data.getBoolean("arena") ? DIM : LOSS, false);

        // Tab 4 and any unexpected value fall to the Custom page.
        switch (tab) {
            case 0 -> drawRank(g, data);
            case 1 -> drawRecord(g, data);
            case 2 -> drawTags(g, data);
            case 3 -> drawRanked(g, data);
            case 5 -> drawStore(g);
            default -> drawCustom(g, data);
        }
    }

    private void drawRank(GuiGraphics g, CompoundTag data) {
        CompoundTag record = data.getCompound("record");
        // A missing rating reads as 1000, the same default drawRanked uses.
        int rating = record.contains("rating") ? record.getInt("rating") : 1000;

        // The rank name is drawn at double scale, so (7, 26) lands at (14, 52) in panel
        // coordinates.
        g.pose().pushPose();
        g.pose().scale(2f, 2f, 1f);
        g.drawString(font, data.getString("rankName"), 7, 26, GOLD, false);
        g.pose().popPose();
        g.drawString(font, "Rank " + data.getInt("rank") + " of 10 - rating " + rating
                + " (best " + record.getInt("best") + ")", 14, 72, TEXT, false);

        int floor = data.getInt("floor"), next = data.getInt("next");
        g.fill(14, 84, 286, 90, 0xFF3A3228);
        // Progress is (rating - floor) / (next - floor), clamped to 0..1 over a 272 px bar. With
        // floor 1000, next 1200 and rating 1050, it is 0.25, giving 68 px and "150 to …". When
        // next is not above floor, the bar is full.
        if (next > floor) {
            double progress = Math.max(0, Math.min(1, (rating - floor) / (double) (next - floor)));
            g.fill(14, 84, 14 + (int) (272 * progress), 90, GOLD);
            g.drawString(font, (next - rating) + " to " + data.getString("nextName"), 14, 93, DIM, false);
        } else {
            g.fill(14, 84, 286, 90, GOLD);
            g.drawString(font, "The top of the ladder", 14, 93, DIM, false);
        }

        int streak = record.getInt("streak");
        g.drawString(font, "Ranked duels: " + record.getInt("rw") + " won, " + record.getInt("rl") + " lost",
                14, 108, TEXT, false);
        // A positive streak counts wins and a negative one counts losses, so -3 shows "3 lost".
        g.drawString(font, "Streak: " + (streak > 0 ? streak + " won" : streak < 0 ? (-streak) + " lost" : "-")
                + "   best " + record.getInt("bestStreak"), 14, 120, TEXT, false);

        g.drawString(font, "Last duels", 14, 136, GOLD, false);
        // Each entry is a "|"-separated string of at least six fields; field 0 "W" means a win,
        // and field 1 "ranked" adds field 5. The -1 limit keeps trailing empty fields, so the
        // length check counts them. Only the first six entries are read, and a skipped entry
        // leaves its line blank.
        ListTag history = record.getList("history", 8);
        if (history.isEmpty()) g.drawString(font, "none yet", 14, 148, DIM, false);
        for (int i = 0; i < Math.min(6, history.size()); i++) {
            String[] parts = history.getString(i).split("\\|", -1);
            if (parts.length < 6) continue;
            boolean won = parts[0].equals("W");
            String line = (won ? "Won  " : "Lost ") + parts[2] + ", " + parts[3] + " - "
                    + clock(Integer.parseInt(parts[4]) * 20)
                    + (parts[1].equals("ranked") ? "  " + parts[5] : "  custom");
            g.drawString(font, line, 14, 148 + i * 11, won ? WIN : LOSS, false);
        }
    }

    private void drawRecord(GuiGraphics g, CompoundTag data) {
        CompoundTag record = data.getCompound("record");
        // The totals add ranked (rw, rl) and custom (cw, cl) results.
        int wins = record.getInt("rw") + record.getInt("cw");
        int losses = record.getInt("rl") + record.getInt("cl");
        int y = 52;
        g.drawString(font, "Duels: " + (wins + losses) + "  (" + wins + " won, " + losses + " lost)",
                14, y, TEXT, false);
        g.drawString(font, "Ranked " + record.getInt("rw") + "-" + record.getInt("rl")
                + "   Custom " + record.getInt("cw") + "-" + record.getInt("cl"), 14, y + 12, TEXT, false);
        // "ticks" and "fastest" are in ticks, and a fastest value of 0 shows "-".
        g.drawString(font, "Time fought " + clock(record.getInt("ticks")) + "   fastest win "
                + (record.getInt("fastest") > 0 ? clock(record.getInt("fastest")) : "-"), 14, y + 24, TEXT, false);
        g.drawString(font, String.format(java.util.Locale.ROOT, "Damage dealt %.0f, taken %.0f",
                record.getFloat("dealt"), record.getFloat("taken")), 14, y + 36, TEXT, false);
        g.drawString(font, "Hits landed " + record.getInt("hl") + ", taken " + record.getInt("ht"),
                14, y + 48, TEXT, false);

        g.drawString(font, "Against each weapon", 14, y + 66, GOLD, false);
        CompoundTag weapons = record.getCompound("weapons");
        int shown = 0;
        // Each weapon key holds an int array [wins, losses]; arrays of any other length are
        // skipped. At most six are shown in two columns 140 px apart, in the order getAllKeys
        // returns.
        for (String key : weapons.getAllKeys()) {
            int[] tally = weapons.getIntArray(key);
            if (tally.length != 2 || shown >= 6) continue;
            int x = 14 + (shown % 2) * 140, line = y + 78 + (shown / 2) * 11;
            g.drawString(font, key + "  " + tally[0] + "-" + tally[1], x, line, TEXT, false);
            shown++;
        }
        if (shown == 0) g.drawString(font, "none yet", 14, y + 78, DIM, false);

        g.drawString(font, "Against each tier", 14, y + 116, GOLD, false);
        // A flat array holding wins at 2t and losses at 2t+1 for tier t+1; a short array reads as
        // zeros. Tiers never fought are drawn dim, five to a line.
        int[] tiers = record.getIntArray("tiers");
        for (int t = 0; t < 10; t++) {
            int w = tiers.length > t * 2 ? tiers[t * 2] : 0;
            int l = tiers.length > t * 2 + 1 ? tiers[t * 2 + 1] : 0;
            g.drawString(font, "T" + (t + 1) + " " + w + "-" + l,
                    14 + (t % 5) * 56, y + 128 + (t / 5) * 11, w + l > 0 ? TEXT : DIM, false);
        }
    }

    private void drawTags(GuiGraphics g, CompoundTag data) {
        g.drawString(font, "What the invaders have read of the way you fight", 14, 52, GOLD, false);
        CompoundTag record = data.getCompound("record").getCompound("tags");
        List<Object[]> stats = new ArrayList<>();
        for (PlayerTags.Tag tag : PlayerTags.Tag.values()) {
            CompoundTag entry = record.getCompound(tag.name());
            double seen = entry.getDouble("seen");
            // Only tags seen at least twice are listed, and the read is the average sum / seen.
            // For example, sum 3 and seen 4 give 0.75, a 90 px gold bar and "75%".
            if (seen >= 2) stats.add(new Object[]{tag, entry.getDouble("sum") / seen, seen});
        }
        // Negating the value sorts the strongest reads first.
        stats.sort(Comparator.comparingDouble(stat -> -(double) stat[1]));
        if (stats.isEmpty()) {
            g.drawString(font, "Nothing yet: fight a few duels.", 14, 68, DIM, false);
            return;
        }
        // At most 14 tags, in two columns of seven, 140 px apart.
        for (int i = 0; i < Math.min(14, stats.size()); i++) {
            Object[] entry = stats.get(i);
            int x = 14 + (i / 7) * 140, line = 68 + (i % 7) * 20;
            double read = (double) entry[1];
            g.drawString(font, label(((PlayerTags.Tag) entry[0])), x, line, TEXT, false);
            g.fill(x, line + 10, x + 120, line + 14, 0xFF3A3228);
            g.fill(x, line + 10, x + (int) (120 * read), line + 14, read > 0.5 ? GOLD : DIM);
            String percent = Math.round(read * 100) + "%";
            g.drawString(font, percent, x + 124, line + 7, DIM, false);
        }
    }

    private void drawRanked(GuiGraphics g, CompoundTag data) {
        CompoundTag record = data.getCompound("record");
        int rank = data.getInt("rank");
        g.drawString(font, "Ranked opponents", 14, 52, GOLD, false);
        g.drawString(font, "You are " + data.getString("rankName")
                + " (" + (record.contains("rating") ? record.getInt("rating") : 1000) + ").", 14, 68, TEXT, false);
        g.drawString(font, "Your opponent: a tier " + rank + " invader - now and then one tier",
                14, 82, TEXT, false);
        g.drawString(font, "above or below - with any style, weapon and grip.", 14, 93, TEXT, false);
        g.drawString(font, "XP for victories; entry is always free.", 14, 110, DIM, false);
        g.drawString(font, "Only elimination duels and 7v7 change rating.", 14, 121, DIM, false);
        g.drawString(font, deathmatch ? "5 minutes. Score defeats; respawn fully restored."
                : "Stand inside the ring. Fall and you are eliminated.", 14, 134, DIM, false);
        g.drawString(font, "Leaving forfeits. You keep your equipment.", 14, 145, DIM, false);

        g.drawString(font, "Mode", 14, 170, DIM, false);
        // Centred on x 194, halfway between the arrow ending at 112 and the arrow starting at 276.
        String modeText = ColosseumOptions.MODES[mode];
        g.drawString(font, modeText, 194 - font.width(modeText) / 2, 170, TEXT, false);
        if (data.getBoolean("inMatch"))
            g.drawString(font, "You are in a fight already.", 14, 156, LOSS, false);
    }

    /**
     * Rows at y 56 + row*18 line up with the arrows placed at topPos + 52 + row*18 in init.
     */
    private void drawCustom(GuiGraphics g, CompoundTag data) {
        g.drawString(font, "Custom fight - does not count for your rank", 14, 44, GOLD, false);
        List<String> weapons = items();
        String[] values = {
                ColosseumOptions.MODES[mode],
                ColosseumOptions.styleLabel(styles.get(style)),
                Integer.toString(tier),
                ColosseumOptions.classLabel(ColosseumOptions.CLASSES[cls]),
                ColosseumOptions.itemLabel(weapons.get(Math.min(item, weapons.size() - 1))),
                ColosseumOptions.gripLabel(grip),
                ColosseumOptions.armourLabel(armour),
        };
        String[] rows = {"Mode", "Style", "Tier", "Weapon class", "Weapon", "Grip", "Armour"};
        for (int row = 0; row < rows.length; row++) {
            int y = 56 + row * 18;
            g.drawString(font, rows[row], 14, y, DIM, false);
            // Outside mode 0, every row except Mode and Tier reads "Mixed", matching the solo
            // arrows that render disables.
            String value = (mode != 0 && row != 0 && row != 2) ? "Mixed" : values[row];
            g.drawString(font, value, 194 - font.width(value) / 2, y, TEXT, false);
        }
        if (data.getBoolean("inMatch"))
            g.drawString(font, "You are in a fight already.", 14, 178, LOSS, false);
        else
            g.drawString(font, mode == 0 ? sideNote(data)
                    : "Mixed weapons and styles; all at your chosen tier.", 14, 178, DIM, false);
    }

    private String sideNote(CompoundTag data) {
        // The free-for-all test comes before the mode 0 test, so its note wins when both hold.
        if (ColosseumOptions.freeForAll(mode)) return "Every fighter is an opponent.";
        if (mode == 0) return "";
        int helpers = data.getInt("playersIn");
        return helpers == 0 ? "Allied invaders fill your side."
                : helpers + " player" + (helpers == 1 ? "" : "s") + " in the ring join you.";
    }

    /**
     * Converts ticks at 20 per second into minutes and zero-padded seconds, dropping partial
     * seconds; 1500 ticks give 75 s and "1:15".
     */
    private static String clock(int ticks) {
        int seconds = ticks / 20;
        return (seconds / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60);
    }

    /**
     * A switch expression over the enum without a default must cover every constant, so a new Tag
     * constant without a case here will not compile.
     */
    private static String label(PlayerTags.Tag tag) {
        return switch (tag) {
            case PUNISHER -> "Punishes whiffs";
            case PRESSURER -> "Stays close and keeps swinging";
            case MASHER -> "Throws long strings";
            case TRADER -> "Swings into swings";
            case LINEAR -> "Attacks along a line";
            case ROLL_ATTACKER -> "Attacks out of a roll";
            case EARLY_ROLLER -> "Rolls early";
            case LATE_ROLLER -> "Rolls at the last instant";
            case LATERAL_ROLLER -> "Rolls to the side";
            case ROLL_SPAMMER -> "Rolls with nothing coming";
            case PANIC_ROLLER -> "Rolls out of a stagger";
            case JUMPER -> "Jumps a lot";
            case TURTLE -> "Guards a lot";
            case BURNS_STAMINA -> "Runs low on stamina";
            case HEALS_AT_RANGE -> "Heals out of reach";
            case APPROACHER -> "Runs in";
            case PROBER -> "Pokes at the edge of reach";
            case HIT_AND_RUN -> "Hits and backs off";
            case RANGE_CAMPER -> "Stays out of reach";
        };
    }
}
