/*
 * Drives a save with level 8 selected and level 7 passed through to the VICTORY screen, then
 * checks that screen's keys. Clearing the UAPs ends the level on LEVELSTATS, and Enter after a
 * pause moves on to VICTORY. There, 'r' restarts the epilogue in place and 'm' goes back to the
 * title with PLAY restored. From the title, coded key 119 (F8, per the class comment) opens
 * VICTORY again, and both Esc and Enter leave it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** Winning level 8 shows VICTORY; F8 on the title previews it. */
class EpilogueTest extends SketchTest {
    /**
     * Uses the screen's own name as the wait's label, so a timeout names the screen that never
     * came.
     */
    static void waitForScreen(n0rad.GameScreen screen) throws InterruptedException {
        waitFor(screen.toString(), () -> sketch.currentScreen == screen, 90);
    }

    @Test
    void winningTheLastLevelShowsVictoryWhichReplaysAndLeaves() throws Exception {
        start("{\"resolutionWidth\": 640, \"resolutionHeight\": 360, \"level\": 8, \"highestLevelPassed\": 7}");
        clickItem(sketch.titleScreenMenuItems[0]);
        waitFor("level 8", () -> sketch.currentScreen == n0rad.GameScreen.GAME && !sketch.firstLoop, 90);
        destroyUaps();
        waitForScreen(n0rad.GameScreen.LEVELSTATS);
        // The stats screen gets four seconds before Enter, as in PlayTest, where an Enter sent at
        // once leaves LEVELSTATS showing.
        Thread.sleep(4000);
        type('\n', PApplet.ENTER);
        waitForScreen(n0rad.GameScreen.VICTORY);
        frames(5);
        int started = sketch.epilogueStarted;
        type('r');
        assertTrue(sketch.epilogueStarted > started);
        assertEquals(n0rad.GameScreen.VICTORY, sketch.currentScreen);
        type('m');
        waitForScreen(n0rad.GameScreen.TITLE);
        // PLAY rather than BACK TO GAME shows that no level is left to resume.
        assertEquals("PLAY", sketch.titleScreenMenuItems[0].text);

        type((char) PApplet.CODED, 119);
        waitForScreen(n0rad.GameScreen.VICTORY);
        frames(5);
        type(PApplet.ESC, PApplet.ESC);
        waitForScreen(n0rad.GameScreen.TITLE);
        type((char) PApplet.CODED, 119);
        waitForScreen(n0rad.GameScreen.VICTORY);
        type('\n', PApplet.ENTER);
        waitForScreen(n0rad.GameScreen.TITLE);
    }
}
