/*
 * Answers the sound question with the left soft key, which turns option 0 from 0 to 1. It then
 * skips the title once the animation reaches step 3 and expects the main menu with item 17
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void yesTurnsSoundOnAndSkipOpensTheMainMenu() throws Exception {
        assertEquals(0, option(0));
        press(SOFT_LEFT);
        assertEquals(1, option(0));
        waitFor("the title to move", () -> GameCanvas.animStep >= 3);
        press(SOFT_LEFT);
        waitFor("the main menu", GameHarness::inMainMenu);
        assertEquals("Main menu", GameCanvas.labels[GameCanvas.titleIndex]);
        assertEquals(17, GameCanvas.visibleItems[GameCanvas.selectedRow]);
    }
}
