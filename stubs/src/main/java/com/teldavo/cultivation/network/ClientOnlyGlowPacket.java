// Replacement for the cultivation mod's `ClientOnlyGlowPacket`: only the members this mod calls.
package com.teldavo.cultivation.network;

public class ClientOnlyGlowPacket {
}
