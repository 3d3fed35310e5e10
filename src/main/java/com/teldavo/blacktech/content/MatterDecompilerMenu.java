package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The Decompiler's window: one slot in, and a status line that names the phase and two of the
 * machine's numbers.
 */
public class MatterDecompilerMenu extends MachineMenu {

    /** The machine's numbers, kept so the status can read the phase. */
    private final ContainerData numbers;

    public MatterDecompilerMenu(int windowId, Inventory inventory, MatterDecompilerBlockEntity machine) {
        // Server side: the block entity's input handler, a method reference on it as the change
        // callback, and its readout as the synced numbers all go straight to the shared
        // constructor.
        this(windowId, inventory, machine.input(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public MatterDecompilerMenu(int windowId, Inventory inventory, FriendlyByteBuf extra) {
        // Client side: the value read from the extra buffer is the block position the next
        // constructor needs.
        this(windowId, inventory, extra.m_130135_());
    }

    private MatterDecompilerMenu(int windowId, Inventory inventory, BlockPos pos) {
        this(windowId, inventory, new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return MatterWorth.decompilable(stack);
            }
        }, NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private MatterDecompilerMenu(int windowId, Inventory inventory, IItemHandler input, Runnable changed,
            ContainerData numbers, ContainerLevelAccess access, Block block) {
        super(BlackTechMatter.DECOMPILER_MENU.get(), windowId, inventory, input, changed, numbers, access, block);
        // The data is kept here as well as handed to MachineMenu, so told() can read it without
        // going through the superclass.
        this.numbers = numbers;
    }

    @Override
    public String machine() {
        return "matter_decompiler";
    }

    @Override
    public String upperUnit() {
        return "spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        return "progress";
    }

    @Override
    public Component refusal(ItemStack item) {
        String word = MatterWorth.refusal(item);
        // A null word from MatterWorth.refusal means no refusal and gives a null component;
        // otherwise the word ends the key, e.g. "x" gives refused.teldavo_black_tech.x.
        return word == null ? null : Component.m_237115_("refused.teldavo_black_tech." + word);
    }

    // ----- what it says --------------------------------------------------

    /** The decompiler's telling number — its phase. */
    public int told() {
        // On the client this reads 0 until the first sync arrives, since SimpleContainerData
        // starts with every entry at zero.
        return numbers.m_6413_(24);
    }

    @Override
    public int status() {
        int phase = told();
        // Phase 13 passes through unchanged; any other phase gives 11 when MatterRules.working
        // says so and 0 otherwise, so 13 never depends on working().
        if (phase == 13) {
            return 13;
        }
        return MatterRules.working(phase) ? 11 : 0;
    }

    /** Names the phase, then two of the machine's numbers. */
    @Override
    public Component statusLine() {
        int phase = told();
        String word = MatterRules.statusWord(phase);
        // A phase with no status word falls back to MachineMenu's own line.
        if (word == null) {
            return super.statusLine();
        }
        // Numbers 4 and 5 each go through DenseRules.uncarried and then great, and fill the key's
        // two arguments in that order, se first.
        String se = great(DenseRules.uncarried(number(4)));
        String matter = great(DenseRules.uncarried(number(5)));
        return Component.m_237110_("status.teldavo_black_tech." + word, new Object[]{se, matter});
    }
}
