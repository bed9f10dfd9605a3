import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

public class n0rad extends PApplet {

    /**
     * waveAttack is a boxed Boolean that the level checks negate, so it must never be null. level
     * selects which levels entry those checks test.
     */
    int level = 0; Boolean waveAttack = false; PeasyCam cam; n0rad.Level[] levels; n0rad.Level lvl;

    PFont gameFont;
    float duskTime;

    PShape openSkyDome;

    PShape openSkyCloudBanks;
    PShape openSkyRidges;

    /**
     * Indexed [z][x], with one more entry per axis than there are blocks, because the colours sit
     * on block corners.
     */
    int[][] openSkyGroundColors;

    PImage openSkyGroundTexture;
   
    PImage beachSandTexture;
   
   
 
   PImage background = new PImage();
    int blockWidthMax; int blockDepthMax;

 
    enum GameDifficulty { EASY, REGULAR }
    GameDifficulty gameDifficulty;
    // Tint colour for tractor-beamed blocks
    int spazR; int spazG; int spazB;

    /**
     * Replaces slot 4 of levels, which must already exist. Every gameDifficulty ternary is
     * evaluated here, so gameDifficulty must be set before this runs. Each ternary gives the
     * REGULAR value first and the EASY value second.
     */
    public void createLevel4() {
    levels[4] = new Level();
    levels[4].fallingBlocks = false; levels[4].blockFallChance = 100; levels[4].noiseOctaves = 4; levels[4].noiseFalloff = .5F; levels[4].showHealths = true; levels[4].showAnimals = false; levels[4].showAbductions = true; levels[4].uaps = 12; levels[4].skyhorses = 36; levels[4].cows = 15; levels[4].chickens = 15; levels[4].sheep = 15; levels[4].pigs = 0; levels[4].whales = 0; levels[4].frogs = 0; levels[4].airplanes = 0; levels[4].reverseRain = false; levels[4].clouds = true; levels[4].cubeSize = 40; levels[4].cubeStyle = 2; levels[4].gridWidth = 144; levels[4].gridDepth = 144; levels[4].drawWidth = 32; levels[4].drawDepth = 32; levels[4].emptyBlocks = 0; levels[4].heavingGround = false; levels[4].flatGround = false; levels[4].stickToGround = false; levels[4].terrainHeightMultiplier = 275; levels[4].terrainSubtractor = -225; levels[4].noiseScale = .02F;
    levels[4].healths = gameDifficulty == GameDifficulty.REGULAR ? 12 : 16; levels[4].freezes = gameDifficulty == GameDifficulty.REGULAR ? 0 : 0; levels[4].freezeTime = 30; levels[4].healthsValue = 25; levels[4].waterLevel = 150;
    levels[4].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .05F : .05F; levels[4].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .08F : .08F; levels[4].bulletSpeed = 300; levels[4].bulletDamage = 75; levels[4].bulletDamageVariation = 20;
    levels[4].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 200 : 150; levels[4].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 400 : 300; levels[4].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? .6F : .7F; levels[4].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? .8F : .9F; levels[4].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 15 : 12; levels[4].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 4 : 6; levels[4].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 6 : 8; levels[4].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 3 : 5; levels[4].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 3 : 3;
    levels[4].uapAlarmBoxBack = -600;
    levels[4].uapAlarmBoxLeft = -600;
    levels[4].uapAlarmBoxRight = 600;
    levels[4].uapAlarmBoxFront = 1300;
    levels[4].uapAlarmBoxTop = -200;
    levels[4].uapAlarmBoxBottom = 200;
    levels[4].lightingRegular = false; levels[4].lightingAmbient = false; levels[4].lightingPointed = false; levels[4].lightingDirectional = false; levels[4].lightingSpot = false; levels[4].ambientR = 32; levels[4].ambientG = 32; levels[4].ambientB = 32; levels[4].pointR = 255; levels[4].pointG = 0; levels[4].pointB = 0; levels[4].directionalR = 0; levels[4].directionalG = 0; levels[4].directionalB = 255;
    levels[4].bgColor = 0xFF00A0FF; levels[4].water = false; levels[4].waterWaveAmplitude = 1; levels[4].waterWaveSpeed = 2; levels[4].drawBg = false; levels[4].backgroundImage = "";
    levels[4].songFile = "level4.mp3"; levels[4].altWeaponTempIncreasePerShot = 9; levels[4].oneInWhatChanceOfMisfiringRapidBullet = 3; levels[4].bossSpeed = .08F; levels[4].bossBulletSpeed = 120; levels[4].bossBulletDamage = 10; levels[4].bossMissileDamage = 12; levels[4].bossHealthLossPerHit = 12; levels[4].bossHealth = 300; levels[4].bossDecisionCounterMin = 2; levels[4].bossDecisionCounterMax = 7; levels[4].bossOneInWhatChanceOfDecidingToFire = 6; levels[4].bossOneInWhatChanceOfMissingShot = 3; levels[4].bossOneInWhatChanceOfSpecialAttack = 5;
    }

