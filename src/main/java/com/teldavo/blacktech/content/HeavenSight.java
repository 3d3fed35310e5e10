/*
 * Caches, for one holder, whether the heavens reach its level, re-rating through HeavenTier.reach
 * only on every LOOK_EVERY-th call to look. clock starts at LOOK_EVERY so the first look rates at
 * once, and lookSoon forces the next; reach reads HEAVENS until then.
 */
package com.teldavo.blacktech.content;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class HeavenSight {

   private int reach = HeavenTier.HEAVENS;

   private int clock = HeavenTier.LOOK_EVERY;

   private int own = HeavenTier.NONE;

   /**
    * Rates this level's own world, kept as own, then merges a paired world's rating with either;
    * returns true only when the merged reach changed. A non-server level returns false and keeps
    * the old values.
    */
   public boolean look(Level level, String otherWorld) {
      if (++clock < HeavenTier.LOOK_EVERY)
         return false;
      clock = 0;
      if (level instanceof ServerLevel world) {
         Predicate<String> exists = existsOn(world.m_7654_());
         int now = HeavenTier.reach(worldName(world), HeavenTier.worlds, exists);
         own = now;
         if (otherWorld != null)
            now = HeavenTier.either(now, HeavenTier.reach(otherWorld, HeavenTier.worlds,
                  exists));
         if (now == reach)
            return false;
         reach = now;
         return true;
      }
      return false;
   }

   public int own() {
      return own;
   }

   public static int reach(MinecraftServer server, String other) {
      return HeavenTier.reach(other, HeavenTier.worlds, existsOn(server));
   }

   public void lookSoon() {
      clock = HeavenTier.LOOK_EVERY;
   }

   public int reach() {
      return reach;
   }

   public boolean open() {
      return HeavenTier.works(reach);
   }

   public static String worldName(Level level) {
      return level.m_46472_().m_135782_().toString();
   }

   public static Predicate<String> existsOn(MinecraftServer server) {
      return name -> world(server, name) != null;
   }

   /**
    * Only names passing validName are parsed; an invalid name or a null server gives null.
    */
   public static ServerLevel world(MinecraftServer server, String name) {
      ResourceLocation id = HeavenTier.validName(name) ? ResourceLocation.m_135820_(name)
            : null;
      return id == null || server == null ? null
            : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
   }
}
