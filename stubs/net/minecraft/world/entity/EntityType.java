// Stand-in for Minecraft's EntityType: a type known by its id.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;

public record EntityType(ResourceLocation id) {
}
