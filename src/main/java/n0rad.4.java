import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;

public class n0rad extends PApplet {

	// UI variables
	boolean attractActive = false;
	float attractAimX, attractAimY;
	float attribsYoffset;
	PVector buttonA_pos, buttonB_pos;

	// GameElements
	Level lvl;
	Block[][] blocks;
	ArrayList<Block> mapBlocks = new ArrayList<Block>();

	// Sine wave variables
	int sineValue = 0;
	int mapTop;

	// Quadcopter model
	PShape quadcopterShape, propShape;
	float propAngle = 0, propSpinSpeed = 0.6f;
	float vibIntensity = 0.4f;

	// Flags
	Boolean 
		isQuaddieBlowingUp = false,
		isQuaddieBlowedUp = false,
		toggler = false,
		paused = false;

	// Animation control variables
	int displayCount, locX, locZ, togglerCount;
	float fireballXscale = 0.3f, fireballYscale = 0.3f, fireballZscale = 0.3f, fireballAlpha;
	ArrayList<BlockParticle> quaddieBlox = new ArrayList<BlockParticle>();
	float droneZtranslate;

	// Geographical variables
	float[] sineTable;

	Cloud[][] clouds;
	Skyhorse[] skyhorses;
	ReverseRaindrop[] reverseRain;

	// Quadcopter Textures
	PImage droneTex1 = new PImage();
	PImage droneTex2 = new PImage();

	// Quadcopter tilting
	float vx, vz;
	float vxTarget, vzTarget;
	boolean vxStabilizing, vzStabilizing;
	boolean vxMoving, vzMoving; 

	// Animal models
	PShape cow, chicken, sheep, pig, whale, frog;
	PShape explosion;
	float[][] groundCorners; // Corner heights of the drawn terrain grid
	float[][] waterCorners;

	// Explosion
	float explosionSpeed = 0.05f;

	// Camera tracking variables
	int terrainStartX, terrainStartZ;

	// Cursor and aimpoint guide variables
	int aimAreaX;
	int aimAreaWidth;

	// Heaving ground variables
	float heavingGroundWaveTime;

	float waveSpeed = 0.003330f;

	// Wave mothership
	WaveMothership waveMothership;

	// Draw Map Function

	public void drawMap(boolean animalsCheered, boolean healthsRevealed, boolean regainingTimeInTractorBeam) {
		float mapMargin = 40f;
		float mapAreaLeft = parseInt((float) width * 0.715f);
		float mapAreaTop = mapTop;
		float mapAreaWidth = width - mapAreaLeft - mapMargin * 2;
		float mapAreaHeight = height - mapAreaTop - mapMargin;

		// max(1, ...) keeps the scale positive when the window leaves no room. At width 1920,
		// mapAreaLeft is 1372 and mapAreaWidth is 468.
		float mapSize = max(1, min(mapAreaWidth, mapAreaHeight));
		// Map units are two per block, so the full grid spans gridWidth * 4 units.
		float mapScale = mapSize / (lvl.gridWidth * 4f);
		float mapLeft = mapAreaLeft + (width - mapAreaLeft - mapSize) / 2;
		float mapTopShifted = mapAreaTop;

		pushMatrix();
		translate(mapLeft, mapTopShifted);
		scale(mapScale);

		fill(128, 128, 128, 128);  // Gray, half opacity
		square(0, 0, lvl.gridWidth * 4);

		fill(255, 255, 255, 128);  // White window, half opacity
		square(locX * 2 - lvl.drawWidth * 2, locZ * 2 - lvl.drawDepth * 2, lvl.drawWidth * 4);

		float pointx, pointy;

		// Each block gets at most one marker, with priority tractor beam, then animal, then
		// health, then freeze.
		for (Block b : mapBlocks) {
			pointx = (b.x + lvl.gridWidth) * 2;
			pointy = (b.z + lvl.gridDepth) * 2;

			if (regainingTimeInTractorBeam && b.tractorBeaming) {
				fill(255, 0, 0);
				square(pointx, pointy, 3);
			} else if (animalsCheered && b.hasAnimal()) {
				fill(0, 255, 0);
				square(pointx, pointy, 3);
			} else if (healthsRevealed && b.hasHealth) {
				fill(0, 128, 255);
				square(pointx, pointy, 3);
			} else if (b.hasFreeze) {
				// Freeze markers alternate colour with toggler, so they blink.
				fill(toggler ? 0 : 255, toggler ? 128 : 255, 255);
				square(pointx, pointy, 3);
			}
		}

		if (lvl.skyhorses > 0) {
			for (Skyhorse s : skyhorses) {
				pointx = s.blockX * 2;
				pointy = s.blockZ * 2;
				fill(255, 192, 203);  // pink
				square(pointx, pointy, 3);
			}
		}

		if (waveMothership != null && waveMothership.hasDispatched && !waveMothership.isBlowingUp && !waveMothership.isBlowedUp) {
			fill(255, 160, 40); // Wave mothership
			ellipse(
					(waveMothership.loc.x / lvl.cubeSize + locX) * 2,
					(waveMothership.loc.z / lvl.cubeSize + locZ) * 2,
					9, 9);
		}

		popMatrix();
		fill(255, 255, 255, 255);
	}

