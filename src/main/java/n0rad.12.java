import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;

public class n0rad extends PApplet {

  int level = 0;
  Boolean waveAttack = false;
  PeasyCam cam;
  Level[] levels;
  float duskTime;
  PImage level8EclipseSky;
  PImage level8BasaltTexture;
  GameDifficulty gameDifficulty;
  PShape ring;
  int radius = 1540;


  enum GameDifficulty {EASY, REGULAR}


  public void createLevel7() {

    levels[7] = new Level();
    levels[7].cubeStyle = 6;
    levels[7].cubeSize = 40;
    levels[7].gridWidth = 144;
    levels[7].gridDepth = 144;
    levels[7].drawWidth = 32;
    levels[7].drawDepth = 32;
    levels[7].fallingBlocks = false;
    levels[7].blockFallChance = 10000000;
    levels[7].noiseOctaves = 4;
    levels[7].noiseFalloff = 0.5f;
    levels[7].noiseScale = 0.02f;
    levels[7].terrainHeightMultiplier = 400.0f;
    levels[7].terrainSubtractor = -500.0f;
    levels[7].water = true;
    levels[7].waterLevel = 200.0f;
    levels[7].waterWaveAmplitude = 1.8f;
    levels[7].waterWaveSpeed = 2;
    levels[7].showHealths = true;
    levels[7].showAnimals = true;

    levels[7].showAbductions = true;
    levels[7].uaps = 18;
    levels[7].skyhorses = 0;
    levels[7].cows = 0;
    levels[7].chickens = 0;
    levels[7].sheep = 0;
    levels[7].pigs = 0;
    // The non-REGULAR difficulty gets more whales and frogs here.
    levels[7].whales = gameDifficulty == GameDifficulty.REGULAR ? 28 : 36;
    levels[7].frogs = gameDifficulty == GameDifficulty.REGULAR ? 18 : 24;
    levels[7].airplanes = 0;
    levels[7].reverseRain = true;
    levels[7].clouds = false;
    levels[7].healths = gameDifficulty == GameDifficulty.REGULAR ? 4 : 8;
    levels[7].freezes = gameDifficulty == GameDifficulty.REGULAR ? 0 : 1;
    levels[7].freezeTime = 15;
    levels[7].healthsValue = 25;
    levels[7].emptyBlocks = 0;
    levels[7].heavingGround = false;
    levels[7].flatGround = false;
    levels[7].stickToGround = false;
    levels[7].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.05f : 0.03f;
    levels[7].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.08f : 0.06f;

    levels[7].bulletSpeed = 300;
    levels[7].bulletDamage = 75;
    levels[7].bulletDamageVariation = 20;

    levels[7].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 250 : 100;
    levels[7].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 450 : 300;

    levels[7].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 2.0f : 1.8f;
    levels[7].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 2.5f : 2.3f;
    levels[7].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 7 : 5;

    levels[7].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 8 : 10;
    levels[7].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 14 : 18;

    levels[7].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 3 : 5;
    levels[7].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 3 : 2;

    levels[7].uapAlarmBoxBack = -500;
    levels[7].uapAlarmBoxLeft = -800;
    levels[7].uapAlarmBoxRight = 800;
    levels[7].uapAlarmBoxFront = 1200;
    levels[7].uapAlarmBoxTop = -200;
    levels[7].uapAlarmBoxBottom = 200;

    levels[7].lightingRegular = false;
    levels[7].lightingAmbient = false;
    levels[7].lightingPointed = false;
    levels[7].lightingDirectional = false;
    levels[7].lightingSpot = false;

    levels[7].ambientR = 32;
    levels[7].ambientG = 32;
    levels[7].ambientB = 32;

    levels[7].pointR = 255;
    levels[7].pointG = 0;
    levels[7].pointB = 0;

    levels[7].directionalR = 0;
    levels[7].directionalG = 0;
    levels[7].directionalB = 255;

    levels[7].drawBg = false;
    levels[7].bgColor = 0xFF000024;
    levels[7].backgroundImage = "";
    levels[7].songFile = "level7.mp3";
    levels[7].altWeaponTempIncreasePerShot = 9;
    levels[7].oneInWhatChanceOfMisfiringRapidBullet = 3;
    levels[7].bossSpeed = 0.080f;
    levels[7].bossBulletSpeed = 120;
    levels[7].bossBulletDamage = 10;
    levels[7].bossMissileDamage = 12;
    levels[7].bossHealthLossPerHit = 12;
    levels[7].bossHealth = 300;

    levels[7].bossDecisionCounterMin = 2;
    levels[7].bossDecisionCounterMax = 7;

    levels[7].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[7].bossOneInWhatChanceOfMissingShot = 3;
    levels[7].bossOneInWhatChanceOfSpecialAttack = 5;
  }

