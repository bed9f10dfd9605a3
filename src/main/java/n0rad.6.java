import java.io.File;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.JSONObject;
import processing.sound.SoundFile;

/**
 * Main sketch. It holds the screen state, the HUD drawing and the keyboard handling for the
 * campaign and Wave Attack modes.
 */
public class n0rad extends PApplet {

	//VARIABLES
        // basic game states and level identifiers
	GameScreen currentScreen = GameScreen.STARTUP;
        /**
         * Index into waveAttackLevels when waveAttack is set, otherwise into levels. The developer
         * shortcut wraps it over whichever array is active.
         */
        int level = 0;
        // menu/demo state
        boolean attractActive = false;
        int attractNextMove;
        boolean bossPreviewActive = false;
        String dialogText = "";
        int mapTop;
        // developer tools
	Boolean devMode = false;
	final Boolean showUapCounts = false;
        // per-level result and stage condition state
	Boolean levelPassed = false;
	Boolean levelFailed = false;
	Boolean firstLoop = true;
        Boolean gameInProgress = false;
        Boolean bossFightInProgress = false;
        Boolean paused = false;
        Boolean waveAttack = false;
        Boolean drawCrosshair = true;
        
	int locX;
	int locZ;
	int health = 100;
        int altWeaponTemperature = 0;
        String levelFailedReason;
        long levelStatsDisplayTime;
        
	PeasyCam cam;
        Level[] levels;
	Level[] waveAttackLevels;
        Level lvl;
	UAP[] UAPs;
        Boss boss;
	PFont gameFont;
	PFont titleFont;
        boolean fullscreenEnterHeld;
        int titleUnlockClicks = 0;
        int hudLeft, hudTop;
        float meterWidth = 1050;    // width of the status meters, in screen pixels
        float bossMeterWidth;
        float cornerRadius = 15;     // roundness of the meter corners

        // Held movement keys.
        Boolean upPressed = false;
        Boolean downPressed = false;
        Boolean leftPressed = false;
        Boolean rightPressed = false;
        
        Boolean firePressed = false;
        boolean escapeHeld = false;
        int crosshairSize = 20;
        
	PImage background = new PImage();
        float vx;
        float vz;
        float vxTarget;
        float vzTarget;
        boolean vxStabilizing;
        boolean vzStabilizing;

        JSONObject prefs;
        int gameFontSize;
        /**
         * -1 means nothing passed yet. The title unlock raises both values and saves them to
         * prefs.
         */
        int highestLevelPassed = -1;
        int highestWavePassed = -1;
        Boolean musicOn;
        Boolean invertMovementX;
        Boolean invertMovementZ;
        SoundFile sndMenuAmbience;
        boolean epiloguePreviewPending = false;
        menuItem menuBack;
        int aimAreaX;
        int aimAreaWidth;

        final String[] waveEncounterNames = new String[] {
                "Swarm",
                "Raiders",
                "Rescue rush",
                "Supply break",
                "Siege"
        };
        
        enum GameScreen {
	  STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
	}
	
	
	
	// UNDOCUMENTED CLICK-COUNT FEATURE: Clicking 7 times on the n0rad title toggles development
        // mode and unlocks all levels and waves. The hit area follows the drawn title.
        public boolean titleUnlockHit() {
          float titleTop, titleBottom;
          pushStyle();
          textFont(titleFont);
          textSize(276);
          float halfTitleWidth = textWidth("n0rad") / 2;
          // Measured with the same font, size and offset that the title is drawn with, so the hit
          // box matches the drawn title. pushStyle/popStyle keep the font change from affecting
          // later drawing.
          titleTop = height/2 - 215 - textAscent() - 15;
          titleBottom = height/2 - 215 + textDescent() + 20;
          popStyle();
          // The box is padded 20 px on the left, 30 px on the right, 15 px above and 20 px below
          // the glyphs.
          if (mouseX >= width/2 - halfTitleWidth - 20 && mouseX <= width/2 + halfTitleWidth + 30 && mouseY >= titleTop && mouseY <= titleBottom) return true;
          return false;
        }
        
