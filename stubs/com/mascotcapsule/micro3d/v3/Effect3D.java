/*
 * Stand-in for the MascotCapsule Micro3D v3 library (com.mascotcapsule.micro3d.v3),
 * which no package registry serves. Only the members the game calls.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D() {
    }
}
