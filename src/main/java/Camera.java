/*
 * Computes the view transform and a horizontal culling wedge from an eye point and a target point.
 * update chooses them by a numeric state: scripted shots, a chase view, an overview shot, or fixed
 * camera posts. Post positions come from byte rows scaled by 120, with a smoothed target and
 * switching between posts. apply must run after update or setEye/setTarget and before isInView,
 * since it refreshes the wedge and viewTrans. Post rows, focus, smoothing and the neighbor pair
 * are static and so shared by every Camera; setFocus must precede loadCameras, which reads the
 * focus.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Camera {

    /**
     * Half-angles of the culling wedge in radians, about 30° either side of the horizontal look
     * direction.
     */
    private static float minAngle = -0.5235988f;
    private static float maxAngle = 0.5235988f;

    public float posX, posY, posZ;
    private float targetX, targetY, targetZ;
    private static float smoothX, smoothY, smoothZ;
    private static float focusX, focusY;
    /**
     * Posts whose areas contain the focus point; 0 means none, which works because posts start at
     * row 1.
     */
    private static int firstNeighbor, secondNeighbor;
    /**
     * Time smoothing started; 0 means not yet started, and every reset clears it.
     */
    private static long lastUpdateTime = 0;
    private static boolean resetRequested = false;
    private float frustumA, frustumB, frustumC, frustumD;
    /**
     * Row 0 describes the overview shot; rows 1 and up are posts. In each row [0], [6] and [5]
     * give eye x, y and negated z, and [1]..[4] give minX, minZ, maxX, maxZ of the covered area,
     * all in units of 120.
     */
    private static byte[][] cameraRows;
    private static int currentPost;

    public FigureLayout layout;
    public AffineTrans viewTrans;
    private Vector3D eye;
    private Vector3D lookDir;
    private Vector3D upDir;
    /**
     * Half-width of the exit strips built in loadCameras.
     */
    private int lookDistance = 220;
    /**
     * Four x/z corners of a strip from the focus to a neighbor post's eye, tested by
     * TrackGenerator.containsPoint in update.
     */
    private float[] firstExit = new float[8];
    private float[] secondExit = new float[8];

    public Camera(int width, int height) {
        layout = new FigureLayout();
        layout.setCenter(width >> 1, height >> 1);
        // Keeps the screen aspect: the height term is 225280 scaled by height/width, so 240×320
        // gives 300373.
        layout.setPerspective(64, 32767, 225280, (int) ((float) height / (float) width * 225280));
        viewTrans = new AffineTrans();
        eye = new Vector3D();
        lookDir = new Vector3D();
        upDir = new Vector3D();
    }

    public final void unloadCameras() {
        cameraRows = null;
    }

    /**
     * Resets to post 1 and finds posts whose areas strictly contain the focus; the first found
     * becomes firstNeighbor and each later one overwrites secondNeighbor.
     */
    public final void loadCameras(byte[][] cameras) {
        cameraRows = cameras;
        currentPost = 1;
        firstNeighbor = 0;
        secondNeighbor = 0;
        for (int i = 1; i < cameras.length; i++) {
            byte[] row = cameras[i];
            int minX = 120 * row[1];
            int maxX = 120 * row[3];
            int minZ = 120 * row[2];
            int maxZ = 120 * row[4];
            if ((int) focusX > minX && (int) focusX < maxX && 
                (int) focusY > minZ && (int) focusY < maxZ) {
                // Eye x and z are used as stored, not negated, so the strip is in the same frame
                // as the area bounds.
                float cx = 120.0f * cameraRows[i][0];
                float cz = 120.0f * cameraRows[i][5];
                float dx = cx - focusX;
                float dz = cz - focusY;
                float radius;
                if (dz == 0.0f) {
                    radius = lookDistance;
                } else {
                    // radius and offset build the vector perpendicular to (dx, dz) with length
                    // lookDistance: radius = L·|dx|/|d|, offset = −dz·radius/dx. For focus (0,0)
                    // and a post at (300,400), |d| = 500, radius = 132 and offset = −176.
                    radius = (float) Math.sqrt(dx * dx * (lookDistance * lookDistance) / (dx * dx + dz * dz));
                }
                float offset;
                if (dx == 0.0f) {
                    offset = lookDistance;
                } else {
                    offset = -(dz * radius) / dx;
                }
                // sign flips the pair when dx is negative, or zero with dz positive, so in every
                // branch the perpendicular equals (−dz, dx)·L/|d|.
                int sign = 1;
                if (dx < 0.0f || (dx == 0.0f && dz > 0.0f)) {
                    sign = -1;
                }
                // Corners run focus+perp, post+perp, post−perp, focus−perp, forming a strip
                // 2·lookDistance wide; the example gives (−176,132), (124,532), (476,268),
                // (176,−132).
                float[] edges = new float[8];
                edges[0] = focusX + sign * offset;
                edges[1] = focusY + sign * radius;
                edges[2] = cx + sign * offset;
                edges[3] = cz + sign * radius;
                edges[4] = cx - sign * offset;
                edges[5] = cz - sign * radius;
                edges[6] = focusX - sign * offset;
                edges[7] = focusY - sign * radius;
                if (firstNeighbor == 0) {
                    firstNeighbor = i;
                    firstExit = edges;
                } else {
                    secondNeighbor = i;
                    secondExit = edges;
                }
            }
        }
    }

    /**
     * The next update snaps the smoothed target to the given position.
     */
    public final void requestReset() {
        resetRequested = true;
    }

    public final void update(float x, float y, float z, int state, float angle, int distance, int moving) {
        // A stationary player, a requested reset or the overview state snaps the smoothed target
        // to the current position and restarts the smoothing clock.
        if (moving == 0 || resetRequested || state == 2) {
            lastUpdateTime = 0L;
            smoothX = x;
            smoothY = y;
            smoothZ = z;
            resetRequested = false;
        }
        // States 4 to 8 are scripted shots that never read the post rows; state 5 looks from 1000
        // units along the previous heading and 700 above it.
        if (state == 5) {
            float offX = (float)(1000.0 * Math.cos(SceneRenderer.figureScene.prevAngle));
            float offZ = -(float)(1000.0 * Math.sin(SceneRenderer.figureScene.prevAngle));
            setEye(SceneRenderer.figureScene.prevX + offX, SceneRenderer.figureScene.prevY + 700.0f, SceneRenderer.figureScene.prevZ + offZ);
            setTarget(SceneRenderer.figureScene.prevX, SceneRenderer.figureScene.prevY + 400.0f, SceneRenderer.figureScene.prevZ);
            return;
        }
        if (state == 4) {
            setEye(-250.0f, 700.0f, 1100.0f);
            setTarget(-250.0f, 450.0f, 0.0f);
            return;
        }
        if (state == 6) {
            setEye(0.0f, 700.0f, 1000.0f);
            setTarget(0.0f, 450.0f, 0.0f);
            return;
        }
        if (state == 7) {
            // States 7 and 8 frame the position SparkActor recorded during its last render.
            float[] pos = SparkActor.getLastPosition();
            setEye(pos[0] - 800.0f, pos[1] + 800.0f, pos[2] - 700.0f);
            setTarget(pos[0] + 480.0f, pos[1] + 380.0f, pos[2] - 100.0f);
            return;
        }
        if (state == 8) {
            float[] pos = SparkActor.getLastPosition();
            setEye(pos[0] - 800.0f, pos[1] + 800.0f, pos[2] + 600.0f);
            setTarget(pos[0] + 480.0f, pos[1] + 380.0f, pos[2] - 400.0f);
            return;
        }
        // Without post rows a fixed fallback view toward the origin is used.
        if (cameraRows.length == 0) {
            setEye(100.0f, 100.0f, 100.0f);
            setTarget(0.0f, 0.0f, 0.0f);
            return;
        }
        // Post camera: the eye sits at the current post while the target trails the player.
        if (state == 1) {
            int switched = 0;
            // switched starts at 1 on the first update after a reset, so the neighbor check below
            // runs then too.
            if (lastUpdateTime == 0L) {
                switched = 1;
                lastUpdateTime = System.currentTimeMillis();
            }
            // Elapsed counts from when smoothing started, not from the previous frame, so the
            // fraction grows: at 700 ms each axis moves 0.1 of the way to the player.
            long elapsed = System.currentTimeMillis() - lastUpdateTime;
            smoothX += (x - smoothX) * (elapsed / 7000.0f);
            smoothY += (y - smoothY) * (elapsed / 7000.0f);
            smoothZ += (z - smoothZ) * (elapsed / 7000.0f);
            // Area tests use −smoothZ because rows store z negated.
            if (smoothX < 120 * cameraRows[currentPost][1] || 
                smoothX > 120 * cameraRows[currentPost][3] || 
                -smoothZ < 120 * cameraRows[currentPost][2] || 
                -smoothZ > 120 * cameraRows[currentPost][4]) {
                // The first post whose area contains the target, bounds included, becomes current
                // and the target snaps to the player; if none matches, the current post stays.
                for (int s = 1; s < cameraRows.length; s++) {
                    byte[] row = cameraRows[s];
                    int minX = 120 * row[1];
                    int maxX = 120 * row[3];
                    int minZ = 120 * row[2];
                    int maxZ = 120 * row[4];
                    if (smoothX >= minX && smoothX <= maxX && 
                        -smoothZ >= minZ && -smoothZ <= maxZ) {
                        currentPost = s;
                        switched = 1;
                        smoothX = x;
                        smoothY = y;
                        smoothZ = z;
                        break;
                    }
                }
            }
            // While moving, if the current post is one of the two neighbors and the previous
            // player position lies in that post's exit strip, the camera hands over to the other
            // neighbor.
            if (switched != 0 && moving != 0) {
                if (currentPost == secondNeighbor) {
                    if (TrackGenerator.containsPoint(SceneRenderer.figureScene.prevX, -SceneRenderer.figureScene.prevZ, secondExit)) {
                        currentPost = firstNeighbor;
                    }
                } else if (currentPost == firstNeighbor) {
                    if (TrackGenerator.containsPoint(SceneRenderer.figureScene.prevX, -SceneRenderer.figureScene.prevZ, firstExit)) {
                        currentPost = secondNeighbor;
                    }
                }
            }
            // Eye z is negated back into world coordinates.
            setEye(120.0f * cameraRows[currentPost][0], 120.0f * cameraRows[currentPost][6], -120.0f * cameraRows[currentPost][5]);
            setTarget(smoothX, smoothY, smoothZ);
            return;
        }
        if (state == 0) {
            // Chase view: the eye stays dist behind along angle, with dist = 700 + 13·distance,
            // and 600 + 0.25·distance + 0.25·distance² above y; distance 10 gives dist 830 and
            // height offset 627.5.
            float dist = 700 + distance * 13;
            setEye(x - (float)Math.cos(angle) * dist,
                   y + 300.0f + 0.25f * distance + 0.25f * distance * distance + 300.0f,
                   z - -(float)Math.sin(angle) * dist);
            setTarget(x, y + 300.0f, z);
            return;
        }
        // Only refreshes the smoothed target; eye and target keep their previous values.
        if (state == 3) {
            smoothX = x;
            smoothY = y;
            smoothZ = z;
            return;
        }
        if (state == 2) {
            setEye(120.0f * cameraRows[0][0], 120.0f * cameraRows[0][6], -120.0f * cameraRows[0][5]);
            // Target is the centre of row 0's area at ground level; >> binds after the
            // subtraction, so it halves the width.
            setTarget(120.0f * (cameraRows[0][1] + (cameraRows[0][3] - cameraRows[0][1] >> 1)), 
                      0.0f, 
                      -120.0f * (cameraRows[0][2] + (cameraRows[0][4] - cameraRows[0][2] >> 1)));
        }
    }

    public final void setEye(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public final void setTarget(float x, float y, float z) {
        targetX = x;
        targetY = y;
        targetZ = z;
    }

    public static final void setFocus(int x, int y) {
        focusX = x * 120.0f;
        focusY = y * 120.0f;
    }

    /**
     * Checks the point against the two wedge edges set by the last apply, in the horizontal plane
     * only. A point is rejected when it lies more than radius beyond either edge; there is no near
     * or far limit.
     */
    public final boolean isInView(float objX, float objZ, float radius) {
        float dx = objX - posX;
        float dz = objZ - posZ;
        if ((dx * frustumB - dz * frustumA) > radius) return false;
        if ((dx * frustumD - dz * frustumC) < -radius) return false;
        return true;
    }

    /**
     * Rotates the normalized horizontal look direction by minAngle and maxAngle to give the two
     * edge directions used by isInView's cross products.
     */
    private final void updateFrustum() {
        float dx = targetX - posX;
        float dz = targetZ - posZ;
        float len = 1.0f / (float)Math.sqrt(dx * dx + dz * dz);
        float nx = dx * len;
        float nz = dz * len;
        frustumA = (float)Math.cos(minAngle) * nx - (float)Math.sin(minAngle) * nz;
        frustumB = (float)Math.cos(minAngle) * nz + (float)Math.sin(minAngle) * nx;
        frustumC = (float)Math.cos(maxAngle) * nx - (float)Math.sin(maxAngle) * nz;
        frustumD = (float)Math.cos(maxAngle) * nz + (float)Math.sin(maxAngle) * nx;
    }

    /**
     * Uses the horizontal direction from target to eye and scales SceneRenderer.atan2's result by
     * 6.
     */
    public final float getYaw() {
        float dz = posZ - targetZ;
        float dx = posX - targetX;
        float len = 1.0f / (float)Math.sqrt(dx * dx + dz * dz);
        float nx = dx * len;
        float nz = dz * len;
        return 6.0f * SceneRenderer.atan2(nx, nz);
    }

    /**
     * Upward views return the normalized vertical component itself; downward views go through
     * SceneRenderer.atan2 against SQRT_HALF, scaled by 8 and negated.
     */
    public final float getPitch() {
        float dx = targetX - posX;
        float dy = targetY - posY;
        float dz = targetZ - posZ;
        float pitch = dy * (1.0f / (float)Math.sqrt(dx * dx + dy * dy + dz * dz));
        if (pitch > 0.0f) return pitch;
        float angle = SceneRenderer.atan2(-pitch, SceneRenderer.SQRT_HALF) * 8.0f;
        return -angle;
    }

    /**
     * Truncates eye and look vector to integers for lookAt; the up vector is fixed to +y, so no
     * roll is applied.
     */
    public final void apply() {
        updateFrustum();
        eye.set((int) posX, (int) posY, (int) posZ);
        lookDir.set((int)(targetX - posX), (int)(targetY - posY), (int)(targetZ - posZ));
        lookDir.unit();
        upDir.set(0, 4096, 0);
        viewTrans.lookAt(eye, lookDir, upDir);
    }
}
