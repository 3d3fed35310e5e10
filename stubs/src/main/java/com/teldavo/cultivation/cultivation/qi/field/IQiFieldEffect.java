// Replacement for the cultivation mod's `IQiFieldEffect`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi.field;

public class IQiFieldEffect {
}
