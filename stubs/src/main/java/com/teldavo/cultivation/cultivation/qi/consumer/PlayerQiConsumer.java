// Replacement for the cultivation mod's `PlayerQiConsumer`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi.consumer;

public class PlayerQiConsumer {
}