        public boolean handleTitleUnlockClick() {
          // Any key-down that misses this test resets the counter, so the seven clicks have to be
          // consecutive hits.
          if (currentScreen == GameScreen.TITLE && dialogText.equals("") && mouseButton == LEFT && titleUnlockHit()) {
              titleUnlockClicks++;
            if (titleUnlockClicks == 7) {
                titleUnlockClicks = 0;
                devMode = !devMode;
                // Every seventh click unlocks the levels and waves and saves them, even when it
                // turns devMode off.
                highestLevelPassed = levels.length - 1;
                highestWavePassed = 49;
                prefs.setBoolean("devMode", devMode);
                prefs.setInt("highestLevelPassed", highestLevelPassed);
                prefs.setInt("highestWavePassed", highestWavePassed);
                saveSettings(prefs);
                updateCurrentLevelSettingsItem();
            }
            return true;
          } else {
              titleUnlockClicks = 0;
              return false;
          } 
        }
    
  	public void generateLevel(int level) {
		print(level);
  	}
	
	public void howToPlay() {
		String[] lines = {
			"How to play",
			"Spaceships are descending and beaming up animals!",
			"Find the spaceships and shoot them down.",
			"Watch out: they can shoot back!",
			"The square in the upper right is your radar.",
			"Green dots are animals; blue dots restore health.",
			"Red dots show abductions on all campaign levels; randomly enabled in Wave Attack.",
			"A blue dot flashing white freezes spaceships.",
			"Controls",
			"Move: W/A/S/D or arrow keys.",
			"Look and aim with the mouse.",
			"Fire: left mouse button, Space or Ctrl.",
			"Pause: P. Pause and open menu: Esc or M.",
			"Alt+Enter: full screen. Tab: screenshot."
		};
		
		cam.beginHUD();
		background(0);
		translate(width / 2, height / 2);
		textFont(gameFont);
		textAlign(CENTER);
                fill(190);
		for (int i = 0; i < lines.length; i++) {
			// Indices 0 and 8 are the two headings. Keep them in step with the lines array.
			textSize(height * ((i == 0 || i == 8) ? 0.04f : 0.031f));
			// Rows are 0.055*height apart starting at -0.42*height from the centre, so the 14th
			// line sits near +0.295*height.
			uiText(lines[i], 0, -height * 0.42f + i * height * 0.055f);
		}
                
                menuBack.display(g, menuBack.mouseOver(mouseX, mouseY));
		
        drawStars(g);
		cam.endHUD();
	}

        public void setupHud() {
          mapTop = 60;
          hudLeft = 70;
          hudTop = mapTop + 135;
          bossMeterWidth = 1050;
        }

	public void drawHud() {
		cam.beginHUD();
        if (bossFightInProgress) {
          drawBossHealth();
          drawAltWeaponTempMeter();
        }
		drawHealthMeter();
		hudText();
        drawWaveMothershipHud();
		drawMap(lvl.showAnimals, lvl.showHealths, lvl.showAbductions);
		if (drawCrosshair) drawCrosshairs();
		cam.endHUD();
	}

	public void drawCrosshairs() {
		stroke(255, 0, 0);
		strokeWeight(2);
		line(width/2 - crosshairSize, height/2, width/2 + crosshairSize, height/2);
		line(width/2, height/2 - crosshairSize, width/2, height/2 + crosshairSize);
	}
        
	public void drawAimArea() {
              fill(191, 191, 191, 32);
              rect(aimAreaX, 0, aimAreaWidth, height);
	}
        
        public void drawPauseButton() {
          textSize(72);
          float x = 40;
          float y = height - 120;
          float w = 260;
          float h = 100;
          float cornerRadius = 20;
          fill(50, 50, 50, 150);
          noStroke();
          rect(x, y, w, h, cornerRadius);
          fill(191, 191, 191, 255);
          textAlign(CENTER, CENTER);
          uiText(g, "MENU", x + w / 2.f, y + h / 2.f, w - 24);
        }
        