    // Level 4 outside wave-attack mode uses the open-sky look.
    public boolean isOpenSkyLevel() { if (!waveAttack && level == 4) { return true; } return false; }

    /**
     * Works on a copy from get(), so the camera's own modelview is left unchanged.
     */
    public PMatrix3D openSkyView(PMatrix3D cameraView) {
        PMatrix3D view = cameraView.get();
        view.m23 = 0;

        // Drop the translation so only the camera's rotation remains.
        view.m13 = 0;
        view.m03 = 0;
        return view;
    }

    /**
     * Inverse of the dome's u mapping: u = 0 gives -30°, 0.5 the horizon, 1 gives +30°. Negative
     * latitude means negative y, which is up on screen, so small u sits high.
     */
    public float openSkyLatitude(float u) {
        // Maps a vertical screen fraction (0..1) to a latitude on the sky sphere.
        return atan((u - .5F) * 2 * tan(PI / 6));
    }

    /**
     * Emits a point on the unit sphere. Longitude 0 at latitude 0 lands on (0, 0, -1).
     */
    public void openSkyVertex(PShape shape, float longitude, float latitude) {
        float cosLatitude = cos(latitude);
        shape.vertex(sin(longitude) * cosLatitude, sin(latitude), -cos(longitude) * cosLatitude);
    }

