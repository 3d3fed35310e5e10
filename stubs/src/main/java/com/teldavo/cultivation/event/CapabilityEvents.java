// Replacement for the cultivation mod's `CapabilityEvents`: only the members this mod calls.
package com.teldavo.cultivation.event;

public class CapabilityEvents {
}
