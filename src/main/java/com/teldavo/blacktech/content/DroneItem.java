/*
 * An item that places a drone entity against the block it is used on and describes that drone in
 * its tooltip. A stack can carry an owner mark: mark writes the owner's UUID and name into the
 * stack tag, and markedFor reads the UUID back. maySetOut passes both as strings to
 * DroneRules.maySetOut, so the use handler turns away anyone but the marked player. On a permitted
 * use the handler builds the entity through BlackTechDrones.create, places and turns it, and
 * checks it with m_45786_. It then hands over the player and stack, adds the entity to the level
 * and takes one item. The tooltip reads per-kind numbers from DroneRules tables indexed by the
 * clamped kind, plus charge, owner, record and job values from the stack tag.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class DroneItem extends Item {

    /** Turns the player's yaw around, so a drone is set out facing the player. */
    private static final float FACE_ABOUT = 180f;

    /** Stack NBT keys of the player a drone is marked for. */
    static final String TAG_OWNER = "Owner";
    static final String TAG_OWNER_NAME = "OwnerName";

    /**
     * The drone kind; it indexes every per-kind table used by the tooltip and is always in range
     * because the constructor clamps it.
     */
    private final int kind;

    public DroneItem(int kind, Properties properties) {
        super(properties);
        // Clamping maps an out-of-range kind to the nearest end, so 7 becomes 4 and -1 becomes 0,
        // and lookups such as FRAME_SIDE[kind] stay in bounds.
        this.kind = DroneRules.clamp(kind);
    }

    public int kind() {
        return kind;
    }

    /** Marks a drone as one player's, so nobody else can set it out. */
    public static void mark(ItemStack stack, UUID owner, String ownerName) {
        // An empty stack or a null owner leaves the tag untouched; the name is written only when
        // non-empty, and otherwise the tooltip shows the UUID instead.
        if (stack.m_41619_() || owner == null) return;
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(TAG_OWNER, owner);
        if (ownerName != null && !ownerName.isEmpty()) {
            tag.m_128359_(TAG_OWNER_NAME, ownerName);
        }
    }

    /** Who this drone is marked for, or {@code null} while it is anyone's. */
    public static UUID markedFor(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Null both when the stack has no tag and when the tag lacks the owner key.
        return tag != null && tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
    }

    /** Whether this player may set the drone out. */
    static boolean maySetOut(ItemStack stack, Player player) {
        UUID marked = markedFor(stack);
        // Marks are compared as UUID strings; an unmarked stack passes null, which
        // DroneRules.maySetOut accepts for any player with a non-empty id.
        return DroneRules.maySetOut(marked == null ? null : marked.toString(),
                player.m_20148_().toString());
    }

    /** Sets the drone out on the face of the block it is used on. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (player == null) return InteractionResult.PASS;
        String ns = "teldavo_black_tech";
        ItemStack stack = context.m_43722_();
        if (!maySetOut(stack, player)) {
            if (!level.m_5776_()) {
                player.m_5661_(
                        Component.m_237110_("message." + ns + ".drone.not_yours", m_41466_()),
                        true);
            }
            return InteractionResult.FAIL;
        }
        // Past the ownership check, a level whose m_5776_ is true only reports SUCCESS; the entity
        // is built, placed and the stack counted down only when it is false.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
        DroneEntity drone = BlackTechDrones.create(kind, level);
        // If no entity is made for the kind, PASS is returned before the stack or level changes.
        if (drone == null) return InteractionResult.PASS;

        // Adding 180 to the yaw turns the drone toward the player: a player at yaw 30 gets a drone
        // at 210, and the value is not wrapped.
        float facing = player.m_146908_() + FACE_ABOUT;
        // Adding 0.5 to x and z centres the drone in the cell at, e.g. x 10 gives 10.5; y is the
        // cell's bottom and pitch is zero.
        drone.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, facing, 0f);
        // The same facing is passed to m_5616_ and m_5618_ too, so every angle set here matches.
        drone.m_5616_(facing);
        drone.m_5618_(facing);
        // This check comes before setOut, m_7967_ and the shrink, so a failure leaves the stack
        // whole and adds nothing to the level.
        if (!level.m_45786_(drone)) {
            player.m_5661_(Component.m_237110_(
                    "message." + ns + ".drone.no_room", m_41466_()), true);
            return InteractionResult.FAIL;
        }

        // setOut receives the stack before it is shrunk.
        drone.setOut(player, stack);
        level.m_7967_(drone);
        // One item is taken unless the player's m_150110_ has f_35937_ set.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        player.m_5661_(Component.m_237110_(
                "message." + ns + ".drone.set_out", m_41466_()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        String prefix = "tooltip." + ns + ".drone.";
        // The side is passed twice for a side-by-side size, e.g. 7 and 7 for kind 2, followed by
        // the word for the least grade whose bed prints that frame.
        int side = DroneRules.FRAME_SIDE[kind];
        lines.add(Component.m_237110_(prefix + "frame", side, side,
                Component.m_237115_("message." + ns + ".drone.grade."
                        + MachineGrades.word(DroneRules.leastGrade(kind)))
        ).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_(prefix + "body",
                DroneRules.HEALTH[kind], DroneRules.ARMOR[kind]).m_130940_(ChatFormatting.GRAY));
        // Walker kinds get the railgun line and fliers the lasers line; damage goes through
        // tenths, so 80 shows as 8.
        lines.add(Component.m_237110_(
                prefix + (DroneRules.railgun(kind) ? "railgun" : "lasers"),
                tenths(DroneRules.DAMAGE_TENTHS[kind]), DroneRules.REACH[kind])
                .m_130940_(ChatFormatting.AQUA));
        // A stack without a stored charge counts as full.
        CompoundTag tag = stack.m_41783_();
        long cap = DroneRules.CHARGE[kind];
        long charge = tag != null && tag.m_128441_("Charge")
                ? tag.m_128454_("Charge") : cap;
        // The percentage is floored after clamping, e.g. 250,000 of 400,000 shows 62.
        lines.add(Component.m_237110_(prefix + "store",
                String.format("%,d", charge), String.format("%,d", cap),
                DroneRules.percent(charge, cap)).m_130940_(ChatFormatting.GRAY));
        UUID owner = markedFor(stack);
        if (owner != null) {
            // owner is non-null only when markedFor found a tag holding TAG_OWNER, so tag is used
            // without a null check; an empty name falls back to the UUID string.
            String ownerName = tag.m_128461_(TAG_OWNER_NAME);
            lines.add(Component.m_237110_(prefix + "owner",
                    ownerName.isEmpty() ? owner.toString() : ownerName).m_130940_(ChatFormatting.GOLD));
        }
        // Distance travelled is stored in tenths of a block.
        if (tag != null && (tag.m_128451_("Kills") > 0
                || tag.m_128454_("TravelledTenths") > 0)) {
            // Reached only when kills or distance is positive; distance is cut to whole blocks, so
            // 157 tenths counts as 15, and the rank sets both the rank text and the colour.
            int kills = tag.m_128451_("Kills");
            long blocks = tag.m_128454_("TravelledTenths") / 10;
            int rank = FleetRules.rank(FleetRules.experience(kills, blocks));
            lines.add(Component.m_237110_(prefix + "record",
                    Component.m_237115_(DroneEntity.rankKey(rank)), kills, blocks)
                    .m_130940_(FleetRules.veteran(rank) ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        // A stack without a tag has job 0, and job 0 adds no line.
        int job = tag == null ? 0
                : FleetRules.clampJob(tag.m_128451_("Job"));
        if (job != 0) {
            lines.add(Component.m_237115_(prefix + FleetRules.JOBS[job]).m_130940_(ChatFormatting.GREEN));
        }
        // The use hint is always added, while the cockpit line depends on FleetRules.canPilot for
        // the kind.
        lines.add(Component.m_237115_(prefix + "use").m_130940_(ChatFormatting.DARK_GRAY));
        if (FleetRules.canPilot(kind)) {
            lines.add(Component.m_237115_(prefix + "cockpit").m_130940_(ChatFormatting.DARK_AQUA));
        }
    }

    /** {@code 20} -> {@code "2"}, {@code 25} -> {@code "2.5"}: tenths, readably. */
    static String tenths(int value) {
        // Integer division and remainder split the value: 85 gives 8 and 5, shown as 8.5, while 80
        // drops the fraction and shows 8.
        return value % 10 == 0 ? String.valueOf(value / 10) : (value / 10) + "." + (value % 10);
    }
}
