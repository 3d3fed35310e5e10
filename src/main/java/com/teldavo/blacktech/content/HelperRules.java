/*
 * Holds the Helper's tables and its decisions, with no game state: which voice, look and line to
 * use, how a chat sentence becomes a question, and when an alert should be spoken again. Every
 * index that comes in is clamped or checked against its own array before it is used, so saved or
 * player-given numbers can be passed straight in. A sentence goes through heard, which finds the
 * name and the earliest question word. answer or status then turns that question into a line
 * index, and soundName or soundFile turn a voice, a line and a language into a sound key. Timing
 * goes through speaks and due, which multiply waits in seconds by SECOND before comparing them
 * with now - last.
 */
package com.teldavo.blacktech.content;

import java.util.Locale;

/**
 * The Helper's rules as plain numbers and strings, with no game classes in them.
 */
public final class HelperRules {
  private HelperRules() {}

  /** The voices it can speak in. */
  public static final String[] VOICES = {
      "calm", "bright", "stern", "gentle", "old_master",
      "young_disciple", "machine", "whisper", "jade_maiden", "iron_general",
  };

  /** The voice it starts with: calm. */
  public static final int FIRST_VOICE = 0;

  /** The things it may say. */
  public static final String[] LINES = {
      "intruder", "oxygen_low", "energy_low", "qi_required", "machine_stopped", "structure_broken", "door_opened", "greeting",
      "status_ok", "oxygen_ok", "energy_ok", "qi_ok", "no_intruders", "lights_on", "lights_off", "unknown", "voice_changed", "look_changed", "welcome", "forgotten",
  };

  /**
   * Indices into LINES, and each one must match its string's position: LINES[5] is
   * "structure_broken". Reordering LINES changes every sound name built from these, and moving an
   * entry across index 7 changes whether alert treats it as trouble.
   */
  public static final int INTRUDER = 0;
  public static final int OXYGEN_LOW = 1;
  public static final int ENERGY_LOW = 2;
  public static final int QI_REQUIRED = 3;
  public static final int MACHINE_STOPPED = 4;
  public static final int STRUCTURE_BROKEN = 5;
  public static final int DOOR_OPENED = 6;
  public static final int GREETING = 7;
  public static final int STATUS_OK = 8;
  public static final int OXYGEN_OK = 9;
  public static final int ENERGY_OK = 10;
  public static final int QI_OK = 11;
  public static final int NO_INTRUDERS = 12;
  public static final int LIGHTS_ON = 13;
  public static final int LIGHTS_OFF = 14;
  public static final int UNKNOWN = 15;
  public static final int VOICE_CHANGED = 16;
  public static final int LOOK_CHANGED = 17;
  public static final int WELCOME = 18;
  public static final int FORGOTTEN = 19;

  /** The first seven lines call out trouble. The rest answer a question. */
  public static final int ALERTS = 7;

  /** The languages its sounds are recorded in. Any other falls back to English. */
  public static final String[] SPOKEN = {"en", "es", "zh"};

  /** A language names itself far more fully than the handful of sounds it ships. */
  public static String spokenFor(String language) {
    // A null language becomes the empty code, which falls through to English. Lowercasing with
    // Locale.ROOT means "ES_mx" gives "es", "zh_TW" gives "zh", and "fr" gives "en".
    String code = language == null ? "" : language.toLowerCase(java.util.Locale.ROOT);
    if (code.startsWith("zh")) return "zh";
    if (code.startsWith("es")) return "es";
    return "en";
  }

  /** A saved index that is not a voice falls back to the first voice. */
  public static int voice(int asked) {
    // Examples: 12 and -1 both give 0 (calm), and 3 stays 3.
    return asked >= 0 && asked < VOICES.length ? asked : FIRST_VOICE;
  }

  public static int line(int asked) {
    return asked >= 0 && asked < LINES.length ? asked : -1;
  }

  /** The registered sound, one per voice, line and language. */
  public static String soundName(int voice, int line, String spoken) {
    return "helper." + VOICES[voice(voice)] + "." + LINES[Math.max(0, line(line))] + "." + spokenFor(spoken);
  }

