import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.BeforeClass;

/** Starts the MIDlet in MicroEmulator's headless mode and drives it with phone key codes. */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        waitFor("the sound question", () -> "Sound on?".equals(GameCanvas.pendingText));
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 20000, condition);
    }

    static void waitFor(String what, long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the game loop has run a few more frames. */
    static void frames(int count) throws Exception {
        int target = GameCanvas.frameCount + count;
        waitFor("frames", () -> GameCanvas.frameCount >= target);
    }

    static void hold(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        frames(2);
    }

    static void release(int key) throws Exception {
        GameCanvas.instance.keyReleased(key);
        frames(2);
    }

    static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int option(int index) throws Exception {
        return ((int[]) get("itemChecked"))[index];
    }

    /** Answers the sound question and skips the title animation. */
    static void toMainMenu() throws Exception {
        press(SOFT_LEFT);
        waitFor("the title", () -> (Boolean) get("hasVibra") && !(Boolean) get("hasLights"));
        press(SOFT_LEFT);
        waitFor("the main menu", GameHarness::inMainMenu);
    }

    static boolean inMainMenu() throws Exception {
        return !(Boolean) get("hasVibra") && !(Boolean) get("gameActive") && GameCanvas.stackDepth == 0
                && GameCanvas.counters[0] == 0 && GameCanvas.menuMode == 0;
    }

    /** Moves the menu cursor onto the item and selects it. */
    static void choose(int item) throws Exception {
        int row = -1;
        for (int i = 0; i < GameCanvas.visibleCount; i++) {
            if (GameCanvas.statusSlots[i] == item) {
                row = i;
            }
        }
        assertTrue("item " + item + " is shown", row >= 0);
        while (GameCanvas.selectedRow != row) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** The menu id on top of the menu stack. */
    static int menu() {
        return GameCanvas.counters[GameCanvas.stackDepth];
    }
}
