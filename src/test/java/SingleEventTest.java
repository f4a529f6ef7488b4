/*
 * Plays single events chosen from the main menu. The first test picks event 0 and plays one turn.
 * It checks the score tab, the saved table entry and that no continue record is written. The
 * second test plays the balance event twice and expects the first try's result to stand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs "one…" before "the…", so the second test starts from the main menu the first one
 * ends in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SingleEventTest extends GameHarness {
    @Test
    public void oneChosenEventIsPlayedAndItsTablesShown() throws Exception {
        toMainMenu();
        choose(17);
        choose(19);
        // Menu 8 lists four events: UP from index 0 wraps to 3 and DOWN wraps back. Choosing event
        // 0 stores byte 1 in events.
        assertEquals(8, menu());
        press(UP);
        assertEquals(3, GameCanvas.selectedEvent);
        press(DOWN);
        assertEquals(0, GameCanvas.selectedEvent);
        press(SELECT);
        assertArrayEquals(new byte[] {1}, GameCanvas.events);
        assertEquals(7, menu());
        press(SELECT);
        waitFor("the intro", () -> (Boolean) get("gameActive") && GameCanvas.turnState == 1);
        press(SELECT);
        playTurn();
        waitFor("the results", () -> GameCanvas.turnState == 6);
        press(SELECT);
        assertEquals(7, GameCanvas.turnState);
        assertEquals(1, GameCanvas.scoreTab);
        assertEquals("playman1", GameCanvas.scoreTexts[GameCanvas.eventRank * 2]);
        press(SELECT);
        waitFor("the main menu", GameHarness::inMainMenu);
        GameCanvas.loadScores(1);
        assertTrue(Arrays.asList(GameCanvas.scoreTexts).contains("playman1"));
        try {
            GameCanvas.readRecord("ppgcontinue");
            fail("a single event is saved for continuing");
        } catch (Exception expected) {
        }
    }

    @Test
    public void theBetterOfTwoBalanceTriesCounts() throws Exception {
        choose(17);
        choose(19);
        // Steps down to event 2, the balance event.
        while (GameCanvas.selectedEvent != 2) {
            press(DOWN);
        }
        press(SELECT);
        press(SELECT);
        waitFor("the intro", () -> (Boolean) get("gameActive") && GameCanvas.turnState == 1);
        press(SELECT);
        waitFor("the ready prompt", () -> GameCanvas.turnState == 2);
        press(SELECT);
        waitFor("the start", () -> GameCanvas.balancePhase == 3);
        press(KEY_5);
        waitFor("the balance", () -> GameCanvas.balancePhase == 5);
        // Moving raceStartTime back 20000 ms counts 20 seconds as already balanced. Setting
        // bandHalfWidth to 0 after two frames then ends the try.
        GameCanvas.raceStartTime = GameCanvas.currentTime - 20000;
        frames(2);
        GameCanvas.bandHalfWidth = 0;
        waitFor("the result", () -> GameCanvas.turnState == 11);
        PlayerRecord player = GameCanvas.players[0];
        // Copies the first try's record. The asserts expect its result, bonus, text and table
        // value to remain after the second try.
        PlayerRecord first = new PlayerRecord(player);
        press(SELECT);
        playTurn();
        waitFor("the results", () -> GameCanvas.turnState == 6);
        assertEquals(first.eventResult, player.eventResult);
        assertEquals(first.bonusPoints, player.bonusPoints);
        assertEquals(first.resultText, player.resultText);
        assertEquals(first.bonusPoints, player.totalPoints);
        assertEquals(first.eventResult, GameCanvas.scoreValues[GameCanvas.eventRank * 5]);
    }
}
