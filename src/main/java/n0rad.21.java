import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PGL;

public class n0rad extends PApplet {

    // GameScreen is an enumerated list that lets us keep track of different
    // game 'screens'
    // While this doesn't perform any important functionality, it is helpful
    // to make the code easier to understand
    enum GameScreen {
        STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
    }

    GameScreen currentScreen = GameScreen.STARTUP;

    int level = 0;

    // initialize UI coords
    float attribsYoffset;

    PVector buttonA_pos;
    PVector buttonB_pos;

    // These are used as triggers when displaying 3d shapes for rotating the world
    // or moving left or right. The actual coordinates are handled in other code
    Boolean sceneRotationLeft = false;
    Boolean sceneRotationRight = false;
    Boolean waveAttack = false;
    int locX, locZ;

    // Starting health
    int health = 100;

    // Initializing rotatation and speed
    float rotY;
    float sceneRotationSpeed = 0.05f;

    // Initializing tunnel rotation and zoom
    float tunnelRot;
    float tunnelZoom;

    // initialize position
    float droneZtranslate;

    // Camera
    PeasyCam cam;

    // Initializing the level, UAPs, and font
    Level lvl;
    UAP[] UAPs;
    PFont gameFont;
    float duskTime;
    // Used for drawing UI elements with transparency in 3D game mode
    PGraphics dialogBuffer;

    // Initializing various shapes
    PShape ring;
    PShape uapBullet;
    PShape tunnel;

    // This is the number of sides on the circle we're using for our cylinder
    int sides = 64;

    // Two colors to make a checkered effect in our cylinder
    int colorA = color(12, 12, 12);
    int colorB = color(24, 24, 24);

    PGraphics titleScreen;
    PGraphics n0radText;

    // This is for bounds detection
    int aimAreaX, aimAreaWidth;

    WaveAtmosphere[] waveAtmospheres;
    WaveAtmosphere waveAtmosphere;
    int[] waveEncounterOrder;
    WaveMothership waveMothership;

    // Jazz color generator
    //
    // Returns a random color whose palette depends on the level.
    public int getJazzColor(int level) {
        // A negative level gives a negative remainder in Java, which falls through to the default
        // branch.
        int levelMod = level % 10;
        switch (levelMod) {
            case 0:
                return color(random(200, 255), random(50), random(50));
            case 1:
                return color(random(50), random(200, 255), random(50));
            case 2:
                return color(random(50), random(50), random(200, 255));
            case 3:
                return color(random(200, 255), random(200, 255), random(50));
            case 4:
                return color(random(50), random(200, 255), random(200, 255));
            case 5:
                return color(random(200, 255), random(50), random(200, 255));
            case 6:
                return color(random(200, 255), random(200, 255), random(200, 255));
            case 7:
                return color(random(140, 160), random(50, 100), random(20));
            case 8:
                return color(random(40, 60), random(195, 205), random(40, 60));
            case 9:
                return color(random(64, 192), random(64, 192), random(64, 192));
            default:
                return color(random(255), random(255), random(255)); // random colors
        }

    }

    // This function handles the rotation from left to right during the game
    public void rotation() {

        if (sceneRotationLeft) {
            rotY += sceneRotationSpeed;
        }
        if (sceneRotationRight) {
            rotY -= sceneRotationSpeed;
        }
        // A single wrap is enough because each call moves rotY by only sceneRotationSpeed. This
        // keeps the value between 0 and 360 instead of growing without limit.
        if (rotY > 360) {
            rotY -= 360;
        }
        if (rotY < 0) {
            rotY += 360;
        }
        rotateY(rotY);
    }

    public void resetWaveAtmosphere() {
        // The atmospheres are cached per level in a fixed array of 50. Each one is created once
        // and reused when the level is replayed. A level outside 0 to 49 throws an index
        // exception.
        if (waveAtmospheres == null) {
            waveAtmospheres = new WaveAtmosphere[50];
        }
        if (waveAtmospheres[level] == null) {
            waveAtmospheres[level] = new WaveAtmosphere(level);
        }

        WaveAtmosphere a = waveAtmospheres[level];
        waveAtmosphere = a;
        tunnelRot = a.phase;
        // The zoom restarts at 600 on every wave, while the rotation starts at the wave's own
        // phase.
        tunnelZoom = 600;

        // Only 7% and 12% of the wave colours are mixed in, so the tunnel stays close to the dark
        // base checker.
        int tunnelColorA = lerpColor(colorA, a.accent, 0.07f);
        int tunnelColorB = lerpColor(colorB, a.secondary, 0.12f);
        // This assumes the tunnel was built four vertices per cell and sides cells per row; if
        // that layout changes, the pattern breaks.
        for (int i = 0; i < tunnel.getVertexCount(); i++) {
            // Each grid cell is stored as four consecutive vertices; coloring
            // by cell gives every wave its own checkered palette.
            int cell = i / 4;
            // cell / sides is the row and cell % sides the column, so the parity of their sum
            // alternates like a checkerboard. With 64 sides, cell 65 is row 1, column 1, which is
            // even and so gets colour A.
            boolean colorAfirst = (cell / sides + cell % sides) % 2 == 0;
            tunnel.setFill(i, colorAfirst ? tunnelColorA : tunnelColorB);
        }
    }

