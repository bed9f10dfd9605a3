/*
 * Starts Wave Attack from the title and checks the first wave's setup, the progress saved to
 * settings.json after a win, and a retry after a loss. Each wait also checks the sketch's wave
 * index, which counts from 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.data.JSONObject;

/** Wave Attack: fifty waves, each with its encounter, atmosphere and saved progress. */
class WaveTest extends SketchTest {
    static void waitForWave(int level) throws InterruptedException {
        // Also waits for firstLoop to clear, so the wave has run its first frame.
        waitFor("wave " + (level + 1), () -> sketch.currentScreen == n0rad.GameScreen.GAME && !sketch.firstLoop && sketch.level == level, 90);
    }

    @Test
    void wavesShowTheirEncounterSaveProgressAndRetryWhenLost() throws Exception {
        start("{\"resolutionWidth\": 640, \"resolutionHeight\": 360}");
        // The second title item starts Wave Attack.
        clickItem(sketch.titleScreenMenuItems[1]);
        waitFor("loading", () -> sketch.currentScreen == n0rad.GameScreen.LOADING, 10);
        assertTrue(sketch.waveAttack);
        assertEquals(50, sketch.waveAttackLevels.length);
        int encounter = sketch.lvl.waveEncounter;
        // The first wave has one of the four plain encounters and no mothership.
        assertTrue(encounter >= 0 && encounter < 4, "wave 1 is one of the four plain encounters");
        assertEquals(sketch.waveEncounterNames.length, sketch.waveEncounterHints.length);
        waitForWave(0);
        assertNotNull(sketch.waveAtmosphere);
        assertNull(sketch.waveMothership);
        // While a wave is running, the second title item leads back to it.
        assertEquals("BACK TO WAVE ATTACK", sketch.titleScreenMenuItems[1].text);

        destroyUaps();
        waitFor("the wave stats", () -> sketch.currentScreen == n0rad.GameScreen.LEVELSTATS, 10);
        // Read from disk, so this checks what was saved and not just the sketch's fields.
        JSONObject saved = PApplet.loadJSONObject(home.resolve(".n0rad/settings.json").toFile());
        assertEquals(0, saved.getInt("highestWavePassed"));
        assertTrue(saved.getJSONObject("playerStatistics").getJSONObject("waveAttack").hasKey("0"));
        // Gives the stats screen four seconds before the click that continues to wave 2.
        Thread.sleep(4000);
        click(sketch.width / 2, sketch.height / 2);
        waitForWave(1);

        // Health set to exactly one bullet's damage, so one hit loses the wave.
        int damage = sketch.lvl.uapBulletDamage;
        shootQuadcopter(damage);
        waitFor("the lost wave", () -> sketch.levelFailed, 10);
        // Enter retries the same wave, still in Wave Attack.
        type('\n', PApplet.ENTER);
        waitForWave(1);
        assertTrue(sketch.waveAttack);
    }
}
