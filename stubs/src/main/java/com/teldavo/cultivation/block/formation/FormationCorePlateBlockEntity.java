// Replacement for the cultivation mod's `FormationCorePlateBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.formation;

public class FormationCorePlateBlockEntity {
}
