// Stand-in for Minecraft's `CommandSourceStack` (host): only the members this mod calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permission. Feedback is kept and, for a player, sent to them. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permission;
    private final String name;
    private final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permission, String name) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permission = permission;
        this.name = name;
    }

    public MinecraftServer m_81377_() { return server; } // getServer
    public ServerLevel m_81372_() { return level; } // getLevel
    public Vec3 m_81371_() { return position; } // getPosition
    public Entity m_81373_() { return entity; } // getEntity
    public String m_81368_() { return name; } // getTextName

    @Override
    public boolean m_6761_(int level) { return permission >= level; } // hasPermission

    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; } // getPlayer

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }

    /** sendSuccess: keeps the message and shows it to the player running the command. */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        feedback.add(text);
        if (entity instanceof ServerPlayer p) p.m_213846_(text);
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        feedback.add(message);
        if (entity instanceof ServerPlayer p) p.m_213846_(message);
    }

    /** Host side: every message this source was given. */
    public List<Component> feedback() { return Collections.unmodifiableList(feedback); }
}
