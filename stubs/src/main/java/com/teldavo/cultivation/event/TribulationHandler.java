// Replacement for the cultivation mod's `TribulationHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

public class TribulationHandler {
}