	/**
	 * The draw helpers change the current matrix without push/pop, so callers must isolate them. A
	 * negative y scale flips the model, because Processing's y axis points down.
	 */
	public void drawCow(int scaleFactor) {
		if (cow == null) return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		rotateY(PI / 2);
		shape(cow);
	}

	public void drawSheep(int scaleFactor) {
		if (sheep == null) return;
		translate(0, -20, 0);
		scale(scaleFactor, -scaleFactor, scaleFactor);
		rotateY(PI / 2);
		shape(sheep);
	}

	public void drawChicken(float scaleFactor, int shiftUp) {
		if (chicken == null) return;
		translate(0, shiftUp, 0);
		scale(scaleFactor, scaleFactor, scaleFactor);
		rotateX(PI / 2);
		rotateY(PI);
		// Three half turns equal one, so this is a 180° turn about Z.
		rotateZ(PI * 3);
		shape(chicken);
	}

	public void drawPig(int scaleFactor) {
		if (pig == null) return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		shape(pig);
	}

	public void drawWhale(int scaleFactor) {
		if (whale == null) return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		shape(whale);
	}

	public void drawFrog(int scaleFactor) {
		if (frog == null) return;
		scale(scaleFactor, scaleFactor, scaleFactor);
		shape(frog);
	}

