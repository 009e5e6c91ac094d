// Stand-in for Forge's part of starting the mod (the mod loader and the dedicated server / client start
// of Minecraft + Forge + Epic Fight; host code, not the real source). It does that part and no more.
package launcher;

import com.mojang.authlib.GameProfile;
import com.welneto.BksInvaders;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent;
import yesman.epicfight.events.EntityEvents;

/**
 * Starts the mod as Forge would: dist, mod construction and its event subscribers, config,
 * registration and setup events, a server with one op player, then a console read from standard
 * input (see {@link #line}). Run once per JVM.
 */
public final class Launcher {
    private static boolean started;
    private Logger log;
    private boolean client;
    private MinecraftServer server;
    private Commands commands;
    private ServerPlayer player;
    private Minecraft mc;

    public static void main(String[] args) throws Exception {
        run(args, System.in);
        System.exit(0);
    }

    /** Starts everything, reads console lines until {@code stop} or end of input, then stops the server. */
    public static synchronized void run(String[] args, InputStream in) throws Exception {
        // slf4j-simple: log lines (info and up) go to standard output; set before the first logger is
        // made. The level is set outright: Maven's -q leaves "error" in the same property.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        setDefault("org.slf4j.simpleLogger.logFile", "System.out");
        setDefault("org.slf4j.simpleLogger.showThreadName", "false");
        setDefault("org.slf4j.simpleLogger.showShortLogName", "true");
        if (started) throw new IllegalStateException("The launcher runs once per JVM");
        started = true;
        Launcher l = new Launcher();
        l.client = List.of(args).contains("client");
        if (!l.start()) {
            l.log.info("Client stopped at the title screen");
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String s; l.running() && (s = reader.readLine()) != null; ) {
            if (s.trim().equals("stop")) break;
            try {
                l.line(s.trim());
            } catch (RuntimeException | LinkageError e) {
                l.log.error("Console line '{}' failed", s, e);
            }
        }
        l.stop();
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    /** False when the client stopped before a world was joined. */
    private boolean start() throws ReflectiveOperationException, IOException {
        log = LoggerFactory.getLogger("Launcher");
        // 1. The dist.
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        log.info("Starting bks_invaders ({})", FMLEnvironment.dist);
        // 2. Epic Fight's game-bus handlers, the @Mod class, then its subscribers.
        ModLoader.registerSubscribers(List.of(EntityEvents.class));
        ModLoader.construct(BksInvaders.class);
        ModLoader.registerSubscribers(ModLoader.findSubscribers(BksInvaders.class, "com.welneto"));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // 3. Config, registration, attributes, Epic Fight, setup; client events on the client.
        ModConfig.loadAll(Paths.get("config"));
        RegisterEvent.fireAll(modBus);
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.SUPPLIERS));
        modBus.post(new EntityPatchRegistryEvent());
        modBus.post(new AnimationManager.AnimationRegistryEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (client) {
            mc = new Minecraft(new File("."));
            modBus.post(new FMLClientSetupEvent());
            // Each registration kind is logged once: what the mod registered, the renderers with their layers.
            var entityRenderers = new LinkedHashMap<net.minecraft.world.entity.EntityType<?>, EntityRendererProvider<?>>();
            var blockRenderers = new LinkedHashMap<net.minecraft.world.level.block.entity.BlockEntityType<?>,
                    net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>>();
            modBus.post(new EntityRenderersEvent.RegisterRenderers(entityRenderers, blockRenderers));
            EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc);
            List<String> made = new ArrayList<>();
            entityRenderers.forEach((type, provider) -> made.add(BuiltInRegistries.f_256780_.m_7981_(type) + "=" + drawn(provider.create(context))));
            blockRenderers.forEach((type, provider) -> made.add(BuiltInRegistries.BLOCK_ENTITY_TYPE.m_7981_(type) + "="
                    + drawn(provider.create(new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context()))));
            log.info("renderers: {}", String.join(", ", made));
            List<PreparableReloadListener> reloads = new ArrayList<>();
            modBus.post(new RegisterClientReloadListenersEvent(reloads));
            // Each listener runs once, against the start-up resource manager; in the game they run
            // again on every resource reload, so code that only acts on a later reload never runs
            // here.
            for (PreparableReloadListener r : reloads) r.reload(mc.getResourceManager());
            log.info("reload listeners (run once): {}", reloads.stream().map(Launcher::simpleName).toList());
            modBus.post(new PatchedRenderersEvent.Add(context));
            made.clear();
            PatchedRenderersEvent.RENDERERS.forEach((type, r) -> made.add(BuiltInRegistries.f_256780_.m_7981_(type) + "=" + drawn(r)));
            log.info("patched renderers: {}", String.join(", ", made));
            var colours = new LinkedHashMap<Item, net.minecraft.client.color.item.ItemColor>();
            modBus.post(new RegisterColorHandlersEvent.Item(colours));
            log.info("colour handlers: {}", colours.keySet().stream().map(BuiltInRegistries.f_257033_::m_7981_).toList());
            made.clear();
            net.minecraft.client.renderer.ItemBlockRenderTypes.LAYERS.forEach((block, type) -> made.add(BuiltInRegistries.f_256975_.m_7981_(block) + "=" + type));
            made.sort(null);
            log.info("render types: {}", String.join(", ", made));
        }
        // The client first shows its title screen and ticks there; whatever a mod opens on it runs
        // until it closes or stops the client, and only then is the world joined.
        if (client) {
            mc.setScreen(new TitleScreen());
            clientTick(TickEvent.Phase.START);
            clientTick(TickEvent.Phase.END);
            // This title-screen loop gives up after 72000 rounds even if a screen is still open,
            // whereas the game's client keeps ticking for as long as it runs.
            for (int i = 0; i < 72000 && mc.isRunning() && mc.screen != null && !(mc.screen instanceof TitleScreen); i++) {
                clientTick(TickEvent.Phase.START);
                clientTick(TickEvent.Phase.END);
            }
            if (!mc.isRunning()) return false;
            mc.setScreen(null);
        }
        // 4. The server, its commands, start events, then the op player joins at the spawn.
        server = new MinecraftServer(Paths.get("world"));
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        ServerLevel level = server.m_129783_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(server, level, profile);
        BlockPos spawn = level.m_220360_();
        player.moveTo(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        server.m_6846_().op(profile, 4);
        if (client) {
            // The client player and level are made straight from the server's player and level, so
            // both sides share state at once; in the game the client gets its world and player
            // through a network connection, even in single player.
            mc.player = new LocalPlayer(mc, level, profile, player);
            mc.f_91073_ = new ClientLevel(level::m_8583_);
            NetworkHooks.client = new NetworkHooks.ClientSide() {
                @Override public ServerPlayer serverPlayer() { return player; }
                @Override public Inventory inventory() { return mc.player.m_150109_(); }
                @Override public void openScreen(MenuType<?> type, AbstractContainerMenu menu, Inventory inv, Component title) {
                    if (!MenuScreens.open(type, menu, inv, title)) log.warn("No screen for menu type {}", type);
                }
            };
        }
        server.m_6846_().placeNewPlayer(player);
        log.info("Server started; console ready");
        return true;
    }