  public boolean isReverseStormLevel() {
    // This is true only on level 7 outside a wave attack.
    if (waveAttack == false && level == 7) {
      return true;
    } else {
      return false;
    }
  }

  public void drawLevel7Atmosphere() {
    pushStyle();
    // Drawing inside the HUD block puts the sky in screen space, unaffected by the camera.
    cam.beginHUD();
    noLights();
    noStroke();
    rectMode(CORNER);
    ellipseMode(CENTER);

    // The gradient is drawn in 8-pixel bands. The 0.80 exponent shifts the blend toward the
    // lighter colour sooner.
    for (int y = 0; y < height; y += 8) {
      float t = pow((float) y / height, 0.80f);
      fill(lerpColor(0xFF21465F, 0xFFA3C4C9, t));
      rect(0, y, width, 8);
    }

    drawLevel7Sun();
    drawReverseStormSky();
    cam.endHUD();
    popStyle();
  }

  public void drawReverseStormSky() {
    for (int ray = 0; ray < 5; ray++) {
      float raySeed = 0.10f + ray * 0.22f + sin(duskTime * 0.07f + ray) * 0.025f;
      // Shafts are drawn widest first at alpha 4. The overlapping quads stack toward a brighter
      // core.
      for (int shaft = 5; shaft > 0; shaft--) {
        fill(126, 217, 211, 4);
        quad((raySeed - shaft * 0.012f) * width, height * 0.24f,
             (raySeed + shaft * 0.012f) * width, height * 0.24f,
             (raySeed + shaft * 0.028f) * width, height * 0.86f,
             (raySeed - shaft * 0.028f) * width, height * 0.86f);
      }
    }

    // Drifting cloud bank.
    for (int i = 0; i < 16; i++) {
      // Adding 100 before the modulo keeps the operand positive while duskTime * 0.002 stays below
      // 100. Java's % keeps the sign of a negative operand, so clouds would then leave the
      // -0.4..1.4 wrap range.
      float x = (duskHash(i, 720) * 1.8f - duskTime * 0.002f + 100) % 1.8f - 0.4f;
      float y = 0.17f + duskHash(i, 721) * 0.35f;
      float c = duskHash(i, 723);
      drawLateCloud(x, y, 0.38f + duskHash(i, 722) * 0.35f, 0.12f, i, lerpColor(0xFF567C8D, 0xFFE4D8B9, c), 95);
    }

    // The sea is drawn after the cloud bank and before the rain, so the rain streaks appear over
    // it.
    drawStormSeaHorizon();

    // Rising rain streaks.
    strokeWeight(1);
    for (int i = 0; i < 90; i++) {
      float h = duskHash(i, 725);
      float driftY = duskTime * (0.018f + duskHash(i, 726) * 0.018f);
      // The cycle runs over 0..1 for non-negative duskTime. Each streak gets its own speed and
      // phase from its hash, so streaks do not move in step.
      float cycle = (h + driftY) % 1.0f;
      float x = (duskHash(i, 727) + sin(cycle * 5 + i) * 0.007f) * width;
      // The streak rises from 83% to 17% of the height as the cycle goes from 0 to 1, which is why
      // the rain looks reversed.
      float y = (0.83f - cycle * 0.66f) * height;
      // Alpha is sin(cycle * PI), so it is 0 at both ends of the path and 65 at mid-cycle. Streaks
      // fade in and out instead of popping when they wrap.
      stroke(162, 228, 223, sin(cycle * PI) * 65);
      line(x, y, x + 1, y - height * 0.008f);
    }
    noStroke();
  }

