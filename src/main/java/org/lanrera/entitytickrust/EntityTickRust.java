package org.lanrera.entitytickrust;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Constructed by Forge. Registers the COMMON config, whose load event fills Config's radii and
 * whitelist.
 */
@Mod("entitytickrust")
public class EntityTickRust {
    public EntityTickRust() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }
}
