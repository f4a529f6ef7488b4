import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.BeforeClass;

/** Starts the MIDlet in MicroEmulator's headless mode and drives it with phone key codes. */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_2 = 50,
            KEY_3 = 51, KEY_5 = 53;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        waitFor("the sound question", () -> "Sound on?".equals(GameCanvas.pendingText));
        // The loop clears the keys once before it starts.
        frames(2);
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

    /** Waits until the game loop has run a few more frames (its counter restarts now and then). */
    static void frames(int count) throws Exception {
        int[] seen = {GameCanvas.frameCount, count};
        waitFor("frames", () -> {
            if (GameCanvas.frameCount != seen[0]) {
                seen[0] = GameCanvas.frameCount;
                seen[1]--;
            }
            return seen[1] <= 0;
        });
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
        return ((int[]) get("optionValues"))[index];
    }

    /** Answers the sound question and skips the title animation. */
    static void toMainMenu() throws Exception {
        press(SOFT_LEFT);
        waitFor("the title", () -> (Boolean) get("titleShown") && !(Boolean) get("confirmShown"));
        press(SOFT_LEFT);
        waitFor("the main menu", GameHarness::inMainMenu);
    }

    static boolean inMainMenu() throws Exception {
        return !(Boolean) get("titleShown") && !(Boolean) get("gameActive") && GameCanvas.stackDepth == 0
                && GameCanvas.menuStack[0] == 0 && GameCanvas.menuMode == 0;
    }

    /** Moves the menu cursor onto the item and selects it. */
    static void choose(int item) throws Exception {
        int row = -1;
        for (int i = 0; i < GameCanvas.visibleCount; i++) {
            if (GameCanvas.visibleItems[i] == item) {
                row = i;
            }
        }
        assertTrue("item " + item + " is shown", row >= 0);
        while (GameCanvas.selectedRow != row) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** From the sound question to the intro of a training event (1..4). */
    static void startTraining(int event) throws Exception {
        toMainMenu();
        choose(17);
        choose(20);
        for (int i = 1; i < event; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("the intro", () -> GameCanvas.screen == 6 && GameCanvas.turnState == 1 && (Boolean) get("gameActive"));
    }

    /**
     * Plays the current player's turn from the ready prompt to its result and goes on. The long
     * stretches of each event are cut short: the finish line, the run-up clock, the band and the
     * last point are moved.
     */
    static void playTurn() throws Exception {
        waitFor("the ready prompt", () -> GameCanvas.turnState == 2);
        press(SELECT);
        int event = GameCanvas.events[GameCanvas.eventIndex];
        if (event == 1) {
            waitFor("the race", () -> GameCanvas.turnState == 4);
            GameCanvas.finishLineX = 0;
        } else if (event == 2) {
            waitFor("the run-up", () -> GameCanvas.jumpPhase == 3);
            GameCanvas.runUpStart = GameCanvas.currentTime - 5000;
            waitFor("the jump window", () -> GameCanvas.runUpX >= 24);
            press(RIGHT);
        } else if (event == 3) {
            waitFor("the start", () -> GameCanvas.balancePhase == 3);
            press(KEY_5);
            waitFor("the balance", () -> GameCanvas.balancePhase == 5);
            GameCanvas.bandHalfWidth = 0;
        } else {
            waitFor("the descent", () -> GameCanvas.turnState == 4);
            reachLastPoint();
        }
        waitFor("the result", () -> GameCanvas.turnState == 11);
        press(SELECT);
    }

    /** Puts the skier on the last point of the descent as it reaches the line. */
    static void reachLastPoint() {
        GameCanvas.steer = 0;
        GameCanvas.aimX = GameCanvas.pointX[47] << 9;
        GameCanvas.pointY[47] = 66 << 9;
        GameCanvas.segmentIndex = 46;
    }

    /** The menu id on top of the menu stack. */
    static int menu() {
        return GameCanvas.menuStack[GameCanvas.stackDepth];
    }
}
