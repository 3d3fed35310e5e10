// Replacement for the cultivation mod's `SeatEntity`: only the members this mod calls.
package com.teldavo.cultivation.entity;

public class SeatEntity {
}
