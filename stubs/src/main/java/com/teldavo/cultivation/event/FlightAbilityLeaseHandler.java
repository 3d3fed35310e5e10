// Replacement for the cultivation mod's `FlightAbilityLeaseHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

public class FlightAbilityLeaseHandler {
}
