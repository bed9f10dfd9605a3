import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONObject;
import processing.event.MouseEvent;

public class n0rad extends PApplet {
	GameScreen currentScreen = GameScreen.STARTUP;

	int level = 0;

	boolean attractActive = false;
	boolean attractSuppressClick = false;
	int attractIdleSince = 0;
	boolean bossPreviewActive = false;

	String dialogText = "";

	Boolean levelPassed = false;
	Boolean levelFailed = false;
	Boolean firstLoop = true;
	Boolean uapsFrozen = false;
	
	Boolean paused = false;

	Boolean waveAttack = false;
	
	int locX; // Current position of the player's hero
	int locZ;
	int locXcorrected;
	int locZcorrected;
	
	long levelStatsDisplayTime;

	Level[] levels;
	Level lvl;

	UAP[] UAPs;
	ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();;
	ArrayList<Bullet> bullets = new ArrayList<Bullet>();;
	ArrayList<Airplane> airplanes = new ArrayList<Airplane>();;

	Skyhorse[] skyhorses;
	Pig[] pigs;

	Boolean firePressed = false;
	Boolean fire2Pressed = false;

	PShape mothershipHull;
	PShape mothershipDome;
	PShape mothershipRing;
	PShape mothershipReactor;
	
	float centerX;
	float centerY;

	float vx;
	float vz;
	float vxTarget;
	float vzTarget;
	boolean vxStabilizing;
	boolean vzStabilizing;
	boolean vxMoving;
	boolean vzMoving;

	JSONObject playerStatistics = new JSONObject();
	boolean statisticsAttempt = false;
	boolean statisticsRunning = false;
	boolean statisticsDirty = false;
	boolean statisticsWave;
	int statisticsLevel;
	long statisticsLastTick;
	long statisticsLastSave;
	long freezeRemainingMillis;
	int freezeLastTick;
	boolean freezeTimerRunning;

	JSONObject prefs;
  	Boolean invertMovementX;
  	Boolean invertMovementZ;
  	Boolean invertTilt;

	PShape uapBullet;

boolean epiloguePreviewPending = false;
WaveMothership waveMothership;

	// Screen states
	enum GameScreen {
		STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY,
		LANGUAGE
	}

