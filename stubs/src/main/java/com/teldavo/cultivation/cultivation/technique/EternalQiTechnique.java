// Replacement for the cultivation mod's `EternalQiTechnique`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.technique;

public class EternalQiTechnique {
}
