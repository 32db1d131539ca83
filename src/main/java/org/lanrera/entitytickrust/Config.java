/*
 * Holds the mod's tuning values, two radii and a whitelist of entity type ids, read from a
 * ForgeConfigSpec whenever ModConfigEvent fires on the mod bus. onLoad copies the radii into plain
 * static fields. It also rebuilds the whitelist twice over: as a lowercase string set for Java
 * lookups and as an array of 64-bit FNV-1a hashes for the native filter. The hashes reach
 * RustBridge only through pushWhitelistToRustIfDirty, which EntityTickController also calls before
 * each filter pass, so a whitelist loaded before the library is sent once the library is up.
 */
package org.lanrera.entitytickrust;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = "entitytickrust",
                        bus = Mod.EventBusSubscriber.Bus.MOD)
public class Config {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Kept between 1 and 1024 with a default of 64; the one value applies to both X and Z.
     */
    private static final ForgeConfigSpec.DoubleValue RADIUS_XZ = BUILDER
            .comment("Horizontal radius (XZ) for entity ticking around players")
            .defineInRange("radiusXZ", 64.0, 1.0, 1024.0);

    private static final ForgeConfigSpec.DoubleValue RADIUS_Y = BUILDER
            .comment("Vertical radius (Y) for entity ticking around players")
            .defineInRange("radiusY", 32.0, 1.0, 512.0);

    /**
     * The validator accepts only String elements; an empty list is allowed and means no type is
     * whitelisted.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> WHITELIST = BUILDER
            .comment("List of entity type resource locations (e.g. minecraft:villager) that should always be allowed by the Rust filter.")
            .defineListAllowEmpty(List.of("whitelist"), List::of, o -> o instanceof String);

    /**
     * Static initializers run top to bottom, so SPEC has to stay below every define call to
     * include them.
     */
    static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * Plain copies of the spec values, read on every pass by EntityTickController; both stay 0.0
     * until the first onLoad.
     */
    public static double radiusXZ;
    public static double radiusY;

    // Normalized whitelist storage for fast lookups
    private static Set<String> whitelist = new LinkedHashSet<>();
    // FNV-1a 64-bit hashes for the current whitelist, and dirty flag to push to Rust
    private static long[] whitelistHashes = new long[0];
    /**
     * Starts true so the first push goes out once the library is loaded; volatile so the thread
     * that pushes sees the flag set by onLoad.
     */
    private static volatile boolean whitelistDirty = true;

    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        radiusXZ = RADIUS_XZ.get();
        radiusY = RADIUS_Y.get();
        // build whitelist set
        LinkedHashSet<String> set = new LinkedHashSet<>();
        List<Long> hashes = new ArrayList<>();
        // Nulls, blank strings and entries the parse returns null for are dropped, and each kept
        // id is lowercased so that isEntityWhitelisted matches it.
        for (Object o : WHITELIST.get()) {
            if (o == null) continue;
            String s = o.toString().trim();
            if (s.isEmpty()) continue;
            // normalize resource location format
            ResourceLocation rl = ResourceLocation.m_135820_(s);
            if (rl != null) {
                String norm = rl.toString().toLowerCase();
                set.add(norm);
                hashes.add(fnv1a64(norm));
            }
        }
        // Both fields get new objects rather than being changed in place, then the flag is raised
        // for the push below.
        whitelist = set;
        whitelistHashes = hashes.stream().mapToLong(Long::longValue).toArray();
        whitelistDirty = true;
        // push to Rust if the library is loaded
        pushWhitelistToRustIfDirty();
    }

    // Public API for controller/Rust sync
    public static boolean isEntityWhitelisted(ResourceLocation id) {
        // A null id is never whitelisted; the id is lowercased to match the normalized strings in
        // the set.
        if (id == null) return false;
        return whitelist.contains(id.toString().toLowerCase());
    }

    public static Set<String> getWhitelistSnapshot() {
        // Returns an unmodifiable copy, so callers cannot change the live set; Set.copyOf does not
        // keep insertion order.
        return Set.copyOf(whitelist);
    }

    public static long hashResourceLocation(ResourceLocation id) {
        // Uses the same lowercase form and hash as onLoad, so a whitelisted type hashes to one of
        // the pushed values; null gives 0, which fnv1a64 never returns.
        if (id == null) return 0L;
        return fnv1a64(id.toString().toLowerCase());
    }

    public static void pushWhitelistToRustIfDirty() {
        // If the library is not loaded the flag stays set and a later call retries; it is cleared
        // only after updateWhitelist returns.
        if (!whitelistDirty) return;
        if (!RustBridge.isLoaded()) return;
        RustBridge.updateWhitelist(whitelistHashes);
        whitelistDirty = false;
    }

    private static long fnv1a64(String s) {
        // Standard FNV-1a 64-bit offset basis and prime: each byte is XORed in before the
        // multiply, and overflow simply wraps.
        long hash = 0xcbf29ce484222325L;
        final long prime = 0x100000001b3L;
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            // Masking with 0xff treats the byte as unsigned, e.g. byte -61 is mixed in as 195.
            hash ^= (b & 0xffL);
            hash *= prime;
        }
        // avoid zero to keep 0 reserved as "no id"
        if (hash == 0L) hash = 1L;
        return hash;
    }
}
