import java.io.File;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PShape;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

    int level = 0;
    Boolean devMode = false;

    Boolean gameInProgress = false, uapsFrozen = false, paused = false, waveAttack = false;

    int displayCount, preferredDisplay, health = 100;

    PeasyCam cam;
    Level[] levels, waveAttackLevels;
    Level lvl;
    UAP[] UAPs;
    PFont gameFont;
    PImage uapTexture = new PImage(), background = new PImage(), explosionTex = new PImage(), whiteTex;
    JSONObject playerStatistics = new JSONObject();
    long freezeRemainingMillis;
    int freezeLastTick;
    boolean freezeTimerRunning;
    menuItem[] powerupsMenuItems;
    String resultMsg = "Powerups are unavailable.";
    JSONObject prefs;
    menuItem[] settingsMenuItems;
    int gameFontSize, settingsMenuTextSize = 48;
    int resolutionWidth;
    int resolutionHeight;
    int highestLevelPassed = -1, highestWavePassed = -1;
    Boolean musicOn, soundOn, invertMovementX, invertMovementZ, invertTilt;
    static enum GameDifficulty {
        EASY, REGULAR
    };
    GameDifficulty gameDifficulty;
    float lookSensitivity, soundVolume, musicVolume;
    PImage ringTex, coreTex;
    PShape uap, uap2, ring, core, whiteUap, uapBullet, explosion, tunnel;
    SoundFile currentSong,sndMenuAmbience,sndFreezeUAPs,sndUnfreezeUAPs;
    int explosionSize = 100;
    WaveMothership waveMothership;

    public void powerupsMenuHandler() {
        int selectedIndex = -1;
        for (menuItem mi : powerupsMenuItems) {
            if (mi.mouseOver(mouseX, mouseY))
                selectedIndex = mi.index;
        }
        // Only item 20 acts. Leaving clears the message, so the next visit shows "None".
        switch (selectedIndex) {
            case -1 -> {
            }
            case 20 -> {
                resultMsg = "";
                backToTitleScreen();
            }
        }
    }

    public void powerUp_freezeUAPs() {
        playSound(sndFreezeUAPs);
        for (UAP u : UAPs)
            u.froze = true;
        if (waveMothership != null)
            waveMothership.interruptBeam();
        // A negative freezeTime counts as zero, and the 1000L keeps the product in long
        // arithmetic. For example, freezeTime 5 gives 5000 ms of freeze.
        freezeRemainingMillis = max(0, lvl.freezeTime) * 1000L;
        freezeLastTick = millis();
        freezeTimerRunning = freezeGameplayRunning();
        uapsFrozen = true;
        // A zero-length freeze is undone at once. This check comes last so the unfreeze runs
        // against the fully set-up freeze state.
        if (freezeRemainingMillis == 0L) {
            powerUp_unFreezeUAPs();
        }
    }

    public void powerUp_unFreezeUAPs() {
        for (UAP u : UAPs)
            u.froze = false;
        playSound(sndUnfreezeUAPs);
        resetFreezeTimer();
    }

    /**
     * Overwrites each UAP's values with fixed ones. Nothing here restores the previous values.
     */
    public void powerUp_slowUAPs() {
        for (UAP u : UAPs) {
            u.tractorBeamPower = 0.1f;
            u.speed = 0.01f;
            u.uapBulletSpeedZ = -0.1f;
            u.considerFiringDelay = 40;
        }
    }

    /**
     * There is no cap, so health can go well above its starting value of 100.
     */
    public void powerUp_healthBoost() {
        health += 250;
    }

    public void powerupsMenu() {
        cam.beginHUD();
        background(0);
        translate(width / 2, height / 2);
        textFont(gameFont);
        textSize(72);
        fill(255);
        uiText("Powerups", 0, height / 4 - 700);
        uiText(tr("Message: {0}",
                tr(resultMsg == "" ? "None" : resultMsg)), 0, height / 4 - 600);
        for (menuItem mi : powerupsMenuItems) {
            if (mi != null) {
                switch (mi.index) {
                    case 1:
                    case 2:
                    case 3:
                    default:
                        mi.display(g, false);
                        break;
                }
            }
        }
        drawStars(g);
        cam.endHUD();
    }

    /**
     * Array slots are item ids and must match the cases in settingsMenuHandler. Every slot 0 to 15
     * must be filled, because the handler calls mouseOver without a null check.
     */
    public void createSettingsMenuItems() {
        settingsMenuItems = new menuItem[16];
        // The y values here are replaced by the spacing loop below.
        settingsMenuItems[2] = new menuItem(0, height / 4 - 660, 2, getSoundText(), settingsMenuTextSize);
        settingsMenuItems[3] = new menuItem(0, height / 4 - 610, 3, getMusicText(), settingsMenuTextSize);
        settingsMenuItems[4] = new menuItem(0, height / 4 - 560, 4, getSoundVolText(), settingsMenuTextSize);
        settingsMenuItems[5] = new menuItem(0, height / 4 - 510, 5, getMusicVolText(), settingsMenuTextSize);
        settingsMenuItems[6] = new menuItem(0, height / 4 - 460, 6, getInvertMovementXText(), settingsMenuTextSize);
        settingsMenuItems[7] = new menuItem(0, height / 4 - 410, 7, getInvertMovementZText(), settingsMenuTextSize);
        settingsMenuItems[8] = new menuItem(0, height / 4 - 360, 8, getInvertTiltText(), settingsMenuTextSize);
        settingsMenuItems[9] = new menuItem(0, height / 4 - 310, 9, getLookSensitivityText(), settingsMenuTextSize);
        settingsMenuItems[10] = new menuItem(0, height / 4 - 260, 10, getGameFontSizeText(), settingsMenuTextSize);
        settingsMenuItems[11] = new menuItem(0, height / 4 - 210, 11, getGameDifficultyText(), settingsMenuTextSize);
        settingsMenuItems[12] = new menuItem(0, height / 4 - 160, 12, getCurrentLevelText(), settingsMenuTextSize);
        settingsMenuItems[0] = new menuItem(0, height / 4 - 110, 0, getDisplayPrefText(), settingsMenuTextSize);
        settingsMenuItems[1] = new menuItem(0, height / 4 - 60, 1, getWindowedResolutionText(), settingsMenuTextSize);
        settingsMenuItems[13] = new menuItem(0, height / 4, 13, "SAVE & GO BACK", settingsMenuTextSize);
        settingsMenuItems[14] = new menuItem(0, height / 4 + 100, 14, "Display and resolution changes require a restart.", settingsMenuTextSize);
        settingsMenuItems[15] = new menuItem(0, 0, 15, tr("Language") + " / Language: " + languageName(), settingsMenuTextSize);
        // On-screen order of the items, top to bottom; positions are recomputed below
        int[] order = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 1, 15, 13, 14};
        float spacing = height * 0.049f;
        // This loop overwrites the y values given above with evenly spaced rows. For example,
        // height 1080 gives spacing 52.92, a first row at y -378 and a text size of 34 (0.65 x
        // 52.92, under the cap of 48).
        for (int i = 0; i < order.length; i++) {
            settingsMenuItems[order[i]].y = (int) (-height * 0.35f + i * spacing);
            settingsMenuItems[order[i]].textSize = (int) min(48.0f, spacing * 0.65f);
        }
        // Item 14 is only a notice, so it is shown but cannot be selected.
        settingsMenuItems[14].enabled = false;
    }

    /**
     * Needs createSettingsMenuItems to have run first.
     */
    public void updateCurrentLevelSettingsItem() {
        settingsMenuItems[12].text = getCurrentLevelText();
    }

    /**
     * Needs displayCount of at least 1. With zero displays the string is empty and substring gets
     * a negative end index, which throws. Three displays give "1, 2, 3".
     */
    public String getDisplayPrefText() {
        String availableDisplays = "";
        for (int i = 0; i < displayCount; i++) {
            availableDisplays += (i + 1) + ", ";
        }
        availableDisplays = availableDisplays.substring(0, availableDisplays.length() - 2);// Remove last ", "
        String displaysString = tr("Display: {0} · Available: {1}", preferredDisplay, availableDisplays);
        return displaysString;
    }

    public String getWindowedResolutionText() {
        // A width of 9999 stands for full screen
        return tr("Resolution: {0}", resolutionWidth == 9999 ? tr("Full screen") : resolutionWidth + " x " + resolutionHeight);
    }

    public String getSoundText() {
        return tr("Sound {0}", tr(soundOn ? "ON" : "OFF"));
    }

    public String getMusicText() {
        return tr("Music {0}", tr(musicOn ? "ON" : "OFF"));
    }

    public String getSoundVolText() {
        return tr("Sound volume {0}", soundVolume);
    }

    public String getMusicVolText() {
        return tr("Music volume {0}", musicVolume);
    }

    public String getInvertMovementXText() {
        return tr("Invert movement X {0}", tr(invertMovementX ? "ON" : "OFF"));
    }

    public String getInvertMovementZText() {
        return tr("Invert movement Z {0}", tr(invertMovementZ ? "ON" : "OFF"));
    }

    public String getInvertTiltText() {
        return tr("Invert tilt {0}", tr(invertTilt ? "ON" : "OFF"));
    }

    public String getLookSensitivityText() {
        return tr("Look sensitivity {0}", lookSensitivity);
    }

    public String getGameDifficultyText() {
        return waveAttack
                ? tr("Difficulty is fixed in Wave Attack")
                : tr("Game difficulty {0}", tr(gameDifficulty == GameDifficulty.EASY ? "Easy" : "Regular"));
    }

    public String getGameFontSizeText() {
        return tr("Game font size {0}", tr(gameFontSize == 24 ? "Small" : gameFontSize == 48 ? "Medium" : "Large"));
    }

    /**
     * The highest available entry is one past the highest passed, held at the last index once
     * everything is passed. For example, -1 (nothing passed) gives 0, and with 10 levels a highest
     * passed of 9 stays 9.
     */
    public String getCurrentLevelText() {
        return waveAttack
                ? tr("Wave {0} · Highest available: {1}", level, highestWavePassed + (highestWavePassed + 1 == 50 ? 0 : 1))
                : tr("Level {0} · Highest available: {1}", level, highestLevelPassed + (highestLevelPassed + 1 == levels.length ? 0 : 1));
    }

    public void settingsMenu() {
        cam.beginHUD();
        background(0);
        translate(width / 2, height / 2);
        textFont(gameFont);
        // The title size scales with the window height up to a cap of 56. For example, height 720
        // gives 39.6.
        textSize(min(56.0f, height * 0.055f));
        textAlign(CENTER);
        uiText("Settings", 0, -height * 0.43f);
        for (menuItem mi : settingsMenuItems) {
            if (mi != null) {
                if (mi.mouseOver(mouseX, mouseY)) {
                    mi.display(g, true);
                } else {
                    mi.display(g, false);
                }
            }
        }
        drawStars(g);
        cam.endHUD();
    }

    public void settingsMenuHandler() {
        int selectedIndex = -1;
        for (menuItem mi : settingsMenuItems) {
            if (mi.mouseOver(mouseX, mouseY))
                selectedIndex = mi.index;
        }
        // -1 means no item is under the mouse. If items overlap, the last one hovered in array
        // order wins.
        switch (selectedIndex) {
            case -1 -> {
            }
            // Display numbers are 1-based and wrap back to 1 after displayCount.
            case 0 -> {
                preferredDisplay++;
                if (preferredDisplay > displayCount) {
                    preferredDisplay = 1;
                }
                prefs.setInt("preferredDisplay", preferredDisplay);
                settingsMenuItems[0].text = getDisplayPrefText();
            }
            case 1 -> {
                // Cycles through preset sizes, with 9999 standing for full screen. An unknown
                // stored width restarts the cycle at 1920 x 1080. The new size is only stored in
                // prefs, and nothing here resizes the window.
                switch (resolutionWidth) {
                    case 1024 -> {
                        resolutionWidth = 1280;
                        resolutionHeight = 720;
                    }
                    case 1280 -> {
                        resolutionWidth = 1366;
                        resolutionHeight = 768;
                    }
                    case 1366 -> {
                        resolutionWidth = 1920;
                        resolutionHeight = 1080;
                    }
                    case 1920 -> {
                        resolutionWidth = 2560;
                        resolutionHeight = 1440;
                    }
                    case 2560 -> {
                        resolutionWidth = 3840;
                        resolutionHeight = 2160;
                    }
                    case 3840 -> {
                        resolutionWidth = 9999;
                        resolutionHeight = 9999;
                    }
                    case 9999 -> {
                        resolutionWidth = 1024;
                        resolutionHeight = 768;
                    }
                    default -> {
                        resolutionWidth = 1920;
                        resolutionHeight = 1080;
                    }
                }
                prefs.setInt("resolutionWidth", resolutionWidth);
                prefs.setInt("resolutionHeight", resolutionHeight);
                settingsMenuItems[1].text = getWindowedResolutionText();
            }
            case 2 -> {
                soundOn = !soundOn;
                prefs.setBoolean("soundOn", soundOn);
                settingsMenuItems[2].text = getSoundText();
            }
            // Turning music off stops anything playing. Turning it on starts nothing here.
            case 3 -> {
                musicOn = !musicOn;
                prefs.setBoolean("musicOn", musicOn);
                settingsMenuItems[3].text = getMusicText();
                if (!musicOn) {
                    if (sndMenuAmbience != null)
                        sndMenuAmbience.stop();
                    if (currentSong != null)
                        currentSong.stop();
                }
            }
            // Rounding to two decimals removes drift from repeated 0.1f additions. The range check
            // uses the unrounded sum, and the value wraps to 0.1, never 0. For example, 1.0 steps
            // to 0.1.
            case 4 -> {
                soundVolume += 0.1f;
                float roundedValue = (float) Math.round(soundVolume * pow(10, 2)) / pow(10, 2);
                if (soundVolume > 1f) {
                    soundVolume = 0.1f;
                } else
                    soundVolume = roundedValue;
                prefs.setFloat("soundVolume", soundVolume);
                settingsMenuItems[4].text = getSoundVolText();
            }
            case 5 -> {
                musicVolume += 0.1f;
                float roundedValue = (float) Math.round(musicVolume * pow(10, 2)) / pow(10, 2);
                if (musicVolume > 1f) {
                    musicVolume = 0.1f;
                } else
                    musicVolume = roundedValue;
                prefs.setFloat("musicVolume", musicVolume);
                settingsMenuItems[5].text = getMusicVolText();
            }
            case 6 -> {
                invertMovementX = !invertMovementX;
                prefs.setBoolean("invertMovementX", invertMovementX);
                settingsMenuItems[6].text = getInvertMovementXText();
            }
            case 7 -> {
                invertMovementZ = !invertMovementZ;
                prefs.setBoolean("invertMovementZ", invertMovementZ);
                settingsMenuItems[7].text = getInvertMovementZText();
            }
            case 8 -> {
                invertTilt = !invertTilt;
                prefs.setBoolean("invertTilt", invertTilt);
                settingsMenuItems[8].text = getInvertTiltText();
            }
            // Same stepping as the volumes: steps of 0.05, wrapping back to 0.05 once the sum
            // passes 0.4.
            case 9 -> {
                lookSensitivity += 0.05f;
                float roundedValue = (float) Math.round(lookSensitivity * pow(10, 2)) / pow(10, 2);
                if (lookSensitivity > 0.4f) {
                    lookSensitivity = 0.05f;
                } else
                    lookSensitivity = roundedValue;
                prefs.setFloat("lookSensitivity", lookSensitivity);
                settingsMenuItems[9].text = getLookSensitivityText();
            }
            // Only 24, 48 and 72 advance. Any other stored size is kept and saved again unchanged.
            case 10 -> {
                switch (gameFontSize) {
                    case 24 -> gameFontSize = 48;
                    case 48 -> gameFontSize = 72;
                    case 72 -> gameFontSize = 24;
                }
                prefs.setInt("gameFontSize", gameFontSize);
                settingsMenuItems[10].text = getGameFontSizeText();
            }
            // Difficulty is stored as 0 for EASY and 1 for REGULAR. getSettings reads any nonzero
            // value as REGULAR.
            case 11 -> {
                if (!waveAttack) {
                    toggleCampaignDifficulty();
                    prefs.setInt("gameDifficulty", gameDifficulty == GameDifficulty.EASY ? 0 : 1);
                    settingsMenuItems[11].text = getGameDifficultyText();
                }
            }
            // Steps the start level up to the highest available and then wraps to 0. The running
            // game is dropped because it no longer matches the selected level.
            case 12 -> {
                if (waveAttack) {
                    if (level < highestWavePassed + (highestWavePassed + 1 == waveAttackLevels.length ? 0 : 1))
                        level++;
                    else
                        level = 0;
                } else {
                    if (level < highestLevelPassed + (highestLevelPassed + 1 == levels.length ? 0 : 1))
                        level++;
                    else
                        level = 0;
                }
                gameInProgress = false;
                paused = false;
                prefs.setInt("level", level);
                settingsMenuItems[12].text = getCurrentLevelText();
            }
            // The other cases change prefs only in memory. This is the only place in the handler
            // that writes them to disk.
            case 13 -> {
                saveSettings(prefs);
                backToTitleScreen();
            }
            case 15 -> {
                showLanguagePicker();
            }
        }
    }

    /**
     * Creates the settings directory as a side effect, including when called only to load.
     */
    public String getSettingsPath() {
        String home = System.getProperty("user.home");
        String sep = System.getProperty("file.separator");
        String settingsDir = home + sep + ".n0rad";
        File dir = new File(settingsDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return settingsDir + sep + "settings.json";
    }

    public void saveSettings(JSONObject settings) {
        String path = getSettingsPath();
        saveJSONObject(settings, path);
    }

    /**
     * A missing file gives an empty object, so every getSettings default applies.
     */
    public JSONObject loadSettings() {
        String path = getSettingsPath();
        File f = new File(path);
        if (f.exists()) {
            return loadJSONObject(path);
        }
        return new JSONObject();
    }

    /**
     * Must run before any of the settings text getters. Until it runs, the Boolean fields are null
     * and unboxing them would throw. The defaults apply to keys missing from the file. A value of
     * -1 for highest passed means nothing is passed yet, so only entry 0 is available.
     */
    public void getSettings() {
        prefs = loadSettings();
        devMode = prefs.getBoolean("devMode", false);
        playerStatistics = prefs.hasKey("playerStatistics") ? prefs.getJSONObject("playerStatistics") : new JSONObject();
        soundOn = prefs.getBoolean("soundOn", true);
        musicOn = prefs.getBoolean("musicOn", false);
        soundVolume = prefs.getFloat("soundVolume", 1.0f);
        musicVolume = prefs.getFloat("musicVolume", 0.7f);
        invertMovementX = prefs.getBoolean("invertMovementX", true);
        invertMovementZ = prefs.getBoolean("invertMovementZ", true);
        invertTilt = prefs.getBoolean("invertTilt", false);
        lookSensitivity = prefs.getFloat("lookSensitivity", 0.1f);
        gameDifficulty = prefs.getInt("gameDifficulty", 0) == 0 ? GameDifficulty.EASY : GameDifficulty.REGULAR;
        gameFontSize = prefs.getInt("gameFontSize", 48);
        preferredDisplay = prefs.getInt("preferredDisplay", 1);
        resolutionWidth = prefs.getInt("resolutionWidth", 9999);
        resolutionHeight = prefs.getInt("resolutionHeight", 9999);
        highestLevelPassed = prefs.getInt("highestLevelPassed", -1);
        highestWavePassed = prefs.getInt("highestWavePassed", -1);
        level = prefs.getInt("level", 0);
    }

    /**
     * Writes straight to disk but leaves the in-memory fields unchanged. The reset values take
     * effect only when the settings are next read.
     */
    public void resetDisplaySettings() {
        prefs.setInt("gameFontSize", 48);
        prefs.setInt("preferredDisplay", 1);
        prefs.setInt("resolutionWidth", 1920);
        prefs.setInt("resolutionHeight", 1080);
        saveSettings(prefs);
    }

    public void loadShapes() {
        uap = createShape(SPHERE, 50);
        uap.setStroke(false);
        uap.setTexture(uapTexture);
        createRingCoreUap();
        createWhiteRingCoreUap();
        whiteUap = createShape(SPHERE, 55);
        whiteUap.setStroke(false);
        whiteUap.setTexture(whiteTex);
        // The fill alpha is 80 out of 255, which makes the explosion sphere partly see-through.
        float explosionAlpha = 80.0f;
        explosion = createShape(SPHERE, explosionSize);
        explosion.setStroke(false);
        explosion.setFill(color(255.0f, 128.0f, 0.0f, explosionAlpha));
        explosion.setTexture(explosionTex);
        uapBullet = createShape(SPHERE, 10);
        uapBullet.setStroke(false);
        uapBullet.setFill(color(255, 0, 0));
        buildQuadcopter();
        tunnel = createTunnel();
    }

    /**
     * Builds 24 boxes at 15 degree steps around a radius of 80 in the XY plane, each turned by its
     * own angle, with a radius 25 sphere as the core. For example, i = 6 gives an angle of 90
     * degrees and a position of (0, 80).
     */
    public void createRingCoreUap() {
        uap2 = createShape(GROUP);
        ring = createShape(GROUP);
        int segments = 24;
        float radius = 80;
        for (int i = 0; i < segments; i++) {
            float angle = TWO_PI * i / segments;
            PShape seg = createShape(BOX, 15, 8, 30);
            seg.translate(cos(angle) * radius, sin(angle) * radius, 0);
            seg.rotate(angle, 0, 0, 1);
            seg.setTexture(ringTex);
            seg.setStroke(false);
            ring.addChild(seg);
        }
        uap2.addChild(ring);
        core = createShape(SPHERE, 25);
        core.setTexture(coreTex);
        core.setStroke(false);
        uap2.addChild(core);
    }
}
