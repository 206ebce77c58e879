/*
 * Draws an actor's figure, five timed particles that spin and rise above it, and an overlay figure
 * turned by a random-growing angle. Each particle has a start time in particleData[i][1]; once
 * that time passes it gets a random rise speed and offsets, and its position is computed each
 * frame from the time elapsed. After 600 ms it is parked at y -20000 and rescheduled 400 to 4399
 * ms later. All five are sent in one renderPrimitives call, with colours taken from
 * particleColors.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

public final class ParticleEffect extends Actor
{
  /**
   * Particle slots: particleData holds [0] rise speed (-1 while waiting), [1] start time, [3] x
   * offset and [4] z offset; particleVerts holds six ints (two identical points) per particle.
   */
  private Random random = new Random();
  private Figure effectFigure;
  private Texture particleTexture;
  private int[] particleVerts;
  private int[] particleColors;
  private int[][] particleData;
  private float[] particleSpin;
  int frameCounter;

  public ParticleEffect(int id, float extent)
  {
    super(id, extent);
    frameCounter = 0;
    effectFigure = (Figure)FigureScene.findFigure(58);
    particleTexture = FigureScene.loadTexture();
    particleVerts = new int [30];
    particleColors = new int [5];
    particleData = new int [5][5];
    particleSpin = new float [5];
    for(int i = 0; i < 5; i++)
      if (random.nextInt (2) > 1) {
         particleData [i] [0] = 50 + random.nextInt (100);
         particleData [i] [1] = (int) System.currentTimeMillis () - random.nextInt (300);
         particleData [i] [2] = random.nextInt (70) - 35;
         particleData [i] [3] = random.nextInt (70) - 35;
         particleSpin [i] = random.nextFloat () - 0.5F;
      }
      else {
         // delayed start; the line is moved far below until then
         particleData [i] [1] = (int) System.currentTimeMillis () + 400 + random.nextInt (4000);
         // Both points of the slot get y -20000 so the particle is not seen until it starts.
         particleVerts [i * 6 + 1] = -20000;
         particleVerts [i * 6 + 4] = -20000;
         particleData [i] [0] = -1;
      }

  }

  public final void render(Graphics3D graphics3d, FigureLayout figurelayout, AffineTrans affinetrans)
  {
    int x = (int)posX;
    int y = (int)posY;
    int z = (int)posZ;
    // Out-of-view actors are neither drawn nor updated, but timing comes from the wall clock, so
    // particles resume at the correct phase.
    if (!SceneRenderer.camera.isInView (x, z, cullRadius))
       return;
    // Adds 0 to 799 per rendered frame; the overlay figure uses it as its rotation.
    frameCounter += random.nextInt (800);
    localTrans.setIdentity ();
    localTrans.rotationY ((int)angle);
    localTrans.m03 = x;
    localTrans.m13 = y;
    localTrans.m23 = z;
    worldTrans.mul (affinetrans, localTrans);
    worldTrans.mul (baseTrans);
    if(figure != null)
    {
      figurelayout.setAffineTrans(worldTrans);
      graphics3d.renderFigure(figure, 0, 0, figurelayout, effect);
    } else
    {
    	figurelayout.setAffineTrans(worldTrans);
    }
    for(int i = 0; i < 5; i++)
    {
      int now;
      if ((now = (int) System.currentTimeMillis ()) >= particleData [i] [1]) {
         if (particleData [i] [0] == -1) {
            particleData [i] [0] = 50 + random.nextInt (100);
            particleData [i] [2] = random.nextInt (70) - 35;
            particleData [i] [3] = random.nextInt (70) - 35;
            particleSpin [i] = random.nextFloat () - 0.5F;
         }
         // One step is 25 ms, so a particle lives about 24 steps before being reset.
         int step = (now - particleData [i] [1]) / 25;
         // The particle moves on a circle of radius 20 around the actor, with angle step times
         // spin in radians.
         float dx = (float) (20.0 * Math.cos (step * particleSpin [i]));
         float dz = (float) (20.0 * Math.sin (step * particleSpin [i]));
         // Integer division: speed 100 at 300 ms gives step 12 and rise 120, so y is posY + 790.
         float rise = (step * particleData [i] [0]) / 10;
         // Red is full and green is 220 - 8*step; at step 24 green is 28, and it never goes below
         // zero before the reset.
         particleColors [i] = 16711680 + (220 - 8 * step << 8);
         particleVerts [i * 6] = (int) (x + dx + particleData [i] [3]);
         particleVerts [i * 6 + 1] = (int) (y + 670 + rise);
         particleVerts [i * 6 + 2] = (int) (z + dz + particleData [i] [4]);
         particleVerts [i * 6 + 3] = particleVerts [i * 6];
         particleVerts [i * 6 + 4] = particleVerts [i * 6 + 1];
         particleVerts [i * 6 + 5] = particleVerts [i * 6 + 2];
      }
      // A waiting particle gives a negative difference here, so it stays scheduled.
      if (now - particleData [i] [1] >= 600) {
         particleData [i] [1] = now + 400 + random.nextInt (4000);
         particleData [i] [0] = -1;
         particleVerts [i * 6 + 1] = -20000;
         particleVerts [i * 6 + 4] = -20000;
      }
    }
    // Particle coordinates already include the actor position, so they use the parent transform,
    // not worldTrans.
    figurelayout.setAffineTrans(affinetrans);
    graphics3d.renderPrimitives(particleTexture, 0, 0, figurelayout, effect, 33556480, 5, particleVerts, new int[0], new int[0], particleColors);
    if(effectFigure != null)
    {
      effect.setTransparency(true);
      localTrans.rotationY(frameCounter);
      worldTrans.mul(affinetrans, localTrans);
      worldTrans.mul(baseTrans);
      figurelayout.setAffineTrans(worldTrans);
      graphics3d.renderFigure(effectFigure, 0, 0, figurelayout, effect);
    }
  }
}