	public void drawMothershipHybrid(WaveMothership ship) {
		prepareMothershipAppearance();
		float open = ship.visualOpenness;
		float spin = ship.rotY;
		// Enraged overrides the variant colour. The signal colour favours exposed, then phase 2,
		// then the accent.
		int accent = ship.enraged() ? color(255, 90, 45)
				: ship.variant == 0 ? color(70, 240, 195)
				: ship.variant == 1 ? color(255, 175, 70) : color(135, 160, 255);
		int signal = ship.exposed() ? color(90, 255, 225) : ship.phase == 2 ? color(255, 75, 35) : accent;

		// Hull
		pushMatrix();
		rotateY(spin * 0.35f);
		// open blends from closed (0) to fully open (1). At 0.5 the hull is 3.45 wide and 1.1
		// tall. Values outside 0..1 extrapolate.
		scale(lerp(3.9f, 3.0f, open), lerp(0.95f, 1.25f, open), lerp(3.9f, 3.0f, open));
		shape(mothershipHull, 0, 0);
		popMatrix();

		// Dome
		pushMatrix();
		translate(0, -48, 0);
		rotateY(-spin * 0.5f);
		scale(2.7f, 1.65f, 2.7f);
		shape(mothershipDome, 0, 0);
		popMatrix();

		// Outer ring
		pushMatrix();
		rotateY(-spin * 0.55f);
		rotateX(HALF_PI + lerp(0.1f, 0.32f, open));
		float ringScale = lerp(3.05f, 3.45f, open);
		scale(ringScale, ringScale, 1.7f);
		shape(mothershipRing, 0, 0);
		popMatrix();

		// Inner ring
		pushMatrix();
		translate(0, -24, 0);
		rotateY(spin * 0.4f);
		rotateX(HALF_PI - 0.25f);
		scale(2.2f, 2.2f, 1.15f);
		shape(mothershipRing, 0, 0);
		popMatrix();

		noStroke();

		// Weapon pods, shaped by the ship's variant
		int podCount = ship.variant == 1 ? 6 : 4;
		for (int i = 0; i < podCount; i++) {
			pushMatrix();
			// Pods are evenly spaced: 90° apart for four, 60° for six.
			rotateY(TWO_PI * i / podCount + spin * 0.12f);
			translate(215, 0, 0);
			fill(48, 65, 79);
			box(115, 24, 28);
			translate(48, 0, 0);
			fill(65, 83, 97);
			box(48, 42, ship.variant == 2 ? 100 : 60);
			if (ship.variant == 1) {
				for (int side = -1; side <= 1; side += 2) {
					pushMatrix();
					translate(35, 0, side * 18);
					fill(32, 43, 52);
					box(55, 15, 15);
					translate(29, 0, 0);
					fill(signal);
					emissive(signal);
					box(3, 9, 9);
					// Emissive is reset after every glowing part so later fills do not glow.
					emissive(0);
					popMatrix();
				}
			} else if (ship.variant == 2) {
				translate(25, 0, 0);
				fill(9, 16, 29);
				box(3, 29, 76);
				translate(2, 15, 0);
				fill(accent);
				emissive(accent);
				box(4, 4, 80);
				emissive(0);
			} else {
				rotateZ(lerp(0.25f, 0.9f, open));
				translate(14, 26, 0);
				fill(50, 72, 78);
				box(20, 68, 22);
				translate(0, 36, 0);
				fill(signal);
				emissive(signal);
				box(18, 5, 20);
				emissive(0);
			}
			popMatrix();
		}

		// Underside vents
		for (int i = 0; i < 8; i++) {
			pushMatrix();
			rotateY(TWO_PI * i / 8.0f + spin * 0.2f);
			translate(lerp(75, 115, open), 48, 0);
			rotateZ(lerp(-0.15f, -0.65f, open));
			fill(50, 66, 77);
			box(46, 20, 38);
			translate(0, 11, 0);
			fill(signal);
			emissive(signal);
			box(30, 3, 9);
			emissive(0);
			popMatrix();
		}

		// Reactor
		pushMatrix();
		translate(0, lerp(55, 80, open), 0);
		rotateY(-spin);
		scale(2.25f, lerp(1.25f, 2.0f, open), 2.25f);
		fill(signal);
		emissive(signal);
		shape(mothershipReactor, 0, 0);
		emissive(0);
		popMatrix();
	}

	public void mouseMoved() {
		if (attractInput()) {
			return;
		}
		if (currentScreen != GameScreen.GAME) {
			return;
		}
		if (!tutorialCanLook()) {
			return;
		}

		int tmpMouseY;
		if (invertTilt) {
			// Mirrors the tilt: with height 600, mouseY 100 becomes 500.
			tmpMouseY = height - mouseY;
		} else {
			tmpMouseY = mouseY;
		}

		centerX = width / 2.0f + (mouseX - width / 2.0f);
		centerY = height / 2.0f + (tmpMouseY - height / 2.0f);
		camera(width / 2.0f, height / 2.0f, (height / 2.0f) / tan(PI / 6.0f), centerX, centerY, 0, 0, 1, 0);

		// Report the look angles relative to the eye position
		float eyeDistance = (height / 2.0f) / tan(PI / 6.0f);
		tutorialLookedAt(atan((centerX - width / 2.0f) / eyeDistance), atan((centerY - height / 2.0f) / eyeDistance));
	}

