import java.io.IOException;
import java.io.InputStream;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SinOsc;
import processing.sound.SoundFile;

/**
 * This sketch holds the screen state, the sound setup, and the procedurally built shapes.
 */
public class n0rad extends PApplet {
	// --- Game state / data ---------------------------------------------------
	// enum for the different screens
	enum GameScreen {
		STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
	}

	// variable to hold the current screen
	GameScreen currentScreen = GameScreen.STARTUP;
	
	// Pause state
	Boolean paused = false;

	// model for player
	PVector player;

	// object for level data
	Level lvl;

	// Music and sound toggles
	Boolean musicOn;
	Boolean soundOn;
	float soundVolume;

	// Continuous UAP ship audio, synthesized rather than played from a clip:
	// a steady low engine hum, and a separate higher tone while a ship's
	// tractor beam is pulling an animal.
	SinOsc shipHum, shipBeamTone;
	/**
	 * These flags mirror whether each oscillator was started, so play and stop are sent only when
	 * the state changes.
	 */
	boolean shipHumPlaying = false, shipBeamPlaying = false;
	/**
	 * Rebuilt every frame: beginShipAudioFrame zeroes them, collectShipAudio raises them, and
	 * finishShipAudioFrame applies them.
	 */
	float shipHumGain = 0, shipBeamGain = 0;
	PShape skyhorseBody;

	// Sound for it
	SoundFile sndMoo, sndBugawwwk, sndBaaah, sndOink, sndWhale, sndCroak, sndFire, sndUapDamaged, sndExplode, sndExplode2, sndOw, sndPew, sndUapDescent, sndMenuAmbience, sndMenuMouseOver, sndFreezeUAPs, sndUnfreezeUAPs;

	// Cooldown timers (in milliseconds) for the sound effects. Each sound has
	// its own timestamp so it only replays after its cooldown has elapsed
	// since it last played. This keeps rapid back-to-back events from
	// stacking the same clip on top of itself.
	int lastMooTime = 0, mooCooldown = 1250;
	int lastBugawwwkTime = 0, bugawwwkCooldown = 1250;
	int lastBaaahTime = 0, baaahCooldown = 1250;
	int lastOinkTime = 0, oinkCooldown = 1250;
	int lastWhaleTime = 0, whaleCooldown = 1250;
	int lastCroakTime = 0, croakCooldown = 1250;
	int lastOwTime = 0, owCooldown = 500;
	int lastPewTime = 0, pewCooldown = 500;
	int lastUapDamagedTime = 0, uapDamagedCooldown = 1250;
	int lastExplodeTime = 0, explodeCooldown = 1250;
	int lastExplode2Time = 0, explode2Cooldown = 1250;
	PImage companyLogo;
	SoundFile startupSnort;

	// sound variation
	float pitch;

	public void drawIcosahedron(float size) {
		// t is the golden ratio. The twelve points below are icosahedron corners, and normalizing
		// them puts each one on a sphere of radius size.
		float t = (1.0f + sqrt(5.0f)) / 2.0f;

		PVector[] verts = { new PVector(-1, t, 0), new PVector(1, t, 0), new PVector(-1, -t, 0), new PVector(1, -t, 0),
				new PVector(0, -1, t), new PVector(0, 1, t), new PVector(0, -1, -t), new PVector(0, 1, -t),
				new PVector(t, 0, -1), new PVector(t, 0, 1), new PVector(-t, 0, -1), new PVector(-t, 0, 1) };

		int[][] faces = { { 0, 11, 5 }, { 0, 5, 1 }, { 0, 1, 7 }, { 0, 7, 10 }, { 0, 10, 11 }, { 1, 5, 9 },
				{ 5, 11, 4 }, { 11, 10, 2 }, { 10, 7, 6 }, { 7, 1, 8 }, { 3, 9, 4 }, { 3, 4, 2 }, { 3, 2, 6 },
				{ 3, 6, 8 }, { 3, 8, 9 }, { 4, 9, 5 }, { 2, 4, 11 }, { 6, 2, 10 }, { 8, 6, 7 }, { 9, 8, 1 } };

		beginShape(TRIANGLES);
		for (int[] f : faces) {
			for (int v = 0; v < 3; v++) {
				PVector vert = verts[f[v]].copy().normalize().mult(size);
				vertex(vert.x, vert.y, vert.z);
			}
		}
		endShape();
	}

