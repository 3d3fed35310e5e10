/*
 * Defines one armour piece of a four-slot suit, picked by an index into TYPES, with a grade and an
 * optional suit line that together choose its material, texture, attribute modifiers and tooltip.
 * The nested Generation material takes its durability, armour, toughness and steadiness from the
 * line's rules when a line is set, and from the grade's rules otherwise. getAttributeModifiers
 * adds the stack's plating to the material's modifiers in the piece's own slot and adds per-piece
 * line modifiers. Only piece 1, the chestplate, glides, spills its held contents when it breaks or
 * is destroyed on the ground, and shows the reactor, store, spirit, lining and bond tooltip lines.
 */
package com.teldavo.blacktech.content;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A Battlesuit piece.
 *
 * <p>When the chestpiece is about to break, whatever it holds is spilled to the
 * wearer instead of being lost with it.
 */
public class BattlesuitArmorItem extends ArmorItem {

    /**
     * Indexed by piece: 0 helmet, 1 chestplate, 2 leggings, 3 boots. A piece outside 0..3 makes
     * the constructor throw ArrayIndexOutOfBoundsException before any field is set.
     */
    private static final Type[] TYPES = {
        Type.HELMET, Type.CHESTPLATE, Type.LEGGINGS, Type.BOOTS
    };

    /**
     * Index into TYPES, also used for BattlesuitRules.PIECES, for socket matching and for every
     * chestplate-only check (piece == 1).
     */
    private final int piece;
    /**
     * Kept as given; Generation clamps its own copy, but this field indexes GENERATIONS, REALMS
     * and GRADES directly in the tooltip and texture.
     */
    private final int grade;
    /**
     * Either -1 or a value that SuitLineRules.isLine accepts, so a non-negative value can index
     * the line tables.
     */
    private final int line;

    public BattlesuitArmorItem(int piece, int grade, Properties properties) {
        // -1 is never a line, so this gives a plain generation whose values all come from the
        // grade.
        this(piece, grade, -1, properties);
    }

    public BattlesuitArmorItem(int piece, int grade, int line, Properties properties) {
        // Generation runs the same isLine check on the raw line, so the material and this item
        // agree on whether a line is set.
        super(new Generation(grade, line), TYPES[piece], properties);
        this.piece = piece;
        this.grade = grade;
        this.line = SuitLineRules.isLine(line) ? line : -1;
    }

    /** The suit line, or {@code -1} for a plain generation. */
    public int line() {
        return line;
    }

    public static int lineOf(ItemStack stack) {
        // Gives -1 for null, for a stack that m_41619_ reports, or for any other item, so a
        // negative result means the stack is not a battlesuit piece.
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof BattlesuitArmorItem armour ? armour.line : -1;
    }

    public int piece() {
        return piece;
    }

    public int grade() {
        return grade;
    }

    /**
     * Same guard as lineOf; suitTag depends on this -1 to reject stacks that are not battlesuit
     * pieces.
     */
    public static int pieceOf(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof BattlesuitArmorItem armour ? armour.piece : -1;
    }

    public static int gradeOf(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof BattlesuitArmorItem armour ? armour.grade : -1;
    }

    /** The stack's battlesuit state, or null if it is not one. */
    public static CompoundTag suitTag(ItemStack stack) {
        // pieceOf has already ruled out null, so stack is non-null whenever its tag is read.
        return pieceOf(stack) < 0 ? null : stack.m_41783_();
    }