	public void drawHealthMeter() {
                // In a boss fight the boss meter takes mapTop, so the health meter drops 80 px
                // instead of 10.
                int healthTopAdjusted = mapTop + (bossFightInProgress ? 80 : 10);
                // Integer division: gameFontSize 24 gives 24+9=33 px, 30 gives 30+9=39 px, and 48
                // gives 48+18=66 px.
                int meterHeight = gameFontSize + 9 * (gameFontSize / 24);
		int colors = 100;
                // 1050/100 = 10.5 px per health point, so health 100 fills the bar. Health is
                // expected to stay within 0..100.
                float step = meterWidth / colors;
		rect(hudLeft, healthTopAdjusted, meterWidth, meterHeight, cornerRadius);
		for (int i = 0; i < health; i++) {
			// Red falls from 255 at the left end toward 0 near full health.
			float colorHue = map(i, 0, 100, 0, 255);
			fill(255 - colorHue, 64, 0);
			noStroke();
			rect(hudLeft + i * step, healthTopAdjusted, step, meterHeight, cornerRadius);
		}
		fill(255, 64);
                rect(hudLeft, healthTopAdjusted, meterWidth, meterHeight, cornerRadius);
	}
        
        public void drawBossHealth() {
                int colors = 100;
                float step = meterWidth / colors;
                int meterHeight = gameFontSize + 28;
                rect(hudLeft, mapTop, lvl.bossHealth*10, meterHeight, cornerRadius);
                for (int i = 0; i < boss.bossHealth; i++) {
                        // Colour is scaled to lvl.bossHealth, while each segment still uses the
                        // 100-step width.
                        float colorHue = map(i, 0, lvl.bossHealth, 0, 255);
                        fill(255 - colorHue, 64, 0);
                        noStroke();
                        rect(hudLeft + i * step, mapTop, step, meterHeight, cornerRadius);
                }
                fill(255, 64); // bounding box color (white)
                rect(hudLeft, mapTop, lvl.bossHealth*10, meterHeight, cornerRadius);
        }

	public void drawAltWeaponTempMeter() {
                // Sits 162 px below mapTop, under the boss meter and the shifted health meter.
                int altWeaponTempTop = mapTop + 162;
		int colors = 100;
                float step = meterWidth / colors;
                int meterHeight = gameFontSize + 28;
                fill(0, 31, 95); //dark blue
                rect(hudLeft, altWeaponTempTop, meterWidth, meterHeight, cornerRadius);
		for (int i = 0; i < altWeaponTemperature; i++) {
			float colorHue = map(i, 0, 100, 0, 255);
			fill(colorHue, colorHue/2, 0);
			noStroke();
			rect(hudLeft + i * step, altWeaponTempTop, step, meterHeight, cornerRadius);
		}
                // draw bounding
		fill(255, 64);
		rect(hudLeft, altWeaponTempTop, altWeaponTemperature*10, meterHeight, cornerRadius);
	}
        
