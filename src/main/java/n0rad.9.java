import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PGL;

public class n0rad extends PApplet {

			int level = 0;
			Boolean waveAttack = false;
			int locX;
			int locZ;
			PeasyCam cam;
			Level[] levels;
			Level lvl;
			Block[][] blocks;
			float duskTime;
			PImage highlandSky;
			PImage[] fractureGroundTextures;
			GameDifficulty gameDifficulty;

			enum GameDifficulty {
				EASY, REGULAR
			}



			// ----------------------------------------------------
			// Themed level backgrounds
			// ----------------------------------------------------

			public void drawHighlandSky() {
				if (highlandSky == null) createHighlandSky();
				pushStyle();
				cam.beginHUD();
				noLights();
				noTint();
				imageMode(CORNER);
				image(highlandSky, 0, 0, width, height);
				noStroke();

				for (int i = 0; i < 100; i++) {
					float u = duskHash(i, 451);
					float v = duskHash(i, 790) * 0.52f;
					// Leave a circular patch of the sky free of stars, measured
					// in 1280x720 coordinates.
					if (sq(u * 1280 - 325) + sq(v * 720 - 204) < sq(112)) continue;
					fill(198, 220, 230, 75 + duskHash(i, 51) * 95);
					ellipse(u * width, v * height, 1.5f, 1.5f);
				}

				noFill();
				for (int band = 0; band < 3; band++) {
					for (int layer = 0; layer < 9; layer++) {
						strokeWeight(height * 0.008f);
						beginShape();
						for (int col = 0; col <= 72; col++) {
							float tx = col / 72.0f;
							float wave = sin(tx * 7 + duskTime * 0.08f + band) * 0.05f;
							float y = 0.19f + band * 0.052f + wave;
							// sin² fades each band to nothing at both screen edges and to full
							// strength at the centre.
							float bright = sq(sin(tx * PI));
							stroke(94, 202, 174, (13 + 6 * sin(tx * 19 + band)) * bright * (1 - layer / 9.0f));
							vertex(tx * width, (y - layer * 0.006f) * height);
						}
						endShape();
					}
				}
				noStroke();
				for (int i = 0; i < 5; i++) {
					// Mist drifts from -0.3 to 1.3 of the width, so each patch enters and leaves
					// off-screen.
					float lift = (i * 0.31f + duskTime * 0.0018f) % 1.6f - 0.3f;
					for (int layer = 3; layer >= 0; layer--) {
						fill(148, 177, 190, 5);
						ellipse(lift * width, (0.48f + i * 0.045f) * height, width * (0.5f + layer * 0.025f),
								height * (0.012f + layer * 0.012f));
					}
				}
				cam.endHUD();
				popStyle();
			}

			public int highlandGroundColor(int x, int z) {
				float large = noise(x * 0.035f + 500, z * 0.035f + 500);
				int moss = 0xff566864;
				int sage = 0xff788c7e;
				int slate = 0xff7d8798;
				int mist = 0xffb0b6be;
				// The colour ramps moss to sage for noise 0.25 to 0.45, then slate to mist for
				// 0.45 to 0.75, and is clamped outside. At 0.35 it is halfway between moss and
				// sage.
				int c = large < 0.45f ? lerpColor(moss, sage, constrain((large - 0.25f) / 0.2f, 0, 1))
						: lerpColor(slate, mist, constrain((large - 0.45f) / 0.3f, 0, 1));
				float micro = duskHash(x, z) * 0.08f;
				return lerpColor(c, 0xff3e4d62, micro);
			}

