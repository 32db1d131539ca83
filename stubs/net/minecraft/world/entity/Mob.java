// Stand-in for Minecraft's Mob: its tick(), the mixin's target, counts the ticks that ran.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType type, Level level, double x, double y, double z) {
        super(type, level, x, y, z);
    }

    @Override
    public void tick() {
        tickCount++;
    }
}
