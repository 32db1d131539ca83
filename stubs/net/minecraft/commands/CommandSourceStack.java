// Stand-in for Minecraft's CommandSourceStack: the level and permission of who runs a command; chat
// answers are printed.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {
    private final ServerLevel level;
    private final int permission;

    public CommandSourceStack(ServerLevel level, int permission) {
        this.level = level;
        this.permission = permission;
    }

    public ServerLevel m_81372_() { return level; }

    public boolean m_6761_(int required) { return permission >= required; }

    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        System.out.println(message.get().getString());
    }
}
