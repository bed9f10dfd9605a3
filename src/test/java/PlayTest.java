/*
 * Plays level 1 as one ordered story on a single sketch. The @Order values run the tests in
 * sequence, and each test inherits the game state the previous one left: loading, abduction,
 * movement, looking, firing, pick-ups, pausing, losing and retrying, then winning and moving on to
 * level 2. The start settings pick level 1 with none passed and turn movement inversion off, so
 * the later key checks start from plain directions. Several tests freeze the UAPs or clear the
 * airplanes through run, so that random enemy action cannot end the level between checks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.data.JSONObject;

/** A campaign level as a player plays it, from PLAY to the level's end. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest extends SketchTest {
    @BeforeAll
    static void begin() throws Exception {
        start("{\"resolutionWidth\": 640, \"resolutionHeight\": 360, \"level\": 1, \"highestLevelPassed\": 0,"
                + " \"invertMovementX\": false, \"invertMovementZ\": false}");
    }

    static void waitForGame() throws InterruptedException {
        // firstLoop must also be false, so the level has run past its first frame before the test
        // acts.
        waitFor("the level", () -> sketch.currentScreen == n0rad.GameScreen.GAME && !sketch.firstLoop, 90);
    }

    @Test
    @Order(1)
    void playShowsTheLoadingScreenWhereQChangesTheAnimal() throws Exception {
        clickItem(sketch.titleScreenMenuItems[0]);
        waitFor("loading", () -> sketch.currentScreen == n0rad.GameScreen.LOADING, 10);
        // Pressing Q inside onSketch reads the animal and presses the key together. Two frames
        // later the animal must have advanced by one, wrapping after 3: for example, 3 becomes 0.
        int before = onSketch(() -> {
            keyDown('q', 'Q');
            return sketch.loadingAnimal;
        });
        frames(2);
        assertEquals((before + 1) % 4, sketch.loadingAnimal);
        keyUp('q', 'Q');
        waitForGame();
        assertEquals(1, sketch.level);
        // Once a level has started, the first title item offers BACK TO GAME.
        assertEquals("BACK TO GAME", sketch.titleScreenMenuItems[0].text);
    }

    @Test
    @Order(2)
    void aShipWhoseFirstPickFindsEveryAnimalTakenWaitsForOneToBeFree() throws Exception {
        // Every animal is taken before most ships make their first pick, which comes within about
        // 16 s of the start. The ships hold still meanwhile.
        List<n0rad.Block> taken = onSketch(() -> {
            // Freezes every UAP and marks every free animal block as targeted, all in one step.
            // Only the blocks marked here are kept, so that exactly those can be freed later.
            List<n0rad.Block> blocks = new ArrayList<>();
            for (n0rad.UAP u : sketch.UAPs) u.froze = true;
            for (n0rad.Block b : sketch.animalBlocks) if (!b.targeted) {
                b.targeted = true;
                blocks.add(b);
            }
            return blocks;
        });
        // At least one ship must still lack a target, so its first pick meets a full set of taken
        // animals.
        assertTrue(List.of(sketch.UAPs).stream().anyMatch(u -> u.tgtBlock == null));
        // Seventeen seconds cover the window of about 16 s in which first picks come.
        Thread.sleep(17000);
        // No ship searches on and on for an animal that isn't there.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement call : stack) assertNotEquals("pickNewTarget", call.getMethodName());
        run(() -> {
            for (n0rad.Block b : taken) b.targeted = false;
        });
        // Once the blocks are freed, every ship must find a target within the wait. The ships are
        // then thawed for the next test.
        waitFor("every ship's first target", () -> List.of(sketch.UAPs).stream().allMatch(u -> u.tgtBlock != null), 5);
        run(() -> {
            for (n0rad.UAP u : sketch.UAPs) u.froze = false;
        });
    }

    @Test
    @Order(3)
    void aUapThatReachesItsAnimalBeamsItUp() throws Exception {
        waitFor("a UAP on its way to an animal", () -> {
            for (n0rad.UAP u : sketch.UAPs) if (u.hasDispatched && u.tgt != null) return true;
            return false;
        }, 60);
        // The ship is put over its target, where its flight would bring it.
        n0rad.UAP ship = onSketch(() -> {
            // Chooses the first dispatched UAP that has a target and puts it there within one
            // sketch step, so the flight is skipped.
            for (n0rad.UAP u : sketch.UAPs) if (u.hasDispatched && u.tgt != null) {
                u.loc = u.tgt.copy();
                return u;
            }
            return null;
        });
        // The count is read before the beam, so the abduction's loss of exactly one can be
        // checked.
        int animals = sketch.animalCount();
        waitFor("the tractor beam", () -> ship.tractorBeamOn && ship.tgtBlock.tractorBeaming, 30);
        float start = ship.tgtBlock.animalActualY();
        // The wait treats a smaller animalActualY as higher.
        waitFor("the animal to rise", () -> ship.tgtBlock.animalActualY() < start, 30);
        // The beam lifts under a unit a frame; the animal is moved up to just below the ship.
        run(() -> ship.tgtBlock.animalY -= ship.tgtBlock.animalActualY() - ship.loc.y - 2);
        waitFor("the abduction", () -> ship.animals > 0, 30);
        assertEquals(animals - 1, sketch.animalCount());
    }

    @Test
    @Order(4)
    void keysMoveAndInvertSettingsSwapTheDirections() throws Exception {
        // The UAPs hold still from here on, so that their random fire and beams can't end the level
        // while the tests that follow wait; the freeze pick-up below thaws them first.
        run(() -> {
            // From here on, uapsFrozen and the ships' froze flags stay set until the freeze
            // pick-up test.
            for (n0rad.UAP u : sketch.UAPs) u.froze = true;
        });
        // Each key moves the quadcopter a block a frame while held: the sign of the change counts.
        int[][] keys = { { 'd', 'D', 1, 0 }, { PApplet.CODED, PApplet.LEFT, -1, 0 }, { 'w', 'W', 0, -1 },
                { PApplet.CODED, PApplet.DOWN, 0, 1 } };
        // Runs the four keys twice: plain, then with both invert settings on. Each row's last two
        // columns give the expected sign on x and z, negated when inverted, so 'd' gives +1 on x
        // plainly and −1 inverted.
        for (int invert = 0; invert < 2; invert++) {
            boolean inverted = invert == 1;
            run(() -> sketch.invertMovementX = sketch.invertMovementZ = inverted);
            for (int[] k : keys) {
                int x = sketch.locX, z = sketch.locZ;
                type((char) k[0], k[1]);
                int sign = inverted ? -1 : 1;
                assertEquals(k[2] * sign, Integer.signum(sketch.locX - x));
                assertEquals(k[3] * sign, Integer.signum(sketch.locZ - z));
            }
        }
        // Inversion is switched off again for the tests that follow.
        run(() -> sketch.invertMovementX = sketch.invertMovementZ = false);
    }

    @Test
    @Order(5)
    void theMouseLooksAndInvertTiltFlipsIt() throws Exception {
        // A point 100 right of and 50 above the centre sets centerX and centerY to that point.
        // With invertTilt on, the vertical offset flips, so the same point gives centerY 50 below
        // the centre.
        moveTo(sketch.width / 2 + 100, sketch.height / 2 - 50);
        assertEquals(sketch.width / 2 + 100, sketch.centerX, 0.01);
        assertEquals(sketch.height / 2 - 50, sketch.centerY, 0.01);
        run(() -> sketch.invertTilt = true);
        moveTo(sketch.width / 2 + 100, sketch.height / 2 - 50);
        assertEquals(sketch.height / 2 + 50, sketch.centerY, 0.01);
        run(() -> sketch.invertTilt = false);
    }

    @Test
    @Order(6)
    void spaceCtrlAndTheLeftButtonFireAndABulletDamagesTheUapItHits() throws Exception {
        // Aim at the centre, where one UAP waits straight ahead of the quadcopter.
        moveTo(sketch.width / 2, sketch.height / 2);
        n0rad.UAP target = uapAhead(0);
        int health = target.health;
        int fired = onSketch(() -> sketch.bullets.size());
        keyDown(' ', 32);
        // The wait also accepts lost health, in case the bullet hits and is removed before the
        // larger count is seen.
        waitFor("a bullet", () -> sketch.bullets.size() > fired || target.health < health, 10);
        keyUp(' ', 32);
        waitFor("the hit", () -> target.health < health || target.isBlowingUp || target.isBlowingUp2, 20);
        // Each new baseline count is read after eight frames, once the last input has settled.
        frames(8);
        int afterSpace = onSketch(() -> sketch.bullets.size());
        keyDown((char) PApplet.CODED, PApplet.CONTROL);
        waitFor("a bullet from Ctrl", () -> sketch.bullets.size() > afterSpace, 10);
        keyUp((char) PApplet.CODED, PApplet.CONTROL);
        frames(8);
        int afterCtrl = onSketch(() -> sketch.bullets.size());
        mouse(processing.event.MouseEvent.PRESS, sketch.width / 2, sketch.height / 2, PApplet.LEFT);
        waitFor("a bullet from the left button", () -> sketch.bullets.size() > afterCtrl, 10);
        mouse(processing.event.MouseEvent.RELEASE, sketch.width / 2, sketch.height / 2, PApplet.LEFT);
        frames(2);
        assertFalse(sketch.firePressed);
    }

    @Test
    @Order(7)
    void theRightButtonFiresTheAlternateWeaponUntilItOverheats() throws Exception {
        // A rapid bullet misfires at random, and one that drifts into an airplane explodes it, which
        // fails the level before the tests that follow; level 1's airplanes are taken away first.
        run(() -> sketch.airplanes.clear());
        n0rad.UAP target = uapAhead(2);
        mouse(processing.event.MouseEvent.PRESS, sketch.width / 2, sketch.height / 2, PApplet.RIGHT);
        waitFor("a rapid bullet", () -> sketch.altWeaponTemperature > 0, 10);
        waitFor("the hit", () -> target.isBlowingUp, 20);
        // Holding the right button fires until the cooldown timer starts. At that point one more
        // shot's increase would take the temperature past 100.
        waitFor("the overheat", () -> sketch.rapidBulletCooldownTimer > 0, 60);
        assertTrue(sketch.altWeaponTemperature + sketch.lvl.altWeaponTempIncreasePerShot > 100);
        mouse(processing.event.MouseEvent.RELEASE, sketch.width / 2, sketch.height / 2, PApplet.RIGHT);
        frames(2);
        assertFalse(sketch.fire2Pressed);
        // hot is read after the release, so the cool-down must both end the timer and bring the
        // temperature below that level.
        int hot = sketch.altWeaponTemperature;
        waitFor("the cool-down", () -> sketch.rapidBulletCooldownTimer == 0 && sketch.altWeaponTemperature < hot, 90);
    }

    @Test
    @Order(8)
    void pickupsHealAndFreezeTheUaps() throws Exception {
        // Places a health pick-up on the block to the quadcopter's right, at health 50. Health
        // must rise by healthsValue, capped at 100: 50 + 30 gives 80, and 50 + 60 gives 100.
        run(() -> {
            sketch.health = 50;
            sketch.blocks[sketch.locZ][sketch.locX + 1].hasHealth = true;
        });
        waitFor("the health pick-up", () -> sketch.health > 50, 10);
        assertEquals(Math.min(100, 50 + sketch.lvl.healthsValue), sketch.health);
        // The UAPs are thawed before the freeze block goes to the left. That way, froze set on a
        // UAP shows the pick-up froze it, and the time left cannot exceed freezeTime seconds.
        run(() -> {
            for (n0rad.UAP u : sketch.UAPs) u.froze = false;
            sketch.blocks[sketch.locZ][sketch.locX - 1].hasFreeze = true;
        });
        waitFor("the freeze", () -> sketch.uapsFrozen, 10);
        assertTrue(sketch.UAPs[1].froze);
        assertTrue(sketch.freezeRemainingMillis <= sketch.lvl.freezeTime * 1000L);
    }

    @Test
    @Order(9)
    void pauseAndTheGameMenu() throws Exception {
        // 'p' toggles pause. 'm' opens the title with the game paused behind it. From the title,
        // Esc resumes the level unpaused; in the game, Esc returns to the title, and BACK TO GAME
        // resumes again.
        type('p');
        assertTrue(sketch.paused);
        type('p');
        assertFalse(sketch.paused);
        type('m');
        waitFor("the title", () -> sketch.currentScreen == n0rad.GameScreen.TITLE, 10);
        assertTrue(sketch.paused);
        assertEquals("BACK TO GAME", sketch.titleScreenMenuItems[0].text);
        type(PApplet.ESC, PApplet.ESC);
        waitFor("the same level again", () -> sketch.currentScreen == n0rad.GameScreen.GAME, 10);
        assertFalse(sketch.paused);
        assertEquals(1, sketch.level);
        type(PApplet.ESC, PApplet.ESC);
        waitFor("the title", () -> sketch.currentScreen == n0rad.GameScreen.TITLE, 10);
        clickItem(sketch.titleScreenMenuItems[0]);
        waitFor("the same level again", () -> sketch.currentScreen == n0rad.GameScreen.GAME, 10);
        assertFalse(sketch.paused);
    }

    @Test
    @Order(10)
    void uapBulletsCostHealthAndHealthZeroLosesTheLevelWhichEnterRetries() throws Exception {
        // Clears the freeze left by the pick-up test.
        run(() -> sketch.uapsFrozen = false);
        int damage = sketch.lvl.uapBulletDamage;
        // The first hit from full health costs exactly uapBulletDamage. The second call passes the
        // damage again, enough to take health to 0 and fail the level with the stated reason.
        shootQuadcopter(100);
        waitFor("the hit", () -> sketch.health < 100, 10);
        assertEquals(100 - damage, sketch.health);
        shootQuadcopter(damage);
        waitFor("the loss", () -> sketch.levelFailed, 10);
        assertEquals(0, sketch.health);
        assertEquals("Your vehicle was destroyed.", sketch.levelFailedReason);
        // Enter on a failed level retries the same level at full health.
        type('\n', PApplet.ENTER);
        waitForGame();
        assertFalse(sketch.levelFailed);
        assertEquals(100, sketch.health);
        assertEquals(1, sketch.level);
    }

    @Test
    @Order(11)
    void aWonLevelShowsItsStatsThenEnterLoadsTheNextAndProgressIsSaved() throws Exception {
        frames(10);
        // The count before destroyUaps is the number saved, which must match animalsSaved in the
        // level-1 campaign statistics.
        int animals = sketch.animalCount();
        destroyUaps();
        waitFor("the level stats", () -> sketch.currentScreen == n0rad.GameScreen.LEVELSTATS, 10);
        // An Enter sent at once leaves LEVELSTATS showing, though progress is already saved. After
        // four seconds, Enter loads level 2.
        type('\n', PApplet.ENTER);
        frames(3);
        assertEquals(n0rad.GameScreen.LEVELSTATS, sketch.currentScreen);
        JSONObject saved = PApplet.loadJSONObject(home.resolve(".n0rad/settings.json").toFile());
        assertEquals(1, saved.getInt("highestLevelPassed"));
        JSONObject campaign = saved.getJSONObject("playerStatistics").getJSONObject("campaign").getJSONObject("1");
        assertTrue(campaign.getLong("timePlayedMillis") > 0);
        assertEquals(animals, campaign.getLong("animalsSaved"));
        // Completing the first mission earns "First Response", shown as a notification.
        assertEquals(1, saved.getJSONObject("achievements").getInt("campaign") >> 1 & 1);
        waitFor("the notification", () -> sketch.achievementNotice == 0, 10);

        Thread.sleep(4000);
        type('\n', PApplet.ENTER);
        waitForGame();
        assertEquals(2, sketch.level);
    }

    @Test
    @Order(12)
    void tabSavesAScreenshot() throws Exception {
        // The folder may not exist before the first capture; listFiles then returns null, which
        // counts as zero files.
        File folder = new File(sketch.sketchPath("screenshots"));
        File[] before = folder.listFiles();
        type('\t', PApplet.TAB);
        waitFor("the screenshot", () -> folder.listFiles() != null && folder.listFiles().length > (before == null ? 0 : before.length), 20);
        for (File f : folder.listFiles()) {
            // Every file must match screenshot-YYYY-MM-DD_HHMMSS.png and is deleted, leaving the
            // folder empty for later runs.
            assertTrue(f.getName().matches("screenshot-\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.png"), f.getName());
            f.delete();
        }
    }
}