	public void mouseClicked() {
		// A press that only ended attract mode does not count as a click
		if (attractSuppressClick) {
			attractSuppressClick = false;
			return;
		}
		if (attractInput()) {
			return;
		}
		// An open dialog takes the click before any screen handler.
		if (dialogText != "") {
			dialogHandler();
			return;
		}

		switch (currentScreen) {
			case TITLE:
				titleScreenMenuHandler();
				break;
			case LEVELSTATS:
				// Only advance once the stats have been shown for more than three seconds
				if (System.currentTimeMillis() / 1000 > levelStatsDisplayTime + 3) {
					// Only the campaign ends after its last level. Wave attack always loads
					// another level.
					if (!waveAttack && level == levels.length - 1) {
						firstLoop = true;
						showCongratulationsAndThanksScreen();
						break;
					}
					loadNextLevel();
				}
				break;
			case SETTINGS:
				settingsMenuHandler();
				break;
			case HOWTOPLAY:
				backToTitleScreen();
				break;
			case POWERUPS:
				powerupsMenuHandler();
				break;
			case ACHIEVEMENTS:
				achievementsMenuHandler();
				break;
			case ATTRIBUTIONS:
				backToTitleScreen();
				break;
			case VICTORY:
				epilogueClick();
				break;
			case LANGUAGE:
				languageMenuHandler();
				break;
			default:
				break;
		}
	}

	public void mousePressed() {
		// A press that advances the tutorial neither ends attract mode nor fires.
		if (continueTutorial()) {
			return;
		}

		// This is cleared on every press and set only when the press ended attract mode, so only
		// the click that follows that press is swallowed.
		attractSuppressClick = false;
		if (attractInput()) {
			attractSuppressClick = true;
			return;
		}

		if (currentScreen != GameScreen.GAME) {
			return;
		}
		if (currentScreen == GameScreen.STARTUP) {
			return;
		}

		if (mouseButton == LEFT) {
			firePressed = true;
		} else if (mouseButton == RIGHT) {
			fire2Pressed = true;
		}
	}

	public void mouseReleased() {
		// Any release counts as activity. The fire flags are cleared on every screen so a held
		// button cannot stay stuck.
		attractIdleSince = millis();

		if (mouseButton == LEFT) {
			firePressed = false;
		} else if (mouseButton == RIGHT) {
			fire2Pressed = false;
		}
	}

	public void mouseDragged() {
		// Looking continues while a button is held.
		mouseMoved();
	}

	public void mouseWheel(MouseEvent event) {
		// The wheel only ends attract mode. It has no effect in play.
		attractInput();
	}