	/**
	 * The left edge is centred on y = 0 at x = 0. The right edge at x = w is shifted by y2 - y1.
	 * For example, y1 = 0 and y2 = 10 lowers the right edge by 10.
	 */
	public void drawParallelogram(float y1, float y2, float w, float h) {
		float dy = y2 - y1;
		beginShape();
		vertex(0, -h / 2);
		vertex(w, -h / 2 + dy);
		vertex(w, h / 2 + dy);
		vertex(0, h / 2);
		endShape(CLOSE);
	}

	public void drawLilyPad(float radius, float sliceAngle) {
		pushMatrix();
		beginShape(TRIANGLE_FAN);
		fill(34f, 139f, 34f);
		vertex(0, 0, 0);
		int numPoints = 24;
		float angleStep = TWO_PI / numPoints;

		// i runs up to numPoints so the fan ends at TWO_PI. Angles from 0 to sliceAngle are
		// skipped, which cuts a wedge from the pad.
		for (int i = 0; i <= numPoints; i++) {
			float angle = i * angleStep;
			if (angle >= 0 && angle <= sliceAngle) {
				continue;
			}
			float px = cos(angle) * radius;
			float pz = sin(angle) * radius;
			vertex(px, 0, pz);
		}
		endShape();
		popMatrix();
	}

	// Reset this frame's accumulated ship audio levels.
	public void beginShipAudioFrame() {
		shipHumGain = 0;
		shipBeamGain = 0;
	}

	// Add a visible UAP to the shared ship audio gain.
	public void collectShipAudio(UAP ship) {
		// player is checked for null because the distance below needs it.
		if (!soundOn || paused || currentScreen != GameScreen.GAME || player == null) {
			return;
		}

		// Ships that have not dispatched yet or are blowing up stay silent.
		if (!ship.hasDispatched || ship.isBlowingUp || ship.isBlowingUp2 || ship.isBlowedUp) {
			return;
		}

		// Only ships that project onto the visible screen are audible; a
		// visible ship becomes louder as it approaches the player.
		float sx = screenX(ship.loc.x, ship.loc.y, ship.loc.z);
		float sy = screenY(ship.loc.x, ship.loc.y, ship.loc.z);
		float sz = screenZ(ship.loc.x, ship.loc.y, ship.loc.z);
		// Ships outside the window, or with a depth outside 0..1, are skipped before any distance
		// math.
		if (sz < 0 || sz > 1 || sx < 0 || sx >= width || sy < 0 || sy >= height) {
			return;
		}

		float distance = PVector.dist(player, ship.loc);
		float near = 250;
		// far is kept at least near + 1 so the division below never divides by zero, even when the
		// draw area is tiny.
		float far = max(near + 1, min(lvl.drawWidth, lvl.drawDepth) * lvl.cubeSize);
		// proximity is 1 at 250 units or closer and 0 at far or beyond. With far = 1250 and
		// distance 750 it is 0.5; squared, that gives a gain of 0.25 and a hum level of 0.0175.
		float proximity = constrain((far - distance) / (far - near), 0, 1);
		float gain = proximity * proximity;

		// The loudest ship sets the level rather than the sum. Many ships on screen never push the
		// hum past 0.07 times the volume.
		shipHumGain = max(shipHumGain, gain * 0.07f);
		if (ship.tractorBeamOn && ship.tgtBlock != null && ship.tgtBlock.tractorBeaming && ship.tgtBlock.hasAnimal()
				&& !ship.froze) {
			shipBeamGain = max(shipBeamGain, gain * 0.10f);
		}
	}

	// Start, modulate or stop the hum and beam oscillators from the gains
	// collected this frame. They are silenced when sound is off, the game is
	// paused or the game screen is not shown.
	public void finishShipAudioFrame() {
		// Zeroing the gains here makes the branches below stop any oscillator that is still
		// playing.
		if (!soundOn || paused || currentScreen != GameScreen.GAME) {
			shipHumGain = 0;
			shipBeamGain = 0;
		}

		float volume = constrain(soundVolume, 0, 1);
		float hum = shipHumGain * volume;
		float beam = shipBeamGain * volume;
		float now = millis() / 1000.0f;

		if (hum > 0) {
			if (shipHum == null) {
				shipHum = new SinOsc(this);
			}
			// A low core tone with a gentle sinusoidal vibrato and tremolo.
			shipHum.freq(82 + 3.0f * sin(TWO_PI * 0.70f * now));
			shipHum.amp(hum * (0.85f + 0.15f * sin(TWO_PI * 2.0f * now)));
			// play() is issued only on the silent-to-audible transition; later frames only retune
			// freq and amp.
			if (!shipHumPlaying) {
				shipHum.play();
				shipHumPlaying = true;
			}
		} else if (shipHumPlaying) {
			shipHum.stop();
			shipHumPlaying = false;
		}

		if (beam > 0) {
			if (shipBeamTone == null) {
				shipBeamTone = new SinOsc(this);
			}
			// The beam has its own higher, wavering tone.
			shipBeamTone.freq(420 + 80 * sin(TWO_PI * 1.5f * now));
			shipBeamTone.amp(beam * (0.65f + 0.35f * sin(TWO_PI * 5f * now)));
			if (!shipBeamPlaying) {
				shipBeamTone.play();
				shipBeamPlaying = true;
			}
		} else if (shipBeamPlaying) {
			shipBeamTone.stop();
			shipBeamPlaying = false;
		}
	}

