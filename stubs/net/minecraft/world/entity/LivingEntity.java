// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    /**
     * Concrete and without health, unlike Minecraft's abstract LivingEntity.
     */
    public LivingEntity(EntityType type, Level level, double x, double y, double z) {
        super(type, level, x, y, z);
    }
}
