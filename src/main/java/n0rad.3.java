import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends processing.core.PApplet {

    enum GameScreen {
        STARTUP,
        TITLE,
        LOADING,
        GAME,
        LEVELSTATS,
        SETTINGS,
        HOWTOPLAY,
        POWERUPS,
        ACHIEVEMENTS,
        ATTRIBUTIONS,
        VICTORY,
        LANGUAGE
    }

    GameScreen currentScreen = GameScreen.STARTUP;

    int level = 0;
    boolean attractActive = false;
    boolean attractExitPending = false;
    boolean attractFinished = false;
    int attractIdleSince = 0;
    int attractStarted = 0;
    int attractSavedLevel;
    boolean attractSavedWaveAttack;
    n0rad.UAP attractTarget;
    float attractAimX;
    float attractAimY;
    float attractWantedAimX;
    float attractWantedAimY;
    int attractLastPilotFrame;
    int attractNextDecision;
    int attractNextShot;
    int attractBurstRemaining;

    /**
     * Leaves the demo. It stops the demo song and disposes the demo ships, then restores the level
     * and mode saved when the demo started.
     */
    public void finishAttractMode() {
        if (currentSong != null) {
            currentSong.stop();
            currentSong = null;
        }
        if (UAPs != null) {
            for (UAP ship : UAPs)
                if (ship != null)
                    ship.dispose();
        }
        levelLoadReady = false;
        levelLoadFailure = null;
        attractFinished = false;
        attractExitPending = false;
        attractActive = false;
        gameInProgress = false;
        // Restored before updateCurrentLevelSettingsItem so the settings entry shows the player's
        // own level.
        level = attractSavedLevel;
        waveAttack = attractSavedWaveAttack;
        resetAttractControls();
        levelPassed = levelFailed = false;
        titleScreenMenuItems[0].text = "PLAY";
        titleScreenMenuItems[1].text = "WAVE ATTACK";
        updateCurrentLevelSettingsItem();
        backToTitleScreen();
        // Restarting the idle timer keeps the demo from starting again at once.
        attractIdleSince = millis();
        // Resets the camera aimed by runAttractPilot.
        camera();
        cursor();
        if (musicOn && sndMenuAmbience != null)
            sndMenuAmbience.loop();
    }

    /**
     * Drives the demo ship each frame as if a player were at the controls. It sets the movement
     * flags, slews the camera aim and fires in short bursts.
     */
    public void runAttractPilot() {
        int now = millis();
        // 0 means not yet set, so the first pilot frame stamps the start time.
        if (attractStarted == 0) {
            attractStarted = now;
        }
        // The first frame assumes 1/60 s. Later frames clamp dt to 50 ms so a stalled frame cannot
        // jerk the aim.
        float dt = attractLastPilotFrame == 0 ? 0.016666668f
                : constrain((now - attractLastPilotFrame) / 1000.0f, 0, 0.05f);
        attractLastPilotFrame = now;
        if (attractTarget != null && (attractTarget.isBlowedUp || attractTarget.isBlowingUp || attractTarget.isBlowingUp2))
            attractTarget = null;
        // Decisions come every 550 to 850 ms, not every frame. Between them the pressed keys hold.
        if (now >= attractNextDecision) {
            attractNextDecision = now + (int) random(550, 850);
            if (attractTarget == null) {
                float nearest = Float.MAX_VALUE;
                for (UAP ship : UAPs) {
                    // Only ships that are dispatched and not exploding can become the target. The
                    // nearest one wins.
                    if (!ship.hasDispatched || ship.isBlowedUp || ship.isBlowingUp || ship.isBlowingUp2)
                        continue;
                    float distance = PVector.dist(player, ship.loc);
                    if (distance < nearest) {
                        nearest = distance;
                        attractTarget = ship;
                    }
                }
                // A new target delays the first shot by 1 to 1.6 s and starts a fresh burst.
                attractNextShot = now + (int) random(1000, 1600);
                attractBurstRemaining = 0;
            }
            leftPressed = rightPressed = downPressed = upPressed = false;
            if (attractTarget != null) {
                PVector delta = PVector.sub(attractTarget.loc, player);
                // Aim is a view-angle ratio, offset divided by depth, with random jitter. Depth is
                // held at least 200 so a ship close by or behind cannot blow the ratio up.
                float depth = max(200, -delta.z);
                attractWantedAimX = constrain((delta.x + random(-170, 170)) / depth, -0.65f, 0.65f);
                attractWantedAimY = constrain((delta.y + random(-95, 95)) / depth, -0.5f, 0.5f);
                // A 240-unit dead zone in x and a hold band in z between -1100 and -550 stop the
                // ship hunting back and forth.
                leftPressed = delta.x < -240;
                rightPressed = delta.x > 240;
                upPressed = attractTarget.loc.z < -1100;
                downPressed = attractTarget.loc.z > -550;
            }
        }
        if (!leftPressed && !rightPressed) {
            vxMoving = false;
            vxTarget = 0;
            vxStabilizing = true;
        }
        if (!upPressed && !downPressed) {
            vzMoving = false;
            vzTarget = 0;
            vzStabilizing = true;
        }
        // The aim slews toward the wanted aim by at most 0.38 per second.
        attractAimX += constrain(attractWantedAimX - attractAimX, -dt * 0.38f, dt * 0.38f);
        attractAimY += constrain(attractWantedAimY - attractAimY, -dt * 0.38f, dt * 0.38f);
        // This is Processing's default eye distance for a PI/3 field of view. With aim 0 the call
        // matches the default camera. Aim times eyeZ moves the look-at point across the z=0 plane.
        float eyeZ = height / 2.0f / tan(PI / 6.0f);
        camera(width / 2.0f, height / 2.0f, eyeZ, width / 2.0f + attractAimX * eyeZ,
                height / 2.0f + attractAimY * eyeZ, 0, 0, 1, 0);
        boolean settled = abs(attractWantedAimX - attractAimX) < 0.07f && abs(attractWantedAimY - attractAimY) < 0.07f;
        // Fires only once the aim is within 0.07 of the wanted aim, the gun has cooled down, and
        // the target is at least 200 units ahead.
        if (attractTarget != null && settled && now >= attractNextShot && bulletCooldownTimer == 0
                && attractTarget.loc.z < player.z - 200 && !attractFinished) {
            // The int cast of random(2, 4) gives 2 or 3 shots. Shots in a burst are 350 to 550 ms
            // apart, and bursts are 1.5 to 2.4 s apart.
            if (attractBurstRemaining == 0)
                attractBurstRemaining = (int) random(2, 4);
            fire();
            --attractBurstRemaining;
            attractNextShot = now + (attractBurstRemaining == 0 ? (int) random(1500, 2400) : (int) random(350, 550));
        }
    }

    public void drawAttractOverlay() {
        cam.beginHUD();
        pushStyle();
        textFont(titleFont);
        textAlign(CENTER);
        textSize(constrain(width / 40.0f, 20, 42));
        fill(255);
        text("DEMO", width / 2.0f, 55);
        textSize(constrain(width / 65.0f, 16, 28));
        text("Press any key or move the mouse to return", width / 2.0f, height - 40);
        popStyle();
        cam.endHUD();
    }



    public void attributions() {
        cam.beginHUD();

        background(0);
        textSize(8);
        translate(width / 2, height / 2);
        textFont(gameFont);
        textAlign(LEFT, BASELINE);
        fill(111);

        // The list drifts 0.25 px per frame and bounces between -(height/2) - 250 and -(height/2).
        attribsYoffset = attribsYoffset + attribsYoffsetInc;
        if (attribsYoffset > -(height / 2)) {
            attribsYoffsetInc = -0.25f;
        }
        if (attribsYoffset < (-(height / 2) - 250)) {
            attribsYoffsetInc = 0.25f;
        }

        uiText(tr("{0} · 3D model by {1}", tr("Cow"), "polycrafter"), -700, attribsYoffset + 100);
        uiText("https://modeler-one.example/animals",
                -700, attribsYoffset + 130 + textMargin); // Cow
        uiText(tr("{0} · 3D model by {1}", tr("Chicken"), "Jane Doe"),
                -700, attribsYoffset + 160 + textMargin * 3);
        uiText("http://www.modeler-two.example/ ",
                -700, attribsYoffset + 190 + textMargin * 4); // Chicken
        uiText(tr("{0} · 3D model by {1}", tr("Sheep"), "John Roe"),
                -700, attribsYoffset + 220 + textMargin * 6);
        uiText("https://modeler-three.example/",
                -700, attribsYoffset + 250 + textMargin * 7); // Sheep
        uiText(tr("{0} · 3D model by {1}", tr("Pig"), "Mary Major"),
                -700, attribsYoffset + 280 + textMargin * 9);
        uiText("https://modeler-four.example/",
                -700, attribsYoffset + 310 + textMargin * 10); // Pig
        uiText(tr("{0} · 3D model by {1}", tr("Whale"), "sculptor42"), -700,
                attribsYoffset + 340 + textMargin * 12);
        uiText("https://modeler-five.example/",
                -700, attribsYoffset + 370 + textMargin * 13); // Whale
        uiText(tr("{0} · 3D model by {1}", tr("Frog"), "Richard Miles"),
                -700, attribsYoffset + 400 + textMargin * 15);
        uiText("https://modeler-six.example/",
                -700, attribsYoffset + 430 + textMargin * 16); // Frog

        uiText(tr("{0} · Sound by {1}", "Cow.wav", "sound_maker"),
                -700, attribsYoffset + 460 + textMargin * 18);
        uiText("https://sound-maker.example/",
                -700, attribsYoffset + 490 + textMargin * 19); // Cow
        uiText(tr("{0} · Sound by {1}", "cartoon_chicken.wav", "audio_fan1"),
                -700, attribsYoffset + 520 + textMargin * 21);
        uiText("https://freesound.org/s/100884/",
                -700, attribsYoffset + 550 + textMargin * 22); // Chicken
        uiText(tr("{0} · Sound by {1}", "bah bala oveja/baa bleat sheep.WAV",
                "fieldrecorder"), -700, attribsYoffset + 580 + textMargin * 24);
        uiText("https://freesound.org/s/669872/",
                -700, attribsYoffset + 610 + textMargin * 25); // Sheep
        uiText(tr("{0} · Sound by {1}", "Two pigs by the river, grunting and squealing", "farmsounds"),
                -700, attribsYoffset + 640 + textMargin * 27);
        uiText("https://freesound.org/s/147240/",
                -700, attribsYoffset + 670 + textMargin * 28); // Pig
        uiText(tr("{0} · Sound by {1}", "06 Several Whales.aif", "oceanaudio"),
                -700, attribsYoffset + 700 + textMargin * 30);
        uiText("https://freesound.org/s/323048/",
                -700, attribsYoffset + 730 + textMargin * 31); // Whale
        uiText(tr("{0} · Sound by {1}", "Frog croaking in the rain", "rainrecords"),
                -700, attribsYoffset + 760 + textMargin * 33);
        uiText("https://freesound.org/s/725579/",
                -700, attribsYoffset + 790 + textMargin * 34); // Frog

        menuBack.display(g, true);
        drawStars(g);

        cam.endHUD();
    }


    // Blocks grouped by role, filled by buildBlockIndexes()
    ArrayList<Block> animalBlocks = new ArrayList<Block>();
    ArrayList<Block> mapBlocks = new ArrayList<Block>();
    ArrayList<Block> updatingBlocks = new ArrayList<Block>();

    public void clearBlockIndexes() {
        animalBlocks.clear();
        mapBlocks.clear();
        updatingBlocks.clear();
    }

    public void buildBlockIndexes() {
        clearBlockIndexes();
        for (int z = 0; z < blocks.length; z++)
            for (int x = 0; x < blocks[z].length; x++) {
                Block b = blocks[z][x];
                if (b.hasAnimal())
                    animalBlocks.add(b);
                if (b.hasAnimal() || b.hasHealth || b.hasFreeze || b.tractorBeaming)
                    mapBlocks.add(b);
                // Blocks with no texture or with state 0 never update. A block left out here gets
                // no update from updateIndexedBlocks until the indexes are rebuilt.
                if (b.textureIndex != -1 && b.state != 0
                        && (lvl.fallingBlocks || b.hasAnimal()
                                || b.animalReturningToGround || b.falling))
                    updatingBlocks.add(b);
            }
    }

    // walks only the blocks that currently need per-frame updates
    public void updateIndexedBlocks() {
        if (paused)
            return;
        for (Block b : updatingBlocks) {
            // The flags are checked again because they change after indexing. An animal block that
            // is neither falling nor returning to the ground is skipped.
            if (!lvl.fallingBlocks && !b.animalReturningToGround && !b.falling)
                continue;
            b.update();
        }
    }

    float attribsYoffset;
    float attribsYoffsetInc = -0.25f;

    Boolean devMode = false;

    boolean bossPreviewActive = false;
    Level bossPreviewLevel;
    int nextBossPreviewVariant = 0;
    final String[] bossPreviewNames = { "Abductor", "Gunner", "Carrier" };

    public boolean bossPreviewAvailable() {
        return devMode && currentScreen == GameScreen.TITLE && dialogText.equals("");
    }

    public boolean bossPreviewHit() {
        // Must match the rectangle drawn by drawBossPreviewControl: x from 0.02 to 0.28 and y from
        // 0.025 to 0.145 of the screen size.
        return mouseX >= width * 0.02f && mouseX <= width * 0.28f
                && mouseY >= height * 0.025f && mouseY <= height * 0.145f;
    }

    public void drawBossPreviewControl() {
        if (!bossPreviewAvailable())
            return;

        pushStyle();
        rectMode(CORNER);
        noStroke();
        fill(35, 45, 70, 230);
        rect(width * 0.02f, height * 0.025f, width * 0.26f, height * 0.12f, 10);
        fill(232, 242, 218);
        textFont(gameFont);
        textSize(min(width * 0.021f, height * 0.037f));
        textAlign(CENTER, CENTER);
        String caption = "PREVIEW BOSS";
        uiText(g, caption, width * 0.15f, height * 0.065f, width * 0.24f);
        textSize(min(width * 0.018f, height * 0.03f));
        uiText(g, bossPreviewNames[nextBossPreviewVariant], width * 0.15f,
                height * 0.112f, width * 0.24f);
        popStyle();
    }

    public void startBossPreview() {
        if (!devMode)
            return;

        finishStatisticsAttempt(false);
        bossPreviewActive = true;
        epiloguePreviewPending = false;
        paused = false;
        noCursor();
        fire2Pressed = firePressed = rightPressed = leftPressed = downPressed = upPressed = false;
        currentSwipe = null;
        swiping = false;

        if (musicOn && sndMenuAmbience != null)
            sndMenuAmbience.stop();

        // Wave mode and level 14 must be set before loading so the preview runs as a wave level.
        waveAttack = true;
        level = 14;
        if (waveAttackLevels == null)
            createWaveAttackLevels();
        bossPreviewLevel = createBossPreviewLevel();
        loadLevelWithLoadingScreen();
    }

    public Level createBossPreviewLevel() {
        Level preview = createLevelX(14);
        preview.waveEncounter = 4;
        preview.waveBossVariant = nextBossPreviewVariant;
        // Advances after use so the control shows the next boss. It cycles through all three.
        nextBossPreviewVariant = (nextBossPreviewVariant + 1) % bossPreviewNames.length;
        preview.uaps = 3;
        return preview;
    }

    /**
     * Returns a velocity whose z part is always speed. steps is the frame count to reach player.z,
     * at least 1. An aimed shot spreads its x and y travel over those steps so it arrives at x=0,
     * y=0. Example: start (300, -60, -900), player.z 0, speed 30 gives steps 30 and velocity (-10,
     * 2, 30).
     */
    public PVector aimedUapBulletVelocity(PVector start, float speed, boolean deliberatelyMiss) {
        float steps = max(1.0f, (player.z - start.z) / speed);
        if (!deliberatelyMiss)
            return new PVector(-start.x / steps, -start.y / steps, speed);

        // The box |x| < 250, |y| < 100, z from 50 up to 750 is where a miss cannot be steered away
        // in time, so null is returned there.
        boolean insideX = start.x > -250 && start.x < 250;
        boolean insideY = start.y > -100 && start.y < 100;
        if (insideX && insideY && start.z >= 50 && start.z < 750)
            return null;

        final float CLEARANCE = random(40, 100);
        // Already past z 50 and within the x band, so the shot flies straight in x and is pushed
        // outward in y by the clearance.
        if (start.z >= 50 && insideX) {
            float vy = start.y <= -100 ? -CLEARANCE : CLEARANCE;
            return new PVector(0, vy, speed);
        }

        // Otherwise the shot leaves on the side it starts on. It must pass beyond x ±250 plus the
        // clearance by the time it reaches z 50, and drift at least clearance/steps per frame.
        // Example: x 100, z -550, speed 30, clearance 60 gives entrySteps 20 and vx (310-100)/20 =
        // 10.5.
        float side = start.x < 0 ? -1 : 1;
        float edge = side < 0 ? -250 - CLEARANCE : 250 + CLEARANCE;
        float entrySteps = max(0.001f, (50 - start.z) / speed);
        float vx = side * max(CLEARANCE / steps, side * (edge - start.x) / entrySteps);
        return new PVector(vx, -start.y / steps, speed);
    }

    /**
     * The result runs from min up to max - 1, so max is excluded. Equal bounds give min. Reversed
     * bounds are swapped.
     */
    public int randomBetween(int min, int max) {
        if (min > max) {
            int temp = min;
            min = max;
            max = temp;
        }
        return (int) random(max - min) + min;
    }

    public float randomBetween(float min, float max) {
        if (min > max) {
            float temp = min;
            min = max;
            max = temp;
        }
        return (float) random(min, max);
    }

    PVector buttonA_pos;
    PVector buttonB_pos;
    float buttonW = 200;
    float buttonH = 80;

    float dialogAlpha = 0;
    String dialogText = "";

    interface DialogCallback {
        void onYes();

        void onNo();

        void onOutsideTap();
    }

    DialogCallback currentDialogCallback = null;

    boolean dialogAppearing = false;

    public void showDialogBox(DialogCallback cb) {
        currentDialogCallback = cb;
        dialogAlpha = 0;
        dialogAppearing = true;
    }

    public void dialogHandler() {
        // Any click closes the dialog, inside the buttons or not. buttonA_pos and buttonB_pos must
        // sit over the buttons drawn at center offsets (-220, 40) and (20, 40).
        if (mouseX > buttonA_pos.x && mouseX < buttonA_pos.x + buttonW &&
                mouseY > buttonA_pos.y && mouseY < buttonA_pos.y + buttonH) {
            if (currentDialogCallback != null)
                currentDialogCallback.onYes();
            dialogText = "";
        } else if (mouseX > buttonB_pos.x && mouseX < buttonB_pos.x + buttonW &&
                mouseY > buttonB_pos.y && mouseY < buttonB_pos.y + buttonH) {
            if (currentDialogCallback != null)
                currentDialogCallback.onNo();
            dialogText = "";
        } else {
            if (currentDialogCallback != null)
                currentDialogCallback.onOutsideTap();
            dialogText = "";
        }
    }

    public void drawDialog(String dialogText) {
        // Fades in by 15 per frame and stops at 223, which takes about 15 frames.
        dialogAlpha += 15;
        if (dialogAlpha > 223)
            dialogAlpha = 223;
        dialogBuffer.beginDraw();
        dialogBuffer.clear();
        dialogBuffer.pushMatrix();
        dialogBuffer.translate(width / 2, height / 2);

        dialogBuffer.fill(0, 180);
        dialogBuffer.rect(-width / 2, -height / 2, width, height);

        dialogBuffer.fill(63);
        dialogBuffer.rect(-250, -150, 500, 300, 20);

        dialogBuffer.fill(255);
        dialogBuffer.textAlign(CENTER, CENTER);
        dialogBuffer.textSize(24);
        uiText(dialogBuffer, dialogText, 0, -60, 460);

        dialogBuffer.fill(0, 200, 0);
        dialogBuffer.rect(-220, 40, buttonW, buttonH, 12);
        dialogBuffer.fill(255);
        uiText(dialogBuffer, "Yes", -220 + buttonW / 2, 40 + buttonH / 2);

        dialogBuffer.fill(200, 0, 0);
        dialogBuffer.rect(20, 40, buttonW, buttonH, 12);
        dialogBuffer.fill(255);
        uiText(dialogBuffer, "No", 20 + buttonW / 2, 40 + buttonH / 2);
        dialogBuffer.popMatrix();
        dialogBuffer.endDraw();
        tint(255, dialogAlpha);
        image(dialogBuffer, 0, 0);
        noTint();
    }

    PVector player;
    int bulletCooldownTimer;
    int skyhorsesDestroyed;
    long levelTimeElapsed;
    long levelStatsDisplayTime;

    PeasyCam cam;

    Level[] levels;
    Level[] waveAttackLevels;
    Level lvl;
    Block[][] blocks;
    UAP[] UAPs;

    PFont gameFont;
    PFont titleFont;
    int textMargin = 10;
    int hudTop;

    /**
     * These are boxed Booleans. Reading one that is null throws on unboxing. musicOn has no
     * initializer, so it must be set before finishAttractMode or startBossPreview read it.
     */
    Boolean levelPassed = false;
    Boolean levelFailed = false;
    Boolean gameInProgress = false;
    Boolean paused = false;
    Boolean waveAttack = false;
    Boolean upPressed = false;
    Boolean downPressed = false;
    Boolean leftPressed = false;
    Boolean rightPressed = false;
    Boolean firePressed = false;
    Boolean fire2Pressed = false;

    volatile boolean levelLoadReady = false;
    volatile RuntimeException levelLoadFailure = null;

    PGraphics dialogBuffer;
    PImage background = new PImage();

    float vxTarget;
    float vzTarget;
    boolean vxStabilizing;
    boolean vzStabilizing;
    boolean vxMoving;
    boolean vzMoving;

    int gameFontSize;
    Boolean musicOn;

    SoundFile currentSong;
    SoundFile sndMenuAmbience;

    boolean epiloguePreviewPending = false;

    menuItem[] titleScreenMenuItems;
    menuItem menuBack;
    PVector currentSwipe;
    boolean swiping = false;

    public void drawLevelStats() {
        // row spacing follows the chosen font size
        int margin = gameFontSize == 72 ? 100 : gameFontSize == 48 ? 67 : 34;
        cam.beginHUD();
        textFont(gameFont);
        textAlign(LEFT);
        pushMatrix();
        translate(200, hudTop, 0);
        textSize(gameFontSize);
        fill(255, 255, 255);
        drawOutlinedText(tr(waveAttack ? "Wave {0} complete." : "Level {0} complete.", level), 0,
                margin / 2, 0, 255);
        drawOutlinedText("Time elapsed:", 0, margin / 2 + margin * 2, 0, 255);
        drawOutlinedText(formatSeconds(levelTimeElapsed), 845, margin / 2 + margin * 2, 0, 255);
        drawOutlinedText("Animals saved:", 0, margin / 2 + margin * 3, 0, 255);
        drawOutlinedText(str(animalCount()), 845, margin / 2 + margin * 3, 0, 255);
        int nextLevelTextYcoord;
        // The skyhorse row takes a line, so the next-level text moves down one row.
        if (lvl.skyhorses > 0 && !isOpenSkyLevel()) {
            drawOutlinedText("Skyhorses defeated:", 0, margin / 2 + margin * 4, 0, 255);
            drawOutlinedText(str(skyhorsesDestroyed), 845, margin / 2 + margin * 4, 0, 255);
            nextLevelTextYcoord = margin / 2 + margin * 6;
        } else {
            nextLevelTextYcoord = margin / 2 + margin * 5;
        }
        if (!waveAttack && level == levels.length - 1) {
            drawOutlinedText("You won the game!", 0, nextLevelTextYcoord, 0, 255);
        } else {
            drawOutlinedText(waveAttack ? "Press Enter for the next wave."
                    : "Press Enter for the next level.", 0, nextLevelTextYcoord, 0, 255);
        }
        // levelStatsDisplayTime is in seconds. The text counts down from 3 and is hidden once it
        // goes negative.
        int remainingSeconds = PApplet.parseInt(levelStatsDisplayTime + 3L - System.currentTimeMillis() / 1000L);
        if (remainingSeconds >= 0) {
            drawOutlinedText(tr("Continue in {0}", remainingSeconds), 0, nextLevelTextYcoord + margin * 2, 0, 255);
        }
        popMatrix();
        fill(255, 255, 255);
        cam.endHUD();
    }

}
