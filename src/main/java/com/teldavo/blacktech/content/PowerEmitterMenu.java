/*
 * Carries the emitter's settings to its screen as six read-only data slots added beside the
 * machine readout. The server constructor reads live values from the block entity. The client
 * chain reads a position from the buffer, looks up the block there for kind and grade, and starts
 * from blank data of 30 readout slots and six settings slots for the sync to fill. Emitter button
 * ids go to PowerEmitterBlockEntity.press on the server. The screen reads settings back through
 * the getters and line builders below.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Block;

/**
 * The emitter's menu: the machine readout plus the emitter's settings — on,
 * reach, feeds, sharing, cap and owner-only.
 */
public class PowerEmitterMenu extends MachineMenu {

  // === Settings slots ===
  /** Whether the emitter is on. */
  public static final int SET_ON = 0;
  /** The reach. */
  public static final int SET_REACH = 1;
  /** Which kinds of machine are fed. */
  public static final int SET_FEEDS = 2;
  /** How the energy is shared. */
  public static final int SET_SHARING = 3;
  /** The hand-off cap. */
  public static final int SET_CAP = 4;
  /** Whether only the owner's blocks are fed. */
  public static final int SET_OWNER_ONLY = 5;

  /** The number of settings slots. */
  public static final int SETTINGS = 6;

  /**
   * Captured once at construction; on the client, from the block at pos, falling back to fe and 0
   * like the block entity does.
   */
  private final String current;
  private final int grade;
  private final BlockPos pos;
  /** Held for presses; null on the client. */
  private final PowerEmitterBlockEntity emitter;
  private final ContainerData set;

  /** Server side, reading the emitter itself. */
  public PowerEmitterMenu(int containerId, Inventory playerInventory,
      PowerEmitterBlockEntity emitter) {
    super((MenuType) BlackTechEmitters.EMITTER_MENU.get(), containerId, playerInventory,
        null, null, NOTHING_TO_SAVE, emitter.readout(),
        ContainerLevelAccess.m_39289_(emitter.m_58904_(), emitter.m_58899_()),
        emitter.m_58900_().m_60734_(), false);
    this.current = emitter.current();
    this.grade = emitter.grade();
    this.pos = emitter.m_58899_();
    this.emitter = emitter;
    // Settings slots read the emitter on demand, so each sync carries the current values.
    this.set = settingsOf(emitter);
    this.m_38884_(set);
  }

  /** Client side, filled in by the sync. */
  public PowerEmitterMenu(int containerId, Inventory playerInventory, FriendlyByteBuf data) {
    // The position read here fixes both the block looked up and the level access.
    this(containerId, playerInventory, data.m_130135_());
  }

