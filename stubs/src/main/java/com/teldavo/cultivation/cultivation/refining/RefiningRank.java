// Replacement for the cultivation mod's `RefiningRank`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.refining;

public class RefiningRank {
}
