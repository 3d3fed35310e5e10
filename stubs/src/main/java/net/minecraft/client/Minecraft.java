// Stand-in for Minecraft's `Minecraft` (host): only the members this mod calls.
package net.minecraft.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.HitResult;

/**
 * The client. The host sets its level, player, game mode and connection, and opens screens
 * through setScreen; the parts the mod asks for (sounds, models, fonts, buffers) are plain
 * holders that draw and play nothing.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private static Modifiers modifiers = new Modifiers(false, false, false);

    public ClientLevel f_91073_; // level
    public LocalPlayer f_91074_; // player
    public MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode(); // gameMode (the host links it to the server side)
    public Screen f_91080_; // screen
    public final Options f_91066_ = new Options(); // options
    public final Font f_91062_ = Font.plain(); // font
    public HitResult f_91077_; // hitResult
    private ClientPacketListener connection = new ClientPacketListener();
    private ResourceManager resourceManager;
    private boolean paused;
    private float frameTime;
    private int guiWidth = 480;
    private int guiHeight = 270;

    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final LanguageManager languageManager = new LanguageManager();
    private final Map<ResourceLocation, Map<ResourceLocation, TextureAtlasSprite>> atlases = new HashMap<>();

    protected Minecraft() {
    }

    public static Minecraft m_91087_() { // getInstance
        return INSTANCE;
    }

    // ---- host side -------------------------------------------------------------------------

    /** The shift/control/alt keys the host says are held. */
    public record Modifiers(boolean shift, boolean control, boolean alt) {
    }

    public static Modifiers heldModifiers() {
        return modifiers;
    }

    /** Host: which modifier keys are held. */
    public static void holdModifiers(boolean shift, boolean control, boolean alt) {
        modifiers = new Modifiers(shift, control, alt);
    }

    /** Host: sets the client's connection. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Host: sets the resources the client reads. */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Host: pauses or resumes the client. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Host: the fraction of a tick the current frame is at. */
    public void setFrameTime(float frameTime) {
        this.frameTime = frameTime;
    }

    /** Host: the size screens are laid out at. */
    public void setGuiSize(int width, int height) {
        this.guiWidth = width;
        this.guiHeight = height;
        if (f_91080_ != null) f_91080_.m_6574_(this, width, height);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Host, once per client tick: ticks the open screen and the sounds. */
    public void tick() {
        if (f_91080_ != null) f_91080_.m_86600_();
        soundManager.m_120389_(paused);
    }

    /** The tooltip lines of an item: its name, then the lines its item adds. */
    public List<Component> tooltipOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return List.of();
        List<Component> lines = new java.util.ArrayList<>();
        lines.add(stack.m_41786_());
        stack.m_41720_().m_7373_(stack, f_91073_, lines, TooltipFlag.f_256752_);
        return lines;
    }

    /** The client's resource files: every `assets/<namespace>/<path>` on the class path (later entries win). */
    private static final class Assets extends ResourceManager {
        private final List<java.nio.file.Path> roots = new java.util.ArrayList<>();

        Assets() {
            super(List.of());
            for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
                if (entry.isEmpty()) continue;
                java.nio.file.Path path = java.nio.file.Path.of(entry);
                try {
                    if (java.nio.file.Files.isDirectory(path.resolve("assets"))) {
                        roots.add(path);
                    } else if (entry.endsWith(".jar") && java.nio.file.Files.isRegularFile(path)) {
                        java.nio.file.FileSystem jar = java.nio.file.FileSystems.newFileSystem(path);
                        java.nio.file.Path root = jar.getPath("/");
                        if (java.nio.file.Files.isDirectory(root.resolve("assets"))) roots.add(root); else jar.close();
                    }
                } catch (java.io.IOException unreadable) {
                    // an unreadable class path entry holds no assets
                }
            }
        }

        @Override
        public java.util.Optional<Resource> m_213713_(ResourceLocation id) { // getResource
            java.util.Optional<Resource> found = java.util.Optional.empty();
            for (java.nio.file.Path root : roots) {
                java.nio.file.Path file = root.resolve("assets").resolve(id.m_135827_()).resolve(id.m_135815_());
                if (java.nio.file.Files.isRegularFile(file)) found = java.util.Optional.of(new Resource(file));
            }
            return found;
        }

        @Override
        public java.util.Set<String> m_7187_() { // getNamespaces
            return namespaces(roots, "assets");
        }
    }

    // ---- the client ------------------------------------------------------------------------

    /** Opens a screen (null closes the open one): the old one is told it was removed, the new one is laid out. */
    public void m_91152_(Screen screen) { // setScreen
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, guiWidth, guiHeight);
    }

    public SoundManager m_91106_() { return soundManager; } // getSoundManager

    public RenderBuffers m_91269_() { return renderBuffers; } // renderBuffers

    public BlockRenderDispatcher m_91289_() { return blockRenderer; } // getBlockRenderer

    public ItemRenderer m_91291_() { return itemRenderer; } // getItemRenderer

    public ModelManager m_91304_() { return modelManager; } // getModelManager

    public EntityModelSet m_167973_() { return entityModels; } // getEntityModels

    public BlockColors m_91298_() { return blockColors; } // getBlockColors

    /** The item tints (what Forge's item colour event fills). */
    public ItemColors itemColors() { return itemColors; }

    public LanguageManager m_91102_() { return languageManager; } // getLanguageManager

    public ClientPacketListener m_91403_() { return connection; } // getConnection

    /** The client's resources: the files under assets/ on the class path, unless the host set others. */
    public ResourceManager m_91098_() { // getResourceManager
        if (resourceManager == null) resourceManager = new Assets();
        return resourceManager;
    }

    public boolean m_91104_() { return paused; } // isPaused

    public float m_91296_() { return frameTime; } // getFrameTime

    /** Whether chat text filtering is on (the stand-in never filters). */
    public boolean m_167974_() { return false; } // isTextFilteringEnabled

    /** The sprites of an atlas by name; each name gets one sprite covering the whole sheet. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { // getTextureAtlas
        Map<ResourceLocation, TextureAtlasSprite> sprites = atlases.computeIfAbsent(atlas, a -> new HashMap<>());
        return name -> sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(atlas, n));
    }
}