    private void clientTick(TickEvent.Phase phase) {
        if (!client) return;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
        // A frame follows each client tick (nothing is drawn), so frame listeners see its start and end.
        if (phase == TickEvent.Phase.END) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        }
    }

    /** A renderer's class with its render layers, e.g. {@code InvaderRenderer+HumanoidArmorLayer}. */
    private static String drawn(Object renderer) {
        List<?> layers = renderer instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?> l ? l.layers
                : renderer instanceof yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer<?, ?, ?, ?, ?> p
                && p.wearableLayer != null ? List.of(p.wearableLayer) : List.of();
        StringBuilder s = new StringBuilder(simpleName(renderer));
        for (Object layer : layers) s.append('+').append(simpleName(layer));
        return s.toString();
    }

    /** The simple name of an object's class; for a lambda, of the class that made it. */
    private static String simpleName(Object o) {
        String name = o.getClass().getName();
        if (name.contains("$$")) name = name.substring(0, name.indexOf("$$"));
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private boolean running() { return server.isRunning() && (mc == null || mc.isRunning()); }

    /**
     * One console line: {@code /command}, {@code tick [n]}, {@code give <item> [count]}, {@code use},
     * {@code useon <x> <y> <z>}, {@code hurt [amount]} (the player takes damage), {@code gamemode <mode>}, {@code tp <x> <y> <z> [yaw]}, {@code sneak} (toggle), {@code break|block <x> <y> <z>}, {@code entities [r]},
     * {@code interact|attack|nbt [<x> <y> <z>]} (the entity nearest the point, or the player), {@code creative <tab> [n]}
     * (a creative tab's size, or hold its n-th stack); with the client also {@code screen}, {@code click <label>},
     * {@code type <text>}, {@code close}.
     */
    private void line(String s) {
        if (s.isEmpty()) return;
        if (s.startsWith("/")) {
            commands.performPrefixedCommand(new CommandSourceStack(player, player.m_20182_(), player.m_284548_(), 4, server), s);
            return;
        }
        String[] w = s.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (w[0]) {
            case "tick" -> {
                int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
                // Each round posts a client tick start, ticks the server once, then posts the
                // client tick end, so the world only moves when a tick line asks for it; a
                // Minecraft server instead ticks itself on its own loop, about twenty times a
                // second, whether or not a console line comes in.
                for (int i = 0; i < n && running(); i++) {
                    clientTick(TickEvent.Phase.START);
                    server.tickServer();
                    clientTick(TickEvent.Phase.END);
                }
            }
            case "give" -> {
                ResourceLocation id = a.length > 0 ? ResourceLocation.m_135820_(a[0]) : null;
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item == null || item == Items.f_41852_) { say("Unknown item: " + rest); return; }
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, a.length > 1 ? Integer.parseInt(a[1]) : 1));
                say("Holding " + player.getItemInHand(InteractionHand.MAIN_HAND));
            }
            case "use" -> { AbstractContainerMenu was = player.f_36096_; say("use: " + use()); menuOpened(was); }
            case "useon" -> {
                if (a.length < 3) { say("useon <x> <y> <z> [face]"); return; }
                AbstractContainerMenu was = player.f_36096_;
                say("useon: " + useOn(new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])),
                        a.length > 3 ? Direction.valueOf(a[3].toUpperCase(java.util.Locale.ROOT)) : Direction.UP));
                menuOpened(was);
            }
            case "hurt" -> {
                float before = player.m_21223_();
                player.hurt(player.m_269291_().m_269264_(), a.length > 0 ? Float.parseFloat(a[0]) : 1.0F);
                say("hurt: health " + before + " -> " + player.m_21223_() + (player.m_6084_() ? "" : ", dead"));
            }
            case "gamemode" -> {
                player.gameMode.changeGameMode(net.minecraft.server.level.ServerPlayerGameMode.Mode.valueOf(a[0].toUpperCase(java.util.Locale.ROOT)));
                say("Game mode: " + player.gameMode.mode());
            }
            case "tp" -> {
                player.m_8999_(player.m_284548_(), Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        a.length > 3 ? Float.parseFloat(a[3]) : player.m_146908_(), player.m_146909_());
                say("Player at " + rest);
            }
            case "sneak" -> { player.setShiftKeyDown(!player.isShiftKeyDown()); say("Sneaking: " + player.isShiftKeyDown()); }
            case "break" -> say("break: " + breakBlock(new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]))));
            case "block" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                BlockEntity be = player.m_284548_().m_7702_(pos);
                say(rest + ": " + player.m_284548_().m_8055_(pos) + (be == null ? "" : " " + be.m_187480_()));
            }
            case "entities" -> {
                double r = a.length > 0 ? Double.parseDouble(a[0]) : 16;
                for (Entity e : player.m_284548_().m_6443_(Entity.class, player.m_20191_().m_82400_(r), e -> e != player))
                    say(EntityType.m_20613_(e.m_6095_()) + " '" + e.m_7755_().getString() + "' at " + String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", e.m_20185_(), e.m_20186_(), e.m_20189_())
                            + (e instanceof LivingEntity l ? " health " + l.m_21223_() : "") + (e instanceof ItemEntity i ? " " + i.m_32055_() : ""));
            }
            case "interact", "attack", "nbt" -> {
                // Without a point: the entity nearest the player, within 64 blocks.
                Vec3 at = a.length < 3 ? player.m_20182_() : new Vec3(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                Entity e = player.m_284548_().m_6443_(Entity.class, new AABB(at, at).m_82400_(a.length < 3 ? 64 : 2), x -> x != player).stream()
                        .min(java.util.Comparator.comparingDouble(x -> x.m_20182_().m_82557_(at))).orElse(null);
                if (e == null) { say("No entity near " + rest); return; }
                if (w[0].equals("nbt")) { say(e.m_7755_().getString() + ": " + e.m_20240_(new net.minecraft.nbt.CompoundTag())); return; }
                if (w[0].equals("attack")) {
                    float damage = a.length > 3 ? Float.parseFloat(a[3]) : a.length == 1 ? Float.parseFloat(a[0]) : (float) player.m_21133_(Attributes.f_22281_);
                    say("attack " + e.m_7755_().getString() + ": " + e.hurt(player.m_269291_().m_269075_(player), damage)
                            + (e instanceof LivingEntity l ? ", health " + l.m_21223_() : ""));
                    return;
                }
                InteractionResult r = e.interactAt(player, at.m_82546_(e.m_20182_()), InteractionHand.MAIN_HAND);
                say("interact " + e.m_7755_().getString() + ": " + (r.m_19077_() ? r : e.interact(player, InteractionHand.MAIN_HAND))
                        + ", holding " + player.getItemInHand(InteractionHand.MAIN_HAND));
            }
            case "creative" -> {
                CreativeModeTab tab = BuiltInRegistries.make(Registries.f_279569_, null).m_7745_(ResourceLocation.m_135820_(a[0]));
                if (tab == null) { say("Unknown tab: " + a[0]); return; }
                List<ItemStack> items = tab.displayItems(true);
                if (a.length < 2) { say(tab.title().getString() + ": " + items.size() + " items"); return; }
                player.setItemInHand(InteractionHand.MAIN_HAND, items.get(Integer.parseInt(a[1])).m_41777_());
                say("Holding " + player.getItemInHand(InteractionHand.MAIN_HAND).m_41786_().getString());
            }
            case "screen" -> { if (needClient()) System.out.println(mc.consoleScreen()); }
            case "click" -> { if (needClient()) say(mc.consoleClick(rest)); }
            case "type" -> { if (needClient()) say(mc.consoleType(rest)); }
            case "close" -> { if (needClient()) say(mc.consoleClose()); }
            default -> say("Unknown console command: " + w[0]
                    + " (/<command>, tick [n], give <item> [count], use, useon <x> <y> <z>, hurt [amount], gamemode <mode>, tp <x> <y> <z> [yaw], sneak, break <x> <y> <z>, block <x> <y> <z>,"
                    + " entities [r], interact|nbt <x> <y> <z>, attack [<x> <y> <z>] [damage], creative <tab> [n], stop"
                    + (client ? ", screen, click <label>, type <text>, close)" : ")"));
        }
    }

    private boolean needClient() {
        if (!client) say("Start with the argument 'client' for screens");
        return client;
    }

    private static void say(String text) { System.out.println("[console] " + text); }

    /** Uses the held item; an item being used (food, anything with a use duration) is finished at once. */
    private InteractionResult use() {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.m_41619_()) return InteractionResult.PASS;
        if (player.m_36335_().isOnCooldown(stack.m_41720_())) return InteractionResult.FAIL;
        InteractionResultHolder<ItemStack> r = stack.use(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        if (r.getObject() != stack) player.setItemInHand(InteractionHand.MAIN_HAND, r.getObject());
        if (player.isUsingItem()) player.completeUsingItem();
        return r.getResult();
    }

    /** Tells of a menu the last use opened on the server (on the client its screen shows it too). */
    private void menuOpened(AbstractContainerMenu was) {
        AbstractContainerMenu now = player.f_36096_;
        if (now != was && now != player.f_36095_) say("Menu open: " + now.getClass().getSimpleName() + ", " + now.slots.size() + " slots");
    }

    /** Looks at a face of the block (the top by default) and uses the hand on it: the block first, then the held item. */
    private InteractionResult useOn(BlockPos pos, Direction face) {
        Vec3 at = new Vec3(pos.m_123341_() + 0.5 + face.m_122429_() * 0.5, pos.m_123342_() + 0.5 + face.m_122430_() * 0.5,
                pos.m_123343_() + 0.5 + face.m_122431_() * 0.5);
        Vec3 eye = player.m_146892_();
        double dx = at.f_82479_ - eye.f_82479_, dy = at.f_82480_ - eye.f_82480_, dz = at.f_82481_ - eye.f_82481_;
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz))));
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player))) return InteractionResult.FAIL;
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(player.isShiftKeyDown() && !stack.m_41619_())) {
            BlockState state = player.m_9236_().m_8055_(pos);
            InteractionResult r = state.m_60734_().m_6227_(state, player.m_9236_(), pos, player, InteractionHand.MAIN_HAND, hit);
            if (r.m_19077_()) return r;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        InteractionResult r = stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        return r == InteractionResult.PASS ? use() : r;
    }

    /** The player breaks the block: the block is told first, then it goes with its drops (none in creative). */
    private boolean breakBlock(BlockPos pos) {
        BlockState state = player.m_284548_().m_8055_(pos);
        if (state.m_60795_()) return false;
        state.m_60734_().m_5707_(player.m_284548_(), pos, state, player);
        return player.m_284548_().destroyBlock(pos, !player.m_150110_().f_35937_, player, 512);
    }

    /** Stopping and stopped events around the player's logout and the save. */
    private void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.m_6846_().remove(player);
        server.saveAll();
        server.halt(false);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        log.info("Server stopped");
    }
}
