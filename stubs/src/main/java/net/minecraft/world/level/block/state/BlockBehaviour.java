// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour (host class; not the real source).
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The per-block behaviour that a block state answers through its block; overridden by blocks. */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
    }

    public Properties properties() { return f_60439_; }

    /** getShape: the outline; a full cube unless a block says otherwise. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A block flagged as air gets an empty outline here. In Minecraft the base method always
        // answers a full cube, and only AirBlock overrides it with an empty one.
        return f_60439_.air ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** getCollisionShape: the outline for blocks with collision, else empty. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The given context is passed on to getShape. Minecraft instead asks state.getShape, which
        // uses an empty collision context, so a block whose outline depends on the context can
        // collide differently here.
        return f_60443_ ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    /** updateShape: the state this block takes after a neighbour changed. */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    /** onRemove: drops the block entity once the block itself changes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** tick: a scheduled tick on the server. */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }

    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) { return null; }

    public boolean m_7278_(BlockState state) { return false; }

    public int m_6782_(BlockState state, Level level, BlockPos pos) { return 0; }

    /** Block settings made with a builder. */
    public static class Properties {
        public float destroyTime, explosionResistance;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public boolean hasCollision = true, canOcclude = true, ignitedByLava, air, replaceable;
        public float friction = 0.6f;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public MapColor mapColor = MapColor.NONE;

        private Properties() {}

        public static Properties m_284310_() { return new Properties(); }

        /** A copy of another block's settings. */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties o = block.f_60439_, p = new Properties();
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance;
            p.soundType = o.soundType; p.lightEmission = o.lightEmission; p.hasCollision = o.hasCollision;
            p.canOcclude = o.canOcclude; p.ignitedByLava = o.ignitedByLava; p.air = o.air;
            p.replaceable = o.replaceable; p.friction = o.friction; p.pushReaction = o.pushReaction;
            p.mapColor = o.mapColor;
            return p;
        }

        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public Properties m_60913_(float destroyTime, float resistance) {
            this.destroyTime = destroyTime; this.explosionResistance = resistance; return this;
        }
        public Properties m_60918_(SoundType sound) { this.soundType = sound; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }
        public Properties m_60910_() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties m_60955_() { this.canOcclude = false; return this; }
        public Properties m_278166_(PushReaction reaction) { this.pushReaction = reaction; return this; }
        public Properties m_278183_() { this.ignitedByLava = true; return this; }
        public Properties m_284180_(MapColor color) { this.mapColor = color; return this; }
        /** Host use: air and plants can be replaced by placement. */
        public Properties replaceable() { this.replaceable = true; return this; }
        /**
         * Besides the air flag, this also sets replaceable and removes collision and occlusion. In
         * Minecraft, air() only sets the flag, and the air blocks ask for replaceable and
         * noCollission themselves.
         */
        public Properties air() { this.air = true; this.replaceable = true; return m_60910_(); }
    }
}
