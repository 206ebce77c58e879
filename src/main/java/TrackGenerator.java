/*
 * Builds a coloured and partly textured 3D mesh of a race track from grid records for borders,
 * tiles and objects, and draws it each frame with the micro3d Graphics3D API. init runs three
 * stages in a fixed order: buildBorders, then generate, then buildTriangles. Geometry is appended
 * to static float arrays in world units of 120 per grid cell, with heights looked up through
 * SceneRenderer.getHeightAt using the negated y. buildTriangles and its helpers turn that geometry
 * into fixed-point int arrays owned by the instance and then drop the float arrays. render culls
 * those faces against the camera and submits colour batches, triangles, marking quads and animated
 * quads.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Build-time geometry is kept in static fields shared by every instance, and init resets their
 * counts before each build. The int arrays that render reads belong to the instance and stay valid
 * until release.
 */
public final class TrackGenerator {
    private boolean debug;
    /**
     * When true, generate also carves areas for object types 27 to 30, and cutLines then adds
     * corner triangles for type 27.
     */
    private boolean extendedWalls;
    /**
     * One row per wall edge: status (0 active, 2 dropped), x1, y1, x2, y2 in grid cells, and the
     * side byte that picks the winding in generate's quad pass.
     */
    private static byte[][] edgeLines;
    /**
     * Top heights at the edge's first and second endpoint in columns 0 and 1; addEdge allocates
     * six columns but fills only these two.
     */
    private static float[][] edgeHeights;
    private static int edgeCount;
    /**
     * Rows of type, x1, y1, x2, y2 in grid cells. addSegment grows this array, and cutLines sets
     * the type of a replaced tile to -1 so that later passes skip it.
     */
    private static byte[][] tiles;
    /**
     * Selects a block of four colorTable rows. init derives it from the style, and addTriangle and
     * addWallPatch add the piece type to it.
     */
    private static int colorSet;
    /**
     * Tile count before any cutting. cutLines treats rows at or past this index as appended
     * pieces.
     */
    private static int originalTileCount;
    /**
     * Live tile count, increased by cutLines each time it appends a piece, so that loops bounded
     * by it also visit the new rows.
     */
    private static int tileCount;
    /**
     * Nine floats per triangle: x, height, -y for each of the three corners.
     */
    private static float[] triVertices;
    /**
     * One unit normal per triangle, ordered as map x, map y, height.
     */
    private static float[] triNormals;
    private static int triCount;
    /**
     * Red, green and blue bytes for each triangle, built in addTriangle.
     */
    private static byte[][] triColors;
    /**
     * trackQuadCount at the end of buildBorders, which is the index of the first non-border colour
     * quad; render splits its batches there.
     */
    private static int borderQuadEnd;
    /**
     * Per border, four corners of x, y and height. Corner 0 is start plus offset, 1 is end plus
     * offset, 2 is end minus offset, 3 is start minus offset; joinBorders moves corners to miter
     * points.
     */
    private float[][] corners;
    /**
     * Per border, x and y of the four unmitered corners in slots 0 to 7, used by cutSurface as a
     * clipping polygon; slot 8 is not filled.
     */
    private float[][] outlines;
    /**
     * Number of colour quads, meaning every piece type except 23, 2, 12 and 13.
     */
    private static int trackQuadCount = 0;
    /**
     * Twelve floats per colour quad: x, height, -y for each of the four corners.
     */
    private static float[] quadVertices;
    private static float[] quadNormals;
    private static byte[][] quadColors;
    /**
     * Number of textured quads of types 23, 2, 12 and 13.
     */
    private static int texQuadCount = 0;
    private static float[] texQuadVertices;
    private static float[] texQuadNormals;
    private static byte[][] texQuadColors;
    /**
     * Texture class per textured quad: 0 for type 23, 1 for type 2, 2 for type 12, 3 for type 13.
     * Classes 0 to 2 become markings and class 3 becomes animated quads.
     */
    private static int[] texQuadTypes;
    /**
     * Counts of textured quads per class, indexed like texQuadTypes.
     */
    private static int[] texQuadTypeCounts;
    /**
     * Row colorSet*4+type holds five packed RGB values. Entry 0 weights the height axis, entries 1
     * and 2 weight the x axis for a non-positive or positive normal x, and entries 3 and 4 do the
     * same for y.
     */
    private static final int[][] colorTable = new int[][]{{2274082, 3850, 8322942, 9993, 212745}, {0, 856089, 10789021, 3225931, 7301222}, {11743747, 0, 0, 0, 0}, {9192960, 1709061, 11889958, 4006146, 5647104}, {11703096, 1577221, 16770485, 2168839, 4863247}, {0, 2299906, 10983033, 6900003, 12629151}, {14803024, 0, 0, 0, 0}, {9576704, 1970437, 13255191, 4395520, 5838592}, {4756103, 66822, 11264217, 335134, 670526}, {0, 1903623, 12167075, 5254697, 9269613}, {14798160, 0, 0, 0, 0}, {12593936, 3802371, 15305571, 5442563, 8588036}};
    /**
     * Enables filling outlines in buildBorders and clipping of ground and textured pieces through
     * cutSurface.
     */
    private static boolean clipToBorders = true;
    private int triangleAttribute = 50334208;
    /**
     * Number of triangles kept for rendering, at most 255.
     */
    private int renderTriCount;
    private int[] triVertexArray;
    private int[] triNormalArray;
    private int[] triColorArray;
    private int[] triTexCoords;
    /**
     * Scratch arrays that render refills each frame with the triangles facing the camera.
     */
    private int[] visibleTriVertices;
    private int[] visibleTriNormals;
    private int[] visibleTriColors;
    /**
     * Quad count at build time; each batch array is sized to hold all of them.
     */
    private int quadCapacity;
    private int[] quadVertexArray;
    private int[] quadNormalArray;
    private int[] quadColorArray;
    private int[] quadTexCoords;
    /**
     * Per-batch vertex arrays that render repacks every frame, at most 255 quads each, with a
     * separate batch for the border section.
     */
    private int[][] quadBatchVertices;
    private int[][] quadBatchNormals;
    private int[][] quadBatchColors;
    /**
     * Quad count of each batch in the current frame.
     */
    private int[] quadBatchSizes;
    private int animQuadCount;
    private int[] animQuadVertices;
    private int[] animQuadNormals;
    private int[] animQuadColors;
    /**
     * Sixteen frames of texture coordinates for the animated quads, eight ints (four u,v pairs)
     * per quad in each frame.
     */
    private int[][] animQuadTexCoords;
    private int markingCount;
    private int[] markingVertices;
    private int[] markingNormals;
    /**
     * Four u,v pairs per marking quad, taken from textureRects.
     */
    private int[] markingTexCoords;
    private Texture texture;
    private Effect3D effect = new Effect3D();
    /**
     * Texture rectangles as u, v, width and height, indexed by texture class 0 to 2.
     */
    private static final int[][] textureRects = new int[][]{{160, 144, 31, 31}, {192, 144, 31, 31}, {0, 104, 23, 23}};

    /**
     * Entry point for building. A non-empty borders and tiles pair triggers the three build
     * stages; objects must then be non-null, because generate reads its length.
     */
    public final void init(byte[][] borders, byte[][] trackTiles, byte[][] objects, int style) {
        if (this.debug) {
            System.err.println("Initing track");
        }
        // Style 1 maps to colour set 0 and style 3 maps to set 2; any style above 3 falls back to
        // set 1.
        if (style > 3) {
            colorSet = 1;
        } else {
            colorSet = style - 1;
        }
        // The static counts are reset here, so any float arrays left from an earlier build are
        // ignored and then replaced as the first pieces are appended.
        trackQuadCount = 0;
        texQuadCount = 0;
        triCount = 0;
        texQuadTypeCounts = new int[4];
        tiles = trackTiles;
        // With no borders or no tiles, nothing is built and no texture is loaded; the instance
        // keeps whatever render arrays it held before.
        if (borders != null && trackTiles != null && borders.length != 0 && trackTiles.length != 0) {
            this.buildBorders(borders);
            this.generate(objects);
            this.buildTriangles();
        }
        // Corners and outlines are needed only while the mesh is built, because cutSurface and
        // joinBorders read them.
        this.corners = null;
        this.outlines = null;
    }

    /**
     * Converts the float geometry into the int arrays render uses. buildMarkings must run before
     * buildSpecials, because buildSpecials nulls the textured-quad vertex and normal arrays that
     * both read.
     */
    private void buildTriangles() {
        this.buildWalls();
        this.buildMarkings();
        this.buildSpecials();
        // At most 255 triangles are kept; with 300 built, the last 45 are not converted and are
        // not drawn.
        this.renderTriCount = Math.min(triCount, 255);
        // The visible-triangle arrays are sized for the worst case in which every kept triangle
        // faces the camera.
        this.triVertexArray = new int[this.renderTriCount * 3 * 3];
        this.triNormalArray = new int[this.renderTriCount * 3];
        this.triColorArray = new int[this.renderTriCount];
        this.triTexCoords = new int[this.renderTriCount];
        this.visibleTriVertices = new int[this.renderTriCount * 3 * 3];
        this.visibleTriNormals = new int[this.renderTriCount * 3];
        this.visibleTriColors = new int[this.renderTriCount];
        int i = 0;
        while (i < this.renderTriCount) {
            // Packs the three colour bytes into one 0xRRGGBB-style int by shifting red 16 bits and
            // green 8 bits.
            this.triColorArray[i] = (triColors[i][0] << 16) + (triColors[i][1] << 8) + triColors[i][2];
            int j = 0;
            while (j < 3) {
                // Normals become fixed point with 4096 standing for 1.0, so 0.5 becomes 2048 and
                // -1.0 becomes -4096.
                this.triNormalArray[i * 3 + j] = (int)(4096.0f * triNormals[i * 3 + j]);
                int k = 0;
                while (k < 3) {
                    // The j*3+k index walks the nine floats in order, so this copies x, height, -y
                    // for each corner, truncated toward zero.
                    this.triVertexArray[i * 3 * 3 + j * 3 + k] = (int)triVertices[i * 3 * 3 + j * 3 + k];
                    ++k;
                }
                ++j;
            }
            ++i;
        }
        // Once converted, the float arrays are no longer needed and are released.
        triVertices = null;
        triNormals = null;
        triColors = null;
        this.texture = FigureScene.loadTexture();
    }

