/*
 * Stand-in for the MascotCapsule Micro3D v3 library (com.mascotcapsule.micro3d.v3),
 * which no package registry serves. Only the members the game calls.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    AffineTrans trans;
    int centerX;
    int centerY;
    int zNear;
    int zFar;
    int angle;

    public FigureLayout() {
    }

    public void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }

    public void setPerspective(int zNear, int zFar, int angle) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.angle = angle;
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }
}
