package com.teldavo.blacktech.content;

import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * A formation's status window. It carries {@link #NUMBERS} whole numbers about the formation, each
 * split into four data slots, since a data slot holds only a small int.
 */
public class FormationMenu extends AbstractContainerMenu {
    public static final String QI_RESERVOIR = "qi_reservoir";
    public static final String SPIRIT_TURBINE = "spirit_turbine";

    // The field's lines, by number
    public static final int STORED = 0;
    public static final int CAPACITY = 1;
    public static final int TAKEN = 2;
    public static final int GIVEN = 3;
    public static final int RATE = 4;
    public static final int CELLS = 5;
    public static final int CONDUITS = 6;
    public static final int PORTS = 7;
    public static final int SIZE_X = 8;
    public static final int SIZE_Y = 9;
    public static final int SIZE_Z = 10;
    public static final int FAULT = 11;
    public static final int FAULT_X = 12;
    public static final int FAULT_Y = 13;
    public static final int FAULT_Z = 14;
    public static final int ENERGY_MOST = 15;
    public static final int CARRIED = 16;
    public static final int THROTTLE = 17;

    /** Numbers the field carries - each four data slots. */
    public static final int NUMBERS = 18;
    public static final int DATA_SLOTS = NUMBERS * 4;

    private final String formation;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final Block block;

    /** Splits the formation's numbers into data slots. */
    public static final class Readout implements ContainerData {
        private final LongSupplier[] numbers;

        public Readout(LongSupplier... numbers) {
            if (numbers.length != NUMBERS) {
                throw new IllegalArgumentException("a formation's window reads " + NUMBERS + " numbers");
            }
            this.numbers = numbers;
        }

        @Override
        public int m_6413_(int index) {
            if (index < 0 || index >= DATA_SLOTS) return 0;
            return MachineRules.piece(numbers[index / 4].getAsLong(), index % 4);
        }

        @Override
        public void m_8050_(int index, int value) {
            // Read-only: the numbers come from the formation.
        }

        @Override
        public int m_6499_() {
            return DATA_SLOTS;
        }
    }

    public FormationMenu(MenuType<?> type, int id, String formation, ContainerData data,
                         ContainerLevelAccess access, Block block) {
        super(type, id);
        m_38886_(data, DATA_SLOTS);
        this.formation = formation;
        this.data = data;
        this.access = access;
        this.block = block;
        m_38884_(data);
    }

    public static FormationMenu client(MenuType<?> type, int id, Inventory inventory, String formation, BlockPos pos) {
        return new FormationMenu(type, id, formation, new SimpleContainerData(DATA_SLOTS),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    public String formation() {
        return formation;
    }

    /** One number of the field, joined back from its four data slots. */
    public long number(int which) {
        int at = which * 4;
        return MachineRules.joined(data.m_6413_(at), data.m_6413_(at + 1), data.m_6413_(at + 2), data.m_6413_(at + 3));
    }

    public boolean turbine() {
        return SPIRIT_TURBINE.equals(formation);
    }

    /** The fault, in this formation's vocabulary, with an unknown fault read as zero. */
    public int fault() {
        long fault = number(FAULT);
        int words = turbine() ? TurbineRules.WORDS.size() : FormationRules.FAULT_WORDS.size();
        return fault >= 0 && fault < words ? (int) fault : 0;
    }

    public boolean whole() {
        // Both vocabularies use zero for whole.
        return fault() == 0;
    }

    /** The fault's message line, with the fault's place. */
    public Component faultLine() {
        String word = turbine() ? "turbine." + TurbineRules.faultWord(fault())
                : "shell." + FormationRules.faultWord(fault());
        return Component.m_237110_("message.teldavo_black_tech.formation." + word,
                new Object[]{MachineMenu.figure(number(FAULT_X)), MachineMenu.figure(number(FAULT_Y)),
                        MachineMenu.figure(number(FAULT_Z))});
    }

    /** One of this screen's own lines, formatted with the given numbers. */
    public Component line(String key, long... figures) {
        Object[] args = new Object[figures.length];
        for (int i = 0; i < figures.length; i++) args[i] = MachineMenu.figure(figures[i]);
        return Component.m_237110_("screen.teldavo_black_tech.formation." + key, args);
    }

    @Override
    public boolean m_6875_(Player player) {
        return m_38889_(access, player, block);
    }

    /** The turbine's throttle button steps the valve's turbine to its next throttle. */
    @Override
    public boolean m_6366_(Player player, int id) {
        if (id != THROTTLE || !turbine()) return false;
        return access.m_39299_((level, pos) -> {
            if (!(level.m_7702_(pos) instanceof TurbineValveBlockEntity valve)) return false;
            valve.turnThrottle();
            return true;
        }, false);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
