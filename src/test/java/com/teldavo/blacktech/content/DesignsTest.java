package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.*;

import com.teldavo.blacktech.Game;
import org.junit.jupiter.api.Test;
import standin.Boot;

class DesignsTest {
    @Test
    void listAnswers() {
        Boot game = Game.fresh();
        System.out.println("ERRORS " + game.errors());
        var got = game.command("/blacktechdesign list");
        System.out.println("GOT " + got);
        assertFalse(got.isEmpty());
    }
}