    public void drawWaveAtmosphere() {
        WaveAtmosphere a = waveAtmosphere;

        pushStyle();
        noLights();
        drawTunnel();

        cam.beginHUD();
        noStroke();
        ellipseMode(CENTER);
        rectMode(CORNER);

        if (a.haze) {
            // The ellipses are drawn from the largest to the smallest. Each adds 1/12 of the haze
            // alpha, so the centre, where they all overlap, is the densest.
            for (int i = 12; i >= 1; i--) {
                fill(a.accent, a.hazeStrength * a.opacity / 12);
                ellipse(width * 0.5f, height * 0.38f, width * (0.18f + i * 0.075f), height * (0.08f + i * 0.042f));
            }
            for (int i = 0; i < 3; i++) {
                // The modulo keeps the sum below 1.6, and the offset shifts it to start at -0.3,
                // so non-negative values run from -0.3 up to 1.3 before wrapping.
                float x = ((waveAtmosphereHash(i, 9) * 1.6f + duskTime * a.speed * 0.002f) % 1.6f) - 0.3f;
                drawLateCloud(x, 0.48f + i * 0.05f, 0.85f, 0.055f, a.seed + i, a.secondary, a.hazeStrength * 0.6f);
            }
        }

        if (a.ribbons) {
            for (int band = 0; band < a.ribbonCount; band++) {
                // Layers go from thickest to thinnest so the thin bright edge is drawn last.
                for (int layer = 2; layer >= 0; layer--) {
                    beginShape(QUAD_STRIP);
                    // Here 81 vertex pairs make 80 segments, and u runs from 0 to 1 across 82% of
                    // a full turn.
                    for (int j = 0; j <= 80; j++) {
                        float u = j / 80.0f;
                        float angle = u * TWO_PI * 0.82f + a.phase + band * 1.8f + duskTime * a.speed * 0.045f;
                        float r = height * (0.12f + band * 0.075f + u * 0.16f);
                        float thickness = height * (0.002f + layer * 0.003f);

                        // sin(u * PI) is zero at both ends, so each ribbon fades out at its tips.
                        fill(lerpColor(a.accent, a.secondary, u), sin(u * PI) * 12 * a.opacity);
                        // The horizontal radius is stretched by 1.65 and the vertical one squashed
                        // by 0.65, turning the circle into a flat ellipse.
                        vertex(width * 0.5f + cos(angle) * r * 1.65f, height * 0.32f + sin(angle) * r * 0.65f);
                        vertex(width * 0.5f + cos(angle) * (r + thickness) * 1.65f,
                                height * 0.32f + sin(angle) * (r + thickness) * 0.65f);
                    }
                    endShape();
                }
            }
        }
        cam.endHUD();

        // Fractures have meaningful depth; keep them depth-tested without
        // letting the HUD atmosphere occlude the play scene.
        clearWaveAtmosphereDepth();
        if (a.debris) drawWaveAtmosphereDebris();
        // The depth buffer is cleared again so the debris does not hide anything drawn after this
        // method.
        clearWaveAtmosphereDepth();
        popStyle();
    }

    public void clearWaveAtmosphereDepth() {
        // Every beginPGL must be paired with endPGL before normal drawing resumes.
        PGL atmosphereGL = beginPGL();
        atmosphereGL.clear(PGL.DEPTH_BUFFER_BIT);
        endPGL();
    }

    public float waveAtmosphereHash(int index, int salt) {
        return duskHash(index + waveAtmosphere.seed, salt);
    }