    /**
     * Converts every colour quad into fixed-point arrays and allocates the batch buffers that
     * render fills per frame. No quad cap applies here; render splits the quads into batches.
     */
    private void buildWalls() {
        this.quadCapacity = trackQuadCount;
        this.quadVertexArray = new int[trackQuadCount * 4 * 3];
        this.quadNormalArray = new int[trackQuadCount * 3];
        this.quadColorArray = new int[trackQuadCount];
        this.quadTexCoords = new int[trackQuadCount];
        // One batch per 255 quads, one more for a remainder, and one spare for the forced split at
        // borderQuadEnd in render; 300 quads give 1 + 1 + 1 = 3 batches.
        int batches = trackQuadCount / 255 + Math.min(1, trackQuadCount % 255) + 1;
        // Every batch is sized for the full quad count, so any split that render makes fits.
        this.quadBatchVertices = new int[batches][this.quadCapacity * 4 * 3];
        this.quadBatchNormals = new int[batches][this.quadCapacity * 3];
        this.quadBatchColors = new int[batches][this.quadCapacity];
        this.quadBatchSizes = new int[batches];
        int i = 0;
        while (i < trackQuadCount) {
            this.quadColorArray[i] = (quadColors[i][0] << 16) + (quadColors[i][1] << 8) + quadColors[i][2];
            int j = 0;
            while (j < 3) {
                this.quadNormalArray[i * 3 + j] = (int)(4096.0f * quadNormals[i * 3 + j]);
                int k = 0;
                while (k < 4) {
                    // The j*4+k index covers 0 to 11, so this copies the twelve floats of a quad
                    // in order.
                    this.quadVertexArray[i * 3 * 4 + j * 4 + k] = (int)quadVertices[i * 3 * 4 + j * 4 + k];
                    ++k;
                }
                ++j;
            }
            ++i;
        }
        // Only the colour float arrays are dropped here; the textured ones are still needed by
        // buildMarkings and buildSpecials.
        quadVertices = null;
        quadNormals = null;
        quadColors = null;
    }

    /**
     * Collects textured quads of classes 0 to 2 into one marking list, in build order, with fixed
     * texture rectangles.
     */
    private void buildMarkings() {
        // Class 3 quads go to buildSpecials instead, and the marking list is capped at 255.
        this.markingCount = Math.min(texQuadCount - texQuadTypeCounts[3], 255);
        this.markingVertices = new int[this.markingCount * 4 * 3];
        this.markingNormals = new int[this.markingCount * 3];
        this.markingTexCoords = new int[this.markingCount * 4 * 2];
        int n = 0;
        int i = 0;
        // Stops early once the cap is reached, so with the cap hit, later class 0 to 2 quads are
        // skipped.
        while (i < texQuadCount && n < this.markingCount) {
            if (texQuadTypes[i] < 3) {
                // The four u,v pairs run bottom-left, top-left, top-right, bottom-right of the
                // rectangle; class 0 gives (160,175), (160,144), (191,144), (191,175).
                this.markingTexCoords[n * 4 * 2 + 0] = textureRects[texQuadTypes[i]][0];
                this.markingTexCoords[n * 4 * 2 + 1] = textureRects[texQuadTypes[i]][1] + textureRects[texQuadTypes[i]][3];
                this.markingTexCoords[n * 4 * 2 + 2] = textureRects[texQuadTypes[i]][0];
                this.markingTexCoords[n * 4 * 2 + 3] = textureRects[texQuadTypes[i]][1];
                this.markingTexCoords[n * 4 * 2 + 4] = textureRects[texQuadTypes[i]][0] + textureRects[texQuadTypes[i]][2];
                this.markingTexCoords[n * 4 * 2 + 5] = textureRects[texQuadTypes[i]][1];
                this.markingTexCoords[n * 4 * 2 + 6] = textureRects[texQuadTypes[i]][0] + textureRects[texQuadTypes[i]][2];
                this.markingTexCoords[n * 4 * 2 + 7] = textureRects[texQuadTypes[i]][1] + textureRects[texQuadTypes[i]][3];
                int j = 0;
                while (j < 3) {
                    // Marking normals use the same 4096 fixed-point scale as the other arrays.
                    this.markingNormals[n * 3 + j] = (int)(4096.0f * texQuadNormals[i * 3 + j]);
                    int k = 0;
                    while (k < 4) {
                        this.markingVertices[n * 3 * 4 + j * 4 + k] = (int)texQuadVertices[i * 3 * 4 + j * 4 + k];
                        ++k;
                    }
                    ++j;
                }
                ++n;
            }
            ++i;
        }
    }

    /**
     * Collects class 3 textured quads, capped at 255, and builds 16 sets of texture coordinates
     * that slide across the texture so that render can cycle through them.
     */
    private void buildSpecials() {
        this.animQuadCount = Math.min(texQuadTypeCounts[3], 255);
        this.animQuadVertices = new int[this.animQuadCount * 4 * 3];
        this.animQuadNormals = new int[this.animQuadCount * 3];
        this.animQuadColors = new int[this.animQuadCount];
        // The frame table is allocated even when there are no class 3 quads; with a count of zero
        // each frame array is empty.
        this.animQuadTexCoords = new int[16][this.animQuadCount * 4 * 2];
        if (texQuadTypeCounts[3] > 0) {
            int n = 0;
            int i = 0;
            while (i < texQuadCount && n < this.animQuadCount) {
                if (texQuadTypes[i] == 3) {
                    // one set of texture coordinates per animation frame
                    int frame = 0;
                    while (frame < 16) {
                        // The u window starts 0.9375 further right each frame. Frame 0 spans 224
                        // to 239, and frame 15 spans 238 to 253 after truncation; v always spans
                        // 128 to 143.
                        this.animQuadTexCoords[frame][n * 4 * 2 + 0] = (int)(224.0f + 0.9375f * frame);
                        this.animQuadTexCoords[frame][n * 4 * 2 + 1] = 128;
                        this.animQuadTexCoords[frame][n * 4 * 2 + 2] = (int)(224.0f + 0.9375f * frame);
                        this.animQuadTexCoords[frame][n * 4 * 2 + 3] = 143;
                        this.animQuadTexCoords[frame][n * 4 * 2 + 4] = (int)(239.0f + 0.9375f * frame);
                        this.animQuadTexCoords[frame][n * 4 * 2 + 5] = 143;
                        this.animQuadTexCoords[frame][n * 4 * 2 + 6] = (int)(239.0f + 0.9375f * frame);
                        this.animQuadTexCoords[frame][n * 4 * 2 + 7] = 128;
                        ++frame;
                    }
                    int j = 0;
                    while (j < 3) {
                        this.animQuadNormals[n * 3 + j] = (int)(4096.0f * texQuadNormals[i * 3 + j]);
                        int k = 0;
                        while (k < 4) {
                            this.animQuadVertices[n * 3 * 4 + j * 4 + k] = (int)texQuadVertices[i * 3 * 4 + j * 4 + k];
                            ++k;
                        }
                        ++j;
                    }
                    ++n;
                }
                ++i;
            }
        }
        // This is the last reader of the textured float arrays, so they are released here.
        texQuadNormals = null;
        texQuadVertices = null;
    }

