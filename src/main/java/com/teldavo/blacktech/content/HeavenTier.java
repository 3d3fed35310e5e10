/*
 * Rates a world against a configured list of world names: reach gives HEAVENS when the world is
 * listed, CLOSED when it is not but some listed world exists, and ANYWHERE when the list is empty
 * or none exists. works accepts HEAVENS and ANYWHERE, and worlds cleans raw config entries into
 * such a list.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public final class HeavenTier {

   private HeavenTier() {}

   public static final String MYRIAD_REALMS = "teldavo_realm_expansion:sky_realm";

   public static final List<String> DEFAULT_WORLDS = List.of(MYRIAD_REALMS);

   /**
    * Replaced as a whole, never mutated here; reset restores the default.
    */
   public static volatile List<String> worlds = DEFAULT_WORLDS;

   public static final int NONE = 0;

   public static final int CLOSED = 1;

   public static final int HEAVENS = 2;

   public static final int ANYWHERE = 3;

   public static final int LOOK_EVERY = 20;

   public static int reach(String here, Collection<String> listed,
         Predicate<String> exists) {
      if (listed == null || listed.isEmpty())
         return ANYWHERE;
      boolean any = false;
      for (String world : listed) {
         if (world == null)
            continue;
         if (world.equals(here))
            return HEAVENS;
         if (!any && exists != null && exists.test(world))
            any = true;
      }
      return any ? CLOSED : ANYWHERE;
   }

   public static boolean works(int reach) {
      return reach == HEAVENS || reach == ANYWHERE;
   }

   /**
    * HEAVENS beats ANYWHERE, which beats everything else, so two NONE ratings merge to CLOSED.
    */
   public static int either(int first, int second) {
      if (first == HEAVENS || second == HEAVENS)
         return HEAVENS;
      if (first == ANYWHERE || second == ANYWHERE)
         return ANYWHERE;
      return CLOSED;
   }

   /**
    * Out-of-range values fall back to NONE.
    */
   public static int told(int value) {
      return value >= NONE && value <= ANYWHERE ? value : NONE;
   }

   /**
    * Needs exactly one colon, neither first nor last; every other character must be a lowercase
    * letter, digit, underscore, hyphen or dot, with slash allowed only after the colon. "a:b/c"
    * passes; "A:b" and "a/b:c" fail.
    */
   public static boolean validName(String name) {
      if (name == null)
         return false;
      int colon = name.indexOf(':');
      if (colon <= 0 || colon != name.lastIndexOf(':') || colon == name.length() - 1)
         return false;
      for (int i = 0; i < name.length(); i++) {
         char c = name.charAt(i);
         if (i == colon)
            continue;
         boolean plain = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_'
               || c == '-' || c == '.';
         if (!plain && !(c == '/' && i > colon))
            return false;
      }
      return true;
   }

   /**
    * Trims and lowercases each entry, skipping nulls, invalid names and duplicates while keeping
    * first-seen order.
    */
   public static List<String> worlds(Collection<?> raw) {
      List<String> read = new ArrayList<>();
      if (raw == null)
         return read;
      for (Object entry : raw) {
         if (entry == null)
            continue;
         String name = entry.toString().trim().toLowerCase(Locale.ROOT);
         if (validName(name) && !read.contains(name))
            read.add(name);
      }
      return read;
   }

   public static void reset() {
      worlds = DEFAULT_WORLDS;
   }
}
