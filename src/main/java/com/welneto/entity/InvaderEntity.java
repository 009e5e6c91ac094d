package com.welneto.entity;

import com.welneto.BksInvaders;
import com.welneto.colours.Colour;
import com.welneto.colours.Fights;
import com.welneto.compat.SomberArts;
import com.welneto.compat.WeaponPool;
import com.welneto.config.InvaderConfig;
import com.welneto.invader.Archetype;
import com.welneto.invader.Arms;
import com.welneto.invader.GearComponents;
import com.welneto.invader.InvaderIdentity;
import com.welneto.invader.KingReinforcements;
import com.welneto.invader.LoadoutRules;
import com.welneto.invader.MadeInvader;
import com.welneto.invader.ModEquipment;
import com.welneto.invader.Personality;
import com.welneto.progression.Milestones;
import com.welneto.pvp.ArtPolicy;
import com.welneto.pvp.BanditGoal;
import com.welneto.pvp.BanditLife;
import com.welneto.pvp.Body;
import com.welneto.pvp.CampLeaderGoal;
import com.welneto.pvp.Census;
import com.welneto.pvp.DuelGoal;
import com.welneto.pvp.ManaPool;
import com.welneto.pvp.PoiseBridge;
import com.welneto.pvp.Tally;
import com.welneto.pvp.WaterfowlChain;
import com.welneto.pvp.WeaponFamily;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes;

/**
 * An invader: a humanoid monster that fights with a real weapon, armour and flasks, either sent
 * after a host, placed in a colosseum match, or living as a member of a bandit camp.
 */
public class InvaderEntity extends Monster {