	public void createSkyhorseBody() {
		skyhorseBody = createShape();
		skyhorseBody.beginShape(TRIANGLES);
		skyhorseBody.noStroke();

		// Body and neck. Each path point carries its own radius.
		skyhorseTube(new float[][] { { 0, 34, 2.0f }, { 3, 23, 12.0f }, { 7, 5, 23.0f }, { 4, -13, 23.0f },
				{ -6, -30, 16.0f }, { -12, -45, 10.0f }, { -7, -59, 12.0f }, { 5, -67, 15.0f }, { 17, -64, 6.0f } },
				0.68f, 0xFF246978, 0xFFB5D5BA);

		skyhorseTube(new float[][] { { 6, -64, 10.0f }, { 19, -62, 7.0f }, { 32, -57, 5.5f }, { 43, -53, 5.0f },
				{ 45, -52, 4.0f } }, 0.85f, 0xFF327B88, 0xFFC0DDBB);

		// Rounded tip at the end of the snout.
		skyhorseOrb(45, -52, 0, 2, 3.5f, 3.5f, 0xFF183E4B, 0xFF285766);

		// Tail: three fixed points followed by a tapering spiral.
		float[][] tail = new float[3 + 26][3];
		tail[0] = new float[] { 0, 26, 10.0f };
		tail[1] = new float[] { -3, 43, 8.0f };
		tail[2] = new float[] { 0, 68, 6.5f };
		for (int i = 0; i < 26; i++) {
			float t = i / 25.0f;
			float a = PI - t * TWO_PI * .90f;
			float r = 24.0f * (1.0f - t * 0.83f);
			// At t = 0 the angle is PI, so the spiral starts at (0, 68), the same spot as tail[2].
			// The spiral radius shrinks from 24 to about 4.1, and the tube radius tapers from 6.6
			// to 0.6.
			tail[i + 3] = new float[] { 24.0f + cos(a) * r, 68.0f + sin(a) * r, (6.0f) * (1.0f - t) + 0.6f };
		}
		skyhorseTube(tail, 0.8f, 0xFF236574, 0xFFA4CDB0);

		// Thin tapered spikes.
		for (int i = 0; i < 5; i++) {
			float x = -15 + i * 5;
			// Spike bases sit at x = -15 to 5. The tips alternate between y = -79 and y = -84.
			skyhorseTube(new float[][] { { x, -67, 3.0f }, { x - 5, -79 - (i % 2) * 5, 0.4f } }, 0.8f, 0xFF936C37,
					0xFFE9CB83);
		}
		for (int i = 0; i < 6; i++) {
			float y = -36 + i * 11;
			float x = -23.0f + i * 1.3f;
			skyhorseTube(new float[][] { { x + 5, y, 3.0f }, { x - 8, y - 6, 0.3f } }, 0.7f, 0xFF8C723F, 0xFFDBC587);
		}

		// Eyes on both sides: outer orb, pupil and highlight.
		for (int s = -1; s <= 1; s += 2) {
			skyhorseOrb(7, -68, s * 10, 5.5f, 5.5f, 3.0f, 0xFF997D43, 0xFFF3D895);
			skyhorseOrb(8, -68, s * 12, 3.0f, 3.5f, 1.8f, 0xFF102F3E, 0xFF193E4A);
			skyhorseOrb(9, -69.5f, s * 13.3f, 0.9f, 1.0f, 0.6f, 0xFFECF8EF, 0xFFFFFFFF);
		}

		skyhorseBody.endShape();
	}

