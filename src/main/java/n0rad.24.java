import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

	int sineValue = 0;
	Boolean levelPassed = false;
	Boolean levelFailed = false;
	Boolean bossFightInProgress = false;
	Boolean paused = false;
	int health = 100;
	int skyhorsesDestroyed;

	float[] sineTable;
	Level lvl;
	UAP[] UAPs;

	ArrayList<Bullet> bullets = new ArrayList<Bullet>();
	ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
	Boss boss;

	int gridWidth;
	int gridDepth;

	PShape uap;

	int radius = 1540;

	SoundFile sndExplode;
	SoundFile sndSplat;

	float pitch;

	class Skyhorse {
		int blockX, blockZ, sinePhase;

		PVector loc;
		float xMovementOffset, zMovementOffset;
		float xMovement, zMovement;

		Boolean isBlowingUp = false;
		Boolean isBlowedUp = false;
		ArrayList<ParticleFetti> skyhorseExplosion = new ArrayList<ParticleFetti>();

		Skyhorse(int blockX, int blockZ) {
			loc = new PVector(0, -200, 0);
			this.blockX = blockX;
			this.blockZ = blockZ;
			this.xMovement = randomBetween(-2.5f, 2.5f);
			this.zMovement = randomBetween(-2.5f, 2.5f);
			sinePhase = randomBetween(0, 360);
		}

		/**
		 * Y is reset to -300 each frame and then bobbed by up to 5 table units, so the bob never
		 * accumulates. The % 360 keeps the index in 0..359 whatever the starting phase.
		 */
		public void update(int xOffset, int zOffset) {
			loc.y = -300;
			loc.y += (sineTable[sinePhase % 360] * 5);
			sinePhase = (sinePhase + 1) % 360;

			// The position uses the drift offset from the previous frame, because the offsets are
			// advanced only after x and z are set.
			loc.x = (blockX * lvl.cubeSize) + (xOffset - (lvl.drawWidth * lvl.cubeSize)) + xMovementOffset - (lvl.gridWidth * lvl.cubeSize); 
			loc.z = (blockZ * lvl.cubeSize) + (zOffset - (lvl.drawWidth * lvl.cubeSize)) + zMovementOffset - (lvl.gridDepth * lvl.cubeSize);
			xMovementOffset += xMovement;
			zMovementOffset += zMovement;

			// abs() forces the direction away from the edge, so a skyhorse still outside ±2 grid
			// extents on the next frame keeps heading back rather than flipping again.
			if (loc.x > 2 * lvl.gridWidth * lvl.cubeSize) {xMovement = -abs(xMovement);}
			if (loc.x < -(2 * lvl.gridWidth * lvl.cubeSize)) {xMovement = abs(xMovement);}
			if (loc.z > 2 * lvl.gridDepth * lvl.cubeSize) {zMovement = -abs(zMovement);}
			if (loc.z < -(2 * lvl.gridDepth * lvl.cubeSize)) {zMovement = abs(zMovement);}
		}

		public void display() {
			if (		loc.z < -(lvl.drawDepth * lvl.cubeSize) 
					||	loc.z > (lvl.drawDepth * lvl.cubeSize)
					||	loc.x < -(lvl.drawWidth * lvl.cubeSize)
					||	loc.x > (lvl.drawWidth * lvl.cubeSize)) return;

			pushStyle();
			pushMatrix();
			translate(loc.x, loc.y, loc.z);

			if (isBlowingUp) {
				handleExplosion();
			} else {
				rotateY(0.25f * sin(sinePhase * radians(0.5f)));

				// Mirror the model so it faces its horizontal direction of travel.
				if (xMovement < 0) scale(-1, 1, 1);

				drawSkyhorse(radians(sinePhase));
			}

			popMatrix();

			popStyle();
		}

		public void blowUp() {
			isBlowingUp = true;
			skyhorsesDestroyed++;
			playSound(sndSplat);
			for (int i = 0; i < 50; i++) {
				// Particles start at the local origin, which display() has already translated to
				// the skyhorse.
				skyhorseExplosion.add(new ParticleFetti(new PVector()));
			}

			// On open-sky levels, losing any skyhorse fails the level.
			if (isOpenSkyLevel()) {
				endLevel(false, "A skyhorse exploded.");
			}
		}

		public void handleExplosion() {
			// The flags flip one frame after the last particle is removed, since the check runs
			// before the loop empties the list.
			if (skyhorseExplosion.size() == 0) {
				isBlowingUp = false;
				isBlowedUp = true;
			}

			// Backwards so removal does not interfere with iteration.
			for (int i = skyhorseExplosion.size() - 1; i >= 0; i--) {
				ParticleFetti p = skyhorseExplosion.get(i);

				// While paused, particles are still drawn but do not advance.
				if (!paused) {
					p.update();
				}

				p.display();

				if (p.isDead()) {
					skyhorseExplosion.remove(i);
				}
			}
		}	
	}

	class ReverseRaindrop {
		float x, y, z, startY;
		float vy;

		ReverseRaindrop(float x, float y, float z, float startY) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.startY = startY;
			this.vy = random(-30, -20);
		}

		public void update() {
			y += vy;
			// The rise slows by 0.01 per frame. The speed is not reset when y wraps back to
			// startY.
			vy += 0.01f;

			if (y < -1000) {
				y = startY;
			}
		}

		public void display() {
			// Nine spheres, from y+38 (i=8) up to y-10 (i=0), grow larger and more opaque toward
			// the top, forming a tail under the head.
			for (int i = 8; i >= 0; i--) {
				pushMatrix();
				translate(x, y - (10 - i * 6),  z);
				fill(0, 128, 255, 255 - (i * 32));
				sphere(2 - (i * .15f));
				popMatrix();
			}
		}
	}

	class RapidBullet {
		PVector loc;
		PVector vel;
		float numX, bulletFinalZ;
		Boolean done;

		RapidBullet(PVector startLoc) {
			vel = new PVector(0, 0, 150);
			bulletFinalZ = -2500;
			numX = (mouseX - width / 2.0f) / (width / 308.0f);
			done = false;
			loc = startLoc.copy();

			vel.x = 0; vel.y = 0; vel.z = -100;

			// A misfire happens only when randomBetween returns 0. It then adds up to ±21 sideways
			// and vertical drift per frame.
			if (randomBetween(0, lvl.oneInWhatChanceOfMisfiringRapidBullet) == 0) {
				vel.x += randomBetween(-21.0f, 21.0f);
				vel.y += randomBetween(-21.0f, 21.0f); 
			}
		}

		public void update() {

			// During a boss fight, only the boss can be hit. UAPs and airplanes are ignored.
			if (!bossFightInProgress) {
				for (UAP u : UAPs) {
					if (			u.hasDispatched 
							&& 		loc.x > u.loc.x - 120 	&& loc.x < u.loc.x + 120 
							&& 		loc.y > u.loc.y -  55 	&& loc.y < u.loc.y + 55
							&& 		loc.z > u.loc.z - 120 	&& loc.z < u.loc.z + 120 
							&& 		!u.isBlowedUp && !u.isBlowingUp) {
						
						u.blowUp();
						done = true;
						// The level is passed as soon as the last UAP is hit.
						if (uapCount() == 0) endLevel(true, "");
					}
				}

				for (Airplane a : airplanes) {
					if (			loc.x > a.loc.x - 120		&&		loc.x < a.loc.x + 120
							&& 		loc.y > a.loc.y - 55		&&		loc.y < a.loc.y + 55
							&& 		loc.z > a.loc.z - 120		&&		loc.z < a.loc.z + 120
							&& 		!a.isBlowedUp && !a.isBlowingUp) {

						a.blowUp();	
						done = true;
					}
				}				
			} else {
				if (			loc.x > boss.loc.x - 120 	&& loc.x < boss.loc.x + 120
						&& 		loc.y > boss.loc.y - 55  	&& loc.y < boss.loc.y + 55
						&& 		loc.z > boss.loc.z - 120 	&& loc.z < boss.loc.z + 120
						&& 		!boss.isBlowedUp && !boss.isBlowingUp) {
					boss.bossHealth -= lvl.bossHealthLossPerHit;	
					playSound(sndExplode);
					done = true;

					if (boss.bossHealth <= 0) {
						boss.blowUp();
						endLevel(true, "");
					}
				}
			}

			// The hit tests above use the position from before this move.
			loc.add(vel);

			if (loc.z <= bulletFinalZ) done = true;
		}

		public void display() {				
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			fill(191);
			drawHeart();
			popMatrix();
		}
	}

	class Pig {
		LocVelAnglePitch locs[];

		int id, xBound, zBound, drawBoundX, drawBoundZ, sineIndex;
		int sineIndex2, oinkTicker;
		int pigTrailLength, headPig, trailUpdateTicker, considerFiringTicker;
		final int alarmBoxWidth = 1750;
		final int alarmBoxDepth = 1750;
		final int alarmBoxHeight = 1000;
		final int bulletSteps = 50;
		final int trailUpdateInterval = 7;
		final int considerFiringInterval = 150; // how often the pig can consider firing. But it doesn't always.
		final int oneInWhatChanceOfMisfire = 3;

		Pig(int id, int xUpperLimit, int yUpperLimit, int zUpperLimit, int drawWidth, int drawDepth) {
			xBound = xUpperLimit;
			zBound = zUpperLimit;
			drawBoundX = drawWidth;
			drawBoundZ = drawDepth;
			pigTrailLength = 7;
			// locs[headPig] is the live pose. Lower indices are older snapshots of it, with index
			// 0 the oldest.
			headPig = pigTrailLength - 1;

			locs = new LocVelAnglePitch[pigTrailLength];
			locs[headPig] = new LocVelAnglePitch(
					new PVector(randomBetween(-xUpperLimit, xUpperLimit), randomBetween(-yUpperLimit, yUpperLimit) - 300, randomBetween(-zUpperLimit, zUpperLimit)),
					PVector.random3D(),
					0.0f,
					0.0f
					);

			// Y is zeroed after random3D, so the horizontal speed is at most the 11.5–18.5
			// multiplier.
			locs[headPig].vel.y = 0;
			locs[headPig].vel.mult(randomBetween(11.5f, 18.5f));

			// Every trail entry starts as a copy of the head, so the trail is collapsed at spawn.
			for (int i = 0; i < headPig; i++) {
				locs[i] = locs[headPig].copy();
			}

			this.id = id;
			sineIndex = 0;
			// Starting 270 table steps apart keeps the pitch out of phase with the vertical bob.
			sineIndex2 = 270;
			oinkTicker = randomBetween(0, 10000);
		}

		public void update() {
			locs[headPig].loc.add(locs[headPig].vel);

			if (		(locs[headPig].loc.x < -xBound)
					|| 	(locs[headPig].loc.x > xBound)) {

				locs[headPig].vel.x *= -1;
			}

			if (		(locs[headPig].loc.z < -zBound)
					|| 	(locs[headPig].loc.z > zBound)) {

				locs[headPig].vel.z *= -1;
			}

			// This turns velocity into a Y rotation. With it, sin(angle) and cos(angle) are the x
			// and z parts of the heading, which rainbowTrailPosition relies on.
			locs[headPig].angle = HALF_PI - atan2(locs[headPig].vel.z, locs[headPig].vel.x);

			sineIndex = (sineIndex + 1) % 360;
			sineIndex2 = (sineIndex2 + 1) % 360;

			float sineValue = sineTable[sineIndex];
			float sineValue2 = sineTable[sineIndex2];

			locs[headPig].loc.y = -300 + (sineValue * 2);
			locs[headPig].pitch = sineValue2 * 0.01f;

			trailUpdateTicker++;

			if (trailUpdateTicker >= trailUpdateInterval) {
				trailUpdateTicker = 0;

				// Each snapshot moves down one slot every 7 frames, so the 7 poses span about 42
				// frames of path. copy() keeps them from sharing vectors with the head.
				for (int i = 0; i < headPig; i++) {
					locs[i] = locs[i + 1].copy();
				}
			}

			// The ticker saturates at 150, so a pig can fire on the first frame a target enters
			// range. It resets only once a target has been found.
			considerFiringTicker = min(considerFiringTicker + 1, considerFiringInterval);
			if (considerFiringTicker < considerFiringInterval) return;

			// find closest UAP in range
			UAP target = null;
			float nearestDistance = Float.POSITIVE_INFINITY;

			for (UAP uap : UAPs) {
				// The alarm box ignores height.
				if (			uap.loc.x > locs[headPig].loc.x - alarmBoxWidth 	&&		uap.loc.x < locs[headPig].loc.x + alarmBoxWidth
						&& 		uap.loc.z > locs[headPig].loc.z - alarmBoxDepth	&&		uap.loc.z < locs[headPig].loc.z + alarmBoxDepth
						&& 		uap.hasDispatched && !uap.isBlowingUp && !uap.isBlowedUp && !uap.isBlowingUp2
						) {

					float distance = PVector.dist(locs[headPig].loc, uap.loc);

					if (distance < nearestDistance) {
						nearestDistance = distance;
						target = uap;
					}
				}
			}

			if (target == null) return;  // can't see any targets, don't fire

			considerFiringTicker = 0;

			if (randomBetween(0, oneInWhatChanceOfMisfire) != 0) return;

			float randVariationX = 0.0f;
			float randVariationY = 0.0f;
			float randVariationZ = 0.0f;

			if (randomBetween(0, oneInWhatChanceOfMisfire) == 0) {
				randVariationX = randomBetween(-.125f, .125f);
				randVariationY = randomBetween(-.125f, .125f);
				randVariationZ = randomBetween(-.125f, .125f);
			}

			// Dividing by 50 steps aims at the target's position at this moment. For example, a
			// target 1000 units away in x gives 20 per step. The ±0.125 jitter shifts the shot by
			// up to ±6.25 over 50 steps.
			float bulletXSpeed = (((target.loc.x - locs[headPig].loc.x) / bulletSteps) + randVariationX);
			float bulletYSpeed = (((target.loc.y - locs[headPig].loc.y) / bulletSteps) + randVariationY); 
			float bulletZSpeed = (((target.loc.z - locs[headPig].loc.z) / bulletSteps) + randVariationZ); 

			bullets.add(new Bullet(locs[headPig].loc, bulletXSpeed, bulletYSpeed, bulletZSpeed, 100));

			playOinkSound();
		}

		final int[] trailColors = {
			0xFFFF4560,
			0xFFFF982F,
			0xFFFFE54D,
			0xFF58EB87,
			0xFF43CFFF,
			0xFF6977FF,
			0xFFD56BFF,
		};

		public PVector rainbowTrailPosition(int index) {
			LocVelAnglePitch pose = locs[index];
			float localY = -44;
			// A point 44 up and 36 behind the pig, rotated by its pitch and then its heading.
			float localZ = -36;
			float y = localY * cos(pose.pitch) - localZ * sin(pose.pitch);
			float z = localY * sin(pose.pitch) + localZ * cos(pose.pitch);

			return new PVector(
					pose.loc.x + z * sin(pose.angle),
					pose.loc.y + y,
					pose.loc.z + z * cos(pose.angle)
					);
		}

		public void drawRainbowTrail() {
			pushStyle();
			colorMode(RGB, 255);
			noStroke();

			for (int band = 0; band < trailColors.length; band++) {
				emissive(trailColors[band]);
				beginShape(QUAD_STRIP);

				for (int i = 0; i <= headPig; i++) {
					PVector p = rainbowTrailPosition(i);
					// Freshness runs from 0 at the oldest pose to 1 at the head, so the trail
					// tapers to nothing at the tail.
					float freshness = i / (float)headPig;
					float width = 5.5f * freshness;
					fill(trailColors[band], 185.0f * freshness);

					// (band - 3.5) centres the seven bands on the path. Band 0 spans -3.5w to
					// -2.5w, and band 6 spans 2.5w to 3.5w.
					float edge = (band - 3.5f) * width;
					vertex(p.x, p.y + edge, p.z + edge * 0.55f);
					edge += width;
					vertex(p.x, p.y + edge, p.z + edge * 0.55f);
				}

				endShape();
			}

			emissive(255);

			for (int i = 0; i < headPig; i++) {
				PVector a = rainbowTrailPosition(i);
				PVector b = rainbowTrailPosition(i + 1);
				float freshness = (i + 0.5f) / (float)headPig;

				for (int star = 0; star < 3; star++) {
					// The seed is fixed per segment, star and pig, so star positions are steady
					// and only the brightness animates.
					float seed = i * 2.399f + star * 4.13f + id * 1.7f;
					// 12 cycles per 360 ticks, so the twinkle is continuous when sineIndex wraps.
					float twinkle = 0.5f + 0.5f * sin(sineIndex * 12 * radians(1) + seed);
					float along = (star + 0.5f) / 3.0f;
					float scatter = 12.0f + 16.0f * freshness;
					float x = lerp(a.x, b.x, along) + cos(seed) * scatter;
					float y = lerp(a.y, b.y, along) + sin(seed) * scatter;
					float z = lerp(a.z, b.z, along) + cos(seed * 1.7f) * scatter;
					float radius = (3.0f + 7.0f * twinkle) * freshness;
					stroke(trailColors[(i + star) % trailColors.length], 210.0f * freshness);
					strokeWeight(2.0f);
					line(x - radius, y, z, x + radius, y, z);
					line(x, y - radius, z, x, y + radius, z);
					line(x, y, z - radius, x, y, z + radius);
					stroke(255, (100.0f + 155.0f * twinkle) * freshness);
					strokeWeight(3.0f);
					point(x, y, z);
				}
			}

			popStyle();
		}

		public void display() {
			if (	locs[headPig].loc.x < -drawBoundX
					||	locs[headPig].loc.x > drawBoundX
					|| 	locs[headPig].loc.z < -drawBoundZ
					||  locs[headPig].loc.z > drawBoundZ) return;

			drawRainbowTrail();

			pushMatrix();
			translate(locs[headPig].loc.x, locs[headPig].loc.y, locs[headPig].loc.z);
			rotateY(locs[headPig].angle);
			rotateX(locs[headPig].pitch);
			drawPig(4);
			popMatrix();
		}

		/**
		 * Every trail pose is shifted, not only the head, so the trail stays attached when the
		 * world scrolls.
		 */
		public void move(int xChange, int zChange) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x += xChange;
				locs[i].loc.z += zChange;
			}
		}

		public void moveLeft(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x += amt;
			}
		}

		public void moveRight(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x -= amt;
			}
		}

		public void moveForward(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.z += amt;
			}
		}

		public void moveBackward(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.z -= amt;
			}
		}
	}

	class LocVelAnglePitch {
		PVector loc;
		PVector vel;
		float angle;
		float pitch;

		LocVelAnglePitch(PVector loc, PVector vel, float angle, float pitch) {
			this.loc = loc;
			this.vel = vel;
			this.angle = angle;
			this.pitch = pitch;
		}

		/**
		 * This is a deep copy of both vectors. The trail shift depends on that to avoid aliasing.
		 */
		public LocVelAnglePitch copy() {
			return new LocVelAnglePitch(loc.copy(), vel.copy(), angle, pitch);
		}
	}

	class SpiralMissile {
		PVector loc, vel, target;
		float angle = 0;
		float spiralRadius = 4;
		float spiralSpeed = 0.3f;
		float forwardSpeed = 25;

		ArrayList<SmokeParticle> trail = new ArrayList<SmokeParticle>();

		boolean active = true;
		boolean firedByPlayer = false;

		SpiralMissile(PVector start, PVector target, boolean firedByPlayer) {
			this.loc = start.copy();
			this.target = target.copy();
			this.vel = PVector.sub(target, start).normalize().mult(forwardSpeed);
			this.firedByPlayer = firedByPlayer;
		}

		public void update() {
			if (!active) return;

			// forward motion
			loc.add(vel);

			// spiral rotation
			angle += spiralSpeed;
			// When vel is parallel to the Y axis, this cross product is zero and the missile flies
			// without spiralling.
			PVector right = vel.copy().cross(new PVector(0, 1, 0)).normalize();
			PVector up = right.copy().cross(vel).normalize();
			PVector spiralOffset = right.copy().mult(cos(angle) * spiralRadius)
					.add(up.copy().mult(sin(angle) * spiralRadius));
			// The rotating offset is added to loc each frame, not to a fixed centreline. Steps of
			// 4 turning 0.3 rad per frame trace a circle of radius about 4 / (2·sin 0.15) ≈ 13
			// around the forward path.
			loc.add(spiralOffset);

			// trail
			trail.add(new SmokeParticle(loc.copy()));

			// impact
			if (PVector.dist(loc, target) < 100) {
				triggerFlashRed();
				triggerShake();
				if (!levelPassed && !levelFailed) {
					decreasePlayerHealth(lvl.bossMissileDamage);
				}
				if (health == 0) endLevel(false, "Player dead.");
				// An inactive missile stops updating and drawing, so its remaining smoke vanishes
				// at once.
				active = false;
			}

			// update trail; backwards so removal does not interfere with iteration
			for (int i = trail.size() - 1; i >= 0; i--) {
				SmokeParticle sp = trail.get(i);
				sp.update();
				if (sp.isDead()) {
					trail.remove(i);
				}
			}
		}

		public void display() {
			if (!active) return;

			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			fill(255, 0, 0);
			noStroke();
			sphere(10);
			popMatrix();

			for (SmokeParticle sp : trail) {
				sp.display();
			}
		}
	}

	class SmokeParticle {
		PVector pos;
		float size = 6;
		float alpha = 200;
		float decay = 12;

		SmokeParticle(PVector pos) {
			this.pos = pos;
		}

		public void update() {
			size += randomBetween(-0.04f, 0.06f);
			// At 12 per frame from 200, a puff lasts about 17 frames.
			alpha -= decay;
		}

		public void display() {
			if (alpha <= 0) return;
			pushMatrix();
			translate(pos.x, pos.y, pos.z);
			fill(150, alpha);
			noStroke();
			sphere(size);
			popMatrix();
		}

		public boolean isDead() {
			if (alpha <= 0) return true;
			else return false;
		}
	}
}
