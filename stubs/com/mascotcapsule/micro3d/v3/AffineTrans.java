/*
 * Stand-in for the MascotCapsule Micro3D v3 library (com.mascotcapsule.micro3d.v3),
 * which no package registry serves. Only the members the game calls.
 * Fixed point: 4096 = 1.0; angles: 4096 = 360 degrees.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    // sine of 0..4095 (a full turn), 4096 = 1.0
    private static final int[] SIN = new int[4096];

    static {
        for (int i = 0; i < 4096; i++) {
            double s = Math.sin(i * Math.PI / 2048.0) * 4096.0;
            SIN[i] = (int) (s < 0 ? s - 0.5 : s + 0.5);
        }
    }

    public AffineTrans() {
    }

    public void setIdentity() {
        m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 4096; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    // this = a1 * a2 (3x4 matrices, bottom row 0 0 0 1); a1 or a2 may be this
    public void mul(AffineTrans a1, AffineTrans a2) {
        int r00 = (a1.m00 * a2.m00 + a1.m01 * a2.m10 + a1.m02 * a2.m20) >> 12;
        int r01 = (a1.m00 * a2.m01 + a1.m01 * a2.m11 + a1.m02 * a2.m21) >> 12;
        int r02 = (a1.m00 * a2.m02 + a1.m01 * a2.m12 + a1.m02 * a2.m22) >> 12;
        int r03 = ((a1.m00 * a2.m03 + a1.m01 * a2.m13 + a1.m02 * a2.m23) >> 12) + a1.m03;
        int r10 = (a1.m10 * a2.m00 + a1.m11 * a2.m10 + a1.m12 * a2.m20) >> 12;
        int r11 = (a1.m10 * a2.m01 + a1.m11 * a2.m11 + a1.m12 * a2.m21) >> 12;
        int r12 = (a1.m10 * a2.m02 + a1.m11 * a2.m12 + a1.m12 * a2.m22) >> 12;
        int r13 = ((a1.m10 * a2.m03 + a1.m11 * a2.m13 + a1.m12 * a2.m23) >> 12) + a1.m13;
        int r20 = (a1.m20 * a2.m00 + a1.m21 * a2.m10 + a1.m22 * a2.m20) >> 12;
        int r21 = (a1.m20 * a2.m01 + a1.m21 * a2.m11 + a1.m22 * a2.m21) >> 12;
        int r22 = (a1.m20 * a2.m02 + a1.m21 * a2.m12 + a1.m22 * a2.m22) >> 12;
        int r23 = ((a1.m20 * a2.m03 + a1.m21 * a2.m13 + a1.m22 * a2.m23) >> 12) + a1.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    // rotation by angle about the unit axis (length 4096); the translation stays
    public void setRotation(Vector3D axis, int angle) {
        int s = SIN[angle & 4095];
        int c = SIN[(angle + 1024) & 4095];
        int t = 4096 - c;
        int x = axis.x;
        int y = axis.y;
        int z = axis.z;
        m00 = c + (((x * x >> 12) * t) >> 12);
        m01 = (((x * y >> 12) * t) >> 12) - (z * s >> 12);
        m02 = (((x * z >> 12) * t) >> 12) + (y * s >> 12);
        m10 = (((y * x >> 12) * t) >> 12) + (z * s >> 12);
        m11 = c + (((y * y >> 12) * t) >> 12);
        m12 = (((y * z >> 12) * t) >> 12) - (x * s >> 12);
        m20 = (((z * x >> 12) * t) >> 12) - (y * s >> 12);
        m21 = (((z * y >> 12) * t) >> 12) + (x * s >> 12);
        m22 = c + (((z * z >> 12) * t) >> 12);
    }
}