    // ---- synced state ----
    private static final EntityDataAccessor<Integer> DATA_SKIN =
            SynchedEntityData.<Integer>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_SLIM =
            SynchedEntityData.<Boolean>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> DATA_TITLE =
            SynchedEntityData.<String>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_WHO =
            SynchedEntityData.<String>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_BRAIN =
            SynchedEntityData.<String>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> DATA_GUARD =
            SynchedEntityData.<Boolean>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_DRINKING =
            SynchedEntityData.<Boolean>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_SKILL_STANCE =
            SynchedEntityData.<Integer>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135028_);
    /** Visible-only armour synced to clients: head, chest, legs, feet. */
    private static final List<EntityDataAccessor<ItemStack>> COSMETIC_ARMOUR = List.of(
            SynchedEntityData.<ItemStack>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135033_),
            SynchedEntityData.<ItemStack>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135033_),
            SynchedEntityData.<ItemStack>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135033_),
            SynchedEntityData.<ItemStack>m_135353_(InvaderEntity.class, EntityDataSerializers.f_135033_));
    private static final String TAG_MIND = "invader_mind";
    private static final String TAG_HOST = "invader_host";
    private static final String TAG_TITLE = "invader_title";
    private static final String TAG_SKIN = "invader_skin";
    private static final String TAG_SLIM = "invader_slim";

    public int skillStance() { return f_19804_.m_135370_(DATA_SKILL_STANCE); }
    public void skillStance(int value) { f_19804_.m_135381_(DATA_SKILL_STANCE, value); }

    // ---- persisted identity ----
    private String characterName = "";
    private static final String TAG_CHARACTER = "invader_character";
    private String art = "";
    private static final String TAG_ART = "invader_art";
    /** The moves of a made invader, by role. Empty for an ordinary invader. */
    private final Map<String, String> moves = new LinkedHashMap<>();
    private String movesKey = "";
    /** The idea the invader was made from, or "". */
    private String made = "";
    private static final String TAG_MOVES = "invader_moves";
    private static final String TAG_MADE = "invader_made";
    private static final String TAG_FLASKS = "invader_flasks";
    private static final String TAG_ARMED = "invader_armed";

    /** The moves this invader was made with, by role. */
    public Map<String, String> moves() { return moves; }

    /** A stable key for the move set. */
    public String movesKey() { return movesKey; }

    /** The idea the invader was made from, or "". */
    public String made() { return made; }

    /**
     * Apply a {@link MadeInvader} idea to this invader: its moves, optionally its art, and its skin
     * when the index is a valid one.
     */
    public void makeAs(String made, Map<String, String> moves, @Nullable String art, int skin) {
        this.made = made;
        this.moves.clear();
        this.moves.putAll(moves);
        this.movesKey = MadeInvader.movesKey(this.moves);
        if (art != null) this.art = art;
        // An out-of-range skin index leaves both the skin and the slim flag unchanged.
        if (skin >= 0 && skin < InvaderSkins.count()) {
            f_19804_.m_135381_(DATA_SKIN, skin);
            f_19804_.m_135381_(DATA_SLIM, InvaderSkins.slim(skin));
        }
        body.forget();
    }

    /** The weapon art entry this invader uses; a somber weapon brings its own. */
    public String art() {
        // A somber weapon always decides the art, ignoring the stored art field.
        if (SomberArts.ownsArt(m_21205_())) return SomberArts.entry(m_21205_());
        return ArtPolicy.current().entry(art);
    }

    /** The named character behind this invader, or "" for a plain archetype invader. */
    public String characterName() { return characterName; }

    /**
     * Skins worn by the other living invaders of the same named character, across every level of
     * the server.
     */
    private Set<Integer> skinsOf(String name) {
        Set<Integer> worn = new HashSet<>();
        // On the client this returns an empty set, so no skin is avoided there.
        if (!(m_9236_() instanceof ServerLevel here)) return worn;
        // Every loaded entity of every level is scanned. Only other living invaders with the same
        // character name count.
        for (ServerLevel level : here.m_7654_().m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof InvaderEntity other && other != this && other.m_6084_()
                        && name.equals(other.characterName)) {
                    worn.add(other.skin());
                }
            }
        }
        return worn;
    }

    // ---- combat state ----
    private Personality personality = Personality.of(Archetype.DUELIST, 5);
    /** Who this invader was sent after; null while it has no host. */
    @Nullable private UUID hostId;
    /** Estus flasks left; persists so a spent flask stays spent across saves. Bandits get 1. */
    private int flasks;
    /** How this invader wields its weapon. Persists. */
    private Arms.Hold hold = Arms.Hold.TWO_HAND;
    /** Caster: carries a mana pool and a spell list. */
    private boolean magicUser;
    private final ManaPool spellMana = new ManaPool();

    public double mana() { return magicUser ? spellMana.value() : 0D; }
    public double maxMana() { return magicUser ? 150D : 0D; }
    public boolean spendMana(double amount) {
        // This is always false on the client and for non-casters, and then no mana is spent.
        return !m_9236_().f_46443_ && magicUser && spellMana.spend(amount);
    }

    private List<String> spells = List.of();

    public boolean magicUser() { return magicUser; }
    public List<String> spells() { return spells; }

    /** Armour weight class; sets the base poise. Persisted. */
    private Arms.Armour armour = Arms.Armour.MEDIUM;
    private double poiseBase = Arms.Armour.MEDIUM.poise;
    private static final String TAG_HOLD = "invader_hold";
    private static final String TAG_ARMOUR = "invader_armour";
    private static final String TAG_POISE = "invader_poise";
    /** True once this invader has been dressed; an undressed one is dressed on spawn finalisation. */
    private boolean armed;
    /** Ticks spent on a target other than the host before turning back to the host. */
    private int distractionTicks;
    /** Tick of the last logged body error; throttles the log to once a minute. */
    private int physicsError = Integer.MIN_VALUE / 2;

    /** Camp bandit role. Persisted. */
    private boolean bandit;

    /** The Bandit King role, shown to tracking players as a boss bar. Persisted. */
    private boolean banditKing;
    private final net.minecraft.server.level.ServerBossEvent kingBoss =
            new net.minecraft.server.level.ServerBossEvent(
                    net.minecraft.network.chat.Component.m_237113_("Bandit King"),
                    net.minecraft.world.BossEvent.BossBarColor.RED,
                    net.minecraft.world.BossEvent.BossBarOverlay.PROGRESS);

    /** Bandit rank 1-4; an unset rank reads as 2. Persisted. */
    private int banditRank;
    private boolean campElite;
    private boolean exactEncounterEquipment;

    @Override public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // The bar is added only for the King but removed for everyone, so a player never keeps a
        // bar from an invader that stopped being King.
        if (banditKing) kingBoss.m_6543_(player);
    }
    @Override public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        kingBoss.m_6539_(player);
    }

    /** Spend the stamina a parried blow costs; returns the stamina left. */
    public float takeParryStamina(float amount) {
        // A negative cost is treated as 0, so a parry never restores stamina.
        body.spendStamina(Math.max(0F, amount));
        tally.count("stamina.parried");
        return body.stamina();
    }

    /**
     * An unset rank of 0 reads as 2, and anything above 4 reads as 4.
     */
    public int banditRank() { return banditRank <= 0 ? 2 : Math.min(4, banditRank); }

    /** The King, camp elites and rank-4 bandits fight with the duel brain. */
    public boolean usesCampDuelBrain() {
        return banditKing || campElite || (bandit && banditRank() == 4);
    }

    /** Bandit max health by rank. */
    public double banditHealth() {
        // Ranks map to 1 → 20, 2 → 30, 3 → 40 and 4 → 60 max health.
        return switch (banditRank()) {
            case 1 -> 20D;
            case 2 -> 30D;
            case 3 -> 40D;
            default -> 60D;
        };
    }

    /** Turn this camp member into an elite duelist. */
    public void makeCampElite() {
        // A camp elite loses the bandit flag but still counts as a camp member, so camp alliances
        // and banditLife still apply.
        bandit = false;
        campElite = true;
        hostId = null;
        m_6710_(null);
        banditLife.activity("auto");
    }

    /** Make this invader a bandit of the given rank, clamped to 1-4. */
    public void makeRankedBandit(int rank) {
        // The rank is set before makeBandit, because banditStats inside it reads the rank. For
        // example, 0 becomes 1 and 9 becomes 4.
        this.banditRank = Math.max(1, Math.min(4, rank));
        makeBandit();
        // makeBandit leaves campElite untouched, so it is cleared here.
        this.campElite = false;
    }

    /** Dress with an exact encounter loadout instead of rolled equipment. */
    public void dressEncounter(Personality mind, ItemStack weapon, Arms.Hold grip,
                               Arms.Armour weight, String name) {
        // The flag must be true only for the inner dressAs call. The finally resets it even if
        // dressing throws, so later dressing rolls equipment again.
        this.exactEncounterEquipment = true;
        try { dressAs(mind, weapon, grip, weight, name, "", m_217043_()); }
        finally { this.exactEncounterEquipment = false; }
        this.characterName = name;
        // The encounter weapon overrides whatever dressAs equipped. rearm runs again after it so
        // the offhand and hover line follow this weapon.
        m_8061_(EquipmentSlot.MAINHAND, weapon.m_41777_());
        rearm(grip, weight);
        // The art is re-rolled for the exact weapon, replacing the one dressAs rolled.
        this.art = Arms.rollArt(m_217043_(), weapon, mind.tier.level());
        pupokfryEquipment();
    }

    /**
     * One named character always carries Malenia's hand and, when the chain is available, the
     * Waterfowl Dance art. Invaders made from an idea keep their own kit.
     */
    private void pupokfryEquipment() {
        // This does nothing for invaders made from an idea or for any other character.
        if (!"Marrowfen".equals(characterName) || !made.isEmpty()) return;
        var sword = itemNamed("er_animations:hand_of_malenia");
        if (sword == null) return;
        ItemStack expected = new ItemStack(sword);
        // The sword is swapped in only when a different item is held, so an existing stack keeps
        // its data.
        if (!m_21205_().m_150930_(expected.m_41720_())) {
            m_8061_(EquipmentSlot.MAINHAND, expected);
            body.forget();
        }
        if (WaterfowlChain.available())
            art = "bks_weapon_arts:biped/weapon_skills/biped_weapon_skill_waterfowl_dance_attack1";
    }

    public boolean isBanditKing() { return banditKing; }

    /** A member of the camp: bandits, camp elites and the King. */
    public boolean isCampMember() { return bandit || banditKing || campElite; }

    /** Become the Bandit King: 400 HP, no host, the King's name and skin, standing his ground. */
    public void makeBanditKing() {
        bandit = false;                 // exclusive roles
        banditKing = true;
        // The maximum is raised before the refill below, or the refill would stop at the old
        // maximum.
        m_21051_(Attributes.f_22276_).m_22100_(400D);
        m_21153_(m_21233_());
        hostId = null;
        m_6710_(null);
        characterName = "Bandit King";
        m_6593_(net.minecraft.network.chat.Component.m_237113_("Bandit King"));
        f_19804_.m_135381_(DATA_TITLE, "");
        f_19804_.m_135381_(DATA_SKIN, 1000);
        f_19804_.m_135381_(DATA_SLIM, false);
        banditLife.activity("stand");
    }

    public boolean isBandit() { return bandit; }

    /** Turn this invader into a camp bandit: no host, one flask, no art, rank stats, full health. */
    public void makeBandit() {
        // The flags are set before banditStats and the health refill, because banditHealth reads
        // the rank through banditRank.
        this.bandit = true;
        this.banditKing = false;
        this.hostId = null;
        m_6710_(null);
        m_6593_(net.minecraft.network.chat.Component.m_237113_("Bandit"));
        this.flasks = 1;        // 1 flask
        this.art = "";          // bandits use no art
        banditStats();
        // This refills health only after banditStats has set the new maximum.
        m_21153_(m_21233_());
    }

    /** One place the bandit rank is applied, dressing or loading — ranks survive a save. */
    private void banditStats() {
        m_21051_(Attributes.f_22276_).m_22100_(banditHealth());
        // For example, rank 1 gives 30 poise and rank 4 gives 60.
        this.poiseBase = 20D + banditRank() * 10D;
        // Bandits get no tier or light-armour damage bonus; both modifiers are removed.
        damageBonus(TIER_DAMAGE, "invader tier damage", 0D);
        damageBonus(LIGHT_DAMAGE, "invader light armour damage", 0D);
    }

    /** A camp member's routine. */
    private final BanditLife banditLife;
    private final BanditGoal banditGoal;

    public BanditLife banditLife() { return banditLife; }

    public boolean banditRetreating() { return banditGoal != null && banditGoal.retreating(); }

    /** Lifecycle and combat counters. */
    private final Tally tally = new Tally(this);

    /** Whether the invader was on the ground at the end of the last server tick. */
    private boolean grounded = true;

    public InvaderEntity(EntityType<? extends InvaderEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.f_21364_ = 20; // experience reward
        this.f_21342_ = new InvaderMoveControl(this);
        this.body = new Body(this);
        this.duelGoal = new DuelGoal(this);
        this.f_21345_.m_25352_(1, duelGoal);
        this.banditLife = new BanditLife(this);
        this.banditGoal = new BanditGoal(this);
        // Both camp goals run at priority 0, ahead of the duel goal at 1.
        this.f_21345_.m_25352_(0, banditGoal);
        this.f_21345_.m_25352_(0, new CampLeaderGoal(this, duelGoal));
        ((net.minecraft.world.entity.LivingEntity) this).m_274367_(1.0F);
        PoiseBridge.noStance(this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0D)   // 20 hearts
                .m_22268_(Attributes.f_22279_, 0.1D)
                .m_22268_(Attributes.f_22281_, 1.0D)    // base attack damage; the weapon supplies the rest
                .m_22268_(Attributes.f_22283_, 4.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22282_, 0.0D)
                .m_22268_(Attributes.f_22278_, 0.35D)
                .m_22268_(Attributes.f_22277_, 48.0D)   // sight range
                // Epic Fight's combat attributes, at their defaults
                .m_22266_(EpicFightAttributes.WEIGHT.get())
                .m_22266_(EpicFightAttributes.ARMOR_NEGATION.get())
                .m_22266_(EpicFightAttributes.IMPACT.get())
                .m_22266_(EpicFightAttributes.MAX_STRIKES.get())
                .m_22266_(EpicFightAttributes.STUN_ARMOR.get())
                .m_22266_(EpicFightAttributes.EXECUTION_RESISTANCE.get())
                .m_22266_(EpicFightAttributes.OFFHAND_ATTACK_SPEED.get())
                .m_22266_(EpicFightAttributes.OFFHAND_MAX_STRIKES.get())
                .m_22266_(EpicFightAttributes.OFFHAND_ARMOR_NEGATION.get())
                .m_22266_(EpicFightAttributes.OFFHAND_IMPACT.get());
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
        // retaliation: punch back someone who hurt us
        f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        // hunt players at large: never with a host, never in the colosseum, never allies, and camp
        // members only once the camp has noticed the player
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<Player>(this, Player.class, 10, true, false,
                (LivingEntity player) -> hostId == null && !inColosseum() && !m_7307_(player)
                        && (!isCampMember() || banditLife.notices(player))));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_SKIN, 0);
        f_19804_.m_135372_(DATA_SLIM, false);
        f_19804_.m_135372_(DATA_TITLE, "");
        f_19804_.m_135372_(DATA_WHO, "");
        f_19804_.m_135372_(DATA_BRAIN, "");
        f_19804_.m_135372_(DATA_GUARD, false);
        f_19804_.m_135372_(DATA_DRINKING, false);
        f_19804_.m_135372_(DATA_SKILL_STANCE, 0);
        for (EntityDataAccessor<ItemStack> key : COSMETIC_ARMOUR)
            f_19804_.m_135372_(key, ItemStack.f_41583_);
    }


    /**
     * When the held weapon is not the one requested, re-roll the personality to suit the held
     * weapon, keeping it only if the tier stays the same.
     */
    public void adaptRandomStyleToEquipment(net.minecraft.world.item.ItemStack requested,
                                            net.minecraft.util.RandomSource random) {
        // Only the items are compared, not the stacks. When they match, the personality and hover
        // line are left alone.
        if (requested.m_41720_() == m_21205_().m_41720_()) return;
        Personality adapted = InvaderIdentity.rollPersonality(random, m_21205_(), personality.tier.level());
        // A re-roll that lands on another tier is discarded, so the tier never changes here.
        if (adapted.tier.level() == personality.tier.level()) personality = adapted;
        refreshWho();
    }

    /**
     * Give this invader its identity: a name and title, a skin, a weapon, a grip, and armour for its
     * personality.
     */
    public void dressAs(Personality personality, ItemStack weapon, String name, String title, net.minecraft.util.RandomSource random) {
        dressRandomGrip(personality, weapon, Arms.armourFor(personality), name, title, random);
    }

    /** Dress with a rolled grip; a one-handed grip rolls its offhand: shield, second weapon or staff. */
    public void dressRandomGrip(Personality personality, ItemStack weapon, Arms.Armour armour,
                                String name, String title, net.minecraft.util.RandomSource random) {
        Arms.Hold chosen = Arms.rollHold(random, personality);
        dressAs(personality, weapon, chosen, armour, name, title, random);
        // rearm inside dressAs already cleared magic and set the default offhand. Only a
        // one-handed grip goes on to replace that offhand.
        if (chosen != Arms.Hold.ONE_HAND) return;
        // Roll 0-99. For a second weapon, 0-69 picks a straight sword and 70-99 a katana, a 70/30
        // split.
        LoadoutRules.Offhand role = LoadoutRules.oneHand(
                Arms.classId(m_21205_()), random.m_188503_(100));
        if (role == LoadoutRules.Offhand.SHIELD) {
            hold = Arms.Hold.SHIELD;
            m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        } else if (role == LoadoutRules.Offhand.WEAPON) {
            String family = random.m_188503_(100) < 70 ? "straight_sword" : "katana";
            List<String> pool = WeaponPool.active()
                    ? WeaponPool.items(family, false) : Arms.itemsOf(family);
            // When the pool for the family is empty, a fixed id of that family is used.
            // weaponNamed then falls back again if even that id is unknown.
            var off = weaponNamed(pool.isEmpty()
                    ? (family.equals("katana") ? "uchigatana" : "long_sword")
                    : pool.get(random.m_188503_(pool.size())));
            m_8061_(EquipmentSlot.OFFHAND,
                    com.welneto.invader.GearLoadouts.forTier(off, personality.tier.level(), random));
        } else {
            // caster: spells, and a staff in the offhand when one exists
            magicUser = true;
            // The caster state is set after rearm, which resets magicUser and spells. Doing it
            // before rearm would lose it.
            spells = LoadoutRules.spells(InvaderConfig.currentSpells(), random::m_188503_);
            var focus = itemNamed("bks_spellcraft:academy_glintstone_staff");
            if (focus != null) m_8061_(EquipmentSlot.OFFHAND, new ItemStack(focus));
        }
        body.forget();
        refreshWho();
    }

    /** As in dressAs, but with a given grip and armour class. */
    public void dressAs(Personality personality, ItemStack weapon, Arms.Hold hold, Arms.Armour armour,
                        String name, String title, net.minecraft.util.RandomSource random) {
        this.personality = personality;
        // An exact encounter skips the equipment roll: the given weapon is used as is and no
        // outfit is applied.
        ModEquipment.Selection equipment = exactEncounterEquipment
                ? new ModEquipment.Selection(weapon, null)
                : ModEquipment.choose(this, weapon, hold, armour, personality.tier.level(), random);
        weapon = equipment.weapon();
        boolean female = false;
        // characterName only changes when the name is rolled here. A name passed in leaves the
        // previous characterName in place; dressEncounter sets it afterwards.
        if (name == null || name.isEmpty()) {
            InvaderIdentity.Character who =
                    InvaderIdentity.character(random, Arms.classId(weapon));
            female = who.female();
            name = InvaderIdentity.titled(who, personality.tier.level(), armour);
            characterName = who.name();   // persists, so a saved named invader keeps its art
        }
        m_6593_(net.minecraft.network.chat.Component.m_237113_(name));
        m_20340_((Boolean) InvaderConfig.SHOW_NAMES.get());
        f_19804_.m_135381_(DATA_TITLE, title);

        // a named character avoids the skins its living namesakes already wear
        int skin = characterName.isEmpty()
                ? random.m_188503_(InvaderSkins.count())
                : InvaderSkins.pick(random, female, skinsOf(characterName));
        // The slim flag is always derived from the skin index, so the two stay paired.
        f_19804_.m_135381_(DATA_SKIN, skin);
        f_19804_.m_135381_(DATA_SLIM, InvaderSkins.slim(skin));
        // flask count from the config; bandits get theirs in makeBandit
        flasks = (Integer) InvaderConfig.INVADER_FLASKS.get();

        // an empty weapon is replaced by a fallback item so the hand is never empty
        ItemStack main = weapon.m_41619_() ? new ItemStack(Items.f_42383_) : weapon.m_41777_();
        m_8061_(EquipmentSlot.MAINHAND, main);
        m_21409_(EquipmentSlot.MAINHAND, 0F);
        this.m_21559_(false);   // never picks up items
        // armed is set before rearm so that spawn finalisation never dresses this invader a second
        // time.
        this.armed = true;
        // rearm clears the cosmetic armour, so the outfit below must be applied after it, not
        // before.
        rearm(hold, armour);
        if (equipment.outfit() != null) setCosmeticArmour(equipment.outfit().stacks());
        // The art is rolled from the stack actually equipped, which may be the fallback item
        // rather than the weapon passed in.
        this.art = Arms.rollArt(random, main, personality.tier.level());
    }

    /**
     * Apply a grip and an armour class: offhand, health, poise, armour look and damage bonuses.
     */
    public void rearm(Arms.Hold hold, Arms.Armour armour) {
        // Any previous outfit is cleared first. A caller that wants an outfit must set it after
        // this call.
        for (EntityDataAccessor<ItemStack> key : COSMETIC_ARMOUR) {
            f_19804_.m_135381_(key, ItemStack.f_41583_);
        }
        this.hold = hold;
        // The caster state is always dropped here; dressRandomGrip restores it for a caster.
        magicUser = false;
        spells = List.of();
        this.armour = armour;

        m_8061_(EquipmentSlot.OFFHAND, Arms.offhandFor(hold, m_21205_()));
        m_21409_(EquipmentSlot.OFFHAND, 0F);   // never dropped

        int tier = personality.tier.level();
        // The role decides health first. For example, a rank-3 bandit gets 40 regardless of tier
        // and armour, and the King gets 400.
        double health = banditKing ? 400D
                : bandit ? banditHealth()
                : (Arms.health(tier) + armour.healthBonus(tier));
        m_21051_(Attributes.f_22276_).m_22100_(health);
        // Health is refilled to the new maximum.
        m_21153_((float) health);

        this.poiseBase = armour.poise;

        // the armour look for the class, with a tier finish when material armour is on
        ItemStack[] look = Arms.armourLook(m_217043_(), armour);
        com.welneto.invader.GearFinish finish =
                com.welneto.invader.GearFinish.roll(m_217043_(), tier);
        boolean materialArmour = (Boolean) InvaderConfig.MATERIAL_ARMOUR.get();
        if (materialArmour) {
            for (ItemStack piece : look) {
                if (piece.m_41720_() instanceof com.welneto.item.LookArmourItem) {
                    com.welneto.item.LookArmourItem.setFinish(piece, finish.id);
                }
            }
        }
        for (int i = 0; i < ARMOUR_SLOTS.length; i++) {
            m_8061_(ARMOUR_SLOTS[i], look[i]);
            m_21409_(ARMOUR_SLOTS[i], 0F);
        }
        // Newly equipped look pieces may carry attribute modifiers; the next server tick strips
        // them.
        this.armourStatsDue = true;
        damageBonus(TIER_DAMAGE, "invader tier damage", Arms.tierDamageBonus(tier));
        damageBonus(LIGHT_DAMAGE, "invader light armour damage", armour.damageBonus);
        // This runs after the tier and light-armour bonuses above, so for bandits those bonuses
        // end up zeroed and the rank poise replaces the armour poise.
        if (bandit) banditStats();   // bandits keep their rank stats
        this.body.forget();
        refreshWho();
    }

    public double poiseBase() { return poiseBase; }
    /** Set the base poise at runtime. */
    public void setPoiseBase(double poise) { this.poiseBase = poise; refreshWho(); }
    public Arms.Hold hold() { return hold; }
    public Arms.Armour armour() { return armour; }

    // Attack-damage multipliers for tier and light armour.
    private static final java.util.UUID TIER_DAMAGE = java.util.UUID.fromString("7d3c2a91-5e44-4f0b-9a61-2b8e0f1c4a01");
    private static final java.util.UUID LIGHT_DAMAGE = java.util.UUID.fromString("7d3c2a91-5e44-4f0b-9a61-2b8e0f1c4a02");

    private void damageBonus(java.util.UUID id, String name, double amount) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = m_21051_(Attributes.f_22281_);
        if (inst == null) return;
        // The old modifier is always removed first, so calling this again replaces the bonus
        // instead of stacking it. An amount of 0 leaves no modifier.
        inst.m_22120_(id);
        // MULTIPLY_TOTAL scales the final value: an amount of 0.25 multiplies attack damage by
        // 1.25.
        if (amount != 0D) inst.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                id, name, amount, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * A stack of the item with this id; a bare id is looked up under er_animations. Unknown ids give
     * the fallback item.
     */
    public static ItemStack weaponNamed(String id) {
        // A bare id such as "uchigatana" is looked up as er_animations:uchigatana.
        net.minecraft.resources.ResourceLocation key = id == null ? null
                : net.minecraft.resources.ResourceLocation.m_135820_(id.indexOf(':') < 0 ? "er_animations:" + id : id);
        net.minecraft.world.item.Item item = key == null ? null
                : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(key);
        // An unknown id or air gives the fallback item, so the result is never an empty stack.
        return item == null || item == net.minecraft.world.item.Items.f_41852_
                ? new ItemStack(net.minecraft.world.item.Items.f_42383_)
                : new ItemStack(item);
    }

    /** The item with this id (bare ids under er_animations), or null when there is none. */
    public static @Nullable net.minecraft.world.item.Item itemNamed(String id) {
        net.minecraft.resources.ResourceLocation key = id == null ? null
                : net.minecraft.resources.ResourceLocation.m_135820_(id.indexOf(':') < 0 ? "er_animations:" + id : id);
        net.minecraft.world.item.Item item = key == null ? null
                : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(key);
        // Unlike weaponNamed, an unknown id or air gives null here.
        return item == null || item == net.minecraft.world.item.Items.f_41852_ ? null : item;
    }

    /**
     * Refresh the hover line: tier, personality label, weapon, armour, and poise.
     */
    private void refreshWho() {
        String weapon = m_21205_().m_41786_().getString();
        if (hold == Arms.Hold.ONE_HAND) weapon += " (one-handed)";
        else if (hold == Arms.Hold.POWERSTANCE) weapon += " (powerstance)";
        else if (hold == Arms.Hold.SHIELD) weapon += " & " + m_21206_().m_41786_().getString();
        // An example line: tier · label · weapon (one-handed) · medium armour, poise 50. The poise
        // is rounded to a whole number.
        f_19804_.m_135381_(DATA_WHO, personality.tier + " · " + personality.label() + " · " + weapon
                + " · " + armour.id() + " armour, poise " + (int) Math.round(poiseBase));
    }

    public Personality personality() { return personality; }

    /** The invader's body: stamina, kit and per-tick physics (see {@link Body}). */
    private final Body body;
    public Body body() { return body; }

    /** The one-on-one duel goal (see {@link DuelGoal}). */
    private final DuelGoal duelGoal;
    public DuelGoal duelGoal() { return duelGoal; }

    /** Run spawn finalisation as a command spawn, dressing the invader if it is still bare. */
    public void finishSpawn(ServerLevel level) {
        m_6518_(level, level.m_6436_(m_20183_()), MobSpawnType.COMMAND, null, null);
    }

    /** Mark as a colosseum match body. */
    public void setColosseum(boolean colosseum) {
        this.colosseum = colosseum;
        if (colosseum) this.f_21364_ = 0;   // no experience from match bodies
    }
    public boolean inColosseum() { return colosseum; }
    /** Persisted colosseum flag. */
    private boolean colosseum;
    private static final String TAG_COLOSSEUM = "invader_colosseum";

    // ---- colours ----

    private Colour colour = Colour.NONE;
    @Nullable private UUID allyOf;
    private long allyUntil;
    private static final String TAG_COLOUR = "invader_colour";
    private static final String TAG_ALLY = "invader_ally";
    private static final String TAG_ALLY_UNTIL = "invader_ally_until";

    public void setColour(Colour colour) {
        this.colour = colour;
        // The current name text is kept and only its colour changes. An invader with no custom
        // name is left unnamed.
        var name = m_7770_();
        if (name != null) m_6593_(net.minecraft.network.chat.Component.m_237113_(name.getString())
                .m_130940_(colour.format));
    }
    public Colour colour() { return colour; }
    /** Ally this invader with a player until the given time. */
    public void setAlly(UUID player, long until) { this.allyOf = player; this.allyUntil = until; }
    @Nullable public UUID allyOf() { return allyOf; }
    public long allyUntil() { return allyUntil; }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Clearing the target is refused while a colosseum invader's current target is alive and
        // still allowed by the match. This keeps it locked on its opponent.
        if (target == null && inColosseum() && m_6084_() && m_5448_() != null && m_5448_().m_6084_()
                && com.welneto.colosseum.Matches.mayTarget(this, m_5448_()))
            return;
        // Allies and targets the match does not allow are refused outright; the current target
        // stays.
        if (target != null && (m_7307_(target) || !com.welneto.colosseum.Matches.mayTarget(this, target))) {
            // no friendly fire, no striking an unassigned target
            tally.count("target.rejected.friendly_or_unassigned");
            return;
        }
        super.m_6710_(target);
    }

    @Override
    public boolean m_7307_(Entity other) {
        // camp members outside the colosseum are allies of each other
        if (isCampMember() && !inColosseum()
                && other instanceof InvaderEntity member && member.isCampMember() && !member.inColosseum())
            return true;
        if (Fights.allied(this, other)) return true;
        // match allies
        if (com.welneto.colosseum.Matches.allied(this, other)) return true;
        // Two invaders allied with the same player are allies of each other as well as of that
        // player.
        if (allyOf != null && (other.m_20148_().equals(allyOf)
                || (other instanceof InvaderEntity o && allyOf.equals(o.allyOf)))) return true;
        return super.m_7307_(other);
    }

    private void colourTick() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // a dust trail in the invader's colour
        if (colour.dust != null && f_19797_ % 4 == 0) {
            level.m_8767_(new DustParticleOptions(colour.dust, 1.0F),
                    m_20185_(), m_20186_() + 1, m_20189_(), 2, 0.3D, 0.6D, 0.3D, 0);
        }
        // The membership checks below run only every 10 ticks; the dust above runs every 4.
        if (f_19797_ % 10 != 0) return;
        boolean member = Fights.isMember(m_20148_());
        // a coloured invader outside any fight leaves, unless it is a red invader with a host
        if (!member && allyOf == null && colour != Colour.NONE && f_19797_ > 40) {
            // Only a red invader whose host is an online player on the server stays; every other
            // coloured invader outside a fight is removed. The check waits until 40 ticks (two
            // seconds) have passed.
            if (colour != Colour.RED || !(host() instanceof ServerPlayer host)) { m_146870_(); return; }
            if (m_6084_()) Fights.invasion(host, this);
        }
        // fight members and allies are steered by their fight
        if (member || allyOf != null) Fights.steer(this);
    }

    public Tally tally() { return tally; }

    /** Whether the invader was on the ground at the end of the last server tick. */
    public boolean grounded() { return grounded; }

    public InvaderMoveControl moveControl() { return (InvaderMoveControl) this.f_21342_; }

    // ---- synced getters ----
    public int skin() { return f_19804_.m_135370_(DATA_SKIN); }
    public boolean slim() { return f_19804_.m_135370_(DATA_SLIM); }
    public String title() { return f_19804_.m_135370_(DATA_TITLE); }
    /** The hover line: tier, label, weapon, armour and poise. */
    public String who() { return f_19804_.m_135370_(DATA_WHO); }
    public net.minecraft.network.chat.MutableComponent summonDescription() {
        return m_7755_().m_6881_().m_7220_(net.minecraft.network.chat.Component
                .m_237113_(" · " + who()).m_130940_(net.minecraft.ChatFormatting.GRAY));
    }

    /** Debug brain line; kept empty. */
    public String brain() { return f_19804_.m_135370_(DATA_BRAIN); }
    /** The brain line is not shown: clear whatever is left of it. */
    public void showBrain(String phase, String intent) {
        if (!f_19804_.m_135370_(DATA_BRAIN).isEmpty()) {
            f_19804_.m_135381_(DATA_BRAIN, "");
        }
    }

    public void setGuardPose(boolean up) {
        if (f_19804_.m_135370_(DATA_GUARD) != up) f_19804_.m_135381_(DATA_GUARD, up);
    }

    public boolean guardPose() { return f_19804_.m_135370_(DATA_GUARD); }

    @Override
    public InteractionHand m_7655_() {
        // a raised guard IS the shield out; the estus lifts the flask
        return (guardPose() && m_21206_().m_41720_() instanceof net.minecraft.world.item.ShieldItem)
                ? InteractionHand.OFF_HAND
                : drinkPose() ? InteractionHand.OFF_HAND : super.m_7655_();
    }

    public int flasks() { return flasks; }

    public void startDrinking() {
        m_9236_().m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_11911_,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 1.0F);
        // swap a flask into the offhand for the gulp; the offhand item comes back after
        if (drinkingStash == null) {
            // The stash is taken only when none is held, so a second start does not stash the
            // flask itself.
            drinkingStash = m_21206_().m_41777_();
            m_8061_(EquipmentSlot.OFFHAND, new ItemStack(
                    com.welneto.registry.InvaderItems.ESTUS_FLASK.get()));
            m_21409_(EquipmentSlot.OFFHAND, 0F);
        }
        f_19804_.m_135381_(DATA_DRINKING, true);
    }

    /** Runs when the sip completes: one flask is spent, the heal lands, and the pose lowers. */
    public void finishDrinking() {
        tally.count("heal.finished");
        // The flask count never goes below 0.
        flasks = Math.max(0, flasks - 1);
        // For example, a 40-health invader heals 14 per sip.
        m_5634_(m_21233_() * 0.35F); // 35% of max health per sip
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123748_, m_20185_(), m_20186_() + 1, m_20189_(),
                    8, 0.3D, 0.5D, 0.3D, 0);
        }
        stopDrinking();
    }

    /** Lower the pose and return the stashed offhand item. Also the interruption path,
     *  hence idempotent. */
    public void stopDrinking() {
        if (drinkingStash != null) {
            m_8061_(EquipmentSlot.OFFHAND, drinkingStash);
            drinkingStash = null;
        }
        f_19804_.m_135381_(DATA_DRINKING, false);
    }

    private static final net.minecraft.world.entity.EquipmentSlot[] ARMOUR_SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.HEAD,
            net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS,
            net.minecraft.world.entity.EquipmentSlot.FEET};

    /**
     * Stamp a side onto this invader: a red or blue team colours the name and shows it, and every
     * worn look-armour piece gets the team tag.
     */
    public void markTeam(String team) {
        // Only the teams red and blue restyle and show the name. Any team still tags the look
        // armour.
        if (m_7770_() != null && (team.equals("red") || team.equals("blue"))) {
            m_6593_(m_7770_().m_6881_().m_130940_(team.equals("red")
                    ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.BLUE));
            m_20340_(true);
        }
        for (net.minecraft.world.entity.EquipmentSlot slot : ARMOUR_SLOTS) {
            var s = m_6844_(slot);
            if (s.m_41720_() instanceof com.welneto.item.LookArmourItem) {
                // The piece is changed on a copy and re-equipped, rather than changed in place.
                ItemStack marked = s.m_41777_();
                com.welneto.item.LookArmourItem.setTeam(marked, team);
                m_8061_(slot, marked);
                m_21409_(slot, 0F);
            }
        }
        // the re-equipped pieces' stats are stripped on the next server tick
        this.armourStatsDue = true;
    }

    /** Set when worn armour changed; its attribute modifiers are stripped on the next server tick. */
    private boolean armourStatsDue = true;
    @Nullable
    private ItemStack drinkingStash;

    /** Remove the attribute modifiers that worn armour grants; the armour is only for looks. */
    private void stripArmourStats() {
        for (net.minecraft.world.entity.EquipmentSlot slot : ARMOUR_SLOTS) {
            ItemStack s = m_6844_(slot);
            if (!s.m_41619_()) s.m_41638_(slot).forEach((attribute, modifier) -> {
                var inst = m_21051_(attribute);
                // A modifier is removed only when it is present, so repeated strips do nothing.
                if (inst != null && inst.m_22111_(modifier.m_22209_()) != null)
                    inst.m_22120_(modifier.m_22209_());
            });
        }
    }

    public ItemStack cosmeticArmour(net.minecraft.world.entity.EquipmentSlot slot) {
        int i = ModEquipment.slotIndex(slot);
        // Slots with no cosmetic index, such as the hands, always read as empty.
        return i < 0 ? ItemStack.f_41583_ : f_19804_.m_135370_(COSMETIC_ARMOUR.get(i));
    }

    public void setCosmeticArmour(ItemStack[] look) {
        // The array is indexed like ARMOUR_SLOTS and COSMETIC_ARMOUR: 0 head, 1 chest, 2 legs, 3
        // feet.
        if (look.length != 4) throw new IllegalArgumentException("Expected head, chest, legs, feet");
        // Stats are stripped while the real pieces are still worn: stripArmourStats reads the
        // modifiers of the worn stacks, and once the slots are emptied below there is nothing left
        // to read them from.
        stripArmourStats();
        for (int i = 0; i < 4; i++) {
            f_19804_.m_135381_(COSMETIC_ARMOUR.get(i), look[i].m_41777_());
            // The real slots are emptied, so the look lives only in the synced cosmetic data and
            // the client override of the slot getter shows it.
            m_8061_(ARMOUR_SLOTS[i], ItemStack.f_41583_);
            m_21409_(ARMOUR_SLOTS[i], 0F);
        }
    }

    @Override
    public ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        // On the client a non-empty cosmetic piece hides whatever is in the real slot; an empty
        // one falls through to the real slot.
        if (m_9236_().f_46443_) {
            ItemStack cosmetic = cosmeticArmour(slot);
            if (!cosmetic.m_41619_()) return cosmetic;
        }
        return super.m_6844_(slot);
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        // The server always sees the real slots, so stats and saving are never affected by
        // cosmetics.
        if (!m_9236_().f_46443_) return super.m_6168_();
        // Which slots are cosmetic is fixed when the list is made. A later set writes into
        // whichever store was showing at that time.
        boolean[] cosmetic = new boolean[4];
        for (int i = 0; i < 4; i++) {
            // The list runs feet, legs, chest, head, so index i maps to ARMOUR_SLOTS[3 - i]. For
            // example, index 0 is FEET.
            cosmetic[i] = !cosmeticArmour(ARMOUR_SLOTS[3 - i]).m_41619_();
        }
        return new AbstractList<>() {
            @Override public int size() { return 4; }
            @Override public ItemStack get(int index) {
                Objects.checkIndex(index, 4);
                return m_6844_(ARMOUR_SLOTS[3 - index]);
            }
            @Override public ItemStack set(int index, ItemStack stack) {
                ItemStack old = get(index);
                if (cosmetic[index]) f_19804_.m_135381_(COSMETIC_ARMOUR.get(3 - index), stack);
                else m_8061_(ARMOUR_SLOTS[3 - index], stack);
                return old;
            }
        };
    }

    /** Whether the invader is drinking from a flask. */
    public boolean drinkPose() {
        return f_19804_.m_135370_(DATA_DRINKING);
    }

    /** Point this invader at a specific player (a summon sends one after a host). */
    public void sendAfter(Player host) {
        // The host is recorded before targeting, so the target override sees a host already set.
        this.hostId = host.m_20148_();
        this.m_6710_(host);
    }

    @Nullable
    public Player host() {
        return this.hostId == null ? null : this.m_9236_().m_46003_(this.hostId);
    }

    // ---- lifecycle ----
    @Override
    public void m_8107_() {
        if (!m_9236_().f_46443_ && magicUser && m_6084_()) spellMana.tick();
        if (!m_9236_().f_46443_) {
            // stale reinforcements leave the world
            if (KingReinforcements.stale(this)) { m_146870_(); return; }
            kingBoss.m_8321_(banditKing && m_6084_());
            // The bar shows health as a fraction. For example, 100 of 400 shows as a quarter.
            if (banditKing) kingBoss.m_142711_(m_21223_() / m_21233_());
        }
        // This runs even on a removed invader, before the removal check below.
        colourTick();

        // keep the nametag fresh if SHOW_NAMES was flipped at runtime; once a second, and never
        // for census or colosseum bodies
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0 && !Census.isCensusTagged(this)
                && !inColosseum() && m_20151_() != (boolean) InvaderConfig.SHOW_NAMES.get()) {
            m_20340_(InvaderConfig.SHOW_NAMES.get());
        }

        // Everything after this is skipped once the invader has been removed this tick.
        if (m_213877_()) return;

        // a census-tagged invader that is no longer a census body leaves
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0
                && Census.isCensusTagged(this) && !Census.isBody(this)) { m_146870_(); return; }

        // a colosseum body whose match no longer lists it leaves
        if (colosseum && !m_9236_().f_46443_ && f_19797_ % 20 == 0
                && !com.welneto.colosseum.Matches.isMatchInvader(m_20148_())) {
            m_146870_();
            return;
        }

        // strip armour stats after any armour change, and every 10 ticks regardless
        if (!m_9236_().f_46443_ && (armourStatsDue || f_19797_ % 10 == 0)) {
            // The flag is cleared before stripping. Stripping also runs every 10 ticks to catch
            // modifiers from armour set elsewhere.
            armourStatsDue = false;
            stripArmourStats();
        }

        // a failing body update is logged at most once a minute and the tick carries on
        if (!m_9236_().f_46443_) {
            try { body.update(f_19797_); } catch (RuntimeException e) {
                // The first error always logs because physicsError starts at half of
                // Integer.MIN_VALUE: 0 minus that is 1073741824, well over 1200, and the
                // subtraction cannot overflow. Starting at MIN_VALUE itself would overflow to a
                // negative number, and nothing would ever be logged. 1200 ticks is one minute.
                if (f_19797_ - physicsError > 1200) { physicsError = f_19797_;
                    BksInvaders.LOGGER.error("[invaders] the invader's body threw; it carries on", e); }
            }
        }
        // The body update runs before the parent step, and the grounded flag after it, so grounded
        // reflects this tick's movement.
        super.m_8107_();

        if (!m_9236_().f_46443_) grounded = m_20096_();

        // push apart from overlapping bodies
        if (!m_9236_().f_46443_ && m_6084_() && !m_20159_())
            unstack(this, InvaderEntity::isBody);

        if (!m_9236_().f_46443_) tally.tick(f_19797_);
    }

    /**
     * AI step: the body's physics, then, for an invader with a host, a return to the host once a
     * distraction is over.
     */
    @Override
    protected void m_8024_() {
        super.m_8024_();
        try { body.physics(f_19797_); } catch (RuntimeException e) {
            // This shares physicsError with the catch in the per-tick update, so errors from
            // either path count against one once-a-minute throttle.
            if (f_19797_ - physicsError > 1200) { physicsError = f_19797_;
                    BksInvaders.LOGGER.error("[invaders] the invader's body threw; it carries on", e); }
        }
        // colosseum bodies, allies and fight members are steered elsewhere
        if (inColosseum() || allyOf != null
                || Fights.isMember(this.m_20148_())) return;
        Player host = host();
        if (host == null || !host.m_6084_() || m_7307_(host)) return;
        LivingEntity current = m_5448_();
        if (current == host) return;
        // back to the host once the other target is gone, over 20 blocks away, or held too long
        boolean distractionOver = current == null || !current.m_6084_()
                || m_20280_(current) > 400D || ++distractionTicks > 200;
        // The conditions short-circuit, so distractionTicks only counts while the other target is
        // alive and within 20 blocks (400 is 20 squared). After 200 such ticks (10 seconds) the
        // invader turns back to the host.
        if (distractionOver) {
            distractionTicks = 0; m_6710_(host); }
    }

    /** Fort residents that are not temporary reinforcements drop the fort's king or chief loot. */
    @Override
    protected ResourceLocation m_7582_() {
        CompoundTag data = this.getPersistentData();
        // Temporary reinforcements always fall back to the default loot, even in a fort.
        if (data.m_128471_("bks_grand_fort_resident") && !KingReinforcements.temporary(this)) {
            String role = data.m_128461_("bks_resident_role");
            // The King's table takes priority over any resident role. Roles other than chief,
            // weak_chief and elite fall back to the default loot.
            String table = isBanditKing() ? "entities/fort_king"
                    : role.equals("chief") || role.equals("weak_chief") || role.equals("elite")
                    ? "entities/fort_chief" : null;
            if (table != null) {
                return new ResourceLocation("bks_invaders", table);
            }
        }
        return super.m_7582_();
    }

    @Override public void m_6667_(DamageSource source) {
        if (isCampMember()) banditLife.cancel(false);
        if (!m_9236_().f_46443_) tally.died(source);
        // a beaten King ends his reinforcements and releases his bar
        if (isBanditKing()) {
            com.welneto.invader.KingReinforcements.end(this);
            kingBoss.m_7706_();
        }
        // count the defeat only when this call is what killed the invader
        boolean wasDead = f_20890_;
        // wasDead is read before this call, so an invader already dead is not counted again.
        super.m_6667_(source);
        if (!m_9236_().f_46443_ && !wasDead && f_20890_) Milestones.defeated(this);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // removal must never leak the boss bar
        kingBoss.m_7706_();
        // Only a kill or a discard ends the reinforcements; an unloaded King keeps them.
        if (isBanditKing() && (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED))
            com.welneto.invader.KingReinforcements.end(this);
        if (isCampMember())
            banditLife.cancel(false);
        if (!m_9236_().f_46443_) tally.removed("removed: " + reason.name().toLowerCase(Locale.ROOT));
        super.m_142687_(reason);
    }

    @Override
    public void onRemovedFromWorld() {
        if (!m_9236_().f_46443_) {
            var reason = m_146911_();
            // A null removal reason is recorded as a chunk unload.
            tally.removed(reason == null ? "chunk unloaded"
                    : "removed: " + reason.name().toLowerCase(Locale.ROOT));
        }
        super.onRemovedFromWorld();
    }

    /** When true, invaders are solid bodies that players and other invaders cannot pass through. */
    public static boolean RIGID = true;
    /** Set while fixPose tests whether a pose fits, so invaders don't take part in that test. */
    private static boolean judgingPose;

    /** Solid on the client while alive, except while a player's pose is being judged. */
    @Override
    public boolean m_5829_() {
        return RIGID && !judgingPose && m_9236_().m_5776_() && m_6084_();
    }

    /**
     * Let a crouching or swimming player near an invader take the pose it should have when that
     * pose fits, ignoring the invaders themselves.
     */
    public static void fixPose(Player player) {
        Pose pose = player.m_20089_();
        if (!RIGID || (pose != Pose.CROUCHING && pose != Pose.SWIMMING)) return;
        Pose want = player.m_21255_() ? Pose.FALL_FLYING
                : player.m_5803_() ? Pose.SLEEPING
                : player.m_6069_() ? Pose.SWIMMING
                : player.m_21209_() ? Pose.SPIN_ATTACK
                : player.m_6144_() && !player.m_150110_().f_35935_ ? Pose.CROUCHING
                : Pose.STANDING;
        if (want == pose) return;
        AABB box = player.m_6972_(want).m_20393_(player.m_20182_()).m_82406_(1.0E-7);
        // only when an invader is in the way
        if (player.m_9236_().m_45976_(InvaderEntity.class, box).isEmpty()) return;
        // The static flag makes invaders non-solid for the fit test only. The finally clears it
        // even if the test throws.
        judgingPose = true;
        boolean fits;
        try { fits = player.m_9236_().m_45756_(player, box); }
        finally { judgingPose = false; }
        if (fits) player.m_20124_(want);
    }

    /** Living players and invaders collide with invaders unless they ride together. */
    @Override
    public boolean m_7337_(Entity other) {
        return super.m_7337_(other) || (RIGID && isBody(other) && !m_20365_(other));
    }

    public static boolean isBody(Entity e) {
        return (e instanceof Player || e instanceof InvaderEntity) && e.m_6084_() && !e.m_5833_();
    }

    public static boolean unstack(Entity mover, Predicate<Entity> solid) {
        return HumanoidSpacing.separate(mover, solid);
    }

    /**
     * Server-side moves record when a collision held the invader back further than the terrain
     * alone would have.
     */
    @Override
    public void m_6478_(net.minecraft.world.entity.MoverType type, net.minecraft.world.phys.Vec3 wanted) {
        if (!m_9236_().f_46443_ && RIGID) {
            Vec3 from = m_20182_();
            AABB box = m_20191_();
            super.m_6478_(type, wanted);
            // compare the actual displacement with a terrain-only collision from the same box
            if (f_19862_ && wanted.m_165925_() > 1.0E-6) {
                try {
                    Vec3 got = m_20182_().m_82546_(from);
                    // An empty entity list makes this a terrain-only collision from the box before
                    // the move. Any extra shortfall in the real move means another body was in the
                    // way.
                    Vec3 free = Entity.m_198894_(this, wanted, box, m_9236_(), java.util.List.of());
                    // The 1.0E-6 margin keeps floating-point noise from counting as a block.
                    if (free.m_165925_() > got.m_165925_() + 1.0E-6) tally.bodyBlocked();
                } catch (RuntimeException ignored) {}
            }
            return;
        }
        super.m_6478_(type, wanted);
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;   // never despawns by distance
    }

    public boolean m_21532_() { return true; }

    public boolean m_21527_() { return false; }

    protected float m_6431_(Pose pose, EntityDimensions size) {
        return 1.62F;
    }

    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        this.m_21559_(false);   // never picks up items
        // Spawn finalisation dresses only an invader that was never dressed; a dressed or loaded
        // one keeps its kit.
        if (!armed) {
            // an invader that was never dressed is dressed here
            net.minecraft.util.RandomSource random = m_217043_();
            InvaderIdentity.dress(this, random);
        }
        return data;
    }

    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12323_; }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }

    protected float m_6121_() {
        return 0.8F;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // never save with the flask in the offhand
        stopDrinking();
        if (isCampMember()) banditLife.save(tag);
        // stopDrinking must already have put the stashed offhand item back before this saves
        // equipment, or the estus flask would be written as the offhand item.
        super.m_7380_(tag);
        CompoundTag cosmetics = new CompoundTag();
        for (var slot : ARMOUR_SLOTS) {
            ItemStack piece = cosmeticArmour(slot);
            if (!piece.m_41619_()) cosmetics.m_128365_(slot.m_20751_(), GearComponents.save(piece, this));
        }
        tag.m_128365_("invader_cosmetic_armour", cosmetics);
        tag.m_128379_("invader_bandit", bandit);
        tag.m_128379_("invader_bandit_king", banditKing);
        // banditRank() is saved, not the raw field, so an unset rank is written as 2.
        tag.m_128405_("invader_bandit_rank", banditRank());
        tag.m_128379_("invader_camp_elite", campElite);
        if (bandit) tag.m_128379_("bandit_healing", true);   // the saved flask count is a bandit's own
        tag.m_128365_(TAG_MIND, personality.save());
        tag.m_128359_(TAG_TITLE, title());
        tag.m_128405_(TAG_SKIN, skin());
        tag.m_128379_(TAG_SLIM, slim());
        tag.m_128359_(TAG_CHARACTER, characterName);
        tag.m_128359_(TAG_ART, art);
        if (!moves.isEmpty()) {
            CompoundTag moveTag = new CompoundTag();
            moves.forEach(moveTag::m_128359_);
            tag.m_128365_(TAG_MOVES, moveTag);
        }
        tag.m_128359_(TAG_MADE, made);
        tag.m_128405_(TAG_FLASKS, flasks);
        tag.m_128379_(TAG_COLOSSEUM, colosseum);
        tag.m_128359_(TAG_COLOUR, colour.name());
        if (allyOf != null) {
            tag.m_128362_(TAG_ALLY, allyOf);
            tag.m_128356_(TAG_ALLY_UNTIL, allyUntil);
        }
        tag.m_128379_(TAG_ARMED, armed);
        tag.m_128359_(TAG_HOLD, hold.id());
        tag.m_128379_("invader_magic", magicUser);
        tag.m_128347_("invader_mana", spellMana.value());
        ListTag learned = new ListTag();
        for (String spell : spells) learned.add(StringTag.m_129297_(spell));
        tag.m_128365_("invader_spells", learned);
        tag.m_128359_(TAG_ARMOUR, armour.id());
        tag.m_128347_(TAG_POISE, poiseBase);
        if (hostId != null) tag.m_128362_(TAG_HOST, hostId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        tag = com.welneto.invader.LegacyArmour.upgrade(tag);
        super.m_7378_(tag);
        CompoundTag cosmetics = tag.m_128469_("invader_cosmetic_armour");
        for (int i = 0; i < ARMOUR_SLOTS.length; i++) {
            f_19804_.m_135381_(COSMETIC_ARMOUR.get(i),
                    GearComponents.load(cosmetics.m_128469_(ARMOUR_SLOTS[i].m_20751_()), this));
        }
        banditRank = tag.m_128441_("invader_bandit_rank")
                ? Math.max(1, Math.min(4, tag.m_128451_("invader_bandit_rank"))) : 2;
        campElite = tag.m_128471_("invader_camp_elite");
        banditKing = tag.m_128471_("invader_bandit_king");
        // Load banditKing before bandit: a tag that somehow sets both becomes the King, never both
        // roles.
        bandit = !banditKing && tag.m_128471_("invader_bandit");  // King and bandit are exclusive
        // The role flags must be loaded first, because isCampMember reads them.
        if (isCampMember()) banditLife.load(tag);
        if (banditKing) {
            // keep the saved health ratio under the King's 400 max health
            float ratio = m_21223_() / m_21233_();
            m_21051_(Attributes.f_22276_).m_22100_(400D);
            m_21153_(ratio * m_21233_());
        }
        colosseum = tag.m_128471_(TAG_COLOSSEUM);
        colour = Colour.byName(tag.m_128461_(TAG_COLOUR));
        allyOf = tag.m_128403_(TAG_ALLY) ? tag.m_128342_(TAG_ALLY) : null;
        allyUntil = tag.m_128454_(TAG_ALLY_UNTIL);
        if (tag.m_128441_(TAG_MIND)) personality = Personality.load(tag.m_128469_(TAG_MIND));
        f_19804_.m_135381_(DATA_TITLE, tag.m_128461_(TAG_TITLE));
        f_19804_.m_135381_(DATA_SKIN, tag.m_128451_(TAG_SKIN));
        f_19804_.m_135381_(DATA_SLIM, InvaderSkins.slim(tag.m_128451_(TAG_SKIN)));
        characterName = tag.m_128461_(TAG_CHARACTER);
        art = tag.m_128461_(TAG_ART);
        moves.clear();
        CompoundTag moveTag = tag.m_128469_(TAG_MOVES);
        for (String key : moveTag.m_128431_()) moves.put(key, moveTag.m_128461_(key));
        movesKey = MadeInvader.movesKey(moves);
        made = tag.m_128461_(TAG_MADE);
        flasks = tag.m_128451_(TAG_FLASKS);
        armed = tag.m_128471_(TAG_ARMED);
        magicUser = tag.m_128471_("invader_magic");
        // A save without a mana value restores 150, the caster maximum.
        spellMana.restoreSaved(tag.m_128441_("invader_mana") ? tag.m_128459_("invader_mana") : 150D);
        ListTag learned = tag.m_128437_("invader_spells", 8);   // 8: string tags
        List<String> restoredSpells = new ArrayList<>();
        for (int i = 0; i < learned.size(); i++) restoredSpells.add(learned.m_128778_(i));
        spells = magicUser ? LoadoutRules.restoreSpells(restoredSpells,
                InvaderConfig.currentSpells(), f_19796_::m_188503_) : List.of();
        // without a saved hold: an occupied offhand means one-handed, a free one two-handed
        Arms.Hold savedHold = Arms.Hold.byName(tag.m_128461_(TAG_HOLD));
        hold = savedHold != null ? savedHold
                : (m_21206_().m_41619_() ? Arms.Hold.TWO_HAND : Arms.Hold.ONE_HAND);
        // without a saved armour class the invader is Medium
        Arms.Armour savedArmour = Arms.Armour.byName(tag.m_128461_(TAG_ARMOUR));
        armour = savedArmour != null ? savedArmour : Arms.Armour.MEDIUM;
        poiseBase = tag.m_128441_(TAG_POISE) ? tag.m_128459_(TAG_POISE) : armour.poise;
        if (bandit) {
            // This runs after poiseBase is loaded and replaces it with the rank poise, so a bandit
            // never keeps the saved armour poise.
            banditStats();
            // older bandit saves get their one flask back; newer ones keep at most one
            flasks = tag.m_128471_("bandit_healing") ? Math.max(0, Math.min(1, flasks)) : 1;
            art = "";
        }
        if (tag.m_128403_(TAG_HOST)) hostId = tag.m_128342_(TAG_HOST);
        // an undressed invader with a spawn profile is dressed from its encounter roster
        if (!armed && tag.m_128441_("invader_spawn_profile"))
            com.welneto.invader.EncounterRoster.dress(this, tag.m_128461_("invader_spawn_profile"));
        // This runs last, after characterName, made and the main hand are all loaded, because it
        // reads all three.
        pupokfryEquipment();
        refreshWho();
    }

    // ---- queries ----

    /** True while a living invader within 96 blocks of {@code host} has it as its host. */
    public static boolean isInvading(ServerLevel level, Player host) {
        // The search box reaches 96 blocks out from the host's box on every side.
        return !level.m_6443_(InvaderEntity.class, host.m_20191_().m_82400_(96.0D),
                inv -> inv.m_6084_() && host.m_20148_().equals(inv.hostId)).isEmpty();
    }

    /**
     * An invader whose body has no kit reads as WeaponFamily.OTHER.
     */
    public WeaponFamily family() { return body.kit() == null ? WeaponFamily.OTHER : body.kit().family; }
}
