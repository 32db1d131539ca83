// Stand-in for Minecraft's Entity: uuid, position, a 0.6 x 1.8 bounding box, type, level, removed
// flag and a counter of the ticks it ran.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final Level level;
    private final double x, y, z;
    private boolean removed;
    public int tickCount;

    public Entity(EntityType type, Level level, double x, double y, double z) {
        this.type = type;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Level m_9236_() { return level; }
    public UUID m_20148_() { return uuid; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public AABB m_20191_() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
    public EntityType m_6095_() { return type; }
    public boolean m_213877_() { return removed; }
    public void setRemoved() { removed = true; }

    public void tick() {
    }
}