	// The world moves around the hero: every object is shifted opposite to the hero's step
	public void move(PVector movement) {
		if (!paused && tutorialCanMove()) {
			// The cast truncates toward zero, so 0.9 gives no step and -1.7 gives a step of -1.
			int xChange = (int) movement.x;
			int zChange = (int) movement.z;
			vxTarget = movement.x;
			vzTarget = movement.y;
			int cubeSize = lvl.cubeSize;

			if (invertMovementX) {
				xChange = -xChange;
			}
			if (invertMovementZ) {
				zChange = -zChange;
			}

			// The bounds check runs before any state changes, so a refused step leaves the hero,
			// the world and the tutorial untouched. Note the argument order: z comes first, then
			// x.
			if (!locationInBounds(locZ - zChange, locX - xChange)) {
				return;
			}

			// The tutorial receives the hero's own step, which is opposite to the world shift.
			tutorialMoved(-xChange, -zChange);

			locX -= xChange;
			locZ -= zChange;
			// Corrected positions are offsets by the grid size and must be refreshed after every
			// change to locX or locZ.
			locXcorrected = locX - lvl.gridWidth;
			locZcorrected = locZ - lvl.gridDepth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.x += xChange * cubeSize;
				UAPs[i].loc.z += zChange * cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.x += xChange * cubeSize;
				b.loc.z += zChange * cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.x += xChange * cubeSize;
				b.loc.z += zChange * cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.x += xChange * cubeSize;
				a.loc.z += zChange * cubeSize;
			}
			// The array is only walked when the level has skyhorses. Pigs below follow the same
			// rule.
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.x += xChange * cubeSize;
					s.loc.z += zChange * cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.move(xChange * cubeSize, zChange * cubeSize);
				}
			}
		}
	}

	public void moveForward() {
		if (!paused && tutorialCanMove()) {
			tutorialMoved(0, -1);
			// The velocity target's sign is opposite to the hero's step. Unlike move, these single
			// steps neither invert nor check bounds.
			vzTarget = -1;
			if (vz != vzTarget) {
				vzMoving = true;
				vzStabilizing = false;
			}
			int cubeSize = lvl.cubeSize;

			locZ--;
			locZcorrected = locZ - lvl.gridDepth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.z += cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.z += cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.z += cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.z += cubeSize;
			}
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.z += cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.moveForward(cubeSize);
				}
			}
		}
	}

	public void moveBackward() {
		if (!paused && tutorialCanMove()) {
			tutorialMoved(0, 1);
			vzTarget = 1;
			if (vz != vzTarget) {
				vzMoving = true;
				vzStabilizing = false;
			}
			int cubeSize = lvl.cubeSize;

			locZ++;
			locZcorrected = locZ - lvl.gridDepth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.z -= cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.z -= cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.z -= cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.z -= cubeSize;
			}
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.z -= cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.moveBackward(cubeSize);
				}
			}
		}
	}

	public void moveLeft() {
		if (!paused && tutorialCanMove()) {
			tutorialMoved(-1, 0);
			vxTarget = 1;
			if (vx != vxTarget) {
				vxMoving = true;
				vxStabilizing = false;
			}
			int cubeSize = lvl.cubeSize;

			locX--;
			locXcorrected = locX - lvl.gridWidth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.x += cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.x += cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.x += cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.x += cubeSize;
			}
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.x += cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.moveLeft(cubeSize);
				}
			}
		}
	}

	public void moveRight() {
		if (!paused && tutorialCanMove()) {
			tutorialMoved(1, 0);
			vxTarget = -1;
			if (vx != vxTarget) {
				vxMoving = true;
				vxStabilizing = false;
			}
			int cubeSize = lvl.cubeSize;

			locX++;
			locXcorrected = locX - lvl.gridWidth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.x -= cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.x -= cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.x -= cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.x -= cubeSize;
			}
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.x -= cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.moveRight(cubeSize);
				}
			}
		}
	}

	// Monotonic clock in milliseconds
	public long statisticsClockMillis() {
		// The value is meaningful only as a difference, so it is used for durations and never as a
		// date.
		return System.nanoTime() / 1000000L;
	}

	public JSONObject statisticsMode(boolean wave) {
		String key = wave ? "waveAttack" : "campaign";
		// Entries are created on first read, so queries also add empty objects. Layout: mode, then
		// level id, then timePlayedMillis and animalsSaved.
		if (!playerStatistics.hasKey(key)) {
			playerStatistics.setJSONObject(key, new JSONObject());
		}
		return playerStatistics.getJSONObject(key);
	}

	public JSONObject statisticsForLevel(boolean wave, int levelId) {
		JSONObject mode = statisticsMode(wave);
		String key = String.valueOf(levelId);
		if (!mode.hasKey(key)) {
			mode.setJSONObject(key, new JSONObject());
		}
		return mode.getJSONObject(key);
	}

	public long levelPlayTimeMillis(boolean wave, int levelId) {
		return statisticsForLevel(wave, levelId).getLong("timePlayedMillis", 0L);
	}

	public long levelAnimalsSaved(boolean wave, int levelId) {
		return statisticsForLevel(wave, levelId).getLong("animalsSaved", 0L);
	}

	// Sums one field over all levels of a mode
	public long statisticsTotal(boolean wave, String field) {
		JSONObject mode = statisticsMode(wave);
		long total = 0L;
		// Every key of a mode must hold an object. A level missing the field adds 0.
		for (Object key : mode.keys()) {
			total += mode.getJSONObject((String) key).getLong(field, 0L);
		}
		return total;
	}

	public long totalPlayTimeMillis(boolean wave) {
		return statisticsTotal(wave, "timePlayedMillis");
	}

	public long totalAnimalsSaved(boolean wave) {
		return statisticsTotal(wave, "animalsSaved");
	}

	public long totalPlayTimeMillis() {
		return totalPlayTimeMillis(false) + totalPlayTimeMillis(true);
	}

	public long totalAnimalsSaved() {
		return totalAnimalsSaved(false) + totalAnimalsSaved(true);
	}

	public void beginStatisticsAttempt() {
		// Attract mode and previews are not recorded
		statisticsAttempt = !attractActive && !epiloguePreviewPending && !bossPreviewActive;
		statisticsWave = waveAttack;
		statisticsLevel = level;
		// Starting not running keeps time from before this attempt out of it. Wave and level are
		// captured so time stays with the level the attempt began on.
		statisticsRunning = false;
		statisticsLastTick = statisticsClockMillis();
	}

	public void updatePlayerStatistics() {
		long now = statisticsClockMillis();
		boolean running = statisticsAttempt && !attractActive && currentScreen == GameScreen.GAME && !paused
				&& !tutorialReading() && !levelPassed && !levelFailed && !firstLoop;

		// Only count time between two ticks that were both running
		if (statisticsRunning && running) {
			long elapsed = Math.max(0L, now - statisticsLastTick);
			if (elapsed > 0L) {
				JSONObject levelStats = statisticsForLevel(statisticsWave, statisticsLevel);
				levelStats.setLong("timePlayedMillis", levelStats.getLong("timePlayedMillis", 0L) + elapsed);
				statisticsDirty = true;
			}
		}

		boolean stopped = statisticsRunning && !running;
		statisticsRunning = running;
		statisticsLastTick = now;

		// Save when play stops, otherwise at most every ten seconds
		if (stopped || now - statisticsLastSave >= 10000L) {
			savePlayerStatistics();
		}
	}

	public void finishStatisticsAttempt(boolean success) {
		if (!statisticsAttempt) {
			return;
		}
		// Credit the time played up to now before the attempt closes. Animals count only for a
		// successful attempt.
		updatePlayerStatistics();
		if (success && !attractActive) {
			JSONObject levelStats = statisticsForLevel(statisticsWave, statisticsLevel);
			levelStats.setLong("animalsSaved", levelStats.getLong("animalsSaved", 0L) + animalCount());
			statisticsDirty = true;
		}
		statisticsRunning = false;
		statisticsAttempt = false;
		savePlayerStatistics();
	}

	public void savePlayerStatistics() {
		// Without loaded prefs the statistics stay dirty and are saved on a later call.
		// statisticsLastSave moves only when a save happens.
		if (statisticsDirty && prefs != null) {
			prefs.setJSONObject("playerStatistics", playerStatistics);
			saveSettings(prefs);
			statisticsDirty = false;
			statisticsLastSave = statisticsClockMillis();
		}
	}

	@Override
	public void dispose() {
		// Flush time and statistics before the sketch is torn down.
		updatePlayerStatistics();
		savePlayerStatistics();
		super.dispose();
	}

	public boolean freezeGameplayRunning() {
		return currentScreen == GameScreen.GAME && !firstLoop && !paused && !tutorialReading() && !levelPassed
				&& !levelFailed;
	}

	public void updateFreezeTimer() {
		int now = millis();

		// Keep the wave mothership's clock from jumping ahead while gameplay is halted
		if (waveMothership != null && !freezeGameplayRunning()) {
			// lastTick is moved forward instead of being left behind.
			waveMothership.lastTick = now;
		}

		boolean running = freezeGameplayRunning();
		if (uapsFrozen && freezeTimerRunning && running) {
			// The freeze only counts down while gameplay runs, so pauses and dialogs do not use it
			// up. With 5000 ms left, a 16 ms tick leaves 4984.
			freezeRemainingMillis = Math.max(0L, freezeRemainingMillis - max(0, now - freezeLastTick));
			if (freezeRemainingMillis == 0L) {
				powerUp_unFreezeUAPs();
			}
		}
		freezeLastTick = now;
		// Gameplay must have been running on the previous tick before time is subtracted. The
		// first tick after a halt only resets freezeLastTick.
		freezeTimerRunning = uapsFrozen && running;
	}

	public void resetFreezeTimer() {
		// The flags are cleared directly here, without powerUp_unFreezeUAPs.
		uapsFrozen = false;
		freezeRemainingMillis = 0L;
		freezeLastTick = millis();
		freezeTimerRunning = false;
	}
}
