// Stand-in for Mojang's DataFixerUpper `RecordCodecBuilder` (library): only the members this mod calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
