// Stand-in for Mojang's authlib `GameProfile` (library): only the members this mod calls.
package com.mojang.authlib;

public class GameProfile {
}