  private PowerEmitterMenu(int containerId, Inventory playerInventory, BlockPos pos) {
    this(containerId, playerInventory,
        new SimpleContainerData(30),
        pos, playerInventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
  }

  private PowerEmitterMenu(int containerId, Inventory playerInventory, SimpleContainerData data,
      BlockPos pos, Block block) {
    super((MenuType) BlackTechEmitters.EMITTER_MENU.get(), containerId, playerInventory,
        null, null, NOTHING_TO_SAVE, data, ContainerLevelAccess.m_39289_(
            playerInventory.f_35978_.m_9236_(), pos), block, false);
    this.current = block instanceof PowerEmitterBlock emitter ? emitter.current() : "fe";
    this.grade = block instanceof PowerEmitterBlock emitter ? emitter.grade() : 0;
    this.pos = pos;
    this.emitter = null;
    // A blank settings block; its values stay 0 until synced.
    this.set = new SimpleContainerData(SETTINGS);
    this.m_38884_(set);
  }

  /** The emitter's settings as read-only data slots. */
  private static ContainerData settingsOf(PowerEmitterBlockEntity emitter) {
    return new ContainerData() {
      @Override
      public int m_6413_(int index) {
        // The settings are fetched on every read, so a press shows on the next sync.
        EmitterRules.Settings settings = emitter.settings();
        return switch (index) {
          case SET_ON -> settings.on ? 1 : 0;
          // The effective reach, bonuses included.
          case SET_REACH -> emitter.reach();
          case SET_FEEDS -> settings.feeds;
          case SET_SHARING -> settings.sharing;
          case SET_CAP -> settings.cap;
          case SET_OWNER_ONLY -> settings.ownerOnly ? 1 : 0;
          default -> 0;
        };
      }

      @Override
      public void m_8050_(int index, int value) {
        // Settings change only through button presses.
      }

      @Override
      public int m_6499_() {
        return SETTINGS;
      }
    };
  }

  @Override
  public String machine() {
    return current + "_power_emitter";
  }

  @Override
  public String upperUnit() {
    // Both spiritual kinds share one unit; ise has its own, and everything else shows Forge
    // energy.
    if (EmitterRules.spiritual(current)) {
      return "spiritual_energy";
    }
    return "ise".equals(current) ? "immortal_spiritual_energy" : "forge_energy";
  }

  @Override
  public String lowerUnit() {
    return null;
  }

  @Override
  public Component gradeLine() {
    // Effective reach, which includes bonuses, beside the grade's base reach.
    return Component.m_237110_("screen.teldavo_black_tech.emitter.reach",
        figure(reach()), figure(EmitterRules.reach(grade)));
  }

  @Override
  public boolean m_6366_(Player player, int id) {
    // Ids that EmitterRules does not claim fall through to MachineMenu.
    if (EmitterRules.emitterButton(id)) {
      // Only the server-side menu holds the emitter.
      return emitter != null && emitter.press(id);
    }
    return super.m_6366_(player, id);
  }

  @Override
  public BlockPos pos() {
    return pos;
  }

  // === What the screen shows ===

  public String current() {
    return current;
  }

  public boolean on() {
    return set.m_6413_(SET_ON) != 0;
  }

  public int reach() {
    int reach = set.m_6413_(SET_REACH);
    // A value of 0 falls back to the grade's base reach.
    return reach > 0 ? reach : EmitterRules.reach(grade);
  }

  public boolean feeds(int kind) {
    return EmitterRules.feeds(set.m_6413_(SET_FEEDS), kind);
  }

  public int sharing() {
    // The raw slot value passes through EmitterRules.sharing before use, and that result also
    // indexes SHARE_WORDS.
    return EmitterRules.sharing(set.m_6413_(SET_SHARING));
  }

  public int cap() {
    // Step 0 means no cap; any other step indexes EmitterRules.CAPS in capLine.
    return EmitterRules.capStep(set.m_6413_(SET_CAP));
  }

  public boolean ownerOnly() {
    return set.m_6413_(SET_OWNER_ONLY) != 0;
  }

  // === Displays ===

  private static Component line(String key, Object... args) {
    return Component.m_237110_("emitter.teldavo_black_tech." + key, args);
  }

  public Component onLine() {
    return line(on() ? "on" : "off");
  }

  public Component reachLine() {
    return line("reach", figure(reach()));
  }

  public Component feedLine(int kind) {
    // The kind index picks its word from EmitterRules.KIND_WORDS, and the yes or no comes from the
    // synced feeds mask.
    return line("feed", line("feed." + EmitterRules.KIND_WORDS.get(kind)),
        line(feeds(kind) ? "yes" : "no"));
  }

  public Component sharingLine() {
    return line("share", line("share." + EmitterRules.SHARE_WORDS.get(sharing())));
  }

  public Component capLine() {
    if (cap() == 0) {
      return line("cap", line("cap.none"));
    }
    // The message key follows the carried kind, so the cap figure is shown in that kind's unit.
    return line("cap", line("cap." + current, figure(EmitterRules.CAPS[cap()])));
  }

  public Component ownerLine() {
    return line(ownerOnly() ? "owner.only" : "owner.all");
  }

  /** The tip for a setting. */
  public Component tip(String setting) {
    return line("tip." + setting);
  }
}
