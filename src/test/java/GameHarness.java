import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM the way MicroEmulator does (Headless, system class loader,
 * memory record store) and drives it through the canvas's key handlers.
 */
public class GameHarness {
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, KEY_9 = 57, KEY_0 = 48;
    private static boolean launched;

    static synchronized void launch() throws Exception {
        if (!launched) {
            launched = true;
            new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "CMIDlet"})).start();
        }
        waitFor("init", () -> Game.instance != null && Game.splashStartTime != 0);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the run loop has finished n more frames. */
    static void frames(int n) throws InterruptedException {
        long start = Game.frameCount;
        waitFor(n + " frames", () -> Math.floorMod(Game.frameCount - start, 20000) >= n);
    }

    static void down(int key) throws InterruptedException {
        Game.instance.keyPressed(key);
        frames(3);
    }

    static void up(int key) throws InterruptedException {
        Game.instance.keyReleased(key);
        frames(3);
    }

    static void press(int key) throws InterruptedException {
        down(key);
        up(key);
    }

    /** Holds the run loop (as the host does when it hides the canvas) while the test sets state. */
    static void paused(Runnable change) throws InterruptedException {
        Game.instance.hideNotify();
        Thread.sleep(50);
        change.run();
        Game.instance.showNotify();
    }

    /** Lets exactly one frame run after the change, then holds the loop again for the test to read. */
    static void oneFrame(Runnable change) throws InterruptedException {
        paused(change);
        Game.instance.hideNotify();
        long start = Game.frameCount;
        Game.hidden = false;
        while (Game.frameCount == start) {
            Thread.yield();
        }
        Game.hidden = true;
        Thread.sleep(50);
    }

    /** Goes to a level and state through the game's own loading state, as the scripts do. */
    static void enter(int level, int state) throws InterruptedException {
        paused(() -> {
            Game.messageIndex = -1;
            Game.messageCount = 0;
            Game.nextLevel = level;
            Game.nextState = state;
            Game.gameState = 7;
        });
        waitFor("level " + level, () -> Game.gameState == state && Game.currentLevel == level);
        frames(3);
    }

    /** Runs a script entry as an item or hotspot would, then lets the loading state finish. */
    static void run(int entry) throws InterruptedException {
        paused(() -> Game.runScript(entry));
        waitFor("loading", () -> Game.gameState != 7);
        frames(3);
    }

    /** Moves the map cursor onto a pixel, as the direction keys would. */
    static void pointAt(int x, int y) throws InterruptedException {
        paused(() -> {
            Game.cursorX = x << 4;
            Game.cursorY = y << 4;
        });
        frames(2);
    }

    /** Runs NEW GAME from the main menu and waits for room A. */
    static void newGame() throws InterruptedException {
        enter(1, 2);
        press(KEY_5);
        waitFor("room A", () -> Game.currentLevel == 4 && Game.gameState == 3);
    }

    /** Points at a door or hotspot, presses 5 and waits until its level shows in the given state. */
    static void select(int x, int y, int level, int state) throws InterruptedException {
        pointAt(x, y);
        press(KEY_5);
        waitFor("level " + level, () -> Game.currentLevel == level && Game.gameState == state);
    }

    /** Pages through every queued message with 5. */
    static void closeMessages() throws InterruptedException {
        for (int i = 0; i < 12 && Game.messageIndex != -1; i++) {
            press(KEY_5);
        }
    }
}