    public void createOpenSkyDome() {
        openSkyDome = createShape(); openSkyDome.beginShape(QUADS); openSkyDome.noStroke();
        // 64 × 128 quads of four vertices each give 32,768 vertices, built once.
        int quadsLongitude = 128; int quadsLatitude = 64;
        for (int i = 0; i < quadsLatitude; i++) {
            for (int j = 0; j < quadsLongitude; j++) {
                for (int k = 0; k < 4; k++) {
                    // k walks the corners (i, j), (i, j+1), (i+1, j+1), (i+1, j) in order round
                    // the cell, so the quad does not cross itself.
                    int latitudeCell = i + (k >= 2 ? 1 : 0);
                    int longitudeCell = j + (k == 1 || k == 2 ? 1 : 0);
                    float latitude = -HALF_PI + PI * latitudeCell / quadsLatitude;
                    float longitude = -PI + TWO_PI * longitudeCell / quadsLongitude;
                    float horizontal = tan(latitude);
                    // This reverses openSkyLatitude. Anything beyond ±30° is clamped, so the top
                    // cap is solid zenith colour and the bottom cap solid bottom colour.
                    float u = constrain(.5F + horizontal / (2 * tan(PI / 6)), 0, 1);
                    // Pins the pole rows to the gradient ends instead of relying on tan's float
                    // result at ±HALF_PI.
                    if (i == 0 && k < 2) u = 0;
                    if (i == quadsLatitude - 1 && k >= 2) u = 1;
                    // The horizon colour stop at u = .62 falls about 7.9° below the horizon.
                    int c;
                    // Two-stop gradient: zenith colour to horizon colour, then horizon colour to bottom colour.
                    if (u < .62F) c = lerpColor(0xFF285C94, 0xFFBCDDE7, u / .62F);
                    else c = lerpColor(0xFFBCDDE7, 0xFFE9E9DA, (u - .62F) / .38F);
                    openSkyDome.fill(c);
                    openSkyVertex(openSkyDome, longitude, latitude);
                }
            }
        }
        openSkyDome.endShape();

        // Faint elliptical cloud patches on the sky sphere, each built from four layered triangle fans.
        openSkyCloudBanks = createShape();
        openSkyCloudBanks.beginShape(TRIANGLES);
        openSkyCloudBanks.noStroke();
        openSkyCloudBanks.fill(247, 247, 235, 13);
        // 24 patches spaced 15° apart in longitude; the hash gives each one its own height.
        for (int i = 0; i < 24; i++) {
            float longitude = -PI + TWO_PI * i / 24;
            float latitude = openSkyLatitude(.41F + duskHash(i, 632) * .25F);
            // The largest layer is drawn first. With alpha 13 and depth testing off, the smaller
            // layers stack over it, so each patch is densest at its centre.
            for (int layer = 3; layer >= 0; layer--) {
                // radius is in longitude radians, about 0.25 for layer 0 and 0.38 for layer 3.
                // latitudeRadius is only about 0.014 to 0.039, so the patches are wide, flat
                // streaks.
                float radius = (.24F + layer * .042F) * 1280 / (360 / tan(PI / 6)) * .5F;
                float latitudeRadius = (.025F + layer * .014F) * tan(PI / 6);
                for (int j = 0; j < 48; j++) {
                    // One triangle from the patch centre to two neighbouring rim points.
                    openSkyVertex(openSkyCloudBanks, longitude, latitude);
                    // end 0 and 1 pick neighbouring rim points. At j = 47 the second one reaches
                    // TWO_PI, which closes the fan.
                    for (int end = 0; end < 2; end++) {
                        float angle = TWO_PI * (j + end) / 48;
                        openSkyVertex(openSkyCloudBanks, longitude + cos(angle) * radius,
                            latitude + sin(angle) * latitudeRadius);
                    }
                }
            }
        }
        openSkyCloudBanks.endShape();

        // Three layers of distant hill silhouettes around the horizon.
        openSkyRidges = createShape();
        openSkyRidges.beginShape(QUADS);
        openSkyRidges.noStroke();
        int segments = 256;
        for (int layer = 0; layer < 3; layer++) {
            // The colour steps by layer / 3, so the last layer gets only two thirds of the way to
            // the darker colour. Later layers sit lower and are drawn over earlier ones.
            openSkyRidges.fill(lerpColor(0xFFAFC9CF, 0xFF809CA9, layer / 3.0F));
            for (int i = 0; i < segments; i++) {
                for (int k = 0; k < 4; k++) {
                    int longitudeCell = i + (k == 1 || k == 2 ? 1 : 0);
                    float longitude = -PI + TWO_PI * longitudeCell / segments;
                    // The frequencies 6 and 15 are whole numbers, so the wave matches at -PI and
                    // PI and leaves no seam. At the base value .75 the ridge top lies about 16°
                    // below the horizon.
                    float ridge = .75F + layer * .045F - .035F * sin(longitude * 6 + 6 + layer * 3) -
                        .013F * sin(longitude * 15 + 15.5F + layer);
                    // The lower corners go straight down to HALF_PI, so each ridge fills
                    // everything beneath its outline.
                    float latitude = k < 2 ? openSkyLatitude(ridge) : HALF_PI;
                    openSkyVertex(openSkyRidges, longitude, latitude);
                }
            }
        }
        openSkyRidges.endShape();
    }

