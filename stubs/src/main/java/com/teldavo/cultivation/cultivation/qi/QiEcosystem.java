// Replacement for the cultivation mod's `QiEcosystem`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi;

public class QiEcosystem {
}
