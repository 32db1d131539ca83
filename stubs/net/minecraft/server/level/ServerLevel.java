// Stand-in for Minecraft's ServerLevel: its entities and players, its server, and the level tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoader;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer m_7654_() { return server; }

    public List<ServerPlayer> m_6907_() {
        return entities.stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    public List<Entity> getEntities() { return List.copyOf(entities); }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
        if (entity instanceof ServerPlayer player) server.m_6846_().m_11314_().add(player);
        // The entity is added before the join event is posted, and cancelling the event changes
        // nothing here, unlike Forge, where a cancelled join keeps the entity out.
        ModLoader.FORGE_BUS.post(new EntityJoinLevelEvent(entity, this));
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        server.m_6846_().m_11314_().remove(entity);
        entity.setRemoved();
        ModLoader.FORGE_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public void tick() {
        ModLoader.FORGE_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this));
        for (Entity entity : getEntities()) entity.tick();
        ModLoader.FORGE_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this));
    }
}
