/* Stand-in for MascotCapsule Micro3D v3, a phone renderer no registry serves:
 * only the members the game calls, doing the least that lets it run. It draws nothing. */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23;

    public void setIdentity() {
    }

    public void rotationX(int angle) {
    }

    public void rotationY(int angle) {
    }

    public void rotationZ(int angle) {
    }

    public void mul(AffineTrans right) {
    }

    public void mul(AffineTrans left, AffineTrans right) {
    }

    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
    }
}
