// Stand-in for Mojang's DataFixerUpper `Codec` (library): only the members this mod calls.
package com.mojang.serialization;

public class Codec<T> {
}