  /** And the file it is recorded under. */
  public static String soundFile(int voice, int line, String spoken) {
    // The same inputs give "voice/old_master/oxygen_low_es", with the language joined by an
    // underscore instead of a dot.
    return "voice/" + VOICES[voice(voice)] + "/" + LINES[Math.max(0, line(line))] + "_" + spokenFor(spoken);
  }

  /** Whether this line calls out trouble, which is the kind worth repeating until it is fixed. */
  public static boolean alert(int line) {
    // True only for indices 0 to 6, from INTRUDER to DOOR_OPENED. Negative and larger values,
    // including the -1 from line, are false.
    return line >= 0 && line < ALERTS;
  }

  /**
   * The voice is clamped before stepping and wraps at the end: 9 gives 0, and an out-of-range 42
   * is read as 0 and gives 1.
   */
  public static int nextVoice(int voice) {
    return (voice(voice) + 1) % VOICES.length;
  }

  /**
   * The index of the voice the player named by its English name, by the name that answers it in Spanish, or {@code -1} — never a wrong guess.
   * Case, spaces, underscores and hyphens are ignored, so that "old master" and "old_master" are the same master.
   */
  public static int voiceNamed(String said) {
    // Both the input and each table name are squeezed, so "Old-Master" and "viejo_maestro" both
    // find 4. Accents are kept, so "joven discipulo" without its accent finds nothing.
    String asked = squeeze(said);
    // Null, or input made only of spaces, underscores and hyphens, squeezes to empty and gives -1
    // without scanning the table.
    if (asked.isEmpty()) return -1;
    for (int voice = 0; voice < VOICES.length; voice++) {
      if (squeeze(VOICES[voice]).equals(asked) || squeeze(VOICE_SPANISH[voice]).equals(asked)) return voice;
    }
    return -1;
  }

  /** The voices by the names they answer to in Spanish, in order. */
  static final String[] VOICE_SPANISH = {
      "tranquila", "brillante", "severa", "suave", "viejo maestro",
      "joven discípulo", "máquina", "susurro", "doncella de jade", "general de hierro",
  };

  /**
   * Lowercases with Locale.ROOT and drops only the plain space, underscore and hyphen. Tabs and
   * other whitespace stay in, so they stop a match.
   */
  private static String squeeze(String said) {
    if (said == null) return "";
    StringBuilder out = new StringBuilder();
    for (char c : said.toLowerCase(java.util.Locale.ROOT).toCharArray()) {
      if (c != ' ' && c != '_' && c != '-') out.append(c);
    }
    return out.toString();
  }

  // -- What it looks like ------------------------------------------------------------------------------------------

  /** The figures it can take. */
  public static final String[] LOOKS = {
      "sage", "disciple", "maiden", "swordsman", "sentinel",
      "fox_spirit", "monk", "general", "scholar", "lotus_child",
  };

  public static final int FIRST_LOOK = 0;

  /**
   * Same clamp as voice: any index outside LOOKS gives the sage.
   */
  public static int look(int asked) {
    return asked >= 0 && asked < LOOKS.length ? asked : FIRST_LOOK;
  }

  /**
   * Wraps after the lotus child (9) back to 0. A bad index is read as 0 first and gives 1.
   */
  public static int nextLook(int look) {
    return (look(look) + 1) % LOOKS.length;
  }

  public static final int UNITS = 20;

  public static final int MOST_ACROSS = 10;
  public static final int MOST_TALL = 30;

  public static final int SKIN = 0;
  public static final int ROBE = 1;
  public static final int HAIR = 2;
  public static final int TRIM = 3;
  public static final int BOX = 7;

  /** One robe colour per look. */
  public static final int[] ROBE_COLOURS = {3, 5, 6, 4, 4, 1, 2, 0, 5, 7};

  /**
   * The robe units, seven numbers a unit, that every look but the sentinel and the lotus child wears ahead of its own.
   */
  private static final int[] ROBED = {
      -4, 0, -3, 4, 12, 3, 1,
      -3, 12, -2, 3, 20, 2, 1,
      -5, 13, -2, -3, 20, 2, 1,
      3, 13, -2, 5, 20, 2, 1,
      -5, 11, -1, -3, 13, 1, 0,
      3, 11, -1, 5, 13, 1, 0,
      -2, 20, -2, 2, 25, 2, 0,
  };

