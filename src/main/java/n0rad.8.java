import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

public class n0rad extends PApplet {
  int level = 0;
  ArrayList<Block> animalBlocks = new ArrayList<Block>();

  Boolean waveAttack = false;

  // where the "camera" is
  int locX, locZ;

  PeasyCam cam;
  // level specs
  Level[] levels;
  Level lvl;

  Block[][] blocks;
  PImage duskSky;
  PGraphics duskPlanetView;
  PShape duskPlanetSphere;
  float duskPlanetRenderedTime = -1f;
  float duskTime;
  PImage highlandSky;

  enum GameDifficulty{
    EASY, REGULAR
  }
  GameDifficulty gameDifficulty;

  PShape ring;
  int radius = 1540;


  /**
   * On a unit sphere the normal equals the position. s and t in [0, 1] map to longitude and
   * latitude and double as texture coordinates.
   */
  public void duskPlanetVertex(float s, float t) {
    float lat = (t - 0.5f) * PI;
    float lon = s * TWO_PI;
    float nx = cos(lat) * sin(lon);
    float ny = sin(lat);
    float nz = cos(lat) * cos(lon);
    duskPlanetSphere.normal(nx, ny, nz);
    duskPlanetSphere.vertex(nx, ny, nz, s, t);
  }

  

  public void renderDuskPlanet() {
    if (duskPlanetView == null) createDuskPlanet();
    // Cached: the sphere is redrawn only when duskTime changes. The initial -1 forces the first
    // render.
    if (duskPlanetRenderedTime == duskTime) return;

    duskPlanetView.beginDraw();
    duskPlanetView.clear();
    duskPlanetView.camera(0, 0, 3, 0, 0, 0, 0, 1, 0);
    duskPlanetView.ortho(-1.08f, 1.08f, -1.08f, 1.08f, 0.1f, 10f);
    duskPlanetView.ambientLight(38, 36, 35);
    duskPlanetView.directionalLight(225, 215, 203, 0.77f, 0.25f, -0.60f);
    duskPlanetView.pushMatrix();
    duskPlanetView.rotateZ(-0.16f);
    // One full planet turn every 90 units of duskTime.
    duskPlanetView.rotateY(-0.45f + duskTime * TWO_PI / 90f);
    duskPlanetView.shape(duskPlanetSphere);
    duskPlanetView.popMatrix();
    duskPlanetView.endDraw();
    duskPlanetRenderedTime = duskTime;
  }

  public PVector duskPlanetPlacement(PMatrix3D modelview, PMatrix3D projection, int w, int h) {
    return distantSkyPlacement(modelview, projection, w, h, -300, -131, 145);
  }

  public PVector distantSkyPlacement(PMatrix3D modelview, PMatrix3D projection, int w, int h, float x, float y, float r) {
    // Focal length in pixels for a 60° vertical view over a 720-pixel-high frame: 360 / tan(30°) ≈
    // 623.5. Sky offsets x, y, r are given in those pixels.
    float f = 360f / tan(PI / 6f);
    float vx = x / f;
    float vy = y / f;
    float vz = -1;

    // Only the rotation part of modelview is applied, so the sky object turns with the camera but
    // never moves with it, as if infinitely far away.
    float cx = modelview.m00 * vx + modelview.m01 * vy + modelview.m02 * vz;
    float cy = modelview.m10 * vx + modelview.m11 * vy + modelview.m12 * vz;
    float cz = modelview.m20 * vx + modelview.m21 * vy + modelview.m22 * vz;
    // Directions at or behind the eye plane give no screen position; callers must handle null.
    if (cz >= -0.001f) return null;

    float clipW = projection.m30 * cx + projection.m31 * cy + projection.m32 * cz;
    // Guards the perspective divide below against zero or negative w.
    if (clipW <= 0) return null;

    float sx = (1 + (projection.m00 * cx + projection.m01 * cy + projection.m02 * cz) / clipW) * w * 0.5f;
    float sy = (1 - (projection.m10 * cx + projection.m11 * cy + projection.m12 * cz) / clipW) * h * 0.5f;
    // Screen radius scales with the current projection. With h = 720 and m11 = cot(30°) ≈ 1.732, r
    // = 145 gives 360 · 1.732 · (145 / 623.5) ≈ 145 pixels. The result packs x, y and radius into
    // one PVector.
    float sr = h * 0.5f * abs(projection.m11) * (r / f);
    return new PVector(sx, sy, sr);
  }

