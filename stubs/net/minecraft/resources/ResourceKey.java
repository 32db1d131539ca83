// Stand-in for Minecraft's ResourceKey: a key named by its location (here, a dimension).
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation m_135782_) {
}
