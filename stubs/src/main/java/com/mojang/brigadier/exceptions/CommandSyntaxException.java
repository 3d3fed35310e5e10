// Stand-in for Mojang's brigadier `CommandSyntaxException` (library): only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
