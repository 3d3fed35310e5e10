// Stand-in for Minecraft's `MinecraftServer` (host): only the members this mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;

/**
 * The integrated server: its levels, players, data files, recipes and commands. Work handed to
 * {@link #execute} runs on the server thread at the start of the next tick.
 */
public class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final RecipeManager recipeManager = new RecipeManager();
    private final net.minecraft.world.level.storage.loot.LootDataManager lootData = new net.minecraft.world.level.storage.loot.LootDataManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final StructureTemplateManager templates = new StructureTemplateManager();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager = new ResourceManager(List.of());
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean pvp = true;

    public MinecraftServer(Path worldFolder) { this.worldFolder = worldFolder; }

    /** Host side: the folder this world saves into. */
    public Path worldFolder() { return worldFolder; }

    /** Host side: adds a level. */
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    /** Host side: the data files the server reads. */
    public void setResourceManager(ResourceManager manager) { this.resourceManager = manager; }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); } // getLevel
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld
    public Iterable<ServerLevel> m_129785_() { return Collections.unmodifiableCollection(levels.values()); } // getAllLevels
    public PlayerList m_6846_() { return playerList; } // getPlayerList
    public GameProfileCache m_129927_() { return profileCache; } // getProfileCache
    public RegistryAccess m_206579_() { return registryAccess; } // registryAccess
    public RecipeManager m_129894_() { return recipeManager; } // getRecipeManager
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() { return lootData; } // getLootData
    public ResourceManager m_177941_() { return resourceManager; } // getResourceManager
    public ServerScoreboard m_129896_() { return scoreboard; } // getScoreboard
    public StructureTemplateManager m_236738_() { return templates; } // getStructureManager
    public Commands m_129892_() { return commands; } // getCommands
    public boolean m_129799_() { return pvp; } // isPvpAllowed
    public void m_129997_(boolean allowed) { this.pvp = allowed; } // setPvpAllowed
    public int m_129921_() { return tickCount; } // getTickCount

    /** createCommandSourceStack: the server's own console source at the overworld spawn. */
    public CommandSourceStack m_129893_() {
        ServerLevel level = m_129783_();
        return new CommandSourceStack(this, level, level == null ? Vec3.f_82478_ : Vec3.m_82539_(level.m_220360_()), null, 4, "Server");
    }

    public boolean m_18695_() { return Thread.currentThread() == serverThread; } // isSameThread

    /** execute: runs the task now when on the server thread, else queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    /** Host side: marks the calling thread as the server thread. */
    public void claimThread() { this.serverThread = Thread.currentThread(); }

    /** tickServer: runs queued work, then ticks every level once. */
    public void m_5705_(BooleanSupplier hasTime) {
        tickCount++;
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) break;
            task.run();
        }
        for (ServerLevel level : List.copyOf(levels.values())) level.m_8793_(hasTime);
    }

    /** Host side: saves every level's data. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
    }

}