    public void drawWaveAtmosphereDebris() {
        WaveAtmosphere a = waveAtmosphere;
        hint(ENABLE_DEPTH_TEST);
        // Debris moves by 13% of the travel in X and dust by 18%, so the layers drift at different
        // rates.
        float travelX = (locX - lvl.gridWidth) * lvl.cubeSize;
        float travelZ = (locZ - lvl.gridDepth) * lvl.cubeSize;
        // Levels with falling blocks get five extra fractures, which are also larger (side factor
        // 115 instead of 65).
        int debrisCount = a.debrisCount + (lvl.fallingBlocks ? 5 : 0);

        // Each fracture loops through a phase that moves it through the sky
        // and fades it in and out.
        for (int i = 0; i < debrisCount; i++) {
            // The hashed divisor gives each fracture its own speed, and the added hash offsets its
            // starting point. For non-negative values the % 1 keeps the phase between 0 and 1.
            float phase = (duskTime * a.speed / (35 + waveAtmosphereHash(i, 31) * 40) + waveAtmosphereHash(i, 32)) % 1;
            // The fade is zero at phase 0 and 1 and peaks at 0.65, so the wrap back to the top is
            // never visible.
            float fade = sin(phase * PI) * 0.65f;

            pushMatrix();
            // As the phase goes from 0 to 1, the height sweeps from -2400 to 2900.
            translate((waveAtmosphereHash(i, 33) - 0.5f) * 10500 - travelX * 0.13f, -2400 + phase * 5300,
                    -3000 - waveAtmosphereHash(i, 34) * 2400 - travelZ * 0.06f);
            rotateX(i + duskTime * a.speed * 0.025f);
            rotateZ(i + phase);
            float side = 25 + waveAtmosphereHash(i, 35) * (lvl.fallingBlocks ? 115 : 65);
            drawFractureStone(side, side * 0.4f, fade, i + a.seed);
            popMatrix();
        }

        strokeWeight(1.5f);
        for (int i = 0; i < a.dustCount; i++) {
            float phase = (duskTime * a.speed / 55 + waveAtmosphereHash(i, 41)) % 1;
            stroke(a.secondary, 45 * sin(phase * PI) * a.opacity);
            point((waveAtmosphereHash(i, 42) - 0.5f) * 9500 - travelX * 0.18f, -2200 + phase * 4800,
                    -2600 - waveAtmosphereHash(i, 43) * 2300 - travelZ * 0.08f);
        }
    }

    public void drawWaveAtmosphereGround(Block b) {
        WaveAtmosphere a = waveAtmosphere;
        // This does nothing until resetWaveAtmosphere has set an atmosphere, and it skips falling
        // blocks.
        if (a == null || b.fallingOrFell()) return;

        // The sample depends only on block position and seed, so the same blocks show seams or
        // motes on every frame.
        float sample = duskHash(b.x + a.seed, b.z);
        // Seams use the low end of the sample and motes the high end. With a density of 0.2, seams
        // appear below 0.2 and motes above 0.92.
        boolean seam = a.seams && sample < a.groundDensity;
        boolean mote = a.motes && sample > 1 - a.groundDensity * 0.4f;
        boolean glow = a.beamGlow && b.tractorBeaming;
        if (!seam && !mote && !glow) return;

        pushStyle();
        noTint();
        emissive(a.accent);
        float h = lvl.cubeSize * 0.5f;
        float pulse = 0.8f + 0.2f * sin(duskTime * a.speed + sample * TWO_PI);

        if (seam) {
            noFill();
            stroke(a.accent, a.groundStrength * pulse);
            strokeWeight(1.2f);
            beginShape();
            vertex(-h * 0.8f, -0.8f, -h * 0.5f);
            vertex(-h * 0.2f, -0.8f, h * 0.1f);
            vertex(h * 0.25f, -0.8f, -h * 0.15f);
            vertex(h * 0.8f, -0.8f, h * 0.45f);
            endShape();
        }
        if (mote) {
            stroke(a.secondary, a.groundStrength * pulse);
            strokeWeight(2);
            point(h * sin(sample * 40), -8 - 12 * (0.5f + 0.5f * sin(duskTime * a.speed * 0.5f + sample * 70)),
                    h * cos(sample * 40));
        }
        if (glow) {
            noStroke();
            // This loop variable hides the ring shape field inside the loop. The discs are drawn
            // from the largest down, so the glow builds toward the centre.
            for (int ring = 4; ring >= 1; ring--) {
                fill(a.accent, a.groundStrength * 0.18f * pulse);
                float r = h * ring / 4;
                beginShape(TRIANGLE_FAN);
                vertex(0, -1, 0);
                // Index 20 lands on the same angle as 0, which closes the fan.
                for (int i = 0; i <= 20; i++)
                    vertex(cos(i * TWO_PI / 20) * r, -1, sin(i * TWO_PI / 20) * r);
                endShape();
            }
        }
        popStyle();
    }

