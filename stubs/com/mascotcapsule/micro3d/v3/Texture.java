/* Stand-in for MascotCapsule Micro3D v3, a phone renderer no registry serves:
 * only the members the game calls, doing the least that lets it run. It draws nothing. */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    public Texture(String name, boolean forModel) throws IOException {
    }
}
