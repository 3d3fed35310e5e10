// Replacement for the cultivation mod's `CultivatorLike`: only the members this mod calls.
package com.teldavo.cultivation.entity.npc;

public class CultivatorLike {
}