	public void hudText() {
                // Example: hudTop 195 and gameFontSize 24 give 195 - (int)(48*1.05) = 195 - 50 =
                // 145. A boss fight adds 70.
                int hudTextTopAdjusted = hudTop + (bossFightInProgress ? 70 : 0) - (int)((72 - gameFontSize) * 1.05f);
                int hudTextVerticalSpacing = gameFontSize + 4;
		textFont(gameFont);
                textAlign(LEFT);
		pushMatrix();
                translate(hudLeft, hudTextTopAdjusted, 0);
                textSize(gameFontSize);
		fill(255, 255, 255);
                if (bossFightInProgress) {
                  uiText(g, "Boss health", 25, -130, 780);
                  uiText(boss.bossHealth, /*valueLeft*/845, -130);
                }
                uiText(g, "Health", 25, -50, 780);
                uiText(health, /*valueLeft*/845, -50);
                if (bossFightInProgress) {
                        uiText(g, "Alt weapon temperature", 25, 32, 780);
                        uiText(altWeaponTemperature, /*valueLeft*/845, 32);
                } else {
                  // The text block moves down as the font size moves away from 24 in either
                  // direction.
                  int yOffset = abs(24 - gameFontSize);
                  uiText(tr(waveAttack ? "Wave: {0}" : "Level: {0}", level), 0, yOffset);
                  uiText(tr("Spaceships left: {0}", uapCount()), 0, yOffset + hudTextVerticalSpacing);
                  uiText(tr("Animals left: {0}", animalCount()), 0, yOffset + hudTextVerticalSpacing * 2);
                  if (waveAttack) {
                    // waveEncounter must be 0..4, an index into waveEncounterNames.
                    String encounter = tr(waveEncounterNames[lvl.waveEncounter]);
                          uiText(g, encounter,
                      0, yOffset + hudTextVerticalSpacing * 3, width - hudLeft - 24);
                  }
                }
		// When neither flag is set, the fill stays white from above.
		if (levelPassed)
			fill(0, 255, 0);
		else if (levelFailed)
			fill(255, 0, 0);
                // Empty text when neither paused nor failed.
                uiText(g, paused ? "Paused." : levelFailed ? tr("Level failed. {0} Press Enter to retry.", tr(levelFailedReason)) : "",
                0, hudTextVerticalSpacing*4, width - hudLeft - 24);
		fill(255, 255, 255);
		if (devMode) {
			uiText("Resolution: " + displayWidth + "x" + displayHeight, 0, hudTextVerticalSpacing*6);
			uiText("Mouse coords: " + mouseX + "," + mouseY, 0, hudTextVerticalSpacing*7);
			uiText("Array coords: " + locX + "," + locZ, 0, hudTextVerticalSpacing*8);
			if (showUapCounts) {
			fill(80, 80, 80);
			textSize(hudTextVerticalSpacing - 3);
			// Developer listing in columns of 10. Only the first 30 ships are shown.
			for (int i = 0; i < UAPs.length && i < 10; i++)
				uiText("Spaceship " + i + ": " + UAPs[i].animals + " animals", 0, (hudTextVerticalSpacing*8) + ((hudTextVerticalSpacing)*i*0.75f));
			if (UAPs.length > 10)
				for (int i = 10; i < UAPs.length && i < 20; i++)
					uiText("Spaceship " + i + ": " + UAPs[i].animals + " animals", (hudTextVerticalSpacing*8.3f), (hudTextVerticalSpacing*8) + ((hudTextVerticalSpacing)*(i - 10)*0.75f));
			if (UAPs.length > 20)
				for (int i = 20; i < UAPs.length && i < 30; i++)
					uiText("Spaceship " + i + ": " + UAPs[i].animals + " animals", (hudTextVerticalSpacing*8.3f * 2), (hudTextVerticalSpacing*8) + ((hudTextVerticalSpacing)*(i - 20)*0.75f));
		}
                }
		popMatrix();
		fill(255, 255, 255);
	}
	
	public void keyHandler() {
		// Movement and fire are suppressed while paused or after a failure.
		if (!paused && !levelFailed) {
                        if (attractActive) {
                                // In attract mode moves are throttled to one every 50 ms.
                                if (millis() < attractNextMove)
                                        return;
                                attractNextMove = millis() + 50;
                        }
			// Each move is only taken if the next map cell (row locZ, column locX) is in bounds.
			if (upPressed && locationInBounds(locZ - 1, locX))
				moveForward();
			if (downPressed && locationInBounds(locZ + 1, locX))
				moveBackward();
			if (leftPressed && locationInBounds(locZ, locX - 1))
				moveLeft();
			if (rightPressed && locationInBounds(locZ, locX + 1))
				moveRight();
                if (firePressed)
                    fire();
		}
	}
	
