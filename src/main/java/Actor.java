/*
 * Places and draws one scene object: a 3D figure with an optional action table, or a sprite when
 * the type has no figure. setPlacement stores position and heading. render rebuilds the local
 * transform and adjusts height, posture or scale for some type ids. It then culls in x/z against
 * the camera and composes view × local × base (× scale) into a static worldTrans that every actor
 * shares. The first Actor constructed creates the three static transforms, so no actor can render
 * before one exists.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Actor {

    public int typeId;
    /**
     * Radius passed to Camera.isInView; the actor is skipped when its circle lies wholly outside
     * the horizontal view wedge.
     */
    public float cullRadius;
    public float posX, posY, posZ;
    /**
     * Heading truncated and passed to AffineTrans.rotationY, so it is in that library's integer
     * angle units, not radians.
     */
    public float angle;
    /**
     * Only type 47 applies these when rendering; 1.0 becomes 4096 in scaleTrans.
     */
    public float scaleX, scaleY, scaleZ;
    public Effect3D effect;
    public Figure figure;
    /**
     * Set only when no figure exists for the type; render draws it in place of a figure.
     */
    public Shadow shadow;
    public AffineTrans localTrans;
    private ActionTable actionTable;

    /**
     * Shared by all actors; worldTrans is overwritten by every render call.
     */
    public static AffineTrans scaleTrans;
    public static AffineTrans worldTrans;
    public static AffineTrans baseTrans;

    public Actor(int type, float radius) {
        typeId = type;
        cullRadius = radius;
        scaleZ = 1.0f;
        scaleY = 1.0f;
        scaleX = 1.0f;
        localTrans = new AffineTrans();
        figure = (Figure) FigureScene.findFigure(type);
        actionTable = FigureScene.findAction(type);
        if (figure == null) {
            shadow = FigureScene.getSprite(type);
        }
        // Only the first actor builds the shared transforms; baseTrans is a fixed X rotation, and
        // multiplying by the identity scaleTrans leaves it unchanged.
        if (scaleTrans == null) {
            scaleTrans = new AffineTrans();
            worldTrans = new AffineTrans();
            baseTrans = new AffineTrans();
            baseTrans.setIdentity();
            baseTrans.rotationX(3072);
            scaleTrans.setIdentity();
            baseTrans.mul(scaleTrans);
        }
    }

    public final void setPlacement(float x, float y, float z, float angleVal) {
        posX = x;
        posY = y;
        posZ = z;
        angle = angleVal;
        // Starts from identity so earlier rotations do not accumulate; the float position is
        // truncated to integer translation.
        localTrans.setIdentity();
        localTrans.rotationY((int) angleVal);
        localTrans.m03 = (int) x;
        localTrans.m13 = (int) y;
        localTrans.m23 = (int) z;
    }

    public void render(Graphics3D g3d, FigureLayout layout, AffineTrans viewTrans) {
        boolean scalable = false;
        int x, y, z;

        // Types 27–30, 44 and 47 ignore posY and sit on the terrain height sampled at (posX,
        // posZ); every other type uses its stored position.
        switch (typeId) {
            case 27:
            case 28:
            case 29:
            case 30:
                x = (int) posX;
                y = (int) SceneRenderer.getHeightAt(posX, posZ);
                z = (int) posZ;
                break;
            case 44:
                x = (int) posX;
                y = (int) SceneRenderer.getHeightAt(posX, posZ);
                z = (int) posZ;
                // Gate object: posture comes from action 0 at frame 1400000 while the gate is open
                // and at frame 0 while closed.
                if (figure != null && actionTable != null) {
                    if (SceneRenderer.isGateOpen()) {
                        figure.setPosture(actionTable, 0, 1400000);
                    } else {
                        figure.setPosture(actionTable, 0, 0);
                    }
                }
                break;
            case 47:
                x = (int) posX;
                y = (int) SceneRenderer.getHeightAt(posX, posZ);
                z = (int) posZ;
                // Barrier: x and y scale are reset to 1 and z scale follows the barrier height
                // each frame, overwriting the fields.
                scaleX = 1.0f;
                scaleY = 1.0f;
                scaleZ = SceneRenderer.getBarrierHeight();
                scalable = true;
                break;
            default:
                x = (int) posX;
                y = (int) posY;
                z = (int) posZ;
                break;
        }

        // Rebuilt here because the height branch can give a y different from what setPlacement
        // stored.
        localTrans.setIdentity();
        localTrans.rotationY((int) angle);
        localTrans.m03 = x;
        localTrans.m13 = y;
        localTrans.m23 = z;

        // Culling looks only at x and z; a culled actor still has its localTrans updated.
        if (!SceneRenderer.camera.isInView(x, z, cullRadius)) {
            return;
        }

        // Composes view, then local placement, then the shared base rotation.
        worldTrans.mul(viewTrans, localTrans);
        worldTrans.mul(baseTrans);

        if (figure != null) {
            if (scalable) {
                scaleTrans.setIdentity();
                // Converts to 4096-based fixed point: a barrier height of 0.5 gives m22 = 2048.
                scaleTrans.m00 = (int)(scaleX * 4096.0f);
                scaleTrans.m11 = (int)(scaleY * 4096.0f);
                scaleTrans.m22 = (int)(scaleZ * 4096.0f);
                worldTrans.mul(scaleTrans);
            }
            layout.setAffineTrans(worldTrans);
            g3d.renderFigure(figure, 0, 0, layout, effect);
        } else {
            layout.setAffineTrans(worldTrans);
            shadow.render(g3d, layout, viewTrans);
        }
    }
}
