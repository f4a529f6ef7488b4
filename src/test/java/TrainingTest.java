/*
 * Starts training with one default player, shows the help text first and plays a turn. Answering
 * yes to "Try again?" resets the turn with finishLineX at 4096000, that is 16000 << 8. Answering
 * no returns to the main menu, and sound 3 is loaded during play and released by then.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrainingTest extends GameHarness {
    @Test
    public void oneDefaultPlayerHelpFirstAndTryAgainUntilNo() throws Exception {
        startTraining(1);
        assertEquals(1, GameCanvas.playerCount);
        assertEquals("playman1", GameCanvas.players[0].name);
        press(SELECT);
        assertEquals(9, GameCanvas.turnState);
        assertEquals(GameCanvas.labels[46].substring(0, 10), GameCanvas.lineTexts[0].substring(0, 10));
        press(SELECT);
        playTurn();
        assertEquals(10, GameCanvas.turnState);
        assertEquals("Try again?", GameCanvas.labels[68]);
        press(SOFT_LEFT);
        assertEquals(2, GameCanvas.turnState);
        assertEquals(4096000, GameCanvas.finishLineX);
        playTurn();
        // Sound slot 3 is filled while the race runs and becomes null once the main menu is back.
        assertNotNull(((Object[]) get("sounds"))[3]);
        press(SOFT_RIGHT);
        waitFor("the main menu", GameHarness::inMainMenu);
        assertNull(((Object[]) get("sounds"))[3]);
    }
}