    /**
     * Turns tiles and objects into geometry in six passes: wall edges per tile, cutting walls
     * under ground tiles, cutting under objects, cancelling overlapping edges, emitting wall
     * quads, and finally emitting tile surfaces.
     */
    public final void generate(byte[][] objects) {
        // Recorded before any cutting so that cutLines can tell original rows from appended
        // pieces.
        originalTileCount = tiles.length;
        tileCount = originalTileCount;
        edgeCount = 0;
        int i = 0;
        while (i < tileCount) {
            byte x1 = tiles[i][1];
            byte y1 = tiles[i][2];
            byte x2 = tiles[i][3];
            byte y2 = tiles[i][4];
            // Types 1 to 5 are rectangles that get four edges. Types 8 to 11 are right triangles
            // that get their two axis-aligned sides plus the diagonal; other types get no edges.
            switch (tiles[i][0]) {
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: {
                    // Heights are sampled one unit inside the rectangle (x2-1, x1+1 and so on), so
                    // each edge height comes from within this tile.
                    this.addEdge(x2, y1, x1, y1, (byte)0, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y1 + 1.0f)));
                    this.addEdge(x1, y1, x1, y2, (byte)0, SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y2 - 1.0f)));
                    this.addEdge(x2, y2, x1, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y2 - 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y2 - 1.0f)));
                    this.addEdge(x2, y1, x2, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y2 - 1.0f)));
                    break;
                }
                case 8: {
                    this.addEdge(x1, y1, x1, y2, (byte)0, SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y2 - 1.0f)));
                    this.addEdge(x2, y2, x1, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y2 - 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y2 - 1.0f)));
                    this.addEdge(x1, y1, x2, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y2 - 1.0f)));
                    break;
                }
                case 9: {
                    this.addEdge(x2, y1, x2, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y2 - 1.0f)));
                    this.addEdge(x2, y1, x1, y1, (byte)0, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y1 + 1.0f)));
                    this.addEdge(x2, y2, x1, y1, (byte)1, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y2 - 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y1 + 1.0f)));
                    break;
                }
                case 10: {
                    this.addEdge(x2, y2, x1, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y2 - 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y2 - 1.0f)));
                    this.addEdge(x2, y1, x2, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y2 - 1.0f)));
                    this.addEdge(x1, y2, x2, y1, (byte)1, SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y2 - 1.0f)), SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y1 + 1.0f)));
                    break;
                }
                case 11: {
                    this.addEdge(x2, y1, x1, y1, (byte)0, SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y1 + 1.0f)));
                    this.addEdge(x1, y1, x1, y2, (byte)0, SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y1 + 1.0f)), SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y2 - 1.0f)));
                    this.addEdge(x1, y2, x2, y1, (byte)0, SceneRenderer.getHeightAt(120.0f * x1 + 1.0f, -(120.0f * y2 - 1.0f)), SceneRenderer.getHeightAt(120.0f * x2 - 1.0f, -(120.0f * y1 + 1.0f)));
                    break;
                }
                default: {
                    break;
                }
            }
            ++i;
        }
        // Ground tiles cut the wall tiles they overlap. tileCount grows during this loop, and the
        // appended pieces keep wall types, so they are never cut as ground themselves.
        i = 0;
        while (i < tileCount) {
            if (this.isGround(tiles[i][0])) {
                if (this.debug) {
                    System.err.println("Checking ground");
                }
                this.cutLines(tiles[i], i);
            }
            ++i;
        }
        i = 0;
        // Objects of type 48, and of types 27 to 30 when extendedWalls is set, also carve an area
        // out of the walls.
        while (i < objects.length) {
            byte type = objects[i][0];
            if (type == 48 || type == 29 && this.extendedWalls || type == 28 && this.extendedWalls || type == 30 && this.extendedWalls || type == 27 && this.extendedWalls) {
                byte x1 = objects[i][1];
                byte y1 = objects[i][2];
                // An object covers one grid cell; type 48 widens it by one cell on each side, so
                // an object at (5,5) carves (4,4) to (7,7).
                byte x2 = (byte)(x1 + 1);
                byte y2 = (byte)(y1 + 1);
                if (type == 48) {
                    --x1;
                    --y1;
                    ++x2;
                    ++y2;
                } else {
                    // Types 27 to 30 all take the type 27 path in cutLines.
                    type = 27;
                }
                // An index of 1000 makes every tile below 1000 a candidate in cutLines, along with
                // all appended pieces.
                this.cutLines(new byte[]{type, x1, y1, x2, y2}, 1000);
            }
            ++i;
        }
        // drop or shorten edges that overlap another edge on the same line
        i = 0;
        while (i < edgeCount) {
            int j = 0;
            while (j < edgeCount) {
                // Only edges still active are compared, so an edge dropped earlier never cancels
                // another one.
                if (i != j && edgeLines[i][0] == 0 && edgeLines[j][0] == 0) {
                    byte ax1 = edgeLines[i][1];
                    byte ay1 = edgeLines[i][2];
                    byte ax2 = edgeLines[i][3];
                    byte ay2 = edgeLines[i][4];
                    byte bx1 = edgeLines[j][1];
                    byte by1 = edgeLines[j][2];
                    byte bx2 = edgeLines[j][3];
                    byte by2 = edgeLines[j][4];
                    // Both edges lie on one horizontal line. For a running 5 to 2 and b running 4
                    // to 3, a is dropped and replaced by pieces 5 to 4 and 3 to 2, then b is
                    // dropped, so the shared span gets no wall.
                    if (ay1 == by1 && by1 == ay2 && ay2 == by2) {
                        if (ax1 <= bx1 && ax2 >= bx2) {
                            edgeLines[i][0] = 2;
                        }
                        if (ax1 > bx1 && ax2 < bx1) {
                            edgeLines[i][0] = 2;
                            // Replacement pieces keep the original side byte and both original end
                            // heights, and they are appended with status 0, so this loop later
                            // compares them too.
                            this.addEdge(ax1, ay1, bx1, ay2, edgeLines[i][5], edgeHeights[i][0], edgeHeights[i][1]);
                        }
                        if (ax1 > bx2 && ax2 < bx2) {
                            edgeLines[i][0] = 2;
                            this.addEdge(bx2, ay1, ax2, ay2, edgeLines[i][5], edgeHeights[i][0], edgeHeights[i][1]);
                        }
                        if (bx1 <= ax1 && bx2 >= ax2) {
                            edgeLines[j][0] = 2;
                        }
                        if (bx1 > ax1 && bx2 < ax1) {
                            edgeLines[j][0] = 2;
                            this.addEdge(bx1, by1, ax1, by2, edgeLines[j][5], edgeHeights[j][0], edgeHeights[j][1]);
                        }
                        if (bx1 > ax2 && bx2 < ax2) {
                            edgeLines[j][0] = 2;
                            this.addEdge(ax2, by1, bx2, by2, edgeLines[j][5], edgeHeights[j][0], edgeHeights[j][1]);
                        }
                    }
                    // Both edges lie on one vertical line. For a running 2 to 6 and b running 3 to
                    // 5, a is dropped and replaced by 5 to 6 and 2 to 3, then b is dropped.
                    if (ax1 == bx1 && bx1 == ax2 && ax2 == bx2) {
                        if (ay1 >= by1 && ay2 <= by2) {
                            edgeLines[i][0] = 2;
                        }
                        if (ay1 < by2 && ay2 > by2) {
                            edgeLines[i][0] = 2;
                            this.addEdge(ax1, by2, ax2, ay2, edgeLines[i][5], edgeHeights[i][0], edgeHeights[i][1]);
                        }
                        if (ay1 < by1 && ay2 > by1) {
                            edgeLines[i][0] = 2;
                            this.addEdge(ax1, ay1, ax1, by1, edgeLines[i][5], edgeHeights[i][0], edgeHeights[i][1]);
                        }
                        if (by1 >= ay1 && by2 <= ay2) {
                            edgeLines[j][0] = 2;
                        }
                        if (by1 < ay2 && by2 > ay2) {
                            edgeLines[j][0] = 2;
                            this.addEdge(bx1, ay2, bx2, by2, edgeLines[j][5], edgeHeights[j][0], edgeHeights[j][1]);
                        }
                        if (by1 < ay1 && by2 > ay1) {
                            edgeLines[j][0] = 2;
                            this.addEdge(bx1, by1, bx2, ay1, edgeLines[j][5], edgeHeights[j][0], edgeHeights[j][1]);
                        }
                    }
                }
                ++j;
            }
            ++i;
        }
        // Each surviving edge becomes a wall running from height 0 up to its two end heights,
        // scaled to world units.
        i = 0;
        while (i < edgeCount) {
            if (edgeLines[i][0] == 0) {
                // Side 0 keeps the stored endpoint order and side 1 swaps both endpoints and
                // heights, which reverses the winding and so the face direction.
                if (edgeLines[i][5] == 0) {
                    this.addQuad(120.0f * edgeLines[i][1], 120.0f * edgeLines[i][2], 120.0f * edgeLines[i][3], 120.0f * edgeLines[i][4], edgeHeights[i][0], edgeHeights[i][1], 0.0f, 0.0f);
                } else {
                    this.addQuad(120.0f * edgeLines[i][3], 120.0f * edgeLines[i][4], 120.0f * edgeLines[i][1], 120.0f * edgeLines[i][2], edgeHeights[i][1], edgeHeights[i][0], 0.0f, 0.0f);
                }
            }
            ++i;
        }
        // The edges are fully consumed by this point.
        edgeLines = null;
        edgeHeights = null;
        i = 0;
        // Surface pass: tiles marked -1 by cutLines fall through to the default case and emit
        // nothing.
        while (i < tileCount) {
            if (this.debug) {
                System.err.println("TYPE = " + tiles[i][0]);
            }
            float x1 = 120.0f * tiles[i][1];
            float y1 = 120.0f * tiles[i][2];
            float x2 = 120.0f * tiles[i][3];
            float y2 = 120.0f * tiles[i][4];
            switch (tiles[i][0]) {
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: {
                    // A wall block gets a flat top at the inset-sampled heights (type 0 colour),
                    // plus a slope wall on each side wherever the terrain at the tile edge rises
                    // above that top.
                    this.addWallPatch(0, x2, y1, SceneRenderer.getHeightAt(x2 - 1.0f, -(y1 + 1.0f)), x1, y1, SceneRenderer.getHeightAt(x1 + 1.0f, -(y1 + 1.0f)), x1, y2, SceneRenderer.getHeightAt(x1 + 1.0f, -(y2 - 1.0f)), x2, y2, SceneRenderer.getHeightAt(x2 - 1.0f, -(y2 - 1.0f)));
                    this.addSlopeWall(x2, y1, SceneRenderer.getHeightAt(x2 - 1.0f, -(y1 + 1.0f)), x1, y1, SceneRenderer.getHeightAt(x1 + 1.0f, -(y1 + 1.0f)));
                    this.addSlopeWall(x1, y1, SceneRenderer.getHeightAt(x1 + 1.0f, -(y1 + 1.0f)), x1, y2, SceneRenderer.getHeightAt(x1 + 1.0f, -(y2 - 1.0f)));
                    this.addSlopeWall(x1, y2, SceneRenderer.getHeightAt(x1 + 1.0f, -(y2 - 1.0f)), x2, y2, SceneRenderer.getHeightAt(x2 - 1.0f, -(y2 - 1.0f)));
                    this.addSlopeWall(x2, y2, SceneRenderer.getHeightAt(x2 - 1.0f, -(y2 - 1.0f)), x2, y1, SceneRenderer.getHeightAt(x2 - 1.0f, -(y1 + 1.0f)));
                    break;
                }
                case 8: {
                    // Triangle tiles sample heights at the exact corners, unlike the inset
                    // sampling used for rectangles.
                    this.addTriangle(0, x1, y1, SceneRenderer.getHeightAt(x1, -y1), x1, y2, SceneRenderer.getHeightAt(x1, -y2), x2, y2, SceneRenderer.getHeightAt(x2, -y2));
                    break;
                }
                case 9: {
                    this.addTriangle(0, x2, y2, SceneRenderer.getHeightAt(x2, -y2), x2, y1, SceneRenderer.getHeightAt(x2, -y1), x1, y1, SceneRenderer.getHeightAt(x1, -y1));
                    break;
                }
                case 10: {
                    this.addTriangle(0, x1, y2, SceneRenderer.getHeightAt(x1, -y2), x2, y2, SceneRenderer.getHeightAt(x2, -y2), x2, y1, SceneRenderer.getHeightAt(x2, -y1));
                    break;
                }
                case 11: {
                    this.addTriangle(0, x2, y1, SceneRenderer.getHeightAt(x2, -y1), x1, y1, SceneRenderer.getHeightAt(x1, -y1), x1, y2, SceneRenderer.getHeightAt(x1, -y2));
                    break;
                }
                case 23: {
                    // Type 23 goes through addPatch, which splits it into textured tiles of class
                    // 0.
                    this.addPatch(23, x2, y1, SceneRenderer.getHeightAt(x2, -y1), x1, y1, SceneRenderer.getHeightAt(x1, -y1), x1, y2, SceneRenderer.getHeightAt(x1, -y2), x2, y2, SceneRenderer.getHeightAt(x2, -y2));
                    break;
                }
                default: {
                    break;
                }
            }
            ++i;
        }
    }

    /**
     * Emits a textured class 3 surface over the area. The four corner orders are rotations of one
     * cycle (default A,B,C,D; type 15 D,A,B,C; type 13 C,D,A,B; type 14 B,C,D,A), which moves the
     * first corner that addPatch grids from and turns the texture by a quarter each time.
     */
    private void addEdgeQuad(byte x1, byte y1, byte x2, byte y2, byte type) {
        // corner order depends on which way the piece faces
        byte firstX = x1;
        byte firstY = y1;
        byte secondX = x1;
        byte secondY = y2;
        byte thirdX = x2;
        byte thirdY = y2;
        byte fourthX = x2;
        byte fourthY = y1;
        if (type == 15) {
            firstX = x2;
            firstY = y1;
            secondX = x1;
            secondY = y1;
            thirdX = x1;
            thirdY = y2;
            fourthX = x2;
            fourthY = y2;
        } else if (type == 13) {
            firstX = x2;
            firstY = y2;
            secondX = x2;
            secondY = y1;
            thirdX = x1;
            thirdY = y1;
            fourthX = x1;
            fourthY = y2;
        } else if (type == 14) {
            firstX = x1;
            firstY = y2;
            secondX = x2;
            secondY = y2;
            thirdX = x2;
            thirdY = y1;
            fourthX = x1;
            fourthY = y1;
        }
        float px1 = 120.0f * firstX;
        float py1 = 120.0f * firstY;
        float px2 = 120.0f * secondX;
        float py2 = 120.0f * secondY;
        float px3 = 120.0f * thirdX;
        float py3 = 120.0f * thirdY;
        float px4 = 120.0f * fourthX;
        float py4 = 120.0f * fourthY;
        // Heights are sampled at the exact corners, and piece type 13 maps to texture class 3, the
        // animated set.
        this.addPatch(13, px1, py1, SceneRenderer.getHeightAt(px1, -py1), px2, py2, SceneRenderer.getHeightAt(px2, -py2), px3, py3, SceneRenderer.getHeightAt(px3, -py3), px4, py4, SceneRenderer.getHeightAt(px4, -py4));
    }

    /**
     * Types that carve walls away in generate's second pass.
     */
    private boolean isGround(byte type) {
        if (type == 12 || type == 6 || type == 7 || type == 13 || type == 14 || type == 15 || type == 16) {
            return true;
        }
        return false;
    }

    /**
     * Moves polygon vertices that sit inside a border rectangle, together with their next vertex,
     * onto the border's long sides, so ground does not poke through the border. The array is
     * changed in place and returned.
     */
    private float[] cutSurface(float[] points) {
        // points holds x,y pairs, so a triangle gives 3 and a quad gives 4.
        int count = points.length / 2;
        int i = 0;
        while (i < this.outlines.length) {
            int j = 0;
            while (j < count) {
                // Neighbour indices wrap with a modulo, so for vertex 0 of a quad the previous
                // vertex is 3 and the one after next is 2.
                float prevX = points[(j + (count - 1)) * 2 % (count * 2)];
                float prevY = points[((j + (count - 1)) * 2 + 1) % (count * 2)];
                float x = points[j * 2];
                float y = points[j * 2 + 1];
                float nextX = points[(j + 1) * 2 % (count * 2)];
                float nextY = points[((j + 1) * 2 + 1) % (count * 2)];
                float afterX = points[(j + 2) * 2 % (count * 2)];
                float afterY = points[((j + 2) * 2 + 1) % (count * 2)];
                // Only an edge with both ends inside the outline is moved; a polygon merely
                // touching the border is left alone.
                if (containsPoint(x, y, this.outlines[i]) && containsPoint(nextX, nextY, this.outlines[i])) {
                    // Outline slots 0 to 3 and 4 to 7 hold the two long sides of the border strip.
                    // The line from this vertex to its previous neighbour is intersected with each
                    // side.
                    float[] hit1 = this.intersectLines(x, y, prevX, prevY, this.outlines[i][2], this.outlines[i][3], this.outlines[i][0], this.outlines[i][1]);
                    float[] hit2 = this.intersectLines(x, y, prevX, prevY, this.outlines[i][6], this.outlines[i][7], this.outlines[i][4], this.outlines[i][5]);
                    // A hit replaces the vertex only if it lies inside the polygon as currently
                    // updated; the second hit is tested after the first may already have moved the
                    // vertex.
                    if (containsPoint(hit1[0], hit1[1], points)) {
                        points[j * 2] = hit1[0];
                        points[j * 2 + 1] = hit1[1];
                    }
                    if (containsPoint(hit2[0], hit2[1], points)) {
                        points[j * 2] = hit2[0];
                        points[j * 2 + 1] = hit2[1];
                    }
                    // The same is done for the next vertex along the line from the vertex after
                    // it.
                    float[] hit3 = this.intersectLines(afterX, afterY, nextX, nextY, this.outlines[i][2], this.outlines[i][3], this.outlines[i][0], this.outlines[i][1]);
                    float[] hit4 = this.intersectLines(afterX, afterY, nextX, nextY, this.outlines[i][6], this.outlines[i][7], this.outlines[i][4], this.outlines[i][5]);
                    if (containsPoint(hit3[0], hit3[1], points)) {
                        points[(j + 1) * 2 % (count * 2)] = hit3[0];
                        points[((j + 1) * 2 + 1) % (count * 2)] = hit3[1];
                    }
                    if (containsPoint(hit4[0], hit4[1], points)) {
                        points[(j + 1) * 2 % (count * 2)] = hit4[0];
                        points[((j + 1) * 2 + 1) % (count * 2)] = hit4[1];
                    }
                }
                ++j;
            }
            ++i;
        }
        return points;
    }

    /**
     * Fills a vertical wall between (x1,y1) and (x2,y2) from bottom to top heights with type 1
     * pieces: triangles for any slant, and one quad for the level part.
     */
    private void addQuad(float x1, float y1, float x2, float y2, float top1, float top2, float bottom1, float bottom2) {
        // Unequal bottoms are levelled to the higher one with a triangle; bottoms of 0 and 5 give
        // the triangle (x2,y2,5), (x1,y1,5), (x1,y1,0), and both bottoms become 5.
        if (bottom1 < bottom2) {
            this.addTriangle(1, x2, y2, bottom2, x1, y1, bottom2, x1, y1, bottom1);
            bottom1 = bottom2;
        } else if (bottom1 > bottom2) {
            this.addTriangle(1, x2, y2, bottom2, x2, y2, bottom1, x1, y1, bottom1);
            bottom2 = bottom1;
        }
        // Equal tops need just one quad, and a wall of zero height emits nothing.
        if (top2 == top1 && top2 != bottom1) {
            this.addPatch(1, x2, y2, bottom1, x2, y2, top2, x1, y1, top1, x1, y1, bottom2);
            return;
        }
        // With top1 of 30, top2 of 10 and bottoms of 0, the triangle covers 10 to 30 at x1 and a
        // quad then fills 0 to 10 along the whole wall.
        if (top2 < top1) {
            this.addTriangle(1, x2, y2, top2, x1, y1, top1, x1, y1, top2);
            if (top2 > bottom1) {
                this.addPatch(1, x2, y2, bottom1, x2, y2, top2, x1, y1, top2, x1, y1, bottom2);
                return;
            }
        } else if (top2 > top1) {
            this.addTriangle(1, x2, y2, top1, x2, y2, top2, x1, y1, top1);
            if (top1 > bottom2) {
                this.addPatch(1, x2, y2, bottom1, x2, y2, top1, x1, y1, top1, x1, y1, bottom2);
            }
        }
    }

    /**
     * Appends one tile row by copying the whole array into a new one a row longer; the caller must
     * raise tileCount to match.
     */
    private void addSegment(byte x1, byte y1, byte x2, byte y2, byte type) {
        int length = tiles.length;
        byte[][] grown = new byte[length + 1][5];
        int i = 0;
        while (i < length) {
            int j = 0;
            while (j < 5) {
                grown[i][j] = tiles[i][j];
                ++j;
            }
            ++i;
        }
        grown[length][0] = type;
        grown[length][1] = x1;
        grown[length][2] = y1;
        grown[length][3] = x2;
        grown[length][4] = y2;
        tiles = grown;
    }

    /**
     * Appends an active edge by copying both edge arrays into new ones a row longer, so building n
     * edges costs on the order of n squared copies.
     */
    private void addEdge(byte x1, byte y1, byte x2, byte y2, byte side, float h1, float h2) {
        byte[][] lines = new byte[edgeCount + 1][6];
        float[][] heights = new float[edgeCount + 1][6];
        int i = 0;
        while (i < edgeCount) {
            int j = 0;
            while (j < 6) {
                lines[i][j] = edgeLines[i][j];
                ++j;
            }
            heights[i][0] = edgeHeights[i][0];
            heights[i][1] = edgeHeights[i][1];
            ++i;
        }
        lines[edgeCount][0] = 0;
        lines[edgeCount][1] = x1;
        lines[edgeCount][2] = y1;
        lines[edgeCount][3] = x2;
        lines[edgeCount][4] = y2;
        lines[edgeCount][5] = side;
        heights[edgeCount][0] = h1;
        heights[edgeCount][1] = h2;
        edgeLines = lines;
        edgeHeights = heights;
        ++edgeCount;
    }

    /**
     * Replaces each wall tile that a ground or object area overlaps with the pieces of it outside
     * the area, then emits the area's own surface. index limits the candidates to earlier rows and
     * appended pieces.
     */
    private void cutLines(byte[] area, int index) {
        byte x1 = area[1];
        byte y1 = area[2];
        byte x2 = area[3];
        byte y2 = area[4];
        byte type = area[0];
        boolean edgesAdded = false;
        int i = 0;
        while (i < tileCount) {
            // Only wall types 1 to 5 are cut. Appended pieces only touch the area along an edge,
            // and overlaps is strict, so they are rejected when the loop reaches them.
            if ((i < index || i >= originalTileCount) && (tiles[i][0] == 1 || tiles[i][0] == 2 || tiles[i][0] == 3 || tiles[i][0] == 4 || tiles[i][0] == 5) && this.overlaps(area, tiles[i])) {
                byte tx1 = tiles[i][1];
                byte ty1 = tiles[i][2];
                byte tx2 = tiles[i][3];
                byte ty2 = tiles[i][4];
                // keep the parts of the tile outside the area as new tiles
                if (x1 > tx1 && y1 < ty2) {
                    this.addSegment(tx1, (byte)Math.max(y1, ty1), x1, ty2, tiles[i][0]);
                    ++tileCount;
                }
                if (x1 < tx2 && y2 < ty2) {
                    this.addSegment((byte)Math.max(x1, tx1), y2, tx2, ty2, tiles[i][0]);
                    ++tileCount;
                }
                if (x2 < tx2 && y2 > ty1) {
                    this.addSegment(x2, ty1, tx2, (byte)Math.min(y2, ty2), tiles[i][0]);
                    ++tileCount;
                }
                if (x2 > tx1 && y1 > ty1) {
                    this.addSegment(tx1, ty1, (byte)Math.max(x2, tx2), y1, tiles[i][0]);
                    ++tileCount;
                }
                // Type 7 areas get four wall edges around themselves, with heights at the exact
                // corners, but only once and only if they cut at least one tile.
                if (!edgesAdded && type == 7) {
                    this.addEdge(x2, y1, x1, y1, (byte)0, SceneRenderer.getHeightAt(120.0f * x2, -(120.0f * y1)), SceneRenderer.getHeightAt(120.0f * x1, -(120.0f * y1)));
                    this.addEdge(x1, y1, x1, y2, (byte)0, SceneRenderer.getHeightAt(120.0f * x1, -(120.0f * y1)), SceneRenderer.getHeightAt(120.0f * x1, -(120.0f * y2)));
                    this.addEdge(x2, y2, x1, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x2, -(120.0f * y2)), SceneRenderer.getHeightAt(120.0f * x1, -(120.0f * y2)));
                    this.addEdge(x2, y1, x2, y2, (byte)1, SceneRenderer.getHeightAt(120.0f * x2, -(120.0f * y1)), SceneRenderer.getHeightAt(120.0f * x2, -(120.0f * y2)));
                    edgesAdded = true;
                }
                // The original tile is retired; its surface pass is skipped, but the wall edges it
                // produced in pass one remain.
                tiles[i][0] = -1;
            }
            ++i;
        }
        // Corner heights in the order p1 (x2,y1), p2 (x1,y1), p3 (x1,y2), p4 (x2,y2), the same
        // order as the points below.
        float h1 = SceneRenderer.getHeightAt(120.0f * x2, -120.0f * y1);
        float h2 = SceneRenderer.getHeightAt(120.0f * x1, -120.0f * y1);
        float h3 = SceneRenderer.getHeightAt(120.0f * x1, -120.0f * y2);
        float h4 = SceneRenderer.getHeightAt(120.0f * x2, -120.0f * y2);
        float p1x = x2 * 120.0f;
        float p1y = y1 * 120.0f;
        float p2x = x1 * 120.0f;
        float p2y = y1 * 120.0f;
        float p3x = x1 * 120.0f;
        float p3y = y2 * 120.0f;
        float p4x = x2 * 120.0f;
        float p4y = y2 * 120.0f;
        // Type 6 becomes a gridded texture of class 1, type 12 a single texture quad of class 2,
        // and types 7 and 48 emit no surface.
        switch (type) {
            case 6: {
                this.addPatch(2, p1x, p1y, h1, p2x, p2y, h2, p3x, p3y, h3, p4x, p4y, h4);
                break;
            }
            case 7: 
            case 48: {
                break;
            }
            case 12: {
                this.addWallPatch(12, p1x, p1y, h1, p2x, p2y, h2, p3x, p3y, h3, p4x, p4y, h4);
                break;
            }
            case 27: {
                // Adds a triangle at each corner, cut 0.293 of the cell toward the two
                // neighbouring corners; for one 120-unit cell that is about 35.2 units along each
                // side.
                if (!this.extendedWalls) break;
                float dx = p2x - p1x;
                float dy = p3y - p2y;
                float dh1 = h2 - h1;
                float dh2 = h3 - h2;
                float ratio = 0.293f;
                this.addTriangle(0, p1x, p1y, h1, p1x + dx * ratio, p1y, h1 + dh1 * ratio, p1x, p1y + dy * ratio, h1 + dh2 * ratio);
                this.addTriangle(0, p2x, p2y, h2, p2x, p2y + dy * ratio, h2 + dh2 * ratio, p2x - dx * ratio, p2y, h2 - dh1 * ratio);
                this.addTriangle(0, p3x, p3y, h3, p3x - dx * ratio, p3y, h3 - dh1 * ratio, p3x, p3y - dy * ratio, h3 - dh2 * ratio);
                this.addTriangle(0, p4x, p4y, h4, p4x, p4y - dy * ratio, h4 - dh2 * ratio, p4x + dx * ratio, p4y, h4 + dh1 * ratio);
                break;
            }
            default: {
                // Ground types 13 to 16 reach here and become an animated textured area.
                this.addEdgeQuad(x1, y1, x2, y2, type);
            }
        }
    }

    /**
     * Adds a wall under a tile edge where the terrain rises more than 5 above the tile's
     * inset-sampled top and the midpoint matches that terrain height; for example, h1 of 0 with
     * terrain of 20 at the end and at the midpoint triggers it.
     */
    private void addSlopeWall(float x1, float y1, float h1, float x2, float y2, float h2) {
        float ground1 = SceneRenderer.getHeightAt(x1, -y1);
        float ground2 = SceneRenderer.getHeightAt(x2, -y2);
        float groundMid = SceneRenderer.getHeightAt(x1 + (x2 - x1) / 2.0f, -(y1 + (y2 - y1) / 2.0f));
        if (ground1 > h1 + 5.0f && groundMid == ground1 || ground2 > h2 + 5.0f && groundMid == ground2) {
            // The endpoints are passed reversed, with terrain heights as tops and the tile heights
            // as bottoms, so the wall spans from the tile top up to the ground.
            this.addQuad(x2, y2, x1, y1, ground2, ground1, h2, h1);
        }
    }

    /**
     * Strict rectangle overlap on byte rows of type, x1, y1, x2, y2; areas that only share an
     * edge, such as (0,0,2,2) and (2,0,4,2), do not overlap.
     */
    private boolean overlaps(byte[] area, byte[] tile) {
        boolean overlapping = true;
        if (area[1] >= tile[3]) {
            overlapping = false;
        }
        if (area[2] >= tile[4]) {
            overlapping = false;
        }
        if (area[3] <= tile[1]) {
            overlapping = false;
        }
        if (area[4] <= tile[2]) {
            overlapping = false;
        }
        return overlapping;
    }

    /**
     * Builds each border as a 40-unit-wide strip, 25 units high, along its segment. It fills
     * outlines for clipping, mitres joints in joinBorders, then emits each strip's top and two
     * long sides as type 3 colour quads.
     */
    public final void buildBorders(byte[][] borders) {
        int count = borders.length;
        int[][] coords = new int[count][5];
        this.corners = new float[count][12];
        this.outlines = new float[count][9];
        int i = 0;
        while (i < count) {
            int k = 1;
            while (k < 5) {
                // Grid coordinates are scaled to world units, so a byte of 3 becomes 360.
                coords[i][k] = (int)(borders[i][k] * 120.0f);
                ++k;
            }
            int dx = coords[i][3] - coords[i][1];
            int dy = coords[i][4] - coords[i][2];
            // The offset is perpendicular to the segment with length 20. For dx = dy = 120,
            // offsetY = sqrt(200) ≈ 14.14 and offsetX ≈ -14.14; the long cast keeps dx*dx*400 from
            // overflowing int for long segments.
            float offsetY = dy == 0 ? 20.0f : (float)Math.sqrt((long)dx * dx * 400 / (dx * dx + dy * dy));
            float offsetX = dx == 0 ? 20.0f : -(dy * offsetY) / dx;
            int side = 1;
            // Flips the offset for segments running toward negative x, or straight toward positive
            // y, so that corners 0 and 1 fall on the same side relative to the direction of
            // travel.
            if (dx < 0 || dx == 0 && dy > 0) {
                side = -1;
            }
            this.corners[i][0] = coords[i][1] + side * offsetX;
            this.corners[i][1] = coords[i][2] + side * offsetY;
            this.corners[i][2] = SceneRenderer.getHeightAt(120.0f * borders[i][1], -120.0f * borders[i][2]);
            this.corners[i][3] = coords[i][3] + side * offsetX;
            this.corners[i][4] = coords[i][4] + side * offsetY;
            this.corners[i][5] = SceneRenderer.getHeightAt(120.0f * borders[i][3], -120.0f * borders[i][4]);
            this.corners[i][6] = coords[i][3] - side * offsetX;
            this.corners[i][7] = coords[i][4] - side * offsetY;
            this.corners[i][8] = SceneRenderer.getHeightAt(120.0f * borders[i][3], -120.0f * borders[i][4]);
            this.corners[i][9] = coords[i][1] - side * offsetX;
            this.corners[i][10] = coords[i][2] - side * offsetY;
            this.corners[i][11] = SceneRenderer.getHeightAt(120.0f * borders[i][1], -120.0f * borders[i][2]);
            ++i;
        }
        // Outlines copy the corners before joinBorders moves them, so clipping uses the plain
        // rectangles.
        if (clipToBorders) {
            i = 0;
            while (i < count) {
                int k = 0;
                while (k < 4) {
                    this.outlines[i][k * 2] = this.corners[i][k * 3];
                    this.outlines[i][k * 2 + 1] = this.corners[i][k * 3 + 1];
                    ++k;
                }
                ++i;
            }
        }
        // Joint and end-cap quads are emitted before the strips' own quads, so all of them fall
        // before borderQuadEnd.
        this.joinBorders(coords);
        i = 0;
        while (i < count) {
            // Top face of the strip, raised 25 units above the terrain at each corner.
            this.addWallPatch(3, this.corners[i][0], this.corners[i][1], this.corners[i][2] + 25.0f, this.corners[i][3], this.corners[i][4], this.corners[i][5] + 25.0f, this.corners[i][6], this.corners[i][7], this.corners[i][8] + 25.0f, this.corners[i][9], this.corners[i][10], this.corners[i][11] + 25.0f);
            // Long side along corners 1 and 0; the next line builds the opposite side along
            // corners 3 and 2.
            this.addWallPatch(3, this.corners[i][3], this.corners[i][4], this.corners[i][5], this.corners[i][3], this.corners[i][4], this.corners[i][5] + 25.0f, this.corners[i][0], this.corners[i][1], this.corners[i][2] + 25.0f, this.corners[i][0], this.corners[i][1], this.corners[i][2]);
            this.addWallPatch(3, this.corners[i][9], this.corners[i][10], this.corners[i][11], this.corners[i][9], this.corners[i][10], this.corners[i][11] + 25.0f, this.corners[i][6], this.corners[i][7], this.corners[i][8] + 25.0f, this.corners[i][6], this.corners[i][7], this.corners[i][8]);
            ++i;
        }
        // Everything added so far is border geometry; render uses this index to draw the border
        // quads in their own batches.
        borderQuadEnd = trackQuadCount;
    }

    /**
     * For each pair of borders sharing an endpoint, moves the inner corners of both strips to
     * their intersection and fills the outer wedge with three quads; an endpoint that no other
     * border shares gets a closing end wall instead.
     */
    private void joinBorders(int[][] coords) {
        int i = 0;
        while (i < coords.length) {
            boolean openStart = true;
            boolean openEnd = true;
            int j = 0;
            while (j < coords.length) {
                if (i != j) {
                    boolean matched = false;
                    int atStart = 0;
                    int otherAtStart = 0;
                    // Only the first match is taken, in the order start-start, start-end,
                    // end-start, end-end.
                    if (coords[i][1] == coords[j][1] && coords[i][2] == coords[j][2]) {
                        if (this.debug) {
                            System.err.println("START-START");
                        }
                        matched = true;
                        openStart = false;
                        atStart = 1;
                        otherAtStart = 1;
                    } else if (coords[i][1] == coords[j][3] && coords[i][2] == coords[j][4]) {
                        if (this.debug) {
                            System.err.println("START-END");
                        }
                        matched = true;
                        openStart = false;
                        atStart = 1;
                        otherAtStart = 0;
                    } else if (coords[i][3] == coords[j][1] && coords[i][4] == coords[j][2]) {
                        if (this.debug) {
                            System.err.println("END-START");
                        }
                        matched = true;
                        openEnd = false;
                        atStart = 0;
                        otherAtStart = 1;
                    } else if (coords[i][3] == coords[j][3] && coords[i][4] == coords[j][4]) {
                        if (this.debug) {
                            System.err.println("END-END");
                        }
                        matched = true;
                        openEnd = false;
                        atStart = 0;
                        otherAtStart = 0;
                    }
                    // Each matching pair is mitred once, by the lower index; the higher index
                    // still clears its own open flags when it meets the pair from its side.
                    if (matched && i < j) {
                        if (this.debug) {
                            System.err.println(new StringBuffer().append("Match Found for borders ").append(i).append(" and ").append(j).toString());
                        }
                        // Both direction vectors point toward the shared endpoint: atStart 1 gives
                        // start minus end, and atStart 0 gives end minus start.
                        int dx1 = coords[i][3 - atStart * 2] - coords[i][1 + atStart * 2];
                        int dy1 = coords[i][4 - atStart * 2] - coords[i][2 + atStart * 2];
                        int dx2 = coords[j][3 - otherAtStart * 2] - coords[j][1 + otherAtStart * 2];
                        int dy2 = coords[j][4 - otherAtStart * 2] - coords[j][2 + otherAtStart * 2];
                        // Cosine of the angle between the segments; 0 means a right angle, while
                        // exactly 1 or -1 means the segments are collinear and the joint is
                        // skipped.
                        double dot = (dx1 * dx2 + dy1 * dy2) / (Math.sqrt(dx1 * dx1 + dy1 * dy1) * Math.sqrt(dx2 * dx2 + dy2 * dy2));
                        if (this.debug) {
                            System.err.println(new StringBuffer().append("Dot product = ").append(dot).toString());
                        }
                        // parallel borders need no joint
                        if (dot != 1.0 && dot != -1.0) {
                            // The sign of the cross product picks which side is the inside of the
                            // bend; turn is 1 for a negative cross product.
                            int cross = dx1 * dy2 - dy1 * dx2;
                            int turn = cross < 0 ? 1 : 0;
                            // For an end of i meeting a start of j with turn 0, cornerI is 2, endI
                            // is 3, cornerJ is 3 and endJ is 2, so the minus-offset long edges of
                            // both strips are intersected.
                            int cornerI = (2 + 2 * atStart - turn) % 4;
                            int cornerJ = (5 - 2 * otherAtStart + turn) % 4;
                            int endI = (3 - 2 * atStart + turn) % 4;
                            int endJ = (4 + 2 * otherAtStart - turn) % 4;
                            float[] hit = this.intersectLines(this.corners[i][cornerI * 3], this.corners[i][cornerI * 3 + 1], this.corners[i][endI * 3], this.corners[i][endI * 3 + 1], this.corners[j][cornerJ * 3], this.corners[j][cornerJ * 3 + 1], this.corners[j][endJ * 3], this.corners[j][endJ * 3 + 1]);
                            if (this.debug) {
                                int k = 0;
                                while (k < this.corners[j].length) {
                                    System.err.println(this.corners[j][k]);
                                    ++k;
                                }
                            }
                            if (this.debug) {
                                System.err.println(new StringBuffer().append("Cross product calculated = ").append(cross).toString());
                                System.err.println(new StringBuffer().append("IntersectionPoints = ").append(cornerI).append(", ").append(cornerJ).toString());
                                System.err.println(new StringBuffer().append("End points = ").append(endI).append(", ").append(endJ).toString());
                                System.err.println(new StringBuffer().append("DXs and DYs: ").append(dx1).append(", ").append(dy1).append(", ").append(dx2).append(", ").append(dy2).toString());
                            }
                            float hitX = hit[0];
                            float hitY = hit[1];
                            this.corners[i][cornerI * 3] = hitX;
                            this.corners[i][cornerI * 3 + 1] = hitY;
                            // The miter height comes from the plane through i's other three
                            // corners, solved for height at the miter point.
                            float[] plane = this.planeCoefficients(this.corners[i][(cornerI + 1) * 3 % 12], this.corners[i][((cornerI + 1) * 3 + 1) % 12], this.corners[i][((cornerI + 1) * 3 + 2) % 12], this.corners[i][(cornerI + 2) * 3 % 12], this.corners[i][((cornerI + 2) * 3 + 1) % 12], this.corners[i][((cornerI + 2) * 3 + 2) % 12], this.corners[i][(cornerI + 3) * 3 % 12], this.corners[i][((cornerI + 3) * 3 + 1) % 12], this.corners[i][((cornerI + 3) * 3 + 2) % 12]);
                            float hitH = (-plane[3] - plane[0] * hitX - plane[1] * hitY) / plane[2];
                            this.corners[i][cornerI * 3 + 2] = hitH;
                            // Both strips share the same miter point and height, which closes the
                            // inside of the bend.
                            this.corners[j][cornerJ * 3] = hitX;
                            this.corners[j][cornerJ * 3 + 1] = hitY;
                            this.corners[j][cornerJ * 3 + 2] = hitH;
                            // The outer point lies 20 units from the shared endpoint, on the
                            // opposite side from the miter point.
                            float toHitX = coords[i][3 - atStart * 2] - hitX;
                            float toHitY = coords[i][4 - atStart * 2] - hitY;
                            float dist = (float)Math.sqrt(toHitX * toHitX + toHitY * toHitY);
                            float outerX = coords[i][3 - 2 * atStart] + toHitX * 20.0f / dist;
                            float outerY = coords[i][4 - 2 * atStart] + toHitY * 20.0f / dist;
                            if (this.debug) {
                                System.err.println(new StringBuffer().append("Intersection coordinates calculated = ").append(hitX).append(", ").append(hitY).toString());
                                System.err.println(new StringBuffer().append("Corner coordinates calculated    = ").append(outerX).append(", ").append(outerY).toString());
                            }
                            // The indices of the corners on the outside of the bend, whose wedge
                            // the three quads fill.
                            int innerI = (5 - 2 * atStart + turn) % 4;
                            int innerJ = (2 + 2 * otherAtStart - turn) % 4;
                            if (this.debug) {
                                System.err.println(new StringBuffer().append("Corner points = ").append(innerI).append(", ").append(innerJ).toString());
                            }
                            float[] plane2 = this.planeCoefficients(hitX, hitY, hitH, this.corners[j][innerJ * 3], this.corners[j][innerJ * 3 + 1], this.corners[j][innerJ * 3 + 2], this.corners[i][innerI * 3], this.corners[i][innerI * 3 + 1], this.corners[j][innerJ * 3 + 2]);
                            float outerH = (-plane2[3] - plane2[0] * outerX - plane2[1] * outerY) / plane2[2];
                            // The winding of the cap and of the two side walls depends on the bend
                            // direction, so that they face outward either way.
                            if (turn == 1) {
                                if (this.debug) {
                                    System.err.println("Towards left");
                                }
                                this.addWallPatch(3, hitX, hitY, 25.0f + hitH, this.corners[j][innerJ * 3], this.corners[j][innerJ * 3 + 1], 25.0f + this.corners[j][innerJ * 3 + 2], outerX, outerY, 25.0f + outerH, this.corners[i][innerI * 3], this.corners[i][innerI * 3 + 1], 25.0f + this.corners[j][innerJ * 3 + 2]);
                                this.addWallPatch(3, this.corners[i][innerI * 3], this.corners[i][innerI * 3 + 1], this.corners[i][innerI * 3 + 2], this.corners[i][innerI * 3], this.corners[i][innerI * 3 + 1], this.corners[i][innerI * 3 + 2] + 25.0f, outerX, outerY, outerH + 25.0f, outerX, outerY, outerH);
                                this.addWallPatch(3, outerX, outerY, outerH, outerX, outerY, outerH + 25.0f, this.corners[j][innerJ * 3], this.corners[j][innerJ * 3 + 1], this.corners[i][innerI * 3 + 2] + 25.0f, this.corners[j][innerJ * 3], this.corners[j][innerJ * 3 + 1], this.corners[i][innerI * 3 + 2]);
                            } else {
                                if (this.debug) {
                                    System.err.println("Towards right");
                                }
                                this.addWallPatch(3, hitX, hitY, hitH + 25.0f, this.corners[i][innerI * 3], this.corners[i][innerI * 3 + 1], this.corners[i][innerI * 3 + 2] + 25.0f, outerX, outerY, outerH + 25.0f, this.corners[j][innerJ * 3], this.corners[j][innerJ * 3 + 1], this.corners[i][innerI * 3 + 2] + 25.0f);
                                this.addWallPatch(3, this.corners[j][innerJ * 3], this.corners[j][innerJ * 3 + 1], this.corners[i][innerI * 3 + 2], this.corners[j][innerJ * 3], this.corners[j][innerJ * 3 + 1], this.corners[i][innerI * 3 + 2] + 25.0f, outerX, outerY, outerH + 25.0f, outerX, outerY, outerH);
                                this.addWallPatch(3, outerX, outerY, outerH, outerX, outerY, outerH + 25.0f, this.corners[i][innerI * 3], this.corners[i][innerI * 3 + 1], this.corners[i][innerI * 3 + 2] + 25.0f, this.corners[i][innerI * 3], this.corners[i][innerI * 3 + 1], this.corners[i][innerI * 3 + 2]);
                            }
                        }
                    }
                }
                ++j;
            }
            // A start shared with no other border is closed by a wall across corners 0 and 3.
            if (openStart) {
                if (this.debug) {
                    System.err.println("Creating Start");
                }
                this.addWallPatch(3, this.corners[i][0], this.corners[i][1], this.corners[i][2], this.corners[i][0], this.corners[i][1], this.corners[i][2] + 25.0f, this.corners[i][9], this.corners[i][10], this.corners[i][11] + 25.0f, this.corners[i][9], this.corners[i][10], this.corners[i][11]);
            }
            if (openEnd) {
                if (this.debug) {
                    System.err.println("Creating End");
                }
                this.addWallPatch(3, this.corners[i][6], this.corners[i][7], this.corners[i][8], this.corners[i][6], this.corners[i][7], this.corners[i][8] + 25.0f, this.corners[i][3], this.corners[i][4], this.corners[i][5] + 25.0f, this.corners[i][3], this.corners[i][4], this.corners[i][5]);
            }
            ++i;
        }
    }

    /**
     * Appends one triangle with its normal and colour by copying all three arrays into new ones a
     * slot longer. Type 0 ground triangles are clipped to borders and grown outward; type 1 wall
     * triangles are not.
     */
    private void addTriangle(int type, float x1, float y1, float h1, float x2, float y2, float h2, float x3, float y3, float h3) {
        float[] vertices = new float[(triCount + 1) * 3 * 3];
        float[] normals = new float[(triCount + 1) * 3];
        byte[][] colors = new byte[triCount + 1][3];
        int i = 0;
        while (i < triCount * 3 * 3) {
            vertices[i] = triVertices[i];
            ++i;
        }
        i = 0;
        while (i < triCount * 3) {
            normals[i] = triNormals[i];
            ++i;
        }
        i = 0;
        while (i < triCount) {
            colors[i][0] = triColors[i][0];
            colors[i][1] = triColors[i][1];
            colors[i][2] = triColors[i][2];
            ++i;
        }
        // Cross product of (p2-p1) and (p3-p1) in map x, map y, height. It is computed before
        // clipping, so it uses the unclipped corners.
        float nx = (y2 - y1) * (h3 - h1) - (h2 - h1) * (y3 - y1);
        float ny = (h2 - h1) * (x3 - x1) - (x2 - x1) * (h3 - h1);
        float nz = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
        float length = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
        float unitX = nx / length;
        float unitY = ny / length;
        float unitZ = nz / length;
        // Only ground triangles are clipped to the border outlines.
        if (clipToBorders && type == 0) {
            float[] clipped = this.cutSurface(new float[]{x1, y1, x2, y2, x3, y3});
            x1 = clipped[0];
            y1 = clipped[1];
            x2 = clipped[2];
            y2 = clipped[3];
            x3 = clipped[4];
            y3 = clipped[5];
        }
        // Stored as x, height, -y, which maps map y onto the negative z axis.
        vertices[triCount * 3 * 3] = x1;
        vertices[triCount * 3 * 3 + 1] = h1;
        vertices[triCount * 3 * 3 + 2] = -y1;
        vertices[triCount * 3 * 3 + 3] = x2;
        vertices[triCount * 3 * 3 + 4] = h2;
        vertices[triCount * 3 * 3 + 5] = -y2;
        vertices[triCount * 3 * 3 + 6] = x3;
        vertices[triCount * 3 * 3 + 7] = h3;
        vertices[triCount * 3 * 3 + 8] = -y3;
        if (type == 0) {
            // push ground vertices 7 units away from the center to close gaps
            float centerX = (x1 + x2 + x3) / 3.0f;
            float centerY = (y1 + y2 + y3) / 3.0f;
            i = 0;
            while (i < 3) {
                float vx = vertices[triCount * 3 * 3 + i * 3];
                float vy = -vertices[triCount * 3 * 3 + i * 3 + 2];
                float dist = (float)Math.sqrt((vx - centerX) * (vx - centerX) + (vy - centerY) * (vy - centerY));
                float newX = vx + (vx - centerX) / dist * 7.0f;
                float newY = vy + (vy - centerY) / dist * 7.0f;
                vertices[triCount * 3 * 3 + i * 3] = newX;
                vertices[triCount * 3 * 3 + i * 3 + 2] = -newY;
                ++i;
            }
        }
        normals[triCount * 3] = unitX;
        normals[triCount * 3 + 1] = unitY;
        normals[triCount * 3 + 2] = unitZ;
        // Picks between colorTable entries 1 and 2, and 3 and 4, by the sign of each normal
        // component.
        int posX = unitX > 0.0f ? 1 : 0;
        int posY = unitY > 0.0f ? 1 : 0;
        // mix the color set's top and side colors by the normal direction
        colors[triCount][0] = (byte)(int)(unitZ * unitZ * ((colorTable[colorSet * 4 + type][0] & ~0xffff) >> 16) + unitX * unitX * ((colorTable[colorSet * 4 + type][1 + posX] & ~0xffff) >> 16) + unitY * unitY * ((colorTable[colorSet * 4 + type][3 + posY] & ~0xffff) >> 16));
        colors[triCount][1] = (byte)(int)(unitZ * unitZ * ((colorTable[colorSet * 4 + type][0] & ~0xff00ff) >> 8) + unitX * unitX * ((colorTable[colorSet * 4 + type][1 + posX] & ~0xff00ff) >> 8) + unitY * unitY * ((colorTable[colorSet * 4 + type][3 + posY] & ~0xff00ff) >> 8));
        colors[triCount][2] = (byte)(int)(unitZ * unitZ * (colorTable[colorSet * 4 + type][0] & ~0xffff00) + unitX * unitX * (colorTable[colorSet * 4 + type][1 + posX] & ~0xffff00) + unitY * unitY * (colorTable[colorSet * 4 + type][3 + posY] & ~0xffff00));
        // The new arrays replace the static ones, and the count advances only after all three are
        // complete.
        triVertices = vertices;
        triNormals = normals;
        triColors = colors;
        ++triCount;
    }

    /**
     * Textured types 23, 2 and 13 are split into a grid of quads at most 120 units per side before
     * being stored; all other types pass straight to addWallPatch.
     */
    private void addPatch(int type, float x, float y, float h1, float x1, float y1, float h2, float x2, float y2, float h3, float x3, float y3, float h4) {
        if (type == 23 || type == 2 || type == 13) {
            // split textured surfaces into tiles of at most one map unit
            float wS = 120.0f;
            // Side lengths are measured in 3D and rounded up to whole tiles: 240 gives 2 and 250
            // gives 3. A zero-length side gives 0, so no quads are emitted.
            int hLen = (int)(Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y) + (h2 - h1) * (h2 - h1)) / wS);
            int vLen = (int)(Math.sqrt((x3 - x) * (x3 - x) + (y3 - y) * (y3 - y) + (h4 - h1) * (h4 - h1)) / wS);
            if (Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y) + (h2 - h1) * (h2 - h1)) % wS > 0.0) {
                ++hLen;
            }
            if (Math.sqrt((x3 - x) * (x3 - x) + (y3 - y) * (y3 - y) + (h4 - h1) * (h4 - h1)) % wS > 0.0) {
                ++vLen;
            }
            // The grid is spanned from the first corner along the sides to the second and fourth
            // corners; the third corner's coordinates are not read.
            float hSeg = (x1 - x) / hLen;
            float hSeg2 = (y1 - y) / hLen;
            float hSeg3 = (h2 - h1) / hLen;
            float vSeg = (x3 - x) / vLen;
            float vSeg2 = (y3 - y) / vLen;
            float vSeg3 = (h4 - h1) / vLen;
            int k = 0;
            while (k < vLen) {
                int i = 0;
                while (i < hLen) {
                    // Each cell is passed in the same corner order as the whole patch, so every
                    // piece keeps the patch's facing and texture orientation.
                    this.addWallPatch(type, x + k * vSeg + i * hSeg, y + k * vSeg2 + i * hSeg2, h1 + k * vSeg3 + i * hSeg3, x + k * vSeg + (i + 1) * hSeg, y + k * vSeg2 + (i + 1) * hSeg2, h1 + k * vSeg3 + (i + 1) * hSeg3, x + (k + 1) * vSeg + (i + 1) * hSeg, y + (k + 1) * vSeg2 + (i + 1) * hSeg2, h1 + (k + 1) * vSeg3 + (i + 1) * hSeg3, x + (k + 1) * vSeg + i * hSeg, y + (k + 1) * vSeg2 + i * hSeg2, h1 + (k + 1) * vSeg3 + i * hSeg3);
                    ++i;
                }
                ++k;
            }
            return;
        }
        this.addWallPatch(type, x, y, h1, x1, y1, h2, x2, y2, h3, x3, y3, h4);
    }

    /**
     * Appends one quad either to the colour lists or to the textured lists, by type, after
     * computing its normal and, for ground and textured types, clipping it to the borders. Each
     * call copies the whole destination arrays.
     */
    private void addWallPatch(int type, float x1, float y1, float h1, float x2, float y2, float h2, float x3, float y3, float h3, float x4, float y4, float h4) {
        int[] types = null;
        int typeIndex = 0;
        int count;
        float[] vertexSource;
        float[] normalSource;
        byte[][] colorSource;
        // Types 23, 2, 12 and 13 go to the textured lists; every other type, including 0, 1 and 3,
        // is a colour quad.
        if (type != 23 && type != 2 && type != 12 && type != 13) {
            count = trackQuadCount;
            vertexSource = quadVertices;
            normalSource = quadNormals;
            colorSource = quadColors;
        } else {
            count = texQuadCount;
            vertexSource = texQuadVertices;
            normalSource = texQuadNormals;
            colorSource = texQuadColors;
            types = texQuadTypes;
            if (type == 23) {
                typeIndex = 0;
            } else if (type == 2) {
                typeIndex = 1;
            } else if (type == 12) {
                typeIndex = 2;
            } else {
                typeIndex = 3;
            }
            // The class count is raised before the quad is stored; buildMarkings and buildSpecials
            // size their arrays from these counts.
            texQuadTypeCounts[typeIndex]++;
        }
        float[] vertices = new float[(count + 1) * 4 * 3];
        float[] normals = new float[(count + 1) * 3];
        byte[][] colors = new byte[count + 1][3];
        int[] newTypes = new int[count + 1];
        int i = 0;
        while (i < count * 4 * 3) {
            vertices[i] = vertexSource[i];
            ++i;
        }
        i = 0;
        while (i < count * 3) {
            normals[i] = normalSource[i];
            ++i;
        }
        float nx = (y2 - y1) * (h3 - h1) - (h2 - h1) * (y3 - y1);
        float ny = (h2 - h1) * (x3 - x1) - (x2 - x1) * (h3 - h1);
        float nz = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
        // If the first three corners are collinear, the fourth is used instead: for p1 (0,0,0), p2
        // (1,0,0), p3 (2,0,0) and p4 (0,1,0) the normal becomes (0,0,1).
        if (nx == 0.0f && ny == 0.0f && nz == 0.0f) {
            nx = (y2 - y1) * (h4 - h1) - (h2 - h1) * (y4 - y1);
            ny = (h2 - h1) * (x4 - x1) - (x2 - x1) * (h4 - h1);
            nz = (x2 - x1) * (y4 - y1) - (y2 - y1) * (x4 - x1);
        }
        float length = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
        float unitX = nx / length;
        float unitY = ny / length;
        float unitZ = nz / length;
        if (this.debug) {
            System.err.println(new StringBuffer().append("Normals calculated as ").append(unitX).append(", ").append(unitY).append(", ").append(unitZ).toString());
        }
        // Type 12 is textured but is not clipped or subdivided.
        if (clipToBorders && (type == 0 || type == 23 || type == 2 || type == 13)) {
            float[] clipped = this.cutSurface(new float[]{x1, y1, x2, y2, x3, y3, x4, y4});
            x1 = clipped[0];
            y1 = clipped[1];
            x2 = clipped[2];
            y2 = clipped[3];
            x3 = clipped[4];
            y3 = clipped[5];
            x4 = clipped[6];
            y4 = clipped[7];
        }
        vertices[count * 4 * 3] = x1;
        vertices[count * 4 * 3 + 1] = h1;
        vertices[count * 4 * 3 + 2] = -y1;
        vertices[count * 4 * 3 + 3] = x2;
        vertices[count * 4 * 3 + 4] = h2;
        vertices[count * 4 * 3 + 5] = -y2;
        vertices[count * 4 * 3 + 6] = x3;
        vertices[count * 4 * 3 + 7] = h3;
        vertices[count * 4 * 3 + 8] = -y3;
        vertices[count * 4 * 3 + 9] = x4;
        vertices[count * 4 * 3 + 10] = h4;
        vertices[count * 4 * 3 + 11] = -y4;
        if (type == 0) {
            // push ground vertices 7 units away from the center to close gaps
            float centerX = (x1 + x2 + x3 + x4) / 4.0f;
            float centerY = (y1 + y2 + y3 + y4) / 4.0f;
            i = 0;
            while (i < 4) {
                float vx = vertices[count * 4 * 3 + i * 3];
                float vy = -vertices[count * 4 * 3 + i * 3 + 2];
                float dist = (float)Math.sqrt((vx - centerX) * (vx - centerX) + (vy - centerY) * (vy - centerY));
                float newX = vx + (vx - centerX) / dist * 7.0f;
                float newY = vy + (vy - centerY) / dist * 7.0f;
                vertices[count * 4 * 3 + i * 3] = newX;
                vertices[count * 4 * 3 + i * 3 + 2] = -newY;
                ++i;
            }
        }
        normals[count * 3] = unitX;
        normals[count * 3 + 1] = unitY;
        normals[count * 3 + 2] = unitZ;
        // Colour quads also copy and extend the colour list; the textured branch below records
        // only the class.
        if (type != 23 && type != 2 && type != 12 && type != 13) {
            i = 0;
            while (i < count) {
                colors[i][0] = colorSource[i][0];
                colors[i][1] = colorSource[i][1];
                colors[i][2] = colorSource[i][2];
                ++i;
            }
            int posX = unitX > 0.0f ? 1 : 0;
            int posY = unitY > 0.0f ? 1 : 0;
            // mix the color set's top and side colors by the normal direction
            colors[count][0] = (byte)(int)(unitZ * unitZ * ((colorTable[colorSet * 4 + type][0] & ~0xffff) >> 16) + unitX * unitX * ((colorTable[colorSet * 4 + type][1 + posX] & ~0xffff) >> 16) + unitY * unitY * ((colorTable[colorSet * 4 + type][3 + posY] & ~0xffff) >> 16));
            colors[count][1] = (byte)(int)(unitZ * unitZ * ((colorTable[colorSet * 4 + type][0] & ~0xff00ff) >> 8) + unitX * unitX * ((colorTable[colorSet * 4 + type][1 + posX] & ~0xff00ff) >> 8) + unitY * unitY * ((colorTable[colorSet * 4 + type][3 + posY] & ~0xff00ff) >> 8));
            colors[count][2] = (byte)(int)(unitZ * unitZ * (colorTable[colorSet * 4 + type][0] & ~0xffff00) + unitX * unitX * (colorTable[colorSet * 4 + type][1 + posX] & ~0xffff00) + unitY * unitY * (colorTable[colorSet * 4 + type][3 + posY] & ~0xffff00));
            quadNormals = null;
            quadNormals = normals;
            quadVertices = null;
            quadVertices = vertices;
            quadColors = colors;
            ++trackQuadCount;
            return;
        }
        i = 0;
        while (i < count) {
            newTypes[i] = types[i];
            ++i;
        }
        // The class is stored per quad so the later split into markings and animated quads keeps
        // the build order.
        newTypes[count] = typeIndex;
        texQuadNormals = null;
        texQuadNormals = normals;
        texQuadVertices = null;
        texQuadVertices = vertices;
        texQuadTypes = newTypes;
        ++texQuadCount;
    }

    /**
     * Draws the mesh for one frame. The camera position is in the same x, height, -y units as the
     * stored vertices, and renderPrimitives exceptions are swallowed and only logged when debug is
     * on.
     */
    public final void render(Graphics3D graphics3D, FigureLayout figureLayout, AffineTrans affineTrans, int cameraX, int cameraY, int cameraZ) {
        figureLayout.setAffineTrans(affineTrans);
        int batchFill = 0;
        int batch = 0;
        int wallBatch = 0;
        // sort the visible quads into batches of at most 255
        int i = 0;
        // Every colour quad is tested against the camera and the ones kept are packed into
        // batches.
        while (i < trackQuadCount) {
            int vx = this.quadVertexArray[i * 4 * 3];
            int vy = this.quadVertexArray[i * 4 * 3 + 1];
            int vz = this.quadVertexArray[i * 4 * 3 + 2];
            // Normals are stored as map x, map y, height, so they are reordered to x, height, -y
            // before the dot product with the vector from the camera to the quad's first vertex;
            // only a positive result is kept.
            if ((vx - cameraX) * this.quadNormalArray[i * 3] + (vy - cameraY) * this.quadNormalArray[i * 3 + 2] + (vz - cameraZ) * -this.quadNormalArray[i * 3 + 1] > 0) {
                int k = 0;
                while (k < 12) {
                    this.quadBatchVertices[batch][batchFill * 4 * 3 + k] = this.quadVertexArray[i * 4 * 3 + k];
                    ++k;
                }
                k = 0;
                while (k < 3) {
                    this.quadBatchNormals[batch][batchFill * 3 + k] = this.quadNormalArray[i * 3 + k];
                    ++k;
                }
                this.quadBatchColors[batch][batchFill] = this.quadColorArray[i];
                ++batchFill;
                this.quadBatchSizes[batch] = batchFill;
                // Reaching index borderQuadEnd closes the current batch and records it as
                // wallBatch, so the border section ends up in batches of its own.
                if (i == borderQuadEnd) {
                    this.quadBatchSizes[batch] = batchFill;
                    wallBatch = batch;
                    batchFill = 0;
                    ++batch;
                } else if (batchFill == 255) {
                    this.quadBatchSizes[batch] = batchFill;
                    batchFill = 0;
                    ++batch;
                }
            } else if (i == borderQuadEnd) {
                this.quadBatchSizes[batch] = batchFill;
                wallBatch = batch;
                batchFill = 0;
                ++batch;
            }
            ++i;
        }
        int visible = 0;
        i = 0;
        // Triangles use the same culling test and are compacted into the visible arrays, which the
        // next frame overwrites.
        while (i < this.renderTriCount) {
            int vx = this.triVertexArray[i * 3 * 3];
            int vy = this.triVertexArray[i * 3 * 3 + 1];
            int vz = this.triVertexArray[i * 3 * 3 + 2];
            if ((vx - cameraX) * this.triNormalArray[i * 3] + (vy - cameraY) * this.triNormalArray[i * 3 + 2] + (vz - cameraZ) * -this.triNormalArray[i * 3 + 1] > 0) {
                int k = 0;
                while (k < 9) {
                    this.visibleTriVertices[visible * 3 * 3 + k] = this.triVertexArray[i * 3 * 3 + k];
                    ++k;
                }
                k = 0;
                while (k < 3) {
                    this.visibleTriNormals[visible * 3 + k] = this.triNormalArray[i * 3 + k];
                    ++k;
                }
                this.visibleTriColors[visible] = this.triColorArray[i];
                ++visible;
            }
            ++i;
        }
        try {
            int attribute = 67111432;
            int b = 0;
            // Batches up to wallBatch use the first attribute value and all later batches use the
            // second.
            while (b <= batch) {
                if (b > wallBatch) {
                    attribute = 67111428;
                }
                graphics3D.renderPrimitives(this.texture, 0, 0, figureLayout, this.effect, attribute, this.quadBatchSizes[b], this.quadBatchVertices[b], this.quadBatchNormals[b], this.quadTexCoords, this.quadBatchColors[b]);
                ++b;
            }
            // Triangles are drawn only when at least one is visible; the marking and animated
            // lists are drawn only when non-empty.
            if (visible != 0) {
                graphics3D.renderPrimitives(this.texture, 0, 0, figureLayout, this.effect, this.triangleAttribute, visible, this.visibleTriVertices, this.visibleTriNormals, this.triTexCoords, this.visibleTriColors);
            }
            if (this.markingCount > 0) {
                graphics3D.renderPrimitives(this.texture, 0, 0, figureLayout, this.effect, 67121664, this.markingCount, this.markingVertices, this.markingNormals, this.markingTexCoords, this.animQuadColors);
            }
            if (texQuadTypeCounts[3] > 0) {
                // Picks one of 16 frames from the millisecond clock, cycling once per second; 500
                // ms into a second gives frame 8.
                int frame = (int)(System.currentTimeMillis() % 1000L) * 16 / 1000;
                graphics3D.renderPrimitives(this.texture, 0, 0, figureLayout, this.effect, 67121664, this.animQuadCount, this.animQuadVertices, this.animQuadNormals, this.animQuadTexCoords[frame], this.animQuadColors);
            }
            return;
        }
        catch (Exception exception) {
            if (this.debug) {
                System.err.println(new StringBuffer().append("TrackGenerator.mascotRender ").append(exception).toString());
            }
            return;
        }
    }

    /**
     * Tests whether a point is inside or on a convex polygon whose corners run clockwise in x,y.
     * For the square (0,0), (0,1), (1,1), (1,0), point (0.5,0.5) is inside and (2,0.5) is not. An
     * odd trailing array element is ignored.
     */
    public static final boolean containsPoint(float x, float y, float[] pArray) {
        int pCnt = pArray.length / 2;
        int j = 0;
        while (j < pCnt) {
            float x1 = pArray[(j * 2 + 0) % (pCnt * 2)];
            float y1 = pArray[(j * 2 + 1) % (pCnt * 2)];
            float x2 = pArray[(j * 2 + 2) % (pCnt * 2)];
            float y2 = pArray[(j * 2 + 3) % (pCnt * 2)];
            // Cross product of the edge direction with the vector from the edge start to the
            // point; a positive value on any edge means the point is outside.
            float d = (x - x1) * (y1 - y2) + (y - y1) * (x2 - x1);
            if (d > 0.0f) {
                return false;
            }
            ++j;
        }
        return true;
    }

    /**
     * Intersects the infinite line through points 1 and 2 with the line through points 3 and 4,
     * returning a point on the first line. Lines (0,0)-(2,0) and (1,-1)-(1,1) give t = 0.5 and the
     * point (1,0).
     */
    private float[] intersectLines(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        if (this.debug) {
            System.err.println(new StringBuffer().append("First line   ").append(x1).append(", ").append(y1).append(", ").append(x2).append(", ").append(y2).toString());
            System.err.println(new StringBuffer().append("Seconf line of ").append(x3).append(", ").append(y3).append(", ").append(x4).append(", ").append(y4).toString());
        }
        float denominator = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
        if (this.debug) {
            System.err.println(new StringBuffer().append("Nominator = ").append(denominator).toString());
        }
        float t = 0.0f;
        // Since 0.0f equals -0.0f, this is true exactly when the denominator is zero, meaning
        // parallel lines; t then stays 0 and the first point is returned.
        if (denominator == 0.0f && denominator == -0.0f) {
            if (this.debug) {
                System.err.println("Nominator is zero");
            }
        } else {
            t = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denominator;
        }
        float hitX = x1 + t * (x2 - x1);
        float hitY = y1 + t * (y2 - y1);
        if (this.debug) {
            System.err.println(new StringBuffer().append("Intersections = ").append(hitX).append(", ").append(hitY).toString());
        }
        return new float[]{hitX, hitY};
    }

    /**
     * Returns a, b, c, d of the plane ax + by + cz + d = 0 through three points. Callers solve z =
     * (-d - ax - by) / c, which needs a non-zero c, meaning the points must not fall on one line
     * in x,y.
     */
    private float[] planeCoefficients(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        return new float[]{y1 * (z2 - z3) + y2 * (z3 - z1) + y3 * (z1 - z2), z1 * (x2 - x3) + z2 * (x3 - x1) + z3 * (x1 - x2), x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2), -(x1 * (y2 * z3 - y3 * z2) + x2 * (y3 * z1 - y1 * z3) + x3 * (y1 * z2 - y2 * z1))};
    }

    /**
     * Drops the colour and triangle render arrays and asks the VM to collect garbage; render must
     * not be called again until init has rebuilt the mesh.
     */
    public final void release() {
        this.quadVertexArray = null;
        this.quadNormalArray = null;
        this.quadColorArray = null;
        this.quadBatchVertices = (int[][])null;
        this.quadBatchNormals = (int[][])null;
        this.quadBatchColors = (int[][])null;
        this.triVertexArray = null;
        this.triNormalArray = null;
        this.triColorArray = null;
        this.visibleTriVertices = null;
        this.visibleTriNormals = null;
        this.visibleTriColors = null;
        System.gc();
    }
}