	public void keyPressed() {
                // Checked first so the developer page keys work before any tutorial or attract
                // handling can consume them.
                if (handleDeveloperLevelShortcut()) {
                    return;
                }
                // Setting key to 0 stops Processing from quitting the sketch on Esc. Auto-repeats
                // are dropped while a tutorial text is shown.
                if (tutorialReading() && keyEvent != null && keyEvent.isAutoRepeat()) {
                    if (key == ESC) { key = 0; }
                    return;
                }

                if (continueTutorial()) {
                    if (key == ESC) { key = 0; }
                    return;
                }
                if (attractInput()) {
                    if (key == ESC) { key = 0; }
                    return;
                }

                if (handleFullscreenShortcut()) {
                    return;
                }
                if (currentScreen == GameScreen.ACHIEVEMENTS) {
                    if (key == ESC || keyCode == ESC) {
                        key = 0;
                        backToTitleScreen(); // keep Esc from quitting the sketch
                    }
                    return;
                }
                if (currentScreen == GameScreen.LANGUAGE) {
                        languageKeyPressed();
                        return;
                }
                // Jumps to the last campaign level with the epilogue pending, so the ending plays
                // after it.
                if (currentScreen == GameScreen.TITLE && !gameInProgress && dialogText.equals("") && endingPreviewFunctionKey()) {
                        bossPreviewActive = false;
                        epiloguePreviewPending = true;
                        waveAttack = false;
                        level = levels.length - 1;
                        loadLevelWithLoadingScreen();
                        return;
                }
                if (currentScreen == GameScreen.VICTORY) {
                    // Auto-repeats are ignored so a held key can't skip past the epilogue.
                    if (keyEvent != null && keyEvent.isAutoRepeat()) {
                        if (key == ESC) { key = 0; }
                        return;
                    }
                    if (key == ESC || keyCode == ESC) {
                        key = 0;
                        // escapeHeld limits this to one action per physical press. keyReleased
                        // clears it.
                        if (!escapeHeld) {
                            escapeHeld = true;
                            leaveEpilogue();
                        }
                    } else if (keyCode == ENTER || keyCode == RETURN || key == 'm' || key == 'M') {
                        leaveEpilogue();
                    } else if (key == 'r' || key == 'R') {
                        congratulationsAndThankYou();
                    }
                    return;
                }
		if (key == ESC || keyCode == ESC) {
                        key = 0;
                        if (!escapeHeld && (keyEvent == null || !keyEvent.isAutoRepeat())) {
                          escapeHeld = true; // workaround to prevent key repeat issues
                          // Esc on the title with a game in progress resumes it. The menu ambience
                          // is stopped first.
                          if (currentScreen == GameScreen.TITLE && gameInProgress) {
                                  dialogText = "";
                                  if (musicOn && sndMenuAmbience != null) {
                                          sndMenuAmbience.stop();
                                  }
                                  if (waveAttack)
                                  startWaveAttack();
                                  else
                                  startGame();
                                  return;
                          } else if (currentScreen == GameScreen.GAME || currentScreen == GameScreen.LEVELSTATS || currentScreen == GameScreen.VICTORY) {
                                  openGameMenu();
                          }
                        }  
		} else {
			// On the startup and title screens no movement, fire or shortcut keys are processed.
			if (currentScreen == GameScreen.STARTUP || currentScreen == GameScreen.TITLE) { return; }
			// No braces: only the if/else chain below belongs to Enter. The key checks after it
			// run for every key.
			if (keyCode == ENTER)
				if (currentScreen == GameScreen.GAME && levelFailed)
					loadLevelWithLoadingScreen();
                                else if (
                                  currentScreen == GameScreen.LEVELSTATS
                                  && (System.currentTimeMillis() / 1000) > (levelStatsDisplayTime + 3)
                                ) {
                                  // Finishing the last campaign level leads to the thank-you
                                  // screen. Wave Attack always loads the next level.
                                  if (!waveAttack && level == levels.length - 1) {
                                    firstLoop = true;
                                    showCongratulationsAndThanksScreen();
                                  } else {
                                    loadNextLevel();
                                  }
                                }
                                
			if (key == 'w' || key == 'W' || keyCode == UP) {
                        // Inversion only swaps which flag is set. keyReleased applies the same
                        // mapping so the flag is cleared again.
                        if (invertMovementZ) {
                            downPressed = true;
                        } else {
                            upPressed = true;
                        }
			}

			if (key == 's' || key == 'S' || keyCode == DOWN) {
                        if (invertMovementZ) {
                            upPressed = true;
                        } else {
                            downPressed = true;
                        }
			}

			if (key == 'a' || key == 'A' || keyCode == LEFT) {
                        if (invertMovementX) {
                            rightPressed = true;
                        } else {
                            leftPressed = true;
                        }
			}
			if (key == 'd' || key == 'D' || keyCode == RIGHT) {
                        if (invertMovementX) {
                            leftPressed = true;
                        } else {
                            rightPressed = true;
                        }
			}
                        if (key == 'm' || key == 'M') {
                          openGameMenu();
                        }
                        if (key == ' ' || keyCode == CONTROL) {
                          firePressed = true;
                        }
			if (key == 'p' || key == 'P')
				paused = !paused;
			// Only lowercase q changes the loading animal.
			if (key == 'q' && currentScreen == GameScreen.LOADING) {
				changeLoadingAnimal();
			}
                        else if (keyCode == TAB) { // for screen shots
                          // The folder is created on first use. The name has one-second
                          // resolution, so two shots in the same second get the same file name.
                          String folder = sketchPath("screenshots");
                          File dir = new File(folder);
                          if (!dir.exists()) {
                            dir.mkdirs();
                          }
                          String timestamp = year() + "-" + nf(month(), 2)
                            + "-" + nf(day(), 2) + "_"
                            + nf(hour(), 2) + nf(minute(), 2) + nf(second(), 2);
                          String filename = folder + "/screenshot-" + timestamp + ".png";
                          saveFrame(filename);
                        }
		}
  	}
	
