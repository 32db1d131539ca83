// Stand-in for Forge's ModLoadingContext: config registration of the mod being constructed.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() { return INSTANCE; }

    /** The config file is named "modid-type.toml", as in Forge. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModLoader.CONFIGS.put(ModLoader.activeModId + "-" + type.name().toLowerCase() + ".toml", spec);
    }
}
