/*
 * Decides on each server tick which mobs in each dimension may tick, and keeps per-dimension
 * diagnostics for the commands. Join and leave events collect mobs into TRACKED_MOBS.
 * computeAllowedForLevel filters them by distance to the players in the same dimension, either in
 * Java with bounding boxes or through RustBridge with reusable direct buffers, adds whitelisted
 * types and swaps a fresh UUID set into ALLOWED_PER_LEVEL, which isTickAllowed reads.
 * LevelTickEvent START resets the mixin counter and recomputes, and END publishes the count;
 * ServerTickEvent START does the same for any level not already stamped with the current server
 * tick. A pass that throws falls back to allowing every tracked mob.
 */
package org.lanrera.entitytickrust;

import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "entitytickrust", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EntityTickController {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Current allowed set per dimension, recomputed each tick
    private static final Map<ResourceKey<Level>, Set<UUID>> ALLOWED_PER_LEVEL = new ConcurrentHashMap<>();

    // Container to hold per-level stats and related state
    public static class LevelStats {
        // counters incremented for each mob we allow to tick (by mixin)
        private final AtomicInteger mixinAllowedThisTick = new AtomicInteger(0);
        /**
         * Readers see lastMixinAllowed; mixinAllowedThisTick is reset when a pass starts and
         * copied into it when the pass is published.
         */
        private final AtomicInteger lastMixinAllowed = new AtomicInteger(0);
        // diagnostics for last computed tick (received entities, allowed from last filter, players)
        private final AtomicInteger lastComputedAllowed = new AtomicInteger(0);
        private final AtomicInteger lastReceivedEntities = new AtomicInteger(0);
        private final AtomicInteger lastPlayerCount = new AtomicInteger(0);
        /**
         * Only the Rust path writes a real duration; the Java-only path and allowAllMobs store 0.
         */
        private final AtomicLong lastComputeNanos = new AtomicLong(0);
        // ensure we compute only once per server tick per level
        private final AtomicInteger lastUpdateTick = new AtomicInteger(-1);
    }

    /**
     * Entries here, in BUFFERS and in TRACKED_MOBS are created lazily per dimension key on first
     * use, and nothing in this class removes them.
     */
    private static final Map<ResourceKey<Level>, LevelStats> STATS = new ConcurrentHashMap<>();
    // Per-level tracked mobs and reusable buffers
    private static final Map<ResourceKey<Level>, LevelBuffers> BUFFERS = new ConcurrentHashMap<>();
    /**
     * Holds Mob objects rather than UUIDs so each pass reads live positions; concurrent key sets
     * let join and leave events change them while a pass iterates.
     */
    private static final Map<ResourceKey<Level>, Set<Mob>> TRACKED_MOBS = new ConcurrentHashMap<>();

    private static ResourceKey<Level> key(Level level) { return level.m_46472_(); }

    private static LevelStats statsFor(Level level) {
        // computeIfAbsent lets the first reader create the stats, so getters called before any
        // pass return the zero defaults.
        return STATS.computeIfAbsent(key(level), k -> new LevelStats());
    }
    private static LevelBuffers buffersFor(ServerLevel level) {
        return BUFFERS.computeIfAbsent(key(level), k -> new LevelBuffers());
    }
    private static Set<Mob> trackedFor(Level level) {
        return TRACKED_MOBS.computeIfAbsent(key(level), k -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Players are never filtered. Any other entity passes only if its UUID is in its dimension's
     * latest set, and a dimension with no computed set yet gives false.
     */
    public static boolean isTickAllowed(LivingEntity entity) {
        if (entity instanceof Player) return true;
        var allowed = ALLOWED_PER_LEVEL.getOrDefault(key(entity.m_9236_()), Collections.emptySet());
        return allowed.contains(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (!(e instanceof Mob mob)) return;
        Level lvl = event.getLevel();
        if (lvl.f_46443_) return;
        // Only Mob instances are tracked, so other living entities never enter the sets that
        // allowAllMobs and the Java path build from this map.
        trackedFor(lvl).add(mob);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Entity e = event.getEntity();
        if (!(e instanceof Mob mob)) return;
        Level lvl = event.getLevel();
        if (lvl.f_46443_) return;
        // Uses get rather than trackedFor, so a leave event never creates an empty set for a
        // dimension.
        var set = TRACKED_MOBS.get(key(lvl));
        if (set != null) set.remove(mob);
    }

    /**
     * Runs outside the scheduled tick. Stamping lastUpdateTick with the server tick makes
     * onServerTick skip this level for that tick. The mixin counters are left alone, so
     * lastMixinAllowed keeps the count that LevelTickEvent END published.
     */
    public static void forceComputeForLevel(ServerLevel level) {
        LevelStats s = statsFor(level);
        try {
            // Any Throwable, including one from the native call, falls back to allowing all
            // tracked mobs instead of leaving an outdated or missing set in place.
            computeAllowedForLevel(level, s);
        } catch (Throwable t) {
            LOGGER.error("[EntityTickRust] Error during Rust filtering (forceCompute), allowing all mobs this tick", t);
            allowAllMobs(level, s);
        }
        s.lastUpdateTick.set(level.m_7654_().m_129921_());
    }

    public static void onEntityTickAllowed(LivingEntity entity) {
        // Players are left out so the count covers only filtered entities and can be compared with
        // the allowed figures.
        if (!(entity instanceof Player)) {
            statsFor(entity.m_9236_()).mixinAllowedThisTick.incrementAndGet();
        }
    }

    public static int getLastMixinAllowed(Level level) {
        return statsFor(level).lastMixinAllowed.get();
    }

    // Read-only getters for diagnostics (per level)
    public static int getLastComputedAllowed(Level level) { return statsFor(level).lastComputedAllowed.get(); }
    public static int getLastReceivedEntities(Level level) { return statsFor(level).lastReceivedEntities.get(); }
    public static int getLastPlayerCount(Level level) { return statsFor(level).lastPlayerCount.get(); }
    public static long getLastComputeNanos(Level level) { return statsFor(level).lastComputeNanos.get(); }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.side != LogicalSide.SERVER) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // START recomputes even if forceComputeForLevel or onServerTick already ran this server
        // tick, because lastUpdateTick is not checked here.
        if (event.phase == TickEvent.Phase.START) {
            statsFor(level).mixinAllowedThisTick.set(0);
            try {
                computeAllowedForLevel(level, statsFor(level));
            } catch (Throwable t) {
                LOGGER.error("[EntityTickRust] Error during Rust filtering, allowing all mobs this tick", t);
                allowAllMobs(level, statsFor(level));
            }
        } else if (event.phase == TickEvent.Phase.END) {
            LevelStats s = statsFor(level);
            // Copied at END so readers see a whole tick's total instead of a running count.
            s.lastMixinAllowed.set(s.mixinAllowedThisTick.get());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Example: if forceComputeForLevel stamped tick 500, this loop skips that level while the
        // tick is 500 and handles it again at 501.
        int tick = server.m_129921_();
        for (ServerLevel level : server.m_129785_()) {
            LevelStats s = statsFor(level);
            if (s.lastUpdateTick.get() == tick) continue;
            s.mixinAllowedThisTick.set(0);
            try {
                computeAllowedForLevel(level, s);
            } catch (Throwable t) {
                LOGGER.error("[EntityTickRust] Error during Rust filtering (server tick fallback), allowing all mobs this tick", t);
                allowAllMobs(level, s);
            }
            s.lastMixinAllowed.set(s.mixinAllowedThisTick.get());
            // Stamping here also covers the Java-only path, where computeAllowedForLevel leaves
            // lastUpdateTick unchanged.
            s.lastUpdateTick.set(tick);
        }
    }

    private static void allowAllMobs(ServerLevel level, LevelStats stats) {
        // getOrDefault avoids creating a set for a dimension that has no tracked mobs.
        Set<Mob> mobs = TRACKED_MOBS.getOrDefault(key(level), Collections.emptySet());
        Set<UUID> newAllowed = ConcurrentHashMap.newKeySet(mobs.size());
        int count = 0;
        for (Mob mob : mobs) {
            // Uses the same skip test as the normal pass, so both paths count the same mobs.
            if (mob == null || mob.m_213877_()) continue;
            if (mob.m_9236_() != level) continue;
            newAllowed.add(mob.m_20148_());
            count++;
        }
        // The set is replaced rather than cleared, so a concurrent isTickAllowed sees either the
        // whole old set or the whole new one.
        ALLOWED_PER_LEVEL.put(key(level), newAllowed);
        stats.lastComputedAllowed.set(newAllowed.size());
        stats.lastReceivedEntities.set(count);
        stats.lastPlayerCount.set(level.m_6907_().size());
        stats.lastComputeNanos.set(0);
    }

    private static void computeAllowedForLevel(ServerLevel level, LevelStats stats) {
        // Players come from the server-wide list and are kept when their dimension key equals this
        // level's key.
        List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_().stream()
                .filter(p -> p.m_9236_().m_46472_().equals(level.m_46472_()))
                .toList();
        stats.lastPlayerCount.set(players.size());
        Set<Mob> mobsSet = TRACKED_MOBS.getOrDefault(key(level), Collections.emptySet());
        List<Mob> mobs = new ArrayList<>(mobsSet.size());
        // Copies the live set into a list once, so the six column loops below walk the same mobs
        // in the same order; walking the concurrent set repeatedly could see members added or
        // removed in between and misalign the columns.
        for (Mob mob : mobsSet) {
            if (mob == null || mob.m_213877_()) continue;
            if (mob.m_9236_() != level) continue;
            mobs.add(mob);
        }
        stats.lastReceivedEntities.set(mobs.size());

        // Ensure whitelist is synchronized to Rust, if library is loaded
        Config.pushWhitelistToRustIfDirty();

        if (!RustBridge.isLoaded()) {
            // Java-only filter
            double rxz = Config.radiusXZ;
            double ry = Config.radiusY;
            Set<UUID> newAllowed = ConcurrentHashMap.newKeySet();
            List<AABB> boxes = new ArrayList<>(players.size());
            for (Player p : players) {
                // Each player's bounding box goes through m_82377_ with the horizontal radius on X
                // and Z and the vertical one on Y, e.g. 64, 32, 64 with the defaults.
                boxes.add(p.m_20191_().m_82377_(rxz, ry, rxz));
            }
            for (Mob mob : mobs) {
                AABB bb = mob.m_20191_();
                // A mob passes on the first player box that m_82381_ accepts with its own box;
                // with no players in the dimension there are no boxes, and only whitelisted mobs
                // pass.
                for (AABB box : boxes) {
                    if (box.m_82381_(bb)) {
                        newAllowed.add(mob.m_20148_());
                        break;
                    }
                }
                // whitelist always allowed
                if (isWhitelisted(mob)) {
                    newAllowed.add(mob.m_20148_());
                }
            }
            ALLOWED_PER_LEVEL.put(key(level), newAllowed);
            stats.lastComputedAllowed.set(newAllowed.size());
            stats.lastComputeNanos.set(0);
            return;
        }

        LevelBuffers buf = buffersFor(level);
        String dimKey = level.m_46472_().m_135782_().toString();
        int tick = level.m_7654_().m_129921_();
        // Must run before writing, since growth replaces the buffers, and grew tells the code
        // below to register the new ones.
        boolean grew = buf.ensureCapacity(level, mobs.size(), players.size());

        // Write entities into buffer: layout [N][posX f64[N]][posY f64[N]][posZ f64[N]][uuidMost u64[N]][uuidLeast u64[N]][whitelist u64[N]]
        ByteBuffer ebuf = buf.entities.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ebuf.clear();
        ebuf.putInt(mobs.size());
        for (Mob mob : mobs) ebuf.putDouble(mob.m_20185_());
        for (Mob mob : mobs) ebuf.putDouble(mob.m_20186_());
        for (Mob mob : mobs) ebuf.putDouble(mob.m_20189_());
        for (Mob mob : mobs) ebuf.putLong(mob.m_20148_().getMostSignificantBits());
        for (Mob mob : mobs) ebuf.putLong(mob.m_20148_().getLeastSignificantBits());
        // Each mob's type hash is computed the same way as the hashes Config pushes, so
        // whitelisted types carry one of those values; a null id writes 0.
        for (Mob mob : mobs) ebuf.putLong(getWhitelistHashFor(mob));

        // Write players into buffer: layout [M][posX f64[M]][posY f64[M]][posZ f64[M]]
        ByteBuffer pbuf = buf.players.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        pbuf.clear();
        // For 2 players: count at 0, X at 4, Y at 20, Z at 36, 52 bytes in all.
        pbuf.putInt(players.size());
        for (Player p : players) pbuf.putDouble(p.m_20185_());
        for (Player p : players) pbuf.putDouble(p.m_20186_());
        for (Player p : players) pbuf.putDouble(p.m_20189_());

        // Prepare out buffer header (clear count)
        ByteBuffer obuf = buf.out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        obuf.clear();
        // The count is zeroed first, so if filterShared writes nothing the read below finds zero
        // pairs.
        obuf.putInt(0);

        // The timing also covers re-registration when the buffers grew, not just the filter.
        long start = System.nanoTime();
        // if we just reallocated, re-register dimension buffers
        if (grew) {
            // filterShared gets only the dimension key, so buffers replaced by ensureCapacity
            // reach the native side only through this call; the first Rust-path pass for a
            // dimension always registers, because all capacities start at 0.
            RustBridge.registerBuffers(dimKey, buf.entities, buf.players, buf.out, buf.entitiesCap, buf.playersCap);
        }
        // The return value becomes the reported allowed count, while the UUIDs themselves are read
        // from the out buffer.
        int allowedCount = RustBridge.filterShared(dimKey, Config.radiusXZ, Config.radiusY, tick);
        long dur = System.nanoTime() - start;
        stats.lastComputeNanos.set(dur);

        // Build allowed set from out buffer: [K][UUID pairs, 16 bytes each]
        obuf = buf.out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // A fresh little-endian duplicate at offset 0 reads the count K, then K pairs of 16 bytes:
        // high bits first, then low bits.
        obuf.rewind();
        int count = obuf.getInt();
        Set<UUID> newAllowed = ConcurrentHashMap.newKeySet(count);
        for (int i=0;i<count;i++) {
            long most = obuf.getLong();
            long least = obuf.getLong();
            newAllowed.add(new UUID(most, least));
        }
        // Always allow whitelisted mobs regardless of Rust result
        for (Mob mob : mobs) {
            if (isWhitelisted(mob)) newAllowed.add(mob.m_20148_());
        }
        ALLOWED_PER_LEVEL.put(key(level), newAllowed);
        stats.lastComputedAllowed.set(allowedCount);
        // Stamping here makes onServerTick skip this dimension for the rest of the tick.
        stats.lastUpdateTick.set(tick);
    }

    // Per-level direct buffers reused across calls
    private static class LevelBuffers {
        /**
         * Capacities count records (mobs, players, UUID pairs), not bytes, and start at 0 so the
         * first ensureCapacity replaces every buffer.
         */
        int entitiesCap = 0;
        int playersCap = 0;
        int outPairsCap = 0; // capacity for out buffer in pairs; we allocate out as 4 + cap*16 for UUID pairs

        /**
         * Four-byte placeholders, room for only a count header, until ensureCapacity replaces
         * them.
         */
        ByteBuffer entities = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer players = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);

        boolean ensureCapacity(ServerLevel level, int entitiesNeeded, int playersNeeded) {
            boolean grew = false;
            // At least one record is reserved, so a dimension with zero mobs or players still gets
            // real buffers.
            int needEnt = Math.max(entitiesNeeded, 1);
            int needPl = Math.max(playersNeeded, 1);
            if (needEnt > entitiesCap) {
                // The first growth gives 512 records and later ones double unless the need is
                // larger: from 512 with 600 mobs, max(600, 1024) gives 1024, so 4 + 1024 * 48 =
                // 49156 bytes, 48 per mob for three doubles and three longs.
                entitiesCap = Math.max(needEnt, entitiesCap == 0 ? 512 : entitiesCap * 2);
                int bytes = 4 + entitiesCap * (8*3 + 8*2 + 8); // includes 8 bytes for whitelist hash
                entities = ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
                grew = true;
            }
            if (needPl > playersCap) {
                // Players start at 32 records of 24 bytes, so 4 + 32 * 24 = 772 bytes.
                playersCap = Math.max(needPl, playersCap == 0 ? 32 : playersCap * 2);
                int bytes = 4 + playersCap * (8*3);
                players = ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
                grew = true;
            }
            // out pairs capacity follows the entity count
            int needOut = Math.max(entitiesNeeded, 1);
            if (needOut > outPairsCap) {
                outPairsCap = Math.max(needOut, outPairsCap == 0 ? 512 : outPairsCap * 2);
                int bytes = 4 + outPairsCap * 16;
                out = ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
                grew = true;
            }
            // True if any of the three buffers was replaced, since the caller registers all three
            // together.
            return grew;
        }
    }

    // Helpers for whitelist
    private static boolean isWhitelisted(Mob mob) {
        // Looks up the mob type's id in the registry; Config matches it in lowercase form against
        // the whitelist.
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        return Config.isEntityWhitelisted(key);
    }

    private static long getWhitelistHashFor(Mob mob) {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        return Config.hashResourceLocation(key);
    }
}
