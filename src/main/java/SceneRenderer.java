/*
 * Drives the level view and the character preview on the MascotCapsule renderer. For a level, load
 * sets the ground style, then builds the track, water, player figure, object actors and cameras,
 * checking at each step whether loading was abandoned. Each frame, update feeds the scaled pose to
 * the figure scene and camera, and draw paints the ground and bar image, then water, track and
 * figures within one bind/release, then the optional message bars. init and paint form the preview
 * path, showing one of four figures turning. The static helpers convert game coordinates by
 * 0.1171875 (and back by 8.533334), and atan2 uses a small arcsine table.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer {
    /**
     * initSinTable fills this many arcsine samples covering inputs from 0 up to SQRT_HALF.
     */
    private static int ASIN_TABLE_SIZE = 128;
    public static float SQRT_HALF = 0.70710677f;
    private static float TWO_PI = 6.2831855f;
    private static float[] asinTable;
    private int width;
    /**
     * Static, so the static helpers and both draw paths share it.
     */
    public static int screenHeight;
    private Image barImage;
    private Image overlayImage;
    private int imageWidth;
    /**
     * -1 matches no style, so the first load always loads the images.
     */
    private int styleIndex = -1;
    public static FigureScene figureScene;
    public static Camera camera;
    public static TrackGenerator track;
    /**
     * colorTop fills below the horizon and colorBottom fills above the bar image in drawGround.
     */
    private int colorTop;
    private int colorBottom;
    private MazeRenderer water;
    /**
     * Passed to camera.update on every update; set through the static setters.
     */
    private static int cameraState;
    private static int cameraDistance = 20;
    private static int startTime;
    /**
     * Lazily built by loadFigures; FigureScene looks figures up by id and action tables by id with
     * the top bit set.
     */
    private static Hashtable figureTable;
    private Graphics3D renderer;
    /**
     * Preview figures and action tables for ids 70 to 73, filled by prepareFigure.
     */
    private static Figure[] figures;
    private static ActionTable[] actions;
    private static AffineTrans viewTrans;
    private static FigureLayout layout;
    private static AffineTrans modelTrans;
    private static AffineTrans worldTrans;
    /**
     * Message overlay state: scrollStart is -1 until scrolling begins, and messageWidth is
     * measured in load.
     */
    private static boolean showMessage;
    private static int scrollStart;
    private static String message;
    private static int messageWidth;

    /**
     * The arcsine table and the shared scene objects are created here; init or load must still run
     * before painting.
     */
    public SceneRenderer(final int width, final int height) {
        this.width = width;
        SceneRenderer.screenHeight = height;
        initSinTable();
        SceneRenderer.figureScene = new FigureScene();
        SceneRenderer.track = new TrackGenerator();
        SceneRenderer.camera = new Camera(width, height);
        this.renderer = new Graphics3D();
    }

    /**
     * Nulling figureTable makes the next loadFigures call read the resource again.
     */
    public final void release() {
        SceneRenderer.figureScene.release();
        SceneRenderer.camera.unloadCameras();
        this.barImage = null;
        this.overlayImage = null;
        this.water = null;
        SceneRenderer.figureTable = null;
        SceneRenderer.figures = null;
        System.gc();
    }

    /**
     * Only the shared preview array is dropped, whatever the index, so prepareFigure refetches all
     * four figures later.
     */
    private final void clearFigures(final int index) {
        SceneRenderer.figures = null;
    }

    /**
     * True means the load was abandoned; load then returns at that checkpoint and leaves the scene
     * partly built.
     */
    private final boolean loadAbandoned(final int percent) {
        return CamelotFreeTrial.updateLoadProgress(percent);
    }

    /**
     * 8.533334 is about 1 / 0.1171875, so scene units turn back into game units; z is negated
     * because scene z runs negative.
     */
    public static final int getTileType(final float x, final float z) {
        return CamelotFreeTrial.getTileType((int)(8.533334f * x), (int)(8.533334f * -z));
    }

    public static final int getColumns() {
        return CamelotFreeTrial.getColumns();
    }

    public static final int getRows() {
        return CamelotFreeTrial.getRows();
    }

    /**
     * Percentages 35 to 80 are reported between steps. Images are reloaded only when the style
     * changes or none is loaded, and System.gc runs first so the old images can be reclaimed.
     */
    public final void load(final byte[][] objects, final byte[][] borders, final byte[][] tiles, final byte[][] cameras, final int style, final int character) {
        this.clearFigures(character);
        System.gc();
        if (this.loadAbandoned(35)) {
            return;
        }
        switch (style) {
            case 1: {
                this.colorTop = 6466867;
                this.colorBottom = 5808338;
                if (this.barImage == null || this.styleIndex != 1) {
                    this.barImage = null;
                    this.overlayImage = null;
                    System.gc();
                    // Only style 1 loads an overlay image; every other branch leaves overlayImage
                    // null, so drawGround skips it.
                    this.barImage = Resources.loadImage(-2147483629);
                    this.overlayImage = Resources.loadImage(-2147483626);
                }
                this.styleIndex = 1;
                break;
            }
            case 2: {
                this.colorTop = 10066278;
                this.colorBottom = 2064835;
                if (this.barImage == null || this.styleIndex != 2) {
                    this.barImage = null;
                    this.overlayImage = null;
                    System.gc();
                    this.barImage = Resources.loadImage(-2147483628);
                }
                this.styleIndex = 2;
                break;
            }
            case 3: {
                this.colorTop = 7777590;
                this.colorBottom = 2068701;
                if (this.barImage == null || this.styleIndex != 3) {
                    this.barImage = null;
                    this.overlayImage = null;
                    System.gc();
                    this.barImage = Resources.loadImage(-2147483627);
                }
                this.styleIndex = 3;
                break;
            }
            // Same colours and bar image as style 2, but a separate styleIndex, so switching
            // between 2 and any other value reloads the image.
            default: {
                this.colorTop = 10066278;
                this.colorBottom = 2064835;
                if (this.barImage == null || this.styleIndex != 4) {
                    this.barImage = null;
                    this.overlayImage = null;
                    System.gc();
                    this.barImage = Resources.loadImage(-2147483628);
                }
                this.styleIndex = 4;
                break;
            }
        }
        // Every branch loads a bar image, so barImage is set here unless loading it failed.
        this.imageWidth = this.barImage.getWidth();
        if (this.loadAbandoned(40)) {
            return;
        }
        // When objects or borders are null, the previous track, water, figures and cameras are
        // kept.
        if (objects != null && borders != null) {
            SceneRenderer.track.release();
            SceneRenderer.track.init(borders, tiles, objects, style);
            if (this.loadAbandoned(50)) {
                return;
            }
            (this.water = new MazeRenderer()).build(tiles);
            SceneRenderer.camera.unloadCameras();
            if (this.loadAbandoned(60)) {
                return;
            }
            // The character must be 0 to 3 so the id lands on 70 to 73, which have bit 0 set in
            // actionEntries.
            SceneRenderer.figureScene.loadFigure(70 + character);
            if (this.loadAbandoned(70)) {
                return;
            }
            SceneRenderer.figureScene.load(objects);
            if (this.loadAbandoned(75)) {
                return;
            }
            SceneRenderer.camera.loadCameras(cameras);
            if (this.loadAbandoned(80)) {
                return;
            }
        }
        this.setMotion(1000);
        // -1 restarts the message scroll the next time draw needs it.
        scrollStart = -1;
        if (SceneRenderer.message == null) {
            SceneRenderer.message = Resources.getString(106);
        }
        // Measured on each load, even when the message was cached.
        messageWidth = CamelotFreeTrial.font.stringWidth(SceneRenderer.message);
    }

    public final void setMotion(final int motion) {
        SceneRenderer.figureScene.motion = motion;
    }

    /**
     * 0.1171875 is 120/1024, so 1024 game units become one 120-unit cell. The angle uses 1024
     * units per turn: 256 becomes π/2. Exceptions are dropped.
     */
    public final void update(final int x, final int y, final int z, final int mode, final boolean suppressed, final int partIndex, final int angle) {
        try {
            SceneRenderer.figureScene.setPose(x * 0.1171875f, y * 0.1171875f, z * 0.1171875f, mode, suppressed, partIndex, angle * 3.1415927f * 2.0f / 1024.0f);
            SceneRenderer.camera.update(x * 0.1171875f, y * 0.1171875f, z * 0.1171875f, SceneRenderer.cameraState, angle * 3.1415927f * 2.0f / 1024.0f, SceneRenderer.cameraDistance, mode);
        }
        catch (Exception ex) {}
    }

    /**
     * The ground height is shifted right by 3 and then scaled; for example, 800 gives 100 and then
     * 11.71875.
     */
    public static final float getHeightAt(final float x, final float z) {
        return (CamelotFreeTrial.getGroundHeight((int)(x * 8.533334f), (int)(-z * 8.533334f)) >> 3) * 0.1171875f;
    }
    
    /**
     * Scaled by 1/1024.
     */
    public static final float getBarrierHeight() {
        return CamelotFreeTrial.getBarrierHeight() / 1024.0f;
    }

    public static final void setCameraDistance(final int cameraDistance) {
        SceneRenderer.cameraDistance = cameraDistance;
    }

    public static final void setCameraState(final int cameraState) {
        SceneRenderer.cameraState = cameraState;
    }

    /**
     * The stream holds a figure count and an action count, then, for each entry, an int key, an
     * int length and that many bytes. Figures come first and each is followed by one byte, where 1
     * applies the shared texture.
     */
    public static final Hashtable loadFigures() {
        if (SceneRenderer.figureTable == null) {
            try {
                final DataInputStream dataInputStream = Resources.openStream(-2147483608);
                SceneRenderer.figureTable = new Hashtable();
                final int figureCount = dataInputStream.readInt();
                final int actionCount = dataInputStream.readInt();
                final Texture texture = FigureScene.loadTexture();
                for (int i = 0; i < figureCount + actionCount; ++i) {
                    final int key = dataInputStream.readInt();
                    final byte[] data = new byte[dataInputStream.readInt()];
                    dataInputStream.readFully(data);
                    Object entry = null;
                    if (i < figureCount) {
                        final Figure figure = new Figure(data);
                        if (dataInputStream.readByte() == 1) {
                            figure.setTexture(texture);
                        }
                        entry = figure;
                    }
                    else {
                        entry = new ActionTable(data);
                    }
                    SceneRenderer.figureTable.put(new Integer(key), entry);
                }
            }
            catch (Throwable t) {
                final Hashtable partial = SceneRenderer.figureTable;
                SceneRenderer.figureTable = null;
                return partial;
            }
        }
        return SceneRenderer.figureTable;
    }

    /**
     * The horizon follows camera pitch, and the bar image scrolls with yaw at half its width per
     * yaw unit.
     */
    public final void drawGround(final Graphics graphics) {
        final float yaw = SceneRenderer.camera.getYaw();
        final int overlayX = (int)(yaw * (this.imageWidth >> 1));
        float wrappedYaw = yaw;
        // Brings yaw to 2 or less, so the bar offset stays within one image width; for example,
        // 5.5 becomes 1.5.
        while (wrappedYaw > 2.0f) {
            wrappedYaw -= 2.0f;
        }
        final int barX = (int)(wrappedYaw * (this.imageWidth >> 1));
        // For example, with a height of 200 and pitch 0, the horizon is 100 + 0 + 40 = 140.
        final int horizonY = (SceneRenderer.screenHeight >> 1) + (int)(SceneRenderer.camera.getPitch() * SceneRenderer.screenHeight) + SceneRenderer.screenHeight / 5;
        graphics.setColor(this.colorTop);
        graphics.fillRect(0, horizonY, this.width, SceneRenderer.screenHeight - horizonY);
        final int skyHeight;
        // The upper colour is filled only where the bar image leaves space above it.
        if ((skyHeight = horizonY - this.barImage.getHeight()) > 0) {
            graphics.setColor(this.colorBottom);
            graphics.fillRect(0, 0, this.width, skyHeight);
        }
        graphics.drawImage(this.barImage, barX, horizonY - this.barImage.getHeight(), 0);
        // A second copy, one image width to the left, covers the gap the first copy leaves at the
        // left edge.
        graphics.drawImage(this.barImage, barX - this.imageWidth, skyHeight, 0);
        if (this.overlayImage != null) {
            graphics.drawImage(this.overlayImage, overlayX, horizonY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static final float getCannonOffset() {
        return CamelotFreeTrial.getCannonOffset() * 0.1171875f;
    }

    public static final boolean isGateOpen() {
        return CamelotFreeTrial.isGateOpen();
    }

    public static final boolean isHoled() {
        return CamelotFreeTrial.isHoled();
    }

    /**
     * Fetches the four preview figures, reporting 25 percent after each, then sets camera state 4
     * and starts the spin clock for paint.
     */
    public final void init() {
        int progress = 0;
        this.loadAbandoned(0);
        for (int i = 0; i < 4; ++i) {
            this.prepareFigure(i);
            progress += 25;
            this.loadAbandoned(progress);
        }
        SceneRenderer.camera.update(0.0f, 0.0f, 0.0f, 4, 0.0f, 0, 0);
        SceneRenderer.startTime = (int)System.currentTimeMillis();
    }

    /**
     * Allocates the shared arrays and transforms on first use; a slot is fetched only while it is
     * empty.
     */
    private void prepareFigure(final int index) {
        if (SceneRenderer.figures == null) {
            SceneRenderer.figures = new Figure[4];
            SceneRenderer.actions = new ActionTable[4];
        }
        if (SceneRenderer.viewTrans == null) {
            SceneRenderer.viewTrans = new AffineTrans();
            SceneRenderer.modelTrans = new AffineTrans();
            SceneRenderer.worldTrans = new AffineTrans();
        }
        SceneRenderer.viewTrans.setIdentity();
        if (SceneRenderer.figures[index] == null) {
            SceneRenderer.figures[index] = (Figure)FigureScene.findFigure(70 + index);
            SceneRenderer.actions[index] = FigureScene.findAction(70 + index);
        }
    }

    /**
     * Preview frame: the figure named by RecordStorage.selectedRow, which must be 0 to 3, spins
     * while its animation loops.
     */
    public final void paint(final Graphics graphics) {
        SceneRenderer.camera.update(0.0f, 0.0f, 0.0f, 4, 0.0f, 0, 0);
        final int elapsed = (int)System.currentTimeMillis() - SceneRenderer.startTime;
        // The frame runs from 6600 to 12599 and wraps every 6 seconds.
        final int frame = 6600 + elapsed % 6000;
        SceneRenderer.viewTrans.setIdentity();
        // 0.4 units per ms, so a full 4096-unit turn takes 10240 ms.
        SceneRenderer.viewTrans.rotationY((int)(elapsed * 32.0f / 80.0f));
        this.drawFigure(graphics, RecordStorage.selectedRow, frame);
    }

    /**
     * Composes the camera view, the spin and the base X turn; on failure it prints the trace and
     * unbinds through releaseRenderer.
     */
    private final void drawFigure(final Graphics graphics, final int index, final int frame) {
        try {
            SceneRenderer.camera.apply();
            this.renderer.bind(graphics);
            SceneRenderer.modelTrans.mul(SceneRenderer.viewTrans, SceneRenderer.figureScene.baseTransform);
            SceneRenderer.worldTrans.mul(SceneRenderer.camera.viewTrans, SceneRenderer.modelTrans);
            SceneRenderer.layout = SceneRenderer.camera.layout;
            SceneRenderer.layout.setAffineTrans(SceneRenderer.worldTrans);
            SceneRenderer.figures[index].setPosture(SceneRenderer.actions[index], 0, frame * 2000);
            this.renderer.renderFigure(SceneRenderer.figures[index], 0, 0, SceneRenderer.layout, FigureScene.effect);
            this.renderer.flush();
            this.renderer.release(graphics);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.releaseRenderer(graphics);
            return;
        }
    }

    // after a failed render call: unbind, so the next frame can bind again (nothing is bound if it failed before bind)
    private final void releaseRenderer(final Graphics graphics) {
        try {
            this.renderer.release(graphics);
        }
        catch (Exception ex) {}
    }

    public final void draw(final Graphics graphics, final boolean withBall) {
        try {
            // Clears a fixed 200 by 200 area before the ground is drawn.
            graphics.setColor(34816);
            graphics.fillRect(0, 0, 200, 200);
            SceneRenderer.camera.apply();
            this.drawGround(graphics);
            this.renderer.bind(graphics);
            // Water, track and figure scene share one bind, one camera layout and one final flush.
            this.water.render(this.renderer, SceneRenderer.camera.layout, SceneRenderer.camera.viewTrans);
            SceneRenderer.track.render(this.renderer, SceneRenderer.camera.layout, SceneRenderer.camera.viewTrans, (int)SceneRenderer.camera.posX, (int)SceneRenderer.camera.posY, (int)SceneRenderer.camera.posZ);
            SceneRenderer.figureScene.draw(this.renderer, SceneRenderer.camera.layout, SceneRenderer.camera.viewTrans, withBall);
            this.renderer.flush();
            this.renderer.release(graphics);
        }
        catch (Exception ex) {
            this.releaseRenderer(graphics);
        }
        if (SceneRenderer.showMessage) {
            // Bars at the top and bottom are at least the font height plus 2 pixels tall.
            final int max = Math.max(SceneRenderer.screenHeight / 18, CamelotFreeTrial.font.getHeight() + 2);
            graphics.setColor(65793);
            graphics.fillRect(0, 0, this.width, max);
            graphics.fillRect(0, SceneRenderer.screenHeight - max, this.width, max);
            graphics.setColor(16711422);
            graphics.setFont(CamelotFreeTrial.font);
            // Scrolling is used only when the text plus 10 pixels of margin is wider than the
            // screen.
            if (SceneRenderer.messageWidth + 10 > this.width) {
                if (SceneRenderer.scrollStart == -1) {
                    SceneRenderer.scrollStart = (int)System.currentTimeMillis();
                }
                // The offset advances one pixel every 20 ms and wraps at messageWidth + 10. For
                // example, with a width of 176 and a message 300 wide, it wraps at 310.
                final int scroll = ((int)System.currentTimeMillis() - SceneRenderer.scrollStart) / 20 % (SceneRenderer.messageWidth + 10);
                graphics.drawString(SceneRenderer.message, 5 - scroll, max - CamelotFreeTrial.font.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                // When the first copy ends inside the screen, a second copy follows 10 pixels
                // after it, so the text loops seamlessly.
                if (5 - scroll + SceneRenderer.messageWidth < this.width) {
                    graphics.drawString(SceneRenderer.message, 10 + 5 - scroll + SceneRenderer.messageWidth, max - CamelotFreeTrial.font.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                graphics.drawString(SceneRenderer.message, this.width >> 1, max - CamelotFreeTrial.font.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            }
            // The arrow blinks, shown only during even seconds, just below the top bar.
            final int arrowSize = SceneRenderer.screenHeight / 20;
            final int arrowPos = SceneRenderer.screenHeight / 12;
            if ((int)(System.currentTimeMillis() / 1000L % 2L) == 0) {
                graphics.setColor(0, 150, 0);
                graphics.drawLine(arrowPos - 1, arrowPos + max + 1, arrowPos - 1, arrowPos + arrowSize + max + 1);
                graphics.drawLine(arrowPos - 1, arrowPos + arrowSize + max + 1, arrowPos + arrowSize - 1, arrowPos + (arrowSize / 2) + max + 1);
                graphics.setColor(0, 255, 0);
                graphics.fillTriangle(arrowPos, arrowPos + max, arrowPos + arrowSize, arrowPos + (arrowSize / 2) + max, arrowPos, arrowPos + arrowSize + max);
            }
        }
    }

    public static final void resetCamera() {
        SceneRenderer.camera.requestReset();
    }

    /**
     * Each entry i holds asin(i * SQRT_HALF / 128) as a fraction of a turn, computed from the
     * series below.
     */
    public static final void initSinTable() {
        SceneRenderer.asinTable = new float[SceneRenderer.ASIN_TABLE_SIZE];
        for (int i = 0; i < SceneRenderer.ASIN_TABLE_SIZE; ++i) {
            SceneRenderer.asinTable[i] = asinSeries(i * SceneRenderer.SQRT_HALF / SceneRenderer.ASIN_TABLE_SIZE) / SceneRenderer.TWO_PI;
        }
    }

    // returns the angle as a fraction of a full turn
    public static final float atan2(float x, float y) {
        // Rotates the vector into the quadrant with both values non-negative and records the
        // quarter turns taken. The result is measured from +y toward +x: (1, 0) gives 0.25 and (0,
        // -1) gives 0.5.
        float quadrant;
        if (x >= 0.0f) {
            if (y >= 0.0f) {
                quadrant = 0.0f;
            }
            else {
                quadrant = 0.25f;
                final float swap = y;
                y = x;
                x = -swap;
            }
        }
        else if (y < 0.0f) {
            quadrant = 0.5f;
            x = -x;
            y = -y;
        }
        else {
            quadrant = 0.75f;
            final float swap = x;
            x = y;
            y = -swap;
        }
        float fraction;
        // The components are used directly as sines, so the result is only right for vectors of
        // length 1; each branch looks up the smaller component, the steeper side through 0.25
        // minus the table value.
        if (x > SceneRenderer.SQRT_HALF) {
            int index;
            // The scale maps SQRT_HALF to 128, and the index is clamped to 0..127.
            if ((index = (int)(y * (SceneRenderer.ASIN_TABLE_SIZE / SceneRenderer.SQRT_HALF))) < 0) {
                index = 0;
            }
            if (index >= SceneRenderer.ASIN_TABLE_SIZE) {
                index = SceneRenderer.ASIN_TABLE_SIZE - 1;
            }
            fraction = 0.25f - SceneRenderer.asinTable[index];
        }
        else {
            int index;
            if ((index = (int)(x * (SceneRenderer.ASIN_TABLE_SIZE / SceneRenderer.SQRT_HALF))) < 0) {
                index = 0;
            }
            if (index >= SceneRenderer.ASIN_TABLE_SIZE) {
                index = SceneRenderer.ASIN_TABLE_SIZE - 1;
            }
            fraction = SceneRenderer.asinTable[index];
        }
        return quadrant + fraction;
    }

    /**
     * The first four terms of the arcsine Taylor series, accurate for inputs up to SQRT_HALF.
     */
    public static final float asinSeries(final float x) {
        final float x2 = x * x;
        final float x3 = x2 * x;
        final float x5 = x3 * x2;
        final float x7 = x5 * x2;
        return x + 0.16666667f * x3 + 0.075f * x5 + 0.04464286f * x7;
    }

    /**
     * 162.97466 is 1024 / 2π, so radians become the 1024-unit turn; the result is scaled by
     * 1/1024.
     */
    public static final float getSin(final float angle) {
        return CamelotFreeTrial.fixedSin((int)(162.97466172610083 * angle)) * 9.765625E-4f;
    }

    public static final float getCos(final float angle) {
        return CamelotFreeTrial.fixedCos((int)(162.97466172610083 * angle)) * 9.765625E-4f;
    }

    public static final void setShowMessage(final boolean showMessage) {
        SceneRenderer.showMessage = showMessage;
    }
}
