import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class Shadow {
    private int[] uvs;
    private int[] color;
    private static Texture texture = null;
    private float texWidth = 0.0f;
    private float texHeight = 0.0f;

    public Shadow(int typeId) {
        if (texture == null) {
            texture = FigureScene.loadTexture();
        }
        if (uvs == null) {
            uvs = new int[8];
            color = new int[3];
            for (int i = 0; i < FigureScene.figureCount; i++) {
                if (typeId == FigureScene.figureEntries[i * 9 + 0]) {
                    float w = FigureScene.figureEntries[i * 9 + 3];
                    float h = 0.0f;
                    texHeight = FigureScene.figureEntries[i * 9 + 7] - FigureScene.figureEntries[i * 9 + 5];
                    texWidth = FigureScene.figureEntries[i * 9 + 6] - FigureScene.figureEntries[i * 9 + 4];
                    uvs[2] = 0;
                    uvs[3] = FigureScene.figureEntries[i * 9 + 4] * 256 / 256;
                    uvs[4] = FigureScene.figureEntries[i * 9 + 5] * 256 / 256;
                    uvs[5] = FigureScene.figureEntries[i * 9 + 6] * 256 / 256;
                    uvs[6] = FigureScene.figureEntries[i * 9 + 7] * 256 / 256;
                    uvs[7] = 0;
                    setUv(w, w, w);
                }
            }
        }
    }

    public final void setUv(float u, float v, float z) {
        float scaleX = texWidth / texHeight;
        uvs[0] = (int)(u * scaleX);
        uvs[1] = (int)v;
    }

    public final void setColor(int r, int g, int b) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    public final void render(Graphics3D g3d, FigureLayout layout, AffineTrans viewTrans) {
        g3d.renderPrimitives(
                texture,
                0, 0, 
                layout,
                FigureScene.effect,
                83898392,
                1,
                color, color, uvs, color);
    }
}
