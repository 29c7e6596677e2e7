/*
 * Stand-in for the MascotCapsule Micro3D v3 library (com.mascotcapsule.micro3d.v3),
 * which no package registry serves. Only the members the game calls.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    byte[] data;
    boolean isForModel;

    /**
     * Bytes kept unparsed, unlike Micro3D.
     */
    public Texture(String name, boolean isForModel) throws IOException {
        data = Figure.load(name);
        this.isForModel = isForModel;
    }

    public final void dispose() {
        data = null;
    }
}
