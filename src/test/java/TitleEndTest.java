/*
 * Answers no with the right soft key, keeping option 0 at 0, then waits out the title animation,
 * with longer timeouts, until the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleEndTest extends GameHarness {
    @Test
    public void noKeepsSoundOffAndTheTitleEndsInTheMainMenu() throws Exception {
        press(SOFT_RIGHT);
        assertEquals(0, option(0));
        waitFor("the event names", 15000, () -> GameCanvas.animStep == 10);
        waitFor("the end of the title", 30000, GameHarness::inMainMenu);
    }
}
