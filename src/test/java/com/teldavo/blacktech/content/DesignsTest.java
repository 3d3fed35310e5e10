/*
 * Tests the /blacktechdesign command against design files in BlackTechDesigns.folder(). Tests
 * write these files through design, and the after-each hook empties the folder again. The list
 * test checks that folder designs are listed together with the shipped walls/gate design. The
 * place test writes a small yard design and starts it, checks that a second start is refused as
 * busy, and after one tick finds the blocks laid and a done message sent.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.teldavo.blacktech.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Boot;

class DesignsTest {
    @AfterEach
    void clearDesigns() throws Exception {
        // Deletes only when the folder exists, so a test that wrote no files does not fail here.
        if (Files.isDirectory(BlackTechDesigns.folder())) try (var files = Files.list(BlackTechDesigns.folder())) {
            for (Path file : files.toList()) Files.delete(file);
        }
    }

    private static void design(String file, String json) throws Exception {
        Files.createDirectories(BlackTechDesigns.folder());
        Files.writeString(BlackTechDesigns.folder().resolve(file), json);
    }

    private static String key(Component message) {
        return ((TranslatableContents) message.m_214077_()).m_237508_();
    }

    private static Object arg(Component message, int i) {
        // Returns argument i of a translatable message; the cast fails for any other kind of
        // message.
        return ((TranslatableContents) message.m_214077_()).m_237523_()[i];
    }

    @Test
    void listNamesConfigAndDataDesigns() throws Exception {
        Boot game = Game.fresh();
        List<Component> shipped = game.command("/blacktechdesign list");
        assertEquals(List.of("message.teldavo_black_tech.design.list"), shipped.stream().map(DesignsTest::key).toList());
        assertEquals("walls/gate", arg(shipped.get(0), 0));
        assertEquals("message.teldavo_black_tech.design.started", key(game.command("/blacktechdesign place walls/gate").get(0)));

        // These list as hall and tower, sorted ahead of the shipped walls/gate.
        design("hall.xiao-design.json", "{}");
        design("tower.json", "{}");
        // The command is also accepted without the leading slash.
        List<Component> got = game.command("blacktechdesign list");
        assertEquals("hall, tower, walls/gate", arg(got.get(0), 0));
    }

    @Test
    void placeLaysTheDesignBelowThePlayerOverTicks() throws Exception {
        Boot game = Game.fresh();
        design("yard.json", """
                {"format":"xiao-design","objects":[
                  {"t":"area","block":"minecraft:polished_deepslate","x":0,"z":0,"w":3,"l":2},
                  {"t":"block","ref":"minecraft:sea_lantern","x":1,"z":1}]}""");
        // With the player at y 65, the area is laid one block below at y 64 and the single block
        // at y 65.
        game.player().m_6034_(0.5, 65, 0.5);
        List<Component> started = game.command("/blacktechdesign place yard");
        assertEquals("message.teldavo_black_tech.design.started", key(started.get(0)));
        assertEquals("message.teldavo_black_tech.design.busy", key(game.command("/blacktechdesign place yard").get(0)));

        // Messages are counted before the tick, so the done message is the first one added after
        // that point.
        int before = game.player().messages().size();
        game.tick(1);
        for (int x = 0; x < 3; x++)
            for (int z = 0; z < 2; z++)
                assertTrue(game.level().m_8055_(new BlockPos(x, 64, z)).m_60713_(Blocks.f_152555_), x + "," + z);
        assertTrue(game.level().m_8055_(new BlockPos(1, 65, 1)).m_60713_(Blocks.f_50386_));
        assertEquals("message.teldavo_black_tech.design.done", key(game.player().messages().get(before)));
    }
}
