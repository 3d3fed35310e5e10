/*
 * Turns a JSON design document into Shape records and then into block placements written to a
 * Sink, with no world access of its own. read parses the document and filters it, and lay sorts
 * the shapes by type so paving goes down before structures. lay then sends each shape to area
 * filling, path bands, single blocks, whole pieces handed back to the sink, or wall building.
 * Walls combine band, slice and tower, and band is the shared rasteriser that turns a segment of
 * some width into cells. corner, turned and ground help callers place rotated pieces and size a
 * design's footprint.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The portable core of the designer: reading a design document and laying
 * it into block placements. Plain data in, block placements out, with no
 * world access of its own.
 */
public final class DesignRules {

	private DesignRules() {
	}

	/** Format marker of design documents. */
	public static final String FORMAT = "xiao-design";

	public static final int WALL_TOP = 6;
	public static final int TOWER_TOP = 9;
	public static final int GATE_HIGH = 4;
	public static final int WALL_THICK = 3;

	/**
	 * Namespace prefix joined to every style, lamp and pillar block id; block ids taken from a
	 * document (area and path blocks, block refs) are used as given.
	 */
	private static final String NS = "teldavo_black_tech:";

	/** Style id → block ids by layer: floor, face, core, walk, parapet. */
	static final Map<String, String[]> STYLES = Map.of(
			"iron", new String[]{"blackened_iron_tiles", "smooth_blackened_iron", "cut_blackened_iron", "blackened_iron_block", "chiseled_blackened_iron"},
			"circuit", new String[]{"qi_circuit_panel", "lined_machine_panel", "machine_panel", "riveted_machine_casing", "machine_casing"},
			"void", new String[]{"black_tech_casing", "vented_machine_casing", "hazard_machine_casing", "coiled_machine_casing", "black_tech_casing"});
	/**
	 * Indexes into a STYLES array; FLOOR also serves as the ground y (0) for the paving laid by
	 * paths, slices and towers.
	 */
	static final int FLOOR = 0, FACE = 1, CORE = 2, WALK = 3, PARAPET = 4;

	/** Grade → colour of its lamp and pillar blocks. */
	static final Map<String, String> GRADES = Map.of(
			"low", "white", "mid", "lime", "high", "light_blue",
			"supreme", "orange", "immortal", "yellow");

	/** Laying order by shape type: paving first, structures on top. */
	static final Map<String, Integer> ORDER = Map.of(
			"area", 0, "path", 1, "prefab", 2, "multi", 2, "block", 3, "wall", 4);

	/** One drawn thing. Points are (x, z) pairs on the ground plane. */
	public record Shape(String type, double[][] pts, boolean closed,
			String style, String grade, double towers, List<double[]> gates,
			double width, String block, int x, int y, int z, int w, int l,
			String ref, int rot) {
	}

	/**
	 * A parsed document: name and author default to empty text, and shapes keep document order
	 * with unknown types dropped.
	 */
	public record Design(String name, String author, List<Shape> shapes) {
	}

	/** Where laying writes its placements. */
	public interface Sink {
		/**
		 * Writes arrive in laying order and the same cell can be written more than once, as when
		 * gate air follows wall blocks; tag carries block-state text such as a pillar's axis and
		 * part, and is empty otherwise.
		 */
		void put(int x, int y, int z, String block, String tag);

		/** A piece that the lay hands on whole. */
		void piece(Shape shape);
	}

	/** Per-tick write budget, clamped to its band. */
	public static final int BLOCKS_PER_TICK = 4000,
			LEAST_PER_TICK = 100, MOST_PER_TICK = 50000;
	/**
	 * Clamps a requested budget into [100, 50000]: 50 becomes 100, 60000 becomes 50000, and 4000
	 * passes through.
	 */
	public static int perTick(int asked) {
		return Math.max(LEAST_PER_TICK, Math.min(MOST_PER_TICK, asked));
	}

	/** Largest side of a design, clamped to its band. */
	public static final int MOST_SIDE = 2000, LEAST_MOST_SIDE = 10,
			MOST_MOST_SIDE = 4000;
	/**
	 * Same clamp for the side limit, into [10, 4000]: 5 becomes 10 and 9000 becomes 4000.
	 */
	public static int mostSide(int asked) {
		return Math.max(LEAST_MOST_SIDE, Math.min(MOST_MOST_SIDE, asked));
	}

