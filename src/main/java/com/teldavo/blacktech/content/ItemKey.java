/*
 * Identifies one stored kind of item by its item and a private copy of its NBT, with the hash
 * worked out once at construction so keys serve cheaply in hashed collections.
 */
package com.teldavo.blacktech.content;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A single kind of thing held in a drive: the item, and the NBT that makes two stacks of it
 * different things. Two stacks are the same kind when their items are the same and their NBT is
 * equal; an empty NBT counts as none.
 */
public final class ItemKey {

    private final Item item;
    /** A copy of the stack's NBT; null when it had none or it was empty. */
    private final CompoundTag data;
    private final int hash;

    private ItemKey(Item item, CompoundTag data) {
        this.item = item;
        // Empty NBT is normalised to null, so a stack with an empty tag and one with none give
        // equal keys; the copy keeps later edits to the stack's tag out of the key.
        this.data = data == null || data.m_128456_() ? null : data.m_6426_();
        this.hash = Objects.hash(item, this.data);
    }

    /** The key of a whole stack, or null for an empty one. Every bit of NBT is part of the identity. */
    public static ItemKey of(ItemStack stack) {
        return stack == null || stack.m_41619_() ? null : new ItemKey(stack.m_41720_(), stack.m_41783_());
    }

    public Item item() {
        return item;
    }

    /** A stack of this kind at {@code count}, clamped to an int, restoring the NBT the key kept. */
    public ItemStack stack(long count) {
        // The count is clamped to 0 through Integer.MAX_VALUE before the int cast, so
        // 5,000,000,000 gives a stack of 2,147,483,647 instead of a wrapped value, and a negative
        // count gives 0.
        ItemStack stack = new ItemStack(item, (int) Math.max(0L, Math.min(Integer.MAX_VALUE, count)));
        // Each stack gets its own copy, so changes to a returned stack's tag never reach the key.
        if (data != null) stack.m_41751_(data.m_6426_());
        return stack;
    }

    @Override
    public boolean equals(Object other) {
        // Items compare by identity and NBT by equals, the same two values the hash is built from.
        return this == other || other instanceof ItemKey key
                && item == key.item && Objects.equals(data, key.data);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