  public void drawStormSeaHorizon() {
    float horizonY = height * 0.79f;
    noStroke();
    for (int y = (int) horizonY; y < height; y += 4) {
      float t = constrain((y - horizonY) / (float) (height - horizonY), 0, 1);
      fill(lerpColor(0xFFA3C4C9, 0xFF305B70, sqrt(t)));
      rect(0, y, width, 4);
    }

    strokeWeight(1);
    for (int i = 0; i < 36; i++) {
      float t = (i + 1) / 37.0f;
      // Squaring t bunches the lines near the horizon. For example, i = 0 gives t of about 0.027
      // and sits almost on the horizon.
      float y = horizonY + t * t * (height - horizonY);
      float driftX = duskTime * 0.004f * (0.30f + t);
      // x wraps over -0.2..1.2 of the width, so wave lines slide in and out off-screen. Lower
      // lines (larger t) drift faster.
      float x = ((duskHash(i, 770) + driftX) % 1.4f - 0.2f) * width;
      float len = width * (0.035f + t * 0.13f);
      stroke(155, 198, 205, 12 + 22 * t);
      line(x, y, x + len, y);
    }
    drawLevel7SunReflection(horizonY);
    noStroke();
  }

  public void drawLevel7Sun() {
    float x = width * 0.32f;
    float y = height * 0.33f;
    float r = height * 0.095f;
    noStroke();
    // Forty halos at alpha 3, largest first, build a soft glow that thickens toward the sun.
    for (int i = 40; i > 0; i--) {
      float gr = r * (2.0f + i * 0.12f);
      fill(255, 207, 116, 3);
      ellipse(x, y, gr, gr);
    }
    for (int i = 0; i < 18; i++) {
      float a = i * TWO_PI / 18.0f + duskTime * 0.006f;
      float len = r * (2.5f + sin(i * 4.7f) * 0.5f);
      beginShape(TRIANGLES);
      fill(255, 229, 164, 22);
      vertex(x + cos(a - 0.07f) * r, y + sin(a - 0.07f) * r);
      vertex(x + cos(a + 0.07f) * r, y + sin(a + 0.07f) * r);
      // The tip vertex has zero alpha, so each ray fades out along its length.
      fill(255, 225, 150, 0);
      vertex(x + cos(a) * len, y + sin(a) * len);
      endShape();
    }
    for (int i = 8; i > 0; i--) {
      fill(255, 227, 160, 16);
      float gr = r * 2.0f + i * height * 0.0018f;
      ellipse(x, y, gr, gr);
    }
    // Discs go from the outer edge inward. t squared keeps most of the disc near the warm edge
    // colour and whitens only the centre.
    for (int i = 32; i > 0; i--) {
      float t = i / 32.0f;
      fill(lerpColor(0xFFFFFFF3, 0xFFFFE3A0, t * t));
      ellipse(x, y, r * 2 * t, r * 2 * t);
    }
  }

  public void drawLevel7SunReflection(float horizonY) {
    noStroke();
    for (int i = 0; i < 48; i++) {
      float t = i / 48.0f;
      float y = horizonY + t * t * (height - horizonY);
      float w = width * (0.015f + t * 0.12f) * (0.65f + 0.20f * sin(i * 2.3f + duskTime * 1.2f));
      float x = width * 0.32f + sin(i * 2.3f + duskTime * 1.2f) * width * 0.009f * t;
      // 0x2D is 45. Alpha falls to about 16 at the bottom of the sea.
      fill(255, 229, 159, 0x2D * (1 - t * 0.65f));
      ellipse(x, y, w, height * (0.0015f + t * 0.0020f));
    }
  }