  /** Each look's own units, in the order of {@link #LOOKS}, seven numbers a unit. */
  private static final int[][] OWN = {
      /* sage */ {
          -7, 12, -2, -3, 19, 2, 1, 3, 12, -2, 7, 19, 2, 1, -1, 18, 2, 1, 22, 3, 2, -2, 25, -2, 2, 26, 2, 3, -1, 26, -1, 1, 29, 1, 3,
      },
      /* disciple */ {
          -2, 24, -2, 2, 26, 2, 2, -4, 24, -1, -2, 27, 1, 2, 2, 24, -1, 4, 27, 1, 2, -3, 0, -1, -1, 3, 1, 0, 1, 0, -1, 3, 3, 1, 0,
      },
      /* maiden */ {
          -2, 24, -2, 2, 26, 2, 2, -2, 12, -3, 2, 25, -2, 2, 2, 25, 0, 3, 28, 1, 3, -6, 0, -4, 6, 5, 4, 1,
      },
      /* swordsman */ {
          -2, 23, -2, 2, 24, 2, 3, -1, 8, -4, 1, 24, -3, 3, -3, 24, -4, 3, 25, -3, 3, -2, 25, -2, 2, 26, 2, 2,
      },
      /* sentinel */ {
          -3, 0, -1, -1, 10, 1, 1, 1, 0, -1, 3, 10, 1, 1, -4, 10, -2, 4, 20, 2, 1, -7, 17, -2, -4, 20, 2, 3, 4, 17, -2, 7, 20, 2, 3, -6, 9, -1, -4, 17, 1, 1, 4, 9, -1, 6, 17, 1, 1,
          -3, 20, -3, 3, 26, 3, 0, -2, 22, 3, 2, 24, 4, 3, 2, 26, 0, 3, 30, 1, 3,
      },
      /* fox spirit */ {
          -2, 24, -2, 2, 25, 2, 2, -2, 25, -1, -1, 28, 0, 2, 1, 25, -1, 2, 28, 0, 2, -1, 4, -7, 1, 12, -3, 2, -1, 2, -8, 1, 4, -6, 3,
      },
      /* monk */ {
          -3, 18, 2, 3, 19, 3, 3, 6, 0, 0, 7, 28, 1, 3,
          5, 26, -1, 8, 27, 2, 3,
      },
      /* general */ {
          -3, 24, -3, 3, 27, 3, 3, -1, 27, -1, 1, 30, 1, 3, -6, 18, -3, -3, 21, 3, 3, 3, 18, -3, 6, 21, 3, 3, -4, 3, -4, 4, 20, -3, 1,
      },
      /* scholar */ {
          -3, 25, -3, 3, 27, 3, 2, -7, 25, -1, -3, 26, 0, 2, 3, 25, -1, 7, 26, 0, 2, 3, 12, 1, 6, 15, 3, 3,
      },
      /* lotus child */ {
          -3, 2, -2, 3, 9, 2, 1, -2, 9, -2, 2, 14, 2, 1, -4, 9, -1, -2, 13, 1, 1, 2, 9, -1, 4, 13, 1, 1, -3, 14, -3, 3,
          20, 3, 0, -3, 20, -3, 3, 21, 3, 2, -6, 0, -6, 6, 2, 6, 3, -8, 1, -1, -6, 4, 1, 3, 6, 1, -1, 8, 4, 1, 3, -1, 1, -8,
          1, 4, -6, 3, -1, 1, 6, 1, 4, 8, 3,
      },
  };

  /** The figures whose every part is their own, with no robe among them: the sentinel, and the lotus-child. */
  private static final int SENTINEL = 4;

  /**
   * SENTINEL and LOTUS_CHILD are positions in LOOKS and OWN, and they must follow those arrays'
   * order, because figure compares them against the clamped look.
   */
  private static final int LOTUS_CHILD = 9;

