// Replacement for the cultivation mod's `QiStorageBlocks`: only the members this mod calls.
package com.teldavo.cultivation.util;

public class QiStorageBlocks {
}