  public void createLevel8() {

    levels[8] = new Level();
    levels[8].fallingBlocks = true;
    levels[8].blockFallChance = 8500;
    levels[8].noiseOctaves = 4;
    levels[8].noiseFalloff = 0.5f;
    levels[8].noiseScale = 0.02f;
    levels[8].terrainHeightMultiplier = 525.0f;
    levels[8].terrainSubtractor = -225.0f;
    levels[8].showHealths = true;
    levels[8].showAnimals = true;
    levels[8].showAbductions = true;
    levels[8].uaps = 50;
    levels[8].skyhorses = 0;
    levels[8].cows = gameDifficulty == GameDifficulty.REGULAR ? 35 : 38;
    levels[8].chickens = gameDifficulty == GameDifficulty.REGULAR ? 35 : 38;
    levels[8].sheep = gameDifficulty == GameDifficulty.REGULAR ? 35 : 38;
    levels[8].pigs = gameDifficulty == GameDifficulty.REGULAR ? 4 : 6;
    levels[8].whales = 0;
    levels[8].frogs = 0;
    levels[8].airplanes = 0;
    levels[8].reverseRain = false;
    levels[8].clouds = false;
    levels[8].cubeSize = 40;
    levels[8].cubeStyle = 1;
    levels[8].gridWidth = 144;
    levels[8].gridDepth = 144;
    levels[8].drawWidth = 32;
    levels[8].drawDepth = 32;
    levels[8].healths = gameDifficulty == GameDifficulty.REGULAR ? 4 : 8;
    levels[8].freezes = gameDifficulty == GameDifficulty.REGULAR ? 0 : 1;
    levels[8].freezeTime = 15;
    levels[8].healthsValue = 25;
    levels[8].emptyBlocks = 0;
    levels[8].heavingGround = false;
    levels[8].flatGround = false;
    levels[8].stickToGround = false;

    // Lighting for the eclipse sky.
    levels[8].lightingRegular = false;
    levels[8].lightingAmbient = true;
    levels[8].lightingPointed = true;
    levels[8].lightingDirectional = true;
    levels[8].lightingSpot = true;
    levels[8].ambientR = 100;
    levels[8].ambientG = 105;
    levels[8].ambientB = 125;
    levels[8].pointR = 210;
    levels[8].pointG = 95;
    levels[8].pointB = 65;
    levels[8].directionalR = 85;
    levels[8].directionalG = 105;
    levels[8].directionalB = 175;
    levels[8].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.05f : 0.03f;
    levels[8].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.08f : 0.06f;
    levels[8].bulletSpeed = 300;
    levels[8].bulletDamage = 75;
    levels[8].bulletDamageVariation = 20;
    levels[8].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 300 : 200;
    levels[8].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 400 : 350;
    levels[8].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.0f : 0.6f;

    levels[8].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.45f : 1.0f;
    levels[8].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 12 : 11;

    levels[8].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 6 : 7;
    levels[8].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 8 : 9;

    levels[8].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 2 : 3;
    levels[8].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 3 : 2;
    levels[8].uapAlarmBoxBack = -500;
    levels[8].uapAlarmBoxLeft = -600;
    levels[8].uapAlarmBoxRight = 600;
    levels[8].uapAlarmBoxFront = 1200;
    levels[8].uapAlarmBoxTop = -200;
    levels[8].uapAlarmBoxBottom = 200;
    levels[8].bgColor = 0xFF000000;
    levels[8].water = false;
    levels[8].waterWaveAmplitude = 1.5f;
    levels[8].waterWaveSpeed = 2;
    levels[8].waterLevel = 220.0f;

    levels[8].drawBg = false;
    levels[8].backgroundImage = "";
    levels[8].songFile = "level8.mp3";
    levels[8].altWeaponTempIncreasePerShot = 9;
    levels[8].oneInWhatChanceOfMisfiringRapidBullet = 3;

    levels[8].bossSpeed = 0.080f;
    levels[8].bossBulletSpeed = 120;
    levels[8].bossBulletDamage = 10;
    levels[8].bossMissileDamage = 12;
    levels[8].bossHealthLossPerHit = 12;
    levels[8].bossHealth = 300;
    levels[8].bossDecisionCounterMin = 2;
    levels[8].bossDecisionCounterMax = 7;
    levels[8].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[8].bossOneInWhatChanceOfMissingShot = 3;
    levels[8].bossOneInWhatChanceOfSpecialAttack = 5;
  }

