package com.teldavo.blacktech.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A drawing of a formation, read from JSON. A drawing has a {@code mapping} from single letters to
 * block ids, a {@code roles} object giving each letter its part ({@link #ROLES}), and a
 * {@code pattern}: a list of layers, top layer first, each a list of rows of letters.
 */
public final class FormationDiagram {
    /** The formations that have a drawing shown. */
    public static final List<String> SHOWN = List.of(
            "grand_qi_battery",
            "qi_reservoir_smallest",
            "qi_reservoir_largest",
            "spirit_turbine_smallest",
            "spirit_turbine_largest",
            "celestial_array_smallest",
            "celestial_array_largest");

    /** The folder drawings are read from. */
    public static final String FOLDER = "formations";

    /** A place with nothing in it. */
    public static final char AIR = ' ';

    /** A place that may hold anything; not part of the drawing. */
    public static final char ANY = '_';

    /** Where the drawing is laid from - exactly one per drawing. */
    public static final char CENTRE = '0';

    /** Every part a drawing may give a letter. */
    public static final List<String> ROLES = List.of(
            "casing", "glass", "port", "controller", "cell", "conduit",
            "battery", "valve", "vent", "shaft",
            "complex", "coil",
            "focus", "mirror");

    private final String id;
    private final int sizeX, sizeY, sizeZ;
    /** [x][y][z]. */
    private final char[][][] grid;
    private final Map<Character, String> blocks;
    private final Map<Character, String> roles;

    private FormationDiagram(String id, char[][][] grid, Map<Character, String> blocks, Map<Character, String> roles) {
        this.id = id;
        this.grid = grid;
        this.sizeX = grid.length;
        this.sizeY = grid[0].length;
        this.sizeZ = grid[0][0].length;
        this.blocks = Collections.unmodifiableMap(blocks);
        this.roles = Collections.unmodifiableMap(roles);
    }

    /** Reads a drawing from its JSON, throwing IllegalArgumentException when it is malformed. */
    public static FormationDiagram parse(String id, String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray pattern = root.getAsJsonArray("pattern");
        if (pattern == null || pattern.isEmpty()) {
            throw new IllegalArgumentException(id + " has no layers");
        }
        int sizeY = pattern.size();
        int sizeX = pattern.get(0).getAsJsonArray().size();
        if (sizeX == 0) {
            throw new IllegalArgumentException(id + " has an empty layer");
        }
        int sizeZ = pattern.get(0).getAsJsonArray().get(0).getAsString().length();

        Map<Character, String> blocks = new LinkedHashMap<>();
        Map<Character, String> roles = new LinkedHashMap<>();
        JsonObject mapping = root.getAsJsonObject("mapping");
        JsonObject roled = root.getAsJsonObject("roles");
        if (mapping == null || roled == null) {
            throw new IllegalArgumentException(id + " has no mapping or no parts");
        }
        for (Map.Entry<String, JsonElement> entry : mapping.entrySet()) {
            if (entry.getKey().length() != 1) {
                throw new IllegalArgumentException(id + " maps " + entry.getKey() + ", not one letter");
            }
            char letter = entry.getKey().charAt(0);
            String role = roled.has(entry.getKey()) ? roled.get(entry.getKey()).getAsString() : null;
            if (role == null || !ROLES.contains(role)) {
                throw new IllegalArgumentException(id + " gives " + letter + " no part");
            }
            blocks.put(letter, entry.getValue().getAsString());
            roles.put(letter, role);
        }

        char[][][] grid = new char[sizeX][sizeY][sizeZ];
        int centres = 0;
        for (int rank = 0; rank < sizeY; rank++) {
            JsonArray layer = pattern.get(rank).getAsJsonArray();
            if (layer.size() != sizeX) {
                throw new IllegalArgumentException(id + " layer " + rank + " is not " + sizeX + " rows");
            }
            // The pattern lists the top layer first.
            int y = sizeY - 1 - rank;
            for (int x = 0; x < sizeX; x++) {
                String row = layer.get(x).getAsString();
                if (row.length() != sizeZ) {
                    throw new IllegalArgumentException(id + " has a row that is not " + sizeZ + " long");
                }
                for (int z = 0; z < sizeZ; z++) {
                    char letter = row.charAt(z);
                    if (letter != AIR && letter != ANY && !blocks.containsKey(letter)) {
                        throw new IllegalArgumentException(id + " uses " + letter
                                + ", which its mapping does not name");
                    }
                    if (letter == CENTRE) {
                        centres++;
                    }
                    grid[x][y][z] = letter;
                }
            }
        }
        if (centres != 1) {
            throw new IllegalArgumentException(id + " has " + centres
                    + " noughts - a drawing is laid from one");
        }
        return new FormationDiagram(id, grid, blocks, roles);
    }

    public String id() { return id; }
    public int sizeX() { return sizeX; }
    public int sizeY() { return sizeY; }
    public int sizeZ() { return sizeZ; }

    /** The letter at a place, AIR outside the drawing. */
    public char at(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) return AIR;
        return grid[x][y][z];
    }

    /** Whether there is a block at a place - neither AIR nor ANY. */
    public boolean solid(int x, int y, int z) {
        char letter = at(x, y, z);
        return letter != AIR && letter != ANY;
    }

    public String block(char letter) { return blocks.get(letter); }
    public String role(char letter) { return roles.get(letter); }
    public Map<Character, String> mapping() { return blocks; }

    /** Where the drawing is laid from, at zero when no centre is found. */
    public int[] centre() {
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    if (grid[x][y][z] == CENTRE) return new int[]{x, y, z};
                }
            }
        }
        return new int[]{0, 0, 0};
    }

    // -- The readings a formation is checked with --

    /**
     * What stands at a place, as the number the shell rules read: 1 for a letter without a part,
     * 2 to 7 for casing, glass, port, controller, cell and conduit, and 8 for any other part.
     */
    public int kind(int x, int y, int z) {
        char letter = at(x, y, z);
        String role = roles.get(letter);
        if (role == null) return 1;
        return switch (role) {
            case "casing" -> 2;
            case "glass" -> 3;
            case "port" -> 4;
            case "controller" -> 5;
            case "cell" -> 6;
            case "conduit" -> 7;
            default -> 8;
        };
    }

    /**
     * What stands at a place, as a spirit turbine's checker reads it: 0 for a letter without a
     * part, 1 to 7 for casing, glass, valve, vent, shaft, complex and coil, and 8 for any other part.
     */
    public int turbineKind(int x, int y, int z) {
        String role = roles.get(at(x, y, z));
        if (role == null) return 0;
        return switch (role) {
            case "casing" -> 1;
            case "glass" -> 2;
            case "valve" -> 3;
            case "vent" -> 4;
            case "shaft" -> 5;
            case "complex" -> 6;
            case "coil" -> 7;
            default -> 8;
        };
    }

    /** The whole drawing as turbine kinds, [x][y][z]. */
    public int[][][] turbineBox() {
        int[][][] box = new int[sizeX][sizeY][sizeZ];
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    box[x][y][z] = turbineKind(x, y, z);
                }
            }
        }
        return box;
    }

    /**
     * The centre's layer as a {@link CelestialRules.Layer}, with dx and dz from the centre:
     * 2 for a mirror, 3 for a focus, 1 for anything else.
     */
    public CelestialRules.Layer arrayLayer() {
        int[] c = centre();
        return (dx, dz) -> {
            String role = roles.get(at(c[0] + dx, c[1], c[2] + dz));
            if ("mirror".equals(role)) return 2;
            if ("focus".equals(role)) return 3;
            return 1;
        };
    }

    /** The drawing as the blocks the {@link FormationRules} checks read, by {@link #kind}. */
    public FormationRules.Blocks world() {
        return this::kind;
    }

    /** How many of each block the drawing takes, as {block id to count}. */
    public Map<String, Integer> needs() {
        Map<String, Integer> needs = new LinkedHashMap<>();
        for (int y = 0; y < sizeY; y++) {
            for (int x = 0; x < sizeX; x++) {
                for (int z = 0; z < sizeZ; z++) {
                    String block = blocks.get(grid[x][y][z]);
                    if (block != null) needs.merge(block, 1, Integer::sum);
                }
            }
        }
        return needs;
    }

    /** How many places the drawing gives a part. */
    public int count(String role) {
        int count = 0;
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    if (role.equals(roles.get(grid[x][y][z]))) count++;
                }
            }
        }
        return count;
    }

    // -- What is shown when the drawing is cut at a layer --

    /**
     * Whether a level is shown when cut at {@code cut} layers - only the top kept layer when
     * {@code alone}; a cut out of range shows every level.
     */
    public boolean shown(int y, int cut, boolean alone) {
        if (cut > sizeY || cut < 1) return y >= 0 && y < sizeY;
        return alone ? y == cut - 1 : y >= 0 && y < cut;
    }

    /** Whether a place is drawn - solid, shown, and with at least one face open to view. */
    public boolean drawn(int x, int y, int z, int cut, boolean alone) {
        if (!solid(x, y, z) || !shown(y, cut, alone)) return false;
        int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] side : sides) {
            if (!solid(x + side[0], y + side[1], z + side[2]) || !shown(y + side[1], cut, alone)) return true;
        }
        return false;
    }

    /** One layer as the rows it is written as, layer 0 being the top. */
    public String[] patternLayer(int layer) {
        int y = sizeY - 1 - layer;
        String[] rows = new String[sizeX];
        for (int x = 0; x < sizeX; x++) {
            StringBuilder row = new StringBuilder(sizeZ);
            for (int z = 0; z < sizeZ; z++) row.append(grid[x][y][z]);
            rows[x] = row.toString();
        }
        return rows;
    }
}