    public void drawOpenSky() {
        // The first call builds the dome, clouds and ridges together.
        if (openSkyDome == null) createOpenSkyDome();
        // Needs an OpenGL renderer such as P3D; any other renderer fails this cast.
        PGraphicsOpenGL graphics = (PGraphicsOpenGL) g;
        PMatrix3D skyView = openSkyView(graphics.modelview);
        // A null result skips the sun. Otherwise x and y are the screen position and z is the disc
        // radius in pixels.
        PVector sun = distantSkyPlacement(skyView, graphics.projection, width, height,
            -345.6F, -158.4F, 16.56F);
        pushStyle();
        // With depth testing off, the sky, drawn at radius height, never hides or clips the scene
        // drawn after it.
        noLights(); noStroke(); hint(DISABLE_DEPTH_TEST);

        // Rotation-only view: the sky turns with the camera but does not move with it.
        pushMatrix(); setMatrix(skyView); scale(height); shape(openSkyDome); popMatrix();
        
        // The sun and its glow are drawn in screen space.
        cam.beginHUD();
        ellipseMode(CENTER);
        
        if (sun != null) {
            // 18 faint rings are drawn largest first, the outermost about 24.3 × sun.z wide. Each
            // adds alpha 3, so the glow builds toward the centre.
            for (int i = 18; i >= 1; i--) {
                fill(255, 244, 215, 3); float d = sun.z * i * 1.347826F;
                ellipse(sun.x, sun.y, d, d);
            }
            fill(255, 249, 229, 155); ellipse(sun.x, sun.y, sun.z * 2, sun.z * 2);
        }
        cam.endHUD();
        
        // cam.endHUD() turns depth testing back on, so it is switched off again before the clouds
        // and ridges.
        hint(DISABLE_DEPTH_TEST);
        pushMatrix(); setMatrix(skyView); scale(height);
        // Clouds drift slowly about the vertical axis.
        pushMatrix(); rotateY(-duskTime * .003F); shape(openSkyCloudBanks); popMatrix();
        
        // The ridges come last so they cover the sun and clouds near the horizon.
        shape(openSkyRidges);
        popMatrix(); hint(ENABLE_DEPTH_TEST); popStyle();
    }

		// Precomputes a noise-based ground colour for every grid corner.
		public void createOpenSkyGroundColors() {
        // blockWidthMax and blockDepthMax must be set first. openSkyGroundVertex reads index x + 1
        // and z + 1, which must stay within these bounds.
        openSkyGroundColors = new int[blockDepthMax + 1][blockWidthMax + 1];
        for (int z = 0; z <= blockDepthMax; z++) {
            for (int x = 0; x <= blockWidthMax; x++) {
                float lightLevel = noise(x * .1F, z * .1F);
                // Noise from .25 to .75 spans the three colours; .5 gives exactly the middle one,
                // and values outside are clamped.
                float t = constrain((lightLevel - .25F) / .5F, 0, 1);
                openSkyGroundColors[z][x] = t < .5F
                    ? lerpColor(0xFF657562, 0xFF999780, t * 2)
                    : lerpColor(0xFF999780, 0xFFC7B69B, (t - .5F) * 2);
            }
        }
    }