	public void skyhorseTube(float[][] path, float depth, int dark, int light) {
		// Each segment gets 10 sides of two triangles each. Side 10 lands on angle TWO_PI, the
		// same as side 0, which closes the tube. A path with fewer than two points draws nothing.
		for (int i = 0; i < path.length - 1; i++) {
			for (int s = 0; s < 10; s++) {
				skyhorseTubeVertex(path, i, s, depth, dark, light);
				skyhorseTubeVertex(path, i + 1, s, depth, dark, light);
				skyhorseTubeVertex(path, i + 1, s + 1, depth, dark, light);
				skyhorseTubeVertex(path, i, s, depth, dark, light);
				skyhorseTubeVertex(path, i + 1, s + 1, depth, dark, light);
				skyhorseTubeVertex(path, i, s + 1, depth, dark, light);
			}
		}
	}

	public void skyhorseTubeVertex(float[][] path, int i, int side, float depth, int dark, int light) {
		// The neighbour indices are clamped at the path ends, so the end tangents use a one-sided
		// difference.
		float[] before = path[max(0, i - 1)];
		float[] after = path[min(path.length - 1, i + 1)];
		float dx = after[0] - before[0];
		float dy = after[1] - before[1];
		// The 0.001 floor avoids dividing by zero when both neighbours share a position.
		float length = max(0.001f, sqrt(dx * dx + dy * dy));
		float a = side * TWO_PI / 10.0f;
		float r = path[i][2];
		float shade = 0.35f + 0.55f * abs(sin(a)) + 0.08f * cos(a);
		// Every third path point is darkened, which gives the tube its banding.
		if (i % 3 == 0) {
			shade *= 0.78f;
		}
		skyhorseBody.fill(lerpColor(dark, light, constrain(shade, 0, 1)));
		// The ring offset runs along (-dy, dx), perpendicular to the path in the xy plane.
		skyhorseBody.vertex(path[i][0] - (dy / length) * cos(a) * r, path[i][1] + (dx / length) * cos(a) * r,
				sin(a) * r * depth);
	}

