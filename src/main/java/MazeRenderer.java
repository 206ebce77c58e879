import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class MazeRenderer {
   private boolean built = false;
   private float phase;
   private float offset;
   private long lastTime;
   private int[] wallVertices;
   private int[] wallUvs;
   private int[] wallUvsAnimated;
   private int[] floorVertices;
   private int[] floorUvs;
   private int[] floorUvsAnimated;
   private int wallCount;
   private int floorCount;
   Effect3D effect = new Effect3D();
   Texture texture;

   private boolean containsTileFlag(int x, int y, byte[][] tiles) {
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

   public final void build(byte[][] tiles) {
      this.built = false;
      int rows = SceneRenderer.getRows();
      int cols = SceneRenderer.getColumns();
      this.floorCount = 0;
      this.wallCount = 0;

      int y;
      int x;
      for(y = 0; y < rows; ++y) {
         for(x = 0; x < cols; ++x) {
            if (this.containsTileFlag(x, y, tiles)) {
               if ((x != 0 && x != cols - 1 && this.containsTileFlag(x - 1, y, tiles) && this.containsTileFlag(x + 1, y, tiles)) || (y != 0 && y != rows - 1 && this.containsTileFlag(x, y - 1, tiles) && this.containsTileFlag(x, y + 1, tiles))) {
                  ++this.wallCount;
               } else {
                  ++this.floorCount;
               }
            }
         }
      }

      if (this.floorCount != 0 || this.wallCount != 0) {
         this.wallVertices = new int[this.wallCount * 4 * 3];
         this.wallUvs = new int[this.wallCount * 4 * 2];
         this.floorVertices = new int[this.floorCount * 3 * 3];
         this.floorUvs = new int[this.floorCount * 3 * 2];
         this.wallUvsAnimated = new int[this.wallCount * 4 * 2];
         this.floorUvsAnimated = new int[this.floorCount * 3 * 2];
         int wallIndex = 0;
         int floorIndex = 0;

         for(y = 0; y < rows; ++y) {
            for(x = 0; x < cols; ++x) {
               if (this.containsTileFlag(x, y, tiles)) {
                  float u = (float)(x * 7 + 164);
                  float v = (float)(y * 7 + 52);

                  while(u >= 220.0F) {
                     u -= 56.0F;
                  }

                  while(v >= 108.0F) {
                     v -= 56.0F;
                  }

                  // 0 draws a full quad; 1-4 pick the corner left out of a triangle
                  int type = 0;
                  if ((x != 0 && this.containsTileFlag(x - 1, y, tiles)) || (y != 0 && this.containsTileFlag(x, y - 1, tiles))) {
                     if ((x != cols - 1 && this.containsTileFlag(x + 1, y, tiles)) || (y != 0 && this.containsTileFlag(x, y - 1, tiles))) {
                        if ((x != 0 && this.containsTileFlag(x - 1, y, tiles)) || (y != rows - 1 && this.containsTileFlag(x, y + 1, tiles))) {
                           if ((x == cols - 1 || !this.containsTileFlag(x + 1, y, tiles)) && (y == rows - 1 || !this.containsTileFlag(x, y + 1, tiles))) {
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
                     int vo = 0;
                     int uo = 0;
                     if (type != 1) {
                        this.floorVertices[floorIndex * 9 + vo + 0] = x * 120;
                        this.floorVertices[floorIndex * 9 + vo + 1] = 0;
                        this.floorVertices[floorIndex * 9 + vo + 2] = -(y * 120);
                        this.floorUvs[floorIndex * 6 + uo + 0] = (int)u;
                        this.floorUvs[floorIndex * 6 + uo + 1] = (int)v;
                        vo += 3;
                        uo += 2;
                     }

                     if (type != 2) {
                        this.floorVertices[floorIndex * 9 + vo + 0] = (x + 1) * 120;
                        this.floorVertices[floorIndex * 9 + vo + 1] = 0;
                        this.floorVertices[floorIndex * 9 + vo + 2] = -(y * 120);
                        this.floorUvs[floorIndex * 6 + uo + 0] = (int)(u + 7.0F);
                        this.floorUvs[floorIndex * 6 + uo + 1] = (int)v;
                        vo += 3;
                        uo += 2;
                     }

                     if (type != 4) {
                        this.floorVertices[floorIndex * 9 + vo + 0] = (x + 1) * 120;
                        this.floorVertices[floorIndex * 9 + vo + 1] = 0;
                        this.floorVertices[floorIndex * 9 + vo + 2] = -((y + 1) * 120);
                        this.floorUvs[floorIndex * 6 + uo + 0] = (int)(u + 7.0F);
                        this.floorUvs[floorIndex * 6 + uo + 1] = (int)(v + 7.0F);
                        vo += 3;
                        uo += 2;
                     }

                     if (type != 3) {
                        this.floorVertices[floorIndex * 9 + vo + 0] = x * 120;
                        this.floorVertices[floorIndex * 9 + vo + 1] = 0;
                        this.floorVertices[floorIndex * 9 + vo + 2] = -((y + 1) * 120);
                        this.floorUvs[floorIndex * 6 + uo + 0] = (int)u;
                        this.floorUvs[floorIndex * 6 + uo + 1] = (int)(v + 7.0F);
                     }

                     ++floorIndex;
                  } else {
                     this.wallVertices[wallIndex * 12 + 0] = x * 120;
                     this.wallVertices[wallIndex * 12 + 1] = 0;
                     this.wallVertices[wallIndex * 12 + 2] = -(y * 120);
                     this.wallUvs[wallIndex * 8 + 0] = (int)u;
                     this.wallUvs[wallIndex * 8 + 1] = (int)v;
                     this.wallVertices[wallIndex * 12 + 3] = (x + 1) * 120;
                     this.wallVertices[wallIndex * 12 + 4] = 0;
                     this.wallVertices[wallIndex * 12 + 5] = -(y * 120);
                     this.wallUvs[wallIndex * 8 + 2] = (int)(u + 7.0F);
                     this.wallUvs[wallIndex * 8 + 3] = (int)v;
                     this.wallVertices[wallIndex * 12 + 6] = (x + 1) * 120;
                     this.wallVertices[wallIndex * 12 + 7] = 0;
                     this.wallVertices[wallIndex * 12 + 8] = -((y + 1) * 120);
                     this.wallUvs[wallIndex * 8 + 4] = (int)(u + 7.0F);
                     this.wallUvs[wallIndex * 8 + 5] = (int)(v + 7.0F);
                     this.wallVertices[wallIndex * 12 + 9] = x * 120;
                     this.wallVertices[wallIndex * 12 + 10] = 0;
                     this.wallVertices[wallIndex * 12 + 11] = -((y + 1) * 120);
                     this.wallUvs[wallIndex * 8 + 6] = (int)u;
                     this.wallUvs[wallIndex * 8 + 7] = (int)(v + 7.0F);
                     ++wallIndex;
                  }
               }
            }
         }

         this.texture = FigureScene.loadTexture();
         this.lastTime = System.currentTimeMillis();
         this.built = true;
      }
   }

   private void animateVertices() {
      float wave = Math.abs(this.offset) + 0.75F;

      float angle;
      int col;
      int row;
      for(int i = 0; i < this.floorCount; ++i) {
         col = this.floorVertices[i * 9 + 0] / 120;
         row = this.floorVertices[i * 9 + 2] / 120;
         angle = this.phase + 1.5707964F * (float)col + (float)row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)((double)angle - 6.283185307179586D);
         }

         this.floorUvsAnimated[i * 6 + 0] = this.floorUvs[i * 6 + 0] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.floorUvsAnimated[i * 6 + 1] = this.floorUvs[i * 6 + 1] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.floorVertices[i * 9 + 3] / 120;
         row = this.floorVertices[i * 9 + 5] / 120;
         angle = this.phase + 1.5707964F * (float)col + (float)row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)((double)angle - 6.283185307179586D);
         }

         this.floorUvsAnimated[i * 6 + 2] = this.floorUvs[i * 6 + 2] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.floorUvsAnimated[i * 6 + 3] = this.floorUvs[i * 6 + 3] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.floorVertices[i * 9 + 6] / 120;
         row = this.floorVertices[i * 9 + 8] / 120;
         angle = this.phase + 1.5707964F * (float)col + (float)row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)((double)angle - 6.283185307179586D);
         }

         this.floorUvsAnimated[i * 6 + 4] = this.floorUvs[i * 6 + 4] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.floorUvsAnimated[i * 6 + 5] = this.floorUvs[i * 6 + 5] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
      }

      for(int i = 0; i < this.wallCount; ++i) {
         col = this.wallVertices[i * 12 + 0] / 120;
         row = this.wallVertices[i * 12 + 2] / 120;
         angle = this.phase + 1.5707964F * (float)col + (float)row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)((double)angle - 6.283185307179586D);
         }

         this.wallUvsAnimated[i * 8 + 0] = this.wallUvs[i * 8 + 0] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.wallUvsAnimated[i * 8 + 1] = this.wallUvs[i * 8 + 1] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.wallVertices[i * 12 + 3] / 120;
         row = this.wallVertices[i * 12 + 5] / 120;
         angle = this.phase + 1.5707964F * (float)col + (float)row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)((double)angle - 6.283185307179586D);
         }

         this.wallUvsAnimated[i * 8 + 2] = this.wallUvs[i * 8 + 2] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.wallUvsAnimated[i * 8 + 3] = this.wallUvs[i * 8 + 3] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.wallVertices[i * 12 + 6] / 120;
         row = this.wallVertices[i * 12 + 8] / 120;
         angle = this.phase + 1.5707964F * (float)col + (float)row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)((double)angle - 6.283185307179586D);
         }

         this.wallUvsAnimated[i * 8 + 4] = this.wallUvs[i * 8 + 4] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.wallUvsAnimated[i * 8 + 5] = this.wallUvs[i * 8 + 5] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
         col = this.wallVertices[i * 12 + 9] / 120;
         row = this.wallVertices[i * 12 + 11] / 120;
         angle = this.phase + 1.5707964F * (float)col + (float)row * 0.7853982F;
         if (angle >= 6.283185307179586D) {
            angle = (float)((double)angle - 6.283185307179586D);
         }

         this.wallUvsAnimated[i * 8 + 6] = this.wallUvs[i * 8 + 6] + (int)(SceneRenderer.getSin(angle) * wave * 1.4F);
         this.wallUvsAnimated[i * 8 + 7] = this.wallUvs[i * 8 + 7] + (int)(SceneRenderer.getCos(angle) * wave * 2.3333333F);
      }
   }

   private void advanceTime() {
      float dt = (float)(System.currentTimeMillis() - this.lastTime);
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

   public final void render(Graphics3D g3d, FigureLayout layout, AffineTrans transform) {
      if (this.built) {
         layout.setAffineTrans(transform);
         this.advanceTime();
         this.animateVertices();

         if (this.wallCount != 0) {
            g3d.renderPrimitives(this.texture, 0, 0, layout, this.effect, 67121156, this.wallCount, this.wallVertices, this.wallUvsAnimated, this.wallUvsAnimated, this.wallUvsAnimated);
         }

         if (this.floorCount != 0) {
            g3d.renderPrimitives(this.texture, 0, 0, layout, this.effect, 50343940, this.floorCount, this.floorVertices, this.floorUvsAnimated, this.floorUvsAnimated, this.floorUvsAnimated);
         }

      }
   }
}
