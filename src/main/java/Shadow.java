/*
 * Draws one textured sprite per call with Micro3D renderPrimitives, with a single texture shared
 * by every instance. The constructor looks up the type in FigureScene.figureEntries, nine ints per
 * entry, to get the sprite's size and texture rectangle. setSize and setPosition then change what
 * the next render draws.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class Shadow {
    /**
     * [0] and [1] hold width and height, [3]–[6] the texture rectangle, [2] and [7] zero.
     */
    private int[] params;
    private int[] position;
    private static Texture texture = null;
    private float texWidth = 0.0f;
    private float texHeight = 0.0f;

    public Shadow(int typeId) {
        if (texture == null) {
            texture = FigureScene.loadTexture();
        }
        if (params == null) {
            params = new int[8];
            position = new int[3];
            for (int i = 0; i < FigureScene.figureCount; i++) {
                // Entry layout: [0] type, [3] size, [4]–[7] texture rectangle; the loop does not
                // stop, so the last matching entry wins.
                if (typeId == FigureScene.figureEntries[i * 9 + 0]) {
                    float w = FigureScene.figureEntries[i * 9 + 3];
                    texHeight = FigureScene.figureEntries[i * 9 + 7] - FigureScene.figureEntries[i * 9 + 5];
                    texWidth = FigureScene.figureEntries[i * 9 + 6] - FigureScene.figureEntries[i * 9 + 4];
                    params[2] = 0;
                    params[3] = FigureScene.figureEntries[i * 9 + 4];
                    params[4] = FigureScene.figureEntries[i * 9 + 5];
                    params[5] = FigureScene.figureEntries[i * 9 + 6];
                    params[6] = FigureScene.figureEntries[i * 9 + 7];
                    params[7] = 0;
                    setSize(w, w, w);
                }
            }
        }
    }

    public final void setSize(float width, float height, float z) {
        // Width follows the texture's aspect ratio and z is unused: a 64×32 rectangle with size 50
        // gives 100 by 50.
        float scaleX = texWidth / texHeight;
        params[0] = (int)(width * scaleX);
        params[1] = (int)height;
    }

    public final void setPosition(int x, int y, int z) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }

    public final void render(Graphics3D g3d, FigureLayout layout, AffineTrans viewTrans) {
        g3d.renderPrimitives(
                texture,
                0, 0, 
                layout,
                FigureScene.effect,
                83898392,
                1,
                position, position, params, position);
    }
}
