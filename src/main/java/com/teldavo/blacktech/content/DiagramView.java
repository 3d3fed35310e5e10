package com.teldavo.blacktech.content;

/**
 * Putting a formation diagram on a flat rectangle, and taking the block back
 * off one.
 */
public final class DiagramView {

    /** How far in front of the shape a picking ray starts, in blocks. */
    private static final double FRONT = 100;

    private DiagramView() {
    }

    /**
     * A point of the shape on the screen: centred on the middle of the size
     * first, then turned by yaw and pitch, then scaled and moved onto the screen.
     */
    public static double[] toScreen(double x, double y, double z,
            double sizeX, double sizeY, double sizeZ,
            double yaw, double pitch, double scale,
            double originX, double originY, double originZ) {
        double px = x - sizeX / 2;
        double py = y - sizeY / 2;
        double pz = z - sizeZ / 2;

        double a = Math.toRadians(yaw);
        double b = Math.toRadians(pitch);
        double x1 = px * Math.cos(a) + pz * Math.sin(a);
        double z1 = -px * Math.sin(a) + pz * Math.cos(a);
        double y2 = py * Math.cos(b) - z1 * Math.sin(b);
        double z2 = py * Math.sin(b) + z1 * Math.cos(b);

        return new double[]{originX + scale * x1, originY - scale * y2, originZ + scale * z2};
    }

    /** The same turns, run backwards, for finding out where a click points. */
    public static double[] toDrawing(double sx, double sy, double sz,
            double sizeX, double sizeY, double sizeZ,
            double yaw, double pitch, double scale,
            double originX, double originY, double originZ) {
        double x2 = (sx - originX) / scale;
        double y2 = -(sy - originY) / scale;
        double z2 = (sz - originZ) / scale;

        double a = Math.toRadians(yaw);
        double b = Math.toRadians(pitch);
        double y = y2 * Math.cos(b) + z2 * Math.sin(b);
        double z1 = -y2 * Math.sin(b) + z2 * Math.cos(b);
        double x = x2 * Math.cos(a) - z1 * Math.sin(a);
        double z = x2 * Math.sin(a) + z1 * Math.cos(a);

        return new double[]{x + sizeX / 2, y + sizeY / 2, z + sizeZ / 2};
    }

    /**
     * Which block a click lands on: the nearest drawn block the ray crosses, or
     * null when it crosses none. The ray reaches {@value #FRONT} blocks beyond
     * the shape's largest side on both sides of the screen.
     *
     * <p>{@code mode} and {@code alone} are passed on to the diagram to decide
     * which blocks are drawn.
     */
    public static int[] pick(FormationDiagram diagram, int mode, boolean alone,
            double yaw, double pitch, double scale, double originX, double originY,
            double mouseX, double mouseY) {
        double sizeX = diagram.sizeX();
        double sizeY = diagram.sizeY();
        double sizeZ = diagram.sizeZ();

        double reach = (Math.max(sizeX, Math.max(sizeY, sizeZ)) + FRONT) * scale;
        double[] near = toDrawing(mouseX, mouseY, reach, sizeX, sizeY, sizeZ,
                yaw, pitch, scale, originX, originY, 0);
        double[] far = toDrawing(mouseX, mouseY, -reach, sizeX, sizeY, sizeZ,
                yaw, pitch, scale, originX, originY, 0);
        double dx = far[0] - near[0];
        double dy = far[1] - near[1];
        double dz = far[2] - near[2];

        double closest = Double.MAX_VALUE;
        int[] hit = null;
        for (int x = 0; x < diagram.sizeX(); x++) {
            for (int y = 0; y < diagram.sizeY(); y++) {
                for (int z = 0; z < diagram.sizeZ(); z++) {
                    if (!diagram.drawn(x, y, z, mode, alone)) continue;
                    double t = enter(near, dx, dy, dz, x, y, z);
                    if (t >= 0 && t < closest) {
                        closest = t;
                        hit = new int[]{x, y, z};
                    }
                }
            }
        }
        return hit;
    }

    /**
     * How far into the ray the box stands, or a negative number when it does
     * not stand in it at all. Slab intersection; the axes nothing moves along
     * decide on their own, and everything else narrows.
     */
    static double enter(double[] from, double dx, double dy, double dz,
            int x, int y, int z) {
        double near = 0;
        double far = 1;
        double[] d = {dx, dy, dz};
        double[] o = {from[0], from[1], from[2]};
        double[] low = {x, y, z};
        double[] high = {x + 1, y + 1, z + 1};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1e-12) {
                if (o[axis] < low[axis] || o[axis] > high[axis]) return -1;
                continue;
            }
            double t1 = (low[axis] - o[axis]) / d[axis];
            double t2 = (high[axis] - o[axis]) / d[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1;
        }
        return near;
    }
}
