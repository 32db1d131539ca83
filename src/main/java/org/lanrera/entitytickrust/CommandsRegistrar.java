/*
 * Registers an `etrust` command tree with three subcommands that start or inspect the native
 * filtering side. statswindow loads RustBridge on demand and starts its window. ruststats and
 * tickcount first run a forced filter pass for the source's level through EntityTickController,
 * then read that level's stored diagnostics and send them back as one chat line. Each handler
 * returns 1 when it finishes and 0 when it cannot go on, and Brigadier passes that back as the
 * command result.
 */
package org.lanrera.entitytickrust;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens on the FORGE bus because RegisterCommandsEvent arrives there, not on the mod bus that
 * Config uses.
 */
@Mod.EventBusSubscriber(modid = "entitytickrust", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommandsRegistrar {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The requires predicate sits on the root literal, so all three subcommands inherit it,
        // and a source it rejects can run none of them.
        dispatcher.register(
                Commands.m_82127_("etrust")
                .requires(src -> src.m_6761_(2))
                // Open the Rust stats window
                .then(Commands.m_82127_("statswindow").executes(ctx -> {
                    // ensure library loaded
                    if (!RustBridge.isLoaded()) {
                        // Loading is attempted only when the library isn't loaded yet. If it still
                        // isn't, there is no window to start.
                        RustBridge.loadLibraryIfNeeded();
                    }
                    // The decision is read again from isLoaded rather than from the load call, so
                    // a library that is still missing ends the command with result 0 before
                    // startStatsWindow is reached.
                    if (!RustBridge.isLoaded()) {
                        ctx.getSource().m_288197_(() -> Component.m_237113_("[EntityTickRust] Rust библиотека не загружена"), false);
                        return 0;
                    }
                    // Reaching this point always reports success; whether a window already exists
                    // is left to startStatsWindow.
                    RustBridge.startStatsWindow();
                    ctx.getSource().m_288197_(()-> Component.m_237113_("[EntityTickRust] Окно статистики запущено (если ещё не было)."), false);
                    return 1;
                }))
                // Show most recent rust stats for current dimension
                .then(Commands.m_82127_("ruststats").executes(ctx -> {
                    ServerLevel level = ctx.getSource().m_81372_();
                    // Recomputes first, so the counters read below come from a pass run now rather
                    // than from the last scheduled tick.
                    EntityTickController.forceComputeForLevel(level);
                    // Built with the same expression computeAllowedForLevel passes to RustBridge,
                    // so the lookup uses the same dimension key string.
                    String dimKey = level.m_46472_().m_135782_().toString();
                    // Query last stats from Rust FFI if available
                    String rust = RustBridge.isLoaded()
                            ? RustBridge.getLastStatsFor(dimKey)
                            : "Rust библиотека не загружена";
                    // Printed as allowed over received, e.g. allowed=40/120 means 40 of 120 live
                    // tracked mobs in this level passed the filter.
                    int allowedJava = EntityTickController.getLastComputedAllowed(level);
                    int received = EntityTickController.getLastReceivedEntities(level);
                    int players = EntityTickController.getLastPlayerCount(level);
                    long nanos = EntityTickController.getLastComputeNanos(level);
                    // Nanoseconds to milliseconds: 1_234_567 ns becomes 1.234567 and prints as
                    // 1.235 with %.3f, while the Java-only path stores 0, which prints as 0.000.
                    double ms = nanos / 1_000_000.0;
                    ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                            "[EntityTickRust] Rust: %s | Java-level: allowed=%d/%d players=%d time=%.3f ms",
                            rust, allowedJava, received, players, ms)), false);
                    return 1;
                }))
                // Force compute and show last tick stats
                .then(Commands.m_82127_("tickcount").executes(ctx -> {
                    ServerLevel level = ctx.getSource().m_81372_();
                    // forceComputeForLevel leaves the mixin counter alone, so getLastMixinAllowed
                    // reads the count that LevelTickEvent END published for the last tick.
                    EntityTickController.forceComputeForLevel(level);
                    // After forced compute, read last stats
                    int mixinAllowedLast = EntityTickController.getLastMixinAllowed(level);
                    // The mixin count comes from the last completed tick, but these counters come
                    // from the pass just forced, so the two figures can differ if mobs joined or
                    // left in between.
                    int allowed = EntityTickController.getLastComputedAllowed(level);
                    int received = EntityTickController.getLastReceivedEntities(level);
                    int players = EntityTickController.getLastPlayerCount(level);
                    long nanos = EntityTickController.getLastComputeNanos(level);
                    double ms = nanos / 1_000_000.0;
                    ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                            "[EntityTickRust] Тик миксина: %d; разрешено: %d/%d; игроков: %d; расчёт: %.3f ms",
                            mixinAllowedLast, allowed, received, players, ms)), false);
                    return 1;
                }))
        );
    }
}
