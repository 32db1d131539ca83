// Stand-in for Forge's EntityEvent: an entity and the level it joins or leaves.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityEvent {
    private final Entity entity;
    private final Level level;

    public EntityEvent(Entity entity, Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() { return entity; }
    public Level getLevel() { return level; }
}
