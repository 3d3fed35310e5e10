package com.teldavo.blacktech.content;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import standin.Boot;

class RecipesTest {
    static Boot game;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    @Test
    void smoke() {
        System.out.println("ERRORS " + game.errors());
        System.out.println("DATA " + game.data());
    }
}
