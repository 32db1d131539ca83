// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public Player(Level level, double x, double y, double z) {
        // Concrete and without a game profile, unlike Minecraft's abstract Player.
        super(new EntityType(new ResourceLocation("minecraft", "player")), level, x, y, z);
    }
}