	/** Default path width. */
	static final double ROAD_WIDTH = 3.0;

	/**
	 * Throws IllegalArgumentException unless format equals FORMAT and objects is an array; past
	 * that check it is tolerant: non-object entries and unknown t values are skipped, and missing
	 * fields take defaults.
	 */
	public static Design read(JsonObject json) {
		if (json == null || !json.has("format")
				|| !FORMAT.equals(text(json, "format", ""))
				|| !json.has("objects") || !json.get("objects").isJsonArray())
			throw new IllegalArgumentException("not a design");
		List<Shape> shapes = new ArrayList<>();
		for (JsonElement each : json.getAsJsonArray("objects")) {
			if (!each.isJsonObject())
				continue;
			JsonObject o = each.getAsJsonObject();
			String type = text(o, "t", "");
			if (!ORDER.containsKey(type))
				continue;
			double[][] pts = new double[0][];
			if (o.has("pts") && o.get("pts").isJsonArray()) {
				JsonArray array = o.getAsJsonArray("pts");
				List<double[]> list = new ArrayList<>();
				// Each point needs at least two entries and only the first two are read; shorter
				// entries are dropped silently.
				for (JsonElement p : array)
					if (p.isJsonArray() && p.getAsJsonArray().size() >= 2)
						list.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(),
								p.getAsJsonArray().get(1).getAsDouble()});
				pts = list.toArray(new double[0][]);
			}
			List<double[]> gates = new ArrayList<>();
			// Each gate becomes {seg, at}: the side index and the distance along that side, both 0
			// when missing.
			if (o.has("gates") && o.get("gates").isJsonArray())
				for (JsonElement g : o.getAsJsonArray("gates"))
					if (g.isJsonObject())
						gates.add(new double[]{number(g.getAsJsonObject(), "seg"),
								number(g.getAsJsonObject(), "at")});
			// closed is false unless present; integer fields are truncated from doubles by the
			// cast, so x 2.7 becomes 2 and -2.7 becomes -2.
			shapes.add(new Shape(type, pts, o.has("closed") && o.get("closed").isJsonPrimitive()
					&& o.get("closed").getAsBoolean(),
					text(o, "style", ""), text(o, "grade", ""), number(o, "towers"),
					gates, number(o, "width"), text(o, "block", ""),
					(int) number(o, "x"), (int) number(o, "y"), (int) number(o, "z"),
					(int) number(o, "w"), (int) number(o, "l"), text(o, "ref", ""),
					(int) number(o, "rot")));
		}
		return new Design(text(json, "name", ""), text(json, "author", ""), shapes);
	}

	private static String text(JsonObject o, String key, String none) {
		// Only primitives count, so an object or array under the key yields the default rather
		// than its JSON text.
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : none;
	}

	private static double number(JsonObject o, String key) {
		// A non-numeric field reads as absent rather than failing the whole document.
		try {
			// A missing key, a JSON null, an object or an array also gives 0.
			return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : 0;
		} catch (NumberFormatException notOne) {
			return 0;
		}
	}

	/** Length of a segment. */
	static double length(double[] a, double[] b) {
		double dx = b[0] - a[0], dz = b[1] - a[1];
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** The point t along a → b. */
	static double[] along(double[] a, double[] b, double t) {
		// t is a distance, not a fraction: from (0,0) to (10,0), a t of 4 gives (4,0).
		double l = length(a, b);
		// A zero-length segment uses 1 to avoid dividing by zero; b - a is then zero, so the
		// result is a itself.
		if (l == 0)
			l = 1;
		return new double[]{a[0] + (b[0] - a[0]) * t / l, a[1] + (b[1] - a[1]) * t / l};
	}

	/** Segments of a shape: every side, plus the closing side when closed. */
	static List<double[][]> sides(Shape s) {
		List<double[][]> out = new ArrayList<>();
		for (int i = 0; i + 1 < s.pts().length; i++)
			out.add(new double[][]{s.pts()[i], s.pts()[i + 1]});
		// An open shape with n points gives n-1 sides; closing adds the last-to-first side only
		// with three or more points, so a closed two-point shape is not doubled back on itself.
		if (s.closed() && s.pts().length > 2)
			out.add(new double[][]{s.pts()[s.pts().length - 1], s.pts()[0]});
		return out;
	}

	/** Receives each cell a band covers. */
	interface Band {
		void touch(int x, int z, int t, int part);
	}

	/** Walk a segment of width w in quarter steps and report the covered
	 * cells: t is the whole distance along, part is 0, 1 or 2 for the near
	 * third, the middle and the far third across. */
	static void band(double[] a, double[] b, double w, Band band) {
		double l = length(a, b);
		if (l < 0.000001)
			return;
		double ux = (b[0] - a[0]) / l, uz = (b[1] - a[1]) / l;
		// (px, pz) is the unit normal, so s measures signed distance across the band.
		double px = -uz, pz = ux, half = w / 2;
		// An odd width centres on the middle of a block.
		double off = (Math.round(w) % 2L) != 0 ? 0.5 : 0;
		// Samples every quarter block along and across, offset by 1/8 across; width 3 gives s from
		// -1.375 to 1.375, twelve samples, so cells are usually reported several times and
		// receivers must tolerate repeats.
		for (double t = 0; t <= l + 0.000001; t += 0.25)
			for (double s = -half + 0.125; s < half; s += 0.25) {
				int x = (int) Math.floor(a[0] + off + ux * t + px * s);
				int z = (int) Math.floor(a[1] + off + uz * t + pz * s);
				// part splits the width in thirds: for width 3 (half 1.5), s below -0.5 is 0,
				// above 0.5 is 2, otherwise 1. t is the floored distance, so the last cell gets
				// the floored length.
				band.touch(x, z, (int) Math.floor(t + 0.000001),
						s < -half / 3 ? 0 : s > half / 3 ? 2 : 1);
			}
	}

	/** The paving block of a path or area: a "floor:" token names a style's
	 * floor block, anything else is a block id; null when there is none. */
	static String paving(String block) {
		// "floor:iron" gives the namespaced first iron block; an unknown style after the prefix
		// gives null, and lay then skips the shape.
		if (block.startsWith("floor:")) {
			String[] style = STYLES.get(block.substring(6));
			return style == null ? null : NS + style[0];
		}
		return block.isEmpty() ? null : block;
	}

	/** Lay a design onto a sink in type order. */
	public static void lay(Design design, Sink sink) {
		// Sorts a copy so the design's own list is untouched; List.sort is stable, so shapes of
		// equal rank, prefab and multi included, keep document order.
		List<Shape> shapes = new ArrayList<>(design.shapes());
		shapes.sort(Comparator.comparingInt(s -> ORDER.getOrDefault(s.type(), 0)));
		for (Shape s : shapes)
			switch (s.type()) {
				case "area" -> {
					String floor = paving(s.block());
					// continue here advances the shape loop and skips this shape.
					if (floor == null)
						continue;
					// Fills the half-open rectangle [x, x+w) by [z, z+l) at y 0; a zero or
					// negative w or l places nothing.
					for (int x = s.x(); x < s.x() + s.w(); x++)
						for (int z = s.z(); z < s.z() + s.l(); z++)
							sink.put(x, 0, z, floor, "");
				}
				case "path" -> {
					String floor = paving(s.block());
					if (floor == null)
						continue;
					// A width of 0 means unset and falls back to ROAD_WIDTH.
					for (double[][] a : sides(s))
						band(a[0], a[1], s.width() != 0 ? s.width() : ROAD_WIDTH,
								(x, z, t, part) -> sink.put(x, FLOOR, z, floor, ""));
				}
				case "block" -> {
					// Needs a ref; a y of 0 is treated as unset and the block goes at y 1, just
					// above the paving layer.
					if (!s.ref().isEmpty())
						sink.put(s.x(), s.y() != 0 ? s.y() : 1, s.z(), s.ref(), "");
				}
				// Prefabs and multis go to the sink whole, after paths and before single blocks
				// and walls.
				case "prefab" -> sink.piece(s);
				case "multi" -> sink.piece(s);
				case "wall" -> wall(s, sink);
				default -> {
				}
			}
	}

	/** One wall: the segment bands, towers at every point and at the tower
	 * spacing, and gates cut open with a tower on each side. */
	static void wall(Shape s, Sink sink) {
		// An unknown style or grade drops the whole wall silently.
		String[] style = STYLES.get(s.style());
		String colour = GRADES.get(s.grade());
		if (style == null || colour == null)
			return;
		String lamp = NS + colour + "_qi_lamp";
		String pillar = NS + colour + "_glowing_pillar";
		List<double[][]> sides = sides(s);
		for (double[][] a : sides)
			{
				// Each column of a segment is laid once, keyed by (x, z).
				Map<Long, int[]> once = new LinkedHashMap<>();
				// The packed key is unique for any int pair. Re-putting a key keeps its first
				// position but stores the last sample's t and part, so each column gets one slice
				// with its last-seen values.
				band(a[0], a[1], 3, (x, z, t, part) -> once.put(((long) x << 32) ^ (z & 0xFFFFFFFFL),
						new int[]{x, z, t, part}));
				for (int[] k : once.values())
					slice(sink, style, lamp, k[0], k[1], k[2], k[3]);
			}
		// Towers stand on every point, including both ends of an open wall.
		for (double[] p : s.pts())
			tower(sink, style, lamp, pillar, p[0], p[1], false);
		if (s.towers() > 0)
			for (double[][] a : sides) {
				double l = length(a[0], a[1]);
				// Spaced towers start one spacing in and stop while at least half a spacing
				// remains, keeping them clear of the end tower: a 20-long side with spacing 6 gets
				// towers at 6 and 12, since 18 is not below 17.
				for (double t = s.towers(); t < l - s.towers() / 2; t += s.towers()) {
					double[] q = along(a[0], a[1], t);
					tower(sink, style, lamp, pillar, q[0], q[1], false);
				}
			}
		for (double[] g : s.gates()) {
			// A gate naming a side that does not exist is skipped.
			int seg = (int) g[0];
			if (seg < 0 || seg >= sides.size())
				continue;
			double[] a = sides.get(seg)[0], b = sides.get(seg)[1];
			double l = length(a, b), at = g[1];
			// The gate opens one block either side of its point, up to height 4.
			double[] from = along(a, b, Math.max(0, at - 1)), to = along(a, b, Math.min(l, at + 1));
			// Air is written after the bands and towers, so it replaces their blocks; a gate at 5
			// on a 10-long side clears the width-3 band between 4 and 6 at y 1 to 4 and leaves the
			// floor.
			band(from, to, 3, (x, z, t, part) -> {
				for (int y = 1; y <= 4; y++)
					sink.put(x, y, z, "minecraft:air", "");
			});
			// Gate towers stand 2 blocks either side of the point, at 3 and 7 in that example, and
			// are built open below so they don't block the passage.
			for (int off : new int[]{-2, 2}) {
				double[] q = along(a, b, at + off);
				tower(sink, style, lamp, pillar, q[0], q[1], true);
			}
		}
		return;
	}

	/** One wall column: floor, face or core up to the walk, the walk (a lamp
	 * on the middle line at steps 2 and 6 of every 9), and parapets on the
	 * outer thirds except every third step. */
	static void slice(Sink sink, String[] style, String lamp, int x, int z, int along, int part) {
		int cell = along % 9;
		boolean lamp_row = (cell == 2 || cell == 6);
		// Lamp rows force phase 2 so their outer cells always keep a parapet; otherwise steps
		// where along % 3 is 1 leave a gap, so along 1, 4, 7 and 10 are open while 0, 2, 3 and 5
		// are not.
		int phase = lamp_row ? 2 : along % 3;
		// Layers: y 0 floor, y 1 to 5 core on the middle third and face on the outer thirds, y 6
		// walk, y 7 parapet.
		sink.put(x, FLOOR, z, NS + style[FLOOR], "");
		for (int y = 1; y < 6; y++)
			sink.put(x, y, z, NS + style[part == 1 ? CORE : FACE], "");
		sink.put(x, 6, z, part == 1 && lamp_row ? lamp : NS + style[WALK], "");
		if (part != 1 && phase != 1)
			sink.put(x, 7, z, NS + style[PARAPET], "");
	}

	/** One tower: a 3×3 base (gate towers keep only the centre below the
	 * parapet), a pillar in the middle topped with a lamp, parapet around. */
	static void tower(Sink sink, String[] style, String lamp, String pillar, double cx, double cz, boolean gate) {
		// Rounds the centre to the nearest block, halves going up: 2.5 goes to 3 and -0.5 goes to
		// 0.
		int x0 = (int) Math.floor(cx + 0.5), z0 = (int) Math.floor(cz + 0.5);
		for (int dx = -1; dx <= 1; dx++)
			for (int dz = -1; dz <= 1; dz++) {
				int x = x0 + dx, z = z0 + dz;
				boolean heart = dx == 0 && dz == 0;
				if (!gate || heart)
					sink.put(x, FLOOR, z, NS + style[FLOOR], "");
				if (heart) {
					for (int y = 1; y < 9; y++)
						sink.put(x, y, z, pillar, "axis=y,part=" + (y == 1 ? "bottom" : y == 8 ? "top" : "middle"));
					sink.put(x, 9, z, lamp, "");
				} else {
					// Gate towers skip the ring's floor and its lower face, so only the pillar
					// stands below the y 6 to 8 parapet ring.
					if (!gate)
						for (int y = 1; y < 6; y++)
							sink.put(x, y, z, NS + style[FACE], "");
					for (int y = 6; y < 9; y++)
						sink.put(x, y, z, NS + style[PARAPET], "");
				}
			}
	}

	/** Where a placed piece's origin corner lands once turned by its rotation. */
	public static int[] corner(Shape s, int sizeX, int sizeZ) {
		// Rotation is normalised with floorMod, so -90 acts as 270, and any angle other than a
		// right angle leaves the piece unturned. At 90 a piece 4 wide and 2 long at x 10 has its
		// origin corner at x 11, because the turned footprint spans sizeZ in x.
		return switch (Math.floorMod(s.rot(), 360)) {
			case 90 -> new int[]{s.x() + sizeZ - 1, s.z()};
			case 180 -> new int[]{s.x() + sizeX - 1, s.z() + sizeZ - 1};
			case 270 -> new int[]{s.x(), s.z() + sizeX - 1};
			default -> new int[]{s.x(), s.z()};
		};
	}

	/** A template position (x, z) turned by `rot`. */
	public static int[] turned(int rot, int x, int z, int sizeX, int sizeZ) {
		return switch (Math.floorMod(rot, 360)) {
			// Maps template (x, z) into the turned footprint in step with corner: with sizeX 4,
			// sizeZ 2 and rot 90, (0,0) goes to (1,0) and (3,1) goes to (0,3).
			case 90 -> new int[]{sizeZ - 1 - z, x};
			case 180 -> new int[]{sizeX - 1 - x, sizeZ - 1 - z};
			case 270 -> new int[]{z, sizeX - 1 - x};
			default -> new int[]{x, z};
		};
	}

	/** Ground bounds of a design {minX, minZ, maxX, maxZ}, or null when empty. */
	public static int[] ground(Design design) {
		// Starts inverted so the first grow sets all four bounds.
		int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		boolean any = false;
		for (Shape s : design.shapes()) {
			if (s.pts().length > 0)
				for (double[] p : s.pts()) {
					any = true;
					// Shapes with points pad each point by 3 blocks beyond its floor and ceiling,
					// so a point at (2.5, 0) spans -1 to 6 in x and -3 to 3 in z.
					grow(b, (int) Math.floor(p[0]) - 3, (int) Math.floor(p[1]) - 3);
					grow(b, (int) Math.ceil(p[0]) + 3, (int) Math.ceil(p[1]) + 3);
				}
			else if (s.type().equals("area")) {
				any = true;
				grow(b, s.x(), s.z());
				// Areas reach to x+w, z+l, one past their last filled block; other shapes without
				// points count only their origin.
				grow(b, s.x() + s.w(), s.z() + s.l());
			} else {
				any = true;
				grow(b, s.x(), s.z());
			}
		}
		// null only for a design with no shapes; any shape at all makes the bounds real.
		return any ? b : null;
	}

	static void grow(int[] b, int x, int z) {
		b[0] = Math.min(b[0], x);
		b[1] = Math.min(b[1], z);
		b[2] = Math.max(b[2], x);
		b[3] = Math.max(b[3], z);
	}
}
