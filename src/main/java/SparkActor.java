/*
 * Draws a firing effect with four parts: a base figure at the stored position and the actor's own
 * figure shifted along x by the cannon offset. A flash shows for the first 250 ms after start, and
 * eight sprite particles fan out, arc upward and shrink. The shifted position is saved in a static
 * array that Camera reads for its follow shots. start must be called to time the effect and enable
 * the particles.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;

public final class SparkActor extends Actor {

    private Random random;
    private float[] cosTable;
    private float[] sinTable;
    private Figure flashFigure;
    private Shadow particleSprite;
    private Figure bodyFigure;
    private long startTime;
    /**
     * Per-particle speed factor in [1, 2) after start; all zero before it, which hides every
     * particle.
     */
    private float[] particleScales;
    float angleStep = 0.7853982f;
    /**
     * Written on each render even when culled, so Camera can aim at the effect off screen.
     */
    private static float[] lastPosition = new float[3];

    public SparkActor(int typeId, float radius) {
        super(typeId, radius);
        random = new Random();
        particleScales = new float[8];
        bodyFigure = (Figure) FigureScene.findFigure(26);
        particleSprite = new Shadow(36);
        flashFigure = (Figure) FigureScene.findFigure(55);
        cosTable = new float[8];
        sinTable = new float[8];
        // Eight directions a quarter-π apart around the circle.
        for (int i = 0; i < 8; i++) {
            float angle = i * angleStep;
            cosTable[i] = (float) Math.cos(angle);
            sinTable[i] = (float) Math.sin(angle);
        }
    }

    public final void start() {
        startTime = System.currentTimeMillis();
        for (int i = 0; i < particleScales.length; i++) {
            particleScales[i] = 1.0f + random.nextFloat();
        }
    }

    public static final float[] getLastPosition() {
        return lastPosition;
    }

    public final void render(Graphics3D g3d, FigureLayout layout, AffineTrans viewTrans) {
        long elapsed = System.currentTimeMillis() - startTime;
        int x = (int)(posX + SceneRenderer.getCannonOffset());
        int y = (int)posY;
        int z = (int)posZ;
        lastPosition[0] = x;
        lastPosition[1] = y;
        lastPosition[2] = z;
        if (!SceneRenderer.camera.isInView(x, z, cullRadius)) {
            return;
        }
        localTrans.setIdentity();
        localTrans.rotationY((int)angle);
        localTrans.m03 = (int)posX;
        localTrans.m13 = (int)posY;
        localTrans.m23 = (int)posZ;
        worldTrans.mul(viewTrans, localTrans);
        worldTrans.mul(baseTrans);
        layout.setAffineTrans(worldTrans);
        g3d.renderFigure(bodyFigure, 0, 0, layout, effect);
        // The figure and flash use the shifted position; the particle sprites below are placed
        // relative to this layout.
        localTrans.setIdentity();
        localTrans.rotationY((int)angle);
        localTrans.m03 = x;
        localTrans.m13 = y;
        localTrans.m23 = z;
        worldTrans.mul(viewTrans, localTrans);
        worldTrans.mul(baseTrans);
        layout.setAffineTrans(worldTrans);
        g3d.renderFigure(figure, 0, 0, layout, effect);
        // Before start, startTime is 0, so elapsed is huge and the flash stays hidden.
        if (elapsed < 250L) {
            g3d.renderFigure(flashFigure, 0, 0, layout, effect);
        }
        if (particleSprite != null) {
            // One frame per 20 ms; the cast applies before the division.
            int frame = (int) elapsed / 20;
            for (int i = 0; i < 8; i++) {
                if (particleScales[i] != 0.0f) {
                    float dx = 0.866f * particleScales[i] * frame * cosTable[i];
                    float dz = particleScales[i] * frame * sinTable[i];
                    float dy = 0.5f * particleScales[i] * frame * cosTable[i];
                    // At frame 0 every particle is at (0, 250, 330); by frame 50 it reaches (dz,
                    // 725 − dy, 613 + dx), rising along a parabola while spreading in its
                    // direction.
                    particleSprite.setPosition(
                        (int)dz,
                        (int)(250 + 2 * frame + 375 - 0.15f * (50 - frame) * (50 - frame) - dy),
                        (int)(2 * frame / 3 + 330 + dx + 250.0f - 0.1f * (50 - frame) * (50 - frame))
                    );
                    // Size shrinks linearly to zero: scale 1.5 gives 80 at frame 20 and 0 from
                    // frame 52 on.
                    float c = Math.max(0.0f, 130.0f - (particleScales[i] + 1.0f) * frame);
                    particleSprite.setSize(c, c, c);
                    particleSprite.render(g3d, layout, viewTrans);
                }
            }
        }
    }
}
