package com.welneto.maker;

import com.welneto.BksInvaders;
import com.welneto.colosseum.ColosseumOptions;
import com.welneto.colosseum.Matches;
import com.welneto.entity.InvaderSkins;
import com.welneto.invader.Arms;
import com.welneto.invader.MadeInvader;
import com.welneto.invader.MadeInvaders;
import com.welneto.net.MakerNet;
import com.welneto.pvp.Census;
import com.welneto.pvp.ClipGuard;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the maker: answers the screen's requests and keeps the rules. The server holds
 * the final word on every name, creator and count, because the screen only ever sends what the
 * player typed.
 */
public final class MakerServer {

  private MakerServer() {}

  // -- Requests from the screen ---------------------------------------------------------------

  /** Open the maker for a player, optionally bound to a stone they are stood at. */
  public static void open(ServerPlayer sp, @Nullable BlockPos stone) {
    MakerNet.toClient(sp, catalogue(sp, stone));
  }

  /** Whatever the screen sends. A bad message must not reach the rest of the packet loop. */
  public static void handle(ServerPlayer sp, CompoundTag msg) {
    try {
      // An op this switch does not know falls to the empty default and is dropped with no reply.
      switch (msg.m_128461_("op")) {
        case "open" ->
            open(sp, msg.m_128441_("stone") ? BlockPos.m_122022_(msg.m_128454_("stone")) : null);
        case "save" -> save(sp, msg.m_128469_("made"), msg.m_128461_("was"));
        case "delete" -> delete(sp, msg.m_128461_("name"));
        case "fight" ->
            fight(sp, msg.m_128461_("name"), msg.m_128451_("mode"),
                msg.m_128441_("stone") ? BlockPos.m_122022_(msg.m_128454_("stone")) : null);
        case "egg" -> egg(sp, msg.m_128461_("name"));
        default -> {
        }
      }
    } catch (RuntimeException bad) {
      // A crafted packet must not bring the read loop down for the server.
      BksInvaders.LOGGER.warn("[invaders maker] {} from {}: {}", msg.m_128461_("op"),
          sp.m_36316_().getName(), bad.toString());
      // A failed open goes to chat, while any other failed op goes to the maker as a "msg" reply.
      if ("open".equals(msg.m_128461_("op")))
        sp.m_213846_(net.minecraft.network.chat.Component
            .m_237113_("The invader maker could not open: " + bad)
            .m_130940_(net.minecraft.ChatFormatting.RED));
      else
        reply(sp, "That did not work: " + bad.getMessage());
    }
  }

