// Replacement for the cultivation mod's `QiFieldRegistry`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi.field;

public class QiFieldRegistry {
}
