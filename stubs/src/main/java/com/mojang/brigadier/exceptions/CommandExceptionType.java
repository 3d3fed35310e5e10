// Stand-in for Mojang's brigadier `CommandExceptionType` (library): the kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