    public void shuffleWaveEncounters() {
        // Each five-wave cycle holds types 0-3 in random order, followed by
        // type 4.
        waveEncounterOrder = new int[50];
        for (int start = 0; start < 50; start += 5) {
            int[] bag = {0, 1, 2, 3};
            // This is a Fisher-Yates shuffle. Casting random(j + 1) truncates, so k falls in 0..j
            // inclusive.
            for (int j = bag.length - 1; j > 0; j--) {
                int k = (int) random(j + 1);
                int swap = bag[j];
                bag[j] = bag[k];
                bag[k] = swap;
            }
            for (int j = 0; j < 5 && start + j < 50; j++)
                waveEncounterOrder[start + j] = (j == 4) ? 4 : bag[j];
        }
    }

    public void applyWaveEncounter(Level encounter, int wave) {
        // Without a shuffle, wave % 5 still puts type 4 on every fifth wave. The wave must be
        // below 50.
        int type = waveEncounterOrder == null ? wave % 5 : waveEncounterOrder[wave];
        encounter.waveEncounter = type;
        // The variant count is (wave + 1) / 5 clamped to 1..3. Wave 4 allows only variant 0, while
        // wave 14 allows 0 to 2.
        encounter.waveBossVariant = (int) random(constrain((wave + 1) / 5, 1, 3));
        encounter.showHealths = true;
        encounter.showAnimals = true;
        encounter.showAbductions = true;
        encounter.fallingBlocks = false;
        // Waves 0 to 9 give one freeze, and waves 10 to 19 give two.
        encounter.freezes = 1 + wave / 10;
        encounter.healthsValue = 18;
        // The multiply happens before the integer divide, so wave 8 gives 10 + 24 / 4 = 16.
        encounter.uaps = 10 + (wave * 3) / 4;
        encounter.cows = 18;
        encounter.chickens = 18;
        encounter.sheep = 18;

        switch (type) {
        case 0: // Swarm: more craft with weaker tractor beams.
            encounter.uaps = min(64, round(encounter.uaps * 1.3f));
            // The *= and += steps adjust whatever values the Level already holds rather than
            // setting absolute values.
            encounter.minTractorBeamPower *= 0.7f;
            encounter.maxTractorBeamPower *= 0.7f;
            encounter.bulletDamage += 20;
            encounter.terrainHeightMultiplier = 180;
            break;
        case 1: // Ambush: fewer, faster craft.
            encounter.uaps = max(8, round(encounter.uaps * 0.8f));
            encounter.minUapSpeed *= 1.4f;
            encounter.maxUapSpeed = min(0.45f, encounter.maxUapSpeed * 1.4f);
            encounter.terrainHeightMultiplier = 320;
            break;
        case 2: // Armored tractor: stronger tractor beams.
            encounter.uaps = max(8, round(encounter.uaps * 0.85f));
            encounter.minTractorBeamPower *= 1.25f;
            encounter.maxTractorBeamPower *= 1.25f;
            encounter.uapOneInWhatChanceOfDecidingToFire += 3;
            encounter.freezes += 1;
            encounter.terrainHeightMultiplier = 240;
            break;
        case 3: // Salvage: more pickups, fewer enemies.
            encounter.uaps = max(6, round(encounter.uaps * 0.65f));
            encounter.healths += 4;
            encounter.healthsValue = 25;
            encounter.maxTractorBeamPower *= 0.75f;
            encounter.uapOneInWhatChanceOfDecidingToFire += 4;
            encounter.terrainHeightMultiplier = 140;
            break;
        case 4: // Orbital wave: the Mothership appears on the regular fifth wave.
            encounter.uaps = min(64, round(encounter.uaps * 1.2f));
            encounter.uapOneInWhatChanceOfDecidingToFire = max(3, encounter.uapOneInWhatChanceOfDecidingToFire - 2);
            encounter.healths += 2;
            encounter.freezes += 1;
            encounter.terrainHeightMultiplier = 420;
            break;
        }

        // Scale animal counts with the number of UAPs, at least 18 of each.
        int animalsPerKind = max(18, (encounter.uaps + 5) / 3);
        encounter.sheep = animalsPerKind;
        encounter.chickens = animalsPerKind;
        encounter.cows = animalsPerKind;
    }

    public void prepareWaveMothership() {
        waveMothership = null;
        if (!waveAttack || (level + 1) % 5 != 0) return;

        waveMothership = new WaveMothership();
        // The fleet grows by one slot with the mothership last. This requires UAPs to already be
        // filled for this wave.
        UAP[] fleet = new UAP[UAPs.length + 1];
        arrayCopy(UAPs, fleet);
        fleet[UAPs.length] = waveMothership;
        UAPs = fleet;
    }

