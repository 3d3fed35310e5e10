/*
 * The geometry of one projector's hologram, built from the cells the projector last sent and
 * cached by HoloRenderer until the sent count, the view (show), the shown level or the height
 * changes. Only cells that HoloRules.shown and HoloRules.onLevel let through are built. Present,
 * added and damaged cells become unit cubes, each kind its own shell: a face is kept only where
 * the neighbouring place holds no cell of the same kind, so touching cubes merge into one
 * surface. Each kept face is a quad of thirteen floats, four corners (counter-clockwise seen from
 * outside) and a fade that shades it by the way it looks. Missing cells become the twelve edges of
 * their cube, six floats an edge. surface lists the packed places of the built cubes that show at
 * least one face, in the order the cells were sent (nearest first), for HoloGhost to draw the real
 * blocks there. Coordinates are block offsets from the projector: a cell at offset (dx, dy, dz)
 * fills dx..dx+1, dy..dy+1, dz..dz+1.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.HoloRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A built hologram: quads per kind, edges of the missing cells and the surface places. */
final class HoloMesh {

    /** Floats per quad: four corners of three, then the fade. */
    static final int QUAD = 13;
    /** Floats per line: two ends of three. */
    static final int LINE = 6;
    /** How far the edges of a missing cell are drawn inside its cube, so they do not sit on a neighbour's face. */
    private static final float INSET = 0.03F;

    /** Faces in the order down, up, north, south, west, east: the step to the neighbour. */
    private static final int[][] STEPS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /** The fade of each face, so the cube reads as lit from above. */
    private static final float[] FADES = {0.5F, 1.0F, 0.8F, 0.8F, 0.65F, 0.65F};

    /** The keys the mesh was built for. */
    final int sent;
    final int show;
    final int level;
    final int height;

    /** Quads of present, added and damaged cells. */
    final float[] present;
    final float[] added;
    final float[] damaged;
    /** Edges of missing cells. */
    final float[] missing;
    /** Packed places of the built cubes that show a face. */
    final int[] surface;

    private HoloMesh(int sent, int show, int level, int height, float[] present, float[] added,
            float[] damaged, float[] missing, int[] surface) {
        this.sent = sent;
        this.show = show;
        this.level = level;
        this.height = height;
        this.present = present;
        this.added = added;
        this.damaged = damaged;
        this.missing = missing;
        this.surface = surface;
    }

    /** Builds the mesh of {@code drawn} as seen with this view, level and height. */
    static HoloMesh build(int[] drawn, int sent, int show, int level, int height) {
        int[] cells = drawn == null ? new int[0] : drawn;
        // The kind standing at each shown place, first sent first kept; missing cells build no
        // cube and are only counted here.
        Map<Integer, Integer> kinds = new HashMap<>();
        int missingCount = 0;
        for (int cell : cells) {
            if (!HoloRules.shown(cell, show) || !HoloRules.onLevel(cell, level, height)) {
                continue;
            }
            if (HoloRules.kindOf(cell) == HoloRules.MISSING) {
                missingCount++;
            } else {
                kinds.putIfAbsent(HoloRules.place(cell), HoloRules.kindOf(cell));
            }
        }

        Grow present = new Grow();
        Grow added = new Grow();
        Grow damaged = new Grow();
        float[] missing = new float[missingCount * 12 * LINE];
        int missingAt = 0;
        int[] surface = new int[kinds.size()];
        int surfaceCount = 0;
        Set<Integer> built = new HashSet<>();

        for (int cell : cells) {
            if (!HoloRules.shown(cell, show) || !HoloRules.onLevel(cell, level, height)) {
                continue;
            }
            int place = HoloRules.place(cell);
            int kind = HoloRules.kindOf(cell);
            int dx = HoloRules.dx(place), dy = HoloRules.dy(place), dz = HoloRules.dz(place);
            if (kind == HoloRules.MISSING) {
                missingAt = box(missing, missingAt, dx + INSET, dy + INSET, dz + INSET,
                        dx + 1 - INSET, dy + 1 - INSET, dz + 1 - INSET);
                continue;
            }
            // A place sent twice is built once, with the kind kept for it.
            if (!built.add(place)) {
                continue;
            }
            kind = kinds.get(place);
            Grow into = kind == HoloRules.ADDED ? added : kind == HoloRules.DAMAGED ? damaged : present;
            boolean shows = false;
            for (int face = 0; face < STEPS.length; face++) {
                if (kindAt(kinds, dx + STEPS[face][0], dy + STEPS[face][1], dz + STEPS[face][2]) == kind) {
                    continue;
                }
                face(into, face, dx, dy, dz);
                shows = true;
            }
            if (shows) {
                surface[surfaceCount++] = place;
            }
        }

        int[] trimmed = new int[surfaceCount];
        System.arraycopy(surface, 0, trimmed, 0, surfaceCount);
        float[] lines = new float[missingAt];
        System.arraycopy(missing, 0, lines, 0, missingAt);
        return new HoloMesh(sent, show, level, height, present.done(), added.done(), damaged.done(), lines, trimmed);
    }