  public void drawDuskSky() {
    if (duskSky == null) createDuskSky();
    renderDuskPlanet();

    PGraphicsOpenGL gl = (PGraphicsOpenGL) g;
    // Placement must be read from the camera matrices before beginHUD() switches to screen space;
    // after that the matrices no longer describe the 3D view.
    PVector planet = duskPlanetPlacement(gl.modelview, gl.projection, width, height);

    pushStyle();
    cam.beginHUD();
    noLights();
    imageMode(CORNER);
    noTint();
    image(duskSky, 0, 0, width, height);

    noStroke();
    // Sparse hashed stars in the upper part of the sky.
    for (int i = 0; i < 62; i++) {
      float x = duskHash(i, 17);
      float y = duskHash(i, 41) * 0.43f;
      float brightness = 65 + 65 * duskHash(i, 6);
      fill(214, 204, 230, brightness);
      ellipse(x * width, y * height, 1.5f, 1.5f);
    }

    ellipseMode(CENTER);
    if (planet != null) {
      // Soft rose-violet glow around the planet.
      for (int ring = 12; ring >= 1; ring--) {
        fill(174, 119, 156, 1.5f);
        float r = planet.z * (2.0f + ring * 0.018f);
        ellipse(planet.x, planet.y, r, r);
      }
      // The planet view spans ±1.08 around a unit sphere, so drawing it 2.16 · radius wide makes
      // the sphere itself exactly 2 · radius across.
      float size = planet.z * 2f * 1.08f;
      image(duskPlanetView, planet.x - size * 0.5f, planet.y - size * 0.5f, size, size);
    }

    // Faint drifting cloud bands near the horizon.
    for (int i = 0; i < 7; i++) {
      // For non-negative duskTime, x cycles through -0.25 to 1.25, so a band leaves the screen
      // fully before wrapping to the other side.
      float x = (i * 0.173f + duskTime * (0.002f + i * 0.00015f)) % 1.5f - 0.25f;
      float y = 0.36f + i * 0.061f;
      for (int layer = 3; layer >= 0; layer--) {
        fill(175, 130, 157, 5);
        ellipse(x * width, y * height, width * (0.40f + layer * 0.035f), height * (0.012f + layer * 0.009f));
      }
    }

    cam.endHUD();
    popStyle();
  }
  
  /**
   * Integer hash that relies on Java's wrapping int overflow. It returns the same value for the
   * same inputs in [0, 1], and exactly 1.0 when the low 16 bits are all set.
   */
  public float duskHash(int x, int z) {
    int h = x * 374761393 + z * 668265263;
    h = (h ^ (h >>> 13)) * 1274126177;
    h = h ^ (h >>> 16);
    return (h & 65535) / 65535f;
  }

  public int duskGroundColor(int x, int z) {
    float field = noise(x * 0.032f + 300, z * 0.032f + 300);
    int base;
    if (field < 0.43f) {
      // Field values below 0.25 clamp to the first colour, and the top band saturates at 0.83.
      base = lerpColor(0xff493c40, 0xff655047, constrain((field - 0.25f) / 0.18f, 0, 1));
    } else if (field < 0.68f) {
      base = lerpColor(0xff526047, 0xff829365, (field - 0.43f) / 0.25f);
    } else {
      base = lerpColor(0xff929084, 0xffb2aa99, constrain((field - 0.68f) / 0.15f, 0, 1));
    }
    // Each cell is darkened by up to 10%, using its own hash.
    return lerpColor(base, 0xff252332, duskHash(x, z) * 0.10f);
  }

