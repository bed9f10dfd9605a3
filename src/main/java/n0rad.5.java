import com.jogamp.nativewindow.util.RectangleImmutable;
import com.jogamp.newt.opengl.GLWindow;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.opengl.PGL;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
	enum GameScreen {
		STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
	}

	enum GameDifficulty {
		EASY, REGULAR
	}

	GameScreen currentScreen = GameScreen.STARTUP;
	int level = 0;
	boolean attractActive = false;
	boolean attractFinished = false;
	ArrayList<Block> animalBlocks = new ArrayList<>();
	boolean bossPreviewActive = false;
	Boolean isQuaddieBlowingUp = false, isQuaddieBlowedUp = false;
	Boolean levelPassed = false, levelFailed = false;
	Boolean firstLoop = true;
	Boolean gameInProgress = false;
	Boolean toggler = false;
	Boolean bossFightInProgress = false;
	Boolean paused = false;
	Boolean waveAttack = false;
	Boolean drawCrosshair = true;
	PVector player; // Player location
	int locX;
	int locZ;
	int health = 100;
	int healthReceivedIndicatorTimer;
	int freezeReceivedIndicatorTimer;
	int bulletCooldownTimer;
	int togglerCount;
	int waterWaveSineIndex;

	float tunnelRot;
	float tunnelZoom;
	float droneZtranslate;

	String levelFailedReason;

	long levelStartTime, levelTimeElapsed, levelStatsDisplayTime;

	float[] sineTable;
	Level[] levels, waveAttackLevels;
	Level lvl;
	Block blocks[][]; // Level building blocks
	UAP UAPs[]; // Hostile 'unidentified aerial phenomena (flying saucers)'
	ArrayList<uapBullet> uapBullets = new ArrayList<>();
	ArrayList<Bullet> bullets = new ArrayList<>();
	ArrayList<Airplane> airplanes = new ArrayList<>();
	Skyhorse skyhorses[];
	Boss boss; // Level boss
	Pig[] pigs;
	PFont gameFont, titleFont;
	boolean desktopFullscreen = false;
	volatile boolean fullscreenSwitchInProgress = false;
	boolean fullscreenEnterHeld = false;
	int windowedX, windowedY, windowedWidth, windowedHeight;

	// Keyboard friendly controls
	Boolean upPressed = false;
	Boolean downPressed = false;
	Boolean leftPressed = false;
	Boolean rightPressed = false;
	Boolean firePressed = false;
	Boolean fire2Pressed = false;

	PImage background = new PImage();
	JSONObject prefs;

	int resolutionWidth;
	int highestLevelPassed = -1;
	int highestWavePassed = -1;
	Boolean musicOn;
	GameDifficulty gameDifficulty;

	PShape uapBullet;
	PShape tunnel;
	// Sound and music
	SoundFile currentSong;
	SoundFile sndFire, sndUapDescent, sndMenuMouseOver;

	int bossAnnouncementStarted = -10000;
	boolean epiloguePreviewPending = false;

	menuItem[] titleScreenMenuItems;
	PVector currentSwipe; // object that will store the currently active swipe
	boolean swiping = false; // to see if we are swiping or not
	float moveSpeedX = 0.0075F, moveSpeedZ = 0.0075F;

	int tutorialShotFeedbackRemaining;
	Bullet tutorialPracticeBullet;
	int tutorialStep = 0;
	int tutorialLastTick;
	boolean tutorialShot = false;
	boolean tutorialHealthCollected = false;
	boolean tutorialFreezeCollected = false;
	float heavingGroundWaveTime, waveHeight = 50.0F, waveFrequency = 0.45F;

	/**
	 * Two sines of amplitude waveHeight are summed around 300. With the default 50 the result is
	 * 200 to 400, truncated to int.
	 */
	public int getSineY(float x, float z) {
		return ((int) (PApplet.sin(((x * waveFrequency) + heavingGroundWaveTime) * .5f) * waveHeight
				+ PApplet.sin(((z * waveFrequency) + heavingGroundWaveTime) * .5f) * waveHeight)) + 300;
	}

	/**
	 * x and z are expected to be non-negative so that the index stays within 0..359 of sineTable.
	 */
	public float getWaterSine(int x, int z) {
		// Offset by grid position and current sine wave index to produce various
		// undulations
		int index = (lvl.gridWidth + lvl.gridDepth + x + z + waterWaveSineIndex) % 360;
		return sineTable[index] * lvl.waterWaveAmplitude;
	}

	public void createLevels() {
		levels = new Level[9];
		createLevel0();
		createLevel1();
		createLevel2();
		createLevel3();
		createLevel4();
		createLevel5();
		createLevel6();
		createLevel7();
		createLevel8();
	}

	// Switch the campaign difficulty, rebuild the levels and end the current run.
	public void toggleCampaignDifficulty() {
		if (waveAttack) {
			return;
		}

		// The current run is closed as a failure before the levels are rebuilt for the other
		// difficulty. There is then no run to resume, hence the "PLAY" label.
		finishStatisticsAttempt(false);
		gameDifficulty = (gameDifficulty == GameDifficulty.EASY) ? GameDifficulty.REGULAR : GameDifficulty.EASY;
		createLevels();

		gameInProgress = false;
		paused = false;
		titleScreenMenuItems[0].text = "PLAY";
	}

	public void createWaveAttackLevels() {
		shuffleWaveEncounters();
		waveAttackLevels = new Level[50];
		for (int i = 0; i < 50; i++) {
			waveAttackLevels[i] = createLevelX(i);
		}
	}

	// Start the campaign, resuming a run in progress or loading the current level.
	public void startGame() {
		bossPreviewActive = false;
		tutorialLastTick = millis();
		noCursor();
		if (gameInProgress && !waveAttack) {
			if (musicOn && currentSong != null) {
				currentSong.loop();
			}
			currentScreen = GameScreen.GAME;
			paused = false;
		} else {
			// Leaving wave mode restores the saved campaign level instead of keeping the wave
			// number.
			if (waveAttack) {
				level = prefs.getInt("level", 0);
				paused = false;
			}
			waveAttack = false;
			loadLevelWithLoadingScreen();
		}
	}

	// Start endless mode from wave one, or resume it when that mode is already active.
	public void startWaveAttack() {
		// Starting waves from a boss preview drops the preview run, so a fresh wave run is
		// created.
		if (bossPreviewActive) {
			bossPreviewActive = false;
			gameInProgress = false;
			waveAttack = false;
		}
		noCursor();
		if (gameInProgress && waveAttack) {
			if (musicOn && currentSong != null) {
				currentSong.loop();
			}
			currentScreen = GameScreen.GAME;
			paused = false;
		} else {
			// The level resets to wave one only when coming from the campaign. A failed wave run
			// keeps its wave number.
			if (!waveAttack) {
				level = 0;
				paused = false;
			}
			createWaveAttackLevels();
			waveAttack = true;
			loadLevelWithLoadingScreen();
		}
	}

	public void loadNextLevel() {
		if (bossPreviewActive) {
			startBossPreview();
			return;
		}
		if (waveAttack) {
			if (level < waveAttackLevels.length - 1) {
				level++;
			} else {
				// After the last wave, play restarts at wave one with freshly shuffled encounters.
				level = 0;
				createWaveAttackLevels();
			}
			loadLevelWithLoadingScreen();
		} else {
			if (level < levels.length - 1) { // If there is a level left
				level++; // Increase the level
			} else {
				level = 0;
			}
			loadLevelWithLoadingScreen();
		}
	}

	/**
	 * A successful end is ignored during the tutorial until step 13. The levelPassed/levelFailed
	 * check makes any second call after the outcome is set a no-op, so statistics and achievements
	 * are finished once.
	 */
	public void endLevel(Boolean success, String reason) {
		if (success && tutorialActive() && tutorialStep < 13) return;
		if (attractActive) {
			attractFinished = true;
			return;
		}
		if (levelPassed || levelFailed) return;

		finishStatisticsAttempt(success);
		finishAchievementAttempt(success);
		currentSwipe = null;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		fire2Pressed = false;
		drawCrosshair = false;
		if (success) {
			if (tutorialActive()) {
				prefs.setInt("level", 1);
				saveSettings(prefs);
			}
			// Times are whole seconds since the epoch, so levelTimeElapsed is in seconds.
			levelStatsDisplayTime = (System.currentTimeMillis()) / 1000;
			levelTimeElapsed = levelStatsDisplayTime - levelStartTime;
			levelPassed = true;
			levelFailed = false;
			if (waveAttack) { // True if in Wave Attack Mode
				// Waves cleared while the boss preview is active are not recorded as the highest
				// wave.
				if (!bossPreviewActive && highestWavePassed < level) {
					prefs.setInt("highestWavePassed", level);
					saveSettings(prefs);
					highestWavePassed = level;
				}
			} else { // If in normal Level Mode
				if (highestLevelPassed < level) {
					prefs.setInt("highestLevelPassed", level);
					saveSettings(prefs);
					highestLevelPassed = level;
				}
			}
			currentScreen = GameScreen.LEVELSTATS;
		} else {
			levelFailedReason = reason;
			levelFailed = true;
			levelPassed = false;
		}
	}

	public void fire() {
		if (paused || !tutorialCanFire()) return;
		if (!levelFailed && (bulletCooldownTimer == 0)) {
			playSound(sndFire);
			triggerFlash();
			// Frames needed to travel past the far edge of the drawn grid, plus one. For example,
			// z 0, drawDepth 10, cubeSize 100 and bulletSpeed 20 give ceil(1240 / 20) + 1 = 63.
			// The max keeps the life at least 1.
			int bulletLife = max(1, ceil((player.z + (lvl.drawDepth * lvl.cubeSize) + 240) / lvl.bulletSpeed) + 1);
			// Create new bullet
			Bullet newBullet = new Bullet(player, 0.0f, 0.0f, 0.0f, bulletLife);
			bullets.add(newBullet);
			if (tutorialActive() && tutorialStep == 5) {
				tutorialShot = true;
				tutorialPracticeBullet = newBullet;
				tutorialShotFeedbackRemaining = 600;
				tutorialLastTick = millis();
			}
			// handleTimeBasedFunctions decrements this once per game frame, so shots are at least
			// 6 frames apart.
			bulletCooldownTimer = 6;
		}
	}

	public void handleTimeBasedFunctions() {
		togglerCount--;
		// This fires only when the count lands exactly on zero, then restarts at 20. On EASY that
		// gives 1 health per 20 frames outside tutorial and wave mode.
		if (togglerCount == 0) {
			toggler = !toggler;
			togglerCount = 20;
			if (!paused && !waveAttack && !tutorialActive() && !levelFailed && !levelPassed && health < 100) {
				health = health + ((gameDifficulty == GameDifficulty.REGULAR) ? 0 : 1);
				if (health > 100) {
					health = 100;
				}
			}
		}
		if (bulletCooldownTimer > 0) {
			bulletCooldownTimer--;
		}
	}

	// Update and draw bullets, removing the finished ones
	public void handleProjectiles() {
		// Iterate backwards so that remove(i) does not shift elements that have not been visited
		// yet.
		for (int i = bullets.size() - 1; i >= 0; i--) {
			Bullet b = bullets.get(i);
			if (!b.done) {
				if (!paused) {
					b.update();
				}
			}
			if (b.done) {
				bullets.remove(i);
			} else {
				b.display();
			}
		}
		for (int i = uapBullets.size() - 1; i >= 0; i--) {
			uapBullet b = uapBullets.get(i);
			if (!b.done) {
				if (!paused) {
					b.update();
				}
				b.display();
			} else {
				uapBullets.remove(i);
			}
		}

	}

	// Pick up health and freeze items near the player.
	public void absorbNearbyItems() {
		if (currentScreen != GameScreen.GAME || paused || levelFailed || levelPassed || tutorialReading()) return;

		// The drone's z translation is converted to cubes so the 8-cube pickup window follows the
		// drawn drone. ceil and floor keep the window inside that radius, and the min/max clamp it
		// to the grid.
		float centerZ = locZ + (droneZtranslate / lvl.cubeSize);
		int minX = max(0, locX - 8);
		int maxX = min(blocks[0].length - 1, locX + 8);
		int minZ = max(0, ceil(centerZ - 8));
		int maxZ = min(blocks.length - 1, floor(centerZ + 8));

		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				Block b = blocks[z][x];
				// Health is picked up only while below 100, so it is not used up at full health.
				// Freeze is always picked up.
				if (b.hasHealth && health < 100 && tutorialCanCollectHealth()) {
					healthReceivedIndicatorTimer = 15;
					b.hasHealth = false;
					playSound(sndMenuMouseOver);
					health = min(100, health + lvl.healthsValue);
					if (tutorialActive()) tutorialHealthCollected = true;
				}
				if (b.hasFreeze && tutorialCanCollectFreeze()) {
					freezeReceivedIndicatorTimer = 15;
					b.hasFreeze = false;
					powerUp_freezeUAPs();
					if (tutorialActive()) tutorialFreezeCollected = true;
				}
			}
		}
	}

	/**
	 * For example, 125 gives "02:05". Minutes above 99 print more than two digits.
	 */
	public String formatSeconds(long seconds){
		  long minutes = seconds / 60;
		  long outSeconds = seconds % 60;
		  return nf((int)minutes, 2) + ":" + nf((int)outSeconds, 2);
	}

	public void decreasePlayerHealth(int amt) {
		if (tutorialActive()) return;
		// Health is clamped at 0 and never reduced during the tutorial.
		health = max(0, health - amt);
	}

	// Check if location is within array bounds
	public Boolean locationInBounds(int locZ, int locX) {
		// Both ends of the draw window, loc - draw and loc + draw - 1, must lie in the grid. With
		// drawDepth 10 and 100 rows, locZ must be 10 to 90.
		if (-lvl.drawDepth + locZ >= 0 && -lvl.drawDepth + locZ < blocks.length 
					&& lvl.drawDepth + locZ - 1 >= 0 && lvl.drawDepth + locZ - 1 < blocks.length) {
			if (-lvl.drawWidth + locX >= 0 && -lvl.drawWidth + locX < blocks[0].length
					&& lvl.drawWidth + locX - 1 >= 0 && lvl.drawWidth + locX - 1 < blocks[0].length) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public int animalCount() {
		int result = 0;
		for (Block b : animalBlocks) {
			if (b.hasAnimal()) ++result;
		}
		return result;
	}

	public int uapCount() {
		int result = 0;
		for (UAP u : UAPs) {
			// UAPs still exploding are not counted.
			if (!u.isBlowedUp && !u.isBlowingUp && !u.isBlowingUp2) ++result;
		}
		return result;
	}

	public Boolean allAnimalsGone() {
		for (Block b : animalBlocks) {
			if (b.hasAnimal()) {
				return false;
			}
		}
		return true;
	}

	public Boolean allTargetableAnimalsGone() {
		for (Block b : animalBlocks) {
			// Animals already targeted count as gone here.
			if (b.hasAnimal() && !b.targeted) {
				return false;
			}
		}
		return true;
	}

	public void boss(int bossNum) {
		bossAnnouncementStarted = millis();
		health = 100;
		// The player is placed at gridWidth, gridDepth with full health for the fight.
		locX = lvl.gridWidth;
		locZ = lvl.gridDepth;
		boss = new Boss(bossNum);
		bossFightInProgress = true;
	}

	// Fonts
	public void loadFonts() {
		gameFont = loadFont("Audiowide-Regular-48.vlw");
		titleFont = loadFont("Larson-192.vlw");
	}

	/**
	 * Eight copies offset by one pixel form the outline, then the fill colour is drawn on top.
	 */
	public void drawOutlinedText(String str, float x, float y, int outlineColor, int fillColor) {
		fill(outlineColor);
		uiText(str, x - 1, y);
		uiText(str, x + 1, y);
		uiText(str, x, y - 1);
		uiText(str, x, y + 1);
		uiText(str, x - 1, y - 1);
		uiText(str, x + 1, y - 1);
		uiText(str, x - 1, y + 1);
		uiText(str, x + 1, y + 1);
		fill(fillColor);
		uiText(str, x, y);
	}

	public void setupFullscreenToggle() {
		// A resolutionWidth of 9999 starts the window in desktop fullscreen mode.
		desktopFullscreen = (resolutionWidth == 9999);
		surface.setTitle("n0rad: Animal Defense");
	}

	public boolean fullscreenAltDown(KeyEvent event) {
		if (event == null) return false;
		if (event.isAltDown()) return true;
		Object nativeEvent = event.getNative();
		// Also checks the NEWT native event, which reports AltGraph as well.
		if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
			com.jogamp.newt.event.KeyEvent nativeKey = (com.jogamp.newt.event.KeyEvent) nativeEvent;
			return nativeKey.isAltDown() || nativeKey.isAltGraphDown();
		}
		return false;
	}

	public boolean handleFullscreenShortcut() {
		// Both VK_ENTER and key code 13 are accepted.
		if (keyCode != java.awt.event.KeyEvent.VK_ENTER && keyCode != 13) return false;
		// Returns true to consume held Enter without toggling again until fullscreenEnterHeld is
		// cleared.
		if (fullscreenEnterHeld) return true;
		if (!fullscreenAltDown(keyEvent)) return false;

		fullscreenEnterHeld = true;
		// The toggle runs on its own thread. The volatile flag stops a second switch from starting
		// while one is running.
		if (!keyEvent.isAutoRepeat() && !fullscreenSwitchInProgress) {
			fullscreenSwitchInProgress = true;
			thread("toggleDesktopFullscreen");
		}
		return true;
	}

	public void toggleDesktopFullscreen() {
		try {
			GLWindow window = (GLWindow) surface.getNative();
			if (desktopFullscreen) {
				// A zero width means no windowed size was ever saved, for example when starting
				// fullscreen. It then uses 80% of the monitor, capped at 1280x720 and centred. A
				// 1920x1080 monitor gives 1280x720 at x 320, y 180.
				if (windowedWidth == 0) {
					RectangleImmutable monitor = window.getMainMonitor().getViewportInWindowUnits();
					windowedWidth = min(1280, (monitor.getWidth() * 4) / 5);
					windowedHeight = min(720, (monitor.getHeight() * 4) / 5);
					windowedX = monitor.getX() + (monitor.getWidth() - windowedWidth) / 2;
					windowedY = monitor.getY() + (monitor.getHeight() - windowedHeight) / 2;
				}
				if (window.isFullscreen()) window.setFullscreen(false);
				window.setUndecorated(false);
				window.setResizable(true);
				window.setSize(windowedWidth, windowedHeight);
				window.setPosition(windowedX, windowedY);
				desktopFullscreen = false;
			} else {
				// The windowed bounds are saved before going borderless so they can be restored
				// later.
				windowedX = window.getX();
				windowedY = window.getY();
				windowedWidth = window.getWidth();
				windowedHeight = window.getHeight();
				RectangleImmutable monitor = window.getMainMonitor().getViewportInWindowUnits();
				window.setUndecorated(true);
				window.setResizable(false);
				window.setTopLevelPosition(monitor.getX(), monitor.getY());
				window.setTopLevelSize(monitor.getWidth(), monitor.getHeight());
				desktopFullscreen = true;
			}
			window.requestFocus();
		} finally {
			fullscreenSwitchInProgress = false;
		}
	}

	// The Game!
	public void game() {
		if (epiloguePreviewPending) {
			epiloguePreviewPending = false;
			showCongratulationsAndThanksScreen();
			return;
		}
		if (firstLoop) {
			firstLoop = false;
			resetDuskAnimation();
			if (waveAttack) {
				resetWaveAtmosphere();
			}
			resetTutorial();
			beginStatisticsAttempt();
			beginAchievementAttempt();
			levelStartTime = System.currentTimeMillis() / 1000;
			playSound(sndUapDescent);
			if (musicOn && !attractActive && currentSong != null) {
				currentSong.loop();
			}
		}

		updateTutorial();
		// The tutorial pause is ORed in for this frame and restored before drawTutorial.
		// Everything in between treats reading as paused, while the player's own flag survives.
		boolean playerPaused = paused;
		paused = paused || tutorialReading();
		background(lvl.bgColor);
		if (isDuskLevel()) {
			updateDuskAnimation();
			drawDuskSky();
		} else if (isHighlandLevel()) {
			updateDuskAnimation();
			drawHighlandSky();
		} else if (isFractureLevel()) {
			updateDuskAnimation();
			drawFractureBackground();
		} else if (isOpenSkyLevel()) {
			updateDuskAnimation();
			drawOpenSky();
		} else if (isMilkyWayLevel()) {
			drawMilkyWaySky();
		} else if (isPigPatrolLevel()) {
			updateDuskAnimation();
			drawLevel6Atmosphere();
		} else if (isReverseStormLevel()) {
			updateDuskAnimation();
			drawLevel7Atmosphere();
		} else if (isPandemoniumLevel()) {
			updateDuskAnimation();
			drawLevel8Atmosphere();
		} else if (lvl.drawBg) {
			drawBackground2();
		} else if (waveAttack) {
			updateDuskAnimation();
			// Animate tunnel
			if (!paused) {
				updateTunnel();
			}
			drawWaveAtmosphere();
		}
		lighting();

		// if we swipe, move in the direction of the swipe
		if (swiping == true && currentSwipe != null) {
			// do the moving, but add a multiplier to it so it feels nicer
			PVector moveVec = new PVector(currentSwipe.x * moveSpeedX, 0, currentSwipe.z * moveSpeedZ);
			move(moveVec);
		}
		keyHandler(); // Check and take action when navigation keys are held

		absorbNearbyItems(); // Pick up anything that is close enough

		// Calculate offsets used for translating world coordinates in proper
		// cube increments
		int xOffset = blocks[-lvl.drawDepth + locZ][-lvl.drawWidth + locX].x * lvl.cubeSize * -1;
		int zOffset = blocks[-lvl.drawDepth + locZ][-lvl.drawWidth + locX].z * lvl.cubeSize * -1;

		drawWorld(xOffset, zOffset);

		// Draw airplanes
		for (Airplane a : airplanes) {
			if (!paused) {
				if (!a.isBlowedUp && !a.isBlowingUp) {
					a.update();
				}
			}
			if (!a.isBlowedUp) {
				a.display();
			}
		}
		if (lvl.pigs > 0) {
			for (Pig p : pigs) {
				if (!paused) {
					p.update();
				}
				p.display();
			}
		}
		if (lvl.skyhorses > 0) {
			for (Skyhorse s : skyhorses) {
				if (!paused && !s.isBlowedUp && !s.isBlowingUp) {
					s.update(xOffset, zOffset);
				}
				if (!s.isBlowedUp) {
					s.display();
				}
			}
		}

		// Draw and update UAPs
		for (UAP u : UAPs) {
			if (!paused && (!tutorialActive() || tutorialStep >= 7) && !u.isBlowedUp && !u.isBlowingUp && !u.isBlowingUp2) {
				u.update(xOffset, zOffset);
			}
			if (!u.isBlowedUp) {
				u.display();
			}
		}

		handleProjectiles();
		screenEffects();
		handleTimeBasedFunctions();

		// Increment level water wave sine index
		waterWaveSineIndex += lvl.waterWaveSpeed;
		// The index resets to 0 rather than wrapping, so any overshoot past 359 is dropped.
		if (waterWaveSineIndex > 359) {
			waterWaveSineIndex = 0;
		}

		// Clear depth buffer before drawing the quadcopter and HUD
		if (isQuaddieBlowingUp || !isQuaddieBlowedUp) {
			PGL gl = beginPGL();
			gl.clear(PGL.DEPTH_BUFFER_BIT);
			endPGL();
		}

		// Switch draw methods depending on quadcopter state
		if (isQuaddieBlowingUp) {
			drawQuadcopterExplosion();
		} else if (!isQuaddieBlowedUp) {
			drawQuadcopter();
			handleQuadcopterTilting();
		}

		if (currentScreen == GameScreen.LEVELSTATS) {
			drawLevelStats();
		} else {
			drawHud();
		}

		drawMilkyWayCredit();
		paused = playerPaused;
		drawTutorial();
		if (attractActive) {
			drawAttractOverlay();
		}
	}

	public void updateTunnel() {
		tunnelRot += 0.005f;
		if (tunnelRot >= 360) {
			tunnelRot = 0;
		}
		tunnelZoom += 5.0f;
		// The zoom cycles from 600 to 1240 in steps of 5, which is 128 frames per cycle.
		if (tunnelZoom >= 1240) {
			tunnelZoom = 600;
		}
	}

	public void drawTunnel() {
		pushMatrix();
		translate(0, 0, tunnelZoom);
		rotateZ(tunnelRot);
		shape(tunnel);
		popMatrix();
	}
}
