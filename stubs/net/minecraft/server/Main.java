// Stand-in for the dedicated server's start: loads the mods, makes the overworld and the nether, loads
// the configs from ./config, registers the commands, then runs console lines from standard input until
// "stop" or end of input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModLoader;

public class Main {
    public static void main(String[] args) throws Exception {
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer("overworld", "the_nether");
        ModLoader.loadConfigs(Path.of("config"));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        ModLoader.FORGE_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack console = new CommandSourceStack(server.getLevel("overworld"), 4);
        System.out.println("Done. Lines: join <name> <x> <y> <z> [dimension], summon <type> <x> <y> <z> [dimension], "
                + "kill <type>, tick <n>, entities, stop, or a command such as etrust tickcount");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading ends at stop or at end of input. The server ticks only when a tick line asks for
        // it, unlike Minecraft's server, which ticks on its own clock while it reads console
        // input.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                run(server, dispatcher, console, line.trim());
            } catch (RuntimeException e) {
                System.out.println("Error in \"" + line.trim() + "\": " + e.getMessage());
            }
        }
    }

    private static void run(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher,
                            CommandSourceStack console, String line) {
        String[] w = line.split("\\s+");
        // join, summon, kill, tick and entities are handled here before the dispatcher is tried,
        // so a registered command with one of those names is never reached; Minecraft's server has
        // no join or entities command.
        switch (w[0]) {
            case "join" -> {
                ServerLevel level = level(server, w);
                level.addFreshEntity(new ServerPlayer(level, number(w, 2), number(w, 3), number(w, 4)));
                System.out.println(w[1] + " joined the game");
            }
            case "summon" -> {
                ResourceLocation type = ResourceLocation.m_135820_(w.length > 1 ? w[1] : "");
                if (type == null) throw new IllegalArgumentException("invalid entity type");
                ServerLevel level = level(server, w);
                level.addFreshEntity(new Mob(new EntityType(type), level, number(w, 2), number(w, 3), number(w, 4)));
            }
            case "kill" -> {
                ResourceLocation type = ResourceLocation.m_135820_(w.length > 1 ? w[1] : "");
                for (ServerLevel level : server.m_129785_()) {
                    for (Entity e : level.getEntities()) if (e instanceof Mob && e.m_6095_().id().equals(type)) level.removeEntity(e);
                }
            }
            case "tick" -> {
                for (int i = (int) number(w, 1); i > 0; i--) server.tickServer();
            }
            case "entities" -> {
                for (ServerLevel level : server.m_129785_()) {
                    for (Entity e : level.getEntities()) {
                        if (e instanceof Mob) System.out.printf("%s at %.1f %.1f %.1f in %s: ticked %d%n", e.m_6095_().id(),
                                e.m_20185_(), e.m_20186_(), e.m_20189_(), level.m_46472_().m_135782_(), e.tickCount);
                    }
                }
            }
            default -> dispatcher.execute(line, console);
        }
    }

    private static double number(String[] words, int index) {
        if (words.length <= index) throw new IllegalArgumentException("missing argument " + index);
        return Double.parseDouble(words[index]);
    }

    private static ServerLevel level(MinecraftServer server, String[] words) {
        String name = words.length > 5 ? words[5] : "overworld";
        ServerLevel level = server.getLevel(name);
        if (level == null) throw new IllegalArgumentException("unknown dimension " + name);
        return level;
    }
}