  public boolean isPandemoniumLevel() {
    // This is true only on level 8 outside a wave attack.
    if (waveAttack == false && level == 8) {
      return true;
    } else {
      return false;
    }
  }

  public void createLevel8EclipseSky() {
    // Pre-renders the eclipse backdrop for level 8.
    int skyW = 960;
    int skyH = 540;
    level8EclipseSky = createImage(skyW, skyH, RGB);
    level8EclipseSky.loadPixels();

    for (int y = 0; y < skyH; y++) {
      for (int x = 0; x < skyW; x++) {
        float u = x / (float) (skyW - 1);
        float v = y / (float) (skyH - 1);
        float horizon = pow(constrain(v / 0.78f, 0, 1), 1.5f);
        int c = lerpColor(0xFF080E1D, 0xFF867876, horizon);

        float moonX = 0.39f;
        float moonY = 0.275f;
        // Scaling by skyW / skyH (960 / 540, about 1.78) makes distance isotropic in pixels, so
        // the moon and glow come out round, not stretched.
        float dx = (u - moonX) * skyW / skyH;
        float dy = v - moonY;
        float dist = sqrt(dx * dx + dy * dy);
        float moonR = 0.155f;
        float rimAngle = atan2(dy, dx);
        float rimWobble = 1 + 0.10f * sin(rimAngle * 3 + 0.5f) + 0.05f * sin(rimAngle * 7);
        // Inside the moon the max() clamps the distance to 0, so the glow is 1. Outside it decays
        // with a rim-wobbled length, which makes the corona uneven.
        float glow = exp(-max(0, dist - moonR) / (0.042f * rimWobble));
        float broadGlow = exp(-max(0, dist - moonR) / 0.12f) * 0.13f;
        glow = constrain(glow * 0.58f + broadGlow, 0, 0.85f);
        c = lerpColor(c, 0xFFB08060, glow);

        // This peaks only where dist equals moonR and gives a bright ring about 0.0025 units
        // thick.
        float chromatic = exp(-abs(dist - moonR) / 0.0025f);
        // The flare sits up and to the right of the moon centre; negative dy is toward the top of
        // the image.
        float flare = exp(-sq((dx - moonR * 0.72f) / 0.015f) - sq((dy + moonR * 0.69f) / 0.018f));
        c = lerpColor(c, 0xFFF5D8AC, constrain(chromatic * 0.82f + flare * 0.60f, 0, 1));

        // This is 1 inside moonR - 0.0015 and 0 outside moonR. It is applied after the glow and
        // ring, so the dark disc covers their inner part. Moving it earlier would let glow show
        // through the moon.
        float eclipseMask = constrain((moonR - dist) / 0.0015f, 0, 1);
        c = lerpColor(c, 0xFF090E19, eclipseMask);

        float horizonGlow = exp(-sq((v - 0.66f) / 0.15f)) * 0.16f;
        c = lerpColor(c, 0xFFB4A08C, horizonGlow);
        level8EclipseSky.pixels[y * skyW + x] = c;
      }
    }
    level8EclipseSky.updatePixels();
  }

  public void drawLevel8Atmosphere() {
    // The sky is built once on first use and reused on every later frame.
    if (level8EclipseSky == null) {
      createLevel8EclipseSky();
    }

    pushStyle();
    cam.beginHUD();
    noLights();
    noStroke();
    noTint();
    imageMode(CORNER);
    // Taking the larger ratio makes the sky cover the whole screen and crop the overflow, centred.
    // For example, at 1280x1024 the scale is about 1.896. That gives an image about 1820 wide
    // drawn at x of about -270.
    float skyScale = max(width / 960.0f, height / 540.0f);
    // 960 and 540 must match skyW and skyH in createLevel8EclipseSky.
    image(level8EclipseSky, (width - 960 * skyScale) * 0.5f, (height - 540 * skyScale) * 0.5f, 960 * skyScale, 540 * skyScale);
    for (int i = 0; i < 3; i++) {
      float drift = sin(duskTime * 0.018f + i * 2) * 0.035f;
      drawLateCloud(0.19f + i * 0.34f + drift, 0.62f + i * 0.027f, 0.85f, 0.10f, 810 + i, 0xFF3E4354, 32);
    }
    cam.endHUD();
    popStyle();
  }

