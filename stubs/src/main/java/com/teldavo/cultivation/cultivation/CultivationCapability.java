// Replacement for the cultivation mod's `CultivationCapability`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

public class CultivationCapability {
}