    public void drawWaveMothershipHud() {
        // The bar is shown only once the mothership has dispatched and until it starts exploding.
        if (waveMothership == null || !waveMothership.hasDispatched || waveMothership.isBlowingUp || waveMothership.isBlowedUp) return;

        WaveMothership m = waveMothership;
        pushStyle();
        float w = width * 0.5f;
        float x = (width - w) / 2, y = height - 115;
        fill(0, 190);
        noStroke();
        rect(x - 12, y - 40, w + 24, 115, 10);
        textFont(gameFont);
        textSize(22);
        textAlign(CENTER);
        fill(255);
        String label = tr(m.variants[m.variant]) + "  " + m.health + " / " + m.maxHealth;
        if (m.enraged()) label += "  " + tr("Enraged");
        uiText(label, width / 2, y - 12);
        fill(65);
        rect(x, y, w, 14);
        fill(m.enraged() ? color(255, 90, 60) : color(80, 220, 220));
        rect(x, y, w * m.health / m.maxHealth, 14);
        fill(255);
        textSize(18);
        uiText(tr(m.instruction()), width / 2, y + 42);
        popStyle();
    }

    public void refreshWindowLayout() {
        // This skips work before setup has built the buffers and on frames where the window size
        // has not changed.
        if (width <= 0 || height <= 0 || titleScreen == null) return;
        if (titleScreen.width == width && titleScreen.height == height) return;

        // The old buffers are disposed before rebuilding so their graphics resources are released.
        titleScreen.dispose();
        n0radText.dispose();
        generateTitleScreen();
        dialogBuffer.dispose();
        loadGraphicsBuffers();

        buttonA_pos.set(width / 2 - 220, height / 2 + 40);
        buttonB_pos.set(width / 2 + 20, height / 2 + 40);
        layoutTitleMenu();

        if (currentScreen == GameScreen.LANGUAGE) createLanguageMenu();
        createSettingsMenuItems();
        // The aim area is the rightmost 28.5% of the window, from 71.5% to the edge.
        aimAreaX = (int) (width * 0.715f);
        aimAreaWidth = (int) (width * 0.285f);
        attribsYoffset = -height / 2;
        droneZtranslate = height * 0.625f;
    }

    public static void main(String[] passedArgs) {
        // The sketch name comes last, so passed arguments follow it and are handed to the sketch.
        String[] appletArgs = {"--full-screen", "--bgcolor=#000000", "--stop-color=#cccccc", "n0rad"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }

    class uapBullet {
        PVector loc; // X,Y,Z location vector of bullet
        double xSpeed; // X speed, based on angle needed to hit drone
        double ySpeed; // Y speed, based on angle needed to hit drone
        double zSpeed; // Z speed, based on angle needed to hit drone
        n0radListener listener;
        Boolean done = false;
        int life; // remaining frames before the bullet expires

        uapBullet(PVector startLoc, double xSpd, double ySpd, double zSpd, int life, n0radListener listener) {
            loc = startLoc.copy();
            this.life = life;
            xSpeed = xSpd;
            ySpeed = ySpd;
            zSpeed = zSpd;
            this.listener = listener;
        }

        // Method to update position of UAP bullet
        public void update() {
            // Collision detection for user's drone
            if (loc.x > -250 && loc.x < 250 && loc.y > -100 && loc.y < 100 && loc.z > 50 && loc.z < 750) {
                done = true;
                listener.onBulletHitUserEvent();
            }
            loc.x += xSpeed;
            loc.y += ySpeed;
            loc.z += zSpeed;
            life--;
            if (life <= 0) {
                done = true;
            }
        }

        public void display() {
            pushMatrix();
            translate(loc.x, loc.y, loc.z);
            shape(uapBullet, 0, 0);
            popMatrix();
        }
    }

    class n0radTask implements n0radListener {

        @Override
        public void onBulletHitUserEvent() {
            // During the tutorial a hit has no effect at all: no sound, flash or damage.
            if (tutorialActive()) {
                return;
            }
            // Play OW sound
            playOwSound();

            triggerFlashRed();
            triggerShake();
            decreasePlayerHealth(lvl.uapBulletDamage);

            // The vehicle explodes only when health is exactly zero.
            if (health == 0) {
                startQuadcopterExplosion();
                endLevel(false, "Your vehicle was destroyed.");
            }
        }
    }

    interface n0radListener {
        void onBulletHitUserEvent();
    }

}
