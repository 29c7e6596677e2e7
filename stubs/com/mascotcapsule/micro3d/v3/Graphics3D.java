/*
 * Stand-in for the MascotCapsule Micro3D v3 library (com.mascotcapsule.micro3d.v3),
 * which no package registry serves. Only the members the game calls.
 * A renderer: it keeps the bound Graphics and draws nothing of its own.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    Graphics target;

    public Graphics3D() {
    }

    public final void bind(Graphics g) {
        target = g;
    }

    public final void release(Graphics g) {
        target = null;
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public final void drawCommandList(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int[] command) {
    }

    public final void flush() {
    }
}