	public void drawWorld(int xOffset, int zOffset) {
		updateIndexedBlocks();

		// While paused the wave time is frozen, so heaving ground holds still. Blocks that are
		// falling or fell keep their own y.
		if (!paused) heavingGroundWaveTime = millis() * waveSpeed;

		// The corners must be rebuilt before the loop, because setYvalues reads them. Each array
		// needs one more row and column than the drawn area (cornerX + 1, cornerZ + 1).
		prepareTerrainCorners();

		// Indexes blocks[z][x] directly, so locX ± drawWidth and locZ ± drawDepth must stay inside
		// the array.
		for (int z = -lvl.drawDepth + locZ; z < lvl.drawDepth + locZ; z++) {
			for (int x = -lvl.drawWidth + locX; x < lvl.drawWidth + locX; x++) {
				Block b = blocks[z][x];
				sineValue = getSineY(b.x, b.z);
				if (!paused && lvl.heavingGround && !b.fallingOrFell()) b.y = sineValue;

				int cornerX = x - terrainStartX;
				int cornerZ = z - terrainStartZ;

				b.setYvalues(
						groundCorners[cornerZ][cornerX],
						groundCorners[cornerZ][cornerX + 1],
						groundCorners[cornerZ + 1][cornerX + 1],
						groundCorners[cornerZ + 1][cornerX],
						waterCorners[cornerZ][cornerX],
						waterCorners[cornerZ][cornerX + 1],
						waterCorners[cornerZ + 1][cornerX + 1],
						waterCorners[cornerZ + 1][cornerX],
						getWaterSine(b.x, b.z));

				if (b.cubeStyle == 0 || b.cubeStyle == 1) 
					b.terrainDepth = terrainCubeDepth(x, z);

				b.display(xOffset, zOffset, sineValue);

				if (lvl.clouds) {
					if (!paused) clouds[z][x].update();
					clouds[z][x].display(xOffset, zOffset);
				}
			}
		}

		if (isDuskLevel()) drawDuskLandmarks(xOffset, zOffset);
		if (isHighlandLevel()) drawHighlandLandmarks(xOffset, zOffset);
		if (isMilkyWayLevel()) drawBeachPalms(xOffset, zOffset);

		if (lvl.reverseRain) {
			// Assumes reverseRain holds at least 50 drops.
			for (int i = 0; i < 50; i++) {
				if (!paused) reverseRain[i].update();
				reverseRain[i].display();
			}
		}
	}

	public void setCamera(PeasyCam cam, double[] eye, double[] target) {
		// Calculate distance between eye and target
		double dx = eye[0] - target[0];
		double dy = eye[1] - target[1];
		double dz = eye[2] - target[2];
		// Only the eye's distance from the target is passed to lookAt; the eye direction is not
		// applied here.
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

		// Look at target from eye location
		cam.lookAt(
				target[0], target[1], target[2], // lookAt point
				dist
				);
	}

	// Custom Quadcopter Model

	public void buildQuadcopter() {
		// Initialize the main container shape
		quadcopterShape = createShape(GROUP);
		// One propeller shape is built once and drawn four times with different transforms.
		// droneTex1 and droneTex2 must be loaded before this runs, since the textures are baked
		// into the shapes.
		propShape = createPropellerShape(160, 12, 4);

		// Define sizes
		float armLength = 400;
		float armWidth = 36;
		float bodyD = 100;

		// Create and add arms and body parts as children to quadcopterShape

		// Fore left arm (using motor style)
		PShape fl = createMotorShape1(armWidth, armWidth / 2, armWidth);
		fl.translate(-armLength / 2, bodyD * 2, 0);
		quadcopterShape.addChild(fl);

		// Fore right arm (using motor style)
		PShape fr = createMotorShape1(armWidth, armWidth / 2, armWidth);
		fr.translate(armLength / 2, bodyD * 2, 0);
		quadcopterShape.addChild(fr);

		// Ram left arm (using box style)
		PShape rl = createTexturedBox(armWidth, armWidth / 2, armWidth, droneTex1);
		rl.translate(-armLength / 2, bodyD * 2, bodyD * 1);
		quadcopterShape.addChild(rl);

		// Ram right arm (using box style)
		PShape rr = createTexturedBox(armWidth, armWidth / 2, armWidth, droneTex1);
		rr.translate(armLength / 2, bodyD * 2, bodyD * 1);
		quadcopterShape.addChild(rr);

		// Cockpit body
		PShape cockpit = createCockpitShape(armLength * 3/8, armWidth / 3, bodyD);
		cockpit.translate(0, bodyD * 3, bodyD * 0.5f);
		quadcopterShape.addChild(cockpit);

		// Landing chutes
		PShape chutes = createChutesShape();
		quadcopterShape.addChild(chutes);
	}