  /** Everything the catalogue screen needs, in one packet. */
  public static CompoundTag catalogue(ServerPlayer sp, @Nullable BlockPos stone) {
    CompoundTag c = new CompoundTag();
    c.m_128359_("op", "catalogue");

    // Attack ids are sent once each and referenced by number, so an id shared by many attacks
    // and kits travels only once.
    Census.Catalogue cat = Census.catalogue();
    java.util.List<String> ids = new java.util.ArrayList<>();
    java.util.Map<String, Integer> index = new java.util.HashMap<>();
    // Ids get numbers in first-seen order, so ids "a", "b", "a" become 0, 1, 0. A null or empty id
    // becomes -1, which the screen must read as no attack.
    java.util.function.ToIntFunction<String> ref = id -> {
      if (id == null || id.isEmpty()) return -1;
      return index.computeIfAbsent(id, k -> { ids.add(k); return ids.size() - 1; });
    };

    ListTag attacks = new ListTag();
    for (Census.Entry e : cat.attacks()) {
      CompoundTag a = new CompoundTag();
      a.m_128405_("n", ref.applyAsInt(e.id()));
      a.m_128359_("k", e.kinds());
      a.m_128350_("c", e.contact());
      a.m_128350_("r", e.reach());
      // The player-only tag rides on the attack itself.
      a.m_128359_("t", ClipGuard.bad(e.id()) ? e.tags() + ",player_only" : e.tags());
      attacks.add(a);
    }
    c.m_128365_("attacks", attacks);

    // A kit maps its name to the attacks it brings.
    CompoundTag kits = new CompoundTag();
    cat.kits().forEach((name, attackIds) -> {
      int[] refs = new int[attackIds.length];
      for (int i = 0; i < refs.length; i++) refs[i] = ref.applyAsInt(attackIds[i]);
      kits.m_128385_(name, refs);
    });
    c.m_128365_("kits", kits);

    // "ids" is written only after attacks and kits, because ref keeps appending to it while those
    // are built.
    ListTag idList = new ListTag();
    for (String id : ids) idList.add(StringTag.m_129297_(id));
    c.m_128365_("ids", idList);

    // What a maker can strike with: the classes' weapons, then the weapons the kits are built on.
    java.util.Set<String> weapons = new java.util.LinkedHashSet<>();
    for (String cls : ColosseumOptions.CLASSES)
      for (String item : Arms.itemsOf(cls))
        weapons.add(item.indexOf(':') < 0 ? "er_animations:" + item : item);
    // Every kit name must contain '|', and its weapon is the text before the first one.
    for (String k : cat.kits().keySet()) weapons.add(k.substring(0, k.indexOf('|')));
    ListTag weaponList = new ListTag();
    for (String w : weapons) weaponList.add(StringTag.m_129297_(w));
    c.m_128365_("weapons", weaponList);

    // Combat arts from the config that are installed.
    java.util.Set<String> arts = new java.util.LinkedHashSet<>();
    for (String line : com.welneto.config.InvaderConfig.INVADER_ARTS.get()) {
      // Config lines are split on '|', and the second field is the art. Lines with fewer than two
      // fields are skipped.
      String[] p = line.split("[|]");
      if (p.length >= 2 && Arms.artInstalled(p[1].trim())) arts.add(p[1].trim());
    }
    // Reviewed combat arts that are allowed and installed.
    for (com.welneto.pvp.ArtPolicy.Art a : com.welneto.pvp.ArtPolicy.current().all())
      if (a.rule().allowed() && Arms.artInstalled(a.entry())) arts.add(a.entry());
    // Put every art under the id a built slot would carry, so one listed under more than one name
    // offers once.
    arts = arts.stream().map(com.welneto.pvp.ArtPolicy.current()::entry).filter(e -> !e.isEmpty())
        .collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
    ListTag artList = new ListTag();
    for (String a : arts) artList.add(StringTag.m_129297_(a));
    c.m_128365_("arts", artList);

    c.m_128365_("made", madeList(sp.f_8924_));
    c.m_128379_("creative", sp.m_7500_());
    c.m_128379_("operator", sp.m_20310_(2));
    c.m_128379_("census", !cat.attacks().isEmpty());
    c.m_128379_("running", Census.running());
    c.m_128405_("skins", InvaderSkins.count());
    // These two numbers must match the limits that save enforces.
    c.m_128405_("max", 64);
    c.m_128405_("each", 16);
    if (stone != null) c.m_128356_("stone", stone.m_121878_());
    return c;
  }

  private static ListTag madeList(net.minecraft.server.MinecraftServer server) {
    ListTag list = new ListTag();
    for (MadeInvader mi : MadeInvaders.of(server).all()) list.add(mi.save());
    return list;
  }

  // -- Saving, deleting ----------------------------------------------------------------------

  /**
   * Who may change {@code made}: whoever made it, or an operator. An invader without an owner may
   * be changed by anyone.
   */
  private static boolean mayChange(ServerPlayer sp, MadeInvader made) {
    // Each request checks again at the time it runs. Nothing the screen sends counts as proof of
    // ownership.
    return made.owner == null || made.owner.equals(sp.m_20148_()) || sp.m_20310_(2);
  }

