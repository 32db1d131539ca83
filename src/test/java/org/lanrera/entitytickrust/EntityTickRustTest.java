/*
 * Exercises the mod end to end against the server stubs: each test writes a TOML config, loads the
 * mod through ModLoader, builds a world with one player and a few mobs, ticks the server and
 * checks which mobs may tick. Tests call loadConfig before world(), so its single tick already
 * filters with those radii and that whitelist. commands() registers the mod's commands afresh on a
 * new dispatcher for each call and captures what they print. Stdout, stdin and RustBridge's static
 * loaded flag are process-wide, so every test that swaps one restores it in a finally block for
 * the tests after it.
 */
package org.lanrera.entitytickrust;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Runs with the host's agent (Mixin applied) in target/, where the host reads config/. */
class EntityTickRustTest {
    /**
     * A TOML string literal, quotes included, that loadConfig splices into the whitelist array as
     * its only entry.
     */
    static final String VILLAGER = "\"minecraft:villager\"";

    /** Writes the config file with radiusXZ 16, radiusY 8 and that whitelist, and loads the mod as the host does. */
    static void loadConfig(String whitelist) throws Exception {
        // The path is relative to the working directory, which the class comment puts in target/;
        // createDirectories does nothing if config/ already exists.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/entitytickrust-common.toml"),
                "radiusXZ = 16\nradiusY = 8\nwhitelist = [" + whitelist + "]\n");
        // Mods are loaded before their configs, the same order Main uses, so the COMMON spec is
        // registered by the time loadConfigs reads the file.
        ModLoader.loadMods();
        ModLoader.loadConfigs(Path.of("config"));
    }

    /**
     * The server and overworld, plus the four mobs that assertFiltered checks: near, far and
     * villager in the overworld, and nether alone in the nether.
     */
    record World(MinecraftServer server, ServerLevel overworld, Mob near, Mob far, Mob villager, Mob nether) { }

    /** A player at 0 64 0, a zombie near him, a zombie and a villager far away, a zombie in the nether; one tick. */
    static World world() {
        MinecraftServer server = new MinecraftServer("overworld", "the_nether");
        ServerLevel overworld = server.getLevel("overworld");
        // This is the only player, and he is in the overworld, so nothing in the nether is near a
        // player.
        overworld.addFreshEntity(new ServerPlayer(overworld, 0, 64, 0));
        // With radiusXZ 16, the zombie at 5 5 is in range of the player at 0 0, while the mobs at
        // 100 100 and 100 -100 are not; of those two, only the villager is kept by the whitelist.
        World world = new World(server, overworld, mob(overworld, "zombie", 5, 5), mob(overworld, "zombie", 100, 100),
                mob(overworld, "villager", 100, -100), mob(server.getLevel("the_nether"), "zombie", 0, 0));
        // One tick runs before the world is returned, so the stats and allowed answers the tests
        // read come from tick 1.
        server.tickServer();
        return world;
    }

    static Mob mob(ServerLevel level, String type, double x, double z) {
        Mob mob = new Mob(new EntityType(new ResourceLocation("minecraft", type)), level, x, 64, z);
        level.addFreshEntity(mob);
        return mob;
    }

    /**
     * These are the answers expected with radiusXZ 16 and the villager whitelisted; the nether
     * zombie at 0 0 is refused because its level has no player.
     */
    static void assertFiltered(World world) {
        assertTrue(EntityTickController.isTickAllowed(world.near()));
        assertTrue(EntityTickController.isTickAllowed(world.villager()));
        assertFalse(EntityTickController.isTickAllowed(world.far()));
        assertFalse(EntityTickController.isTickAllowed(world.nether()));
    }

    static String output(Executable action) throws Throwable {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8 let the non-ASCII replies compare exactly as they are written.
        System.setOut(new PrintStream(bytes, true, UTF_8));
        try {
            action.execute();
        } finally {
            // Restored in finally, so a failing action does not leave later tests printing into
            // this buffer.
            System.setOut(stdout);
        }
        return bytes.toString(UTF_8);
    }

    /** Runs commands in that level with that permission level (4: the console), with the commands the mod registers. */
    static String commands(ServerLevel level, int permission, String... lines) throws Throwable {
        // Each call gets a new dispatcher, filled by posting RegisterCommandsEvent, so commands
        // from an earlier call are never reused.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        ModLoader.FORGE_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack source = new CommandSourceStack(level, permission);
        return output(() -> {
            // Lines run in order; the first one that fails throws out of output, skipping the
            // rest, and stdout is restored first.
            for (String line : lines) dispatcher.execute(line, source);
        });
    }

    @Test
    void configIsReadAndItsWhitelistNormalised() throws Exception {
        // The expected snapshot shows the normalisation: the padded mixed-case id is trimmed and
        // lowercased, and the empty and invalid entries are dropped.
        loadConfig("\" Minecraft:Villager \", \"\", \"Not Valid!\"");
        assertEquals(16, Config.radiusXZ);
        assertEquals(8, Config.radiusY);
        assertEquals(Set.of("minecraft:villager"), Config.getWhitelistSnapshot());
    }

    @Test
    void nativeFilterAllowsNearAndWhitelistedMobs() throws Exception {
        loadConfig(VILLAGER);
        assertTrue(RustBridge.isLoaded());
        World world = world();
        assertFiltered(world);
        // The overworld has three mobs, and the player is not counted among them; the near zombie
        // and the villager are allowed.
        assertTrue(RustBridge.getLastStatsFor("minecraft:overworld").startsWith("tick=1 allowed=2/3 players=1 whitelisted=1 time="));
        assertTrue(RustBridge.getLastStats().startsWith("minecraft:the_nether: tick=1 allowed=0/1"));

        // Removing the near zombie and clearing the whitelist leaves far and villager, both out of
        // range, so the next tick allows 0 of 2.
        world.overworld().removeEntity(world.near());
        loadConfig("");
        world.server().tickServer();
        assertEquals(2, EntityTickController.getLastReceivedEntities(world.overworld()));
        assertTrue(RustBridge.getLastStatsFor("minecraft:overworld").startsWith("tick=2 allowed=0/2 players=1 whitelisted=0"));
    }

    @Test
    void javaFilterGivesTheSameAnswer() throws Exception {
        loadConfig(VILLAGER);
        // With RustBridge's private static loaded flag set to false, the same assertFiltered
        // expectations must hold; finally sets it back so later tests see the library as loaded.
        Field loaded = RustBridge.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        try {
            assertFiltered(world());
        } finally {
            loaded.set(null, true);
        }
    }

    @Test
    void anErrorWhileFilteringLetsEveryMobTick() throws Exception {
        loadConfig(VILLAGER);
        World world = world();
        // A mob without a type makes the type lookup throw inside the compute.
        world.overworld().addFreshEntity(new Mob(null, world.overworld(), 300, 64, 300));
        world.server().tickServer();
        assertTrue(EntityTickController.isTickAllowed(world.far()));
        // All four overworld mobs, the typeless one included, count as allowed after the failure,
        // so far is allowed too.
        assertEquals(4, EntityTickController.getLastComputedAllowed(world.overworld()));
    }

    @Test
    void libraryLoadingGoesOnForAClassWithoutACodeSourceLocation() throws Exception {
        assertTrue(RustBridge.isLoaded());
        // These are the class's own bytes. They are defined again in a child loader below, so the
        // static initialiser runs a second time in a separate class.
        byte[] bytes = RustBridge.class.getResourceAsStream("RustBridge.class").readAllBytes();
        // Defined without a protection domain, so its code source has no location.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            { defineClass(RustBridge.class.getName(), bytes, 0, bytes.length); }
        };
        // Initialising the class runs its static loading code; the test passes if this throws
        // nothing.
        Class.forName(RustBridge.class.getName(), true, loader);
    }

    @Test
    void mixinCancelsTheTicksOfFarMobs() throws Exception {
        loadConfig(VILLAGER);
        World world = world();
        // world() has already ticked once, so four more ticks make five for each mob that is
        // allowed throughout.
        for (int i = 0; i < 4; i++) world.server().tickServer();
        assertEquals(5, world.near().tickCount);
        assertEquals(5, world.villager().tickCount);
        assertEquals(0, world.far().tickCount);
        // A second player at the far zombie's spot brings it into range, and the very next tick
        // already lets it run.
        world.overworld().addFreshEntity(new ServerPlayer(world.overworld(), 100, 64, 100));
        world.server().tickServer();
        assertEquals(1, world.far().tickCount);
    }

    @Test
    void commandsReportTheLevelsFigures() throws Throwable {
        loadConfig(VILLAGER);
        ServerLevel overworld = world().overworld();
        // Permission 4 is the console's level; the output of both commands ends up in one captured
        // string.
        String out = commands(overworld, 4, "etrust tickcount", "etrust ruststats");
        assertTrue(out.contains("Тик миксина: 2; разрешено: 2/3; игроков: 1;"), out);
        assertTrue(out.contains("Rust: tick=1 allowed=2/3 players=1 whitelisted=1"), out);
        assertTrue(out.contains("Java-level: allowed=2/3 players=1 time="), out);
        // With permission 0, the stub dispatcher rejects the command by throwing
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> commands(overworld, 0, "etrust tickcount"));
    }

    @Test
    void consoleRunsPipedLinesUntilEndOfInput() throws Throwable {
        loadConfig(VILLAGER);
        InputStream stdin = System.in;
        // Main builds its own server. After three ticks, the zombie at 5 64 5 near Steve has
        // ticked 3 times and the one at 100 64 100 not at all.
        System.setIn(new ByteArrayInputStream(("join Steve 0 64 0\nsummon zombie 5 64 5\nsummon zombie 100 64 100\n"
                + "tick 3\nentities\netrust tickcount\nnonsense\n").getBytes(UTF_8)));
        try {
            String out = output(() -> Main.main(new String[0]));
            assertTrue(out.contains("minecraft:zombie at 5.0 64.0 5.0 in minecraft:overworld: ticked 3"), out);
            assertTrue(out.contains("minecraft:zombie at 100.0 64.0 100.0 in minecraft:overworld: ticked 0"), out);
            assertTrue(out.contains("Тик миксина: 1; разрешено: 1/2; игроков: 1;"), out);
            // Main catches the dispatcher's error and prints it, then reaches the end of input and
            // returns.
            assertTrue(out.contains("Unknown or incomplete command: nonsense"), out);
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    void statsWindowOpensOnce() throws Throwable {
        // Without an X display the test is skipped, not failed.
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display: run under xvfb-run");
        ServerLevel overworld = world().overworld();
        assertTrue(commands(overworld, 4, "etrust statswindow").contains("Окно статистики запущено"));
        // Polls up to 50 times at 200 ms each, about 10 s in all, for the window to appear.
        for (int i = 0; i < 50 && windows() == 0; i++) Thread.sleep(200);
        assertEquals(1, windows());
        // A second command must not open another window; after a one-second wait there must still
        // be exactly one.
        commands(overworld, 4, "etrust statswindow");
        Thread.sleep(1000);
        assertEquals(1, windows());
    }

    static long windows() throws Exception {
        Process xwininfo = new ProcessBuilder("xwininfo", "-root", "-tree").start();
        // Counts the tree lines whose quoted window name is exactly that title.
        return new String(xwininfo.getInputStream().readAllBytes(), UTF_8).lines()
                .filter(line -> line.contains("\"EntityTickRust stats\"")).count();
    }
}