    public void createOpenSkyGroundTexture() {
        openSkyGroundTexture = createImage(128, 128, RGB);
        openSkyGroundTexture.loadPixels();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                // Dividing by 127 maps columns 0 and 127 to 0 and TWO_PI, so opposite edges match
                // and the texture tiles.
                float fx = TWO_PI * x / 127.0F;
                float fz = TWO_PI * y / 127.0F;
                float broad = sin(fx + .6F * sin(fz)) * cos(fz * 2 + .4F * cos(fx));
                float grain = sin(fx * 13 + sin(fz * 7)) * cos(fz * 11 + sin(fx * 5));
                // 237 ± 11 ± 4 keeps every shade between 222 and 252.
                int shade = round(237 + broad * 11 + grain * 4);
                openSkyGroundTexture.pixels[y * 128 + x] = color(shade);
            }
        }
        openSkyGroundTexture.updatePixels();
    }

    /**
     * openSkyGroundColors must already exist; only the texture is created lazily here.
     */
    public void drawOpenSkyGround(Block b) {
        if (openSkyGroundTexture == null) createOpenSkyGroundTexture();
        // Adding the grid size turns block coordinates into array indices. x % 8 stays
        // non-negative only while x does.
        int x = b.x + lvl.gridWidth; int z = b.z + lvl.gridDepth;
        // The texture repeats every 8 blocks, each block taking an eighth: x = 13 gives u from
        // .625 to .75.
        float u = x % 8 / 8f; float v = z % 8 / 8f;
        float hp = lvl.cubeSize * .5F;
        // Each corner gets its own tint, so the ground colour blends across the block.
        pushStyle(); noStroke(); textureMode(NORMAL);
        beginShape(QUADS);
        texture(openSkyGroundTexture);
        // Corners run (-,-), (+,-), (+,+), (-,+), matching heights y1 to y4 and the colour corners
        // x, z to x + 1, z + 1.
        openSkyGroundVertex(b, x, z, -hp, b.y1, -hp, u, v);
        openSkyGroundVertex(b, x + 1, z, hp, b.y2, -hp, u + .125F, v);
        openSkyGroundVertex(b, x + 1, z + 1, hp, b.y3, hp, u + .125F, v + .125F);
        openSkyGroundVertex(b, x, z + 1, -hp, b.y4, hp, u, v + .125F);
        endShape(); popStyle();
    }

    public void openSkyGroundVertex(Block b, int x, int z, float lx, float ly, float lz, float u, float v) {
        int cube = openSkyGroundColors[z][x];
        // The tractor-beam tint takes precedence over the targeted highlight.
        if (b.tractorBeaming) cube = lerpColor(cube, color(spazR, spazG, spazB), .45F);
        else if (b.targeted) cube = lerpColor(cube, 0xFFFFF09C, .3F);
        // Corner heights are absolute; subtracting b.y makes them relative to the block's own
        // origin.
        tint(cube); vertex(lx, ly - b.y, lz, u, v);
    }

    /**
     * Same contract as createLevel4: slot 5 is replaced, and gameDifficulty is read at call time.
     */
    public void createLevel5() {
        levels[5] = new Level();
        levels[5].cubeSize = 40; levels[5].cubeStyle = 4; levels[5].gridWidth = 144; levels[5].gridDepth = 144; levels[5].drawWidth = 32; levels[5].drawDepth = 32; levels[5].noiseOctaves = 4; levels[5].noiseFalloff = .5F; levels[5].noiseScale = .02F; levels[5].terrainSubtractor = 0; levels[5].terrainHeightMultiplier = 500; levels[5].water = true; levels[5].waterLevel = 200; levels[5].waterWaveAmplitude = 1.5F; levels[5].waterWaveSpeed = 2; levels[5].fallingBlocks = false; levels[5].blockFallChance = 100; levels[5].showHealths = true; levels[5].showAnimals = false; levels[5].showAbductions = true; levels[5].uaps = 18; levels[5].skyhorses = 0; levels[5].cows = 24; levels[5].chickens = 24; levels[5].sheep = 24; levels[5].pigs = 1; levels[5].whales = 0; levels[5].frogs = 0; levels[5].airplanes = 0; levels[5].reverseRain = false; levels[5].clouds = false;
        levels[5].healths = gameDifficulty == GameDifficulty.REGULAR ? 6 : 8; levels[5].freezes = gameDifficulty == GameDifficulty.REGULAR ? 1 : 1; levels[5].freezeTime = 15; levels[5].healthsValue = 25;
        levels[5].emptyBlocks = 0; levels[5].heavingGround = false; levels[5].flatGround = false; levels[5].stickToGround = false; levels[5].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .05F : .05F; levels[5].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .08F : .08F; levels[5].bulletSpeed = 300; levels[5].bulletDamage = 75; levels[5].bulletDamageVariation = 20; levels[5].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 300 : 200; levels[5].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 400 : 350; levels[5].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.35F : 1.0F; levels[5].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.65F : 1.3F; levels[5].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 12 : 9; levels[5].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 3 : 5; levels[5].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 5 : 9; levels[5].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 3 : 6; levels[5].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 3 : 2;levels[5].uapAlarmBoxBack = -600; levels[5].uapAlarmBoxLeft = -600; levels[5].uapAlarmBoxRight = 600; levels[5].uapAlarmBoxFront = 1300; levels[5].uapAlarmBoxTop = -200; levels[5].uapAlarmBoxBottom = 200; levels[5].lightingRegular = false; levels[5].lightingAmbient = false; levels[5].lightingPointed = false; levels[5].lightingDirectional = false; levels[5].lightingSpot = false; levels[5].ambientR = 32; levels[5].ambientG = 32; levels[5].ambientB = 32; levels[5].pointR = 255; levels[5].pointG = 0; levels[5].pointB = 0; levels[5].directionalR = 0; levels[5].directionalG = 0; levels[5].directionalB = 255;
        levels[5].bgColor = 0xFF000000; levels[5].drawBg = true; levels[5].backgroundImage = "level5-milky-way.jpg"; levels[5].songFile = "level5.mp3"; levels[5].altWeaponTempIncreasePerShot = 9; levels[5].oneInWhatChanceOfMisfiringRapidBullet = 3; levels[5].bossSpeed = .08F; levels[5].bossBulletSpeed = 120; levels[5].bossBulletDamage = 10; levels[5].bossMissileDamage = 12; levels[5].bossHealthLossPerHit = 12; levels[5].bossHealth = 300; levels[5].bossDecisionCounterMin = 2; levels[5].bossDecisionCounterMax = 7; levels[5].bossOneInWhatChanceOfDecidingToFire = 6; levels[5].bossOneInWhatChanceOfMissingShot = 3; levels[5].bossOneInWhatChanceOfSpecialAttack = 5;
    }

    // Mirrors isOpenSkyLevel(): the photographic sky is active only for level 5 outside wave-attack mode.
    public boolean isMilkyWayLevel() { 
        if (!waveAttack && level == 5) { 
            return true; 
        } 
        return false; 
    }

    public void drawMilkyWaySky() {
        pushStyle(); cam.beginHUD(); noLights(); imageMode(CENTER);
        // Scale the photograph to cover the screen, then rotate it and lift it slightly.
        float artworkScale = max(width / (float) background.width, height / (float) background.height) * 1.45F;
        pushMatrix(); translate(width * .5F, height * .39F); rotate(-.13F);
        tint(220); image(background, 0, 0, background.width * artworkScale, background.height * artworkScale);
        popMatrix(); noTint(); noStroke(); rectMode(CORNER);
        // Darken the lower half with a gradient in 8-pixel bands.
        for (int y = height / 2; y < height; y += 8) {
            // t runs from 0 at mid-screen to nearly 1 at the bottom, and alpha grows with its
            // square: three quarters down, alpha is about 21 of a possible 85.
            float t = (y - height * .5F) / (height * .5F);
            fill(4, 9, 18, 85 * t * t);
            rect(0, y, width, 8);
        }
        cam.endHUD(); popStyle();
    }

    public void drawMilkyWayCredit() {
        if (!isMilkyWayLevel()) return;
        pushStyle(); cam.beginHUD(); textFont(gameFont); textSize(max(12, height * .016f));
        textAlign(RIGHT, BOTTOM); String credit = "ESO/S. Brunier | CC BY 4.0";
        noStroke(); fill(0, 150); rectMode(CORNER);
        // The box spans width - tw - 28 to width - 12 and the text ends at width - 20, leaving 8
        // pixels on each side.
        rect(width - textWidth(credit) - 28, height - 35, textWidth(credit) + 16, 28);
        fill(220); text(credit, width - 20, height - 12); cam.endHUD(); popStyle();
    }

    public void createBeachSandTexture() {
        beachSandTexture = createImage(128, 128, RGB);
        beachSandTexture.loadPixels();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                float u = x / 128.0F; float v = y / 128.0F;
                // Wavy ripple bands along v, plus per-texel grain.
                float bands = sin(TWO_PI * (v * 6 + .22F * sin(u * TWO_PI)));
                float grain = duskHash(x, y) - .5F;
                // For hash values in 0..1 the shade stays between 217 and 253.
                int shade = round(235 + bands * 7 + grain * 22);
                beachSandTexture.pixels[y * 128 + x] = color(shade);
            }
        }
        beachSandTexture.updatePixels();
    }

    // Sand colour blends from wet to dry with distance from the water level, using a smoothstep curve.
    public int beachSandColor(float groundY) {
        // Larger y is lower, so height above the water is waterLevel - groundY. dryness is 0 up to
        // 2 units above the water and reaches 1 at 40 units.
        float dryness = constrain((lvl.waterLevel - groundY - 2F) /
            38F, 0, 1);
        // Smoothstep eases both ends: a raw .25 becomes about .16, and .5 stays .5.
        dryness = dryness * dryness * (3 - 2 * dryness);
        return lerpColor(0xFF817C69, 0xFFD7C9A2, dryness);
    }

    public void beachSandVertex(Block b, float lx, float groundY, float lz, float u, float v) {
        int sand = beachSandColor(groundY);
        // The tractor-beam tint takes precedence over the targeted highlight, as on the open-sky
        // ground.
        if (b.tractorBeaming) sand = lerpColor(sand, color(spazR, spazG, spazB), .45F);
        else if (b.targeted) sand = lerpColor(sand, 0xFFFFF09C, .3F);
        tint(sand); vertex(lx, groundY - b.y, lz, u, v);
    }

}