    /**
     * The refiner's plating is added to the piece's armour and toughness, and a
     * suit line adds its pace, blow and swing modifiers in the piece's own slot.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
        // Plating and line modifiers apply only in the piece's own slot; any other slot gets the
        // material's modifiers unchanged.
        if (slot != m_40402_()) {
            return base;
        }
        CompoundTag tag = stack.m_41783_();
        int armour = BattlesuitRules.platingArmour(tag);
        int toughness = BattlesuitRules.platingToughness(tag);
        // With no plating and no line there is nothing to add, so the base map is returned without
        // being rebuilt.
        if (armour == 0 && toughness == 0 && line < 0) {
            return base;
        }
        // Base entries are copied into a new map with changed amounts, not edited in place.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> out = ImmutableMultimap.builder();
        if (line >= 0) {
            lined(out, Attributes.f_22279_, "pace", SuitLineRules.pace(line),
                    AttributeModifier.Operation.MULTIPLY_BASE);
            lined(out, Attributes.f_22281_, "blow", SuitLineRules.blow(line),
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
            lined(out, Attributes.f_22283_, "swing", SuitLineRules.swing(line),
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
        // Entries keyed by f_22284_ and f_22285_ are rebuilt with the same UUID, name and
        // operation and the plating added to the amount: a base amount of 8 with platingArmour 3
        // becomes 11. All other entries pass through unchanged.
        for (Map.Entry<Attribute, AttributeModifier> entry : base.entries()) {
            AttributeModifier modifier = entry.getValue();
            if (entry.getKey() == Attributes.f_22284_) {
                out.put(entry.getKey(), new AttributeModifier(modifier.m_22209_(), modifier.m_22214_(),
                        modifier.m_22218_() + armour, modifier.m_22217_()));
            } else if (entry.getKey() == Attributes.f_22285_) {
                out.put(entry.getKey(), new AttributeModifier(modifier.m_22209_(), modifier.m_22214_(),
                        modifier.m_22218_() + toughness, modifier.m_22217_()));
            } else {
                out.put(entry.getKey(), modifier);
            }
        }
        return out.build();
    }

    /**
     * Turns a figure in thousandths into a fraction, so 150 becomes 0.15; with MULTIPLY_BASE that
     * adds 15% of the attribute's base value.
     */
    private void lined(ImmutableMultimap.Builder<Attribute, AttributeModifier> out, Attribute attribute,
                       String axis, int thousandths, AttributeModifier.Operation operation) {
        // A zero figure adds no modifier at all, so that attribute is left as it is.
        if (thousandths == 0) {
            return;
        }
        // Each piece has its own modifier, so the pieces add up.
        out.put(attribute, new AttributeModifier(lineModifier(axis, piece),
                "Battlesuit line " + axis, thousandths / 1000.0, operation));
    }

    /** One UUID per scheme axis per piece. */
    static UUID lineModifier(String axis, int piece) {
        // A name-based UUID, so the same axis and piece give the same UUID on every run, and the
        // four pieces never share a modifier UUID.
        return UUID.nameUUIDFromBytes(("teldavo_black_tech:suit_line/" + axis + "/"
                + BattlesuitRules.PIECES[piece]).getBytes(StandardCharsets.UTF_8));
    }

    /** Only the chestpiece glides, and only when the wearer's suit lets it. */
    @Override
    public boolean canElytraFly(ItemStack stack, LivingEntity entity) {
        // Non-player wearers never glide, and neither does any piece other than the chestplate.
        return piece == 1 && entity instanceof Player player && BattlesuitWearer.glides(player, stack);
    }

    /** Keeps gliding for as long as the chestpiece can fly. */
    @Override
    public boolean elytraFlightTick(ItemStack stack, LivingEntity entity, int flightTicks) {
        // Returning false ends the flight on the first tick that canElytraFly stops holding.
        return canElytraFly(stack, entity);
    }