  private static void save(ServerPlayer sp, CompoundTag data, String wasName) {
    // Owner and owner name from the screen's data are overwritten further down.
    MadeInvader made = MadeInvader.load(data);

    // Refuse an invader that fails its own checks, with the reason.
    String refusal = made.clean();
    if (refusal != null) {
      reply(sp, refusal);
      return;
    }

    MadeInvaders all = MadeInvaders.of(sp.f_8924_);
    MadeInvader clash = all.get(made.name);
    if (clash != null && !mayChange(sp, clash)) {
      reply(sp, "\"" + clash.name + "\" is " + clash.ownerName + "'s - give yours another name.");
      return;
    }

    boolean op = sp.m_20310_(2);
    // original is set only on a rename: wasName is given and its key differs from the new key.
    // Saving under the same key leaves it null, and clash covers that case.
    MadeInvader original = (!wasName.isEmpty()
        && !MadeInvader.key(wasName).equals(made.key())) ? all.get(wasName) : null;
    // Another player's invader saved under a new name is a new copy of the saver's own.
    if (original != null && !mayChange(sp, original)) original = null;
    // Limits apply only to a brand-new entry, since an overwrite or a rename does not raise the
    // count. The per-player limit is skipped for operators, but the world limit of 64 is not.
    if (clash == null && original == null) {
      if (all.count() >= 64) {
        reply(sp, "This world has 64 made invaders already - delete one first.");
        return;
      }
      if (!op && all.countOf(sp.m_20148_()) >= 16) {
        reply(sp, "You have made 16 invaders already - delete one first.");
        return;
      }
    }

    // Ownership follows the original across a rename. The screen does not get to claim an invader.
    MadeInvader keep = (clash != null) ? clash : original;
    // Ownership comes from clash first, then from original. The saving player is used only when
    // neither has an owner.
    made.owner = (keep != null && keep.owner != null) ? keep.owner : sp.m_20148_();
    made.ownerName = (keep != null && !keep.ownerName.isEmpty()) ? keep.ownerName : sp.m_36316_().getName();

    // The old name is removed before the put, so a rename leaves one entry, not two.
    if (original != null && mayChange(sp, original)) all.remove(original.name);
    all.put(made);

    // Every save is logged with who made it.
    BksInvaders.LOGGER.info("[invaders maker] {} saved \"{}\": {}", sp.m_36316_().getName(), made.name, made.save());

    CompoundTag reply = new CompoundTag();
    reply.m_128359_("op", "made");
    reply.m_128365_("made", madeList(sp.f_8924_));
    reply.m_128359_("saved", made.name);
    reply.m_128359_("msg", "Saved " + made.name + ".");
    MakerNet.toClient(sp, reply);
  }

  private static void delete(ServerPlayer sp, String name) {
    MadeInvaders all = MadeInvaders.of(sp.f_8924_);
    MadeInvader made = all.get(name);
    if (made == null) {
      reply(sp, "No made invader named " + name + ".");
      return;
    }
    if (!mayChange(sp, made)) {
      reply(sp, made.name + " is " + made.ownerName + "'s to delete.");
      return;
    }
    // This removes by the name as sent, which get has just found.
    all.remove(name);

    CompoundTag reply = new CompoundTag();
    reply.m_128359_("op", "made");
    reply.m_128365_("made", madeList(sp.f_8924_));
    reply.m_128359_("msg", "Deleted " + made.name + ".");
    MakerNet.toClient(sp, reply);
  }

  // -- Fighting ------------------------------------------------------------------------------

  /** Fight a saved invader in the ring around the stone the maker was opened from. */
  private static void fight(ServerPlayer sp, String name, int wager, @Nullable BlockPos stone) {
    MadeInvader made = MadeInvaders.of(sp.f_8924_).get(name);
    if (made == null) {
      sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("Save it first: no made invader named " + name + ".")
          .m_130940_(net.minecraft.ChatFormatting.RED));
      return;
    }
    // The stone must be a colosseum stone within 96 blocks of the player.
    if (stone == null || !(sp.m_9236_().m_8055_(stone).m_60734_() instanceof com.welneto.colosseum.ColosseumStoneBlock)
        || sp.m_20275_(stone.m_123341_() + 0.5, stone.m_123342_() + 0.5, stone.m_123343_() + 0.5) > 96.0D * 96.0D) {
      sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("Open the maker from a colosseum's stone to fight there.")
          .m_130940_(net.minecraft.ChatFormatting.RED));
      return;
    }
    var arena = com.welneto.colosseum.Arena.find(sp.m_9236_(), stone);
    if (arena == null) {
      sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("That stone is not set into a closed ring.")
          .m_130940_(net.minecraft.ChatFormatting.RED));
      return;
    }
    // The message's "mode" value is passed on as the wager.
    Matches.startMade(sp, arena, made, wager);
  }

  private static void egg(ServerPlayer sp, String name) {
    MadeInvader made = MadeInvaders.of(sp.f_8924_).get(name);
    if (made == null) {
      reply(sp, "Save it first.");
      return;
    }
    // The name is looked up first, so a missing invader gets "Save it first" even outside
    // creative.
    if (!sp.m_7500_()) {
      reply(sp, "Eggs are for creative mode.");
      return;
    }
    sp.m_150109_().m_36054_(com.welneto.item.InvaderEggItem.madeEgg(
        com.welneto.registry.InvaderItems.INVADER_EGG.get(), made.name));
    reply(sp, "An egg of " + made.name + " is in your inventory.");
  }

  private static void reply(ServerPlayer sp, String msg) {
    CompoundTag reply = new CompoundTag();
    reply.m_128359_("op", "msg");
    reply.m_128359_("msg", msg);
    MakerNet.toClient(sp, reply);
  }
}
