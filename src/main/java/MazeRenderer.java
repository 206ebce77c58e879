/*
 * Builds and draws an animated water surface for a tile grid. build() finds the cells covered by
 * type-7 rectangles in the tile table, sizes and fills flat vertex and texture-coordinate arrays,
 * and loads the texture. A cell with water on enough sides becomes a full quad; any other water
 * cell becomes a triangle with one corner cut off. On each frame, render() advances two
 * time-driven values, derives wobbling texture coordinates from them and hands both primitive
 * batches to Graphics3D. render draws nothing until a build has found at least one water cell.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class MazeRenderer {
   /**
    * Set only at the end of a build that found water. render does nothing while it is false,
    * including after a rebuild that finds none.
    */
   private boolean built = false;
   /**
    * Wave angle in radians, kept in [0, 2π) by advanceTime; each vertex adds its own grid-based
    * offset to it.
    */
   private float phase;
   /**
    * Runs from -0.25 up to 0.25 and then jumps back, so |offset| + 0.75 gives a wave strength
    * between 0.75 and 1.0.
    */
   private float offset;
   private long lastTime;
   /**
    * Four corners per quad and three ints (x, 0, z) per corner, so quad i starts at index i*12.
    */
   private int[] quadVertices;
   /**
    * Base texture coordinates, two ints per corner (quad i at i*8). The animated copies are
    * rewritten from these on every frame, so offsets never accumulate.
    */
   private int[] quadUvs;
   private int[] quadUvsAnimated;
   /**
    * Three corners per triangle, nine ints each. z is stored negated, so z/120 gives minus the
    * grid row.
    */
   private int[] triangleVertices;
   private int[] triangleUvs;
   private int[] triangleUvsAnimated;
   /**
    * Counts come from the first pass of build; they size the arrays and bound the loops in
    * animateVertices and render.
    */
   private int quadCount;
   private int triangleCount;
   Effect3D effect = new Effect3D();
   Texture texture;

   /**
    * Reports whether cell (x, y) lies inside a tile record whose first byte is 7, reading bytes
    * 1-4 as two opposite corners. The corners are sorted first, so a record may list them in
    * either order, and the far edges are exclusive: corners (5, 2) and (3, 4) cover x 3-4 and y
    * 2-3. Records are scanned until one matches, so build's cost grows with grid size times record
    * count.
    */
   private boolean isWater(int x, int y, byte[][] tiles) {
      int count = tiles.length;
  
      for(int i = 0; i < count; ++i) {
         if (tiles[i][0] == 7) {
            byte sx = tiles[i][1];
            byte sy = tiles[i][2];
            byte ex = tiles[i][3];
            byte ey = tiles[i][4];
            byte tmp;
            if (sx > ex) {
               tmp = sx;
               sx = ex;
               ex = tmp;
            }

            if (sy > ey) {
               tmp = sy;
               sy = ey;
               ey = tmp;
            }

            if (x >= sx && x < ex && y >= sy && y < ey) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Rebuilds the geometry in two passes over the grid size from SceneRenderer: the first counts
    * quads and triangles to size the arrays, and the second fills them. Each cell is a 120-unit
    * square on the y = 0 plane, with grid row y mapped to z = -120*y. built is cleared first, so
    * render stays off unless this build finds water.
    */
   public final void build(byte[][] tiles) {
      this.built = false;
      int rows = SceneRenderer.getRows();
      int cols = SceneRenderer.getColumns();
      this.triangleCount = 0;
      this.quadCount = 0;

      int y;
      int x;
      for(y = 0; y < rows; ++y) {
         for(x = 0; x < cols; ++x) {
            if (this.isWater(x, y, tiles)) {
               // A cell counts as a quad when, away from the grid edge, it has water on both its
               // left and right or on both above and below; every other water cell counts as a
               // triangle.
               if ((x != 0 && x != cols - 1 && this.isWater(x - 1, y, tiles) && this.isWater(x + 1, y, tiles)) || (y != 0 && y != rows - 1 && this.isWater(x, y - 1, tiles) && this.isWater(x, y + 1, tiles))) {
                  ++this.quadCount;
               } else {
                  ++this.triangleCount;
               }
            }
         }
      }

      // With no water cells the arrays and texture are left as they were and built stays false, so
      // render keeps drawing nothing.
      if (this.triangleCount != 0 || this.quadCount != 0) {
         this.quadVertices = new int[this.quadCount * 4 * 3];
         this.quadUvs = new int[this.quadCount * 4 * 2];
         this.triangleVertices = new int[this.triangleCount * 3 * 3];
         this.triangleUvs = new int[this.triangleCount * 3 * 2];
         // The animated UV arrays match the base ones in size, and animateVertices fills them
         // before the first draw.
         this.quadUvsAnimated = new int[this.quadCount * 4 * 2];
         this.triangleUvsAnimated = new int[this.triangleCount * 3 * 2];
         int quadIndex = 0;
         int triangleIndex = 0;

         for(y = 0; y < rows; ++y) {
            for(x = 0; x < cols; ++x) {
               if (this.isWater(x, y, tiles)) {
                  // Each cell takes a 7x7 texel patch. The coordinates are wrapped into a 56-texel
                  // tile starting at (164, 52), so u stays in [164, 220) and v in [52, 108). For x
                  // = 10: 70 + 164 = 234, minus 56 gives 178.
                  float u = x * 7 + 164;
                  float v = y * 7 + 52;

                  while(u >= 220.0F) {
                     u -= 56.0F;
                  }

                  while(v >= 108.0F) {
                     v -= 56.0F;
                  }

                  // 0 draws a full quad; 1-4 pick the corner left out of a triangle
                  int type = 0;
                  // Neighbours are tested in pairs, and a side at the grid edge counts as dry. No
                  // water left and above gives type 1; otherwise none right and above gives 2,
                  // otherwise none left and below gives 3, and otherwise none right and below
                  // gives 4. An isolated cell therefore gets type 1.
                  if ((x != 0 && this.isWater(x - 1, y, tiles)) || (y != 0 && this.isWater(x, y - 1, tiles))) {
                     if ((x != cols - 1 && this.isWater(x + 1, y, tiles)) || (y != 0 && this.isWater(x, y - 1, tiles))) {
                        if ((x != 0 && this.isWater(x - 1, y, tiles)) || (y != rows - 1 && this.isWater(x, y + 1, tiles))) {
                           if ((x == cols - 1 || !this.isWater(x + 1, y, tiles)) && (y == rows - 1 || !this.isWater(x, y + 1, tiles))) {
                              type = 4;
                           }
                        } else {
                           type = 3;
                        }
                     } else {
                        type = 2;
                     }
                  } else {
                     type = 1;
                  }

                  if (type != 0) {
                     // vo and uo advance only past corners actually written, so the three kept
                     // corners pack into the triangle's 9 vertex and 6 UV slots in the order
                     // top-left, top-right, bottom-right, bottom-left.
                     int vo = 0;
                     int uo = 0;
                     if (type != 1) {
                        this.triangleVertices[triangleIndex * 9 + vo + 0] = x * 120;
                        this.triangleVertices[triangleIndex * 9 + vo + 1] = 0;
                        this.triangleVertices[triangleIndex * 9 + vo + 2] = -(y * 120);
                        this.triangleUvs[triangleIndex * 6 + uo + 0] = (int)u;
                        this.triangleUvs[triangleIndex * 6 + uo + 1] = (int)v;
                        vo += 3;
                        uo += 2;
                     }

                     if (type != 2) {
                        this.triangleVertices[triangleIndex * 9 + vo + 0] = (x + 1) * 120;
                        this.triangleVertices[triangleIndex * 9 + vo + 1] = 0;
                        this.triangleVertices[triangleIndex * 9 + vo + 2] = -(y * 120);
                        this.triangleUvs[triangleIndex * 6 + uo + 0] = (int)(u + 7.0F);
                        this.triangleUvs[triangleIndex * 6 + uo + 1] = (int)v;
                        vo += 3;
                        uo += 2;
                     }

                     // Type 4 leaves out corner (x+1, y+1), and the next block's corner (x, y+1)
                     // is the one type 3 leaves out.
                     if (type != 4) {
                        this.triangleVertices[triangleIndex * 9 + vo + 0] = (x + 1) * 120;
                        this.triangleVertices[triangleIndex * 9 + vo + 1] = 0;
                        this.triangleVertices[triangleIndex * 9 + vo + 2] = -((y + 1) * 120);
                        this.triangleUvs[triangleIndex * 6 + uo + 0] = (int)(u + 7.0F);
                        this.triangleUvs[triangleIndex * 6 + uo + 1] = (int)(v + 7.0F);
                        vo += 3;
                        uo += 2;
                     }

                     if (type != 3) {
                        this.triangleVertices[triangleIndex * 9 + vo + 0] = x * 120;
                        this.triangleVertices[triangleIndex * 9 + vo + 1] = 0;
                        this.triangleVertices[triangleIndex * 9 + vo + 2] = -((y + 1) * 120);
                        this.triangleUvs[triangleIndex * 6 + uo + 0] = (int)u;
                        this.triangleUvs[triangleIndex * 6 + uo + 1] = (int)(v + 7.0F);
                     }

                     ++triangleIndex;
                  } else {
                     // Quad corners go top-left, top-right, bottom-right, bottom-left, each paired
                     // with the matching corner of the cell's 7x7 texel patch.
                     this.quadVertices[quadIndex * 12 + 0] = x * 120;
                     this.quadVertices[quadIndex * 12 + 1] = 0;
                     this.quadVertices[quadIndex * 12 + 2] = -(y * 120);
                     this.quadUvs[quadIndex * 8 + 0] = (int)u;
                     this.quadUvs[quadIndex * 8 + 1] = (int)v;
                     this.quadVertices[quadIndex * 12 + 3] = (x + 1) * 120;
                     this.quadVertices[quadIndex * 12 + 4] = 0;
                     this.quadVertices[quadIndex * 12 + 5] = -(y * 120);
                     this.quadUvs[quadIndex * 8 + 2] = (int)(u + 7.0F);
                     this.quadUvs[quadIndex * 8 + 3] = (int)v;
                     this.quadVertices[quadIndex * 12 + 6] = (x + 1) * 120;
                     this.quadVertices[quadIndex * 12 + 7] = 0;
                     this.quadVertices[quadIndex * 12 + 8] = -((y + 1) * 120);
                     this.quadUvs[quadIndex * 8 + 4] = (int)(u + 7.0F);
                     this.quadUvs[quadIndex * 8 + 5] = (int)(v + 7.0F);
                     this.quadVertices[quadIndex * 12 + 9] = x * 120;
                     this.quadVertices[quadIndex * 12 + 10] = 0;
                     this.quadVertices[quadIndex * 12 + 11] = -((y + 1) * 120);
                     this.quadUvs[quadIndex * 8 + 6] = (int)u;
                     this.quadUvs[quadIndex * 8 + 7] = (int)(v + 7.0F);
                     ++quadIndex;
                  }
               }
            }
         }

         // The texture is fetched and the clock reset only once water is found. Resetting lastTime
         // keeps the first frame's time step from spanning the whole build.
         this.texture = FigureScene.loadTexture();
         this.lastTime = System.currentTimeMillis();
         this.built = true;
      }
   }

   /**
    * Recomputes every animated texture coordinate from its base value and its vertex's grid
    * position. Each corner gets angle = phase + π/2*col + π/4*row, where row is z/120 and
    * therefore zero or negative. u is then shifted by SceneRenderer.getSin(angle)*wave*1.4 and v
    * by getCos(angle)*wave*2.333, each truncated to int. Neighbouring cells thus move out of step,
    * giving a rippling rather than a uniform slide.
    */
   private void animateVertices() {
      // wave lies in [0.75, 1.0] while offset stays in [-0.25, 0.25], so the wobble shrinks and
      // swells again over each five-second offset cycle.
      float wave = Math.abs(this.offset) + 0.75F;

      float angle;
      int col;
      int row;
      // Triangles have three stored corners, and each is animated from its own column and row
      // rather than the cell's.
      for(int i = 0; i < this.triangleCount; ++i) {
         col = this.triangleVertices[i * 9 + 0] / 120;
         row = this.triangleVertices[i * 9 + 2] / 120;
         angle = this.phase + 1.5707964F * col + row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)(angle - 6.283185307179586D);
         }

         this.triangleUvsAnimated[i * 6 + 0] = this.triangleUvs[i * 6 + 0] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.triangleUvsAnimated[i * 6 + 1] = this.triangleUvs[i * 6 + 1] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.triangleVertices[i * 9 + 3] / 120;
         row = this.triangleVertices[i * 9 + 5] / 120;
         angle = this.phase + 1.5707964F * col + row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)(angle - 6.283185307179586D);
         }

         this.triangleUvsAnimated[i * 6 + 2] = this.triangleUvs[i * 6 + 2] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.triangleUvsAnimated[i * 6 + 3] = this.triangleUvs[i * 6 + 3] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.triangleVertices[i * 9 + 6] / 120;
         row = this.triangleVertices[i * 9 + 8] / 120;
         angle = this.phase + 1.5707964F * col + row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)(angle - 6.283185307179586D);
         }

         this.triangleUvsAnimated[i * 6 + 4] = this.triangleUvs[i * 6 + 4] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.triangleUvsAnimated[i * 6 + 5] = this.triangleUvs[i * 6 + 5] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
      }

      // Quads repeat the same per-corner step for all four corners.
      for(int i = 0; i < this.quadCount; ++i) {
         col = this.quadVertices[i * 12 + 0] / 120;
         row = this.quadVertices[i * 12 + 2] / 120;
         angle = this.phase + 1.5707964F * col + row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)(angle - 6.283185307179586D);
         }

         this.quadUvsAnimated[i * 8 + 0] = this.quadUvs[i * 8 + 0] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.quadUvsAnimated[i * 8 + 1] = this.quadUvs[i * 8 + 1] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.quadVertices[i * 12 + 3] / 120;
         row = this.quadVertices[i * 12 + 5] / 120;
         angle = this.phase + 1.5707964F * col + row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)(angle - 6.283185307179586D);
         }

         this.quadUvsAnimated[i * 8 + 2] = this.quadUvs[i * 8 + 2] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.quadUvsAnimated[i * 8 + 3] = this.quadUvs[i * 8 + 3] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.quadVertices[i * 12 + 6] / 120;
         row = this.quadVertices[i * 12 + 8] / 120;
         angle = this.phase + 1.5707964F * col + row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)(angle - 6.283185307179586D);
         }

         this.quadUvsAnimated[i * 8 + 4] = this.quadUvs[i * 8 + 4] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.quadUvsAnimated[i * 8 + 5] = this.quadUvs[i * 8 + 5] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.quadVertices[i * 12 + 9] / 120;
         row = this.quadVertices[i * 12 + 11] / 120;
         angle = this.phase + 1.5707964F * col + row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)(angle - 6.283185307179586D);
         }

         this.quadUvsAnimated[i * 8 + 6] = this.quadUvs[i * 8 + 6] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.quadUvsAnimated[i * 8 + 7] = this.quadUvs[i * 8 + 7] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
      }
   }

   /**
    * Advances the two animation values by the milliseconds since the last call: phase by 0.004 rad
    * per ms (a full turn in about 1.57 s) and offset by 0.0001 per ms (-0.25 to 0.25 in 5 s). Each
    * one resets rather than wraps, so any amount past its limit is dropped. A 20 ms frame adds
    * 0.08 to phase and 0.002 to offset.
    */
   private void advanceTime() {
      float dt = System.currentTimeMillis() - this.lastTime;
      this.lastTime = System.currentTimeMillis();
      this.phase += 0.004F * dt;
      this.offset += 1.0E-4F * dt;
      if (this.phase >= 6.283185307179586D) {
         this.phase = 0.0F;
      }

      if (this.offset >= 0.25F) {
         this.offset = -0.25F;
      }
   }

   /**
    * Draws the water with the given transform set on layout, after advancing time and rebuilding
    * the animated coordinates, so the wobble follows wall-clock time rather than frame count.
    * Quads and triangles go out as two renderPrimitives batches, each skipped when empty. The
    * animated UV array is passed in all three array slots that follow the vertices.
    */
   public final void render(Graphics3D g3d, FigureLayout layout, AffineTrans transform) {
      if (this.built) {
         layout.setAffineTrans(transform);
         this.advanceTime();
         this.animateVertices();

         if (this.quadCount != 0) {
            g3d.renderPrimitives(this.texture, 0, 0, layout, this.effect, 67121156, this.quadCount, this.quadVertices, this.quadUvsAnimated, this.quadUvsAnimated, this.quadUvsAnimated);
         }

         if (this.triangleCount != 0) {
            g3d.renderPrimitives(this.texture, 0, 0, layout, this.effect, 50343940, this.triangleCount, this.triangleVertices, this.triangleUvsAnimated, this.triangleUvsAnimated, this.triangleUvsAnimated);
         }

      }
   }
}