	public void keyReleased() {
                // Only a real release, not an auto-repeat, re-arms the Esc and Enter actions.
                if ((key == ESC || keyCode == ESC) && (keyEvent == null || !keyEvent.isAutoRepeat())) {
                  escapeHeld = false;
                }
                if ((keyCode == ENTER || keyCode == RETURN) && (keyEvent == null || !keyEvent.isAutoRepeat())) {
                  fullscreenEnterHeld = false;
                }
                if (key == 'w' || key == 'W' || keyCode == UP) {
                    if (invertMovementZ) {
                        downPressed = false;
                    } else {
                        upPressed = false;
                    }
                }

                if (key == 's' || key == 'S' || keyCode == DOWN) {
                    if (invertMovementZ) {
                        upPressed = false;
                    } else {
                        downPressed = false;
                    }
                }

                if (key == 'a' || key == 'A' || keyCode == LEFT) {
                    if (invertMovementX) {
                        rightPressed = false;
                    } else {
                        leftPressed = false;
                    }
                }

                if (key == 'd' || key == 'D' || keyCode == RIGHT) {
                    if (invertMovementX) {
                        leftPressed = false;
                    } else {
                        rightPressed = false;
                    }
                }

                if (key == ' ' || keyCode == CONTROL) {
                    firePressed = false;
                }

                // Once both keys on an axis are up, that velocity is eased back to 0 instead of
                // stopping at once.
                if (!upPressed && !downPressed && vz != 0) {
                    vzStabilizing = true;
                    vzTarget = 0.0f;
                }
                if (!leftPressed && !rightPressed && vx != 0) {
                    vxStabilizing = true;
                    vxTarget = 0.0f;
		}
	}

  public void openGameMenu() {
    // Pausing first means the game stays frozen behind the title menu.
    paused = true;
    backToTitleScreen();
    cursor();
  }

        public boolean handleDeveloperLevelShortcut() {
          // Only in dev mode, and never during the attract demo.
          if (!devMode || attractActive) return false;
          // Page Up / Page Down step through the levels in developer mode.
          int direction = 0;
          Object nativeEvent = (keyEvent == null) ? null : keyEvent.getNative();
          // The NEWT renderer delivers native NEWT events with their own key codes. Otherwise the
          // AWT codes 33 and 34 (Page Up and Page Down) are checked.
          if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
            short code = ((com.jogamp.newt.event.KeyEvent)nativeEvent).getKeyCode();
            if (code == 16) direction = 1; // NEWT page up
            else if (code == 11) direction = -1; // NEWT page down
          } else if (key == CODED) {
            if (keyCode == 33) direction = 1;
            else if (keyCode == 34) direction = -1;
          }
          if (direction == 0) return false;
          // Ignore repeated page keys; otherwise one held PageDown quickly walks the level list.
          if (currentScreen != GameScreen.GAME && currentScreen != GameScreen.LEVELSTATS) return true;
          if (keyEvent != null && keyEvent.isAutoRepeat()) return true;
          int count = waveAttack ? waveAttackLevels.length : levels.length;
          // Adding count keeps the result non-negative: level 0, direction -1, count 10 gives 9.
          level = (level + direction + count) % count;
          // Tutorial input is cleared and the game unpaused before reloading, so the new level
          // starts running.
          clearTutorialInput();
          paused = false;
          loadLevelWithLoadingScreen();
          return true;
        }

        // F8 on the title screen previews the ending.
        public boolean endingPreviewFunctionKey() {
          if (keyEvent == null) return false;
          Object nativeEvent = keyEvent.getNative();
          if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
            // NEWT key code 104, matching the AWT code 119 checked below.
            return ((com.jogamp.newt.event.KeyEvent)nativeEvent).getKeyCode() == 104;
          }
          return key == CODED && keyCode == 119;
        }
	
}