			public void drawHighlandGround(Block b) {
				pushStyle();
				noTint();
				noStroke();
				int c = b.highlandGroundColor;
				if (b.targeted) c = lerpColor(c, 0xffccc08a, 0.25f);
				fill(c);
				// Surface normal from the corner height differences.
				float s = lvl.cubeSize * 0.5f;
				// Each edge term sums two corners, so dividing by twice cubeSize gives the mean
				// slope. For example, with y2=y3=10, y1=y4=0 and cubeSize 40, the slope is 20/80 =
				// 0.25.
				float edgeFall = b.y2 + b.y3 - b.y1 - b.y4;
				float edgeRun = 2 * lvl.cubeSize;
				float slopeX = edgeFall / edgeRun;
				float slopeZ = (b.y3 + b.y4 - b.y1 - b.y2) / edgeRun;
				float shadeLength = sqrt(slopeX * slopeX + 1 + slopeZ * slopeZ);
				beginShape(QUADS);
				// (slopeX, -1, slopeZ) is perpendicular to the tilted quad, and -1 points up
				// because Processing's y grows downward. Dividing by shadeLength makes it unit
				// length.
				normal(slopeX / shadeLength, -1 / shadeLength, slopeZ / shadeLength);
				vertex(-s, b.y1 - b.y, -s);
				vertex(s, b.y2 - b.y, -s);
				vertex(s, b.y3 - b.y, s);
				vertex(-s, b.y4 - b.y, s);
				endShape();

				// Rare fireflies hovering above the ground.
				float hash = duskHash(b.x, b.z);
				if (hash > 0.993f) {
					// Swapping the arguments gives each cell a second value, different from the
					// selection hash.
					float phase = duskHash(b.z, b.x) * TWO_PI;
					float cx = sin(duskTime * 0.2f + phase) * 6;
					// The firefly hovers about 22 units above the mean corner height and bobs ±9.
					float cy = (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f - b.y - 22 - sin(duskTime + phase) * 9;
					stroke(169, 216, 226, 60 + 35 * sin(duskTime * 0.6f + phase));
					strokeWeight(2);
					point(cx, cy, 0);
				}
				popStyle();
			}

			public void highlandSpotlight() {
				float sx = sin(duskTime * 0.48f) * 360;
				float tx = sin(duskTime * 0.31f) * 700;
				float tz = -420 + cos(duskTime * 0.37f) * 330;
				// Both lights share a position and aim from (sx, -180, 280) toward (tx, 520, tz).
				// A dim wide cone under a bright narrow one softens the edge of the lit pool.
				spotLight(85, 80, 73, sx, -180, 280, tx - sx, 700, tz - 280, 0.69813174f, 14);
				spotLight(235, 221, 195, sx, -180, 280, tx - sx, 700, tz - 280, PI / 6, 24);
			}

			public void drawHighlandLandmarks(int halfWorld, int halfWorldZ) {
				// Standing stones on a coarse jittered grid. Cells holding an
				// animal or a pickup are skipped, and stones fade out near the
				// edge of the drawn area.
				pushStyle();
				// Runs -120 to 104 in steps of 28, giving 9x9 candidate sites.
				for (int gz = -120; gz <= 120; gz += 28) {
					for (int gx = -120; gx <= 120; gx += 28) {
					// Jitters each stone off the 28-cell lattice. A hash of 0.73 gives
					// round(7.3)-5 = +2 cells.
					int x = gx + round(duskHash(gx, gz) * 10) - 5;
					int z = gz + round(duskHash(gz, gx) * 10) - 5;
					int idxX = x + lvl.gridWidth;
					int idxZ = z + lvl.gridDepth;
					// A stone is dropped within one cell of the drawn area's edge. Over the next
					// seven cells it fades in, so at distance 4.5 the alpha is 255*3.5/7 ≈ 128.
					float distanceFromTarget = min(lvl.drawWidth - abs(idxX - locX), lvl.drawDepth - abs(idxZ - locZ));
					if (distanceFromTarget <= 1) continue;
					if (idxX < 0 || idxZ < 0 || idxZ >= blocks.length || idxX >= blocks[0].length) continue;
					// blocks is indexed [z][x].
					Block b = blocks[idxZ][idxX];
					if (b.hasAnimal() || b.hasHealth || b.hasFreeze) continue;
					float fade = 255 * constrain((distanceFromTarget - 1) / 7, 0, 1);
					pushMatrix();
					translate(x * lvl.cubeSize + halfWorld - lvl.drawWidth * lvl.cubeSize, b.y + 15,
							z * lvl.cubeSize + halfWorldZ - lvl.drawDepth * lvl.cubeSize);
					noStroke();
					fill(109, 122, 141, fade);
					rotateY(duskHash(gx + 3, gz) * PI);
					if (duskHash(gx, gz + 4) > 0.55f) {
						for (int side = -1; side <= 1; side += 2) {
							pushMatrix();
							// Posts 144 tall centred at -62 span y = -134 to 10, so the 20-tall
							// lintel at -127 sits across their tops.
							translate(side * 33, -62, 0);
							box(18, 144, 25);
							popMatrix();
						}
						pushMatrix();
						translate(0, -127, 0);
						rotateZ(0.045f);
						box(86, 20, 29);
						popMatrix();
					} else {
						for (int stone = 0; stone < 3; stone++) {
							pushMatrix();
							translate((stone - 1) * 27, -25 - stone * 13, stone * 8);
							rotateZ((stone - 1) * 0.12f);
							box(17 + stone * 3, 70 + stone * 22, 21);
							popMatrix();
						}
					}
					popMatrix();
				}
				}
				popStyle();
			}



			// ----------------------------------------------------
			// Themed level data
			// ----------------------------------------------------

			public void createLevel3() {
				levels[3] = new Level();

				// World geometry and density
				levels[3].fallingBlocks = true;
				levels[3].blockFallChance = 10000;
				levels[3].noiseOctaves = 4;
				levels[3].noiseFalloff = 0.5F;
				levels[3].cows = gameDifficulty == GameDifficulty.REGULAR ? 16 : 18;
				levels[3].chickens = gameDifficulty == GameDifficulty.REGULAR ? 16 : 18;
				levels[3].sheep = gameDifficulty == GameDifficulty.REGULAR ? 16 : 18;
				levels[3].pigs = 0;
				levels[3].whales = 0;
				levels[3].frogs = 0;
				levels[3].healths = gameDifficulty == GameDifficulty.REGULAR ? 12 : 16;
				levels[3].freezes = gameDifficulty == GameDifficulty.REGULAR ? 1 : 1;
				levels[3].freezeTime = gameDifficulty == GameDifficulty.REGULAR ? 20 : 30;
				levels[3].waterLevel = 150;
				levels[3].uaps = 12;
				levels[3].emptyBlocks = 0;
				levels[3].cubeSize = 40;
				levels[3].cubeStyle = 2;
				levels[3].gridWidth = 144;
				levels[3].gridDepth = 144;
				levels[3].drawWidth = 32;
				levels[3].drawDepth = 32;
				levels[3].healthsValue = 25;
				levels[3].heavingGround = false;
				levels[3].flatGround = false;
				levels[3].stickToGround = false;
				levels[3].noiseScale = .02F;
				levels[3].terrainSubtractor = -225;
				levels[3].terrainHeightMultiplier = 275;

				// Lighting
				levels[3].lightingRegular = true;
				levels[3].lightingAmbient = true;
				levels[3].lightingPointed = false;
				levels[3].lightingDirectional = false;
				levels[3].lightingSpot = false;
				levels[3].ambientR = 48;
				levels[3].ambientG = 32;
				levels[3].ambientB = 8;
				levels[3].pointR = 255;
				levels[3].pointG = 0;
				levels[3].pointB = 0;
				levels[3].directionalR = 0;
				levels[3].directionalG = 0;
				levels[3].directionalB = 255;

				// Weapons, bosses and enemies
				levels[3].altWeaponTempIncreasePerShot = 9;
				levels[3].oneInWhatChanceOfMisfiringRapidBullet = 3;
				levels[3].bossSpeed = .08f;
				levels[3].bossBulletSpeed = 120;
				levels[3].bossBulletDamage = 10;
				levels[3].bossMissileDamage = 12;
				levels[3].bossHealthLossPerHit = 12;
				levels[3].bossHealth = 300;
				levels[3].bossDecisionCounterMin = 2;
				levels[3].bossDecisionCounterMax = 7;
				levels[3].bossOneInWhatChanceOfDecidingToFire = 6;
				levels[3].bossOneInWhatChanceOfMissingShot = 3;
				levels[3].bossOneInWhatChanceOfSpecialAttack = 5;
				levels[3].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .05f : .05f;
				levels[3].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .08f : .08f;
				levels[3].bulletSpeed = 300;
				levels[3].bulletDamage = 75;
				levels[3].bulletDamageVariation = 20;
				levels[3].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 300 : 200;
				levels[3].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 400 : 350;
				levels[3].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.05f : .825f;
				levels[3].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.575f : 1.2f;
				levels[3].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 15 : 12;
				levels[3].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 5 : 7;
				levels[3].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 9 : 14;
				levels[3].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 5 : 5 * 2;
				levels[3].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 4 : 3;
				levels[3].airplanes = 0;
				levels[3].reverseRain = false;

				// Presentation and sound
				levels[3].showHealths = true;
				levels[3].showAnimals = false;
				levels[3].showAbductions = true;
				levels[3].uapAlarmBoxBack = -550;
				levels[3].uapAlarmBoxLeft = -600;
				levels[3].uapAlarmBoxRight = 600;
				levels[3].uapAlarmBoxFront = 1600;
				levels[3].uapAlarmBoxTop = -200;
				levels[3].uapAlarmBoxBottom = 200;
				levels[3].bgColor = 0xff000000;
				levels[3].water = false;
				levels[3].waterWaveAmplitude = 1f;
				levels[3].waterWaveSpeed = 2;
				levels[3].drawBg = false;
				levels[3].backgroundImage = "";
				levels[3].songFile = "level3.mp3";
				levels[3].skyhorses = 0;

				// Clouds
				levels[3].clouds = false;
			}

			public boolean isFractureLevel() {
				// The fracture theme applies to level 3 only outside wave-attack mode.
				return !waveAttack && level == 3;
			}

			public void drawFractureBackground() {
				pushStyle();
				cam.beginHUD();
				noLights();
				noStroke();
				for (int y = 0; y < height; y += 8) {
					float t = y / (float) height;
					// The gradient changes direction at 48% of the screen height.
					int c = t < 0.48f ? lerpColor(0xff120f1d, 0xff30202a, t / 0.48f)
							: lerpColor(0xff30202a, 0xff92583b, (t - 0.48f) / 0.52f);
					fill(c);
					rect(0, y, width, 8);
				}
				cam.endHUD();
				// Depth testing is switched on here so the slabs and their stones overlap one
				// another correctly; the HUD gradient above is drawn without it.
				hint(ENABLE_DEPTH_TEST);
				float travelX = (locX - lvl.gridWidth) * lvl.cubeSize;
				float travelZ = (locZ - lvl.gridDepth) * lvl.cubeSize;
				for (int i = 0; i < 24; i++) {
					float z = -4200 + duskHash(i, 82) * 1900;
					// Each slab repeats its fall over its own period.
					float cycle = 48 + duskHash(i, 31) * 55;
					// t is this slab's phase within its own cycle. The hash offset keeps slabs out
					// of step; with cycle 48, no offset and duskTime 24, t is 0.5.
					float t = (duskTime / cycle + duskHash(i, 56)) % 1;
					// A slab fades in over the first twelfth of its cycle and out over the last
					// ninth. At t=0.95, disappear is 0.45.
					float appear = constrain(t * 12, 0, 1);
					float disappear = constrain((1 - t) * 9, 0, 1);
					float alpha = min(appear, disappear);
					// Slabs and motes move by only a fraction of the player's travel, so they read
					// as far behind the ground.
					float x = (duskHash(i, 24) - .5f) * 10500 - travelX * .18f;
					// Quadratic descent, speeding up as it falls.
					float y = -2200 + t * t * 5100;
					float size = 85 + duskHash(i, 95) * 115;
					pushMatrix();
					translate(x, y, z - travelZ * .08f);
					// Per-slab orientation from the hash, turning slowly over time.
					rotateY(duskHash(i, 76) * TWO_PI + duskTime * .035f);
					rotateZ((duskHash(i, 49) - .5f) * .55f + t * .35f);
					rotateX(.18f + t * .25f);
					for (int part = 0; part < 4; part++) {
						// Every third slab is missing its fourth stone.
						if (part == 3 && i % 3 == 0) continue;
						pushMatrix();
						float spread = 1.09f + t * .55f;
						// The fourth stone falls away quadratically, 370 units by the end of the
						// cycle. The others sag only slightly, in proportion to their index.
						float drop = part == 3 ? t * t * 370 : part * t * 18;
						// Integer part/2 together with part%2 lays the four stones out as a 2x2
						// grid at ±0.5. Spread above 1 leaves gaps between them that widen as t
						// grows.
						translate((part % 2 - .5f) * size * spread, drop, (part / 2 - .5f) * size * spread);
						rotateZ(part == 3 ? t * 1.1f : -t * part * .09f);
						drawFractureStone(size, size * (.25f + duskHash(i, 33) * .30f), alpha, i);
						popMatrix();
					}
					popMatrix();
				}

				// Faint motes drifting down through the backdrop.
				strokeWeight(2);
				for (int i = 0; i < 48; i++) {
					float t = (duskTime / (18 + duskHash(i, 16) * 22) + duskHash(i, 36)) % 1;
					stroke(181, 132, 100, 75 * sin(t * PI));
					point((duskHash(i, 93) - .5f) * 10000 - travelX * .12f, -2300 + t * 5500,
							-2800 - duskHash(i, 64) * 1400);
				}
				PGL pgl = beginPGL();
				// The backdrop's depth values are wiped once it is drawn, so the terrain drawn
				// afterwards is never hidden behind slabs that sit thousands of units away.
				pgl.clear(PGL.DEPTH_BUFFER_BIT);
				endPGL();
				popStyle();
			}

			public void createFractureGroundTextures() {
				fractureGroundTextures = new PImage[4];
				for (int variant = 0; variant < fractureGroundTextures.length; variant++) {
					// With four variants this equals variant. The modulo keeps dark and light in
					// bounds if the array grows.
					int palette = variant % 4;
					int[] dark = {0xff343c53, 0xff78503e, 0xff898781, 0xff4d5952};
					int[] light = {0xff75849a, 0xffc08b61, 0xffdbcec0, 0xff98a18d};
					// Gives 3, 5, 7 and 9 cells, so the higher variants break into smaller pieces.
					int cells = 3 + variant * 2;
					PImage texture = createImage(96, 96, RGB);
					texture.loadPixels();
					for (int y = 0; y < texture.height; y++) {
						for (int x = 0; x < texture.width; x++) {
							// Tracks the nearest and second-nearest squared distances to the cell
							// seeds. The gap between their roots is small along the borders
							// between cells.
							float nearest = 100000, second = 100000;
							int nearestCell = 0;
							for (int cell = 0; cell < cells; cell++) {
								// The seeds are scaled by width+14 and shifted by -7, so some can
								// land just outside the image and cells run off the tile edges.
								float px = duskHash(cell + variant * 19, 731) * (texture.width + 14) - 7;
								float py = duskHash(cell + variant * 19, 947) * (texture.height + 14) - 7;
								float d = sq(x - px) + sq(y - py);
								if (d < nearest) {
									second = nearest;
									nearest = d;
									nearestCell = cell;
								} else if (d < second) {
									second = d;
								}
							}
							float edge = sqrt(second) - sqrt(nearest);
							float fiber = duskHash(x + variant * 97, y + 413);
							float tone = .27f + duskHash(nearestCell, variant + 38) * .4f + fiber * .14f;
							tone += sin(y * .16f + 1.5f * sin(x * .045f + variant)) * (palette == 1 ? .16f : .04f);
							int c = lerpColor(dark[palette], light[palette], constrain(tone, 0, 1));
							if (edge < .75f) c = 0xff302b36;
							else if (edge < 1.6f) c = lerpColor(0xff95735b, 0xffc79a6d, fiber);
							// crack is the distance to the nearest image border, for example 0 at
							// x=0. The dark rim it produces makes adjacent tiles read as separate
							// slabs.
							float crack = min(min(x, texture.width - 1 - x), min(y, texture.height - 1 - y));
							if (crack < 1 + fiber * 1.2f) c = lerpColor(c, 0xff282530, .7f);
							else if (crack < 3) c = lerpColor(c, 0xffc2a891, .24f);
							texture.pixels[y * texture.width + x] = c;
						}
					}
					// The written pixels[] take effect only after updatePixels().
					texture.updatePixels();
					fractureGroundTextures[variant] = texture;
				}
			}

			public void drawFractureGround(Block b) {
				// The textures are built on first use and then reused.
				if (fractureGroundTextures == null) createFractureGroundTextures();
				pushStyle();
				textureMode(NORMAL);
				drawFlat(lvl.cubeSize, fractureGroundTextures[b.textureIndex],
						b.y1 - b.y, b.y2 - b.y, b.y3 - b.y, b.y4 - b.y);
				popStyle();
			}

		
}
