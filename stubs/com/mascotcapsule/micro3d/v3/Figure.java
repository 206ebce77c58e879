/* Stand-in for MascotCapsule Micro3D v3, a phone renderer no registry serves:
 * only the members the game calls, doing the least that lets it run. It draws nothing. */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public Figure(byte[] data) {
    }

    public void setTexture(Texture texture) {
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
    }
}
