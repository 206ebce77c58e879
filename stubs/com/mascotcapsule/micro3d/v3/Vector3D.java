/* Stand-in for MascotCapsule Micro3D v3, a phone renderer no registry serves:
 * only the members the game calls, doing the least that lets it run. It draws nothing. */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public void set(int x, int y, int z) {
    }

    public void unit() {
    }
}