    @Override
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
        // Every piece hands over the same shared BattlesuitLook.EXTENSIONS instance.
        consumer.accept(com.teldavo.blacktech.client.BattlesuitLook.EXTENSIONS);
    }

    /**
     * When this damage breaks the chestpiece, its held contents are spilled:
     * into a player's inventory, or dropped at any other wearer.
     */
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity,
                                                   java.util.function.Consumer<T> onBroken) {
        // Acts only for the chestplate, only when the level's m_5776_ is false, only when current
        // damage plus this amount reaches the limit, and only when the piece holds something. A
        // negative amount counts as 0, so damage 495 with amount 5 against a limit of 500 spills,
        // but 494 with amount 5 does not.
        if (piece == 1 && entity != null && !entity.m_9236_().m_5776_()
                && stack.m_41773_() + Math.max(0, amount) >= stack.m_41776_()
                && BattlesuitRules.holdsAnything(stack.m_41783_())) {
            // An open SuitMenu is closed before the contents are moved out.
            if (entity instanceof Player player && player.f_36096_ instanceof SuitMenu) {
                player.m_6915_();
            }
            // Each saved stack is rebuilt from its tag, and stacks that come back empty are
            // skipped. Players receive the items through m_150109_().m_150079_; any other wearer
            // gets m_19983_.
            for (CompoundTag saved : BattlesuitRules.spill(stack.m_41783_())) {
                ItemStack held = ItemStack.m_41712_(saved);
                if (held.m_41619_()) {
                    continue;
                }
                if (entity instanceof Player player) {
                    player.m_150109_().m_150079_(held);
                } else {
                    entity.m_19983_(held);
                }
            }
            // A tag that is left with nothing in it after spilling is removed from the stack.
            if (stack.m_41783_() != null && stack.m_41783_().m_128456_()) {
                stack.m_41751_(null);
            }
        }
        // The normal damage path still runs afterwards, so the piece can break as usual once it
        // has been emptied.
        return super.damageItem(stack, amount, entity, onBroken);
    }

    /** A destroyed chestpiece on the ground drops whatever it held. */
    @Override
    public void m_142023_(ItemEntity entity) {
        ItemStack stack = entity.m_32055_();
        // Only a chestplate that holds something passes its rebuilt, non-empty stacks to
        // ItemUtils.m_150952_.
        if (piece != 1 || !BattlesuitRules.holdsAnything(stack.m_41783_())) {
            return;
        }
        net.minecraft.world.item.ItemUtils.m_150952_(entity,
                BattlesuitRules.spill(stack.m_41783_()).stream().map(ItemStack::m_41712_)
                        .filter(it -> !it.m_41619_()));
    }

    /** The texture follows the suit line, or the grade for a plain generation. */
    @Override
    public String getArmorTexture(ItemStack stack, net.minecraft.world.entity.Entity entity,
                                  EquipmentSlot slot, String type) {
        // With no line, grade name g and the LEGS slot, this gives WRITER + g + "_layer_2.png";
        // every other slot uses layer 1.
        return WRITER + (line >= 0 ? SuitLineRules.LINES[line] : BattlesuitRules.GRADES[grade])
                + "_layer_" + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png";
    }

    /**
     * Shared prefix of the armour texture path; the line or grade name and the layer suffix are
     * appended to it.
     */
    private static final String WRITER = "teldavo_black_tech:textures/models/armor/battlesuit_";

    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        // The parent step runs first, then RefinerMark.sign receives this stack and the player.
        super.m_7836_(stack, level, player);
        RefinerMark.sign(stack, player);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        final String ns = "teldavo_black_tech";
        // Generation and realm keys are both looked up with the raw grade field.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit.generation",
                        Component.m_237115_("generation." + ns + "." + BattlesuitRules.GENERATIONS[grade]),
                        Component.m_237115_("realm." + ns + "." + BattlesuitRules.REALMS[grade]))
                .m_130940_(ChatFormatting.GOLD));
        if (line >= 0) {
            lineLines(tooltip);
        }
        // The tag can be null, as damageItem's null check shows, and it is passed to each rule
        // helper unchanged.
        CompoundTag tag = stack.m_41783_();
        // Reactor, store, spirit, lining and bond are shown on the chestpiece only.
        if (piece == 1) {
            long capacity = BattlesuitRules.reactorCapacity(tag);
            // Stored energy is capped at capacity for display, so 1200 against a capacity of 1000
            // shows as 1000 of 1000.
            if (capacity > 0) {
                tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit.se",
                                MachineMenu.figure(Math.min(BattlesuitRules.se(tag), capacity)),
                                MachineMenu.figure(capacity))
                        .m_130940_(ChatFormatting.GREEN));
            } else {
                tooltip.add(Component.m_237115_("tooltip." + ns + ".battlesuit.no_reactor")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            // Stones are summed as a long, and negative counts are treated as zero.
            long stones = 0;
            for (CompoundTag saved : BattlesuitRules.allHeld(tag, "Stones")) {
                stones += Math.max(0, ItemStack.m_41712_(saved).m_41613_());
            }
            // Shows the number of held store entries against the grade's slot count, followed by
            // the stone total.
            tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit.store",
                            BattlesuitRules.allHeld(tag, "Store").size(),
                            SuitRules.storeSlots(grade), MachineMenu.figure(stones))
                    .m_130940_(ChatFormatting.GRAY));
            if (BattlesuitRules.drawsQi(tag)) {
                tooltip.add(Component.m_237115_("tooltip." + ns + ".battlesuit.draws_qi")
                        .m_130940_(ChatFormatting.AQUA));
            }
            if (ArtifactSpiritRules.awake(tag)) {
                tooltip.add(Component.m_237115_("tooltip." + ns + ".battlesuit.spirit")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            } else {
                tooltip.add(Component.m_237115_("tooltip." + ns + ".battlesuit.no_spirit")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            // Star-alloy casting is checked before lining; the unlined warning, with its fixed
            // figure 30, appears only when neither applies.
            if (SuitLiningRules.castInStarAlloy(grade)) {
                tooltip.add(Component.m_237115_("tooltip." + ns + ".battlesuit.star_alloy")
                        .m_130940_(ChatFormatting.AQUA));
            } else if (SuitDulling.lined(stack)) {
                tooltip.add(Component.m_237115_("tooltip." + ns + ".battlesuit.lined")
                        .m_130940_(ChatFormatting.AQUA));
            } else {
                tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit.unlined", 30)
                        .m_130940_(ChatFormatting.RED));
            }
            String bonded = BattlesuitRules.bondName(tag);
            if (bonded != null) {
                tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit.bond", bonded,
                                MachineMenu.figure(BattlesuitRules.bondRealms(tag)))
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
                // A negative value means no realm has been seen, and then the realm line is left
                // out.
                int seen = BattlesuitRules.bondSeen(tag);
                if (seen >= 0) {
                    tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit.bond_realm",
                                    BattlesuitWearer.realmName(SuitPoolRules.realmNumber(seen)))
                            .m_130940_(ChatFormatting.DARK_PURPLE));
                }
            }
        }
        // The key is shown by its bound name, not written out here.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit.window",
                Component.m_237117_("key." + ns + ".suit_window")).m_130940_(ChatFormatting.DARK_GRAY));
        // Lists only the sockets that belong to this piece; a socket with no module shows the
        // empty text from moduleName.
        for (int socket = 0; socket < BattlesuitRules.socketCount(); socket++) {
            if (BattlesuitRules.socketPiece(socket) != piece) {
                continue;
            }
            String name = BattlesuitRules.socketName(socket);
            Component held = moduleName(BattlesuitRules.module(tag, name));
            tooltip.add(Component.m_237110_("tooltip." + ns + ".battlesuit.socket",
                            Component.m_237115_("socket." + ns + "." + name), held)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /** The suit line's kind, its non-zero figures and its energy wings. */
    private void lineLines(List<Component> tooltip) {
        final String ns = "teldavo_black_tech";
        // The kind index from SuitLineRules.kind is used directly to pick an entry in KINDS.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".suit_line.kind",
                        Component.m_237115_("suit_line." + ns + ".kind."
                                + SuitLineRules.KINDS[SuitLineRules.kind(line)]))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        for (int axis = 0; axis < SuitLineRules.AXES.length; axis++) {
            int figure = SuitLineRules.figure(line, axis);
            // Zero figures are hidden, and axis 7 appears only on the chestplate; positive figures
            // are shown green and negative ones red.
            if (figure == 0 || (axis == 7 && piece != 1)) {
                continue;
            }
            // Axes 0 and 1 are plain numbers, 6 and 7 whole percentages, the rest thousandths.
            String shown = axis == 0 || axis == 1 ? signed(figure)
                    : axis == 6 || axis == 7 ? signed(figure) + "%" : signedTenths(figure);
            tooltip.add(Component.m_237110_("tooltip." + ns + ".suit_line." + SuitLineRules.AXES[axis], shown)
                    .m_130940_(figure > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        // The wings line appears only on the chestplate, and only for a winged line.
        if (SuitLineRules.winged(line) && piece == 1) {
            tooltip.add(Component.m_237115_("tooltip." + ns + ".suit_line.energy_wings")
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    private static String signed(int figure) {
        // Negative numbers carry their own minus and zero gets no sign: 5 gives +5, -3 gives -3, 0
        // gives 0.
        return (figure > 0 ? "+" : "") + figure;
    }

    /** A figure in thousandths, as a signed percentage with at most one decimal. */
    private static String signedTenths(int thousandths) {
        // Whole percent is the absolute value divided by 10, and the remainder is the tenth: 125
        // gives +12.5%, -40 gives -4%, and 0 gives 0%.
        String whole = (thousandths > 0 ? "+" : thousandths < 0 ? "-" : "") + Math.abs(thousandths) / 10;
        return (Math.abs(thousandths) % 10 == 0 ? whole : whole + "." + Math.abs(thousandths) % 10) + "%";
    }

    /** A module's name, or "empty". */
    static Component moduleName(CompoundTag saved) {
        // A missing tag and a tag that rebuilds into an empty stack both show as empty; anything
        // else shows the stack's own m_41786_ name.
        if (saved == null) {
            return Component.m_237115_("tooltip.teldavo_black_tech.battlesuit.empty");
        }
        ItemStack module = ItemStack.m_41712_(saved);
        if (module.m_41619_()) {
            return Component.m_237115_("tooltip.teldavo_black_tech.battlesuit.empty");
        }
        return module.m_41786_();
    }

    /** The armour material of a generation, or of a suit line. */
    public static final class Generation implements ArmorMaterial {

        /**
         * Clamped by BattlesuitRules.clampGrade, so material lookups by grade stay within the
         * clamped range.
         */
        private final int grade;
        private final int line;

        public Generation(int grade) { this(grade, -1); }

        public Generation(int grade, int line) {
            this.grade = BattlesuitRules.clampGrade(grade);
            // An out-of-range line is not a line.
            this.line = SuitLineRules.isLine(line) ? line : -1;
        }

        /**
         * Maps a Type back to its TYPES index; a type that is not in the table falls back to 1,
         * the chestplate.
         */
        private static int piece(Type type) {
            for (int i = 0; i < TYPES.length; i++) {
                if (TYPES[i] == type) {
                    return i;
                }
            }
            return 1;
        }

        @Override
        public int m_266425_(Type type) {
            // When a line is set it replaces the grade-based durability and armour for every
            // piece.
            return line >= 0 ? SuitLineRules.durability(line, piece(type))
                    : BattlesuitRules.durability(piece(type), grade);
        }

        @Override
        public int m_7366_(Type type) {
            return line >= 0 ? SuitLineRules.armour(line, piece(type))
                    : BattlesuitRules.armour(piece(type), grade);
        }

        @Override
        public int m_6646_() {
            // Enchantability always comes from the grade, even when a line is set.
            return BattlesuitRules.enchantment(grade);
        }

        @Override
        public net.minecraft.sounds.SoundEvent m_7344_() {
            // Grade 3 and above use one equip sound, lower grades the other.
            return grade >= 3 ? net.minecraft.sounds.SoundEvents.f_11679_
                    : net.minecraft.sounds.SoundEvents.f_11677_;
        }

        @Override
        public net.minecraft.world.item.crafting.Ingredient m_6230_() {
            // Every grade and every line returns the same shared ingredient constant.
            return net.minecraft.world.item.crafting.Ingredient.f_43901_;
        }

        @Override
        public String m_6082_() {
            // Uses the same line-or-grade name as the texture path in getArmorTexture.
            return "teldavo_black_tech:battlesuit_"
                    + (line >= 0 ? SuitLineRules.LINES[line] : BattlesuitRules.GRADES[grade]);
        }

        @Override
        public float m_6651_() {
            return line >= 0 ? (float) SuitLineRules.toughness(line) : BattlesuitRules.toughness(grade);
        }

        @Override
        public float m_6649_() {
            // Steadiness is stored in thousandths, so 250 becomes 0.25f; plain generations always
            // return 0.
            return line >= 0 ? SuitLineRules.steadiness(line) / 1000f : 0f;
        }
    }
}
