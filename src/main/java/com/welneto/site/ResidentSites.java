/*
 * Keeps per-dimension saved snapshots of box-shaped reset locations and rebuilds them on a timer.
 * capture validates a box, stores its blocks as palette indices plus block-entity tags, and
 * records the qualifying camp bandits inside as spawn templates, tagging each live bandit with the
 * site id, generation, slot and dimension. tick starts a reset once a site is due and no player is
 * near, removes the bandits tagged for it, then restores blocks and respawns residents under a
 * shared per-call block budget. cursor carries progress across calls; stale lets other code spot
 * bandits left from an older generation.
 */
package com.welneto.site;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.KingReinforcements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

public final class ResidentSites extends SavedData {
    /**
     * Keys written into each bandit's persistent data to link it to a site, the reset generation
     * it was spawned in, its resident slot and the dimension the site belongs to.
     */
    public static final String OWNER="bks_resident_reset_site",GENERATION="bks_resident_reset_generation",SLOT="bks_resident_reset_slot",DIMENSION="bks_resident_reset_dimension";
    /**
     * MAX_VOLUME is 64×64×64; BLOCK_BUDGET caps the block and resident steps done in one tick call
     * across all sites together.
     */
    public static final int MAX_VOLUME=262144, BLOCK_BUDGET=1024;
    public final Map<String,Site> sites=new LinkedHashMap<>();
    private final Set<UUID> pendingClearAwards=new LinkedHashSet<>();
    public static final class Site {
        /**
         * interval and due are game times in ticks; cursor is -1 while idle, otherwise the next
         * step of a reset in progress.
         */
        public String id; public BlockPos min; public int sx,sy,sz; public boolean full; public long interval=72_000L,due,generation; public int cursor=-1;
        /**
         * blocks holds, for every cell index, a position in palette; blockEntities is keyed by the
         * same cell index.
         */
        public List<BlockState> palette=new ArrayList<>(); public int[] blocks; public Map<Integer,CompoundTag> blockEntities=new LinkedHashMap<>();
        public List<CompoundTag> residents=new ArrayList<>();
        /**
         * Cell indices whose block entity was a Container at capture; load keeps only those
         * invasionChests entries that are also in chests.
         */
        public List<Integer> chests=new ArrayList<>(), invasionChests=new ArrayList<>();
        public long invasionGeneration=-1;
        /**
         * One bit per resident slot; load clears any bit at or beyond the residents count.
         */
        public final BitSet defeated=new BitSet();
        public final Set<UUID> clearContributors=new LinkedHashSet<>();
        public int volume(){return sx*sy*sz;}
        /**
         * Cells run x fastest, then z, then y: with sx=4 and sz=3, index 17 gives x=17%4=1,
         * z=(17/4)%3=1, y=17/(4·3)=1.
         */
        public BlockPos pos(int i){return min.m_7918_(i%sx,i/(sx*sz),(i/sx)%sz);}
        public AABB bounds(){return new AABB(min.m_123341_(),min.m_123342_(),min.m_123343_(),min.m_123341_()+sx,min.m_123342_()+sy,min.m_123343_()+sz);}
        /**
         * Shifts block coordinates right by 4 to get chunk columns: a box starting at x=-1 with
         * sx=2 spans chunk columns -1 and 0, and every column covered must pass m_7232_.
         */
        public boolean loaded(ServerLevel l){for(int x=min.m_123341_()>>4;x<=(min.m_123341_()+sx-1)>>4;x++)for(int z=min.m_123343_()>>4;z<=(min.m_123343_()+sz-1)>>4;z++)if(!l.m_7232_(x,z))return false;return true;}
    }
    public static ResidentSites of(ServerLevel l){return l.m_8895_().m_164861_(ResidentSites::load,ResidentSites::new,"bks_invaders_resident_sites");}
    /**
     * Checks are made before anything is stored, so a rejected capture changes neither the map nor
     * any bandit.
     */
    public Site capture(ServerLevel l,String id,BlockPos a,BlockPos b,boolean full){
        if(sites.containsKey(id))throw new IllegalArgumentException("That location already exists; remove it before capturing a new baseline.");
        if(sites.size()>=256)throw new IllegalArgumentException("This dimension already has 256 reset locations.");
        Site s=new Site();s.id=id;s.full=full;s.min=new BlockPos(Math.min(a.m_123341_(),b.m_123341_()),Math.min(a.m_123342_(),b.m_123342_()),Math.min(a.m_123343_(),b.m_123343_()));
        // Sizes are inclusive, so corners at x=3 and x=5 give sx=3.
        s.sx=Math.abs(a.m_123341_()-b.m_123341_())+1;s.sy=Math.abs(a.m_123342_()-b.m_123342_())+1;s.sz=Math.abs(a.m_123343_()-b.m_123343_())+1;
        // Volume is multiplied as a long so very large axes cannot overflow before the limit
        // check.
        if(s.sx>128||s.sy>128||s.sz>128||(long)s.sx*s.sy*s.sz>MAX_VOLUME)throw new IllegalArgumentException("Location limit: 128 blocks per axis and 262144 blocks total.");
        if(s.min.m_123342_()<l.m_141937_()||s.min.m_123342_()+s.sy>l.m_151558_())throw new IllegalArgumentException("Location extends outside build height.");
        if(!s.loaded(l))throw new IllegalArgumentException("Load every chunk of the location before capturing it.");
        // A new box may overlap neither this map's sites nor the sites held by SiteData for the
        // same level.
        if(sites.values().stream().anyMatch(o->o.bounds().m_82381_(s.bounds()))||SiteData.of(l).sites.values().stream().anyMatch(o->o.bounds().m_82381_(s.bounds())))throw new IllegalArgumentException("Reset locations cannot overlap.");
        var residents=l.m_6443_(InvaderEntity.class,s.bounds(),e->e.isCampMember()&&e.m_6084_()&&!e.inColosseum()&&!KingReinforcements.temporary(e));if(residents.size()>128)throw new IllegalArgumentException("At most 128 assigned bandits per location.");
        if(residents.stream().anyMatch(e->e.getPersistentData().m_128441_(OWNER)||e.getPersistentData().m_128441_("bks_reset_site")))throw new IllegalArgumentException("A bandit here already belongs to a reset location.");
        s.due=l.m_46467_()+s.interval;s.blocks=new int[s.volume()];
        Map<BlockState,Integer> idx=new LinkedHashMap<>();
        // Equal block states share one palette entry; computeIfAbsent appends a new state and
        // returns its index.
        for(int i=0;i<s.volume();i++){BlockPos p=s.pos(i);BlockState st=l.m_8055_(p);int v=idx.computeIfAbsent(st,k->{s.palette.add(k);return s.palette.size()-1;});s.blocks[i]=v;BlockEntity be=l.m_7702_(p);if(be!=null)s.blockEntities.put(i,be.m_187480_());if(be instanceof Container)s.chests.add(i);}
        // Each template drops its UUID, passengers and leash, is set to full health with zeroed
        // hurt and death timers, and is made persistent, so respawns start fresh.
        for(InvaderEntity e:residents){CompoundTag tag=new CompoundTag();e.m_20223_(tag);tag.m_128473_("UUID");tag.m_128473_("Passengers");tag.m_128473_("Leash");tag.m_128350_("Health",e.m_21233_());tag.m_128376_("HurtTime",(short)0);tag.m_128376_("DeathTime",(short)0);tag.m_128379_("PersistenceRequired",true);s.residents.add(tag);}
        // Bandits are tagged with the list position, which is also their slot in residents.
        sites.put(id,s);for(int i=0;i<residents.size();i++)mark(residents.get(i),s,i);this.m_77762_();return s;
    }
    /**
     * Refuses while cursor is set, since a half-done reset would lose its snapshot; tags are
     * removed from matching entities in every loaded level.
     */
    public void remove(ServerLevel l,String id){Site s=sites.get(id);if(s==null)throw new IllegalArgumentException("Unknown location.");if(s.cursor>=0)throw new IllegalArgumentException("A reset is in progress; let it finish before removing the location.");sites.remove(id);for(ServerLevel world:l.m_7654_().m_129785_())for(Entity e:world.m_8583_())if(owns(l,s,e)){e.getPersistentData().m_128473_(OWNER);e.getPersistentData().m_128473_(GENERATION);e.getPersistentData().m_128473_(SLOT);e.getPersistentData().m_128473_(DIMENSION);}this.m_77762_();}
    private static void mark(Entity e,Site s,int slot){e.getPersistentData().m_128359_(OWNER,s.id);e.getPersistentData().m_128356_(GENERATION,s.generation);e.getPersistentData().m_128405_(SLOT,slot);e.getPersistentData().m_128359_(DIMENSION,e.m_9236_().m_46472_().m_135782_().toString());}
    /**
     * The dimension must match too, because site ids are only unique within one level's data.
     */
    private static boolean owns(ServerLevel l,Site s,Entity e){return s.id.equals(e.getPersistentData().m_128461_(OWNER))&&l.m_46472_().m_135782_().toString().equals(e.getPersistentData().m_128461_(DIMENSION));}
    /**
     * Looks the site up in the level named by the bandit's dimension tag; if that site is gone the
     * owner tag is dropped and the bandit counts as current. It returns true only when the stored
     * generation differs.
     */
    public boolean stale(Entity e){String id=e.getPersistentData().m_128461_(OWNER);if(id.isEmpty())return false;ResourceLocation loc=ResourceLocation.m_135820_(e.getPersistentData().m_128461_(DIMENSION));if(loc==null||e.m_20194_()==null)return false;var level=e.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,loc));if(level==null)return false;var s=of(level).sites.get(id);if(s==null){e.getPersistentData().m_128473_(OWNER);return false;}return e.getPersistentData().m_128454_(GENERATION)!=s.generation;}
    /**
     * An idle site is checked only on ticks divisible by 20 and only once due; any player within
     * 16 blocks of the box delays it. Starting a reset raises the generation and removes every
     * entity tagged for the site. Steps run blocks first (every cell if full, else only chests),
     * then residents, each step using one unit of the shared budget; a 1000-cell full site with 5
     * residents fits in one call of 1024. Resident UUIDs come from dimension, id, generation and
     * slot, so a slot already present is not spawned twice when a step is retried. A failed spawn
     * returns without advancing cursor, and the next call tries again.
     */
    public void tick(ServerLevel l){int budget=BLOCK_BUDGET;for(Site s:sites.values()){if(budget<=0)break;if(s.cursor<0&&(l.m_46467_()%20!=0||l.m_46467_()<s.due))continue;if(!s.loaded(l)||l.m_6907_().stream().anyMatch(p->s.bounds().m_82400_(16).m_82381_(p.m_20191_())))continue;if(s.cursor<0){s.generation++;s.cursor=0;s.defeated.clear();s.clearContributors.clear();this.m_77762_();List<Entity> old=new ArrayList<>();for(ServerLevel world:l.m_7654_().m_129785_())for(Entity e:world.m_8583_())if(owns(l,s,e))old.add(e);old.forEach(Entity::m_146870_);}int count=s.full?s.volume():s.chests.size();while(s.cursor<count&&budget-->0){int i=s.full?s.cursor:s.chests.get(s.cursor);restoreBlock(l,s,i);s.cursor++;this.m_77762_();}if(s.cursor<count)continue;while(s.cursor<count+s.residents.size()&&budget-->0){int slot=s.cursor-count;UUID id=UUID.nameUUIDFromBytes((l.m_46472_().m_135782_()+"/"+s.id+"/"+s.generation+"/"+slot).getBytes(StandardCharsets.UTF_8));if(l.m_8791_(id)==null){var tag=s.residents.get(slot).m_6426_();tag.m_128362_("UUID",id);Entity e=EntityType.m_20645_(tag,l,n->n);if(!(e instanceof InvaderEntity iv)||!iv.isCampMember()){BksInvaders.LOGGER.error("Cannot restore bandit slot {} in reset location {}",slot,s.id);return;}mark(e,s,slot);if(!l.m_7967_(e))return;}s.cursor++;this.m_77762_();}if(s.cursor>=count+s.residents.size()){s.due=l.m_46467_()+s.interval;s.cursor=-1;this.m_77762_();}}}
    /**
     * The old block entity is removed before the state is set, and the saved tag is copied so the
     * snapshot is never changed by the new block entity.
     */
    private void restoreBlock(ServerLevel l,Site s,int i){BlockPos p=s.pos(i);BlockState st=s.palette.get(s.blocks[i]);l.m_46747_(p);l.m_7731_(p,st,50);CompoundTag data=s.blockEntities.get(i);if(data!=null){BlockEntity be=BlockEntity.m_155241_(p,st,data.m_6426_());if(be!=null){l.m_151523_(be);be.m_6596_();}}l.m_7260_(p,st,st,2);}
    /**
     * Writes each site with its palette, cell array, block entities, resident templates and chest
     * lists; pending_clear_awards is stored alongside the sites.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag){ListTag all=new ListTag();for(Site s:sites.values()){CompoundTag t=new CompoundTag();t.m_128359_("id",s.id);t.m_128356_("min",s.min.m_121878_());t.m_128385_("size",new int[]{s.sx,s.sy,s.sz});t.m_128379_("full",s.full);t.m_128356_("interval",s.interval);t.m_128356_("due",s.due);t.m_128356_("generation",s.generation);t.m_128405_("cursor",s.cursor);t.m_128408_("invasion_chests",s.invasionChests);t.m_128356_("invasion_generation",s.invasionGeneration);t.m_128388_("defeated",s.defeated.toLongArray());ListTag contributors=new ListTag();s.clearContributors.forEach(id->contributors.add(StringTag.m_129297_(id.toString())));t.m_128365_("clear_contributors",contributors);ListTag pal=new ListTag();s.palette.forEach(x->pal.add(NbtUtils.m_129202_(x)));t.m_128365_("palette",pal);t.m_128385_("blocks",s.blocks);ListTag bes=new ListTag();s.blockEntities.forEach((i,be)->{CompoundTag b=new CompoundTag();b.m_128405_("index",i);b.m_128365_("tag",be.m_6426_());bes.add(b);});t.m_128365_("block_entities",bes);ListTag mobs=new ListTag();s.residents.forEach(e->mobs.add(e.m_6426_()));t.m_128365_("residents",mobs);t.m_128408_("chests",s.chests);all.add(t);}tag.m_128365_("sites",all);ListTag pending=new ListTag();pendingClearAwards.forEach(id->pending.add(StringTag.m_129297_(id.toString())));tag.m_128365_("pending_clear_awards",pending);return tag;}
    /**
     * Sites with a bad size, a cell array of the wrong length or a palette index out of range are
     * skipped. interval is raised to at least 20 ticks, out-of-range cell indices are ignored, and
     * UUID strings that do not parse are dropped.
     */
    public static ResidentSites load(CompoundTag d){ResidentSites r=new ResidentSites();for(Tag value:d.m_128437_("sites",10)){CompoundTag t=(CompoundTag)value;Site s=new Site();s.id=t.m_128461_("id");s.min=BlockPos.m_122022_(t.m_128454_("min"));int[] sz=t.m_128465_("size");if(sz.length!=3)continue;s.sx=sz[0];s.sy=sz[1];s.sz=sz[2];s.full=t.m_128471_("full");if(s.sx<1||s.sy<1||s.sz<1||s.sx>128||s.sy>128||s.sz>128||(long)s.sx*s.sy*s.sz>MAX_VOLUME)continue;s.interval=Math.max(20L,t.m_128454_("interval"));s.due=t.m_128454_("due");s.generation=t.m_128454_("generation");s.cursor=t.m_128451_("cursor");for(Tag p:t.m_128437_("palette",10))s.palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),(CompoundTag)p));s.blocks=t.m_128465_("blocks");if(s.blocks.length!=s.volume()||Arrays.stream(s.blocks).anyMatch(i->i<0||i>=s.palette.size()))continue;for(Tag b:t.m_128437_("block_entities",10)){CompoundTag be=(CompoundTag)b;int i=be.m_128451_("index");if(i>=0&&i<s.volume())s.blockEntities.put(i,be.m_128469_("tag").m_6426_());}for(Tag e:t.m_128437_("residents",10))s.residents.add(((CompoundTag)e).m_6426_());for(int i:t.m_128465_("chests"))if(i>=0&&i<s.volume())s.chests.add(i);for(int i:t.m_128465_("invasion_chests"))if(s.chests.contains(i))s.invasionChests.add(i);s.invasionGeneration=t.m_128441_("invasion_generation")?t.m_128454_("invasion_generation"):-1;s.defeated.or(BitSet.valueOf(t.m_128467_("defeated")));s.defeated.clear(s.residents.size(),Math.max(s.residents.size(),s.defeated.length()));for(Tag id:t.m_128437_("clear_contributors",8))try{s.clearContributors.add(UUID.fromString(id.m_7916_()));}catch(IllegalArgumentException ignored){}r.sites.put(s.id,s);}for(Tag id:d.m_128437_("pending_clear_awards",8))try{r.pendingClearAwards.add(UUID.fromString(id.m_7916_()));}catch(IllegalArgumentException ignored){}return r;}
}
