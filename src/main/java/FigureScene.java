/*
 * Places and draws the player figure, its shadow, its ball sprite, the aiming trail and the
 * level's object actors with the MascotCapsule 3D renderer. Figures and action tables come from
 * the shared table built by SceneRenderer.loadFigures and are looked up through the two static
 * entry tables; sprites are cached statically, one per figure entry. loadFigure must run before
 * setPose or draw, because it creates the figure transform and fetches the shadow figure and ball
 * sprite they use. load must run before draw, and before setPose gets a part index, because both
 * read the parts array it fills. Each frame setPose stores the pose, then draw renders the parts,
 * the figure, the aiming dots and the ball in that order.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;
import java.util.Hashtable;

public final class FigureScene {
    // four values per entry: the id, flags (bit 0 marks a figure), a parameter and the range
    public static final int[] actionEntries = {
        25, 1, 0, 300,
        26, 3, 0, 300,
        31, 1, 0, 300,
        32, 3, 0, 300,
        33, 1, 0, 300,
        34, 1, 0, 300,
        35, 1, 0, 300,
        27, 3, 0, 300,
        28, 3, 0, 300,
        29, 3, 0, 300,
        30, 3, 0, 300,
        38, 3, 0, 300,
        41, 1, 0, 300,
        42, 3, 0, 300,
        43, 3, 0, 300,
        44, 3, 5, 300,
        47, 3, 0, 300,
        48, 0, 0, 300,
        49, 3, 0, 850,
        50, 3, 0, 300,
        51, 3, 0, 300,
        52, 3, 0, 300,
        53, 1, 0, 300,
        56, 3, 0, 300,
        57, 1, 0, 300,
        58, 1, 0, 300,
        59, 1, 0, 300,
        55, 1, 0, 300,
        70, 3, 1, 300,
        71, 3, 2, 300,
        72, 3, 3, 300,
        73, 3, 4, 300
    };
    /**
     * The table has 32 rows, so this is 32; every lookup reads it with stride 4 and takes the id
     * at offset i * 4.
     */
    public static final int actionCount = actionEntries.length / 4;
    // nine values per entry: the id first and the range last
    public static final int[] figureEntries = {
        40, 1, -1, 2000, 0, 128, 96, 255, 300,
        39, 3, -1, 60, 128, 144, 160, 176, 200,
        37, 3, -1, 60, 96, 144, 128, 176, 200,
        36, 3, -1, 100, 224, 144, 232, 152, 200
    };
    public static final int figureCount = figureEntries.length / 9;
    /**
     * One actor per entry given to load, in the same order; setPose's partIndex indexes this
     * array.
     */
    private Actor[] parts;
    /**
     * True only when setPose got mode 0 without suppression; it gates both updateTransforms and
     * drawAimDots in draw.
     */
    private boolean aiming;
    /**
     * Heading in radians, as converted by SceneRenderer.update; drawAimDots steps along cos for x
     * and negative sin for z.
     */
    private float angle;
    /**
     * drawFigure multiplies this by 2000 to get the posture frame; SceneRenderer.load sets it to
     * 1000, giving frame 2,000,000.
     */
    public int motion;
    private float posX;
    private float posY;
    private float posZ;
    /**
     * Written only by updateTransforms: a copy of the position plus a heading offset from angle.
     */
    public float prevX;
    public float prevY;
    public float prevZ;
    public float prevAngle;
    /**
     * Toggled on each updateTransforms call, so the extra offset on prevAngle alternates between
     * calls.
     */
    private boolean flip;
    private Shadow ballSprite;
    private Shadow aimDot;
    private static Shadow[] spriteCache;    // created lazily, one per figureEntries entry
    private static Texture texture;
    /**
     * Scratch transforms shared by setPose, updateTransforms, drawFigure and drawBall; their
     * contents are only meaningful within one call.
     */
    private AffineTrans scratchTrans1;
    private AffineTrans scratchTrans2;
    /**
     * Identity turned 3072 units about X, three quarters of the 4096-unit turn; both drawFigure
     * methods apply it under each figure.
     */
    public AffineTrans baseTransform;
    public static Effect3D effect;         // shared by all rendered figures
    /**
     * Rebuilt by each setPose call: slope tilt, the base X turn, then the position on the ground.
     */
    private AffineTrans shadowTrans;
    private Figure shadowFigure;           // 3D figure for shadow
    /**
     * Null until loadFigure runs; after that only its translation is set until updateTransforms
     * rebuilds it.
     */
    private AffineTrans figureTrans;
    private Figure figure;
    private ActionTable action;
    private SparkActor currentPart;

    /**
     * effect and spriteCache are static, so each construction replaces them for every instance and
     * drops sprites cached earlier.
     */
    public FigureScene() {
        this.flip = false;
        this.aiming = false;
        this.scratchTrans1 = new AffineTrans();
        this.scratchTrans2 = new AffineTrans();
        (this.baseTransform = new AffineTrans()).setIdentity();
        this.baseTransform.rotationX(3072);
        FigureScene.effect = new Effect3D();
        this.shadowTrans = new AffineTrans();
        FigureScene.spriteCache = new Shadow[FigureScene.figureCount];
    }

    /**
     * spriteCache and texture are static, so this clears them for all instances; getSprite indexes
     * spriteCache, so a new FigureScene is needed before sprites are fetched again.
     */
    public final void release() {
        this.parts = null;
        FigureScene.spriteCache = null;
        FigureScene.texture = null;
        this.figure = null;
        this.action = null;
        this.shadowFigure = null;
    }

    /**
     * SceneRenderer.load passes 70 plus the character index. findFigure returns null for an id
     * whose flags lack bit 0, and drawFigure then skips the figure.
     */
    public final void loadFigure(final int id) {
        loadTexture();
        this.figure = (Figure)findFigure(id);
        this.action = findAction(id);
        (this.figureTrans = new AffineTrans()).setIdentity();
        // Only the translation is set here, from the last stored position; updateTransforms
        // rebuilds the whole transform once aiming starts.
        this.figureTrans.m03 = (int)this.posX;
        this.figureTrans.m13 = (int)this.posY;
        this.figureTrans.m23 = (int)this.posZ;
        this.shadowFigure = (Figure)findFigure(38);
        this.ballSprite = getSprite(37);
        this.aimDot = getSprite(39);
    }

    public final void setPose(final float x, final float y, final float z, final int mode, final boolean suppressed, final int partIndex, final float angle) {
        this.aiming = (mode == 0 && !suppressed);
        this.angle = angle;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.shadowTrans.setIdentity();
        // Tile types 2 to 5 tilt the shadow by 512 units, an eighth of the 4096-unit turn, about Z
        // or X so it lies on a slope; 0, 1 and any other value leave it flat.
        switch (SceneRenderer.getTileType(this.posX, this.posZ)) {
            case 0:
            case 1: {
                break;
            }
            case 2: {
                this.shadowTrans.rotationZ(512);
                break;
            }
            case 3: {
                this.shadowTrans.rotationX(512);
                break;
            }
            case 4: {
                this.shadowTrans.rotationX(-512);
                break;
            }
            case 5: {
                this.shadowTrans.rotationZ(-512);
                break;
            }
        }
        // The tilt is combined with the same three-quarter X turn as baseTransform, so the shadow
        // shares the figure's orientation.
        this.scratchTrans1.setIdentity();
        this.scratchTrans1.rotationX(3072);
        this.shadowTrans.mul(this.scratchTrans1);
        this.shadowTrans.m03 = (int)x;
        // The shadow uses the ground height under x and z rather than y, so it stays on the floor
        // while the ball is in the air.
        this.shadowTrans.m13 = (int)SceneRenderer.getHeightAt(x, z);
        this.shadowTrans.m23 = (int)z;
        // ballSprite is set by loadFigure, so calling setPose before it fails here; the ball is
        // drawn 30 units above y.
        this.ballSprite.setPosition((int)x, (int)(y + 30.0f), (int)z);
        // -1 means no part. Any other index must name a SparkActor, which load creates only for
        // entry id 49; otherwise the cast throws.
        if (partIndex != -1) {
            (this.currentPart = (SparkActor)this.parts[partIndex]).start();
        }
    }

    /**
     * Returns the figure only for ids in actionEntries whose flags have bit 0 set. For example, 26
     * (flags 3) is returned, 48 (flags 0) gives null, and 40, which appears only in figureEntries,
     * also gives null.
     */
    public static final Object findFigure(final int id) {
        for (int i = 0; i < FigureScene.actionCount; ++i) {
            if (id == FigureScene.actionEntries[i * 4 + 0]) {
                boolean enabled = false;
                if ((FigureScene.actionEntries[i * 4 + 1] & 0x1) != 0x0) {
                    enabled = true;
                }
                if (enabled) {
                    // loadFigures builds the table on first use and returns it after that.
                    return SceneRenderer.loadFigures().get(new Integer(id));
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Id 70 becomes key 0x80000046, which keeps action keys apart from the plain figure keys.
     */
    public static final ActionTable findAction(final int id) {
        // action tables are stored under the id with the top bit set
        return (ActionTable)SceneRenderer.loadFigures().get(new Integer(Integer.MIN_VALUE | id));
    }

    /**
     * Creates a Shadow the first time an id in figureEntries is asked for and returns the same one
     * afterwards; ids outside figureEntries, such as 38, give null.
     */
    public static final Shadow getSprite(final int id) {
        for (int i = 0; i < FigureScene.figureCount; ++i) {
            if (id == FigureScene.figureEntries[i * 9 + 0]) {
                if (FigureScene.spriteCache[i] == null) {
                    FigureScene.spriteCache[i] = new Shadow(id);
                }
                return FigureScene.spriteCache[i];
            }
        }
        return null;
    }

    /**
     * Checks actionEntries first, then the last column of figureEntries, and falls back to 100.
     * For example, 49 gives 850, 40 gives 300 and an unknown 60 gives 100.
     */
    public final float getRange(final int id) {
        for (int i = 0; i < FigureScene.actionCount; ++i) {
            if (id == FigureScene.actionEntries[i * 4 + 0]) {
                return FigureScene.actionEntries[i * 4 + 3];
            }
        }
        for (int i = 0; i < FigureScene.figureCount; ++i) {
            if (id == FigureScene.figureEntries[i * 9 + 0]) {
                return FigureScene.figureEntries[i * 9 + 8];
            }
        }
        return 100.0f;
    }

    /**
     * Each entry holds the id at [0], the column at [1], the row at [2], a height at [3] that is
     * shifted right by 3, and a rotation at [4].
     */
    public final void load(final byte[][] entries) {
        this.parts = new Actor[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            switch (entries[i][0]) {
                // Case 27 has no break: after setting the camera focus from column and row, it
                // falls into default and also gets a plain Actor.
                case 27: {
                    Camera.setFocus(entries[i][1], entries[i][2]);
                }
                default: {
                    this.parts[i] = new Actor(entries[i][0], this.getRange(entries[i][0]));
                    break;
                }
                case 48: {
                    this.parts[i] = new FigureSprite(entries[i][0], this.getRange(entries[i][0]));
                    break;
                }
                case 49: {
                    this.parts[i] = new SparkActor(entries[i][0], this.getRange(entries[i][0]));
                    break;
                }
                case 57: {
                    this.parts[i] = new ParticleEffect(entries[i][0], this.getRange(entries[i][0]));
                    break;
                }
            }
            // Cells are 120 units wide, centred by the 60 offset, and rows run toward negative z.
            // For example, column 2, row 1, height 16 and rotation 4 give (300, 240, -180) with
            // rotation 128.
            this.parts[i].setPlacement(entries[i][1] * 120.0f + 60.0f, (entries[i][3] >> 3) * 120.0f, -entries[i][2] * 120.0f - 60.0f, entries[i][4] * 32.0f);
            // Every part shares the one static effect.
            this.parts[i].effect = FigureScene.effect;
        }
    }

    public final void draw(final Graphics3D graphics3D, final FigureLayout figureLayout, final AffineTrans affineTrans, final boolean withBall) {
        // Any exception skips the rest of this frame's drawing without notice.
        try {
            for (int i = 0; i < this.parts.length; ++i) {
                this.parts[i].render(graphics3D, figureLayout, affineTrans);
            }
            // The figure transform is refreshed only while aiming, so otherwise the figure keeps
            // its last placement.
            if (this.aiming) {
                this.updateTransforms();
            }
            // Flushed before the player figure, so the parts are committed first.
            graphics3D.flush();
            this.drawFigure(graphics3D, figureLayout, affineTrans);
            if (this.aiming) {
                this.drawAimDots(graphics3D, figureLayout, affineTrans);
            }
            if (withBall) {
                this.drawBall(graphics3D, figureLayout, affineTrans);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Draws up to eight dots along the heading, spaced 75 units apart and shifted by a phase that
     * advances one unit every 10 ms, so the dots appear to crawl forward.
     */
    private final void drawAimDots(final Graphics3D graphics3D, final FigureLayout figureLayout, final AffineTrans affineTrans) {
        try {
            figureLayout.setAffineTrans(affineTrans);
            final float dirX = (float)Math.cos(this.angle);
            final float dirZ = -(float)Math.sin(this.angle);
            for (int i = 1; i < 9; ++i) {
                // For example, at 1234 ms the phase is 123 % 75 = 48, so the first dot sits 123
                // units ahead and the second 198.
                final int phase = (int)(System.currentTimeMillis() / 10L) % 75;
                final float trailX = this.posX + dirX * (i * 75 + phase);
                final float trailZ = this.posZ + dirZ * (i * 75 + phase);
                final float trailY;
                // The trail stops at the first dot whose ground height is 0.1 or less, so it does
                // not run past the raised ground.
                if (!((trailY = SceneRenderer.getHeightAt(trailX, trailZ) + 30.0f) > 30.1f)) {
                    break;
                }
                this.aimDot.setPosition((int)trailX, (int)trailY, (int)trailZ);
                this.aimDot.render(graphics3D, figureLayout, affineTrans);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * On an IOException texture stays null and the next call tries again; loadFigures also calls
     * this to texture figures.
     */
    public static final Texture loadTexture() {
        if (FigureScene.texture == null) {
            try {
                FigureScene.texture = new Texture("/41", true);
            }
            catch (IOException ex) {}
        }
        return FigureScene.texture;
    }

    /**
     * Draws the shadow figure through the camera transform combined with shadowTrans, then the
     * ball sprite through the plain camera transform.
     */
    private final void drawBall(final Graphics3D g, final FigureLayout layout, final AffineTrans tf) {
        this.scratchTrans1.mul(tf, this.shadowTrans);
        layout.setAffineTrans(this.scratchTrans1);
        // m13 holds the ground height from setPose, so the shadow is skipped where the ground is
        // at 1 or below.
        if (this.shadowTrans.m13 > 1) {
            g.renderFigure(this.shadowFigure, 0, 0, layout, FigureScene.effect);
        }
        layout.setAffineTrans(tf);
        this.ballSprite.render(g, layout, tf);
    }

    /**
     * prevAngle is angle plus 4π/3, plus another π/3 on every second call. The figure transform
     * becomes the position translation, times a Y turn by the heading, times a fixed offset.
     */
    private final void updateTransforms() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevZ = this.posZ;
        this.prevAngle = this.angle + 4.1887903f;
        this.flip = !this.flip;
        if (this.flip) {
            this.prevAngle += 1.0471976f;
        }
        try {
            this.figureTrans.setIdentity();
            final float cos = (float)Math.cos(this.angle + 1.5707964f);
            final float sin = (float)Math.sin(this.angle + 1.5707964f);
            this.scratchTrans1.setIdentity();
            this.scratchTrans1.m03 = (int)this.posX;
            this.scratchTrans1.m13 = (int)this.posY;
            this.scratchTrans1.m23 = (int)this.posZ;
            this.scratchTrans2.setIdentity();
            // 651.8986 is 4096 / 2π, so radians map to the 4096-unit turn; for example, π/2
            // becomes 1024.
            this.scratchTrans2.rotationY((int)(this.angle * 651.8986f));
            this.scratchTrans1.mul(this.scratchTrans2);
            this.scratchTrans2.setIdentity();
            // Applied after the rotation, so this (-50, -150) x/z offset turns with the heading.
            this.scratchTrans2.m03 = -50;
            this.scratchTrans2.m23 = -150;
            this.figureTrans.mul(this.scratchTrans1, this.scratchTrans2);
        }
        catch (Exception ex) {}
    }

    private final void drawFigure(final Graphics3D graphics3D, final FigureLayout figureLayout, final AffineTrans affineTrans) {
        if (this.figure != null) {
            // Combines the camera transform, the figure transform and the base X turn, in that
            // order, into scratchTrans2.
            this.scratchTrans1.mul(this.figureTrans, this.baseTransform);
            this.scratchTrans2.mul(affineTrans, this.scratchTrans1);
            figureLayout.setAffineTrans(this.scratchTrans2);
            this.figure.setPosture(this.action, 0, this.motion * 2000);
            graphics3D.renderFigure(this.figure, 0, 0, figureLayout, FigureScene.effect);
        }
    }
}
