import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;

// Beach ground and palms, the level 6 setup, and the level 6 plasma sky, stars and obsidian ground.
public class n0rad extends PApplet {

  enum GameDifficulty {
    EASY,
    REGULAR
  }

  int level = 0;
  Boolean waveAttack = false;

  // current x and z grid locations
  int locX, locZ;

  // the peasycam
  PeasyCam cam;

  // the levels
  Level[] levels;

  // the current "level"
  Level lvl;

  // the blocks
  Block[][] blocks;

  float duskTime;
  PImage beachSandTexture;
  PImage level6Plasma;
  int[] level6PlasmaIndices;
  int[] level6PlasmaPalette;
  int level6PlasmaPhase = -1;
  PImage level6ObsidianTexture;
  GameDifficulty gameDifficulty;

  PShape ring;

  public void drawBeachGround(Block b) {
    if (beachSandTexture == null) createBeachSandTexture();

    pushStyle();
    noStroke();
    textureMode(NORMAL);
    float h = lvl.cubeSize * 0.5f;
    beginShape(QUADS);
    texture(beachSandTexture);
    beachSandVertex(b, -h, b.y1, -h, 0.0f, 0.0f);
    beachSandVertex(b, h, b.y2, -h, 1.0f, 0.0f);
    beachSandVertex(b, h, b.y3, h, 1.0f, 1.0f);
    beachSandVertex(b, -h, b.y4, h, 0.0f, 1.0f);
    endShape();
    noTint();
    // y grows downward, so a corner with y greater than its water height lies under the surface;
    // water is drawn if any corner does, with heights passed relative to b.y.
    if (max(max(b.y1 - b.waterY1, b.y2 - b.waterY2), max(b.y3 - b.waterY3, b.y4 - b.waterY4)) > 0) {
      drawWater(lvl.cubeSize, b.waterY1 - b.y, b.waterY2 - b.y, b.waterY3 - b.y, b.waterY4 - b.y);
    }
    popStyle();
  }