	// Draw drone with animated props
	public void drawQuadcopter() {
		// Animate propellers
		propAngle += propSpinSpeed;

		// Attach everything to drone coordinate system
		pushMatrix();
		translate(0, -150, droneZtranslate);

		// Different frequencies on each axis keep the jitter from repeating in step. Its amplitude
		// is vibIntensity.
		float t = millis() * 0.005f; // slow time for smooth vibration
		float ox = sin(t * 7.3f) * vibIntensity;
		float oy = sin(t * 5.5f) * vibIntensity;
		float oz = sin(t * 9.1f) * vibIntensity;
		translate(ox, oy, oz);

		// Slight tilt
		rotateX(-vz * 0.15f);
		rotateZ(-vx * 0.15f);

		if (attractActive) {
			// Treats the aim as the direction (x, y, 1): yaw is atan(x), and pitch is measured
			// against the horizontal length. For aim (1, 1), yaw is 45° and pitch is
			// atan(1/1.414), about 35°.
			rotateY(-atan(attractAimX));
			rotateX(atan(attractAimY / sqrt(1 + attractAimX * attractAimX)));
		}

		shape(quadcopterShape);

		// Draw four spinning propellers
		float armLength = 400;
		float propHeight = 200;
		float rearZ = 100; // ram position
		drawPropAnimated(-armLength/2, propHeight, 0, 1);   // fore left
		drawPropAnimated(armLength/2, propHeight, 0, -1);   // fore right
		drawPropAnimated(-armLength/2, propHeight, rearZ, 1); // ram left
		drawPropAnimated(armLength/2, propHeight, rearZ, -1); // ram right

		popMatrix();
	}

	public void handleQuadcopterTilting() {
		if (vxStabilizing && vx < 0.001f && vx > -0.001f) {
			vx = 0;
			vxStabilizing = false;
		}

		if (vzStabilizing && vz < 0.001f && vz > -0.001f) {
			vz = 0;
			vzStabilizing = false;
		}

		// Each frame keeps 1/1.667 (about 60%) of the tilt, e.g. 0.5, 0.3, 0.18, until it falls
		// inside ±0.001 and snaps to 0.
		if (vxStabilizing) vx /= 1.667f;
		if (vzStabilizing) vz /= 1.667f;

		// The snap window is ±0.15, wider than the 0.1 step, so stepping always lands inside it
		// and never oscillates past the target. The target resets to 0 after arrival.
		if (vxMoving && vx > (vxTarget - 0.15f) && vx < (vxTarget + 0.15f)) {
			vx = vxTarget;
			vxMoving = false;
			vxTarget = 0;
		}

		if (vzMoving && vz > (vzTarget - 0.15f) && vz < (vzTarget + 0.15f)) {
			vz = vzTarget;
			vzMoving = false;
			vzTarget = 0;
		}

		// The snap checks run before the steps, so a value that reaches the window this frame is
		// snapped on the next call.
		if (vxMoving) {
			float vxInc = (vxTarget > vx) ? 0.1f : (vxTarget < vx) ? -0.1f : 0;
			vx += vxInc;
		}

		if (vzMoving) {
			float vzInc = (vzTarget > vz) ? 0.1f : (vzTarget < vz) ? -0.1f : 0;
			vz += vzInc;
		}
	}

	public void drawPropAnimated(float x, float y, float z, float dir) {
		pushMatrix();
		translate(x, y - 12, z);
		rotateY(propAngle * dir);
		shape(propShape);
		popMatrix();
	}

	public PShape createChutesShape() {
		PShape g = createShape(GROUP);
		float legLength = 100;
		float w = 10;

		// Landing Legs
		g.addChild(roundedLineShape(new PVector(-200, 200, 0), new PVector(-200, 200 + legLength, 0), w));
		g.addChild(roundedLineShape(new PVector( 200, 200, 0), new PVector( 200, 200 + legLength, 0), w));
		g.addChild(roundedLineShape(new PVector(-200, 200 + legLength, 0), new PVector( 200, 200 + legLength, 0), w));

		// Ram Legs
		g.addChild(roundedLineShape(new PVector(-200, 200, 100), new PVector(-200, 200 + legLength, 100), w));
		g.addChild(roundedLineShape(new PVector( 200, 200, 100), new PVector( 200, 200 + legLength, 100), w));
		g.addChild(roundedLineShape(new PVector(-200, 200 + legLength, 100), new PVector( 200, 200 + legLength, 100), w));

		return g;
	}

