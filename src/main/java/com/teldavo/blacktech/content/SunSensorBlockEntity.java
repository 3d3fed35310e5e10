/*
 * Samples the sun for a screen sensor. On a server level it reads one turn value from the level
 * and turns it through SensorRules into height, bearing and a day flag. It also combines two light
 * readings into a sunlight figure and caches all four fields. offersReading and sensorReading
 * serve those cached fields by name, and tell reports them to a player in chat.
 */
package com.teldavo.blacktech.content;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A sun sensor: on the server it reads the sun's height and bearing, the sunlight above
 * it and whether it is day, once every {@link #READ_EVERY} ticks.
 */
public class SunSensorBlockEntity extends BlockEntity implements SensorReading {

    private static final int READ_EVERY = 20;

    private int clock;
    private boolean read;

    private int vertical;
    private int horizontal;
    private int sunlight;
    private boolean day;

    public SunSensorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.SUN_SENSOR_TYPE.get(), pos, state);
    }

    void serverTick() {
        if (!(this.f_58857_ instanceof ServerLevel level)) return;
        // The first tick reads at once because read is false; after that the clock counts only
        // while read is true, and a read happens every READ_EVERY ticks.
        if (this.read && ++this.clock < READ_EVERY) return;
        this.clock = 0;

        // One turn value feeds height, bearing and day, so all three agree within a read.
        double turn = level.m_46942_(1.0f);
        this.vertical = (int) Math.round(SensorRules.sunVertical(turn));
        this.horizontal = SensorRules.sunHorizontal(turn);
        this.sunlight = SensorRules.sunlight(
                level.m_45517_(LightLayer.SKY, this.f_58858_.m_7494_()),
                level.m_7445_());
        this.day = SensorRules.daytime(turn);
        this.read = true; // set last, once every field holds a value
    }

    @Override
    public boolean offersReading(String name) {
        // These names must match the switch cases in sensorReading.
        return "sun_vertical".equals(name)
                || "sun_horizontal".equals(name)
                || "sunlight".equals(name)
                || "daytime".equals(name);
    }

    @Override
    public ScreenSources.Reading sensorReading(String name) {
        // Before the first read every name answers none(5), apart from the none(2) given for an
        // unknown name.
        if (!this.read) return ScreenSources.Reading.none(5);
        return switch (name) {
            case "sun_vertical" -> ScreenSources.Reading.signed(this.vertical);
            case "sun_horizontal" -> ScreenSources.Reading.of(this.horizontal, 0L);
            case "sunlight" -> ScreenSources.Reading.of(this.sunlight, 15L);
            case "daytime" -> ScreenSources.Reading.yes(this.day);
            default -> ScreenSources.Reading.none(2);
        };
    }

    /** Tells the player the current reading in chat, or that none has been taken yet. */
    void tell(Player player) {
        String ns = "teldavo_black_tech";
        if (!this.read) {
            player.m_5661_(Component.m_237115_("message." + ns + ".sun_sensor.waiting")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // Only the cached fields are used, so the chat line can trail the world by up to
        // READ_EVERY ticks.
        player.m_5661_(Component.m_237110_("message." + ns + ".sun_sensor.reading",
                        ScreenRules.figure(this.vertical), ScreenRules.figure(this.horizontal),
                        ScreenRules.figure(this.sunlight),
                        Component.m_237115_("message." + ns + ".sun_sensor."
                                + (this.day ? "day" : "night")))
                .m_130940_(ChatFormatting.GOLD), false);
    }
}
