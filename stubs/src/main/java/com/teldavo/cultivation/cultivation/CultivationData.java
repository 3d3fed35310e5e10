// Replacement for the cultivation mod's `CultivationData`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

public class CultivationData {
}