	public PShape roundedLineShape(PVector a, PVector b, float w) {
		float r = w / 2;
		PVector d = PVector.sub(b, a);
		// Only the XY direction sets the rotation, while len includes any z difference. Endpoints
		// should share z, as every chute leg does.
		float angle = atan2(d.y, d.x);
		float len = d.mag();

		PShape g = createShape(GROUP);

		// Transform: place at a, rotate to align +X to direction(a->b)
		PMatrix3D m = new PMatrix3D();
		m.translate(a.x, a.y, a.z);
		m.rotate(angle);

		// -------- Middle body (textured quad) --------
		PShape body = createShape();
		body.beginShape(QUADS);
		body.noStroke();
		body.texture(droneTex1); // enable texture mapping

		// Left edge
		addVertex(body, m, 0, -r, 0, 0.0f, 0.0f);
		addVertex(body, m, 0,  r, 0, 1.0f, 0.0f);

		// Right edge
		addVertex(body, m, len, r, 0, 1.0f, 1.0f);
		addVertex(body, m, len, -r, 0, 0.0f, 1.0f);

		body.endShape();
		g.addChild(body);

		// -------- Left round cap (fan) --------
		PShape capL = createShape();
		capL.beginShape(TRIANGLE_FAN);
		capL.noStroke();
		capL.fill(80);

		// center in world coords
		capL.vertex(a.x, a.y, a.z);

		// fan from 90° CCW to 270° (semicircle), 16 segments
		for (float t = HALF_PI; t <= HALF_PI + PI; t += PI / 16f) {
			float cx = r * cos(t);
			float cy = r * sin(t);
			PVector v = applyMatrix(m, cx, cy, 0);
			capL.vertex(v.x, v.y, v.z);
		}

		capL.endShape();
		g.addChild(capL);

		// -------- Right round cap (fan) --------
		PShape capR = createShape();
		capR.beginShape(TRIANGLE_FAN);
		capR.noStroke();
		capR.fill(80);

		// center of right cap in local coords is (len, 0, 0) -> transform
		PVector end = applyMatrix(m, len, 0, 0);
		capR.vertex(end.x, end.y, end.z);

		// -90° to +90° around the center
		for (float t = -HALF_PI; t <= HALF_PI; t += PI / 16f) {
			float cx = len + r * cos(t);
			float cy = r * sin(t);
			PVector v = applyMatrix(m, cx, cy, 0);
			capR.vertex(v.x, v.y, v.z);
		}

		capR.endShape();
		g.addChild(capR);

		return g;
	}

	// Helper: add transformed vertex
	public void addVertex(PShape sh, PMatrix3D m, float x, float y, float z) {
		PVector v = applyMatrix(m, x, y, z);
		sh.vertex(v.x, v.y, v.z);
	}

	// Overloaded vertex adder with texture coords
	public void addVertex(PShape sh, PMatrix3D m, float x, float y, float z, float u, float v) {
		PVector vtx = applyMatrix(m, x, y, z);
		// u, v are in normalized [0,1] coordinates
		sh.vertex(vtx.x, vtx.y, vtx.z, u, v);
	}

	// Apply PMatrix3D to local coordinates
	public PVector applyMatrix(PMatrix3D m, float x, float y, float z) {
		float[] in = new float[] { x, y, z };
		float[] out = new float[3];
		m.mult(in, out);
		return new PVector(out[0], out[1], out[2]);
	}

