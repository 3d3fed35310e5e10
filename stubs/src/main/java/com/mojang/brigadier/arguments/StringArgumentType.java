// Stand-in for Mojang's brigadier `StringArgumentType` (library): only the members this mod calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
