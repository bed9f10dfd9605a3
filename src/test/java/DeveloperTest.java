import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PShape;
import processing.data.JSONObject;

/** Seven clicks on the title unlock developer mode: boss previews and walking the levels. */
class DeveloperTest extends SketchTest {
    static void clickTitle(int times) throws Exception {
        for (int i = 0; i < times; i++) click(sketch.width / 2, Math.max(5, sketch.height / 2 - 235));
    }

    static void waitForLevel(int level) throws InterruptedException {
        waitFor("level " + level, () -> sketch.level == level && sketch.currentScreen == n0rad.GameScreen.GAME && !sketch.firstLoop, 90);
    }

    /** Asserts that the ring's 24 segments stand 15 degrees apart, 80 units out. */
    static void assertEvenRing(PShape ring) throws Exception {
        for (int i = 0; i < 24; i++) {
            PShape segment = onSketch(ring.getChild(i)::getTessellation);
            float x = 0, y = 0;
            for (int v = 0; v < segment.getVertexCount(); v++) {
                x += segment.getVertexX(v) / segment.getVertexCount();
                y += segment.getVertexY(v) / segment.getVertexCount();
            }
            assertEquals(80 * Math.cos(Math.toRadians(15 * i)), x, 0.01, "segment " + i);
            assertEquals(80 * Math.sin(Math.toRadians(15 * i)), y, 0.01, "segment " + i);
        }
    }

    @Test
    void sevenTitleClicksUnlockBossPreviewsAndTheLevelWalk() throws Exception {
        start("{\"resolutionWidth\": 640, \"resolutionHeight\": 360}");
        clickTitle(3);
        click(10, sketch.height - 10);
        clickTitle(6);
        assertFalse(sketch.devMode);
        clickTitle(1);
        assertTrue(sketch.devMode);
        JSONObject saved = PApplet.loadJSONObject(home.resolve(".n0rad/settings.json").toFile());
        assertTrue(saved.getBoolean("devMode"));
        assertEquals(8, saved.getInt("highestLevelPassed"));
        assertEquals(49, saved.getInt("highestWavePassed"));

        // The control at the top left loads the wave-14 boss as Abductor, Gunner and Carrier in turn.
        for (int variant = 0; variant < 3; variant++) {
            click((int) (sketch.width * 0.15f), (int) (sketch.height * 0.08f));
            waitForLevel(14);
            assertTrue(sketch.bossPreviewActive && sketch.waveAttack);
            assertNotNull(sketch.waveMothership);
            assertEquals(variant, sketch.waveMothership.variant);
            frames(5);
            type(PApplet.ESC, PApplet.ESC);
            waitFor("the title", () -> sketch.currentScreen == n0rad.GameScreen.TITLE, 10);
        }
        // The rings of the mothership and of the UAPs, plain and flashing, are whole.
        for (PShape ring : new PShape[] { sketch.mothershipRing, sketch.ring, sketch.whiteRing }) assertEvenRing(ring);

        // Page Up and Page Down walk the campaign levels, each loading and drawing its own scene.
        run(() -> sketch.level = 0);
        clickItem(sketch.titleScreenMenuItems[0]);
        waitForLevel(0);
        for (int level = 1; level <= 8; level++) {
            type((char) PApplet.CODED, 33);
            waitForLevel(level);
            frames(5);
        }
        type((char) PApplet.CODED, 34);
        waitForLevel(7);
        // Level 7's rain rises without end: each drop climbs at full speed again after it resets.
        run(() -> {
            for (n0rad.ReverseRaindrop drop : sketch.reverseRain) for (int i = 0; i < 3000; i++) drop.update();
        });
        for (n0rad.ReverseRaindrop drop : sketch.reverseRain) assertTrue(drop.vy < 0);
    }
}