	// Cockpit shape
	public PShape createCockpitShape(float w, float h, float d) {
		// create individual shapes
		PShape g = createShape(GROUP);

		PShape base = createTexturedBox(w, h, d - 1, droneTex1);
		base.setStroke(false);
		g.addChild(base);

		int std = 5;
		float chunkW = w / 2 - std * 3;
		float chunkH = h / 2;
		float leftD = d - std * 3;
		float r1D = d / 2 - std * 3;
		// With the drone's sizes (w 150, h 12, d 100), chunkW is 60, leftD is 85, r1D is 35 and
		// r2D is 30. c2 spans z -30..5 and c3 spans z 10..40, leaving a 5 unit gap.
		float r2D = d - r1D - std * 7;

		PShape c1 = createTexturedBox(chunkW, chunkH, leftD, droneTex2);
		c1.translate(-w / 4 + std, -h, std);
		g.addChild(c1);

		PShape c2 = createTexturedBox(chunkW, chunkH, r1D, droneTex2);
		c2.translate(w / 4 - std, -h, -r1D / 2 + std);
		g.addChild(c2);

		PShape c3 = createTexturedBox(chunkW, chunkH, r2D, droneTex2);
		c3.translate(w / 4 - std, -h, r2D / 2 + std * 2);
		g.addChild(c3);

		return g;
	}

	// Custom motor part for quadcopter fore arms
	public PShape createMotorShape1(float w, float h, float d) {
		PShape g = createShape(GROUP);

		// Cube
		PShape box = createTexturedBox(w, h, d, droneTex1);
		box.setStroke(false);
		g.addChild(box);

		// Eye
		// (radius of the sphere)
		PShape eye = createShape(SPHERE, new float[] { w * 0.48f }); 
		eye.setFill(color(191, 0, 0));
		eye.setStroke(false);
		eye.translate(0, h * 0.48f, d * -0.2f);
		g.addChild(eye);

		return g;
	}

	// Create quadcopter propellers
	public PShape createPropellerShape(float propLength, float propWidth, float thickness) {
		PShape p = createShape();
		p.beginShape(QUADS);
		p.noStroke();
		p.fill(20.0f, 20.0f, 20.0f, 230f);

		// Offsets for local centering
		float L = propLength / 2.0f, W = propWidth / 2.0f, T = thickness / 2.0f;

		// Top
		p.vertex(-L, -T, -W); p.vertex( L, -T, -W); p.vertex( L, -T,  W); p.vertex(-L, -T,  W);
		// Bottom
		p.vertex(-L,  T, -W); p.vertex( L,  T, -W); p.vertex( L,  T,  W); p.vertex(-L,  T,  W);
		// Left
		p.vertex(-L, -T, -W); p.vertex(-L, -T,  W); p.vertex(-L,  T,  W); p.vertex(-L,  T, -W);
		// Right
		p.vertex( L, -T, -W); p.vertex( L,  T, -W); p.vertex( L,  T,  W); p.vertex( L, -T,  W);
		// Front
		p.vertex(-L, -T, -W); p.vertex( L, -T, -W); p.vertex( L,  T, -W); p.vertex(-L,  T, -W);
		// Back
		p.vertex(-L, -T,  W); p.vertex( L, -T,  W); p.vertex( L,  T,  W); p.vertex(-L,  T,  W);

		p.endShape();
		return p;
	}

	// Save OBJ output
	public void saveQuadcopterOBJ(String filename) {
		PrintWriter out = createWriter(filename);
		out.println("# Quadcopter OBJ Export");

		// OBJ vertex indices are 1-based and global across the whole file.
		int vertexOffset = 1; // OBJ indices start at 1
		vertexOffset = writeShapeOBJ(out, quadcopterShape, vertexOffset);

		out.flush();
		out.close();
		println("Saved OBJ: " + filename);
	}

