// Stand-in for Minecraft's MinecraftServer: its levels, player list, tick count and the server tick.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceLocation, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    /** Makes one level per dimension name and becomes the current server. */
    public MinecraftServer(String... dimensions) {
        for (String name : dimensions) {
            ResourceLocation id = ResourceLocation.m_135820_(name);
            levels.put(id, new ServerLevel(this, new ResourceKey<>(id)));
        }
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    public int m_129921_() { return tickCount; }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public PlayerList m_6846_() { return playerList; }

    /** The level of that dimension name, or null. */
    public ServerLevel getLevel(String name) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        return id == null ? null : levels.get(id);
    }

    /** One server tick, in the host's order. */
    public void tickServer() {
        ModLoader.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        ModLoader.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
