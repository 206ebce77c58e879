/*
 * Draws an actor as one of two scene figures, standing on the terrain height under its X and Z and
 * turned by its angle. The constructor builds a shared base rotation, and render multiplies the
 * caller's transform by the actor's placement and that base rotation before drawing. Actors
 * outside the camera view are skipped.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class FigureSprite extends Actor {
    public Figure frontFigure;
    public Figure backFigure;

    public FigureSprite(int typeId, float radius) {
        super(typeId, radius);
        localTrans = new AffineTrans();
        frontFigure = (Figure) FigureScene.findFigure(43);
        backFigure = (Figure) FigureScene.findFigure(42);
        // The base rotation is built only while scaleTrans is still null. scaleTrans is then used
        // as scratch space for the Z rotation that gets folded into baseTrans.
        if (scaleTrans == null) {
            scaleTrans = new AffineTrans();
            worldTrans = new AffineTrans();
            baseTrans = new AffineTrans();
            baseTrans.setIdentity();
            baseTrans.rotationX(3072);
            scaleTrans.setIdentity();
            scaleTrans.rotationZ(1024);
            baseTrans.mul(scaleTrans);
        }
    }

    public final void render(Graphics3D g3d, FigureLayout figurelayout, AffineTrans affinetrans) {
        int posX = (int) this.posX;
        // Y is sampled from the terrain at X and Z rather than taken from a stored height.
        int posY = (int) SceneRenderer.getHeightAt(this.posX, this.posZ);
        int posZ = (int) this.posZ;
        if (SceneRenderer.isHoled()) {
            figure = frontFigure;
        } else {
            figure = backFigure;
        }
        localTrans.setIdentity();
        localTrans.rotationY((int) angle);
        localTrans.m03 = posX;
        localTrans.m13 = posY;
        localTrans.m23 = posZ;
        if (!SceneRenderer.camera.isInView(posX, posZ, cullRadius)) {
            return;
        } else {
            worldTrans.mul(affinetrans, localTrans);
            worldTrans.mul(baseTrans);
            figurelayout.setAffineTrans(worldTrans);
            g3d.renderFigure(figure, 0, 0, figurelayout, effect);
            return;
        }
    }
}
