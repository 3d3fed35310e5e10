/*
 * Builds translucent beam and sphere geometry by pushing raw colored vertices into a
 * caller-supplied VertexConsumer, each placed through a caller-supplied Matrix4f. Every face goes
 * through ribbon or quad, which write four corners and then the same four in reverse, so each face
 * shows from both sides. beam builds two crossed ribbons, and field layers rings and meridians
 * over the sphere volume, all placed on the surface by point. The class holds no state, so calls
 * can come in any order.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Shared beam / affector-sphere drawing for the Scripter's ball effectors.
 *
 * <p>Beams are drawn as two crossed double-sided quad ribbons so they read at the
 * requested thickness. Colors are caller-supplied per effector type.
 */
final class BallBeams {

    /**
     * No instances are made; every member is a static helper.
     */
    private BallBeams() {
    }

    // =================================================================
    // beams
    // =================================================================

    /**
     * A beam from {@code (x,y,z)} to {@code (cx,cy,cz)}: two crossed quads widened
     * only along perpendiculars to its direction.
     */
    static void beam(VertexConsumer out, Matrix4f m,
                     float x, float y, float z, float cx, float cy, float cz,
                     float half, int r, int g, int b, int a) {
        // A zero-length beam returns here, before the divisions, so no NaN reaches the vertices.
        float dx = cx - x, dy = cy - y, dz = cz - z;
        float len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        if (len <= 0f) {
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        // helper axis that is never nearly parallel to the beam
        float ux = Math.abs(dy) > 0.9f ? 1f : 0f;
        float uy = Math.abs(dy) > 0.9f ? 0f : 1f;
        // p1 is the unit direction crossed with the helper axis, (0,1,0) or (1,0,0). A parallel
        // helper would make p1l zero and the scaling would divide by zero. For a beam along +X, p1
        // becomes (0,0,half).
        float p1x = -dz * uy, p1y = dz * ux, p1z = dx * uy - dy * ux;
        float p1l = Mth.m_14116_(p1x * p1x + p1y * p1y + p1z * p1z);
        p1x = p1x / p1l * half;
        p1y = p1y / p1l * half;
        p1z = p1z / p1l * half;
        // p2 is the direction crossed with p1, so it is perpendicular to both and the ribbons meet
        // at right angles. Along +X it comes to (0,-half,0), with length already half up to
        // rounding.
        float p2x = dy * p1z - dz * p1y;
        float p2y = dz * p1x - dx * p1z;
        float p2z = dx * p1y - dy * p1x;
        float p2l = Mth.m_14116_(p2x * p2x + p2y * p2y + p2z * p2z);
        p2x = p2x / p2l * half;
        p2y = p2y / p2l * half;
        p2z = p2z / p2l * half;
        ribbon(out, m, x, y, z, cx, cy, cz, p1x, p1y, p1z, r, g, b, a);
        ribbon(out, m, x, y, z, cx, cy, cz, p2x, p2y, p2z, r, g, b, a);
    }

    /**
     * Draws one flat strip from start to end, offset by plus and minus p at both ends, written in
     * one winding and then in reverse.
     */
    private static void ribbon(VertexConsumer out, Matrix4f m,
                               float x, float y, float z, float cx, float cy, float cz,
                               float px, float py, float pz, int r, int g, int b, int a) {
        vertex(out, m, x + px, y + py, z + pz, r, g, b, a);
        vertex(out, m, x - px, y - py, z - pz, r, g, b, a);
        vertex(out, m, cx - px, cy - py, cz - pz, r, g, b, a);
        vertex(out, m, cx + px, cy + py, cz + pz, r, g, b, a);
        vertex(out, m, cx + px, cy + py, cz + pz, r, g, b, a);
        vertex(out, m, cx - px, cy - py, cz - pz, r, g, b, a);
        vertex(out, m, x - px, y - py, z - pz, r, g, b, a);
        vertex(out, m, x + px, y + py, z + pz, r, g, b, a);
    }

    // =================================================================
    // affector sphere (translucent volume)
    // =================================================================

    /** A UV-sphere volume. */
    static void sphere(VertexConsumer out, Matrix4f m, float cx, float cy, float cz, float radius,
                       int r, int g, int b, int a) {
        // Stacks split the polar angle 0..π, and slices, always twice as many, split the full
        // azimuth. Each quad costs 8 vertices, so 20 stacks give 20×40×8 = 6400 vertices.
        int stacks = Mth.m_14045_((int) (radius * 2.0f), 10, 48);
        int slices = stacks * 2;
        for (int i = 0; i < stacks; i++) {
            float t1 = (float) Math.PI * i / stacks;
            float t2 = (float) Math.PI * (i + 1) / stacks;
            for (int j = 0; j < slices; j++) {
                float p1 = 2f * (float) Math.PI * j / slices;
                float p2 = 2f * (float) Math.PI * (j + 1) / slices;
                quad(out, m,
                        point(cx, cy, cz, radius, t1, p1), point(cx, cy, cz, radius, t2, p1),
                        point(cx, cy, cz, radius, t2, p2), point(cx, cy, cz, radius, t1, p2),
                        r, g, b, a);
            }
        }
    }

    /**
     * Selected-sphere "energy field": the translucent volume, plus three slow-rising
     * latitude rings and eight slowly turning meridians, all positioned from
     * {@code time}. All layers share the effect colour and fade with {@code strength}.
     */
    static void field(VertexConsumer out, Matrix4f m,
                      float cx, float cy, float cz, float radius, float time, int r, int g, int b, float strength) {
        // A small radius or non-positive strength draws nothing at all, volume included.
        if (radius <= 0.5f || strength <= 0.0f) {
            return;
        }
        // The volume alpha is 22×strength, so strength 1 gives 22 before the 0 and 255 bounds.
        sphere(out, m, cx, cy, cz, radius, r, g, b, Mth.m_14045_((int) (22.0f * strength), 0, 255));
        int segments = Mth.m_14045_((int) (radius * 4.0f), 24, 96);
        // The width has a floor of 0.06: radius 10 gives 0.12, while radius 2 gives 0.06. Dividing
        // by radius turns it into a half-angle, 0.012 rad at radius 10.
        float ribbon = Math.max(0.06f, radius * 0.012f);
        int ringCount = 3;
        for (int i = 0; i < ringCount; i++) {
            // Rings start a third apart and drift with time. The fractional part maps to theta
            // from π down toward 0, so each ring climbs from the bottom and wraps back. At time 0,
            // ring 1 has y=1/3 and theta=2π/3.
            float y = (i + 0.0f) / ringCount + time * 0.006f;
            float theta = (float) Math.PI * (1.0f - (y % 1.0f));
            float off = ribbon / radius;
            // The 0.02 inset keeps rings just inside the volume. Alpha is scaled by
            // m_14031_(theta), the factor point stores as sinT.
            ring(out, m, cx, cy, cz, radius - 0.02f, theta, off, segments, r, g, b,
                    Mth.m_14045_((int) (110.0f * strength * Mth.m_14031_(theta)), 0, 255));
        }
        int meridians = 8;
        for (int i = 0; i < meridians; i++) {
            // Eight meridians sit 45 degrees apart and turn together by time×0.004. They use half
            // the ring segment count because they span only π, and the 0.03 inset keeps them off
            // both the rings and the volume.
            float phi = 2f * (float) Math.PI * i / meridians + time * 0.004f;
            meridian(out, m, cx, cy, cz, radius - 0.03f, phi, ribbon / radius, segments / 2, r, g, b,
                    Mth.m_14045_((int) (60.0f * strength), 0, 255));
        }
    }

    /** A horizontal ring at polar angle {@code theta}, ribbon half-angle {@code half} (rad). */
    private static void ring(VertexConsumer out, Matrix4f m, float cx, float cy, float cz, float radius,
                             float theta, float half, int segments, int r, int g, int b, int a) {
        // The band is cut at 0 and π so a ring near a pole never crosses past it.
        float t1 = Math.max(0.0f, theta - half);
        float t2 = Math.min((float) Math.PI, theta + half);
        for (int j = 0; j < segments; j++) {
            float p1 = 2f * (float) Math.PI * j / segments;
            float p2 = 2f * (float) Math.PI * (j + 1) / segments;
            quad(out, m, point(cx, cy, cz, radius, t1, p1), point(cx, cy, cz, radius, t2, p1),
                    point(cx, cy, cz, radius, t2, p2), point(cx, cy, cz, radius, t1, p2),
                    r, g, b, a);
        }
    }

    /** A vertical meridian ribbon at azimuth {@code phi}, sweeping the polar angle. */
    private static void meridian(VertexConsumer out, Matrix4f m, float cx, float cy, float cz, float radius,
                                 float phi, float half, int steps, int r, int g, int b, int a) {
        for (int i = 0; i < steps; i++) {
            float t1 = (float) Math.PI * i / steps;
            float t2 = (float) Math.PI * (i + 1) / steps;
            quad(out, m, point(cx, cy, cz, radius, t1, phi - half), point(cx, cy, cz, radius, t2, phi - half),
                    point(cx, cy, cz, radius, t2, phi + half), point(cx, cy, cz, radius, t1, phi + half),
                    r, g, b, a);
        }
    }

    /** Point on a sphere at polar angle {@code theta} (from +Y), azimuth {@code phi}. */
    private static float[] point(float cx, float cy, float cz, float radius, float theta, float phi) {
        // Theta is measured from +Y, so theta 0 gives (cx, cy+radius, cz). A new array is
        // allocated on every call.
        float sinT = Mth.m_14031_(theta), cosT = Mth.m_14089_(theta);
        float px = cx + radius * sinT * Mth.m_14089_(phi);
        float py = cy + radius * cosT;
        float pz = cz + radius * sinT * Mth.m_14031_(phi);
        return new float[]{px, py, pz};
    }

    /** A double-sided quad (culling-safe). */
    private static void quad(VertexConsumer out, Matrix4f m,
                             float[] a, float[] b2, float[] c, float[] d, int r, int g, int b, int al) {
        // The order a, b2, c, d is followed by d, c, b2, a, and the reversed winding gives the
        // back face.
        vertex(out, m, a[0], a[1], a[2], r, g, b, al);
        vertex(out, m, b2[0], b2[1], b2[2], r, g, b, al);
        vertex(out, m, c[0], c[1], c[2], r, g, b, al);
        vertex(out, m, d[0], d[1], d[2], r, g, b, al);
        vertex(out, m, d[0], d[1], d[2], r, g, b, al);
        vertex(out, m, c[0], c[1], c[2], r, g, b, al);
        vertex(out, m, b2[0], b2[1], b2[2], r, g, b, al);
        vertex(out, m, a[0], a[1], a[2], r, g, b, al);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float z,
                               int r, int g, int b, int a) {
        // Each vertex carries only a position placed through m and one RGBA color.
        out.m_252986_(m, x, y, z).m_6122_(r, g, b, a).m_5752_();
    }
}