	// Recursively write shapes
	public int writeShapeOBJ(PrintWriter out, PShape sh, int offset) {
		if (sh.getChildCount() > 0) {
			for (int i = 0; i < sh.getChildCount(); i++) {
				// The running offset is threaded through the recursion so each child's faces index
				// its own vertices. Group nodes add no vertices themselves.
				offset = writeShapeOBJ(out, sh.getChild(i), offset);
			}
		}

		// Write geometry if 3D mesh
		if (sh.getVertexCount() > 0) {
			for (int i = 0; i < sh.getVertexCount(); i++) {
				PVector v = sh.getVertex(i);
				out.println("v " + v.x + " " + v.y + " " + v.z);
			}

			// Write faces if mesh uses triangles/quads (basic assumption)
			for (int i = 0; i < sh.getVertexCount(); i += sh.getVertexCodeCount()) {
				out.print("f");
				for (int j = 0; j < sh.getVertexCodeCount(); j++) {
					out.print(" " + (offset + i + j));
				}
				out.println();
			}

			offset += sh.getVertexCount();
		}
		return offset;
	}

	// Quadcopter explosion
	public void startQuadcopterExplosion() {
		isQuaddieBlowingUp = true;
		for (int i = 0; i < 70; i++) {
			quaddieBlox.add(new BlockParticle(
					new PVector()
					));
		}
	}

	public void drawQuadcopterExplosion() {
		pushMatrix();
		translate(0, 150, droneZtranslate);

		// Iterates backwards so removing a dead particle does not skip the next one.
		for (int i = quaddieBlox.size() - 1; i >= 0; i--) {
			BlockParticle p = quaddieBlox.get(i);
			if (!paused) p.update();
			p.display();
			if (p.isDead()) quaddieBlox.remove(i);
		}

		fireballXscale += explosionSpeed;
		fireballYscale += explosionSpeed * 0.67f;
		fireballZscale += explosionSpeed;
		fireballAlpha -= 2;

		// The scale is applied after the particles are drawn, so it only affects the fireball.
		scale(fireballXscale, fireballYscale, fireballZscale);
		shape(explosion, 0, 0);

		// Growing from 0.3 by 0.05 per frame, the fireball passes 2 after about 34 frames. Reset
		// values set the next explosion's starting size.
		if (fireballXscale > 2) {
			isQuaddieBlowingUp = false;
			isQuaddieBlowedUp = true;
			fireballXscale = 0.2f;
			fireballYscale = 0.2f;
			fireballZscale = 0.2f;
		}

		popMatrix();
	}

	public void setupUi() {
		GraphicsEnvironment graphics = GraphicsEnvironment.getLocalGraphicsEnvironment();
		displayCount = graphics.getScreenDevices().length;

		buttonA_pos = new PVector(width / 2 - 220, height / 2 + 40);
		buttonB_pos = new PVector(width / 2 + 20, height / 2 + 40);

		// Matches the map area's left edge in drawMap, so the aim guide and the map share the
		// right 28.5% of the window.
		aimAreaX = parseInt((float) width * 0.715f);
		aimAreaWidth = parseInt((float) width * 0.285f);

		togglerCount = 20;

		// Setup
		setupHud();

		// Must run before the title screen is generated, since terrain sine lookups read this
		// table.
		setupSineTable();

		// Title screen
		generateTitleScreen();

		createTitleMenuItems();
		createSettingsMenuItems();
		createStars();

		attribsYoffset = -height / 2;
		droneZtranslate = height * 0.625f;
	}

	// Initialize sine lookup table
	public void setupSineTable() {
		// 360 entries hold 4 cycles, so one cycle spans 90 entries with amplitude 20. The peak is
		// near index 22, and index 45 is about 0.
		int tableSize = 360;
		float cycles = 4.0f; // 4 cycles per 0–360 range
		sineTable = new float[tableSize];
		for (int i = 0; i < tableSize; i++) {
			float angle = (float)(i * (2 * Math.PI * cycles / tableSize));
			sineTable[i] = (float)Math.sin(angle) * 20.0f;
		}
	}

}
