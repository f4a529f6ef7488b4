/*
 * Walks the main menu in name order from one session: options that toggle and are saved to the
 * "ropt" record, score reset behind a confirmation, help and about pages that scroll, high score
 * tabs that wrap, and exit. Test z runs last because it stops the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    @BeforeClass
    public static void openMenu() throws Exception {
        toMainMenu();
    }

    /**
     * Reads the record as consecutive ints and returns the one at the given index: index 2 reads
     * three ints and returns the third. The record must hold at least index + 1 ints.
     */
    static int savedOption(int index) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord("ropt")));
        int value = 0;
        for (int i = 0; i <= index; i++) {
            value = in.readInt();
        }
        return value;
    }

    @Test
    public void a_optionsToggleAreSavedAndResetAsksFirst() throws Exception {
        choose(2);
        assertEquals(1, menu());
        choose(9);
        assertEquals(0, option(1));
        assertEquals(0, savedOption(1));
        choose(10);
        assertEquals(0, option(2));
        assertEquals(0, savedOption(2));
        choose(7);
        assertEquals(0, savedOption(0));

        // A 99999 score in table 3 shows that the table is unchanged while the question is pending
        // and back to its default top of 26000 only after SOFT_LEFT confirms.
        GameCanvas.addScore(3, "me", 99999, 0, 0, null);
        choose(4);
        assertEquals("Reset scores?", GameCanvas.pendingText);
        GameCanvas.loadScores(3);
        assertEquals(99999, GameCanvas.scoreValues[0]);
        press(SOFT_LEFT);
        GameCanvas.loadScores(3);
        assertEquals(26000, GameCanvas.scoreValues[0]);
        press(SOFT_RIGHT);
        assertTrue(inMainMenu());
    }

    @Test
    public void b_helpAndAboutPagesWrapAndScroll() throws Exception {
        choose(24);
        assertEquals(10, menu());
        choose(25);
        assertEquals(1, GameCanvas.menuMode);
        // A positive last first line means the rules page is longer than the screen, so DOWN and
        // UP move it one line at a time.
        assertTrue(GameCanvas.lastFirstLine > 0);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameCanvas.scrollLine);
        press(UP);
        assertEquals(1, GameCanvas.scrollLine);
        press(SOFT_RIGHT);
        choose(26);
        assertEquals(GameCanvas.labels[46], GameCanvas.helpText);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        choose(5);
        assertEquals(GameCanvas.labels[0] + "\n\n" + GameCanvas.labels[2], GameCanvas.helpText);
        press(SOFT_RIGHT);
        assertTrue(inMainMenu());
    }

    @Test
    public void c_highScoresSwitchTablesAndScroll() throws Exception {
        choose(23);
        assertEquals(9, menu());
        assertEquals(0, GameCanvas.scoreTab);
        waitFor("the overall table", () -> GameCanvas.loadedTable == 0);
        // LEFT from the overall tab wraps to tab 4 and RIGHT from tab 4 wraps back to 0, resetting
        // the scroll. Leaving and reopening the scores also starts again at tab 0, scroll 0.
        press(LEFT);
        assertEquals(4, GameCanvas.scoreTab);
        waitFor("the event 4 table", () -> GameCanvas.loadedTable == 4);
        press(DOWN);
        assertEquals(1, GameCanvas.scoreScroll);
        press(RIGHT);
        assertEquals(0, GameCanvas.scoreTab);
        assertEquals(0, GameCanvas.scoreScroll);
        press(RIGHT);
        press(DOWN);
        press(SOFT_RIGHT);
        assertTrue(inMainMenu());
        choose(23);
        assertEquals(0, GameCanvas.scoreTab);
        assertEquals(0, GameCanvas.scoreScroll);
        press(SOFT_RIGHT);
    }

    @Test
    public void z_exitAsksFirstAndEndsTheMidlet() throws Exception {
        press(SOFT_RIGHT);
        assertEquals("Exit?", GameCanvas.pendingText);
        press(SOFT_RIGHT);
        assertTrue(inMainMenu());
        press(SOFT_RIGHT);
        // The confirming key is sent directly instead of through press, since press waits for
        // frames and the loop stops once the exit is confirmed.
        GameCanvas.instance.keyPressed(SOFT_LEFT);
        waitFor("the game thread to stop", () -> GameCanvas.gameThread == null);
    }
}
