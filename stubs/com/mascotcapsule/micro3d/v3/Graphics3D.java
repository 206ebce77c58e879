/* Stand-in for MascotCapsule Micro3D v3, a phone renderer no registry serves:
 * only the members the game calls, doing the least that lets it run. It draws nothing. */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public void bind(Graphics graphics) {
    }

    public void release(Graphics graphics) {
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command, int count,
            int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }
}
