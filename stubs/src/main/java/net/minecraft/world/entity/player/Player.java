// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (host class; not the real source).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: profile, inventory (which holds the hands and armour), abilities, food, experience,
 * item cooldowns, menus, messages.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    /** experienceLevel, totalExperience, experienceProgress */
    public int f_36078_, f_36079_;
    public float f_36080_;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    /** The attributes every player has. */
    public static AttributeSupplier.Builder playerAttributes() {
        // Minecraft also gives every player the luck attribute; it is missing here.
        return livingAttributes().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22283_);
    }

    public GameProfile m_36316_() { return profile; }
    public GameProfile getGameProfile() { return m_36316_(); }
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return m_150109_(); }
    public Abilities m_150110_() {
        abilities.sync();
        return abilities;
    }
    public Abilities getAbilities() { return m_150110_(); }
    public FoodData m_36324_() { return foodData; }
    public ItemCooldowns m_36335_() { return cooldowns; }

    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        // Only out-of-world damage gets past invulnerability; Minecraft's player also refuses
        // drowning, fall, fire and freeze damage when the matching game rule is off.
        return super.isInvulnerableTo(source) || getAbilities().invulnerable
                && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.OUT_OF_WORLD);
    }

    public boolean m_7500_() { return getAbilities().instabuild; }
    public boolean isCreative() { return m_7500_(); }
    public boolean m_7578_() { return false; }
    public boolean isLocalPlayer() { return m_7578_(); }

    /** mayUseItemAt: builders may use items on any block. */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) { return getAbilities().mayBuild; }

    // ---- equipment lives in the inventory ----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override public Iterable<ItemStack> m_6168_() { return inventory.armor; }

    // ---- menus and messages ----

    /** openMenu: the provider's menu becomes the open one. */
    public OptionalInt m_5893_(@Nullable MenuProvider provider) { return OptionalInt.empty(); }
    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }
    public void closeContainer() { m_6915_(); }

    public void m_5661_(Component message, boolean actionBar) {}
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
    public void m_213846_(Component message) {}
    public void sendSystemMessage(Component message) { m_213846_(message); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Food is not ticked; on the server Minecraft's player ticks its food data every tick.
        cooldowns.tick();
        if (!m_9236_().f_46443_ && f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) closeContainer();
        if (!m_9236_().f_46443_) f_36096_.m_38946_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Minecraft's player also saves its abilities, food data and ender chest here.
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128350_("XpP", f_36080_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36080_ = tag.m_128457_("XpP");
    }
}
