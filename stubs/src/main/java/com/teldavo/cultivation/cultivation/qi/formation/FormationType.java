// Replacement for the cultivation mod's `FormationType`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi.formation;

public class FormationType {
}
