/*
 * Collects the mod's item registrations in one DeferredRegister and its creative tab in another,
 * both under the bks_invaders namespace. Every entry is a supplier, so no item or tab object
 * exists until Forge fires those registers. The helpers apple and summon give each apple family
 * its shared properties, and block items look up their blocks from InvaderBlocks inside the
 * supplier. The tab's contents lambda builds InvaderEggItem stacks for every weapon family, tier
 * and archetype or merged pair, then adds the other items in a fixed order. eggColor serves client
 * tinting: it caches, per layer and colour key, the colour that eggColourOf works out from the
 * stack.
 */
package com.welneto.registry;

import com.welneto.display.WeaponFrameItem;
import com.welneto.display.WeaponRackItem;
import com.welneto.invader.Archetype;
import com.welneto.item.ArenaAppleItem;
import com.welneto.item.GrandFortOrbItem;
import com.welneto.item.InvaderEggItem;
import com.welneto.item.InvasionAppleItem;
import com.welneto.item.RedSignSoapstoneItem;
import com.welneto.item.SummonAppleItem;
import com.welneto.item.TauntersTongueItem;
import com.welneto.pvp.WeaponFamily;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class InvaderItems {

    /**
     * StructureBlocks and InvaderLooks also add entries to this register, so their registration
     * code has to run before this register fires, or their items are absent.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "bks_invaders");

    /** The grand fort orb; does not stack. */
    public static final RegistryObject<Item> GRAND_FORT_ORB = ITEMS.register("grand_fort_orb",
            () -> new GrandFortOrbItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /** The weapon frame item. */
    public static final RegistryObject<Item> WEAPON_FRAME = ITEMS.register("weapon_frame",
            () -> new WeaponFrameItem(new Item.Properties()));

    /** The weapon rack item. */
    public static final RegistryObject<Item> WEAPON_RACK = ITEMS.register("weapon_rack",
            () -> new WeaponRackItem(new Item.Properties()));

    /** Red Sign Soapstone; does not stack. */
    public static final RegistryObject<Item> RED_SIGN_SOAPSTONE = ITEMS.register("red_sign_soapstone",
            () -> new RedSignSoapstoneItem(new Item.Properties().m_41487_(1)
                    .m_41497_(Rarity.RARE)));

    /** Invader eggs — stack to 64. */
    public static final RegistryObject<Item> INVADER_EGG = ITEMS.register("invader_egg",
            () -> new InvaderEggItem(new Item.Properties().m_41487_(64)));

    // ---- Invasion apples ----
    // The int passed to apple(...) is the apple's mode; see InvasionAppleItem.

    public static final RegistryObject<Item> APPLE_OF_RESPITE = ITEMS.register("apple_of_respite",
            () -> apple(1));

    /**
     * Balance passes mode 0 while respite above passes 1, so the int decides each apple's mode,
     * not the order of these fields.
     */
    public static final RegistryObject<Item> APPLE_OF_BALANCE = ITEMS.register("apple_of_balance",
            () -> apple(0));

    public static final RegistryObject<Item> APPLE_OF_CHALLENGE = ITEMS.register("apple_of_challenge",
            () -> apple(2));

    // ---- Summon apples ----
    // See SummonAppleItem.

    public static final RegistryObject<Item> APPLE_OF_KINSHIP = ITEMS.register("apple_of_kinship",
            () -> summon(SummonAppleItem.Kind.KINSHIP));

    public static final RegistryObject<Item> APPLE_OF_THE_HUNTER = ITEMS.register("apple_of_the_hunter",
            () -> summon(SummonAppleItem.Kind.HUNTER));

    public static final RegistryObject<Item> APPLE_OF_BLOOD = ITEMS.register("apple_of_blood",
            () -> summon(SummonAppleItem.Kind.BLOOD));

    /**
     * All three summon apples share stack size 1, RARE rarity and no food properties, unlike the
     * edible invasion and arena apples; only the Kind differs between them.
     */
    private static Item summon(SummonAppleItem.Kind kind) {
        return new SummonAppleItem(new Item.Properties().m_41487_(1)
                .m_41497_(Rarity.RARE), kind);
    }

    /**
     * Uses the longer ArenaAppleItem constructor with GRAND_COLOSSEUMS, 96, a label and a tooltip
     * key; the arena apple below passes only its Properties, so whatever those extra arguments set
     * is left to ArenaAppleItem.
     */
    public static final RegistryObject<Item> APPLE_OF_THE_SEVEN = ITEMS.register("apple_of_the_seven",
            () -> new ArenaAppleItem(new Item.Properties().m_41487_(16)
                    .m_41497_(Rarity.RARE).m_41489_(new FoodProperties.Builder().m_38760_(4)
                            .m_38758_(0.3F).m_38765_().m_38767_()),
                    ArenaAppleItem.GRAND_COLOSSEUMS, 96, "tourney ground",
                    "item.bks_invaders.apple_of_the_seven.tip"));

    /**
     * Same stack size and food values as the apple of the seven, but UNCOMMON rather than RARE.
     */
    public static final RegistryObject<Item> APPLE_OF_THE_ARENA = ITEMS.register("apple_of_the_arena",
            () -> new ArenaAppleItem(new Item.Properties().m_41487_(16)
                    .m_41497_(Rarity.UNCOMMON).m_41489_(new FoodProperties.Builder().m_38760_(4)
                            .m_38758_(0.3F).m_38765_().m_38767_())));

    /** Taunter's Tongue. See TauntersTongueItem. */
    public static final RegistryObject<Item> TAUNTERS_TONGUE = ITEMS.register("taunters_tongue",
            () -> new TauntersTongueItem(new Item.Properties().m_41487_(16)
                    .m_41497_(Rarity.UNCOMMON)));

    /**
     * Every invasion apple gets stack size 16, UNCOMMON rarity and the same food as the arena
     * apples; phaseMode is passed unchanged to InvasionAppleItem.
     */
    private static Item apple(int phaseMode) {
        return new InvasionAppleItem(new Item.Properties().m_41487_(16)
                .m_41497_(Rarity.UNCOMMON)
                // Edible: 4 nutrition, 0.3 saturation.
                .m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(0.3F).m_38765_().m_38767_()),
                phaseMode);
    }

    /**
     * InvaderBlocks.COLOSSEUM_STONE.get() runs inside the supplier, not at class init, because
     * Forge registers blocks before items; called any earlier, the block would not exist yet.
     */
    public static final RegistryObject<Item> COLOSSEUM_STONE = ITEMS.register("colosseum_stone",
            () -> new BlockItem(InvaderBlocks.COLOSSEUM_STONE.get(), new Item.Properties()));

    public static final RegistryObject<Item> CAMP_CHEST = ITEMS.register("camp_chest",
            () -> new BlockItem(InvaderBlocks.CAMP_CHEST.get(), new Item.Properties()));
    public static final RegistryObject<Item> SEAT_MARKER = ITEMS.register("seat_marker",
            () -> new BlockItem(InvaderBlocks.SEAT_MARKER.get(), new Item.Properties()));

    /** The estus flask; does not stack. */
    public static final RegistryObject<Item> ESTUS_FLASK = ITEMS.register("estus_flask",
            () -> new Item(new Item.Properties().m_41487_(1)));

    // ---- Furniture ----
    // Each entry is a BlockItem of a same-named block.

    public static final RegistryObject<Item> SPRUCE_CUPBOARD = ITEMS.register("spruce_cupboard",
            () -> new BlockItem(InvaderBlocks.SPRUCE_CUPBOARD.get(), new Item.Properties()));
    public static final RegistryObject<Item> SUPPLY_CRATE = ITEMS.register("supply_crate",
            () -> new BlockItem(InvaderBlocks.SUPPLY_CRATE.get(), new Item.Properties()));
    public static final RegistryObject<Item> SPRUCE_WALL_SHELF = ITEMS.register("spruce_wall_shelf",
            () -> new BlockItem(InvaderBlocks.SPRUCE_WALL_SHELF.get(), new Item.Properties()));
    public static final RegistryObject<Item> LANTERN_BRACKET = ITEMS.register("lantern_bracket",
            () -> new BlockItem(InvaderBlocks.LANTERN_BRACKET.get(), new Item.Properties()));
    public static final RegistryObject<Item> CANDLE_STAND = ITEMS.register("candle_stand",
            () -> new BlockItem(InvaderBlocks.CANDLE_STAND.get(), new Item.Properties()));

    // ---- NightReign ----
    public static final RegistryObject<Item> NIGHTREIGN_BARREL_CRADLE =
            ITEMS.register("nightreign_barrel_cradle",
                    () -> new BlockItem(InvaderBlocks.NIGHTREIGN_BARREL_CRADLE.get(), new Item.Properties()));
    /**
     * Like the other BlockItems here, each NightReign item reads its block lazily, so the matching
     * InvaderBlocks entry must be registered under its own name.
     */
    public static final RegistryObject<Item> NIGHTREIGN_BENCH =
            ITEMS.register("nightreign_bench",
                    () -> new BlockItem(InvaderBlocks.NIGHTREIGN_BENCH.get(), new Item.Properties()));
    public static final RegistryObject<Item> NIGHTREIGN_WALL_TORCH =
            ITEMS.register("nightreign_wall_torch",
                    () -> new BlockItem(InvaderBlocks.NIGHTREIGN_WALL_TORCH.get(), new Item.Properties()));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private InvaderItems() {}

    // ---- Creative tab -------------------------------------------------------
    // Merged archetype pairs and the tiers each egg is offered at.
    private static final String[] MERGES = {
            "berserker,hunter", "duelist,spacer", "knight,duelist", "sentinel,counterpuncher",
            "brawler,trickster", "stalker,opportunist", "vanguard,relentless", "skirmisher,gambler"
    };
    /**
     * Each egg in the tab is listed once per tier here, so adding a tier adds a full set of eggs
     * for every family.
     */
    private static final int[] TIERS = {1, 5, 10};

    /**
     * Creative tabs use their own register, apart from ITEMS, under the same namespace; this
     * register has to be attached to the bus as well.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "bks_invaders");

    /**
     * The icon supplier and the contents lambda run only when the tab is built, after
     * registration, which is why they can call .get() on the item registry objects; the icon is a
     * tier-5 greatsword berserker egg.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("invaders", () ->
            CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.bks_invaders"))
                    .m_257737_(() -> InvaderEggItem.egg(INVADER_EGG.get(), WeaponFamily.GREATSWORD, "berserker", 5))
                    .m_257501_((params, out) -> {
                        // Every family except OTHER, at each tier: single archetypes, then merges.
                        for (WeaponFamily f : WeaponFamily.values()) {
                            // OTHER is skipped, so the tab lists no eggs for that family.
                            if (f == WeaponFamily.OTHER) continue;
                            // Worked count: each remaining family gets 3 tiers times
                            // (Archetype.ALL size plus 8 merges) eggs, so the merges alone add 3 ×
                            // 8 = 24 eggs per family.
                            for (int t : TIERS) {
                                // A single archetype is passed by its id and a merge by its
                                // comma-joined string, both through the same egg(...) call.
                                for (Archetype a : Archetype.ALL) out.m_246342_(InvaderEggItem.egg(INVADER_EGG.get(), f, a.id(), t));
                                for (String m : MERGES) out.m_246342_(InvaderEggItem.egg(INVADER_EGG.get(), f, m, t));
                            }
                        }
                        // Only items accepted here appear in this tab, and the order of these
                        // calls is the order in which they show.
                        out.m_246326_(RED_SIGN_SOAPSTONE.get());
                        out.m_246326_(COLOSSEUM_STONE.get());
                        out.m_246326_(SEAT_MARKER.get());
                        out.m_246326_(Items.f_42617_);
                        out.m_246326_(InvaderItems.WEAPON_RACK.get());
                        // These are Blocks, not Items; the tab resolves each one to the BlockItem
                        // that StructureBlocks registers under the same name, so that item
                        // registration has to exist.
                        out.m_246326_(StructureBlocks.DIRT_SLAB.get());
                        out.m_246326_(StructureBlocks.COARSE_DIRT_SLAB.get());
                        out.m_246326_(APPLE_OF_RESPITE.get());
                        out.m_246326_(APPLE_OF_BALANCE.get());
                        out.m_246326_(APPLE_OF_CHALLENGE.get());
                        out.m_246326_(TAUNTERS_TONGUE.get());
                        out.m_246326_(APPLE_OF_KINSHIP.get());
                        out.m_246326_(APPLE_OF_THE_HUNTER.get());
                        out.m_246326_(APPLE_OF_THE_ARENA.get());
                        out.m_246326_(APPLE_OF_THE_SEVEN.get());
                        out.m_246326_(GRAND_FORT_ORB.get());
                        out.m_246326_(APPLE_OF_BLOOD.get());
                    }).m_257652_());

    // ---- Egg item colouring (client tintindex) ---------------------------
    /** Egg tint cache, keyed by layer and the stack's colour key. */
    private static final Map<String, Integer> EGG_COLOURS =
            new ConcurrentHashMap<>();

    /**
     * Example: layer 1 with colour key K looks up "1|K"; the first call computes the colour and
     * later calls with the same key reuse it. The cache stays correct only while colourKey(stack)
     * differs for any two stacks whose family or first mind differs, since those are the only
     * inputs eggColourOf reads.
     */
    public static int eggColor(ItemStack stack, int layer) {
        return EGG_COLOURS.computeIfAbsent(layer + "|" + InvaderEggItem.colourKey(stack),
                k -> eggColourOf(stack, layer));
    }

    // Layer 0 takes the weapon family's base colour; other layers follow the first mind.
    private static int eggColourOf(ItemStack stack, int layer) {
        // Layer 0 ignores the archetype, so every egg of one family shares this base colour.
        if (layer == 0) return InvaderEggItem.family(stack).eggBase;
        // Any id without a case here falls to the default 0xFFFFFF, so a new archetype needs a
        // case of its own to get a distinct colour.
        return switch (InvaderEggItem.firstMind(stack).id()) {
            case "hunter" -> 0x30A030;
            case "sentinel" -> 0x40E0D0;
            case "juggernaut" -> 0x600000;
            case "stalker" -> 0x8030C0;
            case "vanguard" -> 0x2050A0;
            case "duelist" -> 0xE0E0E0;
            case "knight" -> 0xB0B8C8;
            case "berserker" -> 0xD02020;
            case "spacer" -> 0x3080E0;
            case "riposte" -> 0xA0A8FF;
            case "brawler" -> 0xE07020;
            case "skirmisher" -> 0x90EE90;
            case "gambler" -> 0xC0A000;
            case "trickster" -> 0xFF69B4;
            case "warden" -> 0x207050;
            case "opportunist" -> 0x404080;
            case "counterpuncher" -> 0xFFD700;
            case "bulwark" -> 0x505860;
            case "turtle" -> 0x806040;
            case "relentless" -> 0xFF4500;
            default -> 0xFFFFFF;
        };
    }
}
