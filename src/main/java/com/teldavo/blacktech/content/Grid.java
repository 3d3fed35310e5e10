/*
 * Links machines to grid networks on the server: it finds the network at a packed block position,
 * picks a machine's running tier, caps and records what the network feeds a machine, and records
 * what a machine supplies. Only currents 0, 1 and 2 take part; any other current skips the network
 * lookup. On the client `data` is null, so every path ends with no network. Each network's ledger
 * keeps three channels: 0 for supplied, 1 for taken and 2 for amounts held back over the cap.
 */
package com.teldavo.blacktech.content;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * <p>电路机器查询自己所属的网络，并按网络的额度计量进出的电量</p>
 */
public final class Grid {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Grid() {}

    /** 本世界的网络数据；客户端上为 null */
    static OverseerData data(Level level) {
        // Only a ServerLevel yields data, so every caller must accept null.
        return level instanceof ServerLevel server ? OverseerData.of(server) : null;
    }

    /** 这个档位是否属于网络电量 */
    static boolean power(int current) {
        // Any other current is not network power, so `gives` returns true for it and `supplied`
        // records nothing.
        return current == 0 || current == 1 || current == 2;
    }

    /** 放在这个格上的机器属于哪条网络；不属于任何一条时为 null */
    static OverseerData.Net networkAt(OverseerData data, long place) {
        // Without any networks the per-position lookup is skipped.
        if (data == null || !data.any()) {
            return null;
        }
        int id = data.networkOf(place);
        // -1 marks a position that belongs to no network.
        return id == -1 ? null : data.network(id);
    }

    /** 这台机器此刻的运转档位 */
    static int tier(OverseerData data, BlockEntity entity, int current) {
        boolean fished = entity instanceof MachineBlockEntity machine && machine.overclocked();
        // With no entity or a non-network current, `net` stays null and the tier depends only on
        // overclocking.
        OverseerData.Net net = entity == null || !power(current) ? null
                : networkAt(data, entity.m_58899_().m_121878_());
        return NetworkRules.tier(net != null && net.mode() == 1, fished);
    }

    /**
     * <p>属于网络的机器，喂给它的量先经网络额度限制并记账；不属于任何网络的机器直接拿到原端点</p>
     */
    static SpiritRules.End gated(OverseerData data, BlockEntity entity, int current,
                                 SpiritRules.End end, boolean simulate, long now) {
        OverseerData.Net net = entity == null || !power(current) ? null
                : networkAt(data, entity.m_58899_().m_121878_());
        if (net == null) {
            return end;
        }
        // The ledger is fetched once and captured by the returned end, so every offer made through
        // it is recorded in this network.
        NetworkRules.Ledger ledger = data.ledger(net.id);
        return offered -> {
            // The ledger is re-read on each call, so repeated offers in one tick share the same
            // cap.
            long allowed = NetworkRules.gated(net.mode(), offered, net.capFigure(), ledger.takenThisTick(current, now));
            // The inner end is not asked when nothing is allowed, and a negative reply counts as
            // 0. For example, offered 100 with 60 allowed and 50 accepted gives channel 1 +50 and
            // channel 2 +40.
            long took = allowed > 0 ? Math.max(0, end.offer(allowed)) : 0;
            // 模拟时不记账；实际喂入记为已用，超出额度的部分记为拦回
            if (!simulate) {
                ledger.add(1, current, took, now);
                // The held-back part is offered minus allowed, not minus took; the clamp keeps it
                // at 0 when allowed exceeds offered.
                ledger.add(2, current, Math.max(0, offered - allowed), now);
            }
            return took;
        };
    }

    /** 这台机器所在的网络是否允许它往外供 */
    static boolean gives(Level level, long giver, int current) {
        if (!power(current)) {
            return true;
        }
        OverseerData.Net net = networkAt(data(level), giver);
        // A machine in no network may always supply.
        return net == null || NetworkRules.gives(net.mode());
    }

    /** 记下这台机器向所属网络供出的量 */
    static void supplied(Level level, long giver, int current, long amount) {
        if (amount > 0 && power(current)) {
            OverseerData data = data(level);
            OverseerData.Net net = networkAt(data, giver);
            if (net != null) {
                // Stamped with the level's current game time.
                data.ledger(net.id).add(0, current, amount, level.m_46467_());
            }
        }
    }

    /**
     * <p>把各端点迟到喂入的量转告给对应的机器</p>
     */
    static void fedLate(BlockEntity[] ends, int[] late, long now) {
        if (ends == null || late == null) {
            return;
        }
        // Bounded by the shorter array, so arrays of different lengths pair only the common
        // indices.
        for (int i = 0; i < ends.length && i < late.length; i++) {
            // Zero entries and ends that are not machines are skipped.
            if (late[i] != 0 && ends[i] instanceof MachineBlockEntity machine) {
                machine.fedLate(late[i], now);
            }
        }
    }
}