  public void createLevel8BasaltTexture() {
    int tw = 512;
    int th = 640;
    level8BasaltTexture = createImage(tw, th, RGB);
    level8BasaltTexture.loadPixels();

    for (int y = 0; y < th; y++) {
      for (int x = 0; x < tw; x++) {
        // u reaches exactly TWO_PI at x = tw - 1, so the last column repeats column 0. This makes
        // the texture wrap seamlessly around the columns.
        float u = TWO_PI * x / (float) (tw - 1);
        // Taking the modulo by tw - 1 makes grain at column 511 and row 511 equal to grain at 0,
        // matching the trig wrap. Rows from tw onward use y directly, so their hash never collides
        // with the top section.
        float grain = duskHash(x % (tw - 1), y < tw ? y % (tw - 1) : y);
        int c;

        // Rows 0..511 form the top face of the texture, and rows 512..639 form a 128-row front
        // band.
        if (y < tw) {
          float v = TWO_PI * y / (float) (tw - 1);
          float columns = sin(u * 3.0f + sin(v * 2.0f)) + 0.40f * sin(v * 7.0f - u * 2.0f);
          float coffinBand = 0.5f + 0.5f * sin(u * 2.0f - v + columns);
          float facets = sin(u * 41.0f + sin(v * 29.0f)) * sin(v * 37.0f + cos(u * 23.0f));
          c = lerpColor(0xFF505360, 0xFF7C7C84, constrain(coffinBand * 0.50f + grain * 0.12f + facets * 0.035f, 0, 1));

          float fault = abs(sin(u * 4.0f + v * 3.0f + columns * 1.4f));
          float secondFault = abs(sin(v * 5.0f - u * 2.0f + 0.8f * sin(u * 5.0f + v)));
          // A pixel counts as a crack when it is near a zero of either fault wave. The +0.025
          // makes the second fault set thinner.
          float crack = min(fault, secondFault + 0.025f);
          // Below 0.045 the crack is darkened or tinted toward ember. Between 0.045 and 0.09 it
          // gets a pale edge whose weight falls from 0.09 to 0.
          if (crack < 0.045f) {
            float emberBias = constrain((sin(u * 3.0f - v * 2.0f) - 0.35f) * 1.6f, 0, 1);
            c = lerpColor(c, lerpColor(0xFF383B46, 0xFFA07F64, emberBias), 0.45f);
          } else if (crack < 0.09f) {
            c = lerpColor(c, 0xFFA29C94, (0.09f - crack) * 2.0f);
          }
        } else {
          // front runs from 0 at row 512 to 1 at row 639, so the denominator is 127.
          float front = (y - tw) / (float) (th - tw - 1);
          float ledge = sin(front * 43.0f + 0.75f * sin(u * 3.0f) + 0.20f * sin(u * 11.0f));
          c = lerpColor(0xFF30313C, 0xFF776158, 0.25f + 0.35f * ledge + grain * 0.22f);
          if (abs(ledge) < 0.10f) {
            c = lerpColor(c, 0xFFAD8D71, 0.28f);
          }
          // The first 4.5% of the front band gets a fading highlight where it meets the top face.
          if (front < 0.045f) {
            c = lerpColor(c, 0xFFABA399, (1.0f - front / 0.045f) * 0.55f);
          }
          // The front band darkens steadily toward its bottom edge, by up to 25%.
          c = lerpColor(c, 0xFF252631, front * 0.25f);
        }

        level8BasaltTexture.pixels[y * tw + x] = c;
      }
    }
    level8BasaltTexture.updatePixels();
  }
}
