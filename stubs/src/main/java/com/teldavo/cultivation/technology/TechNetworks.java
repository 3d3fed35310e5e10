// Replacement for the cultivation mod's `TechNetworks`: only the members this mod calls.
package com.teldavo.cultivation.technology;

public class TechNetworks {
}
