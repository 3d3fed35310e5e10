// The start's running game: one integrated server (one overworld, one player) and the client beside it in the
// same process, wired the way the host wires them; ticks and commands are run through it.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A started game. {@link #tick} runs game ticks (server, then client), {@link #command} runs a
 * command as the player, {@link #stop} stops the server. Made by {@link Start#boot}.
 */
public final class Boot {
    private static final IEventBus GAME = MinecraftForge.EVENT_BUS;
    private static final BooleanSupplier HAS_TIME = () -> true;

    private final Start.Loaded loaded;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final Minecraft minecraft = Minecraft.m_91087_();
    private final ClientLevel clientLevel;
    private final LocalPlayer localPlayer;
    private final Resources.Report data;
    private final List<Component> chat = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private int delivered;
    private boolean stopped;

    Boot(Start.Loaded loaded, Path worldDir) {
        this.loaded = loaded;
        server = new MinecraftServer(worldDir);
        server.claimThread();
        ServerLifecycleHooks.setCurrentServer(server);
        level = new ServerLevel(server, Level.f_46428_, Level.overworldType(), worldDir.resolve("data"));
        server.addLevel(level);
        post(new ServerAboutToStartEvent(server));

        // The server's data: commands, then tags, recipes and the mods' reload listeners.
        ResourceManager resources = Resources.dataOnClassPath();
        server.setResourceManager(resources);
        post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        post(reload);
        Resources.Report[] read = {null};
        Start.step(errors, "loading the server data", () -> read[0] = Resources.loadData(server, resources, reload.getListeners()));
        data = read[0];
        Start.step(errors, "loading the server configs", () -> ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig")));

        post(new LevelEvent.Load(level));
        Start.step(errors, "validating the forced chunks", () -> ForgeChunkManager.validateTickets(level));
        post(new ServerStartingEvent(server));
        post(new ServerStartedEvent(server));

        // The player joins, on the server and on the client.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(java.nio.charset.StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, level, profile);
        server.m_6846_().join(player);
        clientLevel = new ClientLevel(level);
        localPlayer = new LocalPlayer(clientLevel, profile);
        wireClient();
        post(new OnDatapackSyncEvent(server.m_6846_(), player, List.of(player)));
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
        for (String e : errors) System.err.println("[start] starting error: " + e);
    }

    /** Posts a start-up event on the game bus; a failing listener is kept (and printed) and the start goes on. */
    private void post(net.minecraftforge.eventbus.api.Event event) {
        Start.step(errors, event.getClass().getName().replaceFirst(".*\\.", ""), () -> GAME.post(event));
    }

    /** The client beside the server: its level and player, and its links to the server side. */
    private void wireClient() {
        minecraft.f_91073_ = clientLevel;
        minecraft.f_91074_ = localPlayer;
        minecraft.m_91152_(null);
        NetworkRegistry.setLocalPlayer(() -> player);
        NetworkRegistry.setClientPresent(true);
        minecraft.f_91072_.link(new MultiPlayerGameMode.ServerLink() {
            @Override
            public void clickMenuButton(int containerId, int buttonId) {
                AbstractContainerMenu menu = player.f_36096_;
                if (menu.f_38840_ == containerId && menu.m_6366_(player, buttonId)) menu.m_38946_();
            }

            @Override
            public void clickSlot(int containerId, int slotId, int button, ClickType type) {
                AbstractContainerMenu menu = player.f_36096_;
                if (menu.f_38840_ != containerId) return;
                menu.m_150399_(slotId, button, type, player);
                menu.m_38946_();
            }
        });
        minecraft.m_91403_().link(packet -> {
            if (packet instanceof ServerboundSignUpdatePacket sign
                    && level.m_7702_(sign.m_134652_()) instanceof SignBlockEntity entity) {
                List<FilteredText> lines = new ArrayList<>();
                for (String line : sign.m_134660_()) lines.add(new FilteredText(line, line));
                entity.m_277134_(player, sign.m_276915_(), lines);
            }
        });
        localPlayer.linkClose(() -> {
            if (player.f_36096_ != player.f_36095_) player.m_6915_();
        });
        NetworkHooks.setClientOpener((windowId, type, title, extraData) -> {
            AbstractContainerMenu serverMenu = player.f_36096_;
            AbstractContainerMenu clientMenu = type.create(windowId, localPlayer.m_150109_(), extraData);
            MenuScreens.open(type, clientMenu, title);
            localPlayer.f_36096_ = clientMenu;
            serverMenu.m_150416_(new Mirror(clientMenu));
        });
        Screen.onInit((screen, before) -> GAME.post(before
                ? new ScreenEvent.Init.Pre(screen, screen.m_6702_(), screen::addListener, screen::removeListener)
                : new ScreenEvent.Init.Post(screen, screen.m_6702_(), screen::addListener, screen::removeListener)));
        minecraft.m_91106_().setBeforePlay(sound -> {
            PlaySoundEvent event = new PlaySoundEvent(String.valueOf(sound.m_7904_()), sound);
            GAME.post(event);
            return event.getSound();
        });
    }

    /** Carries a server menu's slots, carried stack and data values to the client's menu. */
    private record Mirror(AbstractContainerMenu client) implements ContainerSynchronizer {
        @Override
        public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            for (int i = 0; i < items.size(); i++) m_142074_(menu, i, items.get(i));
            client.m_142503_(carried.m_41777_());
            for (int i = 0; i < data.length; i++) m_142145_(menu, i, data[i]);
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            if (slot < client.f_38839_.size()) client.m_182406_(slot, stack.m_41777_());
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack carried) {
            client.m_142503_(carried.m_41777_());
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int index, int value) {
            client.m_7511_(index, value);
        }
    }

    // ---- playing ---------------------------------------------------------------------------

    /**
     * Runs n game ticks: the server's tick (server and level tick events around it; each player's
     * tick posts its own PlayerTickEvents), then the client's.
     */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            GAME.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, HAS_TIME, server));
            for (ServerLevel l : server.m_129785_()) GAME.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, l, HAS_TIME));
            server.m_5705_(HAS_TIME);
            for (ServerLevel l : server.m_129785_()) GAME.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, l, HAS_TIME));
            GAME.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, HAS_TIME, server));
            clientTick();
        }
    }

    /**
     * One client tick: the client sees where the server put the player, gets its messages, ticks
     * its screen. The local player is not ticked as an entity (the server's player is the one that
     * moves and uses menus); its PlayerTickEvents are posted here.
     */
    private void clientTick() {
        GAME.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        localPlayer.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        if (localPlayer.f_36096_ != localPlayer.f_36095_ && player.f_36096_.f_38840_ != localPlayer.f_36096_.f_38840_) {
            // The server closed the menu: so does the client.
            localPlayer.f_36096_ = localPlayer.f_36095_;
            minecraft.m_91152_(null);
        }
        List<Component> messages = player.messages();
        for (; delivered < messages.size(); delivered++) {
            ClientChatReceivedEvent.System event = new ClientChatReceivedEvent.System(messages.get(delivered), false);
            if (!GAME.post(event) && event.getMessage() != null) chat.add(event.getMessage());
        }
        KeyConflictContext.screenOpen = minecraft.f_91080_ != null;
        minecraft.tick();
        GAME.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, clientLevel, HAS_TIME));
        GAME.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, localPlayer, LogicalSide.CLIENT));
        GAME.post(new MovementInputUpdateEvent(localPlayer, localPlayer.f_108618_));
        GAME.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, localPlayer, LogicalSide.CLIENT));
        GAME.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, clientLevel, HAS_TIME));
        GAME.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Runs a command as the player (a leading '/' is allowed), with the permission of a
     * single-player world with cheats on. Returns the messages the player got while it ran.
     */
    public List<Component> command(String command) {
        int before = player.messages().size();
        CommandSourceStack source = new CommandSourceStack(server, player.m_284548_(), player.m_20182_(), player, 4, player.m_36316_().getName());
        server.m_129892_().m_230957_(source, command.strip());
        return List.copyOf(player.messages().subList(before, player.messages().size()));
    }

    /**
     * A mouse press on the open screen, as the host's mouse handler passes it on: Forge's Pre
     * event (cancelled: the screen never sees it), the screen's mouseClicked, then the Post event.
     * Answers whether the press was taken.
     */
    public boolean click(double x, double y, int button) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return false;
        if (GAME.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) return true;
        boolean handled = screen.m_6375_(x, y, button);
        GAME.post(new ScreenEvent.MouseButtonPressed.Post(screen, x, y, button, handled));
        return handled;
    }

    /** Draws the open screen once (Forge's Render.Pre and Post around it); answers the graphics drawn on. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        Screen screen = minecraft.f_91080_;
        if (screen == null) return graphics;
        float partialTick = minecraft.m_91296_();
        if (!GAME.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partialTick))) {
            screen.m_88315_(graphics, mouseX, mouseY, partialTick);
            GAME.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
        }
        return graphics;
    }

    /** Stops the game: the player leaves, the server stops, the world is saved. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        post(new ServerStoppingEvent(server));
        for (ServerLevel l : server.m_129785_()) post(new LevelEvent.Unload(l));
        server.saveAll();
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        NetworkHooks.setClientOpener(null);
        minecraft.m_91152_(null);
        minecraft.f_91073_ = null;
        minecraft.f_91074_ = null;
    }

    // ---- what the tests read ---------------------------------------------------------------

    public MinecraftServer server() { return server; }

    public ServerLevel level() { return level; }

    public ServerPlayer player() { return player; }

    public Minecraft minecraft() { return minecraft; }

    public ClientLevel clientLevel() { return clientLevel; }

    public LocalPlayer localPlayer() { return localPlayer; }

    /** The mods as loaded. */
    public Start.Loaded loaded() { return loaded; }

    /** The mod instances by id, in loading order. */
    public Map<String, Object> mods() { return loaded.mods(); }

    /** Errors met while loading the mods and starting the server (each also printed). */
    public List<String> errors() {
        List<String> all = new ArrayList<>(loaded.errors());
        all.addAll(errors);
        return all;
    }

    /** What the server's data load read. */
    public Resources.Report data() { return data; }

    /** The messages the client's chat shows (after ClientChatReceivedEvent). */
    public List<Component> chat() { return List.copyOf(chat); }

    public boolean stopped() { return stopped; }
}
