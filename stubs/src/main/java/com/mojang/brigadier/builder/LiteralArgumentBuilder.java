// Stand-in for Mojang's brigadier `LiteralArgumentBuilder` (library): only the members this mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
