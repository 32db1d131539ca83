// Stand-in for Minecraft's BuiltInRegistries: the entity type registry (type -> id).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public class BuiltInRegistries {
    public static final Registry<EntityType> f_256780_ = EntityType::id;
}