  public void drawBeachPalms(int xOffset, int zOffset) {
    pushStyle();
    noTint();
    noStroke();

    // Candidate palms sit every 9 cells, 4 cells in from the edges; when duskHash returns values
    // in [0,1) the jitter is -2..2 cells, which keeps the 5x5 neighbour scan inside the blocks
    // array.
    for (int z = -lvl.gridDepth + 4; z < lvl.gridDepth - 4; z += 9) {
      for (int x = -lvl.gridWidth + 4; x < lvl.gridWidth - 4; x += 9) {
        int bx = x + floor(duskHash(x, z + 51) * 5) - 2;
        int bz = z + floor(duskHash(x + 93, z) * 5) - 2;
        int ix = bx + lvl.gridWidth;
        int iz = bz + lvl.gridDepth;
        // edge is the distance in cells to the nearer border of the drawn window; palms within 2
        // cells are skipped and fade in over the next 5 (edge 7 gives alpha 255).
        float edge = min(lvl.drawWidth - abs(ix - locX), lvl.drawDepth - abs(iz - locZ));
        if (edge <= 2) continue;

        Block b = blocks[iz][ix];
        // With y growing downward, low holds the lowest corner and high the highest.
        float low = max(max(b.y1, b.y2), max(b.y3, b.y4));
        float high = min(min(b.y1, b.y2), min(b.y3, b.y4));
        // Skips empty or untextured blocks, ground within 12 plus the wave amplitude of the water
        // level or below it, and slopes steeper than 0.7 of a cube.
        if (b.state == 0 || b.textureIndex == -1 || low > lvl.waterLevel - 12 - abs(lvl.waterWaveAmplitude) || low - high > lvl.cubeSize * 0.7f) continue;

        boolean occupied = false;
        for (int dz = -2; dz <= 2; dz++) {
          for (int dx = -2; dx <= 2; dx++) {
            Block neighbor = blocks[iz + dz][ix + dx];
            if (neighbor.hasAnimal() || neighbor.hasBoat || neighbor.hasHealth || neighbor.hasFreeze) {
              occupied = true;
            }
          }
        }
        if (occupied) continue;

        float seed = duskHash(bx + 71, bz + 29);
        float alpha = 255.0f * constrain((edge - 2.0f) / 5.0f, 0.0f, 1.0f);
        pushMatrix();
        // The +3 sinks the trunk base slightly below the average corner height.
        translate(bx * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize,
          (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f + 3,
          bz * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize);
        rotateY(seed * PI * 2);
        drawBeachPalm(95.0f + seed * 45.0f, alpha, seed);
        popMatrix();
      }
    }
    popStyle();
  }

  public void drawBeachPalm(float tall, float alpha, float seed) {
    int trunkRings = 7;
    for (int ring = 0; ring < trunkRings; ring++) {
      float t0 = ring / (float) trunkRings;
      float t1 = (ring + 1) / (float) trunkRings;
      fill((ring % 2 == 0) ? color(133, 108, 73, alpha) : color(111, 88, 60, alpha));
      beginShape(QUAD_STRIP);
      // The trunk leans a little further out as it rises.
      for (int side = 0; side <= 6; side++) {
        float a = TWO_PI * side / 6.0f;
        float r0 = 5.5f - t0 * 3.0f;
        float r1 = 5.5f - t1 * 3.0f;
        vertex(t0 * t0 * 19.0f + cos(a) * r0, -t0 * tall, sin(a) * r0);
        vertex(t1 * t1 * 19.0f + cos(a) * r1, -t1 * tall, sin(a) * r1);
      }
      endShape();
    }

    // Moves to the trunk top (t = 1 gives the 19-unit lean); this translate is left in effect and
    // the caller's popMatrix undoes it.
    translate(19.0f, -tall, 0);
    int fronds = 7;
    for (int leaf = 0; leaf < fronds; leaf++) {
      pushMatrix();
      rotateY(TWO_PI * leaf / fronds + seed);
      // Frond reach varies between 35 and 61 units.
      float reach = 48.0f + 13.0f * sin(leaf * 2.3f + seed);
      float sway = 3.0f * sin(duskTime * 0.8f + seed * TWO_PI + leaf);
      beginShape(TRIANGLE_STRIP);
      for (int segment = 0; segment <= 6; segment++) {
        float t = segment / 6.0f;
        float spread = sin(t * PI) * 9.0f;
        // Each frond rises and then droops: y is 0 at the base, -11.5 halfway and 22 at the tip,
        // before sway.
        float y = -sin(t * PI) * 17.0f + t * t * 22.0f + sway * t;
        fill(64 + segment * 4, 104 + segment * 5, 58 + segment * 3, alpha);
        vertex(t * reach, y, -spread);
        vertex(t * reach, y - spread * 0.25f, spread);
      }
      endShape();
      popMatrix();
    }
  }

  public void createLevel6() {
    levels[6] = new Level();
    levels[6].fallingBlocks = false;
    levels[6].blockFallChance = 100;
    levels[6].noiseOctaves = 4;
    levels[6].noiseFalloff = 0.5f;
    levels[6].noiseScale = 0.02f;
    levels[6].terrainHeightMultiplier = 525;
    levels[6].terrainSubtractor = -225;
    levels[6].showHealths = true;
    levels[6].showAnimals = false;
    levels[6].showAbductions = true;
    levels[6].uaps = 42;
    levels[6].skyhorses = 0;
    // Only REGULAR is tested, so every other difficulty takes the second value of each pair.
    levels[6].cows = (gameDifficulty == GameDifficulty.REGULAR) ? 32 : 36;
    levels[6].chickens = (gameDifficulty == GameDifficulty.REGULAR) ? 32 : 36;
    levels[6].sheep = (gameDifficulty == GameDifficulty.REGULAR) ? 32 : 36;
    levels[6].pigs = (gameDifficulty == GameDifficulty.REGULAR) ? 4 : 6;
    levels[6].whales = 0;
    levels[6].frogs = 0;
    levels[6].airplanes = 0;
    levels[6].reverseRain = false;
    levels[6].clouds = false;
    levels[6].cubeSize = 40;
    levels[6].cubeStyle = 2;
    levels[6].gridWidth = 144;
    levels[6].gridDepth = 144;
    levels[6].drawWidth = 32;
    levels[6].drawDepth = 32;
    levels[6].healths = (gameDifficulty == GameDifficulty.REGULAR) ? 4 : 8;
    levels[6].freezes = (gameDifficulty == GameDifficulty.REGULAR) ? 0 : 1;
    levels[6].freezeTime = 15;
    levels[6].healthsValue = 25;
    levels[6].emptyBlocks = 0;
    levels[6].heavingGround = false;
    levels[6].flatGround = false;
    levels[6].stickToGround = false;
    levels[6].lightingRegular = false;
    levels[6].lightingAmbient = false;
    levels[6].lightingPointed = false;
    levels[6].lightingDirectional = false;
    levels[6].lightingSpot = false;
    levels[6].ambientR = 32;
    levels[6].ambientG = 32;
    levels[6].ambientB = 32;
    levels[6].pointR = 255;
    levels[6].pointG = 0;
    levels[6].pointB = 0;
    levels[6].directionalR = 0;
    levels[6].directionalG = 0;
    levels[6].directionalB = 255;
    levels[6].minUapSpeed = (gameDifficulty == GameDifficulty.REGULAR) ? 0.05f : 0.03f;
    levels[6].maxUapSpeed = (gameDifficulty == GameDifficulty.REGULAR) ? 0.08f : 0.06f;
    levels[6].bulletSpeed = 300;
    levels[6].bulletDamage = 75;
    levels[6].bulletDamageVariation = 20;
    levels[6].minUapBulletSpeed = (gameDifficulty == GameDifficulty.REGULAR) ? 300 : 200;
    levels[6].maxUapBulletSpeed = (gameDifficulty == GameDifficulty.REGULAR) ? 400 : 350;
    levels[6].minTractorBeamPower = (gameDifficulty == GameDifficulty.REGULAR) ? 1.0f : 0.6f;
    levels[6].maxTractorBeamPower = (gameDifficulty == GameDifficulty.REGULAR) ? 1.45f : 1.0f;
    levels[6].uapBulletDamage = (gameDifficulty == GameDifficulty.REGULAR) ? 8 : 6;
    levels[6].uapDecisionCounterMin = (gameDifficulty == GameDifficulty.REGULAR) ? 6 : 7;
    levels[6].uapDecisionCounterMax = (gameDifficulty == GameDifficulty.REGULAR) ? 8 : 9;
    levels[6].uapOneInWhatChanceOfDecidingToFire = (gameDifficulty == GameDifficulty.REGULAR) ? 2 : 3;
    levels[6].uapOneInWhatChanceOfMissingShot = (gameDifficulty == GameDifficulty.REGULAR) ? 3 : 2;
    levels[6].uapAlarmBoxBack = -550;
    levels[6].uapAlarmBoxLeft = -600;
    levels[6].uapAlarmBoxRight = 600;
    levels[6].uapAlarmBoxFront = 1600;
    levels[6].uapAlarmBoxTop = -200;
    levels[6].uapAlarmBoxBottom = 200;
    levels[6].bgColor = 0xff000000;
    levels[6].water = false;
    levels[6].waterWaveAmplitude = 1.5f;
    levels[6].waterWaveSpeed = 2;
    levels[6].waterLevel = 220;
    levels[6].drawBg = false;
    levels[6].backgroundImage = "";
    levels[6].songFile = "level6.mp3";
    levels[6].altWeaponTempIncreasePerShot = 9;
    levels[6].oneInWhatChanceOfMisfiringRapidBullet = 3;
    levels[6].bossSpeed = 0.08f;
    levels[6].bossBulletSpeed = 120;
    levels[6].bossBulletDamage = 10;
    levels[6].bossMissileDamage = 12;
    levels[6].bossHealthLossPerHit = 12;
    levels[6].bossHealth = 300;
    levels[6].bossDecisionCounterMin = 2;
    levels[6].bossDecisionCounterMax = 7;
    levels[6].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[6].bossOneInWhatChanceOfMissingShot = 3;
    levels[6].bossOneInWhatChanceOfSpecialAttack = 5;
  }

  public boolean isPigPatrolLevel() {
    // Pig patrol holds only on level 6 outside a wave attack.
    return (!waveAttack && level == 6);
  }

  public void createLevel6Plasma() {
    level6Plasma = createImage(320, 180, RGB);
    level6PlasmaIndices = new int[level6Plasma.width * level6Plasma.height];
    level6PlasmaPalette = new int[256];
    for (int i = 0; i < 256; i++) {
      float angle = TWO_PI * i / 256.0f;
      // Channels stay within r 12..76, g 5..55 and b 18..106, so the shifts never spill into a
      // neighbouring channel.
      int r = (int)(44 + 32 * sin(angle));
      int g = (int)(30 + 25 * sin(angle + TWO_PI / 3));
      int b = (int)(62 + 44 * sin(angle + TWO_PI * 2 / 3));
      int plasmaColor = 0xff000000 | r << 16 | g << 8 | b;
      // Each palette entry is blended toward a dark blue.
      level6PlasmaPalette[i] = lerpColor(plasmaColor, 0xff10182d, 0.3f);
    }
    for (int y = 0; y < level6Plasma.height; y++) {
      for (int x = 0; x < level6Plasma.width; x++) {
        float u = x / (float) level6Plasma.width;
        float v = y / (float) level6Plasma.height;
        // Three straight sine waves plus one radial ripple give the palette index of each pixel.
        float dx = (u - 0.35f) * 1.6f;
        float dy = v - 0.58f;
        float field = sin(u * 33.6f) +
          sin(v * 29.12f) +
          sin((u + v) * 22.4f) +
          sin(sqrt(dx * dx + dy * dy) * 42.56f);
        // field sums four sines, so it spans -4..4 and (field + 4) * 63.75 spans 0..510; the & 255
        // wraps it, so the palette repeats twice across the range (field 0 gives 255, field 4
        // gives 510 & 255 = 254).
        level6PlasmaIndices[y * level6Plasma.width + x] = (int)((field + 4) * 63.75f) & 255;
      }
    }
    // -1 never matches a phase (phase is always 0..255), so the next draw always repaints the
    // image.
    level6PlasmaPhase = -1;
  }

  public void drawLevel6Atmosphere() {
    if (level6Plasma == null) {
      createLevel6Plasma();
    }
    // The palette advances 48 entries per unit of duskTime and wraps every 256/48 ≈ 5.3 units;
    // pixels are rewritten only when the phase changes.
    int phase = (int)(duskTime * 48.0f) & 255;
    if (phase != level6PlasmaPhase) {
      level6Plasma.loadPixels();
      for (int i = 0; i < level6PlasmaIndices.length; i++) {
        level6Plasma.pixels[i] = level6PlasmaPalette[(level6PlasmaIndices[i] + phase) & 255];
      }
      level6Plasma.updatePixels();
      level6PlasmaPhase = phase;
    }
    pushStyle();
    // Drawn in screen coordinates as a background.
    cam.beginHUD();
    noLights();
    noTint();
    imageMode(CORNER);
    image(level6Plasma, 0, 0, width, height);
    noStroke();
    rectMode(CORNER);
    for (int y = height / 3; y < height; y += 8) {
      // depth is 0 at one third of the height and 1 at the bottom; the alpha of 120 * depth² gives
      // about 30 at two thirds of the height.
      float depth = constrain(((float)y / height - 0.33f) / 0.67f, 0, 1);
      fill(10, 16, 30, 120 * depth * depth);
      rect(0, y, width, 8);
    }
    drawLevel6Stars();
    cam.endHUD();
    popStyle();
  }

  public void drawLevel6Stars() {
    noStroke();
    ellipseMode(CENTER);
    // Travel is measured from the grid centre; the near layer shifts about three times faster than
    // the far one.
    float travelX = locX - lvl.gridWidth;
    float travelZ = locZ - lvl.gridDepth;
    for (int layer = 0; layer < 2; layer++) {
      int count = (layer == 0) ? 150 : 65;
      float parallax = (layer == 0) ? 0.00018f : 0.00055f;
      for (int i = 0; i < count; i++) {
        // The offset of 200 exceeds both counts, so the two layers never share a seed.
        int seed = i + layer * 200;
        float u = duskHash(seed, 901) - travelX * parallax;
        float v = duskHash(seed, 902) - travelZ * parallax * 0.35f;
        // Wrapping into [0,1) makes stars that drift off one edge come back on the other.
        u -= floor(u);
        v -= floor(v);
        float size = max(1.0f, height * ((layer == 0) ? 0.0012f : 0.0021f)) * (0.7f + duskHash(seed, 903) * 0.6f);
        float twinkle = 0.85f + 0.15f * sin(duskTime * 0.8f + seed * 2.3f);
        float brightness = ((layer == 0) ? 110 : 205) * twinkle;
        // Most stars are a pale blue-white; every fifth one is a warmer tint.
        int shade = (i % 5 == 0) ? 0xffffe2bd : 0xffdcebff;
        // Every fourth near star gets a glow four times its size at a tenth of its brightness.
        if (layer == 1 && i % 4 == 0) {
          fill(shade, brightness * 0.1f);
          ellipse(u * width, v * height, size * 4, size * 4);
        }
        fill(shade, brightness);
        ellipse(u * width, v * height, size, size);
      }
    }
  }

  public void createLevel6ObsidianTexture() {
    int size = 768;
    level6ObsidianTexture = createImage(size, size, RGB);
    level6ObsidianTexture.loadPixels();
    for (int z = 0; z < size; z++) {
      for (int x = 0; x < size; x++) {
        // Dividing by size - 1 puts the last pixel at u = 1, where the whole-period sines match
        // the first pixel.
        float u = x / (float)(size - 1);
        float v = z / (float)(size - 1);
        float a = u * TWO_PI;
        float b = v * TWO_PI;
        float fold = sin(a * 3.0f + sin(b * 2.0f) * 1.8f + cos(a - b) * 0.6f);
        float sheen = 0.5f + 0.5f * sin(a * 2.0f - b * 3.0f + fold * 2.0f);
        int oil = lerpColor(0xff304c59, 0xff653552, sheen);
        // pow(|fold|, 5) lifts the oily colour only near fold peaks.
        int c = lerpColor(0xff242033, oil, 0.28f + pow(abs(fold), 5.0f) * 0.48f);

        // Cells around jittered points on a wrapping 8x8 grid form the slabs.
        float px = u * 8.0f;
        float pz = v * 8.0f;
        int gx = floor(px);
        int gz = floor(pz);
        // 100 is larger than any squared distance to the 3x3 neighbouring points, so the first two
        // points tried always replace these values.
        float first = 100.0f;
        float second = 100.0f;
        float slab = 0.0f;
        float facetX = 0.0f;
        float facetZ = 0.0f;
        for (int dz = -1; dz <= 1; dz++) {
          for (int dx = -1; dx <= 1; dx++) {
            int cx = gx + dx;
            int cz = gz + dz;
            // Cell coordinates wrap modulo 8 (cx = -1 gives 7), so border cells reuse the points
            // of the opposite side and the texture tiles without seams.
            int key = ((cx % 8 + 8) % 8) + ((cz % 8 + 8) % 8) * 8;
            float sx = cx + 0.2f + duskHash(key, 1601) * 0.6f;
            float sz = cz + 0.2f + duskHash(key, 1602) * 0.6f;
            float dist = sq(px - sx) + sq(pz - sz);
            if (dist < first) {
              second = first;
              first = dist;
              slab = duskHash(key, 1603);
              facetX = px - sx;
              facetZ = pz - sz;
            } else if (dist < second) {
              second = dist;
            }
          }
        }
        // Fill and shining bands both use this shared distance field, so they touch exactly.
        float seam = sqrt(second) - sqrt(first);
        c = lerpColor(c, 0xff655174, slab * 0.13f);

        // Only the central pocket of some slabs gets a plasma sheen.
        if (slab > 0.84f) {
          // Nonzero only where first is below about 0.23 (shifted by fold), ramping to full over a
          // further 1/12.
          float pocket = constrain((0.23f - first + fold * 0.035f) * 12.0f, 0, 1);
          float crystal = 0.5f + 0.5f * sin(facetX * 19.0f + abs(facetZ) * 13.0f);
          int plasma = lerpColor(0xff327b89, 0xff9a528c, sheen);
          plasma = lerpColor(plasma, 0xff92a6bf, pow(crystal, 12.0f) * 0.45f);
          c = lerpColor(c, plasma, pocket * (0.65f + crystal * 0.25f));
        }

        // Within 0.018 of a cell border the colour fades into a dark crack, and from 0.018 to 0.04
        // a pale lip fades from full strength to zero over 0.022.
        if (seam < 0.018f) {
          c = lerpColor(0xff100f1b, c, seam / 0.018f);
        } else if (seam < 0.04f) {
          float lip = (1.0f - (seam - 0.018f) / 0.022f) * (0.25f + slab * 0.35f);
          c = lerpColor(c, 0xff9183ac, lip);
        }
        level6ObsidianTexture.pixels[z * size + x] = c;
      }
    }
    level6ObsidianTexture.updatePixels();
  }

  public void drawLevel6ObsidianGround(Block block) {
    if (level6ObsidianTexture == null) {
      createLevel6ObsidianTexture();
    }
    int ix = block.x + lvl.gridWidth;
    int iz = block.z + lvl.gridDepth;
    // Each block takes 1/32 of the texture, so the pattern repeats every 32 blocks; shifting by
    // the grid size keeps % non-negative for x ≥ -gridWidth.
    float u = (ix % 32) / 32.0f;
    float v = (iz % 32) / 32.0f;
    float step = 1.0f / 32.0f;
    float h = lvl.cubeSize * 0.5f;
    pushStyle();
    noStroke();
    textureMode(NORMAL);
    beginShape(QUADS);
    texture(level6ObsidianTexture);
    vertex(-h, block.y1 - block.y, -h, u, v);
    vertex(h, block.y2 - block.y, -h, u + step, v);
    vertex(h, block.y3 - block.y, h, u + step, v + step);
    vertex(-h, block.y4 - block.y, h, u, v + step);
    endShape();
    popStyle();
  }

}
