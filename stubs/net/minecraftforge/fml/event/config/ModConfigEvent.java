// Stand-in for Forge's ModConfigEvent: posted on the mod bus once the mod's configs are loaded.
package net.minecraftforge.fml.event.config;

public class ModConfigEvent {
}
