import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs one n0rad sketch for a test class, in a window under the display, with user.home in a
 * temporary folder. Input goes in through postEvent as Processing's KeyEvent and MouseEvent, the
 * way the window delivers it; the tests wait on the sketch's own state.
 */
public abstract class SketchTest {
    static final String WINDOWED = "{\"resolutionWidth\": 1280, \"resolutionHeight\": 720}";
    static n0rad sketch;
    static Path home;
    static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Writes settings.json (none when null) and starts the sketch; returns once it shows the title. */
    static n0rad start(String settings) throws Exception {
        home = Files.createTempDirectory("n0rad-home");
        Files.createDirectories(home.resolve(".n0rad"));
        if (settings != null) Files.writeString(home.resolve(".n0rad/settings.json"), settings);
        System.setProperty("user.home", home.toString());
        sketch = new n0rad();
        sketch.registerMethod("pre", new Tasks());
        PApplet.runSketch(new String[] { "n0rad" }, sketch);
        waitFor("the title after the splash", () -> sketch.currentScreen == n0rad.GameScreen.TITLE, 90);
        return sketch;
    }

    /** Registered with the sketch: runs the queued tasks before each frame. */
    public static class Tasks {
        public void pre() {
            for (Runnable task; (task = tasks.poll()) != null;) task.run();
        }
    }

    /** Runs the call on the animation thread, between frames, and returns its result. */
    static <T> T onSketch(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void run(Runnable action) throws Exception {
        onSketch(() -> {
            action.run();
            return null;
        });
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void frames(int count) throws Exception {
        int target = onSketch(() -> sketch.frameCount) + count;
        waitFor(count + " frames", () -> sketch.frameCount >= target, 30);
    }

    static void mouse(int action, int x, int y, int button) throws Exception {
        sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
    }

    static void moveTo(int x, int y) throws Exception {
        mouse(MouseEvent.MOVE, x, y, 0);
        frames(2);
    }

    /** A left click as the window delivers it: move, press, release, click. */
    static void click(int x, int y) throws Exception {
        clickWith(x, y, PApplet.LEFT);
    }

    static void clickWith(int x, int y, int button) throws Exception {
        mouse(MouseEvent.MOVE, x, y, 0);
        mouse(MouseEvent.PRESS, x, y, button);
        mouse(MouseEvent.RELEASE, x, y, button);
        mouse(MouseEvent.CLICK, x, y, button);
        frames(3);
    }

    /** Screen point of a menu item, whose coordinates are from the centre, y on the baseline. */
    static int[] at(n0rad.menuItem item) {
        return new int[] { sketch.width / 2 + item.x, sketch.height / 2 + item.y - item.textSize / 3 };
    }

    static void clickItem(n0rad.menuItem item) throws Exception {
        int[] p = at(item);
        click(p[0], p[1]);
    }

    static void keyDown(char key, int keyCode) throws Exception {
        sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode, false));
    }

    static void keyUp(char key, int keyCode) throws Exception {
        sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.RELEASE, 0, key, keyCode, false));
    }

    /** A key pressed and released: press, type for a character, release. */
    static void type(char key, int keyCode) throws Exception {
        keyDown(key, keyCode);
        if (key != PApplet.CODED) sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.TYPE, 0, key, 0, false));
        frames(2);
        keyUp(key, keyCode);
        frames(2);
    }

    static void type(char key) throws Exception {
        type(key, Character.toUpperCase(key));
    }

    /** Destroys every UAP the way a hit does, ending the level as the last hit would. */
    static void destroyUaps() throws Exception {
        run(() -> {
            for (n0rad.UAP u : sketch.UAPs) if (!u.isBlowingUp) u.blowUp();
            if (sketch.uapCount() == 0) sketch.endLevel(true, "");
        });
    }

    /** Sets the quadcopter's health, then a UAP bullet strikes it. */
    static void shootQuadcopter(int health) throws Exception {
        run(() -> {
            sketch.health = health;
            sketch.uapBullets.add(sketch.new uapBullet(new PVector(0, 0, 400), 0, 0, 0, 5, sketch.bulletHitListener));
        });
    }

    /** Puts UAP number index, dispatched and frozen, straight ahead of the quadcopter. */
    static n0rad.UAP uapAhead(int index) throws Exception {
        return onSketch(() -> {
            n0rad.UAP u = sketch.UAPs[index];
            u.hasDispatched = true;
            u.froze = true;
            u.loc = PVector.add(sketch.player, new PVector(0, 0, -600));
            return u;
        });
    }
}