  /**
   * A look's units as a whole figure: the robe units ahead of its own, except for the sentinel and the lotus child, which have only their own.
   */
  public static int[] figure(int look) {
    // An unknown look is clamped to 0, so it draws the sage figure.
    int at = look(look);
    int[] own = OWN[at];
    // Cloned so that a caller changing the result can't change the shared OWN table.
    if (at == SENTINEL || at == LOTUS_CHILD) return own.clone();
    // Sized to hold both tables, 49 robe numbers and then the look's own. For the sage that is 49
    // + 35 = 84 numbers, or 12 units of seven.
    int[] out = new int[ROBED.length + own.length];
    System.arraycopy(ROBED, 0, out, 0, ROBED.length);
    System.arraycopy(own, 0, out, ROBED.length, own.length);
    return out;
  }

  /** How far round it turns in one step, at most, when it turns to look. */
  public static final int TURN_DEGREES = 20;

  /** Degrees in a full turn. */
  public static final int ROUND = 360;

  /** The heading toward {@code (dx, dz)}, rounded to whole degrees from south. */
  public static int facing(double dx, double dz) {
    // A zero vector, standing on the target, returns 0 outright.
    if (dx == 0.0D && dz == 0.0D) return 0;
    // atan2 takes dx first, so +dz gives 0, +dx gives 90 and -dz gives 180. floorMod moves
    // negative results into 0–359: dx = -1, dz = 0 gives -90, which becomes 270.
    return Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(dx, dz))), ROUND);
  }

  /** The next heading, if it be turned by at most {@link #TURN_DEGREES} towards {@code toward}. */
  public static float turn(float from, float toward) {
    // Shortest signed difference, brought into [-180, 180). From 350 toward 10: -340 % 360 = -340,
    // plus 540 is 200, % 360 is 200, minus 180 is 20.
    float gap = (((toward - from) % ROUND) + ROUND + ROUND / 2F) % ROUND - ROUND / 2F;
    // Within one step the target is returned exactly, so the heading settles on it and doesn't
    // overshoot.
    if (Math.abs(gap) <= TURN_DEGREES) return toward;
    // Otherwise it moves a full step in the gap's direction. The result is not wrapped: from 350
    // toward 30 it gives 370.
    return from + Math.signum(gap) * TURN_DEGREES;
  }

  public static final String FIRST_NAME = "Ling";

  public static final int HEARING_REACH = 20;

  // -- What a player asks it ---------------------------------------------------------------------------------------

  /** The questions it answers. */
  public static final String[] ASKS = {
      "status", "oxygen", "energy", "qi", "intruders", "lights", "voice", "look", "welcome", "forget",
  };

  /**
   * The ASK values are row indices into ASKS and WORDS. heard returns the WORDS row it matched,
   * and answer switches on these, so all three must keep the same order.
   */
  public static final int ASK_STATUS = 0;
  public static final int ASK_OXYGEN = 1;
  public static final int ASK_ENERGY = 2;
  public static final int ASK_QI = 3;
  public static final int ASK_INTRUDERS = 4;
  public static final int ASK_LIGHTS = 5;
  public static final int ASK_VOICE = 6;
  public static final int ASK_LOOK = 7;
  public static final int ASK_WELCOME = 8;
  public static final int ASK_FORGET = 9;

  /** Nothing was asked: someone only called it by name. */
  public static final int GREETED = -1;

  /** Someone else is talking to it, or to somebody else. */
  public static final int NOT_FOR_IT = -2;

  /** Something was asked and it is not a question it knows. */
  public static final int NOT_KNOWN = -3;

  /** Every word that asks each question, in English, Spanish and Chinese, in the order of {@link #ASKS}. */
  public static final String[][] WORDS = {
      {"status", "report", "estado", "informe", "状态", "狀態", "报告", "報告"},
      {"oxygen", "air", "oxígeno", "oxigeno", "aire", "氧气", "氧氣", "空气", "空氣"},
      {"energy", "power", "energía", "energia", "能量", "电力", "電力"},
      {"qi", "chi", "灵气", "靈氣", "真气", "真氣"},
      {"intruders", "intruder", "intrusos", "intruso", "入侵者", "入侵"},
      {"lights", "light", "luces", "luz", "灯", "燈"},
      {"voice", "voz", "声音", "聲音"},
      {"look", "aspecto", "样子", "樣子", "外形"},
      {"welcome", "bienvenido", "bienvenida", "欢迎", "歡迎"},
      {"forget", "olvida", "olvidar", "忘记", "忘記"},
  };

  /** What was asked, and the text after the word that asked it. */
  public record Asked(int ask, String rest) {}

  /**
   * Read what was said.
   *
   * <p>The name must open it. A name ending in a letter or digit must not run straight on into another letter or digit, unless that one is
   * Chinese.
   *
   * <p>Saying only the name asks nothing, and earns {@link #GREETED}. What is asked is the question whose word occurs in it soonest, and what
   * follows that word is the rest. If no word is known, it is {@link #NOT_KNOWN}.
   */
  public static Asked heard(String said, String name) {
    // A blank name could never be called, so it is treated like a sentence meant for someone else.
    if (said == null || name == null || name.isBlank()) return new Asked(NOT_FOR_IT, "");
    String line = said.strip().toLowerCase(java.util.Locale.ROOT);
    String called = name.strip().toLowerCase(java.util.Locale.ROOT);
    // Case and the outer whitespace are ignored on both sides before the name is looked for at the
    // very start.
    if (!line.startsWith(called)) return new Asked(NOT_FOR_IT, "");
    String rest = line.substring(called.length());
    // With the name "ling", "lingering" leaves "ering", a letter running straight on from the
    // name's last letter, so the sentence is not for it. "ling, status" passes. A Han character
    // right after the name is allowed, since Chinese has no spaces.
    if (!rest.isEmpty() && Character.isLetterOrDigit(rest.charAt(0))
        && Character.isLetterOrDigit(called.charAt(called.length() - 1)) && !chinese(rest.charAt(0))) {
      return new Asked(NOT_FOR_IT, "");
    }
    rest = trimSeparators(rest);
    // "Ling!!" leaves only separators, which trim to empty, so it is a greeting.
    if (rest.isEmpty()) return new Asked(GREETED, "");
    int best = NOT_KNOWN;
    int bestAt = Integer.MAX_VALUE;
    int bestEnd = 0;
    // Every word of every row is tried, and the earliest position wins. Because the test is
    // strict, a tie at the same position keeps the earlier row, or the earlier word in its row,
    // which is why "intruders" is listed before "intruder".
    for (int ask = 0; ask < WORDS.length; ask++) {
      for (String word : WORDS[ask]) {
        int at = find(rest, word);
        if (at >= 0 && at < bestAt) {
          best = ask;
          bestAt = at;
          bestEnd = at + word.length();
        }
      }
    }
    // Example: "ling, air and power" finds "air" at 0 and "power" at 8, so it is ASK_OXYGEN with
    // the rest "and power".
    if (best == NOT_KNOWN) return new Asked(NOT_KNOWN, "");
    return new Asked(best, trimSeparators(rest.substring(bestEnd)));
  }

  /**
   * Where, in what was said, an asked word was heard as a word of its own. Chinese is written without spaces, so a Chinese word is heard
   * anywhere.
   */
  static int find(String line, String word) {
    // An empty word would match everywhere at 0, so it never matches at all.
    if (word.isEmpty()) return -1;
    // Han words skip the boundary checks, so "状态" is found even inside a longer run of characters.
    if (chinese(word.charAt(0))) return line.indexOf(word);
    for (int from = 0; ; ) {
      int at = line.indexOf(word, from);
      if (at < 0) return -1;
      int end = at + word.length();
      // A match counts only when it is not touching a letter or digit on either side. For "qi" in
      // "equip", the 'e' before it rejects the hit at 1.
      boolean startOk = at == 0 || !Character.isLetterOrDigit(line.charAt(at - 1));
      boolean endOk = end >= line.length() || !Character.isLetterOrDigit(line.charAt(end));
      if (startOk && endOk) return at;
      // The search starts again one past the rejected hit, so a later whole-word match is still
      // found.
      from = at + 1;
    }
  }

  private static boolean chinese(char c) {
    // Only the HAN script counts. Kana, hangul and Latin letters do not.
    return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
  }

  /**
   * Trims only the two ends. Separators inside the text, such as the space in "and power", are
   * kept.
   */
  private static String trimSeparators(String text) {
    int start = 0;
    int end = text.length();
    while (start < end && separator(text.charAt(start))) start++;
    while (end > start && separator(text.charAt(end - 1))) end--;
    return text.substring(start, end);
  }

  private static boolean separator(char c) {
    // Besides whitespace, this covers ASCII punctuation, the Spanish inverted marks, and the
    // full-width CJK marks, so "¿estado?" and "状态。" reduce to the bare word.
    return Character.isWhitespace(c) || ",.:;!?¡¿，。：；！？、".indexOf(c) >= 0;
  }

  /** The first word of what follows a question, with separators trimmed. */
  public static String firstWord(String rest) {
    // A null rest is read as empty, and so gives an empty word.
    String trimmed = trimSeparators(rest == null ? "" : rest);
    int space = 0;
    while (space < trimmed.length() && !Character.isWhitespace(trimmed.charAt(space))) space++;
    // The first whitespace-separated run is trimmed again, so "  gentle, please" gives "gentle"
    // without its comma.
    return trimSeparators(trimmed.substring(0, space));
  }

  /** The line an asked question is answered with: the trouble if there is some, and that all is well if not. */
  public static int answer(int ask, boolean amiss) {
    // The amiss flag only matters for the five questions that have both a trouble line and an
    // all-well line. ASK_STATUS always gives STATUS_OK here, because status picks the actual
    // alert. NOT_KNOWN and NOT_FOR_IT both fall to UNKNOWN.
    return switch (ask) {
      case ASK_OXYGEN -> amiss ? OXYGEN_LOW : OXYGEN_OK;
      case ASK_ENERGY -> amiss ? ENERGY_LOW : ENERGY_OK;
      case ASK_QI -> amiss ? QI_REQUIRED : QI_OK;
      case ASK_INTRUDERS -> amiss ? INTRUDER : NO_INTRUDERS;
      case ASK_LIGHTS -> amiss ? LIGHTS_OFF : LIGHTS_ON;
      case ASK_VOICE -> VOICE_CHANGED;
      case ASK_LOOK -> LOOK_CHANGED;
      case ASK_WELCOME -> WELCOME;
      case ASK_FORGET -> FORGOTTEN;
      case ASK_STATUS -> STATUS_OK;
      case GREETED -> GREETING;
      default -> UNKNOWN;
    };
  }

  /** What it answers to "status": the first alert that is amiss, or that everything is well. */
  public static int status(boolean[] amiss) {
    // amiss is indexed by line number, and only its first ALERTS entries are read, so a shorter
    // array is fine. The lowest index wins: {false, true, true} gives OXYGEN_LOW. Null, or nothing
    // set, gives STATUS_OK.
    if (amiss != null) for (int line = 0; line < Math.min(ALERTS, amiss.length); line++) if (amiss[line]) return line;
    return STATUS_OK;
  }

  // -- When it speaks -----------------------------------------------------------------------------------------------

  public static final int SECOND = 20;

  public static final int DEFAULT_REPEAT_SECONDS = 60;

  /** The shortest wait between two sayings of a line. */
  public static final int LEAST_REPEAT_SECONDS = 10;

  public static final int MOST_REPEAT_SECONDS = 600;

  public static final int DEFAULT_LOUDNESS = 100;
  public static final int MOST_LOUDNESS = 100;

  public static final int SPEAKING_REACH = 30;

  public static final int DEFAULT_OXYGEN_SHARE = 50;
  public static final int DEFAULT_ENERGY_SHARE = 20;
  public static final int DEFAULT_QI_SHARE = 10;
  public static final int LEAST_SHARE = 0;
  public static final int MOST_SHARE = 100;

  /** Never spoken yet: such a line is always due. */
  public static final long NEVER = Long.MIN_VALUE;

  public static final int MOST_LIGHTS = 100;

  public static final int MOST_WELCOME = 20;

  public static final int DEFAULT_NETWORK_REACH = 50;

  public static final int LEAST_NETWORK_REACH = 10;
  public static final int MOST_NETWORK_REACH = 200;

  public static final int MOST_CABLE = 200;
  public static final int MOST_NODES = 20;
  public static final int NETWORK_SECONDS = 10;

  public static final int VISIT_SECONDS = 20;

  /**
   * Whether an alert is spoken now: when it has just gone amiss, once the least wait is over; while it stays amiss, every
   * {@code repeatSeconds}.
   */
  public static boolean speaks(boolean amiss, boolean wasAmiss, long now, long last, int repeatSeconds) {
    // A line that has just gone amiss still waits at least LEAST_REPEAT_SECONDS since it was last
    // spoken, so flickering trouble can't repeat faster. A line that stays amiss waits the full
    // repeat.
    if (!amiss) return false;
    if (!wasAmiss) return due(now, last, LEAST_REPEAT_SECONDS);
    return due(now, last, repeatSeconds);
  }

  public static boolean due(long now, long last, int repeatSeconds) {
    // Checked before subtracting, so now - Long.MIN_VALUE, which would overflow, is never
    // computed.
    if (last == NEVER) return true;
    // The repeat is floored at 10 seconds and widened to long before multiplying. A repeat of 60
    // needs a gap of 1200, and a repeat of 3 is raised to 200.
    return now - last >= Math.max(LEAST_REPEAT_SECONDS, repeatSeconds) * (long) SECOND;
  }

  /** Whether a store is running low: strictly below its share. A store with no room is never low. */
  public static boolean low(long held, long most, int sharePercent) {
    // A store with no capacity, or a negative one, is never reported as low.
    if (most <= 0L) return false;
    // Compared in integers without dividing. At a 50% share with most 100, held 49 gives 4900 <
    // 5000 and is low, while held 50 is not. The share is clamped to 0–100, and at 0 nothing with
    // a non-negative amount is ever low.
    return held * 100L < most * Math.max(LEAST_SHARE, Math.min(MOST_SHARE, sharePercent));
  }

  public static int percent(long held, long most) {
    // With no capacity it reports full. Otherwise it rounds down and clamps: 1 of 3 gives 33, and
    // 5 of 3 gives 100.
    if (most <= 0L) return 100;
    return (int) Math.max(0L, Math.min(100L, held * 100L / most));
  }

  /** The loudness, as the float a sound wants it. */
  public static float loudness(int percent) {
    // The percent is clamped to 0–100 before dividing, so 150 gives 1.0 and -5 gives 0.0.
    return Math.max(0, Math.min(MOST_LOUDNESS, percent)) / 100F;
  }

  /**
   * Whether something is an intruder: a player who is neither welcome nor spectating, or any hostile mob.
   */
  public static boolean intruder(boolean player, boolean welcome, boolean spectator, boolean hostile) {
    // Only players are checked for welcome and spectating. For anything else, only hostility
    // decides.
    if (player) return !welcome && !spectator;
    return hostile;
  }

  /** Whether it joins: wired in, or within {@code reach} blocks. */
  public static boolean joins(boolean wired, double distanceSquared, int reach) {
    // Squared distances are compared, so no square root is needed. reach is widened to double
    // before squaring, so 50 compares against 2500.0.
    return wired || distanceSquared <= (double) reach * reach;
  }

  /** Whether a Helper is still walking to a player to tell them something. */
  public static boolean visiting(long now, long until) {
    // until is exclusive: at now == until the visit is over.
    return now < until;
  }

  // -- Performance --------------------------------------------------------------------------------------------------

  /** The cost of drawing each grade. */
  public static final long[] DRAW = {100L, 200L, 400L, 10L, 20L};

  /** What a grade costs to draw; a grade out of range is held to the nearest end. */
  public static long draw(int grade) {
    // The grade is clamped to the table: -3 costs 100 and 9 costs 20.
    return DRAW[Math.max(0, Math.min(DRAW.length - 1, grade))];
  }
}
