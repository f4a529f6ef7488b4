import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class SingleEventTest extends GameHarness {
    @Test
    public void oneChosenEventIsPlayedAndItsTablesShown() throws Exception {
        toMainMenu();
        choose(17);
        choose(19);
        assertEquals(8, menu());
        press(UP);
        assertEquals(3, GameCanvas.cursorIndex);
        press(DOWN);
        assertEquals(0, GameCanvas.cursorIndex);
        press(SELECT);
        assertArrayEquals(new byte[] {1}, GameCanvas.levelIndexes);
        assertEquals(7, menu());
        press(SELECT);
        waitFor("the intro", () -> (Boolean) get("gameActive") && GameCanvas.enemyDir == 1);
        press(SELECT);
        playTurn();
        waitFor("the results", () -> GameCanvas.enemyDir == 6);
        press(SELECT);
        assertEquals(7, GameCanvas.enemyDir);
        assertEquals(1, GameCanvas.scoreTab);
        assertEquals("playman1", GameCanvas.labelTexts[GameCanvas.bestScore * 2]);
        press(SELECT);
        waitFor("the main menu", GameHarness::inMainMenu);
        GameCanvas.loadScores(1);
        assertTrue(Arrays.asList(GameCanvas.labelTexts).contains("playman1"));
        try {
            GameCanvas.readRecord("ppgcontinue");
            fail("a single event is saved for continuing");
        } catch (Exception expected) {
        }
    }
}