	public void skyhorseOrb(float x, float y, float z, float rx, float ry, float rz, int dark, int light) {
		for (int band = 0; band < 6; band++) {
			for (int side = 0; side < 10; side++) {
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band, side, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band + 1, side, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band + 1, side + 1, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band, side, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band + 1, side + 1, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band, side + 1, dark, light);
			}
		}
	}

	public void skyhorseOrbVertex(float x, float y, float z, float rx, float ry, float rz, int band, int side, int dark,
			int light) {
		// Band 0 to 6 spans 0 to PI from pole to pole along y, and side 10 wraps onto side 0,
		// which closes the ellipsoid.
		float p = band * PI / 6.0f;
		float a = side * TWO_PI / 10.0f;
		skyhorseBody.fill(lerpColor(dark, light, 0.5f + 0.4f * sin(p) * abs(sin(a))));
		skyhorseBody.vertex(x + rx * sin(p) * cos(a), y + ry * cos(p), z + rz * sin(p) * sin(a));
	}

	// Draw the skyhorse; its body shape is built once and reused.
	public void drawSkyhorse(float phase) {
		// The body is built on first use and reused for every later draw.
		if (skyhorseBody == null) {
			createSkyhorseBody();
		}

		pushStyle();
		pushMatrix();
		noStroke();
		noTint();
		rotateZ(sin(phase) * 0.035f);
		shape(skyhorseBody);

		// Seven triangular wing ribs per side, flapping with the phase.
		for (int s = -1; s <= 1; s += 2) {
			pushMatrix();
			translate(-15, -10, s * 9);
			// Each wing swings between 0.25 and 0.85 rad, flapping five times as fast as the body
			// sways.
			rotateY(s * (0.55f + sin(phase * 5) * 0.3f));
			for (int i = 0; i < 7; i++) {
				// The seven ribs fan from -1.05 to 1.05 rad with a radius of 29.
				float a = -1.05f + i * 0.30f;
				float b = a + 0.30f;
				fill(i % 2 == 0 ? 0xFF8FC3B9 : 0xFF609EAA);
				beginShape(TRIANGLES);
				vertex(0, 0, 0);
				vertex(-cos(a) * 29, sin(a) * 29, s * 5);
				vertex(-cos(b) * 29, sin(b) * 29, s * 5);
				endShape();
			}
			popMatrix();
		}
		popMatrix();
		popStyle();
	}

	public void loadSounds() {
		sndFire = new SoundFile(this, "fire.wav");
		sndUapDamaged = new SoundFile(this, "uapdamaged.wav");
		sndExplode = new SoundFile(this, "explode.wav");
		sndExplode2 = new SoundFile(this, "explode2.wav");
		sndOw = new SoundFile(this, "ow.wav");
		sndPew = new SoundFile(this, "pew.wav");
		sndUapDescent = new SoundFile(this, "uapdescent.wav");
		// With music off, sndMenuAmbience stays null. playSound ignores a null clip.
		if (musicOn) {
			sndMenuAmbience = new SoundFile(this, "MenuAmbience.wav");
		}
		sndMenuMouseOver = new SoundFile(this, "MenuMouseOver.wav");
		sndFreezeUAPs = new SoundFile(this, "freezeuaps.wav");
		sndUnfreezeUAPs = new SoundFile(this, "unfreezeuaps.wav");
	}

	// helper method
	public void playSound(SoundFile snd) {
		if (soundOn && snd != null) {
			snd.amp(soundVolume);
			snd.play();
		}
	}

	// --- Sound methods -------------------------------------------------------

	// Each method below plays its clip only if sound is on and its cooldown
	// has passed, with a random pitch and volume so repeats sound less alike.
	// Animal sounds vary widely and play quietly.
	public void playMooSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		// The last-play times start at 0, so no moo plays during the first 1250 ms after launch.
		if (now >= lastMooTime + mooCooldown) {
			// This local variable shadows the pitch field, which is left unchanged.
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndMoo.amp(volume);
			sndMoo.rate(pitch);
			sndMoo.play();
			lastMooTime = now;
		}
	}

	public void playBugawwwkSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastBugawwwkTime + bugawwwkCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndBugawwwk.amp(volume);
			sndBugawwwk.rate(pitch);
			sndBugawwwk.play();
			lastBugawwwkTime = now;
		}
	}

	public void playBaaahSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastBaaahTime + baaahCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndBaaah.amp(volume);
			sndBaaah.rate(pitch);
			sndBaaah.play();
			lastBaaahTime = now;
		}
	}

	public void playOinkSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastOinkTime + oinkCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndOink.amp(volume);
			sndOink.rate(pitch);
			sndOink.play();
			lastOinkTime = now;
		}
	}

	public void playWhaleSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastWhaleTime + whaleCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndWhale.amp(volume);
			sndWhale.rate(pitch);
			sndWhale.play();
			lastWhaleTime = now;
		}
	}

	public void playCroakSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastCroakTime + croakCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndCroak.amp(volume);
			sndCroak.rate(pitch);
			sndCroak.play();
			lastCroakTime = now;
		}
	}

	// The remaining effects vary only slightly and play louder.
	public void playOwSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastOwTime + owCooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndOw.amp(volume);
			sndOw.rate(pitch);
			sndOw.play();
			lastOwTime = now;
		}
	}

	public void playPewSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastPewTime + pewCooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndPew.amp(volume);
			sndPew.rate(pitch);
			sndPew.play();
			lastPewTime = now;
		}
	}

	public void playUapDamagedSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastUapDamagedTime + uapDamagedCooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndUapDamaged.amp(volume);
			sndUapDamaged.rate(pitch);
			sndUapDamaged.play();
			lastUapDamagedTime = now;
		}
	}

	public void playExplodeSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastExplodeTime + explodeCooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndExplode.amp(volume);
			sndExplode.rate(pitch);
			sndExplode.play();
			lastExplodeTime = now;
		}
	}

	public void playExplode2Sound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastExplode2Time + explode2Cooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndExplode2.amp(volume);
			sndExplode2.rate(pitch);
			sndExplode2.play();
			lastExplode2Time = now;
		}
	}

	public void loadStartupAssets() {
		companyLogo = loadImage("company-logo.png");
		if (soundOn) {
			// Load the startup sound only if its file can be opened.
			InputStream input = createInput("deer-snort.wav");
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					println(e.getMessage());
				}
				startupSnort = new SoundFile(this, "deer-snort.wav");
			}
		}
	}

	// Opacity of the startup screen: fades in over the first second and
	// fades out over one second starting 3.8 seconds in.
	public float startupOpacity(int elapsed) {
		// At 500 ms the fade-in is 0.5. The smaller of the two fades wins, so the screen is fully
		// opaque only between 1000 and 3800 ms.
		float fadeIn = constrain(elapsed / 1000.0f, 0, 1);
		// Fade-out starts at 1600 + 2200 = 3800 ms. At 4300 ms the opacity is 0.5, and from 4800
		// ms on it is 0. Before 3800 ms the max() keeps the fade-out at 1.
		float fadeOut = constrain(1.0f - max(0, elapsed - 1600 - 2200) / 1000.0f, 0, 1);
		return min(fadeIn, fadeOut);
	}
}