  public float duskSeamField(float x, float z) {
    return sin(x * 0.19f + 1.8f * sin(z * 0.12f));
  }

  public float duskAbductionGlow(Block b) {
    float glow = 0;
    for (Block animal : animalBlocks) {
      if (!animal.tractorBeaming) continue;
      float d = sqrt(sq(b.x - animal.x) + sq(b.z - animal.z));
      // Glow falls linearly to zero at 9 cells, for example 0.67 at 3 cells. It is the strongest
      // over all beaming animals, and 0 when none beam.
      glow = max(glow, max(0, 1 - d / 9f));
    }
    return glow;
  }

  public void drawDuskGround(Block b) {
    pushStyle();
    noTint();
    noStroke();
    int c = b.duskGroundColor;
    if (b.targeted) c = lerpColor(c, 0xffc4b773, 0.28f);
    fill(c);
    float h = lvl.cubeSize * 0.5f;
    beginShape(QUADS);
    normal(0, -1, 0);
    vertex(-h, b.y1 - b.y, -h);
    vertex( h, b.y2 - b.y, -h);
    vertex( h, b.y3 - b.y,  h);
    vertex(-h, b.y4 - b.y,  h);
    endShape();

    // Sparse procedural luminous seams: only chunks crossing the seam field are traced.
    float v1 = duskSeamField(b.x - 0.5f, b.z - 0.5f);
    float v2 = duskSeamField(b.x + 0.5f, b.z - 0.5f);
    float v3 = duskSeamField(b.x + 0.5f, b.z + 0.5f);
    float v4 = duskSeamField(b.x - 0.5f, b.z + 0.5f);
    // A seam crosses this cell only if its corner values straddle zero.
    if (min(min(v1, v2), min(v3, v4)) <= 0 && max(max(v1, v2), max(v3, v4)) > 0) {
      float glow = duskAbductionGlow(b);
      float glowPulse = 0.85f + 0.15f * sin(duskTime * 2.5f - b.z * 0.22f);
      stroke(80, 225, 217, (38 + glow * 190) * glowPulse);
      strokeWeight(1.2f + glow * 2.0f);
      beginShape(LINES);
      duskSeamEdge(v1, v2, -h, -h, h, -h, b.y1 - b.y, b.y2 - b.y);
      duskSeamEdge(v2, v3, h, -h, h, h, b.y2 - b.y, b.y3 - b.y);
      duskSeamEdge(v3, v4, h, h, -h, h, b.y3 - b.y, b.y4 - b.y);
      duskSeamEdge(v4, v1, -h, h, -h, -h, b.y4 - b.y, b.y1 - b.y);
      endShape();
    }

    // Rare lightweight insect: its phase is hash-derived in world space.
    if (duskHash(b.x, b.z) > 0.987f) {
      float phase = duskHash(b.z, b.x) * TWO_PI;
      float baseY = (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f - b.y;
      float pulse = 65 + 55 * sin(duskTime * 0.7f + phase);
      stroke(154, 223, 193, pulse * 0.2f);
      // A wide faint point drawn first acts as a halo behind the small bright point at the same
      // spot.
      strokeWeight(8);
      float x = 7.0f * sin(duskTime * 0.3f + phase);
      float z = 7.0f * cos(duskTime * 0.2f + phase);
      float y = baseY - 25 - 14 * sin(duskTime * 0.5f + phase);
      point(x, y, z);
      stroke(182, 244, 208, pulse);
      strokeWeight(2.5f);
      point(x, y, z);
    }
    popStyle();
  }

  public void duskSeamEdge(float a, float b, float x1, float z1, float x2, float z2, float y1, float y2) {
    // Only edges whose end values change sign carry a seam point. The sign changes around the
    // closed quad always come in an even number, so LINES always receives whole vertex pairs.
    if ((a > 0) == (b > 0)) return;
    // Linear zero crossing. For a = 0.3 and b = -0.1, t = 0.75. The signs differ, so a - b is
    // never zero.
    float t = a / (a - b);
    // Lifted 0.8 units upward (negative y) so the line sits just above the ground quad.
    vertex(lerp(x1, x2, t), lerp(y1, y2, t) - 0.8f, lerp(z1, z2, t));
  }

  public void drawDuskLandmarks(int drawX, int drawZ) {
    pushStyle();
    for (int z = -120; z <= 120; z += 24) {
      for (int x = -120; x <= 120; x += 24) {
        // A jittered 11 × 11 lattice, 24 cells apart, with each point shifted by -5 to +5 cells.
        int gridX = x + round(duskHash(x, z) * 10) - 5;
        int gridZ = z + round(duskHash(z, x) * 10) - 5;
        int arrayX = gridX + lvl.gridWidth, arrayZ = gridZ + lvl.gridDepth;
        // Ring is the distance in cells from the edge of the drawn window. Landmarks fade in over
        // rings 1 to 8, for example ring 4.5 gives alpha 127.5.
        float ring = min(lvl.drawWidth - abs(arrayX - locX), lvl.drawDepth - abs(arrayZ - locZ));
        // Jittered points can land outside the block array and are skipped.
        if (ring <= 1 || arrayX < 0 || arrayZ < 0 || arrayZ >= blocks.length || arrayX >= blocks[0].length) continue;
        Block b = blocks[arrayZ][arrayX];
        // Cells holding an animal or a pickup get no landmark.
        if (b.hasAnimal() || b.hasHealth || b.hasFreeze) continue;

        float fade = 255 * constrain((ring - 1) / 7.0f, 0, 1);
        pushMatrix();
        translate(gridX * lvl.cubeSize + drawX - lvl.drawWidth * lvl.cubeSize, b.y + 12, gridZ * lvl.cubeSize + drawZ - lvl.drawDepth * lvl.cubeSize);

        // Type is 0 to 2, or 3 when the hash is exactly 1.0; the else branch covers both.
        int type = (int) (duskHash(x + 7, z - 3) * 3);
        stroke(27, 23, 36, fade);
        fill(27, 23, 36, fade);
        strokeWeight(3);
        if (type == 0) {
          // Ribbed radio tower with mast, light, and a small lattice antenna.
          for (int side = -1; side <= 1; side += 2) {
            line(side * 28, 0, 0, side * 5, -235, 0);
            line(0, 0, side * 28, 0, -235, side * 5);
          }
          for (int ring2 = 0; ring2 < 5; ring2++) {
            float y = -ring2 * 43, r = 28 - ring2 * 4;
            line(-r, y, 0, r - 4, y - 43, 0);
            line(r, y, 0, -r + 4, y - 43, 0);
            line(-r, y, 0, r, y, 0);
          }
          line(0, -220, 0, 0, -266, 0);
          line(-24, -231, 0, 24, -231, 0);
          stroke(230, 149, 96, fade * (0.5f + 0.25f * sin(duskTime * 1.7f)));
          strokeWeight(4);
          point(0, -266, 0);
        } else if (type == 1) {
          // Wind turbine whose vanes turn with world time.
          rotateZ(0.07f);
          line(-20, 0, 0, -7, -135, 0);
          line(20, 0, 0, 7, -135, 0);
          line(-16, -35, 0, 13, -75, 0);
          line(16, -35, 0, -13, -75, 0);
          translate(0, -145, 0);
          // Adding x puts neighbouring turbines out of phase.
          rotateZ(duskTime * 0.13f + x);
          for (int blade = 0; blade < 4; blade++) {
            // The rotations accumulate, spacing the four vanes 90° apart.
            rotateZ(HALF_PI);
            beginShape();
            vertex(5, -3, 0); vertex(65, -9, 0); vertex(65, 6, 0); vertex(24, 3, 0);
            endShape(CLOSE);
          }
        } else {
          // Slightly tilted block with a glowing line on its face.
          noStroke();
          rotateZ(-0.09f);
          translate(0, -56, 0);
          box(19, 126, 24);
          stroke(74, 151, 149, fade * 0.65f);
          strokeWeight(1.5f);
          line(0, -46, 12.5f, 0, 34, 12.5f);
        }
        popMatrix();
      }
    }
    popStyle();
  }

  public void createLevel2() {
    levels[2] = new Level();
    levels[2].fallingBlocks = false;
    levels[2].blockFallChance = 100;
    levels[2].noiseOctaves = 4;
    levels[2].noiseFalloff = .5f;
    levels[2].cows = 12; // how many cow animals
    levels[2].chickens = 12; //how many chicken animals
    levels[2].sheep = 12; // how many sheep animals
    levels[2].pigs = 0; // pig animals
    levels[2].whales = 0; // how many whale animals
    levels[2].frogs = 0; // how many frog animals
    levels[2].healths = gameDifficulty == GameDifficulty.REGULAR ? 8 : 12; // number of health blocks
    levels[2].freezes = gameDifficulty == GameDifficulty.REGULAR ? 1 : 1; // how many freeze blocks
    levels[2].freezeTime = 30;
    levels[2].waterLevel = 150; // level that water appears

    levels[2].uaps = 14; // how many uap's to initially add
    levels[2].emptyBlocks = 0; // how many empty spaces should there be in the world
    levels[2].cubeSize = 40;
    levels[2].cubeStyle = 2; // block drawing style
    levels[2].gridWidth = 48*3; // total # blocks wide
    levels[2].gridDepth = 48*3; // total # blocks deep
    levels[2].drawWidth = 32; // # blocks wide to display
    levels[2].drawDepth = 32; // # blocks deep to display
    levels[2].healthsValue = 25; // how many health points in a health block
    levels[2].heavingGround = false; // should ground heave or not
    levels[2].flatGround = false; // should ground be flat or not
    levels[2].stickToGround = false; // player walks or flys
    levels[2].noiseScale = .02f;
    levels[2].terrainSubtractor = -225;
    levels[2].terrainHeightMultiplier = 775;
    levels[2].lightingRegular = false; // calls lights()
    levels[2].lightingAmbient = true; // calls ambientLight() using the values below
    levels[2].lightingPointed = false; // calls pointLight() using the values below
    levels[2].lightingDirectional = true; // calls directionalLight() using the values below
    levels[2].lightingSpot = true;
    levels[2].ambientR = 90;
    levels[2].ambientG = 105;
    levels[2].ambientB = 135;
    levels[2].pointR = 255;
    levels[2].pointG = 0;
    levels[2].pointB = 0;
    levels[2].directionalR = 38;
    levels[2].directionalG = 52;
    levels[2].directionalB = 76;
    levels[2].altWeaponTempIncreasePerShot = 9;
    levels[2].oneInWhatChanceOfMisfiringRapidBullet = 3;
    levels[2].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .01f : .008f;
    levels[2].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .05f : .045f;
    levels[2].bulletSpeed = 300.0f;
    levels[2].bulletDamage = 75;
    levels[2].bulletDamageVariation = 20;
    levels[2].bossSpeed = 0.08f;
    levels[2].bossBulletSpeed = 120.0f;
    levels[2].bossBulletDamage = 10;
    levels[2].bossMissileDamage = 12;
    levels[2].bossHealthLossPerHit = 12;
    levels[2].bossHealth = 300;

    levels[2].bossDecisionCounterMin = 2;
    levels[2].bossDecisionCounterMax = 7;
    levels[2].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[2].bossOneInWhatChanceOfMissingShot = 3;
    levels[2].bossOneInWhatChanceOfSpecialAttack = 5;

    levels[2].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 90 : 80;
    levels[2].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 120 : 120;

    levels[2].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 0.7f : 0.55f;
    levels[2].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.05f : 0.8f;

    levels[2].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 5 : 5;
    levels[2].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 2 : 3;
    levels[2].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 7 : 8;
    levels[2].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 3 : 4;
    levels[2].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 5 : 4;
    levels[2].airplanes = 0;
    levels[2].reverseRain = false;
    levels[2].showHealths = true;
    levels[2].showAnimals = false;
    levels[2].showAbductions = true;
    levels[2].uapAlarmBoxBack = -550;
    levels[2].uapAlarmBoxLeft = -600;
    levels[2].uapAlarmBoxRight = 600;
    levels[2].uapAlarmBoxFront = 1600;
    levels[2].uapAlarmBoxTop = -200;
    levels[2].uapAlarmBoxBottom = 200;
    levels[2].bgColor = 0xff000000;
    levels[2].water = false;
    levels[2].waterWaveAmplitude = 1.0f;
    levels[2].waterWaveSpeed = 2;
    levels[2].drawBg = false;
    levels[2].backgroundImage = "";
    levels[2].songFile = "level2.mp3";
    levels[2].skyhorses = 0;
    levels[2].clouds = false;
  }


  // Screen space highland background: a sky gradient with a cratered moon.
  public boolean isHighlandLevel() {
    // Highland visuals apply only on level 2 and never during a wave attack.
    if (waveAttack || level != 2) return false;
    return true;
  }

  public void createHighlandSky() {
    highlandSky = createImage(1280, 720, RGB);
    highlandSky.loadPixels();
    for (int y = 0; y < 720; y++) {
      float vertical = y / 719.0f;
      // Below 0.90 of the height the gradient stops changing.
      int sky = vertical < 0.42f
        ? lerpColor(0xff080f25, 0xff1d304b, vertical / 0.42f)
        : lerpColor(0xff1d304b, 0xff638b94, constrain((vertical - 0.42f) / 0.48f, 0, 1));
      for (int x = 0; x < 1280; x++) {
        // The moon is centred at pixel (325, 204) with a 92-pixel radius.
        float xx = (x - 325) / 92.0f;
        float yy = (y - 204) / 92.0f;
        float d = sqrt(xx * xx + yy * yy);
        int c = sky;
        if (d < 1) {
          // Lit from the upper left; sqrt(1 - d²) is the sphere's depth at this pixel.
          float light = max(0, -xx * 0.6f - yy * 0.35f + sqrt(1 - d * d) * 0.65f);
          float face = 0.87f + 0.09f * sin(xx * 22.0f + sin(yy * 17.0f)) * cos(yy * 26.0f);
          for (int crater = 0; crater < 9; crater++) {
            float cx = xx - (duskHash(crater, 102) * 1.4f - 0.7f);
            float cy = yy - (duskHash(crater, 206) * 1.4f - 0.7f);
            float cr = 0.08f + duskHash(crater, 87) * 0.16f;
            float cd = sqrt(cx * cx + cy * cy) / cr;
            // A crater darkens to 0.74 at its centre; its rim, out to 1.16 radii, is brightened.
            if (cd < 1) face *= 0.74f + 0.26f * cd;
            else if (cd < 1.16f) face = min(1.08f, face + 0.1f);
          }
          c = lerpColor(0xff18243a, 0xffdbe5df, constrain(light * face, 0, 1));
          // (1 - d) · 92 reaches 1 one pixel inside the edge, antialiasing the disc border over
          // about one pixel.
          c = lerpColor(sky, c, constrain((1 - d) * 92, 0, 1));
        } else if (d < 1.22f) {
          // The halo extends about 20 pixels, fading quadratically from 9% at the edge.
          c = lerpColor(sky, 0xffb6d2d9, 0.09f * pow((1.22f - d) / 0.22f, 2));
        }
        highlandSky.pixels[y * 1280 + x] = c;
      }
    }
    highlandSky.updatePixels();
  }

}
