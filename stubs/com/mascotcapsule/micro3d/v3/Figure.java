/*
 * Stand-in for the MascotCapsule Micro3D v3 library (com.mascotcapsule.micro3d.v3),
 * which no package registry serves. Only the members the game calls.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Figure {
    byte[] data;
    Texture texture;

    /**
     * Keeps the resource bytes unparsed, unlike Micro3D, which parses the model.
     */
    public Figure(String name) throws IOException {
        data = load(name);
    }

    public final void setTexture(Texture t) {
        texture = t;
    }

    public final void dispose() {
        data = null;
        texture = null;
    }

    // the bytes of a resource; IOException when it is missing
    static byte[] load(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