    /** The kind of the built cube at the offset, or NONE where there is none. */
    private static int kindAt(Map<Integer, Integer> kinds, int dx, int dy, int dz) {
        // Offsets past one byte cannot be packed, and no cell lies there.
        if (dx < -HoloRules.OFFSET || dx >= HoloRules.OFFSET || dy < -HoloRules.OFFSET || dy >= HoloRules.OFFSET
                || dz < -HoloRules.OFFSET || dz >= HoloRules.OFFSET) {
            return HoloRules.NONE;
        }
        Integer kind = kinds.get(HoloRules.pack(dx, dy, dz));
        return kind == null ? HoloRules.NONE : kind;
    }

    /** Adds one face of the unit cube at the offset, corners counter-clockwise from outside. */
    private static void face(Grow into, int face, float x0, float y0, float z0) {
        float x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1;
        float[][] c = switch (face) {
            case 0 -> new float[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}};
            case 1 -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case 2 -> new float[][] {{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}};
            case 3 -> new float[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}};
            case 4 -> new float[][] {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}};
            default -> new float[][] {{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}};
        };
        for (float[] corner : c) {
            into.add(corner[0]);
            into.add(corner[1]);
            into.add(corner[2]);
        }
        into.add(FADES[face]);
    }

    /**
     * Writes the twelve edges of the box from (x0, y0, z0) to (x1, y1, z1) into {@code out} from
     * {@code at}: the bottom ring, the top ring and the four uprights. Returns the next free index.
     */
    static int box(float[] out, int at, float x0, float y0, float z0, float x1, float y1, float z1) {
        float[][] ring = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        for (int i = 0; i < 4; i++) {
            float[] a = ring[i];
            float[] b = ring[(i + 1) % 4];
            at = line(out, at, a[0], y0, a[1], b[0], y0, b[1]);
            at = line(out, at, a[0], y1, a[1], b[0], y1, b[1]);
            at = line(out, at, a[0], y0, a[1], a[0], y1, a[1]);
        }
        return at;
    }

    private static int line(float[] out, int at, float ax, float ay, float az, float bx, float by, float bz) {
        out[at] = ax;
        out[at + 1] = ay;
        out[at + 2] = az;
        out[at + 3] = bx;
        out[at + 4] = by;
        out[at + 5] = bz;
        return at + LINE;
    }

    /** A float list that grows as faces are added. */
    private static final class Grow {
        private float[] values = new float[QUAD * 16];
        private int size;

        void add(float value) {
            if (size == values.length) {
                float[] more = new float[values.length * 2];
                System.arraycopy(values, 0, more, 0, size);
                values = more;
            }
            values[size++] = value;
        }

        float[] done() {
            float[] out = new float[size];
            System.arraycopy(values, 0, out, 0, size);
            return out;
        }
    }
}
